import java.util.Hashtable;
import java.util.Random;

/**
 * Global bookkeeping for a lockstep multiplayer match.
 *
 * Each turn's command string is sent a fixed number of turns ahead, and
 * the world may only be stepped at a turn boundary once the commands of
 * both sides for that turn are known.
 */
public final class Lockstep {
  private Lockstep() {}

  /** True between begin() and end(). */
  public static volatile boolean active;
  /** True while the in-game loop is running. */
  public static volatile boolean ingame;
  /**
   * Set once the match is decided.  From then on the simulation keeps
   * running without the turn gate, and no further turns or hashes are sent.
   */
  public static volatile boolean localOnly;
  /** Side (0/1) that lost, or -1 while the match is undecided. */
  public static volatile int loserSide = -1;
  /** Reason recorded together with loserSide, if any. */
  public static volatile String endReason;
  /**
   * Set when the end of the match arrived from the network, so the game
   * loop stops stepping and shows the game-over screen.
   */
  public static volatile boolean pendingGameOver;
  /** Which logical side this device plays. */
  public static int localSide;
  public static boolean side1HasChief;

  public static interface Transport {
    void sendCommand(int turn, String cmdStr);
    void sendHash(int turn, String hexHash);
    /** Reports the losing side to the peer. */
    void sendEnd(int loserSide);
  }

  /** Map and difficulty picked for the match start. */
  public static int startMapIndex;
  public static int startDifficulty;

  public static volatile boolean startRequested;

  // ---- per-match state ----
  public static int seed;
  public static int tick;            // ticks elapsed since begin()
  /** Whether side 1 is played by a human; see aiDisabledForSide1. */
  public static boolean side1Human = true;
  /** Ticks per turn, and how many turns ahead local commands are sent. */
  public static int turnTicks = 2;
  public static int delayTurns = 2;
  /**
   * Local-only speed for a spectating device; 1 is normal.  Never part
   * of the deterministic command stream.
   */
  public static volatile int speed = 1;
  public static volatile int requestedSide = -1;
  public static int hashEveryTurns = 10;
  /** A spectating device only consumes turns and never queues local commands. */
  public static boolean spectator;
  public static Transport transport;

  /** First turn reported as desynced, or -1 while healthy. */
  public static volatile int desyncTurn = -1;
  /** Number of turn boundaries at which the simulation had to wait for the peer. */
  public static int stalls;

  // ---- draw diagnostics ----
  public static boolean debugDraw;
  public static volatile int dbgDrawn;
  public static volatile int dbgExpected;
  public static volatile String dbgExpectedSlots = "";
  public static volatile String dbgDrawError;
  public static volatile Object dbgDrawEx;
  public static int dbgDrawTmp;
  public static int dbgExpTmp;
  public static String dbgSlotsTmp = "";
  public static int dbgCalls;
  public static int dbgPastBlocking;
  public static int dbgPastGate;
  public static int dbgFrames;
  public static int dbgInGame;

  /** turn -> [side0Cmds, side1Cmds] */
  private static final Hashtable turns = new Hashtable();
  /** Commands sent per turn, kept for resendFrom until that turn executes. */
  private static final Hashtable sentLog = new Hashtable();
  /** Last turn whose commands reached Commands.execute, or -1. */
  public static volatile int lastExecutedTurn = -1;
  private static final StringBuffer localQueue = new StringBuffer();
  private static int sentUpTo = -1;
  private static final Object LOCK = new Object();

