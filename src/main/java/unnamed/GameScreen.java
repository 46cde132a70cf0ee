/*
 * Runs the in-game canvas. A loading routine builds every sprite and image while it advances a
 * gauge. A thread started in showNotify then loops through a state machine (intro banner, play,
 * pause menu sliding in and out, paused, game over, level change) and repaints after each step.
 * Key events arrive on the UI thread: they drive the player or the pause menu, or are kept in
 * pendingKey, which the loop replays every playing frame until release. Score, combo, lives, spawn
 * countdown and camera offset live here and are read by paint. When the loop ends the score goes
 * to GameMIDlet, dispose releases everything and the screen switches away.
 */
package unnamed;

import core.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Each row pairs one character of the font string given to BitmapFont in create with a number;
     * the table is passed to BitmapFont unchanged.
     */
    private static final char[][] glyphWidths = {
            { '0', 9 }, { '1', 6 }, { '2', 9 }, { '3', 9 }, { '4', 9 }, { '5', 9 }, { '6', 9 },
            { '7', 9 }, { '8', 9 }, { '9', 9 }, { 'a', 9 }, { 'c', 9 }, { 'd', 9 }, { 'e', 9 },
            { 'i', 5 }, { 'l', 9 }, { 'm', 10 }, { 'n', 9 }, { 'o', 9 }, { 'p', 9 }, { 'r', 9 },
            { 's', 9 }, { 't', 9 }, { 'u', 9 }, { 'v', 10 }, { 'x', 9 }, { '\u00ed', 6 }
    };

    /**
     * Index 0 and 1 are the two images of each toggle entry; updateMenu picks index 1 when the
     * setting is on.
     */
    private static final String[] soundIcons = { "/ligar_som.png", "/desl_som.png" };
    private static final String[] vibraIcons = { "/ligar_vibra.png", "/desl_vibra.png" };

    /**
     * Static so getLevelWidth can read it without an instance; startLevel sets it, and it bounds
     * both the camera and the player's maximum x.
     */
    private static int levelWidth = 180;

    /**
     * Starts at -1, which matches no case in run, paint or keyPressed, until startLevel switches
     * to STATE_INTRO; afterwards only setState writes it.
     */
    private byte  state            = -1;
    public int    levelIndex       = 0;
    public Player2 player           = null;
    /**
     * Key code (KEY_NUM4, KEY_NUM5, KEY_NUM6 or KEY_NUM8) that run feeds back into keyPressed on
     * every STATE_PLAYING frame, giving auto-repeat while a key is held; keyReleased, hideNotify,
     * startLevel and the level-change state reset it to 0.
     */
    public int    pendingKey       = 0;
    /**
     * Set per level by startLevel; loseLife moves to STATE_LEVEL_CHANGE when it reaches 0.
     */
    public short  lives            = 5;

    private static final byte STATE_INTRO       = 0;
    private static final byte STATE_PLAYING     = 1;
    private static final byte STATE_MENU_SLIDE  = 2;
    private static final byte STATE_MENU_RETRACT = 3;
    private static final byte STATE_PAUSED      = 4;
    private static final byte STATE_GAME_OVER   = 5;
    private static final byte STATE_LEVEL_CHANGE = 6;

    private static final int SLIDE_DURATION = 864;  // menu slide animation time ms
    /**
     * Milliseconds the intro banner stays up, and also the wait in STATE_LEVEL_CHANGE before the
     * next level starts.
     */
    private static final int LEVEL_CHANGE_TIME = 2300;

    private boolean      running           = false;
    private Thread       loopThread        = null;
    private long         lastFrameTime     = System.currentTimeMillis();

    private Scenery      scene             = null;
    /**
     * Horizontal draw offset, clamped by updateCamera to between screenWidth - levelWidth and 0;
     * the initial half-screen value lasts only until create calls updateCamera.
     */
    private int          cameraX           = Display2.screenWidth >> 1;
    private Sprite       pauseTitle        = null;
    private String       levelLabel        = Display2.levelPrefix + (levelIndex + 1);

    private int          score             = 0;
    /**
     * Points held back for the running combo; when comboTimer expires run multiplies them by
     * comboCount into score, and updateScore(true) does the same at once.
     */
    private int          pendingPoints     = 0;
    /**
     * Value shown on screen; it climbs by 1 per playing frame until it equals score, so a jump of
     * 150 points takes 150 frames to count up.
     */
    private int          displayScore      = 0;
    private String       scoreText         = String.valueOf(score);
    /**
     * Milliseconds left before the combo is banked; onComboHit sets 2500, and comboText is drawn
     * only while this is positive and pendingPoints is above 0.
     */
    private int          comboTimer        = 0;
    private byte         comboCount        = 0;
    private String       comboText         = null;

    private BitmapFont   font              = null;

    private Image        gameOverImage     = null;

    private Image        itemBar           = null;
    private Sprite       bobFace           = null;
    private Image        bobBar            = null;
    private Image        itemImage         = null;
    /**
     * RGB of the health bar fill, recomputed by updateBobFace; starts green.
     */
    private int[]        barColor          = { 0x00, 0xFF, 0x00 };
    private int          barHeight         = 15;

    /**
     * In the slide states, milliseconds along the popup curve, counted up from 0 when opening and
     * down from SLIDE_DURATION when closing; in STATE_PAUSED it restarts at 0 and paces the
     * patrickSprite idle loop.
     */
    private int          stateTimer        = 0;
    /**
     * Top edge of the popup in screen pixels, negative while it is above the screen; every menu
     * sprite's y is measured from it.
     */
    private int          menuOffsetY       = 0;
    private Image        popupImage        = null;
    private Sprite       pauseIcon         = null;
    /**
     * Slot 0 continue, slot 1 the sprite picked from soundToggles, slot 2 the one from
     * vibraToggles, slot 3 exit; slots 1 and 2 stay null until updateMenu first runs in create.
     */
    private Sprite[]     menuItems         = new Sprite[4];
    private Sprite[]     soundToggles      = new Sprite[2];
    private Sprite[]     vibraToggles      = new Sprite[2];
    private Sprite       cursor            = null;
    private byte         menuIndex         = 0;
    private Sprite       patrickSprite     = null;
    /**
     * Milliseconds since the last patrickSprite frame step; together with animForward it
     * ping-pongs the frame between 1 and 4, one step per 89 ms.
     */
    private int          animTimer         = 0;
    private boolean      animForward       = true;
    /**
     * Coefficients of menuOffsetY = base + slideAccel*t*t/1000000 + slideSpeed*t/1000, computed
     * once in create from the popup and patrickSprite heights.
     */
    private int          slideAccel        = 0;
    private int          slideSpeed        = 0;

    /**
     * Set by the three menu states and cleared by STATE_PLAYING, STATE_LEVEL_CHANGE and
     * STATE_GAME_OVER; a playing frame that still finds it set restarts the slide.
     */
    private boolean      transitionPending = false;
    /**
     * Milliseconds since the last accepted setState; drives the intro timeout, the level-change
     * wait and the 2000 ms key lock on the game-over screen.
     */
    private int          stateElapsed      = 0;

    private BulletManager[] playerBullets  = null;
    /**
     * Counts accepted bonuses down to the next PowerUp.spawn; reloaded by tickSpawn and never
     * above 20.
     */
    private byte         spawnCountdown    = 8;

    /**
     * True when the app property read in the constructor contains "true"; paint then shifts every
     * sprite by cameraX instead of calling Graphics.translate.
     */
    private final boolean siemensTranslateBug;
    private boolean      keysEnabled       = true;
    /**
     * Last key that arrived while paint had key handling off; only one is kept, and
     * setKeysEnabled(true) replays it.
     */
    private int          queuedKey         = 0;

    /**
     * Private, so instances come only from create; the flag is final, so the property is read once
     * here, and a missing property leaves it false.
     */
    private GameScreen() {
        setFullScreenMode(true);
        String prop = GameMIDlet.getMIDlet().getAppProperty("SIEMENS_TRANSLATE_BUG");
        siemensTranslateBug = (prop != null && prop.indexOf("true") >= 0);
    }

    /**
     * Builds a game in a fixed order while loadingGauge steps from 3 to 100: font and HUD images,
     * the player, one BulletManager wired in as the player's shots, shot and power-up resources,
     * level 0, the pause menu sprites and the slide curve. Any failed image load, a null
     * BulletManager or a false init result throws. So does a game index that no longer equals
     * loadIndex at any checkpoint. The catch disposes the half-built game and returns null.
     */
    public static final GameScreen create(Gauge loadingGauge, int loadIndex) {
        GameScreen game = new GameScreen();
        try {
            MidiPlayer.stopAll();
            // Registered with Actor before Player2 and the other actors are created; dispose
            // clears it again.
            Actor.setGame(game);
            loadingGauge.setValue(3);

            Image numbersImg = Image.createImage("/font_numbers.png");
            // Only the characters in this string can be drawn by the HUD font; the score and combo
            // text use only its digits and 'x'.
            game.font = new BitmapFont(numbersImg, "0123456789acdeilmnoprstuvx\u00ed", false, 6, 0, glyphWidths, null, null, 0);
            loadingGauge.setValue(7);

            // Checkpoint repeated through the load: if GameMIDlet.getGameIndex() no longer equals
            // loadIndex, the load aborts through the catch below.
            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            game.bobBar = Image.createImage("/bar_bob.png");
            game.itemBar = Image.createImage("/bar_item.png");
            loadingGauge.setValue(10);

            Image bobFaceImg = Image.createImage("/cara_bob.png");
            // Four equal frames side by side; updateBobFace picks frame 0 to 3 from health.
            game.bobFace = new Sprite(bobFaceImg, bobFaceImg.getWidth() / 4, bobFaceImg.getHeight());
            game.bobFace.setPosition(16, 5);
            loadingGauge.setValue(15);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            game.player = Player2.create();
            loadingGauge.setValue(30);

            // Exactly one BulletManager; every loop over playerBullets in paint, run and startLevel
            // handles this single slot.
            game.playerBullets = new BulletManager[1];
            game.playerBullets[0] = BulletManager.create();
            if (game.playerBullets[0] == null) {
                throw new Exception();
            }

            game.player.shots = game.playerBullets[0];

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }
            loadingGauge.setValue(33);

            game.gameOverImage = Image.createImage("/gameover.png");
            if (game.gameOverImage == null) {
                throw new Exception();
            }
            loadingGauge.setValue(38);

            if (!EnemyShot.init()) {
                throw new Exception();
            }
            loadingGauge.setValue(42);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            if (!PowerUp.load()) {
                throw new Exception();
            }
            loadingGauge.setValue(47);

            // Needs player, playerBullets and bobFace already built, since startLevel resets them
            // and calls updateBobFace.
            if (!game.startLevel(game.levelIndex)) {
                throw new Exception();
            }
            loadingGauge.setValue(75);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            Image pauseTitleImg = Image.createImage("/pausa.png");
            game.pauseTitle = new Sprite(pauseTitleImg, pauseTitleImg.getWidth(), pauseTitleImg.getHeight());
            // Reference pixel at the bottom-left corner, so the title sits 3 pixels in from the
            // screen's bottom-left.
            game.pauseTitle.defineReferencePixel(0, pauseTitleImg.getHeight());
            game.pauseTitle.setRefPixelPosition(3, Display2.screenHeight - 3);
            loadingGauge.setValue(78);

            game.popupImage = Image.createImage("/pop_up_pause.png");
            loadingGauge.setValue(81);

            Image pauseIconImg = Image.createImage("/pause.png");
            game.pauseIcon = new Sprite(pauseIconImg, pauseIconImg.getWidth(), pauseIconImg.getHeight());
            game.pauseIcon.defineReferencePixel(game.pauseIcon.getWidth() >> 1, 0);
            // A y of -1000 keeps the sprite off screen until updatePopup places it relative to
            // menuOffsetY.
            game.pauseIcon.setRefPixelPosition(Display2.screenWidth >> 1, -1000);
            loadingGauge.setValue(84);

            Image continueImg = Image.createImage("/continue.png");
            // Half-width frames: updateMenu shows frame 0 for the selected entry and frame 1
            // otherwise.
            game.menuItems[0] = new Sprite(continueImg, continueImg.getWidth() >> 1, continueImg.getHeight());
            game.menuItems[0].defineReferencePixel(game.menuItems[0].getWidth() >> 1, game.menuItems[0].getHeight() >> 1);
            game.menuItems[0].setRefPixelPosition(Display2.screenWidth >> 1, -1000);
            loadingGauge.setValue(87);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            Image exitImg = Image.createImage("/exit.png");
            game.menuItems[3] = new Sprite(exitImg, exitImg.getWidth() >> 1, exitImg.getHeight());
            game.menuItems[3].defineReferencePixel(game.menuItems[3].getWidth() >> 1, game.menuItems[3].getHeight() >> 1);
            game.menuItems[3].setRefPixelPosition(Display2.screenWidth >> 1, -1000);
            loadingGauge.setValue(89);

            Image cursorImg = Image.createImage("/cursor_pause.png");
            game.cursor = new Sprite(cursorImg, cursorImg.getWidth() >> 1, cursorImg.getHeight());
            game.cursor.defineReferencePixel(game.cursor.getWidth() >> 1, game.cursor.getHeight() >> 1);
            game.cursor.setRefPixelPosition(Display2.screenWidth >> 1, -1000);
            loadingGauge.setValue(91);

            // When MidiPlayer has nothing loaded, both sound sprites are hidden, and the menu
            // layout and navigation skip the entry.
            for (int i = 0; i < game.soundToggles.length; i++) {
                Image toggleImg = Image.createImage(soundIcons[i]);
                game.soundToggles[i] = new Sprite(toggleImg, toggleImg.getWidth() >> 1, toggleImg.getHeight());
                game.soundToggles[i].defineReferencePixel(game.soundToggles[i].getWidth() >> 1, game.soundToggles[i].getHeight() >> 1);
                game.soundToggles[i].setRefPixelPosition(Display2.screenWidth >> 1, -1000);
                if (!MidiPlayer.isLoaded()) {
                    game.soundToggles[i].setVisible(false);
                }
            }

            // Same build as the sound toggles; hidden, and skipped by the menu, when Display2
            // reports no vibration support.
            for (int i = 0; i < game.vibraToggles.length; i++) {
                Image vibraImg = Image.createImage(vibraIcons[i]);
                game.vibraToggles[i] = new Sprite(vibraImg, vibraImg.getWidth() >> 1, vibraImg.getHeight());
                game.vibraToggles[i].defineReferencePixel(game.vibraToggles[i].getWidth() >> 1, game.vibraToggles[i].getHeight() >> 1);
                game.vibraToggles[i].setRefPixelPosition(Display2.screenWidth >> 1, -1000);
                if (!Display2.hasVibration()) {
                    game.vibraToggles[i].setVisible(false);
                }
            }

            // Fills menuItems slots 1 and 2 and places the cursor, so every menu sprite must exist
            // before this call.
            game.updateMenu();
            loadingGauge.setValue(95);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            Image patrickImg = Image.createImage("/patrick_pause.png");
            // Five frames: frame 0 while sliding, then 1 to 4 in the STATE_PAUSED idle loop.
            game.patrickSprite = new Sprite(patrickImg, patrickImg.getWidth() / 5, patrickImg.getHeight());
            game.patrickSprite.defineReferencePixel(game.patrickSprite.getWidth() >> 1, 0);
            game.patrickSprite.setRefPixelPosition(Display2.screenWidth >> 1, -1000);
            loadingGauge.setValue(98);

            // popup offset follows a parabola that peaks at 640 ms
            game.slideAccel = -(game.popupImage.getHeight() + game.patrickSprite.getHeight()) * 1000000 / 409600;
            // With H the popup plus patrickSprite height, the offset is -H + slideAccel*(t*t -
            // 1280*t)/1000000, which is zero at 640 ms. For H = 200: slideAccel = -488 and
            // slideSpeed = 624. The offset is then -200 at 0 ms, 0 at 640 ms and -25 at the 864 ms
            // SLIDE_DURATION, so the popup overshoots and settles back.
            game.slideSpeed = -2 * game.slideAccel * 640 / 1000;

            // Needs scene, which startLevel created above.
            game.updateCamera();
            loadingGauge.setValue(100);

            if (loadIndex != GameMIDlet.getGameIndex()) {
                throw new Exception();
            }

            return game;

        } catch (Exception e) {
            // Disposing also undoes the Actor registration made at the start.
            game.dispose();
            return null;
        }
    }

    /**
     * Resets the game for level index: banks the pending score, picks the enemy set and scenery,
     * sizes the level and restores lives. It resets the player, the health face and all shots,
     * power-ups and actors, centres the player and shows the intro banner. It returns false, with
     * levelIndex already changed, when the enemy set or scenery cannot be prepared; run then stops
     * the loop.
     */
    private final boolean startLevel(int index) {
        levelIndex = index;
        updateScore(true);
        pendingKey = 0;
        itemImage = null;

        // Clamps a countdown carried over from the previous level to at most 20.
        if (spawnCountdown > 20) {
            spawnCountdown = 20;
        }
        comboTimer = 0;

        // Select enemy set for this level
        if (!Enemy.prepareType((byte) ((levelIndex / 3) % 3))) {
            // Enemy sets come in groups of three levels: indices 0-2 use set 0, 3-5 set 1, 6-8 set
            // 2, and index 9 starts over at set 0.
            return false;
        }

        levelLabel = Display2.levelPrefix + (levelIndex + 1);
        // Index 4 gives 200 pixels; index 24 and above reach the 300 cap.
        levelWidth = 180 + levelIndex * 5;
        if (levelWidth > 300) {
            levelWidth = 300;
        }
        player.setMaxX(levelWidth);

        // The old scenery is dropped and collected before the new one is created, so both are
        // never referenced at once.
        scene = null;
        System.gc();

        // The scenery variant changes every two levels: (levelIndex >> 1) % 3 gives 0,0,1,1,2,2,0
        // for indices 0 to 6.
        scene = Scenery.create(getLevelWidth(), (byte) ((levelIndex >> 1) % 3));
        if (scene == null) {
            return false;
        }
        // Index 3 gives 8 lives; index 18 and above are capped at 23.
        lives = (short) (5 + levelIndex);
        if (lives > 23) {
            lives = 23;
        }

        player.reset((byte) 36);
        updateBobFace();
        Enemy.updateSpawnLimits();
        EnemyShot.clearAll();
        PowerUp.deactivateAll();

        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i].deactivateAll();
        }

        // Centres the player horizontally, keeping its y, before the camera is computed from its
        // position.
        player.setPosition(levelWidth >> 1, player.getY());
        updateCamera();
        // STATE_INTRO resets stateElapsed, so the banner runs for LEVEL_CHANGE_TIME.
        setState(STATE_INTRO);

        return true;
    }

    /**
     * Draws the scenery, then the world sprites offset by cameraX, then the HUD unshifted, then
     * the overlay for the current state. Synchronized with setKeysEnabled, so the key replay at
     * the end of a shifted paint runs under the same lock.
     */
    public final synchronized void paint(Graphics g) {
        setFullScreenMode(true);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

        scene.paint(g, cameraX, 0);

        // On this path each sprite group is moved by cameraX, painted and moved back. Key handling
        // is off meanwhile, so handlers such as updateCamera never read shifted positions, and a
        // key that arrives is queued.
        if (siemensTranslateBug) {
            setKeysEnabled(false);
            player.move(cameraX, 0);
            Enemy.moveAll(cameraX, 0);
            EnemyShot.moveAll(cameraX, 0);
            PowerUp.moveAll(cameraX, 0);
            for (byte i = 0; i < playerBullets.length; i++) {
                playerBullets[i].moveAll(cameraX, 0);
            }
        } else {
            g.translate(cameraX, 0);
        }

        // Draw order sets layering: player first, then enemies, the BulletManager, shots, and
        // power-ups on top.
        player.paintAll(g);
        Enemy.paintAll(g);
        for (byte i = 0; i < playerBullets.length; i++) {
            playerBullets[i].paint(g);
        }
        EnemyShot.paintAll(g);
        PowerUp.paintAll(g);

        if (siemensTranslateBug) {
            player.move(-cameraX, 0);
            Enemy.moveAll(-cameraX, 0);
            EnemyShot.moveAll(-cameraX, 0);
            PowerUp.moveAll(-cameraX, 0);
            for (byte i = 0; i < playerBullets.length; i++) {
                playerBullets[i].moveAll(-cameraX, 0);
            }
            setKeysEnabled(true);
        } else {
            // Undoing the shift before the HUD keeps the score and bars at fixed screen positions.
            g.translate(-cameraX, 0);
        }

        font.drawString(g, scoreText, 0, 3, Display2.screenWidth - 5, Display2.screenHeight, 0, Graphics.RIGHT | Graphics.TOP, false);

        // The item bar slides with player power: power 10 gives x 18, 25 to 74 gives 39, and 100
        // gives 4. The clip starting at x 39 hides whatever lies left of it.
        if (itemImage != null) {
            int power = player.getPowerPercent();
            int barX = 0;
            
            if (power < 25) {
                barX = 4 + (power * 35) / 25;
            } else if (power < 75) {
                barX = 39;
            } else {
                barX = 39 - ((power - 75) * 35) / 25;
            }
            
            g.setClip(39, 3, itemBar.getWidth(), itemImage.getHeight() + itemImage.getHeight());
            g.drawImage(itemBar, barX, 3, 0);
            g.drawImage(itemImage, barX + 20, 9, 0);
        }

        // The fill is drawn inside the bar clip before bobFace and bobBar, so both cover it; its
        // top is 20 - barHeight, so it grows upward from y 20.
        g.setClip(0, 3, bobBar.getWidth(), bobBar.getHeight());
        g.setColor(barColor[0], barColor[1], barColor[2]);
        g.fillRect(0, 20 - barHeight, bobBar.getWidth() >> 1, barHeight);
        bobFace.paint(g);
        g.drawImage(bobBar, 0, 3, 0);

        if (pendingPoints > 0 && comboTimer > 0) {
            font.drawString(g, comboText, 0, 23, Display2.screenWidth - 5, Display2.screenHeight, 0, Graphics.RIGHT | Graphics.TOP, false);
        }

        // The state overlay comes last: STATE_PLAYING shows pauseTitle under its own clip, and the
        // three menu states show the popup.
        switch (state) {
            case STATE_INTRO:
                font.drawString(g, levelLabel, 0, (Display2.screenHeight >> 1) - font.lineHeight, Display2.screenWidth, Display2.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER, false);
                break;

            case STATE_PLAYING:
                g.setClip(pauseTitle.getX(), pauseTitle.getY(), pauseTitle.getWidth(), pauseTitle.getHeight());
                pauseTitle.paint(g);
                break;

            case STATE_MENU_SLIDE:
            case STATE_MENU_RETRACT:
            case STATE_PAUSED:
                paintPopup(g);
                break;

            case STATE_GAME_OVER: {
                int imgX = (Display2.screenWidth - gameOverImage.getWidth()) >> 1;
                int imgY = (Display2.screenHeight - gameOverImage.getHeight()) >> 1;
                g.setClip(imgX, imgY, gameOverImage.getWidth(), gameOverImage.getHeight());
                g.drawImage(gameOverImage, imgX, imgY, 0);
                break;
            }

            case STATE_LEVEL_CHANGE:
                // Built every frame from levelIndex + 1 and shown with the hint text for the whole
                // level-change wait.
                font.drawString(g, Display2.levelPrefix + (levelIndex + 1) + '\n' + Display2.hintText,
                        0, (Display2.screenHeight >> 1) - font.lineHeight, Display2.screenWidth, Display2.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER, false);
                break;
        }
    }

    /**
     * Game loop on the thread from showNotify, with no sleep; repaint plus serviceRepaints paces
     * each pass. Each pass measures dt since the last frame, advances the current state and
     * redraws. When running turns false, it banks the score, reports it to GameMIDlet, disposes
     * and switches to screen 0.
     */
    public final void run() {
        while (running) {
            long now = System.currentTimeMillis();
            long dt = now - lastFrameTime;
            // Caps a frame at 80 ms, so after a 500 ms stall the game advances only 80 ms.
            if (dt > 80) {
                dt = 80;
            }
            stateElapsed += dt;

            switch (state) {
                case STATE_INTRO:
                    if (stateElapsed >= LEVEL_CHANGE_TIME) {
                        setState(STATE_PLAYING);
                    }
                    break;

                case STATE_PLAYING:
                    if (transitionPending) {
                        setState(STATE_MENU_SLIDE);
                        // continue skips the repaint and leaves lastFrameTime unchanged, so the
                        // next dt also covers this pass, within the 80 ms cap.
                        continue;
                    }
                    // Replays the held key each frame; keyPressed may reset pendingKey, as it does
                    // for '5' unless the player is reversed or has power type 1.
                    if (pendingKey != 0) {
                        keyPressed(pendingKey);
                    }
                    // Example: pendingPoints 50 with comboCount 3 adds 150 to score once the 2500
                    // ms run out.
                    if (comboTimer > 0) {
                        comboTimer -= dt;
                        if (comboTimer <= 0) {
                            score += pendingPoints * comboCount;
                            comboCount = 0;
                            pendingPoints = 0;
                        }
                    }
                    updateScore(false);
                    player.update(dt);
                    for (byte i = 0; i < playerBullets.length; i++) {
                        playerBullets[i].update(dt);
                    }
                    // Enemies get the actors, the player and its active vacuum; in STATE_GAME_OVER
                    // the same calls get nulls and the world only keeps moving.
                    Enemy.updateAll(dt, playerBullets, player, player.getActiveVacuum());
                    EnemyShot.updateAll(dt, playerBullets, player);
                    PowerUp.updateAll(dt, player);
                    break;

                case STATE_MENU_SLIDE:
                    // Once the slide reaches 864 ms, setState(STATE_PAUSED) does the popup's final
                    // placement.
                    stateTimer += dt;
                    if (stateTimer >= SLIDE_DURATION) {
                        setState(STATE_PAUSED);
                    } else {
                        updatePopup();
                    }
                    break;

                case STATE_MENU_RETRACT:
                    // Retract counts stateTimer down from SLIDE_DURATION, running the same curve
                    // backwards until play resumes.
                    stateTimer -= dt;
                    if (stateTimer <= 0) {
                        setState(STATE_PLAYING);
                    } else {
                        updatePopup();
                    }
                    break;

                case STATE_PAUSED:
                    stateTimer += dt;
                    // In each 3400 ms cycle patrickSprite animates during the first 1700 ms and
                    // holds its frame for the rest.
                    if ((stateTimer % 3400) < 1700) {
                        animTimer += dt;
                        if (animTimer >= 89) {
                            animTimer %= 89;
                            if (animForward) {
                                patrickSprite.nextFrame();
                                if (patrickSprite.getFrame() == 4) {
                                    animForward = false;
                                }
                            } else {
                                patrickSprite.prevFrame();
                                if (patrickSprite.getFrame() == 1) {
                                    animForward = true;
                                }
                            }
                        }
                    }
                    break;

                case STATE_GAME_OVER:
                    player.update(dt);
                    for (byte i = 0; i < playerBullets.length; i++) {
                        playerBullets[i].update(dt);
                    }
                    Enemy.updateAll(dt, null, null, null);
                    EnemyShot.updateAll(dt, playerBullets, null);
                    PowerUp.updateAll(dt, null);
                    break;

                case STATE_LEVEL_CHANGE:
                    // stateElapsed was already advanced at the top of the loop.
                    if (stateElapsed >= LEVEL_CHANGE_TIME) {
                        updateScore(true);
                        // The next level starts after the wait; if it cannot be built, the loop
                        // ends the same way as choosing exit.
                        if (!startLevel(levelIndex + 1)) {
                            running = false;
                        }
                    } else {
                        player.playDeathAnim();
                        for (byte i = 0; i < playerBullets.length; i++) {
                            playerBullets[i].update(dt);
                        }
                        EnemyShot.updateAll(dt, playerBullets, null);
                        PowerUp.updateAll(dt, null);
                    }
                    break;
            }

            lastFrameTime = now;
            repaint();
            serviceRepaints();
        }

        // Banks any combo still pending before the score is reported.
        updateScore(true);
        GameMIDlet.setLastScore(score);
        dispose();
        GameMIDlet.setCurrentScreen((byte) 0);
    }

    /**
     * Starts a new loop thread only when none is alive, so a live loop is never doubled by a
     * second showNotify.
     */
    public final void showNotify() {
        if (loopThread == null || !loopThread.isAlive()) {
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Leaving the screen stops music, drops a held key, and moves play or a sliding menu to
     * STATE_PAUSED; the intro, game-over and level-change states carry on as they are.
     */
    public final void hideNotify() {
        MidiPlayer.stopAll();
        pendingKey = 0;
        switch (state) {
            case STATE_PLAYING:
            case STATE_MENU_SLIDE:
            case STATE_MENU_RETRACT:
                setState(STATE_PAUSED);
                break;
        }
    }

    /**
     * Any release stops the auto-repeat, whichever key was held.
     */
    public final void keyReleased(int key) {
        pendingKey = 0;
    }

    /**
     * Called by the UI thread, by run for pendingKey and by setKeysEnabled for queuedKey. In play
     * it turns keys into player states, and in the paused menu it moves the selection or acts on
     * it. In the two slide states any key finishes the animation at once.
     */
    public final void keyPressed(int key) {
        switch (state) {
            case STATE_PLAYING:
                // Game actions are folded into keypad codes so that one switch serves both: UP and
                // FIRE act as 5, LEFT as 4, RIGHT as 6 and DOWN as 8.
                switch (getGameAction(key)) {
                    case UP:
                    case FIRE:
                        key = KEY_NUM5;
                        break;
                    case LEFT:
                        key = KEY_NUM4;
                        break;
                    case RIGHT:
                        key = KEY_NUM6;
                        break;
                    case DOWN:
                        key = KEY_NUM8;
                        break;
                }

                // While paint has keys off, the key is stored and handled after painting; only the
                // newest such key survives.
                if (siemensTranslateBug) {
                    if (!keysEnabled) {
                        queuedKey = key;
                        return;
                    }
                    queuedKey = 0;
                }

                switch (key) {
                    case KEY_STAR:  // opens the pause menu
                        setState(STATE_MENU_SLIDE);
                        break;

                    case KEY_NUM2:
                    case KEY_NUM5:
                        // '5' keeps repeating only when the player is reversed or has power type
                        // 1; otherwise it acts once per press.
                        if (player.reversed || player.powerType == 1) {
                            pendingKey = KEY_NUM5;
                        } else {
                            pendingKey = 0;
                        }
                        player.setState((byte) 4);
                        break;

                    // Left and right repeat while held and recentre the camera on each step.
                    case KEY_NUM4:
                        pendingKey = key;
                        player.setState((byte) 2);
                        updateCamera();
                        break;

                    case KEY_NUM6:
                        pendingKey = key;
                        player.setState((byte) 3);
                        updateCamera();
                        break;

                    case KEY_NUM8:
                        // '8' repeats only while the player is not reversed.
                        if (player.reversed) {
                            pendingKey = 0;
                        } else {
                            pendingKey = KEY_NUM8;
                        }
                        player.setState((byte) 5);
                        break;
                }
                break;

            // Any key during the slide-in jumps to the open menu.
            case STATE_MENU_SLIDE:
                setState(STATE_PAUSED);
                break;

            // Any key during the slide-out returns straight to play.
            case STATE_MENU_RETRACT:
                setState(STATE_PLAYING);
                break;

            case STATE_PAUSED:
                // FIRE selects, LEFT and UP move back, and RIGHT and DOWN move forward.
                switch (getGameAction(key)) {
                    case FIRE:
                        key = KEY_NUM5;
                        break;
                    case LEFT:
                    case UP:
                        key = KEY_NUM2;
                        break;
                    case RIGHT:
                    case DOWN:
                        key = KEY_NUM8;
                        break;
                }

                switch (key) {
                    case KEY_NUM2:  // previous entry
                    case KEY_NUM4:
                        // Going back wraps 0 to 3, and case 2 falls into case 1 so that two hidden
                        // entries are skipped in a row: from 3 with neither sound nor vibration, 2
                        // becomes 1 and then 0.
                        menuIndex = (menuIndex == 0) ? 3 : (byte) ((menuIndex - 1) % 4);
                        // skip entries the device cannot use
                        switch (menuIndex) {
                            case 2:
                                if (!Display2.hasVibration()) {
                                    menuIndex--;
                                }
                            case 1:
                                if (menuIndex == 1 && !MidiPlayer.isLoaded()) {
                                    menuIndex--;
                                }
                                break;
                        }
                        updateMenu();
                        break;

                    case KEY_NUM6:  // next entry
                    case KEY_NUM8:
                        // Going forward from 0 with no sound lands on 1, moves to 2, falls
                        // through, and moves on to 3 when vibration is also unsupported.
                        menuIndex = (byte) ((menuIndex + 1) % 4);
                        switch (menuIndex) {
                            case 1:
                                if (!MidiPlayer.isLoaded()) {
                                    menuIndex++;
                                }
                            case 2:
                                if (menuIndex == 2 && !Display2.hasVibration()) {
                                    menuIndex++;
                                }
                                break;
                        }
                        updateMenu();
                        break;

                    case KEY_STAR:  // closes the menu
                        setState(STATE_MENU_RETRACT);
                        break;

                    case KEY_NUM5:  // select
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_MENU_RETRACT);
                                break;
                            case 1:
                                // Flips one setting and keeps the other; updateMenu then swaps in
                                // the matching toggle sprite.
                                Display2.saveOptions(!Display2.isSoundOn(), Display2.isVibrateOn());
                                updateMenu();
                                break;
                            case 2:
                                Display2.saveOptions(Display2.isSoundOn(), !Display2.isVibrateOn());
                                updateMenu();
                                break;
                            case 3:
                                // Exit ends the loop; run then saves the score and disposes.
                                running = false;
                                break;
                        }
                        break;
                }
                break;

            case STATE_GAME_OVER:
                // Keys are ignored for the first 2000 ms of the game-over screen; after that any
                // key ends the game.
                if (stateElapsed >= 2000) {
                    running = false;
                }
                break;

            case STATE_LEVEL_CHANGE:
                pendingKey = 0;
                break;
        }
    }

    /**
     * Type 9 adds straight to score, and type 10 feeds the pending combo pot. Any other type
     * returns without touching the score or the spawn countdown. Each accepted bonus moves one
     * step toward the next power-up spawn.
     */
    public final void addBonus(byte type, int points) {
        switch (type) {
            case 9:
                score += points;
                break;
            case 10:
                pendingPoints += points;
                break;
            default:
                return;
        }
        tickSpawn();
    }

    /**
     * Centres the player, clamped so the view stays inside the level. With a 176-pixel screen and
     * a 200-pixel level: a player at 100 gives 88 - 100 = -12; at 20 gives 68, clamped to 0; at
     * 190 gives -102, clamped to -24. The scenery parallax follows the result.
     */
    private final void updateCamera() {
        cameraX = (Display2.screenWidth >> 1) - player.getRefPixelX();
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < Display2.screenWidth - levelWidth) {
            cameraX = Display2.screenWidth - levelWidth;
        }
        scene.updateParallax(cameraX);
    }

    /**
     * Reaching 0 ends the level through STATE_LEVEL_CHANGE; any other loss only plays a sound.
     */
    private final void loseLife() {
        --lives;
        if (lives == 0) {
            setState(STATE_LEVEL_CHANGE);
        } else {
            MidiPlayer.play((byte) 3, 1);
        }
    }

    /**
     * Enters a state and runs its entry work. An unknown value returns without changing the state
     * or resetting stateElapsed; every accepted value resets stateElapsed.
     */
    public final void setState(byte newState) {
        switch (newState) {
            case STATE_INTRO:
                break;

            case STATE_PLAYING:
                // Play resumes only while the canvas is shown; otherwise the call becomes
                // STATE_PAUSED.
                if (isShown()) {
                    transitionPending = false;
                    stateTimer = 0;
                    // With stateTimer 0, the popup goes back to its hidden start height.
                    updatePopup();
                } else {
                    setState(STATE_PAUSED);
                    return;
                }
                break;

            case STATE_MENU_SLIDE:
                transitionPending = true;
                stateTimer = 0;
                patrickSprite.setFrame(0);
                animForward = true;
                menuIndex = 0;
                // The menu always opens on entry 0, with the popup above the screen.
                menuOffsetY = -popupImage.getHeight();
                updateMenu();
                break;

            case STATE_MENU_RETRACT:
                transitionPending = true;
                // Retract starts from the fully open end of the curve.
                stateTimer = SLIDE_DURATION;
                patrickSprite.setFrame(0);
                break;

            case STATE_PAUSED:
                transitionPending = true;
                // stateTimer is SLIDE_DURATION for one updatePopup, so the popup snaps to its
                // final place, and is then reset to 0 for the idle animation.
                stateTimer = SLIDE_DURATION;
                updatePopup();
                stateTimer = 0;
                break;

            case STATE_LEVEL_CHANGE:
                // Stops player input and starts the death animation; the score is reported here,
                // before the shared block below banks the pending points.
                transitionPending = false;
                MidiPlayer.play((byte) 2, 1);
                pendingKey = 0;
                player.setState((byte) 0);
                player.playDeathAnim();
                GameMIDlet.setLastScore(score);
                
            case STATE_GAME_OVER:  // note: falls through from STATE_LEVEL_CHANGE
                transitionPending = false;
                updateScore(true);
                if (newState == STATE_GAME_OVER) {
                    MidiPlayer.play((byte) 0, 1);
                }
                break;

            default:
                return;
        }
        stateElapsed = 0;
        state = newState;
    }

    public static final int getLevelWidth() {
        return levelWidth;
    }

    /**
     * Grows the combo: comboText shows pendingPoints, plus "x" and the count once there are two or
     * more, for example "50x3". The 2500 ms banking timer restarts and a life is lost.
     */
    public final void onComboHit() {
        player.setState((byte) 10);
        comboCount++;
        comboText = String.valueOf(pendingPoints);
        if (comboCount > 1) {
            comboText = comboText + "x" + comboCount;
        }
        comboTimer = 2500;
        loseLife();
    }

    /**
     * true banks the combo into score at once and shows it; false only moves the shown value one
     * point toward score.
     */
    private final void updateScore(boolean immediate) {
        if (immediate) {
            score += pendingPoints * comboCount;
            displayScore = score;
            pendingPoints = 0;
            comboCount = 0;
        } else {
            displayScore++;
            if (displayScore > score) {
                displayScore = score;
            }
        }
        scoreText = String.valueOf(displayScore);
    }

    /**
     * While lives is above 0, a countdown that reaches 0 spawns a power-up and is reloaded: level
     * index 5 gives 8 + 60/20 = 11, and the 20 cap is reached at index 20.
     */
    private final void tickSpawn() {
        spawnCountdown--;
        if (spawnCountdown <= 0 && lives > 0) {
            PowerUp.spawn((byte) -1);
            spawnCountdown = (byte) (8 + (levelIndex * 12) / 20);
            if (spawnCountdown > 20) {
                spawnCountdown = 20;
            }
        }
    }

    /**
     * Maps getHealth, with 60 counted as 100, to the face frame, bar colour and bar height. For
     * getHealth 30: health is 50 and the frame is 3*50/100 = 1. Red is 255*50/25, capped at 255;
     * green is 255*50/110 = 115; height is 15*50/100 = 7. Full health gives frame 0, red 0, green
     * 255 and height 15.
     */
    public final void updateBobFace() {
        int health = (player.getHealth() * 100) / 60;
        if (health == 0) {
            bobFace.setFrame(3);
        } else {
            int frame = (3 * (100 - health)) / 100;
            if (frame < 0) {
                bobFace.setFrame(0);
            } else if (frame >= 4) {
                bobFace.setFrame(3);
            } else {
                bobFace.setFrame(frame);
            }
        }

        // Red rises fast: it is 0 at full health, 102 at health 90, and capped at 255 from health
        // 75 down.
        barColor[0] = (255 * (100 - health)) / 25;
        if (barColor[0] > 255) {
            barColor[0] = 255;
        }

        if (health < 65) {
            barColor[1] = (255 * health) / 110;
        } else {
            barColor[1] = 255;
        }

        barHeight = (15 * health) / 100;
    }

    public final void setItemImage(byte type) {
        itemImage = PowerUp.getImage(type);
    }

    /**
     * Clipped to the popup band so nothing spills outside it. The image is anchored at its top
     * centre. The one cursor sprite is painted twice at the y set by
     * updateMenu: frame 0 sits 22 pixels inside the popup's left edge, frame 1 22 pixels inside
     * its right edge.
     */
    private final void paintPopup(Graphics g) {
        g.setClip(0, menuOffsetY, Display2.screenWidth, popupImage.getHeight() + patrickSprite.getHeight());
        g.drawImage(popupImage, Display2.screenWidth >> 1, menuOffsetY, Graphics.HCENTER | Graphics.TOP);
        
        patrickSprite.paint(g);
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].paint(g);
        }
        pauseIcon.paint(g);
        
        cursor.setRefPixelPosition(((Display2.screenWidth - popupImage.getWidth()) >> 1) + 22, cursor.getRefPixelY());
        cursor.setFrame(0);
        cursor.paint(g);
        
        cursor.setRefPixelPosition(((Display2.screenWidth + popupImage.getWidth()) >> 1) - 22, cursor.getRefPixelY());
        cursor.setFrame(1);
        cursor.paint(g);
    }

    /**
     * Recomputes menuOffsetY from stateTimer and moves every popup sprite with it. The cursor
     * keeps its place relative to the popup: the old offset is removed first and the new one added
     * at the end.
     */
    private final void updatePopup() {
        cursor.move(0, -menuOffsetY);
        menuOffsetY = -popupImage.getHeight() - patrickSprite.getHeight()
                + (slideAccel * stateTimer * stateTimer) / 1000000
                + (slideSpeed * stateTimer) / 1000;
        
        patrickSprite.setRefPixelPosition(patrickSprite.getRefPixelX(), menuOffsetY + 100);
        pauseIcon.setRefPixelPosition(Display2.screenWidth >> 1, menuOffsetY + 24);
        
        // Rows start 46 pixels below the popup top and step by 12. A hidden sound or vibration
        // entry does not advance the row, so the next entry takes its slot. All shown: 46, 58, 70,
        // 82; without sound: 46, 58, 58, 70, with the hidden entry underneath.
        int posY = 46;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setRefPixelPosition(Display2.screenWidth >> 1, menuOffsetY + posY);
            switch (i) {
                case 1:
                    if (!MidiPlayer.isLoaded()) {
                        break;
                    }
                case 2:
                    if (i == 2 && !Display2.hasVibration()) {
                        break;
                    }
                default:
                    posY += 12;
                    break;
            }
        }
        
        cursor.setRefPixelPosition(Display2.screenWidth >> 1, menuOffsetY + cursor.getRefPixelY());
    }

    /**
     * Brings the menu in line with the settings and menuIndex. It swaps slots 1 and 2 to the
     * sprites for the current sound and vibration state, lays out the rows like updatePopup, moves
     * the cursor to the selected row and gives that entry frame 0.
     */
    private final void updateMenu() {
        menuItems[1] = Display2.isSoundOn() ? soundToggles[1] : soundToggles[0];
        menuItems[2] = Display2.isVibrateOn() ? vibraToggles[1] : vibraToggles[0];

        int posY = 46;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setRefPixelPosition(Display2.screenWidth >> 1, menuOffsetY + posY);
            switch (i) {
                case 1:
                    if (!MidiPlayer.isLoaded()) {
                        break;
                    }
                case 2:
                    if (i == 2 && !Display2.hasVibration()) {
                        break;
                    }
                default:
                    posY += 12;
                    break;
            }
        }

        posY = 46;
        // Walks the same row spacing until it reaches menuIndex, so the cursor y equals that
        // entry's row.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuIndex == i) {
                cursor.setRefPixelPosition(cursor.getRefPixelX(), menuOffsetY + posY);
                break;
            }
            switch (i) {
                case 1:
                    if (!MidiPlayer.isLoaded()) {
                        break;
                    }
                case 2:
                    if (i == 2 && !Display2.hasVibration()) {
                        break;
                    }
                default:
                    posY += 12;
                    break;
            }
        }

        for (int i = 0; i < menuItems.length; i++) {
            if (menuIndex == i) {
                menuItems[i].setFrame(0);
            } else {
                menuItems[i].setFrame(1);
            }
        }
    }

    /**
     * Drops every reference the game holds, releases the shared Enemy, EnemyShot and PowerUp
     * resources, and clears Actor's game before asking for collection. Both a failed create and
     * the end of run call it, and the arrays are null-checked.
     */
    public final void dispose() {
        player = null;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = null;
            }
            menuItems = null;
        }
        pauseIcon = null;
        cursor = null;
        popupImage = null;
        patrickSprite = null;
        if (soundToggles != null) {
            soundToggles[0] = null;
            soundToggles[1] = null;
            soundToggles = null;
        }
        if (vibraToggles != null) {
            vibraToggles[0] = null;
            vibraToggles[1] = null;
            vibraToggles = null;
        }
        font = null;
        scene = null;
        scoreText = null;
        levelLabel = null;
        bobFace = null;
        itemBar = null;
        bobBar = null;
        itemImage = null;
        barColor = null;
        gameOverImage = null;
        if (playerBullets != null) {
            for (int i = 0; i < playerBullets.length; i++) {
                playerBullets[i] = null;
            }
            playerBullets = null;
        }
        Enemy.releaseResources();
        EnemyShot.release();
        PowerUp.release();
        Actor.setGame(null);
        System.gc();
    }

    /**
     * Runs under the paint lock; re-enabling replays the queued key through keyPressed on the
     * painting thread, and keyPressed then resets queuedKey to 0.
     */
    private final synchronized void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
        if (enabled && queuedKey != 0) {
            keyPressed(queuedKey);
        }
    }
}
