/*
 * Runs work through runTransactional while TestNaming serves the JNDI lookup of the
 * UserTransaction. A proxy bound under java:comp/UserTransaction records each method called on it
 * in the same list as the work, so a single string shows how calls interleave. The @After method
 * restores the static switch, the bound names and the context factory property for later tests.
 */
package com.lanvebex.catjsystem.catjsytransaction;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.catjsypersistency.jdbc.TestNaming;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.naming.Context;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.After;
import org.junit.Test;

public class CATTransactionManagerTest
{
   @After
   public void reset()
   {
      CATTransactionManager._activateTxManager = true;
      TestNaming.BOUND.clear();
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
   }

   @Test
   public void commitsOrRollsBackContainerTransaction() throws Exception
   {
      Vector calls = new Vector();
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
      CATTransactionManager tm = CATTransactionManager.getInstance();

      // Without a transaction service the work runs plainly, unless a transaction is required.
      tm.runTransactional(false, args -> calls.addElement(args), "plain");
      try
      {
         tm.runTransactional(true, args -> calls.addElement(args), "required");
         fail();
      }
      catch (javax.naming.NamingException e)
      {
      }

      TestNaming.BOUND.put("java:comp/UserTransaction", Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class[] { UserTransaction.class }, (p, m, a) -> {
            calls.addElement(m.getName());
            // Reporting STATUS_NO_TRANSACTION makes the manager begin its own transaction; every
            // other method returns null.
            return m.getName().equals("getStatus") ? Status.STATUS_NO_TRANSACTION : null;
         }));
      tm.runTransactional(false, args -> calls.addElement(args), "ok");
      try
      {
         // The exception thrown by the work is rethrown unchanged after a rollback.
         tm.runTransactional(false, args -> { throw new java.io.IOException("failed"); }, null);
         fail();
      }
      catch (java.io.IOException e)
      {
      }
      // "plain" has no status call; "ok" runs between begin and commit; the failing work ends with
      // rollback and no commit.
      assertEquals("[plain, getStatus, begin, ok, commit, getStatus, begin, rollback]", calls.toString());

      CATTransactionManager._activateTxManager = false;
      // With the switch off, getInstance gives null instead of a manager.
      assertNull(CATTransactionManager.getInstance());
   }
}
