package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A date (CATDate) column.
 */
public class CATColumnDate extends CATColumn
{
   public CATColumnDate(String name)
   {
      super(name);
   }
}
