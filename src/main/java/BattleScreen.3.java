import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	public boolean redraw;
	private boolean inputLocked;
	private int loadedResource;
	private byte[][] tileSource;
	private Image[] images;
	private DataInputStream drawData;
	public byte phase;
	private byte state;
	private MainCanvas owner;
	private GameCanvas canvas;
	private TileMap background;
	private int targetTown;
	private String title;
	private int selectedIndex;
	private byte lastKind;
	private byte facing;
	private byte direction;
	private boolean hasSaveData;
	private byte[] leaderIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
	private int attackType;
	private int battleStep;
	private int resultMessageId;
	private byte[][][] layerData;
	private byte[][][] overlayData;
	private int speedSetting;
	private int activeOwner;
	private int cycle;
	private short killCount;
	private Troop[] generals;
	private Squad[] towns;
	private int townIndex;
	private int dialogMode = 0;
	private String message;
	private int dialogTimer = 0;
	private int animFrame;
	private short[] attackers = new short[4];
	private int attackerCount;
	private boolean canUndo = true;
	private short[][] cardDeck = new short[2][4];
	private short[] duelists = new short[2];
	private byte[][] damageCodes = new byte[2][8];
	private byte[] damageCounts = new byte[2];
	private boolean[] sideReady = new boolean[2];
	private boolean attackerFirst;
	private int captureResult;
	private int scanSquad = 0;
	private int scanSide = 0;
	private boolean battleActive = false;
	private boolean scanDone = false;
	private static byte[] hitTable;
	private static byte[] critTable;
	private static byte[] damageTable;
	private static byte[] attackBonus;
	private static byte[] counterTable;
	private String[] heroNames;

	private void updateBattle() {
		switch (state) {
			case 0:
				{
					MainCanvas.tickDelay = 3 + speedSetting;
					int outcome = -1;
					// When no scan is running, a new turn begins. The moved and selected flags are
					// cleared, the cycle advances and the view centres on the active owner's
					// leader.
					if (!battleActive) {
						phase = 4;
						state = 5;
						for (int i = 0; i < generals.length; i++) {
							if (generals[i].moved) {
								generals[i].moved = false;
							}
							if (generals[i].selected) {
								generals[i].selected = false;
							}
						}
						cycle++;
						// leaderIds is indexed by activeOwner - 1, so activeOwner must be in
						// 1..13.
						townIndex = generals[leaderIds[activeOwner - 1]].town;
						scrollTo(towns[townIndex].x, towns[townIndex].y);
						moveKindToPile((byte) 4, (byte) 3);
						message = heroNames[activeOwner];
						System.out.println(message);
						dialogMode = 1;
						dialogTimer = 0;
						GameCanvas.clearKeys();
						canUndo = false;
						return;
					}
					// Sides 0 and activeOwner are skipped, so each other side is processed squad
					// by squad, one squad per tick.
					if (this.scanSide != 0 && this.scanSide != activeOwner) {
						// The side's name and assignUnits run once per side; scanDone is cleared
						// when the scan moves to the next side.
						if (!scanDone) {
							message = heroNames[this.scanSide];
							dialogMode = 1;
							dialogTimer = 0;
							canUndo = false;
							assignUnits(this.scanSide);
							scanDone = true;
						}
						int side = this.scanSide;
						int squad = this.scanSquad;
						int faction = side;
						BattleScreen self = this;
						byte enemyCount = 0;
						byte freeCount = 0;
						int result;
						if (self.towns[squad].owner == faction) {
							for (int i = 0; i < 4; i++) {
								self.attackers[i] = -1;
							}
							self.attackerCount = 0;
							byte target = -1;
							int picked = 0;
							int bestSlot = -1;
							byte bestForce = -1;
							int extraMoves = 0;
							// bestForce starts at -1 so that a unit with force 0 can still be
							// picked. Moved or selected units are skipped.
							for (int i = 0; i < 4; i++) {
								if (self.towns[squad].unitIds[i] != -1 && !self.towns[squad].units[i].moved && !self.towns[squad].units[i].selected
										&& bestForce < self.towns[squad].units[i].force) {
									bestForce = self.towns[squad].units[i].force;
									bestSlot = i;
								}
							}
							if (bestSlot == -1) {
								result = 0;
							} else {
								short leader = self.towns[squad].getUnitId(bestSlot);
								self.towns[squad].getUnit(bestSlot).selected = true;
								// An unowned type 0 neighbour counts as free only when it is
								// empty. Other types count as free when they are unowned or
								// friendly and hold fewer than 4 units.
								for (int i = 0; i < 4; i++) {
									byte neighbor;
									if ((neighbor = self.towns[squad].neighbors[i]) != -1) {
										if (self.towns[neighbor].type == 0) {
											if (self.towns[neighbor].owner != 0 && self.towns[squad].owner != self.towns[neighbor].owner) {
												enemyCount++;
											} else if (self.towns[neighbor].owner == 0 && self.towns[neighbor].unitCount == 0) {
												freeCount++;
											}
										} else if (self.towns[neighbor].owner != 0 && self.towns[squad].owner != self.towns[neighbor].owner) {
											enemyCount++;
										} else if ((self.towns[neighbor].owner == 0 || self.towns[squad].owner == self.towns[neighbor].owner) && self.towns[neighbor].unitCount < 4) {
											freeCount++;
										}
									}
								}
								if (enemyCount > 0) {
									// With two or more hostile neighbours, the strongest unit of
									// each neighbour is found. The weakest of these that belongs
									// to another faction and is stationed becomes the target.
									if (enemyCount >= 2) {
										int pick = -1;
										short[] candidates = {-1, -1, -1, -1};
										for (int i = 0; i < 4; i++) {
											byte neighbor;
											if ((neighbor = self.towns[squad].neighbors[i]) != -1) {
												byte topForce = 0;
												for (int j = 0; j < 4; j++) {
													if (self.towns[neighbor].unitIds[j] != -1 && topForce < self.towns[neighbor].units[j].force) {
														topForce = self.towns[neighbor].units[j].force;
														pick = j;
													}
												}
												if (pick != -1) {
													candidates[i] = self.towns[neighbor].getUnitId(pick);
												}
											}
										}
										// bestForce is reused here as a minimum, so it starts
										// above any force.
										bestForce = 99;
										for (int i = 0; i < 4; i++) {
											if (candidates[i] != -1 && bestForce > self.generals[candidates[i]].force && self.generals[candidates[i]].faction != self.generals[leader].faction
													&& self.generals[candidates[i]].town != -1) {
												bestForce = self.generals[candidates[i]].force;
												pick = self.generals[candidates[i]].id;
											}
										}
										if (pick != -1) {
											target = self.generals[pick].town;
											for (int i = 0; i < 4; i++) {
												if (target == self.towns[squad].neighbors[i]) {
													self.attackType = self.towns[squad].neighborDirs[i];
												}
											}
										}
									} else if (enemyCount == 1) {
										for (int i = 0; i < 4; i++) {
											byte neighbor = self.towns[squad].neighbors[i];
											bestForce = 0;
											if (neighbor != -1 && self.towns[neighbor].owner != 0 && self.towns[squad].owner != self.towns[neighbor].owner) {
												target = neighbor;
												self.attackType = self.towns[squad].neighborDirs[i];
											}
										}
									}
									int bonus = 0;
									// Companion bonuses apply only against non-type-0 towns.
									// Skills matching attackType, skill 19 and levels 6..10 each
									// add to the bonus.
									if (self.towns[target].type != 0) {
										for (int i = 0; i < 8; i++) {
											self.damageCodes[0][i] = 0;
											self.damageCodes[1][i] = 0;
										}
										self.damageCounts[0] = 0;
										self.damageCounts[1] = 0;
										for (int i = 0; i < 4; i++) {
											if (self.towns[squad].getUnitId(i) != -1 && self.towns[squad].getUnitId(i) != leader && !self.towns[squad].getUnit(i).isLord) {
												byte unitSkill = self.towns[squad].getUnit(i).skill;
												if (self.attackType == 1) {
													if (unitSkill == 4 || unitSkill == 8) {
														bonus++;
													}
												} else if (self.attackType == 2 && (unitSkill == 6 || unitSkill == 8)) {
													bonus++;
												}
												if (unitSkill == 19) {
													bonus++;
												}
												switch (self.towns[squad].getUnit(i).level) {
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
									// hitTable is indexed by bonus, so the bonus is capped at 10
									// and the table needs 11 entries.
									if (bonus > 10) {
										bonus = 10;
									}
									// A successful roll keeps the companions' bonus and lets them
									// follow. A failed roll drops that bonus before the leader's
									// own bonuses are added.
									if (randomInt(100) < hitTable[bonus]) {
										extraMoves = 1;
									} else {
										bonus = 0;
									}
									if (self.towns[target].type == 0) {
										extraMoves = 0;
									}
									// All other units in the squad may follow the leader. A type 0
									// target has already set extraMoves to 0 above.
									if (self.towns[squad].unitCount != 1 && extraMoves > 0) {
										extraMoves = self.towns[squad].unitCount - 1;
									}
									byte leaderSkill = self.generals[leader].skill;
									if (self.attackType == 0) {
										if (leaderSkill == 1) {
											bonus++;
										} else if (leaderSkill == 2) {
											bonus += 2;
										}
									} else if (self.attackType == 1) {
										if (leaderSkill != 3 && leaderSkill != 7) {
											if (leaderSkill == 4 || leaderSkill == 8) {
												bonus += 2;
											}
										} else {
											bonus++;
										}
									} else if (self.attackType == 2) {
										if (leaderSkill == 5 || leaderSkill == 7) {
											bonus++;
										} else if (leaderSkill == 6 || leaderSkill == 8) {
											bonus += 2;
										}
									}
									if (leaderSkill == 9) {
										if (target != self.generals[leader].homeTown) {
											for (int i = 0; i < 4; i++) {
												if (self.towns[target].neighbors[i] == self.generals[leader].homeTown) {
													bonus++;
													break;
												}
											}
										} else {
											bonus += 2;
										}
									}
									// The cycle counter rotates the favoured skill through 10..13,
									// one per turn.
									if (leaderSkill == 10 + self.cycle % 4) {
										bonus++;
									}
									if (leaderSkill == 14 && self.towns[target].type == 0) {
										bonus += 2;
									}
									if (leaderSkill == 16 && self.generals[leader].hatedFaction == self.towns[target].owner) {
										bonus += 3;
									}
									// The clamp runs a second time because leader skills can push
									// the total past 10 again.
									if (bonus > 10) {
										bonus = 10;
									}
									// Defense is taken from the unit in slot 0. Every further
									// occupied slot adds the whole set of bonuses again, so a full
									// town counts them three times and a lone defender gets none.
									int defenseBonus = 0;
									short defender = self.towns[target].getUnitId(0);
									for (int i = 1; i < 4; i++) {
										if (self.towns[target].getUnitId(i) != -1) {
											int spare = 0;
											if (self.attackType == 1 || self.attackType == 2) {
												defenseBonus++;
											}
											if (self.generals[defender].skill == 9) {
												if (self.generals[defender].town != self.generals[defender].homeTown) {
													for (int j = 0; j < 4; j++) {
														if (self.towns[self.generals[defender].town].neighbors[j] == self.generals[defender].homeTown) {
															defenseBonus++;
															break;
														}
													}
												} else {
													defenseBonus += 2;
												}
											}
											if (self.generals[defender].skill == 10 + self.cycle % 4) {
												defenseBonus++;
											}
											if (self.generals[defender].skill == 16 && self.generals[defender].hatedFaction == self.generals[leader].faction) {
												defenseBonus += 3;
											}
											for (int j = 0; j < self.generals.length; j++) {
												if (self.generals[j].faction == self.generals[defender].faction && self.generals[j].skill == 18) {
													defenseBonus++;
													break;
												}
											}
											if (self.generals[defender].isLord) {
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
									// damageTable needs 13 entries. For example, force 7 + 2
									// against 8 + 3 gives -2 + 6 = 4.
									int margin = self.generals[leader].force + bonus - (self.generals[defender].force + defenseBonus);
									margin += 6;
									if (margin < 0) {
										margin = 0;
									} else if (margin > 12) {
										margin = 12;
									}
									int chance;
									// Lords always use attackBonus[5]; other leaders use the entry
									// for their grade.
									if (self.generals[leader].isLord) {
										chance = damageTable[margin] + attackBonus[5];
									} else {
										chance = damageTable[margin] + attackBonus[self.generals[leader].grade];
									}
									// A successful roll takes the leader out of its town and
									// starts the march. Lords never follow as extra attackers.
									if (randomInt(100) < chance) {
										freeCount = 0;
										self.attackers[0] = self.towns[squad].getUnit(bestSlot).id;
										self.attackerCount = 1;
										self.towns[squad].getUnit(bestSlot).town = -1;
										self.towns[squad].removeUnit(bestSlot);
										self.townIndex = squad;
										self.targetTown = target;
										self.animFrame = 0;
										self.battleStep = 0;
										self.prepareMarch();
										for (int k = 0; k < extraMoves; k++) {
											int slot = -1;
											for (int m = 0; m < 4; m++) {
												if (self.towns[squad].unitIds[m] != -1 && !self.towns[squad].units[m].moved && !self.towns[squad].units[m].selected
														&& bestForce < self.towns[squad].units[m].force) {
													bestForce = self.towns[squad].units[m].force;
													slot = m;
												}
											}
											if (slot != -1 && !self.towns[squad].getUnit(slot).isLord) {
												self.towns[squad].getUnit(slot).selected = true;
												self.attackers[self.attackerCount] = self.towns[squad].getUnit(slot).id;
												self.attackerCount++;
												self.towns[squad].getUnit(slot).town = -1;
												self.towns[squad].removeUnit(slot);
											}
										}
										// Row 0 of cardDeck holds the attackers and row 1 the
										// target's units, slot for slot.
										for (int k = 0; k < 4; k++) {
											self.cardDeck[0][k] = self.attackers[k];
											self.cardDeck[1][k] = self.towns[target].getUnitId(k);
											if (self.attackers[k] != -1) {
												self.generals[self.attackers[k]].selected = false;
												self.generals[self.attackers[k]].moved = true;
											}
										}
									} else {
										// A failed attack roll clears enemyCount, so the squad may
										// still expand into a free neighbour.
										enemyCount = 0;
									}
								}
								if (freeCount > 0) {
									int canExpand = 0;
									// Towns of type 1 or 2, or below level 5, may always send out
									// their leader. Other towns do so only if a unit stays behind.
									if (self.towns[squad].type != 1 && self.towns[squad].type != 2 && self.towns[squad].level >= 5) {
										if (self.towns[squad].unitCount > 1) {
											canExpand = 1;
										}
									} else {
										canExpand = 1;
									}
									if (canExpand != 0) {
										// The destination is the neighbour with the fewest units;
										// ties go to the higher type. dest is always set by the
										// first match, because 99 exceeds any unit count, so the
										// tie branch never reads towns[-1].
										byte lowestCount = 99;
										byte dest = -1;
										for (int i = 0; i < 4; i++) {
											byte neighbor;
											if ((neighbor = self.towns[squad].neighbors[i]) != -1 && (self.towns[neighbor].owner == faction || self.towns[neighbor].owner == 0)
													&& (self.towns[neighbor].type != 0 && self.towns[neighbor].unitCount != 4
													|| self.towns[neighbor].type == 0 && self.towns[neighbor].unitCount == 0)) {
												if (lowestCount > self.towns[neighbor].unitCount) {
													lowestCount = self.towns[neighbor].unitCount;
													dest = neighbor;
												} else if (lowestCount == self.towns[neighbor].unitCount && self.towns[dest].type < self.towns[neighbor].type) {
													lowestCount = self.towns[neighbor].unitCount;
													dest = neighbor;
												}
											}
										}
										// The base chance to expand is 60 percent, plus a value
										// from counterTable for the leader's grade.
										if (randomInt(100) < 60 + counterTable[self.generals[leader].grade]) {
											self.attackers[0] = self.towns[squad].getUnit(bestSlot).id;
											self.attackerCount = 1;
											self.towns[squad].getUnit(bestSlot).town = -1;
											self.towns[squad].removeUnit(bestSlot);
											self.townIndex = squad;
											self.targetTown = dest;
											self.animFrame = 0;
											self.battleStep = 0;
											self.prepareMarch();
											if (self.towns[self.targetTown].type != 0 && self.towns[squad].unitCount > 1) {
												int roll;
												int moveCount;
												// critTable holds two thresholds per grade, at
												// grade*2 and grade*2+1. With thresholds 50 and 80,
												// a roll of 30 sends 1 follower, 65 sends 2 and 90
												// sends 3.
												if ((roll = randomInt(100)) < critTable[self.generals[leader].grade << 1]) {
													moveCount = 1;
												} else if (roll < critTable[(self.generals[leader].grade << 1) + 1]) {
													moveCount = 2;
												} else {
													moveCount = 3;
												}
												// The leader also occupies a slot in the
												// destination, which holds at most 4 units. With 2
												// units already there and 3 followers rolled, only 1
												// follower goes.
												if (self.towns[self.targetTown].unitCount + moveCount + 1 > 4) {
													moveCount = 4 - self.towns[self.targetTown].unitCount - 1;
												}
												if (moveCount > 0) {
													short[] movedIds = {-1, -1, -1};
													int movedCount = 0;
													for (int i = 0; i < 4; i++) {
														int lowest;
														if ((lowest = self.towns[squad].findLowestLevelUnit()) != -1) {
															movedIds[movedCount] = (short) lowest;
															movedCount++;
															self.towns[squad].getUnit(lowest).selected = true;
														}
														if (moveCount == movedCount) {
															break;
														}
													}
													for (int i = 0; i < 4 && --movedCount >= 0; i++) {
														if (movedIds[movedCount] != -1 && self.towns[squad].getUnitId(movedIds[movedCount]) != -1) {
															self.attackers[self.attackerCount] = self.towns[squad].getUnitId(movedIds[movedCount]);
															self.attackerCount++;
															self.towns[squad].getUnit(movedIds[movedCount]).town = -1;
															self.towns[squad].removeUnit(movedIds[movedCount]);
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
								// The result is 0 for nothing to do, 1 for an attack and 2 for a
								// plain move. An attack takes precedence over a move.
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
						scrollTo(towns[townIndex].x, towns[townIndex].y);
					}
					// This advances to the next town owned by the current side. On wrapping past
					// the last town, that side's towns update morale and the next side starts.
					// After side 13, faction 14 updates and the scan ends.
					do {
						this.scanSquad++;
						if (this.scanSquad > towns.length - 1) {
							for (int i = 0; i < towns.length; i++) {
								if (towns[i].owner == this.scanSide && towns[i].owner != activeOwner) {
									towns[i].updateMorale();
								}
							}
							this.scanSquad = 0;
							this.scanSide++;
							scanDone = false;
							if (this.scanSide > 13) {
								for (int i = 0; i < towns.length; i++) {
									if (towns[i].owner == 14) {
										towns[i].updateMorale();
									}
								}
								this.scanSide = 0;
								battleActive = false;
							}
						}
					} while (phase != 4 && towns[this.scanSquad].owner != this.scanSide);
					GameCanvas.clearKeys();
					return;
				}
			case 1:
				advanceMarch();
				// The march is over after 8 frames. A target held by the active owner opens the
				// duel screen; any other target is resolved automatically in state 3.
				if (animFrame == 8) {
					if (towns[targetTown].owner == activeOwner) {
						MainCanvas.tickDelay = 1;
						state = 16;
						battleStep = 2;
						animFrame = 0;
						for (int i = 0; i < 4; i++) {
							cardDeck[0][i] = attackers[i];
							cardDeck[1][i] = towns[targetTown].getUnitId(i);
						}
						startDuel(cardDeck[0][0], cardDeck[1][0]);
						drawPhase(0);
					} else {
						state = 3;
						drawPhase(-1);
					}
					towns[townIndex].finishMarch();
					// An unowned source town loses 20 points, with a floor of 0, and its level is
					// recomputed.
					if (towns[townIndex].owner == 0) {
						towns[townIndex].points -= 20;
						if (towns[townIndex].points < 0) {
							towns[townIndex].points = 0;
						}
						towns[townIndex].level = 1;
						for (int i = 0; i < 10; i++) {
							// The level is 1 plus the number of whole hundreds strictly below
							// points, up to 10. For example, 250 gives 3, 200 gives 2 and 0 gives
							// 1.
							if (towns[townIndex].points > i * 100) {
								towns[townIndex].level = (byte) (i + 1);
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
					BattleScreen self = this;
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 4; j++) {
							short defender = self.towns[self.targetTown].getUnitId(j);
							if (self.attackers[i] != -1 && defender != -1) {
								self.showClash(self.attackers[i], defender);
								int attackPower = self.generals[self.attackers[i]].force + self.generals[self.attackers[i]].bonusForce;
								int defendPower = self.generals[defender].force + self.generals[defender].bonusForce;
								int attackRoll;
								// Below 6 the roll is randomInt(power) + 1; from 6 up it is power
								// minus randomInt(6), so strong units roll near their full power.
								// A tie goes to the attacker.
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
									self.generals[self.attackers[i]].victories++;
									if (self.generals[self.attackers[i]].grade >= 6) {
										self.generals[self.attackers[i]].levelUp();
									}
									// The capture chance is 110 minus ten times loyalty. Loyalty 5
									// gives 60, and loyalty 11 or more never captures.
									int captureChance = 100 - self.generals[defender].loyalty * 10 + 10;
									if (self.generals[defender].isLord) {
										self.moveKindToPile((int) self.generals[defender].faction, (int) self.generals[self.attackers[i]].faction);
									}
									int captured = 0;
									if (randomInt(100) < captureChance) {
										captured = 1;
									}
									// Units of grade 6 and above are killed instead of recovering,
									// and cannot be captured.
									if (self.generals[defender].grade < 6) {
										self.generals[defender].recoveryTurns = 3;
										// This reads up to index 99, so generals must hold at
										// least 100 entries. Any general with skill 17 shortens
										// recovery by one turn, and only once.
										for (int k = 0; k < 100; k++) {
											if (self.generals[k].skill == 17) {
												self.generals[defender].recoveryTurns--;
												break;
											}
										}
										// Faction 14 units that lose are released to faction 0,
										// with orders pointing back at their town and no recovery
										// time.
										if (self.generals[defender].faction == 14) {
											self.generals[defender].faction = 0;
											self.generals[defender].orders[0] = 99;
											self.generals[defender].orders[2] = self.generals[defender].town;
											self.generals[defender].recoveryTurns = 0;
										}
										self.generals[defender].town = -1;
									} else {
										self.generals[defender].alive = false;
										self.generals[defender].available = false;
										self.generals[defender].town = -1;
										self.generals[defender].faction = -1;
										captured = 0;
									}
									for (int k = 0; k < 4; k++) {
										if (self.towns[self.targetTown].getUnitId(k) == defender) {
											self.towns[self.targetTown].removeUnit(k);
											// Stepping j back checks the same slot index again
											// after the unit is removed from it.
											j--;
											break;
										}
									}
									if (captured != 0) {
										self.generals[defender].faction = self.generals[self.attackers[i]].faction;
										self.generals[defender].orders[0] = -1;
										self.generals[defender].orders[2] = -1;
										self.generals[defender].recoveryTurns = 3;
										for (int k = 0; k < 100; k++) {
											if (self.generals[k].skill == 17) {
												self.generals[defender].recoveryTurns--;
												break;
											}
										}
									}
									// A lord who loses stops being a lord, falls back to base
									// loyalty and dies unless captured.
									if (self.generals[defender].isLord) {
										self.generals[defender].isLord = false;
										self.generals[defender].loyalty = self.generals[defender].baseLoyalty;
										if (captured == 0) {
											self.generals[defender].alive = false;
										}
									}
									continue;
								}
								self.generals[defender].victories++;
								if (self.generals[defender].grade >= 6) {
									self.generals[defender].levelUp();
								}
								int captureChance = 100 - self.generals[self.attackers[i]].loyalty * 10 + 10;
								if (self.generals[self.attackers[i]].isLord) {
									self.moveKindToPile((int) self.generals[self.attackers[i]].faction, (int) self.generals[defender].faction);
								}
								int captured = 0;
								if (randomInt(100) < captureChance) {
									captured = 1;
								}
								if (self.generals[self.attackers[i]].grade < 6) {
									self.generals[self.attackers[i]].recoveryTurns = 3;
									for (int k = 0; k < 100; k++) {
										if (self.generals[k].skill == 17) {
											self.generals[self.attackers[i]].recoveryTurns--;
											break;
										}
									}
									if (self.generals[defender].faction == 14) {
										self.generals[self.attackers[i]].faction = 0;
										self.generals[self.attackers[i]].orders[0] = 99;
										self.generals[self.attackers[i]].orders[2] = self.generals[defender].town;
										self.generals[self.attackers[i]].recoveryTurns = 0;
										captured = 0;
									}
									self.generals[self.attackers[i]].town = -1;
								} else {
									self.generals[self.attackers[i]].alive = false;
									self.generals[self.attackers[i]].available = false;
									self.generals[self.attackers[i]].town = -1;
									captured = 0;
								}
								if (captured != 0) {
									self.generals[self.attackers[i]].faction = self.generals[defender].faction;
									self.generals[self.attackers[i]].orders[0] = -1;
									self.generals[self.attackers[i]].orders[2] = -1;
									self.generals[self.attackers[i]].recoveryTurns = 3;
								}
								if (self.generals[self.attackers[i]].isLord) {
									self.generals[self.attackers[i]].isLord = false;
									self.generals[self.attackers[i]].loyalty = self.generals[self.attackers[i]].baseLoyalty;
									if (captured == 0) {
										self.generals[self.attackers[i]].alive = false;
									}
									// When an attacking lord falls, the whole attack is called
									// off. attackerCount becomes 1 here so that the decrement
									// below leaves it at 0.
									for (int k = 0; k < 4; k++) {
										self.attackers[k] = -1;
										self.attackerCount = 1;
									}
								}
								self.attackers[i] = -1;
								self.attackerCount--;
								// After an attacker is lost, the pairing scan starts over from the
								// first attacker.
								i = 0;
								j = 0;
							}
						}
					}
					int anyLeft = 0;
					for (int i = 0; i < 4; i++) {
						if (self.attackers[i] != -1) {
							anyLeft = 1;
						}
					}
					// Survivors occupy the target, and its points are halved before the level is
					// recomputed.
					if (anyLeft != 0) {
						for (int i = 0; i < 4; i++) {
							if (self.attackers[i] != -1) {
								self.towns[self.targetTown].addUnit(self.generals[self.attackers[i]]);
								self.generals[self.attackers[i]].town = (byte) self.targetTown;
								self.generals[self.attackers[i]].selected = false;
								self.generals[self.attackers[i]].moved = true;
							}
						}
						self.towns[self.targetTown].points /= 2;
						if (self.towns[self.targetTown].points < 0) {
							self.towns[self.targetTown].points = 0;
						}
						self.towns[self.targetTown].level = 1;
						for (int i = 0; i < 10; i++) {
							if (self.towns[self.targetTown].points > i * 100) {
								self.towns[self.targetTown].level = (byte) (i + 1);
							}
						}
					}
					// A resultMessageId of -1 means no dialog is shown.
					if (self.resultMessageId != -1) {
						self.message = self.heroNames[self.resultMessageId];
						self.dialogMode = 2;
						self.dialogTimer = 0;
						self.canUndo = false;
					}
					// State 0 resumes the squad scan on the next tick.
					self.state = 0;
					self.animFrame = 0;
					prepareMarch();
					animFrame = 0;
					return;
				}
			case 7:
				updateDuelSetup();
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
				updateDuelIntro();
				if (state == 1) {
					state = 11;
					return;
				}
				break;
			case 11:
				// The duel waits at least 26 frames before fire is accepted.
				if (GameCanvas.isFireHeld() && animFrame >= 26) {
					sideReady[0] = false;
					sideReady[1] = false;
					animFrame = 0;
					state = 12;
					drawPhase(3);
					GameCanvas.clearKeys();
					return;
				}
				break;
			case 12:
				// A losing duelist of grade 6 or above is removed for good. The defender is also
				// taken out of the target town.
				if (attackerFirst && generals[duelists[0]].grade >= 6) {
					generals[duelists[0]].alive = false;
					generals[duelists[0]].available = false;
					generals[duelists[0]].town = -1;
					resolveSelection();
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
				if (!attackerFirst && generals[duelists[1]].grade >= 6) {
					generals[duelists[1]].alive = false;
					generals[duelists[1]].available = false;
					generals[duelists[1]].town = -1;
					for (int i = 0; i < 4; i++) {
						if (towns[targetTown].getUnitId(i) == duelists[1]) {
							towns[targetTown].removeUnit(i);
							break;
						}
					}
					resolveSelection();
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
				if (attackerFirst && generals[duelists[0]].isLord) {
					// If the attacking lord falls and only one side remains available, the game
					// moves to phase 7. Images and layer data are released so the next screen can
					// load.
					if (countAvailable() == 1) {
						phase = 4;
						state = 0;
						moveKindToPile((int) generals[duelists[0]].faction, (int) generals[duelists[1]].faction);
						killCount++;
						phase = 7;
						state = 1;
						loadedResource = -1;
						images = null;
						GameCanvas.collectGarbage();
						images = null;
						images = new Image[50];
						layerData = null;
						overlayData = null;
						GameCanvas.collectGarbage();
						GameCanvas.clearKeys();
						return;
					}
					state = 13;
					shuffleRolls();
					return;
				}
				if (!attackerFirst && generals[duelists[1]].isLord) {
					moveKindToPile((int) generals[duelists[1]].faction, (int) generals[duelists[0]].faction);
					phase = 4;
					state = 0;
					message = heroNames[resultMessageId];
					dialogMode = 2;
					dialogTimer = 0;
					canUndo = false;
					GameCanvas.clearKeys();
					return;
				}
				state = 13;
				shuffleRolls();
				return;
			case 13:
				resolveAttack();
				if (state == 4) {
					state = 14;
					return;
				}
				break;
			case 14:
				// captureResult 0 moves on to state 15. Values 1..6 choose the message shown, and
				// the value is always reset afterwards.
				if (captureResult == 0) {
					sideReady[0] = false;
					state = 15;
				}
				switch (captureResult) {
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
					canUndo = false;
					dialogTimer = 0;
					dialogMode = 0;
				}
				captureResult = 0;
				return;
			case 15:
				resolveSelection();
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
}
