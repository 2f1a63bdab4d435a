package com.lanvebex.catjsystem.catjsymonitor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A check point waiting for its debug client. The client adds events ("field value") and notifies
 * it under its lock; the waiting thread executes them, or goes on when there are none.
 */
public class CATMonitorSnippet
{
   private CATMonitorObjectStreamer streamer;
   private String name;
   private Vector events = new Vector();

   public CATMonitorSnippet(CATMonitorObjectStreamer streamer, String name)
   {
      this.streamer = streamer;
      this.name = name;
   }

   public void addEvent(String event)
   {
      events.addElement(event);
   }

   public Enumeration getEvents()
   {
      return events.elements();
   }

   public void removeEvents()
   {
      events.removeAllElements();
   }

   /** Sets the field that the event "field value" names. */
   public void execute(Object event) throws Exception
   {
      String text = (String)event;
      int pos = text.indexOf(' ');
      streamer.set(text.substring(0, pos), text.substring(pos + 1));
   }
}
