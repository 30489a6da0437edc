/*
 * Runs a fixed-rate game loop on its own thread and gives subclasses key input as bit masks,
 * drawing helpers and single-record storage. Each frame of run calls updateKeys, which turns the
 * press stored by keyPressed into pressedMask and tapMask, then the subclass's update, then
 * refreshKeys to advance the held-key latch, and then repaint, where paint sets the shared font
 * and calls render. Key callbacks arrive on the UI thread and write the same static masks that the
 * loop reads, so every instance shares one input state. After shutdown the loop ends and run calls
 * cleanup and then notifyDestroyed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable {
	public static MIDlet		midlet = null;
	public static boolean		leftSoftKeyNormal = true;	// true - use default usage of soft keys; false - swap left and right soft keys
	public static String		playerName = "";
	public static boolean		hidden = false;
	private static int[]		pointerCoords = new int[2];
	private static int			pointerX = -1;
	private static int			pointerY = -1;
	public static int			frameRate = 10;
	/**
	 * Milliseconds per frame, derived from frameRate: 1000 / 10 gives 100 ms.
	 */
	private static long			frameDelay = 1000 / frameRate;
	private static boolean		running = true;
	private static long			frameStartTime = 0;
	private static long			lastSecond = 0;
	public static int			framesThisSecond = 1;
	public static int			frameCounter = 0;
	private static int			savedColor = 0;
	private static int			textColor = 0;
	private static int			lastKeyCode;
	/**
	 * Mask of the latest press, waiting for the next updateKeys; a second press in the same frame
	 * replaces the first.
	 */
	private static int			pendingPressMask;
	/**
	 * ORs in keyState at each press, so a key pressed and released within one frame still reads as
	 * held for that frame.
	 */
	private static int			keyStateLatched;
	private static int			keyState;
	private static boolean		keyCacheValid;
	/**
	 * What isHeld returns for the rest of the frame once getLatchedKeys has run.
	 */
	private static int			keyCacheValue;
	private static int			pressedMask;
	private static int			tapMask;
	private static int			lastTapKey;
	private static int			framesSinceTap;
	public static DirectGraphics directGraphics;
	public static int			storyStage = 0;
	public static byte[][]		stageSubMaps = null;

	/**
	 * Digit, star, pound, -11 and soft-key codes map directly, and some digits also carry a
	 * direction bit: 2 gives 0x41 (0x40 plus up 0x1), 4 adds left 0x4, 6 adds right 0x8, 8 adds
	 * down 0x2, and 5 adds fire 0x100000. Only codes with no direct mapping fall back to
	 * getGameAction, which gives 1, 2, 4 or 8 for the directions and 0x100000 for fire, except
	 * code -10, which gives 0. Any other code gives 0.
	 */
	private int keyCodeToMask(int keyCode) {
		int gameAction;
		int i = 0;
		boolean flag = true;
		switch (keyCode) {
			case Canvas.KEY_NUM0:
				i = 0x10;
				break;
			case Canvas.KEY_NUM1:
				i = 0x20;
				break;
			case Canvas.KEY_NUM2:
				i = 0x41;
				break;
			case Canvas.KEY_NUM3:
				i = 0x80;
				break;
			case Canvas.KEY_NUM4:
				i = 0x104;
				break;
			case Canvas.KEY_NUM5:
				i = 0x100200;
				break;
			case Canvas.KEY_NUM6:
				i = 0x408;
				break;
			case Canvas.KEY_NUM7:
				i = 0x800;
				break;
			case Canvas.KEY_NUM8:
				i = 0x1002;
				break;
			case Canvas.KEY_NUM9:
				i = 0x2000;
				break;
			case Canvas.KEY_STAR:
				i = 0x4000;
				break;
			case Canvas.KEY_POUND:
				i = 0x8000;
				break;
			case -11:
				i = 0x200000;
				break;
			default:
				// soft keys: some devices report the negated key code
				if ((keyCode == MapConfig.leftSoftKeyCode) || (((MapConfig.leftSoftKeyCode == 21) || (MapConfig.leftSoftKeyCode == -21)) && (keyCode == -MapConfig.leftSoftKeyCode)))
					i = 65536;
				else if ((keyCode == MapConfig.rightSoftKeyCode) || (((MapConfig.rightSoftKeyCode == 22) || (MapConfig.rightSoftKeyCode == -22)) && (keyCode == -MapConfig.rightSoftKeyCode)))
					i = 0x20000;
				else
					flag = false;
				break;
		}
		if (!flag) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					gameAction = 1;
					break;
				case Canvas.LEFT:
					gameAction = 4;
					break;
				case Canvas.RIGHT:
					gameAction = 8;
					break;
				case Canvas.DOWN:
					gameAction = 2;
					break;
				case Canvas.FIRE:
					if (keyCode == -10)
						return i;
					gameAction = 0x100000;
					break;
				default:
					return i;
			}
			i |= gameAction;
		}
		return i;
	}

	// Draws text with inline colour markup: [C:RRGGBB] sets a colour, [/C] restores the previous one
	public static void drawColoredText(Graphics g, String s, int x, int y, int anchor, boolean render) {
		int i = 0;
		// The colour at entry is what [/C] restores, so markup does not nest: after two [C:] tags
		// one [/C] goes back to the entry colour.
		savedColor = g.getColor();
		int j = 0;
		for (i = 0; i < s.length(); i++)
			if (s.charAt(i) == '[') {
				String part = s.substring(j, i);
				g.drawString(part, x, y, anchor);
				j = i + 1;
				x += g.getFont().stringWidth(part) + 1;
				i++;
				char c = s.charAt(i);
				// After the i += 2 and i += 6 steps, i points at the closing ']', so j = i + 1
				// starts the next plain run after it and the loop's i++ steps past it. A bad hex
				// value gives black. With render false no colour is applied, so the text keeps the
				// caller's colour.
				if (c == 'C' && s.charAt(i + 1) == ':') {
					i += 2;
					int color = 0;
					try {
						color = Integer.valueOf(s.substring(i, i + 6), 16).intValue();
						i += 6;
					} catch (Exception exception) {
						color = 0;
					}
					if (render) {
						textColor = color;
						g.setColor(textColor);
					}
					j = i + 1;
				} else if (c == '/' && s.charAt(i + 1) == 'C') {
					i += 2;
					if (render)
						g.setColor(savedColor);
					j = i + 1;
				}
			}
		if (j < s.length())
			g.drawString(s.substring(j), x, y, anchor);
	}

	// Uses Nokia DirectGraphics instead of drawRegion when enabled
	public static void drawTransformedRegion(Graphics gfx, Image img, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor) {
		int ox = x_src, oy = y_src, rot = 0, temp;
		if (!MapConfig.useDirectGraphics) {
			gfx.drawRegion(img, x_src, y_src, width, height, transform, x_dst, y_dst, anchor);
			return;
		}
		directGraphics = DirectUtils.getDirectGraphics(gfx);
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		switch (transform) {
			case Sprite.TRANS_ROT90:
				ox = imgHeight - (y_src + height);
				oy = x_src;
				temp = width;
				width = height;
				height = temp;
				// Sprite rotates clockwise and DirectGraphics counter-clockwise, so ROT90 maps to
				// 270. The mirror values 16474 and 8282 are the flips 16384 and 8192 plus 90.
				rot = 270;
				break;
			case Sprite.TRANS_ROT180:
				ox = imgWidth - (x_src + width);
				oy = imgHeight - (y_src + height);
				rot = 180;
				break;
			case Sprite.TRANS_ROT270:
				ox = y_src;
				oy = imgWidth - (x_src + width);
				temp = width;
				width = height;
				height = temp;
				rot = 90;
				break;
			case Sprite.TRANS_MIRROR:
				ox = imgWidth - (x_src + width);
				oy = y_src;
				rot = 8192;
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				ox = y_src;
				oy = x_src;
				temp = width;
				width = height;
				height = temp;
				rot = 16474;
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				ox = x_src;
				oy = imgHeight - (y_src + height);
				rot = 16384;
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				ox = imgHeight - (y_src + height);
				oy = imgWidth - (x_src + width);
				temp = width;
				width = height;
				height = temp;
				rot = 8282;
				break;
			default:
				rot = 0;
				break;
		}
		gfx.setClip(x_dst, y_dst, width, height);
		directGraphics.drawImage(img, x_dst - ox, y_dst - oy, anchor, rot);
	}

	/**
	 * The store keeps one record: the first save adds it and later saves overwrite record 1. Null
	 * data returns false without opening the store. If opening fails, rs stays null, and the
	 * exception from the close in finally is caught and printed, so the method returns false.
	 */
	public static boolean saveRecord(byte[] data, String name) {
		if (data == null) {
			return false;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Opens without creating the store, so a missing store or record prints a trace and returns
	 * null.
	 */
	public static byte[] loadRecord(String name) {
		byte[] b = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			b = rs.getRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	// Per-frame key update; the same key pressed twice within 6 frames counts as a tap
	private static synchronized void updateKeys() {
		// Runs under the class lock that keyPressed also takes, so a press cannot land between
		// copying pendingPressMask and clearing it. Tap example: 5 pressed at frame 10 sets
		// lastTapKey and framesSinceTap = 0. Pressed again at frame 14, framesSinceTap has grown
		// to 4, which is under 6, so tapMask is set for that frame only. lastTapKey is cleared, so
		// a third press starts a new pair.
		lastKeyCode = 0;
		pressedMask = pendingPressMask;
		pendingPressMask = 0;
		keyCacheValid = false;
		framesSinceTap++;
		if (pressedMask != 0) {
			if (lastTapKey != 0 && framesSinceTap < 6 && lastTapKey == pressedMask) {
				tapMask = pressedMask;
				lastTapKey = 0;
			} else {
				framesSinceTap = 0;
				tapMask = 0;
				lastTapKey = pressedMask;
			}
		} else if (tapMask != 0) {
			tapMask = 0;
		}
		clearPointer();
	}

	/**
	 * The first call in a frame returns the latch built since the previous call and restarts it
	 * from the keys still down. Later calls in the same frame return the cached value.
	 */
	private static final int getLatchedKeys() {
		if (!keyCacheValid) {
			keyCacheValue = keyStateLatched;
			keyStateLatched = keyState;
			keyCacheValid = true;
		}
		return keyCacheValue;
	}

	private static final void clearPointer() {
		pointerX = -1;
		pointerY = -1;
	}

	/**
	 * Called after update, so the latch advances even in frames where update never calls isHeld.
	 */
	private static void refreshKeys() {
		getLatchedKeys();
	}

	public static boolean isPressed(int keyMask) {
		return (pressedMask & keyMask) != 0;
	}

	public static boolean isTapped(int keyMask) {
		return (tapMask & keyMask) != 0;
	}

	public static boolean isHeld(int keyMask) {
		return (getLatchedKeys() & keyMask) != 0;
	}

	/**
	 * leftSoftKeyNormal decides which soft key confirms (65536 left, 131072 right), and the fire
	 * bit 1048576 confirms in either setting. Cancel likewise takes the other soft key or 2097152,
	 * the bit of key code -11.
	 */
	public static boolean isConfirmPressed() {
		return (leftSoftKeyNormal && isPressed(65536)) || (!leftSoftKeyNormal && isPressed(131072))
				|| isPressed(1048576);
	}

	public static boolean isCancelPressed() {
		return (leftSoftKeyNormal && isPressed(131072)) || (!leftSoftKeyNormal && isPressed(65536))
				|| isPressed(2097152);
	}

	public static void setFrameRate(int fr) {
		frameRate = fr;
		frameDelay = 1000 / frameRate;
	}

	/**
	 * Rows hold map id/sub-map byte pairs, one row per story stage. Only ids from -128 to 127 can
	 * match, and an id not found gives -1.
	 */
	public static byte stageSubMap(int mapId) {
		int result = -1;
		// stageSubMaps must be set and have a row for storyStage. Example: row {3, 1, 7, 2} with
		// mapId 7 gives 2.
		byte[] pairs = stageSubMaps[storyStage];
		for (int i = 0; i < pairs.length; i += 2)
			if (mapId == pairs[i]) {
				result = pairs[i + 1];
				break;
			}
		return (byte) result;
	}

	public abstract void onMapLoaded();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void prepareMapChange(boolean immediate);

	public static void shutdown() {
		running = false;
	}

	public boolean runSceneCommand(byte command) {
		return true;
	}

	public void drawCursor(Graphics g) {
		// Adding frameCounter & 1 moves the arrow down one pixel on every other frame.
		ScreenTransition.drawArrow(g, MapConfig.screenWidth - 6, MapConfig.screenHeight - 3 + (frameCounter & 1), 4, 0, 0xffffff);
	}

	public abstract void cleanup();

	public void drawLoading(Graphics g) {
		g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
		// The text is drawn only in BLACK_SCREEN mode, raised above the centre line by gap plus
		// fontHeight.
		if (ScreenTransition.getMode() == ScreenTransition.BLACK_SCREEN) {
			g.setColor(0xffffff);
			g.drawString("\u8f7d\u5165\u4e2d...", MapConfig.screenWidth >> 1, (MapConfig.screenHeight >> 1) - (ScreenTransition.gap + ScreenTransition.fontHeight),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawSpeaker(Graphics g, byte side, int y, byte speaker) {
	}

	public int getMapMarkerColor() {
		return -1;
	}

	public void hideNotify() {
		// Clears key state so no bit set before the visibility change stays set afterwards;
		// showNotify does the same.
		hidden = true;
		resetKeys();
	}

	protected void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		int mask = keyCodeToMask(keyCode);
		keyState |= mask;
		// Taken with the lock that updateKeys holds while it copies and clears the press.
		synchronized (GameCanvas.class) {
			pendingPressMask = mask;
		}
		// Lets isHeld see presses shorter than a frame.
		keyStateLatched |= keyState;
	}

	protected void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		// Keys share bits, so releasing 2 clears up bit 0x1 even while a key mapped to UP is still
		// down.
		keyState &= ~mask;
	}

	public static boolean anyPressed() {
		return pressedMask != 0;
	}

	public static final void resetKeys() {
		pressedMask = 0;
		keyStateLatched = 0;
		lastKeyCode = 0;
		pendingPressMask = 0;
		keyState = 0;
		keyCacheValid = false;
		keyCacheValue = 0;
		pointerCoords[0] = 0;
		pointerCoords[1] = 0;
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * The inner panel is inset 3 px at left and right, 5 px at the top and 3 px at the bottom: w =
	 * 100, h = 40 gives 94 by 32 at (x + 3, y + 5).
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
		g.setColor(0x907048);
		g.fillRect(x, y, w, h);
		g.setColor(0xD8C8A0);
		g.fillRect(x + 3, y + 5, w - 6, h - 8);
	}

	public void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0xB89868);
		// The shadow pass has render false, so markup colours don't apply and the shadow stays in
		// one colour under the main text.
		drawColoredText(g, text, x + 1, y + 1, anchor, false);
		g.setColor(0x583808);
		drawColoredText(g, text, x, y, anchor, true);
	}

	public GameCanvas(MIDlet midlet) {
		GameCanvas.midlet = midlet;
	}

	public void paint(Graphics g) {
		// The font is set before render so subclass drawing and drawColoredText's width math use
		// it.
		g.setFont(ScreenTransition.font);
		render(g);
	}

	protected void pointerDragged(int x, int y) {
		System.out.println("Draggedx = " + x + ", y = " + y);
	}

	protected void pointerPressed(int x, int y) {
		System.out.println("Pressedx = " + x + ", y = " + y);
		// Kept only until the next updateKeys, which sets it back to -1.
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y) {
		System.out.println("Releasedx = " + x + ", y = " + y);
	}

	public void run() {
		// Each frame begins by timing itself. The order is input, then update, then latch advance,
		// then a painted frame that serviceRepaints finishes before timing ends.
		while (running) {
			frameStartTime = System.currentTimeMillis();
			frameCounter++;
			updateKeys();
			update();
			refreshKeys();
			repaint();
			serviceRepaints();
			// framesThisSecond counts the frames of the current wall-clock second and restarts at 1.
			if (lastSecond < frameStartTime / 1000) {
				lastSecond = frameStartTime / 1000;
				framesThisSecond = 1;
			} else {
				framesThisSecond++;
			}
			// Sleeps in 1 ms steps until frameDelay has passed since frame start: at 10 fps, a 30
			// ms frame waits about 70 ms more. A frame longer than frameDelay still sleeps once,
			// and lost time is not made up.
			do {
				try {
					Thread.currentThread().sleep(1);
				} catch (Exception exception) {
				}
			} while (System.currentTimeMillis() - frameStartTime < frameDelay);
		}
		// After shutdown the current frame finishes before cleanup and notifyDestroyed run.
		cleanup();
		midlet.notifyDestroyed();
	}

	public void showNotify() {
		hidden = false;
		resetKeys();
	}
}
