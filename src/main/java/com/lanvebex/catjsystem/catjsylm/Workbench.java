package com.lanvebex.catjsystem.catjsylm;

/**
 * A workbench of the licence catalogue, shared by the products that list it.
 */
public class Workbench extends Component {

	Workbench (String name) {
		super (name);
	}
}
