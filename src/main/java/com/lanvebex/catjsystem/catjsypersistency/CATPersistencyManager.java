package com.lanvebex.catjsystem.catjsypersistency;

import java.util.Hashtable;

/**
 * Named connections. createInstance(name, params) creates the CATConnection of class params[0]
 * with a CATInstanceDefinition of the other parameters.
 */
public class CATPersistencyManager
{
   public static void createInstance(String name, String []params) throws Exception
   {
      if (params.length == 0)
         throw new IllegalArgumentException("No connection class given for " + name);
      String []rest = new String[params.length - 1];
      System.arraycopy(params, 1, rest, 0, rest.length);
      CATInstanceDefinition definition = new CATInstanceDefinition(rest);
      CATConnection connection = (CATConnection) Class.forName(params[0])
         .getConstructor(new Class[] { CATInstanceDefinition.class }).newInstance(new Object[] { definition });
      _connections.put(name, connection);
      _instances.put(name, definition);
   }

   /**
    * The definition the connection named name was created with, or null.
    */
   public static CATInstanceDefinition getInstance(String name)
   {
      return (CATInstanceDefinition) _instances.get(name);
   }

   public static CATConnection getConnection(String name)
   {
      return (CATConnection) _connections.get(name);
   }

   public static void checkConnection(String name)
   {
      getConnection(name).check();
   }

   private static Hashtable _connections = new Hashtable();
   private static Hashtable _instances = new Hashtable();
}
