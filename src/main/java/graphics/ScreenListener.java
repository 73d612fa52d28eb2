/*
 * Common setter through which each canvas is given its ScreenHost.
 */
package graphics;

import screen.ScreenHost;

public interface ScreenListener
{
	void setScreen(ScreenHost screen);
}
