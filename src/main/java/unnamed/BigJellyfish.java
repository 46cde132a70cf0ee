package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Largest jellyfish; its explosion releases up to two medium jellyfish.
 */
public final class BigJellyfish
extends Enemy
{
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance fields                     *
	 * * * * * * * * * * * * * * * * * * * */
	
	private Sprite sprite = null;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Constructors                        *
	 * * * * * * * * * * * * * * * * * * * */
	
	private BigJellyfish( Image image )
	{
		// Size index 0 selects the big frame slot in the shared Enemy tables.
		super( (byte)0, image, frameCounts[currentType] );
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Methods                             *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static final boolean load()
	{
		try
		{
			/* Load the frames for this jellyfish size */
			if( frames[ 0 ] == null ) frames[ 0 ] = Image.createImage( "/jellyfishes/big" + frameSuffixes[ currentType ] );
			// The explosion strip is cached per type so reloading skips decoding it again.
			if( frameSets[ currentType ][0] == null ) frameSets[ currentType ][0] = Image.createImage( "/jellyfishes/boom_big" + frameSuffixes[ currentType ] );
			
			if( bigPool == null )
			{
				/* Load the pool */
				bigPool = new BigJellyfish[10];
				if( bigPool == null ) return false;
			}
			
			/* Fetch the explosion image for further reference */
			Image image = frameSets[ currentType ][0];
			
			/* Load the actors */
			for( int i=0; i < 10; i++ )
			{
				/* Load the actor with frame one and create the overlay sprite */
				BigJellyfish enemy = new BigJellyfish( frames[ 0 ] );
				// The explosion strip has that many frames laid side by side.
				enemy.sprite = new Sprite( image, image.getWidth() / explosionFrameCounts[ currentType ], image.getHeight() );
				enemy.sprite.defineReferencePixel( enemy.sprite.getWidth() >> 1, enemy.sprite.getHeight() );
				
				/* Assign the actor to the pool */
				bigPool[i] = enemy;
				
				if( enemy.loadEffect() == false ) throw new Exception();
			}
		}
		catch( Exception e )
		{
			return false;
		}
		return true;
	}

	public final boolean advance( long elapsed )
	{
		boolean ret = false;
		
		frameTimer += elapsed;
		
		/* Advance the animation of the sprite itself */
		if( isVisible() && frameTimer >= 46 )
		{
			// Body frames advance every 46 ms; after the last one the body hides and the explosion
			// overlay takes over at the same spot.
			frameTimer %= 46;
			if( getFrame() < frameCounts[ currentType ] - 1 ) nextFrame();
			else
			{
				/* Move the overlay sprite to the new location */
				sprite.setRefPixelPosition( getRefPixelX(), getRefPixelY() );
				sprite.setFrame( 0 );
				
				/* Reset the visibility of the sprite */
				ret = true;
				frameTimer = 0;
				setVisible( false );
			}
		}
		
		/* Check for explosion */
		if( isVisible() == false && frameTimer >= 73 )
		{
			// Explosion frames advance every 73 ms once the body is hidden.
			frameTimer %= 73;
			
			if( sprite.getFrame() == explosionFrameCounts[ currentType ] - 1 )
			{
				/* Clear tracking flag */
				active = false;
				
				/* Decrease active count */
				bigCount--;
				
				/* Update the spawner */
				setSpawnFlag( 1 );
			}
			else
			{
				/* Check for halfway through the animation */
				if( sprite.getFrame() == explosionFrameCounts[ currentType ] >> 1 )
				{
					/* Fetch two medium sized jellyfishes */
					if( mediumCount < 20 )
					{
						mediumPool[ mediumCount ].spawnAt( getRefPixelX() - 10, getRefPixelY() - 10 );
						mediumCount++;
					}
					if( mediumCount < 20 )
					{
						mediumPool[ mediumCount ].spawnAt( getRefPixelX() + 10, getRefPixelY() - 10 );
						mediumCount++;
					}
				}
			}
			
			/* Advance the overlay sprite */
			sprite.nextFrame();
		}
		
		return ret;
	}
	
	public final int getPoints() { return 50; }
	
	public final int getDamage() { return 18; }
	
	public final boolean isHittable() { return true; }
	
	public final short getMaxHealth() { return 60; }
	
	public final void paintExtra( Graphics g )
	{
		/* Check for visibility */
		if( sprite.isVisible() ) sprite.paint( g );
	}
	
	public final void move( int dx, int dy )
	{
		super.move( dx, dy );
		// The overlay and effect sprites must move with the body or the explosion draws at the old
		// spot.
		sprite.move( dx, dy );
		effect.move( dx, dy );
	}
}
