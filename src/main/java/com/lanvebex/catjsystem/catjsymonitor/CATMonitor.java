package com.lanvebex.catjsystem.catjsymonitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default implementation of the tracing interface for PO's.
 *
 * Types of traces are levels, verbs, check points and counters.
 */
public class CATMonitor
   implements CATIMonitor, CATIMonitorConstants
{
   /////////////////////////////////////////////////
   //
   // Static methods and variables
   //
   /////////////////////////////////////////////////

   /**
    * A default timestamp formatter for monitors on PO's
    */
   protected static SimpleDateFormat traceDateFormatter = new SimpleDateFormat("DDD.HH.mm.ss.SSS");

   // Some constants used for formatting:
   private static final String ENTERING  = "Entering...";
   private static final String EXITING   = "Exiting...";
   private static final String EXCEPTION = "Exception...";
   private static final String PARAM     = "param ";
   private static final String RETURNVALUE = "return value=";
   private static final String OBJECTDUMP = "Object dump...";

   // Trace identification for this PO:
   private String traceName;

   /**
    * A cache on the flags to trace traces relatively to the MonitorConstants:
    */
   protected boolean bTrace;
   protected boolean bDebugging;
   protected boolean bCounting;
   protected int     traceLevel = 0;

   /**
    * This is changed under the monitor lock by traceIndent and traceUnindent. Output is capped at
    * 40 spaces, and a negative value gives no indentation.
    */
   protected int traceIndent;
   // Bit flags: 0x10 host, 1 date, 2 thread, 4 trace name, 8 caller
   protected int traceFormat = 11;

   /**
    * A provider to retrieve the call stack, using the jvm mechanism.
    */
   private static CATMonitorCallerExtract callerExtract = new CATMonitorCallerExtract();
   /**
    * One Throwable is reused for every stack capture, so each fill and print is synchronized on
    * it.
    */
   private Throwable stackProvider = new Throwable();

   /**
    * While this list is empty, every trace method returns without formatting anything.
    */
   private Vector subscriber = new Vector();
   protected Hashtable counters = new Hashtable();

   private boolean bSuspend = false;

   private static String hostName;
   static {
	   // The host name is resolved once, at class load. Any failure falls back to "Unknown".
	   try
	   {
		   hostName = InetAddress.getLocalHost().getHostName();
	   }
	   catch (Exception e)
	   {
		   hostName = "Unknown";
	   }
   }


   ///////////////////////////////////////////////
   //
   // Constructors
   //
   ///////////////////////////////////////////////

   /**
    * Constructs a monitor with the given trace name.
    */
   protected CATMonitor(String traceName)
   {
      this.traceName = traceName;
   }

   ///////////////////////////////////////////////
   //
   // Trace methods
   //
   ///////////////////////////////////////////////

	/*
	 * @return true if tracing at that level is allowed.
	 */
	public boolean isTracing(int trace_level)
	{
		// This check ignores bSuspend, so it can return true while output is suspended.
		return (bTrace && trace_level <= traceLevel && !subscriber.isEmpty());
	}

	/*
	 * Indent the current trace text.
	 */
   public synchronized void traceIndent()
   {
	   // Indent and unindent calls must be paired, or the indentation drifts for all later traces.
	   traceIndent++;
   }

	/*
	 * Back indent the current trace text.
	 */
   public synchronized void traceUnindent()
   {
	   traceIndent--;
   }

	/*
	 * Suspend the trace output
	 */
   public void traceSuspend()
   {
   	bSuspend = true;
   }

	/*
	 * Resume the trace output
	 */
   public void traceResume()
   {
   	bSuspend = false;
   }

   /*
   * Comes at entry point of a monitored verb and trace the entry.
   */
   public void traceEntry(String name, Object[] params)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && !subscriber.isEmpty())
       {
           String param_string = null;

           // Example: params {"a", 5} give "param 0=a,param 1=5". A null array adds no values
           // text; an empty array adds an empty one.
           if ( params != null )
           {
			   StringBuffer buffer = new StringBuffer();

			   for (int i=0; i <params.length; i++)
			   {
				   buffer.append(PARAM);
				   buffer.append(i);
				   buffer.append('=');
				   buffer.append(params[i]);
				   if (i<(params.length -1))
					   buffer.append(',');
			   }
			   param_string = buffer.toString();
           }

           formatMessage(ENTERING, name, param_string, 3);
       }
   }

   /*
   * Comes at exit point of a monitored verb and trace the exit.
   */
   public void traceExit(String name, Object return_value)
   {
       // Do nothing if nobody wants to hear this.
      if (bTrace && !bSuspend && !subscriber.isEmpty())
      {
         String returnText = null;
         // A null return value adds no text, so it traces the same as a void exit.
         if ( return_value != null )
         {
             StringBuffer buffer = new StringBuffer(RETURNVALUE);
             buffer.append(return_value);
             returnText = buffer.toString();
         }

         formatMessage(EXITING, name, returnText, 3);
      }
   }


   /*
   * Trace an exception to be redirected to clients software.
   * @param excpt is the exception to be traced.
   */
   public void traceException(String name, Throwable excpt)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && !subscriber.isEmpty())
       {
		   StringWriter strWriter = new StringWriter();
           // The full stack trace becomes the values text, so the message spans several lines.
           excpt.printStackTrace(new PrintWriter(strWriter));

		   formatMessage(EXCEPTION, name, strWriter.toString(), 3);
       }
   }


   /*
   * Trace a free text.
   */
   public void traceText(String text)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && !subscriber.isEmpty())
       {
           formatMessage(null, text, null, 3);
       }
   }

   /*
   * Trace the status for the object. PO developers can redefine the
   * toString method to output more specific details.
   *
   * @param object is the object as a PO.
   */
   public void traceObject(String name, Object object)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && !subscriber.isEmpty())
       {
		   // The object's toString text goes in the object slot, and a null object is written as
		   // "null".
		   formatMessage(OBJECTDUMP,
						 null == object ? "null" : object.toString(),
						 null,
						 3);
       }
   }

   /*
   * Counter tracing; currently traces nothing.
   */
   public void traceCounter(String name, String counterName)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && bCounting && !subscriber.isEmpty())
       {
       }
   }

   /*
   * Tracing of all counters; currently traces nothing.
   */
   public void traceCounters(String name)
   {
       // Do nothing if nobody wants to hear this.
       if (bTrace && !bSuspend && bCounting && !subscriber.isEmpty())
       {
       }
   }


   //////////////////////////////////////////
   //
   // CheckPoints
   //
   //////////////////////////////////////////

   public boolean isDebugging()
   {
	   return bDebugging;
   }

   /**
    * Debugging methods begin here. This method is called by a PO who wants to trace its execution and
    * allow pulling or external setting of its data.
    * @param  checkPointedObject is the PO to be checked-pointed, controlled and whose data is streamed out.
    */
   public void checkPoint(String checkPointName, Object checkPointedObject)
   {
	   // When a debug listener exists, this blocks the calling thread until a client sends a
	   // notify with no pending events.
	   if (bDebugging)
	   {
		   CATIMonitorListener listener = CATMonitorManager.getDebugListener();
		   if (listener == null)
		   {
			   return;
		   }

		   String stackTrace;
		   StringWriter strWriter = new StringWriter();

		   // Generate the context (stack trace)
		   synchronized (this.stackProvider)
		   {
			   // fillInStackTrace refreshes the reused Throwable to the current stack. Its first
			   // printed line is the Throwable itself, which is cut off below.
			   this.stackProvider.fillInStackTrace();
			   this.stackProvider.printStackTrace(new PrintWriter(strWriter));
		   }

		   stackTrace = strWriter.toString();
		   int firstLineBreak = stackTrace.indexOf('\n');
		   if (firstLineBreak > -1)
		   {
			   stackTrace = stackTrace.substring(firstLineBreak +1);
		   }


		   // Get and stream the current object to the client:
		   // spaces are replaced so the name stays a single token
		   checkPointName = checkPointName.replace(' ','_');

		   CATMonitorObjectStreamer objectStreamer = new CATMonitorObjectStreamer(checkPointedObject);
		   CATMonitorSnippet checkPoint = new CATMonitorSnippet(objectStreamer, checkPointName);

		   // wait() releases this lock, which lets the external client add events and notify.
		   synchronized ( checkPoint ) // External client also uses this synchronization object
		   {
			   // Registering the CheckPoint
			   final int currentCheckPointID = CATMonitorManager.registerCheckPoint(checkPoint);
			   
			   boolean notClientGo = true;		   
			   String tokenizedStream = null;
			   try
			   {
				   while (notClientGo)
				   {
					   // The object is streamed again on every round, so the client sees its state
					   // after the last executed events.
					   tokenizedStream = objectStreamer.stream(stackTrace);

					   // Writing to the client
					   String traceString = new StringBuffer("CKP ").append(currentCheckPointID)
															 .append(" ").append(checkPointName)
															 .append(" ").append(tokenizedStream)
															 .toString();
					   // Example message: "CKP 12 my_point <stream>".
					   CATMonitorManager.writeMessage(listener, traceString);

					   // Wait until somebody do checkPoint.notify()
					   checkPoint.wait();

					   // An event has occurred, execute it
					   Enumeration events = checkPoint.getEvents();
					   if (events.hasMoreElements())
					   {
						   while (events.hasMoreElements())
						   {
							   Object event = events.nextElement();
							   checkPoint.execute(event);
						   }
						   checkPoint.removeEvents();
					   }
					   else
					   {
						   notClientGo=false;
					   }
				   }
			   }
			   catch (Exception e)
			   {
				   // Any exception, including an interrupted wait, ends the loop. The checkpoint
				   // is still unregistered, and an interrupt stays set for the caller.
				   e.printStackTrace();
				   if (e instanceof InterruptedException)
					   Thread.currentThread().interrupt();
			   }

			   // Leave the checkpoint: unregister the CheckPoint
			   CATMonitorManager.unRegisterCheckPoint(currentCheckPointID);

			}
		}
	}



	//////////////////////////////////////////
   //
   // Counters
   //
   //////////////////////////////////////////


	public boolean isCounting()
	{
		return bCounting;
	}

    /**
     * Counter increment; currently does nothing.
     *
     * @param counterName The counter name.
     */
    public void counterIncrement(String counterName)
    {
        if (bCounting)
        {
        }
    }

    /**
     * Set the value of a performance counter, creating it if needed.
     *
     * @param counterName The counter name.
     * @param value The value of the counter (int).
     */
    public void counterSetValue(String counterName, int value)
    {
        if (bCounting)
        {
			// A counter is created on its first set, and only while counting is on.
			CATMonitorCounter counter = (CATMonitorCounter)counters.get(counterName);
			if (null == counter)
			{
				counter = new CATMonitorCounter();
				counters.put(counterName, counter);
			}
			counter.setValue(value);
        }
    }

    /**
     * Set a performance counter from a double value; currently does nothing.
     *
     * @param counterName The counter name.
     * @param timer The value of the counter.
     */
    public void counterSetValue(String counterName, double timer)
    {
        if (bCounting)
        {
        }
    }

    /**
     * Counter reset; currently does nothing.
     *
     * @param counterName The counter name.
     */
    public void counterReset(String counterName)
    {
        if (bCounting)
        {
        }
    }



	////////////////////////////////////////////////////////////
	//
	// Internals
	//
	////////////////////////////////////////////////////////////

	private void formatMessage(String type, String traceObject, String values, int depth)
	{
		if (subscriber.size() > 0)
		{
			StringBuffer 		buffer = new StringBuffer(256);

			// The line layout is "TRC [host] [date] [thread] [name] [caller] indent type object
			// values". The default format 11 (1+2+8) gives date, thread and caller.
			buffer.append("TRC ");

			if ((traceFormat & 0x10) != 0)
			{
				buffer.append(hostName);
				buffer.append(' ');
			}

			if ((traceFormat & 1) != 0)
			{
				synchronized (traceDateFormatter)
				{
					buffer.append(traceDateFormatter.format(new Date()));
				}
				buffer.append(' ');
			}

			if ((traceFormat & 2) != 0)
			{
				buffer.append(Thread.currentThread().getName());
				buffer.append(' ');
			}

			if ((traceFormat & 4) != 0)
			{
				buffer.append(traceName);
				buffer.append(' ');
			}

			if ((traceFormat & 8) != 0)
			{
				synchronized (this.stackProvider)
				{
					this.stackProvider.fillInStackTrace();
					synchronized (callerExtract)
					{
						callerExtract.setDepth(depth);
						this.stackProvider.printStackTrace(callerExtract);
						buffer.append(callerExtract.getValue());
					}
				}
				buffer.append(' ');
			}

			// Short trace indentation
			for (int maxIndent = Math.min(traceIndent,40), count = 0; count < maxIndent; count++)
			{
				buffer.append(' ');
			}

			if (type != null)
			{
				buffer.append(type);
				buffer.append(' ');
			}

			if (traceObject != null)
			{
				buffer.append(traceObject);
				buffer.append(' ');
			}

			if (values != null)
			{
				buffer.append(values);
				buffer.append(' ');
			}

			buffer.append('\n');

			// The same text goes to every subscriber, in the order they were added.
			Enumeration elements = subscriber.elements();
			while (elements.hasMoreElements())
			{
				CATIMonitorListener listener = (CATIMonitorListener)elements.nextElement();
				CATMonitorManager.writeMessage(listener,buffer.toString());
			}
		}
	}

	protected synchronized void addListener(CATIMonitorListener listener)
	{
		// Duplicates are ignored, so a single remove always detaches a listener.
		if (!subscriber.contains(listener))
		{
			subscriber.addElement(listener);
		}
	}

	protected synchronized void removeListener(CATIMonitorListener listener)
	{
		if (subscriber.contains(listener))
		{
			subscriber.removeElement(listener);
		}
	}
}
