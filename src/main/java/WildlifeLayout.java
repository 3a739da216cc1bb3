import javax.microedition.lcdui.Canvas;

public final class WildlifeLayout extends Canvas implements Runnable {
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
	static short[] v6Reptile_queue;
	static short[] v6Reptile_parent;

	// Runs the native herd first; reptiles only move when it reports no result.
	public static int v4Herd_tick(byte[] s, byte[][] occupancy, int width, int height, int turn, byte[][] tiles, int stamp) {
		int herdResult = v4Herd_tickNative(s, occupancy, width, height, turn, tiles, stamp);
		// The elephant observer runs before the branch; the reptile observer runs on both paths,
		// after any reptile move.
		ElephantMotion.observe(s, turn);
		if (herdResult >= 0) {
			ReptileMotion.observe(s, turn);
			return herdResult;
		}
		int reptileResult = v6Reptile_tick(s, occupancy, width, height, turn, tiles, stamp);
		ReptileMotion.observe(s, turn);
		return reptileResult;
	}
	public static boolean v8Wild_active(int stage) { return stage >= 12 && stage <= 16; }
	public static int v8Wild_stage(int level, int boss) {
		// Callers pass map width and height, so a 112×70 map gives stage 12 and any unlisted size
		// gives 0.
		return level == 112 && boss == 70 ? 12 : level == 90 && boss == 91 ? 13 : level == 112 && boss == 54 ? 14 : level == 55 && boss == 104 ? 15 : level == 80 && boss == 67 ? 16 : 0;
	}
	public static int v8Wild_elephants(int stage) { return stage == 12 || stage == 13 || stage == 16 ? 2 : 1; }
	public static int v8Wild_pythons(int stage) { return stage == 12 ? 3 : stage == 13 ? 4 : 2; }
	public static int v8Wild_crocs(int stage) { return stage == 12 || stage == 16 ? 2 : stage == 15 ? 4 : 1; }
	public static int v8Wild_reptiles(int stage) { return v8Wild_pythons(stage) + v8Wild_crocs(stage); }

	static boolean v8Wild_water(int t) { return (t >= 6 && t <= 8) || (t >= 25 && t <= 40) || t == 179; }

