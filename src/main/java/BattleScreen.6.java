import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Campaign screen: the strategy map, the town panels, the march target
 * selection, the in-game menu and the turn summary.
 */
public final class BattleScreen {

	/** Current state of the campaign screen. */
	private byte state;
	private byte lastKind;
	private byte nextKind;
	/** Ids of the generals chosen to march out of the current town. */
	private short[] selectedUnits = new short[4];
	/** Set while at least one general of the current town is chosen to march out. */
	private boolean busy = false;
	/** Highlighted entry of the in-game menu. */
	private int menuIndex;
	/** Slot background colours, indexed by a general's colour index. */
	private int[] colorPalette = {16777215, 4416994, 16711680, 8453888, 4245504, 16711935, 65535, 16776960, 2105376, 16744448,
			8404992, 51328, 8421504, 9848575, 16777215};

	public boolean redraw;

	private Image images[];

	private DataInputStream input;

	public byte phase;

	private SettingsScreen cityView;
	private MainCanvas canvas;
	private Resources resources;
	private int historyCount;
	private int cameraY2;

	/**
	 * The history snapshot of every general, 20 bytes each, indexed by historyCursor and then
	 * general index.
	 */
	private byte[][][] mapTiles;
	/**
	 * The history snapshot of every town, 14 bytes each, indexed by historyCursor and then town
	 * index.
	 */
	private byte[][][] mapAttributes;
	private short bonus;
	private short killCount;
	private boolean finished = false;

	/**
	 * Holds a panel slot (0-3 for generals, 4 for the march button) in state 1, but a town index
	 * while a march target is picked in state 2.
	 */
	private int activeUnit;
	private int attackType;
	private int mode;
	private int cameraY;
	private int activeOwner;

	private int cash;
	private int cycle;
	private int messageTimer;
	private int morale;

	private String message;
	private String title;

	private int dialogTimer;
	private int dialogMode;
	private int cursor;

	public CreditsScreen audio;

	private byte[] iconFrameIds = { 23, 24, 25, 28, 26, 22, 27, 8, 35, 39,
			43, 92, 85 };
	private boolean[] chosenFlags = new boolean[5];

	private int animFrame;
	private int frameCounter;
	private byte[][] levelData;
	private boolean paused;

	private static short[] distanceTable;

	private static int playerAliveCount;

	private static int enemyAliveCount;
	private static int enemyRosterPage;

	private General[] generals;
	private Town[] towns;
	private int currentSquad;
	/**
	 * The single row holds bonus and killCount for the history slot selected by historyCursor.
	 */
	private short[][] routes = new short[1][2];
	private int selectedCount;
	private boolean battleActive = false;
	private byte[] archiveBuffer = new byte[16];
	/** Per town, the generals who came back to the army this turn. */
	private short[][] frontSlots = new short[42][3];
	/** Per town, the generals who joined the army this turn. */
	private short[][] backSlots = new short[42][3];
	private static int playerRosterPage;


	/**
	 * Source x offsets into image 7, indexed by a general's kind. Entry 5 is drawn for any wounded
	 * general.
	 */
	private static short[] iconFrames = { 36, 54, 126, 126, 126, 18,
			72, 90, 108 };
	private int historyCursor;
	private String[] menuLabels;
	/** Menu entry being carried out, or a negative value while the menu is shown. */
	private int menuAction;
	private int pendingScrollX;
	private int pendingScrollY;
	private ScenarioMenu battle;
	private boolean inputLocked;
	private boolean canUndo = true;
	private Image backBuffer;