  /**
   * When set, the hash of every hashed turn is appended to hashTrail
   * as turn:hash tokens.
   */
  public static boolean recordHashes;
  public static final StringBuffer hashTrail = new StringBuffer();
  // Hash after every simulation step and keep a copy of the latest state.
  public static boolean hashEveryTick;
  /**
   * Errors reported through simError are trailed as tick@site:error | ,
   * up to about 20000 characters.
   */
  public static boolean traceErrors = true;
  public static final StringBuffer errTrail = new StringBuffer();
  /** The first error reported through simError. */
  public static Throwable firstSimError;
  /** With hashEveryTick, trails each tick's hash as tick:hash tokens. */
  public static boolean traceTicks;
  public static final StringBuffer tickTrail = new StringBuffer();
  public static volatile int lastHash;
  public static byte[] debugWorld;           // last full world snapshot
  public static byte[][] debugCells;         // last map cell layers
  public static byte[][] debugTerrain;       // last terrain layers
  public static int[][][] debugFog;          // last first fog set
  public static int[][][] debugFog1;         // last second fog set
  private static final int SNAPS = 4;        // number of rolling snapshots
  private static final int[] snapTurn = new int[] {-1, -1, -1, -1};
  private static final byte[][] snapData = new byte[SNAPS][];
  private static final int[] snapLen = new int[SNAPS];
  private static final String B64 =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  /** Number of received turns waiting to be executed. */
  public static int bufferedTurns() {
    synchronized (LOCK) { return turns.size(); }
  }

  /**
   * Extra simulation steps to run this frame.  Zero unless this device
   * spectates an active, gated match; then speed-1 plus a catch-up burst,
   * capped at 60, once more than 8 turns are buffered.
   */
  public static int extraTicks() {
    if (!spectator || !active || localOnly) return 0;
    int extra = speed - 1;
    int waiting = bufferedTurns();
    if (waiting > 8) {
      // With turnTicks 2 and 10 turns waiting, 20 extra ticks are added; 40 waiting would give 80,
      // capped at 60.
      extra += Math.min(60, waiting * turnTicks);
    }
    return extra;
  }

  public static void begin(int matchSeed, int side, int ticksPerTurn,
                    int delay, Transport tr) {
    synchronized (LOCK) {
      errTrail.setLength(0);
      firstSimError = null;
      seed = matchSeed;
      localSide = side;
      // Both values are clamped to at least 1; turnTicks is a divisor in the gate.
      turnTicks = Math.max(1, ticksPerTurn);
      delayTurns = Math.max(1, delay);
      transport = tr;
      tick = 0;
      desyncTurn = -1;
      stalls = 0;
      turns.clear();
      sentLog.clear();
      lastExecutedTurn = -1;
      localQueue.setLength(0);
      sentUpTo = -1;
      ingame = false;
      localOnly = false;
      loserSide = -1;
      endReason = null;
      pendingGameOver = false;
      CmdCapture.reset();
      NetOverlay.clear();
      // -1 marks a snapshot slot as empty.
      for (int i = 0; i < SNAPS; i++) snapTurn[i] = -1;
      active = true;
    }
    // Pre-send the first delayTurns turns so the peer can step at tick 0.
    for (int t = 0; t < delayTurns; t++) {
      // Those first turns carry whatever was queued, usually just "-". With delay 2, turns 0 and 1
      // go out here.
      sendTurn(t);
    }
  }

  /**
   * sentLog and sentUpTo are left as they are here; begin() resets them.
   */
  public static void end() {
    NetOverlay.clear();
    active = false;
    ingame = false;
    localOnly = false;
    pendingGameOver = false;
    startRequested = false;
    transport = null;
    synchronized (LOCK) {
      turns.clear();
      localQueue.setLength(0);
    }
  }

  /** Deterministic replacement for all game-logic time seeding. */
  public static int timeSeed() {
    return active ? seed : (int) System.currentTimeMillis();
  }

  /** Deterministic millisecond counter for simulation timers. */
  public static long clockMs() {
    // One game tick counts as 120 ms while a match is active.
    return active ? tick * (long) NOMINAL_TICK_MS : System.currentTimeMillis();
  }

  /**
   * The multiply is done in long, so large tick counts do not overflow. Tick 50 gives 6000 ms.
   */
  public static final int NOMINAL_TICK_MS = 120;

  public static Random newSimRandom() {
    // Outside a match the generator always starts from seed 1.
    return new Random(active ? (long) seed : 1L);
  }

  /** Whether the AI controllers for side 1 must be skipped. */
  public static boolean aiDisabledForSide1() {
    return active && side1Human;
  }

  // ---- local command capture --------------------------------------------

  public static void queueLocal(String cmd) {
    if (spectator) return; // a spectating device only consumes; it drives nothing
    synchronized (LOCK) {
      // Multiple commands in one turn are joined with '-'.
      if (localQueue.length() > 0) localQueue.append('-');
      localQueue.append(cmd);
    }
  }

