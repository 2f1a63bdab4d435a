package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named classes of setting values of an environment. Each class is the file
 * <code>&lt;class&gt;.setting</code> in the folder named by the environment variable
 * CATSettingPath, one <code>name=value</code> per line, written like an environment file.
 * Writes are kept in memory until saveRepo writes the class; resetRepo drops them.
 */
public class CATSetting
{
    /**
     * One value of a class, as listed by getAttributes.
     */
    public static class CATAttribute
    {
        public String _name;

        CATAttribute(String name)
        {
            _name = name;
        }
    }

    /**
     * @param env environment naming the settings folder
     * @param forAdmin accepted for the callers; values live in the same place either way
     */
    public CATSetting(CATEnvironment env, boolean forAdmin)
    {
        _env = env;
    }

    public String getString(String dclass, String name, String defaultValue) throws CATSettingException
    {
        String value = getValue(dclass, name);
        return value == null ? defaultValue : value;
    }

    public int getInt(String dclass, String name, int defaultValue) throws CATSettingException
    {
        String value = getValue(dclass, name);
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new CATSettingException(getClass().getName(), CATALOG,
                    dclass + "/" + name + " is not an integer: " + value);
        }
    }

    public boolean getBoolean(String dclass, String name, boolean defaultValue) throws CATSettingException
    {
        String value = getValue(dclass, name);
        return value == null ? defaultValue : value.equals("true");
    }

    public void setString(String dclass, String name, String value, int status) throws CATSettingException
    {
        setAttribute(dclass, name, value, status);
    }

    public void setInt(String dclass, String name, int value, int status) throws CATSettingException
    {
        setAttribute(dclass, name, Integer.valueOf(value), status);
    }

    public void setBoolean(String dclass, String name, boolean value, int status) throws CATSettingException
    {
        setAttribute(dclass, name, Boolean.valueOf(value), status);
    }

    public void delete(String dclass, String name, int status) throws CATSettingException
    {
        setAttribute(dclass, name, null, status);
    }

    /**
     * The names a class holds, saved or not, sorted.
     */
    public CATAttribute[] getAttributes(String dclass) throws CATSettingException
    {
        TreeMap values = getValues(dclass);
        CATAttribute[] result = new CATAttribute[values.size()];
        int i = 0;
        for (Iterator it = values.keySet().iterator(); it.hasNext();)
            result[i++] = new CATAttribute((String) it.next());
        return result;
    }

    /**
     * Writes the class to its file: the saved values with this setting's changes applied.
     */
    public void saveRepo(String dclass) throws CATSettingException
    {
        File folder = getFolder();
        if (folder == null)
            throw new CATSettingException(getClass().getName(), CATALOG,
                    "CATSettingPath not set in environment " + _env.getName());
        _saved.remove(dclass);
        TreeMap values = getValues(dclass);
        folder.mkdirs();
        try
        {
            CATEnvironment.writeValues(new File(folder, dclass + SUFFIX), values);
        }
        catch (IOException e)
        {
            throw new CATSettingException(getClass().getName(), CATALOG,
                    "Setting " + dclass + " cannot be saved: " + e);
        }
        _saved.put(dclass, values);
        _changes.remove(dclass);
    }

    /**
     * Drops the unsaved changes of a class; its values are read again from its file.
     */
    public void resetRepo(String dclass) throws CATSettingException
    {
        _changes.remove(dclass);
        _saved.remove(dclass);
    }

    /**
     * Every write goes through here. A null value deletes the name. The status (callers pass 0)
     * is not stored.
     */
    protected void setAttribute(String dclass, String name, Object value, int status)
    {
        Hashtable changes = (Hashtable) _changes.get(dclass);
        if (changes == null)
        {
            changes = new Hashtable();
            _changes.put(dclass, changes);
        }
        changes.put(name, value == null ? DELETED : value.toString());
    }

    /**
     * Saves every class this setting changed.
     */
    protected void saveAll() throws CATSettingException
    {
        String[] classes = (String[]) _changes.keySet().toArray(new String[0]);
        for (int i = 0; i < classes.length; i++)
            saveRepo(classes[i]);
    }

    /**
     * Drops the unsaved changes of every class.
     */
    protected void resetAll() throws CATSettingException
    {
        _changes.clear();
        _saved.clear();
    }

    private String getValue(String dclass, String name) throws CATSettingException
    {
        return (String) getValues(dclass).get(name);
    }

    /**
     * The values of a class: read from its file (once), with the unsaved changes applied.
     */
    private TreeMap getValues(String dclass) throws CATSettingException
    {
        TreeMap saved = (TreeMap) _saved.get(dclass);
        if (saved == null)
        {
            saved = readFile(dclass);
            _saved.put(dclass, saved);
        }
        TreeMap values = new TreeMap(saved);
        Hashtable changes = (Hashtable) _changes.get(dclass);
        if (changes != null)
        {
            for (Iterator it = changes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() == DELETED)
                    values.remove(entry.getKey());
                else
                    values.put(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }

    private TreeMap readFile(String dclass) throws CATSettingException
    {
        TreeMap values = new TreeMap();
        File folder = getFolder();
        File file = folder == null ? null : new File(folder, dclass + SUFFIX);
        if (file == null || !file.isFile())
            return values;
        try
        {
            CATEnvironment.readValues(file, values);
        }
        catch (IOException e)
        {
            throw new CATSettingException(getClass().getName(), CATALOG,
                    "Setting " + dclass + " cannot be read: " + e);
        }
        return values;
    }

    private File getFolder()
    {
        String path = _env.getValue("CATSettingPath", null);
        return path == null ? null : new File(path);
    }

    private CATEnvironment _env;
    /** Class name to TreeMap of the values read from its file. */
    private Hashtable _saved = new Hashtable();
    /** Class name to Hashtable of unsaved values, DELETED for a deleted name. */
    private Hashtable _changes = new Hashtable();

    private static final String DELETED = new String("<deleted>");
    private static final String SUFFIX = ".setting";
    private static final String CATALOG = "CATJSystem";
}
