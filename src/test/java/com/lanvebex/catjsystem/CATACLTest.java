/*
 * Checks an access control list: grants through a security ID or any of its parents, one entry for
 * a repeated ID and token, refusal for an unrelated or null ID, and a stream and unstream round
 * trip. The sid helper builds the ID chains (u1 in G in Everybody) that the parent checks walk.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import org.junit.Test;

public class CATACLTest
{
  /**
   * Builds a security ID whose getParents returns null, not an empty enumeration, when it has no
   * parents.
   */
  static CATSecurityID sid(final String id, final CATSecurityID... parents)
  {
    return new CATSecurityID() {
      public String getID() { return id; }
      public Enumeration getParents()
      { return parents.length == 0 ? null : Collections.enumeration(java.util.Arrays.asList(parents)); }
    };
  }

  @Test public void grantsDirectlyAndThroughParentGroupsAndStreamsBack() throws Exception
  {
    CATSecurityToken read = new CATSecurityToken("acltest.read"), write = new CATSecurityToken("acltest.write");
    CATSecurityID everybody = sid("Everybody"), group = sid("G", everybody), user = sid("u1", group), other = sid("u2");
    CATACL acl = new CATACL();
    acl.add(everybody, read);
    acl.add(user, write);
    // A second object with the same ID "u1" and the same token: the count of 2 below shows that no
    // new entry is made for it.
    acl.add(sid("u1"), write);
    assertEquals(2, Collections.list(acl.getEntries()).size());
    assertTrue(acl.isAuthorized(user, read));
    assertTrue(acl.isAuthorized(user, write));
    // Grants do not flow down: the group is not given the write that its member u1 holds.
    assertFalse(acl.isAuthorized(group, write));
    assertFalse(acl.isAuthorized(other, read));
    assertFalse(acl.isAuthorized(null, read));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    acl.stream(out);
    CATACL back = new CATACL();
    back.unstream(new ByteArrayInputStream(out.toByteArray()));
    // After unstream, entry 1 holds the ID as the plain string "u1" and the very token instance
    // made above.
    CATACL.Entry e = (CATACL.Entry) Collections.list(back.getEntries()).get(1);
    assertEquals("u1", e._sid);
    assertSame(write, e._st);
    // The restored list still grants read to G through its parent Everybody.
    assertTrue(back.isAuthorized(group, read));

    back.remove(user, write);
    assertFalse(back.isAuthorized(user, write));
    // The token is still found by its name after the round trip.
    assertSame(read, CATSecurityToken.get("acltest.read"));
  }
}
