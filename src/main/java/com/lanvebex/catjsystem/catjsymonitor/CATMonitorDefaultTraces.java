/*
 * Reads a trace configuration file and turns each line into a SET command for CATMonitorManager,
 * then offers itself as the listener that receives trace output, which it prints to standard
 * output. Nothing happens if the file is missing or unreadable, and any read error is only
 * reported.
 */
package com.lanvebex.catjsystem.catjsymonitor;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

public class CATMonitorDefaultTraces
	implements CATIMonitorListener, CATIMonitorConstants
{
	protected CATMonitorDefaultTraces()
	{
	}

	protected void initTraces(String filename)
	{
		try
		{
			File file = new File(filename);
			if (file.exists() && file.canRead())
			{
				FileInputStream 	inputStream = new FileInputStream(file);
				byte[]				buffer = new byte[inputStream.available()];

				inputStream.read(buffer);
				inputStream.close();
				StringTokenizer		tokenizer = new StringTokenizer(new String(buffer),"\n");

				while (tokenizer.hasMoreTokens())
				{
					String		strLine = tokenizer.nextToken().trim();

					// Skip comments
					if (strLine.length() > 0 && !strLine.startsWith("//"))
					{
						int		level = 0;

						// A line holds a trace name, optionally followed by a space and a level:
						// "Foo 3" becomes "SET Foo true 3 false false", a bare "Foo" keeps level
						// 0, and a non-numeric level such as "Foo x" becomes 99.
						int		pos = strLine.indexOf(' ');
						if (pos != -1)
						{
							String	strLevel = strLine.substring(pos+1);
							strLine = strLine.substring(0,pos);
							try
							{
								level = Integer.parseInt(strLevel);
							}
							catch (NumberFormatException e)
							{
								level = 99;
							}
						}
						System.out.println("CATMonitorDefaultTraces: activating " + strLine + " at level " + level);
						CATMonitorManager.executeCommand(this,"SET " + strLine + " true " + level + " false false");
					}
				}

				CATMonitorManager.addExternalListenerIfNoListener(this);
			}
		}
		catch (Exception e)
		{
			System.err.println("CATMonitorDefaultTraces: access error on file " + filename);
			e.printStackTrace();
		}
	}

	/**
	* write the responses to the external client. Called by an external tool or by the internal sample.
	*/
	public void writeToClient(String response)
	{
		// Uses print rather than println because formatted trace messages already end with a
		// newline.
		System.out.print(response);
	}
}
