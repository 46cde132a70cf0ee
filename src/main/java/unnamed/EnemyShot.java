/*
 * Keeps a fixed pool of ten enemy bullets. Each bullet flies in a straight line from its shooter
 * toward where the player stood when it was fired. fire takes the slot at index activeCount, aims
 * it and raises the count, so live shots sit at the front of the pool. setState(9) lowers the
 * count, and sortActive pulls later live shots forward to keep that layout. updateAll, paintAll
 * and moveAll walk only the first activeCount slots. init must run before any of them, because
 * they index pool directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyShot extends Shot {

    public int damage = 0;
    /**
     * Ten slots, filled once by init. Live shots occupy indices 0 to activeCount-1.
     */
    public static EnemyShot[] pool = null;
    public static Image shotImage = null;
    /**
     * Number of live shots. fire never raises it past 9, so at most nine of the ten slots are in
     * flight at once.
     */
    private static int activeCount = 0;
    /**
     * Aim point in screen pixels, fixed at fire time. The shot does not follow the player
     * afterward.
     */
    public Point target = new Point();
    /**
     * Milliseconds the shot needs to reach target. It is the divisor in update's interpolation.
     */
    public int travelTime = 0;

    private EnemyShot(Image sprite, int n) {
        super(sprite, n);
    }

    /**
     * Loads the image and fills the pool only when each is still null. A repeat call keeps both
     * and only zeroes activeCount, leaving each shot's old state as it was. Returns false if the
     * image cannot be loaded.
     */
    public static final boolean init() {
        if (shotImage == null) {
            try {
                shotImage = Image.createImage("/enemyshot.png");
            } catch (Exception e) {
                return false;
            }
        }
        if (pool == null) {
            pool = new EnemyShot[10];
            if (pool == null) {
                return false;
            }
            for (int i = 0; i < 10; ++i) {
                pool[i] = new EnemyShot(shotImage, 1);
                if (pool[i] == null) {
                    return false;
                }
            }
        }
        activeCount = 0;
        return true;
    }

    /**
     * After this every static method that indexes pool needs init again.
     */
    public static final void release() {
        shotImage = null;
        activeCount = 0;
        if (pool != null) {
            for (int i = 0; i < 10; ++i) {
                pool[i] = null;
            }
            pool = null;
        }
    }

    /**
     * Does nothing when nine shots are already live.
     */
    public static final void fire(final int damage, final int src_x, final int src_y) {
        if (activeCount < 9) {
            final EnemyShot bullet = pool[activeCount];
            bullet.damage = damage;
            bullet.x = src_x;
            bullet.startY = src_y;
            bullet.setPosition(src_x, src_y);
            final Point pos = new Point(src_x, src_y);
            // Aims at the player's reference x and top edge.
            bullet.target.setPosition(Actor.game.player.getRefPixelX(), Actor.game.player.getY());
            // limit the horizontal spread to half the vertical distance
            if (Math.abs(bullet.target.x - src_x) > Math.abs(bullet.target.y - src_y >> 1)) {
                // Clamps the aim to at most one horizontal pixel per two vertical. Firing from
                // (100,50) at (160,150): dy>>1 is 50, and 60 exceeds it, so target.x becomes 150.
                bullet.target.x = (bullet.target.x < src_x) ? (src_x - (bullet.target.y - src_y >> 1)) : (src_x + (bullet.target.y - src_y >> 1));
            }
            // A target level with or above the shooter is refused. The slot's fields are already
            // overwritten, but activeCount is unchanged, so the slot stays free.
            if (bullet.target.y <= src_y) {
                return;
            }
            // Mirrors the sprite when the shot heads right or straight down.
            bullet.setTransform(bullet.target.x >= src_x ? TRANS_MIRROR : TRANS_NONE);
            // Speed in pixels per second is 42 + 57*levelIndex/20, which is 42 at level 0 and 99
            // at level 20. A 126-pixel path at level 0 takes 126*1000/42 = 3000 ms.
            bullet.travelTime = (int)(pos.distanceTo(bullet.target) * 1000L / (42 + 57 * Actor.game.levelIndex / 20));
            bullet.setState((byte)1);
            ++activeCount;
        }
    }

    public final void update(long deltaMs) {
        timer += deltaMs;
        // The shot expires once its top is within 20 pixels of the screen bottom.
        if (getY() < Display2.screenHeight - 20) {
            // Interpolates from the fire point (x, startY) by timer/travelTime. The ratio is not
            // capped, so past travelTime the shot keeps going along the same line until it nears
            // the bottom.
            setPosition((int)(x + (target.x - x) * timer / travelTime), (int)(startY + (target.y - startY) * timer / travelTime));
        }
        else {
            setState((byte)9);
        }
    }

    public static final void updateAll(long deltaMs, BulletManager[] managers, final Actor player) {
        // activeCount can drop during the loop when a shot expires, because sortActive reorders
        // the pool; a live shot moved into the expired one's slot is run in that slot again.
        for (int i = 0; i < activeCount; ++i) {
            final EnemyShot shot = pool[i];
            shot.updateOne(deltaMs, managers, player);
            if (pool[i] != shot) {
                --i;
            }
        }
    }

    public static final void paintAll(final Graphics g) {
        for (int i = 0; i < activeCount; ++i) {
            pool[i].paint(g);
        }
    }

    // moves active shots to the front of the pool
    private static final void sortActive() {
        // Swaps every inactive slot with active shots found after it, scanning from the end. This
        // leaves the live shots packed from index 0 in the order activeCount assumes.
        for (int i = 0; i < 10; ++i) {
            if (!pool[i].active) {
                for (int j = 9; j > i; --j) {
                    if (pool[j].active) {
                        final EnemyShot temp = pool[i];
                        pool[i] = pool[j];
                        pool[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * State 0 does not touch activeCount, so the count is zeroed here directly.
     */
    public static final void clearAll() {
        for (int i = 0; i < 10; ++i) {
            pool[i].setState((byte)0);
        }
        activeCount = 0;
    }

    private void updateOne(long timeDelta, BulletManager[] bulletManagers, final Actor player) {
        update(timeDelta);
        if (bulletManagers != null) {
            for (int i = 0; i < bulletManagers.length; ++i) {
                // The state check keeps setState(9), which decrements activeCount, from running
                // twice when the shot already expired in update or is hit by several managers.
                if (bulletManagers[i].checkHit(this) && state != 9) {
                    setState((byte)9);
                }
            }
        }
        // A shot that already expired this frame hits no one.
        if (player != null && state != 9 && collidesWith(player, true)) {
            // Hands this shot's damage to the player.
            player.onEvent(damage);
            setState((byte)9);
        }
    }

    @Override
    public final void setState(byte state) {
        switch (state) {
            case 0: {
                active = false;
                break;
            }
            case 1: {
                // Restarts the animation and the flight clock that update divides by travelTime.
                setFrame(0);
                timer = 0L;
                frameTimer = 0L;
                setVisible(true);
                active = true;
                break;
            }
            case 9: {
                active = false;
                // Only state 9 lowers the count. The floor at zero covers shots that init or
                // clearAll already discounted.
                --activeCount;
                if (activeCount < 0) {
                    activeCount = 0;
                }
                // Runs at once, so the pool can reorder under updateAll's loop.
                sortActive();
                break;
            }
        }
        this.state = state;
    }

    public final int getDamage() {
        return damage;
    }

    /**
     * Shifts every live shot by the same offset.
     */
    public static final void moveAll(int ox, int oy) {
        for (int i = 0; i < activeCount; ++i) {
            pool[i].move(ox, oy);
        }
    }
}
