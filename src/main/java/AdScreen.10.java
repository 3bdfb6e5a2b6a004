/*
 * Draws and drives a board screen kept entirely in static state: rows of units are drawn as
 * stacked sprite layers, random picks from id tables become messages with an icon, and rounds
 * advance by trimming the board and raising capped stats. All randomness comes from one shared
 * seed through nextRandom. applyEventChoice sets statGain, and endRound later reads statGain[0] as
 * the stat to raise for unit 0. pickSlotMessage fills messagePool on first use and then consumes entries
 * from it across calls, advancing pickIndex each time. The rectangle helpers save the caller's
 * clip, draw within their own clip, and restore it before returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdScreen {
    private Menu menu = null;
    private final Menu panel = new Menu();
    private static boolean paused;
    /**
     * Indexed by portraitIndex in applyEventChoice and by kind in pickSlotMessage, so both values must stay within
     * its four entries.
     */
    public static final short[] portraitIds = { 729, 719, 734, 724 };
    /**
     * Only its length is used here: endRound sizes eventPool from it, one entry per event text.
     */
    private static final int[] eventTextIds = { 195, 198, 201, 204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234 };
    private static final int[][] eventChoiceIds = { { 196, 197 }, { 199, 200 }, { 202, 203 }, { 205, 206 },
            { 208, 209 }, { 211, 212 }, { 214, 215 }, { 217, 218 }, { 220, 221 }, { 223, 224 }, { 226, 227 },
            { 229, 230 }, { 232, 233 }, { 235, 236 } };
    private static int portraitIndex;
    private static int eventIndex;
    private static byte[] eventPool;
    private static byte popupType;
    /**
     * Stays -1 until set; while it is -1, drawFrame draws no item image.
     */
    private static int popupImageId = -1;
    public static byte level;
    private static byte roundLevel;
    public static byte roundPhase;
    /**
     * Entry 0 is an index into detailIconIds and entry 1 is 0 or 1; endRound rerolls both each round
     * after saving entry 0 into a new extra record.
     */
    private static byte[] detailFlags = new byte[2];
    private static final short[] detailIconIds = new short[] { 550, 551, 552, 553 };
    private static byte talent;
    private static byte unitCount;
    /**
     * Each row is a unit with at least 12 bytes; bytes 7 onward hold stats that raiseStat caps
     * at 10.
     */
    public static byte[][] units;
    private static byte[][] extraUnits;
    private static Image[][] adImages;
    private static boolean specialEvent;
    private static boolean resultShown;
    public static byte activeSlot;
    private static byte[] slotStates = new byte[4];
    private static int animOffset;
    private static byte lowerPose;
    /**
     * drawUnitFrom picks its row by which third of the faceFrames index range field 2 falls in; with 9
     * faceFrames rows and 3 bodyFrames rows, values 0-2 give row 0, 3-5 row 1 and 6 or more row 2.
     */
    private static final short[][] bodyFrames;
    private static final short[][] altBodyFrames;
    private static byte upperPose;
    private static final short[][] hairFrames = { { 375, 376, 377, 374 }, { 379, 380, 381, 378 },
            { 383, 384, 385, 382 }, { 636, 637, 638, 635 }, { 640, 641, 642, 639 }, { 644, 645, 646, 643 },
            { 648, 649, 650, 647 } };
    private static final short[][] altHairFrames = { { 173, 174, 175, 173 }, { 176, 177, 178, 176 },
            { 179, 180, 181, 179 }, { 636, 637, 638, 635 }, { 640, 641, 642, 639 }, { 644, 645, 646, 643 },
            { 648, 649, 650, 647 } };
    private static final short[][] headFrames;
    private static final short[][] altHeadFrames;
    private static byte facePose;
    private static final short[][] faceFrames;
    private static final short[][] altFaceFrames;
    private static final short[][] legFrames;
    private static final short[][] altLegFrames;
    private static final short[][] armFrames;
    private static final short[][] altArmFrames;
    private static final short[][] gearFrames;
    private static final short[][] altGearFrames;
    private static byte upperX;
    private static byte upperY;
    private static byte lowerX;
    private static byte lowerY;
    public static int lastY;
    private static final byte[][] eventRewardStats;
    private static final byte[][] specialRewardStats;
    private static final byte[][] firstTalentRewardStats;
    private static final byte[][] secondTalentRewardStats;
    private static final byte[][] thirdTalentRewardStats;
    private static final byte[][] fourthTalentRewardStats;
    private static final byte[][] fifthTalentRewardStats;
    private static final int[] reactionTextIds;
    private static byte matchResult;
    private static byte pickIndex;
    private static byte[] slotOrder;
    private static final int[][] level0MessageIds;
    private static final int[][][] earlyLevelMessageIds;
    private static final int[][] level8MessageIds;
    private static final int[][] level9MessageIds;
    private static final int[][] slot1MessageIds;
    private static final int[][] slot3MessageIds;
    private static final int[][] slot0MessageIds;
    private static final int[][] slot2MessageIds;
    private static int[][] messagePool;
    /**
     * Holds unit indices: endRound drops these rows from units above level 4, and drawUnitFrom
     * compares eliminated[0] with the unit being drawn.
     */
    private static byte[] eliminated;
    private static boolean stageCleared;
    private static byte[] cappedStats;
    /**
     * Read and advanced only by nextRandom, so every random choice in this class follows one
     * sequence.
     */
    private static long seed;
    private static final short[][] frameStyles;
    private static final int[][] frameColors;
    private static byte[][] extraRecords;
    /**
     * Recreated by applyEventChoice: entry 0 is a stat index, and entry 1 is 0 when unit 0 already has
     * that stat at the cap, otherwise 1.
     */
    private static byte[] statGain;

    /**
     * Layers one unit as sprites at (x, y). Byte 0 of the unit selects the regular tables or
     * the alternate ones. Bytes 1 to 5 choose table rows, and the current lower, upper and face pose
     * values choose columns. Lower layers are offset by (lowerX, lowerY) and upper layers by
     * (upperX, upperY).
     */
    private static final void drawUnitFrom(final int x, final int y, final byte unit, final byte[][] squad) {
        // Copied into locals so that the zeroing below changes only this call and leaves the
        // static values untouched for later draws.
        byte stance = AdScreen.facePose;
        byte upperPose = AdScreen.upperPose;
        byte lowerPose = AdScreen.lowerPose;
        byte upperX = AdScreen.upperX;
        byte upperY = AdScreen.upperY;
        byte lowerX = AdScreen.lowerX;
        byte lowerY = AdScreen.lowerY;
        AdScreen.lastY = y;
        // In phase 1 the face pose is always 1. In level 9 phase 5 with resultShown set, it is 2 for the
        // unit named by eliminated[0], or for every unit when eliminated is null, and 1 for all other
        // units.
        if (AdScreen.roundPhase == 1 || (AdScreen.level == 9 && AdScreen.roundPhase == 5 && AdScreen.resultShown)) {
            if (AdScreen.roundPhase != 1 && (AdScreen.eliminated == null || AdScreen.eliminated[0] == unit)) {
                stance = 2;
            } else {
                stance = 1;
            }
        } else if (AdScreen.paused || squad == AdScreen.extraUnits || unit != 0) {
            stance = (upperPose = (lowerPose = (upperX = (upperY = (lowerX = (lowerY = 0))))));
        }
        if (squad[unit][0] == 0) {
            // These lower poses pass 2 and true to drawSprite for the four lower layers, where all
            // other poses pass 0 and false.
            if (lowerPose == 3 || lowerPose == -1 || lowerPose == 4 || lowerPose == -1 || lowerPose == 8) {
                GameCanvas.drawSprite(x + lowerX, y + lowerY,
                        bodyFrames[(squad[unit][2] < faceFrames.length / bodyFrames.length) ? 0
                                : ((squad[unit][2] < 2 * (faceFrames.length / bodyFrames.length)) ? 1 : 2)][lowerPose],
                        2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, gearFrames[squad[unit][5]][lowerPose], 2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, armFrames[squad[unit][4]][lowerPose], 2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, legFrames[squad[unit][3]][lowerPose], 2, true);
            } else {
                GameCanvas.drawSprite(x + lowerX, y + lowerY,
                        bodyFrames[(squad[unit][2] < faceFrames.length / bodyFrames.length) ? 0
                                : ((squad[unit][2] < 2 * (faceFrames.length / bodyFrames.length)) ? 1 : 2)][lowerPose],
                        0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, gearFrames[squad[unit][5]][lowerPose], 0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, armFrames[squad[unit][4]][lowerPose], 0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, legFrames[squad[unit][3]][lowerPose], 0, false);
            }
            // Upper pose 2 draws the head with 2 and true and skips the face overlay; only upper pose
            // 0 adds the faceFrames sprite chosen by stance.
            if (upperPose != 2) {
                GameCanvas.drawSprite(x + upperX, y + upperY, headFrames[squad[unit][2]][upperPose], 0, false);
                if (upperPose == 0) {
                    GameCanvas.drawSprite(x + upperX, y + upperY, faceFrames[squad[unit][2]][stance], 0, false);
                }
            } else {
                GameCanvas.drawSprite(x + upperX, y + upperY, headFrames[squad[unit][2]][upperPose], 2, true);
            }
            // Lower pose 6 draws the top pattern with 2 and true; every other pose draws it with 0 and
            // false and returns.
            if (lowerPose != 6) {
                GameCanvas.drawSprite(x + upperX, y + upperY, hairFrames[squad[unit][1]][upperPose], 0, false);
                return;
            }
            GameCanvas.drawSprite(x + upperX, y + upperY, hairFrames[squad[unit][1]][upperPose], 2, true);
        } else {
            // Alternate-table branch: it mirrors the regular one, except that its top layer from
            // altHairFrames is always drawn with 0 and false, whatever the lower pose.
            if (lowerPose == 3 || lowerPose == -1 || lowerPose == 4 || lowerPose == -1 || lowerPose == 8) {
                GameCanvas.drawSprite(x + lowerX, y + lowerY,
                        altBodyFrames[(squad[unit][2] < altFaceFrames.length / altBodyFrames.length) ? 0
                                : ((squad[unit][2] < 2 * (altFaceFrames.length / altBodyFrames.length)) ? 1 : 2)][lowerPose],
                        2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altArmFrames[squad[unit][4]][lowerPose], 2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altGearFrames[squad[unit][5]][lowerPose], 2, true);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altLegFrames[squad[unit][3]][lowerPose], 2, true);
            } else {
                GameCanvas.drawSprite(x + lowerX, y + lowerY,
                        altBodyFrames[(squad[unit][2] < altFaceFrames.length / altBodyFrames.length) ? 0
                                : ((squad[unit][2] < 2 * (altFaceFrames.length / altBodyFrames.length)) ? 1 : 2)][lowerPose],
                        0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altArmFrames[squad[unit][4]][lowerPose], 0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altGearFrames[squad[unit][5]][lowerPose], 0, false);
                GameCanvas.drawSprite(x + lowerX, y + lowerY, altLegFrames[squad[unit][3]][lowerPose], 0, false);
            }
            if (upperPose != 2) {
                GameCanvas.drawSprite(x + upperX, y + upperY, altHeadFrames[squad[unit][2]][upperPose], 0, false);
                if (upperPose == 0) {
                    GameCanvas.drawSprite(x + upperX, y + upperY, altFaceFrames[squad[unit][2]][stance], 0, false);
                }
            } else {
                GameCanvas.drawSprite(x + upperX, y + upperY, altHeadFrames[squad[unit][2]][upperPose], 2, true);
            }
            GameCanvas.drawSprite(x + upperX, y + upperY, altHairFrames[squad[unit][1]][upperPose], 0, false);
        }
    }

    /**
     * Sets statGain from a reward stat table at row eventIndex and the given column, then shows a
     * random reaction message. Level 0 uses firstTalentRewardStats, which talent 1 to 4 replaces with
     * the second to fifth talent tables. Other levels use specialRewardStats when specialEvent is set
     * and eventRewardStats otherwise.
     */
    private static final void applyEventChoice(final byte column) {
        AdScreen.statGain = new byte[2];
        if (AdScreen.level == 0) {
            AdScreen.statGain[0] = AdScreen.firstTalentRewardStats[AdScreen.eventIndex][column];
            switch (AdScreen.talent) {
            case 1: {
                AdScreen.statGain[0] = AdScreen.secondTalentRewardStats[AdScreen.eventIndex][column];
                break;
            }
            case 2: {
                AdScreen.statGain[0] = AdScreen.thirdTalentRewardStats[AdScreen.eventIndex][column];
                break;
            }
            case 3: {
                AdScreen.statGain[0] = AdScreen.fourthTalentRewardStats[AdScreen.eventIndex][column];
                break;
            }
            case 4: {
                AdScreen.statGain[0] = AdScreen.fifthTalentRewardStats[AdScreen.eventIndex][column];
                break;
            }
            }
        } else {
            AdScreen.statGain[0] = AdScreen.specialEvent ? AdScreen.specialRewardStats[AdScreen.eventIndex][column]
                    : AdScreen.eventRewardStats[AdScreen.eventIndex][column];
        }
        AdScreen.statGain[1] = 1;
        // Stats sit at offset 7 in a unit row, so this checks unit 0's value for the chosen stat
        // against the cap of 10.
        if (AdScreen.units[0][7 + AdScreen.statGain[0]] >= 10) {
            AdScreen.statGain[1] = 0;
        }
        short iconId = -1;
        if (AdScreen.portraitIds != null) {
            iconId = AdScreen.portraitIds[AdScreen.portraitIndex];
        }
        // The remainder has a magnitude below the length, so abs gives an index from 0 to
        // length-1; for example, -7 % 3 is -1, which becomes index 1.
        enqueueEntry(AdScreen.reactionTextIds[Math.abs(nextRandom() % AdScreen.reactionTextIds.length)], iconId, 0);
    }

    /**
     * Picks one message id and shows it with the icon for the current kind. Levels 1 to 4 take
     * kind and row from activeSlot. Other levels read slotOrder and slotStates at pickIndex, which is
     * incremented at the end so the next call uses the next entry.
     */
    private static final void pickSlotMessage() {
        int messageId = -1;
        short iconId = -1;
        byte kind = (AdScreen.level != 0 && AdScreen.level <= 4) ? AdScreen.activeSlot : AdScreen.slotOrder[AdScreen.pickIndex];
        byte row = (AdScreen.level != 0 && AdScreen.level <= 4) ? AdScreen.slotStates[AdScreen.activeSlot]
                : AdScreen.slotStates[AdScreen.pickIndex];
        // Filled only once: level 0 copies level0MessageIds, levels 1-4 copy
        // earlyLevelMessageIds[level-1], level 8 copies level8MessageIds and level 9 copies
        // level9MessageIds. Copying lets entries be removed without changing the static tables.
        // Levels 5 to 7 leave it null and use the per-slot tables below.
        if (AdScreen.messagePool == null) {
            if (AdScreen.level == 0) {
                AdScreen.messagePool = new int[AdScreen.level0MessageIds.length][];
                for (int i = 0; i < AdScreen.messagePool.length; ++i) {
                    AdScreen.messagePool[i] = new int[AdScreen.level0MessageIds[i].length];
                    System.arraycopy(AdScreen.level0MessageIds[i], 0, AdScreen.messagePool[i], 0, AdScreen.messagePool[i].length);
                }
            } else if (AdScreen.level < 5) {
                AdScreen.messagePool = new int[AdScreen.earlyLevelMessageIds[AdScreen.level - 1].length][];
                for (int i = 0; i < AdScreen.messagePool.length; ++i) {
                    AdScreen.messagePool[i] = new int[AdScreen.earlyLevelMessageIds[AdScreen.level - 1][i].length];
                    System.arraycopy(AdScreen.earlyLevelMessageIds[AdScreen.level - 1][i], 0, AdScreen.messagePool[i], 0,
                            AdScreen.messagePool[i].length);
                }
            } else if (AdScreen.level == 8) {
                AdScreen.messagePool = new int[AdScreen.level8MessageIds.length][];
                for (int i = 0; i < AdScreen.messagePool.length; ++i) {
                    AdScreen.messagePool[i] = new int[AdScreen.level8MessageIds[i].length];
                    System.arraycopy(AdScreen.level8MessageIds[i], 0, AdScreen.messagePool[i], 0, AdScreen.messagePool[i].length);
                }
            } else if (AdScreen.level == 9) {
                AdScreen.messagePool = new int[AdScreen.level9MessageIds.length][];
                for (int i = 0; i < AdScreen.messagePool.length; ++i) {
                    AdScreen.messagePool[i] = new int[AdScreen.level9MessageIds[i].length];
                    System.arraycopy(AdScreen.level9MessageIds[i], 0, AdScreen.messagePool[i], 0, AdScreen.messagePool[i].length);
                }
            }
        }
        if (AdScreen.messagePool != null) {
            final int picked = Math.abs(nextRandom()) % AdScreen.messagePool[row].length;
            messageId = AdScreen.messagePool[row][picked];
            if (AdScreen.level == 0 || AdScreen.level >= 8) {
                // drop the picked entry so it is not chosen again
                final int[] remaining = new int[AdScreen.messagePool[row].length - 1];
                // Entries before picked are copied in place and later entries shift down one; with
                // row {a, b, c} and picked 1, the row becomes {a, c}.
                for (byte i = 0; i < remaining.length; ++i) {
                    if (i < picked) {
                        remaining[i] = AdScreen.messagePool[row][i];
                    } else {
                        remaining[i] = AdScreen.messagePool[row][i + 1];
                    }
                }
                AdScreen.messagePool[row] = remaining;
            }
        } else if (kind == 0) {
            messageId = AdScreen.slot0MessageIds[row][Math.abs(nextRandom()) % AdScreen.slot0MessageIds[row].length];
        } else if (kind == 1) {
            messageId = AdScreen.slot1MessageIds[row][Math.abs(nextRandom()) % AdScreen.slot1MessageIds[row].length];
        } else if (kind == 2) {
            messageId = AdScreen.slot2MessageIds[row][Math.abs(nextRandom()) % AdScreen.slot2MessageIds[row].length];
        } else if (kind == 3) {
            messageId = AdScreen.slot3MessageIds[row][Math.abs(nextRandom()) % AdScreen.slot3MessageIds[row].length];
        }
        if (AdScreen.portraitIds != null) {
            iconId = AdScreen.portraitIds[kind];
        }
        // Sets the face pose that drawUnitFrom later reads: rows 3 and 4 give 1, rows 1 and 2 give 2,
        // and any other row gives 3.
        if (row == 4 || row == 3) {
            AdScreen.facePose = 1;
        } else if (row == 2 || row == 1) {
            AdScreen.facePose = 2;
        } else {
            AdScreen.facePose = 3;
        }
        enqueueEntry(messageId, iconId, 2);
        ++AdScreen.pickIndex;
    }

    /**
     * Ends a round. The level reached is stored in roundLevel. When matchResult is 1, the board is
     * rebuilt or trimmed, and each unit gets one point in a stat: unit 0 in the stat from
     * statGain[0], the others in a random stat from 0 to 4. Event 68 follows that case and event
     * 69 the other; at level 9 and above with matchResult nonzero, state 5 is set and no event fires.
     */
    private static void endRound() {
        int eventId = 68;
        AdScreen.roundLevel = AdScreen.level;
        if (AdScreen.matchResult == 1) {
            if (AdScreen.level == 0) {
                // First round: a random active slot from 0 to 3, one pool entry per event numbered 0
                // to 13, and fresh detail flags.
                AdScreen.activeSlot = (byte) Math.abs(nextRandom() % 4);
                AdScreen.eventPool = new byte[AdScreen.eventTextIds.length];
                for (byte i = 0; i < AdScreen.eventPool.length; ++i) {
                    AdScreen.eventPool[i] = i;
                }
                if (AdScreen.detailIconIds != null) {
                    AdScreen.detailFlags[0] = (byte) Math.abs(nextRandom() % AdScreen.detailIconIds.length);
                }
                AdScreen.detailFlags[1] = (byte) Math.abs(nextRandom() % 2);
            } else {
                // Compacts units, keeping unflagged rows in order; for example, with unitCount 5
                // and eliminated {1, 3}, rows 0, 2 and 4 remain and unitCount becomes 3. eliminated must hold
                // distinct indices below unitCount, or the new array's size will not match the kept
                // rows.
                if (AdScreen.level > 4) {
                    byte kept = 0;
                    final byte[][] keptRows = new byte[AdScreen.unitCount - AdScreen.eliminated.length][12];
                    for (byte i = 0; i < AdScreen.unitCount; ++i) {
                        int removed = 0;
                        for (byte j = 0; j < AdScreen.eliminated.length; ++j) {
                            if (i == AdScreen.eliminated[j]) {
                                removed = 1;
                            }
                        }
                        if (removed == 0) {
                            // The kept row arrays are reused, not copied, so earlier references to
                            // a row still see later stat changes.
                            keptRows[kept] = AdScreen.units[i];
                            ++kept;
                        }
                    }
                    AdScreen.unitCount -= AdScreen.eliminated.length;
                    AdScreen.units = keptRows;
                }
                // Removes the entry at position eventIndex; with eventPool {0, 1, 2, 3} and
                // eventIndex 2, the result is {0, 1, 3}.
                final byte[] remainingEvents = new byte[AdScreen.eventPool.length - 1];
                for (byte i = 0; i < remainingEvents.length; ++i) {
                    if (i < AdScreen.eventIndex) {
                        remainingEvents[i] = AdScreen.eventPool[i];
                    } else {
                        remainingEvents[i] = AdScreen.eventPool[i + 1];
                    }
                }
                AdScreen.eventPool = remainingEvents;
                // Grows the record list by one. The new entry holds level-1, then 2, then 0, then
                // the current detailFlags[0], which is saved here before being rerolled below.
                byte[][] extraRecords;
                if (AdScreen.extraRecords == null) {
                    extraRecords = new byte[1][4];
                } else {
                    extraRecords = new byte[AdScreen.extraRecords.length + 1][4];
                    for (byte i = 0; i < AdScreen.extraRecords.length; ++i) {
                        extraRecords[i] = AdScreen.extraRecords[i];
                    }
                }
                extraRecords[extraRecords.length - 1][0] = (byte) (AdScreen.level - 1);
                extraRecords[extraRecords.length - 1][1] = 2;
                extraRecords[extraRecords.length - 1][3] = AdScreen.detailFlags[0];
                AdScreen.extraRecords = extraRecords;
                if (AdScreen.detailIconIds != null) {
                    AdScreen.detailFlags[0] = (byte) Math.abs(nextRandom() % AdScreen.detailIconIds.length);
                }
                AdScreen.detailFlags[1] = (byte) Math.abs(nextRandom() % 2);
            }
            for (byte i = 0; i < AdScreen.units.length; ++i) {
                byte stat;
                if (i != 0) {
                    stat = (byte) Math.abs(nextRandom() % 5);
                } else {
                    stat = AdScreen.statGain[0];
                }
                // Random stats are always 0 to 4, so only a negative table value in statGain[0]
                // can skip unit 0.
                if (stat > -1) {
                    raiseStat(i, stat, (byte) 1);
                }
            }
            if (AdScreen.level < 9) {
                AdScreen.stageCleared = true;
            }
        } else {
            eventId = 69;
        }
        // The phase is set before the state change in both outcomes.
        AdScreen.roundPhase = 6;
        if (AdScreen.level >= 9 && AdScreen.matchResult != 0) {
            GameCanvas.setState(5);
            return;
        }
        GameCanvas.setState(48);
        if (eventId > -1) {
            GameCanvas.triggerEvent(eventId, 1);
        }
    }

    // Adds to a stat, capped at 10; for unit 0 remembers which stats reached the cap.
    private static final void raiseStat(final byte unit, final byte stat, final byte amount) {
        // cappedStats is created lazily and tracked only for unit 0; -1 marks an empty slot.
        if (unit == 0 && AdScreen.cappedStats == null) {
            AdScreen.cappedStats = new byte[] { -1, -1 };
        }
        // A stat already at 10 is left alone; otherwise, the value is raised and clamped to 10.
        // For example, 8 plus 3 becomes 10 and is recorded. The first capped stat goes in
        // cappedStats[0], and later ones overwrite cappedStats[1].
        if (AdScreen.units[unit][stat + 7] < 10) {
            AdScreen.units[unit][stat + 7] += amount;
            if (AdScreen.units[unit][stat + 7] >= 10) {
                if (unit == 0) {
                    if (AdScreen.cappedStats[0] == -1) {
                        AdScreen.cappedStats[0] = stat;
                    } else {
                        AdScreen.cappedStats[1] = stat;
                    }
                }
                AdScreen.units[unit][stat + 7] = 10;
            }
        }
    }

    // 48-bit linear congruential step, returning the upper 32 bits
    public static final int nextRandom() {
        // Uses the same multiplier and increment as java.util.Random. The mask keeps 48 bits of
        // state, and the shift returns bits 47 to 16, which can be negative as an int, so callers
        // apply Math.abs.
        return (int) ((AdScreen.seed = AdScreen.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 16);
    }

    /**
     * Repeats one image over a rectangle under a clip set to that rectangle, then restores the
     * caller's clip. A tile id of -1 or below draws nothing.
     */
    private static void tileArea(final int x, final int y, final int width, final int height, final int tileId, final Graphics graphics) {
        if (tileId <= -1) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        int i = x;
        int j = y;
        final int tileWidth = GameCanvas.imageSize(tileId, 0);
        final int tileHeight = GameCanvas.imageSize(tileId, 1);
        // Draws the first row at y. A further row is added while its top plus one tile height is
        // below the bottom: with y 0, height 20 and tile height 8, rows start at 0, 8 and 16, and
        // the clip cuts off the last one.
        while (i < x + width) {
            GameCanvas.drawImage(i, j, tileId, 20, 0);
            i += tileWidth;
        }
        while (j + tileHeight < y + height) {
            j += tileHeight;
            for (i = x; i < x + width; i += tileWidth) {
                GameCanvas.drawImage(i, j, tileId, 20, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a framed box in one of the styles. With no shape table, or a negative fill id for the
     * style, it draws a solid fill from frameColors with a one-pixel border. Otherwise, it
     * builds the box from images: entry 0 is the fill, 1 and 2 the top and bottom edges, 3 and 4
     * the sides, 5 to 8 the corners and 9 an optional centre image. It can then overlay the
     * current item image and always restores the caller's clip.
     */
    private final void drawFrame(final int x, int y, final int width, final int height, final byte style, final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (AdScreen.frameStyles == null || AdScreen.frameStyles[style][0] <= -1) {
            graphics.setColor(AdScreen.frameColors[style][0]);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(AdScreen.frameColors[style][1]);
            // Width and height minus one keep the border inside the filled area.
            graphics.drawRect(x, y, width - 1, height - 1);
        } else {
            // The inner area is inset by the top-left corner's size on the left and top, the
            // top-right corner's width on the right and the bottom-left corner's height at the
            // bottom. For a 100x50 box at (10, 20), with a 6x4 top-left corner, a top-right corner
            // 5 wide and a bottom-left corner 3 high, the inner area is 89x43 at (16, 24).
            final int innerX = x + GameCanvas.imageSize(AdScreen.frameStyles[style][5], 0);
            final int innerY = y + GameCanvas.imageSize(AdScreen.frameStyles[style][5], 1);
            final int innerWidth = width - (GameCanvas.imageSize(AdScreen.frameStyles[style][5], 0)
                    + GameCanvas.imageSize(AdScreen.frameStyles[style][6], 0));
            final int innerHeight = height - (GameCanvas.imageSize(AdScreen.frameStyles[style][5], 1)
                    + GameCanvas.imageSize(AdScreen.frameStyles[style][7], 1));
            graphics.setClip(innerX, innerY, innerWidth, innerHeight);
            tileArea(innerX, innerY, innerWidth, innerHeight, AdScreen.frameStyles[style][0], graphics);
            // top and bottom edges
            graphics.setClip(innerX, y, innerWidth, height);
            // The clip limits edges to the inner width, so a partial last tile cannot spill into
            // the corners.
            for (int pos = innerX; pos < innerX + innerWidth; pos += GameCanvas.imageSize(AdScreen.frameStyles[style][1], 0)) {
                GameCanvas.drawImage(pos, y, AdScreen.frameStyles[style][1], 20, 0);
                GameCanvas.drawImage(pos, y + height, AdScreen.frameStyles[style][2], 36, 0);
            }
            // left and right edges
            graphics.setClip(x, innerY, width, innerHeight);
            for (int pos = innerY; pos < innerY + innerHeight; pos += GameCanvas.imageSize(AdScreen.frameStyles[style][3], 1)) {
                GameCanvas.drawImage(x, pos, AdScreen.frameStyles[style][3], 20, 0);
                GameCanvas.drawImage(x + width, pos, AdScreen.frameStyles[style][4], 24, 0);
            }
            // Corners are drawn after the edges, under the full frame clip, so they cover the ends
            // of the edge runs.
            graphics.setClip(x, y, width, height);
            GameCanvas.drawImage(x, y, AdScreen.frameStyles[style][5], 20, 0);
            GameCanvas.drawImage(x + width, y, AdScreen.frameStyles[style][6], 24, 0);
            GameCanvas.drawImage(x, y + height, AdScreen.frameStyles[style][7], 36, 0);
            GameCanvas.drawImage(x + width, y + height, AdScreen.frameStyles[style][8], 40, 0);
            graphics.setClip(innerX, innerY, innerWidth, innerHeight);
            // The centre image is optional and is clipped to the inner area, so it never covers
            // the border.
            if (AdScreen.frameStyles[style][9] > -1) {
                GameCanvas.drawImage(x + (width >> 1), y + (height >> 1), AdScreen.frameStyles[style][9], 3, 0);
            }
            graphics.setClip(x, y, width, height);
        }
        // The item image is drawn only while the menu is in state 59 or 39 and an item is set. For
        // item kind 3 it is moved 4 pixels lower, and it is clipped to the full frame in the image
        // branch.
        if (this.menu != null && (this.menu.state == 59 || this.menu.state == 39) && AdScreen.popupImageId > -1) {
            if (AdScreen.popupType == 3) {
                y += 4;
            }
            GameCanvas.drawImage(x + (width >> 5), y + (height >> 1), AdScreen.popupImageId, 6, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
