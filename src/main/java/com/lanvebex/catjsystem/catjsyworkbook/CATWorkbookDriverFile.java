/*
 * Lists the workbooks stored in one directory, where every entry whose name ends with SUFFIX
 * counts as a workbook and is reported by its name with the suffix removed.
 */
package com.lanvebex.catjsystem.catjsyworkbook;

import java.io.File;
import java.util.Vector;

public class CATWorkbookDriverFile implements CATIWorkbookDriver
{

  /**
   * Constructor for directory
   */
  public CATWorkbookDriverFile(File directory)
  {
    _directory = directory;
  }


  /**
   * The list of workbooks of repository
   */
  public String[] getList() 
  {
    // A path that does not exist or is a plain file yields an empty array, not null.
    if(_directory.isDirectory())
    {
      String[] allEntries = _directory.list();
      Vector workbooks = new Vector();
      for(int i=0;i<allEntries.length;i++)
      {
        // The match is case-sensitive, so an entry ending in a differently cased suffix is not
        // listed.
        if(allEntries[i].endsWith(SUFFIX))
        {
          // The suffix is cut off by length, so for example "Budget.XMLWorkbook" becomes "Budget".
          workbooks.addElement(allEntries[i].substring(0,allEntries[i].length()-SUFFIX.length()));
        }
      }
      // The names are copied in the order that File.list returned them, and that order is not
      // specified.
      String result[] = new String[workbooks.size()];
      for(int i=0;i<workbooks.size();i++)
      {
        result[i] = (String)workbooks.elementAt(i);
      }
      return result;
    }else
    {
      return new String[0];
    }
  }
  public byte[] get(String workbookName)
  {
    return null;
  }


  public boolean set( 
                     String workbookName,
                     byte workbookContents[]
                    )
  { 
    return false;
  }


  public void delete(String workbookName)
  {
  }

  private File     _directory   = null;
  private static final String SUFFIX = ".XMLWorkbook";

}
