// Stand-in for the maker's key type (com.lanvebex.v5jsystem.v5jsyloader), which is not available:
// a hashable key over a jar entry name, with only the members that the launcher calls.
package com.lanvebex.v5jsystem.v5jsyloader;

public class KeyString
{
  private final String _data;

  public KeyString(String data)
  { _data = data; }

  public String getDataAsString()
  { return _data; }

  public boolean equals(Object o)
  { return (o instanceof KeyString) && _data.equals(((KeyString) o)._data); }

  public int hashCode()
  { return _data.hashCode(); }
}
