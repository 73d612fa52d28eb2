/*
 * Stand-in for Nokia UI's FullCanvas, which no registry serves: a Canvas
 * that takes the whole screen, done here through MIDP 2.0's full screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException, this stub accepts
 * commands.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
