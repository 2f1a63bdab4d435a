/*
 * Checks a session's life. The constructor gives its environment, locale, user and PO. Lasting
 * properties stay while volatile ones go. The session is bound to the current thread only between
 * beginService and endService. Request listeners run around a request, and session listeners run
 * once on invalidation.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;

public class CATSessionTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test public void propertiesThreadBindingListenersEnvironmentAndPO() throws Exception
  {
    TestEnv.create(tmp.getRoot(), "Sess", "CATInstallPath=install\nColor=blue\n");
    CATPO po = new CATPO();
    final CATSession session = new CATSession("s1", (CATIUser) po.getAnonymous(), "fr", "Sess", po);
    assertEquals("Sess blue fr Anonymous", session.getEnv().getName() + " " + session.getEnv().getValue("Color", null) + " "
        + session.getLocale() + " " + session.getUserID());
    assertSame(po, session.getPO());

    // A Vector, since the other thread adds to it too.
    final List events = new Vector();
    session.setProperty("Lasting", "1");
    session.setVolatileProperty("URI", "/page");
    session.addRequestListener(new CATRequestListener() {
      public void start(CATSession s) { events.add("start"); }
      public void stop(CATSession s) { events.add("stop " + s.getProperty("URI")); }
    });
    session.addSessionListener(new CATISessionListener() {
      public void close(CATSession s) { events.add("close " + s.getID()); }
    });
    List names = Collections.list(session.properties());
    Collections.sort(names);
    assertEquals("[Lasting, URI]", names.toString());

    // beginService binds the session to this thread and calls the request listener's start.
    session.beginService();
    assertSame(session, CATSession.getCurrentSession());
    // A second thread sees no current session, because the binding is per thread.
    Thread other = new Thread() { public void run() { events.add("other " + CATSession.getCurrentSession()); } };
    other.start();
    other.join();
    // The listener's stop still sees URI as "/page". After endService the volatile URI is gone
    // while Lasting stays.
    session.endRequest();
    session.endService();
    assertNull(CATSession.getCurrentSession());
    assertNull(session.getProperty("URI"));
    assertEquals("1", session.getProperty("Lasting"));

    session.invalidateInternal();
    // A second invalidate does not call the session listeners again; the events list has one
    // close.
    session.invalidateInternal();
    assertEquals("[start, other null, stop /page, close s1]", events.toString());
  }
}
