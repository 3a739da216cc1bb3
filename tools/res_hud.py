"""The in-game panels (the HUD): top and bottom bars, the unit panel, the item lists, the map
overview, the help pages and the prompt box, with their icons and the /a tables they read.

make_resources.main calls build(R) with R = the make_resources module. The readers are in
GameCanvas.java: drawPanel (a panel's records), drawElement, drawSpriteElement, drawNumberElement
(elements), updatePanel, updateBottomBar, updateUnitPanel, updateItemList, updateBuildList,
updateSoftKeys (the values each panel shows), drawItemList (the item list), drawSmallMap,
scrollSmallMap (the small map), drawHelp (help pages), buildList, addBuildingItems,
addOccupantItems, addBuildingOrders, addCommandItems, tickList, runListItem, assignJob, closeList,
refreshList, openPicker (which items a list holds).

How a panel's records work (drawPanel): each record is (id, x, y, index, type); index is the
element kind (0 primitive, 1 sprite id + value, 2 animation, 3 text or number), type 1 is a
background after which the next record takes the value of the panel's next value slot, type 2
hides a record while the current slot is negative; the type also aligns text (0 left, 1 middle,
2 right). Texts are labels (ids 5 and 6: label number = the value) and numbers (ids 1 and 2), so
every text a panel shows comes from a value slot. All open in-game panels are drawn anew each
frame (drawPanels), over the map.
"""

PRIM, SPRITE, ANIM, TEXT = 0, 1, 2, 3            # element kinds (the record's index)
NUM, MSG, LABEL, LABEL_BOLD = 1, 3, 5, 6         # text element ids: number, message box, labels
KEEP, BG, SHOW, FIXED = 0, 1, 2, 3               # record types
SKIP = [(0, 0, 0, PRIM, BG), (0, 0, 0, PRIM, KEEP)]  # takes a value slot and draws nothing

# Value slots (GameCanvas.dirtyFlags, shownValues) of each panel; 3..5, 7..29, 34..38, 47..51 and 56..58 are
# fixed by the readers, 52..55, 61..63, 72..73 and 80..81 belong to the menus and the briefing.
TOP, UNIT, LIST, BUILD, COSTS_H, COSTS_V, BOTTOM = 100, 7, 3, 34, 40, 43, 47
PROMPT, OVERVIEW, RESULTS, HELP0, HELP1 = 56, 66, 76, 84, 92

# Layers (index into Loader's layer tables): 0 = the top of the back buffer; 5 and 10 sit under
# the map view, 48 and 38 px high (GameCanvas.setPanels shrinks the view by their height).
TOP_LAYER, LIST_LAYER, BAR_LAYER = 0, 5, 10

# Panel -> (layer, group, first value slot, drawn every frame).
PANELS = {0: (TOP_LAYER, 104, TOP, 0), 1: (BAR_LAYER, 98, BOTTOM, 0), 2: (LIST_LAYER, 105, LIST, 0),
          3: (TOP_LAYER, 97, 0, 0), 4: (TOP_LAYER, 106, UNIT, 0), 5: (LIST_LAYER, 105, LIST, 0),
          6: (LIST_LAYER, 109, BUILD, 0), 7: (BAR_LAYER, 110, COSTS_H, 0),
          8: (BAR_LAYER, 113, COSTS_V, 0), 9: (BAR_LAYER, 99, BOTTOM, 0), 12: (TOP_LAYER, 114, PROMPT, 0),
          14: (TOP_LAYER, 96, OVERVIEW, 1), 16: (TOP_LAYER, 115, RESULTS, 0),
          18: (TOP_LAYER, 116, HELP0, 1), 19: (TOP_LAYER, 117, HELP1, 1)}

# Help pages (screen 25): topic 0 from the plain view, topic 1 with a person selected. Page n of a
# topic shows message 33 + T305[T306[topic] + n]; messages 40.. (33..39 are the placement notes).
# The soft keys cover the text bar's last line there, so a page has two lines.
HELP_PAGES = [[7, 8, 9, 10, 11, 12, 13], [14, 15, 16, 17]]

