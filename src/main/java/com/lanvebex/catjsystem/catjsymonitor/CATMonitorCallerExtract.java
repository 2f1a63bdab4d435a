package com.lanvebex.catjsystem.catjsymonitor;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Receives a printed stack trace and keeps its line at the given depth (line 0 is the Throwable
 * itself), without the leading "at ". A frame of CATTrace is passed over for the line after it, so
 * a line printed through CATTrace.println names the caller of println.
 */
public class CATMonitorCallerExtract extends PrintWriter
{
   private int depth;
   private int line;
   private String value;

   public CATMonitorCallerExtract()
   {
      super(Writer.nullWriter());
   }

   public void setDepth(int depth)
   {
      this.depth = depth;
      line = 0;
      value = "";
   }

   public void println(Object x)
   {
      if (line++ == depth)
      {
         value = String.valueOf(x).trim();
         if (value.startsWith("at "))
            value = value.substring(3);
         if (value.startsWith("com.lanvebex.catjsystem.CATTrace."))
            depth++;
      }
   }

   public String getValue()
   {
      return value;
   }
}
