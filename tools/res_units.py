"""Units, buildings and map objects as drawn in play, and the tables their readers use.

make_resources.main calls build(R) with R = the make_resources module. The readers are in
GameCanvas.java: drawUnit, drawPose, markSelection, pickAdultPiece (people, mode 29; animals, mode
108), drawUnitMarks (a unit's marks, hp bar and emotes), drawObject, drawObjectParts (buildings,
markers, map objects), drawEffects, drawCollapses, drawMap, drawTargets (effects, hp bars of
buildings), createUnit, rollAgeStat, placeBuilding, canPlace, placeResource (placement).

Everything is drawn with shape primitives (no /pi0 images).
* People: one pose for every set, direction and frame (children: set 14, a smaller pose). The body
  is blue for side 0 and red for side 1; women wear a longer tunic; the hair tells the age. The
  side 0 chief wears a yellow crown, a girl a white headband; weapons by world[6565+u] (T145).
* Buildings: light walls with a door and a sign of their kind, under a roof in the side's colour
  (a kind-6 record of part 1: animation a for ids 1..30, a+1 for ids 31..60). Construction sites
  (kinds 12..19) are posts and logs with a flag in the side's colour. The placement preview draws
  the kind's walls and a white frame over the footprint (kind-0 record, pass 2 only).
* Map objects (markers of kinds 1..7): 1 tree, 2 rock, 3 berry bush, 4 fruit tree, 5 fence,
  6 food cache, 7 bones.

Ids: primitives 300.., sprites 603, 606..620 (selection mark, rank signs, hp bars) and 700..1199,
animations 52..64 and 91 (roofs, walls, site flags, two map objects), 65..90, 92, 93, 96..99 (marks
and effects), all of one frame; groups 1..33 from record 0 on; sets, frames, poses and pieces from
0; /a entries 1, 41, 42, 99, 110, 113, 128, 138, 141, 145, 180, 189; LISTS[0][29, 30, 108, 109].
"""

SIDE = (7, 6)                       # blue, red
SKIN, WOOD, DARK, OUTLINE = 9, 2, 3, 0

# ---- primitives and sprites ----

_prims = {}
_next = [300]


def prim(R, kind, colour, x, y, w, h):
    """A primitive (shared when identical); returns its id."""
    key = (kind, colour, x, y, w, h)
    if key not in _prims:
        assert _next[0] < 900
        R.prim(_next[0], kind, colour, x, y, w, h)
        _prims[key] = _next[0]
        _next[0] += 1
    return _prims[key]


def pic(R, s, shapes):
    """Sprite s from shapes (kind, colour, x, y, w, h); 27 line (w, h the end), 28 frame, 29 fill.
    A primitive's own x must be 0..127, so a negative x goes into the child's offset."""
    children = []
    for kind, colour, x, y, w, h in shapes:
        dx = min(0, x)
        children.append((prim(R, kind, colour, x - dx, y, w - dx if kind == 27 else w, h), dx, 0))
    R.sprite(s, children)


def box(colour, x, y, w, h, edge=OUTLINE):
    """A filled rectangle with a 1 px edge."""
    return [(29, colour, x, y, w, h), (28, edge, x, y, w - 1, h - 1)]


def fill(colour, x, y, w, h):
    return (29, colour, x, y, w, h)


def line(colour, x0, y0, x1, y1):
    return (27, colour, x0, y0, x1, y1)


# ---- people (drawUnit, drawPose, markSelection, pickAdultPiece) ----

BODY, BODY_CHILD, HEAD, HEAD_CHILD, HAT, HAND, OFFHAND, BACK = 700, 900, 840, 902, 910, 920, 922, 924
ANIMAL, DEAD = 930, 932
ANIMAL_SET = 160                    # T184[kind] = 160 draws a native animal with this pose


