/*
 * Shows one full-screen page over the game while transitionFrames counts down, and reads the
 * pressed key in the same call that draws the page. goTo prepares the purchase page, and nextScene
 * picks a link page or the exit page instead. Confirming buys through Billing, opens the link with
 * the platform or stops everything, while -7 closes the page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the pages that stand over the state screens while transitionFrames runs: a purchase page
 * (goTo), the two link pages (nextScene 6 and 255) and the exit page (nextScene 262).
 */
public final class SceneController {
    // Frames left before the page closes by itself.
    static int transitionFrames;
    /**
     * 0 means the purchase page; other values pick the page that paint draws.
     */
    public int nextScene;
    private int offer;
    private GameScreen screen;
    private SpriteLoader background;

    public SceneController(GameScreen screen) {
        this.screen = screen;
    }

    public final void setBackground(SpriteLoader sheet) {
        this.background = sheet;
    }

    public static void startTransition(int frames) {
        transitionFrames = frames;
    }

    /**
     * Opens the purchase page for an offer: 1 is the full game, 2 to 6 open characters 3 to 7.
     */
    public final void goTo(int offer, boolean unused, boolean unusedToo) {
        this.offer = offer;
        this.nextScene = 0;
        startTransition(17413);
    }

    public final void paint(Graphics g) {
        // Each paint uses up one frame of the page and also moves Timing.counter on.
        --transitionFrames;
        ++Timing.counter;
        this.background.select(0);
        g.drawImage(this.background.image, 0, 0, 20);
        String title;
        String text;
        switch(this.nextScene) {
        case 6:
            title = "天地游专区";
            text = Gamelet.instance.getAppProperty("TDY-URL");
            break;
        case 255:
            title = "UCWeb";
            text = Gamelet.instance.getAppProperty("UCWeb-URL");
            break;
        case 262:
            title = "退出游戏？";
            text = "";
            break;
        default:
            title = "购买";
            // Offer n names character entry n + 1, so offer 2 shows entry 3.
            text = this.offer == 1 ? "正式版" : this.screen.nameTable.get(this.offer + 1);
        }

        g.setColor(16776960);
        g.drawString(title, 120, 120, 17);
        g.setColor(16777215);
        g.drawString(text, 120, 145, 17);
        GameScreen.drawTextBottomLeft("确定", 16776960);
        GameScreen.drawTextBottomRight("返回", 16776960);
        switch(GameCanvas.pressedKey) {
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (this.nextScene == 262) {
                GameCanvas.stopAll();
            } else if (this.nextScene != 0) {
                // 链接页把地址交给手机打开。
                try {
                    // A failed request is ignored, and the page still moves on.
                    Gamelet.instance.platformRequest(text);
                } catch (Exception ignored) {
                }

                this.screen.onRecordSelect(1);
            } else {
                // The purchase page closes before the purchase, whatever its outcome.
                transitionFrames = 0;
                // 计费服务确认付款后才开通。
                if (Billing.purchase(this.offer)) {
                    this.screen.onMenuSelect(this.offer);
                } else {
                    this.screen.showToast("购买未成功！", 20);
                }
            }
            break;
        case -7:
            // -7 closes the purchase page; the link and exit pages go on through
            // onRecordSelect(1).
            if (this.nextScene == 0) {
                transitionFrames = 0;
            } else {
                this.screen.onRecordSelect(1);
            }
        }
    }
}
