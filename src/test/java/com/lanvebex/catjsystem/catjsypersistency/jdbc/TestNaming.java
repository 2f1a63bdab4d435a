/*
 * Supplies a JNDI context for tests. getInitialContext returns a dynamic proxy whose lookup
 * answers from the static BOUND table and throws NameNotFoundException for an absent name. Every
 * other Context method returns null.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * A JNDI context over BOUND, for tests that set java.naming.factory.initial to this class.
 */
public class TestNaming implements InitialContextFactory
{
   public static Hashtable BOUND = new Hashtable();

   public Context getInitialContext(Hashtable env)
   {
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class }, (p, m, a) -> {
         if (!m.getName().equals("lookup"))
            return null;
         if (!BOUND.containsKey(a[0]))
            throw new NameNotFoundException(a[0].toString());
         return BOUND.get(a[0]);
      });
   }
}
