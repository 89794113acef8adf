/*
 * Holds one level's tiles and objects and keeps the view scrolled over them. load reads
 * GameCanvas's shared resource stream: first a slot count, then the wanted map's three bit-packed
 * layers and object list. It then pre-renders one tile sheet's frames into tile-sized images. draw
 * paints the visible tiles from tileLayer. moveView and clampView move the 16.16 scroll offset
 * toward gameWorld's position within the limits set by updateBounds. tileImages must hold the
 * object images before load, and release frees what load built.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static Image[] tileImages;
    // four entries per object type: left, top, width, height
    public static int[] tileRects;
    static {
        // This gives four entries for each of 17 types. Only the width and height slots are
        // filled, so every object's rectangle starts at the top-left of its image.
        tileRects = new int[68];
        tileRects[2] = 39;
        tileRects[3] = 70;

        tileRects[6] = 24;
        tileRects[7] = 22;

        tileRects[10] = 69;
        tileRects[11] = 22;

        tileRects[14] = 36;
        tileRects[15] = 22;

        tileRects[18] = 21;
        tileRects[19] = 34;

        tileRects[22] = 25;
        tileRects[23] = 63;

        tileRects[26] = 57;
        tileRects[27] = 42;

        tileRects[30] = 46;
        tileRects[31] = 41;

        tileRects[34] = 84;
        tileRects[35] = 17;

        tileRects[38] = 20;
        tileRects[39] = 24;

        tileRects[42] = 36;
        tileRects[43] = 25;

        tileRects[46] = 25;
        tileRects[47] = 38;

        tileRects[50] = 50;
        tileRects[51] = 42;

        tileRects[54] = 59;
        tileRects[55] = 36;

        tileRects[58] = 24;
        tileRects[59] = 27;

        tileRects[62] = 28;
        tileRects[63] = 44;

        tileRects[66] = 28;
        tileRects[67] = 44;
    }
    

    // cell of the map marker, drawn by GameCanvas.drawGame
    public static int markCol;
    public static int markRow;

    public static int mapColumns;
    public static int mapRows;

    public static int tileWidth = 24;
    public static int tileHeight = 24;

    public static int viewScale = 56;

    /**
     * Each layer has one entry per cell at col + row * mapColumns. tileIds picks tile sheets,
     * tileLayer picks pre-rendered tiles, and tileFlags is tested by MapObject.canEnter.
     */
    public byte[] tileIds;
    public byte[] tileLayer;
    public byte[] tileFlags;

    public ResourceReader reader;

    public static int maxTileImages = 32;
    public static int imageCacheSize = maxTileImages;
    public static Image[] tileGraphics;

    public AnimatedSprite[] animations;

    public static int scrollX;
    public static int scrollY;

    public static int scrollSpeedX;
    public static int scrollSpeedY;
    /**
     * moveView moves at most speed * dt / 512 per call, so at this speed dt = 64 moves 7 pixels.
     */
    public static int initialScrollSpeed = viewScale << 16;

    public int maxViewX;
    public int maxViewY;
    public int minViewX;
    public int minViewY;

    public byte[] parents;

    public MapObject[] objects = null;
    public byte objectTotal; //общее количество
    public byte objectCount; //текущее количество
    public byte selectedIndex;

    public TileMap() {
        scrollSpeedX = scrollSpeedY = initialScrollSpeed;
    }

    /**
     * Expects load to have run, since animations is walked without a null check. tileGraphics is
     * static, so its entries are cleared but the array stays.
     */
    public final void release() {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                animations[i].dispose();
                animations[i] = null;
            }
        }
        animations = null;

        if (tileGraphics != null) {
            for (int i = 0; i < tileGraphics.length; i++) {
                if (tileGraphics[i] != null) {            
                    tileGraphics[i] = null;
                }
            }
        }

        tileIds = null;
        tileLayer = null;
        tileFlags = null;

        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
            objects = null;
        }

        parents = null;
    }

    public final void draw(Graphics g) {
        int maxx = GameCanvas.viewX + GameCanvas.viewWidth;
        int maxy = GameCanvas.viewY + GameCanvas.viewHeight;

        int destx = 0;
        int desty = 0;

        int destx1 = TileMap.scrollX >> 16;
        int desty1 = TileMap.scrollY >> 16;

        // This finds the first visible column and its screen offset. At scroll pixel -50 with
        // 24-pixel tiles, mycol = 2 and destx1 = -2.
        int mycol = -destx1 / tileWidth;
        int myrow = -desty1 / tileHeight;

        destx1 += mycol * tileWidth;
        desty1 += myrow * tileHeight;

        // A positive offset (map narrower than view) gives a negative column. For example, -30 /
        // 24 truncates to -1 and destx1 becomes 6, so this step restores 30 with mycol 0.
        if (mycol < 0) {
            destx1 -= mycol * tileWidth;
            mycol = 0;
        }

        if (myrow < 0) {
            desty1 -= myrow * tileHeight;
            myrow = 0;
        }

        destx = GameCanvas.viewX + destx1;
        desty = GameCanvas.viewY + desty1;

        int col = mycol;
        int row = myrow;

        int rowStart = row * mapColumns + col;
        int pos = rowStart;
        int x = destx;
        int y = desty;

        // draw visible tiles row by row until the view or the map ends
        do {
            // In MIDP, anchor 0 counts as TOP | LEFT. Each tileLayer value must name a frame that
            // load pre-rendered, because empty slots hold null.
            g.drawImage(tileGraphics[tileLayer[pos]], x, y, 0);
            x += tileWidth;
            col++;
            pos++;
            if (x < maxx && col < mapColumns) {
                continue;
            }
            y += tileHeight;
            row++;
            rowStart += mapColumns;
            x = destx;
            col = mycol;
            pos = rowStart;
            if (y >= maxy || row >= mapRows) {
                break;
            }
        } while (true);
    }
        
    /**
     * The target puts gameWorld's position, subtracted directly and so taken in 16.16, at the
     * middle of the width left after offsetX. Shifting by 15 rather than 16 halves the pixel
     * count. Vertically the target adds one tile height.
     */
    public final void moveView(int dt, boolean justMove) {
        int differX, differY;

        int scrX = scrollX;
        int scrY = scrollY;

        int destX = -GameCanvas.gameWorld.posX + (GameCanvas.viewWidth -
                        GameCanvas.gameWorld.offsetX << 15);

        int destY = -GameCanvas.gameWorld.posY + (tileHeight << 16) +  
                        (GameCanvas.viewHeight - GameCanvas.gameWorld.offsetY << 15);

        // justMove jumps straight to the target. Otherwise each axis moves at most speed * dt /
        // 512 toward it and snaps once the gap is no larger than that.
        if (justMove) {
            scrollX = destX;
            scrollY = destY;
        } else {
            if (destX > scrollX) {
                differX = destX - scrollX;
                if (differX > scrollSpeedX * dt / 512) {
                    scrollX += scrollSpeedX * dt / 512;
                } else {
                    scrollX = destX;
                }
            } else {
                differX = scrollX - destX;
                if (differX > scrollSpeedX * dt / 512) {
                    scrollX -= scrollSpeedX * dt / 512;
                } else {
                    scrollX = destX;
                }
            }

            if (destY > scrollY) {
                differY = destY - scrollY;
                if (differY > scrollSpeedY * dt / 512) {
                    scrollY += scrollSpeedY * dt / 512;
                } else {
                    scrollY = destY;
                }
            } else {
                differY = scrollY - destY;
                if (differY > scrollSpeedY * dt / 512) {
                    scrollY -= scrollSpeedY * dt / 512;
                } else {
                    scrollY = destY;
                }
            }
        }
        clampView();
        
        // When neither axis changed, for example at the target or a limit, both speeds return to
        // initialScrollSpeed.
        if (scrX == scrollX && scrY == scrollY) {
            scrollSpeedX = scrollSpeedY = initialScrollSpeed;
        }
    }

    public final void clampView() {
        // If the map is no larger than the view, both limits are equal and the offset is pinned to
        // that value.
        if (scrollX >= maxViewX) {
            scrollX = maxViewX;
        }
        if (scrollX <= minViewX) {
            scrollX = minViewX;
        }
        if (scrollY >= maxViewY) {
            scrollY = maxViewY;
        }
        if (scrollY <= minViewY) {
            scrollY = minViewY;
        }
    }

    public final void update(int dt) {
        moveView(dt, false);
    }

    /**
     * Scans every slot below objectTotal, skipping nulls. It returns the category of the first
     * object whose cellIndex is that cell and stores its slot in selectedIndex. Otherwise it
     * returns 0 with selectedIndex -1, and it makes no search when the flag is false.
     */
    public final byte findObjectAt(int col, int row, boolean includePlayer) {
        int pos = row * mapColumns + col;
        selectedIndex = -1;
        if (includePlayer) {
            for (byte i = 0; i < objectTotal; i++) {
                if (objects[i] != null && objects[i].cellIndex == pos) {
                    selectedIndex = i;
                    return objects[i].category;
                }
            }
        } else {
            return 0;
        }
        return 0;
    }

    // reads a value of the given bit width at a bit offset of the packed data
    public final void unpackBits(int bits, int offset, byte[] data, int i, byte[] out) {
        // Bits are taken most significant first. shift is the first bit's position from the low
        // end of its byte, and bitsToRead is the right shift that brings the last bit to 0. For
        // example, bits = 3 at offset 2 gives shift 5 and a right shift of 3, masked with 7.
        int shift = 7 - (offset & 7);
        int bitsToRead = shift - bits + 1;
        if (bitsToRead >= 0) {
            out[i] = (byte)((data[offset >> 3] >> bitsToRead) & ((1 << bits) - 1));
        } else {
            // A negative value means the field runs into the next byte. For example, bits = 5 at
            // offset 6 takes this byte's low 2 bits moved up 3, plus the next byte's top 3. Widths
            // of 1 to 8 touch at most two bytes, and the masks drop sign bits copied by >>.
            bitsToRead = -bitsToRead;
            out[i] = (byte)((data[offset >> 3] & ((1 << (bits - bitsToRead)) - 1)) << bitsToRead);
            out[i] |= (byte)((data[(offset >> 3) + 1] >> (8 - bitsToRead)) & ((1 << bitsToRead) - 1));
        }
    }

    public final void readLayer(byte[] aout) {
        try{
            int layerBytes;
            
            byte bits = reader.readByte();
            // Rounds the bit count up to bytes. For example, 5 bits over a 10 x 8 map is 400 bits,
            // so (400 - 1) / 8 + 1 = 50 bytes; a width of 0 still gives one byte.
            layerBytes = (bits * mapColumns * mapRows - 1) / 8 + 1;
            if (aout != null) {
                byte[] packed = new byte[layerBytes];

                GameCanvas.readFully(reader, packed, 0, layerBytes);

                int out_pos = 0;
                int i = 0;
                while (out_pos < aout.length) {
                    unpackBits(bits, i, packed, out_pos, aout);
                    out_pos++;
                    i += bits;
                }
            } else {
                GameCanvas.skipFully(reader, layerBytes);
            }
        } catch (IOException x) {}
    }

    /**
     * Each stored map holds unsigned column and row counts, three packed layers, an unsigned
     * object count, then two bytes per object (cell index, type). Only the wanted map allocates
     * arrays and builds objects.
     */
    public final void readLevel(int mapNumber) {
        try{
            int byteObjectSize;

            // maps are stored one after another; skip those before the wanted one
            for (int s = 0; s <= mapNumber; s++) {
                mapColumns = reader.readByte() & 0xff; 
                mapRows = reader.readByte() & 0xff;

                if (s == mapNumber) {
                    tileIds = new byte[mapColumns * mapRows];
                    tileLayer = new byte[mapColumns * mapRows];
                    tileFlags = new byte[mapColumns * mapRows];

                    readLayer(tileIds);
                    readLayer(tileLayer);
                    readLayer(tileFlags);
                } else {
                    readLayer(null);
                    readLayer(null);
                    readLayer(null);
                }

                byteObjectSize = reader.readByte() & 0xff;

                // If the wanted map lists no objects, objects and objectTotal keep their earlier
                // values.
                if (s == mapNumber && byteObjectSize > 0) {
                    if (s == 0) {
                        objectTotal = (byte)(byteObjectSize - 1);
                    } else {
                        objectTotal = (byte)byteObjectSize;
                    }

                    objectCount = 0;
                    objects = new MapObject[objectTotal];
                }

                for (int i = 0; i < byteObjectSize; i++) {
                    byte index = reader.readByte();
                    // The index is one unsigned byte, so objects can sit only in the first 256
                    // cells. With 10 columns, index 37 is column 7, row 3.
                    byte col = (byte)((index & 0xff) % mapColumns);
                    byte row = (byte)((index & 0xff) / mapColumns);
                    byte type = reader.readByte();
                    
                    if (s == mapNumber) {
                        switch (type) {
                            case 0:
                                // Type 0 places gameWorld here only while LevelScene.savedTileY is
                                // -1 and never becomes a MapObject.
                                if (LevelScene.savedTileY == -1) {
                                    GameCanvas.gameWorld.placeAt(col, row, true);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                // Types 6, 9 and values outside 1 to 17 match no case and are
                                // dropped.
                                int category = MapObject.PROP;

                                if (type == 15) {
                                    category = MapObject.BONUS;
                                    LevelScene.bonusTotal++;
                                }

                                if (tileImages.length <= type - 1) {
                                    System.out.println("PROB OBJ IMG:" + type);
                                }

                                if (tileRects.length <= (type - 1) * 4 + 3) {
                                    System.out.println("PROB OBJ IMG:" + type);
                                }

                                // Type t uses image slot t - 1 and rect entries (t - 1) * 4 to (t
                                // - 1) * 4 + 3, so type 3 reads slot 2 and entries 8 to 11.
                                objects[objectCount++] = new MapObject(col, row,
                                    type, category,
                                    tileImages[type - 1], 
                                    tileRects[MapObject.LEFT + (type - 1) * 4], 
                                    tileRects[MapObject.TOP + (type - 1) * 4], 
                                    tileRects[MapObject.WIDTH + (type - 1) * 4], 
                                    tileRects[MapObject.HEIGHT + (type - 1) * 4]);
                                break;
                        }
                    }
                }
            }

            parents = new byte[objectTotal + 1];
            int i;
            for (i = 0; i < parents.length - 1; i++) {
                parents[i] = (byte)i;
            }
            parents[i] = -1;

            // This is GameCanvas's shared reader, taken in load. It is rewound, and this map drops
            // its reference.
            reader.rewind();
            reader = null;
            System.gc();
        } catch (IOException x) {}
    }

    /**
     * Returns false only when one of its own two header reads throws, since readLevel swallows its
     * errors. The second byte is read and ignored.
     */
    public final boolean load(int mapNumber) {
        try{
            reader = GameCanvas.reader;
            animations = new AnimatedSprite[reader.readByte() & 0xff];

            reader.readByte();

            readLevel(mapNumber);

            int animResList[] = 
                    new int[] {ResourceIds.tileSet0, ResourceIds.tileSet1, 
                ResourceIds.tileSet2, ResourceIds.tileSet3};

            // Builds one sprite per distinct tile id, where -1 means none. An id indexes both
            // animResList and animations, so it must be 0 to 3 and below the slot count.
            for (int i = 0; i < mapColumns * mapRows; i++) {
                byte id = tileIds[i];
                if (id == -1 || animations[id] != null) {
                    continue;
                }
                animations[id] = new AnimatedSprite(null, animResList[id], 
                                                    tileWidth, tileHeight);
            }

            updateBounds();
            tileGraphics = new Image[imageCacheSize];

            int animIndex = 0;
            // The map number picks the sheet to pre-render. The map must contain a tile with that
            // id, or the slot read below is still null.
            switch (mapNumber) {
                case 4:
                case 12:
                    animIndex = 2;
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                    animIndex = 1;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    animIndex = 3;
                    break;
                case 0:
                default:
                    animIndex = 0;
                    break;
            }

            int totalFrames = animations[animIndex].frameCount;

            // pre-render every frame of the tile set into its own image
            for (int s = 0; s < totalFrames; s++) {
                // Frame s lands in slot s, so tileLayer values are frame numbers of this sheet.
                // mode is still 0, so each frame is drawn through drawClipped.
                tileGraphics[s] = Image.createImage(tileWidth, tileHeight);

                Graphics g = tileGraphics[s].getGraphics();
                animations[animIndex].originX = 0;
                animations[animIndex].originY = 0;        
                animations[animIndex].setFrame(s);        
                animations[animIndex].paint(g);
            }
            animations[animIndex].dispose();
            animations[animIndex] = null;
        } catch (IOException x) {
            return false;
        }

        return true;
    }

    /**
     * A map wider than the view scrolls from -(map width - view width) to 0. A narrower map is
     * fixed at half the spare width (<< 15 halves it). For a 240-pixel view, 20 columns give
     * minViewX = -240 << 16, and 8 columns pin both limits at 24 << 16.
     */
    public final void updateBounds() {
        int fullMapWidth = tileWidth * mapColumns;
        if (GameCanvas.viewWidth < fullMapWidth) {
            maxViewX = 0;
            minViewX = -fullMapWidth + GameCanvas.viewWidth;
            minViewX <<= 16;
        } else {
            maxViewX = GameCanvas.viewWidth - fullMapWidth;
            maxViewX <<= 15;
            minViewX = maxViewX;
        }
        int fullMapHeight = tileHeight * mapRows;
        if (GameCanvas.viewHeight < fullMapHeight) {
            maxViewY = 0;
            minViewY = -fullMapHeight + GameCanvas.viewHeight;
            minViewY <<= 16;
        } else {
            maxViewY = GameCanvas.viewHeight - fullMapHeight;
            maxViewY <<= 15;
            minViewY = maxViewY;
        }
    }
}
