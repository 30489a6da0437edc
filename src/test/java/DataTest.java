/*
 * Checks the packed resource path end to end: the index is read, and then an image, an animation
 * and a map are loaded from it. It also hand-builds a tiny animation to check how one slot picks
 * which entries are drawn. Both tests start from the title screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The run-time data read back through the game's own loaders, and an animation's slots. */
public class DataTest {
	@BeforeClass
	public static void start() {
		Phone.title();
	}

	@Test
	public void packedImageAnimationAndStartMapLoad() throws Exception {
		// The packed loads read the entry tables that this call fills, so it must come first.
		ImageResourceLoader.loadIndex();
		Image bar = ImageResourceLoader.loadImage("statusbar.png", true, 0, 0);
		assertEquals(100, bar.getWidth());
		assertEquals(36, bar.getHeight());
		Animation hero = new Animation();
		hero.load(new DataInputStream(new ByteArrayInputStream(ImageResourceLoader.loadBytes("hero.ani", true))));
		assertEquals(48, hero.actionFrameCounts.length);
		// An unknown name makes findEntry return -1. Indexing the tables with it throws, and
		// loadBytes catches that and returns its bytes, which are still null.
		assertNull(ImageResourceLoader.loadBytes("nothing.ani", true));

		// The method is private, hence the declared-method lookup and setAccessible. The null
		// receiver means it is static.
		Method loadMapFile = MapScene.class.getDeclaredMethod("loadMapFile", String.class, int.class);
		loadMapFile.setAccessible(true);
		loadMapFile.invoke(null, "map22.map", 1);
		assertEquals(20, MapScene.mapWidth);
		assertEquals(32, MapScene.mapHeight);
	}

	@Test
	public void aSlotShowsTheEntryItsStateNames() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream ani = new DataOutputStream(bytes);
		ani.writeByte(1); // one image, no alpha key, one 2×2 rect
		ani.writeByte(255);
		ani.writeUTF("slottest");
		ani.writeShort(1);
		ani.writeShort(0); ani.writeShort(0); ani.writeShort(2); ani.writeShort(2);
		ani.writeShort(1); // one frame of three entries, at x 0, 4 and 8
		ani.writeByte(3);
		ani.writeByte(0);
		for (int x = 0; x < 12; x += 4)
			ani.write(new byte[] {0, 0, (byte) x, 0, 0});
		ani.writeShort(1); // one action: frame 0
		ani.write(new byte[] {1, 0, 1, 0});
		ani.write(new byte[] {0, 0, 0, 0, 0, 0}); // no anchor offsets, anchor 0,0
		ani.write(new byte[] {1, 2, 1}); // one slot of two entries from entry 1, in state 0
		Animation.setImage("slottest", Image.createImage(2, 2)); // white
		Animation animation = new Animation();
		animation.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		animation.loadImages();
		Image screen = Image.createImage(12, 2);
		Graphics g = screen.getGraphics();
		// A black background lets white mark the entries that were drawn and 0 mark the hidden
		// one.
		g.setColor(0);
		g.fillRect(0, 0, 12, 2);
		animation.paint(g, 0, 0, 0, false, false);
		int[] row = new int[12];
		screen.getRGB(row, 0, 12, 0, 0, 12, 1);
		assertEquals("entry 0", 0xffffff, row[0] & 0xffffff);
		assertEquals("entry 1, the slot's state 0", 0xffffff, row[4] & 0xffffff);
		assertEquals("entry 2, hidden", 0, row[8] & 0xffffff);
	}
}
