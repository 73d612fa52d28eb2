/*
 * Implements FileAccessBase on a vendor file API, passing each call to one FileConnection stored
 * by open. Call open before any method other than listRoots.
 */
package file;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public final class SiemensFileAccess extends FileAccessBase
{
	/**
	 * Null until open succeeds, and replaced by each later call to open.
	 */
	FileConnection connection;

	public final Enumeration listRoots()
	{
		// The vendor registry already returns an Enumeration, so no array copying is needed.
		return FileSystemRegistry.listRoots();
	}

	public final void open(String url) throws IOException
	{
		// The cast throws ClassCastException if the URL does not yield a file connection of the
		// vendor type.
		connection = (FileConnection) Connector.open(url);
	}

	public final String getUrl()
	{
		return connection.getURL();
	}

	public final Enumeration listEntries() throws IOException
	{
		return connection.list();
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
