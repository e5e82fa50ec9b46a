import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the duel between the two generals indexed by attackValues, the roll that decides the
 * loser's fate, and the regrouping of squads. Per-side arrays use index 0 for the left side and 1
 * for the right.
 */
public final class BattleScreen {
    public boolean redraw;
    private boolean busy;
    private int cursor;
    private byte[][] tileRows;
    private Image[] images;
    private DataInputStream input;
    public byte phase;
    private byte state;
    private TileMap background;
    private int activeUnit;
    private String title;
    private byte direction;
    private byte lastKey = -1;
    private int mode;
    private int cameraY2;
    private byte[][][] mapTiles;
    private byte[][][] mapAttributes;
    private int turn;
    private short killCount;
    private Troop[] generals;
    private Squad[] towns;
    private int dialogMode = 0;
    private String message;
    private int dialogTimer = 0;
    private int animFrame;
    private boolean dialogFinished = true;
    private short[][] cardDeck = new short[2][4];
    private short[] attackValues = new short[2];
    private byte[][] damageCodes = new byte[2][8];
    private boolean[] alive = new boolean[2];
    /**
     * Row 0 is the roll strip, which shuffleRolls fills with a permutation of 0 to 9.
     */
    private byte[][] digitFrames = new byte[2][10];
    private byte frameTotal;
    /**
     * Element 0 counts frames within one digit step of the roll strip.
     */
    private byte[] cityOwner = new byte[2];
    /**
     * Element 0 is the strip offset, 0 to 9, of the leftmost shown digit.
     */
    private byte[] cityLevel = new byte[2];
    /**
     * advanceTurn sets this true when side 0's hp reaches zero and false when side 1's does.
     */
    private boolean attackerFirst;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * -1 means idle, and advanceTurn advances the counter only from 0 upward.
     */
    private int countdown = -1;
    private int lastTick;
    /**
     * Each row is a squad id from 0 to 41 holding up to three general indexes placed by the last
     * updateArmies call, with -1 for an empty entry.
     */
    private short[][] frontSlots = new short[42][3];
    private short[][] backSlots = new short[42][3];
    private byte[] dirDx;
    private byte[] dirDy;
    private byte[] dirInc;
    private String[] heroNames;
    private boolean animatingLeft;
    private boolean animateRight;

