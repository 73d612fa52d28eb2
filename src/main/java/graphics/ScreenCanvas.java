/*
 * Canvas that hosts a ScreenHost. It switches to full-screen mode when a screen is attached and
 * passes paint, key, show and size-change events to it.
 */
package graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import screen.ScreenHost;

public final class ScreenCanvas extends Canvas implements ScreenListener,
		CommandListener
{
	private ScreenHost screen;

	public ScreenCanvas()
	{
		setCommandListener(this);
	}

	public final void setScreen(ScreenHost screen)
	{
		this.screen = screen;

		try
		{
			// Any exception here is swallowed. The screen was stored just above, so it still gets
			// events even without full-screen mode.
			setFullScreenMode(true);
		}
		catch (Exception exception)
		{
			// Ignore
		}
	}

	public final void paint(Graphics g)
	{
		if (this.screen != null)
		{
			this.screen.paint(g);
		}
	}

	public final void keyPressed(int key)
	{
		if (this.screen != null)
		{
			this.screen.keyPressed(key);
		}
	}

	public final void pointerPressed(int x, int y)
	{
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
		if (this.screen != null)
		{
			this.screen.show();
		}
	}

	public final void sizeChanged(int width, int height)
	{
		if (this.screen != null)
		{
			// Keeps the screen's layout matched to the canvas area, which can change when
			// full-screen mode is entered.
			this.screen.setSize(width, height);
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}
}
