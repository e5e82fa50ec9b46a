import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The scenario unlock screen, phase 12. State 1 offers to buy the scenario (left soft confirms,
 * right soft leaves), 4 tells that the purchase failed, 3 is finished with choice 1 when the
 * scenario was bought. Bought scenarios are kept in the record store "SangokuDxUnlock", one byte
 * per scenario.
 */
public final class GameState {
    public static int state;
    public static int choice;
    private static int[] values = new int[2];
    private int width;
    private int height;

    public GameState(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Key 1 is the phase to return to. It is stored as a visit starts, so the visit begins at the
     * offer.
     */
    public static void storeValue(int key, int value) {
        values[key] = value;
        state = 1;
        choice = 0;
    }

    public static int nextPhase() {
        return values[1];
    }

    /**
     * Returns scenario when it was bought, -1 otherwise.
     */
    public static int lookupScenario(int scenario) {
        try {
            RecordStore store = RecordStore.openRecordStore("SangokuDxUnlock", false);
            byte[] unlocked = store.getRecord(1);
            store.closeRecordStore();
            if (scenario < unlocked.length && unlocked[scenario] == 1) return scenario;
        } catch (Exception ex) {
            // No store yet: nothing was bought.
        }
        return -1;
    }

    public static void apply(int scenario) {
        try {
            RecordStore store = RecordStore.openRecordStore("SangokuDxUnlock", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[5], 0, 5);
            }
            byte[] unlocked = store.getRecord(1);
            unlocked[scenario] = 1;
            store.setRecord(1, unlocked, 0, unlocked.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the billing service to buy the unlock: paid finishes with choice 1, otherwise the
     * failure notice is shown.
     */
    public void confirm() {
        if (BillingService.buy("scenario")) {
            choice = 1;
            state = 3;
        } else {
            state = 4;
        }
    }

    public void paint(Graphics g) {
        MainCanvas.clearScreen(g);
        g.setFont(MainCanvas.mediumFont);
        g.setColor(16777215);
        if (state == 4) {
            g.drawString("购买失败", width / 2, height / 2 - 15, 17);
            g.drawString("请按软键返回", width / 2, height / 2 + 10, 17);
        } else {
            g.drawString("此剧本尚未开启", width / 2, height / 2 - 40, 17);
            g.drawString("购买后即可开启", width / 2, height / 2 - 15, 17);
            g.setColor(65280);
            g.drawString("左软键购买", width / 2, height / 2 + 20, 17);
            g.drawString("右软键返回", width / 2, height / 2 + 45, 17);
        }
    }
}
