/*
 * Stream helpers and console formatting used by the proxy's request handlers. readLine and readAll
 * turn a byte stream into text one byte at a time, the closeSafe overloads skip nulls and ignore
 * close errors, and printFramed draws text inside an ASCII box on System.out, each line prefixed
 * with "# ".
 */
package com.lanvebex.catjsystem.catjsyodt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.StringTokenizer;

//-------------------------------------------------------------------------

public class CATTools {

    public static void closeSafe(InputStream is){
        if (is==null) return;
        try {is.close();}
        catch (IOException e){}
    }

    public static void closeSafe(OutputStream os){
        if (os==null) return;
        try {os.close();}
        catch (IOException e){}
    }

    public static void closeSafe(Socket socket){
        if (socket==null) return;
        try {socket.close();}
        catch (IOException e) {}
    }

    /**
     * Returns null only when the stream ends before the first byte; the ending '\n' is dropped, a
     * '\r' is kept, and each byte becomes one char with no charset decoding.
     */
    public static String readLine(InputStream is) throws IOException{
        int c = is.read();
        if (c == -1) return null;
        StringBuffer sb = new StringBuffer();
        while ((c != -1) && (c != '\n')) {
            sb.append((char)c);
            c = is.read();
        }
        return sb.toString();
    }

    public static String readAll(InputStream is) throws IOException{
        int c;
        StringBuffer sb = new StringBuffer();
        while ((c = is.read()) != -1)
            sb.append((char)c);
        return sb.toString();
    }

    static private String prefix = "# ";

    static private int intMargin = 1;
    static private int leftMargin = 1;

    static private char vertCar = '|';
    static private char lineCar = '-';
    static private char crossCar = '+';

    /**
     * Perform a simple System.out of a simple string.
     * @param s The string to print.
     */
    static public void printLine(String s){
        System.out.println(s);
    }

    static public void printFramed(String s, boolean drawHori, boolean drawVert) {
        int l = 0;
        // Box width is the longest line; ""+s turns a null argument into "null".
        for (StringTokenizer strTokenizer = new StringTokenizer(""+s, "\n"); strTokenizer.hasMoreTokens();) {
            int lString = strTokenizer.nextToken().length();
            if (lString > l) l = lString;
        }
        if (drawHori)
            printLine(l);
        // Splitting on both '\n' and '\r' skips empty lines. For "ab\ncde", width 3 gives the
        // border "# +-----+" and the line "# | ab  |".
        for (StringTokenizer strTokenizer = new StringTokenizer(""+s, "\n\r"); strTokenizer.hasMoreTokens(); )
            printFramedLine(strTokenizer.nextToken(), l, drawVert);
        printLine(l);
    }

    static private void printFramedLine(String l, int length, boolean drawVert) {
        System.out.print(prefix);
        System.out.print(vertCar);
        printRepeat(' ', intMargin);
        if (drawVert) {
            System.out.print(l);
            // Pads to the box width plus the inner margin, so the right bar lines up for every
            // line.
            printRepeat(' ', length - l.length() + intMargin);
            System.out.println(vertCar);
        }
        else {
            System.out.println(l);
        }
    }

    static private void printRepeat(char c, int nbReps){
        for(int i = 0; i < nbReps; ++i){System.out.print(c);}
    }

    static private void printLine(int length) {
        System.out.print(prefix);
        System.out.print(crossCar);
        // Dashes cover the text width plus the inner margin on both sides.
        printRepeat(lineCar, length + 2*intMargin);
        System.out.println(crossCar);
    }

    /**
     * Express the stack of a throwable as a String (with new lines).
     */
    static public String getStack(Throwable t){
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
