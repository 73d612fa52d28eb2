/*
 * Full-screen canvas from a vendor UI library that forwards painting, key presses and show events
 * to its ScreenHost. Pointer and hide events are ignored.
 */
package graphics;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import screen.ScreenHost;

public final class FullScreenCanvas extends FullCanvas implements
		ScreenListener
{
	private ScreenHost screen;

	public final void setScreen(ScreenHost screen)
	{
		this.screen = screen;
	}

	public final void paint(Graphics g)
	{
		// Until a screen is attached, nothing is painted.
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
}
