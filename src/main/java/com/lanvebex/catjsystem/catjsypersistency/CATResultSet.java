package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A cursor over the rows a CATConnection returns. It starts before the first row.
 */
public interface CATResultSet
{
   /** The number of rows, or -1 when it is not known. */
   public int getCount();

   public boolean next();

   public String getString(String iCol);

   public int getInteger(String iCol);

   public byte[] getBytes(String iCol);

   /** The values of the current row, in the order of its columns. */
   public Object[] getRow();

   public void close();
}
