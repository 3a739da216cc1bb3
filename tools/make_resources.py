#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in their plainest working form.

Run from the project root: python3 tools/make_resources.py
The formats are those Loader reads (see Loader.java): /a, /pd0, /ma, /sa, the image packs
/pi0 /pi9 /pi8 and the splash images /l0../l3.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(w, h, rgba=(0, 0, 0, 0)):
    """A plain one-colour PNG: the blank placeholder image."""
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def pack(images):
    """An image pack: each entry a big-endian u16 length and the image bytes."""
    return b"".join(struct.pack(">H", len(i)) + i for i in images)


# /pd0: 1 skipped byte, 11 big-endian short tables, then 25 byte tables (Loader.sizes).
SHORT_SIZES = [119, 1308, 162, 162, 2782, 146, 1071, 6903, 823, 1729, 5573]
BYTE_SIZES = [119, 1308, 1308, 1308, 162, 162, 162, 2782, 2782, 146, 1071, 1071, 6903, 6903, 6903,
              823, 1729, 42, 5573, 5573, 1829, 1829, 1829, 1829, 1829]
S = [[0] * n for n in SHORT_SIZES]
B = [[0] * n for n in BYTE_SIZES]

# /a: 317 entries (little-endian u16 length and bytes) and 5 lists of little-endian shorts; the
# lists are read as one array of shorts, GameCanvas.shortLists, which list 0 starts.
A = {}
LISTS = [[0] * 130, [], [], [], []]

# /ma: 15 run-length coded maps at the offsets of GameCanvas.mapOffsets.
MA = bytearray(60458)


# ---- drawing records (GameCanvas.drawSprite, drawPrimitive, drawAnimation, drawPanel; tables S and B) ----

def prim(p, kind, colour, x, y, w, h):
    """Primitive p: kind 0..26 an image of /pi0, 27 line, 28 frame, 29 fill, 30 fill at 4x."""
    B[20][p] = kind | (colour & 7) << 5
    B[21][p] = (x & 127) | (colour & 8) << 4
    B[22][p], B[23][p], B[24][p] = y, w, h


CHILD = [1]


def sprite(s, children):
    """Sprite s: its children are (primitive, x, y), or (sprite, x, y, True) for a nested one."""
    S[9][s] = CHILD[0]
    B[16][s] = len(children)
    for c in children:
        S[10][CHILD[0]] = c[0] | (8192 if len(c) > 3 else 0)
        B[18][CHILD[0]], B[19][CHILD[0]] = c[1], c[2]
        CHILD[0] += 1


FRAME = [1]


def anim(a, sprites):
    """Animation a: one frame a sprite, drawn in turn."""
    S[5][a] = FRAME[0]
    B[9][a] = len(sprites)
    for sp in sprites:
        S[6][FRAME[0]] = sp
        FRAME[0] += 1


