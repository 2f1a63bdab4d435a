/*
 * Checks that when DriverManager.JSystemJNDI names a binding, CATJDBCConnectionPoolDataSource
 * takes its connections from the DataSource found through JNDI instead of its URL. TestNaming
 * answers the lookup once java.naming.factory.initial names it. reset clears both static settings
 * after each test.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.DriverManager;

import javax.naming.Context;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATJDBCConnectionPoolDataSourceTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @After
   public void reset()
   {
      DriverManager.JSystemJNDI = null;
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
   }

   @Test
   public void connectionsFromJNDIDataSourceWhenNamed() throws Exception
   {
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL("jdbc:h2:" + tmp.getRoot() + "/jndi");
      TestNaming.BOUND.put("jdbc/JSystem", ds);
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
      DriverManager.JSystemJNDI = "jdbc/JSystem";

      // The URL names no database that exists: the connection must come from the DataSource.
      CATJDBCConnectionPoolDataSource pool = new CATJDBCConnectionPoolDataSource("jdbc:h2:" + tmp.getRoot() + "/url;IFEXISTS=TRUE");
      Connection con = pool.get();
      con.createStatement().executeUpdate("create table t (a int)");
      pool.release(con);
      // A second pool built on an unusable URL still sees table t, so both pools reach the H2
      // database behind the DataSource.
      assertTrue(new CATJDBCConnectionPoolDataSource("jdbc:none").get().getMetaData().tableExists("t"));

      // An unbound name makes the constructor itself throw the NameNotFoundException from the
      // lookup.
      DriverManager.JSystemJNDI = "jdbc/Missing";
      try
      {
         new CATJDBCConnectionPoolDataSource("jdbc:none");
         fail();
      }
      catch (javax.naming.NameNotFoundException e)
      {
      }
   }
}
