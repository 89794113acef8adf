/*
 * Checks single rules straight on the game's static classes with the main loop stopped, so no
 * frame changes a value between a call and its assert. The rules are the score from time and
 * errors, the week-to-tier table, bit unpacking, map reading, view clamping, text wrapping, the
 * save layout and unlock codes. Each test sets the fields it reads, so they do not depend on
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the game's classes with its loop stopped. */
public class RulesTest {
    @BeforeClass
    public static void stopTheLoop() {
        Game.start();
        // Stopping the loop and waiting for it keeps the game thread off the statics these tests
        // set.
        StarAc.game.stopLoop();
        Game.awaitLoopStopped();
    }

    @Test
    public void computeScoreRewardsTimeUnderTheLimitAndTapersOvertime() {
        // With a 5000 ms limit: 4000 ms and 2 errors give 2000; 15000 gives 1909 and 55000 gives
        // 1350, where hintFlag is also set; 105000 with 3 errors gives 700, and 1000 with 11
        // errors gives 1200.
        assertEquals(2000, GameCanvas.computeScore(4000, 2, 5000));
        assertFalse(GameCanvas.hintFlag);
        assertEquals(1909, GameCanvas.computeScore(15000, 0, 5000));
        assertFalse(GameCanvas.hintFlag);
        assertEquals(1350, GameCanvas.computeScore(55000, 0, 5000));
        assertTrue(GameCanvas.hintFlag);
        assertEquals(700, GameCanvas.computeScore(105000, 3, 5000));
        assertEquals(1200, GameCanvas.computeScore(1000, 11, 5000));
    }

    static void assertTiers(int week, int a, int b, int c, int d) {
        // The cast fits the byte field; updateTiers then derives all four tiers from it.
        GameCanvas.playerLevel = (byte) week;
        GameCanvas.updateTiers();
        assertArrayEquals("week " + week, new int[] {a, b, c, d},
                new int[] {GameCanvas.vocalTier, GameCanvas.danceTier, GameCanvas.sportsTier, GameCanvas.trainingTier});
    }

    @Test
    public void updateTiersOpensLevelsByWeek() {
        // Week 0 opens nothing (-1 in every tier); week 1 opens vocal, dance and sports at 2 but
        // not training; week 10 gives 7, 7, 7 and 5.
        assertTiers(0, -1, -1, -1, -1);
        assertTiers(1, 2, 2, 2, -1);
        assertTiers(4, 4, 3, 4, 2);
        assertTiers(10, 7, 7, 7, 5);
    }

    @Test
    public void unpackBitsReadsMostSignificantFirstAcrossBytes() {
        TileMap map = new TileMap();
        byte[] out = new byte[3];
        byte[] data = {(byte) 0x03, (byte) 0x80, (byte) 0xff};
        // Bits are read most significant first: 3 bits from bit 6 are the last two bits of 0x03
        // and the top bit of 0x80, 111 = 7 in out[0]; 2 bits from bit 0 give 00 in out[1]; 8 bits
        // from bit 16 are 0xff, -1 as a byte in out[2].
        map.unpackBits(3, 6, data, 0, out);
        map.unpackBits(2, 0, data, 1, out);
        map.unpackBits(8, 16, data, 2, out);
        assertArrayEquals(new byte[] {7, 0, -1}, out);
    }

    @Test
    public void readLevelSkipsEarlierMapsAndPlacesObjects() {
        // readLevel writes into these statics, so they start from known values.
        GameCanvas.gameWorld = new Player2();
        TileMap.tileImages = new Image[17];
        LevelScene.savedTileY = -1;
        LevelScene.bonusTotal = 0;
        // The data holds two maps back to back, so reading map 1 must skip all of map 0's bytes.
        byte[] data = {
            // map 0: 2 by 2, one-bit layers, a player start and a type-1 object
            2, 2, 1, 0, 1, 0, 1, 0, 2, 3, 0, 1, 1,
            // map 1: 3 by 2, ids at one bit, frames at three bits, flags at eight
            3, 2, 1, 0, 3, 0x29, (byte) 0xcb, (byte) 0x80, 8, 0, 1, 0, 30, 0, 31,
            2, 4, 15, 0, 0};
        TileMap map = new TileMap();
        map.reader = new ResourceReader(ObjectIds.dataPath, data.length);
        map.reader.data = data;
        map.readLevel(1);
        assertEquals(3, TileMap.mapColumns);
        assertEquals(2, TileMap.mapRows);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, map.tileLayer);
        assertArrayEquals(new byte[] {0, 1, 0, 30, 0, 31}, map.tileFlags);
        // Two objects are counted but only one is placed: a bonus at cell (1, 1), which also
        // raises bonusTotal to 1.
        assertEquals(2, map.objectTotal);
        assertEquals(1, map.objectCount);
        assertEquals(MapObject.BONUS, map.objects[0].category);
        assertEquals(1, map.objects[0].cellX);
        assertEquals(1, map.objects[0].cellY);
        assertEquals(1, LevelScene.bonusTotal);
        assertArrayEquals(new byte[] {0, 1, -1}, map.parents);
        assertEquals(0, Player2.tileX);
        assertEquals(0, Player2.tileY);
        // readLevel drops its reader when it is done.
        assertNull(map.reader);

