/*
 * Backs a license dialog that lists the session license manager's products as checkbox rows and
 * records ticked ones as boolean attributes in the setting's CATJsyLM section. Both entry points
 * go through create. It closes the dialog with a message when group licensing is set or no license
 * manager exists; otherwise it installs ProductList and loads _selection from the true attributes.
 * Each cell click toggles a name in _selection, rewrites the attributes and resets the license
 * server. onAPPLY rewrites and then saves, and onOK applies and closes. Only onCreate adds the
 * Reset toolbar.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATMenuModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjsystem.CATLicenseServer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.CATSortServices;
import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMProduct;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

import java.util.Enumeration;
import java.util.Vector;

public class CATJadLicense {

  // ------------------------------------------------------------------------
  // M A N A G E M E N T - PUBLICS
  // ------------------------------------------------------------------------
  public CATTable _Table;
  public CATOptionPanel _Option;
  
  // ------------------------------------------------------------------------
  // M A N A G E M E N T - PRIVATE
  // ------------------------------------------------------------------------
  private boolean _adminMode = false;
  /**
   * Exceptions from reading or writing the setting are traced under this License monitor and then
   * dropped.
   */
  private CATIMonitor _trace= CATMonitorManager.get("License");
  // ------------------------------------------------------------------------
  // M A N A G E M E N T - CALLBACKS
  // ------------------------------------------------------------------------
  public void onCreate(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
	  // A false flag makes create add the Reset toolbar; onCreateAll sets it true to skip the
	  // toolbar.
	  _adminMode = false;
	  create(iDialog,iNotif,iScope);
  }
  
  public void onCreateAll(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
	  _adminMode = true;
	  create(iDialog,iNotif,iScope);
  }
  
  private void create(CATDialog iDialog, CATNotification iNotif, Object iScope) {
    // Check: License Group is active ?
    if ( iDialog.getSession().getEnv().getValue("GROUPLICENSE", null)!=null)
    {
      // The dialog is unstacked first, then the message box explains why it closed.
      CATDocumentManager.getDocumentManager(_Table).unstack();
      CATDocumentManager.getDocumentManager(_Table).MessageBox
        (_Option.getNLS("LicenseGroupServiceActivated.Title", "Warning"),
         _Option.getNLS("LicenseGroupServiceActivated.Details", "Licensing Group services activated"),
         2);
    }
    // Check: LM Service is active ?
    else if ( CATLicenseServer.getLM(iDialog.getSession())==null)
    {
      CATDocumentManager.getDocumentManager(_Table).unstack();
      CATDocumentManager.getDocumentManager(_Table).MessageBox
        (_Option.getNLS("NoLicenseService.Title", "Error"),
         _Option.getNLS("NoLicenseService.Details", "Licensing services not available"),
         2);
    }
    // LM Service is active
    else
    {
        _Table.setKeyModel(new ProductList(this,iDialog.getSession()));
        _Table.setSelectionMode(0);
        CATSetting settings = _Option.getSetting();
        try {
            // Each attribute in CATJsyLM is named after a product; those reading true, with false
            // as the getBoolean default, form the initial ticked set.
            CATSetting.CATAttribute[] attrs = settings.getAttributes("CATJsyLM");
            for(int i = 0; i < attrs.length; i++)
            {
                if(settings.getBoolean("CATJsyLM",attrs[i]._name, false))
                    _selection.addElement(attrs[i]._name);
            }
        }
        catch (Exception exp)
        {
			_trace.traceException("Error",exp);
        }
        // Only the non-admin entry point gets the toolbar, and its notification is routed to
        // onToolbar.
        if (!_adminMode)
        {
	        _Table.setToolbar(new MenuModel());
	        _Table.addCallback(_Table.getToolbarNotification(), this, "onToolbar", null);  
        }
    }
  }
  
  public void onCell(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
        // The clicked row's key is the product name, so toggling it flips that row's checkbox,
        // because getState reads _selection.
        String key = ((CATCellActionNotification)iNotif).getSelection()._key;
        if(_selection.contains(key))
            _selection.removeElement(key);
        else
            _selection.addElement(key);
    // Set setting
    CATSetting settings = _Option.getSetting();
    try {
        CATSetting.CATAttribute[] attrs = settings.getAttributes("CATJsyLM");
        for(int i = 0; i < attrs.length; i++)
        {
            // Unselected attributes are set false rather than removed; then every selected name is
            // set true, including names that had no attribute before.
            if(!_selection.contains(attrs[i]._name))
                settings.setBoolean("CATJsyLM",attrs[i]._name, false,0);
        }
        for(int i = 0;i<_selection.size(); i++)
            settings.setBoolean("CATJsyLM", (String)_selection.elementAt(i),
                                            true, 0);
    }
    catch (Exception exp)
    {
		_trace.traceException("Error",exp);
    }
    // The section is changed but not saved here, since only onAPPLY saves; the license server is
    // reset after each rewrite.
    CATLicenseServer.reset(iDialog.getSession());
    _Table.getKeyModel().refreshContent();
  }
  
  public void onClose(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
    // Closing only unstacks, so attribute values already written by onCell stay in the setting
    // unsaved.
    CATDocumentManager.getDocumentManager(iDialog).unstack();
  }

  public void onOK(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
    // onAPPLY ignores its notification and scope, so passing null is enough.
    onAPPLY (iDialog,null,null);
    onClose (iDialog,null,null);
  }

  /**
   * The only toolbar entry is Reset, so the command is not checked; _selection is rebuilt from the
   * CATJsyLM values as they stand now, and nothing is written back.
   */
  public void onToolbar(CATDialog iDialog, CATNotification iNotif, Object iScope) {
    // Reset entries
      CATSetting settings = _Option.getSetting();
      _selection = new Vector();
      try {
          CATSetting.CATAttribute[] attrs = settings.getAttributes("CATJsyLM");
          for(int i = 0; i < attrs.length; i++)
          {
              if(settings.getBoolean("CATJsyLM",attrs[i]._name, false))
                  _selection.addElement(attrs[i]._name);
          }
      }
      catch (Exception exp)
      {
          _trace.traceException("Error",exp);
      }
    _Table.getKeyModel().refreshContent();
  }

  public void onAPPLY(CATDialog iDialog, CATNotification iNotif, Object iScope)
  {
    CATSetting settings = _Option.getSetting();
    try {
        CATSetting.CATAttribute[] attrs = settings.getAttributes("CATJsyLM");
        for(int i = 0; i < attrs.length; i++)
        {
            if(!_selection.contains(attrs[i]._name))
                settings.setBoolean("CATJsyLM",attrs[i]._name, false,0);
        }
        for(int i = 0;i<_selection.size(); i++)
            settings.setBoolean("CATJsyLM", (String)_selection.elementAt(i),
                                            true, 0);
        // This is the only path that saves the section to its repository.
        settings.saveRepo("CATJsyLM");
    }
    catch (Exception exp)
    {
		_trace.traceException("Error",exp);
    }
    CATLicenseServer.reset(iDialog.getSession());
  }
  
  // ------------------------------------------------------------------------
  // R E S O U R C E S - PRIVATES
  // ------------------------------------------------------------------------
  private  Vector _selection = new Vector();
    
  // ------------------------------------------------------------------------
  // P R O D U C T   L I S T
  // ------------------------------------------------------------------------
  private static class ProductList
    extends com.lanvebex.catjdialog.CATKeyTableModel
  {
    /**
     * Sorted product names; null when there is no license manager or it returns no product array,
     * which getKeyCount and getKeys treat as an empty list.
     */
    String[]    _listLicences;
    /**
     * The owner supplies the table for NLS labels and the shared _selection read by getState.
     */
    private CATJadLicense   _owner = null;

    //- C O N S T R U C T O R -----------------------------------------------------------

    public ProductList (CATJadLicense iOwner, CATSession iSession)
    {
      _owner = iOwner;
      
      // retrieve list of licenses
      _listLicences = null;
      CATLM lm=CATLicenseServer.getLM(iSession);
      if (lm!=null)
      {
        CATLMProduct [] listLicences=lm.getProductArray();
        if (listLicences!=null)
        {
          _listLicences=new String[listLicences.length];
          int lp=0, lg=listLicences.length;
          for (lp=0; lp<lg; lp++)
            _listLicences[lp]=listLicences[lp].getName();
          // Names are fetched and sorted once, at construction, so later product changes show only
          // in a new model.
          CATSortServices.sort (_listLicences,	CATSortServices.getStringComparator(true),	true);
        }
      }
    }


    //-------------------------------------
    // model methods
    //-------------------------------------

    public int      getColumnCount      ()
    {
      return 1;
    }

    public String   getColumnTitle      (int column)
    {
      return _owner._Table.getNLS ("Column.Component", "Component");
    }

    public int      getKeyCount         ()
    {
      if (_listLicences==null) return 0;
      return _listLicences.length;
    }

    public String   getCell             (String key, int column)
    {
      return key;
    }


    //-------------------------------------
    // session
    //-------------------------------------

    public void start (CATSession iSession)
    {
      _Session = iSession;
    }
    private CATSession   _Session;

    public void stop  (CATSession iSession)
    {
    }

    //-------------------------------------
    // Line checkbox
    //-------------------------------------

    public int  getType      (String key, int column)
    {
      // Every cell reports type 2, and its ticked state comes from getState.
      return 2;
    }

    public boolean getState   (String key, int column)
    {
      if (_owner._selection.contains(key))
        return true;
      else
        return false;
    }

    //-------------------------------------
    // fill keys
    //-------------------------------------

    public void getKeys  (int start, String[] oKeys)
    {
      if (_listLicences==null) return;
      // Clamped so that a request past the end fills fewer slots; e.g. 10 names, start 8 and five
      // slots copy only names 8 and 9.
      int lp=0, lg=Math.min (oKeys.length, _listLicences.length-start);
      for (lp=0; lp< lg; lp++)
        oKeys[lp]= _listLicences[lp+start];
    }
  }

  private class MenuModel implements CATMenuModel {

      /**
       * Get the Icon of an Item or null
       */
      public String getItemIcon(String iItem, Object iScope) {
          return null;
      }

      /**
       * Get the Label of an Item or null if item will display its true Name
       */
      public String getItemLabel(String iItem, Object iScope) {
          // Labels come from keys such as Menu.Reset.Title, falling back to the item name.
          return _Table.getNLS("Menu."+iItem+".Title",iItem);
      }

      /**
       * Get the items of a given submenu or root menu.<br>
       * <u>Remark</u> : if iItem == null, contains the root menubar Items
       */
      public Enumeration getItems(String iItem, Object iScope) {
          // The root menu holds the single Reset item and nothing has submenus, so any non-null
          // item yields null.
          if (iItem == null) {
              Vector v = new Vector();
              v.addElement("Reset");
              return v.elements();
          } else
              return null;
      }

      /**
       * Is item a checkbox ?
       */
      public boolean isCheckBox(String iItem, Object iScope) {
          return false;
      }

      /**
       * Is checkbox checked ?
       */
      public boolean isChecked(String iItem, Object iScope) {
          return false;
      }

      /**
       * Is item a submenu ?
       */
      public boolean isSubMenu(String iItem, Object iScope) {
          return false;
      }
      
  }
}
