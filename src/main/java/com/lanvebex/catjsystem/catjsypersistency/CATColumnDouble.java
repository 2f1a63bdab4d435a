/*
 * Marks a column as double; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A double column.
 */
public class CATColumnDouble extends CATColumn
{
   public CATColumnDouble(String name)
   {
      super(name);
   }
}
