import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A help text of two lines, the last with no newline: "top", then "<!a> end line"
 * (src/test/resources/short_help.dat). Laid out before the title's help, it is what the title's
 * help then shows.
 */
public class ShortHelpTest {
    @Test
    public void aTextWithNoFinalNewlineLaysOutAndAJumpWithAllLinesOnOnePageKeepsTheTop() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu menu = emulator.titleMenu();
        new MarkupTextView("/short_help.dat", 176, 220, 4);
        assertEquals(2, HelpTest.view("lineCount"));

        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        emulator.frames(4);
        assertEquals(10, menu.state);
        emulator.press(Emulator.RIGHT);
        assertEquals(0, HelpTest.view("scrollLine"));
    }
}
