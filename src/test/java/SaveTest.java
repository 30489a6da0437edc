import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Save and continue, the story branch, the ending and New Game+, played through the keys. */
public class SaveTest {
	@Before
	public void atTitle() {
		if (XMessage.canvas == null) {
			Phone.title();
		} else if (GameScreen.gameState == 8) {
			play();
			system(3, Phone.FIRE); // 回主菜单 → 是
		}
		Phone.waitFor("the title", () -> GameScreen.gameState == 2, 5000);
		Phone.frames(3);
	}

	@Test
	public void continueRestoresTheSavedGameOnTheSavedMap() {
		toMap24(); // story stage 2, entered at (17,18) with its arrival scene
		GameCanvas.playerName = "小明";
		GameScreen.myLevel = 7;
		GameScreen.basePower = 33;
		GameScreen.gold = 4321;
		GameScreen.inventory.addItem(5);
		GameScreen.addToBag(40);
		GameData.skillLevels[3] = 4;
		GameScreen.setSkillSlot(0, 3);
		GameScreen.setHotkey(1, 5);
		GameData.chestOpened[0] = true;
		Phone.hold(Phone.LEFT, 10);
		system(0, Phone.FIRE); // 即时存储, then close the "存储完成" message
		GameCanvas.playerName = "x";
		GameScreen.myLevel = GameScreen.basePower = 1;
		GameScreen.gold = GameCanvas.storyStage = 1;
		GameScreen.inventory.clear();
		GameScreen.equipBag[1][0] = GameScreen.equipSlots[0][0] = -1;
		GameData.skillLevels[3] = 0;
		GameScreen.skillSlots[0] = GameScreen.itemHotkeys[1][0] = -1;
		GameData.chestOpened[0] = false;

		continueGame();
		assertEquals("小明", GameCanvas.playerName);
		assertEquals(7, GameScreen.myLevel);
		assertEquals(33, GameScreen.basePower);
		assertEquals(4321, GameScreen.gold);
		assertTrue(GameScreen.inventory.indexOf(5, 0) >= 0);
		assertEquals(40, GameScreen.equipBag[1][0]);
		assertEquals(27, GameScreen.equipSlots[0][0]);
		assertEquals(4, GameData.skillLevels[3]);
		assertEquals(3, GameScreen.skillSlots[0]);
		assertEquals(5, GameScreen.itemHotkeys[1][0]);
		assertTrue("the chest stays open", GameData.chestOpened[0]);
		assertEquals(2, GameCanvas.storyStage);
		assertEquals(24, MapScene.mapId);
		assertEquals("at the entry point", 17 * MapConfig.tileSize, MapScene.player.posX);
		assertTrue("the scene saved with the same stage plays again", MapScene.isSceneActive());
	}

	@Test
	public void chiefMovesTheStoryOnByOneAndTheQuestTabFollows() {
		Phone.newGame();
		play(); // the last dialog, the name, was answered 是
		talkToChief();
		assertEquals(1, GameCanvas.storyStage);
		assertEquals(22, MapScene.mapId);
		Phone.keys(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT);
		assertEquals(5, MenuScreen.screenId);
		assertTrue(GameData.questTexts[3].startsWith(GameScreen.messageLines[0]));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void aSavedSceneIsDroppedOnceTheStoryHasMovedOn() {
		Phone.newGame(); // the opening scene is kept with the map change at stage 0
		play();
		GameCanvas.storyStage = 1;
		system(0, Phone.FIRE);
		continueGame();
		assertEquals(22, MapScene.mapId);
		assertFalse("the opening scene is not played again", MapScene.isSceneActive());
	}

	@Test
	public void endingScrollsTheCreditsThenContinueStartsNewGamePlus() throws Exception {
		toMap24();
		Phone.hold(Phone.DOWN, 25); // south door → map 22 at the north door
		Phone.waitFor("map 22", () -> MapScene.mapId == 22 && MapScene.isInteractive(), 5000);
		Phone.hold(Phone.UP, 10); // north door → map 21
		Phone.waitFor("map 21", () -> MapScene.mapId == 21 && MapScene.isInteractive(), 5000);
		GameScreen.myLevel = 9;
		MapScene.player.setPosX(3 * MapConfig.tileSize); // the walk: below the stranger at (3,4)
		MapScene.player.setPosY(6 * MapConfig.tileSize);
		Phone.hold(Phone.UP, 4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the credits", () -> {
			Phone.press(Phone.FIRE);
			return GameScreen.gameState == 10;
		}, 5000);
		assertEquals(5, GameScreen.newGamePlus);
		Phone.waitFor("the title", () -> {
			Phone.hold(Phone.FIRE, 20);
			return GameScreen.gameState == 2;
		}, 30000);
		GameScreen.newGamePlus = 0; // as at a restart, the options record read at the splash's end brings it back
		java.lang.reflect.Method loadOptions = GameScreen.class.getDeclaredMethod("loadOptions");
		loadOptions.setAccessible(true);
		loadOptions.invoke(null);
		assertEquals(5, GameScreen.newGamePlus);

		continueGame();
		assertEquals(22, MapScene.mapId);
		assertEquals(11 * MapConfig.tileSize, MapScene.player.posX);
		assertEquals(0, GameCanvas.storyStage);
		assertEquals("stats kept", 9, GameScreen.myLevel);
		assertEquals("New Game+ only once", 0, GameScreen.newGamePlus);
	}

	@Test
	public void aBagSavedWithFewerRowsLoadsFullIntoALargerOne() {
		ItemSlots saved = new ItemSlots(2, 2);
		saved.addItem(1);
		saved.addItem(2);
		ItemSlots bag = new ItemSlots(30, 30);
		bag.load(saved.save());
		assertFalse(bag.canAdd(3, 0));
		assertFalse(bag.addItem(3));
	}

	/** New game, then a no to 回主菜单 leaves answer 1 for the chief's branch: stage 2 and map 24. */
	private static void toMap24() {
		Phone.newGame();
		play();
		system(3, Phone.DOWN, Phone.FIRE);
		talkToChief();
		assertEquals(24, MapScene.mapId); // its arrival scene was passed by play()
		assertEquals(2, GameCanvas.storyStage);
	}

	private static void talkToChief() {
		Phone.hold(Phone.RIGHT, 20);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the chief's scene", MapScene::isSceneActive, 3000);
		play();
	}

	/** Opens 系统, confirms entry n, presses the given keys in its dialog, and closes the menu. */
	private static void system(int entry, int... dialogKeys) {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		for (int i = 0; i < entry; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		Phone.keys(dialogKeys);
		Phone.frames(10);
		if (GameScreen.gameState == 8)
			Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.waitFor("the menu closed", () -> GameScreen.menuMode == 0 || GameScreen.gameState != 8, 3000);
	}

	private static void continueGame() {
		new SaveTest().atTitle();
		while (GameScreen.menuEntry != 1)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> GameScreen.gameState == 8, 10000);
	}

	/** Passes dialogue, scenes and screen 16 until the player can move. */
	private static void play() {
		Phone.waitFor("play", () -> {
			if (MapScene.isInteractive() && !MapScene.isSceneActive() && GameScreen.menuMode == 0
					&& ScreenTransition.getMode() == ScreenTransition.IDLE)
				return true;
			Phone.press(Phone.KEY_5);
			Phone.frames(3);
			return false;
		}, 10000);
	}
}