    // Places the faction's idle generals into squads and fills remaining squad slots with soldiers
    private void updateArmies(int faction) {
        // freeSlots allows capacity minus one per owned squad, and soldierCount counts entries of
        // rank 6 or more already in them. The refill at the end only tops up the difference.
        int freeSlots = 0;
        int soldierCount = 0;
        int homeIndex = -1;
        for (int s = 0; s < towns.length; s++) {
            if (towns[s].owner == faction) {
                if (towns[s].capacity != 0) {
                    freeSlots += towns[s].capacity - 1;
                }
                if (towns[s].unitCount > 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[s].getUnitId(slot) != -1 && towns[s].getUnit(slot).rank >= 6) {
                            soldierCount++;
                        }
                    }
                }
                // If several owned squads carry the home flag, the last one wins.
                if (towns[s].home) {
                    homeIndex = s;
                }
            }
        }
        // The slot tables are rebuilt on every call, so they only describe placements made by this
        // call.
        for (int s = 0; s < 42; s++) {
            for (int slot = 0; slot < 3; slot++) {
                frontSlots[s][slot] = -1;
                backSlots[s][slot] = -1;
            }
        }
        for (int t = 0; t < generals.length; t++) {
            if (generals[t].alive && generals[t].kind == faction && generals[t].rank < 6) {
                // power is a waiting counter. resolveAttack sets it to 3 (or 2) after a defeat,
                // and each call here lowers it by one. The general is placed only once it reaches
                // 0 and has no army.
                if (generals[t].power > 0) {
                    generals[t].power--;
                }
                if (generals[t].army == -1 && generals[t].power == 0) {
                    // unitCount <= 3 means at least one of the four unit places is free.
                    if (towns[homeIndex].capacity != 0 && towns[homeIndex].unitCount <= 3) {
                        generals[t].army = (byte) towns[homeIndex].id;
                        towns[homeIndex].addUnit(generals[t]);
                        for (int slot = 0; slot < 3; slot++) {
                            // Only the first three placements per squad are recorded. A fourth
                            // still adds the unit but leaves the table unchanged.
                            if (frontSlots[generals[t].army][slot] == -1) {
                                frontSlots[generals[t].army][slot] = (short) t;
                                break;
                            }
                        }
                        continue;
                    }
                    // otherwise join the nearest squad of the faction that still has room
                    int target = -1;
                    int after = -1;
                    int before = -1;
                    for (int s = homeIndex + 1; s < towns.length; s++) {
                        if (towns[s].owner == faction && towns[s].capacity != 0 && towns[s].unitCount <= 3) {
                            after = s;
                            break;
                        }
                    }
                    for (int s = homeIndex - 1; s >= 0; s--) {
                        if (towns[s].owner == faction && towns[s].capacity != 0 && towns[s].unitCount <= 3) {
                            before = s;
                            break;
                        }
                    }
                    // Picks the closer of the two candidates, and on equal distance the one before
                    // home wins. Example: home 5, before 3, after 7 gives 2 >= 2, so 3. With
                    // neither found, the last branch assigns after, which is -1, so nothing is
                    // placed.
                    if (after == -1 && before != -1) {
                        target = before;
                    } else if (after != -1 && before == -1) {
                        target = after;
                    } else if (after - homeIndex >= homeIndex - before) {
                        target = before;
                    } else if (after - homeIndex < homeIndex - before) {
                        target = after;
                    }
                    if (target != -1) {
                        generals[t].army = (byte) towns[target].id;
                        towns[target].addUnit(generals[t]);
                        for (int slot = 0; slot < 3; slot++) {
                            if (frontSlots[generals[t].army][slot] == -1) {
                                frontSlots[generals[t].army][slot] = (short) t;
                                break;
                            }
                        }
                    }
                }
            }
        }
        for (int t = 0; t < generals.length; t++) {
            // equip holds a turn threshold, a squad level threshold and a squad index. The general
            // switches to this faction and joins that squad once the turn and the squad's level
            // allow it and the squad has room.
            if (generals[t].equip[0] != -1 && generals[t].alive && generals[t].equip[2] != -1 && towns[generals[t].equip[2]].owner == faction) {
                if (generals[t].equip[0] <= turn + 1 && generals[t].equip[1] <= towns[generals[t].equip[2]].level) {
                    if (towns[generals[t].equip[2]].unitCount <= 3) {
                        generals[t].army = generals[t].equip[2];
                        generals[t].kind = (byte) faction;
                        towns[generals[t].army].addUnit(generals[t]);
                        // Clearing equip[0] and equip[2] makes the join happen only once.
                        generals[t].equip[0] = -1;
                        generals[t].equip[2] = -1;
                        for (int slot = 0; slot < 3; slot++) {
                            if (backSlots[generals[t].army][slot] == -1) {
                                backSlots[generals[t].army][slot] = (short) t;
                                break;
                            }
                        }
                    }
                } else if (generals[t].equip[0] == 99 && towns[generals[t].equip[2]].unitCount <= 3 && randomInt(100) < 30) {
                    generals[t].army = generals[t].equip[2];
                    generals[t].kind = (byte) faction;
                    towns[generals[t].army].addUnit(generals[t]);
                    generals[t].equip[0] = -1;
                    generals[t].equip[2] = -1;
                    for (int slot = 0; slot < 3; slot++) {
                        if (backSlots[generals[t].army][slot] == -1) {
                            backSlots[generals[t].army][slot] = (short) t;
                            break;
                        }
                    }
                }
            }
        }
        // Generic soldiers are created only while the faction's allowance exceeds the soldiers it
        // already has.
        if (freeSlots > soldierCount) {
            for (int s = 0; s < towns.length; s++) {
                if (towns[s].owner == faction && towns[s].unitCount < 4) {
                    int squadSoldiers = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (towns[s].getUnitId(slot) != -1 && towns[s].getUnit(slot).rank >= 6) {
                            squadSoldiers++;
                        }
                    }
                    if (towns[s].capacity - 1 > squadSoldiers && freeSlots > soldierCount) {
                        // entries from 100 on are reserved for generic soldier units
                        for (int t = 100; t < generals.length; t++) {
                            // Dead entries are reused, and each revived one is reset to fixed
                            // starting stats.
                            if (!generals[t].alive) {
                                generals[t].alive = true;
                                generals[t].kind = (byte) faction;
                                generals[t].level = 1;
                                generals[t].experience = 0;
                                generals[t].prob = 6;
                                generals[t].grade = 1;
                                generals[t].skill = 1;
                                generals[t].special = 0;
                                generals[t].rank = 6;
                                generals[t].name = "\u90e8\u961f";
                                generals[t].army = (byte) s;
                                towns[s].addUnit(generals[t]);
                                squadSoldiers++;
                                soldierCount++;
                            }
                            // This is checked on every entry, not only revived ones, so the scan
                            // stops as soon as the squad or the faction allowance is full.
                            if (towns[s].capacity - 1 == squadSoldiers || towns[s].unitCount == 4 || freeSlots == soldierCount) {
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
     * Draws the current state, then runs that state's logic in the second switch, so a state
     * change shows from the next frame.
     */
    private void paintBattle(Graphics graphics) {
        Orientation3D.mode = 1;
        switch (state) {
            case 0:
            case 7:
                paintField(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 176, 176, 50);
                drawLeftBar(graphics, 0, 38, generals[attackValues[0]].hp);
                drawRightBar(graphics, 96, 38, generals[attackValues[1]].hp);
                break;
            case 1:
                paintField(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 176, 176, 50);
                if (animFrame < 6) {
                    if (attackerFirst) {
                        // Frames 0 to 5 slide the sprite, and frames 4 and 5 move by 8 instead of
                        // 15 horizontally.
                        drawSprite(graphics, (byte) 6, 40 - animFrame * (animFrame / 2 == 2 ? 8 : 15), 90 + animFrame * 15, 94 + animFrame * 29, 29,
                                animFrame == 2 ? 19 : 29, 29);
                    } else {
                        drawSprite(graphics, (byte) 6, 107 + animFrame * 15, 90 + animFrame * 15, 94 + animFrame * 29, 0, animFrame / 2 == 2 ? 19 : 29, 29);
                    }
                    animFrame++;
                    break;
                }
                if (animFrame < 10) {
                    if (attackerFirst) {
                        // Frames 6 to 9 shake the portrait with offset pairs from dirInc. Shift
                        // binds looser than minus, so frame 8 gives (4 - 3) << 1 = 2 and reads
                        // dirInc[2] and dirInc[3].
                        drawPortrait(graphics, 0, generals[attackValues[0]].faceId, 45 - dirInc[animFrame / 2 - 3 << 1], 124 + dirInc[(animFrame / 2 - 3 << 1) + 1]);
                    } else {
                        drawPortrait(graphics, 1, generals[attackValues[1]].faceId, 131 + dirInc[animFrame / 2 - 3 << 1], 124 + dirInc[(animFrame / 2 - 3 << 1) + 1]);
                    }
                    animFrame++;
                    break;
                }
                // From frame 10 the final sprite stays up. The counter stops at 26, which the key
                // check below waits for.
                if (animFrame <= 26) {
                    if (attackerFirst) {
                        drawSprite(graphics, (byte) 6, 62, 53, 0, 0, 52, 50);
                    } else {
                        drawSprite(graphics, (byte) 6, 71, 51, 56, 0, 34, 54);
                    }
                    if (animFrame < 26) {
                        animFrame++;
                    }
                }
                break;
            case 2:
                MainCanvas.drawRegion(0, 0, 176, 176, 0, 0, background.buffer, graphics);
                break;
            case 3:
                paintRoll(graphics);
                break;
            case 4:
                paintRoll(graphics);
                break;
            case 6:
                {
                    MainCanvas.drawRegion(0, 0, background.w, background.h, 0, 0, background.buffer, graphics);
                    int finished = 1;
                    // One bar per point of prob plus bonus fills per frame. Damage icons start at
                    // frame prob and cover up to 8 codes.
                    int leftBars = generals[attackValues[0]].prob + generals[attackValues[0]].bonus;
                    for (int bar = 0; bar < leftBars; bar++) {
                        if (animFrame > bar) {
                            drawSprite(graphics, (byte) 0, 6 + (bar << 2), 162, 114, 36, 4, 10);
                        }
                        if (animFrame >= generals[attackValues[0]].prob && animFrame - generals[attackValues[0]].prob < 8 && damageCodes[0][animFrame - generals[attackValues[0]].prob] != 0) {
                            // Code c picks a 12 by 12 cell in a grid 15 cells wide starting at y
                            // 72. Code 17 gives x 12, y 84. A code of zero draws nothing.
                            drawSprite(graphics, (byte) 0, 20 + (animFrame - generals[attackValues[0]].prob) * 14, 129,
                                    (damageCodes[0][animFrame - generals[attackValues[0]].prob] - 1) % 15 * 12, 72 + (damageCodes[0][animFrame - generals[attackValues[0]].prob] - 1) / 15 * 12,
                                    12, 12);
                        }
                    }
                    if (animFrame < leftBars) {
                        finished = 0;
                    }
                    int rightBars = generals[attackValues[1]].prob + generals[attackValues[1]].bonus;
                    for (int bar = 0; bar < rightBars; bar++) {
                        if (animFrame > bar) {
                            drawSprite(graphics, (byte) 0, 170 - (bar << 2), 162, 114, 36, 4, 10);
                        }
                        if (animFrame >= generals[attackValues[1]].prob && animFrame - generals[attackValues[1]].prob < 8 && damageCodes[1][animFrame - generals[attackValues[1]].prob] != 0) {
                            drawSprite(graphics, (byte) 0, 142 - (animFrame - generals[attackValues[1]].prob) * 14, 129,
                                    (damageCodes[1][animFrame - generals[attackValues[1]].prob] - 1) % 15 * 12, 72 + (damageCodes[1][animFrame - generals[attackValues[1]].prob] - 1) / 15 * 12,
                                    12, 12);
                        }
                    }
                    if (animFrame < rightBars) {
                        finished = 0;
                    }
                    animFrame++;
                    // The screen returns to state 0 only when both sides' bars are complete.
                    if (finished != 0) {
                        state = 0;
                        drawPhase(1);
                    }
                    break;
                }
            default:
                break;
        }
        BattleScreen screen = this;
        switch (state) {
            case 0:
                screen.advanceTurn();
                return;
            case 1:
                // idleFrames must have run out and is set again to 2, so one press is not also
                // taken by the next state.
                if (screen.animFrame >= 26 && MainCanvas.fireUp() && MainCanvas.idleFrames < 0) {
                    MainCanvas.idleFrames = 2;
                    MainCanvas.clearKeys();
                    // Losing entries of rank 6 or more are discarded rather than captured.
                    if (screen.attackerFirst && screen.generals[screen.attackValues[0]].rank >= 6) {
                        screen.generals[screen.attackValues[0]].alive = false;
                        screen.generals[screen.attackValues[0]].inBattle = false;
                        screen.generals[screen.attackValues[0]].army = -1;
                        for (int slot = 0; slot < 4; slot++) {
                            if (screen.towns[screen.activeUnit].getUnitId(slot) == screen.attackValues[0]) {
                                screen.towns[screen.activeUnit].removeUnit(slot);
                                break;
                            }
                        }
                        screen.endBattle();
                        return;
                    }
                    if (!screen.attackerFirst && screen.generals[screen.attackValues[1]].rank >= 6) {
                        screen.generals[screen.attackValues[1]].alive = false;
                        screen.generals[screen.attackValues[1]].inBattle = false;
                        screen.generals[screen.attackValues[1]].army = -1;
                        break;
                    }
                    if (screen.attackerFirst && screen.generals[screen.attackValues[0]].elite) {
                        if (screen.battleResult() == 1) {
                            for (int slot = 0; slot < 4; slot++) {
                                screen.towns[screen.activeUnit].removeUnit(0);
                            }
                            screen.moveKindToPile((int) screen.generals[screen.attackValues[0]].kind, (int) screen.generals[screen.attackValues[1]].kind);
                            for (int slot = 0; slot < 4; slot++) {
                                if (screen.cardDeck[1][slot] != -1) {
                                    screen.towns[screen.activeUnit].addUnit(screen.generals[screen.cardDeck[1][slot]]);
                                    screen.generals[screen.cardDeck[1][slot]].army = (byte) screen.activeUnit;
                                }
                            }
                            // the captured squad loses half of its experience and its level is recomputed
                            screen.towns[screen.activeUnit].experience /= 2;
                            if (screen.towns[screen.activeUnit].experience < 0) {
                                screen.towns[screen.activeUnit].experience = 0;
                            }
                            // Level is 1 plus the number of hundreds strictly passed, up to 10.
                            // 350 gives 4, while exactly 300 gives 3.
                            screen.towns[screen.activeUnit].level = 1;
                            for (int step = 0; step < 10; step++) {
                                if (screen.towns[screen.activeUnit].experience > step * 100) {
                                    screen.towns[screen.activeUnit].level = (byte) (step + 1);
                                }
                            }
                            screen.phase = 4;
                            screen.state = 0;
                            screen.killCount++;
                            screen.phase = 7;
                            screen.state = 1;
                            screen.setSoftKeys((byte) -1, (byte) -1);
                            screen.cursor = -1;
                            // The array is dropped before garbage collection so the old images can
                            // be reclaimed before the field image is loaded again.
                            screen.images = null;
                            MainCanvas.collectGarbageA();
                            screen.images = new Image[50];
                            screen.loadImage((byte) 8);
                            screen.background.fillImage = screen.images[8];
                            screen.mapTiles = null;
                            screen.mapAttributes = null;
                            return;
                        }
                        screen.state = 3;
                        screen.shuffleRolls();
                        screen.drawPhase(3);
                        MainCanvas.clearKeys();
                        MainCanvas.idleFrames = 6;
                        return;
                    }
                    if (!screen.attackerFirst && screen.generals[screen.attackValues[1]].elite) {
                        screen.moveKindToPile((int) screen.generals[screen.attackValues[1]].kind, (int) screen.generals[screen.attackValues[0]].kind);
                        screen.phase = 4;
                        screen.state = 0;
                        screen.images = null;
                        screen.images = new Image[50];
                        MainCanvas.collectGarbageA();
                        screen.loadImage((byte) 8);
                        screen.background.fillImage = screen.images[8];
                        screen.setSoftKeys((byte) 4, (byte) 3);
                        screen.message = screen.heroNames[screen.cameraY2];
                        screen.dialogMode = 2;
                        screen.dialogTimer = 0;
                        screen.dialogFinished = false;
                        return;
                    }
                    screen.state = 3;
                    screen.shuffleRolls();
                    screen.drawPhase(3);
                    MainCanvas.clearKeys();
                    MainCanvas.idleFrames = 6;
                    return;
                }
                return;
            case 2:
                return;
            case 3:
                screen.resolveAttack();
                return;
            case 4:
                // lastTick 0 means the outcome message was already issued, so the next frame moves
                // on to state 5, which ends the battle.
                if (screen.lastTick == 0) {
                    screen.alive[0] = false;
                    screen.state = 5;
                }
                // lastTick is the outcome code from resolveAttack: 1 to 3 for side 0's general, 4
                // to 6 for side 1's.
                switch (screen.lastTick) {
                    case 1:
                        screen.message = "\u654c\u4eba\u7684\u5c06\u519b\u6293\u5230\u4e86\uff01@\u7ed9\u6211\u65a9\uff01@";
                        break;
                    case 2:
                        screen.message = "\u7ed9\u9003\u6389\u4e86\u554a\u2026@\u7a77\u5bc7\u83ab\u8ffd@";
                        break;
                    case 3:
                        screen.message = "\u770b\u6211\u4eec\u5c06\u6765\u7684\u8868\u73b0\uff01@";
                        break;
                    case 4:
                        screen.message = "\u5fe0\u81e3\u4e0d\u4e8b\u4e8c\u4e3b\uff01@";
                        break;
                    case 5:
                        screen.message = "\u867d\u7136\u8981\u53d7\u8fb1@\u4f46\u53ef\u4ee5\u6d3b\u4e0b\u6765\u554a\u2026@";
                        break;
                    case 6:
                        screen.message = "\u8fd9\u6b21\u5c31\u5bc4\u4e0b@\u4f60\u7684\u5934\u9885\uff01@";
                        break;
                    default:
                        break;
                }
                if (screen.message != null) {
                    screen.dialogFinished = false;
                    screen.dialogTimer = 0;
                    screen.dialogMode = 0;
                }
                // Reset so this state is left on the next frame.
                screen.lastTick = 0;
                return;
            case 5:
                break;
            case 7:
                screen.chooseFirstSide();
                return;
            default:
                return;
        }
        screen.endBattle();
    }

    /**
     * Draws four digits of the roll strip into a 68 by 18 off-screen image so they stay within the
     * window, then steps the scroll.
     */
    private void paintRoll(Graphics graphics) {
        MainCanvas.drawRegion(0, 0, background.w, background.h, 0, 0, background.buffer, graphics);
        Graphics target = graphics;
        BattleScreen screen = this;
        // Created once and kept for later rolls.
        if (buffer == null) {
            screen.buffer = Image.createImage(68, 18);
            screen.bufferGraphics = screen.buffer.getGraphics();
        }
        screen.drawSprite(screen.bufferGraphics, (byte) 0, 0, 0, 10, 45, 68, 18);
        for (int i = 0; i < 4; i++) {
            int digit;
            // The shown digit is the stored value plus 1. A stored 9 shows as 10 and uses style 0.
            int style = (digit = screen.digitFrames[0][(i + screen.cityLevel[0]) % 10] + 1) > 9 ? 0 : 1;
            // The scroll moves 30 / frameTotal pixels per frame, which with frameTotal 4 is 7
            // pixels by integer division.
            screen.drawDigit(screen.bufferGraphics, digit, 14 + i * 30 - screen.cityOwner[0] * (30 / screen.frameTotal) - 12, 10, style);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        target.drawImage(screen.buffer, 10, 148, 20);
        screen.cityOwner[0]++;
        // While spinning, the strip advances one digit after frameTotal frames, wrapping 9 to 0.
        // Once stopped, the sub-frame count is pinned at frameTotal, which resolveAttack waits
        // for.
        if (screen.cityOwner[0] > screen.frameTotal - 1) {
            if (!screen.alive[0]) {
                screen.cityOwner[0] = 0;
                screen.cityLevel[0]++;
                if (screen.cityLevel[0] > 9) {
                    screen.cityLevel[0] = 0;
                    return;
                }
            } else {
                screen.cityOwner[0] = screen.frameTotal;
            }
        }
    }

    // Decides the fate of the defeated general from the stopped roll
    private void resolveAttack() {
        // The first press stops the roll and applies the outcome at once. A later press, once the
        // strip has settled, moves to state 4 to show the message.
        if (MainCanvas.fireUp()) {
            if (!alive[0]) {
                alive[0] = true;
                if (attackerFirst) {
                    // The roll is a strip digit from 0 to 9, read as in nextRollPlayer.
                    int roll = nextRollPlayer();
                    // skill is read before an elite general's skill is restored below, so the
                    // thresholds use the value it fought with.
                    byte skill = generals[attackValues[0]].skill;
                    if (generals[attackValues[0]].elite) {
                        moveKindToPile((int) generals[attackValues[0]].kind, (int) generals[attackValues[1]].kind);
                        generals[attackValues[0]].elite = false;
                        generals[attackValues[0]].skill = generals[attackValues[0]].pendingSkill;
                        for (int i = 0; i < 4; i++) {
                            cardDeck[0][i] = -1;
                        }
                    }
                    generals[attackValues[0]].army = -1;
                    // This is the waiting counter consumed by updateArmies. It ends at 2 instead
                    // of 3 if any of the first 100 entries has special 17.
                    generals[attackValues[0]].power = 3;
                    for (int i = 0; i < 100; i++) {
                        if (generals[i].special == 17) {
                            generals[attackValues[0]].power--;
                            break;
                        }
                    }
                    // A pending 30 percent rejoin from an earlier escape is cancelled.
                    if (generals[attackValues[0]].equip[0] == 99) {
                        generals[attackValues[0]].equip[0] = -1;
                        generals[attackValues[0]].equip[2] = -1;
                    }
                    // dirDx holds two thresholds per skill. Below the first the general dies,
                    // below the second it escapes, and otherwise it takes side 1's kind. Skill 2
                    // reads dirDx[4] and dirDx[5].
                    if (roll < dirDx[skill << 1]) {
                        generals[attackValues[0]].alive = false;
                        generals[attackValues[0]].power = 0;
                        lastTick = 1;
                    } else if (roll < dirDx[(skill << 1) + 1]) {
                        lastTick = 2;
                        // Escapees of kind 14 are parked with kind 0 and the 99 marker, so
                        // updateArmies may later return them to this squad.
                        if (generals[attackValues[0]].kind == 14) {
                            generals[attackValues[0]].equip[0] = 99;
                            generals[attackValues[0]].equip[2] = (byte) activeUnit;
                            generals[attackValues[0]].kind = 0;
                            generals[attackValues[0]].power = 0;
                        }
                    } else {
                        generals[attackValues[0]].kind = generals[attackValues[1]].kind;
                        lastTick = 3;
                    }
                    // The squad entry is removed only in mode 1.
                    if (mode == 1) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[activeUnit].getUnitId(i) == attackValues[0]) {
                                towns[activeUnit].removeUnit(i);
                                break;
                            }
                        }
                    }
                } else {
                    generals[attackValues[1]].army = -1;
                    generals[attackValues[1]].power = 3;
                    for (int i = 0; i < 100; i++) {
                        if (generals[i].special == 17) {
                            generals[attackValues[1]].power--;
                            break;
                        }
                    }
                    int roll = nextRollPlayer();
                    byte skill = generals[attackValues[1]].skill;
                    // Same scheme with dirDy for side 1: death, joining side 0's kind, or no
                    // change.
                    if (roll < dirDy[skill << 1]) {
                        generals[attackValues[1]].alive = false;
                        generals[attackValues[1]].power = 0;
                        lastTick = 4;
                    } else if (roll < dirDy[(skill << 1) + 1]) {
                        generals[attackValues[1]].kind = generals[attackValues[0]].kind;
                        lastTick = 5;
                        if (generals[attackValues[0]].kind == 14) {
                            generals[attackValues[1]].equip[0] = 99;
                            generals[attackValues[1]].equip[2] = (byte) activeUnit;
                            generals[attackValues[1]].kind = 0;
                            generals[attackValues[1]].power = 0;
                        }
                    } else {
                        lastTick = 6;
                    }
                    if (mode == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[activeUnit].getUnitId(i) == attackValues[1]) {
                                towns[activeUnit].removeUnit(i);
                                break;
                            }
                        }
                    }
                }
            } else if (alive[0] && cityOwner[0] == frameTotal) {
                state = 4;
                dialogTimer = 0;
            }
            MainCanvas.clearKeys();
        }
    }

    /**
     * Digit two places after the given side's strip offset, wrapping at 10. Offset 9 reads index
     * 1.
     */
    private int nextRoll(int side) {
        return digitFrames[side][(cityLevel[side] + 2) % 10];
    }

    private void paintField(Graphics graphics) {
        graphics.drawImage(background.buffer, 0, 0, 20);
        drawAnimatedSlot(graphics, 0);
        drawAnimatedSlot(graphics, 1);
        animateSlide(graphics, 0);
        animateSlide(graphics, 1);
    }

    /**
     * Side 1 strikes on the first press, and side 0 strikes back once countdown reaches 24.
     * alive[] records which side has struck, and state 7 follows once both have struck and both
     * still stand.
     */
    private void advanceTurn() {
        if (MainCanvas.fireUp() && !alive[1]) {
            alive[1] = true;
            animatingLeft = true;
            generals[attackValues[0]].hp = calcDamage(generals[attackValues[0]].hp, nextRoll(1));
        }
        if (countdown < 24 && generals[attackValues[0]].hp != 0) {
            if (countdown != -1) {
                countdown++;
            }
        } else {
            alive[0] = true;
            countdown = -1;
            if (generals[attackValues[0]].hp != 0) {
                animateRight = true;
                generals[attackValues[1]].hp = calcDamage(generals[attackValues[1]].hp, nextRoll(0));
            }
        }
        if (generals[attackValues[0]].hp != 0 && generals[attackValues[1]].hp != 0) {
            if (alive[0] && alive[1]) {
                state = 7;
                setSoftKeys((byte) 3, (byte) -1);
            }
            return;
        }
        // A side at zero hp ends the duel. The winner's first card gains a victory, and killCount
        // counts only side 0's defeats.
        if (generals[attackValues[0]].hp == 0) {
            attackerFirst = true;
            generals[cardDeck[1][0]].victories++;
            killCount++;
            // newRegistration runs only for winning entries of rank 6 or more.
            if (generals[cardDeck[1][0]].rank >= 6) {
                generals[cardDeck[1][0]].newRegistration();
            }
        } else {
            attackerFirst = false;
            generals[cardDeck[0][0]].victories++;
            if (generals[cardDeck[0][0]].rank >= 6) {
                generals[cardDeck[0][0]].newRegistration();
            }
        }
        state = 1;
        alive[1] = true;
        animateRight = false;
        animatingLeft = false;
        setSoftKeys((byte) -1, (byte) -1);
    }

    // Fills the roll strip with ten distinct random digits
    private void shuffleRolls() {
        // A repeated draw steps i back so the same slot is drawn again. Earlier entries are
        // already distinct, so one step back is enough and the row ends as a permutation of 0 to
        // 9.
        for (int i = 0; i < 10; i++) {
            digitFrames[0][i] = (byte) randomInt(10);
            for (int j = 0; j < i; j++) {
                if (i != j && digitFrames[0][i] == digitFrames[0][j]) {
                    i--;
                }
            }
        }
        // Restarts the strip spinning from offset 0 with 4 frames per digit step, the value
        // paintRoll divides into 30.
        frameTotal = 4;
        alive[0] = false;
        cityOwner[0] = 0;
        cityLevel[0] = 0;
        MainCanvas.clearKeys();
    }

    /**
     * Same digit as nextRoll(0).
     */
    private int nextRollPlayer() {
        return digitFrames[0][(cityLevel[0] + 2) % 10];
    }
}
