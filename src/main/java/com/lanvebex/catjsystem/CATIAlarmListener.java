package com.lanvebex.catjsystem;

/**
 * Called back by CATAlarmManager when its alarm expires.
 */
public interface CATIAlarmListener
{
	public void alarm();
}
