package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A byte array column.
 */
public class CATColumnBlob extends CATColumn
{
   public CATColumnBlob(String name)
   {
      super(name);
   }
}
