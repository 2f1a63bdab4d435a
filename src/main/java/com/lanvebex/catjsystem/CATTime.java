package com.lanvebex.catjsystem;

import java.util.Date;

/**
 * A time of day, as the persistency layer stores and returns it in a CATColumnTime.
 */
public class CATTime extends Date
{
   public CATTime(Date date)
   {
      super(date.getTime());
   }
}
