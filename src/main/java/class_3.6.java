import javax.microedition.lcdui.Canvas;

/**
 * Canvas that handles keypad input for the game screens. field_435 holds the current screen id.
 * field_436 and field_437 hold the two screens to return to. field_438 and field_439 hold the
 * matching item positions.
 */
public final class class_3 extends Canvas implements Runnable {
    tribes field_270;
    class_2 field_271;
    class_1 field_272;
    int field_274;
    static byte field_284 = 0;
    int field_290 = 1;
    byte[] field_292;
    short[] field_293;
    byte field_296;
    boolean field_303;
    boolean field_304;
    boolean field_305;
    boolean field_306;
    boolean field_307;
    boolean field_308;
    static boolean field_311;
    static boolean field_312;
    byte field_313;
    int field_314;
    int field_315;
    byte field_320;
    byte field_321;
    int field_323;
    int field_325;
    int field_329 = -1;
    int field_331;
    int field_332;
    byte field_334;
    byte field_339;
    byte field_340;
    byte field_341 = -1;
    byte field_342 = -1;
    byte field_343;
    byte field_344 = 2;
    byte field_349;
    byte field_350;
    byte field_351;
    byte field_352;
    byte field_353;
    byte field_354;
    byte field_363;
    byte field_367;
    byte[][] field_369;
    boolean field_370 = false;
    byte field_378;
    byte field_379;
    byte field_380;
    byte field_381;
    byte[][] field_406;
    short[][] field_409;
    byte[] field_410;
    byte[][][] field_419;
    int field_434;
    byte field_435;
    byte field_436;
    byte field_437;
    int field_438;
    int field_439;
    byte field_441;
    byte field_442;
    byte field_443 = 4;
    boolean field_448;
    byte field_483;
    boolean[] field_484 = new boolean[20];
    boolean[] field_485 = new boolean[20];
    boolean[] field_486 = new boolean[9];
    boolean[] field_487 = new boolean[9];
    boolean field_488;
    byte[] field_490;
    short[] field_491;
    boolean field_514;
    boolean field_515;
    int field_516;
    int field_520;
    byte field_524;
    byte field_525;
    boolean field_531;
    byte field_532;
    boolean field_533;
    boolean field_534;
    boolean field_535;
    boolean field_536;
    byte field_537;
    boolean field_539;
    boolean field_540;
    boolean field_541;
    byte field_542;
    byte field_543;
    int field_546;
    int field_547;
    byte field_550;
    byte field_551;
    boolean field_553;
    byte[] field_554;
    byte[] field_555;
    boolean field_556;
    boolean field_557;
    boolean field_558;
    boolean field_575;
    boolean field_582;
    boolean field_590;

    /**
     * Processes one input tick for the current list. field_543 is the selected row, field_547 the
     * first visible row, field_546 the window height and field_542 the row count.
     */
    private void method_288() {
        // A count above 1 is reset and this tick's input is dropped.
        if (field_314 > 1) {
            field_314 = 0;
            return;
        }
        if (field_305 && field_313 != 1) {
            // At row 0 the selection stays put but method_292 still runs to refresh the arrows.
            if (field_543 >= 0) {
                if (field_543 > 0) {
                    field_543--;
                }
                // Keeps the window top from falling below the selection.
                if (field_543 < field_547) {
                    field_547--;
                }
                field_558 = false;
                method_292();
            }
        } else if (field_306 && field_313 != 1) {
            if (field_543 < field_542 - 1) {
                // Scrolls only when the selection sits on the window's last row. Example: height
                // 5, top 2, row 6 gives 6 - 2 == 4, so the top becomes 3 and the selection 7.
                if (field_543 >= field_546 - 1 && field_543 - field_547 == field_546 - 1) {
                    field_547++;
                }
                field_543++;
                field_558 = false;
                method_292();
            }
        } else if (field_303 && field_553) {
            // In field_484[6] mode left and right step field_332, each unless its
            // field_540/field_541 limit flag is set. Otherwise they step the row value between 0
            // and field_550.
            if (field_484[6]) {
                if (!field_540) {
                    field_332--;
                }
            } else if (field_555[field_543] < field_550) {
                field_555[field_543]++;
                // Mirrors the new value into field_419 under the row's id so both arrays stay
                // equal.
                field_419[0][field_551][field_554[field_543]] = field_555[field_543];
            }
        } else if (field_304 && field_553) {
            if (field_484[6]) {
                if (!field_541) {
                    field_332++;
                }
            } else if (field_555[field_543] > 0) {
                field_555[field_543]--;
                field_419[0][field_551][field_554[field_543]] = field_555[field_543];
            }
        } else if (!field_307 && !field_311) {
            if (field_312) {
                field_312 = false;
                method_291();
            }
        } else {
            field_307 = false;
            field_311 = false;
            field_370 = false;
            field_363 = 4;
            // While overlay 3 is open in state 4, confirm closes it. Overlay 4 ignores confirm.
            if (field_349 == 4 && field_434 == 3) {
                method_294(-2);
            } else if (field_434 != 4) {
                method_289();
            }
        }
    }

