/*
 * Loads a sprite description from a binary stream (clip sizes, frames built from module entries,
 * palettes and tilesets) and draws one frame by walking that frame's module entries. load must run
 * before drawFrame, because drawFrame indexes moduleData, frameModuleOffsets and clips as load
 * filled them. Each module is drawn to GameScreen.screenGfx, clipped to a 240x320 area, through
 * renderer when one is set and through drawRegion otherwise.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    public static int[] versions = null;
    public static long[] stageBits = null;
    public int version;
    /**
     * One byte array per palette, two bytes per color; paletteSizes holds the color count.
     */
    public byte[][] palettes;
    public byte[] paletteSizes;
    public short[] tilesets;
    public SpriteRenderer renderer;
    /**
     * Four bytes per module entry, with the entries of all frames stored back to back.
     */
    private byte[] moduleData;
    /**
     * Two shorts (width, height) per clip in the compact layout, four (x, y, width, height)
     * otherwise; drawFrame scales the clip index to match.
     */
    private short[] clips;
    private boolean compactClips;
    /**
     * Eight shorts per frame in two groups of four; a group stays zero when the frame's flag byte
     * lacks its bit.
     */
    public short[] frameRects;
    private byte[] frameModuleCounts;
    /**
     * Position of a frame's first module entry, counted in modules, not bytes.
     */
    private short[] frameModuleOffsets;
    public byte[] paletteFlags;

    public final void load(DataInputStream is)
    {
        this.version = GameScreen.readInt(is);
        int clipViewCount = GameScreen.readCount(is);
        int clipCount = GameScreen.readCount(is);
        // Sized for two shorts per clip, the compact layout that the next line selects.
        this.clips = new short[clipCount << 1];
        this.compactClips = true;

        // Compact clips store only width and height, full clips also store x and y
        for (int i = 0; i < clipCount; ++i)

            for (int j = 0; j < (this.compactClips ? 2 : 4); ++j)
                this.clips[i * (this.compactClips ? 2 : 4) + j] = GameScreen.readShort(is);

        int frameCount = GameScreen.readCount(is);
        this.frameRects = new short[frameCount << 3];
        this.frameModuleCounts = new byte[frameCount];
        this.frameModuleOffsets = new short[frameCount];
        int moduleCount = 0;
        int moduleAttribCount = GameScreen.readCount(is);
        this.moduleData = new byte[moduleAttribCount << 2];

        for (int i = 0; i < frameCount; ++i)
        {
            int flag = GameScreen.readByte(is);
            int frameModuleCount = GameScreen.readByte(is);
            this.frameModuleCounts[i] = (byte)frameModuleCount;
            // Offsets accumulate: frames with 3 and 2 modules get offsets 0 and 3, and the second
            // frame's bytes start at 12.
            this.frameModuleOffsets[i] = (short)moduleCount;
            int moduleAttribOffset = moduleCount << 2;
            moduleCount += frameModuleCount;
            int bytesLeft = frameModuleCount << 2;

            while (--bytesLeft >= 0)
                this.moduleData[moduleAttribOffset++] = GameScreen.readRawByte(is);

            if ((flag & 0x80) != 0)
            {
                this.frameRects[i << 3] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 1] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 2] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 3] = GameScreen.readRawByte(is);
            }

            if ((flag & 0x40) != 0)
            {
                this.frameRects[(i << 3) + 4] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 5] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 6] = GameScreen.readRawByte(is);
                this.frameRects[(i << 3) + 7] = GameScreen.readRawByte(is);
            }
        }

        int paletteCount = GameScreen.readCount(is);
        this.paletteSizes = new byte[paletteCount];
        this.palettes = new byte[paletteCount][];
        this.paletteFlags = new byte[paletteCount];

        for (int i = 0; i < paletteCount; ++i)
        {
            int colorCount = GameScreen.readByte(is);
            this.paletteSizes[i] = (byte)colorCount;
            this.palettes[i] = new byte[(colorCount << 1)];

            try
            {
                GameScreen.readBytes(is, this.palettes[i], 0, (colorCount << 1));
                this.paletteFlags[i] = GameScreen.readByte(is);
            }
            catch (Exception e)
            {
            }
        }

        // The stream stores one less than the count, so a byte of 2 gives 3 tilesets and 12
        // shorts.
        int tilesetCount = GameScreen.readByte(is);
        tilesetCount++;
        this.tilesets = new short[tilesetCount << 2];

        for (int i = 0; i < tilesetCount; ++i)
        {
            this.tilesets[i << 2] = GameScreen.readShort(is);
            this.tilesets[(i << 2) + 1] = GameScreen.readShort(is);
            this.tilesets[(i << 2) + 2] = GameScreen.readShort(is);
            this.tilesets[(i << 2) + 3] = GameScreen.readShort(is);
        }
    }

    /**
     * Draws the modules of the given frame in stored order at (x, y), using the given palette.
     */
    public final void drawFrame(int palette, int frame, int x, int y, boolean flipX, boolean flipY)
    {
        byte[] modules = moduleData;
        // start and end are byte positions, so the module offset and count are both multiplied by
        // four.
        int start = frameModuleOffsets[frame] << 2;
        int end = (frameModuleOffsets[frame] + frameModuleCounts[frame]) << 2;
        int moduleOffset = start;
        int attrs = moduleOffset + 1;

        // Each module entry is four bytes: clip index, flags with high clip index bits, x offset, y offset
        while (attrs < end)
        {
            // The top two bits of the flags byte are the module's own flip; values 0 to 3 match
            // the MIDP Sprite transforms (2 mirrors horizontally, 1 vertically, 3 both), and
            // drawRegion receives them unchanged.
            int flipFlags = (modules[attrs] & 255) >> 6;
            int clipId;
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;

            if (compactClips)
            {
                // The low six bits of the flags byte extend the clip index to 14 bits. For
                // example, first byte 5 and flags 0x41 give flip 1, index 261 and clipId 522.
                clipId = ((modules[moduleOffset] & 255) + ((modules[attrs] & 63) << 8)) << 1;
                clipX = 0;
                clipY = 0;
                clipWidth = clips[clipId];
                clipHeight = clips[clipId + 1];
            }
            else
            {
                // The full layout uses only the first byte, so it reaches at most 256 clips.
                clipId = (modules[moduleOffset] & 255) << 2;
                clipX = clips[clipId];
                clipY = clips[clipId + 1];
                clipWidth = clips[clipId + 2];
                clipHeight = clips[clipId + 3];
            }

            attrs++;

            int drawX;
            int drawY;

            // A frame flip toggles the module's own flip and mirrors its signed offset, so a
            // module at +10 draws at x-10.
            if (flipX)
            {
                flipFlags ^= 2;
                drawX = x - modules[attrs];
            }
            else
            {
                drawX = x + modules[attrs];
            }

            attrs++;

            if (flipY)
            {
                flipFlags ^= 1;
                drawY = y - modules[attrs];
            }
            else
            {
                drawY = y + modules[attrs];
            }

            attrs++;
            int originalDrawX = drawX;
            int originalDrawY = drawY;

            // When a module is mirrored, its offset marks the far edge, so the top-left moves back
            // by the clip size: width 16 at drawX 50 starts at 34.
            if ((flipFlags & 2) != 0)
                originalDrawX -= clipWidth;

            if ((flipFlags & 1) != 0)
                originalDrawY -= clipHeight;

            drawX = originalDrawX;
            drawY = originalDrawY;
            int x2 = originalDrawX + clipWidth;
            int y2 = originalDrawY + clipHeight;

            // The right and bottom edges are clamped to the screen. A module lying wholly beyond
            // any edge then has no width or height left and is skipped.
            if (x2 > 240)
                x2 = 240;

            if (y2 > 320)
                y2 = 320;

            if (x2 <= 0 || y2 <= 0 || x2 - drawX <= 0 || y2 - drawY <= 0)
            {
                // After the three increments, attrs already points at the next entry's first byte.
                moduleOffset = attrs;
                attrs = moduleOffset + 1;
                continue;
            }

            GameScreen.screenGfx.setClip(drawX, drawY, x2 - drawX, y2 - drawY);

            if (renderer != null)
            {
                renderer.setPalette(palette);

                if (compactClips)
                {
                    // The renderer gets the clip index (clipId divided back by two or four) and
                    // the unclamped top-left; setClip confines what it draws.
                    renderer.drawModule(GameScreen.screenGfx, clipId >> 1, originalDrawX, originalDrawY, flipFlags);
                }
                else
                {
                    renderer.drawModule(GameScreen.screenGfx, clipId >> 2, originalDrawX, originalDrawY, flipFlags);
                }
            }
            else
            {
                try
                {
                    GameScreen.screenGfx.drawRegion(null, clipX, clipY, clipWidth, clipHeight, flipFlags, originalDrawX, originalDrawY, Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception ex)
                {
                }
            }

            // Restores the full-screen clip so that later drawing is not confined to this module.
            GameScreen.screenGfx.setClip(0, 0, 240, 320);
            moduleOffset = attrs;
            attrs = moduleOffset + 1;
        }
    }
}
