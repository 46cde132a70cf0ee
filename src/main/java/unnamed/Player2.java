/*
 * Drives the player sprite as a state machine: 0 idle, 2 and 3 walking left and right, 4 firing, 5
 * vacuuming, 6 being hit, and 9 the end sequence reached when health runs out. State 10 is a short
 * lead-in that also shows the vacuum. Requests go through setState, which swaps directions and
 * actions under reversed controls and refuses changes that would cut into hits, the end sequence
 * or a turn. update then advances the current state's frames on a 120 ms beat, or 67 ms while hit
 * and 87 ms in state 9. Walking positions are recomputed from a start x (super.x) plus
 * speed*timer/1000, so code that changes speed or direction rebases super.x and zeroes timer.
 * Timed powers, invulnerability blinking and the bubbles and vacuum helper sprites are ticked
 * alongside.
 */
package unnamed;

import core.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 extends Actor {

    /**
     * Walking speed in pixels per second: 58 normally, 116 under power 1 and 14 under power 3.
     */
    private int speed = 58;
    /**
     * 0 faces left (mirrored), 2 faces right, 1 is mid-turn. Firing and vacuuming are refused
     * while it is 1.
     */
    private byte facing = 2;
    /**
     * Set after the first pass through frame 24 of state 9, which removes the long hold on frame
     * 23.
     */
    private boolean flipped = false;
    /**
     * Remaining loops through hit frames 12 to 15, set to 2*damage/5 on each hit.
     */
    private int shakeTimer = 0;
    /**
     * Milliseconds of hit immunity after a hit animation. The sprite blinks while it is positive.
     */
    private int invulnerableTimer = 0;
    /**
     * Milliseconds left on the current power: 15000 for timed powers, 3500 for the heal display.
     */
    private int powerTimer = 0;
    /**
     * -2 means no power. The value is also what the game's item image shows.
     */
    public byte powerType = -2;
    public boolean reversed = false;

    private static Image bobImage = null;
    private Sprite bubbles = null;
    private int bubbleFrameTime = 0;
    private Sprite vacuum = null;
    private int health = 60;
    private int damage = 0;
    /**
     * Fixed walking y, 38 pixels above the screen bottom. Shots and the vacuum sprite are placed
     * relative to it.
     */
    private final int baseY;
    /**
     * Largest x the sprite's left edge may walk to, set through setMaxX.
     */
    private int maxX;
    public BulletManager shots = null;

    /**
     * The strip holds 25 equal frames side by side, so each frame is the image width divided by
     * 25.
     */
    private Player2(Image spriteImage) {
        super(spriteImage, spriteImage.getWidth() / 25, spriteImage.getHeight());
        baseY = Display2.screenHeight - 38;
    }

    /**
     * Returns null if any image fails to load. The player image is cached in a static and reused,
     * but the two helper images are loaded again on every call.
     */
    public static final Player2 create() {
        try {
            if (bobImage == null) {
                bobImage = Image.createImage("/bob.png");
            }
            Player2 bob = new Player2(bobImage);

            Image bubbleImage = Image.createImage("/bubbles.png");
            bob.bubbles = new Sprite(bubbleImage, bubbleImage.getWidth() / 4, bubbleImage.getHeight());
            // A bottom-centre reference pixel means later setRefPixelPosition calls give each
            // helper's bottom-centre point.
            bob.bubbles.defineReferencePixel(bob.bubbles.getWidth() >> 1, bob.bubbles.getHeight());

            Image vacuumImage = Image.createImage("/vacuum.png");
            bob.vacuum = new Sprite(vacuumImage, vacuumImage.getWidth() / 6, vacuumImage.getHeight());
            bob.vacuum.defineReferencePixel(bob.vacuum.getWidth() >> 1, bob.vacuum.getHeight());

            return bob;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Invulnerability ticks before the state logic. Labeled breaks skip the shared vacuum code
     * below the switch, while the plain breaks from states 5 and 10 fall into it.
     */
    public final void update(long deltaMs) {
        updateInvulnerability(deltaMs);
        stateUpdate: {
            switch (super.state) {
                case 0: {
                    this.updateBubbles(deltaMs);
                    break stateUpdate;
                }
                case 2: {
                    this.updateBubbles(deltaMs);
                    super.frameTimer += deltaMs;
                    if (this.getFrame() != 10) {
                        super.timer += deltaMs;
                        // Position is start x minus speed*timer/1000. At speed 58, after 500 ms
                        // the player stands 29 pixels left of where the walk began.
                        this.setPosition((int)(super.x - this.speed * super.timer / 1000L), this.getY());
                        // Reaching the left edge pins x at 0 and ends the walk.
                        if (this.getX() <= 0) {
                            super.x = 0;
                            this.setPosition(super.x, this.getY());
                            super.timer = 0L;
                            this.setState((byte)0);
                            break stateUpdate;
                        }
                        if (super.frameTimer >= 120L) {
                            // With no key held the player takes a single step and goes idle, with
                            // no walk cycle.
                            if (Actor.game.pendingKey == 0) {
                                this.setState((byte)0);
                            } else {
                                // Cycles walk frames 1, 2, 3, 4, 1. The remainder keeps leftover
                                // time so the beat does not drift.
                                this.setFrame(1 + this.getFrame() % 4);
                                super.frameTimer = super.frameTimer % 120L;
                            }
                        }
                        // Reapplies baseY every tick, keeping the sprite on the walking line.
                        this.setPosition(this.getX(), this.baseY);
                        break stateUpdate;
                    }
                    // frame 10 is the turn-around frame
                    if (super.frameTimer >= 120L) {
                        // Finishing the turn fixes the new facing and rebases the walk, so it
                        // starts from the turn point with timer zero.
                        this.facing = 0;
                        this.setTransform(TRANS_MIRROR);
                        super.frameTimer = 0L;
                        super.timer = 0L;
                        super.x = this.getX();
                        if (Actor.game.pendingKey == 0) {
                            this.setState((byte)0);
                        } else {
                            this.setFrame(1);
                        }
                    }
                    break stateUpdate;
                }
                case 3: {
                    this.updateBubbles(deltaMs);
                    super.frameTimer += deltaMs;
                    if (this.getFrame() != 10) {
                        super.timer += deltaMs;
                        this.setPosition((int)(super.x + this.speed * super.timer / 1000L), this.getY());
                        // maxX already subtracts the sprite width, so this compares the left edge
                        // against the boundary.
                        if (this.getX() >= this.maxX) {
                            super.x = this.maxX;
                            this.setPosition(super.x, this.getY());
                            super.timer = 0L;
                            this.setState((byte)0);
                            break stateUpdate;
                        }
                        if (super.frameTimer >= 120L) {
                            if (Actor.game.pendingKey == 0) {
                                this.setState((byte)0);
                            } else {
                                this.setFrame(1 + this.getFrame() % 4);
                                super.frameTimer = super.frameTimer % 120L;
                            }
                        }
                        this.setPosition(this.getX(), this.baseY);
                        break stateUpdate;
                    }
                    if (super.frameTimer >= 120L) {
                        this.facing = 2;
                        this.setTransform(TRANS_NONE);
                        super.frameTimer = 0L;
                        super.timer = 0L;
                        super.x = this.getX();
                        if (Actor.game.pendingKey == 0) {
                            this.setState((byte)0);
                        } else {
                            this.setFrame(1);
                        }
                    }
                    break stateUpdate;
                }
                case 4: {
                    super.frameTimer += deltaMs;
                    if (super.frameTimer >= 120L) {
                        super.frameTimer = super.frameTimer % 120L;
                        // Frames 5 to 8 play once. A held 5 then loops from frame 5 instead of
                        // ending.
                        if (this.getFrame() < 8) {
                            this.nextFrame();
                        } else if (Actor.game.pendingKey == Canvas.KEY_NUM5) {
                            this.setFrame(5);
                        } else {
                            this.setState((byte)0);
                        }
                    }
                    break stateUpdate;
                }
                case 5: {
                    break;
                }
                case 6: {
                    super.frameTimer += deltaMs;
                    // Hit frames run 11 to 18 at 67 ms each, repeating 12 to 15 while shakeTimer
                    // stays positive. Damage 10 gives shakeTimer 4, so 12 to 15 plays four times
                    // in all.
                    if (super.frameTimer >= 67L) {
                        switch (this.getFrame()) {
                            case 15: {
                                super.frameTimer = super.frameTimer % 67L;
                                --this.shakeTimer;
                                if (this.shakeTimer > 0) {
                                    this.setFrame(12);
                                } else {
                                    this.nextFrame();
                                }
                                break;
                            }
                            case 17: {
                                // Frame 17 decides the outcome: positive health goes on to
                                // recovery frame 18, otherwise the player enters state 9.
                                if (this.health > 0) {
                                    super.frameTimer = super.frameTimer % 67L;
                                    this.nextFrame();
                                } else {
                                    this.setState((byte)9);
                                }
                                break;
                            }
                            case 18: {
                                // Frame 18 is held until frameTimer reaches 511. frameTimer is not
                                // reduced here, so the hold counts from the remainder left on
                                // arrival. Recovery then grants 1500 ms of immunity.
                                if (super.frameTimer >= 511L) {
                                    this.setState((byte)0);
                                    this.invulnerableTimer = 1500;
                                }
                                break;
                            }
                            default: {
                                super.frameTimer = super.frameTimer % 67L;
                                this.nextFrame();
                                break;
                            }
                        }
                    }
                    break stateUpdate;
                }
                case 9: {
                    super.frameTimer += deltaMs;
                    // Frames 19 to 22 each advance after 87 ms until frame 23 is reached.
                    if (super.frameTimer >= 87L) {
                        switch (this.getFrame()) {
                            case 23: {
                                // flipped skips the long first hold, so after the first pass the
                                // death frames alternate every 87 ms.
                                if (this.flipped || super.frameTimer >= 1213L) {
                                    super.frameTimer = 0L;
                                    this.setFrame(24);
                                }
                                break;
                            }
                            case 24: {
                                this.flipped = true;
                                super.frameTimer = 0L;
                                this.setFrame(23);
                                break;
                            }
                            default: {
                                super.frameTimer %= 87L;
                                this.nextFrame();
                                break;
                            }
                        }
                    }
                    break stateUpdate;
                }
                case 10: {
                    super.frameTimer += deltaMs;
                    if (super.frameTimer >= 120L) {
                        if (Actor.game.pendingKey == Canvas.KEY_NUM8) {
                            // A held 8 moves this transition straight into vacuuming. The plain
                            // break then runs the vacuum animation this same tick.
                            this.setState((byte)5);
                            // setState(5) returns early while the state is 10, and so does its
                            // reversed form 4. The state therefore stays 10, and the code below
                            // animates the vacuum under it. getActiveVacuum and paintAll treat 10
                            // like 5.
                            break;
                        }
                        this.setState((byte)0);
                    }
                    break stateUpdate;
                }
                default: {
                    // Unlisted states, such as 1, do nothing and also skip the power timer.
                    return;
                }
            }
            // vacuum animation
            super.frameTimer += deltaMs;
            if (super.frameTimer >= 120L) {
                super.frameTimer = super.frameTimer % 120L;
                // Player frames 5 to 8 play through once before the held key decides what follows.
                if (this.getFrame() < 8) {
                    this.nextFrame();
                } else {
                    // A held 5 or 8 keeps the vacuum looping on frame 5, and reversed inverts
                    // which of the two keys loops.
                    switch (Actor.game.pendingKey) {
                        case Canvas.KEY_NUM5: {
                            if (this.reversed) {
                                this.setFrame(5);
                            } else {
                                this.setState((byte)0);
                            }
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            if (!this.reversed) {
                                this.setFrame(5);
                            } else {
                                this.setState((byte)0);
                            }
                            break;
                        }
                        default: {
                            this.setState((byte)0);
                        }
                    }
                }
                // The vacuum plays frames 0 and 1 once, then loops 2, 3, 4, 5, 2.
                if (this.vacuum.getFrame() < 2) {
                    this.vacuum.nextFrame();
                } else {
                    this.vacuum.setFrame(2 + (this.vacuum.getFrame() - 2 + 1) % 4);
                }
            }
        }
        this.updatePowerTimer(deltaMs);
    }

    public final synchronized void setState(byte state) {
        // reversed controls swap the walking directions and the two vacuum actions
        if (this.reversed) {
            switch (state) {
                case 2: {
                    state = 3;
                    break;
                }
                case 3: {
                    state = 2;
                    break;
                }
                case 4: {
                    state = 5;
                    break;
                }
                case 5: {
                    state = 4;
                    break;
                }
            }
        }
        // Each case either applies the change and falls through to the assignment at the end, or
        // returns and leaves the state as it was.
        switch (state) {
            case 0: {
                // Idle rebases x and timer so a later walk starts from the current position.
                // frameTimer is kept.
                super.x = this.getX();
                super.timer = 0L;
                this.setFrame(0);
                break;
            }
            case 5: {
                // Vacuuming is refused while already vacuuming, hit, in state 9 or in state 10,
                // and while facing is 1 mid-turn.
                switch (this.state) {
                    case 5:
                    case 6:
                    case 9:
                    case 10: {
                        return;
                    }
                    default: {
                        if (this.facing != 1) {
                            super.x = this.getX();
                            super.timer = 0L;
                            this.vacuum.setFrame(0);
                            this.setFrame(5);
                            // The vacuum's bottom centre goes 14 pixels ahead of the player on the
                            // walking line.
                            this.vacuum.setRefPixelPosition(this.getRefPixelX() + (this.facing == 0 ? -14 : 14), this.baseY);
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            case 4: {
                switch (this.state) {
                    case 5:
                    case 6:
                    case 9:
                    case 10: {
                        return;
                    }
                    default: {
                        if (this.facing != 1) {
                            super.x = this.getX();
                            super.timer = 0L;
                            super.frameTimer = 0L;
                            // Needs shots to be non-null. The shot starts 14 pixels ahead of the
                            // player and 12 above baseY.
                            this.shots.spawn(this.getRefPixelX() + (this.facing == 0 ? -14 : 14), this.baseY - 12);
                            this.setFrame(5);
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            case 2: {
                // Walking is refused while firing, hit or in state 9, and from vacuum it needs
                // timer at 120 or more. The cases fall through: from 5 or 0, x is rebased. From 0
                // to 3, a player facing right (2) gets turn frame 10 and facing 1, which update
                // turns into the new direction after 120 ms. Other states, such as 10, just switch
                // to walking.
                switch (this.state) {
                    case 4:
                    case 6:
                    case 9: {
                        return;
                    }
                    default: {
                        break;
                    }
                    case 5: {
                        if (super.timer < 120L) {
                            return;
                        }
                    }
                    case 0: {
                        super.x = this.getX();
                    }
                    case 1:
                    case 2:
                    case 3: {
                        if (this.facing != 2) break;
                        this.setFrame(10);
                        this.facing = 1;
                        super.frameTimer = 0L;
                        super.x = this.getX();
                        super.timer = 0L;
                    }
                }
                break;
            }
            case 3: {
                // Same rules as walking left, except the turn starts when facing is 0.
                switch (this.state) {
                    case 4:
                    case 6:
                    case 9: {
                        return;
                    }
                    default: {
                        break;
                    }
                    case 5: {
                        if (super.timer < 120L) {
                            return;
                        }
                    }
                    case 0: {
                        super.x = this.getX();
                    }
                    case 1:
                    case 2:
                    case 3: {
                        if (this.facing != 0) break;
                        this.setFrame(10);
                        this.facing = 1;
                        super.frameTimer = 0L;
                        super.x = this.getX();
                        super.timer = 0L;
                    }
                }
                break;
            }
            case 6: {
                switch (this.state) {
                    case 6:
                    case 9: {
                        return;
                    }
                }
                // Hits are ignored while the post-hit immunity runs.
                if (this.invulnerableTimer > 0) {
                    return;
                }
                switch (this.state) {
                    // A hit mid-walk snaps facing to the walk direction, so a half-finished turn
                    // (facing 1) is settled before the hit animation.
                    case 2: {
                        this.facing = 0;
                        this.setTransform(TRANS_MIRROR);
                        break;
                    }
                    case 3: {
                        this.facing = 2;
                        this.setTransform(TRANS_NONE);
                    }
                }
                super.x = this.getX();
                // Health may go below zero here. getHealth clamps what callers see.
                this.health -= this.damage;
                super.timer = 0L;
                super.frameTimer = 0L;
                Actor.game.updateBobFace();
                // Both values scale with damage: damage 10 gives a vibration of 960 and shakeTimer
                // 4.
                GameMIDlet.vibrate(480 * this.damage / 5);
                this.shakeTimer = 2 * this.damage / 5;
                this.setFrame(11);
                break;
            }
            case 9: {
                // A repeated request is ignored, so the game's state 5 is set only on the first.
                if (this.state == 9) return;
                this.setFrame(19);
                Actor.game.setState((byte)5);
                break;
            }
            case 10: {
                super.frameTimer = 0L;
                super.timer = 0L;
                this.setFrame(9);
                break;
            }
            // Unlisted values, including 1, are rejected and leave the state unchanged.
            default: {
                return;
            }
        }
        super.state = state;
    }

    /**
     * healPercent is a percentage of the 60 maximum. A value of 50 restores 30 health, capped at 60.
     */
    public final void reset(byte healPercent) {
        super.timer = 0L;
        super.frameTimer = 0L;
        this.facing = 2;
        this.setState((byte)0);
        this.setTransform(TRANS_NONE);
        // Puts the sprite back on the walking line before rebasing x.
        this.setPosition(this.getX(), this.baseY);
        super.x = this.getX();
        // Parks the bubbles far off-screen until updateBubbles next places them.
        this.bubbles.setRefPixelPosition(-1000, -1000);
        this.invulnerableTimer = 0;
        this.setVisible(true);
        // Passing the whole remaining powerTimer ends any active power now, restoring speed 58 and
        // normal controls.
        this.updatePowerTimer(this.powerTimer);
        this.health += 60 * healPercent / 100;
        if (this.health > 60) {
            this.health = 60;
        }
        Actor.game.updateBobFace();
    }

    /**
     * Stores the limit for the sprite's left edge. A 240-pixel boundary with a 30-pixel-wide frame
     * allows x up to 210.
     */
    public final void setMaxX(int maxX) {
        this.maxX = maxX - this.getWidth();
    }

    public final int getDamage() {
        return this.shots.getDamage();
    }

    /**
     * The damage must be stored before setState(6), which subtracts it from health.
     */
    public final void onEvent(int damage) {
        this.damage = damage;
        this.setState((byte)6);
    }

    public final int getHealth() {
        if (this.health < 0) {
            return 0;
        }
        if (this.health > 60) {
            return 60;
        }
        return this.health;
    }

    public final void applyPower(byte powerType) {
        switch (powerType) {
            default: {
                break;
            }
            case 3: {
                this.powerType = powerType;
                this.powerTimer = 15000;
                // Power 3 slows the player to 14 and power 1 doubles speed to 116, each for 15000
                // ms.
                this.speed = 14;
                // The rebase matters because speed*timer/1000 would otherwise apply the new speed
                // to time already walked. After 1000 ms at 58, switching to 116 would jump the
                // player 58 pixels.
                super.x = this.getX();
                super.timer = 0L;
                break;
            }
            case 1: {
                this.powerType = powerType;
                this.powerTimer = 15000;
                this.speed = 116;
                super.x = this.getX();
                super.timer = 0L;
                break;
            }
            case 2: {
                this.powerType = powerType;
                // Applying power 2 again cancels it: passing the whole timer ends the power at once.
                this.reversed = !this.reversed;
                this.powerTimer = 15000;
                if (!this.reversed) {
                    this.updatePowerTimer(this.powerTimer);
                }
                break;
            }
            case 0: {
                // A heal replaces the shown power type and its timer only when no timed power is
                // active.
                if (this.powerTimer < 0 || this.powerType == -2) {
                    this.powerType = powerType;
                }
                // Adds 20 health, capped at 60.
                this.health += 20;
                if (this.health > 60) {
                    this.health = 60;
                }
                Actor.game.updateBobFace();
                // Only the heal's own display gets the 3500 ms timer that getPowerPercent counts
                // down.
                if (this.powerType == 0) {
                    this.powerTimer = 3500;
                }
            }
        }
        // Runs for every type, including unknown ones that change nothing else.
        Actor.game.setItemImage(this.powerType);
    }

    /**
     * Keeps the bubbles 15 pixels ahead of the reference x and 15 below the top. While facing is 1
     * mid-turn they stay where they were. Frames advance every 120 ms with the remainder kept.
     */
    private final void updateBubbles(long deltaMs) {
        switch (this.facing) {
            case 0: {
                this.bubbles.setRefPixelPosition(this.getRefPixelX() - 15, this.getY() + 15);
                break;
            }
            case 2: {
                this.bubbles.setRefPixelPosition(this.getRefPixelX() + 15, this.getY() + 15);
            }
        }
        this.bubbleFrameTime = (int)(this.bubbleFrameTime + deltaMs);
        if (this.bubbleFrameTime >= 120) {
            this.bubbleFrameTime = this.bubbleFrameTime % 120;
            this.bubbles.nextFrame();
        }
    }

    /**
     * The player blinks through isVisible. Bubbles are drawn in states 0 to 3 if visible, the
     * vacuum in states 5 and 10, and nothing extra otherwise.
     */
    public final void paintAll(final Graphics g) {
        Sprite secondarySprite;
        if (this.isVisible()) {
            this.paint(g);
        }
        switch (this.state) {
            default: {
                return;
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                if (!this.bubbles.isVisible()) return;
                secondarySprite = this.bubbles;
                break;
            }
            case 5:
            case 10: {
                secondarySprite = this.vacuum;
            }
        }
        secondarySprite.paint(g);
    }

    private final void updateInvulnerability(final long deltaMs) {
        if (this.invulnerableTimer > 0) {
            this.invulnerableTimer = (int)(this.invulnerableTimer - deltaMs);
            if (this.invulnerableTimer > 0) {
                // Visible only when the remainder by 70 is above 35, so the sprite hides for part
                // of every 70 ms. With 1500 ms left the remainder is 30, so it is hidden.
                this.setVisible(this.invulnerableTimer % 70 > 35);
            } else {
                this.setVisible(true);
            }
        }
    }

    /**
     * Also ends a power at once when given the whole remaining timer, as reset and power 2 do. On
     * expiry everything a power can change is restored, and the walk is rebased because speed
     * changes.
     */
    private final void updatePowerTimer(final long deltaMs) {
        if (this.powerTimer > 0) {
            this.powerTimer = (int)(this.powerTimer - deltaMs);
            if (this.powerTimer <= 0) {
                this.powerType = -2;
                Actor.game.setItemImage((byte)-2);
                this.reversed = false;
                super.timer = 0L;
                super.x = this.getX();
                this.speed = 58;
            }
        }
    }

    /**
     * Returns the vacuum sprite only in states 5 and 10, and null otherwise.
     */
    public final Sprite getActiveVacuum() {
        switch (this.state) {
            default: {
                return null;
            }
            case 5:
            case 10: {
                return this.vacuum;
            }
        }
    }

    /**
     * Frame 10 is the frame update treats as the turn-around frame.
     */
    public final void playDeathAnim() {
        this.setFrame(10);
    }

    public final int getPowerPercent() {
        switch (this.powerType) {
            case 0: {
                // Percent of the power's time already used. With the 3500 ms heal display and 1750
                // ms left, this gives 50.
                return 100 * (3500 - this.powerTimer) / 3500;
            }
            case 1:
            case 2:
            case 3: {
                // With 6000 ms left of 15000, this gives 100*9000/15000 = 60.
                return 100 * (15000 - this.powerTimer) / 15000;
            }
        }
        return 0;
    }

    /**
     * Shifts the bubbles and vacuum by the same offset so they stay aligned with the player.
     */
    public final void move(int x, int y) {
        super.move(x, y);
        this.bubbles.move(x, y);
        this.vacuum.move(x, y);
    }
}
