package com.lanvebex.catjsystem.catjsylm;

/**
 * A licensing failure: a refused licence request, or a catalogue that cannot be read.
 */
public class CATLMException extends Exception {

	public CATLMException (String message) {
		super (message);
	}
}
