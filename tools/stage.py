"""Writes the placeholder art and data tables that GameScreen loads for the classic stage and the
four enhanced worlds. Run: python3 tools/stage.py"""
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from spr import spr, palette, png, write

# ---- Classic: /game.spr frames and /classicsprites.i08 (w, h of frame n at bytes 2n, 2n+1) ----
# (first frame, last frame, w, h, what draws them)
CLASSIC = [
    (0, 17, 10, 8),    # type 3: frames 0.. and 9.. by direction (width read from frame 9)
    (18, 21, 4, 8),    # type 8 humanoid: 18.. / 20.. (also the status panel's life icon)
    (22, 33, 10, 6),   # type 5: bases 22, 25, 28, 31
    (34, 37, 10, 8),   # type 2: 34.. / 35.. (width read from frame 35)
    (38, 40, 8, 8),    # type 4: 38..
    (41, 52, 12, 6),   # the ship: 41.. facing right, 47.. facing left, +3 in game mode 3
    (53, 68, 10, 8),   # type 6: 53..
    (69, 69, 8, 8),    # type 7
    (70, 72, 8, 8),    # type 43: 70 / 72
    (73, 74, 8, 5),    # HUD icons: smart bombs, lives
    (75, 80, 6, 6),    # type 12: 75.. / 78..
    (81, 88, 4, 3),    # radar ship marker (81), type 11: 81.. / 85..
    (89, 94, 8, 8),    # type 3 effect fragments
    (95, 109, 9, 4),   # flame: 95.. right, 100.. left, 105.. off tick
    (110, 110, 8, 8),  # tutorial pointer
    (111, 111, 2, 2),  # type 9 shot (widthOf(9) = heightOf(9) = 2)
]
classic = [(w, h) for a, b, w, h in CLASSIC for _ in range(a, b + 1)]
spr('game.spr', classic, (230, 230, 255))
write('classicsprites.i08', [v for f in classic for v in f])
spr('classicradar.spr', [(2, 43)], (64, 64, 96))

# landscape.bin: hills with flat tops and 45 degree sides; y is the outline's raw height (0..50,
# render scales it by 168/256 and adds 160). The outline ends at x 2048, one world after its first
# point (so it closes the wrap); the terrain polyline (the last hill ends at 2047) holds the ground's
# height above world row 241 (the outline's world row is raw y + 154).
BASE = 40
hills = [(0, BASE)]
for start, height in [(150, 20), (400, 30), (700, 12), (1000, 30), (1300, 20), (1600, 28), (1975, 16)]:
    hills += [(start, BASE), (start + height, BASE - height), (start + height + 40, BASE - height),
              (start + 2 * height + 40, BASE)]
outline = hills + [(2048, BASE)]
terrain = [(x, 87 - y) for x, y in hills]
shorts = [v for p in outline for v in p] + [-1] + [v for p in terrain for v in p] + [-1]
write('landscape.bin', struct.pack('<%dh' % len(shorts), *shorts))

