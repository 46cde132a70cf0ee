/*
 * Holds the state every screen shares: screen size, fonts, fixed interface texts, the sound and
 * vibration flags, a ten-row ranking and one Random. initialize builds the fonts and loads
 * settings and ranking from two record stores, each kept as a single record. saveSettings and
 * saveScore write the settings and the ranking back through writeRecord. saveOptions changes the
 * flags only in memory and sets the player's muted flag, so the settings reach the store only
 * through saveSettings. Read and write failures are swallowed, so the values in memory stay as
 * they were.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Screen size, fonts, texts, settings and ranking shared by every screen. Settings and ranking are
 * kept in the phone's record store.
 */
public final class Display2 {
    /**
     * Zero until other code sets the screen size; RulesTest waits for a positive width before it
     * builds a game.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Line the player stands on; SplashCanvas sets it with the screen size.
     */
    public static int groundY;

    /**
     * Both are null until initialize runs.
     */
    public static Font listFont;
    public static Font textFont;

    /**
     * The tests recognise the main menu by this title.
     */
    public static final String menuTitle = "Medusas";
    public static final String newGameLabel = "Novo jogo";
    public static final String rankingLabel = "Recordes";
    public static final String optionsLabel = "Opções";
    public static final String helpLabel = "Ajuda";
    public static final String creditsLabel = "Créditos";
    public static final String exitLabel = "Sair";
    public static final String backLabel = "Voltar";
    public static final String closeLabel = "Fechar";
    public static final String okLabel = "OK";
    public static final String onLabel = "Ligado";
    public static final String offLabel = "Desligado";
    public static final String soundLabel = "Som";
    public static final String vibrateLabel = "Vibração";
    public static final String loadingTitle = "Carregando";
    public static final String loadingText = "Aguarde...";
    public static final String nameFormTitle = "Novo recorde";
    public static final String nameLabel = "Nome:";
    public static final String scoreLabel = "Pontos:";
    /**
     * The help form shows this as its text, which GameMIDletTest compares whole.
     */
    public static final String helpText = "Atire nas medusas e capture as pequenas com a rede.\n"
            + "4 ou esquerda: andar para a esquerda\n"
            + "6 ou direita: andar para a direita\n"
            + "5, 2, cima ou fogo: atirar\n"
            + "8 ou baixo: rede\n"
            + "*: pausa\n"
            + "Cada fase termina depois de capturar as medusas que ela pede. "
            + "As caixas que caem dão energia, velocidade, lentidão ou invertem os comandos.";
    public static final String creditsText = "Medusas\n\nUm jogo feito pela equipe deste projeto.";
    /**
     * Drawn with the HUD font, so only its letters are used.
     */
    public static final String levelPrefix = "nível ";
    public static final String hintText = "use o 8 e capture as medusas";

    /**
     * 0 splash and game over, 1 a jellyfish bursting, 2 end of a level, 3 a caught jellyfish.
     */
    public static final String[] playerFiles = { "/abertura.mid", "/estouro.mid", "/fase.mid", "/captura.mid" };

    /**
     * Each store keeps one record, with ID 1, rewritten whole on every save.
     */
    private static final String SETTINGS_STORE = "settings";
    private static final String RANKING_STORE = "ranking";
    /**
     * Name placed in every ranking row before the stored ranking is read.
     */
    private static final String EMPTY_NAME = "---";

    private static byte mode = 0;
    private static boolean soundOn = true;
    private static boolean vibrateOn = true;
    /**
     * Whether the device can vibrate, set through setVibration; vibrateOn is the player's own
     * choice.
     */
    private static boolean vibration = false;
    /**
     * The two arrays are parallel and sorted highest score first at index 0. saveScore keeps that
     * order.
     */
    private static final String[] rankingNames = new String[10];
    private static final int[] rankingScores = new int[10];
    private static final Random random = new Random();

    private Display2() {
    }

    public static final void setMode(byte value) {
        mode = value;
    }

