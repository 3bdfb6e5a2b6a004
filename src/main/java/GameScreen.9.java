import javax.microedition.lcdui.Graphics;

/**
 * Draws the squad screen: the background by stage or backdrop, the emblem header, the units built
 * from layered frames, and the value bars.
 */
public final class GameScreen {
	private Menu activeMenu = null;
	private final Menu mainMenu = new Menu();
	private static boolean staticPose;
	private static final int[] BADGE_FRAMES = { 118, 116, 117, 119, 120 };
	public static final short[] EMBLEM_ICONS = { 265, 251, 272, 258 };
	private static final int[][] FRAME_PAIRS = { { 196, 197 }, { 199, 200 }, { 202, 203 }, { 205, 206 },
			{ 208, 209 }, { 211, 212 }, { 214, 215 }, { 217, 218 }, { 220, 221 }, { 223, 224 }, { 226, 227 },
			{ 229, 230 }, { 232, 233 }, { 235, 236 } };
	private static final int[][] EXTRA_FRAME_PAIRS = { { 250, 251 }, { 238, 239 }, { 241, 242 }, { 247, 248 },
			{ 244, 245 } };
	private boolean paused;
	private static String[] texts;
	public static byte screenMode;
	public static byte stage;
	public static byte phase;
	private static byte unitCount;
	public static byte[][] squad;
	private static byte[][] otherSquad;
	private static int centerX;
	private static int centerY;
	private static boolean highlightActive;
	private static int selectedIndex = -1;
	public static byte selectedEmblem;
	public static byte[] emblemStates = new byte[4];
	private static final short[] EMBLEM_FRAMES_0 = { 267, 266, 269, 268, 263, 264 };
	private static final short[] EMBLEM_FRAMES_1 = { 253, 252, 255, 254, 912, 250 };
	private static final short[] EMBLEM_FRAMES_2 = { 913, 273, 275, 274, 270, 271 };
	private static final short[] EMBLEM_FRAMES_3 = { 260, 259, 262, 261, 256, 257 };
	private static int emblemTimer = 0;
	private static int backgroundTimer;
	private static int backgroundPeriod;
	private static final short[] GROUND_TILES = { 721, 722, 723, 724, 725 };
	private static byte[] groundTileIndices;
	private static int barTimer;
	private static boolean barGrowing;
	private static byte revealedBars;
	private static byte bodyPose;
	private static final short[][] BODY_FRAMES_A;
	private static final short[][] BODY_FRAMES_B;
	private static byte headPose;
	private static final short[][] HAIR_FRAMES_A = { { 460, 461, 462, 459 }, { 464, 465, 466, 463 },
			{ 468, 469, 470, 467 }, { 740, 741, 742, 739 }, { 744, 745, 746, 743 }, { 748, 749, 750, 747 },
			{ 752, 753, 754, 751 } };
	private static final short[][] HAIR_FRAMES_B = { { 207, 208, 209, 207 }, { 210, 211, 212, 210 },
			{ 213, 214, 215, 213 }, { 740, 741, 742, 739 }, { 744, 745, 746, 743 }, { 748, 749, 750, 747 },
			{ 752, 753, 754, 751 } };
	private static final short[][] HEAD_FRAMES_A;
	private static final short[][] HEAD_FRAMES_B;
	private static byte facePose;
	private static final short[][] FACE_FRAMES_A;
	private static final short[][] FACE_FRAMES_B;
	private static final short[][] LEGS_FRAMES_A;
	private static final short[][] LEGS_FRAMES_B;
	private static final short[][] ARMS_FRAMES_A;
	private static final short[][] ARMS_FRAMES_B;
	private static final short[][] GEAR_FRAMES_A;
	private static final short[][] GEAR_FRAMES_B;
	private static byte headOffsetX;
	private static byte headOffsetY;
	private static byte bodyOffsetX;
	private static byte bodyOffsetY;
	private static byte[] otherFacePoses;
	public static int lastDrawY;
	private static int[] barValues;
	private static int[] barOverlayValues;
	private static int barTotal;
	private static byte[] selectedUnits;
	public static byte backdrop;

