/*
 * Tests the title menu's entries on one booted game, pressing keys as a player would. The sound
 * prompt is answered with sound off, so the music and volume checks start from silence. choose
 * moves the selection with RIGHT until menuEntry matches, confirms with FIRE and lets three frames
 * pass. The tests run in name order, so the exit test, which ends the game thread, runs last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's entries, used through the game's own key handling; each returns to the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void start() {
		Phone.boot();
		Phone.waitFor("the sound prompt", () -> GameScreen.gameState == 0 && GameScreen.splashState == 1, 20000);
		// With sound off, the title music stays pending in pausedMusicId until the volume test
		// turns sound on.
		Phone.press(Phone.RIGHT_SOFT); // sound off
		Phone.waitFor("the title menu", () -> GameScreen.gameState == 2, 20000);
		Phone.frames(3);
	}

	private static void choose(int entry) {
		select(entry);
		Phone.press(Phone.FIRE);
		Phone.frames(3);
	}

	private static void select(int entry) {
		// Capping the loop at six presses makes a missing entry fail the assert below instead of
		// looping forever.
		for (int i = 0; i < 6 && GameScreen.menuEntry != entry; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(entry, GameScreen.menuEntry);
	}

	@Test
	public void continueWithoutSaveShowsNoticeUntilAKey() {
		choose(1);
		assertEquals(5, GameScreen.menuPage);
		assertEquals(GameData.confirmPrompts[1], MenuScreen.primaryLines[0]);
		Phone.frames(10);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the list", () -> GameScreen.menuPage == 0, 3000);
	}

	@Test
	public void helpScrollsWithTwoAndEightAndBackReturns() {
		choose(3);
		assertEquals(1, GameScreen.menuPage);
		Phone.waitFor("the help text", () -> GameScreen.canScrollDown, 2000);
		for (int i = 0; i < 40 && GameScreen.canScrollDown; i++)
			Phone.press(Phone.KEY_8);
		int bottom = GameScreen.messageTopLine;
		assertTrue(bottom > 0);
		Phone.press(Phone.KEY_8);
		assertEquals("stops at the last line", bottom, GameScreen.messageTopLine);
		Phone.press(Phone.KEY_2);
		// KEY_2 scrolls back exactly one line from the bottom.
		assertEquals(bottom - 1, GameScreen.messageTopLine);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuPage);
	}

	@Test
	public void titleMusicWaitsForSoundAndVolumeIsClamped() {
		assertEquals("title music kept for when sound comes on", 0, GameScreen.pausedMusicId);
		choose(2);
		assertEquals(2, GameScreen.menuPage);
		Phone.press(Phone.LEFT);
		assertEquals(0, GameScreen.volume);
		Phone.press(Phone.RIGHT);
		// One press from 0 gives 10, so each step is 10, and the ten further presses would reach
		// 110 but stop at the limit of 100.
		assertEquals(10, GameScreen.volume);
		assertEquals("title music resumed", -1, GameScreen.pausedMusicId);
		for (int i = 0; i < 10; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(100, GameScreen.volume);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuPage);
	}

	@Test
	public void cheatCodeMakesThePlayerInvincible() {
		assertFalse(GameScreen.invincible);
		// This key sequence, pressed on the title list, turns invincibility on.
		Phone.keys(Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
		assertTrue(GameScreen.invincible);
	}

	@Test
	public void zExitEndsTheGameLoop() throws InterruptedException {
		select(5);
		// The key is never released because the game thread ends, and join waits up to five
		// seconds for that.
		XMessage.canvas.keyPressed(Phone.FIRE);
		XMessage.gameThread.join(5000);
		assertFalse(XMessage.gameThread.isAlive());
	}
}
