package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object pool for bullets only.
 * It is used to check other actors for
 * collisions with bullets. Only bullets
 * in state 1 can collide.
 */
public final class BulletManager
{
	/* * * * * * * * * * * * * * * * * * * *
	 * Instance fields                     *
	 * * * * * * * * * * * * * * * * * * * */
	
	private long spawnTimer = 0;
	
	/**
	 * Fixed at three shots; every loop here assumes that length.
	 */
	private Shot[] items;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Constructors                        *
	 * * * * * * * * * * * * * * * * * * * */
	
	private BulletManager() {}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * Methods                             *
	 * * * * * * * * * * * * * * * * * * * */
	
	public static final BulletManager create()
	{
		BulletManager manager = null;
		try
		{
			/* Create an instance */
			manager = new BulletManager();
			
			/* Initiate the array */
			manager.items = new Shot[ 3 ];
			// Any failed shot discards the partial manager and returns null, so callers must check
			// for null.
			if( manager.items == null ) throw new Exception();
			
			/* Initiate shots into the array */
			for( byte i=0; i < 3; i++ )
			{
				/* Create instance */
				manager.items[ i ] = Shot.createShot();
				
				if( manager.items[ i ] == null ) throw new Exception();
			}
		}
		catch( Exception e )
		{
			if( manager != null )
			{
				if( manager.items != null )
				{
					for( byte i=0; i < 3; i++ ) manager.items[ i ] = null;
					manager.items = null;
				}
			}
			return null;
		}
		return manager;
	}
	
	/**
	 * spawnTimer runs even with no shot in flight, so the first shot after a pause fires at once.
	 */
	public final void update( long elapsed )
	{
		/* Increase spawn timer */
		spawnTimer += elapsed;
		
		/* Update all shots that are active */
		for( int i=0; i < 3; i++ ) if( items[ i ].active ) items[ i ].update( elapsed );
	}
	
	public final void paint( Graphics g )
	{
		/* Draw all shots that are active */
		for( int i=0; i < 3; i++ ) if( items[ i ].active ) items[ i ].paint( g );
	}
	
	public final void deactivateAll()
	{
		for( int i=0; i < items.length; i++ ) items[ i ].active = false;
	}
	
	/**
	 * Only shots in state 1 can hit; a hit moves the shot to state 9 so it is counted once, and at
	 * most one shot is spent per call.
	 */
	public final boolean checkHit( Actor target )
	{
		for( int i=0; i < 3; i++ )
		if( items[ i ].active && items[ i ].state == 1 )
		{
			if( items[ i ].collidesWith( target, true ) )
			{
				items[ i ].setState( (byte)9 );
				return true;
			}
		}
		
		return false;
	}
	
	public final void spawn( int x, int y )
	{
		// Fire rate is capped at one shot per 125 ms; with all three shots active the request is
		// dropped and the timer keeps counting.
		if( spawnTimer >= 125 )
		{
			for( int i=0; i < 3; i++ )
			{
				if( items[ i ].active == false )
				{
					items[ i ].launch( x, y );
					spawnTimer = 0;
					return;
				}
			}
		}
	}
	
	/**
	 * All shots share one damage value, so slot 0 stands for all.
	 */
	public final int getDamage() { return items[0].getDamage(); }

	public final void moveAll(int dx, int dy)
	{
		for( int i=0; i < 3; i++ )
		{
			if( items[ i ].active )
			{
				items[ i ].move( dx, dy );
			}
		}
	}
}
