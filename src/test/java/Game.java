/*
 * Boots the game once per JVM inside MicroEmulator's headless host and drives it as a player
 * would: tap and step send key codes straight to the canvas, and the waits poll the game's static
 * fields through Condition until it holds or a timeout throws AssertionError. Walking plans a
 * shortest route over the tile flags with breadth-first search and takes one step at a time,
 * replanning after each. play hands the current level to a helper that reacts to the present
 * frame, calling it again until the game state changes.
 */
import org.microemu.app.Headless;

/**
 * Starts StarAc once per test JVM in MicroEmulator's headless host, on the system class loader so
 * the tests see the game's own static state, and drives it by key codes as the device does.
 */
public final class Game {
    /**
     * Arrow, fire and soft keys use these negative codes; digit keys are sent as their character
     * codes '0' to '9', as the tests' tap(digit) calls do.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public interface Condition {
        boolean holds();
    }

    /** No flag passable but the target's: the castle's plain floor. */
    public static final int[] FLOOR = {};

    /**
     * Guarded by start's synchronization, so the emulator boots at most once.
     */
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/default/starac-device.xml", "StarAc"});
        }
        // Every call waits for StarAc.game, so a caller arriving after the boot still blocks until
        // the canvas exists.
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return StarAc.game != null;
            }
        }, 10000);
    }

    /** Starts the game and passes the logos and the title. */
    public static void toMenu() {
        start();
        waitForState(2, 15000);
        tapUntil(FIRE, 3, 5000);
    }

    /** From the main menu at a first start: start game, pick the first character, close the welcome. */
    public static void toCastle() {
        toMenu();
        // After the welcome text is dismissed, fire is tapped until state 4, where a popup opens
        // and is closed.
        tapUntil(FIRE, 13, 5000);
        waitFor("the welcome text", new Condition() {
            public boolean holds() {
                return GameCanvas.messageShown;
            }
        }, 3000);
        tap(FIRE);
        tapUntil(FIRE, 4, 5000);
        closePopup();
    }

    public static void closePopup() {
        waitFor("a popup", new Condition() {
            public boolean holds() {
                return GameCanvas.popupOpen;
            }
        }, 3000);
        // At most ten fire taps; a popup still open after them is left for the caller's next wait
        // to catch.
        for (int i = 0; i < 10 && GameCanvas.popupOpen; i++) {
            tap(FIRE);
        }
    }

    /** Presses and releases a key, holding it a few frames. */
    public static void tap(int keyCode) {
        StarAc.game.keyPressed(keyCode);
        // The 100 ms hold spans a few frames so the press is seen before the release.
        sleep(100);
        StarAc.game.keyReleased(keyCode);
        sleep(60);
    }

    /** Taps the key until the game reaches the state. */
    public static void tapUntil(int keyCode, int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The state is checked before each tap, so no key is sent when it already holds.
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out tapping for game state " + state + ", in " + GameCanvas.gameState);
            }
            tap(keyCode);
            sleep(100);
        }
    }

    /** Waits for the intro walk of a level to end. */
    public static void waitForIntro() {
        waitFor("the intro walk", new Condition() {
            public boolean holds() {
                if (GameCanvas.messageShown) {
                    tap(FIRE);
                }
                // the dance stops updating the player once its path is read, mid-step
                return GameCanvas.gameWorld != null && GameCanvas.gameWorld.pathIndex == -1
                        && (Player2.moveMode == 0 || GameCanvas.gameState == 9);
            }
        }, 10000);
    }

    /** Walks one cell; returns whether the player moved. */
    public static boolean step(int key) {
        // The key stays down until movement starts or 400 ms pass; a timeout means the way is
        // blocked and returns false, and finally releases the key either way.
        final int x = Player2.tileX, y = Player2.tileY;
        StarAc.game.keyPressed(key);
        try {
            waitFor("a step", new Condition() {
                public boolean holds() {
                    return Player2.moveMode != 0 || GameCanvas.gameWorld.phase != 0 || Player2.bouncing;
                }
            }, 400);
        } catch (AssertionError blocked) {
            return false;
        } finally {
            StarAc.game.keyReleased(key);
        }
        // Waits for movement, phase and bounce to settle so the next step starts from rest; a
        // bounce counts as a start but leaves the tile unchanged, giving false.
        waitFor("the step's end", new Condition() {
            public boolean holds() {
                return Player2.moveMode == 0 && GameCanvas.gameWorld.phase == 0 && !Player2.bouncing;
            }
        }, 3000);
        return Player2.tileX != x || Player2.tileY != y;
    }

    /** Closes any text, then walks to the cell over cells whose flag is 0 or in passable, the target cell excepted. */
    public static void walkTo(int col, int row, int[] passable) {
        // Up to 60 tries, and dismissing a text uses one. The route is replanned from the current
        // tile each time, so a blocked step or a moved object only costs a try.
        for (int tries = 0; tries < 60 && (Player2.tileX != col || Player2.tileY != row); tries++) {
            if (GameCanvas.messageShown && !GameCanvas.dialogOpen) {
                tap(FIRE);
                continue;
            }
            int dir = firstStep(col, row, passable);
            if (dir == 0) {
                throw new AssertionError("no way to " + col + "," + row + " from " + Player2.tileX + "," + Player2.tileY);
            }
            step(dir);
        }
        if (Player2.tileX != col || Player2.tileY != row) {
            throw new AssertionError("did not reach " + col + "," + row + " from " + Player2.tileX + "," + Player2.tileY + " in state "
                    + GameCanvas.gameState + (GameCanvas.messageShown ? ", a text shown: " + String.join("", GameCanvas.wrappedLines) : "") + (GameCanvas.overlayOn ? ", a menu open" : ""));
        }
    }

    /**
     * Breadth-first search over the row-major grid; from holds each reached cell's predecessor, -1
     * for unreached and the start for itself. Returns the first key of a shortest route, or 0 when
     * the target cannot be reached.
     */
    private static int firstStep(int col, int row, int[] passable) {
        int cols = TileMap.mapColumns, rows = TileMap.mapRows;
        int[] from = new int[cols * rows];
        java.util.Arrays.fill(from, -1);
        int start = Player2.tileX + Player2.tileY * cols, target = col + row * cols;
        int[] queue = new int[cols * rows];
        int head = 0, tail = 0;
        queue[tail++] = start;
        from[start] = start;
        while (head < tail) {
            int cell = queue[head++];
            if (cell == target) {
                break;
            }
            // Up and down are bounds-checked below; left and right become -1 at a row's edge so
            // they never wrap into the neighbouring row.
            int[] next = {cell - cols, cell + cols, cell % cols > 0 ? cell - 1 : -1, cell % cols < cols - 1 ? cell + 1 : -1};
            for (int n : next) {
                // The target is entered whatever its flag, so rooms and objects can be walked
                // onto.
                if (n >= 0 && n < cols * rows && from[n] == -1 && (n == target || passable(n, passable))) {
                    from[n] = cell;
                    queue[tail++] = n;
                }
            }
        }
        if (from[target] == -1) {
            return 0;
        }
        int cell = target;
        // Walks back from the target to the cell whose predecessor is the start. With 13 columns
        // and the start at 27, a first cell of 14 is 27 - 13, so UP.
        while (from[cell] != start) {
            cell = from[cell];
        }
        return cell == start - cols ? UP : cell == start + cols ? DOWN : cell == start - 1 ? LEFT : RIGHT;
    }

    private static boolean passable(int cell, int[] passable) {
        TileMap map = GameCanvas.tileMap;
        // A cell holding a BONUS object is never routed through, even with flag 0, unless it is
        // the target.
        if (map.findObjectAt(cell % TileMap.mapColumns, cell / TileMap.mapColumns, true) == MapObject.BONUS) {
            return false;
        }
        int flag = map.tileFlags[cell];
        if (flag == 0) {
            return true;
        }
        for (int p : passable) {
            if (p == flag) {
                return true;
            }
        }
        return false;
    }

    /** Whether a room's menu has slid fully open. */
    public static boolean menuOpen() {
        return GameCanvas.overlayOn && GameCanvas.slideActive && !GameCanvas.slideOpening;
    }

    /** Picks entry index of a room's choice menu once it has slid open. */
    public static void pickEntry(int index) {
        waitFor("the room menu", Game::menuOpen, 4000);
        for (int i = 0; i < 10 && GameCanvas.menuSelected != index; i++) {
            tap(GameCanvas.menuSelected < index ? DOWN : UP);
        }
        tap(FIRE);
    }

    /** Plays the current level until it leaves its state; the rhythm notes are hit with their digit keys, the 0 notes left to pass. */
    public static void play() {
        final int state = GameCanvas.gameState;
        long end = System.currentTimeMillis() + 120000;
        // Each pass does one thing: dismisses a plain message, waits while the world is absent,
        // its intro path runs or levelDone is set, or makes one move through the level's helper;
        // states 8, 9 and 10 have their own helpers and any other goes to pushBoxes.
        while (GameCanvas.gameState == state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("level " + state + " did not end");
            }
            if (GameCanvas.messageShown && !GameCanvas.dialogOpen) {
                tap(FIRE);
            } else if (GameCanvas.gameWorld == null || GameCanvas.gameWorld.pathIndex != -1 || GameCanvas.levelDone) {
                sleep(30);
            } else if (state == 8) {
                hitNote();
            } else if (state == 9) {
                danceMove();
            } else if (state == 10) {
                collectPiece();
            } else {
                pushBoxes();
            }
        }
    }

    static void hitNote() {
        // Acts only while notes are queued and the head note's time, the upper 16 bits of
        // pieceTime, is under 60, then taps the digit key for its pieceNote.
        if (LevelScene.noteIndex > 0 && (LevelScene.pieceTime[LevelScene.queueHead] >> 16) < 60) {
            tap('0' + LevelScene.pieceNote[LevelScene.queueHead]);
        }
        sleep(30);
    }

    static void danceMove() {
        // auxFlag 1 to 4 maps to keys 4, 6, 2 and 8, with index 0 a placeholder; any other value,
        // or an intro or selection in progress, sends nothing.
        int move = GameCanvas.gameWorld.auxFlag;
        if (!LevelScene.introMode && !LevelScene.selectionActive && !LevelScene.waitingRelease && !LevelScene.introPhase
                && move >= 1 && move <= 4) {
            tap(new int[] {0, '4', '6', '2', '8'}[move]);
        }
        sleep(30);
    }

    /**
     * Flags the collect level's routes may cross besides 0; flags of 50 and above are also what
     * collectPiece scans for.
     */
    static final int[] COLLECT_PASSABLE = {33, 50, 51};

    static void collectPiece() {
        // With stamina at 3 or more it heads for (1,7); otherwise it walks to the first cell in
        // row-major order flagged 50 or more that no active slot's pieceTile holds, and falls back
        // to (1,7) when there is none.
        if (GameCanvas.stamina >= 3) {
            walkTo(1, 7, COLLECT_PASSABLE);
            return;
        }
        for (int cell = 0; cell < GameCanvas.tileMap.tileFlags.length; cell++) {
            boolean active = false;
            for (int slot = 0; slot < LevelScene.slotCount; slot++) {
                active |= LevelScene.pieceActive[slot] && LevelScene.pieceTile[slot] == cell;
            }
            if (GameCanvas.tileMap.tileFlags[cell] >= 50 && !active) {
                int col = cell % TileMap.mapColumns, row = cell / TileMap.mapColumns;
                walkTo(col, row, COLLECT_PASSABLE);
                return;
            }
        }
        walkTo(1, 7, COLLECT_PASSABLE);
    }

    /** Pushes each box straight down onto the target below it. */
    static void pushBoxes() {
        for (int i = 0; i < GameCanvas.tileMap.objectCount; i++) {
            MapObject box = GameCanvas.tileMap.objects[i];
            // One box per call: the first type 15 object off a flag-31 cell, reached from the cell
            // above and pushed down; flag 31 is made passable so the route may cross targets.
            if (box.type == 15 && GameCanvas.tileMap.tileFlags[box.cellIndex] != 31) {
                walkTo(box.cellX, box.cellY - 1, new int[] {31});
                step(DOWN);
                return;
            }
        }
        sleep(30);
    }

    /** Taps the key until the condition holds. */
    public static void tapFor(String what, int keyCode, Condition condition) {
        // At most 20 taps 100 ms apart, then up to 5 s more for the condition, so slow transitions
        // still pass.
        for (int i = 0; i < 20 && !condition.holds(); i++) {
            tap(keyCode);
            sleep(100);
        }
        await(what, condition);
    }

    /** Waits until the game loop no longer ticks. */
    public static void awaitLoopStopped() {
        await("the loop to stop", () -> {
            // The condition itself sleeps 200 ms; an unchanged lastTickTime across it means no
            // tick happened in that window.
            long tick = GameCanvas.lastTickTime;
            sleep(200);
            return tick == GameCanvas.lastTickTime;
        });
    }

    public static void await(String what, Condition condition) {
        waitFor(what, condition, 5000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; the deadline is checked only after a failed check, so a condition
        // that holds on the last poll still passes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void waitForState(final int state, long millis) {
        waitFor("game state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        }, millis);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception so the helpers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