    /**
     * Builds the fonts and reads the stored settings and ranking; a first run keeps sound and
     * vibration on and an empty ranking.
     */
    public static final void initialize() {
        // Until these run, listFont and textFont stay null for every screen that reads them.
        listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Resets the rows first, so a missing ranking record leaves ten placeholder rows with a
        // score of 0.
        for (int i = 0; i < 10; i++) {
            rankingNames[i] = EMPTY_NAME;
            rankingScores[i] = 0;
        }
        // One try covers both reads, so a failure on the settings store also skips the ranking.
        try {
            DataInputStream in = readRecord(SETTINGS_STORE);
            if (in != null) {
                soundOn = in.readBoolean();
                vibrateOn = in.readBoolean();
            }
            in = readRecord(RANKING_STORE);
            if (in != null) {
                for (int i = 0; i < 10; i++) {
                    rankingNames[i] = in.readUTF();
                    rankingScores[i] = in.readInt();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 to n - 1. For n of 0 or less it returns 0 rather than letting nextInt throw.
     */
    public static final int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    /**
     * Integer square root by Newton's method; 0 for values of 0 or less.
     */
    public static final long sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Starting at value makes the first estimate (value + 1) >> 1, the same as the general
        // step with root = value.
        long root = value;
        long next = (root + 1) >> 1;
        // Stops once the estimate no longer falls, which leaves the floor of the root. Example:
        // for 10 the estimates are 10, 5, 3, then 3 again, so the result is 3.
        while (next < root) {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final boolean isVibrateOn() {
        return vibrateOn;
    }

    public static final boolean hasVibration() {
        return vibration;
    }

    /**
     * Other code calls this to record whether the device can vibrate.
     */
    public static final void setVibration(boolean supported) {
        vibration = supported;
    }

    /**
     * The new flags stay in memory only; saveSettings has to run for a later initialize to read
     * them back.
     */
    public static final void saveOptions(boolean sound, boolean vibrate) {
        soundOn = sound;
        vibrateOn = vibrate;
        // The player's muted flag is kept as the opposite of the sound flag.
        MidiPlayer.setMuted(!sound);
    }

    /**
     * Writes the two flags in the order initialize reads them.
     */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrateOn);
            writeRecord(SETTINGS_STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Both getters return the live arrays, so a caller's writes change the ranking in memory
     * directly.
     */
    public static final String[] getRankingNames() {
        return rankingNames;
    }

    public static final int[] getRankingScores() {
        return rankingScores;
    }

    /**
     * The score must be positive and strictly beat the tenth row. A score equal to the last row
     * does not count: with 100 in the last row, 100 is refused.
     */
    public static final boolean isHighScore(int score) {
        return score > 0 && score > rankingScores[9];
    }

    /**
     * Puts a high score below the rows it does not beat and drops the last row; any other score
     * changes nothing.
     */
    public static final void saveScore(String name, int score) {
        if (!isHighScore(score)) {
            return;
        }
        // Starts in the last row, which is dropped, and moves each beaten row down one place.
        // Example: with 500 at index 5, a new 500 stops at index 6 because the comparison is
        // strict.
        int place = 9;
        while (place > 0 && score > rankingScores[place - 1]) {
            rankingNames[place] = rankingNames[place - 1];
            rankingScores[place] = rankingScores[place - 1];
            place--;
        }
        rankingNames[place] = name;
        rankingScores[place] = score;

        // Rewrites the whole ranking. If writing fails, the new order stays in memory and the
        // store keeps the old one.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++) {
                out.writeUTF(rankingNames[i]);
                out.writeInt(rankingScores[i]);
            }
            writeRecord(RANKING_STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first record of the store, or null when the store holds none.
     */
    private static final DataInputStream readRecord(String storeName) throws Exception {
        // Opening with create set to true makes a missing store, so a first run sees zero records
        // and gets null.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            // getRecord hands back a copy of the bytes, so the stream can still be read after the
            // store closes below.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            // Runs on both returns and on exceptions, so the store is never left open.
            store.closeRecordStore();
        }
    }

    private static final void writeRecord(String storeName, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            if (store.getNumRecords() == 0) {
                // The first record added to a new store gets ID 1, which every later read and
                // write uses.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
