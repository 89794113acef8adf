/*
 * Holds the game's shared constants and small static services: image ids that index imagePaths,
 * the map data path, a small system font, menu strings, text filling and wrapping, centred
 * drawing, the character choice, a non-negative random source, the 132-byte save record with
 * big-endian helpers, and a modal game code entry. The save functions share one record in the
 * record store named save: loadSave fills saveData, other code edits the bytes, and storeSave
 * writes them back. The code entry keeps its state in enteredCode and codeCursor, reset by
 * openCodeEntry and advanced by paintCodeEntry once per call.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Image ids and paths, the font, menu labels, text helpers, the save record and the game code
 * entry. Image ids index imagePaths, which GameCanvas.loadImage loads and caches.
 */
public final class ObjectIds {
    /**
     * Image ids run without gaps from 0, so each id is the index of its path in imagePaths; the
     * ground tile ids 73 to 76 are declared in ResourceIds.
     */
    public static final int imgTitle = 0;
    public static final int imgSpark = 1;
    public static final int imgMascot = 2;
    public static final int imgBanner = 3;
    public static final int imgArrows = 4;
    public static final int imgPanel = 5;
    public static final int imgBackground = 6;
    public static final int imgWideSprite1 = 7;
    public static final int imgWideSprite2 = 8;
    public static final int imgWideSprite3 = 9;
    public static final int imgWideSprite4 = 10;
    public static final int imgNarrowSprite1 = 11;
    public static final int imgNarrowSprite2 = 12;
    public static final int imgNarrowSprite3 = 13;
    public static final int imgNarrowSprite4 = 14;
    public static final int imgTile1 = 15;
    public static final int imgTile2 = 16;
    public static final int imgTile3 = 17;
    public static final int imgTile4 = 18;
    public static final int imgTile5 = 19;
    public static final int imgPoster = 20;
    public static final int imgPosterAlt = 21;
    public static final int imgIcon = 22;
    public static final int imgMapMarker = 23;
    public static final int imgAvatars = 24;
    public static final int imgCursor = 25;
    public static final int imgJury = 26;
    public static final int imgCharacter1 = 27;
    public static final int imgCharacter2 = 28;
    public static final int imgCharacter3 = 29;
    public static final int imgCharacter4 = 30;
    public static final int imgCharacter5 = 31;
    public static final int imgCharacter6 = 32;
    public static final int imgCharacter7 = 33;
    public static final int imgCharacter8 = 34;
    public static final int imgCharacter9 = 35;
    public static final int imgCharacter10 = 36;
    public static final int imgCharacter11 = 37;
    public static final int imgCharacter12 = 38;
    public static final int imgCharacter13 = 39;
    public static final int imgCharacter14 = 40;
    public static final int imgCharacter15 = 41;
    public static final int imgCharacter16 = 42;
    public static final int CURSOR = 43;
    public static final int NOTES = 44;
    public static final int BONUS = 45;
    public static final int ARROWS = 46;
    public static final int HEART = 47;
    public static final int HUD = 48;
    public static final int TRIAL_DECOR = 49;
    public static final int BONUS_DECOR = 50;
    public static final int SIDE_SMALL = 51;
    public static final int SIDE_LARGE = 52;
    public static final int SPRITE_SHEET = 53;
    public static final int ICON_A = 54;
    public static final int ICON_D = 55;
    public static final int CHARACTER_A = 56;
    public static final int CHARACTER_A_ALT = 57;
    public static final int CHARACTER_A_SPECIAL = 58;
    public static final int CHARACTER_B = 59;
    public static final int CHARACTER_B_ALT = 60;
    public static final int CHARACTER_B_SPECIAL = 61;
    // TILE_SET_k is the image of map object type k + 1
    public static final int TILE_SET_0 = 62;
    public static final int TILE_SET_3 = 63;
    public static final int TILE_SET_5 = 64;
    public static final int TILE_SET_6 = 65;
    public static final int TILE_SET_9 = 66;
    public static final int TILE_SET_10 = 67;
    public static final int TILE_SET_12 = 68;
    public static final int TILE_SET_13 = 69;
    public static final int TILE_SET_14 = 70;
    public static final int TILE_SET_15 = 71;
    public static final int TILE_SET_16 = 72;

