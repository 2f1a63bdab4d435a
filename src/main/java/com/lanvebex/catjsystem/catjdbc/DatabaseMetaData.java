package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

/**
 * A java.sql.DatabaseMetaData.
 */
public class DatabaseMetaData
{
   DatabaseMetaData(java.sql.DatabaseMetaData metaData)
   {
      _metaData = metaData;
   }

   /**
    * Whether a table of that name exists, the name taken in the case the database stores unquoted
    * names in.
    */
   public boolean tableExists(String name) throws SQLException
   {
      if (_metaData.storesUpperCaseIdentifiers())
         name = name.toUpperCase();
      else if (_metaData.storesLowerCaseIdentifiers())
         name = name.toLowerCase();
      java.sql.ResultSet rs = _metaData.getTables(null, null, name, null);
      try
      {
         return rs.next();
      }
      finally
      {
         rs.close();
      }
   }

   private java.sql.DatabaseMetaData _metaData;
}
