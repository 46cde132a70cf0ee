package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class Shot extends Actor {

    /**
     * The image is a horizontal strip of frameCount frames; the reference pixel is the bottom
     * centre.
     */
    public Shot(Image image, int frameCount) {
        super(image, image.getWidth() / frameCount, image.getHeight());
        ((Sprite)this).defineReferencePixel(((Layer)this).getWidth() >> 1, ((Layer)this).getHeight());
        ((Layer)this).setVisible(false);
        super.active = false;
    }

    public static final Shot createShot() {
        Object o = null;
        try {
            Image image;
            return new Shot(image = Image.createImage("/shot.png"), 8);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public void update(long sincelastupdate) {
        switch (super.state) {
        case 1: 
            super.frameTimer += sincelastupdate;
            // Animation advances every 53 ms; the remainder is kept, so frame timing does not
            // drift.
            if (super.frameTimer >= 53L) {
                super.frameTimer %= 53L;
                // Frames 0 to 4 play once, then the animation loops between frames 3 and 4.
                if (((Sprite)this).getFrame() < 4) ((Sprite)this).nextFrame(); else ((Sprite)this).setFrame(3);
            }
            super.timer += sincelastupdate;
            ((Sprite)this).setRefPixelPosition(((Sprite)this).getRefPixelX(), (int)((long)super.startY + -143L * super.timer / 1000L));
            // Goes inactive once fully above the top edge of the screen.
            if (((Layer)this).getY() < -((Layer)this).getHeight()) {
                super.active = false;
                super.timer = 0L;
            }
            break;
        case 9: 
            super.frameTimer += sincelastupdate;
            if (super.frameTimer >= 53L) {
                // The hit animation runs frames 6 and 7, then the shot turns inactive.
                if (((Sprite)this).getFrame() < 7) {
                    super.frameTimer %= 53L;
                    ((Sprite)this).nextFrame();
                } else {
                    super.active = false;
                }
            }
            break;
        }
    }

    public final void launch(int startposx, int startposy) {
        super.x = startposx;
        super.startY = startposy;
        ((Sprite)this).setRefPixelPosition(startposx, startposy);
        setState((byte)1);
    }

    public void setState(byte state) {
        switch (state) {
        case 1:
            ((Sprite)this).setFrame(0);
            super.timer = 0L;
            super.frameTimer = 0L;
            ((Layer)this).setVisible(true);
            super.active = true;
            break;
        case 9:
            super.frameTimer = 0L;
            ((Sprite)this).setFrame(6);
            break;
        case 0:
            super.active = false;
            break;
        }
        super.state = state;
    }

    public final void onEvent(int event) {}

    public int getPoints() {
        return 5;
    }
}
