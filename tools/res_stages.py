"""The stages: terrain tiles, maps, where each side starts, the briefings and the cursor.

make_resources.main calls build(R) with R = the make_resources module. The readers are in
GameCanvas.java: decodeMap (map decode), populateStage, placeSpawns (placement), advanceSequence,
loadSequence, beginSequence, endSequence (briefing scripts), drawTerrain (terrain), drawMap,
drawTargets, drawSelection, drawCursor (cursor and markers), findCellColor (small map).
"""
import random

# Terrain tiles: the decoder adds 0..2 to tiles up to 8, so 0, 3 and 6 stand for three each.
GRASS, SAND, DIRT, WATER, ROCK = 0, 3, 6, 20, 21
TREE, STONE, BUSH = 175, 176, 177      # map objects of kinds 1..3 (tiles 175..179 -> kinds 1..5)
# Tile -> (colour, colour of its speckles, blocked, colour row of the small map (findCellColor)).
TILES = {GRASS: (5, 10, False, 0), SAND: (11, 9, False, 1), DIRT: (9, 2, False, 1),
         WATER: (12, 7, True, 2), ROCK: (13, 8, True, 4)}

# Map index -> (width, height, seed, whether a river crosses it). Maps 0..4 are the campaign's
# (stage 0 plays the top-left 40x32 of map 0, stage 5 all but the last 32 columns of map 4),
# 5..9 the skirmishes'. Maps 10..14 belong to the wildlife stages.
MAPS = {0: (60, 44, 7, False), 1: (64, 48, 11, True), 2: (64, 48, 13, False), 3: (64, 48, 17, True),
        4: (96, 48, 19, True), 5: (64, 64, 23, False), 6: (64, 64, 29, True), 7: (64, 64, 31, False),
        8: (64, 64, 37, True), 9: (64, 64, 41, False)}
MA_OFFSETS = [0, 2545, 6965, 10649, 15487, 22633, 27261, 31708, 35466, 39214, 42381, 46313, 51039,
              54322, 57618, 60458]
# Runs the decoder knows (T197): scheme k repeats tile T197[6+k] for T197[k] cells.
RUNS = [(8, GRASS), (32, GRASS), (8, WATER), (32, WATER), (8, SAND), (8, ROCK)]

# Stage -> where side 0 and side 1 start (top-left cell of their main building).
BASES = {0: ((5, 5), (30, 23)), 1: ((5, 5), (50, 34)), 2: ((6, 6), (52, 36)), 3: ((6, 36), (52, 6)),
         4: ((6, 6), (52, 36)), 5: ((6, 6), (52, 36)), 6: ((6, 6), (84, 36)),
         7: ((6, 6), (52, 52)), 8: ((6, 52), (52, 6)), 9: ((6, 6), (52, 52)), 10: ((6, 52), (52, 6)),
         11: ((6, 6), (52, 52))}
# Stage -> the briefing's script (T303); skirmishes start without one.
BRIEFINGS = {0: 5, 1: 6, 2: 7, 3: 8, 4: 9, 5: 10, 6: 11}
# Script 26 opens the rest of the map after the objective of stage 0 or 5 (GameData.objectives);
# 59 is the ending (GameCanvas.confirmTextPage).
PAGES = {5: 2, 6: 1, 7: 1, 8: 1, 9: 1, 10: 1, 11: 1, 26: 1, 59: 1}


def tiles(R):
    """Tile sprites: a fill and two speckles. The decoder stores a tile up to 8 as itself plus 0..2;
    objects (175..179) stand on grass. Other tile values have no sprite and are never stored."""
    kinds = dict([(t, GRASS) for t in range(3)] + [(t, SAND) for t in range(3, 6)]
                 + [(t, DIRT) for t in range(6, 11)] + [(WATER, WATER), (ROCK, ROCK)]
                 + [(t, GRASS) for t in range(175, 180)])
    minimap = [0] * 256
    for n, (t, kind) in enumerate(sorted(kinds.items())):
        colour, speck, blocked, row = TILES[kind]
        p = 13 + 2 * n
        R.prim(p, 29, colour, 0, 0, 22, 16)
        R.prim(p + 1, 29, speck, 3 + 7 * (t % 3), 4 + 3 * (t % 2), 2, 1)
        R.sprite(t, [(p, 0, 0), (p + 1, 0, 0), (p + 1, 9, 6)])
        R.S[9][t] |= 8192 if blocked else 0
        minimap[t] = 3 if t >= 175 else row
    R.A[194] = minimap


