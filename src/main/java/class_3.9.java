import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class class_3 extends Canvas implements Runnable {
  class_2 field_271;
  int field_274;
  int field_279;
  byte field_287;
  byte[] field_292;
  short[] field_293;
  short[] field_294;
  boolean field_309;
  boolean field_337;
  byte field_339;
  byte field_343;
  byte field_351;
  byte field_352;
  byte field_353;
  byte field_354;
  byte field_355;
  byte field_356;
  boolean field_361 = false;
  boolean field_362 = false;
  byte field_367;
  byte[][] field_369;
  byte field_378;
  byte field_379;
  byte field_380;
  byte field_381;
  short field_399 = 96;
  short field_400 = 96;
  short field_401 = 96;
  short field_402 = 96;
  byte field_403;
  byte field_404;
  byte[][] field_405;
  byte[][] field_406;
  int[][][] field_407;
  short[][] field_409;
  byte[] field_410;
  byte[][] field_418;
  byte[][][] field_419;
  byte[][] field_420;
  byte[][][] field_421;
  byte[][][] field_422;
  byte[][] field_425;
  short[][] field_429;
  byte[][] field_430;
  int field_431;
  int field_432;
  boolean[] field_484 = new boolean[20];
  boolean field_488;
  int field_510;
  boolean field_531;
  boolean field_533;
  boolean field_535;
  byte field_559;
  byte[] field_564;
  byte[][] field_565;
  int[] field_566;
  byte field_567;
  int[] field_568;
  byte[] field_569;

  // Queues a command (type != 100) or advances the queue (type == 100).
  final void method_350(byte type, byte dy, byte tx, byte ty) {
    if (this.field_274 != 0 && this.field_343 <= 0) {
      boolean need_ai = false;
      if (type != 100) {
        need_ai = true;
        for (int i = 0; i < 10; i++) {
          // A slot holding 0 is free. When all 10 slots are taken, the command is dropped.
          if (this.field_564[i] == 0) {
            this.field_564[i]    = type;
            this.field_565[0][i] = dy;
            this.field_565[1][i] = tx;
            this.field_565[2][i] = ty;
            this.field_566[i]    = 0;
            break;
          }
        }
      } else if (this.field_564[0] != 0) {
        need_ai = true;
        this.field_567 = 0;

        // Slot 9's age is never increased.
        for (int i = 0; i < 9; i++) {
          this.field_566[i]++;
        }

        boolean chk = false;
        // The head entry moves on after 2 ticks when another entry waits, and after 5 ticks when
        // it is alone.
        if (this.field_564[1] != 0) {
          if (this.field_566[0] > 1) {
            chk = true;
          }
        } else if (this.field_566[0] > 4) {
          chk = true;
        }
        if (chk) {
          for (int i = 0; i < 9; i++) {
            this.field_564[i] = this.field_564[i + 1];
            this.field_565[0][i] = this.field_565[0][i + 1];
            this.field_565[1][i] = this.field_565[1][i + 1];
            this.field_565[2][i] = this.field_565[2][i + 1];
            this.field_566[i] = this.field_566[i + 1];
            this.field_564[i + 1] = 0;
          }
          // A head entry left alone restarts its age, so it gets the full 5-tick hold.
          if (this.field_564[0] != 0 && this.field_564[1] == 0) {
            this.field_566[0] = 0;
          }
        }
      }
      if (need_ai && (this.field_484[1] || this.field_484[9])) {
        method_348(this.field_484[0], true, false, this.field_484[4]);
        // field_567 is 1 when the head entry has a nonzero dy or tx.
        this.field_567 = (byte) ((this.field_565[0][0] == 0 && this.field_565[1][0] == 0) ? 0 : 1);
      }
    }
  }

  /**
   * The order matters: clear the state, decode the tiles, init relics, place units, then bind the
   * runtimes to the filled grids. Any exception silently ends loading at that step.
   */
  private void method_351(byte map) {
    try {
      field_339 = map;
      v5Plan_configure(field_292, field_339);
      method_352();
      method_353();
      Relics.init(field_339, field_401, field_402, field_406, field_405);
      method_354();
      V2Runtime.newMap(field_339, field_401, field_402, field_410, field_406, field_405);
      V3Runtime.bind(field_339, field_401, field_402, field_410, field_406, field_405,
        field_409, field_292, field_293, field_294, field_407, field_274);
      ElephantMotion.reset(field_410, field_274);
      ReptileMotion.reset(field_410, field_274);
    } catch (Exception e) {
    }
  }

  private void method_352() {
    ReptileMotion.clear();
    ElephantMotion.clear();
    V5Fix.clear();
    V3Runtime.clear();
    V2Runtime.clear();
    Relics.clear();
    v7Blood_clear();
    field_407 = new int[2][4][112];
    field_362 = false;
    field_361 = false;
    field_367 = -1;
    for (int i = 0; i < field_294[121]; i++) {
      field_410[i] = 0;
    }
    // Each of the three ranges has 101 entries, with indexes 0 to 100.
    for (int i = 0; i <= 100; i++) {
      field_410[4040 + i] = -100;
      field_410[4242 + i] = 1;
      field_410[4343 + i] = -1;
    }
    for (int i = 0; i < 50; i++) {
      field_369[4][i] = (byte) (field_369[3][i] = (byte) (field_369[2][i] = 0));
    }
    for (int i = 0; i < 10; i++) {
      field_564[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      field_422[0][i][2] = -1;
    }
    for (byte t = 0; t < 30; t++) {
      field_418[0][t] = 0;
    }
    for (byte i = 0; i < 3; i++) {
      for (byte j = 0; j < 96; j++) {
        field_407[0][i][j] = 0;
      }
    }
    for (byte i = 0; i < 10; i++) {
      for (byte j = 0; j < 12; j++) {
        field_419[0][i][j] = 0;
        field_419[1][i][j] = 0;
      }
    }
    for (byte i = 0; i < 30; i++) {
      for (byte j = 0; j < 4; j++) {
        field_420[j][i] = 0;
      }
      for (byte j = 0; j < 5; j++) {
        field_421[1][j][i] = 0;
        field_421[0][j][i] = 0;
      }
    }
    for (int i = 0; i < 112; i++) {
      for (int j = 0; j < 112; j++) {
        field_406[i][j] = field_405[i][j] = 0;
      }
    }
    for (int i = 0; i < field_404 + 3; i++) {
      for (int j = 0; j < field_403; j++) {
        field_425[i][j] = 0;
      }
    }
    // Table 409 is kept when field_337 is set. Only entry [0][16] is always reset.
    if (!field_337) {
      for (byte t = 0; t < 26; t++) {
        field_409[1][t] = field_409[0][t] = 0;
      }
      field_409[0][17] = 0;
    }
    field_409[0][16] = 1;
    method_224();
    field_274 = 0;
    field_279 = 0;
    field_535 = false;
    field_533 = false;
    field_488 = false;
    field_531 = false;
    field_432 = 0;
    field_431 = 0;
    field_510 = 0;
    field_343 = 0;
    field_567 = 0;
    field_271.method_24();
    method_205();
    field_309 = true;
  }

  // Decodes the run-length encoded tile map of the current level.
  private void method_353() {
    int tidx = 0;
    int d_src = 0;
    try {
      // Requests collection and yields to other threads before the long decode loop.
      System.gc();
      Thread.yield();

      // Starting run at 10 makes the first cell read a byte from the stream instead of using tile
      // 0.
      int run  = 10;
      int tile = 0;
      // field_401/402 keep the full stored size. field_399/400 are the playable size: level 0 is
      // fixed at 40x32, and level 5 loses 32 columns.
      field_399 = field_401 = (short) field_292[field_293[149] + (field_339 * 2)];
      field_400 = field_402 = (short) field_292[field_293[149] + (field_339 * 2) + 1];
      if (field_339 == 0) {
        field_399 = 40;
        field_400 = 32;
      } else if (field_339 == 5) {
        field_399 -= 32;
      }
      for (int i4 = 0; i4 < field_402; i4++) {
        for (int i5 = 0; i5 < field_401; i5++) {
          // Run-length decoding. A byte of 250 or more selects scheme k = byte - 250: the cell
          // gets tile table[6 + k], run restarts at 0, and the tile repeats until run reaches
          // table[k]. For example, with k = 2 the cell gets table[8] for table[2] cells. Any other
          // byte is a single cell, because run is already at or past the limit.
          if (run >= field_292[field_293[197] + 0 + d_src]) {
            tile = (short) (field_569[field_568[field_292[field_293[248] + field_339]] + tidx] & 0xff);
            tidx++;
            if (tile >= 250) {
              d_src = tile - 250;
              run = 0;
              tile = (field_292[field_293[197] + 6 + d_src] & 0xff);
            }
          }
          run++;
          int t2 = tile;
          if (tile <= 8) {
            // Tiles 0 to 8 are shifted by the value from method_363 before they are stored.
            t2 = (tile + method_363(3, 3));
          }
          field_405[i4][i5] = (byte) t2;
          boolean blocked = ((field_429[9][t2] & 65535) >> 13 & 1) == 1;
          if ((t2 >= 175 || blocked) && field_406[i4][i5] != -127) {
            field_406[i4][i5] = -126;
          } else if (field_406[i4][i5] == -126) {
            field_406[i4][i5] = 0;
          }
          if (field_339 != 3) {
            if (((field_430[16][t2] & 65535) >> 6 & 3) == 2) {
              field_406[i4][i5] = -125;
            }
            if (t2 >= 180 && t2 <= 231) {
              field_406[i4][i5] = -124;
            } else if (t2 >= 175 && t2 <= 179) {
              // Tiles 175 to 179 map to object numbers 1 to 5.
              int i8 = (t2 - 175) + 1;
              byte z = field_292[field_293[110] + i8];
              method_343(i8, i5, i4, z);
            }
          }
          // The top row, bottom row and right column are always blocked. The left column is not
          // forced.
          if (i4 == 0 || i4 == field_402 - 1 || i5 == field_401 - 1) {
            field_406[i4][i5] = -126;
          }
        }
      }
      for (int i4 = 0; i4 < field_400; i4++) {
        for (int i10 = 1; i10 < field_399 - 1; i10++) {
          // The lookup index is 9772 - marker. For example, marker -100 reads field_410[9872].
          // Columns run only from 1 to field_399 - 2, so both neighbours exist.
          if (method_342(field_406[i4][i10]) && field_410[9833 + (field_406[i4][i10] + 61) * (-1)] == 5) {
            byte t3;
            if ((t3 = field_405[i4][i10 - 1]) == 33 || t3 == 34 || t3 == 37 || t3 == 38) {
              // A -127 marker is kept by the blocked-cell test above, which never overwrites it
              // with -126.
              field_406[i4][i10 - 1] = -127;
            }
            if ((t3 = field_405[i4][i10 + 1]) == 33 || t3 == 34 || t3 == 37 || t3 == 38) {
              field_406[i4][i10 + 1] = -127;
            }
          }
        }
      }
    } catch (Exception e) {
      if (field_339 == 12) {
        v6Reptile_pond(field_405, field_406, field_401, field_402);
      }
      return;
    }
    if (field_339 == 12) {
      v6Reptile_pond(field_405, field_406, field_401, field_402);
    }
  }

  private void method_354() {
    method_355();
    field_409[0][17] = (short) (field_339 == 3 ? 0 : 1);
    if (Lockstep.aiDisabledForSide1()) {
      field_409[1][17] = 0;
      // Online, side 1's entry 17 is the first id from 51 to 100 that passes both checks, or 0 if
      // none does.
      for (int i = 51; i <= 100; i++) {
        if (field_410[1919 + i] > 0 && field_410[1414 + i] >= 12) {
          field_409[1][17] = (short) i;
          break;
        }
      }
    }
    field_351 = field_355;
    field_353 = field_356;
    field_378 = field_379 = (byte) (field_292[field_293[150] + (field_339 * 2)] - field_351);
    field_380 = field_381 = (byte) (field_292[field_293[150] + (field_339 * 2) + 1] - field_353);
    method_324();
    // The second copies are made equal to the first after method_324 has run.
    field_379 = field_378;
    field_381 = field_380;
    field_352 = field_351;
    field_354 = field_353;
    field_271.method_49();
  }

  private void method_355() {
    // field_559 is 0 during placement on level 3 and is set to 2 after it.
    if (field_339 == 3) {
      field_559 = 0;
    }
    method_355_orig();
    // Mirroring runs after normal placement, which skipped side 1's entries.
    if (Lockstep.aiDisabledForSide1()) {
      onlineMirrorSide1();
    }
  }

  /**
   * Table rows per entry are: 0 owner/code, 1 type, 2 x, 3 y, 4 extra. Each row holds tot bytes.
   * An entry is true when it belongs to side 1, and side 1 is then placed by onlineMirrorSide1.
   */
  private boolean mirrorSkip(int offs, int tot, int idx) {
    byte t = field_292[offs + 1 * tot + idx];
    byte a = field_292[offs + 0 * tot + idx];
    return t >= 0 ? a == 1 : (t == -1 && (a & 1) == 1);
  }

  // Places side 1's units as a shifted copy of side 0's spawn layout.
  private void onlineMirrorSide1() {
    int offs  = field_293[v2SpawnBase() + field_339];
    int tot   = field_292[field_293[262] + field_339];
    byte s0x = -1;
    byte s0y = -1;
    int s1x = -1;
    byte s1y = -1;
    for (byte i = 0; i < tot; i++) {
      byte a = field_292[offs + 0 * tot + i];
      byte t = field_292[offs + 1 * tot + i];
      if (a == -1 || t < 0) {
        continue;
      }
      // The side-0 anchor is the first side-0 unit, but any unit of type 3 replaces it, so the
      // last such unit wins.
      if (a == 0 && (s0x < 0 || t == 3)) {
        s0x = field_292[offs + 2 * tot + i];
        s0y = field_292[offs + 3 * tot + i];
      }
      if (a == 1 && s1x < 0) {
        s1x = field_292[offs + 2 * tot + i];
        s1y = field_292[offs + 3 * tot + i];
      }
    }
    // With no side-0 unit, nothing is placed and side1HasChief keeps its previous value.
    if (s0x < 0) {
      return;
    }
    if (s1x < 0) {
      // With no side-1 unit, the anchor is mirrored across the width. For example, width 40 and
      // s0x 5 give s1x 34, so the shift is 29.
      s1x = field_399 - 1 - s0x;
      s1y = s0y;
    }
    final int shift_x = s1x - s0x;
    final int shift_y = s1y - s0y;

    Lockstep.side1HasChief = false;
    for (byte i = 0; i < tot; i++) {
      byte a = field_292[offs + 0 * tot + i];
      byte t = field_292[offs + 1 * tot + i];
      if (a == -1) {
        continue;
      }
      final int sx = field_292[offs + 2 * tot + i] + shift_x;
      final int sy = field_292[offs + 3 * tot + i] + shift_y;
      final byte nn = field_292[offs + 4 * tot + i];
      if (t >= 0 && a == 0) {
        // search rings of growing radius for a free spot
        outer:
        for (int r = 0; r <= 8; r++) {
          for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
              // Only cells on the square ring of radius r are tried, so nearer cells are tried
              // first. Up to 8 rings are tried.
              if (Math.max(Math.abs(dy), Math.abs(dx)) != r) continue;
              final int x = sx + dx;
              final int y = sy + dy;
              if (x < 2 || y < 2 || x >= field_399 - 3 || y >= field_400 - 3) continue;
              final byte r2 = method_335((byte) 1, t, x, y, nn, true, -1);
              if (r2 > 0) {
                if (r2 == 31 && t == 3) Lockstep.side1HasChief = true;
                break outer;
              }
            }
          }
        }
      } else if (t == -1 && (a & 1) == 0) {
        // Unlike the normal placement, field_287 is not added here.
        final byte pos_type = (byte) (a >> 1);
        outer2:
        for (int r = 0; r <= 8; r++) {
          for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
              if (Math.max(Math.abs(dy), Math.abs(dx)) != r) continue;
              final int x = sx + dx;
              final int y = sy + dy;
              if (x < 1 || y < 1 || x >= field_399 - 1 || y >= field_400 - 1) continue;
              if (field_406[y][x] != 0 || (field_405[y][x] & 255) > 5) continue;
              method_327((byte) 1, (byte) x, (byte) y, nn, pos_type);
              break outer2;
            }
          }
        }
      }
    }
  }

  private void method_355_orig() {
    final boolean nGm = Lockstep.aiDisabledForSide1();
    int i3 = field_293[v2SpawnBase() + field_339];
    int i2 = field_292[field_293[262] + field_339];
    for (byte i = 0; i < i2; i++) {
      if (field_292[i3 + 0 * i2 + i] == -1) {
        continue;
      }
      if (!nGm || !mirrorSkip(i3, i2, i)) {
        if (field_292[i3 + 1 * i2 + i] >= 0) {
          method_335(
            field_292[i3 + 0 * i2 + i],
            field_292[i3 + 1 * i2 + i],
            field_292[i3 + 2 * i2 + i],
            field_292[i3 + 3 * i2 + i],
            field_292[i3 + 4 * i2 + i],
            true,
            -1
          );
        } else if (field_292[i3 + 1 * i2 + i] == -1) {
          method_327(
            (byte) (field_292[i3 + 0 * i2 + i] & 1),
            field_292[i3 + 2 * i2 + i],
            field_292[i3 + 3 * i2 + i],
            field_292[i3 + 4 * i2 + i],
            (byte) ((field_292[i3 + 0 * i2 + i] >> 1) + ((field_292[i3 + 0 * i2 + i] & 1) != 0 ? field_287 : (byte) 0))
          );
        } else if (field_292[i3 + 1 * i2 + i] == -2) {
          method_371(
            1,
            field_292[i3 + 2 * i2 + i],
            field_292[i3 + 3 * i2 + i],
            field_292[i3 + 0 * i2 + i]
          );
        }
      }
      // Eleven values per side are copied, at stride 11 per side and level, and side 1 is scaled
      // by 20. Online, side 1 copies side 0 unscaled. Levels 1 and 6 skip this, and only the first
      // tot entries are reached.
      if (i <= 10 && field_339 != 1 && field_339 != 6) {
        field_409[0][i] = (short) field_292[field_293[263] + 11 * (field_339 * 2) + i];
        field_409[1][i] = (short) field_292[field_293[263] + 11 * (field_339 * 2 + 1) + i];
        field_409[1][i] *= 20;
        if (Lockstep.aiDisabledForSide1()) {
          field_409[1][i] = field_409[0][i];
        }
      }
    }
    if (field_339 == 0) {
      field_410[7476] = 4;
      field_410[7479] = 5;
      if (v8Wild_active(field_339)) {
        v4Herd_init(field_410, field_406, field_401, field_402, field_405);
      }
      if (v8Wild_active(field_339)) {
        v5Plan_testElephants(field_410, field_406, field_405, field_401, field_402);
      }
      if (v8Wild_active(field_339)) {
        v6Reptile_init(field_410, field_406, field_405, field_401, field_402);
      }
    } else {
      if (field_339 == 3) {
        field_559 = 2;
      }
      if (v8Wild_active(field_339)) {
        v4Herd_init(field_410, field_406, field_401, field_402, field_405);
      }
      if (v8Wild_active(field_339)) {
        v5Plan_testElephants(field_410, field_406, field_405, field_401, field_402);
      }
      if (v8Wild_active(field_339)) {
        v6Reptile_init(field_410, field_406, field_405, field_401, field_402);
      }
    }
  }

  /**
   * Returns false when drawRegion throws, for example when the source region lies outside the
   * image.
   */
  static boolean method_356(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
    try {
      g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void method_357(Graphics g, int x, int y, int w, int h) {
    g.fillRect(0 + x, 0 + y, w, h + 0);
  }

  static void method_358(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  private static void method_359(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  private static void method_360(Graphics g, int x0, int y0, int x1, int y1) {
    g.drawLine(x0, y0, x1, y1);
  }

}
