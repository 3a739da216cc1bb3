import javax.microedition.lcdui.Canvas;

public final class class_3 extends Canvas implements Runnable {
    class_2 field_271;
    byte[] field_292;
    short[] field_293;
    byte field_320;
    byte field_321;
    int field_323;
    int field_325;
    boolean field_337;
    byte field_339;
    int field_347;
    byte field_349;
    byte field_353;
    byte field_378;
    byte field_380;
    int[] field_390;
    int[] field_391;
    byte[] field_394;

    /**
     * Map size in tiles, used by the bounds check.
     */
    short field_399 = 96;
    short field_400 = 96;

    byte field_404;

    /**
     * Map occupancy grid, indexed [y][x].
     */
    byte[][] field_406;
    int[][][] field_407;

    /**
     * Per-cell flags set by method_347 for cells inside the viewport.
     */
    boolean[][] field_408;
    short[][] field_409;

    /**
     * Flat state table; each property occupies its own range of offsets.
     */
    byte[] field_410;
    byte[][][] field_419;
    byte[][] field_420;
    byte[][][] field_421;
    boolean field_448;
    boolean field_449;
    boolean field_450;
    int field_452;
    byte field_483;

    /**
     * Menu entry visibility flags and their copy.
     */
    boolean[] field_484 = new boolean[20];
    boolean[] field_485 = new boolean[20];
    byte field_543;
    byte field_551;
    byte[] field_554;
    byte[] field_560;
    int field_561;
    int field_562;
    byte field_563;
    byte[] field_564;

    final void method_330(int x, int y) {
        // All listed units leave the grid before any is placed, so cells they vacate do not count
        // as blocked in the second pass.
        for (byte unit = 1; unit <= 50; unit = (byte) (unit + 1)) {
            if (field_410[unit + 1919] > 0) {
                field_406[field_410[unit + 101]][field_410[unit + 0]] = 0;
            }
        }
        for (byte unit = 1; unit <= 50; unit = (byte) (unit + 1)) {
            if (field_410[unit + 1919] > 0) {
                // The first unit placed takes (x, y). Each later unit finds that cell filled and
                // is moved by method_82 to the cell it returns through field_410[3131] and
                // field_410[3232].
                if (field_406[y][x] != 0) {
                    field_271.field_140 = 0;
                    field_271.method_82(1, 127, x, y);
                    x = field_410[3131];
                    y = field_410[3232];
                }
                if (((field_410[unit + 2929] & 255) <= 7) && ((field_410[unit + 1111] & 15) < (field_292[field_293[15] + ((field_410[unit + 606] & 1) * 9) + field_410[unit + 1010] - field_410[unit + 7777]] + 1) / 2) && (field_406[field_410[unit + 101] + field_292[field_293[1] + 8 + field_410[unit + 606]]][field_410[unit + 0] + field_292[field_293[1] + field_410[unit + 606]]] == -128)) {
                    field_406[field_410[unit + 101] + field_292[field_293[1] + 8 + field_410[unit + 606]]][field_410[unit + 0] + field_292[field_293[1] + field_410[unit + 606]]] = 0;
                }
                field_410[unit + 0] = (field_410[unit + 3131] = (field_410[unit + 6262] = (byte) x));
                field_410[unit + 101] = (field_410[unit + 3232] = (field_410[unit + 6363] = (byte) y));
                field_410[unit + 202] = (field_410[unit + 303] = (field_410[unit + 808] = 0));
                field_410[unit + 2828] = 69;
                field_410[unit + 2929] = 8;
                field_410[unit + 3030] = 0;
                field_410[unit + 6161] = 0;
                // The grid stores the unit number at its cell. method_338 relies on this to tell
                // whether a unit is on the map.
                field_406[field_410[unit + 101]][field_410[unit + 0]] = unit;
                field_271.method_190(field_410[unit + 0], field_410[unit + 101], field_410[unit + 4949]);
            }
        }
    }

    final void method_331(int n) {
        if (field_320 == n) {
            field_320 = 0;
            if (field_349 == 1) {
                field_349 = 0;
                field_321 = 0;
                method_348(true, true, false, false);
            } else if (field_349 == 2) {
                // In mode 2 the reset only happens while the selected object is of type 6.
                if (field_410[8749 + field_323] == 6) {
                    field_349 = 0;
                    method_348(true, true, false, false);
                }
            }
        }
    }

