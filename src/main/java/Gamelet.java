import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Gamelet extends MIDlet {
    public static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        // Lets other classes reach getAppProperty and platformRequest through the MIDlet.
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause, so the canvas and its frame loop are made once.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    /**
     * Nothing is stopped on pause, and startApp resumes with the same canvas.
     */
    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.stopAll();
    }
}
