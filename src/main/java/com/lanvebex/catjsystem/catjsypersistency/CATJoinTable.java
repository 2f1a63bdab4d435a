package com.lanvebex.catjsystem.catjsypersistency;

import java.util.Vector;

/**
 * A table over several tables, joined on pairs of columns. Its columns are those of the tables in
 * the order given, each keeping its own table, so a name found in two tables resolves to the first.
 */
public class CATJoinTable extends CATTable
{
   /**
    * @param join pairs of columns {a, b} with a = b
    * @param leadingTable the table whose rows are all kept by an outer join (null: a full outer
    *                     join); null for a join that is not outer
    * @param outer whether rows without a match in the other tables are kept
    */
   public CATJoinTable(String name, CATTable []tables, CATColumn [][]join, CATTable leadingTable, boolean outer)
   {
      super(name);
      Vector columns = new Vector();
      for (int i = 0; i < tables.length; i++)
         for (int j = 0; j < tables[i].getColumns().length; j++)
            columns.addElement(tables[i].getColumns()[j]);
      _columns = new CATColumn[columns.size()];
      columns.copyInto(_columns);
      _join = join;
      _leadingTable = leadingTable;
      _outer = outer;
   }

   public CATColumn[][] getJoin()
   {
      return _join;
   }

   /**
    * A column whose name another joined table also has is selected as "table_column"; other
    * columns have no alias (null).
    */
   public String getAlias(CATColumn column)
   {
      for (int i = 0; i < _columns.length; i++)
         if (_columns[i] != column && _columns[i].getName().equals(column.getName()))
            return column.getTable().getName() + "_" + column.getName();
      return null;
   }

   public boolean isOuter()
   {
      return _outer;
   }

   public CATTable getLeadingTable()
   {
      return _leadingTable;
   }

   private CATColumn [][]_join;
   private CATTable _leadingTable;
   private boolean _outer;
}
