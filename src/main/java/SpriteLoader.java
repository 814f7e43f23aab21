import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A sheet is the resources /name0, /name1, ...: its frames first, each a PNG, then its data
 * entries, which openStream hands out one after another.
 */
public final class SpriteLoader {
    public Image image;
    private char name;
    private int count;
    private Image[] frames;
    private int entry;

    public SpriteLoader(char name, int count, int unused) {
        this.name = name;
        this.count = count;
        this.frames = new Image[count];
    }

    /**
     * 整张图（第 0 帧）
     */
    public final Image getImage() throws IOException {
        // Frame 0 is read afresh here and is not cached in frames.
        return Image.createImage("/" + this.name + 0);
    }

    public final void load() throws IOException {
        for(int i = 0; i < this.count; ++i) {
            this.select(i);
        }
    }

    /**
     * Only frees the frames: select loads a frame again when it is next drawn.
     */
    public final void release() {
        this.frames = new Image[this.count];
        this.image = null;
    }

    public final Image select(int index) {
        if (this.frames[index] == null) {
            try {
                // Frames load on first use and stay cached until release.
                this.frames[index] = Image.createImage("/" + this.name + index);
            } catch (IOException err) {
                // A missing frame raises an exception that names the resource.
                throw new RuntimeException("/" + this.name + index);
            }
        }

        this.image = this.frames[index];
        return this.image;
    }

    /**
     * The frame alone, kept by the caller after release.
     */
    public final Image slice(int index) {
        return this.select(index);
    }

    public final DataInputStream openStream() {
        // Data entries are numbered after the frames. With count 3, the first call reads /name3
        // and the next /name4.
        return new DataInputStream("".getClass().getResourceAsStream("/" + this.name + (this.count + this.entry++)));
    }
}
