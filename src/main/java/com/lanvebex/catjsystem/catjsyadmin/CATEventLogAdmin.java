/*
 * Manages the event log of the session's environment: the database connection fields, starting and
 * stopping logging, the default activity checkboxes, and a five-column table of thematics. Each
 * action reaches the manager through CATEventManager.getImpl on the session environment. Only the
 * thematic names are kept locally, cached in _thematics by start. Table keys are row numbers as
 * strings, and getCell, getState and setState parse them back to index that cache, so start must
 * have filled it before the table asks for rows. Column 0 is a thematic's overall activity and
 * columns 1 to 4 are ERROR, WARNING, INFO and STATS.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATButton;
import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATCheckBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATMenuModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjsystem.CATRequestListener;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManagerImpl;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventThematics;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Dialog allowing the user to edit list of Thematics defined for event logs
 * control.
 */

public class CATEventLogAdmin extends CATKeyTableModel implements CATRequestListener {

	/**
	 * A flat menu whose items are the vector's elements, each labelled by itself, with no icons,
	 * checks or submenus; getItems ignores key, so every level returns the same items.
	 */
	public class MenuModel implements CATMenuModel {
		private Vector _items;

		public MenuModel(Vector items) {
			_items = items;
		}

		public boolean isSubMenu(String key, Object data) {
			return (false);
		}

		public boolean isChecked(String key, Object data) {
			return (false);
		}

		public boolean isCheckBox(String key, Object data) {
			return (false);
		}

		public String getItemIcon(String key, Object data) {
			return null;
		}

		public String getItemLabel(String key, Object data) {
			return key;
		}

		public Enumeration getItems(String key, Object data) {
			return _items.elements();
		}
	}

	////////////////////////////////////////////////////
	// Derived dialogs

	public CATTextField _dbURL;
	public CATTextField _dbUser;
	public CATTextField _dbPassword;
	public CATTextField _dbDriver;
	public CATButton _Start;
	public CATButton _Stop;
	public CATTable _ThematicsTable;
	public CATCheckBox _DefaultThemActivity;
	public CATCheckBox _DefaultErrorActivity;
	public CATCheckBox _DefaultWarningActivity;
	public CATCheckBox _DefaultInfoActivity;
	public CATCheckBox _DefaultStatsActivity;

	private MenuModel _menu;

	/**
	 * Thematic names in manager enumeration order; an element's index is its row key.
	 */
	private Vector _thematics;

	////////////////////////////////////////////////////
	// Callbacks

	public void onCreate(CATDialog parent, CATNotification notif, Object rep) {
		CATEventManagerImpl impl = CATEventManager.getImpl(parent.getSession().getEnv());
		String[] driver = impl.getConnectionDriver();
		// The array holds URL, user, password and driver in that order, and a shorter array fills
		// only the leading fields; length 2, for example, sets URL and user and leaves the other
		// two fields unchanged.
		if (driver != null) {
			_dbURL.setText(driver[0]);
			if (driver.length > 1) {
				_dbUser.setText(driver[1]);
				if (driver.length > 2) {
					_dbPassword.setText(driver[2]);
					if (driver.length > 3) {
						_dbDriver.setText(driver[3]);
					}
				}
			}
		}

		_DefaultThemActivity.setState(impl.getDefaultThematicsGlobalActivity());
		_DefaultErrorActivity.setState(impl.getDefaultThematicsActivity(CATEvent.ERROR));
		_DefaultWarningActivity.setState(impl.getDefaultThematicsActivity(CATEvent.WARNING));
		_DefaultInfoActivity.setState(impl.getDefaultThematicsActivity(CATEvent.INFO));
		_DefaultStatsActivity.setState(impl.getDefaultThematicsActivity(CATEvent.STATS));

		updateButtons();

		_ThematicsTable.setKeyModel(this);
		_ThematicsTable.setSelectionMode(0);
	}

	private void updateButtons() {
		// Start is enabled only while logging is inactive and Stop only while it is active.
		boolean started = (CATEventManager.getImpl(_ThematicsTable.getSession().getEnv())).isActive();
		_Start.setEnable(!started);
		_Stop.setEnable(started);
	}

	public void onStart(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setActive(true);
		// Buttons are refreshed from the manager's state after the change.
		updateButtons();
	}

	public void onStop(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setActive(false);
		updateButtons();
	}

	public void onSetDriver(CATDialog parent, CATNotification notif, Object rep) {
		// An empty URL leaves the connection settings unchanged.
		if (_dbURL.getText().length() == 0)
			return;
		// Builds the array in the order onCreate reads it, adding each field only if every earlier
		// one is non-empty; URL plus password with no user gives a one-element array.
		Vector driver = new Vector();
		driver.addElement(_dbURL.getText());
		if (_dbUser.getText().length() > 0) {
			driver.addElement(_dbUser.getText());
			if (_dbPassword.getText().length() > 0) {
				driver.addElement(_dbPassword.getText());
				if (_dbDriver.getText().length() > 0) {
					driver.addElement(_dbDriver.getText());
				}
			}
		}
		String[] pdriver = new String[driver.size()];
		driver.copyInto(pdriver);
		(CATEventManager.getImpl(parent.getSession().getEnv())).setConnectionDriver(pdriver);
	}

