import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs the game loop on its own thread: setup, then one input, tick, draw and
 * sleep pass per frame until looping is cleared.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static int softKeyLeft = -6;

    static int softKeyRight = -7;

    boolean running;

    tribes midlet;
    GameData data;
    GameUi ui;

    boolean looping;

    int observedKey;

    int inGameTicks;

    int frameCounter;

    int cycleCounter;

    int totalTicks;

    int pendingDelay;

    int idleDelayMs;

    int targetFps;

    int frameSkip;

    boolean fastMode;

    static byte lastMenu = 0;

    String nameText;

    boolean ready;

    byte modeA;
    byte modeB;
    byte modeC;

    int langIndex;

    final String[] languages;

    byte[] scriptBytes;
    short[] scriptIdx;
    short[] scriptIdxB;
    short[] scriptIdxC;

    byte phase;

    static byte shadeA;
    static byte shadeB;

    byte[] mapData;

    Planner planner;

    byte turnMode;

    int turnCounter;

    boolean canAttack;

    boolean canMove;

    boolean canBuild;

    boolean canGather;

    boolean canRetreat;

    boolean canScout;

    boolean needsReset;

    byte pendingAction;

    static boolean gateOpen;

    static boolean gateClosed;

    byte sumTicks;

    int waitTicks;

    int startPhase;

    int globalTick;

    boolean startHold;

    boolean skipAi;

    boolean restartPending;

    byte stepA;
    byte stepB;

    boolean flushPending;

    int countA;

    int countB;

    int countC;

    int countD;

    int countE;

    boolean hasTarget;

    int targetX;

    int targetY;

    int cursorX;

    int cursorY;

    int cursorIdx;

    byte side;

    byte unitA;
    byte unitB;

    boolean dirty;

    byte sideA;

    byte stage;
    byte stageNext;

    byte lastSel;
    byte lastSelB;

    byte rotation;

    byte screenState;

    short offX;

    short offY;

    int seed;

    int[][] scores;

    byte subState;

    byte tileX;
    byte tileY;

    byte savedTileX;

    byte tileW;

    byte savedB;

    byte tileE;

    byte tileF;

    int timerA;

    int timerB;

    int timerC;

    int timerD;

    boolean pauseA;

    boolean pauseB;

    byte warmup;

    int mouseX;

    int mouseY;

    int mouseHold;

    byte pickA;

    byte pickB;

    byte[][] tileGrid;

    boolean moveLock;

    boolean buildLock;

    int spawnCount;

    byte spawnSide;

    int bankA;

    int bankB;

    int bankC;

    int bankD;

    byte tileH;

    byte savedC;

    byte tileD;

    byte savedD;

    int goldA;

    int goldB;

    int woodA;

    int woodB;

    int foodA;

    int foodB;

    int foodC;

    int[] gridA;

    int[] gridB;

    int[] gridC;

    int[] gridD;

    byte[] bufA;

    byte[] bufB;

    static final Image[] tileImages = new Image[4];

    static final Graphics[] tileGraphics = new Graphics[4];

    static byte quality = 0;

    byte zoom;

    short viewW;

    short viewH;

    short viewMaxX;

    short viewMaxY;

    byte mapW;

    byte mapH;

    byte[][] terrain;

    byte[][] relicGrid;

    int[][][] fogBuffer;

    boolean[][] visited;

    short[][] unitStats;

    byte[] costs;

    byte[][] queues;

    boolean useQueue;

    int[] colors;

    byte[] trade;

    byte[] limitA;

    byte[] limitB;

    byte[] limitC;

    byte[][] hordes;

    byte[][][] garrisons;

    byte[][] farms;

    byte[][][] lanes;

    byte[][][] fronts;

    int sides;

    int levelIndex;

    byte[][] occupancy;

    byte[][] heightMap;

    byte[][] ownerMap;

    Image[][] sprites;

    short[][] costTable;

    byte[][] terrainAux;

    int viewOffX;

    int viewOffY;

    int[][] palette;

    int selectedMode;

    byte menuState;

    byte nextMenuState;

    byte prevMenuState;

    int returnDelay;

    int counterA;

    int counterB;

    byte lastAction;

    byte homeState;

    byte maxDepth;

    boolean started;

    byte lastDepth;

    int timeoutMs;

    boolean halted;

    boolean viewChanged;

    boolean redrawA;

    boolean redrawB;

    int statA;

    int statB;

    int statC;

    int statD;

    int statE;

    int statF;

    int statG;

    int statH;

    boolean netFlag;

    byte netMode;

    int selectedUnit;

    int posA;

    int posB;

    int posC;

    int posD;

    int posE;

    int posF;

    byte posG;

    int valA;

    int valB;

    int valC;

    int valD;

    int valE;

    int valF;

    int valG;

    int valH;

    byte flagsA;
    byte flagsB;
    byte flagsC;
    byte flagsD;

    int extraA;

    boolean skipFrame;

    byte extraB;

    boolean[] keysDown;

    boolean[] keysHeld;

    boolean[] menuOpen;

    boolean[] menuLatched;

    boolean resetting;

    byte[] tokens;

    byte[] unitTypes;

    short[] unitCounts;

    int idxA;
    int idxB;
    int idxC;
    int idxD;
    int idxE;
    int idxF;
    int idxG;
    int idxH;
    byte idxI;

    boolean paused;

    static byte menuPos;

    int[] colorTable;

    byte[] typeFlags;
    byte[] typeLevels;

    byte[] typeRanges;
    byte[] typeWeights;

    static byte centerX = 40;

    static byte centerY = 47;

    int camA;
    int camB;
    int camC;
    int camD;

    boolean menuDirty;

    boolean menuActive;

    int cntE;

    int cntF;

    int cntG;

    byte chiefState;

    int chiefTimer;

    byte sel1;
    byte sel2;
    byte sel3;
    byte sel4;
    byte sel5;
    int acc;

    byte[] logBuf;

    int logPos;
    byte logKind;
    boolean logA;
    boolean logB;
    byte logC;
    boolean ctlA;
    boolean ctlB;
    boolean ctlC;
    boolean ctlD;

    byte capacity;

    byte[] slots;

    boolean needSync;

    boolean syncA;

    boolean syncB;

    byte depth;

    byte levels;

    static int lastTickA;

    static int lastTickB;

    int distA;

    int distB;

    int distC;

    int distD;

    byte modeD;
    byte modeE;
    byte modeF;

    boolean hasCache;

    byte[] cacheA;

    byte[] cacheB;

    boolean gateA;
    boolean gateB;
    boolean gateC;

    byte gateMax;

    byte[] triple;

    int tokA;
    int tokB;

    byte tokC;

    byte[] stash;

    byte[][] stashes;

    int[] stashIdx;

    byte orderMode;

    int[] orders;

    byte[] orderBuf;

    int spinA;
    int spinB;
    int spinC;
    int spinD;
    String tag;
    boolean muted;
    boolean vibrate;

    Random rand;

    boolean waitA;

    boolean waitB;

    boolean waitC;

    boolean waitD;
    boolean waitE;
    boolean waitF;

    static short[] tableA;
    static short[] tableB;
    static byte[] tableC;

    int[] scoreBuf;

    int[] codes;

    boolean quitA;

    boolean quitB;

    boolean quitC;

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

    public GameCanvas(final tribes midlet) {
        this.running = true;
        this.targetFps = 120;
        this.frameSkip = 1;
        this.langIndex = 1;
        this.languages = new String[] { "en", "fr", "it", "de", "es" };
        this.targetX = -1;
        this.targetY = -1;
        this.lastSel = -1;
        this.lastSelB = -1;
        this.screenState = 2;
        this.pauseA = false;
        this.pauseB = false;
        this.moveLock = false;
        this.buildLock = false;
        this.zoom = 1;
        this.viewW = 96;
        this.viewH = 96;
        this.viewMaxX = 96;
        this.viewMaxY = 96;
        this.limitA = new byte[11];
        this.limitB = new byte[11];
        this.limitC = new byte[11];
        this.sides = 5;
        this.maxDepth = 4;
        this.timeoutMs = 1000;
        this.selectedUnit = -1;
        this.keysDown = new boolean[20];
        this.keysHeld = new boolean[20];
        this.menuOpen = new boolean[9];
        this.menuLatched = new boolean[9];
        this.tokens = new byte[8];
        this.colorTable = new int[] { 0, 5251341, 16704820, 16033043, 12010496 };
        this.typeFlags = new byte[] { 0, 1, 1, 1, 1 };
        this.typeLevels = new byte[] { 0, 1, 1, 2, 3 };
        this.typeRanges = new byte[] { 100, 98, 0, 0, 0 };
        this.typeWeights = new byte[] { 5, 3, 1, 1, 1 };
        this.logBuf = new byte[40];
        this.capacity = 2;
        this.slots = new byte[2];
        this.levels = 3;
        this.gateMax = 2;
        this.stash = new byte[10];
        this.stashes = new byte[3][10];
        this.stashIdx = new int[10];
        this.tag = "t";
        // Both generators use fixed seeds, so their sequences repeat from run to run. Drawing UI
        // values from uiRandom never advances rand's sequence.
        this.rand = new Random(1L);
        this.waitA = false;
        this.waitB = false;
        this.waitC = false;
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
        centerX = (byte) V4Screen.pick(40, 30);
        centerY = (byte) V4Screen.pick(47, 60);
    }
    
    public final void start() {
        // run() executes on this new thread, not the caller's, so start() returns at once.
        new Thread(this).start();
    }
    
    public final void stopGame() {
        // Clearing looping ends run's loop after the current tick. Clearing halted releases the
        // yield loop in run if it is waiting there.
        this.looping = false;
        this.halted = false;
        this.shutdown();
        this.midlet.notifyDestroyed();
    }
    
    private void initGame() {
        // data must exist before allocateArrays, which fills its fields. run calls initGame first
        // for that reason.
        this.data = new GameData();
        System.gc();
        Thread.yield();
        new StartMenu(this);
        netPatchMenu();
        GameCanvas.menuPos = 98;
        this.setMenuMode(0);
        this.midlet.ui.setCurrent(this);
        this.started = true;
    }
    
    /**
     * Frees memory and yields between allocation batches. occupancy and visited are sized from
     * mapW and mapH as they stand now: with both at zero, occupancy is 3 by 1 and visited is 3 by
     * 0.
     */
    private void allocateArrays() {
        System.gc();
        Thread.yield();
        this.occupancy = new byte[this.mapH + 3][this.mapW + 1];
        this.heightMap = new byte[13][101];
        this.ownerMap = new byte[13][101];
        int[][][] unusedFog = new int[2][3][96];
        this.fogBuffer = new int[2][4][112];
        this.visited = new boolean[this.mapH + 3][this.mapW];
        System.gc();
        Thread.yield();
        this.tileGrid = new byte[5][50];
        this.unitStats = new short[2][26];
        this.queues = new byte[7][10];
        this.colors = new int[] { 14680064, 14999808, 55808, 55808 };
        this.trade = new byte[12];
        this.hordes = new byte[3][30];
        this.garrisons = new byte[2][10][12];
        this.farms = new byte[4][30];
        this.lanes = new byte[2][5][30];
        this.fronts = new byte[2][5][5];
        System.gc();
        Thread.yield();
        this.palette = new int[][] { { 7250486, 11637795, 2652080, 2454300, 3881776, 4605510, 16766976, 14352640, 10966528, 16750080, 7406848, -1 }, { 5276696, 8810262, 678290, 480512, 1907986, 2631720, 16766976, -1, -1, 16750080, 5439488, -1 } };
        this.unitTypes = new byte[107];
        this.unitCounts = new short[107];
        this.cacheA = new byte[50];
        this.cacheB = new byte[100];
        System.gc();
        Thread.yield();
        this.data.terrainLayers = new byte[2][101][65];
        this.data.minimap = new byte[2][22][5];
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
        this.data.cursorI = new byte[6][10];
        this.data.cursorJ = new boolean[3];
        this.data.cursorK = new byte[2][50];
        this.data.cursorL = new short[6];
        this.data.cursorM = new byte[8];
        this.data.cursorN = new byte[4][8];
        this.data.cursorO = new byte[2][10];
        this.data.cursorP = new byte[3][20];
        this.data.cursorQ = new byte[50];
        this.data.cursorR = new byte[4];
        this.scoreBuf = new int[6];
        this.codes = new int[] { 98, 118, 121, 110, 114 };
        this.triple = new byte[3];
    }
    
    /**
     * Setup order matters: initGame creates data, allocateArrays fills it, and data.init runs
     * last. Any exception thrown in setup or in the loop ends this thread here.
     */
    public final void run() {
        try {
            this.initGame();
            this.allocateArrays();
            this.data.init(this);
            if (!this.loadLevel(0)) {
                this.loadLevel(1);
                this.loadLevel(2);
            }
            this.menuState = 14;
            this.screenState = 0;
            this.menuDirty = true;
            this.nextMenuState = this.homeState;
            this.targetX = 59;
            this.observedKey = -1;
            this.unitTypes[55] = -1;
            this.scores[0][3] = -1000;
            this.waitC = true;
            this.looping = true;
            this.resetTurn();
            while (this.looping) {
                final long frameStart = clockMs();
                // Input is drained before the tick, so keys pressed during the last frame take
                // effect this frame.
                this.processInput();
                this.drainKeys();
                this.drainPointer();
                this.onTick();
                // onTick may clear looping, for example through stopGame. In that case the thread
                // returns without drawing.
                if (!this.looping) {
                    return;
                }
                if (TouchInput.smooth && !Lockstep.active && this.screenState == 1
                        && (TouchInput.extraCol(this) || TouchInput.extraRow(this))) {
                    onlineDrawList();
                }

                pumpNetwork();

                if (Lockstep.active && this.screenState == 1) {
                    onlineDrawList();
                }

                pumpFrame();
                // While halted the thread spins on yield, drawing nothing, unless waitB is set.
                while (this.halted && !this.waitB) {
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
    private void onTick() {
        Lockstep.dbgFrames++;

        V5Fix.observe(this.observedKey, this.stash);

        if (Lockstep.active && this.screenState == 1
                && this.menuState == 28 && !Lockstep.ingame) {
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
            this.viewChanged = true;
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
                && this.menuState == this.homeState) {
            NetScreen.quitMatch();
        }

        if (!Lockstep.active) {
            RewardCycles.pulse(this.screenState, this.menuState, this.observedKey, this.fogBuffer);
        }

        if (!V2Runtime.blocking(this.stage, this.screenState, this.menuState)) {
            if (!Lockstep.active) {
                Relics.settle(this.relicGrid);
            }
            // targetFps doubles as the normal per-frame delay in ms. With targetFps 120, fast mode
            // gives 120/50 = 2 by integer division and normal mode gives 1. With fast mode off,
            // targetFps must stay nonzero, or the division throws and ends the thread.
            this.idleDelayMs = this.fastMode ? 50 : this.targetFps;
            this.frameSkip = this.targetFps / this.idleDelayMs;
            ++this.frameCounter;
            // frameCounter cycles 0 to 7. skipFrame and flushPending are cleared on counts 6 and 7
            // of each cycle.
            if (this.frameCounter >= 6) {
                this.skipFrame = false;
                this.flushPending = false;
            }
            if (this.frameCounter >= 8) {
                this.frameCounter = 0;
            }
            Thread.yield();
            if (this.screenState == 0) {
                this.tickMenu();
                this.skipAi = false;
            }
            else if (this.screenState == 1) {
                if (this.pendingAction == 0) {
                    // The request is consumed before it is checked. If subState is 3 or keys 6, 7
                    // or 8 are down, it is dropped rather than retried.
                    this.pendingAction = -1;
                    if (this.subState != 3 && !this.keysDown[6] && !this.keysDown[8] && !this.keysDown[7]) {
                        if (this.keysDown[0]) {
                            // If neither key 0 nor key 4 is down, side keeps its previous value.
                            this.side = 0;
                        }
                        else if (this.keysDown[4]) {
                            this.side = 1;
                            if (this.scriptBytes[this.scriptIdx[296] + this.data.scriptSlot] == 3) {
                                // Only when the script byte is 3 is countdown set to 120 minus the
                                // second script byte. For example, 30 gives 90.
                                this.data.countdown = (byte)(120 - this.scriptBytes[this.scriptIdx[298] + this.data.scriptSlot]);
                            }
                        }
                        this.screenState = 0;
                        this.setSelectedMode(this.scriptBytes[this.scriptIdx[305] + this.scriptBytes[this.scriptIdx[306] + this.side] + 0]);
                        this.menuState = 25;
                        this.nextMenuState = 28;
                        this.returnDelay = 0;
                        this.menuDirty = true;
                        // Tile values are saved before the switch into menu states 25 and then 28.
                        this.savedTileX = this.tileY;
                        this.savedB = this.tileW;
                        this.savedC = this.tileH;
                        this.savedD = this.tileD;
                    }
                }
                else if (this.subState == 2 || this.subState == 4) {
                    this.tickWait();
                    this.skipAi = false;
                }
                else {
                    this.tickAi();
                    this.skipAi = false;
                    this.stepTurn();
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
                        this.sendCommand((byte)100, (byte)0, (byte)0, (byte)0);
                    }
                    // resetTurn sets warmup to 4, and one tick raises it to 5. From then on,
                    // waitTicks is cleared every in-game tick.
                    if (this.warmup <= 4) {
                        ++this.warmup;
                    }
                    else if (this.warmup >= 0) {
                        this.waitTicks = 0;
                    }
                    ++this.sumTicks;
                    this.runSimTick();
                    if (this.needSync && this.subState != 4 && this.subState != 3) {
                        this.syncTurn();
                    }
                    // Cleared even when the sync was skipped for subState 3 or 4, so such a
                    // request is dropped, not deferred.
                    this.needSync = false;
                }
            }
            // During an active online match the simulation keeps advancing while a menu is shown.
            if (this.screenState == 0 && Lockstep.active && Lockstep.ingame) {
                this.runSimTick();
            }
            ++this.totalTicks;
            ++this.cycleCounter;
            // cycleCounter wraps to 0 after 120 ticks.
            if (this.cycleCounter >= 120) {
                this.cycleCounter = 0;
            }
            // startHold stays set for the first three ticks. The fourth resets the turn and
            // releases it. After that startPhase stays at 4.
            if (this.startPhase < 3) {
                ++this.startPhase;
                this.startHold = true;
            }
            else if (this.startPhase == 3) {
                ++this.startPhase;
                this.resetTurn();
                this.startHold = false;
            }
            if (this.needsReset) {
                this.needsReset = false;
                this.countC = 0;
                this.setSelectedMode(-1);
                this.needSync = false;
                this.resetFlags(true, true, false, false);
                this.resetting = false;
                this.subState = 0;
                this.stepA = 0;
                this.countA = 0;
                this.timerD = 0;
                this.timerC = 0;
                this.timerB = 0;
                this.timerA = 0;
                this.pickA = -1;
                this.clearSelection();
                this.pauseB = false;
                this.pauseA = false;
                // resetTurn comes last, after the per-turn counters and selection are cleared.
                this.resetTurn();
            }
            if (this.restartPending) {
                this.restartPending = false;
                this.resetTurn();
            }
            ++this.globalTick;
        }
    }
    
    /**
     * Clears the per-turn permission flags and locks. It also sets warmup to 4, so one tick passes
     * before waitTicks is cleared every tick again.
     */
    private void resetTurn() {
        gateClosed = false;
        gateOpen = false;
        this.canGather = false;
        this.canBuild = false;
        this.canMove = false;
        this.canAttack = false;
        this.moveLock = false;
        this.canRetreat = false;
        this.warmup = 4;
        this.buildLock = false;
        this.pendingAction = -1;
        this.pauseA = false;
        this.waitTicks = 0;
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

}