def people(R):
    # Adult bodies: pickAdultPiece adds 72 * (looks bit 2) + 36 for side 1 + 18 for a woman.
    for k in range(8):
        side, woman, belt = k // 2 % 2, k % 2, k // 4
        if woman:
            shapes = box(SIDE[side], 0, 0, 10, 8) + [fill(DARK, 2, 8, 2, 2), fill(DARK, 6, 8, 2, 2)]
        else:
            shapes = box(SIDE[side], 0, 0, 10, 6) + [fill(DARK, 2, 6, 2, 4), fill(DARK, 6, 6, 2, 4)]
        if belt:
            shapes.append(fill(DARK, 1, 3, 8, 1))
        pic(R, BODY + 18 * k, shapes)
    # A child drawn with an adult pose adds 1 for side 1.
    pic(R, BODY + 1, box(SIDE[1], 0, 0, 10, 6) + [fill(DARK, 2, 6, 2, 4), fill(DARK, 6, 6, 2, 4)])
    # Adult heads: +0 age 50 and over (grey), +12 woman, +24 age 30..49, +36 younger; +1 a child's.
    for off, hair in ((0, 8), (12, WOOD), (24, DARK), (36, OUTLINE), (1, DARK)):
        shapes = [fill(hair, 4, 0, 4, 2), fill(SKIN, 4, 2, 4, 3)]
        if off == 12:
            shapes += [fill(hair, 3, 1, 1, 4), fill(hair, 8, 1, 1, 4)]
        pic(R, HEAD + off, shapes)
    # Children: body +1 for side 1, head + (looks & 1).
    for side in (0, 1):
        pic(R, BODY_CHILD + side, box(SIDE[side], 0, 0, 8, 4)
            + [fill(DARK, 1, 4, 2, 3), fill(DARK, 5, 4, 2, 3)])
    pic(R, HEAD_CHILD, [fill(DARK, 4, 0, 4, 2), fill(SKIN, 4, 2, 4, 3)])
    pic(R, HEAD_CHILD + 1, [fill(4, 4, 0, 4, 2), fill(SKIN, 4, 2, 4, 3)])
    # Class 7 (head wear): +0 headband (girls; T42 value 1), +1 feather (T42 value 2), +2 the chief's crown.
    pic(R, HAT, [fill(1, 4, 1, 4, 1)])
    pic(R, HAT + 1, [fill(1, 4, 1, 4, 1), fill(1, 8, -3, 1, 4)])
    pic(R, HAT + 2, [fill(4, 4, -1, 4, 2), fill(4, 4, -3, 1, 2), fill(4, 7, -3, 1, 2)])
    # Weapons (T145): class 5 club / stone axe, class 6 bow / sling, class 8 spear on the back.
    pic(R, HAND, [fill(WOOD, 0, 0, 2, 6), fill(DARK, 0, -1, 2, 2)])
    pic(R, HAND + 1, [line(WOOD, 1, 0, 1, 7), fill(8, 0, -1, 3, 2)])
    pic(R, OFFHAND, [line(WOOD, 2, 0, 0, 3), line(WOOD, 0, 3, 2, 6), line(1, 2, 0, 2, 6)])
    pic(R, OFFHAND + 1, [line(DARK, 2, 0, 2, 5), fill(8, 1, 5, 2, 2)])
    pic(R, BACK, [line(WOOD, 0, 0, 0, 13), fill(8, 0, -2, 1, 2)])
    # A four-legged animal (mode 108), brown.
    pic(R, ANIMAL, box(WOOD, 0, 0, 12, 5) + [fill(DARK, 1, 5, 2, 4), fill(DARK, 9, 5, 2, 4),
                                               line(DARK, 0, 1, -2, 4)])
    pic(R, ANIMAL + 1, box(WOOD, 0, 0, 5, 4) + [fill(DARK, 1, -1, 1, 1)])
    # The dead, lying (class 1: drawn as it is), and a missile in flight (drawMissiles).
    pic(R, DEAD, box(DARK, 0, 0, 14, 4) + [fill(SKIN, 14, 0, 3, 4)])
    pic(R, 292, [line(WOOD, 0, 2, 6, 0), fill(8, 6, 0, 2, 2)])

    # Poses: pieces (class, id, x, y) from the unit's cell corner; ids >= 700 are sprites.
    # Class 10 with id 1 is never drawn: it places the selection mark 603 (markSelection).
    adult = [(10, 1, 5, 12), (8, BACK, 17, 1), (0, BODY, 6, 5), (9, HEAD, 5, 0), (7, HAT, 5, 0),
             (5, HAND, 16, 6), (6, OFFHAND, 3, 5)]
    child = [(10, 1, 6, 13), (0, BODY_CHILD, 7, 8), (9, HEAD_CHILD, 5, 3), (7, HAT, 5, 3)]
    animal = [(0, ANIMAL, 3, 7), (9, ANIMAL + 1, 14, 4)]
    dead = [(1, DEAD, 3, 11)]
    piece = 0
    for pose, pieces in enumerate((adult, child, animal, dead)):
        # drawUnit draws pose + 48 after a kind-5 building record set carryPose: the same pose.
        for p in (pose, pose + 48):
            R.S[8][p], R.B[15][p] = piece, len(pieces)
            for cls, i, x, y in pieces:
                R.S[7][piece], R.B[12][piece], R.B[13][piece] = i, x, y
                R.B[14][piece] = cls | (128 if i >= 700 else 0)
                piece += 1
    # Sets: 8 directions x 8 frame offsets (+ 8 spare) per set, every frame the set's pose. Every
    # set shows the adult pose except sets 1 and 14 (children: walking, standing), 2 and
    # ANIMAL_SET (an animal walking, standing) and 10 (the dead).
    for block, pose in enumerate((0, 1, 2, 3)):
        for f in range(72):
            R.S[4][72 * block + f] = pose
    for s in range(162):
        R.S[2][s] = {1: 72, 14: 72, 2: 144, ANIMAL_SET: 144, 10: 216}.get(s, 0)
        R.B[4][s] = 8
    R.LISTS[0][29], R.LISTS[0][30] = 2929, 3030     # world columns: a person's set and frame
    R.LISTS[0][108], R.LISTS[0][109] = 9557, 9579   # an animal's set and frame (22 wide)

    # Marks drawn by markSelection, drawUnitMarks from the head (class 9) piece.
    pic(R, 603, [(28, 4, 0, 0, 11, 3)])                         # selected: a yellow ring at the feet
    for n, colour in enumerate((9, 8, 1, 4, 6)):                # rank 5.. (606 + level - 5)
        pic(R, 606 + n, box(colour, 5, -6, 3, 4))
    for b in range(6):                                          # a unit's hp bar, max hp / 20 = b
        R.sprite(611 + b, [(prim(R, 28, OUTLINE, 0, 0, 9 + 2 * b, 3), 1 - b, -5)])
    for b in range(6, 10):                                      # a building's, max hp / 80 + 6
        pic(R, 611 + b, [(28, OUTLINE, 0, 0, 21, 3)])
    R.A[128] = [8 + 2 * b for b in range(7)] + [20, 20, 20]     # bar widths by index

    R.A[1] = [1, 1, 0, -1, -1, -1, 0, 1, 0, 1, 1, 1, 0, -1, -1, -1]   # dx, dy of facing 0 E .. 7 NE
    R.A[99] = list(range(8)) * 4                               # direction remap: none
    R.A[41] = [0] * 128                                        # job (world[6464+u]) -> T42 row
    R.A[42] = [0, 1, 2]                                        # head wear: 0 none, v: HAT + v - 1
    # Weapon world[6565+u] -> the piece class that shows it (0 none): 0 club, 1 spear, 2 bow,
    # 3 club; 4 stone axe and 5 sling are the +1 pictures of classes 5 and 6; 9 = unarmed.
    R.A[145] = [5, 8, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]
    # Stat world[2727+u] = base + rand(spread), rows man / woman, columns tier 0..4 (child, adult
    # under 35, older, side 1, the side 1 leader); the spreads must not be 0.
    R.A[189] = [2, 3, 5, 4, 4, 3, 5, 3, 8, 2,
                2, 3, 4, 4, 3, 3, 4, 3, 7, 2]
    R.A[180] = [20, 60, 40, 30, 20, 50, 30, 20]                # animal hp by kind
    R.A[184] = [ANIMAL_SET] * 8                                # an animal's standing set by kind
    R.A[179] = [6] * 8                                         # its speed (into T15) by kind


