/*
 * Standard MIDP canvas that forwards paint, key and show events to its ScreenHost once setScreen
 * has been called. It drops those events before then.
 */
package graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import screen.ScreenHost;

public final class PlainCanvas extends Canvas implements CommandListener,
		ScreenListener
{
	private ScreenHost screen;

	public PlainCanvas()
	{
		// Because the canvas registers itself, any command on it reaches the empty commandAction
		// and is ignored.
		setCommandListener(this);
	}

	public final void setScreen(ScreenHost screen)
	{
		this.screen = screen;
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
		// Lets the screen refresh each time the canvas becomes visible.
		if (this.screen != null)
		{
			this.screen.show();
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}
}
