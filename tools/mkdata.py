#!/usr/bin/env python3
"""Writes the JAR-root data packs of the game (placeholder art, silent sounds, one race per city) into
src/main/resources. Run from the repository root: python3 tools/mkdata.py"""
import math
import os
import struct
import zlib

OUT = 'src/main/resources'


def u8(*v): return bytes(x & 255 for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def u32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)
def be16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def rgb(c): return u8(c >> 16, c >> 8, c)
def l8(xs): return u8(len(xs), *xs)                 # u8 n, n x u8 (or s8)
def l16(xs): return u8(len(xs)) + u16(*xs)          # u8 n, n x u16 ("seg" dialogs use this too)


def pack(entries):
    """One-file pack: u16 count, u16 files=1, u16 firstEntry=0, u32 offset[n+1] (absolute), then the entries;
    a non-empty entry is a flag byte 0 (raw) + data, an empty entry stores nothing."""
    data = [b'\0' + e if e else b'' for e in entries]
    off, offs = 10 + 4 * len(data), []
    for d in data:
        offs.append(off)
        off += len(d)
    return struct.pack('<HHH', len(data), 1, 0) + u32(*offs, off) + b''.join(data)


def obj_ints(v):    # readObject int[]: type 2 (s32), dataType 2, u16 length when > 255
    return (u8(0x2A) + u16(len(v)) if len(v) > 255 else u8(0x22, len(v))) + u32(*v)


def obj_shorts(v):  # readObject short[]: type 1 (u16), dataType 1
    return (u8(0x19) + u16(len(v)) if len(v) > 255 else u8(0x11, len(v))) + u16(*v)


def sprite(frames, anims=(), pals=(0xFFFFFFFF,), slots=None):   # format: Sprite.load
    b = u16(len(frames)) + b''.join(u16(w, h, x, y) for w, h, x, y in frames)
    b += u8(len(anims)) + b''.join(l8(a) for a in anims)
    b += u8(len(pals)) + u32(*pals)
    slots = slots or {}  # frame -> [(x, y)...]: places of its modules (getFrameData)
    return b + u8(len(slots)) + b''.join(u16(f) + u8(len(p)) + b''.join(u16(x, y) for x, y in p) for f, p in slots.items())


def box(n, w, h, x=0, y=0): return [(w, h, x, y)] * n


def png(w, h, px):  # px[y][x] = 0xRRGGBB; 8-bit RGB, filter 0
    raw = b''.join(b'\0' + b''.join(rgb(c) for c in row) for row in px)
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- texts (/EN entries 0 and 1, /0)
HELP = ['Up or 5: accelerate. Down or 8: brake, hold it to reverse.',
        'Left/right or 4/6: steer. At a junction, steer into the road you want to take.',
        'Right soft key: pause. The pause menu has options, help and quit.',
        'The minimap shows your route, the next checkpoint and the finish.',
        'Races: pass every checkpoint and finish first to win the prize.',
        'Spend your money in the garage on new cars and upgrades.',
        'Win the races of a city to unlock the next city.']
CITIES = ['Bayside', 'Downtown', 'Hillcrest', 'Harbor', 'Airport']
CARS = ['Coupe', 'Roadster', 'Sedan', 'Pickup', 'Muscle', 'Hatchback', 'Van', 'Sports', 'Taxi', 'Police',
        'Cabrio', 'Rally', 'Supercar']
