import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	public boolean redraw;
	private byte frameData[][];
	private Image images[];
	public byte phase;
	private byte state2;
	private MainCanvas rs;
	private TileMap background;
	private int town;
	private int FMode;
	private int defeatedOwner;
	private int activeOwner;
	private Troop generals[];
	private Squad towns[];
	private int cursorTown;
	private int messageState = 0;
	private String messageText;
	private int messageTick = 0;
	private boolean messageDone = true;
	private short selUnits[][] = new short[2][4];
	private boolean[] reelStopped = new boolean[2];
	private byte[][] reelDigits = new byte[2][10];
	private byte frameTotal;
	private byte[] reelOffset = new byte[2];
	private byte[] reelStart = new byte[2];
	private boolean attackerFirst;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private String heroNames[];

    // Hands the troops of owner ki over to owner sj; sj == 14 disbands the extra troops
    private void eliminateOwner(int ki, int sj)
    {
        int currentTown = -1;
        for(int i = 0; i < towns.length; i++)
            if(towns[i].active && towns[i].owner == ki)
            {
                currentTown = i;
                break;
            }

        if(currentTown == -1)
            currentTown = (byte)town;
        // If the chosen town has no strength, the town after it is tried, then the one before it.
        if(towns[currentTown].strength == 0)
            if(towns[currentTown + 1].strength != 0)
                currentTown++;
            else
            if(towns[currentTown - 1].strength != 0)
                currentTown--;
        for(int i = 0; i < generals.length; i++)
            if(generals[i].owner == ki)
            {
                if(i >= 100)
                {
                    for(int d = 0; d < 4; d++)
                        if(sj == 14)
                        {
                            if(generals[i].townIndex == -1 || towns[generals[i].townIndex].unitAt(d) != generals[i].id)
                            {
                                generals[i].active = false;
                                generals[i].owner = -1;
                                generals[i].townIndex = -1;
                            } else
                            {
                                towns[generals[i].townIndex].removeUnit(d);
                                break;
                            }
                        } else
                        if(generals[i].townIndex != -1 && generals[i].townIndex == town && towns[generals[i].townIndex].unitAt(d) == generals[i].id)
                        {
                            towns[generals[i].townIndex].removeUnit(d);
                            break;
                        } else
                        {
                            generals[i].owner = (byte)sj;
                        }

                } else
                {
                    if(generals[i].townIndex != -1)
                    {
                        for(int d = 0; d < 4; d++)
                            if(towns[generals[i].townIndex].unitAt(d) == generals[i].id)
                            {
                                towns[generals[i].townIndex].removeUnit(d);
                                break;
                            }

                        // status[2] gets the general's own town while that town still has
                        // strength, otherwise currentTown.
                        if(towns[generals[i].townIndex].strength == 0)
                            generals[i].status[2] = (byte)currentTown;
                        else
                            generals[i].status[2] = generals[i].townIndex;
                    } else
                    {
                        generals[i].status[2] = (byte)currentTown;
                    }
                    generals[i].status[0] = 99;
                    generals[i].townIndex = -1;
                    generals[i].owner = 0;
                }
                // These flags are cleared for every handed-over general, whichever branch ran.
                generals[i].moved = false;
                generals[i].acted = false;
            }

        // Towns are refreshed only after all removals are done.
        for(int i = 0; i < towns.length; i++)
            towns[i].refresh();

        defeatedOwner = (byte)ki;
    }

    private int UnitNG()
    {
        // This counts active, enlisted generals of other owners and gives 0 when generals is null.
        int count = 0;
        if(generals != null)
        {
            for(int i = 0; i < generals.length; i++)
                if(generals[i].active && generals[i].enlisted && generals[i].owner != activeOwner)
                    count++;

            return count;
        }
        return count;
    }

    private void resoluteRes()
    {
        boolean FAfA = false;
        if(attackerFirst)
            selUnits[0][0] = -1;
        else
            selUnits[1][0] = -1;
        // One pass moves a single -1 hole to the end, so [-1,a,b,c] becomes [a,b,c,-1].
        for(int i = 0; i < 3; i++)
        {
            if(selUnits[0][i] == -1)
            {
                selUnits[0][i] = selUnits[0][i + 1];
                selUnits[0][i + 1] = -1;
            }
            if(selUnits[1][i] == -1)
            {
                selUnits[1][i] = selUnits[1][i + 1];
                selUnits[1][i + 1] = -1;
            }
        }

        // The battle goes on only while both sides still have at least one unit selected.
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                if(selUnits[0][i] != -1 && selUnits[1][j] != -1)
                    FAfA = true;

        }

        if(FAfA)
        {
            beginTurn(selUnits[0][0], selUnits[1][0]);
            state2 = 6;
            drawPhase(0);
            return;
        }
        if(attackerFirst && FMode == 1)
        {
            for(int i = 0; i < 4; i++)
                if(selUnits[1][i] != -1)
                {
                    towns[town].addUnit(generals[selUnits[1][i]]);
                    generals[selUnits[1][i]].townIndex = (byte)town;
                }

            // Experience halves, and the level becomes h+1 for the highest h below 10 with
            // experience above h*100. For example, 450 becomes 225, which gives level 3.
            // Experience of 100 or less gives level 1.
            towns[town].experience /= 2;
            if(towns[town].experience < 0)
                towns[town].experience = 0;
            towns[town].level = 1;
            for(int h = 0; h < 10; h++)
                if(towns[town].experience > h * 100)
                    towns[town].level = (byte)(h + 1);

        } else
        if(!attackerFirst && FMode == 2)
        {
            for(int i = 0; i < 4; i++)
                if(selUnits[0][i] != -1)
                {
                    towns[town].addUnit(generals[selUnits[0][i]]);
                    generals[selUnits[0][i]].townIndex = (byte)town;
                }

            towns[town].experience /= 2;
            if(towns[town].experience < 0)
                towns[town].experience = 0;
            towns[town].level = 1;
            for(int h = 0; h < 10; h++)
                if(towns[town].experience > h * 100)
                    towns[town].level = (byte)(h + 1);

        }
        phase = 4;
        state2 = 0;
        updateUnitLevels();
        // The old array is dropped before collectGarbage so its images can be freed before image 8
        // is loaded.
        images = null;
        images = new Image[50];
        MainCanvas.collectGarbage();
        loadImage((byte)8);
        background.tileset = images[8];
        cursorTown = town;
        setCursor(towns[cursorTown].x, towns[cursorTown].y);
        // Owner 4's troops pass to owner 3 before the message is set up.
        eliminateOwner((byte)4, (byte)3);
        if(defeatedOwner != -1)
        {
            messageText = heroNames[defeatedOwner];
            messageState = 2;
            messageTick = 0;
            messageDone = false;
        }
    }

    // Draws one side's scrolling strip of four numbers into the off-screen buffer
    private void SUnit(Graphics g, int FSi)
    {
        if(bufferImage == null)
        {
            bufferImage = Image.createImage(68, 18);
            bufferGraphics = bufferImage.getGraphics();
        }
        drawImagePart(bufferGraphics, (byte)0, 0, 0, 10, 45, 68, 18);
        for(int d = 0; d < 4; d++)
        {
            byte di;
            // reelDigits is a ring of ten, so with reelStart 8 the four slots show entries 8, 9, 0
            // and 1. Values up to 9 use glyph row 1 and larger ones use row 0.
            int fi = (di = reelDigits[FSi][(d + reelStart[FSi]) % 10]) <= 9 ? 1 : 0;
            if(FSi == 0)
                drawNumber(bufferGraphics, di, 78 + d * -30 + reelOffset[FSi] * (30 / frameTotal) + -12, 10, fi);
            else
                drawNumber(bufferGraphics, di, 14 + d * 30 + reelOffset[FSi] * (-30 / frameTotal) + -12, 10, fi);
        }

        int wdi = FSi != 0 ? 98 : 10;
        // Anchor 20 is TOP|LEFT, and the strip is placed at x 98 for side 1 and at x 10 for side
        // 0.
        g.drawImage(bufferImage, wdi, 10, 20);
        // After frameTotal frames a running reel moves on one entry, with 9 wrapping to 0. A
        // stopped reel stays pinned at frameTotal.
        reelOffset[FSi]++;
        if(reelOffset[FSi] > frameTotal - 1)
            if(!reelStopped[FSi])
            {
                reelOffset[FSi] = 0;
                reelStart[FSi]++;
                if(reelStart[FSi] > 9)
                    reelStart[FSi] = 0;
            } else
            {
                reelOffset[FSi] = frameTotal;
            }
    }

    private void drawNumber(Graphics g, int c, int x, int y, int color)
    {
        if(c < 10)
        {
            // Glyphs are 7x12 cells in image 7, at column c%10*7 and row 132+color*12.
            drawImagePart(g, (byte)7, x + -3, y + -6, c % 10 * 7, 132 + color * 12, 7, 12);
            return;
        } else
        {
            // Two glyphs are drawn, ones right of x and tens left of it. For 23 this draws '3'
            // from source x 21 and '2' from source x 14. Above 99 only the last two digits appear.
            drawImagePart(g, (byte)7, x + 1, y + -6, c % 10 * 7, 132 + color * 12, 7, 12);
            drawImagePart(g, (byte)7, x + -8, y + -6, c / 10 % 10 * 7, 132 + color * 12, 7, 12);
            return;
        }
    }

}
