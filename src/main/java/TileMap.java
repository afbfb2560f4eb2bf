import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a byte index per map cell and renders the visible window into one of two tile-aligned
 * offscreen buffers, redrawing only the exposed row or column on a one-tile scroll.
 */
public class TileMap
{
    public static final int ANCHOR_LEFT = Graphics.LEFT;
    public static final int ANCHOR_RIGHT = Graphics.RIGHT;

    /**
     * Row-major, one byte per cell: the cell at (x, y) is at x + y * mapWidth. Each value indexes
     * tileImages.
     */
    private byte[] tileIndices;
    private int mapWidth;
    private int mapHeight;

    private Image[] bufferImages;
    /**
     * Selects the buffer that holds the current view. It flips between 0 and 1 on every
     * incremental scroll.
     */
    private int bufferIndex;
    private Image[] tileImages;
    private int tileWidth;
    private int tileHeight;
    private Graphics[] bufferGraphics;
    private int viewWidth;
    private int viewHeight;
    /**
     * Map tile coordinates of the buffer's top-left cell. -1 means the buffer content is unknown
     * and forces a full redraw.
     */
    private int viewX;
    private int viewY;
    /**
     * When true the scroll offsets are clamped to the map edges; when false negative offsets are
     * wrapped round the map.
     */
    private boolean clampX = true;
    private boolean clampY = true;

    public void clearTiles()
    {
        tileIndices = null;
    }

    /**
     * Changes the width and height of the frame buffer, given in tiles. The
     * size of this buffer determines the viewport dimensions.
     */
    public void setViewport(Image[] tileImages_, int viewWidth_, int viewHeight_)
    {
        // Buffer size in pixels comes from the first tile image, so all tiles are expected to
        // share its size. For example 11 x 9 tiles of 16 x 16 gives 176 x 144.
        int width = viewWidth_ * tileImages_[0].getWidth();
        int height = viewHeight_ * tileImages_[0].getHeight();
        
        // Both buffers are reallocated only when the pixel size changes, so repeated calls with
        // the same size keep the images and their Graphics.
        if(bufferImages == null || bufferImages[0].getWidth() != width || bufferImages[0].getHeight() != height)
        {
            bufferImages = new Image[2];
            bufferImages[0] = Image.createImage(width, height);
            bufferImages[1] = Image.createImage(width, height);
            
            // create buffering image array and surface array
            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = bufferImages[0].getGraphics();
            bufferGraphics[1] = bufferImages[1].getGraphics();
        }

        tileImages = tileImages_;
        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        viewWidth = viewWidth_;
        viewHeight = viewHeight_;
    }
    
    public void setMapAndViewport(Image[] tileImages_, int[] mapTiles, int bits, int mapWidth_, int mapHeight_, int viewWidth_, int viewHeight_)
    {
        // resize viewport
        setViewport(tileImages_, viewWidth_, viewHeight_);

        // initialize map
        setMapImages(tileImages_, bufferImages, mapTiles, bits, mapWidth_, mapHeight_);
    }

    /**
     * Initializes the map image buffers with the specified mapTiles. If the
     * existing tile indices array is not the same length as the new map data it
     * is reallocated, then the packed indices are unpacked into it and the
     * buffers are cleared. If you already have a byte index array, use
     * setMapData.
     */
    public void setMapImages(Image[] tileImages_, Image[] bufferImages_, int[] mapTiles, int bits, int mapWidth_, int mapHeight_)
    {
        bufferImages = bufferImages_;
        tileImages = tileImages_;
        mapWidth = mapWidth_;
        mapHeight = mapHeight_;
        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        // The view size in tiles is derived back from the buffer size, and any leftover pixels are
        // dropped by the integer division.
        viewWidth = bufferImages[0].getWidth() / tileWidth;
        viewHeight = bufferImages[0].getHeight() / tileHeight;
        
        // Graphics are created only if none exist. Passing new buffer images here while
        // bufferGraphics is already set leaves drawing aimed at the old images.
        if(bufferGraphics == null)
        {
            // create buffering image array and surface array
            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = bufferImages[0].getGraphics();
            bufferGraphics[1] = bufferImages[1].getGraphics();
        }
        
        // Reuses the existing array when the cell count matches, even if width and height were
        // swapped.
        if(tileIndices == null || tileIndices.length != mapWidth*mapHeight)
        {
            tileIndices = new byte[mapWidth*mapHeight];
        }

        unpackTiles(tileIndices, mapTiles, bits, mapWidth, mapHeight);
        
        // Clears the buffers and resets viewX and viewY so the next drawScrolled repaints
        // everything.
        fillBuffersBlack();
    }

