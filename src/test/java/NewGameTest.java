/*
 * Starts a new game from the title and goes through the name dialog twice: a blank name leaves the
 * default name, and a typed one replaces it. It then skips the story and checks that play begins
 * on map 22, submap 1, at tile 11,28. enterName waits for the dialog, chooses to edit, fills the
 * TextBox and sends its OK command, then waits for the dialog to settle again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** 新的开始: the name dialog, the name TextBox, the story, then the start map. */
public class NewGameTest {
	private static void enterName(GameScreen screen, String name) {
		Phone.waitFor("the name dialog", () -> MenuScreen.getDialogPhase() == 2, 3000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // 否: edit the name
		Phone.waitFor("the TextBox", () -> Display.getDisplay(GameCanvas.midlet).getCurrent() == screen.inputBox, 3000);
		screen.inputBox.setString(name);
		// The command goes straight to the screen's handler, so no soft key has to be mapped to
		// it.
		screen.commandAction(new Command(GameData.commonButtons[0], Command.OK, 1), screen.inputBox);
		// Waiting for myAnimStep 0 as well lets the dialog's animation end before the next press
		// reaches it.
		Phone.waitFor("the name dialog", () -> GameScreen.myAnimStep == 0 && MenuScreen.getDialogPhase() == 2, 3000);
	}

	@Test
	public void typedNameStartsTheGameOnTheStartMapAndBlankKeepsTheOldName() {
		GameScreen screen = Phone.title();
		Phone.press(Phone.FIRE);
		assertEquals(4, GameScreen.menuPage);
		enterName(screen, "  ");
		assertEquals("艾塔亚", GameCanvas.playerName);
		enterName(screen, "Kai");
		assertEquals("Kai", GameCanvas.playerName);
		assertEquals("Kai", MenuScreen.primaryLines[0]);
		Phone.press(Phone.FIRE); // 是
		Phone.waitFor("the story", () -> GameScreen.menuPage == 6, 3000);
		Phone.press(Phone.RIGHT_SOFT); // skip the story
		Phone.waitFor("play", () -> GameScreen.gameState == 8, 20000);
		assertEquals(22, MapScene.mapId);
		assertEquals(1, MapScene.subMapId);
		// Shifting by 4 turns the position into a tile column, since 176 >> 4 = 11.
		assertEquals(11, MapScene.player.posX >> 4);
		assertEquals(28, MapScene.player.posY >> 4);
		assertEquals("Kai", ScreenTransition.wrapText("[N/]", null, 200)[0]);
	}
}
