/*
 * Loads images and raw bytes, either as plain resources or as entries packed into numbered "/res"
 * files described by an index that loadIndex reads. Packed non-PNG images hold several palettes
 * and compressed pixel data in a bit-packed header. decodeImage reads this through the static bit
 * cursor (bitData, bitPos) and rebuilds a PNG in memory, taking chunk CRCs from the table built at
 * class load. applyAlphaKey separately makes near-magenta pixels transparent and gives the rest a
 * chosen alpha. All state is static, so every load shares the open stream and the cursor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

public final class ImageResourceLoader {
    /**
     * Byte length of each numbered resource file; a packed entry that runs past it continues at
     * the start of the next file.
     */
    private static int chunkSize;
    private static int entryCount;
    /**
     * Parallel arrays indexed by entry number, filled by loadIndex: byte size, number of the
     * resource file where the entry starts, byte offset in that file, and name.
     */
    private static int[] entrySizes;
    private static byte[] entryFiles;
    private static int[] entryOffsets;
    private static String[] entryNames;
    /**
     * The resource file open while a packed entry is read; streamPos is the byte position in it
     * where reading began.
     */
    private static InputStream resStream;
    private static int streamPos;
    private static int currentEntry;
    private static int currentFile;
    /**
     * Read cursor for decodeImage: the packed image bytes and the current position in bits,
     * advanced by readBits, skipBits and readBytes.
     */
    private static byte[] bitData;
    private static int bitPos;
    /**
     * Lookup table for the CRC-32 of PNG chunks, filled once by the static initializer before any
     * method runs.
     */
    private static long[] crcTable;
    static {
        initCrcTable();
    }

    /**
     * Builds the 256-entry table with the reflected CRC-32 polynomial: each index is shifted right
     * eight times, and the polynomial is XORed in whenever the dropped bit is 1.
     */
    private static void initCrcTable() {
        int i, j;
        long l;
        crcTable = new long[256];
        for (i = 0; i < 256; i += 1){
            l = i;
            for (j = 0; j < 8; j += 1) {
                if ((l & 1) == 1) {
                    l = (l >> 1) ^ 0xEDB88320L;
                }
                else {
                    l = (l >> 1);
                }
            }
            crcTable[i] = l;
        }
    }

    private static void skipBits(int count) {
        bitPos += count;
    }

    private static void skipBytes(int count) {
        bitPos += count << 3;
    }

    private static byte readByte() {
        return (byte) readBits(8);
    }

    /**
     * Returns count bits from the cursor, most significant first, and advances it; if the data
     * holds fewer bits, the array access throws.
     */
    private static int readBits(int count) {
        int value = readBitsAt(bitData, bitPos, count);
        skipBits(count);
        return value;
    }

    // Expands a 16-bit (565) or 8-bit (332) color to 24-bit RGB
    private static int expandColor(int color, int format) {
        // Each channel is scaled to 0–255 by its maximum. For example, 565 color 0x8410 gives red
        // 16*255/31=131, green 32*255/63=129 and blue 131, which is 0x838183; any other format is
        // returned as it is.
        switch (format) {
            case 0:
                return (color >> 11) * 255 / 31 << 16 | (color >> 5 & 63) * 255 / 63 << 8 | (color & 31) * 255 / 31;
            case 1:
                return (color >> 5) * 255 / 7 << 16 | (color >> 2 & 7) * 255 / 7 << 8 | (color & 3) * 255 / 3;
            default:
                return color;
        }
    }

    /**
     * Linear search for the first entry whose name equals name, skipping null names; returns -1
     * when none matches, including before loadIndex has set entryCount.
     */
    private static int findEntry(String name) {
        for (int i = 0; i < entryCount; i += 1) {
            if (entryNames[i] == null || !name.equals(entryNames[i])) continue;
            return i;
        }
        return -1;
    }

    /**
     * Chooses the route by the text after the first dot. A PNG goes straight to Image.createImage,
     * from the packed archive or from "/name"; any other extension is packed data, decoded with
     * the chosen palette and color mode. Each failure prints a warning and returns null.
     */
    public static Image loadImage(String name, boolean packed, int palette, int mode) {
        if (name.substring(name.indexOf(".") + 1).toLowerCase().equals("png")) {
            if (packed) {
                byte[] bytes = ImageResourceLoader.loadBytes(name, true);
                if (bytes != null) {
                    return Image.createImage(bytes, 0, bytes.length);
                }
                System.out.println(new StringBuffer().append("worning: file ").append(name).append(" is null").toString());
                return null;
            } else {
                try {
                    return Image.createImage(new StringBuffer().append("/").append(name).toString());
                }
                catch (Exception exception) {
                    System.out.println(new StringBuffer().append("worning: file ").append(name).append(" is null").toString());
                    return null;
                }
            }
        }
        byte[] bytes = ImageResourceLoader.loadBytes(name, packed);
        if (bytes != null) {
            return ImageResourceLoader.decodeImage(bytes, palette, mode);
        }
        System.out.println(new StringBuffer().append("worning: file ").append(name).append(" is null").toString());
        return null;
    }

    /**
     * The mutable image is opaque, so the source is drawn over a magenta fill: its transparent
     * pixels then show the key color and are caught by the test below.
     */
    public static Image applyAlphaKey(Image originalImage, int alphaKey) {
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Image tempImage = Image.createImage(width, height);
        Graphics tempGraphics = tempImage.getGraphics();
        
        tempGraphics.setColor(0xFF00FF);
        tempGraphics.fillRect(0, 0, width, height);
        tempGraphics.drawImage(originalImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        int[] pixelData = new int[width * height];
        tempImage.getRGB(pixelData, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixelData.length; i++) {
            int currentPixel = pixelData[i];
            int green = (currentPixel & 0x0000FF00) >> 8;
            int red = (currentPixel & 0x00FF0000) >> 16;
            int blue = currentPixel & 0x000000FF;
            
            // Pixels within 8 of pure magenta on each channel become 0x00FF00FF, fully transparent
            // because the alpha byte is 0. The rest keep their RGB and take the low eight bits of
            // alphaKey as alpha, so alphaKey 128 gives 0x80RRGGBB.
            if (green <= 8 && red >= 248 && blue >= 248) {
                pixelData[i] = 0xFF00FF; 
            } else {
                pixelData[i] &= 0xFFFFFF; 
                pixelData[i] |= (alphaKey << 24); 
            }
        }

        System.gc();
        // With Nokia DirectGraphics in use, the converted pixels are dropped and the source image is
        // returned unchanged.
        return MapConfig.useDirectGraphics ? originalImage : Image.createRGBImage(pixelData, width, height, true);
    }

    // Rebuilds an indexed PNG (IHDR, PLTE, optional tRNS, IDAT, IEND) from the packed image format
    private static Image decodeImage(byte[] data, int palette, int mode) {
        if (data == null) {
            return null;
        }
        // A one-byte entry holds no image and yields null.
        if (data.length == 1) {
            return null;
        }
        bitPos = 0;
        bitData = data;
        // Fields are stored minus one, so 8 bits give 1–256 and 16 bits give sizes of 1–65536;
        // colorFormat 0 and 1 select 565 and 332 colors, and any other value selects 24-bit
        // colors.
        int bitDepth = readBits(8) + 1;
        int paletteCount = readBits(8) + 1;
        int width = readBits(16) + 1;
        int height = readBits(16) + 1;
        int colorCount = readBits(8) + 1;
        int colorFormat = readBits(4);
        int alphaFlag = readBits(4);
        int opaqueCount = readBits(8);
        int[] colors = new int[colorCount];
        int colorBits = 24;
        if (colorFormat == 0) {
            colorBits = 16;
        } else if (colorFormat == 1) {
            colorBits = 8;
        }
        // The palettes are stored one after another; only the one numbered palette is decoded, and
        // the others are skipped by their size in bits. With an out-of-range palette, every color
        // stays 0.
        for (int i = 0; i < paletteCount; i += 1) {
            if (palette != i) {
                skipBits(colorCount * colorBits);
            } else {
                for (int j = 0; j < colorCount; j += 1) {
                    colors[j] = expandColor(readBits(colorBits), colorFormat);
                }
            }
        }
        // Modes recolor every entry but index 0. Mode 2 sets a gray of (blue+6*green+3*red)/16, so
        // white becomes 2550/16=159; mode 3 sets all to white; mode 4 puts (blue+6*green+3*red)/10
        // in red only, so white becomes 0xFF0000.
        switch (mode) {
            case 2: {
                for (int k = 1; k < colorCount; k += 1) {
                    int color = colors[k];
                    int gray = ((color & 255) + 6 * ((color & 65280) >> 8) + 3 * ((color & 16711680) >> 16)) / 16;
                    colors[k] = gray << 16 | gray << 8 | gray;
                }
                break;
            }
            case 3: {
                for (int k = 1; k < colorCount; k += 1) {
                    colors[k] = 16777215;
                }
                break;
            }
            case 4: {
                for (int k = 1; k < colorCount; k += 1) {
                    int color = colors[k];
                    colors[k] = ((color & 255) + 6 * ((color & 65280) >> 8) + 3 * ((color & 16711680) >> 16)) / 10 << 16;
                }
                break;
            }
            default:
                break;
        }
        // The compressed pixel data follows the palettes as a 16-bit length and that many bytes,
        // and is copied unchanged into IDAT.
        int dataLength = readBits(16);
        byte[] imageData = readBytes(dataLength);
        // The 45 bytes hold the signature, the whole IHDR chunk and the framing of PLTE; each
        // other chunk adds 12 bytes of framing plus its data. For example, 4 colors, no alpha and
        // 100 data bytes give 57+0+112+12=181.
        byte[] png = new byte[45 + 3 * colorCount + (alphaFlag == 1 ? 12 + (opaqueCount + 1) : 0) + 12 + dataLength + 12];
        // Offsets are in bits. The signature fills bytes 0–7, and the IHDR CRC covers bytes 12 to
        // 28, which are its type and its 13 data bytes.
        writeBits(png, 0, 32, -1991225785);
        writeBits(png, 32, 32, 218765834);
        writeBits(png, 64, 32, 13);
        writeBits(png, 96, 32, 1229472850);
        writeBits(png, 128, 32, width);
        writeBits(png, 160, 32, height);
        writeBits(png, 192, 8, bitDepth);
        writeBits(png, 200, 32, 50331648);
        writeBits(png, 232, 32, crc32(png, 12, 29));
        // PLTE starts at byte 33 with 3 bytes per color; its CRC covers bytes 37 up to
        // 41+3*colorCount and is placed right after the last color.
        writeBits(png, 264, 32, 3 * colorCount);
        writeBits(png, 296, 32, 1347179589);
        for (int i = 0; i < colorCount; i += 1) {
            writeBits(png, 328 + i * 24, 24, colors[i]);
        }
        writeBits(png, 264 + (8 + 3 * colorCount << 3), 32, crc32(png, 37, 41 + 3 * colorCount));
        int pos = 264 + (8 + 3 * colorCount + 4 << 3);
        // tRNS has opaqueCount entries of 255 and then one 0, so palette indexes below opaqueCount
        // are opaque, index opaqueCount is fully transparent, and higher indexes stay opaque by
        // PNG default.
        if (alphaFlag == 1) {
            writeBits(png, pos, 32, opaqueCount + 1);
            writeBits(png, pos + 32, 32, 1951551059);
            int i;
            for (i = 0; i < opaqueCount; i += 1) {
                writeBits(png, pos + 64 + (i << 3), 8, 255);
            }
            writeBits(png, pos + 64 + (i << 3), 8, 0);
            writeBits(png, pos + (8 + (opaqueCount + 1) << 3), 32, crc32(png, (pos >> 3) + 4, (pos >> 3) + 4 + 4 + (opaqueCount + 1)));
            // Moves the position past the tRNS length, type, data and CRC.
            pos += 8 + (opaqueCount + 1) + 4 << 3;
        }
        writeBits(png, pos, 32, dataLength);
        writeBits(png, pos + 32, 32, 1229209940);
        for (int i = 0; i < dataLength; i += 1) {
            writeBits(png, pos + 64 + (i << 3), 8, imageData[i]);
        }
        writeBits(png, pos + (8 + dataLength << 3), 32, crc32(png, (pos >> 3) + 4, (pos >> 3) + 4 + 4 + dataLength));
        // IEND has zero length, so its CRC covers only its four type bytes.
        int endPos = pos + (8 + dataLength + 4 << 3);
        writeBits(png, endPos, 32, 0);
        writeBits(png, endPos + 32, 32, 1229278788);
        writeBits(png, endPos + 64, 32, crc32(png, (endPos >> 3) + 4, (endPos >> 3) + 4 + 4 + 0));
        // Drops the reference so the input buffer can be garbage-collected.
        bitData = null;
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Reads chunkSize and entryCount, then a UTF name, int size, byte file number and int offset
     * for each entry. An error ends loading silently, and findEntry skips the null names of unread
     * entries.
     */
    public static void loadIndex() {
        try {
            DataInputStream dataInputStream = new DataInputStream(ContextHolder.getResourceAsStream(GameCanvas.midlet.getClass(), "level-9"));
            chunkSize = dataInputStream.readInt();
            entryCount = dataInputStream.readInt();
            entryNames = new String[entryCount];
            entrySizes = new int[entryCount];
            entryFiles = new byte[entryCount];
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i += 1) {
                ImageResourceLoader.entryNames[i] = dataInputStream.readUTF();
                ImageResourceLoader.entrySizes[i] = dataInputStream.readInt();
                ImageResourceLoader.entryFiles[i] = dataInputStream.readByte();
                ImageResourceLoader.entryOffsets[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            System.gc();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes the low count bits of value at bitOffset, most significant first, and sets or clears
     * each bit so earlier contents don't matter. A byte argument is sign-extended, but only its
     * low eight bits are tested.
     */
    private static void writeBits(byte[] buffer, int bitOffset, int count, int value) {
        int mask = 1 << count - 1;
        for (int i = 1; i <= count; i += 1) {
            byte bit = (byte)(1 << 7 - (bitOffset - ((bitOffset >> 3) << 3)));
            if ((value & mask) == mask) {
                int index = bitOffset >> 3;
                buffer[index] = (byte)(buffer[index] | bit);
            } else {
                int index = bitOffset >> 3;
                buffer[index] = (byte)(buffer[index] & (byte)(-1 ^ bit));
            }
            value <<= 1;
            bitOffset += 1;
        }
    }

    /**
     * Returns the bytes of a packed entry or of the resource "/name". On any exception it returns
     * what bytes holds at that point, which is null when the entry can't be opened.
     */
    public static byte[] loadBytes(String name, boolean packed) {
        byte[] bytes = null;
        if (packed) {
            try {
                int toRead = ImageResourceLoader.openEntry(name);
                int offset = 0;
                bytes = new byte[toRead];
                int remaining = bytes.length;
                // The first read stops at the end of the current file. With chunkSize 1000, offset
                // 900 and size 250, 100 bytes come from this file and the remaining 150 come from
                // the start of the next.
                toRead = remaining <= chunkSize - ImageResourceLoader.streamPos ? remaining : chunkSize - ImageResourceLoader.streamPos;
                do {
                    int read = resStream.read(bytes, offset, toRead);
                    offset += read;
                    toRead -= read;
                    remaining -= read;
                    // A short read leaves toRead above zero, and the loop reads again from the
                    // same stream.
                    if (toRead <= 0) {
                        closeStream();
                        if (remaining <= 0) break;
                        // the entry continues in the next resource file
                        ++currentFile;
                        resStream = ContextHolder.getResourceAsStream(GameCanvas.midlet.getClass(), new StringBuffer().append("/res").append(currentFile).toString());
                        ImageResourceLoader.streamPos = 0;
                        toRead = remaining < chunkSize ? remaining : chunkSize;
                        continue;
                    }
                } while (true);
                return bytes;
            }
            catch (Exception exception) {
                return bytes;
            }
        }
        try {
            InputStream inputStream = ContextHolder.getResourceAsStream(GameCanvas.midlet.getClass(), new StringBuffer().append("/").append(name).toString());
            int available = inputStream.available();
            // available() can report 0, or less than the size, for resource streams, so after the
            // bytes it reports the rest is read byte by byte until end of stream.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (available > 0) {
                bytes = new byte[available];
                byteArrayOutputStream.write(bytes, 0, inputStream.read(bytes));
            }
            int value = 0;
            while ((value = inputStream.read()) != -1) {
                byteArrayOutputStream.write(value);
            }
            bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            inputStream.close();
            return bytes;
        }
        catch (Exception exception) {
            return bytes;
        }
    }

    /**
     * Opens "/resN" for the entry's file number, skips to the entry's offset and returns its size.
     * An unknown name gives index -1, and the array access throws.
     */
    private static int openEntry(String name) throws Exception {
        ImageResourceLoader.currentEntry = ImageResourceLoader.findEntry(name);
        ImageResourceLoader.resStream = ContextHolder.getResourceAsStream(GameCanvas.midlet.getClass(), new StringBuffer().append("/res").append(ImageResourceLoader.entryFiles[ImageResourceLoader.currentEntry]).toString());
        ImageResourceLoader.currentFile = ImageResourceLoader.entryFiles[ImageResourceLoader.currentEntry];
        if (ImageResourceLoader.resStream != null) {
            // skip may pass fewer bytes than asked; skipBytes repeats it up to the end of the file.
            new DataInputStream(ImageResourceLoader.resStream).skipBytes(ImageResourceLoader.entryOffsets[ImageResourceLoader.currentEntry]);
            ImageResourceLoader.streamPos = ImageResourceLoader.entryOffsets[ImageResourceLoader.currentEntry];
        }
        return ImageResourceLoader.entrySizes[ImageResourceLoader.currentEntry];
    }

    /**
     * Reads count bits big-endian from bitOffset without moving the cursor: byte by byte when
     * aligned, otherwise bit by bit. For example, bitOffset 4 and count 4 over byte 0xAB give 0xB.
     */
    private static int readBitsAt(byte[] buffer, int bitOffset, int count) {
        int value = 0;
        if ((bitOffset & 7) == 0 && (count & 7) == 0) {
            count >>= 3;
            int i = 0;
            while (i < count) {
                value = (value << 8) + (buffer[bitOffset >> 3] & 255);
                ++i;
                bitOffset += 8;
            }
        } else {
            for (int i = 1; i <= count; i += 1) {
                value += (buffer[bitOffset >> 3] >> 7 - (bitOffset - ((bitOffset >> 3) << 3)) & 1) << count - i;
                bitOffset += 1;
            }
        }
        return value;
    }

    private static void closeStream() throws Exception {
        if (resStream != null) {
            resStream.close();
            // Nulling the field makes a second call skip the close.
            resStream = null;
        }
        System.gc();
    }

    /**
     * Copies count bytes from the cursor, using arraycopy when it is byte-aligned and readByte per
     * byte otherwise, and advances the cursor.
     */
    private static byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        if ((bitPos & 7) == 0) {
            System.arraycopy(bitData, bitPos >> 3, bytes, 0, count);
            ImageResourceLoader.skipBytes(count);
        } else {
            for (int i = 0; i < count; i += 1) {
                bytes[i] = ImageResourceLoader.readByte();
            }
        }
        return bytes;
    }

    /**
     * CRC-32 over buffer[start, end): the register starts as all ones, each byte takes one table
     * lookup, and the result is XORed with all ones. The mask with 255 removes the sign extension
     * of negative bytes.
     */
    private static int crc32(byte[] buffer, int start, int end) {
        long crc = 4294967295L;
        for (int i = start; i < end; i += 1) {
            crc = crcTable[(int)((crc ^ buffer[i]) & 255L)] ^ crc >> 8;
        }
        return (int)(crc ^ 0xFFFFFFFFL);
    }
}
