import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class class_3 extends Canvas implements Runnable {
    int field_274;
    int field_277;
    byte[] field_292;
    short[] field_293;
    short[] field_294;
    byte field_320;
    boolean field_337;
    byte field_339;
    byte field_344 = 2;
    int field_357;
    int field_358;
    int field_359;
    int field_360;
    byte field_367;
    byte field_378;
    byte field_380;
    int field_382;
    int field_383;
    int field_384;
    int field_387;
    int field_388;
    static final Graphics[] field_396 = new Graphics[4];
    byte field_398 = 1;
    byte[][] field_406;
    short[][] field_409;
    byte[] field_410;
    boolean field_412;
    byte[] field_415 = new byte[11];
    byte[] field_416 = new byte[11];
    byte[] field_417 = new byte[11];
    int field_423 = 5;
    int field_424;
    short[][] field_429;
    byte[][] field_430;
    byte field_445;
    int field_453;
    int field_454;
    byte field_460;
    int field_461 = -1;
    int field_462;
    int field_463;
    int field_464;
    int field_465;
    int field_466;
    int field_467;
    byte field_468;
    int field_469;
    int field_470;
    int field_471;
    int field_472;
    int field_473;
    int field_474;
    int field_475;
    int field_476;
    int field_481;
    int field_517;

    /**
     * Draws one entry selected by slot. Pass 0 draws the records straight from the cursor up to
     * the chosen layer. Any other pass hands the run to method_213. The slot ranges are tested in
     * this order, so a slot of 1000 or more is reached only after method_344(slot) returned 2.
     */
    private void method_212(int slot, byte pass) {
        // The table reads below use base + index, which is base - slot, so higher slots read lower
        // positions in field_410.
        int index = -slot;
        int frame = 0;
        byte layer = 0;
        int offsetX = 0;
        int offsetY = 0;
        int baseX = field_453 * 22;
        int baseY = field_454 * 16;
        if (method_334(slot) != 2) {
            frame = this.field_410[8749 + index];
            byte width = field_292[field_293[138] + 104 + frame];
            layer = this.field_410[9115 + index];
            offsetX = field_453 + field_378 - this.field_410[8383 + index];
            offsetY = field_454 + field_380 - this.field_410[8444 + index];
            baseX -= offsetX * 22;
            baseY -= offsetY * 16;
            // field_382 is the cursor into the record tables and field_383 is how many records
            // method_213 will read from it.
            field_382 = field_429[0][frame + 1];
            field_383 = field_430[0][frame + 1];
            if (pass == 0) {
                // advance the cursor to the cell the actor stands on
                int cell = 0;
                // This is a row-major cell number. For example, width 3 with offsetY 1 and offsetX
                // 2 gives target 5.
                int target = width * offsetY + offsetX;
                while (true) {
                    // A record whose top two bits are 0 starts a new cell. A record whose low
                    // three bits are non-zero ends the scan.
                    if ((field_430[3][field_382] & 0xff) >> 6 == 0) {
                        if (cell == target) {
                            break;
                        }
                        cell++;
                    }
                    if ((field_430[3][field_382] & 7) != 0) {
                        break;
                    }
                    field_382++;
                    // The count shrinks with every step so that field_382 + field_383 still marks
                    // the same end of the run.
                    field_383--;
                }
            } else {
                // This walks a chain through field_410[4545 + member] until the link is 0 or
                // negative. Each member is filed in field_415 under its position from
                // field_410[4646 + member], which must be 0..10 because field_415 has 11 entries.
                for (byte member = this.field_410[8993 + index]; member > 0; member = this.field_410[4545 + member]) {
                    this.field_415[this.field_410[4646 + member]] = member;
                }
            }
        } else if (method_342(slot)) {
            index -= 61;
            frame = this.field_410[9833 + index];
            layer = this.field_410[9933 + index];
            field_382 = field_429[0][frame + 27 - 1];
            field_383 = field_430[0][frame + 27 - 1];
        } else if (method_344(slot) != 2) {
            if (method_344(slot) != 3) {
                this.field_415[0] = field_406[field_380 + field_454][field_378 + field_453];
                if (method_344(this.field_415[0]) != 2) {
                    if (method_344(this.field_415[0]) == 1) {
                        // With pass -1 the final step goes to method_213 instead of drawing
                        // directly, and method_213 treats any pass other than 2 the same way.
                        pass = -1;
                    }
                    // For example, an entry of -110 gives frame 20 - (-110 + 111) = 19.
                    frame = 20 - (this.field_415[0] + 111);
                    layer = 1;
                } else if (method_344(this.field_410[4545 + this.field_415[0]]) != 2) {
                    frame = 20 - (this.field_410[4545 + this.field_415[0]] + 111);
                    layer = 2;
                }
                // This folds high frames down in steps of 3, for example 26 becomes 23 and then
                // 20.
                while (frame > 22) {
                    frame -= 3;
                }
            } else {
                frame = 23;
                layer = 0;
            }
            field_382 = field_429[0][frame + 1];
            field_383 = field_430[0][frame + 1];
            index = 0;
        } else if (slot >= 1000) {
            baseX = field_387;
            baseY = field_388;
            frame = slot - 1000;
            // Unlike the other branches, this one indexes the frame without the +1, and it draws
            // at field_387/field_388 instead of the grid position.
            field_382 = field_429[0][frame];
            field_383 = field_430[0][frame];
            // These writes stay in field_410 after the call. The clearing loop at the end resets
            // only field_415..field_417.
            if (field_344 == 0) {
                // preset slots for the preview scene
                this.field_415[0] = 1;
                this.field_415[1] = 2;
                this.field_415[2] = 3;
                this.field_410[2930] = 39;
                this.field_410[2931] = 42;
                this.field_410[2932] = 42;
                this.field_410[607] = 1;
                this.field_410[608] = 0;
                this.field_410[609] = 6;
                this.field_410[1415] = 25;
                this.field_410[1416] = 45;
                this.field_410[1417] = 70;
                this.field_410[3031] = (byte) (field_277 % 8);
                this.field_410[3032] = (byte) (field_277 % 8);
                this.field_410[3033] = (byte) (field_277 % 10);
                this.field_410[5152] = 8;
                this.field_410[6566] = 9;
                this.field_410[5153] = 5;
                this.field_410[6567] = 2;
                this.field_410[5154] = 10;
                this.field_410[6568] = 0;
                this.field_410[1314] = this.field_410[1315] = this.field_410[1316] = 0;
                this.field_410[6465] = this.field_410[6466] = this.field_410[6467] = 0;
            }
            layer = 0;
            index = 0;
        } else if (slot >= 175) {
            // For example, slot 180 gives frame 34. This range is also shifted down by field_517.
            frame = slot - 180 + 34;
            field_382 = field_429[0][frame];
            field_383 = field_430[0][frame];
            baseY += field_517;
            layer = 0;
            index = 0;
        }
        if (pass == 0) {
            // This is a do-while, so the first record is always visited. The run stops at a record
            // that ends a group or starts a new cell.
            do {
                field_384 = (field_430[3][field_382] & 0xff) >> 6;
                if (field_384 <= layer) {
                    method_226(field_429[1][field_382] & 0xfff, (field_453 - offsetX) * 22 + field_430[1][field_382],
                            (field_454 - offsetY) * 16 + field_430[2][field_382]);
                }
                field_382++;
            } while ((field_430[3][field_382] & 7) == 0 && (field_430[3][field_382] & 0xff) >> 6 != 0);
        } else {
            method_213(index, layer, (byte) frame, baseX, baseY, pass);
        }
        // Only entries 0..7 of the 11-entry arrays are cleared, so the part state from this call
        // does not reach the next one.
        for (byte k = 0; k < 8; k++) {
            field_415[k] = field_416[k] = field_417[k] = 0;
        }
    }

    /**
     * Reads field_383 records from field_382. In field_430[3], the low 3 bits are the kind, bits
     * 3-5 are the part and bits 6-7 are the layer.
     */
    private void method_213(int index, byte layer, byte frame, int baseX, int baseY, byte pass) {
        int seed = this.field_277;
        // Counts the kind-1 records handled for frames 6 and 4. Frame 6 handles at most 5 of them
        // and frame 4 at most 1.
        field_423 = 0;
        // Any exception silently ends the remaining records, but field_460 is still reset
        // afterwards.
        try {
            for (int n = 0; n < field_383; n++) {
                int kind = field_430[3][this.field_382] & 7;
                byte part = (byte) ((field_430[3][this.field_382] & 0x3f) >> 3);
                field_384 = (field_430[3][this.field_382] & 0xff) >> 6;
                field_460 = field_415[part];
                int show = 0;
                // The top two bits scaled by 128, so 0xC000 gives 384.
                int shift = (field_429[1][this.field_382] & 0xc000) >> 14 << 7;
                if (kind == 0 && pass == 2 && field_384 == layer) {
                    method_226(field_429[1][this.field_382] & 0xfff, baseX + field_430[1][this.field_382] + shift,
                            baseY + field_430[2][this.field_382]);
                } else if (kind == 1 && field_384 <= layer) {
                    if (frame == 6 && field_423 < 5) {
                        // The sum is narrowed to a byte, so 200 is stored as -56.
                        field_409[0][field_292[field_293[142]]] = (short) (byte) (field_409[0][5] + field_409[0][8]
                                + field_409[0][5] + field_409[0][9] + field_409[0][10]);
                        if (field_409[0][field_292[field_293[142] + field_423]] > 0 || index >= 31) {
                            // The first entry is divided by 7 and later ones by 70. For example,
                            // 70 gives 10, which is capped to 4, and a later 70 gives 1. The cap
                            // keeps the sprite offset within 0..4.
                            field_424 = field_409[0][field_292[field_293[142] + field_423]] / 7
                                    / (field_423 == 0 ? 1 : 10);
                            if (field_424 >= 5 || index >= 31) {
                                field_424 = 4;
                            }
                            method_226((field_429[1][this.field_382] & 0xfff) + field_424,
                                    baseX + field_430[1][this.field_382] + shift, baseY + field_430[2][this.field_382]);
                        }
                        field_423++;
                    } else if (frame == 4 && field_423 < 1) {
                        if (index >= 31) {
                            method_226((field_429[1][this.field_382] & 0xfff) + 2,
                                    baseX + field_430[1][this.field_382] + shift, baseY + field_430[2][this.field_382]);
                        } else if (field_409[0][0] >= 5) {
                            // Values 5..35 map to (v - 5) / 15, so 20 gives 1, and anything above
                            // 35 gives 2. Values below 5 draw nothing.
                            field_424 = field_409[0][0] > 35 ? 2 : (field_409[0][0] - 5) / 15;
                            method_226((field_429[1][this.field_382] & 0xfff) + field_424,
                                    baseX + field_430[1][this.field_382] + shift, baseY + field_430[2][this.field_382]);
                        }
                        field_423++;
                    } else {
                        method_226(field_429[1][this.field_382] & 0xfff, baseX + field_430[1][this.field_382] + shift,
                                baseY + field_430[2][this.field_382]);
                    }
                } else if (kind != 2 && kind != 4 && kind != 6 || pass == 2) {
                    // field_416 limits each part to one actor per call, and field_460 must be a
                    // positive actor.
                    if ((kind == 3 || kind == 5 || kind == 7) && field_416[part] == 0 && field_460 > 0 && pass != 2) {
                        byte variant = 0;
                        if (index < 31 || (field_410[9176 + index] & 3) >= 2) {
                            if (kind == 7 && field_410[1313 + field_460] == 50) {
                                show = 1;
                            } else if (kind == 3 && field_410[1313 + field_460] >= 1 && field_410[1313 + field_460] != 50) {
                                variant = field_292[field_293[139] + field_292[field_293[140] + frame] + part];
                                // -1 in the table means the actor's own value at field_410[606 +
                                // actor] is used.
                                if (variant == -1) {
                                    variant = field_410[606 + field_460];
                                }
                                show = 1;
                            } else if (kind == 5 && field_410[1313 + field_460] <= 0) {
                                show = 1;
                                if ((field_410[3535 + field_460] != 0 || field_410[6565 + field_460] == 1) && frame != 10
                                        && frame != 11) {
                                    // This is a one-shot flag that the next method_214 call
                                    // consumes and clears on its non-negative direction path.
                                    field_412 = true;
                                }
                                if (field_344 == 0) {
                                    variant = field_410[606 + field_460];
                                }
                            }
                        }
                        if (show != 0) {
                            method_214(field_460, baseX + field_430[1][this.field_382] + shift,
                                    baseY + field_430[2][this.field_382], variant, (byte) 29);
                            field_416[part] = 1;
                        }
                    }
                } else if (field_384 == 0 || field_384 <= layer) {
                    int start = this.field_382;
                    int sprite = field_429[1][this.field_382] & 0xfff;
                    if (kind == 6) {
                        // Brings seed below 120, for example 250 becomes 130 and then 10.
                        seed += field_380 + field_454 + this.field_382 * 2;
                        while (seed >= 120) {
                            seed -= 120;
                        }
                        // Part 1 is always shown. Part 2 is shown only when field_410[8627 +
                        // index] is 1 or 2. Both of these use the next sprite when index is 31 or
                        // more. All other parts are always shown.
                        if (part != 1 && (part != 2 || field_410[8627 + index] != 1 && field_410[8627 + index] != 2)) {
                            if (part != 2) {
                                show = 1;
                            }
                        } else {
                            if (index >= 31) {
                                sprite++;
                            }
                            show = 1;
                        }
                    } else if (field_339 == 3 && index == 31 && part == 0) {
                        if (sprite == 118 && kind == 4) {
                            show = 1;
                            seed = 0;
                        }
                    } else if (kind == 2 && (field_410[1313 + field_460] <= 0 || field_410[1313 + field_460] >= 50)) {
                        show = 1;
                        if (field_410[1313 + field_460] == 51) {
                            field_417[part] = 1;
                        }
                    } else if (kind == 4 && field_417[part] == 0 && field_410[1313 + field_460] >= 1
                            && field_410[1313 + field_460] != 50) {
                        // Takes the sprite from value - 1 records ahead, so a value of 3 reads the
                        // record at field_382 + 2.
                        sprite = field_429[1][this.field_382 + field_410[1313 + field_460] - 1] & 0xfff;
                        seed = field_410[3030 + field_460];
                        show = 1;
                        field_417[part] = 1;
                        if (field_410[8749 + index] == 2 && field_410[1313 + field_460] == 2) {
                            method_225(90, baseX + field_430[1][start] + shift, baseY + field_430[2][start],
                                    this.field_277);
                        }
                    }
                    if (show != 0) {
                        method_225(sprite, baseX + field_430[1][start] + shift, baseY + field_430[2][start], seed);
                    }
                }
                this.field_382++;
            }
        } catch (Exception e) {}
        // Reset so that the actor does not carry over into the next call.
        field_460 = 0;
    }

    /**
     * Stores the arguments in fields because method_215..method_217 read them from there. A
     * negative dir picks frame set -dir directly.
     */
    private void method_214(int actor, int x, int y, int dir, byte mode) {
        if (v8Wild_active(field_339) && mode == 108 && v7Blood_animal(field_410, actor)) {
            x = x - field_410[9403 + actor] + 11;
            y = y - field_410[9425 + actor] + 16;
        }
        if (v8Wild_active(field_339) && mode == 108 && v4Herd_isSlot(field_410, actor)) {
            v4Herd_draw(field_396[field_398], field_410, field_274, x, y, actor);
        } else {
            try {
                this.field_464 = actor;
                this.field_465 = x;
                this.field_466 = y;
                this.field_467 = dir;
                this.field_468 = mode;
                // field_294[mode] is the base of a per-actor set table in field_410, and
                // field_294[mode + 1] is the base of its frame offsets.
                field_470 = field_410[field_294[this.field_468] + this.field_464] & 0xff;
                int frameIndex = 0;
                if (this.field_467 >= 0) {
                    // The remap table has groups of 8 chosen by the top two bits of the set, so
                    // dir is expected to be 0..7.
                    this.field_467 = field_292[field_293[99] + ((field_429[3][field_470] >> 14 & 3) << 3)
                            + this.field_467];
                    // For example, base 100, dir 2, 4 frames per direction and offset 1 give frame
                    // 109.
                    frameIndex = (field_429[2][field_470] & 0xfff) + this.field_467 * field_430[4][field_470]
                            + field_410[field_294[this.field_468 + 1] + this.field_464];
                    field_469 = field_429[4][frameIndex];
                    this.field_465 += field_430[7][frameIndex];
                    this.field_466 = this.field_466 + field_430[8][frameIndex] + field_517;
                    // Because field_470 becomes 1 here, field_471 below is also taken from set 1.
                    if (field_412) {
                        if (field_470 != 124) {
                            field_469 += 48;
                            field_470 = 1;
                        }
                        field_412 = false;
                    }
                    if (field_470 == 141 || field_470 == 142 || field_470 == 143 || field_470 == 144) {
                        this.field_465 += 22 * field_292[field_293[1] + field_410[606 + this.field_464]];
                    }
                } else {
                    // a negative direction selects the frame set directly
                    field_470 = -this.field_467;
                    if (field_410[1414 + this.field_464] < 12) {
                        field_470 = 14;
                        this.field_466 -= 6;
                    }
                    field_469 = field_429[4][(field_429[2][field_470] & 0xfff) + 2];
                }
                // Bits 12-13 are masked in but shifted out, so the result is the top two bits,
                // 0..3.
                field_471 = (field_429[2][field_470] & 0xf000) >> 14;
                method_215();
                if (field_344 != 0) {
                    method_218();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Draws the field_430[15][frame] pieces that start at field_429[8][frame]. Pieces whose sprite
     * is 0 are skipped.
     */
    private void method_215() {
        field_475 = field_429[8][field_469];
        field_462 = -1;
        field_463 = -1;
        field_476 = 0;
        while (field_476 < field_430[15][field_469]) {
            field_474 = field_475 + field_476;
            part: {
                if (field_429[7][field_474] != 0) {
                    field_472 = 0;
                    field_473 = field_430[14][field_474] & 0xf;
                    // In mode 29, a piece is kept only if the checks below pass. Whenever a check
                    // fails, the piece is skipped.
                    if (field_468 == 29) {
                        if (!method_216()) {
                            break part;
                        }
                        if (field_410[1414 + field_464] >= 12) {
                            if (field_464 >= 51) {
                                field_461 = 4;
                            }
                            if (!method_217()) {
                                break part;
                            }
                        } else {
                            if (field_473 == 7 && field_410[1515 + field_464] == 0) {
                                break part;
                            }
                            if (field_473 == 0) {
                                field_463 = field_474;
                                if (field_464 >= 51) {
                                    field_472++;
                                }
                            } else if (field_473 == 9) {
                                field_462 = field_474;
                                field_472 = field_410[5151 + field_464] & 1;
                            } else if (field_473 == 5) {
                                break part;
                            }
                        }
                        // A sprite value of 1 is a marker that is never drawn in mode 29.
                        if (field_429[7][field_474] == 1) {
                            break part;
                        }
                    } else if (field_473 == 0) {
                        field_462 = field_463 = field_474;
                    }
                    // Bit 7 of the class byte selects method_226 instead of method_227.
                    if ((field_430[14][field_474] & 0xff) >> 7 == 0) {
                        method_227(field_429[7][field_474] + field_472, field_465 + field_430[12][field_474],
                                field_466 + field_430[13][field_474]);
                    } else {
                        method_226(field_429[7][field_474] + field_472, field_465 + field_430[12][field_474],
                                field_466 + field_430[13][field_474]);
                    }
                    // Reset after each drawn piece, so a value set by method_217 applies to that
                    // piece only.
                    field_461 = -1;
                }
            }
            field_476++;
        }
    }

    /**
     * Always returns true. Its effects are the 603 overlay, field_472 and field_481.
     */
    private boolean method_216() {
        if (field_473 == 10 && !field_337 && field_344 == 1 && field_467 > -1) {
            if (field_410[909 + field_464] != 0 && field_410[909 + field_464] == field_367
                    || field_367 == -1 && field_320 == field_464) {
                method_226(603, field_465 + field_430[12][field_474], field_466 + field_430[13][field_474]);
            } else if (field_445 == field_464) {
                field_472 = 1;
                if (field_445 >= 51) {
                    field_472 = 3;
                }
            }
            // count living units inside the visible area
            field_481 = 0;
            for (int row = field_358 + 1; row <= field_358 + field_360; row++) {
                for (int col = field_357 + 1; col <= field_357 + field_359; col++) {
                    byte cell = field_406[row][col];
                    if (cell >= 1 && cell <= 50 && field_410[1919 + cell] > 0) {
                        field_481++;
                        if (cell == field_464) {
                            field_472 = 1;
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns false to skip the current piece, and otherwise leaves the sprite offset in
     * field_472.
     */
    private boolean method_217() {
        if (field_473 == 0) {
            field_463 = field_474;
            field_472 = 0;
            // Bits 2-3 select the value. Values 2 and 3 map to 0 and 1 and also set field_461 to
            // 0.
            field_472 = field_410[5151 + field_464] >> 2 & 3;
            if (field_472 > 1) {
                field_472 -= 2;
                field_461 = 0;
            }
            field_472 *= 72;
            if (field_464 >= 51) {
                field_472 += 36;
            }
            // For example, bits 3 give 72, actor 60 adds 36 to make 108, and a stored 1 adds 18 to
            // make 126.
            field_472 += field_410[1515 + field_464] * 18;
        } else if (field_473 == 9) {
            field_462 = field_474;
            field_472 = 0;
            // This value is used only to set field_461 and is then overwritten.
            field_472 = field_410[5151 + field_464] & 3;
            if (field_464 >= 51) {
                field_461 = 3;
            } else if (field_472 > 0) {
                field_461 = field_472;
            }
            field_472 = field_410[1515 + field_464] == 1 ? 1
                    : field_410[1414 + field_464] < 30 ? 3 : field_410[1414 + field_464] < 50 ? 2 : 0;
            // For example, a field_410[1414 + actor] of 40 gives 2, which becomes 24.
            field_472 *= 12;
        } else if (field_473 == 7) {
            if (field_464 == field_409[0][17]) {
                field_472 += 2;
            } else {
                // A table value of 0 hides the piece. Any other value adds value - 1.
                if (field_292[field_293[42] + field_292[field_293[41] + field_410[6464 + field_464]]] == 0) {
                    return false;
                }
                field_472 += field_292[field_293[42] + field_292[field_293[41] + field_410[6464 + field_464]]] - 1;
            }
        } else if (field_471 == 0 && field_473 >= 5 && field_473 <= 8) {
            if (field_467 < 0 && field_410[6565 + field_464] == 1) {
                return false;
            }
            if (field_473 == 5 && field_410[6565 + field_464] == 4 || field_473 == 6 && field_410[6565 + field_464] == 5) {
                field_472 = 1;
            } else if (field_292[field_293[145] + field_410[6565 + field_464]] != field_473) {
                return false;
            }
        } else if (field_471 == 2) {
            if (field_410[3535 + field_464] != 0) {
                if (field_473 == 4 && (field_410[3636 + field_464] > 0 || field_470 == 113 || field_470 == 114
                        || field_470 == 115 || field_470 == 116)) {
                    field_472 += field_410[3535 + field_464];
                } else if (field_473 == 5) {
                    if (field_410[6565 + field_464] == 9) {
                        return false;
                    }
                    field_472 += field_410[6565 + field_464];
                } else if (field_473 == 8) {
                    return false;
                }
            } else if (field_410[3535 + field_464] == 0) {
                if (field_473 == 4) {
                    return false;
                }
                if (field_473 == 5) {
                    if (field_410[6565 + field_464] == 1) {
                        return false;
                    }
                    if (field_410[6565 + field_464] == 9) {
                        return false;
                    }
                    field_472 += field_410[6565 + field_464];
                } else if (field_473 == 8 && field_410[6565 + field_464] != 1) {
                    return false;
                }
            }
        } else if (field_471 == 1 && field_473 == 5) {
            if (field_410[6565 + field_464] == 9) {
                return false;
            }
            field_472 += field_410[6565 + field_464];
        }
        return true;
    }
}