# Unit stats (world offsets) listed in shortLists from index 40 on; T147 picks 23 of them for
# the unit panel's slots 7..29 (slot 14 becomes the name label, slot 29 the load or 0).
SEX, AGE, HP, MAX_HP, AGE_TIER, TASK, NAME, SKILL, LOAD, LOAD_KIND = range(40, 50)
STAT_OFFSETS = {SEX: 1515, AGE: 1414, HP: 1919, MAX_HP: 6767, AGE_TIER: 2727, TASK: 2828,
                NAME: 6868, SKILL: 1616, LOAD: 3636, LOAD_KIND: 3535}
UNIT_STATS = [SEX, AGE, HP, HP, MAX_HP, AGE_TIER, TASK, NAME] + [SKILL] * 13 + [LOAD, LOAD_KIND]

# Top bar: people (shown as people / room, record 1019), then stocks 0..3 (food, wood, stone, hides).
STOCKS = [11, 0, 1, 2, 3]
# The build list (panelShown[6]): building kinds; the first 3 (6 later in stage 1) on stages 0 and 1.
BUILD_ITEMS = [2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11]
# A producer building's rows by level (T144 = starts into T143): jobs 0..5 and markers 6..8.
JOB_ROWS = [[0, 1, 2, 6], [0, 1, 2, 3, 6, 7], [0, 1, 2, 3, 4, 5, 6, 7, 8], [0, 1, 2, 3, 4, 5, 6, 7, 8]]
# Notice type -> icon (T304; the bottom bar's slot 51): 1 new villager, 3 death, 5 building placed,
# 8 building lost, 10 no room; others a plain sign.
NOTICE_ICONS = dict([(t, 6) for t in range(1, 32)] + [(1, 1), (3, 2), (5, 3), (8, 4), (10, 5)])

# Sprite ids.
SEL, UNSEL = 552, 553                     # list entry frames (listSpacing = first child's width + 9)
FOOD, WOOD, STONE = 632, 633, 634         # also the cost icons of drawSpriteElement
ITEM = 664                                # 664 + item: list icons of items 0..8
HIDES, PEOPLE, TOP_BG, BAR_BG, LIST_BG, UNIT_BG, BOX_BG, PAGE_BG, HELP_BG = range(1400, 1409)
DOT, KEY1, DOT_ON, GROUP7, GROUP9, NOTICE = 1409, 1410, 1412, 1413, 1416, 1420
SEX_ICON, AGE_ICON, LOAD_ICON, ARROWS, ITEM_ANIM, BLANK = 1440, 1442, 1450, 1470, 1500, 1530

FIRST_PRIM = 900


class Art:
    """Primitives from 900 on, made once per shape, and sprites built from shapes: ('f', colour, x,
    y, w, h) a fill, ('r', ...) a frame, ('l', colour, x0, y0, x1, y1) a line, ('F', ...) a fill at
    4x, ('n', w) an empty shape w wide (its width sets the list pitch). A shape's x may pass 127:
    the sprite then moves that child right instead (S10 bits 14-15 hold whole 128 px steps)."""

    KINDS = {'l': 27, 'r': 28, 'f': 29, 'F': 30, 'n': 31}

    def __init__(self, R):
        self.R, self.next, self.made = R, FIRST_PRIM, {}

    def prim(self, shape):
        if shape[0] == 'n':
            shape = ('n', 0, 0, 0, shape[1], 0)
        if shape not in self.made:
            assert self.next < 1300, "HUD primitives end at 1299"
            self.R.prim(self.next, self.KINDS[shape[0]], *shape[1:])
            self.made[shape] = self.next
            self.next += 1
        return self.made[shape]

    def sprite(self, s, shapes, x=0, y=0):
        children = []
        for sh in shapes:
            dx = 0
            if sh[0] in 'lrf' and sh[2] > 127 or sh[0] == 'l' and sh[4] > 127:
                line = sh[0] == 'l'
                dx = min(sh[2], sh[4]) if line else sh[2]
                sh = sh[:2] + (sh[2] - dx, sh[3], sh[4] - dx if line else sh[4]) + sh[5:]
            children.append((self.prim(sh), x + dx, y))
        self.R.sprite(s, [(p, cx % 128 if cx >= 0 else cx, cy) for p, cx, cy in children])
        for n, (p, cx, cy) in enumerate(children):
            if cx >= 128:
                self.R.S[10][(self.R.S[9][s] & 8191) + n] |= cx // 128 << 14


