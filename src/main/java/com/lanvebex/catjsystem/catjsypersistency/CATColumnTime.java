package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A time of day (CATTime) column.
 */
public class CATColumnTime extends CATColumn
{
   public CATColumnTime(String name)
   {
      super(name);
   }
}
