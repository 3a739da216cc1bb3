import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs the game loop on its own thread: setup, then one input, tick, draw and
 * sleep pass per frame until field_273 is cleared. It handles keypad input for the game screens:
 * field_435 holds the current screen id, field_436 and field_437 hold the two screens to return
 * to, and field_438 and field_439 hold the matching item positions. The four shared images and
 * graphics field_395 and field_396 are drawing buffers, selected by field_397, field_398 and the
 * field_393 entries.
 */
public final class class_3 extends Canvas implements Runnable {

    static int field_267 = -6;
    static int field_268 = -7;
    boolean field_269 = true;
    tribes field_270;
    GameData field_271;
    TextEngine field_272;
    boolean field_273;
    int field_274;
    int field_275;
    int field_276;
    int field_277;
    int field_278;
    int field_279;
    int field_280;
    int field_281;
    int field_282 = 1;
    boolean field_283;
    static byte field_284 = 0;
    String field_285;
    boolean field_286;
    byte field_287;
    byte field_288;
    byte field_289;
    int field_290 = 1;
    final String[] field_291;
    byte[] field_292;
    short[] field_293;
    short[] field_294;
    short[] field_295;
    byte field_296;
    static byte field_297;
    static byte field_298;
    byte[] field_299;
    MusicPlayer field_300;
    byte field_301;
    int field_302;
    boolean field_303;
    boolean field_304;
    boolean field_305;
    boolean field_306;
    boolean field_307;
    boolean field_308;
    boolean field_309;
    byte field_310;
    static boolean field_311;
    static boolean field_312;
    byte field_313;
    int field_314;
    int field_315;
    int field_316;
    boolean field_317;
    boolean field_318;
    boolean field_319;
    byte field_320;
    byte field_321;
    boolean field_322;
    int field_323;
    int field_324;
    int field_325;
    int field_326;
    int field_327;
    boolean field_328;
    int field_329 = -1;
    int field_330 = -1;
    int field_331;
    int field_332;
    int field_333;
    byte field_334;
    byte field_335;
    byte field_336;
    boolean field_337;
    byte field_338;
    byte field_339;
    byte field_340;
    byte field_341 = -1;
    byte field_342 = -1;
    byte field_343;
    byte field_344 = 2;
    short field_345;
    short field_346;
    int field_347;

    /**
     * Rows hold x, y and speed for four drifting sprites.
     */
    int[][] field_348;
    byte field_349;
    byte field_350;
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
    byte field_363;
    int field_364;
    int field_365;
    int field_366;
    byte field_367;
    byte field_368;
    byte[][] field_369;
    boolean field_370 = false;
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
    int field_382;
    int field_383;
    int field_384;
    int field_385;
    int field_386;
    int field_387;
    int field_388;
    int[] field_389;
    int[] field_390;
    int[] field_391;
    int[] field_392;
    byte[] field_393;
    byte[] field_394;

    /**
     * The four offscreen layers are shared statically. field_398 selects the layer being drawn
     * to, and field_397 receives clips and menus.
     */
    static final Image[] field_395 = new Image[4];
    static final Graphics[] field_396 = new Graphics[4];
    static byte field_397 = 0;
    byte field_398 = 1;

    /**
     * Map size in tiles, used by the bounds check.
     */
    short field_399 = 96;
    short field_400 = 96;
    short field_401 = 96;
    short field_402 = 96;
    byte field_403;
    byte field_404;
    byte[][] field_405;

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
    byte[][] field_411;
    boolean field_412;
    int[] field_413;
    byte[] field_414;
    byte[] field_415 = new byte[11];
    byte[] field_416 = new byte[11];
    byte[] field_417 = new byte[11];
    byte[][] field_418;
    byte[][][] field_419;
    byte[][] field_420;
    byte[][][] field_421;
    byte[][][] field_422;
    int field_423 = 5;
    int field_424;
    byte[][] field_425;
    byte[][] field_426;
    byte[][] field_427;
    Image[][] field_428;
    short[][] field_429;
    byte[][] field_430;
    int field_431;
    int field_432;
    int[][] field_433;
    int field_434;
    byte field_435;
    byte field_436;
    byte field_437;
    int field_438;
    int field_439;
    int field_440;
    byte field_441;
    byte field_442;
    byte field_443 = 4;
    boolean field_444;
    byte field_445;
    int field_446;
    boolean field_447;
    boolean field_448;
    boolean field_449;
    boolean field_450;
    int field_451;
    int field_452;
    int field_453;
    int field_454;
    int field_455;
    int field_456;
    int field_457;
    int field_458;
    boolean field_459;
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
    byte field_477;
    byte field_478;
    byte field_479;
    byte field_480;
    int field_481;
    boolean field_482;
    byte field_483;

    /**
     * Which panels are shown; field_487 keeps a copy of nine of them.
     */
    boolean[] field_484 = new boolean[20];

    /**
     * Indexed by panel slot (method_233), so panel slots must stay below 20.
     */
    boolean[] field_485 = new boolean[20];
    boolean[] field_486 = new boolean[9];
    boolean[] field_487 = new boolean[9];
    boolean field_488;
    byte[] field_489 = new byte[8];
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
    boolean field_501;
    static byte field_502;
    int[] field_503;
    byte[] field_504;
    byte[] field_505;
    byte[] field_506;
    byte[] field_507;

    /**
     * At 7 x 4 px per cell, the view spans 280 x 188 pixels.
     */
    static byte field_508 = 40;
    static byte field_509 = 47;
    int field_510;
    int field_511;
    int field_512;
    int field_513;
    boolean field_514;
    boolean field_515;

    /**
     * Positive while curtains close, negative while they open, 0 when fully open.
     */
    int field_516;
    int field_517;
    int field_518;
    byte field_519;

    /**
     * -1 means the step is stalled or disabled; -2 exists only briefly inside method_262.
     */
    int field_520;
    byte field_521;
    byte field_522;
    byte field_523;
    byte field_524;
    byte field_525;
    int field_526;
    byte[] field_527;
    int field_528;
    byte field_529;
    boolean field_530;
    boolean field_531;
    byte field_532;
    boolean field_533;
    boolean field_534;
    boolean field_535;
    boolean field_536;
    byte field_537;
    byte[] field_538;
    boolean field_539;
    boolean field_540;
    boolean field_541;
    byte field_542;
    byte field_543;
    static int field_544;
    static int field_545;
    int field_546;
    int field_547;
    int field_548;
    int field_549;
    byte field_550;
    byte field_551;
    byte field_552;
    boolean field_553;
    byte[] field_554;
    byte[] field_555;
    boolean field_556;
    boolean field_557;
    boolean field_558;
    byte field_559;
    byte[] field_560;
    int field_561;
    int field_562;
    byte field_563;
    byte[] field_564;
    byte[][] field_565;
    int[] field_566;
    byte field_567;
    int[] field_568;
    byte[] field_569;
    int field_570;
    int field_571;
    int field_572;
    int field_573;
    String field_574;
    boolean field_575;
    boolean field_576;
    Random field_577;
    boolean field_578;
    boolean field_579;
    boolean field_580;
    boolean field_581;
    boolean field_582;
    boolean field_583;
    static short[] field_584;
    static short[] field_585;
    static byte[] field_586;
    int[] field_587;
    int[] field_588;
    boolean field_589;
    boolean field_590;
    boolean field_591;

    static final int v4Herd_FIRST = 15;
    static final int v4Herd_LAST = 21;
    static final int v4Herd_META = 4;
    static final int v4Herd_MARK = 127;
    static final int v4Herd_HP = 100;
    static Image v4Herd_right;
    static Image v4Herd_left;
    static Image v4Herd_attackRight;
    static Image v4Herd_attackLeft;
    static short[] v4Herd_queue;
    static short[] v4Herd_parent;
    static final int v4Herd_WAVE = 9363;
    static final int v4Herd_NEED = 9385;
    static final int v4Herd_SEEDLO = 9407;
    static final int v4Herd_SEEDHI = 9429;
    static final int v4Herd_DUE0 = 9451;
    static final int v4Herd_DUE1 = 9495;
    static final int v4Herd_DUE2 = 9539;
    static final int v4Herd_DUE3 = 9561;
    static final int v4Herd_BORN0 = 9583;
    static final int v4Herd_BORN1 = 9605;
    static final int v4Herd_BORN2 = 9627;
    static final int v4Herd_BORN3 = 9649;
    static final int v4Herd_PHASE = 9671;
    static final int v4Herd_COUNT = 9715;
    static byte[] v5Plan_clean;
    static int[][] v5Plan_offsets;
    static byte[][] v5Plan_values;
    static Image v6Reptile_sheet;
    static short[] v6Reptile_queue;
    static short[] v6Reptile_parent;
    static int[][] v7Blood_events;
    static String[] v7Blood_text;
    static int v7Blood_cursor;
    static final int v7Blood_CAP = 48;
    static final int v7Blood_LIFE = 32;
    int[][][] fog1;
    boolean[] side1Toggles;
    byte[] side1Rally;
    byte[][] side1Groups;
    Random uiRandom;
    private final int[] keyQueue;
    private int keyHead;
    private int keyTail;
    private final int[] ptrQueue;
    private int ptrHead;
    private int ptrTail;
    private final long ptrT0;
    private final int[] touchKeys;
    private int touchKeyHead;
    private int touchKeyTail;
    private int touchKeyDown;
    final boolean[] chiefPending;
    private int chiefPickHold;
    private int touchHeld;
    private long lastLiveDraw;






