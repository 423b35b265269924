package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A nine-part frame cut from one image sheet. Regions 0 to 8 are in row order: corners 0, 2, 6 and
 * 8, edges 1, 3, 5 and 7, and centre 4.
 */
public final class NinePatchImage {

  private short[][] regions = null; // placement and offset info

  private Image sheet = null; // image sheet containing all regions

  public NinePatchImage(byte[] data) throws IOException {
    load(new ByteArrayInputStream(data));
  }

  private void load(InputStream is) {
    try { // read in regions and load image
      DataInputStream dis = new DataInputStream(is);
      // Format: one unsigned count byte, then six big-endian shorts per region (sheet x, sheet y,
      // width, height, x offset, y offset), then image bytes to the end.
      regions = new short[dis.read()][6];
      for(int i = 0; i < regions.length; i++)
        for(int j = 0; j < 6; j++)
          regions[i][j] = dis.readShort();
      // On a byte-array stream, available() is the number of bytes left, so the rest of the data
      // becomes the image.
      byte[] imd = new byte[dis.available()];
      dis.readFully(imd);
      sheet = Image.createImage(imd, 0, imd.length);
    } catch(Throwable t) {
      // Checked exceptions leave the constructor as they are, without being wrapped; the
      // constructor declares IOException.
      throw sneakyThrow(t);
    }
  }

  public final int getFrameCount() {
    return regions.length;
  }

  public final short[] getRegion(int frame) {
    return regions[frame];
  }

  public final void drawTile(Graphics g, int x, int y, byte tile) {
    // The offsets in [4] and [5] make x, y the tile's anchor rather than its top-left corner.
    g.drawRegion(sheet, regions[tile][0], regions[tile][1], regions[tile][2], regions[tile][3], Sprite.TRANS_NONE, x-regions[tile][4], y-regions[tile][5], Graphics.TOP|Graphics.LEFT);
  }

