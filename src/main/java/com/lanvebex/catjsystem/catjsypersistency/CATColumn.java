package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A column of a CATTable: its name and the table that owns it. The subclass gives its kind.
 */
public abstract class CATColumn
{
   public CATColumn(String name)
   {
      _name = name;
   }

   public String getName()
   {
      return _name;
   }

   /**
    * The table that was built with this column; for a column of a CATJoinTable it stays the
    * joined table the column comes from.
    */
   public CATTable getTable()
   {
      return _table;
   }

   private String _name;
   CATTable _table = null;
}
