import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    private byte[][] frameData;
    private Troop[] generals;
    private boolean paused;

    private int attackType;
    private int cameraX;
    private int cameraY;
    private int flashTimer;
    private boolean inputLocked;
    private int activeOwner;
    private int activeUnit;
    private int counter;
    private Squad[] towns;
    private byte state;
    public boolean busy2;
    private boolean animatingRight;
    private byte direction;
    private boolean alive[] = new boolean[2];
    private byte facing;
    private int cash;
    private boolean animatingLeft;
    private String title;
    private int cycle;
    private short attackValues[] = new short[2];
    public byte phase;
    private int messageTimer;
    private MainCanvas owner;
    public boolean redraw;
    private boolean attackerFirst;
    private byte lastKind;
    private byte savedTurnSubPhase;
    private boolean chosenFlags[] = new boolean[5];
    private int animFrame;
    private int cursorX;
    private int cursorY;
    private TileMap background;
    private int countdown = -1;
    private byte damageCodes[][] = new byte[2][8];
    private int morale;
    private short cursorPos = 0;
    private int cursor;
    private int delay;
    private short cardDeck[][] = new short[2][4];
    private byte archiveBuffer[] = new byte[16];
    private Image images[];

    private void drawPhase(int index)
    {
        switch(index)
        {
        default:
            break;

        case 0:
            // References are dropped and garbage collected before the new image array is made, so
            // old images can be reclaimed first.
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
            // The backdrop is image attackType + 1, or image 4 when the active town's tacticType
            // is 0.
            if(towns[activeUnit].tacticType == 0)
                imgIdx = 3 + 1;
            for(int i = 0; i < 3; i++)
            {
                drawImagePart(graphics, (byte)imgIdx, i * 80, 36, 0, 0, 80, 48);
                drawImagePart(graphics, (byte)5, i * 80, 84, 0, 0, 80, 59);
            }

            // Each image slot is cleared right after its last use so the memory can be reclaimed
            // during the draw.
            images[imgIdx] = null;
            images[5] = null;
            drawImagePart(graphics, (byte)0, 0, 140, 2, 0, 176, 36);
            drawImagePart(graphics, (byte)0, 0, 128, 90, 36, 20, 12);
            drawImagePart(graphics, (byte)0, 157, 128, 90, 36, 20, 12);
            images[0] = null;
            drawLabel(graphics, generals[attackValues[0]].unitName, 34, 142);
            drawGeneral(graphics, 0, generals[attackValues[0]].unitType, 45, 124);
            drawLabel(graphics, generals[attackValues[1]].unitName, 142, 142);
            drawGeneral(graphics, 1, generals[attackValues[1]].unitType, 131, 124);
            generals[attackValues[0]].updatePower();
            generals[attackValues[1]].updatePower();
            countdown = 0;
            break;

        case 1:
            background.tileset = null;
            images = null;
            MainCanvas.collectGarbage();
            images = new Image[50];
            Graphics graphics1 = background.bufferGraphics;
            // One 4-pixel bar per point; side 0 grows right from x 6 and side 1 grows left from x
            // 170.
            int barCount0 = generals[attackValues[0]].attackStat + generals[attackValues[0]].bonusLevel;
            for(int i = 0; i < barCount0; i++)
                drawImagePart(graphics1, (byte)0, 6 + (i << 2), 162, 114, 36, 4, 10);

            int barCount1 = generals[attackValues[1]].attackStat + generals[attackValues[1]].bonusLevel;
            for(int i = 0; i < barCount1; i++)
                drawImagePart(graphics1, (byte)0, 170 - (i << 2), 162, 114, 36, 4, 10);

            for(int i = 0; i < 8; i++)
            {
                // A non-zero code c picks a 12x12 cell from a grid 15 cells wide starting at y 72:
                // c = 17 gives column 1, row 1, source (12, 84). Zero marks an empty slot.
                if(damageCodes[0][i] != 0)
                    drawImagePart(graphics1, (byte)0, 20 + i * 14, 129, (damageCodes[0][i] - 1) % 15 * 12, 72 + (damageCodes[0][i] - 1) / 15 * 12, 12, 12);
                if(damageCodes[1][i] != 0)
                    drawImagePart(graphics1, (byte)0, 142 - i * 14, 129, (damageCodes[1][i] - 1) % 15 * 12, 72 + (damageCodes[1][i] - 1) / 15 * 12, 12, 12);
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
            if(towns[activeUnit].tacticType == 0)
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
            if(attackerFirst)
            {
                drawButton(graphics2, "\u6355\u83B7\u4FD8\u864F", 40, 0, 96, 24, 0);
                drawLabel(graphics2, generals[attackValues[0]].unitName, 57, 117);
                drawGeneral(graphics2, 0, generals[attackValues[0]].unitType, 88, 98);
                drawImagePart(graphics2, (byte)7, 6, 117, iconFrames[generals[attackValues[0]].imageIndex], 0, 18, 18);
                byte attRange = generals[attackValues[0]].rangeStat;
                // The pair at rangeStat * 2 holds the upper bounds of the first two bands; a pair
                // (3, 6) shows the rows 1-3, 4-6 and 7-10.
                barData[0] = dirDeltaX[attRange << 1];
                barData[1] = dirDeltaX[(attRange << 1) + 1];
                statusData[0] = generals[attackValues[0]].attackStat;
                statusData[1] = generals[attackValues[0]].defenseStat;
                statusData[2] = generals[attackValues[0]].rangeStat;
                statusData[3] = generals[attackValues[0]].skill;
            } else
            {
                drawButton(graphics2, "\u5F52\u8FD8\u4FD8\u864F", 40, 0, 96, 24, 0);
                drawLabel(graphics2, generals[attackValues[1]].unitName, 57, 117);
                drawGeneral(graphics2, 0, generals[attackValues[1]].unitType, 88, 98);
                drawImagePart(graphics2, (byte)7, 6, 117, iconFrames[generals[attackValues[0]].imageIndex], 0, 18, 18);
                byte attRange = generals[attackValues[1]].rangeStat;
                barData[0] = dirDeltaY[attRange << 1];
                barData[1] = dirDeltaY[(attRange << 1) + 1];
                statusData[0] = generals[attackValues[1]].attackStat;
                statusData[1] = generals[attackValues[1]].defenseStat;
                statusData[2] = generals[attackValues[1]].rangeStat;
                statusData[3] = generals[attackValues[1]].skill;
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
            if(attackerFirst)
                drawImagePart(graphics2, (byte)0, 89, 137, 126, 54, 18, 18);
            else
                drawImagePart(graphics2, (byte)0, 89, 137, 144, 54, 18, 18);
            drawButton(graphics2, "", 108, 136, 68, 20, 3);
            // -1 as the second bound means there is no middle band, so the row is drawn in style 4
            // and the last band starts right after the first.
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
            if(attackerFirst)
                drawImagePart(graphics2, (byte)0, 89, 157, 144, 54, 18, 18);
            else
                drawImagePart(graphics2, (byte)0, 89, 157, 126, 54, 18, 18);
            drawButton(graphics2, "", 108, 156, 68, 20, 3);
            // When the middle band already ends at 9, the last band is only 10 and shows as a
            // single number.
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

        if(generals[idx].elite)
        {
            if(generals[idx].imageIndex == 0)
            {
                loadImage((byte)14);
                // The x - 32, y - 64 anchor centres the 64-pixel sprite on x with its bottom edge
                // at y.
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
            drawImageClipped(graphics, images[10], x - 32, y - 64, 0, 0, flip * 64, 64);
            images[10] = null;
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
        // The low 20 bits (0..1048575) are scaled by x and shifted back down, giving floor(r * x /
        // 2^20); r = 524288 with x = 6 gives 3. x must stay below 2048 or the product overflows
        // int.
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
        // The camera is read back from the background after scrolling instead of being copied from
        // cX and cY.
        background.scrollTo(cX, cY);
        cameraX = background.scrollX;
        cameraY = background.scrollY;
    }

    private void updateUnitLevels()
    {
        // Assumes at least 42 towns. leaderLevel takes the slotIndex of unit 0 when the town has a
        // tactic and a unit, else 0.
        for(int i = 0; i < 42; i++)
            if(towns[i].hasTactic && towns[i].getUnitId(0) != -1)
                towns[i].leaderLevel = towns[i].getUnit(0).slotIndex;
            else
                towns[i].leaderLevel = 0;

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

    /**
     * Little-endian, matching intToBytes: 0x10, 0x27, 0, 0 gives 10000.
     */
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

    private void backupState()
    {
        // restoreState copies these back, so it returns whatever the last backupState saved.
        direction = lastKind;
        savedTurnSubPhase = facing;
    }

    private void restoreState()
    {
        lastKind = direction;
        facing = savedTurnSubPhase;
    }

    // Writes a record, creating the store with three empty records when it is missing
    private static boolean saveRecord(int record, byte data[], int recordLen)
    {
        try
        {
            javax.microedition.rms.RecordStore recordStore = javax.microedition.rms.RecordStore.openRecordStore("SangokuDx", false);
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
            // fails.
            try
            {
                javax.microedition.rms.RecordStore recordStore = javax.microedition.rms.RecordStore.openRecordStore("SangokuDx", true);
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

    private String introTexts[];
    private void drawIntroPanel(Graphics graphics, int index, boolean rightSide)
    {
        // The 100 texts are read once and kept. After an IOException the array stays null, so the
        // next call tries again and the text box is handed null.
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
        // Each string is drawn twice one pixel apart to thicken it; anchor 65 is BASELINE |
        // HCENTER and 17 is TOP | HCENTER.
        graphics.drawString(Integer.toString(index), i, 18, 65);
        graphics.drawString(Integer.toString(index), i + 1, 18, 65);
        drawImagePart(graphics, (byte)7, 3, 5, 126, 78, 15, 15);
        drawImagePart(graphics, (byte)7, 42, 5, 150, 96, 15, 15);
        // index is used as the shown number and as the index into generals and introTexts, so it
        // must be below 100.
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
                // Elite generals show pendingSkill in the third row instead of rangeStat.
                if(generals[index].elite)
                {
                    for(int k = 0; k < generals[index].pendingSkill; k++)
                        drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

                    continue;
                }
                for(int k = 0; k < generals[index].rangeStat; k++)
                    drawImagePart(graphics, (byte)7, (width + 18) + (k << 2), (y + 6 + j * 24) + 1, 77, 79, 4, 9);

            }
        }

        y = 80;
        drawTextBox(graphics, introTexts != null ? introTexts[index] : null, 3, y, 170, 96, 1, true);
    }

    public final void retreat()
    {
        // Phase 12 is never marked paused, but CreditsScreen is paused in every phase.
        if(phase != 12)
            paused = true;
        CreditsScreen.pause();
    }

    public final void resetGame()
    {
        MainCanvas.idleFrames = 2;
        busy2 = false;
        redraw = true;
        owner = null;
        CreditsScreen.release();
    }

    public final void beginBattle()
    {
        // State is saved before entering phase 11.
        phase = 11;
        backupState();
        setSoftKeys((byte)-1, (byte)2);
        cursor = 0;
    }

    private void animateSlide(Graphics graphics, int side)
    {
        if(animatingLeft && side == 0)
        {
            // Frames 0-5 draw the slide sprite, frames 6-9 the general; at 10 the animation stops
            // and its counter returns to 0.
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
                // Frames 6-9 read offset pairs at (t / 2 - 3) * 2: frames 6 and 7 use pair 0,
                // frames 8 and 9 use pair 1, so offsets needs at least four entries.
                drawGeneral(graphics, 0, generals[attackValues[0]].unitType, x - offsets[((flashTimer / 2 - 3) << 1)], y + offsets[((flashTimer / 2 - 3) << 1) + 1]);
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
            // Same ten-frame sequence for side 1, counted by delay instead of flashTimer.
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
                drawGeneral(graphics, 1, generals[attackValues[1]].unitType, x + offsets[((delay / 2 - 3) << 1)], y + offsets[((delay / 2 - 3) << 1) + 1]);
            }
            delay++;
            if(delay >= 10)
            {
                animatingRight = false;
                delay = 0;
            }
        }
    }

    private void chooseFirstSide()
    {
        // Side 0 is tested first, so if both sides have zero power, attackerFirst is set to true.
        if(generals[attackValues[0]].power == 0)
        {
            attackerFirst = true;
            state = 1;
            setSoftKeys((byte)-1, (byte)-1);
        } else
        if(generals[attackValues[1]].power == 0)
        {
            attackerFirst = false;
            state = 1;
            setSoftKeys((byte)-1, (byte)-1);
        } else
        if(MainCanvas.isLeftSoftPressed() || MainCanvas.isFireHeld())
        {
            state = 0;
            alive[0] = false;
            alive[1] = false;
            animFrame = 0;
            beginTurn(cardDeck[0][0], cardDeck[1][0]);
            countdown = 0;
            setSoftKeys((byte)-1, (byte)-1);
        }
    }

    private static void drawLeftBar(Graphics graphics, int index, int unitType, int unitIndex)
    {
        int value = unitIndex;
        graphics.setColor(0);
        graphics.drawRect(0, 38, 82, 12);
        graphics.setColor(141, 9, 9);
        graphics.fillRect(1, 39, 81, 11);
        if(unitIndex != 0)
        {
            graphics.setColor(255, 246, 0);
            // The fill is clamped to 80 pixels inside the 82-pixel frame and grows from the left;
            // zero draws no fill.
            graphics.fillRect(1, 39, value <= 80 ? value : 80, 10);
        }
    }

    private static void drawRightBar(Graphics graphics, int param, int unitType, int flagValue)
    {
        int value = flagValue;
        graphics.setColor(0);
        graphics.drawRect(96, 38, 82, 12);
        graphics.setColor(141, 9, 9);
        graphics.fillRect(97, 39, 81, 11);
        if(flagValue != 0)
        {
            graphics.setColor(255, 246, 0);
            // Right-aligned: a value of 30 fills from x 147 to 177.
            graphics.fillRect(97 + (80 - (value <= 80 ? value : 80)), 39, value <= 80 ? value : 80, 10);
        }
    }

    private static int calcDamage(int flag, int unitType)
    {
        int damage = 0;
        if(flag < 12)
        {
            int a = unitType <= flag ? unitType : flag;
            damage = flag - a;
        } else
        {
            int b = unitType * 5 <= flag ? unitType * 5 : flag - 10;
            damage = flag - b;
        }
        return damage;
    }

    private boolean loadState()
    {
        byte data[] = new byte[19];
        loadRecord(1, data, 0);
        cursorPos = toShort(data[0], data[1]);
        chosenFlags = unpackBits(data[2], 5);

        for(int i = 0; i < archiveBuffer.length; i++)
            archiveBuffer[i] = data[i + 3];

        byte data2[] = new byte[16];
        // Record 2 holds four little-endian ints in order: cash, cycle, activeOwner, morale.
        loadRecord(2, data2, 0);
        cash = bytesToInt(data2[0], data2[1], data2[2], data2[3]);
        cycle = bytesToInt(data2[4], data2[5], data2[6], data2[7]);
        activeOwner = bytesToInt(data2[8], data2[9], data2[10], data2[11]);
        morale = bytesToInt(data2[12], data2[13], data2[14], data2[15]);
        // A save counts as usable only when cursorPos is positive and the last archive byte is
        // exactly 1.
        return cursorPos > 0 && archiveBuffer[15] == 1;
    }

    /**
     * Source x of each general's icon, one entry per imageIndex 0..8.
     */
    private static short iconFrames[] = {
        36, 54, 126, 126, 126, 18, 72, 90, 108
    };
    private byte dirDeltaX[];
    private byte dirDeltaY[];
    private byte offsets[];
}
