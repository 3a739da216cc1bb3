import javax.microedition.lcdui.Canvas;

/**
 * Touch and mouse gesture handling for the game screen, fed by TouchInput.handle: a still tap
 * acts on the map or the panels, a drag pans the map (or box-selects on a touch hold / left
 * mouse drag), a long touch press triggers the left soft key on the map, and the wheel pans.
 *
 * When this device is a spectator, drags and arrow keys only pan the camera; taps, box-select
 * and long-press are ignored.
 */
final class TouchInput {
    // gesture type (low 2 bits of the packed event) + touch source (bits 2..)
    static final int PRESS = 0, DRAG = 1, RELEASE = 2, SCROLL = 3;
    static final int SRC_TOUCH = 0, SRC_MOUSE = 1, SRC_MOUSE_RIGHT = 2;
    /** drag beyond this px (raw) starts a drag gesture */
    private static final int DRAG_START = 6;
    /** touch held still this long on the map triggers the long-press action */
    private static final long LONG_PRESS_MS = 550;
    /** touch held still this long before dragging -> box-select instead of pan */
    private static final long BOX_HOLD_MS = 300;

    /** smooth pixel panning (fine sub-cell offsets); otherwise whole-cell panning. */
    static boolean smooth;

    private static int downX, downY, lastX, lastY, src;
    private static long downAt; private static boolean down, dragging, longDone;
    /** touch rect-select in progress / released and waiting to be committed */
    private static boolean boxHeld, boxFinish;
    private static int boxX, boxY, boxEdgeWait, resetPressCount;
    /** fine pan remainder in pixels, and a repaint request */
    static int subX, subY;  static boolean redraw;
    // gesture mode for the current PRESS..RELEASE drag
    private static final int M_NONE = 0, M_PAN = 1, M_BOX = 2;
    private static int mode;

    private TouchInput() {}

    // geometry of the on-screen menu, set via menuLayout; lets taps hit its rows.
    private static int menuScreen = -1, menuY0, menuStep, menuCount, menuBase, menuCx;

    static void menuLayout(int screen, int y0, int step, int count, int base, int cx) {
        menuScreen = screen; menuY0 = y0; menuStep = step; menuCount = count; menuBase = base; menuCx = cx;
    }
    /** true while a gesture or key pan needs continuous frames. */
    static boolean live() { return smooth && (down || boxHeld || keyDx != 0 || keyDy != 0); }

    /** current arrow-key pan direction (-1,0,+1); arrow keys pan the map a little every frame */
    private static volatile int keyDx, keyDy;
    private static long keyPanAt;

    /** arrow keys set the pan direction. Key codes: left -3, right -4, up -1, down -2. */
    static void spectatorKey(int key, boolean pressed) {
        // A release only clears the axis if it still holds that key's direction. Releasing left
        // while right is held keeps the right pan.
        if (key == -3)      keyDx = pressed ? -1 : (keyDx == -1 ? 0 : keyDx);
        else if (key == -4) keyDx = pressed ?  1 : (keyDx == 1  ? 0 : keyDx);
        else if (key == -1) keyDy = pressed ? -1 : (keyDy == -1 ? 0 : keyDy);
        else if (key == -2) keyDy = pressed ?  1 : (keyDy == 1  ? 0 : keyDy);
    }

    /** pans the camera at a fixed screen-px rate so the speed is frame-rate independent. */
    static void keyPan(GameCanvas g) {
        long now = System.currentTimeMillis();
        // The gap is capped at 60 ms, so the first call (keyPanAt still 0) or a long stall moves
        // at most one capped step. dt <= 0 skips frames where the clock did not advance.
        long dt = Math.min(60, now - keyPanAt); keyPanAt = now;
        if ((keyDx == 0 && keyDy == 0) || !inGame(g) || dt <= 0) return;
        // For example, 16 ms gives 5 px and 60 ms gives 21 px, with at least 1 px per frame.
        int step = (int) Math.max(1, (dt * 36) / 100); // ~360 screen px / sec
        pan(g, keyDx * step, keyDy * step);
    }

    /** true while the menu laid out by menuLayout is showing. */
    private static boolean menuShown(GameCanvas g) {
        return menuCount > 0 && screenId(g) == menuScreen;
    }

    /**
     * Screen ids stay distinct only while screen is below 1000.
     */
    private static int screenId(GameCanvas g) { return g.screenState * 1000 + g.screen; }

