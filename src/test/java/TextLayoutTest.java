import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text layout the engine serves: Commander.wrapText in both forms and the metrics line that
 * TextBlock parses, with an icon beside the text or above it and with style 0x100 (titles and
 * menu items). The fonts come from the device, so the game is booted.
 */
public class TextLayoutTest {
    private static final String TEXT = "The quick brown fox jumps over the lazy dog and keeps on running through "
            + "the long grass until the evening comes and the sun goes down behind the hills";

    @BeforeClass
    public static void bootGame() throws Exception {
        GameHost.boot();
    }

    private static int width(String s, int font) {
        return Commander.getStringWidth(font, s, 0, s.length());
    }

    /** The five numbers of the metrics line, which must hold exactly four single spaces. */
    private static int[] metrics(String[] r) {
        String[] parts = r[0].split(" ", -1);
        assertEquals("metrics line '" + r[0] + "'", 5, parts.length);
        int[] m = new int[5];
        for (int i = 0; i < 5; i++) {
            m[i] = Integer.parseInt(parts[i]);
        }
        assertEquals("line count", r.length - 1, m[0]);
        return m;
    }

    private static String joined(String[] r) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < r.length; i++) {
            sb.append(i > 1 ? " " : "").append(r[i]);
        }
        return sb.toString();
    }

    @Test
    public void textWrapsInsideTheWidthAndTheMetricsDescribeIt() throws Exception {
        int lh = Commander.getFontHeight(85);
        String[] r = Commander.wrapText(TEXT, 100, 85);
        int[] m = metrics(r);
        assertTrue(r.length > 4);
        int widest = 0;
        for (int i = 1; i < r.length; i++) {
            assertTrue("line " + i + " '" + r[i] + "'", width(r[i], 85) <= 100);
            widest = Math.max(widest, width(r[i], 85));
        }
        assertEquals("breaks at spaces, keeping every word", TEXT, joined(r));
        assertEquals(0, m[1]);
        assertEquals(widest, m[2]);
        assertEquals(widest, m[3]);
        assertEquals(m[0] * lh, m[4]);
        // Line breaks of the text are kept, an empty one too; a trailing one adds no line.
        r = Commander.wrapText("ab\n\ncd\n", 100, 85);
        assertEquals(3, metrics(r)[0]);
        assertEquals("", r[2]);
        assertEquals("cd", r[3]);
        // After a hyphen, or inside a word that is wider than the line.
        int w = width("aaaa-", 85);
        r = Commander.wrapText("aaaa-bbbb", w, 85);
        assertEquals("aaaa-", r[1]);
        assertEquals("bbbb", r[2]);
        String word = "WWWWWWWWWWWWWWWWWWWW";
        r = Commander.wrapText(word, 40, 85);
        assertTrue(r.length > 2);
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < r.length; i++) {
            assertTrue(width(r[i], 85) <= 40);
            sb.append(r[i]);
        }
        assertEquals(word, sb.toString());
        assertEquals("0 0 0 0 0", Commander.wrapText("", 100, 85)[0]);
    }

    @Test
    public void linesBesideAnIconAreNarrowerForTheIconHeight() throws Exception {
        int lh = Commander.getFontHeight(85);
        int iconHeight = lh * 2 + 1;
        String[] r = Commander.wrapText(TEXT, 120, 85, true, 40, iconHeight, false);
        int[] m = metrics(r);
        assertEquals("lines beside the icon", 3, m[1]);
        boolean widerBelow = false;
        for (int i = 1; i < r.length; i++) {
            int w = width(r[i], 85);
            assertTrue("line " + i, w <= ((i <= 3) ? 80 : 120));
            widerBelow |= (i > 3 && w > 80);
        }
        assertTrue("lines below the icon take the whole width", widerBelow);
        assertEquals(TEXT, joined(r));
        assertTrue(m[2] <= 120 && m[3] <= 120);
        assertEquals(Math.max(iconHeight, m[0] * lh), m[4]);
        // A short text beside a tall icon: the icon sets the height.
        assertEquals("1 1 " + (width("ab", 85) + 40) + " " + (width("ab", 85) + 40) + " " + (lh * 3),
                Commander.wrapText("ab", 120, 85, true, 40, lh * 3, false)[0]);
        // Not beside: full-width lines below the icon.
        r = Commander.wrapText(TEXT, 120, 85, false, 40, iconHeight, false);
        m = metrics(r);
        assertEquals(0, m[1]);
        assertEquals(m[0] * lh + iconHeight, m[4]);
    }

    @Test
    public void textBlocksOfMenuItemsWrapToTheirBoxWhileTitlesStayOnOneLine() throws Exception {
        int lh = Commander.getFontHeight(85);
        // Menu items carry style 0x100 (buildScreen sets style value 5 to 256): a help page text
        // must still wrap inside the item box.
        TextBlock item = new TextBlock(TEXT, 120, 85, 0x100 | 8, -1);
        String[] r = Commander.wrapText(TEXT, 120, 85, false, 0, 0, true);
        assertTrue(item.boxWidth <= 120);
        assertEquals(metrics(r)[3], item.boxWidth);
        assertEquals((r.length - 1) * lh, item.height);
        assertTrue(item.height > lh * 4);
        // A title: unbounded width, one line as wide as its text (ListMenu scrolls it).
        TextBlock title = new TextBlock(TEXT, Integer.MAX_VALUE, 84, 0x100, -1);
        assertEquals(width(TEXT, 84), title.boxWidth);
        assertEquals(Commander.getFontHeight(84), title.height);
        // An icon beside the text (0x80) takes its width plus the gap off the first lines; a
        // centred icon (0x20) puts the text below it.
        int iw = Commander.getImageSize(726, 0);
        int ih = Commander.getImageSize(726, 1);
        TextBlock beside = new TextBlock("ab", 120, 85, 0x80, 726);
        assertEquals(width("ab", 85) + iw + TextBlock.iconGap, beside.boxWidth);
        assertEquals(Math.max(ih, lh), beside.height);
        TextBlock above = new TextBlock("ab", 120, 85, 0x80 | 0x20, 726);
        assertEquals(lh + ih, above.height);
    }
}
