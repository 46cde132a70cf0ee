package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Middle jellyfish; its explosion releases up to two small jellyfish from the small pool.
 */
public final class MediumJellyfish
extends Enemy
{
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance fields                     *
	 * * * * * * * * * * * * * * * * * * * */
	
	private Sprite sprite = null;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Constructors                        *
	 * * * * * * * * * * * * * * * * * * * */
	
	private MediumJellyfish( Image image )
	{
		// Size index 1 selects the medium frame slot in the shared Enemy tables.
		super( (byte)1, image, frameCounts[currentType] );
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Methods                             *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static final boolean load()
	{
		try
		{
			/* Load the frames for this jellyfish size */
			if( frames[ 1 ] == null ) frames[ 1 ] = Image.createImage( "/jellyfishes/medium" + frameSuffixes[ currentType ] );
			if( frameSets[ currentType ][ 1 ] == null ) frameSets[ currentType ][ 1 ] = Image.createImage( "/jellyfishes/boom_medium" + frameSuffixes[ currentType ] );
			
			/* Fetch the explosion image for further reference */
			Image image = frameSets[ currentType ][ 1 ];
			
			if( mediumPool == null )
			{
				/* Load the pool */
				mediumPool = new MediumJellyfish[20];
				if( mediumPool == null ) return false;
			}
			
			/* Load the actors */
			for( int i=0; i < 20; i++ )
			{
				/* Load the actor with frame one and create the overlay sprite */
				MediumJellyfish enemy = new MediumJellyfish( frames[ 1 ] );
				// One overlay frame per explosion frame, taken from the explosion strip width.
				enemy.sprite = new Sprite( image, image.getWidth() / explosionFrameCounts[ currentType ], image.getHeight() );
				enemy.sprite.defineReferencePixel( enemy.sprite.getWidth() >> 1, enemy.sprite.getHeight() );
				
				/* Assign the actor to the pool */
				mediumPool[i] = enemy;
				
				if( enemy.loadEffect() == false ) throw new Exception();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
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
			// Body frames step every 46 ms; the final frame swaps to the explosion overlay and
			// hides the body.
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
			// Explosion frames step every 73 ms while the body stays hidden.
			frameTimer %= 73;
			
			if( sprite.getFrame() == explosionFrameCounts[ currentType ] - 1 )
			{
				/* Clear tracking flag */
				active = false;
				
				/* Decrease active count */
				mediumCount--;
				
				/* Update the spawner */
				setSpawnFlag( 2 );
			}
			else
			{
				/* Check for halfway through the animation */
				if( sprite.getFrame() == explosionFrameCounts[ currentType ] >> 1 )
				{
					/* Fetch two jellyfishes from the small pool */
					if( smallCount < 40 )
					{
						smallPool[ smallCount ].spawnAt( getRefPixelX() - 10, getRefPixelY() - 10 );
						smallCount++;
					}
					if( smallCount < 40 )
					{
						smallPool[ smallCount ].spawnAt( getRefPixelX() + 10, getRefPixelY() - 10 );
						smallCount++;
					}
				}
			}
			
			/* Advance the overlay sprite */
			sprite.nextFrame();
		}
		
		return ret;
	}
	
	public final int getPoints() { return 30; }
	
	public final int getDamage() { return 8; }
	
	public final boolean isHittable() { return true; }
	
	public final short getMaxHealth() { return 25; }
	
	public final void paintExtra( Graphics g )
	{
		/* Check for visibility */
		if( sprite.isVisible() ) sprite.paint( g );
	}
	
	public final void move( int dx, int dy )
	{
		super.move( dx, dy );
		// Overlay and effect follow the body so a scrolled explosion stays aligned.
		sprite.move( dx, dy );
		effect.move( dx, dy );
	}
}
