/*
 * Manages a pool of three pickup boxes kept compacted, so the first activeCount entries are the
 * live ones and pool[activeCount] is the next free slot. spawn drops a box from above the screen;
 * update moves it through falling (1), landed (0) and dissipation (9) states; touching the player
 * applies its type and removes it. load must succeed before spawn, updateAll or paintAll is used,
 * and release undoes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pickup power-up.
 */
public final class PowerUp
extends Actor
{
	/* * * * * * * * * * * * * * * * * * * *
	 * Static fields                       *
	 * * * * * * * * * * * * * * * * * * * */
	
	private static PowerUp[] pool = null;
	private static int activeCount = 0;
	
	/**
	 * Indexed by power type 0..3; the same index is passed to applyPower and used for the icon.
	 */
	private static final String[] imageFiles = new String[] { "energy.png", "fast.png", "invert.png", "slow.png" };
	/**
	 * One vertical shift per box frame, added to the reference Y when that frame is shown: frames
	 * 3, 4 and 5 move the box by -6, -5 and +6 pixels.
	 */
	private static final byte[] frameOffsets = new byte[] { 0, 0, 0, -6, -5, 6 };
	
	private static Image[] images = null;
	private static Image boxImage = null;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance fields                     *
	 * * * * * * * * * * * * * * * * * * * */
	
	private int countdown = 10000;
	
	private byte type;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Constructors                        *
	 * * * * * * * * * * * * * * * * * * * */
	
	private PowerUp( Image image, int width, int height )
	{
		super( image, width, height );
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Static methods                      *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static final boolean load()
	{
		try
		{
			if( images == null )
			{
				images = new Image[4];
				for( int i=0; i < 4; i++ )
				{
					images[i] = Image.createImage( "/items/" + imageFiles[i] );
					if( images[i] == null ) throw new Exception();
				}
			}
			
			/* Load the pool */
			if( pool == null )
			{
				pool = new PowerUp[3];
			}
			
			/* Load the pickup box */
			if( boxImage == null ) boxImage = Image.createImage( "/items/box.png" );
			
			/* Load the items */
			for( int i=0; i < 3; i++ )
			{
				// The box image is a strip of six frames side by side, so each frame is a sixth of
				// its width.
				pool[i] = new PowerUp( boxImage, boxImage.getWidth() / 6, boxImage.getHeight() );
				// Centres the reference pixel in the frame instead of Actor's top centre.
				pool[i].defineReferencePixel( pool[i].getWidth() >> 1, pool[i].getHeight() >> 1 );
				if( pool[i] == null ) throw new Exception();
			}
			
			// Fresh instances replace every slot, so any previously live boxes are dropped.
			activeCount = 0;
		}
		catch( Exception e )
		{
			// Clears every static resource so a later load starts from nothing.
			boxImage = null;
			if( pool != null )
			{
				for( int i=0; i < 3; i++ ) pool[i] = null;
				pool = null;
			}
			if( images != null )
			{
				for( int i=0; i < images.length; i++ ) images[i] = null;
				images = null;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Landed boxes step one frame per 81 ms, carrying the remainder, so 100 ms advances one frame
	 * and keeps 19. In dissipation the last 3000 ms blink: visible when countdown % 200 is 66 or
	 * more, so 2950 shows and 2810 hides; at zero the box is removed.
	 */
	private void update( long elapsed )
	{
		switch( state )
		{
			case 0:		/* Landed state */
				
				/* Update instance timer */
				timer += elapsed;
				
				/* Advance one frame */
				if( timer >= 81 )
				{
					timer %= 81;
					switch( getFrame() )
					{
						// Frame 5 is the last box frame; reaching it starts dissipation instead of
						// advancing.
						case 5: setState( (byte)9 ); break;
						default:
							nextFrame();
							setRefPixelPosition( getRefPixelX(), getRefPixelY() + frameOffsets[getFrame()] );
					}
				}
			break;
			
			/* Fall state */
			case 1:
				
				/* Increase the timer */
				timer += elapsed;
				
				/* Update position */
				setRefPixelPosition( getRefPixelX(), startY + (int)( 33L * timer * timer / 2000000L ) );
				
				/* Check for ground-level */
				if( getRefPixelY() >= Display2.groundY - 10 )
				{
					// The fall uses y = startY + 33*t*t/2000000 for t ms since spawn: t = 1000
					// gives +16 and t = 2000 gives +66, until it is clamped at groundY - 10.
					setRefPixelPosition( getRefPixelX(), Display2.groundY - 10 );
					setState( (byte)0 );
				}
			break;
			
			/* Dissipation state */
			case 9:
				
				/* Decrease countdown */
				countdown -= elapsed;
				
				/* Check for amount of elasped time */
				if( countdown > 0 )
				{
					/* Check for last three seconds */
					if( countdown < 3000 )
					{
						/* Check for visibility */
						if( ( countdown % 200 ) >= 66 )		setVisible( true );
						else								setVisible( false );
					}
				}
				else
				{
					/* Clear tracking flag */
					active = false;
					
					/* Compact */
					compact();
					
					/* Drop actor count */
					activeCount--;
				}
			break;
		}
	}
	
	/**
	 * Collision is tested only if the box is still live after its update, and a null player skips
	 * it.
	 */
	private void updateAndCollide( long elapsed, Player2 player )
	{
		/* Update the item */
		update( elapsed );
		
		/* Check for collision with player */
		if( active == false || player == null || collidesWith( player, true ) == false ) return;
		
		/* Apply power */
		player.applyPower( type );
		
		/* Clear tracking flag */
		active = false;
		
		/* Compact */
		compact();
		
		/* Drop actor count */
		activeCount--;
	}
	
	public static final void updateAll( long elapsed, Player2 player )
	{
		// activeCount is reread on each pass, so a removal during the loop shortens it.
		for( int i=0; i < activeCount; i++ ) pool[i].updateAndCollide( elapsed, player );
	}
	
	public static final void paintAll( Graphics g )
	{
		for( int i=0; i < activeCount; i++ ) pool[i].paintItem( g );
	}
	
	/**
	 * Moves live boxes to the front; for example [off, on, on] becomes [on, on, off].
	 */
	private static final void compact()
	{
		/* Scan for active actor indices */
		for( int i=0; i < 3; i++ )
		if( pool[i].active == false )
			for( int j=2; j > i; j-- )
			if( pool[j].active )
			{
				PowerUp temp = pool[i];
				pool[i] = pool[j];
				pool[j] = temp;
			}
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Event methods                       *
	 * * * * * * * * * * * * * * * * * * * */
	
	public final int getDamage() { return 0; }
	
	public final void onEvent( int event ) {}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance methods                    *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static final void spawn( byte type )
	{
		PowerUp item;
		
		switch( type )
		{
			// -1 falls through into the normal case with a random type taken modulo 4.
			case -1: type = (byte)( Display2.random( 127 ) % 4 );
			// Other values, or a full pool, spawn nothing.
			case 0: case 1: case 2: case 3:
				
				/* Check for room in pool */
				if( activeCount < 3 )
				{
					/* Obtain next actor */
					item = pool[activeCount];
					
					/* Set type */
					item.type = type;
					
					/* Shift to falling state */
					item.setState( (byte)1 );
					
					/* Randomize positioning */
					item.setRefPixelPosition( Display2.random( GameScreen.getLevelWidth() ), -40 );
					// Matches the spawn height so the fall formula starts at -40.
					item.startY = -40;
					
					/* Increase active actor count */
					activeCount++;
				}
		}
	}
	
	private void setState( byte value )
	{
		// State 9 shortens the 10000 ms lifetime by Display2.random(7000*levelIndex/20), e.g.
		// random(3500) at level 10, and needs Actor.game set.
		switch( value )
		{
			/* Invalidate timer */
			case 0: timer = 0; break;
			
			/* Stand-by state */
			case 1:
				
				/* Set frame */
				setFrame( 0 );
				
				/* Update position */
				setRefPixelPosition( getRefPixelX(), getRefPixelY() + frameOffsets[getFrame()] );
				
				/* Set for tracking */
				active = true;
				
				/* Set visible */
				setVisible( true );
				
				/* Reset timer */
				timer = 0;
			break;
			
			/* Dissipation state */
			case 9:
				
				/* Reset countdown */
				countdown = 10000 - Display2.random( ( 7000 * game.levelIndex ) / 20 );
				
				/* Update position */
				setRefPixelPosition( getRefPixelX(), getRefPixelY() + frameOffsets[getFrame()] );
			break;
		}
		state = value;
	}
	
	public static final void deactivateAll()
	{
		// Only flags and the count are reset; the next spawn reinitialises position and state.
		for( int i=0; i < activeCount; i++ ) pool[i].active = false;
		activeCount = 0;
	}
	
	private final void paintItem( Graphics g )
	{
		if( isVisible() )
		{
			paint( g );
			// The power icon appears only from frame 4, centred 7 pixels right of the reference X.
			if( getFrame() >= 4 ) g.drawImage( images[type], getRefPixelX() + 7, getY(), Graphics.HCENTER | Graphics.VCENTER );
		}
	}
	
	public static final Image getImage( byte type )
	{
		// Returns null when images are not loaded or the type is out of range.
		if( images != null && type >= 0 && type < images.length ) return images[type];
		return null;
	}
	
	/**
	 * After this, load must run again before any spawn or update.
	 */
	public static final void release()
	{
		if( pool != null )
		{
			for( int i=0; i < pool.length; i++ ) pool[i] = null;
			pool = null;
		}
		if( images != null )
		{
			for( int i=0; i < images.length; i++ ) images[i] = null;
			images = null;
		}
		boxImage = null;
	}

	public static final void moveAll(int dx, int dy)
	{
		for( int i=0; i < activeCount; i++ ) pool[i].move( dx, dy );
	}
}
