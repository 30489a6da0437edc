// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves.
// Only the member the game calls (GameCanvas.drawTransformedRegion).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	// manipulation: 0, 90, 180, 270 (counter-clockwise turns), 8192 and 16384 (horizontal and
	// vertical flip), 8282 and 16474 (a flip with a 90 degree turn)
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
