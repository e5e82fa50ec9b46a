/*
 * Runs the campaign screen of a turn-based conquest game on a 176 by 220 canvas. render is called
 * once per frame: it first streams a 50-entry image pack in over 53 frames, then dispatches on
 * phase to the scenario menu, the player's map turn, the enemy turn, duel scenes, endings, help
 * and settings. Shared fields such as phase, state, animFrame, activeUnit, cursorTown,
 * selectedUnits and duelLineups carry a scene from frame to frame and from method to method, so
 * most methods both draw and advance a state machine. A march into a foreign town becomes a series
 * of one-on-one duels decided by number reels, followed by a capture roll, while updateBattle
 * plays the computer sides one town per frame and updateArmies returns, recruits and places their
 * troops. Progress is saved to and loaded from three records of a record store in a fixed
 * little-endian byte layout.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen {
    /**
     * Created in initialize and painted in phase 12; render reads its static state and choice
     * fields to decide how the soft keys act and when that phase ends.
     */
    public GameState gameState;
    /**
     * In this class only requestQuit changes this flag and quitRequested, turning the first off
     * and the second on together.
     */
    public boolean engineRunning = true;
    public boolean quitRequested = false;
    /**
     * Set by pauseGame, except in phase 12. While it is true, render draws only the pause screen
     * until fire is held.
     */
    private boolean paused = false;
    /**
     * False during the first 53 frames while the pack loads; once true, render never goes back to
     * the loading branch.
     */
    private boolean loadingDone = false;
    /**
     * Loading step while loadingDone is false, from -1 (splash) to 52. Afterwards it serves as the
     * frame counter of the ending screens, where -1 marks a state's first frame.
     */
    private int counter = -1;
    /**
     * Raw bytes of the 50 pack entries, kept for the whole run so loadImage can decode any picture
     * again after the images cache has been thrown away.
     */
    private byte[][] imageBytes;
    /**
     * Cache of decoded pack images indexed by pack entry. Many scene changes replace it with a
     * fresh array to release memory, and loadImage refills entries on demand.
     */
    private Image[] images;
    /**
     * Open only from loading step 1 to step 51, while the pack is being read.
     */
    private DataInputStream input;
    /**
     * Top-level screen chosen in render's switch. Values with code behind them are 2, 4, 5, 6, 7,
     * 9, 10, 11 and 12.
     */
    public byte phase;
    /** Current state of the campaign screen. */
    private byte state;
    private CreditsScreen soundPlayer = new CreditsScreen();
    private MainCanvas owner;
    /**
     * Scrolling tile map of the campaign area. Its off-screen buffer also holds the prepared duel
     * and capture backgrounds that drawPhase paints.
     */
    private TileMap background;
    /**
     * Carries two meanings. In the town panel (paintByState state 1) it is the highlighted slot, 0
     * to 3 for generals and 4 for the march button. During target choice, marches and duels it is
     * the index of the target town.
     */
    private int activeUnit;
    /**
     * Blocking notice set by setMessage. While it is non-null, render draws only this text and a
     * blinking sprite.
     */
    private String statusMessage;
    /**
     * Counts down once per frame from 36, and the notice closes at 0.
     */
    private int statusMessageTimer;
    /**
     * Index into buttonLabels for the left soft key, or -1 for no label; rightSoftKey works the
     * same way.
     */
    private byte leftSoftKey;
    private byte rightSoftKey;
    /**
     * Copies taken by saveSoftKeys so that a dialog, menu or info box can put the previous labels
     * back.
     */
    private byte savedLeftSoftKey;
    private byte savedRightSoftKey;
    /**
     * drawSoftKeys draws nothing while this is false. A new game clears it, and closing the
     * statusMessage notice sets it again.
     */
    private boolean showSoftKeyBar;
    /**
     * Indexed by playerFaction - 1, so playerFaction is 1-based here.
     * A character's position in this list plus 34 is its portrait image id.
     */
    private byte[] lordGeneralIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    /**
     * Five flags that are packed into byte 2 of save record 1 and unpacked again by loadState.
     */
    private boolean[] chosenFlags = new boolean[5];
    private byte lastKey = -1;
    /**
     * Route type of the current march (0, 1 or 2), copied from the source town's routeTypes.
     * computeEffects picks its terrain skills by it, and drawPhase uses image attackType + 1 as
     * the duel backdrop.
     */
    private int attackType;
    /**
     * 0 for a plain move, 1 when the player's marchers attack a foreign town, and 2 when a
     * computer side attacks a town held by the player. In modes 1 and 2 the player's generals are
     * always duel side 1.
     */
    private int mode;
    /**
     * Map position of the view's top-left corner, always copied from background.scrollX and
     * scrollY after a scroll.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Reset to 0 at each turn change and when a game is loaded; the march snapshot writes into the
     * history row chosen by historyCursor.
     */
    private int historyCursor;
    private int historyCount;
    /**
     * Faction most recently wiped out by eliminateOwner, or -1 for none. finishDuel and
     * updateBattle show its announcement, and drawAnnouncement clears it once that announcement is
     * shown.
     */
    private int defeatedFaction;
    /**
     * One-row snapshot of every general, 20 bytes each, in the same layout as save record 3.
     * loadTowns allocates it only when phase is already 4.
     */
    private byte[][][] generalHistory;
    /**
     * Companion snapshot of every town, 14 bytes each, allocated together with generalHistory.
     */
    private byte[][][] townHistory;
    /**
     * Scenario chosen in the menu. Data sets are loaded with it, except that scenario 4 reads set
     * 3, and the map track is scenario + 3.
     */
    private int scenario;
    /**
     * 1-based faction of the player. It indexes lordNames and factionColors directly and
     * lordGeneralIds or defaultRoster after subtracting 1.
     */
    private int playerFaction;
    /**
     * Turn number, raised each time the enemy turn hands control back. cycle % 4 selects which of
     * skills 10 to 13 scores this turn.
     */
    private int cycle;
    /**
     * Only stored in and restored from save record 2.
     */
    private int morale;
    /**
     * Number of duels begun, raised by beginDuel and saved at the end of record 3.
     */
    private short duelCount;
    /**
     * Raised when duel side 0 falls and when the last rival lord is beaten; saved at the end of
     * record 3.
     */
    private short killCount;
    /**
     * 228 entries: 0 to 99 are heroes read from hero.dat, and 100 to 227 are generic soldier
     * entries that updateArmies recruits and assignHeroes places.
     */
    private Troop[] generals;
    /**
     * The 42 towns read from town.dat, indexed by town id, with up to four units each.
     */
    private Squad[] towns;
    /**
     * Town under the map cursor. It is also the source town of a march and the camera target after
     * most scene changes.
     */
    private int cursorTown;
    /**
     * The single row holds duelCount and killCount for the history slot selected by historyCursor.
     */
    private short[][] counterHistory = new short[1][2];
    /**
     * Style of the message dialog: 0 a framed text box, 1 a faction banner, 2 a defeat
     * announcement that can also start the game-over ending.
     */
    private int dialogMode = 0;
    /**
     * Dialog text whose lines each end with '@'. While it is non-null, render shows only the
     * dialog, which closes after 30 frames or on fire from frame 16.
     */
    private String message;
    /**
     * Frames the current dialog has been shown; at 0 the dialog is painted once.
     */
    private int dialogTimer = 0;
    /**
     * Frame counter shared by marches, town-marker animation, knockout animations and bar fills.
     * Every scene that uses it resets it when the scene starts.
     */
    private int animFrame;
    /** Set while at least one general of the current town is chosen to march out. */
    private boolean anyGeneralChosen = false;
    /** Ids of the generals chosen to march out of the current town. */
    private short[] selectedUnits = new short[4];
    /**
     * Number of filled entries at the front of selectedUnits, which is also the position where the
     * next chosen general is written.
     */
    private int selectedCount;
    /**
     * False leaves the previous frame on screen, which lets a dialog painted only on its first
     * frame stay visible. Dialog closing sets it back to true.
     */
    private boolean clearScreenEachFrame = true;
    /**
     * Row 0 and row 1 are the two sides' general ids in fighting order, with -1 for empty. Slot 0
     * of each row fights next, and finishDuel moves the rest forward.
     */
    private short[][] duelLineups = new short[2][4];
    /**
     * General ids of the pair fighting now, copied from slot 0 of each lineup by beginDuel.
     */
    private short[] duelists = new short[2];
    /**
     * Up to eight effect icon codes per side, with 0 meaning none. Code c is drawn from image 0 at
     * column (c - 1) % 15 and row (c - 1) / 15, in 12-pixel cells.
     */
    private byte[][] effectCodes = new byte[2][8];
    /**
     * Next free position in each side's effectCodes row.
     */
    private byte[] effectCodeCounts = new byte[2];
    /**
     * Per side, whether the reel has been stopped. A stopped reel settles at reelFramesPerStep
     * sub-frames and no longer advances.
     */
    private boolean[] reelStopped = new boolean[2];
    /**
     * Per side, a ring of ten reel values. They are strike values in a duel and a permutation of 0
     * to 9 on the capture roll.
     */
    private byte[][] reelDigits = new byte[2][10];
    /**
     * Sub-frames per reel step, shared by both reels; every reel reset sets it to 4.
     */
    private byte reelFramesPerStep;
    /**
     * Sub-frame of each reel between 0 and reelFramesPerStep, used to slide the numbers sideways.
     */
    private byte[] reelFrame = new byte[2];
    /**
     * Ring position of each reel, 0 to 9.
     */
    private byte[] reelOffset = new byte[2];
    /**
     * exchangeStrikes sets this true when side 0's hp reaches zero and false when side 1's does.
     */
    private boolean leftSideLost;
    /**
     * 68 by 18 off-screen strip, created on first use, into which both reel painters draw before
     * copying it to the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * -1 means idle, and exchangeStrikes advances the counter only from 0 upward.
     */
    private int countdown = -1;
    public MarkupTextView helpView;
    /**
     * Outcome of the capture roll: 1 to 3 for a beaten side-0 general (dies, escapes, joins the
     * winner) and 4 to 6 for side 1 (dies, joins the winner, no change), 0 once handled.
     */
    private int captureOutcome;
    /**
     * Index of the town the enemy-turn scan looks at next.
     */
    private int scanSquad = 0;
    /**
     * Faction the enemy-turn scan is processing, from 0 to 13. Sides 0 and playerFaction are
     * walked through without acting.
     */
    private int scanSide = 0;
    /**
     * True from the end of the player's turn until the scan has passed side 13.
     */
    private boolean enemyTurnActive = false;
    /**
     * Set once a side's banner and updateArmies have run, and cleared when the scan moves to the
     * next side.
     */
    private boolean scanDone = false;
    /**
     * Sixteen bytes stored in save record 1. Saving sets entry 15 to 1, which loadState then
     * requires.
     */
    private byte[] archiveBuffer = new byte[16];
    /**
     * Version number from save record 1; saving always writes 1 and a missing save reads as 0.
     */
    private short saveVersion = 0;
    /**
     * The 100 intro texts from intru.dat, read on first use by drawIntroPanel and dropped when the
     * list closes.
     */
    private String[] introTexts;
    /**
     * General id shown in the info box or on the current list page; -1 means none.
     */
    private int cursor;
    /**
     * While true, render shows only the general's stats box until the right soft key is pressed.
     */
    private boolean showGeneralInfo = false;
    /**
     * Each row is a squad id from 0 to 41 holding up to three general indexes placed by the last
     * updateArmies call, with -1 for an empty entry.
     * Per town, the generals who came back to the army this turn.
     */
    private short[][] returnedGenerals = new short[42][3];
    /** Per town, the generals who joined the army this turn. */
    private short[][] joinedGenerals = new short[42][3];
    /**
     * Counts and current pages of the returned and joined lists shown after each enemy turn;
     * paintByState state 5 resets all four.
     */
    private static int returnedTownCount = 0;
    private static int returnedPage = 0;
    private static int joinedTownCount = 0;
    private static int joinedPage = 0;
    /** Highlighted entry of the in-game menu. */
    private int menuIndex;
    /**
     * Labels of the six in-game menu entries, built the first time the menu opens.
     */
    private String[] menuLabels;
    /** Menu entry being carried out, or a negative value while the menu is shown. */
    private int menuAction;
    /**
     * Largest distance scrollCamera moves per frame for each axis.
     */
    private int scrollStep = 8;
    /**
     * Map position the camera is asked to show; setCursor sets it to a town's coordinates.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Scroll distance still to cover, consumed by scrollCamera.
     */
    private int pendingScrollX;
    private int pendingScrollY;
    /**
     * Eight rows of five colours. drawButton reads row bt, and drawTextBox reads entries 5 to 9.
     */
    private static int[] palette = {
        6172929, 16707590, 8668160, 4120205, 8256984,
        6172929, 16707590, 8668160, 13991977, 15445068,
        6172929, 16707590, 12744194, 16777215, 5439057,
        6172929, 16707590, 12744194, 16777215, 15445068,
        6172929, 16707590, 12744194, 11908533, 8026746,
        89606, 65280, 233216, 16777215, 16777215,
        6172929, 16707590, 12744194, 16777215, 15445068,
        6172929, 16707590, 12744194, 16777215, 5439057};
    /**
     * Soft-key labels indexed by leftSoftKey and rightSoftKey.
     */
    private String[] buttonLabels = {"确定", "退出", "返回", "回合", "菜单", "查看", "确认", "选择"};
    /**
     * Slot background colours, indexed by a general's colour index.
     * Indexed by a town's ownerFaction when its marker is drawn.
     */
    private int[] factionColors = {
        16777215, 4416994, 16711680, 8453888, 4245504,
        16711935, 65535, 16776960, 2105376, 16744448, 8404992,
        51328, 8421504, 9848575, 16777215};
    /**
     * Source x offsets into image 7, indexed by a general's imageIndex. Entry 5 is drawn for any lord.
     */
    private static short[] iconFrames = {36, 54, 126, 126, 126, 18, 72, 90, 108};
    /**
     * Source x of the small march icons in image 7, indexed by imageIndex, with lords using entry
     * 5.
     */
    private static short[] marchIconX = new short[9];
    /**
     * Capture-roll thresholds for a beaten side-0 general: 11 pairs, one per loyalty 0 to 10. A
     * roll below the first value dies, a roll below the second escapes, and -1 leaves a band
     * empty.
     */
    private byte[] leftFateThresholds;
    /**
     * Same layout for a beaten side-1 general. A roll below the first value dies, a roll below the
     * second joins side 0's faction, and any other roll leaves it unchanged.
     */
    private byte[] rightFateThresholds;
    /**
     * Two (dx, dy) shake offsets. Frames 6 and 7 use pair 0 and frames 8 and 9 use pair 1, through
     * (frame / 2 - 3) * 2.
     */
    private byte[] offsets;
    /**
     * Percent chance that the whole garrison follows a computer attack, indexed by the companion
     * bonus and clamped to index 9.
     */
    private static byte[] followChances = {60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
    /**
     * Two roll thresholds per leader imageIndex, 9 grades by 2 entries, which decide how many
     * followers a computer expansion sends.
     */
    private static byte[] followerCountThresholds = {50, 80, 40, 80, 50, 80, 50, 80, 50, 80, 20, 50, 50, 80, 50, 80, 50, 80};
    /**
     * Percent chance of a computer attack for the strength margin 0 to 12 after the +6 shift.
     * Index 0 stays 0, so a margin of -6 or less never attacks.
     */
    private static byte[] attackChanceByMargin = new byte[13];
    /**
     * Percent added to the attack chance by the leader's imageIndex, with lords always taking
     * entry 5.
     */
    private static byte[] attackBonus = new byte[9];
    /**
     * Percent added to the 60 percent base chance of a computer expansion, by the leader's
     * imageIndex.
     */
    private static byte[] expandChanceByClass = new byte[9];
    /**
     * Lord name per faction number 0 to 14, the same numbering as ownerFaction and factionColors.
     * Announcement dialogs find their faction by matching message against these entries.
     */
    private String[] lordNames;
    /**
     * Scenario menu shown in phase 2. It is set to null once a game is running and rebuilt
     * whenever the title is reached again.
     */
    private ScenarioMenu battle;
    /**
     * Start the hit animation for side 0 or side 1 in animateSlide; exchangeStrikes sets them when
     * a blow lands.
     */
    private boolean animatingLeft;
    private boolean animatingRight;
    /**
     * animateSlide's frame counter for side 0's hit; delay is the counter for side 1.
     */
    private int flashTimer;
    private int delay;
    /**
     * Strip drawn at y 176 below the map and duel views; initialize loads it from /img/bg_bar.png.
     */
    private Image softKeyBarImage;

    static {
        // Entries not set here stay 0, so attackChanceByMargin[0], attackBonus[0],
        // expandChanceByClass[0] and marchIconX[0] are all 0.
        marchIconX[1] = 24;
        marchIconX[2] = 36;
        marchIconX[3] = 48;
        marchIconX[4] = 60;
        marchIconX[5] = 12;
        marchIconX[6] = 72;
        marchIconX[7] = 84;
        marchIconX[8] = 96;
        attackChanceByMargin[1] = 5;
        attackChanceByMargin[2] = 10;
        attackChanceByMargin[3] = 15;
        attackChanceByMargin[4] = 20;
        attackChanceByMargin[5] = 25;
        attackChanceByMargin[6] = 30;
        attackChanceByMargin[7] = 40;
        attackChanceByMargin[8] = 50;
        attackChanceByMargin[9] = 60;
        attackChanceByMargin[10] = 70;
        attackChanceByMargin[11] = 80;
        attackChanceByMargin[12] = 90;
        attackBonus[1] = -15;
        attackBonus[2] = -50;
        attackBonus[3] = -50;
        attackBonus[4] = -50;
        attackBonus[5] = -20;
        attackBonus[6] = 15;
        attackBonus[7] = 15;
        attackBonus[8] = 15;
        expandChanceByClass[1] = -20;
        expandChanceByClass[2] = 10;
        expandChanceByClass[3] = 10;
        expandChanceByClass[4] = 10;
        expandChanceByClass[5] = -10;
        expandChanceByClass[6] = 20;
        expandChanceByClass[7] = 20;
        expandChanceByClass[8] = 20;
    }

    /**
     * Takes the canvas that owns this screen. Nothing is loaded here beyond the sound setup and
     * the map object; the image pack is read later by render.
     */
    public BattleScreen(MainCanvas owner) {
        // Sine of each whole degree, scaled by 1000
        short[] sines = new short[360];
        sines[1] = 17;
        sines[2] = 34;
        sines[3] = 52;
        sines[4] = 69;
        sines[5] = 87;
        sines[6] = 104;
        sines[7] = 121;
        sines[8] = 139;
        sines[9] = 156;
        sines[10] = 173;
        sines[11] = 190;
        sines[12] = 207;
        sines[13] = 224;
        sines[14] = 241;
        sines[15] = 258;
        sines[16] = 275;
        sines[17] = 292;
        sines[18] = 309;
        sines[19] = 325;
        sines[20] = 342;
        sines[21] = 358;
        sines[22] = 374;
        sines[23] = 390;
        sines[24] = 406;
        sines[25] = 422;
        sines[26] = 438;
        sines[27] = 453;
        sines[28] = 469;
        sines[29] = 484;
        sines[30] = 499;
        sines[31] = 515;
        sines[32] = 529;
        sines[33] = 544;
        sines[34] = 559;
        sines[35] = 573;
        sines[36] = 587;
        sines[37] = 601;
        sines[38] = 615;
        sines[39] = 629;
        sines[40] = 642;
        sines[41] = 656;
        sines[42] = 669;
        sines[43] = 681;
        sines[44] = 694;
        sines[45] = 707;
        sines[46] = 719;
        sines[47] = 731;
        sines[48] = 743;
        sines[49] = 754;
        sines[50] = 766;
        sines[51] = 777;
        sines[52] = 788;
        sines[53] = 798;
        sines[54] = 809;
        sines[55] = 819;
        sines[56] = 829;
        sines[57] = 838;
        sines[58] = 848;
        sines[59] = 857;
        sines[60] = 866;
        sines[61] = 874;
        sines[62] = 882;
        sines[63] = 891;
        sines[64] = 898;
        sines[65] = 906;
        sines[66] = 913;
        sines[67] = 920;
        sines[68] = 927;
        sines[69] = 933;
        sines[70] = 939;
        sines[71] = 945;
        sines[72] = 951;
        sines[73] = 956;
        sines[74] = 961;
        sines[75] = 965;
        sines[76] = 970;
        sines[77] = 974;
        sines[78] = 978;
        sines[79] = 981;
        sines[80] = 984;
        sines[81] = 987;
        sines[82] = 990;
        sines[83] = 992;
        sines[84] = 994;
        sines[85] = 996;
        sines[86] = 997;
        sines[87] = 998;
        sines[88] = 999;
        sines[89] = 999;
        sines[90] = 1000;
        sines[91] = 999;
        sines[92] = 999;
        sines[93] = 998;
        sines[94] = 997;
        sines[95] = 996;
        sines[96] = 994;
        sines[97] = 992;
        sines[98] = 990;
        sines[99] = 987;
        sines[100] = 984;
        sines[101] = 981;
        sines[102] = 978;
        sines[103] = 974;
        sines[104] = 970;
        sines[105] = 965;
        sines[106] = 961;
        sines[107] = 956;
        sines[108] = 951;
        sines[109] = 945;
        sines[110] = 939;
        sines[111] = 933;
        sines[112] = 927;
        sines[113] = 920;
        sines[114] = 913;
        sines[115] = 906;
        sines[116] = 898;
        sines[117] = 891;
        sines[118] = 882;
        sines[119] = 874;
        sines[120] = 866;
        sines[121] = 857;
        sines[122] = 848;
        sines[123] = 838;
        sines[124] = 829;
        sines[125] = 819;
        sines[126] = 809;
        sines[127] = 798;
        sines[128] = 788;
        sines[129] = 777;
        sines[130] = 766;
        sines[131] = 754;
        sines[132] = 743;
        sines[133] = 731;
        sines[134] = 719;
        sines[135] = 707;
        sines[136] = 694;
        sines[137] = 681;
        sines[138] = 669;
        sines[139] = 656;
        sines[140] = 642;
        sines[141] = 629;
        sines[142] = 615;
        sines[143] = 601;
        sines[144] = 587;
        sines[145] = 573;
        sines[146] = 559;
        sines[147] = 544;
        sines[148] = 529;
        sines[149] = 515;
        sines[150] = 500;
        sines[151] = 484;
        sines[152] = 469;
        sines[153] = 453;
        sines[154] = 438;
        sines[155] = 422;
        sines[156] = 406;
        sines[157] = 390;
        sines[158] = 374;
        sines[159] = 358;
        sines[160] = 342;
        sines[161] = 325;
        sines[162] = 309;
        sines[163] = 292;
        sines[164] = 275;
        sines[165] = 258;
        sines[166] = 241;
        sines[167] = 224;
        sines[168] = 207;
        sines[169] = 190;
        sines[170] = 173;
        sines[171] = 156;
        sines[172] = 139;
        sines[173] = 121;
        sines[174] = 104;
        sines[175] = 87;
        sines[176] = 69;
        sines[177] = 52;
        sines[178] = 34;
        sines[179] = 17;
        sines[181] = -17;
        sines[182] = -34;
        sines[183] = -52;
        sines[184] = -69;
        sines[185] = -87;
        sines[186] = -104;
        sines[187] = -121;
        sines[188] = -139;
        sines[189] = -156;
        sines[190] = -173;
        sines[191] = -190;
        sines[192] = -207;
        sines[193] = -224;
        sines[194] = -241;
        sines[195] = -258;
        sines[196] = -275;
        sines[197] = -292;
        sines[198] = -309;
        sines[199] = -325;
        sines[200] = -342;
        sines[201] = -358;
        sines[202] = -374;
        sines[203] = -390;
        sines[204] = -406;
        sines[205] = -422;
        sines[206] = -438;
        sines[207] = -453;
        sines[208] = -469;
        sines[209] = -484;
        sines[210] = -499;
        sines[211] = -515;
        sines[212] = -529;
        sines[213] = -544;
        sines[214] = -559;
        sines[215] = -573;
        sines[216] = -587;
        sines[217] = -601;
        sines[218] = -615;
        sines[219] = -629;
        sines[220] = -642;
        sines[221] = -656;
        sines[222] = -669;
        sines[223] = -681;
        sines[224] = -694;
        sines[225] = -707;
        sines[226] = -719;
        sines[227] = -731;
        sines[228] = -743;
        sines[229] = -754;
        sines[230] = -766;
        sines[231] = -777;
        sines[232] = -788;
        sines[233] = -798;
        sines[234] = -809;
        sines[235] = -819;
        sines[236] = -829;
        sines[237] = -838;
        sines[238] = -848;
        sines[239] = -857;
        sines[240] = -866;
        sines[241] = -874;
        sines[242] = -882;
        sines[243] = -891;
        sines[244] = -898;
        sines[245] = -906;
        sines[246] = -913;
        sines[247] = -920;
        sines[248] = -927;
        sines[249] = -933;
        sines[250] = -939;
        sines[251] = -945;
        sines[252] = -951;
        sines[253] = -956;
        sines[254] = -961;
        sines[255] = -965;
        sines[256] = -970;
        sines[257] = -974;
        sines[258] = -978;
        sines[259] = -981;
        sines[260] = -984;
        sines[261] = -987;
        sines[262] = -990;
        sines[263] = -992;
        sines[264] = -994;
        sines[265] = -996;
        sines[266] = -997;
        sines[267] = -998;
        sines[268] = -999;
        sines[269] = -999;
        sines[270] = -1000;
        sines[271] = -999;
        sines[272] = -999;
        sines[273] = -998;
        sines[274] = -997;
        sines[275] = -996;
        sines[276] = -994;
        sines[277] = -992;
        sines[278] = -990;
        sines[279] = -987;
        sines[280] = -984;
        sines[281] = -981;
        sines[282] = -978;
        sines[283] = -974;
        sines[284] = -970;
        sines[285] = -965;
        sines[286] = -961;
        sines[287] = -956;
        sines[288] = -951;
        sines[289] = -945;
        sines[290] = -939;
        sines[291] = -933;
        sines[292] = -927;
        sines[293] = -920;
        sines[294] = -913;
        sines[295] = -906;
        sines[296] = -898;
        sines[297] = -891;
        sines[298] = -882;
        sines[299] = -874;
        sines[300] = -866;
        sines[301] = -857;
        sines[302] = -848;
        sines[303] = -838;
        sines[304] = -829;
        sines[305] = -819;
        sines[306] = -809;
        sines[307] = -798;
        sines[308] = -788;
        sines[309] = -777;
        sines[310] = -766;
        sines[311] = -754;
        sines[312] = -743;
        sines[313] = -731;
        sines[314] = -719;
        sines[315] = -707;
        sines[316] = -694;
        sines[317] = -681;
        sines[318] = -669;
        sines[319] = -656;
        sines[320] = -642;
        sines[321] = -629;
        sines[322] = -615;
        sines[323] = -601;
        sines[324] = -587;
        sines[325] = -573;
        sines[326] = -559;
        sines[327] = -544;
        sines[328] = -529;
        sines[329] = -515;
        sines[330] = -500;
        sines[331] = -484;
        sines[332] = -469;
        sines[333] = -453;
        sines[334] = -438;
        sines[335] = -422;
        sines[336] = -406;
        sines[337] = -390;
        sines[338] = -374;
        sines[339] = -358;
        sines[340] = -342;
        sines[341] = -325;
        sines[342] = -309;
        sines[343] = -292;
        sines[344] = -275;
        sines[345] = -258;
        sines[346] = -241;
        sines[347] = -224;
        sines[348] = -207;
        sines[349] = -190;
        sines[350] = -173;
        sines[351] = -156;
        sines[352] = -139;
        sines[353] = -121;
        sines[354] = -104;
        sines[355] = -87;
        sines[356] = -69;
        sines[357] = -52;
        sines[358] = -34;
        sines[359] = -17;
        // Tangent of 0..89 degrees, scaled by 1000
        int[] tangents = new int[90];
        tangents[1] = 17;
        tangents[2] = 34;
        tangents[3] = 52;
        tangents[4] = 69;
        tangents[5] = 87;
        tangents[6] = 105;
        tangents[7] = 122;
        tangents[8] = 140;
        tangents[9] = 158;
        tangents[10] = 176;
        tangents[11] = 194;
        tangents[12] = 212;
        tangents[13] = 230;
        tangents[14] = 249;
        tangents[15] = 267;
        tangents[16] = 286;
        tangents[17] = 305;
        tangents[18] = 324;
        tangents[19] = 344;
        tangents[20] = 363;
        tangents[21] = 383;
        tangents[22] = 404;
        tangents[23] = 424;
        tangents[24] = 445;
        tangents[25] = 466;
        tangents[26] = 487;
        tangents[27] = 509;
        tangents[28] = 531;
        tangents[29] = 554;
        tangents[30] = 577;
        tangents[31] = 600;
        tangents[32] = 624;
        tangents[33] = 649;
        tangents[34] = 674;
        tangents[35] = 700;
        tangents[36] = 726;
        tangents[37] = 753;
        tangents[38] = 781;
        tangents[39] = 809;
        tangents[40] = 839;
        tangents[41] = 869;
        tangents[42] = 900;
        tangents[43] = 932;
        tangents[44] = 965;
        tangents[45] = 999;
        tangents[46] = 1035;
        tangents[47] = 1072;
        tangents[48] = 1110;
        tangents[49] = 1150;
        tangents[50] = 1191;
        tangents[51] = 1234;
        tangents[52] = 1279;
        tangents[53] = 1327;
        tangents[54] = 1376;
        tangents[55] = 1428;
        tangents[56] = 1482;
        tangents[57] = 1539;
        tangents[58] = 1600;
        tangents[59] = 1664;
        tangents[60] = 1732;
        tangents[61] = 1804;
        tangents[62] = 1880;
        tangents[63] = 1962;
        tangents[64] = 2050;
        tangents[65] = 2144;
        tangents[66] = 2246;
        tangents[67] = 2355;
        tangents[68] = 2475;
        tangents[69] = 2605;
        tangents[70] = 2747;
        tangents[71] = 2904;
        tangents[72] = 3077;
        tangents[73] = 3270;
        tangents[74] = 3487;
        tangents[75] = 3732;
        tangents[76] = 4010;
        tangents[77] = 4331;
        tangents[78] = 4704;
        tangents[79] = 5144;
        tangents[80] = 5671;
        tangents[81] = 6313;
        tangents[82] = 7115;
        tangents[83] = 8144;
        tangents[84] = 9514;
        tangents[85] = 11430;
        tangents[86] = 14300;
        tangents[87] = 19081;
        tangents[88] = 28636;
        tangents[89] = 57289;
        short[] anchorPoints = new short[]{18, 36, 110, 36, 18, 60, 110, 60, 187, 60};
        // Example: loyalty 5 reads entries 10 and 11, which are 1 and 5. Roll 0 dies, rolls 1 to 4
        // escape and rolls 5 to 9 join. Loyalty 0 reads 8 and -1, so rolls 0 to 7 die and 8 and 9
        // join.
        this.leftFateThresholds = new byte[]{8, -1, 1, -1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 2, 8, 1, 9};
        // Example: loyalty 3 reads entries 6 and 7, which are 1 and 8. Roll 0 dies, rolls 1 to 7
        // change sides and rolls 8 and 9 keep the general. Loyalty 0 reads -1 and -1, so every
        // roll keeps it.
        this.rightFateThresholds = new byte[]{-1, -1, 1, 10, 1, 9, 1, 8, 1, 7, 1, 6, 1, 5, 1, 4, 1, 3, 1, 2, 1, -1};
        this.offsets = new byte[]{2, 2, -2, -4};
        this.lordNames = new String[]{"", "刘备", "曹操", "孙权", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒", "董卓", "张角", "空白"};
        this.owner = owner;
        // Field initializers, including the new CreditsScreen stored in soundPlayer, run before this
        // constructor body. That instance therefore already exists when CreditsScreen.init() is
        // called on the next line.
        this.background = new TileMap(176, 176);
        CreditsScreen.init();
    }

    /**
     * Layers are checked in a fixed order and each one returns early: loading, pause,
     * statusMessage, message dialog and the general info box. Only when none of them is active
     * does the phase switch run, followed by the soft-key bar.
     */
    public final void render(Graphics g)
    {
        if (!loadingDone)
        {
            // first frame: splash screen with an empty progress bar
            if (counter == -1)
            {
                // First frame only: a white screen with two logo pictures and ten grey progress
                // cells, then a garbage collection before counter moves to 0.
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                try
                {
                    // Anchor 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER in the Graphics
                    // constants, so the second picture is centred on (88, 100).
                    g.drawImage(Image.createImage("/100logo.png"), 0, 0, 20);
                    g.drawImage(Image.createImage("/baile.png"), 88, 100, 3);
                    for (int i = 0; i < 10; i++)
                    {
                        g.setColor(4478270);
                        g.fillRect(38 + i * 10, 160, 8, 16);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                MainCanvas.collectGarbage();
                counter = 0;
                return;
            }
            if (counter == 0)
            {
                // Step 0 loads the sound data through soundPlayer, before the image pack is
                // opened.
                soundPlayer.load();
            }
            if (counter == 1)
            {
                // Step 1 opens the pack and allocates 50 slots. The same frame also reads entry 0
                // below, because the read condition includes counter 1.
                input = new DataInputStream(getClass().getResourceAsStream("/image.pac"));
                imageBytes = new byte[50][];
                images = new Image[50];
            }
            // one length-prefixed image entry of the pack per frame
            if (counter >= 1 && counter < 51)
            {
                try
                {
                    // Each entry is a four-byte big-endian length followed by that many bytes, as
                    // readInt reads it. Steps 1 to 50 fill entries 0 to 49, and a read failure
                    // only prints the trace.
                    int length = input.readInt();
                    imageBytes[counter - 1] = new byte[length];
                    input.readFully(imageBytes[counter - 1], 0, length);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < 10; i++)
            {
                // Cell i turns red once counter * 2 exceeds i * 10, that is once counter > 5i. At
                // counter 26, cells 0 to 5 are red and cells 6 to 9 grey.
                g.setColor(counter << 1 > i * 10 ? 16711680 : 4478270);
                g.fillRect(38 + i * 10, 160, 8, 16);
            }
            // Step 51 follows the last entry: the stream is closed and initialize opens the
            // scenario menu in phase 2. The increment below leaves counter at 52.
            if (counter == 51)
            {
                try
                {
                    input.close();
                    input = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                loadingDone = true;
                initialize();
            }
            counter++;
            return;
        }
        // Nothing else runs while paused. Holding fire resumes, and keyDelayFrames 0 becomes -1
        // (ready) after the next frame's decrement.
        if (paused)
        {
            g.setClip(0, 0, 176, 220);
            MainCanvas.clearScreen(g);
            g.setColor(65280);
            g.drawString("\u6682\u505c\u4e2d", 88, 95, 17);
            g.drawString("\u8bf7\u63095\u952e\u8fd4\u56de\u6e38\u620f", 88, 120, 17);
            if (MainCanvas.isFireHeld())
            {
                paused = false;
                MainCanvas.keyDelayFrames = 0;
                MainCanvas.clearKeys();
            }
            return;
        }
        // Every phase except the endings calls play(true) on every frame; the ending states start
        // their own track with play(false) instead.
        if (phase != 7)
        {
            CreditsScreen.play(true);
        }
        // keyDelayFrames counts down once per frame and stops at -1. Input checks below treat a
        // value below 0 as ready, so setting it to N blocks input for about N frames.
        if (--MainCanvas.keyDelayFrames < 0)
        {
            MainCanvas.keyDelayFrames = -1;
        }
        // A dialog is painted only on the frame it opens, so this flag must be false while it is
        // up or the screen would be wiped.
        if (clearScreenEachFrame)
        {
            MainCanvas.clearScreen(g);
        }
        // The notice takes the whole frame. Closing it also drops every decoded image, restores
        // the soft-key bar and blocks input for 4 frames.
        if (statusMessage != null)
        {
            g.setColor(16777215);
            g.drawString(statusMessage, 88, 120, 65);
            // The blinking sprite's source x is (timer / 4) % 2 * 82. Timer 36 gives 82, timers 35
            // to 32 give 0, and timers 31 to 28 give 82 again.
            drawImagePart(g, (byte) 7, 136, 192, statusMessageTimer / 4 % 2 * 82, 107, 43, 25);
            // && binds before ||. Fire closes the message only once statusMessageTimer is below 16, and
            // when fire does close it, the countdown is not decremented that frame. Otherwise the
            // message closes when the countdown reaches 0.
            if (MainCanvas.isFireHeld() && statusMessageTimer < 16 || --statusMessageTimer == 0)
            {
                statusMessage = null;
                // A fresh cache array releases all decoded pictures; loadImage decodes them again
                // from imageBytes when a screen next needs them.
                images = null;
                images = new Image[50];
                showSoftKeyBar = true;
                MainCanvas.keyDelayFrames = 4;
                MainCanvas.clearKeys();
                MainCanvas.collectGarbage();
            }
            return;
        }
        if (message != null)
        {
            // On its first frame the dialog saves and hides the soft keys and is painted once.
            // Every place in this class that opens a dialog also clears clearScreenEachFrame, so
            // the picture stays.
            if (dialogTimer == 0)
            {
                saveSoftKeys();
                setSoftKeys((byte) -1, (byte) -1);
                drawSoftKeys(g);
                drawAnnouncement(g);
            }
            dialogTimer++;
            // After 30 frames the dialog closes by itself. During the enemy turn (phase 5) the
            // soft keys stay hidden rather than being restored.
            if (dialogTimer >= 30)
            {
                message = null;
                if (phase != 5)
                {
                    restoreSoftKeys();
                }
                else
                {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                clearScreenEachFrame = true;
                dialogTimer = 0;
                MainCanvas.keyDelayFrames = 2;
                MainCanvas.clearKeys();
                return;
            }
            // Fire can close the dialog from frame 16 on, with the same clean-up as the timeout
            // and 2 frames of key delay.
            if (dialogTimer >= 16 && MainCanvas.isFireHeld())
            {
                message = null;
                clearScreenEachFrame = true;
                if (phase != 5)
                {
                    restoreSoftKeys();
                }
                else
                {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                clearScreenEachFrame = true;
                dialogTimer = 0;
                MainCanvas.keyDelayFrames = 2;
                MainCanvas.clearKeys();
                return;
            }
            return;
        }
        // Stats box for general cursor, opened from the town panel with the left soft key. It
        // shows attackStat, defenseStat and loyalty with the name on top.
        if (showGeneralInfo)
        {
            drawTextBox(g, "", 38, 40, 100, 96, 1, true);
            g.setColor(0);
            g.drawString("\u529b\u91cf", 63, 66, 17);
            g.drawString("\u667a\u529b", 63, 90, 17);
            g.drawString("\u5fe0\u8bda", 63, 114, 17);
            g.drawString(Integer.toString(generals[cursor].attackStat), 113, 66, 17);
            g.drawString(Integer.toString(generals[cursor].defenseStat), 113, 90, 17);
            g.drawString(Integer.toString(generals[cursor].loyalty), 113, 114, 17);
            g.drawString(generals[cursor].unitName, 88, 42, 17);
            // Needs keyDelayFrames below 2, so the press that opened this box cannot close it
            // straight away.
            if (MainCanvas.keyDelayFrames < 2 && MainCanvas.isRightSoftPressed())
            {
                setSoftKeys((byte) 5, (byte) 2);
                showGeneralInfo = false;
                clearScreenEachFrame = true;
                cursor = -1;
            }
            return;
        }
        // Phase dispatch: 2 scenario menu, 4 player's map turn, 5 enemy turn, 6 duel after the
        // player's march, 7 endings, 9 help, 10 settings, 11 general list, 12 GameState screen.
        switch (phase)
        {
            case 2:
                update(g);
                break;
            case 4:
                paintByState(g);
                break;
            // updateBattle may switch phase to 4 in this same frame before drawBattle runs, which
            // is why drawBattle checks for phase 4 state 5 first.
            case 5:
                updateBattle();
                drawBattle(g);
                // The strip image covers the area from y 176 down, below the 176 by 176 field.
                g.drawImage(softKeyBarImage, 0, 176, 20);
                break;
            case 6:
                paintBattle(g);
                g.drawImage(softKeyBarImage, 0, 176, 20);
                break;
            case 7:
                {
                    // ending screens
                    setSoftKeys((byte) -1, (byte) -1);
                    // Ending states: 0 after the player's own faction is eliminated, 1 after the
                    // last rival lord is beaten, and 2 the screen that follows state 1.
                    switch (state)
                    {
                        case 0:
                            // counter below 0 marks a state's first frame, so the track is started
                            // only once and counter then counts frames from 0.
                            if (counter < 0)
                            {
                                CreditsScreen.track = 2;
                                CreditsScreen.play(false);
                                counter = 0;
                                MainCanvas.clearKeys();
                            }
                            drawImagePart(g, (byte) 33, 0, 20, 0, 0, 176, 59);
                            drawImagePart(g, (byte) 33, 60, 100, 0, 59, 55, 47);
                            break;
                        case 1:
                            if (counter < 0)
                            {
                                CreditsScreen.track = 8;
                                CreditsScreen.play(false);
                                counter = 0;
                                // State 1 centres the map on cursorTown and draws the towns with
                                // the player's lord portrait and a banner on top.
                                setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
                                MainCanvas.clearKeys();
                            }
                            scrollCamera(g);
                            drawTownMarkers(g);
                            if (++animFrame > 8)
                            {
                                animFrame = 0;
                            }
                            drawGarrisonPips(g, animFrame);
                            // Portrait chosen through lordGeneralIds with the 1-based playerFaction.
                            drawCharacter(g, lordGeneralIds[playerFaction - 1], 60, 40);
                            drawButton(g, "\u606d\u559c\uff0c\u7edf\u4e00\u4e86\uff01", 10, 100, 156, 24, 0);
                            break;
                        case 2:
                            if (counter < 0)
                            {
                                CreditsScreen.track = 8;
                                CreditsScreen.play(false);
                                counter = 0;
                            }
                            drawImagePart(g, (byte) 33, 0, 20, 0, 0, 176, 59);
                            drawImagePart(g, (byte) 33, 63, 100, 55, 59, 50, 47);
                            break;
                        default:
                            break;
                    }
                    // Ending input waits for the key delay to run out; counter only advances on
                    // frames where the delay has run out.
                    if (MainCanvas.keyDelayFrames < 0)
                    {
                        switch (state)
                        {
                            case 0:
                            case 2:
                                // States 0 and 2 go back to the title after 48 frames, or earlier
                                // on fire once 24 frames have passed.
                                if (++counter >= 24 && MainCanvas.isFireHeld() || counter >= 48)
                                {
                                    state = 0;
                                    phase = 2;
                                    // Returning to the title builds a fresh ScenarioMenu and clears
                                    // defeatedFaction.
                                    battle = new ScenarioMenu(this);
                                    // loadState re-reads save records 1 and 2, and its result is
                                    // handed to the fresh menu.
                                    battle.buildMenu(loadState());
                                    defeatedFaction = -1;
                                    setSoftKeys((byte) 7, (byte) 1);
                                    activeUnit = 0;
                                    images = null;
                                    MainCanvas.collectGarbage();
                                    counter = 0;
                                    MainCanvas.keyDelayFrames = 4;
                                    MainCanvas.clearKeys();
                                }
                                break;
                            case 1:
                                // State 1 lasts 36 frames, or 18 if fire is held. It then moves to
                                // state 2 with counter -1, so state 2 starts its track on its
                                // first frame.
                                if (++counter < 36 && (!MainCanvas.isFireHeld() || counter < 18))
                                {
                                    break;
                                }
                                state = 2;
                                counter = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 9:
                if (helpView == null)
                {
                    // The help view is built on the first visit and kept for later ones.
                    helpView = new MarkupTextView("help.dat", 176, 200, 4);
                }
                MarkupTextView.paintText(g);
                if (MainCanvas.isRightSoftPressed())
                {
                    // Leaving help or settings returns to the title phase and restores the soft
                    // keys last saved by saveSoftKeys.
                    phase = 2;
                    defeatedFaction = -1;
                    restoreSoftKeys();
                }
                break;
            case 10:
                setSoftKeys((byte) 7, (byte) 2);
                CreditsScreen.draw(g);
                if (MainCanvas.isRightSoftPressed())
                {
                    phase = 2;
                    defeatedFaction = -1;
                    restoreSoftKeys();
                }
                break;
            case 11:
                // Opening the list with no game loaded reads the heroes with data set 0, so there
                // is always something to show.
                if (generals == null)
                {
                    loadHeroes(0);
                }
                drawIntroPanel(g, cursor, true);
                if (MainCanvas.keyDelayFrames < 0)
                {
                    // Up and down step through entries 0 to 99, the heroes read from hero.dat,
                    // wrapping at both ends with 2 frames of delay per step.
                    if (MainCanvas.isUp())
                    {
                        if (--cursor < 0)
                        {
                            cursor = 99;
                        }
                        MainCanvas.keyDelayFrames = 2;
                        break;
                    }
                    if (MainCanvas.isDown())
                    {
                        if (++cursor > 99)
                        {
                            cursor = 0;
                        }
                        MainCanvas.keyDelayFrames = 2;
                        break;
                    }
                    // Leaving the list also drops the intro texts, which drawIntroPanel reads
                    // again next time.
                    if (MainCanvas.isRightSoftPressed())
                    {
                        restoreSoftKeys();
                        MainCanvas.keyDelayFrames = 2;
                        phase = 2;
                        defeatedFaction = -1;
                        cursor = -1;
                        introTexts = null;
                        MainCanvas.collectGarbage();
                    }
                }
                break;
            case 12:
                // Soft keys act only in GameState.state 1 or 4. From 4 either key goes back to 1;
                // from 1 the left key confirms and the right key leaves for the phase that
                // nextPhase returns.
                if (GameState.state == 1 || GameState.state == 4)
                {
                    if (MainCanvas.isLeftSoftPressed())
                    {
                        if (GameState.state == 4)
                        {
                            GameState.state = 1;
                        }
                        else
                        {
                            gameState.confirm();
                        }
                    }
                    else if (MainCanvas.isRightSoftPressed())
                    {
                        if (GameState.state == 4)
                        {
                            GameState.state = 1;
                        }
                        else
                        {
                            phase = (byte) GameState.nextPhase();
                        }
                    }
                }
                gameState.paint(g);
                // Once GameState.state reaches 3, choice 1 applies the result to the menu's
                // scenarioIndex and puts the menu in state 7. Either way the phase then moves on
                // via nextPhase.
                if (GameState.state == 3)
                {
                    switch (GameState.choice)
                    {
                        case 1:
                            GameState.apply(battle.scenarioIndex);
                            battle.state = 7;
                            break;
                        default:
                            break;
                    }
                    phase = (byte) GameState.nextPhase();
                }
                break;
            default:
                break;
        }
        if (showSoftKeyBar)
        {
            drawSoftKeys(g);
        }
    }

    /**
     * Paints the dialog once, on its first frame, in the style chosen by dialogMode.
     */
    private void drawAnnouncement(Graphics g)
    {
        switch (dialogMode)
        {
            case 0:
                drawTextBox(g, message, 10, 88, 156, 48, 1, true);
                return;
            case 1:
                {
                    int lord;
                    // Looks for the faction whose lord name equals message; with no match the loop
                    // stops at lordNames.length.
                    for (lord = 0; lord < lordNames.length && !message.equals(lordNames[lord]); lord++) {}
                    g.setColor(factionColors[lord]);
                    g.fillRect(0, 68, 176, 40);
                    g.setColor(15379534);
                    g.fillRect(0, 71, 176, 34);
                    // Faction f's banner is pack entry f + 18. It is decoded, drawn and released
                    // at once so it does not stay in memory.
                    loadImage((byte) (lord + 19 - 1));
                    g.drawImage(images[lord + 19 - 1], 88, 88, 3);
                    images[lord + 19 - 1] = null;
                    MainCanvas.collectGarbage();
                    return;
                }
            case 2:
                {
                    // When the eliminated faction is the player's, this dialog starts the
                    // game-over ending: phase 7 state 0, counter -1, and the map tileset reloaded
                    // from image 8.
                    if (defeatedFaction == playerFaction)
                    {
                        phase = 7;
                        state = 0;
                        setSoftKeys((byte) -1, (byte) -1);
                        counter = -1;
                        images = null;
                        images = new Image[50];
                        loadImage((byte) 8);
                        background.tileset = images[8];
                        MainCanvas.collectGarbage();
                    }
                    else if (defeatedFaction != -1 && message.equals(lordNames[defeatedFaction]))
                    {
                        // Clearing defeatedFaction here stops finishDuel and updateBattle from
                        // announcing the same faction again.
                        defeatedFaction = -1;
                    }
                    int lord;
                    for (lord = 0; lord < lordNames.length && !message.equals(lordNames[lord]); lord++) {}
                    // The map is redrawn around cursorTown, then a taller banner with the
                    // faction's picture and image 32 below it.
                    setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
                    scrollCamera(g);
                    drawTownMarkers(g);
                    if (++animFrame > 8)
                    {
                        animFrame = 0;
                    }
                    drawGarrisonPips(g, animFrame);
                    g.setColor(factionColors[lord]);
                    g.fillRect(0, 58, 176, 60);
                    g.setColor(15379534);
                    g.fillRect(0, 61, 176, 54);
                    loadImage((byte) (lord + 19 - 1));
                    g.drawImage(images[lord + 19 - 1], 88, 61, 17);
                    loadImage((byte) 32);
                    g.drawImage(images[32], 88, 85, 17);
                    images[lord + 19 - 1] = null;
                    images[32] = null;
                    MainCanvas.collectGarbage();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the enemy-turn scenes for updateBattle's states. Duel states 10, 11, 13 to 15 and 16
     * mirror paintBattle's 0, 1, 3 to 5 and 6, shifted by 10.
     */
    private void drawBattle(Graphics g)
    {
        // Reached on the frame where updateBattle has just handed the turn back to the player.
        if (phase == 4 && state == 5)
        {
            scrollCamera(g);
            drawTownMarkers(g);
            drawGarrisonPips(g, 0);
            return;
        }
        switch (state)
        {
            case 0:
                scrollCamera(g);
                drawTownMarkers(g);
                drawGarrisonPips(g, 0);
                return;
            // States 1 and 2 are a computer attack and a computer move drawn as a march; drawMarch
            // also advances animFrame.
            case 1:
                scrollCamera(g);
                drawTownMarkers(g);
                drawMarch(g);
                return;

            case 2:
                scrollCamera(g);
                drawTownMarkers(g);
                drawMarch(g);
                return;

            case 3:
                scrollCamera(g);
                drawTownMarkers(g);
                drawGarrisonPips(g, 0);
                return;

            // Between and during rounds: duel field with both reels and hit animations, then each
            // side's hitPoints bar.
            case 7:
            case 10:
                paintField(g);
                g.setColor(0);
                g.fillRect(0, 176, 176, 50);
                // Each bar is drawn with the hitPoints of the general on that side, taken from
                // duelists.
                drawLeftBar(g, 0, 38, generals[duelists[0]].hitPoints);
                drawRightBar(g, 96, 38, generals[duelists[1]].hitPoints);
                return;

            case 11:
                paintField(g);

                g.setColor(0);
                g.fillRect(0, 176, 176, 50);
                // Knockout animation: frames 0 to 5 show a slash sprite, 6 to 9 the beaten figure
                // shaken, and 10 to 26 a final picture. It holds at 26, where updateBattle waits
                // for fire.
                if (animFrame < 6)
                {
                    // The slash travels toward the side that lost. Its source x steps 29 pixels
                    // per frame and it narrows to 19 pixels at frame 2 on the left or at frames 4
                    // and 5 on the right.
                    if (leftSideLost)
                        drawImagePart(g, (byte) 6, 40 - animFrame * (animFrame / 2 == 2 ? 8 : 15), 90 + animFrame * 15, 94 + animFrame * 29, 29, animFrame == 2 ? 19 : 29, 29);
                    else
                        drawImagePart(g, (byte) 6, 107 + animFrame * 15, 90 + animFrame * 15, 94 + animFrame * 29, 0, animFrame / 2 == 2 ? 19 : 29, 29);
                    animFrame++;
                }
                else
                    if (animFrame < 10)
                    {
                        if (leftSideLost)
                            drawGeneral(g, 0, generals[duelists[0]].id, 45 - offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                        else
                            drawGeneral(g, 1, generals[duelists[1]].id, 131 + offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                        animFrame++;
                    }
                    else
                        if (animFrame <= 26)
                        {
                            if (leftSideLost)
                                drawImagePart(g, (byte) 6, 62, 53, 0, 0, 52, 50);
                            else
                                drawImagePart(g, (byte) 6, 71, 51, 56, 0, 34, 54);
                            if (animFrame < 26)
                            {
                                animFrame++;
                                return;
                            }
                        }
                return;

            case 12:
                return;
            case 13:
                paintRoll(g);
                return;
            case 14:
                paintRoll(g);
                return;
            case 15:
                paintRoll(g);
                return;
            case 16:

                // Duel intro: each frame adds one bar cell per side up to attackStat + bonusLevel.
                // From frame attackStat, each frame also shows the one effect icon for that frame.
                g.drawImage(background.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                int done = 1, i;
                // Example: attackStat 7 and bonusLevel 3 give 10 cells. The side counts as done
                // once animFrame reaches 10, and icons show at frames 7 to 9.
                int max = generals[duelists[0]].attackStat + generals[duelists[0]].bonusLevel;
                for (i = 0; i < max; i++)
                {
                    if (animFrame > i)
                    {
                        drawImagePart(g, (byte) 0, 6 + (i << 2), 162, 114, 36, 4, 10);
                    }
                    // Damage codes start appearing when animFrame reaches attackStat, one per
                    // frame, for at most 8 frames to match the width of effectCodes.
                    if (animFrame >= generals[duelists[0]].attackStat && (animFrame - generals[duelists[0]].attackStat) < 8)
                    {
                        if (effectCodes[0][animFrame - generals[duelists[0]].attackStat] != 0)
                        {
                            drawImagePart(g, (byte) 0, 20 + (animFrame - generals[duelists[0]].attackStat) * 14, 129, ((effectCodes[0][animFrame - generals[duelists[0]].attackStat] - 1) % 15) * 12, 72 + ((effectCodes[0][animFrame - generals[duelists[0]].attackStat] - 1) / 15) * 12, 12, 12);
                        }
                    }
                }
                if (animFrame < max)
                {
                    done = 0;
                }
                max = generals[duelists[1]].attackStat + generals[duelists[1]].bonusLevel;
                for (i = 0; i < max; i++)
                {
                    if (animFrame > i)
                    {
                        drawImagePart(g, (byte) 0, 170 - (i << 2), 162, 114, 36, 4, 10);
                    }
                    if (animFrame >= generals[duelists[1]].attackStat && (animFrame - generals[duelists[1]].attackStat) < 8)
                    {
                        if (effectCodes[1][animFrame - generals[duelists[1]].attackStat] != 0)
                        {
                            drawImagePart(g, (byte) 0, 142 - (animFrame - generals[duelists[1]].attackStat) * 14, 129, ((effectCodes[1][animFrame - generals[duelists[1]].attackStat] - 1) % 15) * 12, 72 + ((effectCodes[1][animFrame - generals[duelists[1]].attackStat] - 1) / 15) * 12, 12, 12);
                        }
                    }
                }
                if (animFrame < max)
                {
                    done = 0;
                }
                animFrame++;
                // When both sides are full, state 10 starts the round and drawPhase(1) paints the
                // full bars and every effect icon into the background for good.
                if (done != 0)
                {
                    state = 10;
                    drawPhase(1);
                }
                return;
        }

    }

	/**
	 * Game logic of the enemy turn (phase 5), run before drawBattle on every frame. State 0 scans
	 * one town per frame, states 1 to 3 play its march, and states 7 to 16 run a duel against the
	 * player.
	 */
	private void updateBattle() {
		switch (state) {
			case 0:
				{
					// The map track for the current scenario keeps playing during the scan.
					CreditsScreen.track = 3 + scenario;
					int outcome = -1;
					// enemyTurnActive false means the scan has passed every side, so control
					// returns to the player: phase 4 state 5 runs updateArmies for the player
					// next.
					if (!enemyTurnActive) {
						phase = 4;
						state = 5;
						// Moved and chosen marks are cleared for every general, so all of them can
						// act in the new turn.
						for (int i = 0; i < generals.length; i++) {
							if (generals[i].moved) {
								generals[i].moved = false;
							}
							if (generals[i].chosenToMarch) {
								generals[i].chosenToMarch = false;
							}
						}
						cycle++;
						// lordGeneralIds is indexed by playerFaction - 1, so playerFaction must be in
						// 1..13.
						cursorTown = generals[lordGeneralIds[playerFaction - 1]].townIndex;
						setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
						setSoftKeys((byte) 4, (byte) 3);
						// The player's own banner (dialogMode 1) announces the new turn; the name
						// is also printed to standard output.
						message = lordNames[playerFaction];
						System.out.println(message);
						dialogMode = 1;
						dialogTimer = 0;
						MainCanvas.clearKeys();
						clearScreenEachFrame = false;
						return;
					}
					// Sides 0 and playerFaction are skipped, so each other side is processed squad
					// by squad, one squad per tick.
					if (this.scanSide != 0 && this.scanSide != playerFaction) {
						// The side's name and updateArmies run once per side; scanDone is cleared
						// when the scan moves to the next side.
						if (!scanDone) {
							message = lordNames[this.scanSide];
							dialogMode = 1;
							dialogTimer = 0;
							clearScreenEachFrame = false;
							updateArmies(this.scanSide);
							scanDone = true;
						}
						int side = this.scanSide;
						int squad = this.scanSquad;
						int faction = side;
						byte enemyCount = 0;
						byte freeCount = 0;
						int result;
						// Only a town owned by the side being scanned acts. For any other town,
						// result is computed from the zero counts and comes out 0.
						if (this.towns[squad].ownerFaction == faction) {
							for (int i = 0; i < 4; i++) {
								this.selectedUnits[i] = -1;
							}
							this.selectedCount = 0;
							byte target = -1;
							int picked = 0;
							int bestSlot = -1;
							byte bestForce = -1;
							int extraMoves = 0;
							// Leader: the idle, unchosen unit with the highest attackStat.
							// bestForce starts at -1, so any such unit qualifies, and ties keep
							// the lower slot because the test is strict.
							for (int i = 0; i < 4; i++) {
								if (this.towns[squad].unitIds[i] != -1 && !this.towns[squad].units[i].moved && !this.towns[squad].units[i].chosenToMarch
										&& bestForce < this.towns[squad].units[i].attackStat) {
									bestForce = this.towns[squad].units[i].attackStat;
									bestSlot = i;
								}
							}
							// No idle unit means this town does nothing this turn.
							if (bestSlot == -1) {
								result = 0;
							} else {
								short leader = this.towns[squad].getUnitId(bestSlot);
								this.towns[squad].getUnit(bestSlot).chosenToMarch = true;
								// Neighbour count over the four adjacentTowns. A pass (townType 0)
								// counts as enemy when another faction holds it and as free only
								// when it is unowned and empty. Another town counts as free when
								// it is unowned or own and holds fewer than 4 units.
								for (int i = 0; i < 4; i++) {
									byte neighbor;
									if ((neighbor = this.towns[squad].adjacentTowns[i]) != -1) {
										if (this.towns[neighbor].townType == 0) {
											if (this.towns[neighbor].ownerFaction != 0 && this.towns[squad].ownerFaction != this.towns[neighbor].ownerFaction) {
												enemyCount++;
											} else if (this.towns[neighbor].ownerFaction == 0 && this.towns[neighbor].unitCount == 0) {
												freeCount++;
											}
										} else if (this.towns[neighbor].ownerFaction != 0 && this.towns[squad].ownerFaction != this.towns[neighbor].ownerFaction) {
											enemyCount++;
										} else if ((this.towns[neighbor].ownerFaction == 0 || this.towns[squad].ownerFaction == this.towns[neighbor].ownerFaction) && this.towns[neighbor].unitCount < 4) {
											freeCount++;
										}
									}
								}
								if (enemyCount > 0) {
									// With two or more enemy neighbours, the strongest unit of
									// each neighbour is found first. The target is then the one
									// among those whose attackStat is lowest, leaving out units of
									// the leader's own faction and units with no town.
									if (enemyCount >= 2) {
										int pick = -1;
										short[] candidates = {-1, -1, -1, -1};
										for (int i = 0; i < 4; i++) {
											byte neighbor;
											if ((neighbor = this.towns[squad].adjacentTowns[i]) != -1) {
												byte topForce = 0;
												for (int j = 0; j < 4; j++) {
													if (this.towns[neighbor].unitIds[j] != -1 && topForce < this.towns[neighbor].units[j].attackStat) {
														topForce = this.towns[neighbor].units[j].attackStat;
														pick = j;
													}
												}
												if (pick != -1) {
													candidates[i] = this.towns[neighbor].getUnitId(pick);
												}
											}
										}
										bestForce = 99;
										for (int i = 0; i < 4; i++) {
											if (candidates[i] != -1 && bestForce > this.generals[candidates[i]].attackStat && this.generals[candidates[i]].faction != this.generals[leader].faction
													&& this.generals[candidates[i]].townIndex != -1) {
												bestForce = this.generals[candidates[i]].attackStat;
												pick = this.generals[candidates[i]].id;
											}
										}
										// attackType takes the routeTypes entry of the direction
										// whose neighbour is the chosen target.
										if (pick != -1) {
											target = this.generals[pick].townIndex;
											for (int i = 0; i < 4; i++) {
												if (target == this.towns[squad].adjacentTowns[i]) {
													this.attackType = this.towns[squad].routeTypes[i];
												}
											}
										}
									} else if (enemyCount == 1) {
										// With exactly one enemy neighbour, the loop ends holding
										// that neighbour and its route type.
										for (int i = 0; i < 4; i++) {
											byte neighbor = this.towns[squad].adjacentTowns[i];
											bestForce = 0;
											if (neighbor != -1 && this.towns[neighbor].ownerFaction != 0 && this.towns[squad].ownerFaction != this.towns[neighbor].ownerFaction) {
												target = neighbor;
												this.attackType = this.towns[squad].routeTypes[i];
											}
										}
									}
									// Companion bonus, counted only when the target is not a pass.
									// Each other non-lord unit adds 1 for a skill that fits the
									// route (4 or 8 on route 1, 6 or 8 on route 2), 1 for skill
									// 19, and 1 to 3 for defenseStat 6 to 10.
									int bonus = 0;
									if (this.towns[target].townType != 0) {
										for (int i = 0; i < 8; i++) {
											this.effectCodes[0][i] = 0;
											this.effectCodes[1][i] = 0;
										}
										this.effectCodeCounts[0] = 0;
										this.effectCodeCounts[1] = 0;
										for (int i = 0; i < 4; i++) {
											if (this.towns[squad].getUnitId(i) != -1 && this.towns[squad].getUnitId(i) != leader && !this.towns[squad].getUnit(i).isLord) {
												byte unitSkill = this.towns[squad].getUnit(i).skill;
												if (this.attackType == 1) {
													if (unitSkill == 4 || unitSkill == 8) {
														bonus++;
													}
												} else if (this.attackType == 2 && (unitSkill == 6 || unitSkill == 8)) {
													bonus++;
												}
												if (unitSkill == 19) {
													bonus++;
												}
												switch (this.towns[squad].getUnit(i).defenseStat) {
													case 6:
													case 7:
														bonus++;
														break;
													case 8:
													case 9:
														bonus += 2;
														break;
													case 10:
														bonus += 3;
														break;
													default:
														break;
												}
											}
										}
									}
									// The bonus is capped at 10. followChances has 10 entries (0..9), so a
									// bonus of 10 reads entry 9, the same as an 11th entry of 100.
									if (bonus > 10) {
										bonus = 10;
									}
									// The capped bonus sets the follow chance. Bonus 3 reads
									// followChances[3] = 75, so rolls 0 to 74 let the garrison
									// follow; a miss resets the bonus to 0.
									if (randomInt(100) < followChances[bonus < 9 ? bonus : 9]) {
										extraMoves = 1;
									} else {
										bonus = 0;
									}
									// Followers never go into a pass. A successful follow takes
									// every other unit, so a town of 4 units sends 3 followers.
									if (this.towns[target].townType == 0) {
										extraMoves = 0;
									}
									if (this.towns[squad].unitCount != 1 && extraMoves > 0) {
										extraMoves = this.towns[squad].unitCount - 1;
									}
									// Leader skill by route: route 0 gives skill 1 +1 and skill 2
									// +2; route 1 gives skills 3 and 7 +1 and skills 4 and 8 +2;
									// route 2 gives skills 5 and 7 +1 and skills 6 and 8 +2.
									byte leaderSkill = this.generals[leader].skill;
									if (this.attackType == 0) {
										if (leaderSkill == 1) {
											bonus++;
										} else if (leaderSkill == 2) {
											bonus += 2;
										}
									} else if (this.attackType == 1) {
										if (leaderSkill != 3 && leaderSkill != 7) {
											if (leaderSkill == 4 || leaderSkill == 8) {
												bonus += 2;
											}
										} else {
											bonus++;
										}
									} else if (this.attackType == 2) {
										if (leaderSkill == 5 || leaderSkill == 7) {
											bonus++;
										} else if (leaderSkill == 6 || leaderSkill == 8) {
											bonus += 2;
										}
									}
									// Skill 9 scores near the leader's homeTown: +2 when the
									// target is the home town, +1 when the home town is one of the
									// target's neighbours.
									if (leaderSkill == 9) {
										if (target != this.generals[leader].homeTown) {
											for (int i = 0; i < 4; i++) {
												if (this.towns[target].adjacentTowns[i] == this.generals[leader].homeTown) {
													bonus++;
													break;
												}
											}
										} else {
											bonus += 2;
										}
									}
									// Skill 10 + cycle % 4 rotates with the turn number. In cycle
									// 6 only skill 12 scores.
									if (leaderSkill == 10 + this.cycle % 4) {
										bonus++;
									}
									// Skill 14 gains 2 against a pass, and skill 16 gains 3
									// against the faction in hatedFaction.
									if (leaderSkill == 14 && this.towns[target].townType == 0) {
										bonus += 2;
									}
									if (leaderSkill == 16 && this.generals[leader].hatedFaction == this.towns[target].ownerFaction) {
										bonus += 3;
									}
									if (bonus > 10) {
										bonus = 10;
									}
									// The defender is the unit in the target's slot 0. Every term
									// below is added once for each further occupied slot 1 to 3,
									// so a lone defender gets no bonus at all.
									int defenseBonus = 0;
									short defender = this.towns[target].getUnitId(0);
									for (int i = 1; i < 4; i++) {
										if (this.towns[target].getUnitId(i) != -1) {
											int spare = 0;
											if (this.attackType == 1 || this.attackType == 2) {
												defenseBonus++;
											}
											if (this.generals[defender].skill == 9) {
												if (this.generals[defender].townIndex != this.generals[defender].homeTown) {
													for (int j = 0; j < 4; j++) {
														if (this.towns[this.generals[defender].townIndex].adjacentTowns[j] == this.generals[defender].homeTown) {
															defenseBonus++;
															break;
														}
													}
												} else {
													defenseBonus += 2;
												}
											}
											if (this.generals[defender].skill == 10 + this.cycle % 4) {
												defenseBonus++;
											}
											if (this.generals[defender].skill == 16 && this.generals[defender].hatedFaction == this.generals[leader].faction) {
												defenseBonus += 3;
											}
											// Any general of the defender's faction with skill 18
											// adds 1, once per occupied extra slot.
											for (int j = 0; j < this.generals.length; j++) {
												if (this.generals[j].faction == this.generals[defender].faction && this.generals[j].skill == 18) {
													defenseBonus++;
													break;
												}
											}
											// A defending lord adds a fixed amount chosen by its
											// general id.
											if (this.generals[defender].isLord) {
												switch (defender) {
													case 22:
														defenseBonus += 4;
														break;
													case 23:
													case 24:
													case 25:
													case 26:
													case 27:
													case 35:
													case 39:
														defenseBonus += 5;
														break;
													case 28:
														defenseBonus++;
														break;
													case 43:
														defenseBonus += 3;
														break;
													default:
														break;
												}
											}
										}
									}
									// The margin is attacker force plus bonus minus defender force
									// plus defense bonus, shifted by 6 and clamped to 0..12, so
									// attackChanceByMargin needs 13 entries. For example, force 7 + 2
									// against 8 + 3 gives -2 + 6 = 4.
									int margin = this.generals[leader].attackStat + bonus - (this.generals[defender].attackStat + defenseBonus);
									margin += 6;
									if (margin < 0) {
										margin = 0;
									} else if (margin > 12) {
										margin = 12;
									}
									// Example: margin 4 reads 20. A lord leader adds
									// attackBonus[5] = -20 for a chance of 0, so that attack never
									// happens.
									int chance;
									if (this.generals[leader].isLord) {
										chance = attackChanceByMargin[margin] + attackBonus[5];
									} else {
										chance = attackChanceByMargin[margin] + attackBonus[this.generals[leader].imageIndex];
									}
									// On success the leader leaves its town (townIndex -1) and the
									// march runs from cursorTown = squad to activeUnit = target.
									// Mode starts at 0; updateBattle state 1 switches it to 2 if
									// the target turns out to belong to the player.
									if (randomInt(100) < chance) {
										// Clearing freeCount keeps the expansion branch below from
										// running for the same town.
										freeCount = 0;
										this.selectedUnits[0] = this.towns[squad].getUnit(bestSlot).id;
										this.selectedCount = 1;
										this.towns[squad].getUnit(bestSlot).townIndex = -1;
										this.towns[squad].removeUnit(bestSlot);
										this.cursorTown = squad;
										this.activeUnit = target;
										this.animFrame = 0;
										this.mode = 0;
										this.updateTownOwners();
										// Each pass takes the idle non-lord unit whose attackStat
										// beats bestForce. bestForce carries over from the
										// searches above and rises as units are compared.
										for (int k = 0; k < extraMoves; k++) {
											int slot = -1;
											for (int m = 0; m < 4; m++) {
												if (this.towns[squad].unitIds[m] != -1 && !this.towns[squad].units[m].moved && !this.towns[squad].units[m].chosenToMarch
														&& bestForce < this.towns[squad].units[m].attackStat) {
													bestForce = this.towns[squad].units[m].attackStat;
													slot = m;
												}
											}
											if (slot != -1 && !this.towns[squad].getUnit(slot).isLord) {
												this.towns[squad].getUnit(slot).chosenToMarch = true;
												this.selectedUnits[this.selectedCount] = this.towns[squad].getUnit(slot).id;
												this.selectedCount++;
												this.towns[squad].getUnit(slot).townIndex = -1;
												this.towns[squad].removeUnit(slot);
											}
										}
										// Row 0 of duelLineups holds the attackers and row 1 the
										// target's units, slot for slot.
										for (int k = 0; k < 4; k++) {
											this.duelLineups[0][k] = this.selectedUnits[k];
											this.duelLineups[1][k] = this.towns[target].getUnitId(k);
											if (this.selectedUnits[k] != -1) {
												this.generals[this.selectedUnits[k]].chosenToMarch = false;
												this.generals[this.selectedUnits[k]].moved = true;
											}
										}
									} else {
										// A failed roll cancels the attack, and the town may still
										// expand into a free neighbour below.
										enemyCount = 0;
									}
								}
								// Expansion: a town of type other than 1 or 2 with rank 5 or more
								// sends troops out only while it holds more than one unit; any
								// other town always may.
								if (freeCount > 0) {
									int canExpand = 0;
									if (this.towns[squad].townType != 1 && this.towns[squad].townType != 2 && this.towns[squad].rank >= 5) {
										if (this.towns[squad].unitCount > 1) {
											canExpand = 1;
										}
									} else {
										canExpand = 1;
									}
									if (canExpand != 0) {
										// Destination: the free own or unowned neighbour with the
										// fewest units, ties going to the higher townType.
										byte lowestCount = 99;
										byte dest = -1;
										for (int i = 0; i < 4; i++) {
											byte neighbor;
											if ((neighbor = this.towns[squad].adjacentTowns[i]) != -1 && (this.towns[neighbor].ownerFaction == faction || this.towns[neighbor].ownerFaction == 0)
													&& (this.towns[neighbor].townType != 0 && this.towns[neighbor].unitCount != 4
													|| this.towns[neighbor].townType == 0 && this.towns[neighbor].unitCount == 0)) {
												if (lowestCount > this.towns[neighbor].unitCount) {
													lowestCount = this.towns[neighbor].unitCount;
													dest = neighbor;
												} else if (lowestCount == this.towns[neighbor].unitCount && this.towns[dest].townType < this.towns[neighbor].townType) {
													lowestCount = this.towns[neighbor].unitCount;
													dest = neighbor;
												}
											}
										}
										// The base chance to expand is 60 percent, plus a value
										// from expandChanceByClass for the leader's grade.
										if (randomInt(100) < 60 + expandChanceByClass[this.generals[leader].imageIndex]) {
											this.selectedUnits[0] = this.towns[squad].getUnit(bestSlot).id;
											this.selectedCount = 1;
											this.towns[squad].getUnit(bestSlot).townIndex = -1;
											this.towns[squad].removeUnit(bestSlot);
											this.cursorTown = squad;
											this.activeUnit = dest;
											this.animFrame = 0;
											this.mode = 0;
											this.updateTownOwners();
											// Followers go only to a city destination and only
											// when the source keeps more than one unit.
											if (this.towns[this.activeUnit].townType != 0 && this.towns[squad].unitCount > 1) {
												int roll;
												int moveCount;
												// followerCountThresholds holds two thresholds per grade, at
												// grade*2 and grade*2+1. With thresholds 50 and 80,
												// a roll of 30 sends 1 follower, 65 sends 2 and 90
												// sends 3.
												if ((roll = randomInt(100)) < followerCountThresholds[this.generals[leader].imageIndex << 1]) {
													moveCount = 1;
												} else if (roll < followerCountThresholds[(this.generals[leader].imageIndex << 1) + 1]) {
													moveCount = 2;
												} else {
													moveCount = 3;
												}
												// Example: the destination holds 2 units and the
												// roll asks for 3 followers. Since 2 + 3 + 1 > 4,
												// moveCount becomes 4 - 2 - 1 = 1, leaving room for
												// the leader.
												if (this.towns[this.activeUnit].unitCount + moveCount + 1 > 4) {
													moveCount = 4 - this.towns[this.activeUnit].unitCount - 1;
												}
												if (moveCount > 0) {
													short[] movedIds = {-1, -1, -1};
													int movedCount = 0;
													for (int i = 0; i < 4; i++) {
														int lowest;
														// findWeakestIdleUnit returns a slot index, and each
														// slot found is marked chosenToMarch before the next
														// call.
														if ((lowest = this.towns[squad].findWeakestIdleUnit()) != -1) {
															movedIds[movedCount] = (short) lowest;
															movedCount++;
															this.towns[squad].getUnit(lowest).chosenToMarch = true;
														}
														if (moveCount == movedCount) {
															break;
														}
													}
													// Picked slots are taken out in reverse order of
													// picking, and each one's id is appended to
													// selectedUnits.
													for (int i = 0; i < 4 && --movedCount >= 0; i++) {
														if (movedIds[movedCount] != -1 && this.towns[squad].getUnitId(movedIds[movedCount]) != -1) {
															this.selectedUnits[this.selectedCount] = this.towns[squad].getUnitId(movedIds[movedCount]);
															this.selectedCount++;
															this.towns[squad].getUnit(movedIds[movedCount]).townIndex = -1;
															this.towns[squad].removeUnit(movedIds[movedCount]);
														}
														if (movedCount == 0) {
															break;
														}
													}
												}
											}
										} else {
											freeCount = 0;
										}
									} else {
										freeCount = 0;
									}
								}
								// 0 means nothing happens, 1 means an attack (state 1) and 2 means
								// a move (state 2).
								result = enemyCount == 0 && freeCount == 0 ? 0 : enemyCount > 0 ? 1 : 2;
							}
						} else {
							result = enemyCount == 0 && freeCount == 0 ? 0 : enemyCount > 0 ? 1 : 2;
						}
						outcome = result;
					}
					if (outcome != 0) {
						if (outcome == 1) {
							state = 1;
						} else if (outcome == 2) {
							state = 2;
						}
					}
					if (state == 1 || state == 2) {
						setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
					}
					// Moves on to the next town owned by the side being scanned. Passing the last
					// town finishes the side and updates its towns' morale; after side 13, faction
					// 14's towns are updated and enemyTurnActive is cleared, so the next frame
					// hands the turn back.
					do {
						this.scanSquad++;
						if (this.scanSquad > towns.length - 1) {
							for (int i = 0; i < towns.length; i++) {
								if (towns[i].ownerFaction == this.scanSide && towns[i].ownerFaction != playerFaction) {
									towns[i].updateMorale();
								}
							}
							this.scanSquad = 0;
							this.scanSide++;
							scanDone = false;
							if (this.scanSide > 13) {
								for (int i = 0; i < towns.length; i++) {
									if (towns[i].ownerFaction == 14) {
										towns[i].updateMorale();
									}
								}
								this.scanSide = 0;
								enemyTurnActive = false;
							}
						}
					} while (phase != 4 && towns[this.scanSquad].ownerFaction != this.scanSide);
					MainCanvas.clearKeys();
					return;
				}
			case 1:
				// drawMarch in drawBattle also advances animFrame, so it moves two steps per
				// frame. After the first draw sets it to 1, this check sees even values and
				// catches 8 before the arrival step at 9.
				advanceMarch();
				if (animFrame == 8) {
					// An attack on a player town becomes a duel with the player as side 1. Mode 2
					// makes side 0 the attacker in computeEffects, and state 16 plays the bar
					// intro; attacks between computer sides resolve at once in state 3.
					if (towns[activeUnit].ownerFaction == playerFaction) {
						CreditsScreen.track = 1;
						state = 16;
						mode = 2;
						animFrame = 0;
						for (int i = 0; i < 4; i++) {
							duelLineups[0][i] = selectedUnits[i];
							duelLineups[1][i] = towns[activeUnit].getUnitId(i);
						}
						beginDuel(duelLineups[0][0], duelLineups[1][0]);
						drawPhase(0);
					} else {
						state = 3;
						drawPhase(-1);
					}
					// If the source town is now empty (owner 0), it loses 20 morale and its rank
					// is recomputed as 1 plus the number of hundreds exceeded, so morale 250 gives
					// rank 3.
					towns[cursorTown].updateOwnerFaction();
					if (towns[cursorTown].ownerFaction == 0) {
						towns[cursorTown].morale -= 20;
						if (towns[cursorTown].morale < 0) {
							towns[cursorTown].morale = 0;
						}
						towns[cursorTown].rank = 1;
						for (int i = 0; i < 10; i++) {
							if (towns[cursorTown].morale > i * 100) {
								towns[cursorTown].rank = (byte) (i + 1);
							}
						}
						return;
					}
				}
				break;
			case 2:
				advanceMarch();
				return;
			case 3:
				{
					// Automatic battle between computer sides: every marcher meets every defender
					// of the target. Power is attackStat + bonusLevel. Below 6 the roll is 1 to
					// power; otherwise it is power minus 0 to 5, so power 9 rolls 4 to 9. Ties go
					// to the attacker.
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 4; j++) {
							short defender = this.towns[this.activeUnit].getUnitId(j);
							if (this.selectedUnits[i] != -1 && defender != -1) {
								this.computeEffects(this.selectedUnits[i], defender);
								int attackPower = this.generals[this.selectedUnits[i]].attackStat + this.generals[this.selectedUnits[i]].bonusLevel;
								int defendPower = this.generals[defender].attackStat + this.generals[defender].bonusLevel;
								int attackRoll;
								if (attackPower < 6) {
									attackRoll = randomInt(attackPower) + 1;
								} else {
									attackRoll = attackPower - randomInt(6);
								}
								int defendRoll;
								if (defendPower < 6) {
									defendRoll = randomInt(defendPower) + 1;
								} else {
									defendRoll = defendPower - randomInt(6);
								}
								if (attackRoll >= defendRoll) {
									this.generals[this.selectedUnits[i]].victories++;
									if (this.generals[this.selectedUnits[i]].imageIndex >= 6) {
										this.generals[this.selectedUnits[i]].gainExperience();
									}
									// The capture chance falls 10 points per loyalty point:
									// loyalty 7 gives 100 - 70 + 10 = 40 percent.
									int captureChance = 100 - this.generals[defender].loyalty * 10 + 10;
									if (this.generals[defender].isLord) {
										this.eliminateOwner(this.generals[defender].faction, this.generals[this.selectedUnits[i]].faction);
									}
									int captured = 0;
									if (randomInt(100) < captureChance) {
										captured = 1;
									}
									// A beaten hero (imageIndex below 6) is out for 3 turns, or 2
									// if any of the first 100 generals has skill 17. A beaten
									// soldier entry leaves play and cannot be captured.
									if (this.generals[defender].imageIndex < 6) {
										this.generals[defender].recoveryTurns = 3;
										for (int k = 0; k < 100; k++) {
											if (this.generals[k].skill == 17) {
												this.generals[defender].recoveryTurns--;
												break;
											}
										}
										// A beaten defender of faction 14 becomes unaligned, with
										// the 99 join marker pointing at its town, and can come
										// back without waiting.
										if (this.generals[defender].faction == 14) {
											this.generals[defender].faction = 0;
											this.generals[defender].joinOrders[0] = 99;
											this.generals[defender].joinOrders[2] = this.generals[defender].townIndex;
											this.generals[defender].recoveryTurns = 0;
										}
										this.generals[defender].townIndex = -1;
									} else {
										this.generals[defender].inPlay = false;
										this.generals[defender].selected = false;
										this.generals[defender].townIndex = -1;
										this.generals[defender].faction = -1;
										captured = 0;
									}
									for (int k = 0; k < 4; k++) {
										if (this.towns[this.activeUnit].getUnitId(k) == defender) {
											this.towns[this.activeUnit].removeUnit(k);
											j--;
											break;
										}
									}
									// A captured general joins the winner's faction with its join
									// orders cleared and waits 3 turns, or 2 with skill 17 on the
									// side.
									if (captured != 0) {
										this.generals[defender].faction = this.generals[this.selectedUnits[i]].faction;
										this.generals[defender].joinOrders[0] = -1;
										this.generals[defender].joinOrders[2] = -1;
										this.generals[defender].recoveryTurns = 3;
										for (int k = 0; k < 100; k++) {
											if (this.generals[k].skill == 17) {
												this.generals[defender].recoveryTurns--;
												break;
											}
										}
									}
									if (this.generals[defender].isLord) {
										this.generals[defender].isLord = false;
										this.generals[defender].loyalty = this.generals[defender].baseLoyalty;
										if (captured == 0) {
											this.generals[defender].inPlay = false;
										}
									}
									continue;
								}
								// The defender won: the same treatment is applied to the beaten
								// marcher.
								this.generals[defender].victories++;
								if (this.generals[defender].imageIndex >= 6) {
									this.generals[defender].gainExperience();
								}
								int captureChance = 100 - this.generals[this.selectedUnits[i]].loyalty * 10 + 10;
								if (this.generals[this.selectedUnits[i]].isLord) {
									this.eliminateOwner(this.generals[this.selectedUnits[i]].faction, this.generals[defender].faction);
								}
								int captured = 0;
								if (randomInt(100) < captureChance) {
									captured = 1;
								}
								if (this.generals[this.selectedUnits[i]].imageIndex < 6) {
									this.generals[this.selectedUnits[i]].recoveryTurns = 3;
									for (int k = 0; k < 100; k++) {
										if (this.generals[k].skill == 17) {
											this.generals[this.selectedUnits[i]].recoveryTurns--;
											break;
										}
									}
									if (this.generals[defender].faction == 14) {
										this.generals[this.selectedUnits[i]].faction = 0;
										this.generals[this.selectedUnits[i]].joinOrders[0] = 99;
										this.generals[this.selectedUnits[i]].joinOrders[2] = this.generals[defender].townIndex;
										this.generals[this.selectedUnits[i]].recoveryTurns = 0;
										captured = 0;
									}
									this.generals[this.selectedUnits[i]].townIndex = -1;
								} else {
									this.generals[this.selectedUnits[i]].inPlay = false;
									this.generals[this.selectedUnits[i]].selected = false;
									this.generals[this.selectedUnits[i]].townIndex = -1;
									captured = 0;
								}
								if (captured != 0) {
									this.generals[this.selectedUnits[i]].faction = this.generals[defender].faction;
									this.generals[this.selectedUnits[i]].joinOrders[0] = -1;
									this.generals[this.selectedUnits[i]].joinOrders[2] = -1;
									this.generals[this.selectedUnits[i]].recoveryTurns = 3;
								}
								// An attacking lord that loses stops being a lord and returns to
								// baseLoyalty; without capture it leaves play.
								if (this.generals[this.selectedUnits[i]].isLord) {
									this.generals[this.selectedUnits[i]].isLord = false;
									this.generals[this.selectedUnits[i]].loyalty = this.generals[this.selectedUnits[i]].baseLoyalty;
									if (captured == 0) {
										this.generals[this.selectedUnits[i]].inPlay = false;
									}
									// When an attacking lord falls, the whole attack is called
									// off. selectedCount becomes 1 here so that the decrement
									// below leaves it at 0.
									for (int k = 0; k < 4; k++) {
										this.selectedUnits[k] = -1;
										this.selectedCount = 1;
									}
								}
								this.selectedUnits[i] = -1;
								this.selectedCount--;
								i = 0;
								j = 0;
							}
						}
					}
					// Surviving marchers occupy the target, are marked moved, and the town's
					// morale is halved with its rank recomputed.
					int anyLeft = 0;
					for (int i = 0; i < 4; i++) {
						if (this.selectedUnits[i] != -1) {
							anyLeft = 1;
						}
					}
					if (anyLeft != 0) {
						for (int i = 0; i < 4; i++) {
							if (this.selectedUnits[i] != -1) {
								this.towns[this.activeUnit].addUnit(this.generals[this.selectedUnits[i]]);
								this.generals[this.selectedUnits[i]].townIndex = (byte) this.activeUnit;
								this.generals[this.selectedUnits[i]].chosenToMarch = false;
								this.generals[this.selectedUnits[i]].moved = true;
							}
						}
						this.towns[this.activeUnit].morale /= 2;
						if (this.towns[this.activeUnit].morale < 0) {
							this.towns[this.activeUnit].morale = 0;
						}
						this.towns[this.activeUnit].rank = 1;
						for (int i = 0; i < 10; i++) {
							if (this.towns[this.activeUnit].morale > i * 100) {
								this.towns[this.activeUnit].rank = (byte) (i + 1);
							}
						}
					}
					// A defeatedFaction of -1 means no dialog is shown.
					if (this.defeatedFaction != -1) {
						this.message = this.lordNames[this.defeatedFaction];
						this.dialogMode = 2;
						this.dialogTimer = 0;
						this.clearScreenEachFrame = false;
					}
					// The scan carries on with the next town on the next frame.
					this.state = 0;
					this.animFrame = 0;
					updateTownOwners();
					animFrame = 0;
					return;
				}
			case 7:
				// checkDuelEnd and exchangeStrikes set paintBattle's state numbers 0 and 1, which
				// are mapped here to 10 and 11.
				checkDuelEnd();
				if (state == 0) {
					state = 10;
					return;
				}
				if (state == 1) {
					state = 11;
					return;
				}
				break;
			case 10:
				exchangeStrikes();
				if (state == 1) {
					state = 11;
					return;
				}
				break;
			case 11:
				// Fire after the knockout animation has reached frame 26 moves to state 12, which
				// decides what happens to the loser.
				if (MainCanvas.isFireHeld() && animFrame >= 26) {
					reelStopped[0] = false;
					reelStopped[1] = false;
					animFrame = 0;
					state = 12;
					drawPhase(3);
					MainCanvas.clearKeys();
					return;
				}
				break;
			case 12:
				// A beaten soldier entry (imageIndex 6 or more) on side 0 leaves play with no
				// roll. finishDuel then either starts the next pair (state 6, mapped to 16) or
				// ends the battle (phase 4, turned back into 5 so the scan goes on).
				if (leftSideLost && generals[duelists[0]].imageIndex >= 6) {
					generals[duelists[0]].inPlay = false;
					generals[duelists[0]].selected = false;
					generals[duelists[0]].townIndex = -1;
					finishDuel();
					if (phase == 4) {
						phase = 5;
						return;
					}
					if (state == 6) {
						state = 16;
						drawPhase(0);
						return;
					}
					break;
				}
				// A beaten soldier entry on side 1 also leaves play and is removed from the
				// player's town before finishDuel.
				if (!leftSideLost && generals[duelists[1]].imageIndex >= 6) {
					generals[duelists[1]].inPlay = false;
					generals[duelists[1]].selected = false;
					generals[duelists[1]].townIndex = -1;
					for (int i = 0; i < 4; i++) {
						if (towns[activeUnit].getUnitId(i) == duelists[1]) {
							towns[activeUnit].removeUnit(i);
							break;
						}
					}
					finishDuel();
					if (phase == 4) {
						phase = 5;
						return;
					}
					if (state == 6) {
						state = 16;
						drawPhase(0);
						return;
					}
					break;
				}
				// If side 0's lord falls while it is the only rival lord left in play, its faction
				// is eliminated and the campaign goes to ending state 1.
				if (leftSideLost && generals[duelists[0]].isLord) {
					if (countRivalLords() == 1) {
						phase = 4;
						state = 0;
						eliminateOwner(generals[duelists[0]].faction, generals[duelists[1]].faction);
						killCount++;
						phase = 7;
						state = 1;
						counter = -1;
						images = null;
						MainCanvas.collectGarbage();
						images = null;
						images = new Image[50];
						loadImage((byte) 8);
						background.tileset = images[8];
						generalHistory = null;
						townHistory = null;
						MainCanvas.collectGarbage();
						MainCanvas.clearKeys();
						return;
					}
					state = 13;
					shuffleRolls();
					return;
				}
				// Side 1 is the player's town, so its lord falling eliminates the player's
				// faction; the mode-2 announcement then opens the game-over ending.
				if (!leftSideLost && generals[duelists[1]].isLord) {
					eliminateOwner(generals[duelists[1]].faction, generals[duelists[0]].faction);
					phase = 4;
					state = 0;
					message = lordNames[defeatedFaction];
					dialogMode = 2;
					dialogTimer = 0;
					clearScreenEachFrame = false;
					MainCanvas.clearKeys();
					return;
				}
				// Any other beaten hero goes to the capture roll on reel 0.
				state = 13;
				shuffleRolls();
				return;
			case 13:
				// resolveAttack signals that the roll is done by setting state 4, which is mapped
				// to 14.
				resolveAttack();
				if (state == 4) {
					state = 14;
					return;
				}
				break;
			case 14:
				// captureOutcome 0 moves on to state 15. Values 1..6 choose the message shown, and
				// the value is always reset afterwards.
				if (captureOutcome == 0) {
					reelStopped[0] = false;
					state = 15;
				}
				switch (captureOutcome) {
					case 1:
						message = "\u654c\u4eba\u7684\u5c06\u519b\u6293\u5230\u4e86\uff01@\u7ed9\u6211\u65a9\uff01@";
						break;
					case 2:
						message = "\u7ed9\u9003\u6389\u4e86\u554a\u2026@\u7a77\u5bc7\u83ab\u8ffd@";
						break;
					case 3:
						message = "\u770b\u6211\u4eec\u5c06\u6765\u7684\u8868\u73b0\uff01@";
						break;
					case 4:
						message = "\u5fe0\u81e3\u4e0d\u4e8b\u4e8c\u4e3b\uff01@";
						break;
					case 5:
						message = "\u867d\u7136\u8981\u53d7\u8fb1@\u4f46\u53ef\u4ee5\u6d3b\u4e0b\u6765\u554a\u2026@";
						break;
					case 6:
						message = "\u8fd9\u6b21\u5c31\u5bc4\u4e0b@\u4f60\u7684\u5934\u9885\uff01@";
						break;
					default:
						break;
				}
				if (message != null) {
					clearScreenEachFrame = false;
					dialogTimer = 0;
					dialogMode = 0;
				}
				captureOutcome = 0;
				return;
			case 15:
				// finishDuel sets phase 4 when the battle ends; it is turned back into 5 so the
				// enemy scan continues.
				finishDuel();
				if (phase == 4) {
					phase = 5;
					return;
				}
				if (state == 6) {
					state = 16;
					drawPhase(0);
				}
				break;
			default:
				break;
		}
	}

    // Places the faction's idle generals into squads and fills remaining squad slots with soldiers
    private void updateArmies(int faction) {
        // freeSlots sums townType - 1 over the faction's non-pass towns, giving its soldier
        // capacity. soldierCount counts soldier entries already garrisoned, and homeIndex is the
        // last owned town with a lord.
        int freeSlots = 0;
        int soldierCount = 0;
        int homeIndex = -1;
        for (int s = 0; s < towns.length; s++) {
            if (towns[s].ownerFaction == faction) {
                if (towns[s].townType != 0) {
                    freeSlots += towns[s].townType - 1;
                }
                if (towns[s].unitCount > 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[s].getUnitId(slot) != -1 && towns[s].getUnit(slot).imageIndex >= 6) {
                            soldierCount++;
                        }
                    }
                }
                if (towns[s].hasLord) {
                    homeIndex = s;
                }
            }
        }
        // The returned and joined lists are rebuilt on every call, so they always describe the
        // faction processed most recently.
        for (int s = 0; s < 42; s++) {
            for (int slot = 0; slot < 3; slot++) {
                returnedGenerals[s][slot] = -1;
                joinedGenerals[s][slot] = -1;
            }
        }
        // Only heroes (imageIndex below 6) that are in play and belong to the faction are placed
        // here.
        for (int t = 0; t < generals.length; t++) {
            if (generals[t].inPlay && generals[t].faction == faction && generals[t].imageIndex < 6) {
                // recoveryTurns is a waiting counter. resolveAttack sets it to 3 (or 2) after a defeat,
                // and each call here lowers it by one. The general is placed only once it reaches
                // 0 and has no army.
                if (generals[t].recoveryTurns > 0) {
                    generals[t].recoveryTurns--;
                }
                if (generals[t].townIndex == -1 && generals[t].recoveryTurns == 0) {
                    // First choice is the home town, if it is a city with at most 3 units.
                    if (towns[homeIndex].townType != 0 && towns[homeIndex].unitCount <= 3) {
                        generals[t].townIndex = (byte) towns[homeIndex].townId;
                        towns[homeIndex].addUnit(generals[t]);
                        for (int slot = 0; slot < 3; slot++) {
                            if (returnedGenerals[generals[t].townIndex][slot] == -1) {
                                returnedGenerals[generals[t].townIndex][slot] = (short) t;
                                break;
                            }
                        }
                        continue;
                    }
                    // otherwise join the nearest squad of the faction that still has room
                    int target = -1;
                    // Otherwise the nearest room by array index is found on each side of the home
                    // town; the distance is an index difference and a tie goes to the lower index.
                    // Example: home 10 with candidates 13 and 8 gives 3 >= 2, so town 8.
                    int after = -1;
                    int before = -1;
                    for (int s = homeIndex + 1; s < towns.length; s++) {
                        if (towns[s].ownerFaction == faction && towns[s].townType != 0 && towns[s].unitCount <= 3) {
                            after = s;
                            break;
                        }
                    }
                    for (int s = homeIndex - 1; s >= 0; s--) {
                        if (towns[s].ownerFaction == faction && towns[s].townType != 0 && towns[s].unitCount <= 3) {
                            before = s;
                            break;
                        }
                    }
                    if (after == -1 && before != -1) {
                        target = before;
                    } else if (after != -1 && before == -1) {
                        target = after;
                    } else if (after - homeIndex >= homeIndex - before) {
                        target = before;
                    } else if (after - homeIndex < homeIndex - before) {
                        target = after;
                    }
                    // With no room anywhere, the general stays out and is tried again on the next
                    // call.
                    if (target != -1) {
                        generals[t].townIndex = (byte) towns[target].townId;
                        towns[target].addUnit(generals[t]);
                        for (int slot = 0; slot < 3; slot++) {
                            if (returnedGenerals[generals[t].townIndex][slot] == -1) {
                                returnedGenerals[generals[t].townIndex][slot] = (short) t;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // joinOrders holds the earliest cycle, the minimum town rank and the town. The general
        // joins that town's owner once cycle + 1 reaches the first and the town's rank reaches the
        // second; the marker 99 instead gives a 30 percent chance per call.
        for (int t = 0; t < generals.length; t++) {
            if (generals[t].joinOrders[0] != -1 && generals[t].inPlay && generals[t].joinOrders[2] != -1 && towns[generals[t].joinOrders[2]].ownerFaction == faction) {
                if (generals[t].joinOrders[0] <= cycle + 1 && generals[t].joinOrders[1] <= towns[generals[t].joinOrders[2]].rank) {
                    if (towns[generals[t].joinOrders[2]].unitCount <= 3) {
                        generals[t].townIndex = generals[t].joinOrders[2];
                        generals[t].faction = (byte) faction;
                        towns[generals[t].townIndex].addUnit(generals[t]);
                        // Clearing joinOrders[0] and joinOrders[2] makes the join happen only once.
                        generals[t].joinOrders[0] = -1;
                        generals[t].joinOrders[2] = -1;
                        for (int slot = 0; slot < 3; slot++) {
                            if (joinedGenerals[generals[t].townIndex][slot] == -1) {
                                joinedGenerals[generals[t].townIndex][slot] = (short) t;
                                break;
                            }
                        }
                    }
                } else if (generals[t].joinOrders[0] == 99 && towns[generals[t].joinOrders[2]].unitCount <= 3 && randomInt(100) < 30) {
                    generals[t].townIndex = generals[t].joinOrders[2];
                    generals[t].faction = (byte) faction;
                    towns[generals[t].townIndex].addUnit(generals[t]);
                    generals[t].joinOrders[0] = -1;
                    generals[t].joinOrders[2] = -1;
                    for (int slot = 0; slot < 3; slot++) {
                        if (joinedGenerals[generals[t].townIndex][slot] == -1) {
                            joinedGenerals[generals[t].townIndex][slot] = (short) t;
                            break;
                        }
                    }
                }
            }
        }
        // Soldiers are recruited only while capacity exceeds the soldiers already garrisoned. Each
        // owned town with room and fewer than townType - 1 soldiers takes unused entries from
        // index 100 with fixed stats, so a town of type 3 holds up to 2 soldiers.
        if (freeSlots > soldierCount) {
            for (int s = 0; s < towns.length; s++) {
                if (towns[s].ownerFaction == faction && towns[s].unitCount < 4) {
                    int squadSoldiers = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[s].getUnitId(slot) != -1 && towns[s].getUnit(slot).imageIndex >= 6) {
                            squadSoldiers++;
                        }
                    }
                    if (towns[s].townType - 1 > squadSoldiers && freeSlots > soldierCount) {
                        // entries from 100 on are reserved for generic soldier units
                        for (int t = 100; t < generals.length; t++) {
                            if (!generals[t].inPlay) {
                                generals[t].inPlay = true;
                                generals[t].faction = (byte) faction;
                                generals[t].level = 1;
                                generals[t].experience = 0;
                                generals[t].attackStat = 6;
                                generals[t].defenseStat = 1;
                                generals[t].loyalty = 1;
                                generals[t].skill = 0;
                                generals[t].imageIndex = 6;
                                generals[t].unitName = "\u90e8\u961f";
                                generals[t].townIndex = (byte) s;
                                towns[s].addUnit(generals[t]);
                                squadSoldiers++;
                                soldierCount++;
                            }
                            // Filling stops once the town reaches its soldier quota, is full, or
                            // the faction's capacity is used up.
                            if (towns[s].townType - 1 == squadSoldiers || towns[s].unitCount == 4 || freeSlots == soldierCount) {
                                break;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Paints and advances a duel started by the player's march (phase 6). The first switch draws
     * the state's scene and the second handles input, so a state changed by the first switch is
     * handled in the same frame.
     */
    private void paintBattle(Graphics graphics) {
        CreditsScreen.track = 1;
        switch (state) {
            case 0:
            case 7:
                paintField(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 176, 176, 50);
                drawLeftBar(graphics, 0, 38, generals[duelists[0]].hitPoints);
                drawRightBar(graphics, 96, 38, generals[duelists[1]].hitPoints);
                break;
            case 1:
                paintField(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 176, 176, 50);
                // Knockout animation, as in drawBattle's state 11, held at frame 26 until the
                // second switch sees fire.
                if (animFrame < 6) {
                    if (leftSideLost) {
                        drawImagePart(graphics, (byte) 6, 40 - animFrame * (animFrame / 2 == 2 ? 8 : 15), 90 + animFrame * 15, 94 + animFrame * 29, 29,
                                animFrame == 2 ? 19 : 29, 29);
                    } else {
                        drawImagePart(graphics, (byte) 6, 107 + animFrame * 15, 90 + animFrame * 15, 94 + animFrame * 29, 0, animFrame / 2 == 2 ? 19 : 29, 29);
                    }
                    animFrame++;
                    break;
                }
                if (animFrame < 10) {
                    if (leftSideLost) {
                        // Frames 6 to 9 shake the portrait with offset pairs from offsets. Shift
                        // binds looser than minus, so frame 8 gives (4 - 3) << 1 = 2 and reads
                        // offsets[2] and offsets[3].
                        drawGeneral(graphics, 0, generals[duelists[0]].id, 45 - offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                    } else {
                        drawGeneral(graphics, 1, generals[duelists[1]].id, 131 + offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                    }
                    animFrame++;
                    break;
                }
                if (animFrame <= 26) {
                    if (leftSideLost) {
                        drawImagePart(graphics, (byte) 6, 62, 53, 0, 0, 52, 50);
                    } else {
                        drawImagePart(graphics, (byte) 6, 71, 51, 56, 0, 34, 54);
                    }
                    if (animFrame < 26) {
                        animFrame++;
                    }
                }
                break;
            case 2:
                // State 2 shows only the background buffer.
                MainCanvas.drawImageClipped(0, 0, 176, 176, 0, 0, background.buffer, graphics);
                break;
            case 3:
                paintRoll(graphics);
                break;
            case 4:
                paintRoll(graphics);
                break;
            case 6:
                {
                    // Bar-fill intro; when both sides are full, state 0 starts the first round in
                    // this same frame and drawPhase(1) paints the bars in for good.
                    MainCanvas.drawImageClipped(0, 0, background.viewWidth, background.viewHeight, 0, 0, background.buffer, graphics);
                    int finished = 1;
                    // One bar per point of attackStat plus bonusLevel fills per frame. Effect icons start
                    // at frame attackStat and cover up to 8 codes.
                    int leftBars = generals[duelists[0]].attackStat + generals[duelists[0]].bonusLevel;
                    for (int bar = 0; bar < leftBars; bar++) {
                        if (animFrame > bar) {
                            drawImagePart(graphics, (byte) 0, 6 + (bar << 2), 162, 114, 36, 4, 10);
                        }
                        if (animFrame >= generals[duelists[0]].attackStat && animFrame - generals[duelists[0]].attackStat < 8 && effectCodes[0][animFrame - generals[duelists[0]].attackStat] != 0) {
                            drawImagePart(graphics, (byte) 0, 20 + (animFrame - generals[duelists[0]].attackStat) * 14, 129,
                                    (effectCodes[0][animFrame - generals[duelists[0]].attackStat] - 1) % 15 * 12, 72 + (effectCodes[0][animFrame - generals[duelists[0]].attackStat] - 1) / 15 * 12,
                                    12, 12);
                        }
                    }
                    if (animFrame < leftBars) {
                        finished = 0;
                    }
                    int rightBars = generals[duelists[1]].attackStat + generals[duelists[1]].bonusLevel;
                    for (int bar = 0; bar < rightBars; bar++) {
                        if (animFrame > bar) {
                            drawImagePart(graphics, (byte) 0, 170 - (bar << 2), 162, 114, 36, 4, 10);
                        }
                        if (animFrame >= generals[duelists[1]].attackStat && animFrame - generals[duelists[1]].attackStat < 8 && effectCodes[1][animFrame - generals[duelists[1]].attackStat] != 0) {
                            drawImagePart(graphics, (byte) 0, 142 - (animFrame - generals[duelists[1]].attackStat) * 14, 129,
                                    (effectCodes[1][animFrame - generals[duelists[1]].attackStat] - 1) % 15 * 12, 72 + (effectCodes[1][animFrame - generals[duelists[1]].attackStat] - 1) / 15 * 12,
                                    12, 12);
                        }
                    }
                    if (animFrame < rightBars) {
                        finished = 0;
                    }
                    animFrame++;
                    if (finished != 0) {
                        state = 0;
                        drawPhase(1);
                    }
                    break;
                }
            default:
                break;
        }
        // Input and transitions for the state reached after drawing.
        switch (state) {
            case 0:
                // Round in progress: fire strikes for side 1, the player's general, and side 0
                // answers by itself once countdown runs out.
                this.exchangeStrikes();
                return;
            case 1:
                // keyDelayFrames must have run out and is set again to 2, so one press is not also
                // taken by the next state.
                if (this.animFrame >= 26 && MainCanvas.isFireHeld() && MainCanvas.keyDelayFrames < 0) {
                    MainCanvas.keyDelayFrames = 2;
                    MainCanvas.clearKeys();
                    // A beaten soldier entry on side 0 leaves play, is removed from the contested
                    // town, and finishDuel moves on.
                    if (this.leftSideLost && this.generals[this.duelists[0]].imageIndex >= 6) {
                        this.generals[this.duelists[0]].inPlay = false;
                        this.generals[this.duelists[0]].selected = false;
                        this.generals[this.duelists[0]].townIndex = -1;
                        for (int slot = 0; slot < 4; slot++) {
                            if (this.towns[this.activeUnit].getUnitId(slot) == this.duelists[0]) {
                                this.towns[this.activeUnit].removeUnit(slot);
                                break;
                            }
                        }
                        this.finishDuel();
                        return;
                    }
                    // A beaten soldier entry on side 1 leaves play; break falls through to
                    // finishDuel after the switch.
                    if (!this.leftSideLost && this.generals[this.duelists[1]].imageIndex >= 6) {
                        this.generals[this.duelists[1]].inPlay = false;
                        this.generals[this.duelists[1]].selected = false;
                        this.generals[this.duelists[1]].townIndex = -1;
                        break;
                    }
                    // Side 0's lord falls while it is the last rival lord: the town is emptied by
                    // four removeUnit(0) calls, eliminateOwner hands over the faction, the
                    // player's lineup moves in, and the game goes to ending state 1.
                    if (this.leftSideLost && this.generals[this.duelists[0]].isLord) {
                        if (this.countRivalLords() == 1) {
                            for (int slot = 0; slot < 4; slot++) {
                                this.towns[this.activeUnit].removeUnit(0);
                            }
                            this.eliminateOwner(this.generals[this.duelists[0]].faction, this.generals[this.duelists[1]].faction);
                            for (int slot = 0; slot < 4; slot++) {
                                if (this.duelLineups[1][slot] != -1) {
                                    this.towns[this.activeUnit].addUnit(this.generals[this.duelLineups[1][slot]]);
                                    this.generals[this.duelLineups[1][slot]].townIndex = (byte) this.activeUnit;
                                }
                            }
                            // the captured squad loses half of its experience and its level is recomputed
                            this.towns[this.activeUnit].morale /= 2;
                            if (this.towns[this.activeUnit].morale < 0) {
                                this.towns[this.activeUnit].morale = 0;
                            }
                            this.towns[this.activeUnit].rank = 1;
                            for (int step = 0; step < 10; step++) {
                                if (this.towns[this.activeUnit].morale > step * 100) {
                                    this.towns[this.activeUnit].rank = (byte) (step + 1);
                                }
                            }
                            this.phase = 4;
                            this.state = 0;
                            this.killCount++;
                            this.phase = 7;
                            this.state = 1;
                            this.setSoftKeys((byte) -1, (byte) -1);
                            this.counter = -1;
                            this.images = null;
                            MainCanvas.collectGarbage();
                            this.images = new Image[50];
                            this.loadImage((byte) 8);
                            this.background.tileset = this.images[8];
                            this.generalHistory = null;
                            this.townHistory = null;
                            return;
                        }
                        // Otherwise the beaten lord goes to the capture roll, with 6 frames of key
                        // delay so the same press does not stop the reel.
                        this.state = 3;
                        this.shuffleRolls();
                        this.drawPhase(3);
                        MainCanvas.clearKeys();
                        MainCanvas.keyDelayFrames = 6;
                        return;
                    }
                    // Side 1's lord is the player's, so eliminating its faction makes the mode-2
                    // announcement open the game-over ending.
                    if (!this.leftSideLost && this.generals[this.duelists[1]].isLord) {
                        this.eliminateOwner(this.generals[this.duelists[1]].faction, this.generals[this.duelists[0]].faction);
                        this.phase = 4;
                        this.state = 0;
                        this.images = null;
                        this.images = new Image[50];
                        MainCanvas.collectGarbage();
                        this.loadImage((byte) 8);
                        this.background.tileset = this.images[8];
                        this.setSoftKeys((byte) 4, (byte) 3);
                        this.message = this.lordNames[this.defeatedFaction];
                        this.dialogMode = 2;
                        this.dialogTimer = 0;
                        this.clearScreenEachFrame = false;
                        return;
                    }
                    // Any other beaten hero goes to the capture roll screen prepared by
                    // drawPhase(3).
                    this.state = 3;
                    this.shuffleRolls();
                    this.drawPhase(3);
                    MainCanvas.clearKeys();
                    MainCanvas.keyDelayFrames = 6;
                    return;
                }
                return;
            case 2:
                return;
            // resolveAttack needs fire twice and sets state 4 when the roll is settled.
            case 3:
                this.resolveAttack();
                return;
            case 4:
                // captureOutcome 0 means the outcome message was already issued, so the next frame moves
                // on to state 5, which ends the battle.
                if (this.captureOutcome == 0) {
                    this.reelStopped[0] = false;
                    this.state = 5;
                }
                // captureOutcome is the outcome code from resolveAttack: 1 to 3 for side 0's general, 4
                // to 6 for side 1's.
                switch (this.captureOutcome) {
                    case 1:
                        this.message = "\u654c\u4eba\u7684\u5c06\u519b\u6293\u5230\u4e86\uff01@\u7ed9\u6211\u65a9\uff01@";
                        break;
                    case 2:
                        this.message = "\u7ed9\u9003\u6389\u4e86\u554a\u2026@\u7a77\u5bc7\u83ab\u8ffd@";
                        break;
                    case 3:
                        this.message = "\u770b\u6211\u4eec\u5c06\u6765\u7684\u8868\u73b0\uff01@";
                        break;
                    case 4:
                        this.message = "\u5fe0\u81e3\u4e0d\u4e8b\u4e8c\u4e3b\uff01@";
                        break;
                    case 5:
                        this.message = "\u867d\u7136\u8981\u53d7\u8fb1@\u4f46\u53ef\u4ee5\u6d3b\u4e0b\u6765\u554a\u2026@";
                        break;
                    case 6:
                        this.message = "\u8fd9\u6b21\u5c31\u5bc4\u4e0b@\u4f60\u7684\u5934\u9885\uff01@";
                        break;
                    default:
                        break;
                }
                if (this.message != null) {
                    this.clearScreenEachFrame = false;
                    this.dialogTimer = 0;
                    this.dialogMode = 0;
                }
                this.captureOutcome = 0;
                return;
            // State 5 and the side-1 soldier branch above both end at finishDuel below.
            case 5:
                break;
            case 7:
                this.checkDuelEnd();
                return;
            default:
                return;
        }
        this.finishDuel();
    }

    /**
     * Draws reel 0 for the capture roll. Each value is shown plus 1, so a stored 0 reads 1 and 9
     * reads 10, which uses the second glyph row.
     */
    private void paintRoll(Graphics graphics) {
        MainCanvas.drawImageClipped(0, 0, background.viewWidth, background.viewHeight, 0, 0, background.buffer, graphics);
        if (buffer == null) {
            // The strip buffer is created once and shared with drawDuelReel.
            this.buffer = Image.createImage(68, 18);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        // The strip background is copied from image 0 before the four numbers are drawn over it.
        this.drawImagePart(this.bufferGraphics, (byte) 0, 0, 0, 10, 45, 68, 18);
        for (int i = 0; i < 4; i++) {
            int digit;
            int style = (digit = this.reelDigits[0][(i + this.reelOffset[0]) % 10] + 1) > 9 ? 0 : 1;
            // The scroll moves 30 / reelFramesPerStep pixels per frame, which with reelFramesPerStep 4 is 7
            // pixels by integer division.
            this.drawNumber(this.bufferGraphics, digit, 14 + i * 30 - this.reelFrame[0] * (30 / this.reelFramesPerStep) - 12, 10, style);
        }
        graphics.drawImage(this.buffer, 10, 148, 20);
        this.reelFrame[0]++;
        // While spinning, the strip advances one digit after reelFramesPerStep frames, wrapping 9 to 0.
        // Once stopped, the sub-frame count is pinned at reelFramesPerStep, which resolveAttack waits
        // for.
        if (this.reelFrame[0] > this.reelFramesPerStep - 1) {
            if (!this.reelStopped[0]) {
                this.reelFrame[0] = 0;
                this.reelOffset[0]++;
                if (this.reelOffset[0] > 9) {
                    this.reelOffset[0] = 0;
                    return;
                }
            } else {
                this.reelFrame[0] = this.reelFramesPerStep;
            }
        }
    }

    // Decides the fate of the defeated general from the stopped roll
    private void resolveAttack() {
        // Needs two presses. The first stops the reel and settles the loser's fate from the third
        // visible value (nextRollPlayer); a later press, once the reel has come to rest, moves to
        // state 4 for the outcome message.
        if (MainCanvas.isFireHeld()) {
            if (!reelStopped[0]) {
                reelStopped[0] = true;
                // leftSideLost means side 0's general is the one rolled for, with
                // leftFateThresholds; otherwise side 1's general is rolled for with
                // rightFateThresholds.
                if (leftSideLost) {
                    int roll = nextRollPlayer();
                    // loyalty is read before a lord's loyalty is restored below, so the
                    // thresholds use the value it fought with.
                    byte loyalty = generals[duelists[0]].loyalty;
                    // A beaten lord's faction is eliminated first. The general then stops being a
                    // lord, returns to baseLoyalty, and side 0's lineup is emptied so no further
                    // duel follows.
                    if (generals[duelists[0]].isLord) {
                        eliminateOwner(generals[duelists[0]].faction, generals[duelists[1]].faction);
                        generals[duelists[0]].isLord = false;
                        generals[duelists[0]].loyalty = generals[duelists[0]].baseLoyalty;
                        for (int i = 0; i < 4; i++) {
                            duelLineups[0][i] = -1;
                        }
                    }
                    // The beaten general loses its town and waits 3 turns, or 2 if any of the
                    // first 100 generals has skill 17.
                    generals[duelists[0]].townIndex = -1;
                    generals[duelists[0]].recoveryTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (generals[i].skill == 17) {
                            generals[duelists[0]].recoveryTurns--;
                            break;
                        }
                    }
                    // A pending 99 join marker is dropped so the general does not come back by
                    // that route.
                    if (generals[duelists[0]].joinOrders[0] == 99) {
                        generals[duelists[0]].joinOrders[0] = -1;
                        generals[duelists[0]].joinOrders[2] = -1;
                    }
                    // leftFateThresholds holds two thresholds per loyalty. Below the first the
                    // general dies, below the second it escapes, and otherwise it takes side 1's
                    // faction. Loyalty 2 reads leftFateThresholds[4] and leftFateThresholds[5].
                    if (roll < leftFateThresholds[loyalty << 1]) {
                        generals[duelists[0]].inPlay = false;
                        generals[duelists[0]].recoveryTurns = 0;
                        captureOutcome = 1;
                    } else if (roll < leftFateThresholds[(loyalty << 1) + 1]) {
                        captureOutcome = 2;
                        // Escapees of faction 14 are parked with faction 0 and the 99 marker, so
                        // updateArmies may later return them to this squad.
                        if (generals[duelists[0]].faction == 14) {
                            generals[duelists[0]].joinOrders[0] = 99;
                            generals[duelists[0]].joinOrders[2] = (byte) activeUnit;
                            generals[duelists[0]].faction = 0;
                            generals[duelists[0]].recoveryTurns = 0;
                        }
                    } else {
                        generals[duelists[0]].faction = generals[duelists[1]].faction;
                        captureOutcome = 3;
                    }
                    // In mode 1 the player attacked side 0's town, so the beaten defender is also
                    // taken out of that town's slots.
                    if (mode == 1) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[activeUnit].getUnitId(i) == duelists[0]) {
                                towns[activeUnit].removeUnit(i);
                                break;
                            }
                        }
                    }
                } else {
                    generals[duelists[1]].townIndex = -1;
                    generals[duelists[1]].recoveryTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (generals[i].skill == 17) {
                            generals[duelists[1]].recoveryTurns--;
                            break;
                        }
                    }
                    int roll = nextRollPlayer();
                    // Example: loyalty 3 reads 1 and 8, so roll 0 dies, rolls 1 to 7 change sides
                    // and rolls 8 and 9 change nothing.
                    byte loyalty = generals[duelists[1]].loyalty;
                    // Same scheme with rightFateThresholds for side 1: death, joining side 0's
                    // faction, or no change.
                    if (roll < rightFateThresholds[loyalty << 1]) {
                        generals[duelists[1]].inPlay = false;
                        generals[duelists[1]].recoveryTurns = 0;
                        captureOutcome = 4;
                    } else if (roll < rightFateThresholds[(loyalty << 1) + 1]) {
                        generals[duelists[1]].faction = generals[duelists[0]].faction;
                        captureOutcome = 5;
                        if (generals[duelists[0]].faction == 14) {
                            generals[duelists[1]].joinOrders[0] = 99;
                            generals[duelists[1]].joinOrders[2] = (byte) activeUnit;
                            generals[duelists[1]].faction = 0;
                            generals[duelists[1]].recoveryTurns = 0;
                        }
                    } else {
                        captureOutcome = 6;
                    }
                    // In mode 2 side 1 held the player's town, so the beaten general is also taken
                    // out of that town's slots.
                    if (mode == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[activeUnit].getUnitId(i) == duelists[1]) {
                                towns[activeUnit].removeUnit(i);
                                break;
                            }
                        }
                    }
                }
            } else if (reelStopped[0] && reelFrame[0] == reelFramesPerStep) {
                // The second press counts only once paintRoll has pinned reelFrame at
                // reelFramesPerStep, that is after the reel has come to rest.
                state = 4;
                dialogTimer = 0;
            }
            MainCanvas.clearKeys();
        }
    }

    /**
     * Strike value of a side: the ring entry two places after reelOffset, which is slot d = 2 of
     * the four that drawDuelReel shows.
     */
    private int nextRoll(int side) {
        return reelDigits[side][(reelOffset[side] + 2) % 10];
    }

    /**
     * Duel field: prepared background, both reels, then both hit animations.
     */
    private void paintField(Graphics graphics) {
        graphics.drawImage(background.buffer, 0, 0, 20);
        drawDuelReel(graphics, 0);
        drawDuelReel(graphics, 1);
        animateSlide(graphics, 0);
        animateSlide(graphics, 1);
    }

    /**
     * Side 1 strikes on the first press, and side 0 strikes back once countdown reaches 24.
     * reelStopped[] records which side has struck, and state 7 follows once both have struck and both
     * still stand.
     */
    private void exchangeStrikes() {
        // Fire stops side 1's reel once per round, and its current value hits side 0 through
        // calcDamage.
        if (MainCanvas.isFireHeld() && !reelStopped[1]) {
            reelStopped[1] = true;
            animatingLeft = true;
            generals[duelists[0]].hitPoints = calcDamage(generals[duelists[0]].hitPoints, nextRoll(1));
        }
        // countdown runs from 0, set by drawPhase(0) and checkDuelEnd. On the frame after it
        // reaches 24, side 0 strikes back, and -1 then keeps it from striking again. A fallen side
        // 0 skips its strike.
        if (countdown < 24 && generals[duelists[0]].hitPoints != 0) {
            if (countdown != -1) {
                countdown++;
            }
        } else {
            reelStopped[0] = true;
            countdown = -1;
            if (generals[duelists[0]].hitPoints != 0) {
                animatingRight = true;
                generals[duelists[1]].hitPoints = calcDamage(generals[duelists[1]].hitPoints, nextRoll(0));
            }
        }
        // Both still standing: once both reels have struck, state 7 waits for the next round.
        if (generals[duelists[0]].hitPoints != 0 && generals[duelists[1]].hitPoints != 0) {
            if (reelStopped[0] && reelStopped[1]) {
                state = 7;
                setSoftKeys((byte) 3, (byte) -1);
            }
            return;
        }
        // The winner credited is slot 0 of its lineup, which is the same general as duelists for
        // that side.
        if (generals[duelists[0]].hitPoints == 0) {
            leftSideLost = true;
            generals[duelLineups[1][0]].victories++;
            killCount++;
            // gainExperience runs only for winning entries of rank 6 or more.
            if (generals[duelLineups[1][0]].imageIndex >= 6) {
                generals[duelLineups[1][0]].gainExperience();
            }
        } else {
            leftSideLost = false;
            generals[duelLineups[0][0]].victories++;
            if (generals[duelLineups[0][0]].imageIndex >= 6) {
                generals[duelLineups[0][0]].gainExperience();
            }
        }
        // A fall ends the round: state 1 plays the knockout, and the hit animations and soft keys
        // are cleared.
        state = 1;
        reelStopped[1] = true;
        animatingRight = false;
        animatingLeft = false;
        setSoftKeys((byte) -1, (byte) -1);
    }

    // Fills the roll strip with ten distinct random digits
    private void shuffleRolls() {
        // A digit equal to an earlier one steps i back once, so the outer loop draws that position
        // again; the strip ends as a permutation of 0 to 9.
        for (int i = 0; i < 10; i++) {
            reelDigits[0][i] = (byte) randomInt(10);
            for (int j = 0; j < i; j++) {
                if (i != j && reelDigits[0][i] == reelDigits[0][j]) {
                    i--;
                }
            }
        }
        // Only reel 0 is reset; reelFramesPerStep is shared with reel 1.
        reelFramesPerStep = 4;
        reelStopped[0] = false;
        reelFrame[0] = 0;
        reelOffset[0] = 0;
        MainCanvas.clearKeys();
    }

    private int nextRollPlayer() {
        return reelDigits[0][(reelOffset[0] + 2) % 10];
    }

    // Hands the troops of owner ki over to owner sj; sj == 14 disbands the extra troops
    private void eliminateOwner(int ki, int sj)
    {
        // currentTown is the first scenario town ki still owns, or the contested town activeUnit
        // if there is none. It is where ki's heroes wait to rejoin.
        int currentTown = -1;
        for(int i = 0; i < towns.length; i++)
            if(towns[i].inScenario && towns[i].ownerFaction == ki)
            {
                currentTown = i;
                break;
            }

        if(currentTown == -1)
            currentTown = (byte)activeUnit;
        // If the chosen town is a pass, the town after it is tried, then the one before it.
        if(towns[currentTown].townType == 0)
            if(towns[currentTown + 1].townType != 0)
                currentTown++;
            else
            if(towns[currentTown - 1].townType != 0)
                currentTown--;
        // Every general of faction ki is released: soldier entries from index 100 are handled slot
        // by slot, and heroes are parked as unaligned.
        for(int i = 0; i < generals.length; i++)
            if(generals[i].faction == ki)
            {
                // With sj 14, a soldier found in slot d of its town is removed from it and the
                // scan ends; otherwise it leaves play. With any other sj, a soldier found in slot
                // d of activeUnit is removed from it, and each pass that does not find it gives it
                // faction sj.
                if(i >= 100)
                {
                    for(int d = 0; d < 4; d++)
                        if(sj == 14)
                        {
                            if(generals[i].townIndex == -1 || towns[generals[i].townIndex].getUnitId(d) != generals[i].id)
                            {
                                generals[i].inPlay = false;
                                generals[i].faction = -1;
                                generals[i].townIndex = -1;
                            } else
                            {
                                towns[generals[i].townIndex].removeUnit(d);
                                break;
                            }
                        } else
                        if(generals[i].townIndex != -1 && generals[i].townIndex == activeUnit && towns[generals[i].townIndex].getUnitId(d) == generals[i].id)
                        {
                            towns[generals[i].townIndex].removeUnit(d);
                            break;
                        } else
                        {
                            generals[i].faction = (byte)sj;
                        }

                } else
                {
                    // A hero leaves its town's slots. joinOrders[2] records the town it can
                    // rejoin, and the marker 99 lets updateArmies bring it back with a 30 percent
                    // chance per call.
                    if(generals[i].townIndex != -1)
                    {
                        for(int d = 0; d < 4; d++)
                            if(towns[generals[i].townIndex].getUnitId(d) == generals[i].id)
                            {
                                towns[generals[i].townIndex].removeUnit(d);
                                break;
                            }

                        // joinOrders[2] gets the general's own town, or currentTown when that
                        // town is a pass.
                        if(towns[generals[i].townIndex].townType == 0)
                            generals[i].joinOrders[2] = (byte)currentTown;
                        else
                            generals[i].joinOrders[2] = generals[i].townIndex;
                    } else
                    {
                        generals[i].joinOrders[2] = (byte)currentTown;
                    }
                    generals[i].joinOrders[0] = 99;
                    generals[i].townIndex = -1;
                    generals[i].faction = 0;
                }
                // Released generals may act again wherever they end up.
                generals[i].moved = false;
                generals[i].chosenToMarch = false;
            }

        // Town owners are recomputed after the removals, then the faction is recorded for the
        // announcement.
        for(int i = 0; i < towns.length; i++)
            towns[i].updateOwnerFaction();

        defeatedFaction = (byte)ki;
    }

    /**
     * Counts lords still in play outside the player's faction; a return value of 1 means the lord
     * just beaten was the last one. Returns 0 when generals is not loaded.
     */
    private int countRivalLords()
    {
        int count = 0;
        if(generals != null)
        {
            for(int i = 0; i < generals.length; i++)
                if(generals[i].inPlay && generals[i].isLord && generals[i].faction != playerFaction)
                    count++;

            return count;
        }
        return count;
    }

    private void finishDuel()
    {
        // FAfA becomes true when both lineups still hold at least one general.
        boolean FAfA = false;
        // The loser leaves slot 0 of its lineup.
        if(leftSideLost)
            duelLineups[0][0] = -1;
        else
            duelLineups[1][0] = -1;
        // A single pass pulls each following entry one place forward into a gap; with only slot 0
        // empty, the whole lineup moves up by one.
        for(int i = 0; i < 3; i++)
        {
            if(duelLineups[0][i] == -1)
            {
                duelLineups[0][i] = duelLineups[0][i + 1];
                duelLineups[0][i + 1] = -1;
            }
            if(duelLineups[1][i] == -1)
            {
                duelLineups[1][i] = duelLineups[1][i + 1];
                duelLineups[1][i + 1] = -1;
            }
        }

        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                if(duelLineups[0][i] != -1 && duelLineups[1][j] != -1)
                    FAfA = true;

        }

        // Another pair can fight: the next duel begins, and state 6 plays the bar intro over a
        // fresh backdrop.
        if(FAfA)
        {
            beginDuel(duelLineups[0][0], duelLineups[1][0]);
            state = 6;
            drawPhase(0);
            return;
        }
        // The attacker won the last duel: in mode 1 side 0 (the town) was beaten, in mode 2 side 1
        // was. The winning lineup occupies activeUnit, and the town's morale is halved with its
        // rank recomputed.
        if(leftSideLost && mode == 1)
        {
            for(int i = 0; i < 4; i++)
                if(duelLineups[1][i] != -1)
                {
                    towns[activeUnit].addUnit(generals[duelLineups[1][i]]);
                    generals[duelLineups[1][i]].townIndex = (byte)activeUnit;
                }

            towns[activeUnit].morale /= 2;
            if(towns[activeUnit].morale < 0)
                towns[activeUnit].morale = 0;
            towns[activeUnit].rank = 1;
            for(int h = 0; h < 10; h++)
                if(towns[activeUnit].morale > h * 100)
                    towns[activeUnit].rank = (byte)(h + 1);

        } else
        if(!leftSideLost && mode == 2)
        {
            for(int i = 0; i < 4; i++)
                if(duelLineups[0][i] != -1)
                {
                    towns[activeUnit].addUnit(generals[duelLineups[0][i]]);
                    generals[duelLineups[0][i]].townIndex = (byte)activeUnit;
                }

            towns[activeUnit].morale /= 2;
            if(towns[activeUnit].morale < 0)
                towns[activeUnit].morale = 0;
            towns[activeUnit].rank = 1;
            for(int h = 0; h < 10; h++)
                if(towns[activeUnit].morale > h * 100)
                    towns[activeUnit].rank = (byte)(h + 1);

        }
        // Back to the map: phase 4 state 0, the map tileset reloaded from image 8 because
        // drawPhase released it, and the cursor on the contested town. During the enemy turn
        // updateBattle turns phase 4 back into 5.
        phase = 4;
        state = 0;
        updateTownOwners();
        images = null;
        images = new Image[50];
        MainCanvas.collectGarbage();
        loadImage((byte)8);
        background.tileset = images[8];
        cursorTown = activeUnit;
        setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
        setSoftKeys((byte)4, (byte)3);
        // A pending defeat announcement is shown now that the battle is over.
        if(defeatedFaction != -1)
        {
            message = lordNames[defeatedFaction];
            dialogMode = 2;
            dialogTimer = 0;
            clearScreenEachFrame = false;
        }
    }

    // Draws one side's scrolling strip of four numbers into the off-screen buffer
    private void drawDuelReel(Graphics g, int FSi)
    {
        // Creates the same 68 by 18 strip buffer as paintRoll if it does not exist yet.
        if(buffer == null)
        {
            buffer = Image.createImage(68, 18);
            bufferGraphics = buffer.getGraphics();
        }
        drawImagePart(bufferGraphics, (byte)0, 0, 0, 10, 45, 68, 18);
        for(int d = 0; d < 4; d++)
        {
            byte di;
            // reelDigits is a ring of ten, so with reelOffset 8 the four slots show entries 8, 9, 0
            // and 1. Values up to 9 use glyph row 1 and larger ones use row 0.
            int fi = (di = reelDigits[FSi][(d + reelOffset[FSi]) % 10]) <= 9 ? 1 : 0;
            // Side 0 lays its four numbers out right to left and slides them rightward, while side
            // 1 runs left to right and slides leftward. -30 / 4 truncates to -7, matching 30 / 4 =
            // 7.
            if(FSi == 0)
                drawNumber(bufferGraphics, di, 78 + d * -30 + reelFrame[FSi] * (30 / reelFramesPerStep) + -12, 10, fi);
            else
                drawNumber(bufferGraphics, di, 14 + d * 30 + reelFrame[FSi] * (-30 / reelFramesPerStep) + -12, 10, fi);
        }

        // Side 0's strip goes to x 10 and side 1's to x 98, both at y 10.
        int wdi = FSi != 0 ? 98 : 10;
        g.drawImage(buffer, wdi, 10, 20);
        // After reelFramesPerStep frames a running reel moves on one entry, with 9 wrapping to 0. A
        // stopped reel stays pinned at reelFramesPerStep.
        reelFrame[FSi]++;
        if(reelFrame[FSi] > reelFramesPerStep - 1)
            if(!reelStopped[FSi])
            {
                reelFrame[FSi] = 0;
                reelOffset[FSi]++;
                if(reelOffset[FSi] > 9)
                    reelOffset[FSi] = 0;
            } else
            {
                reelFrame[FSi] = reelFramesPerStep;
            }
    }

    /**
     * Draws c from the digit strip in image 7 with 7 by 12 glyphs: one glyph for 0 to 9, two for
     * 10 to 99 with the ones at x + 1 and the tens at x - 8. Example: 14 draws glyph 4 from x 28
     * and glyph 1 from x 7.
     */
    private void drawNumber(Graphics g, int c, int x, int y, int color)
    {
        if(c < 10)
        {
            drawImagePart(g, (byte)7, x + -3, y + -6, c % 10 * 7, 132 + color * 12, 7, 12);
            return;
        } else
        {
            drawImagePart(g, (byte)7, x + 1, y + -6, c % 10 * 7, 132 + color * 12, 7, 12);
            drawImagePart(g, (byte)7, x + -8, y + -6, c / 10 % 10 * 7, 132 + color * 12, 7, 12);
            return;
        }
    }

	/**
	 * Player's map turn (phase 4), with eight states: 0 free cursor, 1 town panel, 2 target
	 * choice, 3 march, 4 in-game menu, 5 start-of-turn army update, 8 and 9 the returned and
	 * joined lists.
	 */
	private void paintByState(Graphics graphics) {
		// The map music is track scenario + 3, so scenario 0 gives 3.
		CreditsScreen.track = this.scenario + 3;
		int panelY;
		int index;
		int count;
		switch (this.state) {
		case 0:
			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawGarrisonPips(graphics, this.animFrame);
			this.drawCursor(graphics);
			// Map keys wait for the key delay, and each move sets 4 frames of delay so a held key
			// steps one town at a time.
			if (MainCanvas.keyDelayFrames < 0) {
				// Map input is ignored while the view is still scrolling
				boolean idle = this.pendingScrollX == 0 && this.pendingScrollY == 0;
				if (idle) {
					if (MainCanvas.isLeft()) {
						// cursorNeighbors is ordered 0 up, 1 right, 2 down, 3 left, with -1
						// meaning no town in that direction.
						if (this.towns[this.cursorTown].cursorNeighbors[3] != -1) {
							this.cursorTown = this.towns[this.cursorTown].cursorNeighbors[3];
							this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
							MainCanvas.keyDelayFrames = 4;
						}
					} else if (MainCanvas.isRight()) {
						if (this.towns[this.cursorTown].cursorNeighbors[1] != -1) {
							this.cursorTown = this.towns[this.cursorTown].cursorNeighbors[1];
							this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
							MainCanvas.keyDelayFrames = 4;
						}
					} else if (MainCanvas.isUp()) {
						if (this.towns[this.cursorTown].cursorNeighbors[0] != -1) {
							this.cursorTown = this.towns[this.cursorTown].cursorNeighbors[0];
							this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
							MainCanvas.keyDelayFrames = 4;
						}
					} else if (MainCanvas.isDown()) {
						if (this.towns[this.cursorTown].cursorNeighbors[2] != -1) {
							this.cursorTown = this.towns[this.cursorTown].cursorNeighbors[2];
							this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
							MainCanvas.keyDelayFrames = 4;
						}
					} else if (MainCanvas.isFireHeld()) {
						// Fire opens the panel for cursorTown with slot 0 highlighted and an empty
						// march list; the left key label appears only for the player's own town.
						this.state = 1;
						this.activeUnit = 0;

						for (index = 0; index < 4; ++index) {
							this.selectedUnits[index] = -1;
						}

						this.selectedCount = 0;
						if (this.playerFaction == this.towns[this.cursorTown].ownerFaction) {
							this.setSoftKeys((byte) 5, (byte) 2);
						} else {
							this.setSoftKeys((byte) -1, (byte) 2);
						}

						MainCanvas.keyDelayFrames = 2;
					} else if (MainCanvas.isRightSoftPressed()) {
						// Ending the turn updates the morale of the player's towns, then phase 5
						// runs the enemy scan with enemyTurnActive set.
						for (index = 0; index < this.towns.length; ++index) {
							if (this.towns[index].ownerFaction == this.playerFaction) {
								this.towns[index].updateMorale();
							}
						}

						this.phase = 5;
						this.state = 0;
						this.enemyTurnActive = true;
						this.setSoftKeys((byte) -1, (byte) -1);
						this.historyCursor = 0;
						this.historyCount = 0;
						MainCanvas.keyDelayFrames = 2;
						MainCanvas.clearKeys();
						this.dialogTimer = 0;
					} else if (MainCanvas.isLeftSoftPressed()) {
						// The left soft key opens the in-game menu with entry 0 highlighted and no
						// action chosen.
						MainCanvas.keyDelayFrames = 2;
						this.state = 4;
						this.menuIndex = 0;
						this.saveSoftKeys();
						this.setSoftKeys((byte) 7, (byte) -1);
						this.menuAction = -1;
					}
				}
			}
			break;
		case 1:
			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawGarrisonPips(graphics, this.animFrame);
			graphics.setColor(0);
			graphics.fillRect(0, 176, 176, 50);
			// The panel moves to the top when the town sits low on the screen
			panelY = 116;
			if (this.towns[this.cursorTown].mapY - this.cameraY > 88) {
				panelY = 0;
			}

			// Panel layout: a 2 by 2 grid of slots, each an 18-pixel icon box plus a 50-pixel name
			// button. Slot s sits at x 70 * (s % 2) and at y panelY + 20 + 20 * (s / 2).
			for (index = 0; index < 2; ++index) {
				this.drawImagePart(graphics, (byte) 7, index * 24, panelY + 2, 0, 18, 24, 18);
				this.drawImagePart(graphics, (byte) 7, 128 + index * 24, panelY + 2, 0, 18, 24, 18);
			}

			for (index = 0; index < 4; ++index) {
				// Name button styles: 3 by default, 2 when chosen to march, and 4 when already
				// moved this turn.
				int style = 3;
				String label = "";
				this.drawButton(graphics, "", 70 * (index % 2), panelY + 20 + 20 * (index / 2), 18, 20, 1);
				this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, 0, 0, 18, 18);
				if (this.towns[this.cursorTown].getUnitId(index) != -1) {
					label = this.towns[this.cursorTown].getUnit(index).unitName;
					if (this.towns[this.cursorTown].getUnit(index).chosenToMarch) {
						style = 2;
					} else if (this.towns[this.cursorTown].getUnit(index).moved) {
						style = 4;
					}

					// The icon box is filled with the colour of the general's faction, then the
					// general's icon is drawn over it.
					graphics.setColor(this.factionColors[this.towns[this.cursorTown].getUnit(index).faction]);
					graphics.fillRect(70 * (index % 2) + 1, panelY + 20 + 20 * (index / 2) + 1, 16, 18);
					if (this.towns[this.cursorTown].getUnit(index).isLord) {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[5], 0, 18, 18);
					} else {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[this.towns[this.cursorTown].getUnit(index).imageIndex], 0, 18, 18);
					}

					// Marks the order in which the general was chosen
					for (int order = 0; order < 4; ++order) {
						// The badge's source x is order * 6, so the first general chosen shows
						// badge 0 and the second badge 1.
						if (this.selectedUnits[order] == this.towns[this.cursorTown].getUnit(index).id) {
							this.drawImagePart(graphics, (byte) 7, 70 * (index % 2) + 12, panelY + 20 + 20 * (index / 2) + 12 + 1, order * 6, 54, 6, 6);
						}
					}
				}

				this.drawButton(graphics, "", 18 + 70 * (index % 2), panelY + 20 + 20 * (index / 2), 50, 20, style);
				this.drawLabel(graphics, label, 18 + 70 * (index % 2) + 25, panelY + 20 + 20 * (index / 2) + 2);
			}

			// The highlight frame (style 5) marks the current slot, but only in the player's own
			// town and only when a slot rather than the march button is highlighted.
			if (this.playerFaction == this.towns[this.cursorTown].ownerFaction && this.activeUnit != 4) {
				this.drawButton(graphics, "", 18 + 70 * (this.activeUnit % 2), panelY + 20 + 20 * (this.activeUnit / 2), 50, 20, 5);
			}

			// With a general chosen, the title row becomes the march bar with one small icon per
			// marcher, 17 pixels apart. The right-hand button becomes the march button, animated
			// while highlighted (activeUnit 4).
			if (this.anyGeneralChosen) {
				this.drawButton(graphics, "", 27, panelY, 40, 20, 0);
				this.drawLabel(graphics, "\u51fa\u51fb", 47, panelY + 2);
				this.drawButton(graphics, "", 67, panelY, 82, 20, 0);
				if (this.activeUnit == 4) {
					this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 7);
					this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 5);
					this.drawImagePart(graphics, (byte) 7, 139, panelY + 20 + 4, 42 + this.animFrame / 4 % 2 * 42, 100, 36, 32);
				} else {
					this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 6);
					this.drawImagePart(graphics, (byte) 7, 139, panelY + 20 + 4, 42, 100, 36, 32);
				}

				count = 0;

				for (index = 0; index < 4; ++index) {
					if (this.selectedUnits[index] != -1) {
						if (this.generals[this.selectedUnits[index]].isLord) {
							this.drawImagePart(graphics, (byte) 7, 76 + count * 17, panelY + 3, marchIconX[5], 40, 12, 16);
						} else {
							this.drawImagePart(graphics, (byte) 7, 76 + count * 17, panelY + 3, marchIconX[this.generals[this.selectedUnits[index]].imageIndex], 40, 12, 16);
						}

						++count;
					}
				}
			} else {
				this.drawButton(graphics, "", 48, panelY, 80, 20, 0);
				this.drawLabel(graphics, this.towns[this.cursorTown].townName, 88, panelY + 2);
				this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 6);
				if (this.playerFaction == this.towns[this.cursorTown].ownerFaction) {
					this.drawImagePart(graphics, (byte) 7, 139, panelY + 20 + 4, 0, 100, 36, 32);
				}
			}

			if (MainCanvas.keyDelayFrames < 0) {
				// Slots 0-3 are the generals, 4 is the march button
				if (MainCanvas.isLeft()) {
					// Left from the march button goes to slot 1, and left from column 0 reaches
					// the march button while a general is chosen.
					if (this.activeUnit == 4) {
						this.activeUnit = 1;
					} else if (this.anyGeneralChosen && (this.activeUnit == 0 || this.activeUnit == 2)) {
						this.activeUnit = 4;
					} else {
						// XOR 1 switches column and XOR 2 switches row in the 2x2 slot grid. For
						// example, slot 1 moves to slot 0 with left or right, and to slot 3 with
						// up or down. From column 0 (left) or column 1 (right), the march button
						// is reached only while anyGeneralChosen.
						this.activeUnit ^= 1;
					}

					MainCanvas.keyDelayFrames = 2;
				} else if (MainCanvas.isRight()) {
					// Right mirrors left: from the march button to slot 0, and from column 1 to
					// the march button while a general is chosen.
					if (this.activeUnit == 4) {
						this.activeUnit = 0;
					} else if (this.anyGeneralChosen && (this.activeUnit == 1 || this.activeUnit == 3)) {
						this.activeUnit = 4;
					} else {
						this.activeUnit ^= 1;
					}

					MainCanvas.keyDelayFrames = 2;
				} else if (MainCanvas.isUp()) {
					// Up and down from the march button go to slots 1 and 3.
					if (this.activeUnit == 4) {
						this.activeUnit = 1;
					} else {
						this.activeUnit ^= 2;
					}

					MainCanvas.keyDelayFrames = 2;
				} else if (MainCanvas.isDown()) {
					if (this.activeUnit == 4) {
						this.activeUnit = 3;
					} else {
						this.activeUnit ^= 2;
					}

					MainCanvas.keyDelayFrames = 2;
				} else if (MainCanvas.isFireHeld()) {
					// Fire acts only in the player's own town. On a slot it toggles the general: a
					// chosen one is taken off selectedUnits, and an unmoved one is appended at
					// selectedCount.
					if (this.playerFaction == this.towns[this.cursorTown].ownerFaction) {
						if (this.activeUnit != 4) {
							if (this.towns[this.cursorTown].getUnitId(this.activeUnit) != -1) {
								if (this.towns[this.cursorTown].getUnit(this.activeUnit).chosenToMarch) {
									this.towns[this.cursorTown].getUnit(this.activeUnit).chosenToMarch = false;

									// The matching id is cleared and each gap pulls the next entry
									// down in the same pass, so [5, 9, 12, -1] with 9 removed
									// becomes [5, 12, -1, -1].
									for (index = 0; index < 4; ++index) {
										if (this.towns[this.cursorTown].getUnit(this.activeUnit).id == this.selectedUnits[index]) {
											this.selectedUnits[index] = -1;
											--this.selectedCount;
										}

										if (index != 3 && this.selectedUnits[index] == -1 && this.selectedUnits[index + 1] != -1) {
											this.selectedUnits[index] = this.selectedUnits[index + 1];
											this.selectedUnits[index + 1] = -1;
										}
									}
								} else if (!this.towns[this.cursorTown].getUnit(this.activeUnit).moved) {
									this.towns[this.cursorTown].getUnit(this.activeUnit).chosenToMarch = true;
									this.selectedUnits[this.selectedCount] = this.towns[this.cursorTown].getUnit(this.activeUnit).id;
									++this.selectedCount;
								}
							}

							this.anyGeneralChosen = false;

							// anyGeneralChosen is recomputed from the town's own flags, so the march button
							// appears only while at least one general here is chosen.
							for (index = 0; index < 4; ++index) {
								if (this.towns[this.cursorTown].getUnitId(index) != -1 && this.towns[this.cursorTown].getUnit(index).chosenToMarch) {
									this.anyGeneralChosen = true;
								}
							}
						} else {
							// Fire on the march button moves to target choice. activeUnit now
							// holds a town index, starting at the source itself, so firing without
							// picking a direction does nothing.
							this.state = 2;
							this.activeUnit = this.cursorTown;
							this.setSoftKeys((byte) -1, (byte) 2);
							this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
						}
					}

					MainCanvas.keyDelayFrames = 2;
				} else if (MainCanvas.isLeftSoftPressed()) {
					// The left soft key opens the stats box for the highlighted general of the
					// player's own town.
					if (this.playerFaction == this.towns[this.cursorTown].ownerFaction && this.activeUnit != 4 && this.towns[this.cursorTown].getUnitId(this.activeUnit) != -1) {
						this.cursor = this.towns[this.cursorTown].getUnit(this.activeUnit).id;
						MainCanvas.keyDelayFrames = 2;
						this.showGeneralInfo = true;
						this.saveSoftKeys();
						this.setSoftKeys((byte) -1, (byte) 2);
						this.clearScreenEachFrame = false;
					}
				} else if (MainCanvas.isRightSoftPressed()) {
					// The right soft key cancels: every chosen mark in this town and the whole
					// march list are cleared, and the cursor returns to the map.
					for (index = 0; index < 4; ++index) {
						if (this.towns[this.cursorTown].getUnitId(index) != -1 && this.towns[this.cursorTown].getUnit(index).chosenToMarch) {
							this.towns[this.cursorTown].getUnit(index).chosenToMarch = false;
						}

						this.selectedUnits[index] = -1;
					}

					this.selectedCount = 0;
					this.state = 0;
					this.anyGeneralChosen = false;
					this.setSoftKeys((byte) 4, (byte) 3);
					this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
					MainCanvas.keyDelayFrames = 2;
				}
			}
			break;
		case 2:
			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawGarrisonPips(graphics, this.animFrame);
			this.drawCursor(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 176, 176, 50);
			// Target panel: the units and name of the town currently targeted (activeUnit), on top
			// or bottom depending on its screen position.
			panelY = 116;
			if (this.towns[this.activeUnit].mapY - this.cameraY > 88) {
				panelY = 0;
			}

			for (index = 0; index < 2; ++index) {
				this.drawImagePart(graphics, (byte) 7, index * 24, panelY + 2, 0, 18, 24, 18);
				this.drawImagePart(graphics, (byte) 7, 128 + index * 24, panelY + 2, 0, 18, 24, 18);
			}

			for (index = 0; index < 4; ++index) {
				String label = "";
				this.drawButton(graphics, "", 70 * (index % 2), panelY + 20 + 20 * (index / 2), 18, 20, 1);
				this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, 0, 0, 18, 18);
				if (this.towns[this.activeUnit].getUnitId(index) != -1) {
					label = this.towns[this.activeUnit].getUnit(index).unitName;
					graphics.setColor(this.factionColors[this.towns[this.activeUnit].getUnit(index).faction]);
					graphics.fillRect(70 * (index % 2) + 1, panelY + 20 + 20 * (index / 2) + 1, 16, 18);
					if (this.towns[this.activeUnit].getUnit(index).isLord) {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[5], 0, 18, 18);
					} else {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[this.towns[this.activeUnit].getUnit(index).imageIndex], 0, 18, 18);
					}
				}

				this.drawButton(graphics, "", 18 + 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, 50, 20, 3);
				this.drawLabel(graphics, label, 18 + 70 * (index % 2) + 25, panelY + 20 + 20 * (index / 2) + 3);
			}

			this.drawButton(graphics, "", 48, panelY, 80, 20, 0);
			this.drawLabel(graphics, this.towns[this.activeUnit].townName, 88, panelY + 2);
			this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 6);
			// Target keys wait for the key delay and for any pending scroll to finish.
			if (MainCanvas.keyDelayFrames < 0) {
				boolean idle = this.pendingScrollX == 0 && this.pendingScrollY == 0;
				if (idle) {
					if (MainCanvas.isLeft()) {
						// Targets come from the source town's adjacentTowns in the direction order
						// up, right, down, left. The matching routeTypes entry is stored with
						// each target.
						if (this.towns[this.cursorTown].adjacentTowns[3] != -1 && this.activeUnit != this.towns[this.cursorTown].adjacentTowns[3]) {
							this.activeUnit = this.towns[this.cursorTown].adjacentTowns[3];
							this.attackType = this.towns[this.cursorTown].routeTypes[3];
							this.setCursor(this.towns[this.activeUnit].mapX, this.towns[this.activeUnit].mapY);
						}
					} else if (MainCanvas.isRight()) {
						if (this.towns[this.cursorTown].adjacentTowns[1] != -1 && this.activeUnit != this.towns[this.cursorTown].adjacentTowns[1]) {
							this.activeUnit = this.towns[this.cursorTown].adjacentTowns[1];
							this.attackType = this.towns[this.cursorTown].routeTypes[1];
							this.setCursor(this.towns[this.activeUnit].mapX, this.towns[this.activeUnit].mapY);
						}
					} else if (MainCanvas.isUp()) {
						if (this.towns[this.cursorTown].adjacentTowns[0] != -1 && this.activeUnit != this.towns[this.cursorTown].adjacentTowns[0]) {
							this.activeUnit = this.towns[this.cursorTown].adjacentTowns[0];
							this.attackType = this.towns[this.cursorTown].routeTypes[0];
							this.setCursor(this.towns[this.activeUnit].mapX, this.towns[this.activeUnit].mapY);
						}
					} else if (MainCanvas.isDown()) {
						if (this.towns[this.cursorTown].adjacentTowns[2] != -1 && this.activeUnit != this.towns[this.cursorTown].adjacentTowns[2]) {
							this.activeUnit = this.towns[this.cursorTown].adjacentTowns[2];
							this.attackType = this.towns[this.cursorTown].routeTypes[2];
							this.setCursor(this.towns[this.activeUnit].mapX, this.towns[this.activeUnit].mapY);
						}
					} else if (MainCanvas.isFireHeld()) {
						if (this.activeUnit != this.cursorTown) {
							boolean allowed;
							// A pass admits a march only when marchers plus occupants make exactly
							// 1, or exactly 2 when another faction holds it (one attacker against
							// one defender). Anything else shows a terrain message and cancels.
							if (this.towns[this.activeUnit].townType == 0) {
								// A pass holds or lets through a single army only
								if (this.selectedCount + this.towns[this.activeUnit].unitCount == 1) {
									allowed = true;
								} else if (this.towns[this.activeUnit].ownerFaction != 0 && this.towns[this.activeUnit].ownerFaction != this.towns[this.cursorTown].ownerFaction) {
									if (this.selectedCount + this.towns[this.activeUnit].unitCount == 2) {
										allowed = true;
									} else {
										this.message = "\u5173\u5361\u5730\u5f62@\u53ea\u80fd\u7531\u4e00\u53ea\u90e8\u961f\u8fdb\u653b@";
										this.dialogMode = 0;
										this.dialogTimer = 0;
										allowed = false;
										this.clearScreenEachFrame = false;
									}
								} else {
									if (this.towns[this.activeUnit].unitCount == 1) {
										this.message = "\u5173\u5361\u5730\u5f62@\u53ea\u80fd\u9a7b\u7559\u4e00\u53ea\u90e8\u961f@";
										this.dialogMode = 0;
									} else {
										this.message = "\u5173\u5361\u5730\u5f62@\u53ea\u80fd\u901a\u8fc7\u4e00\u53ea\u90e8\u961f@";
										this.dialogMode = 0;
									}

									this.dialogMode = 0;
									this.dialogTimer = 0;
									allowed = false;
									this.clearScreenEachFrame = false;
								}
							} else if (this.towns[this.activeUnit].ownerFaction == this.towns[this.cursorTown].ownerFaction) {
								// A friendly city holds at most four armies
								if (this.selectedCount + this.towns[this.activeUnit].unitCount > 4) {
									this.message = "\u57ce\u6c60\u5730\u5f62@\u53ea\u80fd\u9a7b\u7559\u56db\u53ea\u90e8\u961f@";
									this.dialogMode = 0;
									this.dialogTimer = 0;
									allowed = false;
									this.clearScreenEachFrame = false;
								} else {
									allowed = true;
								}
							} else {
								allowed = true;
							}

							// Accepted: the march list is frozen, a snapshot of all generals and
							// towns is taken, and state 3 plays the march.
							if (allowed) {
								this.anyGeneralChosen = false;
								this.state = 3;
								// Record every general and town in the history slot
								boolean[] flags = new boolean[5];
								// Each general takes the same 20-byte layout as save record 3, and
								// each town below takes the 14-byte layout.
								int generalCount = this.generals.length;

								for (index = 0; index < generalCount; ++index) {
									flags[0] = this.generals[index].inPlay;
									flags[1] = this.generals[index].selected;
									flags[2] = this.generals[index].moved;
									flags[3] = this.generals[index].chosenToMarch;
									flags[4] = this.generals[index].isLord;
									this.generalHistory[this.historyCursor][index][0] = this.packBits(flags, 5);
									this.generalHistory[this.historyCursor][index][1] = this.generals[index].imageIndex;
									this.generalHistory[this.historyCursor][index][2] = this.generals[index].homeTown;
									this.generalHistory[this.historyCursor][index][3] = this.generals[index].faction;
									this.generalHistory[this.historyCursor][index][4] = this.generals[index].townIndex;
									this.generalHistory[this.historyCursor][index][5] = this.generals[index].recoveryTurns;
									byte[] bytes = this.shortToBytes(this.generals[index].victories);
									this.generalHistory[this.historyCursor][index][6] = bytes[0];
									this.generalHistory[this.historyCursor][index][7] = bytes[1];
									this.generalHistory[this.historyCursor][index][8] = this.generals[index].attackStat;
									this.generalHistory[this.historyCursor][index][9] = this.generals[index].defenseStat;
									this.generalHistory[this.historyCursor][index][10] = this.generals[index].loyalty;
									this.generalHistory[this.historyCursor][index][11] = this.generals[index].baseLoyalty;
									this.generalHistory[this.historyCursor][index][12] = this.generals[index].skill;
									this.generalHistory[this.historyCursor][index][13] = this.generals[index].hatedFaction;
									this.generalHistory[this.historyCursor][index][14] = this.generals[index].joinOrders[0];
									this.generalHistory[this.historyCursor][index][15] = this.generals[index].joinOrders[1];
									this.generalHistory[this.historyCursor][index][16] = this.generals[index].joinOrders[2];
									bytes = this.shortToBytes(this.generals[index].experience);
									this.generalHistory[this.historyCursor][index][17] = bytes[0];
									this.generalHistory[this.historyCursor][index][18] = bytes[1];
									this.generalHistory[this.historyCursor][index][19] = this.generals[index].level;
								}

								int townCount = this.towns.length;

								for (index = 0; index < townCount; ++index) {
									flags[0] = this.towns[index].inScenario;
									flags[1] = this.towns[index].hasLord;
									this.townHistory[this.historyCursor][index][0] = this.packBits(flags, 2);
									this.townHistory[this.historyCursor][index][1] = this.towns[index].townType;

									for (int slot = 0; slot < 4; ++slot) {
										byte[] bytes = this.shortToBytes(this.towns[index].unitIds[slot]);
										this.townHistory[this.historyCursor][index][2 + slot * 2] = bytes[0];
										this.townHistory[this.historyCursor][index][3 + slot * 2] = bytes[1];
									}

									this.townHistory[this.historyCursor][index][10] = this.towns[index].ownerFaction;
									this.townHistory[this.historyCursor][index][11] = this.towns[index].rank;
									byte[] bytes = this.shortToBytes(this.towns[index].morale);
									this.townHistory[this.historyCursor][index][12] = bytes[0];
									this.townHistory[this.historyCursor][index][13] = bytes[1];
								}

								this.counterHistory[this.historyCursor][0] = this.duelCount;
								this.counterHistory[this.historyCursor][1] = this.killCount;
								++this.historyCursor;
								this.historyCursor = 0;
								if (this.historyCount != 0) {
									++this.historyCount;
									this.historyCount = 0;
								}

								if (this.historyCursor == 0 && this.historyCount == 0) {
									++this.historyCount;
								}

								// Marched generals leave the source town, with its slots walked
								// from 3 down to 0.
								for (index = 3; index >= 0; --index) {
									for (int order = 3; order >= 0; --order) {
										if (this.towns[this.cursorTown].getUnitId(index) == this.selectedUnits[order] && this.selectedUnits[order] != -1) {
											this.towns[this.cursorTown].getUnit(index).townIndex = -1;
											this.towns[this.cursorTown].removeUnit(index);
										}
									}
								}

								// Marching into a foreign town starts a battle
								this.mode = 0;
								if (this.towns[this.activeUnit].ownerFaction != 0 && this.towns[this.cursorTown].ownerFaction != this.towns[this.activeUnit].ownerFaction) {
									this.mode = 1;
								}

								// The source town's owner may change now that units have left it;
								// the march starts at frame 0.
								this.updateTownOwners();
								this.animFrame = 0;
								this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY + 16);
								this.setSoftKeys((byte) -1, (byte) -1);
							} else {
								// A refused march goes back to the town panel with the march list
								// kept.
								this.state = 1;
								this.activeUnit = 0;
								this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
								this.setSoftKeys((byte) 5, (byte) 2);
								MainCanvas.keyDelayFrames = 2;
							}
						}

						MainCanvas.keyDelayFrames = 2;
					} else if (MainCanvas.isLeftSoftPressed()) {
						MainCanvas.keyDelayFrames = 2;
					} else if (MainCanvas.isRightSoftPressed()) {
						// The right soft key returns to the town panel without marching.
						this.state = 1;
						this.activeUnit = 0;
						this.setCursor(this.towns[this.cursorTown].mapX, this.towns[this.cursorTown].mapY);
						this.setSoftKeys((byte) 5, (byte) 2);
						MainCanvas.keyDelayFrames = 2;
					}
				}
			}
			break;
		case 3:
			this.drawMarch(graphics);
			break;
		case 4:
			// A negative menuAction shows the menu; any other value runs that entry's branch below
			// on later frames.
			if (this.menuAction < 0) {
				if (this.menuLabels == null) {
					this.menuLabels = new String[]{"返回", "首页", "存档", "设置", "帮助", "退出"};
				}

				this.scrollCamera(graphics);
				this.drawTownMarkers(graphics);
				++this.animFrame;
				if (this.animFrame > 8) {
					this.animFrame = 0;
				}

				this.drawGarrisonPips(graphics, this.animFrame);
				this.drawCursor(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 176, 176, 50);
				for (index = 0; index < 6; ++index) {
					// All six entries are drawn with style 3, then the highlighted one is drawn
					// again with style 2 and the outline-only style 5 on top.
					this.drawButton(graphics, this.menuLabels[index], 61, 20 + index * 24, 56, 24, 3);
				}

				this.drawButton(graphics, this.menuLabels[this.menuIndex], 61, 20 + 24 * this.menuIndex, 56, 24, 2);
				this.drawButton(graphics, "", 61, 20 + 24 * this.menuIndex, 56, 24, 5);
				if (MainCanvas.keyDelayFrames < 0) {
					if (MainCanvas.isDown()) {
						++this.menuIndex;
						if (this.menuIndex > 5) {
							this.menuIndex = 0;
						}

						MainCanvas.keyDelayFrames = 2;
					} else if (MainCanvas.isUp()) {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 5;
						}

						MainCanvas.keyDelayFrames = 2;
					} else if (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed()) {
						MainCanvas.keyDelayFrames = 2;
						this.menuAction = this.menuIndex;
					}
				}
			} else if (this.menuAction == 1) {
				// Entry 1 leaves for the title menu, which is rebuilt with a fresh loadState.
				this.state = 0;
				this.phase = 2;
				this.battle = new ScenarioMenu(this);
				this.battle.buildMenu(this.loadState());
				this.defeatedFaction = -1;
				this.setSoftKeys((byte) 7, (byte) 1);
				this.activeUnit = 0;
			} else if (this.menuAction == 0) {
				// Entry 0 returns to the map with the map soft keys.
				this.restoreSoftKeys();
				this.state = 0;
				this.setSoftKeys((byte) 4, (byte) 3);
			} else if (this.menuAction == 3) {
				// Entry 3 shows the settings screen until the right soft key returns to the menu.
				this.setSoftKeys((byte) 7, (byte) 2);
				CreditsScreen.draw(graphics);
				if (MainCanvas.isRightSoftPressed()) {
					this.menuAction = -1;
					this.setSoftKeys((byte) 7, (byte) -1);
				}
			} else if (this.menuAction == 4) {
				// Entry 4 shows the help view, created on first use, until the right soft key
				// returns to the menu.
				this.setSoftKeys((byte) -1, (byte) 2);
				if (this.helpView == null) {
					this.helpView = new MarkupTextView("help.dat", 176, 195, 4);
				}

				MarkupTextView.paintText(graphics);
				if (MainCanvas.isRightSoftPressed()) {
					this.menuAction = -1;
					this.setSoftKeys((byte) 7, (byte) -1);
				}
			} else if (this.menuAction == 5) {
				this.requestQuit();
			} else if (this.menuAction == 2) {
				// Entry 2 saves three records and opens a confirmation dialog over the map.
				this.scrollCamera(graphics);
				this.drawTownMarkers(graphics);
				this.message = "存档成功！@";
				this.dialogMode = 0;
				this.statusMessageTimer = 0;
				this.clearScreenEachFrame = false;
				// Entry 15 set to 1 is what loadState requires to report a usable save.
				this.archiveBuffer[15] = 1;
				// Record 1: save version, chosen flags and archive bytes
				byte[] record = new byte[19];
				byte[] version = this.shortToBytes((short) 1);
				record[0] = version[0];
				record[1] = version[1];
				// The five chosenFlags go into one byte, first flag in the highest bit.
				record[2] = this.packBits(this.chosenFlags, 5);

				for (index = 0; index < this.archiveBuffer.length; ++index) {
					record[index + 3] = this.archiveBuffer[index];
				}

				// saveRecord creates the store with three records if it is missing, so ids 1 to 3
				// exist before this write.
				this.saveRecord(1, record, 0);
				// Record 2: scenario, cycle, player faction and morale
				record = new byte[16];

				for (index = 0; index < 4; ++index) {
					// Each int is stored little-endian in four bytes, and intToBytes is called
					// again for every byte.
					record[index] = this.intToBytes(this.scenario)[index];
					record[index + 4] = this.intToBytes(this.cycle)[index];
					record[index + 8] = this.intToBytes(this.playerFaction)[index];
					record[index + 12] = this.intToBytes(this.morale)[index];
				}

				this.saveRecord(2, record, 0);
				// Record 3: 20 bytes per general, 14 bytes per town, then duelCount and kill count
				boolean[] flags = new boolean[5];
				// Record 3 is laid out as 20 bytes per general from offset 0, then 14 bytes per
				// town from offset 4560, then duelCount and killCount. 4560 / 20 leaves room for 228
				// generals, and 4560 + 42 * 14 = 5148, so the last four bytes fill 5148..5151.
				// More than 228 generals or 42 towns would write past or over these regions.
				record = new byte[5152];

				int item;
				// Each general is written at item * 20, with the flag byte first, as update reads
				// it back.
				for (item = 0; item < this.generals.length; ++item) {
					for (index = 0; index < 5; ++index) {
						flags[index] = false;
					}

					flags[0] = this.generals[item].inPlay;
					flags[1] = this.generals[item].selected;
					flags[2] = this.generals[item].moved;
					flags[3] = this.generals[item].chosenToMarch;
					flags[4] = this.generals[item].isLord;
					record[0 + item * 20] = this.packBits(flags, 5);
					record[1 + item * 20] = this.generals[item].imageIndex;
					record[2 + item * 20] = this.generals[item].homeTown;
					record[3 + item * 20] = this.generals[item].faction;
					record[4 + item * 20] = this.generals[item].townIndex;
					record[5 + item * 20] = this.generals[item].recoveryTurns;
					byte[] bytes = this.shortToBytes(this.generals[item].victories);
					record[6 + item * 20] = bytes[0];
					record[7 + item * 20] = bytes[1];
					record[8 + item * 20] = this.generals[item].attackStat;
					record[9 + item * 20] = this.generals[item].defenseStat;
					record[10 + item * 20] = this.generals[item].loyalty;
					record[11 + item * 20] = this.generals[item].baseLoyalty;
					record[12 + item * 20] = this.generals[item].skill;
					record[13 + item * 20] = this.generals[item].hatedFaction;
					record[14 + item * 20] = this.generals[item].joinOrders[0];
					record[15 + item * 20] = this.generals[item].joinOrders[1];
					record[16 + item * 20] = this.generals[item].joinOrders[2];
					bytes = this.shortToBytes(this.generals[item].experience);
					record[17 + item * 20] = bytes[0];
					record[18 + item * 20] = bytes[1];
					record[19 + item * 20] = this.generals[item].level;
				}

				// Each town is written at 4560 + item * 14, as update reads it back.
				for (item = 0; item < this.towns.length; ++item) {
					for (index = 0; index < 5; ++index) {
						flags[index] = false;
					}

					flags[0] = this.towns[item].inScenario;
					flags[1] = this.towns[item].hasLord;
					record[4560 + item * 14] = this.packBits(flags, 2);
					record[4561 + item * 14] = this.towns[item].townType;
					byte[] bytes = this.shortToBytes(this.towns[item].unitIds[0]);
					record[4562 + item * 14] = bytes[0];
					record[4563 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitIds[1]);
					record[4564 + item * 14] = bytes[0];
					record[4565 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitIds[2]);
					record[4566 + item * 14] = bytes[0];
					record[4567 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitIds[3]);
					record[4568 + item * 14] = bytes[0];
					record[4569 + item * 14] = bytes[1];
					record[4570 + item * 14] = this.towns[item].ownerFaction;
					record[4571 + item * 14] = this.towns[item].rank;
					bytes = this.shortToBytes(this.towns[item].morale);
					record[4572 + item * 14] = bytes[0];
					record[4573 + item * 14] = bytes[1];
				}

				byte[] tail = this.shortToBytes(this.duelCount);
				record[5148] = tail[0];
				record[5149] = tail[1];
				tail = this.shortToBytes(this.killCount);
				record[5150] = tail[0];
				record[5151] = tail[1];
				this.saveRecord(3, record, 0);
				// menuAction back at -1 shows the menu again once the confirmation dialog closes.
				this.menuAction = -1;
			}
			break;
		case 5:
			// Start of the player's turn: the player's armies are placed, and the returned and
			// joined lists are counted for states 8 and 9.
			this.clearScreenEachFrame = true;
			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawGarrisonPips(graphics, this.animFrame);
			// The counts below treat a town as listed when slot 0 of its returnedGenerals or joinedGenerals
			// entry is not -1.
			this.updateArmies(this.playerFaction);
			// The page counters are static and reset here for each turn.
			this.state = 8;
			returnedTownCount = 0;
			returnedPage = 0;
			joinedTownCount = 0;
			joinedPage = 0;

			// 42 matches the first dimension of returnedGenerals and joinedGenerals.
			for (index = 0; index < 42; ++index) {
				if (this.returnedGenerals[index][0] != -1) {
					++returnedTownCount;
				}

				if (this.joinedGenerals[index][0] != -1) {
					++joinedTownCount;
				}
			}
			break;
		case 8:
			// Returned list: each press turns a page, and after the last page state 9 shows the
			// joined list.
			this.setSoftKeys((byte) 6, (byte) -1);
			if (MainCanvas.keyDelayFrames < 0 && (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())) {
				MainCanvas.keyDelayFrames = 2;
				// Four towns per page
				if ((returnedTownCount - 1) / 4 != returnedPage) {
					// (returnedTownCount - 1) / 4 is the last page. With 6 towns the pages are 0
					// and 1, so one press turns the page and the next moves on.
					++returnedPage;
				} else {
					this.state = 9;
				}
			}

			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			this.drawGarrisonPips(graphics, 0);
			// With no returned generals the list is skipped straight to state 9.
			if (returnedTownCount != 0) {
				this.drawButton(graphics, "\u5931\u6563\u7684\u5c06\u519b\u5f52\u6765\u4e86\uff01", 6, 4, 164, 24, 1);
			} else {
				this.state = 9;
			}

			count = 0;

			// Each listed town takes a 48-pixel block: its name at top left, then name boxes for
			// slots 1 to 3 at (slot % 2) * 82 across and (slot / 2) * 24 down. Only towns whose
			// running count falls on the current page are drawn.
			for (index = 0; index < this.towns.length; ++index) {
				if (this.returnedGenerals[index][0] != -1) {
					if (returnedPage + 1 > count / 4 && returnedPage <= count / 4) {
						this.drawButton(graphics, "", 6, 32 + count % 4 * 48, 82, 24, 0);
						this.drawLabel(graphics, this.towns[index].townName, 47, 34 + count % 4 * 48);

						for (int slot = 1; slot < 4; ++slot) {
							this.drawButton(graphics, "", 6 + slot % 2 * 82, 32 + slot / 2 * 24 + count % 4 * 48, 82, 24, 3);
							if (this.returnedGenerals[index][slot - 1] != -1) {
								this.drawLabel(graphics, this.generals[this.returnedGenerals[index][slot - 1]].unitName, 6 + slot % 2 * 82 + 41, 34 + slot / 2 * 24 + count % 4 * 48);
							}
						}
					}

					++count;
				}
			}
			break;
		case 9:
			// Joined list, paged like the returned list; after its last page, or when it is empty,
			// the map turn begins in state 0.
			if (MainCanvas.keyDelayFrames < 0 && (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())) {
				MainCanvas.keyDelayFrames = 2;
				if ((joinedTownCount - 1) / 4 != joinedPage) {
					++joinedPage;
				} else {
					this.state = 0;
					this.setSoftKeys((byte) 4, (byte) 3);
				}
			}

			this.scrollCamera(graphics);
			this.drawTownMarkers(graphics);
			this.drawGarrisonPips(graphics, 0);
			if (joinedTownCount != 0) {
				this.drawButton(graphics, "\u5728\u91ce\u7684\u5c06\u519b\u52a0\u5165\u6211\u519b\u4e86\uff01", 6, 4, 164, 24, 1);
			} else {
				this.state = 0;
				this.setSoftKeys((byte) 4, (byte) 3);
			}

			count = 0;

			for (index = 0; index < this.towns.length; ++index) {
				if (this.joinedGenerals[index][0] != -1) {
					if (joinedPage + 1 > count / 4 && joinedPage <= count / 4) {
						this.drawButton(graphics, "", 6, 32 + count % 4 * 48, 82, 24, 0);
						this.drawLabel(graphics, this.towns[index].townName, 47, 34 + count % 4 * 48);

						for (int slot = 1; slot < 4; ++slot) {
							this.drawButton(graphics, "", 6 + slot % 2 * 82, 32 + slot / 2 * 24 + count % 4 * 48, 82, 24, 3);
							if (this.joinedGenerals[index][slot - 1] != -1) {
								this.drawLabel(graphics, this.generals[this.joinedGenerals[index][slot - 1]].unitName, 6 + slot % 2 * 82 + 41, 34 + slot / 2 * 24 + count % 4 * 48);
							}
						}
					}

					++count;
				}
			}
			break;
		default:
			break;
		}

		// The soft-key strip in softKeyBarImage is drawn at y 176 under the map, except while a menu
		// entry such as settings or help is open.
		if (this.state != 4 || this.menuAction < 0) {
			graphics.drawImage(this.softKeyBarImage, 0, 176, 20);
		}

	}

    /**
     * Each marcher's icon is drawn animFrame - k steps from the source toward the target, where k
     * is its position among the shown icons, so the column trails one step apart.
     */
    private void drawMarch(Graphics graphics) {
        // Dividing by 8 truncates, so the last frame can land up to 7 pixels short.
        int stepX = (towns[activeUnit].mapX - towns[cursorTown].mapX) / 8;
        int stepY = (towns[activeUnit].mapY - towns[cursorTown].mapY) / 8;
        scrollCamera(graphics);
        drawTownMarkers(graphics);
        drawGarrisonPips(graphics, 0);
        int shown = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (selectedUnits[slot] != -1) {
                if (generals[selectedUnits[slot]].isLord) {
                    drawImagePart(graphics, (byte) 7, -cameraX + towns[cursorTown].mapX + (animFrame - shown) * stepX, -cameraY + towns[cursorTown].mapY + (animFrame - shown) * stepY, marchIconX[5], 40, 12, 16);
                } else {
                    drawImagePart(graphics, (byte) 7, -cameraX + towns[cursorTown].mapX + (animFrame - shown) * stepX, -cameraY + towns[cursorTown].mapY + (animFrame - shown) * stepY, marchIconX[generals[selectedUnits[slot]].imageIndex], 40, 12, 16);
                }
                shown++;
            }
        }
        // advanceMarch also runs from here, so each draw advances the march by one step.
        advanceMarch();
    }

    /**
     * Steps animFrame; after frame 8 the marchers arrive and the result depends on mode.
     */
    private void advanceMarch() {
        animFrame++;
        if (animFrame > 8) {
            int previousTown = cursorTown;
            // mode 0: a plain move into a friendly or unowned town.
            if (mode == 0) {
                int hasSkill = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (selectedUnits[slot] != -1 && generals[selectedUnits[slot]].skill == 21) {
                        hasSkill = 1;
                        break;
                    }
                }
                // The garrison already in the town is freed before the newcomers are added, so
                // only the newcomers can be marked moved below.
                if (hasSkill != 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[activeUnit].getUnitId(slot) != -1) {
                            towns[activeUnit].getUnit(slot).moved = false;
                        }
                    }
                }
                // Arrivals join activeUnit. They are marked moved unless it is a pass, so units
                // parked on a pass can still be chosen this turn.
                for (int slot = 0; slot < 4; slot++) {
                    if (selectedUnits[slot] != -1) {
                        towns[activeUnit].addUnit(generals[selectedUnits[slot]]);
                        generals[selectedUnits[slot]].townIndex = (byte) activeUnit;
                        generals[selectedUnits[slot]].chosenToMarch = false;
                        if (towns[activeUnit].townType != 0) {
                            generals[selectedUnits[slot]].moved = true;
                        }
                    }
                }
                // Town owners are recomputed and the map returns to state 0; the cursor follows
                // the marchers only on the player's turn.
                updateTownOwners();
                animFrame = 0;
                state = 0;
                // cursorTown is overwritten here, which is why previousTown was saved first.
                if (!enemyTurnActive) {
                    cursorTown = activeUnit;
                    setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
                    setSoftKeys((byte) 4, (byte) 3);
                }
            } else {
                // mode 1: the player attacked, so the town's units form side 0 and the marchers
                // side 1. The other branch puts the marchers on side 0.
                if (mode == 1) {
                    for (int slot = 0; slot < 4; slot++) {
                        duelLineups[0][slot] = towns[activeUnit].getUnitId(slot);
                        duelLineups[1][slot] = selectedUnits[slot];
                        if (selectedUnits[slot] != -1) {
                            generals[selectedUnits[slot]].chosenToMarch = false;
                            if (towns[activeUnit].townType != 0) {
                                generals[selectedUnits[slot]].moved = true;
                            }
                        }
                    }
                } else {
                    for (int slot = 0; slot < 4; slot++) {
                        duelLineups[0][slot] = selectedUnits[slot];
                        duelLineups[1][slot] = towns[activeUnit].getUnitId(slot);
                        if (selectedUnits[slot] != -1) {
                            generals[selectedUnits[slot]].chosenToMarch = false;
                            if (towns[activeUnit].townType != 0) {
                                generals[selectedUnits[slot]].moved = true;
                            }
                        }
                    }
                }
                // Phase 6 state 6 plays the bar intro over a backdrop that drawPhase(0) paints for
                // the first pair.
                phase = 6;
                state = 6;
                animFrame = 0;
                // beginDuel indexes generals with slot 0 of each deck, so neither may be -1 here.
                beginDuel(duelLineups[0][0], duelLineups[1][0]);
                drawPhase(0);
            }
            // The town left behind loses 20 morale if nobody remains in it, with its rank
            // recomputed as in updateBattle.
            if (towns[previousTown].ownerFaction == 0) {
                towns[previousTown].morale -= 20;
                if (towns[previousTown].morale < 0) {
                    towns[previousTown].morale = 0;
                }
                towns[previousTown].rank = 1;
                for (int slot = 0; slot < 10; slot++) {
                    if (towns[previousTown].morale > slot * 100) {
                        towns[previousTown].rank = (byte)(slot + 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the (srcX, srcY, width, height) part of image at (x, y), clipped to the 176 by 176
     * field. A negative width asks for a mirrored copy through drawRegion with transform 2, which
     * is Sprite.TRANS_MIRROR. A null image draws nothing.
     */
    private static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        int flip = 0;
        if (image == null) {
            return;
        }
        if (width < 0) {
            flip = 1;
            width = -width;
        }
        // A part hanging over the left or top edge is trimmed, and the source start becomes -x or
        // -y, which matches a source origin of 0, as the only caller passes.
        if (x < 0) {
            width += x;
            srcX = 0 - x;
            x = 0;
        }
        if (x + width > 176) {
            width = 176 - x;
        }
        if (y < 0) {
            height += y;
            srcY = 0 - y;
            y = 0;
        }
        if (y + height > 176) {
            height = 176 - y;
        }
        if (width > 0 && height > 0) {
            // The clip keeps the unmirrored whole-image draw to the wanted part, and the full
            // screen clip is restored afterwards.
            graphics.setClip(x, y, width, height);
            if (flip == 0) {
                graphics.drawImage(image, x - srcX, y - srcY, 20);
            } else {
                graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
            }
            graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Reads record recordId into buffer and returns false if the store cannot be opened or read,
     * leaving buffer as it was. Callers ignore the result and rely on the zeroed buffer.
     */
    private static boolean loadRecord(int recordId, byte[] buffer, int offset) {
        RecordStore store = null;
        try {
            // Passing false means a missing store is not created; openRecordStore then throws
            // RecordStoreNotFoundException, a RecordStoreException that the catch turns into
            // false.
            if ((store = RecordStore.openRecordStore("SangokuDx", false)) == null) {
                return false;
            }
            // The buffer must hold the whole record from index 0. Otherwise getRecord throws
            // ArrayIndexOutOfBoundsException, which this catch does not handle; the store is
            // still closed.
            store.getRecord(recordId, buffer, 0);
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return true;
    }

    /**
     * Frames a box with five nested rectangles in palette entries 5 to 9, then draws the text's
     * lines centred, 18 pixels apart from y + 8.
     */
    private void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int extra, boolean flag) {
        int color = 4465921;
        int lineCount = 0;
        // Lines are counted by '@' terminators: "A@B@" gives two lines, text after the last '@' is
        // not drawn, and an empty string draws just the box.
        for (int c = 0; c < text.length(); c++) {
            if (text.charAt(c) == '@') {
                lineCount++;
            }
        }
        String[] lines = new String[lineCount];
        int lineIndex = 0;
        int lineStart = 0;
        for (int c = 0; c < text.length(); c++) {
            if (text.charAt(c) == '@') {
                lines[lineIndex] = text.substring(lineStart, c);
                lineStart = c + 1;
                lineIndex++;
            }
        }
        graphics.setColor(palette[5]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(palette[6]);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(palette[7]);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(palette[8]);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(palette[9]);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(color);
        for (int line = 0; line < lineCount; line++) {
            graphics.drawString(lines[line], x + width / 2, y + 8 + line * 18, 17);
        }
    }

    public final void drawCharacter(Graphics graphics, int characterId, int x, int y) {
        // A 56-pixel style-3 frame around a 48-pixel portrait inset by 4 pixels.
        drawButton(graphics, "", x, y, 56, 56, 3);
        int index;
        // Linear search for the character's position in lordGeneralIds. An unknown id ends at index
        // 13 and loads image 47. Example: id 28 is at index 3, giving image 37.
        for (index = 0; index < lordGeneralIds.length && lordGeneralIds[index] != characterId; index++) {
        }
        loadImage((byte)(index + 34));
        drawImagePart(graphics, (byte)(index + 34), x + 4, y + 4, 0, 0, 48, 48);
    }

    /**
     * Black text centred on x with its top at y (anchor 17, TOP|HCENTER).
     */
    private static void drawLabel(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * pendingScrollX and pendingScrollY hold the scroll distance still to cover, moved by at most
     * scrollStep pixels per call. Example: -20 moves cursorX by +8, +8, then +4.
     */
    private void scrollCamera(Graphics graphics) {
        int moved = 0;
        if (pendingScrollX != 0) {
            if (pendingScrollX < 0) {
                if (pendingScrollX <= -scrollStep) {
                    pendingScrollX += scrollStep;
                    this.cursorX += scrollStep;
                } else {
                    this.cursorX -= pendingScrollX;
                    pendingScrollX = 0;
                }
                moved = 1;
            }
            if (pendingScrollX > 0) {
                if (pendingScrollX >= scrollStep) {
                    pendingScrollX -= scrollStep;
                    this.cursorX -= scrollStep;
                } else {
                    this.cursorX -= pendingScrollX;
                    pendingScrollX = 0;
                }
                moved = 1;
            }
        }
        if (pendingScrollY != 0) {
            if (pendingScrollY < 0) {
                if (pendingScrollY <= -scrollStep) {
                    pendingScrollY += scrollStep;
                    this.cursorY += scrollStep;
                } else {
                    this.cursorY -= pendingScrollY;
                    pendingScrollY = 0;
                }
                moved = 1;
            } else if (pendingScrollY > 0) {
                if (pendingScrollY >= scrollStep) {
                    pendingScrollY -= scrollStep;
                    this.cursorY -= scrollStep;
                } else {
                    this.cursorY -= pendingScrollY;
                    pendingScrollY = 0;
                }
                moved = 1;
            }
        }
        // After scrollTo the camera copies background.scrollX and scrollY, as setCursor does; the
        // map is redrawn on every call.
        if (moved != 0) {
            background.scrollTo(this.cursorX, this.cursorY);
            cameraX = background.scrollX;
            cameraY = background.scrollY;
        }
        background.drawMap(graphics, 0, 0);
    }

    /**
     * One marker per scenario town lying within 24 pixels of the view. The marker's source x is 48
     * + townType * 24, so type 0 uses x 48 and type 1 uses x 72.
     */
    private void drawTownMarkers(Graphics graphics) {
        for (int unit = 0; unit < 42; unit++) {
            int x = -cameraX + towns[unit].mapX;
            int y = -cameraY + towns[unit].mapY;
            if (towns[unit].inScenario && x >= -24 && x <= 176 && y >= -24 && y <= 176) {
                drawImagePart(graphics, (byte) 7, x, y, 48 + towns[unit].townType * 24, 54, 24, 24);
                if (towns[unit].ownerFaction != -1) {
                    // ownerFaction indexes factionColors's 15 entries; -1 means no marker colour.
                    graphics.setColor(factionColors[towns[unit].ownerFaction]);
                    graphics.fillRect(x + 7, y + 6, 10, 10);
                }
            }
        }
    }

    /**
     * One 7 by 13 pip per unit above each town, spread around mapX + 13: with 3 units the pips sit
     * at offsets 1, 8 and 15 from mapX. frame 0 to 8 picks column frame / 3, and lords use the
     * columns from x 24.
     */
    private void drawGarrisonPips(Graphics graphics, int frame) {
        for (int town = 0; town < 42; town++) {
            for (int unit = 0; unit < towns[town].unitCount; unit++) {
                int x = -cameraX + (towns[town].mapX + 13) - (towns[town].unitCount << 2) + unit * 7;
                int y = -cameraY + towns[town].mapY - 9;
                if (x >= -7 && x < 176 && y >= -13 && y <= 176) {
                    if (towns[town].getUnit(unit).isLord) {
                        drawImagePart(graphics, (byte) 7, x, y, 24 + frame / 3 * 7, 60, 7, 13);
                    } else {
                        drawImagePart(graphics, (byte) 7, x, y, frame / 3 * 7, 60, 7, 13);
                    }
                }
            }
        }
    }

    /**
     * Other states convert the cursor's map position to screen coordinates by subtracting the
     * camera.
     */
    private void drawCursor(Graphics graphics) {
        if (state == 1) {
            drawImagePart(graphics, (byte) 7, cursorX, cursorY + 12, 143, 0, 13, 13);
        } else {
            drawImagePart(graphics, (byte) 7, -cameraX + cursorX, -cameraY + cursorY + 12, 143, 0, 13, 13);
        }
    }

    /**
     * Starts the blocking notice with a countdown of 36 frames; render closes it early on fire
     * once fewer than 16 frames remain.
     */
    private void setMessage(String message, int duration) {
        this.statusMessage = message;
        statusMessageTimer = 36;
    }

    /**
     * Sets up one pair: records the duelists, computes both sides' bonuses, then fills each reel
     * with strike values counting down from attackStat + bonusLevel. Each call counts one more
     * duel.
     */
    private void beginDuel(int first, int second) {
        duelists[0] = (short)first;
        duelists[1] = (short)second;
        computeEffects(first, second);
        shuffleOrder(0, generals[first].attackStat + generals[first].bonusLevel);
        shuffleOrder(1, generals[second].attackStat + generals[second].bonusLevel);
        duelCount++;
    }

    // Fills a side's ten slots with a random permutation of values counting down from count
    private void shuffleOrder(int side, int count) {
        // Example with count 8: slots become 8, 7, 6, 5, 4, 3, 8, 7, 6, 5, because the value wraps
        // back to count when it would fall below 1 or below count - 5.
        int[] slots = new int[10];
        int value = count;
        for (int k = 0; k < 10; k++) {
            slots[k] = value;
            if (--value < 1 || value < count - 5) {
                value = count;
            }
        }
        // A random permutation of 0 to 9, drawn as in shuffleRolls, decides which slot each reel
        // position shows, shuffling the values.
        for (int k = 0; k < 10; k++) {
            reelDigits[side][k] = (byte) randomInt(10);
            for (int m = 0; m < k; m++) {
                if (k != m && reelDigits[side][k] == reelDigits[side][m]) {
                    k--;
                }
            }
        }
        for (int k = 0; k < 10; k++) {
            reelDigits[side][k] = (byte) slots[reelDigits[side][k]];
        }
        // Resetting reelFramesPerStep here affects both reels, since it is a single shared value.
        reelFramesPerStep = 4;
        reelStopped[side] = false;
        reelFrame[side] = 0;
        reelOffset[side] = 0;
        MainCanvas.clearKeys();
    }

    /**
     * Tallies every bonus for one duel and records each effect as a code in effectCodes, with
     * effectCodeCounts counting the codes per side. At most seven codes reach the attacker's side and
     * five the defender's, within the eight slots.
     */
    private void computeEffects(int first, int second) {
        // Effect icons and bonuses are rebuilt from scratch for every pair.
        for (int m = 0; m < 8; m++) {
            effectCodes[0][m] = 0;
            effectCodes[1][m] = 0;
        }
        effectCodeCounts[0] = 0;
        effectCodeCounts[1] = 0;
        int attacker;
        int defender;
        int side;
        // In mode 1 the player's marchers are side 1, so second is the attacker; otherwise side 0
        // attacks. Attacker codes go to row side and defender codes to row side ^ 1.
        if (mode == 1) {
            attacker = second;
            defender = first;
            side = 1;
        } else {
            attacker = first;
            defender = second;
            side = 0;
        }
        generals[attacker].bonusLevel = 0;
        generals[attacker].extraBonus = 0;
        generals[defender].bonusLevel = 0;
        generals[defender].extraBonus = 0;
        // Route 0: attacker skill 1 adds 1 and skill 2 adds 2, each recorded with a code equal to
        // the skill.
        if (attackType == 0) {
            if (generals[attacker].skill == 1) {
                generals[attacker].bonusLevel = 1;
                effectCodes[side][effectCodeCounts[side]] = 1;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 2) {
                generals[attacker].bonusLevel = 2;
                effectCodes[side][effectCodeCounts[side]] = 2;
                effectCodeCounts[side]++;
            }
        } else if (attackType == 1) {
            // Route 1 counts skills 3 and 7 as +1 and skills 4 and 8 as +2. Each lineup companion
            // with skill 4 or 8 adds 1 more (code 27 once), and the defender always gets +1 (code
            // 22).
            if (generals[attacker].skill == 3) {
                generals[attacker].bonusLevel = 1;
                effectCodes[side][effectCodeCounts[side]] = 3;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 4) {
                generals[attacker].bonusLevel = 2;
                effectCodes[side][effectCodeCounts[side]] = 4;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 7) {
                generals[attacker].bonusLevel = 1;
                effectCodes[side][effectCodeCounts[side]] = 7;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 8) {
                generals[attacker].bonusLevel = 2;
                effectCodes[side][effectCodeCounts[side]] = 8;
                effectCodeCounts[side]++;
            }
            int ownCount = 0;
            for (int k = 0; k < 4; k++) {
                if (duelLineups[side][k] != -1 && duelLineups[side][k] != attacker && (generals[duelLineups[side][k]].skill == 4 || generals[duelLineups[side][k]].skill == 8)) {
                    generals[attacker].bonusLevel++;
                    ownCount = 1;
                }
            }
            if (ownCount != 0) {
                effectCodes[side][effectCodeCounts[side]] = 27;
                effectCodeCounts[side]++;
            }
            generals[defender].bonusLevel++;
            effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 22;
            effectCodeCounts[side ^ 1]++;
        } else if (attackType == 2) {
            // Route 2 is the same with skills 5, 6, 7 and 8, companions with 6 or 8, and defender
            // code 23.
            if (generals[attacker].skill == 5) {
                generals[attacker].bonusLevel = 1;
                effectCodes[side][effectCodeCounts[side]] = 5;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 6) {
                generals[attacker].bonusLevel = 2;
                effectCodes[side][effectCodeCounts[side]] = 6;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 7) {
                generals[attacker].bonusLevel = 1;
                effectCodes[side][effectCodeCounts[side]] = 7;
                effectCodeCounts[side]++;
            } else if (generals[attacker].skill == 8) {
                generals[attacker].bonusLevel = 2;
                effectCodes[side][effectCodeCounts[side]] = 8;
                effectCodeCounts[side]++;
            }
            int ownCount = 0;
            for (int k = 0; k < 4; k++) {
                if (duelLineups[side][k] != -1 && duelLineups[side][k] != attacker && (generals[duelLineups[side][k]].skill == 6 || generals[duelLineups[side][k]].skill == 8)) {
                    generals[attacker].bonusLevel++;
                    ownCount = 1;
                }
            }
            if (ownCount != 0) {
                effectCodes[side][effectCodeCounts[side]] = 27;
                effectCodeCounts[side]++;
            }
            generals[defender].bonusLevel++;
            effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 23;
            effectCodeCounts[side ^ 1]++;
        }
        // The attacker is checked against activeUnit, the defender against its own townIndex. At
        // its home town a general gains 2; if its home town merely appears in that town's
        // adjacentTowns list, it gains 1.
        if (generals[attacker].skill == 9) {
            if (activeUnit != generals[attacker].homeTown) {
                for (int j = 0; j < 4; j++) {
                    if (towns[activeUnit].adjacentTowns[j] == generals[attacker].homeTown) {
                        generals[attacker].bonusLevel++;
                        effectCodes[side][effectCodeCounts[side]] = 9;
                        effectCodeCounts[side]++;
                        break;
                    }
                }
            } else {
                generals[attacker].bonusLevel += 2;
                effectCodes[side][effectCodeCounts[side]] = 9;
                effectCodeCounts[side]++;
            }
        }
        if (generals[defender].skill == 9) {
            if (generals[defender].townIndex != generals[defender].homeTown) {
                for (int j = 0; j < 4; j++) {
                    if (towns[generals[defender].townIndex].adjacentTowns[j] == generals[defender].homeTown) {
                        generals[defender].bonusLevel++;
                        effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 9;
                        effectCodeCounts[side ^ 1]++;
                        break;
                    }
                }
            } else {
                generals[defender].bonusLevel += 2;
                effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 9;
                effectCodeCounts[side ^ 1]++;
            }
        }
        // The rotating skill, 10 + cycle % 4, counts for either side, recorded under its own skill
        // number.
        if (generals[attacker].skill == 10 + cycle % 4) {
            generals[attacker].bonusLevel++;
            effectCodes[side][effectCodeCounts[side]] = (byte)(10 + cycle % 4);
            effectCodeCounts[side]++;
        }
        if (generals[defender].skill == 10 + cycle % 4) {
            generals[defender].bonusLevel++;
            effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = (byte)(10 + cycle % 4);
            effectCodeCounts[side ^ 1]++;
        }
        // Skill 14 gains 2 when the contested town is a pass.
        if (generals[attacker].skill == 14 && towns[activeUnit].townType == 0) {
            generals[attacker].bonusLevel += 2;
            effectCodes[side][effectCodeCounts[side]] = 14;
            effectCodeCounts[side]++;
        }
        for (int j = 0; j < generals.length; j++) {
            // Any alive general of the same faction holding skill 15, including the attacker itself,
            // grants this. It applies only when the attacker's imageIndex is 6 or more.
            if (generals[j].faction == generals[attacker].faction && generals[j].skill == 15 && generals[j].inPlay && generals[attacker].imageIndex >= 6) {
                generals[attacker].bonusLevel++;
                effectCodes[side][effectCodeCounts[side]] = 30;
                effectCodeCounts[side]++;
                break;
            }
        }
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].faction == generals[defender].faction && generals[j].skill == 15 && generals[j].inPlay && generals[defender].imageIndex >= 6) {
                generals[defender].bonusLevel++;
                effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 30;
                effectCodeCounts[side ^ 1]++;
                break;
            }
        }
        // Skill 16 gains 3 against its hatedFaction, for either side.
        if (generals[attacker].skill == 16 && generals[attacker].hatedFaction == generals[defender].faction) {
            generals[attacker].bonusLevel += 3;
            effectCodes[side][effectCodeCounts[side]] = 16;
            effectCodeCounts[side]++;
        }
        if (generals[defender].skill == 16 && generals[defender].hatedFaction == generals[attacker].faction) {
            generals[defender].bonusLevel += 3;
            effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 16;
            effectCodeCounts[side ^ 1]++;
        }
        // Any in-play general of the same faction with skill 18 adds 1 once per side, including
        // the general itself (code 29).
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].faction == generals[attacker].faction && generals[j].skill == 18 && generals[j].inPlay) {
                generals[attacker].bonusLevel++;
                effectCodes[side][effectCodeCounts[side]] = 29;
                effectCodeCounts[side]++;
                break;
            }
        }
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].faction == generals[defender].faction && generals[j].skill == 18 && generals[j].inPlay) {
                generals[defender].bonusLevel++;
                effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 29;
                effectCodeCounts[side ^ 1]++;
                break;
            }
        }
        // A lineup member with skill 19 gives the attacker +1 and every other member extraBonus 1
        // for the support check below (code 19).
        for (int j = 0; j < 4; j++) {
            if (duelLineups[side][j] != -1 && generals[duelLineups[side][j]].skill == 19) {
                generals[attacker].bonusLevel++;
                for (int k = 0; k < 4; k++) {
                    if (duelLineups[side][k] != -1 && attacker != duelLineups[side][k]) {
                        generals[duelLineups[side][k]].extraBonus++;
                    }
                }
                effectCodes[side][effectCodeCounts[side]] = 19;
                effectCodeCounts[side]++;
                break;
            }
        }
        // A member with skill 20 gives every other member extraBonus 2 without adding to the
        // attacker directly or recording a code.
        for (int j = 0; j < 4; j++) {
            if (duelLineups[side][j] != -1 && generals[duelLineups[side][j]].skill == 20) {
                for (int k = 0; k < 4; k++) {
                    if (duelLineups[side][k] != -1 && attacker != duelLineups[side][k]) {
                        generals[duelLineups[side][k]].extraBonus += 2;
                    }
                }
                break;
            }
        }
        // Outnumbering: 4 against 2 adds 1 (code 24), 4 against 1 adds 2 (code 25), and 3 against
        // 1 adds 1 (code 24).
        int ownCount = 0;
        int enemyCount = 0;
        for (int m = 0; m < 4; m++) {
            if (duelLineups[side][m] != -1) {
                ownCount++;
            }
            if (duelLineups[side ^ 1][m] != -1) {
                enemyCount++;
            }
        }
        if (ownCount == 4 && enemyCount == 2) {
            generals[attacker].bonusLevel++;
            effectCodes[side][effectCodeCounts[side]] = 24;
            effectCodeCounts[side]++;
        } else if (ownCount == 4 && enemyCount == 1) {
            generals[attacker].bonusLevel += 2;
            effectCodes[side][effectCodeCounts[side]] = 25;
            effectCodeCounts[side]++;
        } else if (ownCount == 3 && enemyCount == 1) {
            generals[attacker].bonusLevel++;
            effectCodes[side][effectCodeCounts[side]] = 24;
            effectCodeCounts[side]++;
        }
        // Support from lineup slots 1 to 3: defenseStat + extraBonus of 6 or 7 adds 1, 8 or 9 adds
        // 2, and 10 or more adds 3. Supports at 7 and 10 add 1 + 3 = 4, and code 26 is recorded
        // once.
        int rankBonus = 0;
        for (int slot = 1; slot < 4; slot++) {
            short cardId;
            if ((cardId = duelLineups[side][slot]) != -1 && generals[cardId].defenseStat + generals[cardId].extraBonus >= 6) {
                int level;
                if ((level = generals[cardId].defenseStat + generals[cardId].extraBonus) > 10) {
                    level = 10;
                }
                rankBonus = 0;
                switch (level) {
                    case 6:
                    case 7:
                        rankBonus = 1;
                        break;
                    case 8:
                    case 9:
                        rankBonus = 2;
                        break;
                    case 10:
                        rankBonus = 3;
                        break;
                    default:
                        break;
                }
                generals[attacker].bonusLevel += rankBonus;
            }
        }
        if (rankBonus > 0) {
            effectCodes[side][effectCodeCounts[side]] = 26;
            effectCodeCounts[side]++;
        }
        // The ids in this switch are the same ones listed in lordGeneralIds.
        if (generals[defender].isLord) {
            // A defending lord adds a fixed amount chosen by its general id, recorded as code 28.
            switch (defender) {
                case 8:
                    generals[defender].bonusLevel += 2;
                    effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 28;
                    effectCodeCounts[side ^ 1]++;
                    break;
                case 22:
                case 23:
                case 92:
                    generals[defender].bonusLevel += 5;
                    effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 28;
                    effectCodeCounts[side ^ 1]++;
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 35:
                case 39:
                case 85:
                    generals[defender].bonusLevel += 6;
                    effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 28;
                    effectCodeCounts[side ^ 1]++;
                    break;
                case 28:
                    generals[defender].bonusLevel += 3;
                    effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 28;
                    effectCodeCounts[side ^ 1]++;
                    break;
                case 43:
                    generals[defender].bonusLevel += 4;
                    effectCodes[side ^ 1][effectCodeCounts[side ^ 1]] = 28;
                    effectCodeCounts[side ^ 1]++;
                    break;
                default:
                    break;
            }
        }
        // attackStat + bonusLevel is capped at 20 by trimming bonusLevel, so 15 + 8 becomes 15 +
        // 5.
        if (generals[attacker].attackStat + generals[attacker].bonusLevel > 20) {
            int excess = generals[attacker].attackStat + generals[attacker].bonusLevel - 20;
            generals[attacker].bonusLevel -= excess;
        }
        if (generals[defender].attackStat + generals[defender].bonusLevel > 20) {
            int excess = generals[defender].attackStat + generals[defender].bonusLevel - 20;
            generals[defender].bonusLevel -= excess;
        }
        // extraBonus only serves the support check of this call and is cleared for the attacker's
        // lineup.
        for (int slot = 0; slot < 4; slot++) {
            if (duelLineups[side][slot] != -1) {
                generals[duelLineups[side][slot]].extraBonus = 0;
            }
        }
    }

    /**
     * Scenario menu (phase 2): draws the menu and acts on the code from releaseResources, where 1
     * continues the saved game and 2 starts a new one.
     */
    private void update(Graphics g) {
        battle.render(g);
        int c = battle.releaseResources();
        if (c == 1) {
            MainCanvas.keyDelayFrames = 2;

            phase = 4;
            state = 0;
            cameraX = 0;
            cameraY = 0;
            int z = 0;
            // Scenario 4 reads data set 3 for map, heroes and towns.
            if (scenario == 4) {
                z = 1;
            }
            // Order matters: loadHeroes uses playerFaction, which loadState has already restored,
            // and loadTowns allocates the history buffers because phase is already 4.
            loadMap(scenario - z);
            loadHeroes(scenario - z);                                        //加载heros
            loadTowns(scenario - z);
            assignHeroes();

            // Towns are emptied by four removeUnit(0) calls each before the saved contents
            // overwrite them.
            for (int i = 0; i < towns.length; i++) {
                if (towns[i] != null) {
                    for (int j = 0; j < 4; j++)
                        towns[i].removeUnit(0);
                }
            }

            //输入存档数据
            boolean bits[] = new boolean[5];
            int indexOffSet;
            // Save layout, 5152 bytes: 228 generals × 20 bytes = 4560, then 42 towns × 14 bytes =
            // 588 from offset 4560 (ending at 5148), then duelCount at 5148–5149 and killCount at
            // 5150–5151.
            byte[] buf = new byte[5152];
            // Save record 3 is read into a zeroed buffer; each general occupies 20 bytes at i *
            // 20, in the order saving wrote them.
            loadRecord(3, buf, 0);     //从数据缓存读取存档
            for (int i = 0; i < generals.length; i++) {

                indexOffSet = 0;
                byte briefState = buf[indexOffSet + i * 20];
                generals[i].imageIndex = buf[indexOffSet + 1 + i * 20];
                generals[i].homeTown = buf[indexOffSet + 2 + i * 20];
                generals[i].faction = buf[indexOffSet + 3 + i * 20];
                generals[i].townIndex = buf[indexOffSet + 4 + i * 20];
                generals[i].recoveryTurns = buf[indexOffSet + 5 + i * 20];
                generals[i].victories = toShort(buf[indexOffSet + 6 + i * 20], buf[indexOffSet + 7 + i * 20]);
                generals[i].attackStat = buf[indexOffSet + 8 + i * 20];
                generals[i].defenseStat = buf[indexOffSet + 9 + i * 20];
                generals[i].loyalty = buf[indexOffSet + 10 + i * 20];
                generals[i].baseLoyalty = buf[indexOffSet + 11 + i * 20];

                generals[i].skill = buf[indexOffSet + 12 + i * 20];
                generals[i].hatedFaction = buf[indexOffSet + 13 + i * 20];
                generals[i].joinOrders[0] = buf[indexOffSet + 14 + i * 20];
                generals[i].joinOrders[1] = buf[indexOffSet + 15 + i * 20];
                generals[i].joinOrders[2] = buf[indexOffSet + 16 + i * 20];
                generals[i].experience = toShort(buf[indexOffSet + 17 + i * 20], buf[indexOffSet + 18 + i * 20]);
                generals[i].level = buf[indexOffSet + 19 + i * 20];

                for (int k = 0; k < 5; k++)
                    bits[k] = false;
                // Five flag bits packed into the record's first byte, mapped in the order inPlay,
                // selected, moved, chosenToMarch, isLord.
                bits = unpackBits(briefState, 5);
                generals[i].inPlay = bits[0];
                generals[i].selected = bits[1];
                generals[i].moved = bits[2];
                generals[i].chosenToMarch = bits[3];
                generals[i].isLord = bits[4];

            }
            // Each town occupies 14 bytes at 4560 + i * 14: flags, townType, four unit ids, owner,
            // rank and morale.
            for (int i = 0; i < towns.length; i++) {

                indexOffSet = 4560;
                byte briefState = buf[indexOffSet + i * 14];
                towns[i].townType = buf[indexOffSet + 1 + i * 14];
                towns[i].unitIds[0] = toShort(buf[indexOffSet + 2 + i * 14], buf[indexOffSet + 3 + i * 14]);
                towns[i].unitIds[1] = toShort(buf[indexOffSet + 4 + i * 14], buf[indexOffSet + 5 + i * 14]);
                towns[i].unitIds[2] = toShort(buf[indexOffSet + 6 + i * 14], buf[indexOffSet + 7 + i * 14]);
                towns[i].unitIds[3] = toShort(buf[indexOffSet + 8 + i * 14], buf[indexOffSet + 9 + i * 14]);
                towns[i].ownerFaction = buf[indexOffSet + 10 + i * 14];
                towns[i].rank = buf[indexOffSet + 11 + i * 14];
                towns[i].morale = toShort(buf[indexOffSet + 12 + i * 14], buf[indexOffSet + 13 + i * 14]);

                for (int k = 0; k < 2; k++)
                    bits[k] = false;
                // Towns pack only two flags, inScenario and hasLord, into their first byte.
                bits = unpackBits(briefState, 2);
                towns[i].inScenario = bits[0];
                towns[i].hasLord = bits[1];

            }
            duelCount = toShort(buf[5148], buf[5149]);
            killCount = toShort(buf[5150], buf[5151]);
            // playerFaction is 1-based here, so it must be at least 1 before indexing.
            cursorTown = generals[lordGeneralIds[playerFaction - 1]].townIndex;

            setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
            // units and unitCount are rebuilt from the restored unitIds, and soldier entries with
            // imageIndex above 6 also get a fixed rankName text.
            for (int i = 0; i < towns.length; i++) {

                for (int j = 0; j < 4; j++) {
                    if (towns[i].unitIds[j] != -1) {
                        towns[i].units[towns[i].unitCount] = generals[towns[i].unitIds[j]];
                        if (generals[towns[i].unitIds[j]].imageIndex > 6) {
                            generals[towns[i].unitIds[j]].rankName = "精锐部队";
                        }
                        towns[i].unitCount++;
                    }
                }
                towns[i].updateOwnerFaction();
            }
            // The slot highlight and history are reset, and the menu object is dropped.
            activeUnit = 0;
            historyCursor = 0;
            historyCount = 0;
            setSoftKeys((byte) 4, (byte) 3);
            MainCanvas.clearKeys();
            battle = null;
        } else if (c == 2) {
            MainCanvas.keyDelayFrames = 2;
            scenario = battle.scenarioIndex;
            // officerIndex is 1-based; (activeUnit + 1) below takes it modulo the roster length to
            // pick the lord's general id from rosterByScenario.
            activeUnit = battle.officerIndex - 1;

            // Only this branch clears showSoftKeyBar, which hides the soft-key bar in drawSoftKeys.
            if (scenario < 4) {
                // The soft-key bar stays hidden until render closes the setMessage notice, which
                // turns it back on.
                showSoftKeyBar = false;
                phase = 4;
                state = 0;

                cycle = 0;
                morale = 0;
                cameraX = 0;
                cameraY = 0;

                duelCount = 0;
                killCount = 0;
                // 根据主将 查找 自动跳转到武将所在的城
                for (playerFaction = 0; playerFaction < ScenarioMenu.defaultRoster.length; playerFaction++) {
                    // playerFaction ends as the 1-based position of that id in defaultRoster, so a
                    // match at index 2 gives 3. It must be set before loadHeroes, which passes it
                    // to every Troop.
                    if (ScenarioMenu.defaultRoster[playerFaction] == ScenarioMenu.rosterByScenario[scenario][(activeUnit + 1) % ScenarioMenu.rosterByScenario[scenario].length]) {
                        playerFaction++;

                        break;
                    }
                }
                generals = null;
                towns = null;
                images = null;
                images = new Image[50];
                MainCanvas.collectGarbage();
                // The notice is posted before the long load, with owner.refresh() called between
                // the load steps.
                setMessage("请等待", 36);

                owner.refresh();
                loadMap(scenario);
                owner.refresh();
                generals = null;
                loadHeroes(scenario);                                        //加载heros
                owner.refresh();
                loadTowns(scenario);                                                 //加载城市
                owner.refresh();
                assignHeroes();


                // The cursor starts at the town of the chosen lord, found through the 1-based
                // playerFaction.
                cursorTown = generals[ScenarioMenu.defaultRoster[playerFaction - 1]].townIndex;      //初始化光标

                setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
                owner.refresh();
                setSoftKeys((byte) 4, (byte) 3);
                MainCanvas.collectGarbage();
                battle = null;
            } else {

                // Scenarios 4 and up read heroes and towns from data set 3, and loadMap clamps the
                // map to set 2.
                phase = 4;
                state = 0;

                cycle = 0;
                morale = 0;
                cameraX = 0;
                cameraY = 0;

                duelCount = 0;
                killCount = 0;
                // 根据主将 查找 自动跳转到武将所在的城

                for (playerFaction = 0; playerFaction < ScenarioMenu.defaultRoster.length; playerFaction++) {
                    if (ScenarioMenu.defaultRoster[playerFaction] == ScenarioMenu.rosterByScenario[scenario][(activeUnit + 1) % ScenarioMenu.rosterByScenario[scenario].length]) {
                        playerFaction++;

                        break;
                    }
                }

                generals = null;
                towns = null;
                images = null;
                images = new Image[50];
                MainCanvas.collectGarbage();
                setMessage("请等待", 36);

                owner.refresh();

                loadMap(scenario);
                owner.refresh();

                loadHeroes(3);                                        //加载heros
                owner.refresh();
                loadTowns(3);                                                 //加载城市
                owner.refresh();
                assignHeroes();                                                 //   初始化武将数据与归属城市
                cursorTown = generals[ScenarioMenu.defaultRoster[playerFaction - 1]].townIndex;          //初始化光标
                System.out.println("mapCursor:" + cursorTown);
                setCursor(towns[cursorTown].mapX, towns[cursorTown].mapY);
                setSoftKeys((byte) 4, (byte) 3);
                MainCanvas.collectGarbage();
            }
        }
    }


    /**
     * Labels are buttonLabels indexes; -1 hides that side.
     */
    public final void setSoftKeys(byte left, byte right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * Grey strip at y 195 with a dark line and a white highlight on top. The left label is
     * anchored TOP|LEFT at x 2 and the right one TOP|RIGHT (anchor 24) at x 174.
     */
    private void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (!showSoftKeyBar)
            return;
        g.setColor(0x00aaaaaa);
        g.fillRect(0, 195, 176, 25);
        g.setColor(0x00444444);
        g.fillRect(0, 195, 176, 2);
        g.setColor(0x00ffffff);
        g.fillRect(0, 196, 176, 1);
        g.setColor(0);
        if (leftSoftKey != -1)
            g.drawString(buttonLabels[leftSoftKey], 2, 197, 20);
        if (rightSoftKey != -1)
            g.drawString(buttonLabels[rightSoftKey], 174, 197, 24);
    }

    /**
     * Framed button: outlines from entries 0 to 2 of palette row bt, a fill from entry 4, four
     * 5-pixel corner sprites from image 7, and str centred near the top in the medium font.
     */
    private void drawButton(Graphics g, String str, int x, int y, int w, int h, int bt) {
        int paletteBase = bt * 5;
        int fontColor = 0x442501;
        g.setColor(palette[paletteBase]);
        g.drawRect(x, y, w, h);
        g.setColor(palette[paletteBase + 1]);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(palette[paletteBase + 2]);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        // Style 5 draws no fill, so it works as a highlight frame over a button already drawn.
        if (bt != 5) {
            g.setColor(palette[paletteBase + 4]);
            g.fillRect(x + 3, y + 3, w - 5, h - 5);
        }
        int cornerX = 24;
        int cornerY = 18;
        // Styles above 5 take their corner sprites from a second row at y 104.
        if (bt > 5) {
            cornerX = -114;
            cornerY = 104;
        }

        drawImagePart(g, (byte)7, x, y, cornerX + bt * 18, cornerY, 5, 5);
        drawImagePart(g, (byte)7, x + w - 5, y, cornerX + bt * 18 + 18 - 5, cornerY, 5, 5);
        drawImagePart(g, (byte)7, x, y + h - 5, cornerX + bt * 18, cornerY + 18 - 5, 5, 5);
        drawImagePart(g, (byte)7, x + w - 5, y + h - 5, cornerX + bt * 18 + 18 - 5, cornerY + 18 - 5, 5, 5);
        g.setColor(fontColor);
        g.setFont(MainCanvas.mediumFont);
        g.drawString(str, w / 2 + x, y + 3, 17);
    }

    /**
     * Loads the picture, sets the clip to the target rectangle, then draws the whole picture
     * shifted by (srcx, srcy) so only that part shows. The clip is reset to the full 176 by 220
     * screen afterwards.
     */
    private void drawImagePart(Graphics g, byte imgIndex, int x, int y, int srcx, int srcy, int width, int height) {
        loadImage(imgIndex);
        g.setClip(x, y, width, height);
        g.drawImage(images[imgIndex], x - srcx, y - srcy, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Decodes lazily from imageBytes and caches the result; i must be below 50.
     */
    private void loadImage(byte i) {
        // The cache array is recreated if a caller has just set it to null.
        if (images == null)
            images = new Image[50];
        if (images[i] == null) {
            images[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
        }
    }

    /**
     * Runs once, after loading: opens the title menu with the save header from loadState, loads
     * the soft-key strip, resets map and history state, and creates the GameState used by phase
     * 12.
     */
    private void initialize() {
        phase = 2;
        defeatedFaction = -1;
        state = 0;
        activeUnit = 0;
        setSoftKeys((byte) 7, (byte) 1);
        battle = new ScenarioMenu(this);
        battle.buildMenu(loadState());
        try {
            softKeyBarImage = Image.createImage("/img/bg_bar.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showSoftKeyBar = true;
        mode = 0;
        attackType = 0;
        activeUnit = 0;
        cameraX = 0;
        cameraY = 0;
        historyCursor = 0;
        historyCount = 0;
        defeatedFaction = -1;
        generalHistory = null;
        townHistory = null;
        if (statusMessage != null) {
            statusMessage = null;
        }
        gameState = new GameState(176, 220);
    }

    /**
     * Builds all 228 entries: 0 to 99 are read in order from hero.dat for the given data set and
     * playerFaction, and 100 to 227 are blank entries whose id is their index.
     */
    private void loadHeroes(int scenario) {
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/hero.dat"));
        generals = new Troop[228];
        for (int i = 0; i < 228; i++) {
            if (i < 100) {
                generals[i] = new Troop(file, scenario, playerFaction);
            } else {
                generals[i] = new Troop((short) (i));
            }
        }
        try {
            file.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the 42 towns in order from town.dat for the given data set.
     */
    private void loadTowns(int scenario) {
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/town.dat"));
        towns = new Squad[42];
        for (int i = 0; i < 42; i++) {
            towns[i] = new Squad(file, scenario);
        }
        try {
            file.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // History buffers exist only for games started while phase is 4, which both branches of
        // update set before this call.
        if (phase == 4) {
            generalHistory = new byte[1][][];
            generalHistory[0] = new byte[228][];
            for (int i = 0; i < generalHistory[0].length; i++) {
                generalHistory[0][i] = new byte[20];
            }
            townHistory = new byte[1][][];
            townHistory[0] = new byte[42][];
            for (int i = 0; i < townHistory[0].length; i++) {
                townHistory[0][i] = new byte[14];
            }
        }
    }

    /**
     * map.pac holds three sections, each a four-byte length followed by data, and the sections
     * before the wanted one are skipped byte by byte. Data is a width byte, a height byte, then
     * height rows of width tile bytes.
     */
    private void loadMap(int scenario) {
        int bytesToSkip;
        DataInputStream file;
        if (scenario > 2)
            scenario = 2;
        file = new DataInputStream(getClass().getResourceAsStream("/map.pac"));
        try {
            for (int i = 0; i < 3; i++) {
                bytesToSkip = file.readInt();
                if (i == scenario) {
                    background.mapWidth = file.readByte();
                    background.mapHeight = file.readByte();

                    background.tiles = new short[background.mapHeight][background.mapWidth];
                    int paletteShift = 0;
                    // Tile values of data set 2 are lowered by 1.
                    if (scenario > 1) {
                        paletteShift = 1;
                    }
                    for (int j = 0; j < background.mapHeight; j++) {
                        for (int k = 0; k < background.mapWidth; k++) {
                            background.tiles[j][k] = (byte) (file.readByte() - paletteShift);
                        }
                    }
                    file.close();

                    break;
                } else {
                    for (int j = 0; j < bytesToSkip; j++)
                        file.readByte();

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Image 8 is the tileset, 16 tiles per row; scenes that release the cache reload it before
        // going back to the map.
        loadImage((byte)8);
        background.tileset = images[8];
        background.tilesPerRow = 16;
    }


    /**
     * Places the soldier entries each scenario town starts with, then puts every general with a
     * faction in play and into its town.
     */
    private void assignHeroes() {
        int slot = 0;
        for (int i = 0; i < 42; i++) {
            if (towns[i].inScenario) {
                // Each town with a tactic gets `startingTroopCount` extra generals from index 100 upwards.
                // The total must stay within 128 so that slot + 100 < 228.
                for (int j = 0; j < towns[i].startingTroopCount; j++) {
                    generals[slot + 100].townIndex = (byte) generals[i].id;
                    generals[slot + 100].faction = towns[i].ownerFaction;
                    if (towns[i].ownerFaction == playerFaction) {
                        generals[slot + 100].selected = true;
                    }
                    slot++;
                }
            }
        }
        // faction -1 marks an entry outside the scenario, which stays out of play.
        for (int i = 0; i < generals.length; i++) {
            // faction -1 means unassigned and townIndex -1 means no town. Only generals with
            // both set are added to a town.
            if (generals[i].faction != -1) {
                generals[i].inPlay = true;
                if (generals[i].townIndex != -1) {
                    towns[generals[i].townIndex].addUnit(generals[i]);
                }
            }
        }
    }

    private void drawPhase(int index)
    {
        switch(index)
        {
        default:
            break;

        case 0:
            background.tileset = null;
            images = null;
            MainCanvas.collectGarbage();
            images = new Image[50];
            Graphics graphics = background.bufferGraphics;
            graphics.setColor(0);
            graphics.fillRect(0, 0, background.viewWidth, background.viewHeight);
            drawImagePart(graphics, (byte)0, 0, 0, 0, 36, 88, 36);
            drawImagePart(graphics, (byte)0, 88, 0, 0, 36, 88, 36);
            int imgIdx = 0;
            imgIdx = attackType + 1;
            // The backdrop is image attackType + 1, or image 4 when the active town's townType
            // is 0.
            if(towns[activeUnit].townType == 0)
                imgIdx = 3 + 1;
            for(int i = 0; i < 3; i++)
            {
                drawImagePart(graphics, (byte)imgIdx, i * 80, 36, 0, 0, 80, 48);
                drawImagePart(graphics, (byte)5, i * 80, 84, 0, 0, 80, 59);
            }

            images[imgIdx] = null;
            images[5] = null;
            drawImagePart(graphics, (byte)0, 0, 140, 2, 0, 176, 36);
            drawImagePart(graphics, (byte)0, 0, 128, 90, 36, 20, 12);
            drawImagePart(graphics, (byte)0, 157, 128, 90, 36, 20, 12);
            images[0] = null;
            drawLabel(graphics, generals[duelists[0]].unitName, 34, 142);
            drawGeneral(graphics, 0, generals[duelists[0]].id, 45, 124);
            drawLabel(graphics, generals[duelists[1]].unitName, 142, 142);
            drawGeneral(graphics, 1, generals[duelists[1]].id, 131, 124);
            generals[duelists[0]].resetHitPoints();
            generals[duelists[1]].resetHitPoints();
            countdown = 0;
            break;

        case 1:
            background.tileset = null;
            images = null;
            MainCanvas.collectGarbage();
            images = new Image[50];
            Graphics graphics1 = background.bufferGraphics;
            int barCount0 = generals[duelists[0]].attackStat + generals[duelists[0]].bonusLevel;
            for(int i = 0; i < barCount0; i++)
                drawImagePart(graphics1, (byte)0, 6 + (i << 2), 162, 114, 36, 4, 10);

            int barCount1 = generals[duelists[1]].attackStat + generals[duelists[1]].bonusLevel;
            for(int i = 0; i < barCount1; i++)
                drawImagePart(graphics1, (byte)0, 170 - (i << 2), 162, 114, 36, 4, 10);

            for(int i = 0; i < 8; i++)
            {
                if(effectCodes[0][i] != 0)
                    drawImagePart(graphics1, (byte)0, 20 + i * 14, 129, (effectCodes[0][i] - 1) % 15 * 12, 72 + (effectCodes[0][i] - 1) / 15 * 12, 12, 12);
                if(effectCodes[1][i] != 0)
                    drawImagePart(graphics1, (byte)0, 142 - i * 14, 129, (effectCodes[1][i] - 1) % 15 * 12, 72 + (effectCodes[1][i] - 1) / 15 * 12, 12, 12);
            }

            break;

        case 2:
            break;

        case 3:
            background.tileset = null;
            images = null;
            MainCanvas.collectGarbage();
            images = new Image[50];
            Graphics graphics2 = background.bufferGraphics;
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, background.viewWidth, background.viewHeight);
            loadImage((byte)7);
            int imgIdx1 = 0;
            imgIdx1 = attackType + 1;
            if(towns[activeUnit].townType == 0)
                imgIdx1 = 3 + 1;
            for(int i = 0; i < 3; i++)
            {
                drawImagePart(graphics2, (byte)imgIdx1, i * 80, 9, 0, 0, 80, 48);
                drawImagePart(graphics2, (byte)5, i * 80, 57, 0, 0, 80, 59);
            }

            for(int i = 116; i < 176; i += 18)
            {
                for(int j = 0; j < 176; j += 18)
                    drawImagePart(graphics2, (byte)7, j, i, 132, 18, 18, 18);

            }

            loadImage((byte)0);
            int barData[] = new int[2];
            int statusData[] = new int[4];
            drawImagePart(graphics2, (byte)0, 0, 138, 0, 36, 88, 36);
            drawImagePart(graphics2, (byte)7, 6, 117, 0, 0, 18, 18);
            drawButton(graphics2, "", 26, 116, 62, 20, 3);
            if(leftSideLost)
            {
                drawButton(graphics2, "\u6355\u83B7\u4FD8\u864F", 40, 0, 96, 24, 0);
                drawLabel(graphics2, generals[duelists[0]].unitName, 57, 117);
                drawGeneral(graphics2, 0, generals[duelists[0]].id, 88, 98);
                drawImagePart(graphics2, (byte)7, 6, 117, iconFrames[generals[duelists[0]].imageIndex], 0, 18, 18);
                byte attRange = generals[duelists[0]].loyalty;
                // The pair at loyalty * 2 holds the upper bounds of the first two bands; a pair
                // (3, 6) shows the rows 1-3, 4-6 and 7-10.
                barData[0] = leftFateThresholds[attRange << 1];
                barData[1] = leftFateThresholds[(attRange << 1) + 1];
                statusData[0] = generals[duelists[0]].attackStat;
                statusData[1] = generals[duelists[0]].defenseStat;
                statusData[2] = generals[duelists[0]].loyalty;
                statusData[3] = generals[duelists[0]].skill;
            } else
            {
                drawButton(graphics2, "\u5F52\u8FD8\u4FD8\u864F", 40, 0, 96, 24, 0);
                drawLabel(graphics2, generals[duelists[1]].unitName, 57, 117);
                drawGeneral(graphics2, 0, generals[duelists[1]].id, 88, 98);
                drawImagePart(graphics2, (byte)7, 6, 117, iconFrames[generals[duelists[1]].imageIndex], 0, 18, 18);
                byte attRange = generals[duelists[1]].loyalty;
                barData[0] = rightFateThresholds[attRange << 1];
                barData[1] = rightFateThresholds[(attRange << 1) + 1];
                statusData[0] = generals[duelists[1]].attackStat;
                statusData[1] = generals[duelists[1]].defenseStat;
                statusData[2] = generals[duelists[1]].loyalty;
                statusData[3] = generals[duelists[1]].skill;
            }
            drawImagePart(graphics2, (byte)7, 89, 117, 0, 0, 18, 18);
            drawImagePart(graphics2, (byte)0, 89, 117, 108, 54, 18, 18);
            drawButton(graphics2, "", 108, 116, 68, 20, 3);
            if(1 < barData[0])
            {
                drawNumber(graphics2, 1, 132, 126, 1);
                drawImagePart(graphics2, (byte)7, 140, 120, 72, 132, 8, 12);
                drawNumber(graphics2, barData[0], 156, 126, 1);
            } else
            {
                drawNumber(graphics2, 1, 144, 126, 1);
            }
            drawImagePart(graphics2, (byte)7, 89, 137, 0, 0, 18, 18);
            if(leftSideLost)
                drawImagePart(graphics2, (byte)0, 89, 137, 126, 54, 18, 18);
            else
                drawImagePart(graphics2, (byte)0, 89, 137, 144, 54, 18, 18);
            drawButton(graphics2, "", 108, 136, 68, 20, 3);
            if(barData[1] == -1)
            {
                drawButton(graphics2, "", 108, 136, 68, 20, 4);
            } else
            {
                drawButton(graphics2, "", 108, 136, 68, 20, 3);
                if(barData[0] + 1 < barData[1])
                {
                    drawNumber(graphics2, barData[0] + 1, 132, 146, 1);
                    drawImagePart(graphics2, (byte)7, 140, 140, 72, 132, 8, 12);
                    drawNumber(graphics2, barData[1], 156, 146, 1);
                } else
                {
                    drawNumber(graphics2, 2, 144, 146, 1);
                }
            }
            drawImagePart(graphics2, (byte)7, 89, 157, 0, 0, 18, 18);
            if(leftSideLost)
                drawImagePart(graphics2, (byte)0, 89, 157, 144, 54, 18, 18);
            else
                drawImagePart(graphics2, (byte)0, 89, 157, 126, 54, 18, 18);
            drawButton(graphics2, "", 108, 156, 68, 20, 3);
            if(barData[1] + 1 == 10)
            {
                drawNumber(graphics2, 10, 144, 166, 1);
            } else
            {
                if(barData[1] == -1)
                    drawNumber(graphics2, barData[0] + 1, 129, 166, 1);
                else
                    drawNumber(graphics2, barData[1] + 1, 129, 166, 1);
                drawImagePart(graphics2, (byte)7, 140, 160, 72, 132, 8, 12);
                drawNumber(graphics2, 10, 159, 166, 0);
            }
            break;
        }
    }

    private void drawGeneral(Graphics graphics, int index, int idx, int x, int y)
    {
        // Side 0 is drawn mirrored
        byte flip = (byte)(index != 0 ? 1 : -1);

        if(generals[idx].isLord)
        {
            if(generals[idx].imageIndex == 0)
            {
                loadImage((byte)14);
                drawImageClipped(graphics, images[14], x - 32, y - 64, 0, 0, flip * 64, 64);
                images[14] = null;
            } else
            if(generals[idx].imageIndex == 1)
            {
                loadImage((byte)15);
                drawImageClipped(graphics, images[15], x - 32, y - 64, 0, 0, flip * 64, 64);
                images[15] = null;
            } else
            if(generals[idx].imageIndex == 3)
            {
                loadImage((byte)12);
                drawImageClipped(graphics, images[12], x - 32, y - 64, 0, 0, flip * 64, 64);
                images[12] = null;
            }
        } else
        if(generals[idx].imageIndex == 0)
        {
            loadImage((byte)9);
            drawImageClipped(graphics, images[9], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[9] = null;
        } else
        if(generals[idx].imageIndex == 1)
        {
            loadImage((byte)10);
            drawImageClipped(graphics, images[10], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[10] = null;
        } else
        if(generals[idx].imageIndex == 2)
        {
            loadImage((byte)11);
            drawImageClipped(graphics, images[11], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[11] = null;
        } else
        if(generals[idx].imageIndex == 3)
        {
            loadImage((byte)12);
            drawImageClipped(graphics, images[12], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[12] = null;
        } else
        if(generals[idx].imageIndex == 4)
        {
            loadImage((byte)13);
            drawImageClipped(graphics, images[13], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[13] = null;
        } else
        if(generals[idx].imageIndex == 6)
        {
            loadImage((byte)16);
            drawImageClipped(graphics, images[16], x - 39, y - 42, 0, 0, flip * 78, 42);
            images[16] = null;
        } else
        if(generals[idx].imageIndex == 7)
        {
            loadImage((byte)17);
            drawImageClipped(graphics, images[17], x - 39, y - 53, 0, 0, flip * 58, 53);
            images[17] = null;
        } else
        if(generals[idx].imageIndex == 8)
        {
            loadImage((byte)18);
            drawImageClipped(graphics, images[18], x - 39, y - 48, 0, 0, flip * 39, 48);
            images[18] = null;
        }
    }

    // Returns a random value in [0, x)
    private static int randomInt(int x)
    {
        int iVal = MainCanvas.random.nextInt();
        iVal &= 0xfffff;
        iVal *= x;
        iVal >>= 20;
        return iVal;
    }

    private void setCursor(int cX, int cY)
    {
        cursorX = cX;
        cursorY = cY;
        background.scrollTo(cX, cY);
        cameraX = background.scrollX;
        cameraY = background.scrollY;
    }

    private void updateTownOwners()
    {
        // Assumes at least 42 towns. ownerFaction takes the faction of unit 0 when the town has a
        // tactic and a unit, else 0.
        for(int i = 0; i < 42; i++)
            if(towns[i].inScenario && towns[i].getUnitId(0) != -1)
                towns[i].ownerFaction = towns[i].getUnit(0).faction;
            else
                towns[i].ownerFaction = 0;

    }

    private static byte packBits(boolean a[], int len)
    {
        byte loByte = 0;
        for(int i = 0; i < len; i++)
        {
            if(i != 0)
                loByte <<= 1;
            if(a[i])
                loByte++;
        }

        return loByte;
    }

    private static boolean[] unpackBits(byte loByte, int len)
    {
        boolean a[] = new boolean[len];
        for(int i = len - 1; i >= 0; i--)
        {
            if(i != len - 1)
                loByte >>= 1;
            if((loByte & 1) > 0)
                a[i] = true;
        }

        return a;
    }

    private static short toShort(byte loByte, byte loByte2)
    {
        return (short)((loByte & 0xff) + ((loByte2 & 0xff) << 8));
    }

    private static byte[] shortToBytes(short s)
    {
        byte ret[] = new byte[2];
        ret[0] = (byte)s;
        ret[1] = (byte)(s >> 8);
        return ret;
    }

    private static int bytesToInt(byte loByte, byte loByte2, byte loByte3, byte loByte4)
    {
        return (loByte & 0xff) + ((loByte2 & 0xff) << 8) + ((loByte3 & 0xff) << 16) + ((loByte4 & 0xff) << 24);
    }

    private static byte[] intToBytes(int i)
    {
        byte ret[] = new byte[4];
        ret[0] = (byte)i;
        ret[1] = (byte)(i >> 8);
        ret[2] = (byte)(i >> 16);
        ret[3] = (byte)(i >>> 24);
        return ret;
    }

    private void saveSoftKeys()
    {
        // restoreSoftKeys copies these back, so it returns whatever the last saveSoftKeys saved.
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
    }

    private void restoreSoftKeys()
    {
        leftSoftKey = savedLeftSoftKey;
        rightSoftKey = savedRightSoftKey;
    }

    // Writes a record, creating the store with three empty records when it is missing
    private static boolean saveRecord(int record, byte data[], int recordLen)
    {
        javax.microedition.rms.RecordStore recordStore = null;
        try
        {
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("SangokuDx", false);
            if(recordStore == null)
            {
                byte dummy[] = new byte[1];
                recordStore = javax.microedition.rms.RecordStore.openRecordStore("SangokuDx", true);
                recordStore.addRecord(dummy, 0, 1);
                recordStore.addRecord(dummy, 0, 1);
                recordStore.addRecord(dummy, 0, 1);
            }
            recordStore.setRecord(record, data, 0, data.length);
            recordStore.closeRecordStore();
            return true;
        }
        catch(javax.microedition.rms.RecordStoreException e)
        {
            // Reached when the store is missing and could not be opened without creating it; it is
            // created, padded to three one-byte records, then written. Returns false if this also
            // fails. A store that opened but could not be written is only closed.
            try
            {
                if(recordStore != null)
                {
                    recordStore.closeRecordStore();
                    return false;
                }
                recordStore = javax.microedition.rms.RecordStore.openRecordStore("SangokuDx", true);
                byte dummy[] = new byte[1];
                recordStore.addRecord(dummy, 0, 1);
                recordStore.addRecord(dummy, 0, 1);
                recordStore.addRecord(dummy, 0, 1);
                recordStore.setRecord(record, data, 0, data.length);
                recordStore.closeRecordStore();
                return true;
            }
            catch(javax.microedition.rms.RecordStoreException e2)
            {
                return false;
            }
        }
    }

    private void drawIntroPanel(Graphics graphics, int index, boolean rightSide)
    {
        if(introTexts == null)
        {
            introTexts = new String[100];
            InputStream inputStream = getClass().getResourceAsStream("/intru.dat");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            try
            {
                for(int i = 0; i < 100; i++)
                {
                    introTexts[i] = null;
                    introTexts[i] = dataInputStream.readUTF();
                }

                dataInputStream.close();
                MainCanvas.collectGarbage();
            }
            catch(IOException ex)
            {
                introTexts = null;
                ex.printStackTrace();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 176);
        loadImage((byte)7);
        for(int y = 0; y < 200; y += 15)
            for(int x = 0; x < 176; x += 17)
                drawImagePart(graphics, (byte)7, x, y, 132, 19, 17, 15);

        int i = 30;
        graphics.drawString(Integer.toString(index), i, 18, 65);
        graphics.drawString(Integer.toString(index), i + 1, 18, 65);
        drawImagePart(graphics, (byte)7, 3, 5, 126, 78, 15, 15);
        drawImagePart(graphics, (byte)7, 42, 5, 150, 96, 15, 15);
        graphics.drawString(generals[index].unitName, i, 30, 17);
        graphics.drawString(generals[index].unitName, i + 1, 30, 17);
        graphics.drawString(generals[index].rankName, i, 54, 17);
        graphics.drawString(generals[index].rankName, i + 1, 54, 17);
        int width = 103;
        int height = 76;
        int y = 2;
        drawTextBox(graphics, "", width - 33, 0, width, height, 1, true);
        for(int j = 0; j < 3; j++)
        {
            drawImagePart(graphics, (byte)7, width + 18, y + 6 + j * 24, 36, 78, 41, 11);
            if(j == 0)
            {
                graphics.drawString("\u529B\u91CF", width - 8, y + 2 + j * 24, 17);
                for(int k = 0; k < generals[index].attackStat; k++)
                    drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

            } else
            if(j == 1)
            {
                graphics.drawString("\u667A\u529B", width - 8, y + 2 + j * 24, 17);
                for(int k = 0; k < generals[index].defenseStat; k++)
                    drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

                continue;
            } else
            if(j == 2)
            {
                graphics.drawString("\u5FE0\u8BDA", width - 8, y + 2 + j * 24, 17);
                // Elite generals show baseLoyalty in the third row instead of loyalty.
                if(generals[index].isLord)
                {
                    for(int k = 0; k < generals[index].baseLoyalty; k++)
                        drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

                    continue;
                }
                for(int k = 0; k < generals[index].loyalty; k++)
                    drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

            }
        }

        y = 80;
        drawTextBox(graphics, introTexts != null ? introTexts[index] : null, 3, y, 170, 96, 1, true);
    }

    public final void pauseGame()
    {
        if(phase != 12)
            paused = true;
        CreditsScreen.pause();
    }

    public final void requestQuit()
    {
        MainCanvas.keyDelayFrames = 2;
        engineRunning = false;
        quitRequested = true;
        owner = null;
        CreditsScreen.release();
    }

    public final void openGeneralList()
    {
        phase = 11;
        saveSoftKeys();
        setSoftKeys((byte)-1, (byte)2);
        cursor = 0;
    }

    private void animateSlide(Graphics graphics, int side)
    {
        if(animatingLeft && side == 0)
        {
            if(flashTimer < 6)
            {
                int y = 90;
                int x = 40;
                drawImagePart(graphics, (byte)6, x - flashTimer * (flashTimer / 2 != 2 ? 15 : 8), y + flashTimer * 15, 94 + flashTimer * 29, 29, flashTimer != 2 ? 29 : 19, 29);
            } else
            if(flashTimer < 10)
            {
                int x = 45;
                int y = 124;
                drawGeneral(graphics, 0, generals[duelists[0]].id, x - offsets[((flashTimer / 2 - 3) << 1)], y + offsets[((flashTimer / 2 - 3) << 1) + 1]);
            }
            flashTimer++;
            if(flashTimer >= 10)
            {
                animatingLeft = false;
                flashTimer = 0;
            }
        } else
        if(animatingRight && side == 1)
        {
            if(delay < 6)
            {
                int y = 90;
                int x = 107;
                drawImagePart(graphics, (byte)6, x + delay * 15, y + delay * 15, 94 + delay * 29, 0, delay / 2 != 2 ? 29 : 19, 29);
            } else
            if(delay < 10)
            {
                int x = 131;
                int y = 124;
                drawGeneral(graphics, 1, generals[duelists[1]].id, x + offsets[((delay / 2 - 3) << 1)], y + offsets[((delay / 2 - 3) << 1) + 1]);
            }
            delay++;
            if(delay >= 10)
            {
                animatingRight = false;
                delay = 0;
            }
        }
    }

    private void checkDuelEnd()
    {
        // Side 0 is tested first, so if both sides have zero hitPoints, leftSideLost is set to true.
        if(generals[duelists[0]].hitPoints == 0)
        {
            leftSideLost = true;
            state = 1;
            setSoftKeys((byte)-1, (byte)-1);
        } else
        if(generals[duelists[1]].hitPoints == 0)
        {
            leftSideLost = false;
            state = 1;
            setSoftKeys((byte)-1, (byte)-1);
        } else
        if(MainCanvas.isLeftSoftPressed() || MainCanvas.isFireHeld())
        {
            state = 0;
            reelStopped[0] = false;
            reelStopped[1] = false;
            animFrame = 0;
            beginDuel(duelLineups[0][0], duelLineups[1][0]);
            countdown = 0;
            setSoftKeys((byte)-1, (byte)-1);
        }
    }

    private static void drawLeftBar(Graphics graphics, int x, int y, int hitPoints)
    {
        graphics.setColor(0);
        graphics.drawRect(0, 38, 82, 12);
        graphics.setColor(141, 9, 9);
        graphics.fillRect(1, 39, 81, 11);
        if(hitPoints != 0)
        {
            graphics.setColor(255, 246, 0);
            graphics.fillRect(1, 39, hitPoints <= 80 ? hitPoints : 80, 10);
        }
    }

    private static void drawRightBar(Graphics graphics, int x, int y, int hitPoints)
    {
        graphics.setColor(0);
        graphics.drawRect(96, 38, 82, 12);
        graphics.setColor(141, 9, 9);
        graphics.fillRect(97, 39, 81, 11);
        if(hitPoints != 0)
        {
            graphics.setColor(255, 246, 0);
            graphics.fillRect(97 + (80 - (hitPoints <= 80 ? hitPoints : 80)), 39, hitPoints <= 80 ? hitPoints : 80, 10);
        }
    }

    private static int calcDamage(int hitPoints, int roll)
    {
        int damage = 0;
        if(hitPoints < 12)
        {
            int a = roll <= hitPoints ? roll : hitPoints;
            damage = hitPoints - a;
        } else
        {
            int b = roll * 5 <= hitPoints ? roll * 5 : hitPoints - 10;
            damage = hitPoints - b;
        }
        return damage;
    }

    private boolean loadState()
    {
        byte data[] = new byte[19];
        loadRecord(1, data, 0);
        saveVersion = toShort(data[0], data[1]);
        chosenFlags = unpackBits(data[2], 5);

        for(int i = 0; i < archiveBuffer.length; i++)
            archiveBuffer[i] = data[i + 3];

        byte data2[] = new byte[16];
        // Record 2 holds four little-endian ints in order: scenario, cycle, playerFaction, morale.
        loadRecord(2, data2, 0);
        scenario = bytesToInt(data2[0], data2[1], data2[2], data2[3]);
        cycle = bytesToInt(data2[4], data2[5], data2[6], data2[7]);
        playerFaction = bytesToInt(data2[8], data2[9], data2[10], data2[11]);
        morale = bytesToInt(data2[12], data2[13], data2[14], data2[15]);
        // A save counts as usable only when saveVersion is positive and the last archive byte is
        // exactly 1.
        return saveVersion > 0 && archiveBuffer[15] == 1;
    }
}
