/*
 * Declares what a monitor from CATMonitorManager.get answers, in three groups: tracing, check
 * points for debugging, and counters. Each group has a query (isTracing, isDebugging, isCounting)
 * that a caller can test before doing the work.
 */
package com.lanvebex.catjsystem.catjsymonitor;

/**
 * The tracing interface of a monitor: levels, verbs, check points and counters.
 */
public interface CATIMonitor
{
   public boolean isTracing(int trace_level);
   public void traceIndent();
   public void traceUnindent();
   public void traceSuspend();
   public void traceResume();
   public void traceEntry(String name, Object[] params);
   public void traceExit(String name, Object return_value);
   public void traceException(String name, Throwable excpt);
   public void traceText(String text);
   public void traceObject(String name, Object object);
   public void traceCounter(String name, String counterName);
   public void traceCounters(String name);

   public boolean isDebugging();
   public void checkPoint(String checkPointName, Object checkPointedObject);

   public boolean isCounting();
   public void counterIncrement(String counterName);
   public void counterSetValue(String counterName, int value);
   /**
    * A double argument picks this overload, so a timer value is not cut to an int.
    */
   public void counterSetValue(String counterName, double timer);
   public void counterReset(String counterName);
}