def hline(colour, y, x0=0, x1=320):
    """A 1 px line across, in fills up to 107 px wide."""
    return [('f', colour, a, y, min(107, x1 - a), 1) for a in range(x0, x1, 107)]


def frame(colour, x, y, w, h):
    """A 1 px frame of any size (a frame primitive is at most 127 px wide)."""
    return hline(colour, y, x, x + w) + hline(colour, y + h - 1, x, x + w) + [
        ('f', colour, x, y, 1, h), ('f', colour, x + w - 1, y, 1, h)]


# Seven-segment digits in a 4 x 6 box: segments a (top) b c d e f g (middle).
SEGS = {1: 'bc', 2: 'abged', 3: 'abgcd', 4: 'fgbc', 7: 'abc', 9: 'abcdfg'}


def digit(colour, d, x, y):
    ends = {'a': (0, 0, 4, 0), 'b': (4, 0, 4, 3), 'c': (4, 3, 4, 6), 'd': (0, 6, 4, 6),
            'e': (0, 3, 0, 6), 'f': (0, 0, 0, 3), 'g': (0, 3, 4, 3)}
    return [('l', colour, x + a, y + b, x + c, y + e) for a, b, c, e in (ends[s] for s in SEGS[d])]


def figure(colour, x, y):
    """A person, 7 x 12."""
    return [('f', colour, x + 2, y, 3, 3), ('l', colour, x + 3, y + 3, x + 3, y + 8),
            ('l', colour, x, y + 5, x + 6, y + 5), ('l', colour, x + 3, y + 8, x, y + 11),
            ('l', colour, x + 3, y + 8, x + 6, y + 11)]


SLASH = [('l', 6, 2, 16, 16, 2), ('l', 6, 3, 16, 16, 3)]
HUT = [('l', 11, 2, 9, 9, 2), ('l', 11, 9, 2, 16, 9), ('f', 9, 4, 9, 10, 7), ('f', 0, 8, 11, 3, 5)]
FLAG = [('l', 1, 5, 3, 5, 15), ('l', 1, 3, 15, 8, 15)]
HAMMER = [('l', 9, 5, 15, 11, 7), ('l', 9, 6, 15, 12, 7), ('f', 8, 8, 3, 8, 5)]
UP = [('l', 5, 8, 4, 8, 15), ('l', 5, 9, 3, 9, 15), ('l', 5, 10, 4, 10, 15), ('l', 5, 9, 3, 4, 8),
      ('l', 5, 9, 3, 14, 8)]
SWORDS = [('l', 1, 3, 14, 14, 3), ('l', 1, 3, 3, 14, 14), ('l', 4, 3, 11, 6, 14), ('l', 4, 11, 14, 14, 11)]