# ---- buildings and map objects (drawObject, drawObjectParts, groups) ----

# Building kind: (width, height, hp by level 1..3, costs food/wood/stone, wall colour, sign).
KINDS = {
    0: (3, 2, (120, 127, 127), (0, 30, 20), 9, "banners"),   # the main building
    1: (2, 2, (60, 80, 100), (0, 20, 10), 9, "anvil"),
    2: (2, 2, (50, 70, 90), (0, 15, 0), 9, "window"),        # house
    3: (2, 1, (40, 60, 80), (0, 10, 10), 11, "window"),
    4: (2, 2, (60, 80, 100), (0, 20, 0), 11, "grain"),       # shows side 0's food (frame 4)
    5: (2, 2, (70, 90, 110), (0, 10, 25), 8, "window"),
    6: (2, 2, (60, 80, 100), (10, 20, 10), WOOD, "tools"),
    7: (1, 1, (30, 40, 50), (0, 8, 0), 9, ""),
    8: (2, 2, (80, 100, 120), (10, 25, 15), 13, "spears"),
    9: (2, 1, (40, 60, 80), (0, 10, 15), 8, "window"),
    10: (1, 1, (40, 60, 80), (0, 5, 15), 8, "slit"),
    11: (3, 2, (100, 120, 127), (20, 30, 30), 11, "window"),
    24: (1, 1, (20, 30, 40), (0, 5, 0), 11, ""),
    25: (1, 1, (20, 30, 40), (0, 0, 5), 8, ""),
}
SIZES = [(1, 1), (2, 1), (2, 2), (3, 2)]
SITE_OF_SIZE = {size: 12 + n for n, size in enumerate(SIZES)}       # sites 12..15, again 16..19
ROOF = {size: 52 + 2 * n for n, size in enumerate(SIZES)}          # animation pairs 52..59
SITE_FLAG = 60                                                     # 60 side 0, 61 side 1
WALLS_ANIM = {4: 62, 6: 63}       # kinds whose walls cannot be kind-1 records (frames 4 and 6)
OBJECT_ANIM = {4: 64, 6: 91}      # the same for map objects


