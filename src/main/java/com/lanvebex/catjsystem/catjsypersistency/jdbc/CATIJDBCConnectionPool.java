package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.catjdbc.Connection;

/**
 * Where CATJDBCConnection takes its database connections from.
 */
public interface CATIJDBCConnectionPool
{
   /** A connection, or null when none can be had. */
   public Connection get();

   /** Gives back a connection that get returned. */
   public void release(Connection con);

   /** The text the database stores for value. */
   public String mangle(String value);
}