# List icons, 18 x 18: (tile colour, shapes). Items 0..5 are jobs (and the tools for them), 6..8
# the markers for them, 10..17 and 19..29 orders.
ICONS = {
    0: (10, [('l', 11, 4, 8, 14, 8), ('l', 11, 4, 8, 6, 15), ('l', 11, 14, 8, 12, 15),
             ('l', 11, 6, 15, 12, 15), ('l', 11, 6, 8, 9, 3), ('l', 11, 9, 3, 12, 8), ('f', 6, 7, 6, 4, 2)]),
    1: (10, [('l', 9, 5, 15, 12, 4), ('l', 9, 6, 15, 13, 4), ('f', 8, 10, 3, 5, 5)]),
    2: (10, [('l', 9, 9, 5, 9, 15), ('l', 8, 3, 6, 9, 3), ('l', 8, 9, 3, 15, 6), ('l', 8, 3, 7, 9, 4),
             ('l', 8, 9, 4, 15, 7)]),
    3: (10, [('l', 9, 3, 15, 13, 5), ('l', 1, 13, 5, 15, 3), ('l', 1, 11, 4, 15, 3), ('l', 1, 14, 7, 15, 3)]),
    4: (10, HAMMER),
    5: (10, [('f', 6, 5, 4, 8, 10), ('r', 4, 5, 4, 7, 9), ('l', 4, 9, 5, 9, 12)]),
    6: (3, FLAG + [('f', 6, 6, 3, 8, 5)]),
    7: (3, FLAG + [('f', 9, 6, 3, 8, 5)]),
    8: (3, FLAG + [('f', 8, 6, 3, 8, 5)]),
    10: (2, HUT),
    11: (2, FLAG + [('f', 4, 6, 3, 8, 5)]),
    12: (2, SWORDS),
    13: (2, [('r', 1, 3, 3, 8, 8), ('l', 1, 11, 11, 15, 15), ('l', 1, 12, 11, 15, 14)]),
    14: (2, FLAG + [('f', 4, 6, 3, 8, 5)] + SLASH),
    15: (2, SWORDS + SLASH),
    16: (2, UP),
    17: (2, HUT + [('l', 6, 3, 3, 15, 15), ('l', 6, 15, 3, 3, 15)]),
    19: (3, FLAG + [('f', 12, 6, 3, 8, 5)] + digit(1, 1, 11, 9)),
    20: (3, FLAG + [('f', 12, 6, 3, 8, 5)] + digit(1, 2, 11, 9)),
    21: (3, FLAG + [('f', 12, 6, 3, 8, 5)] + digit(1, 3, 11, 9)),
    22: (3, FLAG + [('f', 12, 6, 3, 8, 5)] + digit(1, 4, 11, 9)),
    23: (2, figure(1, 1, 3) + figure(1, 6, 3) + figure(1, 11, 3)),
    24: (2, figure(4, 6, 3)),
    25: (2, figure(1, 6, 3) + SLASH),
    26: (2, HAMMER + [('l', 5, 2, 5, 6, 5), ('l', 5, 4, 3, 4, 7)]),
    27: (2, UP + SLASH),
    28: (2, HAMMER + SLASH),
    29: (2, [('l', 4, 9, 2, 9, 10), ('l', 4, 9, 10, 6, 7), ('l', 4, 9, 10, 12, 7), ('r', 9, 4, 11, 10, 5)]),
}

# Small icons, 12 x 12: the stocks (and cost icons), people, sex, age.
SMALL = {
    FOOD: [('f', 6, 2, 3, 8, 8), ('l', 10, 6, 0, 6, 3), ('l', 5, 6, 1, 9, 0), ('l', 1, 4, 5, 4, 6)],
    WOOD: [('f', 2, 1, 4, 10, 5), ('f', 9, 9, 4, 2, 5), ('l', 3, 3, 5, 7, 5), ('l', 3, 2, 7, 6, 7)],
    STONE: [('f', 8, 2, 3, 9, 7), ('l', 13, 2, 10, 10, 10), ('l', 13, 11, 3, 11, 10), ('l', 1, 3, 4, 5, 4)],
    HIDES: [('f', 11, 2, 2, 8, 8), ('l', 9, 1, 1, 3, 3), ('l', 9, 10, 1, 8, 3), ('l', 9, 1, 10, 3, 8),
            ('l', 9, 10, 10, 8, 8)],
    PEOPLE: figure(1, 3, 0),
    SEX_ICON: [('r', 12, 1, 4, 6, 6), ('l', 12, 7, 4, 10, 1), ('l', 12, 7, 1, 10, 1),
               ('l', 12, 10, 1, 10, 4)],
    SEX_ICON + 1: [('r', 6, 3, 0, 6, 6), ('l', 6, 6, 7, 6, 11), ('l', 6, 4, 9, 8, 9)],
    AGE_ICON: [('l', 11, 2, 0, 9, 0), ('l', 11, 2, 11, 9, 11), ('l', 11, 3, 1, 8, 10), ('l', 11, 8, 1, 3, 10),
               ('l', 4, 4, 9, 7, 9)],
}


