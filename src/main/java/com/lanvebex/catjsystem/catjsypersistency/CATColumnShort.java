/*
 * Marks a column as short; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A short column.
 */
public class CATColumnShort extends CATColumn
{
   public CATColumnShort(String name)
   {
      super(name);
   }
}
