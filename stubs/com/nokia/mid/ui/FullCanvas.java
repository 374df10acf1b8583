package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia UI's FullCanvas, which no registry serves: a MIDP 2.0 canvas that switches
 * itself to full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