	// Linear congruential generator whose 16-bit state is kept at 9407 (low) and 9429 (high).
	static int v8Wild_rand(byte[] s, int m) {
		int r = (((s[9407] & 255) | ((s[9429] & 255) << 8)) * 25173 + 13849) & 65535;
		s[9407] = (byte) r;
		s[9429] = (byte) (r >> 8);
		// The state stays within 16 bits. The result comes from the top 15 bits and lies in
		// 0..m-1, so m must be positive.
		return (r >>> 1) % m;
	}
	static int v8Wild_distance(int a, int b, int c, int d) { return Math.abs(a - c) + Math.abs(b - d); }
	static boolean[] v8Wild_reach(byte[][] m, int w, int h, int sx, int sy) {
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
				if (nx > 1 && ny > 1 && nx < w - 2 && ny < h - 2 && !seen[ny * w + nx] && m[ny][nx] >= 0) {
					seen[ny * w + nx] = true;
					q[tail++] = (short) (ny * w + nx);
				}
			}
		}
		return seen;
	}
	static int[] v8Wild_houses(byte[][] m, int w, int h) {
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
				if (m[y][x] < 0 && m[y][x] >= -60) {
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
	static int v8Wild_trees(byte[][] m, int x, int y, int r, boolean dead) {
		int n = 0;
		for (int yy = Math.max(1, y - r); yy < Math.min(m.length - 1, y + r + 1); yy++) {
			for (int xx = Math.max(1, x - r); xx < Math.min(m[yy].length - 1, x + r + 1); xx++) {
				int t = m[yy][xx] & 255;
				if ((t >= 180 && t <= 231) || (dead && t >= 63 && t <= 75))
					n++;
			}
		}
		return n;
	}
	static int v8Wild_room(byte[][] m, int x, int y) {
		int n = 0;
		for (int yy = y - 2; yy <= y + 2; yy++)
			for (int xx = x - 2; xx <= x + 2; xx++)
				if (yy >= 1 && yy < m.length - 1 && xx >= 1 && xx < m[yy].length - 1 && m[yy][xx] >= 0)
					n++;
		return n;
	}
	static boolean v8Wild_bank(byte[][] m, int x, int y) {
		if (v8Wild_water(m[y][x] & 255))
			return false;
		for (int yy = Math.max(1, y - 2); yy <= Math.min(m.length - 2, y + 2); yy++)
			for (int xx = Math.max(1, x - 2); xx <= Math.min(m[yy].length - 2, x + 2); xx++)
				if (v8Wild_water(m[yy][xx] & 255))
					return true;
		return false;
	}
	static boolean v8Wild_bridge(byte[][] m, int x, int y) {
		// Indexes up to two cells out without bounds checks; the candidate loop keeps x and y at
		// least 3 from every edge.
		return ((v8Wild_water(m[y - 1][x] & 255) || v8Wild_water(m[y - 2][x] & 255)) && (v8Wild_water(m[y + 1][x] & 255) || v8Wild_water(m[y + 2][x] & 255)))
				|| ((v8Wild_water(m[y][x - 1] & 255) || v8Wild_water(m[y][x - 2] & 255)) && (v8Wild_water(m[y][x + 1] & 255) || v8Wild_water(m[y][x + 2] & 255)));
	}
	static void v8Wild_create(byte[] s, byte[][] occupancy, int a, int kind, int x, int y) {
		for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
			s[t + a] = 0;
		s[SPECIES_BASE + a] = (byte) kind;
		s[ACTION_BASE + a] = 1;
		s[STEP_BASE + a] = 11;
		s[HP_BASE + a] = (byte) (kind == ELEPHANT ? 100 : kind == PYTHON ? 40 : 70);
		s[HOME_X_BASE + a] = (byte) x;
		s[PROFILE_BASE + a] = (byte) x;
		s[START_X_BASE + a] = (byte) x;
		s[HOME_Y_BASE + a] = (byte) y;
		s[PROFILE_BASE + a + 22] = (byte) y;
		s[START_Y_BASE + a] = (byte) y;
		occupancy[y][x] = (byte) (WILDLIFE_FIRST + a);
	}
	public static void v8Wild_init(byte[] s, byte[][] occupancy, byte[][] tiles, int width, int height) {
		int stage = v8Wild_stage(width, height);
		if (!v8Wild_active(stage))
			return;
		// A layout already marked with an elephant in slot 4 is kept.
		if (s[SPECIES_BASE + 4] == ELEPHANT)
			return;
		for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
			s[t + 4] = 0;
		s[SPECIES_BASE + 4] = ELEPHANT;
		int seed = Lockstep.timeSeed() ^ ((s[2929] & 255) << 8) ^ (s[3030] & 255);
		// The seed and the pending slot are written only after the slot-4 clear, because 9385,
		// 9407 and 9429 sit in slot 4's column of the 22-wide tables (9359 + 22·k + 4), and that
		// clear would wipe them.
		s[9407] = (byte) seed;
		s[9429] = (byte) (seed >> 8);
		s[PENDING_SPECIAL_SLOT] = (byte) (2 + v8Wild_rand(s, 2));
		for (int i = 15 - v8Wild_reptiles(stage); i <= 21; i++)
			for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
				s[t + i] = 0;
		boolean[] reach = v8Wild_reach(occupancy, width, height, s[1] & 255, s[102] & 255);
		int[] house = v8Wild_houses(occupancy, width, height);
		int[] herdDistance = new int[width * height];
		for (int y = 2; y < height - 2; y++)
			for (int x = 2; x < width - 2; x++) {
				int best = 999;
				// Takes the smallest Manhattan distance to any entry 1..100 whose flag at 1919+i
				// is positive. It stays 999 when there are none.
				for (int i = 1; i <= 100; i++)
					if (s[1919 + i] > 0)
						best = Math.min(best, v8Wild_distance(x, y, s[i] & 255, s[101 + i] & 255));
				herdDistance[y * width + x] = best;
			}
		int total = v8Wild_elephants(stage) + v8Wild_reptiles(stage);
		for (int attempt = 0; attempt < 24; attempt++) {
			for (int i = 15 - v8Wild_reptiles(stage); i <= 21; i++) {
				int ox = s[START_X_BASE + i] & 255;
				int oy = s[START_Y_BASE + i] & 255;
				// Undoes the last attempt, clearing a grid cell only if it still holds this slot's
				// id.
				if (ox < width && oy < height && occupancy[oy][ox] == WILDLIFE_FIRST + i)
					occupancy[oy][ox] = 0;
				for (short t = START_X_BASE; t <= SPECIAL_BASE; t += 22)
					s[t + i] = 0;
			}
			boolean complete = true;
			for (int n = 0; n < total; n++) {
				// Crocodiles are placed first, then elephants, then pythons.
				int kind = n < v8Wild_crocs(stage) ? CROCODILE : n < v8Wild_crocs(stage) + v8Wild_elephants(stage) ? ELEPHANT : PYTHON;
				// Example for stage 12 (3 pythons, 2 crocs, 2 elephants): crocs go to slots 13 and
				// 14, elephants to 15 and 16, pythons to 10, 11 and 12.
				int entry = kind == CROCODILE ? 15 - v8Wild_reptiles(stage) + v8Wild_pythons(stage) + n : kind == ELEPHANT ? 15 + n - v8Wild_crocs(stage) : 15 - v8Wild_reptiles(stage) + n - v8Wild_crocs(stage) - v8Wild_elephants(stage);
				int best = -1;
				int sum = 0;
				// Up to three passes with looser spacing; later passes run only when no cell
				// qualified.
				for (int relax = 0; relax < 3 && best < 0; relax++)
					for (int y = 3; y < height - 3; y++)
						for (int x = 3; x < width - 3; x++) {
							int i = y * width + x;
							int t = tiles[y][x] & 255;
							if (occupancy[y][x] != 0 || !reach[i] || v8Wild_water(t) || herdDistance[i] < 29 || house[i] < 23 || (kind == CROCODILE && (!v8Wild_bank(tiles, x, y) || v8Wild_bridge(tiles, x, y) || v8Wild_room(occupancy, x, y) < 12)) || (kind == ELEPHANT && v8Wild_room(occupancy, x, y) < 18))
								continue;
							boolean safe = true;
							for (int other = 0; other < 22; other++) {
								if (s[HP_BASE + other] <= 0)
									continue;
								int ok = s[SPECIES_BASE + other] & 255;
								// Other actors count for spacing only if they are wildlife or have
								// action 1, and only while their HP is above zero.
								if (ok != PYTHON && ok != CROCODILE && ok != ELEPHANT && s[ACTION_BASE + other] != 1)
									continue;
								// Radius 12 between crocodiles, 18 between elephants, 9 otherwise.
								// Pass 1 gives 9, 15 and 6; pass 2 gives 12 for elephant pairs and
								// 6 for the rest.
								int radius = kind == CROCODILE && ok == CROCODILE ? 12 : kind == ELEPHANT && ok == ELEPHANT ? 18 : 9;
								if (relax == 1)
									radius = Math.max(6, radius - 3);
								if (relax == 2)
									radius = kind == ELEPHANT && ok == ELEPHANT ? 12 : 6;
								if (v8Wild_distance(x, y, s[START_X_BASE + other] & 255, s[START_Y_BASE + other] & 255) < radius) {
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
							if (v8Wild_rand(s, sum) < weight)
								best = i;
						}
				if (best < 0) {
					complete = false;
					break;
				}
				v8Wild_create(s, occupancy, entry, kind, best % width, best / width);
			}
			if (complete)
				return;
		}
		// Thrown after 24 failed attempts.
		throw new RuntimeException("No complete safe wildlife layout " + stage);
	}
	public static boolean v6Reptile_isSlot(byte[] s, int a) {
		return s != null && a >= 9 && a <= 14 && (s[SPECIES_BASE + a] == PYTHON || s[SPECIES_BASE + a] == CROCODILE);
	}
	public static boolean v6Reptile_custom(byte[] s, int a) {
		return v6Reptile_isSlot(s, a) || (s != null && a >= 15 && a <= 21 && s[SPECIES_BASE + a] == ELEPHANT);
	}
	public static boolean v6Reptile_naturalFree(byte[] s, int stage) {
		for (int i = 0; i < 22; i++)
			if (s[HP_BASE + i] == 0 && (!v8Wild_active(stage) || (i != 4 && i < 15 - v8Wild_reptiles(stage))))
				return true;
		return false;
	}
	/**
	 * During an active stage, slot 4 and the wildlife slots report 1 instead of their stored HP.
	 */
	public static int v6Reptile_nativeHealth(byte[] s, int a, int stage) { return v8Wild_active(stage) && (a == 4 || a >= 15 - v8Wild_reptiles(stage)) ? 1 : (int) s[HP_BASE + a]; }
	/**
	 * Python attacks deal three quarters of base, at least 1, so base 10 gives 7.
	 */
	public static int v6Reptile_power(int base, byte[] s, int attacker) { return v6Reptile_isSlot(s, attacker) && s[SPECIES_BASE + attacker] == PYTHON ? Math.max(1, base * 3 / 4) : base; }
	public static void v6Reptile_savedStore(byte[] s, int i, int value) {
		// For indices 9698..9710 (slots 9..21, after subtracting 9689) the write is skipped when
		// that slot holds custom wildlife.
		if (s.length <= SPECIAL_BASE || i < 9698 || i > 9710 || !v6Reptile_custom(s, i - 9689))
			s[i] = (byte) value;
	}
	static boolean v6Reptile_water(int t) { return (t >= 6 && t <= 8) || (t >= 25 && t <= 40) || t == 179; }
	static boolean v6Reptile_bank(byte[][] t, int x, int y) {
		if (v6Reptile_water(t[y][x] & 255))
			return false;
		for (int yy = y - 2; yy <= y + 2; yy++)
			for (int xx = x - 2; xx <= x + 2; xx++)
				if (yy >= 0 && yy < t.length && xx >= 0 && xx < t[yy].length && v6Reptile_water(t[yy][xx] & 255))
					return true;
		return false;
	}

	public static void v6Reptile_pond(byte[][] tiles, byte[][] occupancy, int x, int y) { }

	public static void v6Reptile_init(byte[] s, byte[][] occupancy, byte[][] tiles, int width, int height) {
		v8Wild_init(s, occupancy, tiles, width, height);
	}
	static boolean v6Reptile_permitted(byte[] s, byte[][] tiles, int a, int x, int y) {
		int fx = s[HOME_X_BASE + a] & 255;
		int fy = s[HOME_Y_BASE + a] & 255;
		// Pythons stay within 5 Manhattan steps of home and others within 7. Crocodiles must also
		// stay on a bank tile.
		return Math.abs(x - fx) + Math.abs(y - fy) <= (s[SPECIES_BASE + a] == PYTHON ? 5 : 7)
				&& !v6Reptile_water(tiles[y][x] & 255) && (s[SPECIES_BASE + a] != CROCODILE || v6Reptile_bank(tiles, x, y));
	}
	static boolean v6Reptile_step(byte[] s, byte[][] occupancy, byte[][] tiles, int width, int height, int a, int tx, int ty, int strike) {
		int x = s[START_X_BASE + a] & 255;
		int y = s[START_Y_BASE + a] & 255;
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
				if (v6Reptile_parent[id] >= 0 || occupancy[ny][nx] != 0 || !v6Reptile_permitted(s, tiles, a, nx, ny))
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
		s[START_X_BASE + a] = (byte) nx;
		s[START_Y_BASE + a] = (byte) ny;
		// Leftward moves set status 4 and rightward moves set 0. Vertical moves leave the status
		// unchanged.
		if (nx != x)
			s[ENEMY_STATUS_BASE + a] = (byte) (nx < x ? 4 : 0);
		s[ATTACK_BASE + a] = 10;
		return true;
	}
	// Counts down the reptile timers, then runs living reptiles in an order rotated by turn
	// and returns the first non-negative result.
	public static int v6Reptile_tick(byte[] s, byte[][] occupancy, int width, int height, int turn, byte[][] tiles, int stamp) {
		// All living reptiles' timers tick down before any of them acts.
		for (int i = 9; i <= 14; i++)
			if (v6Reptile_isSlot(s, i) && s[HP_BASE + i] > 0) {
				if (s[COOLDOWN_BASE + i] > 0)
					s[COOLDOWN_BASE + i]--;
				if (s[SPECIAL_BASE + i] > 0)
					s[SPECIAL_BASE + i]--;
				if (s[ATTACK_BASE + i] > 0)
					s[ATTACK_BASE + i]--;
			}
		for (int offset = 0; offset < 6; offset++) {
			// On turn 3 the order is 12, 13, 14, 9, 10, 11.
			int a = 9 + ((turn + offset) % 6);
			if (!v6Reptile_isSlot(s, a) || s[HP_BASE + a] <= 0)
				continue;
			int result = v6Reptile_tickOne(s, occupancy, width, height, turn, tiles, stamp, a);
			if (result >= 0)
				return result;
		}
		return -1;
	}
}
