/*
 * Checks that the object streams keep object identity: a vector that holds itself and one array
 * stored twice come back as the same objects. It also covers strings, boxed values and null inside
 * an array, and the refusal of an unsupported class with IOException.
 */
package com.lanvebex.catjsystem.binarystream;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

public class ObjectStreamTest {

  @Test
  public void keepsIdentityAndRefusesOtherObjects() throws Exception {
    Vector vector = new Vector();
    Object[] shared = {"s", Integer.valueOf(3), Long.valueOf(4), Boolean.TRUE, null};
    vector.addElement(vector);
    vector.addElement(shared);
    vector.addElement(shared);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes, false);
    out.writeObject(vector);
    try {
      // StringBuffer is refused. The stream can still be finished and read, with the vector
      // intact.
      out.writeObject(new StringBuffer());
      fail();
    }
    catch (IOException e) {
    }
    out.finish();
    Vector copy = (Vector)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), false).readObject();
    // The copy holds itself, as the original did.
    assertSame(copy, copy.elementAt(0));
    assertSame(copy.elementAt(1), copy.elementAt(2));
    assertArrayEquals(shared, (Object[])copy.elementAt(1));
  }
}
