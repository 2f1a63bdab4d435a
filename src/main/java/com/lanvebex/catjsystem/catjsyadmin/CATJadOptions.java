/*
 * Runs an options dialog: a category tree, filled by CATOptionsCategoryModel from the command
 * description server, and a frame that shows the option panel for the selected category. onCreate
 * must run before any other handler, because it sets admin mode, builds the shared setting and
 * repository tables through resetSettings, and picks between top-mode and stacked buttons. Each
 * panel gets that shared state in init, and any edit reaches ForbiddenSetting.setAttribute or a
 * repository callback, which enables the buttons. Apply and OK flush the visible panel and every
 * registered repository, then save only the setting classes that were touched; Cancel resets them.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCommandDescriptionServer;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTreeModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjdialog.CATOptionRepository;
import com.lanvebex.catjdialog.CATSecurityManager;
import com.lanvebex.catjdialog.CATTree;
import com.lanvebex.catjdialog.CATTreeNodeInfo;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjdialog.CATWebPartFrame;
import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CATJadOptions extends CATUserDialog 
{
    public CATWebPartFrame _optionsFrame;
    public CATTree _categoryTree;
    /**
     * Dialog box whose OK, Apply and Cancel buttons are enabled and disabled by these handlers and
     * by ForbiddenSetting.
     */
    public CATDialogBox _jadOptions;

    private CATOptionsCategoryModel _categoryModel;
    private ForbiddenSetting _optionsSetting;
    /**
     * Panel now shown in _optionsFrame; set only by activateOption and set back to null by
     * cleanCurOption.
     */
    private CATOptionPanel	 _curOption;	
	boolean isAdmin = false;
	/**
	 * True when the document manager has at most one child; set in onCreate, and it decides
	 * whether Cancel is toggled and whether OK and Cancel reset state or unstack.
	 */
	boolean isTopCommand = false;
	/**
	 * Repositories that panels register through init; each put also attaches onValueChanged as a
	 * value-changed callback.
	 */
	private RepositoryManager _catOptionHash;
	private Hashtable _listIDBefore;
	private Hashtable _listIDAfter;
    /**
     * Static, so every dialog instance sends the same two notifications; both are handed to each
     * panel in init.
     */
    private static CATNotification   _beforesubmit = new CATNotification("CATOptionPanel Before Submit");
    private static CATNotification   _aftersubmit = new CATNotification("CATOptionPanel After Submit");

	/**
	 * Replaces every piece of edit state, so the touched-class list starts empty and later saveAll
	 * or resetAll calls cover only new edits.
	 */
	public void resetSettings(CATEnvironment env, boolean forAdmin)
	{
		_catOptionHash = new RepositoryManager(this);
		_listIDBefore = new Hashtable();
		_listIDAfter = new Hashtable();
		_optionsSetting = new ForbiddenSetting(this, env,forAdmin);
	}
	
	/**
	 * put casts each value to CATOptionRepository, so a value of another type fails before it is
	 * stored; putting the same repository again calls addCallback again.
	 */
	static class RepositoryManager extends Hashtable
	{
		private final CATJadOptions outer;
		
		RepositoryManager(CATJadOptions outer)
		{
			this.outer = outer;
		}
		
		public Object put(Object key, Object ob)
		{
			CATOptionRepository repos = (CATOptionRepository)ob;
			repos.addCallback(repos.getValueChangedNotification(),
						  outer, "onValueChanged", null);
			return super.put(key, ob);
		}
	}

    /**
     * Tree keys are slash paths such as "/A/B"; the root key "ROOT" is passed to the server as
     * null.
     */
    static class CATOptionsCategoryModel implements CATKeyTreeModel
    {
        CATSession _Session;
        CATCommandDescriptionServer _cds;
	private boolean isAdmin = false;
	public CATOptionsCategoryModel(CATSession session,boolean forAdmin)
	{
	    isAdmin = forAdmin;
	    _Session = session;
	    _cds = (CATCommandDescriptionServer)
		CATServerManager.getServer(_Session.getEnv(),"CATJdgCmdDesc");
	}

	/**
	 * Select (and expand the tree if necessary) to a specific option, given by commandname.
	 * @param commandname	the name of the command (as returned by CATDocumentManager.getDocument)
	 * @param tree The tree
	 */
	public void selectAndExpand(String commandname, CATTree tree) 
	{
	    // Options with no option info on the server are neither expanded nor selected.
	    String path = _cds.getPathFromName(_Session,commandname);
	    if (_cds.getOptions(_Session,path) == null)
		return;

	    if (path == null) {
		return;
	    }

	    // expand all parents
	    StringTokenizer st = new StringTokenizer(path,"/");
	    String item = null;
	    // Every ancestor is expanded but the leaf is not: for "/A/B/C" the loop expands "/A" and
	    // "/A/B", then selectKey selects "/A/B/C".
	    while (st.hasMoreElements()) {
		if (item == null) {
		    item = "/" + st.nextToken();
		} else {
		    tree.expandKey(item);
		    item = item + "/" + st.nextToken();
		}
	    }
	    tree.selectKey(path);
	}	    

        public CATTreeNodeInfo getNodeInfo(String key, boolean first_level) {
	    if ("ROOT".equals(key))
		key = null;
	    // No option info for the key means no node, so null is returned.
	    CATCommandDescriptionServer.OptionInfo info = _cds.getOptions(_Session,key);
	    if (info==null)
		return null;
	    
	    String label = info._catName;
	    // if we have label, use it, else take category name
	    if (_cds.getCategoryLabel(_Session,key) != null)
		label = _cds.getCategoryLabel(_Session,key);
	    // NULL means use default icon ;
	    String icon = info._icon;

	    if (icon == null)
	    	icon = "Folder";

	    CATTreeNodeInfo resultNodeInfo = new CATTreeNodeInfo(_cds.hasChildren(_Session,key), 
					      label,icon);

	    // Child keys are only built on request: under the root a child named X gets "/X", under
	    // "/A" it gets "/A/X".
	    if (first_level) {
		CATCommandDescriptionServer.OptionInfo[] list = _cds.getChildOptions(_Session,key,  isAdmin);
		if (list != null) {
		    String[] keys = new String[list.length];
		    for (int i=0;i<list.length;i++) {
			if (key != null)
			    keys[i] = key + "/" + list[i]._catName;
			else
			    keys[i] = "/" + list[i]._catName;
		    }
		    resultNodeInfo.setChildrenKeys(keys);
		}
	    }
	    return resultNodeInfo;
        }
    
        public String getRootKey() {
	    return "ROOT";
        }
    }

    /**
     * Records each setting class touched by setAttribute, and refuses outside calls to save or
     * reset a single class, so storage goes only through saveAll and resetAll.
     */
    static class ForbiddenSetting extends CATSetting
    {
	private final CATJadOptions outer;

	public ForbiddenSetting(CATJadOptions outer, CATEnvironment Env,boolean forAdmin)
	{
	    super(Env,forAdmin);
	    this.outer = outer;
	    _touchedRepoList = new Vector();
	}
	/**
	 * Entries are never removed; resetSettings starts a new instance instead.
	 */
	private Vector _touchedRepoList;
	
	protected void setAttribute(String dclass,String name,
			Object value,int status)
	{
	    if (!_touchedRepoList.contains(dclass))
		_touchedRepoList.addElement(dclass);
		
	    // Needs _jadOptions to be set, since every attribute change enables the buttons.
	    outer._jadOptions.setOKEnable(true);
	    outer._jadOptions.setAPPLYEnable(true);
		if (outer.isTopCommand)
		    outer._jadOptions.setCANCELEnable(true);
	    super.setAttribute(dclass,name,value,status);
	}

	public void saveRepo(String dclass) throws CATSettingException
	{
	    throw new CATSettingException(this.getClass().getName(),
			"CATJAdministration",
			"You're not allowed to save setting repository by yourself in Options Management");
	}
	public void resetRepo(String dclass) throws CATSettingException
	{
	    throw new CATSettingException(this.getClass().getName(),
			"CATJAdministration",
			"You're not allowed to reset setting repository by yourself in Options Management");
	}
	protected void saveAll() throws CATSettingException
	{
	    // Buttons are disabled before saving; if one class fails, the classes saved before it stay
	    // saved and the exception reaches the caller.
	    outer._jadOptions.setOKEnable(false);
	    outer._jadOptions.setAPPLYEnable(false);
		if (outer.isTopCommand)
		    outer._jadOptions.setCANCELEnable(false);
	    for (int i=0; i<_touchedRepoList.size(); i++) 
		super.saveRepo((String)_touchedRepoList.elementAt(i));
	}
	protected void resetAll() throws CATSettingException
	{
	    outer._jadOptions.setOKEnable(false);
	    outer._jadOptions.setAPPLYEnable(false);
		if (outer.isTopCommand)
		    outer._jadOptions.setCANCELEnable(false);
	    for (int i=0; i<_touchedRepoList.size(); i++) 
		super.resetRepo((String)_touchedRepoList.elementAt(i));
	}
    }

    /**
     * Looks the server up again on each call, through the session of the category tree.
     */
    private CATCommandDescriptionServer getCDS()
    {
	CATEnvironment env = _categoryTree.getSession().getEnv();
	return (CATCommandDescriptionServer)
	   CATServerManager.getServer(env,"CATJdgCmdDesc");
    }

    public void onCategorySelected(CATDialog host,CATNotification info, Object userdata)
    {
	// The key is read before cleanCurOption calls unselectAll.
	String path = _categoryTree.getSelectedKey();
	// The old panel is flushed and destroyed first, and the selection it clears is made again. A
	// category without a command name leaves the frame hidden.
	cleanCurOption();
	_categoryTree.selectKey(path);
	CATCommandDescriptionServer.OptionInfo jinfo = getCDS().getOptions(host.getSession(),path);
	if (jinfo == null)
	    return;
	
	String commandname = jinfo._commandname;
	if (commandname == null) 
	    return;
	
	activateOption(commandname);
    }

    public void onCreate(CATDialog host,CATNotification info, Object userdata)
    {
	// Admin status decides the title, the categories the model lists, and whether admin-only
	// options may open.
	isAdmin = ((CATSecurityManager)CATServerManager.getServer(host.getSession().getEnv(),"CATSecurityManager")).isAdministrator(host.getSession());
	if (isAdmin)
	    _jadOptions.setTitle(_jadOptions.getNLS("AdminTitle","Admin"));
	resetSettings(host.getSession().getEnv(), isAdmin);

	isTopCommand = isTopCommand();
	// Top mode shows Save and Discard labels with style 1; both start disabled until the first
	// value change.
	if (isTopCommand)
	{   
		_jadOptions.setStyle(1);
		_jadOptions.setOKTitle(_jadOptions.getNLS("Save","Save"));
		_jadOptions.setCANCELTitle(_jadOptions.getNLS("Discard","Discard"));
		_jadOptions.setOKEnable(false);
		_jadOptions.setCANCELEnable(false);
	}
	else
	{
	    	// In stacked mode Cancel stays enabled, since onValueChanged and saveAll only toggle
	    	// it in top mode.
	    	_jadOptions.setOKEnable(false);
	    	_jadOptions.setAPPLYEnable(false);
	}
	_categoryModel = new CATOptionsCategoryModel(host.getSession(), isAdmin);
	_categoryTree.setKeyModel(_categoryModel);
	// do not display root (Named 'ROOT')
	_categoryTree.setDisplayRoot(false); 
	_categoryTree.expandKey(_categoryModel.getRootKey());

	// The document names the command whose panel opens first; a non-admin asking for an admin
	// option gets a hidden frame.
	String commandname = CATDocumentManager.getDocument(host);

	if (commandname != null && commandname.length() > 0) {
	    CATCommandDescriptionServer cds = getCDS();
	    if (!isAdmin && cds.isOptionAdmin(host.getSession(), commandname))
		_optionsFrame.setVisibility(false);
	    else {
		_categoryModel.selectAndExpand(commandname,_categoryTree);
		activateOption(commandname);
	    }
	}
	else {
	    _optionsFrame.setVisibility(false);
	}

    }
    /*
      onApply --> Save all changes but keep dialog opened
      onCancel,onOk -> if top command
                       resetSettings
                       else
                          unstack
    */
    private boolean isTopCommand() {
	// Counts the children of the document manager: zero or one means this dialog is the top
	// command.
	CATDocumentManager dm = CATDocumentManager.getDocumentManager(_jadOptions);
	int nb_children = 0;
	for (Enumeration en=dm.getChildren();en != null && en.hasMoreElements();) {
	    en.nextElement();
	    nb_children++;
	}
	return nb_children <= 1;
    }


    public void onApply(CATDialog host, CATNotification info, Object userdata)
    {
	if (_curOption != null)
	{
		_curOption.sendNotification(_curOption.getFlushChangesNotification());
	}
	// Order: before-submit, flush each repository, save the touched classes, after-submit. A
	// CATSettingException is shown and the buttons enabled again, and after-submit is still sent.
	sendNotification(_beforesubmit);
	try
	{
		// Every repository registered since the last reset is flushed, not only the one for the
		// visible panel.
		for(Enumeration e=_catOptionHash.keys();e.hasMoreElements();)
		{
		    String key = (String)e.nextElement();
		    CATOptionRepository repos = (CATOptionRepository)_catOptionHash.get(key);
		    repos.flush(host.getSession(),true);
		}
		_optionsSetting.saveAll();
	}
	catch(CATSettingException exp){
	    CATDocumentManager.getDocumentManager(host).MessageBox("Options not saved", exp.getMessage(), 2);
	    // Turns the buttons back on after saveAll disabled them, so the user can try again.
	    onValueChanged(host, info, userdata);
	}
	sendNotification(_aftersubmit);
    }

    public void onCancel(CATDialog host, CATNotification info, Object userdata)
    {
	// Pending panel edits are flushed into the settings before resetAll reverts the touched
	// classes.
	cleanCurOption();
	try
	{
		_optionsSetting.resetAll();
	}
	catch(CATSettingException exp){ }
	if (isTopCommand) {
	    resetSettings(host.getSession().getEnv(), isAdmin);
	} else {
	    CATDocumentManager dm = CATDocumentManager.getDocumentManager(host);
	    dm.unstack();
	}
    }

    public void onOk(CATDialog host, CATNotification info, Object userdata)
    {
	// As in onApply, pending edits in the visible panel are flushed before the repositories.
	if (_curOption != null)
	{
		_curOption.sendNotification(_curOption.getFlushChangesNotification());
	}
	sendNotification(_beforesubmit);
	try
	{
		
		// Same flush and save sequence as onApply.
		for(Enumeration e=_catOptionHash.keys();e.hasMoreElements();)
		{
		    String key = (String)e.nextElement();
		    CATOptionRepository repos = (CATOptionRepository)_catOptionHash.get(key);
		    repos.flush(host.getSession(),true);
		}
		_optionsSetting.saveAll();
	}
	catch(CATSettingException exp){
	    // A failed save keeps the dialog and its changes, as after Apply.
	    CATDocumentManager.getDocumentManager(host).MessageBox("Options not saved", exp.getMessage(), 2);
	    onValueChanged(host, info, userdata);
	    sendNotification(_aftersubmit);
	    return;
	}
	sendNotification(_aftersubmit);
	// In top mode the panel is closed only after saving.
	if (isTopCommand) {
	    cleanCurOption();
	    resetSettings(host.getSession().getEnv(), isAdmin);
	} else {
	    CATDocumentManager dm = CATDocumentManager.getDocumentManager(host);
	    // In stacked mode the document is unstacked without calling cleanCurOption.
	    dm.unstack();
	}
    }
    private void cleanCurOption()
    {
	// Order: flush pending edits, destroy the panel, forget it, clear the tree selection; the
	// frame is hidden even when no panel was shown.
	if (_curOption != null) 
	{
		_curOption.sendNotification(_curOption.getFlushChangesNotification());
	    _curOption.requestDestruction();
	    _curOption = null;	   
		_categoryTree.unselectAll();
	}
	_optionsFrame.setVisibility(false);
    }
    private void activateOption(String commandname)
    {
	CATDialog panel = null;
	try {
	    // If instantiation throws, a warning is printed and any child already created under that
	    // name is destroyed, then the frame is hidden below.
	    panel = _optionsFrame.instanciate(commandname);
	} catch (Exception e) {
	    System.out.println("Warning: Could not instantiate OptionPanel '" + commandname + "'");
	    CATDialog old = _optionsFrame.getChild(commandname);
	    if (old != null)
		old.requestDestruction();
	}
	if (panel == null) {
	    _optionsFrame.setVisibility(false);
	    return;
	}
	// A dialog that is not a CATOptionPanel is destroyed and never becomes _curOption.
	if (!(panel instanceof CATOptionPanel)) {
	    _optionsFrame.setVisibility(false);
	    panel.requestDestruction();
	    return;
	}

	_optionsFrame.setVisibility(true);
	// cause complete geometric relayout
	_categoryTree.setVisibility(false);
	_categoryTree.setVisibility(true);

	_curOption = (CATOptionPanel)panel;

	_optionsFrame.setTitle(_curOption.getTitle());

	// The panel shares this dialog's setting, repository table, ID tables and submit
	// notifications, so its edits take part in Apply, OK and Cancel.
	_curOption.init(_optionsSetting, _catOptionHash, _listIDBefore, _listIDAfter, this, _beforesubmit, _aftersubmit);
    }

    public void onValueChanged(CATDialog host, CATNotification info, Object userdata)
    {
	// Target of every repository callback, and also called directly after a failed save.
	_jadOptions.setOKEnable(true);
	_jadOptions.setAPPLYEnable(true);
	if (isTopCommand)
	    _jadOptions.setCANCELEnable(true);
    }
}
