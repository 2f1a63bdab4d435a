package com.lanvebex.catjsystem;

import java.util.Date;

/**
 * A date, as the persistency layer stores and returns it in a CATColumnDate.
 */
public class CATDate extends Date
{
   public CATDate(Date date)
   {
      super(date.getTime());
   }
}
