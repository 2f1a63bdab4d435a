package com.lanvebex.catjsystem.catjsylm;

/**
 * A framework of the licence catalogue, shared by the products that list it.
 */
public class Framework extends Component {

	Framework (String name) {
		super (name);
	}
}
