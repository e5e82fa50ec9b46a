import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller driven by paint(): each call is one frame. `phase` picks the screen, `state`
 * the step within it, and `tick`, `animFrame` and the other timers count frames.
 */
public final class BattleScreen
{
    public GameMenu menu;
    public boolean running;
    public boolean ready;
    private boolean paused;
    private boolean loaded;
    private int tick;
    private byte[][] imageData;
    private Image[] images;
    private DataInputStream packStream;
    public byte phase;
    private byte state;
    private SoundPlayer sound;
    private Background background;
    private int selection;
    private String message;
    private int messageTimer;
    private byte subState;
    private boolean showSoftKeys;
    /**
     * Indexed by playerLord - 1, so playerLord is 1-based here.
     */
    private byte[] rulerPortraits = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private byte selectedItem = -1;
    private int defeatedLord;
    private int playerLord;
    private General[] generals;
    private Town[] towns;
    private int currentTown;
    private int announcementType = 0;
    private String announcement;
    private int announcementTimer = 0;
    private int animFrame;
    private boolean redrawBackground = true;
    /**
     * Indices into generals for the two battle sides: 0 draws on the left, 1 on the right.
     */
    private short[] attackValues = new short[2];
    /**
     * Up to 8 damage codes per side. A code of 0 draws nothing.
     */
    private byte[][] damageCodes = new byte[2][8];
    private boolean attackerFirst;
    public TextViewer helpViewer;
    private String[] textLines;
    private int selectedGeneral;
    private boolean showGeneralInfo = false;
    private int[] lordColors = {16777215, 4416994, 16711680, 8453888, 4245504, 16711935, 65535, 16776960, 2105376, 16744448,
            8404992, 51328, 8421504, 9848575, 16777215};
    private byte[] offsets;
    private String[] lordNames;
    private Session session;
    private Image statusBar;

