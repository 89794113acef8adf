/*
 * Runs four static, self-contained minigame levels on a shared tile map and player. The first is a
 * rhythm lane where numbered notes slide toward a red bar and are hit with digit keys. The second
 * is a dance level where a shown arrow sequence is repeated with keys 2, 4, 6 and 8. The third is
 * a collect level that scatters pieces over a grid, and the fourth is a box-pushing level. Each
 * level has three steps: an init method that loads images through GameCanvas while advancing the
 * loading bar and seeds the static state; a frame method that draws, advances Player2.currentTime,
 * reads the key flags and returns 0 to continue, 3 or 4 after the exit dialog, or 14 at the end;
 * and a release method that drops references and banks levelScore. All state is static and several
 * fields change meaning between levels, so the matching init must run before a frame method and
 * the release after it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so every value survives from one level to the next until an init
 * method overwrites it; fields such as queueHead, noteIndex, totalNotes and remainingNotes carry a
 * different meaning in each level.
 */
public final class LevelScene {
  /**
   * Cleared by every init method so the frame method loads and starts the level's MIDI track on
   * its first frame, or, in tutorial play, on the first frame after the help text is dismissed.
   */
  public static boolean musicStarted;
  /**
   * Per-axis jitter of -1, 0 or +1 px added to the two heart icons under the rhythm HUD; paintGame
   * re-rolls it through jitterCursor every 200 ms.
   */
  public static short cursorDx;
  public static short cursorDy;
  /**
   * In the rhythm level this is the number of notes queued in the 8-slot ring that starts at
   * queueHead; in the dance level it is reused as the dancer's grid row, set to 5 and moved by
   * handleSlot.
   */
  public static byte noteIndex;
  /**
   * Note speed in 16.16 fixed point, in pixels per 1024 ms of frame time. With speedBase 14 it is
   * 14 << 16 = 917504, so a note crosses the 98 px lane in about 98 / 14 * 1024 = 7168 ms.
   */
  public static int windForce;
  public static Image cursorImage;
  public static Image noteImage;
  public static Image arrowImage;
  public static Image bonusImage;
  public static Image heartImage;
  /**
   * Passed to setPath with length 2 when the view is under 128 px tall, which goes with placing
   * playerY on tile row 2; pathLong, with length 3, goes with row 4 on taller views.
   */
  public static final byte[] pathShort = new byte[2];
  static {
    pathShort[0] = 1;
    pathShort[1] = 1;
  }
  public static final byte[] pathLong = new byte[3];
  static {
    pathLong[0] = 1;
    pathLong[1] = 4;
    pathLong[2] = 4;
  }
  /**
   * Screen position of the arrow marker drawn each rhythm frame; it is computed only once, in
   * initPlayScreen, from the scroll offset at that moment.
   */
  public static short playerX;
  public static short playerY;
  /**
   * The player's castle cell, kept while a level runs and placed again on return; -1 when none.
   */
  public static int savedTileX = -1;
  public static int savedTileY = -1;
  /**
   * Rhythm settings, eight per row, indexed stepIndex * 8 + column. The columns are: hits needed,
   * highest note digit, min and max notes before a long gap, raw speed, normal spawn gap in ms,
   * long gap in ms, and the value passed to computeScore. Row 0 thus asks for 12 hits on digits
   * 1..4, with a 3500 ms gap after every 3rd note and 1100 ms otherwise.
   */
  public static final int[] levelConfig = new int[] {
      12, 4, 3, 3, 10, 1100, 3500, 5000,
      18, 5, 3, 5, 11, 840, 3180, 10000,
      25, 6, 4, 7, 15, 760, 2860, 15000,
      32, 7, 5, 8, 19, 680, 2540, 20000,
      40, 7, 7, 10, 23, 600, 2220, 25000,
      48, 8, 9, 11, 27, 520, 1900, 30000,
      60, 9, 10, 12, 31, 440, 1580, 35000
  };
  /**
   * Inclusive bounds for how many notes spawn before the long gap; paintGame draws a fresh
   * threshold in this range on every spawn, so equal bounds give a fixed rhythm.
   */
  public static int fallMinDelay;
  public static int fallMaxDelay;
  /**
   * Lane speed in pixels per 1024 ms. Normal levels scale the table value by 1.4 through 8-bit
   * fixed point: 10 gives 2560 * 14 / 10 = 3584, then >> 8 = 14.
   */
  public static int speedBase;
  /**
   * Spawn gaps in ms for the rhythm level: noteGap between ordinary notes, and longGap once
   * comboCount reaches its threshold.
   */
  public static int noteGap;
  public static int longGap;
  /**
   * Notes spawned since the last long gap; it is reset to 0 when it reaches the drawn threshold,
   * and at that point the next gap becomes longGap.
   */
  public static byte comboCount;
  /**
   * While true, a note showing digit 0 slides along the bottom of the lane. Pressing 0 clears it,
   * but if it reaches the bar first it counts as a miss.
   */
  public static boolean bonusActive;
  /**
   * Delay in ms, from 4000 to 5999, after bonusStartTime before the next 0 note appears.
   */
  public static int nextBonusTime;
  public static long bonusStartTime;
  /**
   * 16.16 x offset of the 0 note inside the lane. It starts at 98 << 16 = 6422528, the lane's
   * right edge, and the note is gone once the whole part drops below 0.
   */
  public static int bonusOffset;
  /**
   * Speed of the 0 note, 77 px per 1024 ms in 16.16 form. That is faster than any scaled speedBase
   * from levelConfig, whose largest entry, 31, becomes 43.
   */
  public static int bonusSpeed;
  /**
   * Thirty falling coloured rectangles drawn in prime mode. x, y and speed are 24.8 fixed point,
   * and the arrays exist only after an init method ran with playPrime set.
   */
  public static int[] enemyX;
  public static int[] enemyY;
  public static int[] enemyWidth;
  public static int[] enemyHeight;
  /**
   * Swings between -enemyHeight and +enemyHeight by one step per frame. The drawn height is
   * enemyHeight plus this value, so a rectangle pulses between 0 and twice its height.
   */
  public static int[] enemyBaseHeight;
  public static int[] enemyColor;
  public static int[] enemySpeed;
  /**
   * Step direction of enemyBaseHeight, +1 or -1, flipped at either limit.
   */
  public static int[] enemyDir;
  /**
   * Six RGB colours; each rectangle picks one at random when it spawns or respawns.
   */
  public static final int[] palette = new int[] {
      0x000FF000,
      0x0000FF00,
      0x000000FF,
      0x00FFFF00,
      0x00FF00FF,
      0x0000FFFF
  };
  /**
   * Dance counters. nextMove indexes the next move shown; lastCell is the index of the last shown
   * cell, separators included; shownMoves counts moves shown this round; groupStep is the position
   * inside a group of notesPlaced; danceRound is the round number, which sets the round length to
   * notesPlaced * danceRound.
   */
  public static byte nextMove;
  public static byte lastCell;
  public static byte shownMoves;
  public static byte groupStep;
  public static byte danceRound;
  /**
   * Four entries of 4, passed to setPath with length 4 by the dance level.
   */
  public static final byte[] lanePattern = new byte[4];
  static {
    for (int i = 0; i < 4; i++) lanePattern[i] = 4;
  }
  /**
   * Dance settings, five per row, filled by the static block at the end of the class; the columns
   * are listed where loadPuzzleAssets reads them.
   */
  public static final int[] bonusTable;
  /**
   * Inclusive grid bounds for dance moves: columns 0..6 and rows 2..8. shuffleSequence keeps the
   * dancer inside them, and drawCursor clips the trail to them.
   */
  public static byte minCol = 0;
  public static byte minRow = 2;
  public static byte maxCol = 6;
  public static byte maxRow = 8;
  /**
   * Tile column and row where the dance level draws the trial decoration.
   */
  public static byte bonusCol = 3;
  public static byte bonusRow = 8;
  /**
   * Set when the player quits mid-series and takes the 500 point penalty; the release methods then
   * skip banking levelScore and saving.
   */
  public static boolean exitPending;
  /**
   * Dance move counts. maxNotes is the total number of moves to play. notesPlaced is the group
   * size and also how much each round grows. notesTotal counts the moves entered this round, and
   * streakCount the cells in the input row. streakTotal is the most moves ever entered, which is
   * shown as progress.
   */
  public static byte maxNotes;
  public static byte notesPlaced;
  public static byte notesTotal;
  public static byte streakCount;
  public static byte streakTotal;
  /**
   * True while the dance level is showing the sequence to copy. It is a separate flag from
   * GameCanvas.tutorialMode, which marks tutorial play.
   */
  public static boolean introMode;
  /**
   * Set after a dance input so that the pose returns to idle once 250 ms have passed since
   * lastInputTime.
   */
  public static boolean pendingCheck;
  /**
   * True until noteDelay ms have passed after the dance intro; during this time no sequence is
   * shown and no input is taken.
   */
  public static boolean introPhase;
  public static Image spriteSheet;
  /**
   * Moves as the player entered them, with 5 marking a wrong or timed-out move; drawNote shows 5
   * as a separate cell.
   */
  public static byte[] sequenceBuffer;
  /**
   * Milliseconds spent waiting for the current dance input. It only grows during the input phase,
   * and once it reaches inputTimeout (3000) the move counts as missed.
   */
  public static int inputTimer;
  public static int inputTimeout = 3000;
  public static long lastInputTime;
  /**
   * Set once a dance round has been fully entered. After the label scrolls off, runTimedFrame
   * rebuilds the demo for a longer round.
   */
  public static boolean waitingRelease;
  public static boolean retryPending;
  /**
   * True while the trail of highlighted cells runs across the grid after a move; dance input waits
   * until it ends.
   */
  public static boolean selectionActive;
  /**
   * Direction of the running trail: 1 is column - 1, 2 is column + 1, 3 is row - 1 and 4 is row +
   * 1.
   */
  public static byte selectedNote;
  public static byte cursorCol;
  public static byte cursorRow;
  /**
   * Trail cell from the previous step, drawn in the darker colour. It holds -100 before the first
   * step so it fails the grid bounds and is not drawn.
   */
  public static short prevCursorCol;
  public static short prevCursorRow;
  public static long cursorMoveTime;
  /**
   * Culling margins for the partner sprites, taken from the character pair chosen in
   * loadPuzzleAssets.
   */
  public static byte boundX;
  public static byte boundY;
  /**
   * Partner sprite index used when the partners are not sliding in: 0 is idle and 1 follows an
   * input. animFrame is the animation set on that sprite, chosen from the move direction.
   */
  public static byte animState;
  public static byte animFrame;
  /**
   * Partner sprites: index 0 idle, index 1 after an input, and index 2 used while the partners
   * slide in.
   */
  public static AnimatedSprite[] sprites;
  /**
   * Distance the partner sprites still have to slide, in 16.16; it starts at 55 px and falls to 0.
   */
  public static int shakeOffset;
  public static long lastShakeTime;
  /**
   * Animation frames 0..3 of the right and left partner during the slide-in, advanced every 120
   * ms.
   */
  public static int blinkIndex;
  public static int blinkOffset;
  /**
   * Horizontal shift, in 16.16, of the bottom row of arrow cells. It is reset to one cell width so
   * new cells slide in from the right, and it decreases at scrollSpeed to move the row left.
   */
  public static int scrollOffset;
  public static int scrollSpeed;
  /**
   * While true, a text label trails the arrow row and the row keeps scrolling left until the label
   * has left the screen.
   */
  public static boolean showWarning;
  /**
   * Size of one arrow cell in spriteSheet; in the bottom row, cells are placed cellSize + 2 = 26
   * px apart.
   */
  public static byte cellSize = 24;
  public static byte cellHeight = 24;
  /**
   * Top-left corner of the arrow cells in spriteSheet. The up arrow sits at this origin, the side
   * arrow one cell right, and the miss mark two cells right.
   */
  public static int noteAnimX = 0;
  public static int noteAnimY = 0;
  /**
   * Two decorations, each cycling through three pixel offsets relative to its pathOffsets anchor;
   * leftPath is used for game state 9 and rightPath, with the smaller swing, for 8.
   */
  public static int[][][] leftPath = new int[][][]{
      new int[][]{new int[2], {30, 30}, {-30, 30}},
      new int[][]{{-30, 30}, new int[2], {30, 30}}
  };
  public static int[][][] rightPath = new int[][][]{
      new int[][]{new int[2], {10, 10}, {-10, 10}},
      new int[][]{{-10, 10}, new int[2], {10, 10}}
  };
  /**
   * Points at leftPath or rightPath. It stays null until drawDecorations sees game state 8 or 9.
   */
  public static int[][][] activePaths;
  /**
   * Anchor of each decoration, near the player's screen position, recomputed every frame.
   */
  public static int[][][] pathOffsets = new int[][][]{
      new int[1][2], new int[1][2]
  };
  /**
   * Per decoration, the index of the current segment's start point and the progress along it, from
   * 0 to 1023.
   */
  public static int[] pathIndex = new int[2];
  public static int[] pathProgress = new int[2];
  /**
   * Tile ids swapped in pairs by toggleTiles: 2 with 9, 3 with 10 and 4 with 11.
   */
  public static final int[] tilePairs = new int[]{2, 9, 3, 10, 4, 11};
  public static long lastToggleTime;
  public static boolean tileToggle;
  /**
   * Tile ids for the collect level. C (F in prime) marks a first-kind piece, and it blinks with D.
   * A (E in prime) is placed for second-kind pieces, and A is also what a second-kind cell returns
   * to after its 500 ms timer.
   */
  public static int tileBlockA = 22;
  public static int tileBlockB = 14;
  public static int tileBlockC = 21;
  public static int tileBlockD = 13;
  public static int tileBlockE = 22;
  public static int tileBlockF = 21;
  /**
   * Inclusive tile bounds of the collect playfield, columns 1..7 and rows 3..9, from which all
   * piece positions are derived.
   */
  public static byte gridMinX = 1;
  public static byte gridMinY = 3;
  public static byte gridMaxX = 7;
  public static byte gridMaxY = 9;
  /**
   * Six entries passed to setPath with length 6 by the collect level.
   */
  public static final byte[] stepCodes = new byte[] {1, 1, 1, 4, 4, 4};
  /**
   * Tile column and row where the collect level draws its decoration image.
   */
  public static byte wobbleX = 4;
  public static byte wobbleY = 12;
  /**
   * Current length in px of the stamina bar. It eases toward (3 - stamina) * 15, so it is 0 at
   * full stamina and 45 when stamina is gone.
   */
  public static int barOffset;
  /**
   * Blink state of the stamina icon, toggled every 50 ms. When stamina is not full, blinkCount
   * limits the number of toggles and the icon then stays on.
   */
  public static boolean blinkOn;
  public static long blinkTimer;
  public static byte blinkCount;
  /**
   * Toggled every 200 ms; it shifts the stamina pickup icon 3 px to make it shake.
   */
  public static boolean flashOn;
  /**
   * True until the player's intro ends. On that frame the clocks reset to 0, so level timing
   * starts with actual play.
   */
  public static boolean levelReady;
  /**
   * In the collect level, the time of the next 200 ms blink step; it starts at 200 and is reset to
   * 0 when the intro ends.
   */
  public static long pauseUntil;
  public static final int[] bonusConfig;
  /**
   * Collect-level bookkeeping. pieceActive, pieceTime and pieceTile have slotCount entries; an
   * active entry reverts its tile after hitWindow ms. pieceNote and pieceIndex record the original
   * tile and the cell of each first-kind piece. pieceFlag, pieceTimer and pieceCell track
   * second-kind cells. The rhythm and dance levels reuse pieceNote and pieceTime for their own
   * queues.
   */
  public static boolean[] pieceActive;
  public static long[] pieceTime;
  public static short[] pieceTile;
  public static byte[] pieceNote;
  public static short[] pieceIndex;
  public static boolean[] pieceFlag;
  public static long[] pieceTimer;
  public static short[] pieceCell;
  /**
   * Rhythm: ms to wait after totalSlots before the next spawn. Collect: number of first-kind
   * pieces, less slotCount once placement is done.
   */
  public static long totalNotes;
  /**
   * Rhythm: time of the last spawn. Dance: time of the last demo step. Collect: number of
   * second-kind pieces.
   */
  public static long totalSlots;
  public static int slotCount;
  /**
   * Rhythm: number of notes hit, compared with remainingNotes. Collect: how many ms an active
   * piece stays in its changed state.
   */
  public static long hitWindow;
  /**
   * Rhythm: time of the last heart jitter. Dance: delay in ms before the next demo step.
   */
  public static long nextCheckTime;
  /**
   * Rhythm: ring index of the oldest note. Dance: the dancer's column, starting at 3. Collect: the
   * count shown as progress.
   */
  public static byte queueHead;
  /**
   * Rhythm: hits needed to finish. Dance: the short step delay in ms. Collect: first-kind pieces
   * still to place while placeObstacles runs.
   */
  public static int remainingNotes;
  /**
   * Rhythm: highest digit a note can show. Dance: the long step delay in ms. Collect: how many of
   * the pieces still to place receive attribute 51.
   */
  public static int noteDelay;
  public static int remainingSlots;
  /**
   * Aliases of tile sets 0 and 5, swapped into the type-1 map object during the intro so no extra
   * image load is needed.
   */
  public static Image hitImage;
  public static Image missImage;
  /**
   * First map object of type 1, found at intro step 0; it must exist, because the frame methods
   * use it without a null check.
   */
  public static MapObject selectedSprite;
  /**
   * Start position passed to setPosition by the block level.
   */
  public static byte rowCount = 3;
  public static byte colCount = 2;
  /**
   * Two entries passed to setPath with length 2 by the block level.
   */
  public static final byte[] gridSizes = new byte[]{2, 4};
  /**
   * Source x frames for boxes: levelIndex (0) when off a target, and resetLevel (24, copied from
   * startLevel at class load) when resting on a target.
   */
  public static byte levelIndex = 0;
  public static byte startLevel = 24;
  public static byte resetLevel = startLevel;
  /**
   * Block level: bonusTotal is the number of boxes, and bonusHits counts those resting on target
   * cells, recounted every frame.
   */
  public static int bonusTotal;
  public static int bonusHits;
  /**
   * Start cells of the boxes in map-object order; updateBlocks uses them to put every box back.
   */
  public static short[] bonusCells;

