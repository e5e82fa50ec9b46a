/*
 * Runs the title menu, scenario picker and ruler picker for a 176x220 Java ME screen. Everything
 * happens in one render call per frame, which switches on state. States 1, 2 and 3 lead into the
 * main menu (4). From there, 5 and 6 show the scenario list, 7 and 8 the ruler list, 9 the credits
 * and 10 the help text. Keys are polled from MainCanvas on every frame. buildMenu must run before
 * state 4 is drawn. The owner polls releaseResources, whose nonzero result (1 or 2) ends the
 * screen and drops its images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScenarioMenu
{

	public int scenarioIndex;
	private int scrollOffset;
	private int screenWidth;
	private int screenHeight;
    /**
     * Six-frame wiggle pattern: three frames at 0, then three at 1. Callers scale it by 5 or 3
     * pixels, so the cursor jumps out and back every three frames.
     */
    private int[] cursorBobOffsets = new int[] {0, 0, 0, 1, 1, 1};
	private Image backImage;
	private Image titleImage;
	private BattleScreen canvas;
	private Image cursorImage;
	private Image cursor2Image;
	private Image menuTextImage;
	/**
	 * Result handed out by releaseResources: 0 keeps this screen running, 1 comes from main-menu
	 * item id 1, and 2 comes from confirming a ruler.
	 */
	private int exitCode;
	private Image frameImages[];
	/**
	 * Menu item ids in display order; menuIndex indexes this array, and the ids also pick the row
	 * of menuTextImage and the action taken.
	 */
	private int menuItems[];
	private int cursorBobIndex;
	private int menuIndex;
	private int textWidth;
	private int textScrollX;
	public int officerIndex;

    private static String scenarioNames[] = {
        "【新手入门】", "【群雄割据】", "【中原争霸】", "【赤壁之战】"
    };


    /**
     * Holds the same values as the last row of rosterByScenario.
     */
    static final byte defaultRoster[] = {
        23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85
    };

    /**
     * One row per scenario, parallel to officerNames, officerTitles and officerBios, with row
     * lengths 3, 7, 10, 5 and 13 in all four. Each value goes to canvas.drawCharacter as the
     * portrait for the same-position name.
     */
    static final byte rosterByScenario[][] = {
        {
            23, 24, 25
        },
        {
            23, 24, 25, 26, 22, 27, 8
        },
        {
            23, 24, 28, 26, 22, 27, 8, 35, 39, 43
        },
        {
            23, 24, 25, 22, 27
        },
        {
            23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85
        }
    };

    private static String officerNames[][] = {
        {
            "刘备", "曹操", "孙权"
        }, {
            "刘备", "曹操", "孙权", "袁绍", "马腾", "刘璋", "吕布"
        }, {
            "刘备", "曹操", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒"
        }, {
            "刘备", "曹操", "孙权", "马腾", "刘璋"
        }, {
            "刘备", "曹操", "孙权", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒", "董卓", "张角"
        }
    };
    private static String officerTitles[][] = {
        {
            "【皇族血统】", "【乱世英雄】", "【江东碧眼儿】"
        }, {
            "【皇族血统】", "【乱世英雄】", "【江东碧眼儿】", "【河北名门】", "【西凉之雄】", "【后汉名门】", "【天下无双】"
        }, {
            "【桃园结义】", "【乱世奸臣】", "【小霸王】", "【河北将军】", "【西凉之雄】", "【地方军阀】", "【人中吕布】", "【太平荆州】", "【假帝袁术】", "【白马将军】"
        }, {
            "【天下三分】", "【天下统一】", "【决战赤壁】", "【讨伐逆贼】", "【后汉名门】"
        }, {
            "【皇族血统】", "【乱世英雄】", "【江东碧眼儿】", "【江东小霸王】", "【河北名门】", "【西凉之雄】", "【后汉名门】", "【天下无双】", "【江夏八俊】", "【伪帝】", "【白马将军】", "【后汉暴君】", "【太平道教祖】"
        }
    };

    private static String officerBios[][] = {
        {
            "虽然成长于贫民之家，实际上却带有皇族血统，为了建立太平盛世组织了义勇军为此而战斗。", "孩童时期已经聪明非常，由于家族代代为官，所以青年时期开始便当上了军队的指挥官勇猛无匹。",
			"由于父亲与兄长相继去世，年纪轻轻便担当起保家卫国的责任。其强大的水军以铁壁般的防守而著称。"
        },
        {
            "虽然成长于贫民之家，实际上却带有皇族血统，为了建立太平盛世组织了义勇军为此而战斗。", "孩童时期已经聪明非常，由于家族代代为官，所以青年时期开始便当了军队的指挥官并且勇猛无匹。", "由于父亲与兄长相继去世，年纪轻轻便担当起保家卫国的责任。其强大的水军以铁壁般的防守而著称。",
            "名门家世，在政治界也有强大的影响力，在镇压皇室承继斗争和内部动乱的同时其权力更得到加强。", "讨伐盗贼的功绩被世人所认同，因此而坐上了将军一位，西凉骑兵队的优秀与强大早已为世人所公认。", "与皇帝有亲戚关系，承继父职当上太守一职，受天险要塞所保护因此与中央的各种纷争毫不相干。",
            "从数百米的距离之外可以一箭射穿盔甲的名箭手，能够把重达20公斤的武器---方天画戟如风车般玩弄于手腕之间。"
        },
        {
            "结拜为兄弟的刘备、关羽、张飞三人为了天下的太平奋起抗战但却被缔结同盟的吕布出卖并遭其流放…", "曹操于豫州、徐州的战役中相继取得胜利其势力同时也在不断扩大，身处洛阳的献帝亦受其保护,而最大的武器--权力也被其尽握手中。",
            "孙策凭着传国玉玺从袁术手中借兵举战、并且在众人的协助与支持下一次次地平定江东。", "出生名门的袁绍为了巩固在河北的高位、开始不断向周边的诸侯发起攻击并乘胜扩张领土。",
            "进攻长安的马腾在粮尽弹绝的困境下无奈撤退。回到西凉后马腾为了再次发起进攻而开始重整兵力。", "刘璋承继父业统治益州、在人民越发强烈的载道怨声中国家开始摇摇欲坠…",
            "将军吕布辗转流浪各地,曾侍奉过多位国君在刘备留守关中之时成功夺取徐州一地。", "刘表非好战之徒,荆州在其统治下井井有条。但因处于动乱之世、即使太平如荆州亦不可避免地逐渐被卷入战争的旋涡…",
            "袁术手执玉玺妄而建朝称帝。但正是因为此事汉朝皇室向各诸侯下达讨伐命令…", "以擅长征战而名动于世的白马将军、作为北平太守割据一方。与此同时同处一地的袁绍开始与霸权作斗争…"
        },
        {
            "刘备一边保护民众一边抗争的同事被曹操追击至荆州。正于穷途末路之际军师诸葛亮向刘备献策。",
            "曹操歼灭河北的袁氏一族后再次向南方的荆州、江东进发。并且曹操确信以其势不可挡的兵力必定能够取得胜利…",
            "面对拥有百万兵力的曹操军大势攻击孙权不禁开始畏惧。此时水军提督周瑜向孙权献出必胜之策。",
            "曹操手握汉朝政权马腾对此极为不满,因而有讨伐曹操之想。正当此时、京城派来特使…",
            "刘璋急上心头。后汉处于岌岌可危的乱世、而朝廷又没有足以与强国抗衡的军队…"
        },
        {
            "虽然成长于贫民之家，实际上却带有皇族血统，为了建立太平盛世组织了义勇军为此而战斗。", "孩童时期已经聪明非常，由于家族代代为官，所以青年时期开始便当上了军队的指挥官勇猛无匹。",
			"由于父亲与兄长相继去世，年纪轻轻便担当起保家卫国的责任。其强大的水军以铁壁般的防守而著称。",
            "年方十七便承继父业。凭借传国玉玺借兵三千举战而起玉\u74bd并且得到众人支持因而得以成功镇压江东。", "名门家世，在政治界也有强大的影响力。在镇压皇室承继斗争和内部动乱的同时其权力更得到加强。",
            "讨伐盗贼的功绩被世人所认同，因此而坐上了将军一位。西凉骑兵队的优秀与强大早已为世人所公认。", "与皇帝有亲戚关系，承继父职当上太守一职，受天险要塞所保护因此与中央的各种纷争毫不相干。",
            "从数百米的距离之外可以一箭射穿盔甲的名箭手，能够把重达20公斤的武器---方天画戟如风车般玩弄于手腕之间。", "比起作为将士，不如作为文人的身份更加有名其得到各地有力豪族的支持、占据着幅员广阔的荆州、且并不好战。",
            "名门出生。以强大的军事力量而自傲、并时刻怀有自立称帝的欲望。而且不为人所知的事情亦是多不胜数。", "把北方异族组织成骑马兵团，并自名白马将军。智勇双全。",
            "趁混乱之机护皇帝而握实权。拥有优秀的政治能力，但为满足自我利欲手握大军并对叛逆者处以极刑。", "面对朝廷的日益腐败之相，张角组织黄巾军并自名大贤良师，发动其大规模的民众暴乱。"
        }
    };

    static
    {
        String strMenuTemp[] = {
           "战争马上就会消失了@和平之世即将到来@",
           "宁要我负天下人@莫要天下人负我@",
           "父亲、兄长、我拼了命也会坚持下去@你们会见到我出人投地的一天@",
           "想不到这么容易取胜啊。那就证明我并不是依靠先辈余荫@",
           "事实证明,吾非空有虚名@吾确是实力兼备啊哈哈哈@",
           "这就证明了西凉兵是@史上最强得军队@",
           "弟兄们都打了一场好战@现在我们来个庆祝大会@",
           "最强之名,除我以外@无人能担@",
           "天下大任万不可托付予年轻之辈@",
           "吾乃真帝@朝拜吧!称颂吧！@",
           "你们看见了吗！这就是自夸无敌得白马军得实力！@",
           "哇哈哈哈！我本无敌!@与我非同族者亦非人也@",
           "苍天已死,黄天当立,岁在甲子,天下太平@"
        };
    }

	/**
	 * The screen size is fixed here, not read from the device. Starting at state 1 makes the first
	 * frames run the setup chain before anything is drawn.
	 */
	public ScenarioMenu(BattleScreen canvas)
	{
		this.canvas = canvas;
		this.screenWidth = 176;
		this.screenHeight = 220;


		this.exitCode = 0;

		this.state = 1;

		loadImages();
	}


	/**
	 * With canContinue the ids are 0 through 5. Without it they are 0, 2, 3, 4 and 5, so i = 1
	 * maps to id 2 and id 1 (the exitCode 1 action) is left out.
	 */
	public final void buildMenu(boolean canContinue)
	{
		if (canContinue)
		{
			menuItems = new int[6];
			for (int i = 0; i < menuItems.length; i++)
			{
				menuItems[i] = i;
			}
		}
		else
		{
			menuItems = new int[5];
			menuItems[0] = 0;
			for (int i = 1; i < menuItems.length; i++)
			{
				menuItems[i] = i + 1;
			}
		}
	}

	/**
	 * A failed load is only printed; images after the failing one stay null.
	 */
	private void loadImages()
	{
		this.exitCode = 0;
		try
		{
			this.titleImage = Image.createImage("/img/menu/titleName.png");
			this.backImage = Image.createImage("/img/menu/back.png");
			this.cursorImage = Image.createImage("/img/menu/cursor.png");
			this.cursor2Image = Image.createImage("/img/menu/cursor2.png");
			this.menuTextImage = Image.createImage("/img/menu/strMenu.png");
			this.frameImages = new Image[8];
			for (int i = 1; i <= 8; i++)
			{
				this.frameImages[i - 1] = Image.createImage("/img/menu/frame" + i + ".png");
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

    /**
     * Draws a box of widthMultiple by heightMultiple 30-pixel cells, e.g. 3 x 1 gives 90 x 30.
     * Order matters: fill first, then edge tiles, then corners on top. Anchors 20, 36, 24 and 40
     * are TOP|LEFT, BOTTOM|LEFT, TOP|RIGHT and BOTTOM|RIGHT. The bottom and right edges use them
     * so their tiles sit just inside the far border.
     */
    private void drawFrame(Graphics g, int x, int y, int widthMultiple,
		int heightMultiple)
	{
		g.setColor(44, 18, 131);
		g.fillRect(x, y, widthMultiple * 30, heightMultiple * 30);
		for (int i = 0; i < widthMultiple; i++)
		{
			g.drawImage(frameImages[4], x + i * 30, y, 20);
			g.drawImage(frameImages[5], x + i * 30, y + heightMultiple * 30, 36);
		}

		for (int j = 0; j < heightMultiple; j++)
		{
			g.drawImage(frameImages[6], x, y + j * 30, 20);
			g.drawImage(frameImages[7], x + widthMultiple * 30, y + j * 30, 24);
		}

		g.drawImage(frameImages[0], x, y, 20);
		g.drawImage(frameImages[1], x + widthMultiple * 30, y, 24);
		g.drawImage(frameImages[2], x, y + heightMultiple * 30, 36);
		g.drawImage(frameImages[3], x + widthMultiple * 30, y + heightMultiple * 30,
					40);
	}

	/**
	 * Ignores height and assumes a 30-pixel frame: anchor 17 is TOP|HCENTER, and y + 15 - 9 puts
	 * the text top 6 pixels below the frame top.
	 */
	private static void drawCenteredText(String str, int x, int y, int width,
		int height, Graphics g)
	{
		g.setColor(16777215);
        g.drawString(str, x + width / 2, (y + 30 / 2) - 9, 17);
	}

	/**
	 * Tiles a 5 x 5 grid shifted right and down by scrollOffset. The extra tiles in column i == 0
	 * and row j == 0 fill the strip above and to the left that the shift uncovers; (0, 0) also
	 * fills the top-left corner.
	 */
	private void drawBackground(Graphics g)
	{
		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				if (i == 0 && j == 0)
				{
					g.drawImage(backImage, scrollOffset - backImage.getWidth(), scrollOffset -
								backImage.getHeight(), 20);
				}
				if (i == 0)
				{
					g.drawImage(backImage, scrollOffset - backImage.getWidth(), j *
								backImage.getHeight() + scrollOffset, 20);
				}
				if (j == 0)
				{
					g.drawImage(backImage, i * backImage.getWidth() + scrollOffset, scrollOffset -
								backImage.getHeight(), 20);
				}
				g.drawImage(backImage, i * backImage.getWidth() + scrollOffset, j *
							backImage.getHeight() + scrollOffset, 20);
			}

		}

	}

	/**
	 * Wraps at backImage width minus 1, so the offset stays in 0..width-1. One full wrap shifts
	 * the pattern by exactly one tile, making the loop seamless. Width is used for both axes.
	 */
	private void scrollBackground()
	{
		if (scrollOffset >= backImage.getWidth() - 1)
		{
			scrollOffset = 0;
		}
		else
		{
			scrollOffset++;
		}
	}

	/**
	 * Measures the current bio in the small font and restarts it at x = 160, the right edge of the
	 * 160-pixel clip in drawCenteredTextClip.
	 */
	private void updateTextWidth()
	{
		textWidth = MainCanvas.smallFont.stringWidth(officerBios[scenarioIndex][
												   officerIndex]);
		textScrollX = 160;
	}


    public final void render(Graphics g)
    {
    	// Earlier frames may leave a narrowed clip, so each frame starts from the full screen.
    	g.setClip(0, 0, screenWidth, screenHeight);
        switch (state)
        {
            case 1:
                this.state = 2;
                break;
            case 2:
                // The setup states 1 to 3 each take one frame and draw nothing, so the menu first
                // appears on the fourth render call.
                this.state = TIS_MENU;
                break;
            case TIS_MENU:
            	canvas.setSoftKeys((byte) 7, (byte) 1);
            	this.cursorBobIndex = 0;
                // Clearing keys here stops a press left over from an earlier screen from acting on
                // the menu.
                MainCanvas.clearKeys();
                this.state = 4;
                break;
			case 4:
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleImage, screenWidth >> 1, 0, 17);
				// menuTextImage is a vertical strip of 19-pixel rows. The clip shows one row at y
				// = 175, and the image is raised by id * 19 so that row is the one seen. For
				// example, id 3 draws the image at 118, putting its row 3 at 175.
				g.setClip(((screenWidth - menuTextImage.getWidth()) >> 1), screenHeight - 45, menuTextImage.getWidth(), 19);
				g.drawImage(menuTextImage, screenWidth >> 1, screenHeight - 45 - menuItems[menuIndex] * 19, 17);
				g.setClip((((screenWidth - menuTextImage.getWidth()) >> 1) -
						   cursorBobOffsets[cursorBobIndex] * 5) - 12,
						  (screenHeight - 45) + 3, 12, 15);
				// Left cursor: its 12 x 15 clip moves 5 pixels further left on the 1 frames of the
				// wiggle pattern.
				g.drawImage(cursor2Image,
							(((screenWidth - menuTextImage.getWidth()) >> 1) -
							 cursorBobOffsets[cursorBobIndex] * 5) - 12,
							(screenHeight - 45) + 3, 20);
				g.setClip((((screenWidth + menuTextImage.getWidth()) >> 1) +
						   cursorBobOffsets[cursorBobIndex] * 5) + 2,
						  (screenHeight - 45) + 3, 12, 15);
				// Right cursor: the image is drawn 12 pixels left of its clip, so this side shows
				// the part 12 pixels in rather than the first 12 pixels the left cursor shows.
				g.drawImage(cursor2Image,
							(((screenWidth + menuTextImage.getWidth()) >> 1) +
							 cursorBobOffsets[cursorBobIndex] * 5) + 2 - 12,
							(screenHeight - 45) + 3, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
				cursorBobIndex++;
				if (cursorBobIndex >= cursorBobOffsets.length)
				{
					cursorBobIndex = 0;
				}
                // Left and right wrap around the ends of menuItems; only one key is handled per
                // frame, checked in this order.
                if (MainCanvas.isLeft())
                {
                	if (menuIndex > 0)
                	{
                		menuIndex--;
                	}
                	else
                	{
                		menuIndex = menuItems.length - 1;
                	}
                }
                else if (MainCanvas.isRight())
                {
                	if (menuIndex < menuItems.length - 1)
                	{
                		menuIndex++;
                	}
                	else
                	{
                		menuIndex = 0;
                	}
                }
                else if (MainCanvas.isFireHeld()|| MainCanvas.isLeftSoftPressed())
                {
                	// The switch runs on the item id, not its position, so it still works when
                	// buildMenu leaves id 1 out.
                	switch (menuItems[menuIndex])
                	{
						case 0:
                            this.state = TIS_BATTLE;
						break;
                		case 1:
							exitCode = 1;
                			break;
						case 2:
							this.state = 10;
							break;
                		case 3:
                        	canvas.openGeneralList();
							break;
                		case 4:
                			this.state = 9;
                			break;
                		case 5:
                        	canvas.requestQuit();
							break;
                		default:
                		break;
                	}
	            	canvas.setSoftKeys((byte) 7, (byte) 2);
				}
				else if (MainCanvas.isRightSoftPressed())
				{
					canvas.requestQuit();
				}
				break;
			// Runs for one frame before the scenario list. Clearing keys keeps the same fire press
			// from picking a scenario at once.
			case TIS_BATTLE:
	            	canvas.setSoftKeys((byte) 7, (byte) 2);
	            	cursorBobIndex = 0;
		            this.scrollOffset = 0;
	                MainCanvas.clearKeys();
	                this.state = TIS_SCENARIO;
	                break;
			case TIS_SCENARIO:
				drawBackground(g);
				drawFrame(g, (screenWidth - 90) >> 1, 5, 3, 1);
				drawCenteredText("选择剧本", (screenWidth - 90) >> 1, 5, 90, 30, g);
				for (int i = 0; i < scenarioNames.length; ++i)
				{
					// Rows sit 32 pixels apart (i << 5) and frames are 30 tall, leaving a 2-pixel
					// gap; scenario 3 tops out at y = 136.
					drawFrame(g, (screenWidth - 120) >> 1, 40 + (i << 5), 4, 1);
                    drawCenteredText(scenarioNames[i], (screenWidth - 120) >> 1,
                                     40 + (i << 5), 120, 30, g);
				}
				// Anchor 24 is TOP|RIGHT, so the cursor ends 2 pixels left of the list frames and
				// moves 3 more pixels left on wiggle frames.
				g.drawImage(cursorImage, ((screenWidth - 120) >> 1) - 2 - cursorBobOffsets[cursorBobIndex] * 3, 40 + (scenarioIndex << 5) + 10, 24);
				if (cursorBobIndex >= cursorBobOffsets.length - 1)
				{
					cursorBobIndex = 0;
				}
				else
				{
					cursorBobIndex++;
				}
                scrollBackground();
                // Up and down wrap over the four scenario names.
                if (MainCanvas.isUp())
                {
                	if (scenarioIndex > 0)
                		scenarioIndex--;
                    else
                        scenarioIndex = scenarioNames.length - 1;
                }
                else if (MainCanvas.isDown())
                {
                	if (scenarioIndex < scenarioNames.length - 1)
                		scenarioIndex++;
                    else
                        scenarioIndex = 0;
                }
                else if (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())
                {
                    if (scenarioIndex != 4)
                    {
                        // Scenario 0 always goes on to ruler selection. Any other scenario goes on
                        // only if GameState.lookupScenario returns its own index. Otherwise the
                        // current canvas phase is saved under key 1 and the canvas is moved to
                        // phase 12.
                        if (scenarioIndex > 0 &&
                            GameState.lookupScenario(scenarioIndex) != scenarioIndex)
                        {
                            GameState.storeValue(1, canvas.phase);
                            canvas.phase = 12;
                            canvas.setSoftKeys((byte) 7, (byte) 2);
                        }
                        else
                            this.state = TIS_OFFICER;
                    }
                }
                else if (MainCanvas.isRightSoftPressed())
                {
                    this.state = TIS_MENU;
                }
				break;
            // One-frame setup: it starts each ruler pick at the first name and restarts the bio
            // scroll.
            case TIS_OFFICER:
                cursorBobIndex = 0;
                scrollOffset = 0;
                officerIndex = 0;
                updateTextWidth();
                MainCanvas.clearKeys();
                this.state = TIS_OFFICER_RENDER;
                break;
			case TIS_OFFICER_RENDER:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawBackground(g);
				drawFrame(g, -2, 0, 2, 1);
				drawCenteredText("君主", -2, 0, 60, 30, g);
				drawFrame(g, 58, 0, 4, 1);
				drawCenteredText(scenarioNames[scenarioIndex], 58, 0, 120, 30, g);
				drawFrame(g, -2, 32, 2, 4);
				int startIndex, endIndex;
				// Shows at most five names. Past index 4 the list scrolls so the chosen name stays
				// in the last row. For example, officerIndex 7 gives startIndex 3, rows show names
				// 3 to 7, and row 4 is red. Shorter rosters show all names.
				startIndex = (officerIndex > 4) ? (officerIndex - 4) : 0;
				endIndex = (4 > officerNames[scenarioIndex].length) ? (officerNames[scenarioIndex].length - 1) : 4;
				for (int i = 0; i <= endIndex; i++)
				{
					if (officerIndex - startIndex == i)
					{
						g.setColor(0xFF0000);
					}
					else
					{
						g.setColor(0xFFFFFF);
					}
	                g.drawString(officerNames[scenarioIndex][i + startIndex], 8, 42 + i * 18, 20);
				}
				drawFrame(g, 58, 32, 4, 4);
				// Portrait position and title both use the same officerIndex as the name list; the
				// parallel arrays keep them matched.
				canvas.drawCharacter(g, rosterByScenario[scenarioIndex][officerIndex], 77, 45);
				drawCenteredText(officerTitles[scenarioIndex][officerIndex], 58, 100, 120, 30, g);
				drawFrame(g, -2, 155, 6, 1);
            	drawCenteredTextClip(officerBios[scenarioIndex][officerIndex], -2, 155, 180, 30, textScrollX, g);

				if (cursorBobIndex >= cursorBobOffsets.length - 1)
				{
					cursorBobIndex = 0;
				}
				else
				{
					cursorBobIndex++;
				}
                scrollBackground();
                // The bio moves left one pixel per frame and restarts at 160 once it has fully
                // passed the left edge. For example, with a width of 300 it resets after reaching
                // -301.
                if (textScrollX < 0 && Math.abs(textScrollX) > this.textWidth)
                {
                	textScrollX = 160;
                }
                else
                {
                	--textScrollX;
                }
                if (MainCanvas.isUp())
                {
                	if (officerIndex > 0)
                		officerIndex--;
                    else
                        officerIndex = officerNames[scenarioIndex].length - 1;
					// The bio text changes with the selection, so its width is measured again and
					// its scroll restarts.
					updateTextWidth();
                }
	            else if (MainCanvas.isDown())
	            {
	            	if (officerIndex < officerNames[scenarioIndex].length - 1)
	            		officerIndex++;
	                else
                        officerIndex = 0;
					updateTextWidth();
	            }
                else if (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())
                {
                	if (scenarioIndex < 4)
                	{
						exitCode = 2;
                	}
	                else
	                {
                        exitCode = 2;
                    }
                }
                else if (MainCanvas.isRightSoftPressed())
                {
                    // Going back to state 5 rebuilds the scenario list screen.
                    this.state = TIS_BATTLE;
                }
				break;
			case 9:
				CreditsScreen.draw(g);
				if (MainCanvas.isRightSoftPressed())
				{
					this.state = 4;
				}
				break;
			case 10:
				// The help view is built on first entry and kept on the canvas until the right
				// soft key drops it. Drawing goes through the static MarkupTextView.paintText.
				if(canvas.helpView ==null)
				{
					canvas.helpView =new MarkupTextView("help.dat",screenWidth,screenHeight,4);
				}
				MarkupTextView.paintText(g);
				if (MainCanvas.isRightSoftPressed())
				{
					canvas.helpView =null;
					this.state = 4;
					// Returns early, skipping the break, so no further work happens on the frame
					// the help view is released.
					return;
				}
				break;
				// Draws nothing and waits for the right soft key, then reruns ruler setup.
				case 12:
					if (MainCanvas.isRightSoftPressed())
					{
						state = TIS_OFFICER;
					}
					break;
			default:
				break;
        }
    }


	/**
	 * Meant to be polled by the owner each frame. Once exitCode is nonzero the images are
	 * released, and only the constructor calls loadImages again.
	 */
	public final int releaseResources()
	{
		if (this.exitCode != 0)
		{
			this.titleImage = null;
			this.backImage = null;
			this.cursorImage = null;
			this.cursor2Image = null;
			this.menuTextImage = null;
			for (int i = 1; i < 8; i++)
			{
				this.frameImages[i] = null;
			}
			this.frameImages = null;
			System.gc();
		}
		return this.exitCode;
	}

    // Draws the biography line clipped to the bottom frame, shifted by the scroll offset
    private void drawCenteredTextClip(String str, int x, int y, int w, int h, int tx, Graphics g) {
        // x, y, w and h are unused. The fixed clip is a 160 x 18 strip inside the bottom frame at
        // y = 155, and it stays narrowed until the next render resets it.
        g.setColor(16777215);
        g.setClip(10, 161, 160, 18);
        g.drawString(str, 0 + tx + 10, 161, 20);
    }



	/**
	 * Named state ids; the other states in render (1, 2, 4, 9, 10, 12) are plain literals.
	 */
	private final static byte TIS_MENU = 3;

	private final static byte TIS_BATTLE = 5;

	private final static byte TIS_SCENARIO = 6;

    private final static byte TIS_OFFICER = 7;

    private final static byte TIS_OFFICER_RENDER = 8;


    /**
     * Public, so code outside this class can read or change the current screen.
     */
    public byte state;
}