    private void method_289() {
        if (field_554[field_543] == 13) {
            method_293();
        } else if (field_554[field_543] < 0) {
            // In picker mode the first confirm only records the candidate in field_320. The choice
            // applies when the same entity is confirmed twice.
            if (field_488) {
                if (field_320 == field_321) {
                    if (field_406[field_410[101 + field_320]][field_410[0 + field_320]] != field_320) {
                        method_338(field_320, field_410[4444 + field_320], true, true);
                    }
                    // Cleared before the calls so the chief pick runs once.
                    if (field_531) {
                        field_409[0][17] = field_320;
                        field_531 = false;
                        field_271.method_136(field_320);
                        onlineChiefPicked();
                    }
                    method_276(field_320);
                    field_488 = false;
                }
                field_320 = field_321;
            } else if (field_558) {
                method_338(field_321, field_323, true, true);
                field_558 = false;
            } else {
                field_558 = true;
                field_539 = true;
            }
            method_329(field_410[4646 + field_321] >= 0
                    && field_410[2828 + field_321] != 92
                    && field_410[2828 + field_321] != 106
                    ? -field_410[4444 + field_321] : field_321, 0);
        } else if (field_484[6]) {
            method_323();
            method_294(0);
            // Set after method_294, which zeroes field_325.
            field_325 = field_292[field_293[138] + 416 + field_554[field_543]];
        } else if (field_554[field_543] == 17) {
            method_294(3);
        } else if (field_554[field_543] != 16 && field_554[field_543] != 26) {
            if (field_554[field_543] == 27) {
                // Reads the table at row (7 + field_410[9115+n] - 1), 26 entries per row, column
                // field_410[8749+n]. Example: 2 and 3 give offset 8*26+3 = 211. field_410[8505+n]
                // is then capped to it.
                field_410[8566 + field_323] = field_292[field_293[138]
                        + (7 + field_410[9115 + field_323] - 1) * 26
                        + field_410[8749 + field_323]];
                if (field_410[8505 + field_323] > field_410[8566 + field_323]) {
                    field_410[8505 + field_323] = field_410[8566 + field_323];
                }
                if (field_410[8505 + field_323] > field_292[field_293[138]
                        + (7 + field_410[9115 + field_323] - 1) * 26
                        + field_410[8749 + field_323]]) {
                    field_410[8505 + field_323] = field_292[field_293[138]
                            + (7 + field_410[9115 + field_323] - 1) * 26
                            + field_410[8749 + field_323]];
                }
                // Sets bit 0 and keeps the other bits.
                field_410[9054 + field_323] |= 1;
                field_539 = true;
            } else if (field_554[field_543] == 28) {
                field_410[9054 + field_323] |= 1;
                field_539 = true;
            } else if (field_554[field_543] == 10) {
                method_349(true, false, false, false, false, true, false, false, false);
                field_539 = true;
            } else if (field_554[field_543] == 11) {
                field_534 = true;
                method_294(2);
                field_325 = 100;
                method_323();
            } else if (field_554[field_543] == 14) {
                field_533 = false;
                field_534 = false;
                field_271.method_48();
                field_539 = true;
            } else if (field_554[field_543] == 12) {
                field_536 = true;
                method_294(2);
                field_325 = 100;
                method_323();
            } else if (field_554[field_543] == 15) {
                field_535 = false;
                field_536 = false;
                field_271.method_48();
                field_539 = true;
            } else if (field_554[field_543] >= 23 && field_554[field_543] <= 25) {
                // Cycles 0, 1, 2, 0.
                field_537++;
                if (field_537 > 2) {
                    field_537 = 0;
                }
                field_539 = true;
            } else if (field_554[field_543] >= 6 && field_554[field_543] <= 8) {
                method_294(2);
                // Rows 6 to 8 map to field_325 values 20 to 22.
                field_325 = 20 + field_554[field_543] - 6;
            } else if (field_554[field_543] >= 6 && field_554[field_543] != 29) {
                if (field_554[field_543] >= 19 && field_349 != 3) {
                    method_294(field_554[field_543] == 22 ? 2 : 1);
                    field_325 = (byte) (field_554[field_543] - 19);
                }
            } else {
                // Ids 0 to 5 and 29 end up here.
                method_290();
            }
        } else {
            // Ids 16 and 26 only. isChurch is true just for 16.
            method_296(field_323, field_554[field_543] == 16);
            method_348(true, true, false, false);
            field_349 = 0;
        }
    }