  static {
    // Collect settings: seven rows of 12, one per stepIndex, with unset entries left at 0. Entries
    // 0..7 are four pairs (first-kind count, second-kind count) for spawnPieces, spawnStandard,
    // spawnBonus and spawnCorners. Entry 8 is slotCount, 9 is hitWindow in ms, 10 is the value
    // passed to computeScore, and 11 is the time limit in ms. For example, row 0 asks for 4 corner
    // pieces, 4 second-kind pieces one cell in, slotCount 1 and a 15000 ms limit.
    int[] tmp = new int[84];
    tmp[0] = 4; tmp[5] = 4; tmp[8] = 1; tmp[9] = 2000; tmp[10] = 8000; tmp[11] = 15000;
    tmp[12] = 4; tmp[13] = 1; tmp[17] = 4; tmp[18] = 1;
    tmp[20] = 2; tmp[21] = 2000; tmp[22] = 10000; tmp[23] = 20000;
    tmp[24] = 4; tmp[25] = 1; tmp[26] = 1; tmp[29] = 4; tmp[30] = 1; tmp[31] = 1;
    tmp[32] = 3; tmp[33] = 2000; tmp[34] = 10000; tmp[35] = 20000;
    tmp[36] = 4; tmp[37] = 2; tmp[38] = 2; tmp[41] = 4; tmp[42] = 1; tmp[43] = 1;
    tmp[44] = 4; tmp[45] = 2000; tmp[46] = 13000; tmp[47] = 25000;
    tmp[48] = 4; tmp[49] = 3; tmp[50] = 3; tmp[53] = 4; tmp[54] = 1; tmp[55] = 1;
    tmp[56] = 5; tmp[57] = 2000; tmp[58] = 15000; tmp[59] = 30000;
    tmp[60] = 4; tmp[61] = 4; tmp[62] = 4; tmp[65] = 4; tmp[66] = 1; tmp[67] = 1;
    tmp[68] = 6; tmp[69] = 2000; tmp[70] = 18000; tmp[71] = 30000;
    tmp[72] = 4; tmp[73] = 4; tmp[74] = 4; tmp[77] = 4; tmp[78] = 2; tmp[79] = 2;
    tmp[80] = 7; tmp[81] = 2000; tmp[82] = 20000; tmp[83] = 35000;
    bonusConfig = tmp;
  }

  // Picks new random offsets in the range -1..1.
  public static final void jitterCursor() {
    // The random result taken modulo 3 gives 0..2, and subtracting 1 shifts it to the -1..1
    // jitter; paintGame calls this every 200 ms and initPlayScreen once.
    cursorDx = (short) (Player2.nextRandomInt() % 3 - 1);
    cursorDy = (short) (Player2.nextRandomInt() % 3 - 1);
  }

  // Loads resources and initializes state for the rhythm level.
  public static final boolean initPlayScreen() {
    exitPending = false;
    musicStarted = false;

    // Both clocks restart at 0 here, and again on the first frame after the intro ends.
    Player2.lastSpriteTick = 0L;
    Player2.currentTime = 0L;
    // The loading bar total is 22, and each stepLoading call advances it. The padding calls on
    // branches that load nothing keep the count the same in every mode.
    GameCanvas.beginLoad(22);
    GameCanvas.setupSprites();
    // A failed image load is swallowed. Images after the failing one keep whatever value they had
    // before, and the level still starts.
    try {
      GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
      GameCanvas.advanceLoad();
      cursorImage = GameCanvas.loadImage(ObjectIds.CURSOR);
      GameCanvas.advanceLoad();
      noteImage = GameCanvas.loadImage(ObjectIds.NOTES);
      GameCanvas.advanceLoad();
      bonusImage = GameCanvas.loadImage(ObjectIds.BONUS);
      GameCanvas.advanceLoad();
      arrowImage = GameCanvas.loadImage(ObjectIds.ARROWS);
      GameCanvas.advanceLoad();
      heartImage = GameCanvas.loadImage(ObjectIds.HEART);
      GameCanvas.advanceLoad();
      // Only slots 0, 5, 6 and 9 of the ten tile-set slots are filled for this level.
      TileMap.tileImages = new Image[10];
      GameCanvas.advanceLoad();
      TileMap.tileImages[0] = GameCanvas.loadImage(ObjectIds.TILE_SET_0);
      GameCanvas.advanceLoad();
      TileMap.tileImages[5] = GameCanvas.loadImage(ObjectIds.TILE_SET_5);
      GameCanvas.advanceLoad();
      TileMap.tileImages[6] = GameCanvas.loadImage(ObjectIds.TILE_SET_6);
      GameCanvas.advanceLoad();
      TileMap.tileImages[9] = GameCanvas.loadImage(ObjectIds.TILE_SET_9);
      GameCanvas.advanceLoad();
      hitImage = TileMap.tileImages[0];
      missImage = TileMap.tileImages[5];
    } catch (IOException ignored) {
    }

    GameCanvas.gameWorld = new Player2();
    GameCanvas.gameWorld.setSpeed(84);
    GameCanvas.tileMap = new TileMap();
    GameCanvas.advanceLoad();
    // Prime mode uses map 4 and adds the falling rectangles; every other mode uses map 1.
    if (GameCanvas.playPrime) {
      GameCanvas.levelNum = 4;
      enemyX = new int[30];
      enemyY = new int[30];
      enemyWidth = new int[30];
      enemyHeight = new int[30];
      enemyBaseHeight = new int[30];
      enemyColor = new int[30];
      enemySpeed = new int[30];
      enemyDir = new int[30];

      for (int i = 0; i < 30; i++) {
        // Rectangles start inside the view horizontally and up to one view height above it, so
        // they enter at staggered times. All coordinates are stored shifted left 8 bits.
        enemyX[i] = (GameCanvas.viewX + Player2.nextRandomInt() % GameCanvas.viewWidth) << 8;
        enemyY[i] = (GameCanvas.viewY - Player2.nextRandomInt() % GameCanvas.viewHeight) << 8;
        enemyWidth[i] = 3 + Player2.nextRandomInt() % 2;
        enemyHeight[i] = 1 + Player2.nextRandomInt() % 2;
        enemyBaseHeight[i] = enemyHeight[i];
        enemyColor[i] = palette[Player2.nextRandomInt() % palette.length];
        // Speeds range from 20 to 39 px per 1024 ms, in 24.8 fixed point.
        enemySpeed[i] = (20 + Player2.nextRandomInt() % 20) << 8;
        enemyDir[i] = 1;
      }
    } else {
      GameCanvas.levelNum = 1;
    }
    GameCanvas.tileMap.load(GameCanvas.levelNum);
    GameCanvas.advanceLoad();
    GameCanvas.nextState = 0;
    // The player and map must be placed and refreshed before the scroll offset is read below,
    // because playerX and playerY are derived from it only here.
    GameCanvas.gameWorld.placeAt(2, 2, true);
    GameCanvas.tileMap.moveView(GameCanvas.frameDelta, true);
    GameCanvas.advanceLoad();

    // TileMap.scrollX and scrollY are 16.16 fixed point, and the shift keeps whole pixels.
    int offsetX = TileMap.scrollX >> 16;
    int offsetY = TileMap.scrollY >> 16;

    // Views under 112 px wide put the marker in tile column 0 and wider views in column 1. The
    // sprite is centred in its tile and then moved 5 px left.
    if (GameCanvas.viewWidth < 112) {
      playerX = (short) (GameCanvas.viewX + ((TileMap.tileWidth - (GameCanvas.sprites[0].frameWidth)) >> 1) + offsetX -
          5);
    } else {
      playerX = (short) (GameCanvas.viewX + TileMap.tileWidth + ((TileMap.tileWidth - (GameCanvas.sprites[0].frameWidth)) >> 1) + offsetX -
          5);
    }

    // Views under 128 px tall use the two-entry path and tile row 2; taller views use the
    // three-entry path and row 4. The marker's bottom edge sits spriteHeight / 3 - 2 px below the
    // bottom of that row.
    if (GameCanvas.viewHeight < 128) {
      GameCanvas.gameWorld.setPath(pathShort, 2);
      playerY = (short) (GameCanvas.viewY + 2 * TileMap.tileHeight + (GameCanvas.spriteHeight / 3) + TileMap.tileHeight -
          ((GameCanvas.sprites[0]).frameHeight) + offsetY - 2);
    } else {
      GameCanvas.gameWorld.setPath(pathLong, 3);
      playerY = (short) (GameCanvas.viewY + 4 * TileMap.tileHeight + (GameCanvas.spriteHeight / 3) + TileMap.tileHeight -
          ((GameCanvas.sprites[0]).frameHeight) + offsetY - 2);
    }
    // Empties the note ring at slot 0 and zeroes the hit count and spawn timers. Because noteIndex
    // is 0, the first note spawns on the first frame after the intro.
    nextCheckTime = 0L;
    jitterCursor();
    hitWindow = 0L;

    totalSlots = 0L;
    noteIndex = 0;
    queueHead = 0;
    totalNotes = 0L;

    levelReady = true;
    comboCount = 0;
    // Tutorial play uses fixed values: 6 hits, digits 1..4, a long gap after every 6th note, and
    // speed 14 without the 1.4 scaling.
    if (GameCanvas.tutorialMode) {
      remainingNotes = 6;
      noteDelay = 4;
      fallMinDelay = 6;
      fallMaxDelay = 6;
      speedBase = 14;
      noteGap = 11000;
      longGap = 5000;
    } else {
      // In trial and prime series the row comes from vocalTier, overriding the current stepIndex;
      // with tier 1 that is row 0.
      if (GameCanvas.playTrial || GameCanvas.playPrime) {
        GameCanvas.stepIndex = (byte) (GameCanvas.vocalTier - 1);
      }
      // Reads one row of levelConfig. With stepIndex 2 that is entries 16..22: 25 hits, digits
      // 1..6, a long gap after 4..7 notes, raw speed 15, and gaps of 760 and 2860 ms.
      remainingNotes = levelConfig[GameCanvas.stepIndex * 8];
      noteDelay = levelConfig[GameCanvas.stepIndex * 8 + 1];
      fallMinDelay = levelConfig[GameCanvas.stepIndex * 8 + 2];
      fallMaxDelay = levelConfig[GameCanvas.stepIndex * 8 + 3];
      speedBase = levelConfig[GameCanvas.stepIndex * 8 + 4];
      // Multiplies by 1.4 in 8-bit fixed point to keep the fraction through the division. Raw
      // speed 15 gives 3840 * 14 / 10 = 5376, then >> 8 = 21.
      speedBase <<= 8;
      speedBase = (speedBase * 14) / 10;
      speedBase >>= 8;
      noteGap = levelConfig[GameCanvas.stepIndex * 8 + 5];
      longGap = levelConfig[GameCanvas.stepIndex * 8 + 6];
    }

    // Converts pixels per 1024 ms into the 16.16 form used for note offsets; paintGame resets
    // windForce to the same value on every spawn.
    windForce = speedBase << 16;
    // Rhythm ring buffers of 8 slots: pieceNote holds each note's digit and pieceTime its 16.16 x
    // offset from the bar.
    pieceNote = new byte[8];
    pieceTime = new long[8];
    GameCanvas.levelStartTime = 0L;
    GameCanvas.missFlash = false;
    GameCanvas.tutorialErrors = 0;
    GameCanvas.levelDone = false;

    try {
      GameCanvas.advanceLoad();
      GameCanvas.hudImage = GameCanvas.loadImage(ObjectIds.HUD);
      if (GameCanvas.playTrial) {
        GameCanvas.decorImage = GameCanvas.loadImage(ObjectIds.TRIAL_DECOR);
      }
      GameCanvas.advanceLoad();
      GameCanvas.sideImageSmall = GameCanvas.loadImage(ObjectIds.SIDE_SMALL);
      GameCanvas.advanceLoad();
      GameCanvas.sideImageLarge = GameCanvas.loadImage(ObjectIds.SIDE_LARGE);
      GameCanvas.advanceLoad();
      if (GameCanvas.tutorialMode) {
        GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        GameCanvas.showWrapped(
            "每个音符都带着一个=数字，在他们到达红色横=杆之前，点击键盘相对=应的数字。留意会有快速=音符，在他们到达红色=横杆前需点击。",
            GameCanvas.viewWidth, GameCanvas.viewHeight * 4 / 5);
        GameCanvas.messageShown = true;
      }
      // Trial and prime reuse icons already loaded and only fill in missing ones. Other modes make
      // four padding steps so the loading bar reaches the same total.
      if (GameCanvas.playPrime || GameCanvas.playTrial) {
        if (GameCanvas.bannerImage == null) {
          GameCanvas.bannerImage = GameCanvas.loadImage(ObjectIds.imgBanner);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.arrowImage == null) {
          GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.bgImage == null) {
          GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
        }
      } else {
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
      }
      GameCanvas.advanceLoad();
      GameCanvas.finishLoad();
    } catch (IOException ignored) {
    }
    bonusActive = false;
    // The first 0 note is due 4000 to 5999 ms after bonusStartTime. Because currentTime is zeroed
    // again when the intro ends, the timer effectively starts there.
    nextBonusTime = 4000 + Player2.nextRandomInt() % 2000;
    bonusStartTime = Player2.currentTime;

    bonusSpeed = 77 << 16;
    GameCanvas.popupKeyMarkOn = true;
    GameCanvas.keyMarksOn = true;
    lastToggleTime = Player2.currentTime;
    return true;
  }

  /**
   * Stops the music, drops every image and buffer used by the rhythm level, and banks levelScore
   * unless the player quit. It dereferences tileMap and playerSprites, so it must run while both
   * still exist.
   */
  public static final void releaseLevel() {
    GameCanvas.stopMusic();
    GameCanvas.paused = false;

    missImage = null;
    hitImage = null;
    selectedSprite = null;

    GameCanvas.tileMap.release();
    GameCanvas.tileMap = null;
    for (int i = 0; i < GameCanvas.sprites.length; i++) {
      (GameCanvas.sprites)[i] = null;
    }
    GameCanvas.sprites = null;
    GameCanvas.gameWorld = null;
    cursorImage = null;
    noteImage = null;
    bonusImage = null;
    arrowImage = null;
    heartImage = null;
    GameCanvas.sideImageSmall = null;
    GameCanvas.sideImageLarge = null;
    pieceNote = null;
    pieceTime = null;
    // Only a level that ended without quitting is banked. In a trial or prime series with rounds
    // left, the round is advanced, the best score for slot gameIndex - 1 is kept (rhythm scores
    // use offset 0), and levelScore is added to totalScore. Prime also caps totalScore at 999900.
    if (!exitPending) {
      if (GameCanvas.playTrial && GameCanvas.retries < GameCanvas.maxRetries) {
        GameCanvas.retries++;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(0 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(0 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
      }

      if (GameCanvas.playPrime && GameCanvas.passes < GameCanvas.maxPasses) {
        GameCanvas.passes++;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(0 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(0 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
        if (GameCanvas.score > 999900) {
          GameCanvas.score = 999900;
        }
      }
      // Records are saved whether or not a series round was banked.
      GameCanvas.writeSave();
    }

    GameCanvas.hudImage = null;
    GameCanvas.decorImage = null;
    if (GameCanvas.tutorialMode) {
      GameCanvas.clearWrapped();
      GameCanvas.messageShown = false;
    }
    GameCanvas.softKeyShown = false;
    GameCanvas.overlayShown = false;
    GameCanvas.bannerImage = null;
    GameCanvas.arrowImage = null;
    GameCanvas.bgImage = null;

    GameCanvas.popupKeyMarkOn = false;
    GameCanvas.keyMarksOn = false;

    enemyX = null;
    enemyY = null;
    enemyWidth = null;
    enemyHeight = null;
    enemyBaseHeight = null;
    enemyColor = null;
    enemySpeed = null;
  }

  // Draws the level and updates logic each frame.
  public static final int paintGame(Graphics graphics) {
    // While paused, only the exit dialog is drawn and the frame returns early, so no clock, note
    // or animation advances.
    if (GameCanvas.paused) {
      // With no series round in progress (round 0), or on the last two rounds, the plain confirm
      // dialog is shown and confirming returns 4. In other rounds, confirming sets exitPending,
      // takes 500 off totalScore (never below 0), saves and returns 3.
      if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
          && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
        // The dialog is reopened only while no help text is on screen, and it is redrawn on every
        // paused frame.
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("您确定退出游戏吗?", 1, 0);
          GameCanvas.dialogReady = false;
        }
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      } else {
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("强行退出会扣除5分；=要退出吗？", 1, 0);
          GameCanvas.dialogReady = false;
        }
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      }
      if (GameCanvas.key5 || GameCanvas.keySoftRight) {
        System.out.println("if instruction returns!");
        GameCanvas.closeDialog();
        if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
            && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
          return 4;
        }
        exitPending = true;
        GameCanvas.score -= 500;
        if (GameCanvas.score < 0) {
          GameCanvas.score = 0;
        }
        GameCanvas.writeSave();
        return 3;
      }
      // Back closes the dialog and clears the paused flag, so the level resumes on the next frame.
      if (GameCanvas.keySoftLeft) {
        GameCanvas.closeDialog();
        GameCanvas.keySoftLeft = false;
        GameCanvas.paused = false;
        return 0;
      }
      GameCanvas.scrollMessage();
      return 0;
    }

    // The track is chosen by mode and started once. In tutorial play, it waits until the help text
    // has been dismissed.
    if (!musicStarted && (!GameCanvas.tutorialMode || (GameCanvas.tutorialMode && !GameCanvas.messageShown))) {
      GameCanvas.stopMusic();
      if (GameCanvas.playPrime) {
        GameCanvas.playMidi("/prime-epreuve.mid");
      } else {
        GameCanvas.playMidi("/chateau-epreuve.mid");
      }
      GameCanvas.startMusic(false);
      musicStarted = true;
    }
    GameCanvas.gameWorld.pathReady = false;
    // Outside prime, at intro step 0 the first type-1 object is found and shown with missImage as
    // a 70x70 region; at step 2 it switches to hitImage at 39x70.
    if (!GameCanvas.playPrime) {
      if (GameCanvas.gameWorld.pathIndex == 0) {
        for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
          if (GameCanvas.tileMap.objects[i] != null) {
            if (GameCanvas.tileMap.objects[i].type == 1) {
              selectedSprite = GameCanvas.tileMap.objects[i];
              break;
            }
          }
        }
        selectedSprite.image = missImage;
        selectedSprite.srcX = 0;
        selectedSprite.srcY = 0;
        selectedSprite.width = 70;
        selectedSprite.height = 70;
      } else if (GameCanvas.gameWorld.pathIndex == 2) {
        selectedSprite.image = hitImage;
        selectedSprite.srcX = 0;
        selectedSprite.srcY = 0;
        selectedSprite.width = 39;
        selectedSprite.height = 70;
      }
    }

    GameCanvas.paused = false;

    // The note lane is 98 px wide against the right edge of the view, 70 px tall and centred
    // vertically; bpBarY starts at the view height and anchors the HUD at the bottom.
    int laneLeft = GameCanvas.viewX + GameCanvas.viewWidth - 98;
    int laneTop = GameCanvas.centerY - 35;
    int bpBarY = GameCanvas.viewHeight;

