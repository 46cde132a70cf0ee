/*
 * Base for game sprites: each instance carries a state byte, two millisecond timers, a tracking
 * flag and positions that subclasses drive, plus a static link to the shared GameScreen.
 * Subclasses supply event handling and contact damage.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class Actor
extends Sprite
{
	/* * * * * * * * * * * * * * * * * * * *
	 * Static fields                       *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static GameScreen game = null;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance fields                     *
	 * * * * * * * * * * * * * * * * * * * */
	
	public byte state = 0;
	public long timer = 0;
	public long frameTimer = 0;
	public int x;
	public int startY;
	public boolean active;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Constructors                        *
	 * * * * * * * * * * * * * * * * * * * */
	
	public Actor( Image image, int width, int height )
	{
		super( image, width, height );
		
		// Puts the reference pixel at the top centre of a frame, so a 20-pixel-wide frame anchors
		// at (10, 0); subclasses may redefine it.
		defineReferencePixel( getWidth() >> 1, 0 );
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Methods                             *
	 * * * * * * * * * * * * * * * * * * * */
	
	public abstract void onEvent( int event );
	public abstract int getDamage();
	
	/**
	 * Must run before any subclass code reads game, such as PowerUp's dissipation countdown.
	 */
	public static final void setGame( GameScreen game )
	{
		Actor.game = game;
	}
}
