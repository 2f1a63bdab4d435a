package com.lanvebex.catjsystem.catjsypersistency;

/**
 * The parameters a CATConnection is created with (for JDBC: URL, user, password, driver class).
 */
public class CATInstanceDefinition
{
   public CATInstanceDefinition(String []parameters)
   {
      _parameters = parameters;
   }

   public String []_parameters;
}
