package com.lanvebex.catjsystem.catjsyreplica;

/**
 * An instance of a classdef: one value slot per attribute definition.
 */
public interface IInstance {

  public ClassDef getClassDef();

  public Object getValue(int inPos);

  public void setValue(int inPos, Object inValue);

  public void clearValue(int inPos);

  public boolean isDefined(int inPos);

  public boolean isCleared(int inPos);
}
