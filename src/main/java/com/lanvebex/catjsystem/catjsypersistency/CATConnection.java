package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A store of tables. Subclasses have a constructor taking a CATInstanceDefinition, through which
 * CATPersistencyManager creates them.
 */
public abstract class CATConnection
{
   /**
    * The rows whose columns whereNames hold the values whereValues (position by position), with the
    * columns selectNames (null for all).
    */
   public abstract CATResultSet select(CATTable table, String []whereNames, Object []whereValues, String []selectNames);

   /** As select, without repeated rows. */
   public abstract CATResultSet group(CATTable table, String []whereNames, Object []whereValues, String []selectNames);

   public abstract void delete(CATTable table, String []whereNames, Object []whereValues);

   /** Inserts one row per values[i], whose values go to the columns columnNames in order. */
   public abstract void insert(CATTable table, String []columnNames, Object [][]values);

   /**
    * As select, each where column compared by its operator (0 "=", 1 "<=", 2 "<", 3 ">", 4 ">=",
    * 5 "<>", 6 "like"), optionally distinct and ordered by orderByNames.
    */
   public abstract CATResultSet selectExt(CATTable table, String []whereNames, int []operators, Object []values,
         String []selectNames, boolean distinct, String []orderByNames, boolean []ascending);

   /** Throws when the store cannot be used. */
   public abstract void check();
}