  // ---- turn sending -------------------------------------------------------

  /** Sends the locally queued commands as the given turn, once per turn. */
  private static void sendTurn(int turn) {
    String cmd;
    synchronized (LOCK) {
      // sentUpTo makes each turn go out once, however often it is requested.
      if (turn <= sentUpTo) return;
      sentUpTo = turn;
      // An empty turn is still sent as "-" so the peer receives an entry for every turn.
      cmd = localQueue.length() == 0 ? "-" : localQueue.toString();
      localQueue.setLength(0);
      // Remember the turn so resendFrom can send it again.
      sentLog.put(new Integer(turn), cmd);
    }
    Transport tr = transport;
    if (tr != null) tr.sendCommand(turn, cmd);
  }

  /** Swaps the send transport mid-match. */
  public static void setTransport(Transport tr) {
    transport = tr;
  }

  /**
   * Sends every remembered turn again, from the given turn up to the
   * last one sent.
   */
  public static void resendFrom(int turn) {
    Transport tr = transport;
    if (tr == null) return;
    int curSent;
    int t = turn;
    // Only turns sent so far are resent. Turns already executed were dropped from sentLog and are
    // skipped.
    synchronized (LOCK) { curSent = sentUpTo; }
    for (; t <= curSent; t++) {
      String cmd;
      synchronized (LOCK) { cmd = (String) sentLog.get(new Integer(t)); }
      if (cmd != null) tr.sendCommand(t, cmd);
    }
  }

  // ---- transport-side hooks ----------------------------------------------

  public static void onTurn(int turn, String cmd0, String cmd1) {
    synchronized (LOCK) {
      // A turn already executed is dropped; a later arrival for a pending turn replaces the
      // earlier pair.
      if (turn <= lastExecutedTurn) return;
      turns.put(new Integer(turn), new String[] { cmd0, cmd1 });
      LOCK.notifyAll();
    }
  }

  public static void onDesync(int turn) {
    if (desyncTurn < 0) desyncTurn = turn;
  }

  /**
   * Records the losing side.  The first caller wins; the match then
   * continues ungated (localOnly) and the result is reported to the peer.
   */
  public static void matchOver(int loser, String reason) {
    Transport tr;
    synchronized (LOCK) {
      // Ignored outside a match or once a loser is recorded, so the first report wins on either
      // device.
      if (!active || loserSide >= 0) return;
      loserSide = loser;
      endReason = reason;
      localOnly = true;
      tr = transport;
      // Wakes any thread waiting on LOCK, since the turn gate no longer applies.
      LOCK.notifyAll();
    }
    // Sent outside the lock, like all transport calls here.
    if (tr != null) tr.sendEnd(loser);
  }

  /** matchOver reached via the network; also tells the game loop to end. */
  public static void matchOverFromNetwork(int loser, String reason) {
    matchOver(loser, reason);
    // Set even when matchOver ignored the call because the match was already decided.
    pendingGameOver = true;
  }

  // ---- per-tick step gate ----

  /**
   * Invoked before every base simulation tick.  Returns false to hold
   * the world (waiting for the peer), true to step.  No-op when the
   * match is not active or already decided.
   */
  public static boolean beforeTick(Object game) {
    if (!active || localOnly) return true;
    // Only the first tick of each turn is gated. With turnTicks 2, ticks 0, 2, 4 wait for turns 0,
    // 1, 2, and odd ticks never wait.
    if (tick % turnTicks != 0) return true; // mid-turn ticks always run
    int turn = tick / turnTicks;
    String[] cmds;
    synchronized (LOCK) {
      // Removing the entry means a turn's commands run at most once, and the table holds only
      // turns not yet executed.
      cmds = (String[]) turns.remove(new Integer(turn));
    }
    // A missing turn leaves tick unchanged, so the same boundary is retried on the next call.
    if (cmds == null) {
      stalls++;
      return false; // waiting on the peer this frame
    }
    // Apply side 0 then side 1 in fixed order.
    Commands.execute(game, 0, cmds[0]);
    Commands.execute(game, 1, cmds[1]);
    lastExecutedTurn = turn;
    // Commands of executed turns can never be requested again.
    synchronized (LOCK) { sentLog.remove(new Integer(turn)); }
    // Keeps local sends delayTurns ahead. With delayTurns 2, executing turn 0 sends turn 2, and
    // begin() already sent turns 0 and 1.
    sendTurn(turn + delayTurns);
    return true;
  }

