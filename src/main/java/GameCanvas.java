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
 * sleep pass per frame until looping is cleared. It handles keypad input for the game screens:
 * screen holds the current screen id, returnScreen and returnScreen2 hold the two screens to return
 * to, and menuItem and returnItem hold the matching item positions. The four shared images,
 * buffers, and their graphics, bufferGraphics, are the drawing buffers, selected by backBuffer,
 * currentBuffer and the areaBuffer entries.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int softKeyLeft = -6;
    static int softKeyRight = -7;
    boolean cheatsEnabled = true;
    tribes midlet;
    GameData data;
    TextEngine textEngine;
    boolean looping;
    int gameTick;
    int inGameTicks;
    int frameCounter;
    int cycleCounter;
    int totalTicks;
    int blinkTick;
    int idleDelayMs;
    int normalDelayMs;
    int animDivider = 1;
    boolean fastMode;
    static byte language = 0;
    String midletVersion;
    boolean gameLinkEnabled;
    byte difficulty;
    byte campaignDifficulty;
    byte skirmishDifficulty;
    int promptsOn = 1;
    final String[] languages;
    byte[] tables;
    short[] tableStart;
    short[] shortLists;
    short[] listStart;
    byte musicSetting;
    static byte track;
    static byte lastTrack;
    byte[] moodTracks;
    MusicPlayer music;
    byte mood;
    int gameAction;
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    boolean firePressed;
    boolean stepEnded;
    boolean needsReset;
    byte hotkey;
    static boolean leftSoftPressed;
    static boolean rightSoftPressed;
    byte ticksSinceKey;
    int firePresses;
    int startPhase;
    int globalTick;
    boolean startHold;
    boolean keyLatched;
    boolean releasePending;
    byte selectedUnit;
    byte focusUnit;
    boolean runOrdered;
    int selectedBuilding;
    int targetUnit;
    int targetAction;
    int placeX;
    int placeY;
    boolean placeValid;
    int messageId = -1;
    int lastMessageId = -1;
    int savedMessageId;
    int messageScroll;
    int lastMessageScroll;
    byte page;
    byte orderSlot;
    byte storyPicture;
    boolean inSequence;
    byte tutorial;
    byte stage;
    byte maxChapter;
    byte campaignChapter = -1;
    byte savedChapter = -1;
    byte endTicks;
    byte screenState = 2;
    short originX;
    short originY;
    int viewHeight;

    /**
     * Rows hold x, y and speed for four drifting sprites.
     */
    int[][] drifters;
    byte playState;
    byte savedPlayState;
    byte cursorX;
    byte savedCursorX;
    byte cursorY;
    byte savedCursorY;
    byte cursorHomeX;
    byte cursorHomeY;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean fireHeld = false;
    boolean boxing = false;
    byte fireTicks;
    int holdTicks;
    int boxAnchorX;
    int boxAnchorY;
    byte activeGroup;
    byte hotkeyGroup;
    byte[][] groups;
    boolean fireTapped = false;
    boolean hotkeyHeld = false;
    int hotkeyTicks;
    byte groupUnit;
    int scanX;
    int scanY;
    int groupSlot;
    int groupSize;
    byte cameraX;
    byte savedCameraX;
    byte cameraY;
    byte savedCameraY;
    int recordIndex;
    int recordCount;
    int recordLayer;
    int boxLeft;
    int boxTop;
    int sceneX;
    int sceneY;
    int[] areaWidths;
    int[] areaHeights;
    int[] areaY;
    int[] field_392;
    byte[] areaBuffer;
    byte[] areaOverlap;

    /**
     * The four offscreen layers are shared statically. currentBuffer selects the layer being drawn
     * to, and backBuffer receives clips and menus.
     */
    static final Image[] buffers = new Image[4];
    static final Graphics[] bufferGraphics = new Graphics[4];
    static byte backBuffer = 0;
    byte currentBuffer = 1;

    /**
     * Map size in tiles, used by the bounds check.
     */
    short mapWidth = 96;
    short mapHeight = 96;
    short fullMapWidth = 96;
    short fullMapHeight = 96;
    byte viewCols;
    byte viewRows;
    byte[][] terrain;

    /**
     * Map occupancy grid, indexed [y][x].
     */
    byte[][] grid;
    int[][][] fogBits;

    /**
     * Per-cell flags set by markRedraw for cells inside the viewport.
     */
    boolean[][] dirtyCells;
    short[][] sideStats;

    /**
     * Flat state table; each property occupies its own range of offsets.
     */
    byte[] world;
    byte[][] effects;
    boolean carryPose;
    int[] healthColors;
    byte[] maxLevels;
    byte[] partActor = new byte[11];
    byte[] partActorDrawn = new byte[11];
    byte[] partSpriteDrawn = new byte[11];
    byte[][] buildingDust;
    byte[][][] hutJobs;
    byte[][] workSites;
    byte[][][] buildingOrders;
    byte[][][] spotMarks;
    int pileIndex = 5;
    int pileLevel;
    byte[][] missileLinks;
    byte[][] flightHeight;
    byte[][] flightFrame;
    Image[][] images;
    short[][] drawShorts;
    byte[][] drawBytes;
    int overviewX;
    int overviewY;
    int[][] mapColors;
    int overlay;
    byte screen;
    byte returnScreen;
    byte returnScreen2;
    int menuItem;
    int returnItem;
    int menuItemCount;
    byte waitJob;
    byte homeScreen;
    byte stageScreen = 4;
    boolean canvasShown;
    byte cursorUnit;
    int field_446;
    boolean framePending;
    boolean viewDirty;
    boolean cellsMarked;
    boolean viewGrew;
    int scrollStepX;
    int scrollStepY;
    int drawCol;
    int drawRow;
    int field_455;
    int field_456;
    int field_457;
    int field_458;
    boolean field_459;
    byte recordActor;
    int imageSwap = -1;
    int headPiece;
    int bodyPiece;
    int drawnActor;
    int drawnX;
    int drawnY;
    int drawnDir;
    byte drawnMode;
    int drawnPose;
    int animSet;
    int setGroup;
    int spriteOffset;
    int pieceClass;
    int piece;
    int firstPiece;
    int pieceIndex;
    byte cursorFog;
    byte orderMark;
    byte orderMarkX;
    byte orderMarkY;
    int boxUnits;
    boolean cursorClicked;
    byte bottomPanel;

    /**
     * Which panels are shown; savedPanels keeps a copy of nine of them.
     */
    boolean[] panelShown = new boolean[20];

    /**
     * Indexed by panel slot (drawPanel), so panel slots must stay below 20.
     */
    boolean[] panelRedraw = new boolean[20];
    boolean[] overlayPanels = new boolean[9];
    boolean[] savedPanels = new boolean[9];
    boolean pickingUnit;
    byte[] occupantSlots = new byte[8];
    byte[] dirtyFlags;
    short[] shownValues;
    int panelId;
    int valueIndex;
    int elementValue;
    int textBoxX;
    int textBoxY;
    int elementId;
    int elementX;
    int elementY;
    byte drawMode;
    boolean panelChanged;
    static byte loadProgress;
    int[] barColors;
    byte[] barX;
    byte[] barY;
    byte[] barWidths;
    byte[] barHeights;

    /**
     * At 7 x 4 px per cell, the view spans 280 x 188 pixels.
     */
    static byte overviewCols = 40;
    static byte overviewRows = 47;
    int overviewTop;
    int overviewWidth;
    int overviewHeight;
    int cellColor;
    boolean screenChanged;
    boolean helpShown;

    /**
     * Positive while curtains close, negative while they open, 0 when fully open.
     */
    int curtain;
    int wobble;
    int mapShift;
    byte sequence;

    /**
     * -1 means the step is stalled or disabled; -2 exists only briefly inside stepCutscene.
     */
    int stepProgress;
    byte stepCount;
    byte currentStep;
    byte stepActor;
    byte subjectUnit;
    byte cameraTarget;
    int stepType;
    byte[] actors;
    int firstStep;
    byte firstStepType;
    boolean sequenceTransparent;
    boolean pickingChief;
    byte promptType;
    boolean rallyPointOn;
    boolean placingRallyPoint;
    boolean callToArmsOn;
    boolean placingCallToArms;
    byte iconMode;
    byte[] rallyCell;
    boolean listChanged;
    boolean atTop;
    boolean atBottom;
    byte listCount;
    byte listCursor;
    static int listMaxShown;
    static int listSpacing;
    int listShown;
    int listFirst;
    int listX;
    int listWidth;
    byte amountCap;
    byte hutJobRow;
    byte adjustableCount;
    boolean cursorDrawn;
    byte[] listItems;
    byte[] listAmounts;
    boolean canScrollLeft;
    boolean canScrollRight;
    boolean unitPrimed;
    byte sexRule;
    byte[] spawnCounts;
    int bottomBarHeight;
    int topBarHeight;
    byte topBarOverlap;
    byte[] noticeTypes;
    byte[][] noticeArgs;
    int[] noticeAges;
    byte noticeHasCell;
    int[] mapOffsets;
    byte[] mapData;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    String storePrefix;
    boolean skirmishSaved;
    boolean savedSincePause;
    Random simRandom;
    boolean hidden;
    boolean hidePending;
    boolean loopStarted;
    boolean redrawPause;
    boolean pauseAllowed;
    boolean musicStopped;
    static short[] trackLengths;
    static short[] trackOffsets;
    static byte[] trackData;
    int[] cheatKeys;
    int[] cheatCode;
    boolean cheatMatched;
    boolean unlockAll;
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
    private static final int TILE_X_BASE = 9359;
    private static final int TILE_Y_BASE = 9381;
    private static final int ROAM_X_BASE = 9403;
    private static final int HOME_X_BASE = 9645;
    private static final int HOME_Y_BASE = 9667;
    private static final int KIND_BASE = 9535;
    private static final int STEP_BASE = 9557;
    private static final int COOLDOWN_BASE = 9601;
    private static final int WALK_TIMER_BASE = 9623;
    private static final int STRIKE_TIMER_BASE = 9711;
    private static final int RAID_THRESHOLD = 9385;
    private static final int FACING_BASE = 9491;

    /**
     * Draws one entry selected by slot. Pass 0 draws the records straight from the cursor up to
     * the chosen layer. Any other pass hands the run to drawObjectParts. The slot ranges are tested in
     * this order, so a slot of 1000 or more is reached only after markerSide(slot) returned 2.
     */
    private void drawObject(int slot, byte pass) {
        // The table reads below use base + index, which is base - slot, so higher slots read lower
        // positions in world.
        int index = -slot;
        int frame = 0;
        byte layer = 0;
        int offsetX = 0;
        int offsetY = 0;
        int baseX = drawCol * 22;
        int baseY = drawRow * 16;
        if (buildingSide(slot) != 2) {
            frame = this.world[8749 + index];
            byte width = tables[tableStart[138] + 104 + frame];
            layer = this.world[9115 + index];
            offsetX = drawCol + cameraX - this.world[8383 + index];
            offsetY = drawRow + cameraY - this.world[8444 + index];
            baseX -= offsetX * 22;
            baseY -= offsetY * 16;
            // recordIndex is the cursor into the record tables and recordCount is how many records
            // drawObjectParts will read from it.
            recordIndex = drawShorts[0][frame + 1];
            recordCount = drawBytes[0][frame + 1];
            if (pass == 0) {
                // advance the cursor to the cell the actor stands on
                int cell = 0;
                // This is a row-major cell number. For example, width 3 with offsetY 1 and offsetX
                // 2 gives target 5.
                int target = width * offsetY + offsetX;
                while (true) {
                    // A record whose top two bits are 0 starts a new cell. A record whose low
                    // three bits are non-zero ends the scan.
                    if ((drawBytes[3][recordIndex] & 0xff) >> 6 == 0) {
                        if (cell == target) {
                            break;
                        }
                        cell++;
                    }
                    if ((drawBytes[3][recordIndex] & 7) != 0) {
                        break;
                    }
                    recordIndex++;
                    // The count shrinks with every step so that recordIndex + recordCount still marks
                    // the same end of the run.
                    recordCount--;
                }
            } else {
                // This walks a chain through world[4545 + member] until the link is 0 or
                // negative. Each member is filed in partActor under its position from
                // world[4646 + member], which must be 0..10 because partActor has 11 entries.
                for (byte member = this.world[8993 + index]; member > 0; member = this.world[4545 + member]) {
                    this.partActor[this.world[4646 + member]] = member;
                }
            }
        } else if (isResource(slot)) {
            index -= 61;
            frame = this.world[9833 + index];
            layer = this.world[9933 + index];
            recordIndex = drawShorts[0][frame + 27 - 1];
            recordCount = drawBytes[0][frame + 27 - 1];
        } else if (markerSide(slot) != 2) {
            if (markerSide(slot) != 3) {
                this.partActor[0] = grid[cameraY + drawRow][cameraX + drawCol];
                if (markerSide(this.partActor[0]) != 2) {
                    if (markerSide(this.partActor[0]) == 1) {
                        // With pass -1 the final step goes to drawObjectParts instead of drawing
                        // directly, and drawObjectParts treats any pass other than 2 the same way.
                        pass = -1;
                    }
                    // For example, an entry of -110 gives frame 20 - (-110 + 111) = 19.
                    frame = 20 - (this.partActor[0] + 111);
                    layer = 1;
                } else if (markerSide(this.world[4545 + this.partActor[0]]) != 2) {
                    frame = 20 - (this.world[4545 + this.partActor[0]] + 111);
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
            recordIndex = drawShorts[0][frame + 1];
            recordCount = drawBytes[0][frame + 1];
            index = 0;
        } else if (slot >= 1000) {
            baseX = sceneX;
            baseY = sceneY;
            frame = slot - 1000;
            // Unlike the other branches, this one indexes the frame without the +1, and it draws
            // at sceneX/sceneY instead of the grid position.
            recordIndex = drawShorts[0][frame];
            recordCount = drawBytes[0][frame];
            // These writes stay in world after the call. The clearing loop at the end resets
            // only partActor..partSpriteDrawn.
            if (screenState == 0) {
                // preset slots for the preview scene
                this.partActor[0] = 1;
                this.partActor[1] = 2;
                this.partActor[2] = 3;
                this.world[2930] = 39;
                this.world[2931] = 42;
                this.world[2932] = 42;
                this.world[607] = 1;
                this.world[608] = 0;
                this.world[609] = 6;
                this.world[1415] = 25;
                this.world[1416] = 45;
                this.world[1417] = 70;
                this.world[3031] = (byte) (cycleCounter % 8);
                this.world[3032] = (byte) (cycleCounter % 8);
                this.world[3033] = (byte) (cycleCounter % 10);
                this.world[5152] = 8;
                this.world[6566] = 9;
                this.world[5153] = 5;
                this.world[6567] = 2;
                this.world[5154] = 10;
                this.world[6568] = 0;
                this.world[1314] = this.world[1315] = this.world[1316] = 0;
                this.world[6465] = this.world[6466] = this.world[6467] = 0;
            }
            layer = 0;
            index = 0;
        } else if (slot >= 175) {
            // For example, slot 180 gives frame 34. This range is also shifted down by wobble.
            frame = slot - 180 + 34;
            recordIndex = drawShorts[0][frame];
            recordCount = drawBytes[0][frame];
            baseY += wobble;
            layer = 0;
            index = 0;
        }
        if (pass == 0) {
            // This is a do-while, so the first record is always visited. The run stops at a record
            // that ends a group or starts a new cell.
            do {
                recordLayer = (drawBytes[3][recordIndex] & 0xff) >> 6;
                if (recordLayer <= layer) {
                    drawSprite(drawShorts[1][recordIndex] & 0xfff, (drawCol - offsetX) * 22 + drawBytes[1][recordIndex],
                            (drawRow - offsetY) * 16 + drawBytes[2][recordIndex]);
                }
                recordIndex++;
            } while ((drawBytes[3][recordIndex] & 7) == 0 && (drawBytes[3][recordIndex] & 0xff) >> 6 != 0);
        } else {
            drawObjectParts(index, layer, (byte) frame, baseX, baseY, pass);
        }
        // Only entries 0..7 of the 11-entry arrays are cleared, so the part state from this call
        // does not reach the next one.
        for (byte k = 0; k < 8; k++) {
            partActor[k] = partActorDrawn[k] = partSpriteDrawn[k] = 0;
        }
    }

    /**
     * Reads recordCount records from recordIndex. In drawBytes[3], the low 3 bits are the kind, bits
     * 3-5 are the part and bits 6-7 are the layer.
     */
    private void drawObjectParts(int index, byte layer, byte frame, int baseX, int baseY, byte pass) {
        int animTick = this.cycleCounter;
        // Counts the kind-1 records handled for frames 6 and 4. Frame 6 handles at most 5 of them
        // and frame 4 at most 1.
        pileIndex = 0;
        // Any exception silently ends the remaining records, but recordActor is still reset
        // afterwards.
        try {
            for (int n = 0; n < recordCount; n++) {
                int kind = drawBytes[3][this.recordIndex] & 7;
                byte part = (byte) ((drawBytes[3][this.recordIndex] & 0x3f) >> 3);
                recordLayer = (drawBytes[3][this.recordIndex] & 0xff) >> 6;
                recordActor = partActor[part];
                int show = 0;
                // The top two bits scaled by 128, so 0xC000 gives 384.
                int shift = (drawShorts[1][this.recordIndex] & 0xc000) >> 14 << 7;
                if (kind == 0 && pass == 2 && recordLayer == layer) {
                    drawSprite(drawShorts[1][this.recordIndex] & 0xfff, baseX + drawBytes[1][this.recordIndex] + shift,
                            baseY + drawBytes[2][this.recordIndex]);
                } else if (kind == 1 && recordLayer <= layer) {
                    if (frame == 6 && pileIndex < 5) {
                        // The sum is narrowed to a byte, so 200 is stored as -56.
                        sideStats[0][tables[tableStart[142]]] = (short) (byte) (sideStats[0][5] + sideStats[0][8]
                                + sideStats[0][5] + sideStats[0][9] + sideStats[0][10]);
                        if (sideStats[0][tables[tableStart[142] + pileIndex]] > 0 || index >= 31) {
                            // The first entry is divided by 7 and later ones by 70. For example,
                            // 70 gives 10, which is capped to 4, and a later 70 gives 1. The cap
                            // keeps the sprite offset within 0..4.
                            pileLevel = sideStats[0][tables[tableStart[142] + pileIndex]] / 7
                                    / (pileIndex == 0 ? 1 : 10);
                            if (pileLevel >= 5 || index >= 31) {
                                pileLevel = 4;
                            }
                            drawSprite((drawShorts[1][this.recordIndex] & 0xfff) + pileLevel,
                                    baseX + drawBytes[1][this.recordIndex] + shift, baseY + drawBytes[2][this.recordIndex]);
                        }
                        pileIndex++;
                    } else if (frame == 4 && pileIndex < 1) {
                        if (index >= 31) {
                            drawSprite((drawShorts[1][this.recordIndex] & 0xfff) + 2,
                                    baseX + drawBytes[1][this.recordIndex] + shift, baseY + drawBytes[2][this.recordIndex]);
                        } else if (sideStats[0][0] >= 5) {
                            // Values 5..35 map to (v - 5) / 15, so 20 gives 1, and anything above
                            // 35 gives 2. Values below 5 draw nothing.
                            pileLevel = sideStats[0][0] > 35 ? 2 : (sideStats[0][0] - 5) / 15;
                            drawSprite((drawShorts[1][this.recordIndex] & 0xfff) + pileLevel,
                                    baseX + drawBytes[1][this.recordIndex] + shift, baseY + drawBytes[2][this.recordIndex]);
                        }
                        pileIndex++;
                    } else {
                        drawSprite(drawShorts[1][this.recordIndex] & 0xfff, baseX + drawBytes[1][this.recordIndex] + shift,
                                baseY + drawBytes[2][this.recordIndex]);
                    }
                } else if (kind != 2 && kind != 4 && kind != 6 || pass == 2) {
                    // partActorDrawn limits each part to one actor per call, and recordActor must be a
                    // positive actor.
                    if ((kind == 3 || kind == 5 || kind == 7) && partActorDrawn[part] == 0 && recordActor > 0 && pass != 2) {
                        byte variant = 0;
                        if (index < 31 || (world[9176 + index] & 3) >= 2) {
                            if (kind == 7 && world[1313 + recordActor] == 50) {
                                show = 1;
                            } else if (kind == 3 && world[1313 + recordActor] >= 1 && world[1313 + recordActor] != 50) {
                                variant = tables[tableStart[139] + tables[tableStart[140] + frame] + part];
                                // -1 in the table means the actor's own value at world[606 +
                                // actor] is used.
                                if (variant == -1) {
                                    variant = world[606 + recordActor];
                                }
                                show = 1;
                            } else if (kind == 5 && world[1313 + recordActor] <= 0) {
                                show = 1;
                                if ((world[3535 + recordActor] != 0 || world[6565 + recordActor] == 1) && frame != 10
                                        && frame != 11) {
                                    // This is a one-shot flag that the next drawUnit call
                                    // consumes and clears on its non-negative direction path.
                                    carryPose = true;
                                }
                                if (screenState == 0) {
                                    variant = world[606 + recordActor];
                                }
                            }
                        }
                        if (show != 0) {
                            drawUnit(recordActor, baseX + drawBytes[1][this.recordIndex] + shift,
                                    baseY + drawBytes[2][this.recordIndex], variant, (byte) 29);
                            partActorDrawn[part] = 1;
                        }
                    }
                } else if (recordLayer == 0 || recordLayer <= layer) {
                    int start = this.recordIndex;
                    int sprite = drawShorts[1][this.recordIndex] & 0xfff;
                    if (kind == 6) {
                        // Brings animTick below 120, for example 250 becomes 130 and then 10.
                        animTick += cameraY + drawRow + this.recordIndex * 2;
                        while (animTick >= 120) {
                            animTick -= 120;
                        }
                        // Part 1 is always shown. Part 2 is shown only when world[8627 +
                        // index] is 1 or 2. Both of these use the next sprite when index is 31 or
                        // more. All other parts are always shown.
                        if (part != 1 && (part != 2 || world[8627 + index] != 1 && world[8627 + index] != 2)) {
                            if (part != 2) {
                                show = 1;
                            }
                        } else {
                            if (index >= 31) {
                                sprite++;
                            }
                            show = 1;
                        }
                    } else if (stage == 3 && index == 31 && part == 0) {
                        if (sprite == 118 && kind == 4) {
                            show = 1;
                            animTick = 0;
                        }
                    } else if (kind == 2 && (world[1313 + recordActor] <= 0 || world[1313 + recordActor] >= 50)) {
                        show = 1;
                        if (world[1313 + recordActor] == 51) {
                            partSpriteDrawn[part] = 1;
                        }
                    } else if (kind == 4 && partSpriteDrawn[part] == 0 && world[1313 + recordActor] >= 1
                            && world[1313 + recordActor] != 50) {
                        // Takes the sprite from value - 1 records ahead, so a value of 3 reads the
                        // record at recordIndex + 2.
                        sprite = drawShorts[1][this.recordIndex + world[1313 + recordActor] - 1] & 0xfff;
                        animTick = world[3030 + recordActor];
                        show = 1;
                        partSpriteDrawn[part] = 1;
                        if (world[8749 + index] == 2 && world[1313 + recordActor] == 2) {
                            drawAnimation(90, baseX + drawBytes[1][start] + shift, baseY + drawBytes[2][start],
                                    this.cycleCounter);
                        }
                    }
                    if (show != 0) {
                        drawAnimation(sprite, baseX + drawBytes[1][start] + shift, baseY + drawBytes[2][start], animTick);
                    }
                }
                this.recordIndex++;
            }
        } catch (Exception e) {}
        // Reset so that the actor does not carry over into the next call.
        recordActor = 0;
    }

    /**
     * Stores the arguments in fields because drawPose, markSelection and pickAdultPiece read them from
     * there. A negative dir picks frame set -dir directly.
     */
    private void drawUnit(int actor, int x, int y, int dir, byte mode) {
        if (v8Wild_active(stage) && mode == 108 && v7Blood_animal(world, actor)) {
            x = x - world[9403 + actor] + 11;
            y = y - world[9425 + actor] + 16;
        }
        if (v8Wild_active(stage) && mode == 108 && v4Herd_isSlot(world, actor)) {
            v4Herd_draw(bufferGraphics[currentBuffer], world, gameTick, x, y, actor);
        } else {
            try {
                this.drawnActor = actor;
                this.drawnX = x;
                this.drawnY = y;
                this.drawnDir = dir;
                this.drawnMode = mode;
                // shortLists[mode] is the base of a per-actor set table in world, and
                // shortLists[mode + 1] is the base of its frame offsets.
                animSet = world[shortLists[this.drawnMode] + this.drawnActor] & 0xff;
                int frameIndex = 0;
                if (this.drawnDir >= 0) {
                    // The remap table has groups of 8 chosen by the top two bits of the set, so
                    // dir is expected to be 0..7.
                    this.drawnDir = tables[tableStart[99] + ((drawShorts[3][animSet] >> 14 & 3) << 3)
                            + this.drawnDir];
                    // For example, base 100, dir 2, 4 frames per direction and offset 1 give frame
                    // 109.
                    frameIndex = (drawShorts[2][animSet] & 0xfff) + this.drawnDir * drawBytes[4][animSet]
                            + world[shortLists[this.drawnMode + 1] + this.drawnActor];
                    drawnPose = drawShorts[4][frameIndex];
                    this.drawnX += drawBytes[7][frameIndex];
                    this.drawnY = this.drawnY + drawBytes[8][frameIndex] + wobble;
                    // Because animSet becomes 1 here, setGroup below is also taken from set 1.
                    if (carryPose) {
                        if (animSet != 124) {
                            drawnPose += 48;
                            animSet = 1;
                        }
                        carryPose = false;
                    }
                    if (animSet == 141 || animSet == 142 || animSet == 143 || animSet == 144) {
                        this.drawnX += 22 * tables[tableStart[1] + world[606 + this.drawnActor]];
                    }
                } else {
                    // a negative direction selects the frame set directly
                    animSet = -this.drawnDir;
                    if (world[1414 + this.drawnActor] < 12) {
                        animSet = 14;
                        this.drawnY -= 6;
                    }
                    drawnPose = drawShorts[4][(drawShorts[2][animSet] & 0xfff) + 2];
                }
                // Bits 12-13 are masked in but shifted out, so the result is the top two bits,
                // 0..3.
                setGroup = (drawShorts[2][animSet] & 0xf000) >> 14;
                drawPose();
                if (screenState != 0) {
                    drawUnitMarks();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Draws the drawBytes[15][frame] pieces that start at drawShorts[8][frame]. Pieces whose sprite
     * is 0 are skipped.
     */
    private void drawPose() {
        firstPiece = drawShorts[8][drawnPose];
        headPiece = -1;
        bodyPiece = -1;
        pieceIndex = 0;
        while (pieceIndex < drawBytes[15][drawnPose]) {
            piece = firstPiece + pieceIndex;
            part: {
                if (drawShorts[7][piece] != 0) {
                    spriteOffset = 0;
                    pieceClass = drawBytes[14][piece] & 0xf;
                    // In mode 29, a piece is kept only if the checks below pass. Whenever a check
                    // fails, the piece is skipped.
                    if (drawnMode == 29) {
                        if (!markSelection()) {
                            break part;
                        }
                        if (world[1414 + drawnActor] >= 12) {
                            if (drawnActor >= 51) {
                                imageSwap = 4;
                            }
                            if (!pickAdultPiece()) {
                                break part;
                            }
                        } else {
                            if (pieceClass == 7 && world[1515 + drawnActor] == 0) {
                                break part;
                            }
                            if (pieceClass == 0) {
                                bodyPiece = piece;
                                if (drawnActor >= 51) {
                                    spriteOffset++;
                                }
                            } else if (pieceClass == 9) {
                                headPiece = piece;
                                spriteOffset = world[5151 + drawnActor] & 1;
                            } else if (pieceClass == 5) {
                                break part;
                            }
                        }
                        // A sprite value of 1 is a marker that is never drawn in mode 29.
                        if (drawShorts[7][piece] == 1) {
                            break part;
                        }
                    } else if (pieceClass == 0) {
                        headPiece = bodyPiece = piece;
                    }
                    // Bit 7 of the class byte selects drawSprite instead of drawPrimitive.
                    if ((drawBytes[14][piece] & 0xff) >> 7 == 0) {
                        drawPrimitive(drawShorts[7][piece] + spriteOffset, drawnX + drawBytes[12][piece],
                                drawnY + drawBytes[13][piece]);
                    } else {
                        drawSprite(drawShorts[7][piece] + spriteOffset, drawnX + drawBytes[12][piece],
                                drawnY + drawBytes[13][piece]);
                    }
                }
            }
            // Reset after each piece, drawn or skipped, so a value set for it applies to that
            // piece only.
            imageSwap = -1;
            pieceIndex++;
        }
    }

    /**
     * Always returns true. Its effects are the 603 overlay, spriteOffset and boxUnits.
     */
    private boolean markSelection() {
        if (pieceClass == 10 && !inSequence && screenState == 1 && drawnDir > -1) {
            if (world[909 + drawnActor] != 0 && world[909 + drawnActor] == activeGroup
                    || activeGroup == -1 && selectedUnit == drawnActor) {
                drawSprite(603, drawnX + drawBytes[12][piece], drawnY + drawBytes[13][piece]);
            } else if (cursorUnit == drawnActor) {
                spriteOffset = 1;
                if (cursorUnit >= 51) {
                    spriteOffset = 3;
                }
            }
            // count living units inside the visible area
            boxUnits = 0;
            for (int row = boxY + 1; row <= boxY + boxHeight; row++) {
                for (int col = boxX + 1; col <= boxX + boxWidth; col++) {
                    byte cell = grid[row][col];
                    if (cell >= 1 && cell <= 50 && world[1919 + cell] > 0) {
                        boxUnits++;
                        if (cell == drawnActor) {
                            spriteOffset = 1;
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
     * spriteOffset.
     */
    private boolean pickAdultPiece() {
        if (pieceClass == 0) {
            bodyPiece = piece;
            spriteOffset = 0;
            // Bits 2-3 select the value. Values 2 and 3 map to 0 and 1 and also set imageSwap to
            // 0.
            spriteOffset = world[5151 + drawnActor] >> 2 & 3;
            if (spriteOffset > 1) {
                spriteOffset -= 2;
                imageSwap = 0;
            }
            spriteOffset *= 72;
            if (drawnActor >= 51) {
                spriteOffset += 36;
            }
            // For example, bits 3 give 72, actor 60 adds 36 to make 108, and a stored 1 adds 18 to
            // make 126.
            spriteOffset += world[1515 + drawnActor] * 18;
        } else if (pieceClass == 9) {
            headPiece = piece;
            spriteOffset = 0;
            // This value is used only to set imageSwap and is then overwritten.
            spriteOffset = world[5151 + drawnActor] & 3;
            if (drawnActor >= 51) {
                imageSwap = 3;
            } else if (spriteOffset > 0) {
                imageSwap = spriteOffset;
            }
            spriteOffset = world[1515 + drawnActor] == 1 ? 1
                    : world[1414 + drawnActor] < 30 ? 3 : world[1414 + drawnActor] < 50 ? 2 : 0;
            // For example, a world[1414 + actor] of 40 gives 2, which becomes 24.
            spriteOffset *= 12;
        } else if (pieceClass == 7) {
            if (drawnActor == sideStats[0][17]) {
                spriteOffset += 2;
            } else {
                // A table value of 0 hides the piece. Any other value adds value - 1.
                if (tables[tableStart[42] + tables[tableStart[41] + world[6464 + drawnActor]]] == 0) {
                    return false;
                }
                spriteOffset += tables[tableStart[42] + tables[tableStart[41] + world[6464 + drawnActor]]] - 1;
            }
        } else if (setGroup == 0 && pieceClass >= 5 && pieceClass <= 8) {
            if (drawnDir < 0 && world[6565 + drawnActor] == 1) {
                return false;
            }
            if (pieceClass == 5 && world[6565 + drawnActor] == 4 || pieceClass == 6 && world[6565 + drawnActor] == 5) {
                spriteOffset = 1;
            } else if (tables[tableStart[145] + world[6565 + drawnActor]] != pieceClass) {
                return false;
            }
        } else if (setGroup == 2) {
            if (world[3535 + drawnActor] != 0) {
                if (pieceClass == 4 && (world[3636 + drawnActor] > 0 || animSet == 113 || animSet == 114
                        || animSet == 115 || animSet == 116)) {
                    spriteOffset += world[3535 + drawnActor];
                } else if (pieceClass == 5) {
                    if (world[6565 + drawnActor] == 9) {
                        return false;
                    }
                    spriteOffset += world[6565 + drawnActor];
                } else if (pieceClass == 8) {
                    return false;
                }
            } else if (world[3535 + drawnActor] == 0) {
                if (pieceClass == 4) {
                    return false;
                }
                if (pieceClass == 5) {
                    if (world[6565 + drawnActor] == 1) {
                        return false;
                    }
                    if (world[6565 + drawnActor] == 9) {
                        return false;
                    }
                    spriteOffset += world[6565 + drawnActor];
                } else if (pieceClass == 8 && world[6565 + drawnActor] != 1) {
                    return false;
                }
            }
        } else if (setGroup == 1 && pieceClass == 5) {
            if (world[6565 + drawnActor] == 9) {
                return false;
            }
            spriteOffset += world[6565 + drawnActor];
        }
        return true;
    }

    public GameCanvas(final tribes midlet) {
        this.cheatsEnabled = true;
        this.normalDelayMs = 120;
        this.animDivider = 1;
        this.promptsOn = 1;
        this.languages = new String[] { "en", "fr", "it", "de", "es" };
        this.messageId = -1;
        this.lastMessageId = -1;
        this.campaignChapter = -1;
        this.savedChapter = -1;
        this.screenState = 2;
        this.fireHeld = false;
        this.boxing = false;
        this.fireTapped = false;
        this.hotkeyHeld = false;
        this.currentBuffer = 1;
        this.mapWidth = 96;
        this.mapHeight = 96;
        this.fullMapWidth = 96;
        this.fullMapHeight = 96;
        this.partActor = new byte[11];
        this.partActorDrawn = new byte[11];
        this.partSpriteDrawn = new byte[11];
        this.pileIndex = 5;
        this.stageScreen = 4;
        this.field_446 = 1000;
        this.imageSwap = -1;
        this.panelShown = new boolean[20];
        this.panelRedraw = new boolean[20];
        this.overlayPanels = new boolean[9];
        this.savedPanels = new boolean[9];
        this.occupantSlots = new byte[8];
        this.barColors = new int[] { 0, 5251341, 16704820, 16033043, 12010496 };
        this.barX = new byte[] { 0, 1, 1, 1, 1 };
        this.barY = new byte[] { 0, 1, 1, 2, 3 };
        this.barWidths = new byte[] { 100, 98, 0, 0, 0 };
        this.barHeights = new byte[] { 5, 3, 1, 1, 1 };
        this.actors = new byte[40];
        this.iconMode = 2;
        this.rallyCell = new byte[2];
        this.listCursor = 3;
        this.sexRule = 2;
        this.noticeTypes = new byte[10];
        this.noticeArgs = new byte[3][10];
        this.noticeAges = new int[10];
        this.storePrefix = "t";
        // Both generators use fixed seeds, so their sequences repeat from run to run. Drawing UI
        // values from uiRandom never advances simRandom's sequence.
        this.simRandom = new Random(1L);
        this.hidden = false;
        this.hidePending = false;
        this.loopStarted = false;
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
        this.midlet = midlet;
        V4Screen.init(this, midlet.getAppProperty("BoLac-Screen"));
        overviewCols = (byte) V4Screen.pick(40, 30);
        overviewRows = (byte) V4Screen.pick(47, 60);
    }

    public final void startGame() {
        // run() executes on this new thread, not the caller's, so start() returns at once.
        new Thread(this).start();
    }

    public final void exitGame() {
        // Clearing looping ends run's loop after the current tick. Clearing framePending releases
        // the yield loop in run if it is waiting there.
        this.looping = false;
        this.framePending = false;
        this.shutdown();
        this.midlet.notifyDestroyed();
    }

    private void initGame() {
        // data must exist before allocateArrays, which fills its fields. run calls initGame
        // first for that reason.
        this.data = new GameData();
        System.gc();
        Thread.yield();
        new Loader(this);
        netPatchMenu();
        GameCanvas.loadProgress = 98;
        this.advanceLoading(0);
        this.midlet.ui.setCurrent(this);
        this.canvasShown = true;
    }

    /**
     * Frees memory and yields between allocation batches. missileLinks and dirtyCells are sized from
     * viewCols and viewRows as they stand now: with both at zero, missileLinks is 3 by 1 and
     * dirtyCells is 3 by 0.
     */
    private void allocateArrays() {
        System.gc();
        Thread.yield();
        this.missileLinks = new byte[this.viewRows + 3][this.viewCols + 1];
        this.flightHeight = new byte[13][101];
        this.flightFrame = new byte[13][101];
        int[][][] unusedFog = new int[2][3][96];
        this.fogBits = new int[2][4][112];
        this.dirtyCells = new boolean[this.viewRows + 3][this.viewCols];
        System.gc();
        Thread.yield();
        this.groups = new byte[5][50];
        this.sideStats = new short[2][26];
        this.effects = new byte[7][10];
        this.healthColors = new int[] { 14680064, 14999808, 55808, 55808 };
        this.maxLevels = new byte[12];
        this.buildingDust = new byte[3][30];
        this.hutJobs = new byte[2][10][12];
        this.workSites = new byte[4][30];
        this.buildingOrders = new byte[2][5][30];
        this.spotMarks = new byte[2][5][5];
        System.gc();
        Thread.yield();
        this.mapColors = new int[][] { { 7250486, 11637795, 2652080, 2454300, 3881776, 4605510, 16766976, 14352640, 10966528, 16750080, 7406848, -1 }, { 5276696, 8810262, 678290, 480512, 1907986, 2631720, 16766976, -1, -1, 16750080, 5439488, -1 } };
        this.dirtyFlags = new byte[107];
        this.shownValues = new short[107];
        this.listItems = new byte[50];
        this.listAmounts = new byte[100];
        System.gc();
        Thread.yield();
        this.data.unitPaths = new byte[2][101][65];
        this.data.animalPaths = new byte[2][22][5];
        byte[][][] unusedSprites = new byte[5][6][6];
        this.data.sprites = new byte[5][7][7];
        this.data.labels = new byte[5][50];
        this.data.cursorA = new byte[2];
        this.data.cursorB = new byte[6];
        this.data.cursorC = new byte[3];
        this.data.cursorD = new byte[3];
        this.data.cursorE = new byte[3][2][96];
        this.data.cursorF = new byte[3];
        this.data.cursorG = new byte[2][3][10];
        this.data.cursorH = new byte[10];
        this.data.field_102 = new byte[6][10];
        this.data.cursorJ = new boolean[3];
        this.data.cursorK = new byte[2][50];
        this.data.cursorL = new short[6];
        this.data.cursorM = new byte[8];
        this.data.cursorN = new byte[4][8];
        this.data.sites = new byte[2][10];
        this.data.upgrades = new byte[3][20];
        this.data.field_245 = new byte[50];
        this.data.cursorR = new byte[4];
        this.cheatKeys = new int[6];
        this.cheatCode = new int[] { 98, 118, 121, 110, 114 };
        this.spawnCounts = new byte[3];
    }

    /**
     * Setup order matters: initGame creates data, allocateArrays fills it, and data.init
     * runs last. Any exception thrown in setup or in the loop ends this thread here.
     */
    public final void run() {
        try {
            this.initGame();
            this.allocateArrays();
            this.data.init(this);
            if (!this.loadSlot(0)) {
                this.loadSlot(1);
                this.loadSlot(2);
            }
            this.screen = 14;
            this.screenState = 0;
            this.screenChanged = true;
            this.returnScreen = this.homeScreen;
            this.messageId = 59;
            this.gameTick = -1;
            this.dirtyFlags[55] = -1;
            this.drifters[0][3] = -1000;
            this.loopStarted = true;
            this.looping = true;
            this.clearKeys();
            while (this.looping) {
                final long frameStart = clockMs();
                // Input is drained before the tick, so keys pressed during the last frame take
                // effect this frame.
                this.pollPause();
                this.drainKeys();
                this.drainPointer();
                this.tickGame();
                // tickGame may clear looping, for example through exitGame. In that case the
                // thread returns without drawing.
                if (!this.looping) {
                    return;
                }
                if (TouchInput.smooth && !Lockstep.active && this.screenState == 1
                        && (TouchInput.extraCol(this) || TouchInput.extraRow(this))) {
                    onlineDrawList();
                }

                syncTick();

                if (Lockstep.active && this.screenState == 1) {
                    onlineDrawList();
                }

                pumpFrame();
                // While framePending is set the thread spins on yield, drawing nothing, unless
                // hidePending is set.
                while (this.framePending && !this.hidePending) {
                    Thread.yield();
                }
                // sleep for whatever is left of the frame budget
                final long elapsed = clockMs() - frameStart;
                long waitMs;
                // A negative remainder means the frame ran over budget. A remainder above
                // idleDelayMs can only come from the clock stepping back. Both cases give no
                // sleep. With idleDelayMs 120: elapsed 30 waits 90, elapsed 150 gives -30 and
                // waits 0.
                if ((waitMs = this.idleDelayMs - elapsed) < 0L || waitMs > this.idleDelayMs) {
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
    private void tickGame() {
        Lockstep.dbgFrames++;

        V5Fix.observe(this.gameTick, this.noticeTypes);

        if (Lockstep.active && this.screenState == 1
                && this.screen == 28 && !Lockstep.ingame) {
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
            this.viewDirty = true;
        }

        if (Lockstep.spectator && Lockstep.ingame && this.screenState == 1) {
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

        if (Lockstep.startRequested && this.screenState == 0) {
            onlineStartMatch();
        } else if (Lockstep.active && this.screenState == 0
                && this.screen == this.homeScreen) {
            NetScreen.quitMatch();
        }

        if (!Lockstep.active) {
            RewardCycles.pulse(this.screenState, this.screen, this.gameTick, this.fogBits);
        }

        if (!V2Runtime.blocking(this.stage, this.screenState, this.screen)) {
            if (!Lockstep.active) {
                Relics.settle(this.grid);
            }
            // normalDelayMs is the normal per-frame delay in ms. With normalDelayMs 120, fast mode gives
            // 120/50 = 2 by integer division and normal mode gives 1. With fast mode off,
            // normalDelayMs must stay nonzero, or the division throws and ends the thread.
            this.idleDelayMs = this.fastMode ? 50 : this.normalDelayMs;
            this.animDivider = this.normalDelayMs / this.idleDelayMs;
            ++this.frameCounter;
            // frameCounter cycles 0 to 7. cursorClicked and runOrdered are cleared on counts 6 and 7 of
            // each cycle.
            if (this.frameCounter >= 6) {
                this.cursorClicked = false;
                this.runOrdered = false;
            }
            if (this.frameCounter >= 8) {
                this.frameCounter = 0;
            }
            Thread.yield();
            if (this.screenState == 0) {
                this.tickMenu();
                this.keyLatched = false;
            }
            else if (this.screenState == 1) {
                if (this.hotkey == 0) {
                    // The request is consumed before it is checked. If playState is 3 or panel 6, 7
                    // or 8 is shown, it is dropped rather than retried.
                    this.hotkey = -1;
                    if (this.playState != 3 && !this.panelShown[6] && !this.panelShown[8] && !this.panelShown[7]) {
                        if (this.panelShown[0]) {
                            // If neither panel 0 nor panel 4 is shown, page keeps its previous
                            // value.
                            this.page = 0;
                        }
                        else if (this.panelShown[4]) {
                            this.page = 1;
                            if (this.tables[this.tableStart[296] + this.data.objectiveSlot] == 3) {
                                // Only when the script byte is 3 is objectiveCounter set to 120 minus the
                                // second script byte. For example, 30 gives 90.
                                this.data.objectiveCounter = (byte)(120 - this.tables[this.tableStart[298] + this.data.objectiveSlot]);
                            }
                        }
                        this.screenState = 0;
                        this.setNote(this.tables[this.tableStart[305] + this.tables[this.tableStart[306] + this.page] + 0]);
                        this.screen = 25;
                        this.returnScreen = 28;
                        this.menuItem = 0;
                        this.screenChanged = true;
                        // Tile values are saved before the switch into menu states 25 and then 28.
                        this.savedCursorX = this.cursorX;
                        this.savedCursorY = this.cursorY;
                        this.savedCameraX = this.cameraX;
                        this.savedCameraY = this.cameraY;
                    }
                }
                else if (this.playState == 2 || this.playState == 4) {
                    this.tickList();
                    this.keyLatched = false;
                }
                else {
                    this.tickMap();
                    this.keyLatched = false;
                    this.settleScroll();
                }
                // Checked again because the branch above can switch to the menu. In that case no
                // sim tick or command is sent this frame.
                if (this.screenState == 1) {
                    Lockstep.dbgInGame++;
                    ++this.inGameTicks;
                    // inGameTicks counts 1 to 6, so the command goes out on every sixth in-game
                    // tick.
                    if (this.inGameTicks > 5) {
                        this.inGameTicks = 0;
                        this.queueNotice((byte)100, (byte)0, (byte)0, (byte)0);
                    }
                    // clearKeys sets fireTicks to 4, and one tick raises it to 5. From then on,
                    // firePresses is cleared every in-game tick.
                    if (this.fireTicks <= 4) {
                        ++this.fireTicks;
                    }
                    else if (this.fireTicks >= 0) {
                        this.firePresses = 0;
                    }
                    ++this.ticksSinceKey;
                    this.runSimTick();
                    if (this.listChanged && this.playState != 4 && this.playState != 3) {
                        this.buildList();
                    }
                    // Cleared even when the sync was skipped for playState 3 or 4, so such a
                    // request is dropped, not deferred.
                    this.listChanged = false;
                }
            }
            // During an active online match the simulation keeps advancing while a menu is shown,
            // except the home menu, where the match is left.
            if (this.screenState == 0 && Lockstep.active && Lockstep.ingame && this.screen != this.homeScreen) {
                this.runSimTick();
            }
            ++this.totalTicks;
            ++this.cycleCounter;
            // cycleCounter wraps to 0 after 120 ticks.
            if (this.cycleCounter >= 120) {
                this.cycleCounter = 0;
            }
            // startHold stays set for the first three ticks. The fourth calls clearKeys and
            // releases it. After that startPhase stays at 4.
            if (this.startPhase < 3) {
                ++this.startPhase;
                this.startHold = true;
            }
            else if (this.startPhase == 3) {
                ++this.startPhase;
                this.clearKeys();
                this.startHold = false;
            }
            if (this.needsReset) {
                this.needsReset = false;
                this.targetAction = 0;
                this.setNote(-1);
                this.listChanged = false;
                this.setBasicPanels(true, true, false, false);
                this.pickingUnit = false;
                this.playState = 0;
                this.selectedUnit = 0;
                this.selectedBuilding = 0;
                this.boxHeight = 0;
                this.boxWidth = 0;
                this.boxY = 0;
                this.boxX = 0;
                this.activeGroup = -1;
                this.clearBoxSelection();
                this.boxing = false;
                this.fireHeld = false;
                // clearKeys comes last, after the counters and selection are cleared.
                this.clearKeys();
            }
            if (this.releasePending) {
                this.releasePending = false;
                this.clearKeys();
            }
            ++this.globalTick;
        }
    }

    /**
     * Clears the key flags and locks. It also sets fireTicks to 4, so one tick passes before
     * firePresses is cleared every tick again.
     */
    private void clearKeys() {
        rightSoftPressed = false;
        leftSoftPressed = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
        this.fireTapped = false;
        this.firePressed = false;
        this.fireTicks = 4;
        this.hotkeyHeld = false;
        this.hotkey = -1;
        this.fireHeld = false;
        this.firePresses = 0;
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
     * frame loop that presentFrame holds.
     */
    public final void paint(Graphics g) {
        Graphics base = ScreenScale.active(this) ? ScreenScale.begin() : g;
        base.drawImage(buffers[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The small map sits in the top-right corner of the play screen.
        if (screenState == 1) {
            MiniMap.draw(this, base);
        }
        // The online status panel: the other side away, or this one pausing.
        NetOverlay.paint(base, 0, 0, V4Screen.width(), V4Screen.height());
        if (base != g) {
            ScreenScale.end(this, g);
        }
        framePending = false;
    }

    /** Presents the drawn frame: the loop waits on framePending until paint has shown it. */
    private void presentFrame() {
        framePending = true;
        repaint();
    }

    /**
     * Draws one frame of play: the map layer, the objects on it, the cursor, then the panels, and
     * over them the wildlife stages' hit numbers, cache label, notice and intro, placed by the map's
     * top on the screen (y = topBarHeight - topBarOverlap + mapShift, as drawPanels puts it).
     */
    private void drawPlayFrame() {
        currentBuffer = areaBuffer[1];
        drawTerrain();
        drawMap();
        drawSelection();
        drawCursor(cursorX * 22, cursorY * 16);
        drawPanels();
        int mapY = topBarHeight - topBarOverlap + mapShift;
        v7Blood_draw(bufferGraphics[areaBuffer[0]], gameTick, cameraX, cameraY, 0, mapY, viewHeight, fogBits, inSequence && !sequenceTransparent);
        V2Runtime.draw(bufferGraphics[areaBuffer[0]], stage, screenState, screen, gameTick, cameraX, cameraY, 0, mapY,
                viewHeight, fogBits, inSequence && !sequenceTransparent);
    }

    /** After a hide, the pause poll takes over until the MIDlet is shown again. */
    private void pollPause() {
        if (hidePending) {
            waitWhileHidden();
        }
    }

    /** Draws this frame's screen into the back buffer and presents it. */
    private void pumpFrame() {
        if (screenState == 1) {
            drawPlayFrame();
        } else {
            drawScreen();
        }
        presentFrame();
    }

    /**
     * The online client reads on its own thread, so only the clock that times NetScreen's
     * notices moves on here: the game tick, which their painters compare with noticeUntil.
     */
    private void syncTick() {
        tick = gameTick;
    }

    /** Loading after the game canvas is shown repaints it at once. */
    private void repaintLoading() {
        repaint();
        serviceRepaints();
    }

    /** Stops the music and leaves any online match before the program ends. */
    void shutdown() {
        stopMusic();
        NetScreen.quitMatch();
    }

    /** Draws from uiRandom, so the drawing never advances the game's generator simRandom. */
    private int uiRand(int mask, int bound) {
        return (uiRandom.nextInt() & mask) % bound;
    }

    /**
     * Prepares the map layer for drawMap: the terrain of every cell in view, each tile's sprite
     * at its place, 22 by 16 px a cell, and black past the map's playable edge. The whole view is
     * drawn anew, so a pending scroll step, the cells markRedraw marked and a grown view are all
     * taken care of here.
     */
    private void drawTerrain() {
        currentBuffer = areaBuffer[1];
        clipTo(bufferGraphics[currentBuffer], 0, 0, areaWidths[currentBuffer], areaHeights[currentBuffer]);
        for (int row = 0; row < viewRows + 3; row++) {
            for (int col = 0; col <= viewCols; col++) {
                int x = cameraX + col;
                int y = cameraY + row;
                if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                    drawSprite(terrain[y][x] & 0xff, col * 22, row * 16);
                } else {
                    bufferGraphics[currentBuffer].setColor(0);
                    fillBox(bufferGraphics[currentBuffer], col * 22, row * 16, 22, 16);
                }
                if (row < dirtyCells.length && col < dirtyCells[row].length) {
                    dirtyCells[row][col] = false;
                }
            }
        }
        viewDirty = cellsMarked = viewGrew = false;
        scrollStepX = scrollStepY = 0;
    }

    /**
     * A sequence step starts on a still, whole view: no shake or shift of the map band, the map
     * drawn anew, and no key pressed before the step counts in it.
     */
    private void resetView() {
        wobble = 0;
        mapShift = 0;
        viewDirty = true;
        clearKeys();
    }

    /** One tick of a sequence step: every actor taking part shows the next frame of its set. */
    private void stepAnim() {
        for (int i = 0; i < actors.length; i++) {
            int actor = actors[i];
            if (actor > 0) {
                int frames = Math.max(1, drawBytes[4][world[2929 + actor] & 0xff]);
                world[3030 + actor] = (byte) ((world[3030 + actor] + 1) % frames);
            }
        }
    }

    /** A sequence draws with the images as they are: no side's image swap carries into it. */
    private void clearPalette() {
        imageSwap = -1;
    }

    /** No panel of the screen before a sequence is redrawn over it until the sequence asks. */
    private void clearPanelRedraws() {
        for (int i = 0; i < panelRedraw.length; i++) {
            panelRedraw[i] = false;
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
            Lockstep.afterTick(world, grid, terrain, fogBits, fog1, buildingOrders, workSites, hutJobs,
                    spotMarks);
        }
    }

    /** A side must pick a new chief when its chief (sideStats[s][17]) is gone while it has adults. */
    private void markChiefs() {
        for (int s = 0; s < 2; s++) {
            int chief = sideStats[s][17];
            chiefPending[s] = firstAdult(s) > 0 && (chief < 1 || world[1919 + chief] <= 0);
        }
    }

    /** The side's first living adult (12 or older), or 0. */
    int firstAdult(int side) {
        for (int u = 1 + 50 * side; u <= 50 + 50 * side; u++) {
            if (world[1919 + u] > 0 && world[1414 + u] >= 12) {
                return u;
            }
        }
        return 0;
    }

    /**
     * The world's step: the game clock, then GameData's tick of units, buildings and sides, then on
     * the wildlife stages their animals. Once a stage is won (endTicks from 1) or lost (from 42)
     * the world goes on for 40 ticks, then the results show (screen 24).
     */
    private void worldTick() {
        ++gameTick;
        try {
            data.tick();
            if (v8Wild_active(stage)) {
                wildTick();
            }
        } catch (RuntimeException e) {
            // The world goes on; the error is kept for the desync dump.
            Lockstep.simError(e, 1);
        }
        if (endTicks > 0 && (++endTicks == 41 || endTicks == 82)) {
            results();
        }
    }

    /**
     * The wildlife of stages 12..16: the cache's guards are kept near it, then the animals take
     * their step. A strike costs the unit on the struck cell 8 hp (a python 6), with a cooldown of
     * 16 ticks; the unit strikes back if it can.
     */
    private void wildTick() {
        V2Runtime.guardLeash(world);
        int hit = v4Herd_tick(world, grid, fullMapWidth, fullMapHeight, gameTick, terrain, 16);
        if (hit < 0) {
            return;
        }
        int animal = hit >> 16;
        int unit = grid[hit >> 8 & 255][hit & 255];
        if (unit < 1 || unit > 100 || world[1919 + unit] <= 0) {
            return;
        }
        int hp = world[1919 + unit] - v4Herd_damage(world, animal, unit, gameTick, v6Reptile_power(8, world, animal));
        if (hp <= 0) {
            killUnit((byte) unit);
        } else {
            world[1919 + unit] = (byte) hp;
        }
        v4Herd_retaliate(world, unit, animal);
    }

    /**
     * Screen 24: message 51 (won) or 52 (lost) over panel 16, whose value slots after the text
     * (77..81) show side 0's counts: people made, buildings made, buildings razed, enemies
     * killed, animals hunted (sideStats[0][19..23]).
     */
    private void results() {
        screenState = 0;
        screen = 24;
        returnScreen = homeScreen;
        menuItem = 0;
        screenChanged = true;
        messageId = endTicks == 41 ? 51 : 52;
        for (int i = 0; i < 5; i++) {
            shownValues[77 + i] = sideStats[0][19 + i];
            dirtyFlags[77 + i] = 1;
        }
    }

    /**
     * After tickMap moved the cursor or the camera: a scroll step (scrollStepX/452) or a taller
     * view (viewGrew) is taken care of by redrawing the whole view (viewDirty), and the step is
     * consumed, so the next tick may move again.
     */
    private void settleScroll() {
        if (scrollStepX != 0 || scrollStepY != 0 || viewGrew) {
            viewDirty = true;
            scrollStepX = scrollStepY = 0;
            viewGrew = false;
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

    /** The game tick NetScreen times its notices by (gameTick, set each frame by syncTick). */
    int tick;

    /** The menu data already holds the online row (event 4) in the play list: nothing to patch. */
    private void netPatchMenu() {
    }

    /**
     * The draw links of the missiles in view for drawMap (GameData.links: missileLinks and world
     * bytes 6060.., a band neither hashed nor captured), for the camera of this side's view.
     */
    private void onlineDrawList() {
        data.links();
    }

    /** Centres the view on the local side's chief, as populateStage does on the side's start. */
    private void onlineCenterCamera() {
        int chief = sideStats[0][17];
        cameraX = (byte) (world[chief] - cursorHomeX);
        cameraY = (byte) (world[101 + chief] - cursorHomeY);
        centerView();
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        viewDirty = true;
    }

    /**
     * The match is decided: back to the home menu (where the frame loop leaves the match), with the
     * result and its reason on the multiplayer screen.
     */
    private void onlineGameOver() {
        SideView.toReal(this);
        resetStage();
        screenState = 0;
        screen = homeScreen;
        menuItem = 0;
        gameTick = -1;
        screenChanged = true;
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
        simRandom = Lockstep.newSimRandom();
        difficulty = skirmishDifficulty = (byte) Lockstep.startDifficulty;
        gameTick = -1;
        fog1 = new int[2][4][112];
        side1Toggles = new boolean[4];
        side1Rally = new byte[2];
        side1Groups = new byte[5][50];
        chiefPending[0] = chiefPending[1] = false;
        stage = (byte) Lockstep.startMapIndex;
        waitJob = 0;
        screen = 22;
        messageId = 69;
        returnScreen = 29;
        screenChanged = true;
    }

    byte[][][] onlineMoreState() {
        return new byte[][][] { data.sites, data.upgrades };
    }

    /** The online maps: the rows of the skirmish map list (screen 9), the same on every device. */
    int netMapCount() {
        return tables[tableStart[152] + 10] - tables[tableStart[152] + 9];
    }

    String netMapName(int i) {
        return textEngine.label(57 + netMapEvent(i));
    }

    /** The stage of map i, as selectMenuItem takes it from a row of screen 9. */
    int netMapIndex(int i) {
        return tables[tableStart[249] + netMapEvent(i) - 25];
    }

    private int netMapEvent(int i) {
        return tables[tableStart[151] + tables[tableStart[152] + 9] + i];
    }

   private void drawUnitMarks() {
      if (!this.inSequence && this.headPiece >= 0 && this.bodyPiece >= 0 && this.screenState == 1) {
         this.textEngine.drawAtUnit(this.drawnMode == 29 ? this.drawnActor : 101 + this.drawnActor, this.drawnX + this.drawBytes[12][this.headPiece] + 4, this.drawnY + this.drawBytes[13][this.headPiece]);
         if (this.drawnMode == 29 && this.drawnDir > -1) {
            for (int slot = 0; slot < 30; ++slot) {
               if (this.buildingOrders[0][2][slot] == this.drawnActor && this.buildingOrders[0][1][slot] != 3) {
                  // Only the first matching slot is drawn. For example, buildingOrders[0][4] = 0 with
                  // buildingOrders[0][1] = 2 gives sprite 65 + 5 + 2 = 72.
                  int sprite = 65 + (1 - this.buildingOrders[0][4][slot]) * 5 + this.buildingOrders[0][1][slot];
                  this.drawAnimation(sprite, this.drawnX + this.drawBytes[12][this.bodyPiece], this.drawnY + this.drawBytes[13][this.bodyPiece], this.cycleCounter);
                  break;
               }
            }

            if (this.world[4646 + this.drawnActor] == 1 && this.world[2828 + this.drawnActor] == 51 && this.world[1313 + this.drawnActor] > 0) {
               this.drawAnimation(65, this.drawnX + this.drawBytes[12][this.bodyPiece], this.drawnY + this.drawBytes[13][this.bodyPiece], this.cycleCounter);
            }

            if (this.world[3333 + this.drawnActor] > -1) {
               // The phase is offset by the low 3 bits of the unit number so units do not animate
               // in step, e.g. gameTick = 20 with unit 11 gives (20 - 3) % 15 = 2.
               this.drawAnimation(77 + this.world[3333 + this.drawnActor], this.drawnX + this.drawBytes[12][this.headPiece], this.drawnY + this.drawBytes[13][this.headPiece], (this.gameTick - (this.drawnActor & 7)) % 15);
            }

            // Values below -1 hold an animation id stored negated. A value of -1 or more draws
            // nothing here.
            if (this.world[4646 + this.drawnActor] < -1) {
               this.drawAnimation(-this.world[4646 + this.drawnActor], this.drawnX + this.drawBytes[12][this.bodyPiece], this.drawnY + this.drawBytes[13][this.bodyPiece], this.world[3030 + this.drawnActor]);
            }

            if ((this.world[7979 + this.drawnActor] & 4) == 4) {
               this.drawAnimation(73, this.drawnX + this.drawBytes[12][this.headPiece], this.drawnY + this.drawBytes[13][this.headPiece], this.cycleCounter + this.drawnActor);
            }

            if ((this.world[7979 + this.drawnActor] & 8) == 8) {
               this.drawAnimation(69, this.drawnX + this.drawBytes[12][this.bodyPiece], this.drawnY + this.drawBytes[13][this.bodyPiece], this.cycleCounter);
            }

            if (this.drawnActor <= 50) {
               if (this.iconMode == 0 || this.iconMode == 1 && (this.drawnActor == this.selectedUnit || this.drawnActor == this.cursorUnit || this.world[909 + this.drawnActor] == this.activeGroup || this.drawnActor == this.grid[this.cameraY + this.cursorY][this.cameraX + this.cursorX] || this.recordActor != 0 && -this.grid[this.cameraY + this.cursorY][this.cameraX + this.cursorX] == this.world[4444 + this.drawnActor])) {
                  this.drawSprite(581 + this.world[2222 + this.drawnActor], this.drawnX + this.drawBytes[12][this.headPiece], this.drawnY + this.drawBytes[13][this.headPiece]);
               }

               // Apart from the listed matches, the bar also shows when the hp at 1919 is below
               // two thirds of the maximum at 6767 after integer division. With a maximum of 30 the
               // bar appears once the value drops under 20.
               if (!this.pickingUnit && this.world[1919 + this.drawnActor] > 0 && (this.drawnActor == this.selectedUnit || this.drawnActor == this.cursorUnit || this.world[909 + this.drawnActor] == this.activeGroup || this.drawnActor == this.grid[this.cameraY + this.cursorY][this.cameraX + this.cursorX] || this.world[6767 + this.drawnActor] / 3 * 2 > this.world[1919 + this.drawnActor] || this.recordActor != 0 && -this.grid[this.cameraY + this.cursorY][this.cameraX + this.cursorX] == this.world[4444 + this.drawnActor])) {
                  // The maximum selects both the bar sprite and its full width, e.g. a maximum of
                  // 45 gives index 2.
                  int barIndex = this.world[6767 + this.drawnActor] / 20;
                  int shift = 0;
                  if (this.world[1616 + this.drawnActor] >= 5 || this.world[1717 + this.drawnActor] >= 5 || this.world[7575 + this.drawnActor] > 5) {
                     // picks the highest of the three levels for the rank icon
                     int level;
                     if ((level = this.world[1616 + this.drawnActor]) <= this.world[1717 + this.drawnActor]) {
                        // The 7575 level is compared raw but used one lower, which matches
                        // its "> 5" test against ">= 5" for the other two.
                        level = this.world[1717 + this.drawnActor] >= this.world[7575 + this.drawnActor] ? this.world[1717 + this.drawnActor] : this.world[7575 + this.drawnActor] - 1;
                     } else if (level < this.world[7575 + this.drawnActor]) {
                        level = this.world[7575 + this.drawnActor] - 1;
                     }

                     // When a rank icon is present, the bar moves 2 pixels right to make room.
                     shift = 2;
                     // Level 5 maps to sprite 606, and each further level adds one.
                     this.drawSprite(606 + (level - 5), this.drawnX + this.drawBytes[12][this.headPiece] + 2 - barIndex + 2 - 10, this.drawnY + this.drawBytes[13][this.headPiece]);
                  }

                  this.drawSprite(611 + barIndex, this.drawnX + this.drawBytes[12][this.headPiece] + shift, this.drawnY + this.drawBytes[13][this.headPiece]);
                  // The color index is (value - 1) * 3 / max, which stays in 0..2 while 1 <= value
                  // <= max. With max 30, value 10 gives 0 and value 30 gives 2.
                  bufferGraphics[this.currentBuffer].setColor(this.healthColors[(this.world[1919 + this.drawnActor] - 1) * 3 / this.world[6767 + this.drawnActor]]);
                  // The bar width scales the full width for this index by value / max, and the bar
                  // is 2 pixels high.
                  fillBox(bufferGraphics[this.currentBuffer], this.drawnX + this.drawBytes[12][this.headPiece] + 2 - barIndex + shift, this.drawnY + this.drawBytes[13][this.headPiece] - 4, this.tables[this.tableStart[128] + barIndex] * this.world[1919 + this.drawnActor] / this.world[6767 + this.drawnActor], 2);
               }
            }

            // The marker above the unit is drawn only for focusUnit, and only while pickingUnit or
            // unitPrimed is set.
            if (!this.pickingUnit && !this.unitPrimed || this.drawnActor != this.focusUnit) {
               return;
            }

            this.drawAnimation(41, this.drawnX + this.drawBytes[12][this.bodyPiece] - 1, this.drawnY + this.drawBytes[13][this.bodyPiece] - 16 - 5, this.frameCounter);
         }
      }
   }

   /**
    * Takes the first of 10 slots whose effect byte is 0. When all slots are busy the request is
    * dropped. An effect of 0 would leave the slot looking free.
    */
   final void addEffect(int unit, int anchorType, int direction, int effect) {
      int slot = 0;

      while(true) {
         if (slot < 10) {
            if (this.effects[0][slot] != 0) {
               ++slot;
               continue;
            }

            // The tick counter restarts because a freed slot keeps its old count.
            this.effects[1][slot] = 0;
            this.effects[0][slot] = (byte)effect;
            this.effects[2][slot] = (byte)direction;
            this.effects[6][slot] = (byte)anchorType;
            this.effects[5][slot] = (byte)unit;
         }

         return;
      }
   }

   private void drawEffects() {
      this.drawnActor = -1;

      // Any indexing exception ends the rest of this pass silently.
      try {
         for(int slot = 0; slot < 10; ++slot) {
            if (this.effects[0][slot] > 0) {
               int table = 29;
               this.drawnActor = this.effects[5][slot];
               int tileX;
               int tileY;
               if (this.effects[6][slot] == 1) {
                  tileX = this.world[0 + this.drawnActor];
                  tileY = this.world[101 + this.drawnActor];
               } else if (this.effects[6][slot] == 2) {
                  tileX = this.world[TILE_X_BASE + this.drawnActor];
                  tileY = this.world[TILE_Y_BASE + this.drawnActor];
                  table = 108;
                  // Anchor type 2 forces the anchor code to 0, so the part search below matches
                  // parts whose low nibble is 0.
                  this.effects[2][slot] = 0;
               } else {
                  // low and high nibble hold the tile offset
                  tileX = this.world[8383 + this.drawnActor] + (this.effects[2][slot] & 15);
                  // For example, a direction byte of 0x23 puts the effect 3 tiles right and 2
                  // tiles down.
                  tileY = this.world[8444 + this.drawnActor] + (this.effects[2][slot] >> 4 & 15);
               }

               // This returns rather than continuing, so slots after a rejected one are not drawn
               // this frame.
               if (!this.inView(tileX, tileY) || this.fogAt(tileX, tileY) != 0 || this.world[1919 + this.drawnActor] <= 0 && this.effects[6][slot] == 1) {
                  this.effects[0][slot] = 0;
                  return;
               }

               // Tiles are 22 by 16 pixels, measured from the top-left visible tile.
               int screenX = (tileX - this.cameraX) * 22;
               int screenY = (tileY - this.cameraY) * 16;
               if (this.effects[6][slot] == 1 || this.effects[6][slot] == 2) {
                  byte facing = this.world[606 + this.drawnActor];
                  byte direction = this.tables[this.tableStart[99] + (this.drawShorts[3][this.world[this.shortLists[table] + this.drawnActor] & 255] >> 14 & 3) * 8 + facing];
                  int frame = (this.drawShorts[2][this.world[this.shortLists[table] + this.drawnActor] & 255] & 4095) + direction * this.drawBytes[4][this.world[this.shortLists[table] + this.drawnActor] & 255] + this.world[this.shortLists[table + 1] + this.drawnActor];
                  short pose = this.drawShorts[4][frame];
                  int part = 0;
                  short firstPart = this.drawShorts[8][this.drawShorts[4][frame]];

                  // finds the pose part whose anchor matches the requested one
                  for(short offset = 0; offset < this.drawBytes[15][pose]; ++offset) {
                     part = firstPart + offset;
                     if ((this.drawBytes[14][part] & 15) == this.effects[2][slot]) {
                        break;
                     }
                  }

                  if (this.effects[6][slot] == 1) {
                     screenX += this.world[202 + this.drawnActor] + this.drawBytes[12][part];
                     screenY += this.world[303 + this.drawnActor] + this.drawBytes[13][part];
                  } else if (this.effects[6][slot] == 2) {
                     screenX += this.world[9403 + this.drawnActor] + this.drawBytes[12][part];
                     screenY += this.world[9425 + this.drawnActor] + this.drawBytes[13][part];
                  }
               }

               this.drawAnimation(this.effects[0][slot], screenX, screenY, this.effects[1][slot]);
               ++this.effects[1][slot];
               // The slot is freed after one full run of the animation's frames.
               if (this.effects[1][slot] >= this.drawBytes[9][this.effects[0][slot]]) {
                  this.effects[0][slot] = 0;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Uses the same first-free-slot scheme over 30 slots, and drops the request when all are taken.
    */
   final void addCollapse(int building, int outcome) {
      for(int slot = 0; slot < 30; ++slot) {
         if (this.buildingDust[0][slot] == 0) {
            this.buildingDust[1][slot] = 0;
            this.buildingDust[2][slot] = (byte)outcome;
            this.buildingDust[0][slot] = (byte)building;
            return;
         }
      }

   }

   private void drawCollapses() {
      for(int slot = 0; slot < 30; ++slot) {
         if (this.buildingDust[0][slot] != 0) {
            byte building = this.buildingDust[0][slot];
            byte tileX = this.world[8383 + building];
            // This starts one row above the building. The +1 at the later markRedraw call restores
            // the real row.
            int tileY = this.world[8444 + building] - 1;
            byte width = this.tables[this.tableStart[138] + 104 + this.world[8749 + building]];
            byte height = this.tables[this.tableStart[138] + 130 + this.world[8749 + building]];
            // Dust plays for 20 ticks over every second tile of the footprint, including one extra
            // row.
            if (this.buildingDust[1][slot] < 20) {
               for(byte row = 0; row < height + 1; row += 2) {
                  for(byte column = 0; column < width; column += 2) {
                     if (this.inView(tileX + column, tileY + row)) {
                        // The tick is staggered per tile so the tiles do not animate in step.
                        this.drawAnimation(74, (tileX + column - this.cameraX) * 22, (tileY + row - this.cameraY) * 16, (column * 2 + row) * 2 + this.buildingDust[1][slot] - 1);
                     }
                  }
               }
            } else {
               this.buildingDust[0][slot] = 0;
               // Outcome 3 additionally calls removeBuilding and sets the building's 8627 entry to 3.
               if (this.buildingDust[2][slot] == 3) {
                  this.removeBuilding(building, false);
                  this.world[8627 + building] = 3;
               }

               this.markRedraw(tileX, tileY + 1, width, height);
               this.refreshBuildingList(building);
            }

            // This runs even after the slot is freed. addCollapse resets the counter when it reuses
            // the slot.
            ++this.buildingDust[1][slot];
         }
      }

   }

   /**
    * The bounds are half-open: viewCols columns and viewRows rows starting at cameraX and
    * cameraY.
    */
   private boolean inView(int tileX, int tileY) {
      return tileX >= this.cameraX && tileX < this.cameraX + this.viewCols && tileY >= this.cameraY && tileY < this.cameraY + this.viewRows;
   }

   private void clearEffects() {
      for(byte slot = 0; slot < 10; ++slot) {
         this.effects[0][slot] = 0;
      }

   }

   private void drawAnimation(int animation, int x, int y, int tick) {
      // The tick wraps over the animation's frame count, e.g. 4 frames with tick 9 gives frame
      // base + 1, and tick -1 gives the last frame, base + 3.
      int frames = this.drawBytes[9][animation];
      int frame = this.drawShorts[5][animation] + (tick % frames + frames) % frames;
      this.drawSprite(this.drawShorts[6][frame], x + this.drawBytes[10][frame], y + this.drawBytes[11][frame]);
   }

   final void drawSprite(int sprite, int x, int y) {
      int firstChild = this.drawShorts[9][sprite] & 8191;
      int background;
      if ((background = (this.drawShorts[9][sprite] & 0xffff) >> 14 & 3) != 0) {
         // Background codes 1, 2 and 3 map to primitives 1, 4 and 7.
         this.drawPrimitive((background - 1) * 3 + 1, x, y);
      }

      for(int child = firstChild; child < firstChild + (this.drawBytes[16][sprite] & 63); ++child) {
         int childId = this.drawShorts[10][child] & 8191;
         // Bits 14-15 of a child entry move it right in 128-pixel steps, e.g. bits 01 add 128 to
         // x. Wide sprites need this because drawBytes[18] alone cannot reach that far.
         int offsetX = (this.drawShorts[10][child] & 0xc000) >> 14 << 7;
         // bit 13 tells a nested sprite from a single primitive
         if ((this.drawShorts[10][child] & 8192) >> 13 == 0) {
            this.drawPrimitive(childId, x + this.drawBytes[18][child] + offsetX, y + this.drawBytes[19][child]);
         } else {
            this.drawSprite(childId, x + this.drawBytes[18][child] + offsetX, y + this.drawBytes[19][child]);
         }
      }

   }

   private void drawPrimitive(int primitive, int x, int y) {
      if (primitive != 0) {
         int kind;
         // Kinds 0..26 are images, 27..30 are drawn shapes, and 31 draws nothing.
         if ((kind = this.drawBytes[20][primitive] & 31) < 27) {
            boolean swapped = false;
            // imageSwap of -1 turns swapping off. With 0, kind 5 becomes image 0. With 4, kinds 14
            // and 15 become 4 and 5. With any other value, kind 9 becomes that value. Swapped
            // kinds come from images[1] and not images[0].
            if (this.imageSwap > -1) {
               if (this.imageSwap == 0) {
                  if (kind == 5) {
                     kind = this.imageSwap;
                     swapped = true;
                  }
               } else if (this.imageSwap == 4) {
                  if (kind == 14) {
                     kind = 4;
                     swapped = true;
                  } else if (kind == 15) {
                     kind = 5;
                     swapped = true;
                  }
               } else if (kind == 9) {
                  kind = this.imageSwap;
                  swapped = true;
               }
            }

            if (!swapped) {
               drawImageRegion(bufferGraphics[this.currentBuffer], this.images[0][kind], this.drawBytes[21][primitive] & 127, this.drawBytes[22][primitive], this.drawBytes[23][primitive], this.drawBytes[24][primitive], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
               drawImageRegion(bufferGraphics[this.currentBuffer], this.images[1][kind], this.drawBytes[21][primitive] & 127, this.drawBytes[22][primitive], this.drawBytes[23][primitive], this.drawBytes[24][primitive], x, y, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            // The palette index takes bits 5-7 of drawBytes[20] plus bit 7 of drawBytes[21],
            // giving 0..15. Because that bit is used here, every x offset below masks
            // drawBytes[21] with 127.
            int color = (this.drawBytes[20][primitive] & 255) >> 5 | (this.drawBytes[21][primitive] & 128) >> 4;
            bufferGraphics[this.currentBuffer].setColor(this.drawBytes[17][color * 3 + 0] & 255, this.drawBytes[17][color * 3 + 1] & 255, this.drawBytes[17][color * 3 + 2] & 255);
            if (kind == 27) {
               drawLine(bufferGraphics[this.currentBuffer], x + (this.drawBytes[21][primitive] & 127), y + this.drawBytes[22][primitive], x + this.drawBytes[23][primitive], y + this.drawBytes[24][primitive]);
            } else if (kind == 28) {
               drawBox(bufferGraphics[this.currentBuffer], x + (this.drawBytes[21][primitive] & 127), y + this.drawBytes[22][primitive], this.drawBytes[23][primitive], this.drawBytes[24][primitive]);
            } else if (kind == 29) {
               fillBox(bufferGraphics[this.currentBuffer], x + (this.drawBytes[21][primitive] & 127), y + this.drawBytes[22][primitive], this.drawBytes[23][primitive], this.drawBytes[24][primitive]);
            } else if (kind == 30) {
               // Kind 30 is kind 29 with every coordinate scaled by 4.
               fillBox(bufferGraphics[this.currentBuffer], x + (this.drawBytes[21][primitive] & 127) * 4 - 0, y + this.drawBytes[22][primitive] * 4 - 0, this.drawBytes[23][primitive] * 4, this.drawBytes[24][primitive] * 4);
            }
         }
      }

   }

   /**
    * Counts living units 1..100 that stand on their own visible grid cell, which is indexed
    * [y][x], where fogAt returns 0. The count and the unit list are stored for comparison.
    */
   private void debugExpectDraw() {
      Lockstep.dbgExpTmp = 0;
      Lockstep.dbgDrawTmp = 0;
      StringBuffer buffer = new StringBuffer();

      for(int unit = 1; unit <= 100; ++unit) {
         if (this.world[1919 + unit] > 0) {
            int tileX = this.world[unit] & 255;
            int tileY = this.world[101 + unit] & 255;
            if (tileX >= this.cameraX && tileX < this.cameraX + this.viewCols && tileY >= this.cameraY && tileY < this.cameraY + this.viewRows && this.grid[tileY][tileX] == unit && this.fogAt(tileX, tileY) == 0) {
               ++Lockstep.dbgExpTmp;
               buffer.append(unit).append(' ');
            }
         }
      }

      Lockstep.dbgSlotsTmp = buffer.toString();
   }

   private void drawMissiles(int unit) {
      boolean first = true;

      try {
         // walks the linked list of units starting at the given one
         do {
            if (!first) {
               unit = this.world[6060 + unit];
            }

            first = false;
            byte frameRow = this.world[7676 + unit];
            // The +11 and +8 offsets centre the drawing on the 22 by 16 tile.
            int drawX = (this.world[5252 + unit] - this.cameraX) * 22 + 11 + this.world[5454 + unit];
            int drawY = (this.world[5353 + unit] - this.cameraY) * 16 + 8 + this.world[5555 + unit] - this.flightHeight[this.world[5858 + unit]][unit] - 10;
            byte state;
            // Only states 1, 2 and 5 have a sprite here.
            if ((state = this.world[6565 + unit]) == 1 || state == 2 || state == 5) {
               this.drawSprite(292 + this.tables[this.tableStart[190 + this.tables[this.tableStart[77] + state]] + frameRow * this.tables[this.tableStart[193] + 6 + state] + this.flightFrame[this.world[5858 + unit]][unit]] + this.tables[this.tableStart[193] + state], drawX, drawY);
            }
         } while (this.world[6060 + unit] != 0);
      } catch (Exception e) {
      }
   }

  private void drawMap() {
    int screenY = 0;
    if (Lockstep.debugDraw) debugExpectDraw();
    try {
      drawTargets();

      // Rows run top to bottom, 16 px apart, and columns run right to left, 22 px apart, so a
      // cell's left neighbour is drawn after it.
      for(drawRow=0;drawRow<viewRows+3;drawRow++) {
        int mapY=drawRow+cameraY;
        // This continue also skips screenY += 16. Since mapY only grows, every later row is
        // skipped too, so no row is drawn at a wrong height.
        if(mapY >= mapHeight) continue;

        drawCol=viewCols-1+(TouchInput.extraCol(this)?1:0);

        if(screen == 28) {
          Relics.draw(bufferGraphics[areaBuffer[1]], fogBits, grid, cameraX, cameraY, mapY, inSequence && !sequenceTransparent);
        }

        while(drawCol>=0) {
          int mapX=drawCol+cameraX;
          // Cells outside the map are filtered only when inSequence is set.
          if(inSequence && (mapY<0 || mapY>=mapHeight || mapX<0 || mapX>=mapWidth)) {
            drawCol--;
          } else {
            int screenX=drawCol*22;
            byte fog=fogAt(mapX,mapY);
            if(inSequence && !sequenceTransparent) {
              fog=0;
            }
            byte cell=grid[mapY][mapX];
            int type=terrain[mapY][mapX]&0xff;
            if(cell!=0) {
              if(fog<2 && ((type>=180&&type<=231) || type==243)) {
                drawObject(type,(byte)1);
              } else {
                // Objects are cells 1 to 100, indexed into tables 101 bytes apart (202, 303, ...,
                // 4545).
                if(fog<1 && cell>=1 && cell<=100 && (!inSequence || firstStepType!=9)) {
                  if(markerSide(world[4545+cell])!=2) drawObject(world[4545+cell],(byte)1);
                  if(markerSide(world[4545+cell])==2 || world[2929+cell]<=14){
                      // a wall piece on the left is drawn first, before this object
                      if(drawRow>=0 && drawCol-1>=0 && world[9833+(grid[mapY][mapX-1]+61)*-1]==5 &&
                         isResource(grid[mapY][mapX-1])) {
                        if(drawCol<viewCols)missileLinks[drawRow][drawCol] = 0;
                        // Stepping drawCol left draws the wall neighbour now, and the final
                        // drawCol-- then passes over it, so that column is not visited again in
                        // this row. The current cell's missileLinks entry is dropped, except in the
                        // extra column added by TouchInput.extraCol.
                        drawCol--;
                        mapX=drawCol+cameraX;
                        drawObject(grid[mapY][mapX],(byte)1);
                      }
                      if (unitSide(cell)==0 || (world[7979+cell] & 2)==0) {
                        if (Lockstep.debugDraw) Lockstep.dbgDrawTmp++;
                        drawUnit(cell, screenX + world[202+cell], screenY + world[303+cell], world[606+cell], (byte) 29);
                      }
                  }
                } else {
                  // Buildings are cells -1 to -60. Their tables sit 61 bytes apart (8383, 8444,
                  // 8505, ...) and are indexed by -cell.
                  if (cell<=-1 && cell>=-60 && (fog<2 || world[9176+-cell]>0)) {
                    // In the 9176 state, bit 4 means the building has been seen, and the low two
                    // bits give the fog it is drawn with: 6&3=2 gives fog 0 and 5&3=1 gives fog 1.
                    // Because of the test above, a seen building is still drawn under full fog.
                    if((world[9176+-cell]&4)!=0){
                      switch(fog) {
                        case 0:
                          world[9176+-cell]=6;
                        break;
                        case 1:
                          world[9176+-cell]=5;
                        break;
                      }
                    }
                    switch (world[9176+-cell]&3) {
                      case 1:
                        fog=1;
                      break;
                      case 2:
                        fog=0;
                      break;
                    }
                    if ((world[8871+-cell]&1)==0){//just draw it once
                      drawObject(cell,(byte)1);
                      world[8871+-cell]=(byte) (world[8871+-cell]|1);
                      byte kind=world[8749+-cell];
                      byte frW=tables[ tableStart[138]+104+kind];
                      byte frH=tables[ tableStart[138]+130+kind];
                      // A state without bit 4 means the building was never seen.
                      // data.revealRect then runs once (not under Lockstep.active), with
                      // markVisible at 0 around the call and left at 1. The state becomes 4 so this
                      // does not repeat.
                      if((world[9176+-cell]&4)==0){
                        if (!Lockstep.active) {
                          data.markVisible=0;
                          data.revealRect(world[8383+-cell],world[8444+-cell],frW,frH);
                          data.markVisible=1;
                        }
                        world[9176+-cell]=4;
                      }
                      if(!inSequence && kind<22) {
                        int baseX = (world[8383+-cell]-cameraX)*22+frW*11-11;
                        if((tables[ tableStart[138]+156+kind]!=-1||world[8627+-cell]==1||world[8627+-cell]==2) && world[8810+-cell]==0 && buildingSide(cell) == 0){
                          drawAnimation(40, baseX, (world[8444+-cell]-cameraY)*16+frH*8-8, frameCounter);
                        }
                        // The bar shows for a building with hp above 0 when it is under the cursor
                        // or below half its max. It also shows when the 8627 state is 1 or 2, or
                        // when kind is 12 or more. It never shows when buildingSide is not 0.
                        if((world[8505+-cell]>0 && (cell==grid[cameraY+cursorY][cameraX+cursorX]||world[8566+-cell]/2 > world[8505+-cell])||world[8627+-cell]==1||world[8627+-cell]==2||kind>=12) && buildingSide(cell) == 0) {
                          // health bar above the building
                          int hpIdx=(world[8566+-cell]/80)+6;
                          int baseY = screenY-tables[ tableStart[138]+520+kind]*8-5;
                          drawSprite(611+hpIdx, baseX, baseY);
                          // Example: max hp 200 gives hpIdx 200/80+6 = 8. At hp 100 the colour
                          // index is (99*3)/200 = 1, and the fill is tables[..128+8]*100/200,
                          // half the bar. For hp 1..max the colour index stays in 0..2. Max hp
                          // must not be 0.
                          bufferGraphics[currentBuffer].setColor(healthColors[((world[8505+-cell]-1)*3)/world[8566+-cell]]);
                          fillBox(bufferGraphics[currentBuffer],baseX+1,baseY+1,tables[tableStart[128]+hpIdx]*world[8505+-cell]/world[8566+-cell],2);

                          if(cell == grid[cameraY+cursorY][cameraX+cursorX]){
                            // crew pips under the bar
                            byte crew=data.crewPips(-cell);
                            // The crew byte holds two counts in its nibbles, and the masks drop
                            // the byte's sign extension. Example: 0x21 gives free=2 and present=1,
                            // so three pips with the first one bright.
                            int free=crew>>4&0xf;
                            int present=crew&0xf;
                            int places=free+present;
                            if(places>0){
                              // Pips are 4 px apart and centred under the bar, inside a black
                              // border made of two rectangles.
                              int pipX=baseX+1+tables[tableStart[128]+hpIdx]/2-4*places/2+1;
                              baseY+=6;
                              bufferGraphics[currentBuffer].setColor(0);
                              fillBox(bufferGraphics[currentBuffer],pipX-0, baseY-1, places*4-1, 4);
                              fillBox(bufferGraphics[currentBuffer],pipX-1, baseY-0, places*4+1, 2);
                              for(byte k=0; k<places;k++){
                                bufferGraphics[currentBuffer].setColor(k<present?0xF6A800:0x40331D);
                                fillBox(bufferGraphics[currentBuffer],pipX+k*4, baseY, 3, 2);
                              }
                            }
                          }
                        }
                      }
                    }
                  } else {
                    if (fog < 1 && isAnimal(cell)) {
                      int animal=cell-101;
                      drawUnit(animal, screenX + world[9403+animal], screenY + world[9425+animal], world[9491+animal], (byte) 108);
                    } else {
                      if (fog<2 && (isResource(cell) || markerSide(cell)==3)) {
                        drawObject(cell,(byte)1);
                      } else {
                        if (fog==0 && cell<=-114 && cell>-117) {
                          // While blinkTick is between 94+mapY and 100+mapY, frames 0 to 6 play.
                          // Otherwise the tile blinks, drawn 5 ticks out of 10, with a phase
                          // shifted by column and row.
                          if(blinkTick>=94+mapY && blinkTick<=100+mapY) {
                            drawAnimation(75,screenX,screenY,blinkTick-(100+mapY)+6);
                          } else {
                            if ((blinkTick+drawCol+drawRow)%10<5){
                              drawSprite((terrain[mapY][mapX]&0xff),screenX,screenY);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if(missileLinks[drawRow][drawCol]>0){
              drawMissiles(missileLinks[drawRow][drawCol]);
              missileLinks[drawRow][drawCol]=0;
            }
            if(fog==1) drawPrimitive(12,screenX-2,screenY-4);
            if(fog==2){
              bufferGraphics[areaBuffer[1]].setColor(0);
              // A fully fogged cell on the map border, or next to a less fogged cell, gets the
              // edge image. The border tests come first, so fogAt is never asked about a cell
              // off the map.
              if(mapX == 0 || mapX == mapWidth-1 || mapY == 0 || mapY == mapHeight-1 || fogAt(mapX-1,mapY) != 2 || fogAt(mapX+1,mapY) != 2 || fogAt(mapX,mapY-1) != 2 || fogAt(mapX,mapY+1) != 2) drawPrimitive(11,screenX-3,screenY-2);
              else fillBox(bufferGraphics[areaBuffer[1]], screenX, screenY, 22, 16);
            }
            if(drawRow==cursorY && drawCol==cursorX){
              // The cursor cell's fog is kept for drawCursor, which picks the cursor image from
              // it.
              cursorFog=fog;
            }
            drawCol--;
          }
        }
        if((rallyPointOn || callToArmsOn) && rallyCell[1]-cameraY == drawRow) drawAnimation(107,(rallyCell[0]-cameraX)*22,screenY,cycleCounter);
        screenY+=16;
      }
      drawEffects();
      drawCollapses();
      if (callToArmsOn) drawAnimation(30, 298, 11, cycleCounter);
      else {
        if (rallyPointOn) {
          drawAnimation(31, 298, 11, cycleCounter);
        }
        // This return also skips the debug counter copy below. The counters are copied only when
        // callToArmsOn is set or an exception ended drawing.
        return;
      }
    } catch (Exception exc) {
      if (Lockstep.debugDraw) {
        Lockstep.dbgDrawError = exc.toString()+" o hang "+ drawRow +" cot "+drawCol;
        Lockstep.dbgDrawEx = exc;
      }
    }
    if (Lockstep.debugDraw) {
      Lockstep.dbgExpectedSlots = Lockstep.dbgSlotsTmp;
      Lockstep.dbgExpected = Lockstep.dbgExpTmp;
      Lockstep.dbgDrawn = Lockstep.dbgDrawTmp;
    }
  }

  private void drawTargets() {
    for (int i = 1; i <= 60; i++) {
      // Clearing bit 1 lets drawMap draw each of the 60 buildings once again this frame.
      world[8871+i] = (byte) (world[8871+i] & 0xFE);
      if (world[9176+i]>0) {
        // Every seen building falls back to 5, drawn as fog 1, at the start of each frame.
        // drawMap raises it to 6 where one of its cells has fog 0.
        world[9176+i] = 5;
      }
    }

    byte group = 0;
    for (int i = 0; i < 5; i++) {
      if(spotMarks[group][i][2] >= 0 && spotMarks[group][i][3] == 1
          && spotMarks[group][i][0] >= cameraX-1 && spotMarks[group][i][0] <= cameraX+viewCols+1
          && spotMarks[group][i][1] >= cameraY-1 && spotMarks[group][i][1] <= cameraY+viewRows+1) {
        for (int k = 0; k < 9; k++ ) {
          // The 9 offsets come from tables: x offsets in the first 9 bytes, y offsets in the
          // next 9. Only cells with fog 0 are drawn.
          if(fogAt(spotMarks[group][i][0]+tables[tableStart[141]+0+k], spotMarks[group][i][1]+tables[tableStart[141]+9+k]) != 0) continue;
          drawAnimation(68, ((spotMarks[group][i][0]-cameraX+tables[tableStart[141]+0+k])*22), ((spotMarks[group][i][1]-cameraY+tables[tableStart[141]+9+k])*16), cycleCounter);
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
      ux = buildingOrders[0][2][j];
      uy = buildingOrders[0][3][j];
      if (buildingOrders[0][1][j] != 3) continue;
      if (buildingOrders[0][0][j] == 0) continue;
      if (ux < cameraX-1 || ux > cameraX+viewCols+1 || uy < cameraY-1 || uy > cameraY+viewRows+1) continue; //off screen
      if (fogAt(ux,uy) != 0) continue;
      // Image 68 is used when [4] is 1, and 73 when it is 0.
      drawAnimation(68+((1-(buildingOrders[0][4][j]))*5), (ux-cameraX-0)*22, (uy-cameraY-0)*16, cycleCounter);
    }
  }

  private void drawSelection() {
    byte cell;

    if(boxing) {
      // The left edge is the smaller of the anchor's screen column and the cursor column. Example:
      // anchor column 5, scroll 2, cursor 1 gives left 1 and dx |2+1-5| = 2, so the rectangle is 3
      // tiles, 66 px wide.
      boxLeft = ((boxAnchorX-cameraX<=cursorX)?boxAnchorX-cameraX:cursorX);
      boxX = boxLeft+cameraX-1;
      boxTop = ((boxAnchorY-cameraY<=cursorY)?boxAnchorY-cameraY:cursorY);
      boxY = boxTop+cameraY-1;
      boxLeft*=22;
      boxTop*=16;
      int dx=cameraX+cursorX-boxAnchorX;
      int dy=cameraY+cursorY-boxAnchorY;
      if(dx<0) dx*=-1;
      boxWidth = dx+1;
      if(dy<0) dy*=-1;
      boxHeight = dy+1;
      dx=(dx+1)*22;
      dy=(dy+1)*16;
      // The black rectangle is offset one pixel and drawn under the green one, giving a shadow.
      bufferGraphics[areaBuffer[1]].setColor(0);
      drawBox(bufferGraphics[areaBuffer[1]],0+boxLeft+1,0+boxTop+1,dx,dy);
      bufferGraphics[areaBuffer[1]].setColor(0x10DD64);
      drawBox(bufferGraphics[areaBuffer[1]],0+boxLeft,0+boxTop,dx,dy);
    }

    if(buildingSide((cell=grid[cameraY+cursorY][cameraX+cursorX])) == 0) {
      // corner markers around the selected building
      int sx = (world[8383+-cell]-cameraX)*22;
      int sy = (world[8444+-cell]-cameraY)*16;
      int ww = tables[tableStart[138]+104+world[8749+-cell]]*22;
      int hh = tables[tableStart[138]+130+world[8749+-cell]]*16;
      drawAnimation(6, sx, sy, frameCounter);
      drawAnimation(7, sx+ww, sy, frameCounter);
      drawAnimation(8, sx, sy+hh, frameCounter);
      drawAnimation(9, sx+ww, sy+hh, frameCounter);
    }
  }

  private void drawCursor(int x,int y) {
    byte count;
    byte cell;

    int mark;
    if(orderMark!=0){
      drawAnimation(34+orderMark,(orderMarkX-cameraX)*22, (orderMarkY-cameraY)*16, frameCounter);
      // The marker is cleared once frameCounter reaches 5.
      if(frameCounter==5) orderMark=0;
    }

    cell = grid[cameraY+cursorY][cameraX+cursorX];
    if(playState != 2) {
      count=-1;
      byte anim=32;
      if(playState==1){
        if(selectedUnit != 0){
          count=1;
        } else if(activeGroup != -1){
          count=0;
          for(int j=0;j<50;j++) if(groups[activeGroup][j]!=0) count++;
        }
        anim = cursorFog == 0
            && (buildingSide(cell) == 1 || isAnimal(cell) || unitSide(cell)==1 && (world[7979+cell] & 2)==0)
            ? (byte) 34 : (byte) 33;
      } else if(playState==3){
        if(targetAction==100){
          placeValid=true;
          anim=107;
        } else {
        if(targetAction >= 0 && targetAction > 3) {
          byte width = tables[ tableStart[138]+104+targetAction];
          byte height = tables[ tableStart[138]+130+targetAction];
          // The footprint is centred on the cursor, so a 3x2 footprint starts one tile left and
          // one tile up. Its pixel origin is raised 5 px and moves with frameCounter.
          placeX=cursorX-(width/2);
          placeY=cursorY-(height/2);
          sceneX=x-(width/2)*22;
          sceneY=y-((height/2)*16)-5+frameCounter;
          drawObject((1000+targetAction+1),(byte)2);
          placeValid=canPlace(targetAction, cameraX+placeX, cameraY+placeY,true);
          anim=placeValid?(byte)41:(byte)40;
        } else {
        if((unitSide(cell) == 0 && world[1414+cell] >= 12) || (unitSide(cursorUnit) == 0 && world[1414+cursorUnit] >= 12)) {
          targetUnit=cursorUnit;
          placeX=world[0+targetUnit];
          placeY=world[101+targetUnit];
          placeValid=true;
          anim=33;
        } else {
        if(targetAction==3){
          placeValid=true;
          anim=33;
        } else {
          placeValid=false;
          anim=32;
        }}}}
      }
      // Images up to 34 have a second set 5 numbers higher, used while cursorClicked is set and
      // frameCounter is below 2.
      if((cursorClicked) && frameCounter<2 && anim<=34) {
        anim+=5;
      }
      drawAnimation(anim, x, y, frameCounter);
      if(count>0){
        textEngine.queueText(x+22,y+8,0,""+count,1);
        textEngine.drawQueued(bufferGraphics[currentBuffer]);
      }
      if(boxUnits>0){
          textEngine.queueText(x+22,y+8,0,""+boxUnits, 1);
          textEngine.drawQueued(bufferGraphics[currentBuffer]);
      }
      if(playState==3){
        if(targetAction<0){
          // -1 gives image 664 and -2 gives 665.
          drawSprite(666-(targetAction+2)+(-1),x+11+5,y+8+5);
        } else if(targetAction<=3){
          drawAnimation((byte)(50+targetAction-2), x, y, frameCounter);
        }
      }
    }
    mark=0;
    if(playState==1){
      if(runOrdered && orderMark!=0){
        mark=47;
        cursorFog=0;
      } else if(cell==-124){
        mark=44;
      } else
      if(cell==-125){
        mark=45;
      } else
      if(buildingSide(cell) == 0 && world[8749+-cell]!=10) {
        mark=41;
      } else if(isResource(cell)){
        if(world[9833+(cell+61)*-1]==7){
          mark=46;
        } else {
          mark=43;
        }
      } else {
        if(isAnimal(cell) && cursorFog==0){
          mark=43;
        }
      }
      if(mark!=0 && cursorFog!=2){
        drawAnimation(mark,x,y,frameCounter);
      }
    }
  }

  private void drawPanel(byte slot, int x, int y) {
    this.panelId=slot;
    try {
      boolean sync=updatePanel();
      // drawMode chooses which items are drawn. It is 0 when the slot is flagged for a full
      // redraw, which also flags slot 17. It is 1 when updatePanel is true, and 2 when the slot's
      // table flag is 1. Otherwise nothing is drawn and the flag stays set.
      if(panelRedraw[slot]){
	      panelRedraw[17]=true;
	      drawMode=0;
      } else {
		   if(sync){
		     drawMode=1;
		   } else {
			   if(tables[ tableStart[195]+80+slot]==1){
			     drawMode=2;
			    } else {
			      return;
			    }
		    }
      }

      currentBuffer=areaBuffer[tables[ tableStart[195]+0+slot]];
      valueIndex=tables[ tableStart[195]+60+slot];
      byte frame=tables[ tableStart[195]+40+slot];
      int skip=0;

      for (int k=drawShorts[0][frame]; k<drawShorts[0][frame]+drawBytes[0][frame]; k++) {
        // Each item is packed. The type is the top two bits of drawBytes[3][k] and the index is
        // its low three bits. drawShorts[1][k] holds elementId in bits 0-11, the y offset in bits
        // 12-13 and the x offset in bits 14-15, both in 128 px steps. Example: 0x5003 gives
        // elementId 3, offX 128 and offY 128.
        int type=(drawBytes[3][k]&0xff)>>6;
        int index=drawBytes[3][k]&7;
        elementId=drawShorts[1][k]&4095;
        if(type < drawMode && skip==0) {
          if(type==1) {
            skip=1;
          }
        } else {
          elementValue=0;
          // After a type 1 item, the next item takes its value from shownValues at cursor valueIndex
          // and clears its dirtyFlags entry. The cursor moves on even when the item is skipped.
          if(skip != 0) {
          skip = 0;
          if((dirtyFlags[valueIndex] == 0 && drawMode > 0) || dirtyFlags[valueIndex]<0) {
          	valueIndex++;
          	continue;
      		}
          elementValue=shownValues[valueIndex];
          dirtyFlags[valueIndex] = 0;
          valueIndex++;
          } else if(type == 1){
          skip = 1;
          if((dirtyFlags[valueIndex] == 0 && drawMode > 0) || elementId==0 || type < drawMode || dirtyFlags[valueIndex]<0){
      			continue;
      		}
          } else if(type==2 && dirtyFlags[valueIndex]<0) {
        		continue;
      	  }
      	  int offX=(((drawShorts[1][k]>>14)&3)<<7);
      	  int offY=(((drawShorts[1][k]>>12)&3)<<7);
          elementX=drawBytes[1][k];
          elementY=drawBytes[2][k];

          // Slots 13 to 16 are placed by V4Screen, and the rest at x, y.
          if(slot>=13 && slot<=16){
            elementX+=V4Screen.panelX(slot);
            elementY+=V4Screen.panelY(slot);
          } else {
          elementX+=x;
          elementY+=y;
          }
          elementX+=offX;
          elementY+=offY;
      	  if(k==1013){
      		elementId=drawShorts[1][1009]&4095;
      		elementValue=shownValues[3];
      		drawElement(index,1009);
      		elementId=0;
      	  }
          if(k==1012){
            drawItemList(k,drawMode,elementY);
          } else if(k==1143) {
            drawMenu(k,elementX,elementY);
          } else {
          if (index==0 && ((drawBytes[3][k]&0xff)>>6)==3) {
            // progress bar: cover the unfilled part
            bufferGraphics[currentBuffer].setColor(0);
            byte max=99;
            if(k==1034) {
              max=world[6767+focusUnit];
            }
            if(this.elementValue>=0){
              // The filled width is total*value/max, and the rest is covered in black. Example:
              // width 40, value 33, max 99 keeps 13 px and covers 27. max must not be 0.
              int filled=this.drawBytes[23][this.elementId]*this.elementValue/max;
              fillBox(bufferGraphics[currentBuffer],elementX+filled+1,elementY,this.drawBytes[23][this.elementId]-filled,4);
            }
          } else {
            if(index==3 && elementId>=3 && elementId<=4){
              if(messageId!=-1){
                // layoutMessage runs only on a full redraw or when messageId changed. A change also
                // restarts messageScroll at 0.
                if(panelRedraw[slot] || messageId!=lastMessageId){
                  textEngine.layoutMessage(textBoxX, textBoxY, drawBytes[23][drawShorts[1][k-1]&4095]*4, drawBytes[24][drawShorts[1][k-1]&4095]*4, messageId, (drawBytes[3][k]&0xff)>>6, elementId-3);
                }
                if(lastMessageId!=messageId){
                  lastMessageId=messageId;
                  messageScroll=0;
                }
                lastMessageScroll=messageScroll;
                textEngine.drawMessage(bufferGraphics[currentBuffer],messageScroll);
              }
            } else if(elementId!=0){
              drawElement(index,k);
            }
          }
        }
      }
    }
      textEngine.drawQueued(bufferGraphics[currentBuffer]);
    // This is reached only without an exception. If one is thrown, the slot stays flagged and is
    // drawn with drawMode 0 next time.
    panelRedraw[slot]=false;
    } catch (Exception e){
  }
  }

    // Draws one layout element; kind selects frame, sprite, animated sprite, counter/image or clip area
    private void drawElement(int kind, int id) {
        if (kind == 0) {
            drawPrimitive(elementId, elementX, elementY);
            textBoxX = elementX;
            textBoxY = elementY;
        } else if (kind == 1) {
            drawSpriteElement(id);
        } else if (kind == 2) {
            // scroll arrows are hidden when the view cannot scroll further in their direction
            if ((!atTop || elementId != 4 && elementId != 94)
                    && (!atBottom || elementId != 5 && elementId != 95) && (canScrollLeft || elementId != 1)
                    && (canScrollRight || elementId != 2)) {
                // Element 1209 is the map marker. Map cells are 7 px wide and 4 px tall, so with
                // cameraX 10 and overviewX 4 the box starts 42 px right of elementX.
                if (id - 1 == 1209) {
                    bufferGraphics[backBuffer].setColor(1105252);
                    drawBox(bufferGraphics[backBuffer], elementX + (cameraX - overviewX) * 7,
                            elementY + (cameraY - overviewY + overviewTop) * 4, viewCols * 7 - 1,
                            viewRows * 4 - 1);
                    // The cursor sprite is offset by -11 and -8 so it sits over the cell at
                    // cursorX and cursorY.
                    drawAnimation(elementId, elementX + (cursorX + cameraX - overviewX) * 7 - 11,
                            elementY + (cursorY + cameraY - overviewY + overviewTop) * 4 - 8, frameCounter / animDivider);
                } else {
                    drawAnimation(elementId, elementX, elementY, frameCounter / animDivider);
                }
                // cursorDrawn is set only when the arrow or animated element was actually drawn.
                cursorDrawn = true;
            }
        } else if (kind == 3 && elementId == 11) {
            drawImageRegion(bufferGraphics[backBuffer], buffers[areaBuffer[1]], 0, 0,
                    drawBytes[23][drawShorts[1][1188] & 0xfff] * 4, drawBytes[24][drawShorts[1][1188] & 0xfff] * 4,
                    elementX, elementY, 0);
        } else if (kind == 3 && elementId == 10) {
            // If the background fails to load or draw, the element is simply not shown.
            try {
                loadBackground(storyPicture);
                bufferGraphics[backBuffer].drawImage(images[2][0], elementX, elementY, 3);
            } catch (Exception e) {}
        } else if (kind == 3 && elementId <= 2) {
            drawNumberElement(id);
        } else if (kind == 3 && elementId <= 6) {
            if (id - 1 == 1134 && (noticeTypes[0] == 3 || noticeTypes[0] == 1)) {
                // The top two bits of drawBytes[3][id] give a value from 0 to 3.
                textEngine.queueFormatted(elementX, elementY, (drawBytes[3][id] & 0xff) >> 6,
                        108 + world[6868 + noticeArgs[2][0]],
                        elementValue + (world[1515 + noticeArgs[2][0]] == 0 ? 0 : 1), -1, elementId - 5);
            } else {
                textEngine.queueLabel(elementX, elementY, (drawBytes[3][id] & 0xff) >> 6, elementValue, elementId - 5);
            }
        } else if (kind == 4) {
            // Type 1 resets the clip to the full 700 x 544 area. Other types clip to the element's
            // box, whose x offset is masked to 7 bits (0 to 127).
            if (elementId != 1) {
                int type = elementId;
                clipX = elementX + (drawBytes[21][type] & 0x7f);
                clipY = elementY + drawBytes[22][type];
                clipW = drawBytes[23][type];
                clipH = drawBytes[24][type];
                clipTo(bufferGraphics[currentBuffer], clipX, clipY, clipW, clipH);
                return;
            }
            clipX = 0;
            clipY = 0;
            clipW = 700;
            clipH = 544;
            clipTo(bufferGraphics[currentBuffer], clipX, clipY, clipW, clipH);
        }
    }

    private void drawSpriteElement(int id) {
        if (id - 1 == 1123) {
            // vertical list of resource costs of the selected entry
            int column = listItems[listCursor];
            if (bottomPanel != 6) {
                // Outside phase 6, entry 16 maps to the hero's own column and the others shift by
                // 14. For example, item 7 maps to column 21.
                column = column == 16 ? (int) world[8749 + selectedBuilding] : column - 6 + 20;
            }
            // Rows in this table are 26 wide. Row 18 (468 = 18 * 26) holds the cost count, and
            // rows 10 to 12 hold the three resource amounts.
            byte costCount = tables[tableStart[138] + 468 + column];
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (tables[tableStart[138] + (10 + resource) * 26 + column] != 0) {
                    // This centres the stack on elementY. With a row height of 10 and three costs,
                    // the first y is elementY - 10 and each next one is 12 lower.
                    int y = elementY - tables[tableStart[283] + 2] * (costCount - 1) / 2
                            + (tables[tableStart[283] + 2] + 2) * shown;
                    shown++;
                    drawSprite(632 + resource, elementX - 10 + 3, y);
                    textEngine.queueText(elementX + 19, y, (drawBytes[3][id] & 0xff) >> 6,
                            String.valueOf(tables[tableStart[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            return;
        }
        if (id - 1 == 1112) {
            // horizontal list of resource costs of the selected entry
            int column = listItems[listCursor] + 12;
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (tables[tableStart[138] + (10 + resource) * 26 + column] != 0) {
                    // Centring uses 34 px per entry while stepping uses 30 px. With two costs, the
                    // first x is elementX - 17 and the second is 30 px further right.
                    int x = elementX - 34 * (tables[tableStart[138] + 468 + column] - 1) / 2 + 30 * shown;
                    shown++;
                    drawSprite(632 + resource, x - 2 - 4, elementY);
                    textEngine.queueText(x + 15, elementY, (drawBytes[3][id] & 0xff) >> 6,
                            String.valueOf(tables[tableStart[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            // This is reset on every call and is only -20 for hero type 6 when the selected item
            // is not 1.
            field_392[8] = 0;
            if (world[8749 + selectedBuilding] == 6 && listItems[listCursor] != 1) {
                field_392[8] = -20;
            }
            return;
        }
        switch (id - 1) {
            case 1077:
                // Integer division applies here, so a value of 63 draws sprite elementId + 3.
                elementValue /= 21;
                break;
            default:
                break;
        }
        drawSprite(elementId + elementValue, elementX, elementY);
    }

    private void drawNumberElement(int id) {
        switch (id - 1) {
            case 1047:
            case 1051:
            case 1055:
            case 1063:
            case 1067:
                // elementValue indexes two tables, one for a stat id and one for a bonus. A
                // negative value or a -1 stat id draws nothing, and otherwise the unit's stat plus
                // the bonus is shown.
                if (elementValue >= 0 && tables[tableStart[126] + elementValue] != -1) {
                    elementValue = world[shortLists[tables[tableStart[126] + elementValue]] + focusUnit]
                            + tables[tableStart[127] + elementValue];
                    break;
                }
                return;
            case 1059:
                // This maps 0..9 to descending odd numbers: 0 gives 19 and 9 gives 1.
                elementValue = (9 - elementValue) * 2 + 1;
                break;
            case 1071:
                // Element 1071 is drawn only for a nonzero value when the unit's world[3535 +
                // unit] is neither 0 nor 15.
                if (elementValue != 0 && world[3535 + focusUnit] != 0 && world[3535 + focusUnit] != 15) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (id - 1) {
            case 1018:
                // The value is shown as "value/limit", with sideStats[0][16] as the limit.
                textEngine.queueText(elementX, elementY, (drawBytes[3][id] & 0xff) >> 6,
                        new StringBuffer(String.valueOf(elementValue)).append("/").append(sideStats[0][16]).toString(),
                        elementId - 1);
                return;
            default:
                textEngine.queueText(elementX, elementY, (drawBytes[3][id] & 0xff) >> 6, String.valueOf(elementValue),
                        elementId - 1);
                return;
        }
    }

    // Refreshes the values shown by the current panel; returns whether anything changed
    private boolean updatePanel() {
        panelChanged = false;
        if (panelId == 0) {
            for (int i = 0; i < 5; i++) {
                // shownValues caches what was last drawn and dirtyFlags marks the entries to
                // redraw. tables[tableStart[195] + 60 + panelId] gives the first index of a panel's
                // entries in both arrays.
                if (sideStats[0][tables[tableStart[146] + i]] != shownValues[tables[tableStart[195] + 60 + 0] + i]) {
                    panelChanged = true;
                    shownValues[tables[tableStart[195] + 60 + 0] + i] = sideStats[0][tables[tableStart[146] + i]];
                    dirtyFlags[tables[tableStart[195] + 60 + 0] + i] = 1;
                }
            }
        } else if (panelId != 1 && panelId != 9) {
            if (panelId != 2 && panelId != 5) {
                if (panelId == 4) {
                    updateUnitPanel();
                } else if (panelId == 6) {
                    updateBuildList();
                } else if (panelId != 7 && panelId != 8) {
                    if (panelId == 10) {
                        // On screen 16, a change of messageScroll since it was last drawn (lastMessageScroll) marks
                        // entry 53 for redraw.
                        if (screen == 16 && lastMessageScroll != messageScroll) {
                            dirtyFlags[53] = 1;
                        }
                    } else if (panelId != 11) {
                        if (panelId == 15) {
                            shownValues[73] = (short) (98 + page);
                            if (lastMessageScroll != messageScroll) {
                                dirtyFlags[72] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 12) {
                            // When stage is 2 or less, subjectUnit is capped at 51.
                            if (subjectUnit >= 51 && stage <= 2) {
                                subjectUnit = 51;
                            }
                            shownValues[57] = sideStats[0][17] == subjectUnit ? (short) 104
                                    : (short) (108 + world[6868 + subjectUnit]);
                            if (screen == 17 && stepActor == 3
                                    && (sequence == 35 || sequence == 50 || sequence == 54)) {
                                shownValues[57] = 105;
                            }
                            shownValues[58] = (short) world[2727 + subjectUnit];
                            if (lastMessageScroll != messageScroll) {
                                dirtyFlags[56] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 13) {
                            // Terrain 7 uses a fixed 21 in place of its table entry.
                            shownValues[62] = (short) (82
                                    + (stage == 7 ? (byte) 21 : tables[tableStart[248] + stage]));
                            shownValues[63] = (short) currentStep;
                            if (lastMessageScroll != messageScroll) {
                                dirtyFlags[61] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 14) {
                            // These flags also decide whether drawElement hides the scroll arrows.
                            // For example, with mapWidth 96 and 40 columns, scrolling right stays
                            // possible while overviewX is below 56.
                            canScrollLeft = overviewX != 0;
                            canScrollRight = overviewX + overviewCols < mapWidth;
                            atTop = overviewY == 0;
                            atBottom = overviewY + overviewRows >= mapHeight;
                            // The map is redrawn only when the scroll position has changed, but
                            // entry 66 is flagged on every call and the scroll deltas are consumed
                            // here.
                            if (shownValues[66] != overviewX || shownValues[71] != overviewY) {
                                shownValues[66] = (short) overviewX;
                                shownValues[71] = (short) overviewY;
                                scrollSmallMap();
                            }
                            dirtyFlags[66] = 1;
                            scrollStepY = 0;
                            scrollStepX = 0;
                        } else if (panelId == 17) {
                            updateSoftKeys();
                        } else if (panelId == 16) {
                            if (lastMessageScroll != messageScroll) {
                                dirtyFlags[76] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 18 || panelId == 19) {
                            // Exactly one row is flagged, namely the one at menuItem.
                            for (int i = 0; i < tables[tableStart[307] + page]; i++) {
                                dirtyFlags[tables[tableStart[195] + 60 + panelId] + i] = (byte) (i == menuItem ? 1
                                        : 0);
                            }
                        }
                    }
                } else if (shownValues[46] != listItems[listCursor] || panelRedraw[panelId]) {
                    shownValues[46] = (short) listItems[listCursor];
                    panelChanged = true;
                    // Only items below 10 fill these three entries, which come from cost rows 13
                    // and 14 (338 = 13 * 26, 364 = 14 * 26) in column item + 12.
                    if (listItems[listCursor] < 10) {
                        shownValues[tables[tableStart[195] + 60 + panelId]] = (short) listItems[listCursor];
                        shownValues[tables[tableStart[195] + 60 + panelId] + 1] = (short) tables[tableStart[138]
                                + 338 + listItems[listCursor] + 12];
                        shownValues[tables[tableStart[195] + 60 + panelId] + 2] = (short) tables[tableStart[138]
                                + 364 + listItems[listCursor] + 12];
                    }
                }
            } else {
                updateItemList();
            }
        } else {
            updateBottomBar();
        }
        return panelChanged;
    }

    private void updateBottomBar() {
        // dirtyFlags first takes the wanted values here, and the loop below turns each of the five
        // entries from panel 9's base into a flag: 1 if it differs from shownValues (which then
        // takes it), 0 if unchanged. Entries holding -1 are left as they are.
        dirtyFlags[47] = noticeHasCell;
        for (int i = 0; i < 2; i++) {
            // Each slot is marked 2 when active, 1 when occupied and 0 when empty.
            dirtyFlags[48 + i] = (byte) (activeGroup == 2 + i ? 2 : groups[2 + i][0] > 0 ? 1 : 0);
        }
        dirtyFlags[50] = (byte) (41 + noticeTypes[0]);
        dirtyFlags[51] = tables[tableStart[304] + noticeTypes[0]];
        for (int i = tables[tableStart[195] + 60 + 9]; i < tables[tableStart[195] + 60 + 9] + 5; i++) {
            if (dirtyFlags[i] != -1) {
                if (shownValues[i] != dirtyFlags[i]) {
                    shownValues[i] = (short) dirtyFlags[i];
                    dirtyFlags[i] = 1;
                    panelChanged = true;
                } else {
                    dirtyFlags[i] = 0;
                }
            }
        }
    }

    private void updateUnitPanel() {
        for (int i = 0; i < 23; i++) {
            if (world[shortLists[tables[tableStart[147] + i]] + focusUnit]
                    != shownValues[tables[tableStart[195] + 60 + 4] + i]) {
                panelChanged = true;
                shownValues[tables[tableStart[195] + 60 + 4] + i] = (short) world[shortLists[tables[tableStart[147]
                        + i]] + focusUnit];
                dirtyFlags[tables[tableStart[195] + 60 + 4] + i] = 1;
            }
        }
        // these two entries are always redrawn together
        if (dirtyFlags[11] == 1 || dirtyFlags[12] == 1) {
            dirtyFlags[12] = 1;
            dirtyFlags[11] = 1;
        }
        // This is applied after the compare loop, so forcing the value to 0 sets no dirty flag by
        // itself.
        if (world[3636 + focusUnit] == 0) {
            shownValues[29] = 0;
        }
        shownValues[14] = (short) (108 + world[6868 + focusUnit]);
    }

    private void updateItemList() {
        // A positive shownValues[4] takes precedence: it becomes the info text, and entries 3 and
        // 5 are set to -1.
        if (shownValues[4] > 0) {
            messageId = shownValues[4];
            dirtyFlags[3] = -1;
            dirtyFlags[5] = -1;
            panelChanged = true;
        } else if (shownValues[5] != listItems[listCursor] || panelRedraw[panelId]) {
            shownValues[5] = (short) listItems[listCursor];
            dirtyFlags[3] = 1;
            dirtyFlags[5] = 1;
            // Items 10 and up map to 21 + item - 10, and items 0 to 9 map to 12 + item. Negative
            // items are units, which map to 41 in special mode, 29 while an unlocked target is
            // pending, and otherwise to a value taken from the negated index.
            shownValues[3] = listItems[listCursor] >= 10 ? (short) (21 + listItems[listCursor] - 10)
                    : listItems[listCursor] >= 0 ? (short) (12 + listItems[listCursor])
                    : pickingChief ? (short) 41
                    : !pickingUnit && unitPrimed ? (short) 29
                    : (short) (108 + world[6868 + -listItems[listCursor]]);
            dirtyFlags[4] = -1;
            panelChanged = true;
        }
    }

    private void updateBuildList() {
        if (shownValues[36] != listItems[listCursor] || panelRedraw[panelId]) {
            messageId = listItems[listCursor];
            shownValues[36] = (short) listItems[listCursor];
            dirtyFlags[34] = 1;
            dirtyFlags[38] = 1;
            dirtyFlags[36] = 1;
            dirtyFlags[37] = 1;
            dirtyFlags[35] = 1;
            panelChanged = true;
        }
        if (lastMessageScroll != messageScroll) {
            dirtyFlags[38] = 1;
            panelChanged = true;
        }
        shownValues[34] = (short) listItems[listCursor];
    }

    private void updateSoftKeys() {
        if (screenState == 1) {
            dirtyFlags[tables[tableStart[195] + 60 + panelId]] = (byte) (playState != 3 && overlay != 4
                    && (selectedBuilding <= 0 || world[8749 + selectedBuilding] != 0 || listItems[listCursor] < 0
                    || listItems[listCursor] > 5) ? playState != 4 && playState != 2 ? 1 : 0 : 2);
            dirtyFlags[tables[tableStart[195] + 60 + panelId] + 1] = (byte) (pickingChief ? 2
                    : playState != 1 && activeGroup == -1 && (bottomPanel == 1 || bottomPanel == 9) ? 1 : 0);
        } else if (screen == 32) {
            dirtyFlags[tables[tableStart[195] + 60 + panelId]] = 2;
            dirtyFlags[tables[tableStart[195] + 60 + panelId] + 1] = 3;
        } else {
            // The two per-menu tables sit 29 entries apart (116 and 145).
            dirtyFlags[tables[tableStart[195] + 60 + panelId]] = tables[tableStart[153] + 116 + screen];
            dirtyFlags[tables[tableStart[195] + 60 + panelId] + 1] = tables[tableStart[153] + 145 + screen];
        }
        // This is the same staging compare as in updateBottomBar. The two values written above
        // become 1 or 0 flags once they have been compared against shownValues.
        for (int i = tables[tableStart[195] + 60 + 17]; i < tables[tableStart[195] + 60 + 17] + 2; i++) {
            if (shownValues[i] != dirtyFlags[i]) {
                shownValues[i] = (short) dirtyFlags[i];
                dirtyFlags[i] = 1;
                panelChanged = true;
            } else {
                dirtyFlags[i] = 0;
            }
        }
    }

    // Draws the horizontal item list; listMode 2 draws only the selected entry
    private void drawItemList(int layoutElement, byte listMode, int y) {
        for (int i = 0; i < listShown; i++) {
            this.recordIndex = layoutElement;
            int offsetX = listSpacing * i;
            int state = 1;
            // The selected entry is drawn in state 0 and the others in state 1. Mode 2 skips every
            // entry that is not selected.
            if (listFirst + i == listCursor) {
                state = 0;
            } else if (listMode == 2) {
                continue;
            }
            drawPrimitive(drawShorts[1][layoutElement] & 0xfff, listX + offsetX, y - 1);
            drawSprite(552 + state, listX + offsetX, y);
            byte item;
            int spriteType;
            int frame;
            if ((item = listItems[listFirst + i]) < 0) {
                // negative entries are units
                drawUnit(-item, listX + offsetX + 1, y + 8 + 2 + 3, -8, (byte) 29);
                // A unit entry gets an animated marker only when it is selected and an unlocked
                // target is pending.
                if (!unitPrimed || pickingUnit || listFirst + i != listCursor) {
                    continue;
                }
                spriteType = 18;
                frame = this.frameCounter;
            } else {
                if (item <= 8) {
                    drawSprite(664 + item, listX + offsetX, y);
                    int shiftX = 0;
                    int shiftY = 0;
                    if (world[8749 + selectedBuilding] == 6) {
                        shiftX = -1;
                        shiftY = 6;
                    }
                    textEngine.queueText(listX + offsetX + 19 + shiftX + 6, y + 5 + shiftY + 2, 1,
                            String.valueOf(listAmounts[i + listFirst]), 0);
                    // The cursor appears only on entries below adjustableCount, and never for hero
                    // type 6.
                    if (world[8749 + selectedBuilding] != 6 && listFirst + i < adjustableCount
                            && listFirst + i == listCursor) {
                        drawAnimation(3, listX + offsetX + 6, y + 2 + 2, this.frameCounter);
                        cursorDrawn = true;
                    }
                    continue;
                }
                spriteType = item;
                // Items above 8 are used directly as the animated sprite type and animate only
                // while selected.
                frame = listFirst + i == listCursor ? this.frameCounter : 0;
            }
            drawAnimation(spriteType, listX + offsetX, y, frame);
        }
        if (canScrollLeft) {
            drawAnimation(1, listX - 9, y + 8, inGameTicks);
        }
        if (canScrollRight) {
            drawAnimation(2, listX + listWidth - 9 + 9, y + 8, inGameTicks);
        }
    }

    private void drawMenu(int layoutElement, int x, int y) {
        // In portrait mode, menu 16 with info text 59 draws nothing and reports zero items.
        if (!V4Screen.portrait || screen != 16 || messageId != 59) {
            if (screen == 9) {
                // map choice: ten entries shown five per page
                menuItemCount = 10;
                // The page starts at 0 or 5, so a selection of 7 shows entries 5 to 9.
                int pageStart = menuItem / 5 * 5;
                int textX = x + drawBytes[23][drawShorts[1][layoutElement] & 0xfff] * 2;
                int rowY = y - 40;
                int selectedY = 0;
                for (int row = 0; row < 5; row++) {
                    if (menuItem == pageStart + row) {
                        selectedY = rowY;
                    }
                    drawPrimitive(drawShorts[1][layoutElement] & 0xfff, x, rowY);
                    textEngine.queueLabel(textX, rowY, 1,
                            57 + tables[tableStart[151] + tables[tableStart[152] + 9] + pageStart + row], 0);
                    rowY += 20;
                }
                // Touch areas are keyed by screenState * 1000 + screen.
                TouchInput.menuLayout(screenState * 1000 + screen, y - 40, 20, 5, pageStart, textX);
                textEngine.queueText(textX, y + 62, 1, pageStart == 0 ? "Map 1-5 / 10" : "Map 6-10 / 10", 1);
                textEngine.drawQueued(bufferGraphics[currentBuffer]);
                drawAnimation(2, textX - 70, selectedY + 4, ticksSinceKey);
                drawAnimation(1, textX + 69, selectedY + 4, ticksSinceKey);
                return;
            }
            int rowHeight = tables[tableStart[283] + 2] + 6;
            int selectedY = 0;
            // The item count is the difference between consecutive start indices. Starts of 4 and
            // 7 give three items.
            menuItemCount = tables[tableStart[152] + screen + 1] - tables[tableStart[152] + screen];
            int textX = x + drawBytes[23][drawShorts[1][layoutElement] & 0xfff] / 2 * 4;
            // This centres the rows on y. With a row height of 16 and three items, the rows sit at
            // y - 16, y and y + 16.
            int rowY = y - menuItemCount * rowHeight / 2 + rowHeight / 2;
            for (int row = 0; row < menuItemCount; row++) {
                if (row == menuItem) {
                    selectedY = rowY;
                }
                drawPrimitive(drawShorts[1][layoutElement] & 0xfff, x, rowY);
                textEngine.queueLabel(textX, rowY, 1,
                        57 + tables[tableStart[151] + tables[tableStart[152] + screen] + row], 0);
                rowY += rowHeight;
            }
            TouchInput.menuLayout(screenState * 1000 + screen, y - menuItemCount * rowHeight / 2 + rowHeight / 2,
                    rowHeight, menuItemCount, 0, textX);
            textEngine.drawQueued(bufferGraphics[currentBuffer]);
            drawAnimation(2, textX - 50 - 20, selectedY + 4, inGameTicks);
            drawAnimation(1, textX + 49 + 20, selectedY + 4, inGameTicks);
            return;
        }
        menuItemCount = 0;
    }

    // Advances the loading bar, capped at 98
    final void advanceLoading(int step) {
        // Progress is capped at 98, so the bar never shows as full here.
        GameCanvas.loadProgress += step;
        if (GameCanvas.loadProgress > 98) {
            GameCanvas.loadProgress = 98;
        }
        byte progress = GameCanvas.loadProgress;
        // Only bar pieces 2 to 4 follow the progress, while pieces 0 and 1 keep their own widths.
        barWidths[4] = progress;
        barWidths[3] = progress;
        barWidths[2] = progress;
        for (int i = 0; i < 5; i++) {
            bufferGraphics[backBuffer].setColor(barColors[i]);
            fillBox(bufferGraphics[backBuffer], V4Screen.pick(110, 70) + barX[i],
                    V4Screen.pick(232, 312) + barY[i], barWidths[i], barHeights[i]);
        }
        // When not loading inline, drawing is handed to the game object and the thread yields.
        // When loading inline, the loading screen is repainted directly.
        if (!canvasShown) {
            midlet.splash.drawStep();
            Thread.yield();
        } else {
            repaintLoading();
        }
    }

    // Loads the index-th image from the packed "/pi8" resource into images[2][0]
    private void loadBackground(byte index) {
        // Any read or decode failure is swallowed, so images[2][0] keeps whatever image it held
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
                    images[2][0] = Image.createImage(bytes, 0, size);
                    break;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {}
    }

    private void drawSmallMap() {
        overviewWidth = mapWidth > overviewCols ? (int) overviewCols : (int) mapWidth;
        overviewHeight = mapHeight > overviewRows ? (int) overviewRows : (int) mapHeight;

        currentBuffer = 1;
        drawPrimitive(drawShorts[1][1188] & 0xfff, 0, 0);

        // each row is drawn as runs of equally coloured tiles
        int runRow = 0;
        int runLength = 0;
        int flush = 0;
        for(int y = 0; y < overviewHeight; y++) {
            int runStart = 0;
            int color = -1;
            // x runs one past the last column. That extra pass sets flush so the final run of the
            // row is drawn before the next row starts.
            for(int x = 0; x <= overviewWidth; x++) {
                if(x == overviewWidth) {
                    flush = 1;
                } else {
                    findCellColor(overviewX + x, overviewY + y);
                }

                if(flush == 0 && cellColor == color) {
                    runLength++;
                } else {
                    if(runLength > 0) {
                        bufferGraphics[currentBuffer].setColor(color);
                        // Runs are 7 pixels per tile across and 4 down. A run of 3 tiles starting
                        // at column 2 on row 5 with overviewTop 0 fills (14, 20, 21, 4).
                        fillBox(bufferGraphics[currentBuffer], runStart * 7, (overviewTop + runRow) * 4, (runLength * 7), 4);
                        runLength = 0;
                    }

                    if(flush != 0) {
                        flush = 0;
                    } else {
                        color = cellColor;
                        runStart = x;
                        runRow = y;
                        runLength = 1;
                    }
                }
            }
        }
    }

    private void scrollSmallMap() {
        currentBuffer = backBuffer;

        // Bits 12-13 of the frame word give a vertical offset in steps of 128 pixels; the low 12
        // bits are the sprite.
        int offsetY = (drawShorts[1][1188] >> 12 & 3) << 7;

        drawPrimitive(drawShorts[1][1188] & 0xfff, (V4Screen.width() / 2) + drawBytes[1][1188], V4Screen.pick(120, 160) + drawBytes[2][1188] + offsetY);

        // Scrolls the whole minimap by one tile (7x4 pixels). (dir + 1) / 2 is 1 only for dir = 1,
        // and (-dir + 1) / 2 is 1 only for dir = -1. For a +1 scroll the source starts one tile
        // in; for a -1 scroll the destination does.
        drawImageRegion(bufferGraphics[backBuffer], buffers[areaBuffer[1]], (((scrollStepX + 1) / 2) * 7), (((scrollStepY + 1) / 2) * 4), (7 * overviewCols), (4 * overviewRows), ((V4Screen.width() / 2) + drawBytes[1][1188] + (-scrollStepX + 1) / 2 * 7), (V4Screen.pick(120, 160) + drawBytes[2][1188] + (-scrollStepY + 1) / 2 * 4 + offsetY), 0);
        bufferGraphics[areaBuffer[1]].drawImage(buffers[areaBuffer[0]], -((V4Screen.width() / 2) + drawBytes[1][1188]), -(V4Screen.pick(120, 160) + drawBytes[2][1188] + offsetY), 0);

        // Picks the edge that was uncovered: the last column or row for +1, index 0 for -1 or 0.
        int column = (scrollStepX + 1 >> 1) * (overviewWidth - 1);
        int row = (scrollStepY + 1 >> 1) * (overviewHeight - 1);
        currentBuffer = 1;

        // redraw the newly uncovered column
        if(scrollStepY == 0) {
            bufferGraphics[currentBuffer].setColor(0xAA9944);
            fillBox(bufferGraphics[currentBuffer], column * 7, row, 7, (overviewRows * 4));
            for(int j = 0; j < overviewHeight; j++) {
                findCellColor(overviewX + column, overviewY + j);
                bufferGraphics[currentBuffer].setColor(cellColor);
                fillBox(bufferGraphics[currentBuffer], column * 7, (overviewTop + j) * 4, 7, 4);
            }
            return;
        }

        // redraw the newly uncovered row
        if(scrollStepX == 0) {
            for(int j = 0; j < overviewWidth; j++) {
                findCellColor(overviewX + j, overviewY + row);
                bufferGraphics[currentBuffer].setColor(cellColor);
                fillBox(bufferGraphics[currentBuffer], j * 7, (overviewTop + row) * 4, 7, 4);
            }
            return;
        }
    }

    private void findCellColor(int tx, int ty) {
        cellColor = -1;
        byte fog = fogAt(tx, ty);
        if(fog != 2) {
            if(grid[ty][tx] > 0) {
                // Type-1 objects with bit 2 set in their entity byte yield -1. They then fall
                // through to the terrain colour below, as empty cells do.
                cellColor = (unitSide(grid[ty][tx]) == 1) && ((world[7979 + grid[ty][tx]] & 2) != 0) ? -1 : mapColors[fog][unitSide(grid[ty][tx]) + 6];
            } else if(grid[ty][tx] < 0) {
                cellColor = mapColors[fog][buildingSide(grid[ty][tx]) + 9];
            }

            if(cellColor == -1) {
                // Tile bytes are masked to 0..255 before indexing the colour table.
                cellColor = mapColors[fog][tables[tableStart[194] + (terrain[ty][tx] & 255)]];
                return;
            }
        } else {
            cellColor = 6049325;
        }
    }

    private void centerSmallMap() {
        overviewX = cameraX - overviewCols / 2 + (viewCols >> 1);
        // Centres on the player plus half the focus size, then clamps into the map. With cameraX
        // 80, viewCols 2 and mapWidth 96: 80 - 20 + 1 = 61, and 61 + 40 >= 96 gives 56.
        overviewX = (overviewX < 0 ? 0 : (overviewX + overviewCols) >= mapWidth ? (mapWidth - overviewCols) : overviewX);

        // A map shorter than the minimap is centred vertically instead of scrolled. mapHeight 31
        // gives (47 - 31) >> 1 = 8 blank rows on top. overviewY is left unchanged.
        if(overviewRows > mapHeight) {
            overviewTop = (overviewRows - mapHeight) >> 1;
        } else {
            overviewY = cameraY - overviewRows / 2 + (viewRows >> 1);
            overviewY = (overviewY < 0 ? 0 : (overviewY + overviewRows) >= mapHeight ? (mapHeight - overviewRows) : overviewY);
        }
    }

    private void drawScreen() {
        if(gameTick == -1 && tables[tableStart[153] + 0 + screen] == 1) {
            drawTitleMenu();
        } else if(tables[tableStart[153] + 0 + screen] == 1) {
            drawGameMenu();
        } else {
            if(screen == 23) {
                drawWaitNote();
            } else if(screen == 15) {
                drawTextPage();
            } else if(screen == 17) {
                drawCutscene();
            } else if(screen == 20) {
                drawPrompt();
            } else if(screen == 18) {
                // screenChanged makes this setup run once, on the first frame of the state.
                if(screenChanged) {
                    screenChanged = false;
                    panelRedraw[0xd] = true;
                    panelRedraw[0xb] = true;
                    drawPanel((byte) 0xb, 0, 0);
                    drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
                }

                drawPanel((byte) 0xd, 0, 0);
            } else if(screen == 19) {
                drawOverview();
            } else if(screen == 24) {
                if(screenChanged) {
                    screenChanged = false;
                    panelRedraw[0xb] = panelRedraw[0x10] = true;
                    drawPanel((byte) 0xb, 0, 0);
                    drawPanel((byte) 0x10, 0, 0);
                    drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            } else if(screen == 25) {
                drawHelp();
            } else if(screen == 27) {
                drawPaused();
            } else if(screen == 32) {
                if(screenChanged) {
                    screenChanged = false;
                    try {
                        // Anchor 20 is TOP|LEFT. If the image fails to load, it is skipped and the
                        // panel is still shown.
                        bufferGraphics[backBuffer].drawImage(Image.createImage("/l3"), 0, 0, 20);
                    } catch(Exception e) {
                    }

                    panelRedraw[0x11] = true;
                    drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            }
        }

        // Every scene leaves drawing aimed at areaBuffer[1].
        currentBuffer = areaBuffer[1];
    }

    private void drawTitleMenu() {
        if(screenChanged) {
            screenChanged = false;
            currentBuffer = areaBuffer[1];
            bufferGraphics[currentBuffer].setColor(0x8FC7FF);
            fillBox(bufferGraphics[currentBuffer], 0, 0, areaWidths[currentBuffer], areaHeights[currentBuffer]);
            bufferGraphics[currentBuffer].setColor(0x0E5B27);
            fillBox(bufferGraphics[currentBuffer], 0, areaHeights[currentBuffer] - 64, areaWidths[currentBuffer], 64);
            sceneX = 0;
            sceneY = V4Screen.pick(160, 248);
            drawObject(0x45E, (byte) 2);

            if(screen == homeScreen || screen == 3 || screen == 12 || screen == 13 || screen == 2 || screen == stageScreen || screen == 9 || screen == 14) {
                dirtyFlags[53] = -1;
                dirtyFlags[V4Screen.pick(54, 64)] = 1;
            } else if(screen == 16 || screen == 21 || screen == 22) {
                dirtyFlags[53] = 1;
                dirtyFlags[V4Screen.pick(54, 64)] = -1;
            }

            dirtyFlags[52] = -1;
        }

        currentBuffer = backBuffer;
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at the given y.
        bufferGraphics[currentBuffer].drawImage(buffers[areaBuffer[1]], 0, V4Screen.pick(240, 320), 36);
        bufferGraphics[currentBuffer].setColor(0x8FC7FF);
        fillBox(bufferGraphics[currentBuffer], 0, 0, areaWidths[currentBuffer], 80);

        // drifting sprites, respawned once they leave the screen
        for(int i = 0; i < 4; i++) {
            // The -1000 check reads slot 3, which this loop respawns last. So one sentinel makes
            // all four sprites respawn on the same frame, and the sentinel is gone after it.
            if(drifters[0][i] > V4Screen.pick(320, 240) || drifters[0][3] == -1000) {
                drifters[0][i] = -88 - uiRand(0xffff, 80);
                drifters[1][i] = uiRand(0xffff, 48);
                drifters[2][i] = uiRand(0xff, 4);
            }

            drawSprite(1674 + drifters[2][i], drifters[0][i] += drifters[2][i] + 2 >> 1, drifters[1][i] += (uiRand(0xff, 5) == 0 ? uiRand(0xff, 3) - 1 : 0));
        }

        if(screen == homeScreen || screen == 12 || screen == 13 || screen == 2 || screen == stageScreen || screen == 9 || screen == 14) {
            dirtyFlags[53] = -1;
            dirtyFlags[V4Screen.pick(54, 64)] = 1;
        } else if(screen == 16 || screen == 21 || screen == 22) {
            dirtyFlags[53] = 1;
            dirtyFlags[V4Screen.pick(54, 64)] = -1;
        }

        dirtyFlags[52] = -1;
        panelRedraw[10] = true;

        drawSprite(1672, V4Screen.pick(160, 120), 0);

        sceneX = 0;
        sceneY = V4Screen.pick(192, 272);
        drawObject(0x45E, (byte) 1);

        drawPanel((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(54, 64));

        panelRedraw[0x11] = true;
        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawGameMenu() {
        if(screenChanged) {
            screenChanged = false;

            drawPanels();

            if(screen == 10 || screen == 11 || screen == 12 || screen == 13) {
                dirtyFlags[53] = -1;
                dirtyFlags[V4Screen.pick(54, 64)] = 1;
            } else if(screen == 16 || screen == 21 || screen == 22) {
                dirtyFlags[53] = 1;
                dirtyFlags[V4Screen.pick(54, 64)] = -1;
            }

            dirtyFlags[52] = -1;
            panelRedraw[10] = true;
        }

        drawPanel((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(32, 64));

        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawWaitNote() {
        if(screenChanged) {
            screenChanged = false;

            panelRedraw[0xb] = true;

            messageId = 69;

            // Key 55 is forced to 1 only while panel 0xb is shown, then set back to -1.
            dirtyFlags[55] = 1;
            drawPanel((byte) 0xb, 0, 0);
            dirtyFlags[55] = -1;
        }
    }

    private void drawTextPage() {
        if(screenChanged) {
            screenChanged = false;

            panelRedraw[0xf] = panelRedraw[0xb] = true;
            drawPanel((byte) 0xb, 0, 0);
            drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
        }

        drawPanel((byte) 0xf, 0, 0);

        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawPrompt() {
        if(screenChanged) {
            screenChanged = false;

            viewDirty = true;

            drawTerrain();
            drawMap();
            drawPanels();
            panelRedraw[0xc] = true;
        }
        drawPanel((byte) 0xc, 0, 0);

        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawOverview() {
        if(screenChanged) {
            screenChanged = false;

            panelRedraw[0xb] = true;
            drawPanel((byte) 0xb, 0, 0);

            panelRedraw[0xe] = true;
            drawSmallMap();
        }

        drawPanel((byte) 0xe, V4Screen.pick(160, 120), V4Screen.pick(120, 160));

        panelRedraw[0x11] = true;
        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawHelp() {
        if(screenChanged) {
            screenChanged = false;

            // The buffer copy and item redraw happen only on the help pages' first frame.
            if(!helpShown) {
                drawPanels();

                bufferGraphics[1].drawImage(buffers[0], 0, 0, 0);
            }

            panelRedraw[2] = true;
        }

        drawImageRegion(bufferGraphics[0], buffers[1], 0, 0, V4Screen.bufW(), (V4Screen.pick(240, 320) - bottomBarHeight), 0, 0, 0);

        drawPanel((byte) (0x12 + page), 0, 0);

        drawPanel((byte) 2, 0, areaY[tables[tableStart[195] + 0 + 2]]);

        drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));

        helpShown = true;
    }

    private void drawPaused() {
        if(redrawPause) {
            redrawPause = false;

            // Keeps the current message so it can be restored after message 61 replaces it.
            savedMessageId = messageId;
            messageId = 61;
            panelRedraw[0xb] = true;
            dirtyFlags[55] = 1;
            drawPanel((byte) 0xb, 0, 0);
            dirtyFlags[55] = -1;
            drawPanel((byte) 0x11, 0, V4Screen.pick(240, 320));
        }
    }

    private void drawPanels() {
        // Entries 8 and 9 hold 0 while the panels are redrawn and 2 afterwards.
        areaBuffer[8] = areaBuffer[9] = 0;
        drawImageRegion(bufferGraphics[areaBuffer[0]], buffers[areaBuffer[1]], 0, 0, V4Screen.bufW(), viewHeight, 0, topBarHeight - topBarOverlap + mapShift, 0);

        for(byte i = 0; i < 20; i++) {
            if(!panelShown[i]) {
                continue;
            }

            panelRedraw[i] = true;

            drawPanel(i, 0, areaY[tables[tableStart[195] + 0 + i]]);

            currentBuffer = areaBuffer[0];

            if(tables[tableStart[195] + 20 + i] == 1 && screen != 20) {
                drawSprite(526, 0, topBarHeight);
            } else if(tables[tableStart[195] + 20 + i] == 2) {
                drawSprite(532, 0, (V4Screen.pick(240, 320) - bottomBarHeight));
            }
        }

        areaBuffer[8] = areaBuffer[9] = 2;
    }

    private void drawCutscene() {
        // closing curtains before the battle view is shown
        if(curtain > 0 && !sequenceTransparent) {
            curtain += 4;
            bufferGraphics[backBuffer].setColor(0);
            fillBox(bufferGraphics[backBuffer], 0, 0, V4Screen.width(), 16 + curtain);
            fillBox(bufferGraphics[backBuffer], 0, V4Screen.pick(256, 336) - curtain, V4Screen.width(), curtain);
            fastMode = true;

            // The curtain closes 4 pixels per frame and flips negative once it passes 124.
            // Starting from 1 it takes 31 frames to reach 125, which becomes -125. The opening
            // branch below then runs in the same frame.
            if(curtain - 4 > 120) {
                curtain = -curtain;
                fastMode = false;
                resetView();
            } else {
                return;
            }
        }

        if(screenChanged && !sequenceTransparent) {
            panelRedraw[0xc] = true;
            bufferGraphics[backBuffer].setColor(0);
            fillBox(bufferGraphics[backBuffer], 0, 0, V4Screen.width(), 96);
            fillBox(bufferGraphics[backBuffer], 0, V4Screen.pick(192, 272), V4Screen.width(), 64);
        }

        if(tables[tableStart[155] + 0 + stepType] == 1) {
            if(stepProgress >= 0) {
                // Bar step: progress only advances while subjectUnit is 0. Otherwise the bar shows
                // cycleCounter.
                if(stepProgress < tables[tableStart[155] + 84 + stepType] || subjectUnit != 0) {
                    currentBuffer = 0;
                    bufferGraphics[backBuffer].setColor(0);
                    fillBox(bufferGraphics[backBuffer], 0, 96, V4Screen.width(), 96);
                    drawAnimation(100 + tables[tableStart[155] + 28 + stepType], V4Screen.pick(160, 120), 136, subjectUnit == 0 ? stepProgress : cycleCounter);
                    drawAnimation(106, V4Screen.pick(160, 120), 136, cycleCounter);
                    stepProgress = subjectUnit == 0 ? stepProgress + 1 : stepProgress;
                } else if(subjectUnit == 0 && stepType != 0) {
                    stepProgress = -1;
                    stepEnded = true;
                    return;
                }
            }
        } else if(tables[tableStart[155] + 0 + stepType] >= 2 || tables[tableStart[155] + 0 + firstStepType] >= 2) {
            stepCutscene();

            drawCutsceneView();
        }

        screenChanged = false;

        // opening curtains
        if(curtain < 0) {
            curtain += 4;

            fastMode = true;

            if(curtain >= -48) {
                curtain = 0;
                fastMode = false;

                resetView();
            }
        }

        // The closing panels appear only once the curtains are fully open.
        if(curtain == 0 && stepActor != 0) {
            drawPanel((byte) 0xc, 0, 0);

            drawPanel((byte) 0x11, 0, (V4Screen.pick(240, 320)));
        }
    }

    private void stepCutscene() {
        if(stepType > 0 && stepProgress >= 0 && (curtain == 0 || screenChanged)) {
            if(stepProgress == 0 && tables[tableStart[155] + 28 + stepType] > 0) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != 0) {
                        int slot = i > 6 ? 6 : i;
                        // Each slot holds 33 bytes as 11 entries of 3 bytes, and the step
                        // parameter picks the entry. For example, slot 2 with parameter 4 reads
                        // bytes 78..80. Actor indices above 6 share slot 6.
                        if (tables[tableStart[196] + (33 * slot) + 0 + (tables[tableStart[155] + 28 + stepType] * 3)] != 0) {
                            world[2929 + actors[i]] = tables[tableStart[196] + (33 * slot) + 0 + (tables[tableStart[155] + 28 + stepType] * 3)];
                            world[1313 + actors[i]] = tables[tableStart[196] + (33 * slot) + 2 + (tables[tableStart[155] + 28 + stepType] * 3)];
                            world[2828 + actors[i]] = 105;
                        }

                        if (tables[tableStart[196] + (33 * slot) + 1 + (tables[tableStart[155] + 28 + stepType] * 3)] != 0) {
                            // The stored byte is biased by 10, so a table value of 12 gives 2.
                            world[606 + actors[i]] = (byte) (-10 + tables[tableStart[196] + (33 * slot) + 1 + (tables[tableStart[155] + 28 + stepType] * 3)]);
                            world[808 + actors[i]] = 0;
                        }
                        world[3030 + actors[i]] = 0;
                    }
                }
            }

            // Setting -2 here is followed by the increment below, which leaves -1. That fails the
            // stepProgress >= 0 guard, so the step stops advancing. When stepActor is 0, the whole
            // action ends instead.
            if(stepProgress >= tables[tableStart[155] + 84 + stepType]) {
                stepProgress = -2;

                if(stepActor == 0) {
                    stepEnded = true;
                    return;
                }
            }

            stepProgress++;

            if(stepProgress > 0) {
                stepAnim();
            }
        }
    }

    private void drawCutsceneView() {
        if(cameraTarget != 0 || tables[tableStart[155] + 84 + firstStepType] >= -1 || stepProgress > 0) {
            if(screenChanged) {
                viewDirty = true;
                currentBuffer = 1;
                drawTerrain();
                mapShift = 0;
            }

            if(sequenceTransparent) {
                if(screenChanged) {
                    screenChanged = false;

                    viewDirty = true;
                    drawTerrain();
                    drawMap();
                    drawPanels();
                    panelRedraw[0xc] = true;
                    return;
                }
            } else if(curtain == 0 || screenChanged) {
                wobble = 0;

                if(stepType == 24) {
                    wobble = uiRand(0xff, 8);
                }

                // Copies the middle band (y 96..192) shifted down by wobble. Step type 24 gives a
                // random shake each frame.
                drawImageRegion(bufferGraphics[areaBuffer[0]], buffers[areaBuffer[1]], 0, 96, V4Screen.bufW(), 96 - wobble, 0, 96 + wobble, 0);

                if(stepType == 24) {
                    bufferGraphics[backBuffer].setColor(0);
                    fillBox(bufferGraphics[backBuffer], 88, 0, V4Screen.width(), 8);
                    fillBox(bufferGraphics[backBuffer], (0), V4Screen.pick(192, 272), V4Screen.width(), 16);
                }

                currentBuffer = 0;

                clipX = 0;
                clipY = 96;
                clipW = V4Screen.bufW();
                clipH = 96;
                // Clipping to the band keeps drawMap from touching the header and bottom areas.
                clipTo(bufferGraphics[currentBuffer], clipX, clipY, clipW, clipH);
                drawMap();

                clipX = 0;
                clipY = 0;
                // Widens the clip back to 700x544 so later drawing is not limited to the middle
                // band.
                clipW = 700;
                clipH = 544;
                clipTo(bufferGraphics[currentBuffer], clipX, clipY, clipW, clipH);
            }
        }
    }

    final void advanceSequence(int id) {
        resetView();

        if(id >= 0) {
            sequence = (byte) id;

            loadSequence();

            beginSequence();
        } else {
            // On the last step the sequence ends, and none of the step fields below are set.
            if(currentStep == stepCount - 1) {
                endSequence();
                return;
            }

            currentStep++;
        }

        startPhase = 0;
        messageId = 71 + currentStep;
        storyPicture = (byte) (tables[tableStart[154] + stage] + currentStep);
        stepType = tables[tableStart[311] + 229 + firstStep + currentStep];
        // A negative limit starts the step at -1, so stepCutscene never runs it.
        stepProgress = tables[tableStart[155] + 84 + stepType] < 0 ? -1 : 0;
        stepActor = tables[tableStart[311] + 0 + firstStep + currentStep];
        subjectUnit = actors[stepActor];
        cameraTarget = tables[tableStart[311] + 458 + firstStep + currentStep];

        // Target encoding: 101..127 are used directly, 99 means actors[0], other positive values
        // index actors, -100 is a special case, and other negatives are passed with mode -3.
        if(cameraTarget > 100) {
            moveViewTo(cameraTarget, -2);
        } else if(cameraTarget == 99) {
            subjectUnit = actors[0];

            moveViewTo(subjectUnit, -2);
        } else if(cameraTarget > 0) {
            moveViewTo(actors[cameraTarget], -2);
        } else if(cameraTarget == -100) {
            if(sequence == 51) {
                cameraX = 8;
                cameraY = 67;
            }

            moveViewTo(-100, -2);
        } else if(cameraTarget < 0) {
            moveViewTo(cameraTarget, -3);

            if(sequence == 36 || sequence == 38) {
                cameraX += 4;
                cameraY--;
            }
        }

        screenChanged = true;
    }

    private void loadSequence() {
        clearPalette();
        clearPanelRedraws();
        currentStep = 0;
        menuItem = 0;
        textEngine.loadBlock(sequence);

        firstStep = tables[tableStart[310] + 0 + sequence] & 0xFF;
        firstStepType = tables[tableStart[311] + 229 + firstStep];

        if(sequence == 4 || firstStepType == 0) {
            // The forced 27 is written back into the table, so later reads of this step see it.
            // Any type of 27 or more marks the sequence as transparent.
            firstStepType = tables[tableStart[311] + 229 + firstStep] = 27;
        }

        // The step count is the next action's start minus this one's. So the table must hold an
        // entry at currentAction + 1.
        stepCount = (byte) ((tables[tableStart[310] + 0 + sequence + 1] & 0xFF) - firstStep);
        sequenceTransparent = firstStepType >= 27;
        screenState = 0;
        returnScreen = screen;
        screen = 17;

        curtain = tables[tableStart[155] + 56 + firstStepType];

        if(curtain == 1) {
            drawPanels();
        }

        if(firstStepType != 9 && !sequenceTransparent && curtain != 1) {
            cameraY--;
        }

        // Records panels 0-2 and 4-9, nine in all; panel 3 is not saved.
        savedPanels = new boolean[]{panelShown[0], panelShown[1], panelShown[2], panelShown[4], panelShown[5], panelShown[6],
                panelShown[7], panelShown[8], panelShown[9]};

        setBasicPanels(true, true, false, false);

        inSequence = true;

        // copy the actors taking part in this sequence
        byte group = tables[tableStart[310] + 71 + sequence];
        int startOffset = tables[tableStart[157] + group];
        int range = tables[tableStart[157] + group + 1] - tables[tableStart[157] + group];
        // The group's actors span from its start entry to the next group's start. actors must be
        // at least that long.
        System.arraycopy(tables, tableStart[156] + startOffset, actors, 0, range);
    }

    // stage-specific setup
    private void beginSequence() {
        if (this.sequence == 3) {
            this.sendActors(5, 20, 2);
            // Each table base is offset by actors[2], so these writes set up slot 2's record in
            // each table.
            this.world[6161 + this.actors[2]] = 3;
            this.world[2828 + this.actors[2]] = 105;
            this.world[6262 + this.actors[2]] = 5;
            this.world[6363 + this.actors[2]] = 10;
            this.world[1313 + this.actors[2]] = 3;
            this.world[5050 + this.actors[2]] = -1;
        } else if (this.sequence == 37) {
            this.data.removeUnits();
            this.sexRule = 1;
            this.data.placeUnits(4, 46, 9, (byte)0, (byte)9);
            this.createUnit((byte)0, (byte)48, (byte)9, (byte)3, (byte)0);
            this.world[2934] = 14;
            this.world[611] = 2;
            this.sexRule = 2;
            this.data.placeUnits(1, 44, 9, (byte)1, (byte)2);
            this.data.placeUnits(1, 45, 11, (byte)1, (byte)2);
            this.world[658] = 7;
            this.data.placeUnits(1, 48, 11, (byte)1, (byte)2);
            this.world[659] = 5;
            this.data.placeUnits(2, 48, 9, (byte)1, (byte)2);
            this.sideStats[0][17] = 0;
        } else if (this.sequence == 38) {
            this.data.removeUnits();
            this.placeBuilding((byte)0, 2, 52, 18, 2, true, -1);
            this.placeBuilding((byte)0, 2, 54, 16, 2, true, -1);
            this.placeBuilding((byte)0, 2, 55, 19, 2, true, -1);
            this.placeBuilding((byte)0, 2, 58, 19, 2, true, -1);
            this.sexRule = 0;
            this.data.placeUnits(5, 60, 12, (byte)0, (byte)0);
            this.sexRule = 2;
            this.sendActors(57, 17, 1);
            this.textEngine.clearUnitTexts();
        } else if (this.sequence == 43) {
            this.moveSide0To(52, 7);
        } else if (this.sequence == 45) {
            this.data.removeAnimals();
            this.moveSide0To(57, 30);
            this.spawnAnimal(1, 54, 30, 5);
            this.spawnAnimal(1, 54, 31, 5);
            this.spawnAnimal(1, 55, 31, 5);
            this.spawnAnimal(1, 55, 32, 5);
        } else if (this.sequence == 48) {
            this.stage = 2;
            this.resetStage();
            this.data.objective = 6;
            this.decodeMap();
            this.stage = 3;
            this.placeBuilding((byte)0, 24, 18, 67, 2, true, -1);
            this.placeBuilding((byte)0, 25, 19, 69, 2, true, -1);
            this.placeBuilding((byte)0, 25, 21, 71, 2, true, -1);
            this.sideStats[0][12] = 0;
            this.createUnit((byte)0, (byte)26, (byte)69, (byte)60, (byte)0);
            this.sideStats[0][17] = 1;
            this.data.placeUnits(7, 26, 69, (byte)0, (byte)2);
            this.sendActors(23, 69, 1);
            this.data.placeUnits(2, 1, 69, (byte)1, (byte)3);
            this.createUnit((byte)1, (byte)21, (byte)69, (byte)60, (byte)0);
            this.world[659] = 0;
            this.world[2982] = 42;
            this.moveViewTo(53, -2);
            this.world[657] = 0;
        }
    }

    // ends a phase and advances the stage when needed
    private void endSequence() {
        this.data.refresh();
        if (this.sequence == 26) {
            // inSequence is cleared only for the enterNextStage call and set again after it.
            this.inSequence = false;
            this.enterNextStage();
            this.inSequence = true;
        }
        if (this.firstStepType == 9) {
            this.data.resetFrames();
        } else if (this.sequence == 28) {
            this.sendActors(5, 11, 0);
            // Clears only bit 0 of field_203.
            this.data.field_203 = (byte)(this.data.field_203 & 0xFE);
            this.data.field_138[this.tables[this.tableStart[292] + 4]] = 0;
        } else if (this.sequence == 34) {
            this.sendActors(48, 15, 5);
            this.data.field_203 = 0;
        } else if (this.sequence == 38) {
            this.sendActors(65, 18, 1);
            this.endTicks = 1;
        } else if (this.sequence == 44) {
            for (int i = 0; i < 10; ++i) {
                this.world[9601 + i] = this.subjectUnit;
            }
            this.sendActors(53, 5, 0);
            this.moveViewTo(this.subjectUnit, -2);
            this.textEngine.clearUnitTexts();
        } else if (this.sequence == 48) {
            this.endTicks = 1;
            this.sendActors(45, 69, 6);
        }
        // Slots still marked 105 become 69 when their 4646 entry is negative, and 57 otherwise.
        // Every slot id in actors is then reset to 0.
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.world[2828 + this.actors[i]] == 105) {
                if (this.world[4646 + this.actors[i]] < 0) {
                    this.world[2828 + this.actors[i]] = 69;
                } else {
                    this.world[2828 + this.actors[i]] = 57;
                }
            }
            this.actors[i] = 0;
        }
        // Values of 50 and up are stored 49 too high: 52 becomes 3, and objectiveSlot then comes from
        // offset 2 of table 294.
        if (this.data.objective >= 50) {
            this.data.objectiveStart = this.sequence == 15 ? 1000000 : this.gameTick;
            this.data.objective = (byte)(this.data.objective - 49);
            this.data.objectiveSlot = this.tables[this.tableStart[294] + this.data.objective - 1];
            this.data.objectiveCounter = 0;
        }
        // Outside phase 9 the current values are saved into savedCameraX and savedCameraY; in phase 9
        // they are restored from them. cameraY advances unless sequenceTransparent is set and savedPanels[3]
        // is clear.
        if (this.firstStepType != 9) {
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY = this.sequenceTransparent && !this.savedPanels[3] ? this.cameraY : (byte)(this.cameraY + 1);
        } else {
            this.cameraX = this.savedCameraX;
            this.cameraY = this.savedCameraY;
        }
        this.inSequence = false;
        this.centerView();
        // Saved again after centerView so both pairs match.
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        // Stages in this list advance to the next stage; stage 2 joins them only when tutorial is
        // nonzero. All other stages return to play with screenState = 1, except stage 59, which
        // keeps screenState.
        if (this.sequence != 0 && this.sequence != 1 && (this.sequence != 2 || this.tutorial == 0) && this.sequence != 32 && this.sequence != 36
                && this.sequence != 37 && this.sequence != 39 && this.sequence != 46 && this.sequence != 47 && this.sequence != 49
                && this.sequence != 55) {
            if (this.sequence != 59) {
                this.screenState = 1;
            }
            this.viewDirty = true;
            this.setPanels(this.savedPanels[0], this.savedPanels[1], this.savedPanels[2], this.savedPanels[3], this.savedPanels[4], this.savedPanels[5], this.savedPanels[6],
                    this.savedPanels[7], this.savedPanels[8]);
            this.screen = this.returnScreen;
        } else {
            ++this.sequence;
            this.screen = 28;
            this.advanceSequence(this.sequence);
            if (this.sequence == 47) {
                this.screen = 18;
                this.storyPicture = this.tables[this.tableStart[154] + 8];
            }
        }
    }

    private void sendActors(int x, int y, int chosenSlot) {
        for (int slot = 0; slot < this.actors.length; ++slot) {
            // slots from 6 on are always affected
            if (slot == chosenSlot || slot >= 6) {
                this.sendUnit(x, y, this.actors[slot]);
            }
        }
    }

    private void sendUnit(int x, int y, int unit) {
        this.world[2828 + unit] = 69;
        this.world[3131 + unit] = (byte)x;
        this.world[3232 + unit] = (byte)y;
        this.world[6161 + unit] = 2;
        this.world[4747 + unit] = 0;
        // Clears bit 0x40 and keeps the other bits.
        this.world[7979 + unit] = (byte)(this.world[7979 + unit] & 0xBF);
    }

    final void enterNextStage() {
        // The previous values are copied before stage advances.
        this.mapWidth = this.fullMapWidth;
        this.mapHeight = this.fullMapHeight;
        ++this.stage;
        this.placeSpawns();
        // table219Row points at four-wide entries of table 219: stage = 3 gives base + 12.
        this.data.table219Row = this.tableStart[219] + this.stage * 4;
    }

    final void openPrompt(byte actionType, byte unit, byte target) {
        // Spectators in a running game never issue actions.
        if (Lockstep.spectator && Lockstep.ingame) {
            return;
        }
        // Types 18 and up bypass every gate. Lower types need promptsOn nonzero, screen not 17,
        // pickingChief clear and endTicks at most 0.
        if (actionType >= 18 || this.promptsOn != 0 && this.screen != 17 && (actionType == 18 || !this.pickingChief) && this.endTicks <= 0) {
            this.menuItem = 0;
            this.startPhase = 0;
            this.clearKeys();
            this.promptType = actionType;
            this.screenState = 0;
            this.screen = 20;
            this.screenChanged = true;
            this.messageId = 12 + actionType;
            this.subjectUnit = unit;
            this.cameraTarget = target;
            // This snapshot of panelShown skips index 3, so savedPanels[3] is panelShown[4], and so on
            // up to savedPanels[8] = panelShown[9].
            this.savedPanels = new boolean[]{this.panelShown[0], this.panelShown[1], this.panelShown[2], this.panelShown[4], this.panelShown[5], this.panelShown[6], this.panelShown[7], this.panelShown[8], this.panelShown[9]};
            this.setBasicPanels(this.panelShown[0], true, false, this.panelShown[4]);
            this.viewDirty = true;
            if (actionType == 4 || actionType == 5 || actionType == 14 || actionType == 15) {
                // Types 4, 5, 14 and 15 store 0 here; all others store 2.
                this.tables[this.tableStart[153] + 145 + 20] = 0;
            } else {
                this.tables[this.tableStart[153] + 145 + 20] = 2;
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
        if (!TouchInput.smooth || this.screenState != 1 || this.screen != 28 || this.playState != 2 || !this.cursorDrawn) {
            return null;
        }
        boolean portrait = this.panelShown[6];
        if (portrait && this.atTop && this.atBottom) {
            return null;
        }
        int sw = V4Screen.width();
        int sh = V4Screen.height();
        int radius = 10;
        int right = sw - 62;
        int left = portrait || this.listShown <= 0 ? V4Screen.pick(320, 240) - 26 : this.listX + this.listShown * listSpacing;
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
            int x = this.originX + buttons[i * 2];
            int y = this.originY + buttons[i * 2 + 1];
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
        if (this.screenState != 1) {
            return;
        }
        // Side 1 reads entry 1; every other side reads entry 0.
        boolean mine = this.chiefPending[Lockstep.localSide == 1 ? 1 : 0];
        if (!mine) {
            this.pickingChief = false;
            return;
        }
        if (this.pickingChief || Lockstep.tick < this.chiefPickHold) {
            return;
        }
        // Takes the first id from 1 to 50 whose 1919 entry is positive and whose 1414 entry is at
        // least 12.
        for (int unit = 1; unit <= 50; ++unit) {
            if (this.world[1919 + unit] > 0 && this.world[1414 + unit] >= 12) {
                // The flag is raised before the call because openPrompt lets action 18 through
                // even while pickingChief is set. This stops the loop from firing again on later
                // ticks.
                this.pickingChief = true;
                this.openPrompt((byte)18, (byte)unit, (byte)unit);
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
        if (slot < 0 || slot >= this.listCount) {
            return false;
        }
        this.listCursor = (byte)slot;
        // Keeps the selection inside the listShown-wide window starting at listFirst. With a
        // window of 4 starting at 0, picking slot 6 moves the start to 3.
        if (slot < this.listFirst) {
            this.listFirst = slot;
        } else if (slot >= this.listFirst + this.listShown) {
            this.listFirst = slot - this.listShown + 1;
        }
        this.unitPrimed = false;
        this.refreshList();
        return true;
    }

    final void touchPrimeVillagerPick() {
        if (this.pickingUnit) {
            this.selectedUnit = this.focusUnit;
        } else {
            this.unitPrimed = true;
        }
    }

    final boolean iconIsVillager(int slot) {
        return slot >= 0 && slot < this.listItems.length && this.listItems[slot] < 0;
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
        long deadline = clockMs() + waitMs;
        // Ends early once looping is cleared. Outside live touch it sleeps in slices of at most
        // 20 ms, so this check runs often.
        while (this.looping) {
            long now = clockMs();
            long remaining = deadline - now;
            if (remaining <= 0L) {
                return;
            }
            if (TouchInput.live() && this.screenState == 1 && this.screen == 28) {
                this.drainPointerQueue();
                TouchInput.keyPan(this);
                // Redraws at most once per 15 ms, and only when TouchInput asked for a redraw.
                if (TouchInput.redraw && now - this.lastLiveDraw >= 15L) {
                    this.lastLiveDraw = now;
                    TouchInput.redraw = false;
                    try {
                        this.onlineDrawList();
                        this.drawPlayFrame();
                        this.presentFrame();
                        // Waits up to 100 ms for framePending to clear or hidePending to be set,
                        // yielding rather than sleeping.
                        long capDeadline = clockMs() + 100L;
                        while (this.framePending && !this.hidePending && clockMs() < capDeadline) {
                            Thread.yield();
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // Sleeps until 16 ms after the last draw, capped by the time left and never below
                // 1 ms. Drawn 5 ms ago with 40 ms left, it sleeps 11 ms; once past 16 ms it sleeps
                // 1 ms.
                long sliceMs = Math.min(remaining, 16L - (clockMs() - this.lastLiveDraw));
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
                    && keyCode != softKeyLeft && keyCode != -softKeyLeft
                    && keyCode != softKeyRight && keyCode != -softKeyRight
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
        if (V2Runtime.takeKey(this.stage, this.screenState, this.screen, keyCode)) {
            return;
        }
        // Normalized only after V2Runtime.takeKey, which sees the raw code.
        int normalized = v9Release_key(keyCode);
        if (this.startHold || this.keyLatched) {
            return;
        }
        // This is set before the isHandledKey check, so even a key that check rejects blocks further
        // presses until keyLatched is cleared.
        this.keyLatched = true;
        if (!isHandledKey(normalized)) {
            return;
        }
        this.ticksSinceKey = 0;
        if (normalized == softKeyLeft || normalized == -softKeyLeft || normalized == 117) {
            // left soft key
            leftSoftPressed = true;
            return;
        }
        if (normalized == softKeyRight || normalized == -softKeyRight || normalized == 106) {
            // right soft key
            rightSoftPressed = true;
            return;
        }
        // Runs before the switch, so enterCheatKey also sees the keys that return early below.
        if (this.cheatsEnabled && this.canvasShown) {
            this.enterCheatKey(normalized);
        }
        switch (normalized) {
            case 114: {
                this.hotkey = 1;
                this.hotkeyHeld = true;
                return;
            }
            case 118: {
                this.hotkey = 7;
                this.hotkeyHeld = true;
                return;
            }
            case 110: {
                this.hotkey = 9;
                this.hotkeyHeld = true;
                return;
            }
            case 109: {
                this.hotkey = 0;
                return;
            }
            case 121:
            case KEY_NUM3: {
                this.hotkey = 3;
                this.hotkeyHeld = true;
                return;
            }
        }
        try {
            // getGameAction throws for codes with no mapping. The value 666 matches none of the
            // game-action branches below.
            this.gameAction = this.getGameAction(normalized);
        }
        catch (Exception e) {
            // key without a game-action mapping
            this.gameAction = 666;
        }
        if (normalized == 103) {
            this.firePressed = true;
            this.fireHeld = true;
            ++this.firePresses;
            if (!this.boxing) {
                this.fireTicks = 0;
            }
            return;
        }
        if (normalized == 116) {
            this.upHeld = true;
            return;
        }
        if (normalized == 98) {
            this.downHeld = true;
            return;
        }
        if (normalized == 102) {
            this.leftHeld = true;
            return;
        }
        if (normalized == 104) {
            this.rightHeld = true;
            return;
        }
        if (this.gameAction == FIRE || normalized == 103) {
            this.firePressed = true;
            this.fireHeld = true;
            ++this.firePresses;
            if (!this.boxing) {
                this.fireTicks = 0;
            }
            return;
        }
        if (this.gameAction == UP || normalized == 116) {
            this.upHeld = true;
            return;
        }
        if (this.gameAction == DOWN || normalized == 98) {
            this.downHeld = true;
            return;
        }
        if (this.gameAction == LEFT || normalized == 102) {
            this.leftHeld = true;
            return;
        }
        if (this.gameAction == RIGHT || normalized == 104) {
            this.rightHeld = true;
        }
    }

	private void keyReleasedNow(int keyCode) {
		if (!V5Fix.release(keyCode) && !V2Runtime.blocking(this.stage, this.screenState, this.screen)) {
			int key = v9Release_key(keyCode);
			if (!this.startHold && isHandledKey(key)) {
				this.ticksSinceKey = 0;
				switch (key) {
				case KEY_NUM3:
				case 121:
					this.hotkeyHeld = false;
					return;
				case 109:
					return;
				case 110:
					this.hotkeyHeld = false;
					return;
				case 114:
					this.hotkeyHeld = false;
					return;
				case 118:
					this.hotkeyHeld = false;
					break;
				default:
					try {
						// getGameAction throws for a key code that maps to no key; 666 then
						// matches no game action, so only the raw key code can decide below.
						this.gameAction = this.getGameAction(key);
					} catch (Exception e) {
						this.gameAction = 666;
					}
					// Releasing key 103 or FIRE (game action 8) ends fireHeld and, unless
					// fireTicks is already 4, queues fireTapped, which tickMap handles on its
					// next pass.
					if (key == 103 || this.gameAction == FIRE) {
						this.fireHeld = false;
						if (this.fireTicks < 4) {
							this.fireTapped = true;
						}
					}
					// While keyLatched is set, a release only raises releasePending and leaves all four
					// direction flags as they were.
					if (this.keyLatched) {
						this.releasePending = true;
						return;
					}
					if (key == 116) {
						this.upHeld = false;
						return;
					}
					if (key == 98) {
						this.downHeld = false;
						return;
					}
					if (key == 102) {
						this.leftHeld = false;
						return;
					}
					if (key == 104) {
						this.rightHeld = false;
						return;
					}
					// Game action fallback: UP (1), DOWN (6), LEFT (2) and RIGHT (5) clear the
					// same flags as the raw keys 116, 98, 102 and 104.
					if (key != 116 && this.gameAction != UP) {
						if (key != 98 && this.gameAction != DOWN) {
							if (key != 102 && this.gameAction != LEFT) {
								if (key == 104 || this.gameAction == RIGHT) {
									this.rightHeld = false;
								}
								return;
							}
							this.leftHeld = false;
							return;
						}
						this.downHeld = false;
						return;
					}
					this.upHeld = false;
					return;
				}
			}
		}
	}

	// Keys -10, 100 and 107 are not handled, pressed or released.
	private static boolean isHandledKey(int keyCode) {
		return keyCode != -10 && keyCode != 100 && keyCode != 107;
	}

	/**
	 * One update pass. Pending requests from handleMapKeys run before the queued FIRE action, and
	 * cursor movement runs last.
	 */
	private void tickMap() {
		this.handleMapKeys();
		if (this.boxing && this.firePressed) {
			this.firePressed = false;
			this.selectInBox();
		} else if (this.fireHeld && this.playState != 3) {
			this.firePressed = false;
			this.beginDrag();
		} else {
			this.holdTicks = 0;
		}
		if (this.hotkeyTicks >= 4 && this.playState == 1) {
			this.storeGroup();
		} else if (this.hotkeyTicks > 0 && this.hotkeyTicks < 4 && !this.hotkeyHeld) {
			this.recallGroup();
		}
		// Consumed once: the flag is cleared and fireTicks set to 4, so further releases cannot
		// queue it again.
		if (this.fireTapped) {
			this.fireTapped = false;
			this.fireTicks = 4;
			this.firePressed = false;
			// Map cells are indexed by absolute row, then column: scroll offset plus cursor offset
			// within the view.
			byte cell = this.grid[this.cameraY + this.cursorY][this.cameraX + this.cursorX];
			if (this.playState == 1 && this.cursorUnit >= 51
					&& this.cursorUnit <= 100) {
				// world holds per-id tables at fixed offsets: x at 0+id, y at 101+id.
				// Subtracting the scroll offset puts the cursor on that id's square.
				this.cursorX = (byte) (this.world[0 + this.cursorUnit] - this.cameraX);
				this.cursorY = (byte) (this.world[101 + this.cursorUnit] - this.cameraY);
				this.orderSelected(this.cursorUnit);
			} else if (this.playState == 1 && unitSide(cell) != 0) {
				this.orderSelected(cell);
			} else if (this.playState == 3) {
				this.confirmTarget();
			} else if (unitSide(cell) == 0) {
				this.selectUnit(cell);
			} else if (this.playState == 0 && buildingSide(cell) == 0) {
				this.selectBuilding((byte) (-cell));
			} else if (unitSide(this.cursorUnit) == 0) {
				this.selectUnit(this.cursorUnit);
				this.cursorX = (byte) (this.world[0 + this.cursorUnit] - this.cameraX);
				this.cursorY = (byte) (this.world[101 + this.cursorUnit] - this.cameraY);
			}
			this.cursorClicked = true;
			this.frameCounter = 0;
		}
		this.countKeyHold();
		// A move is made only when no scroll step is pending in scrollStepX or scrollStepY, so each
		// scroll waits until both are zero again.
		if (this.scrollStepX == 0 && this.scrollStepY == 0 && !this.viewGrew) {
			this.stepCursor();
		}
	}

	private void handleMapKeys() {
		// Both static requests are cleared before they are acted on, so each one runs only once.
		if (leftSoftPressed) {
			leftSoftPressed = false;
			if (this.playState != 3) {
				this.setPanels(true, false, false, false, true, false, false, false, false);
				this.playState = 2;
				this.buildList();
			}
		} else if (rightSoftPressed) {
			rightSoftPressed = false;
			if (this.playState != 3) {
				if (this.playState != 1 && this.activeGroup == -1) {
					this.screenState = 0;
					this.screen = (byte) (this.stage < 7 ? (this.savedChapter > -1 ? 10 : 11)
							: (this.skirmishSaved ? 10 : 11));
					this.returnScreen = 28;
					this.menuItem = 0;
					this.screenChanged = true;
					this.savedSincePause = false;
					// Cursor and scroll offsets are saved into the 352/354/379/381 fields so that
					// they can be put back later.
					this.savedCursorX = this.cursorX;
					this.savedCursorY = this.cursorY;
					this.savedCameraX = this.cameraX;
					this.savedCameraY = this.cameraY;
					return;
				}
				this.needsReset = true;
				return;
			}
			this.targetAction = 0;
			this.setNote(-1);
		}
		if (this.hotkey == 1) {
			this.hotkey = -1;
			if (this.noticeHasCell == 1) {
				this.noticeHasCell = 0;
				this.cursorX = this.cursorHomeX;
				// The scroll offset is chosen so that the absolute column equals noticeArgs[0][0]
				// while the cursor sits at cursorHomeX.
				this.cameraX = (byte) (this.noticeArgs[0][0] - this.cursorX);
				this.cursorY = this.cursorHomeY;
				this.cameraY = (byte) (this.noticeArgs[1][0] - this.cursorY);
				this.centerView();
				this.viewDirty = true;
			}
		} else if (this.hotkey == 3) {
			this.hotkey = -1;
			if (this.stage == 3) {
				this.openPrompt((byte) 20, (byte) 1, (byte) 0);
			} else {
				this.screenState = 0;
				this.screen = 19;
				this.screenChanged = true;
				this.messageId = -1;
				this.atBottom = true;
				this.atTop = true;
				this.fastMode = true;
				this.savedCursorX = this.cursorX;
				this.savedCursorY = this.cursorY;
				this.savedCameraX = this.cameraX;
				this.savedCameraY = this.cameraY;
				this.centerSmallMap();
				this.clearKeys();
			}
		}
	}

	private void confirmTarget() {
		if (this.placeValid) {
			if (this.targetAction == 100) {
				if (this.placingCallToArms) {
					this.callToArmsOn = this.placingCallToArms;
					this.placingRallyPoint = false;
					this.rallyPointOn = false;
					this.data.startRally();
				} else if (this.placingRallyPoint) {
					this.rallyPointOn = this.placingRallyPoint;
					this.data.startRally();
				}
				this.rallyCell[0] = (byte) (this.cameraX + this.cursorX);
				this.rallyCell[1] = (byte) (this.cameraY + this.cursorY);
				this.setNote(-1);
				return;
			}
			if (this.targetAction < 0) {
				this.world[3131 + this.targetUnit] = this.world[8383 + this.selectedBuilding];
				this.world[3232 + this.targetUnit] = this.world[8444 + this.selectedBuilding];
				// A negative targetAction is stored as 44 plus its magnitude minus 1; for example, -1
				// gives 44 and -3 gives 46.
				this.world[2828 + this.targetUnit] = (byte) (44 + -this.targetAction - 1);
				this.world[6161 + this.targetUnit] = 3;
				return;
			}
			if (this.targetAction <= 3) {
				this.orderSlot = 0;
				// Finds the first free slot, where the id is 0. If none of the first 29 is free,
				// slot 29 is used, so each row needs at least 30 entries.
				while (this.orderSlot < 29 && this.buildingOrders[0][0][this.orderSlot] != 0) {
					this.orderSlot++;
				}
				this.buildingOrders[0][1][this.orderSlot] = (byte) this.targetAction;
				if (this.buildingOrders[0][1][this.orderSlot] == 3) {
					this.buildingOrders[0][0][this.orderSlot] = (byte) this.selectedBuilding;
					this.buildingOrders[0][2][this.orderSlot] = (byte) (this.cameraX + this.cursorX);
					this.buildingOrders[0][3][this.orderSlot] = (byte) (this.cameraY + this.cursorY);
					this.setNote(-1);
					return;
				}
				if (unitSide(this.targetUnit) == 0) {
					this.buildingOrders[0][0][this.orderSlot] = (byte) this.selectedBuilding;
					this.buildingOrders[0][2][this.orderSlot] = (byte) this.targetUnit;
					return;
				}
			} else if (this.insideMap(this.cameraX + this.placeX, this.cameraY + this.placeY)
					&& this.placeBuilding((byte) 0, this.targetAction, this.cameraX + this.placeX,
							this.cameraY + this.placeY, 1, false, -1) > 0) {
				this.setNote(-1);
				this.playState = 2;
			}
		}
	}

	private void selectUnit(byte selected) {
		if (this.firePresses > 1) {
			this.firePresses = 0;
			this.boxX = this.cameraX - 1;
			this.boxY = this.cameraY - 1;
			this.boxWidth = this.viewCols;
			this.boxHeight = this.viewRows;
			this.boxing = true;
			this.fireHeld = true;
			this.selectInBox();
			this.setBasicPanels(true, true, false, false);
			this.focusUnit = 0;
			this.selectedUnit = 0;
		} else if (this.world[1919 + selected] > 0) {
			this.setBasicPanels(false, true, false, true);
			this.playState = 1;
			this.focusUnit = selected;
			this.selectedUnit = selected;
			this.activeGroup = -1;
		}
	}

	private void orderSelected(byte cell) {
		// A group is a row of 50 entries in groups. Entries of 0 or less are skipped, not
		// treated as the end.
		if (this.activeGroup != -1) {
			for (int i = 0; i < 50; ++i) {
				if (this.groups[this.activeGroup][i] > 0) {
					this.orderUnit(this.groups[this.activeGroup][i], cell);
				}
			}
		} else {
			this.orderUnit(this.selectedUnit, cell);
		}
		this.firePresses = 0;
	}

	private void orderUnit(byte unit, byte cell) {
		if (this.world[505 + unit] < 10 && !this.callToArmsOn
				&& (!this.rallyPointOn || (this.world[7979 + unit] & 64) == 0)) {
			this.data.showEmote((byte) 12, unit, 0);
		} else if (buildingSide(cell) == 0 && this.world[8749 + -cell] == 6) {
			this.setBasicPanels(true, false, true, false);
			this.selectedBuilding = -cell;
			this.playState = 2;
			this.buildList();
		} else {
			if (this.firePresses <= 1
					&& (this.world[3131 + unit] != this.cursorX + this.cameraX
							|| this.world[3232 + unit] != this.cursorY + this.cameraY)) {
				if (this.world[7777 + unit] > 0) {
					// Keeps the high nibble of the 1111 entry and adds a table value picked by the
					// low bit of the 606 entry and by the 1010 entry minus 5.
					this.world[1111 + unit] = (byte) ((this.world[1111 + unit] & 240)
							+ this.tables[this.tableStart[133 + (this.world[606 + unit] & 1) * 2]
									+ this.tables[this.tableStart[133 + (this.world[606 + unit] & 1) * 2 + 1]
											+ this.world[1010 + unit] - 5] + (this.world[1111 + unit] & 15)]);
					this.world[7777 + unit] = 0;
				}
			} else {
				this.runOrdered = true;
				// 7777 is set to 3 before checkRun, which may change it. The nibble update is
				// applied only if the value is still positive afterwards.
				if (this.world[7777 + unit] == 0) {
					this.world[7777 + unit] = 3;
					this.data.checkRun(unit);
					if (this.world[7777 + unit] > 0) {
						this.world[1111 + unit] = (byte) ((this.world[1111 + unit] & 240)
								+ this.tables[this.tableStart[129 + (this.world[606 + unit] & 1) * 2]
										+ this.tables[this.tableStart[129 + (this.world[606 + unit] & 1) * 2 + 1]
												+ this.world[1010 + unit] - 5]
										+ (this.world[1111 + unit] & 15)]);
					}
				}
			}
			this.world[3131 + unit] = (byte) (this.cursorX + this.cameraX);
			this.world[3232 + unit] = (byte) (this.cursorY + this.cameraY);
			// Masking with 223 clears only bit 5 (value 32) and keeps the other bits.
			this.world[7979 + unit] = (byte) (this.world[7979 + unit] & 223);
			this.world[6161 + unit] = 2;
			this.world[4747 + unit] = cell;
			this.orderMarkX = (byte) (this.cursorX + this.cameraX);
			this.orderMarkY = (byte) (this.cursorY + this.cameraY);
			// orderMark is 1 or 2. It is 2 only when the cell passes one of the three tests and
			// fogAt returns 0 for the square.
			this.orderMark = (byte) (unitSide(cell) != 1 && buildingSide(cell) != 1
					&& !isAnimal(cell)
					|| this.fogAt(this.cursorX + this.cameraX, this.cursorY + this.cameraY) != 0 ? 1 : 2);
		}
	}

	final void dropWorker(int unitId) {
		// Owner slots come in blocks of 30 per 50 ids. For example, unitId 57 gives (56 / 50) * 30
		// + 1 = 31, so owners 31 to 60 are searched.
		for (int owner = (unitId - 1) / 50 * 30 + 1; owner <= (unitId - 1) / 50 * 30 + 30; ++owner) {
			// Stops at the first owner holding this id. Later owners are not checked for the 9237
			// reference.
			if (this.world[8810 + owner] == unitId
					&& (this.world[8749 + owner] != 2 || this.world[8627 + owner] != 0)) {
				this.releaseOccupants(owner, false);
				this.world[8810 + owner] = 0;
				this.world[9298 + owner] = 0;
				return;
			}
			if ((this.world[8627 + owner] == 2 || this.world[8627 + owner] == 1)
					&& this.world[9237 + owner] == unitId) {
				this.world[9237 + owner] = 0;
			}
		}
	}

	final void releaseOccupants(int owner, boolean all) {
		// Walks a linked list: the head is at 8993+owner, the next link at 4545+link, and the list
		// ends at 0 or a negative value.
		for (byte linked = this.world[8993 + owner]; linked > 0; linked = this.world[4545 + linked]) {
			if ((this.world[4646 + linked] != 0 || all) && (this.world[8749 + owner] != 11 || this.world[8627 + owner] != 0
					|| this.tables[this.tableStart[18] + this.world[6565 + linked]] == 0) && this.world[2929 + linked] != -108
					&& this.world[2929 + linked] != this.tables[this.tableStart[173]
							+ this.tables[this.tableStart[174] + this.world[8749 + owner]] + this.world[4646 + linked]]
					&& this.world[2929 + linked] != this.tables[this.tableStart[176]
							+ this.tables[this.tableStart[177] + this.world[8749 + owner]] + this.world[4646 + linked]]) {
				this.releaseUnit(linked, owner, false, false);
			}
		}
	}

	private void selectBuilding(byte building) {
		if (this.world[8749 + building] == 3 && this.world[8932 + building] == 0) {
			this.listCursor = 0;
			this.listItems[0] = 0;
			this.setNote(4);
		} else {
			this.setBasicPanels(true, false, true, false);
			this.selectedBuilding = building;
			this.playState = 2;
			this.selectedUnit = 0;
			this.buildList();
		}
	}

	private void stepCursor() {
		if (!this.cellsMarked) {
			if (this.leftHeld) {
				if (this.cursorX > this.cursorHomeX) {
					--this.cursorX;
				} else if (this.cameraX > 0) {
					--this.cameraX;
					this.scrollStepX = -1;
				} else if (this.cursorX > 0) {
					--this.cursorX;
				}
			} else if (this.rightHeld) {
				if (this.cursorX < this.cursorHomeX) {
					++this.cursorX;
				} else if (this.cameraX < this.mapWidth - this.viewCols) {
					++this.cameraX;
					this.scrollStepX = 1;
				} else if (this.cameraX + this.cursorX < this.mapWidth - 1) {
					++this.cursorX;
				}
			} else if (this.upHeld) {
				if (this.cursorY > this.cursorHomeY) {
					--this.cursorY;
				} else if (this.cameraY > 0 && !this.panelShown[4] || this.cameraY > 1 && this.panelShown[4]) {
					--this.cameraY;
					this.scrollStepY = -1;
				} else if (this.cursorY > 0) {
					--this.cursorY;
				}
			} else if (this.downHeld) {
				if (this.cursorY < this.cursorHomeY) {
					++this.cursorY;
				} else if (this.cameraY < this.mapHeight - this.viewRows - 1 - (this.bottomBarHeight >> 5)) {
					++this.cameraY;
					this.scrollStepY = 1;
				} else if (this.cameraY + this.cursorY < this.mapHeight - 2 - 0 - (this.bottomBarHeight >> 5)) {
					++this.cursorY;
				}
			}
		}
	}

	/**
	 * Builds the menu in listItems, with listCount as its count; with none of the mode flags 2, 5
	 * and 6 set, closeList closes it instead. Any exception ends the build quietly, leaving
	 * whatever was filled.
	 */
	private void buildList() {
		try {
			this.listCount = 0;
			for (byte k = 0; k < this.listItems.length; ++k) {
				this.listItems[k] = 0;
			}

			// Default cap of 99 for addBuildingItems; only the type 0 branch there lowers it to 9.
			this.amountCap = 99;
			if (this.panelShown[2]) {
				this.addBuildingItems();
				this.addOccupantItems();
				this.addBuildingOrders();
			} else if (!this.panelShown[5]) {
				if (!this.panelShown[6]) {
					this.closeList();
					return;
				}
				// Fixed menus take their entries from the table at 137: 11 entries when stage
				// > 1, otherwise 3 or 6 depending on sequence.
				int entryCount = this.stage > 1 ? 11 : (this.sequence < 18 ? 3 : 6);
				for (byte k = 0; k < entryCount; ++k) {
					this.listItems[k] = this.tables[this.tableStart[137] + k];
					++this.listCount;
				}
			} else {
				this.addCommandItems();
			}
			if (this.listChanged) {
				// When the previous position is kept, listCursor and listFirst are stepped back
				// until the visible window fits the new entry count.
				while (this.listFirst + this.listShown > this.listCount && this.listCursor != 0) {
					if (this.listFirst > 0) {
						--this.listFirst;
					}
					--this.listCursor;
				}
			} else {
				this.listCursor = 0;
				this.listFirst = 0;
				this.focusUnit = 0;
			}
			this.panelRedraw[this.bottomPanel] = true;
			// Visible rows are min(listMaxShown, entry count). For example, with 5 rows of height 20
			// on a 320 pixel screen, the top is (320 - 100 + 9) / 2 = 114.
			this.listShown = listMaxShown;
			if (this.listCount < this.listShown) {
				this.listShown = this.listCount;
			}
			this.listWidth = listSpacing * this.listShown;
			this.listX = (V4Screen.pick(320, 240) - this.listWidth + 9) / 2;
			this.refreshList();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void addBuildingItems() {
		if (this.world[8749 + this.selectedBuilding] == 0) {
			this.hutJobRow = 0;
			// A row whose column 11 equals selectedBuilding must exist in hutJobs[0]; the search has no
			// bound.
			while (this.hutJobs[0][this.hutJobRow][11] != this.selectedBuilding) {
				++this.hutJobRow;
			}

			this.adjustableCount = -1;
			int i = this.world[9115 + this.selectedBuilding] - 1;
			// Two consecutive entries of the table at 144 give the start and end (exclusive) of
			// this id's range in the table at 143.
			for (byte val = this.tables[this.tableStart[144] + i]; val < this.tables[this.tableStart[144] + i
					+ 1]; ++val) {
				// adjustableCount records the position, counted from the range start, of the first entry
				// whose value is 6 or more.
				if (this.tables[this.tableStart[143] + val] >= 6 && this.adjustableCount == -1) {
					this.adjustableCount = (byte) (val - this.tables[this.tableStart[144] + i]);
				}
				this.listItems[this.listCount] = this.tables[this.tableStart[143] + val];
				this.listAmounts[val - this.tables[this.tableStart[144] + i]] = this.hutJobs[0][this.hutJobRow][this.tables[this.tableStart[143]
						+ val]];
				++this.listCount;
			}
			this.amountCap = 9;
			return;
		}
		if (this.world[8749 + this.selectedBuilding] == 6) {
			if (this.selectedUnit > 0) {
				if (this.world[3636 + this.selectedUnit] > 0) {
					this.listItems[this.listCount] = 29;
					++this.listCount;
				}
			} else if (this.activeGroup != -1) {
				for (byte i = 0; this.groups[this.activeGroup][i] != 0; ++i) {
					if (this.world[3636 + this.groups[this.activeGroup][i]] > 0) {
						this.listItems[this.listCount] = 29;
						++this.listCount;
						break;
					}
				}
			}
			// The value is a fifth of sideStats[0][3], capped by amountCap. For example, 47 gives
			// 9.
			this.sideStats[0][6] = (short) (this.sideStats[0][3] / 5);
			if (this.sideStats[0][6] > this.amountCap) {
				this.sideStats[0][6] = (short) this.amountCap;
			}
			for (byte k = 0; k < 6; ++k) {
				if (this.sideStats[0][5 + k] > 0) {
					this.listItems[this.listCount] = k;
					this.listAmounts[this.listCount] = (byte) this.sideStats[0][5 + k];
					++this.listCount;
				}
			}
			return;
		}
		if (this.world[8749 + this.selectedBuilding] == 8) {
			// Two entries are added per level, starting at code 19; level 2 gives 19, 20, 21 and
			// 22.
			for (byte k = 0; k < this.world[9115 + this.selectedBuilding] * 2; ++k) {
				this.listItems[this.listCount] = (byte) (19 + k);
				++this.listCount;
			}
			return;
		}
	}

	private void addOccupantItems() {
		for (byte k = 0; k < 8; ++k) {
			this.occupantSlots[k] = 0;
		}
		int shift = 0;
		int count = 0;
		if (this.world[8810 + this.selectedBuilding] > 0 && (this.world[8749 + this.selectedBuilding] != 2 || this.world[8627
				+ this.selectedBuilding] != 0)) {
			// Slot 0 is reserved for the id at 8810+owner. The other ids are placed by their 4646
			// value, shifted by one when slot 0 is taken.
			this.occupantSlots[0] = this.world[8810 + this.selectedBuilding];
			shift = 1;
			++count;
		}
		for (byte unit = this.world[8993 + this.selectedBuilding]; unit > 0; unit = this.world[4545 + unit]) {
			if (this.world[1313 + unit] <= 0
					|| this.world[8810 + this.selectedBuilding] == unit
					&& (this.world[8749 + this.selectedBuilding] != 2 || this.world[8627 + this.selectedBuilding] != 0)) {
				continue;
			}
			this.occupantSlots[shift + this.world[4646 + unit]] = unit;
			++count;
		}
		byte slot = 0;
		// Compacts the eight slots in order, skipping empty ones. Ids are stored negated, while
		// the command codes added to listItems are zero or positive.
		for (byte k = 0; k < count; ++k) {
			while (this.occupantSlots[slot] == 0) {
				++slot;
			}
			this.listItems[this.listCount] = (byte) (-this.occupantSlots[slot]);
			++this.listCount;
			++slot;
		}
	}

	private void addBuildingOrders() {
		if (this.world[8627 + this.selectedBuilding] == 2) {
			this.listItems[this.listCount] = 28;
			++this.listCount;
		} else if (this.world[8627 + this.selectedBuilding] != 1
				&& this.world[8749 + this.selectedBuilding] < 12
				&& this.world[9115 + this.selectedBuilding] < this.maxLevels[this.world[8749 + this.selectedBuilding]]) {
			this.listItems[this.listCount] = 16;
			++this.listCount;
		}
		if (this.world[8627 + this.selectedBuilding] == 1) {
			this.listItems[this.listCount] = 27;
			++this.listCount;
		} else if (this.world[8505 + this.selectedBuilding] < this.world[8566 + this.selectedBuilding]
				&& this.world[8749 + this.selectedBuilding] < 12) {
			this.listItems[this.listCount] = 26;
			++this.listCount;
		}
		this.listItems[this.listCount] = 17;
		++this.listCount;
	}

	private void addCommandItems() {
		if (this.pickingUnit) {
			// Ids with a 1414 value of 12 or more are listed first; the rest follow only when
			// pickingChief is false.
			for (this.drawnActor = 1; this.drawnActor <= 50; ++this.drawnActor) {
				if (this.world[1919 + this.drawnActor] > 0 && this.world[1414 + this.drawnActor] >= 12) {
					this.listItems[this.listCount] = (byte) (-this.drawnActor);
					++this.listCount;
				}
			}
			if (!this.pickingChief) {
				for (this.drawnActor = 1; this.drawnActor <= 50; ++this.drawnActor) {
					if (this.world[1919 + this.drawnActor] > 0 && this.world[1414 + this.drawnActor] < 12) {
						this.listItems[this.listCount] = (byte) (-this.drawnActor);
						++this.listCount;
					}
				}
			}
			this.setPanels(false, false, false, true, true, false, false, false, false);
		} else {
			if (this.stage != 3) {
				this.listItems[this.listCount] = 10;
				++this.listCount;
			}
			this.listItems[this.listCount] = (byte) (this.callToArmsOn ? 15 : 12);
			++this.listCount;
			if (!this.callToArmsOn) {
				this.listItems[this.listCount] = (byte) (this.rallyPointOn ? 14 : 11);
				++this.listCount;
			}
			this.listItems[this.listCount] = 13;
			++this.listCount;
			this.listItems[this.listCount] = (byte) (this.iconMode + 23);
			++this.listCount;
		}
	}

    /**
     * Processes one input tick for the current list. listCursor is the selected row, listFirst the
     * first visible row, listShown the window height and listCount the row count.
     */
    private void tickList() {
        // A count above 1 is reset and this tick's input is dropped.
        if (firePresses > 1) {
            firePresses = 0;
            return;
        }
        if (leftHeld && ticksSinceKey != 1) {
            // At row 0 the selection stays put but refreshList still runs to refresh the arrows.
            if (listCursor >= 0) {
                if (listCursor > 0) {
                    listCursor--;
                }
                // Keeps the window top from falling below the selection.
                if (listCursor < listFirst) {
                    listFirst--;
                }
                unitPrimed = false;
                refreshList();
            }
        } else if (rightHeld && ticksSinceKey != 1) {
            if (listCursor < listCount - 1) {
                // Scrolls only when the selection sits on the window's last row. Example: height
                // 5, top 2, row 6 gives 6 - 2 == 4, so the top becomes 3 and the selection 7.
                if (listCursor >= listShown - 1 && listCursor - listFirst == listShown - 1) {
                    listFirst++;
                }
                listCursor++;
                unitPrimed = false;
                refreshList();
            }
        } else if (upHeld && cursorDrawn) {
            // In panelShown[6] mode left and right step messageScroll, each unless its
            // atTop/atBottom limit flag is set. Otherwise they step the row value between 0
            // and amountCap.
            if (panelShown[6]) {
                if (!atTop) {
                    messageScroll--;
                }
            } else if (listAmounts[listCursor] < amountCap) {
                listAmounts[listCursor]++;
                // Mirrors the new value into hutJobs under the row's id so both arrays stay
                // equal.
                hutJobs[0][hutJobRow][listItems[listCursor]] = listAmounts[listCursor];
            }
        } else if (downHeld && cursorDrawn) {
            if (panelShown[6]) {
                if (!atBottom) {
                    messageScroll++;
                }
            } else if (listAmounts[listCursor] > 0) {
                listAmounts[listCursor]--;
                hutJobs[0][hutJobRow][listItems[listCursor]] = listAmounts[listCursor];
            }
        } else if (!firePressed && !leftSoftPressed) {
            if (rightSoftPressed) {
                rightSoftPressed = false;
                closeList();
            }
        } else {
            firePressed = false;
            leftSoftPressed = false;
            fireTapped = false;
            fireTicks = 4;
            // While overlay 3 is open in state 4, confirm closes it. Overlay 4 ignores confirm.
            if (playState == 4 && overlay == 3) {
                setNote(-2);
            } else if (overlay != 4) {
                runListItem();
            }
        }
    }

    private void runListItem() {
        if (listItems[listCursor] == 13) {
            openPicker();
        } else if (listItems[listCursor] < 0) {
            // In picker mode the first confirm only records the candidate in selectedUnit. The choice
            // applies when the same entity is confirmed twice.
            if (pickingUnit) {
                if (selectedUnit == focusUnit) {
                    if (grid[world[101 + selectedUnit]][world[0 + selectedUnit]] != selectedUnit) {
                        releaseUnit(selectedUnit, world[4444 + selectedUnit], true, true);
                    }
                    // Cleared before the calls so the chief pick runs once.
                    if (pickingChief) {
                        sideStats[0][17] = selectedUnit;
                        pickingChief = false;
                        data.makeChief(selectedUnit);
                        onlineChiefPicked();
                    }
                    selectUnit(selectedUnit);
                    pickingUnit = false;
                }
                selectedUnit = focusUnit;
            } else if (unitPrimed) {
                releaseUnit(focusUnit, selectedBuilding, true, true);
                unitPrimed = false;
            } else {
                unitPrimed = true;
                listChanged = true;
            }
            moveViewTo(world[4646 + focusUnit] >= 0
                    && world[2828 + focusUnit] != 92
                    && world[2828 + focusUnit] != 106
                    ? -world[4444 + focusUnit] : focusUnit, 0);
        } else if (panelShown[6]) {
            cancelDrag();
            setNote(0);
            // Set after setNote, which zeroes targetAction.
            targetAction = tables[tableStart[138] + 416 + listItems[listCursor]];
        } else if (listItems[listCursor] == 17) {
            setNote(3);
        } else if (listItems[listCursor] != 16 && listItems[listCursor] != 26) {
            if (listItems[listCursor] == 27) {
                // Reads the table at row (7 + world[9115+n] - 1), 26 entries per row, column
                // world[8749+n]. Example: 2 and 3 give offset 8*26+3 = 211. world[8505+n]
                // is then capped to it.
                world[8566 + selectedBuilding] = tables[tableStart[138]
                        + (7 + world[9115 + selectedBuilding] - 1) * 26
                        + world[8749 + selectedBuilding]];
                if (world[8505 + selectedBuilding] > world[8566 + selectedBuilding]) {
                    world[8505 + selectedBuilding] = world[8566 + selectedBuilding];
                }
                if (world[8505 + selectedBuilding] > tables[tableStart[138]
                        + (7 + world[9115 + selectedBuilding] - 1) * 26
                        + world[8749 + selectedBuilding]]) {
                    world[8505 + selectedBuilding] = tables[tableStart[138]
                            + (7 + world[9115 + selectedBuilding] - 1) * 26
                            + world[8749 + selectedBuilding]];
                }
                // Sets bit 0 and keeps the other bits.
                world[9054 + selectedBuilding] |= 1;
                listChanged = true;
            } else if (listItems[listCursor] == 28) {
                world[9054 + selectedBuilding] |= 1;
                listChanged = true;
            } else if (listItems[listCursor] == 10) {
                setPanels(true, false, false, false, false, true, false, false, false);
                listChanged = true;
            } else if (listItems[listCursor] == 11) {
                placingRallyPoint = true;
                setNote(2);
                targetAction = 100;
                cancelDrag();
            } else if (listItems[listCursor] == 14) {
                rallyPointOn = false;
                placingRallyPoint = false;
                data.endRally();
                listChanged = true;
            } else if (listItems[listCursor] == 12) {
                placingCallToArms = true;
                setNote(2);
                targetAction = 100;
                cancelDrag();
            } else if (listItems[listCursor] == 15) {
                callToArmsOn = false;
                placingCallToArms = false;
                data.endRally();
                listChanged = true;
            } else if (listItems[listCursor] >= 23 && listItems[listCursor] <= 25) {
                // Cycles 0, 1, 2, 0.
                iconMode++;
                if (iconMode > 2) {
                    iconMode = 0;
                }
                listChanged = true;
            } else if (listItems[listCursor] >= 6 && listItems[listCursor] <= 8) {
                setNote(2);
                // Rows 6 to 8 map to targetAction values 20 to 22.
                targetAction = 20 + listItems[listCursor] - 6;
            } else if (listItems[listCursor] >= 6 && listItems[listCursor] != 29) {
                if (listItems[listCursor] >= 19 && playState != 3) {
                    setNote(listItems[listCursor] == 22 ? 2 : 1);
                    targetAction = (byte) (listItems[listCursor] - 19);
                }
            } else {
                // Ids 0 to 5 and 29 end up here.
                assignJob();
            }
        } else {
            // Ids 16 and 26 only. isUpgrade is true just for 16.
            startUpgradeOrRepair(selectedBuilding, listItems[listCursor] == 16);
            setBasicPanels(true, true, false, false);
            playState = 0;
        }
    }

    /**
     * Acts only when world[8749+n] is 6. Writes the same fields either to the single entity
     * selectedUnit or to every entity in group activeGroup.
     */
    private void assignJob() {
        if (world[8749 + selectedBuilding] == 6) {
            int orderMode = 3;
            if (listItems[listCursor] == 29) {
                orderMode = 2;
            }
            if (selectedUnit > 0) {
                world[3131 + selectedUnit] = (byte) (cursorX + cameraX);
                world[3232 + selectedUnit] = (byte) (cursorY + cameraY);
                // Stores 44 + id, so id 0 stores 44 and id 29 stores 73.
                world[2828 + selectedUnit] = (byte) (44 + listItems[listCursor]);
                world[6161 + selectedUnit] = (byte) orderMode;
                setBasicPanels(false, true, false, true);
                playState = 1;
            } else if (activeGroup != -1) {
                // The group row must contain a non-positive terminator, or the loop runs past the
                // row's end.
                for (int j = 0; groups[activeGroup][j] > 0; j++) {
                    world[3131 + groups[activeGroup][j]] = (byte) (cursorX + cameraX);
                    world[3232 + groups[activeGroup][j]] = (byte) (cursorY + cameraY);
                    world[2828 + groups[activeGroup][j]] = (byte) (44 + listItems[listCursor]);
                    world[6161 + groups[activeGroup][j]] = (byte) orderMode;
                }
                setBasicPanels(true, true, false, false);
                playState = 1;
            } else {
                setNote(1);
                // Encodes the id as -id - 1, so id 0 gives -1 and id 2 gives -3. The value stays
                // negative even for id 0.
                targetAction = -listItems[listCursor] - 1;
            }
            focusUnit = selectedUnit;
        }
    }

    private void closeList() {
        // Does nothing while the chief pick (pickingChief) is pending.
        if (!pickingChief) {
            listChanged = false;
            if (playState == 4) {
                setNote(-1);
            } else {
                if (selectedUnit != 0) {
                    playState = 1;
                    focusUnit = selectedUnit;
                    setBasicPanels(false, true, false, true);
                } else if (activeGroup != -1) {
                    playState = 1;
                    setBasicPanels(true, true, false, false);
                } else {
                    playState = 0;
                    setBasicPanels(true, true, false, false);
                }
                selectedBuilding = 0;
                pickingUnit = false;
                clearKeys();
                unitPrimed = false;
            }
        }
    }

    /**
     * Refreshes state after the selection moves. In mode 6 the scroll arrows follow the selection,
     * and otherwise they follow the window. Example: 10 rows, height 5, top 5 gives 5 + 5 < 10
     * false, so no down arrow.
     */
    private void refreshList() {
        panelRedraw[2] = true;
        if (bottomPanel == 6) {
            canScrollLeft = listCursor > 0;
            canScrollRight = listCursor < listCount - 1;
        } else {
            canScrollLeft = listFirst > 0;
            canScrollRight = listFirst + listShown < listCount;
        }
        if (listItems[listCursor] < 0) {
            focusUnit = (byte) (-listItems[listCursor]);
            setPanels(false, false, panelShown[2], true, panelShown[5], false, false, false, false);
        } else if (panelShown[4]) {
            focusUnit = 0;
            setBasicPanels(true, false, true, false);
        }
        // Flags 7 and 8 are cleared, then at most one is set in both panelShown and panelRedraw.
        panelShown[8] = false;
        panelShown[7] = false;
        if (bottomPanel != 6
                && (listItems[listCursor] < 6 || listItems[listCursor] > 8)
                && listItems[listCursor] != 16) {
            if (listItems[listCursor] >= 0 && listItems[listCursor] < 6) {
                panelRedraw[7] = true;
                panelShown[7] = true;
            }
        } else {
            panelRedraw[8] = true;
            panelShown[8] = true;
        }
    }

    private void openPicker() {
        pickingUnit = true;
        listCursor = 0;
        listFirst = 0;
        selectedUnit = 0;
        // Scans forward to the first entity whose world[1919+n] is positive. Some entry at or
        // after focusUnit must be positive, since the loop has no bound.
        while (world[1919 + focusUnit] <= 0) {
            focusUnit++;
        }
        listChanged = true;
    }

    private void setNote(int note) {
        overlay = note;
        if (overlay > -1) {
            // The overlay id is shifted by 33. For example, overlay 2 stores 35.
            shownValues[4] = (short) (33 + overlay);
            dirtyFlags[4] = 1;
            savedPlayState = playState;
            overlayPanels = new boolean[]{
                panelShown[0], panelShown[1], panelShown[2],
                panelShown[4],
                panelShown[5], panelShown[6], panelShown[7],
                panelShown[8], panelShown[9]
            };
            if (overlay <= 5) {
                setBasicPanels(true, false, true, false);
            } else {
                setPanels(panelShown[0], false, true, panelShown[4], panelShown[5],
                        panelShown[6], panelShown[7], panelShown[8], panelShown[9]);
            }
            // Overlays 3 and up put playState in state 4, and lower ones in state 3. tickList
            // and closeList branch on state 4.
            playState = overlay >= 3 ? (byte) 4 : (byte) 3;
            panelRedraw[2] = true;
        } else if (overlay == -2) {
            removeBuilding(selectedBuilding, true);
            shownValues[4] = 0;
        } else {
            playState = savedPlayState;
            setPanels(overlayPanels[0], overlayPanels[1], overlayPanels[2], overlayPanels[3],
                    overlayPanels[4], overlayPanels[5], overlayPanels[6], overlayPanels[7], overlayPanels[8]);
            shownValues[4] = 0;
            // targetAction is 100 only when the overlay was opened by row 11 or 12.
            if (targetAction == 100) {
                closeList();
            } else {
                listChanged = true;
            }
            placingRallyPoint = false;
            placingCallToArms = false;
        }
        // Every path ends by zeroing targetAction. Callers must therefore set targetAction after calling
        // this method, never before.
        targetAction = 0;
    }

    final void refreshBuildingList(int building) {
        if (playState == 2 && building == selectedBuilding) {
            listChanged = true;
        }
    }

    final void startUpgradeOrRepair(int building, boolean isUpgrade) {
        data.resetUpgrade((byte) building);
        // Walks a list starting at world[8993+building] and linked through world[4545+next].
        // It stops at a non-positive link, and a cycle would never end.
        for (byte next = world[8993 + building]; next > 0; next = world[4545 + next]) {
            releaseUnit(next, building, false, false);
        }
        // 1 for isUpgrade, otherwise 2.
        world[8627 + building] = (byte) (isUpgrade ? 1 : 2);
        if (isUpgrade) {
            // Uses row 7 + world[9115+building], one row past the one runListItem reads for id 27.
            world[8566 + building] = tables[tableStart[138]
                    + (7 + world[9115 + building]) * 26
                    + world[8749 + building]];
        }
    }

    private void tickMenu() {
        if (screen == 15 && page == 0) {
            tables[tableStart[153] + 116 + 15] = (byte) (atBottom ? 0 : 9);
            panelRedraw[17] = true;
        }

        // Any exception is swallowed, and resolveScreen is then skipped for that tick.
        try {
            resumeFromPause();
            if (screen == 22 || screen == 23) {
                runLoadPhase();
            } else {
                if (rightSoftPressed) {
                    rightSoftPressed = false;
                    goBack();
                } else if ((firePressed || leftSoftPressed || stepEnded) && stepProgress <= 0 &&
                    curtain == 0 && (screen < 28 || screen == 32)) {
                    stepEnded = false;
                    firePressed = false;
                    leftSoftPressed = false;
                    fireTapped = false;
                    fireTicks = 4;
                    if (screen == 32) {
                        // Screen 32 returns inside the try, so selectMenuItem and resolveScreen are both
                        // skipped.
                        return;
                    }
                    selectMenuItem();
                } else if (upHeld) {
                    moveMenuUp();
                } else if (downHeld) {
                    moveMenuDown();
                }
            }
            resolveScreen();
        } catch (Exception exception) {
        }
    }

    private void resumeFromPause() {
        // On screen 27, confirm pops the two-level return stack and restores messageId from
        // savedMessageId.
        if ((screen == 27) && (firePressed || leftSoftPressed)) {
            firePressed = false;
            leftSoftPressed = false;
            fireTapped = false;
            fireTicks = 4;
            clearKeys();
            screen = returnScreen;
            returnScreen = returnScreen2;
            screenChanged = true;
            messageId = savedMessageId;
            if (musicSetting > 0) {
                startMusic();
            }
        }
    }

    /**
     * Steps screens 22 and 23 through phase waitJob (0, 1 or 2). The current screen is restored
     * first.
     */
    private void runLoadPhase() {
        screen = returnScreen;
        screenChanged = true;
        if (waitJob == 0) {
            startStage(stage);
            V2Runtime.armIntro(stage);
            if (screen == 18) {
                setBasicPanels(true, true, false, false);
                // screen is 28 only while advanceSequence runs, then set back to 18.
                page = 0;
                screen = 28;
                advanceSequence(tables[tableStart[303] + stage]);
                screen = 18;
            }
        } else if (waitJob == 1) {
            if (endTicks > 0 && endTicks < 41) {
                savedChapter++;
            }
            // Argument 1 applies for stage below 7, and 2 otherwise.
            if (!saveSlot(stage < 7 ? 1 : 2)) {

                if (stage < 7) {
                    savedChapter = -1;
                } else {
                    skirmishSaved = false;
                }
                messageId = 66;
            } else {
                messageId = 67;
                saveSlot(0);
            }
            returnScreen = (byte) (stage < 7 ?
                    (savedChapter > -1 ? 10 : 11) : (skirmishSaved ? 10 : 11));
            viewDirty = true;
            // screenState is 1 only during drawTerrain and drawMap.
            screenState = 1;
            drawTerrain();
            drawMap();
            screenState = 0;
        } else if (waitJob == 2) {
            // On failure, returns to phase 0 on screen 23 and keeps the return screen.
            if (!loadSlot(stage < 7 ? 1 : 2)) {
                returnScreen = screen;
                waitJob = 0;
                screen = 23;
            }
        }
    }

    private void goBack() {
        if (screen == 32) {
            screen = homeScreen;
            screenChanged = true;
        } else {
            // Table flags at offsets 29, 58 and 145 from tableStart[153] are indexed by screen id.
            // An offset-58 value of 1 pops back, and a larger value is the screen to jump to.
            if (tables[tableStart[153] + 29 + screen] == 1) {
                if (screen == 25) {
                    setNote(-1);
                    listChanged = false;
                    helpShown = false;
                }
                screen = 28;
            } else if (screen == homeScreen) {
                returnScreen = screen;
                screen = 30;
            } else if (screen == 20) {
                if (tables[tableStart[153] + 145 + 20] == 0) {
                    savedCursorX = cursorX;
                    savedCursorY = cursorY;
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                    screen = 28;
                    setPanels(savedPanels[0], savedPanels[1], savedPanels[2], savedPanels[3],
                            savedPanels[4], savedPanels[5], savedPanels[6], savedPanels[7], savedPanels[8]);
                }
            } else if (screen == 16 && messageId == 60) {
                waitJob = 0;
                screen = 22;
                messageId = 69;
                returnScreen = 18;
            } else if (screen == 2) {
                screen = homeScreen;
                menuItem = 0;
            } else if (screen == stageScreen || screen == 9) {
                screen = 13;
                menuItem = 1;
            } else if (screen == 14) {
                exitGame();
            } else if (tables[tableStart[153] + 58 + screen] == 1) {
                if (screen == 12) {
                    saveSlot(0);
                }
                screen = returnScreen;
                returnScreen = returnScreen2;
                menuItem = returnItem;
                page = 0;
                pauseAllowed = true;
            } else if (tables[tableStart[153] + 58 + screen] > 1) {
                screen = tables[tableStart[153] + 58 + screen];
                returnScreen = returnScreen2;
                menuItem = returnItem;
                page = 0;
            }
            screenChanged = true;
        }
    }

    private void selectMenuItem() {
        // The item table holds a per-screen start offset followed by item events. Example: start
        // 40 and item 2 read entry 42.
        byte event = tables[tableStart[151] + tables[tableStart[152] + screen] + menuItem];
        if (unlockAll) {
            stageScreen = 8;
            maxChapter = 4;
        }
        if (tables[tableStart[153] + 87 + screen] == 1) {
            screen = returnScreen;
        } else if (screen == 19) {
            savedCursorX = cursorX;
            savedCursorY = cursorY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            screen = 28;
        } else if (screen == 20) {
            confirmPrompt();
        } else if (screen == 18 || screen == 17) {
            advanceSequence(-1);
        } else if (screen == 15) {
            confirmTextPage();
        } else if (screen == 16) {
            confirmQuestion();
        } else if (screen == 12) {
            confirmOption();
        } else if (screen == 13) {
            confirmDifficulty();
        } else if (screen == stageScreen) {
            confirmStage();
        } else if (screen == 9) {
            stage = tables[tableStart[249] + event - 25];
            waitJob = 0;
            screen = 22;
            messageId = 69;
            returnScreen = 29;
        } else if (screen == 24) {
            confirmResults();
        } else if (screen == 25) {
            menuItem++;
            // Wraps the item position to 0 at the screen's item count.
            if (menuItem >= tables[tableStart[307] + page]) {
                menuItem = 0;
            }
            shownValues[4] = (short) (33 + tables[tableStart[305]
                    + tables[tableStart[306] + page]
                    + menuItem]);
            panelRedraw[2] = true;
        } else if (screen == 14) {
            // language is static, so the value is shared by every instance.
            language = (byte) menuItem;
            textEngine.loadPart(0);
            textEngine.loadPart(1);
            screen = 16;
        } else if (event == 6) {
            screen = 28;
        } else if (event == 0) {
            // Saves the screen and item so going back restores both.
            returnScreen = screen;
            screen = 2;
            returnItem = menuItem;
        } else if (event == 12) {
            stage = 0;
            returnScreen = screen;
            if (campaignChapter > -1) {
                screen = 3;
            } else {
                screen = 13;
                menuItem = 1;
            }
            returnItem = 0;
        } else if (event == 13) {
            chooseSkirmish();
        } else if (event == 10) {
            chooseNewGame();
        } else if (event == 11) {
            screen = 31;
        } else if (event == 9) {
            quitToHome();
        } else if (event == 5) {
            returnScreen = screen;
            screen = 30;
            returnItem = menuItem;
        } else if (event == 1) {
            openTextPage();
            tables[tableStart[153] + 116 + screen] = 4;
            page = 1;
            textEngine.loadBlock(70);
        } else if (event == 3) {
            openTextPage();
            tables[tableStart[153] + 116 + screen] = 2;
            page = 0;
            textEngine.loadBlock(74);
        } else if (event == 2) {
            returnScreen = screen;
            screen = 12;
            returnItem = menuItem;
            menuItem = 1;
            // Rewrites entries 1 and 3 of screen 12's items. Example: musicSetting = 5 gives 17 + 2 =
            // 19.
            tables[tableStart[151] + tables[tableStart[152] + 12] + 1] = (byte) (17 + musicSetting / 2);
            tables[tableStart[151] + tables[tableStart[152] + 12] + 3] = (byte) (17 + promptsOn);
        } else if (event == 4) {
            NetScreen.open(midlet, this);
        } else if (event == 7) {
            chooseSave();
        } else if (event == 8) {
            returnScreen = screen;
            screen = 16;
            returnItem = menuItem;
            messageId = 63;
        }
        screenChanged = true;
    }

    private void confirmPrompt() {
        if (tables[tableStart[153] + 145 + 20] == 0) {
            if (promptType == 14 || promptType == 15) {
                removeFromGroup(subjectUnit);
                deselectUnit(subjectUnit);
                data.param = subjectUnit;
                data.extraDistance = 0;
                if (data.findBuilding(promptType == 14 ? 4 : 2)) {
                    world[6161 + subjectUnit] = 2;
                }
            } else {
                moveViewTo(cameraTarget, 0);
            }
            cancelDrag();
            if (playState == 3) {
                setNote(-1);
                closeList();
            } else {
                setPanels(savedPanels[0], savedPanels[1], savedPanels[2], savedPanels[3],
                        savedPanels[4], savedPanels[5], savedPanels[6], savedPanels[7], savedPanels[8]);
            }
        } else {
            setPanels(savedPanels[0], savedPanels[1], savedPanels[2], savedPanels[3],
                    savedPanels[4], savedPanels[5], savedPanels[6], savedPanels[7], savedPanels[8]);
        }
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        screen = 28;
        if (pickingChief) {
            startPhase = 0;
            cancelDrag();
            setNote(-1);
            listChanged = false;
            setPanels(true, false, false, false, true, false, false, false, false);
            playState = 2;
            panelRedraw[4] = true;
            buildList();
            openPicker();
        }
    }

    private void confirmTextPage() {
        // page from 1 to 3 steps forward, and at 3 it marks the table entry 2. Values 4 and
        // above do nothing.
        if (page >= 4) {
            return;
        }
        if (page > 0) {
            if (page == 3) {
                tables[tableStart[153] + 116 + screen] = 2;
            }
            textEngine.loadBlock(70 + page);
            messageId = 71;
            page++;
        } else if (atBottom && page == 0) {
            // Failures of the platform request are ignored.
            try {
                midlet.platformRequest("http://wap.studio.example/");
                Thread.yield();
            } catch (Exception exception) {
            }
        } else if (page == -1) {
            if (endTicks == 41) {
                resetStage();
                if (stage < 5) {
                    stage++;
                    waitJob = 0;
                    screen = 23;
                    messageId = 69;
                    returnScreen = 18;
                    campaignChapter = tables[tableStart[248] + stage];
                    if (maxChapter < campaignChapter) {
                        maxChapter = campaignChapter;
                    }
                    stageScreen = (byte) (4 + maxChapter);
                    saveSlot(0);
                } else if (stage == 6) {
                    gameTick = -1;
                    screen = homeScreen;
                    advanceSequence(59);
                    stage++;
                    screen = 18;
                } else {
                    gameTick = -1;
                    screen = homeScreen;
                }
                menuItem = 0;
            } else {
                // Ids 1 and 6 step back one before resetStage.
                if (stage == 1 || stage == 6) {
                    stage--;
                }
                resetStage();
                returnScreen = homeScreen;
                screen = 16;
                messageId = 58;
                menuItem = 0;
                gameTick = -1;
            }
        }
    }

  private void confirmQuestion() {
    if (this.messageId == 68) {
      this.exitGame();
    } else if (this.messageId == 65) {
      SideView.toReal(this);
      this.resetStage();
      this.screen = this.homeScreen;
      this.menuItem = 0;
      this.gameTick = -1;
      this.totalTicks = 0;
    } else if (this.messageId == 58) {
      this.waitJob = 0;
      this.screen = 22;
      this.messageId = 69;
      this.returnScreen = (byte) (this.stage < 7 ? 18 : 29);
    } else if (this.messageId == 59) {
      this.musicSetting = 2;
      this.pauseAllowed = true;
      this.startMusic();
      this.returnScreen = this.screen = this.homeScreen;
    } else if (this.messageId == 64) {
      this.waitJob = 1;
      this.screen = 22;
      this.messageId = 69;
      this.returnScreen = 21;
    } else if (this.messageId == 63) {
      this.screen = 31;
    } else if (this.messageId == 60) {
      this.tutorial = 1;
      this.waitJob = 0;
      this.screen = 22;
      this.messageId = 69;
      this.returnScreen = 18;
    } else if (this.messageId == 62) {
      this.campaignChapter = -1;
      this.savedChapter = -2;
      this.screen = 13;
      this.returnScreen = 2;
      this.menuItem = 1;
      this.saveSlot(0);
    }
  }

  private void confirmOption() {
    if (this.menuItem == 1) {
      // musicSetting alternates between 0 and 2, and the label byte becomes 17 or 18 to match.
      this.musicSetting = (byte) (this.musicSetting == 0 ? 2 : 0);
      this.tables[this.tableStart[151] + this.tables[this.tableStart[152] + 12] + 1] = (byte) (17 + this.musicSetting / 2);
      if (this.music != null) {
        this.music.applySetting(this.musicSetting);
      } else {
        this.stopMusic();
        this.startMusic();
      }
    } else if (this.menuItem == 3) {
      this.promptsOn = this.promptsOn == 0 ? 1 : 0;
      this.tables[this.tableStart[151] + this.tables[this.tableStart[152] + 12] + 3] = (byte) (17 + this.promptsOn);
    }
  }

  private void confirmDifficulty() {
    // Entries come in pairs, so index 5 selects option 2.
    this.difficulty = (byte) (this.menuItem / 2);
    if (this.stage >= 7) {
      this.screen = 9;
      this.skirmishDifficulty = this.difficulty;
    } else {
      if (this.maxChapter == 0) {
        this.screen = 16;
        this.messageId = 60;
        this.tutorial = 0;
        this.campaignChapter = 0;
      } else {
        this.screen = this.stageScreen;
      }
      this.campaignDifficulty = this.difficulty;
      this.saveSlot(0);
    }
    this.menuItem = 0;
  }

  private void confirmStage() {
    // The menu entry byte is offset by 25 before it indexes the table at 249.
    this.stage = this.tables[this.tableStart[249]
            + this.tables[this.tableStart[151] + this.tables[this.tableStart[152] + this.screen] + this.menuItem] - 25];
    this.campaignChapter = this.tables[this.tableStart[248] + this.stage];
    if (this.stage == 0) {
      this.screen = 16;
      this.messageId = 60;
      this.tutorial = 0;
    } else {
      this.waitJob = 0;
      this.screen = 22;
      this.messageId = 69;
    }
    this.returnScreen = 18;
    this.saveSlot(0);
  }

  private void confirmResults() {
    this.screen = 15;
    this.menuItem = 0;
    this.tables[this.tableStart[153] + 116 + this.screen] = 0;
    this.tables[this.tableStart[153] + 145 + this.screen] = 2;
    this.tables[this.tableStart[153] + 58 + this.screen] = 0;
    this.textEngine.loadBlock(75);
    this.messageId = 71;
    this.page = -1;

    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 5; ++j) {
        this.sideStats[i][24] = (short) (this.sideStats[i][24]
                + this.sideStats[i][19 + j] * this.tables[this.tableStart[112] + j] / 10);
      }
    }
  }

  private void chooseSkirmish() {
    this.stage = 7;
    this.returnScreen = this.screen;
    if (this.skirmishSaved) {
      this.screen = 3;
      this.menuItem = 0;
    } else {
      this.screen = 13;
      this.menuItem = 1;
    }
    this.returnItem = 1;
  }

  private void chooseNewGame() {
    this.menuItem = 0;
    this.returnScreen = this.screen;
    if (this.stage < 7) {
      if (this.campaignChapter > -1) {
        this.screen = 16;
        this.messageId = 62;
      } else if (this.screen == 4) {
        this.screen = 16;
        this.messageId = 60;
        this.tutorial = 0;
      } else {
        this.screen = this.stageScreen;
      }
    } else {
      this.screen = 13;
      this.returnItem = 1;
      this.menuItem = 1;
    }
  }

  private void quitToHome() {
    if (!this.savedSincePause) {
      this.returnScreen = this.screen;
      this.screen = 16;
      this.messageId = 65;
    } else {
      this.resetStage();
      this.screen = this.homeScreen;
      this.menuItem = 0;
      this.gameTick = -1;
      this.totalTicks = 0;
    }
  }

  private void openTextPage() {
    this.returnScreen = this.screen;
    this.screen = 15;
    this.returnItem = this.menuItem;
    this.messageId = 71;
    this.tables[this.tableStart[153] + 145 + this.screen] = 0;
    this.tables[this.tableStart[153] + 58 + this.screen] = 1;
  }

  private void chooseSave() {
    this.returnScreen = this.screen;
    this.returnItem = this.menuItem;
    this.savedSincePause = true;
    // Below level 7 the branch depends on savedChapter, and from level 7 up it depends on skirmishSaved.
    if (this.stage < 7 ? this.savedChapter <= -1 : !this.skirmishSaved) {
      this.waitJob = 1;
      this.screen = 22;
      this.messageId = 69;
      this.returnScreen = 21;
    } else {
      this.screen = 16;
      this.messageId = 64;
    }
  }

  private void moveMenuUp() {
    // Rows marked 1 scroll messageScroll instead of moving the cursor, unless atTop blocks the
    // move.
    if (this.tables[this.tableStart[153] + 174 + this.screen] == 1) {
      if (!this.atTop) {
        --this.messageScroll;
        return;
      }
    } else {
      // Screen 12 moves in pairs. The extra decrement here plus the wrap below moves two entries.
      if (this.screen == 12) {
        --this.menuItem;
      } else if (this.screen == 13 && this.menuItem == 1) {
        --this.menuItem;
      }

      this.menuItem = this.menuItem > 0 ? this.menuItem - 1 : this.menuItemCount - 1;
    }
  }

  private void moveMenuDown() {
    if (this.tables[this.tableStart[153] + 174 + this.screen] == 1) {
      if (!this.atBottom) {
        ++this.messageScroll;
        return;
      }
    } else {
      // The cursor wraps within 0..menuItemCount-1.
      this.menuItem = this.menuItem < this.menuItemCount - 1 ? this.menuItem + 1 : 0;
      if (this.screen == 12) {
        // Screen 12 forces an odd index, so 3 steps to 4 and then becomes 5.
        this.menuItem = this.menuItem / 2 * 2 + 1;
        return;
      }
      if (this.screen == 13 && this.menuItem == 0) {
        ++this.menuItem;
      }
    }
  }

  private void resolveScreen() {
    if (this.screen == 31) {
      if (this.savedChapter < this.campaignChapter && this.stage < 7) {
        // Choice 0 stays 0, and any choice of 1 or more is shifted up by one, so 3 becomes 4.
        this.stage = this.campaignChapter;
        if (this.stage >= 1) {
          ++this.stage;
        }

        this.waitJob = 0;
        this.screen = 22;
        this.messageId = 69;
        this.returnScreen = 18;
      } else {
        this.waitJob = 2;
        this.screen = 22;
        this.messageId = 69;
        this.returnScreen = 28;
      }

      this.difficulty = this.campaignDifficulty;
    }
    if (this.screen == 28) {
      this.setPanels(this.panelShown[0], this.panelShown[1], this.panelShown[2], this.panelShown[4],
              this.panelShown[5], this.panelShown[6], this.panelShown[7], this.panelShown[8], this.panelShown[9]);
      this.fastMode = false;
      this.cursorX = this.savedCursorX;
      this.cursorY = this.savedCursorY;
      this.cameraX = this.savedCameraX;
      this.cameraY = this.savedCameraY;
      this.viewDirty = true;
      this.screenState = 1;
      this.clearKeys();
    } else if (this.screen == 19) {
      this.stepCursor();
      this.centerSmallMap();
    } else if (this.screen == 30) {
      this.screen = 16;
      this.messageId = 68;
      this.screenChanged = true;
    } else if (this.screen == 29) {
      this.setBasicPanels(true, true, false, false);
      this.viewDirty = true;
      this.screen = 28;
    }
  }

  private void beginDrag() {
    ++this.holdTicks;
    // The drag starts on the fifth call.
    if (this.holdTicks > 4) {
      this.boxing = true;
      this.fireHeld = false;
      this.holdTicks = 0;
      this.activeGroup = 4;
      this.selectedUnit = 0;
      this.setBasicPanels(true, true, false, false);
      this.selectedBuilding = 0;
      this.boxAnchorX = this.cursorX + this.cameraX;
      this.boxAnchorY = this.cursorY + this.cameraY;
      this.clearBoxSelection();
    }
  }

  // Collects the side-0 units inside the marked rectangle into list 4.
  private void selectInBox() {
    this.boxing = false;
    this.fireHeld = false;
    this.clearBoxSelection();
    this.groupSlot = 0;

    // The rectangle is exclusive of its origin row and column, covering origin + 1 through origin
    // + size.
    for (this.scanY = this.boxY + 1; this.scanY <= this.boxY
            + this.boxHeight; ++this.scanY) {
      for (this.scanX = this.boxX + 1; this.scanX <= this.boxX
              + this.boxWidth; ++this.scanX) {
        this.groupUnit = this.grid[this.scanY][this.scanX];
        // Only live side-0 units are picked up. Dead units carry -1 in 1919 and fail the > 0 test.
        if (this.groupUnit >= 1 && this.groupUnit <= 50 && this.world[1919 + this.groupUnit] > 0) {
          // At most 50 are stored, but the count keeps rising, so groupSize is clamped below.
          if (this.groupSlot < 50) {
            this.groups[4][this.groupSlot] = this.groupUnit;
            this.world[909 + this.groupUnit] = 4;
          }

          ++this.groupSlot;
        }
      }
    }

    if (this.groups[4][0] == 0) {
      this.playState = 0;
      this.selectedUnit = 0;
      this.activeGroup = -1;
    } else if (this.groups[4][1] == 0) {
      this.world[909 + this.groups[4][0]] = 0;
      this.selectUnit(this.groups[4][0]);
      this.groups[4][0] = 0;
      this.activeGroup = -1;
    } else {
      this.activeGroup = 4;
      this.playState = 1;
      this.groupSize = this.groupSlot;
      if (this.groupSize > 50) {
        this.groupSize = 50;
      }
    }

    // The rectangle is always cleared, whatever the box caught.
    this.boxHeight = 0;
    this.boxWidth = 0;
    this.boxY = 0;
    this.boxX = 0;
  }

  private void storeGroup() {
    this.hotkeyHeld = false;
    this.hotkeyTicks = 0;
    switch (this.hotkey) {
      case 7:
        this.hotkeyGroup = 2;
        break;
      case 9:
        this.hotkeyGroup = 3;
        break;
      default:
        return;
    }
    this.groupSlot = 0;
    while (this.groupSlot < 50) {
      if (this.activeGroup != -1) {
        // The source slot is read before the same slot of the target list is cleared. This lets a
        // list be re-stored onto itself.
        this.groupUnit = this.groups[this.activeGroup][this.groupSlot];
      } else if (this.groupSlot == 0) {
        this.groupUnit = this.selectedUnit;
      } else {
        this.groupUnit = 0;
      }

      // Row 0 of groups serves as scratch space for the copy.
      this.groups[0][this.groupSlot] = this.groupUnit;
      this.world[909 + this.groups[this.hotkeyGroup][this.groupSlot]] = 0;
      this.groups[this.hotkeyGroup][this.groupSlot] = 0;
      ++this.groupSlot;
    }

    this.groupSlot = 0;

    while (this.groupSlot < 50) {
      this.groupUnit = this.groups[0][this.groupSlot];
      if (this.groupUnit != 0) {
        // The unit is removed from any list that holds it before joining the target list, so it
        // belongs to only one list.
        this.removeFromGroup(this.groupUnit);
        this.groups[this.hotkeyGroup][this.groupSlot] = this.groupUnit;
        this.world[909 + this.groupUnit] = this.hotkeyGroup;
      }

      ++this.groupSlot;
    }

    this.playState = 1;
    this.activeGroup = this.hotkeyGroup;
    this.selectedUnit = 0;
    this.setBasicPanels(true, true, false, false);
  }

  private void recallGroup() {
    this.hotkeyHeld = false;
    this.hotkeyTicks = 0;
    switch (this.hotkey) {
      case 7:
        this.hotkeyGroup = 2;
        break;
      case 9:
        this.hotkeyGroup = 3;
        break;
      default:
        return;
    }

    // Recalling the group that is already active centres the view on its first unit instead.
    if (this.activeGroup == this.hotkeyGroup) {
      this.moveViewTo(this.groups[this.activeGroup][0], 0);
    } else if (this.groups[this.hotkeyGroup][0] != 0) {
      this.activeGroup = this.hotkeyGroup;
      this.clearBoxSelection();
      this.groupSize = 0;
      this.groupSlot = 0;

      while (this.groupSlot < 50) {
        if (this.groups[this.activeGroup][this.groupSlot] != 0) {
          this.world[909 + this.groups[this.activeGroup][this.groupSlot]] = this.activeGroup;
          ++this.groupSize;
        }

        ++this.groupSlot;
      }

      this.playState = 1;
      this.selectedUnit = 0;
      this.setBasicPanels(true, true, false, false);
    }
  }

  // Removes the unit from whichever selection list holds it.
  final void removeFromGroup(int id) {
    byte list;
    for (int i = 0; i < 5; ++i) {
      list = i < 4 ? this.tables[this.tableStart[125] + i] : (byte) 4;
      if (list != -1) {
        for (int slot = 0; slot < 50; ++slot) {
          // The search returns at the first match, so each id is expected to sit in one list only.
          // Later entries shift left and the last slot becomes 0.
          if (this.groups[list][slot] == id) {
            while (slot < 50) {
              this.groups[list][slot] = slot < 49 ? this.groups[list][slot + 1] : (byte) 0;
              ++slot;
            }

            // The active list is dropped only when it becomes empty and it is the list this unit
            // was recorded in.
            if (this.groups[list][0] == 0 && this.activeGroup == this.world[909 + id]) {
              if (this.playState == 1) {
                this.playState = 0;
              }

              this.activeGroup = -1;
            }

            this.world[909 + id] = 0;
            return;
          }
        }
      }
    }
  }

  private void clearBoxSelection() {
    for (int j = 0; j < 50; ++j) {
      if (this.groups[4][j] != 0) {
        this.world[909 + this.groups[4][j]] = 0;
        this.groups[4][j] = 0;
      }
    }
  }

  private void cancelDrag() {
    if (this.boxing) {
      this.boxing = false;
      this.activeGroup = -1;
      this.selectedUnit = 0;
      this.boxHeight = 0;
      this.boxWidth = 0;
      this.boxY = 0;
      this.boxX = 0;
    }
  }

  private void centerView() {
    this.cursorX = this.cursorHomeX;
    this.cursorY = this.cursorHomeY;
    // The loops clamp the scroll one step at a time. With a mapWidth of 96 and viewCols of 10, x
    // stays within 0..86.
    while (this.cameraX < 0) {
      ++this.cameraX;
    }

    // A negative y is only allowed while inSequence is set.
    while (this.cameraY < 0 && !this.inSequence) {
      ++this.cameraY;
    }

    while (this.cameraX + this.viewCols > this.mapWidth) {
      --this.cameraX;
    }

    // The y limit is strict. With a mapHeight of 96 and viewRows of 10, y ends at 84 or below.
    while (this.cameraY + this.viewRows >= this.mapHeight - 1) {
      --this.cameraY;
    }
  }

  private void countKeyHold() {
    if (this.hotkeyHeld) {
      // The flag stays on for 11 calls and is then cleared.
      ++this.hotkeyTicks;
      if (this.hotkeyTicks > 10) {
        this.hotkeyHeld = false;
        this.hotkeyTicks = 0;
      }
    }
  }

  // Side of a unit id: 0 for 1..50, 1 for 51..100, otherwise 2.
  private static byte unitSide(int value) {
    return value >= 1 && value <= 50 ? 0
            : (byte) (value >= 51 && value <= 100 ? 1 : 2);
  }

  // Creates a unit in the first free slot of the side; returns its id or -1 when the side is full.
  final byte createUnit(byte side, byte x, byte y, byte type, byte variant) {
    // When world says side 1 has no AI, side 1's stat rolls below use side 0's bases, but the
    // slot range and counters still use the real side.
    byte effectiveSide = side == 1 && Lockstep.aiDisabledForSide1() ? (byte) 0 : side;
    // Ids are grouped by side: side 0 owns 1..50 and side 1 owns 51..100. For example, side 1 with
    // free slot 3 gets id 51 + 3 = 54.
    byte base = (byte) (1 + side * 50);
    byte slot = 0;
    // A slot is taken while its 1919 entry is nonzero, and that includes the -1 that killUnit
    // writes. Dead units therefore keep their slot.
    while (this.world[1919 + base + slot] != 0) {
      ++slot;
    }

    if (slot >= 50) {
      V3Runtime.created(-1, side, type, this.world);
      return -1;
    }
    byte u = (byte) (slot + base);
    if (this.pickingUnit) this.listChanged = true;

    // world holds per-unit columns 101 bytes wide, indexed by unit id. Position is written to
    // three columns so that every copy starts out equal.
    this.world[3131 + u] = this.world[6262 + u] = this.world[0 + u] = x;
    this.world[3232 + u] = this.world[6363 + u] = this.world[101 + u] = y;
    this.world[303 + u] = 0;
    this.world[202 + u] = 0;
    this.world[808 + u] = 0;
    this.world[909 + u] = 0;
    this.world[1111 + u] = 0;
    this.world[4949 + u] = (byte) (4 + (variant & 7));
    this.world[606 + u] = 3;
    this.world[1313 + u] = 0;
    this.world[1414 + u] = type;
    // The low three variant bits scale several stats. A 0x20 bit raises the roll bounds below by
    // 3, bits 3-4 pick the 7575 band, and 0x40 randomises 6565.
    this.world[1616 + u] = (byte) ((variant & 7) * 2 + this.roll(255, 2));
    this.world[1717 + u] = (byte) ((variant & 7) * 2 + this.roll(255, 2));
    this.world[1818 + u] = (byte) (3 + (variant & 7));
    // Side 0 starts these three stats from a base of 75 and side 1 from 50, before the roll is
    // added.
    this.world[2020 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.roll(255, 25));
    this.world[2121 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.roll(255, 25));
    this.world[505 + u] = (byte) (50 + 25 * (1 - effectiveSide) + this.roll(255, 25));

    int bonus = (variant & 0x20) != 0 ? 3 : 0;
    int firstPick = this.roll(255, 3);
    int secondPick = this.roll(255, 3);

    this.world[6969 + u] = (byte) (firstPick == 0 ? 2 + this.roll(255, 2 + bonus) : 1);
    this.world[7070 + u] = (byte) (firstPick == 1 ? 2 + this.roll(255, 2 + bonus) : 1);
    this.world[7272 + u] = (byte) (firstPick == 2 ? 2 + this.roll(255, 2 + bonus) : 1);
    this.world[7171 + u] = (byte) (secondPick == 0 ? 2 + this.roll(255, 2 + bonus) : 1);
    this.world[7373 + u] = (byte) (secondPick == 1 ? 2 + effectiveSide + this.roll(255, 2 + bonus) : 1 + effectiveSide);
    this.world[7474 + u] = (byte) (secondPick == 2 ? 2 + this.roll(255, 2 + bonus) : 1);

    this.world[7575 + u] = (byte) (1 + (variant >> 3 & 3) * 3 + this.roll(255, 3));
    this.world[6464 + u] = 69;
    this.world[3434 + u] = -1;
    this.world[3535 + u] = 0;
    this.world[3636 + u] = 0;
    this.world[3737 + u] = (byte) (2 + this.roll(255, 2));
    this.world[3838 + u] = u;
    this.world[4545 + u] = 0;
    this.world[4646 + u] = -1;
    this.world[4747 + u] = u;
    this.world[4848 + u] = 0;
    int lowBits = this.roll(255, 3);
    int highBits = this.roll(15, 4);
    // lowBits sits in the two low bits. For example, highBits 5 and lowBits 2 pack to 22.
    this.world[5151 + u] = (byte) (highBits << 2 | lowBits);
    // sexRule == 1 always sets the flag and sexRule == 0 never does. Any other value picks
    // whichever of counters 12 and 13 is behind, which keeps them balanced.
    if (this.sideStats[side][12] > this.sideStats[side][13] && this.sexRule != 0 || this.sexRule == 1) {
      this.world[1515 + u] = 1;
      this.sideStats[side][13]++;
    } else {
      this.world[1515 + u] = 0;
      this.sideStats[side][12]++;
    }
    if (type < 12) {
      this.world[2828 + u] = 17;
      this.world[2929 + u] = 14;
      this.world[1919 + u] = this.world[6767 + u] = (byte) (5 + this.roll(255, 10));
      this.world[1010 + u] = 8;
    } else {
      this.world[2828 + u] = 69;
      this.world[2929 + u] = 8;
      // A flag of 0 adds 10 and a flag of 1 adds nothing. For example, with stage 0, effective
      // side 1 and flag 0, the result is 20 + 10 plus the roll.
      this.world[6767 + u] = this.world[1919 + u] = (byte) (
              ((this.stage == 0 && effectiveSide == 1) ? 20 : 40)
                      + (this.world[1515 + u] - 1) * -10 + this.roll(255, 15)
      );
      // Variant 0 gives 8. Otherwise the result is 9 minus the low bits, so variant 3 gives 6.
      this.world[1010 + u] = (byte) ((variant & 7) == 0 ? 8 : 9 - (variant & 7));
    }
    this.world[4444 + u] = u;
    this.world[6565 + u] = 9;
    if ((variant & 0x40) != 0) {
      this.world[6565 + u] = (byte) this.roll(255, 4 + effectiveSide * 2);
    }
    if (this.stage == 3) {
      this.world[6565 + u] = 0;
    }
    if ((this.stage == 4 || this.stage == 5) && this.world[6565 + u] == 1) {
      this.world[6565 + u] = 3;
    }
    this.world[3333 + u] = -1;
    this.world[8282 + u] = this.world[7979 + u] = 0;
    this.world[8080 + u] = 0;
    this.world[2626 + u] = this.world[2525 + u] = this.world[2424 + u] = this.world[2323 + u] = this.world[2222 + u] = 0;
    this.pickName(u);
    this.rollAgeStat(u);
    // The grid only gets the new id when the cell is empty, so an occupant already there is kept.
    if (this.grid[y][x] == 0) this.grid[y][x] = u;
    // While inSequence is set, the unit is placed without updating counters or the on-screen
    // notice.
    if (!this.inSequence) {
      this.sideStats[side][11]++;
      if (this.showFor(side)) {
        this.queueNotice((byte) 1, x, y, this.uiSlot(u));
      }
      this.sideStats[side][19]++;
    }
    if (side == 0)
      this.data.revealDisc(this.world[0 + u], this.world[101 + u], this.world[4949 + u]);
    V3Runtime.created(u, side, type, this.world);
    return u;
  }

  final void killUnit(byte id) {
    // Integer division maps ids 1..50 to team 0 and 51..100 to team 1.
    byte team = (byte) ((id - 1) / 50);
    int cellX = this.world[0 + id]
            + this.tables[this.tableStart[1] + this.world[606 + id]];
    int cellY = this.world[101 + id]
            + this.tables[this.tableStart[1] + 8 + this.world[606 + id]];
    // The cell is the one ahead of the unit in its facing. It is only rewritten when it holds the
    // -128 marker and the unit passes the two checks.
    if ((this.world[2929 + id] & 255) <= 7
            && (this.world[1111 + id] & 15) < (this.tables[this.tableStart[15] + (this.world[606 + id] & 1) * 9 + this.world[1010 + id] - this.world[7777 + id]] + 1) / 2
            && this.grid[cellY][cellX] == -128) {
      this.grid[cellY][cellX] = (byte) (this.world[4545 + id] >= 111 ? -this.world[4545 + id] : 0);
    }
    // The unit leaves its selection list before it is marked dead. After the -1 it would fail the
    // liveness test in selectInBox anyway.
    this.removeFromGroup(id);
    this.deselectUnit(id);
    this.world[1919 + id] = -1;
    this.dropWorker(id);
    if (this.pickingUnit || id == this.world[8810 + this.selectedBuilding]) {
      this.listChanged = true;
    }
    if (!this.inSequence) {
      if (this.showFor(team)) {
        this.queueNotice((byte) 3, this.world[0 + id],
                this.world[101 + id], this.uiSlot(id));
      }
      // A death is counted for the opposing team.
      this.sideStats[1 - team][22]++;
    }
  }

  // Moves the view to a unit (id > 0), an id above 100 or a negative id; -100 shifts the current view.
  private void moveViewTo(int targetId, int offset) {
    // The old view is saved so that resolveScreen can restore it when leaving screen 28.
    this.savedCameraX = this.cameraX;
    this.savedCameraY = this.cameraY;
    if (targetId > 100) {
      // Ids above 100 use a second table of 22-byte rows indexed from 101.
      this.cameraX = (byte) (this.world[TILE_X_BASE + targetId - WILDLIFE_FIRST] - this.cursorHomeX);
      this.cameraY = (byte) (this.world[TILE_Y_BASE + targetId - WILDLIFE_FIRST] - this.cursorHomeY + offset);
    } else if (targetId > 0) {
      this.cameraX = (byte) (this.world[0 + targetId] - this.cursorHomeX);
      this.cameraY = (byte) (this.world[101 + targetId] - this.cursorHomeY + offset);
    } else if (targetId == -100) {
      // -100 shifts the current view rather than jumping to a unit.
      this.cameraX -= this.cursorHomeX;
      this.cameraY -= this.cursorHomeY - offset;
    } else if (targetId >= 0) {
      // Id 0 leaves the view alone. The previous position was already copied into savedCameraX and
      // savedCameraY just above.
      return;
    } else {
      // A negative id centres on an entry. The offset is half its size from the table, for example
      // a size of 6 moves it by 3.
      this.cameraX = (byte) (this.world[8383 + -targetId]
              + (this.tables[this.tableStart[138] + 104 + this.world[8749 + -targetId]] >> 1)
              - this.cursorHomeX);

      this.cameraY = (byte) (this.world[8444 + -targetId]
              + (this.tables[this.tableStart[138] + 130 + this.world[8749 + -targetId]] >> 1)
              - this.cursorHomeY + offset);
    }

    // Every move goes through the clamp, so out-of-range targets end up at the map edge.
    this.centerView();
    this.viewDirty = true;
  }

    final void moveSide0To(int x, int y) {
        // All listed units leave the grid before any is placed, so cells they vacate do not count
        // as blocked in the second pass.
        for (byte unit = 1; unit <= 50; unit = (byte) (unit + 1)) {
            if (world[unit + 1919] > 0) {
                grid[world[unit + 101]][world[unit + 0]] = 0;
            }
        }
        for (byte unit = 1; unit <= 50; unit = (byte) (unit + 1)) {
            if (world[unit + 1919] > 0) {
                // The first unit placed takes (x, y). Each later unit finds that cell filled and
                // is moved by findFreeCell to the cell it returns through world[3131] and
                // world[3232].
                if (grid[y][x] != 0) {
                    data.param = 0;
                    data.findFreeCell(1, 127, x, y);
                    x = world[3131];
                    y = world[3232];
                }
                if (((world[unit + 2929] & 255) <= 7) && ((world[unit + 1111] & 15) < (tables[tableStart[15] + ((world[unit + 606] & 1) * 9) + world[unit + 1010] - world[unit + 7777]] + 1) / 2) && (grid[world[unit + 101] + tables[tableStart[1] + 8 + world[unit + 606]]][world[unit + 0] + tables[tableStart[1] + world[unit + 606]]] == -128)) {
                    grid[world[unit + 101] + tables[tableStart[1] + 8 + world[unit + 606]]][world[unit + 0] + tables[tableStart[1] + world[unit + 606]]] = 0;
                }
                world[unit + 0] = (world[unit + 3131] = (world[unit + 6262] = (byte) x));
                world[unit + 101] = (world[unit + 3232] = (world[unit + 6363] = (byte) y));
                world[unit + 202] = (world[unit + 303] = (world[unit + 808] = 0));
                world[unit + 2828] = 69;
                world[unit + 2929] = 8;
                world[unit + 3030] = 0;
                world[unit + 6161] = 0;
                // The grid stores the unit number at its cell. releaseUnit relies on this to tell
                // whether a unit is on the map.
                grid[world[unit + 101]][world[unit + 0]] = unit;
                data.revealDisc(world[unit + 0], world[unit + 101], world[unit + 4949]);
            }
        }
    }

    final void deselectUnit(int unit) {
        if (selectedUnit == unit) {
            selectedUnit = 0;
            if (playState == 1) {
                playState = 0;
                focusUnit = 0;
                setBasicPanels(true, true, false, false);
            } else if (playState == 2) {
                // In mode 2 the reset only happens while the selected object is of type 6.
                if (world[8749 + selectedBuilding] == 6) {
                    playState = 0;
                    setBasicPanels(true, true, false, false);
                }
            }
        }
    }

    final void rollAgeStat(byte id) {
        int tier = 2;
		// Ids 51 and above use tier 4 for 51 and tier 3 otherwise. Lower ids use tier 0 below 12,
		// tier 1 below 35 and tier 2 from 35 up.
		if(id >= 51){
	        tier = (id == 51) ? 4 : 3;
		}else if(world[1414 + id] < 12){
			tier = 0;
		}else if(world[1414 + id] < 35){
			tier = 1;
		}
        // Each tier has a pair of entries in a 10-byte row selected by world[1515 + id]. For
        // example, row 1 at tier 2 reads offsets 14 and 15, the first as a base and the second
        // passed to roll.
        world[2727 + id] = (byte) (tables[tableStart[189] + world[1515 + id] * 10 + tier * 2] + roll(255, tables[tableStart[189] + world[1515 + id] * 10 + tier * 2 + 1]));
        if (id == focusUnit) {
            panelRedraw[4] = panelShown[4];
        }
    }

    final void pickName(int id) {
        if (id > 50 && Lockstep.aiDisabledForSide1()) {
            int index = id - 50;
            // index is id - 50. Values up to 3 are used as they are, and larger ones take a value
            // from roll instead. For example, row 1 with index 2 gives 60 + 2 - 1 = 61.
            world[6868 + id] = (byte) ((60 * world[1515 + id]) + ((index > 3 ? 1 + roll(65535, 58) : index) % 60) - 1);
        } else {
            // Ids 51 and 52 get -2 and higher ids get -1.
            world[6868 + id] = (id == 51 || id == 52) ? -2 : ((id > 51) ? -1 : (byte) (60 * world[1515 + id] + ((id > 3 ? 1 + roll(65535, 58) : id) % 60) - 1));
        }
    }

    private static byte buildingSide(int value) {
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
    final byte placeBuilding(byte civ, int type, int tx, int ty, int health, boolean byGame, int forceId) {
        byte w = tables[tableStart[138] + 104 + type];
        byte h = tables[tableStart[138] + 130 + type];
        // Civ 0 owns ids 1 to 30 and civ 1 owns ids 31 to 60. A nonzero entry at 8505 marks a slot
        // as taken.
        byte start = (byte) (1 + civ * 30);
        byte id = 0;
        try {
            while (world[8505 + start + id] != 0) {
                id++;
            }
            if (id >= 30) {
                if (civ == 0) {
                    targetAction = 100;
                    setNote(-1);
                    noticeTypes[0] = 0;
                    queueNotice((byte) 10, (byte) 0, (byte) 0, (byte) 0);
                }
                return -1;
            } else {
                id += start;
                // A forced id bypasses the free-slot choice and the area check in canPlace, so
                // the caller must know the cells are usable.
                if (forceId != -1) {
                    id = (byte) forceId;
                }
                else if (!canPlace(type, tx, ty, !byGame)) {
                    return -2;
                }
                if (type < 20 || type > 22) {
                    byte slot;
                    if (type == 0) {
                        for (slot = 0; slot <= 10; slot = (byte) (slot + 1)) {
                            if (hutJobs[civ][slot][11] == 0) {
                                hutJobs[civ][slot][11] = id;
                                break;
                            }
                        }
                        if (slot > 10) {
                            return -1;
                        }
                    }
                    markRedraw(tx, ty, w, h);
                    world[8383 + id] = (byte) tx;
                    world[8444 + id] = (byte) ty;
                    world[8749 + id] = (byte) type;
                    world[8871 + id] = 0;
                    world[9176 + id] = 0;
                    world[8932 + id] = 0;
                    world[8993 + id] = 0;
                    world[9054 + id] = 0;
                    // health 0 means the default health from the table, picked from the block at
                    // offset 0, 12 or 24 according to stage.
                    world[9115 + id] = (byte) (health == 0 ? tables[tableStart[113] + (stage < 2 ? 0 : stage == 2 ? 12 : 24) + type] : health);
                    world[8810 + id] = 0;
                    world[8688 + id] = 5;
                    world[8627 + id] = 0;
                    world[8566 + id] = (world[8505 + id] = tables[tableStart[138] + 182 + type]);
                    // For types 12 to 19, a refusal from registerSite frees the slot again by
                    // zeroing 8505, and the method returns -1.
                    if (type >= 12 && type <= 19) {
                        if (!data.registerSite(id)) {
                            if (civ == 0) {
                                targetAction = 100;
                                setNote(-1);
                                noticeTypes[0] = 0;
                                queueNotice((byte) 10, (byte) 0, (byte) 0, (byte) 0);
                            }
                            world[8505 + id] = 0;
                            return -1;
                        }
                        world[9237 + id] = (byte)(civ == 0 ? listItems[listCursor] : data.param);
                        world[8566 + id] = tables[tableStart[138] + 182 + world[9237 + id]];
                        world[9115 + id] = (byte) 3;

                    } else if (civ == 0) {
                        data.revealDisc(world[8383 + id] + tables[tableStart[138] + 104 + world[8749 + id]] / 2, world[8444 + id] + tables[tableStart[138] + 130 + world[8749 + id]] / 2, world[8688 + id] & 15);
                    }
                    byte row = 0;
                    while (row < h) {
                        byte col = 0;
                        while (col < w) {
                            // Object cells hold the negated id, which keeps them apart from unit
                            // ids 1..50 stored positively.
                            grid[ty + row][tx + col] = (byte) (-id);
                            ++col;
                        }
                        ++row;
                    }
                    if (type == 2) {
                        sideStats[civ][16] += 4;
                        if (sideStats[civ][16] > 50) {
                            sideStats[civ][16] = 50;
                        }
                    }
					// Forced placements and inSequence leave the side counters at 14 and 20
					// untouched.
					if (!inSequence && forceId == -1) {
                        sideStats[civ][14]++;
                        sideStats[civ][20]++;
                    }
                    if (type == 2) {
                        data.assignHomes(id);
                    }
                    if (byGame && showFor(civ)) {
                        queueNotice((byte) 5, (byte) tx, (byte) ty, (byte) 0);
                    }
                    return id;
                } else {
                    int slot;
                    if (forceId != -1) {
                        slot = (byte) forceId;
                    }
                    else {
                        for (slot = 0; slot < 30 && workSites[0][slot] != 0; slot++) {}
                    }
                    if (slot == 30) {
                        return -1;
                    }
                    workSites[0][slot] = (byte) selectedBuilding;
                    workSites[2][slot] = (byte) tx;
                    workSites[3][slot] = (byte) ty;
                    workSites[1][slot] = (byte) type;
                    if (!byGame) {
                        hutJobs[0][hutJobRow][6 + targetAction - 20]++;
                        // markerSide maps -123 to 3 and -126 to 2, so these markers stay distinct
                        // from the ones the game places.
                        grid[ty][tx] = (byte) (civ == 0 ? -123 : -126);
                    } else {
                        // Types 20 to 22 give -111 to -113 for civ 0 and -117 to -119 for civ 1,
                        // which are the ranges markerSide maps back to side 0 and side 1.
                        grid[ty][tx] = (byte)(-111 + (20 - type) - (civ * 6));
                    }
                    markRedraw(tx, ty, 1, 1);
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
    final void removeBuilding(int id, boolean hard) {
        byte type = world[8749 + id];
        byte tx = world[8383 + id];
        byte ty = world[8444 + id];
        byte w = tables[tableStart[138] + 104 + type];
        byte h = tables[tableStart[138] + 130 + type];
        // Ids up to 30 belong to side 0, matching the slot ranges given out by placeBuilding.
        int side = (id < 31) ? 0 : 1;
        if (type == 2) {
            data.assignHomes(id);
        }
        try {
            if (hard) {
                moveViewTo((id == 1) ? -1 : 0, 0);
                world[8505 + id] = -1;
                addCollapse(id, 3);
                // The linked units form a chain that starts at 8993 and continues through 4545
                // until it reaches 0.
                for (byte k = world[8993 + id]; k > 0; k = world[4545 + k]) {
                    releaseUnit(k, id, true, false);
                }
                if (world[8810 + id] > 1 && (world[8749 + id] != 2 || world[8627 + id] != 0)) {
                    releaseUnit(world[8810 + id], id, true, false);
                }
                if ((playState == 2 || playState == 4) && id == selectedBuilding) {
                    playState = 0;
                    selectedBuilding = 0;
                    setBasicPanels(true, true, false, false);
                }
            } else {
                world[8505 + id] = 0;
                world[8627 + id] = 3;
                for (int by = 0; by < h; by++) {
                    for (int bx = 0; bx < w; bx++) {
                        grid[ty + by][tx + bx] = 0;
                    }
                }
                if (type == 2) {
                    // The counter moves in steps of 4, mirroring the increase made in placeBuilding.
                    sideStats[side][16] -= 4;
                    if (sideStats[side][16] < 0) {
                        sideStats[side][16] = 1;
                    }
                    // Side 0 clears references held by units 1 to 50, and side 1 by units 51 to
                    // 100.
                    for (int c = side * 50 + 1; c <= (side + 1) * 50; c++) {
                        if (world[3434 + c] == id) {
                            world[3434 + c] = 0;
                        }
                    }
                }
                if (!inSequence) {
                    sideStats[side][14]--;
                    sideStats[1 - side][21]++;
                }
                if (type == 0) {
                    byte slot = 0;
                    while (hutJobs[side][slot][11] != id) {
                        if (++slot >= 10) {
                            slot--;
                            break;
                        }
                    }
                    hutJobs[side][slot][11] = 0;
                }
                data.unregisterBuilding(id);
                if (showFor(side)) {
                    queueNotice((byte) 8, tx, ty, (byte) 0);
                }
            }
        } catch (Exception e) {}
    }

    private boolean canPlace(int type, int x, int y, boolean visibleOnly) {
        byte w = tables[tableStart[138] + 104 + type];
        byte h = tables[tableStart[138] + 130 + type];
        boolean availible = true;
        for (byte row = 0; row < h; row = (byte) (row + 1)) {
            for (byte col = 0; col < w; col = (byte) (col + 1)) {
                // Bounds are checked first, so the grid is never indexed outside the map. The scan
                // does not stop at the first blocked cell.
                if (!insideMap(x + col, y + row) || grid[y + row][x + col] != 0 || ((visibleOnly) && fogAt(x + col, y + row) != 0)) {
                    availible = false;
                }
            }
        }
        return availible;
    }

    /**
     * Updates the state of a unit linked to the given holder.
     */
    private void releaseUnit(int unit, int holder, boolean force, boolean refresh) {
        // release is true when forced or when the unit's state at 2828 is 93, 92 or 106.
        boolean release = force || world[2828 + unit] == 93 || world[2828 + unit] == 92 || world[2828 + unit] == 106;
        // When the holder is not linked to this unit, only the unit's own state changes and the
        // holder is left untouched.
        if (world[8810 + holder] != unit || (world[8749 + holder] == 2 && world[8627 + holder] == 0)) {
            if (!release || (world[8627 + holder] == 0 && (world[8749 + holder] == 2 || world[8749 + holder] == 7 || world[8749 + holder] == 4 || world[8749 + holder] == 8))) {
                world[2828 + unit] = 87;
                world[6161 + unit] = 3;
                return;
            } else {
                world[6161 + unit] = 2;
                return;
            }
        }
        if (release) {
            world[8810 + holder] = 0;
        }
        refreshBuildingList(holder);
        // When the grid cell at the unit's position does not hold its number, the unit is not on
        // the map, so its targets are left as they are.
        if (grid[world[101 + unit]][world[0 + unit]] != unit) {
            if (!release) {
                world[2828 + unit] = 87;
                world[6161 + unit] = 3;
            } else {
                world[6161 + unit] = 2;
            }
        } else {
            world[3131 + unit] = world[0 + unit];
            world[3232 + unit] = world[101 + unit];
            if (release) {
                world[6262 + unit] = world[0 + unit];
                world[6363 + unit] = world[101 + unit];
            }
            world[2828 + unit] = 69;
            if (release) {
                world[6161 + unit] = 2;
                world[4747 + unit] = 0;
            } else {
                world[6161 + unit] = 3;
            }
        }
        if (refresh) {
            releaseOccupants(holder, false);
        }
    }

    final void dropFromSelection(int unit) {
        deselectUnit(unit);
        removeFromGroup(unit);
    }

    final byte setOrderFlag(int unit, byte value) {
        byte slot = 1;
        int civ = 0;
        if (unit >= 51) {
            civ = 1;
            slot = 31;
        }
        for (; slot < 30 + civ * 30; slot++) {
            if (world[8810 + slot + 0] == unit) {
                break;
            }
        }
        // The return value is 30 when no entry refers to the slot.
        byte entry;
        for (entry = 0; entry < 30; entry++) {
            if (buildingOrders[civ][0][entry] == slot) {
                buildingOrders[civ][4][entry] = value;
                break;
            }
        }
        return entry;
    }

    private static boolean isAnimal(int occupancyValue) {
        return occupancyValue >= WILDLIFE_FIRST && occupancyValue <= 122;
    }

    final void placeAnimal(int kind, int x, int y, int civ) {
        byte id;
        for (id = 0; id < 22; id++) {
            // When no free entry is found, id stops at 22. While stage is not 3, each free
            // entry found bumps the spawn counter for civ.
            if(v4Herd_nativeHealth(world, id, stage) == 0){
                if(stage != 3)
                    spawnCounts[civ]++;
                break;
            }
        }

        world[HP_BASE + id] = tables[tableStart[180] + kind];
		world[9535 + id] = (byte)kind;
        world[TILE_X_BASE + id] = (world[HOME_X_BASE + id] = (byte)x);
        world[TILE_Y_BASE + id] = (world[HOME_Y_BASE + id] = (byte)y);
        world[9403 + id] = (world[9425 + id] = 0);
        world[9711 + id] = (world[9689 + id] = 0);
        world[9601 + id] = 0;
        world[9491 + id] = (byte)roll(255, 8);
        world[9469 + id] = (byte)civ;
        world[9557 + id] = tables[tableStart[184] + kind];
        world[9579 + id] = 0;
        world[9447 + id] = 0;

        // The grid value 101 + id falls in 101..122 for ids 0 to 21, which is the range isAnimal
        // tests.
        grid[y][x] = (byte)(WILDLIFE_FIRST + id);
	}

    private static boolean isResource(int occupancyValue) {
        return occupancyValue <= -61 && occupancyValue >= -110;
    }

    final void placeResource(int kind, int x, int y, byte amount) {
        byte slot = 0;
        while (slot < 50) {
            if (world[9833 + slot] == 0) {
                break;
            }
            slot++;
        }
        // When all 50 markers are in use, the first marker of kind 6 or 7 is taken over and its
        // old grid cell cleared.
        if (slot == 50) {
            // Reuse the first marker of kind 6 or 7
            slot = 0;
            while (world[9833 + slot] != 6 && world[9833 + slot] != 7) {
                slot++;
            }
            grid[world[9783 + slot]][world[9733 + slot]] = 0;
        }
        world[9833 + slot] = (byte) kind;
        world[9733 + slot] = (byte) x;
        world[9783 + slot] = (byte) y;
        world[9883 + slot] = amount;
        // The grid value -61 - slot falls in -61..-110 for the 50 markers, which is the range
        // isResource tests.
        grid[y][x] = (byte)(-61 - slot);
    }

    private static byte markerSide(int occupancyValue) {
        if (occupancyValue <= -111 && occupancyValue >= -116) {
            return 0;
        } else if (occupancyValue <= -117 && occupancyValue >= -122) {
            return 1;
        } else {
            return (byte) (occupancyValue == -123 ? 3 : 2);
        }
    }

    private boolean insideMap(int x, int y) {
        return (x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight);
    }

    private byte fogAt(int x, int y) {
		// Java masks an int shift count to its low five bits, so this reads bit x mod 32 of word x
		// >> 5. For example, x = 37 reads bit 5 of word 1. The result is 2 when the layer-0 bit is
		// clear, 1 when only the layer-1 bit is clear, and 0 when both are set.
		if((fogBits[0][x >> 5][y] >> x & 31 & 1) == 0)
			return (byte)2;
		return (fogBits[1][x >> 5][y] >> x & 31 & 1) == 0? (byte)1 : (byte)0;
    }

    final void markRedraw(int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (inView(col, row)) {
                    // Flags are indexed relative to the viewport origin held in cameraY and
                    // cameraX.
                    dirtyCells[row - cameraY][col - cameraX] = true;
                }
            }
        }
        cellsMarked = true;
    }

    private void setBasicPanels(boolean panel0, boolean panel1, boolean panel2, boolean panel4) {
        setPanels(panel0, panel1, panel2, panel4, false, false, false, false, false);
    }

    /**
     * Sets the visible menu entries and recomputes the viewport layout.
     */
    private void setPanels(boolean panel0, boolean panel1, boolean panel2, boolean panel4, boolean panel5, boolean panel6, boolean panel7, boolean panel8, boolean panel9) {
        panelRedraw[0] = panelShown[0] = panel0;
        panelRedraw[1] = panelShown[1] = panel1;
        panelRedraw[2] = panelShown[2] = panel2;
        panelRedraw[4] = panelShown[4] = panel4;
        panelRedraw[5] = panelShown[5] = panel5;
        panelRedraw[6] = panelShown[6] = panel6;
        panelRedraw[7] = panelShown[7] = panel7;
        panelRedraw[8] = panelShown[8] = panel8;
        panelRedraw[9] = panelShown[9] = panel9;
        panelRedraw[17] = panelShown[17] = true;
        // A zero in noticeTypes[0] shows panel 1 and hides panel 9, and any other value does the
        // reverse.
        if (panel1) {
            if (noticeTypes[0] == 0) {
                panelRedraw[1] = panelShown[1] = true;
                panelRedraw[9] = panelShown[9] = false;
            } else if (noticeTypes[0] != 0) {
                panelRedraw[9] = panelShown[9] = true;
                panelRedraw[1] = panelShown[1] = false;
            }
        }
        int oldBar = topBarHeight;
        if (panelShown[4]) {
            topBarHeight = 48;
            topBarOverlap = areaOverlap[3];
        } else {
            topBarHeight = 22;
            topBarOverlap = areaOverlap[2];
        }
        // A taller bar scrolls the view down two rows, and a shorter bar without panel 4 scrolls it
        // up two rows. Each scroll runs at most one row per step at the map edge, and only while
        // scrollStepY is 0.
        if (oldBar < topBarHeight && scrollStepY == 0 && cameraY < mapHeight - 1) {
            scrollStepY = 1;
            cameraY++;
            cursorY--;
            if (cameraY < mapHeight - 1) {
                cameraY++;
                cursorY--;
                viewDirty = true;
            }
        } else if (oldBar > topBarHeight && !panel4 && scrollStepY == 0 && cameraY > 0) {
            scrollStepY = -1;
            cameraY--;
            cursorY++;
            if (cameraY > 0) {
                cameraY--;
                cursorY++;
                viewDirty = true;
            }
        }
        // When none of these entries is visible, bottomPanel keeps its previous value.
        if (panelShown[1]) {
            bottomPanel = 1;
        } else if (panelShown[2]) {
            bottomPanel = 2;
        } else if (panelShown[5]) {
            bottomPanel = 5;
        } else if (panelShown[6]) {
            bottomPanel = 6;
        } else if (panelShown[9]) {
            bottomPanel = 9;
        }
        bottomBarHeight = areaHeights[tables[tableStart[195] + 0 + bottomPanel]];
        byte oldRows = viewRows;
        // Rows are 16 pixels high. For example, a height of 319 with a bar of 22, bottomBarHeight of 40
        // and topBarOverlap of 6 gives 263 / 16 + 1 = 17 rows, or 272 pixels.
        viewRows = (byte) (((V4Screen.pick(239, 319) - topBarHeight - bottomBarHeight) + topBarOverlap) / 16 + 1);
        if (viewRows > oldRows) {
            viewGrew = true;
        }
        viewHeight = viewRows * 16;
        areaY[3] = (areaY[2] = viewHeight);
        areaY[10] = (areaY[7] = (areaY[5] = (areaY[4] = viewHeight + topBarHeight)));
        areaY[11] = areaY[tables[tableStart[195] + 0 + bottomPanel]] + areaHeights[tables[tableStart[195] + 0 + bottomPanel]];
    }

  // Queues a command (type != 100) or advances the queue (type == 100).
  final void queueNotice(byte type, byte x, byte y, byte unit) {
    if (this.gameTick != 0 && this.endTicks <= 0) {
      boolean changed = false;
      if (type != 100) {
        changed = true;
        for (int i = 0; i < 10; i++) {
          // A slot holding 0 is free. When all 10 slots are taken, the command is dropped.
          if (this.noticeTypes[i] == 0) {
            this.noticeTypes[i]    = type;
            this.noticeArgs[0][i] = x;
            this.noticeArgs[1][i] = y;
            this.noticeArgs[2][i] = unit;
            this.noticeAges[i]    = 0;
            break;
          }
        }
      } else if (this.noticeTypes[0] != 0) {
        changed = true;
        this.noticeHasCell = 0;

        // Slot 9's age is never increased.
        for (int i = 0; i < 9; i++) {
          this.noticeAges[i]++;
        }

        boolean advance = false;
        // The head entry moves on after 2 ticks when another entry waits, and after 5 ticks when
        // it is alone.
        if (this.noticeTypes[1] != 0) {
          if (this.noticeAges[0] > 1) {
            advance = true;
          }
        } else if (this.noticeAges[0] > 4) {
          advance = true;
        }
        if (advance) {
          for (int i = 0; i < 9; i++) {
            this.noticeTypes[i] = this.noticeTypes[i + 1];
            this.noticeArgs[0][i] = this.noticeArgs[0][i + 1];
            this.noticeArgs[1][i] = this.noticeArgs[1][i + 1];
            this.noticeArgs[2][i] = this.noticeArgs[2][i + 1];
            this.noticeAges[i] = this.noticeAges[i + 1];
            this.noticeTypes[i + 1] = 0;
          }
          // A head entry left alone restarts its age, so it gets the full 5-tick hold.
          if (this.noticeTypes[0] != 0 && this.noticeTypes[1] == 0) {
            this.noticeAges[0] = 0;
          }
        }
      }
      if (changed && (this.panelShown[1] || this.panelShown[9])) {
        setBasicPanels(this.panelShown[0], true, false, this.panelShown[4]);
        // noticeHasCell is 1 when the head entry has a nonzero x or y.
        this.noticeHasCell = (byte) ((this.noticeArgs[0][0] == 0 && this.noticeArgs[1][0] == 0) ? 0 : 1);
      }
    }
  }

  /**
   * The order matters: clear the state, decode the tiles, init relics, place units, then bind the
   * runtimes to the filled grids. Any exception silently ends loading at that step.
   */
  private void startStage(byte map) {
    try {
      stage = map;
      v5Plan_configure(tables, stage);
      resetStage();
      decodeMap();
      Relics.init(stage, fullMapWidth, fullMapHeight, grid, terrain);
      populateStage();
      V2Runtime.newMap(stage, fullMapWidth, fullMapHeight, world, grid, terrain);
      V3Runtime.bind(stage, fullMapWidth, fullMapHeight, world, grid, terrain,
        sideStats, tables, tableStart, shortLists, fogBits, gameTick);
      ElephantMotion.reset(world, gameTick);
      ReptileMotion.reset(world, gameTick);
    } catch (Exception e) {
    }
  }

  private void resetStage() {
    ReptileMotion.clear();
    ElephantMotion.clear();
    V5Fix.clear();
    V3Runtime.clear();
    V2Runtime.clear();
    Relics.clear();
    v7Blood_clear();
    fogBits = new int[2][4][112];
    boxing = false;
    fireHeld = false;
    activeGroup = -1;
    for (int i = 0; i < shortLists[121]; i++) {
      world[i] = 0;
    }
    // Each of the three ranges has 101 entries, with indexes 0 to 100.
    for (int i = 0; i <= 100; i++) {
      world[4040 + i] = -100;
      world[4242 + i] = 1;
      world[4343 + i] = -1;
    }
    for (int i = 0; i < 50; i++) {
      groups[4][i] = (byte) (groups[3][i] = (byte) (groups[2][i] = 0));
    }
    for (int i = 0; i < 10; i++) {
      noticeTypes[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      spotMarks[0][i][2] = -1;
    }
    for (byte t = 0; t < 30; t++) {
      buildingDust[0][t] = 0;
    }
    for (byte i = 0; i < 3; i++) {
      for (byte j = 0; j < 96; j++) {
        fogBits[0][i][j] = 0;
      }
    }
    for (byte i = 0; i < 10; i++) {
      for (byte j = 0; j < 12; j++) {
        hutJobs[0][i][j] = 0;
        hutJobs[1][i][j] = 0;
      }
    }
    for (byte i = 0; i < 30; i++) {
      for (byte j = 0; j < 4; j++) {
        workSites[j][i] = 0;
      }
      for (byte j = 0; j < 5; j++) {
        buildingOrders[1][j][i] = 0;
        buildingOrders[0][j][i] = 0;
      }
    }
    for (int i = 0; i < 112; i++) {
      for (int j = 0; j < 112; j++) {
        grid[i][j] = terrain[i][j] = 0;
      }
    }
    for (int i = 0; i < viewRows + 3; i++) {
      for (int j = 0; j < viewCols; j++) {
        missileLinks[i][j] = 0;
      }
    }
    // Table 409 is kept when inSequence is set. Only entry [0][16] is always reset.
    if (!inSequence) {
      for (byte t = 0; t < 26; t++) {
        sideStats[1][t] = sideStats[0][t] = 0;
      }
      sideStats[0][17] = 0;
    }
    sideStats[0][16] = 1;
    clearEffects();
    gameTick = 0;
    blinkTick = 0;
    callToArmsOn = false;
    rallyPointOn = false;
    pickingUnit = false;
    pickingChief = false;
    overviewY = 0;
    overviewX = 0;
    overviewTop = 0;
    endTicks = 0;
    noticeHasCell = 0;
    data.resetMap();
    clearKeys();
    needsReset = true;
  }

  // Decodes the run-length encoded tile map of the current level.
  private void decodeMap() {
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
      // fullMapWidth/402 keep the full stored size. mapWidth/400 are the playable size: level 0 is
      // fixed at 40x32, and level 5 loses 32 columns.
      mapWidth = fullMapWidth = (short) tables[tableStart[149] + (stage * 2)];
      mapHeight = fullMapHeight = (short) tables[tableStart[149] + (stage * 2) + 1];
      if (stage == 0) {
        mapWidth = 40;
        mapHeight = 32;
      } else if (stage == 5) {
        mapWidth -= 32;
      }
      for (int y = 0; y < fullMapHeight; y++) {
        for (int x = 0; x < fullMapWidth; x++) {
          // Run-length decoding. A byte of 250 or more selects scheme k = byte - 250: the cell
          // gets tile table[6 + k], run restarts at 0, and the tile repeats until run reaches
          // table[k]. For example, with k = 2 the cell gets table[8] for table[2] cells. Any other
          // byte is a single cell, because run is already at or past the limit.
          if (run >= tables[tableStart[197] + 0 + scheme]) {
            tile = (short) (mapData[mapOffsets[tables[tableStart[248] + stage]] + pos] & 0xff);
            pos++;
            if (tile >= 250) {
              scheme = tile - 250;
              run = 0;
              tile = (tables[tableStart[197] + 6 + scheme] & 0xff);
            }
          }
          run++;
          int stored = tile;
          if (tile <= 8) {
            // Tiles 0 to 8 are shifted by the value from roll before they are stored.
            stored = (tile + roll(3, 3));
          }
          terrain[y][x] = (byte) stored;
          boolean blocked = ((drawShorts[9][stored] & 65535) >> 13 & 1) == 1;
          if ((stored >= 175 || blocked) && grid[y][x] != -127) {
            grid[y][x] = -126;
          } else if (grid[y][x] == -126) {
            grid[y][x] = 0;
          }
          if (stage != 3) {
            if (((drawBytes[16][stored] & 65535) >> 6 & 3) == 2) {
              grid[y][x] = -125;
            }
            if (stored >= 180 && stored <= 231) {
              grid[y][x] = -124;
            } else if (stored >= 175 && stored <= 179) {
              // Tiles 175 to 179 map to object numbers 1 to 5.
              int kind = (stored - 175) + 1;
              placeResource(kind, x, y, tables[tableStart[110] + kind]);
            }
          }
          // The top row, bottom row and right column are always blocked. The left column is not
          // forced.
          if (y == 0 || y == fullMapHeight - 1 || x == fullMapWidth - 1) {
            grid[y][x] = -126;
          }
        }
      }
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 1; x < mapWidth - 1; x++) {
          // The lookup index is 9772 - marker. For example, marker -100 reads world[9872].
          // Columns run only from 1 to mapWidth - 2, so both neighbours exist.
          if (isResource(grid[y][x]) && world[9833 + (grid[y][x] + 61) * (-1)] == 5) {
            byte near;
            if ((near = terrain[y][x - 1]) == 33 || near == 34 || near == 37 || near == 38) {
              // A -127 marker is kept by the blocked-cell test above, which never overwrites it
              // with -126.
              grid[y][x - 1] = -127;
            }
            if ((near = terrain[y][x + 1]) == 33 || near == 34 || near == 37 || near == 38) {
              grid[y][x + 1] = -127;
            }
          }
        }
      }
    } catch (Exception e) {
      if (stage == 12) {
        v6Reptile_pond(terrain, grid, fullMapWidth, fullMapHeight);
      }
      return;
    }
    if (stage == 12) {
      v6Reptile_pond(terrain, grid, fullMapWidth, fullMapHeight);
    }
  }

  private void populateStage() {
    placeSpawns();
    sideStats[0][17] = (short) (stage == 3 ? 0 : 1);
    if (Lockstep.aiDisabledForSide1()) {
      sideStats[1][17] = 0;
      // Online, side 1's entry 17 is the first id from 51 to 100 that passes both checks, or 0 if
      // none does.
      for (int i = 51; i <= 100; i++) {
        if (world[1919 + i] > 0 && world[1414 + i] >= 12) {
          sideStats[1][17] = (short) i;
          break;
        }
      }
    }
    cursorX = cursorHomeX;
    cursorY = cursorHomeY;
    cameraX = savedCameraX = (byte) (tables[tableStart[150] + (stage * 2)] - cursorX);
    cameraY = savedCameraY = (byte) (tables[tableStart[150] + (stage * 2) + 1] - cursorY);
    centerView();
    // The second copies are made equal to the first after centerView has run.
    savedCameraX = cameraX;
    savedCameraY = cameraY;
    savedCursorX = cursorX;
    savedCursorY = cursorY;
    data.refresh();
  }

  private void placeSpawns() {
    // sexRule is 0 during placement on level 3 and is set to 2 after it.
    if (stage == 3) {
      sexRule = 0;
    }
    placeSpawnTable();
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
    byte type = tables[offs + 1 * tot + idx];
    byte code = tables[offs + 0 * tot + idx];
    return type >= 0 ? code == 1 : (type == -1 && (code & 1) == 1);
  }

  // Places side 1's units as a shifted copy of side 0's spawn layout.
  private void onlineMirrorSide1() {
    int offs  = tableStart[v2SpawnBase() + stage];
    int tot   = tables[tableStart[262] + stage];
    byte s0x = -1;
    byte s0y = -1;
    int s1x = -1;
    byte s1y = -1;
    for (byte i = 0; i < tot; i++) {
      byte code = tables[offs + 0 * tot + i];
      byte type = tables[offs + 1 * tot + i];
      if (code == -1 || type < 0) {
        continue;
      }
      // The side-0 anchor is the first side-0 unit, but any unit of type 3 replaces it, so the
      // last such unit wins.
      if (code == 0 && (s0x < 0 || type == 3)) {
        s0x = tables[offs + 2 * tot + i];
        s0y = tables[offs + 3 * tot + i];
      }
      if (code == 1 && s1x < 0) {
        s1x = tables[offs + 2 * tot + i];
        s1y = tables[offs + 3 * tot + i];
      }
    }
    // With no side-0 unit, nothing is placed and side1HasChief keeps its previous value.
    if (s0x < 0) {
      return;
    }
    if (s1x < 0) {
      // With no side-1 unit, the anchor is mirrored across the width. For example, width 40 and
      // s0x 5 give s1x 34, so the shift is 29.
      s1x = mapWidth - 1 - s0x;
      s1y = s0y;
    }
    final int shiftX = s1x - s0x;
    final int shiftY = s1y - s0y;

    Lockstep.side1HasChief = false;
    for (byte i = 0; i < tot; i++) {
      byte code = tables[offs + 0 * tot + i];
      byte type = tables[offs + 1 * tot + i];
      if (code == -1) {
        continue;
      }
      final int sx = tables[offs + 2 * tot + i] + shiftX;
      final int sy = tables[offs + 3 * tot + i] + shiftY;
      final byte extra = tables[offs + 4 * tot + i];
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
              if (x < 2 || y < 2 || x >= mapWidth - 3 || y >= mapHeight - 3) continue;
              final byte placed = placeBuilding((byte) 1, type, x, y, extra, true, -1);
              if (placed > 0) {
                if (placed == 31 && type == 3) Lockstep.side1HasChief = true;
                break outer;
              }
            }
          }
        }
      } else if (type == -1 && (code & 1) == 0) {
        // Unlike the normal placement, difficulty is not added here.
        final byte variant = (byte) (code >> 1);
        outer2:
        for (int r = 0; r <= 8; r++) {
          for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
              if (Math.max(Math.abs(dy), Math.abs(dx)) != r) continue;
              final int x = sx + dx;
              final int y = sy + dy;
              if (x < 1 || y < 1 || x >= mapWidth - 1 || y >= mapHeight - 1) continue;
              if (grid[y][x] != 0 || (terrain[y][x] & 255) > 5) continue;
              createUnit((byte) 1, (byte) x, (byte) y, extra, variant);
              break outer2;
            }
          }
        }
      }
    }
  }

  private void placeSpawnTable() {
    final boolean mirror = Lockstep.aiDisabledForSide1();
    int offs = tableStart[v2SpawnBase() + stage];
    int tot = tables[tableStart[262] + stage];
    for (byte i = 0; i < tot; i++) {
      if (tables[offs + 0 * tot + i] == -1) {
        continue;
      }
      if (!mirror || !mirrorSkip(offs, tot, i)) {
        if (tables[offs + 1 * tot + i] >= 0) {
          placeBuilding(
            tables[offs + 0 * tot + i],
            tables[offs + 1 * tot + i],
            tables[offs + 2 * tot + i],
            tables[offs + 3 * tot + i],
            tables[offs + 4 * tot + i],
            true,
            -1
          );
        } else if (tables[offs + 1 * tot + i] == -1) {
          createUnit(
            (byte) (tables[offs + 0 * tot + i] & 1),
            tables[offs + 2 * tot + i],
            tables[offs + 3 * tot + i],
            tables[offs + 4 * tot + i],
            (byte) ((tables[offs + 0 * tot + i] >> 1) + ((tables[offs + 0 * tot + i] & 1) != 0 ? difficulty : (byte) 0))
          );
        } else if (tables[offs + 1 * tot + i] == -2) {
          spawnAnimal(
            1,
            tables[offs + 2 * tot + i],
            tables[offs + 3 * tot + i],
            tables[offs + 0 * tot + i]
          );
        }
      }
      // Eleven values per side are copied, at stride 11 per side and level, and side 1 is scaled
      // by 20. Online, side 1 copies side 0 unscaled. Levels 1 and 6 skip this, and only the first
      // tot entries are reached.
      if (i <= 10 && stage != 1 && stage != 6) {
        sideStats[0][i] = (short) tables[tableStart[263] + 11 * (stage * 2) + i];
        sideStats[1][i] = (short) tables[tableStart[263] + 11 * (stage * 2 + 1) + i];
        sideStats[1][i] *= 20;
        if (Lockstep.aiDisabledForSide1()) {
          sideStats[1][i] = sideStats[0][i];
        }
      }
    }
    if (stage == 0) {
      world[7476] = 4;
      world[7479] = 5;
      if (v8Wild_active(stage)) {
        v4Herd_init(world, grid, fullMapWidth, fullMapHeight, terrain);
      }
      if (v8Wild_active(stage)) {
        v5Plan_testElephants(world, grid, terrain, fullMapWidth, fullMapHeight);
      }
      if (v8Wild_active(stage)) {
        v6Reptile_init(world, grid, terrain, fullMapWidth, fullMapHeight);
      }
    } else {
      if (stage == 3) {
        sexRule = 2;
      }
      if (v8Wild_active(stage)) {
        v4Herd_init(world, grid, fullMapWidth, fullMapHeight, terrain);
      }
      if (v8Wild_active(stage)) {
        v5Plan_testElephants(world, grid, terrain, fullMapWidth, fullMapHeight);
      }
      if (v8Wild_active(stage)) {
        v6Reptile_init(world, grid, terrain, fullMapWidth, fullMapHeight);
      }
    }
  }

  /**
   * Returns false when drawRegion throws, for example when the source region lies outside the
   * image.
   */
  static boolean drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
    try {
      g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void fillBox(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  static void drawBox(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  private static void clipTo(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  private static void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
    g.drawLine(x0, y0, x1, y1);
  }

  private boolean loadSlot(int slot) {
    boolean loaded = false;
    try {
      System.gc();
      Thread.yield();
      RecordStore rms;
      // Slot 0 holds the settings record and every other slot a game state. Only record 1 is read,
      // and an empty store returns false.
      if ((rms = RecordStore.openRecordStore(new StringBuffer(String.valueOf(storePrefix)).append(slot).toString(), true)).getNumRecords() <= 0) {
        rms.closeRecordStore();
        return false;
      }
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
      try {
        if (slot != 0) {
          stage = dis.readByte();
          // The stage byte is read and applied before resetStage and decodeMap run, and every
          // later read must follow the exact field order that saveSlot writes; any change on one
          // side must be made on the other.
          v5Plan_configure(tables, stage);
          resetStage();
          tutorial = dis.readByte();
          skirmishDifficulty = dis.readByte();
          if (slot == 2) {
            difficulty = skirmishDifficulty;
          }
          decodeMap();
          dis.read(world);
          dis.read(rallyCell);
          dis.read(groups[0]);
          dis.read(groups[1]);
          dis.read(groups[2]);
          dis.read(groups[3]);
          for (int n = 0; n < 26; n++) {
            sideStats[0][n] = dis.readShort();
            sideStats[1][n] = dis.readShort();
          }
          dis.read(buildingDust[0]);
          dis.read(buildingDust[1]);
          dis.read(buildingDust[2]);
          for (int n = 0; n < 10; n++) {
            for (int m = 0; m < 12; m++) {
              v6Reptile_savedStore(hutJobs[0][n], m, dis.readByte());
              v6Reptile_savedStore(hutJobs[1][n], m, dis.readByte());
            }
          }
          dis.read(workSites[0]);
          dis.read(workSites[1]);
          dis.read(workSites[2]);
          dis.read(workSites[3]);
          for (int n = 0; n < 5; n++) {
            dis.read(buildingOrders[0][n]);
            dis.read(buildingOrders[1][n]);
            dis.read(spotMarks[0][n]);
            dis.read(spotMarks[1][n]);
          }
          iconMode = dis.readByte();
          // Each pair gets the same value because saveSlot saves only the first field of each
          // pair.
          cursorX = savedCursorX = dis.readByte();
          cursorY = savedCursorY = dis.readByte();
          cameraX = savedCameraX = dis.readByte();
          cameraY = savedCameraY = dis.readByte();
          mood = dis.readByte();
          sequence = dis.readByte();
          gameTick = dis.readInt();
          rallyPointOn = dis.readBoolean();
          callToArmsOn = dis.readBoolean();
          for (int n = 0; n < 3; n++) {
            for (int m = 0; m < 96; m++) {
              fogBits[0][n][m] = dis.readInt();
            }
          }
          dis.read(data.field_102[0]);
          dis.read(data.field_102[1]);
          dis.read(data.field_102[2]);
          dis.read(data.field_102[3]);
          dis.read(data.field_102[4]);
          dis.read(data.field_102[5]);
          data.objective = dis.readByte();
          data.field_240 = dis.readByte();
          data.field_251 = dis.readByte();
          data.field_241 = dis.readByte();
          data.nextWave = dis.readInt();
          dis.read(data.sites[0]);
          dis.read(data.sites[1]);
          dis.read(data.upgrades[0]);
          dis.read(data.upgrades[1]);
          dis.read(data.upgrades[2]);
          dis.read(data.field_245);
          data.field_247 = dis.readByte();
          data.field_248 = dis.readByte();
          data.objectiveSlot = dis.readByte();
          data.objectiveCounter = dis.readByte();
          data.field_203 = dis.readByte();
          dis.read(spawnCounts);
          // Markers -111..-122 come as (x, y) pairs, each group ended by 127
          int marker = -111;
          // Twelve groups, one per marker from -111 down to -122. Each group lists an x then a y
          // and ends with 127, so a saved x can never be 127.
          while (marker >= -122) {
            byte x;
            // A stored pair writes the marker into grid[y][x], so rows are indexed first.
            if ((x = dis.readByte()) == 127) marker--;
            else v6Reptile_savedStore(grid[dis.readByte()], x, (byte) marker);
          }
          // From here the grid grid is rebuilt from the loaded tables, since only markers
          // -111 to -122 are saved cell by cell.
          for (int m = 0; m < 30; m++) {
            if (workSites[0][m] != 0)
              v6Reptile_savedStore(grid[workSites[3][m]], workSites[2][m], workSites[0][m] <= 30 ? -123 : -126);
          }
          for (int m = 0; m < 50; m++) {
            if (world[9833 + m] >= 6)
              v6Reptile_savedStore(grid[world[9783 + m]], world[9733 + m], (byte) (-61 - m));
          }
          for (int m = 1; m <= 100; m++) {
            if (world[1919 + m] != 0) {
              v6Reptile_savedStore(world, 808 + m, 0);
              if (world[4646 + m] >= 0) continue;
              v6Reptile_savedStore(grid[world[101 + m]], world[0 + m], (byte) m);
              // A -128 is written into the neighbouring cell only when that cell is still 0, so it
              // never overwrites a marker placed earlier.
              if ((world[2929 + m] & 0xff) <= 7 && (world[1111 + m] & 0xf) < (tables[tableStart[15] + (world[606 + m] & 1) * 9 + world[1010 + m] - world[7777 + m]] + 1) / 2 && grid[world[101 + m] + tables[tableStart[1] + 8 + world[606 + m]]][world[0 + m] + tables[tableStart[1] + world[606 + m]]] == 0)
                v6Reptile_savedStore(grid[world[101 + m] + tables[tableStart[1] + 8 + world[606 + m]]], world[0 + m] + tables[tableStart[1] + world[606 + m]], -128);
            }
          }
          for (int m = 0; m < 22; m++) {
            v6Reptile_savedStore(world, 9689 + m, 0);
            if (world[HP_BASE + m] == 0) continue;
            v6Reptile_savedStore(grid[world[TILE_Y_BASE + m]], world[TILE_X_BASE + m], (byte) (WILDLIFE_FIRST + m));
            if (v9Release_wildlifeStep(world, tables, tableStart, grid, m) && (world[9557 + m] & 0xff) <= 7 && (world[9623 + m] & 0xf) < (tables[tableStart[15] + (world[9491 + m] & 1) * 9 + tables[tableStart[179] + world[9535 + m]]] + 1) / 2 && grid[world[TILE_Y_BASE + m] + tables[tableStart[1] + 8 + world[9491 + m]]][world[TILE_X_BASE + m] + tables[tableStart[1] + world[9491 + m]]] == 0)
              v6Reptile_savedStore(grid[world[TILE_Y_BASE + m] + tables[tableStart[1] + 8 + world[9491 + m]]], world[TILE_X_BASE + m] + tables[tableStart[1] + world[9491 + m]], -128);
          }
          for (int m = 1; m <= 60; m++) {
            if (world[8505 + m] != 0)
              for (int p = 0; p < tables[tableStart[138] + 130 + world[8749 + m]]; p++) {
                for (int q = 0; q < tables[tableStart[138] + 104 + world[8749 + m]]; q++)
                  v6Reptile_savedStore(grid[world[8444 + m] + p], world[8383 + m] + q, (byte) (-m));
              }
          }
          data.resetUnsaved();
          data.clearAnimalPaths();
          data.refresh();
          centerView();
          savedCameraX = cameraX;
          savedCameraY = cameraY;
        } else {
          promptsOn = dis.readInt();
          skirmishSaved = dis.readBoolean();
          maxChapter = dis.readByte();
          stageScreen = (byte) (4 + maxChapter);
          campaignChapter = dis.readByte();
          savedChapter = dis.readByte();
          campaignDifficulty = dis.readByte();
          tutorial = dis.readByte();
        }
        loaded = true;
      } catch (Exception e) {
      }
      dis.close();
      rms.closeRecordStore();
      // If any read fails, the store is deleted and this method runs again, which finds an empty
      // store and returns false. The caller still sees false from loaded.
      if (!loaded) {
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(storePrefix)).append(slot).toString());
        loadSlot(slot);
      }
    } catch (Exception e) {
      return false;
    }
    // These hooks run only after a successful load of a game slot, never for the settings slot 0.
    if (loaded && slot > 0) {
      Relics.init(stage, fullMapWidth, fullMapHeight, grid, terrain);
    }
    if (loaded && slot > 0) {
      V2Runtime.loaded(storePrefix, slot, stage, fullMapWidth, fullMapHeight, world, grid, terrain);
    }
    if (loaded && slot > 0) {
      V3Runtime.bind(stage, fullMapWidth, fullMapHeight, world, grid, terrain, sideStats, tables, tableStart, shortLists, fogBits, gameTick);
      V3Runtime.loaded(storePrefix, slot);
      V5Fix.loaded(storePrefix, slot, fogBits);
      ElephantMotion.reset(world, gameTick);
      ReptileMotion.reset(world, gameTick);
    }
    if (loaded && slot > 0) {
      // The offsets and cursors are adjusted to the map size first, and only then copied into
      // their paired fields so that both halves agree.
      cameraX = (byte) V4Screen.offset(cameraX, viewCols, mapWidth, 0);
      cameraY = (byte) V4Screen.offset(cameraY, viewRows, mapHeight, 2);
      cursorX = (byte) V4Screen.cursor(cursorX, viewCols);
      cursorY = (byte) V4Screen.cursor(cursorY, viewRows);
      savedCameraX = cameraX;
      savedCameraY = cameraY;
      savedCursorX = cursorX;
      savedCursorY = cursorY;
    }
    return loaded;
  }

  private boolean saveSlot(int slot) {
    boolean written = false;
    try {
      RecordStore rms = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(storePrefix)).append(slot).toString());
        rms = RecordStore.openRecordStore(new StringBuffer(String.valueOf(storePrefix)).append(slot).toString(), true);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        if (slot != 0) {
          // These values change only in memory here and are stored by the next save of slot 0.
          if (slot == 2) skirmishSaved = true;
          else if (slot == 1)
            savedChapter = tables[tableStart[248] + stage];
          dos.writeByte(stage);
          dos.writeByte(tutorial);
          dos.writeByte(skirmishDifficulty);
          dos.write(world);
          dos.write(rallyCell);
          dos.write(groups[0]);
          dos.write(groups[1]);
          dos.write(groups[2]);
          dos.write(groups[3]);
          for (int n = 0; n < 26; n++) {
            dos.writeShort(sideStats[0][n]);
            dos.writeShort(sideStats[1][n]);
          }
          dos.write(buildingDust[0]);
          dos.write(buildingDust[1]);
          dos.write(buildingDust[2]);
          for (int n = 0; n < 10; n++) {
            for (int m = 0; m < 12; m++) {
              dos.writeByte(hutJobs[0][n][m]);
              dos.writeByte(hutJobs[1][n][m]);
            }
          }
          dos.write(workSites[0]);
          dos.write(workSites[1]);
          dos.write(workSites[2]);
          dos.write(workSites[3]);
          for (int n = 0; n < 5; n++) {
            dos.write(buildingOrders[0][n]);
            dos.write(buildingOrders[1][n]);
            dos.write(spotMarks[0][n]);
            dos.write(spotMarks[1][n]);
          }
          dos.writeByte(iconMode);
          // Only the current half of each pair is written; loadSlot copies it into both.
          dos.writeByte(cursorX);
          dos.writeByte(cursorY);
          dos.writeByte(cameraX);
          dos.writeByte(cameraY);
          dos.writeByte(mood);
          dos.writeByte(sequence);
          dos.writeInt(gameTick);
          dos.writeBoolean(rallyPointOn);
          dos.writeBoolean(callToArmsOn);
          for (int n = 0; n < 3; n++) {
            for (int m = 0; m < 96; m++) {
              dos.writeInt(fogBits[0][n][m]);
            }
          }
          dos.write(data.field_102[0]);
          dos.write(data.field_102[1]);
          dos.write(data.field_102[2]);
          dos.write(data.field_102[3]);
          dos.write(data.field_102[4]);
          dos.write(data.field_102[5]);
          dos.writeByte(data.objective);
          dos.writeByte(data.field_240);
          dos.writeByte(data.field_251);
          dos.writeByte(data.field_241);
          dos.writeInt(data.nextWave);
          dos.write(data.sites[0]);
          dos.write(data.sites[1]);
          dos.write(data.upgrades[0]);
          dos.write(data.upgrades[1]);
          dos.write(data.upgrades[2]);
          dos.write(data.field_245);
          dos.writeByte(data.field_247);
          dos.writeByte(data.field_248);
          dos.writeByte(data.objectiveSlot);
          dos.writeByte(data.objectiveCounter);
          dos.writeByte(data.field_203);
          dos.write(spawnCounts);
          // Markers -111..-122 go out as (x, y) pairs, each group ended by 127
          for (int n = -111; n >= -122; n--) {
            for (int m = 0; m < mapWidth; m++) {
              for (int p = 0; p < mapHeight; p++) {
                if (grid[p][m] == n) {
                  dos.writeByte(m);
                  dos.writeByte(p);
                }
              }
            }
            dos.writeByte(127);
          }
        } else {
          dos.writeInt(promptsOn);
          dos.writeBoolean(skirmishSaved);
          dos.writeByte(maxChapter);
          dos.writeByte(campaignChapter);
          dos.writeByte(savedChapter);
          dos.writeByte(campaignDifficulty);
          dos.writeByte(tutorial);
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
    if (written && slot > 0) saved &= V2Runtime.save(storePrefix, slot);
    if (saved && slot > 0) saved &= V5Fix.save(V3Runtime.save(storePrefix, slot), storePrefix, slot, fogBits);
    return saved;
  }

  /**
   * Masking before the modulo keeps the result non-negative when mask clears the sign bit. For
   * example, mask 255 and bound 2 give 0 or 1. A bound of 0 throws ArithmeticException.
   */
  final int roll(int mask, int bound) {
    return (simRandom.nextInt() & mask) % bound;
  }

  private static long clockMs() {
    return System.currentTimeMillis();
  }

  public final void hideNotify() {
    pauseGame();
  }

  public final void showNotify() {
    resumeGame();
  }

  /**
   * musicStopped makes sure the music is stopped only once per hide, however many times this is
   * called.
   */
  public final void pauseGame() {
    RewardCycles.suspend();
    hidden = true;
    hidePending = true;
    if (loopStarted && !musicStopped) stopMusic();
    musicStopped = true;
  }

  public final void resumeGame() {
    RewardCycles.resume();
    hidden = false;
  }

  private void startMusic() {
    data.updateMood();
    track = moodTracks[mood * 2 + uiRand(255, 2)];
    // A new player is made when none exists, when state reports 100 or less, or when the
    // chosen track differs from the last one.
    if (music == null || music.state() <= 100 || track != lastTrack) {
      lastTrack = track;
      stopMusic();
      new StringBuffer().append("/s").append(track).toString();
      music = new MusicPlayer("audio/midi");
    }
    music.applySetting(musicSetting);
  }

  private void stopMusic() {
    if (music != null) {
      music.stop();
      music.close();
      music = null;
    }
  }

  private void waitWhileHidden() {
    // After a hide, the state switches to 27 once. The previous two states are shifted into
    // returnScreen and returnScreen2, and the paired view fields are synced.
    if (hidePending) {
      if (screen != 27 && pauseAllowed) {
        redrawPause = true;
        screenState = 0;
        returnScreen2 = returnScreen;
        returnScreen = screen;
        screen = 27;
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
      }
      // Loops until showNotify clears hidden.
      while (hidden) {
        startHold = false;
        Thread.yield();
        tribes.sleep(10);
      }
    }
    hidePending = false;
    musicStopped = false;
    if (screen != 27) {
      // Music is restarted only when musicSetting is 2 and no player is active or the player does not
      // report 400.
      if (musicSetting == 2 && (music == null || (music != null && music.state() != 400))) startMusic();
    }
    tribes.sleep(10);
  }

  /**
   * Keys are collected in a six-slot buffer. Pressing the first key of cheatCode always restarts
   * the buffer. The first five keys must match cheatCode, and the sixth selects the action.
   */
  private void enterCheatKey(int key) {
    if (key == cheatCode[0]) {
      for (int n = 0; n < 6; n++) cheatKeys[n] = 0;
      cheatKeys[0] = cheatCode[0];
      return;
    }
    if (cheatKeys[0] == cheatCode[0]) {
      for (int n = 0; n < 6; n++) {
        // A zero entry marks a free slot. Once all six slots are full, later keys are ignored
        // until the first key is pressed again.
        if (cheatKeys[n] == 0) {
          cheatKeys[n] = key;
          break;
        }
      }
      cheatMatched = true;
      for (int n = 0; n < 5; n++) {
        if (cheatKeys[n] != cheatCode[n]) {
          cheatMatched = false;
          break;
        }
      }
      if (cheatMatched && cheatKeys[5] != 0) {
        switch (cheatKeys[5]) {
          case 110:
            endTicks = 1;
            if (stage == 0) stage++;
            break;
          case 114:
            unlockAll = true;
            break;
          case 118:
            // The casts wrap to negative numbers if a value passes 32767.
            sideStats[0][0] = (short) (sideStats[0][0] + 100);
            sideStats[0][1] = (short) (sideStats[0][1] + 100);
            sideStats[0][2] = (short) (sideStats[0][2] + 100);
            sideStats[0][3] = (short) (sideStats[0][3] + 100);
            sideStats[0][4] = (short) (sideStats[0][4] + 100);
            sideStats[0][5] = (short) (sideStats[0][5] + 3);
            sideStats[0][8] = (short) (sideStats[0][8] + 3);
            sideStats[0][10] = (short) (sideStats[0][10] + 3);
            break;
          case 121:
            field_591 = true;
            break;
        }
        // Clearing the first slot means the whole sequence must be entered again.
        cheatKeys[0] = 0;
      }
    }
  }

  public int v2BaseStage() {
    // Stages 12 and up are shifted down by 5, for example 12 gives 7, while 11 stays 11.
    return stage >= 12 ? stage - 5 : stage;
  }

  public int v2SpawnBase() {
    return stage >= 12 ? 300 : 250;
  }

  public int v2Scope() {
    return tableStart[219] + stage * 4;
  }

  final void spawnAnimal(int kind, int x, int y, int civ) {
    // Nothing is spawned unless v4Herd_naturalFree allows it.
    if (v4Herd_naturalFree(world, stage)) {
      if (stage >= 12 && kind == 1) {
        // Packed result: low byte is x, the rest is y
        int tile = v4Herd_relocateTiger(world, grid, fullMapWidth, fullMapHeight, x, y);
        x = 255 & tile;
        y = tile >> 8;
      }
      placeAnimal(kind, x, y, civ);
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
        int x = world[TILE_X_BASE + slot] & 255, y = world[TILE_Y_BASE + slot] & 255;
        // The tile is cleared only if it still carries this slot's id, so another occupant is not
        // wiped.
        if (grid[y][x] == WILDLIFE_FIRST + slot) grid[y][x] = 0;
        world[HP_BASE + slot] = 0;
        world[COOLDOWN_BASE + slot] = 0;
        world[STRIKE_TIMER_BASE + slot] = 0;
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
            world[ROAM_X_BASE + slot] = (byte) x;
            world[9425 + slot] = (byte) y;
            return;
        }
        // After 120 failed tries the target falls back to the home tile.
        world[ROAM_X_BASE + slot] = (byte) hx;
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
        for (short o = TILE_X_BASE; o <= STRIKE_TIMER_BASE; o += 22) world[o + h] = 0;
        world[SPECIES_BASE + h] = ELEPHANT;
        world[KIND_BASE + h] = 1;
        world[STEP_BASE + h] = 11;
        world[HP_BASE + h] = v4Herd_HP;
        world[HOME_X_BASE + h] = (byte) sx;
        world[TILE_X_BASE + h] = (byte) sx;
        world[HOME_Y_BASE + h] = (byte) sy;
        world[TILE_Y_BASE + h] = (byte) sy;
        world[ROAM_X_BASE + h] = (byte) sx;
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
                    if (world[HP_BASE + h] > 0 && world[KIND_BASE + h] == 1
                            && world[SPECIES_BASE + h] != ELEPHANT) trooper = Math.min(trooper,
                            Math.abs((world[TILE_X_BASE + h] & 255) - x)
                                    + Math.abs((world[TILE_Y_BASE + h] & 255) - y));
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
            for (short o = TILE_X_BASE; o <= STRIKE_TIMER_BASE; o += 22) world[o + h] = 0;
            world[SPECIES_BASE + h] = ELEPHANT;
            world[KIND_BASE + h] = 1;
            world[STEP_BASE + h] = 11;
            world[HP_BASE + h] = v4Herd_HP;
            world[HOME_X_BASE + h] = (byte) px[made];
            world[TILE_X_BASE + h] = (byte) px[made];
            world[HOME_Y_BASE + h] = (byte) py[made];
            world[TILE_Y_BASE + h] = (byte) py[made];
            world[ROAM_X_BASE + h] = (byte) px[made];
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
        boolean left = world[FACING_BASE + slot] == 4;
        boolean attack = world[STRIKE_TIMER_BASE + slot] > 0;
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
                DataInputStream in = new DataInputStream(Class.forName("GameCanvas")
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
		int x=data[TILE_X_BASE+animal]&255, y=data[TILE_Y_BASE+animal]&255, homeX=data[HOME_X_BASE+animal]&255, homeY=data[HOME_Y_BASE+animal]&255, state=data[9689+animal], target=0, score=1000;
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
				data[FACING_BASE+animal]=(byte)(tx<x?4:0);
				// The cooldown is clamped to 8..120, with 4 added for type 125. Timer 10 selects
				// the striking frame in the draw.
				if(data[COOLDOWN_BASE+animal]==0){data[COOLDOWN_BASE+animal]=(byte)Math.max(8,Math.min(120,attack+(data[SPECIES_BASE+animal]==PYTHON?4:0)));data[STRIKE_TIMER_BASE+animal]=10;return tx|(ty<<8)|(animal<<16);}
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
			int nextX=data[ROAM_X_BASE+animal]&255, nextY=data[9425+animal]&255;
			if((x==nextX&&y==nextY)||!v6Reptile_permitted(data,terrain,animal,nextX,nextY))
			{
				// Pick a new roaming point around the lair, falling back to the lair itself.
				int seed=tick/32+animal*17;
				// Offsets run from -2 to +2. For example, seed 13 gives +1 and 0.
				nextX=homeX+(seed%5)-2;
				nextY=homeY+((seed/5)%5)-2;
				// A roaming point keeps 2 cells from the border and must be empty and permitted.
				if(nextX<2||nextY<2||nextX>=width-2||nextY>=height-2||grid[nextY][nextX]!=0||!v6Reptile_permitted(data,terrain,animal,nextX,nextY)){nextX=homeX;nextY=homeY;}
				data[ROAM_X_BASE+animal]=(byte)nextX;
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
		int frame=data[STRIKE_TIMER_BASE+animal]>0?2:data[WALK_TIMER_BASE+animal]>0?1:0, row=data[SPECIES_BASE+animal]==PYTHON?0:32;
		ReptileMotion.draw(g,v6Reptile_sheet,frame*48,row,48,32,data[FACING_BASE+animal]==4?2:0,x-24,y-26,20,data,tick,animal);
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
			v7Blood_events[2][event]=data[TILE_X_BASE+slot]&255;
			v7Blood_events[3][event]=data[TILE_Y_BASE+slot]&255;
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
		int startX=data[TILE_X_BASE+elephant]&255, startY=data[TILE_Y_BASE+elephant]&255, cells=width*height;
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
		data[TILE_X_BASE+elephant]=(byte)nextX; data[TILE_Y_BASE+elephant]=(byte)nextY;
		// Facing changes only on horizontal steps.
		if(nextX!=startX) data[FACING_BASE+elephant]=(byte)(nextX<startX?4:0);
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
			if(data[STRIKE_TIMER_BASE+h]>0) data[STRIKE_TIMER_BASE+h]--;
		}
		// Every elephant's timers tick down each tick, but only one elephant acts, in turn by
		// tick%7.
		int elephant=v4Herd_FIRST+(tick%7);
		if(data[HP_BASE+elephant]<=0) return -1;
		int x=data[TILE_X_BASE+elephant]&255, y=data[TILE_Y_BASE+elephant]&255, state=data[9689+elephant];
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
					data[STRIKE_TIMER_BASE+elephant]=7;
					data[FACING_BASE+elephant]=(byte)(targetX<x?4:0);
					return targetX|(targetY<<8)|(elephant<<16);
				}
				v10Wild_elephantMove(data,grid,width,height,elephant,targetX,targetY,target,terrain);
				return -1;
			}
			if(state==0)
			{
				int roamX=data[ROAM_X_BASE+elephant]&255, roamY=data[9425+elephant]&255;
				if(Math.abs(roamX-x)+Math.abs(roamY-y)<=1) v4Herd_chooseRoam(data,grid,terrain,width,height,elephant);
				v10Wild_elephantMove(data,grid,width,height,elephant,data[ROAM_X_BASE+elephant]&255,data[9425+elephant]&255,0,terrain);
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
		data[STRIKE_TIMER_BASE+elephant]=7;
		data[FACING_BASE+elephant]=(byte)((target&255)<x?4:0);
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
		int face=data[FACING_BASE+slot], base=tableStart[1];
		int firstIndex=base+face, secondIndex=base+8+face;
		if(firstIndex<0||secondIndex<0||secondIndex>=tables.length) return false;
		int nextX=(data[TILE_X_BASE+slot]&255)+tables[firstIndex], nextY=(data[TILE_Y_BASE+slot]&255)+tables[secondIndex];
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
			data[ROAM_X_BASE+reptile]=data[TILE_X_BASE+reptile];
			data[9425+reptile]=data[TILE_Y_BASE+reptile];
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
		for (short t = TILE_X_BASE; t <= STRIKE_TIMER_BASE; t += 22)
			world[t + a] = 0;
		world[SPECIES_BASE + a] = (byte) kind;
		world[KIND_BASE + a] = 1;
		world[STEP_BASE + a] = 11;
		world[HP_BASE + a] = (byte) (kind == ELEPHANT ? v4Herd_HP : kind == PYTHON ? 40 : 70);
		world[HOME_X_BASE + a] = (byte) x;
		world[ROAM_X_BASE + a] = (byte) x;
		world[TILE_X_BASE + a] = (byte) x;
		world[HOME_Y_BASE + a] = (byte) y;
		world[ROAM_X_BASE + a + 22] = (byte) y;
		world[TILE_Y_BASE + a] = (byte) y;
		occupancy[y][x] = (byte) (WILDLIFE_FIRST + a);
	}

	public static void v8Wild_init(byte[] world, byte[][] occupancy, byte[][] tiles, int width, int height) {
		int stage = v8Wild_stage(width, height);
		if (!v8Wild_active(stage))
			return;
		// A layout already marked with an elephant in slot 4 is kept.
		if (world[SPECIES_BASE + v4Herd_META] == ELEPHANT)
			return;
		for (short t = TILE_X_BASE; t <= STRIKE_TIMER_BASE; t += 22)
			world[t + v4Herd_META] = 0;
		world[SPECIES_BASE + v4Herd_META] = ELEPHANT;
		int seed = Lockstep.timeSeed() ^ ((world[2929] & 255) << 8) ^ (world[3030] & 255);
		// The seed and the raid threshold are written only after the slot-4 clear, because 9385,
		// 9407 and 9429 sit in slot 4's column of the 22-wide tables (9359 + 22·k + 4), and that
		// clear would wipe them.
		world[v4Herd_SEEDLO] = (byte) seed;
		world[v4Herd_SEEDHI] = (byte) (seed >> 8);
		world[RAID_THRESHOLD] = (byte) (2 + v8Wild_rand(world, 2));
		for (int i = v4Herd_FIRST - v8Wild_reptiles(stage); i <= v4Herd_LAST; i++)
			for (short t = TILE_X_BASE; t <= STRIKE_TIMER_BASE; t += 22)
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
				int ox = world[TILE_X_BASE + i] & 255;
				int oy = world[TILE_Y_BASE + i] & 255;
				// Undoes the last attempt, clearing a grid cell only if it still holds this slot's
				// id.
				if (ox < width && oy < height && occupancy[oy][ox] == WILDLIFE_FIRST + i)
					occupancy[oy][ox] = 0;
				for (short t = TILE_X_BASE; t <= STRIKE_TIMER_BASE; t += 22)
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
								if (species != PYTHON && species != CROCODILE && species != ELEPHANT && world[KIND_BASE + other] != 1)
									continue;
								// Radius 12 between crocodiles, 18 between elephants, 9 otherwise.
								// Pass 1 gives 9, 15 and 6; pass 2 gives 12 for elephant pairs and
								// 6 for the rest.
								int radius = kind == CROCODILE && species == CROCODILE ? 12 : kind == ELEPHANT && species == ELEPHANT ? 18 : 9;
								if (relax == 1)
									radius = Math.max(6, radius - 3);
								if (relax == 2)
									radius = kind == ELEPHANT && species == ELEPHANT ? 12 : 6;
								if (v8Wild_distance(x, y, world[TILE_X_BASE + other] & 255, world[TILE_Y_BASE + other] & 255) < radius) {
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
		if (world.length <= STRIKE_TIMER_BASE || i < 9698 || i > 9710 || !v6Reptile_custom(world, i - 9689))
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
		int x = world[TILE_X_BASE + a] & 255;
		int y = world[TILE_Y_BASE + a] & 255;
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
		world[TILE_X_BASE + a] = (byte) nx;
		world[TILE_Y_BASE + a] = (byte) ny;
		// Leftward moves set status 4 and rightward moves set 0. Vertical moves leave the status
		// unchanged.
		if (nx != x)
			world[FACING_BASE + a] = (byte) (nx < x ? 4 : 0);
		world[WALK_TIMER_BASE + a] = 10;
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
				if (world[STRIKE_TIMER_BASE + i] > 0)
					world[STRIKE_TIMER_BASE + i]--;
				if (world[WALK_TIMER_BASE + i] > 0)
					world[WALK_TIMER_BASE + i]--;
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
