/*
 * Checks the game's rules one at a time on the running MIDlet, with a GameScreen built through
 * GameScreen.create but never shown. It covers ranking order, random, Path, player powers, combo
 * scoring, enemy pool compaction, enemy shots, the bitmap font and music loading. Display2's
 * ranking and the enemy and shot pools are static, so these tests change state that GameMIDletTest
 * also reads, and saveScore here rewrites the stored ranking.
 */
package unnamed;

import static core.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.GameMIDlet;

/**
 * The rules the jobs rest on, on a game built the way the loading screen builds it but not shown.
 */
public class RulesTest {
    /**
     * Built once for the class and disposed after its last test.
     */
    private static GameScreen game;

    @BeforeClass
    public static void buildGame() throws Exception {
        start();
        waitFor("the screen size", () -> Display2.screenWidth > 0);
        // A fresh gauge and the current game index stand where the loading screen would supply
        // them.
        game = GameScreen.create(new Gauge(null, false, 100, 0), GameMIDlet.getGameIndex());
        assertNotNull(game);
    }

    @AfterClass
    public static void disposeGame() {
        game.dispose();
    }

    @Test
    public void rankingKeepsTenRowsHighestFirstAndDropsTheEleventh() {
        // Zeroes the live score array (names are left alone), so 0 is not a high score but 1 is.
        int[] scores = Display2.getRankingScores();
        java.util.Arrays.fill(scores, 0);
        assertFalse(Display2.isHighScore(0));
        assertTrue(Display2.isHighScore(1));

        // Each of 100 to 1000 beats every earlier row, so 1000 ends first and 100 last.
        for (int i = 1; i <= 10; i++) {
            Display2.saveScore("p" + i, i * 100);
        }
        assertEquals("p10", Display2.getRankingNames()[0]);
        assertEquals(100, scores[9]);
        // 100 only ties the last row, so the lower score is refused and the last row keeps its old
        // name.
        assertFalse(Display2.isHighScore(100));
        Display2.saveScore("low", 100);
        assertEquals("p1", Display2.getRankingNames()[9]);

        // 500 stops below the row that already holds 500, at index 6, and pushes 100 out, leaving
        // 200 last.
        Display2.saveScore("tie", 500);
        assertEquals("p5", Display2.getRankingNames()[5]);
        assertEquals("tie", Display2.getRankingNames()[6]);
        assertEquals(200, scores[9]);
    }

    @Test
    public void randomOfZeroOrLessIsZero() {
        assertEquals(0, Display2.random(0));
        assertEquals(0, Display2.random(-3));
        // nextInt(1) can only return 0.
        assertEquals(0, Display2.random(1));
    }