  // ---- desync forensics ---------------------------------------------------

  /** Records an error the simulation survived, with the site that caught it. */
  public static void simError(Throwable error, int site) {
    // The cap is checked before appending, so the trail can pass 20000 characters by one entry.
    // Once it is full, firstSimError is no longer set.
    if (traceErrors && errTrail.length() <= 20000) {
      if (firstSimError == null) firstSimError = error;
      errTrail.append(tick).append('@').append(site).append(':').append(error).append(" | ");
    }
  }

  /**
   * Deep copy, so later changes to the live fog rows do not alter the captured copy.
   */
  private static int[][] copy2(int[][] src) {
    int[][] r = new int[src.length][];
    for (int i = 0; i < src.length; i++) {
      r[i] = new int[src[i].length];
      System.arraycopy(src[i], 0, r[i], 0, src[i].length);
    }
    return r;
  }

  /**
   * One base simulation step completed.  Optionally hashes and copies the
   * state, advances the tick, and on every hashEveryTurns-th turn boundary
   * takes a snapshot and sends the turn hash.
   */
  public static void afterTick(byte[] world, byte[][] cells, byte[][] terrain,
      int[][][] fog, int[][][] fog1, byte[][][] entities,
      byte[][] players, byte[][][] forces,
      byte[][][] regionUnits) {
    if (!active) return;
    if (hashEveryTick) {
      lastHash = fullHash(world, cells, terrain, fog, fog1, entities,
          players, forces, regionUnits);
      if (traceTicks) {
        tickTrail.append(tick).append(':')
                 .append(Integer.toHexString(lastHash)).append(' ');
      }
      // Full-state capture of the most recent step for post-mortem diffs.
      if (debugWorld == null || debugWorld.length != world.length) {
        debugWorld = new byte[world.length];
      }
      System.arraycopy(world, 0, debugWorld, 0, world.length);
      if (debugCells == null || debugCells.length != cells.length) {
        debugCells = new byte[cells.length][];
      }
      for (int i = 0; i < cells.length; i++) {
        debugCells[i] = new byte[cells[i].length];
        System.arraycopy(cells[i], 0, debugCells[i], 0, cells[i].length);
      }
      if (debugTerrain == null || debugTerrain.length != terrain.length) {
        debugTerrain = new byte[terrain.length][];
      }
      for (int i = 0; i < terrain.length; i++) {
        debugTerrain[i] = new byte[terrain[i].length];
        System.arraycopy(terrain[i], 0, debugTerrain[i], 0,
            terrain[i].length);
      }
      // Requires fog and fog1 to each have at least two entries.
      debugFog = new int[][][] { copy2(fog[0]), copy2(fog[1]) };
      debugFog1 = new int[][][] { copy2(fog1[0]), copy2(fog1[1]) };
    }
    tick++;
    // tick still advances after the decision; only the turn hashes and snapshots stop.
    if (localOnly) return; // nothing more goes over the wire after the decision
    if (tick % turnTicks != 0) return;
    // tick was incremented above, so this is the turn that just finished. With turnTicks 2, ticks
    // 0 and 1 complete turn 0 when tick reaches 2.
    int turn = tick / turnTicks - 1;
    // Turn 0 and every hashEveryTurns-th turn after it are hashed and snapshotted, so
    // hashEveryTurns must be positive. The snapshot gets region units appended to forces, while
    // the hash gets them as a separate argument.
    if (turn % hashEveryTurns == 0) {
      // Rolling snapshots for diffing divergent turns, same period as the hash.
      snapshot(turn, world, cells, terrain, fog, fog1, entities, players,
          regionUnits == null ? forces : append(forces, regionUnits));
      if (recordHashes) {
        hashTrail.append(turn).append(':')
                 .append(Integer.toHexString(fullHash(world, cells, terrain, fog, fog1,
                     entities, players, forces, regionUnits)))
                 .append(' ');
      }
      Transport tr = transport;
      if (tr != null) {
        tr.sendHash(turn, Integer.toHexString(fullHash(world, cells, terrain, fog, fog1,
            entities, players, forces, regionUnits)));
      }
    }
  }

