import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class class_3 extends Canvas implements Runnable {
   class_1 field_272;
   int field_274;
   int field_276;
   int field_277;
   byte[] field_292;
   short[] field_293;
   short[] field_294;
   byte field_320;
   byte field_321;
   boolean field_337;
   byte field_344 = 2;
   byte field_351;
   byte field_353;
   byte field_367;
   byte field_378;
   byte field_380;
   static final Graphics[] field_396 = new Graphics[4];
   byte field_398 = 1;
   byte field_403;
   byte field_404;
   byte[][] field_406;
   byte[] field_410;
   byte[][] field_411;
   int[] field_413;
   byte[][] field_418;
   byte[][][] field_421;
   byte[][] field_426;
   byte[][] field_427;
   Image[][] field_428;
   short[][] field_429;
   byte[][] field_430;
   byte field_445;
   byte field_460;
   int field_461 = -1;
   int field_462;
   int field_463;
   int field_464;
   int field_465;
   int field_466;
   int field_467;
   byte field_468;
   boolean field_488;
   byte field_537;
   boolean field_558;

   private void method_218() {
      if (!this.field_337 && this.field_462 >= 0 && this.field_463 >= 0 && this.field_344 == 1) {
         this.field_272.method_20(this.field_468 == 29 ? this.field_464 : 101 + this.field_464, this.field_465 + this.field_430[12][this.field_462] + 4, this.field_466 + this.field_430[13][this.field_462]);
         if (this.field_468 == 29 && this.field_467 > -1) {
            for (int slot = 0; slot < 30; ++slot) {
               if (this.field_421[0][2][slot] == this.field_464 && this.field_421[0][1][slot] != 3) {
                  // Only the first matching slot is drawn. For example, field_421[0][4] = 0 with
                  // field_421[0][1] = 2 gives sprite 65 + 5 + 2 = 72.
                  int sprite = 65 + (1 - this.field_421[0][4][slot]) * 5 + this.field_421[0][1][slot];
                  this.method_225(sprite, this.field_465 + this.field_430[12][this.field_463], this.field_466 + this.field_430[13][this.field_463], this.field_277);
                  break;
               }
            }

            if (this.field_410[4646 + this.field_464] == 1 && this.field_410[2828 + this.field_464] == 51 && this.field_410[1313 + this.field_464] > 0) {
               this.method_225(65, this.field_465 + this.field_430[12][this.field_463], this.field_466 + this.field_430[13][this.field_463], this.field_277);
            }

            if (this.field_410[3333 + this.field_464] > -1) {
               // The phase is offset by the low 3 bits of the unit number so units do not animate
               // in step, e.g. field_274 = 20 with unit 11 gives (20 - 3) % 15 = 2.
               this.method_225(77 + this.field_410[3333 + this.field_464], this.field_465 + this.field_430[12][this.field_462], this.field_466 + this.field_430[13][this.field_462], (this.field_274 - (this.field_464 & 7)) % 15);
            }

            // Values below -1 hold an animation id stored negated. A value of -1 or more draws
            // nothing here.
            if (this.field_410[4646 + this.field_464] < -1) {
               this.method_225(-this.field_410[4646 + this.field_464], this.field_465 + this.field_430[12][this.field_463], this.field_466 + this.field_430[13][this.field_463], this.field_410[3030 + this.field_464]);
            }

            if ((this.field_410[7979 + this.field_464] & 4) == 4) {
               this.method_225(73, this.field_465 + this.field_430[12][this.field_462], this.field_466 + this.field_430[13][this.field_462], this.field_277 + this.field_464);
            }

            if ((this.field_410[7979 + this.field_464] & 8) == 8) {
               this.method_225(69, this.field_465 + this.field_430[12][this.field_463], this.field_466 + this.field_430[13][this.field_463], this.field_277);
            }

            if (this.field_464 <= 50) {
               if (this.field_537 == 0 || this.field_537 == 1 && (this.field_464 == this.field_320 || this.field_464 == this.field_445 || this.field_410[909 + this.field_464] == this.field_367 || this.field_464 == this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] || this.field_460 != 0 && -this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] == this.field_410[4444 + this.field_464])) {
                  this.method_226(581 + this.field_410[2222 + this.field_464], this.field_465 + this.field_430[12][this.field_462], this.field_466 + this.field_430[13][this.field_462]);
               }

               // Apart from the listed matches, the bar also shows when field_1919 is below two
               // thirds of field_6767 after integer division. With a maximum of 30 the bar appears
               // once the value drops under 20.
               if (!this.field_488 && this.field_410[1919 + this.field_464] > 0 && (this.field_464 == this.field_320 || this.field_464 == this.field_445 || this.field_410[909 + this.field_464] == this.field_367 || this.field_464 == this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] || this.field_410[6767 + this.field_464] / 3 * 2 > this.field_410[1919 + this.field_464] || this.field_460 != 0 && -this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] == this.field_410[4444 + this.field_464])) {
                  // The maximum selects both the bar sprite and its full width, e.g. a maximum of
                  // 45 gives index 2.
                  int barIndex = this.field_410[6767 + this.field_464] / 20;
                  int shift = 0;
                  if (this.field_410[1616 + this.field_464] >= 5 || this.field_410[1717 + this.field_464] >= 5 || this.field_410[7575 + this.field_464] > 5) {
                     // picks the highest of the three levels for the rank icon
                     int level;
                     if ((level = this.field_410[1616 + this.field_464]) <= this.field_410[1717 + this.field_464]) {
                        // The field_7575 level is compared raw but used one lower, which matches
                        // its "> 5" test against ">= 5" for the other two.
                        level = this.field_410[1717 + this.field_464] >= this.field_410[7575 + this.field_464] ? this.field_410[1717 + this.field_464] : this.field_410[7575 + this.field_464] - 1;
                     } else if (level <= this.field_410[7575 + this.field_464]) {
                        level = this.field_410[7575 + this.field_464] - 1;
                     }

                     // When a rank icon is present, the bar moves 2 pixels right to make room.
                     shift = 2;
                     // Level 5 maps to sprite 606, and each further level adds one.
                     this.method_226(606 + (level - 5), this.field_465 + this.field_430[12][this.field_462] + 2 - barIndex + 2 - 10, this.field_466 + this.field_430[13][this.field_462]);
                  }

                  this.method_226(611 + barIndex, this.field_465 + this.field_430[12][this.field_462] + shift, this.field_466 + this.field_430[13][this.field_462]);
                  // The color index is (value - 1) * 3 / max, which stays in 0..2 while 1 <= value
                  // <= max. With max 30, value 10 gives 0 and value 30 gives 2.
                  field_396[this.field_398].setColor(this.field_413[(this.field_410[1919 + this.field_464] - 1) * 3 / this.field_410[6767 + this.field_464]]);
                  // The bar width scales the full width for this index by value / max, and the bar
                  // is 2 pixels high.
                  method_357(field_396[this.field_398], this.field_465 + this.field_430[12][this.field_462] + 2 - barIndex + shift, this.field_466 + this.field_430[13][this.field_462] - 4, this.field_292[this.field_293[128] + barIndex] * this.field_410[1919 + this.field_464] / this.field_410[6767 + this.field_464], 2);
               }
            }

            // The marker above the unit is drawn only for field_321, and only while field_488 or
            // field_558 is set.
            if (!this.field_488 && !this.field_558 || this.field_464 != this.field_321) {
               return;
            }

            this.method_225(41, this.field_465 + this.field_430[12][this.field_463] - 1, this.field_466 + this.field_430[13][this.field_463] - 16 - 5, this.field_276);
         }
      }
   }

   /**
    * Takes the first of 10 slots whose effect byte is 0. When all slots are busy the request is
    * dropped. An effect of 0 would leave the slot looking free.
    */
   final void method_219(int unit, int anchorType, int direction, int effect) {
      int slot = 0;

      while(true) {
         if (slot < 10) {
            if (this.field_411[0][slot] != 0) {
               ++slot;
               continue;
            }

            // The tick counter restarts because a freed slot keeps its old count.
            this.field_411[1][slot] = 0;
            this.field_411[0][slot] = (byte)effect;
            this.field_411[2][slot] = (byte)direction;
            this.field_411[6][slot] = (byte)anchorType;
            this.field_411[5][slot] = (byte)unit;
         }

         return;
      }
   }

   private void method_220() {
      int unused0 = 0;
      int unused1 = 0;
      int unused2 = 0;
      int unused3 = 0;
      int unused4 = 0;
      int unused5 = 0;
      int unused6 = 0;
      this.field_464 = -1;

      // Any indexing exception ends the rest of this pass silently.
      try {
         for(int slot = 0; slot < 10; ++slot) {
            if (this.field_411[0][slot] > 0) {
               int table = 29;
               this.field_464 = this.field_411[5][slot];
               int tileX;
               int tileY;
               if (this.field_411[6][slot] == 1) {
                  tileX = this.field_410[0 + this.field_464];
                  tileY = this.field_410[101 + this.field_464];
               } else if (this.field_411[6][slot] == 2) {
                  tileX = this.field_410[9359 + this.field_464];
                  tileY = this.field_410[9381 + this.field_464];
                  table = 108;
                  // Anchor type 2 forces the anchor code to 0, so the part search below matches
                  // parts whose low nibble is 0.
                  this.field_411[2][slot] = 0;
               } else {
                  // low and high nibble hold the tile offset
                  tileX = this.field_410[8383 + this.field_464] + (this.field_411[2][slot] & 15);
                  // For example, a direction byte of 0x23 puts the effect 3 tiles right and 2
                  // tiles down.
                  tileY = this.field_410[8444 + this.field_464] + (this.field_411[2][slot] >> 4 & 15);
               }

               // This returns rather than continuing, so slots after a rejected one are not drawn
               // this frame.
               if (!this.method_223(tileX, tileY) || this.method_346(tileX, tileY) != 0 || this.field_410[1919 + this.field_464] <= 0 && this.field_411[6][slot] == 1) {
                  this.field_411[0][slot] = 0;
                  return;
               }

               // Tiles are 22 by 16 pixels, measured from the top-left visible tile.
               int screenX = (tileX - this.field_378) * 22;
               int screenY = (tileY - this.field_380) * 16;
               if (this.field_411[6][slot] == 1 || this.field_411[6][slot] == 2) {
                  byte facing = this.field_410[606 + this.field_464];
                  byte direction = this.field_292[this.field_293[99] + (this.field_429[3][this.field_410[this.field_294[table] + this.field_464] & 255] >> 14 & 3) * 8 + facing];
                  int frame = (this.field_429[2][this.field_410[this.field_294[table] + this.field_464] & 255] & 4095) + direction * this.field_430[4][this.field_410[this.field_294[table] + this.field_464] & 255] + this.field_410[this.field_294[table + 1] + this.field_464];
                  short pose = this.field_429[4][frame];
                  int part = 0;
                  short firstPart = this.field_429[8][this.field_429[4][frame]];

                  // finds the pose part whose anchor matches the requested one
                  for(short offset = 0; offset < this.field_430[15][pose]; ++offset) {
                     part = firstPart + offset;
                     if ((this.field_430[14][part] & 15) == this.field_411[2][slot]) {
                        break;
                     }
                  }

                  if (this.field_411[6][slot] == 1) {
                     screenX += this.field_410[202 + this.field_464] + this.field_430[12][part];
                     screenY += this.field_410[303 + this.field_464] + this.field_430[13][part];
                  } else if (this.field_411[6][slot] == 2) {
                     screenX += this.field_410[9403 + this.field_464] + this.field_430[12][part];
                     screenY += this.field_410[9425 + this.field_464] + this.field_430[13][part];
                  }
               }

               this.method_225(this.field_411[0][slot], screenX, screenY, this.field_411[1][slot]);
               ++this.field_411[1][slot];
               // The slot is freed after one full run of the animation's frames.
               if (this.field_411[1][slot] >= this.field_430[9][this.field_411[0][slot]]) {
                  this.field_411[0][slot] = 0;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Uses the same first-free-slot scheme over 30 slots, and drops the request when all are taken.
    */
   final void method_221(int building, int outcome) {
      for(int slot = 0; slot < 30; ++slot) {
         if (this.field_418[0][slot] == 0) {
            this.field_418[1][slot] = 0;
            this.field_418[2][slot] = (byte)outcome;
            this.field_418[0][slot] = (byte)building;
            return;
         }
      }

   }

   private void method_222() {
      for(int slot = 0; slot < 30; ++slot) {
         if (this.field_418[0][slot] != 0) {
            byte building = this.field_418[0][slot];
            byte tileX = this.field_410[8383 + building];
            // This starts one row above the building. The +1 at the later method_347 call restores
            // the real row.
            int tileY = this.field_410[8444 + building] - 1;
            byte width = this.field_292[this.field_293[138] + 104 + this.field_410[8749 + building]];
            byte height = this.field_292[this.field_293[138] + 130 + this.field_410[8749 + building]];
            // Dust plays for 20 ticks over every second tile of the footprint, including one extra
            // row.
            if (this.field_418[1][slot] < 20) {
               for(byte row = 0; row < height + 1; row += 2) {
                  for(byte column = 0; column < width; column += 2) {
                     if (this.method_223(tileX + column, tileY + row)) {
                        // The tick is staggered per tile so the tiles do not animate in step.
                        this.method_225(74, (tileX + column - this.field_378) * 22, (tileY + row - this.field_380) * 16, (column * 2 + row) * 2 + this.field_418[1][slot] - 1);
                     }
                  }
               }
            } else {
               this.field_418[0][slot] = 0;
               // Outcome 3 additionally calls method_336 and sets the building's field_8627 entry
               // to 3.
               if (this.field_418[2][slot] == 3) {
                  this.method_336(building, false);
                  this.field_410[8627 + building] = 3;
               }

               this.method_347(tileX, tileY + 1, width, height);
               this.method_295(building);
            }

            // This runs even after the slot is freed. method_221 resets the counter when it reuses
            // the slot.
            ++this.field_418[1][slot];
         }
      }

   }

   /**
    * The bounds are half-open: field_403 columns and field_404 rows starting at field_378 and
    * field_380.
    */
   private boolean method_223(int tileX, int tileY) {
      return tileX >= this.field_378 && tileX < this.field_378 + this.field_403 && tileY >= this.field_380 && tileY < this.field_380 + this.field_404;
   }

   private void method_224() {
      for(byte slot = 0; slot < 10; ++slot) {
         this.field_411[0][slot] = 0;
      }

   }

   private void method_225(int animation, int x, int y, int tick) {
      // The tick wraps over the animation's frame count, e.g. 4 frames with tick 9 gives frame
      // base + 1.
      int frame = this.field_429[5][animation] + tick % this.field_430[9][animation];
      this.method_226(this.field_429[6][frame], x + this.field_430[10][frame], y + this.field_430[11][frame]);
   }

   final void method_226(int sprite, int x, int y) {
      int firstChild = this.field_429[9][sprite] & 8191;
      int background;
      if ((background = (this.field_429[9][sprite] & 0xffff) >> 14 & 3) != 0) {
         // Background codes 1, 2 and 3 map to primitives 1, 4 and 7.
         this.method_227((background - 1) * 3 + 1, x, y);
      }

      for(int child = firstChild; child < firstChild + (this.field_430[16][sprite] & 63); ++child) {
         int childId = this.field_429[10][child] & 8191;
         // Bits 14-15 of a child entry move it right in 128-pixel steps, e.g. bits 01 add 128 to
         // x. Wide sprites need this because field_430[18] alone cannot reach that far.
         int offsetX = (this.field_429[10][child] & 0xc000) >> 14 << 7;
         // bit 13 tells a nested sprite from a single primitive
         if ((this.field_429[10][child] & 8192) >> 13 == 0) {
            this.method_227(childId, x + this.field_430[18][child] + offsetX, y + this.field_430[19][child]);
         } else {
            this.method_226(childId, x + this.field_430[18][child] + offsetX, y + this.field_430[19][child]);
         }
      }

   }

   private void method_227(int primitive, int x, int y) {
      if (primitive != 0) {
         int kind;
         // Kinds 0..26 are images, 27..30 are drawn shapes, and 31 draws nothing.
         if ((kind = this.field_430[20][primitive] & 31) < 27) {
            boolean swapped = false;
            // field_461 of -1 turns swapping off. With 0, kind 5 becomes image 0. With 4, kinds 14
            // and 15 become 4 and 5. With any other value, kind 9 becomes that value. Swapped
            // kinds come from field_428[1] and not field_428[0].
            if (this.field_461 > -1) {
               if (this.field_461 == 0) {
                  if (kind == 5) {
                     kind = this.field_461;
                     swapped = true;
                  }
               } else if (this.field_461 == 4) {
                  if (kind == 14) {
                     kind = 4;
                     swapped = true;
                  } else if (kind == 15) {
                     kind = 5;
                     swapped = true;
                  }
               } else if (kind == 9) {
                  kind = this.field_461;
                  swapped = true;
               }
            }

            if (!swapped) {
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               method_356(field_396[this.field_398], this.field_428[0][kind], this.field_430[21][primitive] & 127, this.field_430[22][primitive], this.field_430[23][primitive], this.field_430[24][primitive], x, y, 20);
            } else {
               method_356(field_396[this.field_398], this.field_428[1][kind], this.field_430[21][primitive] & 127, this.field_430[22][primitive], this.field_430[23][primitive], this.field_430[24][primitive], x, y, 20);
            }
         } else {
            // The palette index takes bits 5-7 of field_430[20] plus bit 7 of field_430[21],
            // giving 0..15. Because that bit is used here, every x offset below masks
            // field_430[21] with 127.
            int color = (this.field_430[20][primitive] & 255) >> 5 | (this.field_430[21][primitive] & 128) >> 4;
            field_396[this.field_398].setColor(this.field_430[17][color * 3 + 0] & 255, this.field_430[17][color * 3 + 1] & 255, this.field_430[17][color * 3 + 2] & 255);
            if (kind == 27) {
               method_360(field_396[this.field_398], x + (this.field_430[21][primitive] & 127), y + this.field_430[22][primitive], x + this.field_430[23][primitive], y + this.field_430[24][primitive]);
            } else if (kind == 28) {
               method_358(field_396[this.field_398], x + (this.field_430[21][primitive] & 127), y + this.field_430[22][primitive], this.field_430[23][primitive], this.field_430[24][primitive]);
            } else if (kind == 29) {
               method_357(field_396[this.field_398], x + (this.field_430[21][primitive] & 127) - 0, y + this.field_430[22][primitive] - 0, this.field_430[23][primitive], this.field_430[24][primitive]);
            } else if (kind == 30) {
               // Kind 30 is kind 29 with every coordinate scaled by 4.
               method_357(field_396[this.field_398], x + (this.field_430[21][primitive] & 127) * 4 - 0, y + this.field_430[22][primitive] * 4 - 0, this.field_430[23][primitive] * 4, this.field_430[24][primitive] * 4);
            }
         }
      }

   }

   /**
    * Counts living units 1..100 that stand on their own visible field_406 cell, which is indexed
    * [y][x], where method_346 returns 0. The count and the unit list are stored for comparison.
    */
   private void debugExpectDraw() {
      Lockstep.dbgExpTmp = 0;
      Lockstep.dbgDrawTmp = 0;
      StringBuffer buffer = new StringBuffer();

      for(int unit = 1; unit <= 100; ++unit) {
         if (this.field_410[1919 + unit] > 0) {
            int tileX = this.field_410[unit] & 255;
            int tileY = this.field_410[101 + unit] & 255;
            if (tileX >= this.field_378 && tileX < this.field_378 + this.field_403 && tileY >= this.field_380 && tileY < this.field_380 + this.field_404 && this.field_406[tileY][tileX] == unit && this.method_346(tileX, tileY) == 0) {
               ++Lockstep.dbgExpTmp;
               buffer.append(unit).append(' ');
            }
         }
      }

      Lockstep.dbgSlotsTmp = buffer.toString();
   }

   private void method_228(int unit) {
      int unused0 = 0;
      int unused1 = 0;
      int unused2 = 0;
      int unused3 = 0;
      boolean first = true;

      try {
         // walks the linked list of units starting at the given one
         do {
            if (!first) {
               unit = this.field_410[6060 + unit];
            }

            first = false;
            byte frameRow = this.field_410[7676 + unit];
            // The +11 and +8 offsets centre the drawing on the 22 by 16 tile.
            int drawX = 0 + (this.field_410[5252 + unit] - this.field_378) * 22 + 11 + this.field_410[5454 + unit];
            int drawY = 0 + (this.field_410[5353 + unit] - this.field_380) * 16 + 8 + this.field_410[5555 + unit] - this.field_426[this.field_410[5858 + unit]][unit] - 10;
            byte state;
            // Only states 1, 2 and 5 have a sprite here.
            if ((state = this.field_410[6565 + unit]) == 1 || state == 2 || state == 5) {
               this.method_226(292 + this.field_292[this.field_293[190 + this.field_292[this.field_293[77] + state]] + frameRow * this.field_292[this.field_293[193] + 6 + state] + this.field_427[this.field_410[5858 + unit]][unit]] + this.field_292[this.field_293[193] + state], drawX, drawY);
            }
         } while (this.field_410[6060 + unit] != 0);
      } catch (Exception e) {
      }
   }
}