	private void paintByState(Graphics graphics) {
		// The scroll speed is cash + 3, so cash 0 gives 3.
		SettingsScreen.scrollSpeed = this.cash + 3;
		int panelY;
		int index;
		int count;
		switch (this.state) {
		case 0:
			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawHpBars(graphics, this.animFrame);
			this.drawCursor(graphics);
			if (MainCanvas.idleFrames < 0) {
				// Map input is ignored while the view is still scrolling
				boolean idle = this.pendingScrollX == 0 && this.pendingScrollY == 0;
				if (idle) {
					if (MainCanvas.isLeft()) {
						// neighbors is indexed 0 up, 1 right, 2 down, 3 left, and -1 means no town
						// in that direction.
						if (this.towns[this.currentSquad].neighbors[3] != -1) {
							this.currentSquad = this.towns[this.currentSquad].neighbors[3];
							this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
							MainCanvas.idleFrames = 4;
						}
					} else if (MainCanvas.isRight()) {
						if (this.towns[this.currentSquad].neighbors[1] != -1) {
							this.currentSquad = this.towns[this.currentSquad].neighbors[1];
							this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
							MainCanvas.idleFrames = 4;
						}
					} else if (MainCanvas.isUp()) {
						if (this.towns[this.currentSquad].neighbors[0] != -1) {
							this.currentSquad = this.towns[this.currentSquad].neighbors[0];
							this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
							MainCanvas.idleFrames = 4;
						}
					} else if (MainCanvas.isDown()) {
						if (this.towns[this.currentSquad].neighbors[2] != -1) {
							this.currentSquad = this.towns[this.currentSquad].neighbors[2];
							this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
							MainCanvas.idleFrames = 4;
						}
					} else if (MainCanvas.isFireHeld()) {
						this.state = 1;
						this.activeUnit = 0;

						for (index = 0; index < 4; ++index) {
							this.selectedUnits[index] = -1;
						}

						this.selectedCount = 0;
						// Only the active owner's towns get soft key 5. Other towns are view-only.
						if (this.activeOwner == this.towns[this.currentSquad].owner) {
							this.setSoftKeys((byte) 5, (byte) 2);
						} else {
							this.setSoftKeys((byte) -1, (byte) 2);
						}

						MainCanvas.idleFrames = 2;
					} else if (MainCanvas.isRightSoftPressed()) {
						// Ending the turn resets only the active owner's towns, then hands control
						// to phase 5 with both history counters cleared.
						for (index = 0; index < this.towns.length; ++index) {
							if (this.towns[index].owner == this.activeOwner) {
								this.towns[index].resetTurn();
							}
						}

						this.phase = 5;
						this.state = 0;
						this.battleActive = true;
						this.setSoftKeys((byte) -1, (byte) -1);
						this.historyCursor = 0;
						this.historyCount = 0;
						MainCanvas.idleFrames = 2;
						MainCanvas.clearKeys();
						this.dialogTimer = 0;
					} else if (MainCanvas.isLeftSoftPressed()) {
						MainCanvas.idleFrames = 2;
						this.state = 4;
						this.menuIndex = 0;
						// The state is backed up before the menu opens so that menu action 0 can
						// restore it.
						this.backupState();
						this.setSoftKeys((byte) 7, (byte) -1);
						this.menuAction = -1;
					}
				}
			}
			break;
		case 1:
			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawHpBars(graphics, this.animFrame);
			graphics.setColor(0);
			graphics.fillRect(0, 176, 176, 50);
			// The panel moves to the top when the town sits low on the screen
			panelY = 116;
			if (this.towns[this.currentSquad].y - this.cameraY > 88) {
				// Towns lower than 88 pixels below the camera put the panel at the top. For
				// example, a town at y 300 with cameraY 200 gives 100 > 88, so panelY is 0.
				panelY = 0;
			}

			for (index = 0; index < 2; ++index) {
				this.drawImagePart(graphics, (byte) 7, index * 24, panelY + 2, 0, 18, 24, 18);
				this.drawImagePart(graphics, (byte) 7, 128 + index * 24, panelY + 2, 0, 18, 24, 18);
			}

			for (index = 0; index < 4; ++index) {
				// Name box style is 2 for a chosen general, 4 for one who already moved, and 3
				// otherwise.
				int style = 3;
				String label = "";
				// Slots form a 2x2 grid. index % 2 picks the column at x 0 or 70, and index / 2
				// picks the row 20 pixels lower. Slot 3 therefore sits at x 70, y panelY + 40.
				this.drawButton(graphics, "", 70 * (index % 2), panelY + 20 + 20 * (index / 2), 18, 20, 1);
				this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, 0, 0, 18, 18);
				if (this.towns[this.currentSquad].getUnitId(index) != -1) {
					label = this.towns[this.currentSquad].getUnit(index).name;
					if (this.towns[this.currentSquad].getUnit(index).selected) {
						style = 2;
					} else if (this.towns[this.currentSquad].getUnit(index).moved) {
						style = 4;
					}

					graphics.setColor(this.colorPalette[this.towns[this.currentSquad].getUnit(index).colorIndex]);
					graphics.fillRect(70 * (index % 2) + 1, panelY + 20 + 20 * (index / 2) + 1, 16, 18);
					if (this.towns[this.currentSquad].getUnit(index).wounded) {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[5], 0, 18, 18);
					} else {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[this.towns[this.currentSquad].getUnit(index).kind], 0, 18, 18);
					}

					// Marks the order in which the general was chosen
					for (int order = 0; order < 4; ++order) {
						if (this.selectedUnits[order] == this.towns[this.currentSquad].getUnit(index).id) {
							this.drawImagePart(graphics, (byte) 7, 70 * (index % 2) + 12, panelY + 20 + 20 * (index / 2) + 12 + 1, order * 6, 54, 6, 6);
						}
					}
				}

