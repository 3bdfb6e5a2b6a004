/*
 * Draws one game screen each frame from shared static state: a header bar, a slot panel, a
 * background, and an animated row of cells with a bar chart. drawHeader paints the header and, in
 * gameMode 0 outside roundPhase 8, calls drawSlots, which shows the entries of slotStates and blinks
 * them on a 600 ms cycle. drawBackground chooses its scenery first by gameMode, roundPhase and level
 * and otherwise by minigame, and it ends by setting centerX and baseY. drawRanking reads baseY, so
 * drawBackground must run before it in each frame. drawRanking then steps its reveal through
 * animStep, animOffset and animating and draws the scores and bonusScores arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class AdScreen {
	
	private Menu menu=null;
	private final Menu panel=new Menu();

	private static final int SLOT_HEIGHT=37;
	private static final int POINTS_X=12;
	
	private static final int[] talentNameIds={
			118,116,117,119,120};
	
	public static final short[] portraitIds=new short[]{
		729,719,734,724};
	
	private static final int[][] eventChoiceIds=new int[][]{
		{196,197},
		{199,200},
		{202,203},
		{205,206},
		{208,209},
		{211,212},
		{214,215},
		{217,218},
		{220,221},
		{223,224},
		{226,227},
		{229,230},
		{232,233},
		{235,236}};
	
	private static final int[][] specialEventChoiceIds=new int[][]{
		{250,251},
		{238,239},
		{241,242},
		{247,248},
		{244,245},
	};
	
	private boolean pauseRequested;
	
	private static String[] popupArgs;
	
	public static byte gameMode;
	
	public static byte level;
	
	public static byte roundPhase;
	
	private static byte unitCount;
	
	public static byte[][] units;
	
	private static int centerX;
	
	private static int baseY;
	
	public static byte activeSlot;
	/**
	 * Four slot states, each 0 to 4, used as an index into the slot frame tables; setSlotStates
	 * writes them.
	 */
	private static byte[] slotStates=new byte[4];
	
	/**
	 * Six entries, because a state of 4 plus a blink offset of 1 reaches index 5; states 0 to 3
	 * never add the offset.
	 */
	private static final short[] slot0FrameIds=new short[]{
		235,727,729,728,725,726};
	
	private static final short[] slot1FrameIds=new short[]{
		221,717,719,718,715,716};
	
	private static final short[] slot2FrameIds=new short[]{
		242,732,734,733,730,731};
	
	private static final short[] slot3FrameIds=new short[]{
		228,722,724,723,720,721};
	
	/**
	 * Milliseconds into a 600 ms blink cycle; the halves below and above 300 pick which cells show
	 * their alternate frame.
	 */
	private static int slotBlinkTime=0;
	
	private static int countdownTimer;
	
	private static final short[] groundTileIds=new short[]{
		618,619,620,621,622};
	private static byte[] groundTiles;
	
	private static byte animStep;
	
	public static int[] scores;
	
	public static int[] bonusScores;
	
	private static int totalScore;
	
	public static byte minigame;
	
	private final static void drawHeader(){
		int transform=0;
		// A minigame of -1 shows five level pips; any other mode shows a countdown and a
		// counter.
		if(minigame==-1){
			for(int i=0;i<GameCanvas.screenWidth;i+=8){
				GameCanvas.drawImage(i,0,192,20,transform);
			}
			// Centres the pips, which are 10 px apart; on a 176 px screen startX is (176-40)>>1 =
			// 68.
			int startX=(GameCanvas.screenWidth-49+9)>>1;
			for(int i=0;i<5;i++){
				// The pip image depends on level-2i; phases 4 and up count one step further. For
				// level 3 at roundPhase 2 the pips are full, middle, empty, empty, empty; at roundPhase 5
				// they are full, full, empty, empty, empty.
				if((level-i*2>1&&roundPhase<=3)||(level-i*2>=1&&roundPhase>=4))
					GameCanvas.drawImage(startX+i*10,5,624,3,transform);
				else if((level-i*2>0&&roundPhase<=3)||(level-i*2>=0&&roundPhase>=4))
					GameCanvas.drawImage(startX+i*10,5,625,3,transform);
				else
					GameCanvas.drawImage(startX+i*10,5,623,3,transform);
			}
		}else{
			for(int i=0;i<GameCanvas.screenWidth;i+=10){
				GameCanvas.drawImage(i,0,195,20,transform);
			}
			GameCanvas.drawImage(GameCanvas.screenWidth>>1,5,193,3,transform);
			GameCanvas.drawImage(0,0,194,20,transform);
			
			// remaining time of the 30 second round, shown as seconds and tenths
			int time=30000-Constants.elapsedTime<0?0:30000-Constants.elapsedTime;
			// With 12345 ms left, second is 12 and the tenths are 345/100 = 3, which gives "12.3";
			// once elapsedTime passes 30000 the time is clamped so "0.0" shows.
			int second=time/1000;
			String text=""+second+"."+(time-second*1000)/100;
			GameCanvas.drawText(text,0,text.length(),POINTS_X,5,6);
			
			// Modes 4, 0 and 1 each show their own counter; every other mode shows
			// Constants.counter.
			String counterText=""+Constants.counter;
			if(minigame==4) counterText=""+Constants.counterMode4;
			else if(minigame==0) counterText=""+Constants.counterMode0;
			else if(minigame==1) counterText=""+Constants.counterMode1;
			GameCanvas.drawText(counterText,0,counterText.length(),GameCanvas.screenWidth-POINTS_X,5,10);
		}
		for(int i=0;i<GameCanvas.screenWidth;i+=8){
			GameCanvas.drawImage(i,10,191,20,transform);
		}
		
		if(gameMode==0&&roundPhase!=8){
			drawSlots(0,12);
		}
	}
	
	// the position arguments are not used; the slot is laid out at fixed coordinates
	private final static void drawSlots(int X,int Y){
		int offset=0;
		
		// The cycle wraps to 0 once it passes 600, so it stays within 0 to 600.
		if((slotBlinkTime+=GameCanvas.frameDelta)>600) slotBlinkTime=0;
		
		int x=GameCanvas.screenWidth>>1;
		// Because >> binds tighter than >, this reads 14 > (screenWidth>>2): screens narrower than
		// 56 px get a 14 px panel, and wider ones use the full width.
		int width=14>GameCanvas.screenWidth>>2?14:GameCanvas.screenWidth;
		Graphics g;
		(g=GameCanvas.getScreenGraphics()).setClip(GameCanvas.screenWidth-width>>1,12,width,SLOT_HEIGHT);
		int id=617;
		// Levels 0, 1 to 2 and 3 to 4 each get their own panel tile; any higher level keeps the
		// default.
		if(level==0)		id=10;
		else if(level<=2) 	id=19;
		else if(level<=4)	id=197;
		tileArea(GameCanvas.screenWidth-width>>1,12,width,SLOT_HEIGHT,id,GameCanvas.getScreenGraphics());
		
		if(level==1||level==2){
			GameCanvas.drawImage(GameCanvas.screenWidth>>1,30,18,3,0);
		}
		
		int innerX=0;
		int innerWidth=0;
		// The inner strip is skipped only for levels 3 to 4 on screens narrower than 28 px.
		if(!(level>2&&level<=4)||14<=GameCanvas.screenWidth>>1){
			if(level!=0&&level<=4)	innerWidth=50;
			else					innerWidth=110;
			GameCanvas.drawImage(innerX=x-(innerWidth>>1),49,206,40,0);
			// The clip is narrowed while tiling, because the loop draws innerWidth/10+1 sprites
			// of 10 px; with a width of 50 that is six sprites over 60 px, and the last one is cut
			// off.
			g.setClip(innerX,12,innerWidth,SLOT_HEIGHT);
			for(int i=0;i<=innerWidth/10;i++){
				GameCanvas.drawSprite(innerX+i*10,49,207,0,false);
			}
			innerX+=innerWidth;
			// Restores the panel clip so the strip's end cap and the frame can draw beyond the
			// strip.
			g.setClip(GameCanvas.screenWidth-width>>1,12,width,SLOT_HEIGHT);
			GameCanvas.drawImage(innerX,49,208,36,0);
		}
		
		// Levels 1 to 4 show only the active cell at the centre; level 0 and levels above 4 lay
		// out all four cells.
		if(level!=0&&level<=4){
			if(activeSlot==0){
				if(slotStates[0]==4&&slotBlinkTime<300) offset=1;
				GameCanvas.drawSprite(x,49,slot0FrameIds[slotStates[0]+offset],0,false);
			}else if(activeSlot==1){
				if(slotStates[1]==4&&slotBlinkTime>300) offset=1;
				GameCanvas.drawSprite(x,49,slot1FrameIds[slotStates[1]+offset],0,false);
			}else if(activeSlot==2){
				if(slotStates[2]==4&&slotBlinkTime>300) offset=1;
				GameCanvas.drawSprite(x,49,slot2FrameIds[slotStates[2]+offset],0,false);
			}else if(activeSlot==3){
				if(slotStates[3]==4&&slotBlinkTime<300) offset=1;
				GameCanvas.drawSprite(x,49,slot3FrameIds[slotStates[3]+offset],0,false);
			}
		}
		else{
			// The four cells sit at x-37, x-12, x+12 and x+37 in the order 0, 1, 3, 2. Neighbours
			// blink in opposite halves of the cycle, so the frames alternate from left to right.
			int cellX=x-12;
			if(slotStates[1]==4&&slotBlinkTime<300) offset=1;
			GameCanvas.drawSprite(cellX,49,slot1FrameIds[slotStates[1]+offset],0,false);
			cellX-=25;
			int leftOffset=0;
			if(slotStates[0]==4&&slotBlinkTime>300) leftOffset=1;
			GameCanvas.drawSprite(cellX,49,slot0FrameIds[slotStates[0]+leftOffset],0,false);
			
			cellX=x+12;
			int rightOffset=0;
			if(slotStates[3]==4&&slotBlinkTime>300) rightOffset=1;
			GameCanvas.drawSprite(cellX,49,slot3FrameIds[slotStates[3]+rightOffset],0,false);
			cellX+=25;
			rightOffset=0;
			if(slotStates[2]==4){
				if(slotBlinkTime<300) rightOffset=1;
			}
			GameCanvas.drawSprite(cellX,49,slot2FrameIds[slotStates[2]+rightOffset],0,false);
		}
		
		int left=GameCanvas.screenWidth-width>>1;
		for(int i=0;i<=width/2;i++){
			GameCanvas.drawImage(left+(i<<1),49,213,36,0);
		}
		for(int i=0;i<=17;i++){
			GameCanvas.drawImage(left,12+(i<<1),216,20,0);
			GameCanvas.drawImage(left+width,12+(i<<1),209,24,0);
		}
		GameCanvas.drawImage(left,49,215,36,0);
		GameCanvas.drawImage(left+width,49,214,40,0);
		GameCanvas.drawImage(left+4,16,217,20,0);
		// Resets the clip to the full screen so that later drawing isn't cut to the panel.
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	}
	
	//初始化序区格状态
	private static void setSlotStates(byte type){
		// Level 0 and levels above 4 refresh all four slots; other levels change only activeSlot.
		byte start=level==0||level>4?0:activeSlot;
		byte end=level==0||level>4?4:(byte)(activeSlot+1);
		// Type 0 gives 3 or 4, type 1 gives 2, and type 2 gives 0 or 1; any other type leaves the
		// slots unchanged. Math.abs maps a remainder of -1 to 1, so both outcomes stay in range.
		switch(type){
		case 0:
			for(byte i=start;i<end;i++)
				slotStates[i]=(Math.abs(nextRandom()%2)==0)?(byte)3:(byte)4;
			return;
		case 1:
			for(byte i=start;i<end;i++)
				slotStates[i]=2;
			return;
		case 2:
			for(byte i=start;i<end;i++)
				slotStates[i]=(Math.abs(nextRandom()%2)==0)?(byte)1:(byte)0;
			break;
		default:
			break;
		}
	}
	
	private static final void drawBackground(Graphics g){
		int width=GameCanvas.screenWidth;
		
		// The ground line sits 45% of the way down the area below the 10 px header; a 208 px
		// screen gives 198*45/100 = 89.
		int height=(GameCanvas.screenHeight-10)*45/100;
		
		if(gameMode==0&&roundPhase!=8){
			int bottomY;
			if(level==0){
				if(height>22){
					g.setColor(0x476D82);
					g.fillRect(0,10,width,height-22);
				}
				
				for(int i=0;i<=width/4;i++){
					GameCanvas.drawImage(i<<2,10+height,11,36,0);
				}
				
				for(int i=0;i<=width/4;i++){
					GameCanvas.drawImage(i<<2,10+height,9,20,0);
				}
				
				bottomY=10+height+63;
				if(GameCanvas.screenHeight>bottomY){
					g.setColor(0x396D8A);
					g.fillRect(0,bottomY,width,GameCanvas.screenHeight-bottomY);
				}
				
				GameCanvas.drawImage(width>>1,10+height+40*(GameCanvas.screenHeight-(10+height))/100,8,3,0);
				
				
			}else if(level<=2){
				if(height>46) 
					tileArea(0,10,width,height-46,24,g);
				
				for(int i=0;i<=width/4;i++){
					GameCanvas.drawImage(i<<2,10+height,23,36,0);
				}
				
				bottomY=10+height;
				tileArea(0,bottomY,width,GameCanvas.screenHeight-bottomY,20,g);
				
				// Both k and right come out as constants, 13 and width-32, so the two columns are
				// drawn every 6 px down the upper area.
				int k=-13;
				k=Math.abs(k);
				int right=width-19-Math.abs(-13);
				for(int i=0;i<=height/6;i++){
					GameCanvas.drawImage(k,
							10+i*6,
							22,20,0);
					GameCanvas.drawImage(right,
							10+i*6,
							22,20,0);
				}
				
				GameCanvas.drawSprite(0,bottomY,21,0,false);
				k=-10;
				k=Math.abs(k);
				GameCanvas.drawImage(width-27-k,bottomY,21,20,0);
			}else if(level<=4){
				tileArea(0,10,width,height,198,g);
				
				bottomY=10+height;
				tileArea(0,bottomY,width,GameCanvas.screenHeight-bottomY,199,g);
				
				for(int i=0;i<=width;i+=21){
					GameCanvas.drawImage(i,10+height,196,6,0);
				}
				
				GameCanvas.drawSprite(0,10+height,205,0,false);
				GameCanvas.drawSprite(0,10+height,200,0,false);
				GameCanvas.drawSprite(0,10+height,203,0,false);
				
				GameCanvas.drawSprite(width,10+height,204,0,false);
				GameCanvas.drawSprite(width,10+height,202,0,false);
				GameCanvas.drawSprite(width,10+height,201,0,false);
			}else{
				g.setColor(0x2B1001);
				g.fillRect(0,10,width,height);
				
				if(groundTileIds!=null){
					// The random tile pattern is built only while groundTiles is null, so the same
					// pattern stays across frames.
					if(groundTiles==null){
						groundTiles=new byte[width/7+1];
						for(int i=0;i<groundTiles.length;i++)
							groundTiles[i]=(byte)(Math.abs(nextRandom()%groundTileIds.length));
					}
					for(int i=0;i<groundTiles.length;i++)
						GameCanvas.drawImage(i*7,10+height,
								groundTileIds[groundTiles[i]],
								36,0);
				}else{
					for(int i=0;i<=width/7;i++)
						GameCanvas.drawImage(i*7,10+height,618,36,0);
				}
				
				for(int i=0;i<=width;i+=7)
					GameCanvas.drawSprite(i,10+height,614,0,false);
				for(int i=0;i<=width;i+=7)
					GameCanvas.drawSprite(i,10+42+height,616,0,false);
				
				if(99<GameCanvas.screenHeight-(10-height)){
					bottomY=height+10+42+57;
					g.setColor(0x48332B);
					g.fillRect(0,bottomY,width,GameCanvas.screenHeight-bottomY);
				}
			}
		}else if(minigame==0){
			for(int i=0;i<=width;i+=9)
				GameCanvas.drawImage(i,10+height,262,36,0);
			
			if(height>69) tileArea(0,10,GameCanvas.screenWidth,height-69,262,g);
			
			for(int i=0;i<=width;i+=9)
				GameCanvas.drawImage(i,10+height,258,20,0);
			
			int y=height+10+88;
			if(GameCanvas.screenHeight>y){
				tileArea(0,y,GameCanvas.screenWidth,GameCanvas.screenHeight-y,257,g);
			}
			
			if(height>21)
				tileArea(0,10,18,height-21,260,g);
			
			GameCanvas.drawSprite(0,10+height,259,0,false);
			GameCanvas.drawSprite(18,10+height,261,0,false);
			
			GameCanvas.drawSprite(width,10,256,0,false);
			
			tileArea(width-32,56,33,height-46,255,g);
			
			GameCanvas.drawSprite(width,10+height,254,0,false);
		}else if(minigame==1){
			tileArea(0,10,width,GameCanvas.screenHeight-10,52,g);
		}else if(minigame==2){
			g.setColor(0x000000);
			g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		}else if(minigame==3){
			tileArea(0,10,GameCanvas.screenWidth,GameCanvas.screenHeight,573,g);
			GameCanvas.drawSprite(0,10,574,0,false);
		}else if(minigame==4){
			
			// Mode 4 uses a fixed upper band of 63 px, and that value also feeds baseY below.
			height=63;
			tileArea(0,10,width,height,253,g);
			tileArea(0,10+height,width,GameCanvas.screenHeight-height,252,g);
			
			for(int i=0;i<=width;i+=1){
				GameCanvas.drawImage(i,10+height,249,6,0);
			}
			
			for(int i=0;i<=width;i+=10){
				GameCanvas.drawImage(i,GameCanvas.screenHeight,248,36,0);
			}
			for(int i=0;i<=width;i+=8){
				GameCanvas.drawImage(i,GameCanvas.screenHeight-8,251,36,0);
			}
			
			GameCanvas.drawSprite(width>>1,10,250,0,false);
			GameCanvas.drawImage(0,10,247,20,0);
			GameCanvas.drawImage(0,10+height,246,20,0);
			GameCanvas.drawImage(width,10,247,24,2);
			GameCanvas.drawImage(width,10+height,246,24,2);
		}
		
		centerX=width>>1;
		// For levels up to 4, baseY sits 40% of the way into the lower area; a 208 px screen with
		// height 89 gives 99+4360/100 = 142.
		if(level<=4)
			baseY=10+height+40*(GameCanvas.screenHeight-(10+height))/100;
		else
			baseY=10+height+25;
		if(level>0&&level<=2)
			baseY+=3;
	}
	
	private final void drawRanking(){
		
		// animOffset moves between 0 and 1000 ms, and animating holds its direction. Each time
		// animOffset falls below 0, animStep rises to unitCount-1 (or rises by one if it is already there), and
		// stepping stops at unitCount+1.
		if(!pauseRequested&&animStep<unitCount+1){
			if(animating){
				if((animOffset+=GameCanvas.frameDelta)>1000){
					animating=false;
				}
			}
			else{
				if((animOffset-=GameCanvas.frameDelta)<0){
					animating=true;
					if(animStep<unitCount-1){
						animStep=(byte)(unitCount-1);
					}
					else
						animStep++;
				}
			}
		}
		
		
		int rowY=baseY-7;
		// No more than screenWidth/28+1 rows fit. With a width of 176 and a unitCount of 3, x starts
		// at (176-84+28)>>1 = 60, and the units 2, 1 and 0 are drawn at 60, 88 and
		// 116.
		int countX=(unitCount<GameCanvas.screenWidth/28+1?unitCount:GameCanvas.screenWidth/28+1);
		
		
		{int x=GameCanvas.screenWidth-countX*28+28>>1;
		int y=rowY;
		
		for(int i=countX-1;i>=0;i--){
			drawUnit(x,y,(byte)i);
			
			x+=28;
		}
		}
		
		int maxBarHeight=(GameCanvas.screenHeight>>2);
		int total=unitCount;
		int x=GameCanvas.screenWidth-total*9>>1;
		int y=GameCanvas.screenHeight-3-maxBarHeight-(maxBarHeight>>2);
		int barHeight=0;
		byte j=0;
		Graphics g;
		for(int i=total-1;i>=0;i--){
			j++;
			// The bar height scales scores[i] against totalScore/(total/2) and is capped at
			// maxBarHeight. With maxBarHeight 52, total 4 and totalScore 2000, a value of 500 gives
			// 500*52/1000 = 26.
			barHeight=scores[i]*maxBarHeight/(totalScore/(total>>1));
			if(barHeight>maxBarHeight) barHeight=maxBarHeight;
			
			g=GameCanvas.getScreenGraphics();
			tileArea(x,y,6,maxBarHeight+1,653,g);
			// j counts bars from the left starting at 1; bars with j up to animStep show their value
			// and bonus, and the rest rise with animOffset/1000 of maxBarHeight.
			if(j<=animStep){
				tileArea(x,y+(maxBarHeight-barHeight),6,barHeight,651,g);
				tileArea(x,y+(maxBarHeight-barHeight),6,(bonusScores[i])*maxBarHeight/(totalScore/(total>>1)),
						654,g);
			}else{
				tileArea(x,y+maxBarHeight-animOffset*maxBarHeight/1000,6,animOffset*maxBarHeight/1000,651,g);
			}
			
			// Only the rightmost bar, for index 0, gets the marker at its base.
			if(i==0) 
				GameCanvas.drawSprite(x+3,y+maxBarHeight,624,0,false);
			
			x+=9;
		}
	}
	private static boolean animating;
	private static int animOffset;
	/**
	 * Both helpers pass the shared units grid to drawUnitFrom, and this one always uses unit 0.
	 */
	private static final void drawFirstUnit(int x,int y){
		drawUnitFrom(x,y,(byte)0,units);
	}
	
	private static final void drawUnit(int x,int y,byte unit){
		drawUnitFrom(x,y,unit,units);
	}
	
}