    /**
     * Acts only when field_410[8749+n] is 6. Writes the same fields either to the single entity
     * field_320 or to every entity in group field_367.
     */
    private void method_290() {
        if (field_410[8749 + field_323] == 6) {
            int i = 3;
            if (field_554[field_543] == 29) {
                i = 2;
            }
            if (field_320 > 0) {
                field_410[3131 + field_320] = (byte) (field_351 + field_378);
                field_410[3232 + field_320] = (byte) (field_353 + field_380);
                // Stores 44 + id, so id 0 stores 44 and id 29 stores 73.
                field_410[2828 + field_320] = (byte) (44 + field_554[field_543]);
                field_410[6161 + field_320] = (byte) i;
                method_348(false, true, false, true);
                field_349 = 1;
            } else if (field_367 != -1) {
                // The group row must contain a non-positive terminator, or the loop runs past the
                // row's end.
                for (int j = 0; field_369[field_367][j] > 0; j++) {
                    field_410[3131 + field_369[field_367][j]] = (byte) (field_351 + field_378);
                    field_410[3232 + field_369[field_367][j]] = (byte) (field_353 + field_380);
                    field_410[2828 + field_369[field_367][j]] = (byte) (44 + field_554[field_543]);
                    field_410[6161 + field_369[field_367][j]] = (byte) i;
                }
                method_348(true, true, false, false);
                field_349 = 1;
            } else {
                method_294(1);
                // Encodes the id as -id - 1, so id 0 gives -1 and id 2 gives -3. The value stays
                // negative even for id 0.
                field_325 = -field_554[field_543] - 1;
            }
            field_321 = field_320;
        }
    }

    private void method_291() {
        // Does nothing while the chief pick (field_531) is pending.
        if (!field_531) {
            field_539 = false;
            if (field_349 == 4) {
                method_294(-1);
            } else {
                if (field_320 != 0) {
                    field_349 = 1;
                    field_321 = field_320;
                    method_348(false, true, false, true);
                } else if (field_367 != -1) {
                    field_349 = 1;
                    method_348(true, true, false, false);
                } else {
                    field_349 = 0;
                    method_348(true, true, false, false);
                }
                field_323 = 0;
                field_488 = false;
                method_205();
                field_558 = false;
            }
        }
    }

