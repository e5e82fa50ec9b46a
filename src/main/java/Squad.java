/*
 * Holds one town read from a stream for a single scenario, plus up to four troops that are always
 * kept packed into slots 0 to unitCount-1. addUnit and removeUnit keep unitIds, units, unitCount
 * and hasLord consistent with each other. ownerFaction follows the troop in slot 0. updateMorale
 * adds each troop's defense-based gain and derives a rank from 1 to 10.
 */
import java.io.DataInputStream;

public final class Squad {
  short mapX;
  short mapY;
  short townId;
  String townName;
  byte townType;
  byte startingTroopCount;
  byte[] adjacentTowns;
  byte[] routeTypes;
  byte[] cursorNeighbors;
  short[] unitIds;
  byte unitCount;
  Troop[] units;
  byte ownerFaction;
  boolean inScenario;
  boolean hasLord;
  byte rank;
  short morale;
  /**
   * Indexed by defenseStat-1, so each troop's defenseStat must be between 1 and 10; for example,
   * defenseStat 3 adds 25.
   */
  private static byte[] moraleGains;

  static {
    moraleGains = new byte[] {15, 20, 25, 30, 35, 45, 55, 70, 90, 120};
  }

  /**
   * Each record holds four 19-byte blocks. Only the one at scenarioBlock is kept, and the others
   * are read to stay aligned. A failed read is ignored silently, and rank and morale are set only
   * after a full read.
   */
  public Squad(DataInputStream stream, int scenarioBlock) {
    adjacentTowns = new byte[4];
    routeTypes = new byte[4];
    cursorNeighbors = new byte[4];
    unitIds = new short[4];
    units = new Troop[4];
    try {
      for (int i = 0; i < 4; i++) {
        // An id of -1 marks an empty slot, and the other methods test for it.
        unitIds[i] = -1;
        units[i] = null;
      }
      unitCount = 0;
      inScenario = false;
      hasLord = false;
      // The id and name come before the four blocks and are shared by all scenarios.
      townId = stream.readShort();
      townName = stream.readUTF();
      for (int i = 0; i < 4; i++) {
        if (i == scenarioBlock) {
          townType = stream.readByte();
          startingTroopCount = stream.readByte();
          ownerFaction = stream.readByte();
          mapX = stream.readShort();
          mapY = stream.readShort();
          for (int j = 0; j < 4; j++) {
            adjacentTowns[j] = stream.readByte();
            routeTypes[j] = stream.readByte();
            cursorNeighbors[j] = stream.readByte();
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
      // A townType of -1 in the chosen block means the town takes no part in this scenario.
      if (townType != -1) {
        inScenario = true;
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

  public final int findWeakestIdleUnit() {//找到攻击值最低的空闲部队
    // The value starts at 99, so any lower attack qualifies; a strict comparison keeps the
    // earliest slot on ties, and -1 is returned when every troop has moved or is marching.
    byte minLevel = 99;
    int minIndex = -1;
    for (int i = 0; i < 4; i++) {
      if (unitIds[i] != -1 && !units[i].moved && !units[i].chosenToMarch) {
        if (minLevel > units[i].attackStat) {
          minLevel = units[i].attackStat;
          minIndex = i;
        }
      }
    }
    return minIndex;
  }

  /**
   * A duplicate id, a troop without a slot, or a full squad is ignored.
   */
  public final void addUnit(Troop troop) {
    for (int i = 0; i < 4; i++) {
      if (troop.id == unitIds[i]) {
        return;
      }
    }
    if (unitCount < 4 && troop.inPlay) {
      // Appending at unitCount works only because removeUnit compacts the slots.
      units[unitCount] = troop;
      unitIds[unitCount] = units[unitCount].id;
      ++unitCount;
      if (troop.isLord) {
        hasLord = true;
      }
    }
    // This runs even when the troop was rejected.
    updateOwnerFaction();
  }

  public final void removeUnit(int position) {
    // position must hold a troop, because its isLord flag is read.
    if (unitCount > 0) {
      if (units[position].isLord) {
        hasLord = false;
      }
      unitIds[position] = -1;
      units[position] = null;
      --unitCount;
      // One forward pass is enough for a single gap, because the gap moves along with i; for
      // example, [A,_,C,D] becomes [A,C,_,D] and then [A,C,D,_].
      for (int i = 0; i < 3; i++) {
        if (unitIds[i] == -1 && unitIds[i + 1] != -1) {
          unitIds[i] = unitIds[i + 1];
          unitIds[i + 1] = -1;
          units[i] = units[i + 1];
          units[i + 1] = null;
        }
      }
      // hasLord is recomputed because another lord may remain after one is removed.
      for (int i = 0; i < unitCount; i++) {
        if (units[i].isLord) {
          hasLord = true;
        }
      }
    }
  }

  public final void updateOwnerFaction() {
    if (units[0] != null) {
      ownerFaction = units[0].faction;
    } else {
    	ownerFaction = 0;	
    }
  }

  /**
   * For example, morale 100 with troops of defense 1 and 5 becomes 100+15+35=150, and since 150
   * exceeds 100 but not 200, the rank is 2.
   */
  public final void updateMorale() {
    for (int i = 0; i < 4; i++) {
      if (unitIds[i] != -1) {
        morale += moraleGains[units[i].defenseStat-1];
      }
    }
    // Past this cap the rank stays at 10, because 1000 exceeds 900.
    if (morale > 1000) {
      morale = 1000;
    }
    rank = 1;
    for (int i = 0; i < 10; i++) {
      if (morale > i * 100) {
        rank = (byte) (i + 1);
      }
    }
  }
}