	private static final void drawEmblemHeader(int paramInt1, int paramInt2) {
		int blink = 0;
		if ((emblemTimer += Commander.frameTime) > 600) {
			emblemTimer = 0;
		}
		int middle = 0 + (Commander.screenWidth >> 1);
		int headerWidth = 176 > Commander.screenWidth >> 2 ? 176 : Commander.screenWidth;
		Graphics localGraphics;
		(localGraphics = Commander.getGraphics()).setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
		int tile = 720;
		if (stage == 0) {
			tile = 12;
		} else if (stage <= 2) {
			tile = 17;
		} else if (stage <= 4) {
			tile = 227;
		}
		fillTiled(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56, tile, Commander.getGraphics());
		if (stage == 0) {
			Commander.drawFrame(Commander.screenWidth - headerWidth >> 1, 17, 10, 0, false);
			Commander.drawFrame(Commander.screenWidth - (Commander.screenWidth - headerWidth >> 1), 17, 11, 0, false);
		}
		if (stage == 1 || stage == 2) {
			Commander.drawFrameAnchored(Commander.screenWidth >> 1, 45, 16, 3, 0);
		}
		if (stage <= 2 || stage > 4 || 176 <= Commander.screenWidth >> 1) {
			int plateWidth;
			if (stage != 0 && stage <= 4) {
				plateWidth = 68;
			} else {
				plateWidth = 146;
			}
			int plateX;
			Commander.drawFrameAnchored(plateX = middle - (plateWidth >> 1), 73, 238, 40, 0);
			// The plate's 1 px strips are clipped to the plate, then the clip is returned to the
			// header box.
			localGraphics.setClip(plateX, 17, plateWidth, 56);
			for (int k = 0; k <= plateWidth; k++) {
				Commander.drawFrame(plateX + k, 73, 239, 0, false);
			}
			int plateEnd = plateX + plateWidth;
			localGraphics.setClip(Commander.screenWidth - headerWidth >> 1, 17, headerWidth, 56);
			Commander.drawFrameAnchored(plateEnd, 73, 240, 36, 0);
		}
		if (stage != 0 && stage <= 4) {
			// only the selected emblem is shown
			int emblemX = middle;
			if (selectedEmblem == 0) {
				// A state of 4 alternates with the next frame (index 5) every 300 ms of the 600 ms
				// cycle. Emblems 0 and 3 use one half of the cycle and 1 and 2 the other, so in
				// the row layout neighbouring emblems blink out of step.
				if (emblemStates[0] == 4 && emblemTimer < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, EMBLEM_FRAMES_0[emblemStates[0] + blink], 0, false);
			} else if (selectedEmblem == 1) {
				if (emblemStates[1] == 4 && emblemTimer > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, EMBLEM_FRAMES_1[emblemStates[1] + blink], 0, false);
			} else if (selectedEmblem == 2) {
				if (emblemStates[2] == 4 && emblemTimer > 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, EMBLEM_FRAMES_2[emblemStates[2] + blink], 0, false);
			} else if (selectedEmblem == 3) {
				if (emblemStates[3] == 4 && emblemTimer < 300) {
					blink = 1;
				}
				Commander.drawFrame(emblemX, 73, EMBLEM_FRAMES_3[emblemStates[3] + blink], 0, false);
			}
		} else {
			// all four emblems side by side
			int emblemX = middle - 17;
			if (emblemStates[1] == 4 && emblemTimer < 300) {
				blink = 1;
			}
			Commander.drawFrame(emblemX, 73, EMBLEM_FRAMES_1[emblemStates[1] + blink], 0, false);
			int leftX = emblemX - 35;
			int leftBlink = 0;
			if (emblemStates[0] == 4 && emblemTimer > 300) {
				leftBlink = 1;
			}
			Commander.drawFrame(leftX, 73, EMBLEM_FRAMES_0[emblemStates[0] + leftBlink], 0, false);
			int rightX = middle + 17;
			int rightBlink = 0;
			if (emblemStates[3] == 4 && emblemTimer > 300) {
				rightBlink = 1;
			}
			Commander.drawFrame(rightX, 73, EMBLEM_FRAMES_3[emblemStates[3] + rightBlink], 0, false);
			rightX += 35;
			rightBlink = 0;
			if (emblemStates[2] == 4) {
				if (emblemTimer < 300) {
					rightBlink = 1;
				}
			}
			Commander.drawFrame(rightX, 73, EMBLEM_FRAMES_2[emblemStates[2] + rightBlink], 0, false);
		}
		int left = Commander.screenWidth - headerWidth >> 1;
		// The bottom edge is tiled every 3 px, and the sides get 18 tiles covering 54 of the 56
		// px.
		for (int k = 0; k <= headerWidth / 3; k++) {
			Commander.drawFrameAnchored(left + k * 3, 73, 245, 36, 0);
		}
		for (int k = 0; k <= 17; k++) {
			Commander.drawFrameAnchored(left, 17 + k * 3, 248, 20, 0);
			Commander.drawFrameAnchored(left + headerWidth, 17 + k * 3, 241, 24, 0);
		}
		Commander.drawFrameAnchored(left, 73, 247, 36, 0);
		Commander.drawFrameAnchored(left + headerWidth, 73, 246, 40, 0);
		Commander.drawFrameAnchored(left + 4, 21, 249, 20, 0);
		// The full-screen clip is restored so later drawing is not cut to the header.
		localGraphics.setClip(0, 0, Commander.screenWidth, Commander.screenHeight);
	}