def icons(art):
    R = art.R
    for s, shapes in SMALL.items():
        art.sprite(s, shapes)
    for item, (tile, shapes) in ICONS.items():
        tile_shapes = [('f', tile, 0, 0, 18, 18), ('r', 0, 0, 0, 17, 17)] + shapes
        if item <= 8:
            art.sprite(ITEM + item, tile_shapes)
        else:
            # Items above 8 are drawn as animation `item` (one frame).
            art.sprite(ITEM_ANIM + item, tile_shapes)
            R.anim(item, [ITEM_ANIM + item])
    # The list: 30 px a entry (an empty 21 px shape first), a yellow frame round the chosen one.
    art.sprite(SEL, [('n', 21), ('r', 4, 0, 0, 29, 21)], -2, -2)
    art.sprite(UNSEL, [('n', 21)])
    # Animation 18 blinks a 7 x 4 box 11, 8 from where it is drawn: over a person of the list who
    # waits for a second FIRE, and round the cursor's cell on the map overview (record 1210 draws
    # it 11, 8 up-left of the cell, so it never leaves the small map). 3 marks a count that UP and
    # DOWN change (drawn at the icon + (6, 4); the count stands at + (25, 7)).
    art.sprite(ITEM_ANIM + 18, [('r', 4, 11, 8, 6, 3)])
    art.sprite(BLANK, [])
    R.anim(18, [ITEM_ANIM + 18] * 3 + [BLANK])
    art.sprite(ARROWS, [('l', 4, 16, 1, 19, -2), ('l', 4, 19, -2, 22, 1), ('l', 4, 16, 17, 19, 20),
                        ('l', 4, 19, 20, 22, 17)])
    R.anim(3, [ARROWS, ARROWS, ARROWS, BLANK])
    # Scroll arrows up (4, 94) and down (5, 95), for text that goes on.
    art.sprite(ARROWS + 1, [('l', 4, 0, 4, 4, 0), ('l', 4, 4, 0, 8, 4)])
    art.sprite(ARROWS + 2, [('l', 4, 0, 0, 4, 4), ('l', 4, 4, 4, 8, 0)])
    for a, s in ((4, ARROWS + 1), (94, ARROWS + 1), (5, ARROWS + 2), (95, ARROWS + 2)):
        R.anim(a, [s])
    # Bottom bar: the key 1 sign (a notice with a place), groups 7 and 9 (stored, active), notices.
    art.sprite(KEY1, [])
    art.sprite(KEY1 + 1, [('r', 4, 0, 0, 11, 11), ('l', 4, 4, 5, 6, 3)] + digit(4, 1, 2, 3))
    for base, d in ((GROUP7, 7), (GROUP9, 9)):
        art.sprite(base, [])
        art.sprite(base + 1, [('r', 8, 0, 0, 11, 11)] + digit(8, d, 4, 3))
        art.sprite(base + 2, [('f', 4, 0, 0, 12, 12)] + digit(0, d, 4, 3))
    signs = {1: [('l', 5, 6, 1, 6, 11), ('l', 5, 1, 6, 11, 6), ('l', 5, 5, 1, 5, 11), ('l', 5, 1, 5, 11, 5)],
             2: [('l', 6, 1, 1, 10, 10), ('l', 6, 10, 1, 1, 10), ('l', 6, 2, 1, 10, 9), ('l', 6, 9, 1, 1, 9)],
             3: [('l', 9, 0, 6, 6, 0), ('l', 9, 6, 0, 12, 6), ('f', 2, 2, 6, 9, 6)],
             4: [('l', 9, 0, 6, 6, 0), ('l', 9, 6, 0, 12, 6), ('f', 2, 2, 6, 9, 6), ('l', 6, 1, 1, 11, 11)],
             5: [('r', 4, 0, 0, 11, 11), ('l', 4, 6, 2, 6, 7), ('l', 4, 6, 9, 6, 10)],
             6: [('f', 4, 5, 1, 2, 7), ('f', 4, 5, 10, 2, 2)]}
    art.sprite(NOTICE, [])
    for n, shapes in signs.items():
        art.sprite(NOTICE + n, shapes)
    # What a person carries (world[3535]): 0 nothing, 1..4 the stocks, others a bundle.
    art.sprite(LOAD_ICON, [])
    for k in range(1, 16):
        bundle = [('f', 9, 2, 2, 8, 8), ('r', 3, 2, 2, 7, 7)]
        art.sprite(LOAD_ICON + k, SMALL[[FOOD, WOOD, STONE, HIDES][k - 1]] if k <= 4 else bundle)
    # Help pages: a dot a page, the shown one yellow.
    art.sprite(DOT, [('f', 8, 0, 0, 6, 6)])
    art.sprite(DOT_ON, [('f', 4, 0, 0, 6, 6)])


