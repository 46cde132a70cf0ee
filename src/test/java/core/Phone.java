/*
 * Starts the MIDlet once per JVM in a headless host and acts on it as a user would, for both test
 * classes. It finds the shown screen, polls conditions with a 20 second limit, reads and sets
 * private members by reflection, and sends commands and list selections straight to the MIDlet's
 * commandAction. The game runs on its own threads, so each action waits first for the screen or
 * state it needs.
 */
package core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assert;

import unnamed.Display2;
import unnamed.GameScreen;

/**
 * Runs the MIDlet once per test JVM in the emulator's headless host, with the stand-in device, and
 * acts on it as a user does: soft keys, list selection and canvas keys.
 */
public final class Phone {
    /**
     * A check that may throw, so reflective reads can run inside a wait. Its exceptions pass out
     * of waitFor.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started = false;

    /**
     * Synchronized with the flag, so a second test class in the same JVM reuses the running MIDlet
     * and does not start another.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
                    "device.VibratingDevice", "core.GameMIDlet" });
            waitFor("the first screen", () -> current() != null);
        }
    }

    /**
     * Null until the MIDlet exists; afterwards it is whatever screen the MIDlet's Display shows.
     */
    public static Displayable current() {
        GameMIDlet midlet = GameMIDlet.getMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Polls every millisecond. It returns at once if the condition already holds, and after 20000
     * ms it fails with the awaited thing and the shown screen in the message.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " on " + current());
            }
            Thread.sleep(1);
        }
    }

    /**
     * A Class owner reads a static field. Only fields declared on that exact class are found, not
     * inherited ones.
     */
    public static Object get(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * Instance fields only; the value must fit the field, for example an Integer for an int.
     */
    public static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Finds a method declared on the owner's own class with exactly one parameter of this type.
     */
    public static Object call(Object owner, String name, Class<?> type, Object arg) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(owner, arg);
    }

    /**
     * Presses the soft key that holds the shown screen's command of this type.
     */
    public static void press(int commandType) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getCommandType() == commandType) {
                GameMIDlet.getMIDlet().commandAction((Command) command, screen);
                return;
            }
        }
        Assert.fail("no command of type " + commandType + " on " + screen);
    }

    /**
     * Selects the entry and sends SELECT_COMMAND as the select key would; the shown screen must be
     * a List.
     */
    public static void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        GameMIDlet.getMIDlet().commandAction(List.SELECT_COMMAND, list);
    }

    public static List menu() throws Exception {
        waitFor("the main menu", () -> current() instanceof List && Display2.menuTitle.equals(current().getTitle()));
        return (List) current();
    }

    /**
     * Reads the game's private byte state field.
     */
    public static byte state(GameScreen game) throws Exception {
        return ((Byte) get(game, "state")).byteValue();
    }

    /**
     * Starts a new game from the main menu and waits for play after the level banner.
     */
    public static GameScreen newGame() throws Exception {
        // Needs the main menu shown; index 0 is the new game entry.
        menu();
        choose(0);
        waitFor("the game screen", () -> current() instanceof GameScreen);
        GameScreen game = (GameScreen) current();
        waitFor("play", () -> state(game) == 1);
        return game;
    }

    /**
     * Opens the pause menu, moves back from continue to exit and selects it.
     */
    public static void quit(GameScreen game) throws Exception {
        // Waits for play first. The star key then opens the pause menu, 2 wraps from continue at 0
        // up to exit at 3, and 5 selects it.
        waitFor("play", () -> state(game) == 1);
        game.keyPressed(42);
        waitFor("the pause menu", () -> state(game) == 4);
        game.keyPressed(50);
        game.keyPressed(53);
        waitFor("the end of the game", () -> !(current() instanceof GameScreen));
    }
}