    /**
     * The order must match the id constants: inserting or removing a path shifts every later id,
     * including ResourceIds.tileSet0 to tileSet3 at 73 to 76.
     */
    public static final String[] imagePaths = {
        "/title.png", "/spark.png", "/mascot.png", "/banner.png", "/arrows.png", "/panel.png", "/background.png",
        "/wide1.png", "/wide2.png", "/wide3.png", "/wide4.png",
        "/narrow1.png", "/narrow2.png", "/narrow3.png", "/narrow4.png",
        "/tile1.png", "/tile2.png", "/tile3.png", "/tile4.png", "/tile5.png",
        "/poster.png", "/poster_alt.png", "/icon.png", "/map_marker.png", "/avatars.png", "/cursor.png", "/jury.png",
        "/character1.png", "/character2.png", "/character3.png", "/character4.png", "/character5.png",
        "/character6.png", "/character7.png", "/character8.png", "/character9.png", "/character10.png",
        "/character11.png", "/character12.png", "/character13.png", "/character14.png", "/character15.png",
        "/character16.png",
        "/lane_cursor.png", "/notes.png", "/bonus.png", "/lane_arrows.png", "/heart.png", "/hud.png",
        "/trial_decor.png", "/bonus_decor.png", "/side_small.png", "/side_large.png", "/sprite_sheet.png",
        "/icon_a.png", "/icon_d.png",
        "/character_a.png", "/character_a_alt.png", "/character_a_special.png",
        "/character_b.png", "/character_b_alt.png", "/character_b_special.png",
        "/object1.png", "/object4.png", "/object6.png", "/object7.png", "/object10.png", "/object11.png",
        "/object13.png", "/object14.png", "/object15.png", "/object16.png", "/object17.png",
        // ground tile sets, ResourceIds.tileSet0 to tileSet3
        "/ground0.png", "/ground1.png", "/ground2.png", "/ground3.png"
    };

    public static final String dataPath = "/maps.bin";

