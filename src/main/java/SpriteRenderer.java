import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The images of one sprite. Resource path holds a clip count byte and then a width and a height
 * byte per clip; path + ".png" holds the clips side by side, one row of them per palette.
 */
public final class SpriteRenderer {
    /**
     * Width and height of each clip, so frame i is frameData[i << 1] wide.
     */
    short[] frameData;
    private int[] clipX;
    private int rowHeight;
    private String path;
    private Image image;
    private int offsetX;
    private int offsetY;
    private int palette;
    private int color;

    final void load(String path) {
        this.path = path;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readUnsignedByte();
            frameData = new short[count << 1];
            clipX = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                clipX[i] = x;
                x += frameData[i << 1] = (short) in.readUnsignedByte();
                frameData[(i << 1) + 1] = (short) in.readUnsignedByte();
                if (frameData[(i << 1) + 1] > rowHeight) {
                    rowHeight = frameData[(i << 1) + 1];
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    final void prepare() {
        try {
            image = Image.createImage(path + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Palettes past the image's rows fall back to the first row.
     */
    final void setPalette(int palette) {
        this.palette = palette;
    }

    final void setColor(int color) {
        this.color = color;
    }

    /**
     * Flip bit 2 mirrors x and bit 1 mirrors y, which are the same values as the MIDP transforms
     * TRANS_MIRROR, TRANS_MIRROR_ROT180 and, for both, TRANS_ROT180.
     */
    final void drawModule(Graphics g, int clip, int x, int y, int flip) {
        int row = palette * rowHeight + rowHeight <= image.getHeight() ? palette : 0;
        g.drawRegion(image, clipX[clip], row * rowHeight, frameData[clip << 1], frameData[(clip << 1) + 1], flip,
                x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        g.setColor(color);
        drawModule(g, frame, x, y, flags);
    }
}