    /**
     * Refreshes state after the selection moves. In mode 6 the scroll arrows follow the selection,
     * and otherwise they follow the window. Example: 10 rows, height 5, top 5 gives 5 + 5 < 10
     * false, so no down arrow.
     */
    private void method_292() {
        field_485[2] = true;
        if (field_483 == 6) {
            field_556 = field_543 > 0;
            field_557 = field_543 < field_542 - 1;
        } else {
            field_556 = field_547 > 0;
            field_557 = field_547 + field_546 < field_542;
        }
        if (field_554[field_543] < 0) {
            field_321 = (byte) (-field_554[field_543]);
            method_349(false, false, field_484[2], true, field_484[5], false, false, false, false);
        } else if (field_484[4]) {
            field_321 = 0;
            method_348(true, false, true, false);
        }
        // Flags 7 and 8 are cleared, then at most one is set in both field_484 and field_485.
        field_484[8] = false;
        field_484[7] = false;
        if (field_483 != 6
                && (field_554[field_543] < 6 || field_554[field_543] > 8)
                && field_554[field_543] != 16) {
            if (field_554[field_543] >= 0 && field_554[field_543] < 6) {
                boolean[] flags = field_484;
                field_485[7] = true;
                flags[7] = true;
            }
        } else {
            boolean[] flags = field_484;
            field_485[8] = true;
            flags[8] = true;
        }
    }

    private void method_293() {
        field_488 = true;
        field_543 = 0;
        field_547 = 0;
        field_320 = 0;
        // Scans forward to the first entity whose field_410[1919+n] is positive. Some entry at or
        // after field_321 must be positive, since the loop has no bound.
        while (field_410[1919 + field_321] <= 0) {
            field_321++;
        }
        field_539 = true;
    }

    private void method_294(int i) {
        field_434 = i;
        if (field_434 > -1) {
            // The overlay id is shifted by 33. For example, overlay 2 stores 35.
            field_491[4] = (short) (33 + field_434);
            field_490[4] = 1;
            field_350 = field_349;
            field_486 = new boolean[]{
                field_484[0], field_484[1], field_484[2],
                field_484[4],
                field_484[5], field_484[6], field_484[7],
                field_484[8], field_484[9]
            };
            if (field_434 <= 5) {
                method_348(true, false, true, false);
            } else {
                method_349(field_484[0], false, true, field_484[4], field_484[5],
                        field_484[6], field_484[7], field_484[8], field_484[9]);
            }
            // Overlays 3 and up put field_349 in state 4, and lower ones in state 3. method_288
            // and method_291 branch on state 4.
            field_349 = field_434 >= 3 ? (byte) 4 : (byte) 3;
            field_485[2] = true;
        } else if (field_434 == -2) {
            method_336(field_323, true);
            field_491[4] = 0;
        } else {
            field_349 = field_350;
            method_349(field_486[0], field_486[1], field_486[2], field_486[3],
                    field_486[4], field_486[5], field_486[6], field_486[7], field_486[8]);
            field_491[4] = 0;
            // field_325 is 100 only when the overlay was opened by row 11 or 12.
            if (field_325 == 100) {
                method_291();
            } else {
                field_539 = true;
            }
            field_534 = false;
            field_536 = false;
        }
        // Every path ends by zeroing field_325. Callers must therefore set field_325 after calling
        // this method, never before.
        field_325 = 0;
    }

    final void method_295(int i) {
        if (field_349 == 2 && i == field_323) {
            field_539 = true;
        }
    }

    final void method_296(int i, boolean isChurch) {
        field_271.method_150((byte) i);
        // Walks a list starting at field_410[8993+i] and linked through field_410[4545+next]. It
        // stops at a non-positive link, and a cycle would never end.
        for (byte next = field_410[8993 + i]; next > 0; next = field_410[4545 + next]) {
            method_338(next, i, false, false);
        }
        // 1 for isChurch, otherwise 2.
        field_410[8627 + i] = (byte) (isChurch ? 1 : 2);
        if (isChurch) {
            // Uses row 7 + field_410[9115+i], one row past the one method_289 reads for id 27.
            field_410[8566 + i] = field_292[field_293[138]
                    + (7 + field_410[9115 + i]) * 26
                    + field_410[8749 + i]];
        }
    }

