/*
 * Creates the license manager for this package, which in the shown code is always a DSLUMjni.
 */
package com.lanvebex.catjsystem.catjsylm;

final class InternalLMFactory {
	public static final int UNDEFINED = 0;
	public static final int LUM_LM = 1;
	public static final int DSLUM_LM = 2;



	public static InternalLM getLM (int type, int  heartBeatPeriod, boolean traceOn) {
		// type is not consulted; LM is fixed, so the switch always takes the DSLUM_LM branch.
		int LM = DSLUM_LM;
		System.out.println("using DSLUMjni");

		switch (LM){
			case LUM_LM:{
				return (new LUM (heartBeatPeriod, traceOn));
				}
			case DSLUM_LM:{
				return new DSLUMjni (heartBeatPeriod, traceOn);
			}
			default:
			System.out.println("?"+LM);
		}


		return null;
	}
}