    public final void paint(Graphics g)
    {
        // Loading runs one step per frame so the progress bar can repaint between steps. tick -1
        // shows the splash, 0 loads sound, 1..50 read pack entries, and 51 finishes.
        if (!loaded)
        {
            // first frame: splash screen with an empty progress bar
            if (tick == -1)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                try
                {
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
                tick = 0;
                return;
            }
            if (tick == 0)
            {
                sound.load();
            }
            if (tick == 1)
            {
                // Opened once at tick 1 and kept open across frames. Each later frame reads the
                // next entry from the current stream position.
                packStream = new DataInputStream(getClass().getResourceAsStream("/image.pac"));
                imageData = new byte[50][];
                images = new Image[50];
            }
            // one length-prefixed image entry of the pack per frame
            if (tick >= 1 && tick < 51)
            {
                try
                {
                    int length = packStream.readInt();
                    imageData[tick - 1] = new byte[length];
                    packStream.readFully(imageData[tick - 1], 0, length);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < 10; i++)
            {
                // Segment i turns red once 2*tick > 10*i. For example, tick 25 lights segments
                // 0..4, and tick 46 lights all ten.
                g.setColor(tick << 1 > i * 10 ? 16711680 : 4478270);
                g.fillRect(38 + i * 10, 160, 8, 16);
            }
            // Runs after the tick-50 read, so the stream is closed only once every entry has been
            // taken.
            if (tick == 51)
            {
                try
                {
                    packStream.close();
                    packStream = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                loaded = true;
                initGame();
            }
            tick++;
            return;
        }
        if (paused)
        {
            // Resets the clip to the full 176x220 screen, since the previous frame may have
            // narrowed it.
            g.setClip(0, 0, 176, 220);
            MainCanvas.drawBackground(g);
            g.setColor(65280);
            g.drawString("\u6682\u505c\u4e2d", 88, 95, 17);
            g.drawString("\u8bf7\u63095\u952e\u8fd4\u56de\u6e38\u620f", 88, 120, 17);
            // Only fire leaves pause. The key flags are cleared so the same press is not also
            // handled by the game.
            if (MainCanvas.isFirePressed())
            {
                paused = false;
                MainCanvas.keyDelay = 0;
                MainCanvas.clearKeyFlags();
            }
            return;
        }
        // Phase 7 starts its own tracks below, so this per-frame call is skipped there.
        if (phase != 7)
        {
            SoundPlayer.play(true);
        }
        // keyDelay counts down once per frame and stops at -1. Input checks below treat a value
        // below 0 as ready, so setting it to N blocks input for about N frames.
        if (--MainCanvas.keyDelay < 0)
        {
            MainCanvas.keyDelay = -1;
        }
        if (redrawBackground)
        {
            MainCanvas.drawBackground(g);
        }
        if (message != null)
        {
            g.setColor(16777215);
            g.drawString(message, 88, 120, 65);
            // Source x alternates between 0 and 82 every 4 frames, which makes the indicator
            // blink.
            drawImagePart(g, (byte) 7, 136, 192, messageTimer / 4 % 2 * 82, 107, 43, 25);
            // && binds before ||. Fire closes the message only once messageTimer is below 16, and
            // when fire does close it, the countdown is not decremented that frame. Otherwise the
            // message closes when the countdown reaches 0.
            if (MainCanvas.isFirePressed() && messageTimer < 16 || --messageTimer == 0)
            {
                message = null;
                // Replacing the cache with a fresh 50-slot array drops every loaded image so it
                // can be collected.
                images = null;
                images = new Image[50];
                showSoftKeys = true;
                MainCanvas.keyDelay = 4;
                MainCanvas.clearKeyFlags();
                MainCanvas.collectGarbage();
            }
            return;
        }
        if (announcement != null)
        {
            // The banner is drawn only on its first frame. Later frames just count until it
            // closes.
            if (announcementTimer == 0)
            {
                suspendScreen();
                setSoftKeys((byte) -1, (byte) -1);
                drawSoftKeys(g);
                drawAnnouncement(g);
            }
            announcementTimer++;
            // Closes automatically after 30 frames. Fire can close it from frame 16 on.
            if (announcementTimer >= 30)
            {
                announcement = null;
                // During a battle (phase 5) the soft keys stay hidden instead of the screen being
                // resumed.
                if (phase != 5)
                {
                    resumeScreen();
                }
                else
                {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                redrawBackground = true;
                announcementTimer = 0;
                // Short input block plus cleared flags, so the closing press is not reused on the
                // next screen.
                MainCanvas.keyDelay = 2;
                MainCanvas.clearKeyFlags();
                return;
            }
            if (announcementTimer >= 16 && MainCanvas.isFirePressed())
            {
                announcement = null;
                redrawBackground = true;
                if (phase != 5)
                {
                    resumeScreen();
                }
                else
                {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                redrawBackground = true;
                announcementTimer = 0;
                MainCanvas.keyDelay = 2;
                MainCanvas.clearKeyFlags();
                return;
            }
            return;
        }
        if (showGeneralInfo)
        {
            drawMessageBox(g, "", 38, 40, 100, 96, 1, true);
            g.setColor(0);
            g.drawString("\u529b\u91cf", 63, 66, 17);
            g.drawString("\u667a\u529b", 63, 90, 17);
            g.drawString("\u5fe0\u8bda", 63, 114, 17);
            g.drawString(Integer.toString(generals[selectedGeneral].attackStat), 113, 66, 17);
            g.drawString(Integer.toString(generals[selectedGeneral].intellect), 113, 90, 17);
            g.drawString(Integer.toString(generals[selectedGeneral].loyalty), 113, 114, 17);
            g.drawString(generals[selectedGeneral].name, 88, 42, 17);
            // Needs keyDelay below 2, so the press that opened this box cannot close it straight
            // away.
            if (MainCanvas.keyDelay < 2 && MainCanvas.isRightSoftPressed())
            {
                setSoftKeys((byte) 5, (byte) 2);
                showGeneralInfo = false;
                redrawBackground = true;
                selectedGeneral = -1;
            }
            return;
        }
        switch (phase)
        {
            case 2:
                drawTitleMenu(g);
                break;
            case 4:
                drawMap(g);
                break;
            case 5:
                updateBattle();
                drawBattle(g);
                g.drawImage(statusBar, 0, 176, 20);
                break;
            case 6:
                drawOrders(g);
                g.drawImage(statusBar, 0, 176, 20);
                break;
            case 7:
                {
                    // ending screens
                    setSoftKeys((byte) -1, (byte) -1);
                    switch (state)
                    {
                        case 0:
                            // tick < 0 marks entry into this ending state. Music and setup run
                            // once, then tick counts from 0.
                            if (tick < 0)
                            {
                                SoundPlayer.track = 2;
                                SoundPlayer.play(false);
                                tick = 0;
                                MainCanvas.clearKeyFlags();
                            }
                            drawImagePart(g, (byte) 33, 0, 20, 0, 0, 176, 59);
                            drawImagePart(g, (byte) 33, 60, 100, 0, 59, 55, 47);
                            break;
                        case 1:
                            if (tick < 0)
                            {
                                SoundPlayer.track = 8;
                                SoundPlayer.play(false);
                                tick = 0;
                                scrollTo(towns[currentTown].x, towns[currentTown].y);
                                MainCanvas.clearKeyFlags();
                            }
                            scrollCamera(g);
                            drawHighlight(g);
                            if (++animFrame > 8)
                            {
                                animFrame = 0;
                            }
                            drawHpBars(g, animFrame);
                            // Portrait chosen through rulerPortraits with the 1-based playerLord.
                            drawPortrait(g, rulerPortraits[playerLord - 1], 60, 40);
                            drawMessage(g, "\u606d\u559c\uff0c\u7edf\u4e00\u4e86\uff01", 10, 100, 156, 24, 0);
                            break;
                        case 2:
                            if (tick < 0)
                            {
                                SoundPlayer.track = 8;
                                SoundPlayer.play(false);
                                tick = 0;
                            }
                            drawImagePart(g, (byte) 33, 0, 20, 0, 0, 176, 59);
                            drawImagePart(g, (byte) 33, 63, 100, 55, 59, 50, 47);
                            break;
                        default:
                            break;
                    }
                    // tick only advances while input is not blocked, so the frame counts below
                    // pause during a key delay.
                    if (MainCanvas.keyDelay < 0)
                    {
                        switch (state)
                        {
                            case 0:
                            case 2:
                                // Leaves after 24 frames if fire is pressed, or after 48 frames
                                // regardless. ++tick is always evaluated first.
                                if (++tick >= 24 && MainCanvas.isFirePressed() || tick >= 48)
                                {
                                    state = 0;
                                    phase = 2;
                                    // Returning to the title builds a fresh Session and clears
                                    // defeatedLord.
                                    session = new Session(this);
                                    session.start(hasSavedGame());
                                    defeatedLord = -1;
                                    setSoftKeys((byte) 7, (byte) 1);
                                    selection = 0;
                                    images = null;
                                    MainCanvas.collectGarbage();
                                    tick = 0;
                                    MainCanvas.keyDelay = 4;
                                    MainCanvas.clearKeyFlags();
                                }
                                break;
                            case 1:
                                // Stays until 36 frames pass, or fire is pressed from frame 18 on.
                                if (++tick < 36 && (!MainCanvas.isFirePressed() || tick < 18))
                                {
                                    break;
                                }
                                state = 2;
                                // tick -1 makes state 2 run its one-time setup on its first frame.
                                tick = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 9:
                if (helpViewer == null)
                {
                    helpViewer = new TextViewer("help.dat", 176, 200, 4);
                }
                TextViewer.paint(g);
                if (MainCanvas.isRightSoftPressed())
                {
                    phase = 2;
                    defeatedLord = -1;
                    resumeScreen();
                }
                break;
            case 10:
                setSoftKeys((byte) 7, (byte) 2);
                SoundPlayer.paint(g);
                if (MainCanvas.isRightSoftPressed())
                {
                    phase = 2;
                    defeatedLord = -1;
                    resumeScreen();
                }
                break;
            case 11:
                if (generals == null)
                {
                    loadGenerals(0);
                }
                drawGeneralPage(g, selectedGeneral, true);
                if (MainCanvas.keyDelay < 0)
                {
                    if (MainCanvas.isUpPressed())
                    {
                        // Wraps around within 0..99, so the general list loaded here must hold at
                        // least 100 entries.
                        if (--selectedGeneral < 0)
                        {
                            selectedGeneral = 99;
                        }
                        MainCanvas.keyDelay = 2;
                        break;
                    }
                    if (MainCanvas.isDownPressed())
                    {
                        if (++selectedGeneral > 99)
                        {
                            selectedGeneral = 0;
                        }
                        MainCanvas.keyDelay = 2;
                        break;
                    }
                    if (MainCanvas.isRightSoftPressed())
                    {
                        resumeScreen();
                        MainCanvas.keyDelay = 2;
                        phase = 2;
                        defeatedLord = -1;
                        selectedGeneral = -1;
                        textLines = null;
                        MainCanvas.collectGarbage();
                    }
                }
                break;
            case 12:
                // Soft keys are handled only in menu states 1 and 4. Either key takes state 4 back
                // to state 1.
                if (GameMenu.state == 1 || GameMenu.state == 4)
                {
                    if (MainCanvas.isLeftSoftPressed())
                    {
                        if (GameMenu.state == 4)
                        {
                            GameMenu.state = 1;
                        }
                        else
                        {
                            menu.confirm();
                        }
                    }
                    else if (MainCanvas.isRightSoftPressed())
                    {
                        if (GameMenu.state == 4)
                        {
                            GameMenu.state = 1;
                        }
                        else
                        {
                            phase = (byte) GameMenu.nextPhase();
                        }
                    }
                }
                menu.paint(g);
                // State 3 ends the menu. Choice 1 applies the menu result to the session before
                // leaving.
                if (GameMenu.state == 3)
                {
                    switch (GameMenu.choice)
                    {
                        case 1:
                            GameMenu.apply(session.data);
                            session.mode = 7;
                            break;
                        default:
                            break;
                    }
                    phase = (byte) GameMenu.nextPhase();
                }
                break;
            default:
                break;
        }
        if (showSoftKeys)
        {
            drawSoftKeys(g);
        }
    }

    private void drawAnnouncement(Graphics g)
    {
        switch (announcementType)
        {
            case 0:
                drawMessageBox(g, announcement, 10, 88, 156, 48, 1, true);
                return;
            case 1:
                {
                    int lord;
                    // Finds the index of the lord named in the announcement text. If no name
                    // matches, lord ends at lordNames.length.
                    for (lord = 0; lord < lordNames.length && !announcement.equals(lordNames[lord]); lord++) {}
                    g.setColor(lordColors[lord]);
                    g.fillRect(0, 68, 176, 40);
                    g.setColor(15379534);
                    g.fillRect(0, 71, 176, 34);
                    // Lord banner images occupy slots starting at 18: lord 0 uses slot 18, lord 3
                    // uses slot 21. The image is freed right after drawing.
                    loadImage((byte) (lord + 19 - 1));
                    g.drawImage(images[lord + 19 - 1], 88, 88, 3);
                    images[lord + 19 - 1] = null;
                    MainCanvas.collectGarbage();
                    return;
                }
            case 2:
                {
                    // If the defeated lord is the player, the game switches to the ending phase
                    // (7, state 0), with tick -1 so its setup runs on the next frame.
                    if (defeatedLord == playerLord)
                    {
                        phase = 7;
                        state = 0;
                        setSoftKeys((byte) -1, (byte) -1);
                        tick = -1;
                        images = null;
                        images = new Image[50];
                        loadImage((byte) 8);
                        background.overlay = images[8];
                        MainCanvas.collectGarbage();
                    }
                    else if (defeatedLord != -1 && announcement.equals(lordNames[defeatedLord]))
                    {
                        defeatedLord = -1;
                    }
                    int lord;
                    for (lord = 0; lord < lordNames.length && !announcement.equals(lordNames[lord]); lord++) {}
                    scrollTo(towns[currentTown].x, towns[currentTown].y);
                    scrollCamera(g);
                    drawHighlight(g);
                    if (++animFrame > 8)
                    {
                        animFrame = 0;
                    }
                    drawHpBars(g, animFrame);
                    g.setColor(lordColors[lord]);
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

    private void drawBattle(Graphics g)
    {
        // Map phase with state 5 shows only the map, camera and HP bars.
        if (phase == 4 && state == 5)
        {
            scrollCamera(g);
            drawHighlight(g);
            drawHpBars(g, 0);
            return;
        }
        switch (state)
        {
            case 0:
                scrollCamera(g);
                drawHighlight(g);
                drawHpBars(g, 0);
                return;
            case 1:
                scrollCamera(g);
                drawHighlight(g);
                drawBattle2(g);
                return;

            case 2:
                scrollCamera(g);
                drawHighlight(g);
                drawBattle2(g);
                return;

            case 3:
                scrollCamera(g);
                drawHighlight(g);
                drawHpBars(g, 0);
                return;

            case 7:
            case 10:
                paintField(g);
                g.setColor(0);
                g.fillRect(0, 176, 176, 50);
                // Each bar is drawn with the power of the general on that side, taken from
                // attackValues.
                drawLeftBar(g, 0, 38, generals[attackValues[0]].power);
                drawRightBar(g, 96, 38, generals[attackValues[1]].power);
                return;

            case 11:
                paintField(g);

                g.setColor(0);
                g.fillRect(0, 176, 176, 50);
                // animFrame runs in three stages: 0..5 moves the projectile, 6..9 draws the
                // general, and 10..26 holds the impact image.
                if (animFrame < 6)
                {
                    if (attackerFirst)
                        drawImagePart(g, (byte) 6, 40 - animFrame * (animFrame / 2 == 2 ? 8 : 15), 90 + animFrame * 15, 94 + animFrame * 29, 29, animFrame == 2 ? 19 : 29, 29);
                    else
                        drawImagePart(g, (byte) 6, 107 + animFrame * 15, 90 + animFrame * 15, 94 + animFrame * 29, 0, animFrame / 2 == 2 ? 19 : 29, 29);
                    animFrame++;
                }
                else
                    if (animFrame < 10)
                    {
                        if (attackerFirst)
                            drawGeneral(g, 0, generals[attackValues[0]].unitType, 45 - offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                        else
                            drawGeneral(g, 1, generals[attackValues[1]].unitType, 131 + offsets[animFrame / 2 - 3 << 1], 124 + offsets[(animFrame / 2 - 3 << 1) + 1]);
                        animFrame++;
                    }
                    else
                        if (animFrame <= 26)
                        {
                            if (attackerFirst)
                                drawImagePart(g, (byte) 6, 62, 53, 0, 0, 52, 50);
                            else
                                drawImagePart(g, (byte) 6, 71, 51, 56, 0, 34, 54);
                            // Stops counting at 26, so the impact image stays on screen on later
                            // frames.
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

                g.drawImage(background.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // done drops to 0 while either side still has pips to reveal.
                int done = 1, i;
                // Each side shows attackStat + bonusLevel pips. Pip i appears once animFrame > i.
                int max = generals[attackValues[0]].attackStat + generals[attackValues[0]].bonusLevel;
                for (i = 0; i < max; i++)
                {
                    if (animFrame > i)
                    {
                        // Left pips step 4px rightward from x 6. The right side mirrors this
                        // leftward from x 170.
                        drawImagePart(g, (byte) 0, 6 + (i << 2), 162, 114, 36, 4, 10);
                    }
                    // Damage codes start appearing when animFrame reaches attackStat, one per
                    // frame, for at most 8 frames to match the width of damageCodes.
                    if (animFrame >= generals[attackValues[0]].attackStat && (animFrame - generals[attackValues[0]].attackStat) < 8)
                    {
                        if (damageCodes[0][animFrame - generals[attackValues[0]].attackStat] != 0)
                        {
                            // Code c picks a cell in a 12x12 grid 15 cells wide starting at y 72.
                            // For example, c = 17 gives source x 12 and y 84.
                            drawImagePart(g, (byte) 0, 20 + (animFrame - generals[attackValues[0]].attackStat) * 14, 129, ((damageCodes[0][animFrame - generals[attackValues[0]].attackStat] - 1) % 15) * 12, 72 + ((damageCodes[0][animFrame - generals[attackValues[0]].attackStat] - 1) / 15) * 12, 12, 12);
                        }
                    }
                }
                if (animFrame < max)
                {
                    done = 0;
                }
                max = generals[attackValues[1]].attackStat + generals[attackValues[1]].bonusLevel;
                for (i = 0; i < max; i++)
                {
                    if (animFrame > i)
                    {
                        drawImagePart(g, (byte) 0, 170 - (i << 2), 162, 114, 36, 4, 10);
                    }
                    if (animFrame >= generals[attackValues[1]].attackStat && (animFrame - generals[attackValues[1]].attackStat) < 8)
                    {
                        if (damageCodes[1][animFrame - generals[attackValues[1]].attackStat] != 0)
                        {
                            drawImagePart(g, (byte) 0, 142 - (animFrame - generals[attackValues[1]].attackStat) * 14, 129, ((damageCodes[1][animFrame - generals[attackValues[1]].attackStat] - 1) % 15) * 12, 72 + ((damageCodes[1][animFrame - generals[attackValues[1]].attackStat] - 1) / 15) * 12, 12, 12);
                        }
                    }
                }
                if (animFrame < max)
                {
                    done = 0;
                }
                animFrame++;
                // Once both sides have shown all their pips, the battle moves to state 10.
                if (done != 0)
                {
                    state = 10;
                    drawPhase(1);
                }
                return;
        }

    }
}