    public static final int WILDLIFE_FIRST = 101;
    public static final int PYTHON = 125;
    public static final int CROCODILE = 126;
    public static final int ELEPHANT = 127;
    private static final int SPECIES_BASE = 9469;
    private static final int HP_BASE = 9513;
    private static final int START_X_BASE = 9359;
    private static final int START_Y_BASE = 9381;
    private static final int PROFILE_BASE = 9403;
    private static final int HOME_X_BASE = 9645;
    private static final int HOME_Y_BASE = 9667;
    private static final int ACTION_BASE = 9535;
    private static final int STEP_BASE = 9557;
    private static final int COOLDOWN_BASE = 9601;
    private static final int ATTACK_BASE = 9623;
    private static final int SPECIAL_BASE = 9711;
    private static final int PENDING_SPECIAL_SLOT = 9385;
    private static final int ENEMY_STATUS_BASE = 9491;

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
        int animTick = this.field_277;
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
                        // Brings animTick below 120, for example 250 becomes 130 and then 10.
                        animTick += field_380 + field_454 + this.field_382 * 2;
                        while (animTick >= 120) {
                            animTick -= 120;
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
                            animTick = 0;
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
                        animTick = field_410[3030 + field_460];
                        show = 1;
                        field_417[part] = 1;
                        if (field_410[8749 + index] == 2 && field_410[1313 + field_460] == 2) {
                            method_225(90, baseX + field_430[1][start] + shift, baseY + field_430[2][start],
                                    this.field_277);
                        }
                    }
                    if (show != 0) {
                        method_225(sprite, baseX + field_430[1][start] + shift, baseY + field_430[2][start], animTick);
                    }
                }
                this.field_382++;
            }
        } catch (Exception e) {}
        // Reset so that the actor does not carry over into the next call.
        field_460 = 0;
    }

    /**
     * Stores the arguments in fields because method_215, method_216 and method_217 read them from
     * there. A negative dir picks frame set -dir directly.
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
                }
            }
            // Reset after each piece, drawn or skipped, so a value set for it applies to that
            // piece only.
            field_461 = -1;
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

    public class_3(final tribes midlet) {
        this.field_269 = true;
        this.field_281 = 120;
        this.field_282 = 1;
        this.field_290 = 1;
        this.field_291 = new String[] { "en", "fr", "it", "de", "es" };
        this.field_329 = -1;
        this.field_330 = -1;
        this.field_341 = -1;
        this.field_342 = -1;
        this.field_344 = 2;
        this.field_361 = false;
        this.field_362 = false;
        this.field_370 = false;
        this.field_371 = false;
        this.field_398 = 1;
        this.field_399 = 96;
        this.field_400 = 96;
        this.field_401 = 96;
        this.field_402 = 96;
        this.field_415 = new byte[11];
        this.field_416 = new byte[11];
        this.field_417 = new byte[11];
        this.field_423 = 5;
        this.field_443 = 4;
        this.field_446 = 1000;
        this.field_461 = -1;
        this.field_484 = new boolean[20];
        this.field_485 = new boolean[20];
        this.field_486 = new boolean[9];
        this.field_487 = new boolean[9];
        this.field_489 = new byte[8];
        this.field_503 = new int[] { 0, 5251341, 16704820, 16033043, 12010496 };
        this.field_504 = new byte[] { 0, 1, 1, 1, 1 };
        this.field_505 = new byte[] { 0, 1, 1, 2, 3 };
        this.field_506 = new byte[] { 100, 98, 0, 0, 0 };
        this.field_507 = new byte[] { 5, 3, 1, 1, 1 };
        this.field_527 = new byte[40];
        this.field_537 = 2;
        this.field_538 = new byte[2];
        this.field_543 = 3;
        this.field_559 = 2;
        this.field_564 = new byte[10];
        this.field_565 = new byte[3][10];
        this.field_566 = new int[10];
        this.field_574 = "t";
        // Both generators use fixed seeds, so their sequences repeat from run to run. Drawing UI
        // values from uiRandom never advances field_577's sequence.
        this.field_577 = new Random(1L);
        this.field_578 = false;
        this.field_579 = false;
        this.field_580 = false;
        this.fog1 = new int[2][4][112];
        this.side1Toggles = new boolean[4];
        this.side1Rally = new byte[2];
        this.side1Groups = new byte[5][50];
        this.uiRandom = new Random(2L);
        this.keyQueue = new int[64];
        this.ptrQueue = new int[128];
        this.ptrT0 = System.currentTimeMillis();
        this.touchKeys = new int[32];
        this.touchKeyDown = Integer.MIN_VALUE;
        this.chiefPending = new boolean[2];
        this.touchHeld = Integer.MIN_VALUE;
        this.setFullScreenMode(true);
        this.field_270 = midlet;
        V4Screen.init(this, midlet.getAppProperty("BoLac-Screen"));
        field_508 = (byte) V4Screen.pick(40, 30);
        field_509 = (byte) V4Screen.pick(47, 60);
    }

    public final void method_200() {
        // run() executes on this new thread, not the caller's, so start() returns at once.
        new Thread(this).start();
    }

    public final void method_201() {
        // Clearing field_273 ends run's loop after the current tick. Clearing field_447 releases
        // the yield loop in run if it is waiting there.
        this.field_273 = false;
        this.field_447 = false;
        this.shutdown();
        this.field_270.notifyDestroyed();
    }

    private void method_202() {
        // field_271 must exist before method_203, which fills its fields. run calls method_202
        // first for that reason.
        this.field_271 = new GameData();
        System.gc();
        Thread.yield();
        new Loader(this);
        netPatchMenu();
        class_3.field_502 = 98;
        this.method_245(0);
        this.field_270.ui.setCurrent(this);
        this.field_444 = true;
    }

    /**
     * Frees memory and yields between allocation batches. field_425 and field_408 are sized from
     * field_403 and field_404 as they stand now: with both at zero, field_425 is 3 by 1 and
     * field_408 is 3 by 0.
     */
    private void method_203() {
        System.gc();
        Thread.yield();
        this.field_425 = new byte[this.field_404 + 3][this.field_403 + 1];
        this.field_426 = new byte[13][101];
        this.field_427 = new byte[13][101];
        int[][][] unusedFog = new int[2][3][96];
        this.field_407 = new int[2][4][112];
        this.field_408 = new boolean[this.field_404 + 3][this.field_403];
        System.gc();
        Thread.yield();
        this.field_369 = new byte[5][50];
        this.field_409 = new short[2][26];
        this.field_411 = new byte[7][10];
        this.field_413 = new int[] { 14680064, 14999808, 55808, 55808 };
        this.field_414 = new byte[12];
        this.field_418 = new byte[3][30];
        this.field_419 = new byte[2][10][12];
        this.field_420 = new byte[4][30];
        this.field_421 = new byte[2][5][30];
        this.field_422 = new byte[2][5][5];
        System.gc();
        Thread.yield();
        this.field_433 = new int[][] { { 7250486, 11637795, 2652080, 2454300, 3881776, 4605510, 16766976, 14352640, 10966528, 16750080, 7406848, -1 }, { 5276696, 8810262, 678290, 480512, 1907986, 2631720, 16766976, -1, -1, 16750080, 5439488, -1 } };
        this.field_490 = new byte[107];
        this.field_491 = new short[107];
        this.field_554 = new byte[50];
        this.field_555 = new byte[100];
        System.gc();
        Thread.yield();
        this.field_271.unitPaths = new byte[2][101][65];
        this.field_271.animalPaths = new byte[2][22][5];
        byte[][][] unusedSprites = new byte[5][6][6];
        this.field_271.sprites = new byte[5][7][7];
        this.field_271.labels = new byte[5][50];
        this.field_271.cursorA = new byte[2];
        this.field_271.cursorB = new byte[6];
        this.field_271.cursorC = new byte[3];
        this.field_271.cursorD = new byte[3];
        this.field_271.cursorE = new byte[3][2][96];
        this.field_271.cursorF = new byte[3];
        this.field_271.cursorG = new byte[2][3][10];
        this.field_271.cursorH = new byte[10];
        this.field_271.field_102 = new byte[6][10];
        this.field_271.cursorJ = new boolean[3];
        this.field_271.cursorK = new byte[2][50];
        this.field_271.cursorL = new short[6];
        this.field_271.cursorM = new byte[8];
        this.field_271.cursorN = new byte[4][8];
        this.field_271.sites = new byte[2][10];
        this.field_271.upgrades = new byte[3][20];
        this.field_271.field_245 = new byte[50];
        this.field_271.cursorR = new byte[4];
        this.field_587 = new int[6];
        this.field_588 = new int[] { 98, 118, 121, 110, 114 };
        this.field_560 = new byte[3];
    }

    /**
     * Setup order matters: method_202 creates field_271, method_203 fills it, and field_271.init
     * runs last. Any exception thrown in setup or in the loop ends this thread here.
     */
    public final void run() {
        try {
            this.method_202();
            this.method_203();
            this.field_271.init(this);
            if (!this.method_361(0)) {
                this.method_361(1);
                this.method_361(2);
            }
            this.field_435 = 14;
            this.field_344 = 0;
            this.field_514 = true;
            this.field_436 = this.field_442;
            this.field_329 = 59;
            this.field_274 = -1;
            this.field_490[55] = -1;
            this.field_348[0][3] = -1000;
            this.field_580 = true;
            this.field_273 = true;
            this.method_205();
            while (this.field_273) {
                final long frameStart = method_364();
                // Input is drained before the tick, so keys pressed during the last frame take
                // effect this frame.
                this.processInput();
                this.drainKeys();
                this.drainPointer();
                this.method_204();
                // method_204 may clear field_273, for example through method_201. In that case the
                // thread returns without drawing.
                if (!this.field_273) {
                    return;
                }
                if (TouchInput.smooth && !Lockstep.active && this.field_344 == 1
                        && (TouchInput.extraCol(this) || TouchInput.extraRow(this))) {
                    onlineDrawList();
                }

                pumpNetwork();

                if (Lockstep.active && this.field_344 == 1) {
                    onlineDrawList();
                }

                pumpFrame();
                // While field_447 is set the thread spins on yield, drawing nothing, unless
                // field_579 is set.
                while (this.field_447 && !this.field_579) {
                    Thread.yield();
                }
                // sleep for whatever is left of the frame budget
                final long elapsed = method_364() - frameStart;
                long waitMs;
                // A negative remainder means the frame ran over budget. A remainder above
                // field_280 can only come from the clock stepping back. Both cases give no
                // sleep. With field_280 120: elapsed 30 waits 90, elapsed 150 gives -30 and
                // waits 0.
                if ((waitMs = this.field_280 - elapsed) < 0L || waitMs > this.field_280) {
                    waitMs = 0L;
                }
                this.idleWait(waitMs);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Runs once per frame. The online and spectator bookkeeping comes first, and the game tick
     * only runs when V2Runtime.blocking allows it.
     */
    private void method_204() {
        Lockstep.dbgFrames++;

        V5Fix.observe(this.field_274, this.field_564);

        if (Lockstep.active && this.field_344 == 1
                && this.field_435 == 28 && !Lockstep.ingame) {
            Lockstep.ingame = true;
            if (Lockstep.localSide == 1) {
                SideView.toView(this);
                onlineCenterCamera();
            }
        }

        // View mode is kept only for local side 1 of an active online match. In every other case
        // the state is turned back to real.
        if (SideView.isView() && (!Lockstep.active || Lockstep.localSide != 1)) {
            SideView.toReal(this);
        }

        onlineChiefPrompt();

        if (Lockstep.spectator && Lockstep.ingame
                && Lockstep.requestedSide >= 0
                && Lockstep.requestedSide != Lockstep.localSide) {
            // Converts back to real while localSide still holds the old side. Only then is the new
            // side taken, and view mode re-entered for side 1.
            SideView.toReal(this);
            Lockstep.localSide = Lockstep.requestedSide;
            if (Lockstep.localSide == 1) {
                SideView.toView(this);
            }
            onlineCenterCamera();
            MiniMap.invalidate();
            this.field_448 = true;
        }

        if (Lockstep.spectator && Lockstep.ingame && this.field_344 == 1) {
            // Spectators run extra sim ticks on top of the normal one, as many as
            // Lockstep.extraTicks reports.
            final int extraTicks = Lockstep.extraTicks();
            for (int i = 0; i < extraTicks; i++)
                runSimTick();
        }

        if (Lockstep.pendingGameOver && Lockstep.ingame) {
            Lockstep.pendingGameOver = false;
            onlineGameOver();
        }

        if (Lockstep.startRequested && this.field_344 == 0) {
            onlineStartMatch();
        } else if (Lockstep.active && this.field_344 == 0
                && this.field_435 == this.field_442) {
            NetScreen.quitMatch();
        }

        if (!Lockstep.active) {
            RewardCycles.pulse(this.field_344, this.field_435, this.field_274, this.field_407);
        }

        if (!V2Runtime.blocking(this.field_339, this.field_344, this.field_435)) {
            if (!Lockstep.active) {
                Relics.settle(this.field_406);
            }
            // field_281 is the normal per-frame delay in ms. With field_281 120, fast mode gives
            // 120/50 = 2 by integer division and normal mode gives 1. With fast mode off,
            // field_281 must stay nonzero, or the division throws and ends the thread.
            this.field_280 = this.field_283 ? 50 : this.field_281;
            this.field_282 = this.field_281 / this.field_280;
            ++this.field_276;
            // field_276 cycles 0 to 7. field_482 and field_322 are cleared on counts 6 and 7 of
            // each cycle.
            if (this.field_276 >= 6) {
                this.field_482 = false;
                this.field_322 = false;
            }
            if (this.field_276 >= 8) {
                this.field_276 = 0;
            }
            Thread.yield();
            if (this.field_344 == 0) {
                this.method_297();
                this.field_318 = false;
            }
            else if (this.field_344 == 1) {
                if (this.field_310 == 0) {
                    // The request is consumed before it is checked. If field_349 is 3 or panel 6, 7
                    // or 8 is shown, it is dropped rather than retried.
                    this.field_310 = -1;
                    if (this.field_349 != 3 && !this.field_484[6] && !this.field_484[8] && !this.field_484[7]) {
                        if (this.field_484[0]) {
                            // If neither panel 0 nor panel 4 is shown, field_334 keeps its previous
                            // value.
                            this.field_334 = 0;
                        }
                        else if (this.field_484[4]) {
                            this.field_334 = 1;
                            if (this.field_292[this.field_293[296] + this.field_271.objectiveSlot] == 3) {
                                // Only when the script byte is 3 is objectiveCounter set to 120 minus the
                                // second script byte. For example, 30 gives 90.
                                this.field_271.objectiveCounter = (byte)(120 - this.field_292[this.field_293[298] + this.field_271.objectiveSlot]);
                            }
                        }
                        this.field_344 = 0;
                        this.method_294(this.field_292[this.field_293[305] + this.field_292[this.field_293[306] + this.field_334] + 0]);
                        this.field_435 = 25;
                        this.field_436 = 28;
                        this.field_438 = 0;
                        this.field_514 = true;
                        // Tile values are saved before the switch into menu states 25 and then 28.
                        this.field_352 = this.field_351;
                        this.field_354 = this.field_353;
                        this.field_379 = this.field_378;
                        this.field_381 = this.field_380;
                    }
                }
                else if (this.field_349 == 2 || this.field_349 == 4) {
                    this.method_288();
                    this.field_318 = false;
                }
                else {
                    this.method_273();
                    this.field_318 = false;
                    this.stepTurn();
                }
                // Checked again because the branch above can switch to the menu. In that case no
                // sim tick or command is sent this frame.
                if (this.field_344 == 1) {
                    Lockstep.dbgInGame++;
                    ++this.field_275;
                    // field_275 counts 1 to 6, so the command goes out on every sixth in-game
                    // tick.
                    if (this.field_275 > 5) {
                        this.field_275 = 0;
                        this.method_350((byte)100, (byte)0, (byte)0, (byte)0);
                    }
                    // method_205 sets field_363 to 4, and one tick raises it to 5. From then on,
                    // field_314 is cleared every in-game tick.
                    if (this.field_363 <= 4) {
                        ++this.field_363;
                    }
                    else if (this.field_363 >= 0) {
                        this.field_314 = 0;
                    }
                    ++this.field_313;
                    this.runSimTick();
                    if (this.field_539 && this.field_349 != 4 && this.field_349 != 3) {
                        this.method_283();
                    }
                    // Cleared even when the sync was skipped for field_349 3 or 4, so such a
                    // request is dropped, not deferred.
                    this.field_539 = false;
                }
            }
            // During an active online match the simulation keeps advancing while a menu is shown,
            // except the home menu, where the match is left.
            if (this.field_344 == 0 && Lockstep.active && Lockstep.ingame && this.field_435 != this.field_442) {
                this.runSimTick();
            }
            ++this.field_278;
            ++this.field_277;
            // field_277 wraps to 0 after 120 ticks.
            if (this.field_277 >= 120) {
                this.field_277 = 0;
            }
            // field_317 stays set for the first three ticks. The fourth calls method_205 and
            // releases it. After that field_315 stays at 4.
            if (this.field_315 < 3) {
                ++this.field_315;
                this.field_317 = true;
            }
            else if (this.field_315 == 3) {
                ++this.field_315;
                this.method_205();
                this.field_317 = false;
            }
            if (this.field_309) {
                this.field_309 = false;
                this.field_325 = 0;
                this.method_294(-1);
                this.field_539 = false;
                this.method_348(true, true, false, false);
                this.field_488 = false;
                this.field_349 = 0;
                this.field_320 = 0;
                this.field_323 = 0;
                this.field_360 = 0;
                this.field_359 = 0;
                this.field_358 = 0;
                this.field_357 = 0;
                this.field_367 = -1;
                this.method_322();
                this.field_362 = false;
                this.field_361 = false;
                // method_205 comes last, after the counters and selection are cleared.
                this.method_205();
            }
            if (this.field_319) {
                this.field_319 = false;
                this.method_205();
            }
            ++this.field_316;
        }
    }

    /**
     * Clears the key flags and locks. It also sets field_363 to 4, so one tick passes before
     * field_314 is cleared every tick again.
     */
    private void method_205() {
        field_312 = false;
        field_311 = false;
        this.field_306 = false;
        this.field_305 = false;
        this.field_304 = false;
        this.field_303 = false;
        this.field_370 = false;
        this.field_307 = false;
        this.field_363 = 4;
        this.field_371 = false;
        this.field_310 = -1;
        this.field_361 = false;
        this.field_314 = 0;
    }

    /**
     * Switches to the real state for simTick. The finally block restores view mode even if simTick
     * throws, so the caller's view state is unchanged.
     */
    private void runSimTick() {
        boolean view = SideView.isView();
        if (view) {
            SideView.toReal(this);
        }

        Lockstep.dbgCalls++;
        try {
            this.simTick();
        } finally {
            if (view) {
                SideView.toView(this);
            }
        }
    }

    /**
     * Shows the back buffer. Where ScreenScale is active the picture is drawn at the base size and
     * scaled, so the taps queuePointer maps through ScreenScale land on it. Painting releases the
     * frame loop that method_208 holds.
     */
    public final void paint(Graphics g) {
        Graphics base = ScreenScale.active(this) ? ScreenScale.begin() : g;
        base.drawImage(field_395[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The small map sits in the top-right corner of the play screen.
        if (field_344 == 1) {
            MiniMap.draw(this, base);
        }
        // The online status panel: the other side away, or this one pausing.
        NetOverlay.paint(base, 0, 0, V4Screen.width(), V4Screen.height());
        if (base != g) {
            ScreenScale.end(this, g);
        }
        field_447 = false;
    }

    /** Presents the drawn frame: the loop waits on field_447 until paint has shown it. */
    private void method_208() {
        field_447 = true;
        repaint();
    }

    /**
     * Draws one frame of play: the map layer, the objects on it, the cursor, then the panels, and
     * over them the wildlife stages' hit numbers, cache label, notice and intro, placed by the map's
     * top on the screen (y = field_562 - field_563 + field_518, as method_260 puts it).
     */
    private void method_209() {
        field_398 = field_393[1];
        method_210();
        method_229();
        method_231();
        method_232(field_351 * 22, field_353 * 16);
        method_260();
        int mapY = field_562 - field_563 + field_518;
        v7Blood_draw(field_396[field_393[0]], field_274, field_378, field_380, 0, mapY, field_347, field_407, field_337 && !field_530);
        V2Runtime.draw(field_396[field_393[0]], field_339, field_344, field_435, field_274, field_378, field_380, 0, mapY,
                field_347, field_407, field_337 && !field_530);
    }

    /** After a hide, the pause poll takes over until the MIDlet is shown again. */
    private void processInput() {
        if (field_579) {
            method_369();
        }
    }

    /** Draws this frame's screen into the back buffer and presents it. */
    private void pumpFrame() {
        if (field_344 == 1) {
            method_209();
        } else {
            method_251();
        }
        method_208();
    }

    /**
     * The online client reads on its own thread, so only the clock that times NetScreen's
     * notices moves on here: the game tick, which their painters compare with noticeUntil.
     */
    private void pumpNetwork() {
        tick = field_274;
    }

    /** Loading after the game canvas is shown repaints it at once. */
    private void repaintLoading() {
        repaint();
        serviceRepaints();
    }

    /** Stops the music and leaves any online match before the program ends. */
    void shutdown() {
        method_368();
        NetScreen.quitMatch();
    }

    /** Draws from uiRandom, so the drawing never advances the game's generator field_577. */
    private int uiRand(int mask, int bound) {
        return (uiRandom.nextInt() & mask) % bound;
    }

    /**
     * Prepares the map layer for method_229: the terrain of every cell in view, each tile's sprite
     * at its place, 22 by 16 px a cell, and black past the map's playable edge. The whole view is
     * drawn anew, so a pending scroll step, the cells method_347 marked and a grown view are all
     * taken care of here.
     */
    private void method_210() {
        field_398 = field_393[1];
        method_359(field_396[field_398], 0, 0, field_389[field_398], field_390[field_398]);
        for (int row = 0; row < field_404 + 3; row++) {
            for (int col = 0; col <= field_403; col++) {
                int x = field_378 + col;
                int y = field_380 + row;
                if (x >= 0 && y >= 0 && x < field_399 && y < field_400) {
                    method_226(field_405[y][x] & 0xff, col * 22, row * 16);
                } else {
                    field_396[field_398].setColor(0);
                    method_357(field_396[field_398], col * 22, row * 16, 22, 16);
                }
                if (row < field_408.length && col < field_408[row].length) {
                    field_408[row][col] = false;
                }
            }
        }
        field_448 = field_449 = field_450 = false;
        field_451 = field_452 = 0;
    }

    /**
     * A sequence step starts on a still, whole view: no shake or shift of the map band, the map
     * drawn anew, and no key pressed before the step counts in it.
     */
    private void resetView() {
        field_517 = 0;
        field_518 = 0;
        field_448 = true;
        method_205();
    }

    /** One tick of a sequence step: every actor taking part shows the next frame of its set. */
    private void stepAnim() {
        for (int i = 0; i < field_527.length; i++) {
            int actor = field_527[i];
            if (actor > 0) {
                int frames = Math.max(1, field_430[4][field_410[2929 + actor] & 0xff]);
                field_410[3030 + actor] = (byte) ((field_410[3030 + actor] + 1) % frames);
            }
        }
    }

    /** A sequence draws with the images as they are: no side's image swap carries into it. */
    private void clearPalette() {
        field_461 = -1;
    }

    /** No panel of the screen before a sequence is redrawn over it until the sequence asks. */
    private void clearFlags() {
        for (int i = 0; i < field_485.length; i++) {
            field_485[i] = false;
        }
    }

    /**
     * One game tick. In an online match the changes this side's player made since the last tick
     * are taken back and sent as its commands for a later turn; the world steps only once both
     * sides' commands of the turn are in and applied; the result is the next capture's baseline
     * and, every few turns, the hash both sides compare.
     */
    private void simTick() {
        if (Lockstep.active && !Lockstep.localOnly) {
            String captured = CmdCapture.captureAndRevert(this);
            if (captured != null) {
                Lockstep.queueLocal(captured);
            }
            if (!Lockstep.beforeTick(this)) {
                return;
            }
        }
        worldTick();
        if (Lockstep.active) {
            markChiefs();
            CmdCapture.snapshot(this);
            // The hashed records: the per-side tables CmdCapture carries besides the world and cells.
            Lockstep.afterTick(field_410, field_406, field_405, field_407, fog1, field_421, field_420, field_419,
                    field_422);
        }
    }

    /** A side must pick a new chief when its chief (field_409[s][17]) is gone while it has adults. */
    private void markChiefs() {
        for (int s = 0; s < 2; s++) {
            int chief = field_409[s][17];
            chiefPending[s] = firstAdult(s) > 0 && (chief < 1 || field_410[1919 + chief] <= 0);
        }
    }

    /** The side's first living adult (12 or older), or 0. */
    int firstAdult(int side) {
        for (int u = 1 + 50 * side; u <= 50 + 50 * side; u++) {
            if (field_410[1919 + u] > 0 && field_410[1414 + u] >= 12) {
                return u;
            }
        }
        return 0;
    }

    /**
     * The world's step: the game clock, then GameData's tick of units, buildings and sides, then on
     * the wildlife stages their animals. Once a stage is won (field_343 from 1) or lost (from 42)
     * the world goes on for 40 ticks, then the results show (screen 24).
     */
    private void worldTick() {
        ++field_274;
        try {
            field_271.tick();
            if (v8Wild_active(field_339)) {
                wildTick();
            }
        } catch (RuntimeException e) {
            // The world goes on; the error is kept for the desync dump.
            Lockstep.simError(e, 1);
        }
        if (field_343 > 0 && (++field_343 == 41 || field_343 == 82)) {
            results();
        }
    }

    /**
     * The wildlife of stages 12..16: the cache's guards are kept near it, then the animals take
     * their step. A strike costs the unit on the struck cell 8 hp (a python 6), with a cooldown of
     * 16 ticks; the unit strikes back if it can.
     */
    private void wildTick() {
        V2Runtime.guardLeash(field_410);
        int hit = v4Herd_tick(field_410, field_406, field_401, field_402, field_274, field_405, 16);
        if (hit < 0) {
            return;
        }
        int animal = hit >> 16;
        int unit = field_406[hit >> 8 & 255][hit & 255];
        if (unit < 1 || unit > 100 || field_410[1919 + unit] <= 0) {
            return;
        }
        int hp = field_410[1919 + unit] - v4Herd_damage(field_410, animal, unit, field_274, v6Reptile_power(8, field_410, animal));
        if (hp <= 0) {
            method_328((byte) unit);
        } else {
            field_410[1919 + unit] = (byte) hp;
        }
        v4Herd_retaliate(field_410, unit, animal);
    }

    /**
     * Screen 24: message 51 (won) or 52 (lost) over panel 16, whose value slots after the text
     * (77..81) show side 0's counts: people made, buildings made, buildings razed, enemies
     * killed, animals hunted (field_409[0][19..23]).
     */
    private void results() {
        field_344 = 0;
        field_435 = 24;
        field_436 = field_442;
        field_438 = 0;
        field_514 = true;
        field_329 = field_343 == 41 ? 51 : 52;
        for (int i = 0; i < 5; i++) {
            field_491[77 + i] = field_409[0][19 + i];
            field_490[77 + i] = 1;
        }
    }

    /**
     * After method_273 moved the cursor or the camera: a scroll step (field_451/452) or a taller
     * view (field_450) is taken care of by redrawing the whole view (field_448), and the step is
     * consumed, so the next tick may move again.
     */
    private void stepTurn() {
        if (field_451 != 0 || field_452 != 0 || field_450) {
            field_448 = true;
            field_451 = field_452 = 0;
            field_450 = false;
        }
    }

    /** Notices are for the side this device plays: side 0 offline, the local side online. */
    boolean showFor(int side) {
        return side == (Lockstep.active ? Lockstep.localSide : 0);
    }

    /** A unit as the notices name it: online side 1 sees its own units as 1..50 (SideView). */
    private byte uiSlot(byte unit) {
        return (byte) (Lockstep.active && Lockstep.localSide == 1 ? SideView.mapUnit(unit) : unit);
    }

    /** The game tick NetScreen times its notices by (field_274, set each frame by pumpNetwork). */
    int tick;

    /** The menu data already holds the online row (event 4) in the play list: nothing to patch. */
    private void netPatchMenu() {
    }

    /**
     * The draw links of the missiles in view for method_229 (GameData.links: field_425 and world
     * bytes 6060.., a band neither hashed nor captured), for the camera of this side's view.
     */
    private void onlineDrawList() {
        field_271.links();
    }

    /** Centres the view on the local side's chief, as method_354 does on the side's start. */
    private void onlineCenterCamera() {
        int chief = field_409[0][17];
        field_378 = (byte) (field_410[chief] - field_355);
        field_380 = (byte) (field_410[101 + chief] - field_356);
        method_324();
        field_379 = field_378;
        field_381 = field_380;
        field_352 = field_351;
        field_354 = field_353;
        field_448 = true;
    }

    /**
     * The match is decided: back to the home menu (where the frame loop leaves the match), with the
     * result and its reason on the multiplayer screen.
     */
    private void onlineGameOver() {
        SideView.toReal(this);
        method_352();
        field_344 = 0;
        field_435 = field_442;
        field_438 = 0;
        field_274 = -1;
        field_514 = true;
        NetScreen.showResult(Lockstep.loserSide, Lockstep.endReason);
    }

    /**
     * The server's GO: the match's map loads as a skirmish does (screen 22, then 29 into play), on
     * both devices from the same state: the match's generator and difficulty, a fresh clock and
     * side 1's tables, and both sides played by people.
     */
    private void onlineStartMatch() {
        Lockstep.startRequested = false;
        Lockstep.side1Human = true;
        field_577 = Lockstep.newSimRandom();
        field_287 = field_289 = (byte) Lockstep.startDifficulty;
        field_274 = -1;
        fog1 = new int[2][4][112];
        side1Toggles = new boolean[4];
        side1Rally = new byte[2];
        side1Groups = new byte[5][50];
        chiefPending[0] = chiefPending[1] = false;
        field_339 = (byte) Lockstep.startMapIndex;
        field_441 = 0;
        field_435 = 22;
        field_329 = 69;
        field_436 = 29;
        field_514 = true;
    }

    byte[][][] onlineMoreState() {
        return new byte[][][] { field_271.sites, field_271.upgrades };
    }

    /** The online maps: the rows of the skirmish map list (screen 9), the same on every device. */
    int netMapCount() {
        return field_292[field_293[152] + 10] - field_292[field_293[152] + 9];
    }

    String netMapName(int i) {
        return field_272.label(57 + netMapEvent(i));
    }

    /** The stage of map i, as method_301 takes it from a row of screen 9. */
    int netMapIndex(int i) {
        return field_292[field_293[249] + netMapEvent(i) - 25];
    }

    private int netMapEvent(int i) {
        return field_292[field_293[151] + field_292[field_293[152] + 9] + i];
    }

   private void method_218() {
      if (!this.field_337 && this.field_462 >= 0 && this.field_463 >= 0 && this.field_344 == 1) {
         this.field_272.drawAtUnit(this.field_468 == 29 ? this.field_464 : 101 + this.field_464, this.field_465 + this.field_430[12][this.field_462] + 4, this.field_466 + this.field_430[13][this.field_462]);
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

               // Apart from the listed matches, the bar also shows when the hp at 1919 is below
               // two thirds of the maximum at 6767 after integer division. With a maximum of 30 the
               // bar appears once the value drops under 20.
               if (!this.field_488 && this.field_410[1919 + this.field_464] > 0 && (this.field_464 == this.field_320 || this.field_464 == this.field_445 || this.field_410[909 + this.field_464] == this.field_367 || this.field_464 == this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] || this.field_410[6767 + this.field_464] / 3 * 2 > this.field_410[1919 + this.field_464] || this.field_460 != 0 && -this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351] == this.field_410[4444 + this.field_464])) {
                  // The maximum selects both the bar sprite and its full width, e.g. a maximum of
                  // 45 gives index 2.
                  int barIndex = this.field_410[6767 + this.field_464] / 20;
                  int shift = 0;
                  if (this.field_410[1616 + this.field_464] >= 5 || this.field_410[1717 + this.field_464] >= 5 || this.field_410[7575 + this.field_464] > 5) {
                     // picks the highest of the three levels for the rank icon
                     int level;
                     if ((level = this.field_410[1616 + this.field_464]) <= this.field_410[1717 + this.field_464]) {
                        // The 7575 level is compared raw but used one lower, which matches
                        // its "> 5" test against ">= 5" for the other two.
                        level = this.field_410[1717 + this.field_464] >= this.field_410[7575 + this.field_464] ? this.field_410[1717 + this.field_464] : this.field_410[7575 + this.field_464] - 1;
                     } else if (level < this.field_410[7575 + this.field_464]) {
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
                  tileX = this.field_410[START_X_BASE + this.field_464];
                  tileY = this.field_410[START_Y_BASE + this.field_464];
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
               // Outcome 3 additionally calls method_336 and sets the building's 8627 entry to 3.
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
      // base + 1, and tick -1 gives the last frame, base + 3.
      int frames = this.field_430[9][animation];
      int frame = this.field_429[5][animation] + (tick % frames + frames) % frames;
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
               method_356(field_396[this.field_398], this.field_428[0][kind], this.field_430[21][primitive] & 127, this.field_430[22][primitive], this.field_430[23][primitive], this.field_430[24][primitive], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
               method_356(field_396[this.field_398], this.field_428[1][kind], this.field_430[21][primitive] & 127, this.field_430[22][primitive], this.field_430[23][primitive], this.field_430[24][primitive], x, y, Graphics.TOP | Graphics.LEFT);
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

  private void method_229() {
    int screenY = 0;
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
                      // field_271.revealRect then runs once (not under Lockstep.active), with
                      // markVisible at 0 around the call and left at 1. The state becomes 4 so this
                      // does not repeat.
                      if((field_410[9176+-cell]&4)==0){
                        if (!Lockstep.active) {
                          field_271.markVisible=0;
                          field_271.revealRect(field_410[8383+-cell],field_410[8444+-cell],frW,frH);
                          field_271.markVisible=1;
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
                            byte crew=field_271.crewPips(-cell);
                            // The crew byte holds two counts in its nibbles, and the masks drop
                            // the byte's sign extension. Example: 0x21 gives free=2 and present=1,
                            // so three pips with the first one bright.
                            int free=crew>>4&0xf;
                            int present=crew&0xf;
                            int places=free+present;
                            if(places>0){
                              // Pips are 4 px apart and centred under the bar, inside a black
                              // border made of two rectangles.
                              int pipX=baseX+1+field_292[field_293[128]+hpIdx]/2-4*places/2+1;
                              baseY+=6;
                              field_396[field_398].setColor(0);
                              method_357(field_396[field_398],pipX-0, baseY-1, places*4-1, 4);
                              method_357(field_396[field_398],pipX-1, baseY-0, places*4+1, 2);
                              for(byte k=0; k<places;k++){
                                field_396[field_398].setColor(k<present?0xF6A800:0x40331D);
                                method_357(field_396[field_398],pipX+k*4, baseY, 3, 2);
                              }
                            }
                          }
                        }
                      }
                    }
                  } else {
                    if (fog < 1 && method_341(cell)) {
                      int animal=cell-101;
                      method_214(animal, screenX + field_410[9403+animal], screenY + field_410[9425+animal], field_410[9491+animal], (byte) 108);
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
        for (int k = 0; k < 9; k++ ) {
          // The 9 offsets come from field_292: x offsets in the first 9 bytes, y offsets in the
          // next 9. Only cells with fog 0 are drawn.
          if(method_346(field_422[group][i][0]+field_292[field_293[141]+0+k], field_422[group][i][1]+field_292[field_293[141]+9+k]) != 0) continue;
          method_225(68, ((field_422[group][i][0]-field_378+field_292[field_293[141]+0+k])*22), ((field_422[group][i][1]-field_380+field_292[field_293[141]+9+k])*16), field_277);
        }
      }
      // after the first group, continue with the second one from its first entry
      if (i == 4 && group == 0) {
        group = 1;
        i = -1;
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
    byte cell;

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

    if(method_334((cell=field_406[field_380+field_353][field_378+field_351])) == 0) {
      // corner markers around the selected building
      int sx = (field_410[8383+-cell]-field_378)*22;
      int sy = (field_410[8444+-cell]-field_380)*16;
      int ww = field_292[field_293[138]+104+field_410[8749+-cell]]*22;
      int hh = field_292[field_293[138]+130+field_410[8749+-cell]]*16;
      method_225(6, sx, sy, field_276);
      method_225(7, sx+ww, sy, field_276);
      method_225(8, sx, sy+hh, field_276);
      method_225(9, sx+ww, sy+hh, field_276);
    }
  }

  private void method_232(int x,int y) {
    byte count;
    byte cell;

    int mark;
    if(field_478!=0){
      method_225(34+field_478,(field_479-field_378)*22, (field_480-field_380)*16, field_276);
      // The marker is cleared once field_276 reaches 5.
      if(field_276==5) field_478=0;
    }

    cell = field_406[field_380+field_353][field_378+field_351];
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
            && (method_334(cell) == 1 || method_341(cell) || method_326(cell)==1 && (field_410[7979+cell] & 2)==0)
            ? (byte) 34 : (byte) 33;
      } else if(field_349==3){
        if(field_325==100){
          field_328=true;
          anim=107;
        } else {
        if(field_325 >= 0 && field_325 > 3) {
          byte width = field_292[ field_293[138]+104+field_325];
          byte height = field_292[ field_293[138]+130+field_325];
          // The footprint is centred on the cursor, so a 3x2 footprint starts one tile left and
          // one tile up. Its pixel origin is raised 5 px and moves with field_276.
          field_326=field_351-(width/2);
          field_327=field_353-(height/2);
          field_387=x-(width/2)*22;
          field_388=y-((height/2)*16)-5+field_276;
          method_212((1000+field_325+1),(byte)2);
          field_328=method_337(field_325, field_378+field_326, field_380+field_327,true);
          anim=field_328?(byte)41:(byte)40;
        } else {
        if((method_326(cell) == 0 && field_410[1414+cell] >= 12) || (method_326(field_445) == 0 && field_410[1414+field_445] >= 12)) {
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
        field_272.queueText(x+22,y+8,0,""+count,1);
        field_272.drawQueued(field_396[field_398]);
      }
      if(field_481>0){
          field_272.queueText(x+22,y+8,0,""+field_481, 1);
          field_272.drawQueued(field_396[field_398]);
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
    mark=0;
    if(field_349==1){
      if(field_322 && field_478!=0){
        mark=47;
        field_477=0;
      } else if(cell==-124){
        mark=44;
      } else
      if(cell==-125){
        mark=45;
      } else
      if(method_334(cell) == 0 && field_410[8749+-cell]!=10) {
        mark=41;
      } else if(method_342(cell)){
        if(field_410[9833+(cell+61)*-1]==7){
          mark=46;
        } else {
          mark=43;
        }
      } else {
        if(method_341(cell) && field_477==0){
          mark=43;
        }
      }
      if(mark!=0 && field_477!=2){
        method_225(mark,x,y,field_276);
      }
    }
  }

  private void method_233(byte slot, int x, int y) {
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
      byte frame=field_292[ field_293[195]+40+slot];
      int skip=0;

      for (int k=field_429[0][frame]; k<field_429[0][frame]+field_430[0][frame]; k++) {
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

          // Slots 13 to 16 are placed by V4Screen, and the rest at x, y.
          if(slot>=13 && slot<=16){
            field_498+=V4Screen.panelX(slot);
            field_499+=V4Screen.panelY(slot);
          } else {
          field_498+=x;
          field_499+=y;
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
            byte max=99;
            if(k==1034) {
              max=field_410[6767+field_321];
            }
            if(this.field_494>=0){
              // The filled width is total*value/max, and the rest is covered in black. Example:
              // width 40, value 33, max 99 keeps 13 px and covers 27. max must not be 0.
              int filled=this.field_430[23][this.field_497]*this.field_494/max;
              method_357(field_396[field_398],field_498+filled+1,field_499,this.field_430[23][this.field_497]-filled,4);
            }
          } else {
            if(index==3 && field_497>=3 && field_497<=4){
              if(field_329!=-1){
                // layoutMessage runs only on a full redraw or when field_329 changed. A change also
                // restarts field_332 at 0.
                if(field_485[slot] || field_329!=field_330){
                  field_272.layoutMessage(field_495, field_496, field_430[23][field_429[1][k-1]&4095]*4, field_430[24][field_429[1][k-1]&4095]*4, field_329, (field_430[3][k]&0xff)>>6, field_497-3);
                }
                if(field_330!=field_329){
                  field_330=field_329;
                  field_332=0;
                }
                field_333=field_332;
                field_272.drawMessage(field_396[field_398],field_332);
              }
            } else if(field_497!=0){
              method_234(index,k);
            }
          }
        }
      }
    }
      field_272.drawQueued(field_396[field_398]);
    // This is reached only without an exception. If one is thrown, the slot stays flagged and is
    // drawn with field_500 0 next time.
    field_485[slot]=false;
    } catch (Exception e){
  }
  }

    // Draws one layout element; kind selects frame, sprite, animated sprite, counter/image or clip area
    private void method_234(int kind, int id) {
        if (kind == 0) {
            method_227(field_497, field_498, field_499);
            field_495 = field_498;
            field_496 = field_499;
        } else if (kind == 1) {
            method_235(id);
        } else if (kind == 2) {
            // scroll arrows are hidden when the view cannot scroll further in their direction
            if ((!field_540 || field_497 != 4 && field_497 != 94)
                    && (!field_541 || field_497 != 5 && field_497 != 95) && (field_556 || field_497 != 1)
                    && (field_557 || field_497 != 2)) {
                // Element 1209 is the map marker. Map cells are 7 px wide and 4 px tall, so with
                // field_378 10 and field_431 4 the box starts 42 px right of field_498.
                if (id - 1 == 1209) {
                    field_396[field_397].setColor(1105252);
                    method_358(field_396[field_397], field_498 + (field_378 - field_431) * 7,
                            field_499 + (field_380 - field_432 + field_510) * 4, field_403 * 7 - 1,
                            field_404 * 4 - 1);
                    // The cursor sprite is offset by -11 and -8 so it sits over the cell at
                    // field_351 and field_353.
                    method_225(field_497, field_498 + (field_351 + field_378 - field_431) * 7 - 11,
                            field_499 + (field_353 + field_380 - field_432 + field_510) * 4 - 8, field_276 / field_282);
                } else {
                    method_225(field_497, field_498, field_499, field_276 / field_282);
                }
                // field_553 is set only when the arrow or animated element was actually drawn.
                field_553 = true;
            }
        } else if (kind == 3 && field_497 == 11) {
            method_356(field_396[field_397], field_395[field_393[1]], 0, 0,
                    field_430[23][field_429[1][1188] & 0xfff] * 4, field_430[24][field_429[1][1188] & 0xfff] * 4,
                    field_498, field_499, 0);
        } else if (kind == 3 && field_497 == 10) {
            // If the background fails to load or draw, the element is simply not shown.
            try {
                method_246(field_336);
                field_396[field_397].drawImage(field_428[2][0], field_498, field_499, 3);
            } catch (Exception e) {}
        } else if (kind == 3 && field_497 <= 2) {
            method_236(id);
        } else if (kind == 3 && field_497 <= 6) {
            if (id - 1 == 1134 && (field_564[0] == 3 || field_564[0] == 1)) {
                // The top two bits of field_430[3][id] give a value from 0 to 3.
                field_272.queueFormatted(field_498, field_499, (field_430[3][id] & 0xff) >> 6,
                        108 + field_410[6868 + field_565[2][0]],
                        field_494 + (field_410[1515 + field_565[2][0]] == 0 ? 0 : 1), -1, field_497 - 5);
            } else {
                field_272.queueLabel(field_498, field_499, (field_430[3][id] & 0xff) >> 6, field_494, field_497 - 5);
            }
        } else if (kind == 4) {
            // Type 1 resets the clip to the full 700 x 544 area. Other types clip to the element's
            // box, whose x offset is masked to 7 bits (0 to 127).
            if (field_497 != 1) {
                int type = field_497;
                field_570 = field_498 + (field_430[21][type] & 0x7f);
                field_571 = field_499 + field_430[22][type];
                field_572 = field_430[23][type];
                field_573 = field_430[24][type];
                method_359(field_396[field_398], field_570, field_571, field_572, field_573);
                return;
            }
            field_570 = 0;
            field_571 = 0;
            field_572 = 700;
            field_573 = 544;
            method_359(field_396[field_398], field_570, field_571, field_572, field_573);
        }
    }

    private void method_235(int id) {
        if (id - 1 == 1123) {
            // vertical list of resource costs of the selected entry
            int column = field_554[field_543];
            if (field_483 != 6) {
                // Outside phase 6, entry 16 maps to the hero's own column and the others shift by
                // 14. For example, item 7 maps to column 21.
                column = column == 16 ? (int) field_410[8749 + field_323] : column - 6 + 20;
            }
            // Rows in this table are 26 wide. Row 18 (468 = 18 * 26) holds the cost count, and
            // rows 10 to 12 hold the three resource amounts.
            byte costCount = field_292[field_293[138] + 468 + column];
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (field_292[field_293[138] + (10 + resource) * 26 + column] != 0) {
                    // This centres the stack on field_499. With a row height of 10 and three costs,
                    // the first y is field_499 - 10 and each next one is 12 lower.
                    int y = field_499 - field_292[field_293[283] + 2] * (costCount - 1) / 2
                            + (field_292[field_293[283] + 2] + 2) * shown;
                    shown++;
                    method_226(632 + resource, field_498 - 10 + 3, y);
                    field_272.queueText(field_498 + 19, y, (field_430[3][id] & 0xff) >> 6,
                            String.valueOf(field_292[field_293[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            return;
        }
        if (id - 1 == 1112) {
            // horizontal list of resource costs of the selected entry
            int column = field_554[field_543] + 12;
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (field_292[field_293[138] + (10 + resource) * 26 + column] != 0) {
                    // Centring uses 34 px per entry while stepping uses 30 px. With two costs, the
                    // first x is field_498 - 17 and the second is 30 px further right.
                    int x = field_498 - 34 * (field_292[field_293[138] + 468 + column] - 1) / 2 + 30 * shown;
                    shown++;
                    method_226(632 + resource, x - 2 - 4, field_499);
                    field_272.queueText(x + 15, field_499, (field_430[3][id] & 0xff) >> 6,
                            String.valueOf(field_292[field_293[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            // This is reset on every call and is only -20 for hero type 6 when the selected item
            // is not 1.
            field_392[8] = 0;
            if (field_410[8749 + field_323] == 6 && field_554[field_543] != 1) {
                field_392[8] = -20;
            }
            return;
        }
        switch (id - 1) {
            case 1077:
                // Integer division applies here, so a value of 63 draws sprite field_497 + 3.
                field_494 /= 21;
                break;
            default:
                break;
        }
        method_226(field_497 + field_494, field_498, field_499);
    }

    private void method_236(int id) {
        switch (id - 1) {
            case 1047:
            case 1051:
            case 1055:
            case 1063:
            case 1067:
                // field_494 indexes two tables, one for a stat id and one for a bonus. A
                // negative value or a -1 stat id draws nothing, and otherwise the unit's stat plus
                // the bonus is shown.
                if (field_494 >= 0 && field_292[field_293[126] + field_494] != -1) {
                    field_494 = field_410[field_294[field_292[field_293[126] + field_494]] + field_321]
                            + field_292[field_293[127] + field_494];
                    break;
                }
                return;
            case 1059:
                // This maps 0..9 to descending odd numbers: 0 gives 19 and 9 gives 1.
                field_494 = (9 - field_494) * 2 + 1;
                break;
            case 1071:
                // Element 1071 is drawn only for a nonzero value when the unit's field_410[3535 +
                // unit] is neither 0 nor 15.
                if (field_494 != 0 && field_410[3535 + field_321] != 0 && field_410[3535 + field_321] != 15) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (id - 1) {
            case 1018:
                // The value is shown as "value/limit", with field_409[0][16] as the limit.
                field_272.queueText(field_498, field_499, (field_430[3][id] & 0xff) >> 6,
                        new StringBuffer(String.valueOf(field_494)).append("/").append(field_409[0][16]).toString(),
                        field_497 - 1);
                return;
            default:
                field_272.queueText(field_498, field_499, (field_430[3][id] & 0xff) >> 6, String.valueOf(field_494),
                        field_497 - 1);
                return;
        }
    }

    // Refreshes the values shown by the current panel; returns whether anything changed
    private boolean method_237() {
        field_501 = false;
        if (field_492 == 0) {
            for (int i = 0; i < 5; i++) {
                // field_491 caches what was last drawn and field_490 marks the entries to
                // redraw. field_292[field_293[195] + 60 + panelId] gives the first index of a panel's
                // entries in both arrays.
                if (field_409[0][field_292[field_293[146] + i]] != field_491[field_292[field_293[195] + 60 + 0] + i]) {
                    field_501 = true;
                    field_491[field_292[field_293[195] + 60 + 0] + i] = field_409[0][field_292[field_293[146] + i]];
                    field_490[field_292[field_293[195] + 60 + 0] + i] = 1;
                }
            }
        } else if (field_492 != 1 && field_492 != 9) {
            if (field_492 != 2 && field_492 != 5) {
                if (field_492 == 4) {
                    method_239();
                } else if (field_492 == 6) {
                    method_241();
                } else if (field_492 != 7 && field_492 != 8) {
                    if (field_492 == 10) {
                        // On screen 16, a change of field_332 since it was last drawn (field_333) marks
                        // entry 53 for redraw.
                        if (field_435 == 16 && field_333 != field_332) {
                            field_490[53] = 1;
                        }
                    } else if (field_492 != 11) {
                        if (field_492 == 15) {
                            field_491[73] = (short) (98 + field_334);
                            if (field_333 != field_332) {
                                field_490[72] = 1;
                                field_501 = true;
                            }
                        } else if (field_492 == 12) {
                            // When field_339 is 2 or less, field_524 is capped at 51.
                            if (field_524 >= 51 && field_339 <= 2) {
                                field_524 = 51;
                            }
                            field_491[57] = field_409[0][17] == field_524 ? (short) 104
                                    : (short) (108 + field_410[6868 + field_524]);
                            if (field_435 == 17 && field_523 == 3
                                    && (field_519 == 35 || field_519 == 50 || field_519 == 54)) {
                                field_491[57] = 105;
                            }
                            field_491[58] = (short) field_410[2727 + field_524];
                            if (field_333 != field_332) {
                                field_490[56] = 1;
                                field_501 = true;
                            }
                        } else if (field_492 == 13) {
                            // Terrain 7 uses a fixed 21 in place of its table entry.
                            field_491[62] = (short) (82
                                    + (field_339 == 7 ? (byte) 21 : field_292[field_293[248] + field_339]));
                            field_491[63] = (short) field_522;
                            if (field_333 != field_332) {
                                field_490[61] = 1;
                                field_501 = true;
                            }
                        } else if (field_492 == 14) {
                            // These flags also decide whether drawElement hides the scroll arrows.
                            // For example, with field_399 96 and 40 columns, scrolling right stays
                            // possible while field_431 is below 56.
                            field_556 = field_431 != 0;
                            field_557 = field_431 + field_508 < field_399;
                            field_540 = field_432 == 0;
                            field_541 = field_432 + field_509 >= field_400;
                            // The map is redrawn only when the scroll position has changed, but
                            // entry 66 is flagged on every call and the scroll deltas are consumed
                            // here.
                            if (field_491[66] != field_431 || field_491[71] != field_432) {
                                field_491[66] = (short) field_431;
                                field_491[71] = (short) field_432;
                                method_248();
                            }
                            field_490[66] = 1;
                            field_452 = 0;
                            field_451 = 0;
                        } else if (field_492 == 17) {
                            method_242();
                        } else if (field_492 == 16) {
                            if (field_333 != field_332) {
                                field_490[76] = 1;
                                field_501 = true;
                            }
                        } else if (field_492 == 18 || field_492 == 19) {
                            // Exactly one row is flagged, namely the one at field_438.
                            for (int i = 0; i < field_292[field_293[307] + field_334]; i++) {
                                field_490[field_292[field_293[195] + 60 + field_492] + i] = (byte) (i == field_438 ? 1
                                        : 0);
                            }
                        }
                    }
                } else if (field_491[46] != field_554[field_543] || field_485[field_492]) {
                    field_491[46] = (short) field_554[field_543];
                    field_501 = true;
                    // Only items below 10 fill these three entries, which come from cost rows 13
                    // and 14 (338 = 13 * 26, 364 = 14 * 26) in column item + 12.
                    if (field_554[field_543] < 10) {
                        field_491[field_292[field_293[195] + 60 + field_492]] = (short) field_554[field_543];
                        field_491[field_292[field_293[195] + 60 + field_492] + 1] = (short) field_292[field_293[138]
                                + 338 + field_554[field_543] + 12];
                        field_491[field_292[field_293[195] + 60 + field_492] + 2] = (short) field_292[field_293[138]
                                + 364 + field_554[field_543] + 12];
                    }
                }
            } else {
                method_240();
            }
        } else {
            method_238();
        }
        return field_501;
    }

    private void method_238() {
        // field_490 first takes the wanted values here, and the loop below turns each of the five
        // entries from panel 9's base into a flag: 1 if it differs from field_491 (which then
        // takes it), 0 if unchanged. Entries holding -1 are left as they are.
        field_490[47] = field_567;
        for (int i = 0; i < 2; i++) {
            // Each slot is marked 2 when active, 1 when occupied and 0 when empty.
            field_490[48 + i] = (byte) (field_367 == 2 + i ? 2 : field_369[2 + i][0] > 0 ? 1 : 0);
        }
        field_490[50] = (byte) (41 + field_564[0]);
        field_490[51] = field_292[field_293[304] + field_564[0]];
        for (int i = field_292[field_293[195] + 60 + 9]; i < field_292[field_293[195] + 60 + 9] + 5; i++) {
            if (field_490[i] != -1) {
                if (field_491[i] != field_490[i]) {
                    field_491[i] = (short) field_490[i];
                    field_490[i] = 1;
                    field_501 = true;
                } else {
                    field_490[i] = 0;
                }
            }
        }
    }

    private void method_239() {
        for (int i = 0; i < 23; i++) {
            if (field_410[field_294[field_292[field_293[147] + i]] + field_321]
                    != field_491[field_292[field_293[195] + 60 + 4] + i]) {
                field_501 = true;
                field_491[field_292[field_293[195] + 60 + 4] + i] = (short) field_410[field_294[field_292[field_293[147]
                        + i]] + field_321];
                field_490[field_292[field_293[195] + 60 + 4] + i] = 1;
            }
        }
        // these two entries are always redrawn together
        if (field_490[11] == 1 || field_490[12] == 1) {
            field_490[12] = 1;
            field_490[11] = 1;
        }
        // This is applied after the compare loop, so forcing the value to 0 sets no dirty flag by
        // itself.
        if (field_410[3636 + field_321] == 0) {
            field_491[29] = 0;
        }
        field_491[14] = (short) (108 + field_410[6868 + field_321]);
    }

    private void method_240() {
        // A positive field_491[4] takes precedence: it becomes the info text, and entries 3 and
        // 5 are set to -1.
        if (field_491[4] > 0) {
            field_329 = field_491[4];
            field_490[3] = -1;
            field_490[5] = -1;
            field_501 = true;
        } else if (field_491[5] != field_554[field_543] || field_485[field_492]) {
            field_491[5] = (short) field_554[field_543];
            field_490[3] = 1;
            field_490[5] = 1;
            // Items 10 and up map to 21 + item - 10, and items 0 to 9 map to 12 + item. Negative
            // items are units, which map to 41 in special mode, 29 while an unlocked target is
            // pending, and otherwise to a value taken from the negated index.
            field_491[3] = field_554[field_543] >= 10 ? (short) (21 + field_554[field_543] - 10)
                    : field_554[field_543] >= 0 ? (short) (12 + field_554[field_543])
                    : field_531 ? (short) 41
                    : !field_488 && field_558 ? (short) 29
                    : (short) (108 + field_410[6868 + -field_554[field_543]]);
            field_490[4] = -1;
            field_501 = true;
        }
    }

    private void method_241() {
        if (field_491[36] != field_554[field_543] || field_485[field_492]) {
            field_329 = field_554[field_543];
            field_491[36] = (short) field_554[field_543];
            field_490[34] = 1;
            field_490[38] = 1;
            field_490[36] = 1;
            field_490[37] = 1;
            field_490[35] = 1;
            field_501 = true;
        }
        if (field_333 != field_332) {
            field_490[38] = 1;
            field_501 = true;
        }
        field_491[34] = (short) field_554[field_543];
    }

    private void method_242() {
        if (field_344 == 1) {
            field_490[field_292[field_293[195] + 60 + field_492]] = (byte) (field_349 != 3 && field_434 != 4
                    && (field_323 <= 0 || field_410[8749 + field_323] != 0 || field_554[field_543] < 0
                    || field_554[field_543] > 5) ? field_349 != 4 && field_349 != 2 ? 1 : 0 : 2);
            field_490[field_292[field_293[195] + 60 + field_492] + 1] = (byte) (field_531 ? 2
                    : field_349 != 1 && field_367 == -1 && (field_483 == 1 || field_483 == 9) ? 1 : 0);
        } else if (field_435 == 32) {
            field_490[field_292[field_293[195] + 60 + field_492]] = 2;
            field_490[field_292[field_293[195] + 60 + field_492] + 1] = 3;
        } else {
            // The two per-menu tables sit 29 entries apart (116 and 145).
            field_490[field_292[field_293[195] + 60 + field_492]] = field_292[field_293[153] + 116 + field_435];
            field_490[field_292[field_293[195] + 60 + field_492] + 1] = field_292[field_293[153] + 145 + field_435];
        }
        // This is the same staging compare as in method_238. The two values written above
        // become 1 or 0 flags once they have been compared against field_491.
        for (int i = field_292[field_293[195] + 60 + 17]; i < field_292[field_293[195] + 60 + 17] + 2; i++) {
            if (field_491[i] != field_490[i]) {
                field_491[i] = (short) field_490[i];
                field_490[i] = 1;
                field_501 = true;
            } else {
                field_490[i] = 0;
            }
        }
    }

    // Draws the horizontal item list; listMode 2 draws only the selected entry
    private void method_243(int layoutElement, byte listMode, int y) {
        for (int i = 0; i < field_546; i++) {
            this.field_382 = layoutElement;
            int offsetX = field_545 * i;
            int state = 1;
            // The selected entry is drawn in state 0 and the others in state 1. Mode 2 skips every
            // entry that is not selected.
            if (field_547 + i == field_543) {
                state = 0;
            } else if (listMode == 2) {
                continue;
            }
            method_227(field_429[1][layoutElement] & 0xfff, field_548 + offsetX, y - 1);
            method_226(552 + state, field_548 + offsetX, y);
            byte item;
            int spriteType;
            int frame;
            if ((item = field_554[field_547 + i]) < 0) {
                // negative entries are units
                method_214(-item, field_548 + offsetX + 1, y + 8 + 2 + 3, -8, (byte) 29);
                // A unit entry gets an animated marker only when it is selected and an unlocked
                // target is pending.
                if (!field_558 || field_488 || field_547 + i != field_543) {
                    continue;
                }
                spriteType = 18;
                frame = this.field_276;
            } else {
                if (item <= 8) {
                    method_226(664 + item, field_548 + offsetX, y);
                    int shiftX = 0;
                    int shiftY = 0;
                    if (field_410[8749 + field_323] == 6) {
                        shiftX = -1;
                        shiftY = 6;
                    }
                    field_272.queueText(field_548 + offsetX + 19 + shiftX + 6, y + 5 + shiftY + 2, 1,
                            String.valueOf(field_555[i + field_547]), 0);
                    // The cursor appears only on entries below field_552, and never for hero
                    // type 6.
                    if (field_410[8749 + field_323] != 6 && field_547 + i < field_552
                            && field_547 + i == field_543) {
                        method_225(3, field_548 + offsetX + 6, y + 2 + 2, this.field_276);
                        field_553 = true;
                    }
                    continue;
                }
                spriteType = item;
                // Items above 8 are used directly as the animated sprite type and animate only
                // while selected.
                frame = field_547 + i == field_543 ? this.field_276 : 0;
            }
            method_225(spriteType, field_548 + offsetX, y, frame);
        }
        if (field_556) {
            method_225(1, field_548 - 9, y + 8, field_275);
        }
        if (field_557) {
            method_225(2, field_548 + field_549 - 9 + 9, y + 8, field_275);
        }
    }

    private void method_244(int layoutElement, int x, int y) {
        // In portrait mode, menu 16 with info text 59 draws nothing and reports zero items.
        if (!V4Screen.portrait || field_435 != 16 || field_329 != 59) {
            if (field_435 == 9) {
                // map choice: ten entries shown five per page
                field_440 = 10;
                // The page starts at 0 or 5, so a selection of 7 shows entries 5 to 9.
                int pageStart = field_438 / 5 * 5;
                int textX = x + field_430[23][field_429[1][layoutElement] & 0xfff] * 2;
                int rowY = y - 40;
                int selectedY = 0;
                for (int row = 0; row < 5; row++) {
                    if (field_438 == pageStart + row) {
                        selectedY = rowY;
                    }
                    method_227(field_429[1][layoutElement] & 0xfff, x, rowY);
                    field_272.queueLabel(textX, rowY, 1,
                            57 + field_292[field_293[151] + field_292[field_293[152] + 9] + pageStart + row], 0);
                    rowY += 20;
                }
                // Touch areas are keyed by field_344 * 1000 + field_435.
                TouchInput.menuLayout(field_344 * 1000 + field_435, y - 40, 20, 5, pageStart, textX);
                field_272.queueText(textX, y + 62, 1, pageStart == 0 ? "Map 1-5 / 10" : "Map 6-10 / 10", 1);
                field_272.drawQueued(field_396[field_398]);
                method_225(2, textX - 70, selectedY + 4, field_313);
                method_225(1, textX + 69, selectedY + 4, field_313);
                return;
            }
            int rowHeight = field_292[field_293[283] + 2] + 6;
            int selectedY = 0;
            // The item count is the difference between consecutive start indices. Starts of 4 and
            // 7 give three items.
            field_440 = field_292[field_293[152] + field_435 + 1] - field_292[field_293[152] + field_435];
            int textX = x + field_430[23][field_429[1][layoutElement] & 0xfff] / 2 * 4;
            // This centres the rows on y. With a row height of 16 and three items, the rows sit at
            // y - 16, y and y + 16.
            int rowY = y - field_440 * rowHeight / 2 + rowHeight / 2;
            for (int row = 0; row < field_440; row++) {
                if (row == field_438) {
                    selectedY = rowY;
                }
                method_227(field_429[1][layoutElement] & 0xfff, x, rowY);
                field_272.queueLabel(textX, rowY, 1,
                        57 + field_292[field_293[151] + field_292[field_293[152] + field_435] + row], 0);
                rowY += rowHeight;
            }
            TouchInput.menuLayout(field_344 * 1000 + field_435, y - field_440 * rowHeight / 2 + rowHeight / 2,
                    rowHeight, field_440, 0, textX);
            field_272.drawQueued(field_396[field_398]);
            method_225(2, textX - 50 - 20, selectedY + 4, field_275);
            method_225(1, textX + 49 + 20, selectedY + 4, field_275);
            return;
        }
        field_440 = 0;
    }

    // Advances the loading bar, capped at 98
    final void method_245(int step) {
        // Progress is capped at 98, so the bar never shows as full here.
        class_3.field_502 += step;
        if (class_3.field_502 > 98) {
            class_3.field_502 = 98;
        }
        byte progress = class_3.field_502;
        // Only bar pieces 2 to 4 follow the progress, while pieces 0 and 1 keep their own widths.
        field_506[4] = progress;
        field_506[3] = progress;
        field_506[2] = progress;
        for (int i = 0; i < 5; i++) {
            field_396[field_397].setColor(field_503[i]);
            method_357(field_396[field_397], V4Screen.pick(110, 70) + field_504[i],
                    V4Screen.pick(232, 312) + field_505[i], field_506[i], field_507[i]);
        }
        // When not loading inline, drawing is handed to the game object and the thread yields.
        // When loading inline, the loading screen is repainted directly.
        if (!field_444) {
            field_270.splash.drawStep();
            Thread.yield();
        } else {
            repaintLoading();
        }
    }

    // Loads the index-th image from the packed "/pi8" resource into field_428[2][0]
    private void method_246(byte index) {
        // Any read or decode failure is swallowed, so field_428[2][0] keeps whatever image it held
        // before.
        try {
            // Memory is collected before reading so the previous background can be freed ahead of
            // decoding.
            System.gc();
            Thread.yield();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(V4Screen.res("/pi8")));
            byte high;
            // Each entry is a two-byte big-endian length followed by that many image bytes. At
            // most 12 entries are walked, and the loop stops at the requested one.
            for (byte entry = 0; entry < 12 && (high = (byte) (stream.readByte() & 0xff)) != 255; entry++) {
                short size = (short) (high << 8 | stream.readByte() & 0xff);
                byte[] bytes = new byte[size];
                stream.read(bytes, 0, size);
                if (entry == index) {
                    field_428[2][0] = Image.createImage(bytes, 0, size);
                    break;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {}
    }

    private void method_247() {
        field_511 = field_399 > field_508 ? (int) field_508 : (int) field_399;
        field_512 = field_400 > field_509 ? (int) field_509 : (int) field_400;

        field_398 = 1;
        method_227(field_429[1][1188] & 0xfff, 0, 0);

        // each row is drawn as runs of equally coloured tiles
        int runRow = 0;
        int runLength = 0;
        int flush = 0;
        for(int y = 0; y < field_512; y++) {
            int runStart = 0;
            int color = -1;
            // x runs one past the last column. That extra pass sets flush so the final run of the
            // row is drawn before the next row starts.
            for(int x = 0; x <= field_511; x++) {
                if(x == field_511) {
                    flush = 1;
                } else {
                    method_249(field_431 + x, field_432 + y);
                }

                if(flush == 0 && field_513 == color) {
                    runLength++;
                } else {
                    if(runLength > 0) {
                        field_396[field_398].setColor(color);
                        // Runs are 7 pixels per tile across and 4 down. A run of 3 tiles starting
                        // at column 2 on row 5 with field_510 0 fills (14, 20, 21, 4).
                        method_357(field_396[field_398], (runStart * 7) - 0, ((field_510 + runRow) * 4) - 0, (runLength * 7), 4);
                        runLength = 0;
                    }

                    if(flush != 0) {
                        flush = 0;
                    } else {
                        color = field_513;
                        runStart = x;
                        runRow = y;
                        runLength = 1;
                    }
                }
            }
        }
    }

    private void method_248() {
        field_398 = field_397;

        // Bits 12-13 of the frame word give a vertical offset in steps of 128 pixels; the low 12
        // bits are the sprite.
        int offsetY = (field_429[1][1188] >> 12 & 3) << 7;

        method_227(field_429[1][1188] & 0xfff, (V4Screen.width() / 2) + field_430[1][1188] + 0, V4Screen.pick(120, 160) + field_430[2][1188] + 0 + offsetY);

        // Scrolls the whole minimap by one tile (7x4 pixels). (dir + 1) / 2 is 1 only for dir = 1,
        // and (-dir + 1) / 2 is 1 only for dir = -1. For a +1 scroll the source starts one tile
        // in; for a -1 scroll the destination does.
        method_356(field_396[field_397], field_395[field_393[1]], (((field_451 + 1) / 2) * 7), (((field_452 + 1) / 2) * 4), (7 * field_508), (4 * field_509), ((V4Screen.width() / 2) + field_430[1][1188] + (-field_451 + 1) / 2 * 7), (V4Screen.pick(120, 160) + field_430[2][1188] + (-field_452 + 1) / 2 * 4 + offsetY), 0);
        field_396[field_393[1]].drawImage(field_395[field_393[0]], -((V4Screen.width() / 2) + field_430[1][1188] + 0) * 1, -(V4Screen.pick(120, 160) + field_430[2][1188] + 0 + offsetY) * 1, 0);

        // Picks the edge that was uncovered: the last column or row for +1, index 0 for -1 or 0.
        int column = (field_451 + 1 >> 1) * (field_511 - 1);
        int row = (field_452 + 1 >> 1) * (field_512 - 1);
        field_398 = 1;

        // redraw the newly uncovered column
        if(field_452 == 0) {
            field_396[field_398].setColor(0xAA9944);
            method_357(field_396[field_398], (column * 7) - 0, row - 0, 7, (field_509 * 4));
            for(int j = 0; j < field_512; j++) {
                method_249(field_431 + column, field_432 + j);
                field_396[field_398].setColor(field_513);
                method_357(field_396[field_398], (column * 7) - 0, ((field_510 + j) * 4) - 0, 7, 4);
            }
            return;
        }

        // redraw the newly uncovered row
        if(field_451 == 0) {
            for(int j = 0; j < field_511; j++) {
                method_249(field_431 + j, field_432 + row);
                field_396[field_398].setColor(field_513);
                method_357(field_396[field_398], (j * 7) - 0, ((field_510 + row) * 4) - 0, 7, 4);
            }
            return;
        }
    }

    private void method_249(int tx, int ty) {
        field_513 = -1;
        byte fog = method_346(tx, ty);
        if(fog != 2) {
            if(field_406[ty][tx] > 0) {
                // Type-1 objects with bit 2 set in their entity byte yield -1. They then fall
                // through to the terrain colour below, as empty cells do.
                field_513 = (method_326(field_406[ty][tx]) == 1) && ((field_410[7979 + field_406[ty][tx]] & 2) != 0) ? -1 : field_433[fog][method_326(field_406[ty][tx]) + 6];
            } else if(field_406[ty][tx] < 0) {
                field_513 = field_433[fog][method_334(field_406[ty][tx]) + 9];
            }

            if(field_513 == -1) {
                // Tile bytes are masked to 0..255 before indexing the colour table.
                field_513 = field_433[fog][field_292[field_293[194] + (field_405[ty][tx] & 255)]];
                return;
            }
        } else {
            field_513 = 6049325;
        }
    }

    private void method_250() {
        field_431 = field_378 - field_508 / 2 + (field_403 >> 1);
        // Centres on the player plus half the focus size, then clamps into the map. With field_378
        // 80, field_403 2 and field_399 96: 80 - 20 + 1 = 61, and 61 + 40 >= 96 gives 56.
        field_431 = (field_431 < 0 ? 0 : (field_431 + field_508) >= field_399 ? (field_399 - field_508) : field_431);

        // A map shorter than the minimap is centred vertically instead of scrolled. field_400 31
        // gives (47 - 31) >> 1 = 8 blank rows on top. field_432 is left unchanged.
        if(field_509 > field_400) {
            field_510 = (field_509 - field_400) >> 1;
        } else {
            field_432 = field_380 - field_509 / 2 + (field_404 >> 1);
            field_432 = (field_432 < 0 ? 0 : (field_432 + field_509) >= field_400 ? (field_400 - field_509) : field_432);
        }
    }

    private void method_251() {
        if(field_274 == -1 && field_292[field_293[153] + 0 + field_435] == 1) {
            method_252();
        } else if(field_292[field_293[153] + 0 + field_435] == 1) {
            method_253();
        } else {
            if(field_435 == 23) {
                method_254();
            } else if(field_435 == 15) {
                method_255();
            } else if(field_435 == 17) {
                method_261();
            } else if(field_435 == 20) {
                method_256();
            } else if(field_435 == 18) {
                // field_514 makes this setup run once, on the first frame of the state.
                if(field_514) {
                    field_514 = false;
                    field_485[0xd] = true;
                    field_485[0xb] = true;
                    method_233((byte) 0xb, 0, 0);
                    method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
                }

                method_233((byte) 0xd, 0, 0);
            } else if(field_435 == 19) {
                method_257();
            } else if(field_435 == 24) {
                if(field_514) {
                    field_514 = false;
                    field_485[0xb] = field_485[0x10] = true;
                    method_233((byte) 0xb, 0, 0);
                    method_233((byte) 0x10, 0, 0);
                    method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            } else if(field_435 == 25) {
                method_258();
            } else if(field_435 == 27) {
                method_259();
            } else if(field_435 == 32) {
                if(field_514) {
                    field_514 = false;
                    try {
                        // Anchor 20 is TOP|LEFT. If the image fails to load, it is skipped and the
                        // panel is still shown.
                        field_396[field_397].drawImage(Image.createImage("/l3"), 0, 0, 20);
                    } catch(Exception e) {
                    }

                    field_485[0x11] = true;
                    method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            }
        }

        // Every scene leaves drawing aimed at field_393[1].
        field_398 = field_393[1];
    }

    private void method_252() {
        if(field_514) {
            field_514 = false;
            field_398 = field_393[1];
            field_396[field_398].setColor(0x8FC7FF);
            method_357(field_396[field_398], 0, 0, field_389[field_398], field_390[field_398]);
            field_396[field_398].setColor(0x0E5B27);
            method_357(field_396[field_398], 0, (0 + field_390[field_398]) - 64, field_389[field_398], 64);
            field_387 = 0;
            field_388 = V4Screen.pick(160, 248);
            method_212(0x45E, (byte) 2);

            if(field_435 == field_442 || field_435 == 3 || field_435 == 12 || field_435 == 13 || field_435 == 2 || field_435 == field_443 || field_435 == 9 || field_435 == 14) {
                field_490[53] = -1;
                field_490[V4Screen.pick(54, 64)] = 1;
            } else if(field_435 == 16 || field_435 == 21 || field_435 == 22) {
                field_490[53] = 1;
                field_490[V4Screen.pick(54, 64)] = -1;
            }

            field_490[52] = -1;
        }

        field_398 = field_397;
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at the given y.
        field_396[field_398].drawImage(field_395[field_393[1]], 0, V4Screen.pick(240, 320), 36);
        field_396[field_398].setColor(0x8FC7FF);
        method_357(field_396[field_398], 0, 0, field_389[field_398], 80);

        // drifting sprites, respawned once they leave the screen
        for(int i = 0; i < 4; i++) {
            // The -1000 check reads slot 3, which this loop respawns last. So one sentinel makes
            // all four sprites respawn on the same frame, and the sentinel is gone after it.
            if(field_348[0][i] > V4Screen.pick(320, 240) || field_348[0][3] == -1000) {
                field_348[0][i] = -88 - uiRand(0xffff, 80);
                field_348[1][i] = uiRand(0xffff, 48);
                field_348[2][i] = uiRand(0xff, 4);
            }

            method_226(1674 + field_348[2][i], field_348[0][i] += field_348[2][i] + 2 >> 1, field_348[1][i] += (uiRand(0xff, 5) == 0 ? uiRand(0xff, 3) - 1 : 0));
        }

        if(field_435 == field_442 || field_435 == 12 || field_435 == 13 || field_435 == 2 || field_435 == field_443 || field_435 == 9 || field_435 == 14) {
            field_490[53] = -1;
            field_490[V4Screen.pick(54, 64)] = 1;
        } else if(field_435 == 16 || field_435 == 21 || field_435 == 22) {
            field_490[53] = 1;
            field_490[V4Screen.pick(54, 64)] = -1;
        }

        field_490[52] = -1;
        field_485[10] = true;

        method_226(1672, V4Screen.pick(160, 120), 0);

        field_387 = 0;
        field_388 = V4Screen.pick(192, 272);
        method_212(0x45E, (byte) 1);

        method_233((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(54, 64));

        field_485[0x11] = true;
        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void method_253() {
        if(field_514) {
            field_514 = false;

            method_260();

            if(field_435 == 10 || field_435 == 11 || field_435 == 12 || field_435 == 13) {
                field_490[53] = -1;
                field_490[V4Screen.pick(54, 64)] = 1;
            } else if(field_435 == 16 || field_435 == 21 || field_435 == 22) {
                field_490[53] = 1;
                field_490[V4Screen.pick(54, 64)] = -1;
            }

            field_490[52] = -1;
            field_485[10] = true;
        }

        method_233((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(32, 64));

        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void method_254() {
        if(field_514) {
            field_514 = false;

            field_485[0xb] = true;

            field_329 = 69;

            // Key 55 is forced to 1 only while panel 0xb is shown, then set back to -1.
            field_490[55] = 1;
            method_233((byte) 0xb, 0, 0);
            field_490[55] = -1;
        }
    }

    private void method_255() {
        if(field_514) {
            field_514 = false;

            field_485[0xf] = field_485[0xb] = true;
            method_233((byte) 0xb, 0, 0);
            method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
        }

        method_233((byte) 0xf, 0, 0);

        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void method_256() {
        if(field_514) {
            field_514 = false;

            field_448 = true;

            method_210();
            method_229();
            method_260();
            field_485[0xc] = true;
        }
        method_233((byte) 0xc, 0, 0);

        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void method_257() {
        if(field_514) {
            field_514 = false;

            field_485[0xb] = true;
            method_233((byte) 0xb, 0, 0);

            field_485[0xe] = true;
            method_247();
        }

        method_233((byte) 0xe, V4Screen.pick(160, 120), V4Screen.pick(120, 160));

        field_485[0x11] = true;
        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void method_258() {
        if(field_514) {
            field_514 = false;

            // The buffer copy and item redraw happen only on the help pages' first frame.
            if(!field_515) {
                method_260();

                field_396[1].drawImage(field_395[0], 0, 0, 0);
            }

            field_485[2] = true;
        }

        method_356(field_396[0], field_395[1], 0, 0, V4Screen.bufW(), (V4Screen.pick(240, 320) - field_561), 0, 0, 0);

        method_233((byte) (0x12 + field_334), 0, 0);

        method_233((byte) 2, 0, field_391[field_292[field_293[195] + 0 + 2]]);

        method_233((byte) 0x11, 0, V4Screen.pick(240, 320));

        field_515 = true;
    }

    private void method_259() {
        if(field_581) {
            field_581 = false;

            // Keeps the current message so it can be restored after message 61 replaces it.
            field_331 = field_329;
            field_329 = 61;
            field_485[0xb] = true;
            field_490[55] = 1;
            method_233((byte) 0xb, 0, 0);
            field_490[55] = -1;
            method_233((byte) 0x11, 0, V4Screen.pick(240, 320));
        }
    }

    private void method_260() {
        // Entries 8 and 9 hold 0 while the panels are redrawn and 2 afterwards.
        field_393[8] = field_393[9] = 0;
        method_356(field_396[field_393[0]], field_395[field_393[1]], 0, 0, V4Screen.bufW(), field_347, 0, field_562 - field_563 + field_518, 0);

        for(byte i = 0; i < 20; i++) {
            if(!field_484[i]) {
                continue;
            }

            field_485[i] = true;

            method_233(i, 0, field_391[field_292[field_293[195] + 0 + i]]);

            field_398 = field_393[0];

            if(field_292[field_293[195] + 20 + i] == 1 && field_435 != 20) {
                method_226(526, 0, (0 + field_562));
            } else if(field_292[field_293[195] + 20 + i] == 2) {
                method_226(532, 0, (V4Screen.pick(240, 320) - field_561));
            }
        }

        field_393[8] = field_393[9] = 2;
    }

    private void method_261() {
        // closing curtains before the battle view is shown
        if(field_516 > 0 && !field_530) {
            field_516 += 4;
            field_396[field_397].setColor(0);
            method_357(field_396[field_397], 0, 0, V4Screen.width(), 16 + field_516);
            method_357(field_396[field_397], 0, V4Screen.pick(256, 336) - field_516, V4Screen.width(), field_516);
            field_283 = true;

            // The curtain closes 4 pixels per frame and flips negative once it passes 124.
            // Starting from 1 it takes 31 frames to reach 125, which becomes -125. The opening
            // branch below then runs in the same frame.
            if(field_516 - 4 > 120) {
                field_516 = -field_516;
                field_283 = false;
                resetView();
            } else {
                return;
            }
        }

        if(field_514 && !field_530) {
            field_485[0xc] = true;
            field_396[field_397].setColor(0);
            method_357(field_396[field_397], 0, 0, V4Screen.width(), 96);
            method_357(field_396[field_397], 0, V4Screen.pick(192, 272), V4Screen.width(), 64);
        }

        if(field_292[field_293[155] + 0 + field_526] == 1) {
            if(field_520 >= 0) {
                // Bar step: progress only advances while field_524 is 0. Otherwise the bar shows
                // field_277.
                if(field_520 < field_292[field_293[155] + 84 + field_526] || field_524 != 0) {
                    field_398 = 0;
                    field_396[field_397].setColor(0);
                    method_357(field_396[field_397], 0, 96, V4Screen.width(), 96);
                    method_225(100 + field_292[field_293[155] + 28 + field_526], V4Screen.pick(160, 120), 136, field_524 == 0 ? field_520 : field_277);
                    method_225(106, V4Screen.pick(160, 120), 136, field_277);
                    field_520 = field_524 == 0 ? field_520 + 1 : field_520;
                } else if(field_524 == 0 && field_526 != 0) {
                    field_520 = -1;
                    field_308 = true;
                    return;
                }
            }
        } else if(field_292[field_293[155] + 0 + field_526] >= 2 || field_292[field_293[155] + 0 + field_529] >= 2) {
            method_262();

            method_263();
        }

        field_514 = false;

        // opening curtains
        if(field_516 < 0) {
            field_516 += 4;

            field_283 = true;

            if(field_516 >= -48) {
                field_516 = 0;
                field_283 = false;

                resetView();
            }
        }

        // The closing panels appear only once the curtains are fully open.
        if(field_516 == 0 && field_523 != 0) {
            method_233((byte) 0xc, 0, 0);

            method_233((byte) 0x11, 0, (V4Screen.pick(240, 320)));
        }
    }

    private void method_262() {
        if(field_526 > 0 && field_520 >= 0 && (field_516 == 0 || field_514)) {
            if(field_520 == 0 && field_292[field_293[155] + 28 + field_526] > 0) {
                for (int i = 0; i < field_527.length; i++) {
                    if (field_527[i] != 0) {
                        int slot = i > 6 ? 6 : i;
                        // Each slot holds 33 bytes as 11 entries of 3 bytes, and the step
                        // parameter picks the entry. For example, slot 2 with parameter 4 reads
                        // bytes 78..80. Actor indices above 6 share slot 6.
                        if (field_292[field_293[196] + (33 * slot) + 0 + (field_292[field_293[155] + 28 + field_526] * 3)] != 0) {
                            field_410[2929 + field_527[i]] = field_292[field_293[196] + (33 * slot) + 0 + (field_292[field_293[155] + 28 + field_526] * 3)];
                            field_410[1313 + field_527[i]] = field_292[field_293[196] + (33 * slot) + 2 + (field_292[field_293[155] + 28 + field_526] * 3)];
                            field_410[2828 + field_527[i]] = 105;
                        }

                        if (field_292[field_293[196] + (33 * slot) + 1 + (field_292[field_293[155] + 28 + field_526] * 3)] != 0) {
                            // The stored byte is biased by 10, so a table value of 12 gives 2.
                            field_410[606 + field_527[i]] = (byte) (-10 + field_292[field_293[196] + (33 * slot) + 1 + (field_292[field_293[155] + 28 + field_526] * 3)]);
                            field_410[808 + field_527[i]] = 0;
                        }
                        field_410[3030 + field_527[i]] = 0;
                    }
                }
            }

            // Setting -2 here is followed by the increment below, which leaves -1. That fails the
            // field_520 >= 0 guard, so the step stops advancing. When field_523 is 0, the whole
            // action ends instead.
            if(field_520 >= field_292[field_293[155] + 84 + field_526]) {
                field_520 = -2;

                if(field_523 == 0) {
                    field_308 = true;
                    return;
                }
            }

            field_520++;

            if(field_520 > 0) {
                stepAnim();
            }
        }
    }

    private void method_263() {
        if(field_525 != 0 || field_292[field_293[155] + 84 + field_529] >= -1 || field_520 > 0) {
            if(field_514) {
                field_448 = true;
                field_398 = 1;
                method_210();
                field_518 = 0;
            }

            if(field_530) {
                if(field_514) {
                    field_514 = false;

                    field_448 = true;
                    method_210();
                    method_229();
                    method_260();
                    field_485[0xc] = true;
                    return;
                }
            } else if(field_516 == 0 || field_514) {
                field_517 = 0;

                if(field_526 == 24) {
                    field_517 = uiRand(0xff, 8);
                }

                // Copies the middle band (y 96..192) shifted down by field_517. Step type 24 gives a
                // random shake each frame.
                method_356(field_396[field_393[0]], field_395[field_393[1]], 0, 96, V4Screen.bufW(), 96 - field_517, 0, 96 + field_517, 0);

                if(field_526 == 24) {
                    field_396[field_397].setColor(0);
                    method_357(field_396[field_397], 88, 0, V4Screen.width(), 8);
                    method_357(field_396[field_397], (0), V4Screen.pick(192, 272), V4Screen.width(), 16);
                }

                field_398 = 0;

                field_570 = 0;
                field_571 = 96;
                field_572 = V4Screen.bufW();
                field_573 = 96;
                // Clipping to the band keeps method_229 from touching the header and bottom areas.
                method_359(field_396[field_398], field_570, field_571, field_572, field_573);
                method_229();

                field_570 = 0;
                field_571 = 0;
                // Widens the clip back to 700x544 so later drawing is not limited to the middle
                // band.
                field_572 = 700;
                field_573 = 544;
                method_359(field_396[field_398], field_570, field_571, field_572, field_573);
            }
        }
    }

    final void method_264(int id) {
        resetView();

        if(id >= 0) {
            field_519 = (byte) id;

            method_265();

            method_266();
        } else {
            // On the last step the sequence ends, and none of the step fields below are set.
            if(field_522 == field_521 - 1) {
                method_267();
                return;
            }

            field_522++;
        }

        field_315 = 0;
        field_329 = 71 + field_522;
        field_336 = (byte) (field_292[field_293[154] + field_339] + field_522);
        field_526 = field_292[field_293[311] + 229 + field_528 + field_522];
        // A negative limit starts the step at -1, so method_262 never runs it.
        field_520 = field_292[field_293[155] + 84 + field_526] < 0 ? -1 : 0;
        field_523 = field_292[field_293[311] + 0 + field_528 + field_522];
        field_524 = field_527[field_523];
        field_525 = field_292[field_293[311] + 458 + field_528 + field_522];

        // Target encoding: 101..127 are used directly, 99 means actors[0], other positive values
        // index actors, -100 is a special case, and other negatives are passed with mode -3.
        if(field_525 > 100) {
            method_329(field_525, -2);
        } else if(field_525 == 99) {
            field_524 = field_527[0];

            method_329(field_524, -2);
        } else if(field_525 > 0) {
            method_329(field_527[field_525], -2);
        } else if(field_525 == -100) {
            if(field_519 == 51) {
                field_378 = 8;
                field_380 = 67;
            }

            method_329(-100, -2);
        } else if(field_525 < 0) {
            method_329(field_525, -3);

            if(field_519 == 36 || field_519 == 38) {
                field_378 += 4;
                field_380--;
            }
        }

        field_514 = true;
    }

    private void method_265() {
        clearPalette();
        clearFlags();
        field_522 = 0;
        field_438 = 0;
        field_272.loadBlock(field_519);

        field_528 = field_292[field_293[310] + 0 + field_519] & 0xFF;
        field_529 = field_292[field_293[311] + 229 + field_528];

        if(field_519 == 4 || field_529 == 0) {
            // The forced 27 is written back into the table, so later reads of this step see it.
            // Any type of 27 or more marks the sequence as transparent.
            field_529 = field_292[field_293[311] + 229 + field_528] = 27;
        }

        // The step count is the next action's start minus this one's. So the table must hold an
        // entry at currentAction + 1.
        field_521 = (byte) ((field_292[field_293[310] + 0 + field_519 + 1] & 0xFF) - field_528);
        field_530 = field_529 >= 27;
        field_344 = 0;
        field_436 = field_435;
        field_435 = 17;

        field_516 = field_292[field_293[155] + 56 + field_529];

        if(field_516 == 1) {
            method_260();
        }

        if(field_529 != 9 && !field_530 && field_516 != 1) {
            field_380--;
        }

        // Records panels 0-2 and 4-9, nine in all; panel 3 is not saved.
        field_487 = new boolean[]{field_484[0], field_484[1], field_484[2], field_484[4], field_484[5], field_484[6],
                field_484[7], field_484[8], field_484[9]};

        method_348(true, true, false, false);

        field_337 = true;

        // copy the actors taking part in this sequence
        byte group = field_292[field_293[310] + 71 + field_519];
        int startOffset = field_292[field_293[157] + group];
        int range = field_292[field_293[157] + group + 1] - field_292[field_293[157] + group];
        // The group's actors span from its start entry to the next group's start. field_527 must be
        // at least that long.
        System.arraycopy(field_292, field_293[156] + startOffset, field_527, 0, range);
    }

    // stage-specific setup
    private void method_266() {
        if (this.field_519 == 3) {
            this.method_268(5, 20, 2);
            // Each table base is offset by field_527[2], so these writes set up slot 2's record in
            // each table.
            this.field_410[6161 + this.field_527[2]] = 3;
            this.field_410[2828 + this.field_527[2]] = 105;
            this.field_410[6262 + this.field_527[2]] = 5;
            this.field_410[6363 + this.field_527[2]] = 10;
            this.field_410[1313 + this.field_527[2]] = 3;
            this.field_410[5050 + this.field_527[2]] = -1;
        } else if (this.field_519 == 37) {
            this.field_271.removeUnits();
            this.field_559 = 1;
            this.field_271.placeUnits(4, 46, 9, (byte)0, (byte)9);
            this.method_327((byte)0, (byte)48, (byte)9, (byte)3, (byte)0);
            this.field_410[2934] = 14;
            this.field_410[611] = 2;
            this.field_559 = 2;
            this.field_271.placeUnits(1, 44, 9, (byte)1, (byte)2);
            this.field_271.placeUnits(1, 45, 11, (byte)1, (byte)2);
            this.field_410[658] = 7;
            this.field_271.placeUnits(1, 48, 11, (byte)1, (byte)2);
            this.field_410[659] = 5;
            this.field_271.placeUnits(2, 48, 9, (byte)1, (byte)2);
            this.field_409[0][17] = 0;
        } else if (this.field_519 == 38) {
            this.field_271.removeUnits();
            this.method_335((byte)0, 2, 52, 18, 2, true, -1);
            this.method_335((byte)0, 2, 54, 16, 2, true, -1);
            this.method_335((byte)0, 2, 55, 19, 2, true, -1);
            this.method_335((byte)0, 2, 58, 19, 2, true, -1);
            this.field_559 = 0;
            this.field_271.placeUnits(5, 60, 12, (byte)0, (byte)0);
            this.field_559 = 2;
            this.method_268(57, 17, 1);
            this.field_272.clearUnitTexts();
        } else if (this.field_519 == 43) {
            this.method_330(52, 7);
        } else if (this.field_519 == 45) {
            this.field_271.removeAnimals();
            this.method_330(57, 30);
            this.method_371(1, 54, 30, 5);
            this.method_371(1, 54, 31, 5);
            this.method_371(1, 55, 31, 5);
            this.method_371(1, 55, 32, 5);
        } else if (this.field_519 == 48) {
            this.field_339 = 2;
            this.method_352();
            this.field_271.objective = 6;
            this.method_353();
            this.field_339 = 3;
            this.method_335((byte)0, 24, 18, 67, 2, true, -1);
            this.method_335((byte)0, 25, 19, 69, 2, true, -1);
            this.method_335((byte)0, 25, 21, 71, 2, true, -1);
            this.field_409[0][12] = 0;
            this.method_327((byte)0, (byte)26, (byte)69, (byte)60, (byte)0);
            this.field_409[0][17] = 1;
            this.field_271.placeUnits(7, 26, 69, (byte)0, (byte)2);
            this.method_268(23, 69, 1);
            this.field_271.placeUnits(2, 1, 69, (byte)1, (byte)3);
            this.method_327((byte)1, (byte)21, (byte)69, (byte)60, (byte)0);
            this.field_410[659] = 0;
            this.field_410[2982] = 42;
            this.method_329(53, -2);
            this.field_410[657] = 0;
        }
    }

    // ends a phase and advances the stage when needed
    private void method_267() {
        this.field_271.refresh();
        if (this.field_519 == 26) {
            // field_337 is cleared only for the method_270 call and set again after it.
            this.field_337 = false;
            this.method_270();
            this.field_337 = true;
        }
        if (this.field_529 == 9) {
            this.field_271.resetFrames();
        } else if (this.field_519 == 28) {
            this.method_268(5, 11, 0);
            // Clears only bit 0 of field_203.
            this.field_271.field_203 = (byte)(this.field_271.field_203 & 0xFE);
            this.field_271.field_138[this.field_292[this.field_293[292] + 4]] = 0;
        } else if (this.field_519 == 34) {
            this.method_268(48, 15, 5);
            this.field_271.field_203 = 0;
        } else if (this.field_519 == 38) {
            this.method_268(65, 18, 1);
            this.field_343 = 1;
        } else if (this.field_519 == 44) {
            for (int i = 0; i < 10; ++i) {
                this.field_410[9601 + i] = this.field_524;
            }
            this.method_268(53, 5, 0);
            this.method_329(this.field_524, -2);
            this.field_272.clearUnitTexts();
        } else if (this.field_519 == 48) {
            this.field_343 = 1;
            this.method_268(45, 69, 6);
        }
        // Slots still marked 105 become 69 when their 4646 entry is negative, and 57 otherwise.
        // Every slot id in field_527 is then reset to 0.
        for (int i = 0; i < this.field_527.length; ++i) {
            if (this.field_410[2828 + this.field_527[i]] == 105) {
                if (this.field_410[4646 + this.field_527[i]] < 0) {
                    this.field_410[2828 + this.field_527[i]] = 69;
                } else {
                    this.field_410[2828 + this.field_527[i]] = 57;
                }
            }
            this.field_527[i] = 0;
        }
        // Values of 50 and up are stored 49 too high: 52 becomes 3, and objectiveSlot then comes from
        // offset 2 of table 294.
        if (this.field_271.objective >= 50) {
            this.field_271.objectiveStart = this.field_519 == 15 ? 1000000 : this.field_274;
            this.field_271.objective = (byte)(this.field_271.objective - 49);
            this.field_271.objectiveSlot = this.field_292[this.field_293[294] + this.field_271.objective - 1];
            this.field_271.objectiveCounter = 0;
        }
        // Outside phase 9 the current values are saved into field_379 and field_381; in phase 9
        // they are restored from them. field_380 advances unless field_530 is set and field_487[3]
        // is clear.
        if (this.field_529 != 9) {
            this.field_379 = this.field_378;
            this.field_381 = this.field_380 = this.field_530 && !this.field_487[3] ? this.field_380 : (byte)(this.field_380 + 1);
        } else {
            this.field_378 = this.field_379;
            this.field_380 = this.field_381;
        }
        this.field_337 = false;
        this.method_324();
        // Saved again after method_324 so both pairs match.
        this.field_379 = this.field_378;
        this.field_381 = this.field_380;
        // Stages in this list advance to the next stage; stage 2 joins them only when field_338 is
        // nonzero. All other stages return to play with field_344 = 1, except stage 59, which
        // keeps field_344.
        if (this.field_519 != 0 && this.field_519 != 1 && (this.field_519 != 2 || this.field_338 == 0) && this.field_519 != 32 && this.field_519 != 36
                && this.field_519 != 37 && this.field_519 != 39 && this.field_519 != 46 && this.field_519 != 47 && this.field_519 != 49
                && this.field_519 != 55) {
            if (this.field_519 != 59) {
                this.field_344 = 1;
            }
            this.field_448 = true;
            this.method_349(this.field_487[0], this.field_487[1], this.field_487[2], this.field_487[3], this.field_487[4], this.field_487[5], this.field_487[6],
                    this.field_487[7], this.field_487[8]);
            this.field_435 = this.field_436;
        } else {
            ++this.field_519;
            this.field_435 = 28;
            this.method_264(this.field_519);
            if (this.field_519 == 47) {
                this.field_435 = 18;
                this.field_336 = this.field_292[this.field_293[154] + 8];
            }
        }
    }

    private void method_268(int x, int y, int chosenSlot) {
        for (int slot = 0; slot < this.field_527.length; ++slot) {
            // slots from 6 on are always affected
            if (slot == chosenSlot || slot >= 6) {
                this.method_269(x, y, this.field_527[slot]);
            }
        }
    }

    private void method_269(int x, int y, int unit) {
        this.field_410[2828 + unit] = 69;
        this.field_410[3131 + unit] = (byte)x;
        this.field_410[3232 + unit] = (byte)y;
        this.field_410[6161 + unit] = 2;
        this.field_410[4747 + unit] = 0;
        // Clears bit 0x40 and keeps the other bits.
        this.field_410[7979 + unit] = (byte)(this.field_410[7979 + unit] & 0xBF);
    }

    final void method_270() {
        // The previous values are copied before field_339 advances.
        this.field_399 = this.field_401;
        this.field_400 = this.field_402;
        ++this.field_339;
        this.method_355();
        // table219Row points at four-wide entries of table 219: field_339 = 3 gives base + 12.
        this.field_271.table219Row = this.field_293[219] + this.field_339 * 4;
    }

    final void method_271(byte actionType, byte unit, byte target) {
        // Spectators in a running game never issue actions.
        if (Lockstep.spectator && Lockstep.ingame) {
            return;
        }
        // Types 18 and up bypass every gate. Lower types need field_290 nonzero, field_435 not 17,
        // field_531 clear and field_343 at most 0.
        if (actionType >= 18 || this.field_290 != 0 && this.field_435 != 17 && (actionType == 18 || !this.field_531) && this.field_343 <= 0) {
            this.field_438 = 0;
            this.field_315 = 0;
            this.method_205();
            this.field_532 = actionType;
            this.field_344 = 0;
            this.field_435 = 20;
            this.field_514 = true;
            this.field_329 = 12 + actionType;
            this.field_524 = unit;
            this.field_525 = target;
            // This snapshot of field_484 skips index 3, so field_487[3] is field_484[4], and so on
            // up to field_487[8] = field_484[9].
            this.field_487 = new boolean[]{this.field_484[0], this.field_484[1], this.field_484[2], this.field_484[4], this.field_484[5], this.field_484[6], this.field_484[7], this.field_484[8], this.field_484[9]};
            this.method_348(this.field_484[0], true, false, this.field_484[4]);
            this.field_448 = true;
            if (actionType == 4 || actionType == 5 || actionType == 14 || actionType == 15) {
                // Types 4, 5, 14 and 15 store 0 here; all others store 2.
                this.field_292[this.field_293[153] + 145 + 20] = 0;
            } else {
                this.field_292[this.field_293[153] + 145 + 20] = 2;
            }
        }
    }

    // stores a press as key*2 and a release as key*2+1
    private void queueKey(int key, boolean press) {
        synchronized (this.keyQueue) {
            // One slot always stays empty so that head == tail means empty. The queue holds at
            // most length - 1 entries, and input beyond that is dropped.
            int next = (this.keyTail + 1) % this.keyQueue.length;
            if (next == this.keyHead) {
                // queue full: drop the input
                return;
            } else {
                this.keyQueue[this.keyTail] = press ? key * 2 : key * 2 + 1;
                this.keyTail = next;
            }
        }
    }

    private void drainKeys() {
        while (true) {
            int entry;
            synchronized (this.keyQueue) {
                if (this.keyHead == this.keyTail) {
                    return;
                }
                // Only the dequeue is locked. The handler runs after the lock is released, so
                // keyPressed can keep queueing while a key is handled.
                entry = this.keyQueue[this.keyHead];
                this.keyHead = (this.keyHead + 1) % this.keyQueue.length;
            }
            // Arithmetic shift plus the low bit undo queueKey's encoding for negative codes too:
            // -6 is queued as -12 for a press and -11 for a release, and both shift back to -6.
            int key = entry >> 1;
            if ((entry & 1) == 0) {
                this.keyPressedNow(key);
            } else {
                this.keyReleasedNow(key);
            }
        }
    }

    private void queuePointer(int evtCode, int evtX, int evtY) {
        // wheel events carry deltas, not screen points
        if ((evtCode & 3) != TouchInput.SCROLL && ScreenScale.active(this)) {
            evtX = ScreenScale.toBaseX(this, evtX);
            evtY = ScreenScale.toBaseY(this, evtY);
        }
        synchronized (this.ptrQueue) {
            // Each event takes four ints (code, x, y, time), so ptrQueue's length must be a
            // multiple of 4 or a record would straddle the wrap.
            int next = (this.ptrTail + 4) % this.ptrQueue.length;
            if (next == this.ptrHead) {
                return;
            }
            this.ptrQueue[this.ptrTail] = evtCode;
            this.ptrQueue[this.ptrTail + 1] = evtX;
            this.ptrQueue[this.ptrTail + 2] = evtY;
            // The time is kept as an offset from ptrT0 so it fits an int; drainPointerQueue adds
            // ptrT0 back.
            this.ptrQueue[this.ptrTail + 3] = (int)(System.currentTimeMillis() - this.ptrT0);
            this.ptrTail = next;
        }
    }

    private void drainPointer() {
        this.drainPointerQueue();
        try {
            TouchInput.tick(this);
            // Exceptions from touch handling are dropped so they never reach the caller.
            this.stepTouchKeys();
        }
        catch (Exception e) {
        }
    }

    private void drainPointerQueue() {
        while (true) {
            int evtCode;
            int evtX;
            int evtY;
            long tStamp;
            synchronized (this.ptrQueue) {
                if (this.ptrHead == this.ptrTail) {
                    return;
                }
                evtCode = this.ptrQueue[this.ptrHead];
                evtX = this.ptrQueue[this.ptrHead + 1];
                evtY = this.ptrQueue[this.ptrHead + 2];
                tStamp = this.ptrT0 + this.ptrQueue[this.ptrHead + 3];
                this.ptrHead = (this.ptrHead + 4) % this.ptrQueue.length;
            }
            try {
                TouchInput.handle(this, evtCode, evtX, evtY, tStamp);
            }
            catch (Exception e) {
            }
        }
    }

    final int fireCode() {
        try {
            int keyCode = this.getKeyCode(FIRE);
            // Falls back to -5 when FIRE has no key or the lookup throws.
            return keyCode != 0 ? keyCode : -5;
        }
        catch (Exception e) {
            return -5;
        }
    }

    // enqueues a key press; stepTouchKeys releases it on the next step
    final void touchKey(int keyCode) {
        // When the queue is full the key is dropped.
        int next = (this.touchKeyTail + 1) % this.touchKeys.length;
        if (next != this.touchKeyHead) {
            this.touchKeys[this.touchKeyTail] = keyCode;
            this.touchKeyTail = next;
        }
    }

    /**
     * Returns {x1, y1, x2, y2, radius}, or null when the buttons are hidden.
     */
    final int[] adjustButtons() {
        if (!TouchInput.smooth || this.field_344 != 1 || this.field_435 != 28 || this.field_349 != 2 || !this.field_553) {
            return null;
        }
        boolean portrait = this.field_484[6];
        if (portrait && this.field_540 && this.field_541) {
            return null;
        }
        int sw = V4Screen.width();
        int sh = V4Screen.height();
        int radius = 10;
        int right = sw - 62;
        int left = portrait || this.field_546 <= 0 ? V4Screen.pick(320, 240) - 26 : this.field_548 + this.field_546 * field_545;
        // The gap between left and right must fit both buttons plus a margin: 2 * 2 * 10 + 10
        // = 50. With sw 320, right is 258. A left of 200 leaves 58, so the pair centres at
        // 229 with buttons at 216 and 242.
        if (right - left >= radius * 2 * 2 + 10) {
            int cx = (left + right) / 2;
            return new int[] {cx - radius - 3, sh - 22, cx + radius + 3, sh - 22, radius};
        }
        if (portrait) {
            return new int[] {sw - 14, sh - 50, sw - 14, sh - 74, radius};
        }
        return new int[] {sw - 86, sh - 39, sw - 62, sh - 39, 9};
    }

    private void paintAdjustButtons(Graphics g) {
        int[] buttons = adjustButtons();
        if (buttons == null) {
            return;
        }
        // Resets the clip so an earlier clip cannot cut the buttons off.
        g.setClip(0, 0, V4Screen.width(), V4Screen.height());
        for (int i = 0; i < 2; ++i) {
            int x = this.field_345 + buttons[i * 2];
            int y = this.field_346 + buttons[i * 2 + 1];
            int radius = buttons[4];
            g.setColor(0x4E2E12);
            // A disc one pixel wider in the dark colour is drawn first as an outline.
            g.fillArc(x - radius - 1, y - radius - 1, 2 * radius + 3, 2 * radius + 3, 0, 360);
            g.setColor(0xE8742A);
            g.fillArc(x - radius, y - radius, 2 * radius + 1, 2 * radius + 1, 0, 360);
            g.setColor(0xFFF3D6);
            g.fillRect(x - 5, y - 1, 11, 3);
            // The second button also gets a vertical bar, turning its minus into a plus.
            if (i == 1) {
                g.fillRect(x - 1, y - 5, 3, 11);
            }
        }
    }

    private void onlineChiefPrompt() {
        if (!Lockstep.active || Lockstep.spectator || !Lockstep.ingame) {
            return;
        }
        if (this.field_344 != 1) {
            return;
        }
        // Side 1 reads entry 1; every other side reads entry 0.
        boolean mine = this.chiefPending[Lockstep.localSide == 1 ? 1 : 0];
        if (!mine) {
            this.field_531 = false;
            return;
        }
        if (this.field_531 || Lockstep.tick < this.chiefPickHold) {
            return;
        }
        // Takes the first id from 1 to 50 whose 1919 entry is positive and whose 1414 entry is at
        // least 12.
        for (int unit = 1; unit <= 50; ++unit) {
            if (this.field_410[1919 + unit] > 0 && this.field_410[1414 + unit] >= 12) {
                // The flag is raised before the call because method_271 lets action 18 through
                // even while field_531 is set. This stops the loop from firing again on later
                // ticks.
                this.field_531 = true;
                this.method_271((byte)18, (byte)unit, (byte)unit);
                return;
            }
        }
    }

    private void onlineChiefPicked() {
        if (Lockstep.active) {
            // Holds back the next prompt for delayTurns + 3 turns. With 2 delay turns of 5 ticks,
            // the hold is 25 ticks.
            this.chiefPickHold = Lockstep.tick + (Lockstep.delayTurns + 3) * Lockstep.turnTicks;
        }
    }

    // selects an icon and scrolls it into view
    final boolean touchPickIcon(int slot) {
        if (slot < 0 || slot >= this.field_542) {
            return false;
        }
        this.field_543 = (byte)slot;
        // Keeps the selection inside the field_546-wide window starting at field_547. With a
        // window of 4 starting at 0, picking slot 6 moves the start to 3.
        if (slot < this.field_547) {
            this.field_547 = slot;
        } else if (slot >= this.field_547 + this.field_546) {
            this.field_547 = slot - this.field_546 + 1;
        }
        this.field_558 = false;
        this.method_292();
        return true;
    }

    final void touchPrimeVillagerPick() {
        if (this.field_488) {
            this.field_320 = this.field_321;
        } else {
            this.field_558 = true;
        }
    }

    final boolean iconIsVillager(int slot) {
        return slot >= 0 && slot < this.field_554.length && this.field_554[slot] < 0;
    }

    // presses a key and keeps it held until touchUnhold
    final void touchHold(int keyCode) {
        // Releases any earlier hold first, so at most one key is held.
        this.touchUnhold();
        this.keyPressedNow(keyCode);
        this.touchHeld = keyCode;
    }

    // ends the touch hold (no-op if nothing is held)
    final void touchUnhold() {
        // Integer.MIN_VALUE marks that nothing is held.
        if (this.touchHeld == Integer.MIN_VALUE) {
            return;
        }
        int code = this.touchHeld;
        this.touchHeld = Integer.MIN_VALUE;
        this.keyReleasedNow(code);
    }

    private void idleWait(long waitMs) {
        // Without smooth touch the whole wait is a single sleep.
        if (!TouchInput.smooth) {
            tribes.sleep((int)waitMs);
            return;
        }
        long deadline = method_364() + waitMs;
        // Ends early once field_273 is cleared. Outside live touch it sleeps in slices of at most
        // 20 ms, so this check runs often.
        while (this.field_273) {
            long now = method_364();
            long remaining = deadline - now;
            if (remaining <= 0L) {
                return;
            }
            if (TouchInput.live() && this.field_344 == 1 && this.field_435 == 28) {
                this.drainPointerQueue();
                TouchInput.keyPan(this);
                // Redraws at most once per 15 ms, and only when TouchInput asked for a redraw.
                if (TouchInput.redraw && now - this.lastLiveDraw >= 15L) {
                    this.lastLiveDraw = now;
                    TouchInput.redraw = false;
                    try {
                        this.onlineDrawList();
                        this.method_209();
                        this.method_208();
                        // Waits up to 100 ms for field_447 to clear or field_579 to be set,
                        // yielding rather than sleeping.
                        long capDeadline = method_364() + 100L;
                        while (this.field_447 && !this.field_579 && method_364() < capDeadline) {
                            Thread.yield();
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // Sleeps until 16 ms after the last draw, capped by the time left and never below
                // 1 ms. Drawn 5 ms ago with 40 ms left, it sleeps 11 ms; once past 16 ms it sleeps
                // 1 ms.
                long sliceMs = Math.min(remaining, 16L - (method_364() - this.lastLiveDraw));
                tribes.sleep((int)Math.max(1L, sliceMs));
                continue;
            }
            tribes.sleep((int)Math.min(remaining, 20L));
        }
    }

    // presses one queued key per step and releases it on the next
    private void stepTouchKeys() {
        // A key pressed by the previous step is released before anything else. Each queued key
        // therefore takes two steps, and its press and release never fall in the same step.
        if (this.touchKeyDown != Integer.MIN_VALUE) {
            this.keyReleasedNow(this.touchKeyDown);
            this.touchKeyDown = Integer.MIN_VALUE;
            return;
        }
        if (this.touchKeyHead != this.touchKeyTail) {
            int keyCode = this.touchKeys[this.touchKeyHead];
            this.touchKeyHead = (this.touchKeyHead + 1) % this.touchKeys.length;
            this.keyPressedNow(keyCode);
            this.touchKeyDown = keyCode;
        }
    }

    // queues a pointer event from another source
    public final void pointerFrom(int from, int type, int evtX, int evtY) {
        this.queuePointer(type + from * 4, evtX, evtY);
    }

    protected final void pointerPressed(int evtX, int evtY) {
        this.queuePointer(TouchInput.PRESS, evtX, evtY);
    }

    protected final void pointerDragged(int evtX, int evtY) {
        this.queuePointer(TouchInput.DRAG, evtX, evtY);
    }

    protected final void pointerReleased(int evtX, int evtY) {
        this.queuePointer(TouchInput.RELEASE, evtX, evtY);
    }

    public final void wheelScroll(int evtX, int evtY) {
        this.queuePointer(TouchInput.SCROLL, evtX, evtY);
    }

    protected final void keyPressed(int keyCode) {
        // With Lockstep active, keys are queued and handled only when drainKeys runs.
        if (Lockstep.active) {
            // while the overlay blocks input, only the soft keys pass
            if (NetOverlay.blocksInput()
                    && keyCode != field_267 && keyCode != -field_267
                    && keyCode != field_268 && keyCode != -field_268
                    && keyCode != 117 && keyCode != 106
                    && keyCode != -6 && keyCode != -7) {
                return;
            }
            this.queueKey(keyCode, true);
            return;
        }
        this.keyPressedNow(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (Lockstep.active) {
            this.queueKey(keyCode, false);
            return;
        }
        this.keyReleasedNow(keyCode);
    }

    private void keyPressedNow(int keyCode) {
        if (V2Runtime.method_1(this.field_339, this.field_344, this.field_435, keyCode)) {
            return;
        }
        // Normalized only after V2Runtime.method_1, which sees the raw code.
        int normalized = v9Release_key(keyCode);
        if (this.field_317 || this.field_318) {
            return;
        }
        // This is set before the method_272 check, so even a key that check rejects blocks further
        // presses until field_318 is cleared.
        this.field_318 = true;
        if (!method_272(normalized)) {
            return;
        }
        this.field_313 = 0;
        if (normalized == field_267 || normalized == -field_267 || normalized == 117) {
            // left soft key
            field_311 = true;
            return;
        }
        if (normalized == field_268 || normalized == -field_268 || normalized == 106) {
            // right soft key
            field_312 = true;
            return;
        }
        // Runs before the switch, so method_370 also sees the keys that return early below.
        if (this.field_269 && this.field_444) {
            this.method_370(normalized);
        }
        switch (normalized) {
            case 114: {
                this.field_310 = 1;
                this.field_371 = true;
                return;
            }
            case 118: {
                this.field_310 = 7;
                this.field_371 = true;
                return;
            }
            case 110: {
                this.field_310 = 9;
                this.field_371 = true;
                return;
            }
            case 109: {
                this.field_310 = 0;
                return;
            }
            case 121:
            case KEY_NUM3: {
                this.field_310 = 3;
                this.field_371 = true;
                return;
            }
        }
        try {
            // getGameAction throws for codes with no mapping. The value 666 matches none of the
            // game-action branches below.
            this.field_302 = this.getGameAction(normalized);
        }
        catch (Exception e) {
            // key without a game-action mapping
            this.field_302 = 666;
        }
        if (normalized == 103) {
            this.field_307 = true;
            this.field_361 = true;
            ++this.field_314;
            if (!this.field_362) {
                this.field_363 = 0;
            }
            return;
        }
        if (normalized == 116) {
            this.field_303 = true;
            return;
        }
        if (normalized == 98) {
            this.field_304 = true;
            return;
        }
        if (normalized == 102) {
            this.field_305 = true;
            return;
        }
        if (normalized == 104) {
            this.field_306 = true;
            return;
        }
        if (this.field_302 == FIRE || normalized == 103) {
            this.field_307 = true;
            this.field_361 = true;
            ++this.field_314;
            if (!this.field_362) {
                this.field_363 = 0;
            }
            return;
        }
        if (this.field_302 == UP || normalized == 116) {
            this.field_303 = true;
            return;
        }
        if (this.field_302 == DOWN || normalized == 98) {
            this.field_304 = true;
            return;
        }
        if (this.field_302 == LEFT || normalized == 102) {
            this.field_305 = true;
            return;
        }
        if (this.field_302 == RIGHT || normalized == 104) {
            this.field_306 = true;
        }
    }

	private void keyReleasedNow(int keyCode) {
		if (!V5Fix.release(keyCode) && !V2Runtime.blocking(this.field_339, this.field_344, this.field_435)) {
			int key = v9Release_key(keyCode);
			if (!this.field_317 && method_272(key)) {
				this.field_313 = 0;
				switch (key) {
				case KEY_NUM3:
				case 121:
					this.field_371 = false;
					return;
				case 109:
					return;
				case 110:
					this.field_371 = false;
					return;
				case 114:
					this.field_371 = false;
					return;
				case 118:
					this.field_371 = false;
					break;
				default:
					try {
						// getGameAction throws for a key code that maps to no key; 666 then
						// matches no game action, so only the raw key code can decide below.
						this.field_302 = this.getGameAction(key);
					} catch (Exception e) {
						this.field_302 = 666;
					}
					// Releasing key 103 or FIRE (game action 8) ends field_361 and, unless
					// field_363 is already 4, queues field_370, which method_273 handles on its
					// next pass.
					if (key == 103 || this.field_302 == FIRE) {
						this.field_361 = false;
						if (this.field_363 < 4) {
							this.field_370 = true;
						}
					}
					// While field_318 is set, a release only raises field_319 and leaves all four
					// direction flags as they were.
					if (this.field_318) {
						this.field_319 = true;
						return;
					}
					if (key == 116) {
						this.field_303 = false;
						return;
					}
					if (key == 98) {
						this.field_304 = false;
						return;
					}
					if (key == 102) {
						this.field_305 = false;
						return;
					}
					if (key == 104) {
						this.field_306 = false;
						return;
					}
					// Game action fallback: UP (1), DOWN (6), LEFT (2) and RIGHT (5) clear the
					// same flags as the raw keys 116, 98, 102 and 104.
					if (key != 116 && this.field_302 != UP) {
						if (key != 98 && this.field_302 != DOWN) {
							if (key != 102 && this.field_302 != LEFT) {
								if (key == 104 || this.field_302 == RIGHT) {
									this.field_306 = false;
								}
								return;
							}
							this.field_305 = false;
							return;
						}
						this.field_304 = false;
						return;
					}
					this.field_303 = false;
					return;
				}
			}
		}
	}

	// -10、100、107 键不处理释放
	private static boolean method_272(int keyCode) {
		return keyCode != -10 && keyCode != 100 && keyCode != 107;
	}

	/**
	 * One update pass. Pending requests from method_274 run before the queued FIRE action, and
	 * cursor movement runs last.
	 */
	private void method_273() {
		this.method_274();
		if (this.field_362 && this.field_307) {
			this.field_307 = false;
			this.method_318();
		} else if (this.field_361 && this.field_349 != 3) {
			this.field_307 = false;
			this.method_317();
		} else {
			this.field_364 = 0;
		}
		if (this.field_372 >= 4 && this.field_349 == 1) {
			this.method_319();
		} else if (this.field_372 > 0 && this.field_372 < 4 && !this.field_371) {
			this.method_320();
		}
		// Consumed once: the flag is cleared and field_363 set to 4, so further releases cannot
		// queue it again.
		if (this.field_370) {
			this.field_370 = false;
			this.field_363 = 4;
			this.field_307 = false;
			// Map cells are indexed by absolute row, then column: scroll offset plus cursor offset
			// within the view.
			byte cell = this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351];
			if (this.field_349 == 1 && this.field_445 >= 51
					&& this.field_445 <= 100) {
				// field_410 holds per-id tables at fixed offsets: x at 0+id, y at 101+id.
				// Subtracting the scroll offset puts the cursor on that id's square.
				this.field_351 = (byte) (this.field_410[0 + this.field_445] - this.field_378);
				this.field_353 = (byte) (this.field_410[101 + this.field_445] - this.field_380);
				this.method_277(this.field_445);
			} else if (this.field_349 == 1 && method_326(cell) != 0) {
				this.method_277(cell);
			} else if (this.field_349 == 3) {
				this.method_275();
			} else if (method_326(cell) == 0) {
				this.method_276(cell);
			} else if (this.field_349 == 0 && method_334(cell) == 0) {
				this.method_281((byte) (-cell));
			} else if (method_326(this.field_445) == 0) {
				this.method_276(this.field_445);
				this.field_351 = (byte) (this.field_410[0 + this.field_445] - this.field_378);
				this.field_353 = (byte) (this.field_410[101 + this.field_445] - this.field_380);
			}
			this.field_482 = true;
			this.field_276 = 0;
		}
		this.method_325();
		// A move is made only when no scroll step is pending in field_451 or field_452, so each
		// scroll waits until both are zero again.
		if (this.field_451 == 0 && this.field_452 == 0 && !this.field_450) {
			this.method_282();
		}
	}

	private void method_274() {
		// Both static requests are cleared before they are acted on, so each one runs only once.
		if (field_311) {
			field_311 = false;
			if (this.field_349 != 3) {
				this.method_349(true, false, false, false, true, false, false, false, false);
				this.field_349 = 2;
				this.method_283();
			}
		} else if (field_312) {
			field_312 = false;
			if (this.field_349 != 3) {
				if (this.field_349 != 1 && this.field_367 == -1) {
					this.field_344 = 0;
					this.field_435 = (byte) (this.field_339 < 7 ? (this.field_342 > -1 ? 10 : 11)
							: (this.field_575 ? 10 : 11));
					this.field_436 = 28;
					this.field_438 = 0;
					this.field_514 = true;
					this.field_576 = false;
					// Cursor and scroll offsets are saved into the 352/354/379/381 fields so that
					// they can be put back later.
					this.field_352 = this.field_351;
					this.field_354 = this.field_353;
					this.field_379 = this.field_378;
					this.field_381 = this.field_380;
					return;
				}
				this.field_309 = true;
				return;
			}
			this.field_325 = 0;
			this.method_294(-1);
		}
		if (this.field_310 == 1) {
			this.field_310 = -1;
			if (this.field_567 == 1) {
				this.field_567 = 0;
				this.field_351 = this.field_355;
				// The scroll offset is chosen so that the absolute column equals field_565[0][0]
				// while the cursor sits at field_355.
				this.field_378 = (byte) (this.field_565[0][0] - this.field_351);
				this.field_353 = this.field_356;
				this.field_380 = (byte) (this.field_565[1][0] - this.field_353);
				this.method_324();
				this.field_448 = true;
			}
		} else if (this.field_310 == 3) {
			this.field_310 = -1;
			if (this.field_339 == 3) {
				this.method_271((byte) 20, (byte) 1, (byte) 0);
			} else {
				this.field_344 = 0;
				this.field_435 = 19;
				this.field_514 = true;
				this.field_329 = -1;
				this.field_541 = true;
				this.field_540 = true;
				this.field_283 = true;
				this.field_352 = this.field_351;
				this.field_354 = this.field_353;
				this.field_379 = this.field_378;
				this.field_381 = this.field_380;
				this.method_250();
				this.method_205();
			}
		}
	}

	private void method_275() {
		if (this.field_328) {
			if (this.field_325 == 100) {
				if (this.field_536) {
					this.field_535 = this.field_536;
					this.field_534 = false;
					this.field_533 = false;
					this.field_271.startRally();
				} else if (this.field_534) {
					this.field_533 = this.field_534;
					this.field_271.startRally();
				}
				this.field_538[0] = (byte) (this.field_378 + this.field_351);
				this.field_538[1] = (byte) (this.field_380 + this.field_353);
				this.method_294(-1);
				return;
			}
			if (this.field_325 < 0) {
				this.field_410[3131 + this.field_324] = this.field_410[8383 + this.field_323];
				this.field_410[3232 + this.field_324] = this.field_410[8444 + this.field_323];
				// A negative field_325 is stored as 44 plus its magnitude minus 1; for example, -1
				// gives 44 and -3 gives 46.
				this.field_410[2828 + this.field_324] = (byte) (44 + -this.field_325 - 1);
				this.field_410[6161 + this.field_324] = 3;
				return;
			}
			if (this.field_325 <= 3) {
				this.field_335 = 0;
				// Finds the first free slot, where the id is 0. If none of the first 29 is free,
				// slot 29 is used, so each row needs at least 30 entries.
				while (this.field_335 < 29 && this.field_421[0][0][this.field_335] != 0) {
					this.field_335++;
				}
				this.field_421[0][1][this.field_335] = (byte) this.field_325;
				if (this.field_421[0][1][this.field_335] == 3) {
					this.field_421[0][0][this.field_335] = (byte) this.field_323;
					this.field_421[0][2][this.field_335] = (byte) (this.field_378 + this.field_351);
					this.field_421[0][3][this.field_335] = (byte) (this.field_380 + this.field_353);
					this.method_294(-1);
					return;
				}
				if (method_326(this.field_324) == 0) {
					this.field_421[0][0][this.field_335] = (byte) this.field_323;
					this.field_421[0][2][this.field_335] = (byte) this.field_324;
					return;
				}
			} else if (this.method_345(this.field_378 + this.field_326, this.field_380 + this.field_327)
					&& this.method_335((byte) 0, this.field_325, this.field_378 + this.field_326,
							this.field_380 + this.field_327, 1, false, -1) > 0) {
				this.method_294(-1);
				this.field_349 = 2;
			}
		}
	}

	private void method_276(byte selected) {
		if (this.field_314 > 1) {
			this.field_314 = 0;
			this.field_357 = this.field_378 - 1;
			this.field_358 = this.field_380 - 1;
			this.field_359 = this.field_403;
			this.field_360 = this.field_404;
			this.field_362 = true;
			this.field_361 = true;
			this.method_318();
			this.method_348(true, true, false, false);
			this.field_321 = 0;
			this.field_320 = 0;
		} else if (this.field_410[1919 + selected] > 0) {
			this.method_348(false, true, false, true);
			this.field_349 = 1;
			this.field_321 = selected;
			this.field_320 = selected;
			this.field_367 = -1;
		}
	}

	private void method_277(byte cell) {
		// A group is a row of 50 entries in field_369. Entries of 0 or less are skipped, not
		// treated as the end.
		if (this.field_367 != -1) {
			for (int i = 0; i < 50; ++i) {
				if (this.field_369[this.field_367][i] > 0) {
					this.method_278(this.field_369[this.field_367][i], cell);
				}
			}
		} else {
			this.method_278(this.field_320, cell);
		}
		this.field_314 = 0;
	}

	private void method_278(byte unit, byte cell) {
		if (this.field_410[505 + unit] < 10 && !this.field_535
				&& (!this.field_533 || (this.field_410[7979 + unit] & 64) == 0)) {
			this.field_271.showEmote((byte) 12, unit, 0);
		} else if (method_334(cell) == 0 && this.field_410[8749 + -cell] == 6) {
			this.method_348(true, false, true, false);
			this.field_323 = -cell;
			this.field_349 = 2;
			this.method_283();
		} else {
			if (this.field_314 <= 1
					&& (this.field_410[3131 + unit] != this.field_351 + this.field_378
							|| this.field_410[3232 + unit] != this.field_353 + this.field_380)) {
				if (this.field_410[7777 + unit] > 0) {
					// Keeps the high nibble of the 1111 entry and adds a table value picked by the
					// low bit of the 606 entry and by the 1010 entry minus 5.
					this.field_410[1111 + unit] = (byte) ((this.field_410[1111 + unit] & 240)
							+ this.field_292[this.field_293[133 + (this.field_410[606 + unit] & 1) * 2]
									+ this.field_292[this.field_293[133 + (this.field_410[606 + unit] & 1) * 2 + 1]
											+ this.field_410[1010 + unit] - 5] + (this.field_410[1111 + unit] & 15)]);
					this.field_410[7777 + unit] = 0;
				}
			} else {
				this.field_322 = true;
				// 7777 is set to 3 before checkRun, which may change it. The nibble update is
				// applied only if the value is still positive afterwards.
				if (this.field_410[7777 + unit] == 0) {
					this.field_410[7777 + unit] = 3;
					this.field_271.checkRun(unit);
					if (this.field_410[7777 + unit] > 0) {
						this.field_410[1111 + unit] = (byte) ((this.field_410[1111 + unit] & 240)
								+ this.field_292[this.field_293[129 + (this.field_410[606 + unit] & 1) * 2]
										+ this.field_292[this.field_293[129 + (this.field_410[606 + unit] & 1) * 2 + 1]
												+ this.field_410[1010 + unit] - 5]
										+ (this.field_410[1111 + unit] & 15)]);
					}
				}
			}
			this.field_410[3131 + unit] = (byte) (this.field_351 + this.field_378);
			this.field_410[3232 + unit] = (byte) (this.field_353 + this.field_380);
			// Masking with 223 clears only bit 5 (value 32) and keeps the other bits.
			this.field_410[7979 + unit] = (byte) (this.field_410[7979 + unit] & 223);
			this.field_410[6161 + unit] = 2;
			this.field_410[4747 + unit] = cell;
			this.field_479 = (byte) (this.field_351 + this.field_378);
			this.field_480 = (byte) (this.field_353 + this.field_380);
			// field_478 is 1 or 2. It is 2 only when the cell passes one of the three tests and
			// method_346 returns 0 for the square.
			this.field_478 = (byte) (method_326(cell) != 1 && method_334(cell) != 1
					&& !method_341(cell)
					|| this.method_346(this.field_351 + this.field_378, this.field_353 + this.field_380) != 0 ? 1 : 2);
		}
	}

	final void method_279(int unitId) {
		// Owner slots come in blocks of 30 per 50 ids. For example, unitId 57 gives (56 / 50) * 30
		// + 1 = 31, so owners 31 to 60 are searched.
		for (int owner = (unitId - 1) / 50 * 30 + 1; owner <= (unitId - 1) / 50 * 30 + 30; ++owner) {
			// Stops at the first owner holding this id. Later owners are not checked for the 9237
			// reference.
			if (this.field_410[8810 + owner] == unitId
					&& (this.field_410[8749 + owner] != 2 || this.field_410[8627 + owner] != 0)) {
				this.method_280(owner, false);
				this.field_410[8810 + owner] = 0;
				this.field_410[9298 + owner] = 0;
				return;
			}
			if ((this.field_410[8627 + owner] == 2 || this.field_410[8627 + owner] == 1)
					&& this.field_410[9237 + owner] == unitId) {
				this.field_410[9237 + owner] = 0;
			}
		}
	}

	final void method_280(int owner, boolean all) {
		// Walks a linked list: the head is at 8993+owner, the next link at 4545+link, and the list
		// ends at 0 or a negative value.
		for (byte linked = this.field_410[8993 + owner]; linked > 0; linked = this.field_410[4545 + linked]) {
			if ((this.field_410[4646 + linked] != 0 || all) && (this.field_410[8749 + owner] != 11 || this.field_410[8627 + owner] != 0
					|| this.field_292[this.field_293[18] + this.field_410[6565 + linked]] == 0) && this.field_410[2929 + linked] != -108
					&& this.field_410[2929 + linked] != this.field_292[this.field_293[173]
							+ this.field_292[this.field_293[174] + this.field_410[8749 + owner]] + this.field_410[4646 + linked]]
					&& this.field_410[2929 + linked] != this.field_292[this.field_293[176]
							+ this.field_292[this.field_293[177] + this.field_410[8749 + owner]] + this.field_410[4646 + linked]]) {
				this.method_338(linked, owner, false, false);
			}
		}
	}

	private void method_281(byte building) {
		if (this.field_410[8749 + building] == 3 && this.field_410[8932 + building] == 0) {
			this.field_543 = 0;
			this.field_554[0] = 0;
			this.method_294(4);
		} else {
			this.method_348(true, false, true, false);
			this.field_323 = building;
			this.field_349 = 2;
			this.field_320 = 0;
			this.method_283();
		}
	}

	private void method_282() {
		if (!this.field_449) {
			if (this.field_305) {
				if (this.field_351 > this.field_355) {
					--this.field_351;
				} else if (this.field_378 > 0) {
					--this.field_378;
					this.field_451 = -1;
				} else if (this.field_351 > 0) {
					--this.field_351;
				}
			} else if (this.field_306) {
				if (this.field_351 < this.field_355) {
					++this.field_351;
				} else if (this.field_378 < this.field_399 - this.field_403) {
					++this.field_378;
					this.field_451 = 1;
				} else if (this.field_378 + this.field_351 < this.field_399 - 1 - 0) {
					++this.field_351;
				}
			} else if (this.field_303) {
				if (this.field_353 > this.field_356) {
					--this.field_353;
				} else if (this.field_380 > 0 && !this.field_484[4] || this.field_380 > 1 && this.field_484[4]) {
					--this.field_380;
					this.field_452 = -1;
				} else if (this.field_353 > 0) {
					--this.field_353;
				}
			} else if (this.field_304) {
				if (this.field_353 < this.field_356) {
					++this.field_353;
				} else if (this.field_380 < this.field_400 - this.field_404 - 1 - (this.field_561 >> 5)) {
					++this.field_380;
					this.field_452 = 1;
				} else if (this.field_380 + this.field_353 < this.field_400 - 2 - 0 - (this.field_561 >> 5)) {
					++this.field_353;
				}
			}
		}
	}

	/**
	 * Builds the menu in field_554, with field_542 as its count; with none of the mode flags 2, 5
	 * and 6 set, method_291 closes it instead. Any exception ends the build quietly, leaving
	 * whatever was filled.
	 */
	private void method_283() {
		try {
			this.field_542 = 0;
			for (byte k = 0; k < this.field_554.length; ++k) {
				this.field_554[k] = 0;
			}

			// Default cap of 99 for method_284; only the type 0 branch there lowers it to 9.
			this.field_550 = 99;
			if (this.field_484[2]) {
				this.method_284();
				this.method_285();
				this.method_286();
			} else if (!this.field_484[5]) {
				if (!this.field_484[6]) {
					this.method_291();
					return;
				}
				// Fixed menus take their entries from the table at 137: 11 entries when field_339
				// > 1, otherwise 3 or 6 depending on field_519.
				int entryCount = this.field_339 > 1 ? 11 : (this.field_519 < 18 ? 3 : 6);
				for (byte k = 0; k < entryCount; ++k) {
					this.field_554[k] = this.field_292[this.field_293[137] + k];
					++this.field_542;
				}
			} else {
				this.method_287();
			}
			if (this.field_539) {
				// When the previous position is kept, field_543 and field_547 are stepped back
				// until the visible window fits the new entry count.
				while (this.field_547 + this.field_546 > this.field_542 && this.field_543 != 0) {
					if (this.field_547 > 0) {
						--this.field_547;
					}
					--this.field_543;
				}
			} else {
				this.field_543 = 0;
				this.field_547 = 0;
				this.field_321 = 0;
			}
			this.field_485[this.field_483] = true;
			// Visible rows are min(field_544, entry count). For example, with 5 rows of height 20
			// on a 320 pixel screen, the top is (320 - 100 + 9) / 2 = 114.
			this.field_546 = field_544;
			if (this.field_542 < this.field_546) {
				this.field_546 = this.field_542;
			}
			this.field_549 = field_545 * this.field_546;
			this.field_548 = (V4Screen.pick(320, 240) - this.field_549 + 9) / 2;
			this.method_292();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void method_284() {
		if (this.field_410[8749 + this.field_323] == 0) {
			this.field_551 = 0;
			// A row whose column 11 equals field_323 must exist in field_419[0]; the search has no
			// bound.
			while (this.field_419[0][this.field_551][11] != this.field_323) {
				++this.field_551;
			}

			this.field_552 = -1;
			int i = this.field_410[9115 + this.field_323] - 1;
			// Two consecutive entries of the table at 144 give the start and end (exclusive) of
			// this id's range in the table at 143.
			for (byte val = this.field_292[this.field_293[144] + i]; val < this.field_292[this.field_293[144] + i
					+ 1]; ++val) {
				// field_552 records the position, counted from the range start, of the first entry
				// whose value is 6 or more.
				if (0 + this.field_292[this.field_293[143] + val] >= 6 && this.field_552 == -1) {
					this.field_552 = (byte) (val - this.field_292[this.field_293[144] + i]);
				}
				this.field_554[this.field_542] = this.field_292[this.field_293[143] + val];
				this.field_555[val - this.field_292[this.field_293[144] + i]] = this.field_419[0][this.field_551][this.field_292[this.field_293[143]
						+ val]];
				++this.field_542;
			}
			this.field_550 = 9;
			return;
		}
		if (this.field_410[8749 + this.field_323] == 6) {
			if (this.field_320 > 0) {
				if (this.field_410[3636 + this.field_320] > 0) {
					this.field_554[this.field_542] = 29;
					++this.field_542;
				}
			} else if (this.field_367 != -1) {
				for (byte i = 0; this.field_369[this.field_367][i] != 0; ++i) {
					if (this.field_410[3636 + this.field_369[this.field_367][i]] > 0) {
						this.field_554[this.field_542] = 29;
						++this.field_542;
						break;
					}
				}
			}
			// The value is a fifth of field_409[0][3], capped by field_550. For example, 47 gives
			// 9.
			this.field_409[0][6] = (short) (this.field_409[0][3] / 5);
			if (this.field_409[0][6] > this.field_550) {
				this.field_409[0][6] = (short) this.field_550;
			}
			for (byte k = 0; k < 6; ++k) {
				if (this.field_409[0][5 + k] > 0) {
					this.field_554[this.field_542] = k;
					this.field_555[this.field_542] = (byte) this.field_409[0][5 + k];
					++this.field_542;
				}
			}
			return;
		}
		if (this.field_410[8749 + this.field_323] == 8) {
			// Two entries are added per level, starting at code 19; level 2 gives 19, 20, 21 and
			// 22.
			for (byte k = 0; k < this.field_410[9115 + this.field_323] * 2; ++k) {
				this.field_554[this.field_542] = (byte) (19 + k);
				++this.field_542;
			}
			return;
		}
	}

	private void method_285() {
		for (byte k = 0; k < 8; ++k) {
			this.field_489[k] = 0;
		}
		int shift = 0;
		int count = 0;
		if (this.field_410[8810 + this.field_323] > 0 && (this.field_410[8749 + this.field_323] != 2 || this.field_410[8627
				+ this.field_323] != 0)) {
			// Slot 0 is reserved for the id at 8810+owner. The other ids are placed by their 4646
			// value, shifted by one when slot 0 is taken.
			this.field_489[0] = this.field_410[8810 + this.field_323];
			shift = 1;
			++count;
		}
		for (byte unit = this.field_410[8993 + this.field_323]; unit > 0; unit = this.field_410[4545 + unit]) {
			if (this.field_410[1313 + unit] <= 0
					|| this.field_410[8810 + this.field_323] == unit
					&& (this.field_410[8749 + this.field_323] != 2 || this.field_410[8627 + this.field_323] != 0)) {
				continue;
			}
			this.field_489[shift + this.field_410[4646 + unit]] = unit;
			++count;
		}
		byte slot = 0;
		// Compacts the eight slots in order, skipping empty ones. Ids are stored negated, while
		// the command codes added to field_554 are zero or positive.
		for (byte k = 0; k < count; ++k) {
			while (this.field_489[slot] == 0) {
				++slot;
			}
			this.field_554[this.field_542] = (byte) (-this.field_489[slot]);
			++this.field_542;
			++slot;
		}
	}

	private void method_286() {
		if (this.field_410[8627 + this.field_323] == 2) {
			this.field_554[this.field_542] = 28;
			++this.field_542;
		} else if (this.field_410[8627 + this.field_323] != 1
				&& this.field_410[8749 + this.field_323] < 12
				&& this.field_410[9115 + this.field_323] < this.field_414[this.field_410[8749 + this.field_323]]) {
			this.field_554[this.field_542] = 16;
			++this.field_542;
		}
		if (this.field_410[8627 + this.field_323] == 1) {
			this.field_554[this.field_542] = 27;
			++this.field_542;
		} else if (this.field_410[8505 + this.field_323] < this.field_410[8566 + this.field_323]
				&& this.field_410[8749 + this.field_323] < 12) {
			this.field_554[this.field_542] = 26;
			++this.field_542;
		}
		this.field_554[this.field_542] = 17;
		++this.field_542;
	}

	private void method_287() {
		if (this.field_488) {
			// Ids with a 1414 value of 12 or more are listed first; the rest follow only when
			// field_531 is false.
			for (this.field_464 = 1; this.field_464 <= 50; ++this.field_464) {
				if (this.field_410[1919 + this.field_464] > 0 && this.field_410[1414 + this.field_464] >= 12) {
					this.field_554[this.field_542] = (byte) (-this.field_464);
					++this.field_542;
				}
			}
			if (!this.field_531) {
				for (this.field_464 = 1; this.field_464 <= 50; ++this.field_464) {
					if (this.field_410[1919 + this.field_464] > 0 && this.field_410[1414 + this.field_464] < 12) {
						this.field_554[this.field_542] = (byte) (-this.field_464);
						++this.field_542;
					}
				}
			}
			this.method_349(false, false, false, true, true, false, false, false, false);
		} else {
			if (this.field_339 != 3) {
				this.field_554[this.field_542] = 10;
				++this.field_542;
			}
			this.field_554[this.field_542] = (byte) (this.field_535 ? 15 : 12);
			++this.field_542;
			if (!this.field_535) {
				this.field_554[this.field_542] = (byte) (this.field_533 ? 14 : 11);
				++this.field_542;
			}
			this.field_554[this.field_542] = 13;
			++this.field_542;
			this.field_554[this.field_542] = (byte) (this.field_537 + 23);
			++this.field_542;
		}
	}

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
                        field_271.makeChief(field_320);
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
                field_271.endRally();
                field_539 = true;
            } else if (field_554[field_543] == 12) {
                field_536 = true;
                method_294(2);
                field_325 = 100;
                method_323();
            } else if (field_554[field_543] == 15) {
                field_535 = false;
                field_536 = false;
                field_271.endRally();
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
            // Ids 16 and 26 only. isUpgrade is true just for 16.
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
            int orderMode = 3;
            if (field_554[field_543] == 29) {
                orderMode = 2;
            }
            if (field_320 > 0) {
                field_410[3131 + field_320] = (byte) (field_351 + field_378);
                field_410[3232 + field_320] = (byte) (field_353 + field_380);
                // Stores 44 + id, so id 0 stores 44 and id 29 stores 73.
                field_410[2828 + field_320] = (byte) (44 + field_554[field_543]);
                field_410[6161 + field_320] = (byte) orderMode;
                method_348(false, true, false, true);
                field_349 = 1;
            } else if (field_367 != -1) {
                // The group row must contain a non-positive terminator, or the loop runs past the
                // row's end.
                for (int j = 0; field_369[field_367][j] > 0; j++) {
                    field_410[3131 + field_369[field_367][j]] = (byte) (field_351 + field_378);
                    field_410[3232 + field_369[field_367][j]] = (byte) (field_353 + field_380);
                    field_410[2828 + field_369[field_367][j]] = (byte) (44 + field_554[field_543]);
                    field_410[6161 + field_369[field_367][j]] = (byte) orderMode;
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
                field_485[7] = true;
                field_484[7] = true;
            }
        } else {
            field_485[8] = true;
            field_484[8] = true;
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

    private void method_294(int note) {
        field_434 = note;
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

    final void method_295(int building) {
        if (field_349 == 2 && building == field_323) {
            field_539 = true;
        }
    }

    final void method_296(int building, boolean isUpgrade) {
        field_271.resetUpgrade((byte) building);
        // Walks a list starting at field_410[8993+building] and linked through field_410[4545+next].
        // It stops at a non-positive link, and a cycle would never end.
        for (byte next = field_410[8993 + building]; next > 0; next = field_410[4545 + next]) {
            method_338(next, building, false, false);
        }
        // 1 for isUpgrade, otherwise 2.
        field_410[8627 + building] = (byte) (isUpgrade ? 1 : 2);
        if (isUpgrade) {
            // Uses row 7 + field_410[9115+building], one row past the one method_289 reads for id 27.
            field_410[8566 + building] = field_292[field_293[138]
                    + (7 + field_410[9115 + building]) * 26
                    + field_410[8749 + building]];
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
            field_272.loadPart(0);
            field_272.loadPart(1);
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
            field_272.loadBlock(70);
        } else if (event == 3) {
            method_312();
            field_292[field_293[153] + 116 + field_435] = 2;
            field_334 = 0;
            field_272.loadBlock(74);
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
                field_271.param = field_524;
                field_271.extraDistance = 0;
                if (field_271.findBuilding(field_532 == 14 ? 4 : 2)) {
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
            field_272.loadBlock(70 + field_334);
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

  private void method_304() {
    if (this.field_329 == 68) {
      this.method_201();
    } else if (this.field_329 == 65) {
      SideView.toReal(this);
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
        this.field_300.applySetting(this.field_296);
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
    this.field_272.loadBlock(75);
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
    for (int i = 0; i < 5; ++i) {
      list = i < 4 ? this.field_292[this.field_293[125] + i] : (byte) 4;
      if (list != -1) {
        for (int slot = 0; slot < 50; ++slot) {
          // The search returns at the first match, so each id is expected to sit in one list only.
          // Later entries shift left and the last slot becomes 0.
          if (this.field_369[list][slot] == id) {
            while (slot < 50) {
              this.field_369[list][slot] = slot < 49 ? this.field_369[list][slot + 1] : (byte) 0;
              ++slot;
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

    int bonus = (variant & 0x20) != 0 ? 3 : 0;
    int firstPick = this.method_363(255, 3);
    int secondPick = this.method_363(255, 3);

    this.field_410[6969 + u] = (byte) (firstPick == 0 ? 2 + this.method_363(255, 2 + bonus) : 1);
    this.field_410[7070 + u] = (byte) (firstPick == 1 ? 2 + this.method_363(255, 2 + bonus) : 1);
    this.field_410[7272 + u] = (byte) (firstPick == 2 ? 2 + this.method_363(255, 2 + bonus) : 1);
    this.field_410[7171 + u] = (byte) (secondPick == 0 ? 2 + this.method_363(255, 2 + bonus) : 1);
    this.field_410[7373 + u] = (byte) (secondPick == 1 ? 2 + effectiveSide + this.method_363(255, 2 + bonus) : 1 + effectiveSide);
    this.field_410[7474 + u] = (byte) (secondPick == 2 ? 2 + this.method_363(255, 2 + bonus) : 1);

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
      this.field_271.revealDisc(this.field_410[0 + u], this.field_410[101 + u], this.field_410[4949 + u]);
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
      this.field_378 = (byte) (this.field_410[START_X_BASE + targetId - WILDLIFE_FIRST] - this.field_355);
      this.field_380 = (byte) (this.field_410[START_Y_BASE + targetId - WILDLIFE_FIRST] - this.field_356 + offset);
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
                // is moved by findFreeCell to the cell it returns through field_410[3131] and
                // field_410[3232].
                if (field_406[y][x] != 0) {
                    field_271.param = 0;
                    field_271.findFreeCell(1, 127, x, y);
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
                field_271.revealDisc(field_410[unit + 0], field_410[unit + 101], field_410[unit + 4949]);
            }
        }
    }

    final void method_331(int unit) {
        if (field_320 == unit) {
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
    final byte method_335(byte civ, int type, int tx, int ty, int health, boolean byGame, int forceId) {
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
                else if (!method_337(type, tx, ty, !byGame)) {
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
                    field_410[8566 + id] = (field_410[8505 + id] = field_292[field_293[138] + 182 + type]);
                    // For types 12 to 19, a refusal from registerSite frees the slot again by
                    // zeroing 8505, and the method returns -1.
                    if (type >= 12 && type <= 19) {
                        if (!field_271.registerSite(id)) {
                            if (civ == 0) {
                                field_325 = 100;
                                method_294(-1);
                                field_564[0] = 0;
                                method_350((byte) 10, (byte) 0, (byte) 0, (byte) 0);
                            }
                            field_410[8505 + id] = 0;
                            return -1;
                        }
                        field_410[9237 + id] = (byte)(civ == 0 ? field_554[field_543] : field_271.param);
                        field_410[8566 + id] = field_292[field_293[138] + 182 + field_410[9237 + id]];
                        field_410[9115 + id] = (byte) 3;

                    } else if (civ == 0) {
                        field_271.revealDisc(field_410[8383 + id] + field_292[field_293[138] + 104 + field_410[8749 + id]] / 2, field_410[8444 + id] + field_292[field_293[138] + 130 + field_410[8749 + id]] / 2, field_410[8688 + id] & 15);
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
                        field_271.assignHomes(id);
                    }
                    if (byGame && showFor(civ)) {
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
                    if (!byGame) {
                        field_419[0][field_551][6 + field_325 - 20]++;
                        // method_344 maps -123 to 3 and -126 to 2, so these markers stay distinct
                        // from the ones the game places.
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
            field_271.assignHomes(id);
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
                field_271.unregisterBuilding(id);
                if (showFor(side)) {
                    method_350((byte) 8, tx, ty, (byte) 0);
                }
            }
        } catch (Exception e) {}
    }

    private boolean method_337(int type, int x, int y, boolean visibleOnly) {
        byte w = field_292[field_293[138] + 104 + type];
        byte h = field_292[field_293[138] + 130 + type];
        boolean availible = true;
        for (byte row = 0; row < h; row = (byte) (row + 1)) {
            for (byte col = 0; col < w; col = (byte) (col + 1)) {
                // Bounds are checked first, so the grid is never indexed outside the map. The scan
                // does not stop at the first blocked cell.
                if (!method_345(x + col, y + row) || field_406[y + row][x + col] != 0 || ((visibleOnly) && method_346(x + col, y + row) != 0)) {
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

    final void method_339(int unit) {
        method_331(unit);
        method_321(unit);
    }

    final byte method_340(int unit, byte value) {
        byte slot = 1;
        int civ = 0;
        if (unit >= 51) {
            civ = 1;
            slot = 31;
        }
        for (; slot < 30 + civ * 30; slot++) {
            if (field_410[8810 + slot + 0] == unit) {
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
        return occupancyValue >= WILDLIFE_FIRST && occupancyValue <= 122;
    }

    final void v4NativeWildSpawn(int kind, int x, int y, int civ) {
        byte id;
        for (id = 0; id < 22; id++) {
            // When no free entry is found, id stops at 22. While field_339 is not 3, each free
            // entry found bumps the spawn counter for civ.
            if(v4Herd_nativeHealth(field_410, HP_BASE + id - HP_BASE, field_339) == 0){
                if(field_339 != 3)
                    field_560[civ]++;
                break;
            }
        }

        field_410[HP_BASE + id] = field_292[field_293[180] + kind];
		field_410[9535 + id] = (byte)kind;
        field_410[START_X_BASE + id] = (field_410[HOME_X_BASE + id] = (byte)x);
        field_410[START_Y_BASE + id] = (field_410[HOME_Y_BASE + id] = (byte)y);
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
        field_406[y][x] = (byte)(WILDLIFE_FIRST + id);
	}

    private static boolean method_342(int occupancyValue) {
        return occupancyValue <= -61 && occupancyValue >= -110;
    }

    final void method_343(int kind, int x, int y, byte amount) {
        byte slot = 0;
        while (slot < 50) {
            if (field_410[9833 + slot] == 0) {
                break;
            }
            slot++;
        }
        // When all 50 markers are in use, the first marker of kind 6 or 7 is taken over and its
        // old grid cell cleared.
        if (slot == 50) {
            // Reuse the first marker of kind 6 or 7
            slot = 0;
            while (field_410[9833 + slot] != 6 && field_410[9833 + slot] != 7) {
                slot++;
            }
            field_406[field_410[9783 + slot]][field_410[9733 + slot]] = 0;
        }
        field_410[9833 + slot] = (byte) kind;
        field_410[9733 + slot] = (byte) x;
        field_410[9783 + slot] = (byte) y;
        field_410[9883 + slot] = amount;
        // The grid value -61 - slot falls in -61..-110 for the 50 markers, which is the range
        // method_342 tests.
        field_406[y][x] = (byte)(-61 - slot);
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

    private void method_348(boolean panel0, boolean panel1, boolean panel2, boolean panel4) {
        method_349(panel0, panel1, panel2, panel4, false, false, false, false, false);
    }

    /**
     * Sets the visible menu entries and recomputes the viewport layout.
     */
    private void method_349(boolean panel0, boolean panel1, boolean panel2, boolean panel4, boolean panel5, boolean panel6, boolean panel7, boolean panel8, boolean panel9) {
        field_485[0] = field_484[0] = panel0;
        field_485[1] = field_484[1] = panel1;
        field_485[2] = field_484[2] = panel2;
        field_485[4] = field_484[4] = panel4;
        field_485[5] = field_484[5] = panel5;
        field_485[6] = field_484[6] = panel6;
        field_485[7] = field_484[7] = panel7;
        field_485[8] = field_484[8] = panel8;
        field_485[9] = field_484[9] = panel9;
        field_485[17] = field_484[17] = true;
        // A zero in field_564[0] shows panel 1 and hides panel 9, and any other value does the
        // reverse.
        if (panel1) {
            if (field_564[0] == 0) {
                field_485[1] = field_484[1] = true;
                field_485[9] = field_484[9] = false;
            } else if (field_564[0] != 0) {
                field_485[9] = field_484[9] = true;
                field_485[1] = field_484[1] = false;
            }
        }
        int oldBar = field_562;
        if (field_484[4]) {
            field_562 = 48;
            field_563 = field_394[3];
        } else {
            field_562 = 22;
            field_563 = field_394[2];
        }
        // A taller bar scrolls the view down two rows, and a shorter bar without panel 4 scrolls it
        // up two rows. Each scroll runs at most one row per step at the map edge, and only while
        // field_452 is 0.
        if (oldBar < field_562 && field_452 == 0 && field_380 < field_400 - 1) {
            field_452 = 1;
            field_380++;
            field_353--;
            if (field_380 < field_400 - 1) {
                field_380++;
                field_353--;
                field_448 = true;
            }
        } else if (oldBar > field_562 && !panel4 && field_452 == 0 && field_380 > 0) {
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

  // Queues a command (type != 100) or advances the queue (type == 100).
  final void method_350(byte type, byte x, byte y, byte unit) {
    if (this.field_274 != 0 && this.field_343 <= 0) {
      boolean changed = false;
      if (type != 100) {
        changed = true;
        for (int i = 0; i < 10; i++) {
          // A slot holding 0 is free. When all 10 slots are taken, the command is dropped.
          if (this.field_564[i] == 0) {
            this.field_564[i]    = type;
            this.field_565[0][i] = x;
            this.field_565[1][i] = y;
            this.field_565[2][i] = unit;
            this.field_566[i]    = 0;
            break;
          }
        }
      } else if (this.field_564[0] != 0) {
        changed = true;
        this.field_567 = 0;

        // Slot 9's age is never increased.
        for (int i = 0; i < 9; i++) {
          this.field_566[i]++;
        }

        boolean advance = false;
        // The head entry moves on after 2 ticks when another entry waits, and after 5 ticks when
        // it is alone.
        if (this.field_564[1] != 0) {
          if (this.field_566[0] > 1) {
            advance = true;
          }
        } else if (this.field_566[0] > 4) {
          advance = true;
        }
        if (advance) {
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
      if (changed && (this.field_484[1] || this.field_484[9])) {
        method_348(this.field_484[0], true, false, this.field_484[4]);
        // field_567 is 1 when the head entry has a nonzero x or y.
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
    field_271.resetMap();
    method_205();
    field_309 = true;
  }

  // Decodes the run-length encoded tile map of the current level.
  private void method_353() {
    int pos = 0;
    int scheme = 0;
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
      for (int y = 0; y < field_402; y++) {
        for (int x = 0; x < field_401; x++) {
          // Run-length decoding. A byte of 250 or more selects scheme k = byte - 250: the cell
          // gets tile table[6 + k], run restarts at 0, and the tile repeats until run reaches
          // table[k]. For example, with k = 2 the cell gets table[8] for table[2] cells. Any other
          // byte is a single cell, because run is already at or past the limit.
          if (run >= field_292[field_293[197] + 0 + scheme]) {
            tile = (short) (field_569[field_568[field_292[field_293[248] + field_339]] + pos] & 0xff);
            pos++;
            if (tile >= 250) {
              scheme = tile - 250;
              run = 0;
              tile = (field_292[field_293[197] + 6 + scheme] & 0xff);
            }
          }
          run++;
          int stored = tile;
          if (tile <= 8) {
            // Tiles 0 to 8 are shifted by the value from method_363 before they are stored.
            stored = (tile + method_363(3, 3));
          }
          field_405[y][x] = (byte) stored;
          boolean blocked = ((field_429[9][stored] & 65535) >> 13 & 1) == 1;
          if ((stored >= 175 || blocked) && field_406[y][x] != -127) {
            field_406[y][x] = -126;
          } else if (field_406[y][x] == -126) {
            field_406[y][x] = 0;
          }
          if (field_339 != 3) {
            if (((field_430[16][stored] & 65535) >> 6 & 3) == 2) {
              field_406[y][x] = -125;
            }
            if (stored >= 180 && stored <= 231) {
              field_406[y][x] = -124;
            } else if (stored >= 175 && stored <= 179) {
              // Tiles 175 to 179 map to object numbers 1 to 5.
              int kind = (stored - 175) + 1;
              method_343(kind, x, y, field_292[field_293[110] + kind]);
            }
          }
          // The top row, bottom row and right column are always blocked. The left column is not
          // forced.
          if (y == 0 || y == field_402 - 1 || x == field_401 - 1) {
            field_406[y][x] = -126;
          }
        }
      }
      for (int y = 0; y < field_400; y++) {
        for (int x = 1; x < field_399 - 1; x++) {
          // The lookup index is 9772 - marker. For example, marker -100 reads field_410[9872].
          // Columns run only from 1 to field_399 - 2, so both neighbours exist.
          if (method_342(field_406[y][x]) && field_410[9833 + (field_406[y][x] + 61) * (-1)] == 5) {
            byte near;
            if ((near = field_405[y][x - 1]) == 33 || near == 34 || near == 37 || near == 38) {
              // A -127 marker is kept by the blocked-cell test above, which never overwrites it
              // with -126.
              field_406[y][x - 1] = -127;
            }
            if ((near = field_405[y][x + 1]) == 33 || near == 34 || near == 37 || near == 38) {
              field_406[y][x + 1] = -127;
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
    field_271.refresh();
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
    byte type = field_292[offs + 1 * tot + idx];
    byte code = field_292[offs + 0 * tot + idx];
    return type >= 0 ? code == 1 : (type == -1 && (code & 1) == 1);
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
      byte code = field_292[offs + 0 * tot + i];
      byte type = field_292[offs + 1 * tot + i];
      if (code == -1 || type < 0) {
        continue;
      }
      // The side-0 anchor is the first side-0 unit, but any unit of type 3 replaces it, so the
      // last such unit wins.
      if (code == 0 && (s0x < 0 || type == 3)) {
        s0x = field_292[offs + 2 * tot + i];
        s0y = field_292[offs + 3 * tot + i];
      }
      if (code == 1 && s1x < 0) {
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
    final int shiftX = s1x - s0x;
    final int shiftY = s1y - s0y;

    Lockstep.side1HasChief = false;
    for (byte i = 0; i < tot; i++) {
      byte code = field_292[offs + 0 * tot + i];
      byte type = field_292[offs + 1 * tot + i];
      if (code == -1) {
        continue;
      }
      final int sx = field_292[offs + 2 * tot + i] + shiftX;
      final int sy = field_292[offs + 3 * tot + i] + shiftY;
      final byte extra = field_292[offs + 4 * tot + i];
      if (type >= 0 && code == 0) {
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
              final byte placed = method_335((byte) 1, type, x, y, extra, true, -1);
              if (placed > 0) {
                if (placed == 31 && type == 3) Lockstep.side1HasChief = true;
                break outer;
              }
            }
          }
        }
      } else if (type == -1 && (code & 1) == 0) {
        // Unlike the normal placement, field_287 is not added here.
        final byte variant = (byte) (code >> 1);
        outer2:
        for (int r = 0; r <= 8; r++) {
          for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
              if (Math.max(Math.abs(dy), Math.abs(dx)) != r) continue;
              final int x = sx + dx;
              final int y = sy + dy;
              if (x < 1 || y < 1 || x >= field_399 - 1 || y >= field_400 - 1) continue;
              if (field_406[y][x] != 0 || (field_405[y][x] & 255) > 5) continue;
              method_327((byte) 1, (byte) x, (byte) y, extra, variant);
              break outer2;
            }
          }
        }
      }
    }
  }

  private void method_355_orig() {
    final boolean mirror = Lockstep.aiDisabledForSide1();
    int offs = field_293[v2SpawnBase() + field_339];
    int tot = field_292[field_293[262] + field_339];
    for (byte i = 0; i < tot; i++) {
      if (field_292[offs + 0 * tot + i] == -1) {
        continue;
      }
      if (!mirror || !mirrorSkip(offs, tot, i)) {
        if (field_292[offs + 1 * tot + i] >= 0) {
          method_335(
            field_292[offs + 0 * tot + i],
            field_292[offs + 1 * tot + i],
            field_292[offs + 2 * tot + i],
            field_292[offs + 3 * tot + i],
            field_292[offs + 4 * tot + i],
            true,
            -1
          );
        } else if (field_292[offs + 1 * tot + i] == -1) {
          method_327(
            (byte) (field_292[offs + 0 * tot + i] & 1),
            field_292[offs + 2 * tot + i],
            field_292[offs + 3 * tot + i],
            field_292[offs + 4 * tot + i],
            (byte) ((field_292[offs + 0 * tot + i] >> 1) + ((field_292[offs + 0 * tot + i] & 1) != 0 ? field_287 : (byte) 0))
          );
        } else if (field_292[offs + 1 * tot + i] == -2) {
          method_371(
            1,
            field_292[offs + 2 * tot + i],
            field_292[offs + 3 * tot + i],
            field_292[offs + 0 * tot + i]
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

  private boolean method_361(int slot) {
    boolean loaded = false;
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
          field_271.objective = dis.readByte();
          field_271.field_240 = dis.readByte();
          field_271.field_251 = dis.readByte();
          field_271.field_241 = dis.readByte();
          field_271.field_252 = dis.readInt();
          dis.read(field_271.sites[0]);
          dis.read(field_271.sites[1]);
          dis.read(field_271.upgrades[0]);
          dis.read(field_271.upgrades[1]);
          dis.read(field_271.upgrades[2]);
          dis.read(field_271.field_245);
          field_271.field_247 = dis.readByte();
          field_271.field_248 = dis.readByte();
          field_271.objectiveSlot = dis.readByte();
          field_271.objectiveCounter = dis.readByte();
          field_271.field_203 = dis.readByte();
          dis.read(field_560);
          // Markers -111..-122 come as (x, y) pairs, each group ended by 127
          int marker = -111;
          // Twelve groups, one per marker from -111 down to -122. Each group lists an x then a y
          // and ends with 127, so a saved x can never be 127.
          while (marker >= -122) {
            byte x;
            // A stored pair writes the marker into field_406[y][x], so rows are indexed first.
            if ((x = dis.readByte()) == 127) marker--;
            else v6Reptile_savedStore(field_406[dis.readByte()], x, (byte) marker);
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
            if (field_410[HP_BASE + m] == 0) continue;
            v6Reptile_savedStore(field_406[field_410[START_Y_BASE + m]], field_410[START_X_BASE + m], (byte) (WILDLIFE_FIRST + m));
            if (v9Release_wildlifeStep(field_410, field_292, field_293, field_406, m) && (field_410[9557 + m] & 0xff) <= 7 && (field_410[9623 + m] & 0xf) < (field_292[field_293[15] + (field_410[9491 + m] & 1) * 9 + field_292[field_293[179] + field_410[9535 + m]]] + 1) / 2 && field_406[field_410[START_Y_BASE + m] + field_292[field_293[1] + 8 + field_410[9491 + m]]][field_410[START_X_BASE + m] + field_292[field_293[1] + field_410[9491 + m]]] == 0)
              v6Reptile_savedStore(field_406[field_410[START_Y_BASE + m] + field_292[field_293[1] + 8 + field_410[9491 + m]]], field_410[START_X_BASE + m] + field_292[field_293[1] + field_410[9491 + m]], -128);
          }
          for (int m = 1; m <= 60; m++) {
            if (field_410[8505 + m] != 0)
              for (int p = 0; p < field_292[field_293[138] + 130 + field_410[8749 + m]]; p++) {
                for (int q = 0; q < field_292[field_293[138] + 104 + field_410[8749 + m]]; q++)
                  v6Reptile_savedStore(field_406[field_410[8444 + m] + p], field_410[8383 + m] + q, (byte) (-m));
              }
          }
          field_271.resetUnsaved();
          field_271.clearAnimalPaths();
          field_271.refresh();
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
        loaded = true;
      } catch (Exception e) {
      }
      dis.close();
      rms.closeRecordStore();
      // If any read fails, the store is deleted and this method runs again, which finds an empty
      // store and returns false. The caller still sees false from loaded.
      if (!loaded) {
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(field_574)).append(slot).toString());
        method_361(slot);
      }
    } catch (Exception e) {
      return false;
    }
    // These hooks run only after a successful load of a game slot, never for the settings slot 0.
    if (loaded && slot > 0) {
      Relics.init(field_339, field_401, field_402, field_406, field_405);
    }
    if (loaded && slot > 0) {
      V2Runtime.loaded(field_574, slot, field_339, field_401, field_402, field_410, field_406, field_405);
    }
    if (loaded && slot > 0) {
      V3Runtime.bind(field_339, field_401, field_402, field_410, field_406, field_405, field_409, field_292, field_293, field_294, field_407, field_274);
      V3Runtime.loaded(field_574, slot);
      V5Fix.loaded(field_574, slot, field_407);
      ElephantMotion.reset(field_410, field_274);
      ReptileMotion.reset(field_410, field_274);
    }
    if (loaded && slot > 0) {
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
    return loaded;
  }

  private boolean method_362(int slot) {
    boolean written = false;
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
          dos.writeByte(field_271.objective);
          dos.writeByte(field_271.field_240);
          dos.writeByte(field_271.field_251);
          dos.writeByte(field_271.field_241);
          dos.writeInt(field_271.field_252);
          dos.write(field_271.sites[0]);
          dos.write(field_271.sites[1]);
          dos.write(field_271.upgrades[0]);
          dos.write(field_271.upgrades[1]);
          dos.write(field_271.upgrades[2]);
          dos.write(field_271.field_245);
          dos.writeByte(field_271.field_247);
          dos.writeByte(field_271.field_248);
          dos.writeByte(field_271.objectiveSlot);
          dos.writeByte(field_271.objectiveCounter);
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
        written = true;
      } catch (Exception e) {
      }
      if (rms != null) rms.closeRecordStore();
      if (baos != null) baos.close();
      if (dos != null) dos.close();
    } catch (Exception e) {
    }
    // The result is true only if the main record and the extra V2Runtime, V3Runtime and V5Fix
    // saves all succeed. Those extra saves are skipped for slot 0.
    boolean saved = written;
    if (written && slot > 0) saved &= V2Runtime.save(field_574, slot);
    if (saved && slot > 0) saved &= V5Fix.save(V3Runtime.save(field_574, slot), field_574, slot, field_407);
    return saved;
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
    field_271.updateMood();
    field_297 = field_299[field_301 * 2 + uiRand(255, 2)];
    // A new player is made when none exists, when state reports 100 or less, or when the
    // chosen track differs from the last one.
    if (field_300 == null || field_300.state() <= 100 || field_297 != field_298) {
      field_298 = field_297;
      method_368();
      new StringBuffer().append("/s").append(field_297).toString();
      field_300 = new MusicPlayer("audio/midi");
    }
    field_300.applySetting(field_296);
  }

  private void method_368() {
    if (field_300 != null) {
      field_300.stop();
      field_300.close();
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
        tribes.sleep(10);
      }
    }
    field_579 = false;
    field_583 = false;
    if (field_435 != 27) {
      // Music is restarted only when field_296 is 2 and no player is active or the player does not
      // report 400.
      if (field_296 == 2 && (field_300 == null || (field_300 != null && field_300.state() != 400))) method_367();
    }
    tribes.sleep(10);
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

  final void method_371(int kind, int x, int y, int civ) {
    // Nothing is spawned unless v4Herd_naturalFree allows it.
    if (v4Herd_naturalFree(field_410, field_339)) {
      if (field_339 >= 12 && kind == 1) {
        // Packed result: low byte is x, the rest is y
        int tile = v4Herd_relocateTiger(field_410, field_406, field_401, field_402, x, y);
        x = 255 & tile;
        y = tile >> 8;
      }
      v4NativeWildSpawn(kind, x, y, civ);
    }
  }

  public static boolean v4Herd_isSlot(byte[] data, int index) {
    return v6Reptile_custom(data, index);
  }

  public static int v4Herd_damage(byte[] data, int animal, int unit, int tick, int damage) {
    return damage;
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
    int seed = ((data[v4Herd_SEEDLO] & 255) | ((data[v4Herd_SEEDHI] & 255) << 8)) * 25173 + 13849 & 65535;
    data[v4Herd_SEEDLO] = (byte) seed;
    data[v4Herd_SEEDHI] = (byte) (seed >> 8);
    // The low bit of the state is dropped before the modulo.
    return (seed >>> 1) % bound;
  }

    public static void v4Herd_wave(byte[] world, int tick, int crowd) {
        // The counter, threshold and mixed value sit at index 4 of the 22-wide per-slot tables.
        // Index 4 is outside the herd slots 15..21.
        if (world[9473] != v4Herd_MARK || crowd <= 0) return;
        // Bytes 9407 (low) and 9429 (high) form one 16-bit value, mixed with tick and stored back.
        int r = ((world[v4Herd_SEEDLO] & 255) | (world[v4Herd_SEEDHI] & 255) << 8) ^ tick;
        world[v4Herd_SEEDLO] = (byte) r;
        world[v4Herd_SEEDHI] = (byte) (r >> 8);
        if (world[v4Herd_WAVE] < 3) world[v4Herd_WAVE]++;
        if (world[v4Herd_WAVE] >= world[v4Herd_NEED]
                && v4Herd_number(world, v4Herd_DUE0, v4Herd_DUE1, v4Herd_DUE2, v4Herd_DUE3) == 0)
            v4Herd_number(world, v4Herd_DUE0, v4Herd_DUE1, v4Herd_DUE2, v4Herd_DUE3, 240 + tick);
    }

    public static boolean v4Herd_naturalFree(byte[] world, int stage) {
        return v6Reptile_naturalFree(world, stage);
    }

    public static int v4Herd_nativeHealth(byte[] world, int slot, int stage) {
        return v6Reptile_nativeHealth(world, slot, stage);
    }

    public static void v4Herd_retaliate(byte[] world, int unit, int animal) {
        if (!V2Runtime.retaliation(world, unit, animal)) return;
        if (unit <= 0 || unit > 100 || world[1919 + unit] <= 0 || world[1414 + unit] < 12) return;
        world[6626 - 465 + unit] = 4;
        // The cast wraps once 101 + animal exceeds 127.
        world[4931 - 184 + unit] = (byte) (WILDLIFE_FIRST + animal);
    }

    static int v4Herd_alive(byte[] world) {
        int n = 0;
        for (int h = v4Herd_FIRST; h <= v4Herd_LAST; h++)
            if (v4Herd_isSlot(world, h) && world[HP_BASE + h] > 0) n++;
        return n;
    }

    static void v4Herd_buffers(int n) {
        // The buffers only grow, and both always share one length.
        if (v4Herd_queue == null || v4Herd_queue.length < n) {
            v4Herd_queue = new short[n];
            v4Herd_parent = new short[n];
        }
    }

    static int v4Herd_house(byte[] world, int cx, int cy) {
        int best = 100000, nearest = 0;
        for (int h = 1; h <= 30; h++) {
            if (world[8505 + h] <= 0) continue;
            int d = Math.abs((world[8383 + h] & 255) - cx)
                    + Math.abs((world[8444 + h] & 255) - cy);
            // Strict < keeps the lowest index on ties. 0 means no house exists.
            if (d < best) { best = d; nearest = h; }
        }
        return nearest;
    }

    static int v4Herd_human(byte[] world, int cx, int cy) {
        int best = 100000, nearest = 0;
        for (int p = 1; p <= 50; p++) {
            if (world[1919 + p] <= 0) continue;
            int d = Math.abs((world[p] & 255) - cx)
                    + Math.abs((world[101 + p] & 255) - cy);
            if (d < best) { best = d; nearest = p; }
        }
        return nearest;
    }

    static int v4Herd_near(byte[][] grid, int cx, int cy, int occupant, int width, int height) {
        int best = 100000, tile = -1;
        for (int yy = Math.max(1, cy - 1); yy <= Math.min(height - 2, cy + 1); yy++)
            for (int xx = Math.max(1, cx - 1); xx <= Math.min(width - 2, cx + 1); xx++) {
                if (grid[yy][xx] != occupant) continue;
                int d = Math.abs(xx - cx) + Math.abs(yy - cy);
                if (d < best) {
                    best = d;
                    // Packed x | (y << 8). The search covers only the clipped 3x3 window, and -1
                    // means no match.
                    tile = xx | (yy << 8);
                }
            }
        return tile;
    }

    static void v4Herd_clear(byte[] world, byte[][] grid, int slot) {
        int x = world[START_X_BASE + slot] & 255, y = world[START_Y_BASE + slot] & 255;
        // The tile is cleared only if it still carries this slot's id, so another occupant is not
        // wiped.
        if (grid[y][x] == WILDLIFE_FIRST + slot) grid[y][x] = 0;
        world[HP_BASE + slot] = 0;
        world[COOLDOWN_BASE + slot] = 0;
        world[SPECIAL_BASE + slot] = 0;
    }

    static boolean v4Herd_pass(int cell) {
        // Stored bytes 128..255 read as negative and are impassable, so only 0..122 pass.
        return cell == 0 || (cell > 0 && cell <= 122);
    }

    static boolean v4Herd_land(byte[][] terrain, int x, int y) {
        int tile = terrain[y][x] & 255;
        return tile <= 24 || (tile >= 44 && tile <= 62);
    }

    static boolean v4Herd_away(byte[] world, int x, int y) {
        for (int h = 1; h <= 30; h++) {
            if (world[8505 + h] <= 0) continue;
            int d = Math.abs(x - (world[8383 + h] & 255))
                    + Math.abs(y - (world[8444 + h] & 255));
            if (d < 12) return false;
        }
        return true;
    }

    static void v4Herd_chooseRoam(byte[] world, byte[][] grid, byte[][] terrain,
                                  int width, int height, int slot) {
        int hx = world[HOME_X_BASE + slot] & 255, hy = world[HOME_Y_BASE + slot] & 255;
        for (int tries = 0; tries < 120; tries++) {
            int x = hx + v4Herd_random(world, 11) - 5;
            int y = hy + v4Herd_random(world, 11) - 5;
            if (x < 2 || y < 2 || x >= width - 2 || y >= height - 2) continue;
            if (grid[y][x] != 0 || !v4Herd_land(terrain, x, y)
                    || !v4Herd_away(world, x, y)) continue;
            world[PROFILE_BASE + slot] = (byte) x;
            world[9425 + slot] = (byte) y;
            return;
        }
        // After 120 failed tries the target falls back to the home tile.
        world[PROFILE_BASE + slot] = (byte) hx;
        world[9425 + slot] = (byte) hy;
    }

    // breadth-first step counts from (sx, sy); -1 marks unreachable tiles
    static void v4Herd_reach(byte[][] grid, int width, int height, int sx, int sy) {
        v4Herd_buffers(width * height);
        for (int i = 0; i < width * height; i++) v4Herd_parent[i] = -1;
        // Tiles are indexed y * width + x and stored in shorts, so width * height must stay within 32767.
        int start = sy * width + sx;
        int head = 0, tail = 1;
        v4Herd_parent[start] = 0;
        v4Herd_queue[0] = (short) start;
        while (head < tail) {
            int p = v4Herd_queue[head++];
            int x = p % width, y = p / width;
            for (int dir = 0; dir < 4; dir++) {
                int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int ny = y + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                if (nx < 1 || ny < 1 || nx >= width - 1 || ny >= height - 1) continue;
                int q = ny * width + nx;
                if (v4Herd_parent[q] >= 0 || !v4Herd_pass(grid[ny][nx])) continue;
                v4Herd_parent[q] = (short) (v4Herd_parent[p] + 1);
                v4Herd_queue[tail++] = (short) q;
            }
        }
    }

    static int v4Herd_freeSlot(byte[] world) {
        for (int h = v4Herd_FIRST; h <= v4Herd_LAST; h++)
            if (world[HP_BASE + h] <= 0) return h;
        return -1;
    }

    static boolean v4Herd_spawnWild(byte[] world, byte[][] grid, byte[][] terrain,
                                    int width, int height) {
        int h = v4Herd_freeSlot(world);
        if (h < 0) return false;
        int sx = -1, sy = -1;
        for (int tries = 0; tries < 500; tries++) {
            int x = 2 + v4Herd_random(world, width - 4);
            int y = 2 + v4Herd_random(world, height - 4);
            if (grid[y][x] != 0 || !v4Herd_land(terrain, x, y)
                    || !v4Herd_away(world, x, y)) continue;
            boolean close = false;
            for (int p = 1; p <= 100; p++)
                if (world[1919 + p] > 0 && Math.abs((world[p] & 255) - x)
                        + Math.abs((world[101 + p] & 255) - y) < 10)
                    close = true;
            if (close) continue;
            sx = x;
            sy = y;
            break;
        }
        if (sx < 0) return false;
        // The loop clears all 17 per-slot tables (9359, 9381, ... 9711, stride 22) for this slot
        // before the new values go in.
        for (short o = START_X_BASE; o <= SPECIAL_BASE; o += 22) world[o + h] = 0;
        world[SPECIES_BASE + h] = ELEPHANT;
        world[ACTION_BASE + h] = 1;
        world[STEP_BASE + h] = 11;
        world[HP_BASE + h] = v4Herd_HP;
        world[HOME_X_BASE + h] = (byte) sx;
        world[START_X_BASE + h] = (byte) sx;
        world[HOME_Y_BASE + h] = (byte) sy;
        world[START_Y_BASE + h] = (byte) sy;
        world[PROFILE_BASE + h] = (byte) sx;
        world[9425 + h] = (byte) sy;
        world[9689 + h] = 0;
        // The map marker is 101 + slot, which is 116..122 for slots 15..21. v4Herd_clear only
        // erases a tile that still holds that exact id.
        grid[sy][sx] = (byte) (WILDLIFE_FIRST + h);
        return true;
    }

    public static int v4Herd_relocateTiger(byte[] world, byte[][] grid, int width, int height,
                                           int ox, int oy) {
        // The result is packed as x | (y << 8), so coordinates must be below 256. The original
        // tile is returned whenever no move is needed or none is found.
        if (world == null || grid == null || width < 8 || height < 8) return ox | (oy << 8);
        int nearestHuman = 100000, nearestHouse = 100000;
        for (int p = 1; p <= 50; p++) {
            if (world[1919 + p] <= 0) continue;
            nearestHuman = Math.min(nearestHuman, Math.abs((world[p] & 255) - ox)
                    + Math.abs((world[101 + p] & 255) - oy));
        }
        for (int h = 1; h <= 30; h++) {
            if (world[8505 + h] <= 0) continue;
            nearestHouse = Math.min(nearestHouse, Math.abs((world[8383 + h] & 255) - ox)
                    + Math.abs((world[8444 + h] & 255) - oy));
        }
        // A tiger already 24 steps from every human and 18 from every house stays where it is.
        if (nearestHuman >= 24 && nearestHouse >= 18) return ox | (oy << 8);

        int best = 1073741824, bx = -1, by = -1;
        for (int y = Math.max(2, oy - 20); y <= Math.min(height - 3, oy + 20); y++)
            for (int x = Math.max(2, ox - 20); x <= Math.min(width - 3, ox + 20); x++) {
                if (grid[y][x] != 0) continue;
                int human = 100000, house = 100000, tower = 100000, trooper = 100000;
                for (int p = 1; p <= 50; p++)
                    if (world[1919 + p] > 0) human = Math.min(human, Math.abs(
                            (world[p] & 255) - x) + Math.abs((world[101 + p] & 255) - y));
                for (int h = 1; h <= 30; h++)
                    if (world[8505 + h] > 0) house = Math.min(house, Math.abs(
                            (world[8383 + h] & 255) - x) + Math.abs((world[8444 + h] & 255) - y));
                for (int h = 31; h <= 60; h++)
                    if (world[8505 + h] > 0) tower = Math.min(tower, Math.abs(
                            (world[8383 + h] & 255) - x) + Math.abs((world[8444 + h] & 255) - y));
                // Troopers are live slots with type 1 that do not carry the 127 herd marker.
                for (int h = 0; h < 22; h++)
                    if (world[HP_BASE + h] > 0 && world[ACTION_BASE + h] == 1
                            && world[SPECIES_BASE + h] != ELEPHANT) trooper = Math.min(trooper,
                            Math.abs((world[START_X_BASE + h] & 255) - x)
                                    + Math.abs((world[START_Y_BASE + h] & 255) - y));
                if (human < 24 || house < 18 || tower < 10 || trooper < 9) continue;
                // Squared distance picks the closest qualifying tile within a 41x41 window.
                int d = (x - ox) * (x - ox) + (y - oy) * (y - oy);
                if (d < best) {
                    best = d;
                    bx = x;
                    by = y;
                }
            }
        return bx < 0 ? ox | (oy << 8) : bx | (by << 8);
    }

    static boolean v4Herd_spawnRaid(byte[] world, byte[][] grid, byte[][] terrain,
                                    int width, int height, int tick) {
        int house = v4Herd_house(world, width / 2, height / 2), cx, cy;
        if (house > 0) {
            cx = world[8383 + house] & 255;
            cy = world[8444 + house] & 255;
        } else {
            int p = v4Herd_human(world, width / 2, height / 2);
            if (p == 0) return false;
            cx = world[p] & 255;
            cy = world[101 + p] & 255;
        }
        int sx = -1, sy = -1;
        // The search takes the first free tile in squares of growing radius around the anchor, not
        // the closest one. The inner break plus the sx < 0 tests end all three loops.
        for (int radius = 1; radius < 10 && sx < 0; radius++)
            for (int y = Math.max(1, cy - radius); y <= Math.min(height - 2, cy + radius) && sx < 0; y++)
                for (int x = Math.max(1, cx - radius); x <= Math.min(width - 2, cx + radius); x++)
                    if (grid[y][x] == 0) {
                        sx = x;
                        sy = y;
                        break;
                    }
        if (sx < 0) return false;
        // Reachability is measured over grid, not terrain, so only tiles joined to the start through
        // free or marked map tiles qualify.
        v4Herd_reach(grid, width, height, sx, sy);
        int size = 2 + v4Herd_random(world, 2);
        int dir = v4Herd_random(world, 8);
        // The goal is 17 tiles from the anchor in one of eight directions. For example, dir 0
        // gives (+17, 0), dir 1 gives (+17, +17), dir 4 gives (-17, 0) and dir 6 gives (0, -17).
        int gx = cx + (dir == 0 || dir == 1 || dir == 7 ? 17 : dir >= 3 && dir <= 5 ? -17 : 0);
        int gy = cy + (dir >= 1 && dir <= 3 ? 17 : dir >= 5 ? -17 : 0);

        int rx = -1, ry = -1, best = 100000;
        // The rally point must be free, reachable, on land, 12..24 steps from the anchor and at
        // least 18 from every house. Its 13x13 window must also hold at least size usable tiles.
        // The one nearest the goal wins.
        for (int y = 2; y < height - 2; y++)
            for (int x = 2; x < width - 2; x++) {
                if (grid[y][x] != 0 || v4Herd_parent[y * width + x] < 0
                        || !v4Herd_land(terrain, x, y)) continue;
                int centerD = Math.abs(x - cx) + Math.abs(y - cy);
                if (centerD < 12 || centerD > 24) continue;
                boolean clear = true;
                for (int h = 1; h <= 30; h++)
                    if (world[8505 + h] > 0 && Math.abs(x - (world[8383 + h] & 255))
                            + Math.abs(y - (world[8444 + h] & 255)) < 18) clear = false;
                if (!clear) continue;
                int room = 0;
                for (int yy = Math.max(2, y - 6); yy <= Math.min(height - 3, y + 6); yy++)
                    for (int xx = Math.max(2, x - 6); xx <= Math.min(width - 3, x + 6); xx++)
                        if (grid[yy][xx] == 0 && v4Herd_parent[yy * width + xx] >= 0
                                && v4Herd_land(terrain, xx, yy) && v4Herd_away(world, xx, yy)) room++;
                if (room < size) continue;
                int d = (x - gx) * (x - gx) + (y - gy) * (y - gy);
                if (d < best) {
                    best = d;
                    rx = x;
                    ry = y;
                }
            }
        if (rx < 0) return false;
        int free = 0;
        for (int h = v4Herd_FIRST; h <= v4Herd_LAST; h++)
            if (world[HP_BASE + h] <= 0) free++;
        if (free < size) return false;
        // These hold at most three members, so size must stay 2 or 3.
        int[] px = new int[3], py = new int[3];
        // Every position is chosen before any slot or map tile is written, so a false return
        // leaves the herd slots and map untouched.
        for (int i = 0; i < size; i++) {
            int bx = -1, by = -1, pd = 100000;
            for (int y = Math.max(2, ry - 6); y <= Math.min(height - 3, ry + 6); y++)
                for (int x = Math.max(2, rx - 6); x <= Math.min(width - 3, rx + 6); x++) {
                    if (grid[y][x] != 0 || v4Herd_parent[y * width + x] < 0
                            || !v4Herd_land(terrain, x, y) || !v4Herd_away(world, x, y)) continue;
                    // grid is not marked during selection, so members must sit at least 2 steps
                    // apart or they could share a tile.
                    boolean separate = true;
                    for (int j = 0; j < i; j++)
                        if (Math.abs(px[j] - x) + Math.abs(py[j] - y) < 2) separate = false;
                    if (!separate) continue;
                    int d = (x - rx) * (x - rx) + (y - ry) * (y - ry);
                    if (d < pd) {
                        pd = d;
                        bx = x;
                        by = y;
                    }
                }
            if (bx < 0) return false;
            px[i] = bx;
            py[i] = by;
        }
        int made = 0;
        for (int h = v4Herd_FIRST; h <= v4Herd_LAST && made < size; h++) {
            if (world[HP_BASE + h] > 0) continue;
            for (short o = START_X_BASE; o <= SPECIAL_BASE; o += 22) world[o + h] = 0;
            world[SPECIES_BASE + h] = ELEPHANT;
            world[ACTION_BASE + h] = 1;
            world[STEP_BASE + h] = 11;
            world[HP_BASE + h] = v4Herd_HP;
            world[HOME_X_BASE + h] = (byte) px[made];
            world[START_X_BASE + h] = (byte) px[made];
            world[HOME_Y_BASE + h] = (byte) py[made];
            world[START_Y_BASE + h] = (byte) py[made];
            world[PROFILE_BASE + h] = (byte) px[made];
            world[9425 + h] = (byte) py[made];
            // A 1 here marks raid members, where v4Herd_spawnWild writes 0.
            world[9689 + h] = 1;
            grid[py[made]][px[made]] = (byte) (WILDLIFE_FIRST + h);
            made++;
        }
        world[v4Herd_PHASE] = 1;
        world[v4Herd_COUNT] = (byte) size;
        // This restarts the counter that v4Herd_wave raises to at most 3. The 2..3 threshold set
        // next can therefore always be reached.
        world[v4Herd_WAVE] = 0;
        world[v4Herd_NEED] = (byte) (2 + v4Herd_random(world, 2));
        v4Herd_number(world, v4Herd_DUE0, v4Herd_DUE1, v4Herd_DUE2, v4Herd_DUE3, 0);
        v4Herd_number(world, v4Herd_BORN0, v4Herd_BORN1, v4Herd_BORN2, v4Herd_BORN3, tick);
        return true;
    }

    public static void v4Herd_draw(Graphics gc, byte[] world, int tick, int sx, int sy,
                                   int slot) {
        if (v6Reptile_isSlot(world, slot)) {
            v6Reptile_draw(gc, world, tick, sx, sy, slot);
            return;
        }
        if (!v4Herd_isSlot(world, slot) || world[HP_BASE + slot] <= 0) return;
        boolean left = world[ENEMY_STATUS_BASE + slot] == 4;
        boolean attack = world[SPECIAL_BASE + slot] > 0;
        Image img;
        // Sprites load once and are cached. After an IOException the field stays null, so loading
        // is retried on the next draw.
        try {
            if (left) {
                if (attack) {
                    if (v4Herd_attackLeft == null) v4Herd_attackLeft = Image.createImage("/voi-la.png");
                    img = v4Herd_attackLeft;
                } else {
                    if (v4Herd_left == null) v4Herd_left = Image.createImage("/voi-l.png");
                    img = v4Herd_left;
                }
            } else if (attack) {
                if (v4Herd_attackRight == null) v4Herd_attackRight = Image.createImage("/voi-ra.png");
                img = v4Herd_attackRight;
            } else {
                if (v4Herd_right == null) v4Herd_right = Image.createImage("/voi-r.png");
                img = v4Herd_right;
            }
        } catch (IOException ex) {
            return;
        }
        // The idle sprite drops 1 px on alternate 7-frame spans. Adding slot puts neighbouring slots
        // out of step. For example, tick=14 and slot=1 give (2+1)%2 = 1.
        ElephantMotion.draw(gc, img, sx - 15, sy - 30 - (attack ? 0 : (tick / 7 + slot) % 2),
                20, world, tick, sx, sy, slot);
    }

    /**
     * The first call snapshots tables, and every later call restores that snapshot first, so patches
     * never pile up across chapters. tables must keep the same length on every call.
     */
    public static void v5Plan_configure(byte[] tables, int stage) {
        if (tables == null) return;
        if (v5Plan_clean == null) {
            v5Plan_clean = new byte[tables.length];
            System.arraycopy(tables, 0, v5Plan_clean, 0, tables.length);
        }
        System.arraycopy(v5Plan_clean, 0, tables, 0, tables.length);
        // stage 12..16 selects chapters 0..4. Any other stage only restores the snapshot.
        if (stage < 12 || stage > 16) return;
        if (v5Plan_offsets == null) {
            v5Plan_offsets = new int[5][];
            v5Plan_values = new byte[5][];
            try {
                // The class is found by its name string, so renaming it breaks loading.
                DataInputStream in = new DataInputStream(Class.forName("class_3")
                        .getResourceAsStream("/wave-plan"));
                // Layout per chapter, five in a row: an unsigned short count, then count pairs of
                // an unsigned short offset and a signed byte value.
                for (int chapter = 0; chapter < 5; chapter++) {
                    int n = in.readUnsignedShort();
                    v5Plan_offsets[chapter] = new int[n];
                    v5Plan_values[chapter] = new byte[n];
                    for (int i = 0; i < n; i++) {
                        v5Plan_offsets[chapter][i] = in.readUnsignedShort();
                        v5Plan_values[chapter][i] = in.readByte();
                    }
                }
                in.close();
            } catch (IOException ex) {
                throw new RuntimeException("Wave plan unavailable");
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException("Wave class unavailable");
            }
        }
        for (int i = 0; i < v5Plan_offsets[stage - 12].length; i++)
            tables[v5Plan_offsets[stage - 12][i]] =
                    v5Plan_values[stage - 12][i];
    }

    public static int v5Plan_delay(int delay, int kills, int stage, int difficulty) {
        if (stage < 12 || stage > 16) return delay;
        int[] easy = {6626, 10658, 6760, 11733, 9774};
        int[] hard = {8258, 7509, 6683, 5954, 6645};
        int minimum = difficulty == 0 ? easy[stage - 12] : hard[stage - 12];
        // The part above kills grows by 6/5 with truncation, floored at the chapter minimum. For
        // example, delay=1100 and kills=100 give 1300, and stage 12 at difficulty 0 then returns 6626.
        return Math.max(kills + (delay - kills) * 6 / 5, minimum);
    }

    public static void v5Plan_testElephants(byte[] world, byte[][] grid,
                                            byte[][] terrain, int width,
                                            int height) {
    }

	// Returns the attacked cell packed as x | y<<8 | animal<<16, or -1 when the reptile does not strike.
	static int v6Reptile_tickOne( byte[] data,byte[][] grid,int width,int height,int tick,byte[][] terrain,int attack,int animal )
	{
		int x=data[START_X_BASE+animal]&255, y=data[START_Y_BASE+animal]&255, homeX=data[HOME_X_BASE+animal]&255, homeY=data[HOME_Y_BASE+animal]&255, state=data[9689+animal], target=0, score=1000;
		int guard=data[SPECIES_BASE+animal]==PYTHON?3:4, chase=data[SPECIES_BASE+animal]==PYTHON?5:7;
		for(int keeper=1;keeper<=100;keeper++) if(data[1919+keeper]>0)
		{
			int tx=data[keeper]&255, ty=data[101+keeper]&255, distance=Math.abs(tx-x)+Math.abs(ty-y);
			// A reptile already chasing (state 1) sees 2 cells further than its guard range, so a
			// target at the edge is not dropped and retaken. The keeper must also stay within
			// chase+1 of the lair.
			if(distance<score&&distance<=(state==1?guard+2:guard)&&Math.abs(tx-homeX)+Math.abs(ty-homeY)<=chase+1){score=distance;target=keeper;}
		}
		if(state==2)
		{
			target=0;
			if(x==homeX&&y==homeY){data[9689+animal]=0;state=0;}
		}
		// Losing the target or reaching chase cells from the lair switches to returning (state 2).
		// A returning reptile ignores keepers until it is back at the lair.
		if(state==1&&(target==0||Math.abs(x-homeX)+Math.abs(y-homeY)>=chase)){data[9689+animal]=2;state=2;target=0;}
		if(target>0)
		{
			data[9689+animal]=1;
			int tx=data[target]&255, ty=data[101+target]&255;
			if(Math.abs(tx-x)+Math.abs(ty-y)==1)
			{
				data[ENEMY_STATUS_BASE+animal]=(byte)(tx<x?4:0);
				// The cooldown is clamped to 8..120, with 4 added for type 125. Timer 10 selects
				// the striking frame in the draw.
				if(data[COOLDOWN_BASE+animal]==0){data[COOLDOWN_BASE+animal]=(byte)Math.max(8,Math.min(120,attack+(data[SPECIES_BASE+animal]==PYTHON?4:0)));data[SPECIAL_BASE+animal]=10;return tx|(ty<<8)|(animal<<16);}
				return -1;
			}
			// Stepping only when tick modulo the period equals animal-9 puts reptiles 9 to 14 on
			// different ticks. Type 125 moves every 12 ticks, the others every 8.
			if(tick%(data[SPECIES_BASE+animal]==PYTHON?12:8)==animal-9) v10Wild_reptileStep(data,grid,terrain,width,height,animal,tx,ty,target);
			return -1;
		}
		if(state==2){if(tick%8==animal-9) v10Wild_reptileStep(data,grid,terrain,width,height,animal,homeX,homeY,0);return -1;}
		if(tick%32==animal-9)
		{
			int nextX=data[PROFILE_BASE+animal]&255, nextY=data[9425+animal]&255;
			if((x==nextX&&y==nextY)||!v6Reptile_permitted(data,terrain,animal,nextX,nextY))
			{
				// Pick a new roaming point around the lair, falling back to the lair itself.
				int seed=tick/32+animal*17;
				// Offsets run from -2 to +2. For example, seed 13 gives +1 and 0.
				nextX=homeX+(seed%5)-2;
				nextY=homeY+((seed/5)%5)-2;
				// A roaming point keeps 2 cells from the border and must be empty and permitted.
				if(nextX<2||nextY<2||nextX>=width-2||nextY>=height-2||grid[nextY][nextX]!=0||!v6Reptile_permitted(data,terrain,animal,nextX,nextY)){nextX=homeX;nextY=homeY;}
				data[PROFILE_BASE+animal]=(byte)nextX;
				data[9425+animal]=(byte)nextY;
			}
			v10Wild_reptileStep(data,grid,terrain,width,height,animal,nextX,nextY,0);
		}
		return -1;
	}

	public static void v6Reptile_draw( Graphics g,byte[] data,int tick,int x,int y,int animal )
	{
		if(!v6Reptile_isSlot(data,animal)||data[HP_BASE+animal]<=0) return;
		try
		{
			// The sheet loads once. If loading fails, nothing is drawn and loading is retried on
			// the next call.
			if(v6Reptile_sheet==null) v6Reptile_sheet=Image.createImage("/reptiles.png");
		}
		catch(IOException bodyUnavailable){return;}
		int frame=data[SPECIAL_BASE+animal]>0?2:data[ATTACK_BASE+animal]>0?1:0, row=data[SPECIES_BASE+animal]==PYTHON?0:32;
		ReptileMotion.draw(g,v6Reptile_sheet,frame*48,row,48,32,data[ENEMY_STATUS_BASE+animal]==4?2:0,x-24,y-26,20,data,tick,animal);
	}

	static boolean v7Blood_animal( byte[] data,int slot )
	{
		return data!=null&&((slot>=9&&slot<=14)&&(data[SPECIES_BASE+slot]==PYTHON||data[SPECIES_BASE+slot]==CROCODILE)||(slot>=v4Herd_FIRST&&slot<=v4Herd_LAST)&&data[SPECIES_BASE+slot]==ELEPHANT);
	}

	static void v7Blood_allocate()
	{
		if(v7Blood_events==null)
		{
			v7Blood_events=new int[7][v7Blood_CAP];
			v7Blood_text=new String[v7Blood_CAP];
		}
	}

	public static void v7Blood_clear()
	{
		v7Blood_cursor=0;
		if(v7Blood_events==null) return;
		// Clearing row 0 is enough, because only events with row 0 above zero are read.
		for(int event=0;event<v7Blood_CAP;event++){v7Blood_events[0][event]=0;v7Blood_text[event]=null;}
	}

	public static void v7Blood_store( byte[] data,int address,int value,int stage,int tick,int damage )
	{
		int slot=address-HP_BASE;
		// Health at address is tested before the write below, so only a hit on a living animal
		// records an event. The value itself is always stored.
		if(v8Wild_active(stage)&&damage>0&&slot>=9&&slot<=21&&v7Blood_animal(data,slot)&&data[address]>0)
		{
			v7Blood_allocate();
			// The cursor wraps over 48 slots, so a new event overwrites the oldest.
			int event=(v7Blood_cursor++)%v7Blood_CAP, recent=0;
			// Hits on the same animal shortly after each other are spread sideways.
			for(int other=0;other<v7Blood_CAP;other++) if(other!=event&&v7Blood_events[0][other]>0&&v7Blood_events[4][other]==slot&&tick-v7Blood_events[1][other]>=0&&tick-v7Blood_events[1][other]<8) recent++;
			v7Blood_events[0][event]=damage;
			v7Blood_events[1][event]=tick;
			v7Blood_events[2][event]=data[START_X_BASE+slot]&255;
			v7Blood_events[3][event]=data[START_Y_BASE+slot]&255;
			v7Blood_events[4][event]=slot;
			// Offsets 0 to 4 become 0, -22, +22, -44 and +44 pixels when drawn. A fourth hit
			// within 8 ticks has recent 3, so it shifts 44 pixels left and 9 pixels up.
			v7Blood_events[5][event]=recent%5;
			v7Blood_events[6][event]=data[SPECIES_BASE+slot];
			v7Blood_text[event]=new StringBuffer("-").append(damage).toString();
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
			for(int event=0;event<v7Blood_CAP;event++) if(v7Blood_events[0][event]>0)
			{
				int age=tick-v7Blood_events[1][event];
				// Events last 32 ticks and expire here even when not visible. A non-zero row 0
				// marks a live slot.
				if(age<0||age>=v7Blood_LIFE){v7Blood_events[0][event]=0;v7Blood_text[event]=null;continue;}
				int tileX=v7Blood_events[2][event], tileY=v7Blood_events[3][event];
				if(!outside&&!v7Blood_visible(visibility,tileX,tileY)) continue;
				int slot=v7Blood_events[4][event], offset=v7Blood_events[5][event];
				int x=offsetX+(tileX-cameraX)*22+11+(offset==1?-22:offset==2?22:offset==3?-44:offset==4?44:0);
				// The text rises half a pixel per tick, reaching 15 pixels at age 31. Its height
				// above the tile depends on the animal type.
				int y=originY+(tileY-cameraY)*16+16-(v7Blood_events[6][event]==ELEPHANT?34:v7Blood_events[6][event]==PYTHON?27:22)-12-age/2-offset*3;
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

	public static void v4Herd_init( byte[] data,byte[][] grid,int width,int height,byte[][] terrain )
	{
	}

	// Breadth-first search towards the target; moves the elephant one cell and returns that cell's index, or -1.
	static int v4Herd_move( byte[] data,byte[][] grid,int width,int height,int elephant,int targetX,int targetY,int targetSlot )
	{
		int startX=data[START_X_BASE+elephant]&255, startY=data[START_Y_BASE+elephant]&255, cells=width*height;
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
				if(data[9689+elephant]!=1&&data[9689+elephant]!=4&&Math.abs(nx-(data[HOME_X_BASE+elephant]&255))+Math.abs(ny-(data[HOME_Y_BASE+elephant]&255))>12) continue;
				v4Herd_parent[index]=(short)current;
				v4Herd_queue[tail++]=(short)index;
			}
		}
		// found==start means the goal is already reached, so nothing moves.
		if(found<0||found==start) return -1;
		while(v4Herd_parent[found]!=start) found=v4Herd_parent[found];
		int nextX=found%width, nextY=found/width;
		// Only this elephant's own mark is cleared from the cell it leaves.
		if(grid[startY][startX]==WILDLIFE_FIRST+elephant) grid[startY][startX]=0;
		grid[nextY][nextX]=(byte)(WILDLIFE_FIRST+elephant);
		data[START_X_BASE+elephant]=(byte)nextX; data[START_Y_BASE+elephant]=(byte)nextY;
		// Facing changes only on horizontal steps.
		if(nextX!=startX) data[ENEMY_STATUS_BASE+elephant]=(byte)(nextX<startX?4:0);
		return found;
	}

	// Returns the attacked cell packed as x | y<<8 | elephant<<16, or -1 when no elephant strikes this tick.
	public static int v4Herd_tickNative( byte[] data,byte[][] grid,int width,int height,int tick,byte[][] terrain,int attack )
	{
		if(data[9473]!=v4Herd_MARK) return -1;
		int alive=v4Herd_alive(data), hostiles=0, armed=0;
		for(int h=v4Herd_FIRST;h<=v4Herd_LAST;h++) if(data[HP_BASE+h]>0)
		{
			if(data[9689+h]==1) hostiles++;
			if(data[9689+h]==1||data[9689+h]==4) armed++;
		}
		int spawnAt=v4Herd_number(data,v4Herd_DUE0,v4Herd_DUE1,v4Herd_DUE2,v4Herd_DUE3), raidAt=v4Herd_number(data,v4Herd_BORN0,v4Herd_BORN1,v4Herd_BORN2,v4Herd_BORN3);
		if(armed==0)
		{
			data[v4Herd_PHASE]=0;
			// If spawning the raid fails, it is retried 120 ticks later.
			if(spawnAt>0&&tick>=spawnAt&&!v4Herd_spawnRaid(data,grid,terrain,width,height,tick)) v4Herd_number(data,v4Herd_DUE0,v4Herd_DUE1,v4Herd_DUE2,v4Herd_DUE3,tick+120);
		}
		if(alive==0) return -1;
		for(int h=v4Herd_FIRST;h<=v4Herd_LAST;h++)
		{
			if(data[COOLDOWN_BASE+h]>0) data[COOLDOWN_BASE+h]--;
			if(data[SPECIAL_BASE+h]>0) data[SPECIAL_BASE+h]--;
		}
		// Every elephant's timers tick down each tick, but only one elephant acts, in turn by
		// tick%7.
		int elephant=v4Herd_FIRST+(tick%7);
		if(data[HP_BASE+elephant]<=0) return -1;
		int x=data[START_X_BASE+elephant]&255, y=data[START_Y_BASE+elephant]&255, state=data[9689+elephant];
		// A raider retreats after 2400 ticks, or after 600 once twice the hostile count is at most
		// data[9715].
		if(state==1&&(tick-raidAt>=2400||(tick-raidAt>=600&&hostiles*2<=data[v4Herd_COUNT]))){data[9689+elephant]=4;state=4;}
		if(state==4)
		{
			int homeX=data[HOME_X_BASE+elephant]&255, homeY=data[HOME_Y_BASE+elephant]&255;
			// The retreat ends next to the keeper point, or 3000 ticks after the raid.
			if(Math.abs(homeX-x)+Math.abs(homeY-y)>1&&tick-raidAt<3000){v10Wild_elephantMove(data,grid,width,height,elephant,homeX,homeY,0,terrain);return -1;}
			v4Herd_clear(data,grid,elephant);
			return -1;
		}
		if(state==0||state==2||state==3)
		{
			int target=0, score=100000, homeX=data[HOME_X_BASE+elephant]&255, homeY=data[HOME_Y_BASE+elephant]&255;
			for(int slot=1;slot<=100;slot++) if(data[1919+slot]>0)
			{
				int tx=data[slot]&255, ty=data[101+slot]&255;
				// Slots whose recorded position is out of bounds or not marked in the grid are
				// skipped.
				if(tx>=width||ty>=height||grid[ty][tx]!=slot) continue;
				int distance=Math.abs(tx-x)+Math.abs(ty-y), roam=Math.abs(tx-homeX)+Math.abs(ty-homeY);
				boolean adjacent=Math.max(Math.abs(tx-x),Math.abs(ty-y))<=1;
				// Adjacent targets ignore the roam limit and score distance-10. A diagonal
				// neighbour scores -8, which beats 2 for a target two cells straight ahead.
				if(distance<=6&&(roam<=13||adjacent)&&(adjacent?distance-10:distance)<score){score=adjacent?distance-10:distance;target=slot;}
			}
			int homeDistance=Math.abs(homeX-x)+Math.abs(homeY-y);
			boolean threatened=target>0&&Math.max(Math.abs((data[target]&255)-x),Math.abs((data[101+target]&255)-y))<=1;
			if(state==3&&(target==0||(homeDistance>12&&!threatened))){data[9689+elephant]=2;state=2;target=0;}
			if((state==0||state==2)&&target>0&&(homeDistance<=12||threatened)){data[9689+elephant]=3;state=3;}
			if(state==2){if(homeDistance>1){v10Wild_elephantMove(data,grid,width,height,elephant,homeX,homeY,0,terrain);return -1;}data[9689+elephant]=0;state=0;v4Herd_chooseRoam(data,grid,terrain,width,height,elephant);}
			if(state==3&&target>0)
			{
				int targetX=data[target]&255, targetY=data[101+target]&255;
				if(Math.max(Math.abs(targetX-x),Math.abs(targetY-y))<=1)
				{
					if(data[COOLDOWN_BASE+elephant]>0) return -1;
					data[COOLDOWN_BASE+elephant]=(byte)Math.max(7,Math.min(120,attack));
					data[SPECIAL_BASE+elephant]=7;
					data[ENEMY_STATUS_BASE+elephant]=(byte)(targetX<x?4:0);
					return targetX|(targetY<<8)|(elephant<<16);
				}
				v10Wild_elephantMove(data,grid,width,height,elephant,targetX,targetY,target,terrain);
				return -1;
			}
			if(state==0)
			{
				int roamX=data[PROFILE_BASE+elephant]&255, roamY=data[9425+elephant]&255;
				if(Math.abs(roamX-x)+Math.abs(roamY-y)<=1) v4Herd_chooseRoam(data,grid,terrain,width,height,elephant);
				v10Wild_elephantMove(data,grid,width,height,elephant,data[PROFILE_BASE+elephant]&255,data[9425+elephant]&255,0,terrain);
				return -1;
			}
		}
		int prey=0, link=(data[9447+elephant]&255)-19;
		if(link>=1&&link<=100&&data[1919+link]>0&&Math.abs((data[link]&255)-x)+Math.abs((data[101+link]&255)-y)<=6) prey=link;
		if(prey==0)
		{
			int house=v4Herd_house(data,x,y);
			prey=house>0?-house:v4Herd_human(data,x,y);
		}
		if(prey==0) return -1;
		int target=v4Herd_near(grid,x,y,prey,width,height);
		// The fallback takes any living slot in the eight surrounding cells, and the last one
		// scanned wins.
		if(target<0) for(int ty=Math.max(1,y-1);ty<=Math.min(height-2,y+1);ty++) for(int tx=Math.max(1,x-1);tx<=Math.min(width-2,x+1);tx++)
			if(grid[ty][tx]>=1&&grid[ty][tx]<=100&&data[1919+grid[ty][tx]]>0){prey=grid[ty][tx];target=tx|(ty<<8);}
		// A negative prey is a house, whose position is read at 8383-prey and 8444-prey.
		if(target<0){v10Wild_elephantMove(data,grid,width,height,elephant,prey<0?data[8383-prey]&255:data[prey]&255,prey<0?data[8444-prey]&255:data[101+prey]&255,prey,terrain);return -1;}
		if(data[COOLDOWN_BASE+elephant]>0) return -1;
		data[COOLDOWN_BASE+elephant]=(byte)Math.max(7,Math.min(120,attack));
		data[SPECIAL_BASE+elephant]=7;
		data[ENEMY_STATUS_BASE+elephant]=(byte)((target&255)<x?4:0);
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

	public static boolean v9Release_wildlifeStep( byte[] data,byte[] tables,short[] tableStart,byte[][] grid,int slot )
	{
		// The x step is at base+face and the y step 8 further on. Only the bounds of grid are
		// checked.
		int face=data[ENEMY_STATUS_BASE+slot], base=tableStart[1];
		int firstIndex=base+face, secondIndex=base+8+face;
		if(firstIndex<0||secondIndex<0||secondIndex>=tables.length) return false;
		int nextX=(data[START_X_BASE+slot]&255)+tables[firstIndex], nextY=(data[START_Y_BASE+slot]&255)+tables[secondIndex];
		return nextY>=0&&nextY<grid.length&&nextX>=0&&nextX<grid[nextY].length;
	}

	public static int v10Wild_elephantMove( byte[] data,byte[][] grid,int width,int height,int elephant,int targetX,int targetY,int targetSlot,byte[][] terrain )
	{
		int result=v4Herd_move(data,grid,width,height,elephant,targetX,targetY,targetSlot);
		if(result<0&&data[9689+elephant]==0) v4Herd_chooseRoam(data,grid,terrain,width,height,elephant);
		return result;
	}

	public static boolean v10Wild_reptileStep( byte[] data,byte[][] grid,byte[][] terrain,int width,int height,int reptile,int targetX,int targetY,int targetSlot )
	{
		boolean stepped=v6Reptile_step(data,grid,terrain,width,height,reptile,targetX,targetY,targetSlot);
		if(!stepped&&data[9689+reptile]==0)
		{
			// A blocked roaming reptile stays where it is.
			data[PROFILE_BASE+reptile]=data[START_X_BASE+reptile];
			data[9425+reptile]=data[START_Y_BASE+reptile];
		}
		return stepped;
	}

	// Runs the native herd first; reptiles only move when it reports no result.
	public static int v4Herd_tick(byte[] world, byte[][] occupancy, int width, int height, int turn, byte[][] tiles, int attack) {
		int herdResult = v4Herd_tickNative(world, occupancy, width, height, turn, tiles, attack);
		// The elephant observer runs before the branch; the reptile observer runs on both paths,
		// after any reptile move.
		ElephantMotion.observe(world, turn);
		if (herdResult >= 0) {
			ReptileMotion.observe(world, turn);
			return herdResult;
		}
		int reptileResult = v6Reptile_tick(world, occupancy, width, height, turn, tiles, attack);
		ReptileMotion.observe(world, turn);
		return reptileResult;
	}

	public static boolean v8Wild_active(int stage) { return stage >= 12 && stage <= 16; }

	public static int v8Wild_stage(int width, int height) {
		// Callers pass map width and height, so a 112×70 map gives stage 12 and any unlisted size
		// gives 0.
		return width == 112 && height == 70 ? 12 : width == 90 && height == 91 ? 13 : width == 112 && height == 54 ? 14 : width == 55 && height == 104 ? 15 : width == 80 && height == 67 ? 16 : 0;
	}

	public static int v8Wild_elephants(int stage) { return stage == 12 || stage == 13 || stage == 16 ? 2 : 1; }

	public static int v8Wild_pythons(int stage) { return stage == 12 ? 3 : stage == 13 ? 4 : 2; }

	public static int v8Wild_crocs(int stage) { return stage == 12 || stage == 16 ? 2 : stage == 15 ? 4 : 1; }

	public static int v8Wild_reptiles(int stage) { return v8Wild_pythons(stage) + v8Wild_crocs(stage); }

	static boolean v8Wild_water(int tile) { return (tile >= 6 && tile <= 8) || (tile >= 25 && tile <= 40) || tile == 179; }

	// Linear congruential generator whose 16-bit state is kept at 9407 (low) and 9429 (high).
	static int v8Wild_rand(byte[] world, int bound) {
		int seed = (((world[v4Herd_SEEDLO] & 255) | ((world[v4Herd_SEEDHI] & 255) << 8)) * 25173 + 13849) & 65535;
		world[v4Herd_SEEDLO] = (byte) seed;
		world[v4Herd_SEEDHI] = (byte) (seed >> 8);
		// The state stays within 16 bits. The result comes from the top 15 bits and lies in
		// 0..bound-1, so bound must be positive.
		return (seed >>> 1) % bound;
	}

	static int v8Wild_distance(int x1, int y1, int x2, int y2) { return Math.abs(x1 - x2) + Math.abs(y1 - y2); }

	static boolean[] v8Wild_reach(byte[][] occupancy, int w, int h, int sx, int sy) {
		boolean[] seen = new boolean[w * h];
		short[] q = new short[w * h];
		int head = 0;
		int tail = 1;
		q[0] = (short) (sy * w + sx);
		seen[sy * w + sx] = true;
		while (head < tail) {
			short cur = q[head++];
			int x = cur % w;
			int y = cur / w;
			for (int i = 0; i < 4; i++) {
				int nx = x + (i == 0 ? 1 : i == 1 ? -1 : 0);
				int ny = y + (i == 2 ? 1 : i == 3 ? -1 : 0);
				// Cells within two tiles of the edge and cells with negative occupancy are never
				// reached.
				if (nx > 1 && ny > 1 && nx < w - 2 && ny < h - 2 && !seen[ny * w + nx] && occupancy[ny][nx] >= 0) {
					seen[ny * w + nx] = true;
					q[tail++] = (short) (ny * w + nx);
				}
			}
		}
		return seen;
	}

	static int[] v8Wild_houses(byte[][] occupancy, int w, int h) {
		int[] d = new int[w * h];
		short[] q = new short[w * h];
		int head = 0;
		int tail = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				d[i] = 999;
				// Every occupancy value from -60 to -1 is a source. A cell with no source keeps
				// 999, which passes the house-distance test.
				if (occupancy[y][x] < 0 && occupancy[y][x] >= -60) {
					d[i] = 0;
					q[tail++] = (short) i;
				}
			}
		}
		while (head < tail) {
			short cur = q[head++];
			int x = cur % w;
			int y = cur / w;
			for (int i = 0; i < 4; i++) {
				int nx = x + (i == 0 ? 1 : i == 1 ? -1 : 0);
				int ny = y + (i == 2 ? 1 : i == 3 ? -1 : 0);
				if (nx >= 0 && ny >= 0 && nx < w && ny < h && d[ny * w + nx] == 999) {
					d[ny * w + nx] = d[cur] + 1;
					q[tail++] = (short) (ny * w + nx);
				}
			}
		}
		return d;
	}

	static int v8Wild_trees(byte[][] tiles, int x, int y, int radius, boolean dead) {
		int n = 0;
		for (int yy = Math.max(1, y - radius); yy < Math.min(tiles.length - 1, y + radius + 1); yy++) {
			for (int xx = Math.max(1, x - radius); xx < Math.min(tiles[yy].length - 1, x + radius + 1); xx++) {
				int tile = tiles[yy][xx] & 255;
				if ((tile >= 180 && tile <= 231) || (dead && tile >= 63 && tile <= 75))
					n++;
			}
		}
		return n;
	}

	static int v8Wild_room(byte[][] occupancy, int x, int y) {
		int n = 0;
		for (int yy = y - 2; yy <= y + 2; yy++)
			for (int xx = x - 2; xx <= x + 2; xx++)
				if (yy >= 1 && yy < occupancy.length - 1 && xx >= 1 && xx < occupancy[yy].length - 1 && occupancy[yy][xx] >= 0)
					n++;
		return n;
	}

	static boolean v8Wild_bank(byte[][] tiles, int x, int y) {
		if (v8Wild_water(tiles[y][x] & 255))
			return false;
		for (int yy = Math.max(1, y - 2); yy <= Math.min(tiles.length - 2, y + 2); yy++)
			for (int xx = Math.max(1, x - 2); xx <= Math.min(tiles[yy].length - 2, x + 2); xx++)
				if (v8Wild_water(tiles[yy][xx] & 255))
					return true;
		return false;
	}

	static boolean v8Wild_bridge(byte[][] tiles, int x, int y) {
		// Indexes up to two cells out without bounds checks; the candidate loop keeps x and y at
		// least 3 from every edge.
		return ((v8Wild_water(tiles[y - 1][x] & 255) || v8Wild_water(tiles[y - 2][x] & 255)) && (v8Wild_water(tiles[y + 1][x] & 255) || v8Wild_water(tiles[y + 2][x] & 255)))
				|| ((v8Wild_water(tiles[y][x - 1] & 255) || v8Wild_water(tiles[y][x - 2] & 255)) && (v8Wild_water(tiles[y][x + 1] & 255) || v8Wild_water(tiles[y][x + 2] & 255)));
	}

	static void v8Wild_create(byte[] world, byte[][] occupancy, int a, int kind, int x, int y) {
		for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
			world[t + a] = 0;
		world[SPECIES_BASE + a] = (byte) kind;
		world[ACTION_BASE + a] = 1;
		world[STEP_BASE + a] = 11;
		world[HP_BASE + a] = (byte) (kind == ELEPHANT ? v4Herd_HP : kind == PYTHON ? 40 : 70);
		world[HOME_X_BASE + a] = (byte) x;
		world[PROFILE_BASE + a] = (byte) x;
		world[START_X_BASE + a] = (byte) x;
		world[HOME_Y_BASE + a] = (byte) y;
		world[PROFILE_BASE + a + 22] = (byte) y;
		world[START_Y_BASE + a] = (byte) y;
		occupancy[y][x] = (byte) (WILDLIFE_FIRST + a);
	}

	public static void v8Wild_init(byte[] world, byte[][] occupancy, byte[][] tiles, int width, int height) {
		int stage = v8Wild_stage(width, height);
		if (!v8Wild_active(stage))
			return;
		// A layout already marked with an elephant in slot 4 is kept.
		if (world[SPECIES_BASE + v4Herd_META] == ELEPHANT)
			return;
		for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
			world[t + v4Herd_META] = 0;
		world[SPECIES_BASE + v4Herd_META] = ELEPHANT;
		int seed = Lockstep.timeSeed() ^ ((world[2929] & 255) << 8) ^ (world[3030] & 255);
		// The seed and the raid threshold are written only after the slot-4 clear, because 9385,
		// 9407 and 9429 sit in slot 4's column of the 22-wide tables (9359 + 22·k + 4), and that
		// clear would wipe them.
		world[v4Herd_SEEDLO] = (byte) seed;
		world[v4Herd_SEEDHI] = (byte) (seed >> 8);
		world[PENDING_SPECIAL_SLOT] = (byte) (2 + v8Wild_rand(world, 2));
		for (int i = v4Herd_FIRST - v8Wild_reptiles(stage); i <= v4Herd_LAST; i++)
			for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
				world[t + i] = 0;
		boolean[] reach = v8Wild_reach(occupancy, width, height, world[1] & 255, world[102] & 255);
		int[] house = v8Wild_houses(occupancy, width, height);
		int[] herdDistance = new int[width * height];
		for (int y = 2; y < height - 2; y++)
			for (int x = 2; x < width - 2; x++) {
				int best = 999;
				// Takes the smallest Manhattan distance to any entry 1..100 whose flag at 1919+i
				// is positive. It stays 999 when there are none.
				for (int i = 1; i <= 100; i++)
					if (world[1919 + i] > 0)
						best = Math.min(best, v8Wild_distance(x, y, world[i] & 255, world[101 + i] & 255));
				herdDistance[y * width + x] = best;
			}
		int total = v8Wild_elephants(stage) + v8Wild_reptiles(stage);
		for (int attempt = 0; attempt < 24; attempt++) {
			for (int i = v4Herd_FIRST - v8Wild_reptiles(stage); i <= v4Herd_LAST; i++) {
				int ox = world[START_X_BASE + i] & 255;
				int oy = world[START_Y_BASE + i] & 255;
				// Undoes the last attempt, clearing a grid cell only if it still holds this slot's
				// id.
				if (ox < width && oy < height && occupancy[oy][ox] == WILDLIFE_FIRST + i)
					occupancy[oy][ox] = 0;
				for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
					world[t + i] = 0;
			}
			boolean complete = true;
			for (int n = 0; n < total; n++) {
				// Crocodiles are placed first, then elephants, then pythons.
				int kind = n < v8Wild_crocs(stage) ? CROCODILE : n < v8Wild_crocs(stage) + v8Wild_elephants(stage) ? ELEPHANT : PYTHON;
				// Example for stage 12 (3 pythons, 2 crocs, 2 elephants): crocs go to slots 13 and
				// 14, elephants to 15 and 16, pythons to 10, 11 and 12.
				int entry = kind == CROCODILE ? v4Herd_FIRST - v8Wild_reptiles(stage) + v8Wild_pythons(stage) + n : kind == ELEPHANT ? v4Herd_FIRST + n - v8Wild_crocs(stage) : v4Herd_FIRST - v8Wild_reptiles(stage) + n - v8Wild_crocs(stage) - v8Wild_elephants(stage);
				int best = -1;
				int sum = 0;
				// Up to three passes with looser spacing; later passes run only when no cell
				// qualified.
				for (int relax = 0; relax < 3 && best < 0; relax++)
					for (int y = 3; y < height - 3; y++)
						for (int x = 3; x < width - 3; x++) {
							int i = y * width + x;
							int tile = tiles[y][x] & 255;
							if (occupancy[y][x] != 0 || !reach[i] || v8Wild_water(tile) || herdDistance[i] < 29 || house[i] < 23 || (kind == CROCODILE && (!v8Wild_bank(tiles, x, y) || v8Wild_bridge(tiles, x, y) || v8Wild_room(occupancy, x, y) < 12)) || (kind == ELEPHANT && v8Wild_room(occupancy, x, y) < 18))
								continue;
							boolean safe = true;
							for (int other = 0; other < 22; other++) {
								if (world[HP_BASE + other] <= 0)
									continue;
								int species = world[SPECIES_BASE + other] & 255;
								// Other actors count for spacing only if they are wildlife or have
								// kind 1, and only while their HP is above zero.
								if (species != PYTHON && species != CROCODILE && species != ELEPHANT && world[ACTION_BASE + other] != 1)
									continue;
								// Radius 12 between crocodiles, 18 between elephants, 9 otherwise.
								// Pass 1 gives 9, 15 and 6; pass 2 gives 12 for elephant pairs and
								// 6 for the rest.
								int radius = kind == CROCODILE && species == CROCODILE ? 12 : kind == ELEPHANT && species == ELEPHANT ? 18 : 9;
								if (relax == 1)
									radius = Math.max(6, radius - 3);
								if (relax == 2)
									radius = kind == ELEPHANT && species == ELEPHANT ? 12 : 6;
								if (v8Wild_distance(x, y, world[START_X_BASE + other] & 255, world[START_Y_BASE + other] & 255) < radius) {
									safe = false;
									break;
								}
							}
							if (!safe)
								continue;
							int trees = v8Wild_trees(tiles, x, y, kind == ELEPHANT ? 7 : 5, kind == PYTHON);
							// Non-crocodiles need at least one tree in range, and pythons also
							// count tiles 63–75. Weights run from 2 to 13, crocodiles get a flat
							// 3, and stage 16 flattens the middle third to 1.
							if (kind != CROCODILE && trees == 0)
								continue;
							int weight = 1 + Math.min(12, trees);
							if (kind == CROCODILE)
								weight = 3;
							if (stage == 16 && y > height / 3 && y < height * 2 / 3)
								weight = 1;
							sum += weight;
							// Each candidate replaces the pick with chance weight/sum, so the
							// final cell is chosen in proportion to its weight in one pass.
							if (v8Wild_rand(world, sum) < weight)
								best = i;
						}
				if (best < 0) {
					complete = false;
					break;
				}
				v8Wild_create(world, occupancy, entry, kind, best % width, best / width);
			}
			if (complete)
				return;
		}
		// Thrown after 24 failed attempts.
		throw new RuntimeException("No complete safe wildlife layout " + stage);
	}

	public static boolean v6Reptile_isSlot(byte[] world, int a) {
		return world != null && a >= 9 && a <= 14 && (world[SPECIES_BASE + a] == PYTHON || world[SPECIES_BASE + a] == CROCODILE);
	}

	public static boolean v6Reptile_custom(byte[] world, int a) {
		return v6Reptile_isSlot(world, a) || (world != null && a >= v4Herd_FIRST && a <= v4Herd_LAST && world[SPECIES_BASE + a] == ELEPHANT);
	}

	public static boolean v6Reptile_naturalFree(byte[] world, int stage) {
		for (int i = 0; i < 22; i++)
			if (world[HP_BASE + i] == 0 && (!v8Wild_active(stage) || (i != v4Herd_META && i < v4Herd_FIRST - v8Wild_reptiles(stage))))
				return true;
		return false;
	}

	/**
	 * During an active stage, slot 4 and the wildlife slots report 1 instead of their stored HP.
	 */
	public static int v6Reptile_nativeHealth(byte[] world, int a, int stage) { return v8Wild_active(stage) && (a == v4Herd_META || a >= v4Herd_FIRST - v8Wild_reptiles(stage)) ? 1 : (int) world[HP_BASE + a]; }

	/**
	 * Python attacks deal three quarters of base, at least 1, so base 10 gives 7.
	 */
	public static int v6Reptile_power(int base, byte[] world, int attacker) { return v6Reptile_isSlot(world, attacker) && world[SPECIES_BASE + attacker] == PYTHON ? Math.max(1, base * 3 / 4) : base; }

	public static void v6Reptile_savedStore(byte[] world, int i, int value) {
		// For indices 9698..9710 (slots 9..21, after subtracting 9689) the write is skipped when
		// that slot holds custom wildlife.
		if (world.length <= SPECIAL_BASE || i < 9698 || i > 9710 || !v6Reptile_custom(world, i - 9689))
			world[i] = (byte) value;
	}

	static boolean v6Reptile_water(int tile) { return (tile >= 6 && tile <= 8) || (tile >= 25 && tile <= 40) || tile == 179; }

	static boolean v6Reptile_bank(byte[][] tiles, int x, int y) {
		if (v6Reptile_water(tiles[y][x] & 255))
			return false;
		for (int yy = y - 2; yy <= y + 2; yy++)
			for (int xx = x - 2; xx <= x + 2; xx++)
				if (yy >= 0 && yy < tiles.length && xx >= 0 && xx < tiles[yy].length && v6Reptile_water(tiles[yy][xx] & 255))
					return true;
		return false;
	}

	public static void v6Reptile_pond(byte[][] tiles, byte[][] occupancy, int width, int height) { }

	public static void v6Reptile_init(byte[] world, byte[][] occupancy, byte[][] tiles, int width, int height) {
		v8Wild_init(world, occupancy, tiles, width, height);
	}

	static boolean v6Reptile_permitted(byte[] world, byte[][] tiles, int a, int x, int y) {
		int homeX = world[HOME_X_BASE + a] & 255;
		int homeY = world[HOME_Y_BASE + a] & 255;
		// Pythons stay within 5 Manhattan steps of home and others within 7. Crocodiles must also
		// stay on a bank tile.
		return Math.abs(x - homeX) + Math.abs(y - homeY) <= (world[SPECIES_BASE + a] == PYTHON ? 5 : 7)
				&& !v6Reptile_water(tiles[y][x] & 255) && (world[SPECIES_BASE + a] != CROCODILE || v6Reptile_bank(tiles, x, y));
	}

	static boolean v6Reptile_step(byte[] world, byte[][] occupancy, byte[][] tiles, int width, int height, int a, int tx, int ty, int strike) {
		int x = world[START_X_BASE + a] & 255;
		int y = world[START_Y_BASE + a] & 255;
		int total = width * height;
		// The buffers only grow and are shared by every call.
		if (v6Reptile_queue == null || v6Reptile_queue.length < total) {
			v6Reptile_queue = new short[total];
			v6Reptile_parent = new short[total];
		}
		for (int i = 0; i < total; i++)
			v6Reptile_parent[i] = -1;
		short target = -1;
		int start = y * width + x;
		int head = 0;
		int tail = 1;
		v6Reptile_queue[0] = (short) start;
		v6Reptile_parent[start] = (short) start;
		while (head < tail) {
			short cur = v6Reptile_queue[head++];
			int cx = cur % width;
			int cy = cur / width;
			// When striking, any cell next to the target ends the search; otherwise only the
			// target cell does.
			if (strike > 0 ? Math.abs(cx - tx) + Math.abs(cy - ty) == 1 : cx == tx && cy == ty) {
				target = cur;
				break;
			}
			for (int d = 0; d < 4; d++) {
				int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nx < 2 || ny < 2 || nx >= width - 2 || ny >= height - 2)
					continue;
				int id = ny * width + nx;
				if (v6Reptile_parent[id] >= 0 || occupancy[ny][nx] != 0 || !v6Reptile_permitted(world, tiles, a, nx, ny))
					continue;
				v6Reptile_parent[id] = cur;
				v6Reptile_queue[tail++] = (short) id;
			}
		}
		// Returns false if the target is unreachable or already reached.
		if (target < 0 || target == start)
			return false;
		// The start is its own parent, so this stops at the first cell of the path and the actor
		// moves exactly one cell.
		while (v6Reptile_parent[target] != start)
			target = v6Reptile_parent[target];
		int nx = target % width;
		int ny = target / width;
		if (occupancy[y][x] == WILDLIFE_FIRST + a)
			occupancy[y][x] = 0;
		occupancy[ny][nx] = (byte) (WILDLIFE_FIRST + a);
		world[START_X_BASE + a] = (byte) nx;
		world[START_Y_BASE + a] = (byte) ny;
		// Leftward moves set status 4 and rightward moves set 0. Vertical moves leave the status
		// unchanged.
		if (nx != x)
			world[ENEMY_STATUS_BASE + a] = (byte) (nx < x ? 4 : 0);
		world[ATTACK_BASE + a] = 10;
		return true;
	}

	// Counts down the reptile timers, then runs living reptiles in an order rotated by turn
	// and returns the first non-negative result.
	public static int v6Reptile_tick(byte[] world, byte[][] occupancy, int width, int height, int turn, byte[][] tiles, int attack) {
		// All living reptiles' timers tick down before any of them acts.
		for (int i = 9; i <= 14; i++)
			if (v6Reptile_isSlot(world, i) && world[HP_BASE + i] > 0) {
				if (world[COOLDOWN_BASE + i] > 0)
					world[COOLDOWN_BASE + i]--;
				if (world[SPECIAL_BASE + i] > 0)
					world[SPECIAL_BASE + i]--;
				if (world[ATTACK_BASE + i] > 0)
					world[ATTACK_BASE + i]--;
			}
		for (int offset = 0; offset < 6; offset++) {
			// On turn 3 the order is 12, 13, 14, 9, 10, 11.
			int a = 9 + ((turn + offset) % 6);
			if (!v6Reptile_isSlot(world, a) || world[HP_BASE + a] <= 0)
				continue;
			int result = v6Reptile_tickOne(world, occupancy, width, height, turn, tiles, attack, a);
			if (result >= 0)
				return result;
		}
		return -1;
	}
}