  public final void drawTileTransformed(Graphics g, int x, int y, byte tile, int transform) {
    int xl, yl;
    // The anchor moves with the transform. Mirroring measures x from the right edge (width minus
    // offset), and 90-degree turns swap the axes. Example: width 10 and x offset 3 under
    // TRANS_MIRROR put the left edge 7 pixels before x.
    switch(transform) {
    case Sprite.TRANS_MIRROR_ROT180:
      xl = -regions[tile][4];
      yl = -(regions[tile][3]-regions[tile][5]);
      break;
    case Sprite.TRANS_MIRROR:
      xl = -(regions[tile][2]-regions[tile][4]);
      yl = -regions[tile][5];
      break;
    case Sprite.TRANS_ROT180:
      xl = -(regions[tile][2]-regions[tile][4]);
      yl = -(regions[tile][3]-regions[tile][5]);
      break;
    case Sprite.TRANS_MIRROR_ROT270:
      xl = -regions[tile][5];
      yl = -regions[tile][4];
      break;
    case Sprite.TRANS_ROT90:
      xl = -(regions[tile][3]-regions[tile][5]);
      yl = -regions[tile][4];
      break;
    case Sprite.TRANS_ROT270:
      xl = -regions[tile][5];
      yl = -(regions[tile][2]-regions[tile][4]);
      break;
    case Sprite.TRANS_MIRROR_ROT90:
      xl = -(regions[tile][3]-regions[tile][5]);
      yl = -(regions[tile][2]-regions[tile][4]);
      break;
    case Sprite.TRANS_NONE:
    default:
      xl = -regions[tile][4];
      yl = -regions[tile][5];
    };
    g.drawRegion(sheet, regions[tile][0], regions[tile][1], regions[tile][2], regions[tile][3], transform, x+xl, y+yl, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Draws a frame with the given parameters.
   * org_x, org_y - upper left corner of area covered by the frame
   * dest_x, dest_y - dimensions of area covered by the frame
   * hide_in - makes the inside of the frame (the middle part) invisible if set
   */
  public final void drawFrame(Graphics g, int org_x, int org_y, int dest_x, int dest_y, boolean hide_in) {
    // Width of the last partial column. An exact multiple gives a full tile, not zero. Example:
    // dest_x 50 and centre width 16 give 2. The centre width and height must be non-zero.
    int xf = dest_x%regions[4][2] == 0 ? regions[4][2] : dest_x%regions[4][2];
    int yf = dest_y%regions[4][3] == 0 ? regions[4][3] : dest_y%regions[4][3];

    // draw the four corners of the frame
    drawTile(g, org_x, org_y, (byte) 0);
    drawTile(g, org_x+dest_x-regions[2][2], org_y, (byte) 2);
    drawTile(g, org_x, org_y+dest_y-regions[6][3], (byte) 6);
    drawTile(g, org_x+dest_x-regions[8][2], org_y+dest_y-regions[8][3], (byte) 8);
    // draw the top and bottom border of the frame
    for(int i = org_x+regions[0][2]; i < org_x+dest_x-(regions[1][2]<<1); i += regions[1][2]) {
      drawTile(g, i, org_y, (byte) 1);
      drawTile(g, i, org_y+dest_y-regions[7][3], (byte) 7);
    }
    // draw the left and right border of the frame
    for(int i = org_y+regions[0][3]; i < org_y+dest_y-(regions[3][3]<<1); i += regions[3][3]) {
      drawTile(g, org_x, i, (byte) 3);
      drawTile(g, org_x+dest_x-regions[5][2], i, (byte) 5);
    }

    // draw cut regions of the borders near the right and lower ends
    g.drawRegion(sheet, regions[1][0], regions[1][1], xf, regions[1][3], Sprite.TRANS_NONE, org_x+dest_x-xf-regions[1][2]-regions[1][4], org_y-regions[1][5], Graphics.TOP|Graphics.LEFT);
    g.drawRegion(sheet, regions[7][0], regions[7][1], xf, regions[7][3], Sprite.TRANS_NONE, org_x+dest_x-xf-regions[7][2]-regions[7][4], org_y+dest_y-regions[7][3]-regions[7][5], Graphics.TOP|Graphics.LEFT);
    g.drawRegion(sheet, regions[3][0], regions[3][1], regions[3][2], yf, Sprite.TRANS_NONE, org_x-regions[3][4], org_y+dest_y-yf-regions[3][3]-regions[3][5], Graphics.TOP|Graphics.LEFT);
    g.drawRegion(sheet, regions[5][0], regions[5][1], regions[5][2], yf, Sprite.TRANS_NONE, org_x+dest_x-regions[5][2]-regions[5][4], org_y+dest_y-yf-regions[5][3]-regions[5][5], Graphics.TOP|Graphics.LEFT);

    // hide_in leaves the middle undrawn, so whatever is behind it shows through.
    if(!hide_in) {
      // fill the inside of the frame with whole tiles
      for(int i = org_y+regions[0][3]; i < org_y+dest_y-(regions[4][3]<<1); i += regions[4][3])
        for(int j = org_x+regions[0][2]; j < org_x+dest_x-(regions[4][2]<<1); j += regions[4][2])
          drawTile(g, j, i, (byte) 4);
      // draw in-frame space at the lower and right side
      for(int i = org_x+regions[0][2]; i < org_x+dest_x-(regions[4][2]<<1); i += regions[4][2])
        g.drawRegion(sheet, regions[4][0], regions[4][1], regions[4][2], yf, Sprite.TRANS_NONE, i-regions[4][4], org_y+dest_y-yf-regions[4][3]-regions[4][5], Graphics.TOP|Graphics.LEFT);
      for(int i = org_y+regions[0][3]; i < org_y+dest_y-(regions[4][3]<<1); i += regions[4][3])
        g.drawRegion(sheet, regions[4][0], regions[4][1], xf, regions[4][3], Sprite.TRANS_NONE, org_x+dest_x-xf-regions[4][2]-regions[4][4], i-regions[4][5], Graphics.TOP|Graphics.LEFT);
      // draw in-frame corner
      g.drawRegion(sheet, regions[4][0], regions[4][1], xf, yf, Sprite.TRANS_NONE, org_x+dest_x-xf-regions[4][2]-regions[4][4], org_y+dest_y-yf-regions[4][3]-regions[4][5], Graphics.TOP|Graphics.LEFT);
    }
  }

  public final void drawHorizontalBar(Graphics g, int org_x, int org_y, int dest_x) {
    // draw the left and right border (corner)
    drawTile(g, org_x, org_y, (byte) 0);
    drawTile(g, org_x+dest_x-regions[2][2], org_y, (byte) 2);
    // draw area between borders
    for(int i = org_x+regions[0][2]; i <= org_x+dest_x-(regions[2][2]<<1); i += regions[1][2])
      drawTile(g, i, org_y, (byte) 1);
    // draw cut region of that area
    if(dest_x%regions[1][2] != 0)
      g.drawRegion(sheet, regions[1][0], regions[1][1], dest_x%regions[1][2], regions[1][3],
          Sprite.TRANS_NONE, org_x+dest_x-regions[2][2]-dest_x%regions[1][2], org_y, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * T is inferred as an unchecked type at the call site, so a checked exception passes through
   * undeclared. The cast does nothing at run time.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