def group(g, first, records):
    """Group g: records from `first` on, each (id, x, y, index, type): index is the element kind,
    type hides or shows it by its value slot (and aligns its text: 0 left, 1 middle, 2 right)."""
    S[0][g], B[0][g] = first, len(records)
    for k, (i, x, y, index, type) in enumerate(records, first):
        # x and y are signed bytes; whole 128 px steps beyond them go into the id's top bits.
        xs, ys = (x // 128 if x > 127 else 0), (y // 128 if y > 127 else 0)
        S[1][k], B[1][k], B[2][k], B[3][k] = i | ys << 12 | xs << 14, x - 128 * xs, y - 128 * ys, index | type << 6


def lines(p, colour, segments):
    """Primitives from p on, one line each; returns the sprite children."""
    out = []
    for n, (x0, y0, x1, y1) in enumerate(segments):
        prim(p + n, 27, colour, x0, y0, x1, y1)
        out.append((p + n, 0, 0))
    return out


PALETTE = [(0, 0, 0), (255, 255, 255), (120, 72, 32), (60, 36, 20), (255, 228, 52), (14, 91, 39),
           (200, 40, 40), (40, 80, 200), (128, 128, 128), (180, 130, 70), (0, 60, 0),
           (210, 190, 130), (60, 120, 200), (64, 64, 64)]

# Screens (GameCanvas.screen) and the event codes of their menu rows (the text is label 57 + code).
MENUS = {
    0: [0, 2, 1, 5],                   # home: play, options, help, exit
    1: [0, 2, 1, 3, 5],                # home with GameLinkEnabled: ... about ...
    2: [12, 13, 4],                    # play: campaign, skirmish, online
    3: [11, 10],                       # continue, new game
    4: [25], 5: [25, 26], 6: [25, 26, 27], 7: [25, 26, 27, 28], 8: [25, 26, 27, 28, 29],
    9: list(range(30, 40)),            # the ten skirmish and wildlife maps
    10: [6, 7, 8, 2, 9],               # pause with a save: resume, save, load, options, main menu
    11: [6, 7, 2, 9],                  # pause without a save
    12: [14, 17, 15, 18],              # options: music off/on, prompts off/on
    13: [16, 109, 110],                # difficulty: normal, hard
    14: [19, 20, 21, 22, 23],          # languages
}
STAGE_OF_MAP_ROW = [0, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]   # T249: code - 25 -> stage
MAP_OF_STAGE = [0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14]  # T248: stage -> chapter and map


def flags():
    """T153: seven blocks of 29 by screen: +0 drawn over the title or pause picture, +29 back
    returns to play, +58 back pops (1) or jumps, +87 confirm pops, +116 / +145 the left / right
    soft-key icon, +174 up and down scroll the text."""
    t = [0] * 207
    for s in list(range(0, 15)) + [16, 21, 22]:
        t[s] = 1
    for s in (10, 11, 19, 25):
        t[29 + s] = 1
    for s in (3, 12, 13, 16, 21):
        t[58 + s] = 1
    t[87 + 21] = 1
    for s in (18, 25):
        t[116 + s] = 4
    for s in (22, 23):
        t[116 + s] = 2
    for s in (18, 21, 22, 23, 24, 27):
        t[145 + s] = 2
    t[174 + 15] = 1
    return t


def menus():
    for c, rgb in enumerate(PALETTE):
        B[17][3 * c:3 * c + 3] = rgb
    prim(1700, 30, 2, 0, 0, 40, 4)      # menu row, 160x16
    prim(1701, 30, 3, 0, 0, 60, 24)     # message box, 240x96
    prim(1702, 30, 0, 0, 0, 80, 4)      # soft-key bar, 320x16
    prim(1703, 29, 0, 0, 0, 48, 16)     # soft-key icon ground
    prim(1704, 30, 3, 0, 0, 80, 51)     # text page, 320x204
    prim(1705, 30, 2, 0, 0, 80, 5)      # text page title bar, 320x20
    prim(1706, 30, 3, 0, 0, 76, 18)     # text page's text box, 304x72
    sprite(1690, lines(1710, 4, [(6, 0, 0, 4), (0, 4, 6, 8)]))                 # <
    sprite(1691, lines(1712, 4, [(0, 0, 6, 4), (6, 4, 0, 8)]))                 # >
    # Animation 2 stands left of a row or list, 1 right of it: they point at the chosen row.
    anim(1, [1690])
    anim(2, [1691])
    tick = lines(1714, 1, [(0, 5, 4, 9), (4, 9, 11, 0)])
    bars = lines(1716, 1, [(0, 1, 11, 1), (0, 5, 11, 5), (0, 9, 11, 9)])
    ahead = lines(1719, 1, [(0, 5, 11, 5), (7, 1, 11, 5), (11, 5, 7, 9)])
    down = lines(1722, 1, [(5, 0, 5, 9), (1, 5, 5, 9), (5, 9, 9, 5)])
    cross = lines(1725, 1, [(0, 0, 9, 9), (9, 0, 0, 9)])
    # Left soft-key icons 1700 + value, right ones 1710 + value (GameCanvas.updateSoftKeys's values).
    for v, children in ((0, tick), (1, bars), (4, ahead), (9, down)):
        sprite(1700 + v, children)
    for v, children in ((0, cross), (1, bars), (3, cross)):
        sprite(1710 + v, children)
    # Panel 10, the menu: a message box shown by value slot 53, the menu (record 1143) by slot 54.
    group(100, 1137, [(0, 0, 0, 0, 1), (0, 0, 0, 0, 0), (1701, -25, 16, 0, 2), (3, 0, 0, 3, 2),
                      (0, 0, 0, 0, 1), (0, 0, 0, 0, 0), (1700, 15, 70, 0, 2)])
    group(101, 1148, [(1701, 40, 70, 0, 2), (3, 0, 0, 3, 2)])                 # panel 11, slot 55
    # Panel 15, the text pages; panels 13 to 16 stand at V4Screen.panelX/panelY, (110, 70) here.
    group(102, 1151, [(1704, -110, -50, 0, 0), (1706, -102, -42, 0, 1), (3, 0, 0, 3, 0), (1705, -110, -70, 0, 1),
                      (6, 50, -66, 3, 1)])
    group(103, 1156, [(1702, 0, -16, 0, 0), (1703, 0, -16, 0, 1), (1700, 4, -13, 1, 0),
                      (1703, 272, -16, 0, 1), (1710, 304, -13, 1, 0)])         # panel 17
    panels = A.setdefault(195, [0] * 100)
    for p, image, grp, slot, always in ((10, 0, 100, 52, 1), (11, 0, 101, 55, 0), (15, 0, 102, 72, 0),
                                        (17, 11, 103, 80, 0)):
        panels[p], panels[40 + p], panels[60 + p], panels[80 + p] = image, grp, slot, always
    A[151] = [c for s in sorted(MENUS) for c in MENUS[s]]
    starts, n = [], 0
    for s in range(34):
        starts.append(n)
        n += len(MENUS.get(s, []))
    A[152] = starts
    A[153] = flags()
    A[248] = MAP_OF_STAGE
    A[249] = STAGE_OF_MAP_ROW
    A[283] = [0, 0, 12]                 # menu rows 18 px apart


def write_pd0():
    out = bytearray(b"\0")
    for t in S:
        out += b"".join(struct.pack(">H", v & 0xFFFF) for v in t)
    for t in B:
        out += bytes(v & 255 for v in t)
    assert len(out) == 97532
    return bytes(out)


def write_a():
    out = bytearray()
    for n in range(317):
        data = bytes(v & 255 for v in A.get(n, []))
        out += struct.pack("<H", len(data)) + data
    for lst in LISTS:
        out += struct.pack("<H", len(lst)) + b"".join(struct.pack("<h", v) for v in lst)
    assert sum(len(v) for v in A.values()) <= 19483 and sum(len(l) for l in LISTS) <= 570
    return bytes(out)


# /sa: five MIDI tracks at the offsets GameCanvas.trackOffsets with the lengths GameCanvas.trackLengths.
SA_LENGTHS = [8014, 6315, 5648, 3405, 3234]
# Per track: beats per minute, General MIDI program and the melody as (key, eighth notes).
SA_TUNES = [
    (112, 73, [(72, 2), (76, 2), (79, 2), (76, 2), (74, 2), (77, 2), (76, 4)]),
    (96, 46, [(60, 2), (64, 2), (67, 4), (65, 2), (64, 2), (62, 4)]),
    (132, 12, [(67, 1), (69, 1), (71, 2), (74, 2), (71, 1), (69, 1), (67, 4)]),
    (80, 48, [(57, 4), (60, 4), (64, 4), (62, 4)]),
    (140, 115, [(64, 1), (64, 1), (67, 2), (64, 1), (64, 1), (62, 2), (60, 4)]),
]


def vlq(n):
    """A MIDI variable-length quantity: 7 bits a byte, high bit set on all but the last."""
    out = [n & 127]
    n >>= 7
    while n:
        out.insert(0, 128 | (n & 127))
        n >>= 7
    return bytes(out)


def midi(bpm, program, notes, size):
    """A Standard MIDI File (format 0, one track, 96 ticks a quarter) of exactly size bytes.

    The track sets the tempo and the instrument on channel 0 and plays the notes one after another;
    a text meta event (FF 01) before the end of track fills the file to its size, so the MTrk
    length covers every byte and a MIDI parser reads the whole blob as one file.
    """
    tempo = struct.pack(">I", 60000000 // bpm)[1:]
    events = b"\0\xff\x51\x03" + tempo + b"\0\xc0" + bytes([program])
    for key, eighths in notes:
        events += b"\0\x90" + bytes([key, 100]) + vlq(48 * eighths) + b"\x80" + bytes([key, 64])
    end = b"\0\xff\x2f\0"
    free = size - 14 - 8 - len(events) - len(end) - 3
    for k in (1, 2, 3):
        if len(vlq(free - k)) == k:
            events += b"\0\xff\x01" + vlq(free - k) + b" " * (free - k)
            break
    body = events + end
    data = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(body))
            + body)
    assert len(data) == size
    return data


