/*
 * Drives the game as a full-screen canvas: run() asks for a repaint every 70 ms until stopAll() is
 * called, then ends the MIDlet. Each paint first draws a loading screen that loads assets and,
 * after about twenty frames, hands over to the scene, which is then painted every frame. Key
 * events are buffered in static fields and handed to the scene once per frame. Music playback and
 * a 308-byte save block kept in record 1 of a record store are shared through static fields.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Holds the key for the current frame only, copied from pendingKey at the start of each game
     * paint.
     */
    public static int pressedKey;
    /**
     * Stays set after a press until a release has been seen by a paint, so it shows the key being
     * held.
     */
    public static int lastKey;
    private static int releasedKey;
    /**
     * Counts game frames since the last key press; keyPressed resets it.
     */
    public static int idleTicks;
    private static int pendingKey;
    private GameScreen scene;
    private static boolean stopped;
    /**
     * Zero or more while the loading screen runs; set to -100 once loading ends.
     */
    private int frame = 0;
    public static Graphics graphics;
    private static Sprite blankSprite;
    private static Image blankImage;
    private Image buffer;
    /**
     * The clip last started; hideNotify keeps it set so the clip can be resumed.
     */
    private static SoundClip music;
    private static boolean musicPlaying;
    private static boolean musicPaused;
    /**
     * Passed to VolumeControl.setLevel; 0 makes playLoop and playOnce do nothing.
     */
    static int soundLevel = 80;
    private static byte[] saveData;

    public GameCanvas() {
        this.scene = new GameScreen(this);
        // This value means "no key" in all four key fields.
        pressedKey = 268435455;
        lastKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        idleTicks = 0;
        stopped = false;
    }

    public static void stopAll() {
        stopped = true;
    }

    public final synchronized void run() {
        long nextFrame;
        try {
            while (!stopped) {
                // Sets the 70 ms frame period; the thread yields until the deadline, whether or
                // not the paint has run.
                nextFrame = System.currentTimeMillis() + 70L;
                repaint();
                while (nextFrame > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached after stopAll or any exception ends the loop.
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        musicPaused = true;
        // A looping clip is stopped but kept, with musicPlaying and musicPaused left true, so the
        // next game paint restarts it.
        if (musicPlaying) {
            SoundClip currentMusic = music;
            stopMusic();
            music = currentMusic;
            musicPlaying = true;
        }
    }

    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        lastKey = keyCode;
        idleTicks = 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public final void paint(Graphics gc) {
        graphics = gc;
        if (blankSprite == null) {
            blankImage = Image.createImage(10, 10);
            blankSprite = new Sprite(blankImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        // A negative frame means loading has finished. Until then each paint draws the loading
        // screen and counts loadingFrames.
        if (frame < 0) {
            scene.applyPendingState();
            // playLoop clears musicPaused, so this resume runs only once after each hide.
            if (soundLevel != 0 && music != null && musicPlaying && musicPaused) {
                playLoop(music);
            }
            // Takes at most one press per frame; a press that arrives during the scene paint waits
            // for the next frame.
            pressedKey = pendingKey;
            pendingKey = 268435455;
            scene.paint(graphics);
            idleTicks++;
            // lastKey is cleared only after a paint has run with the key, so even a short tap is
            // seen once as held.
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                lastKey = 268435455;
            }
        } else {
            try {
                if (buffer == null) {
                    SpriteLoader spriteLoader = new SpriteLoader('l', 0, 0);
                    buffer = spriteLoader.getImage();
                    spriteLoader.release();
                }
                // 背景
                fillScreen(0xFFFFFF);
                // Anchor 3 centres the loading image on the screen centre (120, 160).
                graphics.drawImage(buffer, 120, 160, 3);
                // 计数为1时加载资源
                if (GameScreen.loadingFrames == 1) {
                    scene.loadAssets();
                    scene.initGameData();
                }
                // 计数超过20后进入状态4
                if (++GameScreen.loadingFrames > 20) {
                    scene.changeState(4);
                    buffer = null;
                    frame = -100;
                }
            } catch (Exception ignored) {
            }
            // Key presses made during loading are dropped.
            pendingKey = 268435455;
        }
    }

    /**
     * 填充色彩
     *
     * @param color 颜色
     */
    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * 循环播放
     *
     * @param sound 要播放的音效
     */
    public static void playLoop(SoundClip sound) {
        if (soundLevel == 0) {
            return;
        }
        // Any clip that is playing is stopped first, so only one clip plays at a time.
        stopMusic();
        if (sound == null) {
            return;
        }
        try {
            if (sound.prepare()) {
                sound.playLoop();
                music = sound;
                musicPlaying = true;
                musicPaused = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 播放一次
     *
     * @param sound 要播放的音效
     */
    public static void playOnce(SoundClip sound) {
        if (soundLevel == 0) {
            return;
        }
        stopMusic();
        if (sound == null) {
            return;
        }
        try {
            if (sound.prepare()) {
                // stopMusic already cleared musicPlaying, so hideNotify will not restart a
                // one-shot clip.
                sound.playOnce();
                music = sound;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 停止音乐
     */
    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ignored) {
            }
            music = null;
        }
        musicPlaying = false;
    }

    /**
     * 保存数据
     */
    public static void saveData() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("lordmm_mo_v1", true);
            if (rms == null)
                return;
            // Overwrites record 1 with the whole buffer; loadData must have run first so that the
            // buffer and the record exist.
            rms.setRecord(1, saveData, 0, saveData.length);
            if (rms != null)
                rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * 读取数据
     */
    public static void loadData() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("lordmm_mo_v1", true);
            if (rms == null)
                return;
            // On first run a zero-filled 308-byte record is added, so record 1 exists from then
            // on.
            if (rms.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[308];
                rms.addRecord(saveData, 0, 308);
            } else {
                saveData = null;
                saveData = rms.getRecord(1);
            }
            if (rms != null)
                rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static byte readFlag(int flag) {

        // Returns byte 307, the last byte of the save block.
        return saveData[307];

    }

    public static int readBits(int field, int index) {
        int result = 0;
        // The field descriptor packs the width in the low 4 bits and the start byte above them.
        // Example: 0x52 with index 3 reads 2 bytes little-endian from byte 11.
        int width = field & 0xF;
        int baseOffset = field >> 4;
        int position = baseOffset + (index * width);
        // A start past the block reads as 0; a field running off the end keeps only the bytes
        // inside it.
        if (position >= 308) {
            return 0;
        }
        int i = position;
        int j = 0;
        while ((i < 308) && (j < width)) {
            // Little-endian: byte j is shifted left by j*8 bits.
            result |= (0xFF & saveData[i]) << (j << 3);
            j++;
            i += 1;
        }
        return result;
    }

    public static void writeByte(byte b, int field) {
        // Only the start byte in the descriptor is used; the width is ignored.
        int index = field >> 4;
        if (index >= 308) {
            return;
        }
        saveData[index] = b;
    }

    /**
     * Example: field 0x12 (start 1, width 2), index 0, value 0x1234 writes 0x34 to byte 1 and 0x12
     * to byte 2.
     */
    public static void writeBits(int value, int field, int index) {
        int width = field & 0xF;
        int baseOffset = field >> 4;
        int position = baseOffset + (index * width);
        if (position >= 308) {
            return;
        }
        int i = position;
        int j = 0;
        while ((i < 308) && (j < width)) {
            // Value bits above the field width are dropped.
            saveData[i] = (byte) (0xFF & value);
            value >>= 8;
            j++;
            i += 1;
        }
    }
}
