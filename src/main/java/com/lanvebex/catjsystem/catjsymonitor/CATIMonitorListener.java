package com.lanvebex.catjsystem.catjsymonitor;

/**
 * A client of the monitors: it receives the trace and check point lines.
 */
public interface CATIMonitorListener
{
   public void writeToClient(String response);
}
