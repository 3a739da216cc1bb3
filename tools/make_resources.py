#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in their plainest working form.

Run from the project root: python3 tools/make_resources.py
The formats are those class_0 reads (see class_0.java): /a, /pd0, /ma, /sa, the image packs
/pi0 /pi9 /pi8 and the splash images /l0../l3.
"""
import os
import struct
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


# /pd0: 1 skipped byte, 11 big-endian short tables, then 25 byte tables (class_0.sizes).
SHORT_SIZES = [119, 1308, 162, 162, 2782, 146, 1071, 6903, 823, 1729, 5573]
BYTE_SIZES = [119, 1308, 1308, 1308, 162, 162, 162, 2782, 2782, 146, 1071, 1071, 6903, 6903, 6903,
              823, 1729, 42, 5573, 5573, 1829, 1829, 1829, 1829, 1829]
S = [[0] * n for n in SHORT_SIZES]
B = [[0] * n for n in BYTE_SIZES]

# /a: 317 entries (little-endian u16 length and bytes) and 5 lists of little-endian shorts.
A = {}
LISTS = [[], [], [], [], []]

# /ma: 15 run-length coded maps at the offsets of class_3.field_568.
MA_SIZE = 60458


def write_pd0():
    out = bytearray(b"\0")
    for t in S:
        out += b"".join(struct.pack(">h", v) for v in t)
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


def main():
    files = {
        "pd0": write_pd0(),
        "a": write_a(),
        "ma": bytes(MA_SIZE),
        "sa": bytes(26616),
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
