package core;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.GameScreen;
import unnamed.MidiPlayer;
import unnamed.SplashCanvas;

public final class GameMIDlet extends MIDlet implements CommandListener, ItemStateListener 
{
// Screen ids
private final static byte SCREEN_MAINMENU	= 0;
private final static byte SCREEN_OPTIONS	= 1;
private final static byte SCREEN_HELP		= 2;
private final static byte SCREEN_CREDITS	= 3;
private final static byte SCREEN_GAME 		= 4;
private final static byte SCREEN_SPLASH		= 5;
private final static byte SCREEN_LOADING	= 7;
private final static byte SCREEN_NAME		= 8;
private final static byte SCREEN_RANKING	= 9;

// MIDlet instance
private static GameMIDlet midlet = null;

//Current Screen Id
private static byte screenId = -1;

//Current display
private static Display display;

// Game canvas
private static GameScreen gameScreen = null;

//Current Game Index
private static volatile int gameIndex = 0;

//Option Screen
private static ChoiceGroup soundChoice = null;
private static ChoiceGroup vibrateChoice = null;

// Game loading thread
private static Thread loadThread = null;

//Player name input
private static TextField nameField = null;

//Ranking last played score
private static int lastScore = 0;

/**
 * Start application.
 */
public final void startApp() 
{
	// Only the first start sets up display and settings and shows the splash; a resume goes back
	// to the current game or menu.
	if ( midlet == null ) 
	{
		midlet = this;
		display = Display.getDisplay( this );
		Display2.setMode( (byte) 0 );
		Display2.initialize();
		
		setCurrentScreen( SCREEN_SPLASH );
	}
	else if ( screenId == SCREEN_GAME ) 
	{
		if ( gameScreen != null )
			setDisplayable( gameScreen );
	}
	else if ( screenId == SCREEN_MAINMENU || screenId == SCREEN_LOADING ) 
	{
		// Resuming during loading counts as a cancel: the bump makes the running loader drop its
		// result, and the menu is shown instead.
		if ( screenId == SCREEN_LOADING )
			gameIndex++;
		
		setCurrentScreen( SCREEN_MAINMENU );
	}
}

/**
 * Pause application.
 */
public final void pauseApp() 
{
	MidiPlayer.stopAll();
	
	// A pause during loading cancels that load the same way, by moving the index past the loader's
	// one.
	if ( screenId == SCREEN_LOADING )
		gameIndex++;
}

/**
 * Destroy application.
 * @param unconditional true if the MIDlet must be destroyed. If false the MIDlet may not throw the MIDletStateChangeException
 */
public final void destroyApp( boolean unconditional ) 
{
	MidiPlayer.stopAll();
	// On exit a pending score is saved under a default name before settings are saved and music is
	// unloaded.
	Display2.saveScore( "Bob", lastScore );
	Display2.saveSettings();
	MidiPlayer.unloadAll();
	notifyDestroyed();
}

/**
 * Set current screen
 * @param id Screen id
 */
public static final void setCurrentScreen( byte id ) 
{
	Displayable screen = null;
	
	switch ( id ) 
	{
		case SCREEN_MAINMENU: 
			
							// A score that enters the ranking asks for the player name first
							if ( Display2.isHighScore( lastScore ) )
							{
								id = SCREEN_NAME;
								screen = buildNameForm();
							}
							else
								screen = buildMainMenu();
								
			break;
		case SCREEN_OPTIONS: 
							
							if( !MidiPlayer.isLoaded() )
								MidiPlayer.loadPlayers( midlet, Display2.playerFiles );
							
							screen = buildOptionsForm();
			break;
			
		case SCREEN_SPLASH:
							screen = SplashCanvas.create();
			break;
											
		case SCREEN_RANKING: 
								screen = buildRankingForm();
			break;
			
		case SCREEN_HELP: 
								screen = buildHelpForm();
			break;
			
		case SCREEN_CREDITS: 
								screen = buildCreditsForm();
			break;
		case SCREEN_LOADING: 
			
							// Music is loaded again when it is missing or when no more than one
							// player is loaded.
							if( !MidiPlayer.isLoaded() || MidiPlayer.getPlayerCount() <= 1 )
								MidiPlayer.loadPlayers( midlet, Display2.playerFiles );
				
								screen = buildLoadingForm();
			break;
			
		case SCREEN_GAME: 
								screen = gameScreen;
								// The canvas is handed to the display and the field cleared, so a
								// later loading screen won't dispose the game now being played.
								gameScreen = null; 
								loadThread = null;
			break;
	}
	
	// A builder returns null on failure; then the screen and its id stay as they were.
	if ( screen != null ) 
	{
		screenId = id;
		display.setCurrent( screen );
	}
}

/**
 * Builds the main menu
 * @return Main menu for this game
 */
private static final List buildMainMenu()
{
	List mainMenu = new List( Display2.menuTitle, List.IMPLICIT );
	Command cmd = new Command( Display2.exitLabel, Command.BACK, 0 );
	final String MENU_ICONS = "/icons/";
	
	// An icon that fails to load stops the rest of the entries from being added.
	try
	{
		Image img;
		
		// New game
		img = Image.createImage( MENU_ICONS+"newgame.png" );
		mainMenu.append( Display2.newGameLabel, img );
		
		// Ranking
		img = Image.createImage( MENU_ICONS+"wranking.png" );
		mainMenu.append( Display2.rankingLabel, img );
		
		// Options
		if ( Display2.hasVibration() || MidiPlayer.isLoaded() )
		{
			img = Image.createImage( MENU_ICONS+"options.png" );
			mainMenu.append( Display2.optionsLabel, img );
		}
				
		// Help
		img = Image.createImage( MENU_ICONS+"help.png" );
		mainMenu.append( Display2.helpLabel, img );
		
		// Credits
		img = Image.createImage( MENU_ICONS+"credits.png" );
		mainMenu.append( Display2.creditsLabel, img );
		
		// Exit
		img = Image.createImage( MENU_ICONS+"exit.png" );
		mainMenu.append( Display2.exitLabel, img );
	}
	catch ( IOException e ) {}
	
	for ( int i=0; i < mainMenu.size(); i++ )
		mainMenu.setFont( i, Display2.listFont );
	
	mainMenu.addCommand( cmd );
	mainMenu.setCommandListener( midlet );

	return mainMenu;
}

/**
 * Set displayable
 * @param displayable Displayable
 */
public static final void setDisplayable( Displayable displayable )
{
	display.setCurrent( displayable );
}

/**
 * Command listener.
 */
public final void commandAction( Command command, Displayable displayable ) 
{
	switch ( screenId ) 
	{
		case SCREEN_MAINMENU:
			
								// Back on the main menu closes the application.
								if ( command.getCommandType() == Command.BACK ) 
								{
									midlet.destroyApp( true );
									break;
								}

								int index = ((List)displayable).getSelectedIndex();

								// Without the options entry, the following items move up one place
								if ( !Display2.hasVibration() && !MidiPlayer.isLoaded() && index >= 2 )
								{
									++index;
								}
								
								switch ( index ) 
								{
										case 0:
												setCurrentScreen( SCREEN_LOADING );
											break;
											
										case 1:
												setCurrentScreen( SCREEN_RANKING );
											break;
											
										case 2:
												setCurrentScreen( SCREEN_OPTIONS );
											break;
											
										case 3:
												setCurrentScreen( SCREEN_HELP );
											break;
											
										case 4:
												setCurrentScreen( SCREEN_CREDITS );
											break;
											
										default:
												midlet.destroyApp( true );
								}
			break;
		case SCREEN_OPTIONS:
								if ( command.getCommandType() == Command.OK )
								{
									// When a choice was not shown its value is kept from the
									// stored settings.
									boolean isSoundOn = soundChoice != null ? soundChoice.getSelectedIndex() == 0 : Display2.isSoundOn();
									boolean isVibrateOn = vibrateChoice != null ? vibrateChoice.getSelectedIndex() == 0 : Display2.isVibrateOn();
			
									Display2.saveOptions( isSoundOn, isVibrateOn );
								}
								
									// The choice groups are cleared so a later options form starts
									// from current settings.
									soundChoice = null;
									vibrateChoice = null;
								Display2.saveSettings();
								setCurrentScreen( SCREEN_MAINMENU );
			break;
			
		case SCREEN_HELP:
								setCurrentScreen( SCREEN_MAINMENU );
			break;
			
		case SCREEN_CREDITS:
								setCurrentScreen( SCREEN_MAINMENU );
			break;
			
		// Back from the game returns to the same game screen when one is still held; otherwise
		// this falls through to the loading case on purpose.
		case SCREEN_GAME:
								if ( command.getCommandType() == Command.BACK && gameScreen != null )
								{
									setDisplayable( gameScreen );
									break;
								}
		case SCREEN_LOADING:
								if ( command.getCommandType() != Command.BACK )
									break;

								// Bumping the index marks the running load as cancelled before
								// waiting for its thread to end.
								gameIndex++;
								
								if ( loadThread != null ) 
								{
									try
									{
										// Waiting here means the loader has finished writing
										// gameScreen before it is disposed below.
										loadThread.join();
										loadThread = null;
									}
									catch ( Exception ex ) {}
								}
								if ( gameScreen != null ) 
								{
									gameScreen.dispose();
									gameScreen = null;
								}
								
								setCurrentScreen( SCREEN_MAINMENU );
			break;
			
		case SCREEN_RANKING:
								setCurrentScreen( SCREEN_MAINMENU );
			break;
			
		case SCREEN_NAME:
								// Back or a blank name stores the score under a default name
								// rather than an empty one.
								if ( command.getCommandType() == Command.BACK || nameField.getString().trim().length() <= 0 )
								{
									nameField.setString("Bob");
								}
								
								Display2.saveScore( nameField.getString(), lastScore );
								// The score is reset so returning to the menu does not ask for a
								// name again.
								lastScore = 0;

								setCurrentScreen( SCREEN_RANKING );
			break;
	}
	
	// The command and listener are removed from the screen just handled; each screen is rebuilt
	// when shown again.
	displayable.removeCommand( command );
	displayable.setCommandListener( null );
}

/**
 * Initializes the main menu
 */
public static final void init()
{
	setCurrentScreen( SCREEN_MAINMENU );
}

/**
 * Builds the options form
 * @return Options form
 */
private static final Form buildOptionsForm()
{
	Form options = new Form( Display2.optionsLabel );
	
			if ( MidiPlayer.isLoaded() )
			{
				soundChoice = new ChoiceGroup( Display2.soundLabel, ChoiceGroup.EXCLUSIVE );
				soundChoice.append( Display2.onLabel, null );
				soundChoice.append( Display2.offLabel, null );
				soundChoice.setSelectedIndex( Display2.isSoundOn() ? 0 : 1, true );
				for ( int i=0; i < soundChoice.size(); i++ )
					soundChoice.setFont( i, Display2.listFont );
				options.append( soundChoice );
			}
			
			if ( Display2.hasVibration() )
			{
				vibrateChoice = new ChoiceGroup( Display2.vibrateLabel, ChoiceGroup.EXCLUSIVE );
				vibrateChoice.append( Display2.onLabel, null );
				vibrateChoice.append( Display2.offLabel, null );
				vibrateChoice.setSelectedIndex( Display2.isVibrateOn() ? 0 : 1, true );
				for ( int i=0; i < vibrateChoice.size(); i++ )
					vibrateChoice.setFont( i, Display2.listFont );
				options.append( vibrateChoice );
			}
	
	options.setItemStateListener( midlet );
		
	options.setCommandListener( midlet );
	options.addCommand( new Command( Display2.okLabel, Command.OK, 5 ) );
	options.addCommand( new Command( Display2.backLabel, Command.BACK, 5 ) );

	return options;
}

/**
 * Builds the help form
 * @return Help game screen
 */
private static final Form buildHelpForm()
{
	try
	{
		Form help = new Form( Display2.helpLabel );
		StringItem helpText = new StringItem( null, Display2.helpText );
		helpText.setFont( Display2.textFont );
		help.append( helpText );
		help.addCommand( new Command( Display2.closeLabel, Command.BACK, 5 ) );
		help.setCommandListener( midlet );

    	return help;
    }
    catch ( Exception e ) {}
    
    return null;
}

/**
 * Builds the credits form
 * @return Credits form
 */
private static final Form buildCreditsForm()
{
	try
	{
		Form credits = new Form( Display2.creditsLabel );
	    StringItem creditsText = new StringItem( null, Display2.creditsText );
	    creditsText.setFont( Display2.textFont );
	    creditsText.setLayout( Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER );
	    credits.append( creditsText );
	    credits.addCommand( new Command( Display2.closeLabel, Command.BACK, 5 ) );
	    credits.setCommandListener( midlet );
	    
	    return credits;
    }
    catch ( Exception e ) {}
    
    return null;
}

/**
 * Called when a user input occurs.
 * It is used to preview the sound and vibration options
 */
public final void itemStateChanged( Item item ) 
{
	// Choosing "on" plays a sound or vibrates right away as a preview, before the option is saved
	// with OK.
	if ( item == soundChoice )
	{
		if ( soundChoice.getSelectedIndex() == 0 )
			MidiPlayer.play( (byte) 3, 1 );
	}
	else if ( item == vibrateChoice )
	{
		// The preview vibrates whatever the stored setting is.
		if ( vibrateChoice.getSelectedIndex() == 0 )
			display.vibrate( 480 );
	}
}

/**
 * Make the complete device to vibrate during a specific time
 */
public static final boolean vibrate( int duration ) 
{
	try
	{
		// When vibration is off or duration is negative, a zero duration is passed, which stops
		// any running vibration.
		if ( Display2.isVibrateOn() && duration >= 0 ) 
			return display.vibrate( duration );
		
		return display.vibrate( 0 );
	}
	catch ( Exception ex )
	{
		return false;
	}
}

/**
 * Build the loading form
 * @return Loading form
 */
private static final synchronized Form buildLoadingForm()
{
	try 
	{
		// A previous loader is waited for before a new one starts, so two threads never write
		// gameScreen at once.
		if ( loadThread != null  ) 
		{
			loadThread.join();
			Thread.yield();
			loadThread = null;
		}
		
		if ( gameScreen != null ) 
		{
			gameScreen.dispose();
			gameScreen = null;
		}
		
		// The old game screen is released and collected before the next one loads.
		System.gc();
		Form loadingForm = new Form( Display2.loadingTitle );
		loadingForm.append( new StringItem( Display2.loadingText, null ) );
		// The gauge runs from 0 to 100 and is filled by the loader thread.
		final Gauge progress = new Gauge( null, false, 100, 0 );
		loadingForm.append( progress );
		loadingForm.addCommand( new Command( Display2.backLabel, Command.BACK, 5 ) );
		loadingForm.setCommandListener( midlet );
		
		// Claiming a fresh index here, before the loader runs, lets its check detect cancellation:
		// Back, pauseApp and startApp all bump gameIndex, so after a cancel the claimed index no
		// longer equals getGameIndex(). With gameIndex 4, this load takes 5, and a Back press
		// moves it to 6, so the finished screen is dropped.
		final int loadIndex = nextGameIndex();
		
		// Creates a new thread to loads the game. In this way, the game loads
		// at the same time the progress bar is updated
		loadThread = new Thread()
		{
			/**
			 * Loads the game
			 */
			public final void run()
			{
				setGameScreen( GameScreen.create( progress, loadIndex ) );

				// If user didn't cancel the loading process, the game screen is set. Otherwise,
				// the game is unloaded. Verifying the game index is true allows us to check if
				// the user canceled the loading process
				if ( getGameScreen() != null && loadIndex == getGameIndex() )
					setCurrentScreen( SCREEN_GAME );
				else if(getScreenId() != SCREEN_MAINMENU)
				{
					setCurrentScreen( SCREEN_MAINMENU );
					if ( getGameScreen() != null )
						getGameScreen().dispose();
					setGameScreen( null );
				}
				
				setLoadThread( null );
			}
		};
		
		loadThread.start();
		
		return loadingForm;
	}
	catch ( Exception ex ) 
	{ 
		// If building fails, any half-set game screen is cleared and null is returned, so the
		// current screen stays.
		gameScreen = null; 
	}
	
	return null;
}

/**
 * Returns the MIDlet
 * @return The game MIDlet
 */
public static final GameMIDlet getMIDlet()
{
	return midlet;
}

/**
 * Gets the current game instance
 * @return Current game index
 */
public static final int getGameIndex()
{
	return gameIndex;
}

/**
 * Creates the name form
 * @return Name form
 */
private static final Form buildNameForm()
{
	try
	{
		Form nameScreen = new Form( Display2.nameFormTitle );
	    
	    // The name is limited to nine characters of any kind.
	    nameField = new TextField( Display2.nameLabel, null, 9, TextField.ANY );
	    nameField.setString( "" );
	    nameScreen.append( nameField );

	    nameScreen.append( new StringItem( Display2.scoreLabel, String.valueOf( lastScore ) ) );

	    nameScreen.addCommand( new Command( Display2.okLabel, Command.OK, 5 ) );
	    nameScreen.addCommand( new Command( Display2.backLabel, Command.BACK, 5 ) );
	    nameScreen.setCommandListener( midlet );
	    
	    return nameScreen;
    }
    catch ( Exception e ) {}
    
    return null;
}

/**
 * Set last player score.
 * @param lastScore Last player score
 */
public static final void setLastScore( int lastScore )
{
	GameMIDlet.lastScore = lastScore;
}

/**
 * Creates the ranking screen
 * @return Ranking screen
 */
private static final Form buildRankingForm()
{
	try
	{
		Form ranking = new Form( Display2.rankingLabel );
		String[] names = Display2.getRankingNames();
		int[] scores = Display2.getRankingScores();
		StringItem cur = null;
		
		// The ranking always shows ten rows, so both arrays need at least ten entries; a shorter
		// one makes the form fail and return null.
		for ( int i=0; i < 10; i++ )
		{
			cur = new StringItem( String.valueOf(i+1) + ". " + names[i], " " + String.valueOf( scores[i] ) );
			cur.setLayout( Item.LAYOUT_NEWLINE_AFTER );
			ranking.append( cur );
		}
	    ranking.addCommand( new Command( Display2.closeLabel, Command.BACK, 5 ) );
	    ranking.setCommandListener( midlet );

	    return ranking;
    }
    catch ( Exception e ) {}
    
    return null;
}

	/**
	 * Gets the next game index
	 * @return Next game index
	 */
	public static int nextGameIndex() 
	{
		return ++gameIndex;
	}

	/**
	 * Load game screen
	 * @param gameScreen Game screen
	 */
	public static void setGameScreen( GameScreen gameScreen ) 
	{
		GameMIDlet.gameScreen = gameScreen;
	}

	/**
	 * Returns the current game screen
	 * @return Loaded game screen
	 */
	public static GameScreen getGameScreen() 
	{
		return gameScreen;
	}

	/**
	 * Returns the current screen ID
	 * @return Current screen ID
	 */
	public static byte getScreenId() 
	{
		return screenId;
	}

	/**
	 * Sets the current loading thread
	 * @param loadThread Loading thread
	 */
	public static void setLoadThread( Thread loadThread ) 
	{
		GameMIDlet.loadThread = loadThread;
	}
}
