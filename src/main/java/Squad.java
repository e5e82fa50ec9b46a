import java.io.DataInputStream;

public final class Squad {
  short hitPoints;
  short strength;
  short formationId;
  String formationName;
  byte tacticType;
  byte commander;
  byte[] unitStatA;
  byte[] unitStatB;
  byte[] unitStatC;
  short[] unitIds;
  byte unitCount;
  Troop[] units;
  byte leaderLevel;
  boolean hasTactic;
  boolean hasElite;
  byte rank;
  short morale;
  private static byte[] moraleGains;

  static {
    moraleGains = new byte[] {15, 20, 25, 30, 35, 45, 55, 70, 90, 120};
  }

  /**
   * Each record holds four 19-byte blocks. Only the one at selectedIndex is kept, and the others
   * are read to stay aligned. A failed read is ignored silently, and rank and morale are set only
   * after a full read.
   */
  public Squad(DataInputStream stream, int selectedIndex) {
    unitStatA = new byte[4];
    unitStatB = new byte[4];
    unitStatC = new byte[4];
    unitIds = new short[4];
    units = new Troop[4];
    try {
      for (int i = 0; i < 4; i++) {
        unitIds[i] = -1;
        units[i] = null;
      }
      unitCount = 0;
      hasTactic = false;
      hasElite = false;
      formationId = stream.readShort();
      formationName = stream.readUTF();
      for (int i = 0; i < 4; i++) {
        if (i == selectedIndex) {
          tacticType = stream.readByte();
          commander = stream.readByte();
          leaderLevel = stream.readByte();
          hitPoints = stream.readShort();
          strength = stream.readShort();
          for (int j = 0; j < 4; j++) {
            unitStatA[j] = stream.readByte();
            unitStatB[j] = stream.readByte();
            unitStatC[j] = stream.readByte();
          }
        } else {
          stream.readByte();
          stream.readByte();
          stream.readByte();
          stream.readShort();
          stream.readShort();
          for (int j = 0; j < 4; j++) {
            stream.readByte();
            stream.readByte();
            stream.readByte();
          }
        }
      }
      rank = 1;
      morale = 100;
      if (tacticType != -1) {
        hasTactic = true;
      }
    } catch (Exception e) {
    }
  }

  public final short getUnitId(int position) {
    return unitIds[position];
  }

  public final Troop getUnit(int position) {
    return units[position];
  }

  /**
   * Returns -1 when no unit is idle. Ties keep the earliest index, and 99 starts above the attack
   * cap of 20.
   */
  public final int findLowestLevelUnit() {//找到攻击值最低的空闲部队
    byte minLevel = 99;
    int minIndex = -1;
    for (int i = 0; i < 4; i++) {
      if (unitIds[i] != -1 && !units[i].busy && !units[i].disabled) {
        if (minLevel > units[i].attackStat) {
          minLevel = units[i].attackStat;
          minIndex = i;
        }
      }
    }
    return minIndex;
  }

  /**
   * A duplicate unitType, a troop without a slot, or a full squad is ignored.
   */
  public final void addUnit(Troop troop) {
    for (int i = 0; i < 4; i++) {
      if (troop.unitType == unitIds[i]) {
        return;
      }
    }
    if (unitCount < 4 && troop.hasSlot) {
      // Units stay packed from index 0, so unitCount is the next free index.
      units[unitCount] = troop;
      unitIds[unitCount] = units[unitCount].unitType;
      ++unitCount;
      if (troop.elite) {
        hasElite = true;
      }
    }
    updateLeaderLevel();
  }

  /**
   * position must hold a unit. One shifting pass is enough to close the single gap and keep the
   * array packed.
   */
  public final void removeUnit(int position) {
    if (unitCount > 0) {
      if (units[position].elite) {
        hasElite = false;
      }
      unitIds[position] = -1;
      units[position] = null;
      --unitCount;
      for (int i = 0; i < 3; i++) {
        if (unitIds[i] == -1 && unitIds[i + 1] != -1) {
          unitIds[i] = unitIds[i + 1];
          unitIds[i + 1] = -1;
          units[i] = units[i + 1];
          units[i + 1] = null;
        }
      }
      for (int i = 0; i < unitCount; i++) {
        if (units[i].elite) {
          hasElite = true;
        }
      }
    }
  }

  public final void updateLeaderLevel() {
    if (units[0] != null) {
      leaderLevel = units[0].slotIndex;
    } else {
    	leaderLevel = 0;	
    }
  }

  public final void updateMorale() {
    for (int i = 0; i < 4; i++) {
      if (unitIds[i] != -1) {
        // Indexed by defenseStat-1, so defense must be 1 to 10.
        morale += moraleGains[units[i].defenseStat-1];
      }
    }
    if (morale > 1000) {
      morale = 1000;
    }
    rank = 1;
    // Rank counts the hundreds exceeded, so 250 gives 3 and 1000 gives 10.
    for (int i = 0; i < 10; i++) {
      if (morale > i * 100) {
        rank = (byte) (i + 1);
      }
    }
  }
}
