package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for all enemies.
 */
public abstract class Enemy extends Actor {
    /** kind/index of the enemy */
    private final byte kind;

    /**
     * Indexed by kind; added to the screen height to give the top and bottom of the band an enemy
     * of that kind roams in. Kind 0 gets the tallest band, 120 to 74 pixels above the bottom edge.
     */
    private static final short[] bandTopOffsets = { -120, -100, -69 };
    private static final short[] bandBottomOffsets = { -74, -60, -51 };

    /** animation frames of the enemies */
    public static Image[] frames = { null, null, null };
    /** frame sets of the enemies */
    public static Image[][] frameSets = { { null, null }, { null, null }, { null, null }  };
    /** currently loaded type of enemy */
    public static int currentType;
    /** animation frame suffixes of the enemies */
    public static final String[] frameSuffixes = { "_01.png", "_02.png", "_03.png" };
    /** number of animation frames of the enemies */
    public static final byte[] frameCounts = { 8, 5, 6 };
    /** bobbing animation */
    public static final int[][] bobOffsets = { { 10, 6, 3, 1, 0, 6, 13, 17 }, { 5, 0, 4, 7, 10 }, { 7, 2, 0, 5, 12, 15 } };
    /** the last offset used for bobbing */
    public int bobOffset = 0;
    /** frame index at which the contact animation stops */
    public static final byte[] idleFrames = { 7, 1, 0 };
    /** frame index used for attack state */
    public static final byte[] attackFrames = { 4, 2, 3 };
    /** countdown until the next attack */
    public int attackTimer;
    /** attack animation */
    public Sprite effect = null;
    /** attack animation frames */
    public static Image effectImage = null;
    /** timer used by the attack animation */
    public int effectTimer = 0;
    /** time before an enemy starts attacking */
    public int prepareTime = 2141;

    /** cap for the total number of enemies */
    private static int activeCap = 2;
    /** percentage of a wave spawned from the first pool */
    private static int typeZeroShare = 14;
    /** percentage of a wave spawned from the second pool */
    private static int typeOneShare = 32;

    /** pools of the three enemy kinds */
    public static Enemy[] bigPool = null, mediumPool = null, smallPool = null;
    /** number of spawned units in each pool */
    public static int bigCount = 0, mediumCount = 0, smallCount = 0;

    /** pools that need to be compacted */
    private static int spawnFlags = 0;

    /** health of the enemy */
    public short health;

    /** number of frames in the explosion strips */
    public static final byte[] explosionFrameCounts = { 3, 4, 3 };

    /** path followed by an enemy */
    public Path path = new Path();
    /** pre-calculated coefficiants of movement speed, in percentage */
    public static final short[] speedScale = { 170, 115, 100 };
    /** duration of a full path iteration */
    public int moveDuration = 8000;

    /** 
     * Constructor. Loads and sets the animation parameters.
     * 
     * @param kind the kind/index of the enemy
     * @param src the image source for the animation frames
     * @param frameCount number of animation frames available
     */
    public Enemy(byte kind, Image src, int frameCount) {
        // The source image is a horizontal strip, so each frame is the full height and width
        // divided by frameCount; frameCount must not be zero.
        super(src, src.getWidth() / frameCount, src.getHeight());
        this.kind = kind;
        // Reference pixel is bottom centre, so path points and spawn coordinates place the enemy's
        // feet.
        defineReferencePixel(getWidth() >> 1, getHeight());

        /* disable the enemy */
        setVisible(false);
        // A new enemy stays idle until spawnAt; the pools rely on inactive entries being reusable.
        active = false;
    }

