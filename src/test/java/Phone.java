import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: starts the MIDlet XMessage once per JVM on MicroEmulator's headless device, as the
 * host does, and presses keys on the game's canvas while its own thread runs the game. The game runs
 * its frames only while the tests wait (see Gate), so what a test reads and presses meets the game
 * between the same two frames however late a busy machine runs the tests' thread.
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
			gate = new Gate();
			gate.display.callSerially(gate);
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
		waitFor("the story", () -> GameScreen.menuPage == 6, 3000);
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

	/** Checks the condition after each frame; the limit is the frames that millis take at FRAME_RATE. */
	static void waitFor(String what, BooleanSupplier condition, long millis) {
		int start = GameCanvas.frameCounter;
		long end = System.currentTimeMillis() + millis; // at boot, before the game's frames
		while (!condition.getAsBoolean()) {
			if (gate == null ? System.currentTimeMillis() > end : GameCanvas.frameCounter - start > millis * FRAME_RATE / 1000)
				throw new AssertionError("timed out waiting for " + what);
			if (gate == null)
				sleep(20);
			else
				frames(1);
		}
	}

	/** Lets the game run n more frames. */
	static void frames(int n) {
		Step step = new Step(GameCanvas.frameCounter + n);
		gate.next = step;
		try {
			step.ended.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		gate.acknowledged = true;
		if (step.failure != null)
			throw new AssertionError(step.failure);
	}

	private static Gate gate;

	/** The frame the tests' thread waits for, checked by the gate after each frame. */
	private static final class Step {
		final int end;
		final CountDownLatch ended = new CountDownLatch(1);
		Throwable failure;

		Step(int end) {
			this.end = end;
		}
	}

	/**
	 * Runs on MicroEmulator's event thread once a frame's update has ended and the game thread waits in
	 * serviceRepaints for the frame's paint, which is queued behind the gate. There it ends the tests'
	 * step when its frame has come, and keeps the game waiting while the tests' thread runs; while that
	 * thread waits on anything else (a sleep, a join, a paint of its own), the game runs.
	 */
	private static final class Gate implements Runnable {
		final Thread tests = Thread.currentThread();
		final Display display = Display.getDisplay(GameCanvas.midlet);
		final EventDispatcher dispatcher;
		final Field paintDue;
		volatile Step next;
		volatile boolean acknowledged = true;

		Gate() {
			try {
				Field field = Display.class.getDeclaredField("eventDispatcher");
				field.setAccessible(true);
				dispatcher = (EventDispatcher) field.get(display);
				paintDue = EventDispatcher.class.getDeclaredField("scheduledPaintEvent");
				paintDue.setAccessible(true);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		private boolean waitsForPaint(Thread game) throws IllegalAccessException {
			synchronized (dispatcher) {
				return game.getState() == Thread.State.WAITING && paintDue.get(dispatcher) != null;
			}
		}

		public void run() {
			Thread game = XMessage.gameThread;
			long stalled = System.currentTimeMillis() + 10000;
			try {
				while (game.isAlive() && XMessage.canvas.isShown() && !waitsForPaint(game)) {
					if (System.currentTimeMillis() > stalled && next != null)
						end(new AssertionError("the game ran no frame for 10 s"));
					sleep(1);
				}
				while (true) {
					Step step = next;
					if (step == null) {
						if (acknowledged && tests.getState() != Thread.State.RUNNABLE && next == null)
							break; // the tests' thread waits on something else: the game runs
						sleep(1);
					} else if (!game.isAlive())
						end(new AssertionError("the game thread has ended"));
					else if (GameCanvas.frameCounter - step.end >= 0)
						end(null);
					else
						break;
				}
			} catch (Throwable e) {
				end(e);
			}
			if (!game.isAlive() || !XMessage.canvas.isShown())
				sleep(1); // no paint to wait for
			display.callSerially(this); // after this frame's paint and the next frame's update
		}

		private void end(Throwable failure) {
			Step step = next;
			if (step == null)
				return;
			step.failure = failure;
			next = null;
			acknowledged = false;
			step.ended.countDown();
		}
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