    private void method_297() {
        if (field_435 == 15 && field_334 == 0) {
            field_292[field_293[153] + 116 + 15] = (byte) (field_541 ? 0 : 9);
            field_485[17] = true;
        }

        // Any exception is swallowed, and method_316 is then skipped for that tick.
        try {
            method_298();
            if (field_435 == 22 || field_435 == 23) {
                method_299();
            } else {
                if (field_312) {
                    field_312 = false;
                    method_300();
                } else if ((field_307 || field_311 || field_308) && field_520 <= 0 &&
                    field_516 == 0 && (field_435 < 28 || field_435 == 32)) {
                    field_308 = false;
                    field_307 = false;
                    field_311 = false;
                    field_370 = false;
                    field_363 = 4;
                    if (field_435 == 32) {
                        // Screen 32 returns inside the try, so method_301 and method_316 are both
                        // skipped.
                        return;
                    }
                    method_301();
                } else if (field_303) {
                    method_314();
                } else if (field_304) {
                    method_315();
                }
            }
            method_316();
        } catch (Exception exception) {
        }
    }

    private void method_298() {
        // On screen 27, confirm pops the two-level return stack and restores field_329 from
        // field_331.
        if ((field_435 == 27) && (field_307 || field_311)) {
            field_307 = false;
            field_311 = false;
            field_370 = false;
            field_363 = 4;
            method_205();
            field_435 = field_436;
            field_436 = field_437;
            field_514 = true;
            field_329 = field_331;
            if (field_296 > 0) {
                method_367();
            }
        }
    }

    /**
     * Steps screens 22 and 23 through phase field_441 (0, 1 or 2). The current screen is restored
     * first.
     */
    private void method_299() {
        field_435 = field_436;
        field_514 = true;
        if (field_441 == 0) {
            method_351(field_339);
            V2Runtime.armIntro(field_339);
            if (field_435 == 18) {
                method_348(true, true, false, false);
                // field_435 is 28 only while method_264 runs, then set back to 18.
                field_334 = 0;
                field_435 = 28;
                method_264(field_292[field_293[303] + field_339]);
                field_435 = 18;
            }
        } else if (field_441 == 1) {
            if (field_343 > 0 && field_343 < 41) {
                field_342++;
            }
            // Argument 1 applies for field_339 below 7, and 2 otherwise.
            if (!method_362(field_339 < 7 ? 1 : 2)) {

                if (field_339 < 7) {
                    field_342 = -1;
                } else {
                    field_575 = false;
                }
                field_329 = 66;
            } else {
                field_329 = 67;
                method_362(0);
            }
            field_436 = (byte) (field_339 < 7 ?
                    (field_342 > -1 ? 10 : 11) : (field_575 ? 10 : 11));
            field_448 = true;
            // field_344 is 1 only during method_210 and method_229.
            field_344 = 1;
            method_210();
            method_229();
            field_344 = 0;
        } else if (field_441 == 2) {
            // On failure, returns to phase 0 on screen 23 and keeps the return screen.
            if (!method_361(field_339 < 7 ? 1 : 2)) {
                field_436 = field_435;
                field_441 = 0;
                field_435 = 23;
            }
        }
    }

