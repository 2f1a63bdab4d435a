/*
 * Starts an in-memory LDAP directory holding people and a group of names, and points a CATPO with
 * one LDAP driver named Dir at it. It checks user lookup, group membership, escaping of logins and
 * cache cleanup. User IDs carry the driver name and a colon, and a user's groups include
 * Everybody. Logins holding filter or DN special characters are matched literally, so wildcards
 * find no one.
 */
package com.lanvebex.catjsystem.catjsypo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvebex.catjsystem.EnvironmentFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import org.junit.Rule;
import org.junit.Test;

public class CATPODriverLDAPTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test public void findsUserWithGroupsEscapesLoginAndCleansCache() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
    ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe",
             "mail: jdoe@example.com");
    // Designers lists three members, including the entries added below whose uid contains ( and /.
    ldap.add("dn: cn=Designers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Designers",
             "member: uid=jdoe,ou=people,dc=example,dc=com", "member: uid=j(d,ou=people,dc=example,dc=com",
             "member: uid=a/b,ou=people,dc=example,dc=com");
    ldap.add("dn: uid=j(d,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: j(d", "cn: J", "sn: D");
    ldap.add("dn: uid=a/b,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: a/b", "cn: A", "sn: B");
    ldap.startListening();
    try
    {
      CATPO po = new CATPO();
      // The settings give the driver order, the driver's type, and the server, bind credentials
      // and search roots the LDAP driver reads.
      po.init(POTestEnv.create(tmp.getRoot(), "CATPOManager/Order=Dir", "CATPOManager/D.Dir=LDAP",
          "PO_LDAP_Dir/Server=localhost:" + ldap.getListenPort(), "PO_LDAP_Dir/User=cn=admin", "PO_LDAP_Dir/Password=secret",
          "PO_LDAP_Dir/RootDN=dc=example,dc=com", "PO_LDAP_Dir/GroupRootDN=ou=groups,dc=example,dc=com"));
      CATIUser user = po.getUserFromLogin("jdoe");
      assertEquals("Dir:jdoe John Doe jdoe@example.com", user.getID() + " " + user.getName() + " " + user.getMail());
      assertEquals("[Designers, Everybody]", po.getGroupIDsFromUser(user).toString());
      // Lookup by ID returns the object already cached by the login lookup.
      assertSame(user, po.getUserFromID("Dir:jdoe"));
      // In an unescaped filter, * and jd* would be wildcards, so finding nobody shows the login is
      // escaped.
      assertNull(po.getUserFromLogin("*"));
      assertNull(po.getUserFromLogin("jd*"));
      // A ( in the filter value and a / in the DN still resolve to the right entry and its group.
      assertEquals("[Designers, Everybody]", po.getGroupIDsFromUser(po.getUserFromLogin("j(d")).toString());
      assertEquals("[Designers, Everybody]", po.getGroupIDsFromUser(po.getUserFromLogin("a/b")).toString());

      CATPODriverLDAP driver = (CATPODriverLDAP) po.getDrivers().nextElement();
      // cleanup(3600) leaves the cached user in place, while cleanup(0) drops it, so the next
      // lookup builds a new object.
      driver.cleanup(3600);
      assertSame(user, driver.getUserFromLogin("jdoe"));
      driver.cleanup(0);
      assertNotSame(user, driver.getUserFromLogin("jdoe"));
    }
    finally
    {
      // The finally stops the directory even when an assertion fails.
      ldap.shutDown(true);
    }
  }
}
