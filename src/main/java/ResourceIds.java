/**
 * Image ids of the four ground tile sheets (24 by 24 frames) that TileMap.load picks by map:
 * set 0 for the castle, 1 for maps 1, 2, 3 and 5, 2 for maps 4 and 12, 3 for maps 6 to 11.
 */
public final class ResourceIds {
    public static final int tileSet0 = 73;
    public static final int tileSet1 = 74;
    public static final int tileSet2 = 75;
    public static final int tileSet3 = 76;
}
