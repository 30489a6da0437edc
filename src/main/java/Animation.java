/*
 * Loads a packed sprite animation from a DataInputStream and draws it frame by frame with MIDP
 * Graphics. load reads image names, source rectangles, frames made of 5-byte part entries and
 * actions made of (frame, delay) pairs, then computes per-frame bounds and applies slot
 * visibility. Image objects live in a static name-keyed cache shared by every Animation.
 * loadImages or resolveImages must fill imageIndexes before paint or releaseImages, and paint
 * reloads the images when it finds a cached one null. Nested action entries are drawn by stepping
 * one shared action state on each paint call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	/**
	 * Static cache shared by all instances: imageNames[k] is the file name whose Image sits in
	 * images[k]. Both arrays grow together in addImage, and a null image means it is not loaded
	 * yet.
	 */
	private static String[] imageNames = null;
	private static Image[] images = null;

	private byte imageCount = 0x0000;

	/**
	 * Maps this animation's local image number to its index in the static cache.
	 */
	private short imageIndexes[] = null;

	private String[] imageFiles = null;

	/**
	 * Eight bytes per frame: two optional 4-byte boxes at frame*8 and frame*8+4, present when bit
	 * 0 or bit 1 of the frame's box mask is set; absent boxes stay zero.
	 */
	public byte[] boxes;
	/**
	 * Per-image alpha byte; any unsigned value other than 255 is applied through applyAlphaKey
	 * when images load.
	 */
	private byte[] imageAlphas = null;

	/**
	 * partRects[image] holds four unsigned shorts per source rectangle: x, y, width and height.
	 * Rectangle index r reads elements r*4 to r*4+3.
	 */
	private short[][] partRects;
	
	//########################################
	//显示标志位，置1，不显示
	//########################################
	private byte hiddenMask = 0x40;
	
	/**
	 * partFrames[frame] is a run of 5-byte entries. Byte 0 carries the sign bit for a nested
	 * action, 0x40 for hidden and the low six bits for the image. Byte 1 is the rectangle index or
	 * the nested action id, bytes 2 and 3 are signed x and y offsets, and byte 4 holds the
	 * transform bits.
	 */
	private byte[][] partFrames;

	/**
	 * slotCounts[s] is how many consecutive entries form slot s, of which at most one is shown.
	 */
	private byte[] slotCounts;

	/**
	 * slotIndexes[frame][s] is the entry number (byte offset / 5) where slot s starts in that
	 * frame.
	 */
	private byte[][] slotIndexes;

	private int active = 0;

	/**
	 * Chosen variant per slot, 0-based; an unsigned 255 hides every entry of the slot.
	 */
	private byte[] slotState;

	/**
	 * boundsBox[frame] = {minX, minY, maxX, maxY} over that frame's image entries.
	 */
	private short[][] boundsBox;

	public byte[] actionFrameCounts;
	/**
	 * actionData[a] holds two bytes per step: an unsigned frame index and a signed delay in ticks.
	 */
	public byte[][] actionData;
	/**
	 * Bits 1, 2, 4 and 8 say which of the action's four offsets in actionOffsets[a*4..a*4+3] were
	 * in the stream; missing ones stay 0.
	 */
	public byte[] actionFlags;
	public short[] actionOffsets;
	private byte[] anchor;
	public byte[] directionOffsets;
	private int currentFrame;
	private int currentFrameDelay;
	private int currentAction = -1;
	private int actionFrame;
	private int frameTicks;

	/**
	 * Returns the existing index when an equal name is cached. Otherwise both static arrays are
	 * copied into arrays one longer, with a null image at the end. Example: with 2 names cached, a
	 * new name gets index 2 and arrays of length 3.
	 */
	private static int addImage(String image) {
		int index = -1;
		if (imageNames != null){

			boolean same = false;
			int index2 = imageNames.length;
			for (int i=0; i < index2; i++){
				if ( (imageNames[i]!=null) && imageNames[i].equals(image) ){
					System.out.println("anim find same img: " + image);
					same = true;
					return i;
				}
			}

			if (!same){
				String[] tmpString = new String[index2 + 1];
				Image[] tmpImage = new Image[index2 + 1];
				System.arraycopy(imageNames, 0, tmpString, 0, index2);
				System.arraycopy(images,0,tmpImage,0,index2);
				tmpString[index2] = image;
				imageNames = tmpString;
				images = tmpImage;
				index = index2;
			}
		} else {
			imageNames = new String[1];
			imageNames[0] = image;
			images = new Image[imageNames.length];
			index = 0;
		}

		return index;
	}

	/**
	 * Loads only cache slots that are still null, so an image already loaded or given through
	 * setImage is kept. With width and height both at most 0 it loads the MapConfig.IMG_TYPE file.
	 * Otherwise it tries the .pnp file at the given size and, if that returns null, the IMG_TYPE
	 * file at 0, 0.
	 */
	private void loadImagesAt(int width, int height) {
		if (imageFiles == null) return;
		imageIndexes = new short[imageCount];

		for (int i = 0; i < imageCount; i++) {
			imageIndexes[i] = (short) addImage(imageFiles[i]);

			if (imageIndexes[i] >= 0) {
				if (images[imageIndexes[i]] == null) {
					if ((width <= 0) && (height <= 0)) {
						images[imageIndexes[i]] = ImageResourceLoader.loadImage(imageFiles[i] + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
						
					} else {
						images[imageIndexes[i]] = ImageResourceLoader.loadImage(imageFiles[i] + ".pnp", MapConfig.usePackedResources, width, height);
						if (images[imageIndexes[i]] == null) {
							images[imageIndexes[i]] = ImageResourceLoader.loadImage(imageFiles[i] + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
						}
					}
				}

				// The & 0xFF reads the stored byte as 0..255, so a stored -1 counts as 255 and is
				// skipped.
				if ((imageAlphas[i] & 0xFF) != 255) {
					System.out.println("m_imageAlpha != 255");
					images[imageIndexes[i]] = ImageResourceLoader.applyAlphaKey(images[imageIndexes[i]], imageAlphas[i] & 0xFF);
				}
			}
		}
	}

	/**
	 * Stores a caller-supplied image under the name, so later loads of that name find the slot
	 * filled and don't read the file.
	 */
	public static void setImage(String filename, Image image) {
		int index = addImage(filename);
		if (index >= 0)
			images[index] = image;
	}

	/**
	 * Selects the action, draws its current frame unflipped, then advances it one tick. All nested
	 * entries of this animation share this action state, and a different id restarts at step 0.
	 */
	private void drawAction(Graphics g, int actionID, int x, int y) {
		setAction(actionID);
		paint(g, currentFrame, x, y,false,false);
		advanceFrame();
	}

	/**
	 * Applies slotState to the hidden bits of every frame. With force, the cached image of a
	 * slot's first entry is set to null when that slot's state changes, so paint reloads it.
	 */
	private void updateSlots(byte[] slotState,boolean force) {
		if (slotCounts == null) {
			return;
		}
		
		if (this.slotState == null) {
			this.slotState = new byte[slotCounts.length];
		}

		for (int i = 0; i < slotCounts.length; i++) {
			if(force){
				for (int j = 0; j < partFrames.length; j++) {
					byte[] part = partFrames[j];
	
					for (int idx = 0; idx < part.length; idx += 5) {
						int f = idx / 5;
						if ((slotIndexes[j][i] & 0xFF) == f) {
							if (this.slotState[i] != slotState[i]) {
								if (part[idx] >= 0) {
									int imageID = part[idx] & 0x3F;
									images[imageIndexes[imageID]] = null;
								}
							}
						}
					}
				}
			}

			this.slotState[i] = slotState[i];
		}

		// Example: slot count 3, state 1, starting at entry 2 leaves entries 2 and 4 hidden and
		// entry 3 shown. f is then stepped back 5 so that the outer += 5 lands on entry 5.
		for (int i = 0; i < partFrames.length; i++) {
			byte[] part = partFrames[i];
			for (int f = 0; f < part.length; f += 5) {

				int frame = f / 5;

				for (int j = 0; j < slotIndexes[i].length; j++) {
					int iframe = slotIndexes[i][j] & 0xFF;
					if (iframe == frame) {
						if((this.slotState[j] & 0xFF) == 255){
							for(int p = 0; p < slotCounts[j]; p++){
								part[f] |= hiddenMask;
								f += 5;
							}
							f -= 5;
						}else{
							for (int p = 0; p < this.slotState[j]; p++) {
								part[f] |= hiddenMask;
								f += 5;
							}
							part[f] &= ~hiddenMask;
							f += 5;
							for (int p = 0; p < slotCounts[j] - 1 - this.slotState[j]; p++) {
								part[f] |= hiddenMask;
								f += 5;
							}
							f -= 5;
						}
					}
				}
			}
		}
	}

	/**
	 * Calling again with the same id keeps the running step and tick count, so per-tick callers
	 * don't restart the action.
	 */
	private void setAction(int actionID) {
		if ((active == -1) || (actionID == currentAction))
			return;

		currentAction = actionID;
		actionFrame = 0;
		frameTicks = 0;
		loadFrame();
	}

	/**
	 * boundsBox starts at zeros, so every box includes the origin. Example: one entry at (5,-3)
	 * with a 10x8 rectangle gives {0,-3,15,5}. Nested action entries are skipped.
	 */
	private void computeBounds() {
		for (int i = 0; i < partFrames.length; i++) {
			byte[] part = partFrames[i];

			for (int j = 0; j < part.length; j += 5) {
				if (part[j] < 0)
					continue;

				int partID = part[j] & 0x3F;
				int partRect = (part[j + 1] & 0xFF) * 4;

				byte x = part[j + 2];
				byte y = part[j + 3];

				int width = partRects[partID][partRect + 2] & 0xFFFF;
				int height = partRects[partID][partRect + 3] & 0xFFFF;

				boundsBox[i][0] = (short) Math.min(boundsBox[i][0], x);
				boundsBox[i][1] = (short) Math.min(boundsBox[i][1], y);
				boundsBox[i][2] = (short) Math.max(boundsBox[i][2], x + width);
				boundsBox[i][3] = (short) Math.max(boundsBox[i][3], y + height);
			}
		}
	}

	/**
	 * Moves to the next step once ticks reach the step's delay and wraps to step 0 after the last
	 * step. Example: with delay 3 the frame is kept for two calls and advances on the third; a
	 * delay of 0 or 1 advances on every call.
	 */
	private int advanceFrame() {
		if (frameTicks >= 0) {
			frameTicks++;
		}

		if (frameTicks < currentFrameDelay) {
			return currentFrame;
		} else {
			actionFrame++;
		}

		if (actionFrame >= actionFrameCounts[currentAction]) {
			actionFrame = 0;
		}

		frameTicks = 0;

		loadFrame();

		return currentFrame;
	}

	/**
	 * Adding 256 to a negative frame byte makes it unsigned, so frames up to 255 can be reached,
	 * while the delay stays signed.
	 */
	private void loadFrame() {
		byte[] frameData = actionData[currentAction];
		if (frameData.length == 0){
			System.out.println("m_actionData[m_actionIDNow + getAnimDirectionAdjust(m_nDirection)] is 0 ,check the Animation File,one Action is null");
		}
		
		currentFrame = frameData[this.actionFrame << 1];
		if (currentFrame < 0){
			currentFrame += 256;
		}
		currentFrameDelay = frameData[(this.actionFrame << 1) + 1];
	}

	/**
	 * Maps names to cache indexes without loading any file; paint later loads the whole set when
	 * it meets a null image.
	 */
	public final void resolveImages() {
		if (imageFiles == null) {
			return;
		}

		imageIndexes = new short[imageCount];
		for (int i = 0; i < imageCount; i++) {
			imageIndexes[i] = (short) addImage(imageFiles[i]);
		}

	}

	/**
	 * Sections come in a fixed order: images with alpha and name, rectangles per image, frames
	 * with optional boxes, actions with flagged offsets, then direction offsets, anchor and slots.
	 */
	public final void load(DataInputStream in) throws Exception {
		imageCount = (byte) in.readUnsignedByte();

		imageFiles = new String[imageCount];
		imageAlphas = new byte[imageCount];
		for (int i = 0; i < imageCount; i++) {
			imageAlphas[i] = in.readByte();
			imageFiles[i] = in.readUTF();
			System.out.println(imageFiles[i]);
		}

		partRects = new short[imageCount][];
		for (int i = 0; i < imageCount; i++) {
			int length = in.readUnsignedShort();
			partRects[i] = new short[length * 4];

			for (int j = 0; j < partRects[i].length; j++) {
				partRects[i][j] = (short) in.readUnsignedShort();
			}
		}

		int partCount = in.readUnsignedShort();

		boxes = new byte[partCount * 8];
		partFrames = new byte[partCount][];

		for (int i = 0; i < partCount; i++) {
			int size = in.readUnsignedByte();
			int boxMask = in.readUnsignedByte();
			partFrames[i] = new byte[size * 5];
		    in.readFully(partFrames[i],0,size*5);
			if ((boxMask & 0x1) != 0){
				in.readFully(boxes, i * 8, 4);
			}
			if ((boxMask & 0x2) != 0){
				in.readFully(boxes, i * 8 + 4, 4);
			}
		}

		boundsBox = new short[partCount][4];
		computeBounds();

		int actionCount = in.readUnsignedShort();

		actionFrameCounts = new byte[actionCount];
		actionData = new byte[actionCount][];
		actionFlags = new byte[actionCount];
		actionOffsets = new short[actionCount * 4];

		for (int i = 0; i < actionCount; i++) {
			int length = in.readUnsignedByte();
			actionFrameCounts[i] = (byte) length;

			actionData[i] = new byte[length * 2];
            in.readFully(actionData[i],0,length*2);
			actionFlags[i] = (byte) in.readUnsignedByte();
			if ((actionFlags[i] & 1) != 0){
				actionOffsets[i * 4] = (short) in.readUnsignedShort();
			}
			if ((actionFlags[i] & 2) != 0){
				actionOffsets[i * 4 + 1] = (short) in.readUnsignedShort();
			}
			if ((actionFlags[i] & 4) != 0){
				actionOffsets[i * 4 + 2] = (short) in.readUnsignedShort();
			}
			if ((actionFlags[i] & 8) != 0){
				actionOffsets[i * 4 + 3] = (short) in.readUnsignedShort();
			}
		}

		directionOffsets = new byte[4];
		anchor = new byte[2];
		// Failures in this trailing section are only printed, so a stream that ends after the
		// actions still loads, with the later fields left zero or unset.
		try {
			directionOffsets[0] = in.readByte();
			directionOffsets[1] = in.readByte();
			directionOffsets[2] = in.readByte();
			directionOffsets[3] = in.readByte();
			anchor[0] = in.readByte();
			anchor[1] = in.readByte();

			int slots = in.readByte() & 0xFF;
			if (slots > 0) {
				slotCounts = new byte[slots];
				for (int i = 0; i < slots; i++) {
					slotCounts[i] = in.readByte();
				}

				slotIndexes = new byte[partFrames.length][slots];
				for (int i = 0; i < slotIndexes.length; i++) {
					for (int j = 0; j < slots; j++) {
						slotIndexes[i][j] = in.readByte();
					}
				}

				slotState = new byte[slots];
				// All states start at 0, so the first variant of each slot is shown and the others
				// are hidden.
				updateSlots(slotState,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * orientationLeft mirrors each part around x and orientationUp around y. The part is placed at
	 * x - (offset + size), with width and height swapped when transform bit 4 marks a rotated
	 * part, and the matching flip bit is toggled.
	 */
	public final void paint(Graphics g, int frame, int x, int y,boolean orientationLeft,boolean orientationUp) {
		byte[] part = partFrames[frame];
		for (int j = 0; j < part.length; j += 5) {
			if ((part[j] & hiddenMask) != 0)
				continue;

			if (part[j] < 0) {
				drawAction(g, part[j + 1], x + part[j + 2], y + part[j + 3]);
			} else {
				int partID = part[j] & 0x3F;
				int partRect = (part[j + 1] & 0xFF) * 4;

				byte rx = part[j + 2];
				byte ry = part[j + 3];
				int rectFlip = part[j + 4];
				int srcX = partRects[partID][partRect] & 0xFFFF;
				int srcY = partRects[partID][partRect + 1] & 0xFFFF;
				int width = partRects[partID][partRect + 2] & 0xFFFF;
				int height = partRects[partID][partRect + 3] & 0xFFFF;
				
				int tmpX;
				int tmpY;
				
				// 旋转的部件在屏幕上宽高互换
				if (orientationLeft){
					if ((rectFlip & 0x4)!=0){
						tmpX = x - (rx+height);
						rectFlip = rectFlip ^ 2;
					}
					else{
						tmpX = x - (rx+width);
						rectFlip = rectFlip ^ 1;
					}
				}
				else{
					tmpX = x+rx;
				}
				if (orientationUp){
					if ((rectFlip & 0x4)!=0){
						tmpY  = y - (ry+width);
						rectFlip = rectFlip ^ 1;
					}
					else{
						tmpY =  y-(ry+height);
						rectFlip = rectFlip ^ 2;
					}
				}
				else{
					tmpY = y+ry;
				}
				
				// Converts the combined bits into the transform code passed to
				// GameCanvas.drawTransformedRegion; values outside 0..7 become 0.
				switch (rectFlip) {
				case 0:
					rectFlip = 0;
					break;
				case 1:
					rectFlip = 2;
					break;
				case 2:
					rectFlip = 1;
					break;
				case 3:
					rectFlip = 3;
					break;
				case 4:
					rectFlip = 5;
					break;
				case 5:
					rectFlip = 7;
					break;
				case 6:
					rectFlip = 4;
					break;
				case 7:
					rectFlip = 6;
					break;
				default:
					rectFlip = 0;
					break;
				}
				
				tmpX -=anchor[0];
				tmpY -=anchor[1];

				g.setClip(0,0,MapConfig.screenWidth,MapConfig.screenHeight);

				// A null image causes all of this animation's images to be reloaded, not just this
				// one.
				if ( images[imageIndexes[partID]]==null ){
					loadImages();
				}
				
				GameCanvas.drawTransformedRegion(g, images[imageIndexes[partID]], srcX, srcY, width,height, rectFlip, tmpX, tmpY,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	public final short[] getBounds(int frame) {
		return boundsBox[frame];
	}

	public final void loadImages() {
		loadImagesAt(0, 0);
	}

	/**
	 * Clears this animation's entries in the shared cache, which also empties them for any other
	 * animation using the same names; paint reloads them when next drawn. imageIndexes must
	 * already be filled.
	 */
	public final void releaseImages() {
		if (images == null || imageFiles == null){
			return;
		}
		for (int i = 0; i < imageCount; i++){
			images[imageIndexes[i]] = null;
		}
	}
}
