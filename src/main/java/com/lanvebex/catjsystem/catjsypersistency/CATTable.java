package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A table definition: its name and its columns in order. The columns given are owned by this table.
 */
public class CATTable
{
   public CATTable(String name, CATColumn []columns)
   {
      _name = name;
      _columns = columns;
      for (int i = 0; i < columns.length; i++)
         columns[i]._table = this;
   }

   /**
    * For CATJoinTable, whose columns keep the tables they come from.
    */
   protected CATTable(String name)
   {
      _name = name;
   }

   public String getName()
   {
      return _name;
   }

   public CATColumn[] getColumns()
   {
      return _columns;
   }

   /**
    * Resolves names to columns, position by position: the first column of that name, or null when
    * there is none. A null array gives null.
    */
   public CATColumn[] getColumns(String []names)
   {
      if (names == null)
         return null;
      CATColumn []columns = new CATColumn[names.length];
      for (int i = 0; i < names.length; i++)
         for (int j = 0; j < _columns.length && columns[i] == null; j++)
            if (_columns[j].getName().equals(names[i]))
               columns[i] = _columns[j];
      return columns;
   }

   private String _name;
   protected CATColumn []_columns;
}
