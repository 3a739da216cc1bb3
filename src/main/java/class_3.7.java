import javax.microedition.lcdui.Canvas;

public final class class_3 extends Canvas implements Runnable {
  class_2 field_271;
  class_1 field_272;
  int field_274;
  int field_278;
  boolean field_283;
  byte field_287;
  byte field_288;
  byte field_289;
  int field_290 = 1;
  byte[] field_292;
  short[] field_293;
  byte field_296;
  class_5 field_300;
  byte field_310;
  byte field_320;
  int field_323;
  int field_329 = -1;
  int field_332;
  byte field_334;
  boolean field_337;
  byte field_338;
  byte field_339;
  byte field_340;
  byte field_341 = -1;
  byte field_342 = -1;
  byte field_344 = 2;
  byte field_349;
  byte field_351;
  byte field_352;
  byte field_353;
  byte field_354;
  byte field_355;
  byte field_356;
  int field_357;
  int field_358;
  int field_359;
  int field_360;
  boolean field_361 = false;
  boolean field_362 = false;
  int field_364;
  int field_365;
  int field_366;
  byte field_367;
  byte field_368;
  byte[][] field_369;
  boolean field_371 = false;
  int field_372;
  byte field_373;
  int field_374;
  int field_375;
  int field_376;
  int field_377;
  byte field_378;
  byte field_379;
  byte field_380;
  byte field_381;
  short field_399 = 96;
  short field_400 = 96;
  byte field_403;
  byte field_404;
  byte[][] field_406;
  short[][] field_409;
  byte[] field_410;
  byte field_435;
  byte field_436;
  int field_438;
  int field_439;
  int field_440;
  byte field_441;
  byte field_442;
  byte field_443 = 4;
  boolean field_448;
  boolean[] field_484 = new boolean[20];
  boolean field_488;
  boolean field_514;
  boolean field_539;
  boolean field_540;
  boolean field_541;
  byte field_559;
  boolean field_575;
  boolean field_576;
  boolean field_582;

  private void method_304() {
    if (this.field_329 == 68) {
      this.method_201();
    } else if (this.field_329 == 65) {
      this.method_352();
      this.field_435 = this.field_442;
      this.field_438 = 0;
      this.field_274 = -1;
      this.field_278 = 0;
    } else if (this.field_329 == 58) {
      this.field_441 = 0;
      this.field_435 = 22;
      this.field_329 = 69;
      this.field_436 = (byte) (this.field_339 < 7 ? 18 : 29);
    } else if (this.field_329 == 59) {
      this.field_296 = 2;
      this.field_582 = true;
      this.method_367();
      this.field_436 = this.field_435 = this.field_442;
    } else if (this.field_329 == 64) {
      this.field_441 = 1;
      this.field_435 = 22;
      this.field_329 = 69;
      this.field_436 = 21;
    } else if (this.field_329 == 63) {
      this.field_435 = 31;
    } else if (this.field_329 == 60) {
      this.field_338 = 1;
      this.field_441 = 0;
      this.field_435 = 22;
      this.field_329 = 69;
      this.field_436 = 18;
    } else if (this.field_329 == 62) {
      this.field_341 = -1;
      this.field_342 = -2;
      this.field_435 = 13;
      this.field_436 = 2;
      this.field_438 = 1;
      this.method_362(0);
    }
  }

  private void method_305() {
    if (this.field_438 == 1) {
      // field_296 alternates between 0 and 2, and the label byte becomes 17 or 18 to match.
      this.field_296 = (byte) (this.field_296 == 0 ? 2 : 0);
      this.field_292[this.field_293[151] + this.field_292[this.field_293[152] + 12] + 1] = (byte) (17 + this.field_296 / 2);
      if (this.field_300 != null) {
        this.field_300.method_378(this.field_296);
      } else {
        this.method_368();
        this.method_367();
      }
    } else if (this.field_438 == 3) {
      this.field_290 = this.field_290 == 0 ? 1 : 0;
      this.field_292[this.field_293[151] + this.field_292[this.field_293[152] + 12] + 3] = (byte) (17 + this.field_290);
    }
  }

