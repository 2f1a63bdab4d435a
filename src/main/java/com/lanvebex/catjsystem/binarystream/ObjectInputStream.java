/*
 * Decodes a tagged binary stream: readObject reads a one-byte tag, then the payload for that tag,
 * and recurses for array and vector elements. Streamables, arrays and vectors are recorded in
 * _objects in the order they are created, before their contents are read, so a HANDLE's index can
 * name an object already seen, even one that contains itself. finish empties that table.
 */
package com.lanvebex.catjsystem.binarystream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads back what ObjectOutputStream wrote. A Streamable is made through its constructor without
 * arguments, then fills itself with readObject.
 */
public class ObjectInputStream extends DataInputStream {

  /**
   * @param aCompressed the data was written compressed.
   */
  public ObjectInputStream(InputStream aStream, boolean aCompressed) {
    // The reads below see inflated bytes, so the flag must match how the data was written.
    super(aCompressed ? new java.util.zip.InflaterInputStream(aStream) : aStream);
  }

  public Object readObject() throws IOException {
    // readByte throws EOFException at the end of the data, so an empty stream fails here rather
    // than giving null.
    int tag = readByte();
    switch (tag) {
      case ObjectOutputStream.NULL: return null;
      // The index is a position in _objects; an index not yet recorded makes elementAt throw.
      case ObjectOutputStream.HANDLE: return _objects.elementAt(readInt());
      case ObjectOutputStream.STRING: {
        // The length counts UTF-8 bytes, not characters: "é" takes 2 bytes.
        byte[] bytes = new byte[readInt()];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
      }
      case ObjectOutputStream.INTEGER: return Integer.valueOf(readInt());
      case ObjectOutputStream.LONG: return Long.valueOf(readLong());
      case ObjectOutputStream.DOUBLE: return Double.valueOf(readDouble());
      case ObjectOutputStream.BOOLEAN: return Boolean.valueOf(readBoolean());
      case ObjectOutputStream.STREAMABLE: {
        Streamable object;
        try {
          Constructor constructor = Class.forName(readUTF()).getDeclaredConstructor();
          constructor.setAccessible(true);
          object = (Streamable)constructor.newInstance();
        }
        catch (ReflectiveOperationException e) {
          throw new IOException("Cannot create streamed object: " + e);
        }
        // Recorded before its fields are read, so handles inside them can point back to it.
        _objects.addElement(object);
        object.readObject(this);
        return object;
      }
      case ObjectOutputStream.ARRAY: {
        Object[] array;
        try {
          array = (Object[])Array.newInstance(Class.forName(readUTF()), readInt());
        }
        catch (ClassNotFoundException e) {
          throw new IOException("Cannot create streamed array: " + e);
        }
        _objects.addElement(array);
        for (int i=0; i<array.length; i++) array[i] = readObject();
        return array;
      }
      case ObjectOutputStream.VECTOR: {
        Vector vector = new Vector();
        _objects.addElement(vector);
        // The count is read first; zero or a negative count gives an empty vector.
        for (int i=readInt(); i>0; i--) vector.addElement(readObject());
        return vector;
      }
      default: throw new IOException("Bad stream tag " + tag);
    }
  }

  /**
   * Ends the reading: the objects read are no longer kept for handles.
   */
  public void finish() {
    // Later handles count from 0 again and cannot reach objects read before this call.
    _objects.clear();
  }

  private Vector _objects = new Vector();
}
