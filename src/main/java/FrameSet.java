/*
 * Loads sprite data from a binary stream through ImageLoader and draws it: images with their
 * source regions, sprites built from placed pieces of those regions, and animation sequences of
 * frame pairs. load must run before paint or getFrameSprite, since every array starts null, and
 * release nulls them all again. paint resolves each piece of one sprite to an image region and
 * mirrors its offset and transform when flipped.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSet {
  public Image[] images;
  /**
   * Per image, four shorts per region: source x, y, width and height; region r of an image starts
   * at index r * 4, so region 2 starts at 8.
   */
  public short[][] imageRegions;
  public short[][] sequenceFrames;
  public byte[] frameCounts;
  public byte[] sequenceData;
  public short[][] sprites;
  /**
   * Four entries per sprite, at sprite << 2 through (sprite << 2) + 3; spriteOffsets and
   * spriteExtra use the same indexing.
   */
  public byte[] spriteFlags;
  public short[] spriteOffsets;
  public byte[] spriteExtra;

  public void load(InputStream in) throws Exception {
    int imageCount = ImageLoader.readByte(in);
    this.images = new Image[imageCount];
    this.imageRegions = new short[imageCount][];

    int i;
    int count;
    for(i = 0; i < imageCount; ++i) {
      // Stored paths lack the leading slash, which is added here.
      String imagePath = "/" + ImageLoader.readUTFString(in);
      this.images[i] = ImageLoader.loadImageFromPath(imagePath);
      count = ImageLoader.readShort(in);
      this.imageRegions[i] = new short[count * 4];

      for(int j = 0; j < count; ++j) {
        this.imageRegions[i][j * 4 + 0] = (short)ImageLoader.readShort(in);
        this.imageRegions[i][j * 4 + 1] = (short)ImageLoader.readShort(in);
        this.imageRegions[i][j * 4 + 2] = (short)ImageLoader.readShort(in);
        this.imageRegions[i][j * 4 + 3] = (short)ImageLoader.readShort(in);
      }
    }

    // i is reused here as the sprite count, read as a short.
    i = ImageLoader.readShort(in);
    this.spriteFlags = new byte[i * 4];
    this.spriteOffsets = new short[i * 4];
    this.spriteExtra = new byte[i * 4];
    this.sprites = new short[i][];

    for(int sprite = 0; sprite < i; ++sprite) {
      count = ImageLoader.readByte(in);
      this.sprites[sprite] = new short[count * 5];

      int j;
      for(j = 0; j < count * 5; ++j) {
        this.sprites[sprite][j] = (short)ImageLoader.readShort(in);
      }

      // Sprite 3's four bytes go to spriteFlags[12] through [15].
      ImageLoader.readBytes(in, this.spriteFlags, sprite << 2, 4);

      for(j = 0; j < 4; ++j) {
        this.spriteOffsets[(sprite << 2) + j] = (short)ImageLoader.readShort(in);
      }

      ImageLoader.readBytes(in, this.spriteExtra, sprite << 2, 4);
    }

    int sequenceCount = ImageLoader.readShort(in);
    this.frameCounts = new byte[sequenceCount];
    this.sequenceFrames = new short[sequenceCount][];
    // Each sequence keeps seven trailing bytes read raw, so a stream end stores the byte -1.
    this.sequenceData = new byte[sequenceCount * 7];

    for(int sequence = 0; sequence < sequenceCount; ++sequence) {
      int frames = ImageLoader.readByte(in);
      // Frames are stored as two shorts each, sprite and ticks; getFrameSprite reads the first of
      // each pair.
      int valueCount = frames * 2;
      this.frameCounts[sequence] = (byte)frames;
      this.sequenceFrames[sequence] = new short[valueCount];
      int base = sequence * 7;

      int j;
      for(j = 0; j < valueCount; ++j) {
        this.sequenceFrames[sequence][j] = (short)ImageLoader.readShort(in);
      }

      for(j = 0; j < 7; ++j) {
        this.sequenceData[base + j] = (byte)in.read();
      }
    }

  }

  /**
   * A frame's first value sits at index frame * 2, so frame 3 reads index 6; the 0xffff mask
   * returns it unsigned.
   */
  public int getFrameSprite(int sequence, int frame) {
    if (sequence >= 0 && sequence < this.frameCounts.length) {
      // Sequences or frames out of range give -1 rather than throwing.
      return frame >= 0 && frame < this.frameCounts[sequence] ? this.sequenceFrames[sequence][frame << 1] & 0xffff : -1;
    } else {
      return -1;
    }
  }

  // each sprite entry: image, region, transform, offset x, offset y
  public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int spriteIndex) {
    short[] entries = this.sprites[spriteIndex];

    for(int offset = 0; offset < entries.length; offset += 5) {
      // An image index stored as -1 marks an empty piece; masked to 16 bits it reads 65535.
      int imageIndex = entries[offset] & 0xffff;
      if (imageIndex != 0xffff) {
        // Each region takes four shorts, so the region number times four is its first index.
        int region = (entries[offset + 1] & 0xffff) << 2;
        int transform = entries[offset + 2] & 255;
        int srcX = this.imageRegions[imageIndex][region] & 0xffff;
        int srcY = this.imageRegions[imageIndex][region + 1] & 0xffff;
        int width = this.imageRegions[imageIndex][region + 2] & 0xffff;
        int height = this.imageRegions[imageIndex][region + 3] & 0xffff;
        int baseX = x;
        int baseY = y;
        int drawX;
        if (flipX) {
          // Flipping horizontally toggles transform bit 1 and mirrors the piece about x, using
          // height as the drawn width when rotated: offset 3, width 10, unrotated and x 50 give
          // drawX 50 - 13 = 37.
          transform ^= 1;
          drawX = baseX - (entries[offset + 3] + (isRotated90(transform) ? height : width));
        } else {
          drawX = baseX + entries[offset + 3];
        }

        int drawY;
        if (flipY) {
          // The vertical flip mirrors about y the same way, toggling bit 2.
          transform ^= 2;
          drawY = baseY - (entries[offset + 4] + (isRotated90(transform) ? width : height));
        } else {
          drawY = baseY + entries[offset + 4];
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        DrawUtil.drawRegionAligned(drawX, drawY, width, height, srcX, srcY, this.images[imageIndex], g, transform, 20);
      }
    }

  }

  public static boolean isRotated90(int transform) {
    // paint treats bit 4 as a quarter turn that swaps the drawn width and height.
    return (transform & 4) != 0;
  }

  public void release() {
    for(int i = 0; i < this.images.length; ++i) {
      this.images[i] = null;
    }

    this.images = null;
    this.imageRegions = null;
    this.sequenceFrames = null;
    this.frameCounts = null;
    this.sequenceData = null;
    this.sprites = null;
    this.spriteFlags = null;
    this.spriteOffsets = null;
    this.spriteExtra = null;
  }
}
