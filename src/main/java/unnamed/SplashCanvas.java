/*
 * Runs the startup sequence: a scenery backdrop with a timed series of sprite animations, driven
 * by a background thread and skippable by key presses. The first paint reads the screen size into
 * Display2, builds the scenery and calls setState(0), which starts the thread. run then adds
 * capped frame times to elapsed and steps through states 0 to 9 on fixed durations, while
 * keyPressed can jump ahead. paint, setState, keyPressed and each step of run share the object's
 * lock. A key in state 9 ends the loop, after which run frees the resources and calls
 * GameMIDlet.init.
 */
package unnamed;

import core.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashCanvas extends Canvas implements Runnable {
    private static final String[] splashImages = {"/splash/bob.png", "/splash/subtitle.png", "/splash/logo_bob.png", "/splash/nick.png", "/splash/logo_wiz.png", "/splash/logo_nick.png", "/splash/pressione.png"};
    /**
     * cornerOffset places sprite 0's bottom-right corner relative to the screen's bottom-right;
     * endOffset and logoGap shift sprites 2, 3 and 1 within the layout built in state 7.
     */
    private static final short[] cornerOffset = {-5, -5};
    private static final short[] endOffset = {-34, 2};
    private static final short[] logoGap = {3, -6};
    private byte state = -1;
    /**
     * Per sprite index, the start and end of that sprite's current slide.
     */
    private Point[] startPoints = new Point[7];
    private Point[] endPoints = new Point[7];
    private byte currentIndex = -1;
    private Scenery scenery = null;
    private boolean initialized = false;
    /**
     * Milliseconds since the last setState, which resets it to 0.
     */
    private int elapsed = 0;
    private Sprite[] logoSprites = null;
    private Sprite currentSprite = null;
    public boolean animating = false;
    /**
     * Written from the UI callbacks and read by the animation thread outside the lock, hence
     * volatile.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;

    /**
     * Loads all seven sprites hidden, makes sprite 4 current, loads the MidiPlayer players and
     * applies the sound setting. Sprite 0 gets its reference pixel at its bottom-right corner for
     * its corner placement in state 7. Any exception yields null.
     */
    public static final SplashCanvas create() {
        SplashCanvas splash = new SplashCanvas();
        try {
            splash.logoSprites = new Sprite[7];
            for (int i = 0; i < 7; ++i) {
                Image image = Image.createImage(splashImages[i]);
                splash.logoSprites[i] = new Sprite(image, image.getWidth(), image.getHeight());
                splash.logoSprites[i].setVisible(false);
            }
            splash.currentIndex = 4;
            splash.currentSprite = splash.logoSprites[splash.currentIndex];
            MidiPlayer.loadPlayers(GameMIDlet.getMIDlet(), Display2.playerFiles);
            MidiPlayer.setMuted(!Display2.isSoundOn());
            for (int i = 0; i < 7; ++i) {
                splash.startPoints[i] = new Point();
                splash.endPoints[i] = new Point();
            }
            splash.logoSprites[0].defineReferencePixel(splash.logoSprites[0].getWidth(), splash.logoSprites[0].getHeight());
        }
        catch (Exception exception) {
            splash = null;
        }
        return splash;
    }

    private SplashCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Setup happens here rather than in create because the canvas size is read from the canvas
     * itself. If Scenery.create returns null, initialized stays true and state stays -1. Every
     * later paint then takes the default branch and draws nothing, and the thread never starts.
     */
    public final synchronized void paint(Graphics g) {
        setFullScreenMode(true);
        if (!initialized) {
            initialized = true;
            Display2.screenWidth = getWidth();
            Display2.screenHeight = getHeight();
            Display2.groundY = Display2.screenHeight - 38;
            Display2.setVibration(GameMIDlet.vibrate(0));
            // The scenery is twice the screen width.
            scenery = Scenery.create(getWidth() << 1, (byte)0);
            if (scenery == null) return;
            setState((byte)0);
        }
        
        switch (state) {
        case 0:
            scenery.paint(g, 0, 0);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            scenery.paint(g, 0, 0);
            // Skips the current sprite while it is hidden.
            if (!currentSprite.isVisible()) return;
            currentSprite.paint(g);
            break;
        case 7:
        case 8:
        case 9:
            scenery.paint(g, 0, 0);
            logoSprites[0].paint(g);
            logoSprites[2].paint(g);
            logoSprites[1].paint(g);
            logoSprites[3].paint(g);
            // the blinking prompt is only drawn in the last state
            if (state < 9 || !currentSprite.isVisible()) return;
            currentSprite.paint(g);
            break;
        default: 
            return;
        }
    }

    /**
     * Each pass adds the time since the previous pass, capped at 64 ms, so a stall never skips
     * more than 64 ms of animation. While paused, the loop only spins and previousTime is not
     * advanced, so the first pass after resuming is held to that same cap.
     */
    public final void run() {
        long previousTime = System.currentTimeMillis();
        while (running) {
            if (paused) {
                continue;
            }
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - previousTime;
            if (elapsedTime > 64L) {
                elapsedTime = 64L;
            }
            // The step runs under the lock that keyPressed and setState take, so a key press
            // never falls between the clock and the transition it drives.
            synchronized (this) {
                elapsed += elapsedTime;
                switch (state) {
                    
                    case 1: 
                    case 3: 
                    case 4: 
                    case 6: 
                        if (currentSprite != null) {
                            // Linear slide over 742 ms. With start x 240, end x 70 and elapsed
                            // 371, x = 240 + (-170 * 371) / 742 = 155. The last step can take
                            // elapsed past 742 and overshoot slightly; after states 1 and 4, the
                            // next setState snaps the sprite to the centre.
                            currentSprite.setRefPixelPosition(startPoints[currentIndex].x + (endPoints[currentIndex].x - startPoints[currentIndex].x) * elapsed / 742, startPoints[currentIndex].y + (endPoints[currentIndex].y - startPoints[currentIndex].y) * elapsed / 742);
                        }
                        if (elapsed < 742) break;
                        setState((byte)(state + 1));
                        break;
                    case 2: 
                    case 5: 
                        // Holds the centred sprite for 2231 ms.
                        if (elapsed < 2231) break;
                        setState((byte)(state + 1));
                        break;
                    case 7: 
                        for (int i = 0; i <= 3; ++i) {
                            logoSprites[i].setRefPixelPosition(startPoints[i].x + (endPoints[i].x - startPoints[i].x) * elapsed / 742, startPoints[i].y + (endPoints[i].y - startPoints[i].y) * elapsed / 742);
                        }
                        if (elapsed < 742) break;
                        setState((byte)(state + 1));
                        break;
                    case 8: 
                        if (elapsed < 1115) break;
                        setState((byte)(state + 1));
                        break;
                    case 9: 
                        // Toggles the prompt every 431 ms, keeping the remainder. Because create
                        // left it hidden, it first appears 431 ms after state 9 begins.
                        if (elapsed >= 431) {
                            elapsed %= 431;
                            currentSprite.setVisible(!currentSprite.isVisible());
                        }
                        break;
                    default: 
                        setState((byte)0);
                        break;
                    case 0: 
                        if (elapsed < 742) break;
                        setState((byte)1);
                }
            }
            previousTime = currentTime;
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
        }
        // Once the loop ends, this thread drops the sprites, points and scenery and hands control
        // to GameMIDlet.init.
        release();
        GameMIDlet.init();
    }

    /**
     * Every transition resets elapsed so each state times itself from its own start. Since
     * subtraction binds before the shift, (a - b) >> 1 centres a sprite: a screen 176 wide and a
     * sprite 100 wide give x 38.
     */
    private final synchronized void setState(byte state) {
        this.state = state;
        elapsed = 0;
        switch (state) {
        case 0: 
            // running is set before start so the new thread's loop does not exit at once.
            Thread thread = new Thread(this);
            running = true;
            thread.start();
            break;
        case 1: 
            MidiPlayer.play((byte)0, 1);
            animating = true;
            currentIndex = 4;
            currentSprite = logoSprites[currentIndex];
            // Sprite 4 slides from just past the right edge to the centre, vertically centred
            // throughout.
            startPoints[currentIndex].setPosition(Display2.screenWidth, Display2.screenHeight - currentSprite.getHeight() >> 1);
            endPoints[currentIndex].setPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            currentSprite.setVisible(true);
            currentSprite.setRefPixelPosition(startPoints[currentIndex].x, startPoints[currentIndex].y);
            break;
        case 2: 
            // Snaps the sprite to the centre, which also finishes a slide cut short by a key.
            currentSprite.setRefPixelPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            currentSprite.setVisible(true);
            break;
        case 3: 
            startPoints[currentIndex].setPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            // Slides from the centre until it is fully off the left edge.
            endPoints[currentIndex].setPosition(-currentSprite.getWidth(), Display2.screenHeight - currentSprite.getHeight() >> 1);
            break;
        case 4: 
            currentSprite.setVisible(false);
            currentIndex = 5;
            currentSprite = logoSprites[currentIndex];
            // Sprite 4 is hidden, and sprite 5 slides in from just past the left edge.
            startPoints[currentIndex].setPosition(-currentSprite.getWidth(), Display2.screenHeight - currentSprite.getHeight() >> 1);
            endPoints[currentIndex].setPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            currentSprite.setVisible(true);
            currentSprite.setRefPixelPosition(startPoints[currentIndex].x, startPoints[currentIndex].y);
            break;
        case 5: 
            currentSprite.setRefPixelPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            currentSprite.setVisible(true);
            break;
        case 6: 
            startPoints[currentIndex].setPosition(Display2.screenWidth - currentSprite.getWidth() >> 1, Display2.screenHeight - currentSprite.getHeight() >> 1);
            // Slides out past the right edge; states 7 to 9 do not draw this sprite.
            endPoints[currentIndex].setPosition(Display2.screenWidth, Display2.screenHeight - currentSprite.getHeight() >> 1);
            break;
        case 7: 
            currentSprite = logoSprites[0];
            // Sprite 0's bottom-right corner ends 5 px inside the screen's bottom-right and starts
            // one sprite width further right, so it slides in horizontally.
            endPoints[0].setPosition(Display2.screenWidth + cornerOffset[0], Display2.screenHeight + cornerOffset[1]);
            startPoints[0].setPosition(endPoints[0].x + currentSprite.getWidth(), endPoints[0].y);
            currentSprite.setRefPixelPosition(startPoints[0].x, startPoints[0].y);
            currentSprite.setVisible(true);
            // x centres a block 34 px wider than sprite 2, and y is 7 plus 24% of the height above
            // 110. On a 176 x 208 screen with sprite 2 100 px wide, x = (176 - 134) >> 1 = 21 and
            // y = 7 + 98 * 24 / 100 = 30.
            int x = Display2.screenWidth - (logoSprites[2].getWidth() - endOffset[0]) >> 1;
            int y = 7 + (Display2.screenHeight - 110) * 24 / 100;
            currentSprite = logoSprites[2];
            // Sprite 2 ends 34 px right of x and drops in from just above the top edge.
            endPoints[2].setPosition(x - endOffset[0], y);
            startPoints[2].setPosition(endPoints[2].x, -currentSprite.getHeight());
            currentSprite.setRefPixelPosition(startPoints[2].x, startPoints[2].y);
            currentSprite.setVisible(true);
            
            currentSprite = logoSprites[1];
            // Sprite 1 ends 3 px right of x, overlapping sprite 2's bottom by 6 px, and enters
            // from the left at that height.
            endPoints[1].setPosition(x + logoGap[0], y + logoSprites[2].getHeight() + logoGap[1]);
            startPoints[1].setPosition(-currentSprite.getWidth(), endPoints[1].y);
            currentSprite.setRefPixelPosition(startPoints[1].x, startPoints[1].y);
            currentSprite.setVisible(true);
            
            currentSprite = logoSprites[3];
            // Sprite 3 ends at x, 2 px below y, and starts off the left edge at mid-screen height.
            endPoints[3].setPosition(x, y + endOffset[1]);
            startPoints[3].setPosition(-currentSprite.getWidth(), Display2.screenHeight >> 1);
            currentSprite.setRefPixelPosition(startPoints[3].x, startPoints[3].y);
            currentSprite.setVisible(true);
            break;
        case 8: 
            // Snaps all four sprites to their end points, finishing a slide that overshot or was
            // skipped by a key.
            for (int i = 0; i <= 3; ++i) {
                logoSprites[i].setRefPixelPosition(endPoints[i].x, endPoints[i].y);
            }
            break;
        case 9: 
            currentSprite = logoSprites[6];
            // The prompt's reference pixel becomes its bottom centre, placed at mid-width 12 px
            // above the bottom; its visibility is left to state 9's blinking.
            currentSprite.defineReferencePixel(currentSprite.getWidth() >> 1, currentSprite.getHeight());
            currentSprite.setRefPixelPosition(Display2.screenWidth >> 1, Display2.screenHeight - 12);
        }
    }

    /**
     * Ignored until the first paint has run and while the canvas is hidden; states 0, 2, 5 and 8
     * also ignore keys. Cases 3 and 6 fall through, so one key runs two transitions. From 3 it
     * passes through 4 to 5, showing sprite 5 already centred; from 6 it passes through 7 to 8,
     * setting the final layout at once.
     */
    public final synchronized void keyPressed(int key) {
        if (!isShown() || !initialized) return;
        paused = false;
        switch (state) {
        case 1: 
            if (animating) {
                setState((byte)2);
            }
            return;
        case 2: 
        case 5: 
            return;
        case 3: 
            setState((byte)4);
        case 4: 
            setState((byte)5);
            return;
        case 6: 
            setState((byte)7);
        case 7: 
            setState((byte)8);
            return;
        case 8: 
            return;
        case 9: 
            // Only ends the loop; run itself does the cleanup afterwards.
            running = false;
            return;
        }
    }

    /**
     * Sets state 10, for which paint draws nothing and hideNotify no longer stops music, then
     * drops the references for collection.
     */
    private final void release() {
        setState((byte)10);
        if (startPoints != null) {
            for (int i = 0; i < startPoints.length; ++i) {
                startPoints[i] = null;
            }
            startPoints = null;
        }
        if (endPoints != null) {
            for (int i = 0; i < endPoints.length; ++i) {
                endPoints[i] = null;
            }
            endPoints = null;
        }
        if (logoSprites != null) {
            for (int i = 0; i < logoSprites.length; ++i) {
                logoSprites[i] = null;
            }
            logoSprites = null;
        }
        scenery = null;
        currentSprite = null;
        System.gc();
    }

    /**
     * Pausing stops run from advancing the animation.
     */
    public final void hideNotify() {
        paused = true;
        if (state != 10) {
            MidiPlayer.stopAll();
        }
    }

    /**
     * The 64 ms cap in run absorbs the time spent hidden.
     */
    public final void showNotify() {
        paused = false;
    }
}
