package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font whose glyphs stand side by side in one image sheet, from x 0 at y 0. Glyph i draws
 * character i of the font's character string.
 */
public final class BitmapFont {

  private final int height;

  private byte spacing; // between glyphs

  private byte lineSpacing; // between lines

  private final String chars;

  private final int[] widths;

  private final int[] offsets; // x of each glyph in the sheet

  private final Image sheet;

  public BitmapFont(byte[] data) throws IOException {
    // Format: an unsigned height byte, signed spacing and line spacing bytes, a UTF string of the
    // font's characters, one unsigned width byte per glyph, then image bytes to the end.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    height = dis.readUnsignedByte();
    spacing = dis.readByte();
    lineSpacing = dis.readByte();
    chars = dis.readUTF();
    widths = new int[chars.length()];
    offsets = new int[chars.length()];
    // Each offset is the sum of the widths before it, so glyphs sit edge to edge: widths 3, 4, 2
    // give offsets 0, 3, 7.
    for(int i = 0, x = 0; i < widths.length; x += widths[i++]) {
      widths[i] = dis.readUnsignedByte();
      offsets[i] = x;
    }
    // On a ByteArrayInputStream, available() is every byte not yet read, so the image is the whole
    // rest of the data.
    byte[] imd = new byte[dis.available()];
    dis.readFully(imd);
    sheet = Image.createImage(imd, 0, imd.length);
  }

  private BitmapFont(BitmapFont font, Image sheet) {
    height = font.height;
    spacing = font.spacing;
    lineSpacing = font.lineSpacing;
    chars = font.chars;
    // The new font shares these arrays with the source font; nothing writes them after the
    // constructor.
    widths = font.widths;
    offsets = font.offsets;
    this.sheet = sheet;
  }

  /**
   * A new font whose sheet has each pixel of colour pairs[i][0] (0xAARRGGBB) turned into
   * pairs[i][1]; this font is unchanged.
   */
  public final BitmapFont recolor(int[][] pairs) {
    int[] rgb = new int[sheet.getWidth()*sheet.getHeight()];
    sheet.getRGB(rgb, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
    for(int i = 0; i < rgb.length; i++)
      for(int j = 0; j < pairs.length; j++)
        if(rgb[i] == pairs[j][0]) {
          // The first matching pair wins, and a replaced pixel is not checked again, so pairs A to
          // B and B to C turn A into B, not C.
          rgb[i] = pairs[j][1];
          break;
        }
    return new BitmapFont(this, Image.createRGBImage(rgb, sheet.getWidth(), sheet.getHeight(), true));
  }

  /**
   * The glyph indices of text; characters the font lacks are left out.
   */
  public final byte[] encode(String text) {
    byte[] glyphs = new byte[text.length()];
    int n = 0;
    for(int i = 0; i < text.length(); i++) {
      int glyph = chars.indexOf(text.charAt(i));
      // Indices above 127 are stored as negative bytes; every reader masks them back with 0xFF.
      if(glyph >= 0)
        glyphs[n++] = (byte) glyph;
    }
    byte[] encoded = new byte[n];
    System.arraycopy(glyphs, 0, encoded, 0, n);
    return encoded;
  }

  public final int textWidth(byte[] text, int offset, int length) {
    int w = 0;
    // Spacing goes only between glyphs: widths 3 and 4 with spacing 2 give 9, one glyph gives its
    // width and an empty run gives 0.
    for(int i = offset; i < offset+length; i++)
      w += widths[text[i] & 0xFF] + (i > offset ? spacing : 0);
    return w;
  }

  /**
   * anchor as in Graphics.drawString: LEFT, HCENTER or RIGHT with TOP or BOTTOM; 0 is TOP|LEFT.
   */
  public final void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
    drawRun(g, text, 0, text.length, x, y, anchor);
  }

  /**
   * Draws text broken at spaces into lines no wider than width (a longer word stands alone), each
   * placed by anchor as in drawText, height plus line spacing apart.
   */
  public final void drawTextBounded(Graphics g, byte[] text, int x, int y, int width, int anchor) {
    // This is -1 when the font has no space, and then no glyph matches it, so the text is drawn as
    // one line.
    int space = chars.indexOf(' ');
    int start = 0, end = 0; // the line so far is text[start, end)
    for(int i = 0; i <= text.length; i++) {
      if(i == text.length || (text[i] & 0xFF) == space) {
        // The line breaks only if it already holds a word (end > start), so the first word of a
        // line stays there even when it is wider than width.
        if(end > start && textWidth(text, start, i-start) > width) {
          drawRun(g, text, start, end-start, x, y, anchor);
          y += height+lineSpacing;
          // This skips the space at end, so the next line starts with the word that overflowed.
          start = end+1;
        }
        end = i;
      }
    }
    // This draws the last line, which is the whole text when nothing broke.
    drawRun(g, text, start, end-start, x, y, anchor);
  }

  private void drawRun(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
    // HCENTER is tested before RIGHT and halves by integer division: a width of 9 moves x left by
    // 4.
    if((anchor & Graphics.HCENTER) != 0)
      x -= textWidth(text, offset, length)/2;
    else if((anchor & Graphics.RIGHT) != 0)
      x -= textWidth(text, offset, length);
    // Only BOTTOM moves y; any other vertical bit draws as TOP.
    if((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    for(int i = offset; i < offset+length; i++) {
      int glyph = text[i] & 0xFF;
      g.drawRegion(sheet, offsets[glyph], 0, widths[glyph], height, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
      x += widths[glyph]+spacing;
    }
  }

  public final int getHeight() {
    return height;
  }

  public final int getSpacing() {
    return spacing;
  }

  public final int getLineSpacing() {
    return lineSpacing;
  }

  public final void setSpacing(byte spacing) {
    this.spacing = spacing;
  }

  public final void setLineSpacing(byte lineSpacing) {
    this.lineSpacing = lineSpacing;
  }
}