def backgrounds(art):
    """Bars 48 px high drawn from 6 px above their layer's top: the map view ends there."""
    art.sprite(TOP_BG, [('F', 3, 0, 0, 80, 5)] + hline(9, 20) + hline(0, 21))
    art.sprite(BAR_BG, [('F', 3, 0, 0, 80, 10)] + hline(9, 0)
               # the soft keys: left the orders (a list), right the pause menu
               + [('l', 4, 4, 20, 12, 20), ('l', 4, 4, 23, 12, 23), ('l', 4, 4, 26, 12, 26),
                  ('f', 4, 306, 19, 3, 9), ('f', 4, 311, 19, 3, 9)])
    art.sprite(LIST_BG, [('F', 3, 0, 0, 80, 14)] + hline(9, 0))
    art.sprite(UNIT_BG, [('F', 3, 0, 0, 80, 12)] + hline(9, 47)
               # the heart before the health bar and the slash between its numbers
               + [('f', 6, 5, 30, 3, 3), ('f', 6, 9, 30, 3, 3), ('f', 6, 5, 32, 7, 3), ('f', 6, 6, 35, 5, 2),
                  ('f', 6, 7, 37, 3, 1), ('l', 1, 136, 38, 139, 28)])
    art.sprite(BOX_BG, [('F', 3, 0, 0, 60, 20)] + frame(9, 0, 0, 240, 80))
    art.sprite(PAGE_BG, [('F', 3, 0, 0, 80, 60)])
    # the help pages' strip, 16 px over the text bar: a question mark and a dot a page
    art.sprite(HELP_BG, [('F', 3, 0, 0, 80, 4)] + hline(9, 0)
               + [('r', 4, 4, 2, 11, 11), ('l', 4, 7, 4, 11, 4), ('l', 4, 11, 4, 11, 7),
                  ('l', 4, 11, 7, 9, 7), ('l', 4, 9, 7, 9, 9), ('l', 4, 9, 11, 9, 11)])


