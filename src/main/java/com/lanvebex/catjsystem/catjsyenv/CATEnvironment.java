package com.lanvebex.catjsystem.catjsyenv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A named set of variables. Each environment is the file <code>&lt;name&gt;.env</code> in the
 * folder named by the system property CATEnvironmentPath (default "install/env", relative to the
 * working directory). The file holds one <code>variable=value</code> per line, split at the first
 * "="; lines starting with "#" and lines without "=" are skipped. Values are taken as written,
 * with no escapes.
 */
public class CATEnvironment
{
    /**
     * Loads the environment.
     * @param name name of the environment
     * @throws CATEnvException when no such environment exists or it cannot be read
     */
    public CATEnvironment(String name) throws CATEnvException
    {
        if (name == null)
            throw new CATEnvException("No environment name given");
        _name = name;
        File file = getFile(name);
        if (!file.isFile())
            throw new CATEnvException("Environment [" + name + "] not found: " + file.getAbsolutePath());
        try
        {
            readValues(file, _variables);
        }
        catch (IOException e)
        {
            throw new CATEnvException("Environment [" + name + "] cannot be read: " + e);
        }
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Returns the value of a variable, or the default when it is not set.
     */
    public String getValue(String var, String defaultValue)
    {
        String value = (String) _variables.get(var);
        return value == null ? defaultValue : value;
    }

    /**
     * Sets a variable in memory; save writes it.
     */
    public void setValue(String var, String value)
    {
        _variables.put(var, value);
    }

    public void delVariable(String var)
    {
        _variables.remove(var);
    }

    /**
     * The names of the variables, sorted.
     */
    public String[] getVariables()
    {
        return (String[]) _variables.keySet().toArray(new String[0]);
    }

    /**
     * Writes the variables to the environment's file.
     */
    public void save() throws CATEnvException
    {
        try
        {
            writeValues(getFile(_name), _variables);
        }
        catch (IOException e)
        {
            throw new CATEnvException("Environment [" + _name + "] cannot be saved: " + e);
        }
    }

    /**
     * Reads a file of <code>name=value</code> lines into values (an environment's or a setting's).
     */
    public static void readValues(File file, Map values) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0)
                    continue;
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes values to a file as <code>name=value</code> lines, in the map's order.
     */
    public static void writeValues(File file, Map values) throws IOException
    {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        for (Iterator it = values.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            out.println(entry.getKey() + "=" + entry.getValue());
        }
        out.close();
        if (out.checkError())
            throw new IOException("write error");
    }

    /**
     * The names of all environments, sorted; none when the folder does not exist.
     */
    public static String[] getList()
    {
        Vector names = new Vector();
        String[] files = getFolder().list();
        if (files != null)
        {
            java.util.Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].endsWith(SUFFIX))
                    names.addElement(files[i].substring(0, files[i].length() - SUFFIX.length()));
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    private static File getFolder()
    {
        return new File(System.getProperty(FOLDER_PROPERTY, DEFAULT_FOLDER));
    }

    private static File getFile(String name)
    {
        return new File(getFolder(), name + SUFFIX);
    }

    private String _name;
    private TreeMap _variables = new TreeMap();

    private static final String FOLDER_PROPERTY = "CATEnvironmentPath";
    private static final String DEFAULT_FOLDER = "install/env";
    private static final String SUFFIX = ".env";
}
