package com.lanvebex.catjsystem;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File lookups over path lists, and small helpers.
 */
public class CATUtilities
{
    /**
     * Names, without the suffix, of the files <entry>/<subfolder>/*<suffix> over a
     * File.pathSeparator list. A name found under several entries is given once.
     */
    public static String[] searchFileNames(String pathList, String subfolder, String suffix)
    {
        Vector names = new Vector();
        StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);
        while (st.hasMoreTokens())
        {
            String[] files = new File(st.nextToken(), subfolder).list();
            if (files == null)
                continue;
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                if (!files[i].endsWith(suffix))
                    continue;
                String name = files[i].substring(0, files[i].length() - suffix.length());
                if (!names.contains(name))
                    names.addElement(name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * The first <entry>/<relativePath> that exists over a File.pathSeparator list, else null.
     */
    public static File searchFile(String pathList, String relativePath)
    {
        StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);
        while (st.hasMoreTokens())
        {
            File file = new File(st.nextToken(), relativePath);
            if (file.exists())
                return file;
        }
        return null;
    }

    /**
     * Sorts a Vector of strings in place.
     */
    public static void sort(Vector strings)
    {
        Collections.sort(strings);
    }

    public static boolean isInServer()
    {
        return _inServer;
    }

    public static void setInServer(boolean inServer)
    {
        _inServer = inServer;
    }

    private static boolean _inServer = false;
}
