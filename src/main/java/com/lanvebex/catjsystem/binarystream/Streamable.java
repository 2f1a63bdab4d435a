package com.lanvebex.catjsystem.binarystream;

import java.io.IOException;

/**
 * An object that writes its own fields to an ObjectOutputStream and reads them back, in the same
 * order, from an ObjectInputStream. It needs a constructor without arguments (any access).
 */
public interface Streamable {

  public void readObject(ObjectInputStream aStream) throws IOException;

  public void writeObject(ObjectOutputStream aStream) throws IOException;
}
