/*
 * Cuts a sheet image into a grid of equal frames and draws one frame at a time, plain, mirrored or
 * turned 90 degrees. The constructor loads the sheet and derives the grid. setFrame turns a frame
 * number into that frame's top-left pixel in the sheet (drawX, drawY). paint draws that rectangle
 * at originX, originY in the style chosen by mode. MapObject calls the three static draw helpers
 * directly with its own source rectangles.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {
    public Image image;

    public int originX;
    public int originY;

    public int frameWidth;
    public int frameHeight;

    public int frameCount;
    public int frame;

    public int mode;
    public int drawX, drawY;
    public int offsetX, offsetY;
    public int columns, rows;

    public int imageWidth, imageHeight;

    /**
     * A non-null imagePath replaces resourceIndex with the index GameCanvas finds for it. An
     * IOException is swallowed, which leaves image null and the grid fields at zero.
     */
    public AnimatedSprite(String imagePath, int resourceIndex, int animWidth, int animHeight){
        try{
            if (imagePath != null) {
                resourceIndex = GameCanvas.findIndex(imagePath);
            }
            frameWidth = animWidth;
            frameHeight = animHeight;

            image = GameCanvas.loadImage(resourceIndex);

            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            // Integer division drops partial frames. A 100x48 sheet with 24x24 frames gives 4
            // columns, 2 rows and 8 frames, and its last 4 pixel columns are never drawn.
            columns = imageWidth / frameWidth;
            rows = imageHeight / frameHeight;
            frameCount = columns * rows;

            offsetX = 0;
            offsetY = 0;

            setFrame(0);            
        }catch(IOException iOException){
        } 
    }

    public final void dispose(){
        image = null;
    }

    /**
     * Out-of-range numbers, negatives included, fall back to frame 0. Frames run row by row: with
     * 4 columns and 24-pixel frames, frame 5 gives drawX = offsetX + 24 and drawY = offsetY + 24.
     */
    public final void setFrame(int f){
        if (f < frameCount && f >= 0)
            frame = f;
        else
            frame = 0;

        drawX = offsetX + frame % columns * frameWidth;
        drawY = offsetY + frame / columns * frameHeight;
    }


    public final void paint(Graphics g){
        switch(mode){
            case 0:
                drawClipped(g, image, originX, originY, drawX, drawY, 
                            frameWidth, frameHeight);
                break;
            case 1:
                drawFlipped(g, image, originX, originY, drawX, drawY, 
                            frameWidth, frameHeight);
                break;
            case 2:
                drawRotated(g, image, originX, originY, drawX, drawY, 
                            frameWidth, frameHeight);
                break;
            default:
                break;
        }
    }

    public static final void drawClipped(Graphics graphics, Image src, 
            int destX, int destY, int srcX, int srcY, int frameWidth, 
            int frameHeight) {
        int clipXold = graphics.getClipX();
        int clipYold = graphics.getClipY();
        int clipWidthold = graphics.getClipWidth();
        int clipHeightold = graphics.getClipHeight();

        // The clip shows one frame, and the whole sheet is drawn shifted back by the source
        // position so the wanted frame lands at destX, destY. For example, source (24, 24) drawn
        // at (10, 10) places the sheet at (-14, -14).
        graphics.setClip(destX, destY, frameWidth, frameHeight);
        graphics.drawImage(src, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipXold, clipYold, clipWidthold, clipHeightold);
    }

    public static final void drawFlipped(Graphics graphics, Image src, 
            int destX, int destY, int srcX, int srcY, int frameWidth, 
            int frameHeight) {
        int clipXold = graphics.getClipX();
        int clipYold = graphics.getClipY();
        int clipWidthold = graphics.getClipWidth();
        int clipHeightold = graphics.getClipHeight();

        graphics.drawRegion(src, srcX, srcY, frameWidth, frameHeight, 
                     Sprite.TRANS_MIRROR, destX, destY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipXold, clipYold, clipWidthold, clipHeightold);
    }

    public static final void drawRotated(Graphics graphics, Image src, 
            int destX, int destY, int srcX, int srcY, int frameWidth, 
            int frameHeight) {
        int clipXold = graphics.getClipX();
        int clipYold = graphics.getClipY();
        int clipWidthold = graphics.getClipWidth();
        int clipHeightold = graphics.getClipHeight();

        // A 90-degree turn swaps the drawn size, so the clip is frameHeight wide and frameWidth
        // tall.
        graphics.setClip(destX, destY, frameHeight, frameWidth);
        graphics.drawRegion(src, srcX, srcY, frameWidth, frameHeight, 
                     Sprite.TRANS_ROT90, destX, destY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipXold, clipYold, clipWidthold, clipHeightold);
    }
}