				this.drawButton(graphics, "", 18 + 70 * (index % 2), panelY + 20 + 20 * (index / 2), 50, 20, style);
				this.drawLabel(graphics, label, 18 + 70 * (index % 2) + 25, panelY + 20 + 20 * (index / 2) + 2);
			}

			if (this.activeOwner == this.towns[this.currentSquad].owner && this.activeUnit != 4) {
				this.drawButton(graphics, "", 18 + 70 * (this.activeUnit % 2), panelY + 20 + 20 * (this.activeUnit / 2), 50, 20, 5);
			}

			if (this.busy) {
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
						if (this.generals[this.selectedUnits[index]].wounded) {
							this.drawImagePart(graphics, (byte) 7, 76 + count * 17, panelY + 3, distanceTable[5], 40, 12, 16);
						} else {
							this.drawImagePart(graphics, (byte) 7, 76 + count * 17, panelY + 3, distanceTable[this.generals[this.selectedUnits[index]].kind], 40, 12, 16);
						}

						++count;
					}
				}
			} else {
				this.drawButton(graphics, "", 48, panelY, 80, 20, 0);
				this.drawLabel(graphics, this.towns[this.currentSquad].name, 88, panelY + 2);
				this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 6);
				if (this.activeOwner == this.towns[this.currentSquad].owner) {
					this.drawImagePart(graphics, (byte) 7, 139, panelY + 20 + 4, 0, 100, 36, 32);
				}
			}

			if (MainCanvas.idleFrames < 0) {
				// Slots 0-3 are the generals, 4 is the march button
				if (MainCanvas.isLeft()) {
					if (this.activeUnit == 4) {
						this.activeUnit = 1;
					} else if (this.busy && (this.activeUnit == 0 || this.activeUnit == 2)) {
						this.activeUnit = 4;
					} else {
						// XOR 1 switches column and XOR 2 switches row in the 2x2 slot grid. For
						// example, slot 1 moves to slot 0 with left or right, and to slot 3 with
						// up or down. From column 0 (left) or column 1 (right), the march button
						// is reached only while busy.
						this.activeUnit ^= 1;
					}

					MainCanvas.idleFrames = 2;
				} else if (MainCanvas.isRight()) {
					if (this.activeUnit == 4) {
						this.activeUnit = 0;
					} else if (this.busy && (this.activeUnit == 1 || this.activeUnit == 3)) {
						this.activeUnit = 4;
					} else {
						this.activeUnit ^= 1;
					}

					MainCanvas.idleFrames = 2;
				} else if (MainCanvas.isUp()) {
					if (this.activeUnit == 4) {
						this.activeUnit = 1;
					} else {
						this.activeUnit ^= 2;
					}

					MainCanvas.idleFrames = 2;
				} else if (MainCanvas.isDown()) {
					if (this.activeUnit == 4) {
						this.activeUnit = 3;
					} else {
						this.activeUnit ^= 2;
					}

					MainCanvas.idleFrames = 2;
				} else if (MainCanvas.isFireHeld()) {
					if (this.activeOwner == this.towns[this.currentSquad].owner) {
						if (this.activeUnit != 4) {
							if (this.towns[this.currentSquad].getUnitId(this.activeUnit) != -1) {
								if (this.towns[this.currentSquad].getUnit(this.activeUnit).selected) {
									this.towns[this.currentSquad].getUnit(this.activeUnit).selected = false;

									for (index = 0; index < 4; ++index) {
										if (this.towns[this.currentSquad].getUnit(this.activeUnit).id == this.selectedUnits[index]) {
											this.selectedUnits[index] = -1;
											--this.selectedCount;
										}

										// This keeps the chosen ids packed at the front in the
										// order they were picked, with -1 after them. Line 350
										// relies on this, because it appends at selectedCount.
										if (index != 3 && this.selectedUnits[index] == -1 && this.selectedUnits[index + 1] != -1) {
											this.selectedUnits[index] = this.selectedUnits[index + 1];
											this.selectedUnits[index + 1] = -1;
										}
									}
								} else if (!this.towns[this.currentSquad].getUnit(this.activeUnit).moved) {
									this.towns[this.currentSquad].getUnit(this.activeUnit).selected = true;
									this.selectedUnits[this.selectedCount] = this.towns[this.currentSquad].getUnit(this.activeUnit).id;
									++this.selectedCount;
								}
							}

							this.busy = false;

							// busy is recomputed from the town's own flags, so the march button
							// appears only while at least one general here is chosen.
							for (index = 0; index < 4; ++index) {
								if (this.towns[this.currentSquad].getUnitId(index) != -1 && this.towns[this.currentSquad].getUnit(index).selected) {
									this.busy = true;
								}
							}
						} else {
							this.state = 2;
							// Target selection starts on the town the army leaves from. Fire there
							// does nothing, because of the check at line 470.
							this.activeUnit = this.currentSquad;
							this.setSoftKeys((byte) -1, (byte) 2);
							this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
						}
					}

					MainCanvas.idleFrames = 2;
				} else if (MainCanvas.isLeftSoftPressed()) {
					if (this.activeOwner == this.towns[this.currentSquad].owner && this.activeUnit != 4 && this.towns[this.currentSquad].getUnitId(this.activeUnit) != -1) {
						this.cursor = this.towns[this.currentSquad].getUnit(this.activeUnit).id;
						MainCanvas.idleFrames = 2;
						this.finished = true;
						this.backupState();
						this.setSoftKeys((byte) -1, (byte) 2);
						this.canUndo = false;
					}
				} else if (MainCanvas.isRightSoftPressed()) {
					for (index = 0; index < 4; ++index) {
						if (this.towns[this.currentSquad].getUnitId(index) != -1 && this.towns[this.currentSquad].getUnit(index).selected) {
							this.towns[this.currentSquad].getUnit(index).selected = false;
						}

						this.selectedUnits[index] = -1;
					}

					this.selectedCount = 0;
					this.state = 0;
					this.busy = false;
					this.setSoftKeys((byte) 4, (byte) 3);
					this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
					MainCanvas.idleFrames = 2;
				}
			}
			break;
		case 2:
			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawHpBars(graphics, this.animFrame);
			this.drawCursor(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 176, 176, 50);
			panelY = 116;
			if (this.towns[this.activeUnit].y - this.cameraY > 88) {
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
					label = this.towns[this.activeUnit].getUnit(index).name;
					graphics.setColor(this.colorPalette[this.towns[this.activeUnit].getUnit(index).colorIndex]);
					graphics.fillRect(70 * (index % 2) + 1, panelY + 20 + 20 * (index / 2) + 1, 16, 18);
					if (this.towns[this.activeUnit].getUnit(index).wounded) {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[5], 0, 18, 18);
					} else {
						this.drawImagePart(graphics, (byte) 7, 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, iconFrames[this.towns[this.activeUnit].getUnit(index).kind], 0, 18, 18);
					}
				}

				this.drawButton(graphics, "", 18 + 70 * (index % 2), panelY + 20 + 20 * (index / 2) + 1, 50, 20, 3);
				this.drawLabel(graphics, label, 18 + 70 * (index % 2) + 25, panelY + 20 + 20 * (index / 2) + 3);
			}

			this.drawButton(graphics, "", 48, panelY, 80, 20, 0);
			this.drawLabel(graphics, this.towns[this.activeUnit].name, 88, panelY + 2);
			this.drawButton(graphics, "", 138, panelY + 20, 38, 40, 6);
			if (MainCanvas.idleFrames < 0) {
				boolean idle = this.pendingScrollX == 0 && this.pendingScrollY == 0;
				if (idle) {
					if (MainCanvas.isLeft()) {
						// Targets come from the source town's attackTargets in the direction order
						// up, right, down, left. The matching attackTypes entry is stored with
						// each target.
						if (this.towns[this.currentSquad].attackTargets[3] != -1 && this.activeUnit != this.towns[this.currentSquad].attackTargets[3]) {
							this.activeUnit = this.towns[this.currentSquad].attackTargets[3];
							this.attackType = this.towns[this.currentSquad].attackTypes[3];
							this.setCursor(this.towns[this.activeUnit].x, this.towns[this.activeUnit].y);
						}
					} else if (MainCanvas.isRight()) {
						if (this.towns[this.currentSquad].attackTargets[1] != -1 && this.activeUnit != this.towns[this.currentSquad].attackTargets[1]) {
							this.activeUnit = this.towns[this.currentSquad].attackTargets[1];
							this.attackType = this.towns[this.currentSquad].attackTypes[1];
							this.setCursor(this.towns[this.activeUnit].x, this.towns[this.activeUnit].y);
						}
					} else if (MainCanvas.isUp()) {
						if (this.towns[this.currentSquad].attackTargets[0] != -1 && this.activeUnit != this.towns[this.currentSquad].attackTargets[0]) {
							this.activeUnit = this.towns[this.currentSquad].attackTargets[0];
							this.attackType = this.towns[this.currentSquad].attackTypes[0];
							this.setCursor(this.towns[this.activeUnit].x, this.towns[this.activeUnit].y);
						}
					} else if (MainCanvas.isDown()) {
						if (this.towns[this.currentSquad].attackTargets[2] != -1 && this.activeUnit != this.towns[this.currentSquad].attackTargets[2]) {
							this.activeUnit = this.towns[this.currentSquad].attackTargets[2];
							this.attackType = this.towns[this.currentSquad].attackTypes[2];
							this.setCursor(this.towns[this.activeUnit].x, this.towns[this.activeUnit].y);
						}
					} else if (MainCanvas.isFireHeld()) {
						if (this.activeUnit != this.currentSquad) {
							boolean allowed;
							if (this.towns[this.activeUnit].terrain == 0) {
								// A pass holds or lets through a single army only
								if (this.selectedCount + this.towns[this.activeUnit].unitCount == 1) {
									allowed = true;
								} else if (this.towns[this.activeUnit].owner != 0 && this.towns[this.activeUnit].owner != this.towns[this.currentSquad].owner) {
									if (this.selectedCount + this.towns[this.activeUnit].unitCount == 2) {
										allowed = true;
									} else {
										this.message = "\u5173\u5361\u5730\u5f62@\u53ea\u80fd\u7531\u4e00\u53ea\u90e8\u961f\u8fdb\u653b@";
										this.dialogMode = 0;
										this.dialogTimer = 0;
										allowed = false;
										this.canUndo = false;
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
									this.canUndo = false;
								}
							} else if (this.towns[this.activeUnit].owner == this.towns[this.currentSquad].owner) {
								// A friendly city holds at most four armies
								if (this.selectedCount + this.towns[this.activeUnit].unitCount > 4) {
									this.message = "\u57ce\u6c60\u5730\u5f62@\u53ea\u80fd\u9a7b\u7559\u56db\u53ea\u90e8\u961f@";
									this.dialogMode = 0;
									this.dialogTimer = 0;
									allowed = false;
									this.canUndo = false;
								} else {
									allowed = true;
								}
							} else {
								allowed = true;
							}

							if (allowed) {
								this.busy = false;
								this.state = 3;
								// Record every general and town in the history slot
								boolean[] flags = new boolean[5];
								int generalCount = this.generals.length;

								for (index = 0; index < generalCount; ++index) {
									flags[0] = this.generals[index].recruited;
									flags[1] = this.generals[index].captured;
									flags[2] = this.generals[index].moved;
									flags[3] = this.generals[index].selected;
									flags[4] = this.generals[index].wounded;
									// The snapshot uses the same 20-byte general layout and flag
									// order as save record 3, so one reader can decode both.
									this.mapTiles[this.historyCursor][index][0] = this.packBits(flags, 5);
									this.mapTiles[this.historyCursor][index][1] = this.generals[index].kind;
									this.mapTiles[this.historyCursor][index][2] = this.generals[index].level;
									this.mapTiles[this.historyCursor][index][3] = this.generals[index].colorIndex;
									this.mapTiles[this.historyCursor][index][4] = this.generals[index].townIndex;
									this.mapTiles[this.historyCursor][index][5] = this.generals[index].loyalty;
									byte[] bytes = this.shortToBytes(this.generals[index].soldiers);
									this.mapTiles[this.historyCursor][index][6] = bytes[0];
									this.mapTiles[this.historyCursor][index][7] = bytes[1];
									this.mapTiles[this.historyCursor][index][8] = this.generals[index].strength;
									this.mapTiles[this.historyCursor][index][9] = this.generals[index].intellect;
									this.mapTiles[this.historyCursor][index][10] = this.generals[index].leadership;
									this.mapTiles[this.historyCursor][index][11] = this.generals[index].politics;
									this.mapTiles[this.historyCursor][index][12] = this.generals[index].charm;
									this.mapTiles[this.historyCursor][index][13] = this.generals[index].age;
									this.mapTiles[this.historyCursor][index][14] = this.generals[index].items[0];
									this.mapTiles[this.historyCursor][index][15] = this.generals[index].items[1];
									this.mapTiles[this.historyCursor][index][16] = this.generals[index].items[2];
									bytes = this.shortToBytes(this.generals[index].experience);
									this.mapTiles[this.historyCursor][index][17] = bytes[0];
									this.mapTiles[this.historyCursor][index][18] = bytes[1];
									this.mapTiles[this.historyCursor][index][19] = this.generals[index].status;
								}

								int townCount = this.towns.length;

								for (index = 0; index < townCount; ++index) {
									flags[0] = this.towns[index].occupied;
									flags[1] = this.towns[index].defended;
									// The town snapshot matches the 14-byte town layout of save
									// record 3. Only flags[0] and flags[1] are packed here, so
									// bits 2-4 left over from the general loop are ignored.
									this.mapAttributes[this.historyCursor][index][0] = this.packBits(flags, 2);
									this.mapAttributes[this.historyCursor][index][1] = this.towns[index].terrain;

									for (int slot = 0; slot < 4; ++slot) {
										byte[] bytes = this.shortToBytes(this.towns[index].unitSlots[slot]);
										this.mapAttributes[this.historyCursor][index][2 + slot * 2] = bytes[0];
										this.mapAttributes[this.historyCursor][index][3 + slot * 2] = bytes[1];
									}

									this.mapAttributes[this.historyCursor][index][10] = this.towns[index].owner;
									this.mapAttributes[this.historyCursor][index][11] = this.towns[index].defense;
									byte[] bytes = this.shortToBytes(this.towns[index].gold);
									this.mapAttributes[this.historyCursor][index][12] = bytes[0];
									this.mapAttributes[this.historyCursor][index][13] = bytes[1];
								}

								this.routes[this.historyCursor][0] = this.bonus;
								this.routes[this.historyCursor][1] = this.killCount;
								++this.historyCursor;
								// Both counters always end here with historyCursor at 0 and
								// historyCount at 1, so the snapshot above always goes into slot
								// 0.
								this.historyCursor = 0;
								if (this.historyCount != 0) {
									++this.historyCount;
									this.historyCount = 0;
								}

								if (this.historyCursor == 0 && this.historyCount == 0) {
									++this.historyCount;
								}

								for (index = 3; index >= 0; --index) {
									for (int order = 3; order >= 0; --order) {
										if (this.towns[this.currentSquad].getUnitId(index) == this.selectedUnits[order] && this.selectedUnits[order] != -1) {
											// Chosen generals leave the source town, and townIndex
											// -1 marks them as belonging to no town while they
											// march.
											this.towns[this.currentSquad].getUnit(index).townIndex = -1;
											this.towns[this.currentSquad].removeUnit(index);
										}
									}
								}

								// Marching into a foreign town starts a battle
								this.mode = 0;
								// Owner 0 never starts a battle. Marching into such a town or into
								// one's own town sets mode 0.
								if (this.towns[this.activeUnit].owner != 0 && this.towns[this.currentSquad].owner != this.towns[this.activeUnit].owner) {
									this.mode = 1;
								}

								this.updateUnitLevels();
								this.animFrame = 0;
								this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y + 16);
								this.setSoftKeys((byte) -1, (byte) -1);
							} else {
								// A refused march returns to the town panel with the first slot
								// highlighted. The message set above stays in message.
								this.state = 1;
								this.activeUnit = 0;
								this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
								this.setSoftKeys((byte) 5, (byte) 2);
								MainCanvas.idleFrames = 2;
							}
						}

						MainCanvas.idleFrames = 2;
					} else if (MainCanvas.isLeftSoftPressed()) {
						MainCanvas.idleFrames = 2;
					} else if (MainCanvas.isRightSoftPressed()) {
						this.state = 1;
						this.activeUnit = 0;
						this.setCursor(this.towns[this.currentSquad].x, this.towns[this.currentSquad].y);
						this.setSoftKeys((byte) 5, (byte) 2);
						MainCanvas.idleFrames = 2;
					}
				}
			}
			break;
		case 3:
			this.paintField(graphics);
			break;
		case 4:
			// A negative menuAction shows the menu. Fire or the left soft key copies menuIndex
			// into it, and the entry is then run on later frames.
			if (this.menuAction < 0) {
				if (this.menuLabels == null) {
					this.menuLabels = new String[]{"返回", "首页", "存档", "设置", "帮助", "退出"};
				}

				this.scrollCamera(graphics);
				this.drawUnitMarkers(graphics);
				++this.animFrame;
				if (this.animFrame > 8) {
					this.animFrame = 0;
				}

				this.drawHpBars(graphics, this.animFrame);
				this.drawCursor(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 176, 176, 50);
				for (index = 0; index < 6; ++index) {
					this.drawButton(graphics, this.menuLabels[index], 61, 20 + index * 24, 56, 24, 3);
				}

				this.drawButton(graphics, this.menuLabels[this.menuIndex], 61, 20 + 24 * this.menuIndex, 56, 24, 2);
				this.drawButton(graphics, "", 61, 20 + 24 * this.menuIndex, 56, 24, 5);
				if (MainCanvas.idleFrames < 0) {
					if (MainCanvas.isDown()) {
						++this.menuIndex;
						// The six entries wrap around, so down from 5 goes to 0 and up from 0 goes
						// to 5.
						if (this.menuIndex > 5) {
							this.menuIndex = 0;
						}

						MainCanvas.idleFrames = 2;
					} else if (MainCanvas.isUp()) {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 5;
						}

						MainCanvas.idleFrames = 2;
					} else if (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed()) {
						MainCanvas.idleFrames = 2;
						this.menuAction = this.menuIndex;
					}
				}
			} else if (this.menuAction == 1) {
				this.state = 0;
				this.phase = 2;
				this.battle = new ScenarioMenu(this);
				this.battle.setScenario(this.loadState());
				this.cameraY2 = -1;
				this.setSoftKeys((byte) 7, (byte) 1);
				this.activeUnit = 0;
			} else if (this.menuAction == 0) {
				// Action 0 restores the state backed up when the menu was opened.
				this.restoreState();
				this.state = 0;
				this.setSoftKeys((byte) 4, (byte) 3);
			} else if (this.menuAction == 3) {
				this.setSoftKeys((byte) 7, (byte) 2);
				SettingsScreen.paint(graphics);
				// Settings and help stay open, drawn over the whole screen, until the right soft
				// key returns to the menu.
				if (MainCanvas.isRightSoftPressed()) {
					this.menuAction = -1;
					this.setSoftKeys((byte) 7, (byte) -1);
				}
			} else if (this.menuAction == 4) {
				this.setSoftKeys((byte) -1, (byte) 2);
				if (this.audio == null) {
					this.audio = new CreditsScreen("help.dat", 176, 195, 4);
				}

				CreditsScreen.paintText(graphics);
				if (MainCanvas.isRightSoftPressed()) {
					this.menuAction = -1;
					this.setSoftKeys((byte) 7, (byte) -1);
				}
			} else if (this.menuAction == 5) {
				this.resetGame();
			} else if (this.menuAction == 2) {
				this.scrollCamera(graphics);
				this.drawUnitMarkers(graphics);
				this.message = "存档成功！@";
				this.dialogMode = 0;
				this.messageTimer = 0;
				this.canUndo = false;
				// archiveBuffer[15] is set before the copy below, so record 1 always stores it as
				// 1.
				this.archiveBuffer[15] = 1;
				// Record 1: save version, chosen flags and archive bytes
				byte[] record = new byte[19];
				byte[] version = this.shortToBytes((short) 1);
				record[0] = version[0];
				record[1] = version[1];
				record[2] = this.packBits(this.chosenFlags, 5);

				for (index = 0; index < this.archiveBuffer.length; ++index) {
					record[index + 3] = this.archiveBuffer[index];
				}

				this.saveRecord(1, record, 0);
				// Record 2: cash, cycle, active owner and morale
				record = new byte[16];

				for (index = 0; index < 4; ++index) {
					record[index] = this.intToBytes(this.cash)[index];
					record[index + 4] = this.intToBytes(this.cycle)[index];
					record[index + 8] = this.intToBytes(this.activeOwner)[index];
					record[index + 12] = this.intToBytes(this.morale)[index];
				}

				this.saveRecord(2, record, 0);
				// Record 3: 20 bytes per general, 14 bytes per town, then bonus and kill count
				boolean[] flags = new boolean[5];
				// Record 3 is laid out as 20 bytes per general from offset 0, then 14 bytes per
				// town from offset 4560, then bonus and killCount. 4560 / 20 leaves room for 228
				// generals, and 4560 + 42 * 14 = 5148, so the last four bytes fill 5148..5151.
				// More than 228 generals or 42 towns would write past or over these regions.
				record = new byte[5152];

				int item;
				for (item = 0; item < this.generals.length; ++item) {
					// The flags are cleared before every general so that no bit carries over from
					// the one before.
					for (index = 0; index < 5; ++index) {
						flags[index] = false;
					}

					flags[0] = this.generals[item].recruited;
					flags[1] = this.generals[item].captured;
					flags[2] = this.generals[item].moved;
					flags[3] = this.generals[item].selected;
					flags[4] = this.generals[item].wounded;
					record[0 + item * 20] = this.packBits(flags, 5);
					record[1 + item * 20] = this.generals[item].kind;
					record[2 + item * 20] = this.generals[item].level;
					record[3 + item * 20] = this.generals[item].colorIndex;
					record[4 + item * 20] = this.generals[item].townIndex;
					record[5 + item * 20] = this.generals[item].loyalty;
					byte[] bytes = this.shortToBytes(this.generals[item].soldiers);
					record[6 + item * 20] = bytes[0];
					record[7 + item * 20] = bytes[1];
					record[8 + item * 20] = this.generals[item].strength;
					record[9 + item * 20] = this.generals[item].intellect;
					record[10 + item * 20] = this.generals[item].leadership;
					record[11 + item * 20] = this.generals[item].politics;
					record[12 + item * 20] = this.generals[item].charm;
					record[13 + item * 20] = this.generals[item].age;
					record[14 + item * 20] = this.generals[item].items[0];
					record[15 + item * 20] = this.generals[item].items[1];
					record[16 + item * 20] = this.generals[item].items[2];
					bytes = this.shortToBytes(this.generals[item].experience);
					record[17 + item * 20] = bytes[0];
					record[18 + item * 20] = bytes[1];
					record[19 + item * 20] = this.generals[item].status;
				}

				for (item = 0; item < this.towns.length; ++item) {
					for (index = 0; index < 5; ++index) {
						flags[index] = false;
					}

					flags[0] = this.towns[item].occupied;
					flags[1] = this.towns[item].defended;
					record[4560 + item * 14] = this.packBits(flags, 2);
					record[4561 + item * 14] = this.towns[item].terrain;
					byte[] bytes = this.shortToBytes(this.towns[item].unitSlots[0]);
					record[4562 + item * 14] = bytes[0];
					record[4563 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitSlots[1]);
					record[4564 + item * 14] = bytes[0];
					record[4565 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitSlots[2]);
					record[4566 + item * 14] = bytes[0];
					record[4567 + item * 14] = bytes[1];
					bytes = this.shortToBytes(this.towns[item].unitSlots[3]);
					record[4568 + item * 14] = bytes[0];
					record[4569 + item * 14] = bytes[1];
					record[4570 + item * 14] = this.towns[item].owner;
					record[4571 + item * 14] = this.towns[item].defense;
					bytes = this.shortToBytes(this.towns[item].gold);
					record[4572 + item * 14] = bytes[0];
					record[4573 + item * 14] = bytes[1];
				}

				byte[] tail = this.shortToBytes(this.bonus);
				record[5148] = tail[0];
				record[5149] = tail[1];
				tail = this.shortToBytes(this.killCount);
				record[5150] = tail[0];
				record[5151] = tail[1];
				this.saveRecord(3, record, 0);
				// Saving completes in one frame and then returns to the menu list.
				this.menuAction = -1;
			}
			break;
		case 5:
			this.canUndo = true;
			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			++this.animFrame;
			if (this.animFrame > 8) {
				this.animFrame = 0;
			}

			this.drawHpBars(graphics, this.animFrame);
			// The counts below treat a town as listed when slot 0 of its frontSlots or backSlots
			// entry is not -1.
			this.assignUnits(this.activeOwner);
			this.state = 8;
			playerAliveCount = 0;
			playerRosterPage = 0;
			enemyAliveCount = 0;
			enemyRosterPage = 0;

			// 42 matches the first dimension of frontSlots and backSlots.
			for (index = 0; index < 42; ++index) {
				if (this.frontSlots[index][0] != -1) {
					++playerAliveCount;
				}

				if (this.backSlots[index][0] != -1) {
					++enemyAliveCount;
				}
			}
			break;
		case 8:
			this.setSoftKeys((byte) 6, (byte) -1);
			if (MainCanvas.idleFrames < 0 && (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())) {
				MainCanvas.idleFrames = 2;
				// Four towns per page
				if ((playerAliveCount - 1) / 4 != playerRosterPage) {
					++playerRosterPage;
				} else {
					this.state = 9;
				}
			}

			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			this.drawHpBars(graphics, 0);
			if (playerAliveCount != 0) {
				this.drawButton(graphics, "\u5931\u6563\u7684\u5c06\u519b\u5f52\u6765\u4e86\uff01", 6, 4, 164, 24, 1);
			} else {
				// With nobody returned, the summary goes straight on to the list of joined
				// generals.
				this.state = 9;
			}

			count = 0;

			for (index = 0; index < this.towns.length; ++index) {
				if (this.frontSlots[index][0] != -1) {
					// A town row is drawn only when count / 4 equals the current page, and count %
					// 4 picks its 48-pixel row.
					if (playerRosterPage + 1 > count / 4 && playerRosterPage <= count / 4) {
						this.drawButton(graphics, "", 6, 32 + count % 4 * 48, 82, 24, 0);
						this.drawLabel(graphics, this.towns[index].name, 47, 34 + count % 4 * 48);

						for (int slot = 1; slot < 4; ++slot) {
							// Boxes 1-3 show the town's three generals. Box 1 sits beside the town
							// name, and boxes 2 and 3 sit on the line below at x 6 and 88.
							this.drawButton(graphics, "", 6 + slot % 2 * 82, 32 + slot / 2 * 24 + count % 4 * 48, 82, 24, 3);
							if (this.frontSlots[index][slot - 1] != -1) {
								this.drawLabel(graphics, this.generals[this.frontSlots[index][slot - 1]].name, 6 + slot % 2 * 82 + 41, 34 + slot / 2 * 24 + count % 4 * 48);
							}
						}
					}

					++count;
				}
			}
			break;
		case 9:
			if (MainCanvas.idleFrames < 0 && (MainCanvas.isFireHeld() || MainCanvas.isLeftSoftPressed())) {
				MainCanvas.idleFrames = 2;
				if ((enemyAliveCount - 1) / 4 != enemyRosterPage) {
					++enemyRosterPage;
				} else {
					this.state = 0;
					this.setSoftKeys((byte) 4, (byte) 3);
				}
			}

			this.scrollCamera(graphics);
			this.drawUnitMarkers(graphics);
			this.drawHpBars(graphics, 0);
			if (enemyAliveCount != 0) {
				this.drawButton(graphics, "\u5728\u91ce\u7684\u5c06\u519b\u52a0\u5165\u6211\u519b\u4e86\uff01", 26, 4, 188, 24, 1);
			} else {
				// With nobody joined, control goes straight back to the map.
				this.state = 0;
				this.setSoftKeys((byte) 4, (byte) 3);
			}

			count = 0;

			for (index = 0; index < this.towns.length; ++index) {
				if (this.backSlots[index][0] != -1) {
					if (enemyRosterPage + 1 > count / 4 && enemyRosterPage <= count / 4) {
						this.drawButton(graphics, "", 6, 32 + count % 4 * 48, 82, 24, 0);
						this.drawLabel(graphics, this.towns[index].name, 47, 34 + count % 4 * 48);

						for (int slot = 1; slot < 4; ++slot) {
							this.drawButton(graphics, "", 6 + slot % 2 * 82, 32 + slot / 2 * 24 + count % 4 * 48, 82, 24, 3);
							if (this.backSlots[index][slot - 1] != -1) {
								this.drawLabel(graphics, this.generals[this.backSlots[index][slot - 1]].name, 6 + slot % 2 * 82 + 41, 34 + slot / 2 * 24 + count % 4 * 48);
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

		// The soft-key strip in backBuffer is drawn at y 176 under the map, except while a menu
		// entry such as settings or help is open.
		if (this.state != 4 || this.menuAction < 0) {
			graphics.drawImage(this.backBuffer, 0, 176, 20);
		}

	}
}