    // a tap on a row of the visible menu selects that row and fires it.
    private static boolean tapMenu(GameCanvas g, int sx, int sy) {
        if (menuCount <= 0 || menuStep <= 0 || screenId(g) != menuScreen) return false;
        if (Math.abs(sx - menuCx) > 110) return false;
        // For example, y0 = 100 and step = 20 give top = 97, and sy = 120 is row 1. Taps just
        // above top also truncate to row 0, hence the sy < top check.
        int top = menuY0 - menuStep / 2 + 7, row = (sy - top) / menuStep;
        if (sy < top || row < 0 || row >= menuCount) return false;
        g.menuItem = menuBase + row;
        g.screenChanged = true; press(g, g.fireCode());
        return true;
    }

    /**
     * One gesture event. {@code event} packs the type (low 2 bits) and the source (bits 2..).
     * For SCROLL, x/y are the wheel deltas and pan the map; otherwise they are the pointer position
     * and {@code time} the event time.
     */
    static void handle(GameCanvas g, int event, int x, int y, long time) {
        // The source is event >> 2, read on PRESS.
        int type = event & 3;
        if (type == SCROLL) {
            if (inGame(g)) pan(g, x * 22, y * 16);
            return;
        }
        if (type == PRESS) {
            down = true; src = event >> 2; dragging = false; longDone = false; mode = M_NONE;
            lastX = downX = x; lastY = downY = y; downAt = time;
            return;
        }
        // A drag or release without a prior press is ignored.
        if (!down) return;
        if (type == DRAG) {
            if (!dragging && (Math.abs(x - downX) > DRAG_START || Math.abs(y - downY) > DRAG_START)) {
                dragging = true;
                // spectator: any drag just pans the camera.
                if (Lockstep.spectator && inGame(g)) {
                    mode = M_PAN;
                } else
                // after a long-press, or off the map, a drag does nothing.
                // otherwise left mouse box-selects, right mouse pans, and touch box-selects only
                // when it was held still long enough on a tile without a building, else pans.
                if (longDone || !inGame(g) || !onMap(g, downX, downY)) {
                } else if (src == SRC_MOUSE) { startBox(g, x, y);
                } else if (src == SRC_MOUSE_RIGHT) { mode = M_PAN;
                } else if (time - downAt < BOX_HOLD_MS
                        || onBuilding(g, downX, downY)) {
                    mode = M_PAN;
                } else { startBox(g, x, y); }
                // The first pan step covers the whole offset since the press, so the up to 6 px of
                // slop before the drag started is not lost. The camera moves opposite to the
                // finger.
                if (mode == M_PAN) pan(g, downX - x, downY - y);
            } else if (mode == M_PAN) {
                pan(g, lastX - x, lastY - y);
            } else if (mode == M_BOX) {
                boxX = x; boxY = y;
            }
            lastX = x; lastY = y;
            return;
        }
        down = false; // RELEASE
        // A released box is not committed here; boxFinish makes the next tick move the cursor to
        // the final corner and then commit. The early return keeps a box gesture from ever
        // counting as a tap.
        if (mode == M_BOX) { boxX = x; boxY = y; boxFinish = true; mode = M_NONE; return; }
        mode = M_NONE;
        // a spectator never taps: it can only look around.
        if (Lockstep.spectator) return;
        // a still release (no drag, no long-press, not the right mouse button) is a tap.
        if (dragging || longDone || src == SRC_MOUSE_RIGHT) return;
        tap(g, downX, downY);
    }

    /**
     * Called each frame: key pan, box-select update and the touch long-press on the map.
     */
    static void tick(GameCanvas g) {
        // Leaving the game drops the fine offset and cancels a held box without committing it.
        if (!inGame(g)) { subX = subY = 0; if (boxHeld) endBox(g, false); return; } // drop touch state off-game
        keyPan(g);
        if (Lockstep.spectator) return; // viewing only: no box-select / long-press
        // Three ticks after a box commit, firePresses is cleared.
        if (resetPressCount > 0 && --resetPressCount == 0) g.firePresses = 0;
        if (boxHeld) boxTick(g);
        // Long-press applies only to a still touch.
        if (!down || dragging || longDone || src != SRC_TOUCH) return;
        // downAt comes from the event time but is compared with currentTimeMillis, so both must
        // use the same clock.
        if (System.currentTimeMillis() - downAt < LONG_PRESS_MS) return;
        if (!onMap(g, downX, downY)) return;
        // longDone makes this fire once per press, and it also suppresses the later tap and any
        // drag action.
        longDone = true;
        moveCursor(g, downX, downY);
        press(g, GameCanvas.softKeyLeft);
    }