	public static final void randomizeEmblems(byte paramByte) {
		// In stages 1 to 4, only the selected emblem changes. Otherwise, all four change.
		byte first = stage != 0 && stage <= 4 ? selectedEmblem : (byte) 0;
		byte end = stage != 0 && stage <= 4 ? (byte) (selectedEmblem + 1) : (byte) 4;
		switch (paramByte) {
		// Case 0 picks 3 or 4, case 1 sets 2, and case 2 picks 0 or 1. Any other value leaves the
		// states unchanged.
		case 0:
			for (byte k = first; k < end; k++) {
				// abs keeps the coin flip at 0 or 1 even for negative random values.
				emblemStates[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 3 : (byte) 4;
			}
			return;
		case 1:
			for (byte k = first; k < end; k++) {
				emblemStates[k] = 2;
			}
			return;
		case 2:
			for (byte k = first; k < end; k++) {
				emblemStates[k] = Math.abs(nextRandom() % 2) == 0 ? (byte) 1 : (byte) 0;
			}
			break;
		default:
			break;
		}
	}

	private static final void drawBackground(Graphics paramGraphics) {
		// Stage scenes animate over 500 ms, and the other backdrops over 1500 ms.
		if (screenMode == 0 && phase != 8) {
			backgroundPeriod = 500;
		} else {
			backgroundPeriod = 1500;
		}
		if (phase != 1) {
			if ((backgroundTimer += Commander.frameTime) > backgroundPeriod) {
				backgroundTimer = 0;
			}
		} else {
			// Phase 1 freezes the animation at its last step.
			backgroundTimer = backgroundPeriod;
		}
		int width = Commander.screenWidth;
		// The horizon sits 45% down the area below the 15 px top strip. For example, a height of
		// 208 gives 45*193/100 = 86.
		int horizon = 45 * (Commander.screenHeight - 15) / 100;
		if (screenMode == 0 && phase != 8) {
			if (stage == 0) {
				if (horizon > 31) {
					fillTiled(0, 15, width, horizon - 31, 14, paramGraphics);
				}
				for (int k = 0; k <= width / 15; k++) {
					Commander.drawFrameAnchored(k * 15, horizon + 15, 13, 36, 0);
				}
				if (Commander.screenHeight > horizon + 15) {
					fillTiled(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 8, paramGraphics);
				}
				Commander.drawFrameAnchored(width >> 1,
						horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100, 9, 3, 0);
			} else if (stage <= 2) {
				if (horizon > 85) {
					fillTiled(0, 15, width, horizon - 85, 22, paramGraphics);
				}
				for (int k = 0; k <= width / 8; k++) {
					Commander.drawFrameAnchored(k << 3, horizon + 15, 21, 36, 0);
				}
				fillTiled(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 18, paramGraphics);
				int leftX = Math.abs(-21);
				int rightX = width - 26 - Math.abs(-21);
				for (int k = 0; k <= horizon / 12; k++) {
					Commander.drawFrameAnchored(leftX, 15 + k * 12, 20, 20, 0);
					Commander.drawFrameAnchored(rightX, 15 + k * 12, 20, 20, 0);
				}
				Commander.drawFrame(0, horizon + 15 - 1, 19, 0, false);
				Commander.drawFrameAnchored(width - 40 - Math.abs(-14), horizon + 15 - 1, 19, 20, 0);
			} else if (stage <= 4) {
				// This keeps at least 39 px between horizon - 56 and the ground by forcing horizon
				// to 95 when it is lower.
				if (39 > horizon - 56) {
					horizon = 95;
				}
				fillTiled(0, 15, width, horizon, 228, paramGraphics);
				fillTiled(0, horizon + 15, width, Commander.screenHeight - (horizon + 15), 229, paramGraphics);
				for (int k = 0; k <= width; k += 29) {
					Commander.drawFrameAnchored(k, horizon + 15, 226, 6, 0);
				}
				Commander.drawFrame(0, horizon + 15, 235, 0, false);
				Commander.drawFrame(0, horizon + 15, 230, 0, false);
				Commander.drawFrame(0, horizon + 15, 233, 0, false);
				// With a timer running from 0 to the period, this yields only frames 0 and 1.
				// Division truncates toward zero, so timer 0 gives -1/500 = 0. With a period of
				// 500, timer 250 gives 499/500 = 0, timer 251 gives 501/500 = 1, and timer 500
				// gives 999/500 = 1.
				Commander.drawAnimation(width, horizon + 15, 1121, ((backgroundTimer << 1) - 1) / backgroundPeriod);
				Commander.drawFrame(width, horizon + 15, 234, 0, false);
				Commander.drawFrame(width, horizon + 15, 232, 0, false);
				Commander.drawFrame(width, horizon + 15, 231, 0, false);
			} else {
				paramGraphics.setColor(2822145);
				paramGraphics.fillRect(0, 15, width, horizon);
				if (GROUND_TILES != null) {
					// The ground pattern is rerolled whenever the timer wraps to 0. While phase 1
					// pins the timer at the period, the first pattern stays. There is one entry
					// per 10 px plus one, to cover the right edge.
					if (groundTileIndices == null || backgroundTimer == 0) {
						groundTileIndices = new byte[width / 10 + 1];
						for (int k = 0; k < groundTileIndices.length; k++) {
							// The remainder can be negative, so abs keeps the index in range.
							groundTileIndices[k] = (byte) Math.abs(nextRandom() % GROUND_TILES.length);
						}
					}
					for (int k = 0; k < groundTileIndices.length; k++) {
						Commander.drawFrameAnchored(k * 10, horizon + 15, GROUND_TILES[groundTileIndices[k]], 36, 0);
					}
				} else {
					for (int k = 0; k <= width / 10; k++) {
						Commander.drawFrameAnchored(k * 10, horizon + 15, 721, 36, 0);
					}
				}
				for (int k = 0; k <= width; k += 12) {
					Commander.drawFrame(k, horizon + 15, 717, 0, false);
				}
				for (int k = 0; k <= width; k += 12) {
					Commander.drawFrame(k, horizon + 15 + 75, 719, 0, false);
				}
				if (145 < Commander.screenHeight - (15 - horizon)) {
					fillTiled(0, horizon + 15 + 75 + 70, width, Commander.screenHeight - (horizon + 15 + 75 + 70), 718,
							paramGraphics);
				}
				Commander.drawFrame(width >> 1, horizon + 15 + 75, 716, 0, false);
			}
		} else if (backdrop == 0) {
			for (int k = 0; k <= width; k += 24) {
				Commander.drawFrameAnchored(k, horizon + 15, 294, 36, 0);
			}
			if (horizon > 101) {
				fillTiled(0, 15, Commander.screenWidth, horizon - 101, 294, paramGraphics);
			}
			for (int k = 0; k <= width; k += 24) {
				Commander.drawFrameAnchored(k, horizon + 15, 290, 20, 0);
			}
			if (Commander.screenHeight > horizon + 15 + 134) {
				fillTiled(0, horizon + 15 + 134, Commander.screenWidth, Commander.screenHeight - (horizon + 15 + 134),
						289, paramGraphics);
			}
			if (horizon > 31) {
				fillTiled(0, 15, 27, horizon - 31, 292, paramGraphics);
			}
			Commander.drawFrame(0, horizon + 15, 291, 0, false);
			Commander.drawFrame(27, horizon + 15, 293, 0, false);
			Commander.drawFrame(width, 15, 288, 0, false);
			fillTiled(width - 42, 76, 43, horizon - 61, 287, paramGraphics);
			Commander.drawFrame(width, horizon + 15 - 1, 286, 0, false);
		} else if (backdrop == 1) {
			fillTiled(0, 15, width, Commander.screenHeight - 15, 48, paramGraphics);
		} else if (backdrop == 2) {
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0, 0, Commander.screenWidth, Commander.screenHeight);
		} else if (backdrop == 3) {
			fillTiled(0, 15, Commander.screenWidth, Commander.screenHeight, 660, paramGraphics);
			Commander.drawFrame(0, 15, 661, 0, false);
			Commander.drawFrame(width, 15, 1066, 0, false);
		} else if (backdrop == 4) {
			horizon = 92;
			fillTiled(0, 15, width, 92, 285, paramGraphics);
			fillTiled(0, 107, width, Commander.screenHeight - 92, 284, paramGraphics);
			for (int k = 0; k <= width; k++) {
				Commander.drawFrameAnchored(k, 107, 281, 6, 0);
			}
			for (int k = 0; k <= width; k += 29) {
				Commander.drawFrameAnchored(k, Commander.screenHeight, 278, 36, 0);
			}
			for (int k = 0; k <= width; k += 29) {
				Commander.drawFrameAnchored(k, Commander.screenHeight - 23, 283, 36, 0);
			}
			Commander.drawFrame(width >> 1, 15, 282, 0, false);
			Commander.drawFrameAnchored(0, 15, 277, 20, 0);
			Commander.drawFrameAnchored(0, 107, 276, 20, 0);
			Commander.drawFrameAnchored(width, 15, 277, 24, 2);
			Commander.drawFrameAnchored(width, 107, 276, 24, 2);
			Commander.drawAnimation(width, 15, 1124, ((backgroundTimer << 1) - 1) / backgroundPeriod);
		}
		centerX = width >> 1;
		// The units' centre is 40% down the area below the horizon. For example, with a height of
		// 208 and horizon 86: 101 + 40*107/100 = 143.
		centerY = horizon + 15 + 40 * (Commander.screenHeight - (horizon + 15)) / 100;
		if (stage > 0 && stage <= 2) {
			centerY += 5;
		}
	}

