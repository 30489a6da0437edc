/*
 * Draws full-screen transition effects (black wipes in and out, solid black, a white flash and a
 * white blink) and provides small drawing and text-wrapping helpers. A caller picks an effect with
 * setMode, then on each frame calls update to advance the shared frame counter and drawTransition
 * to paint the current mode. Wipe-in ends in BLACK_SCREEN and stays there, while wipe-out and
 * flash return to IDLE by themselves. wrapText splits text into lines that fit a pixel width,
 * carrying colour tags across breaks and substituting the player name, and stores its result in
 * the static lines field.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
   private static final Random rand = new Random();
   public static String[] lines;
   public static final Font font;
   /**
    * Width of one CJK glyph in the small system font, measured once when the class loads.
    */
   public static int cjkCharWidth;
   public static int fontHeight;
   public static int gap;
   /**
    * The current effect. frame counts update calls since the last setMode, and drawTransition
    * reads both.
    */
   private static byte mode;
   /**
    * These mode codes are plain static bytes set in the static block, so mode comparisons read
    * whatever values they hold at that moment.
    */
   public static byte IDLE;
   public static byte MODE_WIPE_IN;
   public static byte BLACK_SCREEN;
   public static byte MODE_WIPE_OUT;
   public static byte MODE_FLASH;
   public static byte MODE_BLINK;
   private static int frame;

   static {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      cjkCharWidth = font.stringWidth("\u6d4b");
      fontHeight = font.getHeight();
      gap = 2;
      lines = null;
      mode = 0;
      IDLE = 0;
      MODE_WIPE_IN = 1;
      BLACK_SCREEN = 2;
      MODE_WIPE_OUT = 3;
      MODE_FLASH = 4;
      MODE_BLINK = 5;
      frame = 0;
   }

   public static byte getMode() {
      return mode;
   }

   /**
    * Returns min when max <= min. Otherwise it returns a value from min to max-1, using the
    * absolute value of the remainder because nextInt can be negative. For example, min 3, max 7
    * and nextInt -10 give -10 % 4 = -2, then 2, so the result is 5.
    */
   public static final int randomInRange(int min, int max) {
      if (max - min > 0) {
         int offset = rand.nextInt() % (max - min);
         min += offset < 0 ? -offset : offset;
      }

      return min;
   }

   // Interpolates from startColor (step 0) towards targetColor; returns targetColor once step reaches steps
   public static int blendColor(int targetColor, int startColor, int step, int steps) {
      // Channels are unpacked from 0xRRGGBB, and any bits above bit 23 are dropped from blended
      // results.
      int red = targetColor >> 16 & 255;
      int green = targetColor >> 8 & 255;
      int blue = targetColor & 255;
      int startRed = startColor >> 16 & 255;
      int startGreen = startColor >> 8 & 255;
      int startBlue = startColor & 255;
      if (step < 0) {
         step = 0;
      }

      if (step < steps) {
         // Uses 16.16 fixed point so the per-step fraction is not lost to integer division. For
         // target red 200, start 100, steps 4, step 1: (100 << 16) / 4 * 1 >> 16 = 25, plus 100
         // gives 125. The clamps below keep each channel in 0..255.
         red = ((red - startRed << 16) / steps * step >> 16) + startRed;
         green = ((green - startGreen << 16) / steps * step >> 16) + startGreen;
         blue = ((blue - startBlue << 16) / steps * step >> 16) + startBlue;
         if (red < 0) {
            red = 0;
         } else if (red > 255) {
            red = 255;
         }

         if (green < 0) {
            green = 0;
         } else if (green > 255) {
            green = 255;
         }

         if (blue < 0) {
            blue = 0;
         } else if (blue > 255) {
            blue = 255;
         }

         // Only reached while step < steps. From step == steps onward, targetColor is returned
         // exactly as passed.
         targetColor = red << 16 | green << 8 | blue;
      }

      return targetColor;
   }

   /**
    * Resetting frame makes every effect start from its first frame.
    */
   public static void setMode(byte newMode) {
      mode = newMode;
      frame = 0;
   }

   public static void drawTransition(Graphics graphics) {
      graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
      if (mode == MODE_WIPE_IN) {
         graphics.setColor(0);
         // The edge advances screenWidth/10 per frame, e.g. 17 px on a 176 px width. The two stripes
         // past the edge give it a ragged look.
         graphics.fillRect(0, 0, MapConfig.screenWidth / 10 * frame, MapConfig.screenHeight);
         // At frame 10 the edge reaches screenWidth rounded down to a multiple of 10, so the wipe
         // covers the screen just before update switches to BLACK_SCREEN.
         int edge = MapConfig.screenWidth / 10 * frame;
         graphics.fillRect(edge + 3, 0, 9, MapConfig.screenHeight);
         graphics.fillRect(edge + 19, 0, 4, MapConfig.screenHeight);
      } else if (mode == MODE_WIPE_OUT) {
         graphics.setColor(0);
         // Mirror of the wipe-in: the black area lies right of a moving edge, so it shrinks as
         // frame grows, with two thin stripes ahead of it.
         int edge = MapConfig.screenWidth / 10 * frame;
         graphics.fillRect(edge, 0, 4, MapConfig.screenHeight);
         graphics.fillRect(edge + 11, 0, 9, MapConfig.screenHeight);
         graphics.fillRect(edge + 23, 0, MapConfig.screenWidth - edge, MapConfig.screenHeight);
      } else if (mode == BLACK_SCREEN) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
      } else if (mode == MODE_FLASH) {
         // Flash and blink both fill with white (0xFFFFFF).
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
      } else {
         // blinking: white only on odd frames
         if (mode != MODE_BLINK || (frame & 1) != 1) {
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
      }

   }

   public static final void drawRoundedPanel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
      // A brown copy offset by 2 px is drawn first, and the beige panel is drawn over it, which
      // leaves a drop shadow on the right and bottom.
      graphics.setColor(128, 96, 32);
      graphics.fillRoundRect(x + 2, y + 2, width, height, 3, 3);
      graphics.setColor(216, 200, 160);
      graphics.fillRoundRect(x, y, width, height, 3, 3);
   }

   /**
    * Draws a 6-row triangle with its tip at (x, y). Direction 0 points up, 2 points right, 4
    * points down and 6 points left. Any other value only sets the colour and clip. When innerColor
    * differs, a 4-row triangle shifted one pixel inward is drawn over it, leaving a border in
    * color. The clip reaches 80 px below the screen.
    */
   public static final void drawArrow(Graphics graphics, int x, int y, int direction, int color, int innerColor) {
      graphics.setColor(color);
      graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight + 80);
      int i;
      switch(direction) {
      case 0:
         for(i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y + i, x + i, y + i);
         }

         if (color != innerColor) {
            graphics.setColor(innerColor);

            for(i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
            }
         }
         break;
      case 2:
         --x;

         for(i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y - i, x - i, y + i);
         }

         if (color != innerColor) {
            graphics.setColor(innerColor);

            for(i = 0; i < 4; ++i) {
               graphics.drawLine(x - 1 - i, y - i, x - 1 - i, y + i);
            }
         }
         break;
      case 4:
         --y;

         for(i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y - i, x + i, y - i);
         }

         if (color != innerColor) {
            graphics.setColor(innerColor);

            for(i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
            }
         }
         break;
      case 6:
         for(i = 0; i < 6; ++i) {
            graphics.drawLine(x + i, y - i, x + i, y + i);
         }

         if (color != innerColor) {
            graphics.setColor(innerColor);

            for(i = 0; i < 4; ++i) {
               graphics.drawLine(x + 1 + i, y - i, x + 1 + i, y + i);
            }
         }
      }

   }

   public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int textColor, int outlined) {
      graphics.setColor(outlineColor);
      int shadowX;
      // With outlined == 0 only a one-pixel shadow at (x+1, y+1) is drawn. Otherwise the outline
      // colour is drawn at four offsets (left, right, up, down). The text colour is always drawn
      // last, on top.
      if (outlined == 0) {
         shadowX = x + 1;
      } else {
         graphics.drawString(text, x - 1, y, anchor);
         graphics.drawString(text, x + 1, y, anchor);
         graphics.drawString(text, x, y - 1, anchor);
         shadowX = x;
      }

      graphics.drawString(text, shadowX, y + 1, anchor);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Scans characters and adds their widths. A '|' forces a break, and a character that would
    * exceed line_width starts the next line. Tag characters add no width. When a line ends inside
    * a colour, "[/C]" is appended to close it, and if the colour began on an earlier line, the
    * saved opening tag is prepended so each returned line renders on its own.
    */
   public static String[] wrapText(String src, Font lfont, int line_width) {
      if (lfont == null) {
         lfont = font;
      }

      Vector lines = new Vector();
      int start = 0;
      int end = 0;
      int currentWidth = 0;
      boolean closingNeeded = false;
      String currentColor = null;
      int colorLineIndex = -1;
      String result = src;

      while(end < result.length()) {
         char ch = result.charAt(end);
         String str;
         if (ch == '|') {
            str = result.substring(start, end);
            if (colorLineIndex != -1) {
               if (closingNeeded) {
                  str = new StringBuffer().append(str).append("[/C]").toString();
                  if (lines.size() > colorLineIndex) {
                     str = new StringBuffer().append(currentColor).append(str).toString();
                  }
               } else {
                  if (lines.size() > colorLineIndex) {
                     str = new StringBuffer().append(currentColor).append(str).toString();
                  }

                  colorLineIndex = -1;
               }
            }

            lines.addElement(str);
            currentWidth = 0;
            ++end;
            start = end;
         } else if (ch == '[') {
            // end now points at the character after '['. For an unrecognised tag, the '[' is
            // skipped and that next character is handled on the next pass.
            char tag = result.charAt(++end);
            if (tag == 'C' && result.charAt(end + 1) == ':') {
               // Saves the whole 10-character opening tag, starting at '[', and moves end just
               // past it.
               currentColor = result.substring(end - 1, end + 9);
               colorLineIndex = lines.size();
               closingNeeded = true;
               end += 9;
            } else if (tag == '/' && result.charAt(end + 1) == 'C') {
               end += 3;
               closingNeeded = false;
            } else if (tag == 'N' && result.charAt(end + 1) == '/') {
               // replace the name tag with the stored name and rescan from its start
               result = new StringBuffer().append(result.substring(0, end - 1)).append(GameCanvas.playerName).append(result.substring(end + 3)).toString();
               // end returns to where the tag began, so the inserted name is measured and wrapped
               // like ordinary text.
               --end;
            }
         } else {
            currentWidth += lfont.charWidth(ch);
            if (currentWidth > line_width) {
               str = result.substring(start, end);
               if (colorLineIndex != -1) {
                  if (closingNeeded) {
                     str = new StringBuffer().append(str).append("[/C]").toString();
                     if (lines.size() > colorLineIndex) {
                        str = new StringBuffer().append(currentColor).append(str).toString();
                     }
                  } else {
                     if (lines.size() > colorLineIndex) {
                        str = new StringBuffer().append(currentColor).append(str).toString();
                     }

                     colorLineIndex = -1;
                  }
               }

               lines.addElement(str);
               // The overflowing character stays, as the first character of the new line, so the
               // width restarts with it.
               currentWidth = lfont.charWidth(ch);
               start = end;
               ++end;
            } else {
               ++end;
            }
         }
      }

      // Whatever remains becomes the last line, so a trailing '|' produces an empty final line.
      String str = result.substring(start, end);
      if (colorLineIndex != -1) {
         if (closingNeeded) {
            str = new StringBuffer().append(str).append("[/C]").toString();
            if (lines.size() > colorLineIndex) {
               str = new StringBuffer().append(currentColor).append(str).toString();
            }
         } else if (lines.size() > colorLineIndex) {
            str = new StringBuffer().append(currentColor).append(str).toString();
         }
      }

      lines.addElement(str);
      String[] linesAsStrings = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         linesAsStrings[i] = (String)lines.elementAt(i);
      }

      lines.removeAllElements();
      System.gc();
      // The result is also kept in lines. An empty src yields one empty line.
      ScreenTransition.lines = linesAsStrings;
      return linesAsStrings;
   }

   public static void update() {
      // frame is incremented before the check, so a wipe switches mode on the 11th update after
      // setMode.
      if (mode == MODE_WIPE_IN) {
         ++frame;
         if (frame > 10) {
            frame = 0;
            mode = BLACK_SCREEN;
         }
      } else if (mode == MODE_WIPE_OUT) {
         ++frame;
         if (frame > 10) {
            frame = 0;
            mode = IDLE;
         }
      } else {
         // Flash returns to IDLE on the second update after setMode, and frame still increments
         // past 1. Blink keeps counting so drawTransition alternates on odd frames until the mode
         // is changed. IDLE and BLACK_SCREEN leave frame untouched.
         if (mode == MODE_FLASH) {
            if (frame == 1) {
               mode = IDLE;
            }
         } else if (mode != MODE_BLINK) {
            return;
         }

         ++frame;
      }

   }

   public ScreenTransition() {
   }
}
