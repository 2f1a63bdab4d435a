/*
 * Starts the servlet side of the application and routes each incoming request to a named
 * CATServlet. init prepares persistency, the environment, traces, the server registry and the P&O
 * service, then builds one CATServletDefinition per ".XMLServlet" file under "resources/servlet",
 * creating instances at once or on first call as the environment says. service strips the leading
 * slash from the request path, looks the servlet up, records the request and runs it through the
 * transaction manager when one exists, with this class as the ICATTransactional callback.
 * internalService reaches the same servlets through the static instance set at the end of init. A
 * static host-alias list decides which URLs point back to this server.
 */
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyhttprecord.CATRequestsRecord;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.lanvebex.catjsystem.catjsytransaction.ICATTransactional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * a CATServletManager class.
 */
public class CATServletManager implements ICATTransactional {
    public void init() {
     
    	CATUtilities.setInServer(true);
    	
    	int i=0;
    	
    	// Persistency parameters are read as Persistency0, Persistency1 and so on until the first
    	// missing index; with Persistency0 and Persistency1 set and Persistency2 absent, i ends at
    	// 2 and two parameters are passed.
    	if(CATPersistencyManager.getInstance("JSystem")==null){
    		while(getParam("Persistency"+i)!=null)i++;
    		String[] params= new String[i];
    		
            for (int j = 0; j < params.length; j++)
                params[j]= getParam("Persistency"+j);
            
            try{
            CATPersistencyManager.createInstance("JSystem", params);
            
            CATPersistencyManager.checkConnection("JSystem");
    		}
    		 catch (Throwable t) {
                    t.printStackTrace(System.err);
                    System.err.println("CATServletManager: Persistency services initialization failed.");
                    System.err.println("                   Application not available");
                    return;
                    }

    	}
        
        // When the environment has no CATInstallPath, the WebApplicationRootPath parameter plus
        // "resources" is stored instead and saved, so later lookups of CATInstallPath find it.
        try {
           _env= new CATEnvironment(getParam("Environment"));
           
           String anInstall = _env.getValue("CATInstallPath",null);
           String alternateInstall = getParam("WebApplicationRootPath");
           if (anInstall == null && alternateInstall != null && alternateInstall.length() > 0){
             _env.setValue("CATInstallPath",alternateInstall+"resources");
             _env.save();
           }

           String uripref= getParam("ServletRootURI");
           // A ServletRootURI of "/app" becomes "/app/"; when it differs from the stored
           // CATServletRootURI it is saved, and CATDialogResourceURI follows it as "/app/file/"
           // only if it was unset or began with the old prefix, so a separately configured
           // resource URI is kept.
           if(uripref!=null && uripref.length()>0){
        	   if(!uripref.endsWith("/"))uripref=uripref+"/";
        	   String oldPref= _env.getValue("CATServletRootURI", null);
        	   if(oldPref==null || !oldPref.equals(uripref)){
           			System.out.println("CATServletManager.init(): setting 'CATServletRootURI'='"+uripref+"' (prev='"+oldPref+"')");
        	   	   _env.setValue("CATServletRootURI",uripref);
        	   	   String oldres=_env.getValue("CATDialogResourceURI",null);
               		if (oldres==null || (oldPref!=null && oldres.startsWith(oldPref))){
           				System.out.println("             ... setting 'CATDialogResourceURI'='"+uripref+"file/"+"' (prev='"+oldres+"')");
               			_env.setValue("CATDialogResourceURI",uripref+"file/");
               			}
        		  _env.save();
               }
        	}
        	
    
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // Only the exact value "false" turns the transaction manager off for every servlet
        // request.
        if (_env.getValue("CATTransactionOnServlet", "true").equals("false")) {
            CATTransactionManager._activateTxManager = false;
        }
        
        try {
            // Only the first entry of a path-separated CATInstallPath is used; outside
            // "Production" an empty "traces" file is created there if none exists, and errors in
            // that step are ignored so trace setup still runs.
            String ins=new StringTokenizer(_env.getValue("CATInstallPath",null), File.pathSeparator).nextToken();
            try{
                if(!_env.getValue("CATAssert","Development").equals("Production")){
                    File tr=new File(ins,"traces");
                    if(!tr.isFile()){
                        (new FileOutputStream(tr)).close();
                    }
                }
            }
            catch(Throwable t){}
            CATMonitorManager.setTraceConfigurationFile(ins+File.separator+"traces");
            CATTrace.init(_env);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            _serverManager.init(_env);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        
        // The P&O service comes from the server registry; if it cannot be obtained a plain CATPO
        // is used, so _po is non-null after this point and service can compare users against its
        // anonymous user.
        try {
           _po = (CATPO) _serverManager.getServer("CATJsyPO");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (_po == null) {
            System.err.println("CATServletManager: P&O services not available");
            _po = new CATPO();
        }

        // Same switches as in the server manager: deferred when ServletInitialization is "false",
        // lazy when LazyLoading is "true".
        boolean bDeferredInit = _env.getValue("ServletInitialization", "true").equals("false");
        boolean bLazyLoading = _env.getValue("LazyLoading", "false").equals("true");


        if (bLazyLoading) {
            System.out.println("CATServletManager: Lazy Loading activated :");
            System.out.println("                   Servlets will be initialized at first call");
        }
        String piluri=_env.getValue("CATInstallPath", null);
        if(piluri==null){
            System.err.println("CATServletManager: Parameter CATInstallPath not set in environment, init failed.");
            return;
        }
        String names[]=CATUtilities.searchFileNames(piluri, "resources/servlet", XMLServlet);
        for(i=0;i<names.length;i++){
            CATServletDefinition servletDef = new CATServletDefinition(names[i], this, bDeferredInit);
            _servlets.put(names[i], servletDef);
            
            // Servlets are created here only when neither lazy loading nor deferred initialization
            // is active; otherwise getServlet creates each on its first request.
            if (!bLazyLoading && !bDeferredInit) {
                servletDef.getInstance();
            }
        }
        // The static instance is published only when init runs to this point; the early returns
        // leave internalService reporting that the manager is not initialized.
        _instance=this;
    }
    
    /**
     * Servlets are destroyed before the server manager, so servlets still hold working servers
     * while they shut down.
     */
    public void destroy() {
        Enumeration enumeration = _servlets.elements();
        while (enumeration.hasMoreElements()) {
            ((CATServletDefinition) enumeration.nextElement()).destroy();
        }
        _servlets = new Hashtable();
        _serverManager.destroy();
        _instance=null;
    }
    
    public static final String getURI(CATSession session, String name){
    	String redir=(String)session.getProperty("REDIRECT."+name);
    	if(redir!=null)return redir;
    	String server = (String) session.getProperty("HTTP.Server");
    	String uriprefix=session.getEnv().getValue("CATServletRootURI",null);
    	if (server == null) {
    		return null;
    	}
    	StringBuffer buf = new StringBuffer();
    	buf.append(server).append(uriprefix).append(name).append(_servletSuffix);
    	return buf.toString();

    }
    /**
     * Gives only the relative form, name plus the configured suffix, with no host or prefix.
     */
    public static final String getServletURI(String name) {
    	StringBuffer buf = new StringBuffer();
    	buf.append(name).append(_servletSuffix);
    	return buf.toString();
    }
    /**
     * Overrides the URI that getURI returns for this name in this session.
     */
    public static final void setRedirectURI(CATSession session,String name,String uri){
    	session.setProperty("REDIRECT."+name,uri);
    }
    public void service(CATSession session, String method, String path, CATServletRequest request) throws IOException {
        // The request URI is stored as a volatile session property so code running inside the
        // servlet can read it back.
        CATSession.setCurrentSession(session);  // propagate session by thread

        session.setVolatileProperty(RequestURIPropertyName, request.getRequestURI());
        
        session.beginService();
        // When RedirectOnAnonymous is configured and the session's user is the same object as the
        // P&O anonymous user, the client is redirected there and no servlet is run.
        if (session.getEnv().getValue("RedirectOnAnonymous", null) != null && session.getUser() == _po.getAnonymous()) {
          request.sendRedirect(session.getEnv().getValue("RedirectOnAnonymous",null));
          return;
        }
        // Paths arrive as "/Name"; the slash is dropped because servlet definitions are keyed by
        // bare file names. An empty or null path answers with the 404 page.
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path == null || path.length() == 0) {
            errNoServlet(path, request);
            session.endRequest();
	  return;
        }
        
        CATServlet servlet  = getServlet(path);
        
        if (servlet == null) {
            System.err.println("No servlet registered for ["+path+"]");
            errNoServlet(path, request);
            session.endRequest();
	  return;
        }
        // Request recording happens only for sessions that have a record attached.
        CATRequestsRecord record = CATRequestsRecord.get(session);
        if (record != null) {
            record.addRequest(path, method, request);
        }
	  try {
      		// With a transaction manager, the servlet runs inside runTransactional with the five
      		// arguments packed in the order runTransactional unpacks them; without one, the abend
      		// info is stored and the servlet is called directly.
      		CATTransactionManager txManager =CATTransactionManager.getInstance();
		if(txManager!=null)
			txManager.runTransactional(false,this,new Object[]{servlet,method,path,session,request});
		else {
			CATAbendInfoManager.getInstance().storeAbendInfo("General","Service request "+method+" for CATServlet "+path);
			servlet.request(method, session, request);
			}
	 }
	 catch (Exception e) {
		// IOException and RuntimeException pass through unchanged; any other checked exception is
		// rethrown as an IOException carrying only its message, to fit this method's signature.
		if(e instanceof IOException)
			throw ((IOException)e);
		else if (e instanceof RuntimeException)
		   throw ((RuntimeException)e);
		else throw new IOException(e.getMessage());
	
	 } finally {
		// Runs after success or failure of the servlet call, closing the request and the service
		// begun above.
		session.endRequest();
        	session.endService();
	}
    }
    
    /**
     * Returns -1 when no servlet is registered for the path or when the servlet's own
     * getLastModified throws.
     */
    public long getLastModified(CATSession session, String path, String method, CATServletRequest request) {
        CATSession.setCurrentSession(session);  // propagate session by thread
        
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        CATServlet servlet = getServlet(path);
        if (servlet == null) {
            System.err.println("No servlet registered for ["+path+"]");
            return -1;
        }
        try {
            return servlet.getLastModified(method, session, request);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * CATServletDefinition data structure.
     */
    public class CATServletDefinition {
        
        
        public CATServletDefinition(String name, CATServletManager manager, boolean bDeferredInit) {
            _name       = name;
            _manager    = manager;
            String piluri=CATServletManager.this._env.getValue("CATInstallPath", null);
            
            File file= CATUtilities.searchFile(piluri, "resources/servlet/"+name+XMLServlet);
            CATXMLNode node = CATXMLNode.createNode(file);
            
            if (node == null) {
                System.out.println("Failed to parse servlet description file : "+file);
                _loaded = true;
                return;
            }
            _description    = node.getAttr("Description", null);
            _className      = node.getAttr("Class", null);
            if (_className  == null) {
                System.out.println("Invalid servlet description file : "+file);
                _loaded = true;
                return;
            }
            // Creation happens here only when initialization is not deferred and the file sets
            // LazyLoading to "false"; the call from init then returns the cached instance.
            if(!bDeferredInit && node.attrIs("LazyLoading", "false")){
                    getInstance();
                }
        }

        public synchronized CATServlet getInstance() {
            if (!_loaded) {
                // Setting the flag before the attempt means a servlet that fails to load is not
                // retried and getInstance keeps returning null.
                _loaded = true;
                try {
                    _instance   = (CATServlet) (Class.forName(_className).newInstance());
                    _instance._name = _name;
                    _instance.setManager(_manager);
                    _instance.init(_env);
                    System.out.println("+ Registered servlet ["+_name+"] "+_description);
                }
                catch (NoClassDefFoundError ncdfe) {
                    System.out.println("- Failed to register ["+_name+"] - Class not found "+ncdfe.getMessage());
                    _instance = null;
                }
                catch (ClassNotFoundException cnfe) {
                    System.out.println("- Failed to register ["+_name+"] - Class not found: " + _className);
                    _instance = null;
                }
                catch(Throwable t) {
                    System.out.println("- Failed to register ["+_name+"]");
                    t.printStackTrace();
                    _instance = null;
                }
            }
            return _instance;
        }
        
        public synchronized void destroy() {
            _loaded = true;
            if (_instance != null) {
                _instance.destroy();
            }
        }

        public String getName() {
            return _name;
        }
        private String              _description    = null;
        private String              _className      = null;
        private boolean             _loaded         = false;
        private CATServlet          _instance       = null;
        private CATServletManager   _manager        = null;
        private String              _name;
    }

    /**
     * Parameters are plain strings kept in _parameters; getParam returns null for a key never set,
     * which init relies on to end its Persistency scan.
     */
    public final String getParam(String key) {
        return (String)_parameters.get(key);
    }
    
    public final void setParam(String key, String value) {
        _parameters.put(key, value);
    }
	
    public CATPO getPO(){
        return _po;
    }

    public CATEnvironment getEnv() {
        return _env;
    }
	
    /**
     * Lookup may trigger creation of the servlet through its definition, and returns null for
     * unknown names or failed loads.
     */
    private final CATServlet getServlet(String name) {
        CATServletDefinition    sDef            = (CATServletDefinition) _servlets.get(name);
        if (sDef == null) {
            return null;
        }
        return sDef.getInstance();
    }


    /**
     * Sets the 404 status and then writes a short HTML body explaining that no valid servlet is
     * registered for the URL.
     */
    private void errNoServlet(String name, CATServletRequest request) throws IOException {
        request.setContentType("text/html");

        request.sendError(404);
        PrintWriter out = new PrintWriter(request.getWriter());

        out.println("<HTML>");
        out.println("<TITLE>Servlet Not Found</TITLE>");
        out.println("<BODY><H1>Servlet Not Found</H1>");
        out.print("No servlet or no valid servlet registered for this URL");
        out.println("</BODY></HTML>");
        out.flush();
    }

    /**
     * Unpacks the array built in service, in the order servlet, method, path, session, request,
     * and runs the servlet within the transaction the manager opened.
     */
    public void runTransactional(Object arglist) throws Exception {
    	Object[] args=(Object[])arglist;
    	CATServlet      servlet=(CATServlet)args[0];
      	String method=(String)args[1];
      	String path=(String)args[2];
      	CATSession session=(CATSession)args[3];
      	CATServletRequest request=(CATServletRequest)args[4];
      	CATAbendInfoManager.getInstance().storeAbendInfo("General","Service request "+method+" for CATServlet "+path);
    	servlet.request(method, session, request);
    	}
    
    /** Service for internal JSystem use */
    public static void internalService(CATSession session, String path, String method, CATServletRequest request) throws IOException {
    	// Unlike service, this path sets no current session, records no request, uses no
    	// transaction manager and signals every failure as an IOException.
    	if(_instance==null)throw new IOException("CATServletManager not initialized");
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path == null || path.length() == 0) {
            throw new IOException("Invalid servlet specification");
        }
        CATServlet servlet  = _instance.getServlet(path);
        if (servlet == null) {
        		throw new IOException("servlet "+path+" not defined");
        	}
        servlet.request(method, session, request);
        }
    /**
     * HostAliases
     */
    public void addHostAlias(String host) {
        // Synchronized on the shared list, and adds each host at most once.
        synchronized (_hostaliases) {
            if (!_hostaliases.contains(host)) {
                _hostaliases.addElement(host);
            }
        }
    }
	    	
    /**
     * An exact match in the alias list answers at once; otherwise the URL counts as an alias only
     * if its host resolves to this machine and a registered alias has the same protocol and port.
     */
    public static boolean isHostAlias(String url) {
        if (_hostaliases.contains(url)) {
            return true;
        }
        try {
            // The local address is resolved once and cached in the static field for later calls.
            if (localhost == null) {
                localhost = InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostAddress();
            }
            CATParsedURL parsedURL = new CATParsedURL(url);
            String host = InetAddress.getByName(parsedURL.getHost()).getHostAddress();
            // On a match the URL itself is added to the list, so the next call for the same URL
            // takes the exact-match path; an unresolvable host prints its trace and yields false.
            if (host.equals(localhost) || host.equals("127.0.0.1")) {
                synchronized (_hostaliases) {
                Enumeration enumeration = _hostaliases.elements();
                while (enumeration.hasMoreElements()) {
                    CATParsedURL alias = new CATParsedURL((String)enumeration.nextElement());
                    if (alias.getProtocol().equals(parsedURL.getProtocol()) && alias.getPort() == parsedURL.getPort()) {
                        if (!_hostaliases.contains(url)) {
                           _hostaliases.addElement(url);
                        }
                        return true;
                    }
                }
                }
            }
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
        }
        return false;
    }

    protected CATEnvironment		_env                = null;
    private Hashtable           _servlets           = new Hashtable();
    private Hashtable           _parameters         = new Hashtable();
    private CATPO            _po                 = null;
    private CATServerManager    _serverManager      = new CATServerManager();
    static private Vector       _hostaliases        = new Vector();
    static private String       localhost           = null;
    /**
     * Appended to every servlet name by getURI and getServletURI; empty by default.
     */
    public static String 		  _servletSuffix = "";
    
    private static final String XMLServlet= ".XMLServlet";
    private static final String RequestURIPropertyName = "CATServletManagerRequestURIProperty";

    /**
     * Set at the end of a successful init and cleared by destroy; internalService depends on it.
     */
    private static CATServletManager _instance=null;
    
    public static IServletContext _ctx=null;
}
