/*
 * Lays out and draws text with an optional image and coloured runs. setText strips "<c
 * ...>...</c>" tags, recording each run's range and hex colour; layout splits the result into
 * lines at '|', newline or the available width, narrower beside the image when side-by-side is
 * requested, and records each line's bounds; paint draws the image and the visible lines, and
 * paintSegment splits a line into same-colour runs. layout must run after setText and setImage,
 * before paint or lineHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RichText {
  public static int OPEN_TAG_LENGTH = "<c ".length();
  public static int CLOSE_BRACKET_LENGTH = ">".length();
  public static int CLOSE_TAG_LENGTH = "</c>".length();
  private int viewWidth;
  private String text;
  /**
   * Start and end text index of each laid-out line, at line * 2 and line * 2 + 1.
   */
  private int[] segmentOffsets;
  public int lineCount;
  private int imageIndex;
  private int imageWidth;
  private int imageHeight;
  private boolean centered;
  private boolean centeredRequested;
  private int imageLineCount = 0;
  private int maxLineWidth;
  private boolean hasTags;
  /**
   * Start and end text index of each coloured run, two shorts per run, its colour at the same run
   * index in segmentColors; there is room for ten runs.
   */
  private short[] segmentRanges = new short[20];
  private int[] segmentColors = new int[10];
  private int segmentCount;

  public RichText() {
    this.reset();
  }

  public void reset() {
    this.imageIndex = -1;
    this.imageWidth = 0;
    this.imageHeight = 0;
    this.centered = false;
    this.centeredRequested = false;
    this.text = "";
    this.segmentCount = 0;
  }

  public void setImage(int index, int orientation, boolean centered) {
    if (index != -1) {
      try {
        this.imageIndex = index;
        // Orientation 8 or more swaps the image's measured width and height; 6 pixels are added to
        // the width that lines beside the image give up.
        if (orientation >= 8) {
          this.imageWidth = GameCanvas.getImageHeight(this.imageIndex) + 6;
          this.imageHeight = GameCanvas.getImageWidth(this.imageIndex);
        } else {
          this.imageWidth = GameCanvas.getImageWidth(this.imageIndex) + 6;
          this.imageHeight = GameCanvas.getImageHeight(this.imageIndex);
        }
      } catch (Exception e) {
      }
    } else {
      this.imageIndex = -1;
      this.imageWidth = 0;
      this.imageHeight = 0;
    }

    this.centered = centered;
    this.centeredRequested = centered;
  }

  public void setText(String value) {
    this.hasTags = containsTag(value);
    if (!this.hasTags) {
      this.text = value;
    } else {
      int length = value.length();
      int pos = 0;
      Vector parts = new Vector();

      int openIndex;
      int closeIndex;
      // split into plain runs and whole "<c ...>...</c>" runs
      for(; pos < length; pos = closeIndex + CLOSE_TAG_LENGTH) {
        // Both searches start at pos: for "ab<c x=ff0000>cd</c>e" this adds "ab" and the whole tag
        // run, then pos moves past "</c>" and, with no further close tag, "e" is added.
        openIndex = indexOfFrom(value, "<c ", pos);
        closeIndex = indexOfFrom(value, "</c>", pos);
        if (openIndex > pos) {
          parts.addElement(value.substring(pos, openIndex));
        }

        if (openIndex >= 0) {
          parts.addElement(value.substring(openIndex, closeIndex + CLOSE_TAG_LENGTH));
        }

        if (closeIndex < 0) {
          if (length > pos) {
            parts.addElement(value.substring(pos, length));
          }
          break;
        }
      }

      this.text = "";
      this.segmentCount = 0;
      int partCount = parts.size();

      for(int i = 0; i < partCount; ++i) {
        String part = (String)parts.elementAt(i);
        int tagStart = indexOfFrom(part, "<c ", 0);
        if (tagStart != -1) {
          int tagEnd = indexOfFrom(part, ">", 0);
          int closeStart = indexOfFrom(part, "</c>", 0);
          // hex colour follows a two-character prefix inside the tag
          this.segmentColors[this.segmentCount] = Integer.parseInt(part.substring(tagStart + OPEN_TAG_LENGTH, tagEnd).substring(2), 16);
          part = part.substring(tagEnd + CLOSE_BRACKET_LENGTH, closeStart);
          int partLength = part.length();
          int textLength = this.text.length();
          // Ranges index the stripped text: in that example "cd" gets [2, 4) in "abcde", coloured
          // 0xff0000.
          this.segmentRanges[this.segmentCount * 2] = (short)textLength;
          this.segmentRanges[this.segmentCount * 2 + 1] = (short)(textLength + partLength);
          ++this.segmentCount;
        }

        this.text = this.text + part;
      }
    }

  }

  public static int indexOfFrom(String source, String target, int fromIndex) {
    return source.indexOf(target, fromIndex);
  }

  public static boolean containsTag(String value) {
    if (value == null) {
      return false;
    } else {
      return value.indexOf("<c ") != -1;
    }
  }

  // breaks the text into lines at '|' or '\n', returns the widest line
  public int layout(int width) {
    this.viewWidth = width;
    // Text wraps beside the image only when the view is wider than the image; a later, wider
    // layout wraps beside it again.
    this.centered = width > this.imageWidth && this.centeredRequested;
    this.lineCount = 0;
    this.imageLineCount = 0;
    // maxLineWidth starts at the image width and grows only with lines beside it; paint uses it to
    // set the image margin for centred text.
    this.maxLineWidth = this.imageWidth;
    int maxWidth = 0;
    int pos = 0;
    int length = this.text.length();
    this.segmentOffsets = new int[20];

    while(pos < length) {
      boolean besideImage = this.centered && GameCanvas.getLineSpacing() * this.lineCount < this.imageHeight;
      int available;
      if (besideImage) {
        available = width - this.imageWidth;
        ++this.imageLineCount;
      } else {
        available = width;
      }

      int pieces = 0;
      int lineStart = pos;
      int lineEnd = length;

      while(pos < length) {
        int breakAt = length;

        for(int j = pos; j < length; ++j) {
          if (this.text.charAt(j) == '|' || this.text.charAt(j) == '\n') {
            breakAt = j;
            break;
          }
        }

        // A line runs to the next '|' or newline if that text is strictly narrower than the space,
        // so an exact fit is cut by characters.
        if (GameCanvas.textWidth(this.text.substring(lineStart, breakAt)) < available) {
          lineEnd = breakAt;
          pos = breakAt;
          ++pieces;
          if (lineEnd < length && (this.text.charAt(lineEnd) == '|' || this.text.charAt(lineEnd) == '\n')) {
            break;
          }

          while(pos < length && this.text.charAt(pos) != '|' && this.text.charAt(pos) != '\n') {
            ++pos;
          }
          continue;
        }

        if (pieces == 0) {
          // nothing fits yet: cut the line by characters
          int cut;
          // Grows the cut while the text through cut still fits: with 40 pixels free, if four
          // characters measure 38 and five measure 45, the line keeps four.
          for(cut = lineStart; GameCanvas.textWidth(this.text.substring(lineStart, cut + 1)) < available; ++cut) {
          }

          lineEnd = cut;
          pos = cut;
          ++pieces;
        }
        break;
      }

      int lineWidth = GameCanvas.textWidth(this.text.substring(lineStart, lineEnd));
      if (besideImage) {
        this.maxLineWidth = Math.max(this.maxLineWidth, lineWidth + this.imageWidth);
        maxWidth = Math.max(maxWidth, lineWidth + this.imageWidth);
      } else {
        maxWidth = Math.max(maxWidth, lineWidth);
      }

      this.segmentOffsets = this.putSegmentBounds(this.segmentOffsets, this.lineCount, lineStart, lineEnd);
      ++this.lineCount;
      if (pos < length && (this.text.charAt(pos) == '\n' || this.text.charAt(pos) == '|')) {
        ++pos;
      }

      try {
        // Sleeps 5 ms per line, so laying out 40 lines spends at least 200 ms sleeping.
        Thread.sleep(5L);
      } catch (InterruptedException e) {
      }
    }

    return maxWidth;
  }

  public int lineHeight() {
    int height;
    if (this.centered) {
      // Side by side, the taller of text and image counts; otherwise the image sits above and
      // heights add: 3 lines at spacing 12 with a 30-pixel image give 36 or 66.
      height = Math.max(this.lineCount * GameCanvas.getLineSpacing(), this.imageHeight);
    } else {
      height = this.lineCount * GameCanvas.getLineSpacing() + this.imageHeight;
    }

    return height;
  }

  public int[] putSegmentBounds(int[] bounds, int line, int start, int end) {
    // Grows by ten ints and returns the new array, which the caller must keep.
    if (bounds.length <= line << 1) {
      int[] grown = new int[bounds.length + 10];
      System.arraycopy(bounds, 0, grown, 0, bounds.length);
      bounds = grown;
    }

    bounds[line << 1] = start;
    bounds[(line << 1) + 1] = end;
    return bounds;
  }

  public void setViewWidth(int width) {
    this.viewWidth = width;
  }

  public void paint(Graphics g, int x, int y, int firstLine, int lastLine, int imageAlign, int textAlign, boolean highlight, boolean outline) {
    int imageX = 999;
    int anchor = 20;
    if (this.imageIndex != -1) {
      // The margin is half the width left beside the widest line, e.g. view 176 and maxLineWidth
      // 120 give 28.
      int margin = textAlign == 0 ? this.viewWidth - this.maxLineWidth >> 1 : 0;
      // imageAlign 0 centres the image, 1 puts it at the margin and 2 at the right margin; anchors
      // 17, 20 and 24 are Graphics.TOP with HCENTER, LEFT and RIGHT.
      switch(imageAlign) {
      case 0:
        imageX = this.viewWidth >> 1;
        anchor = 17;
        break;
      case 1:
        imageX = margin;
        anchor = 20;
        break;
      case 2:
        imageX = this.viewWidth - margin;
        anchor = 24;
      }

      try {
        DrawUtil.drawImageAligned(GameCanvas.getImage(this.imageIndex), g, x + imageX, y, anchor);
      } catch (Exception e) {
      }

      // Text starts below the image unless laid out beside it; then a taller image pushes the
      // lines down by half of its height left after its beside-image lines, e.g. (30 - 2 * 12) >>
      // 1 = 3.
      if (!this.centered) {
        y += this.imageHeight;
      } else if (this.imageHeight > this.lineCount * GameCanvas.getLineSpacing()) {
        y += this.imageHeight - this.imageLineCount * GameCanvas.getLineSpacing() >> 1;
      }
    }

    boolean imageLeft = false;
    if (imageAlign == 1) {
      imageLeft = true;
    }

    int besideImageX = 0;
    int lineX = 0;
    switch(textAlign) {
    case 0:
      lineX = this.viewWidth >> 1;
      anchor = 17;
      // Lines beside the image move clear of it: by half its width for centred text, by its full
      // width when the text's aligned edge faces the image.
      besideImageX = imageLeft ? lineX + (this.imageWidth >> 1) : lineX - (this.imageWidth >> 1);
      break;
    case 1:
      lineX = 0;
      anchor = 20;
      besideImageX = imageLeft ? this.imageWidth : 0;
      break;
    case 2:
      lineX = this.viewWidth;
      anchor = 24;
      besideImageX = imageLeft ? lineX : lineX - this.imageWidth;
    }

    int offsetY = 0;
    int clipTop = g.getClipY();
    int clipBottom = clipTop + g.getClipHeight();
    int endLine = Math.min(lastLine, this.lineCount);

    for(int line = firstLine; line < endLine; ++line) {
      // Lines outside the clip, with one line of slack above, are skipped but still advance
      // offsetY, so later lines keep their place.
      if (y + offsetY >= clipTop - GameCanvas.getLineSpacing() && y + offsetY <= clipBottom) {
        String lineText = this.text.substring(this.segmentOffsets[line << 1], this.segmentOffsets[(line << 1) + 1]);
        int drawX = x + (line < this.imageLineCount ? besideImageX : lineX);
        drawX += DrawUtil.alignOffsetX(lineText, anchor);
        int drawY = y + offsetY + DrawUtil.alignOffsetY(anchor);
        this.paintSegment(g, this.segmentOffsets[line << 1], this.segmentOffsets[(line << 1) + 1], drawX, drawY);
        offsetY += GameCanvas.getLineSpacing();
      } else {
        offsetY += GameCanvas.getLineSpacing();
      }
    }

  }

  public void paintSegment(Graphics g, int start, int end, int x, int y) {
    if (!this.hasTags) {
      DrawUtil.drawAligned(this.text.substring(start, end), g, x, y, 16777215, 20);
    } else {
      // Draws the run of characters sharing start's colour, then recurses for the rest with x
      // advanced by the run's width; "abcde" above takes three calls: "ab" in 16777215 (white),
      // "cd" in 0xff0000, "e" in white.
      int colorIndex = this.segmentColorIndex(start);

      int runEnd;
      for(runEnd = start + 1; runEnd < end && colorIndex == this.segmentColorIndex(runEnd); ++runEnd) {
      }

      int color = colorIndex == -1 ? 16777215 : this.segmentColors[colorIndex];
      g.setColor(color);
      String run = this.text.substring(start, runEnd);
      DrawUtil.drawAligned(run, g, x, y, color, 20);
      if (runEnd < end) {
        this.paintSegment(g, runEnd, end, x + GameCanvas.textWidth(run), y);
      }

    }
  }

  public int segmentColorIndex(int position) {
    // Only the runs of the current text are scanned; slots past segmentCount may hold an earlier
    // text's ranges.
    for(int i = 0; i < this.segmentCount << 1; i += 2) {
      if (position >= this.segmentRanges[i] && position < this.segmentRanges[i + 1]) {
        // i steps over range pairs, so i >> 1 is the run index into segmentColors.
        return i >> 1;
      }
    }

    return -1;
  }
}
