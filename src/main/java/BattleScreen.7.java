import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen {
    public boolean redraw;
    private boolean inputLocked;
    private int counter;
    private byte[][] frameData;
    private Image[] images;
    private DataInputStream input;
    public byte phase;
    private byte state;
    private MainCanvas owner;
    private TileMap background;
    private int activeUnit;
    private String title;
    private int messageTimer;
    private byte lastKind;
    private byte direction;
    /**
     * A character's position in this list plus 34 is its portrait image id.
     */
    private byte[] iconFrameIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private int attackType;
    private int mode;
    private int cameraX;
    private int cameraY;
    private int cycle;
    private short bonus;
    private Troop[] generals;
    private Squad[] towns;
    private int selectedTown;
    private int animFrame;
    private short[] selectedUnits = new short[4];
    private short[][] cardDeck = new short[2][4];
    private short[] attackValues = new short[2];
    private byte[][] damageCodes = new byte[2][8];
    private byte[] duelFlags = new byte[2];
    private boolean[] alive = new boolean[2];
    private byte[][] digitFrames = new byte[2][10];
    private byte frameTotal;
    private byte[] cityOwner = new byte[2];
    private byte[] cityLevel = new byte[2];
    private boolean battleActive = false;
    private int scrollStep = 8;
    private int cursorX;
    private int cursorY;
    private int busyTimerA;
    private int busyTimerB;
    /**
     * Indexed by a town's leaderLevel when its marker is drawn.
     */
    private int[] colorPalette = {16777215, 4416994, 16711680, 8453888, 4245504, 16711935, 65535, 16776960, 2105376, 16744448, 8404992, 51328, 8421504, 9848575, 16777215};
    private static short[] distanceTable;

    private void drawBattle2(Graphics graphics) {
        // hitPoints and strength serve as a town's map x and y here. Dividing by 8 truncates, so
        // the last frame can land up to 7 pixels short.
        int stepX = (towns[activeUnit].hitPoints - towns[selectedTown].hitPoints) / 8;
        int stepY = (towns[activeUnit].strength - towns[selectedTown].strength) / 8;
        scrollCamera(graphics);
        drawUnitMarkers(graphics);
        drawHpBars(graphics, 0);
        int shown = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (selectedUnits[slot] != -1) {
                if (generals[selectedUnits[slot]].elite) {
                    // Each shown unit trails the previous one by one step. Early on, a negative
                    // offset places later units behind the starting town.
                    drawImagePart(graphics, (byte) 7, -cameraX + towns[selectedTown].hitPoints + (animFrame - shown) * stepX, -cameraY + towns[selectedTown].strength + (animFrame - shown) * stepY, distanceTable[5], 40, 12, 16);
                } else {
                    drawImagePart(graphics, (byte) 7, -cameraX + towns[selectedTown].hitPoints + (animFrame - shown) * stepX, -cameraY + towns[selectedTown].strength + (animFrame - shown) * stepY, distanceTable[generals[selectedUnits[slot]].imageIndex], 40, 12, 16);
                }
                shown++;
            }
        }
        stepAnimation();
    }

    /**
     * Advances the move animation. Nine drawn frames (animFrame 0 to 8) pass before the move
     * resolves.
     */
    private void stepAnimation() {
        animFrame++;
        if (animFrame > 8) {
            int previousTown = selectedTown;
            if (mode == 0) {
                int hasSkill = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (selectedUnits[slot] != -1 && generals[selectedUnits[slot]].skill == 21) {
                        hasSkill = 1;
                        break;
                    }
                }
                // The garrison already in the town is freed before the newcomers are added, so
                // only the newcomers can be marked busy below.
                if (hasSkill != 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[activeUnit].getUnitId(slot) != -1) {
                            towns[activeUnit].getUnit(slot).busy = false;
                        }
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    if (selectedUnits[slot] != -1) {
                        towns[activeUnit].addUnit(generals[selectedUnits[slot]]);
                        generals[selectedUnits[slot]].slotGroup = (byte) activeUnit;
                        generals[selectedUnits[slot]].disabled = false;
                        if (towns[activeUnit].tacticType != 0) {
                            generals[selectedUnits[slot]].busy = true;
                        }
                    }
                }
                updateUnitLevels();
                animFrame = 0;
                state = 0;
                // selectedTown is overwritten here, which is why previousTown was saved first.
                if (!battleActive) {
                    selectedTown = activeUnit;
                    setCursor(towns[selectedTown].hitPoints, towns[selectedTown].strength);
                    setSoftKeys((byte) 4, (byte) 3);
                }
            } else {
                // Mode 1 puts the town's garrison on side 0 and the movers on side 1; the other
                // mode swaps them.
                if (mode == 1) {
                    for (int slot = 0; slot < 4; slot++) {
                        cardDeck[0][slot] = towns[activeUnit].getUnitId(slot);
                        cardDeck[1][slot] = selectedUnits[slot];
                        if (selectedUnits[slot] != -1) {
                            generals[selectedUnits[slot]].disabled = false;
                            if (towns[activeUnit].tacticType != 0) {
                                generals[selectedUnits[slot]].busy = true;
                            }
                        }
                    }
                } else {
                    for (int slot = 0; slot < 4; slot++) {
                        cardDeck[0][slot] = selectedUnits[slot];
                        cardDeck[1][slot] = towns[activeUnit].getUnitId(slot);
                        if (selectedUnits[slot] != -1) {
                            generals[selectedUnits[slot]].disabled = false;
                            if (towns[activeUnit].tacticType != 0) {
                                generals[selectedUnits[slot]].busy = true;
                            }
                        }
                    }
                }
                phase = 6;
                state = 6;
                animFrame = 0;
                // beginTurn indexes generals with slot 0 of each deck, so neither may be -1 here.
                beginTurn(cardDeck[0][0], cardDeck[1][0]);
                drawPhase(0);
            }
            // Morale is floored at 0. Rank becomes 1 plus the number of hundreds it exceeds, up to
            // 10. Example: morale 250 gives rank 3, and morale 0 gives rank 1.
            if (towns[previousTown].leaderLevel == 0) {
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
     * A negative width means mirrored drawing. The target area is clipped to the 176 by 176 play
     * area. Example: x -10 with width 40 becomes x 0, width 30 and srcX 10.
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
            graphics.setClip(x, y, width, height);
            if (flip == 0) {
                graphics.drawImage(image, x - srcX, y - srcY, 20);
            } else {
                // Transform 2 is the horizontal mirror. Anchor 20 is top-left.
                graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
            }
            // Restores the full 176 by 220 screen clip for later drawing.
            graphics.setClip(0, 0, 176, 220);
        }
    }

    private static boolean loadRecord(int recordId, byte[] buffer, int offset) {
        Object placeholder = null;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("SangokuDx", false)) == null) {
                return false;
            }
            // The buffer must hold the whole record from index 0. Otherwise getRecord throws
            // ArrayIndexOutOfBoundsException, which this catch does not handle.
            store.getRecord(recordId, buffer, 0);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    private void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int extra, boolean flag) {
        int color = 4465921;
        int lineCount = 0;
        // Each '@' ends a line. Text after the last '@' is not drawn, and text with no '@' draws
        // only the frame.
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
        // Five nested fills, each inset by one more pixel, give a 4-pixel border.
        graphics.setColor(palette[5]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(palette[6]);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(palette[7]);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(palette[5] + 3);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(palette[9]);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(color);
        // Lines are 18 pixels apart. Anchor 17 centres each line horizontally on the box.
        for (int line = 0; line < lineCount; line++) {
            graphics.drawString(lines[line], x + width / 2, y + 8 + line * 18, 17);
        }
    }

    public final void drawCharacter(Graphics graphics, int characterId, int x, int y) {
        drawButton(graphics, "", x, y, 56, 56, 3);
        int index;
        // Linear search for the character's position in iconFrameIds. An unknown id ends at index
        // 13 and loads image 47. Example: id 28 is at index 3, giving image 37.
        for (index = 0; index < iconFrameIds.length && iconFrameIds[index] != characterId; index++) {
        }
        loadImage((byte)(index + 34));
        drawImagePart(graphics, (byte)(index + 34), x + 4, y + 4, 0, 0, 48, 48);
    }

    private static void drawLabel(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * busyTimerA and busyTimerB hold the scroll distance still to cover, moved by at most
     * scrollStep pixels per call. Example: -20 moves cursorX by +8, +8, then +4.
     */
    private void scrollCamera(Graphics graphics) {
        int moved = 0;
        if (busyTimerA != 0) {
            if (busyTimerA < 0) {
                if (busyTimerA <= -scrollStep) {
                    busyTimerA += scrollStep;
                    this.cursorX += scrollStep;
                } else {
                    this.cursorX -= busyTimerA;
                    busyTimerA = 0;
                }
                moved = 1;
            }
            if (busyTimerA > 0) {
                if (busyTimerA >= scrollStep) {
                    busyTimerA -= scrollStep;
                    this.cursorX -= scrollStep;
                } else {
                    this.cursorX -= busyTimerA;
                    busyTimerA = 0;
                }
                moved = 1;
            }
        }
        if (busyTimerB != 0) {
            if (busyTimerB < 0) {
                if (busyTimerB <= -scrollStep) {
                    busyTimerB += scrollStep;
                    this.cursorY += scrollStep;
                } else {
                    this.cursorY -= busyTimerB;
                    busyTimerB = 0;
                }
                moved = 1;
            } else if (busyTimerB > 0) {
                if (busyTimerB >= scrollStep) {
                    busyTimerB -= scrollStep;
                    this.cursorY -= scrollStep;
                } else {
                    this.cursorY -= busyTimerB;
                    busyTimerB = 0;
                }
                moved = 1;
            }
        }
        // The camera is read back from the map after scrollTo, so later drawing uses the map's
        // scroll position rather than the raw cursor.
        if (moved != 0) {
            int cursorX = this.cursorX;
            int cursorY = this.cursorY;
            background.scrollTo(cursorX, cursorY);
            cameraX = background.scrollX;
            cameraY = background.scrollY;
        }
        // The map is redrawn on every call, even when nothing moved.
        background.drawMap(graphics, 0, 0);
    }

    /**
     * Assumes at least 42 towns. A marker is drawn only while its 24-pixel icon overlaps the
     * 176-pixel view.
     */
    private void drawUnitMarkers(Graphics graphics) {
        for (int unit = 0; unit < 42; unit++) {
            int x = -cameraX + towns[unit].hitPoints;
            int y = -cameraY + towns[unit].strength;
            if (towns[unit].hasTactic && x >= -24 && x <= 176 && y >= -24 && y <= 176) {
                drawImagePart(graphics, (byte) 7, x, y, 48 + towns[unit].tacticType * 24, 54, 24, 24);
                if (towns[unit].leaderLevel != -1) {
                    // leaderLevel indexes colorPalette's 15 entries; -1 means no marker colour.
                    graphics.setColor(colorPalette[towns[unit].leaderLevel]);
                    graphics.fillRect(x + 7, y + 6, 10, 10);
                }
            }
        }
    }

    private void drawHpBars(Graphics graphics, int frame) {
        for (int town = 0; town < 42; town++) {
            for (int unit = 0; unit < towns[town].unitCount; unit++) {
                // Pips are 7 pixels wide and centred on the town. Example: with unitCount 3 the
                // pips sit 1, 8 and 15 pixels right of the town's x.
                int x = -cameraX + (towns[town].hitPoints + 13) - (towns[town].unitCount << 2) + unit * 7;
                int y = -cameraY + towns[town].strength - 9;
                if (x >= -7 && x < 176 && y >= -13 && y <= 176) {
                    if (towns[town].getUnit(unit).elite) {
                        // frame / 3 chooses the pip column: frames 0 to 2 use column 0 and 3 to 5
                        // use column 1. Elite pips start 24 pixels further right.
                        drawImagePart(graphics, (byte) 7, x, y, 24 + frame / 3 * 7, 60, 7, 13);
                    } else {
                        drawImagePart(graphics, (byte) 7, x, y, frame / 3 * 7, 60, 7, 13);
                    }
                }
            }
        }
    }

    /**
     * In state 1 the cursor holds screen coordinates. In every other state it holds map
     * coordinates, so the camera is subtracted.
     */
    private void drawCursor(Graphics graphics) {
        if (state == 1) {
            drawImagePart(graphics, (byte) 7, cursorX, cursorY + 12, 143, 0, 13, 13);
        } else {
            drawImagePart(graphics, (byte) 7, -cameraX + cursorX, -cameraY + cursorY + 12, 143, 0, 13, 13);
        }
    }

    private void setMessage(String message, int duration) {
        this.title = message;
        messageTimer = 36;
    }

    private void beginTurn(int first, int second) {
        attackValues[0] = (short)first;
        attackValues[1] = (short)second;
        // Must run before shuffleOrder, because it resets and recomputes the bonusLevel that the
        // shuffle counts use. That total is already capped at 20, so it fits in a byte.
        computeEffects(first, second);
        shuffleOrder(0, generals[first].attackStat + generals[first].bonusLevel);
        shuffleOrder(1, generals[second].attackStat + generals[second].bonusLevel);
        bonus++;
    }

    // Fills a side's ten slots with a random permutation of values counting down from count
    private void shuffleOrder(int side, int count) {
        // Values run from count down to the larger of 1 and count-5, then wrap. Example: count 8
        // gives 8,7,6,5,4,3,8,7,6,5, and count 3 gives 3,2,1,3,2,1,3,2,1,3. A count below 2 fills
        // every slot with count.
        int[] slots = new int[10];
        int value = count;
        for (int k = 0; k < 10; k++) {
            slots[k] = value;
            if (--value < 1 || value < count - 5) {
                value = count;
            }
        }
        // Draws indexes 0 to 9 without repeats by redrawing any duplicate. The earlier entries
        // stay distinct, so each draw can match at most one of them.
        for (int k = 0; k < 10; k++) {
            digitFrames[side][k] = (byte) randomInt(10);
            for (int m = 0; m < k; m++) {
                if (k != m && digitFrames[side][k] == digitFrames[side][m]) {
                    k--;
                }
            }
        }
        for (int k = 0; k < 10; k++) {
            // The random index order permutes the pattern. randomInt(10) must stay below 10
            // because its result indexes slots.
            digitFrames[side][k] = (byte) slots[digitFrames[side][k]];
        }
        frameTotal = 4;
        alive[side] = false;
        cityOwner[side] = 0;
        cityLevel[side] = 0;
        MainCanvas.clearKeys();
    }

    /**
     * Tallies every bonus for one duel and records each effect as a code in damageCodes, with
     * duelFlags counting the codes per side. At most seven codes reach the attacker's side and
     * five the defender's, within the eight slots.
     */
    private void computeEffects(int first, int second) {
        for (int m = 0; m < 8; m++) {
            damageCodes[0][m] = 0;
            damageCodes[1][m] = 0;
        }
        duelFlags[0] = 0;
        duelFlags[1] = 0;
        int attacker;
        int defender;
        int side;
        // In mode 1 the second card attacks and its effects go to side 1. Otherwise the first card
        // attacks from side 0.
        if (mode == 1) {
            attacker = second;
            defender = first;
            side = 1;
        } else {
            attacker = first;
            defender = second;
            side = 0;
        }
        // Zeroed first so that calling this again for a new pair never stacks onto the previous
        // duel's bonuses.
        generals[attacker].bonusLevel = 0;
        generals[attacker].extraBonus = 0;
        generals[defender].bonusLevel = 0;
        generals[defender].extraBonus = 0;
        if (attackType == 0) {
            if (generals[attacker].skill == 1) {
                generals[attacker].bonusLevel = 1;
                damageCodes[side][duelFlags[side]] = 1;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 2) {
                generals[attacker].bonusLevel = 2;
                damageCodes[side][duelFlags[side]] = 2;
                duelFlags[side]++;
            }
        } else if (attackType == 1) {
            if (generals[attacker].skill == 3) {
                generals[attacker].bonusLevel = 1;
                damageCodes[side][duelFlags[side]] = 3;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 4) {
                generals[attacker].bonusLevel = 2;
                damageCodes[side][duelFlags[side]] = 4;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 7) {
                generals[attacker].bonusLevel = 1;
                damageCodes[side][duelFlags[side]] = 7;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 8) {
                generals[attacker].bonusLevel = 2;
                damageCodes[side][duelFlags[side]] = 8;
                duelFlags[side]++;
            }
            // Each teammate holding the matching skill adds 1, but code 27 is recorded only once.
            // Three such teammates give +3 under one code.
            int ownCount = 0;
            for (int k = 0; k < 4; k++) {
                if (cardDeck[side][k] != -1 && cardDeck[side][k] != attacker && (generals[cardDeck[side][k]].skill == 4 || generals[cardDeck[side][k]].skill == 8)) {
                    generals[attacker].bonusLevel++;
                    ownCount = 1;
                }
            }
            if (ownCount != 0) {
                damageCodes[side][duelFlags[side]] = 27;
                duelFlags[side]++;
            }
            // In attack types 1 and 2 the defender always gains 1, whatever its skill.
            generals[defender].bonusLevel++;
            damageCodes[side ^ 1][duelFlags[side ^ 1]] = 22;
            duelFlags[side ^ 1]++;
        } else if (attackType == 2) {
            if (generals[attacker].skill == 5) {
                generals[attacker].bonusLevel = 1;
                damageCodes[side][duelFlags[side]] = 5;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 6) {
                generals[attacker].bonusLevel = 2;
                damageCodes[side][duelFlags[side]] = 6;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 7) {
                generals[attacker].bonusLevel = 1;
                damageCodes[side][duelFlags[side]] = 7;
                duelFlags[side]++;
            } else if (generals[attacker].skill == 8) {
                generals[attacker].bonusLevel = 2;
                damageCodes[side][duelFlags[side]] = 8;
                duelFlags[side]++;
            }
            int ownCount = 0;
            for (int k = 0; k < 4; k++) {
                if (cardDeck[side][k] != -1 && cardDeck[side][k] != attacker && (generals[cardDeck[side][k]].skill == 6 || generals[cardDeck[side][k]].skill == 8)) {
                    generals[attacker].bonusLevel++;
                    ownCount = 1;
                }
            }
            if (ownCount != 0) {
                damageCodes[side][duelFlags[side]] = 27;
                duelFlags[side]++;
            }
            generals[defender].bonusLevel++;
            damageCodes[side ^ 1][duelFlags[side ^ 1]] = 23;
            duelFlags[side ^ 1]++;
        }
        // The attacker is checked against activeUnit, the defender against its own slotGroup. At
        // its home town a general gains 2; if its home town merely appears in that town's
        // unitStatA list, it gains 1.
        if (generals[attacker].skill == 9) {
            if (activeUnit != generals[attacker].homeTown) {
                for (int j = 0; j < 4; j++) {
                    if (towns[activeUnit].unitStatA[j] == generals[attacker].homeTown) {
                        generals[attacker].bonusLevel++;
                        damageCodes[side][duelFlags[side]] = 9;
                        duelFlags[side]++;
                        break;
                    }
                }
            } else {
                generals[attacker].bonusLevel += 2;
                damageCodes[side][duelFlags[side]] = 9;
                duelFlags[side]++;
            }
        }
        if (generals[defender].skill == 9) {
            if (generals[defender].slotGroup != generals[defender].homeTown) {
                for (int j = 0; j < 4; j++) {
                    if (towns[generals[defender].slotGroup].unitStatA[j] == generals[defender].homeTown) {
                        generals[defender].bonusLevel++;
                        damageCodes[side ^ 1][duelFlags[side ^ 1]] = 9;
                        duelFlags[side ^ 1]++;
                        break;
                    }
                }
            } else {
                generals[defender].bonusLevel += 2;
                damageCodes[side ^ 1][duelFlags[side ^ 1]] = 9;
                duelFlags[side ^ 1]++;
            }
        }
        // The favoured skill rotates with cycle. For example, cycle 5 makes skill 11 the one that
        // scores.
        if (generals[attacker].skill == 10 + cycle % 4) {
            generals[attacker].bonusLevel++;
            damageCodes[side][duelFlags[side]] = (byte)(10 + cycle % 4);
            duelFlags[side]++;
        }
        if (generals[defender].skill == 10 + cycle % 4) {
            generals[defender].bonusLevel++;
            damageCodes[side ^ 1][duelFlags[side ^ 1]] = (byte)(10 + cycle % 4);
            duelFlags[side ^ 1]++;
        }
        if (generals[attacker].skill == 14 && towns[activeUnit].tacticType == 0) {
            generals[attacker].bonusLevel += 2;
            damageCodes[side][duelFlags[side]] = 14;
            duelFlags[side]++;
        }
        for (int j = 0; j < generals.length; j++) {
            // Any alive general of the same kind holding skill 15, including the attacker itself,
            // grants this. It applies only when the attacker's imageIndex is 6 or more.
            if (generals[j].kind == generals[attacker].kind && generals[j].skill == 15 && generals[j].alive && generals[attacker].imageIndex >= 6) {
                generals[attacker].bonusLevel++;
                damageCodes[side][duelFlags[side]] = 30;
                duelFlags[side]++;
                break;
            }
        }
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].kind == generals[defender].kind && generals[j].skill == 15 && generals[j].alive && generals[defender].imageIndex >= 6) {
                generals[defender].bonusLevel++;
                damageCodes[side ^ 1][duelFlags[side ^ 1]] = 30;
                duelFlags[side ^ 1]++;
                break;
            }
        }
        if (generals[attacker].skill == 16 && generals[attacker].targetSkill == generals[defender].kind) {
            generals[attacker].bonusLevel += 3;
            damageCodes[side][duelFlags[side]] = 16;
            duelFlags[side]++;
        }
        if (generals[defender].skill == 16 && generals[defender].targetSkill == generals[attacker].kind) {
            generals[defender].bonusLevel += 3;
            damageCodes[side ^ 1][duelFlags[side ^ 1]] = 16;
            duelFlags[side ^ 1]++;
        }
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].kind == generals[attacker].kind && generals[j].skill == 18 && generals[j].alive) {
                generals[attacker].bonusLevel++;
                damageCodes[side][duelFlags[side]] = 29;
                duelFlags[side]++;
                break;
            }
        }
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].kind == generals[defender].kind && generals[j].skill == 18 && generals[j].alive) {
                generals[defender].bonusLevel++;
                damageCodes[side ^ 1][duelFlags[side ^ 1]] = 29;
                duelFlags[side ^ 1]++;
                break;
            }
        }
        // These loops must run before the rank loop below, which reads power plus extraBonus. The
        // final loop of this method then clears extraBonus again.
        for (int j = 0; j < 4; j++) {
            if (cardDeck[side][j] != -1 && generals[cardDeck[side][j]].skill == 19) {
                generals[attacker].bonusLevel++;
                for (int k = 0; k < 4; k++) {
                    if (cardDeck[side][k] != -1 && attacker != cardDeck[side][k]) {
                        generals[cardDeck[side][k]].extraBonus++;
                    }
                }
                damageCodes[side][duelFlags[side]] = 19;
                duelFlags[side]++;
                break;
            }
        }
        for (int j = 0; j < 4; j++) {
            if (cardDeck[side][j] != -1 && generals[cardDeck[side][j]].skill == 20) {
                for (int k = 0; k < 4; k++) {
                    if (cardDeck[side][k] != -1 && attacker != cardDeck[side][k]) {
                        generals[cardDeck[side][k]].extraBonus += 2;
                    }
                }
                break;
            }
        }
        int ownCount = 0;
        int enemyCount = 0;
        // Outnumbering bonus: 4 against 2 gives +1, 4 against 1 gives +2, and 3 against 1 gives
        // +1.
        for (int m = 0; m < 4; m++) {
            if (cardDeck[side][m] != -1) {
                ownCount++;
            }
            if (cardDeck[side ^ 1][m] != -1) {
                enemyCount++;
            }
        }
        if (ownCount == 4 && enemyCount == 2) {
            generals[attacker].bonusLevel++;
            damageCodes[side][duelFlags[side]] = 24;
            duelFlags[side]++;
        } else if (ownCount == 4 && enemyCount == 1) {
            generals[attacker].bonusLevel += 2;
            damageCodes[side][duelFlags[side]] = 25;
            duelFlags[side]++;
        } else if (ownCount == 3 && enemyCount == 1) {
            generals[attacker].bonusLevel++;
            damageCodes[side][duelFlags[side]] = 24;
            duelFlags[side]++;
        }
        int rankBonus = 0;
        // Starts at slot 1, so the card in slot 0 never adds to its own rank bonus. Example: power
        // 7 plus extraBonus 2 is level 9, which gives +2. Levels above 10 count as 10 (+3).
        for (int slot = 1; slot < 4; slot++) {
            short cardId;
            if ((cardId = cardDeck[side][slot]) != -1 && generals[cardId].power + generals[cardId].extraBonus >= 6) {
                int level;
                if ((level = generals[cardId].power + generals[cardId].extraBonus) > 10) {
                    level = 10;
                }
                // Reset for each qualifying card. Any card that gets this far scores at least 1,
                // so code 26 is written whenever one card qualified.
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
            damageCodes[side][duelFlags[side]] = 26;
            duelFlags[side]++;
        }
        // The ids in this switch are the same ones listed in iconFrameIds.
        if (generals[defender].elite) {
            switch (defender) {
                case 8:
                    generals[defender].bonusLevel += 2;
                    damageCodes[side ^ 1][duelFlags[side ^ 1]] = 28;
                    duelFlags[side ^ 1]++;
                    break;
                case 22:
                case 23:
                case 92:
                    generals[defender].bonusLevel += 5;
                    damageCodes[side ^ 1][duelFlags[side ^ 1]] = 28;
                    duelFlags[side ^ 1]++;
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 35:
                case 39:
                case 85:
                    generals[defender].bonusLevel += 6;
                    damageCodes[side ^ 1][duelFlags[side ^ 1]] = 28;
                    duelFlags[side ^ 1]++;
                    break;
                case 28:
                    generals[defender].bonusLevel += 3;
                    damageCodes[side ^ 1][duelFlags[side ^ 1]] = 28;
                    duelFlags[side ^ 1]++;
                    break;
                case 43:
                    generals[defender].bonusLevel += 4;
                    damageCodes[side ^ 1][duelFlags[side ^ 1]] = 28;
                    duelFlags[side ^ 1]++;
                    break;
                default:
                    break;
            }
        }
        // Caps attackStat plus bonusLevel at 20 by lowering bonusLevel, which can go negative.
        // Example: 17 plus 6 drops to 17 plus 3, and 22 plus 0 becomes 22 plus -2.
        if (generals[attacker].attackStat + generals[attacker].bonusLevel > 20) {
            int excess = generals[attacker].attackStat + generals[attacker].bonusLevel - 20;
            generals[attacker].bonusLevel -= excess;
        }
        if (generals[defender].attackStat + generals[defender].bonusLevel > 20) {
            int excess = generals[defender].attackStat + generals[defender].bonusLevel - 20;
            generals[defender].bonusLevel -= excess;
        }
        // Only this side's deck is cleared here. The defender's extraBonus was zeroed at the
        // start.
        for (int slot = 0; slot < 4; slot++) {
            if (cardDeck[side][slot] != -1) {
                generals[cardDeck[side][slot]].extraBonus = 0;
            }
        }
    }

}
