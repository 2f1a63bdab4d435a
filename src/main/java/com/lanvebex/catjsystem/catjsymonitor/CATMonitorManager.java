package com.lanvebex.catjsystem.catjsymonitor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Hands out one monitor per trace name, runs the commands of the listeners on them, and keeps the
 * check points waiting for the debug listener.
 */
public class CATMonitorManager
   implements CATIMonitorConstants
{
   private static Hashtable monitors = new Hashtable();
   private static Vector externalListeners = new Vector();
   private static CATIMonitorListener debugListener;
   private static Hashtable checkPoints = new Hashtable();
   private static int lastCheckPointID = 0;

   /**
    * @return the monitor of that name, created on first use with the external listeners.
    */
   public static synchronized CATIMonitor get(String name)
   {
      CATMonitor monitor = (CATMonitor)monitors.get(name);
      if (monitor == null)
      {
         monitor = new CATMonitor(name);
         for (int i = 0; i < externalListeners.size(); i++)
            monitor.addListener((CATIMonitorListener)externalListeners.elementAt(i));
         monitors.put(name, monitor);
      }
      return monitor;
   }

   /**
    * Reads a traces file of "name level" lines and sends their output to standard output.
    */
   public static void setTraceConfigurationFile(String path)
   {
      new CATMonitorDefaultTraces().initTraces(path);
   }

   /**
    * Subscribes the listener to every monitor, if no external listener is there yet.
    */
   public static synchronized void addExternalListenerIfNoListener(CATIMonitorListener listener)
   {
      if (!externalListeners.isEmpty())
         return;
      externalListeners.addElement(listener);
      Enumeration elements = monitors.elements();
      while (elements.hasMoreElements())
         ((CATMonitor)elements.nextElement()).addListener(listener);
   }

   /**
    * Runs a command of the listener: "SET name trace level debug count" (a listener that switches
    * debugging on becomes the debug listener), "GO id" or "EVT id field value" for a check point.
    * A command that cannot be run is answered with "ERR command". A check point is released from
    * another thread than its own, which waits holding its lock until then.
    */
   public static void executeCommand(CATIMonitorListener listener, String command)
   {
      try
      {
         StringTokenizer tokens = new StringTokenizer(command, " ");
         String verb = tokens.nextToken();
         if (verb.equals(CMD_SET))
         {
            CATMonitor monitor = (CATMonitor)get(tokens.nextToken());
            boolean trace = Boolean.valueOf(tokens.nextToken()).booleanValue();
            int level = Integer.parseInt(tokens.nextToken());
            boolean debug = Boolean.valueOf(tokens.nextToken()).booleanValue();
            monitor.bCounting = Boolean.valueOf(tokens.nextToken()).booleanValue();
            monitor.traceLevel = level;
            monitor.bTrace = trace;
            monitor.bDebugging = debug;
            if (debug)
               debugListener = listener;
            return;
         }
         CATMonitorSnippet checkPoint = (CATMonitorSnippet)checkPoints.get(Integer.valueOf(tokens.nextToken()));
         if (checkPoint != null && (verb.equals(CMD_GO) || verb.equals(CMD_EVT)))
         {
            synchronized (checkPoint)
            {
               if (verb.equals(CMD_EVT))
                  checkPoint.addEvent(tokens.nextToken("").trim());
               checkPoint.notify();
            }
            return;
         }
      }
      catch (Exception e)
      {
      }
      writeMessage(listener, "ERR " + command + "\n");
   }

   public static CATIMonitorListener getDebugListener()
   {
      return debugListener;
   }

   public static synchronized int registerCheckPoint(CATMonitorSnippet checkPoint)
   {
      checkPoints.put(Integer.valueOf(++lastCheckPointID), checkPoint);
      return lastCheckPointID;
   }

   public static void unRegisterCheckPoint(int id)
   {
      checkPoints.remove(Integer.valueOf(id));
   }

   public static void writeMessage(CATIMonitorListener listener, String text)
   {
      listener.writeToClient(text);
   }
}
