package com.lanvebex.catjsystem;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMContext;
import org.junit.Rule;
import org.junit.Test;

public class CATLicenseServerTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  /** The licence server refuses every check; the native catalogue is missing, so no products. */
  @Test public void checksAreRefused() throws Exception
  {
    // the second environment's manager finds the catalogue class already failed
    for (int i = 0; i < 2; i++)
    {
      TestEnv.create(tmp.getRoot(), "Licence" + i, "CATICPath=" + tmp.getRoot() + "\n");
      CATSession session = new CATSession("s" + i, null, null, "Licence" + i, null);
      CATLM lm = CATLicenseServer.getLM(session);
      assertSame(lm, CATLicenseServer.getLM(session));
      assertEquals(0, lm.getProductArray().length);
      CATLMContext context = CATLicenseServer.getContext(session);
      assertFalse(lm.isFrameworkAuthorized(context, "host" + i, 2));
      assertFalse(lm.isProductAuthorized(context, "host" + i));
      CATLicenseServer.reset(session);
      assertNotSame(context, CATLicenseServer.getContext(session));
    }
  }
}
