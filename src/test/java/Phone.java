import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet XMessage once per JVM on MicroEmulator's headless device, as the
 * host does, and presses keys on the game's canvas while its own thread runs the game. Keys go down
 * and up between two frames while the game waits, and limits count frames, so a busy machine that runs
 * the tests' thread late neither lengthens a press nor cuts a wait short.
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
		GameCanvas.setFrameRate(FRAME_RATE); // initEngine set 12 at the end of the splash
		frames(3);
		return XMessage.canvas;
	}

	/** From the title (booting if needed): 新的开始, 是, the story skipped with the right soft key; returns in play. */
	static GameScreen newGame() {
		if (GameScreen.gameState != 2)
			title();
		press(FIRE);
		waitFor("the name dialog", () -> MenuScreen.getDialogPhase() == 2, 3000);
		press(FIRE);
		waitFor("the story", () -> GameScreen.animStep_menu == 6, 3000);
		press(RIGHT_SOFT);
		waitFor("the game", () -> GameScreen.gameState == 8, 20000);
		for (int i = 0; i < 100 && !MapScene.isInteractive(); i++)
			press(FIRE); // the opening talk
		waitFor("play", MapScene::isInteractive, 3000);
		return XMessage.canvas;
	}

	/** Waits for the open menu dialog to take input, presses the keys, and lets it blink and close. */
	static void answer(int... keys) {
		waitFor("a dialog", () -> MenuScreen.getDialogPhase() == 2, 3000);
		keys(keys);
		frames(10);
	}

	/** The limit is the frames that millis take at FRAME_RATE; while no frame runs (at boot), millis. */
	static void waitFor(String what, BooleanSupplier condition, long millis) {
		int start = GameCanvas.frameCounter;
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (GameCanvas.frameCounter - start > millis * FRAME_RATE / 1000
					|| GameCanvas.frameCounter == start && System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits until the game thread has run n more frames. */
	static void frames(int n) {
		between(GameCanvas.frameCounter + n, () -> true);
	}

	/**
	 * Runs the step on MicroEmulator's event thread after the update of the given frame, or of the first
	 * one after it, while the game thread waits in serviceRepaints for that frame's paint, queued behind
	 * the step. A step that returns false runs again after the next frame. Returns the frame it ended in.
	 */
	static int between(int frame, BooleanSupplier step) {
		Display display = Display.getDisplay(XMessage.instance);
		CountDownLatch ended = new CountDownLatch(1);
		int[] at = {frame};
		Throwable[] failure = {null};
		display.callSerially(new Runnable() {
			public void run() {
				long end = System.currentTimeMillis() + 2000; // a frame that does not paint does not wait
				while (XMessage.gameThread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
					Phone.sleep(1);
				try {
					if (!XMessage.gameThread.isAlive())
						throw new AssertionError("the game thread has ended");
					if (GameCanvas.frameCounter - at[0] >= 0) {
						if (step.getAsBoolean()) {
							at[0] = GameCanvas.frameCounter;
							ended.countDown();
							return;
						}
						at[0] = GameCanvas.frameCounter + 1;
					}
					display.callSerially(this); // after this frame's paint and the next frame's update
					return;
				} catch (Throwable e) {
					failure[0] = e;
				}
				ended.countDown();
			}
		});
		try {
			ended.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		return at[0];
	}

	/** Presses (down) or releases the key between the given frame, or the first one after it, and the next. */
	static int keyAt(int frame, int keyCode, boolean down) {
		return between(frame, () -> {
			if (down)
				XMessage.canvas.keyPressed(keyCode);
			else
				XMessage.canvas.keyReleased(keyCode);
			return true;
		});
	}

	/** Presses and releases a key, leaving the game two frames to read it. */
	static void press(int keyCode) {
		hold(keyCode, 2);
	}

	static void hold(int keyCode, int frames) {
		keyAt(keyAt(GameCanvas.frameCounter, keyCode, true) + frames, keyCode, false);
		frames(1);
	}

	/** Holds the key until the condition, checked after each frame, holds; it is up before the next frame. */
	static void holdUntil(int keyCode, String what, BooleanSupplier condition, long millis) {
		int pressed = keyAt(GameCanvas.frameCounter, keyCode, true);
		boolean[] met = {false};
		between(pressed + 1, () -> {
			met[0] = condition.getAsBoolean();
			if (!met[0] && GameCanvas.frameCounter - pressed <= millis * FRAME_RATE / 1000)
				return false;
			XMessage.canvas.keyReleased(keyCode);
			return true;
		});
		if (!met[0])
			throw new AssertionError("timed out waiting for " + what);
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
