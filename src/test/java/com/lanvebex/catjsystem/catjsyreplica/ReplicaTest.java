/*
 * Builds a small replica model of class definitions, attributes and instances, then checks value
 * validation, class removal and round trips through XML and the binary object stream. Each test
 * calls sample() for a fresh model, so the tests share no state. Copies are compared with isEqual
 * and also by object identity, which shows that references and extension links resolve to the same
 * instance in the copy, while a composition value is held as a clone of what was set.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Test;

public class ReplicaTest {

  /** Person (name, nick names, boss by reference, address by composition), Address, and "Person extra" extending Person. */
  static Replica sample() {
    Replica replica = new Replica();
    ClassDef person = new ClassDef("Person"), address = new ClassDef("Address");
    ClassDef extra = new ClassDef("Person extra", person);
    person.addProperty(new Property("label", "A \"person\" & <co>"));
    AttributeDef name = new AttributeDef("name", AttributeType.String, false, 8);
    name.addProperty(new Property("unit", "chars"));
    // Slot indices follow the order of addAttribute: 0 name, 1 nick names, 2 boss, 3 address;
    // every setValue, getValue and clearValue in these tests uses these numbers.
    person.addAttribute(name);
    person.addAttribute(new AttributeDef("nick names", AttributeType.String, true, -1));
    person.addAttribute(new AttributeDef("boss", false, false));
    person.addAttribute(new AttributeDef("address", false, true));
    address.addAttribute(new AttributeDef("lines", AttributeType.String, true, -1));
    extra.addAttribute(new AttributeDef("salary", AttributeType.Double, false, -1));
    // Added in the order Person, Person extra, Address, but buildsAndChecksValues expects Address
    // at index 0 and Person extra at index 2, so the set does not keep insertion order.
    replica.addClassDef(person);
    replica.addClassDef(extra);
    replica.addClassDef(address);

    Instance ann = person.createInstance(), bob = person.createInstance(), home = address.createInstance();
    // An empty string is an accepted element of a list value, unlike the null element that is
    // refused in buildsAndChecksValues.
    home.setValue(0, new String[] {"1 Main St", ""});
    ann.setValue(0, "Ann");
    ann.setValue(1, new String[] {"A", "<An>"});
    // Clearing makes the slot defined and cleared with a null value, which differs from a slot
    // never set, such as bob's nick names.
    ann.clearValue(2);
    ann.setValue(3, home);
    bob.setValue(0, "Bob");
    bob.setValue(2, ann);
    // The extension instance is tied to ann; after a round trip the tests expect it as ann's first
    // related instance.
    Instance annExtra = extra.createInstance(ann);
    annExtra.setValue(0, Double.valueOf(10.5));
    // Ann is added first and bob second, and the tests fetch them by these indices.
    person.getInstances().add(ann);
    person.getInstances().add(bob);
    extra.getInstances().add(annExtra);
    return replica;
  }

  @Test
  public void buildsAndChecksValues() {
    Replica replica = sample();
    ClassDefSet classes = replica.getClasses();
    assertEquals("Address", classes.getItem(0).getName());
    assertEquals("Person extra", classes.getItem(2).getName());
    ClassDef person = classes.getItem("Person");
    Instance ann = person.getInstances().getItem(0);

    // Each value is tried on the slot at the same index in slots: an Integer and the
    // nine-character "Annabelle" for name (whose limit argument is 8), null for name, and an array
    // with a null element for nick names; each must throw IllegalArgumentException.
    Object[] refused = {Integer.valueOf(1), "Annabelle", null, new String[] {"x", null}};
    int[] slots = {0, 0, 0, 1};
    for (int i=0; i<refused.length; i++) {
      try {
        ann.setValue(slots[i], refused[i]);
        fail("accepted " + refused[i]);
      }
      catch (IllegalArgumentException e) {
      }
    }
    // The refused sets left the value set in sample() untouched.
    assertEquals("Ann", ann.getValue(0));
    assertTrue(ann.isDefined(2) && ann.isCleared(2) && ann.getValue(2) == null);
    Instance bob = person.getInstances().getItem(1);
    assertFalse(bob.isDefined(1) || bob.isCleared(1));
    assertSame(ann, bob.getValue(2));
    // toString shows a cleared slot as "cleared" and a list value in parentheses.
    assertTrue(ann.toString(), ann.toString().contains("name=Ann, nick names=(A, <An>), boss=cleared, address=Instance"));

    // Removing Person also takes away Person extra, which extends it, so the count drops from 3 to
    // 1.
    classes.remove("Person");
    assertEquals(1, classes.getCount());
    assertEquals("Address", classes.getItem(0).getName());
  }

  @Test
  public void writesXmlAndReadsItBack() throws Exception {
    Replica replica = sample();
    StringWriter xml = new StringWriter();
    replica.marshall(xml);
    // Instances get ids such as i0, the extension instance points at its base through ref, and the
    // space in the class name is written as _x0020_.
    assertTrue(xml.toString().contains("<Person id=\"i0\">") && xml.toString().contains("<Person_x0020_extra ref=\"i0\">"));
    Replica copy = Replica.unmarshall(new StringReader(xml.toString()));
    assertTrue(replica.isEqual(copy));

    ClassDef extra = copy.getClasses().getItem("Person extra");
    assertSame(copy.getClasses().getItem("Person"), extra.getExtendedClassDef());
    InstanceSet people = copy.getClasses().getItem("Person").getInstances();
    assertSame(people.getItem(0), people.getItem(1).getValue(2));
    assertSame(extra.getInstances().getItem(0), people.getItem(0).getRelatedInstances()[0]);
  }

  @Test
  public void streamsInBinaryAndClonesCompositions() throws Exception {
    Replica replica = sample();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes, true);
    out.writeObject(replica);
    // finish is called before the bytes are taken for reading.
    out.finish();
    Replica copy = (Replica)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), true).readObject();
    assertTrue(replica.isEqual(copy));

    InstanceSet people = copy.getClasses().getItem("Person").getInstances();
    Instance ann = people.getItem(0);
    assertSame(ann, people.getItem(1).getValue(2));
    assertSame(copy.getClasses().getItem("Person extra").getInstances().getItem(0), ann.getRelatedInstances()[0]);
    assertTrue(ann.isCleared(2));

    ClassDef address = copy.getClasses().getItem("Address");
    Instance home = address.createInstance();
    String[] lines = {"2 High St"};
    home.setValue(0, lines);
    ann.setValue(3, home);
    // Changing the caller's array after the set must not reach the held value: the held instance
    // is a copy and still reads "2 High St".
    lines[0] = "changed";
    Instance held = (Instance)ann.getValue(3);
    assertNotSame(home, held);
    assertEquals("2 High St", ((String[])held.getValue(0))[0]);
  }

  @Test
  public void clonesKeepClearedValues() {
    Replica replica = sample();
    Instance ann = replica.getClasses().getItem("Person").getInstances().getItem(0);
    Instance home = replica.getClasses().getItem("Address").createInstance();
    home.clearValue(0);
    ann.setValue(3, home);
    Instance held = (Instance)ann.getValue(3);
    assertNotSame(home, held);
    // The copy keeps the cleared state of the slot, not just its null value.
    assertTrue(held.isDefined(0) && held.isCleared(0));
  }
}