def panels(art):
    R = art.R
    used, free = set(), [610]

    def group(g, first, records):
        """Group g from record `first` on, or from the next free record from 610 on."""
        if first is None:
            first, free[0] = free[0], free[0] + len(records)
        span = set(range(first, first + len(records)))
        for k, rec in zip(sorted(span), records):
            if k in used:
                assert R.B[3][k] == rec[3] | rec[4] << 6 and R.S[1][k] & 4095 == rec[0], k   # shared
        used.update(span)
        R.group(g, first, records)

    # Bottom bar (panel 1) and the same with a notice (panel 9); slots 47..51: a new notice's place
    # (key 1), groups 7 and 9, the notice's label (41 + type) and its icon (T304[type]).
    keys = [(BAR_BG, 0, -6, SPRITE, KEEP)] + [SKIP[0], (KEY1, 250, 4, SPRITE, KEEP)]
    groups = [SKIP[0], (GROUP7, 270, 4, SPRITE, KEEP), SKIP[0], (GROUP9, 286, 4, SPRITE, KEEP)]
    group(98, None, keys[:1] + SKIP + groups)
    group(99, None, keys + groups + [SKIP[0], (LABEL, 160, 3, TEXT, 1),
                                     SKIP[0], (NOTICE, 22, 4, SPRITE, KEEP)])

    # Prompt (panel 12, screen 20): the person's name (slot 57) over message 12 + type (slot 56).
    box = art.prim(('F', 3, 0, 0, 58, 14))
    group(114, None, [(BOX_BG, 40, 64, SPRITE, KEEP), (box, 44, 84, PRIM, BG), (MSG, 0, 0, TEXT, KEEP),
                     SKIP[0], (LABEL_BOLD, 160, 68, TEXT, 1)])
    # Results (panel 16, at V4Screen.panelX/Y = 110, 70): a text page, message messageId.
    page = art.prim(('F', 3, 0, 0, 76, 52))
    # Under the text, slots 77..81: people made, buildings made and razed, enemies killed,
    # animals hunted (GameCanvas.results).
    counts = []
    for n, icon in enumerate((NOTICE + 1, NOTICE + 3, NOTICE + 4, NOTICE + 2, ITEM + 3)):
        counts += [(icon, -96 + 62 * n, 90, SPRITE, BG), (NUM, -76 + 62 * n, 89, TEXT, KEEP)]
    group(115, None, [(PAGE_BG, -110, -70, SPRITE, KEEP), (page, -102, -62, PRIM, BG),
                      (MSG, 0, 0, TEXT, KEEP)] + counts)
    # Help pages (panels 18 and 19, drawn every frame over a still picture, only records of type 2
    # and up, and the record after a background whose slot is set: the page shown).
    for g, count in ((116, len(HELP_PAGES[0])), (117, len(HELP_PAGES[1]))):
        recs = [(HELP_BG, 0, 176, SPRITE, SHOW)]
        for n in range(count):
            x = 160 - 6 * count + 12 * n
            recs += [(DOT, x, 181, SPRITE, SHOW), SKIP[0], (DOT_ON, x, 181, SPRITE, KEEP)]
        group(g, None, recs)
    group(97, None, [])                     # panel 3 is never opened

    # Item lists, 48 px under the map (panels 2, 5 share 1005..1013, the build list 6 is 1010..1015):
    # slot 3 the chosen item's label (drawn by record 1013 with record 1009's font and alignment),
    # slot 4 a message (placement notes, help pages) in the whole bar instead of the list, record
    # 1012 the list (B1 its margin, B2 its top).
    text_box = art.prim(('F', 3, 0, 0, 80, 12))
    line_box = art.prim(('F', 3, 0, 0, 64, 4))
    group(105, 1005, [(LIST_BG, 0, -6, SPRITE, KEEP)] + SKIP
          + [(text_box, 0, -4, PRIM, BG), (MSG, 0, 0, TEXT, KEEP),
             (LIST_BG, 0, -6, SPRITE, SHOW), (0, 0, 0, PRIM, SHOW), (0, 10, 2, PRIM, SHOW),
             (0, 6, 28, TEXT, SHOW)])
    # The build list: slot 34 (the item) also names message messageId = item, shown beside the label.
    group(109, 1010, [(LIST_BG, 0, -6, SPRITE, SHOW), (0, 0, 0, PRIM, SHOW), (0, 10, 2, PRIM, SHOW),
                      (0, 6, 28, TEXT, SHOW), (line_box, 60, 24, PRIM, BG), (MSG, 0, 0, TEXT, KEEP)])

    # Top bar (panel 0): people / room (record 1019), then food, wood, stone, hides.
    top = [(TOP_BG, 0, 0, SPRITE, KEEP)]
    for n, icon in enumerate([PEOPLE, FOOD, WOOD, STONE, HIDES]):
        top += [(icon, 6 + 62 * n, 5, SPRITE, BG), (NUM, 22 + 62 * n, 4, TEXT, KEEP)]
    group(104, 1017, top)

    # Unit panel (panel 4, 48 px at the top): slots 7..29 hold the stats of UNIT_STATS. Record 1034
    # covers the health bar (1033) past health / max health; 1072 shows the load unless it is 0.
    bar = art.prim(('f', 6, 0, 0, 80, 4))
    unit = [(UNIT_BG, 0, 0, SPRITE, KEEP),
            SKIP[0], (SEX_ICON, 4, 4, SPRITE, KEEP),                     # 7 sex
            (AGE_ICON, 176, 4, SPRITE, BG), (NUM, 192, 3, TEXT, KEEP),   # 8 age
            (bar, 20, 32, PRIM, BG), (bar, 20, 32, PRIM, FIXED),         # 9 health bar
            SKIP[0], (NUM, 134, 27, TEXT, 2),                           # 10 health
            SKIP[0], (NUM, 142, 27, TEXT, KEEP)] + SKIP * 2 + [          # 11 max health
            SKIP[0], (LABEL_BOLD, 20, 3, TEXT, KEEP)] + SKIP * 13 + [     # 14 name
            SKIP[0], (NUM, 192, 27, TEXT, KEEP),                         # 28 load
            SKIP[0], (LOAD_ICON, 176, 28, SPRITE, KEEP)]                 # 29 what it is
    group(106, 1028, unit)
    assert R.S[1][1034] & 4095 == bar and R.B[3][1034] >> 6 == FIXED and R.S[1][1072] & 4095 == NUM

    # Cost lists beside the bars: panel 7 across (record 1113), panel 8 down (record 1124).
    group(110, 1113, [(1, 160, -16, SPRITE, 1)])
    group(113, 1124, [(1, 282, -38, SPRITE, KEEP)])

    # Map overview (panel 14 at 110, 70): record 1209 copies the small map (drawSmallMap draws it in
    # layer 1 on record 1188's ground, 288 x 204, the map 280 x 188 of it) and 1210 marks the view
    # and the cursor with animation 18. scrollSmallMap scrolls the map at (160 + B1[1188], 120 +
    # B2[1188]), which must be the same place: 32, 20. Record 1188 is in no group.
    ground = art.prim(('F', 13, 0, 0, 72, 51))
    R.S[1][1188], R.B[1][1188], R.B[2][1188], R.B[3][1188] = ground, 32 - 160, 20 - 120, PRIM
    group(96, 1209, [(11, 32 - 110, 20 - 70, TEXT, SHOW), (18, 32 - 110, 20 - 70, ANIM, SHOW)])

    t = R.A.setdefault(195, [0] * 100)
    for p, (layer, g, slot, always) in PANELS.items():
        t[p], t[20 + p], t[40 + p], t[60 + p], t[80 + p] = layer, 0, g, slot, always
    assert free[0] <= 1005
    # The records that must sit where the readers look for them.
    for k in (1009, 1012, 1013, 1019, 1033, 1034, 1072, 1113, 1124, 1209, 1210):
        assert k in used, k


def tables(R):
    R.A[146] = STOCKS
    for index, offset in STAT_OFFSETS.items():
        R.LISTS[0][index] = offset
    R.A[147] = UNIT_STATS
    R.A[137] = BUILD_ITEMS
    R.A[143] = [i for rows in JOB_ROWS for i in rows]
    R.A[144] = [sum(len(r) for r in JOB_ROWS[:n]) for n in range(len(JOB_ROWS) + 1)]
    R.A[304] = [NOTICE_ICONS.get(t, 0) for t in range(32)]
    R.A[305] = [v for pages in HELP_PAGES for v in pages]
    R.A[306] = [0, len(HELP_PAGES[0])]
    R.A[307] = [len(p) for p in HELP_PAGES]
    R.A[112] = [10, 20, 50, 20, 10]      # score (/10) per unit made, building made, razed, killed, hunted
    R.A[292] = [0] * 8                   # read by endSequence (T292[4])


def build(R):
    art = Art(R)
    icons(art)
    backgrounds(art)
    panels(art)
    tables(R)
    # In portrait V4Screen.layoutPortrait moves children 7..11 of sprite 675; give it its own 12.
    art.sprite(675, [('n', 0)] * 12)
