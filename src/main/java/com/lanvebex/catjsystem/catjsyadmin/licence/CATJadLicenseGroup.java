/*
 * Provides the dialog callbacks of a licence admin panel that maps each visible licensed product
 * to the user groups allowed to use it. onCreate builds a ProductGroupList over the license
 * manager's products and the session's groups, and shows it in _Table with one column per group
 * plus a Reset toolbar. Cell clicks and Reset change the model's in-memory product-to-group table.
 * onBeforeSubmit writes that table through GroupLicensing and resets the license server.
 * _writeSettings makes each edit cycle touch the settings repository once, until onAfterSubmit
 * clears it.
 */
package com.lanvebex.catjsystem.catjsyadmin.licence;

import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATMenuModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjsystem.CATLicenseServer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.CATSortServices;
import com.lanvebex.catjsystem.GroupLicensing;
import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMException;
import com.lanvebex.catjsystem.catjsylm.CATLMProduct;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypo.CATIGroup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dialog callbacks of the Admin Tool for Component Product Group Access.
 * @see  CATDialog
 */
public class CATJadLicenseGroup {  
  /**
   * True once an edit or Reset has written to the Licence.AdminSettings repository since the last
   * submit, which limits that write to once per cycle.
   */
  private boolean _writeSettings=false;
  private boolean _adminMode=false;
  /**
   * Created only in onCreate's else branch; onBeforeSubmit, onToolbar and onCell all read it.
   */
  private ProductGroupList _productModel=null;

  public CATTable _Table;
  public CATOptionPanel _Option;
  
  /**
   * Customize the widgets
   * <br><b>Role:</b>Customize the widgets
   * @param iSrc
   *   The object of the interface.
   * @param iEvent
   *   The callback event notification.
   * @param iArg
   *   The client data argument.
   */
  public void onCreate ( CATDialog iSrc, CATNotification iEvent, Object iArg)
  {
    _adminMode = false;
    CATLM        licenseManager     = CATLicenseServer.getLM(iSrc.getSession());

	// Without a license manager there is nothing to edit, so the dialog is unstacked and an error
	// box is shown, using NLS texts with English defaults.
	if ( licenseManager == null )
	{
		CATDocumentManager.getDocumentManager (_Table).unstack();
		CATDocumentManager.getDocumentManager (_Table).MessageBox((_Option).getNLS("NoLicenseService.Title","Error"), (_Option).getNLS("NoLicenseService.Details","Licensing services not available"), 2);
	}
    else
    {
		// The table is written back before submit, and the once-per-cycle settings flag is cleared
		// after it.
		_Option.registerToBeforeSubmit("CATJadLicenseGroup", this, "onBeforeSubmit", null);
		_Option.registerToAfterSubmit("CATJadLicenseGroup", this, "onAfterSubmit", null);
	
	
		_productModel = new ProductGroupList(this,iSrc.getSession());
		_Table.setKeyModel(_productModel);
		_Table.setSelectionMode(0);
		// _adminMode was just set to false, so this branch always installs the Reset toolbar.
		if (!_adminMode)
		{
		  _Table.setToolbar(new MenuModel());
		  _Table.addCallback(_Table.getToolbarNotification(), this, "onToolbar", null);
		}
    }
  }


  public void onBeforeSubmit(CATDialog iSrc, CATNotification iEvent, Object iArg)
  {
	try
	{
	  // Each product entry in the model goes to GroupLicensing as a group-name array; products
	  // with no entry in the table are not passed.
	  GroupLicensing gl = new GroupLicensing();

	  Hashtable hList = _productModel.getPrdList();  
	  for (Enumeration e = hList.keys(); e.hasMoreElements(); )
	  {
		String sProdName = (String) e.nextElement();
		Vector vList = (Vector) hList.get(sProdName);
		int size = vList.size();
		String[] tGroups = new String[size];
		for ( int i=0; i<size; i++ )
		  tGroups[i] = (String) vList.elementAt(i);
		gl.setLicense(sProdName,tGroups);
	  }

	  // The license server is reset so it reads the new assignments; the current session is used
	  // when the dialog has none.
	  if (iSrc.getSession() == null)
		CATLicenseServer.reset(CATSession.getCurrentSession());
	  else 
		CATLicenseServer.reset(iSrc.getSession());
	} catch (CATLMException exmc)
	{
	  // A licensing failure is only logged, and the method returns normally.
	  System.err.println("CATLMException onBeforeSubmit "+exmc.getMessage());
	  exmc.printStackTrace();
	}
  }

  public void onAfterSubmit(CATDialog iSrc, CATNotification iEvent, Object iArg)
  {
	_writeSettings = false;
  }

