"""The wildlife stages 12..16: their maps, placement and the resources only they read.

make_resources.main calls build(R) after res_stages. The readers: GameCanvas.decodeMap,
populateStage and placeSpawns (map and placement; T300 + stage, as v2SpawnBase says), v8Wild_init (the animals' layout: ponds for the
crocodiles, trees for the pythons and elephants, all far from people), V2Runtime (/v2-plan, the
cache beside water), Relics (/relics/plan and its images), v5Plan_configure (/wave-plan),
v4Herd_draw and v6Reptile_draw (/voi-*.png, /reptiles.png).
"""
import os
import struct

from res_stages import GRASS, MA_OFFSETS, STOCK, border, encode, people

WATER, TREE = 25, 180                  # the water and trees the wildlife code knows (v8Wild_water, _trees)
# Stage -> map index, width, height (v8Wild_stage knows each stage by its size), the cache's place.
STAGES = {12: (10, 112, 70, (36, 30)), 13: (11, 90, 91, (30, 36)), 14: (12, 112, 54, (40, 26)),
          15: (13, 55, 104, (20, 46)), 16: (14, 80, 67, (34, 28))}


def terrain(w, h, cache):
    """Grass with a pond every 13 cells and two trees beside each; none near the two bases."""
    m = [[GRASS] * w for _ in range(h)]
    bases = ((8, 8), (w - 10, h - 10))
    ponds = [(x, y) for y in range(9, h - 6, 13) for x in range(9, w - 6, 13)
             if all(abs(x - bx) + abs(y - by) > 18 for bx, by in bases)] + [cache]
    for cx, cy in ponds:
        for y in range(cy - 2, cy + 3):
            for x in range(cx - 2, cx + 3):
                if (x - cx) ** 2 + (y - cy) ** 2 <= 4:
                    m[y][x] = WATER
        m[cy - 3][cx + 4] = m[cy + 4][cx - 3] = TREE
    return border(m)


def tiles(R):
    """Sprites of the two new tiles; water blocks, a tree is a map object (>= 175)."""
    for t, p, colour, speck in ((WATER, 60, 12, 7), (TREE, 62, 5, 10)):
        R.prim(p, 29, colour, 0, 0, 22, 16)
        R.prim(p + 1, 29, speck, 6, 3, 10, 10)
        R.sprite(t, [(p, 0, 0), (p + 1, 0, 0)])
    R.S[9][WATER] |= 8192
    R.A[194][WATER], R.A[194][TREE] = 2, 3


def stages(R):
    for s, (index, w, h, cache) in STAGES.items():
        R.A[149][2 * s:2 * s + 2] = [w, h]
        data = encode(terrain(w, h, cache))
        assert len(data) <= MA_OFFSETS[index + 1] - MA_OFFSETS[index], s
        R.MA[MA_OFFSETS[index]:MA_OFFSETS[index] + len(data)] = data
        rows = []
        for side, (x, y) in ((0, (6, 6)), (1, (w - 12, h - 12))):
            rows += [(side, 0, x, y, 0), (side, 2, x + 4, y, 0)]
            rows += people(side, x, y)
        R.A[300 + s] = [r[i] for i in range(5) for r in rows]
        R.A[262][s] = len(rows)
        R.A[150][2 * s:2 * s + 2] = [12, 11]
        R.A[263][22 * s:22 * s + 22] = STOCK


def files(R):
    """The resources of these stages; images are one-colour placeholders."""
    out = {"wave-plan": bytes(10),     # five chapters, none patching a table
           "v2-plan": b"V2P1" + bytes(v for s in sorted(STAGES) for v in
                                      (6 if s in (13, 15) else 7,) + STAGES[s][3]),
           # one relic of type 0 a stage, halfway between the base and the cache
           "relics/plan": b"RLC1" + b"".join(bytes((1, 0, (6 + STAGES[s][3][0]) // 2 + 3,
                                                    (10 + STAGES[s][3][1]) // 2)) for s in sorted(STAGES)),
           "relics/0.png": R.png(44, 56, (150, 110, 60, 255)),
           "reptiles.png": R.png(144, 64, (40, 120, 40, 255))}
    for name in ("voi-l", "voi-la", "voi-r", "voi-ra"):
        out[name + ".png"] = R.png(30, 30, (130, 130, 130, 255))
    os.makedirs(os.path.join(R.OUT, "relics"), exist_ok=True)
    for name, data in out.items():
        with open(os.path.join(R.OUT, name), "wb") as f:
            f.write(data)


def build(R):
    tiles(R)
    stages(R)
    files(R)
