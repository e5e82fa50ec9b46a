/*
 * MIDlet that creates and shows the MainCanvas, whose thread runs the game. Its lifecycle
 * callbacks do nothing, and quit calls CreditsScreen.releaseResources before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SangokuDx extends MIDlet {
    private MainCanvas canvas = null;
    
    public SangokuDx() {
        canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp() {}
    
    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public final void quit() {
        try {
            CreditsScreen.releaseResources();
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
