package com.lanvebex.catjsystem.catjsyclassloader;

import com.lanvebex.v5jsystem.v5jsyloader.KeyString;
import com.lanvebex.v5jsystem.v5jsyloader.V5JarClassLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The <code>ClassLoader</code> object is responsible of building the classpath at runtime. <br>
 */
public final class CATClassLoader2 extends V5JarClassLoader
{
    /** Display some information at runtime. */
    protected boolean _debug = false;
    
    /** 
     * The class resolution policy.
     */
    private boolean _resolve = false;

    /** 
     * Authorize blind scan of jars.
     * If this variable equals <b>true</b>, blind scan of jars is enabled. To disable, specify the
     * java property: <br>
     *     <b>LoaderPolicy=CAA</b>
     */
    private boolean _allowScanJars = true;
    
    
    // list of jar files
    private Hashtable _jar2state;
    
    /**
     * Directory paths from the classpath, in classpath order and without a trailing separator;
     * only getResourceAsStream reads them, to find plain files.
     */
    private Vector _dirsList; // list of directories

    final private static String DS_PACKAGE_PREFIX="com.lanvebex.";
    final private static int DS_PACKAGE_PREFIX_LENGTH=DS_PACKAGE_PREFIX.length();
    final private static String DS_PACKAGE_PREFIX2="com.ds.";
    final private static int DS_PACKAGE_PREFIX_LENGTH2=DS_PACKAGE_PREFIX2.length();

    /**
     * Creates a new instance of ClassLoader.
     */
    public CATClassLoader2(String cp)
    {
        String value;
        int i;
        // Boolean.getBoolean reads the same property and is true only when its value is "true",
        // ignoring case; any other value leaves debugging off.
        if ((value=System.getProperty("debugLoader"))!= null) {
            _debug = Boolean.getBoolean("debugLoader");
        }

        value = System.getProperty("LoaderPolicy");
        // The comparison ignores case, so "caa" also disables the blind scan.
        if ((value!=null) && (value.toUpperCase().equals("CAA"))) {
            _allowScanJars=false;
        }
     

        value = System.getProperty("java.version");
        // On a runtime whose version starts with "1.1", the one-argument loadClass also resolves
        // the classes it defines.
        if ((value != null) && value.startsWith("1.1")) _resolve = true;
        
        _jar2state = new Hashtable();
        StringTokenizer st = new StringTokenizer(cp, System.getProperty("path.separator"));
        if (_debug) System.out.println("ClassLoader is listing jars...");
        String[] list;
        int nb =0;
        _dirsList = new Vector();
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            File dir = new File(s);
            if (!dir.exists())
                continue;
            if (!dir.isDirectory())
                continue;
            // The trailing separator is dropped so that later concatenations with File.separator
            // do not double it.
            if (s.endsWith(File.separator))
                s = s.substring(0,s.length()-1);
            _dirsList.addElement(s);
            list=dir.list();
            for (i=0; i<list.length; i++)
            {
                // Jar names are indexed in lower case, and the first directory in classpath order
                // wins: "A.JAR" in the first directory hides "a.jar" in a later one.
                String lowName=list[i].toLowerCase();
                if (_jar2state.get(lowName) == null) {
                    // A name without a dot yields the whole name here, so only names whose last
                    // segment is "jar" or "zip" are registered.
                    String suffix=lowName.substring(lowName.lastIndexOf('.')+1);
                    if (suffix.equals("jar") || suffix.equals("zip")) {
                        // The value is the full path and keeps the file's original case; loadJar2
                        // and scanJar replace or remove it later.
                        _jar2state.put(lowName, s.concat(File.separator).concat(list[i]));
                        nb++;
                    }
                }
            }
        }
        if (_debug) System.out.println("  done ("+nb+" jars)!");