    // Drawing order is background, map, map objects, decorations, player, then the arrow marker,
    // so later items cover earlier ones.
    graphics.setColor(218, 218, 85);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.tileMap.draw(graphics);
    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i] != null) {
        GameCanvas.tileMap.objects[i].paint(graphics);
      }
    }

    drawDecorations(graphics);
    GameCanvas.gameWorld.draw(graphics);

    GameCanvas.drawSprite(graphics, arrowImage, playerX, playerY, 0, 95, 0, 11, 48, 0);

    // The bar, its two jiggling hearts and the icon above them appear only in normal play, and
    // only on views at least 112 px tall.
    if (GameCanvas.viewHeight >= 112) {
      if (!GameCanvas.playTrial && !GameCanvas.playPrime) {
        GameCanvas.drawSprite(graphics, arrowImage, GameCanvas.viewX + 0,
            GameCanvas.viewY - 50 - 26 + bpBarY,
            0, 0, 0, 94, 50, 0);

        GameCanvas.drawSprite(graphics, heartImage,
            GameCanvas.viewX + 30 - 3 + 7 + 3 + cursorDx - 1,
            GameCanvas.viewY - 26 - 9 - 3 + bpBarY + 1,
            0, 0, 0, 6, 7, 1);
        GameCanvas.drawSprite(graphics, heartImage,
            GameCanvas.viewX + 30 - 3 + 7 + 34 - 7 - 1 + cursorDy + 1,
            GameCanvas.viewY - 26 - 9 - 3 + bpBarY + 1,
            0, 0, 0, 6, 7, 0);
        // Raises the icon 4 px above the hearts' baseline.
        bpBarY -= 4;
        GameCanvas.drawSprite(graphics, bonusImage, GameCanvas.viewX + 30 - 3 + 7,
            GameCanvas.viewY - 26 - 9 - 3 + bpBarY,
            0, 0, 0, 34, 26, 0);
      }
    }

    if (GameCanvas.playTrial) {
      GameCanvas.drawSprite(graphics, GameCanvas.decorImage, 0, GameCanvas.viewY + GameCanvas.viewHeight - 39, 0, 0, 0, 74, 39, 0);
    }
    if (GameCanvas.playPrime) {
      for (int i = 0; i < 30; i++) {
        // Speed times frame time over 1024, in 24.8 units. Speed 30 << 8 = 7680 with a 50 ms frame
        // moves 7680 * 50 / 1024 = 375, about 1.5 px.
        enemyY[i] += (enemySpeed[i] * GameCanvas.frameDelta) / 1024;
        if ((enemyY[i] >> 8) > GameCanvas.viewY + GameCanvas.viewHeight + enemyHeight[i]) {
          // A rectangle past the bound respawns 10 px above the view with a new random size,
          // colour and speed.
          enemyX[i] = (GameCanvas.viewX + Player2.nextRandomInt() % GameCanvas.viewWidth) << 8;
          enemyY[i] = (GameCanvas.viewY - 10) << 8;
          enemyWidth[i] = 3 + Player2.nextRandomInt() % 2;
          enemyHeight[i] = 1 + Player2.nextRandomInt() % 2;
          enemyBaseHeight[i] = enemyHeight[i];
          enemyColor[i] = palette[Player2.nextRandomInt() % palette.length];
          enemySpeed[i] = (20 + Player2.nextRandomInt() % 20) << 8;
          enemyDir[i] = 1;
        } else {
          // Pulse trace with height 2: the base goes 2 to 3, which exceeds 2, so the direction
          // flips and it returns to 2. It then falls to -3, flips, and rises again, giving drawn
          // heights from 4 down to 0.
          enemyBaseHeight[i] += enemyDir[i];
          if (enemyBaseHeight[i] > enemyHeight[i] || enemyBaseHeight[i] < -enemyHeight[i]) {
            enemyDir[i] = -enemyDir[i];
            enemyBaseHeight[i] += enemyDir[i];
          }
        }
        graphics.setColor(enemyColor[i]);
        graphics.fillRect(enemyX[i] >> 8, enemyY[i] >> 8, enemyWidth[i], enemyHeight[i] + enemyBaseHeight[i]);
      }
    }

    // The lane is drawn only after the intro has ended.
    if (GameCanvas.gameWorld.pathIndex == -1) {
      graphics.setColor(255, 255, 255);
      // White lane background with six grey lines at i * 70 / 6, that is 0, 11, 23, 35, 46 and 58
      // px from the top, plus black borders above and below.
      graphics.fillRect(laneLeft - 2, laneTop - 1, 100, 72);
      for (int i = 0; i < 6; i++) {
        graphics.setColor(200, 200, 200);
        graphics.drawLine(laneLeft - 2, laneTop + i * 70 / 6,
              laneLeft + 98, laneTop + i * 70 / 6);
      }
      graphics.setColor(0);
      graphics.drawLine(laneLeft - 2, laneTop - 1, laneLeft + 98, laneTop - 1);
      graphics.drawLine(laneLeft - 2, laneTop + 70 + 1, laneLeft + 98, laneTop + 70 + 1);
      // Clips drawing to the lane so notes that slide past the bar disappear; the view clip is
      // restored after the notes.
      graphics.setClip(laneLeft, 0, 98, GameCanvas.viewHeight);
      graphics.setColor(0);
      // A note at the head of the queue that has passed the bar counts as a miss.
      for (int i = 0; i < noteIndex; i++) {
        int index = (queueHead + i) % 8;
        // Only the first pass can match, since index equals queueHead only when i is 0. So at most
        // one note, the oldest, is dropped per frame, once its whole-pixel x falls below 0, past
        // the red bar.
        if (index == queueHead && pieceTime[index] >> 16 < 0L) {
          queueHead = (byte) ((queueHead + 1) % 8);
          noteIndex--;
          if (!GameCanvas.levelDone) {
            GameCanvas.missFlash = true;
            GameCanvas.missTime = Player2.currentTime;
            GameCanvas.tutorialErrors++;
            GameCanvas.triggerFlash(false);
            // Twenty misses end the level with levelScore 0 by setting nextState to 14, which the
            // frame returns after key handling.
            if (GameCanvas.tutorialErrors >= 20) {
              GameCanvas.levelDone = false;
              GameCanvas.nextState = 14;
              GameCanvas.gameScore = 0;
            }
          }
          break;
        }
      }
      // Notes are drawn and moved only while hits are below the target, so once the level is won
      // they stop in place.
      if (hitWindow < remainingNotes) {
        for (int i = 0; i < noteIndex; i++) {
          int pI = (queueHead + i) % 8;
          byte noteVal = pieceNote[pI];
          // x is the lane left plus the note's whole-pixel offset, minus 5. y rises with the
          // digit: digit 3 gives 3 * 70 / 12 = 17, so its glyph sits at laneTop + 15.
          int pX = laneLeft + (int) (pieceTime[pI] >> 16) - 5;
          int pY = laneTop + noteVal * 70 / 12 - 6 + 4;

          GameCanvas.drawSprite(graphics, noteImage, pX, pY - 14, 0, 0, 0, 13, 29, 0);
          // Digit glyphs are 11x13 cells, five per row, starting at x 14 in noteImage. Digit 7
          // maps to column 2, row 1, so its source is (36, 13).
          int glyphCol = noteVal % 5;
          int glyphRow = noteVal / 5;
          GameCanvas.drawSprite(graphics, noteImage, pX, pY, 0, 14 + glyphCol * 11, glyphRow * 13, 11,
              13, 0);
          // Moves the note left by windForce * frameTime / 1024 in 16.16, after it has been drawn.
          pieceTime[pI] -= windForce * GameCanvas.frameDelta / 1024;
        }
        // The 0 note uses a 14 px wide head at source x 78 and glyph 0 at (14, 0), on a fixed line
        // near the lane bottom.
        if (bonusActive) {
          int pX = laneLeft + (bonusOffset >> 16) - 5;
          int pY = laneTop + 58 - 6 + 4;

          GameCanvas.drawSprite(graphics, noteImage, pX, pY - 14, 0, 78, 0, 14, 29, 0);
          GameCanvas.drawSprite(graphics, noteImage, pX + 1, pY, 0, 14, 0, 11, 13, 0);
        }
      }
      graphics.setClip(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight);
      graphics.setColor(255, 0, 0);
      // Two red lines at laneLeft form the bar, the point at which a note counts as missed.
      graphics.drawLine(laneLeft, laneTop + 1, laneLeft, laneTop + 70 - 1);
      graphics.drawLine(laneLeft + 1, laneTop + 1, laneLeft + 1, laneTop + 70 - 1);
      GameCanvas.drawSprite(graphics, cursorImage, laneLeft - 27 + 3, laneTop + 1, 0, 0, 0, 27, 67, 0);
    }
    if (GameCanvas.playPrime) {
      toggleTiles();
    }

    // While tutorial help is up, keys are dropped and the help panel is drawn. The frame returns
    // before the clock advances, so the level stays frozen.
    if (GameCanvas.tutorialMode && GameCanvas.messageShown) {
      GameCanvas.scrollMessage();
      GameCanvas.drawBox(graphics, 59, 116, 171, 0, GameCanvas.wrapY, GameCanvas.wrapWidth, GameCanvas.wrappedLines,
          GameCanvas.wrapLineCount, GameCanvas.wrapScroll);
      return 0;
    }

    if (!GameCanvas.tutorialMode || !GameCanvas.messageShown) {
      GameCanvas.drawHud(graphics, (int) hitWindow, remainingNotes, GameCanvas.tutorialErrors, true);
    }

    // The game clock advances only when neither pause nor help is active; every timer in this
    // level is measured against it.
    if (!GameCanvas.paused && !GameCanvas.messageShown) {
      Player2.currentTime += GameCanvas.frameDelta;
      GameCanvas.tickFlash();
    }

    // After the intro, while Player2.moveMode is 0, a new move is started unless Player2.facing is
    // 4; otherwise the world is updated for this frame.
    if (!GameCanvas.levelDone) {
      if (GameCanvas.gameWorld.pathIndex == -1
          && Player2.moveMode == 0) {
        if (Player2.facing != 4) {
          GameCanvas.gameWorld.reset();
        }
      } else {
        GameCanvas.gameWorld.update(GameCanvas.frameDelta);
      }
    }
    if (GameCanvas.gameWorld.pathIndex == -1) {
      // On the first frame after the intro, the clocks restart at 0 so spawn and score timing
      // begin with play.
      if (levelReady) {
        levelReady = false;
        pauseUntil = 0L;
        Player2.lastSpriteTick = 0L;
        Player2.currentTime = 0L;
      }
      // Reaching the hit target starts a 1000 ms completion delay, measured by levelDoneTimer.
      if (hitWindow >= remainingNotes && !GameCanvas.levelDone) {
        GameCanvas.levelDone = true;
        GameCanvas.levelDoneTimer = 0L;
      }
      // A note spawns when the ring is empty or when totalNotes ms have passed since the last
      // spawn; at most 8 notes can be queued.
      if (noteIndex == 0 || Player2.currentTime - totalSlots >= totalNotes) {
        totalSlots = Player2.currentTime;
        totalNotes = noteGap;
        windForce = speedBase << 16;
        if (noteIndex < 8) {
          int pI = (queueHead + noteIndex) % 8;
          // The new note is written just past the tail, at (queueHead + noteIndex) % 8. Its digit
          // is 1..noteDelay, so row 0 gives 1 to 4.
          pieceNote[pI] = (byte) (1 + Player2.nextRandomInt() % noteDelay);
          // New notes start at the lane's right edge: 98 << 16 = 6422528.
          pieceTime[pI] = 6422528L;
          noteIndex++;
          comboCount++;
          // Once comboCount reaches a threshold drawn from fallMinDelay..fallMaxDelay, the count
          // resets and the next gap is longGap. In row 0, with 3..3, every third note is
          // followed by 3500 ms instead of 1100 ms.
          if (comboCount >= fallMinDelay + (Player2.nextRandomInt() % (fallMaxDelay - fallMinDelay + 1))) {
            comboCount = 0;
            totalNotes = longGap;
          }
        }
      }

      if (GameCanvas.gameWorld.pathIndex == -1) {
        // The 0 note moves left at bonusSpeed. Once its whole-pixel offset drops below 0, it
        // counts as a miss just like a normal note, and the spawn timer restarts.
        if (bonusActive) {
          bonusOffset -= (bonusSpeed * GameCanvas.frameDelta) / 1024;
          if ((bonusOffset >> 16) < 0) {
            bonusActive = false;
            bonusStartTime = Player2.currentTime;
            if (!GameCanvas.levelDone) {
              GameCanvas.missFlash = true;
              GameCanvas.missTime = Player2.currentTime;
              GameCanvas.tutorialErrors++;
              GameCanvas.triggerFlash(false);
              if (GameCanvas.tutorialErrors >= 20) {
                GameCanvas.levelDone = false;
                GameCanvas.nextState = 14;
                GameCanvas.gameScore = 0;
              }
            }
          }
        } else if (Player2.currentTime - bonusStartTime >= nextBonusTime) {
          bonusActive = true;
          bonusOffset = 6422528;
          nextBonusTime = 4000 + Player2.nextRandomInt() % 2000;
        }
      }

      // While finishing, the player plays animation 3, faces direction 2 for 150 ms and then 0.
      // After 1000 ms the score is computed from the elapsed time, the misses and column 7 of the
      // level row, and 14 is returned.
      if (GameCanvas.levelDone) {
        GameCanvas.levelDoneTimer += GameCanvas.frameDelta;
        if (Player2.frameIndex != 3) {
          Player2.frameIndex = 3;
          GameCanvas.gameWorld.animTick = 0;
        }
        if (GameCanvas.levelDoneTimer > 1000L) {
          GameCanvas.gameScore = GameCanvas.computeScore(Player2.currentTime
              - GameCanvas.levelStartTime, GameCanvas.tutorialErrors,
              levelConfig[GameCanvas.stepIndex * 8 + 7]);
          return 14;
        }
        if (GameCanvas.levelDoneTimer > 150L) {
          Player2.facing = 0;
        } else {
          Player2.facing = 2;
        }
        return 0;
      }

      // Re-rolls the heart jitter every 200 ms of game time.
      if (Player2.currentTime - nextCheckTime >= 200L) {
        nextCheckTime = Player2.currentTime;
        jitterCursor();
      }

      // The miss flash set above lasts 1000 ms in this level.
      if (GameCanvas.missFlash && Player2.currentTime - GameCanvas.missTime >= 1000L) {
        GameCanvas.missFlash = false;
      }
      if (GameCanvas.key0 && bonusActive) {
        bonusActive = false;
        bonusStartTime = Player2.currentTime;
      }
      // Each digit key is checked only against the head note. A matching key pops it and counts a
      // hit; a wrong key is ignored without a miss. Because the nine checks run in order, several
      // keys pressed in one frame can pop several notes if they match successive heads.
      if (GameCanvas.key1 && noteIndex > 0 && pieceNote[queueHead] == 1) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key2 && noteIndex > 0 && pieceNote[queueHead] == 2) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key3 && noteIndex > 0 && pieceNote[queueHead] == 3) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key4 && noteIndex > 0 && pieceNote[queueHead] == 4) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key5 && noteIndex > 0 && pieceNote[queueHead] == 5) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key6 && noteIndex > 0 && pieceNote[queueHead] == 6) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key7 && noteIndex > 0 && pieceNote[queueHead] == 7) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key8 && noteIndex > 0 && pieceNote[queueHead] == 8) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      if (GameCanvas.key9 && noteIndex > 0 && pieceNote[queueHead] == 9) {
        queueHead = (byte) ((queueHead + 1) % 8);
        noteIndex--;
        hitWindow += 1L;
        GameCanvas.triggerFlash(true);
      }
      // Back arms the pause. The dialog appears on the next frame, because the pause check runs
      // first.
      if (GameCanvas.keySoftLeft) {
        GameCanvas.keySoftLeft = false;
        GameCanvas.paused = true;
      }

      // Key flags are cleared after each playing frame, so a press is handled once.
      GameCanvas.clearKeys();
      if (GameCanvas.nextState != 0) {
        return GameCanvas.nextState;
      }
      return 0;
    }

    return 0;
  }

  /**
   * Starts the trail for a move one step from cell (3,5), the cell shuffleSequence starts from,
   * and stamps cursorMoveTime. runTimedFrame then steps the trail every 60 ms through
   * updateCursorMove. Values other than 1..4 leave it at (3,5).
   */
  public static final void startAnimation(int note) {
    selectionActive = true;
    selectedNote = (byte) note;
    cursorCol = 3;
    cursorRow = 5;
    prevCursorCol = -100;
    prevCursorRow = -100;
    switch (selectedNote) {
      case 1:
        cursorCol--;
        break;
      case 2:
        cursorCol++;
        break;
      case 3:
        cursorRow--;
        break;
      case 4:
        cursorRow++;
        break;
      default:
        break;
    }
    cursorMoveTime = Player2.currentTime;
  }

  /**
   * Draws a three-cell arrowhead around the anchor cell, pointing in selectedNote's direction. The
   * current step uses the lighter colour (isFirst) and the previous step the darker one. For a
   * left move at anchor (2,5), it fills (2,4), (2,6) and (1,5). With no active trail, all three
   * cells coincide with the anchor.
   */
  public static final void drawCursor(Graphics graphics, int anchorX, int anchorY, boolean isFirst) {
    int screenOffsetX = TileMap.scrollX >> 16;
    int screenOffsetY = TileMap.scrollY >> 16;

    // Grid bounds in screen pixels, built from minCol..maxCol and minRow..maxRow plus the map
    // scroll; a cell is compared by its top-left corner.
    int startMinX = GameCanvas.viewX + minCol * TileMap.tileWidth + screenOffsetX;
    int startMinY = (GameCanvas.viewY) + minRow * TileMap.tileHeight
        + screenOffsetY;
    int startMaxX = GameCanvas.viewX + maxCol * TileMap.tileWidth + screenOffsetX;
    int startMaxY = (GameCanvas.viewY) + maxRow * TileMap.tileHeight
        + screenOffsetY;

    int blockX = GameCanvas.viewX + anchorX * TileMap.tileWidth + screenOffsetX;
    int blockX1 = blockX;
    int blockX3 = blockX;
    int blockX4 = blockX;
    int blockY = GameCanvas.viewY + anchorY * TileMap.tileHeight + screenOffsetY;
    int blockY1 = blockY;
    int blockY3 = blockY;
    int blockY4 = blockY;

    if (isFirst) {
      graphics.setColor(211, 255, 255);
    } else {
      graphics.setColor(153, 255, 255);
    }
    if (selectionActive) {
      switch (selectedNote) {
        case 1:
          blockY4 -= TileMap.tileHeight;
          blockY3 += TileMap.tileHeight;
          blockX1 -= TileMap.tileWidth;
          break;
        case 2:
          blockY4 -= TileMap.tileHeight;
          blockY3 += TileMap.tileHeight;
          blockX1 += TileMap.tileWidth;
          break;
        case 3:
          blockX4 -= TileMap.tileWidth;
          blockX3 += TileMap.tileWidth;
          blockY1 -= TileMap.tileHeight;
          break;
        case 4:
          blockX4 -= TileMap.tileWidth;
          blockX3 += TileMap.tileWidth;
          blockY1 += TileMap.tileHeight;
          break;
        default:
          break;
      }
    }
    // A cell is drawn only when its top-left lies inside the grid bounds, so the trail disappears
    // piece by piece as it runs off the grid. The -100 start position of the previous step is also
    // never drawn.
    if (blockX4 >= startMinX && blockX4 <= startMaxX) {
      if (blockY4 >= startMinY && blockY4 <= startMaxY) {
        graphics.fillRect(blockX4, blockY4, TileMap.tileWidth,
            TileMap.tileHeight);
      }
    }
    if (blockX3 >= startMinX && blockX3 <= startMaxX) {
      if (blockY3 >= startMinY && blockY3 <= startMaxY) {
        graphics.fillRect(blockX3, blockY3, TileMap.tileWidth,
            TileMap.tileHeight);
      }
    }
    if (blockX1 >= startMinX && blockX1 <= startMaxX) {
      if (blockY1 >= startMinY && blockY1 <= startMaxY) {
        graphics.fillRect(blockX1, blockY1, TileMap.tileWidth,
            TileMap.tileHeight);
      }
    }
  }

  /**
   * Saves the current cell as the previous one and steps one cell in selectedNote's direction. The
   * trail ends once it is more than one cell past the grid. For a left move starting at column 2:
   * 1, 0, -1, then -2 < minCol - 1, so it stops after four steps, about 240 ms.
   */
  public static final void updateCursorMove() {
    prevCursorCol = cursorCol;
    prevCursorRow = cursorRow;
    switch (selectedNote) {
      case 1:
        cursorCol--;
        if (cursorCol < minCol - 1) {
          selectionActive = false;
          return;
        }
        break;
      case 2:
        cursorCol++;
        if (cursorCol > maxCol + 1) {
          selectionActive = false;
        }
        break;
      case 3:
        cursorRow--;
        if (cursorRow < minRow - 1) {
          selectionActive = false;
          return;
        }
        break;
      case 4:
        cursorRow++;
        if (cursorRow > maxRow + 1) {
          selectionActive = false;
          return;
        }
        break;
      default:
        break;
    }
  }

  // Builds a random move sequence that keeps the dancer inside the grid.
  public static final void shuffleSequence() {
    int curCol = 3;
    int curRow = 5;

    // Resets the input counters along with the new sequence, so a rebuilt sequence also starts a
    // fresh input round.
    notesTotal = 0;
    streakCount = 0;
    inputTimer = 0;
    // Only the first maxNotes of the 32 slots are filled. A move that would leave the grid is
    // replaced by the opposite one: a left move at column 0 becomes a right move to column 1.
    // Every prefix of the sequence therefore stays in bounds.
    for (int i = 0; i < maxNotes; i++) {
      pieceNote[i] = (byte) (1 + (Player2.nextRandomInt() % 4));
      switch (pieceNote[i]) {
        case 1:
          if (curCol > minCol) {
            curCol--;
          } else {
            pieceNote[i] = 2;
            curCol++;
          }
          break;
        case 2:
          if (curCol < maxCol) {
            curCol++;
          } else {
            pieceNote[i] = 1;
            curCol--;
          }
          break;
        case 3:
          if (curRow > minRow) {
            curRow--;
          } else {
            pieceNote[i] = 4;
            curRow++;
          }
          break;
        case 4:
          if (curRow < maxRow) {
            curRow++;
          } else {
            pieceNote[i] = 3;
            curRow--;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Applies move pieceNote[slot] to the dancer position held in queueHead (column) and noteIndex
   * (row), then starts the cell trail for that move.
   */
  public static final void handleSlot(byte slot) {
    switch (pieceNote[slot]) {
      case 1:
        queueHead--;
        break;
      case 2:
        queueHead++;
        break;
      case 3:
        noteIndex--;
        break;
      case 4:
        noteIndex++;
        break;
      default:
        break;
    }
    startAnimation(pieceNote[slot]);
  }

  /**
   * Sets up the dance level. runTimedFrame is its frame method and releasePuzzleAssets its
   * cleanup. The sequence, the partner sprites and the step counters all start here.
   */
  public static final boolean loadPuzzleAssets() {
    exitPending = false;
    musicStarted = false;
    Player2.lastSpriteTick = 0L;
    Player2.currentTime = 0L;
    GameCanvas.beginLoad(16);
    try {
      GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
      spriteSheet = GameCanvas.loadImage(ObjectIds.SPRITE_SHEET);
      // The tile array is replaced; only slots 3, 6 and 9 are loaded in every mode, and slots 0
      // and 5 only outside prime.
      TileMap.tileImages = new Image[10];
      (TileMap.tileImages)[3] = GameCanvas.loadImage(ObjectIds.TILE_SET_3);
      GameCanvas.advanceLoad();
      TileMap.tileImages[6] = GameCanvas.loadImage(ObjectIds.TILE_SET_6);
      GameCanvas.advanceLoad();
      if (!GameCanvas.playPrime) {
        TileMap.tileImages[0] = GameCanvas.loadImage(ObjectIds.TILE_SET_0);
        GameCanvas.advanceLoad();
        TileMap.tileImages[5] = GameCanvas.loadImage(ObjectIds.TILE_SET_5);
        GameCanvas.advanceLoad();
        hitImage = TileMap.tileImages[0];
        missImage = TileMap.tileImages[5];
      }
      TileMap.tileImages[9] = GameCanvas.loadImage(ObjectIds.TILE_SET_9);
      GameCanvas.advanceLoad();
    } catch (IOException ignored) {
    }

    int[] heroIds = new int[2];
    int[] partnerIds = new int[3];
    int heroWidth;
    int heroHeight;
    int heroAltWidth;
    int heroAltHeight;
    int partnerWidth;
    int partnerHeight;
    int partnerAltWidth;
    int partnerAltHeight;
    int partnerSpecialHeight;
    // caseFlag decides which character the player controls. The other one becomes the pair of
    // dancing partners, with its own frame sizes and culling margins.
    if (GameCanvas.altLayout) {
      heroIds[0] = ObjectIds.CHARACTER_A;
      heroIds[1] = ObjectIds.CHARACTER_A_ALT;
      GameCanvas.spriteWidth = 20;
      GameCanvas.spriteHeight = 57;
      heroWidth = 18;
      heroHeight = 57;
      heroAltWidth = 42;
      heroAltHeight = 67;
      partnerIds[0] = ObjectIds.CHARACTER_B;
      partnerIds[1] = ObjectIds.CHARACTER_B_ALT;
      partnerIds[2] = ObjectIds.CHARACTER_B_SPECIAL;
      boundX = 21;
      boundY = 62;
      partnerWidth = 20;
      partnerHeight = 56;
      partnerAltWidth = 32;
      partnerAltHeight = 69;
      partnerSpecialHeight = 57;
    } else {
      heroIds[0] = ObjectIds.CHARACTER_B;
      heroIds[1] = ObjectIds.CHARACTER_B_ALT;
      GameCanvas.spriteWidth = 21;
      GameCanvas.spriteHeight = 62;
      heroWidth = 20;
      heroHeight = 56;
      heroAltWidth = 32;
      heroAltHeight = 69;
      partnerIds[0] = ObjectIds.CHARACTER_A;
      partnerIds[1] = ObjectIds.CHARACTER_A_ALT;
      partnerIds[2] = ObjectIds.CHARACTER_A_SPECIAL;
      boundX = 20;
      boundY = 57;
      partnerWidth = 18;
      partnerHeight = 57;
      partnerAltWidth = 42;
      partnerAltHeight = 67;
      partnerSpecialHeight = 59;
    }
    // Two player sprites (normal and alternate) and three partner sprites (idle, after input,
    // slide-in) are created with their frame sizes.
    GameCanvas.sprites = new AnimatedSprite[heroIds.length];
    GameCanvas.advanceLoad();
    GameCanvas.sprites[0] = new AnimatedSprite(null, heroIds[0], heroWidth, heroHeight);
    GameCanvas.sprites[1] = new AnimatedSprite(null, heroIds[1], heroAltWidth, heroAltHeight);
    GameCanvas.advanceLoad();
    GameCanvas.gameWorld = new Player2();
    sprites = new AnimatedSprite[partnerIds.length];
    GameCanvas.advanceLoad();
    sprites[0] = new AnimatedSprite(null, partnerIds[0], partnerWidth, partnerHeight);
    sprites[1] = new AnimatedSprite(null, partnerIds[1], partnerAltWidth, partnerAltHeight);
    sprites[2] = new AnimatedSprite(null, partnerIds[2], 28, partnerSpecialHeight);
    GameCanvas.advanceLoad();
    GameCanvas.tileMap = new TileMap();
    GameCanvas.advanceLoad();

    // Prime mode uses map 12 with the falling rectangles; other modes use map 2.
    if (GameCanvas.playPrime) {
      GameCanvas.levelNum = 12;
      enemyX = new int[30];
      enemyY = new int[30];
      enemyWidth = new int[30];
      enemyHeight = new int[30];
      enemyBaseHeight = new int[30];
      enemyColor = new int[30];
      enemySpeed = new int[30];
      enemyDir = new int[30];
      for (int i = 0; i < 30; i++) {
        enemyX[i] = (GameCanvas.viewX + Player2.nextRandomInt() % GameCanvas.viewWidth) << 8;
        enemyY[i] = (GameCanvas.viewY - Player2.nextRandomInt() % GameCanvas.viewHeight) << 8;
        enemyWidth[i] = 3 + Player2.nextRandomInt() % 2;
        enemyHeight[i] = 1 + Player2.nextRandomInt() % 2;
        enemyBaseHeight[i] = enemyHeight[i];
        enemyColor[i] = palette[Player2.nextRandomInt() % palette.length];
        enemySpeed[i] = (20 + Player2.nextRandomInt() % 20) << 8;
        enemyDir[i] = 1;
      }
    } else {
      GameCanvas.levelNum = 2;
    }
    GameCanvas.tileMap.load(GameCanvas.levelNum);
    GameCanvas.advanceLoad();
    // Column 3, row 5 is the dancer's start cell, matching where shuffleSequence begins its random
    // walk.
    queueHead = 3;
    noteIndex = 5;
    GameCanvas.gameWorld.placeAt(queueHead, noteIndex, true);
    pendingCheck = false;
    Player2.frameIndex = 0;
    Player2.facing = 1;
    animState = 0;
    animFrame = 1;
    GameCanvas.advanceLoad();
    GameCanvas.tileMap.moveView(GameCanvas.frameDelta, true);
    GameCanvas.nextState = 0;

    // Tutorial play uses fixed values: 6 moves in groups of 2, 2000 ms between steps and 3000 ms
    // for the longer waits.
    if (GameCanvas.tutorialMode) {
      maxNotes = 6;
      notesPlaced = 2;
      remainingNotes = 2000;
      noteDelay = 3000;
    } else {
      if (GameCanvas.playTrial || GameCanvas.playPrime) {
        GameCanvas.showIntro = false;
        GameCanvas.stepIndex = (byte) (GameCanvas.danceTier - 1);
      }
      // Reads one bonusTable row: total moves, group size, short step delay in ms, long delay in
      // ms, and the value passed to computeScore. Row 0 gives 8 moves in groups of 2, with 500 and
      // 1500 ms.
      maxNotes = (byte) bonusTable[GameCanvas.stepIndex * 5];
      notesPlaced = (byte) bonusTable[GameCanvas.stepIndex * 5 + 1];
      remainingNotes = bonusTable[GameCanvas.stepIndex * 5 + 2];
      noteDelay = bonusTable[GameCanvas.stepIndex * 5 + 3];
    }

    // 32 slots is enough for the largest maxNotes in bonusTable, which is 32.
    pieceNote = new byte[32];
    sequenceBuffer = new byte[32];

    // Builds the sequence and applies its first move at once, so the demo starts with move 0
    // already shown.
    shuffleSequence();
    handleSlot((byte) 0);
    totalSlots = 0L;

    // Round 1 (danceRound 1) shows notesPlaced moves. An expectedMove of 5 matches no direction key
    // until the first round's input begins.
    nextMove = 0;
    lastCell = 0;
    shownMoves = 0;
    groupStep = 0;
    danceRound = 1;
    GameCanvas.gameWorld.auxFlag = 5;
    streakTotal = 0;

    GameCanvas.levelStartTime = 0L;
    GameCanvas.missFlash = false;
    GameCanvas.tutorialErrors = 0;
    GameCanvas.levelDone = false;

    try {
      GameCanvas.advanceLoad();
      GameCanvas.hudImage = GameCanvas.loadImage(ObjectIds.HUD);
      noteImage = GameCanvas.loadImage(ObjectIds.NOTES);
      GameCanvas.advanceLoad();
      if (GameCanvas.playTrial) {
        GameCanvas.decorImage = GameCanvas.loadImage(ObjectIds.TRIAL_DECOR);
      }
      GameCanvas.advanceLoad();
      GameCanvas.sideImageSmall = GameCanvas.loadImage(ObjectIds.SIDE_SMALL);
      GameCanvas.advanceLoad();
      GameCanvas.sideImageLarge = GameCanvas.loadImage(ObjectIds.SIDE_LARGE);
      GameCanvas.advanceLoad();
      if (GameCanvas.tutorialMode) {
        GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        GameCanvas.showWrapped(
            "请注意每次舞蹈箭头=所带的数字,留心节=奏，不要错过拍子；=在哇~出现后，开始=按键，正确会出现数=字，错误会出现红色=大叉。",
            GameCanvas.viewWidth, GameCanvas.viewHeight * 4 / 5);
        GameCanvas.messageShown = true;
      }

      if (GameCanvas.playPrime || GameCanvas.playTrial) {
        if (GameCanvas.bannerImage == null) {
          GameCanvas.bannerImage = GameCanvas.loadImage(ObjectIds.imgBanner);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.arrowImage == null) {
          GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.bgImage == null) {
          GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
        }
      } else {
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
      }
      GameCanvas.advanceLoad();
      GameCanvas.finishLoad();
    } catch (IOException ignored) {
    }

    GameCanvas.gameWorld.placeAt(3, 2, true);
    GameCanvas.gameWorld.setPath(LevelScene.lanePattern, 4);

    // The partners slide in from 55 px away. The arrow row starts one cell to the right and
    // scrolls at 90 px per 1024 ms.
    introMode = false;
    introPhase = true;
    shakeOffset = 55 << 16;
    lastShakeTime = Player2.currentTime;
    blinkIndex = 0;
    blinkOffset = 0;
    waitingRelease = false;
    scrollOffset = cellSize << 16;
    scrollSpeed = 90 << 16;
    showWarning = false;
    GameCanvas.popupKeyMarkOn = true;
    GameCanvas.keyMarksOn = true;
    lastToggleTime = Player2.currentTime;
    return true;
  }

  /**
   * Stops the music, drops the dance level's images, sprites and buffers, and banks levelScore
   * unless the player quit. It dereferences tileMap, playerSprites and sprites, so it must follow
   * loadPuzzleAssets.
   */
  public static final void releasePuzzleAssets() {
    GameCanvas.stopMusic();
    GameCanvas.paused = false;
    missImage = null;
    hitImage = null;
    selectedSprite = null;
    spriteSheet = null;
    GameCanvas.tileMap.release();
    GameCanvas.tileMap = null;
    for (int i = 0; i < GameCanvas.sprites.length; i++) {
      (GameCanvas.sprites)[i] = null;
    }
    GameCanvas.sprites = null;
    GameCanvas.gameWorld = null;
    for (int i = 0; i < sprites.length; i++) {
      (sprites)[i] = null;
    }
    sprites = null;
    pieceNote = null;
    sequenceBuffer = null;
    // Dance scores use offset 10 in bestScores. Clearing a series round here also ends the series
    // flag and marks the dance as cleared, which the other two release methods do not do.
    if (!exitPending) {
      if (GameCanvas.playTrial && GameCanvas.retries < GameCanvas.maxRetries) {
        GameCanvas.retries++;
        GameCanvas.playTrial = false;
        GameCanvas.finaleFlag = true;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(10 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(10 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
      }
      if (GameCanvas.playPrime && GameCanvas.passes < GameCanvas.maxPasses) {
        GameCanvas.passes++;
        GameCanvas.playPrime = false;
        GameCanvas.finaleDone = true;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(10 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(10 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
        if (GameCanvas.score > 999900) {
          GameCanvas.score = 999900;
        }
      }
      GameCanvas.writeSave();
    }

    GameCanvas.hudImage = null;
    noteImage = null;
    GameCanvas.decorImage = null;
    GameCanvas.sideImageSmall = null;
    GameCanvas.sideImageLarge = null;
    if (GameCanvas.tutorialMode) {
      GameCanvas.clearWrapped();
      GameCanvas.messageShown = false;
    }
    GameCanvas.softKeyShown = false;
    GameCanvas.overlayShown = false;
    GameCanvas.bannerImage = null;
    GameCanvas.arrowImage = null;
    GameCanvas.bgImage = null;

    GameCanvas.popupKeyMarkOn = false;
    GameCanvas.keyMarksOn = false;
    enemyX = null;
    enemyY = null;
    enemyWidth = null;
    enemyHeight = null;
    enemyBaseHeight = null;
    enemyColor = null;
    enemySpeed = null;
  }

  // Runs one frame of the dance level and returns a control code.
  public static final int runTimedFrame(Graphics graphics) {
    // Same exit dialog rules as the rhythm level: with no round in progress, or on the last
    // rounds, confirming returns 4; otherwise confirming costs 500 points and returns 3.
    if (GameCanvas.paused) {
      if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
          && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("您确定退出游戏吗?", 1, 0);
          GameCanvas.dialogReady = false;
        }
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      } else {
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("强行退出会扣除5分；=要退出吗？", 1, 0);
          GameCanvas.dialogReady = false;
        }
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      }
      if (GameCanvas.key5 || GameCanvas.keySoftRight) {
        GameCanvas.closeDialog();
        if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
            && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
          return 4;
        }
        exitPending = true;
        GameCanvas.score -= 500;
        if (GameCanvas.score < 0) {
          GameCanvas.score = 0;
        }
        GameCanvas.writeSave();
        return 3;
      }
      if (GameCanvas.keySoftLeft) {
        GameCanvas.closeDialog();
        GameCanvas.keySoftLeft = false;
        GameCanvas.paused = false;
        return 0;
      }
      GameCanvas.scrollMessage();
      return 0;
    }

    if (!musicStarted && (!GameCanvas.tutorialMode || (GameCanvas.tutorialMode && !GameCanvas.messageShown))) {
      GameCanvas.stopMusic();
      if (GameCanvas.playPrime) {
        GameCanvas.playMidi("/prime-epreuve.mid");
      } else {
        GameCanvas.playMidi("/chateau-epreuve.mid");
      }
      GameCanvas.startMusic(false);
      musicStarted = true;
    }
    GameCanvas.gameWorld.pathReady = false;
    // The intro runs first: at step 0 the type-1 object gets missImage, and at step 3 it gets
    // hitImage. When the intro finishes, the player returns to the idle pose facing direction 1.
    if (GameCanvas.gameWorld.pathIndex != -1) {
      if (!GameCanvas.playPrime) {
        if (GameCanvas.gameWorld.pathIndex == 0) {
          for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
            if (GameCanvas.tileMap.objects[i] != null) {
              if (GameCanvas.tileMap.objects[i].type == 1) {
                selectedSprite = GameCanvas.tileMap.objects[i];
                break;
              }
            }
          }
          selectedSprite.image = missImage;
          selectedSprite.srcX = 0;
          selectedSprite.srcY = 0;
          selectedSprite.width = 70;
          selectedSprite.height = 70;
        }
        if (GameCanvas.gameWorld.pathIndex == 3) {
          selectedSprite.image = hitImage;
          selectedSprite.srcX = 0;
          selectedSprite.srcY = 0;
          selectedSprite.width = 39;
          selectedSprite.height = 70;
        }
      }
      GameCanvas.gameWorld.update(GameCanvas.frameDelta);
      if (GameCanvas.gameWorld.pathIndex == -1) {
        pendingCheck = false;
        Player2.frameIndex = 0;
        Player2.facing = 1;
      }
    }

    GameCanvas.paused = false;

    graphics.setColor(51, 102, 153);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.tileMap.draw(graphics);
    // The trail is drawn as previous step then current step, and advanced every 60 ms, but only
    // after the opening wait.
    if (!introPhase) {
      if (selectionActive) {
        drawCursor(graphics, prevCursorCol, prevCursorRow, false);
        drawCursor(graphics, cursorCol, cursorRow, true);
        if (Player2.currentTime - cursorMoveTime >= 60L) {
          cursorMoveTime = Player2.currentTime;
          updateCursorMove();
        }
      }
    }

    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if ((GameCanvas.tileMap.objects)[i] != null) {
        (GameCanvas.tileMap.objects)[i].paint(graphics);
      }
    }
    if (GameCanvas.playPrime) {
      toggleTiles();
    }

    // After noteDelay ms the opening wait ends. levelStartTime and the step timer are stamped so
    // the first demo step follows its own delay.
    if (introPhase && Player2.currentTime - totalSlots >= noteDelay) {
      introPhase = false;
      GameCanvas.levelStartTime = Player2.currentTime;
      totalSlots = GameCanvas.levelStartTime;
    }

    drawDecorations(graphics);

    GameCanvas.gameWorld.draw(graphics);

    // Partners stand two tile columns left and right of the player, pushed outward by the
    // remaining slide distance. The right one is drawn mirrored.
    drawSprite(graphics, (Player2.tileX - 2) * TileMap.tileWidth - (shakeOffset >> 16), 4 * TileMap.tileHeight,
        blinkOffset, false);
    drawSprite(graphics, (Player2.tileX + 2) * TileMap.tileWidth + (shakeOffset >> 16),
        4 * TileMap.tileHeight, blinkIndex, true);

    if (!GameCanvas.messageShown) {
      // The slide distance shrinks by Player2.speedX per 1024 ms and is clamped at 0. During
      // the slide, both partners step through frames 0..3 every 120 ms.
      if (shakeOffset > 0) {
        shakeOffset -= (Player2.speedX * GameCanvas.frameDelta) / 1024;
        if (shakeOffset < 0) {
          shakeOffset = 0;
        }

        if (Player2.currentTime - lastShakeTime >= 120L) {
          lastShakeTime = Player2.currentTime;
          blinkOffset++;
          if (blinkOffset >= 4) {
            blinkOffset = 0;
          }
          blinkIndex++;
          if (blinkIndex >= 4) {
            blinkIndex = 0;
          }
        }
      }
    }
    if (GameCanvas.playTrial) {
      // The trial decoration is drawn only when any part of its 74x39 image overlaps the view.
      int decorX = GameCanvas.viewX
          + ((((bonusCol * TileMap.tileWidth) << 16) + TileMap.scrollX) >> 16)
          + ((TileMap.tileWidth - 74) >> 1);
      int decorY = GameCanvas.viewY
          + ((((bonusRow * TileMap.tileWidth) << 16) + TileMap.scrollY) >> 16)
          + TileMap.tileHeight - 39;
      if (decorX > GameCanvas.viewX - 74
          && decorX < GameCanvas.viewX + GameCanvas.viewWidth) {
        if (decorY > GameCanvas.viewY - 39
            && decorY < GameCanvas.viewY + GameCanvas.viewHeight) {
          GameCanvas.drawSprite(graphics, GameCanvas.decorImage, decorX, decorY, 0, 0, 0, 74,
              39, 0);
        }
      }
    }
    if (GameCanvas.playPrime) {
      for (int i = 0; i < 30; i++) {
        enemyY[i] += (enemySpeed[i] * GameCanvas.frameDelta) / 1024;
        if ((enemyY[i] >> 8) > GameCanvas.viewY + GameCanvas.viewHeight + enemyHeight[i]) {
          enemyX[i] = (GameCanvas.viewX + Player2.nextRandomInt() % GameCanvas.viewWidth) << 8;
          enemyY[i] = (GameCanvas.viewY - 10) << 8;
          enemyWidth[i] = 3 + Player2.nextRandomInt() % 2;
          enemyHeight[i] = 1 + Player2.nextRandomInt() % 2;
          enemyBaseHeight[i] = enemyHeight[i];
          enemyColor[i] = palette[Player2.nextRandomInt() % palette.length];
          enemySpeed[i] = (20 + Player2.nextRandomInt() % 20) << 8;
          enemyDir[i] = 1;
        } else {
          enemyBaseHeight[i] += enemyDir[i];
          if (enemyBaseHeight[i] > enemyHeight[i] || enemyBaseHeight[i] < -enemyHeight[i]) {
            enemyDir[i] = -enemyDir[i];
            enemyBaseHeight[i] += enemyDir[i];
          }
        }
        graphics.setColor(enemyColor[i]);
        graphics.fillRect(enemyX[i] >> 8, enemyY[i] >> 8, enemyWidth[i], enemyHeight[i] + enemyBaseHeight[i]);
      }
    }
    if (!introPhase) {
      // While moves are still being shown this round, the bottom row holds lastCell + 1 cells. The
      // row is right-aligned so the newest cell ends at the right edge, and scrollOffset slides it
      // in.
      if (shownMoves < notesPlaced * danceRound) {
        introMode = true;
        // The row height is the larger of the font and the cell height, and cells are centred
        // vertically in it.
        int snY = GameCanvas.lineHeight > cellHeight ? GameCanvas.lineHeight : cellHeight;

        int snX = GameCanvas.viewX + GameCanvas.viewWidth
            - (cellSize + 2) * (lastCell + 1) + (scrollOffset >> 16);
        int snY2 = GameCanvas.viewY + GameCanvas.viewHeight - (snY + 2) + ((2 + snY - cellHeight) / 2);

        // A blank cell separates each group of notesPlaced arrows.
        int step = 0;
        int j = 0;
        int k = 0;
        // Trace with notesPlaced 2 and lastCell 4: steps 0 and 1 draw moves 0 and 1, step 2 is blank
        // and resets j, and steps 3 and 4 draw moves 2 and 3. Cells wholly left of the screen are
        // skipped.
        while (step <= lastCell) {
          if (j >= notesPlaced) {
            j = 0;
          } else {
            if (snX > -cellSize) {
              drawNote(graphics, pieceNote[k], snX, snY2);
            }
            k++;
            j++;
          }
          step++;
          snX += (cellSize + 2);
        }

        // The label follows the last cell with a 1 px dark shadow. It clears itself once it has
        // scrolled wholly past the left edge, which ends the pause the warning holds.
        if (showWarning) {
          String flagStr = "哇~";
          int textX = snX + cellSize + 2;
          int teYY = GameCanvas.viewY + GameCanvas.viewHeight - (snY + 2)
              + ((2 + snY - GameCanvas.lineHeight) / 2);
          graphics.setColor(0);
          graphics.drawString(flagStr, textX - 1, teYY - 1, 0);
          graphics.setColor(-1);
          graphics.drawString(flagStr, textX, teYY, 0);
          if ((snX + cellSize + 2 + ObjectIds.font.stringWidth(flagStr)) < 0) {
            showWarning = false;
          }
        }
        // The row keeps moving while the label shows, or until the newest cell has slid fully into
        // place.
        if (showWarning || scrollOffset > 0) {
          scrollOffset -= (scrollSpeed * GameCanvas.frameDelta) / 1024;
        }
      } else {
        if (introMode) {
          introMode = false;
        }

        int snY = GameCanvas.lineHeight > cellHeight ? GameCanvas.lineHeight : cellHeight;

        // During input, the row shows only the streakCount moves entered so far, taken from
        // sequenceBuffer, so misses appear as the miss cell.
        int snX = GameCanvas.viewX + GameCanvas.viewWidth - (cellSize + 2) * (streakCount + 1) + (scrollOffset >> 16);
        int snY2 = GameCanvas.viewY + GameCanvas.viewHeight - (snY + 2) + ((2 + snY - cellHeight) / 2);
        int step = 1;
        int k = 0;
        while (step <= streakCount) {
          if (snX > -cellSize) {
            drawNote(graphics, sequenceBuffer[k], snX, snY2);
          }
          k++;
          step++;
          snX += (cellSize + 2);
        }

        if (showWarning) {
          String flagStr = "连续的";
          int textX = snX + cellSize + 2;

          int teYY = GameCanvas.viewY + GameCanvas.viewHeight - (snY + 2)
              + ((2 + snY - GameCanvas.lineHeight) / 2);

          graphics.setColor(0);
          graphics.drawString(flagStr, textX - 1, teYY - 1, 0);
          graphics.setColor(-1);
          graphics.drawString(flagStr, textX, teYY, 0);
          if ((snX + cellSize + 2 + ObjectIds.font.stringWidth(flagStr)) < 0) {
            showWarning = false;
          }
        }
        if (showWarning || scrollOffset > 0) {
          scrollOffset -= (scrollSpeed * GameCanvas.frameDelta) / 1024;
        }
      }
    }

    // While finishing, the progress bar and the trail keep updating. After 1000 ms the score is
    // computed from the elapsed time, the misses and column 4 of the row, and 14 is returned.
    if (GameCanvas.levelDone) {
      GameCanvas.drawHud(graphics, streakTotal, maxNotes, GameCanvas.tutorialErrors, true);
      updateCursorMove();
      GameCanvas.levelDoneTimer += GameCanvas.frameDelta;
      if (Player2.frameIndex != 1) {
        Player2.frameIndex = 1;
        GameCanvas.gameWorld.animTick = 0;
      }
      if (GameCanvas.levelDoneTimer > 1000L) {
        GameCanvas.gameScore = GameCanvas.computeScore(Player2.currentTime - GameCanvas.levelStartTime, GameCanvas.tutorialErrors,
            bonusTable[GameCanvas.stepIndex * 5 + 4]);
        return 14;
      } else if (GameCanvas.levelDoneTimer > 200L) {
        Player2.facing = 0;
      } else {
        Player2.facing = 2;
      }
      return 0;
    }

    if (GameCanvas.tutorialMode && GameCanvas.messageShown) {
      GameCanvas.scrollMessage();
      GameCanvas.drawBox(graphics, 59, 116, 171, 0, GameCanvas.wrapY, GameCanvas.wrapWidth, GameCanvas.wrappedLines,
          GameCanvas.wrapLineCount, GameCanvas.wrapScroll);
      return 0;
    }

    if (!GameCanvas.paused && !GameCanvas.messageShown) {
      Player2.currentTime += GameCanvas.frameDelta;
      // The input timer runs only while waiting for player input; during the opening wait, the
      // demo, or the wait between rounds, it stays at 0.
      if (!introPhase && !waitingRelease && !introMode) {
        inputTimer += GameCanvas.frameDelta;
      } else {
        inputTimer = 0;
      }
      GameCanvas.tickFlash();
    }

    if (!introPhase) {
      if (introMode) {
        // The last step of a round waits the longer delay.
        if (groupStep == notesPlaced - 1 && danceRound > 1) {
          nextCheckTime = noteDelay;
        } else {
          nextCheckTime = remainingNotes;
        }

        // A demo step fires each time nextCheckTime ms have passed, but never while the label is
        // scrolling away.
        if (shownMoves < notesPlaced * danceRound) {
          if (!showWarning) {
            if (Player2.currentTime - totalSlots >= nextCheckTime) {
              totalNotes = Player2.currentTime;
              totalSlots = Player2.currentTime;
              nextMove++;
              lastCell++;
              shownMoves++;
              groupStep++;
              // groupStep wraps every notesPlaced moves, marking group boundaries in the shown row.
              if (groupStep >= notesPlaced) {
                groupStep = 0;
              }
              // The label is raised when the round's last move is shown, so the whole row scrolls
              // away before input begins.
              if (shownMoves == notesPlaced * danceRound - 1) {
                showWarning = true;
              }
              // Once every move of the round has been shown, input begins from move 0. Otherwise
              // the next move is applied to the dancer and its trail starts.
              if (shownMoves >= notesPlaced * danceRound) {
                notesTotal = 0;
                streakCount = 0;
                inputTimer = 0;
                GameCanvas.gameWorld.auxFlag = pieceNote[0];
                scrollOffset = cellSize << 16;
              } else {
                if (nextMove < maxNotes) {
                  handleSlot(nextMove);
                }
              }
              scrollOffset = cellSize << 16;
              // At the end of a group, with more moves still to come, lastCell is bumped once more so
              // that a blank cell separates the groups, and the row gets an extra cell of slide.
              if (groupStep == notesPlaced - 1) {
                if (shownMoves < notesPlaced * danceRound - 1) {
                  lastCell++;
                  scrollOffset += cellSize << 16;
                }
              }
            }
          }
        }
      } else {
        // Input is taken only when no round change is pending and the trail has finished; the 5
        // placeholder also counts as a move to expect.
        if (!waitingRelease && !selectionActive
            && GameCanvas.gameWorld.auxFlag != 0) {
          int keySlot = 0;

          // Keys 4, 6, 2 and 8 map to directions 1, 2, 3 and 4, the same codes as the moves. If
          // several are pressed in one frame, the last one checked wins.
          if (GameCanvas.key4) {
            GameCanvas.key4 = false;
            Player2.facing = 1;
            keySlot = 1;
            Player2.moveDir = 1;
          }

          if (GameCanvas.key6) {
            GameCanvas.key6 = false;
            Player2.facing = 2;
            keySlot = 1;
            Player2.moveDir = 2;
          }

          if (GameCanvas.key2) {
            GameCanvas.key2 = false;
            Player2.facing = 0;
            keySlot = 1;
            Player2.moveDir = 3;
          }

          if (GameCanvas.key8) {
            GameCanvas.key8 = false;
            Player2.facing = 3;
            keySlot = 1;
            Player2.moveDir = 4;
          }

          // A key press, or reaching the 3000 ms timeout, resolves the current move. A timeout
          // counts as a miss even if a key was pressed in the same frame.
          if (keySlot != 0 || inputTimer >= inputTimeout) {
            // The reaction frame follows the move that was expected, not the key that was pressed.
            switch (pieceNote[notesTotal]) {
              case 1:
                animFrame = 1;
                break;
              case 2:
                animFrame = 2;
                break;
              case 3:
                animFrame = 0;
                break;
              case 4:
                animFrame = 3;
                break;
              default:
                break;
            }

            Player2.frameIndex = 1;
            animState = 1;
            lastInputTime = Player2.currentTime;
            sequenceBuffer[notesTotal] = pieceNote[notesTotal];
            scrollOffset = cellSize << 16;
            // A correct key in time replays that move's trail. Anything else records a 5 in the
            // input row, clears the direction, flashes a miss and counts it; 20 misses end the
            // level with score 0 through nextState 14.
            if (Player2.moveDir == GameCanvas.gameWorld.auxFlag
                && inputTimer < inputTimeout) {
              startAnimation(GameCanvas.gameWorld.auxFlag);
              pendingCheck = true;
            } else {
              Player2.moveDir = 0;
              if (inputTimer < inputTimeout) {
                pendingCheck = true;
              }
              inputTimer = 0;
              sequenceBuffer[notesTotal] = 5;
              GameCanvas.triggerFlash(false);
              GameCanvas.missFlash = true;
              GameCanvas.missTime = Player2.currentTime;
              GameCanvas.tutorialErrors++;
              if (GameCanvas.tutorialErrors >= 20) {
                GameCanvas.gameScore = 0;
                GameCanvas.levelDone = false;
                GameCanvas.nextState = 14;
              }
            }
            GameCanvas.gameWorld.auxFlag = 5;
            notesTotal++;
            streakCount++;
            inputTimer = 0;
            if (streakTotal < notesTotal) {
              streakTotal = notesTotal;
            }
            // All moves entered finishes the level. Otherwise, either the next move of this round
            // is expected, or the round is complete and the label plus the round change are armed.
            if (notesTotal >= maxNotes) {
              GameCanvas.levelDone = true;
              GameCanvas.levelDoneTimer = 0L;
            } else if (notesTotal < notesPlaced * danceRound) {
              GameCanvas.gameWorld.auxFlag = pieceNote[notesTotal];
            } else {
              showWarning = true;
              waitingRelease = true;
            }
          }
        }

        // After the label has scrolled away, the demo is rebuilt: the dancer returns to (3,5), the
        // step counters reset, move 0 is applied again, and danceRound grows. The next round is
        // therefore notesPlaced moves longer: 2, 4, 6, then 8 for row 0.
        if (!showWarning) {
          if (waitingRelease) {
            if (retryPending && !selectionActive) {
              waitingRelease = false;
              retryPending = false;
              notesTotal = 0;
              streakCount = 0;
              scrollOffset = cellSize << 16;
            }

            notesTotal = 0;
            streakCount = 0;
            scrollOffset = cellSize << 16;
            waitingRelease = false;
            inputTimer = 0;
            queueHead = 3;
            noteIndex = 5;
            shownMoves = 0;
            nextMove = 0;
            lastCell = 0;
            handleSlot(nextMove);
            totalSlots = Player2.currentTime;
            danceRound++;
          }
        }
      }
    }
    // The reaction pose lasts 250 ms after an input, then the partners and player return to idle.
    if (pendingCheck && Player2.frameIndex == 1) {
      if (Player2.currentTime - lastInputTime > 250L) {
        pendingCheck = false;
        lastInputTime = Player2.currentTime;
        Player2.frameIndex = 0;
        Player2.facing = 1;
        animState = 0;
        animFrame = 1;
      }
    }
    if (!GameCanvas.tutorialMode || !GameCanvas.messageShown) {
      GameCanvas.drawHud(graphics, streakTotal, maxNotes, GameCanvas.tutorialErrors, true);
    }

    // The miss flash lasts 500 ms in this level.
    if (GameCanvas.missFlash && Player2.currentTime - GameCanvas.missTime >= 500L) {
      GameCanvas.missFlash = false;
    }

    if (GameCanvas.keySoftLeft) {
      GameCanvas.keySoftLeft = false;
      GameCanvas.paused = true;
    }

    if (GameCanvas.nextState != 0) {
      return GameCanvas.nextState;
    }
    return 0;
  }

  /**
   * Draws one cell of the arrow row. Moves 1, 2 and 4 use the side arrow with different drawRegion
   * transforms, move 3 uses the cell at the origin, and 5 uses the third cell. Moves 1..4 also get
   * the key digit (4, 6, 2 or 8) centred on top, using the same 11x13 glyph grid as the rhythm
   * lane. Digit 6 comes from (25, 13) and is offset (6, 5) inside a 24 px cell.
   */
  public static final void drawNote(Graphics graphics, byte note, int drawX, int drawY) {
    int teNo = -1;

    switch (note) {
      case 1:
        GameCanvas.drawSprite(graphics, LevelScene.spriteSheet, drawX, drawY, 0,
            LevelScene.noteAnimX + LevelScene.cellSize, LevelScene.noteAnimY,
            LevelScene.cellSize, LevelScene.cellHeight, 1);
        teNo = 4;
        break;

      case 2:
        GameCanvas.drawSprite(graphics, LevelScene.spriteSheet, drawX, drawY, 0,
            LevelScene.noteAnimX + LevelScene.cellSize, LevelScene.noteAnimY,
            LevelScene.cellSize, LevelScene.cellHeight, 0);
        teNo = 6;
        break;

      case 3:
        GameCanvas.drawSprite(graphics, LevelScene.spriteSheet, drawX, drawY, 0,
            LevelScene.noteAnimX, LevelScene.noteAnimY,
            LevelScene.cellSize, LevelScene.cellHeight, 0);
        teNo = 2;
        break;

      case 4:
        GameCanvas.drawSprite(graphics, LevelScene.spriteSheet, drawX, drawY, 0,
            LevelScene.noteAnimX + LevelScene.cellSize, LevelScene.noteAnimY,
            LevelScene.cellSize, LevelScene.cellHeight, 2);
        teNo = 8;
        break;

      case 5:
        GameCanvas.drawSprite(graphics, LevelScene.spriteSheet, drawX, drawY, 0,
            LevelScene.noteAnimX + (2 * LevelScene.cellSize),
            LevelScene.noteAnimY, LevelScene.cellSize, LevelScene.cellHeight,
            0);
        break;

      default:
        break;
    }
    if (teNo != -1) {
      int JJ = teNo % 5;
      int KK = teNo / 5;
      GameCanvas.drawSprite(graphics, LevelScene.noteImage,
          drawX + ((LevelScene.cellSize - 11) / 2),
          drawY + ((LevelScene.cellHeight - 13) / 2), 0,
          14 + JJ * 11, 0 + KK * 13, 11, 13, 0);
    }
  }

  /**
   * Draws one partner sprite bottom-aligned on the tile at (spriteX, spriteY), centred
   * horizontally, and culled against the view using the boundX and boundY margins. During the
   * slide-in, outside the demo, it uses sprite 2 with the given frame. During the demo it
   * alternates animations 4 and 5 with GameCanvas.blinkOn; otherwise it uses animState and
   * animFrame.
   */
  public static final void drawSprite(Graphics graphics, int spriteX, int spriteY,
      int spriteIndex, boolean horizontal) {
    byte state = shakeOffset > 0 && !introMode ? (byte) 2 : animState;
    int spriteW = sprites[state].frameWidth;
    int spriteH = sprites[state].frameHeight;

    int offsetX = TileMap.scrollX >> 16;
    int offsetY = TileMap.scrollY >> 16;

    int x = GameCanvas.viewX + spriteX + ((TileMap.tileWidth - spriteW) >> 1) + offsetX;
    int y = GameCanvas.viewY + spriteY + TileMap.tileHeight - spriteH + offsetY - 2;

    if (x > GameCanvas.viewX - boundX && x < GameCanvas.viewX + GameCanvas.viewWidth) {
      if (y > GameCanvas.viewY - boundY && y < GameCanvas.viewY + GameCanvas.viewHeight) {
        sprites[state].originX = x;
        sprites[state].originY = y;
        sprites[state].mode = horizontal ? 1 : 0;
        if (!introMode) {
          sprites[state].setFrame(shakeOffset > 0 ? spriteIndex : animFrame);
        } else if (GameCanvas.blinkOn) {
          sprites[state].setFrame(4);
        } else {
          sprites[state].setFrame(5);
        }

        sprites[state].paint(graphics);
      }
    }
  }

  /**
   * Prime-mode ornaments drawn after the intro. Two small images orbit the player along
   * activePaths, and two large ones sit at tile columns 0 and 4 on row 1, the second drawn with
   * transform 1. With a game state other than 8 or 9, activePaths keeps its earlier value, which
   * is null before the first match.
   */
  public static final void drawDecorations(Graphics graphics) {
    if (GameCanvas.playPrime) {
      if (GameCanvas.gameWorld.pathIndex == -1) {
        if (GameCanvas.gameState == 9) {
          pathOffsets[0][0][0] = GameCanvas.gameWorld.screenX - 20;
          pathOffsets[0][0][1] = GameCanvas.gameWorld.screenY - 10;
          pathOffsets[1][0][0] = GameCanvas.gameWorld.screenX + 20;
          pathOffsets[1][0][1] = GameCanvas.gameWorld.screenY + 14;
          activePaths = leftPath;
        } else if (GameCanvas.gameState == 8) {
          pathOffsets[0][0][0] = GameCanvas.gameWorld.screenX - 5;
          pathOffsets[0][0][1] = GameCanvas.gameWorld.screenY;
          pathOffsets[1][0][0] = GameCanvas.gameWorld.screenX + 5;
          pathOffsets[1][0][1] = GameCanvas.gameWorld.screenY + 30;
          activePaths = rightPath;
        }
        // Each decoration moves between its path points; progress is 10-bit fixed point.
        for (int i = 0; i < pathIndex.length; i++) {
          int startX = activePaths[i][pathIndex[i]][0];
          int startY = activePaths[i][pathIndex[i]][1];
          int endX = activePaths[i][((pathIndex[i] + 1) % activePaths[i].length)][0];
          int endY = activePaths[i][((pathIndex[i] + 1) % activePaths[i].length)][1];
          // Linear interpolation with 10-bit progress. On leftPath's first segment, (0,0) to
          // (30,30), progress 512 gives (15, 15) added to the anchor.
          int currentX = pathOffsets[i][0][0] + startX
              + (((endX - startX) * pathProgress[i]) >> 10);
          int currentY = pathOffsets[i][0][1] + startY
              + (((endY - startY) * pathProgress[i]) >> 10);
          GameCanvas.drawSprite(graphics, GameCanvas.sideImageSmall, GameCanvas.viewX + currentX,
              ((GameCanvas.viewY) + currentY), 0, 0, 0, 43, 21, 0);
          // The second copy sits 21 px lower with transform 2, completing a 43x42 image from one
          // 43x21 region.
          GameCanvas.drawSprite(graphics, GameCanvas.sideImageSmall, GameCanvas.viewX + currentX,
              ((GameCanvas.viewY) + currentY + 21), 0, 0, 0, 43, 21, 2);
          // Progress advances by frameTime, so each segment takes about 1024 ms. After the third
          // point the path wraps to the first.
          pathProgress[i] += GameCanvas.frameDelta;
          if (pathProgress[i] >= 1024) {
            pathIndex[i] = (pathIndex[i] + 1) % activePaths[i].length;
            pathProgress[i] = 0;
          }
        }
        int offsetX = TileMap.scrollX >> 16;
        int offsetY = TileMap.scrollY >> 16;
        int x = GameCanvas.viewX + 0 * TileMap.tileWidth + offsetX;
        int y = GameCanvas.viewY + 1 * TileMap.tileHeight + TileMap.tileHeight
            - 35 + offsetY - 2;
        int x2 = GameCanvas.viewX + 4 * TileMap.tileWidth + offsetX;
        int y2 = GameCanvas.viewY + 1 * TileMap.tileHeight + TileMap.tileHeight
            - 35 + offsetY - 2;

        GameCanvas.drawSprite(graphics, GameCanvas.sideImageLarge, x, y, 0, 0, 0, 84, 35, 0);
        GameCanvas.drawSprite(graphics, GameCanvas.sideImageLarge, x2, y2, 0, 0, 0, 84, 35, 1);
      }
    }
  }

  // Swaps every animated tile to its alternate frame every 200 ms.
  public static final void toggleTiles() {
    if (Player2.currentTime - lastToggleTime >= 200L) {
      lastToggleTime = Player2.currentTime;
      tileToggle = !tileToggle;
      for (int i = 0; i < TileMap.mapColumns * TileMap.mapRows; i++) {
        byte tileId = GameCanvas.tileMap.tileLayer[i];
        for (int j = 0; j < tilePairs.length; j++) {
          if (tileId == tilePairs[j]) {
            // (j >> 1) << 1 finds the first index of the pair. Tile 10 is at index 3, which gives
            // base 2, so the tile becomes 3 when tileToggle is true and 10 when it is false. All
            // paired tiles therefore show the same phase.
            int base = (j >> 1) << 1;
            int newIndex = base + (tileToggle ? 0 : 1);
            GameCanvas.tileMap.tileLayer[i] = (byte) tilePairs[newIndex];
            break;
          }
        }
      }
    }
  }

  // Places pieces in the 2x2 blocks at the four corners of the grid.
  public static final void spawnPieces(int blue3Count, int blue1Count) {
    boolean[] tried = new boolean[4];
    int attempts = 0;
    // Prime uses tiles F and E in place of C and A for the two kinds of piece.
    int replaceTile = GameCanvas.playPrime ? tileBlockF : tileBlockC;
    int addTile = GameCanvas.playPrime ? tileBlockE : tileBlockA;

    // Each of the four corners is visited once, in random order. Draws of corners already tried
    // are skipped without counting, so the loop ends only after all four.
    while (attempts < 4) {
      int cornerIndex = Player2.nextRandomInt() % 4;
      if (tried[cornerIndex]) {
        continue;
      }
      int cornerX = 0;
      int cornerY = 0;
      int blocked = 0;
      // The 2x2 corner blocks start at (1,3), (6,3), (1,8) and (6,8), so they cover columns 1..2
      // or 6..7 and rows 3..4 or 8..9.
      switch (cornerIndex) {
        case 0:
          cornerX = gridMinX;
          cornerY = gridMinY;
          break;
        case 1:
          cornerX = gridMaxX - 1;
          cornerY = gridMinY;
          break;
        case 2:
          cornerX = gridMinX;
          cornerY = gridMaxY - 1;
          break;
        case 3:
          cornerX = gridMaxX - 1;
          cornerY = gridMaxY - 1;
          break;
        default:
          break;
      }

      // A corner that already holds the piece tile is skipped. Cells with any non-zero attribute
      // count as blocked.
      boolean hit = false;
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 2; k++) {
          int cell = j + cornerX + (k + cornerY) * TileMap.mapColumns;
          if (GameCanvas.tileMap.tileLayer[cell] == replaceTile) {
            hit = true;
          } else if ((GameCanvas.tileMap.tileFlags)[cell] != 0) {
            blocked++;
          }
        }
      }

      // At most one piece per corner. If the block has no piece and fewer than four blocked cells,
      // at least one of its cells has attribute 0, so the random pick below always has a free cell
      // to find.
      if (!hit && blue3Count > 0 && blocked < 4) {
        int cell;
        do {
          cell = cornerX + Player2.nextRandomInt() % 2 + (cornerY + Player2.nextRandomInt() % 2) * TileMap.mapColumns;
        } while ((GameCanvas.tileMap.tileFlags)[cell] != 0);
        // The piece's slot is totalNotes - remainingNotes, which runs 0, 1, 2 as pieces are
        // placed. The original tile is kept in pieceNote and the cell in pieceIndex, so they can
        // be restored or blinked later.
        pieceNote[(int) totalNotes - remainingNotes] = GameCanvas.tileMap.tileLayer[cell];
        GameCanvas.tileMap.tileLayer[cell] = (byte) replaceTile;
        pieceIndex[(int) totalNotes - remainingNotes] = (short) cell;
        // The last slotCount pieces placed get attribute 51 and the rest get 50. With totalNotes 4
        // and slotCount 1, only the fourth piece gets 51, because 1 >= 1 holds only when one piece
        // remains.
        if (noteDelay >= remainingNotes) {
          (GameCanvas.tileMap.tileFlags)[cell] = 51;
          noteDelay--;
        } else {
          (GameCanvas.tileMap.tileFlags)[cell] = 50;
        }
        remainingNotes--;
        blue3Count--;
      }

      tried[cornerIndex] = true;
      attempts++;
    }
    for (int m = 0; m < 4; m++) {
      tried[m] = false;
    }
    attempts = 0;
    // The second pass places at most one second-kind piece per corner, with attribute 30. Its slot
    // is totalSlots - remainingSlots, and its 500 ms timer is cleared.
    while (attempts < 4) {
      int cornerIndex = Player2.nextRandomInt() % 4;
      if (tried[cornerIndex]) {
        continue;
      }
      int cornerX2 = 0;
      int cornerY = 0;
      int hitCount = 0;
      switch (cornerIndex) {
        case 0:
          cornerX2 = gridMinX;
          cornerY = gridMinY;
          break;
        case 1:
          cornerX2 = gridMaxX - 1;
          cornerY = gridMinY;
          break;
        case 2:
          cornerX2 = gridMinX;
          cornerY = gridMaxY - 1;
          break;
        case 3:
          cornerX2 = gridMaxX - 1;
          cornerY = gridMaxY - 1;
          break;
        default:
          break;
      }

      boolean hit = false;
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 2; k++) {
          int cell = j + cornerX2 + (k + cornerY) * TileMap.mapColumns;
          if (GameCanvas.tileMap.tileLayer[cell] == addTile) {
            hit = true;
          } else if ((GameCanvas.tileMap.tileFlags)[cell] != 0) {
            hitCount++;
          }
        }
      }

      if (!hit && blue1Count > 0 && hitCount < 4) {
        int cell;
        do {
          cell = cornerX2 + Player2.nextRandomInt() % 2 + (cornerY + Player2.nextRandomInt() % 2) * TileMap.mapColumns;
        } while ((GameCanvas.tileMap.tileFlags)[cell] != 0);
        GameCanvas.tileMap.tileLayer[cell] = (byte) addTile;
        pieceTimer[(int) totalSlots - remainingSlots] = 0L;
        pieceFlag[(int) totalSlots - remainingSlots] = false;
        pieceCell[(int) totalSlots - remainingSlots] = (short) cell;
        (GameCanvas.tileMap.tileFlags)[cell] = 30;
        remainingSlots--;
        blue1Count--;
      }

      tried[cornerIndex] = true;
      attempts++;
    }
  }

  // Places pieces on short lines along each side of the grid, offset from the edge by the given distance.
  public static final void spawnPiecesRow(int blue3Count, int blue1Count, int offset) {
    boolean[] tried = new boolean[4];
    int attempts = 0;
    int replaceTile = GameCanvas.playPrime ? tileBlockF : tileBlockC;
    int addTile = GameCanvas.playPrime ? tileBlockE : tileBlockA;

    while (attempts < 4) {
      int side = Player2.nextRandomInt() % 4;
      if (tried[side]) {
        continue;
      }
      int startX = 0;
      int startY = 0;
      int blocked = 0;
      switch (side) {
        case 0:
          startX = gridMinX + 2;
          startY = gridMinY + offset;
          break;
        case 1:
          startX = gridMaxX - offset;
          startY = gridMinY + 2;
          break;
        case 2:
          startX = gridMinX + 2;
          startY = gridMaxY - offset;
          break;
        case 3:
          startX = gridMinX + offset;
          startY = gridMinY + 2;
          break;
        default:
          break;
      }

      boolean hit = false;
      for (int j = 0; j < 3; j++) {
        int cX;
        int cY;
        // Even sides (top and bottom) run along x, and odd sides run along y.
        if (side % 2 == 0) {
          cX = startX + j;
          cY = startY;
        } else {
          cX = startX;
          cY = startY + j;
        }
        int cell = cX + cY * TileMap.mapColumns;
        if (GameCanvas.tileMap.tileLayer[cell] == replaceTile) {
          hit = true;
        } else if ((GameCanvas.tileMap.tileFlags)[cell] != 0) {
          blocked++;
        }
      }

      // A side whose line already holds the piece tile, or has all three cells blocked, is
      // skipped. Otherwise one free cell of the line is chosen at random, with the same slot rules
      // as spawnPieces.
      if (!hit && blue3Count > 0 && blocked < 3) {
        int cell;
        do {
          int cX;
          int cY;
          if (side % 2 == 0) {
            cX = startX + Player2.nextRandomInt() % 3;
            cY = startY;
          } else {
            cX = startX;
            cY = startY + Player2.nextRandomInt() % 3;
          }
          cell = cX + cY * TileMap.mapColumns;
        } while ((GameCanvas.tileMap.tileFlags)[cell] != 0);
        pieceNote[(int) totalNotes - remainingNotes] = GameCanvas.tileMap.tileLayer[cell];
        GameCanvas.tileMap.tileLayer[cell] = (byte) replaceTile;
        pieceIndex[(int) totalNotes - remainingNotes] = (short) cell;
        if (noteDelay >= remainingNotes) {
          (GameCanvas.tileMap.tileFlags)[cell] = 51;
          noteDelay--;
        } else {
          (GameCanvas.tileMap.tileFlags)[cell] = 50;
        }
        remainingNotes--;
        blue3Count--;
      }

      tried[side] = true;
      attempts++;
    }
    for (int m = 0; m < 4; m++) {
      tried[m] = false;
    }
    attempts = 0;
    // The second pass places second-kind pieces on the same lines, at most one per side, with
    // attribute 30 and a cleared timer.
    while (attempts < 4) {
      int side = Player2.nextRandomInt() % 4;
      if (tried[side]) {
        continue;
      }
      int startX = 0;
      int startY = 0;
      int blocked = 0;
      switch (side) {
        case 0:
          startX = gridMinX + 2;
          startY = gridMinY + offset;
          break;
        case 1:
          startX = gridMaxX - offset;
          startY = gridMinY + 2;
          break;
        case 2:
          startX = gridMinX + 2;
          startY = gridMaxY - offset;
          break;
        case 3:
          startX = gridMinX + offset;
          startY = gridMinY + 2;
          break;
        default:
          break;
      }

      boolean hit = false;
      for (int j = 0; j < 3; j++) {
        int cX;
        int cY;
        if (side % 2 == 0) {
          cX = startX + j;
          cY = startY;
        } else {
          cX = startX;
          cY = startY + j;
        }
        int cell = cX + cY * TileMap.mapColumns;
        if (GameCanvas.tileMap.tileLayer[cell] == addTile) {
          hit = true;
        } else if ((GameCanvas.tileMap.tileFlags)[cell] != 0) {
          blocked++;
        }
      }

      if (!hit && blue1Count > 0 && blocked < 3) {
        int cell;
        do {
          int cX;
          int cY;
          if (side % 2 == 0) {
            cX = startX + Player2.nextRandomInt() % 3;
            cY = startY;
          } else {
            cX = startX;
            cY = startY + Player2.nextRandomInt() % 3;
          }
          cell = cX + cY * TileMap.mapColumns;
        } while ((GameCanvas.tileMap.tileFlags)[cell] != 0);
        GameCanvas.tileMap.tileLayer[cell] = (byte) addTile;
        pieceTimer[(int) totalSlots - remainingSlots] = 0L;
        pieceFlag[(int) totalSlots - remainingSlots] = false;
        pieceCell[(int) totalSlots - remainingSlots] = (short) cell;
        (GameCanvas.tileMap.tileFlags)[cell] = 30;
        remainingSlots--;
        blue1Count--;
      }

      tried[side] = true;
      attempts++;
    }
  }

  /**
   * Line pieces on the outer edge of the grid.
   */
  public static final void spawnStandard(int blue3Count, int blue1Count) {
    spawnPiecesRow(blue3Count, blue1Count, 0);
  }

  /**
   * Line pieces one cell in from the edge.
   */
  public static final void spawnBonus(int blue3Count, int blue1Count) {
    spawnPiecesRow(blue3Count, blue1Count, 1);
  }

  /**
   * Single-cell placement at the four inner points (3,5), (5,5), (3,7) and (5,7), each tried once
   * in random order. A free cell takes a first-kind piece while any remain, and otherwise a
   * second-kind piece. An occupied cell takes nothing.
   */
  public static final void spawnCorners(int blue3Count, int blue1Count) {
    int offsetX = 0;
    int offsetY = 0;

    boolean[] tried = new boolean[4];
    int attempts = 0;

    int replaceTile = GameCanvas.playPrime ? tileBlockF : tileBlockC;
    int addTile = GameCanvas.playPrime ? tileBlockE : tileBlockA;

    while (attempts < 4) {
      int side = Player2.nextRandomInt() % 4;
      if (tried[side]) {
        continue;
      }

      switch (side) {
        case 0:
          offsetX = gridMinX + 2;
          offsetY = gridMinY + 2;
          break;
        case 1:
          offsetX = gridMaxX - 2;
          offsetY = gridMinY + 2;
          break;
        case 2:
          offsetX = gridMinX + 2;
          offsetY = gridMaxY - 2;
          break;
        case 3:
          offsetX = gridMaxX - 2;
          offsetY = gridMaxY - 2;
          break;
        default:
          break;
      }

      int cell = offsetX + offsetY * TileMap.mapColumns;
      if ((GameCanvas.tileMap.tileFlags)[cell] == 0) {
        if (blue3Count > 0) {
          pieceNote[(int) totalNotes - remainingNotes] = GameCanvas.tileMap.tileLayer[cell];
          GameCanvas.tileMap.tileLayer[cell] = (byte) replaceTile;
          pieceIndex[(int) totalNotes - remainingNotes] = (short) cell;
          if (noteDelay >= remainingNotes) {
            (GameCanvas.tileMap.tileFlags)[cell] = 51;
            noteDelay--;
          } else {
            (GameCanvas.tileMap.tileFlags)[cell] = 50;
          }
          remainingNotes--;
          blue3Count--;
        } else if (blue1Count > 0) {
          GameCanvas.tileMap.tileLayer[cell] = (byte) addTile;
          pieceTimer[(int) totalSlots - remainingSlots] = 0L;
          pieceFlag[(int) totalSlots - remainingSlots] = false;
          pieceCell[(int) totalSlots - remainingSlots] = (short) cell;
          (GameCanvas.tileMap.tileFlags)[cell] = 30;
          remainingSlots--;
          blue1Count--;
        }
      }

      tried[side] = true;
      attempts++;
    }
  }

  /**
   * Resets the placement counters, then places the four groups in a fixed order using the current
   * bonusConfig row, so slot indices fill from 0 across all groups. Stamina is refilled to 3.
   * Every count array must already be sized for the row's totals.
   */
  public static final void placeObstacles() {
    remainingNotes = (int) totalNotes;
    noteDelay = slotCount;
    remainingSlots = (int) totalSlots;
    spawnPieces(bonusConfig[GameCanvas.stepIndex * 12],
        bonusConfig[GameCanvas.stepIndex * 12 + 1]);
    spawnStandard(bonusConfig[GameCanvas.stepIndex * 12 + 2],
        bonusConfig[GameCanvas.stepIndex * 12 + 3]);
    spawnBonus(bonusConfig[GameCanvas.stepIndex * 12 + 4],
        bonusConfig[GameCanvas.stepIndex * 12 + 5]);
    spawnCorners(bonusConfig[GameCanvas.stepIndex * 12 + 6],
        bonusConfig[GameCanvas.stepIndex * 12 + 7]);
    GameCanvas.stamina = 3;
  }

  /**
   * Sets up the collect level. runBonusFrame is its frame method and releaseBonusLevel its
   * cleanup. The counts of both kinds of piece are summed from bonusConfig, the arrays are sized
   * to them, and the pieces are placed.
   */
  public static final boolean initBonusLevel() {
    exitPending = false;
    musicStarted = false;

    Player2.lastSpriteTick = 0L;
    Player2.currentTime = 0L;
    // The first blink step is due at 200 ms; it is reset to 0 when the intro ends.
    pauseUntil = 200L;
    GameCanvas.beginLoad(17);

    try {
      GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
      GameCanvas.setupSprites();
      GameCanvas.advanceLoad();
      // Slots 0, 5, 10, 15 and 16 of a 17-slot tile array are loaded.
      TileMap.tileImages = new Image[17];
      TileMap.tileImages[0] = GameCanvas.loadImage(ObjectIds.TILE_SET_0);
      GameCanvas.advanceLoad();
      TileMap.tileImages[15] = GameCanvas.loadImage(ObjectIds.TILE_SET_15);
      TileMap.tileImages[5] = GameCanvas.loadImage(ObjectIds.TILE_SET_5);
      GameCanvas.advanceLoad();
      TileMap.tileImages[16] = GameCanvas.loadImage(ObjectIds.TILE_SET_16);
      TileMap.tileImages[10] = GameCanvas.loadImage(ObjectIds.TILE_SET_10);
      GameCanvas.advanceLoad();
      hitImage = TileMap.tileImages[0];
      missImage = TileMap.tileImages[5];
    } catch (IOException ignored) {
    }
    GameCanvas.gameWorld = new Player2();
    GameCanvas.gameWorld.setSpeed(84);
    GameCanvas.tileMap = new TileMap();
    GameCanvas.advanceLoad();

    if (GameCanvas.playPrime) {
      GameCanvas.levelNum = 5;
    } else {
      GameCanvas.levelNum = 3;
    }
    GameCanvas.tileMap.load(GameCanvas.levelNum);
    GameCanvas.advanceLoad();
    // The score before this level is saved.
    GameCanvas.startScore = GameCanvas.score;

    GameCanvas.gameWorld.placeAt(3, 2, true);
    GameCanvas.gameWorld.setPath(stepCodes, 6);

    GameCanvas.advanceLoad();
    GameCanvas.tileMap.moveView(GameCanvas.frameDelta, true);
    GameCanvas.nextState = 0;

    // Tutorial play always uses row 0; trial and prime pick the row from sportsTier. Each count is
    // the sum of one kind's four entries, so row 1 gives 4+0+0+1 = 5 first-kind and 1+0+4+0 = 5
    // second-kind pieces.
    if (GameCanvas.tutorialMode) {
      GameCanvas.stepIndex = 0;
      totalNotes = (short) (bonusConfig[GameCanvas.stepIndex * 12]
          + bonusConfig[GameCanvas.stepIndex * 12 + 2]
          + bonusConfig[GameCanvas.stepIndex * 12 + 4]
          + bonusConfig[GameCanvas.stepIndex * 12 + 6]);
      totalSlots = (short) (bonusConfig[GameCanvas.stepIndex * 12 + 1]
          + bonusConfig[GameCanvas.stepIndex * 12 + 3]
          + bonusConfig[GameCanvas.stepIndex * 12 + 5]
          + bonusConfig[GameCanvas.stepIndex * 12 + 7]);
      slotCount = bonusConfig[GameCanvas.stepIndex * 12 + 8];
      hitWindow = bonusConfig[GameCanvas.stepIndex * 12 + 9];
    } else {
      if (GameCanvas.playTrial || GameCanvas.playPrime) {
        GameCanvas.stepIndex = (byte) (GameCanvas.sportsTier - 1);
      }
      totalNotes = (short) (bonusConfig[GameCanvas.stepIndex * 12]
          + bonusConfig[GameCanvas.stepIndex * 12 + 2]
          + bonusConfig[GameCanvas.stepIndex * 12 + 4]
          + bonusConfig[GameCanvas.stepIndex * 12 + 6]);
      totalSlots = (short) (bonusConfig[GameCanvas.stepIndex * 12 + 1]
          + bonusConfig[GameCanvas.stepIndex * 12 + 3]
          + bonusConfig[GameCanvas.stepIndex * 12 + 5]
          + bonusConfig[GameCanvas.stepIndex * 12 + 7]);
      slotCount = bonusConfig[GameCanvas.stepIndex * 12 + 8];
      hitWindow = bonusConfig[GameCanvas.stepIndex * 12 + 9];
    }
    // Each array is sized to the totals just computed, so placeObstacles never writes past them
    // while it fills slots 0 onward.
    pieceActive = new boolean[slotCount];
    pieceTime = new long[slotCount];
    pieceTile = new short[slotCount];
    pieceNote = new byte[(int) totalNotes];
    pieceIndex = new short[(int) totalNotes];
    pieceFlag = new boolean[(int) totalSlots];
    pieceTimer = new long[(int) totalSlots];
    pieceCell = new short[(int) totalSlots];
    placeObstacles();
    // After placement, totalNotes drops by slotCount, so totalNotes + slotCount still spans every
    // pieceIndex entry, while progress counts the two parts differently.
    totalNotes -= slotCount;
    nextCheckTime = 0L;

    queueHead = 0;
    GameCanvas.levelStartTime = 0L;
    GameCanvas.missFlash = false;
    GameCanvas.tutorialErrors = 0;
    GameCanvas.levelDone = false;
    blinkTimer = 0L;

    blinkCount = 0;
    blinkOn = true;

    levelReady = true;

    try {
      GameCanvas.advanceLoad();
      GameCanvas.hudImage = GameCanvas.loadImage(ObjectIds.HUD);
      noteImage = GameCanvas.loadImage(ObjectIds.NOTES);
      GameCanvas.advanceLoad();
      if (GameCanvas.playTrial) {
        GameCanvas.decorImage = GameCanvas.loadImage(ObjectIds.TRIAL_DECOR);
      } else if (!GameCanvas.playPrime) {
        GameCanvas.decorImage = GameCanvas.loadImage(ObjectIds.BONUS_DECOR);
      }
      GameCanvas.advanceLoad();
      if (GameCanvas.tutorialMode) {
        GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        GameCanvas.showWrapped(
            "收集所有的杠铃，但=不要碰到游戏中所出=现的障碍物。当体力=耗尽时,请喝水恢复=体力。加快速度收=集！",
            GameCanvas.viewWidth, GameCanvas.viewHeight * 4 / 5);
        GameCanvas.messageShown = true;
      }
      if (GameCanvas.playPrime || GameCanvas.playTrial) {
        if (GameCanvas.bannerImage == null) {
          GameCanvas.bannerImage = GameCanvas.loadImage(ObjectIds.imgBanner);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.arrowImage == null) {
          GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        }
        GameCanvas.advanceLoad();
        if (GameCanvas.bgImage == null) {
          GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
        }
      } else {
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
        GameCanvas.advanceLoad();
      }
      GameCanvas.advanceLoad();
      GameCanvas.finishLoad();
    } catch (IOException ignored) {
    }
    GameCanvas.popupKeyMarkOn = true;
    GameCanvas.keyMarksOn = true;
    return true;
  }

  /**
   * Stops the music, drops the collect level's images and piece arrays, and banks levelScore
   * unless the player quit; collect scores use offset 20 in bestScores.
   */
  public static final void releaseBonusLevel() {
    GameCanvas.stopMusic();
    GameCanvas.paused = false;

    missImage = null;
    hitImage = null;
    selectedSprite = null;

    GameCanvas.tileMap.release();
    GameCanvas.tileMap = null;
    for (int i = 0; i < GameCanvas.sprites.length; i++) {
      (GameCanvas.sprites)[i] = null;
    }
    GameCanvas.sprites = null;
    GameCanvas.gameWorld = null;
    pieceActive = null;
    pieceTime = null;
    pieceTile = null;
    pieceNote = null;
    pieceIndex = null;
    pieceFlag = null;
    pieceTimer = null;
    pieceCell = null;
    if (!exitPending) {
      if (GameCanvas.playTrial && GameCanvas.retries < GameCanvas.maxRetries) {
        GameCanvas.retries++;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(20 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(20 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
      }
      if (GameCanvas.playPrime && GameCanvas.passes < GameCanvas.maxPasses) {
        GameCanvas.passes++;
        if (GameCanvas.gameScore > GameCanvas.skillScores[(20 + (GameCanvas.playerLevel - 1))]) {
          GameCanvas.skillScores[(20 + (GameCanvas.playerLevel - 1))] = GameCanvas.gameScore;
        }
        GameCanvas.score += GameCanvas.gameScore;
        if (GameCanvas.score > 999900) {
          GameCanvas.score = 999900;
        }
      }
      GameCanvas.writeSave();
    }
    GameCanvas.hudImage = null;
    noteImage = null;
    GameCanvas.decorImage = null;

    if (GameCanvas.tutorialMode) {
      GameCanvas.clearWrapped();
      GameCanvas.messageShown = false;
    }
    Player2.bouncing = false;
    GameCanvas.softKeyShown = false;
    GameCanvas.overlayShown = false;
    GameCanvas.bannerImage = null;
    GameCanvas.arrowImage = null;
    GameCanvas.bgImage = null;
    GameCanvas.popupKeyMarkOn = false;
    GameCanvas.keyMarksOn = false;
  }

  // Runs one frame of the bonus level and returns a control code.
  public static final int runBonusFrame(Graphics graphics) {
    GameCanvas.gameWorld.pathReady = false;
    if (GameCanvas.gameWorld.pathIndex == 0) {
      for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
        if (GameCanvas.tileMap.objects[i] != null) {
          if (GameCanvas.tileMap.objects[i].type == 1) {
            selectedSprite = GameCanvas.tileMap.objects[i];
            break;
          }
        }
      }
      selectedSprite.image = missImage;
      selectedSprite.srcX = 0;
      selectedSprite.srcY = 0;
      selectedSprite.width = 70;
      selectedSprite.height = 70;
    }
    if (GameCanvas.gameWorld.pathIndex == 3) {
      selectedSprite.image = hitImage;
      selectedSprite.srcX = 0;
      selectedSprite.srcY = 0;
      selectedSprite.width = 39;
      selectedSprite.height = 70;
    }

    // Same exit rules as the other timed levels: confirming with no round in progress, or on the
    // last rounds, returns 4; otherwise it costs 500 points and returns 3.
    if (GameCanvas.paused) {
      if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
          && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("您确定退出游戏吗?", 1, 0);
        }
        GameCanvas.dialogReady = false;
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      } else {
        if (!GameCanvas.messageShown) {
          GameCanvas.showMessage("强行退出会扣除5分；=要退出吗？", 1, 0);
        }
        GameCanvas.dialogReady = false;
        GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
        GameCanvas.drawMessage(graphics);
      }
      if (GameCanvas.key5 || GameCanvas.keySoftRight) {
        GameCanvas.closeDialog();
        if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
            && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
          return 4;
        } else {
          exitPending = true;
          GameCanvas.score -= 500;
          if (GameCanvas.score < 0) {
            GameCanvas.score = 0;
          }
          GameCanvas.writeSave();
          return 3;
        }
      } else {
        if (GameCanvas.keySoftLeft) {
          GameCanvas.closeDialog();
          GameCanvas.keySoftLeft = false;
          GameCanvas.paused = false;
          return 0;
        } else {
          GameCanvas.scrollMessage();
          return 0;
        }
      }
    }

    if (!musicStarted && (!GameCanvas.tutorialMode || (GameCanvas.tutorialMode && !GameCanvas.messageShown))) {
      GameCanvas.stopMusic();
      if (GameCanvas.playPrime) {
        GameCanvas.playMidi("/prime-epreuve.mid");
      } else {
        GameCanvas.playMidi("/chateau-epreuve.mid");
      }

      GameCanvas.startMusic(false);
      musicStarted = true;
    }

    GameCanvas.paused = false;

    if (GameCanvas.playPrime) {
      graphics.setColor(0, 0, 0);
    } else {
      graphics.setColor(98, 197, 156);
    }
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.tileMap.draw(graphics);

    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i] != null) {
        GameCanvas.tileMap.objects[i].paint(graphics);
      }
    }
    // At full stamina, after the intro, a pickup icon is drawn at tile (1, 7). It shakes 3 px on
    // alternate 200 ms steps and is culled to the view.
    if (GameCanvas.stamina == 3) {
      if (!levelReady) {
        int x = GameCanvas.viewX + (((TileMap.tileWidth << 16) + TileMap.scrollX) >> 16);
        int y = GameCanvas.viewY + ((((7 * TileMap.tileWidth - 7) << 16) + TileMap.scrollY) >> 16);
        if (flashOn) {
          x += 3;
        }
        if (x > GameCanvas.viewX - 18 && x < GameCanvas.viewX + GameCanvas.viewWidth) {
          if (y > GameCanvas.viewY - 14 && y < GameCanvas.viewY + GameCanvas.viewHeight) {
            GameCanvas.drawSprite(graphics, GameCanvas.hudImage, x, y, 0, 92, 42, 18,
                14, 0);
          }
        }
      }
    }

    GameCanvas.gameWorld.draw(graphics);

    // Outside prime, the decoration at tile (wobbleX, wobbleY) uses the 74x39 trial image or the
    // 83x45 image and is drawn only when it overlaps the view.
    if (!GameCanvas.playPrime) {
      int decorWidth;
      int decorHeight;
      if (GameCanvas.playTrial) {
        decorWidth = 74;
        decorHeight = 39;
      } else {
        decorWidth = 83;
        decorHeight = 45;
      }
      int decorX = GameCanvas.viewX + ((((wobbleX * TileMap.tileWidth) << 16) + TileMap.scrollX) >> 16)
          + ((TileMap.tileWidth - decorWidth) >> 1);
      int decorY = GameCanvas.viewY + ((((wobbleY * TileMap.tileWidth) << 16) + TileMap.scrollY) >> 16)
          + TileMap.tileHeight - decorHeight;
      if (decorX > GameCanvas.viewX - decorWidth) {
        if (decorX < GameCanvas.viewX + GameCanvas.viewWidth) {
          if (decorY > GameCanvas.viewY - decorHeight) {
            if (decorY < GameCanvas.viewY + GameCanvas.viewHeight) {
              GameCanvas.drawSprite(graphics, GameCanvas.decorImage, decorX, decorY, 0, 0, 0, decorWidth,
                  decorHeight, 0);
            }
          }
        }
      }
    }

    // While tutorial help is up, keys are dropped, the help is drawn, and nextState is held at 0,
    // but the rest of the frame still runs with the clock stopped.
    if (GameCanvas.tutorialMode && GameCanvas.messageShown) {
      GameCanvas.scrollMessage();
      GameCanvas.drawBox(graphics, 59, 116, 171, 0, GameCanvas.wrapY, GameCanvas.wrapWidth, GameCanvas.wrappedLines,
          GameCanvas.wrapLineCount, GameCanvas.wrapScroll);
      GameCanvas.nextState = 0;
    }

    // Every 200 ms after the intro, every recorded piece cell swaps between tiles C and D, making
    // the pieces blink.
    if (Player2.currentTime > pauseUntil && !levelReady) {
      pauseUntil = Player2.currentTime + 200L;
      flashOn = !flashOn;
      for (int i = 0; i < totalNotes + slotCount; i++) {
        if (GameCanvas.tileMap.tileLayer[pieceIndex[i]] == tileBlockC) {
          GameCanvas.tileMap.tileLayer[pieceIndex[i]] = (byte) tileBlockD;
        } else if (GameCanvas.tileMap.tileLayer[pieceIndex[i]] == tileBlockD) {
          GameCanvas.tileMap.tileLayer[pieceIndex[i]] = (byte) tileBlockC;
        }
      }
    }

    // Each flagged second-kind cell returns to tile A 500 ms after its flag was set, and the flag
    // is cleared.
    for (int i = 0; i < totalSlots; i++) {
      if (pieceFlag[i]) {
        pieceTimer[i] += GameCanvas.frameDelta;
        if (pieceTimer[i] >= 500L) {
          pieceTimer[i] = 0L;
          pieceFlag[i] = false;
          GameCanvas.tileMap.tileLayer[pieceCell[i]] = (byte) tileBlockA;
        }
      }
    }

    if (!GameCanvas.paused && !GameCanvas.messageShown && !GameCanvas.levelDone) {
      Player2.currentTime += GameCanvas.frameDelta;
      GameCanvas.tickFlash();
    }

    if (!GameCanvas.levelDone) {
      GameCanvas.gameWorld.update(GameCanvas.frameDelta);
    }
    GameCanvas.tileMap.update(GameCanvas.frameDelta);

    // The first frame after the intro restarts the clocks and blink timer at 0 and sets the player
    // speed to 80.
    if (GameCanvas.gameWorld.pathIndex == -1 && levelReady) {
      levelReady = false;
      pauseUntil = 0L;
      Player2.lastSpriteTick = 0L;
      Player2.currentTime = 0L;
      GameCanvas.gameWorld.setSpeed(80);
    }

    if (!GameCanvas.tutorialMode || !GameCanvas.messageShown) {
      // Progress shows queueHead against totalNotes + 2 * slotCount. For row 0 that is 3 + 2 = 5.
      GameCanvas.drawHud(graphics, queueHead, (int) totalNotes + (slotCount << 1),
          GameCanvas.tutorialErrors, true);
      // The bar target grows by 15 px per lost stamina point, and barOffset eases toward it at 160
      // px per 1024 ms, about 8 px per 50 ms frame, without overshooting.
      int tmpComp = (3 - GameCanvas.stamina) * 15;
      if (barOffset < tmpComp) {
        barOffset += (160 * GameCanvas.frameDelta) / 1024;
        if (barOffset > tmpComp) {
          barOffset = tmpComp;
        }
      } else if (barOffset > tmpComp) {
        barOffset -= (160 * GameCanvas.frameDelta) / 1024;
        if (barOffset < tmpComp) {
          barOffset = tmpComp;
        }
      }

      // tmpY holds the horizontal start of the icon and bar, and tmpX the vertical one. The bar
      // sits 10 px below the icon top, inside a 47x4 frame that fits the full 45 px length.
      int tmpY = GameCanvas.viewX
          + 3
          + (13);
      int tmpX = GameCanvas.viewY + GameCanvas.viewHeight - 21 - 3;

      // At full stamina, icon (101, 0) blinks every 50 ms indefinitely. Otherwise, icon (88, 0)
      // blinks only while blinkCount runs down, then stays on.
      if (tmpComp == 0) {
        blinkTimer += GameCanvas.frameDelta;
        if (blinkTimer >= 50L) {
          blinkTimer = 0L;
          blinkOn = !blinkOn;
        }
        if (blinkOn) {
          GameCanvas.drawSprite(graphics, GameCanvas.hudImage,
              tmpY - (13) - 2, tmpX, 0, 101, 0, 13,
              21, 0);
        }
      } else {
        if (blinkCount > 0) {
          blinkTimer += GameCanvas.frameDelta;
          if (blinkTimer >= 50L) {
            blinkTimer = 0L;
            blinkOn = !blinkOn;
            blinkCount--;
          }
          if (blinkCount == 0) {
            blinkOn = true;
          }
        }
        if (blinkOn) {
          GameCanvas.drawSprite(graphics, GameCanvas.hudImage,
              tmpY - (13) - 2, tmpX, 0, 88, 0, 13,
              21, 0);
        }
      }

      tmpX += 10;
      graphics.setColor(51, 102, 102);
      graphics.fillRect(tmpY - 1, tmpX - 1, 47, 4);
      graphics.setColor(255, 210, 0);
      graphics.fillRect(tmpY, tmpX, barOffset, 1);
      graphics.setColor(197, 172, 57);
      graphics.fillRect(tmpY, tmpX + 1, barOffset, 1);
    }

    if (GameCanvas.levelDone) {
      GameCanvas.levelDoneTimer += GameCanvas.frameDelta;
      if (Player2.frameIndex != 3) {
        Player2.frameIndex = 3;
        GameCanvas.gameWorld.animTick = 0;
      }
      // After 1000 ms the score is computed. The elapsed time gains 1000 ms when currentTime has
      // reached the row's time limit: with 15000 ms, a finish at 16000 gives 16000 * 100 / 15000 =
      // 106, which is at least 100, so 1000 ms is added; a finish at 14000 gives 93, so the time
      // is unchanged.
      if (GameCanvas.levelDoneTimer > 1000L) {
        // Finishing within the time limit earns a 1000 ms bonus.
        GameCanvas.gameScore = GameCanvas.computeScore(
            Player2.currentTime * 100L / bonusConfig[GameCanvas.stepIndex * 12 + 11] >= 100L
                ? Player2.currentTime - GameCanvas.levelStartTime + 1000L
                : Player2.currentTime - GameCanvas.levelStartTime,
            GameCanvas.tutorialErrors, bonusConfig[GameCanvas.stepIndex * 12 + 10]);
        return 14;
      } else if (GameCanvas.levelDoneTimer > 200L) {
        Player2.facing = 0;
      } else {
        Player2.facing = 2;
      }
      return 0;
    }
    // Active pieces revert to the piece tile once they have been active for hitWindow ms.
    int pieceTileId = GameCanvas.playPrime ? tileBlockF : tileBlockC;
    for (int i = 0; i < slotCount; i++) {
      if (pieceActive[i]) {
        if ((Player2.currentTime - pieceTime[i]) >= hitWindow) {
          pieceActive[i] = false;
          GameCanvas.tileMap.tileLayer[pieceTile[i]] = (byte) pieceTileId;
        }
      }
    }

    if (GameCanvas.missFlash && Player2.currentTime - GameCanvas.missTime >= 1000L) {
      GameCanvas.missFlash = false;
    }

    // Back arms the pause, and the dialog appears on the next frame.
    if (GameCanvas.keySoftLeft) {
      GameCanvas.keySoftLeft = false;
      GameCanvas.paused = true;
    }

    if (GameCanvas.nextState != 0) {
      return GameCanvas.nextState;
    }
    return 0;
  }

  /**
   * Moves every box, in object order, back to its recorded start cell, given as column cell %
   * mapColumns and row cell / mapColumns, and gives it the off-target frame. With 10 columns, cell
   * 23 goes to column 3, row 2. The map must hold exactly as many type-15 objects as bonusCells
   * has entries.
   */
  public static final void updateBlocks() {
    int BonusIndex = 0;

    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i].type == 15) {
        (GameCanvas.tileMap.objects[i]).setCell(bonusCells[BonusIndex] % TileMap.mapColumns,
            bonusCells[BonusIndex] / TileMap.mapColumns);
        (GameCanvas.tileMap.objects[i]).srcX = levelIndex;
        BonusIndex++;
      }
    }
  }

  /**
   * Sets up the block level. runBlockFrame is its frame method and releaseBlockLevel its cleanup.
   * The map comes from stepIndex + 7, so tutorial play, which sets stepIndex to -1, uses map 6.
   */
  public static final boolean initBlockLevel() {
    musicStarted = false;
    GameCanvas.beginLoad(17);

    try {
      GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
      GameCanvas.setupSprites();
      GameCanvas.advanceLoad();

      // Slots 0, 5, 12, 13 and 14 of a 15-slot tile array are loaded.
      TileMap.tileImages = new Image[15];
      TileMap.tileImages[0] = GameCanvas.loadImage(ObjectIds.TILE_SET_0);
      GameCanvas.advanceLoad();
      TileMap.tileImages[5] = GameCanvas.loadImage(ObjectIds.TILE_SET_5);
      GameCanvas.advanceLoad();
      TileMap.tileImages[12] = GameCanvas.loadImage(ObjectIds.TILE_SET_12);
      GameCanvas.advanceLoad();
      TileMap.tileImages[13] = GameCanvas.loadImage(ObjectIds.TILE_SET_13);
      GameCanvas.advanceLoad();
      TileMap.tileImages[14] = GameCanvas.loadImage(ObjectIds.TILE_SET_14);
      GameCanvas.advanceLoad();
      GameCanvas.advanceLoad();

      hitImage = TileMap.tileImages[0];
      missImage = TileMap.tileImages[5];

      GameCanvas.hudImage = GameCanvas.loadImage(ObjectIds.HUD);
      noteImage = GameCanvas.loadImage(ObjectIds.NOTES);
      GameCanvas.advanceLoad();
      bonusImage = GameCanvas.loadImage(ObjectIds.BONUS);
      GameCanvas.advanceLoad();

    } catch (IOException ignored) {
    }
    GameCanvas.gameWorld = new Player2();
    GameCanvas.gameWorld.setSpeed(112);
    GameCanvas.advanceLoad();

    bonusTotal = 0;
    bonusHits = 0;

    GameCanvas.tileMap = new TileMap();
    GameCanvas.advanceLoad();

    if (GameCanvas.tutorialMode) {
      GameCanvas.stepIndex = -1;
    }
    GameCanvas.levelNum = GameCanvas.stepIndex + 7;

    GameCanvas.tileMap.load(GameCanvas.levelNum);
    GameCanvas.advanceLoad();
    // bonusCells has bonusTotal entries, and the loop writes one per type-15 object, so the two
    // counts must agree.
    bonusCells = new short[bonusTotal];
    int index = 0;
    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i].type == 15) {
        bonusCells[index++] = (GameCanvas.tileMap.objects[i]).cellIndex;
      }
    }

    GameCanvas.gameWorld.placeAt(rowCount, colCount, true);
    GameCanvas.gameWorld.setPath(gridSizes, 2);
    GameCanvas.advanceLoad();
    GameCanvas.tileMap.moveView(GameCanvas.frameDelta, true);
    GameCanvas.nextState = 0;
    GameCanvas.levelStartTime = 0L;
    GameCanvas.missFlash = false;
    GameCanvas.tutorialErrors = 0;
    GameCanvas.levelDone = false;

    try {
      // Help text and the extra icons are loaded only in tutorial play. Other modes skip these
      // loading steps, and the bar is finished below.
      if (GameCanvas.tutorialMode) {
        GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
        GameCanvas.showWrapped("把盒子推到被标志的=位置上，注意推的方=向！",
            GameCanvas.viewWidth, GameCanvas.viewHeight * 4 / 5);
        GameCanvas.messageShown = true;
        if (GameCanvas.playPrime || GameCanvas.playTrial) {
          if (GameCanvas.iconImageA == null) {
            GameCanvas.iconImageA = GameCanvas.loadImage(ObjectIds.ICON_A);
          }
          GameCanvas.advanceLoad();
          if (GameCanvas.bannerImage == null) {
            GameCanvas.bannerImage = GameCanvas.loadImage(ObjectIds.imgBanner);
          }
          GameCanvas.advanceLoad();
          if (GameCanvas.arrowImage == null) {
            GameCanvas.arrowImage = GameCanvas.loadImage(ObjectIds.imgArrows);
          }
          GameCanvas.advanceLoad();
          if (GameCanvas.iconImageD == null) {
            GameCanvas.iconImageD = GameCanvas.loadImage(ObjectIds.ICON_D);
          }
          GameCanvas.advanceLoad();
          if (GameCanvas.bgImage == null) {
            GameCanvas.bgImage = GameCanvas.loadImage(ObjectIds.imgBackground);
          }
        } else {
          GameCanvas.advanceLoad();
          GameCanvas.advanceLoad();
          GameCanvas.advanceLoad();
          GameCanvas.advanceLoad();
        }
      }
    } catch (IOException ignored) {
    }

    GameCanvas.popupKeyMarkOn = true;
    GameCanvas.keyMarksOn = true;
    GameCanvas.advanceLoad();
    GameCanvas.finishLoad();
    return false;
  }

  /**
   * Stops the music and drops the block level's images, box cells, map and player. It does not
   * bank any score, unlike the other release methods.
   */
  public static final void releaseBlockLevel() {
    GameCanvas.stopMusic();
    GameCanvas.paused = false;

    GameCanvas.bgImage = null;
    bonusImage = null;
    hitImage = null;
    missImage = null;
    selectedSprite = null;

    GameCanvas.hudImage = null;
    noteImage = null;
    bonusCells = null;

    GameCanvas.tileMap.release();
    GameCanvas.tileMap = null;
    for (int i = 0; i < GameCanvas.sprites.length; i++) {
      (GameCanvas.sprites)[i] = null;
    }
    GameCanvas.sprites = null;
    GameCanvas.gameWorld = null;
    if (GameCanvas.tutorialMode) {
      GameCanvas.clearWrapped();
      GameCanvas.messageShown = false;
    }

    GameCanvas.softKeyShown = false;
    GameCanvas.overlayShown = false;
    GameCanvas.iconImageA = null;
    GameCanvas.bannerImage = null;
    GameCanvas.arrowImage = null;
    GameCanvas.iconImageD = null;
    GameCanvas.bgImage = null;

    GameCanvas.popupKeyMarkOn = false;
    GameCanvas.keyMarksOn = false;
  }

  // Draws and updates the block-pushing level each frame.
  public static final int runBlockFrame(Graphics graphics) {
    // Confirming the exit dialog here always returns 4 with no penalty, whatever the series round.
    if (GameCanvas.paused) {
      if (!GameCanvas.messageShown) {
        GameCanvas.showMessage("您确定退出游戏吗?", 1, 0);
        GameCanvas.dialogReady = false;
      }
      GameCanvas.drawBackground(graphics, GameCanvas.bgImage);
      GameCanvas.drawMessage(graphics);
      if (GameCanvas.key5 || GameCanvas.keySoftRight) {
        GameCanvas.closeDialog();
        return 4;
      } else {
        if (GameCanvas.keySoftLeft) {
          GameCanvas.closeDialog();
          GameCanvas.keySoftLeft = false;
          GameCanvas.paused = false;
          return 0;
        } else {
          GameCanvas.scrollMessage();
          return 0;
        }
      }
    }

    if (!musicStarted && (!GameCanvas.tutorialMode || (GameCanvas.tutorialMode && !GameCanvas.messageShown))) {
      GameCanvas.stopMusic();
      if (GameCanvas.playPrime) {
        GameCanvas.playMidi("/prime-epreuve.mid");
      } else {
        GameCanvas.playMidi("/chateau-epreuve.mid");
      }
      GameCanvas.startMusic(false);
      musicStarted = true;
    }

    GameCanvas.gameWorld.pathReady = false;
    // At intro step 0 the type-1 object gets missImage. After that it switches to hitImage once
    // the clock reaches 500 ms.
    if (GameCanvas.gameWorld.pathIndex == 0) {
      for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
        if (GameCanvas.tileMap.objects[i] != null) {
          if (GameCanvas.tileMap.objects[i].type == 1) {
            selectedSprite = GameCanvas.tileMap.objects[i];
            break;
          }
        }
      }
      selectedSprite.image = missImage;
      selectedSprite.srcX = 0;
      selectedSprite.srcY = 0;
      selectedSprite.width = 70;
      selectedSprite.height = 70;
    } else if (Player2.currentTime >= 500L) {
      selectedSprite.image = hitImage;
      selectedSprite.srcX = 0;
      selectedSprite.srcY = 0;
      selectedSprite.width = 39;
      selectedSprite.height = 70;
    }

    GameCanvas.paused = false;

    if (GameCanvas.playPrime) {
      graphics.setColor(0, 0, 0);
    } else {
      graphics.setColor(98, 197, 156);
    }
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.tileMap.draw(graphics);

    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i] != null) {
        GameCanvas.tileMap.objects[i].paint(graphics);
      }
    }

    int tmpX = GameCanvas.viewX + (((TileMap.tileWidth << 16) + TileMap.scrollX) >> 16) + ((TileMap.tileWidth - (34)) >> 1);
    int tmpY = GameCanvas.viewY + ((((12 * TileMap.tileWidth) << 16) + TileMap.scrollY) >> 16);
    if (tmpX > GameCanvas.viewX - (34) && tmpX < GameCanvas.viewX + GameCanvas.viewWidth) {
      if (tmpY > GameCanvas.viewY - (26) && tmpY < GameCanvas.viewY + GameCanvas.viewHeight) {
        GameCanvas.drawSprite(graphics, bonusImage, tmpX, tmpY, 0, 0, 0, 34, 26,
            0);
      }
    }

    GameCanvas.gameWorld.draw(graphics);

    if (GameCanvas.tutorialMode && GameCanvas.messageShown) {
      GameCanvas.scrollMessage();
      GameCanvas.drawBox(graphics, 59, 116, 171, 0, GameCanvas.wrapY, GameCanvas.wrapWidth, GameCanvas.wrappedLines,
          GameCanvas.wrapLineCount, GameCanvas.wrapScroll);
      GameCanvas.nextState = 0;
    }

    // Completion uses the count from the previous frame, since the recount comes later, so it
    // fires one frame after the last box settles. With bonusTotal 0 it fires on the first frame.
    if (bonusHits == bonusTotal) {
      if (!GameCanvas.levelDone) {
        GameCanvas.levelDone = true;
        GameCanvas.levelDoneTimer = 0L;
      }
    }

    if (!GameCanvas.paused && !GameCanvas.messageShown) {
      Player2.currentTime += GameCanvas.frameDelta;
      GameCanvas.tickFlash();
    }

    if (!GameCanvas.levelDone) {
      GameCanvas.gameWorld.update(GameCanvas.frameDelta);
    }
    GameCanvas.tileMap.update(GameCanvas.frameDelta);

    // Count the boxes that rest on a target cell.
    int tmpComp = bonusHits;
    bonusHits = 0;
    // A box counts only when its cell has attribute 31 and its offset is 0, which keeps a box
    // still sliding onto a target from counting early. Placed boxes use frame resetLevel, and all
    // others use levelIndex.
    for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
      if (GameCanvas.tileMap.objects[i].type == 15) {
        GameCanvas.tileMap.objects[i].step(GameCanvas.frameDelta);
        if ((GameCanvas.tileMap.tileFlags)[(GameCanvas.tileMap.objects[i]).cellIndex] == 31) {
          if ((GameCanvas.tileMap.objects[i]).moveState == 0) {
            GameCanvas.tileMap.objects[i].srcX = resetLevel;
            bonusHits++;
          } else {
            GameCanvas.tileMap.objects[i].srcX = levelIndex;
          }
        } else {
          GameCanvas.tileMap.objects[i].srcX = levelIndex;
        }
      }
    }

    // Feedback plays only when the count rises, not when a box leaves a target.
    if (bonusHits > tmpComp) {
      GameCanvas.triggerFlash(true);
    }

    // The progress bar shows placed boxes against the total, with the number still to place in the
    // slot the other levels use for misses.
    GameCanvas.drawHud(graphics, bonusHits, bonusTotal,
        bonusTotal - bonusHits, false);
    if (GameCanvas.levelDone) {
      GameCanvas.levelDoneTimer += GameCanvas.frameDelta;
      if (Player2.frameIndex != 3) {
        Player2.frameIndex = 3;
        GameCanvas.gameWorld.animTick = 0;
      }

      // Completion always scores a fixed 2000, and 14 is returned after 1000 ms.
      if (GameCanvas.levelDoneTimer > 1000L) {
        GameCanvas.gameScore = 2000;
        return 14;
      } else if (GameCanvas.levelDoneTimer > 200L) {
        Player2.facing = 0;
      } else {
        Player2.facing = 2;
      }
      return 0;
    }

    // Back arms the pause only when no series round is in progress, or on the last rounds;
    // mid-series, the back key is ignored in this level.
    if ((GameCanvas.retries == 0 || GameCanvas.retries >= GameCanvas.maxRetries - 1)
        && (GameCanvas.passes == 0 || GameCanvas.passes >= GameCanvas.maxPasses - 1)) {
      if (GameCanvas.keySoftLeft) {
        GameCanvas.keySoftLeft = false;
        GameCanvas.paused = true;
      }
    }

    if (GameCanvas.nextState != 0) {
      return GameCanvas.nextState;
    }
    return 0;
  }

  static {
    // Dance rows, five values each: total moves, group size, short and long step delays in ms, and
    // the value passed to computeScore. Row 3, for example, is 18 moves in groups of 3 with 500
    // and 1500 ms delays.
    bonusTable = new int[]{8, 2, 500, 1500, 25000, 10, 2, 500, 1500, 50000, 12, 3, 500,
        1500, 40000,
        18, 3, 500, 1500, 150000, 24, 3, 500, 1500, 200000,
        28, 4, 500, 1500, 240000, 32,
        4, 500, 1500, 300000};
  }
}
