/*
 * Wraps a java.sql.PreparedStatement. The superclass holds the same object as a plain Statement,
 * so close and executeUpdate(String) act on it too.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A java.sql.PreparedStatement.
 */
public class PreparedStatement extends Statement
{
   PreparedStatement(java.sql.PreparedStatement statement)
   {
      super(statement);
      // Kept again with its prepared type, since the superclass field is private and typed as a
      // plain Statement.
      _statement = statement;
   }

   public void setObject(int index, Object value) throws SQLException
   {
      _statement.setObject(index, value);
   }

   public void setString(int index, String value) throws SQLException
   {
      _statement.setString(index, value);
   }

   /**
    * length is the number of bytes the parameter takes from the stream.
    */
   public void setBinaryStream(int index, InputStream stream, int length) throws SQLException
   {
      _statement.setBinaryStream(index, stream, length);
   }

   public int executeUpdate() throws SQLException
   {
      return _statement.executeUpdate();
   }

   /**
    * The rows come back in this package's ResultSet.
    */
   public ResultSet executeQuery() throws SQLException
   {
      return new ResultSet(_statement.executeQuery());
   }

   private java.sql.PreparedStatement _statement;
}