        // Reading map 0 from the start of the same data gives a single prop and the player at (1,
        // 1).
        map = new TileMap();
        map.reader = new ResourceReader(ObjectIds.dataPath, data.length);
        map.reader.data = data;
        map.readLevel(0);
        assertEquals(1, map.objectTotal);
        assertEquals(MapObject.PROP, map.objects[0].category);
        assertEquals(1, Player2.tileX);
        assertEquals(1, Player2.tileY);
    }

    @Test
    public void viewClampScrollsWideMapsAndCentresNarrowOnes() {
        GameCanvas.viewWidth = 176;
        GameCanvas.viewHeight = 160;
        TileMap map = new TileMap();
        TileMap.mapColumns = 13;
        TileMap.mapRows = 5;
        // Scroll positions are 16.16 fixed point. The 13 columns are wider than 176 px, so scrollX
        // is held between -136 and 0; the 5 rows are shorter than 160 px, so scrollY is set to 20,
        // centring the map.
        map.updateBounds();
        TileMap.scrollX = 10 << 16;
        TileMap.scrollY = -50 << 16;
        map.clampView();
        assertEquals(0, TileMap.scrollX);
        assertEquals(20 << 16, TileMap.scrollY);
        TileMap.scrollX = -200 << 16;
        map.clampView();
        assertEquals(-136 << 16, TileMap.scrollX);
    }

    @Test
    public void wrapTextBreaksAtEqualsSignsAndByWidth() {
        // Each '=' ends a line, so '==' makes an empty line and the trailing '=' adds none; at the
        // width of "abc" the text breaks every three characters.
        assertArrayEquals(new String[] {"ab", "", "cd"}, ObjectIds.wrapText("ab==cd=", 1000, ObjectIds.font));
        int width = ObjectIds.font.stringWidth("abc");
        assertArrayEquals(new String[] {"abc", "def", "g"}, ObjectIds.wrapText("abcdefg", width, ObjectIds.font));
    }

    @Test
    public void saveLayoutRoundTrips() {
        // Sets every saved field to a non-default value; writeSave puts the score as an int at
        // offset 0 and the week at byte 4.
        GameCanvas.score = 123456;
        GameCanvas.skillScores[29] = 2200;
        GameCanvas.playerLevel = 7;
        GameCanvas.selectedChar = 4;
        GameCanvas.retries = 3;
        GameCanvas.passes = 5;
        GameCanvas.musicEnabled = true;
        GameCanvas.unlockFlags = 0x1234;
        GameCanvas.writeSave();
        assertEquals(123456, ObjectIds.readInt(ObjectIds.saveData, 0));
        assertEquals(7, ObjectIds.saveData[4]);
        GameCanvas.score = 0;
        GameCanvas.skillScores[29] = 0;
        GameCanvas.playerLevel = 0;
        GameCanvas.selectedChar = 0;
        GameCanvas.retries = 0;
        GameCanvas.passes = 0;
        GameCanvas.musicEnabled = false;
        GameCanvas.unlockFlags = 0;
        // Clearing the fields first shows that loadSaveFile restores each one from saveData; it
        // also sets playerName from the selected character 4.
        GameCanvas.loadSaveFile();
        assertEquals(123456, GameCanvas.score);
        assertEquals(2200, GameCanvas.skillScores[29]);
        assertEquals(7, GameCanvas.playerLevel);
        assertEquals(4, GameCanvas.selectedChar);
        assertEquals(3, GameCanvas.retries);
        assertEquals(5, GameCanvas.passes);
        assertTrue(GameCanvas.musicEnabled);
        assertEquals(0x1234, GameCanvas.unlockFlags);
        assertEquals("\u53ef\u4e50", GameCanvas.playerName);
    }

    @Test
    public void applyCodeRejectsAMistypedCodeAndThePlaceholder() {
        GameCanvas.playerLevel = 1;
        GameCanvas.unlockFlags = 5;
        // A mistyped code returns -1 and leaves unlockFlags at 5; the second code returns -2 and
        // the week stays 1.
        assertEquals(-1, GameCanvas.applyCode("1234-5678-9012".toCharArray(), true));
        assertEquals(5, GameCanvas.unlockFlags);
        assertEquals(-2, GameCanvas.applyCode("0000-0000-0000".toCharArray(), true));
        assertEquals(1, GameCanvas.playerLevel);
    }
}
