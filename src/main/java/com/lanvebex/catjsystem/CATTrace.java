package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

/**
 * A named trace: it prints through the monitor of its name, so the traces file switches it on.
 */
public class CATTrace
{
   private CATIMonitor _monitor;

   private CATTrace(String name)
   {
      _monitor = CATMonitorManager.get(name);
   }

   /**
    * Called once the traces file is read for a server in that environment. The monitors hold all
    * the trace settings, so nothing of the environment is read.
    */
   public static void init(CATEnvironment env)
   {
   }

   public static CATTrace getTrace(String name)
   {
      return new CATTrace(name);
   }

   public void println(String text)
   {
      _monitor.traceText(text);
   }
}
