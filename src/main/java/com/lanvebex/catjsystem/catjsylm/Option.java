package com.lanvebex.catjsystem.catjsylm;

/**
 * A option of the licence catalogue, shared by the products that list it.
 */
public class Option extends Component {

	Option (String name) {
		super (name);
	}
}
