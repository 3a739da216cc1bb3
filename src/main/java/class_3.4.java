import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class class_3
extends Canvas implements Runnable {
    static int field_267 = -6;
    static int field_268 = -7;
    boolean field_269 = true;
    class_2 field_271;
    class_1 field_272;
    boolean field_273;
    int field_274;
    int field_290 = 1;
    byte[] field_292;
    short[] field_293;
    int field_302;
    boolean field_303;
    boolean field_304;
    boolean field_305;
    boolean field_306;
    boolean field_307;
    byte field_310;
    static boolean field_311;
    static boolean field_312;
    byte field_313;
    int field_314;
    int field_315;
    boolean field_317;
    boolean field_318;
    byte field_320;
    byte field_321;
    int field_329 = -1;
    byte field_336;
    boolean field_337;
    byte field_338;
    byte field_339;
    byte field_343;
    byte field_344 = 2;
    short field_345;
    short field_346;
    byte field_349;
    boolean field_361 = false;
    boolean field_362 = false;
    byte field_363;
    boolean field_371 = false;
    byte field_378;
    byte field_379;
    byte field_380;
    byte field_381;
    short field_399 = 96;
    short field_400 = 96;
    short field_401 = 96;
    short field_402 = 96;
    short[][] field_409;
    byte[] field_410;
    byte field_435;
    byte field_436;
    int field_438;
    boolean field_444;
    boolean field_447;
    boolean field_448;
    boolean[] field_484 = new boolean[20];
    boolean[] field_487 = new boolean[9];
    boolean field_488;
    boolean field_514;
    byte field_519;
    byte field_524;
    byte field_525;
    byte[] field_527;
    byte field_529;
    boolean field_530;
    boolean field_531;
    byte field_532;
    boolean field_540;
    boolean field_541;
    byte field_542;
    byte field_543;
    static int field_545;
    int field_546;
    int field_547;
    int field_548;
    boolean field_553;
    byte[] field_554;
    boolean field_558;
    byte field_559;
    boolean field_579;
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
            this.field_271.method_188();
            this.field_559 = 1;
            this.field_271.method_187(4, 46, 9, (byte)0, (byte)9);
            this.method_327((byte)0, (byte)48, (byte)9, (byte)3, (byte)0);
            this.field_410[2934] = 14;
            this.field_410[611] = 2;
            this.field_559 = 2;
            this.field_271.method_187(1, 44, 9, (byte)1, (byte)2);
            this.field_271.method_187(1, 45, 11, (byte)1, (byte)2);
            this.field_410[658] = 7;
            this.field_271.method_187(1, 48, 11, (byte)1, (byte)2);
            this.field_410[659] = 5;
            this.field_271.method_187(2, 48, 9, (byte)1, (byte)2);
            this.field_409[0][17] = 0;
        } else if (this.field_519 == 38) {
            this.field_271.method_188();
            this.method_335((byte)0, 2, 52, 18, 2, true, -1);
            this.method_335((byte)0, 2, 54, 16, 2, true, -1);
            this.method_335((byte)0, 2, 55, 19, 2, true, -1);
            this.method_335((byte)0, 2, 58, 19, 2, true, -1);
            this.field_559 = 0;
            this.field_271.method_187(5, 60, 12, (byte)0, (byte)0);
            this.field_559 = 2;
            this.method_268(57, 17, 1);
            this.field_272.method_12();
        } else if (this.field_519 == 43) {
            this.method_330(52, 7);
        } else if (this.field_519 == 45) {
            this.field_271.method_189();
            this.method_330(57, 30);
            this.method_371(1, 54, 30, 5);
            this.method_371(1, 54, 31, 5);
            this.method_371(1, 55, 31, 5);
            this.method_371(1, 55, 32, 5);
        } else if (this.field_519 == 48) {
            this.field_339 = 2;
            this.method_352();
            this.field_271.field_111 = 6;
            this.method_353();
            this.field_339 = 3;
            this.method_335((byte)0, 24, 18, 67, 2, true, -1);
            this.method_335((byte)0, 25, 19, 69, 2, true, -1);
            this.method_335((byte)0, 25, 21, 71, 2, true, -1);
            this.field_409[0][12] = 0;
            this.method_327((byte)0, (byte)26, (byte)69, (byte)60, (byte)0);
            this.field_409[0][17] = 1;
            this.field_271.method_187(7, 26, 69, (byte)0, (byte)2);
            this.method_268(23, 69, 1);
            this.field_271.method_187(2, 1, 69, (byte)1, (byte)3);
            this.method_327((byte)1, (byte)21, (byte)69, (byte)60, (byte)0);
            this.field_410[659] = 0;
            this.field_410[2982] = 42;
            this.method_329(53, -2);
            this.field_410[657] = 0;
        }
    }

    // ends a phase and advances the stage when needed
    private void method_267() {
        this.field_271.method_49();
        if (this.field_519 == 26) {
            // field_337 is cleared only for the method_270 call and set again after it.
            this.field_337 = false;
            this.method_270();
            this.field_337 = true;
        }
        if (this.field_529 == 9) {
            this.field_271.method_90();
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
            this.field_272.method_12();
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
        // Values of 50 and up are stored 49 too high: 52 becomes 3, and field_112 then comes from
        // offset 2 of table 294.
        if (this.field_271.field_111 >= 50) {
            this.field_271.field_150 = this.field_519 == 15 ? 1000000 : this.field_274;
            this.field_271.field_111 = (byte)(this.field_271.field_111 - 49);
            this.field_271.field_112 = this.field_292[this.field_293[294] + this.field_271.field_111 - 1];
            this.field_271.field_239 = 0;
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

    private void method_268(int i, int i1, int i2) {
        for (int slot = 0; slot < this.field_527.length; ++slot) {
            // slots from 6 on are always affected
            if (slot == i2 || slot >= 6) {
                this.method_269(i, i1, this.field_527[slot]);
            }
        }
    }

    private void method_269(int i, int i1, int i2) {
        this.field_410[2828 + i2] = 69;
        this.field_410[3131 + i2] = (byte)i;
        this.field_410[3232 + i2] = (byte)i1;
        this.field_410[6161 + i2] = 2;
        this.field_410[4747 + i2] = 0;
        // Clears bit 0x40 and keeps the other bits.
        this.field_410[7979 + i2] = (byte)(this.field_410[7979 + i2] & 0xBF);
    }

    final void method_270() {
        // The previous values are copied before field_339 advances.
        this.field_399 = this.field_401;
        this.field_400 = this.field_402;
        ++this.field_339;
        this.method_355();
        // field_154 points at four-wide entries of table 219: field_339 = 3 gives base + 12.
        this.field_271.field_154 = this.field_293[219] + this.field_339 * 4;
    }

    final void method_271(byte actionType, byte actionX, byte actionY) {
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
            this.field_524 = actionX;
            this.field_525 = actionY;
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
            int t = (this.keyTail + 1) % this.keyQueue.length;
            if (t == this.keyHead) {
                // queue full: drop the input
                return;
            } else {
                this.keyQueue[this.keyTail] = press ? key * 2 : key * 2 + 1;
                this.keyTail = t;
            }
        }
    }

    private void drainKeys() {
        while (true) {
            int order;
            synchronized (this.keyQueue) {
                if (this.keyHead == this.keyTail) {
                    return;
                }
                // Only the dequeue is locked. The handler runs after the lock is released, so
                // keyPressed can keep queueing while a key is handled.
                order = this.keyQueue[this.keyHead];
                this.keyHead = (this.keyHead + 1) % this.keyQueue.length;
            }
            // Arithmetic shift plus the low bit undo queueKey's encoding for negative codes too:
            // -6 is queued as -12 for a press and -11 for a release, and both shift back to -6.
            int key = order >> 1;
            if ((order & 1) == 0) {
                this.keyPressedNow(key);
            } else {
                this.keyReleasedNow(key);
            }
        }
    }

    private void queuePointer(int evtCode, int evtX, int evtY) {
        // wheel events carry deltas, not screen points
        if ((evtCode & 3) != 3 && ScreenScale.active(this)) {
            evtX = ScreenScale.toBaseX(this, evtX);
            evtY = ScreenScale.toBaseY(this, evtY);
        }
        synchronized (this.ptrQueue) {
            // Each event takes four ints (code, x, y, time), so ptrQueue's length must be a
            // multiple of 4 or a record would straddle the wrap.
            int t = (this.ptrTail + 4) % this.ptrQueue.length;
            if (t == this.ptrHead) {
                return;
            }
            this.ptrQueue[this.ptrTail] = evtCode;
            this.ptrQueue[this.ptrTail + 1] = evtX;
            this.ptrQueue[this.ptrTail + 2] = evtY;
            // The time is kept as an offset from ptrT0 so it fits an int; drainPointerQueue adds
            // ptrT0 back.
            this.ptrQueue[this.ptrTail + 3] = (int)(System.currentTimeMillis() - this.ptrT0);
            this.ptrTail = t;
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
            int act = this.getKeyCode(8);
            // Falls back to -5 when FIRE has no key or the lookup throws.
            return act != 0 ? act : -5;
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
        int diam = 10;
        int screenX = sw - 62;
        int screenY = portrait || this.field_546 <= 0 ? V4Screen.pick(320, 240) - 26 : this.field_548 + this.field_546 * field_545;
        // The gap between screenY and screenX must fit both buttons plus a margin: 2 * 2 * 10 + 10
        // = 50. With sw 320, screenX is 258. A screenY of 200 leaves 58, so the pair centres at
        // 229 with buttons at 216 and 242.
        if (screenX - screenY >= diam * 2 * 2 + 10) {
            int cx = (screenY + screenX) / 2;
            return new int[] {cx - diam - 3, sh - 22, cx + diam + 3, sh - 22, diam};
        }
        if (portrait) {
            return new int[] {sw - 14, sh - 50, sw - 14, sh - 74, diam};
        }
        return new int[] {sw - 86, sh - 39, sw - 62, sh - 39, 9};
    }

    private void paintAdjustButtons(Graphics g) {
        int[] b = adjustButtons();
        if (b == null) {
            return;
        }
        // Resets the clip so an earlier clip cannot cut the buttons off.
        g.setClip(0, 0, V4Screen.width(), V4Screen.height());
        for (int i = 0; i < 2; ++i) {
            int x = this.field_345 + b[i * 2];
            int y = this.field_346 + b[i * 2 + 1];
            int d = b[4];
            g.setColor(0x4E2E12);
            // A disc one pixel wider in the dark colour is drawn first as an outline.
            g.fillArc(x - d - 1, y - d - 1, 2 * d + 3, 2 * d + 3, 0, 360);
            g.setColor(0xE8742A);
            g.fillArc(x - d, y - d, 2 * d + 1, 2 * d + 1, 0, 360);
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
        for (int c = 1; c <= 50; ++c) {
            if (this.field_410[1919 + c] > 0 && this.field_410[1414 + c] >= 12) {
                // The flag is raised before the call because method_271 lets action 18 through
                // even while field_531 is set. This stops the loop from firing again on later
                // ticks.
                this.field_531 = true;
                this.method_271((byte)18, (byte)c, (byte)c);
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
            tribes.method_199((int)waitMs);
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
                tribes.method_199((int)Math.max(1L, sliceMs));
                continue;
            }
            tribes.method_199((int)Math.min(remaining, 20L));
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
            int k = this.touchKeys[this.touchKeyHead];
            this.touchKeyHead = (this.touchKeyHead + 1) % this.touchKeys.length;
            this.keyPressedNow(k);
            this.touchKeyDown = k;
        }
    }

    // queues a pointer event from another source
    public final void pointerFrom(int from, int evt, int evtX, int evtY) {
        this.queuePointer(from + evt * 4, evtX, evtY);
    }

    protected final void pointerPressed(int evtX, int evtY) {
        this.queuePointer(0, evtX, evtY);
    }

    protected final void pointerDragged(int evtX, int evtY) {
        this.queuePointer(1, evtX, evtY);
    }

    protected final void pointerReleased(int evtX, int evtY) {
        this.queuePointer(2, evtX, evtY);
    }

    public final void wheelScroll(int evtX, int evtY) {
        this.queuePointer(3, evtX, evtY);
    }

    protected final void keyPressed(int act) {
        // With Lockstep active, keys are queued and handled only when drainKeys runs.
        if (Lockstep.active) {
            // while the overlay blocks input, only the soft keys pass
            if (NetOverlay.blocksInput()
                    && act != field_267 && act != -field_267
                    && act != field_268 && act != -field_268
                    && act != 117 && act != 106
                    && act != -6 && act != -7) {
                return;
            }
            this.queueKey(act, true);
            return;
        }
        this.keyPressedNow(act);
    }

    protected final void keyReleased(int act) {
        if (Lockstep.active) {
            this.queueKey(act, false);
            return;
        }
        this.keyReleasedNow(act);
    }

    private void keyPressedNow(int act) {
        if (V2Runtime.method_1(this.field_339, this.field_344, this.field_435, act)) {
            return;
        }
        // Normalized only after V2Runtime.method_1, which sees the raw code.
        int normalized = v9Release_key(act);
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
            case 51: {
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
        // These values are the Canvas game actions: 8 FIRE, 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
        if (this.field_302 == 8 || normalized == 103) {
            this.field_307 = true;
            this.field_361 = true;
            ++this.field_314;
            if (!this.field_362) {
                this.field_363 = 0;
            }
            return;
        }
        if (this.field_302 == 1 || normalized == 116) {
            this.field_303 = true;
            return;
        }
        if (this.field_302 == 6 || normalized == 98) {
            this.field_304 = true;
            return;
        }
        if (this.field_302 == 2 || normalized == 102) {
            this.field_305 = true;
            return;
        }
        if (this.field_302 == 5 || normalized == 104) {
            this.field_306 = true;
        }
    }
}
