package com.lanvebex.catjsystem.catjsyxmlparser;

import java.util.Hashtable;

/**
 * Keeps one instance of each string that names an XML application or element.
 */
public class StringPool
{
  private static Hashtable pool = new Hashtable();

  /** @return the pooled instance equal to the string. */
  public static synchronized String addString(String string)
  {
    String pooled = (String)pool.get(string);
    if (pooled == null)
    {
      pool.put(string, string);
      pooled = string;
    }
    return pooled;
  }
}