# ---- Enhanced: sprite id = spriteCache slot; /enhancedsprites.i08 holds w, h per id ----
# id: (file(s), frames, w, h, rgb); all frames of a file share the table's size.
SHIP, SHOT, FOE = (80, 200, 255), (255, 255, 160), (255, 90, 90)
ENHANCED = {
    0: (['player_ship0', 'player_ship1', 'player_ship2'], 8, 24, 12, SHIP),  # 4 frames per facing
    1: ('explosion1', 6, 24, 24, (255, 160, 0)),
    2: ('enemiesbullet', 2, 4, 4, (255, 80, 80)),      # type 30
    3: ('standard_bullet', 2, 12, 2, SHOT),            # type 32; shots: one frame per direction
    4: ('laser', 2, 24, 2, (255, 90, 255)),            # type 33
    5: ('broad_shot', 2, 12, 6, SHOT),                 # type 35
    6: ('multiplier', 2, 8, 4, SHOT),                  # type 37
    7: ('heat_seeker', 2, 8, 4, SHOT),                 # type 38
    8: ('tidal_wave', 2, 12, 24, SHOT),                # type 39
    9: ('bazooka', 2, 10, 4, SHOT),                    # type 40
    10: ('sling_shot', 2, 6, 6, SHOT),                 # type 41
    11: ('player_bomb', 2, 6, 6, SHOT),                # type 42
    12: ('shield', 2, 32, 20, (60, 60, 160)),
    13: ('formationflyer', 4, 16, 10, FOE),            # type 15
    14: ('flareship', 4, 16, 10, (255, 140, 60)),      # type 16
    15: ('dark_matter', 4, 14, 14, (180, 80, 255)),    # type 17
    16: ('snatcher', 4, 16, 12, (80, 255, 80)),        # type 18
    17: ('teleporter', 4, 14, 14, (80, 160, 255)),     # type 19
    18: ('breeder', 4, 20, 14, (255, 80, 200)),        # type 20
    19: ('snake_head', 4, 10, 10, (200, 255, 80)),     # type 21
    20: ('snake', 4, 8, 8, (160, 220, 60)),
    21: ('pincher', 4, 16, 12, (255, 200, 80)),        # type 22
    22: ('gun_turret', 4, 16, 12, (200, 200, 200)),    # type 24
    23: ('meteor', 4, 20, 20, (160, 120, 80)),         # type 25
    24: ('meteor_small', 4, 10, 10, (160, 120, 80)),   # type 26
    25: ('mine', 4, 8, 8, (255, 60, 60)),              # type 27
    26: (['miniboss%d' % w for w in range(4)], 8, 64, 32, (255, 60, 120)),  # types 28/29: 8 parts
    27: ('boss_bullets', 2, 6, 6, (255, 120, 120)),    # type 31
    34: ('landing_platform', 1, 32, 6, (160, 160, 160)),  # type 52
    35: (None, 0, 16, 12, None),                       # type 50: snatcher.spr with its palette
    36: ('humanoid', 4, 6, 12, (240, 220, 180)),       # type 51
    37: ('humanoid_beam_up', 4, 8, 24, (120, 255, 255)),
    38: ('pickup_sparkle', 8, 12, 12, (255, 255, 120)),  # types 54..62 (byte 76/77)
    39: ('pickup', 4, 12, 12, (120, 255, 120)),
}
for b in range(6):                                     # types 44..49
    ENHANCED[28 + b] = ('base%d' % b, 4, 24, 16, (200, 160, 255))
write('enhancedsprites.i08', [v for i in range(40) for v in ENHANCED[i][2:4]])
for i, (names, count, w, h, rgb) in ENHANCED.items():
    for name in ([names] if isinstance(names, str) else names or []):
        # The miniboss's 8 frames are its parts (16x16, laid out by mboffsets.i08).
        spr(name + '.spr', [(16, 16) if i == 26 else (w, h)] * count, rgb)
palette('snatcherpal.bin', 16, 1)

# Miniboss parts: a 4x2 grid of 16 px parts from the anchor; energy bar centred 6 px above it;
# base bars centred 5 px above the 24 px bases. Signed bytes.
write('mboffsets.i08', [v for w in range(4) for p in range(8) for v in ((p & 3) * 16, (p >> 2) * 16)])
write('mbenergyoffsets.i08', [v & 255 for w in range(4) for v in (21, -6)])
write('baseoffsets.i08', [v & 255 for b in range(6) for v in (1, -5)])
write('lightinglength.i08', [5, 7])

# Foreground: 32 columns x 2 rows of 48 px tiles (row 0 then row 1), -1 = empty.
write('fgmap.i08', [(c % 4 if c % 6 == 2 else 255) for c in range(32)]
      + [(c % 4 if c % 5 else 255) for c in range(32)])

# Per world: a dark static background, invisible parallax layers reaching the screen bottom from
# 220 - parallaxHeightTable[world][i], and the foreground tiles with 4 palettes.
SPEEDS = [(107, 82, 57), (102, 112, 127), (161, 82, 57), (161, 152, 67)]
SKY = [(0, 0, 48), (32, 0, 40), (0, 32, 24), (40, 12, 0)]
for w in range(4):
    png('parallaxbgstatic%d.png' % w, 176, 161, SKY[w])
    spr('parallaxbglayers%d.spr' % w, [(88, h) for h in SPEEDS[w]])
    palette('parallaxfglayer%dpal.bin' % w, 16, 4)
    spr('parallaxfglayer%d.spr' % w, [(48, 48)] * 4, (40, 64, 40))

# HUD and radar.
spr('hud_top_bottom.spr', [(176, 12), (176, 2)], (24, 32, 80))
spr('hud_left_right.spr', [(2, 43)] * 2, (24, 32, 80))
spr('hud_elements.spr', [(5, 5), (5, 1), (5, 5), (5, 1)], (255, 220, 0))  # full / spent icons
spr('hud_health_bars.spr', [(22, 3), (22, 1), (22, 3), (22, 1), (22, 3)], (0, 220, 80))  # fill 0,2,4
spr('radar.spr', [(2, 43)], (64, 64, 96))
png('radar_bg.png', 32, 43, (8, 12, 32))
spr('radar_elements.spr', [(6, 2)] * 2 + [(3, 3)] * 14 + [(6, 2)], (255, 255, 255))
png('trans_edge_left.png', 4, 43)
png('trans_edge_right.png', 4, 43)
