package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

/**
 * Opens the connections of the JDBC pools.
 */
public class DriverManager
{
   /**
    * The JNDI name of the DataSource that the pools take their connections from; when null they
    * connect to the URL. The web application sets it from its init parameter JSystemJNDI.
    */
   public static String JSystemJNDI = null;

   /** A connection to url; without a user, the URL alone is given. */
   public static Connection getConnection(String url, String user, String password) throws SQLException
   {
      if (user == null)
         return new Connection(java.sql.DriverManager.getConnection(url));
      return new Connection(java.sql.DriverManager.getConnection(url, user, password));
   }
}