TEXT = {0: 'Select', 1: 'Continue', 2: 'Back', 3: 'Options', 4: 'Next', 5: 'Skip', 6: 'Yes', 7: 'No', 10: 'Pause',
        14: 'Exit game', 15: 'Off', 19: 'On', 20: 'Loading', 21: 'Are you sure?', 22: 'Press 5 to start',
        23: 'Quit to the main menu?', 24: 'Exit the game?', 25: 'Exit the game?', 27: 'Race', 28: 'Play',
        29: 'New game', 30: 'More games', 31: 'Extras', 32: 'Buy', 33: 'Options', 34: 'Help', 36: 'About',
        37: 'Enable sound?', 40: 'Upgrade', 42: 'Tip: hold Up or 5 to accelerate.',
        43: 'Tip: brake before sharp curves.', 44: 'km/h', 45: 'Tip: overtake on the straights.',
        46: 'Tip: buy faster cars in the garage.', 47: 'Tip: upgrades make your car faster.',
        48: 'Tip: the minimap shows the next turn.', 49: 'Tip: finish first to win the prize money.',
        50: 'Start a new game? Progress will be lost.', 51: 'Placeholder data. All rights reserved.',
        56: 'Continue', 57: 'mph', 62: 'mph', 63: 'km/h', 64: 'Exit', 66: 'Vibration', 68: 'Sound',
        70: 'Reset progress', 73: 'Done', 74: 'On', 75: 'Off', 76: 'On', 77: 'Off', 98: 'Lap', 99: 'Pos',
        101: 'Racing game', 102: 'Version ', 104: 'Data: generated placeholder', 105: 'Art: plain rectangles',
        106: 'Sound: silent', 108: 'Thank you for playing!', 116: 'Garage', 131: '???', 137: 'Help',
        151: 'Congratulations! You have finished the game.', 165: 'Locked', 177: 'Bonus',
        178: 'Bonus stage 1', 179: 'New game', 180: 'Level', 181: 'Bonus stage 4', 182: 'Go to',
        183: 'Target', 184: 'Bonus stage 7', 185: 'Mission', 186: 'Goal', 187: 'Reset all progress?',
        191: 'Results', 319: 'Reset progress', 390: 'Mission results', 391: 'Race results', 394: 'Total',
        395: 'Prize', 400: 'Mission reward', 426: 'You are the champion of every city.',
        427: 'Nobody drives faster than you.', 428: 'The garage is yours.', 429: 'The city is quiet again.',
        430: 'Your name is known everywhere.', 431: 'The end.', 436: 'Buy this car?', 437: 'Buy this upgrade?',
        441: 'Chapter complete', 442: 'Reward', 443: 'A new car is waiting in the garage.', 444: 'This car is locked.',
        445: 'Go to the garage?', 447: 'Win more races to unlock this city.'}
for i, s in enumerate(HELP):
    TEXT[91 + i] = TEXT[138 + i] = s
for i, s in enumerate(CITIES):
    TEXT[126 + i] = s
    TEXT[171 + i] = 'Chapter %d: %s' % (i + 1, s)
    TEXT[200 + i] = s + ' race'                     # mission names, referenced by the /1 city entries
    TEXT[205 + i] = s + ' championship'
TEXT[188] = 'Three drivers wait for you at the start. Win the race to earn money for the garage.'
TEXT[189] = 'Up or 5: accelerate. Down: brake. Left / Right: steer.'
for i, s in enumerate(CARS):
    TEXT[413 + i] = s
for i, n in zip(range(396, 403), (1, 2, 3, 4, None, 5, 6)):
    if n:
        TEXT[i] = 'Bonus %d' % n
CREDITS = range(101, 151)   # credit lines without text stay empty: getString gives null and the credits skip them
HINTS = ['Hurry up, time is running out!', 'Faster!', 'The target is getting away!', 'Follow the arrow.',
         'Watch the traffic.', 'Use the shortcut.', 'Checkpoint!', 'Too close!', 'Too far!', 'Last lap!',
         'Score: almost there!', 'Score: nearly done!', '', 'Penalty!', 'Get ready!', 'Overtake more cars!']
for i, s in enumerate(HINTS):  # race hints n = 0..15 (hintIds)
    TEXT[460 + i] = s
ROUTE = [1, 0, 2, 3, 0, 1, 2, 4, 4]  # the city of each route row (cursorData)
for r, c in enumerate(ROUTE):      # the story told after each row (storyPages, eventScripts): 2 pages, a script line
    nxt = 'the next city is %s.' % CITIES[ROUTE[r + 1]] if r + 1 < len(ROUTE) else 'there is no race left.'
    TEXT[476 + 2 * r] = 'You won the %s championship. The whole city talks about you.' % CITIES[c]
    TEXT[477 + 2 * r] = 'Your crew packs the trucks: ' + nxt
    TEXT[476 + 2 * len(ROUTE) + r] = 'Mechanic: the car held up. Next time we go faster.'
