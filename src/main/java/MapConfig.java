/**
 * Holds the program's global tile and view settings as static fields that other code reads
 * directly. setTileSize refreshes the values derived from tileSize, and setViewSize rounds the
 * view up to whole tiles and adds one spare tile on each axis. The tile-derived counts depend on
 * tileSize, so setTileSize must run before setViewSize.
 */
public class MapConfig
{
	public static boolean debugMode = false;
	public static boolean useDirectGraphics = false;
	public static int leftSoftKeyCode = -6;
	public static int rightSoftKeyCode = -7;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int tileSize = 8;
	/**
	 * Equals tileSize times 256, so the default 8 gives 2048.
	 */
	public static int tileSizeFixed = tileSize << 8;
	public static int halfTileSize = tileSize >> 1;
	public static String IMG_TYPE = ".png";
	public static boolean usePackedResources = false;
	public static int tileInset = tileSize - 2;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int padRight = 0;
	public static int padBottom = 0;
	public static boolean useScrollBuffer = false;
	/**
	 * Starts at 1 because viewWidth is 0 until setViewSize runs.
	 */
	public static int columnCount = ((viewWidth + padRight) / tileSize) + 1;
	public static int rowCount = ((viewHeight + padBottom) / tileSize) + 1;
	public static int paddedWidth = columnCount * tileSize;
	public static int paddedHeight = rowCount * tileSize;

	public static final int[] tileTransforms = {0, 2, 1, 3};

	static
	{
		// This array is filled but never stored anywhere
		int[] unusedValues = new int[4];
		unusedValues[0] = 0;
		unusedValues[1] = 8192;
		unusedValues[2] = 16384;
		unusedValues[3] = 180;
	}


	public static void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		// Example with tileSize 8 and width 100: 100 % 8 is 4, so padRight is 4, columnCount is
		// 104 / 8 + 1 = 14, and paddedWidth is 112.
		padRight = (viewWidth % tileSize == 0) ? 0 : tileSize - (viewWidth % tileSize);
		padBottom = (viewHeight % tileSize == 0) ? 0 : tileSize - (viewHeight % tileSize);
		columnCount = ((viewWidth + padRight) / tileSize) + 1;
		rowCount = ((viewHeight + padBottom) / tileSize) + 1;
		paddedWidth = columnCount * tileSize;
		paddedHeight = rowCount * tileSize;
	}

	/**
	 * Leaves columnCount and rowCount unchanged; call setViewSize afterwards to recompute them.
	 */
	public static void setTileSize(int size)
	{
		tileSize = size;
		tileSizeFixed = tileSize << 8;
		halfTileSize = tileSize >> 1;
		tileInset = tileSize - 2;
	}
}
