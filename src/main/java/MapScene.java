/*
 * Runs one tile-map scene: it loads a map file and its tile images, moves a camera that follows a
 * sprite or a point, spawns and recycles placed objects as their cells come into view, and steps a
 * per-scene byte script that can open dialog boxes. Each frame, update advances the logic and
 * fills a key-sorted draw queue of sprites and covering tiles, and paint then draws tiles, the
 * queue, letterbox bars, transitions and the dialog box. All state is static and shared, slot 0 of
 * objects is the player, and every slot loop covers slots 0 to 47. init must run before anything
 * else, and map loads go through changeMap, either behind a wipe or inside the call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
{
    /**
     * One byte array per map layer, with mapWidth * mapHeight cells in row order. 255 marks an
     * empty cell; for any other value, getTileFlag may add 255 to form the global tile number.
     */
    private static byte tileLayers[][];
	/**
	 * Per-layer bitsets with one bit per cell, sized cells / 8 + 1 bytes and read through
	 * getTileFlag.
	 */
	private static byte tileFlagLayers[][];
	/**
	 * Per-layer 2-bit transform indexes, four cells per byte, sized cells / 4 + 1 bytes.
	 */
	private static byte tileRotationLayers[][];
	/**
	 * Per collision layer, 4-bit values two cells per byte, sized cells / 2 + 1 bytes; read
	 * through getCollision and written through setCollision.
	 */
	private static byte collisionLayers[][];
	private static int layerCount;

	private static int imageSetCount;
	/**
	 * Compared name by name on the next load to decide whether the tile images can be kept.
	 */
	private static String imageNames[];
	private static Image tileImages[];
	/**
	 * Tiles per row of each image, used to turn a local tile number into a source x and y.
	 */
	private static int tileImageCols[];
	/**
	 * First global tile number of each image, in image order.
	 */
	private static int tileImageOffsets[];
	private static int totalTiles;
	/**
	 * Maps every global tile number to the index of the image holding it.
	 */
	private static byte tileImageIndex[];
    /**
     * Camera top-left in map pixels, eased toward targetViewX and targetViewY by centerView;
     * getViewX and getViewY add clipX and clipY to it.
     */
    private static int viewX;
    private static int viewY;
    private static int targetViewX;
    private static int targetViewY;
    /**
     * Written by paintLayers from the view and read by drawMapArea, so both work on the same tile
     * origin.
     */
    private static int firstTileX;
    private static int firstTileY;
    /**
     * Point the camera aims at when focusObject is null.
     */
    private static int focusX;
    private static int focusY;
    /**
     * Ring buffer of pre-drawn tiles; only present when MapConfig.useScrollBuffer is set.
     */
    private static Image scrollBuffer;
    private static Graphics scrollGraphics;

	public static int mapId;
    private static byte sceneScripts[][];
    private static String dialogTexts[];
    private static String messageLines[];
    /**
     * Tile position the scroll buffer last matched; paintLayers compares it with the current first
     * tile to find which row or column to redraw.
     */
    private static int lastTileX;
    private static int lastTileY;
    /**
     * Where the view's top-left tile sits inside the ring buffer, wrapped within the padded size.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * Forces paintLayers to redraw the whole buffer on its next call.
     */
    private static boolean scrollInitialized;
    private static int objectEntryCount;
    /**
     * Pairs of column and entry count, one pair per column group, in ascending column order; the
     * spawn scans stop at the first column past their range.
     */
    private static byte objectEntries[];
    /**
     * objectData[g] holds count triples of row, table index and state for group g, rows ascending.
     * State 0 may spawn, 1 is live, values above 1 count down in tickObjectTimers, and -1 never
     * spawns again.
     */
    private static byte objectData[][];
    /**
     * Per collision layer, one cover height in tiles for each global tile number; 0 means that
     * tile never covers a sprite.
     */
    private static byte objectCollision[][];
    /**
     * When not null, loadMapFile remaps every cell through it and takes image sizes from
     * imageTileWidths and imageTileHeights instead of the images.
     */
    private static short tileMapLookup[];
    private static int imageTileWidths[];
    private static int imageTileHeights[];

	private static byte shakeOffset;
    private static byte shakeTimer;
    private static boolean shakeVertical;
    /**
     * Draw queue as parallel arrays indexed by insertion slot, chained in key order through
     * drawQueueNext from drawQueueHead. drawQueueSize and the links are bytes, so slot indexes
     * stay below 128.
     */
    private static short drawQueueKey[];
    private static int drawQueueObj[];
    private static byte drawQueueLayer[];
    private static byte drawQueueFlags[];
    private static byte drawQueueNext[];
    private static byte drawQueueSize;
    private static byte drawQueueHead;
    public static int subMapId;

    public static int mapWidth;
    public static int mapHeight;
    public static int pixelHeight;
    public static int pixelWidth;
    /**
     * Reset to the camera origin each update and then moved by shakeCamera; part of every
     * map-to-screen conversion.
     */
    public static int clipX;
    public static int clipY;
    public static Sprite objects[];
    public static Animation animations[];

    private static GameCanvas canvas = null;
    /**
     * Consumed by restorePlayerPosition on the next load; a non-zero start offset gives a pixel
     * offset inside the tile and is cleared after use.
     */
    public static int startTileX = 0;
    public static int startTileY = 0;
	public static int startOffsetX = 0;
	public static int startOffsetY = 0;
    public static int startDirection = 0;
    public static int startSubLayer = 0;
    /**
     * Scene started right after the next load when it is 0 or more.
     */
    public static int pendingScene = -1;
    public static int stageAtMapChange = 0;
    public static Sprite player = null;
    private static boolean mapChanging = false;
    private static int mapChangeTimer = 0;
    /**
     * checkObjectTiles starts at this layer, so layers below it never cover sprites.
     */
    private static int firstLayer = 1;
    /**
     * When set, the next centerView jumps to its target and forces a full scroll-buffer redraw.
     */
    private static boolean viewSnap = false;
    private static Sprite focusObject = null;
    /**
     * Only read when MapConfig.usePackedResources is set.
     */
    public static boolean packedTiles = false;
    public static boolean packedMaps  = false;
	public static boolean usePng = true;
    private static boolean shakeActive = false;
    private static byte shakeDirX = 0;
    private static byte shakeDirY = 0;
    private static boolean blackout = false;
    /**
     * Must be set before init, which sizes the queue arrays from it.
     */
    public static int maxDrawQueue = 64;
    /**
     * Pairs of source and replacement animation ids, scanned in order with the first match
     * winning.
     */
    private static byte idRemapTable[] = null;
    /**
     * 0 means no scene, 1 a scene with letterbox bars, 2 a scene without them.
     */
    public static int sceneMode = 0;
    private static byte sceneFadeLevel = 0;
    private static boolean sceneScriptRunning = false;
    private static int sceneIndex = -1;
    /**
     * Read offset into the current scene script; waiting opcodes leave it on themselves between
     * frames.
     */
    private static int scriptPos = 0;
    /**
     * Counter set by opcode 8 and counted down by opcode 9.
     */
    private static int loopCounter = 0;
    /**
     * Sprite chosen by opcode 10 and acted on by most later opcodes.
     */
    private static Sprite scriptTarget = null;
    private static boolean interactive = true;
    private static byte messageIcon = 0;
    private static byte messageSide = 0;
    private static int messageIndex = 0;
    private static boolean messageDone = false;
    /**
     * 0 means no dialog box, 1 opening, 2 revealing text, 3 waiting for a key, 4 closing.
     */
    private static byte messagePhase = 0;
    private static int messageProgress = 0;
    /**
     * Pixels of text revealed per frame while the dialog box is in phase 2.
     */
    private static short messageScrollSpeed = (short)(ScreenTransition.cjkCharWidth + 2);
    private static byte mapObjectTable[] = new byte[0];
    /**
     * Same 8-byte entry layout as mapObjectTable; read by opcode 15 and set through setSpawnTable.
     */
    private static byte spawnTable[] = null;

	/**
	 * Spawns entry idx of mapObjectTable, which has 8 bytes per entry. Bytes 0 and 1 are motion
	 * components, 2 the animation, 3 the action, 4 the direction and 5 the flags. Byte 6 is a
	 * packed half-tile offset and byte 7 is monsterRow. A 255 in bytes 0 to 2 means none. Slot 0
	 * is the player and is never reused; returns null when slots 1 to 47 are all active.
	 */
	private static Sprite spawnObjectFromTable(int idx, int posX, int posY, int groupIdx, int entryIdx, boolean placed)
	{
		System.out.println((new StringBuffer("Activate idx:")).append(idx).toString());
		// objectData keeps table indexes as signed bytes, so masking turns a passed -56 back into
		// 200 before the offset idx * 8 is formed.
		idx &= 0xff;
		int slot;
		// When nothing is free the loop leaves slot at 48, which the next test catches.
		for(slot = 1; slot < 48; slot++)
		{
			if(objects[slot].active)
				continue;
			System.out.println((new StringBuffer("m_objectRooms=")).append(slot).toString());

			break;
		}

		if(slot >= 48)
		{
			System.out.println((new StringBuffer("can't insert a object into the list:")).append(idx).toString());
			return null;
		}
		int tableIdx = idx * 8;
		objects[slot].slotIndex = (short)slot;
		objects[slot].active = true;
		int animId = mapObjectTable[tableIdx + 2] & 0xff;
		// A remap pair replaces the table's animation id, while 255 is left alone so "none" stays
		// none.
		if(idRemapTable != null && animId != 255)
		{
			for(int j = 0; j < idRemapTable.length; j += 2)
			{
				if(idRemapTable[j] != animId)
					continue;
				animId = idRemapTable[j + 1];
				break;
			}

		}
		objects[slot].animId = animId;
		if(objects[slot].animId != 255)
		{
			if(objects[slot].animId >= animations.length)
				System.out.println((new StringBuffer("Error:this MAP have not this animFile m_animID = ")).append(animId).toString());
			objects[slot].animation = animations[objects[slot].animId];
			objects[slot].attached = true;
		} else
		if(objects[slot].animId < -1)
			objects[slot].attached = true;
		objects[slot].actionId = mapObjectTable[tableIdx + 3] & 0xff;
		// Directional sprites hold three actions per action id, so action 2 becomes index 6;
		// otherwise the id is used as is.
		objects[slot].setAction(objects[slot].actionId * (objects[slot].hasDirections() ? 3 : 1), true);
		objects[slot].flags = mapObjectTable[tableIdx + 5];
		objects[slot].setDirection(mapObjectTable[tableIdx + 4]);
		objects[slot].stateId = 0;
		objects[slot].monsterRow = mapObjectTable[tableIdx + 7];
		if(placed)
		{
			// With placed set, posX and posY are tile coordinates. The shift binds after the
			// addition, so the whole pixel sum gets 8 fraction bits. Tile 3 with offset byte 0x21
			// gives (3 * tileSize + 2 * halfTileSize) << 8.
			objects[slot].fixedX = posX * MapConfig.tileSize + (mapObjectTable[tableIdx + 6] >> 4) * MapConfig.halfTileSize << 8;
			objects[slot].fixedY = posY * MapConfig.tileSize + (mapObjectTable[tableIdx + 6] & 0xf) * MapConfig.halfTileSize << 8;
			// dataGroup and dataEntry record the objectData group and entry offset so releaseObject
			// can write the entry's state back.
			objects[slot].dataGroup = (byte)groupIdx;
			objects[slot].dataEntry = (byte)entryIdx;
			objects[slot].tableIndex = (byte)idx;
		} else
		{
			// Without placed, posX and posY are already pixels, and the object has no objectData
			// entry to update.
			objects[slot].fixedX = posX << 8;
			objects[slot].fixedY = posY << 8;
			objects[slot].dataGroup = -1;
			objects[slot].dataEntry = -1;
			objects[slot].tableIndex = -1;
		}
		// posX and posY are the whole-pixel part of the 8-bit fixed-point position.
		objects[slot].posX = objects[slot].fixedX >> 8;
		objects[slot].posY = objects[slot].fixedY >> 8;
		// idx is reused for the two motion component ids, and 255 leaves that motion unset.
		idx = mapObjectTable[tableIdx + 0] & 0xff;
		if(idx != 255)
			objects[slot].stateMotion.setComponent((byte)idx);
		idx = mapObjectTable[tableIdx + 1] & 0xff;
		if(idx != 255)
			objects[slot].moveMotion.setComponent((byte)idx);
		// onSpawn runs only after position, action and motion components are all in place.
		objects[slot].onSpawn();
		return objects[slot];
	}

	// Inserts an entry into the draw queue, a linked list sorted by key; returns its position or -1.
	public static int enqueueDraw(int index, byte layer, short sortKey, int position, byte entryFlags)
	{
		// At maxDrawQueue entries the new entry is dropped and -1 returned, so that draw is lost
		// for this frame.
		if(drawQueueSize >= maxDrawQueue)
		{
			System.out.println((new StringBuffer("m_nDrawQueueLength == MAX_DRAW_QUEUE_ITEMS = ")).append(drawQueueSize).toString());
			return -1;
		}
		// Bit 1 marks a sprite entry, where index is an object slot. It is dropped when its hit
		// box lies wholly outside the clip area. Bit 2 marks a tile entry, where index is a
		// tile index, and the same tile and layer are never queued twice.
		if((entryFlags & 1) != 0)
		{
			Sprite obj = objects[index];
			short bounds[] = obj.getBounds();
			int hitLeft = bounds[0];
			int hitTop = bounds[1];
			int hitRight = bounds[2];
			int hitBottom = bounds[3];
			// A left-facing sprite's box is mirrored, so bounds -4 to 10 become -10 to 4.
			if(obj.facingLeft)
			{
				hitLeft = -bounds[2];
				hitRight = -bounds[0];
			}
			// The view position includes clipX and clipY, so the cull follows any shake offset.
			int screenX = obj.posX - getViewX();
			int screenY = obj.posY - getViewY();
			if(screenX + hitRight < clipX || screenX + hitLeft > MapConfig.viewWidth || screenY + hitBottom < clipY || screenY + hitTop > MapConfig.viewHeight)
				return -1;
		} else
		if((entryFlags & 2) != 0)
		{
			// Walks the list in key order, looking for a tile entry with the same tile index and
			// layer.
			int pos = drawQueueHead;
			for(int i = 0; i < drawQueueSize; i++)
			{
				if((drawQueueFlags[pos] & 2) != 0)
				{
					int writePos = drawQueueObj[pos];
					byte writeLayer = drawQueueLayer[pos];
					if(writePos == index && writeLayer == layer)
						return -1;
				}
				pos = drawQueueNext[pos];
			}

		}
		// The new entry takes array slot drawQueueSize; only the links decide paint order.
		drawQueueObj[drawQueueSize] = index;
		drawQueueLayer[drawQueueSize] = layer;
		drawQueueKey[drawQueueSize] = sortKey;
		drawQueueFlags[drawQueueSize] = entryFlags;
		byte node = drawQueueHead;
		byte prevNode = -1;
		int result = 0;
		// With position -1 the entry is placed by key after all equal keys, so equal keys paint in
		// the order they were queued. Any other position is a list position from 0 to
		// drawQueueSize, and 0 makes the entry the new head.
		if(position == -1)
		{
			// Keys 10, 20, 20, 30 with a new key of 20 stop at the 30, so result is 3 and the new
			// entry follows both 20s.
			for(; result < drawQueueSize && sortKey >= drawQueueKey[node]; result++)
			{
				prevNode = node;
				node = drawQueueNext[node];
			}

			drawQueueNext[drawQueueSize] = node;
			if(prevNode != -1)
				drawQueueNext[prevNode] = drawQueueSize;
			else
				drawQueueHead = drawQueueSize;
			drawQueueSize++;
		} else
		{
			for(; result < position; result++)
			{
				prevNode = node;
				node = drawQueueNext[node];
			}

			// prevNode stays -1 only when position is 0, which puts the entry in front of the old
			// head.
			if(prevNode == -1)
			{
				drawQueueNext[drawQueueSize] = drawQueueHead;
				drawQueueHead = drawQueueSize;
			} else
			{
				drawQueueNext[drawQueueSize] = node;
				drawQueueNext[prevNode] = drawQueueSize;
			}
			drawQueueSize++;
		}
		// The returned value is the entry's list position, counted from the head.
		return result;
	}

    /**
     * Cells outside the map report 1, so callers see the border the same as a stored 1;
     * getCollision returns -1 when the map has no collision layers.
     */
    public static int getTileCollision(int layer, int x, int y)
    {
        if(x >= 0 && x < mapWidth)
        {
            if(y >= 0 && y < mapHeight)
                return getCollision(layer, y * mapWidth + x);
            else
                return 1;
        } else
        {
            return 1;
        }
    }

    /**
     * Builds a minimap at one pixel per cell: a grey background, a 2 by 2 dark block for every
     * cell whose collision on layer is 1, and a marker for each object entry whose state is not
     * -1. Marker x is the group's column and y the entry's row; a marker colour of -1 from
     * canvas.getMapMarkerColor skips the marker. The extra pixel of width and height leaves room
     * for the 2 by 2 block of the last cell.
     */
    public static Image createMapImage(int layer)
    {
        Image img = Image.createImage(mapWidth + 1, mapHeight + 1);
        Graphics g = img.getGraphics();
        g.setColor(0xa0a0a0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(0x202020);
        for(int y = 0; y < mapHeight; y++)
        {
            for(int x = 0; x < mapWidth; x++)
            {
                if(getTileCollision(layer, x, y) == 1)
                {
                    g.fillRect(x, y, 2, 2);
                }
            }

        }

        for(int i = 0; i < objectEntries.length; i += 2)
        {
            for(int j = 0; j < objectData[i >> 1].length; j += 3)
                if(objectData[i >> 1][j + 2] != -1)
                {
                    byte x = objectEntries[i];
                    byte y = objectData[i >> 1][j];
                    int color = canvas.getMapMarkerColor();
                    if(color != -1)
                    {
                        g.setColor(color);
                        g.fillRect(x, y, 2, 2);
                    }
                }
        }

        return img;
    }

    /**
     * Matches on animId, the remapped animation id, across all 48 slots including the player;
     * the lowest slot wins.
     */
    private static Sprite findActiveObject(byte animId)
    {
        for(int i = 0; i < 48; i++)
            if(objects[i].active && objects[i].animId == animId)
                return objects[i];

        return null;
    }

	/**
	 * Spawns a free-standing sprite from explicit values, with the same slot search and setup as
	 * spawnObjectFromTable. Here -1 means none for the ids, the position is always in pixels, and
	 * there is no objectData entry to write back. Returns null when slots 1 to 47 are all active.
	 */
	public static Sprite spawnObject(int componentID1, int componentID2, int animId, int actionId, int direction, int flags,
									  int prevStateId, int startX, int startY)
	{
		int i;
		for (i = 1; i < 48 && objects[i].active; i++)
		{}
		if(i >= 48)
			return null;
		objects[i].slotIndex = (short)i;
		objects[i].active = true;
		int j = animId;
		if(idRemapTable != null && animId != -1)
		{
			for(int k = 0; k < idRemapTable.length; k += 2)
			{
				if(idRemapTable[k] != animId)
					continue;
				j = idRemapTable[k + 1];
				break;
			}

		}
		objects[i].animId = j;
		// Unlike the table path, any non-negative id loads an animation, with no bounds message.
		if(objects[i].animId >= 0)
		{
			objects[i].animation = animations[objects[i].animId];
			objects[i].attached = true;
		} 
		else
		{
			if(objects[i].animId < -1)
				objects[i].attached = true;
		}
		objects[i].actionId = actionId;
		objects[i].setAction(objects[i].actionId * (objects[i].hasDirections() ? 3 : 1), true);
		objects[i].flags = (short)flags;
		objects[i].setDirection((byte)direction);
		objects[i].stateId = 0;
		objects[i].monsterRow = (byte)prevStateId;
		objects[i].fixedX = startX << 8;
		objects[i].fixedY = startY << 8;
		objects[i].dataGroup = -1;
		objects[i].dataEntry = -1;
		objects[i].tableIndex = -1;
		objects[i].posX = objects[i].fixedX >> 8;
		objects[i].posY = objects[i].fixedY >> 8;
		if(componentID1 != -1)
			objects[i].stateMotion.setComponent((byte)componentID1);
		if(componentID2 != -1)
			objects[i].moveMotion.setComponent((byte)componentID2);
		objects[i].onSpawn();
		return objects[i];
	}

    /**
     * The order of steps matters. clipX and clipY are reset to the camera origin before
     * shakeCamera moves them, the draw queue is cleared before objects spawn and update, and
     * queueCoveringTiles runs last so it sees the sprite entries queued during this frame.
     */
    public static void update()
    {
        if(ScreenTransition.getMode() != ScreenTransition.IDLE)
            ScreenTransition.update();
        // During a map change, checkMapChange may load the new map here, before the rest of the
        // frame uses it.
        if(mapChanging)
            checkMapChange();
        if(messagePhase != 0)
            updateMessage();
        clipX = MapConfig.cameraX;
        clipY = MapConfig.cameraY;
        updateFocus();
        shakeCamera();
        tickObjectTimers();
        resetDrawQueue();
        spawnObjectsInView(false);
        updateObjects();
        queueCoveringTiles();
    }

    /**
     * Wraps dialogTexts[textIdx] to the screen width less two character widths, matching the
     * one-character margin drawMessage draws at, and enters phase 1. messageDone stays false until
     * updateMessage ends phase 4, which opcode 1 waits on.
     */
    private static void showMessage(byte icon, byte textIdx, byte side)
    {
        messageIcon = icon;
        messageSide = side;
        messageLines = ScreenTransition.wrapText(dialogTexts[textIdx], null, MapConfig.screenWidth - (ScreenTransition.cjkCharWidth << 1));
        messageIndex = 0;
        messageProgress = 0;
        messagePhase = 1;
        messageDone = false;
    }

    /**
     * Loads sub-map mapIdx of the map file for mapId and prepares it. Script buffers and scene
     * state are cleared before the read, slots 1 to 47 are reset, the player is placed from the
     * start fields, the view snaps to the player, and placed objects are first activated over the
     * whole map and then spawned around the view.
     */
    private static void loadMap(int mapId, int mapIdx)
    {
        MapScene.mapId = mapId;
        MapScene.subMapId = mapIdx;
        System.out.println((new StringBuffer("load map ")).append(MapScene.mapId).append(" ").append(MapScene.subMapId).toString());
        ScriptRunner.resetBuffers();
        sceneIndex = -1;
        sceneScriptRunning = false;
        sceneMode = 0;
        loadMapFile((new StringBuffer("map")).append(mapId).append(".map").toString(), mapIdx);
        resetObjects();
		restorePlayerPosition();
        viewSnap = true;
        focusOnObject(objects[0]);
        // The queue is emptied before any object of the new map is spawned.
        drawQueueSize = 0;
        drawQueueHead = 0;
        activateMapObjects();
        spawnObjectsInView(true);
    }

    // Collision values are packed two per byte: even tiles in the high nibble, odd tiles in the low one.
    private static void setCollision(int layer, int tileIdx, byte value)
    {
        byte oldTile = collisionLayers[layer][tileIdx >> 1];
        // tileIdx 5 writes the low nibble of byte 2 and keeps its high nibble; tileIdx 4 writes
        // the high nibble of the same byte.
        if((tileIdx & 1) == 1)
            collisionLayers[layer][tileIdx >> 1] = (byte)(oldTile & 0xf0 | value & 0xf);
        else
            collisionLayers[layer][tileIdx >> 1] = (byte)(value << 4 & 0xf0 | oldTile & 0xf);
    }

    private static void setTileCollision(int layer, int x, int y, byte value)
    {
        // Converts cell coordinates to the row-major index shared by every layer.
        int tileIdx = y * mapWidth + x;
        setCollision(layer, tileIdx, value);
    }

    /**
     * Redraws one column of rowCount cells into the scroll buffer from buffer pixel (pixelX,
     * pixelY). Both coordinates wrap inside the padded buffer size, so a column can cross the
     * ring's seam.
     */
    private static void drawTileColumn(int tileX, int tileY, int pixelX, int pixelY)
    {
        if(pixelX >= MapConfig.paddedWidth)
            pixelX -= MapConfig.paddedWidth;
        int offset = tileY * mapWidth + tileX;
        for(int row = 0; row < MapConfig.rowCount; row++)
        {
            drawTileAt(offset, pixelX, pixelY);
            pixelY += MapConfig.tileSize;
            if(pixelY >= MapConfig.paddedHeight)
                pixelY -= MapConfig.paddedHeight;
            offset += mapWidth;
        }
    }

    /**
     * Sets every cell of a width by height block starting at (startX, startY) on one collision
     * layer. The outer loop steps columns and the inner loop rows, and startY is restored after
     * each column.
     */
    public static void fillCollisionRect(int layer, int startX, int startY, int width, int height, byte value)
    {
        int origY = startY;
        for(int h = 0; h < width; h++)
        {
            for(int w = 0; w < height; w++)
            {
                setTileCollision(layer, startX, startY, value);
                startY++;
            }
            startY = origY;
            startX++;
        }
    }

    /**
     * Queues a map change behind a wipe, or with immediate does the whole load inside this call.
     * GameCanvas.stageSubMap overrides the sub-map unless it returns -1.
     */
    public static void changeMap(int targetMapId, int targetMapIdx, int startX, int startY, int direction, int subLayer, boolean immediate, int sceneId)
    {
        canvas.prepareMapChange(immediate);
        mapId = targetMapId;
        subMapId = targetMapIdx;
        startTileX = startX;
        startTileY = startY;
        startDirection = direction;
        startSubLayer = subLayer;
        pendingScene = sceneId;
        // Keeps the story stage from the moment the change was asked for.
        stageAtMapChange = GameCanvas.storyStage;
        System.out.println((new StringBuffer("change map m_nCurrentScene = ")).append(stageAtMapChange).toString());
        byte mappedSubId = GameCanvas.stageSubMap(mapId);
        if(mappedSubId != -1)
            subMapId = mappedSubId;
        // The first black-screen frame in checkMapChange raises the timer from -1 to 0.
        mapChangeTimer = -1;
        mapChanging = true;
        // The wipe-in plays first; checkMapChange does nothing until ScreenTransition reports
        // BLACK_SCREEN.
        ScreenTransition.setMode(ScreenTransition.MODE_WIPE_IN);
        setInteractive(false);
        // The black screen is forced and painted first so it shows during the blocking load. The
        // steps after loadMap match the last frame of checkMapChange.
        if(immediate)
        {
            ScreenTransition.setMode(ScreenTransition.BLACK_SCREEN);
            // messageDone is set so a script waiting on opcode 1 does not stay stuck on a dialog
            // box that was closed.
            messageDone = true;
            messagePhase = 0;
            canvas.repaint();
            canvas.serviceRepaints();
            loadMap(mapId, subMapId);
            canvas.onMapLoaded();
            ScreenTransition.setMode(ScreenTransition.MODE_WIPE_OUT);
            mapChanging = false;
            setInteractive(true);
            if(pendingScene >= 0)
                startScene(pendingScene, true);
            tickObjectTimers();
            resetDrawQueue();
            spawnObjectsInView(false);
            updateObjects();
            queueCoveringTiles();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Starts a timed shake of duration frames along one axis. The byte cast wraps values above 127
     * to negatives, so no timed shake runs for them.
     */
    public static void setShake(int duration, boolean vertical)
    {
        shakeTimer = (byte)duration;
        shakeVertical = vertical;
    }

    public static void setCanvas(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

	/**
	 * Reads, in order: the image count, then for each image a UTF name and an ignored byte; width,
	 * height and layer count bytes; the tile layers; a flag byte and, if it is 1, the flag
	 * bitsets; the rotation bytes; the collision layer count, collision nibbles and
	 * objectCollision tables; then a sub-map count followed by length-prefixed sub-map chunks.
	 * Each chunk holds dialogs, scripts, script components, the object table and the placed
	 * objects. An exception is printed and leaves whatever was read so far in place.
	 */
	private static void loadMapFile(String filename, int stageIdx)
    {
        try
        {
            // The old map arrays are dropped and System.gc is asked for before the new file is
            // read, so the old arrays can be collected before the new ones are allocated.
            tileLayers = null;
            tileFlagLayers = null;
            tileRotationLayers = null;
            collisionLayers = null;
            objectCollision = null;
            dialogTexts = null;
            sceneScripts = null;
            System.gc();
            // Packed resources are used only when MapConfig.usePackedResources and packedMaps are
            // both true.
            byte mapData[] = ImageResourceLoader.loadBytes(filename, MapConfig.usePackedResources ? packedMaps : MapConfig.usePackedResources);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapData));
            boolean reuseTiles = true;
            byte imageCount = in.readByte();
            // Images are kept only when the count is unchanged and non-zero and every name matches
            // in order. release sets imageSetCount to 0, which forces a reload.
            if(imageSetCount != 0 && imageSetCount == imageCount)
            {
                imageSetCount = imageCount;
                for(int i = 0; i < imageSetCount; i++)
                {
                    String name = in.readUTF();
                    if(!imageNames[i].equals(name) && reuseTiles)
                        reuseTiles = false;
                    imageNames[i] = name;
                    in.readByte();
                }

            } 
			else
            {
                reuseTiles = false;
                imageSetCount = imageCount;
                imageNames = new String[imageSetCount];
                for(int i = 0; i < imageSetCount; i++)
                {
                    imageNames[i] = in.readUTF();
                    in.readByte();
                }
            }
			System.out.println((new StringBuffer("sameAsOldMap = ")).append(reuseTiles).toString());
			if(!reuseTiles)
            {
                tileImages = new Image[imageSetCount];
                tileImageCols = new int[imageSetCount];
                tileImageOffsets = new int[imageSetCount];
                totalTiles = 0;
                for(int i = 0; i < imageSetCount; i++)
                {
                    String ext = usePng ? ".png" : ".pnp";
                    String imgFile = (new StringBuffer()).append(imageNames[i]).append(ext).toString();
                    tileImages[i] = ImageResourceLoader.loadImage(imgFile, MapConfig.usePackedResources ? packedTiles : MapConfig.usePackedResources, 0, 0);
                    tileImageCols[i] = tileImages[i].getWidth() / MapConfig.tileSize;
                    // tileImageOffsets holds each image's first global tile number, and
                    // totalTiles is the running tile count. A 64 by 48 pixel image with
                    // 16-pixel tiles adds 4 * 3 = 12.
                    tileImageOffsets[i] = totalTiles;
                    if(tileMapLookup != null)
                    {
                        tileImageCols[i] = imageTileWidths[i];
                        tileImageOffsets[i] = totalTiles;
                        totalTiles += imageTileHeights[i];
                    } else
                    {
                        totalTiles += tileImageCols[i] * (tileImages[i].getHeight() / MapConfig.tileSize);
                    }
                }

                tileImageIndex = new byte[totalTiles];
                int imageIdx = 0;
                for(int i = 0; i < totalTiles; i++)
                {
                    // Offsets 0 and 12 with 20 tiles in total map tiles 0 to 11 to image 0 and
                    // tiles 12 to 19 to image 1.
                    if(imageIdx < imageSetCount - 1 && i == tileImageOffsets[imageIdx + 1])
                        imageIdx++;
                    tileImageIndex[i] = (byte)imageIdx;
                }

            }
			System.out.println("read map data");
			mapWidth = in.readByte();
            mapHeight = in.readByte();
            pixelWidth = mapWidth * MapConfig.tileSize;
            pixelHeight = mapHeight * MapConfig.tileSize;
            layerCount = in.readByte();
            tileLayers = new byte[layerCount][];
            for(int i = 0; i < tileLayers.length; i++)
            {
                tileLayers[i] = new byte[mapWidth * mapHeight];
                for(int j = 0; j < tileLayers[i].length; j++)
                    tileLayers[i][j] = in.readByte();

            }

            // Without stored flags, each layer gets an all-zero bitset of the same size, so
            // getTileFlag gives 0 for every cell.
            if(in.readByte() == 1)
            {
                tileFlagLayers = new byte[layerCount][];
                for(int i = 0; i < tileFlagLayers.length; i++)
                {
                    tileFlagLayers[i] = new byte[(mapWidth * mapHeight) / 8 + 1];
                    for(int j = 0; j < tileFlagLayers[i].length; j++)
                        tileFlagLayers[i][j] = in.readByte();

                }

            } else
            {
                tileFlagLayers = new byte[layerCount][];
                for(int i = 0; i < tileFlagLayers.length; i++)
                {
                    tileFlagLayers[i] = new byte[(mapWidth * mapHeight) / 8 + 1];
                    for(int j = 0; j < tileFlagLayers[i].length; j++)
                        tileFlagLayers[i][j] = 0;

                }
            }
            tileRotationLayers = new byte[layerCount][(mapWidth * mapHeight) / 4 + 1];
            for(int i = 0; i < tileRotationLayers.length; i++)
            {
                for(int j = 0; j < tileRotationLayers[i].length; j++)
                    tileRotationLayers[i][j] = in.readByte();

            }

            System.out.println("read c");
            byte numCollision = in.readByte();
            if(numCollision == 0)
                System.out.println("no Collision Layer");
            // A count of 0 gives empty arrays; getCollision then returns -1 and checkObjectTiles
            // returns at once.
            collisionLayers = new byte[numCollision][(mapWidth * mapHeight) / 2 + 1];
            for(int i = 0; i < collisionLayers.length; i++)
            {
                for(int j = 0; j < collisionLayers[i].length; j++)
                    collisionLayers[i][j] = in.readByte();

            }

            // One byte per global tile per collision layer. When images were reused, totalTiles
            // from the previous load still applies.
            objectCollision = new byte[numCollision][totalTiles];
            for(int i = 0; i < objectCollision.length; i++)
            {
                for(int j = 0; j < objectCollision[i].length; j++)
                    objectCollision[i][j] = in.readByte();

            }

            System.out.println("read o");
            byte numSubMaps = in.readByte();
            if(numSubMaps == 0)
            {
                System.out.println("no object layer");
                objectEntries = new byte[0];
                objectData = new byte[0][];
            } 
			else
            {
                // A stageIdx past the last sub-map returns here, so the scroll reset and tile
                // remap below do not run.
                if(stageIdx >= numSubMaps)
                    return;
                short chunkSize = in.readShort();
                // The length short comes before each chunk. stageIdx 2 skips chunk 0, reads the
                // length of chunk 1, skips it, and reads the length of chunk 2 before reading its
                // contents.
                for(int i = 0; stageIdx > i; i++)
                {
                    in.skipBytes(chunkSize);
                    chunkSize = in.readShort();
                }

                dialogTexts = null;
                byte numDialogs = in.readByte();
                dialogTexts = new String[numDialogs];
                for(int i = 0; i < numDialogs; i++)
                    dialogTexts[i] = in.readUTF();

                sceneScripts = null;
                byte numScripts = in.readByte();
                sceneScripts = new byte[numScripts][];
                for(int i = 0; i < numScripts; i++)
                {
                    // The script length is one unsigned byte, so each script holds at most 255
                    // bytes.
                    int scriptLen = in.readByte() & 0xff;
                    sceneScripts[i] = new byte[scriptLen];
                    in.read(sceneScripts[i]);
                }

                byte numComponents = in.readByte();
                // The rebuilt block is a count byte followed by length-prefixed components; two
                // components of 3 and 5 bytes give 1 + 4 + 6 = 11 bytes.
                int componentDataLen = 1;
                byte componentData[][] = new byte[numComponents][];
                for(int i = 0; i < numComponents; i++)
                {
                    byte componentLen = in.readByte();
                    componentDataLen += componentLen & 0xff;
                    componentDataLen++;
                    componentData[i] = new byte[componentLen & 0xff];
                    in.read(componentData[i]);
                }

                byte tempBuf[] = new byte[componentDataLen];
                tempBuf[0] = numComponents;
                int offset = 1;
                for(int i = 0; i < numComponents; i++)
                {
                    tempBuf[offset] = (byte)componentData[i].length;
                    offset++;
					System.arraycopy(componentData[i], 0, tempBuf, offset, componentData[i].length);
                    offset += componentData[i].length;
                }

				// The rebuilt block goes to ScriptRunner, whose buffers loadMap reset before this
				// read.
				ScriptRunner.appendBlocks(tempBuf);
                byte numMapObjects = in.readByte();
                mapObjectTable = new byte[numMapObjects * 8];
                in.read(mapObjectTable);
                objectEntryCount = in.readByte();
                objectEntries = new byte[objectEntryCount << 1];
                objectData = new byte[objectEntryCount][];
                int i = 0;
                // The loop's own i++ and the one inside read two bytes per pass, filling one
                // column and count pair.
                for(; i < (objectEntryCount << 1); i++)
                {
                    objectEntries[i++] = in.readByte();
                    objectEntries[i] = in.readByte();
                }

                for(i = 0; i < objectEntryCount; i++)
                {
                    // The file stores two bytes per entry, row and table index; the third byte is
                    // the state and starts at 0, so every placed object can spawn.
                    objectData[i] = new byte[objectEntries[(i << 1) + 1] * 3];
                    int dataIdx = 0;
                    while(dataIdx < objectEntries[(i << 1) + 1] * 3)
                    {
                        objectData[i][dataIdx++] = in.readByte();
                        objectData[i][dataIdx++] = in.readByte();
                        objectData[i][dataIdx++] = 0;
                    }

                }

            }
            // Scroll state is reset so the first paint redraws the whole buffer for the new map.
            if(MapConfig.useScrollBuffer)
            {
                lastTileX = -1;
                lastTileY = -1;
                scrollOffsetX = 0;
                scrollOffsetY = 0;
                scrollInitialized = true;
            }
            // With a lookup table, each non-empty cell's global tile number, flag included, is
            // replaced by a looked-up byte, and lookups of 255 or more are stored less 255.
            if(tileMapLookup != null)
            {
                System.out.println("init S40 data");
                for(int layer = 0; layer < tileLayers.length; layer++)
                {
                    for(int tileIdx = 0; tileIdx < tileLayers[layer].length; tileIdx++)
                    {
						int tileValue = tileLayers[layer][tileIdx] & 0xff;
                        if(tileValue == 255)
                            continue;
						tileValue += getTileFlag(layer, tileIdx);
                        short lookup = tileMapLookup[tileValue];
                        if(lookup < 255)
                            tileLayers[layer][tileIdx] = (byte)lookup;
                        else
                            tileLayers[layer][tileIdx] = (byte)(lookup - 255);
                    }

                }

            }
			System.out.println("bgCreate finish");
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws, in this order: map layers and sprites unless the screen is black during a map change,
     * then letterbox bars, the transition overlay, the dialog box and, during a map change, the
     * loading screen. Each later item draws over the ones before it.
     */
    public static void paint(Graphics g)
    {
        if(!mapChanging || ScreenTransition.getMode() != ScreenTransition.BLACK_SCREEN)
            paintLayers(g, viewX, viewY);
        // Letterbox bars grow one step per paint during a faded scene and shrink one step per
        // paint after it. At most 5 steps of viewHeight / 40 are drawn, so a 200-pixel height gives
        // bars of up to 25 pixels.
        if(sceneMode == 1)
        {
            sceneFadeLevel++;
            if(sceneFadeLevel > 5)
                sceneFadeLevel = 5;
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(0);
            int barHeight = (MapConfig.viewHeight / 40) * sceneFadeLevel;
            g.fillRect(MapConfig.cameraX, MapConfig.cameraY, MapConfig.viewWidth, barHeight);
            g.fillRect(MapConfig.cameraX, MapConfig.viewHeight - barHeight, MapConfig.viewWidth, barHeight);
        } else
        if(sceneFadeLevel != 0)
        {
            sceneFadeLevel--;
            if(sceneFadeLevel < 0)
                sceneFadeLevel = 0;
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(0);
            int barHeight = (MapConfig.viewHeight / 40) * sceneFadeLevel;
            g.fillRect(MapConfig.cameraX, MapConfig.cameraY, MapConfig.viewWidth, barHeight);
            g.fillRect(MapConfig.cameraX, MapConfig.viewHeight - barHeight, MapConfig.viewWidth, barHeight);
        }
        if(ScreenTransition.getMode() != ScreenTransition.IDLE)
            ScreenTransition.drawTransition(g);
        if(messagePhase != 0)
            drawMessage(g);
        if(mapChanging)
            paintCanvas(g);
    }

    /**
     * Draws tiles for the given view origin, either straight from the layers or through the scroll
     * buffer, then the draw queue, then each active sprite's paintIfBehind, plus hit boxes in
     * debug mode.
     */
    private static void paintLayers(Graphics g, int viewX, int viewY)
    {
        // The black clear is skipped while a timed or continuous shake is running.
        if(shakeTimer <= 0 && !shakeActive)
        {
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        }
        int direction = -1;
        int vDirection = -1;
        // A view x of 37 with 16-pixel tiles gives first tile 2 and remainder 5, so the grid is
        // drawn from x -5 less clipX.
        firstTileX = viewX / MapConfig.tileSize;
        firstTileY = viewY / MapConfig.tileSize;
		int originX = viewX % MapConfig.tileSize;
		int originY = viewY % MapConfig.tileSize;
		int paintX = -originX - clipX;
		int paintY = -originY - clipY;
		if(MapConfig.useScrollBuffer)
        {
            // A new or snapped view redraws the whole buffer and records the tile position the
            // buffer now matches.
            if(scrollInitialized)
            {
                scrollInitialized = false;
                lastTileX = firstTileX;
                lastTileY = firstTileY;
                scrollOffsetY = 0;
                scrollOffsetX = 0;
                scrollGraphics.setClip(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.setColor(0);
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                drawMapArea(scrollGraphics, 0, 0);
                g.drawImage(scrollBuffer, paintX, paintY, 20);
            } else
            if(firstTileX != lastTileX || firstTileY != lastTileY)
            {
                if(lastTileX < firstTileX)
                {
                    direction = 1;
                    scrollOffsetX += MapConfig.tileSize;
                    if(scrollOffsetX >= MapConfig.paddedWidth)
                        scrollOffsetX -= MapConfig.paddedWidth;
                } else
                if(lastTileX > firstTileX)
                {
                    direction = 0;
                    scrollOffsetX -= MapConfig.tileSize;
                    if(scrollOffsetX < 0)
                        scrollOffsetX += MapConfig.paddedWidth;
                }
                if(lastTileY < firstTileY)
                {
                    vDirection = 1;
                    scrollOffsetY += MapConfig.tileSize;
                    if(scrollOffsetY >= MapConfig.paddedHeight)
                        scrollOffsetY -= MapConfig.paddedHeight;
                } else
                if(lastTileY > firstTileY)
                {
                    vDirection = 0;
                    scrollOffsetY -= MapConfig.tileSize;
                    if(scrollOffsetY < 0)
                        scrollOffsetY += MapConfig.paddedHeight;
                }
                lastTileX = firstTileX;
                lastTileY = firstTileY;
                // With vDirection 1 the new bottom row goes one tile above the offset once
                // wrapped; with 0 the new top row goes at the offset itself.
                if(vDirection > -1)
                    drawTileRow(firstTileX, firstTileY + (MapConfig.rowCount - 1) * vDirection, scrollOffsetX, scrollOffsetY + (MapConfig.paddedHeight - MapConfig.tileSize) * vDirection);
                if(direction > -1)
                    drawTileColumn(firstTileX + (MapConfig.columnCount - 1) * direction, firstTileY, scrollOffsetX + (MapConfig.paddedWidth - MapConfig.tileSize) * direction, scrollOffsetY);
            }
            // The ring is drawn as four clipped pieces. With a padded width of 192 and an offset
            // of 32, buffer columns 32 to 191 land at paintX and columns 0 to 31 at paintX + 160;
            // the anchor 20 is TOP plus LEFT.
            int splitX = MapConfig.paddedWidth - scrollOffsetX;
            int splitY = MapConfig.paddedHeight - scrollOffsetY;
            g.setClip(paintX, paintY, splitX, splitY);
            g.drawImage(scrollBuffer, paintX - scrollOffsetX, paintY - scrollOffsetY, 20);
            g.setClip(splitX + paintX, paintY, scrollOffsetX, splitY);
            g.drawImage(scrollBuffer, splitX + paintX, paintY - scrollOffsetY, 20);
            g.setClip(paintX, splitY + paintY, splitX, scrollOffsetY);
            g.drawImage(scrollBuffer, paintX - scrollOffsetX, splitY + paintY, 20);
            g.setClip(splitX + paintX, splitY + paintY, scrollOffsetX, scrollOffsetY);
            g.drawImage(scrollBuffer, splitX + paintX, splitY + paintY, 20);
        } else
        {
            drawMapArea(g, paintX, paintY);
        }
        // Blackout covers the tiles only; the queue and sprites are still drawn after it.
        if(isBlackout())
        {
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        }
        drawObjects(g);
        for(int i = 0; i < 48; i++)
            if(objects[i].active)
                objects[i].paintIfBehind(g);

        // Debug mode outlines the hit box and a small position mark of each visible sprite with
        // flag 4.
        if(MapConfig.debugMode)
        {
            g.setColor(0xff0000);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            for(int i = 0; i < 48; i++)
                if(objects[i].active && objects[i].visible && (objects[i].flags & 4) != 0)
                {
                    int x = objects[i].posX - getViewX();
                    int y = objects[i].posY - getViewY();
                    g.drawRect(x + objects[i].hitLeft, y + objects[i].hitTop, -objects[i].hitLeft + objects[i].hitRight, -objects[i].hitTop + objects[i].hitBottom);
                    g.drawRect(x - 1, y - 1, 3, 3);
                }

        }
    }

	/**
	 * Frees a sprite's slot and, for placed objects, records what happens to its objectData entry.
	 * State -1 removes the entry for good, 60 starts a respawn countdown, and 0 lets it spawn
	 * again the next time its cell enters view. The entry's table index is overwritten with the
	 * sprite's tableIndex. With flag bit 2 set the call does nothing and the sprite stays active.
	 */
	public static void releaseObject(Sprite obj)
    {
		if((obj.flags & 2) != 0)
            return;
        if(obj.dataGroup != -1)
        {
            // Flag 0x40 without flag 1 gives state -1, and createMapImage then stops drawing that
            // entry's marker.
            if((obj.flags & 0x40) != 0 && (obj.flags & 1) == 0)
			{
				objectData[(short)(obj.dataGroup & 0xff)][(short)(obj.dataEntry & 0xff) + 2] = -1;
				obj.reset();
				return;
			}
            byte releaseVal = 0;
            if((obj.flags & 0x40) != 0)
                releaseVal = 60;
            objectData[(short)(obj.dataGroup & 0xff)][(short)(obj.dataEntry & 0xff) + 2] = releaseVal;
            objectData[(short)(obj.dataGroup & 0xff)][(short)(obj.dataEntry & 0xff) + 1] = obj.tableIndex;
        }
        obj.reset();
    }

    /**
     * With an object, the camera follows that sprite every frame; without one it heads for (x, y)
     * in map pixels and any earlier focusObject is dropped. immediate makes the next centerView
     * jump instead of easing.
     */
    public static void setFocus(Sprite obj, int x, int y, boolean immediate)
    {
        if(obj != null)
        {
            focusObject = obj;
        } 
		else
        {
            focusObject = null;
            focusX = x;
            focusY = y;
        }
        viewSnap = immediate;
    }

    /**
     * The continuous random shake only runs while no timed shake is counting down.
     */
    public static void setShaking(boolean enable)
    {
        shakeActive = enable;
    }

    /**
     * Opcode 15 reads 8-byte entries from this table, so it must be set before a script uses that
     * opcode.
     */
    public static void setSpawnTable(byte table[])
    {
        spawnTable = table;
    }

    /**
     * Each file name loads into the same index of animations. A missing file leaves null at its
     * index, and an exception ends the loop, leaving later indexes null.
     */
    private static void loadAnimations(String[] fileNames)
    {
        try
        {
            animations = new Animation[fileNames.length];
            for(int i = 0; i < fileNames.length; i++)
            {
                byte animData[] = ImageResourceLoader.loadBytes(fileNames[i], MapConfig.usePackedResources);
                if(animData != null)
                {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(animData);
                    DataInputStream in = new DataInputStream(byteIn);
                    Animation anim = new Animation();
                    anim.load(in);
                    animations[i] = anim;
                } 
				else
                {
                    System.out.println((new StringBuffer("miss ani file ")).append(fileNames[i]).toString());
				}
			}

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Slots are set first because resetObjects touches them, and animations load before their
     * images are resolved. The draw queue is sized from maxDrawQueue here.
     */
    public static void init(String[] animFiles, Sprite[] objects)
    {
        setObjects(objects);
        ScriptRunner.reset();
        loadAnimations(animFiles);
        resolveAnimationImages();
        initDrawQueue();
        // The scroll buffer exists only when MapConfig.useScrollBuffer, which is the same condition
        // under which paintLayers draws through it.
        if(MapConfig.useScrollBuffer)
        {
            scrollBuffer = Image.createImage(MapConfig.columnCount * MapConfig.tileSize, MapConfig.rowCount * MapConfig.tileSize);
            scrollGraphics = scrollBuffer.getGraphics();
            lastTileX = -1;
            lastTileY = -1;
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            scrollInitialized = true;
        }
    }

    /**
     * The array needs at least 48 sprites, because every slot loop runs to index 47. Slot 0
     * becomes player, and only slots 1 to 47 are reset.
     */
    private static void setObjects(Sprite[] objects)
    {
        MapScene.objects = objects;
        player = objects[0];
        resetObjects();
    }

    /**
     * Drops map data and tile images and ends any scene. imageSetCount of 0 makes the next
     * loadMapFile load the images again; animations and the draw queue are kept.
     */
    public static void release()
    {
        tileLayers = null;
        tileFlagLayers = null;
        tileRotationLayers = null;
        collisionLayers = null;
        for(int i = 0; i < tileImages.length; i++)
            tileImages[i] = null;

        imageSetCount = 0;
        tileImages = null;
        tileImageCols = null;
        tileImageOffsets = null;
        tileImageIndex = null;
        objectEntries = null;
        objectData = null;
        objectCollision = null;
        sceneIndex = -1;
        sceneScriptRunning = false;
        sceneMode = 0;
        resetObjects();
        System.gc();
    }

    /**
     * For the sprite at queue slot queueIdx, finds cells under its hit box whose tiles have a
     * cover height on the sprite's tileLayer. Each such tile is queued to paint after the sprite
     * when its cover line lies lower on screen than the sprite's key.
     */
    private static void checkObjectTiles(int queueIdx)
    {
        if(objectCollision.length == 0)
            return;
        int objIdx = drawQueueObj[queueIdx];
        Sprite obj = objects[objIdx];
        short hitArea[] = obj.getBounds();
        int left = hitArea[0];
        int top = hitArea[1];
        int right = hitArea[2];
        int bottom = hitArea[3];
        if(obj.facingLeft)
        {
            left = -hitArea[2];
            right = -hitArea[0];
        }
        // A sprite at x 40 with a box from -6 to 6 and 16-pixel tiles spans cells 34 / 16 = 2 to
        // 46 / 16 = 2, so tileW is 1.
        int tileL = (obj.posX + left) / MapConfig.tileSize;
        int tileT = (obj.posY + top) / MapConfig.tileSize;
        if(tileL < 0)
            tileL = 0;
        if(tileT < 0)
            tileT = 0;
        int tileW = (obj.posX + right) / MapConfig.tileSize - tileL + 1;
        int tileH = (obj.posY + bottom) / MapConfig.tileSize - tileT + 1;
        int tileIdx = tileL + tileT * mapWidth;
        for(int i = 0; i < tileH; i++)
        {
            for(int j = 0; j < tileW; j++)
            {
                // Cells past the right or bottom edge are stepped over; starts to the left or
                // above the map were clamped to 0 above.
                if(tileL >= mapWidth || tileT >= mapHeight)
                {
                    tileIdx++;
                    tileL++;
                } 
				else
                {
                    int maxPriority = 0;
                    int mapLayerH = 0;
                    for(int layer = firstLayer; layer < tileLayers.length; layer++)
                    {
						int tileValue = tileLayers[layer][tileIdx] & 0xff;
                        if(tileValue == 255)
                            continue;
						tileValue += getTileFlag(layer, tileIdx);
                        if(objectCollision[obj.tileLayer][tileValue] == 0)
                            continue;
                        mapLayerH = objectCollision[obj.tileLayer][tileValue];
                        // objMapLayer is the screen y of the line lying cover-height tiles below
                        // the cell's top edge; tileT 5, height 2, 16-pixel tiles and view y 40
                        // give 72.
                        int objMapLayer = (tileT + mapLayerH) * MapConfig.tileSize - getViewY();
                        if(objMapLayer <= drawQueueKey[queueIdx])
                            continue;
                        // Within one cell, a higher layer never gets a smaller cover height than a
                        // layer under it, so it never sorts earlier.
                        if(mapLayerH <= maxPriority)
                            mapLayerH = maxPriority;
                        else
                            maxPriority = mapLayerH;
                        queueCoveringTile(tileIdx, layer, tileT, mapLayerH);
                    }

                    tileIdx++;
                    tileL++;
                }
            }

            // Steps back to the box's left column on the next row.
            tileIdx += mapWidth - tileW;
            tileL -= tileW;
            tileT++;
        }

    }

    /**
     * Starts script sceneId from its first byte, with letterbox bars when useFade is set
     * (sceneMode 1) or without them (2). The player is stopped, interactive stays false until
     * opcode 20, and any open dialog is dropped with messageDone set, so opcode 1 does not wait on
     * it.
     */
    public static void startScene(int sceneId, boolean useFade)
    {
        sceneIndex = sceneId;
        sceneScriptRunning = true;
        scriptPos = 0;
        loopCounter = 0;
        scriptTarget = null;
        sceneMode = useFade ? 1 : 2;
        sceneFadeLevel = 0;
        player.moveForward(0);
        setInteractive(false);
        messageDone = true;
        messagePhase = 0;
        System.out.println((new StringBuffer("start S ")).append(sceneId).toString());
    }

    private static void paintCanvas(Graphics g)
    {
        canvas.drawLoading(g);
    }

    /**
     * Draws every layer of the cells from the first tile across the target, each tile clipped to
     * its own cell. Drawing into the scroll buffer covers one extra row and column. Empty cells on
     * layer 0 are filled black, and empty cells on higher layers draw nothing.
     */
    private static void drawMapArea(Graphics g, int drawX, int drawY)
    {
        int origX = drawX;
        g.setColor(0);
        int tileIdx = firstTileX + firstTileY * mapWidth;
        int maxW = 0;
        int maxH = 0;
        // These locals hold the target's pixel size.
        int targetWidth = 0;
        int targetHeight = 0;
        if(g == scrollGraphics)
        {
            maxW = (MapConfig.columnCount + firstTileX) + 1;
            maxH = (MapConfig.rowCount + firstTileY) + 1;
            targetWidth = scrollBuffer.getWidth();
            targetHeight = scrollBuffer.getHeight();
        } else
        {
            maxW = MapConfig.columnCount + firstTileX;
            maxH = MapConfig.rowCount + firstTileY;
            targetWidth = MapConfig.viewWidth;
            targetHeight = MapConfig.viewHeight;
        }
        int currentTileIdx = tileIdx;
        for(int tileY = firstTileY; tileY < maxH; tileY++)
        {
            tileIdx = currentTileIdx;
            // Rows above the map are skipped, but drawY still moves down a tile for each of them.
            if(tileY >= 0)
            {
                if(tileIdx >= tileLayers[0].length)
                    break;
                int tileX = firstTileX;
                while(tileX < maxW)
                {
                    if(tileX < 0)
                    {
                        tileIdx++;
                        tileX++;
                        drawX += MapConfig.tileSize;
                    } 
					else
                    {
                        if(tileX >= mapWidth || tileIdx >= tileLayers[0].length)
                            break;
                        // Row 0 clips from screen y 0 down to the tile's bottom edge, and the last
                        // two rows clip to the target height.
                        if(tileY == 0)
                        {
                            g.setClip(drawX, 0, MapConfig.tileSize, drawY + MapConfig.tileSize);
                        } else
						if(tileY >= maxH - 2)
                        {
                            if(drawY >= targetHeight)
                                break;
                            g.setClip(drawX, drawY, MapConfig.tileSize, targetHeight - drawY);
                        } else
                        {
                            g.setClip(drawX, drawY, MapConfig.tileSize, MapConfig.tileSize);
                        }
                        if(drawX <= targetWidth - MapConfig.tileSize || drawX < targetWidth)
                        {
                            // A tile that starts inside the target but crosses its right edge has
                            // its clip narrowed to the part inside.
                            if(drawX > targetWidth - MapConfig.tileSize)
                                g.clipRect(drawX, drawY, targetWidth - drawX, MapConfig.tileSize);
                            for(int layer = 0; layer < tileLayers.length; layer++)
                            {
								int tileValue = tileLayers[layer][tileIdx] & 0xff;
                                if(tileValue == 255)
								{
									if(layer == 0)
										g.fillRect(drawX, drawY, MapConfig.tileSize, MapConfig.tileSize);
									continue;
								}
								tileValue += getTileFlag(layer, tileIdx);
                                // The global number minus the image's offset gives a local number.
                                // With 4 tiles per row and 16-pixel tiles, local 9 reads source x
                                // 16 and y 32.
                                int imgIdx = tileImageIndex[tileValue];
								tileValue -= tileImageOffsets[imgIdx];
								int srcY = (tileValue / tileImageCols[imgIdx]) * MapConfig.tileSize;
								int srcX = (tileValue % tileImageCols[imgIdx]) * MapConfig.tileSize;
								int rotation = getTileRotation(layer, tileIdx);
								GameCanvas.drawTransformedRegion(g, tileImages[imgIdx], srcX, srcY, MapConfig.tileSize, MapConfig.tileSize, MapConfig.tileTransforms[rotation], drawX, drawY, 20);
							}
                        }
                        tileIdx++;
                        tileX++;
                        drawX += MapConfig.tileSize;
                    }
                }
                drawX = origX;
                tileIdx = currentTileIdx;
            }
            currentTileIdx += mapWidth;
            drawY += MapConfig.tileSize;
        }

    }

    /**
     * Aims the view so (targetX, targetY) is centred and clamps it to the map. For a map smaller
     * than the view, the negative limit is halved, which centres the map: 160 map pixels in a
     * 176-pixel view give -17 / 2 = -8.
     */
    private static void centerView(int targetX, int targetY)
    {
        targetViewX = targetX - (MapConfig.viewWidth >> 1);
        targetViewY = targetY - (MapConfig.viewHeight >> 1);
        if(targetViewX < 0)
            targetViewX = 0;
        if(targetViewY < 0)
            targetViewY = 0;
        int maxX = (pixelWidth - MapConfig.viewWidth) - 1;
        if(maxX < 0)
            maxX /= 2;
        if(targetViewX > maxX)
            targetViewX = maxX;
        int maxY = pixelHeight - MapConfig.viewHeight - 1;
        if(maxY < 0)
            maxY /= 2;
        if(targetViewY > maxY)
            targetViewY = maxY;
        if(viewSnap)
        {
            viewX = targetViewX;
            viewY = targetViewY;
            viewSnap = false;
            scrollInitialized = true;
        } 
		else
        {
            // Each frame the view moves half the remaining distance, capped at tileInset pixels. A
            // distance of 1 halves to 0 and snaps, while -1 shifts to -1 and moves one pixel.
            int shiftX = (targetViewX - viewX) >> 1;
            if(shiftX > MapConfig.tileInset)
                shiftX = MapConfig.tileInset;
            else
            if(shiftX < -MapConfig.tileInset)
                shiftX = -MapConfig.tileInset;
            viewX += shiftX;
            if(shiftX == 0)
                viewX = targetViewX;
            int shiftY = (targetViewY - viewY) >> 1;
            if(shiftY > MapConfig.tileInset)
                shiftY = MapConfig.tileInset;
            else
            if(shiftY < -MapConfig.tileInset)
                shiftY = -MapConfig.tileInset;
            viewY += shiftY;
            if(shiftY == 0)
                viewY = targetViewY;
        }
    }

    /**
     * Draws all layers of one cell into the scroll buffer at buffer pixel (pixelX, pixelY).
     * Indexes outside the layer arrays draw nothing and leave the old pixels in place.
     */
    private static void drawTileAt(int tileIdx, int pixelX, int pixelY)
    {
        if(tileIdx < 0 || tileIdx >= tileLayers[0].length)
            return;
        scrollGraphics.setClip(pixelX, pixelY, MapConfig.tileSize, MapConfig.tileSize);
        for(int layer = 0; layer < tileLayers.length; layer++)
        {
			int tileValue = tileLayers[layer][tileIdx] & 0xff;
            if(tileValue == 255)
			{
				if(layer == 0)
					scrollGraphics.fillRect(pixelX, pixelY, MapConfig.tileSize, MapConfig.tileSize);
				continue;
			}
			tileValue += getTileFlag(layer, tileIdx);
            byte imgIdx = tileImageIndex[tileValue];
			tileValue -= tileImageOffsets[imgIdx];
			int srcY = (tileValue / tileImageCols[imgIdx]) * MapConfig.tileSize;
			int srcX = (tileValue % tileImageCols[imgIdx]) * MapConfig.tileSize;
			int rotation = getTileRotation(layer, tileIdx);
			GameCanvas.drawTransformedRegion(scrollGraphics, tileImages[imgIdx], srcX, srcY, MapConfig.tileSize, MapConfig.tileSize, MapConfig.tileTransforms[rotation], pixelX, pixelY, 20);
		}
	}

    /**
     * Redraws one row of columnCount cells into the scroll buffer, wrapping x and y inside the
     * padded size like drawTileColumn.
     */
    private static void drawTileRow(int tileX, int tileY, int pixelX, int pixelY)
    {
        if(pixelY >= MapConfig.paddedHeight)
            pixelY -= MapConfig.paddedHeight;
        int tileIdx = tileX + tileY * mapWidth;
        for(int i = 0; i < MapConfig.columnCount; i++)
        {
            drawTileAt(tileIdx, pixelX, pixelY);
            pixelX += MapConfig.tileSize;
            if(pixelX >= MapConfig.paddedWidth)
                pixelX -= MapConfig.paddedWidth;
            tileIdx++;
        }

    }

    private static void focusOnObject(Sprite obj)
    {
        // The view aims 16 pixels above the sprite's position.
        centerView(obj.posX, obj.posY - 16);
    }

    /**
     * While set, tiles are covered in black and no covering tiles are queued, but sprites still
     * paint.
     */
    public static void setBlackout(boolean enable)
    {
        blackout = enable;
    }

    /**
     * Map x shown at the view's left edge, including the camera origin and any shake; a point's
     * screen x is its map x minus this value.
     */
    public static int getViewX()
    {
        return viewX + clipX;
    }

    // One flag bit per tile; a set bit moves the tile index into the upper 255 range.
    private static int getTileFlag(int layer, int tileIdx)
    {
        // tileIdx 10 reads byte 1 shifted right by 5; a set bit yields 255, otherwise 0, which is
        // added to the raw tile value.
        return ((byte)((byte)(tileFlagLayers[layer][tileIdx >> 3] >> 7 - (tileIdx & 7)) & 1) * 0xff);
    }

    /**
     * Queues a tile entry keyed by the screen y of its cover line; tileY 5, 16-pixel tiles, view y
     * 40 and height 2 give 80 - 40 + 32 = 72.
     */
    private static void queueCoveringTile(int tileIdx, int layer, int tileY, int coverHeight)
    {
        int y = (tileY * MapConfig.tileSize - getViewY()) + coverHeight * MapConfig.tileSize;
        enqueueDraw(tileIdx, (byte)layer, (short)y, -1, (byte)2);
    }

    /**
     * Walks the queue in key order. Sprite entries paint themselves, and tile entries redraw one
     * layer of a cell at its screen position, over the sprites queued before them.
     */
    private static void drawObjects(Graphics g)
    {
        int pos = drawQueueHead;
		for (int i = 0; i < drawQueueSize; i++)
		{
			if((drawQueueFlags[pos] & 1) != 0)
            {
                int objIdx = drawQueueObj[pos];
                objects[objIdx].paint(g);
            } 
			else if((drawQueueFlags[pos] & 2) != 0)
            {
                int tileIdx = drawQueueObj[pos];
                byte layer = drawQueueLayer[pos];
				int tileValue = tileLayers[layer][tileIdx] & 0xff;
				int vX = tileIdx % mapWidth * MapConfig.tileSize - getViewX();
                int vY = tileIdx / mapWidth * MapConfig.tileSize - getViewY();
				if(tileValue != 255)
				{
					tileValue += getTileFlag(layer, tileIdx);
					int imgIdx = tileImageIndex[tileValue];
					tileValue -= tileImageOffsets[imgIdx];
					int srcY = (tileValue / tileImageCols[imgIdx]) * MapConfig.tileSize;
					int srcX = (tileValue % tileImageCols[imgIdx]) * MapConfig.tileSize;
					int rotation = getTileRotation(layer, tileIdx);
					GameCanvas.drawTransformedRegion(g, tileImages[imgIdx], srcX, srcY, MapConfig.tileSize, MapConfig.tileSize, MapConfig.tileTransforms[rotation], vX, vY, 20);
				}
			}
			pos = drawQueueNext[pos];
		}

	}

	private static void spawnObjectsInView(boolean fullScan)
	{
		// With view x 100, 16-pixel tiles and 11 columns, leftCol is 6 and rightCol 6 + 11 + 1 =
		// 18, and leftCol then steps back to 5. bottomRow is capped at mapHeight, but rightCol is
		// not capped.
		int leftCol = getViewX() / MapConfig.tileSize;
		int topRow = getViewY() / MapConfig.tileSize;
		int rightCol = (leftCol + MapConfig.columnCount) + 1;
		int bottomRow = topRow + (MapConfig.rowCount + 2);
		if(leftCol != 0)
			leftCol--;
		if(topRow != 0)
			topRow--;
		if(bottomRow > mapHeight)
			bottomRow = mapHeight;
		// Each frame, only cells that may have just come into view are tried: the whole column at
		// each side edge, and only the top and bottom rows for the columns between them. A full
		// scan tries every entry in the column range.
		if(!fullScan)
		{
			for (int i = 0; i < objectEntries.length; i += 2)
			{
				int groupIdx = i >> 1;
				if ((short) objectEntries[i] == leftCol || (short) objectEntries[i] == rightCol)
					activateObjectRange(groupIdx, topRow, bottomRow, objectEntries[i]);
				if ((short) objectEntries[i] > leftCol && (short) objectEntries[i] < rightCol)
					activateObjectEdgeRows(groupIdx, topRow, bottomRow, objectEntries[i]);
				// Column groups are ascending, so the scan stops at the first column past
				// rightCol.
				if ((short)objectEntries[i] <= rightCol)
					continue;
				break;
			}
		} else
		{
			for (int i = 0; i < objectEntries.length; i += 2)
			{
				int groupIdx = i >> 1;
				if ((short)objectEntries[i] >= leftCol && (short)objectEntries[i] <= rightCol)
					activateObjectRange(groupIdx, topRow, bottomRow, objectEntries[i]);
				else if ((short)objectEntries[i] > rightCol)
					break;
			}

		}
	}

    /**
     * Map y shown at the view's top edge, including the camera origin and any shake.
     */
    public static int getViewY()
    {
        return viewY + clipY;
    }

    // Two rotation bits per tile.
    private static int getTileRotation(int layer, int tileIdx)
    {
        // Four tiles share a byte, with the first tile in the top two bits: tileIdx 6 reads byte 1
        // shifted right by 2. The 0..3 result indexes MapConfig.tileTransforms.
        return (byte)((byte)(tileRotationLayers[layer][tileIdx >> 2] >> 6 - ((tileIdx & 3) << 1)) & 3);
    }

    /**
     * Spawns the group's entries from row minY up to, but not including, maxY whose state is 0,
     * and marks each spawned one as 1. When no slot is free the entry stays 0 and is tried again
     * later. Rows must be ascending, because the scan skips and then stops by row.
     */
    private static void activateObjectRange(int groupIdx, int minY, int maxY, int posX)
    {
        int idx = 0;
        for(; idx < objectData[groupIdx].length && objectData[groupIdx][idx] < minY; idx += 3);
        for(; idx < objectData[groupIdx].length && objectData[groupIdx][idx] < maxY; idx += 3)
            if(objectData[groupIdx][idx + 2] == 0 && spawnObjectFromTable(objectData[groupIdx][idx + 1], posX, objectData[groupIdx][idx], groupIdx, idx, true) != null)
                objectData[groupIdx][idx + 2] = 1;

    }

    /**
     * Phase 1 grows the frame and phase 4 shrinks it in thirds from the speaker's side; phase 2
     * reveals the text and phase 3 shows it whole with a cursor.
     */
    private static void drawMessage(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int boxH = (ScreenTransition.gap + ScreenTransition.fontHeight) * 2 + 10;
        int boxY = MapConfig.screenHeight - boxH;
        int textX = ScreenTransition.cjkCharWidth;
        int textY = (MapConfig.screenHeight - boxH) + 7;
        if(messagePhase == 1)
        {
            // A 176-pixel screen grows the frame by 58 pixels a step, giving widths 58, 116 and
            // 174; side 0 grows from the left edge, any other side from the right.
            int scale = MapConfig.screenWidth / 3 * messageProgress;
            int scaleH = boxH / 3 * messageProgress;
            int boxX;
            if(messageSide == 0)
                boxX = 0;
            else
                boxX = MapConfig.screenWidth - scale;
            canvas.drawFrame(g, boxX, boxY, scale, scaleH);
        } else
        if(messagePhase == 4)
        {
            int scale = MapConfig.screenWidth / 3 * (3 - messageProgress);
            int scaleH = boxH / 3 * (3 - messageProgress);
            int boxX;
            if(messageSide == 0)
                boxX = 0;
            else
                boxX = MapConfig.screenWidth - scale;
            canvas.drawFrame(g, boxX, boxY, scale, scaleH);
        } else
        if(messagePhase == 2 || messagePhase == 3)
        {
            canvas.drawFrame(g, 0, boxY, MapConfig.screenWidth, boxH);
            if(messageIcon != -1)
                canvas.drawSpeaker(g, messageSide, boxY, messageIcon);
            g.setColor(0);
            if(messagePhase == 2)
            {
                // The first line shows progress * speed pixels. The second line starts only once
                // that reveal passes the screen width, with the overflow as its own reveal width.
                g.setClip(0, textY, messageProgress * messageScrollSpeed, ScreenTransition.gap + ScreenTransition.fontHeight);
                canvas.drawShadowText(g, messageLines[messageIndex], textX, textY, 20);
                if(messageProgress * messageScrollSpeed > MapConfig.screenWidth && messageIndex + 1 < messageLines.length)
                {
                    g.setClip(0, textY + (ScreenTransition.gap + ScreenTransition.fontHeight), messageProgress * messageScrollSpeed - MapConfig.screenWidth, ScreenTransition.gap + ScreenTransition.fontHeight);
                    canvas.drawShadowText(g, messageLines[messageIndex + 1], textX, textY + (ScreenTransition.gap + ScreenTransition.fontHeight), 20);
                }
            } else
            {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                canvas.drawShadowText(g, messageLines[messageIndex], textX, textY, 20);
                if(messageIndex + 1 < messageLines.length)
                    canvas.drawShadowText(g, messageLines[messageIndex + 1], textX, textY + (ScreenTransition.gap + ScreenTransition.fontHeight), 20);
                canvas.drawCursor(g);
            }
        }
    }

    private static void setInteractive(boolean enabled)
    {
        interactive = enabled;
    }

    /**
     * Reads one nibble: tileIdx 4 gives the high nibble of byte 2, and tileIdx 5 gives its low
     * nibble.
     */
    private static int getCollision(int layer, int tileIdx)
    {
        if(collisionLayers.length == 0)
            return -1;
        return (byte)(collisionLayers[layer][tileIdx >> 1] >> 4 - ((tileIdx & 1) << 2)) & 0xf;
    }

	/**
	 * Spawns only entries lying exactly on row minY or maxY, for columns already inside the view,
	 * where only the top and bottom edge rows can be new.
	 */
	private static void activateObjectEdgeRows(int groupIdx, int minY, int maxY, int posX)
	{
		int idx = 0;
		for (; idx < objectData[groupIdx].length && objectData[groupIdx][idx] <= maxY; idx += 3)
		{
			if (objectData[groupIdx][idx] == minY || objectData[groupIdx][idx] == maxY)
			{
				if ((objectData[groupIdx][idx + 2] == 0) && (spawnObjectFromTable(objectData[groupIdx][idx + 1], posX, objectData[groupIdx][idx], groupIdx, idx, true) != null))
					objectData[groupIdx][idx + 2] = 1;
			}
		}

	}

	public static boolean isBlackout()
    {
        return blackout;
    }

    /**
     * Steps the animation frame of every active sprite that has an animation, player included.
     */
    public static void advanceAllFrames()
    {
        for(int i = 0; i < 48; i++)
            if(objects[i].active && objects[i].animation != null)
                objects[i].nextFrame();

    }

    public static boolean isSceneActive()
    {
        return sceneMode != 0;
    }

    public static boolean isInteractive()
    {
        return interactive;
    }

    /**
     * mapChangeTimer starts at -1 and counts black-screen frames. The map loads when it reaches 2 and
     * play resumes at 3, so the black screen is shown before the blocking load.
     */
    private static void checkMapChange()
    {
        if(ScreenTransition.getMode() == ScreenTransition.BLACK_SCREEN)
        {
            mapChangeTimer++;
            if(mapChangeTimer == 2)
            {
                loadMap(mapId, subMapId);
            } else
            if(mapChangeTimer == 3)
            {
                canvas.onMapLoaded();
                ScreenTransition.setMode(ScreenTransition.MODE_WIPE_OUT);
                mapChanging = false;
                setInteractive(true);
                if(pendingScene >= 0)
                    startScene(pendingScene, true);
                // These five calls match the part of update after the map-change check, so the
                // first frame on the new map has objects spawned, updated and queued before the
                // forced repaint.
                tickObjectTimers();
                resetDrawQueue();
                spawnObjectsInView(false);
                updateObjects();
                queueCoveringTiles();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

	/**
	 * Places the player from the start fields. Without an offset, x is the tile's left edge and y
	 * puts the hit-box top on the tile's top edge: tile 5 with 16-pixel tiles and hitTop -24 gives
	 * y 80 + 24 = 104. The offsets are then cleared and flag 0x80 is removed.
	 */
	private static void restorePlayerPosition()
	{
		player.moveForward(0);
		player.setDirection((byte) startDirection);
		if (startOffsetX == 0)
		{
			player.fixedX = startTileX * MapConfig.tileSize << 8;
			player.posX = objects[0].fixedX >> 8;
		} else
		{
			player.posX = startTileX * MapConfig.tileSize + startOffsetX;
			player.fixedX = player.posX << 8;
		}
		if (startOffsetY == 0)
		{
			player.fixedY = (startTileY * MapConfig.tileSize - objects[0].hitTop) << 8;
			player.posY = objects[0].fixedY >> 8;
		} else
		{
			player.posY = (startTileY * MapConfig.tileSize + startOffsetY);
			player.fixedY = (player.posY << 8);
		}
		startOffsetX = 0;
		startOffsetY = 0;
		player.tileLayer = (byte) startSubLayer;
		player.attached = true;
		if ((player.flags & 0x80) != 0)
			player.flags &= 0xffffff7f;
		player.onSpawn();
	}

    /**
     * A focus object is followed every frame; otherwise the stored focus point is used.
     */
    private static void updateFocus()
    {
        if(focusObject != null)
            focusOnObject(focusObject);
        else
            centerView(focusX, focusY);
    }

    private static boolean isViewChanged()
    {
        // True while centerView is still easing toward its target; opcode 4 waits on this.
        return viewX != targetViewX || viewY != targetViewY;
    }

    private static void shakeCamera()
    {
        if(shakeTimer > 0)
        {
            shakeTimer--;
            // After the decrement, an odd timer gives timer - 1 and an even timer gives -(timer -
            // 1), halved. setShake(10) yields 4, -4, 3, -3, 2, -2, 1, -1, 0, 0, so the swings
            // shrink to nothing.
            shakeOffset = (byte)((shakeTimer & 1) != 1 ? -(shakeTimer - 1) : shakeTimer - 1);
            shakeOffset >>= 1;
            // The offset is applied to the clip that update just reset, so it lasts one frame.
            if(!shakeVertical)
                clipX -= shakeOffset;
            else
                clipY -= shakeOffset;
        } else
        {
            if(!shakeActive)
                return;
            // The continuous shake moves 3 pixels on each axis with a random sign.
            int dx = (ScreenTransition.randomInRange(0, 100) & 1) == 0 ? 3 : -3;
            int dy = (ScreenTransition.randomInRange(0, 100) & 1) == 0 ? 3 : -3;
            // never repeat the previous offset
            if(shakeDirX == dx && shakeDirY == dy)
                dy = -dy;
            shakeDirX = (byte)dx;
            shakeDirY = (byte)dy;
            clipX += dx;
            clipY += dy;
        }
    }

    private static void initDrawQueue()
    {
        // Allocates the queue arrays at maxDrawQueue entries each.
        drawQueueSize = 0;
        drawQueueHead = 0;
        drawQueueKey = new short[maxDrawQueue];
        drawQueueFlags = new byte[maxDrawQueue];
        drawQueueNext = new byte[maxDrawQueue];
        drawQueueObj = new int[maxDrawQueue];
        drawQueueLayer = new byte[maxDrawQueue];
    }

    /**
     * Empties the queue without clearing the arrays; old entries past drawQueueSize are simply
     * overwritten.
     */
    private static void resetDrawQueue()
    {
        drawQueueSize = 0;
        drawQueueHead = 0;
    }

	/**
	 * Scans slots in insertion order, not key order. Tiles added by checkObjectTiles raise
	 * drawQueueSize, so the loop reaches them too, but they lack bit 1 and are skipped; sprites
	 * with flag 0x10 are also skipped.
	 */
	private static void queueCoveringTiles()
	{
		if(!isBlackout())
		{
			for (int i = 0; i < drawQueueSize; i++)
			{
				if ((drawQueueFlags[i] & 1) != 0 && !((drawQueueFlags[i] & 0x10) != 0))
					checkObjectTiles(i);
			}

		}
	}

    private static void resetObjects()
    {
        // Slot 0 is left alone, so the player survives map loads.
        for(int i = 1; i < 48; i++)
            objects[i].reset();

    }

	/**
	 * Updates the player first, then slots 1 to 47, then runs the scene script so it sees this
	 * frame's positions, and finally refreshes visibility for every active slot.
	 */
	private static void updateObjects()
	{
		if (objects[0].active)
			objects[0].update();
		for (int i = 1; i < 48; i++)
		{
			if (objects[i].active)
				objects[i].update();
		}
		if (sceneMode == 2 || sceneMode == 1)
			runSceneScript();
		for (int i = 0; i < 48; i++)
		{
			if (objects[i].active)
				objects[i].updateVisibility();
		}
	}

	/**
	 * Spawns every placed entry with state 0 over the whole map, running each onSpawn, and then
	 * releases slots 1 to 47 so that releaseObject records each entry's state. Sprites with flag
	 * bit 2 stay active, since releaseObject returns early for them.
	 */
	private static void activateMapObjects()
	{
		int mapRight = mapWidth;
		int mapBottom = mapHeight;
		int mapBottom2;
		if (mapBottom > mapHeight)
			mapBottom2 = mapHeight;
		else
			mapBottom2 = mapBottom;
		for (int i = 0; i < objectEntries.length; i += 2)
		{
			int groupIdx = i >> 1;
			if ((short) objectEntries[i] >= 0 && (short) objectEntries[i] <= mapRight)
				activateObjectRange(groupIdx, 0, mapBottom2, objectEntries[i]);
			else if ((short) objectEntries[i] > mapRight)
				return;
		}

		for (int i = 1; i < 48; i++)
		{
			if (objects[i].active)
				releaseObject(objects[i]);
		}

	}

	private static void tickObjectTimers()
	{
		// Countdowns advance only on frames where GameCanvas.framesThisSecond is 1. A countdown
		// skips state 1, which means live, and goes straight to 0: 60 reaches 0 after 59 such
		// frames.
		if(GameCanvas.framesThisSecond == 1)
		{
			for(int i = 0; i < objectData.length; i++)
			{
				for(int j = 0; j < objectData[i].length; j += 3)
					if(objectData[i][j + 2] > 1)
					{
						objectData[i][j + 2]--;
						if(objectData[i][j + 2] == 1)
							objectData[i][j + 2] = 0;
					}

			}

		}
	}

	/**
	 * Null entries left by missing animation files are skipped.
	 */
	private static void resolveAnimationImages()
	{
		for(int i = 0; i < animations.length; i++)
			if(animations[i] != null)
				animations[i].resolveImages();

	}

	/**
	 * Interprets the current scene's bytes from scriptPos until an opcode clears
	 * sceneScriptRunning, then returns; the next update resumes at scriptPos. Waiting opcodes step
	 * scriptPos back onto themselves before yielding, so they run again each frame until their
	 * condition holds. Operands are signed bytes following the opcode.
	 */
	private static void runSceneScript()
	{
		if(sceneScripts == null || sceneScripts.length <= sceneIndex)
			System.out.println("error : have not this SceneScript");

		for(sceneScriptRunning = true; scriptPos <= sceneScripts[sceneIndex].length;)
		{
			switch(sceneScripts[sceneIndex][scriptPos++])
			{
			// Opens a dialog box and carries on at once; opcode 1 is what waits for it.
			case 0:
				byte icon = sceneScripts[sceneIndex][scriptPos++];
				byte textIdx = sceneScripts[sceneIndex][scriptPos++];
				byte side = sceneScripts[sceneIndex][scriptPos++];
				showMessage(icon, textIdx, side);
				break;

			case 1:
				// Waits until the dialog box has closed.
				if(!messageDone)
				{
					scriptPos--;
					sceneScriptRunning = false;
				}
				break;

			case 2:
				// Tile coordinates become the pixel centre of that tile; the camera eases there,
				// and the script yields one frame.
				int fx = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize + MapConfig.halfTileSize;
				int fy = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize + MapConfig.halfTileSize;
				setFocus(null, fx, fy, false);
				sceneScriptRunning = false;
				break;

			case 3:
				// Follows the first active sprite with that animation id; with no match the focus
				// is unchanged, but the script still yields.
				byte focusId = sceneScripts[sceneIndex][scriptPos++];
				Sprite focusObj = findActiveObject(focusId);
				if(focusObj != null)
					setFocus(focusObj, 0, 0, false);
				sceneScriptRunning = false;
				break;

			case 4:
				// Waits until the view has reached its target.
				if(isViewChanged())
				{
					scriptPos--;
					sceneScriptRunning = false;
				}
				break;

			case 5:
				// Jumps the camera to the centre of a tile and continues in the same frame.
				int sx = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize + MapConfig.halfTileSize;
				int i = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize + MapConfig.halfTileSize;
				viewSnap = true;
				setFocus(null, sx, i, true);
				break;

			case 6:
				// Jumps the camera to a matching sprite, doing nothing when none is active.
				byte focusId2 = sceneScripts[sceneIndex][scriptPos++];
				Sprite snapObj = findActiveObject(focusId2);
				if(snapObj != null)
				{
					viewSnap = true;
					setFocus(snapObj, 0, 0, true);
				}
				break;

			case 7:
				// A 10-frame vertical shake.
				setShake(10, true);
				break;

			case 8:
				// Sets the repeat count used by opcode 9.
				loopCounter = sceneScripts[sceneIndex][scriptPos++];
				break;

			case 9:
				// The jump is relative to the offset byte. With a count of 3, the counter goes to
				// 2 and 1 with jumps, then to 0 and falls through, so a body ending in this opcode
				// runs three times; an offset of -5 from position 11 lands on 6.
				loopCounter--;
				byte jumpOffset = sceneScripts[sceneIndex][scriptPos];
				if(loopCounter > 0)
					scriptPos += jumpOffset;
				else
					scriptPos++;
				break;

			case 10:
				// Chooses the sprite later opcodes act on; with no match the previous target is
				// kept.
				byte listenId = sceneScripts[sceneIndex][scriptPos++];
				Sprite listenObj = findActiveObject(listenId);
				if(listenObj != null)
					scriptTarget = listenObj;
				break;

			case 11:
				byte tx = sceneScripts[sceneIndex][scriptPos++];
				byte ty = sceneScripts[sceneIndex][scriptPos++];
				if(scriptTarget != null)
				{
					// The target point is the tile's top-left corner in pixels; 0x100 is cleared
					// and 0x80 set, and opcode 12 then waits for 0x100 to be set again.
					scriptTarget.targetX = tx * MapConfig.tileSize;
					scriptTarget.targetY = ty * MapConfig.tileSize;
					scriptTarget.flags &= 0xfffffeff;
					scriptTarget.flags |= 0x80;
				}
				break;

			case 12:
				if(scriptTarget != null)
				{
					// Waits until the target has flag 0x100 set, then clears 0x80.
					if((scriptTarget.flags & 0x100) == 0)
					{
						scriptPos--;
						sceneScriptRunning = false;
					} else
					{
						scriptTarget.flags &= 0xffffff7f;
					}
				}
				break;

			case 13:
				// Changes the target's action, three per id for directional sprites.
				byte animId = sceneScripts[sceneIndex][scriptPos++];
				if(scriptTarget != null)
					scriptTarget.setAction((animId & 0xff) * (scriptTarget.hasDirections() ? 3 : 1), true);
				break;

			case 14:
				// Waits until the target's animation has ended.
				if(scriptTarget != null && !scriptTarget.animEnded)
				{
					scriptPos--;
					sceneScriptRunning = false;
				}
				break;

			case 15:
				// Reads one 8-byte spawnTable entry and spawns it at the target's position,
				// storing the result in the target's effect.
				int ei = sceneScripts[sceneIndex][scriptPos++] * 8;
				byte component1 = spawnTable[ei + 0];
				byte component2 = spawnTable[ei + 1];
				byte animId2 = spawnTable[ei + 2];
				byte actId = spawnTable[ei + 3];
				byte dir = spawnTable[ei + 4];
				byte flag = spawnTable[ei + 5];
				byte prevSt = spawnTable[ei + 7];
				if(scriptTarget != null)
				{
					Sprite spawned = spawnObject(component1, component2, animId2, actId, dir, flag, prevSt, scriptTarget.posX, scriptTarget.posY);
					if(spawned != null)
					{
						// Among other bits this sets 0x10, which keeps queueCoveringTiles from covering the
						// spawned object with tiles.
						spawned.flags |= 0xffff8010;
						scriptTarget.effect = spawned;
					}
				}
				break;

			case 16:
				// Waits while the effect is active and its animation is still running; once it
				// ends, the effect is released and cleared.
				if(scriptTarget != null)
				{
					if(scriptTarget.effect != null)
					{
						if(scriptTarget.effect.active)
						{
							if(!scriptTarget.effect.animEnded)
							{
								scriptPos--;
								sceneScriptRunning = false;
							} else
							{
								releaseObject(scriptTarget.effect);
								scriptTarget.effect = null;
							}
						} else
						{
							scriptTarget.effect = null;
						}
					}
					// Whenever there is a target, this opcode yields, even after the effect has
					// been released.
					sceneScriptRunning = false;
				}
				break;

			case 17:
				byte dir2 = sceneScripts[sceneIndex][scriptPos++];
				if(scriptTarget != null)
					scriptTarget.setDirection(dir2);
				break;

			case 18:
				byte followFlag = sceneScripts[sceneIndex][scriptPos++];
				// The target is attached only when the operand is 1.
				if(scriptTarget != null)
					scriptTarget.attached = followFlag == 1;
				break;

			case 19:
				// Yields one frame without moving.
				sceneScriptRunning = false;
				break;

			case 20:
				// Ends the scene and gives input back.
				sceneIndex = -1;
				sceneScriptRunning = false;
				sceneMode = 0;
				setInteractive(true);
				break;

			case 21:
				byte mode = sceneScripts[sceneIndex][scriptPos++];
				ScreenTransition.setMode(mode);
				break;

			case 22:
				// Chains to another scene in the same call, since startScene resets scriptPos and
				// sets sceneScriptRunning. With a fade the bars start full, so they do not grow
				// again.
				byte nextScene = sceneScripts[sceneIndex][scriptPos++];
				byte bFade = sceneScripts[sceneIndex][scriptPos++];
				startScene(nextScene, bFade == 1);
				if(sceneMode == 1)
					sceneFadeLevel = 5;
				break;

			case 23:
				byte speed = sceneScripts[sceneIndex][scriptPos++];
				if(scriptTarget != null)
					scriptTarget.moveSpeed = speed;
				break;

			case 24:
				// Advances the shared story stage.
				GameCanvas.storyStage++;
				break;

			case 25:
				// Spawns an object-table entry at a tile's pixel position with no objectData
				// entry, so its state is never written back.
				int si = sceneScripts[sceneIndex][scriptPos++];
				int spx = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize;
				int spy = sceneScripts[sceneIndex][scriptPos++] * MapConfig.tileSize;
				spawnObjectFromTable(si, spx, spy, -1, -1, false);
				break;

			case 26:
				byte nextMap = sceneScripts[sceneIndex][scriptPos++];
				byte nextMapIdx = sceneScripts[sceneIndex][scriptPos++];
				byte setX = sceneScripts[sceneIndex][scriptPos++];
				byte setY = sceneScripts[sceneIndex][scriptPos++];
				byte setDir = sceneScripts[sceneIndex][scriptPos++];
				byte setSub = sceneScripts[sceneIndex][scriptPos++];
				byte setScene = sceneScripts[sceneIndex][scriptPos++];
				// Scene state is cleared before changeMap, which with immediate set loads the new
				// map inside this call.
				sceneIndex = -1;
				sceneScriptRunning = false;
				sceneMode = 0;
				changeMap(nextMap, nextMapIdx, setX, setY, setDir, setSub, true, setScene);
				break;

			case 27:
				byte key = sceneScripts[sceneIndex][scriptPos++];
				// Waits until the canvas accepts the key; stepping back 2 bytes puts scriptPos on
				// the opcode again.
				if(!canvas.runSceneCommand(key))
				{
					scriptPos -= 2;
					sceneScriptRunning = false;
				}
				break;

			case 28:
				if (scriptTarget != null && scriptTarget != player) //不是玩家本人
				{
					// set flag 0x40 and clear flag 2 so the target is released
					scriptTarget.flags|=  0x40;
					scriptTarget.flags &= ~0x02;
					releaseObject(scriptTarget);
				}
				break;

			default:
				// An unknown opcode steps back onto itself and yields, so the same byte is tried
				// again each frame.
				System.out.println("Scene Script: it's gone wrong! ");
				scriptPos--;
				sceneScriptRunning = false;
				break;
			}
			if(!sceneScriptRunning)
				return;
		}

		System.out.println((new StringBuffer("runSceneScript m_nCurrentScriptOffset is bigger than support ArrayIndexOutOfBoundsException")).append(sceneScripts[sceneIndex].length).toString());
	}

	/**
	 * Advances the dialog box one frame. Phases 1 and 4 last four frames each. Phase 2 reveals up
	 * to one screen width, or two when a second line follows, and any key completes the reveal.
	 * Phase 3 waits for a key, then moves on by two lines or closes the box.
	 */
	private static void updateMessage()
	{
		messageProgress++;
		if(messagePhase == 1)
		{
			if(messageProgress > 3)
			{
				messagePhase = 2;
				messageProgress = 0;
			}
		} else
		if(messagePhase == 2)
		{
			int target = MapConfig.screenWidth;
			if(messageIndex + 1 < messageLines.length)
				target *= 2;
			if(GameCanvas.anyPressed())
				messageProgress = target;
			// With a 176-pixel screen, two lines and a speed of 14, phase 2 ends when progress
			// reaches 26, since 26 * 14 = 364 is at least 352.
			if(messageProgress * messageScrollSpeed >= target)
			{
				messagePhase = 3;
				messageProgress = 0;
			}
		} else
		if(messagePhase == 3)
		{
			if(GameCanvas.anyPressed())
			{
				messageIndex += 2;
				if(messageIndex < messageLines.length)
					messagePhase = 2;
				else
					messagePhase = 4;
				messageProgress = 0;
			}
		} else
		if(messagePhase == 4 && messageProgress > 3)
		{
			messageDone = true;
			messagePhase = 0;
		}
	}

}
