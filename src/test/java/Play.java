import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Drives the game as the phone does: a GameCanvas started from its loading screen, keys pressed
 * and frames painted one at a time. Reads private state by reflection.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** What the game handed to its host: the addresses of platformRequest, and "destroyed". */
    static final List<String> host = new ArrayList<String>();
    final GameCanvas canvas;
    final GameScreen screen;
    private final Graphics g = Image.createImage(240, 320).getGraphics();

    static {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Every emulator call passes through this proxy, which records host requests before
        // handing them on.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            host.add((String) args[0]);
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            // Ends the thread that asked, but keeps the MIDlet for the tests after.
                            host.add("destroyed");
                            throw new ThreadDeath();
                        }
                        return method.invoke(emulator, args);
                    }
                }));
    }

    /** Starts the game with the save as it stands, like a restart of the phone's game. */
    Play() throws Exception {
        // Statics outlive a Play, because the MIDlet stays loaded between tests; resetting them
        // starts every game alike.
        GameScreen.loadingFrames = 0;
        SceneController.transitionFrames = 0;
        Billing.setPaid(false);
        canvas = new GameCanvas();
        screen = (GameScreen) get(canvas, "scene");
        frames(22);
    }

    /** Starts the game on an empty record store, as on its first run. */
    static Play fresh() throws Exception {
        // Deleting a store that does not exist throws, and that is ignored.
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

    /** A fresh save with the full game bought, a hand of character 0's just dealt. */
    static Play toTable() throws Exception {
        Play play = toRecords();
        play.press(FIRE);
        return play;
    }

    Board board() throws Exception {
        return (Board) get(screen, "board");
    }

    /** Hands the bid to the player, who says yes: the player is landlord and leads. */
    void becomeLandlord() throws Exception {
        set(board(), "turn", 0);
        board().delay = 0;
        frames(1);
        press(FIRE);
    }

    /** Gives a seat the cards named, as "3 3 10 A 2 x X" (x and X the small and big joker). */
    void hand(int seat, String ranks) throws Exception {
        // Worked example: rank index * 4 + copies of that rank already given, so "3 3 10" gives 0,
        // 1, 28; x and X (index 13, 14) always give 52 and 53, so "x x" repeats 52.
        List<String> order = Arrays.asList("3 4 5 6 7 8 9 10 J Q K A 2 x X".split(" "));
        String[] names = ranks.split(" ");
        int[] hand = ((int[][]) get(board(), "hands"))[seat];
        int[] used = new int[15];
        for (int i = 0; i < names.length; i++) {
            int rank = order.indexOf(names[i]);
            // A fifth card of one rank runs into the next rank's codes; a name not in the list
            // makes rank -1, and used[-1] throws.
            hand[i] = rank < 13 ? rank * 4 + used[rank]++ : 39 + rank;
        }
        ((int[]) get(board(), "handSize"))[seat] = names.length;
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
            // Two frames after each key let the game act on it before the next key.
            frames(2);
        }
    }

    int state() throws Exception {
        return (Integer) get(screen, "currentState");
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // An int field takes a boxed Integer, which Field.set unboxes.
        field.set(target, value);
    }
}
