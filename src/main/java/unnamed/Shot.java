/*
 * A projectile sprite that, once launched, rises from its launch point at a fixed speed while
 * animating, and runs a closing frame sequence in state 9. launch stores the start point and
 * enters state 1. update then advances whichever state is current from the elapsed milliseconds
 * passed in. active is cleared when the sprite passes above the top edge or its closing frames
 * end.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Shot extends Actor {

    /**
     * Frames are frameCount equal slices of the image width, with the reference pixel at the
     * bottom centre; a new shot starts hidden and inactive.
     */
    public Shot(Image image, int frameCount) {
        super(image, image.getWidth() / frameCount, image.getHeight());
        defineReferencePixel(getWidth() >> 1, getHeight());
        setVisible(false);
        active = false;
    }

    /**
     * Cuts the image into 8 frames and returns null if it cannot be loaded.
     */
    public static final Shot createShot() {
        try {
            return new Shot(Image.createImage("/shot.png"), 8);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public void update(long sincelastupdate) {
        switch (state) {
        case 1: 
            // At most one frame step per 53 ms, keeping the remainder. After frames 0 to 4, the
            // sprite alternates between frames 3 and 4.
            frameTimer += sincelastupdate;
            if (frameTimer >= 53L) {
                frameTimer %= 53L;
                if (getFrame() < 4) nextFrame(); else setFrame(3);
            }
            timer += sincelastupdate;
            // Rises 143 px per second from startY, so after 500 ms the reference y is startY - 71.
            setRefPixelPosition(getRefPixelX(), (int)(startY - 143 * timer / 1000));
            // Triggers only once the whole sprite is above the top edge; visibility is left as it
            // is.
            if (getY() < -getHeight()) {
                active = false;
                timer = 0L;
            }
            break;
        case 9: 
            frameTimer += sincelastupdate;
            if (frameTimer >= 53L) {
                // Shows frames 6 and 7, then clears active on the first 53 ms tick after reaching
                // frame 7.
                if (getFrame() < 7) {
                    frameTimer %= 53L;
                    nextFrame();
                } else {
                    active = false;
                }
            }
            break;
        }
    }

    public final void launch(int startposx, int startposy) {
        x = startposx;
        startY = startposy;
        setRefPixelPosition(startposx, startposy);
        setState((byte)1);
    }

    /**
     * Any value is stored as the state, but only 0, 1 and 9 change other fields. State 0 clears
     * active and leaves the sprite visible.
     */
    public void setState(byte state) {
        switch (state) {
        case 1:
            setFrame(0);
            timer = 0L;
            frameTimer = 0L;
            setVisible(true);
            active = true;
            break;
        case 9:
            frameTimer = 0L;
            setFrame(6);
            break;
        case 0:
            active = false;
            break;
        }
        this.state = state;
    }

    public final void onEvent(int event) {}

    public int getDamage() {
        return 5;
    }
}
