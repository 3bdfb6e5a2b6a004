import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * A fixed pool of short-lived particles for the minigame effects. Each particle flies from its
 * spawn point at its own velocity (plus the effect's constant acceleration) until its lifetime runs
 * out. Sprite effects step through their frame ids as a particle ages (Commander.drawFrame); text
 * effects draw the text that was set when the particle was spawned (Commander.drawString).
 * update() advances the particles by Commander.frameTime, draw() paints them, and startTime is -1
 * while no particle is alive. Angles are degrees: 0 points down the screen, 90 right, 180 up.
 */
public final class Effect {

  public String text;       // text the next spawned text particles show
  public int startTime=-1;  // effect clock (ms) when the live particles began; -1 = none alive

  private final int offsetX;    // added to every spawn point
  private final int offsetY;
  private final int accelX;     // px/s^2 on every particle
  private final int accelY;
  private final int loops;      // times a sprite particle plays its frame ids over its life
  private final boolean isText; // kind 1 = text particles, 0 = sprite particles
  private final int[] frameIds;

  private final int[] posX;     // 1/256 px
  private final int[] posY;
  private final int[] velX;     // 1/256 px per second
  private final int[] velY;
  private final int[] age;      // ms
  private final int[] life;     // ms, 0 = free slot
  private final String[] texts;
  private int alive;
  private int clock;

  private static final Random rnd=new Random();
  // sin of 0, 5, ... 90 degrees, 256 = 1
  private static final short[] SIN={ 0,22,44,66,88,108,128,147,165,181,196,210,222,232,241,247,252,255,256 };

  public Effect(int capacity,int offsetX,int offsetY,int accelX,int accelY,int loops,int kind,int[] frameIds) {
    this.offsetX=offsetX;
    this.offsetY=offsetY;
    this.accelX=accelX;
    this.accelY=accelY;
    this.loops=(loops<1)?1:loops;
    this.isText=(kind==1);
    this.frameIds=frameIds;
    posX=new int[capacity];
    posY=new int[capacity];
    velX=new int[capacity];
    velY=new int[capacity];
    age=new int[capacity];
    life=new int[capacity];
    texts=new String[capacity];
  }

  /** count particles at (x,y) in every direction. */
  public void spawn(int count,int x,int y,int speed,int speedVar,int lifeTime,int lifeVar) {
    spawnArc(count,x,y,speed,speedVar,0,360,lifeTime,lifeVar);
  }

  /** count particles at (x,y) heading within spread degrees around angle. */
  public void spawnArc(int count,int x,int y,int speed,int speedVar,int angle,int spread,int lifeTime,int lifeVar) {
    for(int i=0; i<count; i++) {
      if(!add(x,y,vary(speed,speedVar),angle+random(spread+1)-(spread>>1),vary(lifeTime,lifeVar))) return;
    }
  }

  /** count particles spread over a w*h box centred on (x,y), all at the same speed. */
  public void spawnArea(int count,int x,int y,int w,int h,int speed,int angle,int spread,int lifeTime,int lifeVar) {
    for(int i=0; i<count; i++) {
      int px=x-(w>>1)+random(w);
      int py=y-(h>>1)+random(h);
      if(!add(px,py,speed,angle+random(spread+1)-(spread>>1),vary(lifeTime,lifeVar))) return;
    }
  }

  /** Ages and moves the live particles by one frame; frees the expired ones. */
  public void update() {
    if(alive==0) return;
    int dt=Commander.frameTime;
    clock+=dt;
    for(int i=0; i<life.length; i++) {
      if(life[i]==0) continue;
      age[i]+=dt;
      if(age[i]>=life[i]) {
        life[i]=0;
        texts[i]=null;
        alive--;
        continue;
      }
      velX[i]+=(accelX<<8)*dt/1000;
      velY[i]+=(accelY<<8)*dt/1000;
      posX[i]+=velX[i]*dt/1000;
      posY[i]+=velY[i]*dt/1000;
    }
    if(alive==0) startTime=-1;
  }

  /** Draws the live particles: sprites at their hotspot, texts centred above their point. */
  public void draw() {
    if(alive==0) return;
    if(isText) {
      int savedFont=Commander.getFont();
      Commander.setFont(83,1);
      Commander.setTextColor(0,0xFFFFFF);
      Commander.setTextColor(1,0x000000);
      for(int i=0; i<life.length; i++) {
        if(life[i]==0 || texts[i]==null) continue;
        Commander.drawString(texts[i],0,texts[i].length(),posX[i]>>8,posY[i]>>8,Graphics.HCENTER|Graphics.BOTTOM);
      }
      Commander.setFont(savedFont,1);
      return;
    }
    if(frameIds==null || frameIds.length==0) return;
    int n=frameIds.length;
    for(int i=0; i<life.length; i++) {
      if(life[i]==0) continue;
      Commander.drawFrame(posX[i]>>8,posY[i]>>8,frameIds[(age[i]*loops*n/life[i])%n],0,false);
    }
  }

  /** Removes every particle. */
  public void reset() {
    for(int i=0; i<life.length; i++) {
      life[i]=0;
      texts[i]=null;
    }
    alive=0;
    clock=0;
    startTime=-1;
  }

  // Takes a free slot; false when the pool is full.
  private boolean add(int x,int y,int speed,int angle,int lifeTime) {
    for(int i=0; i<life.length; i++) {
      if(life[i]!=0) continue;
      if(alive==0) startTime=clock;
      alive++;
      posX[i]=(x+offsetX)<<8;
      posY[i]=(y+offsetY)<<8;
      velX[i]=speed*sin(angle);
      velY[i]=speed*sin(angle+90);
      age[i]=0;
      life[i]=(lifeTime<1)?1:lifeTime;
      texts[i]=text;
      return true;
    }
    return false;
  }

  private static int sin(int deg) {
    deg%=360;
    if(deg<0) deg+=360;
    if(deg<=90) return SIN[(deg+2)/5];
    if(deg<=180) return SIN[(180-deg+2)/5];
    if(deg<=270) return -SIN[(deg-180+2)/5];
    return -SIN[(360-deg+2)/5];
  }

  private static int vary(int value,int var) {
    return value+random((var<<1)+1)-var;
  }

  private static int random(int n) {
    return (n>0)?rnd.nextInt(n):0;
  }
}
