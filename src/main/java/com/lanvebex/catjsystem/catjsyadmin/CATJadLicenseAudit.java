/*
 * Checks a host id typed into _Field against the session's license manager and license context,
 * and writes a verdict in _Status.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjsystem.CATLicenseServer;
import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMContext;

public class CATJadLicenseAudit {

	public CATDialogBox _Box;
	
    public void onClose(CATDialog iDialog, CATNotification iNotif, Object iScope)
    {
    	CATDocumentManager.getDocumentManager(iDialog).unstack();
    }
    
    public CATTextField _Field;
    public CATLabel _Status;
    
    public void onAudit(CATDialog iDialog, CATNotification iNotif, Object iScope)
    {
        String hostid = _Field.getText();
        CATLM licenser = CATLicenseServer.getLM(iDialog.getSession());
        CATLMContext context = CATLicenseServer.getContext(iDialog.getSession());
        // Framework authorization, queried with argument 2, is tested first, so a host passing
        // both checks shows "Framework Authorized"; product authorization is tried next, then "Not
        // Authorized".
        if (licenser.isFrameworkAuthorized(context, hostid, 2)) {
        	_Status.setTitle("Framework Authorized");
        } else if (licenser.isProductAuthorized(context, hostid)) {
        	_Status.setTitle("Product Authorized");
        } else {
        	_Status.setTitle("Not Authorized");
        }
    }

}
