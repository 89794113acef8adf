import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static StarAc app;

    private volatile Thread loopThread;

    public boolean starting = true;

    public static boolean scoresFromMenu;

    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftRight;
    public static boolean keySoftLeft;
    public static boolean keyUpAlt;
    public static boolean keyDownAlt;
    public static boolean keyPound;
    public static boolean key0;
    public static boolean key1;
    public static boolean key2;
    public static boolean key3;
    public static boolean key4;
    public static boolean key5;
    public static boolean key6;
    public static boolean key7;
    public static boolean key8;
    public static boolean key9;

    public static boolean handleReleases = true;

    public static int frameInterval = 20;

    public static String errorMessage;

    public static boolean hasError;

    public static long lastTickTime;

    public static long stateStartTime;

    public static int frameDelta;

    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int halfWidth;
    public static int halfHeight;

    private static GameCanvas instance;
    public static String currentMusic = null;

    public static final byte[] sportsThresholds = {1, 2, 4, 6, 8, 9};
    public static final byte[] vocalThresholds = {1, 2, 4, 5, 7, 9};
    public static final byte[] danceThresholds = {1, 3, 5, 7, 8, 9};
    public static final byte[] trainingThresholds;
    public static int score;
    public static int startScore;
    public static int[] skillScores;
    public static byte playerLevel;
    public static byte weekIndex;
    public static byte selectedChar;
    public static byte retries;
    public static byte maxRetries;
    public static byte passes;
    public static byte maxPasses;
    public static boolean playTrial;
    public static boolean playPrime;
    public static boolean tutorialMode;
    public static short unlockFlags;
    public static boolean finaleFlag;
    public static boolean finaleDone;
    public static Image cueImage;
    public static Image spareImageA;
    public static Image spareImageB;
    public static Image logoA;
    public static Image logoB;
    public static Image logoC;
    public static int textWidth;
    public static int lineHeight;
    public static int itemHeight;
    public static int rowStep;
    public static int headerHeight;
    public static TileMap tileMap;
    public static Player2 gameWorld;
    public static boolean overlayActive;
    public static int levelNum;
    public static byte spriteWidth;
    public static byte spriteHeight;
    public static AnimatedSprite[] sprites;
    public MapObject[] actors;
    public static MapObject[] sideActors;
    public static Image mapTile;
    public static Image avatarImage;
    public static Image scenePosterA;
    public static Image scenePosterB;
    public static Image selectedTile;
    public static Image iconImage;
    public static boolean introDone;
    public static long introStart;
    public static long introBase;
    public static long introNow;
    public static byte vocalTier;
    public static byte danceTier;
    public static byte sportsTier;
    public static byte trainingTier;
    public boolean tallScreen;
    public boolean infoFromMenu;
    public static boolean introFirst;
    public static boolean dialogOnly;
    public static short menuMode;
    public static short prevMenuIndex;
    public static short menuIndex;
    public static boolean announced;
    public static boolean firstVisit;
    public static Image[] imageCache;
    public static byte gameState;
    private byte transitionState;
    public static boolean hidden;
    public static boolean pausedByUser;
    private static boolean loading;
    private static int loadProgress;
    private static int loadTotal;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    public static int gameScore;
    public static boolean frozenView;
    public static boolean redrawView;
    public static boolean awaitingCode;
    public static int bonusPoints;
    public static boolean returnToMenu;
    public static ResourceReader reader;
    public static boolean dialogOpen;
    public static boolean popupOpen;
    public static byte stepIndex;
    public static boolean spareFlag;
    public static short tutorialErrors;
    public static long spareTimeA;
    public static long spareTimeB;
    public static boolean soundAvailable;
    public static boolean vibraAvailable;
    public static boolean musicEnabled;
    public static boolean vibraOn;
    public static boolean hintFlag;
    public static long blinkTime;
    public static boolean blinkOn;
    public static boolean primeMusic;
    public static byte vocalChoice;
    public static byte danceChoice;
    public static byte sportsChoice;
    public static byte trainingChoice;
    public static byte lastChoice;
    public static int nextState;
    public static int pendingScreen;
    public static int pendingAction;
    public static byte cursorIndex;
    public static boolean firstChoice;
    public static boolean overlayOn;
    public static String titleA;
    public static String titleB;
    public static Image bgImage;
    public static Image mascotImage;
    public static Image bannerImage;
    public static Image arrowImage;
    public static Image panelImage;
    public static Image hudImage;
    public static boolean stateChanged;
    public static short titleExtra;
    public static boolean flashOn;
    public static long flashTimer;
    public static boolean sideFlash;
    public static long sideTimer;
    public static byte cursorChar;
    public static Image portraitImage;
    public static boolean altLayout;
    public static byte finalStep;
    public static String nameText;
    public static String resultText;
    public static String playerName;
    public static String[] dialogLines;
    public static int[] lineOffsets;
    public static short visibleRows;
    public static short visibleCount;
    public static short offsetBase;
    public static short posterOffset;
    public static boolean canScroll;
    public static boolean isEditing;
    public static short panelWidth;
    public static short boxHeight;
    public static short portraitW;
    public static short portraitH;
    public static short extraHeight;
    public static short offsetRow;
    public static short selectBarHeight;
    public static short bannerY;
    public static byte roomIndex;
    public static short[] carouselPos;
    public static boolean carouselDirty;
    public static boolean carouselDir;
    public static Image[] characterImages;
    public static int scrollOffset;
    public static String[] menuItems;
    public static byte menuCount;
    public static short visibleItems;
    public static short panelTop;
    public static int menuSelected;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static boolean showTitles;
    public static boolean eventsEnabled;
    public static int dialogButtons;
    public static int promptStep;
    public static int slideOffset;
    public static int slideOffset2;
    public static boolean slideActive;
    public static boolean slideDown;
    public static boolean slideOpening;
    public short bottomHeight;
    public static String[] wrappedLines;
    public static int wrappedCount;
    public static int wrapScroll;
    public static int wrapY;
    public static int wrapLineCount;
    public static int wrapWidth;
    public static boolean messageShown;
    public static boolean wrapHasMore;
    public static boolean wrapScrolled;
    public static byte spareByte;
    public static Image sparkImage;
    public long lastFrameTime;
    public static char animFrame;
    public static boolean keyMarksOn;
    public static boolean popupKeyMarkOn;
    public int introFrame;
    public static Image titleImage;
    public static byte introPhase;
    public static long phaseDeadline;
    public static long wheelTime;
    public static int[] wheelPos;
    public static int introOffset;
    public static int scrollWindow;
    public static String scrollText;
    public static int scrollIndex;
    public static int scrollTick;
    public static boolean scrollNow;
    public static boolean musicLoop;
    public static Player player;
    public static final int[] animSequence;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int[] sparkFrame;
    public static long[] sparkTime;
    public static boolean paused;
    public static boolean levelDone;
    public static long levelDoneTimer;
    public static long levelStartTime;
    public static boolean missFlash;
    public static long missTime;
    public static int stamina;
    public static Image decorImage;
    public static Image sideImageSmall;
    public static Image sideImageLarge;
    public static Image iconImageA;
    public static Image iconImageD;
    public static boolean inputBlocked;
    public static boolean dialogReady;
    public static boolean showIntro;
    public static boolean softKeyShown;
    public static boolean overlayShown;

    static {
        trainingThresholds = new byte[]{4, 5, 7, 9};
        skillScores = new int[30];
        retries = 0;
        maxRetries = 8;
        passes = 0;
        maxPasses = 8;
        playTrial = false;
        playPrime = false;
        lineHeight = ObjectIds.font.getHeight();
        introFirst = true;
        firstVisit = true;
        imageCache = new Image[ObjectIds.imagePaths.length];
        gameState = 1;
        hidden = false;
        pausedByUser = false;
        awaitingCode = false;
        bonusPoints = 0;
        dialogOpen = false;
        popupOpen = false;
        musicEnabled = false;
        vibraOn = false;
        nextState = 0;
        pendingScreen = 26;
        pendingAction = -1;
        cursorChar = 0;
        offsetBase = -2;
        posterOffset = 18;
        canScroll = true;
        isEditing = false;
        portraitW = 42;
        portraitH = 52;
        extraHeight = (short) (portraitW + 6 + boxHeight);
        bannerY = 0;
        roomIndex = -1;
        carouselDirty = false;
        menuCount = 6;
        visibleItems = 3;
        panelTop = 5;
        scrollUp = false;
        scrollDown = true;
        showTitles = true;
        eventsEnabled = true;
        slideOffset = 0;
        slideOffset2 = -3276800;
        slideActive = false;
        wheelPos = null;
        scrollText = "  \u6b22\u8fce\u6765\u5230\u660e\u661f\u68a6\u5de5\u5382     ";
        int[] sequence = new int[6];
        sequence[0] = 3;
        sequence[1] = 2;
        sequence[2] = 1;
        sequence[4] = 1;
        sequence[5] = 2;
        animSequence = sequence;
    }

    public final void hideNotify() {
        hidden = true;
        pausedByUser = true;
        releaseMusic();
        clearKeys();
    }

    public final void showNotify() {
        hidden = false;
        if (musicEnabled) {
            if (currentMusic == null) {
                return;
            }
            playMidi(currentMusic);
            startMusic(musicLoop);
        }
        clearKeys();
    }

    public static final void readFully(ResourceReader source, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        do {
            int count = source.readBytes(buffer, total + offset, length - total);
            total += count;
            if (count <= 0) {
                return;
            }
        } while (total < length);
    }

    public static final void skipFully(ResourceReader source, int length) throws IOException {
        int total = 0;
        do {
            int count = source.skip(length - total);
            total += count;
            if (count <= 0) {
                return;
            }
        } while (total < length);
    }

    public static final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        centerX = viewX + halfWidth;
        centerY = viewY + halfHeight;
    }

    public static final int parseInt(char[] digits) {
        int value = 0;
        int factor = 1;
        for (int i = digits.length - 1; i >= 0; i--) {
            value += (digits[i] - 48) * factor;
            factor *= 10;
        }
        return value;
    }

    // Unscrambles the 12 code digits; two of them form a check value that must match the result mod 17
    public static final int decodeCode(char[] input, char[] output) {
        int[] first = new int[12];
        int[] second = new int[12];
        int carry = 0;
        for (int i = 0; i < 12; i++) {
            first[i] = (input[i] - 48 + carry) % 10;
            carry = (carry + 9 * first[i]) % 10;
        }
        int carry2 = 0;
        for (int i = 11; i >= 0; i--) {
            second[i] = (first[i] + carry2) % 10;
            carry2 = (carry2 + 7 * second[i]) % 10;
        }
        int check = 0;
        int out = 0;
        int pos = 0;
        int factor = 1;
        while (pos < 12) {
            output[out++] = (char) (second[pos++] + 48);
            if (out <= 2) {
                check += factor * second[pos++];
                factor *= 10;
            }
        }
        int value;
        if ((value = parseInt(output)) % 17 != check) {
            value = -1;
        }
        return value;
    }

    public static final int applyCode(char[] code, boolean entered) {
        char[] digits = new char[12];
        int count = 0;
        for (int i = 0; i < 14; i++) {
            if (i != 4 && i != 9) {
                digits[count++] = code[i];
            }
        }
        int value;
        if ((value = decodeCode(digits, new char[10])) == -1) {
            return -1;
        }
        short flags;
        unlockFlags = flags = (short) (value & 0xffff);
        if (flags == 0) {
            return -2;
        }
        if (playerLevel == 1) {
            if (Player2.scoreDisplay > 90) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 2) {
            if (Player2.scoreDisplay > 160) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 3) {
            if (Player2.scoreDisplay > 240) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 4) {
            if (Player2.scoreDisplay > 320) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 5) {
            if (Player2.scoreDisplay > 400) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 6) {
            if (Player2.scoreDisplay > 480) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 7) {
            if (Player2.scoreDisplay > 560) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 8) {
            if (Player2.scoreDisplay > 640) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 9) {
            if (Player2.scoreDisplay > 720) {
                playerLevel++;
                updateTiers();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                writeSave();
                return 0;
            }
            return -1;
        }
        if (playerLevel == 10) {
            if (Player2.scoreDisplay > 800) {
                playerLevel++;
                updateTiers();
                writeSave();
                passes = 0;
                retries = 0;
                playPrime = false;
                playTrial = false;
                return 0;
            }
            return -1;
        }
        return -5;
    }

    public GameCanvas(StarAc midlet, Display display) {
        instance = this;
        setFullScreenMode(true);
        app = midlet;
        if ("True".equals(app.getAppProperty("Sound_enable"))) {
            soundAvailable = true;
        } else {
            soundAvailable = false;
        }
        if ("True".equals(app.getAppProperty("Vibra_enable"))) {
            vibraAvailable = true;
        } else {
            vibraAvailable = false;
        }
        soundAvailable = true;
        vibraAvailable = false;
        lastTickTime = System.currentTimeMillis();
        try {
            logoA = Image.createImage("/Infraworlds.png");
            logoB = Image.createImage("/Infraworlds2.png");
            logoC = Image.createImage("/Infusio.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadSaveFile();
        screenWidth = getWidth();
        screenHeight = 205;
        setViewSize(screenWidth, screenHeight);
        barWidth = viewWidth - 16;
        barHeight = 2;
        barX = centerX - (barWidth >> 1);
        barY = screenHeight - barHeight - 2;
        tallScreen = screenHeight >= 90;
        if (screenHeight >= 90) {
            panelTop = 5;
        } else {
            panelTop = 2;
        }
        boxHeight = (short) (lineHeight + 4);
        visibleRows = (short) ((screenHeight - (5 * viewHeight / 160 + extraHeight + 6 + boxHeight) - 5 - 4 - 1) / lineHeight - 1);
        stateChanged = false;
        itemHeight = lineHeight;
        rowStep = lineHeight;
        headerHeight = lineHeight;
        selectBarHeight = (short) (39 + lineHeight + 4);
        panelWidth = (short) (108 * viewWidth / 128);
        bottomHeight = (short) (lineHeight + 4 + 6 + 10);
        titleExtra = (short) (2 * (lineHeight + 1) + 1 + 4 <= 23 ? 0 : 2 * (lineHeight + 1) + 1 + 4 - 23);
        dialogButtons = -1;
    }

    public final void startLoop() {
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public final void stopLoop() {
        loopThread = null;
        errorMessage = null;
    }

    public final void run() {
        while (loopThread != null) {
            long now = System.currentTimeMillis();
            frameDelta = (int) ((now - lastTickTime) * 1024L / 1000L);
            if (frameDelta < 1) {
                frameDelta = 1;
            } else if (frameDelta > 127) {
                frameDelta = 127;
            }
            lastTickTime = now;
            if (now - blinkTime >= 500L) {
                blinkOn = !blinkOn;
                blinkTime = now;
            }
            if (!hidden) {
                if (!hasError && !pausedByUser) {
                    try {
                        update();
                    } catch (Exception e) {
                        errorMessage = e.toString();
                        hasError = true;
                    }
                }
                try {
                    repaint(0, 0, screenWidth, screenHeight);
                    serviceRepaints();
                } catch (Exception e) {
                    System.out.println("[DEBUG] ERROR in PAINT");
                }
            }
            while (System.currentTimeMillis() - now < frameInterval) {
                Thread.yield();
            }
        }
        app.destroyApp(true);
    }

    public final void setKeyState(int keyCode, boolean down) {
        int softKey = 0;
        switch (keyCode) {
            case -22:
                softKey = 1;
                keySoftRight = down;
                break;
            case -21:
                softKey = 1;
                keySoftLeft = down;
                break;
            case 35:
                keyPound = down;
                break;
            case 48:
                key0 = down;
                break;
            case 49:
                key1 = down;
                break;
            case 50:
                key2 = down;
                break;
            case 51:
                key3 = down;
                break;
            case 52:
                key4 = down;
                break;
            case 53:
                key5 = down;
                break;
            case 54:
                key6 = down;
                break;
            case 55:
                key7 = down;
                break;
            case 56:
                key8 = down;
                break;
            case 57:
                key9 = down;
                break;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case 1:
                keyUp = down;
                return;
            case 2:
                if (softKey == 0) {
                    keyLeft = down;
                    return;
                }
                break;
            case 5:
                if (softKey == 0) {
                    keyRight = down;
                    return;
                }
                break;
            case 6:
                keyDown = down;
                return;
            case 8:
                keyFire = down;
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        if (hasError) {
            app.destroyApp(true);
            return;
        }
        clearKeys();
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        if (hasError) {
            return;
        }
        if (handleReleases) {
            clearKeys();
            setKeyState(keyCode, false);
        }
    }

    public static final void clearKeys() {
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keySoftRight = false;
        keySoftLeft = false;
        keyUpAlt = false;
        keyDownAlt = false;
        keyPound = false;
        key0 = false;
        key1 = false;
        key2 = false;
        key3 = false;
        key4 = false;
        key5 = false;
        key6 = false;
        key7 = false;
        key8 = false;
        key9 = false;
    }

    public final void handleAction(int state) {
        switch (state) {
            case 1:
                loadLogos();
                break;
            case 2:
                loadTitle();
                break;
            case 3:
                loadMenu();
                break;
            case 4:
                startGame();
                break;
            case 8:
                LevelScene.initPlayScreen();
                break;
            case 9:
                LevelScene.loadPuzzleAssets();
                break;
            case 10:
                LevelScene.initBonusLevel();
                break;
            case 12:
                LevelScene.initBlockLevel();
                break;
            case 13:
                loadCharacterScreen();
                break;
            case 14:
                loadResult();
                break;
            default:
                break;
        }
        clearKeys();
    }

    public final void handleActionEnd(int state) {
        switch (state) {
            case 1:
                unloadLogos();
                break;
            case 2:
                unloadTitle();
                break;
            case 3:
                unloadMenu();
                break;
            case 4:
                endGame();
                break;
            case 8:
                LevelScene.releaseLevel();
                break;
            case 9:
                LevelScene.releasePuzzleAssets();
                break;
            case 10:
                LevelScene.releaseBonusLevel();
                break;
            case 12:
                LevelScene.releaseBlockLevel();
                break;
            case 13:
                unloadCharacterScreen();
                break;
            case 14:
                unloadResult();
                break;
            default:
                break;
        }
        System.gc();
    }

    public static final void drawSoftKeyMark(Graphics g, boolean right) {
        int x = right ? screenWidth : 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.drawLine(-5 + x, screenHeight - 1 + 1 - animFrame - 2, -5 + x, screenHeight - 1 + 1 - animFrame - 2);
        g.drawLine(-6 + x, screenHeight - 1 - animFrame - 2, -4 + x, screenHeight - 1 - animFrame - 2);
        g.drawLine(-7 + x, screenHeight - 1 - 1 - animFrame - 2, -3 + x, screenHeight - 1 - 1 - animFrame - 2);
        g.drawLine(-8 + x, screenHeight - 1 - 2 - animFrame - 2, -2 + x, screenHeight - 1 - 2 - animFrame - 2);
        g.drawLine(-9 + x, screenHeight - 1 - 3 - animFrame - 2, -1 + x, screenHeight - 1 - 3 - animFrame - 2);
        if (right) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        g.drawLine(-5 + x, screenHeight - 1 - animFrame - 2, -5 + x, screenHeight - 1 - animFrame - 2);
        g.drawLine(-6 + x, screenHeight - 1 - 1 - animFrame - 2, -4 + x, screenHeight - 1 - 1 - animFrame - 2);
        g.drawLine(-7 + x, screenHeight - 1 - 2 - animFrame - 2, -3 + x, screenHeight - 1 - 2 - animFrame - 2);
    }

    public final void paint(Graphics g) {
        if (pausedByUser) {
            if (bgImage == null || sparkFrame == null) {
                try {
                    bgImage = loadImage(ObjectIds.imgBackground);
                    sparkImage = loadImage(ObjectIds.imgSpark);
                    initSparks();
                } catch (IOException e) {
                    System.out.println("Null!");
                }
            }
            drawBackground(g, bgImage);
            ObjectIds.drawCentered(g, "\u6682\u505c", centerY - lineHeight, 0);
            if (keyFire || keySoftRight || keySoftLeft) {
                clearKeys();
                pausedByUser = false;
                if (frozenView) {
                    redrawView = true;
                }
            }
            if (System.currentTimeMillis() - lastFrameTime >= 250L) {
                lastFrameTime = System.currentTimeMillis();
                animFrame++;
                if (animFrame >= 3) {
                    animFrame = 0;
                }
            }
            drawSoftKeyMark(g, false);
            drawSoftKeyMark(g, true);
            return;
        }
        g.setFont(ObjectIds.font);
        if (hasError) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.drawString("Error:", 0, 10, 0);
            if (errorMessage != null) {
                g.drawString(errorMessage, 0, 20, 0);
            }
            return;
        }
        if (!starting) {
            if (gameState == 4) {
                g.setClip(viewX, viewY, viewWidth, viewHeight);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (transitionState == 0) {
                switch (gameState) {
                    case 1:
                        drawLogos(g);
                        break;
                    case 2:
                        drawTitle(g);
                        break;
                    case 3:
                        drawMenu(g);
                        break;
                    case 4:
                        drawGame(g);
                        break;
                    case 8:
                        nextState = LevelScene.paintGame(g);
                        break;
                    case 9:
                        nextState = LevelScene.runTimedFrame(g);
                        break;
                    case 10:
                        nextState = LevelScene.runBonusFrame(g);
                        break;
                    case 12:
                        try {
                            nextState = LevelScene.runBlockFrame(g);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 13:
                        nextState = runCharacterScreen(g);
                        break;
                    case 14:
                        nextState = runResult(g);
                        break;
                    default:
                        break;
                }
            }
            if (System.currentTimeMillis() - lastFrameTime >= 250L) {
                lastFrameTime = System.currentTimeMillis();
                animFrame++;
                if (animFrame >= 3) {
                    animFrame = 0;
                }
            }
            if (!loading && keyMarksOn && (!dialogOpen && !overlayActive || dialogButtons == -1 || dialogButtons == 2)) {
                if (gameState == 3) {
                    drawSoftKeyMark(g, false);
                    drawSoftKeyMark(g, true);
                } else if (!messageShown && gameState == 13 && pendingScreen == 13) {
                    drawSoftKeyMark(g, true);
                } else if (!messageShown && gameState != 13) {
                    if (pendingAction == 3) {
                        drawSoftKeyMark(g, true);
                    } else if (gameState == 14) {
                        drawSoftKeyMark(g, true);
                    } else if (pendingScreen != 25 && pendingAction != 3 && pendingAction != 2) {
                        if (pendingAction == 0 && gameState == 13) {
                            drawSoftKeyMark(g, true);
                        } else {
                            drawSoftKeyMark(g, false);
                        }
                    } else {
                        drawSoftKeyMark(g, true);
                    }
                } else {
                    drawSoftKeyMark(g, true);
                }
            }
            if (!loading && popupKeyMarkOn && (!dialogOpen && !overlayActive || dialogButtons == -1 || dialogButtons == 2)
                    && (overlayOn && gameState == 4 || popupOpen || messageShown)) {
                drawSoftKeyMark(g, true);
            }
        }
        if (loading) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.drawRect(barX, barY, barWidth, barHeight);
            g.setColor(0);
            g.fillRect(barX + 1, barY + 1, loadProgress * (barWidth - 1) / loadTotal, barHeight - 1);
            g.setColor(16711680);
            return;
        }
        if (loadProgress == 127) {
            loadProgress = 0;
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    private synchronized void update() {
        if (!starting && transitionState == 0) {
            byte next;
            switch (gameState) {
                case 1:
                    next = updateLogos();
                    break;
                case 2:
                    next = updateTitle();
                    break;
                case 3:
                    next = updateMenu();
                    break;
                case 4:
                    next = updateGame();
                    break;
                case 5:
                    next = updateState5();
                    break;
                case 6:
                    next = updateState6();
                    break;
                case 7:
                    next = updateState7();
                    break;
                default:
                    next = updateGame();
                    break;
            }
            if (next != 0) {
                nextState = 0;
                transitionState = 1;
                handleActionEnd(gameState);
                gameState = next;
            }
            return;
        }
        handleAction(gameState);
        transitionState = 0;
        starting = false;
    }

    public final boolean isTimeout(int seconds) {
        if (!keyFire && !keySoftRight && !keySoftLeft && System.currentTimeMillis() - stateStartTime <= seconds * 1000) {
            return false;
        }
        return true;
    }

    public final boolean isLate(int seconds) {
        if (System.currentTimeMillis() - stateStartTime > seconds * 900) {
            return true;
        }
        return false;
    }

    public static final void drawShadowText(Graphics g, String text, int x, int y, int red, int green, int blue) {
        g.setColor(0, 0, 127);
        g.drawString(text, x + 2, y + 2, 0);
        g.setColor(red, green, blue);
        g.drawString(text, x, y, 0);
    }

    public static final int findIndex(String path) {
        for (int i = 0; i < ObjectIds.imagePaths.length; i++) {
            if (ObjectIds.imagePaths[i] != null && ObjectIds.imagePaths[i].compareTo(path) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final boolean loadLogos() {
        reader = new ResourceReader(ObjectIds.dataPath, 10680);
        try {
            logoA = Image.createImage("/Infraworlds.png");
            logoB = Image.createImage("/Infraworlds2.png");
            logoC = Image.createImage("/Infusio.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        introFrame = 0;
        stateStartTime = System.currentTimeMillis();
        return true;
    }

    public final void unloadLogos() {
        logoA = null;
        logoB = null;
        logoC = null;
    }

    public final void drawLogos(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (introFrame) {
            case 0: {
                introNow = System.currentTimeMillis();
                if (introFirst && introNow - introBase != 0L) {
                    introFirst = false;
                }
                g.setColor(255);
                int width = logoA.getWidth();
                int height = logoA.getHeight();
                AnimatedSprite.drawClipped(g, logoA, centerX - (width >> 1), centerY - (height >> 1), 0, 0, width, height);
                return;
            }
            case 1: {
                g.setColor(255);
                int width = logoB.getWidth();
                int height = logoB.getHeight();
                AnimatedSprite.drawClipped(g, logoB, centerX - (width >> 1), centerY - (height >> 1), 0, 0, width, height);
                return;
            }
            case 2: {
                g.setColor(255);
                int width = logoC.getWidth();
                int height = logoC.getHeight();
                AnimatedSprite.drawClipped(g, logoC, centerX - (width >> 1), centerY - (height >> 1), 0, 0, width, height);
                break;
            }
            default:
                break;
        }
    }

    public final byte updateLogos() {
        if (isLate(2)) {
            clearKeys();
            stateStartTime = System.currentTimeMillis();
            introFrame++;
            if (introFrame >= 3) {
                introFrame = 4;
                return 2;
            }
        }
        return 0;
    }

    public final boolean loadTitle() {
        beginLoad(4);
        try {
            titleImage = loadImage(ObjectIds.imgTitle);
            advanceLoad();
            advanceLoad();
            advanceLoad();
            sparkImage = loadImage(ObjectIds.imgSpark);
            initSparks();
        } catch (IOException e) {
        }
        advanceLoad();
        phaseDeadline = System.currentTimeMillis() + 2000L;
        introOffset = -120;
        introPhase = 0;
        wheelTime = 0L;
        wheelPos = new int[3];
        wheelPos[0] = 5;
        wheelPos[1] = 5;
        wheelPos[2] = 5;
        scrollIndex = 0;
        scrollTick = 0;
        scrollWindow = -1;
        playMidi("/theme-principal.mid");
        startMusic(true);
        finishLoad();
        return true;
    }

    public final void unloadTitle() {
        titleImage = null;
        wheelPos = null;
        scrollText = null;
        releaseMusic();
    }

    public final void drawTitle(Graphics g) {
        g.setColor(8978860);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSprite(g, titleImage, screenWidth / 2 - 60, screenHeight / 2 - 64 + 4, 0, 0, 0, 60, 128, 0);
        drawSprite(g, titleImage, screenWidth / 2, screenHeight / 2 - 64 + 4, 0, 0, 0, 60, 128, 1);
        if (introPhase >= 3) {
            drawSprite(g, titleImage, screenWidth / 2 + 26, screenHeight / 2 - 42, 0, 111, 96, 30, 30, 0);
            drawSprite(g, titleImage, screenWidth / 2 - 52, screenHeight / 2 + 26, 0, 61, 85, 43, 43, 0);
        }
        int[] columns = {screenWidth / 2 - 9 - 20, screenWidth / 2 - 9, screenWidth / 2 - 9 + 20};
        int top = screenHeight / 2 - 28 - 8;
        g.setColor(10027161);
        for (int i = 0; i < 3; i++) {
            g.fillRect(columns[i], top, 18, 62);
            for (int j = 0; j < wheelPos[i]; j++) {
                drawSprite(g, titleImage, columns[i] + 1, top + 62 - 1 - (j + 1) * 6, 0, 61, 76, 16, 4, 0);
            }
        }
        int visible = 120;
        if (introOffset < 0) {
            visible = 120 + introOffset;
        }
        drawSprite(g, titleImage, introOffset > 0 ? introOffset : 0, screenHeight / 2 - 36 - 14, 0, 180 - visible, 0, visible, 72, 0);
        int textHeight;
        if (((textHeight = lineHeight) & 1) != 0) {
            textHeight--;
        }
        g.setColor(10027161);
        g.fillRect(screenWidth / 2 - 29, top + 62 + 2, 58, textHeight + 2);
        g.setColor(15424041);
        g.fillRect(screenWidth / 2 - 29 + 1, top + 62 + 3 + textHeight / 2 - 3, 1, 6);
        g.fillRect(screenWidth / 2 - 29 + 2, top + 62 + 3 + textHeight / 2 - 2, 1, 4);
        g.fillRect(screenWidth / 2 - 29 + 3, top + 62 + 3 + textHeight / 2 - 1, 1, 2);
        g.fillRect(screenWidth / 2 - 29 + 5, top + 62 + 3 + textHeight / 2 - 3, 1, 6);
        if (scrollWindow == -1) {
            // Number of characters that fit into the ticker window
            String probe = "W   ";
            scrollWindow = 1;
            for (int i = 0; i < 15 && g.getFont().stringWidth(probe) <= 51; i++) {
                scrollWindow++;
                probe = new StringBuffer(String.valueOf(probe)).append("W   ").toString();
            }
        }
        if (scrollNow) {
            scrollIndex++;
            if (scrollIndex + scrollWindow > 15) {
                scrollIndex = 0;
            }
        }
        g.setColor(16750848);
        int width = g.getFont().stringWidth(scrollText.substring(scrollIndex, scrollIndex + scrollWindow));
        g.drawString(scrollText.substring(scrollIndex, scrollIndex + scrollWindow), screenWidth / 2 + 5 - width / 2, top + 62 + 4, 0);
    }

    public final byte updateTitle() {
        scrollNow = false;
        if (wheelTime < System.currentTimeMillis()) {
            wheelTime = System.currentTimeMillis() + 100L;
            wheelPos[1] += Player2.nextRandomInt() % 5 - 2;
            if (wheelPos[1] > 10) {
                wheelPos[1] = 10;
            }
            if (wheelPos[1] < 0) {
                wheelPos[1] = 1;
            }
            wheelPos[0] = wheelPos[1] + Player2.nextRandomInt() % 8 - 4;
            wheelPos[2] = wheelPos[1] + Player2.nextRandomInt() % 8 - 4;
            if (wheelPos[0] > 10) {
                wheelPos[0] = 10;
            }
            if (wheelPos[2] > 10) {
                wheelPos[2] = 10;
            }
            if (++scrollTick == 2) {
                scrollTick = 0;
                scrollNow = true;
            }
        }
        if (phaseDeadline < System.currentTimeMillis() && introPhase == 0) {
            introPhase = 1;
        }
        if (introPhase != 0 && introOffset < screenWidth / 2 - 60) {
            introOffset += 4;
        }
        if (introPhase == 1 && introOffset > screenWidth / 2 - 60 - 60) {
            introPhase = 2;
            phaseDeadline = System.currentTimeMillis() + 1000L;
        }
        if (introPhase == 2) {
            introPhase = 3;
        } else if (introPhase == 3) {
            introPhase = 2;
        }
        if (phaseDeadline < System.currentTimeMillis() && introPhase == 2) {
            introPhase = 4;
            phaseDeadline = System.currentTimeMillis() + 20000L;
        }
        if (!keyFire && !keySoftRight && (introPhase != 4 || phaseDeadline >= System.currentTimeMillis())) {
            return 0;
        }
        clearKeys();
        return 3;
    }

    public final boolean loadMenu() {
        stateChanged = false;
        beginLoad(5);
        prevMenuIndex = 0;
        menuIndex = 0;
        menuMode = 0;
        try {
            mascotImage = loadImage(ObjectIds.imgMascot);
            advanceLoad();
            bannerImage = loadImage(ObjectIds.imgBanner);
            advanceLoad();
            arrowImage = loadImage(ObjectIds.imgArrows);
            advanceLoad();
            panelImage = loadImage(ObjectIds.imgPanel);
            advanceLoad();
            bgImage = loadImage(ObjectIds.imgBackground);
            advanceLoad();
            finishLoad();
        } catch (IOException e) {
        }
        releaseMusic();
        playMidi("/theme-principal.mid");
        startMusic(true);
        popupKeyMarkOn = true;
        keyMarksOn = true;
        return true;
    }

    public final void unloadMenu() {
        mascotImage = null;
        bannerImage = null;
        arrowImage = null;
        panelImage = null;
        bgImage = null;
        releaseMusic();
        popupKeyMarkOn = false;
        keyMarksOn = false;
    }

    public final int drawMenuHeader(Graphics g, int listHeight) {
        int fullHeight = ObjectIds.mainMenuItems.length * (lineHeight + 2);
        int top = (screenHeight - (fullHeight + mascotImage.getHeight())) / 3;
        int left = centerX - (mascotImage.getWidth() + bannerImage.getWidth() >> 1);
        g.drawImage(bannerImage, left + mascotImage.getWidth(), top + mascotImage.getHeight() - bannerImage.getHeight() - 20, 0);
        g.drawImage(mascotImage, left - 7, top + 5, 0);
        return top * 2 + mascotImage.getHeight() + (fullHeight - listHeight) / 2;
    }

    public final void drawMainMenu(Graphics g) {
        int y = drawMenuHeader(g, (lineHeight + 2) * ObjectIds.mainMenuItems.length);
        int i = 0;
        while (i < ObjectIds.mainMenuItems.length) {
            String item = ObjectIds.mainMenuItems[i];
            if (i != menuIndex) {
                drawShadowText(g, item, centerX - (g.getFont().stringWidth(item) >> 1), y - 10, 255, 255, 255);
            } else {
                drawShadowText(g, item, centerX - (g.getFont().stringWidth(item) >> 1), y - 10, 255, 0, 0);
            }
            i++;
            y += lineHeight + 2;
        }
    }

    public final void drawMenuMessage(Graphics g) {
        if (messageShown) {
            drawBackground(g, bgImage);
            drawMessage(g);
        }
    }

    public final void drawHelpMenu(Graphics g) {
        int y = drawMenuHeader(g, (lineHeight + 2) * ObjectIds.helpMenuItems.length);
        int i = 0;
        while (i < ObjectIds.helpMenuItems.length) {
            String item = ObjectIds.helpMenuItems[i];
            if (i != menuIndex) {
                drawShadowText(g, item, centerX - (g.getFont().stringWidth(item) >> 1), y, 255, 255, 255);
            } else {
                drawShadowText(g, item, centerX - (g.getFont().stringWidth(item) >> 1), y, 255, 0, 0);
            }
            i++;
            y += lineHeight + 2;
        }
    }

    public final void drawOptionsMenu(Graphics g) {
        int count = ObjectIds.optionsMenuItems.length - (soundAvailable ? 0 : 1);
        int missing = vibraAvailable ? 0 : 1;
        int y = drawMenuHeader(g, (lineHeight + 2) * (count - missing));
        String first = ObjectIds.optionsMenuItems[0];
        if (menuIndex != 0) {
            drawShadowText(g, first, centerX - (g.getFont().stringWidth(first) >> 1), y, 255, 255, 255);
        } else {
            drawShadowText(g, first, centerX - (g.getFont().stringWidth(first) >> 1), y, 255, 0, 0);
        }
        if (soundAvailable) {
            String label = ObjectIds.optionsMenuItems[1];
            y += lineHeight + 2;
            String text;
            if (musicEnabled) {
                text = new StringBuffer(String.valueOf(label)).append(" ").append(ObjectIds.textOn).toString();
            } else {
                text = new StringBuffer(String.valueOf(label)).append(" ").append(ObjectIds.textOff).toString();
            }
            if (menuIndex != 1) {
                drawShadowText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), y, 255, 255, 255);
            } else {
                drawShadowText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), y, 255, 0, 0);
            }
        }
        if (vibraAvailable) {
            String label = ObjectIds.optionsMenuItems[2];
            int vibraY = y + (lineHeight + 2);
            String text;
            if (vibraOn) {
                text = new StringBuffer(String.valueOf(label)).append(" ").append(ObjectIds.textOn).toString();
            } else {
                text = new StringBuffer(String.valueOf(label)).append(" ").append(ObjectIds.textOff).toString();
            }
            if ((!soundAvailable || menuIndex != 2) && (soundAvailable || menuIndex != 1)) {
                drawShadowText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), vibraY, 255, 255, 255);
                return;
            }
            drawShadowText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), vibraY, 255, 0, 0);
        }
    }

    public final void drawMenu(Graphics g) {
        drawBackground(g, bgImage);
        switch (menuMode) {
            case 0:
                drawMainMenu(g);
                return;
            case 2:
                drawMainMenu(g);
                return;
            case 3:
                drawHelpMenu(g);
                return;
            case 4:
                drawOptionsMenu(g);
                return;
            case 5:
            case 6:
            case 12:
            case 13:
            case 14:
                drawMenuMessage(g);
                break;
            case 10:
                drawMainMenu(g);
                return;
            default:
                break;
        }
    }

    public final byte updateMenu() {
        int moved = 0;
        if (!keyUp && !keyUpAlt) {
            if (keyDown || keyDownAlt) {
                moved = 1;
                menuIndex++;
            }
        } else if (menuIndex > 0) {
            moved = 1;
            menuIndex--;
        }
        switch (menuMode) {
            case 0:
                if (menuIndex >= ObjectIds.mainMenuItems.length) {
                    menuIndex = (short) (ObjectIds.mainMenuItems.length - 1);
                }
                if (keyFire || keySoftRight) {
                    if (!messageShown) {
                        clearKeys();
                    }
                    if (menuIndex == 1) {
                        scoresFromMenu = true;
                        pendingAction = 3;
                        return 13;
                    }
                    if (menuIndex == 5) {
                        showMessage("\u793a\u4f8b\u6e38\u620f\u96c6\u56e2=\u4ee3\u7406\u53d1\u884c=\u53d1\u884c\u5546\u7f51\u7ad9: =http://www.publisher.example =\u5ba2\u670d\u7535\u8bdd: =000-00000000=\u5ba2\u670d EMAIL: =support@publisher.example=\u5f00\u53d1\u5546:= \u793a\u4f8b\u5de5\u4f5c\u5ba4",
                                0, 2);
                    }
                    if (menuIndex == 0) {
                        menuMode = 10;
                    } else {
                        menuMode = menuIndex;
                    }
                    if (menuIndex == 6) {
                        showMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f", 0, 0);
                    }
                    prevMenuIndex = menuIndex;
                    if (menuIndex != 2) {
                        menuIndex = 0;
                    }
                    moved = 1;
                }
                if (keySoftLeft) {
                    keySoftLeft = false;
                    menuIndex = (short) (ObjectIds.mainMenuItems.length - 1);
                }
                break;
            case 2:
                pendingAction = 0;
                isEditing = false;
                infoFromMenu = true;
                menuIndex = 2;
                return 13;
            case 3:
                prevMenuIndex = menuIndex;
                if (menuIndex >= ObjectIds.helpMenuItems.length) {
                    menuIndex = (short) (ObjectIds.helpMenuItems.length - 1);
                }
                if (keyFire || keySoftRight) {
                    if (!messageShown) {
                        clearKeys();
                    }
                    if (menuIndex == 0) {
                        showMessage("\u6570\u5b57\u952e4\uff1a\u5de6\u79fb=\u6570\u5b57\u952e6\uff1a\u53f3\u79fb=\u6570\u5b57\u952e2\uff1a\u4e0a\u79fb=\u6570\u5b57\u952e8\uff1a\u4e0b\u79fb=\u65b9\u5411\u952e\u63a7\u5236\u4e0a\u4e0b\u5de6\u53f3=\u6570\u5b57\u952e5:\u786e\u8ba4=\u53f3\u8f6f\u952e\uff1a\u786e\u8ba4=\u5de6\u8f6f\u952e\uff1a\u9000\u51fa\u6216\u8fd4=\u56de\u4e3b\u83dc\u5355",
                                0, 2);
                        menuMode = 12;
                    } else {
                        showMessage("\u6b22\u8fce\u60a8\u6765\u5230\u660e\u661f\u68a6=\u5de5\u5382\uff0c\u60a8\u5c06\u53ef\u4ee5\u9009\u62e9=\u60a8\u6700\u559c\u6b22\u7684\u89d2\u8272\u3002\u6211=\u4eec\u6709\u8bb8\u591a\u7684\u660e\u661f\u57f9\u8bad=\u8bfe\u7a0b\uff1a\u58f0\u4e50\u8bad\u7ec3\uff0c\u821e=\u8e48\u7ec3\u4e60\uff0c\u8fd0\u52a8...=\u6e38\u620f\u91cc\u6709\u4e00\u4e2a\u91c7\u8bbf\u5ba4=\uff0c\u60a8\u53ef\u4ee5\u5728\u91cc\u9762\u67e5\u8be2=\u81ea\u5df1\u7684\u6e38\u620f\u5206\u6570\uff0c\u6216=\u8005\u66f4\u6362\u6e38\u620f\u89d2\u8272\uff0c\u6216=\u6bcf\u5468\u516c\u5e03\u81ea\u5df1\u7684\u6e38\u620f=\u3002\u6bcf\u4e2a\u661f\u671f\u901a\u8fc7\u8bc4\u5ba1=\u4f1a\uff0c\u7ecf\u8fc73\u9879\u6bd4\u8d5b\uff0c=\u83b7\u5f97\u5206\u6570\u7136\u540e\u62ff\u5956=\u91d1\u3002\u62ff\u5230\u5956\u91d1\u540e\u516c\u5e03=\u60a8\u7684\u6e38\u620f\u6210\u7ee9\u4fbf\u53ef\u7533=\u8bf7\u8fc7\u5173\uff0c\u8fdb\u5165\u4e0b\u4e00\u5468=\u7684\u57f9\u8bad\u8bfe\u7a0b\u3002",
                                0, 2);
                        menuMode = 13;
                    }
                }
                if (keySoftLeft) {
                    keySoftLeft = false;
                    menuMode = 0;
                    menuIndex = 3;
                }
                break;
            case 4: {
                int count = ObjectIds.optionsMenuItems.length - (soundAvailable ? 0 : 1) - (vibraAvailable ? 0 : 1);
                if (menuIndex >= count) {
                    menuIndex = (short) (count - 1);
                }
                if (keyFire || keySoftRight) {
                    if (!messageShown) {
                        clearKeys();
                    }
                    if (menuIndex == 0) {
                        menuMode = 14;
                        menuIndex = 0;
                        showMessage("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u4ee5\u524d\u7684=\u6e38\u620f\u8bb0\u5f55\u5417?", 0, 0);
                    } else if (soundAvailable && menuIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            playMidi("/theme-principal.mid");
                            startMusic(true);
                        } else {
                            releaseMusic();
                        }
                    } else if (vibraAvailable && (soundAvailable && menuIndex == 2 || menuIndex == 1)) {
                        vibraOn = !vibraOn;
                    }
                    writeSave();
                }
                if (keySoftLeft) {
                    keySoftLeft = false;
                    menuMode = 0;
                    menuIndex = 4;
                }
                break;
            }
            case 5:
            case 12:
            case 13:
                if (!keyFire && !keySoftRight && !keySoftLeft && messageShown) {
                    break;
                }
                if (!messageShown) {
                    clearKeys();
                }
                closeDialog();
                if (menuMode != 5) {
                    menuMode = 3;
                } else {
                    menuMode = 0;
                }
                menuIndex = prevMenuIndex;
                break;
            case 6:
                if (keyFire || keySoftRight) {
                    if (!messageShown) {
                        clearKeys();
                    }
                    writeSave();
                    stopLoop();
                }
                if (keySoftLeft) {
                    keySoftLeft = false;
                    menuMode = 0;
                    menuIndex = 6;
                    closeDialog();
                }
                break;
            case 10:
                firstVisit = true;
                if (playerLevel == 0) {
                    firstChoice = true;
                    startCarousel();
                    return 13;
                }
                return 4;
            case 14:
                if (keyFire || keySoftRight) {
                    if (!messageShown) {
                        clearKeys();
                    }
                    ObjectIds.resetSave();
                    menuMode = 4;
                    menuIndex = 0;
                    closeDialog();
                }
                if (keySoftLeft) {
                    keySoftLeft = false;
                    menuMode = 4;
                    menuIndex = 0;
                    closeDialog();
                }
                break;
            default:
                break;
        }
        if (messageShown) {
            scrollMessage();
        }
        if (moved != 0) {
            stateStartTime = System.currentTimeMillis();
        }
        clearKeys();
        return 0;
    }

    public static final void setupSprites() {
        int[] images = new int[4];
        int firstWidth;
        int firstHeight;
        int secondWidth;
        int secondHeight;
        int thirdHeight;
        int fourthWidth;
        int fourthHeight;
        if (altLayout) {
            images[0] = ObjectIds.imgWideSprite1;
            images[1] = ObjectIds.imgWideSprite2;
            images[2] = ObjectIds.imgWideSprite3;
            images[3] = ObjectIds.imgWideSprite4;
            spriteWidth = 28;
            spriteHeight = 59;
            firstWidth = 20;
            firstHeight = 57;
            secondWidth = 18;
            secondHeight = 57;
            thirdHeight = 59;
            fourthWidth = 42;
            fourthHeight = 67;
        } else {
            images[0] = ObjectIds.imgNarrowSprite1;
            images[1] = ObjectIds.imgNarrowSprite2;
            images[2] = ObjectIds.imgNarrowSprite3;
            images[3] = ObjectIds.imgNarrowSprite4;
            spriteWidth = 21;
            spriteHeight = 62;
            firstWidth = 21;
            firstHeight = 62;
            secondWidth = 20;
            secondHeight = 56;
            thirdHeight = 57;
            fourthWidth = 32;
            fourthHeight = 69;
        }
        sprites = new AnimatedSprite[images.length];
        advanceLoad();
        sprites[0] = new AnimatedSprite(null, images[0], firstWidth, firstHeight);
        sprites[1] = new AnimatedSprite(null, images[1], secondWidth, secondHeight);
        sprites[2] = new AnimatedSprite(null, images[2], 28, thirdHeight);
        sprites[3] = new AnimatedSprite(null, images[3], fourthWidth, fourthHeight);
        advanceLoad();
    }

    public final boolean startGame() {
        releaseMusic();
        if (slideDown) {
            slideOffset = 0;
            slideOffset2 = -3276800;
            slideDown = false;
        }
        dialogOnly = true;
        updateTiers();
        tutorialMode = false;
        if (retries != 0 && retries < maxRetries - 1) {
            if (nextTrialStep() != -1) {
                retries--;
                nextTrialStep();
            }
            playTrial = true;
            dialogOnly = true;
        } else if (passes == 0 || passes >= maxPasses - 1) {
            dialogOnly = false;
            beginLoad(23);
            try {
                ObjectIds.selectCharacter(selectedChar, false);
                portraitImage = characterImage(selectedChar);
                advanceLoad();
                bgImage = loadImage(ObjectIds.imgBackground);
                if (tallScreen) {
                    viewHeight = screenHeight - bottomHeight;
                }
                setupSprites();
                TileMap.tileImages = new Image[5];
                advanceLoad();
                TileMap.tileImages[0] = loadImage(ObjectIds.imgTile1);
                advanceLoad();
                TileMap.tileImages[1] = loadImage(ObjectIds.imgTile2);
                advanceLoad();
                TileMap.tileImages[2] = loadImage(ObjectIds.imgTile3);
                advanceLoad();
                TileMap.tileImages[3] = loadImage(ObjectIds.imgTile4);
                advanceLoad();
                TileMap.tileImages[4] = loadImage(ObjectIds.imgTile5);
                advanceLoad();
                scenePosterA = loadImage(ObjectIds.imgPoster);
                advanceLoad();
                scenePosterB = loadImage(ObjectIds.imgPosterAlt);
                advanceLoad();
                selectedTile = TileMap.tileImages[0];
                iconImage = loadImage(ObjectIds.imgIcon);
                advanceLoad();
                selectedTile = TileMap.tileImages[0];
                mapTile = loadImage(ObjectIds.imgMapMarker);
                avatarImage = loadImage(ObjectIds.imgAvatars);
                advanceLoad();
                mascotImage = loadImage(ObjectIds.imgMascot);
                advanceLoad();
                bannerImage = loadImage(ObjectIds.imgBanner);
                advanceLoad();
                arrowImage = loadImage(ObjectIds.imgArrows);
                advanceLoad();
                panelImage = loadImage(ObjectIds.imgPanel);
                advanceLoad();
                gameWorld = new Player2();
                tileMap = new TileMap();
                levelNum = 0;
                advanceLoad();
                tileMap.load(levelNum);
                advanceLoad();
            } catch (IOException e) {
            }
            actors = new MapObject[8];
            actors[0] = new MapObject(3, 4, 3, 11, TileMap.tileImages[2], TileMap.tileRects[8], TileMap.tileRects[9], TileMap.tileRects[10], TileMap.tileRects[11]);
            actors[1] = new MapObject(6, 4, 3, 11, TileMap.tileImages[2], TileMap.tileRects[8], TileMap.tileRects[9], TileMap.tileRects[10], TileMap.tileRects[11]);
            actors[2] = new MapObject(9, 4, 3, 11, TileMap.tileImages[2], TileMap.tileRects[8], TileMap.tileRects[9], TileMap.tileRects[10], TileMap.tileRects[11]);
            advanceLoad();
            actors[4] = new MapObject(0, 10, 0, 11, scenePosterA, TileMap.tileRects[20], TileMap.tileRects[21], TileMap.tileRects[22], TileMap.tileRects[23]);
            actors[5] = new MapObject(0, 14, 0, 11, scenePosterA, TileMap.tileRects[20], TileMap.tileRects[21], TileMap.tileRects[22], TileMap.tileRects[23]);
            actors[6] = new MapObject(12, 10, 0, 11, scenePosterA, TileMap.tileRects[20], TileMap.tileRects[21], TileMap.tileRects[22], TileMap.tileRects[23]);
            actors[7] = new MapObject(12, 14, 0, 11, scenePosterA, TileMap.tileRects[20], TileMap.tileRects[21], TileMap.tileRects[22], TileMap.tileRects[23]);
            advanceLoad();
            sideActors = new MapObject[10];
            sideActors[1] = actors[4];
            sideActors[2] = actors[6];
            sideActors[3] = actors[7];
            sideActors[6] = actors[5];
            for (int i = 0; i < tileMap.objectCount; i++) {
                if (tileMap.objects[i] != null) {
                    if (tileMap.objects[i].cellX == 6 && tileMap.objects[i].cellY == 7) {
                        sideActors[0] = tileMap.objects[i];
                    } else if (tileMap.objects[i].cellX == 1 && tileMap.objects[i].cellY == 1) {
                        sideActors[5] = tileMap.objects[i];
                    } else if (tileMap.objects[i].cellX == 6 && tileMap.objects[i].cellY == 1) {
                        sideActors[7] = tileMap.objects[i];
                    } else if (tileMap.objects[i].cellX == 11 && tileMap.objects[i].cellY == 1) {
                        sideActors[9] = tileMap.objects[i];
                    }
                }
            }
            actors[4].renderMode = 1;
            actors[5].renderMode = 1;
            advanceLoad();
            finishLoad();
            if (LevelScene.savedTileX != -1) {
                gameWorld.placeAt(LevelScene.savedTileX, LevelScene.savedTileY, true);
                if (stateChanged) {
                    stateChanged = false;
                    eventsEnabled = false;
                    gameWorld.handleTileEvent();
                    eventsEnabled = true;
                }
            }
            tileMap.moveView(frameDelta, true);
            updateTiers();
            if (!playPrime && !playTrial) {
                primeMusic = false;
                releaseMusic();
                playMidi("/theme-chateau.mid");
                startMusic(true);
            } else {
                releaseMusic();
                primeMusic = true;
                if (playPrime) {
                    playMidi("/prime-entree.mid");
                    startMusic(false);
                }
            }
            promptStep = 0;
            if (firstVisit && !playPrime && !playTrial) {
                String text = new StringBuffer(String.valueOf(ObjectIds.formatText("\u6b22\u8fce\u8fdb\u5165\u57ce\u5821 $!=", playerName, -1)))
                        .append(ObjectIds.formatWeek(ObjectIds.weekText, playerLevel))
                        .append(ObjectIds.formatText(" ", null, score / 100)).toString();
                if (playerLevel > 10) {
                    text = "\u60a8\u5df2\u7ecf\u5b8c\u6210\u6e38\u620f\uff0c=\u8bf7\u521d\u59cb\u5316\u91cd\u65b0\u5f00\u59cb\uff01";
                }
                showWrapped(text, viewWidth - 5, viewHeight * 4 / 5);
                announced = true;
                popupOpen = true;
            } else {
                firstVisit = false;
            }
        } else {
            if (nextPrimeStep() != -1) {
                passes--;
                nextPrimeStep();
            }
            playPrime = true;
            dialogOnly = true;
        }
        overlayActive = false;
        nextState = 0;
        popupKeyMarkOn = true;
        keyMarksOn = true;
        returnToMenu = false;
        return true;
    }

    public final void endGame() {
        overlayActive = false;
        releaseMusic();
        System.gc();
        bgImage = null;
        scenePosterA = null;
        scenePosterB = null;
        selectedTile = null;
        iconImage = null;
        mapTile = null;
        avatarImage = null;
        mascotImage = null;
        bannerImage = null;
        arrowImage = null;
        panelImage = null;
        popupKeyMarkOn = false;
        keyMarksOn = false;
        viewHeight = screenHeight;
        releaseImages();
        resetLabels();
        closeDialog();
        ObjectIds.closeCodeEntry();
        popupOpen = false;
        if (!dialogOnly) {
            tileMap.release();
            tileMap = null;
            LevelScene.savedTileX = Player2.tileX;
            LevelScene.savedTileY = Player2.tileY;
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            sprites = null;
            gameWorld = null;
            if (TileMap.tileImages != null) {
                for (int i = 0; i < TileMap.tileImages.length; i++) {
                    TileMap.tileImages[i] = null;
                }
                TileMap.tileImages = null;
            }
            if (sideActors != null) {
                for (int i = 0; i < sideActors.length; i++) {
                    sideActors[i] = null;
                }
                sideActors = null;
            }
            if (actors != null) {
                for (int i = 0; i < actors.length; i++) {
                    actors[i] = null;
                }
                actors = null;
            }
        }
        releaseMusic();
        System.gc();
    }

    public static final void showMessage(String text, int style, int buttons) {
        try {
            if (bannerImage == null) {
                bannerImage = loadImage(ObjectIds.imgBanner);
            }
            if (arrowImage == null) {
                arrowImage = loadImage(ObjectIds.imgArrows);
            }
            if (bgImage == null) {
                bgImage = loadImage(ObjectIds.imgBackground);
            }
        } catch (IOException e) {
        }
        dialogOpen = true;
        showWrapped(text, viewWidth, screenHeight - 33 - (lineHeight + 4));
        messageShown = true;
        dialogButtons = buttons;
    }

    public static final void closeDialog() {
        frozenView = false;
        dialogOpen = false;
        clearWrapped();
        messageShown = false;
        dialogButtons = -1;
    }

    public static final void drawMessage(Graphics g) {
        short width = (short) (108 * viewWidth / 128);
        short left = (short) (viewX + (viewWidth - width) / 2);
        drawRail(g, left, left + width, 25, true);
        drawSprite(g, arrowImage, viewWidth - 20, 19, 0, 54, 0, 13, 13, 0);
        drawSprite(g, bannerImage, (viewWidth >> 1) - 29, 0, 0, 0, 0, 76, 33, 0);
        int textX = viewX + (viewWidth - wrapWidth >> 1);
        if (messageShown) {
            drawStrings(g, wrappedLines, (short) wrapLineCount, (short) textX, (short) 40, wrapScroll);
        }
        if (blinkOn) {
            if (wrapHasMore) {
                drawSprite(g, arrowImage, viewX + viewWidth / 2 - 2, screenHeight - (lineHeight + 10), 0, 37, 1, 7, 4, 0);
            }
            if (wrapScrolled) {
                drawSprite(g, arrowImage, viewX + viewWidth / 2 - 2, 33, 0, 45, 1, 7, 4, 0);
            }
        }
        switch (dialogButtons) {
            case 0:
                drawShadowText(g, "\u5426", viewX + 2, screenHeight - (lineHeight + 4) - 10, 230, 230, 255);
                drawShadowText(g, "\u662f", viewX + viewWidth - 2 - g.getFont().stringWidth("\u662f"), screenHeight - (lineHeight + 4) - 10, 230, 230,
                        255);
                return;
            case 1:
                drawShadowText(g, "\u7b49\u5019", viewX + 2, screenHeight - (lineHeight + 4), 230, 230, 255);
                drawShadowText(g, "\u6d4b\u8bd5", viewX + viewWidth - 2 - g.getFont().stringWidth("\u6d4b\u8bd5"), screenHeight - (lineHeight + 4),
                        230, 230, 255);
                return;
            case 3:
                drawShadowText(g, "\u53d6\u6d88", viewX + 2, screenHeight - (lineHeight + 4), 230, 230, 255);
                drawShadowText(g, "\u786e\u5b9a", viewX + viewWidth - 2 - g.getFont().stringWidth("\u786e\u5b9a"), screenHeight - (lineHeight + 4),
                        230, 230, 255);
                break;
            default:
                break;
        }
    }

    public final void drawGame(Graphics g) {
        if (!dialogOnly && returnToMenu) {
            drawBackground(g, bgImage);
            drawMessage(g);
            scrollMessage();
            return;
        }
        if (dialogOpen) {
            overlayActive = true;
            if (promptStep == 0 && dialogOpen) {
                if (!keyFire && !keySoftRight) {
                    if (keySoftLeft) {
                        keySoftLeft = false;
                        if (playTrial && retries >= 1 || playPrime && passes >= 1) {
                            if (playPrime || playTrial) {
                                playTrial = false;
                                playPrime = false;
                                nextState = 3;
                            }
                        } else {
                            closeDialog();
                            if (playTrial) {
                                playTrial = false;
                            }
                            if (playPrime) {
                                playPrime = false;
                            }
                        }
                    }
                } else {
                    clearKeys();
                    closeDialog();
                    if (playTrial) {
                        if (retries < maxRetries) {
                            retries++;
                        }
                        writeSave();
                        int next;
                        if ((next = nextTrialStep()) != -1) {
                            nextState = (byte) next;
                        }
                    }
                    if (playPrime) {
                        if (passes < maxPasses) {
                            passes++;
                        }
                        writeSave();
                        int next;
                        if ((next = nextPrimeStep()) != -1) {
                            nextState = (byte) next;
                        }
                    }
                    if (!playTrial && !playPrime) {
                        nextState = 3;
                    }
                }
            }
            if (promptStep != 0) {
                if (!keyFire && !keySoftRight) {
                    if (keySoftLeft) {
                        if (awaitingCode) {
                            awaitingCode = false;
                            closeDialog();
                            promptStep = 0;
                            pendingScreen = 26;
                            showJuryMenu();
                        }
                        scrollMessage();
                        clearKeys();
                    }
                } else {
                    clearKeys();
                    switch (promptStep) {
                        case 1: {
                            String text = ObjectIds.formatWeek("\u60a8\u8fd8\u6ca1\u6709\u53c2\u52a0\u5468\u5956\u91d1\u7684\u8bc4\u9009\uff01=\u60a8\u786e\u5b9e\u60f3\u7ee7\u7eed\u5230\u4e0b\u5468\u5417?",
                                    playerLevel);
                            awaitingCode = true;
                            showMessage(text, 1, 0);
                            promptStep = 2;
                            break;
                        }
                        case 2: {
                            String text = ObjectIds.formatWeek("\u8f93\u5165\u6e38\u620f\u7f16\u53f7", playerLevel);
                            awaitingCode = true;
                            showMessage(text, 1, 0);
                            promptStep = 3;
                            break;
                        }
                        case 3:
                            ObjectIds.openCodeEntry();
                            closeDialog();
                            break;
                        case 4:
                            closeDialog();
                            promptStep = 0;
                            clearKeys();
                            closeDialog();
                            promptStep = 0;
                            pendingScreen = 26;
                            showJuryMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
            if (dialogOnly) {
                if (messageShown) {
                    scrollMessage();
                    drawBackground(g, bgImage);
                    drawMessage(g);
                }
                return;
            }
        } else {
            overlayActive = false;
        }
        if (!frozenView) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (!dialogOnly && (!frozenView || redrawView)) {
            redrawView = false;
            tileMap.draw(g);
            for (int i = 0; i < tileMap.objectCount; i++) {
                if (tileMap.objects[i] != null) {
                    tileMap.objects[i].paint(g);
                }
            }
            int markX = viewX + 9 * TileMap.markCol + (TileMap.scrollX >> 16) - 9;
            int markY = viewY + 5 * TileMap.markRow + (TileMap.scrollY >> 16) - 3;
            if (markX > viewX - mapTile.getWidth() && markX < viewX + viewWidth && markY > viewY - mapTile.getHeight() && markY < viewY + viewHeight) {
                AnimatedSprite.drawClipped(g, mapTile, markX, markY, 0, 0, mapTile.getWidth(), mapTile.getHeight());
            }
            int mirrorX = viewX + 0 + (TileMap.scrollX >> 16);
            int mirrorY = viewY + 5 * TileMap.markRow + (TileMap.scrollY >> 16) - 3;
            if (mirrorX > viewX - mapTile.getWidth() && mirrorX < viewX + viewWidth && mirrorY > viewY - mapTile.getHeight() && mirrorY < viewY + viewHeight) {
                AnimatedSprite.drawFlipped(g, mapTile, mirrorX, mirrorY, 0, 0, mapTile.getWidth(), mapTile.getHeight());
            }
            if (gameWorld.phase != 0) {
                actors[0].paint(g);
                actors[1].paint(g);
                actors[2].paint(g);
            }
            actors[4].paint(g);
            actors[5].paint(g);
            actors[6].paint(g);
            actors[7].paint(g);
            gameWorld.draw(g);
            if (gameWorld.phase == 0) {
                actors[0].paint(g);
                actors[1].paint(g);
                actors[2].paint(g);
            }
        }
        if (scrollOffset >= rowStep) {
            scrollUp = false;
        } else {
            scrollUp = true;
        }
        if (!dialogOnly) {
            if (popupOpen) {
                if (!keyFire && !keySoftRight) {
                    drawPanels(g);
                    scrollMessage();
                    boolean wasShown = messageShown;
                    messageShown = true;
                    drawBox(g, 59, 116, 171, 0, wrapY, wrapWidth, wrappedLines, wrapLineCount, wrapScroll);
                    messageShown = wasShown;
                } else {
                    clearKeys();
                    clearWrapped();
                    popupOpen = false;
                    if (promptStep == 0) {
                        messageShown = false;
                    }
                    overlayOn = true;
                    slideOpening = true;
                    if (promptStep != 0 || pendingScreen != 25 || announced) {
                        ObjectIds.codeEntryActive = false;
                        overlayOn = false;
                        announced = false;
                        firstVisit = false;
                        return;
                    }
                }
                return;
            }
            if (ObjectIds.codeEntryActive) {
                switch (ObjectIds.paintCodeEntry(g)) {
                    case 1: {
                        pendingScreen = 26;
                        byte oldLevel = playerLevel;
                        short oldFlags = unlockFlags;
                        short leftFlags = 0;
                        int result = applyCode(ObjectIds.enteredCode, true);
                        ObjectIds.closeCodeEntry();
                        promptStep = 0;
                        overlayOn = false;
                        popupOpen = true;
                        slideActive = false;
                        slideOffset = 0;
                        slideDown = false;
                        overlayOn = false;
                        if (result == 0) {
                            String text = null;
                            if (playerLevel <= 10) {
                                if (playerLevel == oldLevel + 1) {
                                    text = ObjectIds.formatText("\u901a\u8fc7\uff01\u8fdb\u5165\u7b2c$\u5468.", null, playerLevel);
                                } else if (playerLevel > oldLevel + 1) {
                                    text = ObjectIds.formatText(ObjectIds.formatText("\u901a\u8fc7\uff01\u53ef\u76f4\u63a5\u8fdb\u5165\u7b2c$\u5929\uff0c=\u4e5f\u53ef\u4ee5\u4f9d\u6b21\u8fdb\u5165\u4e0b\u4e00\u5929=\uff0c\u83b7\u5f97\u66f4\u591a\u7684\u5206\u6570",
                                            null, playerLevel), null, oldLevel);
                                }
                                byte leftCount = 0;
                                byte listed = 0;
                                byte lastLeft = 0;
                                int favouriteLeft = 0;
                                // Characters whose flag was cleared by the new code have left the show
                                for (int i = 0; i < 5; i++) {
                                    if ((oldFlags & 1 << i & ~(unlockFlags & 1 << i)) != 0) {
                                        if (i == selectedChar) {
                                            favouriteLeft = 1;
                                        }
                                        leftFlags |= 1 << i;
                                        leftCount++;
                                        lastLeft = (byte) i;
                                    }
                                }
                                if (leftCount > 0) {
                                    String list = new StringBuffer(String.valueOf(text)).append("==").toString();
                                    if (leftCount != 1) {
                                        for (int i = 0; i < 5; i++) {
                                            if ((leftFlags & 1 << i) != 0) {
                                                boolean savedLayout = altLayout;
                                                String savedName = playerName;
                                                ObjectIds.selectCharacter(i, false);
                                                list = new StringBuffer(String.valueOf(list)).append(playerName).toString();
                                                playerName = savedName;
                                                altLayout = savedLayout;
                                                if (++listed >= leftCount) {
                                                    break;
                                                }
                                                if (listed == leftCount - 1) {
                                                    list = new StringBuffer(String.valueOf(list)).append(" et ").toString();
                                                } else {
                                                    list = new StringBuffer(String.valueOf(list)).append(", ").toString();
                                                }
                                            }
                                        }
                                        text = new StringBuffer(String.valueOf(list)).append(" ?\u5f85\u5b9a").toString();
                                    } else {
                                        boolean savedLayout = altLayout;
                                        String savedName = playerName;
                                        ObjectIds.selectCharacter(lastLeft, false);
                                        text = new StringBuffer(String.valueOf(list)).append(playerName).append(" ")
                                                .append("\u79bb\u5f00\u68a6\u5de5\u5382\uff01\uff01").toString();
                                        playerName = savedName;
                                        altLayout = savedLayout;
                                    }
                                    if (favouriteLeft != 0) {
                                        text = new StringBuffer(String.valueOf(text)).append("==")
                                                .append("\u60a8\u6700\u559c\u6b22\u7684\u89d2\u8272\u79bb\u5f00\u4e86=,\u4e0d\u80fd\u591f\u518d\u63a5\u53d7\u8bc4\u5ba1\u3002=\u5982\u679c\u60f3\u6bcf\u5468\u8d62\u5f97=\u66f4\u591a\u5206\u6570\uff0c\u60a8=\u53ef\u4ee5=\u9009\u62e9\u5176\u4ed6\u89d2\u8272")
                                                .toString();
                                    }
                                }
                            } else {
                                boolean savedLayout = altLayout;
                                String savedName = playerName;
                                text = ObjectIds.formatText("$\u83b7\u5f97\u4e86\u51a0\u519b\uff01=\u592a\u68d2\u4e86\uff01\u60a8\u7684\u660e\u661f=\u4e4b\u8def\u624d\u521a\u521a\u5f00\u59cb\uff0c=\u4f46\u662f\u8bf7\u4e0d\u8981\u653e\u677e\u52aa\u529b\u3002=\u795d\u798f\u60a8\u53d6\u5f97\u66f4\u5927\u7684\u8fdb=\u6b65\u3002\u521d\u59cb\u5316\u6e38\u620f\u91cd=\u65b0\u5f00\u59cb\u5427\uff01",
                                        playerName, -1);
                                playerName = savedName;
                                altLayout = savedLayout;
                            }
                            showWrapped(text, viewWidth, viewHeight * 4 / 5);
                            return;
                        }
                        showWrapped(ObjectIds.formatText("\u5206\u6570\u4e0d\u5bf9\uff0c\u672a\u5b8c\u6210=\u7b2c$\u5468\u7684\u4efb\u52a1!=\u5982\u679c\u60a8\u5df2\u901a\u8fc7\u8bc4\u5ba1=\u5e76\u62ff\u5230\u672c\u5468\u5956\u91d1\uff0c=\u5206\u503c\u4ecd\u4e0d\u591f\uff0c\u90a3\u4e48=\u5f88\u9057\u61be\uff0c\u60a8\u5c06\u65e0\u6cd5=\u901a\u8fc7\u6e38\u620f\u4e86\u3002\u8bf7\u521d=\u59cb\u5316\u6e38\u620f\u91cd\u65b0\u5f00=\u59cb\uff01\u52a0\u6cb9\uff01",
                                null, playerLevel), viewWidth, viewHeight * 4 / 5);
                        return;
                    }
                    case 2:
                        pendingScreen = 26;
                        ObjectIds.closeCodeEntry();
                        promptStep = 0;
                        showJuryMenu();
                        break;
                    default:
                        break;
                }
                return;
            }
            drawPanels(g);
            handleNavigation();
            if (overlayOn) {
                // Panel animation offsets are 16.16 fixed point
                if (slideOpening) {
                    slideOffset2 += 5242880 * frameDelta / 1024;
                    if (slideOffset2 > 0) {
                        slideOffset2 = 0;
                        slideOffset += 9830400 * frameDelta / 1024;
                        if (slideOffset > 6553600) {
                            slideOffset = 6553600;
                            slideActive = true;
                            slideOpening = false;
                        }
                    }
                }
                if (slideDown) {
                    slideOffset -= 9830400 * frameDelta / 1024;
                    slideActive = false;
                    if (slideOffset < 0) {
                        slideOffset = 0;
                        slideOffset2 -= 5242880 * frameDelta / 1024;
                        if (slideOffset2 < -3276800) {
                            slideOffset2 = -3276800;
                            resetLabels();
                            closePanel();
                            clearMenu();
                            titleA = null;
                            titleB = null;
                            slideDown = false;
                            overlayOn = false;
                        }
                    }
                }
                cursorIndex = (byte) menuSelected;
                if (overlayOn && (screenHeight > 90 || screenHeight < 90 && pendingAction != 2)) {
                    if (scrollOffset > -(menuItems.length - visibleItems + 1) * itemHeight) {
                        scrollDown = true;
                    }
                    if (scrollOffset < -(menuItems.length - visibleItems) * itemHeight) {
                        scrollDown = false;
                    }
                }
                if (pendingScreen >= 20 && pendingScreen <= 22 || pendingScreen == 24 && trainingTier >= 0) {
                    if (!keyFire && !keySoftRight || slideDown) {
                        if (keySoftLeft) {
                            keySoftLeft = false;
                            if (!slideOpening) {
                                slideDown = true;
                            }
                        }
                    } else {
                        clearKeys();
                        if (cursorIndex != menuCount) {
                            tutorialMode = false;
                            if (cursorIndex - 1 >= 0) {
                                stepIndex = (byte) (cursorIndex - 1);
                            } else {
                                stepIndex = 0;
                                tutorialMode = true;
                            }
                            nextState = pendingScreen - 12;
                            stateChanged = true;
                            switch (pendingScreen) {
                                case 20:
                                    vocalChoice = cursorIndex;
                                    break;
                                case 21:
                                    danceChoice = cursorIndex;
                                    break;
                                case 22:
                                    sportsChoice = cursorIndex;
                                    break;
                                case 24:
                                    trainingChoice = cursorIndex;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            slideDown = true;
                        }
                    }
                }
                if (pendingScreen == 25) {
                    if (!keyFire && !keySoftRight || slideDown) {
                        if (keySoftLeft) {
                            clearKeys();
                        }
                    } else {
                        clearKeys();
                        if (cursorIndex == menuCount) {
                            slideDown = true;
                        } else {
                            lastChoice = cursorIndex;
                            if (cursorIndex == 0) {
                                stateChanged = true;
                                nextState = 13;
                                pendingAction = 3;
                                overlayOn = false;
                            } else if (cursorIndex == 1) {
                                if (playerLevel > 10) {
                                    showMessage("\u6e38\u620f\u73b0\u5728\u53ef\u4ee5\u91cd\u65b0=\u5f00\u59cb\u4e86\u3002\u5982\u679c\u60f3\u91cd\u65b0=\u5f00\u59cb\u73a9\uff0c\u60a8\u53ef\u4ee5\u5728=\u4e3b\u83dc\u5355\u91cc\u7684\u9009\u9879=\u4e2d\u91cd\u65b0\u521d\u59cb\u5316\u6e38\u620f\u3002",
                                            1, -1);
                                    promptStep = 4;
                                } else {
                                    frozenView = true;
                                    showMessage("\u6e38\u620f\u7f16\u53f7=0000-0000-0000=\u6e38\u620f\u603b\u670910\u5173\uff0c\u60a8\u5230=\u4e86\u7b2c\u51e0\u5173\uff1f\u4e3a\u4e86\u786e\u4fdd=\u60a8\u80fd\u8fc7\u5173\uff0c\u8bf7\u6700\u597d\u83b7=\u5f97\u5956\u91d1\u52a0\u5206\uff01",
                                            1, -1);
                                    if (passes >= maxPasses - 1) {
                                        promptStep = 2;
                                    } else {
                                        promptStep = 1;
                                    }
                                }
                                overlayOn = false;
                            } else if (cursorIndex == 2) {
                                startCarousel();
                                nextState = 13;
                            } else if (cursorIndex == 3) {
                                stateChanged = true;
                                nextState = 13;
                                pendingAction = 0;
                                isEditing = false;
                                overlayOn = false;
                            }
                        }
                    }
                }
                if ((pendingScreen == 27 || pendingScreen == 23 || pendingScreen == 24 && trainingTier < 0) && (keyFire || keySoftRight)) {
                    clearKeys();
                    slideDown = true;
                    return;
                }
            } else {
                if (!messageShown) {
                    if (!overlayActive) {
                        Player2.currentTime += frameDelta;
                    }
                    gameWorld.update(frameDelta);
                }
                tileMap.update(frameDelta);
                if (messageShown) {
                    if ((keyFire || keySoftRight) && promptStep != 1 && promptStep != 2 && promptStep != 3) {
                        if (!playTrial && !playPrime) {
                            clearKeys();
                        }
                        clearWrapped();
                        messageShown = false;
                    }
                } else if (keyPound) {
                    overlayActive = !overlayActive;
                } else if (keySoftLeft) {
                    showMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5230=\u83dc\u5355\u5417\uff1f", 0, 0);
                    keySoftRight = false;
                    keySoftLeft = false;
                    if (!overlayOn) {
                        returnToMenu = true;
                    }
                }
                if (messageShown) {
                    scrollMessage();
                    if (dialogButtons == -1) {
                        drawBox(g, 59, 116, 171, 0, wrapY, wrapWidth, wrappedLines, wrapLineCount, wrapScroll);
                        return;
                    }
                    drawBackground(g, bgImage);
                    drawMessage(g);
                }
            }
        }
    }

    public final byte updateGame() {
        if (gameState == 4 && !primeMusic && (playPrime || playTrial)) {
            primeMusic = true;
            releaseMusic();
            if (playPrime) {
                playMidi("/prime-entree.mid");
                startMusic(false);
            }
        } else if (gameState == 4 && primeMusic && !playPrime && !playTrial) {
            primeMusic = false;
            releaseMusic();
            playMidi("/theme-chateau.mid");
            startMusic(true);
        }
        if (popupOpen) {
            return 0;
        }
        if (returnToMenu) {
            if (keyFire || keySoftRight) {
                clearKeys();
                return 3;
            }
            if (keySoftLeft) {
                keySoftLeft = false;
                returnToMenu = false;
                closeDialog();
            }
        }
        if (gameState != 4 && gameState != 13 && promptStep == 0 && dialogOpen && !paused) {
            if (!keyFire && !keySoftRight) {
                if (keySoftLeft) {
                    keySoftLeft = false;
                    if (playTrial && retries >= 1 || playPrime && passes >= 1) {
                        if (playPrime || playTrial) {
                            playTrial = false;
                            playPrime = false;
                            return 3;
                        }
                    } else {
                        closeDialog();
                        if (playTrial) {
                            playTrial = false;
                        }
                        if (playPrime) {
                            playPrime = false;
                        }
                    }
                }
            } else {
                clearKeys();
                closeDialog();
                if (playTrial) {
                    if (retries < maxRetries) {
                        retries++;
                    }
                    writeSave();
                    int next;
                    if ((next = nextTrialStep()) != -1) {
                        return (byte) next;
                    }
                }
                if (playPrime) {
                    if (passes < maxPasses) {
                        passes++;
                    }
                    writeSave();
                    int next;
                    if ((next = nextPrimeStep()) != -1) {
                        return (byte) next;
                    }
                }
                if (!playTrial && !playPrime) {
                    return 3;
                }
            }
        }
        if (nextState != 0) {
            return (byte) nextState;
        }
        return 0;
    }

    public final byte updateState5() {
        if (isTimeout(3)) {
            clearKeys();
            return 3;
        }
        return 0;
    }

    public final byte updateState6() {
        if (isTimeout(3)) {
            clearKeys();
            return 3;
        }
        return 0;
    }

    public final byte updateState7() {
        if (isTimeout(3)) {
            clearKeys();
            return 3;
        }
        return 0;
    }

    public static final void beginLoad(int steps) {
        loading = true;
        loadProgress = 0;
        loadTotal = steps - 1;
    }

    public static final void advanceLoad() {
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void finishLoad() {
        clearKeys();
        loadProgress = 127;
        loading = false;
        instance.repaint(barX, barY, barWidth + 1, barHeight + 1);
        instance.serviceRepaints();
    }

    public static final Image loadImage(int index) throws IOException {
        if (imageCache[index] != null) {
            return imageCache[index];
        }
        imageCache[index] = Image.createImage(ObjectIds.imagePaths[index]);
        return imageCache[index];
    }

    public static final void playMidi(String path) {
        if (!musicEnabled) {
            return;
        }
        if (player != null) {
            releaseMusic();
        }
        try {
            player = Manager.createPlayer(instance.getClass().getResourceAsStream(path), "audio/midi");
            currentMusic = path;
            player.realize();
            player.prefetch();
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void startMusic(boolean loop) {
        if (!musicEnabled || player == null) {
            return;
        }
        musicLoop = loop;
        player.setLoopCount(loop ? -1 : 1);
        try {
            player.start();
            return;
        } catch (MediaException e) {
            e.printStackTrace();
            System.out.println("Error!");
            return;
        }
    }

    public static final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                return;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public static final void releaseMusic() {
        stopMusic();
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player = null;
        System.gc();
    }

    public static final void drawSprite(Graphics g, Image image, int x, int y, int anchor, int srcX, int srcY, int width, int height,
            int mode) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        switch (mode) {
            case 0:
                g.drawImage(image, x - srcX, y - srcY, anchor);
                break;
            case 1:
                AnimatedSprite.drawFlipped(g, image, x, y, srcX, srcY, width, height);
                break;
            case 2:
                AnimatedSprite.drawRotated(g, image, x, y, srcX, srcY, width, height);
                break;
            default:
                break;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawDigits(Graphics g, int x, int y, int value) {
        int tensCol = value / 10 % 5;
        int tensRow = value / 10 / 5;
        drawSprite(g, LevelScene.noteImage, x, y, 0, 14 + tensCol * 11, 0 + tensRow * 13, 11, 13, 0);
        int unitsCol = value % 10 % 5;
        int unitsRow = value % 10 / 5;
        if (unitsCol >= 0) {
            drawSprite(g, LevelScene.noteImage, x + 11 - 1, y, 0, 14 + unitsCol * 11, 0 + unitsRow * 13, 11, 13, 0);
        }
    }

    public static final void drawHud(Graphics g, int leftValue, int rightValue, int extraValue, boolean showExtra) {
        int left = viewX;
        int top = screenHeight < 128 ? viewY + viewHeight - 24 : viewY;
        int extraX = screenHeight < 128 ? viewX + viewWidth - 53 : viewX;
        int extraY = screenHeight < 128 ? top : top + 24;
        if (gameState == 9) {
            drawSprite(g, hudImage, left + 27, top + 5, 0, 27, 7, 26, 19, 0);
            drawSprite(g, hudImage, left + 2, top - 2, 0, 110, 27, 27, 28, 0);
        } else {
            drawSprite(g, hudImage, left, top, 0, 0, 2, 53, 24, 0);
        }
        drawSprite(g, hudImage, left + 48, top + 5, 0, 27, 7, 26, 19, 0);
        drawSprite(g, hudImage, left + 53, top + 5, 0, 27, 7, 26, 19, 0);
        if (showExtra) {
            drawSprite(g, hudImage, extraX, extraY, 0, 0, 29, 53, 23, 0);
        }
        drawDigits(g, left + 28, top + 7, leftValue);
        drawSprite(g, LevelScene.noteImage, left + 48, top + 7, 0, 69, 0, 11, 13, 0);
        drawDigits(g, left + 28 + 27, top + 7, rightValue);
        if (showExtra) {
            drawDigits(g, extraX + 28, extraY + 6, extraValue);
        }
        if (flashOn) {
            drawSprite(g, hudImage, left, top - 6, 0, 55, 0, 31, 30, 0);
        }
        if (sideFlash) {
            drawSprite(g, hudImage, extraX - 4, extraY, 0, 55, 30, 34, 30, 0);
        }
        if (gameState == 10) {
            int percent;
            if ((percent = (int) (100L - Player2.currentTime * 100L / LevelScene.bonusConfig[stepIndex * 12 + 11])) >= 100 || LevelScene.levelReady) {
                percent = 99;
            }
            if (percent < 0) {
                percent = 0;
            }
            int iconX = viewX + viewWidth - 35 - 13;
            drawSprite(g, hudImage, iconX, top + 1, 0, 91, 21, 19, 21, 0);
            drawDigits(g, iconX + 19 + 7, top + 7, percent);
            return;
        }
        if (gameState == 9) {
            int iconX = viewX + viewWidth - 19 - 6;
            if (LevelScene.showWarning || LevelScene.inputTimer < LevelScene.inputTimeout / 2 || blinkOn) {
                drawSprite(g, hudImage, iconX, top + 1, 0, 91, 21, 19, 21, 0);
            }
        }
    }

    public static final void triggerFlash(boolean left) {
        if (left) {
            flashOn = true;
            flashTimer = 0L;
            return;
        }
        sideFlash = true;
        sideTimer = 0L;
    }

    public static final void tickFlash() {
        if (flashOn) {
            flashTimer += frameDelta;
            if (flashTimer >= 400L) {
                flashOn = false;
            }
        }
        if (sideFlash) {
            sideTimer += frameDelta;
            if (sideTimer >= 400L) {
                sideFlash = false;
            }
        }
    }

    public final boolean loadCharacterScreen() {
        returnToMenu = false;
        if (pendingAction == 0 || pendingAction == 2 || pendingAction == 3) {
            try {
                bgImage = loadImage(ObjectIds.imgBackground);
            } catch (IOException e) {
            }
            if (pendingAction == 2) {
                beginLoad(16);
            } else {
                beginLoad(12);
            }
            if (firstChoice) {
                showWrapped("\u6b22\u8fce\u60a8\u6765\u5230\u660e\u661f\u68a6\u5de5=\u5382\u3002\u8bf7\u9009\u62e9\u60a8\u559c\u6b22\u7684=\u89d2\u8272\u3002\u5728\u7b2c\u4e00\u5468\uff0c\u60a8=\u6709\u6743\u5229\u57285\u4f4d\u5019\u9009\u4eba=\u4e2d\u9009\u62e9\u60a8\u6700\u559c\u6b22\u7684\uff0c=\u4e00\u5b9a\u6293\u4f4f\u673a\u4f1a\u54e6\uff01\u4ece=\u4e0b\u5468\u5f00\u59cb\uff0c\u5c06\u9650\u5236\u60a8=\u7684\u6743\u9650\uff0c\u6362\u89d2\u8272\u7684\u8bdd=\u60a8\u8981\u4ed8\u51fa20\u5206\u3002",
                        viewWidth, viewHeight);
                messageShown = true;
                firstChoice = false;
            }
            advanceLoad();
            titleA = null;
            titleB = null;
            pendingScreen = 26;
            loadPanelImages();
            pendingScreen = 13;
            switch (pendingAction) {
                case 0:
                    if (!isEditing) {
                        cursorChar = selectedChar;
                        ObjectIds.selectCharacter(cursorChar, true);
                        portraitImage = characterImage(cursorChar);
                        advanceLoad();
                    } else {
                        ObjectIds.selectCharacter(cursorChar, true);
                        portraitImage = characterImage(cursorChar);
                        advanceLoad();
                    }
                    if (dialogLines.length > visibleRows) {
                        canScroll = true;
                    } else {
                        canScroll = false;
                    }
                    try {
                        cueImage = loadImage(ObjectIds.imgCursor);
                        break;
                    } catch (IOException e) {
                        break;
                    }
                case 2:
                    menuCount = 2;
                    if (screenHeight > 80) {
                        visibleItems = 3;
                    } else {
                        visibleItems = 1;
                    }
                    menuItems = new String[3];
                    menuItems[0] = "\u9009\u62e9";
                    menuItems[1] = "\u4eba\u7269\u4ecb\u7ecd";
                    menuItems[2] = "\u9000\u51fa";
                    if (screenHeight > 90) {
                        menuSelected = 0;
                        scrollOffset = (1 - menuSelected) * itemHeight;
                    } else {
                        menuSelected = 1;
                        scrollOffset = (1 - menuSelected) * itemHeight;
                        menuSelected = 0;
                    }
                    ObjectIds.selectCharacter(cursorChar, false);
                    characterImages = new Image[5];
                    for (int i = 0; i < 5; i++) {
                        characterImages[i] = characterImage(i);
                        advanceLoad();
                    }
                    try {
                        cueImage = loadImage(ObjectIds.imgCursor);
                        break;
                    } catch (IOException e) {
                        break;
                    }
                case 3:
                    weekIndex = (byte) (playerLevel > 0 ? playerLevel - 1 : 0);
                    advanceLoad();
                    break;
                default:
                    break;
            }
            finishLoad();
        }
        popupKeyMarkOn = true;
        keyMarksOn = true;
        return true;
    }

    public final void unloadCharacterScreen() {
        bgImage = null;
        pendingScreen = 26;
        titleA = null;
        titleB = null;
        if (characterImages != null) {
            for (int i = 0; i < characterImages.length; i++) {
                characterImages[i] = null;
            }
            characterImages = null;
        }
        cueImage = null;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = null;
            }
            menuItems = null;
        }
        playerName = null;
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = null;
            }
            dialogLines = null;
        }
        releaseImages();
        clearWrapped();
        releaseMusic();
        popupKeyMarkOn = false;
        keyMarksOn = false;
    }

    public final int runCharacterScreen(Graphics g) {
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (pendingAction == 2) {
            if (dialogOpen) {
                drawBackground(g, bgImage);
                drawMessage(g);
                if (keyFire || keySoftRight) {
                    score -= 2000;
                    if (score < 0) {
                        score = 0;
                    }
                    selectedChar = cursorChar;
                    if (playerLevel == 0) {
                        setLevel(1);
                    }
                    writeSave();
                    pendingAction = -1;
                    closeDialog();
                    return 4;
                }
                if (keySoftLeft) {
                    closeDialog();
                }
                scrollMessage();
            } else if (messageShown) {
                drawBackground(g, bgImage);
                scrollMessage();
                drawBox(g, 59, 116, 171, 0, wrapY, wrapWidth, wrappedLines, wrapLineCount, wrapScroll);
                if (keyFire || keySoftRight) {
                    clearKeys();
                    messageShown = false;
                }
            } else {
                drawPanels(g);
                handleNavigation();
                rotateCarousel();
                cursorIndex = (byte) menuSelected;
                if (!keyFire && !keySoftRight) {
                    if (keySoftLeft) {
                        keySoftLeft = false;
                    }
                } else {
                    clearKeys();
                    switch (cursorIndex) {
                        case 0:
                            if (playerLevel > 1 && playerLevel <= 10 && selectedChar != cursorChar) {
                                String prefix = !isFlagged(cursorChar)
                                        ? "\u8fd9\u4e2a\u5b66\u751f\u79bb\u5f00\u4e86\uff0c=\u6ca1\u6709\u673a\u4f1a\u518d\u8fdb\u5165=\u8bc4\u5ba1\u5ba4\u4e86\u3002=="
                                        : "";
                                showMessage(new StringBuffer(String.valueOf(prefix))
                                        .append("\u6362\u4e00\u4e2a\u660e\u661f\u89d2\u8272\u8981\u635f\u5931=20\u5206\u3002==\u60a8\u786e\u5b9a\u8fd8\u662f\u8981\u6362\u5417\uff1f")
                                        .toString(), 1, 0);
                                break;
                            }
                            selectedChar = cursorChar;
                            if (playerLevel == 0) {
                                setLevel(1);
                            }
                            writeSave();
                            pendingAction = -1;
                            return 4;
                        case 1:
                            pendingAction = 0;
                            isEditing = true;
                            return 13;
                        case 2:
                            if (playerLevel == 0) {
                                pendingAction = -1;
                                return 3;
                            }
                            pendingAction = -1;
                            return 4;
                        default:
                            break;
                    }
                }
            }
        } else if (pendingAction == 0) {
            drawPanels(g);
            handleNavigation();
            if (keyFire || keySoftRight) {
                clearKeys();
                if (isEditing) {
                    pendingAction = 2;
                    isEditing = false;
                    return 13;
                }
                if (infoFromMenu) {
                    infoFromMenu = false;
                    return 3;
                }
                return 4;
            }
        } else if (pendingAction == 3) {
            drawPanels(g);
            handleNavigation();
            if (keyFire || keySoftRight) {
                clearKeys();
                if (scoresFromMenu) {
                    scoresFromMenu = false;
                    pendingAction = -1;
                    return 3;
                }
                pendingAction = -1;
                return 4;
            }
        }
        return 0;
    }

    public static final boolean loadResult() {
        int music = 0;
        beginLoad(8);
        finalStep = 0;
        if (!tutorialMode) {
            int points = gameScore / 100;
            ObjectIds.selectCharacter(selectedChar, false);
            if (points >= 18) {
                if (passes != 0 && passes < maxPasses - 1 || retries != 0 && retries < maxRetries - 1 || finaleDone || finaleFlag || playerLevel == 10) {
                    resultText = "\u505a\u5f97\u597d\uff01=\u7ec3\u4e60\u901a\u8fc7\uff01";
                    bonusPoints += points;
                } else if (passes >= maxPasses - 1 && !finaleDone) {
                    resultText = "\u5f88\u597d\uff01=\u73b0\u5728\u8bf7\u5728\u7533\u8bf7\u5ba4=\u91cc\u8868\u6f14\u60a8\u7684\u6e38\u620f\u3002";
                } else if (retries >= maxRetries - 1 && !finaleFlag) {
                    resultText = "\u505a\u5f97\u592a\u597d\u4e86\uff01=\u52a0\u5206\u4e2d\u2026";
                } else {
                    resultText = "\u505a\u5f97\u592a\u597d\u4e86\uff01==\u60a8\u73b0\u5728\u5c31\u53ef\u4ee5=\u53bb\u8bc4\u5ba1\u5ba4\u4e86\uff01\uff01";
                }
            } else if (points >= 15) {
                if (passes == 0 && retries == 0) {
                    resultText = "\u505a\u5f97\u4e0d\u9519\uff01\u7ee7\u7eed\u54e6\uff01";
                } else {
                    resultText = "\u52a0\u6cb9\u54e6\uff01=\u518d\u52aa\u529b\u4e00\u4e0b\u4e0b\uff01";
                }
            } else if (points >= 12) {
                if (passes == 0 && retries == 0) {
                    resultText = "\u60a8\u505a\u5f97\u5f88\u8d39\u529b\u3002\u80af\u5b9a=\u8fd8\u4f1a\u8fdb\u6b65\u7684\uff0c=\u7edd\u5bf9\u7684\uff01";
                } else {
                    resultText = "\u60a8\u53ef\u4ee5\u505a\u5f97\u66f4\u597d\u7684\uff0c=\u6240\u4ee5\u52a0\u6cb9\u54e6\uff01";
                }
            } else if (passes == 0 && retries == 0) {
                resultText = "\u7ec3\u4e60\u975e\u5e38\u91cd\u8981\u3002=\u5c3d\u7ba1\u6709\u65f6\u5f88\u96be\uff0c=\u4f46\u8981\u7ee7\u7eed\u575a\u6301";
            } else {
                resultText = "\u6bcf\u4e2a\u4eba\u90fd\u4f1a\u72af\u9519\u7684\uff0c=\u4e0d\u8981\u6cc4\u6c14\uff01\u52a0\u6cb9!";
            }
            if (passes != 0 || retries != 0) {
                music = 1;
            }
        } else if (tutorialErrors == 0) {
            music = 2;
            resultText = "\u5f88\u597d\uff0c\u60a8\u7406\u89e3\u4e86\u8981=\u9886\u3002\u73b0\u5728\u5f00\u59cb\u771f\u6b63\u7684=\u8bad\u7ec3\u5427\uff01";
        } else {
            music = 3;
            resultText = "\u60a8\u6ca1\u6709\u7406\u89e3\u3002=\u8bf7\u8ba4\u771f\u6ce8\u610f=\u6e38\u620f\u65b9\u6cd5\uff01";
        }
        if (hintFlag) {
            hintFlag = false;
            String text = resultText;
            resultText = new StringBuffer(String.valueOf(text)).append("==\u8bd5\u7740\u518d\u5feb\u4e00\u70b9").toString();
        }
        resultText = ObjectIds.formatText(resultText, playerName, -1);
        dialogLines = ObjectIds.wrapText(resultText, panelWidth - 5, ObjectIds.font);
        resultText = null;
        advanceLoad();
        messageShown = false;
        ObjectIds.selectCharacter(selectedChar, false);
        try {
            mascotImage = loadImage(ObjectIds.imgMascot);
            advanceLoad();
            bannerImage = loadImage(ObjectIds.imgBanner);
            advanceLoad();
            arrowImage = loadImage(ObjectIds.imgArrows);
            advanceLoad();
            bgImage = loadImage(ObjectIds.imgBackground);
            advanceLoad();
            pendingAction = pendingScreen;
            pendingScreen = 30;
            portraitImage = loadImage(ObjectIds.imgJury);
            advanceLoad();
            scrollOffset = 0;
            portraitW = (short) portraitImage.getWidth();
            portraitH = (short) (portraitImage.getHeight() + 1);
            extraHeight += 9;
            offsetBase -= 5;
            posterOffset += 9;
            short margin = (short) (5 * viewHeight / 160);
            short textHeight = (short) (viewHeight - margin - portraitH - 6 - 15 - 5 * viewHeight / 160);
            if (screenHeight < 90) {
                textHeight += 5;
            }
            visibleCount = (short) (textHeight / lineHeight);
            if (visibleCount < 1) {
                visibleCount = 1;
            }
            if (scrollOffset <= -(dialogLines.length - visibleCount) * itemHeight) {
                scrollDown = false;
            } else {
                scrollDown = true;
            }
        } catch (IOException e) {
        }
        nameText = "";
        advanceLoad();
        finishLoad();
        if (music == 1) {
            releaseMusic();
            playMidi("/nikos-jury.mid");
            startMusic(false);
        } else if (music == 2) {
            releaseMusic();
            playMidi("/nikos-bien.mid");
            startMusic(false);
        } else if (music == 3) {
            releaseMusic();
            playMidi("/nikos-pasbien.mid");
            startMusic(false);
        }
        popupKeyMarkOn = true;
        keyMarksOn = true;
        return true;
    }

    public final void unloadResult() {
        releaseMusic();
        bgImage = null;
        mascotImage = null;
        bannerImage = null;
        arrowImage = null;
        portraitImage = null;
        playerName = null;
        nameText = null;
        portraitW = 42;
        portraitH = 52;
        extraHeight -= 9;
        offsetBase += 5;
        posterOffset -= 9;
        dialogLines = null;
        menuSelected = 0;
        scrollOffset = (1 - menuSelected) * itemHeight;
        finaleFlag = false;
        finaleDone = false;
        pendingScreen = pendingAction;
        popupKeyMarkOn = false;
        keyMarksOn = false;
    }

    public final int runResult(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        drawPanels(g);
        if (!keyFire && !keySoftRight) {
            if (!keyDown && !keyDownAlt) {
                if ((keyUp || keyUpAlt) && scrollOffset != 0) {
                    scrollOffset += rowStep;
                    scrollDown = true;
                }
            } else {
                if (scrollOffset > -(dialogLines.length - visibleCount) * itemHeight) {
                    scrollOffset -= rowStep;
                    scrollDown = true;
                }
                if (scrollOffset <= -(dialogLines.length - visibleCount) * itemHeight) {
                    scrollDown = false;
                }
            }
        } else {
            clearKeys();
            if (!finaleDone && !finaleFlag) {
                return 4;
            }
            if (finalStep == 0) {
                releaseMusic();
                playMidi("/nikos-finale.mid");
                startMusic(false);
                int points = (score - startScore) / 100;
                String header = "\u7ed3\u679c:=";
                String text;
                if (points >= 54) {
                    text = new StringBuffer(String.valueOf(header))
                            .append("\u592a\u68d2\u4e86;\u60a8\u662f\u660e\u5929=\u7684\u8d85\u7ea7\u5de8\u661f\uff01")
                            .toString();
                } else if (points >= 45) {
                    text = new StringBuffer(String.valueOf(header))
                            .append("\u597d\uff01=\u60a8\u771f\u662f\u4e2a\u5929\u624d\uff01").toString();
                } else if (points >= 36) {
                    text = new StringBuffer(String.valueOf(header))
                            .append("\u8868\u73b0\u5f97\u592a\u597d\u4e86\uff01=\u89c2\u4f17\u786e\u5b9e\u5f88\u6b23\u8d4f\u60a8=\u7684\u52aa\u529b\uff01")
                            .toString();
                } else {
                    text = new StringBuffer(String.valueOf(header))
                            .append("\u60a8\u5c3d\u60a8\u6700\u5927\u7684\u52aa\u529b=\u505a\u4e86\uff0c\u4f34\u968f\u7740\u60a8\u7684=\u7c89\u4e1d\u7684\u652f\u6301\uff0c\u60a8\u4e00=\u5b9a\u4f1a\u6210\u529f\uff01")
                            .toString();
                }
                String full = new StringBuffer(String.valueOf(ObjectIds.formatText(text, playerName, 0))).append("=")
                        .append("\u606d\u559c\u60a8\u5b8c\u6210\u7ec3\u4e60\uff01").toString();
                dialogLines = ObjectIds.wrapText(ObjectIds.formatText(full, null, points), panelWidth - 5, ObjectIds.font);
                scrollOffset = 0;
                if (scrollOffset < -(dialogLines.length - visibleCount) * itemHeight) {
                    scrollDown = false;
                } else {
                    scrollDown = true;
                }
                finalStep++;
            } else {
                finaleDone = false;
                if (!finaleFlag) {
                    finaleFlag = false;
                    return 4;
                }
                dialogLines = ObjectIds.wrapText("\u65b0\u7684\u6311\u6218\u5f00\u59cb\u4e86\uff01", panelWidth - 5, ObjectIds.font);
                scrollOffset = 0;
                if (scrollOffset < -(dialogLines.length - visibleCount) * itemHeight) {
                    scrollDown = false;
                } else {
                    scrollDown = true;
                }
                finaleFlag = false;
            }
        }
        return 0;
    }

    public static final void showWrapped(String text, int width, int height) {
        wrapWidth = width;
        wrapLineCount = (height - 14) / lineHeight;
        if (wrapLineCount < 1) {
            wrapLineCount = 1;
        }
        int frameHeight = 14 + wrapLineCount * lineHeight;
        wrapY = centerY - frameHeight / 2;
        wrapY += 6;
        wrappedLines = ObjectIds.wrapText(text, width - 4, ObjectIds.font);
        wrappedCount = wrappedLines.length;
        wrapScroll = 0;
        if (wrappedCount > wrapLineCount) {
            wrapHasMore = true;
        } else {
            wrapHasMore = false;
        }
        wrapScrolled = false;
    }

    public static final void clearWrapped() {
        if (wrappedLines != null) {
            for (int i = 0; i < wrappedLines.length; i++) {
                wrappedLines[i] = null;
            }
            wrappedLines = null;
            return;
        }
    }

    public static final void drawBox(Graphics g, int red, int green, int blue, int reserved, int top, int width, String[] lines, int rows,
            int scroll) {
        int left = viewX + (viewWidth - width >> 1);
        g.setColor(red, green, blue);
        g.fillRect(left, viewY + top, width, lineHeight * rows + 2);
        drawRail(g, viewX + (viewWidth - width) / 2, viewX + (viewWidth - width) / 2 + width, viewY + top - 6, true);
        drawRail(g, viewX + (viewWidth - width) / 2, viewX + (viewWidth - width) / 2 + width, viewY + top + lineHeight * rows + 2, false);
        if (messageShown) {
            drawStrings(g, lines, (short) rows, (short) left, (short) (top + 2), scroll);
        }
        if (blinkOn) {
            if (wrapHasMore) {
                drawSprite(g, arrowImage, viewX + viewWidth / 2 - 2, viewY + top + lineHeight * rows - 5 + 2, 0, 37, 1, 7, 4, 0);
            }
            if (wrapScrolled) {
                drawSprite(g, arrowImage, viewX + viewWidth / 2 - 2, viewY + top + 1, 0, 45, 1, 7, 4, 0);
            }
        }
    }

    public static final void drawStrings(Graphics g, String[] lines, short rows, short x, short y, int scroll) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(255, 255, 255);
        g.setClip(0, y, screenWidth, itemHeight * rows);
        if (pendingScreen == 13 || pendingScreen == 26) {
            g.setColor(255, 255, 255);
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                if ((pendingScreen == 20 || pendingScreen == 25 || pendingScreen == 21 || pendingScreen == 22 || pendingScreen == 27
                        || pendingScreen == 23 || pendingScreen == 28 || pendingScreen == 29 || pendingScreen == 24 || pendingAction == 2
                        || pendingScreen == 31) && !messageShown) {
                    if (pendingAction == 2 && screenHeight <= 90) {
                        g.setColor(255, 255, 255);
                    }
                    if (pendingAction != 2 && screenHeight <= 90 || screenHeight >= 90) {
                        if (i == menuSelected) {
                            g.setColor(255, 255, 255);
                        } else {
                            g.setColor(167, 135, 176);
                        }
                    }
                }
                ObjectIds.drawCentered(g, lines[i], y + itemHeight * i + scroll, -1);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final String formatScore(int value) {
        int cents = value % 100;
        String text = new StringBuffer().append(value / 100).append(",").toString();
        if (cents < 10) {
            text = new StringBuffer(String.valueOf(text)).append("0").toString();
        }
        return new StringBuffer(String.valueOf(text)).append(cents).toString();
    }

    public final void drawPanels(Graphics g) {
        if (pendingScreen != 26 && pendingScreen != 13 && pendingScreen != 30 && overlayOn) {
            short width = (short) (92 * viewWidth / 128);
            short top = (short) (viewY + (panelTop + (slideOffset2 >> 16)) * viewHeight / 160);
            short railY = (short) (top + (23 + titleExtra));
            short listTop = (short) (railY + 6);
            short listHeight = (short) ((lineHeight * visibleItems + 8 + 8) * (slideOffset >> 16) / 100);
            short bottom = (short) (listTop + listHeight + 6);
            short inner = (short) (viewX + (viewWidth - width >> 1));
            short outer = (short) (inner - 8);
            short right = (short) (inner + width);
            short outerRight = (short) (outer + 16 + width);
            g.setColor(59, 116, 171);
            g.fillRect(outer, listTop, 16 + width, listHeight);
            g.setColor(153, 102, 153);
            g.fillRect(inner, top, width, 23);
            g.fillRect(outer, top + 23, right - outer + 8 - 1, titleExtra);
            g.setColor(66, 26, 91);
            g.drawLine(outer, top + 23, outer, top + 23 + titleExtra);
            g.drawLine(right + 8 - 1, top + 23, right + 8 - 1, top + 23 + titleExtra);
            drawSprite(g, panelImage, outer, top, 0, 0, 0, 8, 23, 0);
            drawSprite(g, panelImage, right, top, 0, 12, 0, 8, 23, 0);
            if (showTitles) {
                int textY;
                if (titleA != null) {
                    int firstY = top + (23 + titleExtra - ((lineHeight + 1) * 2 + 1)) / 2 + 1;
                    ObjectIds.drawCentered(g, titleA, firstY + 1, 1);
                    textY = firstY + (lineHeight + 1 + 1);
                } else {
                    textY = top + (23 + titleExtra - lineHeight) / 2 + 1;
                }
                ObjectIds.drawCentered(g, titleB, textY + 1, 1);
            }
            drawRail(g, outer, outerRight, railY, true);
            drawRail(g, outer, outerRight, listTop + listHeight, false);
            g.setColor(66, 26, 91);
            g.drawLine(inner, top, outer + 8 + width, top);
            if (screenHeight >= 90) {
                g.drawLine(outer, bottom, outer + 8 + width + 8 - 1, bottom);
                g.drawLine(outer, railY, outer, bottom);
                g.drawLine(right + 8 - 1, listTop, right + 8 - 1, bottom);
            } else {
                g.drawLine(outer, bottom - 1, outer + 8 + width + 8 - 1, bottom - 1);
                g.drawLine(outer, railY, outer, bottom - 1);
                g.drawLine(right + 8 - 1, listTop, right + 8 - 1, bottom - 1);
            }
            drawSprite(g, arrowImage, right + 8 - 1 - 8, railY - 6, 0, 54, 0, 13, 13, 0);
            if (outer - 15 > 0) {
                drawSprite(g, mascotImage, outer - 15, top - 5, 0, 0, 0, 30, 64, 0);
            } else {
                drawSprite(g, mascotImage, viewX, top - 5, 0, 0, 0, 30, 64, 0);
            }
            if (slideActive) {
                drawStrings(g, menuItems, visibleItems, (short) (10 * viewWidth / 128 + viewX), (short) (listTop + 4 + 4), scrollOffset);
            }
            if (slideActive && blinkOn) {
                if (scrollUp) {
                    drawSprite(g, arrowImage, viewX + (viewWidth >> 1) - 3, listTop + 4 - 2, 0, 45, 1, 7, 4, 0);
                }
                if (scrollDown) {
                    drawSprite(g, arrowImage, viewX + (viewWidth >> 1) - 3, listTop + 4 + lineHeight * visibleItems + 4 + 2, 0, 37, 1, 7, 4, 0);
                }
            }
        } else if (pendingScreen == 13) {
            switch (pendingAction) {
                case 0: {
                    short width = (short) (108 * viewWidth / 128);
                    short left = (short) (viewX + (viewWidth - width >> 1));
                    short top = (short) (viewY + 5 * viewHeight / 160);
                    short railY = (short) (top + portraitH);
                    short nameY = (short) (railY + 6);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawBackground(g, bgImage);
                    g.setColor(137, 76, 155);
                    g.fillRect(left, top, width, portraitH);
                    g.setColor(59, 116, 171);
                    g.fillRect(left, nameY + boxHeight, width, screenHeight - (5 * viewHeight / 160 + extraHeight + 6 + boxHeight) - 5);
                    g.setColor(40, 138, 198);
                    g.fillRect(left, nameY, panelWidth, boxHeight);
                    g.drawImage(portraitImage, left + width - portraitW, top, 0);
                    drawRail(g, left, left + width, railY, true);
                    g.setColor(140, 0, 153);
                    g.drawRect(left, viewY + 5 * viewHeight / 160, 108 * viewWidth / 128, screenHeight - 5 * viewHeight / 160 - 5);
                    drawSprite(g, arrowImage, left + width - 6, railY - 6, 0, 54, 0, 13, 13, 0);
                    ObjectIds.drawCentered(g, playerName, nameY + (boxHeight >> 1) - (lineHeight >> 1), 0);
                    drawSprite(g, mascotImage, left - 5 - 5, top - offsetBase, 0, 0, 0, 30, 64, 0);
                    drawSprite(g, bannerImage, left + 13, top + posterOffset, 0, 0, 0, 76, 33, 0);
                    drawStrings(g, dialogLines, visibleRows, left, (short) (railY + boxHeight + 6 + 2), lineOffsets[cursorChar]);
                    if (blinkOn) {
                        if (canScroll) {
                            drawSprite(g, arrowImage, viewX + (viewWidth >> 1) - 3, nameY + boxHeight + screenHeight - (5 * viewHeight / 160 + extraHeight + 6 + boxHeight) - 5 - 4 - 1,
                                    0, 37, 1, 7, 4, 0);
                        }
                        if (!isEditing) {
                            drawSprite(g, arrowImage, left + 4, nameY + (boxHeight >> 1) - 3, 0, 39, 7, 4, 7, 0);
                            drawSprite(g, arrowImage, left + width - 7, nameY + (boxHeight >> 1) - 3, 0, 46, 7, 4, 7, 0);
                        }
                    }
                    break;
                }
                case 2: {
                    if (screenHeight > 128) {
                        offsetRow = 33;
                    } else {
                        offsetRow = 2;
                    }
                    short headerBottom = (short) (offsetRow * viewHeight / 160 + selectBarHeight);
                    short listWidth = (short) (92 * viewWidth / 128);
                    short stripWidth = (short) (128 * viewWidth / 128);
                    short middle = (short) (viewX + (viewWidth >> 1));
                    short listLeft = (short) (viewX + (viewWidth - listWidth >> 1));
                    short stripLeft = (short) (viewX + (viewWidth - stripWidth >> 1));
                    short stripTop = (short) (viewY + offsetRow * viewHeight / 160);
                    short listTop = (short) (viewY + headerBottom + (viewHeight - headerBottom >> 1) - (lineHeight * visibleItems + headerHeight * viewHeight / 160 >> 1));
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawBackground(g, bgImage);
                    g.setColor(40, 138, 198);
                    g.fillRect(stripLeft, stripTop, stripWidth, selectBarHeight);
                    ObjectIds.drawCentered(g, "\u9009\u62e9\u5b66\u751f", stripTop + 2, 0);
                    g.setColor(255, 255, 255);
                    int imageY = viewY + headerBottom - 37 - 2;
                    for (int i = 0; i < carouselPos.length - 1; i++) {
                        if (viewWidth / 2 - 21 - carouselPos[i] > (viewWidth >> 1) - 21 - 132 - -21 - 1
                                && (viewWidth >> 1) - 21 - carouselPos[i] < (viewWidth >> 1) - 21 + 132 + 1 + 44) {
                            // The carousel layout follows the currently selected character
                            if (playerName == "\u679c\u679c") {
                                short[] positions = new short[6];
                                positions[1] = -44;
                                positions[2] = -88;
                                positions[3] = 88;
                                positions[4] = 44;
                                carouselPos = positions;
                            }
                            if (playerName == "\u6930\u9732") {
                                short[] positions = new short[6];
                                positions[0] = 44;
                                positions[2] = -44;
                                positions[3] = -88;
                                positions[4] = 88;
                                carouselPos = positions;
                            }
                            if (playerName == "\u4f73\u4ed4") {
                                short[] positions = new short[6];
                                positions[0] = 88;
                                positions[1] = 44;
                                positions[3] = -44;
                                positions[4] = -88;
                                carouselPos = positions;
                            }
                            if (playerName == "\u7c73\u7c92") {
                                short[] positions = new short[6];
                                positions[0] = -88;
                                positions[1] = 88;
                                positions[2] = 44;
                                positions[4] = -44;
                                carouselPos = positions;
                            }
                            if (playerName == "\u53ef\u4e50") {
                                short[] positions = new short[6];
                                positions[0] = -44;
                                positions[1] = -88;
                                positions[2] = 88;
                                positions[3] = 44;
                                carouselPos = positions;
                            }
                            int imageX = middle - 21 - carouselPos[i];
                            drawSprite(g, characterImages[i], imageX, imageY, 0, 0, 0, 42, 52, 0);
                        }
                    }
                    if (screenHeight > 128) {
                        drawSprite(g, bannerImage, middle - 38, viewY + bannerY, 0, 0, 0, 76, 33, 0);
                    }
                    g.setColor(59, 116, 171);
                    g.fillRect(listLeft, listTop, listWidth, lineHeight * visibleItems + headerHeight * viewHeight / 160 + 4 + 4 + 4);
                    g.setColor(40, 138, 198);
                    g.fillRect(listLeft, listTop, listWidth, boxHeight);
                    textWidth = ObjectIds.font.stringWidth(playerName);
                    ObjectIds.drawCentered(g, playerName, listTop + (boxHeight - lineHeight >> 1), 0);
                    drawSprite(g, arrowImage, listLeft + listWidth - 10, listTop, 0, 54, 0, 13, 13, 0);
                    drawStrings(g, menuItems, visibleItems, listLeft, (short) (listTop + boxHeight + 4), scrollOffset);
                    if (!blinkOn) {
                        g.setColor(-1);
                        g.drawRect(centerX - (characterImages[0].getWidth() >> 1) - 1, imageY - 1, characterImages[0].getWidth() + 1,
                                characterImages[0].getHeight() - 3);
                        drawSprite(g, arrowImage, stripLeft + 4, stripTop + 2, 0, 39, 7, 4, 7, 0);
                        drawSprite(g, arrowImage, stripLeft + stripWidth - 7, stripTop + 2, 0, 46, 7, 4, 7, 0);
                    } else if (scrollDown) {
                        drawSprite(g, arrowImage, middle - 2, listTop + lineHeight * visibleItems + headerHeight * viewHeight / 160 + 4 + 4 + 4 - 4, 0, 37, 1, 7, 4, 0);
                    }
                    if (screenHeight > 82) {
                        drawSprite(g, mascotImage, listLeft - 15, listTop + (boxHeight + lineHeight * visibleItems + headerHeight * viewHeight / 160 + 4 + 4 + 4) / 2 - 32, 0, 0, 0,
                                30, 64, 0);
                    }
                    break;
                }
                case 3: {
                    int boxWidth = screenWidth * 4 / 5;
                    int frameHeight = screenHeight - 10;
                    int left = centerX - boxWidth / 2;
                    int top = centerY - frameHeight / 2;
                    int bottomY = centerY + frameHeight / 2;
                    int y = top;
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawBackground(g, bgImage);
                    g.setColor(136, 0, 146);
                    g.drawRect(left, y, boxWidth, frameHeight);
                    g.setColor(59, 116, 171);
                    g.fillRect(left + 1, y + 6, boxWidth - 1, bottomY - y - 6);
                    g.setColor(63, 95, 152);
                    g.fillRect(left + 1, y + 6, boxWidth - 1, lineHeight + 2);
                    g.setColor(59, 116, 171);
                    g.fillRect(left + 1, y + 6, boxWidth - 1, bottomY - y - 6);
                    g.setColor(63, 95, 152);
                    g.fillRect(left + 1, y + 6, boxWidth - 1, lineHeight + 2);
                    drawRail(g, left + 1, left + boxWidth, y + 1, true);
                    if (screenHeight >= 90) {
                        drawRail(g, left + 1, left + boxWidth, y + frameHeight - 6, false);
                    }
                    y += 6;
                    drawSprite(g, arrowImage, left + 10, y - 3, 0, 54, 0, 13, 13, 0);
                    drawSprite(g, arrowImage, left + boxWidth - 10 - 13, y - 3, 0, 54, 0, 13, 13, 0);
                    String title = toUpper("\u5206\u6570");
                    g.setColor(255, 255, 255);
                    ObjectIds.drawCentered(g, title, y + 1, -1);
                    int weekY = y + (lineHeight + 4) + (lineHeight + 4);
                    g.setColor(56, 59, 135);
                    g.fillRect(left + 1, weekY, boxWidth - 1, lineHeight + 2);
                    if (blinkOn) {
                        if (weekIndex != 0) {
                            drawSprite(g, arrowImage, left + (screenHeight >= 90 ? 4 : 1), weekY + 1, 0, 39, 7, 4, 7, 0);
                        }
                        if (weekIndex != 9) {
                            drawSprite(g, arrowImage, left + boxWidth - (screenHeight >= 90 ? 4 : 2) - 4, weekY + 1, 0, 46, 7, 4, 7, 0);
                        }
                    }
                    String weekLabel;
                    if (weekIndex == 9) {
                        weekLabel = "\u51b3\u80dc\u5468: \u7b2c10\u5468";
                    } else if (weekIndex < 9) {
                        weekLabel = new StringBuffer("\u5468\u6570: 0").append(weekIndex + 1).toString();
                    } else {
                        weekLabel = new StringBuffer("\u5468\u6570: ").append(weekIndex + 1).toString();
                    }
                    g.setColor(255, 255, 255);
                    ObjectIds.drawCentered(g, weekLabel, weekY + 1, -1);
                    int lineY = weekY + (lineHeight + 4);
                    ObjectIds.drawCentered(g, new StringBuffer("\u8fd0\u52a8\u573a  : ").append(formatScore(skillScores[20 + weekIndex])).toString(),
                            lineY + 1, -1);
                    lineY += lineHeight + 1;
                    ObjectIds.drawCentered(g, new StringBuffer("\u58f0\u4e50\u8bad\u7ec3: ").append(formatScore(skillScores[0 + weekIndex])).toString(),
                            lineY + 1, -1);
                    lineY += lineHeight + 1;
                    ObjectIds.drawCentered(g, new StringBuffer("\u821e\u8e48\u7ec3\u4e60: ").append(formatScore(skillScores[10 + weekIndex])).toString(),
                            lineY + 1, -1);
                    int mascotY = top + frameHeight - 64 + 2;
                    if (screenHeight > 82) {
                        drawSprite(g, mascotImage, left - 15, mascotY, 0, 0, 0, 30, 64, 0);
                        drawSprite(g, bannerImage, left + 15 + 2, mascotY + 64 - 33, 0, 0, 0, 76, 33, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (pendingScreen == 30) {
            short width = (short) (108 * viewWidth / 128);
            short margin = (short) (5 * viewHeight / 160);
            short textHeight = (short) (viewHeight - margin - portraitH - 6 - 15 - 5 * viewHeight / 160);
            short left = (short) (viewX + (viewWidth - width) / 2);
            short top = (short) (viewY + margin);
            short railY = (short) (top + portraitH);
            short textTop = (short) (railY + 6);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(g, bgImage);
            g.setColor(137, 76, 155);
            g.fillRect(left, top, width, portraitH);
            g.setColor(59, 116, 171);
            g.fillRect(left, textTop + viewHeight - margin - portraitH - 6 - 15 - 5 * viewHeight / 160, width, 15);
            g.setColor(40, 138, 198);
            if (screenHeight >= 90) {
                g.fillRect(left, textTop, panelWidth, textHeight);
            } else {
                g.fillRect(left, textTop, panelWidth, textHeight + 5);
            }
            g.drawImage(portraitImage, left + width - portraitW, top + 1, 0);
            drawRail(g, left, left + width, railY, true);
            g.setColor(140, 0, 153);
            g.drawRect(left, viewY + 5 * viewHeight / 160, 108 * viewWidth / 128, portraitH + 6 + viewHeight - margin - portraitH - 6 - 15 - 5 * viewHeight / 160 + 15);
            drawSprite(g, arrowImage, left + width - 6, railY - 6, 0, 54, 0, 13, 13, 0);
            textWidth = ObjectIds.font.stringWidth(nameText);
            g.setColor(0, 0, 0);
            g.drawString(nameText, left + width - portraitW - textWidth - 5 + 4, top + portraitImage.getHeight() / 3 - (lineHeight >> 1), 20);
            g.setColor(-1);
            g.drawString(nameText, left + width - portraitW - textWidth - 5 + 4, top + portraitImage.getHeight() / 3 - 1 - (lineHeight >> 1), 20);
            drawSprite(g, mascotImage, left - 5 - 2 - 5, top - offsetBase, 0, 0, 0, 30, 64, 0);
            drawSprite(g, bannerImage, left + 13 - 2, top + posterOffset, 0, 0, 0, 76, 33, 0);
            drawStrings(g, dialogLines, visibleCount, left, (short) (textTop + 3), scrollOffset);
            if (blinkOn && scrollDown) {
                if (screenHeight >= 90) {
                    drawSprite(g, arrowImage, viewX + (viewWidth >> 1) - 3, top + extraHeight + 6 + itemHeight + itemHeight * visibleCount - 4 - 4, 0, 37, 1, 7, 4, 0);
                    return;
                }
                drawSprite(g, arrowImage, viewX + (viewWidth >> 1) - 3, top + extraHeight + 6 + itemHeight + itemHeight * visibleCount - 4 - 4 - 5, 0, 37, 1, 7, 4, 0);
            }
            return;
        }
        if (tallScreen && pendingScreen != 13) {
            short left = (short) (viewX + 1);
            short boxLeft = (short) (left + portraitW);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(59, 116, 171);
            g.fillRect(boxLeft, viewY + screenHeight - bottomHeight - 1, screenWidth - 2 - portraitW, bottomHeight);
            g.setColor(255, 255, 255);
            drawRail(g, boxLeft, screenWidth, viewY + screenHeight - bottomHeight, true);
            g.setColor(136, 0, 146);
            g.drawRect(left - 1, viewY + screenHeight - 1 - bottomHeight, screenWidth - 1, bottomHeight);
            drawSprite(g, arrowImage, viewX + viewWidth - 13 + 1, viewY + screenHeight - bottomHeight - 6, 0, 54, 0, 13, 13, 0);
            int textX = boxLeft + 4;
            int textY = viewY + screenHeight - bottomHeight + 6 + (bottomHeight - 6 - lineHeight) / 2;
            g.setColor(0);
            g.drawString(roomIndex == -1 ? playerName : roomName(roomIndex), textX, textY, 0);
            g.setColor(-1);
            g.drawString(roomIndex == -1 ? playerName : roomName(roomIndex), textX + 1, textY + 1, 0);
            int portraitY = viewY + screenHeight - 52 - 1;
            if (roomIndex == -1) {
                g.drawImage(portraitImage, viewX + 1, portraitY, 0);
            } else {
                drawSprite(g, avatarImage, viewX + 1, portraitY, 0, 42 * roomIndex, 0, 42, 52, 0);
            }
            g.setColor(136, 0, 146);
            g.drawRect(viewX + 1 - 1, portraitY - 1, 43, 53);
        }
    }

    public static final void drawRail(Graphics g, int from, int to, int y, boolean top) {
        int srcY;
        if (top) {
            srcY = 1;
        } else {
            srcY = 8;
        }
        int x;
        for (x = from; x < to - 36; x += 36) {
            drawSprite(g, arrowImage, x, y, 0, 0, srcY, 36, 6, 0);
        }
        if (x < to) {
            drawSprite(g, arrowImage, x, y, 0, 0, srcY, to - x, 6, 0);
        }
    }

    public final void scrollInfoDown() {
        if (lineOffsets[cursorChar] > -(dialogLines.length - visibleRows) * itemHeight) {
            lineOffsets[cursorChar] = lineOffsets[cursorChar] - rowStep;
            canScroll = true;
        }
        if (lineOffsets[cursorChar] < -(dialogLines.length - visibleRows - 1) * itemHeight) {
            canScroll = false;
        }
    }

    public final void handleNavigation() {
        if (pendingScreen != 26) {
            if (!keyDown && !keyDownAlt) {
                if (keyLeft) {
                    keyLeft = false;
                    if (pendingScreen == 13) {
                        if (pendingAction == 0 && !isEditing) {
                            if (!isEditing) {
                                cursorChar--;
                            }
                            if (cursorChar == -1) {
                                cursorChar = 4;
                            }
                            refreshCharacter();
                            return;
                        }
                        if (pendingAction == 2) {
                            if (!isEditing) {
                                cursorChar--;
                            }
                            if (cursorChar == -1) {
                                cursorChar = 4;
                            }
                            ObjectIds.selectCharacter(cursorChar, false);
                            carouselDirty = true;
                            carouselDir = false;
                            return;
                        }
                        if (pendingAction == 3 && weekIndex > 0) {
                            weekIndex--;
                            return;
                        }
                    }
                } else if (keyRight) {
                    keyRight = false;
                    if (pendingScreen == 13) {
                        if (pendingAction == 0 && !isEditing) {
                            if (!isEditing) {
                                cursorChar = (byte) ((cursorChar + 1) % 5);
                            }
                            refreshCharacter();
                            return;
                        }
                        if (pendingAction == 2) {
                            if (!isEditing) {
                                cursorChar = (byte) ((cursorChar + 1) % 5);
                            }
                            ObjectIds.selectCharacter(cursorChar, false);
                            carouselDirty = true;
                            carouselDir = true;
                            return;
                        }
                        if (pendingAction == 3 && weekIndex < 9) {
                            weekIndex++;
                            return;
                        }
                    }
                } else if (keyUp || keyUpAlt) {
                    clearKeys();
                    if (pendingScreen == 13 && lineOffsets[cursorChar] != 0) {
                        lineOffsets[cursorChar] = lineOffsets[cursorChar] + rowStep;
                        canScroll = true;
                    }
                    if ((pendingScreen != 26 && pendingScreen != 13 && pendingScreen != 30 && !slideDown || pendingAction == 2)
                            && (pendingScreen != 26 && pendingScreen != 13 && pendingScreen != 30 || pendingAction == 2)) {
                        if (screenHeight > 90 || screenHeight < 90 && pendingAction != 2) {
                            if (scrollOffset != 1 * itemHeight) {
                                scrollOffset += rowStep;
                                if (menuSelected > 0) {
                                    menuSelected--;
                                }
                                scrollDown = true;
                            }
                            if (scrollOffset >= rowStep) {
                                scrollUp = false;
                            } else {
                                scrollUp = true;
                            }
                        }
                        if (screenHeight < 90 && pendingAction == 2 && scrollOffset < 0 * itemHeight) {
                            scrollOffset += rowStep;
                            if (menuSelected > 0) {
                                menuSelected--;
                            }
                            scrollDown = true;
                        }
                    }
                }
            } else {
                clearKeys();
                if (pendingScreen == 13 && pendingAction == 0) {
                    scrollInfoDown();
                }
                if ((pendingScreen != 26 && pendingScreen != 13 && pendingScreen != 30 && slideActive || pendingAction == 2)
                        && (screenHeight > 90 || screenHeight < 90 && pendingAction != 2)) {
                    if (scrollOffset > -(menuItems.length - visibleItems + 1) * itemHeight) {
                        scrollOffset -= rowStep;
                        menuSelected++;
                        scrollDown = true;
                    }
                    if (scrollOffset < -(menuItems.length - visibleItems) * itemHeight) {
                        scrollDown = false;
                    }
                    if (scrollOffset > rowStep) {
                        scrollUp = false;
                        return;
                    }
                    scrollUp = true;
                    return;
                }
            }
        }
    }

    public static final String roomName(int room) {
        String name = null;
        switch (room) {
            case 0:
                name = "\u821e\u8e48\u7ec3\u4e60";
                break;
            case 1:
                name = "\u58f0\u4e50\u8bad\u7ec3";
                break;
            case 2:
                name = "\u623f\u95f4";
                break;
            case 3:
                name = "\u5956\u91d1";
                break;
            case 4:
                name = "\u8bad\u7ec3\u5ba4";
                break;
            case 5:
                name = "\u8bc4\u5ba1";
                break;
            case 6:
                name = "\u7533\u8bf7";
                break;
            case 7:
                name = "\u8fd0\u52a8";
                break;
            default:
                break;
        }
        return name;
    }

    public static final void refreshCharacter() {
        lineOffsets[cursorChar] = 0;
        ObjectIds.selectCharacter(cursorChar, true);
        portraitImage = characterImage(cursorChar);
        if (dialogLines.length > visibleRows) {
            canScroll = true;
            return;
        }
        canScroll = false;
    }

    public static final void setupJuryMenu() {
        menuCount = 4;
        visibleItems = 3;
        menuItems = new String[5];
        menuItems[0] = "\u5206\u6570";
        menuItems[1] = "\u5b8c\u6210";
        menuItems[2] = "\u9009\u62e9";
        menuItems[3] = "\u4eba\u7269";
        menuItems[4] = "\u9000\u51fa";
        menuSelected = lastChoice;
        scrollOffset = (1 - menuSelected) * itemHeight;
    }

    public static final void closePanel() {
        menuItems = null;
        pendingScreen = 26;
        titleA = null;
        titleB = null;
    }

    public static final void clearMenu() {
        menuItems = null;
        pendingScreen = 26;
    }

    public static final void setTitleFromIndex(int screen) {
        switch (screen) {
            case 20:
                titleA = null;
                titleB = "\u58f0\u4e50\u8bad\u7ec3";
                break;
            case 21:
                titleA = null;
                titleB = "\u821e\u8e48\u7ec3\u4e60";
                break;
            case 22:
                titleA = null;
                titleB = "\u8fd0\u52a8\u573a";
                break;
            case 24:
                titleA = null;
                titleB = "\u8bad\u7ec3\u5ba4";
                break;
            case 25:
                titleA = null;
                titleB = "\u8bc4\u5ba1\u5ba4";
                break;
            default:
                break;
        }
        if (titleA != null) {
            titleA = toUpper(titleA);
        }
        if (titleB != null) {
            titleB = toUpper(titleB);
        }
    }

    public static final void setChoiceMenu(int levels) {
        menuCount = (byte) (levels + 1);
        visibleItems = 3;
        menuItems = new String[levels + 2];
        menuItems[0] = "\u4ecb\u7ecd";
        int i;
        for (i = 1; i <= levels; i++) {
            menuItems[i] = new StringBuffer("\u7b49\u7ea7 ").append(i).toString();
        }
        menuItems[i] = "\u9000\u51fa";
        slideOpening = true;
        switch (pendingScreen) {
            case 20:
                menuSelected = vocalChoice;
                break;
            case 21:
                menuSelected = danceChoice;
                break;
            case 22:
                menuSelected = sportsChoice;
                break;
            case 24:
                menuSelected = trainingChoice;
                break;
            default:
                break;
        }
        scrollOffset = (1 - menuSelected) * itemHeight;
    }

    public static final void resetLabels() {
        menuItems = null;
        titleA = null;
        titleB = null;
        pendingScreen = 26;
    }

    public static final boolean loadPanelImages() {
        try {
            lineOffsets = new int[5];
            mascotImage = loadImage(ObjectIds.imgMascot);
            advanceLoad();
            bannerImage = loadImage(ObjectIds.imgBanner);
            advanceLoad();
            arrowImage = loadImage(ObjectIds.imgArrows);
            advanceLoad();
            for (int i = 0; i < 5; i++) {
                lineOffsets[i] = 0;
            }
            advanceLoad();
            return true;
        } catch (IOException e) {
        }
        return true;
    }

    public static final void releaseImages() {
        portraitImage = null;
        lineOffsets = null;
        mascotImage = null;
        bannerImage = null;
        arrowImage = null;
    }

    public static final void loadInitCode() {
        try {
            InputStream in = instance.getClass().getResourceAsStream("init_code.txt");
            DataInputStream stream = new DataInputStream(in);
            char[] code = new char[14];
            for (int i = 0; i < 14; i++) {
                code[i] = (char) stream.readByte();
            }
            applyCode(code, false);
            playerLevel = 0;
            writeSave();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static final void loadSaveFile() {
        if (!ObjectIds.loadSave()) {
            loadInitCode();
        }
        score = ObjectIds.readInt(ObjectIds.saveData, 0);
        for (int i = 0; i < 30; i++) {
            skillScores[i] = ObjectIds.readInt(ObjectIds.saveData, 12 + 4 * i);
        }
        playerLevel = ObjectIds.saveData[4];
        selectedChar = ObjectIds.saveData[5];
        retries = ObjectIds.saveData[6];
        passes = ObjectIds.saveData[7];
        if (soundAvailable) {
            musicEnabled = ObjectIds.saveData[8] != 0;
        } else {
            musicEnabled = false;
        }
        if (vibraAvailable) {
            vibraOn = ObjectIds.saveData[9] != 0;
        } else {
            vibraOn = false;
        }
        unlockFlags = ObjectIds.readShort(ObjectIds.saveData, 10);
        ObjectIds.selectCharacter(selectedChar, false);
    }

    public static final void writeSave() {
        ObjectIds.writeInt(score, ObjectIds.saveData, 0);
        for (int i = 0; i < 30; i++) {
            ObjectIds.writeInt(skillScores[i], ObjectIds.saveData, 12 + 4 * i);
        }
        ObjectIds.saveData[4] = playerLevel;
        ObjectIds.saveData[5] = selectedChar;
        ObjectIds.saveData[6] = retries;
        ObjectIds.saveData[7] = passes;
        ObjectIds.saveData[8] = (byte) (!musicEnabled ? 0 : 1);
        ObjectIds.saveData[9] = (byte) (!vibraOn ? 0 : 1);
        ObjectIds.writeShort(unlockFlags, ObjectIds.saveData, 10);
        ObjectIds.storeSave();
    }

    public static final boolean isFlagged(int character) {
        if ((unlockFlags & 1 << character) != 0) {
            return true;
        }
        return false;
    }

    public static final void scrollMessage() {
        if (!keyDown && !keyDownAlt) {
            if (!keyUp && !keyUpAlt) {
                if (!returnToMenu && (keyFire || keySoftRight || keySoftLeft)) {
                    if (keyFire || keySoftRight) {
                        if (!dialogOpen) {
                            clearKeys();
                        }
                        if (promptStep == 0) {
                            messageShown = false;
                        }
                    }
                    if (keySoftLeft) {
                        clearKeys();
                    }
                }
                return;
            }
            clearKeys();
            if (wrapScroll != 0) {
                wrapScroll += rowStep;
                wrapHasMore = true;
            }
            if (wrapScroll > -itemHeight) {
                wrapScrolled = false;
                return;
            }
            wrapScrolled = true;
            return;
        }
        clearKeys();
        if (wrapScroll > -(wrappedCount - wrapLineCount) * itemHeight) {
            wrapScroll -= rowStep;
            wrapHasMore = true;
        }
        if (wrapScroll < -(wrappedCount - wrapLineCount - 1) * itemHeight) {
            wrapHasMore = false;
        }
        if (wrapScroll <= -itemHeight) {
            wrapScrolled = true;
            return;
        }
        wrapScrolled = false;
    }

    public static final int computeScore(long time, int level, int limit) {
        int points = level > 10 ? 0 : 1000 - level * 100;
        if (time < limit) {
            points += 1200;
        } else if (time < limit + 100000) {
            // 8-bit fixed-point penalty curve over the overtime
            long overtime = (time << 8) / 1000L - (limit << 8) / 1000;
            points = (int) (points + ((((overtime >> 8) * overtime / 1000L - overtime / 5L + 2560L) * 100L >> 8) + 100L));
        }
        hintFlag = time >= limit + 50000;
        return points;
    }

    public static final void updateTiers() {
        vocalTier = -1;
        danceTier = -1;
        sportsTier = -1;
        trainingTier = -1;
        if (playerLevel >= vocalThresholds[0]) {
            vocalTier = 2;
        }
        for (int i = 1; i < vocalThresholds.length && playerLevel >= vocalThresholds[i]; i++) {
            vocalTier++;
        }
        if (playerLevel >= danceThresholds[0]) {
            danceTier = 2;
        }
        for (int i = 1; i < danceThresholds.length && playerLevel >= danceThresholds[i]; i++) {
            danceTier++;
        }
        if (playerLevel >= sportsThresholds[0]) {
            sportsTier = 2;
        }
        for (int i = 1; i < sportsThresholds.length && playerLevel >= sportsThresholds[i]; i++) {
            sportsTier++;
        }
        if (playerLevel >= trainingThresholds[0]) {
            trainingTier = 2;
        }
        for (int i = 1; i < trainingThresholds.length && playerLevel >= trainingThresholds[i]; i++) {
            trainingTier++;
        }
    }

    public static final Image characterImage(int index) {
        int[] images = {ObjectIds.imgCharacter1, ObjectIds.imgCharacter2, ObjectIds.imgCharacter3, ObjectIds.imgCharacter4,
                ObjectIds.imgCharacter5, ObjectIds.imgCharacter6, ObjectIds.imgCharacter7, ObjectIds.imgCharacter8,
                ObjectIds.imgCharacter9, ObjectIds.imgCharacter10, ObjectIds.imgCharacter11, ObjectIds.imgCharacter12,
                ObjectIds.imgCharacter13, ObjectIds.imgCharacter14, ObjectIds.imgCharacter15, ObjectIds.imgCharacter16};
        Image image = null;
        try {
            image = loadImage(images[index]);
        } catch (IOException e) {
        }
        return image;
    }

    public static final void startCarousel() {
        stateChanged = true;
        pendingAction = 2;
        cursorChar = selectedChar;
        carouselPos = new short[6];
        for (int i = 0; i < 5; i++) {
            if (i != 5) {
                if (i <= 2) {
                    carouselPos[i] = (short) (-i * 44);
                } else {
                    carouselPos[i] = (short) (132 - (i - 2) * 44);
                }
            } else {
                carouselPos[i] = -88;
            }
        }
        rotateCarousel();
        isEditing = false;
        overlayOn = false;
    }

    public static final void rotateCarousel() {
        if (carouselDirty) {
            if (carouselDir) {
                switch (carouselPos[0]) {
                    case -88: {
                        short[] positions = new short[6];
                        positions[0] = -44;
                        positions[1] = -88;
                        positions[2] = 88;
                        positions[3] = 44;
                        carouselPos = positions;
                        break;
                    }
                    case -44: {
                        short[] positions = new short[6];
                        positions[1] = -44;
                        positions[2] = -88;
                        positions[3] = 88;
                        positions[4] = 44;
                        carouselPos = positions;
                        break;
                    }
                    case 0: {
                        short[] positions = new short[6];
                        positions[0] = 44;
                        positions[2] = -44;
                        positions[3] = -88;
                        positions[4] = 88;
                        carouselPos = positions;
                        break;
                    }
                    case 44: {
                        short[] positions = new short[6];
                        positions[0] = 88;
                        positions[1] = 44;
                        positions[3] = -44;
                        positions[4] = -88;
                        carouselPos = positions;
                        break;
                    }
                    case 88: {
                        short[] positions = new short[6];
                        positions[0] = -88;
                        positions[1] = 88;
                        positions[2] = 44;
                        positions[4] = -44;
                        carouselPos = positions;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (carouselPos[0]) {
                    case -88: {
                        short[] positions = new short[6];
                        positions[0] = 88;
                        positions[1] = 44;
                        positions[3] = -44;
                        positions[4] = -88;
                        carouselPos = positions;
                        break;
                    }
                    case -44: {
                        short[] positions = new short[6];
                        positions[0] = -88;
                        positions[1] = 88;
                        positions[2] = 44;
                        positions[4] = -44;
                        carouselPos = positions;
                        break;
                    }
                    case 0: {
                        short[] positions = new short[6];
                        positions[0] = -44;
                        positions[1] = -88;
                        positions[2] = 88;
                        positions[3] = 44;
                        carouselPos = positions;
                        break;
                    }
                    case 44: {
                        short[] positions = new short[6];
                        positions[1] = -44;
                        positions[2] = -88;
                        positions[3] = 88;
                        positions[4] = 44;
                        carouselPos = positions;
                        break;
                    }
                    case 88: {
                        short[] positions = new short[6];
                        positions[0] = 44;
                        positions[2] = -44;
                        positions[3] = -88;
                        positions[4] = 88;
                        carouselPos = positions;
                        break;
                    }
                    default:
                        break;
                }
            }
            carouselDirty = false;
        }
    }

    public static final int nextPrimeStep() {
        String week;
        String intro;
        if (playerLevel == 10) {
            week = "10";
            intro = "\u60a8\u7684\u804c\u4e1a\u751f\u6daf\u5c06\u4f1a\u7ee7=\u7eed\u3002\u60a8\u53ef\u4ee5\u9886\u53d6\u5956=\u91d1\u4e86\u3002";
        } else if (playerLevel > 10) {
            week = "10";
            intro = "\u6e38\u620f\u73b0\u5728\u53ef\u4ee5\u91cd\u65b0=\u5f00\u59cb\u4e86\u3002\u5982\u679c\u60f3\u91cd\u65b0=\u5f00\u59cb\u73a9\uff0c\u60a8\u53ef\u4ee5\u5728=\u4e3b\u83dc\u5355\u91cc\u7684\u9009\u9879=\u4e2d\u91cd\u65b0\u521d\u59cb\u5316\u6e38\u620f\u3002";
        } else {
            week = new StringBuffer().append(playerLevel).toString();
            intro = "\u6709\u52a0\u5206\u673a\u4f1a\uff0c\u60a8\u9700\u8981=\u5417\uff1f";
        }
        switch (passes) {
            case 0:
                showMessage(intro, 1, 1);
                break;
            case 1:
                showMessage(new StringBuffer("\u6d4b\u8bd5 1 : \u623f\u95f4 - \u8fd0\u52a8\u573a==\u7b2c ").append(week)
                        .append("\u5468 ").toString(), 2, 1);
                break;
            case 2:
                return 10;
            case 3:
                showMessage(new StringBuffer("\u6d4b\u8bd5 2 : \u58f0\u4e50\u8bad\u7ec3==\u7b2c ").append(week).append("\u5468 ")
                        .toString(), 2, 1);
                break;
            case 4:
                return 8;
            case 5:
                showMessage(new StringBuffer("\u6d4b\u8bd5 3 : \u821e\u8e48\u7ec3\u4e60==\u7b2c ").append(week).append("\u5468 ")
                        .toString(), 2, 1);
                break;
            case 6:
                return 9;
            case 7:
                playPrime = false;
                closeDialog();
                break;
            default:
                break;
        }
        return -1;
    }

    public static final int nextTrialStep() {
        String week;
        if (playerLevel == 10) {
            week = "10";
        } else {
            week = new StringBuffer().append(playerLevel).toString();
        }
        switch (retries) {
            case 0:
                showMessage("\u60a8\u5c06\u8fdb\u5165\u7533\u8bf7\u5ba4\uff0c=\u8bf7\u6ce8\u610f\uff1a\u60a8\u53ea\u6709\u4e00=\u6b21\u673a\u4f1a\u53ef\u4ee5\u901a\u8fc7",
                        1, 1);
                break;
            case 1:
                showMessage(new StringBuffer("\u6d4b\u8bd5 1 : \u8fd0\u52a8==\u7b2c ").append(week).append("\u5468 ").toString(), 2,
                        1);
                break;
            case 2:
                return 10;
            case 3:
                showMessage(new StringBuffer("\u6d4b\u8bd5 2 : \u58f0\u4e50\u8bad\u7ec3==\u7b2c ").append(week).append("\u5468 ")
                        .toString(), 2, 1);
                break;
            case 4:
                return 8;
            case 5:
                showMessage(new StringBuffer("\u6d4b\u8bd5 3 : \u821e\u8e48\u7ec3\u4e60==\u7b2c ").append(week).append("\u5468 ")
                        .toString(), 2, 1);
                break;
            case 6:
                return 9;
            case 7:
                playTrial = false;
                closeDialog();
                break;
            default:
                break;
        }
        return -1;
    }

    public static final void setLevel(int level) {
        playerLevel = (byte) level;
        updateTiers();
        writeSave();
        passes = 0;
        retries = 0;
        playPrime = false;
        playTrial = false;
    }

    public static final void showJuryMenu() {
        pendingScreen = 25;
        setTitleFromIndex(25);
        setupJuryMenu();
        overlayOn = true;
    }

    public static final String toUpper(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'a' && chars[i] <= 'z') {
                chars[i] -= 32;
            }
        }
        return new String(chars);
    }

    public static final void drawBackground(Graphics g, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < screenHeight; y += image.getHeight()) {
            for (int x = 0; x < screenWidth; x += image.getWidth()) {
                g.drawImage(image, x, y, 0);
            }
        }
        drawSparks(g);
    }

    public static final void initSparks() {
        sparkX = new int[50];
        sparkY = new int[50];
        sparkFrame = new int[50];
        sparkTime = new long[50];
        for (int i = 0; i < 50; i++) {
            sparkFrame[i] = -1;
        }
    }

    public static final void drawSparks(Graphics g) {
        for (int i = 0; i < 50; i++) {
            if (sparkFrame[i] == -1) {
                if (Player2.nextRandomInt() % 2000 <= 10) {
                    sparkFrame[i] = 0;
                    sparkX[i] = Player2.nextRandomInt() % screenWidth;
                    sparkY[i] = Player2.nextRandomInt() % screenHeight;
                    sparkTime[i] = 0L;
                }
            } else {
                drawSprite(g, sparkImage, sparkX[i], sparkY[i], 0, 19 * animSequence[sparkFrame[i]], 0, 19, 19, 0);
                sparkTime[i] += frameDelta;
                if (sparkTime[i] >= 80L) {
                    sparkTime[i] = 0L;
                    sparkFrame[i]++;
                    if (sparkFrame[i] >= animSequence.length) {
                        sparkFrame[i] = -1;
                    }
                }
            }
        }
    }
}
