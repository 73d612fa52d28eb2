/*
 * Stand-in for Siemens' file system registry, which no registry serves:
 * hands on to JSR-75's registry.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public final class FileSystemRegistry {

	private FileSystemRegistry() {
	}

	public static Enumeration listRoots() {
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