def roof_height(h):
    return 7 if h == 1 else 12


def walls(kind):
    """The shapes of a building's walls, door and sign (not the roof)."""
    w, h, _, _, colour, sign = KINDS[kind]
    W, H, top = 22 * w, 16 * h, roof_height(h)
    shapes = box(colour, 1, top, W - 2, H - top - 1, DARK)
    if sign != "slit":
        shapes.append(fill(DARK, W // 2 - 3, H - 8, 6, 7))
    wall = top + 2                            # the top of the space beside the door
    signs = {
        "banners": [fill(4, 10, wall, 4, 10), fill(4, W - 14, wall, 4, 10)],
        "anvil": [fill(8, W - 14, wall + 2, 8, 3), fill(8, W - 12, wall + 5, 4, 4)],
        "window": box(4, 5, wall, 5, 4, DARK),
        "grain": [],
        "tools": [line(8, W - 13, wall, W - 13, H - 4), line(8, W - 9, wall, W - 9, H - 4),
                  line(8, W - 15, wall + 2, W - 7, wall + 2)],
        "spears": [line(WOOD, W - 15, wall, W - 5, H - 4), line(WOOD, W - 5, wall, W - 15, H - 4)],
        "slit": [fill(OUTLINE, W // 2 - 1, wall, 2, 5)],
        "": [],
    }
    return shapes + signs[sign]


def records(R, first, groups):
    """Groups g from record `first` on, each a list of (id, x, y, kind, part, layer)."""
    k = first
    for g in sorted(groups):
        R.S[0][g], R.B[0][g] = k, len(groups[g])
        for i, x, y, kind, part, layer in groups[g]:
            R.S[1][k], R.B[1][k], R.B[2][k] = i, x, y
            R.B[3][k] = kind | part << 3 | layer << 6
            k += 1
    assert k <= 400


def buildings(R):
    groups = {}
    s = 1000
    for (w, h), a in ROOF.items():                    # roofs: side 0 blue (a), side 1 red (a + 1)
        W, top = 22 * w, roof_height(h)
        for side in (0, 1):
            pic(R, s, box(SIDE[side], 0, 0, W, top) + [line(OUTLINE, 2, top // 2, W - 3, top // 2)])
            R.anim(a + side, [s])
            s += 1
    outline = {}
    for (w, h) in SIZES:                              # preview: a white frame over the footprint
        pic(R, s, [(28, 1, 0, 0, 22 * w - 1, 16 * h - 1)])
        outline[w, h] = s
        s += 1
    for side in (0, 1):                               # a site's flag on its right-hand post
        pic(R, s, [line(DARK, 0, 0, 0, 9), fill(SIDE[side], 1, 0, 5, 3)])
        R.anim(SITE_FLAG + side, [s])
        s += 1
    # The grain of kind 4: sprite +0..2 by side 0's food (sideStats[0][0] 5..19, 20..34, 35..),
    # +2 always for side 1.
    grain = s
    for n in range(3):
        pic(R, grain + n, box(4, 0, 8 - 3 * n, 6 + 3 * n, 3 + 3 * n, WOOD))
    s += 3
    for kind in KINDS:
        w, h = KINDS[kind][:2]
        if kind in WALLS_ANIM:                        # walls as an animation (kind-6 record, part 0)
            pic(R, s, walls(kind))
            R.anim(WALLS_ANIM[kind], [s])
            recs = [(WALLS_ANIM[kind], 0, 0, 6, 0, 0)]
        else:
            pic(R, s, walls(kind))
            recs = [(s, 0, 0, 1, 0, 0)]
        s += 1
        recs.append((ROOF[w, h], 0, 0, 6, 1, 0))
        if kind == 4:
            recs.append((grain, 22 * w - 14, 16 * h - 14, 1, 0, 0))
        recs.append((outline[w, h], 0, 0, 0, 0, 0))
        groups[kind + 1] = recs
    for n, (w, h) in enumerate(SIZES * 2):            # construction sites 12..19
        W, H = 22 * w, 16 * h
        pic(R, s, [fill(WOOD, 2, 2, 2, H - 4), fill(WOOD, W - 4, 2, 2, H - 4), line(WOOD, 2, 3, W - 3, 3),
                   (28, DARK, 2, 2, W - 5, H - 5), fill(9, W // 2 - 5, H - 5, 10, 2),
                   fill(WOOD, W // 2 - 4, H - 7, 8, 2)])
        groups[13 + n] = [(s, 0, 0, 1, 0, 0), (SITE_FLAG, W - 9, 0, 6, 1, 0), (outline[w, h], 0, 0, 0, 0, 0)]
        s += 1
    for kind, colour in ((20, 5), (21, 4), (22, 1)):  # markers 20..22: a flag on a pole
        pic(R, s, [line(DARK, 10, 2, 10, 14), fill(colour, 11, 2, 6, 4)])
        groups[kind + 1] = [(s, 0, 0, 1, 0, 0), (outline[1, 1], 0, 0, 0, 0, 0)]
        s += 1
    pic(R, s, [(28, 1, 2, 2, 17, 11), line(DARK, 10, 2, 10, 12)])   # cell -123: a placement on its way
    groups[24] = [(s, 0, 0, 1, 0, 0)]
    s += 1
    assert s <= 1100

    # Map objects, kind k -> group k + 26, drawn at the cell's corner.
    objects = {
        1: [fill(WOOD, 9, 9, 4, 6), fill(10, 6, 0, 10, 11), fill(10, 4, 2, 14, 7),
            fill(5, 8, 2, 2, 2), fill(5, 12, 4, 2, 2), fill(5, 7, 6, 2, 2)],
        2: box(8, 4, 6, 14, 8, 13) + [fill(1, 7, 8, 3, 1), fill(13, 12, 10, 3, 2)],
        3: [fill(10, 5, 6, 12, 9), fill(10, 3, 8, 16, 6), fill(6, 6, 9, 2, 2), fill(6, 11, 8, 2, 2),
            fill(6, 15, 10, 2, 2), fill(6, 9, 12, 2, 2)],
        4: [fill(WOOD, 9, 9, 4, 6), fill(10, 6, 0, 10, 11), fill(10, 4, 2, 14, 7),
            fill(4, 7, 3, 2, 2), fill(4, 12, 5, 2, 2), fill(4, 9, 7, 2, 2), fill(4, 14, 2, 2, 2)],
        5: [fill(WOOD, 0, 5, 22, 2), fill(WOOD, 0, 10, 22, 2)]
        + box(9, 1, 1, 3, 14, DARK) + box(9, 9, 1, 3, 14, DARK) + box(9, 17, 1, 3, 14, DARK),
        6: box(WOOD, 5, 8, 12, 6, DARK) + [fill(6, 6, 5, 4, 3), fill(4, 11, 5, 4, 3)],
        7: [line(1, 5, 10, 16, 12), line(1, 6, 13, 15, 8), fill(1, 4, 9, 2, 2), fill(1, 15, 11, 2, 2),
            fill(1, 14, 7, 2, 2), fill(1, 5, 13, 2, 2)],
    }
    s = 1100
    for kind, shapes in objects.items():
        pic(R, s, shapes)
        if kind in OBJECT_ANIM:
            R.anim(OBJECT_ANIM[kind], [s])
            groups[kind + 26] = [(OBJECT_ANIM[kind], 0, 0, 6, 0, 0)]
        else:
            groups[kind + 26] = [(s, 0, 0, 1, 0, 0)]
        s += 1
    records(R, 0, groups)
    R.A[110] = [0, 50, 80, 20, 30, 10, 100, 100]      # a new object's amount (world[9883+i]) by kind

    # T138: 21 rows of 26 columns (one per kind; the cost rows also by item).
    t = [[0] * 26 for _ in range(21)]
    for kind in range(26):
        w, h = KINDS[kind][:2] if kind in KINDS else SIZES[(kind - 12) % 4] if kind < 20 else (1, 1)
        t[4][kind], t[5][kind] = w, h
        t[6][kind] = -1                               # no animation 40 over it (unless 8627 is 1/2)
        hp = KINDS[kind][2] if kind in KINDS else (1, 1, 1)   # a site starts at 1 hp
        t[7][kind], t[8][kind], t[9][kind] = hp
        t[16][kind] = SITE_OF_SIZE[w, h] if kind < 12 else kind   # what the build menu places
    for kind in range(12):                            # costs: columns kind and kind + 12
        for col in (kind, kind + 12):
            cost = KINDS[kind][3]
            for r in range(3):
                t[10 + r][col] = cost[r]
            t[18][col] = sum(1 for c in cost if c)
            t[13][col], t[14][col] = 2 + KINDS[kind][0] * KINDS[kind][1], 1 + (KINDS[kind][0] > 1)
    R.A[138] = [v for row in t for v in row]
    R.A[113] = [1] * 50                               # default level by stage block 0 / 12 / 24
    R.A[141] = [-1, 0, 1, -1, 0, 1, -1, 0, 1, -1, -1, -1, 0, 0, 0, 1, 1, 1]   # 3x3 area (drawTargets)


# ---- marks and effects: animations 65..90, 92, 93, 96..99, one frame each ----

def effects(R):
    s = 950
    frames = {}
    # 65..67 / 70..72: an order over the unit (from the body piece): go, work, attack; solid while
    # pending, outlined once taken.
    for n, colour in enumerate((4, 1, 6)):
        frames[65 + n] = [fill(colour, 2, -15, 7, 1), fill(colour, 3, -14, 5, 1), fill(colour, 4, -13, 3, 1),
                          fill(colour, 5, -12, 1, 1)]
        frames[70 + n] = [line(colour, 2, -15, 8, -15), line(colour, 2, -15, 5, -12),
                          line(colour, 8, -15, 5, -12)]
    # 68 / 73: a target cell (drawTargets), pending / taken; 73 also marks a unit's flag 4.
    frames[68] = [line(4, 8, 5, 13, 10), line(4, 13, 5, 8, 10)]
    frames[73] = [line(1, 8, 5, 13, 10), line(1, 13, 5, 8, 10)]
    frames[69] = [fill(6, 1, 1, 2, 2), fill(6, 6, 3, 2, 2)]              # a unit's flag 8: hurt
    # 74: dust over a building coming down (drawCollapses); 75: cells -114..-116 blinking.
    frames[74] = [fill(11, 4, 6, 14, 6), fill(11, 7, 3, 8, 3), fill(8, 6, 8, 2, 2), fill(8, 13, 7, 2, 2)]
    frames[75] = [(28, 4, 2, 2, 17, 11)]
    frames[76] = [fill(8, 8, 6, 5, 4)]                                 # a puff, for effects
    for n, colour in enumerate((6, 7, 5, 4, 2, 8, 12, 10, 13, 3, 11, 0, 9)):   # emotes 77..89
        frames[77 + n] = box(1, 6, -12, 7, 6) + [fill(colour, 8, -10, 3, 2)]
    frames[90] = [fill(8, 0, -6, 3, 3), fill(8, 2, -10, 3, 3)]          # smoke (kind-4 records)
    for a in (92, 93, 96, 97, 98, 99):
        frames[a] = []                                                 # not used: nothing
    for a in sorted(frames):
        pic(R, s, frames[a])
        R.anim(a, [s])
        s += 1
    assert s <= 1000


# ---- the rules of the tick (GameData) ----

STEP = [2, 3, 3, 4, 4, 5, 5, 6, 6]     # ticks of a straight step by speed (1010) less running (7777)
PLACES = {1: 2, 4: 2}                  # people a forge and a granary take in
WORK_SET = 9                           # the set of a person at work (any set but 14 shows an adult)


def rules(R):
    R.A[15] = STEP + [round(t * 1.4) for t in STEP]
    # Running starts (T129/T131, rows by speed 5..8 in T130/T132) or stops (T133/T135, T134/T136)
    # mid-step, straight or diagonal (GameCanvas.orderUnit): the step's progress 0..15 rescaled.
    for first, start in ((129, True), (133, False)):
        for diagonal in (0, 1):
            steps = R.A[15][9 * diagonal:9 * diagonal + 9]
            rows, offsets = [], []
            for speed in range(5, 9):
                old, new = (steps[speed], steps[speed - 3]) if start else (steps[speed - 3], steps[speed])
                offsets.append(len(rows))
                rows += [min(new - 1, p * new // old) for p in range(16)]
            R.A[first + 2 * diagonal], R.A[first + 2 * diagonal + 1] = rows, offsets
    # Places in a building (T174[kind] its first, T174[kind + 1] the next kind's) and the set each
    # place's person works in (T173, and T176/T177 alike).
    starts, n = [], 0
    for kind in range(27):
        starts.append(n)
        n += PLACES.get(kind, 0)
    R.A[174] = R.A[177] = starts
    R.A[173] = R.A[176] = [WORK_SET] * max(n, 1)


def build(R):
    rules(R)
    people(R)
    buildings(R)
    effects(R)
