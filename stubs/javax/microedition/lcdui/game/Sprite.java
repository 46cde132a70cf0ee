/*
 * Stand-in for MIDP 2.0's Sprite, written from the specification and the game's calls. It replaces
 * the emulator's own class, whose pixel-level collision reads frames past the first outside the
 * image and throws. Only the members the game calls are here, and only the transforms it uses:
 * none (0) and the mirror (2).
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;

    private final Image image;
    private final int columns;
    private final int frameCount;
    private int frame = 0;
    private int refX = 0;
    private int refY = 0;
    private boolean mirrored = false;

    /**
     * Cuts the image into frames of the given size, numbered left to right and then top to bottom.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        if (image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException();
        }
        this.image = image;
        columns = image.getWidth() / frameWidth;
        frameCount = columns * (image.getHeight() / frameHeight);
    }

    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    /**
     * Horizontal offset of the reference pixel from the left edge, as the current transform shows
     * the frame.
     */
    private int shownRefX() {
        return mirrored ? getWidth() - 1 - refX : refX;
    }

    public int getRefPixelX() {
        return getX() + shownRefX();
    }

    public int getRefPixelY() {
        return getY() + refY;
    }

    public void setRefPixelPosition(int x, int y) {
        setPosition(x - shownRefX(), y - refY);
    }

    public final int getFrame() {
        return frame;
    }

    public void setFrame(int index) {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException();
        }
        frame = index;
    }

    public void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    public void prevFrame() {
        frame = (frame + frameCount - 1) % frameCount;
    }

    /**
     * The reference pixel keeps its place on screen while the frame is mirrored around it.
     */
    public void setTransform(int transform) {
        if (transform != TRANS_NONE && transform != TRANS_MIRROR) {
            throw new IllegalArgumentException();
        }
        int x = getRefPixelX(), y = getRefPixelY();
        mirrored = transform == TRANS_MIRROR;
        setRefPixelPosition(x, y);
    }

    /**
     * Both sprites must be visible and their frames overlap; at pixel level some pixel of the
     * overlap must also be opaque in both.
     */
    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!isVisible() || !other.isVisible()) {
            return false;
        }
        int x = getX(), y = getY(), otherX = other.getX(), otherY = other.getY();
        int left = Math.max(x, otherX);
        int top = Math.max(y, otherY);
        int right = Math.min(x + getWidth(), otherX + other.getWidth());
        int bottom = Math.min(y + getHeight(), otherY + other.getHeight());
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }

        int[] mine = framePixels();
        int[] others = other.framePixels();
        for (int row = top; row < bottom; row++) {
            for (int column = left; column < right; column++) {
                if (isOpaque(mine, column - x, row - y) && other.isOpaque(others, column - otherX, row - otherY)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int[] framePixels() {
        int[] pixels = new int[getWidth() * getHeight()];
        image.getRGB(pixels, 0, getWidth(), (frame % columns) * getWidth(), (frame / columns) * getHeight(),
                getWidth(), getHeight());
        return pixels;
    }

    /**
     * Looks up the frame pixel shown at the given place inside the sprite.
     */
    private boolean isOpaque(int[] pixels, int column, int row) {
        if (mirrored) {
            column = getWidth() - 1 - column;
        }
        return (pixels[row * getWidth() + column] >>> 24) != 0;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, (frame % columns) * getWidth(), (frame / columns) * getHeight(), getWidth(),
                    getHeight(), mirrored ? TRANS_MIRROR : TRANS_NONE, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