  /**
   * Must match the layout written by putFog. For 2 layers of 3 rows of 5 ints: 4 + 2 * (4 + 3 * (4
   * + 20)) = 156 bytes.
   */
  private static int fogSize(int[][][] f) {
    int n = 4;
    if (f != null) for (int i = 0; i < f.length; i++) {
      n += 4;
      for (int j = 0; j < f[i].length; j++) n += 4 + 4 * f[i][j].length;
    }
    return n;
  }

  /**
   * Big-endian; returns the next write offset.
   */
  private static int putInt(byte[] b, int n, int v) {
    b[n] = (byte) (v >> 24);
    b[n + 1] = (byte) (v >> 16);
    b[n + 2] = (byte) (v >> 8);
    b[n + 3] = (byte) v;
    return n + 4;
  }

  private static int putBytes(byte[] b, int n, byte[] v) {
    n = putInt(b, n, v == null ? 0 : v.length);
    if (v != null) { System.arraycopy(v, 0, b, n, v.length); n += v.length; }
    return n;
  }

  /**
   * Layout: layer count, then per layer a row count, then per row a length followed by its ints. A
   * null fog is written as a single 0.
   */
  private static int putFog(byte[] b, int n, int[][][] f) {
    n = putInt(b, n, f == null ? 0 : f.length);
    if (f != null) for (int i = 0; i < f.length; i++) {
      n = putInt(b, n, f[i].length);
      for (int j = 0; j < f[i].length; j++) {
        n = putInt(b, n, f[i][j].length);
        for (int k = 0; k < f[i][j].length; k++) n = putInt(b, n, f[i][j][k]);
      }
    }
    return n;
  }

  private static String extras() {
    String plat = null;
    // Any failure reading the property leaves plat as null in the extras line.
    try { plat = System.getProperty("microedition.platform"); } catch (Throwable t) {}
    return "tick=" + tick + " side=" + localSide + " stalls=" + stalls
        + " rc=" + RewardCycles.round + ","
        + RewardCycles.waiting + "," + RewardCycles.remainingMs
        + "," + RewardCycles.hidden + "," + RewardCycles.lastNow + ","
        + RewardCycles.retryClock + "," + RewardCycles.previousActive + "," + RewardCycles.discovered
        + " v2=" + V2Runtime.stage + "," + V2Runtime.slot + "," + V2Runtime.remaining
        + "," + V2Runtime.siteX + "," + V2Runtime.siteY + "," + V2Runtime.kind
        + "," + V2Runtime.finished
        + " relics=" + Relics.stage + "," + Relics.count + "," + Relics.relocated
        + "," + Relics.pending
        + " plat=" + plat
        + " errs=" + lastErrors();
  }

  private static String lastErrors() {
    int n = errTrail.length();
    if (n == 0) return "-";
    // Keeps only the last 300 characters of the error trail.
    String s = errTrail.toString().substring(Math.max(0, n - 300));
    return s.replace(' ', '_'); /* keep the extras line free of spaces in this field */
  }

