package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application (the shipped web.xml) in Jetty on localhost at /cat, on the environment
 * "CATJSystem" of a test folder whose install path is dir/install, then the shipped install tree.
 * The container knows the user jdoe (password pw) for BASIC authentication.
 */
public class WebApp
{
    public final File dir;
    public String url;
    /** What the start printed. */
    public String out;
    private Server server;
    /** Whether the application's own classes are loaded by the web application's loader, as in mvn jetty:run. */
    public boolean ownLoader;

    public WebApp(File dir)
    {
        this.dir = dir;
        System.setProperty("CATEnvironmentPath", new File(dir, "env").getPath());
    }

    /** Writes the environment with these extra lines. */
    public void env(String... lines) throws IOException
    {
        String s = "CATInstallPath=" + new File(dir, "install") + File.pathSeparator + new File("install").getAbsolutePath()
            + "\nCATSettingPath=" + dir + "\n" + String.join("\n", lines) + "\n";
        write("env/CATJSystem.env", s);
    }

    public void write(String path, String text) throws IOException
    {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Describes the servlet name as the given class. */
    public void servlet(String name, Class c) throws IOException
    {
        write("install/resources/servlet/" + name + ".XMLServlet", "<Servlet Class=\"" + c.getName() + "\" Description=\"test\"/>");
    }

    /** Starts with the shipped web.xml, in which each (from, to) pair is replaced. */
    public void start(String... replace) throws Exception
    {
        dropJSystem();
        String xml = Files.readString(Paths.get("src/main/webapp/WEB-INF/web.xml"));
        for (int i = 0; i < replace.length; i += 2)
            xml = xml.replace(replace[i], replace[i + 1]);
        write("webapp/WEB-INF/web.xml", xml);
        WebAppContext ctx = new WebAppContext(new File(dir, "webapp").getPath(), "/cat");
        ctx.setParentLoaderPriority(!ownLoader);
        if (ownLoader)
            ctx.setExtraClasspath(new File("target/classes").getAbsolutePath());
        UserStore users = new UserStore();
        users.addUser("jdoe", Credential.getCredential("pw"), new String[] {"user"});
        HashLoginService login = new HashLoginService("CAT");
        login.setUserStore(users);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setLoginService(login);
        security.setAuthenticator(new BasicAuthenticator());
        ctx.setSecurityHandler(security);
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(ctx);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            server.start();
        }
        finally
        {
            System.setOut(stdout);
        }
        out = buf.toString();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cat";
    }

    public void stop() throws Exception
    {
        server.stop();
        dropJSystem();
    }

    /** The "JSystem" persistency instance is made once per JVM: each start makes its own. */
    private static void dropJSystem() throws Exception
    {
        for (String name : new String[] {"_connections", "_instances"})
        {
            Field f = CATPersistencyManager.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Hashtable) f.get(null)).remove("JSystem");
        }
    }

    /** A GET of url, with (name, value) headers; redirects are not followed. */
    public static HttpURLConnection get(String url, String... headers) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
