package com.lanvebex.catjsystem.binarystream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Writes Streamable objects, Strings, boxed values, object arrays, Vectors and null. A Streamable,
 * an array or a Vector met again in the same stream is written as a handle to its first writing,
 * so shared and cyclic references come back as one object.
 */
public class ObjectOutputStream extends DataOutputStream {

  static final int NULL = 0, HANDLE = 1, STRING = 2, STREAMABLE = 3, ARRAY = 4, VECTOR = 5,
    INTEGER = 6, LONG = 7, DOUBLE = 8, BOOLEAN = 9;

  /**
   * @param aCompressed deflates what is written; the reader must say the same.
   */
  public ObjectOutputStream(OutputStream aStream, boolean aCompressed) {
    super(aCompressed ? new java.util.zip.DeflaterOutputStream(aStream) : aStream);
  }

  public void writeObject(Object anObject) throws IOException {
    if (anObject == null) { writeByte(NULL); return; }
    if (anObject instanceof String) {
      byte[] bytes = ((String)anObject).getBytes(StandardCharsets.UTF_8);
      writeByte(STRING);
      writeInt(bytes.length);
      write(bytes);
      return;
    }
    if (anObject instanceof Integer) { writeByte(INTEGER); writeInt(((Integer)anObject).intValue()); return; }
    if (anObject instanceof Long) { writeByte(LONG); writeLong(((Long)anObject).longValue()); return; }
    if (anObject instanceof Double) { writeByte(DOUBLE); writeDouble(((Double)anObject).doubleValue()); return; }
    if (anObject instanceof Boolean) { writeByte(BOOLEAN); writeBoolean(((Boolean)anObject).booleanValue()); return; }

    Integer handle = (Integer)_handles.get(anObject);
    if (handle != null) { writeByte(HANDLE); writeInt(handle.intValue()); return; }

    // The handle is taken before the content, so a reference back to this object inside it is a handle.
    if (anObject instanceof Streamable) {
      _handles.put(anObject, Integer.valueOf(_handles.size()));
      writeByte(STREAMABLE);
      writeUTF(anObject.getClass().getName());
      ((Streamable)anObject).writeObject(this);
    }
    else if (anObject instanceof Object[]) {
      Object[] array = (Object[])anObject;
      _handles.put(anObject, Integer.valueOf(_handles.size()));
      writeByte(ARRAY);
      writeUTF(array.getClass().getComponentType().getName());
      writeInt(array.length);
      for (int i=0; i<array.length; i++) writeObject(array[i]);
    }
    else if (anObject instanceof Vector) {
      Vector vector = (Vector)anObject;
      _handles.put(anObject, Integer.valueOf(_handles.size()));
      writeByte(VECTOR);
      writeInt(vector.size());
      for (int i=0; i<vector.size(); i++) writeObject(vector.elementAt(i));
    }
    else throw new IOException("Not streamable: " + anObject.getClass().getName());
  }

  /**
   * Writes out all that is buffered, and ends the compressed data if any. The underlying stream stays open.
   */
  public void finish() throws IOException {
    flush();
    if (out instanceof java.util.zip.DeflaterOutputStream) ((java.util.zip.DeflaterOutputStream)out).finish();
  }

  private IdentityHashMap _handles = new IdentityHashMap();
}