  public void onToolbar (CATDialog iSrc, CATNotification iEvent, Object iArg)
  {    
    // Only the first Reset since the last submit clears the Licence.AdminSettings repository; if
    // no setting is available, the method returns before reloading.
    if (!_writeSettings)
    {
		_writeSettings = true;
		try
		{
			CATSetting settings = _Option.getSetting();
			if (settings == null)
				return;
			settings.resetRepo("Licence.AdminSettings");
	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
    // Reloading rebuilds products, groups and assignments from the licensing data, which drops any
    // unsubmitted cell edits.
    _productModel.reset(iSrc.getSession());
    _productModel.refreshContent();
  }

  public void onCell (CATDialog iSrc, CATNotification iEvent, Object iArg)
  {
	CATCellActionNotification cellAction = (CATCellActionNotification) iEvent;
	// Column 0 holds the product name, so only the group columns toggle.
	if (cellAction.getSelection()._column > 0)
	{
      if (!_writeSettings)
      {
		_writeSettings = true;
	    try
	    {
			CATSetting settings = _Option.getSetting();
			if (settings == null)
				return;
			// The first edit in a cycle records a Modify entry in Licence.AdminSettings.
			settings.setString("Licence.AdminSettings", "Modify", "", 0);
	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
      }
      _productModel.setState(cellAction.getSelection()._key, cellAction.getSelection()._column);
      // The license server is reset right after the in-memory toggle, and the table is then
      // redrawn from the model.
      CATLicenseServer.reset(iSrc.getSession());
      _productModel.refreshContent();
	}
  }
  

  /**
   * Model construction of the 'Product List' table.
   */

  private static class ProductGroupList extends CATKeyTableModel
  {
	  /**
	   * Sorted names of visible products, used as the table's row keys.
	   */
	  private String[] _listLicences;
	  /**
	   * Sorted group IDs with Everybody first when it exists; column c (c ≥ 1) shows _roles[c-1].
	   */
	  private String[] _roles;
	  /**
	   * Maps a product name to a Vector of allowed group IDs; products without groups have no
	   * entry.
	   */
	  private Hashtable _prdList;
	  private final CATJadLicenseGroup outer;

	  public ProductGroupList(CATJadLicenseGroup outer, CATSession iSession) 
	  {
		  this.outer = outer;
		  _listLicences = null;
		  _roles        = null;
		  _prdList      = null;
		  init(iSession);
	  }

	  private void init(CATSession iSession)
	  {
		  CATLMProduct[]         tProducts;
		  CATLMProduct[]         tVisibleProducts;
		  CATLMProduct           prdProduct;
		  String []              tProductNames;
		  Enumeration            iGroups;
		  CATIGroup              group;
		  int                    nbProducts=0;
		  int                    sz, visibleID, i;

		  _roles = null;
		  CATLM licenseManager     = CATLicenseServer.getLM(iSession);
		  GroupLicensing gl = new GroupLicensing();

		  if ( licenseManager != null )
		  {
			  tProducts = licenseManager.getProductArray();
			  sz = tProducts.length;
			  tVisibleProducts = new CATLMProduct[sz];
			  visibleID = 0;
			  for (i = 0; i < sz; i++)
			  {
				  prdProduct = tProducts[i];
				  if (prdProduct.isVisible())
					  tVisibleProducts[visibleID++] = prdProduct;
			  }
			  // Visible products are compacted into a right-sized array: 5 products of which 3 are
			  // visible give a 3-element tProducts.
			  tProducts = new CATLMProduct[visibleID];
			  System.arraycopy(tVisibleProducts,0,tProducts, 0,visibleID);
		
			  if (tProducts != null)
			  {
				  _listLicences = new String[tProducts.length];
				  sz = tProducts.length;
				  _prdList = new Hashtable(sz);
				  for (i=0; i<sz; i++)
				  {
					 _listLicences[i] = tProducts[i].getName();
					  try
					  {
						  // A failure for one product is logged, and that product is left without
						  // an entry.
						  tProductNames = gl.getGroups(_listLicences[i]);
						  if (tProductNames != null && tProductNames.length > 0)
						  {
							  nbProducts = tProductNames.length;
							  Vector vList = new Vector (nbProducts);
							  for (int j = 0; j < nbProducts; j++)
								  vList.addElement(tProductNames[j]);
							  _prdList.put(_listLicences[i], vList);
						  }
					  }
					  catch (CATLMException exmc)
					  {
						  System.err.println("ProductGroupList Init "+exmc.getMessage());
					  }
				  }
				  CATSortServices.sort(_listLicences, CATSortServices.getStringComparator(true), true);
			  }
		  }

		  iGroups = iSession.getPO().getGroups();
		  while (iGroups.hasMoreElements())
		  {
			  group = (CATIGroup) iGroups.nextElement();

			  // _roles grows by one slot per group, copying the earlier IDs each time.
			  String[] done = (_roles==null? null: new String[_roles.length+1]);
			  int size = 0;
			  if (_roles == null)
				_roles = new String[1];
			else
			{
			  System.arraycopy(_roles, 0, done, 0, _roles.length);
			  size   = _roles.length;
			  _roles = done;
			}

			_roles[size] = group.getID();
		  }
		  if (_roles == null)
			_roles = new String[0];
		  CATSortServices.sort(_roles, CATSortServices.getStringComparator(true), true);
		  // "Everybody" is moved to the first column
		  for (i=0; i<_roles.length; i++)
			if (_roles[i].equals("Everybody"))
			{
			  // Entries before Everybody shift right by one so the rest keep their order: [Admins,
			  // Design, Everybody, Users] becomes [Everybody, Admins, Design, Users].
			  while (i > 0)
			  {
				_roles[i] = _roles[i-1];
				i--;
			  }
			  _roles[0] = "Everybody";
			  break;
			}
	  }

	  public void reset(CATSession iSession)
	  {
		init(iSession);
	  }
	  
	  /**
	   * Column 1 toggles the first role exclusively: setting it clears every other group. Any
	   * other column toggles its own role and, when adding it, removes the first role. With roles
	   * [Everybody, Admins] and list [Everybody], clicking column 2 leaves [Admins]; clicking
	   * column 1 then gives [Everybody]. A product with no entry gets a new list holding just the
	   * clicked role.
	   */
	  public void setState(String iKey, int iColumn) 
	  {
		if (_prdList.containsKey(iKey))
		{
		  Vector vList = (Vector) _prdList.get(iKey);      
		  if ( iColumn == 1 )
		  { 
			if ( vList.contains(_roles[0]) )
			{
			  vList.removeElement(_roles[0]);
			} else
			{
			  vList.removeAllElements();
			  vList.addElement(_roles[0]);
			}
		  } 
		  else if (vList.contains(_roles[iColumn-1]))
		  {
			vList.removeElement(_roles[iColumn-1]);
		  } else
		  {
			vList.removeElement(_roles[0]);
			vList.addElement(_roles[iColumn-1]);
		  }
		} else
		{
		  Vector vList = new Vector();
		  vList.addElement(_roles[iColumn-1]);
		  _prdList.put(iKey,vList);
		} 
	  }
	  public boolean getState(String iKey, int iColumn) 
	  {
		// A product without an entry shows no group as set.
		if (_prdList.containsKey(iKey))
		  return (((Vector) _prdList.get(iKey)).contains(_roles[iColumn-1]));
		return false;
	  }

	  public int getKeyCount() {

		if (_listLicences == null)
		  return 0;
		else
		{
		  return _listLicences.length;
		}
	  }
	  public int    getColumnCount() {

		if (_trace.isTracing(0))
		  _trace.traceEntry("getColumnCount()", null);
		int result = 1;

		// One product column plus one per role.
		if (_roles != null) result += _roles.length;

		if (_trace.isTracing(0))
		  _trace.traceExit("getColumnCount()", new Integer(result));
		return result;
	  }

	  
	  public int    getType(String iKey, int iColumn) {
		// The product column is typed differently from every role column.
		if (iColumn == 0)
		  return (0);
		return (8);
	  }
	  
	  public String getCell(String iKey, int iColumn) {
		if (iColumn == 0)
		  return iKey;
		// Role columns return the role ID as their cell text.
		return _roles[iColumn-1];
	  }
	  
	  public String getColumnTitle(int iColumn) {
		if (iColumn == 0)
		  return (outer._Table).getNLS("Column.Component", "Component");
		// Only the product column gets a localized title; role columns get an empty one.
		return "";
	  }
	  
	  public void getKeys(int iStartingKey, String[] oKeyArray) {
		
		if (_listLicences == null) return;    
		// Copies a window of keys from iStartingKey, limited by both the array size and the keys
		// left: with 5 keys, start 3 and an array of 10, it copies 2 and leaves the rest
		// untouched.
		int iLimitKey = oKeyArray.length;
		if ( iLimitKey > (_listLicences.length-iStartingKey))
		  iLimitKey = (_listLicences.length-iStartingKey);
		for (int i=0; i < iLimitKey; i++) 
		  oKeyArray[i] = _listLicences[i+iStartingKey];
	  }
	  public void stop(CATSession iSession){};

	  /**
	   * Returns the live table, so onBeforeSubmit sees every edit made through setState.
	   */
	  private Hashtable getPrdList() {
		return _prdList;
	  }

  }

  /**
   * Toolbar model with one top-level Reset item, with no icon, checkbox or submenu; its label
   * comes from Menu.Reset.Title, with the key as fallback.
   */
  private class MenuModel implements CATMenuModel {
	
	public String getItemLabel(String iKey,
							   Object iArgument)
	{
	  return (_Table).getNLS("Menu."+iKey+".Title", iKey);
	}
	
	public String getItemIcon(String iKey,
							  Object iArgument)
	{
	  return null;
	}
	
	
	public Enumeration getItems(String iKey,
								Object iArgument)
	{
	  if ( iKey == null )
	  {
		Vector vList = new Vector();
		vList.addElement("Reset");
		return (vList.elements());
	  } else
		return (null);
	}
	
	public boolean isCheckBox(String iKey,
							  Object iArgument)
	{
	  return false;
	}
	
	public boolean isChecked(String iKey,
							 Object iArgument)
	{
	  return false;
	}
	
	public boolean isSubMenu(String iKey,Object oArgument)
	{
	  return false;
	}
	
  } 


  /**
   * Monitor that getColumnCount uses to trace entry and exit when tracing is enabled.
   */
  private static CATIMonitor _trace = CATMonitorManager.get("LicenseUI");
}
