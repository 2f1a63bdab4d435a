// Stand-in for the maker's base class loader (com.lanvebex.v5jsystem.v5jsyloader), which is not available:
// only the members that CATClassLoader2 calls. It keeps no prebuilt jar index of its own, so every lookup
// goes through CATClassLoader2's derived-jar and blind-scan logic.
package com.lanvebex.v5jsystem.v5jsyloader;

import java.util.Hashtable;

public class V5JarClassLoader extends ClassLoader
{
  /** Entry name (KeyString) to jar name, LoadedClass, ResolvedClass, Class or byte[]. */
  protected Hashtable classList = new Hashtable();

  /** The bytes of an entry extracted from a jar. */
  public static class LoadedClass
  {
    public String jarfile;
    public byte[] classbytes;

    public LoadedClass(String jarfile, byte[] classbytes)
    {
      this.jarfile = jarfile;
      this.classbytes = classbytes;
    }
  }

  /** A class already defined from a jar. */
  public static class ResolvedClass
  {
    public String jarName;
    public Class klass;

    public ResolvedClass(String jarName, Class klass)
    {
      this.jarName = jarName;
      this.klass = klass;
    }
  }

  /** No prebuilt jar index is kept here. */
  protected boolean indexPropertyDefined()
  { return false; }

  /** Would fill classList from a prebuilt index; there is none, so no thread is started. */
  protected Thread initialize()
  { return null; }
}
