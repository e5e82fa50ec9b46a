/*
 * Draws a scrolling tile map of 12-pixel tiles through a 16-by-16-tile (192-pixel) off-screen ring
 * buffer. scrollTo centres the view on a point, clamps it to the map and repaints the buffer, with
 * each map tile at its column and row modulo 16. drawMap then blits the buffer four times so the
 * wrapped seams fill the 176-pixel view. tiles, tileset, tilesPerRow, mapWidth and mapHeight must
 * be set before scrollTo.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  public int viewWidth = 176;
  public int viewHeight = 176;
  public Image buffer = null;
  public Graphics bufferGraphics = null;
  private int bufferColumns = 16;
  private int bufferRows = 16;
  private int bufferWidth;
  private int bufferHeight;
  private int mapTileX;
  private int mapTileY;
  private int pixelOffsetX;
  private int pixelOffsetY;
  public int scrollX;
  public int scrollY;
  private int startCol;
  private int startRow;
  public short[][] tiles;
  public Image tileset;
  public int tilesPerRow;
  public int mapWidth;
  public int mapHeight;

  public TileMap(int mapWidthPixels, int mapHeightPixels) {
    bufferWidth = bufferColumns * 12;
    bufferHeight = bufferRows * 12;
    try {
      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void scrollTo(int x, int y) {
    x -= viewWidth >> 1;
    y -= viewHeight >> 1;
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    // The -1 keeps x strictly below the limit; with mapWidth 30, 360-176=184, so x becomes at most
    // 183.
    if (x >= mapWidth * 12 - viewWidth) {
      x = mapWidth * 12 - viewWidth - 1;
    }
    if (y >= mapHeight * 12 - viewHeight) {
      y = mapHeight * 12 - viewHeight - 1;
    }
    pixelOffsetX = x % 12;
    pixelOffsetY = y % 12;
    mapTileX = x / 12;
    mapTileY = y / 12;
    startCol = x / 12;
    startRow = y / 12;
    scrollX = x;
    scrollY = y;
    // Starting from startCol modulo 16 puts each map tile at its own position modulo 16 in the
    // buffer.
    int bufCol = startCol % bufferColumns;
    int bufRow = startRow % bufferRows;
    for (int row = 0; row < bufferRows; row++) {
      for (int col = 0; col < bufferColumns; col++) {
        // Cells beyond the map edge are skipped, so they keep whatever the buffer held before.
        if (row + startRow < mapHeight && col + startCol < mapWidth) {
          short tileIdx = tiles[row + startRow][col + startCol];
          // The tileset source is found from the index; with tilesPerRow 10, tile 23 is read at
          // (36, 24).
          MainCanvas.drawImageClipped(bufCol * 12, bufRow * 12, 12, 12, tileIdx % tilesPerRow * 12, tileIdx / tilesPerRow * 12, tileset, bufferGraphics);
        }
        ++bufCol;
        bufCol %= bufferColumns;
      }
      ++bufRow;
      bufRow %= bufferRows;
    }
  }

  public final void drawMap(Graphics g, int screenX, int screenY) {
    // With startCol 20 and pixelOffsetX 5, drawX = -4*12-5 = -53, which puts map column 20 at
    // x=-5.
    int drawX = -(mapTileX % bufferColumns) * 12 - pixelOffsetX;
    int drawY = -(mapTileY % bufferRows) * 12 - pixelOffsetY;
    g.setClip(0, 0, viewWidth, viewHeight);
    // Two copies per axis are enough, because the 176-pixel view is never wider than the 192-pixel
    // buffer.
    g.drawImage(buffer, drawX, drawY, 0);
    drawX += bufferWidth;
    g.drawImage(buffer, drawX, drawY, 0);
    drawY += bufferHeight;
    g.drawImage(buffer, drawX, drawY, 0);
    drawX -= bufferWidth;
    g.drawImage(buffer, drawX, drawY, 0);
  }
}
