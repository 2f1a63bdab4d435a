package com.lanvebex.catjsystem.catjsymonitor;

/**
 * A performance counter of a monitor.
 */
public class CATMonitorCounter
{
   private int value;

   public void setValue(int value)
   {
      this.value = value;
   }
}
