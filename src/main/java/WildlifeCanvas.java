import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WildlifeCanvas extends Canvas implements Runnable
{
	static short[] v4Herd_queue;
	static short[] v4Herd_parent;
	static Image v6Reptile_sheet;
	static int[][] v7Blood_events;
	static String[] v7Blood_text;
	static int v7Blood_cursor;

	// Returns the attacked cell packed as x | y<<8 | animal<<16, or -1 when the reptile does not strike.
	static int v6Reptile_tickOne( byte[] data,byte[][] grid,int width,int height,int tick,byte[][] blocked,int attack,int animal )
	{
		int x=data[9359+animal]&255, y=data[9381+animal]&255, keeperX=data[9645+animal]&255, keeperY=data[9667+animal]&255, state=data[9689+animal], target=0, score=1000;
		int guard=data[9469+animal]==125?3:4, chase=data[9469+animal]==125?5:7;
		for(int keeper=1;keeper<=100;keeper++) if(data[1919+keeper]>0)
		{
			int tx=data[keeper]&255, ty=data[101+keeper]&255, distance=Math.abs(tx-x)+Math.abs(ty-y);
			// A reptile already chasing (state 1) sees 2 cells further than its guard range, so a
			// target at the edge is not dropped and retaken. The keeper must also stay within
			// chase+1 of the lair.
			if(distance<score&&distance<=(state==1?guard+2:guard)&&Math.abs(tx-keeperX)+Math.abs(ty-keeperY)<=chase+1){score=distance;target=keeper;}
		}
		if(state==2)
		{
			target=0;
			if(x==keeperX&&y==keeperY){data[9689+animal]=0;state=0;}
		}
		// Losing the target or reaching chase cells from the lair switches to returning (state 2).
		// A returning reptile ignores keepers until it is back at the lair.
		if(state==1&&(target==0||Math.abs(x-keeperX)+Math.abs(y-keeperY)>=chase)){data[9689+animal]=2;state=2;target=0;}
		if(target>0)
		{
			data[9689+animal]=1;
			int tx=data[target]&255, ty=data[101+target]&255;
			if(Math.abs(tx-x)+Math.abs(ty-y)==1)
			{
				data[9491+animal]=(byte)(tx<x?4:0);
				// The cooldown is clamped to 8..120, with 4 added for type 125. Timer 10 selects
				// the striking frame in the draw.
				if(data[9601+animal]==0){data[9601+animal]=(byte)Math.max(8,Math.min(120,attack+(data[9469+animal]==125?4:0)));data[9711+animal]=10;return tx|(ty<<8)|(animal<<16);}
				return -1;
			}
			// Stepping only when tick modulo the period equals animal-9 puts reptiles 9 to 14 on
			// different ticks. Type 125 moves every 12 ticks, the others every 8.
			if(tick%(data[9469+animal]==125?12:8)==animal-9) v10Wild_reptileStep(data,grid,blocked,width,height,animal,tx,ty,target);
			return -1;
		}
		if(state==2){if(tick%8==animal-9) v10Wild_reptileStep(data,grid,blocked,width,height,animal,keeperX,keeperY,0);return -1;}
		if(tick%32==animal-9)
		{
			int nextX=data[9403+animal]&255, nextY=data[9425+animal]&255;
			if((x==nextX&&y==nextY)||!v6Reptile_permitted(data,blocked,animal,nextX,nextY))
			{
				// Pick a new roaming point around the lair, falling back to the lair itself.
				int seed=tick/32+animal*17;
				// Offsets run from -2 to +2. For example, seed 13 gives +1 and 0.
				nextX=keeperX+(seed%5)-2;
				nextY=keeperY+((seed/5)%5)-2;
				// A roaming point keeps 2 cells from the border and must be empty and permitted.
				if(nextX<2||nextY<2||nextX>=width-2||nextY>=height-2||grid[nextY][nextX]!=0||!v6Reptile_permitted(data,blocked,animal,nextX,nextY)){nextX=keeperX;nextY=keeperY;}
				data[9403+animal]=(byte)nextX;
				data[9425+animal]=(byte)nextY;
			}
			v10Wild_reptileStep(data,grid,blocked,width,height,animal,nextX,nextY,0);
		}
		return -1;
	}

	public static void v6Reptile_draw( Graphics g,byte[] data,int tick,int x,int y,int animal )
	{
		if(!v6Reptile_isSlot(data,animal)||data[9513+animal]<=0) return;
		try
		{
			// The sheet loads once. If loading fails, nothing is drawn and loading is retried on
			// the next call.
			if(v6Reptile_sheet==null) v6Reptile_sheet=Image.createImage("/reptiles.png");
		}
		catch(IOException bodyUnavailable){return;}
		int frame=data[9711+animal]>0?2:data[9623+animal]>0?1:0, row=data[9469+animal]==125?0:32;
		ReptileMotion.draw(g,v6Reptile_sheet,frame*48,row,48,32,data[9491+animal]==4?2:0,x-24,y-26,20,data,tick,animal);
	}

	static boolean v7Blood_animal( byte[] data,int slot )
	{
		return data!=null&&((slot>=9&&slot<=14)&&(data[9469+slot]==125||data[9469+slot]==126)||(slot>=15&&slot<=21)&&data[9469+slot]==127);
	}

	static void v7Blood_allocate()
	{
		if(v7Blood_events==null)
		{
			v7Blood_events=new int[7][48];
			v7Blood_text=new String[48];
		}
	}

	public static void v7Blood_clear()
	{
		v7Blood_cursor=0;
		if(v7Blood_events==null) return;
		// Clearing row 0 is enough, because only events with row 0 above zero are read.
		for(int event=0;event<48;event++){v7Blood_events[0][event]=0;v7Blood_text[event]=null;}
	}

	public static void v7Blood_store( byte[] data,int address,int value,int maxHealth,int tick,int cap )
	{
		int slot=address-9513;
		// Health at address is tested before the write below, so only a hit on a living animal
		// records an event. The value itself is always stored.
		if(v8Wild_active(maxHealth)&&cap>0&&slot>=9&&slot<=21&&v7Blood_animal(data,slot)&&data[address]>0)
		{
			v7Blood_allocate();
			// The cursor wraps over 48 slots, so a new event overwrites the oldest.
			int event=(v7Blood_cursor++)%48, recent=0;
			// Hits on the same animal shortly after each other are spread sideways.
			for(int other=0;other<48;other++) if(other!=event&&v7Blood_events[0][other]>0&&v7Blood_events[4][other]==slot&&tick-v7Blood_events[1][other]>=0&&tick-v7Blood_events[1][other]<8) recent++;
			v7Blood_events[0][event]=cap;
			v7Blood_events[1][event]=tick;
			v7Blood_events[2][event]=data[9359+slot]&255;
			v7Blood_events[3][event]=data[9381+slot]&255;
			v7Blood_events[4][event]=slot;
			// Offsets 0 to 4 become 0, -22, +22, -44 and +44 pixels when drawn. A fourth hit
			// within 8 ticks has recent 3, so it shifts 44 pixels left and 9 pixels up.
			v7Blood_events[5][event]=recent%5;
			v7Blood_events[6][event]=data[9469+slot];
			v7Blood_text[event]=new StringBuffer("-").append(cap).toString();
		}
		data[address]=(byte)value;
	}

	static boolean v7Blood_visible( int[][][] visibility,int x,int y )
	{
		// Both bitsets must have bit x&31 set in word x>>5 of row y. For example, x=37 reads word
		// 1, bit 5.
		return visibility!=null&&x>=0&&y>=0&&(x>>5)<visibility[1].length&&y<visibility[1][x>>5].length&&(visibility[0][x>>5][y]&(1<<(x&31)))!=0&&(visibility[1][x>>5][y]&(1<<(x&31)))!=0;
	}

	public static void v7Blood_draw( Graphics g,int tick,int cameraX,int cameraY,int offsetX,int originY,int visibleHeight,int[][][] visibility,boolean outside )
	{
		if(v7Blood_events==null) return;
		int clipLeft=g.getClipX(), clipTop=g.getClipY(), clipWidth=g.getClipWidth(), clipHeight=g.getClipHeight(), colour=g.getColor();
		Font previous=g.getFont();
		try
		{
			g.clipRect(offsetX,originY,V4Screen.width(),visibleHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
			for(int event=0;event<48;event++) if(v7Blood_events[0][event]>0)
			{
				int age=tick-v7Blood_events[1][event];
				// Events last 32 ticks and expire here even when not visible. A non-zero row 0
				// marks a live slot.
				if(age<0||age>=32){v7Blood_events[0][event]=0;v7Blood_text[event]=null;continue;}
				int tileX=v7Blood_events[2][event], tileY=v7Blood_events[3][event];
				if(!outside&&!v7Blood_visible(visibility,tileX,tileY)) continue;
				int slot=v7Blood_events[4][event], offset=v7Blood_events[5][event];
				int x=offsetX+(tileX-cameraX)*22+11+(offset==1?-22:offset==2?22:offset==3?-44:offset==4?44:0);
				// The text rises half a pixel per tick, reaching 15 pixels at age 31. Its height
				// above the tile depends on the animal type.
				int y=originY+(tileY-cameraY)*16+16-(v7Blood_events[6][event]==127?34:v7Blood_events[6][event]==125?27:22)-12-age/2-offset*3;
				if(x<offsetX-20||x>=offsetX+340||y+14<originY||y>=originY+visibleHeight) continue;
				int textX=x-g.getFont().stringWidth(v7Blood_text[event])/2;
				g.setColor(0x000000);
				// Four black copies one pixel off each side outline the white text.
				g.drawString(v7Blood_text[event],textX-1,y,20);
				g.drawString(v7Blood_text[event],textX+1,y,20);
				g.drawString(v7Blood_text[event],textX,y-1,20);
				g.drawString(v7Blood_text[event],textX,y+1,20);
				g.setColor(0xffffff);
				g.drawString(v7Blood_text[event],textX,y,20);
			}
		}
		finally{g.setClip(clipLeft,clipTop,clipWidth,clipHeight);g.setFont(previous);g.setColor(colour);}
	}

	public static void v4Herd_init( byte[] data,byte[][] grid,int width,int height,byte[][] blocked )
	{
	}

	// Breadth-first search towards the target; moves the elephant one cell and returns that cell's index, or -1.
	static int v4Herd_move( byte[] data,byte[][] grid,int width,int height,int elephant,int targetX,int targetY,int targetSlot )
	{
		int startX=data[9359+elephant]&255, startY=data[9381+elephant]&255, cells=width*height;
		v4Herd_buffers(cells);
		for(int i=0;i<cells;i++) v4Herd_parent[i]=-1;
		int start=startY*width+startX, head=0, tail=1;
		int found=-1;
		// Parent is -1 until a cell is visited. The start points to itself, which ends the
		// walk-back. Indices are stored as short, so width*height must stay below 32768.
		v4Herd_parent[start]=(short)start;
		v4Herd_queue[head]=(short)start;
		while(head<tail)
		{
			int current=v4Herd_queue[head++];
			int x=current%width, y=current/width;
			boolean goal=targetSlot!=0?v4Herd_near(grid,x,y,targetSlot,width,height)>=0:x==targetX&&y==targetY;
			if(goal){found=current;break;}
			for(int dir=0;dir<4;dir++)
			{
				int nx=x+(dir==0?1:dir==1?-1:0), ny=y+(dir==2?1:dir==3?-1:0);
				// The outer ring of cells is never entered.
				if(nx<1||ny<1||nx>=width-1||ny>=height-1) continue;
				int index=ny*width+nx;
				if(v4Herd_parent[index]>=0||grid[ny][nx]!=0) continue;
				// Unless raiding (state 1) or retreating (state 4), the search stays within 12
				// cells of the keeper point.
				if(data[9689+elephant]!=1&&data[9689+elephant]!=4&&Math.abs(nx-(data[9645+elephant]&255))+Math.abs(ny-(data[9667+elephant]&255))>12) continue;
				v4Herd_parent[index]=(short)current;
				v4Herd_queue[tail++]=(short)index;
			}
		}
		// found==start means the goal is already reached, so nothing moves.
		if(found<0||found==start) return -1;
		while(v4Herd_parent[found]!=start) found=v4Herd_parent[found];
		int nextX=found%width, nextY=found/width;
		// Only this elephant's own mark is cleared from the cell it leaves.
		if(grid[startY][startX]==101+elephant) grid[startY][startX]=0;
		grid[nextY][nextX]=(byte)(101+elephant);
		data[9359+elephant]=(byte)nextX; data[9381+elephant]=(byte)nextY;
		// Facing changes only on horizontal steps.
		if(nextX!=startX) data[9491+elephant]=(byte)(nextX<startX?4:0);
		return found;
	}

	// Returns the attacked cell packed as x | y<<8 | elephant<<16, or -1 when no elephant strikes this tick.
	public static int v4Herd_tickNative( byte[] data,byte[][] grid,int width,int height,int tick,byte[][] blocked,int attack )
	{
		if(data[9473]!=127) return -1;
		int alive=v4Herd_alive(data), hostiles=0, armed=0;
		for(int ranger=15;ranger<=21;ranger++) if(data[9513+ranger]>0)
		{
			if(data[9689+ranger]==1) hostiles++;
			if(data[9689+ranger]==1||data[9689+ranger]==4) armed++;
		}
		int spawnAt=v4Herd_number(data,9451,9495,9539,9561), raidAt=v4Herd_number(data,9583,9605,9627,9649);
		if(armed==0)
		{
			data[9671]=0;
			// If spawning the raid fails, it is retried 120 ticks later.
			if(spawnAt>0&&tick>=spawnAt&&!v4Herd_spawnRaid(data,grid,blocked,width,height,tick)) v4Herd_number(data,9451,9495,9539,9561,tick+120);
		}
		if(alive==0) return -1;
		for(int ranger=15;ranger<=21;ranger++)
		{
			if(data[9601+ranger]>0) data[9601+ranger]--;
			if(data[9711+ranger]>0) data[9711+ranger]--;
		}
		// Every elephant's timers tick down each tick, but only one elephant acts, in turn by
		// tick%7.
		int elephant=15+(tick%7);
		if(data[9513+elephant]<=0) return -1;
		int x=data[9359+elephant]&255, y=data[9381+elephant]&255, state=data[9689+elephant];
		// A raider retreats after 2400 ticks, or after 600 once twice the hostile count is at most
		// data[9715].
		if(state==1&&(tick-raidAt>=2400||(tick-raidAt>=600&&hostiles*2<=data[9715]))){data[9689+elephant]=4;state=4;}
		if(state==4)
		{
			int keeperX=data[9645+elephant]&255, keeperY=data[9667+elephant]&255;
			// The retreat ends next to the keeper point, or 3000 ticks after the raid.
			if(Math.abs(keeperX-x)+Math.abs(keeperY-y)>1&&tick-raidAt<3000){v10Wild_elephantMove(data,grid,width,height,elephant,keeperX,keeperY,0,blocked);return -1;}
			v4Herd_clear(data,grid,elephant);
			return -1;
		}
		if(state==0||state==2||state==3)
		{
			int target=0, score=100000, home=data[9645+elephant]&255, homeY=data[9667+elephant]&255;
			for(int slot=1;slot<=100;slot++) if(data[1919+slot]>0)
			{
				int tx=data[slot]&255, ty=data[101+slot]&255;
				// Slots whose recorded position is out of bounds or not marked in the grid are
				// skipped.
				if(tx>=width||ty>=height||grid[ty][tx]!=slot) continue;
				int distance=Math.abs(tx-x)+Math.abs(ty-y), roam=Math.abs(tx-home)+Math.abs(ty-homeY);
				boolean adjacent=Math.max(Math.abs(tx-x),Math.abs(ty-y))<=1;
				// Adjacent targets ignore the roam limit and score distance-10. A diagonal
				// neighbour scores -8, which beats 2 for a target two cells straight ahead.
				if(distance<=6&&(roam<=13||adjacent)&&(adjacent?distance-10:distance)<score){score=adjacent?distance-10:distance;target=slot;}
			}
			int homeDistance=Math.abs(home-x)+Math.abs(homeY-y);
			boolean threatened=target>0&&Math.max(Math.abs((data[target]&255)-x),Math.abs((data[101+target]&255)-y))<=1;
			if(state==3&&(target==0||(homeDistance>12&&!threatened))){data[9689+elephant]=2;state=2;target=0;}
			if((state==0||state==2)&&target>0&&(homeDistance<=12||threatened)){data[9689+elephant]=3;state=3;}
			if(state==2){if(homeDistance>1){v10Wild_elephantMove(data,grid,width,height,elephant,home,homeY,0,blocked);return -1;}data[9689+elephant]=0;state=0;v4Herd_chooseRoam(data,grid,blocked,width,height,elephant);}
			if(state==3&&target>0)
			{
				int targetX=data[target]&255, targetY=data[101+target]&255;
				if(Math.max(Math.abs(targetX-x),Math.abs(targetY-y))<=1)
				{
					if(data[9601+elephant]>0) return -1;
					data[9601+elephant]=(byte)Math.max(7,Math.min(120,attack));
					data[9711+elephant]=7;
					data[9491+elephant]=(byte)(targetX<x?4:0);
					return targetX|(targetY<<8)|(elephant<<16);
				}
				v10Wild_elephantMove(data,grid,width,height,elephant,targetX,targetY,target,blocked);
				return -1;
			}
			if(state==0)
			{
				int roamX=data[9403+elephant]&255, roamY=data[9425+elephant]&255;
				if(Math.abs(roamX-x)+Math.abs(roamY-y)<=1) v4Herd_chooseRoam(data,grid,blocked,width,height,elephant);
				v10Wild_elephantMove(data,grid,width,height,elephant,data[9403+elephant]&255,data[9425+elephant]&255,0,blocked);
				return -1;
			}
		}
		int game=0, link=(data[9447+elephant]&255)-19;
		if(link>=1&&link<=100&&data[1919+link]>0&&Math.abs((data[link]&255)-x)+Math.abs((data[101+link]&255)-y)<=6) game=link;
		if(game==0)
		{
			int house=v4Herd_house(data,x,y);
			game=house>0?-house:v4Herd_human(data,x,y);
		}
		if(game==0) return -1;
		int target=v4Herd_near(grid,x,y,game,width,height);
		// The fallback takes any living slot in the eight surrounding cells, and the last one
		// scanned wins.
		if(target<0) for(int ty=Math.max(1,y-1);ty<=Math.min(height-2,y+1);ty++) for(int tx=Math.max(1,x-1);tx<=Math.min(width-2,x+1);tx++)
			if(grid[ty][tx]>=1&&grid[ty][tx]<=100&&data[1919+grid[ty][tx]]>0){game=grid[ty][tx];target=tx|(ty<<8);}
		// A negative game is a house, whose position is read at 8383-game and 8444-game.
		if(target<0){v10Wild_elephantMove(data,grid,width,height,elephant,game<0?data[8383-game]&255:data[game]&255,game<0?data[8444-game]&255:data[101+game]&255,game,blocked);return -1;}
		if(data[9601+elephant]>0) return -1;
		data[9601+elephant]=(byte)Math.max(7,Math.min(120,attack));
		data[9711+elephant]=7;
		data[9491+elephant]=(byte)((target&255)<x?4:0);
		return target|(elephant<<16);
	}

	public static int v9Release_key( int key )
	{
		switch(key)
		{
			case 35: return 106;
			case 42: return 117;
			case 48: return 109;
			case 49: return 114;
			case 55: return 118;
			case 57: return 110;
			default: return key;
		}
	}

	public static boolean v9Release_wildlifeStep( byte[] data,byte[] tables,short[] shared,byte[][] blocked,int slot )
	{
		// The x step is at base+face and the y step 8 further on. Only the bounds of blocked are
		// checked.
		int face=data[9491+slot], base=shared[1];
		int firstIndex=base+face, secondIndex=base+8+face;
		if(firstIndex<0||secondIndex<0||secondIndex>=tables.length) return false;
		int nextX=(data[9359+slot]&255)+tables[firstIndex], nextY=(data[9381+slot]&255)+tables[secondIndex];
		return nextY>=0&&nextY<blocked.length&&nextX>=0&&nextX<blocked[nextY].length;
	}

	public static int v10Wild_elephantMove( byte[] data,byte[][] grid,int width,int height,int elephant,int targetX,int targetY,int targetSlot,byte[][] blocked )
	{
		int result=v4Herd_move(data,grid,width,height,elephant,targetX,targetY,targetSlot);
		if(result<0&&data[9689+elephant]==0) v4Herd_chooseRoam(data,grid,blocked,width,height,elephant);
		return result;
	}

	public static boolean v10Wild_reptileStep( byte[] data,byte[][] grid,byte[][] blocked,int width,int height,int reptile,int targetX,int targetY,int targetSlot )
	{
		boolean stepped=v6Reptile_step(data,grid,blocked,width,height,reptile,targetX,targetY,targetSlot);
		if(!stepped&&data[9689+reptile]==0)
		{
			// A blocked roaming reptile stays where it is.
			data[9403+reptile]=data[9359+reptile];
			data[9425+reptile]=data[9381+reptile];
		}
		return stepped;
	}
}