    @Test
    public void pathRunsFromTheStartThroughEachCornerInTurn() {
        Path path = new Path();
        // A square with legs of 100 px, 300 in all. At 50 percent, 150 px along leaves 50 px into
        // the second leg, giving (100, 50). At 99 percent, 297 leaves 97 into the third, giving x
        // = 100 - 97 = 3. At 100 percent the third leg ends at x 0.
        path.plan(new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100));
        assertEquals(0, path.pointAt(0).x);
        assertEquals(0, path.pointAt(0).y);
        assertEquals(100, path.pointAt(50).x);
        assertEquals(50, path.pointAt(50).y);
        assertEquals(3, path.pointAt(99).x);
        assertEquals(100, path.pointAt(99).y);
        assertEquals(0, path.pointAt(100).x);
    }

    @Test
    public void powersChangeThePlayerUntilTheyRunOut() throws Exception {
        Player2 player = game.player;
        // Power 1 raises speed to 116, and running out returns it to 58. A powerType of -2 means
        // no power is running.
        player.applyPower((byte) 1);
        assertEquals(116, get(player, "speed"));
        assertNotNull(get(game, "itemImage"));
        player.update(15000);
        assertEquals(58, get(player, "speed"));
        assertEquals(-2, player.powerType);
        assertNull(get(game, "itemImage"));

        // While type 2 runs, setting state 2 gives state 3. A second type-2 box leaves the
        // controls unreversed and no power running.
        player.applyPower((byte) 2);
        player.setState((byte) 2);
        assertEquals(3, player.state);
        player.setState((byte) 0);
        player.applyPower((byte) 2);
        assertFalse(player.reversed);
        assertEquals(-2, player.powerType);
        assertNull(get(game, "itemImage"));

        // Type 3 drops speed to 14. An energy box taken meanwhile keeps type 3 as the running
        // power until it runs out.
        player.applyPower((byte) 3);
        assertEquals(14, get(player, "speed"));
        player.applyPower((byte) 0);
        assertEquals(3, player.powerType);
        player.update(3500);
        assertEquals(14, get(player, "speed"));
        player.update(15000);
        assertFalse(player.reversed);
        assertEquals(58, get(player, "speed"));
    }

    @Test
    public void catchesGrowTheComboThatIsBankedTimesItsCount() throws Exception {
        int score = ((Integer) get(game, "score")).intValue();
        // Type 9 adds its 30 at once, while type 3 with 1000 leaves the score alone.
        game.addBonus((byte) 9, 30);
        game.addBonus((byte) 3, 1000);
        assertEquals(score + 30, get(game, "score"));

        // Type 10 bonuses only build the combo text; updateScore(true) banks them, 30 + 100 × 2 =
        // 230, and clears the pending points.
        game.addBonus((byte) 10, 50);
        game.onComboHit();
        assertEquals("50", get(game, "comboText"));
        game.addBonus((byte) 10, 50);
        game.onComboHit();
        assertEquals("100x2", get(game, "comboText"));
        assertEquals(score + 30, get(game, "score"));
        call(game, "updateScore", boolean.class, Boolean.TRUE);
        assertEquals(score + 230, get(game, "score"));
        assertEquals(0, get(game, "pendingPoints"));
    }

    @Test
    public void aFreedEnemyIsCompactedBehindTheActiveOnes() {
        // Spawns three small jellyfish, frees slot 0 by hand and lowers the count. The update with
        // flag 4 moves the two active ones to the front, and the update with flag 3 brings the
        // freed object back in slot 2.
        Enemy.resetPools();
        Enemy.spawnFromPool((byte) 2, 3);
        Enemy freed = Enemy.smallPool[0];
        freed.active = false;
        Enemy.smallCount--;
        Enemy.setSpawnFlag(4);
        Enemy.updateAll(0, null, null, null);
        assertTrue(Enemy.smallPool[0].active && Enemy.smallPool[1].active);
        assertFalse(Enemy.smallPool[2].active);
        Enemy.setSpawnFlag(3);
        Enemy.updateAll(0, null, null, null);
        assertSame(freed, Enemy.smallPool[2]);
    }

    @Test
    public void anEnemyShotThatExpiresOnThePlayerHitsNoOneAndFreesOnlyItsSlot() throws Exception {
        Player2 player = game.player;
        int health = player.getHealth();
        // Two shots fire from the player's column, and the first one is moved onto the player near
        // the bottom.
        EnemyShot.fire(5, player.getRefPixelX(), 0);
        EnemyShot.fire(5, player.getRefPixelX(), 0);
        EnemyShot.pool[0].setPosition(player.getX(), Display2.screenHeight - 20);
        EnemyShot.updateAll(0, null, player);
        assertEquals(health, player.getHealth());
        // That shot frees only its own slot, so one shot stays active; clearAll leaves the pool
        // empty for other tests.
        assertEquals(1, get(EnemyShot.class, "activeCount"));
        EnemyShot.clearAll();
    }

    /**
     * The timeout fails the test if layout never ends.
     */
    @Test(timeout = 10000)
    public void bitmapFontBreaksLinesAtSpacesAndNewlines() throws Exception {
        // Two glyphs, a and b, from an 18 by 10 sheet.
        BitmapFont font = new BitmapFont(Image.createImage(18, 10), "ab", false, 6, 0,
                new char[][] { { 'a', 9 }, { 'b', 9 } }, null, null, 0);
        // At 30 px "ab ab" splits in two; the test expects 3 and 24 in fields 1 and 2 of the first
        // row and 3 in field 0 of the second.
        int[][] lines = layout(font, "ab ab", 30);
        assertEquals(2, lines.length);
        assertEquals(3, lines[0][1]);
        assertEquals(24, lines[0][2]);
        assertEquals(3, lines[1][0]);
        // 50 px fits both words on one line, while a newline forces two.
        assertEquals(1, layout(font, "ab ab", 50).length);
        assertEquals(2, layout(font, "ab\nab", 50).length);
        // Even a box narrower than a glyph gives two lines for "ab" and does not loop.
        assertEquals(2, layout(font, "ab", 5).length);
    }

    private static Image red(int width, int height) {
        // A mutable image filled solid red, used as both glyph sheet and tag image.
        Image image = Image.createImage(width, height);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Draws into a 30 px wide box of a white 60x80 image and tells whether the pixel at x, y came out red.
     */
    private static boolean drawsRedAt(String text, int boxY, int boxHeight, int align, int x, int y) {
        // Red glyphs plus one red 5 by 5 image drawn for the tag <IMG_0>, so any red pixel came
        // from the font.
        BitmapFont font = new BitmapFont(red(18, 10), "ab", false, 6, 0, new char[][] { { 'a', 9 }, { 'b', 9 } },
                null, new Image[] { red(5, 5) }, 4);
        Image canvas = Image.createImage(60, 80);
        font.drawString(canvas.getGraphics(), text, 0, boxY, 30, boxHeight, 0, align, false);
        int[] pixel = new int[1];
        canvas.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte before comparing the colour.
        return (pixel[0] & 0xFFFFFF) == 0xFF0000;
    }

    @Test
    public void bitmapFontDrawsTagsAndGlyphsInsideItsBox() {
        // The tag image draws at the top left; align 8, the RIGHT anchor, puts "a" at the right of
        // the 30 px box, red at x 17 and not at x 27.
        assertTrue(drawsRedAt("<IMG_0>", 0, 40, 0, 2, 2));
        assertTrue(drawsRedAt("a", 0, 40, 8, 17, 2));
        assertFalse(drawsRedAt("a", 0, 40, 8, 27, 2));
        // Moving the box down by 20 or 40 moves the glyph with it.
        assertTrue(drawsRedAt("a", 20, 20, 0, 2, 22));
        assertTrue(drawsRedAt("a", 40, 20, 0, 2, 42));
    }

    private static int[][] layout(BitmapFont font, String text, int width) throws Exception {
        // layoutLines is private, so it is reached by reflection with an offset of 0 and false.
        java.lang.reflect.Method method = BitmapFont.class.getDeclaredMethod("layoutLines", String.class, int.class,
                int.class, boolean.class);
        method.setAccessible(true);
        return (int[][]) method.invoke(font, text, width, 0, false);
    }

    @Test
    public void musicLoadsAllOrNothing() {
        // One null name makes the whole load fail, leaving nothing loaded and a count of 0.
        assertFalse(MidiPlayer.loadPlayers(GameMIDlet.getMIDlet(), new String[] { Display2.playerFiles[0], null }));
        assertFalse(MidiPlayer.isLoaded());
        assertEquals(0, MidiPlayer.getPlayerCount());
        // The full list of four files loads all four players.
        assertTrue(MidiPlayer.loadPlayers(GameMIDlet.getMIDlet(), Display2.playerFiles));
        assertEquals(4, MidiPlayer.getPlayerCount());
    }
}