	private final void drawSquadAndBars() {
		// bars are revealed one after another while the timer rises and falls
		if (!paused && revealedBars < unitCount + 1) {
			// While paused, the bar animation holds its state.
			if (barGrowing) {
				if ((barTimer += Commander.frameTime) > 1000) {
					barGrowing = false;
				}
			} else if ((barTimer -= Commander.frameTime) < 0) {
				barGrowing = true;
				// Each fall of the timer below zero reveals bars. The first jumps straight to
				// unitCount - 1, then one more per cycle. Revealing stops once the count reaches
				// unitCount + 1.
				if (revealedBars < unitCount - 1) {
					revealedBars = (byte) (unitCount - 1);
				} else {
					revealedBars++;
				}
			}
		}
		int visible = unitCount < Commander.screenWidth / 38 + 1 ? (int) unitCount : Commander.screenWidth / 38 + 1;
		// Units are spaced 38 px apart and centred. The visible count is capped at screenWidth/38
		// + 1. For example, with width 176 and 4 units: (176 - 152 + 38) >> 1 = 31.
		int unitX = Commander.screenWidth - visible * 38 + 38 >> 1;
		int unitY = centerY - 11;
		// Units are drawn from the last index to the first, going left to right.
		for (int k = visible - 1; k >= 0; k--) {
			drawUnit(unitX, unitY, (byte) k);
			unitX += 38;
		}
		int barHeight = Commander.screenHeight >> 2;
		int barsWidth = unitCount * 12;
		int barX = Commander.screenWidth - barsWidth >> 1;
		int barY = Commander.screenHeight - 4 - barHeight - (barHeight >> 2);
		byte drawn = 0;
		for (int k = unitCount - 1; k >= 0; k--) {
			drawn++;
			int fill;
			// The fill is scaled so that barTotal / (unitCount / 2) fills a whole bar, then
			// clamped. For example, with value 30, barHeight 52, barTotal 120 and unitCount 4, the
			// fill is 30*52/60 = 26 px.
			if ((fill = barValues[k] * barHeight / (barTotal / (unitCount >> 1))) > barHeight) {
				fill = barHeight;
			}
			Graphics localGraphics = Commander.getGraphics();
			fillTiled(barX, barY, 8, barHeight + 1, 757, localGraphics);
			// Bars are counted from the last index. The first revealedBars bars drawn show real
			// values, and the rest show the rising and falling timer fill. For example, barTimer
			// 500 with barHeight 52 gives 26 px.
			if (drawn <= revealedBars) {
				fillTiled(barX, barY + (barHeight - fill), 8, fill, 755, localGraphics);
				fillTiled(barX, barY + (barHeight - fill), 8, barOverlayValues[k] * barHeight / (barTotal / (unitCount >> 1)),
						758, localGraphics);
			} else {
				fillTiled(barX, barY + barHeight - barTimer * barHeight / 1000, 8, barTimer * barHeight / 1000, 755,
						localGraphics);
			}
			// The marker goes under the bar for index 0, which is drawn last and is the rightmost.
			if (k == 0) {
				Commander.drawFrame(barX + 4, barY + barHeight, 727, 0, false);
			}
			// Each bar is 8 px wide with a 4 px gap, matching barsWidth = unitCount * 12.
			barX += 12;
		}
	}

