/*
 * Wraps a java.sql.Connection and passes each call straight to it, SQLException unchanged;
 * statements, prepared statements and metadata come back wrapped in this package's own classes, so
 * callers stay on these types.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

/**
 * A java.sql.Connection.
 */
public class Connection
{
   public Connection(java.sql.Connection connection)
   {
      _connection = connection;
   }

   /**
    * With it false, changes stay pending until commit is called.
    */
   public void setAutoCommit(boolean autoCommit) throws SQLException
   {
      _connection.setAutoCommit(autoCommit);
   }

   public void commit() throws SQLException
   {
      _connection.commit();
   }

   public Statement createStatement() throws SQLException
   {
      return new Statement(_connection.createStatement());
   }

   public PreparedStatement prepareStatement(String sql) throws SQLException
   {
      // The SQL may hold ? parameters, numbered from 1 for the setters.
      return new PreparedStatement(_connection.prepareStatement(sql));
   }

   public DatabaseMetaData getMetaData() throws SQLException
   {
      return new DatabaseMetaData(_connection.getMetaData());
   }

   public void close() throws SQLException
   {
      _connection.close();
   }

   private java.sql.Connection _connection;
}
