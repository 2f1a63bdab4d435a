package com.lanvebex.catjsystem.catjsytransaction;

/**
 * Work that CATTransactionManager runs.
 */
public interface ICATTransactional
{
   public void runTransactional(Object args) throws Exception;
}
