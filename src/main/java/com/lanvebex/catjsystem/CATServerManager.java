/*
 * Keeps one registry of server definitions per environment, built from the ".XMLServer"
 * description files found under "resources/server" of the install path. init reads the
 * environment's ServletInitialization and LazyLoading values to decide whether each server is
 * created at once or on first request. Each CATServerDefinition holds one described class and
 * instantiates it at most once through its synchronized getInstance. A static table keyed by
 * environment name lets callers reach a manager's servers through the static getServer, but only
 * after init has registered that manager; destroy unregisters it and tears every created server
 * down.
 */
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CATServerManager class.
 */
public class CATServerManager
{
    /**
     * Init. 
     * @param env The environment
     */
    public void init(CATEnvironment env)
    {
        _env = env;
        // Initialization is deferred only when ServletInitialization is literally "false", and
        // lazy loading is on only when LazyLoading is literally "true"; any other value, or a
        // missing key, gives the defaults shown.
        boolean                 bDeferredInit       = env.getValue("ServletInitialization", "true").equals("false");
        boolean                 bLazyLoading   = env.getValue("LazyLoading", "false").equals("true");
        
        if (bLazyLoading) {
            System.out.println("CATServerManager: Lazy Loading activated :");
            System.out.println("                  Servers will be initialized at first call");
        }

        String piluri=env.getValue("CATInstallPath", null);
        if(piluri==null){
            System.err.println("CATServerManager: Parameter CATInstallPath not set in environment, init failed.");
            return;
        }
        // Each name found becomes the key for its definition, and the definition rebuilds the path
        // "resources/server/" + name + ".XMLServer" to find its own file again, so names must
        // match file base names.
        String names[]=CATUtilities.searchFileNames(piluri, "resources/server", XMLServer);
        for(int i=0;i<names.length;i++){
            CATServerDefinition serverDef = new CATServerDefinition(names[i], this, bDeferredInit);
            _servers.put(names[i], serverDef);
    
            // Servers are created here only when neither lazy loading nor deferred initialization
            // is active; otherwise the first getServer call for that name creates them.
            if (!bLazyLoading && !bDeferredInit) {
                serverDef.getInstance();
            }
        }
        
        
        // Registration happens last, so the static getServer finds this manager only after all
        // definitions exist; an early return for a missing CATInstallPath leaves the manager
        // unregistered.
        _managers.put(env.getName(),this);
    }
    
    /**
     * Destroy.
     */
    public void destroy() {
        // Every definition is destroyed, including those whose server was never created; their
        // destroy only marks them as loaded.
        Enumeration enumeration = _servers.elements();
        while (enumeration.hasMoreElements()) {
            ((CATServerDefinition) enumeration.nextElement()).destroy();
        }
        _servers = new Hashtable();
        _managers.remove(_env.getName());
        _servers = null;
        _env = null;
    }
    
    /**
     * Return a server for a name. 
     * @param name name of the server
     */
    public CATServer getServer(String name)
    {
        CATServerDefinition sDef = (CATServerDefinition) _servers.get(name);
        if (sDef == null) {
            return null;
        }
        return sDef.getInstance();
    }
    
    /**
     * Return a server for a name. 
     * @param env The environment
     * @param name name of the server
     */
    public static CATServer getServer(CATEnvironment env, String name)
    {
        // Looks up the manager registered under the environment's name and returns null when none
        // is registered, as well as when the name has no definition or failed to load.
        CATServerManager sm = (CATServerManager) _managers.get(env.getName());
        if (sm == null) {
            return null;
        }
        return sm.getServer(name);
    }
	
    /**
     * CATServerManager data structure.
     */
    public class CATServerDefinition {
        /**
         * Reads the description file's Description and Class attributes; a missing file or a
         * missing Class attribute marks the definition as loaded with no instance, so getInstance
         * later returns null without trying.
         */
        public CATServerDefinition(String name, CATServerManager manager, boolean bDeferredInit) {
            _name       = name;
            _manager    = manager;
            String piluri=CATServerManager.this._env.getValue("CATInstallPath", null);
            
            File file= CATUtilities.searchFile(piluri, "resources/server/"+name+XMLServer);
            CATXMLNode node = CATXMLNode.createNode(file);
            
            if (node == null) {
                System.out.println("Failed to parse server description file : "+file);
                _loaded = true;
                return;
            }
            _description    = node.getAttr("Description", null);
            _className      = node.getAttr("Class", null);
            if (_className  == null) {
                System.out.println("Invalid server description file : "+file);
                _loaded = true;
                return;
            }
            // A file-level LazyLoading of "false" forces creation here unless initialization is
            // deferred; the later call from init then just returns the cached instance because
            // _loaded is already true.
            if(node.attrIs("LazyLoading", "false")){
                if(!bDeferredInit){
                    getInstance();
                }
            }
            
        }
        
        public synchronized CATServer getInstance() {
            if (!_loaded) {
                // The flag is set before the attempt, so a server that fails to load is never
                // retried and every later call returns null.
                _loaded = true;
                try {
                    _instance   = (CATServer) (Class.forName(_className).newInstance());
                    _instance._name= _name;
                    _instance.setManager(_manager);
                    _instance.init(CATServerManager.this._env);
                    System.out.println("+ Registered server ["+_name+"] "+_description);
                }
                catch(CATError ce){
                    System.out.println("- Failed to register ["+_name+"]:\n"+ce.getNLSMessage());
                    _instance = null;
                }
                catch (NoClassDefFoundError ncdfe) {
                    System.out.println("- Failed to register ["+_name+"] - Class not found "+ncdfe.getMessage());
                    _instance = null;
                }
                catch (ClassNotFoundException cnfe) {
                    System.out.println("- Failed to register ["+_name+"] - Class not found: "+_className);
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
        
        /**
         * Marking the definition as loaded stops any later getInstance from creating a fresh
         * server after shutdown.
         */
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
        private CATServer      	     _instance       = null;
        private CATServerManager    _manager        = null;
        private String              _name;
    }
    
    private Hashtable               _servers = new Hashtable();
    /**
     * Shared by all managers and keyed by environment name, so two managers with the same
     * environment name replace each other.
     */
    private static Hashtable        _managers = new Hashtable();
    private CATEnvironment		    _env;
    private static final String XMLServer= ".XMLServer";
}
