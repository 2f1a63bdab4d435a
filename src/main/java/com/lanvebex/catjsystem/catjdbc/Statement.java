/*
 * Wraps a java.sql.Statement and passes each call to it; PreparedStatement keeps its own typed
 * copy of the same object.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

/**
 * A java.sql.Statement.
 */
public class Statement
{
   Statement(java.sql.Statement statement)
   {
      _statement = statement;
   }

   public int executeUpdate(String sql) throws SQLException
   {
      return _statement.executeUpdate(sql);
   }

   public void close() throws SQLException
   {
      _statement.close();
   }

   private java.sql.Statement _statement;
}