    final void method_332(byte id) {
        int tier = 2;
		// Ids 51 and above use tier 4 for 51 and tier 3 otherwise. Lower ids use tier 0 below 12,
		// tier 1 below 35 and tier 2 from 35 up.
		if(id >= 51){
	        tier = (id == 51) ? 4 : 3;
		}else if(field_410[1414 + id] < 12){
			tier = 0;
		}else if(field_410[1414 + id] < 35){
			tier = 1;
		}
        // Each tier has a pair of entries in a 10-byte row selected by field_410[1515 + id]. For
        // example, row 1 at tier 2 reads offsets 14 and 15, the first as a base and the second
        // passed to method_363.
        field_410[2727 + id] = (byte) (field_292[field_293[189] + field_410[1515 + id] * 10 + tier * 2] + method_363(255, field_292[field_293[189] + field_410[1515 + id] * 10 + tier * 2 + 1]));
        if (id == field_321) {
            field_485[4] = field_484[4];
        }
    }

    final void method_333(int id) {
        if (id > 50 && Lockstep.aiDisabledForSide1()) {
            int index = id - 50;
            // index is id - 50. Values up to 3 are used as they are, and larger ones take a value
            // from method_363 instead. For example, row 1 with index 2 gives 60 + 2 - 1 = 61.
            field_410[6868 + id] = (byte) ((60 * field_410[1515 + id]) + ((index > 3 ? 1 + method_363(65535, 58) : index) % 60) - 1);
        } else {
            // Ids 51 and 52 get -2 and higher ids get -1.
            field_410[6868 + id] = (id == 51 || id == 52) ? -2 : ((id > 51) ? -1 : (byte) (60 * field_410[1515 + id] + ((id > 3 ? 1 + method_363(65535, 58) : id) % 60) - 1));
        }
    }

    private static byte method_334(int value) {
        // Returns 0 for values from -30 to -1, 1 for values from -60 to -31, and 2 otherwise,
        // including 0 and positive values.
        if ((value > -1) || (value < -30)) {
            if (!((value > -31) || (value < -60))) {
                return 1;
            }
        } else {
            return 0;
        }
        return 2;
    }

