// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts and times the callbacks sent through CATCallbackSource, per class and method, while
 * active. Times are in milliseconds.
 */
public class CATCallbackJournal
{
  public static synchronized void setActive(boolean active)
  {
    _active = active;
  }

  public static synchronized Enumeration getClasses()
  {
    return _classes.keys();
  }

  public static synchronized Enumeration getMethods(String className)
  {
    Hashtable methods = (Hashtable) _classes.get(className);
    return methods == null ? new Hashtable().keys() : methods.keys();
  }

  public static long getTotalCount(String className)
  {
    return total(className, 0);
  }

  public static long getTotalTime(String className)
  {
    return total(className, 1);
  }

  public static synchronized long getTotalCount(String className, String method)
  {
    return entry(className, method)[0];
  }

  public static synchronized long getTotalTime(String className, String method)
  {
    return entry(className, method)[1];
  }

  static synchronized void record(String className, String method, long time)
  {
    if (!_active)
      return;
    Hashtable methods = (Hashtable) _classes.get(className);
    if (methods == null)
      _classes.put(className, methods = new Hashtable());
    long[] counts = (long[]) methods.get(method);
    if (counts == null)
      methods.put(method, counts = new long[2]);
    counts[0]++;
    counts[1] += time;
  }

  private static synchronized long total(String className, int index)
  {
    long sum = 0;
    for (Enumeration en = getMethods(className); en.hasMoreElements();)
      sum += entry(className, (String) en.nextElement())[index];
    return sum;
  }

  private static long[] entry(String className, String method)
  {
    Hashtable methods = (Hashtable) _classes.get(className);
    long[] counts = methods == null ? null : (long[]) methods.get(method);
    return counts == null ? new long[2] : counts;
  }

  private static boolean   _active = false;
  private static Hashtable _classes = new Hashtable();
}
