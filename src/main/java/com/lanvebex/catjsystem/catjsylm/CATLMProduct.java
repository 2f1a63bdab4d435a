package com.lanvebex.catjsystem.catjsylm;

/**
 * A product of the licence catalogue, as ComponentDB loads it: the products it prerequires and
 * authorizes, and its frameworks, options and workbenches.
 */
public class CATLMProduct extends Component {
	private String secondaryName;
	private int token;
	private boolean verbose;
	private boolean visible;

	private Component[] prerequires, authorizes, options, workbenches;
	private Framework[] frameworks;
	/** Parallel to frameworks, one value per framework. */
	private int[] frameworkValues;

	public CATLMProduct (String name, String secondaryName, int token, boolean verbose, boolean visible) {
		super (name);
		this.secondaryName = secondaryName;
		this.token = token;
		this.verbose = verbose;
		this.visible = visible;
	}

	/** False when the installation's PCFG.list does not list the product. */
	public boolean isVisible () {
		return visible;
	}

	public void setPrerequires (Component[] components) {
		prerequires = components;
	}

	public void setAuthorizes (Component[] components) {
		authorizes = components;
	}

	public void setFrameworks (Framework[] components, int[] values) {
		frameworks = components;
		frameworkValues = values;
	}

	public void setOptions (Component[] components) {
		options = components;
	}

	public void setWorkbenches (Component[] components) {
		workbenches = components;
	}

	/**
	 * Records product as an authorizer of this product and of all it authorizes: the products of
	 * setAuthorizes (recursively), its frameworks, options and workbenches. Null entries (products
	 * not in the catalogue) are skipped.
	 */
	public void authorizeBy (CATLMProduct product) {
		// Products may authorize each other, so one already recorded is not spread again.
		if (authorizedBy.contains (product)) {
			return;
		}
		super.authorizeBy (product);
		spread (authorizes, product);
		spread (frameworks, product);
		spread (options, product);
		spread (workbenches, product);
	}

	private static void spread (Component[] components, CATLMProduct product) {
		for (int i=0; components != null && i < components.length; i++) {
			if (components[i] != null) {
				components[i].authorizeBy (product);
			}
		}
	}

	public void dump () {
		System.out.println ("Product "+getName()+" ("+secondaryName+") token="+token+" verbose="+verbose+" visible="+visible);
		System.out.println ("  prerequires="+names (prerequires)+" authorizes="+names (authorizes));
		StringBuffer fw = new StringBuffer ("[");
		for (int i=0; frameworks != null && i < frameworks.length; i++) {
			if (i > 0) fw.append (' ');
			fw.append (frameworks[i].getName());
			if (frameworkValues != null && i < frameworkValues.length) fw.append (':').append (frameworkValues[i]);
		}
		System.out.println ("  frameworks="+fw.append (']')+" options="+names (options)+" workbenches="+names (workbenches));
		System.out.println ("  authorizedBy="+names (authorizedBy.toArray ()));
	}
}
