import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on maps 22 and 21 through the game's keys: talk, walk and dash, doors. One game, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() {
		Phone.title();
		newGame();
	}

	/** New game from the title (offered name, story skipped); the opening scene is read through. */
	static void newGame() {
		for (int key : new int[] {Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT}) {
			Phone.press(key);
			Phone.frames(10);
		}
		Phone.waitFor("the opening scene", () -> GameScreen.gameState == 8 && MapScene.sceneMode == 1, 20000);
		readScene();
		assertEquals(176, player().posX); // tile 11, 28
		assertEquals(452, player().posY);
	}

	/** Presses keys until the scene is over; an attack started by the last one is let end. */
	static void readScene() {
		for (int i = 0; i < 30 && !MapScene.isInteractive(); i++)
			Phone.press(Phone.KEY_5);
		Phone.waitFor("the player idle", () -> GameScreen.menuMode != 0 || player().actionId == 0, 3000);
	}

	static Sprite player() {
		return MapScene.player;
	}

	/** Holds a direction until the condition holds. */
	static void walk(int key, BooleanSupplier until) {
		XMessage.canvas.keyPressed(key);
		try {
			Phone.waitFor("the walk's end", until, 30000);
		} finally {
			XMessage.canvas.keyReleased(key);
		}
		Phone.frames(3);
	}

	/** Holds a direction until the player stops moving. */
	static void walkToStop(int key) {
		int[] last = {-1};
		walk(key, () -> {
			int at = player().posX * 1000 + player().posY, was = last[0];
			last[0] = at;
			Phone.frames(2);
			return at == was && player().actionId == 3;
		});
	}

	/** Walks until the condition holds; whatever stops the player on the way gets the attack chain. */
	static void walkTo(int key, BooleanSupplier done) {
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			walkToStop(key);
			if (!done.getAsBoolean())
				Phone.hold(Phone.KEY_5, 16);
		}
		assertTrue(done.getAsBoolean());
	}

	static void throughDoor(int key, int mapId) {
		walkTo(key, () -> MapScene.mapId == mapId);
		Phone.waitFor("the new map", () -> MapScene.isInteractive(), 3000);
	}

	@Test
	public void aFiveUnderTheMerchantPlaysHisSceneThenHisShopOpens() {
		walkToStop(Phone.UP);
		assertEquals("stopped by the merchant at 11,25", 415, player().posY);
		Phone.press(Phone.KEY_5);
		assertEquals(1, MapScene.sceneMode);
		assertFalse(MapScene.isInteractive());
		Phone.hold(Phone.LEFT, 4);
		assertEquals("no walking in a scene", 176, player().posX);
		readScene();
		assertEquals("the script goes on after the scene: the shop", 1, GameScreen.menuMode);
		assertEquals(8, MenuScreen.screenId);
		Phone.frames(10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the shop closed", () -> GameScreen.menuMode == 0, 2000);
		walk(Phone.DOWN, () -> player().posY > 415); // control is back
	}

	@Test
	public void bDirectionsWalkWallsStopDoubleTapDashesAndHpComesBack() {
		assertEquals("the HUD slid in", 1, GameScreen.hudState);
		assertTrue(MapScene.getViewX() > 0);
		walkToStop(Phone.DOWN);
		assertEquals("stopped by the bottom wall", 492, player().posY);
		walkToStop(Phone.LEFT);
		assertEquals("along the wall to the left one", 24, player().posX);
		assertEquals(492, player().posY);
		assertEquals("the camera followed to the map's left edge", 0, MapScene.getViewX());
		XMessage.canvas.keyPressed(Phone.RIGHT);
		Phone.frames(2);
		XMessage.canvas.keyReleased(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("a dash", () -> player().actionId == 6, 1000);
		Phone.waitFor("the dash over", () -> player().actionId == 0, 2000);
		assertTrue("dashed further than four steps", player().posX > 24 + 5 * 8);
		player().energy = 100;
		GameScreen.myMp = 0;
		Phone.frames(51);
		assertTrue(player().energy > 100);
		assertTrue(GameScreen.myMp > 0);
	}

	@Test
	public void cTalkNeedsThePlayerToFaceTheNpc() {
		walkToStop(Phone.LEFT);
		walk(Phone.RIGHT, () -> player().posX >= 105); // under the nurse at 7,28
		walkToStop(Phone.UP);
		assertEquals("stopped by the nurse", 463, player().posY);
		Phone.hold(Phone.DOWN, 1);
		Phone.press(Phone.KEY_5);
		assertEquals("facing away: an attack, no talk", 0, MapScene.sceneMode);
		Phone.waitFor("the attack over", () -> player().actionId == 0, 2000);
		walkToStop(Phone.UP);
		Phone.press(Phone.KEY_5);
		assertEquals(1, MapScene.sceneMode);
		readScene();
		assertEquals(15, MenuScreen.screenId);
		Phone.frames(10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the nurse's menu closed", () -> GameScreen.menuMode == 0, 2000);
	}

	@Test
	public void dTheDoorsLeadToEachOthersTargetTiles() {
		GameScreen.invincible = true; // the enemies may not end the walk
		walkTo(Phone.LEFT, () -> player().posX == 24);
		walkTo(Phone.UP, () -> player().posY == 20);
		throughDoor(Phone.RIGHT, 21); // along the top wall into the door at 10,1
		assertEquals(160, player().posX); // tile 10, 15
		assertEquals(244, player().posY);
		assertEquals(17, GameScreen.map_small.getWidth()); // the minimap of the 16 x 20 map
		assertEquals(7, GameScreen.popupType); // the map's name
		throughDoor(Phone.DOWN, 22);
		assertEquals(160, player().posX); // tile 10, 4
		assertEquals(68, player().posY);
		assertEquals(4, player().getDirection());
		assertEquals(21, GameScreen.map_small.getWidth());
	}
}