	/**
	 * Persists the manager's settings, including changes other callbacks already applied to it.
	 */
	public void onSave(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).save();
	}

	public void onCellAction(CATDialog parent, CATNotification notif, Object rep) {
		// Toggles the clicked cell's flag, converting the row number to the string key form that
		// getKeys produces.
		int column = ((CATCellActionNotification) notif).getSelection()._column;
		String row = Integer.toString(((CATCellActionNotification) notif).getSelection()._row);
		setState(row, column, !getState(row, column));
	}

	public void onCellMenu(CATDialog parent, CATNotification notif, Object rep) {
	}

	/**
	 * Each default-activity callback writes its checkbox's new state straight to the manager.
	 */
	public void onDfltThemActivity(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setDefaultThematicsGlobalActivity(_DefaultThemActivity
				.getState());
	}

	public void onDfltErrorActivity(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setDefaultThematicsActivity(CATEvent.ERROR,
				_DefaultErrorActivity.getState());
	}

	public void onDfltWarningActivity(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setDefaultThematicsActivity(CATEvent.WARNING,
				_DefaultWarningActivity.getState());
	}

	public void onDfltInfoActivity(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setDefaultThematicsActivity(CATEvent.INFO,
				_DefaultInfoActivity.getState());
	}

	public void onDfltStatActivity(CATDialog parent, CATNotification notif, Object rep) {
		(CATEventManager.getImpl(parent.getSession().getEnv())).setDefaultThematicsActivity(CATEvent.STATS,
				_DefaultStatsActivity.getState());
	}

	// API de List Content model
	public void start(CATSession session) {
		CATEventThematics thematic;

		// Rebuilds the name cache, so thematics added to the manager appear as rows only after the
		// next start.
		_thematics = new Vector();
		for (Enumeration enumeration = (CATEventManager.getImpl(_ThematicsTable.getSession().getEnv()))
				.getThematics(); enumeration.hasMoreElements();) {
			thematic = (CATEventThematics) enumeration.nextElement();
			_thematics.addElement(thematic.getName());

		}
	}

	public void stop(CATSession session) {
	}

	public int getKeyCount() {
		return _thematics.size();
	}

	public int getColumnCount() {
		return 5;
	}

	public void setEnable(int row, int column, boolean state) {
	}

	public boolean getEnable(int row, int column) {
		return true;
	}

	public String getCell(String key, int column) {
		// For example, key "2" reads the third cached name; only column 0 carries text, and the
		// checkbox columns return null.
		int row = Integer.parseInt(key);
		if (column == 0) {
			return (String) _thematics.elementAt(row);
		}

		return null;
	}

	public void setState(String key, int column, boolean state) {

		int row = Integer.parseInt(key);

		CATEventThematics thematic;
		// Fetches the thematic from the manager by its cached name on every call.
		thematic = CATEventManager.getThematics(_ThematicsTable.getSession().getEnv(),
				(String) _thematics.elementAt(row));

		// A column outside 0 to 4 changes nothing.
		if (column == 0) {
			thematic.setActive(state);
		}
		if (column == 1) {
			thematic.setActive(CATEvent.ERROR, state);
		}
		if (column == 2) {
			thematic.setActive(CATEvent.WARNING, state);
		}
		if (column == 3) {
			thematic.setActive(CATEvent.INFO, state);
		}
		if (column == 4) {
			thematic.setActive(CATEvent.STATS, state);
		}
	}

	public String getImage(int row, int column) {
		return "";
	}

	public String getLink(int row, int column) {
		return (null);
	}

	public boolean getState(String key, int column) {

		int row = Integer.parseInt(key);

		CATEventThematics thematic;
		thematic = CATEventManager.getThematics(_ThematicsTable.getSession().getEnv(),
				(String) _thematics.elementAt(row));

		if (column == 0) {
			return thematic.isActive();
		}

		if (column == 1) {
			return thematic.isActive(CATEvent.ERROR);
		}
		if (column == 2) {
			return thematic.isActive(CATEvent.WARNING);
		}
		if (column == 3) {
			return thematic.isActive(CATEvent.INFO);
		}
		if (column == 4) {
			return thematic.isActive(CATEvent.STATS);
		}
		// Columns outside 0 to 4 read as unchecked.
		return (false);
	}

	/**
	 * Titles are fixed strings, unlike the NLS lookups in the environment tables.
	 */
	public String getColumnTitle(int column) {
		if (column == 0) {
			return "Name";
		}
		if (column == 1) {
			return "ERROR";
		}
		if (column == 2) {
			return "WARNING";
		}
		if (column == 3) {
			return "INFO";
		}
		if (column == 4) {
			return "STATS";
		}
		return "";
	}

	/**
	 * Column 0 is text and the rest are checkboxes, matching the flag columns in getState and
	 * setState.
	 */
	public int getType(String key, int column) {
		if (column == 0)
			return 0; // text field
		return 2; // checkbox
	}

	public void getKeys(int start, String[] indexes) {
		// Keys are consecutive row numbers; start 3 with a two-slot array gives "3" and "4".
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = Integer.toString(i + start);
		}
	}

	public CATMenuModel getContextualMenu(int row, int column) {
		return (_menu);
	}

}