  private static void snapshot(int turn, byte[] world, byte[][] cells,
      byte[][] terrain, int[][][] fog, int[][][] fog1, byte[][][] entities,
      byte[][] players, byte[][][] forces) {
    try {
      byte[] ext = extras().getBytes();
      // 4 for the extras length, 4 for the world length prefix, and 8 for the cells and terrain
      // count ints. Each cell and terrain row adds its own 4-byte length.
      int n = 4 + ext.length + 4 + world.length + 8;
      for (int i = 0; i < cells.length; i++) n += 4 + cells[i].length;
      for (int i = 0; i < terrain.length; i++) n += 4 + terrain[i].length;
      n += fogSize(fog) + fogSize(fog1);
      byte[] flat = flatAll(entities, players, forces);
      n += 4 + flat.length;
      // Rolling slot. With hashEveryTurns 10, turns 0, 10, 20, 30 fill slots 0 to 3, and turn 40
      // overwrites slot 0, so only the last four hashed turns remain.
      int sl = turn / hashEveryTurns % SNAPS;
      synchronized (snapData) {
        // A slot buffer only grows and is reused, so snapLen, not the array length, marks the
        // valid bytes.
        if (snapData[sl] == null || snapData[sl].length < n) {
          snapData[sl] = new byte[n];
        }
        byte[] b = snapData[sl];
        int p = 0;
        p = putInt(b, p, ext.length);
        System.arraycopy(ext, 0, b, p, ext.length); p += ext.length;
        p = putBytes(b, p, world);
        p = putInt(b, p, cells.length);
        for (int i = 0; i < cells.length; i++) p = putBytes(b, p, cells[i]);
        p = putInt(b, p, terrain.length);
        for (int i = 0; i < terrain.length; i++) p = putBytes(b, p, terrain[i]);
        p = putFog(b, p, fog);
        p = putFog(b, p, fog1);
        p = putBytes(b, p, flat);
        snapLen[sl] = p;
        // snapTurn is set after the data is written, under the same lock that dumpChunks takes.
        snapTurn[sl] = turn;
      }
    } catch (Throwable t) { /* observation must never disturb play */ }
  }