    /** start a rect-select: park the cursor at the press point and hold the fire key, so later
     *  drags move the other corner; the release commits it. */
    private static void startBox(GameCanvas g, int sx, int sy) {
        mode = M_BOX; boxX = sx; boxY = sy; boxFinish = false; boxEdgeWait = 0;
        // The first corner is the press point, not the point where the drag was detected.
        moveCursor(g, downX, downY);
        g.holdTicks = 4; g.touchHold(g.fireCode());
        boxHeld = true; redraw = true;
    }

    /** per-frame box update: pan when the corner is at a map edge, move the cursor to the corner,
     * and commit once released. */
    private static void boxTick(GameCanvas g) {
        // the game cancelled the selection: end without committing.
        if (!g.boxing) { if (boxFinish) endBox(g, false); return; }
        int mTop = mapTop(g);
        // The corner counts as at an edge within 6 px of the map view's sides.
        int ex = boxX < g.originX + 6 ? -1 : boxX > g.originX + viewW() - 7 ? 1 : 0;
        int ey = boxY < mTop + 6 ? -1 : boxY > mTop + g.viewHeight - 7 ? 1 : 0;
        // edge pan by one cell every second frame
        if ((ex != 0 || ey != 0) && !boxFinish && ++boxEdgeWait >= 2) {
            boxEdgeWait = 0;
            pan(g, ex * 22, ey * 16);
        }
        moveCursor(g, boxX, boxY);
        redraw = true;
        // The commit comes after the cursor is on the final corner.
        if (boxFinish) endBox(g, true);
    }

    /** end the rect-select: release the held key and, with withPress, commit it with a click. */
    private static void endBox(GameCanvas g, boolean withPress) {
        boxHeld = false; boxFinish = false;
        g.fireTicks = 4;
        g.touchUnhold();
        if (withPress) {
            press(g, g.fireCode());
            // This starts the countdown that clears firePresses.
            resetPressCount = 3;
        }
    }

    private static boolean inGame(GameCanvas g) {
        if (g.screenState == 1 && g.screen == 28) return true;
        return false;
    }

    private static int viewW() { return V4Screen.width(); }

    private static int mapTop(GameCanvas g) { return g.originY + g.topBarHeight - g.topBarOverlap; }

    private static boolean onMap(GameCanvas g, int sx, int sy) {
        int mt = mapTop(g);
        return sy >= mt && sy < mt + g.viewHeight && sx >= g.originX
                && sx < g.originX + Math.min(viewW(), g.viewCols * 22);
    }

    /** is there a building tile (-1..-60) under the point? drives drag=pan vs drag=box. */
    private static boolean onBuilding(GameCanvas g, int sx, int sy) {
        int cx = g.cameraX + (sx - g.originX + effSubX(g)) / 22;
        int cy = g.cameraY + (sy - mapTop(g) + effSubY(g)) / 16;
        // Cells outside the map are never buildings.
        if (cx < 0 || cy < 0 || cx >= g.mapWidth || cy >= g.mapHeight) return false;
        byte cell = g.grid[cy][cx];
        // Tile values -1..-60 count as buildings.
        return cell <= -1 && cell >= -60;
    }

