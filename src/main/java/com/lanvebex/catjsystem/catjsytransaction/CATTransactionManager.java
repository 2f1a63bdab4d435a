package com.lanvebex.catjsystem.catjsytransaction;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Runs work in a transaction of the container's transaction service (the JNDI UserTransaction
 * java:comp/UserTransaction), committed when the work ends and rolled back when it throws. Work
 * started inside a running transaction joins it.
 */
public class CATTransactionManager
{
   /**
    * False switches the manager off: getInstance then returns null. The connections' own commits
    * fail inside a container transaction, and are reported only when this is false.
    */
   public static boolean _activateTxManager = true;

   public static CATTransactionManager getInstance()
   {
      return _activateTxManager ? _instance : null;
   }

   /**
    * @param required when true, throws if there is no transaction service; when false the work
    *                 then runs without a transaction
    */
   public void runTransactional(boolean required, ICATTransactional work, Object args) throws Exception
   {
      UserTransaction tx = null;
      try
      {
         tx = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
      }
      catch (NamingException e)
      {
         if (required)
            throw e;
      }
      if (tx == null || tx.getStatus() != Status.STATUS_NO_TRANSACTION)
      {
         work.runTransactional(args);
         return;
      }
      tx.begin();
      try
      {
         work.runTransactional(args);
      }
      catch (Exception e)
      {
         tx.rollback();
         throw e;
      }
      tx.commit();
   }

   private static CATTransactionManager _instance = new CATTransactionManager();
}
