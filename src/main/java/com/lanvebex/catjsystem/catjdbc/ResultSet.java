/*
 * Wraps a java.sql.ResultSet and passes each call straight to it. The cursor starts before the
 * first row; next moves it, and each getter reads a column of the current row.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * A java.sql.ResultSet. Columns are numbered from 1.
 */
public class ResultSet
{
   ResultSet(java.sql.ResultSet resultSet)
   {
      _resultSet = resultSet;
   }

   /**
    * Must be called, and answer true, before the first getter; false once the rows run out.
    */
   public boolean next() throws SQLException
   {
      return _resultSet.next();
   }

   public int getInt(int column) throws SQLException
   {
      // A SQL NULL comes back as 0, as JDBC does for getInt.
      return _resultSet.getInt(column);
   }

   public String getString(int column) throws SQLException
   {
      return _resultSet.getString(column);
   }

   public byte[] getBytes(int column) throws SQLException
   {
      return _resultSet.getBytes(column);
   }

   public Date getDate(int column) throws SQLException
   {
      return _resultSet.getDate(column);
   }

   public Time getTime(int column) throws SQLException
   {
      return _resultSet.getTime(column);
   }

   public Object getObject(int column) throws SQLException
   {
      return _resultSet.getObject(column);
   }

   /**
    * Takes the column by name, unlike the other getters.
    */
   public Blob getBlob(String column) throws SQLException
   {
      return _resultSet.getBlob(column);
   }

   public void close() throws SQLException
   {
      _resultSet.close();
   }

   private java.sql.ResultSet _resultSet;
}
