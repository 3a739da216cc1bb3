import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class class_3 extends Canvas implements Runnable {

  class_2 field_271;
  class_1 field_272;

  int field_276;
  int field_277;
  int field_279;
  byte[] field_292;
  short[] field_293;
  byte field_320;
  byte field_321;
  boolean field_322;
  int field_324;
  int field_325;
  int field_326;
  int field_327;
  boolean field_328;
  int field_329 = -1;
  int field_330 = -1;
  int field_332;
  int field_333;
  boolean field_337;
  byte field_349;
  byte field_351;
  byte field_353;
  int field_357;
  int field_358;
  int field_359;
  int field_360;
  boolean field_362 = false;
  int field_365;
  int field_366;
  byte field_367;
  byte[][] field_369;
  byte field_378;
  byte field_380;
  int field_385;
  int field_386;
  int field_387;
  int field_388;
  byte[] field_393;
  static final Graphics[] field_396 = new Graphics[4];
  byte field_398 = 1;
  short field_399 = 96;
  short field_400 = 96;
  byte field_403;
  byte field_404;
  byte[][] field_405;
  byte[][] field_406;
  int[][][] field_407;
  byte[] field_410;
  int[] field_413;
  byte[][][] field_421;
  byte[][][] field_422;
  byte[][] field_425;
  short[][] field_429;
  byte[][] field_430;
  byte field_435;
  byte field_445;
  int field_453;
  int field_454;
  byte field_477;
  byte field_478;
  byte field_479;
  byte field_480;
  int field_481;
  boolean field_482;
  boolean[] field_485 = new boolean[20];
  byte[] field_490;
  short[] field_491;
  int field_492;
  int field_493;
  int field_494;
  int field_495;
  int field_496;
  int field_497;
  int field_498;
  int field_499;
  byte field_500;
  byte field_529;
  boolean field_530;
  boolean field_533;
  boolean field_535;
  byte[] field_538;

  private void method_229() {
    int spareA = 0;
    int screenY = 0;
    int spareB = 0;
    int spareC = 0;
    if (Lockstep.debugDraw) debugExpectDraw();
    try {
      method_230();

      // Rows run top to bottom, 16 px apart, and columns run right to left, 22 px apart, so a
      // cell's left neighbour is drawn after it.
      for(field_454=0;field_454<field_404+3;field_454++) {
        int mapY=field_454+field_380;
        // This continue also skips screenY += 16. Since mapY only grows, every later row is
        // skipped too, so no row is drawn at a wrong height.
        if(mapY >= field_400) continue;

        field_453=field_403-1+(TouchInput.extraCol(this)?1:0);

        if(field_435 == 28) {
          Relics.draw(field_396[field_393[1]], field_407, field_406, field_378, field_380, mapY, field_337 && !field_530);
        }

        while(field_453>=0) {
          int mapX=field_453+field_378;
          // Cells outside the map are filtered only when field_337 is set.
          if(field_337 && (mapY<0 || mapY>=field_400 || mapX<0 || mapX>=field_399)) {
            field_453--;
          } else {
            int screenX=field_453*22;
            byte fog=method_346(mapX,mapY);
            if(field_337 && !field_530) {
              fog=0;
            }
            byte cell=field_406[mapY][mapX];
            int type=field_405[mapY][mapX]&0xff;
            if(cell!=0) {
              if(fog<2 && ((type>=180&&type<=231) || type==243)) {
                method_212(type,(byte)1);
              } else {
                // Objects are cells 1 to 100, indexed into tables 101 bytes apart (202, 303, ...,
                // 4545).
                if(fog<1 && cell>=1 && cell<=100 && (!field_337 || field_529!=9)) {
                  if(method_344(field_410[4545+cell])!=2) method_212(field_410[4545+cell],(byte)1);
                  if(method_344(field_410[4545+cell])==2 || field_410[2929+cell]<=14){
                      // a wall piece on the left is drawn first, before this object
                      if(field_454>=0 && field_453-1>=0 && field_410[9833+(field_406[mapY][mapX-1]+61)*-1]==5 &&
                         method_342(field_406[mapY][mapX-1])) {
                        if(field_453<field_403)field_425[field_454][field_453] = 0;
                        // Stepping field_453 left draws the wall neighbour now, and the final
                        // field_453-- then passes over it, so that column is not visited again in
                        // this row. The current cell's field_425 entry is dropped, except in the
                        // extra column added by TouchInput.extraCol.
                        field_453--;
                        mapX=field_453+field_378;
                        method_212(field_406[mapY][mapX],(byte)1);
                      }
                      if (method_326(cell)==0 || (field_410[7979+cell] & 2)==0) {
                        if (Lockstep.debugDraw) Lockstep.dbgDrawTmp++;
                        method_214(cell, screenX + field_410[202+cell], screenY + field_410[303+cell], field_410[606+cell], (byte) 29);
                      }
                  }
                } else {
                  // Buildings are cells -1 to -60. Their tables sit 61 bytes apart (8383, 8444,
                  // 8505, ...) and are indexed by -cell.
                  if (cell<=-1 && cell>=-60 && (fog<2 || field_410[9176+-cell]>0)) {
                    // In the 9176 state, bit 4 means the building has been seen, and the low two
                    // bits give the fog it is drawn with: 6&3=2 gives fog 0 and 5&3=1 gives fog 1.
                    // Because of the test above, a seen building is still drawn under full fog.
                    if((field_410[9176+-cell]&4)!=0){
                      switch(fog) {
                        case 0:
                          field_410[9176+-cell]=6;
                        break;
                        case 1:
                          field_410[9176+-cell]=5;
                        break;
                      }
                    }
                    switch (field_410[9176+-cell]&3) {
                      case 1:
                        fog=1;
                      break;
                      case 2:
                        fog=0;
                      break;
                    }
                    if ((field_410[8871+-cell]&1)==0){//just draw it once
                      method_212(cell,(byte)1);
                      field_410[8871+-cell]=(byte) (field_410[8871+-cell]|1);
                      byte kind=field_410[8749+-cell];
                      byte frW=field_292[ field_293[138]+104+kind];
                      byte frH=field_292[ field_293[138]+130+kind];
                      // A state without bit 4 means the building was never seen.
                      // field_271.method_191 then runs once (not under Lockstep.active), with
                      // field_262 at 0 around the call and left at 1. The state becomes 4 so this
                      // does not repeat.
                      if((field_410[9176+-cell]&4)==0){
                        if (!Lockstep.active) {
                          field_271.field_262=0;
                          field_271.method_191(field_410[8383+-cell],field_410[8444+-cell],frW,frH);
                          field_271.field_262=1;
                        }
                        field_410[9176+-cell]=4;
                      }
                      if(!field_337 && kind<22) {
                        int baseX = (field_410[8383+-cell]-field_378)*22+frW*11-11;
                        if((field_292[ field_293[138]+156+kind]!=-1||field_410[8627+-cell]==1||field_410[8627+-cell]==2) && field_410[8810+-cell]==0 && method_334(cell) == 0){
                          method_225(40, baseX, (field_410[8444+-cell]-field_380)*16+frH*8-8, field_276);
                        }
                        // The bar shows for a building with hp above 0 when it is under the cursor
                        // or below half its max. It also shows when the 8627 state is 1 or 2, or
                        // when kind is 12 or more. It never shows when method_334 is not 0.
                        if((field_410[8505+-cell]>0 && (cell==field_406[field_380+field_353][field_378+field_351]||field_410[8566+-cell]/2 > field_410[8505+-cell])||field_410[8627+-cell]==1||field_410[8627+-cell]==2||kind>=12) && method_334(cell) == 0) {
                          // health bar above the building
                          int hpIdx=(field_410[8566+-cell]/80)+6;
                          int baseY = screenY-field_292[ field_293[138]+520+kind]*8-5;
                          method_226(611+hpIdx, baseX, baseY);
                          // Example: max hp 200 gives hpIdx 200/80+6 = 8. At hp 100 the colour
                          // index is (99*3)/200 = 1, and the fill is field_292[..128+8]*100/200,
                          // half the bar. For hp 1..max the colour index stays in 0..2. Max hp
                          // must not be 0.
                          field_396[field_398].setColor(field_413[((field_410[8505+-cell]-1)*3)/field_410[8566+-cell]]);
                          method_357(field_396[field_398],baseX+1,baseY+1,field_292[field_293[128]+hpIdx]*field_410[8505+-cell]/field_410[8566+-cell],2);

                          if(cell == field_406[field_380+field_353][field_378+field_351]){
                            // crew pips under the bar
                            byte crew=field_271.method_69(-cell);
                            // The crew byte holds two counts in its nibbles, and the masks drop
                            // the byte's sign extension. Example: 0x21 gives v0=2 and v1=1, so
                            // three pips with the first one bright.
                            int v0=crew>>4&0xf;
                            int v1=crew&0xf;
                            int v2=v0+v1;
                            if(v2>0){
                              // Pips are 4 px apart and centred under the bar, inside a black
                              // border made of two rectangles.
                              int iX=baseX+1+field_292[field_293[128]+hpIdx]/2-4*v2/2+1;
                              baseY+=6;
                              field_396[field_398].setColor(0);
                              method_357(field_396[field_398],iX-0, baseY-1, v2*4-1, 4);
                              method_357(field_396[field_398],iX-1, baseY-0, v2*4+1, 2);
                              for(byte k=0; k<v2;k++){
                                field_396[field_398].setColor(k<v1?0xF6A800:0x40331D);
                                method_357(field_396[field_398],iX+k*4, baseY, 3, 2);
                              }
                            }
                          }
                        }
                      }
                    }
                  } else {
                    if (fog < 1 && method_341(cell)) {
                      int a=cell-101;
                      method_214(a, screenX + field_410[9403+a], screenY + field_410[9425+a], field_410[9491+a], (byte) 108);
                    } else {
                      if (fog<2 && (method_342(cell) || method_344(cell)==3)) {
                        method_212(cell,(byte)1);
                      } else {
                        if (fog==0 && cell<=-114 && cell>-117) {
                          // While field_279 is between 94+mapY and 100+mapY, frames 0 to 6 play.
                          // Otherwise the tile blinks, drawn 5 ticks out of 10, with a phase
                          // shifted by column and row.
                          if(field_279>=94+mapY && field_279<=100+mapY) {
                            method_225(75,screenX,screenY,field_279-(100+mapY)+6);
                          } else {
                            if ((field_279+field_453+field_454)%10<5){
                              method_226((field_405[mapY][mapX]&0xff),screenX,screenY);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if(field_425[field_454][field_453]>0){
              method_228(field_425[field_454][field_453]);
              field_425[field_454][field_453]=0;
            }
            if(fog==1) method_227(12,screenX-2,screenY-4);
            if(fog==2){
              field_396[field_393[1]].setColor(0);
              // A fully fogged cell on the map border, or next to a less fogged cell, gets the
              // edge image. The border tests come first, so method_346 is never asked about a cell
              // off the map.
              if(mapX == 0 || mapX == field_399-1 || mapY == 0 || mapY == field_400-1 || method_346(mapX-1,mapY) != 2 || method_346(mapX+1,mapY) != 2 || method_346(mapX,mapY-1) != 2 || method_346(mapX,mapY+1) != 2) method_227(11,screenX-3,screenY-2);
              else method_357(field_396[field_393[1]], screenX, screenY, 22, 16);
            }
            if(field_454==field_353 && field_453==field_351){
              // The cursor cell's fog is kept for method_232, which picks the cursor image from
              // it.
              field_477=fog;
            }
            field_453--;
          }
        }
        if((field_533 || field_535) && field_538[1]-field_380 == field_454) method_225(107,(field_538[0]-field_378)*22,screenY,field_277);
        screenY+=16;
      }
      method_220();
      method_222();
      if (field_535) method_225(30, 298, 11, field_277);
      else {
        if (field_533) {
          method_225(31, 298, 11, field_277);
        }
        // This return also skips the debug counter copy below. The counters are copied only when
        // field_535 is set or an exception ended drawing.
        return;
      }
    } catch (Exception exc) {
      if (Lockstep.debugDraw) {
        Lockstep.dbgDrawError = exc.toString()+" o hang "+ field_454 +" cot "+field_453;
        Lockstep.dbgDrawEx = exc;
      }
    }
    if (Lockstep.debugDraw) {
      Lockstep.dbgExpectedSlots = Lockstep.dbgSlotsTmp;
      Lockstep.dbgExpected = Lockstep.dbgExpTmp;
      Lockstep.dbgDrawn = Lockstep.dbgDrawTmp;
    }
  }

  private void method_230() {
    for (int i = 1; i <= 60; i++) {
      // Clearing bit 1 lets method_229 draw each of the 60 buildings once again this frame.
      field_410[8871+i] = (byte) (field_410[8871+i] & 0xFE);
      if (field_410[9176+i]>0) {
        // Every seen building falls back to 5, drawn as fog 1, at the start of each frame.
        // method_229 raises it to 6 where one of its cells has fog 0.
        field_410[9176+i] = 5;
      }
    }

    byte group = 0;
    for (int i = 0; i < 5; i++) {
      if(field_422[group][i][2] >= 0 && field_422[group][i][3] == 1
          && field_422[group][i][0] >= field_378-1 && field_422[group][i][0] <= field_378+field_403+1
          && field_422[group][i][1] >= field_380-1 && field_422[group][i][1] <= field_380+field_404+1) {
        for (int aa = 0; aa < 9; aa++ ) {
          // The 9 offsets come from field_292: x offsets in the first 9 bytes, y offsets in the
          // next 9. Only cells with fog 0 are drawn.
          if(method_346(field_422[group][i][0]+field_292[field_293[141]+0+aa], field_422[group][i][1]+field_292[field_293[141]+9+aa]) != 0) continue;
          method_225(68, ((field_422[group][i][0]-field_378+field_292[field_293[141]+0+aa])*22), ((field_422[group][i][1]-field_380+field_292[field_293[141]+9+aa])*16), field_277);
        }
      }
      // after the first group, continue with the second one
      if (i == 4 && group == 0) {
        group = 1;
        i = 0;
      }
    }
    byte ux, uy;
    for (int j = 0; j < 30; j++) {
      ux = field_421[0][2][j];
      uy = field_421[0][3][j];
      if (field_421[0][1][j] != 3) continue;
      if (field_421[0][0][j] == 0) continue;
      if (ux < field_378-1 || ux > field_378+field_403+1 || uy < field_380-1 || uy > field_380+field_404+1) continue; //off screen
      if (method_346(ux,uy) != 0) continue;
      // Image 68 is used when [4] is 1, and 73 when it is 0.
      method_225(68+((1-(field_421[0][4][j]))*5), (ux-field_378-0)*22, (uy-field_380-0)*16, field_277);
    }
  }

  private void method_231() {
    byte c;

    if(field_362) {
      // The left edge is the smaller of the anchor's screen column and the cursor column. Example:
      // anchor column 5, scroll 2, cursor 1 gives left 1 and dx |2+1-5| = 2, so the rectangle is 3
      // tiles, 66 px wide.
      field_385 = ((field_365-field_378<=field_351)?field_365-field_378:field_351);
      field_357 = field_385+field_378-1;
      field_386 = ((field_366-field_380<=field_353)?field_366-field_380:field_353);
      field_358 = field_386+field_380-1;
      field_385*=22;
      field_386*=16;
      int dx=field_378+field_351-field_365;
      int dy=field_380+field_353-field_366;
      if(dx<0) dx*=-1;
      field_359 = dx+1;
      if(dy<0) dy*=-1;
      field_360 = dy+1;
      dx=(dx+1)*22;
      dy=(dy+1)*16;
      // The black rectangle is offset one pixel and drawn under the green one, giving a shadow.
      field_396[field_393[1]].setColor(0);
      method_358(field_396[field_393[1]],0+field_385+1,0+field_386+1,dx,dy);
      field_396[field_393[1]].setColor(0x10DD64);
      method_358(field_396[field_393[1]],0+field_385,0+field_386,dx,dy);
    }

    if(method_334((c=field_406[field_380+field_353][field_378+field_351])) == 0) {
      // corner markers around the selected building
      int sx = (field_410[8383+-c]-field_378)*22;
      int sy = (field_410[8444+-c]-field_380)*16;
      int ww = field_292[field_293[138]+104+field_410[8749+-c]]*22;
      int hh = field_292[field_293[138]+130+field_410[8749+-c]]*16;
      method_225(6, (int)sx, (int)sy, field_276);
      method_225(7, (int)(sx+ww), (int)sy, field_276);
      method_225(8, (int)sx, (int)(sy+hh), field_276);
      method_225(9, (int)(sx+ww), (int)(sy+hh), field_276);
    }
  }

  private void method_232(int x,int y) {
    byte count;
    byte bId;

    int c;
    if(field_478!=0){
      method_225(34+field_478,(field_479-field_378)*22, (field_480-field_380)*16, field_276);
      // The marker is cleared once field_276 reaches 5.
      if(field_276==5) field_478=0;
    }

    bId = field_406[field_380+field_353][field_378+field_351];
    if(field_349 != 2) {
      count=-1;
      byte anim=32;
      if(field_349==1){
        if(field_320 != 0){
          count=1;
        } else if(field_367 != -1){
          count=0;
          for(int j=0;j<50;j++) if(field_369[field_367][j]!=0) count++;
        }
        anim = field_477 == 0
            && (method_334(bId) == 1 || method_341(bId) || method_326(bId)==1 && (field_410[7979+bId] & 2)==0)
            ? (byte) 34 : (byte) 33;
      } else if(field_349==3){
        if(field_325==100){
          field_328=true;
          anim=107;
        } else {
        if(field_325 >= 0 && field_325 > 3) {
          byte aX = field_292[ field_293[138]+104+field_325];
          byte aY = field_292[ field_293[138]+130+field_325];
          // The footprint is centred on the cursor, so a 3x2 footprint starts one tile left and
          // one tile up. Its pixel origin is raised 5 px and moves with field_276.
          field_326=field_351-(aX/2);
          field_327=field_353-(aY/2);
          field_387=x-(aX/2)*22;
          field_388=y-((aY/2)*16)-5+field_276;
          method_212((1000+field_325+1),(byte)2);
          field_328=method_337(field_325, field_378+field_326, field_380+field_327,true);
          anim=field_328?(byte)41:(byte)40;
        } else {
        if((method_326(bId) == 0 && field_410[1414+bId] >= 12) || (method_326(field_445) == 0 && field_410[1414+field_445] >= 12)) {
          field_324=field_445;
          field_326=field_410[0+field_324];
          field_327=field_410[101+field_324];
          field_328=true;
          anim=33;
        } else {
        if(field_325==3){
          field_328=true;
          anim=33;
        } else {
          field_328=false;
          anim=32;
        }}}}
      }
      // Images up to 34 have a second set 5 numbers higher, used while field_482 is set and
      // field_276 is below 2.
      if((field_482) && field_276<2 && anim<=34) {
        anim+=5;
      }
      method_225(anim, x, y, field_276);
      if(count>0){
        field_272.method_15(x+22,y+8,0,""+count,1);
        field_272.method_18(field_396[field_398]);
      }
      if(field_481>0){
          field_272.method_15(x+22,y+8,0,""+field_481, 1);
          field_272.method_18(field_396[field_398]);
      }
      if(field_349==3){
        if(field_325<0){
          // -1 gives image 664 and -2 gives 665.
          method_226(666-(field_325+2)+(-1),x+11+5,y+8+5);
        } else if(field_325<=3){
          method_225((byte)(50+field_325-2), x, y, field_276);
        }
      }
    }
    c=0;
    if(field_349==1){
      if(field_322 && field_478!=0){
        c=47;
        field_477=0;
      } else if(bId==-124){
        c=44;
      } else
      if(bId==-125){
        c=45;
      } else
      if(method_334(bId) == 0 && field_410[8749+-bId]!=10) {
        c=(byte)(41);
      } else if(method_342(bId)){
        if(field_410[9833+(bId+61)*-1]==7){
          c=(byte)46;
        } else {
          c=(byte)43;
        }
      } else {
        if(method_341(bId) && field_477==0){
          c=(byte)43;
        }
      }
      if(c!=0 && field_477!=2){
        method_225(c,x,y,field_276);
      }
    }
  }

  private void method_233(byte slot, int p, int q) {
    this.field_492=slot;
    try {
      boolean sync=method_237();
      // field_500 chooses which items are drawn. It is 0 when the slot is flagged for a full
      // redraw, which also flags slot 17. It is 1 when method_237 is true, and 2 when the slot's
      // table flag is 1. Otherwise nothing is drawn and the flag stays set.
      if(field_485[slot]){
	      field_485[17]=true;
	      field_500=0;
      } else {
		   if(sync){
		     field_500=1;
		   } else {
			   if(field_292[ field_293[195]+80+slot]==1){
			     field_500=2;
			    } else {
			      return;
			    }
		    }
      }

      field_398=field_393[field_292[ field_293[195]+0+slot]];
      field_493=field_292[ field_293[195]+60+slot];
      byte ops=field_292[ field_293[195]+40+slot];
      int skip=0;

      for (int k=field_429[0][ops]; k<field_429[0][ops]+field_430[0][ops]; k++) {
        // Each item is packed. The type is the top two bits of field_430[3][k] and the index is
        // its low three bits. field_429[1][k] holds field_497 in bits 0-11, the y offset in bits
        // 12-13 and the x offset in bits 14-15, both in 128 px steps. Example: 0x5003 gives
        // field_497 3, offX 128 and offY 128.
        int type=(field_430[3][k]&0xff)>>6;
        int index=field_430[3][k]&7;
        field_497=field_429[1][k]&4095;
        if(type < field_500 && skip==0) {
          if(type==1) {
            skip=1;
          }
        } else {
          field_494=0;
          // After a type 1 item, the next item takes its value from field_491 at cursor field_493
          // and clears its field_490 entry. The cursor moves on even when the item is skipped.
          if(skip != 0) {
          skip = 0;
          if((field_490[field_493] == 0 && field_500 > 0) || field_490[field_493]<0) {
          	field_493++;
          	continue;
      		}
          field_494=field_491[field_493];
          field_490[field_493] = 0;
          field_493++;
          } else if(type == 1){
          skip = 1;
          if((field_490[field_493] == 0 && field_500 > 0) || field_497==0 || type < field_500 || field_490[field_493]<0){
      			continue;
      		}
          } else if(type==2 && field_490[field_493]<0) {
        		continue;
      	  }
      	  int offX=(((field_429[1][k]>>14)&3)<<7);
      	  int offY=(((field_429[1][k]>>12)&3)<<7);
          field_498=field_430[1][k];
          field_499=field_430[2][k];

          // Slots 13 to 16 are placed by V4Screen, and the rest at p, q.
          if(slot>=13 && slot<=16){
            field_498+=V4Screen.panelX(slot);
            field_499+=V4Screen.panelY(slot);
          } else {
          field_498+=p;
          field_499+=q;
          }
          field_498+=offX;
          field_499+=offY;
      	  if(k==1013){
      		field_497=field_429[1][1009]&4095;
      		field_494=field_491[3];
      		method_234(index,1009);
      		field_497=0;
      	  }
          if(k==1012){
            method_243(k,field_500,field_499);
          } else if(k==1143) {
            method_244(k,field_498,field_499);
          } else {
          if (index==0 && ((field_430[3][k]&0xff)>>6)==3) {
            // progress bar: cover the unfilled part
            field_396[field_398].setColor(0);
            byte dX=99;
            if(k==1034) {
              dX=field_410[6767+field_321];
            }
            if(this.field_494>=0){
              // The filled width is total*value/dX, and the rest is covered in black. Example:
              // width 40, value 33, dX 99 keeps 13 px and covers 27. dX must not be 0.
              int iX=this.field_430[23][this.field_497]*this.field_494/dX;
              method_357(field_396[field_398],field_498+iX+1,field_499,this.field_430[23][this.field_497]-iX,4);
            }
          } else {
            if(index==3 && field_497>=3 && field_497<=4){
              if(field_329!=-1){
                // method_21 runs only on a full redraw or when field_329 changed. A change also
                // restarts field_332 at 0.
                if(field_485[slot] || field_329!=field_330){
                  field_272.method_21(field_495, field_496, field_430[23][field_429[1][k-1]&4095]*4, field_430[24][field_429[1][k-1]&4095]*4, field_329, (field_430[3][k]&0xff)>>6, field_497-3);
                }
                if(field_330!=field_329){
                  field_330=field_329;
                  field_332=0;
                }
                field_333=field_332;
                field_272.method_22(field_396[field_398],field_332);
              }
            } else if(field_497!=0){
              method_234(index,k);
            }
          }
        }
      }
    }
      field_272.method_18(field_396[field_398]);
    // This is reached only without an exception. If one is thrown, the slot stays flagged and is
    // drawn with field_500 0 next time.
    field_485[slot]=false;
    } catch (Exception e){
  }
  }
}
