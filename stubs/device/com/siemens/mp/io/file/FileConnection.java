/*
 * Stand-in for Siemens' file API, which no registry serves: it has the
 * members of JSR-75's FileConnection, so it hands on to that type.
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