    /**
     * Places a new object of the given type. Returns its id, -1 when no slot is
     * free and -2 when the area is blocked.
     */
    final byte method_335(byte civ, int type, int tx, int ty, int health, boolean replaying, int forceId) {
        byte w = field_292[field_293[138] + 104 + type];
        byte h = field_292[field_293[138] + 130 + type];
        // Civ 0 owns ids 1 to 30 and civ 1 owns ids 31 to 60. A nonzero entry at 8505 marks a slot
        // as taken.
        byte start = (byte) (1 + civ * 30);
        byte id = 0;
        try {
            while (field_410[8505 + start + id] != 0) {
                id++;
            }
            if (id >= 30) {
                if (civ == 0) {
                    field_325 = 100;
                    method_294(-1);
                    field_564[0] = 0;
                    method_350((byte) 10, (byte) 0, (byte) 0, (byte) 0);
                }
                return -1;
            } else {
                id += start;
                // A forced id bypasses the free-slot choice and the area check in method_337, so
                // the caller must know the cells are usable.
                if (forceId != -1) {
                    id = (byte) forceId;
                }
                else if (!method_337(type, tx, ty, !replaying)) {
                    return -2;
                }
                if (type < 20 || type > 22) {
                    byte slot;
                    if (type == 0) {
                        for (slot = 0; slot <= 10; slot = (byte) (slot + 1)) {
                            if (field_419[civ][slot][11] == 0) {
                                field_419[civ][slot][11] = id;
                                break;
                            }
                        }
                        if (slot > 10) {
                            return -1;
                        }
                    }
                    method_347(tx, ty, w, h);
                    field_410[8383 + id] = (byte) tx;
                    field_410[8444 + id] = (byte) ty;
                    field_410[8749 + id] = (byte) type;
                    field_410[8871 + id] = 0;
                    field_410[9176 + id] = 0;
                    field_410[8932 + id] = 0;
                    field_410[8993 + id] = 0;
                    field_410[9054 + id] = 0;
                    // health 0 means the default health from the table, picked from the block at
                    // offset 0, 12 or 24 according to field_339.
                    field_410[9115 + id] = (byte) (health == 0 ? field_292[field_293[113] + (field_339 < 2 ? 0 : field_339 == 2 ? 12 : 24) + type] : health);
                    field_410[8810 + id] = 0;
                    field_410[8688 + id] = 5;
                    field_410[8627 + id] = 0;
                    field_410[8566 + id] = (byte) (field_410[8505 + id] = field_292[field_293[138] + 182 + type]);
                    // For types 12 to 19, a refusal from method_149 frees the slot again by
                    // zeroing 8505, and the method returns -1.
                    if (type >= 12 && type <= 19) {
                        if (!field_271.method_149(id)) {
                            if (civ == 0) {
                                field_325 = 100;
                                method_294(-1);
                                field_564[0] = 0;
                                method_350((byte) 10, (byte) 0, (byte) 0, (byte) 0);
                            }
                            field_410[8505 + id] = 0;
                            return -1;
                        }
                        field_410[9237 + id] = (byte)(civ == 0 ? field_554[field_543] : field_271.field_140);
                        field_410[8566 + id] = (byte) (field_292[field_293[138] + 182 + field_410[9237 + id]]);
                        field_410[9115 + id] = (byte) 3;

                    } else if (civ == 0) {
                        field_271.method_190(field_410[8383 + id] + field_292[field_293[138] + 104 + field_410[8749 + id]] / 2, field_410[8444 + id] + field_292[field_293[138] + 130 + field_410[8749 + id]] / 2, field_410[8688 + id] & 15);
                    }
                    byte row = 0;
                    while (row < h) {
                        byte col = 0;
                        while (col < w) {
                            // Object cells hold the negated id, which keeps them apart from unit
                            // ids 1..50 stored positively.
                            field_406[ty + row][tx + col] = (byte) (-id);
                            ++col;
                        }
                        ++row;
                    }
                    if (type == 2) {
                        field_409[civ][16] += 4;
                        if (field_409[civ][16] > 50) {
                            field_409[civ][16] = 50;
                        }
                    }
					// Forced placements and field_337 leave the side counters at 14 and 20
					// untouched.
					if (!field_337 && forceId == -1) {
                        field_409[civ][14]++;
                        field_409[civ][20]++;
                    }
                    if (type == 2) {
                        field_271.method_116(id);
                    }
                    if (replaying && showFor(civ)) {
                        method_350((byte) 5, (byte) tx, (byte) ty, (byte) 0);
                    }
                    return id;
                } else {
                    int slot;
                    if (forceId != -1) {
                        slot = (byte) forceId;
                    }
                    else {
                        for (slot = 0; slot < 30 && field_420[0][slot] != 0; slot++) {}
                    }
                    if (slot == 30) {
                        return -1;
                    }
                    field_420[0][slot] = (byte) field_323;
                    field_420[2][slot] = (byte) tx;
                    field_420[3][slot] = (byte) ty;
                    field_420[1][slot] = (byte) type;
                    if (!replaying) {
                        field_419[0][field_551][6 + field_325 - 20]++;
                        // method_344 maps -123 to 3 and -126 to 2, so these markers stay distinct
                        // from the replayed ones.
                        field_406[ty][tx] = (byte) (civ == 0 ? -123 : -126);
                    } else {
                        // Types 20 to 22 give -111 to -113 for civ 0 and -117 to -119 for civ 1,
                        // which are the ranges method_344 maps back to side 0 and side 1.
                        field_406[ty][tx] = (byte)(-111 + (20 - type) - (civ * 6));
                    }
                    method_347(tx, ty, 1, 1);
                    return (byte) slot;
                }
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With hard set, marks the object as destroyed and releases the units
     * linked to it; otherwise clears it from the map and the side counters.
     */
    final void method_336(int id, boolean hard) {
        byte type = field_410[8749 + id];
        byte tx = field_410[8383 + id];
        byte ty = field_410[8444 + id];
        byte w = field_292[field_293[138] + 104 + type];
        byte h = field_292[field_293[138] + 130 + type];
        // Ids up to 30 belong to side 0, matching the slot ranges given out by method_335.
        int side = (id < 31) ? 0 : 1;
        if (type == 2) {
            field_271.method_116(id);
        }
        try {
            if (hard) {
                method_329((id == 1) ? -1 : 0, 0);
                field_410[8505 + id] = -1;
                method_221(id, 3);
                // The linked units form a chain that starts at 8993 and continues through 4545
                // until it reaches 0.
                for (byte k = field_410[8993 + id]; k > 0; k = field_410[4545 + k]) {
                    method_338(k, id, true, false);
                }
                if (field_410[8810 + id] > 1 && (field_410[8749 + id] != 2 || field_410[8627 + id] != 0)) {
                    method_338(field_410[8810 + id], id, true, false);
                }
                if ((field_349 == 2 || field_349 == 4) && id == field_323) {
                    field_349 = 0;
                    field_323 = 0;
                    method_348(true, true, false, false);
                }
            } else {
                field_410[8505 + id] = 0;
                field_410[8627 + id] = 3;
                for (int by = 0; by < h; by++) {
                    for (int bx = 0; bx < w; bx++) {
                        field_406[ty + by][tx + bx] = 0;
                    }
                }
                if (type == 2) {
                    // The counter moves in steps of 4, mirroring the increase made in method_335.
                    field_409[side][16] -= 4;
                    if (field_409[side][16] < 0) {
                        field_409[side][16] = 1;
                    }
                    // Side 0 clears references held by units 1 to 50, and side 1 by units 51 to
                    // 100.
                    for (int c = side * 50 + 1; c <= (side + 1) * 50; c++) {
                        if (field_410[3434 + c] == id) {
                            field_410[3434 + c] = 0;
                        }
                    }
                }
                if (!field_337) {
                    field_409[side][14]--;
                    field_409[1 - side][21]++;
                }
                if (type == 0) {
                    byte slot = 0;
                    while (field_419[side][slot][11] != id) {
                        if (++slot >= 10) {
                            slot--;
                            break;
                        }
                    }
                    field_419[side][slot][11] = 0;
                }
                field_271.method_152(id);
                if (showFor(side)) {
                    method_350((byte) 8, tx, ty, (byte) 0);
                }
            }
        } catch (Exception e) {}
    }

    private boolean method_337(int type, int x, int y, boolean place) {
        byte w = field_292[field_293[138] + 104 + type];
        byte h = field_292[field_293[138] + 130 + type];
        boolean availible = true;
        for (byte row = 0; row < h; row = (byte) (row + 1)) {
            for (byte col = 0; col < w; col = (byte) (col + 1)) {
                // Bounds are checked first, so the grid is never indexed outside the map. The scan
                // does not stop at the first blocked cell.
                if (!method_345(x + col, y + row) || field_406[y + row][x + col] != 0 || ((place) && method_346(x + col, y + row) != 0)) {
                    availible = false;
                }
            }
        }
        return availible;
    }

    /**
     * Updates the state of a unit linked to the given holder.
     */
    private void method_338(int unit, int holder, boolean force, boolean refresh) {
        // release is true when forced or when the unit's state at 2828 is 93, 92 or 106.
        boolean release = force || field_410[2828 + unit] == 93 || field_410[2828 + unit] == 92 || field_410[2828 + unit] == 106;
        // When the holder is not linked to this unit, only the unit's own state changes and the
        // holder is left untouched.
        if (field_410[8810 + holder] != unit || (field_410[8749 + holder] == 2 && field_410[8627 + holder] == 0)) {
            if (!release || (field_410[8627 + holder] == 0 && (field_410[8749 + holder] == 2 || field_410[8749 + holder] == 7 || field_410[8749 + holder] == 4 || field_410[8749 + holder] == 8))) {
                field_410[2828 + unit] = 87;
                field_410[6161 + unit] = 3;
                return;
            } else {
                field_410[6161 + unit] = 2;
                return;
            }
        }
        if (release) {
            field_410[8810 + holder] = 0;
        }
        method_295(holder);
        // When the grid cell at the unit's position does not hold its number, the unit is not on
        // the map, so its targets are left as they are.
        if (field_406[field_410[101 + unit]][field_410[0 + unit]] != unit) {
            if (!release) {
                field_410[2828 + unit] = 87;
                field_410[6161 + unit] = 3;
            } else {
                field_410[6161 + unit] = 2;
            }
        } else {
            field_410[3131 + unit] = field_410[0 + unit];
            field_410[3232 + unit] = field_410[101 + unit];
            if (release) {
                field_410[6262 + unit] = field_410[0 + unit];
                field_410[6363 + unit] = field_410[101 + unit];
            }
            field_410[2828 + unit] = 69;
            if (release) {
                field_410[6161 + unit] = 2;
                field_410[4747 + unit] = 0;
            } else {
                field_410[6161 + unit] = 3;
            }
        }
        if (refresh) {
            method_280(holder, false);
        }
    }

    final void method_339(int n) {
        method_331(n);
        method_321(n);
    }

    final byte method_340(int id, byte value) {
        byte slot = 1;
        int civ = 0;
        if (id >= 51) {
            civ = 1;
            slot = 31;
        }
        for (; slot < 30; slot++) {
            if (field_410[8810 + slot + 0] == id) {
                break;
            }
        }
        // The return value is 30 when no entry refers to the slot.
        byte entry;
        for (entry = 0; entry < 30; entry++) {
            if (field_421[civ][0][entry] == slot) {
                field_421[civ][4][entry] = value;
                break;
            }
        }
        return entry;
    }

    private static boolean method_341(int occupancyValue) {
        return occupancyValue >= 101 && occupancyValue <= 122;
    }

    final void v4NativeWildSpawn(int kind, int x, int y, int civ) {
        byte id;
        for (id = 0; id < 22; id++) {
            // When no free entry is found, id stops at 22. While field_339 is not 3, each free
            // entry found bumps the spawn counter for civ.
            if(v4Herd_nativeHealth(field_410, 9513 + id - 9513, field_339) == 0){
                if(field_339 != 3)
                    field_560[civ]++;
                break;
            }
        }

        field_410[9513 + id] = field_292[field_293[180] + kind];
		field_410[9535 + id] = (byte)kind;
        field_410[9359 + id] = (field_410[9645 + id] = (byte)x);
        field_410[9381 + id] = (field_410[9667 + id] = (byte)y);
        field_410[9403 + id] = (field_410[9425 + id] = 0);
        field_410[9711 + id] = (field_410[9689 + id] = 0);
        field_410[9601 + id] = 0;
        field_410[9491 + id] = (byte)method_363(255, 8);
        field_410[9469 + id] = (byte)civ;
        field_410[9557 + id] = field_292[field_293[184] + kind];
        field_410[9579 + id] = 0;
        field_410[9447 + id] = 0;

        // The grid value 101 + id falls in 101..122 for ids 0 to 21, which is the range method_341
        // tests.
        field_406[y][x] = (byte)(101 + id);
	}

    private static boolean method_342(int occupancyValue) {
        return occupancyValue <= -61 && occupancyValue >= -110;
    }

    final void method_343(int kind, int x, int y, byte type) {
        byte tmp = 0;
        while (tmp < 50) {
            if (field_410[9833 + tmp] == 0) {
                break;
            }
            tmp++;
        }
        // When all 50 markers are in use, the first marker of kind 6 or 7 is taken over and its
        // old grid cell cleared.
        if (tmp == 50) {
            // Reuse the first marker of kind 6 or 7
            tmp = 0;
            while (field_410[9833 + tmp] != 6 && field_410[9833 + tmp] != 7) {
                tmp++;
            }
            field_406[field_410[9783 + tmp]][field_410[9733 + tmp]] = 0;
        }
        field_410[9833 + tmp] = (byte) kind;
        field_410[9733 + tmp] = (byte) x;
        field_410[9783 + tmp] = (byte) y;
        field_410[9883 + tmp] = type;
        // The grid value -61 - tmp falls in -61..-110 for the 50 markers, which is the range
        // method_342 tests.
        field_406[y][x] = (byte)(-61 - tmp);
    }

    private static byte method_344(int occupancyValue) {
        if (occupancyValue <= -111 && occupancyValue >= -116) {
            return 0;
        } else if (occupancyValue <= -117 && occupancyValue >= -122) {
            return 1;
        } else {
            return (byte) (occupancyValue == -123 ? 3 : 2);
        }
    }

    private boolean method_345(int x, int y) {
        return (x >= 0) && (y >= 0) && (x < field_399) && (y < field_400);
    }

    private byte method_346(int x, int y) {
		// Java masks an int shift count to its low five bits, so this reads bit x mod 32 of word x
		// >> 5. For example, x = 37 reads bit 5 of word 1. The result is 2 when the layer-0 bit is
		// clear, 1 when only the layer-1 bit is clear, and 0 when both are set.
		if((field_407[0][x >> 5][y] >> x & 31 & 1) == 0)
			return (byte)2;
		return (field_407[1][x >> 5][y] >> x & 31 & 1) == 0? (byte)1 : (byte)0;
    }

    final void method_347(int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (method_223(col, row)) {
                    // Flags are indexed relative to the viewport origin held in field_380 and
                    // field_378.
                    field_408[row - field_380][col - field_378] = true;
                }
            }
        }
        field_449 = true;
    }

    private void method_348(boolean newGame, boolean help, boolean settings, boolean chat) {
        method_349(newGame, help, settings, chat, false, false, false, false, false);
    }

    /**
     * Sets the visible menu entries and recomputes the viewport layout.
     */
    private void method_349(boolean newGame, boolean help, boolean settings, boolean chat, boolean save, boolean load, boolean diplomacy, boolean exit, boolean back) {
        field_485[0] = field_484[0] = newGame;
        field_485[1] = field_484[1] = help;
        field_485[2] = field_484[2] = settings;
        field_485[4] = field_484[4] = chat;
        field_485[5] = field_484[5] = save;
        field_485[6] = field_484[6] = load;
        field_485[7] = field_484[7] = diplomacy;
        field_485[8] = field_484[8] = exit;
        field_485[9] = field_484[9] = back;
        field_485[17] = field_484[17] = true;
        // A zero in field_564[0] shows help and hides back, and any other value does the reverse.
        if (help) {
            if (field_564[0] == 0) {
                field_485[1] = field_484[1] = true;
                field_485[9] = field_484[9] = false;
            } else if (field_564[0] != 0) {
                field_485[9] = field_484[9] = true;
                field_485[1] = field_484[1] = false;
            }
        }
        int k = field_562;
        if (field_484[4]) {
            field_562 = 48;
            field_563 = field_394[3];
        } else {
            field_562 = 22;
            field_563 = field_394[2];
        }
        // A taller bar scrolls the view down two rows, and a shorter bar without chat scrolls it
        // up two rows. Each scroll runs at most one row per step at the map edge, and only while
        // field_452 is 0.
        if (k < field_562 && field_452 == 0 && field_380 < field_400 - 1) {
            field_452 = 1;
            field_380++;
            field_353--;
            if (field_380 < field_400 - 1) {
                field_380++;
                field_353--;
                field_448 = true;
            }
        } else if (k > field_562 && !chat && field_452 == 0 && field_380 > 0) {
            field_452 = -1;
            field_380--;
            field_353++;
            if (field_380 > 0) {
                field_380--;
                field_353++;
                field_448 = true;
            }
        }
        // When none of these entries is visible, field_483 keeps its previous value.
        if (field_484[1]) {
            field_483 = 1;
        } else if (field_484[2]) {
            field_483 = 2;
        } else if (field_484[5]) {
            field_483 = 5;
        } else if (field_484[6]) {
            field_483 = 6;
        } else if (field_484[9]) {
            field_483 = 9;
        }
        field_561 = field_390[field_292[field_293[195] + 0 + field_483]];
        byte oldRows = field_404;
        // Rows are 16 pixels high. For example, a height of 319 with a bar of 22, field_561 of 40
        // and field_563 of 6 gives 263 / 16 + 1 = 17 rows, or 272 pixels.
        field_404 = (byte) (((V4Screen.pick(239, 319) - field_562 - field_561) + field_563) / 16 + 1);
        if (field_404 > oldRows) {
            field_450 = true;
        }
        field_347 = field_404 * 16;
        field_391[3] = (field_391[2] = field_347);
        field_391[10] = (field_391[7] = (field_391[5] = (field_391[4] = field_347 + field_562)));
        field_391[11] = field_391[field_292[field_293[195] + 0 + field_483]] + field_390[field_292[field_293[195] + 0 + field_483]];
    }
}
