package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATRequestListener;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.PreparedStatement;
import com.lanvebex.catjsystem.catjdbc.ResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnBlob;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDate;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnTime;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;

import java.sql.SQLException;
import java.util.Date;

/**
 * The rows of a query that CATJDBCConnection.selectExt runs, read through its open statement. The
 * columns are the selected ones, or all the table's when none were. Closing it, or the end of the
 * session's request it was made in, frees the statement and gives the connection back.
 */
public class CATJDBCResultSet implements CATResultSet, CATRequestListener
{
   public CATJDBCResultSet(CATTable table, CATColumn []columns, PreparedStatement statement, Connection con,
                           ResultSet rs, CATJDBCConnection connection, int count)
   {
      _columns = columns != null ? columns : table.getColumns();
      _statement = statement;
      _con = con;
      _rs = rs;
      _connection = connection;
      _count = count;
   }

   public int getCount()
   {
      return _count;
   }

   public boolean next()
   {
      try
      {
         return _rs.next();
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return false;
      }
   }

   public String getString(String col)
   {
      try
      {
         return _rs.getString(indexOf(col));
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return null;
      }
   }

   public int getInteger(String col)
   {
      try
      {
         return _rs.getInt(indexOf(col));
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return 0;
      }
   }

   public byte[] getBytes(String col)
   {
      try
      {
         return _rs.getBytes(indexOf(col));
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * The values of the current row in column order: dates as CATDate, times as CATTime, blobs as
    * byte arrays.
    */
   public Object[] getRow()
   {
      Object []row = new Object[_columns.length];
      try
      {
         for (int i = 0; i < row.length; i++)
         {
            if (_columns[i] instanceof CATColumnDate)
            {
               Date d = _rs.getDate(i + 1);
               row[i] = d == null ? null : new CATDate(d);
            }
            else if (_columns[i] instanceof CATColumnTime)
            {
               Date t = _rs.getTime(i + 1);
               row[i] = t == null ? null : new CATTime(t);
            }
            else if (_columns[i] instanceof CATColumnBlob)
               row[i] = _rs.getBytes(i + 1);
            else
               row[i] = _rs.getObject(i + 1);
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      return row;
   }

   public synchronized void close()
   {
      if (_rs == null)
         return;
      try
      {
         _rs.close();
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      _rs = null;
      _connection.freeStatement(_statement);
      _connection.freeConnection(_con);
   }

   public void start(CATSession session)
   {
   }

   /** The request ends: the rows are closed if they are not yet. */
   public void stop(CATSession session)
   {
      close();
   }

   /** The JDBC number of column col, 0 when it is not one of the columns. */
   private int indexOf(String col)
   {
      for (int i = 0; i < _columns.length; i++)
         if (_columns[i].getName().equals(col))
            return i + 1;
      return 0;
   }

   private CATColumn []_columns;
   private PreparedStatement _statement;
   private Connection _con;
   private ResultSet _rs;
   private CATJDBCConnection _connection;
   private int _count;
}
