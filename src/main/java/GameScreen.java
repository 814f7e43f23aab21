/*
 * Drives the front end of a card game on a 240 by 320 MIDP canvas: a title prompt, main menu,
 * options, help, a sound prompt, a character record screen, a pause menu and the in-game board,
 * each chosen by an integer state code. Each call to paint reads GameCanvas.pressedKey, lets the
 * current state's branch act on it, and draws. A requested state takes effect only when
 * applyPendingState runs, which also resets the shared frame counters and prepares what the new
 * state needs. Per-character statistics live in parallel arrays indexed 0 to 7; beginSession loads
 * them from GameCanvas storage words, and saveCharacter and saveSettings write them back. Dialogs
 * and toasts are overlays drawn after the screen, and the screen handlers read dialogChoice once a
 * dialog is hidden.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    // 当前界面状态、待切换界面状态与上一个界面状态。
    private int currentState;
    private int pendingState;
    private int previousState;

    private int optionIndex; // 设置/选择选项索引。
    /**
     * Static, so the title blink, the help arrows and the sound prompt all share it.
     * applyPendingState sets it to 0 on every switch, so each screen's animation starts fresh.
     */
    private static int animFrame; // 通用动画帧计数（按键提示闪烁等）。

    static int loadingFrames; // 转场时清零。
    private Board board; // 对局逻辑对象。

    private static Random random;

    SpriteLoader backgroundSheet; // 背景与界面底图。
    SpriteLoader iconSheet;
    SpriteLoader cardSheet;
    SpriteLoader buttonSheet;
    private SpriteLoader panelSheet;

    private boolean busy;
    private int lastCommand;
    /**
     * When false, the next applyPendingState skips the per-state setup once and then sets it back
     * to true. The pause menu uses this to resume the board (state 16) without stopping music or
     * releasing images.
     */
    private boolean resetScreen;

    /**
     * Main menu row, 0 to 6, wrapping at both ends.
     */
    private int menuCursor;
    /**
     * +1 or -1. The help screen adds it to animFrame so the page arrows bounce between -1 and 3.
     */
    private int scrollDirection;
    private String[] mainMenuItems;
    /**
     * Frame counter for the pause menu's open and close delay. It grows by 40 on each pause-menu
     * frame and is held at 120 while the menu is open; the chosen action runs once it passes 320.
     */
    private int introOffset;
    /**
     * 0 while opening, 1 while open, 2 while closing.
     */
    private int introPhase;

    private static int cellWidth;
    /**
     * cellWidth is the game font's width of one CJK character, and the main menu panel is six of
     * them plus 10 pixels wide. Shift binds looser than minus, so panelLeft is (240 - panelWidth)
     * / 2, which centres the panel on the screen. With a 12-pixel glyph, panelWidth is 82 and
     * panelLeft is 79.
     */
    private static int panelWidth = (cellWidth = GameCanvas.font.stringWidth("菜")) * 6 + 10;
    private static int panelLeft = 240 - panelWidth >> 1;
    /**
     * Static initializers run in textual order, so cellWidth is already set here. The pause panel
     * is four glyphs plus 10 wide and is centred the same way: 58 wide at x 91 for a 12-pixel
     * glyph.
     */
    private static int boxWidth = (cellWidth << 2) + 10;
    private static int boxLeft = 240 - boxWidth >> 1;
    /**
     * Pause menu row, 0 to 3, wrapping.
     */
    private int pauseCursor;
    /**
     * Set by Back in the pause menu. Once the close delay ends, the menu then returns to the
     * screen beneath instead of running the selected row.
     */
    private boolean exitPending;
    private String[] pauseMenuItems;
    public int[] actionCodes;
    private boolean[] toggleStates;
    /**
     * Result of TextTable.wrap for the subtitle (tab 0) or the profile (tab 5). As the drawing
     * loops read it, element 0 holds the line count and element k holds the length of line k-1.
     */
    private byte[] wrapLines;

    public boolean dialogVisible;
    /**
     * 0 is a yes/no pair side by side, switched with the left and right keys. 1 is two stacked
     * rows, switched with up and down.
     */
    private int dialogType;
    /**
     * 0 picks the first answer (yes, or the top row) and 1 picks the second. hideDialog leaves
     * this value set, so a handler can read the answer after closing the dialog.
     */
    public int dialogChoice;
    private String dialogTitle;
    private String dialogSubtitle;

    /**
     * 0 hides the toast. Otherwise the value counts frames from 1 up to toastDuration; a duration
     * of -1 keeps the toast up.
     */
    private int toastTimer;
    private String toastText;
    /**
     * Wrap result for toastText, in the same format as wrapLines; null while the toast is hidden.
     */
    private byte[] toastLines;
    private int toastDuration;
    public boolean toastPersistent;

    /**
     * Created on the first drawNumber call, from frame 8 of the background sheet.
     */
    private DigitDrawer numberDrawer;

    /**
     * Per-character statistics, indexed by character 0 to 7. beginSession loads them and
     * saveCharacter stores them, using matching storage bases.
     */
    private int[] landlordGames;
    private int[] landlordWins;
    private int[] peasantGames;
    private int[] peasantWins;
    private int[] funds;
    private int[] totalGames;
    private int[] totalWins;
    private int[] streaks;

    public boolean[] locked; // 为 true 时表示该角色尚未开启。
    public TextEntry[] characters;
    public int[] selectedTeam; // 本局三名角色，下标 0 为玩家所选角色。
    public int gameMode; // 0=正常，1=游戏体验。
    public int baseScreen; // 0=主菜单，1=角色选择，2=对局中。
    public boolean soundEnabled;

    private int selectedChar; // 当前选中的角色索引。

    /**
     * Help page shown, number of pages, and number of help lines; each page holds 12 lines.
     */
    private int pageIndex;
    private int pageCount;
    private int listSize;
    private TextTable helpList;

    public TextTable nameTable;
    public int textScroll;
    public boolean musicOn;
    public boolean effectsOn;
    public boolean hintsOn;
    public int musicCounter;

    SoundClip startSound;
    SoundClip selectSound;
    SoundClip cancelSound;
    SoundClip errorSound;
    SoundClip moveSound;
    SoundClip confirmSound;
    SoundClip backSound;
    SoundClip alertSound;
    SoundClip winSound;
    SoundClip loseSound;
    SoundClip rewardSound;

    public SceneController sceneController;

    /**
     * Sets defaults only. The sheets, sounds, board and text tables are created later by
     * loadAssets and initGameData, and drawing depends on those. Every state field starts at -1,
     * meaning no screen.
     */
    public GameScreen(GameCanvas canvas) {
        this.busy = false;
        this.lastCommand = -1;
        this.resetScreen = true;
        this.menuCursor = 0;
        this.scrollDirection = 1;
        this.mainMenuItems = new String[]{"开始游戏", "游戏体验 ", "游戏设置", "游戏帮助", "天地游专区", "UCWeb", "退出游戏"};
        this.introOffset = 0;
        this.introPhase = 0;
        this.pauseCursor = 0;
        this.exitPending = false;
        this.pauseMenuItems = new String[]{"继续游戏", "游戏设置", "游戏帮助", "回主菜单"};
        this.actionCodes = new int[]{131075, 131076, 0, 65538};
        this.toggleStates = new boolean[]{false, false, false, false};
        this.dialogVisible = false;
        this.dialogType = 0;
        this.dialogChoice = 0;
        this.dialogTitle = "";
        this.dialogSubtitle = "";
        this.toastTimer = 0;
        this.toastText = "";
        this.toastDuration = 10;
        this.toastPersistent = false;
        this.landlordGames = new int[8];
        this.landlordWins = new int[8];
        this.peasantGames = new int[8];
        this.peasantWins = new int[8];
        this.funds = new int[8];
        this.totalGames = new int[8];
        this.totalWins = new int[8];
        this.streaks = new int[8];
        this.locked = new boolean[8];
        this.characters = new TextEntry[8];
        this.selectedTeam = new int[3];
        this.gameMode = 0;
        this.baseScreen = 0;
        this.soundEnabled = true;
        this.selectedChar = 0;
        this.textScroll = 0;
        this.musicOn = true;
        this.effectsOn = true;
        this.hintsOn = true;
        this.musicCounter = 0;
        this.currentState = -1;
        this.pendingState = -1;
        this.previousState = -1;
        // The Random is static, so constructing another GameScreen replaces and reseeds the shared
        // generator.
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Maps a non-negative random int onto min..max inclusive by taking it modulo the span. For 0
     * and 7 the span is 8, so a draw of 29 gives 29 % 8 + 0 = 5.
     */
    public static int randomInRange(int min, int max) {
        int value = Math.abs(random.nextInt());
        return value % (max - min + 1) + min;
    }

    /**
     * Builds the board and the scene controller. It then reads a fixed sequence of text tables
     * from streams opened on the background sheet, and only afterwards loads that sheet's image.
     * The help table's size sets pageCount, rounded up to whole pages of 12 lines.
     */
    public final void loadAssets() throws IOException {
        this.board = new Board(this);
        GameCanvas.loadData();
        this.sceneController = new SceneController(this);

        this.backgroundSheet = new SpriteLoader('r', 12, 5);
        this.sceneController.setBackground(this.backgroundSheet);
        new TextTable(this.backgroundSheet.openStream());
        this.helpList = new TextTable(this.backgroundSheet.openStream());
        this.listSize = this.helpList.count;
        // Ceiling division: 30 lines give 30 / 12 = 2 pages, plus one more for the remaining 6, so
        // 3.
        this.pageCount = this.helpList.count / 12;
        if (this.listSize % 12 != 0) {
            ++this.pageCount;
        }

        TextEntry.table = new TextTable(this.backgroundSheet.openStream());
        TextEntry.readKeys(this.backgroundSheet.openStream());
        this.nameTable = new TextTable(this.backgroundSheet.openStream());
        this.backgroundSheet.load();

        // The eight character entries load their data by index after TextEntry.table and its keys
        // have been set above.
        for(int i = 0; i < 8; ++i) {
            this.characters[i] = new TextEntry();
            this.characters[i].loadEntry(i);
        }

    }

    /**
     * Loads the icon, card, button and panel sheets and the sound clips. It then reads the three
     * sound and hint switches from storage, and runs first-run setup if that has not run yet.
     */
    public final void initGameData() throws IOException {
        this.iconSheet = new SpriteLoader('s', 50, 20);
        this.iconSheet.load();
        this.cardSheet = new SpriteLoader('p', 81, 20);
        this.cardSheet.load();
        this.buttonSheet = new SpriteLoader('e', 42, 20);
        this.buttonSheet.load();
        this.panelSheet = new SpriteLoader('f', 8, 20);
        this.panelSheet.load();
        this.startSound = new SoundClip(0);
        this.moveSound = new SoundClip(101);
        this.confirmSound = new SoundClip(102);
        this.backSound = new SoundClip(103);
        this.alertSound = new SoundClip(103);
        this.winSound = new SoundClip(105);
        this.loseSound = new SoundClip(106);
        this.errorSound = new SoundClip(107);
        new SoundClip(108);
        this.rewardSound = new SoundClip(109);
        this.selectSound = new SoundClip(1);
        this.cancelSound = new SoundClip(2);
        // Bits 1, 2 and 3 of word 3076 store the switches inverted: a clear bit means on. This
        // matches how saveSettings writes them.
        this.musicOn = (GameCanvas.readBits(3076, 0) >> 1 & 1) == 0;
        this.effectsOn = (GameCanvas.readBits(3076, 0) >> 2 & 1) == 0;
        this.hintsOn = (GameCanvas.readBits(3076, 0) >> 3 & 1) == 0;

        this.pauseCursor = 0;
        this.selectedChar = 0;
        this.menuCursor = 0;
        // Bit 4 of word 3076 marks that first-run setup has run. Setting it keeps only the low
        // four bits (& 15) and adds 16. Funds start at 100 for all eight characters, and lock word
        // 7 opens characters 0 to 2.
        if ((GameCanvas.readBits(3076, 0) >> 4 & 1) == 0) {
            GameCanvas.writeBits(GameCanvas.readBits(3076, 0) & 15 | 16, 3076, 0);
            for(int i = 0; i < 8; ++i) {
                this.funds[i] = 100;
            }

            this.saveSettings();
            GameCanvas.writeBits(7, 3140, 0);
            GameCanvas.saveData();
        }
    }

    /**
     * Draws the width by height region at srcX, srcY of the image onto x, y. It clips to the
     * target rectangle and draws the whole image shifted so the source corner lands on x, y;
     * anchor 20 is TOP|LEFT. The clip is then reset to the full 240 by 320 screen, so any clip the
     * caller had set is lost. For example, srcX 14 at x 226 draws the image at x 212, and only
     * columns 14 onward fall inside the clip.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Steps forward. Past the end it goes to 0 when wrap is set, or stays at count - 1 otherwise.
     * With count 7, index 6 gives 0 when wrapping and 6 when clamped.
     */
    private static int nextIndex(int index, int count, boolean wrap) {
        if (++index >= count) {
            index = wrap ? 0 : count - 1;
        }

        return index;
    }

    /**
     * Mirror of nextIndex: below 0 it goes to count - 1 when wrapping, or stays at 0 otherwise.
     */
    private static int prevIndex(int index, int count, boolean wrap) {
        if (--index < 0) {
            index = wrap ? count - 1 : 0;
        }

        return index;
    }

    /**
     * Commits a requested state change; nothing happens while pendingState is negative. It resets
     * the shared frame counters, releases images when leaving the record screen, and closes any
     * dialog and toast. Then, unless resetScreen was false for this one change, it runs the setup
     * for the new state.
     */
    public final void applyPendingState() {
        if (this.pendingState < 0) {
            return;
        }

        this.previousState = this.currentState;
        this.currentState = this.pendingState;
        this.exitPending = false;
        this.pendingState = -1;
        animFrame = 0;
        loadingFrames = 0;
        // Leaving state 5 releases the four sheets even when resetScreen makes the setup below be
        // skipped.
        switch(this.previousState) {
        case 5:
            this.unloadImages();
            break;
        default:
            break;
        }

        // Overlays never survive a state change, so a dialog or toast still showing is cleared
        // here.
        this.hideToast();
        this.hideDialog();
        // A false resetScreen applies to one change only: it is restored here, and the target
        // screen keeps whatever state it had.
        if (!this.resetScreen) {
            this.resetScreen = true;
        } else {
            switch(this.currentState) {
            case 0:
                // The title screen starts the looping start music; the main menu stops it on its
                // first key press.
                this.unloadImages();
                GameCanvas.playLoop(this.startSound);
                break;
            case 1:
                // baseScreen 0 makes options and help return to the main menu.
                this.baseScreen = 0;
                this.unloadImages();
                this.optionIndex = 0;
                this.resetIntro();
                break;
            case 2:
                this.unloadImages();
                this.optionIndex = 0;
                break;
            case 3:
                this.pageIndex = 0;
                this.unloadImages();
                this.optionIndex = 0;
                break;
            case 4:
                this.optionIndex = 0;
                break;
            case 5:
                // baseScreen 1 makes options, help and the pause menu return to this screen and
                // draw the character grid beneath them. Tab 0 and the wrapped subtitle are
                // prepared for the selected character.
                this.baseScreen = 1;
                this.optionIndex = 0;
                this.textScroll = 0;
                this.unloadImages();
                if (this.optionIndex == 0) {
                    this.wrapLines = TextTable.wrap(this.characters[this.selectedChar].subtitle, 200, 6);
                }
                break;
            case 7:
                // The music counter resets only when the pause menu opens over a game in
                // progress.
                if (this.baseScreen == 2) {
                    this.musicCounter = 0;
                }
                this.resetIntro();
                break;
            case 16:
                // Entering the board with setup stops music, marks baseScreen 2 and releases the
                // sheets. Resuming from the pause menu passes resetScreen false and skips all of
                // this.
                GameCanvas.stopMusic();
                this.baseScreen = 2;
                this.unloadImages();
            }

        }
    }

    /**
     * Calls release on the background, icon, card and button sheets; the panel sheet is left as it
     * is.
     */
    public final void unloadImages() {
        this.backgroundSheet.release();
        this.iconSheet.release();
        this.cardSheet.release();
        this.buttonSheet.release();
    }

    /**
     * Only records the request. It takes effect at the next applyPendingState, so the rest of the
     * current paint call still sees the old state.
     */
    private void setPendingState(int state, boolean resetScreen) {
        this.resetScreen = resetScreen;
        this.pendingState = state;
    }

    /**
     * Public form of a state request, which always runs the new state's setup.
     */
    public final void changeState(int state) {
        this.setPendingState(state, true);
    }

    /**
     * Runs one frame. While a scene transition counts down, only the scene controller paints and
     * no key is handled. Otherwise the current state's branch handles GameCanvas.pressedKey and
     * draws, the dialog overlay then handles the same key and draws, and the toast is drawn last,
     * on top.
     */
    public final void paint(Graphics g) {
        int index;
        if (SceneController.transitionFrames > 0) {
            this.sceneController.paint(g);
        } else {
            g.setFont(GameCanvas.font);
            switch(this.currentState) {
            case 0:
                // 268435455 (0x0FFFFFFF) is the value that means no key is pressed, so any other
                // value counts as a press.
                if (GameCanvas.pressedKey != 268435455) {
                    this.setPendingState(1, true);
                }

                this.drawBackground(g);
                // animFrame cycles 0 to 7 through & 7, so the prompt shows for 4 frames and hides
                // for 4. The prompt is drawn four times in black, one pixel off to each side, then
                // once in white at the centre; anchor 17 is TOP|HCENTER.
                if (animFrame < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", 119, 233, 17);
                    g.drawString("按任意键开始", 121, 233, 17);
                    g.drawString("按任意键开始", 120, 234, 17);
                    g.drawString("按任意键开始", 120, 232, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 120, 233, 17);
                }

                ++animFrame;
                animFrame &= 7;
                break;
            case 1:
                // Any key stops the title music that state 0 started.
                if (GameCanvas.pressedKey != 268435455) {
                    GameCanvas.stopMusic();
                }

                switch(GameCanvas.pressedKey) {
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Items 0 and 1 start a session directly only when slot 1 of word 3332 is
                    // above zero, and onMenuSelect(1) raises that slot. Item 1 also starts a
                    // session when the counter at 4913 is not negative. Otherwise the scene
                    // controller goes to scene 1. Items 4 to 6 reset Timing.counter and start a
                    // transition to scene 6, 255 or 262.
                    switch(this.menuCursor) {
                    case 0:
                        if (GameCanvas.readBits(3332, 1) > 0) {
                            this.beginSession(this.menuCursor);
                            break;
                        }

                        this.sceneController.goTo(1, false, false);
                        break;
                    case 1:
                        if (GameCanvas.readBits(3332, 1) > 0 || GameCanvas.readFlag(4913) >= 0) {
                            this.beginSession(this.menuCursor);
                            break;
                        }

                        this.sceneController.goTo(1, false, false);
                        break;
                    case 2:
                        this.setPendingState(2, true);
                        break;
                    case 3:
                        this.setPendingState(3, true);
                        break;
                    case 4:
                        Timing.counter = 0;
                        this.sceneController.nextScene = 6;
                        SceneController.startTransition(17413);
                        break;
                    case 5:
                        Timing.counter = 0;
                        this.sceneController.nextScene = 255;
                        SceneController.startTransition(17413);
                        break;
                    case 6:
                        Timing.counter = 0;
                        this.sceneController.nextScene = 262;
                        SceneController.startTransition(17413);
                    }
                    break;
                case -4:
                case -2:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    // Right and down both step forward through the seven items, wrapping from the
                    // last back to the first. Left and up step back.
                    this.menuCursor = nextIndex(this.menuCursor, 7, true);
                    break;
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    this.menuCursor = prevIndex(this.menuCursor, 7, true);
                    break;
                // Each of these seven codes names one item, as index = code - 34832. A code for
                // another item only moves the cursor there; a code for the item already under the
                // cursor runs it, as the confirm keys do. For example, 34834 with the cursor on 0
                // moves the cursor to 2.
                case 34832:
                case 34833:
                case 34834:
                case 34835:
                case 34836:
                case 34837:
                case 34838:
                    if (this.menuCursor == (index = GameCanvas.pressedKey - 34832)) {
                        switch(this.menuCursor) {
                        case 0:
                            if (GameCanvas.readBits(3332, 1) > 0) {
                                this.beginSession(this.menuCursor);
                                break;
                            }

                            this.sceneController.goTo(1, false, false);
                            break;
                        case 1:
                            if (GameCanvas.readBits(3332, 1) > 0 || GameCanvas.readFlag(4913) >= 0) {
                                this.beginSession(this.menuCursor);
                                break;
                            }

                            this.sceneController.goTo(1, false, false);
                            break;
                        case 2:
                            this.setPendingState(2, true);
                            break;
                        case 3:
                            this.setPendingState(3, true);
                            break;
                        case 4:
                            Timing.counter = 0;
                            this.sceneController.nextScene = 6;
                            SceneController.startTransition(17413);
                            break;
                        case 5:
                            Timing.counter = 0;
                            this.sceneController.nextScene = 255;
                            SceneController.startTransition(17413);
                            break;
                        case 6:
                            Timing.counter = 0;
                            this.sceneController.nextScene = 262;
                            SceneController.startTransition(17413);
                        }
                    } else {
                        this.menuCursor = index;
                    }
                }

                this.drawBackground(g);
                // The panel spans y 184 to 320, and seven rows of 18 pixels starting at 189 end at
                // 315.
                drawRoundPanel(g, panelLeft, 184, panelWidth, 136);

                for(index = 0; index < 7; ++index) {
                    // The row under the cursor is drawn in 0xFFFF00 and the others in white.
                    int color = index == this.menuCursor ? 16776960 : 16777215;
                    int itemY = 189 + index * 18;
                    drawShadowText(g, this.mainMenuItems[index], 120, itemY, 17, color, 0);
                }
                break;
            case 2:
                this.drawOptions(g);
                // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin these two labels to the
                // bottom corners of the screen.
                drawShadowText(g, "切换", 8, 316, 36, 16776192, 9062144);
                drawShadowText(g, "返回", 232, 316, 40, 16776192, 9062144);
                break;
            case 3:
                switch(GameCanvas.pressedKey) {
                // Back returns to the screen that opened help. baseScreen 0 returns to the main
                // menu, and screens 1 and 2 return to the pause menu.
                case -7:
                    switch(this.baseScreen) {
                    case 0:
                        this.setPendingState(1, true);
                        break;
                    case 1:
                        this.setPendingState(7, true);
                        break;
                    case 2:
                        this.setPendingState(7, true);
                    default:
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Paging clamps rather than wraps, so pressing down on the last page does
                    // nothing.
                    this.pageIndex = nextIndex(this.pageIndex, this.pageCount, false);
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    this.pageIndex = prevIndex(this.pageIndex, this.pageCount, false);
                    break;
                // Codes 4101 and 4102 page back and forward, the same as the up and down keys.
                case 4101:
                    this.pageIndex = prevIndex(this.pageIndex, this.pageCount, false);
                    break;
                case 4102:
                    this.pageIndex = nextIndex(this.pageIndex, this.pageCount, false);
                }

                g.setColor(8404549);
                g.fillRect(0, 0, 240, 320);
                g.setColor(15495073);
                g.fillRect(0, 30, 240, 240);
                drawShadowText(g, "游戏帮助", 120, 6, 17, 16514304, 3294985);
                g.setColor(16769274);
                g.drawLine(0, 28, 240, 28);
                g.setColor(5835863);
                g.drawLine(0, 29, 240, 29);
                g.setColor(16769274);
                g.drawLine(0, 270, 240, 270);
                g.setColor(5835863);
                g.drawLine(0, 271, 240, 271);
                g.setColor(16776960);
                // Page arrows show only where another page exists. animFrame, bouncing between -1
                // and 3, moves them a few pixels.
                if (this.pageIndex > 0) {
                    this.drawIcon(g, 226, 30 + animFrame, 2);
                }

                if (this.pageIndex < this.pageCount - 1) {
                    this.drawIcon(g, 226, 270 - animFrame - 11, 3);
                }

                int lineY = 35;
                int entry = this.pageIndex * 12;

                for(int row = 0; row < 12 && entry < this.listSize; ++row) {
                    g.drawString(this.helpList.get(entry), 12, lineY, 20);
                    lineY += 18;
                    ++entry;
                }

                g.drawString("- " + (this.pageIndex + 1) + "/" + this.pageCount + " -", 120, 275, 17);
                // The direction flips at the ends. Because the check runs before the step,
                // animFrame goes 0, 1, 2, 3, 2, 1, 0, -1, 0 and repeats.
                if (animFrame > 2) {
                    this.scrollDirection = -1;
                }

                if (animFrame < 0) {
                    this.scrollDirection = 1;
                }

                animFrame += this.scrollDirection;
                drawTextBottomRight("返回", 16776960);
                break;
            case 4:
                // Sound prompt. previousIndex lets a direct pick of the row already selected act
                // as confirm.
                int previousIndex = this.optionIndex;
                g.setColor(10043753);
                g.fillRect(0, 0, 240, 320);
                switch(GameCanvas.pressedKey) {
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (animFrame >= 0) {
                        // Choosing the first row, on, sets soundLevel to 80, and the other row
                        // sets it to 0; the title screen comes next.
                        GameCanvas.soundLevel = this.optionIndex == 0 ? 80 : 0;
                        this.setPendingState(0, true);
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    ++this.optionIndex;
                    if (this.optionIndex > 1) {
                        this.optionIndex = 1;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    --this.optionIndex;
                    if (this.optionIndex < 0) {
                        this.optionIndex = 0;
                    }
                    break;
                // 4097 and 4098 map to rows 0 and 1. Picking the row already selected confirms it.
                case 4097:
                case 4098:
                    this.optionIndex = GameCanvas.pressedKey - 4097;
                    if (previousIndex == this.optionIndex && animFrame >= 0) {
                        GameCanvas.soundLevel = this.optionIndex == 0 ? 80 : 0;
                        this.setPendingState(0, true);
                    }
                }

                ++animFrame;
                if (animFrame > 3) {
                    animFrame = 0;
                }

                g.setColor(16776960);
                g.drawString("开启音效么？", 120, 128, 17);
                g.setColor(11287380);
                // For row 1 the highlight bar sits 26 pixels lower, matching the two labels at y
                // 172 and y 198.
                index = this.optionIndex * 26;
                g.fillRect(0, index + 171, 240, 20);
                g.setColor(16777215);
                g.drawRect(0, index + 171, 239, 20);
                g.setColor(16776960);
                g.drawString("打开", 109, 172, 20);
                g.drawString("关闭", 109, 198, 20);
                break;
            case 5:
                this.drawRecordScreen(g);
                break;
            case 6:
                // State 6 shows frame 0 of the background sheet and handles no keys in this
                // method.
                this.backgroundSheet.select(0);
                g.drawImage(this.backgroundSheet.image, 0, 0, 20);
                break;
            case 7:
                this.drawPauseMenu(g);
                break;
            case 16:
                // The board steps run in this order on each frame: refresh, advance, key handling,
                // then painting.
                this.board.refresh();
                this.board.advance();
                this.board.handleKey(GameCanvas.pressedKey);
                this.board.paint(g);
            }

            // The dialog overlay sees the same key as the screen beneath it, after that screen has
            // already acted. Confirm and back only play a sound here; the screen handlers close
            // the dialog and read dialogChoice.
            if (this.dialogVisible) {
                switch(GameCanvas.pressedKey) {
                case -7:
                case -6:
                case -5:
                    GameCanvas.playOnce(this.confirmSound);
                    break;
                case -4:
                case -3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                    // Yes/no dialogs switch with left and right, and choice dialogs with up and
                    // down. The two answers are toggled, never set directly.
                    if (this.dialogType == 0) {
                        GameCanvas.playOnce(this.moveSound);
                        this.dialogChoice = this.dialogChoice == 0 ? 1 : 0;
                    }
                    break;
                case -2:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    if (this.dialogType == 1) {
                        GameCanvas.playOnce(this.moveSound);
                        this.dialogChoice = this.dialogChoice == 0 ? 1 : 0;
                    }
                }

                if (this.dialogType == 0) {
                    drawOutlinedText(g, this.dialogTitle, 120, 113, 17, 16777215, 3876352);
                    // Icon frame 48 marks the current answer, under 是 at x 105 or under 否 at x
                    // 133.
                    this.iconSheet.select(48);
                    g.drawImage(this.iconSheet.image, this.dialogChoice == 0 ? 105 : 133, 133, 17);
                    g.setColor(16514304);
                    g.drawString("是", 105, 135, 17);
                    g.drawString("否", 133, 135, 17);
                }

                if (this.dialogType == 1) {
                    g.setColor(2327039);
                    // The selected row's box is drawn at y 111 for the first answer, or 24 pixels
                    // lower for the second, behind the title and subtitle text.
                    index = this.dialogChoice == 0 ? 0 : 24;
                    g.fillRect(80, index + 111, 80, 22);
                    g.setColor(14990425);
                    g.drawRect(80, index + 111, 80, 22);
                    g.setColor(2327039);
                    index = this.dialogChoice == 0 ? 0 : 24;
                    g.drawRect(81, index + 112, 78, 20);
                    drawOutlinedText(g, this.dialogTitle, 120, 113, 17, 16777215, 3876352);
                    drawOutlinedText(g, this.dialogSubtitle, 120, 137, 17, 16777215, 3876352);
                }
            }

            this.drawToast(g);
        }
    }

    /**
     * Fills a rounded rectangle and draws five nested borders, each one pixel further in: one
     * outer colour, then two rows of a second colour and two of a third.
     */
    private static void drawRoundPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(16744895);
        g.fillRoundRect(x, y, width, height, 4, 4);
        g.setColor(9447246);
        g.drawRoundRect(x, y, width, height, 4, 4);
        g.setColor(16511231);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        g.setColor(16511231);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
        g.setColor(16756178);
        g.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 4, 4);
        g.setColor(16756178);
        g.drawRoundRect(x + 4, y + 4, width - 8, height - 8, 4, 4);
    }

    /**
     * Handles the pause menu, drawn over whatever baseScreen names. With a dialog up, keys go to
     * the dialog. Otherwise a confirm or back press starts the closing delay, and the chosen
     * action runs only once introOffset passes 320.
     */
    private void drawPauseMenu(Graphics g) {
        if (this.dialogVisible) {
            switch(GameCanvas.pressedKey) {
            // Back closes the dialog. For base screens 1 and 2 it requests the pause menu again,
            // which restarts its opening animation.
            case -7:
                this.hideDialog();
                switch(this.baseScreen) {
                case 1:
                    this.setPendingState(7, true);
                    break;
                case 2:
                    this.setPendingState(7, true);
                default:
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.hideDialog();
                // Answer 0 saves and leaves. In a game, the board is reshuffled and, in normal
                // mode, the record screen opens for the same character; trial mode and the other
                // screens go to the main menu.
                if (this.dialogChoice == 0) {
                    this.saveSettings();
                    this.saveBestFunds();
                    if (this.baseScreen == 2) {
                        this.board.shuffle();
                        this.board.delay = 10;
                        this.board.refresh();
                        if (this.gameMode == 0) {
                            this.selectCharacter(this.selectedChar);
                        } else {
                            this.setPendingState(1, true);
                        }
                    } else {
                        this.setPendingState(1, true);
                    }
                } else {
                    // Any other answer returns to the main menu from the record screen, or to the
                    // pause menu during a game.
                    switch(this.baseScreen) {
                    case 1:
                        this.setPendingState(1, true);
                        break;
                    case 2:
                        this.setPendingState(7, true);
                    default:
                    }
                }

                GameCanvas.playOnce(this.confirmSound);
            default:
            }
        } else {
            // The labels depend on where the menu was opened. Row 0 reads continue in a game and
            // save elsewhere; row 3 reads back to main menu only over the record screen.
            this.pauseMenuItems[0] = this.baseScreen == 2 ? "继续游戏" : "存储游戏";
            this.pauseMenuItems[3] = this.baseScreen == 1 ? "回主菜单" : "退出游戏";
            switch(GameCanvas.pressedKey) {
            case -7:
                GameCanvas.playOnce(this.confirmSound);
                // Back starts the closing delay with exitPending set, so the menu returns to the
                // screen beneath.
                this.introPhase = 2;
                this.exitPending = true;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                GameCanvas.playOnce(this.confirmSound);
                this.introPhase = 2;
                // In normal mode outside a game, saving from row 0 happens at once with a toast,
                // and introPhase goes back to 1 so the menu stays open. Every other confirm starts
                // the closing delay.
                if (this.pauseCursor == 0 && this.baseScreen != 2 && this.gameMode == 0) {
                    this.saveSettings();
                    this.showToast("保存成功！", 10);
                    this.introPhase = 1;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                this.pauseCursor = nextIndex(this.pauseCursor, 4, true);
                GameCanvas.playOnce(this.moveSound);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.pauseCursor = prevIndex(this.pauseCursor, 4, true);
                GameCanvas.playOnce(this.moveSound);
            }

            // Panel top: 100 by default, 157 over the character grid, and 114 over the board.
            // Those are drawn first so the panel covers them.
            int panelY = 100;
            switch(this.baseScreen) {
            case 0:
            default:
                break;
            case 1:
                panelY = 157;
                this.drawCharacterGrid(g);
                break;
            case 2:
                panelY = 114;
                this.board.drawHand(g);
                this.board.drawTable(g);
            }

            // Over the record screen the bottom bar is redrawn. Frame 3 is split, with its left
            // half at x 6 and its right half ending at x 234. A 26-pixel label cut from frame 38
            // at offset 26 sits on the left part.
            if (this.baseScreen == 1) {
                this.iconSheet.select(3);
                int halfWidth = this.iconSheet.image.getWidth() >> 1;
                int height = this.iconSheet.image.getHeight();
                int barY = 320 - height - 6;
                drawImageRegion(g, this.iconSheet.image, 6, barY, 0, 0, halfWidth, height);
                drawImageRegion(g, this.iconSheet.image, 234 - halfWidth, barY, halfWidth, 0, halfWidth, height);
                this.iconSheet.select(38);
                drawImageRegion(g, this.iconSheet.image, 17, barY + 8, 26, 0, 26, 13);
            }

            // Timing worked through: opening goes 40, 80, 120 and then holds. After a confirm the
            // offset runs 160, 200, 240, 280, 320, 360, so the action runs on the sixth frame.
            this.introOffset += 40;
            boolean finished = false;
            switch(this.introPhase) {
            case 0:
                if (this.introOffset > 120) {
                    this.introOffset = 120;
                    this.introPhase = 1;
                }
                break;
            case 1:
                this.introOffset = 120;
                break;
            case 2:
                if (this.introOffset > 320) {
                    finished = true;
                }
            }

            if (finished) {
                // Back (exitPending) returns to the screen under the menu: the record screen for
                // base screen 1, the game for base screen 2.
                if (this.exitPending) {
                    switch(this.baseScreen) {
                    case 1:
                        this.setPendingState(5, true);
                        break;
                    case 2:
                        this.setPendingState(16, true);
                        return;
                    default:
                        break;
                    }
                    return;
                }

                // Row 0 resumes the board without setup (resetScreen false), during a game or in
                // trial mode. Row 1 opens options and row 2 opens help.
                switch(this.pauseCursor) {
                case 0:
                    if (this.baseScreen == 2) {
                        this.setPendingState(16, false);
                    } else if (this.gameMode != 0) {
                        this.setPendingState(16, false);
                    }
                    break;
                case 1:
                    this.setPendingState(2, true);
                    break;
                case 2:
                    this.setPendingState(3, true);
                    break;
                case 3:
                    // Row 3 saves and leaves, the same way answer 0 of the dialog above does.
                    this.saveSettings();
                    this.saveBestFunds();
                    if (this.baseScreen == 2) {
                        this.board.shuffle();
                        this.board.delay = 10;
                        this.board.refresh();
                        if (this.gameMode == 0) {
                            this.selectCharacter(this.selectedChar);
                        } else {
                            this.setPendingState(1, true);
                        }
                    } else {
                        this.setPendingState(1, true);
                    }
                }
            }

            // Four rows of 18 pixels starting at panelY + 5 fit inside the 82-pixel panel.
            drawRoundPanel(g, boxLeft, panelY, boxWidth, 82);

            for(int item = 0; item < this.pauseMenuItems.length; ++item) {
                int color = item == this.pauseCursor ? 16776960 : 16777215;
                drawShadowText(g, this.pauseMenuItems[item], 120, panelY + 5 + item * 18, 17, color, 0);
            }

        }
    }

    /**
     * Restarts the pause menu's opening delay from zero.
     */
    private void resetIntro() {
        this.introOffset = 0;
        this.introPhase = 0;
    }

    /**
     * Frame 3 of the background sheet fills the screen from the top-left corner.
     */
    private void drawBackground(Graphics g) {
        this.backgroundSheet.select(3);
        g.drawImage(this.backgroundSheet.image, 0, 0, 20);
    }

    /**
     * Options screen with three rows: sound, music and effects. Confirm toggles the row under the
     * cursor. Back returns to the main menu from baseScreen 0, or to the pause menu otherwise. The
     * screen beneath is drawn first, and the rows are placed at a position chosen for each base
     * screen.
     */
    private void drawOptions(Graphics g) {
        int previousIndex = this.optionIndex;
        switch(GameCanvas.pressedKey) {
        case -7:
            GameCanvas.playOnce(this.confirmSound);
            switch(this.baseScreen) {
            case 0:
                this.setPendingState(1, true);
                break;
            case 1:
                this.setPendingState(7, true);
                break;
            case 2:
                this.setPendingState(7, true);
            default:
            }
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            switch(this.optionIndex) {
            case 0:
                // Sound counts as on only at level 80. Toggling turns 0 into 80 and any non-zero
                // level into 0.
                GameCanvas.soundLevel = GameCanvas.soundLevel == 0 ? 80 : 0;
                GameCanvas.playOnce(this.confirmSound);
                break;
            case 1:
                this.musicOn = !this.musicOn;
                this.musicCounter = 0;
                GameCanvas.playOnce(this.confirmSound);
                break;
            case 2:
                this.effectsOn = !this.effectsOn;
                GameCanvas.playOnce(this.confirmSound);
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            GameCanvas.playOnce(this.moveSound);
            this.optionIndex = nextIndex(this.optionIndex, 3, true);
            break;
        case -1:
        case Canvas.KEY_NUM2:
            GameCanvas.playOnce(this.moveSound);
            this.optionIndex = prevIndex(this.optionIndex, 3, true);
            break;
        // Direct codes use index = code - 4097, so 4097 to 4099 select rows 0 to 2. A code for the
        // row already selected toggles that row.
        case 4097:
        case 4098:
        case 4099:
        case 4100:
        case 4102:
            this.optionIndex = GameCanvas.pressedKey - 4097;
            if (previousIndex != this.optionIndex) {
                GameCanvas.playOnce(this.moveSound);
            } else {
                switch(this.optionIndex) {
                case 0:
                    GameCanvas.soundLevel = GameCanvas.soundLevel == 0 ? 80 : 0;
                    GameCanvas.playOnce(this.confirmSound);
                    break;
                case 1:
                    this.musicOn = !this.musicOn;
                    this.musicCounter = 0;
                    GameCanvas.playOnce(this.confirmSound);
                    break;
                case 2:
                    this.effectsOn = !this.effectsOn;
                    GameCanvas.playOnce(this.confirmSound);
                }
            }
        }

        // toggleStates mirrors the switches for drawing; the loops below draw only its first three
        // entries.
        this.toggleStates[0] = GameCanvas.soundLevel == 80;
        this.toggleStates[1] = this.musicOn;
        this.toggleStates[2] = this.effectsOn;
        this.toggleStates[3] = this.hintsOn;
        int top = 0;
        int left = 38;
        switch(this.baseScreen) {
        case 0:
            left = 70;
            top = 170;
            this.drawBackground(g);
            break;
        case 1:
            left = 70;
            top = 132;
            this.drawCharacterGrid(g);
            break;
        case 2:
            top = 110;
            left = 100;
            this.board.drawHand(g);
            this.board.drawTable(g);
        }

        // Frame 37 holds the row background, 93 by 18 pixels: srcY 0 gives the highlighted look
        // and srcY 18 the plain one.
        this.iconSheet.select(37);

        int srcOffset;
        for(int row = 0; row < 3; ++row) {
            srcOffset = row == this.optionIndex ? 0 : 18;
            drawImageRegion(g, this.iconSheet.image, left, top + row * 18, 0, srcOffset, 93, 18);
        }

        this.iconSheet.select(35);

        // Frame 35 holds the row labels stacked 13 pixels apart. At srcY 52 it holds the switch
        // glyph: srcX 0 when on, 14 when off.
        for(int row = 0; row < 3; ++row) {
            drawImageRegion(g, this.iconSheet.image, left + 20, top + row * 18 + 2, 0, row * 13, 27, 13);
            srcOffset = this.toggleStates[row] ? 0 : 14;
            drawImageRegion(g, this.iconSheet.image, left + 58, top + row * 18 + 2, srcOffset, 52, 13, 13);
        }

    }

    /**
     * Draws the character-select backdrop: frame 11 of the background, a 4 by 2 grid of portraits,
     * the selected character's name or a locked notice, its funds, and the bottom bar.
     */
    private void drawCharacterGrid(Graphics g) {
        this.backgroundSheet.select(11);
        g.drawImage(this.backgroundSheet.image, 0, 0, 20);

        for(int i = 0; i < 8; ++i) {
            // Cells are 42 pixels apart across and 44 down, four to a row; character 5 sits in
            // column 1, row 1, at (78, 80).
            int cellX = 36 + i % 4 * 42;
            int cellY = 36 + i / 4 * 44;
            // 未开启的角色统一使用第 80 帧。
            this.cardSheet.select(this.locked[i] ? 80 : i * 10);
            g.drawImage(this.cardSheet.image, cellX, cellY, 20);
            // A white double border, 40 pixels square, marks the selected cell.
            g.setColor(i == this.selectedChar ? 16777215 : 5377318);
            g.drawRect(cellX, cellY, 40, 40);
            g.drawRect(cellX + 1, cellY + 1, 38, 38);
        }

        g.setColor(0);
        // The name shows only for characters that are open.
        if (!this.locked[this.selectedChar]) {
            drawShadowText(g, this.nameTable.get(this.selectedChar) + "(" + this.characters[this.selectedChar].title + ")", 20, 14, 20, 16514304, 3294985);
        } else {
            g.drawString("尚未开启", 20, 14, 20);
        }

        drawShadowText(g, "财富" + this.funds[this.selectedChar], 120, 296, 17, 16514304, 3294985);
        this.iconSheet.select(3);
        int halfWidth = this.iconSheet.image.getWidth() >> 1;
        int height = this.iconSheet.image.getHeight();
        int barY = 320 - height - 6;
        drawImageRegion(g, this.iconSheet.image, 6, barY, 0, 0, halfWidth, height);
        drawImageRegion(g, this.iconSheet.image, 234 - halfWidth, barY, halfWidth, 0, halfWidth, height);
        this.iconSheet.select(38);
        // Bottom-bar label: the 26-pixel slice at srcX 78 for a locked character, or at srcX 52
        // for an open one.
        if (this.locked[this.selectedChar]) {
            drawImageRegion(g, this.iconSheet.image, 17, barY + 8, 78, 0, 26, 13);
        } else {
            drawImageRegion(g, this.iconSheet.image, 17, barY + 8, 52, 0, 26, 13);
        }

    }

    /**
     * Record screen for one character. Left and right step through the eight characters without
     * wrapping, and up and down jump between the two rows of four. Keys 2 and 8 change the tab, 0
     * to 5; key 0 offers to clear the record; confirm starts a game. Locked characters always stay
     * on tab 0 and show their opening conditions instead of stats.
     */
    private void drawRecordScreen(Graphics g) {
        int previous;
        if (this.dialogVisible) {
            switch(GameCanvas.pressedKey) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.hideDialog();
                // The clear dialog opens with answer 1 as its default. Answer 0 resets the
                // selected character to 100 funds and zero counts, and saves it at once.
                if (this.dialogChoice == 0) {
                    int index = this.selectedChar;
                    this.funds[index] = 100; // 财富
                    this.landlordGames[index] = 0;
                    this.landlordWins[index] = 0;
                    this.peasantGames[index] = 0;
                    this.peasantWins[index] = 0;
                    this.totalGames[index] = 0;
                    this.totalWins[index] = 0;
                    this.streaks[index] = 0;
                    this.saveCharacter(index);
                    this.showToast("记录已清除！", 10);
                    GameCanvas.playOnce(this.confirmSound);
                }
                break;
            case -7:
                this.hideDialog();
            }
            return;
        } else {
            switch(GameCanvas.pressedKey) {
            case -7:
                this.saveSettings();
                this.setPendingState(1, true);
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (this.locked[this.selectedChar]) {
                    // A locked character sends the scene controller to a scene computed from its
                    // index, unless its bit in word 4882 is already set. onMenuSelect sets that
                    // bit when it opens the character.
                    if ((GameCanvas.readBits(4882, 0) & 1 << this.selectedChar) == 0) {
                        this.sceneController.goTo(2 + this.selectedChar - 3, false, false);
                    }
                } else {
                    GameCanvas.playOnce(this.confirmSound);
                    // An open character becomes slot 0 of the team, and the game starts.
                    this.pickOpponents(this.selectedChar);
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                previous = this.selectedChar;
                // Clamped at 7. When already at the end, no sound plays and the scroll is not
                // reset.
                this.selectedChar = nextIndex(this.selectedChar, 8, false);
                if (this.selectedChar != previous) {
                    GameCanvas.playOnce(this.moveSound);
                    this.textScroll = 0;
                }

                // Only tab 0 (subtitle) and tab 5 (profile) use wrapLines, so the text is
                // rewrapped only when one of those tabs shows for the new character.
                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                previous = this.selectedChar;
                this.selectedChar = prevIndex(this.selectedChar, 8, false);
                if (this.selectedChar != previous) {
                    GameCanvas.playOnce(this.moveSound);
                    this.textScroll = 0;
                }

                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }
                break;
            case -2:
                previous = this.selectedChar;
                // Down moves from the top row (0 to 3) to the cell below by adding 4; on the
                // bottom row it stays put.
                if (this.selectedChar < 4) {
                    this.selectedChar += 4;
                }

                if (this.selectedChar != previous) {
                    GameCanvas.playOnce(this.moveSound);
                    this.textScroll = 0;
                }

                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }
                break;
            case -1:
                previous = this.selectedChar;
                if (this.selectedChar >= 4) {
                    this.selectedChar -= 4;
                }

                if (this.selectedChar != previous) {
                    GameCanvas.playOnce(this.moveSound);
                    this.textScroll = 0;
                }

                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }
                break;
            case Canvas.KEY_NUM0:
                GameCanvas.playOnce(this.confirmSound);
                this.showDialog("清除记录？", false);
                break;
            case Canvas.KEY_NUM2:
                previous = this.optionIndex;
                // Tabs clamp at 0 and 5, and a locked character is forced back to tab 0.
                this.optionIndex = prevIndex(this.optionIndex, 6, false);
                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }

                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (previous != this.optionIndex) {
                    GameCanvas.playOnce(this.moveSound);
                }
                break;
            case Canvas.KEY_NUM8:
                previous = this.optionIndex;
                this.optionIndex = nextIndex(this.optionIndex, 6, false);
                if (this.locked[this.selectedChar]) {
                    this.optionIndex = 0;
                }

                if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
                    this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
                }

                if (previous != this.optionIndex) {
                    GameCanvas.playOnce(this.moveSound);
                }
            }
        }

        this.drawCharacterGrid(g);
        if (!this.locked[this.selectedChar]) {
            if (this.optionIndex > 0) {
                // Tab arrows show only for open characters, and only toward tabs that exist.
                this.drawIcon(g, 216, 189, 2);
            }

            if (this.optionIndex < 5) {
                this.drawIcon(g, 216, 200, 3);
            }
        }

        // This runs on every frame after the keys are handled, so wrapLines always matches the
        // current character and tab before drawStats reads it.
        if (this.optionIndex == 0 || this.optionIndex == 5 && !this.locked[this.selectedChar]) {
            this.wrapLines = TextTable.wrap(this.optionIndex == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
        }

        int textY = 164;
        if (this.locked[this.selectedChar]) {
            drawShadowText(g, "开启条件", 20, textY, 20, 16514304, 3294985);
            g.setColor(0);

            // Locked: two lines of opening conditions from the character's entry, 19 pixels apart
            // below the heading.
            for(int line = 0; line < 2; ++line) {
                g.drawString(this.characters[this.selectedChar].conditions[line], 20, textY + 19 * (line + 1), 20);
            }
        } else {
            this.drawStats(g, this.selectedChar, this.optionIndex);
        }

    }

    // 渲染关于某人的tab的wrap句子。
    private void wrapTextFor(int tab) {
        this.wrapLines = TextTable.wrap(tab == 0 ? this.characters[this.selectedChar].subtitle : Catalog.profiles[this.selectedChar], 200, 6);
    }

    /**
     * Frame 41 holds the tab labels stacked 13 pixels apart; tab n is the 37 by 13 slice at srcY n
     * * 13.
     */
    public final void drawTab(Graphics g, int tab, int x, int y) {
        this.iconSheet.select(41);
        drawImageRegion(g, this.iconSheet.image, x, y, 0, tab * 13, 37, 13);
    }

    /**
     * Draws one tab for an open character: 0 the wrapped subtitle (up to 4 lines), 1 games as
     * landlord and as peasant, 2 overall wins, losses and rate, 3 landlord only, 4 peasant only, 5
     * the wrapped profile. Lines sit 19 pixels apart, starting at y 164.
     */
    private void drawStats(Graphics g, int index, int tab) {
        String subtitle = this.characters[index].subtitle;
        String extra = "";
        String rate;
        int end = 0;
        g.setColor(0);
        switch(tab) {
        case 0:
            int start = 0;

            for(int line = 0; line < 4 && line < this.wrapLines[0]; ++line) {
                if (line == 0) {
                    start = 0;
                } else {
                    start += this.wrapLines[line];
                }

                if (line + 1 >= this.wrapLines[0]) {
                    end = subtitle.length();
                } else {
                    end = start + this.wrapLines[line + 1];
                }

                // Clamping keeps substring inside the string when the stored lengths add up past
                // it.
                if (end >= subtitle.length()) {
                    end = subtitle.length();
                }

                g.drawString(subtitle.substring(start, end), 20, 164 + line * 19, 20);
            }

            if (Catalog.hasExtraLine[index]) {
                g.drawString(extra, 20, 164 + 19 * this.wrapLines[0], 20);
            }
            break;
        case 1:
            g.drawString("地主：" + this.landlordGames[index] + "场", 20, 164, 20);
            g.drawString("农民：" + this.peasantGames[index] + "场", 20, 183, 20);
            break;
        case 2:
            g.drawString("赢：" + (this.landlordWins[index] + this.peasantWins[index]) + "场", 20, 164, 20);
            g.drawString("输：" + (this.landlordGames[index] + this.peasantGames[index] - (this.landlordWins[index] + this.peasantWins[index])) + "场", 20, 183, 20);
            // The rate prints as a whole percent, a dot, and the two digits after the percent. For
            // example, 2 wins in 3 games gives 200/3 = 66, and 20000/3 % 100 = 66, so "66.66%";
            // 1 in 11 gives "9.09%", the hundredths padded to two digits.
            // Zero games or zero wins shortcut to "0.00%", which avoids dividing by zero.
            if (this.landlordGames[index] + this.peasantGames[index] == 0 || this.landlordWins[index] + this.peasantWins[index] == 0) {
                rate = "0.00%";
            } else {
                rate = (this.landlordWins[index] + this.peasantWins[index]) * 100 / (this.landlordGames[index] + this.peasantGames[index]) + "." + ((this.landlordWins[index] + this.peasantWins[index]) * 100 * 100 / (this.landlordGames[index] + this.peasantGames[index]) % 100 + 100 + "").substring(1) + "%";
            }

            g.drawString("胜率：" + rate, 20, 202, 20);
            break;
        case 3:
            g.drawString("地主赢：" + this.landlordWins[index] + "场", 20, 164, 20);
            // Losses are games minus wins, and the rate uses the same format as the overall tab.
            g.drawString("地主输：" + (this.landlordGames[index] - this.landlordWins[index]) + "场", 20, 183, 20);
            if (this.landlordGames[index] == 0 || this.landlordWins[index] == 0) {
                rate = "0.00%";
            } else {
                rate = this.landlordWins[index] * 100 / this.landlordGames[index] + "." + (this.landlordWins[index] * 100 * 100 / this.landlordGames[index] % 100 + 100 + "").substring(1) + "%";
            }

            g.drawString("胜率：" + rate, 20, 202, 20);
            break;
        case 4:
            g.drawString("农民赢：" + this.peasantWins[index] + "场", 20, 164, 20);
            g.drawString("农民输：" + (this.peasantGames[index] - this.peasantWins[index]) + "场", 20, 183, 20);
            if (this.peasantGames[index] == 0 || this.peasantWins[index] == 0) {
                rate = "0.00%";
            } else {
                rate = this.peasantWins[index] * 100 / this.peasantGames[index] + "." + (this.peasantWins[index] * 100 * 100 / this.peasantGames[index] % 100 + 100 + "").substring(1) + "%";
            }

            g.drawString("胜率：" + rate, 20, 202, 20);
            break;
        case 5:
            int noteStart = 0;

            // The profile uses the same slicing but shows every wrapped line, not just four.
            for(int line = 0; line < this.wrapLines[0]; ++line) {
                if (line == 0) {
                    noteStart = 0;
                } else {
                    noteStart += this.wrapLines[line];
                }

                if (line + 1 >= this.wrapLines[0]) {
                    end = Catalog.profiles[index].length();
                } else {
                    end = noteStart + this.wrapLines[line + 1];
                }

                if (end >= Catalog.profiles[index].length()) {
                    end = Catalog.profiles[index].length();
                }

                g.drawString(Catalog.profiles[index].substring(noteStart, end), 20, 164 + line * 19, 20);
            }
        }

    }

    /**
     * Marquee: clips to the box, centres an 18-pixel line vertically, and moves the text 4 pixels
     * left per call, starting from the box's right edge. Once the text has travelled its own width
     * plus the box width, it starts again. A 30-pixel box puts the text 6 pixels down. textScroll
     * is shared with the record screen, which zeroes it when the character changes.
     */
    public final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int fillColor, int outlineColor) {
        g.setClip(x, y, width, height);
        y += (height - 18) / 2;
        drawOutlinedText(g, text, x + width - (this.textScroll << 2), y, 20, fillColor, outlineColor);
        ++this.textScroll;
        if (this.textScroll << 2 > GameCanvas.font.stringWidth(text) + width) {
            this.textScroll = 0;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Marquee in a fixed box at (73, 197), 153 by 36 pixels. The text is split at each separator,
     * with one character dropped there, and the pieces alternate between the two colours. Returns
     * the x just past the last piece. For example, a|b|c with separator | draws a and c in the
     * first colour and b in the second.
     */
    public final int drawWrappedText(Graphics g, String text, String separator, int x, int y, int width, int height, int firstColor, int secondColor) {
        g.setClip(73, 197, 153, 36);
        int startX = 226 - (this.textScroll << 2);
        int drawX = startX;
        int drawY = 206;
        String shown = "";
        int index;
        String part;
        if ((index = text.indexOf(separator)) >= 0) {
            boolean useFirst = true;

            do {
                g.setColor(useFirst ? firstColor : secondColor);
                useFirst = !useFirst;
                // A separator at the start gives an empty piece: nothing is drawn, but the colour
                // still flips.
                if (index > 0) {
                    part = text.substring(0, index);
                    g.drawString(part, drawX, drawY, 20);
                    shown = shown + part;
                    drawX += GameCanvas.font.stringWidth(part);
                }

                text = text.substring(index + 1, text.length());
            } while((index = text.indexOf(separator)) >= 0);

            g.setColor(useFirst ? firstColor : secondColor);
            g.drawString(text, drawX, drawY, 20);
            shown = shown + text;
        } else {
            g.setColor(firstColor);
            g.drawString(text, drawX, drawY, 20);
            shown = shown + text;
        }

        ++this.textScroll;
        // The reset uses the width of all the shown text, so the loop lasts until the last piece
        // has left the 153-pixel box.
        if (this.textScroll << 2 > GameCanvas.font.stringWidth(shown) + 153) {
            this.textScroll = 0;
        }

        g.setClip(0, 0, 240, 320);
        return startX + GameCanvas.font.stringWidth(shown);
    }

    public static int measureWidth(String text) {
        return GameCanvas.font.stringWidth(text);
    }

    /**
     * Frame 2 of the icon sheet is a strip of five icons, 11 pixels high. Types 0 and 1 are 7 wide
     * at srcX 0 and 7, and types 2 to 4 are 11 wide at srcX 14, 25 and 36. Any other type gives a
     * zero-width clip and draws nothing.
     */
    public final void drawIcon(Graphics g, int x, int y, int type) {
        this.iconSheet.select(2);
        int srcX = 0;
        int width = 0;
        switch(type) {
        default:
            break;
        case 0:
            srcX = 0;
            width = 7;
            break;
        case 1:
            srcX = 7;
            width = 7;
            break;
        case 2:
            srcX = 14;
            width = 11;
            break;
        case 3:
            srcX = 25;
            width = 11;
            break;
        case 4:
            srcX = 36;
            width = 11;
        }

        drawImageRegion(g, this.iconSheet.image, x, y, srcX, 0, width, 11);
    }

    /**
     * Starts a session in mode 0 (normal) or 1 (trial). It loads each character's stored record,
     * runs first-run setup if needed, and rebuilds locked[] from lock word 3140. Normal mode then
     * opens the record screen. Trial mode decrements the counter at 4913, zeroes all stats in
     * memory, and starts a game at once with a random open character.
     */
    public final void beginSession(int mode) {
        this.gameMode = mode;

        // These storage bases match the ones saveCharacter writes, so a save followed by a session
        // restores the same values.
        for(int i = 0; i < 8; ++i) {
            this.funds[i] = GameCanvas.readBits(4, i); // 财富
            this.landlordGames[i] = GameCanvas.readBits(516, i); // 当地主次数
            this.landlordWins[i] = GameCanvas.readBits(1028, i); // 当地主胜利次数
            this.peasantGames[i] = GameCanvas.readBits(1540, i); // 当农民次数
            this.peasantWins[i] = GameCanvas.readBits(2052, i); // 当农民胜利次数
            this.totalGames[i] = this.landlordGames[i] + this.peasantGames[i]; // 总次数
            this.totalWins[i] = this.landlordWins[i] + this.peasantWins[i]; // 总胜利次数
            this.streaks[i] = GameCanvas.readBits(2564, i);
        }

        // Same first-run block as in initGameData; it does nothing once bit 4 is set.
        if ((GameCanvas.readBits(3076, 0) >> 4 & 1) == 0) {
            GameCanvas.writeBits(GameCanvas.readBits(3076, 0) & 15 | 16, 3076, 0);

            for(int i = 0; i < 8; ++i) {
                this.funds[i] = 100;
            }

            this.saveSettings();
            GameCanvas.writeBits(7, 3140, 0);
            GameCanvas.saveData();
        }

        // In lock word 3140, a set bit means the character is open, and locked[] stores the
        // inverse. For example, 7 (binary 00000111) gives locked = {false, false, false, true,
        // true, true, true, true}.
        int lockBits = GameCanvas.readBits(3140, 0);

        for(int i = 0; i < 8; ++i) {
            this.locked[i] = (lockBits >> i & 1) == 0;
        }

        if (mode == 1) {
            int remaining;
            // A negative counter is written back unchanged, while 3 becomes 2. The byte cast keeps
            // only the low 8 bits.
            if ((remaining = GameCanvas.readFlag(4913)) >= 0) {
                --remaining;
            }

            GameCanvas.writeByte((byte)remaining, 4913);

            for(int i = 0; i < 8; ++i) {
                // saveSettings and saveBestFunds do nothing in mode 1, so these zeroed values are
                // not written through them.
                this.funds[i] = 100;
                this.landlordGames[i] = 0;
                this.landlordWins[i] = 0;
                this.peasantGames[i] = 0;
                this.peasantWins[i] = 0;
                this.totalGames[i] = 0;
                this.totalWins[i] = 0;
                this.streaks[i] = 0;
            }

            // Rejection sampling picks a random open character. The loop only ends if at least one
            // entry of locked[] is false. The lock word written at first run opens characters 0
            // to 2, which guarantees that.
            int first;
            do {
                first = randomInRange(0, 7);
            } while(this.locked[first]);

            this.pickOpponents(first);
        } else {
            this.setPendingState(5, true);
        }

    }

    public final void showChoiceDialog(String title, String subtitle, boolean unused) {
        this.dialogType = 1;
        this.dialogTitle = title;
        this.dialogSubtitle = subtitle;
        this.dialogVisible = true;
        this.dialogChoice = 0;
    }

    /**
     * Opens a yes/no dialog. defaultYes selects answer 0, otherwise answer 1, which is the default
     * the clear-record prompt uses.
     */
    public final void showDialog(String title, boolean defaultYes) {
        this.dialogType = 0;
        this.dialogVisible = true;
        this.dialogChoice = defaultYes ? 0 : 1;
        this.dialogTitle = title;
    }

    /**
     * Leaves dialogChoice untouched, so the caller can still read the answer after hiding the
     * dialog.
     */
    public final void hideDialog() {
        this.dialogType = 0;
        this.dialogVisible = false;
        this.dialogTitle = "";
    }

    /**
     * Starts the toast at frame 1 and wraps its text to 120 pixels. A duration of -1 also sets
     * toastPersistent; within this class only hideToast clears it.
     */
    public final void showToast(String text, int duration) {
        this.toastTimer = 1;
        this.toastText = text;
        this.toastDuration = duration;
        this.toastLines = TextTable.wrap(this.toastText, 120, 6);
        if (duration == -1) {
            this.toastPersistent = true;
        }

    }

    public final void hideToast() {
        this.toastTimer = 0;
        this.toastLines = null;
        this.toastDuration = 10;
        this.toastPersistent = false;
    }

    /**
     * A one-line toast is drawn whole at y 123. Longer text shows at most two wrapped lines, at y
     * 113 and y 133. With duration 10 the toast is drawn 9 times: the timer runs 1 to 9 and is
     * zeroed when it reaches 10.
     */
    private void drawToast(Graphics g) {
        if (this.toastTimer > 0) {
            if (this.toastLines[0] == 1) {
                drawOutlinedText(g, this.toastText, 120, 123, 17, 16777215, 3876352);
            } else {
                int start = 0;

                for(int line = 0; line < 2 && line < this.toastLines[0]; ++line) {
                    if (line == 0) {
                        start = 0;
                    } else {
                        start += this.toastLines[line];
                    }

                    int end;
                    if (line + 1 >= this.toastLines[0]) {
                        end = this.toastText.length();
                    } else {
                        end = start + this.toastLines[line + 1];
                    }

                    if (end >= this.toastText.length()) {
                        end = this.toastText.length();
                    }

                    g.setColor(16776960);
                    drawOutlinedText(g, this.toastText.substring(start, end), 120, 113 + line * 20, 17, 16777215, 3876352);
                }
            }

            // Duration -1 never advances the timer, so the toast stays up until hideToast.
            if (this.toastDuration == -1) {
                return;
            }

            ++this.toastTimer;
            if (this.toastTimer >= this.toastDuration) {
                this.toastTimer = 0;
            }

        }
    }

    /**
     * Draws background frame 10 when highlighted, or frame 9 otherwise, and fills its 38-pixel
     * inner square with color. When highlighted, it places icon frame 11 beside the frame: to the
     * left at x - 14 when x is past 120, otherwise at x + 43.
     */
    public final void drawAvatarFrame(Graphics g, boolean highlighted, int x, int y, int color) {
        this.backgroundSheet.select(highlighted ? 10 : 9);
        g.drawImage(this.backgroundSheet.image, x, y, 20);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, 38, 38);
        if (highlighted) {
            g.drawImage(this.iconSheet.select(11), x > 120 ? x - 14 : x + 43, y + 5, 20);
        }

    }

    /**
     * The outline comes from four diagonal one-pixel copies in outlineColor, followed by the text
     * in fillColor.
     */
    private static void drawOutlinedText(Graphics g, String txt, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(txt, x + 1, y + 1, anchor);
        g.setColor(outlineColor);
        g.drawString(txt, x - 1, y + 1, anchor);
        g.setColor(outlineColor);
        g.drawString(txt, x + 1, y - 1, anchor);
        g.setColor(outlineColor);
        g.drawString(txt, x - 1, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(txt, x, y, anchor);
    }

    /**
     * Like drawOutlinedText, but the four copies are offset up, down, left and right.
     */
    private static void drawShadowText(Graphics g, String txt, int x, int y, int anchor, int fillColor, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(txt, x + 1, y, anchor);
        g.setColor(shadowColor);
        g.drawString(txt, x - 1, y, anchor);
        g.setColor(shadowColor);
        g.drawString(txt, x, y + 1, anchor);
        g.setColor(shadowColor);
        g.drawString(txt, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(txt, x, y, anchor);
    }

    /**
     * Draws v with digit glyphs 7 pixels wide, from a numberDrawer built the first time this is
     * called. An 11-pixel sign glyph comes first: glyph 10 for positive values when plus is set,
     * glyph 11 for negatives. The digits are then placed right to left from the last column. For
     * -305: the minus sign at x, then 3, 0 and 5 at x + 11, x + 18 and x + 25.
     */
    public final void drawNumber(Graphics g, int v, int x, int y, int unused, boolean plus) {
        if (this.numberDrawer == null) {
            this.numberDrawer = new DigitDrawer(this.backgroundSheet.slice(8), 7, 10);
        }
        int sign = 0;
        if (v > 0) {
            sign = 1;
        }
        if (v < 0) {
            sign = -1;
        }
        int abs = Math.abs(v);
        int cnt = 1;
        // Counts the digits; 0 still gives one.
        for (int i = abs / 10; i > 0; i /= 10) {
            cnt++;
        }
        int cx = x;
        if (sign == 1 && plus) {
            this.numberDrawer.drawDigit(g, cx, y, 0, 10);
            cx += 11;
        }
        if (sign == -1) {
            this.numberDrawer.drawDigit(g, cx, y, 0, 11);
            cx += 11;
        }
        cx += (cnt - 1) * 7;
        for (int i = 0; i < cnt; i++) {
            this.numberDrawer.drawDigit(g, cx, y, 0, abs % 10);
            cx -= 7;
            abs /= 10;
        }
    }

    /**
     * Changes the funds of the character in team slot 0 only. When winner is 0 that character
     * gains amount; otherwise it loses amount / 2, rounded toward zero, so amount 15 costs 7.
     */
    public final void adjustFunds(int amount, int winner) {
        for (int i = 0; i < 3; ++i) {
            if (i == 0) {
                if (i != winner) {
                    this.funds[this.selectedTeam[i]] -= amount / 2;
                } else {
                    this.funds[this.selectedTeam[i]] += amount;
                }
            }
        }
    }

    /**
     * Counts a game for the character in slot 0, as landlord or as peasant; a positive score also
     * counts a win in that role.
     */
    public final void recordResult(boolean isLandlord, int score) {
        int current = this.selectedTeam[0];
        this.totalGames[current]++;
        if (isLandlord) {
            this.landlordGames[current]++;
            if (score > 0) {
                this.landlordWins[current]++;
            }
        } else {
            this.peasantGames[current]++;
            if (score > 0) {
                this.peasantWins[current]++;
            }
        }
    }

    /**
     * idx is a team slot, 0 to 2, not a character index.
     */
    public final int getFunds(int idx) {
        return this.funds[this.selectedTeam[idx]];
    }

    /**
     * Tests the condition tied to the slot-0 character, using the in-memory stats. Rates are whole
     * percents from integer division, and each ratio test is guarded by a games or wins minimum
     * that rules out a zero divisor. For example, 9 landlord wins in 15 games gives 900 / 15 = 60,
     * which passes for character 3. Character 7 and above return false.
     */
    public final boolean checkUnlock() {
        int current = this.selectedTeam[0];
        switch(this.selectedTeam[0]) {
        case 0:
        case 1:
        case 2:
            return this.landlordWins[0] + this.peasantWins[0] >= 5 && this.landlordWins[1] + this.peasantWins[1] >= 5;
        case 3:
            return this.landlordGames[current] >= 15 && this.landlordWins[current] * 100 / this.landlordGames[current] >= 60;
        case 4:
            return this.peasantGames[current] >= 15 && this.peasantWins[current] * 100 / this.peasantGames[current] >= 60;
        case 5:
            // Character 5: 30 wins in 42 games gives 3000 / 42 = 71, which meets the 70 needed.
            return this.peasantWins[current] + this.landlordWins[current] >= 30 && (this.peasantWins[current] + this.landlordWins[current]) * 100 / (this.landlordGames[current] + this.peasantGames[current]) >= 70;
        case 6:
            return this.peasantWins[current] >= 30 && (this.peasantWins[current] + this.landlordWins[current]) * 100 / (this.landlordGames[current] + this.peasantGames[current]) >= 60;
        default:
            return false;
        }
    }

    /**
     * Same format as the stats tab, a whole percent and two-digit hundredths. 1 in 3 gives 33, and
     * 3333 % 100 + 100 = 133 trims to 33, so the result is 33.33%. Zero wins or zero games returns
     * 0.0%.
     */
    private static String formatRate(int num, int denom) {
        if (denom != 0 && num != 0) {
            return num * 100 / denom + "." + (num * 100 * 100 / denom % 100 + 100 + "").substring(1) + "%";
        } else {
            return "0.0%";
        }
    }

    /**
     * Builds a progress line for the slot-0 character from its win counts and, for characters 3 to
     * 7, a rate made by formatRate.
     */
    public final String getRecordText() {
        String text = "";
        int current = this.selectedTeam[0];
        switch(this.selectedTeam[0]) {
        case 0:
            text = "已赢" + (this.landlordWins[0] + this.peasantWins[0]) + "次。";
            break;
        case 1:
            text = "已赢" + (this.landlordWins[1] + this.peasantWins[1]) + "次。";
            break;
        case 2:
            text = "已赢" + (this.landlordWins[2] + this.peasantWins[2]) + "次。";
            break;
        case 3:
            text = "已做地主" + this.landlordGames[current] + "次。地主胜率：" + formatRate(this.landlordWins[current], this.landlordGames[current]) + "。";
            break;
        case 4:
            text = "已做农民" + this.peasantGames[current] + "次。农民胜率：" + formatRate(this.peasantWins[current], this.peasantGames[current]) + "。";
            break;
        case 5:
            text = "已赢" + (this.peasantWins[current] + this.landlordWins[current]) + "次。胜率：" + formatRate(this.peasantWins[current] + this.landlordWins[current], this.peasantGames[current] + this.landlordGames[current]) + "。";
            break;
        case 6:
            text = "农民赢" + this.peasantWins[current] + "次。总胜率：" + formatRate(this.peasantWins[current] + this.landlordWins[current], this.peasantGames[current] + this.landlordGames[current]) + "。";
            break;
        case 7:
            text = "胜" + (this.peasantWins[current] + this.landlordWins[current]) + "次。胜率：" + formatRate(this.peasantWins[current] + this.landlordWins[current], this.peasantGames[current] + this.landlordGames[current]);
        }

        return text;
    }

    /**
     * Also reopens the record screen for the same character after a normal-mode game is left from
     * the pause menu.
     */
    public final void selectCharacter(int index) {
        this.selectedChar = index;
        this.setPendingState(5, true);
    }

    public final int getStreak(int index) {
        return this.streaks[index];
    }

    /**
     * reset zeroes the character's streak; otherwise the streak grows by one.
     */
    public final void updateStreak(boolean reset, int index) {
        if (reset) {
            this.streaks[index] = 0;
        } else {
            ++this.streaks[index];
        }

    }

    /**
     * Draws on GameCanvas.graphics rather than a passed Graphics, at y 300. Anchor 20 is TOP|LEFT,
     * and the right-hand version below uses 24, TOP|RIGHT.
     */
    public static void drawTextBottomLeft(String txt, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(txt, 6, 300, 20);
    }

    public static void drawTextBottomRight(String txt, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(txt, 234, 300, 24);
    }

    /**
     * Bumps the total counter at 3204 and the counter for this option in word 3332, then acts.
     * Option 1 starts a session for the main menu row. Options 2 to 6 open the selected character,
     * set its bit in 4882 so the record screen stops redirecting, save, and show tab 0. Storage is
     * saved in every case.
     */
    public final void onMenuSelect(int option) {
        int count = GameCanvas.readBits(3204, 0);
        GameCanvas.writeBits(count + 1, 3204, 0);
        count = GameCanvas.readBits(3332, option);
        GameCanvas.writeBits(count + 1, 3332, option);
        switch(option) {
        case 1:
            // 这边是开始记录，找到要玩的角色
            this.beginSession(this.menuCursor);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            int openedBits = GameCanvas.readBits(4882, 0);
            openedBits |= 1 << this.selectedChar;
            GameCanvas.writeBits(openedBits, 4882, 0);
            this.locked[this.selectedChar] = false;
            this.saveBestFunds();
            this.saveSettings();
            this.optionIndex = 0;
        }

        GameCanvas.saveData();
    }

    /**
     * Bumps the counter at 3268 and starts transition 0; option 1 also returns to the main menu.
     */
    public final void onRecordSelect(int option) {
        int count = GameCanvas.readBits(3268, 0);
        GameCanvas.writeBits(count + 1, 3268, 0);
        SceneController.startTransition(0);
        switch(option) {
        case 1:
            this.setPendingState(1, true);
        }

        GameCanvas.saveData();
    }

    /**
     * Scores each open character's funds: nothing up to 100, 10 above 200, otherwise one point per
     * full 10 over 100, so 155 gives 5. The top total, eight characters at 10 points, is 80. A new
     * best is stored at 4820, with its percentage of 80 as a byte at 4801; a score of 20 gives 25.
     * Trial mode skips all of this.
     */
    public final void saveBestFunds() {
        if (this.gameMode != 1) {
            int score = 0;

            for(int i = 0; i < 8; ++i) {
                if (!this.locked[i]) {
                    int points;
                    if (this.funds[i] <= 100) {
                        points = 0;
                    } else if (this.funds[i] > 200) {
                        points = 10;
                    } else {
                        points = (this.funds[i] - 100) / 10;
                    }

                    score += points;
                }
            }

            if (score > GameCanvas.readBits(4820, 0)) {
                GameCanvas.writeBits(score, 4820, 0);
                int percent;
                if ((percent = score * 100 / 80) > 100) {
                    percent = 100;
                }

                GameCanvas.writeByte((byte)percent, 4801);
            }

            GameCanvas.saveData();
        }
    }

    /**
     * Puts first in slot 0, then fills slots 1 and 2 by drawing random characters until one is
     * open and not already on the team. It then deals and opens the board. The draws end only if
     * at least two open characters besides first exist; first-run setup opens three.
     */
    private void pickOpponents(int first) {
        for(int i = 0; i < 3; ++i) {
            this.selectedTeam[i] = -1;
        }

        this.selectedTeam[0] = first;

        int candidate;
        for(int slot = 1; slot < 3; ++slot) {
            boolean unique;
            do {
                unique = true;
                candidate = randomInRange(0, 7);

                for(int i = 0; i < slot; ++i) {
                    if (this.selectedTeam[i] == candidate) {
                        unique = false;
                        break;
                    }
                }
            } while(!unique || this.locked[candidate]);

            this.selectedTeam[slot] = candidate;
        }

        this.board.deal();
        this.setPendingState(16, true);
    }

    /**
     * In normal mode this writes all eight character records first. In any mode but 1 it then
     * stores the three switches, inverted, in bits 1 to 3 of word 3076, keeping the word's other
     * bits.
     */
    public final void saveSettings() {
        if (this.gameMode != 1) {
            if (this.gameMode == 0) {
                for(int i = 0; i < 8; ++i) {
                    this.saveCharacter(i);
                }
            }

            // 先清掉三个开关位再写入，否则关闭后无法重新打开。
            GameCanvas.writeBits(((this.musicOn ? 0 : 1) << 1 | (this.effectsOn ? 0 : 1) << 2 | (this.hintsOn ? 0 : 1) << 3 | GameCanvas.readBits(3076, 0) & ~14), 3076, 0);
            GameCanvas.saveData();
        }
    }

    /**
     * Writes one character's record, then rebuilds the whole lock word from locked[], so lock
     * changes are saved along with it.
     */
    private void saveCharacter(int index) {
        // These bases match the ones beginSession reads, with one slot per character index.
        GameCanvas.writeBits(this.funds[index], 4, index);
        GameCanvas.writeBits(this.landlordGames[index], 516, index);
        GameCanvas.writeBits(this.landlordWins[index], 1028, index);
        GameCanvas.writeBits(this.peasantGames[index], 1540, index);
        GameCanvas.writeBits(this.peasantWins[index], 2052, index);
        GameCanvas.writeBits(this.streaks[index], 2564, index);

        int lockBits = 0;
        for(int i = 0; i < 8; ++i) {
            // Rebuilds lock word 3140 from locked[], one bit per character: bit i is 1 when
            // character i is open. The & ~(1 << i) step clears that bit first, so each pass sets
            // it fresh.
            lockBits = lockBits & ~(1 << i) | (this.locked[i] ? 0 : 1) << i;
        }

        GameCanvas.writeBits(lockBits, 3140, 0);
        GameCanvas.saveData();
    }
}
