/*
 * Plays the whole game through the Phone helper on one running MIDlet, with tests run in name
 * order. Each test expects the screen the one before it left, most often the main menu. The tests
 * share the settings, ranking and game index, so the scores saved in t06, t08 and t11 shape what
 * t13 and t14 read. Private fields are read and set through reflection.
 */
package core;

import static core.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Display2;
import unnamed.Enemy;
import unnamed.GameScreen;
import unnamed.MidiPlayer;
import unnamed.Point;
import unnamed.PowerUp;
import unnamed.SplashCanvas;

/**
 * One test for each job of the game, in the order a player meets them, on the one MIDlet the
 * headless host runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {
    /**
     * Phone.start does nothing once the MIDlet is running, so RulesTest in the same JVM reuses it.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    /**
     * Waits until the shown screen is a Form with this exact title, then returns it; Phone's
     * timeout fails the test otherwise.
     */
    private static Form form(String title) throws Exception {
        waitFor(title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    @Test
    public void t01SplashRunsToItsPromptAndAKeyOpensTheMenu() throws Exception {
        // Runs first by name order, so the splash canvas is still the shown screen.
        SplashCanvas splash = (SplashCanvas) current();
        // Polls the splash's private state field until it reaches 9, the value the test waits on
        // as the prompt.
        waitFor("the prompt", () -> ((Byte) get(splash, "state")).byteValue() == 9);
        // Key code 53 is the 5 key.
        splash.keyPressed(53);
        assertEquals(6, menu().size());
    }

    @Test
    public void t02MainMenuListsItsEntriesAndOpensEach() throws Exception {
        List menu = menu();
        // The labels are checked in list order, and each entry also has to carry an image.
        String[] labels = { Display2.newGameLabel, Display2.rankingLabel, Display2.optionsLabel, Display2.helpLabel,
                Display2.creditsLabel, Display2.exitLabel };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], menu.getString(i));
            assertNotNull(menu.getImage(i));
        }
        // Entries 1 to 4 each open a form titled with the entry's label. menu() waits for the list
        // to come back after every BACK.
        String[] titles = { Display2.rankingLabel, Display2.optionsLabel, Display2.helpLabel, Display2.creditsLabel };
        for (int i = 0; i < titles.length; i++) {
            menu();
            choose(i + 1);
            form(titles[i]);
            press(Command.BACK);
        }
        menu();
    }

    @Test
    public void t03OptionsSaveOnOkAndStayOnBack() throws Exception {
        menu();
        choose(2);
        // Index 1 in each choice group turns that option off and index 0 turns it on, as the
        // asserts below show.
        Form options = form(Display2.optionsLabel);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
        press(Command.OK);
        menu();
        assertFalse(Display2.isSoundOn());
        assertFalse(Display2.isVibrateOn());
        // Reads MidiPlayer's private static muted flag; OK with sound off sets it.
        assertEquals(Boolean.TRUE, get(MidiPlayer.class, "muted"));

        choose(2);
        options = form(Display2.optionsLabel);
        // Reopening the form shows the saved choice.
        assertEquals(1, ((ChoiceGroup) options.get(0)).getSelectedIndex());
        ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
        // BACK drops the change made on the form, so sound stays off.
        press(Command.BACK);
        menu();
        assertFalse(Display2.isSoundOn());

        choose(2);
        options = form(Display2.optionsLabel);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        // Turns both options back on and unmutes, as later tests expect.
        press(Command.OK);
        menu();
        assertTrue(Display2.isSoundOn() && Display2.isVibrateOn());
        assertEquals(Boolean.FALSE, get(MidiPlayer.class, "muted"));
    }

    @Test
    public void t04HelpAndCreditsShowTheirTextsUntilClosed() throws Exception {
        // Each pair holds a form title and the text of its first item; the forms sit at menu
        // indices 3 and 4.
        String[][] screens = { { Display2.helpLabel, Display2.helpText }, { Display2.creditsLabel, Display2.creditsText } };
        for (int i = 0; i < screens.length; i++) {
            menu();
            choose(3 + i);
            assertEquals(screens[i][1], ((StringItem) form(screens[i][0]).get(0)).getText());
            press(Command.BACK);
        }
        menu();
    }

    @Test
    public void t06RankingShowsTenRowsHighestFirst() throws Exception {
        // Writes straight into Display2; the ranking form is built from it when opened.
        Display2.saveScore("Ana", 300);
        Display2.saveScore("Rui", 900);
        menu();
        choose(1);
        Form ranking = form(Display2.rankingLabel);
        assertEquals(10, ranking.size());
        // Each row shows a label of place, a dot and the name, and a text of a space and the
        // score.
        assertEquals("1. Rui", ((StringItem) ranking.get(0)).getLabel());
        assertEquals(" 900", ((StringItem) ranking.get(0)).getText());
        assertEquals("2. Ana", ((StringItem) ranking.get(1)).getLabel());
        // Rows with no score still appear and show 0, so the form always has ten items.
        assertEquals(" 0", ((StringItem) ranking.get(9)).getText());
        press(Command.BACK);
        menu();
    }

    /**
     * Chooses a new game and returns once the loader has claimed its game index.
     */
    private static void startLoading() throws Exception {
        // Records the index before choosing. Waiting for it to rise means the loader has started
        // before the caller acts.
        int index = GameMIDlet.getGameIndex();
        choose(0);
        form(Display2.loadingTitle);
        waitFor("the loader", () -> GameMIDlet.getGameIndex() > index);
    }

    @Test
    public void t07NewGameLoadsAndBackDuringLoadingDropsIt() throws Exception {
        menu();
        choose(0);
        Form loading = form(Display2.loadingTitle);
        Gauge gauge = (Gauge) loading.get(1);
        waitFor("the game screen", () -> current() instanceof GameScreen);
        // By the time the game screen shows, the loading gauge is full.
        assertEquals(100, gauge.getValue());
        quit((GameScreen) current());

        menu();
        // Second pass: BACK during loading returns to the menu and keeps no game screen.
        startLoading();
        press(Command.BACK);
        menu();
        assertNull(GameMIDlet.getGameScreen());
        // Gives a loader that was still running time to show a game, which must not happen.
        Thread.sleep(300);
        assertFalse(current() instanceof GameScreen);
    }

    /**
     * Keeps an enemy still at a point by giving it a route that never leaves it.
     */
    private static void holdAt(Enemy enemy, int x, int y) {
        // With four equal points every leg of the route has length 0, so Path.pointAt skips each
        // leg and returns the last point, this one, for any percent.
        Point at = new Point(x, y);
        enemy.path.plan(at, at, at, at);
        enemy.setRefPixelPosition(x, y);
    }

    @Test
    public void t08PlayingMovesShootsCatchesIsHitPowersUpAndLevelsUp() throws Exception {
        GameScreen game = newGame();
        // Parks every small jellyfish off screen so that none touches the player or the net until
        // the test places it.
        for (int i = 0; i < Enemy.smallCount; i++) {
            holdAt(Enemy.smallPool[i], -100, 60);
        }

        int x = game.player.getX();
        // Key 52, the 4 key, is held for 400 ms and must move the player more than 5 px left.
        game.keyPressed(52);
        Thread.sleep(400);
        game.keyReleased(52);
        assertTrue(game.player.getX() < x - 5);

        // A medium jellyfish above the player takes five shots and pays its 30 points at once.
        Enemy medium = Enemy.mediumPool[0];
        int shotX = game.player.getRefPixelX() + 14;
        // mediumCount is raised by hand after spawnAt so that the test's medium jellyfish is
        // counted in the pool.
        medium.spawnAt(shotX, 120);
        Enemy.mediumCount++;
        holdAt(medium, shotX, 120);
        // The 6 key turns the player. Once the turn ends, shotX is taken again and the jellyfish
        // moved onto it.
        game.keyPressed(54);
        game.keyReleased(54);
        waitFor("the turn", () -> game.player.state == 0);
        shotX = game.player.getRefPixelX() + 14;
        holdAt(medium, shotX, 120);
        // Each poll presses fire again, so the wait ends on the first poll where the score is 30.
        waitFor("the medium jellyfish to burst", () -> {
            game.keyPressed(53);
            return ((Integer) get(game, "score")).intValue() == 30;
        });

        // Small jellyfish held over the raised net are caught one after another.
        Enemy small = Enemy.smallPool[0];
        // game.lives drops by one with each catch, so it counts the catches the level still needs.
        int lives = game.lives;
        // Holding the 8 key raises the net. Each target jellyfish is then held at y 172, above the
        // net's x.
        game.keyPressed(56);
        waitFor("the net", () -> game.player.getActiveVacuum() != null);
        holdAt(small, game.player.getActiveVacuum().getRefPixelX(), 172);
        waitFor("a catch", () -> game.lives == lives - 1);
        // The first catch shows 50. The second shows the sum of 100 and a count of 2.
        assertEquals("50", get(game, "comboText"));
        Enemy next = Enemy.smallPool[0] == small ? Enemy.smallPool[1] : Enemy.smallPool[0];
        holdAt(next, game.player.getActiveVacuum().getRefPixelX(), 172);
        waitFor("a second catch", () -> game.lives == lives - 2);
        assertEquals("100x2", get(game, "comboText"));
        game.keyReleased(56);

        // A jellyfish on the player takes its damage off the health.
        waitFor("the net to drop", () -> game.player.state == 0);
        // The last active small jellyfish becomes the one that touches the player.
        Enemy touching = Enemy.smallPool[Enemy.smallCount - 1];
        holdAt(touching, game.player.getRefPixelX(), game.player.getY() + 20);
        // Waits for health 57; the energy box below brings it back to 60.
        waitFor("a hit", () -> game.player.getHealth() == 57);
        holdAt(touching, -100, 60);
        // The first component of the health bar colour is expected to be 51, from 255 * 5 / 25.
        assertEquals(255 * 5 / 25, ((int[]) get(game, "barColor"))[0]);

        // An energy box that lands on the player shows its item until the power runs out.
        waitFor("the recovery", () -> game.player.state == 0);
        // Spawns box type 0 in slot 0 and puts it 40 px above the top, over the player, so it
        // falls onto him.
        PowerUp.spawn((byte) 0);
        PowerUp box = ((PowerUp[]) get(PowerUp.class, "pool"))[0];
        box.setRefPixelPosition(game.player.getRefPixelX(), -40);
        // itemImage is set while the power runs and cleared when it ends.
        waitFor("the pick-up", () -> get(game, "itemImage") != null);
        assertEquals(60, game.player.getHealth());
        waitFor("the power to end", () -> get(game, "itemImage") == null);

        // The level's last catch brings the banner of the next level.
        game.lives = 1;
        game.keyPressed(56);
        waitFor("the net", () -> game.player.getActiveVacuum() != null);
        holdAt(Enemy.smallPool[0], game.player.getActiveVacuum().getRefPixelX(), 172);
        // State 0 shows the banner of level index 1. The new level asks for 6 catches, and its
        // label ends in 2.
        waitFor("the next level", () -> game.levelIndex == 1 && state(game) == 0);
        assertEquals(6, game.lives);
        assertEquals(Display2.levelPrefix + "2", get(game, "levelLabel"));
        game.keyReleased(56);
        waitFor("play", () -> state(game) == 1);
        // The score is high enough to bring the name form. BACK on it still leads to the ranking
        // form.
        quit(game);
        form(Display2.nameFormTitle);
        press(Command.BACK);
        form(Display2.rankingLabel);
        press(Command.BACK);
    }

    @Test
    public void t09PauseMenuMovesWrapsTogglesResumesAndExits() throws Exception {
        GameScreen game = newGame();
        // Key 42, the star key, opens the pause menu.
        game.keyPressed(42);
        waitFor("the pause menu", () -> state(game) == 4);
        // The 8 key moves down through indices 1, 2 and 3 and wraps to 0; the 2 key from 0 wraps
        // up to 3.
        byte[] forward = { 1, 2, 3, 0 };
        for (int i = 0; i < forward.length; i++) {
            game.keyPressed(56);
            assertEquals(forward[i], ((Byte) get(game, "menuIndex")).byteValue());
        }
        game.keyPressed(50);
        assertEquals(3, ((Byte) get(game, "menuIndex")).byteValue());

        // Two ups from 3 reach 1, where 5 toggles sound; one down reaches 2, where 5 toggles
        // vibration.
        game.keyPressed(50);
        game.keyPressed(50);
        game.keyPressed(53);
        assertFalse(Display2.isSoundOn());
        game.keyPressed(53);
        assertTrue(Display2.isSoundOn());
        game.keyPressed(56);
        game.keyPressed(53);
        assertFalse(Display2.isVibrateOn());
        game.keyPressed(53);
        assertTrue(Display2.isVibrateOn());

        // Two downs wrap from 2 to 0, where 5 resumes play.
        game.keyPressed(56);
        game.keyPressed(56);
        game.keyPressed(53);
        waitFor("play again", () -> state(game) == 1);
        quit(game);
        menu();
    }

    @Test
    public void t10GameOverIgnoresKeysForTwoSecondsThenEnds() throws Exception {
        GameScreen game = newGame();
        // Event 60 sent to the player ends the game, which the test checks as state 5.
        game.player.onEvent(60);
        waitFor("game over", () -> state(game) == 5);
        // A key 200 ms after game over is ignored, so the game screen stays shown.
        game.keyPressed(53);
        Thread.sleep(200);
        assertSame(game, current());
        // After two more seconds a key leaves the game for the menu.
        Thread.sleep(2000);
        game.keyPressed(53);
        menu();
    }

    private static void endWithScore(int score) throws Exception {
        GameScreen game = newGame();
        set(game, "score", Integer.valueOf(score));
        quit(game);
    }

    @Test
    public void t11HighScoreAsksForANameAndStoresIt() throws Exception {
        // 5000 beats every stored row, so it becomes row 1 under the typed name.
        endWithScore(5000);
        Form name = form(Display2.nameFormTitle);
        ((TextField) name.get(0)).setString("Lia");
        press(Command.OK);
        Form ranking = form(Display2.rankingLabel);
        assertEquals("1. Lia", ((StringItem) ranking.get(0)).getLabel());
        press(Command.BACK);

        endWithScore(4000);
        ((TextField) form(Display2.nameFormTitle).get(0)).setString("  ");
        press(Command.OK);
        assertEquals("2. Bob", ((StringItem) form(Display2.rankingLabel).get(1)).getLabel());
        press(Command.BACK);

        endWithScore(3000);
        form(Display2.nameFormTitle);
        // BACK on the name form still stores the score, under the same default name, in row 3.
        press(Command.BACK);
        assertEquals("3. Bob", ((StringItem) form(Display2.rankingLabel).get(2)).getLabel());
        press(Command.BACK);
        menu();
    }

    @Test
    public void t12HostPauseCancelsLoadingAndHidingPausesPlay() throws Exception {
        menu();
        startLoading();
        // pauseApp during loading drops the load. After startApp the menu shows, and no game
        // appears even 300 ms later.
        GameMIDlet.getMIDlet().pauseApp();
        GameMIDlet.getMIDlet().startApp();
        menu();
        Thread.sleep(300);
        assertFalse(current() instanceof GameScreen);

        GameScreen game = newGame();
        Display display = Display.getDisplay(GameMIDlet.getMIDlet());
        // Showing another screen hides the canvas, which puts the game into pause state 4.
        display.setCurrent(new Form("call"));
        waitFor("the pause", () -> state(game) == 4);
        display.setCurrent(game);
        waitFor("the game screen", () -> game.isShown());
        // The game stays paused after it is shown again, until 5 selects continue.
        Thread.sleep(200);
        assertEquals(4, state(game));
        game.keyPressed(53);
        waitFor("play again", () -> state(game) == 1);
        quit(game);
    }

    @Test
    public void t13BackOnTheMenuExitsKeepingAPendingScoreAndTheSettings() throws Exception {
        menu();
        // Changes sound and vibration in memory only; the exit below has to write them and the
        // pending 7000.
        Display2.saveOptions(false, true);
        GameMIDlet.setLastScore(7000);
        press(Command.BACK);
        // Changes the flags in memory after the exit, so the asserts can only pass if initialize
        // reads them back from the store.
        Display2.saveOptions(true, false);
        Display2.initialize();
        assertFalse(Display2.isSoundOn());
        assertTrue(Display2.isVibrateOn());
        // The blank-name default from t11 comes back with the pending score as row 1.
        assertEquals("Bob", Display2.getRankingNames()[0]);
        assertEquals(7000, Display2.getRankingScores()[0]);
    }

    @Test
    public void t14ASecondStartFindsWhatTheFirstSaved() throws Exception {
        // 6000 falls below 7000 and above 5000, so it lands in row 2.
        Display2.saveScore("Eva", 6000);
        Display2.saveOptions(true, true);
        Display2.saveSettings();
        // Both of these changes in memory are made after the save, so initialize must replace them
        // with the stored values.
        Display2.saveOptions(false, false);
        Display2.getRankingScores()[1] = 1;
        Display2.initialize();
        assertTrue(Display2.isSoundOn() && Display2.isVibrateOn());
        assertEquals("Eva", Display2.getRankingNames()[1]);
        assertEquals(6000, Display2.getRankingScores()[1]);
        assertEquals(5000, Display2.getRankingScores()[2]);
    }
}
