import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet XMessage once per JVM on MicroEmulator's headless device, as the
 * host does, and presses keys on the game's canvas while its own thread runs the game.
 */
final class Phone {
	/** Frames per second for the tests; the game's rules count frames, not time. */
	static final int FRAME_RATE = 40;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static GameScreen boot() {
		if (XMessage.canvas == null) {
			Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "XMessage"}));
			host.setDaemon(true);
			host.start();
			waitFor("the MIDlet on screen", () -> XMessage.canvas != null && XMessage.canvas.isShown(), 20000);
			GameCanvas.setFrameRate(FRAME_RATE);
		}
		return XMessage.canvas;
	}

	/** Boots and answers the sound prompt with the left soft key (sound on). */
	static GameScreen title() {
		boot();
		waitFor("the sound prompt", () -> GameScreen.gameState == 0 && GameScreen.splashState == 1, 20000);
		press(LEFT_SOFT);
		waitFor("the title menu", () -> GameScreen.gameState == 2, 20000);
		frames(3);
		return XMessage.canvas;
	}

	/** From the title list: 新的开始, 是, then the right soft key skips the story; returns in play. */
	static void newGame() {
		while (GameScreen.cmdAction != 0)
			press(LEFT);
		press(FIRE);
		frames(10);
		press(FIRE);
		frames(10);
		press(RIGHT_SOFT);
		waitFor("play", () -> GameScreen.gameState == 8, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits until the game thread has run n more frames. */
	static void frames(int n) {
		int end = GameCanvas.frameCounter + n;
		waitFor(n + " frames", () -> GameCanvas.frameCounter - end >= 0, 2000L + 200L * n);
	}

	/** Presses and releases a key, leaving the game two frames to read it. */
	static void press(int keyCode) {
		hold(keyCode, 2);
	}

	static void hold(int keyCode, int frames) {
		XMessage.canvas.keyPressed(keyCode);
		frames(frames);
		XMessage.canvas.keyReleased(keyCode);
		frames(1);
	}

	static void keys(int... codes) {
		for (int code : codes)
			press(code);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static final int KEY_2 = Canvas.KEY_NUM2, KEY_5 = Canvas.KEY_NUM5, KEY_8 = Canvas.KEY_NUM8;
}
