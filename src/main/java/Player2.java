/*
 * Moves one player sprite across a tile grid in 16.16 fixed point and paints it. Each frame,
 * update(elapsed) first waits out a timed bump or pause. It then either runs one of four diagonal
 * jump legs between fixed cells, or picks a direction from a queued path, a target tile or the key
 * flags, tests the next tile and any object on it, and slides toward it. Halfway through a slide
 * the tile coordinates switch, with releaseLock on the old tile and lockSlot on the new one, and
 * handleTileEvent runs on arrival. Most movement state is static and shared with GameCanvas,
 * TileMap and LevelScene, and draw reads what update left behind.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {

    /**
     * Jump leg in progress, 0 when none: 1 rises up-left and 2 up-right from the lower row to the
     * upper row, 3 drops down-left and 4 down-right back to the lower row. update handles a
     * nonzero phase before any walking.
     */
    public byte     phase;
    /**
     * Set when a jump should start as soon as decideMove reaches its target tile; cleared there or
     * by placeAt.
     */
    public boolean  pendingStep;
    /**
     * Columns of the four jump cells; each leg spans 4 columns (4 to 0, 8 to 12, 12 to 8, 0 to 4).
     */
    public static byte leftX  = 0, midLeftX  = 4, midRightX = 8, rightX = 12;
    /**
     * The mid-left and mid-right jump cells sit on lowerRow, the left and right ones on upperRow.
     */
    public static byte upperRow = 4, lowerRow = 8;
    /**
     * Lift of -6 pixels in 16.16, added to posY when a jump starts so the sprite begins the leg 6
     * pixels above its cell.
     */
    public static int     jumpOffset  = -6 << 16;
    /**
     * Score divided by 100 for the room message, e.g. a score of 1234 shows as 12.
     */
    public static       int       scoreDisplay = 0;

    // positions are 16.16 fixed point
    public int      posX;
    
    /**
     * posX and posY hold the top-left corner of the current cell shifted by 16 while standing,
     * e.g. column 3 with tiles 16 pixels wide is 48 << 16.
     */
    public int      posY;
    /**
     * End coordinate of the current slide on its axis (x for moves 1 and 2, y for 3 and 4);
     * reaching it ends the slide.
     */
    public int      targetPos;
    /**
     * Halfway coordinate where tileX/tileY switch to the destination cell; set to -1 once crossed
     * so the switch happens once per slide.
     */
    public int      stopPos;
    /**
     * Sprite mode handed to paint: walking sets 1 only when facing left, and jump legs 1 and 3 set
     * 1.
     */
    public int      frameFlag;
    /**
     * Time of the last animation step; a step happens only once currentTime is at least 120 past
     * it.
     */
    public static long      lastSpriteTick;
    /**
     * Clock read for animation timing and stored into missTime and pieceTime; this class only
     * zeroes it in the constructor.
     */
    public static long      currentTime;
    /**
     * Row-major cell index, tileX + tileY * mapColumns, used to index tileFlags and tileLayer.
     */
    public short    tileIndex;
    /**
     * Pixels per 1024 elapsed units in 16.16; each frame moves speed * elapsed / 1024, e.g. 84 <<
     * 16 with elapsed 32 moves 172032, which is 2.625 pixels. The int product must fit, which at
     * 84 << 16 holds for elapsed up to 390.
     */
    public static int      speedX;
    public static int      speedY;
    /**
     * moveDir is the direction requested this frame: 1 left, 2 right, 3 up, 4 down, 0 none.
     * frameIndex picks the sheet in GameCanvas.sprites.
     */
    public static byte   moveDir, frameIndex;
    /**
     * facing uses the same direction codes; tileX/tileY are the current cell; animTick is the
     * frame within the sheet; moveMode is the direction of the slide in progress, 0 when standing.
     */
    public static byte   facing, tileX, tileY, animTick, moveMode;
    /**
     * Culling margins: draw skips painting once the sprite lies this far left of or above the
     * view; the constructor sets them to the sprite size.
     */
    public byte   offsetX, offsetY;
    /**
     * Screen position computed by the last draw call.
     */
    public int    screenX;
    public int    screenY;
    /**
     * Cell index that decideMove walks toward, or -1 for none.
     */
    public short  targetTile;
    public byte   auxFlag;
    /**
     * bouncing and stateTimer time a 150-unit bump after walking into tile type 30; waiting times
     * a 250-unit pause started on tile code 33.
     */
    public static boolean   bouncing = false;
    public static long  stateTimer;
    public static boolean         waiting  = false;
    /**
     * Next entry of pathData to consume; -1 once the path is exhausted or when none was set.
     */
    public int   pathIndex = -1;
    /**
     * While true the path is held: advancePath reports a move in hand without consuming an entry.
     * This class only ever sets it to true.
     */
    public boolean           pathReady = true;
    /**
     * Direction bytes with the same codes as moveDir, played back one per step.
     */
    private byte []          pathData = null;
    private int  pathLength = 0;

    /**
     * Starts at cell (0,0) with reset applied, both speeds at 84 pixels per 1024 elapsed units, no
     * target, no jump and the animation clock zeroed.
     */
    public Player2() {
        placeAt(0, 0, true);
        speedY = 84 << 16;
        speedX = 84 << 16;
        offsetX    = GameCanvas.spriteWidth;
        offsetY    = GameCanvas.spriteHeight;
        targetTile = -1;
        auxFlag    = 0;
        phase      = 0;
        lastSpriteTick = 0L;
        currentTime    = 0L;
    }

    /**
     * Keeps both axes equal, so a jump leg moves diagonally; legs test only posX for landing and
     * placeAt then snaps posY to the landing cell.
     */
    public final void setSpeed(int speed) {
        speedX = speedY = speed << 16;
    }

    /**
     * Standing pose facing down (4): stepFrame(0,4) steps animTick once, then animTick is set to 1
     * and updateAnimFrame picks sheet 1.
     */
    public final void reset() {
        stepFrame((byte) 0, 4);
        facing = 4;
        animTick = 1;
        frameFlag     = 0;
        updateAnimFrame();
    }

    /**
     * Snaps to the top-left of a cell and drops any slide, e.g. cell (4, 8) on a 20-column map
     * gives tileIndex 164 and posX (4 * tileWidth) << 16. The target tile and the path are left
     * alone.
     */
    public final void placeAt(int cellX, int cellY, boolean resetState) {
        tileX = (byte) cellX;
        tileY = (byte) cellY;
        posX  = (tileX * TileMap.tileWidth) << 16;
        posY  = (tileY * TileMap.tileHeight) << 16;
        tileIndex = (short) (tileX + tileY * TileMap.mapColumns);
        if (resetState) reset();
        moveMode = 0;
        moveDir  = 0;
        pendingStep = false;
    }

    /**
     * Stores the target as a row-major index; decideMove splits it back with % and / mapColumns.
     */
    public final void setTarget(int col, int row) {
        targetTile = (short) (col + row * TileMap.mapColumns);
    }

    /**
     * Starts playback at the first entry; pathReady is set, so nothing is consumed until it is
     * cleared.
     */
    public final void setPath(byte[] data, int length) {
        pathIndex  = 0;
        pathLength = length;
        pathData   = data;
        pathReady  = true;
    }

    /**
     * Returns false only when there is no usable path, so update falls back to decideMove; true
     * means the path owns moveDir this frame.
     */
    private boolean advancePath() {
        if (pathIndex == -1 || pathData == null || pathLength == 0) return false;
        // Mid-slide or held, keep the current moveDir and consume nothing, so one entry drives
        // exactly one cell.
        if (moveMode != 0 || pathReady) return true;
        moveDir = pathData[pathIndex];
        // After the last entry pathIndex becomes -1, so the next call returns false.
        if (++pathIndex >= pathLength) pathIndex = -1;
        return true;
    }

    /**
     * Sets moveDir from a target tile when one is set, otherwise from the key flags, and may start
     * a jump leg instead of a walk. Target mode closes the column gap before the row gap, e.g.
     * from (3, 8) toward (4, 4) it moves right once and then up four times.
     */
    public final void decideMove() {
        if (targetTile != -1) {
            // A new direction is chosen only between slides.
            if (moveMode != 0) return;
            byte col = (byte) (targetTile % TileMap.mapColumns);
            byte row = (byte) (targetTile / TileMap.mapColumns);
            if      (col < tileX) moveDir = 1;
            else if (col > tileX) moveDir = 2;
            else if (row < tileY) moveDir = 3;
            else if (row > tileY) moveDir = 4;
            else {
                // Target reached: stop, and start the jump queued by pendingStep if standing on
                // one of the four jump cells.
                targetTile = -1;
                moveDir   = 0;
                if (pendingStep) {
                    pendingStep  = false;
                    if (tileX == midLeftX && tileY == lowerRow) {
                        facing = 3; phase = 1;
                        placeAt(midLeftX, lowerRow, false);
                        // placeAt clears pendingStep and moveMode and resets posY to the cell, so
                        // the lift has to be added after it.
                        posY += jumpOffset; return;
                    }
                    if (tileX == midRightX && tileY == lowerRow) {
                        facing = 3; phase = 2;
                        placeAt(midRightX, lowerRow, false);
                        posY += jumpOffset; return;
                    }
                    if (tileX == rightX && tileY == upperRow) {
                        facing = 4; phase = 3;
                        placeAt(rightX, upperRow, false);
                        posY += jumpOffset; return;
                    }
                    if (tileX == leftX && tileY == upperRow) {
                        facing = 4; phase = 4;
                        placeAt(leftX, upperRow, false);
                        posY += jumpOffset; return;
                    }
                }
            }
            return;
        }
        // Key priority is left, right, up, down; with no key moveDir is 0.
        if (GameCanvas.keyLeft) {
            moveDir = 1;
        } else {
            if (GameCanvas.keyRight) {
                moveDir = 2;
            } else {
                if (GameCanvas.keyUp || GameCanvas.keyUpAlt) {
                    // In gameState 4, up on the lower row at column 3 or 9 walks onto the
                    // neighbouring jump cell via setTarget and pendingStep, and up on the jump
                    // cell itself starts the rising leg at once.
                    if (GameCanvas.gameState == 4 && moveMode == 0) {
                        if (tileX == midLeftX - 1 && tileY == lowerRow) {
                            setTarget(midLeftX, lowerRow); pendingStep = true;
                        } else if (tileX == midLeftX && tileY == lowerRow) {
                            phase = 1; placeAt(midLeftX, lowerRow, false);
                            posY += jumpOffset; return;
                        } else if (tileX == midRightX + 1 && tileY == lowerRow) {
                            setTarget(midRightX, lowerRow); pendingStep = true;
                        } else if (tileX == midRightX && tileY == lowerRow) {
                            phase = 2; placeAt(midRightX, lowerRow, false);
                            posY += jumpOffset; return;
                        }
                    }
                    // Reached also after setTarget, so moveDir is 3 for this frame; from the next
                    // frame the target drives movement.
                    moveDir = 3;
                } else {
                    if (GameCanvas.keyDown || GameCanvas.keyDownAlt) {
                        // Down on the upper row mirrors this for the falling legs: columns 11 and
                        // 1 walk onto cells 12 and 0, and those cells jump at once.
                        if (GameCanvas.gameState == 4 && moveMode == 0) {
                            if (tileX == rightX - 1 && tileY == upperRow) {
                                setTarget(rightX, upperRow); pendingStep = true;
                            } else if (tileX == rightX && tileY == upperRow) {
                                phase = 3; placeAt(rightX, upperRow, false);
                                posY += jumpOffset; return;
                            } else if (tileX == leftX + 1 && tileY == upperRow) {
                                setTarget(leftX, upperRow); pendingStep = true;
                            } else if (tileX == leftX && tileY == upperRow) {
                                phase = 4; placeAt(leftX, upperRow, false);
                                posY += jumpOffset; return;
                            }
                        }
                        moveDir = 4;
                    } else {
                        moveDir = 0;
                    }
                }
            }
        }
    }

    /**
     * Advances one frame by elapsed; does nothing while input is blocked or a message is shown.
     */
    public final void update(int elapsed) {
        if (GameCanvas.inputBlocked || GameCanvas.messageShown) return;
        // The bump nudged the sprite 5 pixels (3 vertically) toward the blocked tile; once 150
        // units have passed it is moved back and walking resumes in this same frame.
        if (bouncing) {
            stateTimer += elapsed;
            if (stateTimer < 150L) return;
            bouncing = false;
            switch (facing) {
                case 1: posX += 5 << 16; break;
                case 2: posX -= 5 << 16; break;
                case 3: posY += 3 << 16; break;
                case 4: posY -= 3 << 16; break;
            }
            animTick = 1;
        } else if (waiting) {
            stateTimer += elapsed;
            if (stateTimer < 250L) return;
            waiting = false;
            animTick = 2;
        }
        // A jump leg replaces walking for the whole frame. Each leg stops when posX crosses the
        // landing column, then placeAt snaps both axes to the landing cell.
        if (phase != 0) {
            switch (phase) {
                case 1:
                    facing = 1; updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                    posX -= speedX * elapsed / 1024;
                    posY -= speedY * elapsed / 1024;
                    if (posX <= (leftX * TileMap.tileWidth << 16)) {
                        // Rising legs land facing up without reset, keeping the current animation.
                        facing = 3; placeAt(leftX, upperRow, false);
                        phase = 0; updateAnimFrame();
                    }
                    break;
                case 2:
                    facing = 2; updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                    posX += speedX * elapsed / 1024;
                    posY -= speedY * elapsed / 1024;
                    if (posX >= (rightX * TileMap.tileWidth << 16)) {
                        facing = 3; placeAt(rightX, upperRow, false);
                        phase = 0; updateAnimFrame();
                    }
                    break;
                case 3:
                    facing = 1; updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                    posX -= speedX * elapsed / 1024;
                    posY += speedY * elapsed / 1024;
                    if (posX <= (midRightX * TileMap.tileWidth << 16)) {
                        // Falling legs land with placeAt(..., true), whose reset turns the sprite
                        // to face down.
                        placeAt(midRightX, lowerRow, true);
                        phase = 0;
                    }
                    break;
                case 4:
                    facing = 2; updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                    posX += speedX * elapsed / 1024;
                    posY += speedY * elapsed / 1024;
                    if (posX >= (midLeftX * TileMap.tileWidth << 16)) {
                        placeAt(midLeftX, lowerRow, true);
                        phase = 0;
                    }
                    break;
            }
            // Mid-leg the flag follows the leg direction (1 for the leftward legs 1 and 3); after
            // landing it is 0 only when facing right.
            if (phase != 0) {
                frameFlag = (phase == 1 || phase == 3) ? 1 : 0;
            } else {
                frameFlag = (facing == 2) ? 0 : 1;
            }
            return;
        }
        // A path, when present, takes over moveDir; otherwise decideMove reads the target or the
        // keys.
        if (!advancePath()) decideMove();

        byte  nextX   = tileX;
        byte  nextY   = tileY;
        short nextTi  = tileIndex;
        int                    moved  = 0;
        // Work out the neighbouring cell and its index; moved stays 0 if the direction is not
        // allowed in the current moveMode.
        switch (moveDir) {
            case 1:
                // A move is accepted from rest or as a reversal of the slide in progress (e.g.
                // left while sliding right), never at right angles mid-slide.
                if (moveMode == 0 || moveMode == 2) {
                    nextX--; nextTi--; moved = 1;
                }
                break;
            case 2:
                if (moveMode == 0 || moveMode == 1) {
                    nextX++; nextTi++; moved = 1;
                }
                break;
            case 3:
                if (moveMode == 0 || moveMode == 4) {
                    nextY--; nextTi -= TileMap.mapColumns; moved = 1;
                }
                break;
            case 4:
                if (moveMode == 0 || moveMode == 3) {
                    nextY++; nextTi += TileMap.mapColumns; moved = 1;
                }
                break;
        }
        boolean canMove = true;
        if (moved != 0) {
            // In gameState 9 the sprite always faces down while walking. Facing and flag change
            // even if the move is then refused.
            if (GameCanvas.gameState == 9) facing = 4;
            else                   facing = moveDir;
            frameFlag = (facing == 1) ? 1 : 0;
            // Off-map neighbours are refused, leaving moveMode unchanged.
            if (nextX >= 0 && nextX < TileMap.mapColumns && nextY >= 0 && nextY < TileMap.mapRows) {
                // findObjectAt returning 15 marks a movable object on the cell, whose slot is then
                // in selectedIndex.
                byte targetX = GameCanvas.tileMap.findObjectAt(nextX, nextY, true);
                byte  objIdx =
                               GameCanvas.tileMap.selectedIndex;
                byte    tileType =
                                    GameCanvas.tileMap.tileFlags[nextTi];
                int hasObject = (targetX == 15) ? 1 : 0;
                // Tile type 30 never lets the player in; if it matches an unclaimed piece cell,
                // the piece is claimed, counted as an error, and the player bumps.
                if (tileType == 30) {
                    int slotFilled =
                                  0;
                    for (int i = 0; i < LevelScene.totalSlots; i++) {
                        if (LevelScene.pieceCell[i] == nextTi) {
                            if (!LevelScene.pieceFlag[i]) {
                                LevelScene.pieceFlag[i] = true;
                                slotFilled = 1;
                            }
                            break;
                        }
                    }
                    if (slotFilled != 0) {
                        GameCanvas.tileMap.tileLayer[nextTi] = (byte) LevelScene.tileBlockB;
                        GameCanvas.missFlash = true;
                        GameCanvas.missTime = currentTime;
                        GameCanvas.tutorialErrors++;
                        GameCanvas.triggerFlash(false);
                        // The twentieth error zeroes the score, clears levelDone and requests
                        // state 14.
                        if (GameCanvas.tutorialErrors >= 20) {
                            GameCanvas.gameScore = 0;
                            GameCanvas.levelDone = false;
                            GameCanvas.nextState = 14;
                        }
                        // Nudge toward the blocked tile; the bouncing branch at the top of update
                        // undoes it after 150 units.
                        switch (facing) {
                            case 1: posX -= 5 << 16; frameIndex = 2; break;
                            case 2: posX += 5 << 16; frameIndex = 2; break;
                            case 3: posY -= 3 << 16; frameIndex = 0; break;
                            case 4: posY += 3 << 16; frameIndex = 1; break;
                        }
                        bouncing = true;
                        stateTimer = 0L;
                        animTick   = 3;
                        return;
                    }
                } else if (hasObject != 0 || tileType != 1) {
                    switch (moveDir) {
                        case 1:
                            if (targetX == 15) canMove = GameCanvas.tileMap.objects[objIdx].moveLeft();
                            else if (hasObject != 0) canMove = false;
                            if (canMove) {
                                targetPos = (nextX * TileMap.tileWidth) << 16;
                                // stopPos is half a tile short of the destination, e.g. with
                                // 16-pixel tiles moving left into column 3, targetPos is 48 and
                                // stopPos 56 (both shifted by 16).
                                stopPos = targetPos + ((TileMap.tileWidth << 16) >> 1);
                            }
                            break;
                        case 2:
                            if (targetX == 15) canMove = GameCanvas.tileMap.objects[objIdx].moveRight();
                            else if (hasObject != 0) canMove = false;
                            if (canMove) {
                                targetPos = (nextX * TileMap.tileWidth) << 16;
                                stopPos = targetPos - ((TileMap.tileWidth << 16) >> 1);
                            }
                            break;
                        case 3:
                            if (targetX == 15) canMove = GameCanvas.tileMap.objects[objIdx].moveUp();
                            else if (hasObject != 0) canMove = false;
                            if (canMove) {
                                targetPos = (nextY * TileMap.tileHeight) << 16;
                                stopPos = targetPos + ((TileMap.tileHeight << 16) >> 1);
                            }
                            break;
                        case 4:
                            if (targetX == 15) canMove = GameCanvas.tileMap.objects[objIdx].moveDown();
                            else if (hasObject != 0) canMove = false;
                            if (canMove) {
                                targetPos = (nextY * TileMap.tileHeight) << 16;
                                stopPos = targetPos - ((TileMap.tileHeight << 16) >> 1);
                            }
                            break;
                    }
                    // moveMode changes only when canMove, so a refused push leaves the player
                    // standing.
                    if (canMove) moveMode = moveDir;
                }
            }
        }
        // Animate and advance the slide in progress.
        switch (moveMode) {
            case 0:
                if (GameCanvas.gameState == 9) {
                    // In gameState 9 standing pins animTick to 1.
                    stepFrame((byte) 1, 0);
                } else {
                    // Standing frame per facing (1 and 2 give 2, 3 gives 0, 4 gives 1); stepFrame
                    // with count 0 pins animTick to that value.
                    byte[] frames = new byte[4];
                    frames[0] = 2; frames[1] = 2; frames[3] = 1;
                    updateAnimFrame();
                    stepFrame(frames[facing - 1], 0);
                }
                break;
            case 1:
                if (GameCanvas.gameState == 9) {
                    // While sliding, animTick cycles over 0 to 3, one step per 120 units.
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                } else {
                    updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                }
                posX -= speedX * elapsed / 1024;
                // Crossing the halfway mark moves the logical cell: release the old tile, shift
                // tileX/tileIndex, then lock the new one; both calls read tileFlags at tileIndex,
                // so this order picks the right tile for each.
                if (stopPos != -1 && posX <= stopPos) {
                    releaseLock();
                    stopPos = -1;
                    tileX--; tileIndex--;
                    lockSlot();
                }
                // Arrival clamps to the exact cell edge so no overshoot carries into the next
                // move, then runs the tile's event.
                if (posX <= targetPos) {
                    posX = targetPos; moveMode = 0;
                    handleTileEvent();
                    return;
                }
                break;
            case 2:
                if (GameCanvas.gameState == 9) {
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                } else {
                    updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                }
                posX += speedX * elapsed / 1024;
                if (stopPos != -1 && posX >= stopPos) {
                    releaseLock();
                    stopPos = -1;
                    tileX++; tileIndex++;
                    lockSlot();
                }
                if (posX >= targetPos) {
                    posX = targetPos; moveMode = 0;
                    handleTileEvent();
                    return;
                }
                break;
            case 3:
                if (GameCanvas.gameState == 9) {
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                } else {
                    updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                }
                posY -= speedY * elapsed / 1024;
                if (stopPos != -1 && posY <= stopPos) {
                    releaseLock();
                    stopPos = -1;
                    tileY--; tileIndex -= TileMap.mapColumns;
                    lockSlot();
                }
                if (posY <= targetPos) {
                    posY = targetPos; moveMode = 0;
                    handleTileEvent();
                    return;
                }
                break;
            case 4:
                if (GameCanvas.gameState == 9) {
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                } else {
                    updateAnimFrame();
                    if (currentTime - lastSpriteTick >= 120L) {
                        lastSpriteTick = currentTime; stepFrame((byte) 0, 4);
                    }
                }
                posY += speedY * elapsed / 1024;
                if (stopPos != -1 && posY >= stopPos) {
                    releaseLock();
                    stopPos = -1;
                    tileY++; tileIndex += TileMap.mapColumns;
                    lockSlot();
                }
                if (posY >= targetPos) {
                    posY = targetPos; moveMode = 0;
                    handleTileEvent();
                }
                break;
        }
    }

    /**
     * Chooses the sheet from facing: 2 for sideways, 0 for up, 1 for down; any other facing keeps
     * the current sheet.
     */
    public final void updateAnimFrame() {
        switch (facing) {
            case 1:
            case 2: frameIndex = 2; break;
            case 3: frameIndex = 0; break;
            case 4: frameIndex = 1; break;
        }
    }

    /**
     * Advances animTick and wraps it into start to start+count-1, e.g. start 0, count 4 runs
     * 0,1,2,3,0; with count 0 every call sets it to start.
     */
    public final void stepFrame(byte start, int count) {
        animTick++;
        if (animTick >= start + count || animTick < start) animTick = start;
    }

    /**
     * Paints the current frame; in gameState 9 the sheet and frame follow gameWorld's path state
     * and LevelScene.exitPending instead of facing.
     */
    public final void draw(Graphics graphics) {
        boolean special = GameCanvas.gameState == 9;
        byte frame = frameIndex;
        if (special) {
            // While gameWorld walks a path, sheet 0 is used; otherwise sheet 1 unless an exit is
            // pending.
            if (GameCanvas.gameWorld.pathIndex != -1) frame = 0;
            else     frame = LevelScene.exitPending ? frameIndex : (byte) 1;
        }
        int frameWidth = GameCanvas.sprites[frame].frameWidth;
        int frameHeight = GameCanvas.sprites[frame].frameHeight;
        int mapOffsetX = TileMap.scrollX >> 16;
        int mapOffsetY = TileMap.scrollY >> 16;
        // Centre the frame horizontally on the cell, e.g. a tile 16 wide and a frame 24 wide shift
        // it 4 pixels left; then add the view origin and map scroll.
        screenX = GameCanvas.viewX + (posX >> 16) + ((TileMap.tileWidth - frameWidth) >> 1) + mapOffsetX;
        // The bottom of the frame sits 2 pixels above the cell's bottom edge.
        screenY = GameCanvas.viewY + (posY >> 16) + TileMap.tileHeight
                  - frameHeight + mapOffsetY - 2;
        // Skip painting when the frame lies outside the view, letting it hang off the left and top
        // by less than offsetX/offsetY.
        if (screenX <= GameCanvas.viewX - offsetX
            || screenX >= GameCanvas.viewX + GameCanvas.viewWidth
            || screenY <= GameCanvas.viewY - offsetY
            || screenY >= GameCanvas.viewY + GameCanvas.viewHeight)
            return;
        GameCanvas.sprites[frame].originX = screenX;
        GameCanvas.sprites[frame].originY = screenY;
        GameCanvas.sprites[frame].mode = frameFlag;
        if (special) {
            // Standing still in this mode alternates frames 4 and 5 with blinkOn.
            if (GameCanvas.gameWorld.pathIndex == -1 && !LevelScene.exitPending) {
                if (GameCanvas.blinkOn) GameCanvas.sprites[frame].setFrame(4);
                else            GameCanvas.sprites[frame].setFrame(5);
            } else {
                GameCanvas.sprites[frame].setFrame(animTick);
            }
        } else {
            GameCanvas.sprites[frame].setFrame(animTick);
        }
        GameCanvas.sprites[frame].paint(graphics);
    }

    /**
     * Delegates to ObjectIds.nextRandomInt.
     */
    public static final int nextRandomInt() {
        return ObjectIds.nextRandomInt();
    }

    /**
     * Undoes lockSlot for the cell being left: clears roomIndex and restores the side actor's
     * image and size.
     */
    public final void releaseLock() {
        byte tileCode;
        // Codes 20 and above are folded down by 10, so 23 and 13 address the same actor.
        if ((tileCode = GameCanvas.tileMap.tileFlags[tileIndex]) >= 20) tileCode -= 10;
        // Any code below 20 after folding clears roomIndex, plain floor included.
        if (tileCode < 20) GameCanvas.roomIndex = -1;
        // Only folded codes 10 to 17 and 19 have a side actor; sideActors is indexed by code minus
        // 10, e.g. 13 uses entry 3.
        if (tileCode == 18 || tileCode < 10 || tileCode > 19) return;
        MapObject actor;
        if ((actor = GameCanvas.sideActors[(byte) (tileCode - 10)]).image == GameCanvas.scenePosterB) {
            actor.image = GameCanvas.scenePosterA;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width  = 25;
            actor.height = 63;
        } else if (actor.image == GameCanvas.iconImage) {
            actor.image = GameCanvas.selectedTile;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width  = 39;
            actor.height = 70;
        }
    }

    /**
     * Called after the slide's cell change: sets roomIndex from the folded code of the new cell
     * and swaps its side actor to the other image.
     */
    public final void lockSlot() {
        byte tileCode;
        if ((tileCode = GameCanvas.tileMap.tileFlags[tileIndex]) >= 20) tileCode -= 10;
        switch (tileCode) {
            case 10: GameCanvas.roomIndex = 5; break;
            case 11: GameCanvas.roomIndex = 1; break;
            case 12: GameCanvas.roomIndex = 0; break;
            case 13: GameCanvas.roomIndex = 7; break;
            case 15: GameCanvas.roomIndex = 2; break;
            case 16: GameCanvas.roomIndex = 4; break;
            case 17: GameCanvas.roomIndex = 6; break;
            case 18: GameCanvas.roomIndex = 3; break;
            case 19: GameCanvas.roomIndex = 2; break;
        }
        // Same actor rule as releaseLock; code 14 sets no roomIndex but still swaps actor 4.
        if (tileCode == 18 || tileCode < 10 || tileCode > 19) return;
        MapObject actor;
        if ((actor = GameCanvas.sideActors[(byte) (tileCode - 10)]).image == GameCanvas.scenePosterA) {
            actor.image = GameCanvas.scenePosterB;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width  = 25;
            actor.height = 63;
        } else if (actor.image == GameCanvas.selectedTile) {
            actor.image = GameCanvas.iconImage;
            actor.srcX = 0;
            actor.srcY = 0;
            actor.width  = 70;
            actor.height = 70;
        }
    }

    public final void handleTileEvent() {
        // Uses the raw code, unlike the folded codes in releaseLock and lockSlot, so codes 20 to
        // 29 reach only the default branch and have no event.
        switch (GameCanvas.tileMap.tileFlags[tileIndex]) {
            case 10:
                GameCanvas.pendingScreen = 25;
                GameCanvas.setTitleFromIndex(25);
                GameCanvas.setupJuryMenu();
                // With events enabled a message is shown instead of the overlay; the template
                // depends on level, passes and retries.
                if (GameCanvas.eventsEnabled) {
                    String scoreText = null;
                    String weekText = null;
                    scoreDisplay = GameCanvas.score / 100;
                    if (GameCanvas.playerLevel > 10) {
                        weekText = "\u60a8\u5df2\u5b8c\u6210\u6e38\u620f\uff0c=\u8bf7\u91cd\u65b0\u5f00\u59cb";
                    } else if (GameCanvas.passes >= GameCanvas.maxPasses - 1 && !GameCanvas.finaleDone) {
                        weekText = "\u81ea$\u5468\u8d77\u516c\u5e03=\u60a8\u7684\u6e38\u620f. =\u60a8\u73b0\u5728\u7684\u5206\u6570\u4e3a $.";
                    } else if (GameCanvas.retries >= GameCanvas.maxRetries - 1 && !GameCanvas.finaleFlag) {
                        scoreText = "\u62ff\u5956\u91d1\u4e4b\u524d\uff0c=\u8bf7\u52aa\u529b\u8bad\u7ec3=\u60a8\u73b0\u5728\u7684\u5206\u6570\u4e3a $.";
                    } else {
                        scoreText = "\u8fdb\u5165\u8bc4\u5ba1\u5ba4\u4e4b\u524d\uff0c=\u8bf7\u52aa\u529b\u8bad\u7ec3";
                    }
                    String message;
                    if (scoreText != null) {
                        // Score templates get scoreDisplay only; week templates first get
                        // playerLevel through formatWeek, then scoreDisplay, then below level 10 a
                        // week text indexed by playerLevel - 1, which assumes playerLevel is at
                        // least 1.
                        message = ObjectIds.formatText(scoreText, null, scoreDisplay);
                    } else {
                        String withScore = ObjectIds.formatText(ObjectIds.formatWeek(weekText, GameCanvas.playerLevel), null, scoreDisplay);
                        if (GameCanvas.playerLevel < 10) {
                            message = ObjectIds.formatText(withScore, ObjectIds.weekTexts[GameCanvas.playerLevel - 1], -1);
                        } else {
                            message = withScore;
                        }
                    }
                    // messageShown also stops update until it is cleared.
                    GameCanvas.showWrapped(message, GameCanvas.viewWidth, GameCanvas.viewHeight * 3 / 5);
                    GameCanvas.messageShown = true;
                    GameCanvas.popupOpen    = true;
                    GameCanvas.overlayOn    = false;
                    return;
                }
                GameCanvas.overlayOn = true;
                return;
            // Cases 11 to 13 open a choice menu seeded with the matching tier value.
            case 11:
                GameCanvas.pendingScreen = 20;
                GameCanvas.setTitleFromIndex(20);
                GameCanvas.setChoiceMenu(GameCanvas.vocalTier);
                GameCanvas.overlayOn = true;
                return;
            case 12:
                GameCanvas.pendingScreen = 21;
                GameCanvas.setTitleFromIndex(21);
                GameCanvas.setChoiceMenu(GameCanvas.danceTier);
                GameCanvas.overlayOn = true;
                return;
            case 13:
                GameCanvas.pendingScreen = 22;
                GameCanvas.setTitleFromIndex(22);
                GameCanvas.setChoiceMenu(GameCanvas.sportsTier);
                GameCanvas.overlayOn = true;
                return;
            case 15:
            case 19:
                // Sets returnToMenu and asks for confirmation instead of leaving at once.
                GameCanvas.returnToMenu = true;
                GameCanvas.showMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u623f\u95f4\u003f", 0, 0);
                return;
            case 16:
                // A negative trainingTier keeps this room closed and shows a message instead.
                if (GameCanvas.trainingTier >= 0) {
                    GameCanvas.pendingScreen = 24;
                    GameCanvas.setTitleFromIndex(24);
                    GameCanvas.setChoiceMenu(GameCanvas.trainingTier);
                    GameCanvas.overlayOn = true;
                } else {
                    GameCanvas.showWrapped("\u8bad\u7ec3\u5ba4\u53ea\u6709\u4ece\u7b2c\u56db\u5468=\u5f00\u59cb\u624d\u5f00\u002e", GameCanvas.viewWidth - 5, GameCanvas.viewHeight * 4 / 5);
                    GameCanvas.popupOpen     = true;
                    GameCanvas.messageShown       = true;
                }
                return;
            case 17:
                if (GameCanvas.playerLevel > 10) {
                    GameCanvas.showWrapped("\u60a8\u5df2\u5b8c\u6210\u6e38\u620f", GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                    GameCanvas.dialogButtons = -1;
                    GameCanvas.messageShown = true;
                } else {
                    // A flagged character gets a trial step while retries stay below maxRetries -
                    // 1; nextState changes only when nextTrialStep returns something other than
                    // -1.
                    if (GameCanvas.isFlagged(GameCanvas.selectedChar)) {
                        if (GameCanvas.retries < GameCanvas.maxRetries - 1) {
                            GameCanvas.playTrial = true;
                            int next = GameCanvas.nextTrialStep();
                            if (next != -1) GameCanvas.nextState = next;
                        } else {
                            GameCanvas.showWrapped("\u672c\u5468\u60a8\u5df2\u7ecf\u5f97\u5230=\u8bc4\u59d4\u7684\u8bc4\u4f30\u4e86\u002e", GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                            GameCanvas.dialogButtons = -1;
                            GameCanvas.messageShown = true;
                        }
                    } else {
                        GameCanvas.showWrapped(ObjectIds.formatText("\u0024\u79bb\u5f00\u4e86\uff0c\u6ca1\u6709=\u673a\u4f1a\u518d\u8fdb\u5165\u8bc4\u5ba1\u4e86,=\u76f4\u63a5\u9886\u53d6\u5956\u91d1\u6216\u6362=\u89d2\u8272\u002e", GameCanvas.playerName, 0), GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                        GameCanvas.dialogButtons = -1;
                        GameCanvas.messageShown = true;
                    }
                }
                return;
            case 18:
                if (GameCanvas.playerLevel > 10) {
                    GameCanvas.showWrapped("\u60a8\u5df2\u7ecf\u5b8c\u6210\u6e38\u620f", GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                    GameCanvas.dialogButtons = -1;
                    GameCanvas.messageShown = true;
                } else {
                    // The prime step runs while passes remain and either retries are used up or
                    // the character is not flagged; otherwise one of two messages is shown.
                    if (GameCanvas.passes < GameCanvas.maxPasses - 1 && (GameCanvas.retries >= GameCanvas.maxRetries - 1 || !GameCanvas.isFlagged(GameCanvas.selectedChar))) {
                        GameCanvas.playPrime = true;
                        int next = GameCanvas.nextPrimeStep();
                        if (next != -1) GameCanvas.nextState = next;
                    } else {
                        if (GameCanvas.retries < GameCanvas.maxRetries - 1 && GameCanvas.isFlagged(GameCanvas.selectedChar)) {
                            GameCanvas.showWrapped("\u8fd8\u4e0d\u5230\u62ff\u5956\u91d1\u7684=\u65f6\u5019\u3002\u60a8\u8981\u5148\u901a\u8fc7=\u8bc4\u59d4\u3002", GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                            GameCanvas.dialogButtons = -1;
                            GameCanvas.messageShown = true;
                        } else {
                            GameCanvas.showWrapped("\u5956\u91d1\u5df2\u7ecf\u53d1\u8fc7\u4e86\u3002=\u5feb\u5728\u8bc4\u5ba1\u5ba4\u516c=\u5e03\u60a8\u7684\u6e38\u620f\u5206\u6570\u3002", GameCanvas.viewWidth * 4 / 5, GameCanvas.viewHeight * 4 / 5);
                            GameCanvas.dialogButtons = -1;
                            GameCanvas.messageShown = true;
                        }
                    }
                }
                return;
            // Blocks are updated by LevelScene on arrival.
            case 32: LevelScene.updateBlocks(); return;
            case 33:
                // Only with stamina left: spends all of it and starts the 250-unit pause with the
                // blink count set to 4.
                if (GameCanvas.stamina > 0) {
                    GameCanvas.stamina = 0;
                    waiting  = true;
                    stateTimer       = 0L;
                    frameIndex       = 2;
                    animTick         = 4;
                    LevelScene.blinkCount = 4;
                }
                return;
            default:
                // tile codes of 50 and above count down the pieces left on that tile
                if (GameCanvas.tileMap.tileFlags[tileIndex] >= 50 && GameCanvas.stamina < 3) {
                    // Look for an active slot already holding this tile; the tile counts down
                    // again only after that slot is inactive.
                    int activeIdx = 0;
                    while (activeIdx < LevelScene.slotCount) {
                        if (!LevelScene.pieceActive[activeIdx] || LevelScene.pieceTile[activeIdx] != tileIndex) activeIdx++;
                        else break;
                    }
                    if (activeIdx >= LevelScene.slotCount) {
                        GameCanvas.stamina++;
                        GameCanvas.triggerFlash(true);
                        // Show this tile's note from the pieceIndex table.
                        for (int index = 0; index < LevelScene.pieceIndex.length; index++) {
                            if (LevelScene.pieceIndex[index] == tileIndex) {
                                GameCanvas.tileMap.tileLayer[tileIndex] = LevelScene.pieceNote[index];
                                break;
                            }
                        }
                        GameCanvas.tileMap.tileFlags[tileIndex]--;
                        // Dropping below 50 clears the tile, e.g. 50 becomes 49 and then 0.
                        // levelDone is raised once nextCheckTime reaches totalNotes + slotCount.
                        if (GameCanvas.tileMap.tileFlags[tileIndex] < 50) {
                            GameCanvas.tileMap.tileFlags[tileIndex] = 0;
                            LevelScene.nextCheckTime++;
                            LevelScene.queueHead++;
                            if (LevelScene.nextCheckTime >= LevelScene.totalNotes + LevelScene.slotCount) {
                                GameCanvas.levelDone = true;
                                GameCanvas.levelDoneTimer = 0L;
                            }
                        } else {
                            // Otherwise the first free slot records this tile and the time; if all
                            // slots are busy nothing is recorded.
                            for (int slot = 0; slot < LevelScene.slotCount; slot++) {
                                if (!LevelScene.pieceActive[slot]) {
                                    LevelScene.pieceActive[slot] = true;
                                    LevelScene.pieceTime[slot] = currentTime;
                                    LevelScene.pieceTile[slot] = tileIndex;
                                    LevelScene.queueHead++;
                                    break;
                                }
                            }
                        }
                    }
                }
                return;
        }
    }
}
