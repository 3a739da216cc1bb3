/*
 * Places and runs one limited resource cache on maps whose stage is 12 through 16. It also makes
 * unarmed units refuse to fight three guarding factions and draws the matching on-screen text.
 * newMap or loaded first clears and binds the shared static map references, then create picks a
 * site, claims a slot in the world array and pulls up to three guards next to it. During play,
 * beforeResources, resourceStore and guardLeash read and write those same world slots, and sync
 * copies the remaining amount back into this class. save writes a second record tied by hash to
 * the first record, so the first record must already hold the current world.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class V2Runtime {
    /**
     * stage and slot stay -1 while no map is bound or no cache slot is claimed; remaining mirrors
     * the cache's amount byte in the world array.
     */
    static int stage=-1,width,height,slot=-1,siteX,siteY,kind,remaining;
    static byte[] world; static byte[][] cells,terrain;
    /**
     * Unit index of the guard for faction 125+i, or -1 when no guard was placed.
     */
    static final int[] guards={-1,-1,-1};
    /**
     * plan holds three bytes per stage (kind, x, y) at offset (stage-12)*3; it stays null when the
     * resource is absent or invalid.
     */
    static byte[] plan; static boolean intro,finished;
    static String notice,cacheLabel; static String[] noticeLines,introLines;
    static int noticeUntil;
    static final int[] warned=new int[101]; // frame of the last refusal notice per unit
    /**
     * 1 created, 2 created on load, 3 restored from a save, -1 no site, -2 no free slot, -3 save
     * failed, -4 load failed, 0 after clear.
     */
    static Font font; static int metadataStatus;
    static final String[] TITLES={"Thung Lũng Cạn","Rừng Đói","Đèo Xương Trắng","Đầm Lầy Chia Cắt","Vùng Đất Tranh Chấp"};
    static final String[] INTRO={
"Thung lũng khô cằn vẫn giấu những món quà cho kẻ gan lì. Hãy đi khám phá, nhưng nhớ mang vũ khí — voi ở đây chẳng thích khách lạ!",
"Rừng rậm che kín cả đường đi lẫn hiểm nguy. Muốn bộ lạc no bụng, hãy tìm những khoảng đất chưa ai đặt chân tới… và coi chừng trăn!",
"Những bộ xương trắng nằm im giữa đá, nhưng thú dữ thì không. Hãy dẫn một nhóm chiến binh vượt đèo; đừng để bộ lạc góp thêm xương!",
"Đường đất quanh co giữa những vùng nước chia cắt. Chiến lợi phẩm chờ người biết tìm đường, còn cá sấu chờ người đi một mình!",
"Hai bộ lạc cùng nhòm ngó vùng đất này. Hãy giữ làng, chuẩn bị vũ khí và khám phá trước đối thủ — món ngon chẳng chờ người chậm chân!"};
    static final String[] WARN={
"Bạn đùa à? Tôi đi đánh trăn hay đi làm bữa tối cho nó?",
"Không có vũ khí mà đánh cá sấu? Tôi chưa muốn thử hàm răng đó!",
"Bạn đùa à? Tay không thì voi giẫm tôi thành bánh mất!"};
    /**
     * warned starts at -1000 so that each unit's first refusal passes warn's 80-frame throttle;
     * plan is kept because it is loaded once.
     */
    public static void clear(){stage=-1;world=null;cells=null;terrain=null;slot=-1;remaining=0;intro=finished=false;notice=cacheLabel=null;noticeLines=introLines=null;metadataStatus=0;int i;for(i=0;i<3;i++)guards[i]=-1;for(i=0;i<101;i++)warned[i]=-1000;RewardCycles.clear();}
    /**
     * Five stages, matching the five entries of TITLES and INTRO.
     */
    static boolean active(int stage){return stage>=12&&stage<=16;}
    static void bind(int s,int w,int h,byte[]wld,byte[][]c,byte[][]t){stage=s;width=w;height=h;world=wld;cells=c;terrain=t;}
    /**
     * A wrong leading magic value or a short read leaves plan null, so the next call tries again
     * and callers fall back to built-in defaults.
     */
    static void loadPlan(){if(plan!=null)return;InputStream stream=null;try{stream=new V2Runtime().getClass().getResourceAsStream("/v2-plan");if(stream==null)return;DataInputStream in=new DataInputStream(stream);if(in.readInt()!=0x56325031)return;byte[] bs=new byte[15];in.readFully(bs);plan=bs;}catch(Exception e){}finally{if(stream!=null)try{stream.close();}catch(Exception e){}}}
    static boolean water(int tile){return tile>=6&&tile<=8||tile>=25&&tile<=40||tile==179;}
    /**
     * A non-water tile with water within two tiles on both axes; neighbours outside the map are
     * skipped.
     */
    static boolean bank(int x,int y){if(water(terrain[y][x]&0xff))return false;for(int dy=-2;dy<=2;dy++)for(int dx=-2;dx<=2;dx++){int nx=x+dx,ny=y+dy;if(nx>=0&&ny>=0&&nx<width&&ny<height&&water(terrain[ny][nx]&0xff))return true;}return false;}
    /**
     * Needs a three-tile margin, an empty cell and a terrain value of at most 5.
     */
    static boolean free(int x,int y){return x>=3&&y>=3&&x<width-3&&y<height-3&&cells[y][x]==0&&(terrain[y][x]&0xff)<=5;}
    // breadth-first step counts from the start tile; -1 where unreachable
    static int[] distances(){
        // Breadth-first queue of tile indices; tail only grows, so each tile is queued at most
        // once.
        int[] d=new int[width*height];short[] q=new short[d.length];int head=0,tail=1;
        for(int i=0;i<d.length;i++)d[i]=-1;int start=(world[1]&255)+(world[102]&255)*width;q[0]=(short)start;d[start]=0;
        // The two-tile border is never entered, and a cell with a negative value blocks movement,
        // which includes the cache marker and the temporary -126.
        while(head<tail){int cur=q[head++],x=cur%width,y=cur/width;for(int dir=0;dir<4;dir++){int nx=x+(dir==0?1:dir==1?-1:0),ny=y+(dir==2?1:dir==3?-1:0);if(nx<2||ny<2||nx>=width-2||ny>=height-2)continue;int idx=nx+ny*width;if(d[idx]<0&&cells[ny][nx]>=0){d[idx]=d[cur]+1;q[tail++]=(short)idx;}}}
        return d;
    }
    /**
     * Of the 25 tiles within Manhattan distance 3, at least 16 must be free and at least 2 besides
     * the centre must also be bank tiles.
     */
    static boolean area(int x,int y){if(!free(x,y)||!bank(x,y))return false;int freeTiles=0,bankTiles=0;for(int dy=-3;dy<=3;dy++)for(int dx=-3;dx<=3;dx++)if(Math.abs(dx)+Math.abs(dy)<=3&&free(x+dx,y+dy)){freeTiles++;if((dx!=0||dy!=0)&&bank(x+dx,y+dy))bankTiles++;}return freeTiles>=16&&bankTiles>=2;}
    // true if blocking (x,y) cuts none of its reachable neighbours off
    static boolean connectedWithoutCache(int x,int y,int[] before){
        // The candidate is free, so it held 0 and restoring 0 is exact; -126 is negative, so the
        // search treats it as a wall.
        cells[y][x]=(byte)-126;int[] after=distances();cells[y][x]=0;
        for(int dir=0;dir<4;dir++){int nx=x+(dir==0?1:dir==1?-1:0),ny=y+(dir==2?1:dir==3?-1:0),idx=nx+ny*width;if(before[idx]>=0&&after[idx]<0)return false;}
        return true;
    }
    static int chooseSite(){
        // (bx,by) is the search start and (ax,ay) a second point read from world[51] and
        // world[152].
        int[] dist=distances();int bx=world[1]&255,by=world[102]&255,ax=world[51]&255,ay=world[152]&255;int best=-1,score=-99999;loadPlan();int planX=-1,planY=-1;
        if(plan!=null){planX=plan[(stage-12)*3+1]&255;planY=plan[(stage-12)*3+2]&255;}
        for(int y=4;y<height-4;y++)for(int x=4;x<width-4;x++){
            int idx=x+y*width,db=Math.abs(x-bx)+Math.abs(y-by),da=Math.abs(x-ax)+Math.abs(y-ay);
            // The tile must be 40 to 70 steps away by path, at least 35 tiles from the start in a
            // straight line and at least 20 from the second point.
            if(dist[idx]<40||dist[idx]>70||db<35||da<20||!area(x,y))continue;
            // With a plan, the eligible tile nearest the planned spot wins: 3 tiles off scores
            // 9700. Without one, path 50, db 40 and da 30 give 200+40-10=230.
            int tileScore=planX>=0?10000-100*(Math.abs(x-planX)+Math.abs(y-planY)):dist[idx]*4+db-da/3;
            // The costly connectivity search runs only for a new best score; equal scores keep the
            // earlier tile in row order.
            if(tileScore>score&&connectedWithoutCache(x,y,dist)){score=tileScore;best=idx;}
        }
        return best;
    }
    /**
     * Only the guard of faction 126 also needs a bank tile.
     */
    static boolean guardPosition(int x,int y,int faction){return free(x,y)&&(faction!=126||bank(x,y));}
    static void create(){
        // Without a plan the kind is 6 on stages 13 and 15 and 7 otherwise.
        if(!active(stage)||world==null)return;loadPlan();kind=plan==null?(stage==13||stage==15?6:7):(plan[(stage-12)*3]&255);int chosen=chooseSite();if(chosen<0){metadataStatus=-1;return;}
        // The first slot of 50 whose kind byte is 0 is claimed.
        siteX=chosen%width;siteY=chosen/width;for(int s=0;s<50;s++)if(world[9833+s]==0){slot=s;break;}if(slot<0){metadataStatus=-2;return;}
        // The cell marker is -61-slot, so slot 0 gives -61 and slot 49 gives -110; being negative,
        // it blocks later path searches.
        world[9833+slot]=(byte)kind;world[9733+slot]=(byte)siteX;world[9783+slot]=(byte)siteY;world[9883+slot]=100;world[9933+slot]=0;cells[siteY][siteX]=(byte)(-61-slot);remaining=100;updateLabel();
        // For each faction, the nearest positive-9513 unit among 9 to 21 whose 9689 state is 0, 2
        // or 3 is chosen.
        for(int rel=0;rel<3;rel++){int fac=125+rel,unit=-1,best=99999;for(int u=9;u<22;u++)if((world[9469+u]&255)==fac&&world[9513+u]>0&&(world[9689+u]==0||world[9689+u]==2||world[9689+u]==3)){int d=Math.abs((world[9359+u]&255)-siteX)+Math.abs((world[9381+u]&255)-siteY);if(d<best){unit=u;best=d;}}
            // Ring tiles at distance 2 or 3 are tried, with preferred offsets (-2,-1), (2,-1) and
            // (2,2). Offset distance is at most 6 and d*10 adds 10 per ring, so any usable
            // distance-2 tile beats every distance-3 tile.
            if(unit<0)continue;int tx=-1,ty=-1;best=99999;for(int y=siteY-3;y<=siteY+3;y++)for(int x=siteX-3;x<=siteX+3;x++){int d=Math.abs(x-siteX)+Math.abs(y-siteY);if(d<2||d>3||!guardPosition(x,y,fac))continue;int tileScore=d*10+Math.abs(x-(siteX+(rel==0?-2:2)))+Math.abs(y-(siteY+(rel==2?2:-1)));if(tileScore<best){best=tileScore;tx=x;ty=y;}}
            // The tile is copied into three x and three y fields so the unit stands, aims and has
            // its home there, then four state bytes are cleared.
            if(tx<0)continue;int ox=world[9359+unit]&255,oy=world[9381+unit]&255;if(cells[oy][ox]==101+unit)cells[oy][ox]=0;world[9359+unit]=world[9403+unit]=world[9645+unit]=(byte)tx;world[9381+unit]=world[9425+unit]=world[9667+unit]=(byte)ty;world[9689+unit]=world[9601+unit]=world[9711+unit]=world[9623+unit]=0;cells[ty][tx]=(byte)(101+unit);guards[rel]=unit;
        }
        metadataStatus=1;
    }
    /**
     * clear must run before bind so that the reset does not touch the new references.
     */
    public static void newMap(int s,int w,int h,byte[]wld,byte[][]c,byte[][]t){clear();bind(s,w,h,wld,c,t);if(active(s))create();RewardCycles.fresh();}
    /**
     * True only while the same world array still holds this cache's position and kind in the
     * claimed slot.
     */
    static boolean matches(byte[] wld){return !finished&&slot>=0&&wld==world&&(wld[9733+slot]&255)==siteX&&(wld[9783+slot]&255)==siteY&&wld[9833+slot]==kind;}
    static void updateLabel(){cacheLabel=remaining>0?remaining+(kind==7?" xương":" thực"):null;RewardCycles.label();}
    static void sync(){byte[] wld=world;if(matches(wld)){int amount=wld[9883+slot]&255;if(amount!=remaining){remaining=amount;updateLabel();}}}
    /**
     * A depleted kind-6 cache has its slot kind rewritten to 7 before finishing;
     * RewardCycles.depleted runs on every path.
     */
    public static void beforeResources(byte[] wld){if(!active(stage)||wld!=world||finished){RewardCycles.depleted();return;}sync();if(remaining==0&&slot>=0){if(kind==6&&matches(wld))wld[9833+slot]=7;finished=true;}RewardCycles.depleted();}
    public static void guardLeash(byte[] wld){
        if(wld!=world||finished||remaining<=0)return;
        // The check skips guards outside units 9 to 21, with no positive 9513 value, of another
        // faction or with a nonzero 9689 state.
        for(int rel=0;rel<3;rel++){int guard=guards[rel];if(guard<9||guard>=22||wld[9513+guard]<=0||(wld[9469+guard]&255)!=125+rel||wld[9689+guard]!=0)continue;
            int homeX=wld[9645+guard]&255,homeY=wld[9667+guard]&255;if(Math.abs(homeX-siteX)+Math.abs(homeY-siteY)>3)continue;
            // A guard whose home is within 3 tiles of the site but whose target drifts farther
            // away is sent back home.
            int tx=wld[9403+guard]&255,ty=wld[9425+guard]&255;if(Math.abs(tx-siteX)+Math.abs(ty-siteY)>3){wld[9403+guard]=(byte)homeX;wld[9425+guard]=(byte)homeY;}
        }
    }
    /**
     * Writes to this cache's amount byte are dropped while matches holds; every other offset is
     * written through.
     */
    public static void resourceStore(byte[] wld,int off,int value){if(off!=9883+slot||!matches(wld))wld[off]=(byte)value;}
    // 64-bit FNV-1a
    static long hash(byte[] a){long h=0xcbf29ce484222325L;for(int i=0;i<a.length;i++)h=(h^(a[i]&255))*1099511628211L;return h;}
    /**
     * Record 2 holds the magic value, the hash of record 1, stage, slot, site, kind, remaining and
     * three guard bytes. Any exception sets status -3 and reports failure through
     * RewardCycles.save(false, ...).
     */
    public static boolean save(String base,int i){if(i<=0||!active(stage))return RewardCycles.save(true,base,i);RecordStore store=null;try{sync();store=RecordStore.openRecordStore(base+i,false);ByteArrayOutputStream b=new ByteArrayOutputStream();DataOutputStream d=new DataOutputStream(b);d.writeInt(0x56324D31);d.writeLong(hash(store.getRecord(1)));d.writeByte(stage);d.writeByte(slot);d.writeByte(siteX);d.writeByte(siteY);d.writeByte(kind);d.writeByte(remaining);for(int g=0;g<3;g++)d.writeByte(guards[g]);d.flush();byte[] a=b.toByteArray();if(store.getNumRecords()>1)store.setRecord(2,a,0,a.length);else store.addRecord(a,0,a.length);return RewardCycles.save(true,base,i);}catch(Exception e){metadataStatus=-3;}finally{if(store!=null)try{store.closeRecordStore();}catch(Exception e){}}return RewardCycles.save(false,base,i);}
    /**
     * A save with only one record gets a freshly created cache (status 2, or create's failure
     * status when none can be made). Any mismatch, bad bound or missing cache leaves no cache and
     * sets status -4.
     */
    public static void loaded(String base,int i,int s,int w,int h,byte[]wld,byte[][]c,byte[][]t){clear();bind(s,w,h,wld,c,t);if(i<=0||!active(s)){RewardCycles.loaded(base,i);return;}RecordStore store=null;try{store=RecordStore.openRecordStore(base+i,false);if(store.getNumRecords()<2){create();if(metadataStatus>0)metadataStatus=2;}else{DataInputStream d=new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));if(d.readInt()!=0x56324D31||d.readLong()!=hash(store.getRecord(1))||d.readUnsignedByte()!=s)throw new IOException("V2 save metadata");slot=d.readByte();siteX=d.readUnsignedByte();siteY=d.readUnsignedByte();kind=d.readUnsignedByte();remaining=d.readUnsignedByte();for(int g=0;g<3;g++)guards[g]=d.readByte();if(slot<0||slot>=50||siteX>=w||siteY>=h||(kind!=6&&kind!=7)||remaining>100)throw new IOException("V2 save bounds");if(remaining>0&&!matches(wld))throw new IOException("V2 cache missing");if(remaining==0&&kind==6&&matches(wld)&&wld[9883+slot]==0)wld[9833+slot]=7;finished=remaining==0;updateLabel();metadataStatus=3;}}catch(Exception e){slot=-1;remaining=0;metadataStatus=-4;}finally{if(store!=null)try{store.closeRecordStore();}catch(Exception e){}}RewardCycles.loaded(base,i);}
    /**
     * Units 9 to 21 whose faction byte is 125, 126 or 127.
     */
    public static boolean custom(byte[] wld,int animal){return wld!=null&&animal>=9&&animal<22&&(wld[9469+animal]&255)>=125&&(wld[9469+animal]&255)<=127;}
    /**
     * A unit counts as armed when its byte at 6565+unit is at most 5.
     */
    public static boolean armed(byte[] wld,int unit){return wld!=null&&unit>0&&unit<=100&&(wld[6565+unit]&255)<=5;}
    /**
     * Only units 1 to 50 warn, at most once per 80 frames each; the text depends on the target's
     * faction minus 125 and stays for 90 frames.
     */
    static void warn(byte[]wld,int src,int tgt,int frame){if(src<1||src>50||!custom(wld,tgt)||frame-warned[src]<80)return;warned[src]=frame;notice=WARN[(wld[9469+tgt]&255)-125];noticeLines=wrap(notice,288);noticeUntil=frame+90;}
    /**
     * Zeroes damage only when side is below 2, type is 5, the target is custom and the attacker is
     * unarmed.
     */
    public static int damage(int amount,byte[]wld,int side,int unit,int type,int animal,int frame){if(side<2&&type==5&&custom(wld,animal)&&!armed(wld,unit)){warn(wld,unit,animal,frame);return 0;}return amount;}
    public static boolean retaliation(byte[]wld,int unit,int animal){return!custom(wld,animal)||armed(wld,unit);}
    public static boolean refuseOrder(byte[]wld,byte[][]map,int unit,int frame){
        // Armed units are never refused.
        if(unit<1||unit>100||armed(wld,unit))return false;int animal=-1,mode=wld[6161+unit]&255,x=wld[3131+unit]&255,y=wld[3232+unit]&255;
        // The target is found from the map cell at the order position in mode 2, from a 4747 value
        // of 101 or more in modes 2 and 4, or from 4444 when 2828 is at most 9 and 4747 is 99.
        if(mode==2&&y<map.length&&x<map[y].length&&map[y][x]>=101)animal=map[y][x]-101; else if(mode==2&&(wld[4747+unit]&255)>=101)animal=(wld[4747+unit]&255)-101;
        else if(mode==4&&(wld[4747+unit]&255)>=101)animal=(wld[4747+unit]&255)-101; else if((wld[2828+unit]&255)<=9&&wld[4747+unit]==99)animal=wld[4444+unit]&255;
        // A missing target stays -1 and fails custom; a refusal clears the order and resets both
        // position pairs to the unit's current coordinates.
        if(!custom(wld,animal))return false;warn(wld,unit,animal,frame);wld[6161+unit]=0;wld[4747+unit]=0;wld[4444+unit]=-1;wld[6262+unit]=wld[3131+unit]=wld[unit];wld[6363+unit]=wld[3232+unit]=wld[101+unit];wld[6464+unit]=69;
        return true;
    }
    public static void armIntro(int stage){if(active(stage)){intro=true;introLines=wrap(INTRO[stage-12],280);}}
    /**
     * Intro input blocking never applies while Lockstep is active.
     */
    public static boolean blocking(int stage,int tab,int menu){return!Lockstep.active&&intro&&active(stage)&&tab==1&&menu==28;}
    /**
     * V5Fix gets the key first; keys 42 and 117 dismiss the intro, and every key is swallowed
     * while it blocks.
     */
    public static boolean takeKey(int stage,int tab,int menu,int key){if(V5Fix.dismiss(stage,tab,menu,key,GameCanvas.softKeyRight))return true;if(!blocking(stage,tab,menu))return false;if(key==42||key==117)intro=false;return true;}
    static Font font(){if(font==null)font=Font.getFont(0,0,8);return font;}
    /**
     * Greedy wrap: a line grows while it fits, then breaks at its last space; a single character
     * is forced when nothing fits, and lines after the 16th are dropped.
     */
    static String[] wrap(String text,int max){max=V4Screen.wrapWidth(max);Font f=font();String[] lines=new String[16];int n=0,start=0;while(start<text.length()&&n<lines.length){int end=start;int last=-1;for(;end<text.length()&&f.stringWidth(text.substring(start,end+1))<=max;end++)if(text.charAt(end)==' ')last=end;if(end<text.length()&&last>start)end=last;if(end==start)end++;lines[n++]=text.substring(start,end);start=end;while(start<text.length()&&text.charAt(start)==' ')start++;}String[] result=new String[n];System.arraycopy(lines,0,result,0,n);return result;}
    /**
     * Four black copies offset by one pixel outline the text; anchor 20 is TOP|LEFT.
     */
    static void text(Graphics g,String s,int x,int y,int colour){g.setColor(0);g.drawString(s,x-1,y,20);g.drawString(s,x+1,y,20);g.drawString(s,x,y-1,20);g.drawString(s,x,y+1,20);g.setColor(colour);g.drawString(s,x,y,20);}
    public static void draw(Graphics g,int stage,int tab,int menu,int frame,int camX,int camY,int ox,int oy,int view,int[][][] vis,boolean full){
        if(V4Screen.portrait){V4Screen.drawV2(g,stage,tab,menu,frame,camX,camY,ox,oy,view,vis,full);return;}
        // The caller's clip, colour and font are saved here and restored in finally.
        if(!active(stage)||tab!=1||menu!=28)return;int caX=g.getClipX(),caY=g.getClipY(),caW=g.getClipWidth(),caH=g.getClipHeight();int old=g.getColor();Font prevFont=g.getFont();
        try{g.setClip(0,0,V4Screen.width(),240);g.setFont(font());int lineHeight=font().getHeight()+2;
            // The label shows when full is set or the site's bit (word siteX>>5, bit siteX&31) is
            // set in both visibility layers, centred on the 22x16 tile and 14 pixels above its
            // top.
            if(!blocking(stage,tab,menu)){if(cacheLabel!=null&&remaining>0&&(full||vis!=null&&(vis[0][siteX>>5][siteY]&1<<(siteX&31))!=0&&(vis[1][siteX>>5][siteY]&1<<(siteX&31))!=0)){g.setClip(ox,oy,V4Screen.width(),view);int x=ox+(siteX-camX)*22+11-font().stringWidth(cacheLabel)/2;int y=oy+(siteY-camY)*16-14;text(g,cacheLabel,x,y,0xFFDC64);}
                // The notice box sits 4 pixels above the view's bottom but never above its top.
                if(V5Fix.visibleNotice()!=null&&frame<noticeUntil){int h=noticeLines.length*lineHeight+12,ny=Math.max(oy,oy+view-h-4);g.setClip(ox,oy,V4Screen.width(),view);g.setColor(0x302719);g.fillRect(ox+8,ny,304,h);for(int k=0;k<noticeLines.length;k++)text(g,noticeLines[k],ox+16,ny+6+k*lineHeight,0xFFDC64);}return;}
            // The intro panel is drawn only while blocking holds.
            g.setColor(0x302719);g.fillRect(12,38,296,164);g.setColor(0xD9BD75);g.drawRect(12,38,295,163);text(g,TITLES[stage-12],22,48,0xFFFFAA);for(int i=0;i<introLines.length;i++)text(g,introLines[i],22,72+i*lineHeight,0xFFFFFF);text(g,"Nhấn * để bắt đầu",22,181,0xFFDC64);
        }finally{g.setClip(caX,caY,caW,caH);g.setColor(old);g.setFont(prevFont);}
    }
}
