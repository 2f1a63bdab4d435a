// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The record support of command windows: it writes what is recorded to a plain text file, one
 * line each.
 */
public class CATRecord
{
  CATRecord(File file) throws IOException
  {
    _out = new PrintWriter(new FileWriter(file), true);
  }

  public void recordNewSessionManager()
  {
    write("NewSessionManager");
  }

  public void recordNewStackerSessionManager()
  {
    write("NewStackerSessionManager");
  }

  public void recordActivate(CATDocumentManager window, String command, String document)
  {
    write("Activate " + window.getName() + " command=" + command + " document=" + document);
  }

  public void writeComment(String comment)
  {
    write("# " + comment);
  }

  public void close()
  {
    _out.close();
  }

  void write(String line)
  {
    _out.println(line);
  }

  private PrintWriter _out;
}
