/*
 * Runs the shipped web application in an embedded Jetty through WebApp and checks how the servlet
 * manager serves CAT servlets. It covers anonymous and BASIC sessions, 404 for unknown names,
 * If-Modified-Since, host and anonymous redirects, includes in both directions, an ear's root URI,
 * 503 on a failed persistency check, the container services, and servlets from jars of the install
 * path. Each test writes descriptors and an environment into the test folder, then starts the
 * server and sends requests; tearDown stops the server.
 */
package com.lanvebex.catjsystem.catjsyj2ee;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CATJ2EEServletManagerTest
{
    @Rule public EnvironmentFolder tmp = new EnvironmentFolder();
    /**
     * A fixed last-modified time in milliseconds that Echo reports, so the conditional GETs can be
     * aimed at it or just before it.
     */
    static final long MODIFIED = 1700000000000L;
    WebApp app;

    /** Answers the session's user login; last modified at MODIFIED. */
    public static class Echo extends CATServlet
    {
        public void request(String method, CATSession session, CATServletRequest request) throws IOException
        {
            PrintWriter out = request.getWriter();
            out.print(session.getUser().getLogin());
            out.flush();
        }

        /**
         * The servlet manager compares this value against the request's If-Modified-Since header.
         */
        public long getLastModified(String method, CATSession session, CATServletRequest request)
        {
            return MODIFIED;
        }
    }

    /** Answers what CATJ2EEServices gives, then includes /inc.txt. */
    public static class Services extends CATServlet
    {
        public void request(String method, CATSession session, CATServletRequest request) throws IOException
        {
            CATJ2EEServices.setAttribute(request, "a", "b");
            PrintWriter out = request.getWriter();
            out.print(CATJ2EEServices.getAttribute(request, "a") + " " + CATJ2EEServices.getQueryString(request) + " "
                + CATJ2EEServices.getServletPath(request, null) + " " + CATJ2EEServices.getContextPath(request) + " "
                + CATJ2EEServices.getMimeType("x.html") + " ");
            out.flush();
            // The output written so far is flushed so the included file follows the echoed values
            // in the body.
            CATJ2EEServices.include("/inc.txt", request);
        }
    }

    /** A servlet of the web application that includes /jsystem/echo. */
    public static class Includer extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
        {
            req.getRequestDispatcher("/jsystem/echo").include(req, resp);
        }
    }

    /**
     * Each test gets descriptors for echo and services, a P&O file with one user, and the P&O
     * settings in the test folder, which env() makes the setting path.
     */
    @Before public void setUp() throws Exception
    {
        app = new WebApp(tmp.getRoot());
        app.servlet("echo", Echo.class);
        app.servlet("services", Services.class);
        app.write("po.xml", "<po><user id=\"jdoe\" name=\"John Doe\"/></po>");
        app.write("CATPOManager.setting", "Order=Staff\nD.Staff=File\n");
        app.write("PO_File_Staff.setting", "Path=" + new File(tmp.getRoot(), "po.xml") + "\n");
        app.write("webapp/inc.txt", "included");
    }

    @After public void tearDown() throws Exception
    {
        // Stopping also drops the JSystem persistency instance, so the next test's start creates
        // its own.
        app.stop();
    }

    static HttpURLConnection asJdoe(HttpURLConnection c)
    {
        // These credentials match the user WebApp gives the container, so the request runs in that
        // user's session.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:pw".getBytes()));
        return c;
    }

    @Test public void servesRegisteredServletsInSessions() throws Exception
    {
        app.env();
        app.start();
        // The start output, captured from standard out, must show the P&O server and servlets from
        // both the test's descriptors and the shipped install tree.
        assertTrue(app.out, app.out.contains("+ Registered server [CATJsyPO]")
            && app.out.contains("+ Registered servlet [echo]") && app.out.contains("+ Registered servlet [reporting]"));
        // Without credentials, the session's user is Anonymous.
        assertEquals("Anonymous", WebApp.body(WebApp.get(app.url + "/jsystem/echo")));
        assertEquals("jdoe", WebApp.body(asJdoe(WebApp.get(app.url + "/jsystem/echo"))));
        HttpURLConnection c = WebApp.get(app.url + "/jsystem/nothing");
        assertEquals(404, c.getResponseCode());
        assertTrue(WebApp.body(c).contains("<H1>Servlet Not Found</H1>"));
    }

    @Test public void notModifiedSinceTheServletsLastModified() throws Exception
    {
        app.env();
        app.start();
        HttpURLConnection c = WebApp.get(app.url + "/jsystem/echo");
        c.setIfModifiedSince(MODIFIED);
        // MODIFIED is not newer than the header, so the answer is 304; against MODIFIED - 1000 the
        // page counts as changed and the answer is 200.
        assertEquals(304, c.getResponseCode());
        c = WebApp.get(app.url + "/jsystem/echo");
        c.setIfModifiedSince(MODIFIED - 1000);
        assertEquals(200, c.getResponseCode());
    }

    @Test public void redirectsToTheHostNameAndOnAnonymous() throws Exception
    {
        app.env("CATRedirectHostName=127.0.0.1");
        app.start();
        HttpURLConnection c = WebApp.get(app.url + "/jsystem/echo?x=1");
        assertEquals(302, c.getResponseCode());
        // Only the host changes in the redirect; the port, path and query stay the same.
        String url = app.url.replace("localhost", "127.0.0.1");
        assertEquals(url + "/jsystem/echo?x=1", c.getHeaderField("Location"));
        assertEquals(200, WebApp.get(url + "/jsystem/echo").getResponseCode());

        // The environment is rewritten without a restart. An anonymous request at the redirect
        // host now goes to the login page, while an authenticated one is still served.
        app.env("CATRedirectHostName=127.0.0.1", "RedirectOnAnonymous=/login.html");
        c = WebApp.get(url + "/jsystem/echo");
        assertEquals(302, c.getResponseCode());
        assertEquals(url + "/login.html", c.getHeaderField("Location"));
        assertEquals("jdoe", WebApp.body(asJdoe(WebApp.get(url + "/jsystem/echo"))));
    }

    @Test public void servesAnInclude() throws Exception
    {
        app.env();
        // Adds the Includer servlet at /inc by replacing web.xml's closing tag. Its include of
        // /jsystem/echo carries no credentials, so echo answers Anonymous.
        app.start("</web-app>", "<servlet><servlet-name>Includer</servlet-name><servlet-class>" + Includer.class.getName()
            + "</servlet-class></servlet><servlet-mapping><servlet-name>Includer</servlet-name><url-pattern>/inc</url-pattern>"
            + "</servlet-mapping></web-app>");
        assertEquals("Anonymous", WebApp.body(WebApp.get(app.url + "/inc")));
    }

    /** In an ear whose application.xml is missing, the root URI comes from the ear's path. */
    @Test public void takesTheRootUriFromTheEarPath() throws Exception
    {
        app = new WebApp(new File(tmp.getRoot(), "cell_app.ear"));
        app.servlet("echo", Echo.class);
        app.env();
        // Puts a ContextRootFile init parameter before load-on-startup, naming an application.xml
        // that the folder lacks.
        app.start("<load-on-startup>", "<init-param><param-name>ContextRootFile</param-name>"
            + "<param-value>/META-INF/application.xml</param-value></init-param><load-on-startup>");
        assertTrue(app.out, app.out.contains("Root URI is: /wps/app"));
        assertEquals("Anonymous", WebApp.body(WebApp.get(app.url + "/jsystem/echo")));
    }

    @Test public void unavailableWhenThePersistencyCheckFails() throws Exception
    {
        app.env();
        // The persistency URL in web.xml is replaced by one the check can't connect to, so
        // requests get 503.
        app.start("jdbc:h2:mem:JSystem;DB_CLOSE_DELAY=-1", "jdbc:h2:tcp://localhost:1/none");
        assertEquals(503, WebApp.get(app.url + "/jsystem/echo").getResponseCode());
    }

    @Test public void servicesGiveTheContainersRequest() throws Exception
    {
        app.env();
        app.start();
        // Worked through: the attribute set and then read gives b, followed by the query x=1, the
        // servlet path /jsystem, the context path /cat, the MIME type of x.html, and last the
        // included inc.txt.
        assertEquals("b x=1 /jsystem /cat text/html included", WebApp.body(WebApp.get(app.url + "/jsystem/services?x=1")));
    }

    /** A servlet of one's own in a jar under the init parameter CATInstallPath's docs/javaserver. */
    @Test public void addsTheJarsOfTheInstallPathToTheApplication() throws Exception
    {
        app.write("own/src/own/Hello.java", "package own; import com.lanvebex.catjsystem.*;"
            + " public class Hello extends CATServlet { public void request(String m, CATSession s, CATServletRequest r) throws java.io.IOException"
            + " { r.getWriter().print(\"own \" + s.getUser().getLogin()); r.getWriter().flush(); } }");
        File classes = new File(tmp.getRoot(), "own/classes");
        // Compiled against the test class path so it sees the CAT classes, then jarred under
        // docs/javaserver of the folder later passed as the init parameter CATInstallPath.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "-cp", System.getProperty("java.class.path"), new File(tmp.getRoot(), "own/src/own/Hello.java").getPath()));
        File jar = new File(tmp.getRoot(), "own/docs/javaserver/own.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("own/Hello.class"));
            out.write(Files.readAllBytes(new File(classes, "own/Hello.class").toPath()));
        }
        app.write("install/resources/servlet/own.XMLServlet", "<Servlet Class=\"own.Hello\" Description=\"own\"/>");
        app.env();
        // Turns off parent-first loading and puts target/classes on the web application's extra
        // class path.
        app.ownLoader = true;
        app.start("<load-on-startup>", "<init-param><param-name>CATInstallPath</param-name><param-value>"
            + new File(tmp.getRoot(), "own") + "</param-value></init-param><load-on-startup>");
        assertEquals("own jdoe", WebApp.body(asJdoe(WebApp.get(app.url + "/jsystem/own"))));
    }
}
