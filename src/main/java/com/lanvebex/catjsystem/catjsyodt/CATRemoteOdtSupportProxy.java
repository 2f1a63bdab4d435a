/*
 * Serves file, print and redirect requests over TCP for remote clients. The constructor binds the
 * first free port in a fixed range and starts a listener thread; main then writes the host, port
 * and properties a client needs to connect. Each accepted connection gets its own processor
 * thread, which reads one command line, runs the matching handler and closes the socket. File
 * reads are kept inside the ADL_ODT_IN folder and writes inside ADL_ODT_OUT. Processor threads
 * register in a shared vector so stop() can join them after it has closed the listener.
 */
package com.lanvebex.catjsystem.catjsyodt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is meant to bring a proxy access to Odt Support mechanisms.
 * It basically is a socket listener that receives requests on some well-known
 * string commands and performs some odt support related action in sequence.
 */
public class CATRemoteOdtSupportProxy {

    /**
     * Keys of the first two lines written by marshall, each as key=value.
     */
    public static final String HOST_PARAM = "ProxyHost";
    public static final String PORT_PARAM = "ProxyPort";

    /**
     * These two carry their argument on the command line itself, e.g. "PRINT:2" asks for a stack
     * print.
     */
    public static final String CLOSE_CMD = "CLOSE:";
    public static final String PRINT_CMD = "PRINT:";

    /**
     * Matched by prefix; a READFILE or WRITEFILE line is followed by a second line holding the
     * relative file path.
     */
    public final static String READFILE_CMD = "READFILE";
    public final static String WRITEFILE_CMD = "WRITEFILE";
    public final static String REDIRECT_CMD = "REDIRECT";

    /**
     * Line that ends the framed title part of a STACK print; what follows it is printed as the
     * stack body.
     */
    public final static String STACK_TAG = "_STACK_";

    /**
     * Values parsed from the text after "PRINT:"; any other value prints nothing.
     */
    public final static int TRACE_TYPE = 0;
    public final static int TITLE_TYPE = 1;
    public final static int STACK_TYPE = 2;

    /**
     * First line sent back for a READFILE or WRITEFILE request, followed by a newline.
     */
    public final static String OK_STATUS = "OK";
    public final static String FILE_NOT_FOUND_STATUS = "NOTFOUND";
    public final static String ERROR_STATUS = "ERROR";

    /**
     * Root folders from the ADL_ODT_IN and ADL_ODT_OUT system properties; if one is null, every
     * request against that folder is refused by inFolder.
     */
    private String adlIn, adlOut;

    protected ServerSocket _serverSocket;
    /**
     * Inclusive range of candidate ports tried in order by the constructor.
     */
    private static int _startPort = 1430;
    private static int _endPort   = 1440;
    private int _port;
    /**
     * Processor threads currently inside run; a Vector, so adds and removes from many threads are
     * synchronized.
     */
    private Vector _threads;
    private Properties _env;

    /**
     * Constructor that creates a ServerSocket and spawn a Thread to process incoming requests.
     */
    public CATRemoteOdtSupportProxy(Properties env) throws RuntimeException{
        _env = env;
        adlIn = System.getProperty("ADL_ODT_IN");
        if (adlIn == null)  System.out.println("Error: env. var. 'ADL_ODT_IN' missing. Use java parameter ADL_ODT_IN=[input Adele directory]");
        adlOut = System.getProperty("ADL_ODT_OUT");
        if (adlOut == null) System.out.println("Error: env. var. 'ADL_ODT_OUT' missing. Use java parameter ADL_ODT_OUT=[output Adele directory]");
        // On success the break leaves _port at the bound port; for example, if 1430 and 1431 are
        // taken, _port ends at 1432.
        for (_port = _startPort; _port <= _endPort; ++_port){
            try {
                _serverSocket = new ServerSocket(_port);
                break;
            }
            catch (BindException e){
                // A port already in use is skipped and the next one is tried.
                System.out.println("bind exception");
                e.printStackTrace();
            }
            catch(Throwable t){
                System.out.println("Error while creating a ServerSocket:");
                t.printStackTrace();
                // Any failure other than a bind conflict aborts construction at once, without
                // trying the remaining ports.
                throw new RuntimeException("Error while creating a ServerSocket");
            }
        }
        // Still null only when every port in the range raised BindException.
        if (_serverSocket == null){
            System.out.println("Error: could not create a ServerSocket in ports range ["+_startPort+"-"+_endPort+"].");
            throw new RuntimeException("Could not create a ServerSocket in ports range ["+_startPort+"-"+_endPort+"].");
        }

        _threads = new Vector();
        // Started last, after _threads exists, because processor threads register in it as soon as
        // they run.
        new OdtSupportSocketManager(this).start();
    }