def write_sa():
    return b"".join(midi(bpm, program, notes, size)
                    for (bpm, program, notes), size in zip(SA_TUNES, SA_LENGTHS))


def main():
    menus()
    # The data of the stages, their units and buildings, the in-game panels and the wildlife stages.
    sys.path.insert(0, os.path.dirname(__file__))
    for part in ("res_stages", "res_units", "res_hud", "res_wild"):
        if os.path.exists(os.path.join(os.path.dirname(__file__), part + ".py")):
            __import__(part).build(sys.modules[__name__])
    # Tables the code reads that no part above fills: zeros, as long as their readers index, so
    # that no read runs on into the next table.
    for n, size in ((18, 10), (77, 10), (139, 64), (140, 27), (142, 5), (190, 32),
                    (191, 32), (192, 32), (193, 16), (196, 231), (219, 68), (294, 16)):
        A.setdefault(n, [0] * size)
    files = {
        "pd0": write_pd0(),
        "a": write_a(),
        "ma": bytes(MA),
        "sa": write_sa(),
        "pi0": pack([png(128, 128)] * 31),
        "pi9": pack([png(128, 128)] * 6),
        "pi8": pack([png(160, 120)] * 12),
    }
    for i in range(4):
        files["l%d" % i] = png(160, 120, (96 + 32 * i, 96 + 32 * i, 96 + 32 * i, 255))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
