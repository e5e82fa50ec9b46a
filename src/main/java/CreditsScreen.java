import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music and its settings screen. Track N is the MIDI resource /snd/N.mid: 0 title,
 * 1 duel, 2 defeat, 3..7 the map of scenario 0..4, 8 unification. With the music switched off,
 * play starts nothing.
 */
public final class CreditsScreen {
    public static int track;
    static int playing;
    static boolean musicOn;
    private static byte[][] trackData;
    private static Player player;
    /**
     * A screen visit starts disarmed, so the key still held from the menu that opened it does not
     * switch the setting; a frame with no key down arms it.
     */
    private static boolean armed;
    private static long lastDrawn;

    public static void init() {
        track = 0;
        playing = -1;
        musicOn = true;
        trackData = new byte[9][];
    }

    /**
     * Reads every track into memory once, before the image pack.
     */
    public void load() {
        for (int i = 0; i < trackData.length; i++) {
            try {
                InputStream in = getClass().getResourceAsStream("/snd/" + i + ".mid");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) data.write(b);
                in.close();
                trackData[i] = data.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * play(true) keeps the current track looping and starts the set one only when track changed;
     * play(false) plays the set track once. A failed start is not tried again every frame.
     */
    public static void play(boolean loop) {
        if (!musicOn || (loop && track == playing)) return;
        release();
        playing = track;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the music; the next play(true) starts the track again.
     */
    public static void pause() {
        playing = -1;
        try {
            if (player != null) player.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void release() {
        playing = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void releaseResources() {
        release();
        trackData = new byte[9][];
    }

    /**
     * The settings screen, drawn full screen every frame. Fire, left or right switches the music
     * on or off; the caller leaves on the right soft key.
     */
    public static void draw(Graphics g) {
        long now = System.currentTimeMillis();
        if (now - lastDrawn > 500) armed = false;
        lastDrawn = now;
        boolean keyDown = MainCanvas.isFireHeld() || MainCanvas.isLeft() || MainCanvas.isRight();
        if (keyDown && armed) {
            musicOn = !musicOn;
            if (!musicOn) pause();
        }
        armed = !keyDown;

        MainCanvas.clearScreen(g);
        g.setFont(MainCanvas.mediumFont);
        g.setColor(16777215);
        g.drawString("设置", 88, 40, 17);
        g.setColor(65280);
        g.drawString(musicOn ? "音乐：开" : "音乐：关", 88, 95, 17);
        g.setColor(16777215);
        g.drawString("按5键切换", 88, 120, 17);
    }
}