  /**
   * Result holds all of a, then all of b; the inner arrays are shared, not copied.
   */
  private static byte[][][] append(byte[][][] a, byte[][][] b) {
    byte[][][] r = new byte[a.length + b.length][][];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /**
   * Sizes first, then copies, in the order entities, players, forces. Null top-level arrays are
   * skipped, and so are null force records, which the hash also tolerates; other inner arrays
   * must be non-null.
   */
  private static byte[] flatAll(byte[][][] entities, byte[][] players, byte[][][] forces) {
    int n = 0;
    if (entities != null) for (int i = 0; i < entities.length; i++)
      for (int j = 0; j < entities[i].length; j++) n += entities[i][j].length;
    if (players != null) for (int i = 0; i < players.length; i++) n += players[i].length;
    if (forces != null) for (int i = 0; i < forces.length; i++)
      if (forces[i] != null) for (int j = 0; j < forces[i].length; j++)
        if (forces[i][j] != null) n += forces[i][j].length;
    byte[] r = new byte[n];
    int p = 0;
    if (entities != null) for (int i = 0; i < entities.length; i++)
      for (int j = 0; j < entities[i].length; j++) {
        System.arraycopy(entities[i][j], 0, r, p, entities[i][j].length);
        p += entities[i][j].length;
      }
    if (players != null) for (int i = 0; i < players.length; i++) {
      System.arraycopy(players[i], 0, r, p, players[i].length);
      p += players[i].length;
    }
    if (forces != null) for (int i = 0; i < forces.length; i++)
      if (forces[i] != null) for (int j = 0; j < forces[i].length; j++) if (forces[i][j] != null) {
        System.arraycopy(forces[i][j], 0, r, p, forces[i][j].length);
        p += forces[i][j].length;
      }
    return r;
  }

  /**
   * Returns the buffered snapshot of a turn, base64-encoded and split into
   * chunks of charsPerChunk characters, or null if that turn is no longer
   * buffered.
   */
  public static String[] dumpChunks(int turn, int charsPerChunk) {
    byte[] raw = null; int rawLen = 0;
    synchronized (snapData) {
      for (int sl = 0; sl < SNAPS; sl++) {
        // The bytes are copied out under the lock, so encoding cannot race a new snapshot into the
        // same slot.
        if (snapTurn[sl] == turn && snapData[sl] != null) {
          rawLen = snapLen[sl];
          raw = new byte[rawLen];
          System.arraycopy(snapData[sl], 0, raw, 0, rawLen);
        }
      }
    }
    if (raw == null) return null;
    // Standard base64 with '=' padding. 4 raw bytes give 8 characters, the last group ending in
    // "==".
    StringBuffer b = new StringBuffer((rawLen + 2) / 3 * 4);
    for (int i = 0; i < rawLen; i += 3) {
      int v = (raw[i] & 0xFF) << 16
        | (i + 1 < rawLen ? (raw[i + 1] & 0xFF) << 8 : 0)
        | (i + 2 < rawLen ? (raw[i + 2] & 0xFF) : 0);
      b.append(B64.charAt(v >> 18 & 63)).append(B64.charAt(v >> 12 & 63));
      b.append(i + 1 < rawLen ? B64.charAt(v >> 6 & 63) : '=');
      b.append(i + 2 < rawLen ? B64.charAt(v & 63) : '=');
    }
    String s = b.toString();
    // Rounds up and requires charsPerChunk > 0. 10 characters at 4 per chunk give 3 chunks of 4, 4
    // and 2.
    int n = (s.length() + charsPerChunk - 1) / charsPerChunk;
    String[] out = new String[n];
    for (int i = 0; i < n; i++) {
      out[i] = s.substring(i * charsPerChunk,
          Math.min(s.length(), (i + 1) * charsPerChunk));
    }
    return out;
  }

  /** World byte bands treated specially by stateHash. */
  public static final int RENDER_FLAGS = 8871;
  public static final int RENDER_STATE = 9176;
  public static final int DRAW_LIST = 6060;

  /**
   * FNV-1a over world, map and fog state, followed by every entity,
   * player, force and region-unit record.
   */
  public static int fullHash(byte[] world, byte[][] cells, byte[][] terrain,
      int[][][] fog, int[][][] fog1, byte[][][] entities,
      byte[][] players, byte[][][] forces,
      byte[][][] regionUnits) {
    // fog1 is hashed from a fresh FNV basis and mixed in with *31. Record order below must match
    // on both devices, since any reordering changes the hash.
    int h = stateHash(world, cells, terrain, fog) * 31
        + stateHash(null, null, null, fog1);
    if (entities != null) {
      for (int i = 0; i < entities.length; i++)
        for (int j = 0; j < entities[i].length; j++)
          h = fnv(h, entities[i][j]);
    }
    if (players != null) {
      for (int i = 0; i < players.length; i++) h = fnv(h, players[i]);
    }
    if (forces != null) {
      for (int i = 0; i < forces.length; i++)
        for (int j = 0; j < forces[i].length; j++)
          h = fnv(h, forces[i][j]);
    }
    if (regionUnits != null) {
      for (int i = 0; i < regionUnits.length; i++)
        if (regionUnits[i] != null)
          for (int j = 0; j < regionUnits[i].length; j++)
            h = fnv(h, regionUnits[i][j]);
    }
    return h;
  }

  /** FNV-1a over the world bytes, cells, terrain and fog. */
  public static int stateHash(byte[] world, byte[][] cells, byte[][] terrain,
      int[][][] fog) {
    // FNV-1a 32-bit offset basis; 16777619 is the matching prime. Overflow wraps, as the algorithm
    // expects.
    int h = 0x811c9dc5;
    if (world != null) {
      for (int i = 0; i < world.length; i++) {
        int d = world[i] & 0xFF;
        // The RENDER_STATE and DRAW_LIST bands are skipped, and the low
        // bit of each RENDER_FLAGS byte is ignored.
        if ((i >= RENDER_STATE && i < RENDER_STATE + 61)
            || (i >= DRAW_LIST && i < DRAW_LIST + 101)) continue;
        if ((i >= RENDER_FLAGS && i < RENDER_FLAGS + 61)) d &= 0xFE;
        h ^= d; h *= 16777619;
      }
    }
    if (cells != null) {
      for (int i = 0; i < cells.length; i++) h = fnv(h, cells[i]);
    }
    if (terrain != null) {
      for (int i = 0; i < terrain.length; i++) h = fnv(h, terrain[i]);
    }
    if (fog != null) {
      for (int i = 0; i < fog.length; i++) {
        for (int j = 0; j < fog[i].length; j++) {
          for (int k = 0; k < fog[i][j].length; k++) {
            // Fog values are mixed in as whole ints, not byte by byte.
            h ^= fog[i][j][k]; h *= 16777619;
          }
        }
      }
    }
    return h;
  }

  private static int fnv(int h, byte[] b) {
    // A null record contributes nothing, so it hashes the same as an empty one.
    if (b == null) return h;
    for (int i = 0; i < b.length; i++) {
      h ^= b[i] & 0xFF; h *= 16777619;
    }
    return h;
  }
}