        /*
         * Managing the java property 'LoadJars'. This may be useful for
         * resources whose name is computed at runtime: the class loader
         * may not be able to find them by itself because of the jar
         * indexation.
         * 
         * The listed jars (comma-separated) are loaded up front. To use it,
         * specify the java param: 'LoadJars=NAMESPACE.prm,Agemo.jar'
         */
        String names = System.getProperty("LoadJars");
        if (names != null) {
            st = new StringTokenizer(names, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // loadJar2 returns false for names not indexed above and for jars already loaded,
                // so a repeated name also triggers this warning.
                if (loadJar2(s) == false)
                    System.out.println("Warning: preliminary jar [" + s + "] not found!");
            }
        }
    }


   
    /**
     * Asks the class loader to load a class.
     * @param classname The fully qualified name of the class to be loaded.
     * @return The Class instance loaded.
     */
	public Class loadClass(String classname) throws ClassNotFoundException {
	    // The policy decided in the constructor applies to every one-argument call.
	    return loadClass(classname, _resolve);
	}

    /**
     * Asks the class loader to load a class.
     * @param classname The fully qualified name of the class to be loaded.
     * @param resolve    <parm>true</parm> for resolution; <parm>false</parm> otherwise.
     * @return The Class instance loaded.
     */	
	public synchronized Class loadClass(String classname, boolean resolve)
            throws ClassNotFoundException {
        
        Object o = null;
        KeyString key;

        // If it's a system class, look for it first in the system class loader
        try {
            // Lookup is parent-first: a class visible to the system class loader is always taken
            // from there, even if an indexed jar also holds it.
            Class result = findSystemClass(classname);
            if (result != null)
                return result;
        }
        catch (ClassNotFoundException e) { /* This may be a com.ds class */ }

        // For example "com.ds.fw.mod.Cls" becomes "com/ds/fw/mod/Cls.class", which is the form of
        // zip entry names.
        key=new KeyString(classname.replace('.', '/').concat(".class"));

        // A value may be a jar name (String), extracted bytes (LoadedClass), a defined class
        // (ResolvedClass or Class), or a byte array.
        o = classList.get(key); // see java.util.Hashtable.get(Object)

        if (o == null)
        {
            /*
             * A jar does *NOT* necessarily follow the CAA naming rules, that
             * is why 2 kinds of loadings are implemented: first by the name
             * of the jar computed from the class name, then by scanning the
             * jars.
             */
            String jarname = null;

            /* First, try to load the jar that follows the CAA naming rules */
            if (classname.startsWith(DS_PACKAGE_PREFIX)){
            	// For example "com.lanvebex.fw.mod.Cls" leaves "fw.mod.Cls": framework
            	// "fw", module "mod", item "Cls".
            	jarname=classname.substring(DS_PACKAGE_PREFIX_LENGTH);
            }
            else if (classname.startsWith(DS_PACKAGE_PREFIX2)) {
            	jarname=classname.substring(DS_PACKAGE_PREFIX_LENGTH2);
            	
            }
            if (jarname != null) {
            	StringTokenizer token=new StringTokenizer(jarname,".");
            	String framework = null; 
            	if (token.hasMoreTokens()) framework=token.nextToken();
            	String module = null;
            	if (token.hasMoreTokens()) module=token.nextToken();
            	String item = null;
            	if (token.hasMoreTokens()) item=token.nextToken();
            	            
            	

            	// Try to load the module, then the framework
            	if ((item!=null)&&(loadJar2(module+".jar"))) {
            		o = classList.get(key);
            	}  
            	// With a single token, as in "com.ds.Cls", no jar is derived and only the blind
            	// scan remains.
            	if ((o==null)&&(module!=null)&&(loadJar2(framework+".jar"))) {
            		o = classList.get(key);
            	} 
            }            
                                      

            /* Next, try to load the jar by scanning each of them */
            if (o == null)
            {
                /* Are we allowed to execute a scan of all jars? */
                if (_allowScanJars == false)
                    throw new ClassNotFoundException("Class " + classname+ " not found (blind scan not allowed)");

                /*
                 * This current class has been neither loaded, nor seen.
                 * However, a jar is still considered as "not loaded" while
                 * its content has not been extracted yet. This means that a
                 * "non-loaded" jar may contain the class we are looking for.
                 * This also means that we might not have noticed that some
                 * classes in the jar exist.
                 * 
                 * To correct where these classes are, we shall scan the
                 * "not loaded" jars.
                 */
                if (indexPropertyDefined())
                {
                    // The thread returned by initialize() is awaited before the cache is read
                    // again; an interrupt is ignored and the lookup goes on.
                    Thread t = this.initialize();
                    if (t != null)
                    {
                        try { t.join(); }
                        catch (InterruptedException e) { /* */ }
                    }
                    o = classList.get(key);
                }
                else
                {
                    // Enumeration order is unspecified. The scan stops at the first jar that
                    // reveals the key, and the remaining jars stay unscanned until a later miss.
                    for (Enumeration e = _jar2state.keys() ; e.hasMoreElements() ;)
                    {
                        String jarFileName=(String)e.nextElement();
                        // Jars already loaded were removed from _jar2state and are not listed.
                        // Jars already scanned return at once without being reopened.
                        scanJar(jarFileName);
                        o = classList.get(key);
                        if (o != null)
                        {
                            System.out.println(" +----------------------------------------------------------------------------------------------------\n"
                                             + " | Warning: class [" + classname + "] does not follow CAA naming rules. This causes a blind jars scan!\n"
                                             + " | It has been found in jar [" + jarFileName + "]\n"
                                             + " | To correct this, you have 2 possibilities: \n"
                                             + " |  1-Follow CAA naming rules for java packages: \n"
                                             + " |     * in the main module: " + DS_PACKAGE_PREFIX + "[lowercase workspace]...\n"
                                             + " |     * in a secondary module: " + DS_PACKAGE_PREFIX + "[lowercase workspace].[lowercase module]...\n"
                                             + " |  2-Add the java property '-DLoadJars=" + jarFileName + "'\n"
                                             + " +----------------------------------------------------------------------------------------------------");
                            break;
                        }
                    }
                
                }
            
                if (o == null)
                {
                    System.out.println(  " +--------------------------------------------------------------------------\n"
                                       + " | Warning: class [" + classname + "] not found. This causes a blind jars scan!\n"
                                       + " +--------------------------------------------------------------------------");
                    throw new ClassNotFoundException("Class " + classname+ " not found");
                }
            }
        }

        // A cached Class is returned as is, without resolving it.
        if (o instanceof Class) return (Class) o;

        String jarName=null;

        if (o instanceof String)
        {
            if (_debug)
            {
                System.out.println("**************************************");
                System.out.println("Loading jar " + o);
                System.out.println("For class " + classname);
                System.out.println("**************************************");
            }
            // The name stored by scanJar. If loadJar2 fails, the cache still holds this String and
            // the byte[] check below throws ClassNotFoundException.
            jarName=(String)o;
            loadJar2(jarName);
            o=classList.get(key);
        }
        
        if (o instanceof V5JarClassLoader.ResolvedClass)
        {
            return ((ResolvedClass)o).klass;
        }
        
        // The jar path is kept so that the ResolvedClass stored below records where the class came
        // from.
        if (o instanceof LoadedClass)
        {
            jarName=((LoadedClass)o).jarfile;
            o=((LoadedClass)o).classbytes;
        }

        if (!(o instanceof byte[]))
            throw new ClassNotFoundException("Class " + classname+ " not found");
             
        byte[] data=(byte[])o;

        // Bytes found by the blind scan may declare a different class name; defineClass then
        // throws an error instead of returning a class.
        Class theClass = defineClass(classname, data, 0, data.length);
        if (theClass == null)
            throw new ClassNotFoundException("Class " + classname+ " not found");

        if (resolve) resolveClass(theClass);

        // Replacing the bytes with the defined class drops the byte array. A later call then
        // returns the same Class instead of defining it a second time, which would throw
        // LinkageError.
        classList.put(key,new ResolvedClass(jarName,theClass));

    return theClass;
	}
	
	
	/**
	 * Reads a resource.
	 * @param name The fully qualified name of the resource to read.
	 * @return The InputStream descriptor on the resource.
	 */
	public synchronized InputStream getResourceAsStream(String name) {
        // The name must have the form of a zip entry, for example "dir/file.txt" with no leading
        // slash.
        KeyString key=new KeyString(name); 
        Object o = classList.get(key); // see java.util.Hashtable.get(Object)
        // A name already cached wins over a file of the same name in a classpath directory.
        if (o == null) {
            // did the user ask to load it as a file?
            for (int i = 0; i < _dirsList.size(); i++) {
                File f = new File((String) _dirsList.elementAt(i) + File.separator + name);
                if (f.exists()) {
                    // The file may vanish between exists() and opening it; the loop then moves on
                    // to the next directory.
                    try { return new FileInputStream(f); }
                    catch (FileNotFoundException e) { /* keep looking */ }
                }
            }
            
            /* Are we allowed to execute a scan of all jars? */
            if (_allowScanJars == false)
            {
                System.out.println("Warning: resource [" + name+ "] not found (blind scan not allowed).");
                return null;
            }

            
            /*
             * This current resource has been neither loaded, nor seen. However,
             * a jar is still considered as "not loaded" while its content has
             * not been extracted yet. This means that a "non-loaded" jar may
             * contain the resource we are looking for. This also means that we
             * might not have noticed that some resources in the jar exist.
             * 
             * To correct where these resources are, we shall scan the
             * "not loaded" jars.
             */
            if (indexPropertyDefined())
            {
                Thread t = this.initialize();
                if (t != null)
                {
                    try { t.join(); }
                    catch (InterruptedException e) { /* */ }
                }
                o = classList.get(key);
            }
            else
            {
                for (Enumeration e = _jar2state.keys() ; e.hasMoreElements() ;)
                {
                    String jarFileName=(String)e.nextElement();
                    scanJar(jarFileName);
                    o = classList.get(key);
                    if (o != null)
                    {
                        System.out.println(" +-------------------------------------------------------------------\n"
                                         + " | Warning: loading resource [" + name + "] causes a blind jars scan!\n"
                                         + " | It has been found in jar [" + jarFileName + "]\n"
                                         + " | To solve this, add the java property '-DLoadJars=" + jarFileName + "'\n"
                                         + " +-------------------------------------------------------------------");
                        break;
                    }
                }
            
            }
            
            
            if (o == null)
            {
                System.out.println("Warning: resource [" + name+ "] not found. This causes a blind jars scan.");
                return null;
            }
        }

        if (o instanceof String)
        {
            if (_debug)
            {
                System.out.println("**************************************");
                System.out.println("Loading jar " + o);
                System.out.println("For resource " + name);
                System.out.println("**************************************");
            }
            loadJar2((String)o);
            o=classList.get(key);
        }
        
        if (o instanceof LoadedClass)
        {
            // Unlike classes, resource bytes stay cached, so every call returns a new stream over
            // the same array.
            o=((LoadedClass)o).classbytes;
        }

        // A class that has already been defined is held as ResolvedClass with no bytes, so asking
        // for its ".class" resource ends here with null.
        if (!(o instanceof byte[]))
        {
            System.out.println("Problem with resource [" + name+ "]");
            return null;
        }
        
        byte[] data=(byte[])o;
        return new ByteArrayInputStream(data, 0, data.length);
    }


	/** registers the entries of a jar without extracting them */
	private boolean scanJar(String jfn) {
		ZipFile jar;
		Object o;
		String s, jarPath, lowJfn;
		lowJfn = jfn.toLowerCase();
		// Returns false for unknown names and for jars already loaded by loadJar2.
		if ((o = _jar2state.get(lowJfn)) == null)
			return false;
		// A String[] marks a jar as already scanned.
		if (o instanceof String[]) {
			return true;
		} else {
			jarPath = (String) o;
			// The mark keeps the path for loadJar2 and is set before the jar is opened, so a jar
			// that fails to open is not scanned again.
			_jar2state.put(lowJfn, new String[] { jarPath });
		}
		try {
			jar = new ZipFile(jarPath);
			Enumeration e = jar.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (entry.isDirectory())
					continue;
				s = entry.getName();
				KeyString key = new KeyString(s);

				o = classList.get(key);

				// The first jar to register a name wins. The stored name is resolved to bytes only
				// later, by loadJar2.
				if (o == null) // the name has not been seen yet
				{
					/*
					 * We don't care about the package information because the
					 * jar scan is only necessary to allow blind loading to
					 * find classes/resources that follow a naming convention
					 * different of the class loader default convention. We
					 * don't care about the package conflicts because during
					 * the "loadClass(String,boolean)" access the real package
					 * name will be verified!
					 */
					classList.put(key, jfn);
				} else // name already seen
				{
					// Collisions are reported only for class entries, and only in debug mode.
					if (s.endsWith(".class") && _debug) {
						if (o instanceof String) {
							/* This is still a FUTURE definition! */
							System.out.println("Warning: Class collision: ["
									+ s + "] in [" + jarPath + "] already defined in ["
									+ (String) o + "].");
						} else {
							/* The definition is already known. */
							System.out.println("Warning: Class collision: ["
									+ s + "] in [" + jarPath + "] already loaded.");
						}
					}
				}
			}
			jar.close();
		} catch (Exception e) {
			// The jar stays marked as scanned, and entries registered before the failure remain in
			// the cache.
			System.out.println(e.toString());
			return false;
		}
		return true;
	}
	
	/** loads a jar given in input     */
	protected boolean loadJar2(String jfn) {
        int i=0,j=0;
        byte[] data=null;
		System.out.println("loadJar2(" + jfn + ")");
		BufferedInputStream jar = null;
		Object o;
		String s, jarPath, lowJfn;
		lowJfn = jfn.toLowerCase();
		if ((o = _jar2state.get(lowJfn)) == null)
			return false;
		if (o instanceof String[])
			jarPath = ((String[]) o)[0];
		else
			jarPath = (String) o;
		// Removing the entry before reading means each jar is extracted at most once, even if
		// extraction fails part way; any later call for this jar returns false.
		_jar2state.remove(lowJfn);
		if (!_debug)
			System.out.println("Load " + jarPath);
		try {
			jar = new BufferedInputStream(new FileInputStream(jarPath), 16464);
			ZipInputStream zin = new ZipInputStream(jar);
			ZipEntry entry;
            // One 512-byte buffer and one output stream are reused for every entry of unknown
            // size.
            byte[] buffer=new byte[512]; //block size
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(buffer.length);
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				s = entry.getName();
				KeyString key = new KeyString(s);

				/*
				 * We must be sure that the class/resource does *NOT* yet exist
				 * in the cache. Either the name has never been seen, or it has
				 * been seen from this same jar (scanned, not extracted yet).
				 * An entry already extracted, or seen from another jar, is a
				 * collision and is skipped.
				 */
				o = classList.get(key);
				if (o != null) {
					/* Is this a collision? */
					if (!(o instanceof String)) {
						/* The definition is already known. */
						if (s.endsWith(".class") && _debug)
							System.out.println("Warning: Class collision: ["
									+ s + "] in [" + jarPath + "] already loaded.");
						continue;
					}
					// Names may differ only in case: scanJar stores the lower-case index key,
					// while jfn may come from LoadJars or from the derived "module.jar".
					if (!jfn.equalsIgnoreCase((String) o)) {
						/* This is still a FUTURE definition! */
						if (s.endsWith(".class") && _debug)
							System.out.println("Warning: Class collision: ["
									+ s + "] in [" + jarPath
									+ "] already defined in [" + (String) o
									+ "].");
						continue;
					}
				}

				// getSize() is -1 when the local header does not carry the size; the entry is then
				// read block by block until it ends.
				i = (int) entry.getSize();
                if (i==-1) {
 // size is unknown					
                	byteOut.reset();
                	j=0;
                	// read returns -1 at the end of the current entry, not at the end of the
                	// archive.
                	while ((i=zin.read(buffer))!=-1) {
                		byteOut.write(buffer,0,i);
                	}
                	data=byteOut.toByteArray();
                }
                else {
        	 // extract now the contents of the entry				 
                	data= new byte[i];
                	j = 0;
                	// A single read may return fewer bytes than asked for, so reading repeats
                	// until the declared size has been read.
                	while (i > 0) {
                		int k = zin.read(data, j, i);
                		if (k == -1)
                			break;
                		i -= k;
                		j += k;
                	}
                }

				// The cache now holds the full path, not the name that was passed in.
				classList.put(key, new LoadedClass(jarPath, data));

			}
			zin.close();
		} catch (Exception e) {
			System.out.println(e.toString());
			try { if (jar != null) jar.close(); } catch (Exception e1) {}
			// Entries extracted before the failure stay in the cache, and the jar stays removed
			// from _jar2state.
			return false;
		}
	return true;
	}
}
