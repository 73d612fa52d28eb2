/*
 * Adapts a vendor FileConnection API to the FileAccessBase methods. A caller lists roots, calls
 * open with a URL, then works through the one stored connection. Every method except listRoots
 * needs open to have succeeded first.
 */
package file;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class FileAccess extends FileAccessBase
{
	/**
	 * Null until open succeeds, so calling other methods first throws NullPointerException.
	 */
	FileConnection connection;

	public final Enumeration listRoots()
	{
		Vector roots = new Vector();
		// The registry returns an array. Copying it into a Vector, in array order, lets the method
		// return the Enumeration the base class declares.
		String[] rootArray = FileSystemRegistry.listRoots();

		for (int index = 0; index < rootArray.length; ++index)
		{
			roots.addElement(rootArray[index]);
		}

		return roots.elements();
	}

	public final void open(String url) throws IOException
	{
		connection = (FileConnection) Connector.open(url);
	}

	public final String getUrl()
	{
		return connection.getURL();
	}

	public final Enumeration listEntries() throws IOException
	{
		Vector entries = new Vector();
		// Same array-to-Enumeration copy as listRoots, here for the entries of the opened
		// connection.
		String[] entryArray = connection.list();

		for (int index = 0; index < entryArray.length; ++index)
		{
			entries.addElement(entryArray[index]);
		}

		return entries.elements();
	}

	public final boolean exists()
	{
		return connection.exists();
	}

	public final long getFileSize() throws IOException
	{
		return connection.fileSize();
	}

	public final OutputStream openOutputStream() throws IOException
	{
		return connection.openOutputStream();
	}

	public final InputStream openInputStream() throws IOException
	{
		return connection.openInputStream();
	}

	public final void create() throws IOException
	{
		connection.create();
	}

	public final void close() throws IOException
	{
		connection.close();
	}
}
