import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The merchant's and the nurse's services, reached by talking to them on the start map (the
 * merchant straight up, then the nurse to the left, so the merchant's tests run first).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@BeforeClass
	public static void start() {
		Phone.newGame();
	}

	@After
	public void backToPlay() {
		for (int i = 0; i < 8 && GameScreen.menuMode != 0; i++)
			Phone.press(Phone.RIGHT_SOFT);
	}

	/** Walks up into the merchant, talks until the service list opens, and picks a service. */
	private static void merchant(int service) {
		Phone.hold(Phone.KEY_2, 12);
		for (int i = 0; i < 10 && GameScreen.menuMode == 0; i++)
			Phone.press(Phone.KEY_5);
		assertEquals(8, MenuScreen.screenId);
		int[] keys = new int[service + 1];
		Arrays.fill(keys, Phone.DOWN);
		keys[service] = Phone.FIRE;
		Phone.answer(keys);
	}

	private static int savedGold() throws IOException {
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("gun")));
		record.skipBytes(10);
		return record.readInt();
	}

	@Test
	public void merchantBuyTakesThePriceAndIsRefusedForGoldOrAFullBag() {
		int count = GameScreen.inventory.getItemCount(0);
		GameScreen.gold = 50;
		merchant(0); // 购买道具, on 小回血 at 100
		Phone.press(Phone.FIRE);
		Phone.waitFor("a message", () -> MenuScreen.primaryLines != null, 2000);
		assertEquals(GameData.shopMessages[0], MenuScreen.primaryLines[0]);
		Phone.answer(Phone.FIRE);
		GameScreen.gold = 250;
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.UP, Phone.FIRE); // 2 of them
		assertEquals(50, GameScreen.gold);
		assertEquals(count + 2, GameScreen.inventory.getItemCount(0));
		GameScreen.inventory.setCapacity(3); // the three kinds held fill the bag
		GameScreen.gold = 250;
		Phone.keys(Phone.RIGHT, Phone.FIRE); // 中回血, not held
		Phone.answer(Phone.FIRE);
		GameScreen.inventory.setCapacity(GameData.itemCapacity);
		assertEquals(GameData.shopMessages[9], MenuScreen.primaryLines[0]);
		assertEquals(250, GameScreen.gold);
	}

	@Test
	public void merchantExchangeIsRefusedWithoutTokensOrRoomInTheBag() {
		int gems = GameScreen.inventory.getItemCount(GameScreen.inventory.findIndex(8));
		merchant(3); // 点券兑换, on the first gem
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.FIRE); // 使用1点券交换吗？ 是
		assertEquals(GameData.shopMessages[6], MenuScreen.primaryLines[0]);
		assertEquals(gems, GameScreen.inventory.getItemCount(GameScreen.inventory.findIndex(8)));
		Phone.answer(Phone.FIRE);
		GameScreen.inventory.addItem(38);
		GameScreen.inventory.addItem(38);
		GameScreen.inventory.setCapacity(4); // the four kinds held, the tokens among them, fill the bag
		Phone.keys(Phone.RIGHT, Phone.FIRE); // the second gem, 2 tokens, not held
		Phone.answer(Phone.FIRE);
		GameScreen.inventory.setCapacity(GameData.itemCapacity);
		assertEquals(GameData.shopMessages[9], MenuScreen.primaryLines[0]);
		assertEquals(2, GameScreen.inventory.getItemCount(GameScreen.inventory.findIndex(38)));
	}

	@Test
	public void merchantForgeIsRefusedWithoutGoldThenChargesAddsAndSaves() throws IOException {
		GameScreen.gold = 29999;
		merchant(4); // 锻造装备
		Phone.press(Phone.FIRE);
		Phone.waitFor("a message", () -> MenuScreen.primaryLines != null, 2000);
		assertEquals(GameData.forgeMessages[4], MenuScreen.primaryLines[0]);
		Phone.answer(Phone.FIRE);
		GameScreen.gold = 30000;
		Phone.press(Phone.FIRE);
		Phone.waitFor("the forged item", () -> MenuScreen.state == 2, 3000);
		assertEquals(0, GameScreen.gold);
		int forged = GameScreen.equipBag[1][0];
		assertTrue("forged " + forged, Arrays.binarySearch(GameData.forgeResults, (short) forged) >= 0);
		assertEquals(0, savedGold());
	}

	@Test
	public void merchantSalesPayForItemsAndEquipment() {
		int count = GameScreen.inventory.getItemCount(0), next = GameScreen.inventory.getItemId(1);
		GameScreen.gold = 0;
		merchant(1); // 卖出道具, on the 小回血 stack
		Phone.press(Phone.FIRE);
		int[] ups = new int[count];
		Arrays.fill(ups, Phone.UP);
		ups[count - 1] = Phone.FIRE;
		Phone.answer(ups); // all of them
		assertEquals(count * 50, GameScreen.gold);
		assertEquals(next, GameScreen.inventory.getItemId(0));
		assertArrayEquals("the next item's text", ScreenTransition.wrapText(GameData.consumableNames[next * 2 + 1], null, 156),
				GameScreen.myMenuScn.description);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.answer(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 卖出装备, on the starting gun
		Phone.press(Phone.FIRE);
		Phone.answer(Phone.FIRE); // 卖出
		Phone.answer(Phone.FIRE); // 是
		assertEquals(count * 50 + GameData.equipmentPrices[0] / 2, GameScreen.gold);
		assertEquals(-1, GameScreen.equipBag[0][0]);
	}

	@Test
	public void nurseHealsThenSaves() throws IOException {
		Phone.hold(Phone.KEY_2, 12); // below the merchant
		Phone.hold(Phone.KEY_8, 4);
		Phone.hold(Phone.LEFT, 30); // into the nurse
		MapScene.player.energy -= 100;
		GameScreen.myMp -= 50;
		for (int i = 0; i < 10 && GameScreen.menuMode == 0; i++)
			Phone.press(Phone.KEY_5);
		assertEquals(15, MenuScreen.screenId);
		Phone.answer(Phone.FIRE); // 医疗救护
		assertEquals(MapScene.player.maxEnergy, MapScene.player.energy);
		assertEquals(GameScreen.myMaxMp, GameScreen.myMp);
		assertEquals(0, GameScreen.menuMode);
		GameScreen.gold = 1234;
		for (int i = 0; i < 10 && GameScreen.menuMode == 0; i++)
			Phone.press(Phone.KEY_5);
		Phone.answer(Phone.DOWN, Phone.FIRE); // 存储进度
		Phone.waitFor("the saved message", () -> MenuScreen.state == 4, 3000);
		assertEquals(1234, savedGold());
	}
}
