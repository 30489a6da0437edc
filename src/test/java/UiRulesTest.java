/*
 * Boots the phone emulation once, then checks three UI rules. Pressing a soft or number key sets
 * its expected held bits. wrapText splits tagged text into lines, each reopening the colour tag
 * and with [N/] replaced by the player name. drawTransformedRegion gives the same pixels with and
 * without direct graphics for all eight transforms.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the start rests on: key bits, text wrapping, and the two drawing paths. */
public class UiRulesTest {
	@BeforeClass
	public static void start() {
		Phone.boot();
	}

	@Test
	public void softKeysAndNumberKeysGiveTheirBits() {
		assertHeld(Phone.LEFT_SOFT, 65536);
		assertHeld(Phone.RIGHT_SOFT, 0x20000);
		assertHeld(Canvas.KEY_NUM2, 0x40 | 0x01);
		assertHeld(Canvas.KEY_NUM5, 0x200 | 0x100000);
	}

	private static void assertHeld(int keyCode, int bits) {
		XMessage.canvas.keyPressed(keyCode);
		try {
			// bits & -bits keeps only the lowest set bit (0x41 gives 0x01), so polling waits for
			// the press to register before every bit is checked.
			Phone.waitFor("key " + keyCode, () -> GameCanvas.isHeld(bits & -bits), 2000);
			// The bit shifts left until it overflows to 0 after bit 31, so every set bit is
			// visited.
			for (int bit = 1; bit != 0; bit <<= 1)
				if ((bits & bit) != 0)
					assertTrue("key " + keyCode + " bit " + bit, GameCanvas.isHeld(bit));
		} finally {
			// Releasing in finally keeps a failed check from leaving the key held for the next
			// test.
			XMessage.canvas.keyReleased(keyCode);
			Phone.sleep(300);
		}
	}

	@Test
	public void wrapTextBreaksCarriesColourAndNamesThePlayer() {
		GameCanvas.playerName = "艾塔亚";
		String[] lines = ScreenTransition.wrapText("[C:FF0000]你好|[N/]来了[/C]|完", null, 200);
		assertArrayEquals(new String[] {"[C:FF0000]你好[/C]", "[C:FF0000]艾塔亚来了[/C]", "完"}, lines);
		assertSame(lines, ScreenTransition.lines);
	}

	@Test
	public void wrapTextBreaksWhereTheWidthRunsOut() {
		int w = ScreenTransition.font.charWidth('测');
		// A width of exactly two characters fits "测测", pushing the third to a new line.
		assertArrayEquals(new String[] {"测测", "测"}, ScreenTransition.wrapText("测测测", null, 2 * w));
	}

	@Test
	public void drawTransformedRegionDrawsAlikeOnBothPaths() {
		int[] rgb = new int[6 * 5];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = 0xff000000 | (i * 0x080B13);
		Image src = Image.createRGBImage(rgb, 6, 5, false);
		int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
				Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
		// The flag is shared state, restored below so other tests keep their setting.
		boolean saved = MapConfig.useDirectGraphics;
		try {
			for (int t : transforms) {
				MapConfig.useDirectGraphics = false;
				int[] plain = draw(src, t);
				MapConfig.useDirectGraphics = true;
				assertArrayEquals("transform " + t, plain, draw(src, t));
			}
		} finally {
			MapConfig.useDirectGraphics = saved;
		}
	}

	private static int[] draw(Image src, int transform) {
		Image dst = Image.createImage(12, 12);
		Graphics g = dst.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 12, 12);
		// The 4x3 source region at (1,2) lands at (3,4); turned, it is 3x4 and still fits the
		// 12x12 target.
		GameCanvas.drawTransformedRegion(g, src, 1, 2, 4, 3, transform, 3, 4, Graphics.TOP | Graphics.LEFT);
		int[] out = new int[144];
		dst.getRGB(out, 0, 12, 0, 0, 12, 12);
		return out;
	}
}
