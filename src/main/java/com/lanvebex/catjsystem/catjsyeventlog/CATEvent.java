package com.lanvebex.catjsystem.catjsyeventlog;

import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDate;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnInteger;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnShort;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnString;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnTime;
import com.lanvebex.catjsystem.catjsypersistency.CATJoinTable;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;

import java.util.Vector;

/**
 * The tables events are stored in: the static table (one row per event, its id first), the
 * extension table (any number of key and value rows per event id) and their join.
 */
public class CATEvent
{
    /** Event levels, also the bits of the thematics' level flags. */
    public static final short ERROR = 1;
    public static final short INFO = 2;
    public static final short WARNING = 4;
    public static final short STATS = 8;

    /**
     * A short column whose values have names.
     */
    public static class CATColumnEnum extends CATColumnShort
    {
        public CATColumnEnum(String name, String[] items, short[] values)
        {
            super(name);
            _items = items;
            _values = values;
        }

        /** The value of the item named name, or null when there is none. */
        public Short getValue(String name)
        {
            for (int i = 0; i < _items.length; i++)
                if (_items[i].equals(name))
                    return Short.valueOf(_values[i]);
            return null;
        }

        /** The name of the value, or null when it has none. */
        public String getItem(short value)
        {
            for (int i = 0; i < _values.length; i++)
                if (_values[i] == value)
                    return _items[i];
            return null;
        }

        public String[] getItems()
        {
            return _items;
        }

        private String[] _items;
        private short[] _values;
    }

    public static CATTable getStaticTableDef()
    {
        return _static;
    }

    /** The static column named name, or null. */
    public static CATColumn getStaticColumn(String name)
    {
        return _static.getColumns(new String[] { name })[0];
    }

    public static CATTable getExtensionTableDef()
    {
        return _extension;
    }

    /** The names of the extension table's columns: event id, key, value. */
    public static String[] getExtensionTableFields()
    {
        CATColumn[] columns = _extension.getColumns();
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            names[i] = columns[i].getName();
        return names;
    }

    /** The static table left outer joined to the extension table on the event id. */
    public static CATJoinTable getJoinTableDef()
    {
        return _join;
    }

    /**
     * The keys stored in the extension table of the connection, each once, sorted.
     */
    public static String[] getExtensionFields(String connectionName)
    {
        // Sorted rather than distinct, repeats dropped here.
        String key = _extension.getColumns()[1].getName();
        CATResultSet rs = CATPersistencyManager.getConnection(connectionName).selectExt(_extension, null, null, null,
                new String[] { key }, false, new String[] { key }, null);
        Vector keys = new Vector();
        if (rs != null)
        {
            while (rs.next())
                if (keys.size() == 0 || !keys.lastElement().equals(rs.getString(key)))
                    keys.addElement(rs.getString(key));
            rs.close();
        }
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    private static final CATColumn _id = new CATColumnString("EventID", 64);
    private static final CATColumn _extId = new CATColumnString("EventID", 64);

    private static final CATTable _static = new CATTable("CATEvents", new CATColumn[] {
            _id,
            new CATColumnDate("EventDate"),
            new CATColumnTime("EventTime"),
            new CATColumnString("Thematics", 64),
            new CATColumnEnum("EventLevel", new String[] { "ERROR", "INFO", "WARNING", "STATS" },
                    new short[] { ERROR, INFO, WARNING, STATS }),
            new CATColumnInteger("Code"),
            new CATColumnString("Message", 1024) });

    private static final CATTable _extension = new CATTable("CATEventExtensions", new CATColumn[] {
            _extId,
            new CATColumnString("FieldName", 64),
            new CATColumnString("FieldValue", 1024) });

    private static final CATJoinTable _join = new CATJoinTable("CATEventJoin", new CATTable[] { _static, _extension },
            new CATColumn[][] { { _id, _extId } }, _static, true);
}
