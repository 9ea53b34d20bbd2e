import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers shared by the screens: images, random numbers, pauses and text.
 */
final class GameUtil {
    private static Random random = new Random();

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // from min up to but not including max
    static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // one line of text in white: the pages behind text are dark
    static void drawText(String text, int x, int y, int anchor, Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    // the lines of text, each no wider than width, broken at separator and at '\n'
    static Vector wrapText(String text, Font font, int width, String separator) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int gap = text.indexOf(separator, start);
            int newline = text.indexOf('\n', start);
            int end = gap < 0 ? text.length() : gap;
            if (newline >= 0 && newline < end) {
                end = newline;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + separator + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if (end == newline) {
                lines.addElement(line);
                line = "";
                start = end + 1;
            } else {
                start = end + separator.length();
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }
}
