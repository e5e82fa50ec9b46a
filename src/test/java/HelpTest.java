/*
 * Opens help from the title with right and then fire, and reads MarkupTextView's static scrollLine
 * through reflection. It checks that the view starts at 0, moves forward on down and on right, and
 * does not pass the earlier line on left. The right soft key then returns the menu to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    /** Reads one of MarkupTextView's static int fields. */
    static int view(String name) throws Exception {
        java.lang.reflect.Field field = MarkupTextView.class.getDeclaredField(name);
        field.setAccessible(true);
        // The null target works because the field is static.
        return field.getInt(null);
    }

    @Test
    public void helpOpensFromTheTitleAndPages() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu menu = emulator.titleMenu();
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        emulator.frames(4);
        assertEquals(10, menu.state);
        assertEquals(0, view("scrollLine"));

        emulator.press(Emulator.DOWN);
        int paged = view("scrollLine");
        assertTrue(paged > 0);
        emulator.frames(4);
        emulator.press(Emulator.RIGHT);
        assertTrue(view("scrollLine") > paged);
        emulator.frames(4);
        emulator.press(Emulator.LEFT);
        // Left is checked only as not beyond paged, so any step back passes.
        assertTrue(view("scrollLine") <= paged);

        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, menu.state);
    }
}
