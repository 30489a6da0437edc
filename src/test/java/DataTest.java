import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The run-time data read back through the game's own loaders. */
public class DataTest {
	@Test
	public void packedImageAnimationAndStartMapLoad() throws Exception {
		Phone.title();
		ImageResourceLoader.loadIndex();
		Image bar = ImageResourceLoader.loadImage("statusbar.png", true, 0, 0);
		assertEquals(100, bar.getWidth());
		assertEquals(36, bar.getHeight());
		Animation hero = new Animation();
		hero.load(new DataInputStream(new ByteArrayInputStream(ImageResourceLoader.loadBytes("hero.ani", true))));
		assertEquals(48, hero.actionFrameCounts.length);
		assertNull(ImageResourceLoader.loadBytes("nothing.ani", true));

		Method loadMapFile = MapScene.class.getDeclaredMethod("loadMapFile", String.class, int.class);
		loadMapFile.setAccessible(true);
		loadMapFile.invoke(null, "map22.map", 1);
		assertEquals(20, MapScene.mapWidth);
		assertEquals(32, MapScene.mapHeight);
	}
}
