package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;

/**
 * The marker a replica stores in the slot of a cleared value. There is one per replica; it is
 * recognised by identity.
 */
public class NullInstance implements Streamable {

  public void readObject(ObjectInputStream aStream) {
  }

  public void writeObject(ObjectOutputStream aStream) {
  }
}