    /**
     * Built once in the static block and used by drawCentered and paintCodeEntry to measure and
     * place text.
     */
    public static final Font font;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final String[] mainMenuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u5206\u6570", "\u4eba\u7269\u4ecb\u7ecd", "\u5e2e\u52a9", "\u9009\u9879",
        "\u5173\u4e8e", "\u9000\u51fa"
    };
    public static final String[] helpMenuItems = {"\u6309\u952e", "\u6e38\u620f\u4ecb\u7ecd"};
    public static final String[] optionsMenuItems = {"\u521d\u59cb\u5316\u6e38\u620f", "\u97f3\u4e50", "\u632f\u52a8"};
    public static final String textOn = "\u5f00";
    public static final String textOff = "\u5173";

    /**
     * formatWeek fills the $; weekTexts holds ten ready-made strings of the same pattern for weeks
     * 1 to 10.
     */
    public static final String weekText = "\u7b2c$\u5468";
    public static final String[] weekTexts = {
        "\u7b2c1\u5468", "\u7b2c2\u5468", "\u7b2c3\u5468", "\u7b2c4\u5468", "\u7b2c5\u5468",
        "\u7b2c6\u5468", "\u7b2c7\u5468", "\u7b2c8\u5468", "\u7b2c9\u5468", "\u7b2c10\u5468"
    };

    /** Fills the first $ of text with name, or with n when name is null. */
    public static final String formatText(String text, String name, int n) {
        // Only the first $ is replaced, and text without one comes back unchanged. With name null
        // the number is used, so formatWeek(weekText, 3) puts 3 where the $ was; with a name, n is
        // ignored, which is why selectCharacter passes -1.
        int at = text.indexOf('$');
        if (at < 0) {
            return text;
        }
        String value = name != null ? name : String.valueOf(n);
        return new StringBuffer(text.substring(0, at)).append(value).append(text.substring(at + 1)).toString();
    }

    /** Fills the first $ of text with the week number. */
    public static final String formatWeek(String text, int week) {
        return formatText(text, null, week);
    }

    /** Breaks text at each = and wherever the next character would pass width. */
    public static final String[] wrapText(String text, int width, Font font) {
        // Each = ends the current line and is dropped; two in a row give an empty line, but a = at
        // the very end adds none, because only a non-empty last line is kept.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                lines.addElement(line.toString());
                line = new StringBuffer();
            } else {
                // The check runs only on a non-empty line, so a single character wider than width
                // still gets a line of its own; the line is measured whole with the new character
                // added, not summed per character.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        // Empty text gives an empty array.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws s centred on GameCanvas.centerX with y its top. Style -1 keeps the colour, 1 adds a shadow. */
    public static final void drawCentered(Graphics g, String s, int y, int style) {
        // Halving by shift: a 40-pixel string with centerX 88 starts at x 68.
        int x = GameCanvas.centerX - (font.stringWidth(s) >> 1);
        // Style 1 draws white shadowed text through GameCanvas.drawShadowText and stops; style 0
        // sets white first; any other value, such as -1, draws in whatever colour g already holds.
        if (style == 1) {
            GameCanvas.drawShadowText(g, s, x, y, 255, 255, 255);
            return;
        }
        if (style == 0) {
            g.setColor(255, 255, 255);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets GameCanvas.playerName from i, with 0 to 3 named and every other index falling to the
     * default name; altLayout is set only for 1 and 3. With withInfo, a sentence with the name
     * filled into its $ is wrapped into GameCanvas.dialogLines at five pixels under panelWidth.
     */
    public static final void selectCharacter(int i, boolean withInfo) {
        switch (i) {
            case 0:
                GameCanvas.playerName = "\u679c\u679c";
                break;
            case 1:
                GameCanvas.playerName = "\u6930\u9732";
                break;
            case 2:
                GameCanvas.playerName = "\u4f73\u4ed4";
                break;
            case 3:
                GameCanvas.playerName = "\u7c73\u7c92";
                break;
            default:
                GameCanvas.playerName = "\u53ef\u4e50";
                break;
        }
        GameCanvas.altLayout = i == 1 || i == 3;
        if (withInfo) {
            GameCanvas.dialogLines = wrapText(formatText("$\u662f\u660e\u661f\u68a6\u5de5\u5382\u7684\u5b66\u751f\u3002",
                    GameCanvas.playerName, -1), GameCanvas.panelWidth - 5, font);
        }
    }

    private static final Random random = new Random();

    public static final int nextRandomInt() {
        // The unsigned shift clears the sign bit, so results lie in 0 to 2147483647 and a caller's
        // % gives a non-negative remainder; -2, for example, becomes 2147483647.
        return random.nextInt() >>> 1;
    }

    // Save record: see GameCanvas.loadSaveFile and writeSave for the layout
    public static final byte[] saveData = new byte[132];
    private static final String saveStore = "save";

    /** Reads the stored record into saveData; true when one was read. */
    public static final boolean loadSave() {
        // Opening with create true makes the store on first use, so an empty store, not a missing
        // one, is what means no save. Record 1 is copied to the start of saveData, so it must fit
        // in 132 bytes; any exception from opening or reading yields false, and the finally closes
        // the store on both returns.
        try {
            RecordStore store = RecordStore.openRecordStore(saveStore, true);
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }
                store.getRecord(1, saveData, 0);
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static final void storeSave() {
        // The first write adds the record, which in a fresh store takes id 1, the id loadSave
        // reads and later writes replace. Failures are printed, not rethrown, so a caller cannot
        // tell whether the write went through.
        try {
            RecordStore store = RecordStore.openRecordStore(saveStore, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(saveData, 0, saveData.length);
                } else {
                    store.setRecord(1, saveData, 0, saveData.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Clears the stored progress, keeping the music and vibration options, and reloads the game from it as on a first start. */
    public static final void resetSave() {
        // The zeroed record is stored before GameCanvas.loadSaveFile reloads it, so stored and
        // in-memory state agree; then the init code is reloaded and the saved castle tile is
        // cleared to -1, -1.
        for (int i = 0; i < saveData.length; i++) {
            if (i != 8 && i != 9) {
                saveData[i] = 0;
            }
        }
        storeSave();
        GameCanvas.loadSaveFile();
        GameCanvas.loadInitCode();
        LevelScene.savedTileX = -1;
        LevelScene.savedTileY = -1;
    }

    public static final int readInt(byte[] data, int offset) {
        // Big-endian; & 0xff stops sign extension, so bytes 00 00 01 FF read as 511 rather than
        // -1.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static final void writeInt(int value, byte[] data, int offset) {
        // The top two bytes are written here and the low 16 bits passed to writeShort; the cast to
        // short keeps exactly those bits, so readInt returns the value written.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        writeShort((short) value, data, offset + 2);
    }

    public static final short readShort(byte[] data, int offset) {
        // The result is signed: bytes FF FE give -2.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static final void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    // Game code entry: 12 digits shown as dddd-dddd-dddd
    public static boolean codeEntryActive;
    /**
     * The dashes sit at indices 4 and 9, which the cursor steps over, so typing never overwrites
     * them.
     */
    public static final char[] enteredCode = new char[14];
    /**
     * Index of the next digit to write, from 0 to 13 but never 4 or 9.
     */
    private static int codeCursor;

    /**
     * Each opening resets the text to all zeros and the cursor to the first digit, so a previous
     * entry never carries over.
     */
    public static final void openCodeEntry() {
        "0000-0000-0000".getChars(0, 14, enteredCode, 0);
        codeCursor = 0;
        codeEntryActive = true;
    }

    public static final void closeCodeEntry() {
        codeEntryActive = false;
    }

    /** Draws the entry box and reads the keys: 0 while typing, 1 confirmed, 2 cancelled. */
    public static final int paintCodeEntry(Graphics g) {
        // Copied into an array so the digit loop can index the key flags by digit value.
        boolean[] digits = {GameCanvas.key0, GameCanvas.key1, GameCanvas.key2, GameCanvas.key3, GameCanvas.key4,
                GameCanvas.key5, GameCanvas.key6, GameCanvas.key7, GameCanvas.key8, GameCanvas.key9};
        int result = 0;
        // Soft left is checked first, so with both soft keys down the entry cancels; a digit is
        // taken only when neither soft key is down, and the break keeps just the lowest pressed
        // digit per call.
        if (GameCanvas.keySoftLeft) {
            result = 2;
        } else if (GameCanvas.keySoftRight) {
            result = 1;
        } else {
            for (int d = 0; d < 10; d++) {
                if (digits[d]) {
                    enteredCode[codeCursor] = (char) ('0' + d);
                    // After index 13 the cursor wraps to 0; landing on a dash moves one further,
                    // so 3 goes to 5 and 8 goes to 10.
                    codeCursor = (codeCursor + 1) % 14;
                    if (codeCursor == 4 || codeCursor == 9) {
                        codeCursor++;
                    }
                    break;
                }
            }
        }
        GameCanvas.clearKeys();
        // Three text lines plus padding, centred vertically on centerY: title, code, and the two
        // soft-key labels.
        int height = 3 * GameCanvas.lineHeight + 8;
        int top = GameCanvas.centerY - (height >> 1);
        g.setColor(59, 116, 171);
        g.fillRect(GameCanvas.viewX + 4, top, GameCanvas.viewWidth - 8, height);
        drawCentered(g, "\u8f93\u5165\u6e38\u620f\u7f16\u53f7", top + 2, 0);
        String code = new String(enteredCode);
        int x = GameCanvas.centerX - (font.stringWidth(code) >> 1);
        int y = top + GameCanvas.lineHeight + 4;
        g.drawString(code, x, y, Graphics.TOP | Graphics.LEFT);
        // The underline lies one line height below the code's top and spans the character at the
        // cursor, whose x is the width of the text before it.
        int cursorX = x + font.substringWidth(code, 0, codeCursor);
        g.drawLine(cursorX, y + GameCanvas.lineHeight, cursorX + font.charWidth(enteredCode[codeCursor]), y + GameCanvas.lineHeight);
        // The left label pairs with soft left (result 2), the right one, right-aligned by its own
        // width, with soft right (result 1).
        GameCanvas.drawShadowText(g, "\u53d6\u6d88", GameCanvas.viewX + 6, top + 2 * GameCanvas.lineHeight + 6, 230, 230, 255);
        GameCanvas.drawShadowText(g, "\u786e\u5b9a", GameCanvas.viewX + GameCanvas.viewWidth - 6 - font.stringWidth("\u786e\u5b9a"),
                top + 2 * GameCanvas.lineHeight + 6, 230, 230, 255);
        // The result is returned after drawing, so the frame that confirms or cancels still shows
        // the box.
        return result;
    }
}