STRINGS = [TEXT.get(i, '' if i in CREDITS else 'Text %d' % i) for i in range(476 + 3 * len(ROUTE))]
# entry 0 is the front end's table (loadMenuStep), entry 1 the game's (loadSessionStep): the credits 101..150 of the
# front end hold only credit lines, the game's ids that fall in that range (cities, pause help) are in entry 1
MENU_STRINGS = [s if i not in CREDITS or i in (101, 102, 104, 105, 106, 108) else '' for i, s in enumerate(STRINGS)]
MENU_STRINGS[63] = 'Chapters'  # the main menu's chapter item; the game's 62/63 are the units (mph, km/h)
# the bonus list (18) names its stages 178..186 from the front end's table; the game's keeps its texts for those ids
# (179 the in-game New game, 180 the garage's Level, 182/183 the map's panel, 185/186 its legend)
for i in range(9):
    MENU_STRINGS[178 + i] = 'Bonus stage %d' % (i + 1)
# the game's table names the in-game menu items where the front end has its soft key labels (menuLabels 0..7, loaded
# once from entry 0): pause items 6 restart (asks 22), 7 main menu, 11 leave for the map; options 5 music, 9 units; a map
# node not yet done 74, the story pages' and garage's prompt 66; garage items 29 cars, 40 upgrades, its stat names 35,
# 90, 37, 38, 39 (hudIcons), its refusal 33 (popupState: not enough money); the game's end message 187
for i, t in {5: 'Music', 6: 'Restart', 7: 'Main menu', 9: 'Units', 11: 'Back to the map', 22: 'Restart the race?',
             29: 'Cars', 40: 'Upgrades', 66: 'Press 5', 74: 'Open', 35: 'Power', 90: 'Acceleration', 37: 'Top speed',
             38: 'Handling', 39: 'Grip', 33: 'Not enough money.', 187: 'Every city has seen you win its championship.'}.items():
    STRINGS[i] = t


def string_table(ss):
    bs = [s.encode('utf-8') for s in ss]
    ends, e = [], 0
    for b in bs:
        e += len(b)
        ends.append(e)
    return u32(len(bs), *ends) + b''.join(bs)


