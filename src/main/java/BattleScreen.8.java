import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private Image[] images;
    private ScenarioMenu battle;
    private CreditsScreen cityView;
    public MarkupTextView audio;
    private DataInputStream input;
    private MainCanvas owner;
    public GameState gameState;
    private int mode;
    private int activeUnit;
    private int cameraX;
    private int cameraY;
    private int attackType;
    private int historyCursor;
    private int cameraX2;
    private int cameraY2;
    private boolean busy2;
    private byte[][] frameData;
    private byte lastKind;
    private byte facing;
    private String[] buttonLabels = {"确定", "退出", "返回", "回合", "菜单", "查看", "确认", "选择"};
    private boolean hasSaveData;
    public boolean redraw;
    public boolean inputLocked;
    public byte phase;
    private byte state;
    private int cash;
    private int activeOwner;
    private int cycle;
    private int morale;
    private short bonus;
    private short killCount;
    private Troop generals[];
    private Squad towns[];
    private int mapCursor;
    private Image backBuffer;
    private TileMap background;
    private byte[][][] mapTiles;
    private byte[][][] mapAttributes;
    private String title;
    private int counter;
    private int selection;
    private byte[] iconFrameIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private boolean[] keyFlags = new boolean[5];

    private void update(Graphics g) {
        battle.render(g);
        int c = battle.releaseResources();
        if (c == 1) {
            MainCanvas.idleFrames = 2;

            phase = 4;
            state = 0;
            cameraX = 0;
            cameraY = 0;
            int z = 0;
            // Scenario 4 shares the hero, town and map data of scenario 3, matching the else
            // branch of the new-game path below.
            if (cash == 4) {
                z = 1;
            }
            loadMap(cash - z);
            loadHeroes(cash - z);                                        //加载heros
            loadTowns(cash - z);
            assignHeroes();

            // Calls removeUnit(0) four times per town so the units placed by assignHeroes are
            // cleared before the saved unitIds rebuild each roster below.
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
            // 588 from offset 4560 (ending at 5148), then bonus at 5148–5149 and killCount at
            // 5150–5151.
            byte[] buf = new byte[5152];
            loadRecord(3, buf, 0);     //从数据缓存读取存档
            for (int i = 0; i < generals.length; i++) {

                indexOffSet = 0;
                byte briefState = buf[indexOffSet + i * 20];
                generals[i].imageIndex = buf[indexOffSet + 1 + i * 20];
                generals[i].kind = buf[indexOffSet + 2 + i * 20];
                generals[i].slotIndex = buf[indexOffSet + 3 + i * 20];
                generals[i].slotGroup = buf[indexOffSet + 4 + i * 20];
                generals[i].bonus = buf[indexOffSet + 5 + i * 20];
                generals[i].bonusPoints = toShort(buf[indexOffSet + 6 + i * 20], buf[indexOffSet + 7 + i * 20]);
                generals[i].attackStat = buf[indexOffSet + 8 + i * 20];
                generals[i].defenseStat = buf[indexOffSet + 9 + i * 20];
                generals[i].rangeStat = buf[indexOffSet + 10 + i * 20];
                generals[i].pendingSkill = buf[indexOffSet + 11 + i * 20];

                generals[i].skill = buf[indexOffSet + 12 + i * 20];
                generals[i].targetSkill = buf[indexOffSet + 13 + i * 20];
                generals[i].equipment[0] = buf[indexOffSet + 14 + i * 20];
                generals[i].equipment[1] = buf[indexOffSet + 15 + i * 20];
                generals[i].equipment[2] = buf[indexOffSet + 16 + i * 20];
                generals[i].experience = toShort(buf[indexOffSet + 17 + i * 20], buf[indexOffSet + 18 + i * 20]);
                generals[i].level = buf[indexOffSet + 19 + i * 20];

                for (int k = 0; k < 5; k++)
                    bits[k] = false;
                // Five flag bits packed into the record's first byte, mapped in the order hasSlot,
                // selected, busy, disabled, elite.
                bits = unpackBits(briefState, 5);
                generals[i].hasSlot = bits[0];
                generals[i].selected = bits[1];
                generals[i].busy = bits[2];
                generals[i].disabled = bits[3];
                generals[i].elite = bits[4];

            }
            for (int i = 0; i < towns.length; i++) {

                // Town records start right after the last general record, since 228 × 20 = 4560.
                indexOffSet = 4560;
                byte briefState = buf[indexOffSet + i * 14];
                towns[i].tacticType = buf[indexOffSet + 1 + i * 14];
                towns[i].unitIds[0] = toShort(buf[indexOffSet + 2 + i * 14], buf[indexOffSet + 3 + i * 14]);
                towns[i].unitIds[1] = toShort(buf[indexOffSet + 4 + i * 14], buf[indexOffSet + 5 + i * 14]);
                towns[i].unitIds[2] = toShort(buf[indexOffSet + 6 + i * 14], buf[indexOffSet + 7 + i * 14]);
                towns[i].unitIds[3] = toShort(buf[indexOffSet + 8 + i * 14], buf[indexOffSet + 9 + i * 14]);
                towns[i].leaderLevel = buf[indexOffSet + 10 + i * 14];
                towns[i].rank = buf[indexOffSet + 11 + i * 14];
                towns[i].morale = toShort(buf[indexOffSet + 12 + i * 14], buf[indexOffSet + 13 + i * 14]);

                for (int k = 0; k < 2; k++)
                    bits[k] = false;
                // Towns pack only two flags, hasTactic and hasElite, into their first byte.
                bits = unpackBits(briefState, 2);
                towns[i].hasTactic = bits[0];
                towns[i].hasElite = bits[1];

            }
            bonus = toShort(buf[5148], buf[5149]);
            killCount = toShort(buf[5150], buf[5151]);
            // activeOwner is 1-based here, so it must be at least 1 before indexing.
            mapCursor = generals[iconFrameIds[activeOwner - 1]].slotGroup;

            setCursor(towns[mapCursor].hitPoints, towns[mapCursor].strength);
            for (int i = 0; i < towns.length; i++) {

                for (int j = 0; j < 4; j++) {
                    // An id of -1 marks an empty slot. Filled slots are appended at unitCount, so
                    // units stay in saved slot order.
                    if (towns[i].unitIds[j] != -1) {
                        towns[i].units[towns[i].unitCount] = generals[towns[i].unitIds[j]];
                        // Generals with imageIndex above 6 get the elite rank label.
                        if (generals[towns[i].unitIds[j]].imageIndex > 6) {
                            generals[towns[i].unitIds[j]].rankName = "精锐部队";
                        }
                        towns[i].unitCount++;
                    }
                }
                towns[i].updateLeaderLevel();
            }
            activeUnit = 0;
            historyCursor = 0;
            cameraX2 = 0;
            setSoftKeys((byte) 4, (byte) 3);
            MainCanvas.clearKeys();
            battle = null;
        } else if (c == 2) {
            MainCanvas.idleFrames = 2;
            cash = battle.scenarioIndex;
            activeUnit = battle.officerIndex - 1;

            // Only this branch clears hasSaveData, which hides the soft-key bar in drawSoftKeys.
            if (cash < 4) {
                hasSaveData = false;
                phase = 4;
                state = 0;

                cycle = 0;
                morale = 0;
                cameraX = 0;
                cameraY = 0;

                bonus = 0;
                killCount = 0;
                // 根据主将 查找 自动跳转到武将所在的城
                for (activeOwner = 0; activeOwner < ScenarioMenu.defaultRoster.length; activeOwner++) {
                    if (ScenarioMenu.defaultRoster[activeOwner] == ScenarioMenu.rosterByScenario[cash][(activeUnit + 1) % ScenarioMenu.rosterByScenario[cash].length]) {
                        activeOwner++;

                        break;
                    }
                }
                // References are dropped before collectGarbage so the old arrays can be reclaimed
                // before the new data is loaded.
                generals = null;
                towns = null;
                images = null;
                images = new Image[50];
                MainCanvas.collectGarbage();
                setMessage("请等待", 36);

                owner.refresh();
                loadMap(cash);
                owner.refresh();
                generals = null;
                loadHeroes(cash);                                        //加载heros
                owner.refresh();
                loadTowns(cash);                                                 //加载城市
                owner.refresh();
                assignHeroes();


                mapCursor = generals[ScenarioMenu.defaultRoster[activeOwner - 1]].slotGroup;      //初始化光标

                setCursor(towns[mapCursor].hitPoints, towns[mapCursor].strength);
                owner.refresh();
                setSoftKeys((byte) 4, (byte) 3);
                MainCanvas.collectGarbage();
                battle = null;
            } else {

                phase = 4;
                state = 0;

                cycle = 0;
                morale = 0;
                cameraX = 0;
                cameraY = 0;

                bonus = 0;
                killCount = 0;
                // 根据主将 查找 自动跳转到武将所在的城

                for (activeOwner = 0; activeOwner < ScenarioMenu.defaultRoster.length; activeOwner++) {
                    if (ScenarioMenu.defaultRoster[activeOwner] == ScenarioMenu.rosterByScenario[cash][(activeUnit + 1) % ScenarioMenu.rosterByScenario[cash].length]) {
                        activeOwner++;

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

                loadMap(cash);
                owner.refresh();

                // Scenarios 4 and above load hero and town data of scenario 3, while loadMap
                // clamps the map index to 2.
                loadHeroes(3);                                        //加载heros
                owner.refresh();
                loadTowns(3);                                                 //加载城市
                owner.refresh();
                assignHeroes();                                                 //   初始化武将数据与归属城市
                mapCursor = generals[ScenarioMenu.defaultRoster[activeOwner - 1]].slotGroup;          //初始化光标
                System.out.println("mapCursor:" + mapCursor);
                setCursor(towns[mapCursor].hitPoints, towns[mapCursor].strength);
                setSoftKeys((byte) 4, (byte) 3);
                MainCanvas.collectGarbage();
            }
        }
    }


    /**
     * Both values index buttonLabels (0..7); -1 hides that side. For example, (4, 3) shows 菜单 on
     * the left and 回合 on the right.
     */
    public final void setSoftKeys(byte left, byte right) {
        this.lastKind = left;
        this.facing = right;
    }

    private void drawSoftKeys(Graphics g) {
        // Clip is reset to the full 176×220 screen before drawing the 25-pixel bar from y = 195.
        g.setClip(0, 0, 176, 220);
        if (!hasSaveData)
            return;
        g.setColor(0x00aaaaaa);
        g.fillRect(0, 195, 176, 25);
        g.setColor(0x00444444);
        g.fillRect(0, 195, 176, 2);
        g.setColor(0x00ffffff);
        g.fillRect(0, 196, 176, 1);
        g.setColor(0);
        if (lastKind != -1)
            g.drawString(buttonLabels[lastKind], 2, 197, 20);
        if (facing != -1)
            g.drawString(buttonLabels[facing], 174, 197, 24);
    }

    private void drawButton(Graphics g, String str, int x, int y, int w, int h, int bt) {
        // Each style bt uses five palette entries: three border rings, then the fill at +4. Style
        // 5 draws only the border.
        int n2 = bt * 5;
        int fontColor = 0x442501;
        g.setColor(palette[n2]);
        g.drawRect(x, y, w, h);
        g.setColor(palette[n2 + 1]);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(palette[n2 + 2]);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        if (bt != 5) {
            g.setColor(palette[n2 + 4]);
            g.fillRect(x + 3, y + 3, w - 5, h - 5);
        }
        int n3 = 24;
        int n4 = 18;
        if (bt > 5) {
            n3 = -114;
            n4 = 104;
        }

        // Corner sprites are 5×5 pieces of 18×18 cells in image 7. For bt = 0 the cell is at (24,
        // 18), so the top-right corner comes from (37, 18).
        drawImagePart(g, (byte)7, x, y, n3 + bt * 18, n4, 5, 5);
        drawImagePart(g, (byte)7, x + w - 5, y, n3 + bt * 18 + 18 - 5, n4, 5, 5);
        drawImagePart(g, (byte)7, x, y + h - 5, n3 + bt * 18, n4 + 18 - 5, 5, 5);
        drawImagePart(g, (byte)7, x + w - 5, y + h - 5, n3 + bt * 18 + 18 - 5, n4 + 18 - 5, 5, 5);
        g.setColor(fontColor);
        g.setFont(MainCanvas.mediumFont);
        // Anchor 17 is TOP|HCENTER, centring the text on the button.
        g.drawString(str, w / 2 + x, y + 3, 17);
    }

    /**
     * The whole image is drawn offset by the source position, and the clip restricts it to the
     * destination rectangle, so only the source region shows.
     */
    private void drawImagePart(Graphics g, byte imgIndex, int x, int y, int srcx, int srcy, int width, int height) {
        loadImage(imgIndex);
        g.setClip(x, y, width, height);
        g.drawImage(images[imgIndex], x - srcx, y - srcy, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Decodes lazily from frameData and caches the result; i must be below 50.
     */
    private void loadImage(byte i) {
        if (images == null)
            images = new Image[50];
        if (images[i] == null) {
            images[i] = Image.createImage(frameData[i], 0, frameData[i].length);
        }
    }

    private void initialize() {
        phase = 2;
        cameraY2 = -1;
        state = 0;
        activeUnit = 0;
        setSoftKeys((byte) 7, (byte) 1);
        battle = new ScenarioMenu(this);
        battle.buildMenu(hasSavedGame());
        try {
            backBuffer = Image.createImage("/img/bg_bar.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hasSaveData = true;
        mode = 0;
        attackType = 0;
        activeUnit = 0;
        cameraX = 0;
        cameraY = 0;
        historyCursor = 0;
        cameraX2 = 0;
        cameraY2 = -1;
        mapTiles = null;
        mapAttributes = null;
        if (title != null) {
            title = null;
        }
        gameState = new GameState(176, 220);
    }

    private void loadHeroes(int cash) {
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/hero.dat"));
        generals = new Troop[228];
        // Only the first 100 generals come from hero.dat. Entries 100–227 are built from their
        // index and filled by assignHeroes.
        for (int i = 0; i < 228; i++) {
            if (i < 100) {
                generals[i] = new Troop(file, cash, activeOwner);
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

    private void loadTowns(int cash) {
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/town.dat"));
        towns = new Squad[42];
        for (int i = 0; i < 42; i++) {
            towns[i] = new Squad(file, cash);
        }
        try {
            file.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // In phase 4 the buffers match the save record sizes: 228 × 20 bytes for generals and 42 ×
        // 14 bytes for towns.
        if (phase == 4) {
            mapTiles = new byte[1][][];
            mapTiles[0] = new byte[228][];
            for (int i = 0; i < mapTiles[0].length; i++) {
                mapTiles[0][i] = new byte[20];
            }
            mapAttributes = new byte[1][][];
            mapAttributes[0] = new byte[42][];
            for (int i = 0; i < mapAttributes[0].length; i++) {
                mapAttributes[0][i] = new byte[14];
            }
        }
    }

    private void loadMap(int cash) {
        int bytesToSkip;
        DataInputStream file;
        // map.pac holds three maps, each preceded by an int byte count used to skip the maps not
        // chosen.
        if (cash > 2)
            cash = 2;
        file = new DataInputStream(getClass().getResourceAsStream("/map.pac"));
        try {
            for (int i = 0; i < 3; i++) {
                bytesToSkip = file.readInt();
                if (i == cash) {
                    background.mapWidth = file.readByte();
                    background.mapHeight = file.readByte();

                    background.tiles = new short[background.mapHeight][background.mapWidth];
                    int paletteShift = 0;
                    // The third map's tile bytes are shifted down by one.
                    if (cash > 1) {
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
        loadImage((byte)8);
        background.tileset = images[(byte)8];
        // Tiles are taken from image 8, 16 tiles per row.
        background.tilesPerRow = 16;
    }


    private void assignHeroes() {
        int slot = 0;
        for (int i = 0; i < 42; i++) {
            if (towns[i].hasTactic) {
                // Each town with a tactic gets `commander` extra generals from index 100 upwards.
                // The total must stay within 128 so that slot + 100 < 228.
                for (int j = 0; j < towns[i].commander; j++) {
                    // generals[i] is indexed by the town index i here.
                    generals[slot + 100].slotGroup = (byte) generals[i].unitType;
                    generals[slot + 100].slotIndex = towns[i].leaderLevel;
                    if (towns[i].leaderLevel == activeOwner) {
                        generals[slot + 100].selected = true;
                    }
                    slot++;
                }
            }
        }
        for (int i = 0; i < generals.length; i++) {
            // slotIndex -1 means unassigned and slotGroup -1 means no town. Only generals with
            // both set are added to a town.
            if (generals[i].slotIndex != -1) {
                generals[i].hasSlot = true;
                if (generals[i].slotGroup != -1) {
                    towns[generals[i].slotGroup].addUnit(generals[i]);
                }
            }
        }
    }

}