    /**
     * Starts the proxy with the system properties as its env and prints where a client connects;
     * it then serves requests until the process is ended.
     */
    public static void main(String[] args) throws IOException {
        // With System.out as target, the connection details are printed. The listener is not a
        // daemon thread, so the process keeps serving after main returns.
        new CATRemoteOdtSupportProxy(System.getProperties()).marshall(System.out);
        System.out.flush();
    }

    /**
     * Stops the server and cleans all resources. Waits for a maximum amount of time until threads are over.
     * @param timeOutMs The maximum amount of time (in milliseconds) to wait for thread shutdown (0 means unlimited).
     */
    public void stop(long timeOutMs){
        try {
            // Clearing the field first lets the listener tell a deliberate shutdown from a
            // transient accept failure.
            ServerSocket serverSocket = _serverSocket;
            _serverSocket = null;
            // The self-connection wakes the blocked accept; that connection is processed as a
            // CLOSE command, which does nothing.
            Socket stopRequester = new Socket("localhost", _port);
            stopRequester.getOutputStream().write(CLOSE_CMD.getBytes());
            stopRequester.getOutputStream().flush();
            stopRequester.close();
            // Closing the real socket makes the next accept throw, and the listener then sees the
            // null field and ends its loop.
            serverSocket.close();
        }
        catch (IOException e) {
            System.out.println("Warning: could not stop ServerSocket.");
        }

        // Processors remove themselves while we join, so iteration runs over a snapshot. Only
        // threads that have already entered run are in it.
        Vector ths = (Vector)_threads.clone();
        for (int i = 0; i < ths.size(); ++i) {
            Thread th = (Thread)ths.elementAt(i);
            try {
                // Thread.join with 0 waits with no limit.
                th.join(timeOutMs);
                if (th.isAlive())
                    System.out.println("Warning: a socket is still open.");
            }
            catch (InterruptedException e) {
                System.out.println("Warning: InterruptedException while waiting for thread.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by each processor thread at the start of its run.
     */
    public void startThread(Thread th){
        _threads.addElement(th);
    }

    public void stopThread(Thread th){
        _threads.removeElement(th);
    }

    /**
     * @param os The output stream in which we want to marshall this.
     */
    public void marshall(OutputStream os) throws IOException {
        // Format: "ProxyHost=<name>", "ProxyPort=<n>", then the number of env entries, then those
        // entries, then every system property, all as newline-ended key=value text in the platform
        // default charset.
        os.write(HOST_PARAM.getBytes());
        os.write('=');
        os.write(getHost().getBytes());
        os.write('\n');
        os.write(PORT_PARAM.getBytes());
        os.write('=');
        os.write(String.valueOf(getPort()).getBytes());
        os.write('\n');
        // This count covers only the env entries; the system properties written after them are not
        // counted.
        os.write(String.valueOf(_env.size()).getBytes());
        os.write('\n');
        for (Enumeration e = _env.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = _env.getProperty(key);
            if (value == null)
                value = "";
            os.write(key.getBytes());
            os.write('=');
            os.write(value.getBytes());
            os.write('\n');
        }
        // System properties with a null value are skipped, whereas env entries with a null value
        // are written with an empty value.
        for (Enumeration e = System.getProperties().keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = System.getProperty(key);
            if (value != null) {
                os.write(key.getBytes());
                os.write('=');
                os.write(value.getBytes());
                os.write('\n');
            }
        }
    }

    public String getHost(){
        String host = "localhost";
        // Falls back to "localhost" when the local name cannot be resolved.
        try {host = InetAddress.getLocalHost().getHostName();}
        catch (UnknownHostException e) {System.out.println("Warning: could not resolve local hostname.");}
        return host;
    }

    public int getPort(){
        return _port;
    }

    //-------------------------------------------------------------------------

    /**
     * Listens on the server socket for commands and hands each connection to a new processing thread.
     * Stops listening once the server socket has been cleared by stop().
     */
    private static class OdtSupportSocketManager extends Thread {
        private CATRemoteOdtSupportProxy _proxy;

        private OdtSupportSocketManager(CATRemoteOdtSupportProxy proxy) {
            _proxy = proxy;
        }

        /**
         * Any failure, including an accept error, keeps the loop going unless stop() has cleared
         * the server socket.
         */
        public void run() {
            Socket connexion;
            boolean listening = true;
            while (listening) {
                try {
                    // Blocks until a client connects; each connection is handed off so slow
                    // requests do not hold up later ones.
                    connexion = _proxy._serverSocket.accept();
                    new OdtRequestProcessor(_proxy, connexion).start();
                }
                catch(Throwable t) {
                    // After stop(), the socket field is null, so accept either throws
                    // NullPointerException or fails on the closed socket, and both paths end here.
                    if (_proxy._serverSocket == null)
                        listening = false;
                }
            }
        }
    }

    /**
     * Processes an individual request...
     */
    private static class OdtRequestProcessor extends Thread {
        private Socket _socket;
        private CATRemoteOdtSupportProxy _proxy;

        public OdtRequestProcessor(CATRemoteOdtSupportProxy proxy, Socket socket){
            _proxy = proxy;
            _socket = socket;
        }

        public void run(){
            // Register before processing and unregister after, so stop() can wait for requests in
            // progress.
            _proxy.startThread(this);
            _proxy.processRequest(_socket);
            _proxy.stopThread(this);
        }
    }

    /**
     * Reads a command line from the socket and dispatches it to the matching handler.
     */
    protected void processRequest(Socket socket){
        String command;
        InputStream is = null;
        try {
            is = socket.getInputStream();
            // The command is the first newline-ended line; the client sends its arguments after it
            // on the same stream.
            command = CATTools.readLine(is);
            if (command == null) return; // the client closed without a command

            // Checks use startsWith, so a line such as "READFILEX" is still treated as READFILE.
            if (command.startsWith(PRINT_CMD)){
                int msgType;
                try {
                    // A non-numeric type, such as "PRINT:x", throws NumberFormatException, which
                    // is logged here without ending the request abnormally.
                    msgType = Integer.parseInt(command.substring(PRINT_CMD.length()));
                    requestPrint(is, msgType);
                }
                catch (Exception e){
                    System.out.println("Warning: Exception while flushing PRINT command:");
                    e.printStackTrace();
                }
            }
            else if (command.startsWith(READFILE_CMD)) {
                // A missing path line gives null, which inFolder turns into a NOTFOUND reply.
                String filePath = CATTools.readLine(is);
                requestReadFile(filePath, socket);
            }
            else if (command.startsWith(WRITEFILE_CMD)) {
                String filePath = CATTools.readLine(is);
                requestWriteFile(filePath, socket);
            }
            else if (command.startsWith(REDIRECT_CMD)) {
                requestRedirect(socket);
            }
            else if (command.startsWith(CLOSE_CMD)) {
                // Nothing to do: the connection is closed below.
            }
            else {
                System.out.println("Warning: unknown command from OdtSupportProxy: ["+command+"]");
            }
        }
        catch(IOException e){
            System.out.println("Warning: Exception in CATRemoteOdtSupportProxy.processRequest:");
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the connection on every path; handlers that already
            // closed these streams are unaffected.
            CATTools.closeSafe(is);
            CATTools.closeSafe(socket);
        }
    }

    private void requestPrint(InputStream is, int msgType) throws IOException {
        // Locked on System.out so a framed block from one client is not interleaved with prints or
        // redirected lines from other threads.
        synchronized(System.out) {
            switch (msgType){
                case TRACE_TYPE:
                    CATTools.printLine(CATTools.readAll(is));
                    break;
                case TITLE_TYPE:
                    System.out.println("");
                    CATTools.printFramed(CATTools.readAll(is), true, true);
                    break;
                case STACK_TYPE:
                    System.out.println("");
                    // The first line starts the framed title; later lines up to the STACK_TAG line
                    // or end of stream are added to it.
                    StringBuffer msg = new StringBuffer(CATTools.readLine(is));
                    String line;
                    while ((line = CATTools.readLine(is)) != null && !line.equals(STACK_TAG)) {
                        msg.append('\n');
                        msg.append(line);
                    }
                    CATTools.printFramed(msg.toString(), true, true);
                    // The rest of the stream is printed without the top border or the right-hand
                    // bar.
                    CATTools.printFramed(CATTools.readAll(is), false, false);
                    break;
            }
        }
    }

    private void requestReadFile(String msgFilePath, Socket socket) {
/// Open OutputStream on socket.
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
        }
        catch (IOException e) {
            System.out.println("Warning: could not open OutputStream on Socket.");
            return;
        }
/// Try to open the file.
        InputStream isFile = null;
        try {
            // A path outside adlIn or a missing folder also raises FileNotFoundException, so it
            // produces the same NOTFOUND reply.
            File msgFile = inFolder(adlIn, msgFilePath);
            isFile = new FileInputStream(msgFile);
        }
        catch (FileNotFoundException e){
            System.out.println("Warning: file requested by ODT doesn't exist ["+adlIn+File.separator+msgFilePath+"].");
            // Best effort: a failed status write is ignored because the connection is closed right
            // after.
            try {os.write((FILE_NOT_FOUND_STATUS + '\n').getBytes());}
            catch(Exception e1) {}
            CATTools.closeSafe(os);
            return;
        }
/// Stream the file back to the OdtSupportProxy.
        byte[] buffer = new byte[256];
        int count = 0;
        try {
            // The client reads one status line, then the raw file bytes until the server closes
            // the stream.
            os.write((OK_STATUS+'\n').getBytes());
            // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while((count = isFile.read(buffer)) > 0)
                os.write(buffer, 0, count);
            os.flush();
        }
        catch (Exception e){
            System.out.println("Warning: file requested by ODT couldn't be send fully ["+adlIn+File.separator+msgFilePath+"].");
            e.printStackTrace();
        }
/// Close free resources.
        CATTools.closeSafe(isFile);
        CATTools.closeSafe(os);
    }

    private void requestWriteFile(String msgFilePath, Socket socket) {
/// Open InputStream on the socket.
        InputStream is = null;
        try {
            is = socket.getInputStream();
        }
        catch (IOException e) {
            System.out.println("Warning: could not open InputStream on the Socket.");
            return;
        }
/// Open OutputStream on the socket.
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
        }
        catch (IOException e) {
            System.out.println("Warning: could not open OutputStream on the Socket.");
            CATTools.closeSafe(is);
            return;
        }
/// Try to open a stream to the file to write.
        OutputStream osFile = null;
        try {
            // Parent folders are created so that a path such as "a/b/c.txt" works even when "a/b"
            // does not yet exist under adlOut.
            File msgFile = inFolder(adlOut, msgFilePath);
            String msgParent = msgFile.getParent();
            if (msgParent != null) {
                File msgDir = new File(msgParent);
                if (!msgDir.exists())
                    msgDir.mkdirs();
            }
            osFile = new FileOutputStream(msgFile);
        }
        catch (Exception e){
            System.out.println("Warning: could not create file requested by ODT ["+adlOut+File.separator+msgFilePath+"].");
            // Any failure here, including a refused path or missing adlOut, gives the client an
            // ERROR line and ends the request.
            try {os.write((ERROR_STATUS + '\n').getBytes());}
            catch(Exception e1) {}
            CATTools.closeSafe(is);
            CATTools.closeSafe(os);
            return;
        }
/// Read the stream and store it into the file.
        try {os.write((OK_STATUS+'\n').getBytes());}catch(Exception e){}
        // OK has been sent before any data is read, so the client knows the file is open before
        // streaming its content.
        byte[] buffer = new byte[256];
        int count = 0;
        try {
            // Reads until the client closes or shuts down its output; the client gets no status
            // once writing ends.
            while((count = is.read(buffer)) > 0) {
                osFile.write(buffer, 0, count);
            }
        }
        catch (Exception e){
            System.out.println("Warning: file requested by ODT couldn't be stored fully ["+adlOut+File.separator+msgFilePath+"].");
            e.printStackTrace();
        }
/// Close all the streams.
        CATTools.closeSafe(is);
        CATTools.closeSafe(osFile);
        CATTools.closeSafe(os);
    }

    /**
     * The file of a requested path, kept inside folder: a relative path is taken from folder, and a
     * path that falls outside it is refused as not found.
     */
    private static File inFolder(String folder, String msgFilePath) throws FileNotFoundException {
        // A missing root property or path line is reported as not found.
        if (folder == null || msgFilePath == null)
            throw new FileNotFoundException(msgFilePath);
        // Both paths are made absolute and normalized so "." and ".." segments cannot hide where
        // the file really lies.
        Path dir = Paths.get(folder).toAbsolutePath().normalize();
        Path file = dir.resolve(msgFilePath).normalize();
        // Path.startsWith compares whole name elements: with folder "/d/in", "../x" becomes "/d/x"
        // and is refused, and "/d/inx" would not match either. An absolute msgFilePath replaces
        // the folder in resolve and passes only if it lies inside.
        if (!file.startsWith(dir))
            throw new FileNotFoundException(msgFilePath+" is outside "+folder);
        return file.toFile();
    }

    private void requestRedirect(Socket socket){
/// Open InputStream on the socket.
        InputStream is = null;
        try {
            is = socket.getInputStream();
        }
        catch (IOException e) {
            System.out.println("Warning: could not open InputStream on the Socket.");
            return;
        }
/// Read all lines in the stream and print them to System.out.
        try{
            String line;
            // Each line is printed as it arrives, until the client closes its end of the stream.
            while ((line= CATTools.readLine(is))!= null){
                synchronized(System.out) {System.out.println(line);}
            }
        }
        catch (Exception e){
            System.out.println("Warning: redirect stream closed.");
            e.printStackTrace();
        }
/// Close free resources.
        CATTools.closeSafe(is);
    }
}