    private void method_300() {
        if (field_435 == 32) {
            field_435 = field_442;
            field_514 = true;
        } else {
            // Table flags at offsets 29, 58 and 145 from field_293[153] are indexed by screen id.
            // An offset-58 value of 1 pops back, and a larger value is the screen to jump to.
            if (field_292[field_293[153] + 29 + field_435] == 1) {
                if (field_435 == 25) {
                    method_294(-1);
                    field_539 = false;
                    field_515 = false;
                }
                field_435 = 28;
            } else if (field_435 == field_442) {
                field_436 = field_435;
                field_435 = 30;
            } else if (field_435 == 20) {
                if (field_292[field_293[153] + 145 + 20] == 0) {
                    field_352 = field_351;
                    field_354 = field_353;
                    field_379 = field_378;
                    field_381 = field_380;
                    field_435 = 28;
                    method_349(field_487[0], field_487[1], field_487[2], field_487[3],
                            field_487[4], field_487[5], field_487[6], field_487[7], field_487[8]);
                }
            } else if (field_435 == 16 && field_329 == 60) {
                field_441 = 0;
                field_435 = 22;
                field_329 = 69;
                field_436 = 18;
            } else if (field_435 == 2) {
                field_435 = field_442;
                field_438 = 0;
            } else if (field_435 == field_443 || field_435 == 9) {
                field_435 = 13;
                field_438 = 1;
            } else if (field_435 == 14) {
                method_201();
            } else if (field_292[field_293[153] + 58 + field_435] == 1) {
                if (field_435 == 12) {
                    method_362(0);
                }
                field_435 = field_436;
                field_436 = field_437;
                field_438 = field_439;
                field_334 = 0;
                field_582 = true;
            } else if (field_292[field_293[153] + 58 + field_435] > 1) {
                field_435 = field_292[field_293[153] + 58 + field_435];
                field_436 = field_437;
                field_438 = field_439;
                field_334 = 0;
            }
            field_514 = true;
        }
    }

    private void method_301() {
        // The item table holds a per-screen start offset followed by item events. Example: start
        // 40 and item 2 read entry 42.
        byte event = field_292[field_293[151] + field_292[field_293[152] + field_435] + field_438];
        if (field_590) {
            field_443 = 8;
            field_340 = 4;
        }
        if (field_292[field_293[153] + 87 + field_435] == 1) {
            field_435 = field_436;
        } else if (field_435 == 19) {
            field_352 = field_351;
            field_354 = field_353;
            field_379 = field_378;
            field_381 = field_380;
            field_435 = 28;
        } else if (field_435 == 20) {
            method_302();
        } else if (field_435 == 18 || field_435 == 17) {
            method_264(-1);
        } else if (field_435 == 15) {
            method_303();
        } else if (field_435 == 16) {
            method_304();
        } else if (field_435 == 12) {
            method_305();
        } else if (field_435 == 13) {
            method_306();
        } else if (field_435 == field_443) {
            method_307();
        } else if (field_435 == 9) {
            field_339 = field_292[field_293[249] + event - 25];
            field_441 = 0;
            field_435 = 22;
            field_329 = 69;
            field_436 = 29;
        } else if (field_435 == 24) {
            method_308();
        } else if (field_435 == 25) {
            field_438++;
            // Wraps the item position to 0 at the screen's item count.
            if (field_438 >= field_292[field_293[307] + field_334]) {
                field_438 = 0;
            }
            field_491[4] = (short) (33 + field_292[field_293[305]
                    + field_292[field_293[306] + field_334]
                    + field_438]);
            field_485[2] = true;
        } else if (field_435 == 14) {
            // field_284 is static, so the value is shared by every instance.
            field_284 = (byte) field_438;
            field_272.method_14(0);
            field_272.method_14(1);
            field_435 = 16;
        } else if (event == 6) {
            field_435 = 28;
        } else if (event == 0) {
            // Saves the screen and item so going back restores both.
            field_436 = field_435;
            field_435 = 2;
            field_439 = field_438;
        } else if (event == 12) {
            field_339 = 0;
            field_436 = field_435;
            if (field_341 > -1) {
                field_435 = 3;
            } else {
                field_435 = 13;
                field_438 = 1;
            }
            field_439 = 0;
        } else if (event == 13) {
            method_309();
        } else if (event == 10) {
            method_310();
        } else if (event == 11) {
            field_435 = 31;
        } else if (event == 9) {
            method_311();
        } else if (event == 5) {
            field_436 = field_435;
            field_435 = 30;
            field_439 = field_438;
        } else if (event == 1) {
            method_312();
            field_292[field_293[153] + 116 + field_435] = 4;
            field_334 = 1;
            field_272.method_13(70);
        } else if (event == 3) {
            method_312();
            field_292[field_293[153] + 116 + field_435] = 2;
            field_334 = 0;
            field_272.method_13(74);
        } else if (event == 2) {
            field_436 = field_435;
            field_435 = 12;
            field_439 = field_438;
            field_438 = 1;
            // Rewrites entries 1 and 3 of screen 12's items. Example: field_296 = 5 gives 17 + 2 =
            // 19.
            field_292[field_293[151] + field_292[field_293[152] + 12] + 1] = (byte) (17 + field_296 / 2);
            field_292[field_293[151] + field_292[field_293[152] + 12] + 3] = (byte) (17 + field_290);
        } else if (event == 4) {
            NetScreen.open(field_270, this);
        } else if (event == 7) {
            method_313();
        } else if (event == 8) {
            field_436 = field_435;
            field_435 = 16;
            field_439 = field_438;
            field_329 = 63;
        }
        field_514 = true;
    }

