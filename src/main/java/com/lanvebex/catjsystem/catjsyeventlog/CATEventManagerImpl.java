package com.lanvebex.catjsystem.catjsyeventlog;

import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.jdbc.CATJDBCConnection;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The event log of an environment: the database driver its events are stored through, whether it
 * is active, the activity new thematics get, and the known thematics. save() keeps all of it in the
 * setting class "EventLog.AdminSettings" of the environment, read back when a manager is made:
 * Driver0 to Driver3 (URL, user, password, driver class), Active, DefaultActive, DefaultLevels
 * (bits of the levels), and Active.&lt;thematics&gt; and Levels.&lt;thematics&gt;.
 */
public class CATEventManagerImpl
{
    public CATEventManagerImpl(CATEnvironment env)
    {
        _env = env;
        _setting = new CATSetting(env, true);
        try
        {
            Vector driver = new Vector();
            String field;
            while (driver.size() < 4 && (field = _setting.getString(SETTING, "Driver" + driver.size(), null)) != null)
                driver.addElement(field);
            if (driver.size() > 0)
            {
                _driver = new String[driver.size()];
                driver.copyInto(_driver);
            }
            _active = _setting.getBoolean(SETTING, "Active", false);
            _defaultActive = _setting.getBoolean(SETTING, "DefaultActive", true);
            _defaultLevels = _setting.getInt(SETTING, "DefaultLevels", ALL_LEVELS);
            CATSetting.CATAttribute[] attributes = _setting.getAttributes(SETTING);
            for (int i = 0; i < attributes.length; i++)
                if (attributes[i]._name.startsWith(LEVELS))
                {
                    String name = attributes[i]._name.substring(LEVELS.length());
                    _thematics.put(name, new CATEventThematics(name,
                            _setting.getBoolean(SETTING, ACTIVE + name, _defaultActive),
                            _setting.getInt(SETTING, LEVELS + name, _defaultLevels)));
                }
        }
        catch (CATSettingException e)
        {
            e.printStackTrace();
        }
    }

    /** URL, then user, password and driver class as far as they are set; null when none is. */
    public String[] getConnectionDriver()
    {
        return _driver;
    }

    public synchronized void setConnectionDriver(String[] driver)
    {
        _driver = driver;
        _connectionName = null;
    }

    /**
     * The persistency connection of the driver, created on first use; null while no driver is set
     * or when it cannot be created.
     */
    public synchronized String getConnectionName()
    {
        if (_driver == null)
            return null;
        if (_connectionName == null)
        {
            String name = "CATEventLog." + _env.getName();
            String[] params = new String[_driver.length + 1];
            params[0] = CATJDBCConnection.class.getName();
            System.arraycopy(_driver, 0, params, 1, _driver.length);
            try
            {
                CATPersistencyManager.createInstance(name, params);
                _connectionName = name;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return _connectionName;
    }

    public boolean isActive()
    {
        return _active;
    }

    public void setActive(boolean state)
    {
        _active = state;
    }

    /** Whether new thematics are active. */
    public boolean getDefaultThematicsGlobalActivity()
    {
        return _defaultActive;
    }

    public void setDefaultThematicsGlobalActivity(boolean state)
    {
        _defaultActive = state;
    }

    /** Whether new thematics are active for the level. */
    public boolean getDefaultThematicsActivity(int level)
    {
        return (_defaultLevels & level) != 0;
    }

    public void setDefaultThematicsActivity(int level, boolean state)
    {
        _defaultLevels = state ? _defaultLevels | level : _defaultLevels & ~level;
    }

    /** The known thematics (CATEventThematics). */
    public Enumeration getThematics()
    {
        return _thematics.elements();
    }

    /** The thematics of that name; a new one gets the default activity. */
    public synchronized CATEventThematics getThematics(String name)
    {
        CATEventThematics thematics = (CATEventThematics) _thematics.get(name);
        if (thematics == null)
        {
            thematics = new CATEventThematics(name, _defaultActive, _defaultLevels);
            _thematics.put(name, thematics);
        }
        return thematics;
    }

    /** Writes all of it to the environment's settings. */
    public synchronized void save()
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                if (_driver != null && i < _driver.length)
                    _setting.setString(SETTING, "Driver" + i, _driver[i], 0);
                else
                    _setting.delete(SETTING, "Driver" + i, 0);
            }
            _setting.setBoolean(SETTING, "Active", _active, 0);
            _setting.setBoolean(SETTING, "DefaultActive", _defaultActive, 0);
            _setting.setInt(SETTING, "DefaultLevels", _defaultLevels, 0);
            for (Enumeration e = _thematics.elements(); e.hasMoreElements();)
            {
                CATEventThematics thematics = (CATEventThematics) e.nextElement();
                _setting.setBoolean(SETTING, ACTIVE + thematics.getName(), thematics.isActive(), 0);
                _setting.setInt(SETTING, LEVELS + thematics.getName(), thematics.getLevels(), 0);
            }
            _setting.saveRepo(SETTING);
        }
        catch (CATSettingException e)
        {
            e.printStackTrace();
        }
    }

    private CATEnvironment _env;
    private CATSetting _setting;
    private String[] _driver = null;
    private String _connectionName = null;
    private boolean _active;
    private boolean _defaultActive;
    private int _defaultLevels;
    private Hashtable _thematics = new Hashtable();

    private static final String SETTING = "EventLog.AdminSettings";
    private static final String ACTIVE = "Active.";
    private static final String LEVELS = "Levels.";
    private static final int ALL_LEVELS = CATEvent.ERROR | CATEvent.INFO | CATEvent.WARNING | CATEvent.STATS;
}
