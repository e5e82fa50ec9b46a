/*
 * Shows a scrollable page of tagged text, read once from a resource and kept in static fields
 * shared by all instances. The first construction reads the resource, splits it into line ranges
 * that fit the screen width, and sets the colors and scroll-bar geometry; later constructions only
 * return to the top. paintText reads the direction keys through MainCanvas, scrolls by page or to
 * a marker line, draws the scroll bar and paints the visible lines through drawLine. Layout and
 * drawing parse tags the same way, and layoutText counts the same widths for dash, dot, bullet,
 * key and spacing tags that drawLine moves x by.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MarkupTextView {
    private static Font   font;
    private static String text;
    private static int    width, height;
    private static int    lineHeight;
    /**
     * Full lines per page, one less than height / (lineHeight + 1). For example, height 220 with
     * an 18-pixel font gives 220 / 19 - 1 = 10.
     */
    private static int    linesPerPage;
    /**
     * Index of the first shown line. The scroll methods keep it between 0 and lineCount -
     * linesPerPage when the text is longer than a page.
     */
    private static int    scrollLine;
    /**
     * For each line, its start index in text and the index just past its end. The end includes the
     * newline or wrapping space that closed the line.
     */
    private static short  lineRanges[][] = new short[256][2];
    private static int    lineCount;
    private static int    backgroundColor;
    /**
     * Palette chosen by the digit of a C tag; index 0 is the default text color.
     */
    private static int  colors[] = new int  [4];
    private static int    colorIndex;
    /**
     * Set by B tags and cleared by /B. It carries from line to line until paintText resets it.
     */
    private static boolean bold = false;
    private static int    scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight;
    private static int    trackColor, thumbColor;
    private static boolean initialized = false;
    /**
     * Scratch space for up to 10 characters after a '<', shared by layout and drawing.
     */
    private static char   tagBuffer[] = new char[10];

    MarkupTextView(String resourcePath, int screenW, int screenH, int margin) {
        // Layout runs only on the first construction; later views reuse it and start at the top.
        if (initialized) {
            scrollLine = 0;
            return;
        }

        Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,  Font.SIZE_MEDIUM);
        String raw = readResource(this, resourcePath);
        // the scroll bar is always 4 pixels wide
        layoutText(raw, monoFont, screenW, screenH, 4);

        initialized = true;
    }

    /**
     * Splits text into lines that break at newlines or at spaces. Characters are measured with the
     * font and tags with fixed widths. Because breaks happen only at spaces, a word with no space
     * that is wider than the line stays on one line.
     */
    private static void layoutText(String raw, Font font, int screenW, int screenH, int margin) {
        MarkupTextView.font = font;
        text    = raw;
        // The text area ends where the scroll bar begins, margin pixels from the right edge.
        width   = screenW - margin;
        height  = screenH;
        lineHeight   = font.getHeight();
        linesPerPage = (height / (lineHeight + 1)) - 1;
        lineCount    = 0;

        int len = text.length();

        // Each pass builds one line and leaves i just past its end.
        for (int i = 0; i < len; ) {
            int lineStart = i;
            int charX = 0;
            boolean wrapped = false;

            while (i < len) {
                char c = text.charAt(i++);

                if (c == '<') {
                    // Padding with spaces stops a short tag from keeping characters of the
                    // previous tag.
                    for (int j = 0; j < tagBuffer.length; j++) tagBuffer[j] = ' ';

                    // Copies characters up to '>' and then moves i past it. A tag is skipped only
                    // when its '>' falls within the 10 characters after '<'.
                    for (int k = 0; k < tagBuffer.length; k++) {
                        tagBuffer[k] = text.charAt(i + k);
                        if (tagBuffer[k] == '>') {
                            i += k + 1;
                            break;
                        }
                    }

                    // Only tags that take up room change charX; color and bold tags add nothing.
                    switch (tagBuffer[0]) {
                        case '@':
                            if (tagBuffer[1] == 'M') charX += 11;
                            else if (tagBuffer[1] == 'S') charX += 11;
                            else if (tagBuffer[1] == 'L') charX += 13;
                            break;

                        case 'S':
                            // The third tag character is a hex digit giving the gap in pixels, so
                            // SPA adds 10; any other character adds 12.
                            if ('0' <= tagBuffer[2] && tagBuffer[2] <= '9') {
                                charX += tagBuffer[2] - '0';
                            } else if ('A' <= tagBuffer[2] && tagBuffer[2] <= 'F') {
                                charX += (tagBuffer[2] - 'A') + 10;
                            } else {
                                charX += 12;
                            }
                            break;

                        case '-': charX += 16; break;
                        case '.': charX += 12; break;
                        case 'K': charX += 12; break;
                    }
                } else if (c == '\n') {
                    break;
                } else {
                    charX += font.charWidth(c);
                }

                // At a space, the next word is measured, stopping at a space, newline, tag or the
                // end of the text. If it would pass width - 5, the line ends after this space and
                // the word starts the next line.
                if (c == ' ') {
                    int lookAheadX = charX;
                    int lookAhead  = i;

                    while (true) {
                        // The end of the text counts as a newline, so the last word is measured
                        // without reading past the text.
                        char next = lookAhead < len ? text.charAt(lookAhead++) : '\n';
                        if (lookAheadX > width - 5) { wrapped = true; break; }
                        if (next == ' ' || next == '\n' || next == '<') break;
                        lookAheadX += font.charWidth(next);
                    }
                    if (wrapped) break;
                }
            }

            // Once lineRanges holds 256 lines, the rest of the text is left out of the layout.
            if (lineCount >= 256) {
                System.out.println("\u5a17\u68df\u68a1\u50f6\u50e2\u50fc\u50bd\u5051\u6644\u61cc\u505f\u5070\u5044\u5091\u5061\u4e05");
                break;
            }

            lineRanges[lineCount][0] = (short) lineStart;
            lineRanges[lineCount][1] = (short) i;
            lineCount++;
        }

        colors[0] = 0xe0e0e0;
        colors[1] = 0xff4040;
        colors[2] = 0x40ff40;
        colors[3] = 0x4040ff;

        trackColor  = 0x808080;
        thumbColor  = 0xffffff;
        backgroundColor = 0x008080;

        // The scroll bar fills the margin to the right of the text area and spans the full height.
        scrollBarX = width;
        scrollBarY = 0;
        scrollBarWidth  = margin;
        scrollBarHeight = height;

        scrollLine = 0;
    }

    /**
     * The resource starts with a byte giving how many UTF strings follow, and they are joined in
     * order. Any exception, including one from a missing resource, makes the text ERR.
     */
    private static String readResource(MarkupTextView view, String resourcePath) {
        String result = "";
        InputStream is = null;

        try {
            is = view.getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);

            int count = dis.read();
            for (int i = 0; i < count; i++) {
                result = result + dis.readUTF();
            }
        } catch (Exception ex) {
            System.out.println("EEEEE>>>>" + ex);
            result = "ERR";
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Moves by whole pages, clamped so a full page stays visible; text that fits on one page never
     * scrolls. Example: 30 lines, 10 per page, top 15. One page down gives 25, clamped to 20, and
     * returns true; a second press stays at 20 and returns false.
     */
    private static boolean scrollByPages(int pages) {
        int delta  = pages * linesPerPage;
        boolean changed = false;

        if (lineCount > linesPerPage) {
            int prev = scrollLine;

            scrollLine += delta;

            if (scrollLine < 0) scrollLine = 0;
            if (scrollLine + linesPerPage > lineCount) scrollLine = lineCount - linesPerPage;

            changed = (scrollLine != prev);
        }
        return changed;
    }

    /**
     * Jumps to the |direction|-th line in that direction containing "<!", clamped so the page
     * stays full, or to the top when all lines fit. The search stops at either end and keeps the
     * last marker found. It continues from line, not scrollLine, so clamping cannot find the same
     * marker again.
     */
    private static boolean scrollToMarker(int direction) {
        int startLine = scrollLine;
        int line      = scrollLine;
        boolean searching = true;
       
        while (searching) {
            if (direction > 0) {
                line++;
            } else {
                line--;
            }

            if (line < 0 || line > lineCount - 1) break;

            short start = lineRanges[line][0];
            short end   = lineRanges[line][1];

            // Stopping one short of end keeps the next character inside this line, so a '<' and
            // '!' split across two lines are not matched.
            for (int i = start; i < end - 1; i++) {
                char ch   = text.charAt(i);
                char next = text.charAt(i + 1);
                if (ch == '<' && next == '!') {
                    scrollLine = line;
                    if (line + linesPerPage > lineCount) {
                        scrollLine = lineCount - linesPerPage;
                    }
                    if (scrollLine < 0) scrollLine = 0;
                    if (direction > 0) direction--;
                    if (direction < 0) direction++;
                  
                    if (direction == 0) searching = false;
                    break;
                }
            }
        } // while (searching)

        return (scrollLine != startLine);
    }

    /**
     * Input is read only when keyDelayFrames is below 0. Setting it to 2 makes a held key repeat only
     * after MainCanvas.paint has counted it back down.
     */
    static void paintText(Graphics g) {
        boolean changed = false;

        if (MainCanvas.keyDelayFrames < 0) {
            // One direction acts per call, checked in the order up, down, left, right.
            if (MainCanvas.isUp()) {
                changed = scrollByPages(-1);
                MainCanvas.keyDelayFrames = 2;
            } else if (MainCanvas.isDown()) {
                changed = scrollByPages(1);
                MainCanvas.keyDelayFrames = 2;
            } else if (MainCanvas.isLeft()) {
                changed = scrollToMarker(-1);
                MainCanvas.keyDelayFrames = 2;
            } else if (MainCanvas.isRight()) {
                changed = scrollToMarker(1);
                MainCanvas.keyDelayFrames = 2;
            }
        }

        if (changed) {
          changed = true;
        }

        // The bar is drawn only when the text is longer than one page.
        if (lineCount != 0 && lineCount > linesPerPage) {
            // The thumb is proportional to the visible share. For example, scrollBarHeight 220, 30
            // lines, top 11 and 11 per page put the thumb from 80 to 161.
            int thumbTop    = scrollBarHeight * scrollLine / lineCount;
            int thumbBottom = scrollBarHeight * (scrollLine + linesPerPage) / lineCount;
            g.setColor(trackColor);
            g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);

            g.setColor(thumbColor);
            g.fillRect(scrollBarX, scrollBarY + thumbTop, scrollBarWidth, thumbBottom - thumbTop);
        }

        int clipX      = g.getClipX();
        int translateX = g.getTranslateX();

        int clipY      = g.getClipY();
        int translateY = g.getTranslateY();

        int clipW      = g.getClipWidth();
        int clipH      = g.getClipHeight();

        // Text drawing is then confined to the text area, left of the scroll bar.
        g.setClip(0, 0, width, height);

        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        // Style restarts from the default on each paint. Then the line above the page is replayed
        // without drawing, so a color or bold tag opened there carries into the first visible
        // line; only that one line is replayed.
        bold        = false;
        colorIndex  = 0;
        g.setColor(colors[colorIndex]);

        int y = 0;
        drawLine(g, scrollLine - 1, y, false);

        // drawLine skips indices past lineCount, so on a short last page the remaining rows show
        // only background.
        for (int drawLine = scrollLine; drawLine < scrollLine + linesPerPage; drawLine++) {
            drawLine(g, drawLine, y, true);
            y += lineHeight + 1;
        }
    }

    /**
     * Walks one line's characters from x 0 at the given y, applying tags. With render false only
     * color and bold change, and nothing is drawn.
     */
    private static void drawLine(Graphics g, int lineIndex, int y, boolean render) {
        if (lineIndex < 0 || lineCount <= lineIndex) return;

        short start = lineRanges[lineIndex][0];
        short end   = lineRanges[lineIndex][1];

        int x  = 0;
        int ly = y;

        int i = start;
        while (i < end) {
            char c = text.charAt(i++);

            if (c == '<') {
                for (int j = 0; j < tagBuffer.length; j++) tagBuffer[j] = ' ';
                for (int k = 0; k < tagBuffer.length; k++) {
                    tagBuffer[k] = text.charAt(i + k);
                    if (tagBuffer[k] == '>') { i += k + 1; break; }
                }

                switch (tagBuffer[0]) {
                    // The digit after C indexes colors, so C2 selects colors[2].
                    case 'C': colorIndex = tagBuffer[1] - '0'; g.setColor(colors[colorIndex]); break;
                    case '/':
                        if (tagBuffer[1] == 'C') { colorIndex = 0; g.setColor(colors[colorIndex]); }
                        if (tagBuffer[1] == 'B') bold = false;
                        break;
                    // Both B and BR turn bold on.
                    case 'B': if (tagBuffer[1] == 'R' || tagBuffer[1] == '>') bold = true; break;
                    case 'S':
                        if (render) {
                            if (tagBuffer[1] == 'P') {
                                if ('0' <= tagBuffer[2] && tagBuffer[2] <= '9')  x += tagBuffer[2] - '0';
                                else if ('A' <= tagBuffer[2] && tagBuffer[2] <= 'F')  x += (tagBuffer[2] - 'A') + 10;
                                else  x += 12;
                            }
                        }
                        break;
                    // HR draws a rule through the middle of the line from x + 1 to x + width - 2
                    // and leaves x unchanged.
                    case 'H':
                        if (render) {
                            if (tagBuffer[1] == 'R') g.drawLine(x + 1, ly + lineHeight / 2, (x + width) - 2, ly + lineHeight / 2);
                        }
                        break;
                    // A dash tag draws a 12-pixel bar and takes 16 pixels.
                    case '-':
                        if (render) {
                            g.fillRect(x + 2, ly + lineHeight / 2 - 1, 12, 1);
                            x += 16;
                        }
                        break;
                    // A dot tag draws three 2-pixel dots, 4 pixels apart, within 12 pixels.
                    case '.':
                        if (render) {
                            g.fillRect(x + 1, ly + lineHeight / 2 - 1, 2, 2);
                            g.fillRect(x + 5, ly + lineHeight / 2 - 1, 2, 2);
                            g.fillRect(x + 9, ly + lineHeight / 2 - 1, 2, 2);
                            x += 12;
                        }
                        break;
                    // Bullets: L is an outlined box with a filled centre and takes 13 pixels; M
                    // and S are filled 7- and 5-pixel squares and take 11 each.
                    case '@':
                        if (render) {
                            switch (tagBuffer[1]) {
                                case 'L':
                                    g.drawRect(x + 2, ly + lineHeight / 2 - 4, 8, 8);
                                    g.fillRect(x + 4, ly + lineHeight / 2 - 2, 5, 5);
                                    x += 13;
                                    break;
                                case 'M':
                                    g.fillRect(x + 2, ly + lineHeight / 2 - 3, 7, 7);
                                    x += 11;
                                    break;
                                case 'S':
                                    g.fillRect(x + 3, ly + lineHeight / 2 - 2, 5, 5);
                                    x += 11;
                                    break;
                            }
                        }
                        break;
                    // Key glyphs take 12 pixels. Digits are built from bars, the listed letters
                    // give fixed shapes, and any other letter draws nothing but still takes the
                    // width.
                    case 'K':
                        if (render) {
                            char kj = tagBuffer[1];
                            int dx = x; int dy = ly; char d = kj; Graphics gfx = g;

                            int[] digitMasks = { 
                                0xEE, 0x01, 0x7C, 0x3E, 0x96, 0xBA, 0xFA, 0xA6, 0xFE, 0xBE 
                            };

                            // Each mask bit adds one bar: 0x80 and 0x40 the upper and lower left
                            // uprights, 0x20, 0x10 and 0x08 the top, middle and bottom bars, 0x04
                            // and 0x02 the upper and lower right uprights, and 0x01 a centre
                            // upright.
                            if ('0' <= d && d <= '9') {
                                int mask = digitMasks[d - '0'];
                                if (0 != (mask & 0x80)) gfx.fillRect(dx + 3, dy + 2, 2, (lineHeight / 2) - 1);
                                if (0 != (mask & 0x40)) gfx.fillRect(dx + 3, dy + (lineHeight / 2) - 1, 2, ((lineHeight + 1) / 2) - 1);
                                if (0 != (mask & 0x20)) gfx.fillRect(dx + 3, dy + 2, 6, 2);
                                if (0 != (mask & 0x10)) gfx.fillRect(dx + 3, dy + (lineHeight / 2) - 1, 6, 2);
                                if (0 != (mask & 0x08)) gfx.fillRect(dx + 3, dy + lineHeight - 4, 6, 2);
                                if (0 != (mask & 0x04)) gfx.fillRect(dx + 7, dy + 2, 2, (lineHeight / 2) - 1);
                                if (0 != (mask & 0x02)) gfx.fillRect(dx + 7, dy + (lineHeight / 2) - 1, 2, ((lineHeight + 1) / 2) - 1);
                                if (0 != (mask & 0x01)) gfx.fillRect(dx + 5, dy + 2, 2, lineHeight - 4);
                            } else {
                                switch (d) {
                                    // Two overlapping rectangles form a block with cut corners.
                                    case 'F':
                                        gfx.fillRect(dx + 2, dy + lineHeight / 2 - 4, 8, 10);
                                        gfx.fillRect(dx + 1, dy + lineHeight / 2 - 3, 10, 8);
                                        break;
                                    // R and L stack five vertical lines that grow 2 pixels per
                                    // step, making triangles that point right and left; U and D do
                                    // the same with horizontal lines, pointing up and down.
                                    case 'R':
                                        for (int k2 = 0; k2 < 5; k2++) {
                                            gfx.drawLine((dx + 8) - k2, (dy + lineHeight / 2) - k2, (dx + 8) - k2, dy + lineHeight / 2 + 1 + k2);
                                        }
                                        break;
                                    case 'L':
                                        for (int k2 = 0; k2 < 5; k2++) {
                                            gfx.drawLine(dx + 3 + k2, (dy + lineHeight / 2) - k2, dx + 3 + k2, dy + lineHeight / 2 + 1 + k2);
                                        }
                                        break;
                                    case 'U':
                                        for (int k2 = 0; k2 < 5; k2++) {
                                            gfx.drawLine((dx + 5) - k2, ((dy - 3) + k2) + lineHeight / 2, dx + 6 + k2, ((dy - 3) + k2) + lineHeight / 2);
                                        }
                                        break;
                                    case 'D':
                                        for (int k2 = 0; k2 < 5; k2++) {
                                            gfx.drawLine((dx + 5) - k2, ((dy + 3) - k2) + lineHeight / 2, dx + 6 + k2, ((dy + 3) - k2) + lineHeight / 2);
                                        }
                                        break;
                                    // The asterisk is a centre upright crossed by two doubled
                                    // diagonals; the pound sign is two uprights and two bars.
                                    case '*':
                                        gfx.fillRect(dx + 5, dy + 2, 2, lineHeight - 4);
                                        gfx.drawLine(dx + 2, dy + 4, dx + 8, (dy + lineHeight) - 5);
                                        gfx.drawLine(dx + 3, dy + 4, dx + 9, (dy + lineHeight) - 5);
                                        gfx.drawLine(dx + 8, dy + 4, dx + 2, (dy + lineHeight) - 5);
                                        gfx.drawLine(dx + 9, dy + 4, dx + 3, (dy + lineHeight) - 5);
                                        break;
                                    case '#':
                                        gfx.fillRect(dx + 3, dy + 2, 2, lineHeight - 4);
                                        gfx.fillRect(dx + 7, dy + 2, 2, lineHeight - 4);
                                        gfx.fillRect(dx + 2, dy + 4, 8, 2);
                                        gfx.fillRect(dx + 2, (dy + lineHeight) - 6, 8, 2);
                                        break;
                                }
                            }
                            x += 12;
                        }
                        break;
                }
            } else {
                if (c != '\n' && render) {
                    g.drawChar(c, x, ly, Graphics.TOP | Graphics.LEFT);
                    // Bold draws each character twice, one pixel apart, but x still moves by the
                    // plain width.
                    if (bold) g.drawChar(c, x + 1, ly, Graphics.TOP | Graphics.LEFT);
                    x += font.charWidth(c);
                }
            }
        } // while loop
    } // drawLine
}
