/*
 * Drives the in-game menu from a new game through key presses and dialog answers, and checks the
 * state that changes in GameScreen, GameData and MapScene. The tests run in name order, and the
 * equipment, item, pause, skill, stats, system and title tests each depend on what was earned or
 * bound before them. After every test, the right soft key is pressed until play resumes, so each
 * test opens the menu from play with the left soft key. The last test quits to the title, which
 * ends the game the class started.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's tabs and the pause screen, used in play through MenuScreen's own key handling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Phone.newGame();
	}

	/** Backs out to play: the right soft key leaves a panel, then the tab bar. */
	@After
	public void backToPlay() {
		// At most four presses are made, and the loop stops as soon as the menu closes or the game
		// leaves state 8.
		for (int i = 0; i < 4 && GameScreen.menuMode != 0 && GameScreen.gameState == 8; i++)
			Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void statsPointsMoveIntoAttributesAndStatsAreRecomputed() {
		GameScreen.statPoints = 3; // as after a level-up
		// The test spends 3 points and expects power to rise by 2, defence by 1, attack by 2 and
		// maximum HP by 20.
		int power = GameScreen.basePower, defence = GameScreen.baseDefense;
		int attack = GameScreen.myPower, maxHp = MapScene.player.maxEnergy;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, MenuScreen.screenId);
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.FIRE); // the first-use hint
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
		// The confirmation has to show the save dialog's text at index 1 before it is answered.
		assertEquals(GameData.saveDialogTexts[1], MenuScreen.secondaryLines[0]);
		Phone.answer(Phone.FIRE); // 是
		assertEquals(power + 2, GameScreen.basePower);
		assertEquals(defence + 1, GameScreen.baseDefense);
		assertEquals(0, GameScreen.statPoints);
		assertEquals(attack + 2, GameScreen.myPower);
		assertEquals(maxHp + 20, MapScene.player.maxEnergy);
	}

	@Test
	public void itemIsUsedThenBoundToHash() {
		// Losing 150 leaves room for the potion's full 100.
		MapScene.player.energy -= 150;
		int hp = MapScene.player.energy, count = GameScreen.inventory.getItemCount(0);
		Phone.keys(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE); // 道具, into the bag at slot 0
		assertEquals(0, GameScreen.inventory.getItemId(0));
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.FIRE); // 使用
		Phone.answer(Phone.FIRE); // 恢复100血量吗？ 是
		assertEquals(hp + 100, MapScene.player.energy);
		assertEquals(count - 1, GameScreen.inventory.getItemCount(0));
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.DOWN, Phone.FIRE); // 快捷键
		Phone.answer(Phone.DOWN, Phone.FIRE); // #键
		// Each hotkey row is an item id and its count. Binding the item to # clears the * row,
		// which held the same item.
		assertArrayEquals(new int[] {0, count - 1}, GameScreen.itemHotkeys[1]);
		assertEquals("no longer on *", -1, GameScreen.itemHotkeys[0][0]);
	}

	@Test
	public void equippingTheBagGunSwapsWeaponsAndChangesAttack() {
		int bagGun = GameScreen.equipBag[0][0], worn = GameScreen.equipSlots[0][0];
		// Each equipment row has 9 values, and value 1 is attack. For example, worn 2 and bag gun
		// 3 read values 19 and 28.
		int attack = GameScreen.myPower - GameData.equipmentStats[worn * 9 + 1] + GameData.equipmentStats[bagGun * 9 + 1];
		Phone.keys(Phone.LEFT_SOFT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // 装备, on the top slot
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // weapon, lower slot, the bag
		Phone.answer(Phone.FIRE); // 装备
		assertEquals(bagGun, GameScreen.equipSlots[0][0]);
		assertEquals(worn, GameScreen.equipBag[0][0]);
		assertEquals(attack, GameScreen.myPower);
	}

	@Test
	public void skillUpgradeIsRefusedWithoutPointsThenLearnedAndBound() {
		Phone.keys(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE); // 技能, skill 0
		assertEquals(3, MenuScreen.screenId);
		byte level = GameData.skillLevels[0];
		Phone.answer(Phone.FIRE); // 升级
		// With no skill points, the upgrade is refused with skill message 1.
		assertEquals(GameData.skillMessages[1], MenuScreen.primaryLines[0]);
		Phone.answer(Phone.FIRE);
		GameScreen.skillPoints = 1;
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.FIRE); // 升级
		Phone.answer(Phone.FIRE); // 确定升级吗? 是
		assertEquals(level + 1, GameData.skillLevels[0]);
		assertEquals(0, GameScreen.skillPoints);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // 寒冰弹
		Phone.answer(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 快捷键
		Phone.answer(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 7键
		// Slot 2 belongs to key 7, and 13 is the skill chosen six steps to the right.
		assertEquals(13, GameScreen.skillSlots[2]);
	}

	@Test
	public void systemSavesChangesVolumeAndScrollsHelp() throws IOException {
		Phone.press(Canvas.KEY_NUM0); // +10000 gold in play
		Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE); // 系统, 即时存储
		Phone.waitFor("the saved message", () -> MenuScreen.state == 4, 3000);
		Phone.frames(1);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("gun")));
		// In the save record, the gold amount is an int that follows the first 10 bytes.
		record.skipBytes(10);
		assertEquals(GameScreen.gold, record.readInt());
		Phone.answer(Phone.FIRE);
		int volume = GameScreen.volume;
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.RIGHT_SOFT); // 声音设置
		// One LEFT step lowers the volume by 10.
		assertEquals(volume - 10, GameScreen.volume);
		Phone.keys(Phone.DOWN, Phone.FIRE); // 游戏帮助
		Phone.waitFor("the help text", () -> GameScreen.canScrollDown, 2000);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP);
		// Two downs and one up leave the help text scrolled by one line.
		assertEquals(1, GameScreen.messageTopLine);
	}

	@Test
	public void pauseWhenHiddenUntilAKey() {
		// Hiding the canvas opens pause screen 13, and showing it again must not resume play until
		// a key is pressed.
		XMessage.canvas.hideNotify(); // a call comes in
		assertEquals(13, MenuScreen.screenId);
		XMessage.canvas.showNotify();
		Phone.frames(5);
		assertEquals("still paused", 1, GameScreen.menuMode);
		Phone.press(Canvas.KEY_NUM3);
		assertEquals(0, GameScreen.menuMode);
	}

	@Test
	public void zBackToTitleAfterYes() {
		Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 系统, 回主菜单
		Phone.answer(Phone.FIRE); // 是
		Phone.waitFor("the title", () -> GameScreen.gameState == 2, 3000);
	}
}
