/*
 * Servlet that connects the servlet container to the framework's CATServletManager. init stores
 * this instance in the static `_instance`, which CATJ2EEServices and the dying-session hooks use.
 * It then copies configuration into the manager, may derive a root URI, extends the class loader
 * with installed jars, and only then calls `_manager.init`. Each request in service may first be
 * redirected to a configured host name. Otherwise it gets a CATSession, has its cookies copied in,
 * may be answered 304 for a conditional GET, and is then passed to `_manager.service`.
 */
package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.CATCookie;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjdbc.DriverManager;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Instances de cette classe traitent les requêtes dans des sessions.
 */
public class CATJ2EEServletManager extends HttpServlet
{
    /**
     * Framework manager that receives every configuration parameter and every request that is not
     * redirected or answered with 304.
     */
    private CATServletManager _manager = new CATServletManager();
    /**
     * Taken from the environment value CATRedirectHostName after `_manager.init`. When it is null,
     * no redirect is done in service.
     */
    private String _redirectHostName = null;
    private static CATIMonitor monitor = CATMonitorManager.get("CATJ2EEServletManager");
    /**
     * Set at the start of init. The static methods here and in CATJ2EEServices dereference it, so
     * they must not run before init.
     */
    protected static CATJ2EEServletManager _instance = null;
    
    /**
     * Maps a session id (the HTTP.JSessionId property) to a CATJ2EESession registered as dying. It
     * stays null until the first addDyingSession call.
     */
    private Hashtable dyingSessions ;

