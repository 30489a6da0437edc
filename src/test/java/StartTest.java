import static org.junit.Assert.*;

import org.junit.Test;

/** The start: the host creates the MIDlet, the game thread reaches the sound prompt and the title. */
public class StartTest {
	@Test
	public void soundPromptThenTitleMenu() {
		Phone.title();
		assertEquals(0, GameScreen.menuPage);
		assertTrue(GameScreen.volume > 0);
	}
}
