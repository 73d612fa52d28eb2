/*
 * Stand-in for Motorola's file API, which no registry serves: the members
 * that file.FileAccess calls, as on the device (list() gives a String[]).
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

	String getURL();

	String[] list() throws IOException;

	boolean exists();

	long fileSize() throws IOException;

	OutputStream openOutputStream() throws IOException;

	InputStream openInputStream() throws IOException;

	void create() throws IOException;
}
