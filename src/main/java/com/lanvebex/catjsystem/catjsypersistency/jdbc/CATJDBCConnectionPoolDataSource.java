package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.DriverManager;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Connections from the JNDI DataSource named by DriverManager.JSystemJNDI when it is set (the
 * DataSource does the pooling), else a new connection to the URL each time. Released connections
 * are closed.
 */
public class CATJDBCConnectionPoolDataSource implements CATIJDBCConnectionPool
{
   public CATJDBCConnectionPoolDataSource(String url) throws Exception
   {
      this(url, null, null, null);
   }

   public CATJDBCConnectionPoolDataSource(String url, String user, String password) throws Exception
   {
      this(url, user, password, null);
   }

   /**
    * @param driverClass the JDBC driver class, loaded here when connections come from the URL
    */
   public CATJDBCConnectionPoolDataSource(String url, String user, String password, String driverClass) throws Exception
   {
      _url = url;
      _user = user;
      _password = password;
      if (DriverManager.JSystemJNDI != null)
         _dataSource = (DataSource) new InitialContext().lookup(DriverManager.JSystemJNDI);
      else if (driverClass != null)
         Class.forName(driverClass);
   }

   public Connection get()
   {
      try
      {
         if (_dataSource != null)
            return new Connection(_dataSource.getConnection());
         return DriverManager.getConnection(_url, _user, _password);
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return null;
      }
   }

   public void release(Connection con)
   {
      try
      {
         con.close();
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
   }

   public String mangle(String value)
   {
      return value;
   }

   private String _url;
   private String _user;
   private String _password;
   private DataSource _dataSource = null;
}