def terrain(index):
    """Map `index` as rows of tiles: grass, a few ponds, a river with a ford, and objects."""
    w, h, seed, river = MAPS[index]
    rnd = random.Random(seed)
    m = [[GRASS] * w for _ in range(h)]
    keep = [(x, y) for b in BASES.values() for x, y in b]

    def clear(x, y):
        return all(abs(x - bx - 1) > 6 or abs(y - by - 1) > 5 for bx, by in keep)

    for _ in range(w * h // 700):
        cx, cy, r = rnd.randrange(4, w - 4), rnd.randrange(4, h - 4), rnd.randrange(2, 4)
        for y in range(cy - r - 1, cy + r + 2):
            for x in range(cx - r - 1, cx + r + 2):
                if 0 <= x < w and 0 <= y < h and clear(x, y):
                    d = (x - cx) ** 2 + (y - cy) ** 2
                    m[y][x] = WATER if d <= r * r else (SAND if d <= (r + 1) ** 2 and m[y][x] != WATER else m[y][x])
    if river:
        x = w // 2
        for y in range(h):
            for dx in (-1, 0, 1):
                m[y][x + dx] = SAND if abs(y - h // 2) < 2 else WATER
            x += rnd.choice((-1, 0, 0, 1)) if 6 < x < w - 7 else 0
    objects = 0
    for kind, count in ((TREE, 24), (STONE, 12), (BUSH, 10)):
        for _ in range(count):
            for _ in range(20):
                x, y = rnd.randrange(2, w - 2), rnd.randrange(2, h - 2)
                if m[y][x] == GRASS and clear(x, y) and objects < 48:
                    m[y][x] = kind
                    objects += 1
                    break
    return border(m)


def border(m):
    """Rock along the top and bottom rows and the right column, as decodeMap blocks them."""
    w = len(m[0])
    for row in m:
        row[w - 1] = ROCK
    m[0] = [ROCK] * w
    m[-1] = [ROCK] * w
    return m


# Each stage's first stocks, both sides (table 263's row).
STOCK = [60, 40, 20] + [0] * 8 + [3, 2, 1] + [0] * 8


def people(side, x, y):
    """A camp's people below its buildings: three adults, and on side 0 two children."""
    return [(side, -1, x + n, y + 4, 20 if n < 3 else 5) for n in range(5 if side == 0 else 3)]


def animals(R, stage):
    """Three grass cells for animals on the stage's part of its map, away from the camps."""
    index = R.A[248][stage]
    m = terrain(index)
    w, h = (40, 32) if stage == 0 else (64, 48) if stage == 5 else MAPS[index][:2]
    rnd = random.Random(stage)
    cells = []
    while len(cells) < 3:
        x, y = rnd.randrange(3, w - 3), rnd.randrange(3, h - 3)
        if m[y][x] == GRASS and all(abs(x - bx - 1) > 8 or abs(y - by - 2) > 8 for bx, by in BASES[stage]):
            cells.append((x, y))
    return cells


def encode(m):
    """The run-length code decodeMap decodes: a scheme byte 250+k for a known run, else a tile."""
    flat = [t for row in m for t in row]
    out, i = bytearray(), 0
    while i < len(flat):
        t, n = flat[i], 1
        while i + n < len(flat) and flat[i + n] == t:
            n += 1
        for k, (length, tile) in sorted(enumerate(RUNS), key=lambda e: -e[1][0]):
            while tile == t and n >= length:
                out.append(250 + k)
                i, n = i + length, n - length
        out += bytes([t]) * n
        i += n
    return out


def stage_tables(R):
    sizes = []
    for stage in range(17):
        m = R.A[248][stage]
        sizes += MAPS[m][:2] if m in MAPS else [0, 0]
    R.A[149] = sizes
    R.A[197] = [n for n, _ in RUNS] + [t for _, t in RUNS]
    R.LISTS[0][121] = 9983              # the whole world is cleared at a stage start
    cameras, stock = [], []
    for stage in range(12):
        (x0, y0), (x1, y1) = BASES[stage]
        rows = []
        # Stages 1 and 6 go on from 0 and 5 on the whole map (GameCanvas.enterNextStage): only side 1's
        # new camp is placed; stage 0 has no rival.
        sides = [(side, base) for side, base in ((0, (x0, y0)), (1, (x1, y1)))
                 if (side, stage) not in ((0, 1), (0, 6), (1, 0))]
        # buildings first: a main building (kind 0), a house (kind 2) each, then people, animals
        for side, (x, y) in sides:
            rows += [(side, 0, x, y, 0), (side, 2, x + 4, y, 0)]
        for side, (x, y) in sides:
            rows += people(side, x, y)
        rows += [(0, -2, x, y, 0) for x, y in animals(R, stage)]
        R.A[250 + stage] = [r[i] for i in range(5) for r in rows]
        R.A.setdefault(262, [0] * 17)[stage] = len(rows)
        cameras += [x0 + 6, y0 + 5]
        stock += STOCK
    R.A[150] = cameras + [0] * 10
    # The campaign's objectives, one a stage (objective stage + 1, slot stage): T296 the type (1
    # food to 10 x T298, 4 no rival left), read by GameData.objectives.
    R.A[294] = list(range(7)) + [0] * 9
    R.A[296] = [1, 4, 4, 4, 4, 4, 4] + [0] * 25
    R.A[298] = [10] + [0] * 31
    R.A[263] = stock + [0] * 22 * 5
    for index in MAPS:
        data = encode(terrain(index))
        assert len(data) <= MA_OFFSETS[index + 1] - MA_OFFSETS[index], index
        R.MA[MA_OFFSETS[index]:MA_OFFSETS[index] + len(data)] = data


def briefings(R):
    """Scripts (advanceSequence): a step a page of text (message 71 + step), actor slot 0, no camera
    move, step type 0 (T155 all zero: no bars, curtains or battle view)."""
    t303 = [0] * 17
    t310 = [0] * 160
    steps = 0
    for stage, action in BRIEFINGS.items():
        t303[stage] = action
    for action in range(70):
        t310[action] = steps
        steps += PAGES.get(action, 0)
    t310[70] = steps
    R.A[303] = t303
    R.A[310] = t310                     # +71: each script's actor group, group 0 here
    R.A[311] = [0] * 687
    R.A[155] = [0] * 112
    R.A[154] = [0] * 17
    R.A[156] = [0]
    R.A[157] = [0, 0]
    # Panel 13 shows the page: it stands at V4Screen.panelX/panelY, (110, 70) here. Value slots
    # from 61: 61 marks the text for redrawing, 62 is the title (label 82 + the stage's map).
    R.prim(250, 30, 3, 0, 0, 80, 56)    # the page, 320x224
    R.prim(251, 30, 3, 0, 0, 76, 36)    # its text, 304x144
    R.prim(252, 30, 2, 0, 0, 80, 5)     # the title bar, 320x20
    R.group(86, 600, [(250, -110, -70, 0, 0), (251, -102, -40, 0, 1), (3, 0, 0, 3, 0),
                      (252, -110, -70, 0, 1), (6, 50, -66, 3, 1)])
    panels = R.A.setdefault(195, [0] * 100)
    panels[13], panels[53], panels[73] = 0, 86, 61


def cursor(R):
    """The map cursor and markers (drawMap, drawTargets, drawSelection, drawCursor): frames drawn
    over a 22x16 cell."""
    p, s, blank = 200, 1300, 1299          # sprite 1299 has nothing in it: the off frames
    for a, colour, inset in ((32, 4, 0), (33, 1, 0), (34, 6, 0), (37, 4, 2), (38, 1, 2), (39, 6, 2),
                             (35, 1, 5), (36, 6, 5), (40, 6, 3), (41, 5, 3), (43, 6, 7), (44, 12, 7),
                             (45, 12, 7), (46, 1, 7), (47, 4, 7), (49, 6, 1), (48, 1, 1), (50, 4, 1), (51, 1, 1),
                             (107, 4, 4)):
        R.prim(p, 28, colour, inset, inset, 21 - 2 * inset, 15 - 2 * inset)
        R.sprite(s, [(p, 0, 0)])
        R.anim(a, [s] * 6 + [blank] * 2)
        p, s = p + 1, s + 1
    # The corners of the building under the cursor (a primitive's own x can't be negative).
    R.prim(p, 29, 4, 0, 0, 4, 4)
    for a, (dx, dy) in zip((6, 7, 8, 9), ((0, 0), (-4, 0), (0, -4), (-4, -4))):
        R.sprite(s, [(p, dx, dy)])
        R.anim(a, [s])
        s += 1
    p += 1
    for a, colour in ((30, 6), (31, 4)):    # the two map markers' signs in the top bar
        R.prim(p, 29, colour, 0, 0, 8, 8)
        R.sprite(s, [(p, 0, 0)])
        R.anim(a, [s])
        p, s = p + 1, s + 1


def build(R):
    # Fog (drawMap): 11 hides an unexplored cell at the map's edge or beside explored land
    # (drawn 3, 2 up-left), 12 marks explored land out of sight (drawn 2, 4 up-left).
    R.prim(11, 29, 0, 3, 2, 22, 16)
    R.prim(12, 28, 13, 2, 4, 21, 15)
    tiles(R)
    stage_tables(R)
    briefings(R)
    cursor(R)
    # The selection lists removeFromGroup takes a unit out of, besides list 4: the groups of 7 and 9
    # (rows 2 and 3) and row 1; row 0 is storeGroup's scratch copy.
    R.A[125] = [1, 2, 3, -1]
    panels = R.A.setdefault(195, [0] * 100)
    panels[1] = 10                      # the bottom bar in play: layer 10, 38 px (Loader)
    panels[17] = 12                     # soft keys in play: not shown (row 12 of areaY is 0)
