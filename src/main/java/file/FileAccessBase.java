/*
 * Default implementation of the file access operations, overridden by each platform subclass. Used
 * as is, it opens nothing, reports any file as existing with size zero, and returns null for
 * roots, entries, URL and streams.
 */
package file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class FileAccessBase
{
	public Enumeration listRoots()
	{
		return null;
	}

	public void open(String url) throws IOException
	{
	}

	public String getUrl()
	{
		return null;
	}

	public Enumeration listEntries() throws IOException
	{
		return null;
	}

	public boolean exists()
	{
		return true;
	}

	public long getFileSize() throws IOException
	{
		return 0L;
	}

	public OutputStream openOutputStream() throws IOException
	{
		return null;
	}

	public InputStream openInputStream() throws IOException
	{
		return null;
	}

	public void create() throws IOException
	{
	}

	public void close() throws IOException
	{
	}
}
