/*
 * Represents one object on the tile map: its cell, a 16.16 fixed-point pixel position, a rectangle
 * of its image and a movement state. A move method asks canEnter whether the neighbouring cell is
 * free. If it is, the method sets a target and a halfway mark. step then advances the position,
 * switching the cell at the halfway mark and stopping on the target. paint turns the position into
 * screen pixels through the map's scroll offset and draws the rectangle with AnimatedSprite's
 * helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapObject {
    public byte cellX;
    public byte cellY;
    public short cellIndex;
    public int xFixed;
    public int yFixed;

    public static final int STEP = 112 << 16; // movement speed, 16.16 fixed point

    public static final int STOP = -1;

    public static final byte NONE = 0;
    public static final byte PROP = 11;
    public static final byte BONUS = 15;

    public byte type;
    public byte category;

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int WIDTH = 2;
    public static final int HEIGHT = 3;
    /**
     * These are bytes, so source values above 127 turn negative when cast.
     */
    public byte srcX;
    public byte srcY;
    public byte width;
    public byte height;

    public static final int IDLE = 0;
    public static final int MOVING_LEFT = 1;
    public static final int MOVING_RIGHT = 2;
    public static final int MOVING_UP = 3;
    public static final int MOVING_DOWN = 4;

    public byte moveState;
    public int moveSpeedX, moveSpeedY;
    /**
     * targetFixed is where the current move ends. stopPos is the halfway coordinate at which the
     * cell changes, or STOP once that has happened.
     */
    public int targetFixed;
    public int stopPos;

    public byte animated;
    
    public int renderMode;
    public Image image;
    public byte yOffset;

    public MapObject(int mx, int my, int mtype, 
            int category, Image image, int srcX, int srcY, 
            int sprW, int sprH) {
        this.cellX = (byte)mx;
        this.cellY = (byte)my;
        this.type = (byte)mtype;
        this.category = (byte)category;

        cellIndex = (short)(mx + my * TileMap.mapColumns);
        // Shifting left by 16 gives 16.16 fixed point. Cell (3, 2) with 24-pixel tiles gives
        // xFixed = 72 << 16 and yFixed = 48 << 16.
        xFixed = (cellX * TileMap.tileWidth) << 16;
        yFixed = (cellY * TileMap.tileHeight) << 16;

        this.image = image;
        this.srcX = (byte)srcX;
        this.srcY = (byte)srcY;
        this.width = (byte)sprW;
        this.height = (byte)sprH;

        moveState = IDLE;
        moveSpeedY = STEP;
        moveSpeedX = STEP;

        // step moves only objects whose animated is 1, and the constructor sets that for BONUS
        // objects alone.
        if (this.category == BONUS) {
            animated = 1;
        } else {
            animated = 0;
        }

        renderMode = Sprite.TRANS_NONE;

        if (mtype == 1) {
            yOffset = 7;
        } else if (mtype == 14) {
            yOffset = -10;
        } 
    }

    /**
     * The step is speed * dt / 1024, so at STEP (112 pixels) dt = 64 moves 7 pixels. The product
     * stays within int only while dt is at most 292.
     */
    public final void step(int dt) {
        int step;
        switch (animated) {
            case 0:
                return;
            case 1:
                if (moveState != IDLE) {
                    switch (moveState) {
                        case MOVING_LEFT:
                            step = moveSpeedX * dt / 1024;
                            xFixed -= step;
                            // the cell changes once the object has passed half of it
                            if (stopPos != MapObject.STOP && xFixed <= stopPos) {
                                // Setting STOP makes the cell change happen once per move. If one
                                // step passes both the halfway mark and the target, the cell still
                                // updates before the snap below.
                                stopPos = MapObject.STOP;
                                cellX--;
                                cellIndex--;
                            }
                            if (xFixed <= targetFixed) {
                                xFixed = targetFixed;
                                moveState = MapObject.IDLE;
                                return;
                            }
                            break;
                        case MOVING_RIGHT:
                            step = moveSpeedX * dt / 1024;
                            xFixed += step;
                            if (stopPos != MapObject.STOP && xFixed >= stopPos) {
                                stopPos = MapObject.STOP;
                                cellX++;
                                cellIndex++;
                            }
                            if (xFixed >= targetFixed) {
                                xFixed = targetFixed;
                                moveState = MapObject.IDLE;
                                return;
                            }
                            break;
                        case MOVING_UP:
                            step = moveSpeedY * dt / 1024;
                            yFixed -= step;
                            if (stopPos != MapObject.STOP && yFixed <= stopPos) {
                                stopPos = MapObject.STOP;
                                cellY--;
                                cellIndex -= TileMap.mapColumns;
                            }
                            if (yFixed <= targetFixed) {
                                yFixed = targetFixed;
                                moveState = MapObject.IDLE;
                                return;
                            }
                            break;
                        case MOVING_DOWN:
                            step = moveSpeedY * dt / 1024;
                            yFixed += step;
                            if (stopPos != MapObject.STOP && yFixed >= stopPos) {
                                stopPos = MapObject.STOP;
                                cellY++;
                                cellIndex += TileMap.mapColumns;
                            }
                            if (yFixed >= targetFixed) {
                                yFixed = targetFixed;
                                moveState = MapObject.IDLE;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        int x, y;

        // Addition binds before the shift, so position plus scroll is converted to pixels
        // together. The last term centres the image in the tile: a 20-pixel-wide image on a
        // 24-pixel tile moves 2 pixels right.
        x = GameCanvas.viewX + (xFixed + TileMap.scrollX >> 16) + 
                (TileMap.tileWidth - width >> 1);

        // The image sits on the tile's bottom edge and is then moved by yOffset. A 30-pixel-tall
        // image on a 24-pixel tile starts 6 pixels above the tile.
        y = GameCanvas.viewY + (yFixed + TileMap.scrollY >> 16) + 
                TileMap.tileHeight - height + yOffset;

        if (x <= GameCanvas.viewX - width || 
                x >= GameCanvas.viewX + GameCanvas.viewWidth || 
                y <= GameCanvas.viewY - height || 
                y >= GameCanvas.viewY + GameCanvas.viewHeight) {
            return;
        }

        if (image == null) return;
        // renderMode starts as Sprite.TRANS_NONE, which is 0, so a new object draws through
        // drawClipped.
        switch(renderMode){
            case 0:
                AnimatedSprite.drawClipped(g, image, x, y, srcX, srcY, 
                                           width, height);
                break;
            case 1:
                AnimatedSprite.drawFlipped(g, image, x, y, srcX, srcY, 
                                    width, height);
                break;
            case 2:
                AnimatedSprite.drawRotated(g, image, x, y, srcX, srcY, 
                                           width, height);
                break;
            default:
                break;
        }
    }


    public final void setCell(int col, int row) {
        cellX = (byte)col;
        cellY = (byte)row;
        xFixed = (cellX * TileMap.tileWidth) << 16;
        yFixed = (cellY * TileMap.tileHeight) << 16;
        cellIndex = (short)(cellX + cellY * TileMap.mapColumns);
    }

    /**
     * Entry is refused while this object moves, when the cell's flag is anything but 0 or 31, or
     * when findObjectAt reports a non-zero category there. Objects built by TileMap.readLevel are
     * PROP or BONUS, both non-zero, so any of them blocks.
     */
    public final boolean canEnter(byte col, byte row, short pos) {
        if (moveState != IDLE) {
            return false;
        }

        if ((GameCanvas.tileMap.tileFlags[pos] != 0 && 
                GameCanvas.tileMap.tileFlags[pos] != 31) || 
                GameCanvas.tileMap.findObjectAt(col, row, true) != MapObject.NONE) {
            return false;
        }
        return true;
    }

    public final boolean moveUp() {
        // At the top row the byte cast gives -1, which the row < 0 test rejects.
        byte row = (byte)(cellY - 1);
        short pos = (short)(cellIndex - TileMap.mapColumns);
        if (row < 0 || !canEnter(cellX, row, pos))
            return false;
        moveState = MOVING_UP;
        targetFixed = (row * TileMap.tileHeight) << 16;
        // tileHeight << 15 is half a tile in 16.16. Moving up from row 3 with 24-pixel tiles sets
        // targetFixed to 48 << 16 and stopPos to 60 << 16, so cellY becomes 2 at pixel 60.
        stopPos = targetFixed + (TileMap.tileHeight << 15);
        return true;
    }

    public final boolean moveDown() {
        byte row = (byte)(cellY + 1);
        short pos = (short)(cellIndex + TileMap.mapColumns);
        if (row >= TileMap.mapRows || !canEnter(cellX, row, pos))
            return false;
        moveState = MOVING_DOWN;
        targetFixed = (row * TileMap.tileHeight) << 16;
        stopPos = targetFixed - (TileMap.tileHeight << 15);
        return true;
    }

    public final boolean moveLeft() {
        byte col = (byte)(cellX - 1);
        short pos = (short)(cellIndex - 1);
        if (col < 0 || !canEnter(col, cellY, pos))
            return false;
        moveState = MOVING_LEFT;
        targetFixed = (col * TileMap.tileWidth) << 16;
        stopPos = targetFixed + (TileMap.tileWidth << 15);
        return true;
    }

    public final boolean moveRight() {
        byte col = (byte)(cellX + 1);
        short pos = (short)(cellIndex + 1);
        if (col >= TileMap.mapColumns || !canEnter(col, cellY, pos))
            return false;
        moveState = MOVING_RIGHT;
        targetFixed = (col * TileMap.tileWidth) << 16;
        // In every direction the halfway mark sits half a tile before the target along the
        // direction of travel.
        stopPos = targetFixed - (TileMap.tileWidth << 15);
        return true;
    } 
}
