package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;

import java.io.IOException;
import java.util.Vector;

/**
 * The top-level instances of a classdef, in the order they were added. Instances held only by a
 * composition are not in it.
 */
public class InstanceSet implements Streamable {

  public int getCount() {
    return _instances.size();
  }

  public Instance getItem(int anIndex) {
    return (Instance)_instances.elementAt(anIndex);
  }

  public void add(Instance anInstance) {
    _instances.addElement(anInstance);
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    _instances = (Vector)aStream.readObject();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_instances);
  }

  private Vector _instances = new Vector();
}
