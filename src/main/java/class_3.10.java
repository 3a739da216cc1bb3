import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class class_3 extends Canvas implements Runnable {
  class_2 field_271;
  int field_274;
  byte field_287;
  byte field_288;
  byte field_289;
  int field_290 = 1;
  byte[] field_292;
  short[] field_293;
  short[] field_294;
  byte field_296;
  static byte field_297;
  static byte field_298;
  byte[] field_299;
  class_5 field_300;
  byte field_301;
  boolean field_317;
  byte field_338;
  byte field_339;
  byte field_340;
  byte field_341 = -1;
  byte field_342 = -1;
  byte field_343;
  byte field_344 = 2;
  byte field_351;
  byte field_352;
  byte field_353;
  byte field_354;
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
  byte field_435;
  byte field_436;
  byte field_437;
  byte field_443 = 4;
  byte field_519;
  boolean field_533;
  boolean field_535;
  byte field_537;
  byte[] field_538;
  byte[] field_560;
  String field_574;
  boolean field_575;
  Random field_577;
  boolean field_578;
  boolean field_579;
  boolean field_580;
  boolean field_581;
  boolean field_582;
  boolean field_583;
  int[] field_587;
  int[] field_588;
  boolean field_589;
  boolean field_590;
  boolean field_591;

  private boolean method_361(int slot) {
    boolean z = false;
    try {
      System.gc();
      Thread.yield();
      RecordStore rms;
      // Slot 0 holds the settings record and every other slot a game state. Only record 1 is read,
      // and an empty store returns false.
      if ((rms = RecordStore.openRecordStore(new StringBuffer(String.valueOf(field_574)).append(slot).toString(), true)).getNumRecords() <= 0) {
        rms.closeRecordStore();
        return false;
      }
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
      try {
        if (slot != 0) {
          field_339 = dis.readByte();
          // The stage byte is read and applied before method_352 and method_353 run, and every
          // later read must follow the exact field order that method_362 writes; any change on one
          // side must be made on the other.
          v5Plan_configure(field_292, field_339);
          method_352();
          field_338 = dis.readByte();
          field_289 = dis.readByte();
          if (slot == 2) {
            field_287 = field_289;
          }
          method_353();
          dis.read(field_410);
          dis.read(field_538);
          dis.read(field_369[0]);
          dis.read(field_369[1]);
          dis.read(field_369[2]);
          dis.read(field_369[3]);
          for (int n = 0; n < 26; n++) {
            field_409[0][n] = dis.readShort();
            field_409[1][n] = dis.readShort();
          }
          dis.read(field_418[0]);
          dis.read(field_418[1]);
          dis.read(field_418[2]);
          for (int n = 0; n < 10; n++) {
            for (int m = 0; m < 12; m++) {
              v6Reptile_savedStore(field_419[0][n], m, dis.readByte());
              v6Reptile_savedStore(field_419[1][n], m, dis.readByte());
            }
          }
          dis.read(field_420[0]);
          dis.read(field_420[1]);
          dis.read(field_420[2]);
          dis.read(field_420[3]);
          for (int n = 0; n < 5; n++) {
            dis.read(field_421[0][n]);
            dis.read(field_421[1][n]);
            dis.read(field_422[0][n]);
            dis.read(field_422[1][n]);
          }
          field_537 = dis.readByte();
          // Each pair gets the same value because method_362 saves only the first field of each
          // pair.
          field_351 = field_352 = dis.readByte();
          field_353 = field_354 = dis.readByte();
          field_378 = field_379 = dis.readByte();
          field_380 = field_381 = dis.readByte();
          field_301 = dis.readByte();
          field_519 = dis.readByte();
          field_274 = dis.readInt();
          field_533 = dis.readBoolean();
          field_535 = dis.readBoolean();
          for (int n = 0; n < 3; n++) {
            for (int m = 0; m < 96; m++) {
              field_407[0][n][m] = dis.readInt();
            }
          }
          dis.read(field_271.field_102[0]);
          dis.read(field_271.field_102[1]);
          dis.read(field_271.field_102[2]);
          dis.read(field_271.field_102[3]);
          dis.read(field_271.field_102[4]);
          dis.read(field_271.field_102[5]);
          field_271.field_111 = dis.readByte();
          field_271.field_240 = dis.readByte();
          field_271.field_251 = dis.readByte();
          field_271.field_241 = dis.readByte();
          field_271.field_252 = dis.readInt();
          dis.read(field_271.field_234[0]);
          dis.read(field_271.field_234[1]);
          dis.read(field_271.field_235[0]);
          dis.read(field_271.field_235[1]);
          dis.read(field_271.field_235[2]);
          dis.read(field_271.field_245);
          field_271.field_247 = dis.readByte();
          field_271.field_248 = dis.readByte();
          field_271.field_112 = dis.readByte();
          field_271.field_239 = dis.readByte();
          field_271.field_203 = dis.readByte();
          dis.read(field_560);
          // Markers -111..-122 come as (x, y) pairs, each group ended by 127
          int n = -111;
          // Twelve groups, one per marker from -111 down to -122. Each group lists an x then a y
          // and ends with 127, so a saved x can never be 127.
          while (n >= -122) {
            byte x;
            // A stored pair writes the marker into field_406[y][x], so rows are indexed first.
            if ((x = (byte) dis.readByte()) == 127) n--;
            else v6Reptile_savedStore(field_406[dis.readByte()], x, (byte) n);
          }
          // From here the grid field_406 is rebuilt from the loaded tables, since only markers
          // -111 to -122 are saved cell by cell.
          for (int m = 0; m < 30; m++) {
            if (field_420[0][m] != 0)
              v6Reptile_savedStore(field_406[field_420[3][m]], field_420[2][m], field_420[0][m] <= 30 ? -123 : -126);
          }
          for (int m = 0; m < 50; m++) {
            if (field_410[9833 + m] >= 6)
              v6Reptile_savedStore(field_406[field_410[9783 + m]], field_410[9733 + m], (byte) (-61 - m));
          }
          for (int m = 1; m <= 100; m++) {
            if (field_410[1919 + m] != 0) {
              v6Reptile_savedStore(field_410, 808 + m, 0);
              if (field_410[4646 + m] >= 0) continue;
              v6Reptile_savedStore(field_406[field_410[101 + m]], field_410[0 + m], (byte) m);
              // A -128 is written into the neighbouring cell only when that cell is still 0, so it
              // never overwrites a marker placed earlier.
              if ((field_410[2929 + m] & 0xff) <= 7 && (field_410[1111 + m] & 0xf) < (field_292[field_293[15] + (field_410[606 + m] & 1) * 9 + field_410[1010 + m] - field_410[7777 + m]] + 1) / 2 && field_406[field_410[101 + m] + field_292[field_293[1] + 8 + field_410[606 + m]]][field_410[0 + m] + field_292[field_293[1] + field_410[606 + m]]] == 0)
                v6Reptile_savedStore(field_406[field_410[101 + m] + field_292[field_293[1] + 8 + field_410[606 + m]]], field_410[0 + m] + field_292[field_293[1] + field_410[606 + m]], -128);
            }
          }
          for (int m = 0; m < 22; m++) {
            v6Reptile_savedStore(field_410, 9689 + m, 0);
            if (field_410[9513 + m] == 0) continue;
            v6Reptile_savedStore(field_406[field_410[9381 + m]], field_410[9359 + m], (byte) (101 + m));
            if (v9Release_wildlifeStep(field_410, field_292, field_293, field_406, m) && (field_410[9557 + m] & 0xff) <= 7 && (field_410[9623 + m] & 0xf) < (field_292[field_293[15] + (field_410[9491 + m] & 1) * 9 + field_292[field_293[179] + field_410[9535 + m]]] + 1) / 2 && field_406[field_410[9381 + m] + field_292[field_293[1] + 8 + field_410[9491 + m]]][field_410[9359 + m] + field_292[field_293[1] + field_410[9491 + m]]] == 0)
              v6Reptile_savedStore(field_406[field_410[9381 + m] + field_292[field_293[1] + 8 + field_410[9491 + m]]], field_410[9359 + m] + field_292[field_293[1] + field_410[9491 + m]], -128);
          }
          for (int m = 1; m <= 60; m++) {
            if (field_410[8505 + m] != 0)
              for (int p = 0; p < field_292[field_293[138] + 130 + field_410[8749 + m]]; p++) {
                for (int q = 0; q < field_292[field_293[138] + 104 + field_410[8749 + m]]; q++)
                  v6Reptile_savedStore(field_406[field_410[8444 + m] + p], field_410[8383 + m] + q, (byte) (-m));
              }
          }
          field_271.method_198();
          field_271.method_168();
          field_271.method_49();
          method_324();
          field_379 = field_378;
          field_381 = field_380;
        } else {
          field_290 = dis.readInt();
          field_575 = dis.readBoolean();
          field_340 = dis.readByte();
          field_443 = (byte) (4 + field_340);
          field_341 = dis.readByte();
          field_342 = dis.readByte();
          field_288 = dis.readByte();
          field_338 = dis.readByte();
        }
        z = true;
      } catch (Exception e) {
      }
      dis.close();
      rms.closeRecordStore();
      // If any read fails, the store is deleted and this method runs again, which finds an empty
      // store and returns false. The caller still sees false from z.
      if (!z) {
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(field_574)).append(slot).toString());
        method_361(slot);
      }
    } catch (Exception e) {
      return false;
    }
    // These hooks run only after a successful load of a game slot, never for the settings slot 0.
    if (z && slot > 0) {
      Relics.init(field_339, field_401, field_402, field_406, field_405);
    }
    if (z && slot > 0) {
      V2Runtime.loaded(field_574, slot, field_339, field_401, field_402, field_410, field_406, field_405);
    }
    if (z && slot > 0) {
      V3Runtime.bind(field_339, field_401, field_402, field_410, field_406, field_405, field_409, field_292, field_293, field_294, field_407, field_274);
      V3Runtime.loaded(field_574, slot);
      V5Fix.loaded(field_574, slot, field_407);
      ElephantMotion.reset(field_410, field_274);
      ReptileMotion.reset(field_410, field_274);
    }
    if (z && slot > 0) {
      // The offsets and cursors are adjusted to the map size first, and only then copied into
      // their paired fields so that both halves agree.
      field_378 = (byte) V4Screen.offset(field_378, field_403, field_399, 0);
      field_380 = (byte) V4Screen.offset(field_380, field_404, field_400, 2);
      field_351 = (byte) V4Screen.cursor(field_351, field_403);
      field_353 = (byte) V4Screen.cursor(field_353, field_404);
      field_379 = field_378;
      field_381 = field_380;
      field_352 = field_351;
      field_354 = field_353;
    }
    return z;
  }

  private boolean method_362(int slot) {
    boolean z = false;
    try {
      RecordStore rms = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(field_574)).append(slot).toString());
        rms = RecordStore.openRecordStore(new StringBuffer(String.valueOf(field_574)).append(slot).toString(), true);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        if (slot != 0) {
          // These values change only in memory here and are stored by the next save of slot 0.
          if (slot == 2) field_575 = true;
          else if (slot == 1)
            field_342 = field_292[field_293[248] + field_339];
          dos.writeByte(field_339);
          dos.writeByte(field_338);
          dos.writeByte(field_289);
          dos.write(field_410);
          dos.write(field_538);
          dos.write(field_369[0]);
          dos.write(field_369[1]);
          dos.write(field_369[2]);
          dos.write(field_369[3]);
          for (int n = 0; n < 26; n++) {
            dos.writeShort(field_409[0][n]);
            dos.writeShort(field_409[1][n]);
          }
          dos.write(field_418[0]);
          dos.write(field_418[1]);
          dos.write(field_418[2]);
          for (int n = 0; n < 10; n++) {
            for (int m = 0; m < 12; m++) {
              dos.writeByte(field_419[0][n][m]);
              dos.writeByte(field_419[1][n][m]);
            }
          }
          dos.write(field_420[0]);
          dos.write(field_420[1]);
          dos.write(field_420[2]);
          dos.write(field_420[3]);
          for (int n = 0; n < 5; n++) {
            dos.write(field_421[0][n]);
            dos.write(field_421[1][n]);
            dos.write(field_422[0][n]);
            dos.write(field_422[1][n]);
          }
          dos.writeByte(field_537);
          // Only the current half of each pair is written; method_361 copies it into both.
          dos.writeByte(field_351);
          dos.writeByte(field_353);
          dos.writeByte(field_378);
          dos.writeByte(field_380);
          dos.writeByte(field_301);
          dos.writeByte(field_519);
          dos.writeInt(field_274);
          dos.writeBoolean(field_533);
          dos.writeBoolean(field_535);
          for (int n = 0; n < 3; n++) {
            for (int m = 0; m < 96; m++) {
              dos.writeInt(field_407[0][n][m]);
            }
          }
          dos.write(field_271.field_102[0]);
          dos.write(field_271.field_102[1]);
          dos.write(field_271.field_102[2]);
          dos.write(field_271.field_102[3]);
          dos.write(field_271.field_102[4]);
          dos.write(field_271.field_102[5]);
          dos.writeByte(field_271.field_111);
          dos.writeByte(field_271.field_240);
          dos.writeByte(field_271.field_251);
          dos.writeByte(field_271.field_241);
          dos.writeInt(field_271.field_252);
          dos.write(field_271.field_234[0]);
          dos.write(field_271.field_234[1]);
          dos.write(field_271.field_235[0]);
          dos.write(field_271.field_235[1]);
          dos.write(field_271.field_235[2]);
          dos.write(field_271.field_245);
          dos.writeByte(field_271.field_247);
          dos.writeByte(field_271.field_248);
          dos.writeByte(field_271.field_112);
          dos.writeByte(field_271.field_239);
          dos.writeByte(field_271.field_203);
          dos.write(field_560);
          // Markers -111..-122 go out as (x, y) pairs, each group ended by 127
          for (int n = -111; n >= -122; n--) {
            for (int m = 0; m < field_399; m++) {
              for (int p = 0; p < field_400; p++) {
                if (field_406[p][m] == n) {
                  dos.writeByte(m);
                  dos.writeByte(p);
                }
              }
            }
            dos.writeByte(127);
          }
        } else {
          dos.writeInt(field_290);
          dos.writeBoolean(field_575);
          dos.writeByte(field_340);
          dos.writeByte(field_341);
          dos.writeByte(field_342);
          dos.writeByte(field_288);
          dos.writeByte(field_338);
        }
        rms.addRecord(baos.toByteArray(), 0, baos.size());
        z = true;
      } catch (Exception e) {
      }
      if (rms != null) rms.closeRecordStore();
      if (baos != null) baos.close();
      if (dos != null) dos.close();
    } catch (Exception e) {
    }
    // The result is true only if the main record and the extra V2Runtime, V3Runtime and V5Fix
    // saves all succeed. Those extra saves are skipped for slot 0.
    boolean z1 = z;
    if (z && slot > 0) z1 &= V2Runtime.save(field_574, slot);
    if (z1 && slot > 0) z1 &= V5Fix.save(V3Runtime.save(field_574, slot), field_574, slot, field_407);
    return z1;
  }

  /**
   * Masking before the modulo keeps the result non-negative when mask clears the sign bit. For
   * example, mask 255 and bound 2 give 0 or 1. A bound of 0 throws ArithmeticException.
   */
  final int method_363(int mask, int bound) {
    return (field_577.nextInt() & mask) % bound;
  }

  private static long method_364() {
    return System.currentTimeMillis();
  }

  public final void hideNotify() {
    method_365();
  }

  public final void showNotify() {
    method_366();
  }

  /**
   * field_583 makes sure the music is stopped only once per hide, however many times this is
   * called.
   */
  public final void method_365() {
    RewardCycles.suspend();
    field_578 = true;
    field_579 = true;
    if (field_580 && !field_583) method_368();
    field_583 = true;
  }

  public final void method_366() {
    RewardCycles.resume();
    field_578 = false;
  }

  private void method_367() {
    field_271.method_169();
    field_297 = field_299[field_301 * 2 + uiRand(255, 2)];
    // A new player is made when none exists, when method_376 reports 100 or less, or when the
    // chosen track differs from the last one.
    if (field_300 == null || field_300.method_376() <= 100 || field_297 != field_298) {
      field_298 = field_297;
      method_368();
      new StringBuffer().append("/s").append(field_297).toString();
      field_300 = new class_5("audio/midi");
    }
    field_300.method_378(field_296);
  }

  private void method_368() {
    if (field_300 != null) {
      field_300.method_375();
      field_300.method_377();
      field_300 = null;
    }
  }

  private void method_369() {
    // After a hide, the state switches to 27 once. The previous two states are shifted into
    // field_436 and field_437, and the paired view fields are synced.
    if (field_579) {
      if (field_435 != 27 && field_582) {
        field_581 = true;
        field_344 = 0;
        field_437 = field_436;
        field_436 = field_435;
        field_435 = 27;
        field_352 = field_351;
        field_354 = field_353;
        field_379 = field_378;
        field_381 = field_380;
      }
      // Loops until showNotify clears field_578.
      while (field_578) {
        field_317 = false;
        Thread.yield();
        tribes.method_199(10);
      }
    }
    field_579 = false;
    field_583 = false;
    if (field_435 != 27) {
      // Music is restarted only when field_296 is 2 and no player is active or the player does not
      // report 400.
      if (field_296 == 2 && (field_300 == null || (field_300 != null && field_300.method_376() != 400))) method_367();
    }
    tribes.method_199(10);
  }

  /**
   * Keys are collected in a six-slot buffer. Pressing the first key of field_588 always restarts
   * the buffer. The first five keys must match field_588, and the sixth selects the action.
   */
  private void method_370(int key) {
    if (key == field_588[0]) {
      for (int n = 0; n < 6; n++) field_587[n] = 0;
      field_587[0] = field_588[0];
      return;
    }
    if (field_587[0] == field_588[0]) {
      for (int n = 0; n < 6; n++) {
        // A zero entry marks a free slot. Once all six slots are full, later keys are ignored
        // until the first key is pressed again.
        if (field_587[n] == 0) {
          field_587[n] = key;
          break;
        }
      }
      field_589 = true;
      for (int n = 0; n < 5; n++) {
        if (field_587[n] != field_588[n]) {
          field_589 = false;
          break;
        }
      }
      if (field_589 && field_587[5] != 0) {
        switch (field_587[5]) {
          case 110:
            field_343 = 1;
            if (field_339 == 0) field_339++;
            break;
          case 114:
            field_590 = true;
            break;
          case 118:
            // The casts wrap to negative numbers if a value passes 32767.
            field_409[0][0] = (short) (field_409[0][0] + 100);
            field_409[0][1] = (short) (field_409[0][1] + 100);
            field_409[0][2] = (short) (field_409[0][2] + 100);
            field_409[0][3] = (short) (field_409[0][3] + 100);
            field_409[0][4] = (short) (field_409[0][4] + 100);
            field_409[0][5] = (short) (field_409[0][5] + 3);
            field_409[0][8] = (short) (field_409[0][8] + 3);
            field_409[0][10] = (short) (field_409[0][10] + 3);
            break;
          case 121:
            field_591 = true;
            break;
        }
        // Clearing the first slot means the whole sequence must be entered again.
        field_587[0] = 0;
      }
    }
  }

  public int v2BaseStage() {
    // Stages 12 and up are shifted down by 5, for example 12 gives 7, while 11 stays 11.
    return field_339 >= 12 ? field_339 - 5 : field_339;
  }

  public int v2SpawnBase() {
    return field_339 >= 12 ? 300 : 250;
  }

  public int v2Scope() {
    return field_293[219] + field_339 * 4;
  }

  final void method_371(int kind, int x, int y, int arg) {
    // Nothing is spawned unless v4Herd_naturalFree allows it.
    if (v4Herd_naturalFree(field_410, field_339)) {
      if (field_339 >= 12 && kind == 1) {
        // Packed result: low byte is x, the rest is y
        int v4Herd_relocateTiger = v4Herd_relocateTiger(field_410, field_406, field_401, field_402, x, y);
        x = 255 & v4Herd_relocateTiger;
        y = v4Herd_relocateTiger >> 8;
      }
      v4NativeWildSpawn(kind, x, y, arg);
    }
  }

  public static boolean v4Herd_isSlot(byte[] data, int index) {
    return v6Reptile_custom(data, index);
  }

  public static int v4Herd_damage(byte[] data, int a, int b, int c, int d) {
    return d;
  }

  static int v4Herd_number(byte[] data, int a, int b, int c, int d) {
    // Little-endian over four indices that need not be adjacent. The & 255 stops sign extension,
    // so bytes 0x01, 0x02, 0, 0 give 513.
    return (data[a] & 255) | ((data[b] & 255) << 8) | ((data[c] & 255) << 16) | ((data[d] & 255) << 24);
  }

  /**
   * Writes the same layout, so reading back with the same four indices returns value.
   */
  static void v4Herd_number(byte[] data, int a, int b, int c, int d, int value) {
    data[a] = (byte) value;
    data[b] = (byte) (value >> 8);
    data[c] = (byte) (value >> 16);
    data[d] = (byte) (value >> 24);
  }

  // 16-bit linear congruential generator whose state lives in data[9407] and data[9429]
  static int v4Herd_random(byte[] data, int bound) {
    // Example: stored state 0 gives seed 13849, and the method returns 6924 % bound. bound must be
    // positive.
    int seed = ((data[9407] & 255) | ((data[9429] & 255) << 8)) * 25173 + 13849 & 65535;
    data[9407] = (byte) seed;
    data[9429] = (byte) (seed >> 8);
    // The low bit of the state is dropped before the modulo.
    return (seed >>> 1) % bound;
  }
}
