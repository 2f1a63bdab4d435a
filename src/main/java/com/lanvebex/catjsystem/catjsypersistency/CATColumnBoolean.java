/*
 * Marks a column as boolean; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A boolean column.
 */
public class CATColumnBoolean extends CATColumn
{
   public CATColumnBoolean(String name)
   {
      super(name);
   }
}