# ---------------------------------------------------------------- sprites (/7, /3 fonts, /10 textures)
FX = 0xFFB0B0B0
CAR_SKINS = [0xFFD02020, 0xFF2040D0, 0xFF20A040, 0xFFE0C020, 0xFFF0F0F0, 0xFF303030]
BACKDROP = [0xFF5A7A4A, 0xFF6A6A7A, 0xFF4A6A3A, 0xFF5A6A8A, 0xFF7A7A6A]
SPR = {
    0: ([(160, 60, -80, -40), (200, 30, -100, -80)], [], [0xFFE08020]),            # splash logo frames
    1: ([(160, 240, x, 0) for x in (-280, -240, -200, -160)] + [(240, 70, -120, 60)],  # title: left panel
        [[0, 1, 2, 3], [4]], [0xFF2050C0]),                                        # slides in, then logo
    2: ([(160, 240, x, 0) for x in (120, 80, 40, 0)], [[0, 1, 2, 3]], [0xFFC03020]),  # title: right panel
    3: (box(8, 12, 12, -6, -6), [[0]], [0xFF909090]),
    4: (box(8, 12, 12, -6, -6), [[0]], [0xFF909090]),
    9: (box(8, 16, 16, -8, -8), [[i % 8] for i in range(17)], [FX]),               # body effects, anims 10..16
    10: (box(4, 16, 16, -8, -8), [[0, 1, 2, 3]], [FX]),
    11: (box(5, 16, 16, -8, -8), [[i] for i in range(5)], [FX]),
    12: (box(2, 16, 16, -8, -8), [[0, 1]], [FX]),
    13: (box(2, 16, 16, -8, -8), [[0, 1]], [FX]),
    14: (box(2, 16, 16, -8, -8), [[0, 1]], [FX]),
    26: (box(8, 16, 16, -8, -8), [[0]], [FX]),
    27: (box(16, 48, 8, -24, -4), [[0]], [0xFF202020]),                            # car shadow
    28: (box(80, 16, 16, -8, -8), [[0]], [0xFFFFD000]),                            # map markers, pixel(0,0) colour
    29: (box(4, 40, 40, -20, -20), [[0, 1, 2, 3]], [0xFFFFFFFF]),                  # race intro animation
    30: (box(16, 40, 40, -20, -20), [[0]], [0xFFE0A020]),
    31: (box(8, 16, 16, -8, -8), [[0, 1], [2, 3], [4, 5], [6, 7]], [0xFFE0E0E0]),
    32: (box(8, 12, 12), [[0]], CAR_SKINS + [0xFF8040C0, 0xFFF08020]),           # colour swatches, palette = skin
    33: ([(160, 20, -80, -10)], [[0]], [0xFF505860]),
    34: (box(5, 16, 16, -8, -8), [[0]], [FX]),                                    # HUD turn hints (frames 1..4)
    35: (box(4, 16, 16, -8, -8), [[0]], [FX]),
    36: ([(80, 18, 0, -18), (80, 18, -80, -18)], [], [0xFF203060]),               # soft-key bar left/right
    37: ([(8, 8, 276 + 10 * k, 44) for k in range(4)] + [(334, 32, 0, 0)],       # spinner dots, header bar
         [[4], [0, 1, 2, 3], [0, 1, 2, 3]], [0xFF304080]),
    38: ([(320, 36, 0, 0), (16, 16, -8, -8), (120, 24, -60, 0)] + box(4, 12, 12, -6, -6),
         [[3, 4], [3, 4, 5, 6], [5, 6], [1]], [0xFF405060]),
    39: ([(320, 240, -160, -160)] * 2 + [(200, 100, -100, -60)], [], [0xFF183048]),  # menu backdrop
    40: ([(100, 2, 0, 3), (100, 8, 0, 0)], [], [0xFFFF9C00]),                      # loading bar track / fill
    41: ([(70, 36, 0, 0)] + box(18, 10, 14) + [(10, 41, 0, 0), (14, 2, -2, 41)] + box(2, 12, 60)  # 19 gauge fill,
         + box(2, 4, 41, 11) + box(6, 12, 60) + box(4, 40, 16), [[0]], [0xFF404850]),  # 20 its base, 23/24 needle
    42: (box(50, 16, 16, -8, -8), [[k, k + 1] for k in range(9)], [0xFFC0C0C0], {32: [(4, 2), (24, 2)]}),
    43: (box(15, 8, 12), [[0]], [0xFFFFFFFF], {13: [(30, 2), (50, 2)], 14: [(30, 2), (50, 2)]}),
    44: ([(60, 20, 0, 0)] + box(10, 8, 12), [[0]], [0xFFFFFFFF, 0xFFFF4040], {0: [(4, 4), (14, 4), (34, 4), (44, 4)]}),
    45: (box(2, 16, 16, -8, -8), [[0, 1]], [FX]),
    46: (box(3, 16, 16, -8, -8), [[0], [1], [2]], [FX]),
}
for i in range(5, 9):
    SPR[i] = ([(64, 80, 0, 0)], [[0]], [0xFF806040])                             # dialog portraits
for i in range(15, 26):
    SPR[i] = (box(16, 48, 28, -24, -28), [[0]], CAR_SKINS)                        # cars, palettes = skins
for i in range(47, 52):
    SPR[i] = ([(320, 40, 0, 0), (320, 30, 0, 0)], [[0]], [BACKDROP[i - 47]])     # backdrop sky / hills
SPRITES = [sprite(*SPR.get(i, (box(1, 16, 16, -8, -8), [[0]], [FX]))) for i in range(52)]

