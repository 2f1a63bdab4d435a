/*
 * Option panel content that ties a combo box to the toolbar display policy stored in the panel's
 * setting.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATJDialogPrefs;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;

public class CATJadToolbarPrefs {
    public CATOptionPanel _Option;
    public CATComboBox _PolicyCB;

    public void onInit(CATDialog host,CATNotification info, Object userdata) {
	// Item i is filled with the label for policy i, so onPolicyChanged can store the selection
	// index as the policy.
	for (int i=0;i < 4;i++)
	    _PolicyCB.addItem(CATJDialogPrefs.getToolbarPolicyNls(i,host.getSession()));
	_PolicyCB.setSelection(CATJDialogPrefs.getToolbarDisplayPolicy(_Option.getSetting()));
    }
    
    public void onPolicyChanged(CATDialog host, CATNotification info, Object userdata) {
	CATJDialogPrefs.setToolbarDisplayPolicy(_Option.getSetting(),_PolicyCB.getSelectionIndex());
    }    
}