    /**
     * Recreates the frame buffers if the viewport size changed, then sets the
     * map from a byte array of tile indices via setMapData.
     */
    public void ensureBuffers(Image[] tileImages_, byte[] mapTiles, int bits, int mapWidth_, int mapHeight_, int viewWidth_, int viewHeight_)
    {
        // Starts from the current buffers. setMapData then stores them, whether they are the old
        // ones or newly made.
        Image[] bufferImages_ = this.bufferImages;
        int width = viewWidth_ * tileImages_[0].getWidth();
        int height = viewHeight_ * tileImages_[0].getHeight();
        
        if(bufferImages_ == null || bufferImages_[0].getWidth() != width || bufferImages_[0].getHeight() != height)
        {
            bufferImages_ = new Image[2];
            bufferImages_[0] = Image.createImage(width, height);
            bufferImages_[1] = Image.createImage(width, height);
            
            // create buffering image array and surface array
            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = bufferImages_[0].getGraphics();
            bufferGraphics[1] = bufferImages_[1].getGraphics();
        }
        
        setMapData(tileImages_, bufferImages_, mapTiles, bits, mapWidth_, mapHeight_);
    }
    
    /**
     * Initializes the map buffers with the specified map, size and a byte
     * buffer of tile indices, then clears the buffers.
     */
    public void setMapData(Image[] tileImages_, Image[] bufferImages_, byte[] tileIndices_, int bits, int mapWidth_, int mapHeight_)
    {
        bufferImages = bufferImages_;
        tileImages = tileImages_;
        mapWidth = mapWidth_;
        mapHeight = mapHeight_;
        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        viewWidth = bufferImages[0].getWidth() / tileWidth;
        viewHeight = bufferImages[0].getHeight() / tileHeight;

        // just set the reference
        tileIndices = tileIndices_;

        if(bufferGraphics == null)
        {
            // create buffering image array and surface array
            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = bufferImages[0].getGraphics();
            bufferGraphics[1] = bufferImages[1].getGraphics();
        }
        
        fillBuffersBlack();
    }

    public byte[] getTileIndices()
    {
        return tileIndices;
    }

    public int getMapWidth()
    {
        return mapWidth;
    }

    public int getMapHeight()
    {
        return mapHeight;
    }

    /**
     * Besides clearing, this marks the view as unknown. Any map change has to call it, or
     * drawScrolled keeps showing stale tiles.
     */
    public void fillBuffersBlack()
    {
        viewX = -1;
        viewY = -1;

        if(bufferImages != null)
        {
            for(int i = 0; i < bufferImages.length; i++)
            {
                Graphics bufferGraphics_ = bufferGraphics[i];
                bufferGraphics_.setColor(0, 0, 0);
                bufferGraphics_.fillRect(0, 0, bufferImages[i].getWidth(), bufferImages[i].getHeight());
            }
        }
    }

