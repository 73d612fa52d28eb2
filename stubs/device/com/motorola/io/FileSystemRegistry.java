/*
 * Stand-in for Motorola's file system registry, which no registry serves:
 * hands on to JSR-75's registry and gives its roots as a String[].
 */
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public final class FileSystemRegistry {

	private FileSystemRegistry() {
	}

	public static String[] listRoots() {
		Vector roots = new Vector();
		Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			roots.addElement(e.nextElement());
		}
		String[] result = new String[roots.size()];
		roots.copyInto(result);
		return result;
	}
}
