package com.lanvebex.catjsystem.catjsyreplica;

/**
 * A named item of a replica with named properties.
 */
public interface IElement {

  public String getName();

  public Property[] getProperties();

  public void addProperty(Property aProperty);
}