	private static final void drawFirstUnit(int paramInt1, int paramInt2) {
		drawUnitFrom(paramInt1, paramInt2, (byte) 0, squad);
	}

	private static final void drawUnit(int paramInt1, int paramInt2, byte paramByte) {
		drawUnitFrom(paramInt1, paramInt2, paramByte, squad);
	}

	private static final void drawUnitFrom(int paramInt1, int paramInt2, byte paramByte, byte[][] paramArrayOfByte) {
		byte faceFrame = facePose;
		byte headFrame = headPose;
		byte bodyFrame = bodyPose;
		byte headX = headOffsetX;
		byte headY = headOffsetY;
		byte bodyX = bodyOffsetX;
		byte bodyY = bodyOffsetY;
		// The y of the last unit drawn stays readable by other classes.
		lastDrawY = paramInt2;
		if (phase != 1 && (stage != 9 || phase != 5 || !highlightActive)) {
			// Only unit 0 of squad takes the live poses and offsets, and only when staticPose is
			// off. Every other unit is drawn in pose 0 at its anchor. In stage 2 or lower,
			// otherSquad instead takes a per-unit face from otherFacePoses.
			if (staticPose || paramArrayOfByte == otherSquad || paramByte != 0) {
				if (!staticPose && paramArrayOfByte == otherSquad && stage <= 2) {
					faceFrame = otherFacePoses[paramByte];
				} else {
					faceFrame = 0;
				}
				headFrame = 0;
				bodyFrame = 0;
				headX = 0;
				headY = 0;
				bodyX = 0;
				bodyY = 0;
			}
		} else if (phase != 1 && (selectedUnits == null || selectedUnits[0] == paramByte)) {
			faceFrame = 2;
		} else {
			faceFrame = 1;
		}
		// Column 0 selects frame set A (0) or B (other). The other columns are: 1 hair, 2 head,
		// face and body band, 3 legs, 4 arms, 5 gear.
		if (paramArrayOfByte[paramByte][0] == 0) {
			// these body poses are drawn mirrored
			if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
				// The body row comes from squad column 2 in bands of FACE_FRAMES_A.length /
				// BODY_FRAMES_A.length. For example, with a band of 3, values 0-2 use row 0, 3-5
				// use row 1, and the rest use row 2.
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						BODY_FRAMES_A[paramArrayOfByte[paramByte][2] < FACE_FRAMES_A.length / BODY_FRAMES_A.length ? 0
								: paramArrayOfByte[paramByte][2] < 2 * (FACE_FRAMES_A.length / BODY_FRAMES_A.length) ? 1
										: 2][bodyFrame],
						0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						GEAR_FRAMES_A[paramArrayOfByte[paramByte][5]][bodyFrame], 0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						ARMS_FRAMES_A[paramArrayOfByte[paramByte][4]][bodyFrame], 0, false);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						LEGS_FRAMES_A[paramArrayOfByte[paramByte][3]][bodyFrame], 0, false);
			} else {
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						BODY_FRAMES_A[paramArrayOfByte[paramByte][2] < FACE_FRAMES_A.length / BODY_FRAMES_A.length ? 0
								: paramArrayOfByte[paramByte][2] < 2 * (FACE_FRAMES_A.length / BODY_FRAMES_A.length) ? 1
										: 2][bodyFrame],
						2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						GEAR_FRAMES_A[paramArrayOfByte[paramByte][5]][bodyFrame], 2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						ARMS_FRAMES_A[paramArrayOfByte[paramByte][4]][bodyFrame], 2, true);
				Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
						LEGS_FRAMES_A[paramArrayOfByte[paramByte][3]][bodyFrame], 2, true);
			}
			// Head pose 2 is drawn mirrored and without a face. The face layer is drawn only for
			// head pose 0.
			if (headFrame != 2) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						HEAD_FRAMES_A[paramArrayOfByte[paramByte][2]][headFrame], 0, false);
				if (headFrame == 0) {
					Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
							FACE_FRAMES_A[paramArrayOfByte[paramByte][2]][faceFrame], 0, false);
				}
			} else {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						HEAD_FRAMES_A[paramArrayOfByte[paramByte][2]][headFrame], 2, true);
			}
			// Hair follows the body's mirroring only for body pose 12, and only in set A. Set B
			// never mirrors hair.
			if (bodyFrame != 12) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						HAIR_FRAMES_A[paramArrayOfByte[paramByte][1]][headFrame], 0, false);
				return;
			}
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					HAIR_FRAMES_A[paramArrayOfByte[paramByte][1]][headFrame], 2, true);
			return;
		}
		// Set B draws arms before gear, while set A draws gear before arms. The later layer covers
		// the earlier one, so swapping the order changes which part shows on top.
		if (bodyFrame != 5 && bodyFrame != 6 && bodyFrame != 7 && bodyFrame != 8 && bodyFrame != 15) {
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					BODY_FRAMES_B[paramArrayOfByte[paramByte][2] < FACE_FRAMES_B.length / BODY_FRAMES_B.length ? 0
							: paramArrayOfByte[paramByte][2] < 2 * (FACE_FRAMES_B.length / BODY_FRAMES_B.length) ? 1
									: 2][bodyFrame],
					0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					ARMS_FRAMES_B[paramArrayOfByte[paramByte][4]][bodyFrame], 0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					GEAR_FRAMES_B[paramArrayOfByte[paramByte][5]][bodyFrame], 0, false);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					LEGS_FRAMES_B[paramArrayOfByte[paramByte][3]][bodyFrame], 0, false);
		} else {
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					BODY_FRAMES_B[paramArrayOfByte[paramByte][2] < FACE_FRAMES_B.length / BODY_FRAMES_B.length ? 0
							: paramArrayOfByte[paramByte][2] < 2 * (FACE_FRAMES_B.length / BODY_FRAMES_B.length) ? 1
									: 2][bodyFrame],
					2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					ARMS_FRAMES_B[paramArrayOfByte[paramByte][4]][bodyFrame], 2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					GEAR_FRAMES_B[paramArrayOfByte[paramByte][5]][bodyFrame], 2, true);
			Commander.drawFrame(paramInt1 + bodyX, paramInt2 + bodyY,
					LEGS_FRAMES_B[paramArrayOfByte[paramByte][3]][bodyFrame], 2, true);
		}
		if (headFrame != 2) {
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					HEAD_FRAMES_B[paramArrayOfByte[paramByte][2]][headFrame], 0, false);
			if (headFrame == 0) {
				Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
						FACE_FRAMES_B[paramArrayOfByte[paramByte][2]][faceFrame], 0, false);
			}
		} else {
			Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
					HEAD_FRAMES_B[paramArrayOfByte[paramByte][2]][headFrame], 2, true);
		}
		Commander.drawFrame(paramInt1 + headX, paramInt2 + headY,
				HAIR_FRAMES_B[paramArrayOfByte[paramByte][1]][headFrame], 0, false);
	}
}
