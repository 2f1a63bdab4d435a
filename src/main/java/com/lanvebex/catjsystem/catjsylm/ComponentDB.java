/*
 * Builds an in-memory catalogue of licensed products and the frameworks, options and workbenches
 * they reference, from data fetched through native calls against the icPath directories. init must
 * run first: _loadProducts fills the shared stringArray, stringArray1 and intArray buffers, and
 * each product is registered with its verbosity and PCFG.list visibility. Per-product native
 * loaders then refill those buffers and the names are resolved into shared objects, native
 * resources are released, and every product runs authorizeBy on itself. The lookup, array and dump
 * methods read the four hashtables filled during init.
 */
package com.lanvebex.catjsystem.catjsylm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ComponentDB {
        /**
         * Bit flags for dump(int) that can be OR-ed together; DUMP_ALL is 15 = 1|2|4|8, so it
         * selects all four tables.
         */
        public static final int DUMP_PRODUCTS = 1;
        public static final int DUMP_FRAMEWORKS = 2;
        public static final int DUMP_OPTIONS = 4;
        public static final int DUMP_WORKBENCHES = 8;
        public static final int DUMP_ALL = 15;

	/**
	 * Directory list that isVisible splits on File.pathSeparator and that is passed unchanged to
	 * every native loader.
	 */
	private String icPath;
	private boolean traceOn;
	// <Arrays>
	// the purpose of these three arrays is to return several independant
	// arrays from one JNI call. 
	// These arrays are loaded from jni thanks to the _loadPxxx functions
	//
	//		stringArray, stringArray1:   arrays of Strings
	//		intArray:                    array of int
	//
	// these arrays are loaded by the _loadPxxx functions and used by loadPxxx java methods
	private String stringArray[];
	private String stringArray1[];
	private int intArray[];
	// </Arrays>
	private Hashtable products, frameworks, options, workbenches, visibleProducts;
	/**
	 * Set by the first isVisible call made with a non-empty icPath, so the PCFG.list files are
	 * scanned at most once; visibleProducts stays null if no file was readable.
	 */
	private boolean visiblePrdLoaded;

	/**
	 * Loads the native library when the class is initialised, before any native method can be
	 * called; if the library cannot be found, class initialisation fails with
	 * UnsatisfiedLinkError.
	 */
	static 
		{
			System.loadLibrary ("CATLMjni");
		}

	// constructor
	protected ComponentDB (String icPath, boolean traceOn) {
		this.icPath = icPath;
		this.traceOn = traceOn;

		products = new Hashtable ();
		frameworks = new Hashtable ();
		options = new Hashtable ();
		workbenches = new Hashtable ();

		this.visibleProducts = null;

		stringArray = null;
		intArray = null;

		visiblePrdLoaded = false;
	}

	
	// private methods called by init method
	private void loadPPrerequires (CATLMProduct prd) throws CATLMException {
		// A negative count signals a native failure, and zero leaves the product's prerequisites
		// unset; on success the names in stringArray are resolved against products already
		// registered, so a name that was never added (such as Demo.prd, which init skips) becomes
		// a null entry.
		int count = _loadPPrerequires (icPath, prd.getName());
		if (count > 0) {
			// The array is sized from stringArray.length, not from count.
			Component components[] = new Component [stringArray.length];
			for (int ind=0; ind < stringArray.length; ind++) { 
				components [ind] = getProduct(stringArray[ind]);
			}
			prd.setPrerequires (components);
		} else if (count < 0) {
			throw new CATLMException("_loadPPrerequires "+prd.getName()+count);
		}
	}

	private void loadPAuthorizes (CATLMProduct prd) throws CATLMException {
		// Same contract as loadPPrerequires: authorizing products are looked up, never created.
		int count = _loadPAuthorizes (icPath, prd.getName());
		if (count > 0) {
			Component components[] = new Component [stringArray.length];
			for (int ind=0; ind < stringArray.length; ind++) { 
				components [ind] = getProduct(stringArray[ind]);
			}
			prd.setAuthorizes (components);
		} else if (count < 0) {
			throw new CATLMException("_loadPAuthorizes "+prd.getName()+count);
		}

	}

	private void loadPFrameworks (CATLMProduct prd) throws CATLMException {
		// Frameworks are created on first mention through addFramework, so products naming the
		// same framework share one object; intArray from the same native call is passed along with
		// them.
		int count = _loadPFrameworks (icPath, prd.getName());
		if (count > 0) {
			Framework components[] = new Framework [stringArray.length];
			for (int ind=0; ind < stringArray.length; ind++) { 
				components [ind] = addFramework(stringArray[ind]);
			}
			prd.setFrameworks (components, intArray);
		} else if (count < 0) {
			throw new CATLMException("_loadPFrameworks "+prd.getName()+count);
		}

	}

	private void loadPOptions (CATLMProduct prd) throws CATLMException {
		// Options and workbenches follow the same get-or-create pattern as frameworks.
		int count = _loadPOptions (icPath, prd.getName());
		if (count > 0) {
			Component components[] = new Component [stringArray.length];
			for (int ind=0; ind < stringArray.length; ind++) { 
				components [ind] = addOption(stringArray[ind]);
			}
			prd.setOptions (components);
		} else if (count < 0) {
			throw new CATLMException("_loadPOptions "+prd.getName()+count);
		}

	}

	private void loadPWorkbenches (CATLMProduct prd) throws CATLMException {
		int count = _loadPWorkbenches (icPath, prd.getName());
		if (count > 0) {
			Component components[] = new Component [stringArray.length];
			for (int ind=0; ind < stringArray.length; ind++) { 
				components [ind] = addWorkbench(stringArray[ind]);
			}
			prd.setWorkbenches (components);
		} else if (count < 0) {
			throw new CATLMException("_loadPWorkbenches "+prd.getName()+count);
		}

	}

	/**
	 * InternalDS.prd is always visible. Otherwise, with a non-empty icPath, the first call reads
	 * every readable entry/../../control/PCFG.list into visibleProducts, one name per non-empty
	 * line, and later calls reuse that set. A product is visible when it is listed or when no file
	 * was readable, and a null or empty icPath makes every product visible.
	 */
	private boolean isVisible (String product) {
		boolean ret=true;

		if (product.compareTo("InternalDS.prd") == 0) {
			return true;
		}

		if ( (null != icPath) && (0 != icPath.length())) {
			if( false == visiblePrdLoaded)
			{
				visiblePrdLoaded = true;
				StringTokenizer st = new StringTokenizer (icPath, File.pathSeparator);
				// tokenize icPath and loop for each token to lookup the prd visibility file
				while (st.hasMoreElements()) {
					// Example: with icPath "/a/b:/c" on a Unix system the files tried are
					// /a/b/../../control/PCFG.list and /c/../../control/PCFG.list, and names from
					// all readable files are merged.
					String pcfgfile= st.nextToken()+File.separator+".."+File.separator+".."+File.separator+"control"+File.separator+"PCFG.list";
					File file = new File (pcfgfile);
					if  (file.canRead()) {
						// PCFG.list exists and is readable

						// Load the visibles products table (only the first time)
						if (null == visibleProducts) {
							visibleProducts = new Hashtable ();
						}
	
						// Read errors are swallowed, so lines read before a failure stay in the
						// set and checking still applies.
						try (BufferedReader br = new BufferedReader (new FileReader (file))) {
							String line = br.readLine();
							while (null != line) {
								if ((null != line) && (line.length() > 0)) {
									visibleProducts.put (line, line);
								}
								line = br.readLine();
							}
						} catch (FileNotFoundException fnf) {
							// file not found normally cannot occur 
						} catch (IOException ioe) {
							// any problem in readLine
						}
					} 
				} 
			}
			// contains checks values, which equal the keys here because each line is stored under
			// itself.
			if ((null != visibleProducts) && (visibleProducts.contains (product))) {
				ret = true;
			} else if (null == visibleProducts) {  // no file found, PCFG checking disabled
				ret=true;
			} else {
				ret=false;
			}
		} else 
			ret = true;
		return ret;
	}

	protected void init (int[] verboseProducts) throws CATLMException {
		System.out.println ("Loading components");

		// Fills stringArray with product names, stringArray1 with secondary names and intArray
		// with tokens, which the loop below reads in parallel by index; a negative count aborts
		// init.
		int count = _loadProducts (icPath);
		if (count < 0) {
			throw new CATLMException ("_loadComponents "+count);
		}

		traceln ("Got "+stringArray.length+" products");

		for (int prd=0; prd<stringArray.length; prd++) {
			traceln(stringArray[prd]+" "+intArray[prd]);


			// Demo.prd and De1mo.prd are never registered, so relation lookups that name them
			// yield null.
			if ((stringArray[prd].compareTo("Demo.prd") != 0) && (stringArray[prd].compareTo("De1mo.prd") != 0) )  {
				// Check if this product is verbose and visible or not
				boolean verbose;
				// verboseProducts must be sorted ascending for binarySearch; null means no product
				// is verbose.
				if ( verboseProducts != null ) {
					verbose = binarySearch (verboseProducts, intArray[prd]);
				} else {
					verbose=false;
				}
				boolean visible = isVisible (stringArray [prd]);
				addProduct (stringArray[prd], stringArray1[prd], intArray[prd], verbose, visible);
			}
		}

		// load all product relations
		Enumeration keys = products.elements();
		// Relations are loaded only after the product loop, because each loader overwrites
		// stringArray and intArray, and because prerequisite and authorization names must already
		// resolve to registered products.
		try {
		while (keys.hasMoreElements()) {
			CATLMProduct prd = (CATLMProduct) keys.nextElement();
			loadPPrerequires (prd);
			loadPAuthorizes (prd);
			loadPFrameworks (prd);
			loadPOptions (prd);
			loadPWorkbenches (prd);
		}
		} finally {
		// Runs even when a loader throws, so native resources are released either way;
		// DoAuthorizations is skipped in that case.
		_unloadComponents (); // free native resources
		}

		DoAuthorizations();

	}

	// tab must be sorted in ascending order
	private boolean binarySearch (int []tab, int value) {
		// Searches the half-open range [start, end). Example: for tab {3,7,9} and value 8, i=1 (7)
		// moves start to 2, then i=2 (9) moves end to 2, the range is empty and false is returned;
		// an empty tab returns false at once.
		int start  = 0;
		int end = tab.length;

		while (start < end) {
			int  i = (start + end)/2;
			if (value > tab[i]) {
				start = i+1;
			} else if (value < tab[i]) {
				end = i;
			} else {
				return true;
			}
		}
		return false;
	}


	// Do users authorization by product
	private void DoAuthorizations() throws CATLMException {
		// Each product is passed to its own authorizeBy only after the whole catalogue and all its
		// relations are built.
		Enumeration enumeration = products.elements();
		while (enumeration.hasMoreElements()) {
			CATLMProduct product = (CATLMProduct) enumeration.nextElement();
			product.authorizeBy (product);
		}
	}


	// this method is called only from init
	private CATLMProduct addProduct (String name, String secondaryName, int token, boolean verbose, boolean visible) throws CATLMException {
		// Product names must be unique; a name repeated in the native list makes init fail.
		if (products.containsKey (name)) {
			throw new CATLMException ("Duplicate product "+name);
		}
		CATLMProduct product = new CATLMProduct (name, secondaryName, token, verbose, visible);
		products.put (name, product);
		return product;
	}

	public CATLMProduct getProduct (String name) {
		return (CATLMProduct)products.get(name);
	}


	private Framework addFramework (String name) {
		Framework framework;
		// Get-or-create: the first request for a name creates and stores the Framework, and later
		// calls return that same instance.
		framework = (Framework)(frameworks.get(name));
		if (framework == null) {
			framework = new Framework (name);
			frameworks.put (name, framework);
		}
		return framework;
	}

	public Framework getFramework (String name) {
		return (Framework)frameworks.get(name);
	}

	private Option addOption (String name) {
		Option option;
		option = (Option)(options.get(name));
		if (option == null) {
			option = new Option (name);
			options.put (name, option);
		}
		return option;
	}

	public Option getOption (String name) {
		return (Option)options.get(name);
	}

	private Workbench addWorkbench (String name) {
		Workbench workbench;
		workbench = (Workbench)(workbenches.get(name));
		if (workbench == null) {
			workbench = new Workbench (name);
			workbenches.put (name, workbench);
		}
		return workbench;
	}

	public Workbench getWorkbench (String name) {
		return (Workbench)workbenches.get(name);
	}

	public void dump () {
		this.dump (DUMP_ALL);
	}
	
	public void dump (int select) {
		// Each flag is tested separately, so select 5 (DUMP_PRODUCTS|DUMP_OPTIONS) dumps products
		// and then options, while 0 dumps nothing.
		if ((select & DUMP_PRODUCTS) != 0) { 
                    for (Enumeration enumeration = products.elements(); enumeration.hasMoreElements();) {
                        CATLMProduct product = (CATLMProduct)enumeration.nextElement();
                        product.dump ();
                    }
                }
		if ((select & DUMP_FRAMEWORKS) != 0) { 
                    for (Enumeration enumeration = frameworks.elements(); enumeration.hasMoreElements();) {
                        Framework framework = (Framework)enumeration.nextElement();
                        framework.dump ();
                    }
                }
		
		if ((select & DUMP_OPTIONS) != 0) { 
                    for (Enumeration enumeration = options.elements(); enumeration.hasMoreElements();) {
                        Option option = (Option)enumeration.nextElement();
                        option.dump ();
                    }
                }
		
		if ((select & DUMP_WORKBENCHES) != 0) { 
                    for (Enumeration enumeration = workbenches.elements(); enumeration.hasMoreElements();) {
                        Workbench workbench = (Workbench)enumeration.nextElement();
                        workbench.dump ();
                    }
                }
	}

	public CATLMProduct[] getProductArray() {
		// The array follows the hashtable's enumeration order, which is not sorted by name.
		CATLMProduct[] array = new CATLMProduct [products.size()];
		Enumeration enumeration = products.elements();
		for (int prd=0; prd < array.length; prd++) {
			array [prd] = (CATLMProduct)enumeration.nextElement();
		}
		return array;
	}

	private void traceln (String string) {
		if (this.traceOn) {
			System.out.println (string);
		}
	}

	/**
	 * Each native loader returns a count that is negative on failure, and hands its results back
	 * through the array fields.
	 */
	private native int _loadProducts (String icPath);
	private native int _loadPPrerequires(String icPath, String product);
	private native int _loadPAuthorizes(String icPath, String product);
	private native int _loadPFrameworks(String icPath, String product);
	private native int _loadPOptions(String icPath, String product);
	private native int _loadPWorkbenches(String icPath, String product);

	private native int _unloadComponents ();
	private native String _getenv (String key);
}
