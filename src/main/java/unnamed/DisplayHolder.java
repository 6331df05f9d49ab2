/*
 * Static holder for one Display; getColor returns 0 until setDisplay stores a non-null Display.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class DisplayHolder {
	
	private static Display display;
	
	public static void setDisplay(final Display aDisplay)
	{
		display = aDisplay;
	}
	
	public static int getColor(final int type)
	{
	    if (display == null) {
	        return 0;
	    }
		return display.getColor(type);
	}
}
