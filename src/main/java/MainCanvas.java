/*
 * Runs the game loop on its own thread and turns key events into bit masks that other classes poll
 * through static queries. The constructor starts run, which first paints ten splash frames about
 * 100 ms apart, then creates the BattleScreen and repaints it at a fixed pace until the engine
 * asks to quit, and finally calls the MIDlet's quit. Each paint first updates keyDelayFrames and
 * the newly pressed key mask, then lets the engine render. Static helpers assume a 176 by 220
 * screen and store saves as a single record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends GameCanvas implements Runnable {

    private BattleScreen engine;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
    private static boolean running;
    private static boolean started;
    private static boolean painting;
    private boolean loading;
    
    /**
     * Frame countdown for throttling key handling. paint lowers it once per frame and holds it at
     * -1, and callers treat any value below 0 as ready.
     */
    public static int keyDelayFrames;
    /**
     * Splash paints still to show. paint decrements it, and run waits for 0 before creating the
     * engine.
     */
    private int splashFrames;
    private long frameStartTime;
    private SangokuDx midlet;
    private boolean visible;
    private static byte frameCounter = 0;
    /**
     * Keys held now, one bit per key as assigned in keyToMask. The key event callbacks write it.
     */
    private static int  keyState = 0;
    private static long lastKeyState = 0;
    /**
     * Bits held at this paint but not at the previous one, computed in paint.
     */
    private static long pressedKeys = 0;
    /**
     * Integer division gives 12, so run aims for 1000 / 12 = 83 ms per frame.
     */
    private static byte frameRate = 1000 / 80;
    static Random random = new Random(System.currentTimeMillis());
    
    private static byte[] imageByteData = { 
        -119, 80, 78, 71, 13, 10, 26, 10 
    };
    
    private static byte[] imageByteData2 = { 
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 
    };
    
    private static short[] imageByteData3 = { 
        789, 1899, 3397
    };

    public MainCanvas(SangokuDx midlet) {
        super(false);
        setFullScreenMode(true);
        running = true;
        this.midlet = midlet;
        keyDelayFrames = -1;
        this.engine = null;
        this.started = false;
        this.splashFrames = 10;
        this.painting = false;
        this.loading = false;
        this.visible = true;
		
        new Thread(this).start();
    }

    public final void run() {
        // Each refresh makes one paint, and paint decrements splashFrames, so this loop runs ten
        // times with 100 ms sleeps.
        while (splashFrames != 0) {
            painting = false;
            refresh();
			
            painting = true;
            sleep(100L);
        }

        started = true;
        loading = false;
        // The engine is built only after the splash, so paint draws nothing from it until then.
        engine = new BattleScreen(this);

        while (running) {
            while (started) {
                if (visible) {
                    frameStartTime = System.currentTimeMillis();
                    // When engineRunning is false and quitRequested is true, both loops end and the
                    // MIDlet quits.
                    if (!engine.engineRunning && engine.quitRequested) {
                        running = false;
                        started = false;
                    }
					
                    painting = false;
                    refresh();
                    painting = true;
					
                    // sleep ignores negative times, so an overrunning frame starts the next one at
                    // once. For example, 30 ms of work leaves a 53 ms sleep.
                    long timeSpent = System.currentTimeMillis() - frameStartTime;
					
                    sleep((1000 / frameRate) - timeSpent);
                }
            }
        }

        midlet.quit();
    }
   
    public final void paint(Graphics graphics) {
        if (--keyDelayFrames < 0) keyDelayFrames = -1;
		
        // A bit is set only if the key is held now and was not held at the previous paint, so a
        // held soft key reports once.
        pressedKeys = ~lastKeyState & keyState;
        lastKeyState = keyState;

        if (engine != null) engine.render(graphics);

        if (splashFrames != 0) {
            Image image = null;
			
            // Only the first splash paint loads and draws the image; the other nine only count
            // down.
            if (this.splashFrames == 10) {
                try  {
                    image = Image.createImage("/splash_1_2.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);

                graphics.drawImage(image, 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);
				
                frameCounter = 0;
                System.gc();
            }

            this.splashFrames--;
        }

        // Garbage is collected every 50 paints; the splash and collectGarbage restart this count.
        if (++frameCounter >= 50) {
            frameCounter = 0;
            System.gc();
        }
    }

    private static void sleep(long time) {
        if (time < 0L) return;
        try {
            Thread.sleep(time);
        } catch (InterruptedException error) {
            error.printStackTrace();
        }
    }

    /**
     * Shows the width by height region of img that starts at srcX, srcY, placed at x, y. The image
     * is shifted so that source point lands on x, y, and the clip hides the rest; for example,
     * srcX 16 draws img at x - 16. Afterwards the clip is reset to the full screen.
     */
    public static void drawImageClipped(int x, int y, int width, int height, int srcX, int srcY, Image img, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(img, x - srcX, y - srcY, 0);
        g.setClip(0, 0, 176, 220);
    }

    public static void clearScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Keeps data as the named store's record: an empty store has it added, otherwise record 1 is
     * overwritten. The store is closed even when the write throws, and the RecordStoreException
     * reaches the caller.
     */
    public static void saveRecord(String recordName, byte[] data) throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore(recordName, true);

        try {
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } finally {
            recordStore.closeRecordStore();
        }
    }

    protected final void showNotify() {
        visible = true;
        super.showNotify();
    }

    protected final void hideNotify() {
        visible = false;
        // Hiding the canvas during play calls pauseGame on the engine.
        if (started && engine != null) engine.pauseGame();
        super.hideNotify();
    }

    /**
     * Up is key code -1 (bit 0) or the 2 key (bit 9). Down, left and right likewise pair a key
     * code with the 8, 4 and 6 keys.
     */
    public static boolean isUp() {
        return (keyState & 0x0201) != 0;
    }

    public static boolean isDown() {
        return (keyState & 0x8002) != 0;
    }

    public static boolean isLeft() {
        return (keyState & 0x0804) != 0;
    }

    public static boolean isRight() {
        return (keyState & 0x2008) != 0;
    }

    /**
     * Soft keys are tested on pressedKeys, so they are true only on the first paint after the
     * press.
     */
    public static boolean isLeftSoftPressed() {
        return (pressedKeys & 1L << 4) != 0;
    }

    public static boolean isRightSoftPressed() {
        return (pressedKeys & 1L << 5) != 0;
    }

    /**
     * Fire is the 5 key (bit 12) or key code -5 or 32 (bit 20).
     */
    public static boolean isFireHeld() {
        return (keyState & 0x101000) != 0;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so run never starts timing the
     * next frame mid-paint.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * A new press drops every other held key and the edge history, so only this key is held and
     * the next paint reports it as newly pressed.
     */
    protected final void keyPressed(int keyCode) {
        keyState = 0;
        pressedKeys = 0;
        lastKeyState = 0;
        keyState |= keyToMask(keyCode);
    }

    /**
     * Repeats only set the bit again and keep lastKeyState, so they are not reported as new
     * presses.
     */
    protected final void keyRepeated(int keyCode) {
        keyState |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyToMask(keyCode);
    }

    public static void clearKeys() {
        keyState = 0;
        lastKeyState = 0;
        pressedKeys = 0;
    }

    /**
     * Maps a key code to one bit. Unmatched codes give 0, which no query detects.
     */
    private static long keyToMask(int keyCode) {
        long mask = 0L;
		
        switch (keyCode) {
        case Canvas.KEY_NUM1: mask |= 1 << 8;    break;
        case Canvas.KEY_NUM2: mask |= 1 << 9;    break;
        case Canvas.KEY_NUM3: mask |= 1 << 10;   break;
        case Canvas.KEY_NUM4: mask |= 1 << 11;   break;
        case Canvas.KEY_NUM5: mask |= 1 << 12;   break;
        case Canvas.KEY_NUM6: mask |= 1 << 13;   break;
        case Canvas.KEY_NUM7: mask |= 1 << 14;   break;
        case Canvas.KEY_NUM8: mask |= 1 << 15;   break;
        case Canvas.KEY_NUM9: mask |= 1 << 16;   break;
        case Canvas.KEY_NUM0: mask |= 1 << 17;   break;
        case Canvas.KEY_STAR: mask |= 1 << 18;   break;
        case Canvas.KEY_POUND: mask |= 1 << 19;   break;
        // Key codes 32 and -5 share the fire bit.
        case 32:
        case -5: mask |= 1 << 20;  break;
        case -6: mask |= 1 << 4;   break;
        case -7: mask |= 1 << 5;   break;
        case -1: mask |= 1 << 0;   break;
        case -3: mask |= 1 << 2;   break;
        case -4: mask |= 1 << 3;   break;
        case -2: mask |= 1 << 1;   break;
        }
		
        return mask;
    }
	
    /**
     * Also restarts the 50-paint count, so the periodic collection is not due again straight away.
     */
    public static void collectGarbage() {
        frameCounter = 0;
        System.gc();
    }
}
