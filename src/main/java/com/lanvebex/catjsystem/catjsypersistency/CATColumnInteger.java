/*
 * Marks a column as int; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * An int column.
 */
public class CATColumnInteger extends CATColumn
{
   public CATColumnInteger(String name)
   {
      super(name);
   }
}
