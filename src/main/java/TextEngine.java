import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text engine (GameCanvas.textEngine). Texts come from one resource per language and part,
 * "/" + language code + part + ".txt": part 0 holds the labels (menu rows, names, numbers' titles),
 * part 1 the messages and the text blocks. A line is "id text"; a block page is "b<block> text",
 * its pages in order. A '|' in a text breaks the line. Labels and strings are queued at a place
 * and drawn together by drawQueued; a message is laid out once into a box and drawn from a line on.
 */
public final class TextEngine {

    final GameCanvas game;
    byte[][] field_35;
    byte[][] field_36;
    byte[] field_37;
    short[] queuedX;
    short[] queuedY;
    short[] queuedAlign;
    byte[] queuedFont;
    byte[] field_45;
    short[] field_65;
    short[] field_66;

    private final String[] labels = new String[250];
    private final String[] messages = new String[250];
    private final Hashtable blocks = new Hashtable();
    private final String[] queued = new String[33];
    private int count;
    private String[] lines = new String[0];
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int boxAlign;
    private Font boxFont;

    TextEngine(GameCanvas game) {
        this.game = game;
    }

    private static Font font(int font) {
        return font == 0 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** No text is attached to units in this game's data, so there is none to clear. */
    void clearUnitTexts() {
    }

    /** Puts the pages of text block `block` into the messages from 71 on. */
    void loadBlock(int block) {
        Vector pages = (Vector) blocks.get(new Integer(block));
        for (int i = 0; pages != null && i < pages.size(); i++) {
            messages[71 + i] = (String) pages.elementAt(i);
        }
    }

    /** Loads part `part` (0 labels, 1 messages and blocks) in the language GameCanvas.language. */
    void loadPart(int part) {
        try {
            InputStream in = getClass().getResourceAsStream(
                    "/" + game.languages[GameCanvas.language] + part + ".txt");
            byte[] buf = new byte[4096];
            int n = 0;
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
                n += r;
                if (n == buf.length) {
                    byte[] more = new byte[n * 2];
                    System.arraycopy(buf, 0, more, 0, n);
                    buf = more;
                }
            }
            in.close();
            String all = new String(buf, 0, n, "UTF-8");
            if (part == 1) {
                blocks.clear();
            }
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int space = line.indexOf(' ');
                if (space < 1 || line.charAt(0) == '#') {
                    continue;
                }
                String text = line.substring(space + 1);
                if (line.charAt(0) == 'b') {
                    Integer block = Integer.valueOf(line.substring(1, space));
                    if (blocks.get(block) == null) {
                        blocks.put(block, new Vector());
                    }
                    ((Vector) blocks.get(block)).addElement(text);
                } else {
                    (part == 0 ? labels : messages)[Integer.parseInt(line.substring(0, space))] = text;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Queues `text` at (x, y): align 0 puts its left edge at x, 1 its middle, 2 its right edge. */
    void queueText(int x, int y, int align, String text, int font) {
        if (text == null || count == queued.length) {
            return;
        }
        queued[count] = text;
        queuedX[count] = (short) x;
        queuedY[count] = (short) y;
        queuedAlign[count] = (short) align;
        queuedFont[count] = (byte) font;
        count++;
    }

    /** The label `textId`, or null. */
    String label(int textId) {
        return textId >= 0 && textId < labels.length ? labels[textId] : null;
    }

    /** Queues the label `textId`. */
    void queueLabel(int x, int y, int align, int textId, int font) {
        queueText(x, y, align, label(textId), font);
    }

    /** Queues the label `textId` with the numbers arg1 and arg2 (-1: none) in its '%' places. */
    void queueFormatted(int x, int y, int align, int textId, int arg1, int arg2, int font) {
        String text = label(textId);
        if (text == null) {
            return;
        }
        int at = text.indexOf('%');
        text = at < 0 ? text + " " + arg1 : text.substring(0, at) + arg1 + text.substring(at + 1);
        at = text.indexOf('%');
        if (at >= 0) {
            text = text.substring(0, at) + (arg2 >= 0 ? String.valueOf(arg2) : "") + text.substring(at + 1);
        }
        queueText(x, y, align, text, font);
    }

    /** Draws the queued texts into g and empties the queue. */
    void drawQueued(Graphics g) {
        for (int i = 0; i < count; i++) {
            Font f = font(queuedFont[i]);
            int x = V4Screen.textX(queuedX[i], queuedAlign[i], queued[i]);
            g.setFont(f);
            g.setColor(queuedFont[i] == 0 ? 0xFFFFFF : 0xFFE434);
            g.drawString(queued[i], x - f.stringWidth(queued[i]) * queuedAlign[i] / 2, queuedY[i],
                    Graphics.TOP | Graphics.LEFT);
            queued[i] = null;
        }
        count = 0;
    }

    /** Texts follow no unit in this game's data; nothing is drawn at a unit. */
    void drawAtUnit(int entity, int x, int y) {
    }

    /** Lays out message `textId` in lines that fit the box (x, y, w, h); align 0 starts them left. */
    void layoutMessage(int x, int y, int w, int h, int textId, int align, int font) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        boxAlign = align;
        boxFont = font(font);
        Vector out = new Vector();
        String text = textId >= 0 && textId < messages.length ? messages[textId] : null;
        int width = V4Screen.wrapWidth(w - 12);
        for (int start = 0, end; text != null && start <= text.length(); start = end + 1) {
            end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String rest = text.substring(start, end).trim();
            while (rest.length() > 0) {
                int cut = rest.length();
                while (cut > 1 && boxFont.stringWidth(rest.substring(0, cut)) > width) {
                    int space = rest.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                out.addElement(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
        }
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    /** Draws the laid-out lines from `firstLine` on and tells the game whether its top and end show. */
    void drawMessage(Graphics g, int firstLine) {
        int lineH = boxFont.getHeight();
        int shown = Math.max(1, (boxH - 8) / lineH);
        game.atTop = firstLine <= 0;
        game.atBottom = firstLine + shown >= lines.length;
        g.setFont(boxFont);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < shown && firstLine + i < lines.length; i++) {
            if (firstLine + i < 0) {
                continue;
            }
            String line = lines[firstLine + i];
            int x = boxAlign == 0 ? boxX + 6 : boxX + (boxW - boxFont.stringWidth(line)) / 2;
            g.drawString(line, x, boxY + 4 + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
    }
}