    /** a still release. */
    private static void tap(GameCanvas g, int sx, int sy) {
        int vw = viewW(), vh = V4Screen.height();
        // moved menu pane outside the game: shift taps into panel space.
        if (g.screenState != 1 && V4Screen.menuX() > 0) { sx -= V4Screen.menuX(); vw = 320; }
        boolean leftZone  = sx < 60 && sy > vh - 40;
        boolean rightZone = sx > vw - 60 && sy > vh - 40;
        if (inGame(g)) {
            // the two on-screen adjust buttons (centers in buttons[0..3], radius buttons[4]) send up / down.
            int[] buttons = g.adjustButtons();
            if (buttons != null) {
                for (int i = 0; i < 2; i++) {
                    // The hit radius is padded by 4 px. Button 0 sends DOWN and button 1 sends UP,
                    // falling back to the arrow codes -2 and -1.
                    int dx = sx - buttons[i * 2], dy = sy - buttons[i * 2 + 1], r = buttons[4] + 4;
                    if (dx * dx + dy * dy <= r * r) {
                        int plus = g.getKeyCode(Canvas.UP), minus = g.getKeyCode(Canvas.DOWN);
                        press(g, i == 1 ? (plus != 0 ? plus : -1) : (minus != 0 ? minus : -2));
                        redraw = true; return;
                    }
                }
            }
            if (onMap(g, sx, sy)) {                   // tap on the map -> cursor there, then fire
                moveCursor(g, sx, sy);
                press(g, g.fireCode());
                return;
            }
            // pick HUD below the map: the icon row and the paging arrows. the soft-key corners
            // only act when the tap is not on a live icon.
            int mt = mapTop(g);
            boolean onList = sy >= mt + g.viewHeight
                    && g.playState == 2 && g.listShown > 0 && !g.panelShown[6]
                    && sx >= g.listX && sx < g.listX + g.listShown * GameCanvas.listSpacing
                    && sy > vh - 44;
            // A corner tap counts as a list tap only when it lands on a live icon.
            boolean onListRaw = sy >= mt + g.viewHeight && g.playState == 2
                    && (onList || !(leftZone || rightZone));
            // page keys from the real bindings, with fallbacks.
            int pgPrev = g.getKeyCode(Canvas.LEFT), pgNext = g.getKeyCode(Canvas.RIGHT);
            if (pgPrev == 0) pgPrev = -3;
            if (pgNext == 0) pgNext = -4;
            // While panelShown[6] is set, a list tap only pages: the left half goes back, the right
            // half goes forward.
            if (onListRaw && g.panelShown[6]) { press(g, sx < vw / 2 ? pgPrev : pgNext); return; }
            if (onListRaw && g.listShown > 0) {
                int iw = Math.max(1, GameCanvas.listSpacing);
                // iw is at least 1, so this never divides by zero. Taps left of the list would
                // also truncate to index 0, so they are checked first.
                int si = (sx - g.listX) / iw;
                if (sx < g.listX) press(g, pgPrev);
                else if (si >= g.listShown) press(g, pgNext);
                else {
                    int icon = g.listFirst + si;
                    // Tapping the already-current villager icon primes a pick and presses the left
                    // soft key. Any other villager icon is only selected.
                    if (g.iconIsVillager(icon)) { if (icon == g.listCursor) { g.touchPrimeVillagerPick(); press(g, GameCanvas.softKeyLeft); } else g.touchPickIcon(icon); }
                    else if (g.touchPickIcon(icon)) press(g, g.fireCode());
                    redraw = true;
                }
                return;
            }
            if (sy >= mt + g.viewHeight) {
                if (leftZone || sx < 44) press(g, GameCanvas.softKeyLeft);
                else if (rightZone || sx > vw - 44) press(g, GameCanvas.softKeyRight);
                else {
                    // the button x ranges are in 320-wide coordinates; scale in portrait.
                    int px = V4Screen.portrait ? sx * 320 / vw : sx;
                    if (px >= 110 && px < 140) press(g, Canvas.KEY_NUM7);
                    else if (px >= 140 && px < 170) press(g, Canvas.KEY_NUM9);
                    else if (px >= 185 && px < 235) press(g, Canvas.KEY_NUM3);
                }
            }
            return;
        }
        // panels outside the game
        if (leftZone) press(g, GameCanvas.softKeyLeft);
        else if (rightZone) press(g, GameCanvas.softKeyRight);
        else if (g.screen == 16) {
            // taps in the middle of this screen are ignored
        } else if (tapMenu(g, sx, sy)) {
        } else if (menuShown(g)) return;
        else press(g, g.fireCode()); // other panels -> accept
    }

    /** snap the cursor to the map cell under a screen position. */
    private static void moveCursor(GameCanvas g, int sx, int sy) {
        // The fine offset is added so the tapped cell matches what is drawn. The result is clamped
        // to the visible cell range, so it fits the byte fields.
        int cx = (sx - g.originX + effSubX(g)) / 22;
        int cy = (sy - mapTop(g) + effSubY(g)) / 16;
        if (cx < 0) cx = 0; if (cy < 0) cy = 0;
        if (cx > g.viewCols - 1) cx = g.viewCols - 1;
        if (cy > g.viewRows - 1) cy = g.viewRows - 1;
        if (cx != g.cursorX || cy != g.cursorY) redraw = true;
        g.cursorX = (byte) cx; g.cursorY = (byte) cy;
    }