    private void method_302() {
        if (field_292[field_293[153] + 145 + 20] == 0) {
            if (field_532 == 14 || field_532 == 15) {
                method_321(field_524);
                method_331(field_524);
                field_271.field_140 = field_524;
                field_271.field_139 = 0;
                if (field_271.method_109(field_532 == 14 ? 4 : 2)) {
                    field_410[6161 + field_524] = 2;
                }
            } else {
                method_329(field_525, 0);
            }
            method_323();
            if (field_349 == 3) {
                method_294(-1);
                method_291();
            } else {
                method_349(field_487[0], field_487[1], field_487[2], field_487[3],
                        field_487[4], field_487[5], field_487[6], field_487[7], field_487[8]);
            }
        } else {
            method_349(field_487[0], field_487[1], field_487[2], field_487[3],
                    field_487[4], field_487[5], field_487[6], field_487[7], field_487[8]);
        }
        field_352 = field_351;
        field_354 = field_353;
        field_379 = field_378;
        field_381 = field_380;
        field_435 = 28;
        if (field_531) {
            field_315 = 0;
            method_323();
            method_294(-1);
            field_539 = false;
            method_349(true, false, false, false, true, false, false, false, false);
            field_349 = 2;
            field_485[4] = true;
            method_283();
            method_293();
        }
    }

    private void method_303() {
        // field_334 from 1 to 3 steps forward, and at 3 it marks the table entry 2. Values 4 and
        // above do nothing.
        if (field_334 >= 4) {
            return;
        }
        if (field_334 > 0) {
            if (field_334 == 3) {
                field_292[field_293[153] + 116 + field_435] = 2;
            }
            field_272.method_13(70 + field_334);
            field_329 = 71;
            field_334++;
        } else if (field_541 && field_334 == 0) {
            // Failures of the platform request are ignored.
            try {
                field_270.platformRequest("http://wap.studio.example/");
                Thread.yield();
            } catch (Exception exception) {
            }
        } else if (field_334 == -1) {
            if (field_343 == 41) {
                method_352();
                if (field_339 < 5) {
                    field_339++;
                    field_441 = 0;
                    field_435 = 23;
                    field_329 = 69;
                    field_436 = 18;
                    field_341 = field_292[field_293[248] + field_339];
                    if (field_340 < field_341) {
                        field_340 = field_341;
                    }
                    field_443 = (byte) (4 + field_340);
                    method_362(0);
                } else if (field_339 == 6) {
                    field_274 = -1;
                    field_435 = field_442;
                    method_264(59);
                    field_339++;
                    field_435 = 18;
                } else {
                    field_274 = -1;
                    field_435 = field_442;
                }
                field_438 = 0;
            } else {
                // Ids 1 and 6 step back one before method_352.
                if (field_339 == 1 || field_339 == 6) {
                    field_339--;
                }
                method_352();
                field_436 = field_442;
                field_435 = 16;
                field_329 = 58;
                field_438 = 0;
                field_274 = -1;
            }
        }
    }

}