WIDE = set('MWmw@%#')
GLYPHS = [(4 if c == 32 else 7 if chr(c) in WIDE else 6, 12, 0, 0) for c in range(32, 127)]
CHARMAP = [max(c - 32, 0) for c in range(127)]       # char code -> glyph frame; control chars -> space
FONTS = [sprite(GLYPHS, [], [0xFFFFFFFF, 0xFFFFE020, 0xFFFF8040, 0xFFFFFFFF]),   # /3 1: fontSprites[0]
         sprite(GLYPHS, [], [0xFFFFFFFF, 0xFFFFE020]),                            # /3 2: fontSprites[1]
         sprite(GLYPHS, [], [0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFE020])]                # /3 3: fontSprites[2]
TEXTURE = sprite(box(1, 32, 32), [[0]], [0xFF808080])

# ---------------------------------------------------------------- road network (/6), minimap (/8)
# Junctions J0 (start, blue on the mask), J1, J2. A road runs forward from its back junction (left via N or E,
# exit code = road) to its forward junction (entered from W or S, exit code = 254 - road).
JPOS = [(40, 120), (100, 120), (40, 40)]
EXITS = [[255, 2, 0, 255], [254, 1, 3, 251], [253, 255, 255, 252]]           # W, N, E, S per junction
ROADS = [  # (back junction, forward junction, map polyline, [(segments, curve deg, slope deg)])
    (0, 1, [(40, 120), (100, 120)], [(5, 0, 0), (6, 6, 0), (6, -6, 0), (3, 0, 0), (5, 0, 4), (5, 0, -4), (10, 0, 0)]),
    (1, 2, [(100, 120), (100, 20), (20, 20), (20, 40), (40, 40)],
     [(10, 0, 0), (10, -9, 0), (10, 0, 0), (5, 0, 5), (5, 0, -5), (10, -9, 0), (20, 0, 0), (10, -9, 0), (20, 0, 0)]),
    (0, 2, [(40, 120), (40, 40)], [(5, 0, 0), (6, 0, 4), (6, 0, -4), (8, 5, 0), (8, -5, 0), (6, 0, -3), (6, 0, 3),
                                   (5, 0, 0)]),
    (1, 1, [(100, 120), (140, 120), (140, 150), (100, 150), (100, 120)],
     [(5, 0, 0), (10, 9, 0), (10, 0, 0), (10, 9, 0), (5, 0, 3), (5, 0, -3), (5, 0, 0), (10, 9, 0), (10, 0, 0)]),
]
MAP = 160


def seg_words(runs):  # bits 15-11 curve (s5), 10-6 slope (s5), 5-0 lane bits (0: all lanes open)
    return [(c & 31) << 11 | (s & 31) << 6 for n, c, s in runs for _ in range(n)]


def pair_paths():  # shortest road list between junctions a < b (cost = segments + 20 per road)
    lens = [len(seg_words(r[3])) for r in ROADS]
    out = []
    for a in range(len(JPOS)):
        for b in range(a + 1, len(JPOS)):
            best, todo = {a: (0, [])}, [a]
            while todo:
                j = min(todo, key=lambda k: best[k][0])
                todo.remove(j)
                for r, (p, q, _, _) in enumerate(ROADS):
                    for x, y in ((p, q), (q, p)):
                        d = best[j][0] + lens[r] + 20
                        if x == j and (y not in best or d < best[y][0]):
                            best[y] = (d, best[j][1] + [r])
                            todo.append(y)
            out.append(best[b][1])
    return out


