package com.lanvebex.catjsystem.catjsyreplica;

/**
 * The classdefs of a replica, sorted by name.
 */
public interface IClassDefSet {

  public int getCount();

  public ClassDef getItem(int anIndex);

  public ClassDef getItem(String aName);

  public void remove(String aName);
}
