/*
 * Pools JDBC connections in a stack of released ones: get pops the last released one, or opens a
 * new one when the stack is empty.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.DriverManager;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Connections to the URL through java.sql.DriverManager. Released connections are kept open and
 * handed out again.
 */
public class CATJDBCConnectionPoolDefault implements CATIJDBCConnectionPool
{
   public CATJDBCConnectionPoolDefault(String url, String user, String password, String driverClass) throws ClassNotFoundException
   {
      // A wrong driver name throws here, when the pool is built.
      Class.forName(driverClass);
      _url = url;
      _user = user;
      _password = password;
   }

   /**
    * get and release lock the pool, so threads never take the same free connection.
    */
   public synchronized Connection get()
   {
      if (_free.size() > 0)
      {
         // The connection released last goes out first.
         Connection con = (Connection) _free.lastElement();
         _free.removeElementAt(_free.size() - 1);
         return con;
      }
      try
      {
         return DriverManager.getConnection(_url, _user, _password);
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         // Callers must expect null when connecting fails.
         return null;
      }
   }

   public synchronized void release(Connection con)
   {
      // The connection stays open; the stack has no size limit.
      _free.addElement(con);
   }

   public String mangle(String value)
   {
      return value;
   }

   private String _url;
   private String _user;
   private String _password;
   private Vector _free = new Vector();
}
