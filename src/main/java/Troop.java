/*
 * Represents one unit whose stats come either from a stream record for one scenario or from the
 * generic id-only constructor. gainExperience adds 10 experience on each call and recomputes the
 * level from levelThresholds. On a level change it randomly raises attack (capped at 20), defense
 * (by 2, capped at 10) or skill. resetHitPoints derives hitPoints from attack and bonusLevel. The
 * shared Random is assigned only by the id-only constructor, so that constructor must have run
 * before gainExperience.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class Troop {
  boolean inPlay = false;
  boolean selected = false;
  boolean moved = false;
  boolean chosenToMarch = false;
  boolean isLord = false;
  short id;
  String unitName;
  String rankName;
  byte homeTown;
  byte imageIndex;
  byte attackStat;
  byte defenseStat;
  byte loyalty;
  byte baseLoyalty;
  byte skill;
  byte hatedFaction;
  byte faction;
  byte townIndex;
  byte[] joinOrders = new byte[3];
  short experience;
  byte level;
  byte recoveryTurns = 0;
  short victories = 0;
  byte bonusLevel = 0;
  byte extraBonus = 0;
  private byte specialId;
  private static short[] levelThresholds;
  private static Random random;
  public int hitPoints;
  
  static {
		  levelThresholds=new short[] {0,30,60,90,140,190,240,310,380,480,580,730,880,1080,1330,1600,1900,2230,2590,3000};
  }

  /**
   * Each record holds four 5-byte slot blocks. Only the block whose position equals scenarioBlock
   * is kept, and the others are still read so the stream stays aligned for the next record.
   */
  public Troop(DataInputStream stream, int scenarioBlock, int playerFaction) {
    try {
      id = stream.readShort();
      // This short and the two after baseLoyalty are read and discarded so later fields line up.
      stream.readShort();
      unitName = stream.readUTF();
      rankName = stream.readUTF();
      homeTown = stream.readByte();
      imageIndex = stream.readByte();
      attackStat = stream.readByte();
      defenseStat = stream.readByte();
      loyalty = stream.readByte();
      baseLoyalty = stream.readByte();
      stream.readShort();
      stream.readShort();
      specialId = stream.readByte();
      skill = stream.readByte();
      hatedFaction = stream.readByte();
      level = 1;
      experience = 0;
      for (int slot = 0; slot < 4; slot++) {
        if (slot == scenarioBlock) {
          this.faction = stream.readByte();
          this.townIndex = stream.readByte();
          this.joinOrders[0] = stream.readByte();
          this.joinOrders[1] = stream.readByte();
          this.joinOrders[2] = stream.readByte();
        } else {
          stream.readByte();
          stream.readByte();
          stream.readByte();
          stream.readByte();
          stream.readByte();
        }
      }
      // A faction of -1 in the chosen block leaves the troop out of play, and Squad.addUnit then
      // rejects it.
      if (this.faction != -1) {
        inPlay = true;
      }
      if (specialId != -1) {
    	  isLord=true;
      }
      // Troops belonging to the player's faction start out selected.
      if (this.faction == playerFaction) {
        this.selected = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Troop(short id) {
    this.id = id;
    unitName = "\u90E8\u961F";
    rankName = "\u90E8\u961F";
    homeTown = 0;
    imageIndex = 6;
    attackStat = 6;
    // A defenseStat of 1 keeps Squad's moraleGains index defenseStat-1 valid.
    defenseStat = 1;
    loyalty = 1;
    baseLoyalty = -1;
    specialId = -1;
    skill = 0;
    hatedFaction = -1;
    faction = -1;
    townIndex = -1;
    joinOrders[0] = -1;
    joinOrders[1] = -1;
    joinOrders[2] = -1;
    level = 1;
    experience = 0;
    // Every generic troop reseeds the shared static generator.
    random = new Random(System.currentTimeMillis());
  }

  public final boolean gainExperience() {
    experience += 10;
    if (experience >= 3000) {
      experience = 3000;
    }
    byte oldLevel = level;
    level = 1;
    byte i,rand;
    // The level is the highest threshold reached; for example, 140 experience reaches indices 0 to
    // 4, giving level 5, and the 3000 cap gives level 20.
    for (i = 0; i < levelThresholds.length; i++) {
      if (experience >= levelThresholds[i]) {
        level = (byte) (i + 1);
      }
    }
    boolean upgraded=false;
    if(oldLevel!=level) {//部队升级
    	//随机决定是加攻击/防守/统帅
		byte jobType;
		rand=(byte)randomBelow(100);
		if(skill==0) {//没有统率
			if(rand<30) {//3成几率攻击
				jobType=0;
			} else if(rand<80) {//50%几率防守
				jobType=1;
				// A defense already at 10 is turned into an attack gain.
				if(defenseStat>=10) {
					jobType=0;
				}
			} else {//2成几率统率
				jobType=2;
			}
		} else {
			if(rand<35) {//35%几率攻击
				jobType=0;
			} else {//65%几率防守
				jobType=1;
				if(defenseStat>=10) {
					jobType=0;
				}
			}
		}
		
		
		// This second check covers attack at 20 when the roll chose attack.
		if(jobType==0&&attackStat==20) {//攻击不能再加了
			jobType=1;
		}else if(jobType==1&&defenseStat==10){
			jobType=0;
		}
		if(jobType==0) {//加攻击
			attackStat++;
			if(attackStat>20) {
				attackStat=20;
			}
		} else if(jobType==1) {//加防守
			defenseStat+=2;
			if(defenseStat>10) {
				defenseStat=10;
			}
		} else if(jobType==2) {//加统帅
			byte newSkill;
			// randomBelow(12)+1 gives a skill from 1 to 12.
			rand=(byte)randomBelow(12);
			rand++;
			newSkill=rand;
			//8和9不能随机获得
			while(newSkill==8 || newSkill==9) {
				rand=(byte)randomBelow(12);
				rand++;
				newSkill=rand;
			}
			this.skill=newSkill;
		}
		upgraded=true;
    }
    //check class change
    if(attackStat>=7) {
    	// This check runs on every call, not only after a level-up.
    	imageIndex=7;
    	rankName="精锐部队";
    }
    
    // This check runs after the attack check, so when both stats are 7 or more, imageIndex ends at
    // 8.
    if(defenseStat>=7) {
    	imageIndex=8;
    	rankName="精锐部队";
    }
    
    return upgraded;
  }
  
  private static int randomBelow(int range) {
	  // The low 20 bits give 0 to 1048575, and multiplying by range and shifting right by 20
	  // scales that into 0 to range-1; for example, 524288*100>>20 = 50.
	  int r=random.nextInt();
	  r&=0xFFFFF;
	  r*=range;
	  r=r>>20;
	  return r;
  }
  
  public final void resetHitPoints() {
	  // For example, attack 6 with no bonus gives 60 hit points.
	  hitPoints=10*(this.attackStat+bonusLevel);
  } 
}