    /** effective fine X pan, clamped to the remaining map width. */
    static int effSubX(GameCanvas g) {
        // Whole-cell mode draws no fine offset, so its remainder counts as none, as does a negative
        // one.
        if (!smooth || subX <= 0) return 0;
        // span is the pixels left to the right map edge. For example, 40 cols, a 240 px view and
        // camera col 28 give 880 - 240 - 616 = 24, which is capped to 21.
        int span = g.mapWidth * 22 - viewW() - g.cameraX * 22;
        return Math.max(0, Math.min(subX, Math.min(21, span)));
    }
    /** effective fine Y pan, clamped to the remaining map height. */
    static int effSubY(GameCanvas g) {
        if (!smooth || subY <= 0) return 0;
        int span = g.mapHeight * 16 - g.viewHeight - g.cameraY * 16;
        return Math.max(0, Math.min(subY, Math.min(15, span)));
    }
    /** is an extra partial col / row visible? */
    static boolean extraCol(GameCanvas g) { return effSubX(g) > 0 && g.cameraX + g.viewCols < g.mapWidth; }
    static boolean extraRow(GameCanvas g) { return effSubY(g) > 0 && g.cameraY + g.viewRows < g.mapHeight; }

    /**
     * Pans the camera by a screen-px delta. Shared by drag pan, box edge pan, the wheel and the
     * arrow keys.
     */
    static void pan(GameCanvas g, int dSx, int dSy) {
        if (!smooth) { // whole-cell path: accumulate pixels, move by full cells
            subX += dSx; subY += dSy;
            // Java division truncates toward zero, so negative remainders are kept. For example,
            // subX = -30 gives dx = -1 and leaves subX = -8.
            int dx = subX / 22, dy = subY / 16;
            subX -= dx * 22; subY -= dy * 16;
            moveCamera(g, g.cameraX + dx, g.cameraY + dy);
            return;
        }
        // smooth: clamp the pixel target to the map, move the camera to its whole cell and keep
        // the remainder in subX/subY.
        int maxX = Math.max(0, g.mapWidth * 22 - viewW());
        int maxY = Math.max(0, g.mapHeight * 16 - g.viewHeight);
        int sx = Math.max(0, Math.min(maxX, g.cameraX * 22 + effSubX(g) + dSx));
        int sy = Math.max(0, Math.min(maxY, g.cameraY * 16 + effSubY(g) + dSy));
        int maxCol = Math.max(0, g.mapWidth - g.viewCols), maxRow = Math.max(0, g.mapHeight - g.viewRows);
        moveCamera(g, Math.min(sx / 22, maxCol), Math.min(sy / 16, maxRow));
        // This is measured after moveCamera, against the camera it actually reached. At the last
        // column the remainder can exceed one cell, so it is clamped to 21/15.
        int npx = sx - g.cameraX * 22, npy = sy - g.cameraY * 16;
        if (npx != subX || npy != subY) redraw = true;
        subX = Math.max(0, Math.min(21, npx));
        subY = Math.max(0, Math.min(15, npy));
    }

    private static void moveCamera(GameCanvas g, int cx, int cy) {
        int maxCol = Math.max(0, g.mapWidth - g.viewCols), maxRow = Math.max(0, g.mapHeight - g.viewRows);
        cx = Math.max(0, Math.min(maxCol, cx)); cy = Math.max(0, Math.min(maxRow, cy));
        // An unchanged camera requests no redraw.
        if (cx == g.cameraX && cy == g.cameraY) return;
        // the cursor is relative to the camera: keep it on the same map cell, clamped to the view.
        int dvx = g.cameraX + g.cursorX - cx, dvy = g.cameraY + g.cursorY - cy;
        g.cameraX = (byte) cx; g.cameraY = (byte) cy;
        g.cursorX = (byte) Math.max(0, Math.min(g.viewCols - 1, dvx));
        g.cursorY = (byte) Math.max(0, Math.min(g.viewRows - 1, dvy));
        g.viewDirty = true;
        g.screenChanged = true;
        redraw = true;
    }

    /** scroll the camera by whole cells. */
    static void scrollCamera(GameCanvas g, int cdx, int cdy) {
        moveCamera(g, g.cameraX + cdx, g.cameraY + cdy);
    }

    private static void press(GameCanvas g, int key) { g.touchKey(key); }

}
