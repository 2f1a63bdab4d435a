/*
 * Marks a column as long; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A long column.
 */
public class CATColumnLong extends CATColumn
{
   public CATColumnLong(String name)
   {
      super(name);
   }
}