    /**
     * initialise le gestionnaire. Appelé lors du chargement de la servlet par le serveur web.
     */
    public void init(ServletConfig servletConfig)
    {
        // Set first because the CATJ2EEServletContext construction below and initClassLoader both
        // read `_instance`.
        _instance = this;
        try
        {
            // A failure in the superclass init is only printed, and initialization continues.
            super.init(servletConfig);
        }
        catch (Exception e)
        {
            System.out.println("CATJ2EEServletManager: Error in super.init()");
            e.printStackTrace();
        }
        ServletConfig config = servletConfig;
        String wAppRoot = config.getServletContext().getRealPath("/");
        _manager.setParam("WebApplicationRootPath", wAppRoot);
        CATServletManager._ctx = new CATJ2EEServletContext(
                _instance.getServletContext());
        // When present, the JSystemJNDI init parameter overrides the static JNDI name used by
        // DriverManager.
        String jdbcConnectName = config.getInitParameter("JSystemJNDI");
        if (jdbcConnectName != null)
            DriverManager.JSystemJNDI = jdbcConnectName;
        
        String contextRootFile = config.getInitParameter("ContextRootFile");
        if (contextRootFile != null) {
            // Reads the context root from the XML resource named by ContextRootFile. The result is
            // null if any node along the way is missing.
            String uri = getContextRoot(config, contextRootFile);
            
            // try to build it from ear path
            if (uri == null) {
                // Fallback from the deployment path, for example "C:\apps\x_MyApp.ear\web.war\".
                // It becomes "C:/apps/x_MyApp.ear/web.war/". The text between the first '_' after
                // the last '/' before ".ear" and ".ear" is "MyApp", which gives "/wps/MyApp".
                String root = wAppRoot.replace('\\', '/');
                int iear = root.lastIndexOf(".ear");
                int start = root.indexOf('_',root.lastIndexOf('/', iear));
                if (iear >= 0)
                    uri = "/wps/" + root.substring(start + 1, iear);
                System.out.println("Error: could not retreive root uri from the ear XML. Built root uri from root path: " + root);
            }
            System.out.println("Root URI is: " + uri);
            // ServletRootURI is set only when a URI was found, either from the descriptor or from
            // the path.
            if (uri != null)
                _manager.setParam("ServletRootURI", uri);
        }

        // Runs before `_manager.init`, so jars added to the class loader are available when the
        // manager initializes.
        initClassLoader();
        // Every init parameter is copied into the manager under its own name, in addition to the
        // values set above.
        Enumeration params = config.getInitParameterNames();
        while (params.hasMoreElements())
        {
            String name = (String) params.nextElement();
            String value = config.getInitParameter(name);
            _manager.setParam(name, value);
        }
        ServletContext sct = config.getServletContext();

        // Servlet API 2.3 or later counts as redirect-compliant. For example, 2.2 falls back to
        // whether the system property is defined, whatever its value.
        if ((sct.getMajorVersion() > 2)
                || (sct.getMajorVersion() == 2 && sct.getMinorVersion() >= 3))
        {
            CATJ2EEServletRequest._redirectCompliant = true;
        }
        else
        { 
        	// specific for websphere
            CATJ2EEServletRequest._redirectCompliant = System.getProperty("com.ibm.websphere.redirect.compliance") !=null;
        }
        // Called only after all parameters and the servlet context have been handed to the
        // manager.
        _manager.init();

        // Redirection en host alias
        _redirectHostName = _manager.getEnv().getValue("CATRedirectHostName", null);
        // A configured value of "localhost" is replaced by this machine's host name. If the lookup
        // fails, the value stays "localhost" and the error is printed.
        if (_redirectHostName != null && _redirectHostName.equals("localhost"))
        {
            try
            {
                _redirectHostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public void destroy()
    {
        _manager.destroy();
    }

    /**
     * A dying session wins over the normal lookup. It matches when the requested session id
     * contains a table key, not only when the two are equal. The first matching key found is used.
     */
    private CATSession getSession(HttpServletRequest req)
    {
        if (dyingSessions != null) {
            String reqsessionid = req.getRequestedSessionId();
            if (monitor.isTracing(1))
                monitor.traceText("getRequestedSessionId() " + reqsessionid);
            if (reqsessionid != null) {
                Enumeration e = dyingSessions.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (reqsessionid.indexOf(key) != -1) {
                        return (CATSession) dyingSessions.get(key);
                    }
                }
            }
        }
        
        if (monitor.isTracing(1))
            monitor.traceText("no dying session found; process normal way");
        
        // Creates the container session if needed. From here on, the CATSession is cached in the
        // HttpSession attribute "CATJSystem.CATSession", so it is built once per container
        // session.
        HttpSession ses = req.getSession();
        if (ses == null)
        {
            System.out
                    .println("FATAL ERROR in CATJ2EEServletManager.getSession: req.getSession()=null !!");
            // Returns null after printing, without creating a CATSession.
            return null;
        }
        String proto = req.getScheme();
        int port = req.getServerPort();
        String portString = "";
        if ((proto.equalsIgnoreCase("http") && (port != 80))
                || (proto.equalsIgnoreCase("https") && (port != 443)))
            portString = ":" + port;
        String host = proto + "://" + req.getServerName() + portString;
        _manager.addHostAlias(host);
        CATSession result = (CATSession) ses
                .getAttribute("CATJSystem.CATSession");
        if (result == null)
        {
            if (monitor.isTracing(1))
            {
                monitor.traceText("New session (" + ses.getClass().getName()
                        + ") on env [" + _manager.getParam("Environment")
                        + "]: \n" + ses);
            }
            String lang = req.getHeader("accept-language");
            // Looks up the user from the container's authenticated remote user name. The anonymous
            // user is used when that lookup returns null.
            CATIUser user = _manager.getPO().getUserFromLogin(
                    req.getRemoteUser());
            if (user == null)
      	{
            	// fall back to the anonymous user
            	user = (CATIUser) _manager.getPO().getAnonymous();
        }
            // The accept-language header may be null when the client sends none.
            result = new CATJ2EESession(ses.getId(), user, lang, _manager
                    .getParam("Environment"), _manager.getPO());
            result.setProperty("HTTP.Server", host);
            result.setProperty("HTTP.SessionObject", ses);
            ses.setAttribute("CATJSystem.CATSession", result);
        }
        // Refreshed on every request, also for existing sessions. HTTP.JSessionId is the key
        // addDyingSession later uses.
        result.setProperty("HTTP.Session", ses.getId());
        result.setProperty("HTTP.JSessionId", ses.getId());
        return result;
    }

    /**
     * appelé automatiquement par le serveur en réponse à une requête http.
     */
    protected void service(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        if (monitor.isTracing(1))
        {
            monitor.traceText(req.getRequestURI() + " " + req.getMethod());
        }

        if (_redirectHostName != null)
        {
            String servername = req.getServerName();
            boolean exactMatch = _redirectHostName.indexOf(".") >= 0;

            if (!servername.equals(_redirectHostName)
                    && 
                (exactMatch || 
                        !servername.startsWith(_redirectHostName + ".") ||
                    (exactMatch && 
                            servername.equals(_redirectHostName))))
            {
                StringBuffer url = new StringBuffer(req.getScheme());
                url.append("://");
                url.append(_redirectHostName);

                // On reconstruit l'url avec le domaine s'il y en a un
                if (!exactMatch)
                {
                    int i = servername.indexOf(".");
                    if (i >= 0)
                    {
                        url.append(servername.substring(i));
                    }
                }

                int port = req.getServerPort();
                // Only port 80 is omitted, whatever the scheme. An https request on 443 therefore
                // gets ":443".
                if (port != 80)
                {
                    url.append(":");
                    url.append(port);
                }
                url.append(req.getRequestURI());
                if (req.getQueryString() != null)
                    url.append("?").append(req.getQueryString());

                resp.sendRedirect(url.toString());
                if (monitor.isTracing(1))
                    monitor.traceText("sendRedirect " + url.toString());
                return;
            }
        }
        // Resolved only after the redirect check, so a redirected request never creates a session
        // here.
        CATSession ses = getSession(req);
        ses.setProperty("HTTP.ContextPath", req.getContextPath());
        Cookie[] reqCookies = req.getCookies();
        Cookie[] respCookies = null;
        try
        {

            // HttpServletResponse declares no getCookies. The method is looked up by reflection on
            // the concrete response class, and its absence is only traced.
            Class respCookieClass = resp.getClass();
            Method getCookiesMethod = respCookieClass
                    .getMethod("getCookies");
            respCookies = (Cookie[]) getCookiesMethod.invoke(resp);
        }
        catch (Exception e)
        {
            if (monitor.isTracing(1))
            {
                monitor.traceException("Look for getCookies method ", e);
            }
        }
        // Request cookies come first, then response cookies. For example, 2 request and 1 response
        // cookie give an array of 3, with the response cookie at index 2. Nothing is set when both
        // arrays are null.
        if (reqCookies != null || respCookies != null)
        {

            int reqLength = (reqCookies == null) ? 0 : reqCookies.length;
            int respLength = (respCookies == null) ? 0 : respCookies.length;
            CATCookie[] ar = new CATCookie[reqLength + respLength];
            for (int i = 0; i < reqLength; i++)
                ar[i] = CATJ2EEServletManager.fromJ2EECookie(reqCookies[i]);
            for (int i = 0; i < respLength; i++)
                ar[reqLength + i] = CATJ2EEServletManager
                        .fromJ2EECookie(respCookies[i]);
            ses.setProperty("CATCookies", ar);
        }
        String pathInfo = req.getPathInfo();
        // Under an include, the path info of the included target is read from the standard include
        // attribute.
        if (pathInfo == null)
            pathInfo = (String) req
                    .getAttribute("javax.servlet.include.path_info");
        CATServletRequest request = new CATJ2EEServletRequest(req, resp);
        if ("GET".equals(req.getMethod()))
        {
            // getDateHeader gives milliseconds, or -1 when the header is absent. The last-modified
            // time is cut to whole seconds before comparing, because HTTP dates carry seconds. For
            // example, 5123 becomes 5000, and a header value of 5000 then gives 304.
            if (req.getDateHeader("If-Modified-Since") >= _manager
                    .getLastModified(ses, pathInfo, req
                            .getServletPath(), request)
                    / 1000 * 1000)
            {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                // On this early return `_manager.service` is skipped, but the session's endRequest
                // is still called.
                ses.endRequest();
                if (monitor.isTracing(1))
                {
                    monitor.traceText("Status 304");
                }
                return;
            }
        }
        // The servlet path and the resolved path info (possibly null) go to the framework.
        _manager.service(ses, req.getServletPath(), pathInfo, request);
    }
    
    /**
     * check if env <param-name>DebugClassLoader</param-name>
     * <param-value>true</param-value> is defined and init accordingly
     * the class loader of the servlet (if URLClassloader found)
     */
    private void initClassLoader()
    {
        CATJ2EEServletManager servlet = this;
        // Does nothing unless CATInstallPath is set. It searches the loader chain for the first
        // URLClassLoader, finds its protected addURL, and collects jars and zips from
        // docs/javaserver, docs/javacommon and docs/java under each install path. It then adds
        // every collected entry whose name is not excluded.
        String sDebug = servlet.getInitParameter("DebugClassLoader");
        boolean debug = sDebug != null && sDebug.equalsIgnoreCase("true");
        if (debug) System.out.println("ClassLoader debug traces mode is set");

        String mInstallPath = servlet.getInitParameter("CATInstallPath");
        if (mInstallPath == null)
        {
            if (debug) System.out.println("'CATInstallPath' is null. Cannot scan jars from runtime view.");
            return ;
        }
        ClassLoader cl = null;
        
        Method addUrlMeth = null;
        cl = _instance.getClass().getClassLoader();
        // Climbs parent loaders until a URLClassLoader is found. If none is found, cl ends null
        // and nothing is added.
        while (cl != null && !(cl instanceof URLClassLoader))
            cl = cl.getParent();

        if (cl!= null)
        {
            Class declaredMethodholder = cl.getClass();
            while (declaredMethodholder != null)
            {
                try {
          
                    // getDeclaredMethod only sees the methods declared on that exact class, so the
                    // loop climbs superclasses until addURL is found or the chain ends.
                    addUrlMeth = declaredMethodholder.getDeclaredMethod(
                              "addURL",
                              new Class[]
                                   {java.net.URL.class});
                    break;
                } catch (Exception e) //NoSuchMethodException, SecurityException 
                {
                    if (debug) System.out.println("no DeclaredMethod addURL on "+declaredMethodholder.getName()+" trying superclass ...");
                    declaredMethodholder = declaredMethodholder.getSuperclass();
                }
            }    
        }
        if (cl != null && addUrlMeth != null)
        {
            //find installed jars
            Vector jarNames = new Vector();  //used to prevent names duplication
            Vector jars = new Vector();
            Vector excludedNames = new Vector(); // names of jars to be ignored
            // On Unix, for example, "/opt/a:/opt/b" is scanned as "/opt/a/docs" then
            // "/opt/b/docs".
            StringTokenizer st = new StringTokenizer(mInstallPath, File.pathSeparator);
            Hashtable uncopyedJars = new Hashtable();
            while (st.hasMoreTokens())
            {
                File f = new File(st.nextToken()+File.separatorChar+"docs");
                if (debug) System.out.println("exploring "+f);
                if (f.exists() && f.isDirectory())
                {
                    String [] s = null;
                    File f2 = new File(f, "javaserver");
                    if (f2.exists() && f2.isDirectory())
                    {

                        s = f2.list();
                        for (int i = 0; i < s.length; i++)
                        {
                            if (s[i].endsWith(".jar") || s[i].endsWith(".zip"))
                            {
                                // Duplicates are checked by bare file name. A jar named a.jar in
                                // javaserver hides any a.jar in javacommon, in java, or under a
                                // later install path.
                                if (!jarNames.contains(s[i]))
                                {
                                    jarNames.addElement(s[i]);
                                    jars.addElement(new File(f2, s[i]));
                                }
                            }
                            else if (s[i].endsWith("_excludedserverJars.txt"))
                            {
                                readExcluded(debug, excludedNames, new File(f2, s[i]));
                            }
                        }
                        // The directory itself is added after its jars, so loose classes and
                        // resources there are found too. A URLClassLoader searches its URLs in the
                        // order they were added.
                        jars.addElement(f2);
                    }

                    f2 = new File(f, "javacommon");
                    if (f2.exists() && f2.isDirectory())
                    {
                        s = f2.list();
                        for (int i = 0; i < s.length; i++)
                        {
                            if (s[i].endsWith(".jar") || s[i].endsWith(".zip"))
                            {
                                if (!jarNames.contains(s[i]))
                                {
                                    jarNames.addElement(s[i]);
                                    jars.addElement(new File(f2, s[i]));
                                }
                            }
                            else if (s[i].endsWith("_excludedserverJars.txt"))
                            {
                                readExcluded(debug, excludedNames, new File(f2, s[i]));
                            }
                        }
                        jars.addElement(f2);
                    }


                    f2 = new File(f, "java");
                    if (f2.exists() && f2.isDirectory())
                    {
                        s = f2.list();
                        for (int i = 0; i < s.length; i++)
                        {
                            if (s[i].endsWith(".jar") || s[i].endsWith(".zip"))
                            {
                                if (!jarNames.contains(s[i]))
                                {
                                    jarNames.addElement(s[i]);
                                    File crt = new File(f2, s[i]);        
                                    jars.addElement(crt);
                                    uncopyedJars.put(crt.getAbsolutePath(), crt);
                                }
                            }
                            else if (s[i].endsWith("_excludedserverJars.txt"))
                            {
                                readExcluded(debug, excludedNames, new File(f2, s[i]));
                            }
                        }
                        jars.addElement(f2);
                    }

                }
            }
            File crtJar = null;
            try
            {
                // addURL is protected, so it is made accessible only for this loop and restored
                // afterwards. Any exception stops adding the remaining entries and is only
                // printed.
                boolean isAccessible = addUrlMeth.isAccessible();
                if (!isAccessible)
                    addUrlMeth.setAccessible(true);
                Enumeration paths = jars.elements();
                while (paths.hasMoreElements())
                {
                    crtJar = (File)paths.nextElement();
                    // Exclusion compares bare names, so it applies to directories too. For
                    // example, a listed name "java" skips every docs/java directory.
                    if (excludedNames.contains(crtJar.getName())) continue;
                    if (uncopyedJars.get(crtJar.getAbsolutePath()) != null)
                    {
                    }    
                    if (debug) System.out.println("adding "+crtJar+" to classpath");
                    addUrlMeth.invoke(cl, new Object[]{crtJar.toURL()});
                }
                if (!isAccessible)
                    addUrlMeth.setAccessible(false);
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    
    /**
     * Reads the names of jars to exclude, one per line, from the given file.
     */
    private void readExcluded(boolean debug, Vector excludedNames, File crt)
    {
        // Each line is trimmed. Lines starting with "//" and names already present are skipped.
        // Read errors are printed, and the reader is closed in finally.
        LineNumberReader reader = null;
        try
        {
            reader = new LineNumberReader(new FileReader(crt));
            String name = reader.readLine();
            while (name != null)
            {
                name = name.trim();
                if (!excludedNames.contains(name) && !name.startsWith("//"))
                {
                    if (debug) System.out.println("excluding "+name+" from file "+crt);
                    excludedNames.addElement(name);
                }
                name = reader.readLine();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getContextRoot(ServletConfig config, String resource) {
        // Follows the children module, web and context-root of the resource's root element and
        // returns the text of context-root. It returns null at the first missing step.
        InputStream ins = config.getServletContext().getResourceAsStream(resource);
        if(ins == null)
            return null;
        CATXMLNode element = CATXMLNode.createNode(new InputStreamReader(ins));
        // The stream is closed right after parsing, whether or not a node was produced.
        try {
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(element == null){
            System.out.println("Error: xml node from '"+resource+"' is empty.");
            return null;
        }
        
        // <module>
        CATXMLNode module = getChildNode(element, "module");
        if(module == null){
            System.out.println("Error: could not retreive 'module' node from '"+resource+"'.");
            return null;
        }
        
        // <web>
        CATXMLNode web = getChildNode(module, "web");
        if(web == null){
            System.out.println("Error: could not retreive 'web' node from '"+resource+"'.");
            return null;
        }
        
        // <context-root>
        CATXmlDefaultNode context = (CATXmlDefaultNode) getChildNode(web, "context-root");
        if(context == null){
            System.out.println("Error: could not retreive 'context-root' node from '"+resource+"'.");
            return null;
        }
        
        return context.getContent();
    }
    
    /**
     * Returns the first direct child with a matching tag, or null when there are no children or no
     * match.
     */
    private static CATXMLNode getChildNode(CATXMLNode node, String tag) {
        Enumeration child = node.getChildren();
        if(child == null)
            return null;
        
        while(child.hasMoreElements()) {
            CATXMLNode element = (CATXMLNode) child.nextElement();
            if(element.tagIs(tag))
                return element;
        }
        
        return null;
    }
    
    /**
     * Static entry points that forward to `_instance`. They require init to have run.
     */
    protected static void addDyingSession(CATJ2EESession dyingSession) {
        _instance.addDyingSession1(dyingSession);
    }
    protected static void removeDyingSession(CATJ2EESession dyingSession) {
        _instance.removeDyingSession1(dyingSession);
    }
    private void addDyingSession1(CATJ2EESession dyingSession) {
        if (monitor.isTracing(1))
            monitor.traceText("addDyingSession "+dyingSession);
        // The table is created lazily, so getSession skips its dying-session search until the
        // first registration.
        if (dyingSessions == null) dyingSessions = new Hashtable();
        
        String jsessionid = (String)dyingSession.getProperty("HTTP.JSessionId");
        if (monitor.isTracing(1))
            monitor.traceText("addDyingSession sessionid "+jsessionid);
        // Keyed by the HTTP.JSessionId set in getSession. Registering another session with the
        // same id replaces the earlier one.
        dyingSessions.put(jsessionid, dyingSession);
    }
    private void removeDyingSession1(CATJ2EESession dyingSession) {
        if (monitor.isTracing(1))
            monitor.traceText("removeDyingSession "+dyingSession);
        if (dyingSessions == null) return;

        // Matches by identity, not equals, and removes only the first key found for that session.
        Enumeration e = dyingSessions.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (dyingSessions.get(key) == dyingSession) {
                dyingSessions.remove(key);
                break;
            }
        }
    }

    private final static CATCookie fromJ2EECookie(Cookie e)
    {
        // javax Cookie has no comment URL or discard flag, so these are always null and false. A
        // version 1 cookie is marked as new.
        CATCookie result = new CATCookie();
        result.setComment(e.getComment());
        result.setCommentURL(null);
        result.setDiscard(false);
        result.setDomain(e.getDomain());
        result.setIsNewCookie(e.getVersion() == 1);
        result.setMax_age(e.getMaxAge());
        result.setName(e.getName());
        result.setPath(e.getPath());
        result.setSecure(e.getSecure());
        result.setValue(e.getValue());
        result.setVersion(e.getVersion());
        return result;
    }
}
