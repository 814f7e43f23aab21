import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as the phone does: a GameCanvas started from its loading screen, keys pressed
 * and frames painted one at a time. Reads private state by reflection.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final GameCanvas canvas;
    final GameScreen screen;
    private final Graphics g = Image.createImage(240, 320).getGraphics();

    /** Starts the game with the save as it stands, like a restart of the phone's game. */
    Play() throws Exception {
        GameScreen.dialogCount = 0;
        SceneController.transitionFrames = 0;
        Billing.setPaid(false);
        canvas = new GameCanvas();
        screen = (GameScreen) get(canvas, "scene");
        frames(22);
    }

    /** Starts the game on an empty record store, as on its first run. */
    static Play fresh() throws Exception {
        try {
            RecordStore.deleteRecordStore("lordmm_mo_v1");
        } catch (Exception none) {
        }
        return new Play();
    }

    /** Starts and goes through the sound prompt (sound off) and the title to the main menu. */
    static Play toMenu(boolean fresh) throws Exception {
        Play play = fresh ? fresh() : new Play();
        play.press(DOWN, FIRE, FIRE);
        return play;
    }

    /** A fresh save with the full game bought, on the record screen. */
    static Play toRecords() throws Exception {
        Play play = toMenu(true);
        Billing.setPaid(true);
        play.press(FIRE, SOFT_LEFT);
        return play;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            frames(2);
        }
    }

    int state() throws Exception {
        return (Integer) get(screen, "currentState");
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
