/*
 * Marks a column as float; CATColumn keeps its name and table.
 */
package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A float column.
 */
public class CATColumnFloat extends CATColumn
{
   public CATColumnFloat(String name)
   {
      super(name);
   }
}
