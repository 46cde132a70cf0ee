/*
 * Builds and draws a layered scenery backdrop for one of three scene types, indexed by type, on a
 * width that can exceed the screen. create loads images from parallel tables by that index and
 * appends layers to the LayerManager from front to back: optional house sprites, a two-row ground
 * tile layer, drifting sprites, flower sprites, then a background strip. It also records each
 * moving sprite's starting x. paint fills solid sky and ground bands before the layers draw, and
 * updateParallax shifts the recorded sprites from their starting x as a distance grows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class Scenery extends LayerManager {
    private int  width = 0;
    /**
     * The colour, path and offset tables are all indexed by type; create reads them without a
     * range check, so a type other than 0 to 2 throws and create returns null.
     */
    private static final int[] skyColors = {9425406, 13366686, 13366686};
    private static final int[] groundColors = {10652, 141175, 141175};
    private static final String[] tileImagePaths = {"/tile_1.png", "/tile_2.png", "/tile_3.png"};
    private static final String[] backgroundPaths = {"/fundo_mar_1.png", "/fundo_mar_2.png", "/fundo_mar_2.png"};
    private static final String[][] housePaths = {{"/casa_lula.png", "/casa_bob.png"}, new String[0], {"/sandy_house.png"}};
    private static final String[][] flowerPaths = {{"/flower_1_01.png", "/flower_1_02.png", "/flower_1_03.png"}, {"/flower_2_01.png", "/flower_2_02.png", "/flower_2_03.png"}, {"/flower_2_01.png", "/flower_2_02.png", "/flower_2_03.png"}};
    /**
     * Per type, one y offset for each flower image, added to a point 24 px above the background
     * layer's top.
     */
    private static final int[][] flowerYOffsets = {{93, 141, 40}, {75, 136, 22}, {75, 136, 22}};
    /**
     * Added to the tile layer's top edge to give the drifting sprites' top edge; negative values
     * lift them above the ground.
     */
    private static final short[] spriteYOffsets = {-19, -10, -4};
    /**
     * Holds the drifting sprites first (parallaxCount of them), then the flower sprites;
     * spriteRefX keeps each one's x at creation so updateParallax can offset from a fixed origin.
     */
    private Sprite[] sprites = null;
    private short[] spriteRefX = null;
    private int parallaxCount = -1;
    /**
     * The tile image is cut into 3 columns by 1 row, giving tiles 1 to 3, since TiledLayer uses 0
     * for an empty cell.
     */
    private static final int[] tileGridSize = {3, 1};
    public TiledLayer backgroundLayer = null;
    public TiledLayer tileLayer = null;
    private byte type = -1;

    /**
     * Every exception is caught, so a missing image or a bad type yields null. LayerManager paints
     * earlier-appended layers over later ones, so the order of the append calls below sets the
     * depth from front to back.
     */
    public static final Scenery create(int width, byte type) {
        try {
            Scenery scenery = new Scenery();
            scenery.type = type;
            scenery.width = width;
            
            Image image = Image.createImage(tileImagePaths[type]);
            // Columns cover width plus one spare cell: a width of 352 and a 96-px tile image give
            // 32-px cells and 352 / 32 + 1 = 12 columns.
            scenery.tileLayer = new TiledLayer(width / (image.getWidth() / 3) + 1, 2, image, image.getWidth() / tileGridSize[0], image.getHeight() / tileGridSize[1]);
            // The two tile rows sit flush with the bottom of the screen, so Display2.screenHeight
            // must be set before create runs.
            scenery.tileLayer.setPosition(0, Display2.screenHeight - (scenery.tileLayer.getCellHeight() << 1));
            // Row 1 is solid tile 1; row 0 gets per-type tiles below.
            scenery.tileLayer.fillCells(0, 1, scenery.tileLayer.getColumns(), 1, 1);
            
            image = Image.createImage(backgroundPaths[type]);
            // One row of whole-image cells plus one spare column, placed directly above the tile
            // layer.
            scenery.backgroundLayer = new TiledLayer(width / image.getWidth() + 1, 1, image, image.getWidth(), image.getHeight());
            scenery.backgroundLayer.fillCells(0, 0, scenery.backgroundLayer.getColumns(), scenery.backgroundLayer.getRows(), 1);
            scenery.backgroundLayer.setPosition(0, Display2.screenHeight - scenery.backgroundLayer.getHeight() - (scenery.tileLayer.getCellHeight() << 1));
            
            Layer layer;
            Sprite sprite;
            switch (type) {
            case 0: 
                // Columns 0 and 1 of row 0 use tile 3 under the houses; the other columns get 2
                // plus Display2.random with bound 3 * 1 - 1 = 2.
                scenery.tileLayer.setCell(0, 0, 3);
                scenery.tileLayer.setCell(1, 0, 3);
                for (int i = 2; i < scenery.tileLayer.getColumns(); ++i) {
                    scenery.tileLayer.setCell(i, 0, 2 + Display2.random(tileGridSize[0] * tileGridSize[1] - 1));
                }
                layer = new Sprite((image = Image.createImage(housePaths[type][0])), image.getWidth(), image.getHeight());
                // The bottom edge lines up with the bottom of tile row 0.
                layer.setPosition(0, scenery.tileLayer.getY() + scenery.tileLayer.getCellHeight() - layer.getHeight());
                scenery.append(layer);
                layer = new Sprite((image = Image.createImage(housePaths[type][1])), image.getWidth(), image.getHeight());
                // The right edge ends 3 px short of the right edge of column 1.
                layer.setPosition((scenery.tileLayer.getCellWidth() << 1) - layer.getWidth() - 3, scenery.tileLayer.getY() + scenery.tileLayer.getCellHeight() - layer.getHeight());
                scenery.append(layer);
                break;
            case 1: 
                for (int i = 0; i < scenery.tileLayer.getColumns(); ++i) {
                    scenery.tileLayer.setCell(i, 0, 2 + Display2.random(tileGridSize[0] * tileGridSize[1] - 1));
                }
                break;
            case 2: 
                for (int i = 0; i < scenery.tileLayer.getColumns(); ++i) {
                    scenery.tileLayer.setCell(i, 0, 2 + Display2.random(tileGridSize[0] * tileGridSize[1] - 1));
                }
                sprite = new Sprite((image = Image.createImage(housePaths[type][0])), image.getWidth(), image.getHeight());
                // With the reference pixel at the bottom-left corner, the sprite starts at column
                // 1 and stands 5 px below row 0's bottom edge.
                sprite.defineReferencePixel(0, sprite.getHeight());
                sprite.setRefPixelPosition(scenery.tileLayer.getCellWidth(), scenery.tileLayer.getY() + scenery.tileLayer.getCellHeight() + 5);
                scenery.append(sprite);
                break;
            }
            
            // Appended after the houses, so it is painted behind them and in front of every layer
            // appended later.
            scenery.append(scenery.tileLayer);
            
            image = Image.createImage("/cenario_1.png");
            // Integer maths gives about 20% more drifting sprites than columns: 12 columns give 12
            // * 120 / 100 = 14. With three flower images the array then holds 14 + 6 = 20.
            scenery.parallaxCount = scenery.tileLayer.getColumns() * 120 / 100;
            scenery.sprites = new Sprite[scenery.parallaxCount + 2 * flowerPaths[type].length];
            scenery.spriteRefX = new short[scenery.sprites.length];
            
            int count = 0;
            
            for (int i = 0; i < scenery.parallaxCount; ++i) {
                // All drifting sprites share one image cut into three frames, each picking a
                // random frame; the reference pixel is the top centre.
                sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
                sprite.setFrame(Display2.random(3));
                sprite.defineReferencePixel(sprite.getWidth() >> 1, 0);
                // Mirrored when Display2.random(100) exceeds 49.
                if (Display2.random(100) > 49) {
                    sprite.setTransform(Sprite.TRANS_MIRROR);
                }
                sprite.setRefPixelPosition(Display2.random(width), Display2.screenHeight - (scenery.tileLayer.getCellHeight() << 1) + spriteYOffsets[type]);
                scenery.append(sprite);
                scenery.sprites[count] = sprite;
                // Stored as a short, so x values must fit in 16 bits.
                scenery.spriteRefX[count] = (short)sprite.getRefPixelX();
                ++count;
            }
            
            
            Image[] images = new Image[flowerPaths[type].length];
            for (int i = 0; i < images.length; ++i) images[i] = Image.createImage(flowerPaths[type][i]);
            
            Sprite[] sprites = new Sprite[2 * images.length];
            
            for (int j = 0; j < sprites.length; ++j) {
                // j / 2 uses each flower image for two sprites, and j % 2 puts the first of a pair
                // in the left half of width and the second in the right. With width 352, the
                // second gets x 176 plus a random offset bounded by 176.
                image = images[j / 2];
                sprite = sprites[j] = new Sprite(image, image.getWidth(), image.getHeight());
                sprite.defineReferencePixel(sprite.getWidth() >> 1, 0);
                // Vertically, each flower sits 24 px above the background's top, plus
                // Display2.random(12), plus its image's offset.
                sprite.setRefPixelPosition(width / 2 * (j % 2) + Display2.random(width / 2), scenery.backgroundLayer.getY() - 24 + Display2.random(12) + flowerYOffsets[type][j / 2]);
                scenery.append(sprite);
                scenery.sprites[count] = sprite;
                scenery.spriteRefX[count] = (short)sprite.getRefPixelX();
                ++count;
                if (Display2.random(100) > 49) sprites[j].setTransform(Sprite.TRANS_MIRROR);
            }
            
            // Appended last, so it is the rearmost layer.
            scenery.append(scenery.backgroundLayer);
            
            return scenery;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Fills the sky from the top down to the background layer and a ground band the tile layer's
     * height at the bottom, both width wide, then lets LayerManager draw the layers over them.
     */
    public final void paint(Graphics g, int x, int y) {
        g.setColor(skyColors[type]);
        g.fillRect(0, 0, width, Display2.screenHeight - backgroundLayer.getHeight() - tileLayer.getHeight());
        g.setColor(groundColors[type]);
        g.fillRect(0, Display2.screenHeight - tileLayer.getHeight(), width, tileLayer.getHeight());
        
        super.paint(g, x, y);
    }

    /**
     * Positions are recomputed from the stored starting x rather than moved step by step, so the
     * same distance always gives the same layout, and y is kept. Drifting sprites move at half
     * speed (distance >> 1) and flowers at 73%: a distance of 100 shifts them 50 and 73 px left.
     * Nothing happens until create has filled both arrays.
     */
    public final void updateParallax(int distance) {
        if (sprites != null && spriteRefX != null) {
            for (int i = 0; i < sprites.length; ++i) {
                if (i < parallaxCount) {
                    sprites[i].setRefPixelPosition(spriteRefX[i] - (distance >> 1), sprites[i].getRefPixelY());
                } else {
                    sprites[i].setRefPixelPosition(spriteRefX[i] - (73 * distance / 100), sprites[i].getRefPixelY());
                }
            }
        }
    }
}
