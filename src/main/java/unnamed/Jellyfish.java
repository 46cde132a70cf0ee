/*
 * Defines an enemy of type 2 that can't be hit, scores 50 and deals 3 damage, kept in a pool of 40
 * built by loadAssets. In states 8 and 11 a three-frame dizzy sprite follows it. update animates
 * that sprite and paintEnemy draws it over the enemy. setState toggles its visibility and move
 * carries it along.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Class to handle the Jellyfish enemy.
 */
public final class Jellyfish extends Enemy {

	private int elapsed = 0;
	private static Image dizzyImage = null;
	private Sprite sprite = null;

	/**
	 * Creates a new Jellyfish object.
	 */
	private Jellyfish(Image frame) {
		super((byte) 2, frame, Enemy.frameCounts[Enemy.currentType]);
	}

	/**
	 * Loads the jellyfish images and fills the pool.
	 */
	public static final boolean loadAssets() {
		try {
			// Images load once and are reused, but every call rebuilds all 40 pool entries.
			if (Enemy.frames[2] == null) {
				Enemy.frames[2] = Image.createImage("/jellyfishes/small" + Enemy.frameSuffixes[Enemy.currentType]);
			}
			if (dizzyImage == null) {
				dizzyImage = Image.createImage("/dizzy.png");
			}
			if (Enemy.smallPool == null) {
				Enemy.smallPool = new Jellyfish[40];
				if (Enemy.smallPool == null) {
					return false;
				}
			}
			for (int i = 0; i < 40; i++) {
				Jellyfish jellyfish = new Jellyfish(Enemy.frames[2]);
				jellyfish.sprite = new Sprite(dizzyImage, dizzyImage.getWidth() / 3, dizzyImage.getHeight());
				// The reference pixel is centered and 7 pixels above the sprite bottom; update
				// places it at the enemy's reference x and top y.
				jellyfish.sprite.defineReferencePixel(jellyfish.sprite.getWidth() >> 1, jellyfish.sprite.getHeight() - 7);
				Enemy.smallPool[i] = jellyfish;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deactivates the jellyfish.
	 */
	public final boolean advance(long elapsedTime) {
		// advance always retires the jellyfish and lowers the live count.
		active = false;
		Enemy.smallCount--;
		Enemy.setSpawnFlag(4);
		return true;
	}

	public final int getPoints() {
		return 50;
	}

	public final int getDamage() {
		return 3;
	}

	public final boolean isHittable() {
		return false;
	}

	public final void onEvent(int e) {
		setState((byte) 11);
	}

	public final short getMaxHealth() {
		return 0;
	}

	public final void paintExtra(Graphics g) {
	}

	public final void update(long elapsedTime) {
		super.update(elapsedTime);
		switch (state) {
		case 8:
		case 11:
			elapsed += elapsedTime;
			// At most one frame advances per call: 60 ms left over plus a 30 ms step gives 90, so
			// one frame is shown and 19 carries over.
			if (elapsed >= 71) {
				elapsed = elapsed % 71;
				sprite.nextFrame();
			}
			sprite.setRefPixelPosition(getRefPixelX(), getY());
			break;
		}

	}

	public final void paintEnemy(Graphics g) {
		super.paint(g);
		switch (state) {
		case 8:
		case 11:
			if (sprite.isVisible()) {
				sprite.paint(g);
			}
			break;
		}

	}

	public final void setState(byte state) {
		super.setState(state);
		// sprite is null until loadAssets assigns it after construction.
		if (sprite != null) {
			switch (state) {
			case 8:
			case 11:
				sprite.setRefPixelPosition(getRefPixelX(), getY());
				sprite.setVisible(true);
				break;
			default:
				sprite.setVisible(false);
				break;
			}
		}
	}

	public final void move(int deltaX, int deltaY) {
		super.move(deltaX, deltaY);
		sprite.move(deltaX, deltaY);
	}

}