    /**
     * Loads the enemy animation assets.
     * 
     * @param type <code>index</code> of the enemy to load
     */
    public static final boolean prepareType(byte type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                // Resources are only dropped when the type changes; calling again with the same
                // type keeps pools and images.
                if (currentType != type) {
                    /* switch the type and release the previous resources */
                    currentType = type;
                    releaseResources();
                }

                // All three loaders must succeed; any failure returns false without undoing the
                // loads that did succeed.
                if (BigJellyfish.load()
                    && MediumJellyfish.load()
                    && Jellyfish.loadAssets()
                   )
                    return true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Updates the enemy spawn limits from the difficulty.
     */
    public static final void updateSpawnLimits() {
        // Existing enemies are deactivated before the new limits apply, so the wave spawned below
        // starts from empty pools.
        resetPools();

        // Shares grow linearly with difficulty and are capped; at difficulty 20 the first share is
        // 14 + 66 = 80.
        typeZeroShare = 14 + 66 * game.levelIndex / 20;
        if (typeZeroShare > 80)
            typeZeroShare = 80;
        typeOneShare = 32 + 58 * game.levelIndex / 20;
        if (typeOneShare > 90)
            typeOneShare = 90;

        // Checked in spawnWaves before spawning; with difficulty 20 the cap is 9.
        activeCap = 2 + 7 * game.levelIndex / 20;

        spawnWaves();
    }

    /**
     * Releases the resources used by this unit class.
     */
    public static final void releaseResources() {
        // Pool sizes 10, 20 and 40 are fixed here and in spawnFromPool; the arrays must be at
        // least that long.
        if (bigPool != null) {
        	for (int i = 0; i < 10; i++)
        		bigPool[i] = null;
            bigPool = null;
            bigCount = 0;
        }
        if (mediumPool != null) {
        	for (int i = 0; i < 20; i++)
        		mediumPool[i] = null;
            mediumPool = null;
            mediumCount = 0;
        }
        if (smallPool != null) {
        	for (int i = 0; i < 40; i++)
        		smallPool[i] = null;
            smallPool = null;
            smallCount = 0;
        }

        /* remove unnecessary effects */
        effectImage = null;

        /* remove old images */
        if (frames != null) {
	        for (int i = 0; i < frames.length; ++i)
	            frames[i] = null;
        }
        if (frameSets != null) {
	        for (int i = 0; i < frameSets.length; ++i) {
	        	if (frameSets[i] != null)
	        		for (int i2 = 0; i2 < frameSets[i].length; ++i2)
	        			frameSets[i][i2] = null;
	        }
        }
    }

    /**
     * Updates the enemy entity.
     */
    public void update(long elapsedTime) {
        switch (state) {
        case 1:
            timer += elapsedTime;
            if (timer < moveDuration) {
                // Path progress is a percentage, 0 to 99 while timer < moveDuration; e.g. timer
                // 4000 of 8000 gives 50.
                Point at = path.pointAt((int) (timer * 100 / moveDuration));

                frameTimer += elapsedTime;
                // Frames advance every 187 ms; the remainder is kept so long updates do not drift.
                if (frameTimer >= 187) {
                    frameTimer %= 187;
                    nextFrame();
                }

                // Undo the previous bob before computing the new one, so the offset never
                // accumulates.
                move(0, -bobOffset);
                // Linear blend between this frame's bob and the next one's by the time into the
                // frame; at frameTimer 0 it is the current value, near 187 it is almost the next.
                bobOffset = (int) ((bobOffsets[currentType][getFrame()] * (187 - frameTimer)
                            + bobOffsets[currentType][(getFrame() + 1) % frameCounts[currentType]] * frameTimer)
                        / 187);
                move(at.x - getRefPixelX(),
                        at.y - getRefPixelY() + bobOffset);
            } else {
                // Reaching the end of the path starts a new one from the current position.
                timer = 0;

                /* plan next iteration */
                planPath();
            }

            /* attack periodically if allowed to */
            if (isHittable()) {
                // The attack countdown only runs while the subclass reports the enemy as hittable.
                attackTimer -= elapsedTime;
                if (attackTimer <= 0) {
                    setState((byte) 4);
                }
            }
            break;
        case 4:
            timer += elapsedTime;
            if (timer < prepareTime) {
                effectTimer += elapsedTime;
                if (effectTimer >= 64) {
                    effectTimer %= 64;
                    effect.nextFrame();
                }
                break;
            }
            /* shoot a bullet and resume moving */
            EnemyShot.fire(getDamage(), getRefPixelX(), getRefPixelY());
            setState((byte) 1);
            break;
        case 7: {
            /* play animation until the idle frame is reached */
            if (getFrame() != idleFrames[currentType]) {
                frameTimer += elapsedTime;
                if (frameTimer >= 187) {
                    frameTimer %= 187;
                    nextFrame();
                }
            }
            break;
        }
        case 9:
        case 10:
            // advance returns true once the subclass finishes its death or removal sequence; only
            // then is the game told.
            if (advance(elapsedTime)) {
                game.addBonus(state, getPoints());
                if (state == 10) {
                    game.onComboHit();
                }
            }
            return;
        case 11: {
            timer += elapsedTime;

            if (timer < 1100) {
            	// Sinks at 34 pixels per second, clamped to 38 pixels above the bottom of the
            	// screen.
            	final int ay = startY + (int) (34 * timer / 1000);

                /* limit the translation to the desired target */
                setRefPixelPosition(x, (ay > Display2.screenHeight - 38) ? Display2.screenHeight - 38 : ay);
                break;
            }

            setState((byte) 8);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Updates the enemy entity and checks collisions with bullets and the player.
     */
    public final void updateAndCollide(long elapsedTime,
            BulletManager[] playerBullets, Actor player) {
        update(elapsedTime);

        // States 7 and 9 skip all collision: contact with the sprite and dying are not hit again.
        switch (state) {
        case 7:
        case 9:
            return;
        default:
        }

        /* bullet collision */
        if (playerBullets != null) {
            for (int i = 0; i < playerBullets.length; ++i)
                if (playerBullets[i].checkHit(this)) {
                    onEvent(playerBullets[i].getDamage());
                }
        }

        /* player collision */
        if (player != null && collidesWith(player, true)) {
            player.onEvent(getDamage());
        }
    }

    /**
     * Moves the enemy entity, taking contact with the given sprite into account.
     */
    public final void updateAndCollideSprite(long elapsedTime,
            BulletManager[] playerBullets, Actor player, Sprite sprite) {
        switch (state) {
        case 7:
            if (sprite != null && collidesWith(sprite, false)) {
                timer += elapsedTime;

                // While touching the sprite the enemy drifts 2 pixels per update away from it and
                // falls with growing speed; e.g. timer 1000 ms gives 207 * 1000000 / 2000000 = 103
                // pixels below startY.
                x += (getRefPixelX() >= sprite.getRefPixelX()) ? -2 : +2;
                setRefPixelPosition(x, startY + (int) (9 * 23 * timer * timer / 2000000));
                // Once it sinks 7 pixels below the sprite's reference point it is finished via
                // state 10.
                if (getRefPixelY() >= sprite.getRefPixelY() + 7)
                    setState((byte) 10);
                updateAndCollide(elapsedTime, playerBullets, null);
                break;
            }
            setState((byte) 8);
            break;
        case 8:
            timer += elapsedTime;
            // Short 273 ms pause after leaving contact before the normal path resumes.
            if (timer > 273) {
                move(0, -bobOffset);
                bobOffset = 0;
                /* resume normal path */
                setState((byte) 1);
                break;
            }
            /* else fall through */
        default:
            // First contact switches to state 7; the player is not checked in that update.
            if (sprite != null && collidesWith(sprite, true)) {
                setState((byte) 7);
                updateAndCollide(elapsedTime, playerBullets, null);
                break;
            }

            updateAndCollide(elapsedTime, playerBullets, player);
            break;
        case 9:
            updateAndCollide(elapsedTime, playerBullets, player);
            break;
        }
    }

    public static final void updateAll(long elapsedTime,
            BulletManager[] playerBullets, Actor player, Sprite sprite) {
        int i = 0;
        // Active enemies are kept at the front of each pool; the first inactive one ends the scan
        // unless its flag asks for a compaction, after which the same index is checked again.
        while (i < bigCount) {
            if (bigPool[i].active) {
                bigPool[i].updateAndCollide(elapsedTime, playerBullets, player);
                i++;
            } else if ((spawnFlags & 1) == 0)
                break;
            else
                compactPool(1);
        }
        i = 0;
        while (i < mediumCount) {
            if (mediumPool[i].active) {
                mediumPool[i].updateAndCollide(elapsedTime, playerBullets, player);
                i++;
            } else if ((spawnFlags & 2) == 0)
                break;
            else
                compactPool(2);
        }
        i = 0;
        while (i < smallCount) {
            if (smallPool[i].active) {
                // Only the small pool reacts to the extra sprite.
                smallPool[i].updateAndCollideSprite(elapsedTime, playerBullets, player, sprite);
                i++;
            } else if ((spawnFlags & 4) == 0)
                break;
            else
                compactPool(4);
        }
    }

    /**
     * Draws all active enemies.
     */
    public static final void paintAll(Graphics g) {
        for (int i = 0; i < bigCount; i++)
            bigPool[i].paintEnemy(g);
        for (int i = 0; i < mediumCount; i++)
            mediumPool[i].paintEnemy(g);
        for (int i = 0; i < smallCount; i++)
            smallPool[i].paintEnemy(g);
    }

    /**
     * Paints the enemy on the screen.
     * 
     * @param g <code>Graphics</code> buffer to paint the enemy upon
     */
    public void paintEnemy(Graphics g) {
        if (isVisible())
            super.paint(g);
        else if (state == 9)
            paintExtra(g);

        /* attack animation */
        if (effect != null && effect.isVisible())
            effect.paint(g);
    }

    /**
     * Enables the enemy and sets the position.
     * 
     * @param x horizontal coordinate
     * @param y vertical coordinate
     */
    public final void spawnAt(int x, int y) {
        setVisible(true);
        active = true;

        health = getMaxHealth();

        setState((byte) 1);
        /* randomly displace from other enemies in the close surroundings */
        timer = Display2.random(187);

        setFrame( Display2.random(frameCounts[currentType]) );

        setRefPixelPosition(x, y);
        planPath();
    }

    /**
     * Initially spawns the enemy on a random point outside the visible game area.
     */
    public final void spawnOffscreen()  {
        // Picks top, left or right edge, up to 40 pixels outside the visible area.
        switch (Display2.random(3)) {
        case 0:
            spawnAt(Display2.random(GameScreen.getLevelWidth()), -getHeight() - Display2.random(40));
            break;
        case 1:
            spawnAt(-getWidth() - Display2.random(40), -40 + Display2.random(Display2.screenHeight));
            break;
        case 2:
            spawnAt(GameScreen.getLevelWidth() + Display2.random(40), -40 + Display2.random(Display2.screenHeight));
            break;
        default:
            break;
        }
    }

    public static final void spawnFromPool(byte id, int spawnCount) {
        switch (id) {
        case 0:
            // Starts at the count, relying on the active entries occupying the front of the pool;
            // each success raises the count.
            for (int i = bigCount; i < 10 && spawnCount > 0; i++)
                if (!bigPool[i].active) {
                    bigPool[i].spawnOffscreen();
                    --spawnCount;
                    ++bigCount;
                }
            break;
        case 1:
            for (int i = mediumCount; i < 20 && spawnCount > 0; i++)
                if (!mediumPool[i].active) {
                    mediumPool[i].spawnOffscreen();
                    --spawnCount;
                    ++mediumCount;
                }
            break;
        case 2:
            for (int i = smallCount; i < 40 && spawnCount > 0; i++)
                if (!smallPool[i].active) {
                    smallPool[i].spawnOffscreen();
                    --spawnCount;
                    ++smallCount;
                }
            break;
        default:
            break;
        }
    }

    /**
     * Move the active enemies before the inactive ones, to convert 
     * interleaved to contiguous.
     * 
     * @param id <code>index</code> of the pool to update
     */
    private static final void compactPool(final int id) {
        Enemy[] list;
        switch (id) {
        case 1:
            list = bigPool;
            break;
        case 2:
            list = mediumPool;
            break;
        case 4:
            list = smallPool;
            break;
        default:
            return;
        }

        // For every inactive slot, any later active entry is swapped in, leaving active entries
        // first.
        for (int i1 = 0; i1 < list.length; ++i1)
            if (!list[i1].active) {
                for (int i2 = list.length - 1; i2 > i1; --i2) {
                    if (list[i2].active) {
			/* swap the inactive with an active item */
			final Enemy swap  = list[i1];
                    list[i1] = list[i2];
			list[i2] = swap;
                    }
                }
            }

        // Toggles the bit; callers only compact when it is set, so this clears it.
        spawnFlags ^= id;
    }

    /**
     * Only bits 1, 2 and 4 (big, medium, small) are accepted; anything else is ignored.
     */
    public static final void setSpawnFlag(final int bitflag) {
        switch (bitflag) {
        case 1:
        case 2:
        case 4:
            spawnFlags |= bitflag;
            break;
        default:
            break;
        }
    }

    /**
     * Returns the value reported to the game when the enemy dies.
     * 
     * @return the value reported on death
     */
    public abstract int getPoints();

    /**
     * Disables the currently spawned enemies.
     */
    public static final void resetPools() {
        for (int i = 0; i < bigCount; i++)
            bigPool[i].active = false;

        bigCount = 0;

        for (int i = 0; i < mediumCount; i++)
            mediumPool[i].active = false;

        mediumCount = 0;

        for (int i = 0; i < smallCount; i++)
            smallPool[i].active = false;

        smallCount = 0;
    }

    /**
     * Sets the state of the enemy entity.
     * 
     * @param state the new state
     */
    public void setState(byte state) {
        switch (state) {
        case 1:
            if (effect != null) {
                effect.setVisible(false);
                effect.setPosition(-2000, -2000);
            }

            timer = 0;
            planPath();
            // Next attack in 6834 ms plus a random part that shrinks with difficulty; at
            // difficulty 20 the random range is 6834.
            attackTimer = 6834 + Display2.random(15512 - 8678 * game.levelIndex / 20);
	        break;
        case 4:
            // No attack starts while the player is in state 9; the state is left unchanged.
            if (game.player.state == 9)
                return;
            
            if (effect != null) {
            effect.setVisible(true);
                effect.setFrame(0);
                effect.setRefPixelPosition(getRefPixelX(), getY());
            }
                        
            // Prepare time falls from 2141 ms to 799 ms at difficulty 20.
            prepareTime = 2141 - 1342 * game.levelIndex / 20;
            
            System.out.println("currentPrepareAttackTime: " + prepareTime);
            /* fall through */
        case 8:
            timer = 0;
            break;
        case 11:
            setFrame(attackFrames[currentType]);
            // Freezes on the attack frame with its matching bob value.
            bobOffset = bobOffsets[currentType][attackFrames[currentType]];
            /* fall through */
        case 7:
            timer = 0;
            // Records the starting position used by the sinking and falling motions.
            x = getRefPixelX();
            startY = getRefPixelY();
            break;
        case 9:
	        MidiPlayer.play((byte) 1, 1);

	        if (effect != null) {
	        effect.setVisible(false);
	        effect.setPosition(-2000, -2000);
	        }
            /* fall through */
        case 10:
            // A dying or finished enemy frees budget, so a new wave is attempted.
            spawnWaves();
            break;
        default:
            break;
        }

        // Assigned last, so the cases above can still read the old state.
        this.state = state;
    }

    public abstract boolean advance(final long elapsedTime);

    public abstract void paintExtra(Graphics g);

    public final void planPath() {
        final Point start = new Point(getRefPixelX(), getRefPixelY()), corners[] = new Point[3];

        final Point min = new Point(-15, Display2.screenHeight + bandTopOffsets[kind]),
            max = new Point(GameScreen.getLevelWidth() + 15, Display2.screenHeight + bandBottomOffsets[kind]);

        // Keeps the top of the band from going more than 30 pixels above the screen on short
        // screens.
        if (min.y < -30)
            min.y = -30;

        // Duration shrinks with difficulty and scales by kind; e.g. kind 0 at difficulty 0 gives
        // 8000 * 170 / 100 = 13600 ms.
        moveDuration = (8000 - Display2.random(4400 * game.levelIndex / 20)) * speedScale[kind] / 100;

        for (int i = 0; i < 3; ++i)
            corners[i] = new Point(min.x + Display2.random(max.x - min.x),
                    min.y + Display2.random(max.y - min.y));

        path.plan(start, corners[0], corners[1], corners[2]);
    }

    public void onEvent(int damage) {
        /* damage taken by the enemy */
        health -= damage;

        // Health at or below zero starts dying; further hits keep subtracting.
        if (health <= 0)
            setState((byte) 9);
    }

    public abstract boolean isHittable();

    public abstract short getMaxHealth();

    /**
     * Spawn enemies from each pool, according to the difficulty.
     */
    private static final void spawnWaves() {
        // No new wave once the active total exceeds the cap.
        if (bigCount + mediumCount + smallCount > activeCap)
            return;

        /* remaining budget for spawning enemies this time */
        int spawnPool = game.lives - (bigCount << 2) - (mediumCount << 1) - smallCount;
        if (spawnPool <= 0)
            return;

        int perWave = 3 + 2 * game.levelIndex / 20;
        int firstType = typeZeroShare * perWave / 100,
            secondType = typeOneShare * perWave / 100;

            // Integer percentages can overshoot the wave size, so the second share is trimmed.
            if (firstType + secondType > perWave)
                secondType = perWave - firstType;

            while (spawnPool >= 4 && firstType > 0 && perWave > 0) {
                spawnFromPool((byte) 0, 1);
                spawnPool -= 4;
                firstType--;
                perWave--;
            }

            while (spawnPool >= 2 && secondType > 0 && perWave > 0) {
                spawnFromPool((byte) 1, 1);
                spawnPool -= 2;
                secondType--;
                perWave--;
            }

            // Whatever budget and wave size remain are filled from the small pool.
            for (; spawnPool >= 1 && perWave > 0; spawnPool--, perWave--) {
                spawnFromPool((byte) 2, 1);
            }
    }

    /**
     * Load the attack animation.
     */
    public final boolean loadEffect() throws Exception {
        /* should contain all frames in one file */
        if (effectImage == null)
            effectImage = Image.createImage("/!.png");

        if (effect == null) {
        // The effect image holds 7 frames side by side.
        effect = new Sprite(effectImage, effectImage.getWidth() / 7, effectImage.getHeight());
            effect.defineReferencePixel(effect.getWidth() >> 1, effect.getHeight());
        }

        return true;
    }

    /**
     * Move a fixed amount on both axes
     * 
     * @param x horizontal offset
     * @param y vertical offset
     */
    public static final void moveAll(int x, int y) {
        for (int i = 0; i < bigCount; i++)
            bigPool[i].move(x, y);
        for (int i = 0; i < mediumCount; i++)
            mediumPool[i].move(x, y);
        for (int i = 0; i < smallCount; i++)
            smallPool[i].move(x, y);
    }
}
