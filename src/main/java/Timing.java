/**
 * SceneController.paint counts this up once per painted frame.
 */
public final class Timing {
    // Frames since the menu opened the scene controller's page.
    public static int counter;
}
