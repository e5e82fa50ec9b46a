import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    private static int scrollLine() throws Exception {
        java.lang.reflect.Field field = MarkupTextView.class.getDeclaredField("scrollLine");
        field.setAccessible(true);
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
        assertEquals(0, scrollLine());

        emulator.press(Emulator.DOWN);
        int paged = scrollLine();
        assertTrue(paged > 0);
        emulator.frames(4);
        emulator.press(Emulator.RIGHT);
        assertTrue(scrollLine() > paged);
        emulator.frames(4);
        emulator.press(Emulator.LEFT);
        assertTrue(scrollLine() <= paged);

        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, menu.state);
    }
}
