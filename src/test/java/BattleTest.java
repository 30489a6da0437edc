/*
 * Plays one game through key events and checks the static state in GameScreen, MapScene and
 * GameData. The game is started once, and the tests run in name order, so each one depends on what
 * the earlier ones left behind. The dodge-and-critical test walks into map 21 and leaves
 * invincibility on for the two fights and the box and chest tests. The last test turns it off so
 * the player can die. The fight helper picks the nearest active enemy by Manhattan distance,
 * steers toward it and holds KEY_5 until its goal holds or 300 rounds pass.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skills, item hotkeys, the chest, fights and death through the game's keys. One game, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void start() {
		PlayTest.start(); // new games start with skills 12, 15, 16, 20 on 1, 3, 7, 9 and potions on * and #
	}

	static Sprite player() {
		return MapScene.player;
	}

	/** The first active object of the given kind (animation id, or -2.. for numbers and pickups). */
	static Unit find(int kind) {
		// Slot 0 is never scanned, and the cast expects every object in slots 1 to 47 to be a
		// Unit.
		for (int i = 1; i < 48; i++)
			if (MapScene.objects[i].active && MapScene.objects[i].animId == kind)
				return (Unit) MapScene.objects[i];
		return null;
	}

	/** Walks up to the nearest enemy and holds fire facing it, until the condition holds. */
	static void fight(BooleanSupplier until) {
		// The round limit keeps a fight that cannot reach its goal from looping forever, and the
		// assertion at the end then fails it.
		for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
			Unit enemy = null;
			for (int j = 1; j < 48; j++) {
				Unit u = (Unit) MapScene.objects[j];
				// Ties in distance keep the enemy in the lower slot, because only a strictly
				// smaller distance replaces it.
				if (u.active && u.isEnemy() && (enemy == null || distance(u) < distance(enemy)))
					enemy = u;
			}
			if (enemy != null) {
				int dx = enemy.posX - player().posX, dy = enemy.posY - player().posY;
				// The axis with the larger offset wins, and ties go to the vertical axis. For
				// example, dx 30 and dy -50 give UP.
				int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
				// Beyond a distance of 40 the player only walks and does not fire in that round.
				// Within it, one hold turns the player to face the enemy.
				Phone.hold(key, distance(enemy) > 40 ? 2 : 1);
				if (distance(enemy) > 40)
					continue;
			}
			XMessage.canvas.keyPressed(Phone.KEY_5);
			// Fire is held until the goal holds or the frame counter reaches a multiple of 16,
			// within the 2000 limit.
			Phone.waitFor("a hit", () -> until.getAsBoolean() || GameCanvas.frameCounter % 16 == 0, 2000);
			XMessage.canvas.keyReleased(Phone.KEY_5);
			Phone.frames(1);
		}
		assertTrue("the fight's goal", until.getAsBoolean());
	}

	static int distance(Sprite s) {
		return Math.abs(s.posX - player().posX) + Math.abs(s.posY - player().posY);
	}

	@Test
	public void aSkillsCostMpCoolDownAndAreRefusedWithoutEither() {
		GameScreen.myMp = 200;
		Phone.press(Canvas.KEY_NUM1); // skill 12, 50 MP, the back-jump shot
		assertEquals(27, player().actionId);
		// Skill 12 costs 50 of the 200 MP, and a margin of one point is allowed.
		assertTrue(GameScreen.myMp <= 151 && GameScreen.myMp >= 150);
		assertTrue("cooling down", GameScreen.skillCooldowns[0] >= 0);
		Phone.waitFor("the skill over", () -> player().actionId == 0, 2000);
		short mp = GameScreen.myMp;
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(5, GameScreen.popupType); // 技能恢复中
		// The refused press must not spend MP. Only the same one-point margin is allowed.
		assertTrue(GameScreen.myMp - mp <= 1);
		assertEquals(0, player().actionId);
		GameScreen.myMp = 0;
		Phone.press(Canvas.KEY_NUM3); // skill 15, 80 MP
		assertEquals(6, GameScreen.popupType); // 魔量不够
		assertEquals(-1, GameScreen.skillCooldowns[1]);
		assertEquals(0, player().actionId);
		// The idle cooldown value is -1, the same value asserted for the unaffordable skill in
		// slot 1.
		Phone.waitFor("the cooldown over", () -> GameScreen.skillCooldowns[0] == -1, 10000);
		GameScreen.setSkillSlot(2, 8); // the attack buff on 7
		GameScreen.myMp = GameScreen.myMaxMp;
		int power = GameScreen.myPower;
		Unit hero = (Unit) player();
		Phone.press(Canvas.KEY_NUM7);
		assertEquals(8, hero.iconIndex);
		assertTrue(hero.buffTimer > 0);
		assertTrue(GameScreen.myPower > power);
		// A timer of 600 runs out within two frames, and after that the attack power must drop
		// back to the value it had before the buff.
		hero.buffTimer = 600;
		Phone.frames(2);
		assertEquals("the buff ran out", -1, hero.buffTimer);
		assertEquals(power, GameScreen.myPower);
	}

	@Test
	public void bStarUsesItsPotionAndAnUnboundHashNothing() {
		player().energy = 100;
		int count = GameScreen.itemHotkeys[0][1];
		Phone.press(Canvas.KEY_STAR); // item 0 restores 100 HP
		// Energy 100 plus the potion's 100 gives 200, with one point of margin.
		assertTrue(player().energy >= 200 && player().energy <= 201);
		assertEquals(count - 1, GameScreen.itemHotkeys[0][1]);
		// With the # row's item cleared, pressing # must change nothing, and MP staying at 0 shows
		// it.
		GameScreen.itemHotkeys[1][0] = -1;
		short mp = GameScreen.myMp = 0;
		Phone.press(Canvas.KEY_POUND);
		assertTrue(GameScreen.myMp - mp <= 1);
	}

	@Test
	public void cADodgeTakesNoDamageAndACriticalHitDoubles() {
		PlayTest.walkTo(Phone.LEFT, () -> player().posX == 24);
		PlayTest.walkTo(Phone.UP, () -> player().posY == 20);
		PlayTest.throughDoor(Phone.RIGHT, 21); // the stronger enemies
		GameScreen.myDodge = 1000;
		int energy = player().energy;
		// While the dodge rate is 1000, the test waits for an object of kind -5, expects none of
		// kind -3, and expects the player's energy not to fall.
		Phone.waitFor("a dodge", () -> find(-5) != null, 20000);
		assertNull(find(-3));
		assertTrue(player().energy >= energy);
		GameScreen.myDodge = 0;
		GameScreen.invincible = true; // the enemies may not end the tests
		GameScreen.critRate = 1000;
		// The one-element array lets the lambda hand back the critical number object it found.
		Unit[] crit = new Unit[1];
		fight(() -> (crit[0] = find(-2)) != null && crit[0].critical);
		int def = GameData.monsterStats[9 + 2]; // map 21's enemies are of row 1
		// Defence cuts attack by def*100/(def+100) percent. For example, power 50 and defence 20
		// give 20*100/120 = 16, and (5000-800)/100 = 42. The damage must then lie within an eighth
		// of that, scaled by the critical bonus.
		int base = (GameScreen.myPower * 100 - GameScreen.myPower * (def * 100 / (def + 100))) / 100;
		int damage = crit[0].actionId, scale = 100 + GameScreen.critBonus;
		assertTrue(damage + " from " + base, damage >= (base - base / 8) * scale / 100 && damage <= (base + base / 8) * scale / 100);
		GameScreen.critRate = 20;
	}

	@Test
	public void dTheChainKillsAndTheExperienceLevelsUp() {
		// One point short of the threshold, so the first experience gained brings level 2.
		GameScreen.myExp = GameScreen.myLevelUpExp - 1;
		boolean[] seen = new boolean[16];
		fight(() -> {
			// The low four bits of each action id seen during the fight are recorded. The goal
			// needs action 15, and the steps 9 and 12 are checked afterwards.
			seen[player().actionId & 15] = true;
			return GameScreen.myLevel == 2 && seen[15];
		});
		assertTrue("the chain's three steps", seen[9] && seen[12]);
		assertEquals(1, GameScreen.skillPoints);
		assertEquals(3, GameScreen.statPoints);
		assertEquals(player().maxEnergy, player().energy);
		assertEquals(GameScreen.myMaxMp, GameScreen.myMp);
	}

	/** From below row 8 of map 21: along the left wall, then right until x reaches the given value. */
	static void column(int x) {
		PlayTest.walk(Phone.DOWN, () -> player().posY >= 140);
		PlayTest.walkTo(Phone.LEFT, () -> player().posX == 24);
		PlayTest.walk(Phone.RIGHT, () -> player().posX >= x);
	}

	@Test
	public void eTheBoxBreaksWhenHit() {
		column(202);
		PlayTest.walkToStop(Phone.UP); // under the box at 13,4
		Unit box = find(50);
		assertEquals(0, box.actionId);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the box broken", () -> !box.active, 3000);
	}

	@Test
	public void fTheChestOpensOnceAndItsDropWaitsForRoomInTheBag() {
		column(154);
		PlayTest.walkToStop(Phone.UP); // under the chest at 10,6
		Unit chest = find(52);
		// Every empty equipment slot gets a placeholder, so the bag is full when the chest drops
		// its item.
		for (int i = 0; i < GameData.bagSize; i++)
			if (GameScreen.equipBag[i][0] == -1)
				GameScreen.equipBag[i][0] = 1;
		Phone.press(Phone.KEY_5);
		// Action 2 is the chest opening and action 1 the chest open, as the next wait shows.
		assertEquals(2, chest.actionId);
		Phone.waitFor("the chest open", () -> chest.actionId == 1, 3000);
		assertTrue(GameData.chestOpened[0]); // map 21 is the first pair of chestContents
		Unit drop = find(-7);
		assertEquals(5, drop.actionId); // the pair's equipment
		Phone.frames(2);
		assertEquals("装备已满", 4, GameScreen.popupType);
		assertTrue(drop.active);
		// Freeing only the last slot makes the pickup land there, as the asserts below check.
		GameScreen.equipBag[GameData.bagSize - 1][0] = -1;
		Phone.waitFor("the pickup", () -> !drop.active, 2000);
		assertEquals(2, GameScreen.popupType);
		assertEquals(5, GameScreen.equipBag[GameData.bagSize - 1][0]);
		// A second hit on the open chest must neither change its action nor make another drop.
		Phone.press(Phone.KEY_5);
		Phone.frames(10);
		assertEquals(1, chest.actionId);
		assertNull(find(-7));
		// The test leaves the map and comes back, so the chest's open state has to survive the map
		// being built again.
		PlayTest.throughDoor(Phone.DOWN, 22);
		PlayTest.throughDoor(Phone.UP, 21);
		assertEquals("still open on the next visit", 1, find(52).actionId);
	}

	@Test
	public void zAtNoHpThePlayerDiesAnyKeyLeavesTheGameOverAndANewGameHasItsChestClosed() {
		// This undoes the settings from the dodge-and-critical test, so the enemies can bring the
		// player's energy down from 1.
		GameScreen.invincible = false;
		GameScreen.myDodge = 0;
		player().energy = 1;
		Phone.waitFor("the dying action", () -> player().actionId == 24, 30000);
		Phone.waitFor("游戏结束", () -> GameScreen.gameState == 9, 10000);
		Phone.frames(5);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the title", () -> GameScreen.gameState == 2, 3000);
		PlayTest.newGame();
		assertFalse("a new game's chest is closed", GameData.chestOpened[0]);
	}
}