  private void method_306() {
    // Entries come in pairs, so index 5 selects option 2.
    this.field_287 = (byte) (this.field_438 / 2);
    if (this.field_339 >= 7) {
      this.field_435 = 9;
      this.field_289 = this.field_287;
    } else {
      if (this.field_340 == 0) {
        this.field_435 = 16;
        this.field_329 = 60;
        this.field_338 = 0;
        this.field_341 = 0;
      } else {
        this.field_435 = this.field_443;
      }
      this.field_288 = this.field_287;
      this.method_362(0);
    }
    this.field_438 = 0;
  }

  private void method_307() {
    // The menu entry byte is offset by 25 before it indexes the table at 249.
    this.field_339 = this.field_292[this.field_293[249]
            + this.field_292[this.field_293[151] + this.field_292[this.field_293[152] + this.field_435] + this.field_438] - 25];
    this.field_341 = this.field_292[this.field_293[248] + this.field_339];
    if (this.field_339 == 0) {
      this.field_435 = 16;
      this.field_329 = 60;
      this.field_338 = 0;
    } else {
      this.field_441 = 0;
      this.field_435 = 22;
      this.field_329 = 69;
    }
    this.field_436 = 18;
    this.method_362(0);
  }

  private void method_308() {
    this.field_435 = 15;
    this.field_438 = 0;
    this.field_292[this.field_293[153] + 116 + this.field_435] = 0;
    this.field_292[this.field_293[153] + 145 + this.field_435] = 2;
    this.field_292[this.field_293[153] + 58 + this.field_435] = 0;
    this.field_272.method_13(75);
    this.field_329 = 71;
    this.field_334 = -1;

    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 5; ++j) {
        this.field_409[i][24] = (short) (this.field_409[i][24]
                + this.field_409[i][19 + j] * this.field_292[this.field_293[112] + j] / 10);
      }
    }
  }

  private void method_309() {
    this.field_339 = 7;
    this.field_436 = this.field_435;
    if (this.field_575) {
      this.field_435 = 3;
      this.field_438 = 0;
    } else {
      this.field_435 = 13;
      this.field_438 = 1;
    }
    this.field_439 = 1;
  }

  private void method_310() {
    this.field_438 = 0;
    this.field_436 = this.field_435;
    if (this.field_339 < 7) {
      if (this.field_341 > -1) {
        this.field_435 = 16;
        this.field_329 = 62;
      } else if (this.field_435 == 4) {
        this.field_435 = 16;
        this.field_329 = 60;
        this.field_338 = 0;
      } else {
        this.field_435 = this.field_443;
      }
    } else {
      this.field_435 = 13;
      this.field_439 = 1;
      this.field_438 = 1;
    }
  }

  private void method_311() {
    if (!this.field_576) {
      this.field_436 = this.field_435;
      this.field_435 = 16;
      this.field_329 = 65;
    } else {
      this.method_352();
      this.field_435 = this.field_442;
      this.field_438 = 0;
      this.field_274 = -1;
      this.field_278 = 0;
    }
  }

  private void method_312() {
    this.field_436 = this.field_435;
    this.field_435 = 15;
    this.field_439 = this.field_438;
    this.field_329 = 71;
    this.field_292[this.field_293[153] + 145 + this.field_435] = 0;
    this.field_292[this.field_293[153] + 58 + this.field_435] = 1;
  }

  private void method_313() {
    this.field_436 = this.field_435;
    this.field_439 = this.field_438;
    this.field_576 = true;
    // Below level 7 the branch depends on field_342, and from level 7 up it depends on field_575.
    if (this.field_339 < 7 ? this.field_342 <= -1 : !this.field_575) {
      this.field_441 = 1;
      this.field_435 = 22;
      this.field_329 = 69;
      this.field_436 = 21;
    } else {
      this.field_435 = 16;
      this.field_329 = 64;
    }
  }

  private void method_314() {
    // Rows marked 1 scroll field_332 instead of moving the cursor, unless field_540 blocks the
    // move.
    if (this.field_292[this.field_293[153] + 174 + this.field_435] == 1) {
      if (!this.field_540) {
        --this.field_332;
        return;
      }
    } else {
      // Screen 12 moves in pairs. The extra decrement here plus the wrap below moves two entries.
      if (this.field_435 == 12) {
        --this.field_438;
      } else if (this.field_435 == 13 && this.field_438 == 1) {
        --this.field_438;
      }

      this.field_438 = this.field_438 > 0 ? this.field_438 - 1 : this.field_440 - 1;
    }
  }

  private void method_315() {
    if (this.field_292[this.field_293[153] + 174 + this.field_435] == 1) {
      if (!this.field_541) {
        ++this.field_332;
        return;
      }
    } else {
      // The cursor wraps within 0..field_440-1.
      this.field_438 = this.field_438 < this.field_440 - 1 ? this.field_438 + 1 : 0;
      if (this.field_435 == 12) {
        // Screen 12 forces an odd index, so 3 steps to 4 and then becomes 5.
        this.field_438 = this.field_438 / 2 * 2 + 1;
        return;
      }
      if (this.field_435 == 13 && this.field_438 == 0) {
        ++this.field_438;
      }
    }
  }

  private void method_316() {
    if (this.field_435 == 31) {
      if (this.field_342 < this.field_341 && this.field_339 < 7) {
        // Choice 0 stays 0, and any choice of 1 or more is shifted up by one, so 3 becomes 4.
        this.field_339 = this.field_341;
        if (this.field_339 >= 1) {
          ++this.field_339;
        }

        this.field_441 = 0;
        this.field_435 = 22;
        this.field_329 = 69;
        this.field_436 = 18;
      } else {
        this.field_441 = 2;
        this.field_435 = 22;
        this.field_329 = 69;
        this.field_436 = 28;
      }

      this.field_287 = this.field_288;
    }
    if (this.field_435 == 28) {
      this.method_349(this.field_484[0], this.field_484[1], this.field_484[2], this.field_484[4],
              this.field_484[5], this.field_484[6], this.field_484[7], this.field_484[8], this.field_484[9]);
      this.field_283 = false;
      this.field_351 = this.field_352;
      this.field_353 = this.field_354;
      this.field_378 = this.field_379;
      this.field_380 = this.field_381;
      this.field_448 = true;
      this.field_344 = 1;
      this.method_205();
    } else if (this.field_435 == 19) {
      this.method_282();
      this.method_250();
    } else if (this.field_435 == 30) {
      this.field_435 = 16;
      this.field_329 = 68;
      this.field_514 = true;
    } else if (this.field_435 == 29) {
      this.method_348(true, true, false, false);
      this.field_448 = true;
      this.field_435 = 28;
    }
  }

  private void method_317() {
    ++this.field_364;
    // The drag starts on the fifth call.
    if (this.field_364 > 4) {
      this.field_362 = true;
      this.field_361 = false;
      this.field_364 = 0;
      this.field_367 = 4;
      this.field_320 = 0;
      this.method_348(true, true, false, false);
      this.field_323 = 0;
      this.field_365 = this.field_351 + this.field_378;
      this.field_366 = this.field_353 + this.field_380;
      this.method_322();
    }
  }

  // Collects the side-0 units inside the marked rectangle into list 4.
  private void method_318() {
    this.field_362 = false;
    this.field_361 = false;
    this.method_322();
    this.field_376 = 0;

    // The rectangle is exclusive of its origin row and column, covering origin + 1 through origin
    // + size.
    for (this.field_375 = this.field_358 + 1; this.field_375 <= this.field_358
            + this.field_360; ++this.field_375) {
      for (this.field_374 = this.field_357 + 1; this.field_374 <= this.field_357
              + this.field_359; ++this.field_374) {
        this.field_373 = this.field_406[this.field_375][this.field_374];
        // Only live side-0 units are picked up. Dead units carry -1 in 1919 and fail the > 0 test.
        if (this.field_373 >= 1 && this.field_373 <= 50 && this.field_410[1919 + this.field_373] > 0) {
          // At most 50 are stored, but the count keeps rising, so field_377 is clamped below.
          if (this.field_376 < 50) {
            this.field_369[4][this.field_376] = this.field_373;
            this.field_410[909 + this.field_373] = 4;
          }

          ++this.field_376;
        }
      }
    }

    if (this.field_369[4][0] == 0) {
      this.field_349 = 0;
      this.field_320 = 0;
      this.field_367 = -1;
    } else if (this.field_369[4][1] == 0) {
      this.field_410[909 + this.field_369[4][0]] = 0;
      this.method_276(this.field_369[4][0]);
      this.field_369[4][0] = 0;
      this.field_367 = -1;
    } else {
      this.field_367 = 4;
      this.field_349 = 1;
      this.field_377 = this.field_376;
      if (this.field_377 > 50) {
        this.field_377 = 50;
      }
    }

    // The rectangle is always cleared, whatever the box caught.
    this.field_360 = 0;
    this.field_359 = 0;
    this.field_358 = 0;
    this.field_357 = 0;
  }

  private void method_319() {
    this.field_371 = false;
    this.field_372 = 0;
    switch (this.field_310) {
      case 7:
        this.field_368 = 2;
        break;
      case 9:
        this.field_368 = 3;
        break;
      default:
        return;
    }
    this.field_376 = 0;
    while (this.field_376 < 50) {
      if (this.field_367 != -1) {
        // The source slot is read before the same slot of the target list is cleared. This lets a
        // list be re-stored onto itself.
        this.field_373 = this.field_369[this.field_367][this.field_376];
      } else if (this.field_376 == 0) {
        this.field_373 = this.field_320;
      } else {
        this.field_373 = 0;
      }

      // Row 0 of field_369 serves as scratch space for the copy.
      this.field_369[0][this.field_376] = this.field_373;
      this.field_410[909 + this.field_369[this.field_368][this.field_376]] = 0;
      this.field_369[this.field_368][this.field_376] = 0;
      ++this.field_376;
    }

    this.field_376 = 0;

    while (this.field_376 < 50) {
      this.field_373 = this.field_369[0][this.field_376];
      if (this.field_373 != 0) {
        // The unit is removed from any list that holds it before joining the target list, so it
        // belongs to only one list.
        this.method_321(this.field_373);
        this.field_369[this.field_368][this.field_376] = this.field_373;
        this.field_410[909 + this.field_373] = this.field_368;
      }

      ++this.field_376;
    }

    this.field_349 = 1;
    this.field_367 = this.field_368;
    this.field_320 = 0;
    this.method_348(true, true, false, false);
  }

  private void method_320() {
    this.field_371 = false;
    this.field_372 = 0;
    switch (this.field_310) {
      case 7:
        this.field_368 = 2;
        break;
      case 9:
        this.field_368 = 3;
        break;
      default:
        return;
    }

    // Recalling the group that is already active centres the view on its first unit instead.
    if (this.field_367 == this.field_368) {
      this.method_329(this.field_369[this.field_367][0], 0);
    } else if (this.field_369[this.field_368][0] != 0) {
      this.field_367 = this.field_368;
      this.method_322();
      this.field_377 = 0;
      this.field_376 = 0;

      while (this.field_376 < 50) {
        if (this.field_369[this.field_367][this.field_376] != 0) {
          this.field_410[909 + this.field_369[this.field_367][this.field_376]] = this.field_367;
          ++this.field_377;
        }

        ++this.field_376;
      }

      this.field_349 = 1;
      this.field_320 = 0;
      this.method_348(true, true, false, false);
    }
  }

  // Removes the unit from whichever selection list holds it.
  final void method_321(int id) {
    byte list;
    for (int a = 0; a < 5; ++a) {
      list = a < 4 ? this.field_292[this.field_293[125] + a] : (byte) 4;
      if (list != -1) {
        for (int b = 0; b < 50; ++b) {
          // The search returns at the first match, so each id is expected to sit in one list only.
          // Later entries shift left and the last slot becomes 0.
          if (this.field_369[list][b] == id) {
            while (b < 50) {
              this.field_369[list][b] = b < 49 ? this.field_369[list][b + 1] : (byte) 0;
              ++b;
            }

            // The active list is dropped only when it becomes empty and it is the list this unit
            // was recorded in.
            if (this.field_369[list][0] == 0 && this.field_367 == this.field_410[909 + id]) {
              if (this.field_349 == 1) {
                this.field_349 = 0;
              }

              this.field_367 = -1;
            }

            this.field_410[909 + id] = 0;
            return;
          }
        }
      }
    }
  }

  private void method_322() {
    for (int j = 0; j < 50; ++j) {
      if (this.field_369[4][j] != 0) {
        this.field_410[909 + this.field_369[4][j]] = 0;
        this.field_369[4][j] = 0;
      }
    }
  }

  private void method_323() {
    if (this.field_362) {
      this.field_362 = false;
      this.field_367 = -1;
      this.field_320 = 0;
      this.field_360 = 0;
      this.field_359 = 0;
      this.field_358 = 0;
      this.field_357 = 0;
    }
  }

  private void method_324() {
    this.field_351 = this.field_355;
    this.field_353 = this.field_356;
    // The loops clamp the scroll one step at a time. With 399 = 96 and a view width 403 of 10, x
    // stays within 0..86.
    while (this.field_378 < 0) {
      ++this.field_378;
    }

    // A negative y is only allowed while field_337 is set.
    while (this.field_380 < 0 && !this.field_337) {
      ++this.field_380;
    }

    while (this.field_378 + this.field_403 > this.field_399) {
      --this.field_378;
    }

    // The y limit is strict. With 400 = 96 and 404 = 10, y ends at 84 or below.
    while (this.field_380 + this.field_404 >= this.field_400 - 1) {
      --this.field_380;
    }
  }

  private void method_325() {
    if (this.field_371) {
      // The flag stays on for 11 calls and is then cleared.
      ++this.field_372;
      if (this.field_372 > 10) {
        this.field_371 = false;
        this.field_372 = 0;
      }
    }
  }

  // Side of a unit id: 0 for 1..50, 1 for 51..100, otherwise 2.
  private static byte method_326(int value) {
    return value >= 1 && value <= 50 ? 0
            : (byte) (value >= 51 && value <= 100 ? 1 : 2);
  }

  // Creates a unit in the first free slot of the side; returns its id or -1 when the side is full.
  final byte method_327(byte side, byte x, byte y, byte type, byte variant) {
    // When field_410 says side 1 has no AI, side 1's stat rolls below use side 0's bases, but the
    // slot range and counters still use the real side.
    byte effectiveSide = side == 1 && Lockstep.aiDisabledForSide1() ? (byte) 0 : side;
    // Ids are grouped by side: side 0 owns 1..50 and side 1 owns 51..100. For example, side 1 with
    // free slot 3 gets id 51 + 3 = 54.
    byte base = (byte) (1 + side * 50);
    byte slot = 0;
    // A slot is taken while its 1919 entry is nonzero, and that includes the -1 that method_328
    // writes. Dead units therefore keep their slot.
    while (this.field_410[1919 + base + slot] != 0) {
      ++slot;
    }

    if (slot >= 50) {
      V3Runtime.created(-1, side, type, this.field_410);
      return -1;
    }
    byte u = (byte) (slot + base);
    if (this.field_488) this.field_539 = true;

    // field_410 holds per-unit columns 101 bytes wide, indexed by unit id. Position is written to
    // three columns so that every copy starts out equal.
    this.field_410[3131 + u] = this.field_410[6262 + u] = this.field_410[0 + u] = x;
    this.field_410[3232 + u] = this.field_410[6363 + u] = this.field_410[101 + u] = y;
    this.field_410[303 + u] = 0;
    this.field_410[202 + u] = 0;
    this.field_410[808 + u] = 0;
    this.field_410[909 + u] = 0;
    this.field_410[1111 + u] = 0;
    this.field_410[4949 + u] = (byte) (4 + (variant & 7));
    this.field_410[606 + u] = 3;
    this.field_410[1313 + u] = 0;
    this.field_410[1414 + u] = type;
    // The low three variant bits scale several stats. A 0x20 bit raises the roll bounds below by
    // 3, bits 3-4 pick the 7575 band, and 0x40 randomises 6565.
    this.field_410[1616 + u] = (byte) ((variant & 7) * 2 + this.method_363(255, 2));
    this.field_410[1717 + u] = (byte) ((variant & 7) * 2 + this.method_363(255, 2));
    this.field_410[1818 + u] = (byte) (3 + (variant & 7));
    // Side 0 starts these three stats from a base of 75 and side 1 from 50, before the roll is
    // added.
    this.field_410[2020 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.method_363(255, 25));
    this.field_410[2121 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.method_363(255, 25));
    this.field_410[505 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.method_363(255, 25));

    int b = (variant & 0x20) != 0 ? 3 : 0;
    int T0 = this.method_363(255, 3);
    int T1 = this.method_363(255, 3);

    this.field_410[6969 + u] = (byte) (T0 == 0 ? 2 + this.method_363(255, 2 + b) : 1);
    this.field_410[7070 + u] = (byte) (T0 == 1 ? 2 + this.method_363(255, 2 + b) : 1);
    this.field_410[7272 + u] = (byte) (T0 == 2 ? 2 + this.method_363(255, 2 + b) : 1);
    this.field_410[7171 + u] = (byte) (T1 == 0 ? 2 + this.method_363(255, 2 + b) : 1);
    this.field_410[7373 + u] = (byte) (T1 == 1 ? 2 + effectiveSide + this.method_363(255, 2 + b) : 1 + effectiveSide);
    this.field_410[7474 + u] = (byte) (T1 == 2 ? 2 + this.method_363(255, 2 + b) : 1);

    this.field_410[7575 + u] = (byte) (1 + (variant >> 3 & 3) * 3 + this.method_363(255, 3));
    this.field_410[6464 + u] = 69;
    this.field_410[3434 + u] = -1;
    this.field_410[3535 + u] = 0;
    this.field_410[3636 + u] = 0;
    this.field_410[3737 + u] = (byte) (2 + this.method_363(255, 2));
    this.field_410[3838 + u] = u;
    this.field_410[4545 + u] = 0;
    this.field_410[4646 + u] = -1;
    this.field_410[4747 + u] = u;
    this.field_410[4848 + u] = 0;
    int lowBits = this.method_363(255, 3);
    int highBits = this.method_363(15, 4);
    // lowBits sits in the two low bits. For example, highBits 5 and lowBits 2 pack to 22.
    this.field_410[5151 + u] = (byte) (highBits << 2 | lowBits);
    // field_559 == 1 always sets the flag and field_559 == 0 never does. Any other value picks
    // whichever of counters 12 and 13 is behind, which keeps them balanced.
    if (this.field_409[side][12] > this.field_409[side][13] && this.field_559 != 0 || this.field_559 == 1) {
      this.field_410[1515 + u] = 1;
      this.field_409[side][13]++;
    } else {
      this.field_410[1515 + u] = 0;
      this.field_409[side][12]++;
    }
    if (type < 12) {
      this.field_410[2828 + u] = 17;
      this.field_410[2929 + u] = 14;
      this.field_410[1919 + u] = this.field_410[6767 + u] = (byte) (5 + this.method_363(255, 10));
      this.field_410[1010 + u] = 8;
    } else {
      this.field_410[2828 + u] = 69;
      this.field_410[2929 + u] = 8;
      // A flag of 0 adds 10 and a flag of 1 adds nothing. For example, with field_339 0, effective
      // side 1 and flag 0, the result is 20 + 10 plus the roll.
      this.field_410[6767 + u] = this.field_410[1919 + u] = (byte) (
              ((this.field_339 == 0 && effectiveSide == 1) ? 20 : 40)
                      + (this.field_410[1515 + u] - 1) * -10 + this.method_363(255, 15)
      );
      // Variant 0 gives 8. Otherwise the result is 9 minus the low bits, so variant 3 gives 6.
      this.field_410[1010 + u] = (byte) ((variant & 7) == 0 ? 8 : 9 - (variant & 7));
    }
    this.field_410[4444 + u] = u;
    this.field_410[6565 + u] = 9;
    if ((variant & 0x40) != 0) {
      this.field_410[6565 + u] = (byte) this.method_363(255, 4 + effectiveSide * 2);
    }
    if (this.field_339 == 3) {
      this.field_410[6565 + u] = 0;
    }
    if ((this.field_339 == 4 || this.field_339 == 5) && this.field_410[6565 + u] == 1) {
      this.field_410[6565 + u] = 3;
    }
    this.field_410[3333 + u] = -1;
    this.field_410[8282 + u] = this.field_410[7979 + u] = 0;
    this.field_410[8080 + u] = 0;
    this.field_410[2626 + u] = this.field_410[2525 + u] = this.field_410[2424 + u] = this.field_410[2323 + u] = this.field_410[2222 + u] = 0;
    this.method_333(u);
    this.method_332(u);
    // The grid only gets the new id when the cell is empty, so an occupant already there is kept.
    if (this.field_406[y][x] == 0) this.field_406[y][x] = u;
    // While field_337 is set, the unit is placed without updating counters or the on-screen
    // notice.
    if (!this.field_337) {
      this.field_409[side][11]++;
      if (this.showFor(side)) {
        this.method_350((byte) 1, x, y, this.uiSlot(u));
      }
      this.field_409[side][19]++;
    }
    if (side == 0)
      this.field_271.method_190(this.field_410[0 + u], this.field_410[101 + u], this.field_410[4949 + u]);
    V3Runtime.created(u, side, type, this.field_410);
    return u;
  }

  final void method_328(byte id) {
    // Integer division maps ids 1..50 to team 0 and 51..100 to team 1.
    byte team = (byte) ((id - 1) / 50);
    int cellX = this.field_410[0 + id]
            + this.field_292[this.field_293[1] + this.field_410[606 + id]];
    int cellY = this.field_410[101 + id]
            + this.field_292[this.field_293[1] + 8 + this.field_410[606 + id]];
    // The cell is the one ahead of the unit in its facing. It is only rewritten when it holds the
    // -128 marker and the unit passes the two checks.
    if ((this.field_410[2929 + id] & 255) <= 7
            && (this.field_410[1111 + id] & 15) < (this.field_292[this.field_293[15] + (this.field_410[606 + id] & 1) * 9 + this.field_410[1010 + id] - this.field_410[7777 + id]] + 1) / 2
            && this.field_406[cellY][cellX] == -128) {
      this.field_406[cellY][cellX] = (byte) (this.field_410[4545 + id] >= 111 ? -this.field_410[4545 + id] : 0);
    }
    // The unit leaves its selection list before it is marked dead. After the -1 it would fail the
    // liveness test in method_318 anyway.
    this.method_321(id);
    this.method_331(id);
    this.field_410[1919 + id] = -1;
    this.method_279(id);
    if (this.field_488 || id == this.field_410[8810 + this.field_323]) {
      this.field_539 = true;
    }
    if (!this.field_337) {
      if (this.showFor(team)) {
        this.method_350((byte) 3, this.field_410[0 + id],
                this.field_410[101 + id], this.uiSlot(id));
      }
      // A death is counted for the opposing team.
      this.field_409[1 - team][22]++;
    }
  }

  // Moves the view to a unit (id > 0), an id above 100 or a negative id; -100 shifts the current view.
  private void method_329(int targetId, int offset) {
    // The old view is saved so that method_316 can restore it when leaving screen 28.
    this.field_379 = this.field_378;
    this.field_381 = this.field_380;
    if (targetId > 100) {
      // Ids above 100 use a second table of 22-byte rows indexed from 101.
      this.field_378 = (byte) (this.field_410[9359 + targetId - 101] - this.field_355);
      this.field_380 = (byte) (this.field_410[9381 + targetId - 101] - this.field_356 + offset);
    } else if (targetId > 0) {
      this.field_378 = (byte) (this.field_410[0 + targetId] - this.field_355);
      this.field_380 = (byte) (this.field_410[101 + targetId] - this.field_356 + offset);
    } else if (targetId == -100) {
      // -100 shifts the current view rather than jumping to a unit.
      this.field_378 -= this.field_355;
      this.field_380 -= this.field_356 - offset;
    } else if (targetId >= 0) {
      // Id 0 leaves the view alone. The previous position was already copied into 379/381 just
      // above.
      return;
    } else {
      // A negative id centres on an entry. The offset is half its size from the table, for example
      // a size of 6 moves it by 3.
      this.field_378 = (byte) (this.field_410[8383 + -targetId]
              + (this.field_292[this.field_293[138] + 104 + this.field_410[8749 + -targetId]] >> 1)
              - this.field_355);

      this.field_380 = (byte) (this.field_410[8444 + -targetId]
              + (this.field_292[this.field_293[138] + 130 + this.field_410[8749 + -targetId]] >> 1)
              - this.field_356 + offset);
    }

    // Every move goes through the clamp, so out-of-range targets end up at the map edge.
    this.method_324();
    this.field_448 = true;
  }
}