def track(t):
    sky, ground, road = [(0x88BBEE, 0x3A8A3A, 0x707070), (0x9AB8D8, 0x4A7A3A, 0x686868), (0x80B0E8, 0x5A9A4A, 0x787070),
                         (0xA0C0E0, 0x3A7A5A, 0x606878), (0xB0C8E8, 0x6A8A4A, 0x747474)][t]
    b = u8(0, 0, 8, 4) + rgb(sky) + rgb(ground) + u8(0, 0, 0) + rgb(0x9FC7E8) + rgb(0xB8D8F0)   # BIG-endian here
    b += be16(8000, 30000) + u8(0) + be16(0, 0, 0) + rgb(road) + rgb(road + 0x080808) + u8(0, 0, 0)
    b += be16(2000, 200) + u8(0, 0) + rgb(0xFFFFFF) + rgb(0xD02020) + u8(4, 0, 0x0F) + rgb(0x606060) + u8(0, 0, 0)
    b += be16(16) + u8(0, 0, 0, 0, 0, 0) * 16                        # 16 models, none with parts
    b += be16(2)                                                      # surface kinds: verges, flags, colours
    for kerb in (0xC02020, 0x2020C0):
        b += be16(600, 600) + u8(0) + rgb(kerb) + rgb(0xE0E0E0) + rgb(ground) + rgb(ground - 0x060606)
        b += rgb(kerb) + rgb(0xE0E0E0) + rgb(ground) + rgb(ground - 0x060606) + u8(0, 0, 0, 0, 0)
    words = [seg_words(r[3]) for r in ROADS]
    b += be16(len(ROADS)) + u8(*[len(w) for w in words])
    for (back, fwd, _, _), w in zip(ROADS, words):
        b += u8(0, 0, fwd, back) + be16(*w) + bytes(len(w)) + u8(*[(i // 10) & 1 for i in range(len(w))])
    b += be16(len(JPOS))
    for ex in EXITS:
        b += u8(*ex) + be16(0) + bytes(40) + bytes(40)                # no objects on the 40 tiles, tile kind 0
    return b + b''.join(l8(p) for p in pair_paths())


def map_pngs(t):
    mask = [[0xFFFFFF] * MAP for _ in range(MAP)]
    view = [[(0xD8E4C8, 0xE0D8C8, 0xD0E0D0, 0xD8D8E4, 0xE4E4D8)[t]] * MAP for _ in range(MAP)]
    for _, _, line, _ in ROADS:
        for (x0, y0), (x1, y1) in zip(line, line[1:]):
            for i in range(abs(x1 - x0) + abs(y1 - y0) + 1):
                x = x0 + i * (x1 > x0) - i * (x1 < x0)
                y = y0 + i * (y1 > y0) - i * (y1 < y0)
                mask[y][x] = 0xFF0000
                for dy in (-1, 0, 1):
                    for dx in (-1, 0, 1):
                        view[y + dy][x + dx] = 0x505050
    for j, (x, y) in enumerate(JPOS):
        mask[y][x] = 0x0000FF if j == 0 else 0x00FF00
        for dy in range(-2, 3):
            view[y + dy][x - 2:x + 3] = [0x303030] * 5
    return png(MAP, MAP, view), png(MAP, MAP, mask)


# ---------------------------------------------------------------- city missions (/1 entries 3..7), LE
def city(k):
    """Stage 0 is the city map itself (mission type 1, free roam); stage 1 a one-lap race against 3 opponents
    from road 0 (curves, hills) straight on into the loop road 3 (finish at its column 50),
    played by the race action (the map shows a node's info texts from stage node + 1); stage 2 is where the
    road to Hillcrest (region 2, locked until the save unlocks it) leaves the map; stage 3 is the same race from
    column 38, played by the route's race (so its map node stands apart from the side race's); it opens the bonus
    list."""
    start = [(1, 0, 13)]  # scene 1 plays where the player starts the race (road 0, column 16 - 3 cars): the intro (87)
    race = dict(route=([3], [20]), laps=1, finish=(3, 50), exits=[2, 0])
    return (u8(4) + stage(1, []) + stage(0, [185], start, **race) + stage(0, [], road=2) + stage(0, [185], [(1, 0, 35)], column=38, bonus=1, **race)
            + u8(3) + action(k) + action(k, 128) + action(k, route=True) + u8(0) + u8(1) + scene(1, 200 + k) + city_maps())


def scene(sid, title):  # a stage scene (startScene): id, kind 1 (no scripted drive), intro title and pages, no outro
    return u16(sid) + u8(1) + u16(title) + l16([188, 189]) + u16(0) + l16([]) + u16(0) + l16([]) + u16(0) + l16([]) + l8([]) + u8(0)


def stage(mission, info, triggers=(), road=0, column=16, bonus=0, route=([1, 2], [50, 25]), laps=2, finish=(0, 10), exits=()):
    st = u16(0) + l16(info) + l16([]) + l16([])          # type, neighbours (info texts), intro / outro dialog
    st += u16(150, 0, 0) + u8(mission) + u8(0, bonus, 0, 0, 0)  # times, mission type, 5 flags (2nd: bonus list, 4th: completed)
    st += l8(route[0]) + l8(route[1])                     # checkpoint roads, columns (finish appended by the code)
    st += u8(0) + u8(2) + u8(0, 0) + u8(laps)             # bonus, start dir (E), -, -, laps
    st += u8(road, column, 0) + u8(*finish) + u16(0) + u8(1)  # start road/column, -, finish road/column, -, boost
    st += u16(0, 0, 0) + u8(3)                            # goal counts, opponents
    st += l8([]) + l8([1, 0, 2, 0, 3, 0]) + u8(0, 0) + l8([]) + l8([])  # rewards, opponent cars (car row, skin), -, -, triplets
    st += l8(exits)                                       # the route: exit direction at each junction (2 or more)
    st += l8([]) * 2 + b''.join(l8([t[i] for t in triggers]) for i in range(3))  # -, -, scene triggers: ids, roads, columns
    st += u8(0, 0, 0, 0, 0) + l8([])                      # ...
    st += u8(0) + l8([]) + u8(0) + u8(0, 0) + u16(0)      # traffic, list, d=0 pairs, target, -, objects (u16 n)
    return st


def action(k, city=None, route=False):
    """The race (a side action, kind 2, at stage 1), the road to a city (kind 3, stage 2), or the route's race (kind 1,
    stage 3): winning it pays enough for the cheapest car, opens the chapter menu and the garage's upgrades (tier 4)"""
    name, kind, where, prize, book, tier = ((205 + k, 1, 3, 45000, 1, 4) if route else (200 + k, 2, 1, 1000, 0, 0)
                                            if city is None else (city, 3, 2, 1000, 0, 0))
    return u16(name) + l16([]) + l16([]) + l16([]) + l16([]) + u8(0, kind) + u16(prize) + l8([]) + l8([where]) + u8(book, tier)


def city_maps():
    # map 0 and the route's sub-maps 1, 2 (routeRows): preload car rows (index 0 skipped), action list (map 0:
    # the side race and the road; a sub-map: the route's race); loadLevel(city, n) lists map 0's first action, then map n's
    return u8(3) + u16(0) + l8([0, 1, 3, 5]) + l8([0, 1]) + (u16(0) + l8([0, 1, 3, 5]) + l8([2])) * 2


# ---------------------------------------------------------------- cars (/5), LE through readUnsignedShort
def car(i):
    top, cruise = 180 + 10 * i, 140 + 8 * i
    b = u16(i, 0, 0, 0, 0, 0, 30, cruise, top)           # id, stat29, x, kind, z, angle, reverse/cruise/top km/h
    b += u16(5, *[top * g // 5 for g in range(1, 6)]) + u16(5, 600, 800, 1000, 1200, 1500)   # gears, times (ms)
    return b + u16(10, *[100] * 15) + u16(*[0] * 14)     # 16 unsigned stats, 14 signed stats


def main():
    cos = [int(round(4096 * math.cos(i * math.pi / 1024))) for i in range(513)]  # quarter wave, 2048 per turn
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    maps = [p for t in range(5) for p in map_pngs(t)]
    texts = string_table(STRINGS)
    out = {
        '0': u32(len(STRINGS)) + b''.join(u32(len(s.encode('utf-8'))) + s.encode('utf-8') for s in STRINGS),
        '1': pack([obj_ints(cos), obj_ints([]), bytes(16)] + [city(k) for k in range(5)]),
        '2': pack([b''] * 15),
        '3': pack([obj_shorts(CHARMAP)] + FONTS),
        '5': pack([car(i) for i in range(11)]),
        '6': pack([track(t) for t in range(5)]),
        '7': pack(SPRITES),
        '8': pack(maps),
        '9': pack([midi] * 35),
        '10': pack([TEXTURE] * 50),
        'EN': pack([string_table(MENU_STRINGS), texts]),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in out.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