    public void setTile(int x, int y, byte tile)
    {
        // No bounds check: x must be in 0..mapWidth-1 and y in range, or the write lands in
        // another row or throws.
        tileIndices[x + (y * mapWidth)] = tile;

        // The tile is also painted into the live buffer when it is visible, so no full redraw is
        // needed. Wrapped parts of the view are not covered by this test.
        if(x >= viewX && x < viewX+viewWidth && y >= viewY && y < viewY+viewHeight)
        {
            bufferGraphics[bufferIndex].drawImage(tileImages[tile & 0xff], (x - viewX) * tileWidth, (y - viewY) * tileHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void setClampX(boolean clampX_)
    {
        clampX = clampX_;
    }

    public void setClampY(boolean clampY_)
    {
        clampY = clampY_;
    }

    /**
     * Draws the w x h window at map pixel offset (scrollX, scrollY) to g at (x, y). The whole
     * buffer is blitted shifted by the sub-tile offset, so g's clip should limit it to the window.
     */
    public void drawScrolled(Graphics g, int x, int y, int w, int h, int scrollX, int scrollY)
    {
        // clamp the scroll offsets
        if(clampX)
        {
            if(scrollX < 0)
            {
                scrollX = 0;
            }
            else if(scrollX >= mapWidth * tileWidth - w)
            {
                // Clamps so the window never passes the right edge. For example 20 tiles of 16 px
                // with w = 176 gives a maximum scrollX of 144.
                scrollX = mapWidth * tileWidth - w;
            }
        }
        else
        {
            if(scrollX < 0)
            {
                // Brings a negative offset into range. With a map 320 px wide, -10 becomes -10 %
                // 320 + 320 = 310. Offsets past the far edge are left unchanged here.
                scrollX = scrollX % (mapWidth * tileWidth) + (mapWidth * tileWidth);
            }
        }

        if(clampY)
        {
            if(scrollY < 0)
            {
                scrollY = 0;
            }
            else if(scrollY >= mapHeight * tileHeight - h)
            {
                scrollY = mapHeight * tileHeight - h;
            }
        }
        else
        {
            if(scrollY < 0)
            {
                scrollY = scrollY % (mapHeight * tileHeight) + (mapHeight * tileHeight);
            }
        }

        // get active region in tile indices from scroll position
        int graphicsX = scrollX % tileWidth;
        int graphicsY = scrollY % tileHeight;
        int indicesX = scrollX / tileWidth;
        int indicesY = scrollY / tileHeight;
        int indicesOffX = indicesX - viewX;
        int indicesOffY = indicesY - viewY;

        // if out of bounds of old region, redraw the whole buffer
        if(viewX == -1 || indicesOffX > 1 || indicesOffX < -1 || indicesOffY > 1 || indicesOffY < -1)
        {
            Graphics graphicsContext = bufferGraphics[bufferIndex];

            // number of tiles to fill without wrapping
            int viewHeightCut = viewHeight;
            int wrapViewHeight = 0;
            // When the view runs past the map's bottom edge, the height is split into the part
            // still on the map and the part taken from the top rows.
            if(indicesY + viewHeight > mapHeight)
            {
                viewHeightCut = mapHeight - indicesY;
                wrapViewHeight = viewHeight - viewHeightCut;
            }
            int viewWidthCut = viewWidth;
            int wrapViewWidth = 0;
            if(indicesX + viewWidth > mapWidth)
            {
                viewWidthCut = mapWidth - indicesX;
                wrapViewWidth = viewWidth - viewWidthCut;
            }

            // draw top-left corner (never out of bounds)
            drawTileBlock(graphicsContext, 0, 0, indicesX, indicesY, viewWidthCut, viewHeightCut);

            // draw top-right corner
            if(!clampX)
                drawTileBlock(graphicsContext, viewWidthCut*tileWidth, 0, 0, indicesY, wrapViewWidth, viewHeightCut);

            // draw bottom-left corner
            if(!clampY)
                drawTileBlock(graphicsContext, 0, viewHeightCut*tileHeight, indicesX, 0, viewWidthCut, wrapViewHeight);

            // draw the opposite corner
            if(!clampX && !clampY)
            {
                // Bottom-right block taken from the map origin when the view overflows both edges.
                drawTileBlock(graphicsContext, viewWidthCut*tileWidth, viewHeightCut*tileHeight, 0, 0, wrapViewWidth, wrapViewHeight);
            }
        }
        else if(indicesOffX != 0 || indicesOffY != 0)
        {
            // swap buffers, draw current buffer to other buffer
            Image currBufferImage = bufferImages[bufferIndex];
            Graphics currBufferGraphics = bufferGraphics[bufferIndex];
            // Double buffering: the old buffer is copied into the other one shifted by one tile,
            // because drawing an image into itself is not supported.
            bufferIndex = (bufferIndex + 1) % 2;
            Image nextBufferImage = bufferImages[bufferIndex];
            Graphics nextBufferGraphics = bufferGraphics[bufferIndex];

            // first copy data from old buffer to new
            // choose x,y on the new buffer based on where in the 3x3
            // range the scroll takes you. e.g. real map offset of -1,-1 would
            // copy the current buffer to start at tile x=1,y=1
            int shiftX = 0;
            int shiftY = 0;
            int exposedCol = -1;
            int exposedRow = -1;
            if(indicesX < viewX)
            {
                shiftX = tileWidth;
                exposedCol = 0;
            }
            else if(indicesX > viewX)
            {
                shiftX = -tileWidth;
                exposedCol = viewWidth - 1;
            }
            if(indicesY < viewY)
            {
                shiftY = tileHeight;
                exposedRow = 0;
            }
            else if(indicesY > viewY)
            {
                shiftY = -tileHeight;
                exposedRow = viewHeight - 1;
            }
            nextBufferGraphics.drawImage(currBufferImage, shiftX, shiftY, Graphics.LEFT | Graphics.TOP);

            // now copy appropriate data from the array
            if(exposedCol != -1)
            {    
                // draw the newly exposed column
                int mapCol = (indicesX + exposedCol) % mapWidth;
                int startX = exposedCol * tileWidth;
                int startY = 0;
                int wrappedMapIndex = mapCol + (indicesY * mapWidth);
                int viewHeightCut = viewHeight;
                int wrapViewHeight = 0;
                if(indicesY + viewHeight > mapHeight)
                {
                    viewHeightCut = mapHeight - indicesY;
                    wrapViewHeight = viewHeight - viewHeightCut;
                }
                for(int i = 0; i < viewHeight; i++)
                {
                    if(!clampY)
                        wrappedMapIndex %= tileIndices.length;

                    byte tileType = tileIndices[wrappedMapIndex];
                    nextBufferGraphics.drawImage(tileImages[tileType & 0xff], startX, startY, Graphics.LEFT | Graphics.TOP);
                    
                    // step to the next row
                    wrappedMapIndex += mapWidth;
                    startY += tileHeight;
                    // After the last on-map row, the modulo maps the index back into row 0 of the
                    // same column so the next rows wrap to the top.
                    if(i == viewHeightCut-1)
                        wrappedMapIndex %= mapWidth;
                }
            }
            if(exposedRow != -1)
            {
                // draw the newly exposed row
                int mapRow = (indicesY + exposedRow) % mapHeight;
                int startX = 0;
                int startY = exposedRow * tileHeight;
                int wrappedMapIndex = indicesX + (mapRow * mapWidth);
                int viewWidthCut = viewWidth;
                int wrapViewWidth = 0;
                if(indicesX + viewWidth > mapWidth)
                {
                    viewWidthCut = mapWidth - indicesX;
                    wrapViewWidth = viewWidth - viewWidthCut;
                }
                for(int i = 0; i < viewWidth; i++)
                {
                    if(!clampX)
                        wrappedMapIndex %= tileIndices.length;

                    byte tileType = tileIndices[wrappedMapIndex];
                    nextBufferGraphics.drawImage(tileImages[tileType & 0xff], startX, startY, Graphics.LEFT | Graphics.TOP);
                    
                    // step to the next column
                    wrappedMapIndex++;
                    startX += tileWidth;
                    // After the last on-map column, the index jumps back one map width to column 0
                    // of the same row.
                    if(i == viewWidthCut-1)
                        wrappedMapIndex -= mapWidth;
                }
            }
        }

        // draw the image to the given graphics at the specified position and offset within the tile
        viewX = indicesX;
        viewY = indicesY;
        // The sub-tile remainder is subtracted, so the buffer is drawn partly left of and above
        // (x, y).
        g.drawImage(bufferImages[bufferIndex], x - graphicsX, y - graphicsY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws width x height tiles from map cell (indicesX, indicesY) at buffer pixel (destX,
     * destY). It does not wrap, so the block must fit inside the map.
     */
    private void drawTileBlock(Graphics graphicsContext, int destX, int destY, int indicesX, int indicesY, int width, int height)
    {
        int startX = destX;
        int startY = destY;
        int mapIndex = indicesX + (indicesY * mapWidth);
        for(int i = 0; i < height; i++)
        {
            int destX_ = startX;
            int mapIndex_ = mapIndex;
            for(int j = 0; j < width; j++)
            {
                byte tileType = tileIndices[mapIndex_];
                graphicsContext.drawImage(tileImages[tileType & 0xff], destX_, startY, Graphics.LEFT | Graphics.TOP);
                destX_ += tileWidth;
                mapIndex_++;
            }
            startY += tileHeight;
            // jump to next row of the map
            mapIndex += mapWidth;
        }
    }

    /**
     * Unpacks tile indices packed into an integer array.
     */
    public static void unpackTiles(byte[] tiles, int[] mapTiles, int bits, int mapWidth_, int mapHeight_)
    {
        int fieldSize = 4;
        int packedTilesPerInt = 8;
        int mask = 0xf;
        if(bits == 8)
        {
            fieldSize = 8;
            packedTilesPerInt = 4;
            mask = 0xff;
        }

        // x counts tiles and i counts ints. Writing stops at tiles.length, so the last word may be
        // only partly used.
        for(int x = 0, i = 0; x < mapWidth_ * mapHeight_; i++)
        {
            int tileWord = mapTiles[i];
            for(int k = 0; k < packedTilesPerInt && x < tiles.length; k++, x++)
            {
                // Shift for field k: in 8-bit mode field 0 is shifted by 24 and field 3 by 0.
                // Values above 127 become negative bytes.
                tiles[x] = (byte) ((tileWord >> 32 - ((k + 1) * fieldSize)) & mask);
            }
        }
    }

    /**
     * Reads the map data for the specified layer from the given InputStream.
     */
    public void readLayer(DataInputStream in, int layer) throws Exception
    {
        int m;

        // Leading byte m is used only for layer 0, where (m-1) two-byte entries are skipped.
        m = in.readByte();

        if(layer != 0)
        {
            // For other layers, layer-1 shorts are skipped, then one short is read and that many
            // bytes are skipped before the layer data.
            in.skip((layer-1)*2);
            in.skip(in.readShort());
        }
        else
        {
            in.skip((m-1)*2);
        }

        readMap(in);
    }

    /**
     * Reads and unpacks map data for one layer from the specified stream.
     */
    public void readMap(DataInputStream in) throws Exception
    {
        mapWidth = in.readShort();
        mapHeight = in.readShort();

        int bits = in.readByte();

        if(tileIndices == null || tileIndices.length != mapWidth * mapHeight)
        {
            tileIndices = new byte[mapWidth * mapHeight];
        }

        int fieldSize = 4;
        int packedTilesPerInt = 8;
        int mask = 0xf;
        if(bits == 8)
        {
            fieldSize = 8;
            packedTilesPerInt = 4;
            mask = 0xff;
        }

        // Reads whole ints until every cell is filled, so the stream must hold ceil(cells /
        // tilesPerInt) ints.
        for(int x = 0; x < mapWidth * mapHeight;)
        {
            int tileWord = in.readInt();
            for(int k = 0; k < packedTilesPerInt && x < tileIndices.length; k++, x++)
            {
                tileIndices[x] = (byte)((tileWord >> (32 - ((k+1) * fieldSize))) & mask);
            }
        }

        // clear buffer and reset viewX,viewY to known state
        fillBuffersBlack();
    }
}
