package com.lanvebex.catjsystem.catjsyworkbook;

/**
 * A repository of workbooks, each stored under a name.
 */
public interface CATIWorkbookDriver
{
    /** The names of the workbooks of the repository. */
    String[] getList();

    byte[] get(String workbookName);

    boolean set(String workbookName, byte workbookContents[]);

    void delete(String workbookName);
}
