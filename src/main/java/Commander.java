import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine canvas. It runs the frame loop (game thread), draws every frame into an offscreen
 * image, queues the game's commands, maps device keys to game keys, and holds the texts, frame
 * table, fonts, soft keys, resources, sound players and record stores. Every member the game
 * uses is static; the single instance is the Canvas that is shown.
 */
public class Commander extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    //Milliseconds since the previous frame
    public static int frameTime;
    public static MIDlet midlet;
    public static GameScreen listener;

    //Longest frame step handed to the game, so a stall or a pause does not jump timers
    private static final int MAX_FRAME_TIME = 200;
    //Target frame period (25 frames a second)
    private static final int FRAME_PERIOD = 40;

    private static Commander canvas;
    //The game draws into offscreen; display is what is shown: offscreen plus the soft keys,
    //so old labels never stay in the game's picture.
    private static Image offscreen;
    private static Graphics offscreenGfx;
    private static Image display;
    private static Graphics displayGfx;
    //Where the drawing members draw: offscreenGfx, or displayGfx while the soft keys are drawn
    private static Graphics gfx;
    private static volatile boolean running;
    private static boolean started;
    private static volatile boolean hidden;
    private static volatile boolean wrongOrientation;
    //What the game was last told: true after handleEvent(3), false after handleEvent(2)
    private static boolean gameSuspended;

    //Command queue (setState)
    private static final Vector commands = new Vector();

    //Key events from the event thread, delivered on the game thread
    private static final Object keyLock = new Object();
    private static final int[] keyQueue = new int[32];
    private static int keyHead;
    private static int keyCount;
    private static int heldKeys;
    //Keys pressed since the last frame, so a short tap is still seen by isKeyHeld
    private static int tappedKeys;
    //The taps the running frame sees, taken from tappedKeys as it starts (a tap made after the
    //game polled is seen by the next frame)
    private static int frameTaps;

    //Soft keys and bar; barLayout 0 none, 1 top, 2 bottom, 3 left, 4 right
    private static final String[] softKeyLabels = new String[2];
    private static final int[] softKeyTypes = new int[2];
    private static int barLayout;

    //Texts
    private static Hashtable texts = new Hashtable();
    private static String[][] textTable;
    private static final String[] languageNames = {
        "EN", "English", "FR", "Fran\u00e7ais", "ES", "Espa\u00f1ol", "DE", "Deutsch", "IT", "Italiano"
    };

    //Frame table: id -> {w, h, hx, hy}; offset tables: id -> packed points; animations: id -> frame ids
    private static final Hashtable frames = new Hashtable();
    private static final Hashtable offsets = new Hashtable();
    private static final Hashtable animations = new Hashtable();
    private static final int[] defaultFrame = new int[4];
    private static final int PLACEHOLDER_FILL = 0x202020;
    private static final int PLACEHOLDER_COLOR = 0x808080;

    //Fonts 83..86 and the text state used by drawString
    private static final int FIRST_FONT = 83;
    private static final int DEFAULT_FONT = 85;
    private static final Font[] fonts = new Font[4];
    private static int currentFont = DEFAULT_FONT;
    private static int fontMode = 1;
    private static final int[] textColors = {0xFFFFFF, 0x000000};

    //Resources: loaded ids, ids waiting to load, and how long one loading slice may take
    private static final Hashtable loaded = new Hashtable();
    private static final Vector pending = new Vector();
    private static boolean resourcesChanged;
    private static int loadSlice = 50;

    //Sound: ids 64..80 are players made from /snd/<id>.wav
    private static final int FIRST_SOUND = 64;
    private static final int LAST_SOUND = 80;
    private static final Object soundLock = new Object();
    private static final Hashtable players = new Hashtable();
    private static Player musicPlayer;
    private static Player effectPlayer;
    private static int currentMusic = -1;
    private static boolean soundOn = true;
    private static boolean musicOn = true;

    /**
     * Sets the screen size first: PuzzleGame and TextBlock read it in their static finals, so
     * the canvas must be made before the game object.
     */
    public Commander() {
        setFullScreenMode(true);
        int w = getWidth();
        int h = getHeight();
        screenWidth = (w > 0) ? w : 1;
        screenHeight = (h > 0) ? h : 1;
        offscreen = Image.createImage(screenWidth, screenHeight);
        offscreenGfx = offscreen.getGraphics();
        display = Image.createImage(screenWidth, screenHeight);
        displayGfx = display.getGraphics();
        gfx = offscreenGfx;
        canvas = this;
        running = true;
        loadTexts();
        loadFrames();
    }

    //### [Frame loop]

    public void run() {
        try {
            listener.handleEvent(1);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        started = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int step = (int) (now - last);
            frameTime = (step < 0) ? 0 : ((step > MAX_FRAME_TIME) ? MAX_FRAME_TIME : step);
            last = now;
            try {
                updateSuspension();
                if (hidden) {
                    sleep(100);
                    continue;
                }
                if (wrongOrientation) {
                    //The game stays suspended; the engine shows the orientation text instead.
                    resetGraphics();
                    GameScreen.showIntroImage();
                    flush(false);
                    sleep(100);
                    continue;
                }
                synchronized (keyLock) {
                    frameTaps = tappedKeys;
                    tappedKeys = 0;
                }
                deliverKeys();
                runCommands();
                loadSlice();
                resetGraphics();
                listener.tick(frameTime);
                resetGraphics();
                listener.updateAndDraw(frameTime, 1);
                flush(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - now;
            sleep((spent < FRAME_PERIOD - 5) ? (FRAME_PERIOD - spent) : 5);
        }
        shutdown();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    //Full clip before each drawing pass; ListMenu leaves clips behind.
    private static void resetGraphics() {
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    //Composes the shown picture (with the soft keys on normal frames) and paints it.
    private static void flush(boolean softKeys) {
        displayGfx.setClip(0, 0, screenWidth, screenHeight);
        displayGfx.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (softKeys) {
            gfx = displayGfx;
            try {
                drawSoftKeys();
            } finally {
                gfx = offscreenGfx;
            }
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Tells the game about a hide (3) or a return (2) on the game thread. Hidden means the
     * canvas is not shown or the MIDlet is paused; a turned screen suspends it too.
     */
    private static void updateSuspension() {
        boolean suspend = hidden || wrongOrientation;
        if (suspend == gameSuspended) {
            return;
        }
        gameSuspended = suspend;
        if (suspend) {
            clearKeys();
            synchronized (soundLock) {
                stopPlayer(musicPlayer);
                stopPlayer(effectPlayer);
                musicPlayer = null;
            }
            listener.handleEvent(3);
        } else {
            listener.handleEvent(2);
            synchronized (soundLock) {
                if (musicOn && currentMusic != -1 && musicPlayer == null) {
                    startMusic();
                }
            }
        }
    }

    protected void paint(Graphics g) {
        if (display != null) {
            g.drawImage(display, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * The game is laid out for the size it started with. When the screen turns to the other
     * orientation the game is suspended and GameScreen.showIntroImage() asks to turn it back.
     */
    protected void sizeChanged(int w, int h) {
        if (started && screenWidth > 0 && screenHeight > 0) {
            wrongOrientation = (w > h) != (screenWidth > screenHeight);
        }
    }

    //MIDlet hooks (GameMIDlet): pauseApp / startApp again, and destroyApp.
    void setPaused(boolean paused) {
        hidden = paused;
    }

    void stop() {
        running = false;
        shutdown();
    }

    private static void shutdown() {
        running = false;
        synchronized (soundLock) {
            musicPlayer = null;
            effectPlayer = null;
            for (Enumeration e = players.elements(); e.hasMoreElements();) {
                Object p = e.nextElement();
                if (p instanceof Player) {
                    closePlayer((Player) p);
                }
            }
            players.clear();
        }
    }

    //The Graphics the game draws into (the offscreen image); valid at any time.
    public static Graphics getGraphics() {
        return gfx;
    }

    /**
     * Asks the display to show the last composed picture again now (the loop also shows a new
     * one every frame).
     */
    public static void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Places the soft-key bar: 0 none, 1 top, 2 bottom, 3 left, 4 right. The game sets 2
     * whenever it builds or drops a menu; clearAll removes the bar again.
     */
    public static void setScreenMode(int m) {
        barLayout = (m >= 0 && m <= 4) ? m : 0;
    }

    /**
     * Resets the engine's screen state before the start-up pages: no soft keys and no bar, no
     * keys held, default font and colours, and a black screen.
     */
    public static void clearAll() {
        clearSoftKeys();
        barLayout = 0;
        clearKeys();
        currentFont = DEFAULT_FONT;
        fontMode = 1;
        textColors[0] = 0xFFFFFF;
        textColors[1] = 0x000000;
        resetGraphics();
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Narrows the current clip to its intersection with the rectangle; tmp4 receives the
     * resulting x, y, w, h.
     */
    public static void setClipRegion(int x, int y, int w, int h, int[] tmp4) {
        tmp4[0] = Math.max(x, gfx.getClipX());
        tmp4[1] = Math.max(y, gfx.getClipY());
        tmp4[2] = Math.min(x + w, gfx.getClipX() + gfx.getClipWidth()) - tmp4[0];
        tmp4[3] = Math.min(y + h, gfx.getClipY() + gfx.getClipHeight()) - tmp4[1];
        if (tmp4[2] < 0) {
            tmp4[2] = 0;
        }
        if (tmp4[3] < 0) {
            tmp4[3] = 0;
        }
        gfx.setClip(tmp4[0], tmp4[1], tmp4[2], tmp4[3]);
    }

    //### [Commands]

    public static void setState(int id) {
        synchronized (commands) {
            commands.addElement(new Integer(id));
        }
    }

    /**
     * Runs the queued commands in order: onCommand(id, step) from step 0 with
     * each returned step until 0, loading changed resources between steps behind the loading
     * frame. Commands they queue run after them in the same frame, so no frame is drawn between
     * a command and the one it hands over to (command 6 loads a save and posts 57, which sets up
     * the loaded phase).
     */
    private static void runCommands() {
        while (running && !commands.isEmpty()) {
            int id;
            synchronized (commands) {
                id = ((Integer) commands.elementAt(0)).intValue();
                commands.removeElementAt(0);
            }
            int step = 0;
            do {
                resourcesChanged = false;
                step = listener.onCommand(id, step);
                if (resourcesChanged || !pending.isEmpty()) {
                    do {
                        loadSlice();
                        resetGraphics();
                        listener.updateAndDraw(frameTime, 2);
                        flush(false);
                    } while (!pending.isEmpty());
                }
            } while (step != 0 && running);
        }
    }

    public static void exitApp() {
        shutdown();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    //### [Keys]

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        if (key > 0) {
            synchronized (keyLock) {
                heldKeys |= 1 << key;
                tappedKeys |= 1 << key;
                queueKey(key);
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        int key = toGameKey(keyCode);
        if (key > 0) {
            synchronized (keyLock) {
                queueKey(key);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        if (key > 0) {
            synchronized (keyLock) {
                heldKeys &= ~(1 << key);
            }
        }
    }

    private static void queueKey(int key) {
        if (keyCount < keyQueue.length) {
            keyQueue[(keyHead + keyCount) % keyQueue.length] = key;
            keyCount++;
        }
    }

    /**
     * Game codes: 1 up, 2 down, 3 left, 4 right, 5 left soft, 6 right soft, 7 fire, 10..19
     * keypad 0..9, 24 clear. Soft and clear keys use the common codes (-6, -7, -8).
     */
    private int toGameKey(int keyCode) {
        switch (keyCode) {
            case -6:
                return 5;
            case -7:
                return 6;
            case -8:
                return 24;
            default:
                break;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + (keyCode - KEY_NUM0);
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
            default:
                return 0;
        }
    }

    private static void deliverKeys() {
        while (true) {
            int key;
            synchronized (keyLock) {
                if (keyCount == 0) {
                    return;
                }
                key = keyQueue[keyHead];
                keyHead = (keyHead + 1) % keyQueue.length;
                keyCount--;
            }
            listener.handleKey(key);
        }
    }

    public static boolean isKeyHeld(int code) {
        if (code < 0 || code > 31) {
            return false;
        }
        synchronized (keyLock) {
            return ((heldKeys | frameTaps) & (1 << code)) != 0;
        }
    }

    //Forgets held keys and key presses not yet delivered.
    public static void clearKeys() {
        synchronized (keyLock) {
            heldKeys = 0;
            tappedKeys = 0;
            frameTaps = 0;
            keyCount = 0;
        }
    }

    //### [Soft keys and bars]

    public static void setSoftKey(int idx, String label, int type) {
        softKeyLabels[idx] = label;
        softKeyTypes[idx] = type;
    }

    public static void clearSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyLabels[i] = null;
            softKeyTypes[i] = 0;
        }
    }

    public static int getSoftKeyType(int idx) {
        return softKeyTypes[idx];
    }

    public static String getSoftKeyLabel(int idx) {
        return softKeyLabels[idx];
    }

    //Thickness of the soft-key bar, 0 while there is no bar.
    public static int getSoftKeyHeight() {
        return (barLayout != 0) ? GameScreen.getBorderWidth() : 0;
    }

    //Space the bar takes at the bottom of the screen.
    public static int getBottomMargin() {
        return (barLayout == 2) ? getSoftKeyHeight() : 0;
    }

    //Gap around a dialog; two margins clear the soft-key bar.
    public static int getMargin() {
        return (getSoftKeyHeight() + 1) >> 1;
    }

    public static int getBarLayout() {
        return barLayout;
    }

    public static boolean hasTopBar() {
        return barLayout == 1 || barLayout == 2;
    }

    public static boolean hasSideBar() {
        return barLayout == 3 || barLayout == 4;
    }

    //Height of a horizontal (top or bottom) bar.
    public static int getTopBarHeight() {
        return hasTopBar() ? getSoftKeyHeight() : 0;
    }

    //Width of a side bar: the widest soft key plus the same 4 px margin as the bar height.
    public static int getSideBarWidth() {
        if (!hasSideBar()) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < 2; i++) {
            int w = 0;
            if (softKeyTypes[i] == 1) {
                w = getImageSize(485, 0);
            } else if (softKeyTypes[i] == 2) {
                w = getImageSize(i, 0);
            } else if (softKeyLabels[i] != null) {
                w = getStringWidth(83, softKeyLabels[i], 0, softKeyLabels[i].length());
            }
            if (w > width) {
                width = w;
            }
        }
        return width + 4;
    }

    //Width the screen offers to menus; ListMenu takes a side bar off it itself.
    public static int getUsableWidth() {
        return screenWidth;
    }

    /**
     * Draws the two soft keys through GameScreen.drawLabel at the ends of the bar, 2 px in from
     * the screen edges.
     */
    private static void drawSoftKeys() {
        if (barLayout == 0) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (softKeyTypes[i] == 0 && softKeyLabels[i] == null) {
                continue;
            }
            int x;
            int y;
            int anchor;
            switch (barLayout) {
                case 1:
                    x = (i == 0) ? 2 : screenWidth - 2;
                    y = 2;
                    anchor = Graphics.TOP | ((i == 0) ? Graphics.LEFT : Graphics.RIGHT);
                    break;
                case 3:
                case 4:
                    x = (barLayout == 3) ? 2 : screenWidth - 2;
                    y = (i == 0) ? 2 : screenHeight - 2;
                    anchor = ((i == 0) ? Graphics.TOP : Graphics.BOTTOM)
                            | ((barLayout == 3) ? Graphics.LEFT : Graphics.RIGHT);
                    break;
                default:
                    x = (i == 0) ? 2 : screenWidth - 2;
                    y = screenHeight - 2;
                    anchor = Graphics.BOTTOM | ((i == 0) ? Graphics.LEFT : Graphics.RIGHT);
                    break;
            }
            resetGraphics();
            GameScreen.drawLabel(i, softKeyLabels[i], softKeyTypes[i], x, y, anchor);
        }
    }

    //### [Texts]

    private static void loadTexts() {
        Vector lines = readLines("/texts.txt");
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq < 1) {
                continue;
            }
            try {
                int id = Integer.parseInt(line.substring(0, eq).trim());
                texts.put(new Integer(id), unescape(line.substring(eq + 1)));
            } catch (NumberFormatException e) {
            }
        }
    }

    //"\n" in a text stands for a line break.
    private static String unescape(String s) {
        int i = s.indexOf("\\n");
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int from = 0;
        while (i >= 0) {
            sb.append(s.substring(from, i)).append('\n');
            from = i + 2;
            i = s.indexOf("\\n", from);
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    //The lines of a text resource, without line ends; none when it is missing.
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        String data = readResource(name);
        int pos = 0;
        int n = (data == null) ? 0 : data.length();
        while (pos < n) {
            int end = data.indexOf('\n', pos);
            if (end < 0) {
                end = n;
            }
            String line = data.substring(pos, end);
            pos = end + 1;
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
        }
        return lines;
    }

    private static String readResource(String name) {
        InputStream in = Commander.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String s = new String(out.toByteArray(), "UTF-8");
            if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
                s = s.substring(1);
            }
            return s;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    //A missing id shows as "#id", so a gap in the texts is visible.
    public static String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        return (s != null) ? s : ("#" + id);
    }

    //Replaces %0..%9 with args[0..9]; a marker without an argument stays as it is.
    public static String formatText(int id, String[] args) {
        String s = getText(id);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 1 < n) {
                int k = s.charAt(i + 1) - '0';
                if (k >= 0 && k <= 9 && args != null && k < args.length) {
                    sb.append(args[k]);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * One row per shipped language: [0] code (text 17), [1] text file, [2] number of texts,
     * [3] the language's own name.
     */
    public static String[][] getTextTable() {
        if (textTable == null) {
            String code = getText(17).toUpperCase();
            String name = code;
            for (int i = 0; i < languageNames.length; i += 2) {
                if (languageNames[i].equals(code)) {
                    name = languageNames[i + 1];
                }
            }
            textTable = new String[][] {{code, "/texts.txt", String.valueOf(texts.size()), name}};
        }
        return textTable;
    }

    //Row of getTextTable() for the language in use.
    public static int getCurrentIndex() {
        String[][] table = getTextTable();
        String code = getText(17).toUpperCase();
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    //### [Fonts and text drawing]

    private static Font fontFor(int id) {
        int idx = id - FIRST_FONT;
        if (idx < 0 || idx >= fonts.length) {
            idx = DEFAULT_FONT - FIRST_FONT;
        }
        if (fonts[idx] == null) {
            switch (idx) {
                case 0: //83 soft keys, small texts
                    fonts[idx] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    break;
                case 1: //84 menu items and titles
                    fonts[idx] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    break;
                case 2: //85 body text (default)
                    fonts[idx] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    break;
                default: //86 popups and intro
                    fonts[idx] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    break;
            }
        }
        return fonts[idx];
    }

    /**
     * Mode 1 outlined, 2 shadowed (both in the slot 1 colour) and 3 plain: menu items draw black
     * text in mode 1 on a black screen, outlined in ListMenu's default colour. An unknown font id
     * means the default font.
     */
    public static void setFont(int fontId, int mode) {
        int idx = fontId - FIRST_FONT;
        currentFont = (idx >= 0 && idx < fonts.length) ? fontId : DEFAULT_FONT;
        fontMode = (mode >= 1 && mode <= 3) ? mode : 1;
    }

    public static int getFont() {
        return currentFont;
    }

    public static int getDefaultFont() {
        return DEFAULT_FONT;
    }

    public static int getFontHeight(int fontId) {
        return fontFor(fontId).getHeight();
    }

    //Slot 0 is the text colour, slot 1 the outline or shadow colour.
    public static void setTextColor(int slot, int rgb) {
        textColors[slot & 1] = rgb & 0xFFFFFF;
    }

    public static int getStringWidth(int fontId, String s, int start, int len) {
        return fontFor(fontId).substringWidth(s, start, len);
    }

    /**
     * Draws part of s in the current font, mode and colours. Anchors are the MIDP ones; 0 means
     * TOP|LEFT and VCENTER is allowed.
     */
    public static void drawString(String s, int start, int len, int x, int y, int anchor) {
        Font font = fontFor(currentFont);
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int w = font.substringWidth(s, start, len);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        Font oldFont = gfx.getFont();
        int oldColor = gfx.getColor();
        gfx.setFont(font);
        final int tl = Graphics.TOP | Graphics.LEFT;
        if (fontMode == 1) {
            gfx.setColor(textColors[1]);
            gfx.drawSubstring(s, start, len, x - 1, y, tl);
            gfx.drawSubstring(s, start, len, x + 1, y, tl);
            gfx.drawSubstring(s, start, len, x, y - 1, tl);
            gfx.drawSubstring(s, start, len, x, y + 1, tl);
        } else if (fontMode == 2) {
            gfx.setColor(textColors[1]);
            gfx.drawSubstring(s, start, len, x + 1, y + 1, tl);
        }
        gfx.setColor(textColors[0]);
        gfx.drawSubstring(s, start, len, x, y, tl);
        gfx.setFont(oldFont);
        gfx.setColor(oldColor);
    }

    public static String[] wrapText(String s, int width, int fontId) {
        return wrapText(s, width, fontId, false, 0, 0, false);
    }

    /**
     * Breaks s into lines no wider than width (at '\n', after spaces and hyphens, or inside a
     * word that does not fit). The first lines beside an icon (besideIcon) are iconIndent
     * narrower, as many as cover iconHeight. opt (TextBlock style 0x100, set on titles and on the
     * items of most menus) does not change the breaking: item texts wrap to the box, and titles
     * pass an unbounded width and scroll instead.
     * [0] is "lineCount splitIndex textWidth boxWidth height", [1..] the lines.
     */
    public static String[] wrapText(String s, int width, int fontId, boolean besideIcon, int iconIndent,
            int iconHeight, boolean opt) {
        if (s == null) {
            s = "";
        }
        Font font = fontFor(fontId);
        int lineHeight = font.getHeight();
        int besideLines = besideIcon ? (iconHeight + lineHeight - 1) / lineHeight : 0;
        Vector lines = new Vector();
        int textWidth = 0;
        int pos = 0;
        int n = s.length();
        while (pos < n) {
            int lineNo = lines.size();
            int indent = (lineNo < besideLines) ? iconIndent : 0;
            int avail = width - indent;
            int parEnd = s.indexOf('\n', pos);
            if (parEnd < 0) {
                parEnd = n;
            }
            int end = fitLine(s, pos, parEnd, avail, font);
            int trimmed = end;
            while (trimmed > pos && s.charAt(trimmed - 1) == ' ') {
                trimmed--;
            }
            String line = s.substring(pos, trimmed);
            lines.addElement(line);
            int w = font.stringWidth(line) + indent;
            if (w > textWidth) {
                textWidth = w;
            }
            pos = end;
            while (pos < parEnd && s.charAt(pos) == ' ') {
                pos++;
            }
            if (pos == parEnd && parEnd < n) {
                pos++;
            }
        }
        int lineCount = lines.size();
        int splitIndex = (besideLines < lineCount) ? besideLines : lineCount;
        int boxWidth = (iconIndent > textWidth) ? iconIndent : textWidth;
        if (boxWidth > width) {
            boxWidth = width;
        }
        int height = lineCount * lineHeight;
        if (besideIcon) {
            height = (iconHeight > height) ? iconHeight : height;
        } else {
            height += iconHeight;
        }
        String[] result = new String[lineCount + 1];
        result[0] = lineCount + " " + splitIndex + " " + textWidth + " " + boxWidth + " " + height;
        for (int i = 0; i < lineCount; i++) {
            result[i + 1] = (String) lines.elementAt(i);
        }
        return result;
    }

    //End (exclusive) of the part of s[start, parEnd) that fits into avail pixels.
    private static int fitLine(String s, int start, int parEnd, int avail, Font font) {
        if (avail == Integer.MAX_VALUE || font.substringWidth(s, start, parEnd - start) <= avail) {
            return parEnd;
        }
        int lastBreak = -1;
        int w = 0;
        for (int i = start; i < parEnd; i++) {
            char c = s.charAt(i);
            w += font.charWidth(c);
            if (w > avail) {
                if (c == ' ') {
                    return i;
                }
                break;
            }
            if (c == ' ') {
                lastBreak = i;
            } else if (c == '-') {
                lastBreak = i + 1;
            }
            if (i + 1 == parEnd) {
                return parEnd;
            }
        }
        if (lastBreak > start) {
            return lastBreak;
        }
        //A word wider than the line is cut; at least one character goes on each line.
        int end = start + 1;
        w = font.charWidth(s.charAt(start));
        while (end < parEnd && w + font.charWidth(s.charAt(end)) <= avail) {
            w += font.charWidth(s.charAt(end));
            end++;
        }
        return end;
    }

    //### [Frames and images]

    /**
     * Reads /frames.txt: "d w h hx hy" default size, "f id[-id2] w h hx hy" frames,
     * "o id x,y ..." offset tables, "a id[-id2] frame ..." animations, "#" comments.
     */
    private static void loadFrames() {
        Vector lines = readLines("/frames.txt");
        for (int l = 0; l < lines.size(); l++) {
            String[] t = split((String) lines.elementAt(l));
            if (t.length < 2 || t[0].startsWith("#")) {
                continue;
            }
            try {
                char kind = t[0].charAt(0);
                if (kind == 'd' && t.length >= 5) {
                    for (int i = 0; i < 4; i++) {
                        defaultFrame[i] = Integer.parseInt(t[i + 1]);
                    }
                    continue;
                }
                int from;
                int to;
                int dash = t[1].indexOf('-', 1);
                if (dash > 0) {
                    from = Integer.parseInt(t[1].substring(0, dash));
                    to = Integer.parseInt(t[1].substring(dash + 1));
                } else {
                    from = Integer.parseInt(t[1]);
                    to = from;
                }
                Object value = null;
                Hashtable table = null;
                if (kind == 'f' && t.length >= 6) {
                    value = new int[] {Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                            Integer.parseInt(t[4]), Integer.parseInt(t[5])};
                    table = frames;
                } else if (kind == 'o') {
                    int[] points = new int[t.length - 2];
                    for (int i = 2; i < t.length; i++) {
                        int comma = t[i].indexOf(',');
                        int px = Integer.parseInt(t[i].substring(0, comma));
                        int py = Integer.parseInt(t[i].substring(comma + 1));
                        points[i - 2] = (px << 16) | (py & 0xFFFF);
                    }
                    value = points;
                    table = offsets;
                } else if (kind == 'a') {
                    int[] list = new int[t.length - 2];
                    for (int i = 2; i < t.length; i++) {
                        list[i - 2] = Integer.parseInt(t[i]);
                    }
                    value = list;
                    table = animations;
                }
                if (table != null) {
                    for (int id = from; id <= to; id++) {
                        table.put(new Integer(id), value);
                    }
                }
            } catch (RuntimeException e) {
                //A malformed line is skipped.
            }
        }
    }

    private static String[] split(String line) {
        Vector parts = new Vector();
        int n = line.length();
        int i = 0;
        while (i < n) {
            while (i < n && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < n && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                parts.addElement(line.substring(start, i));
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static int[] frameOf(int id) {
        int[] f = (int[]) frames.get(new Integer(id));
        return (f != null) ? f : defaultFrame;
    }

    //what: 0 width, 1 height, 2 hotspot x, 3 hotspot y
    public static int getImageSize(int id, int what) {
        return (what >= 0 && what < 4) ? frameOf(id)[what] : 0;
    }

    //Point index of offset table id as (x << 16) | (y & 0xffff); 0 when absent.
    public static int getFrameOffset(int id, int index) {
        int[] points = (int[]) offsets.get(new Integer(id));
        return (points != null && index >= 0 && index < points.length) ? points[index] : 0;
    }

    /**
     * Draws frame id placed by a MIDP anchor (0 means TOP|LEFT). Transform 2 mirrors the frame
     * inside its box, which does not move the box.
     */
    public static void drawImage(int x, int y, int id, int anchor, int transform) {
        int[] f = frameOf(id);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f[0] >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f[0];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f[1] >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= f[1];
        }
        drawBox(x, y, f[0], f[1]);
    }

    /**
     * Draws frame id at its hotspot: top-left (x - hx, y - hy), or (x + hx - w, y - hy) when the
     * frame is mirrored about its hotspot. transform 2 mirrors the pixels.
     */
    public static void drawFrame(int x, int y, int id, int transform, boolean mirrored) {
        int[] f = frameOf(id);
        drawBox(mirrored ? (x + f[2] - f[0]) : (x - f[2]), y - f[3], f[0], f[1]);
    }

    //Frame number frame of animation animId, at its hotspot; the number is kept in range.
    public static void drawAnimation(int x, int y, int animId, int frame) {
        int[] list = (int[]) animations.get(new Integer(animId));
        if (list == null || list.length == 0) {
            drawFrame(x, y, animId, 0, false);
            return;
        }
        if (frame < 0) {
            frame = 0;
        } else if (frame >= list.length) {
            frame = list.length - 1;
        }
        drawFrame(x, y, list[frame], 0, false);
    }

    //The art is missing: each frame is a blank dark box of its size with a thin grey outline.
    private static void drawBox(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int old = gfx.getColor();
        gfx.setColor(PLACEHOLDER_FILL);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(PLACEHOLDER_COLOR);
        gfx.drawRect(x, y, w - 1, h - 1);
        gfx.setColor(old);
    }

    //### [Resources]

    //Queues id; the loop loads it between command steps or in the next frames.
    public static void requireResource(int id) {
        Integer key = new Integer(id);
        if (!loaded.containsKey(key) && !pending.contains(key)) {
            pending.addElement(key);
            resourcesChanged = true;
        }
    }

    public static void releaseResource(int id) {
        Integer key = new Integer(id);
        pending.removeElement(key);
        if (loaded.remove(key) != null) {
            resourcesChanged = true;
        }
        if (id >= FIRST_SOUND && id <= LAST_SOUND) {
            synchronized (soundLock) {
                Object p = players.remove(key);
                if (p instanceof Player) {
                    if (p == musicPlayer) {
                        musicPlayer = null;
                        currentMusic = -1;
                    }
                    if (p == effectPlayer) {
                        effectPlayer = null;
                    }
                    closePlayer((Player) p);
                }
            }
        }
    }

    public static boolean isResourceReady(int id) {
        return loaded.containsKey(new Integer(id));
    }

    //Loads id now (start-up resources).
    public static void loadResource(int id) {
        Integer key = new Integer(id);
        pending.removeElement(key);
        if (!loaded.containsKey(key)) {
            load(key);
        }
    }

    //Time in ms the loader may spend before the next loading frame or game frame is drawn.
    public static void preload(int n) {
        loadSlice = (n > 0) ? n : 1;
    }

    private static void loadSlice() {
        long start = System.currentTimeMillis();
        while (!pending.isEmpty()) {
            Integer key = (Integer) pending.elementAt(0);
            pending.removeElementAt(0);
            load(key);
            if (System.currentTimeMillis() - start >= loadSlice) {
                return;
            }
        }
    }

    //Sound ids get their player, font ids their font; the art ids have nothing to read.
    private static void load(Integer key) {
        int id = key.intValue();
        if (id >= FIRST_SOUND && id <= LAST_SOUND) {
            synchronized (soundLock) {
                playerFor(id);
            }
        } else if (id >= FIRST_FONT && id < FIRST_FONT + fonts.length) {
            fontFor(id);
        }
        loaded.put(key, key);
    }

    //### [Sound]

    //The player of a sound id, made on first use; a missing or unplayable file gives null.
    private static Player playerFor(int id) {
        Integer key = new Integer(id);
        Object p = players.get(key);
        if (p == null) {
            p = key;
            InputStream in = Commander.class.getResourceAsStream("/snd/" + id + ".wav");
            if (in != null) {
                try {
                    Player player = Manager.createPlayer(in, "audio/x-wav");
                    player.realize();
                    player.prefetch();
                    p = player;
                } catch (Throwable e) {
                    //No sound for this id.
                }
            }
            players.put(key, p);
        }
        return (p instanceof Player) ? (Player) p : null;
    }

    private static void stopPlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
        }
    }

    private static void closePlayer(Player p) {
        try {
            p.close();
        } catch (Throwable e) {
        }
    }

    private static void restart(Player p, int loops) {
        try {
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            p.start();
        } catch (Throwable e) {
        }
    }

    private static void startMusic() {
        Player p = playerFor(currentMusic);
        if (p != null) {
            restart(p, -1);
        }
        musicPlayer = p;
    }

    /**
     * loops -1 = music that repeats (gated by isMusicOn; remembered as the current music even
     * while music is off), a positive count = a jingle played that often (gated by isSoundOn).
     */
    public static void playMusic(int id, int loops) {
        synchronized (soundLock) {
            if (loops < 0) {
                if (id == currentMusic && musicPlayer != null) {
                    return;
                }
                stopPlayer(musicPlayer);
                musicPlayer = null;
                currentMusic = id;
                if (musicOn && !gameSuspended) {
                    startMusic();
                }
            } else if (soundOn && !gameSuspended) {
                Player p = playerFor(id);
                if (p != null && p != musicPlayer) {
                    stopPlayer(effectPlayer);
                    effectPlayer = p;
                    restart(p, (loops > 0) ? loops : 1);
                }
            }
        }
    }

    public static int getCurrentMusic() {
        return currentMusic;
    }

    public static void stopMusic() {
        synchronized (soundLock) {
            stopPlayer(musicPlayer);
            musicPlayer = null;
            currentMusic = -1;
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        synchronized (soundLock) {
            soundOn = on;
            if (!on) {
                stopPlayer(effectPlayer);
                effectPlayer = null;
            }
        }
    }

    public static boolean isMusicOn() {
        return musicOn;
    }

    //Off stops the music; on starts the current music again.
    public static void setMusicOn(boolean on) {
        synchronized (soundLock) {
            musicOn = on;
            if (!on) {
                stopPlayer(musicPlayer);
                musicPlayer = null;
            } else if (currentMusic != -1 && musicPlayer == null && !gameSuspended) {
                startMusic();
            }
        }
    }

    //### [Records]

    //The first record of the store, or null when there is none.
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            byte[] data = e.hasNextElement() ? e.nextRecord() : null;
            e.destroy();
            return data;
        } catch (RecordStoreException e) {
            //RecordStoreNotFoundException: nothing saved yet.
            return null;
        } finally {
            closeStore(rs);
        }
    }

    //Overwrites the first record of the store (creating both if needed).
    public static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            int id = e.hasNextElement() ? e.nextRecordId() : -1;
            e.destroy();
            if (id < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException("saveRecord " + name + ": " + e.getMessage());
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
