package com.lanvebex.catjsystem.catjsylm;

import java.util.Vector;

/**
 * A named entry of the licence catalogue, with the products that authorize it.
 */
public class Component {
	private String name;
	/** CATLMProduct entries, in the order they authorized this component. */
	protected Vector authorizedBy = new Vector ();

	protected Component (String name) {
		this.name = name;
	}

	public String getName () {
		return name;
	}

	/**
	 * Records that product authorizes this component; a product is recorded once.
	 */
	public void authorizeBy (CATLMProduct product) {
		if (!authorizedBy.contains (product)) {
			authorizedBy.addElement (product);
		}
	}

	public void dump () {
		System.out.println (getClass().getSimpleName()+" "+name+" authorizedBy="+names (authorizedBy.toArray ()));
	}

	/** Names of the components, "-" for an entry left null. */
	static String names (Object[] components) {
		StringBuffer sb = new StringBuffer ("[");
		for (int i=0; components != null && i < components.length; i++) {
			if (i > 0) sb.append (' ');
			sb.append (components[i] == null ? "-" : ((Component)components[i]).getName());
		}
		return sb.append (']').toString();
	}
}
