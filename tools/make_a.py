#!/usr/bin/env python3
"""Writes the /a/ resource files of app.primary.MainCanvas in their plainest working form.

Files (all big-endian), as the game reads them:
  i   12 sound types, resourceTable[0..638] (s16: keys, string and image groups, frame
      slots, sounds, menu screens and items), resourceOffsets[0..27] (s32)
  l   320 strings (writeUTF): 0..318 in group 0, 319 in group 3, groups 1 and 2 empty
  b0  name-entry characters, 48 levels and arrivals, station table, 40 customer types, walking path
  p   one palette (RGB565)
  g0  every image but the story pictures (plain one-colour rectangles); g7 the story pictures;
      g1..g6 empty
  s   one short MIDI (title music); every other sound is silent
Run: python3 tools/make_a.py   (writes src/main/resources/a/)
"""
import colorsys
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'a')

# ---------------------------------------------------------------- strings (group 0 | group 3)
S = ['(unused)'] * 320
S[0:11] = ['Paused', 'Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On', 'Off']
S[11:27] = ['Options', 'Volume', 'Tutorial', 'Quit to menu', 'Turn sound on', 'New game', 'Continue',
            'Loading', 'Chapter select', 'High scores', 'Help', 'About', 'More games',
            ('\u0016Keys\n\u0014Arrows or 2 4 6 8 move the cursor over the kitchen, 1 3 7 9 move '
             'it diagonally. Fire or 5 picks the station under it: the cook walks there and works '
             'it. The right soft key pauses.\n\u0016The day\n\u0014Fry a base, grill it with a '
             'sauce, blend a flavour in, stack two layers, and serve what the order bubble shows. '
             'Meet the goal before closing time.'),
            'Restaurant game: 48 days in 4 chapters. Placeholder art, labels and sounds.', 'Sound']
S[29] = 'Enter your name'
S[32:37] = ['Delete', 'Next', 'Done', 'OK', 'Menu']
S[38] = 'Opening story: you open a small restaurant. Serve 48 days to make it famous.'
S[39] = ('\u0014Walk-outs: -\u0015%1\nSales:\u0015%2\nWaste: -\u0015%3\nTips:\u0015%4\n'
         'Net:\u0015%5\nScore:\u0015%6')
S[40] = '%1\n%2'
S[42] = '%2\n%1'
S[43:47] = ['Chapter %d' % c for c in range(1, 5)]
S[47] = 'Restaurant'
S[49] = '\u0014%1. %2\u0015%3\n'
S[64], S[65] = 'No lives left', 'Closing time'
S[86:112] = ['Tutorial: welcome to your kitchen.',
             'Tutorial 1: put the cursor on the middle fryer (top row) and press Fire.',
             'Tutorial 2: choose the first base.',
             'Tutorial 3: wait while it fries.',
             'Tutorial 4: pick the food up from the fryer.',
             'Tutorial 5: a customer sits down. Select them to take the order.',
             'Tutorial 6: wait for the order.',
             'Tutorial 7: the bubble shows the dish they want.',
             'Tutorial 8: this order needs another base and a sauce.',
             'Tutorial 9: throw the food you hold in the trash (right, second row).',
             'Tutorial 10: fry the fourth base.',
             'Tutorial 11: wait while it fries.',
             'Tutorial 12: pick it up.',
             'Tutorial 13: press Up to reach the grills on the bottom row.',
             'Tutorial 14: grills add a sauce.',
             'Tutorial 15: select the middle grill.',
             'Tutorial 16: choose the third sauce.',
             'Tutorial 17: wait while it grills.',
             'Tutorial 18: pick the food up from the grill.',
             'Tutorial 19: serve it to the customer.',
             'Tutorial 20: the customer eats.',
             'Tutorial 21: select the customer to take the money.',
             'Tutorial 22: happy customers tip more.',
             'Tutorial 23: meet the day\'s goal before closing time.',
             'Tutorial done: the day starts.',
             'A customer is losing patience: serve them soon!']
S[112:116] = ['Shop', 'Cash: %1', 'Price: %1', 'Buy']
S[139:145] = ['%1 lives left', 'Last life', 'Big tip!', 'Many walk-outs', 'Few walk-outs', 'No walk-outs']
S[145:157] = ['Day %d of 12' % d for d in range(1, 13)]
S[157:169] = ['%d' % d for d in range(1, 13)]
S[169:217] = ['Day %d' % d for d in range(1, 49)]
S[217:265] = ['Day %d won' % d for d in range(1, 49)]
S[265:313] = ['Day %d lost' % d for d in range(1, 49)]
S[313:320] = ['Ending: all 48 days are done and the restaurant is famous.', 'No lives left: game over.',
              'Goal: %1', 'Goal reached!', 'Keep serving', 'Goal missed', 'Day complete']

# ---------------------------------------------------------------- b0 station table: (type, level) -> f0 s, price, text
STATIONS = [((1, 0), 4, 100, 'New fryer: cooks a base in 4 s'), ((1, 1), 3, 200, 'Fryer level 2: 3 s'),
            ((1, 2), 2, 300, 'Fryer level 3: 2 s'), ((2, 0), 4, 100, 'New grill: adds a sauce in 4 s'),
            ((2, 1), 3, 200, 'Grill level 2: 3 s'), ((2, 2), 2, 300, 'Grill level 3: 2 s'),
            ((3, 0), 5, 150, 'Blender: adds a flavour in 5 s'), ((3, 1), 3, 250, 'Blender level 2: 3 s'),
            ((4, 0), 6, 100, 'Drinks: 4 drinks calm customers, refilled in 6 s'),
            ((4, 1), 3, 200, 'Drinks level 2: refilled in 3 s'),
            ((6, 0), 8, 150, 'Freeze button: stops the customers\' clocks for 8 s'),
            ((7, 0), 3, 100, 'Storage: keeps one dish'), ((8, 1), 15, 150, 'Speed 2: the cook walks faster'),
            ((8, 2), 20, 250, 'Speed 3: the cook walks fastest'), ((9, 0), 1, 150, 'Blender flavour 2'),
            ((9, 1), 1, 250, 'Blender flavour 3')]
FRAME = {(1, 0): 77, (1, 1): 78, (1, 2): 79, (2, 0): 80, (2, 1): 81, (2, 2): 82, (3, 0): 71, (3, 1): 72,
         (4, 0): 85, (4, 1): 86, (6, 0): 91, (7, 0): 122, (8, 1): 87, (8, 2): 88, (9, 0): 27, (9, 1): 28}
S[116:116 + len(STATIONS)] = [s[3] for s in STATIONS]
assert all(s is not None for s in S)
GROUPS = [0, 319, 319, 319, 320]       # group 0 always, 1 and 2 empty, 3 in game


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


l_file, str_pos = b'', []
for s in S:
    str_pos.append(len(l_file))
    l_file += utf(s)

# ---------------------------------------------------------------- images: logical id -> (w, h, colour, transforms)
COL = {}                               # colour -> palette index


def col(rgb):
    return COL.setdefault(rgb, len(COL) + 1)


def hsv(h, s, v):
    return int(''.join('%02x' % round(c * 255) for c in colorsys.hsv_to_rgb(h % 1, s, v)), 16)


def mix(a, b):
    return sum((((a >> s & 255) + (b >> s & 255)) // 2) << s for s in (16, 8, 0))


F = {}


def fr(ids, w, h, rgb, tf=()):
    for i in ([ids] if isinstance(ids, int) else ids):
        F[i] = (w, h, col(rgb), tf)


DIGIT = [0xFF0000, 0xFF8000, 0xFFFF00, 0x80FF00, 0x00FF80, 0x00FFFF, 0x0080FF, 0x8000FF, 0xFF00FF, 0xFFFFFF]
BASE = [0xE04040, 0xE0C040, 0x40C040, 0x4060E0]          # fryer bases 0..3
SAUCE = [0xFFFFFF, 0x804000, 0x000000, 0xC000C0]         # grill sauces 0..3
FLAVOUR = [0xFFCC00, 0xFF7050, 0xFF80C0, 0x00E0E0]       # blender flavours 0..3
CURSOR = 0xFFFF00


def item(b, t):                        # an item layer: base b, sauce t (-1 none)
    return BASE[b] if t < 0 else mix(BASE[b], SAUCE[t])


fr(range(0, 407), 4, 4, 0x808080)      # ids no code draws
fr(0, 218, 84, 0xC04020)               # title
for k in range(5): fr(1 + k, 12, 12, hsv(0.15 - 0.03 * k, 0.8, 1))   # title decorations
fr(6, 37, 12, 0x8B5A2B); fr(7, 37, 16, 0xB07040)                     # menu border, header tile
for k in range(12): fr(8 + k, 6, 6, hsv(0.16, k / 12, 1))             # sparkles, particles
fr(20, 26, 26, 0x6FA8B0); fr(21, 14, 14, 0xF0C020)                  # background tile, corner
fr(22, 20, 10, item(0, -1)); fr(23, 20, 10, item(0, 0))              # item frames 222, 225
fr(24, 20, 10, item(1, -1)); fr(25, 20, 10, item(1, 1))              # item frames 238, 244
fr(26, 10, 8, FLAVOUR[0])                                            # extra frame 303
fr(27, 24, 24, 0xFFB000); fr(28, 24, 24, 0xFF6000)                   # shop: blender flavours 2, 3
for d in range(10):
    fr(49 + d, 8, 12, DIGIT[d]); fr(60 + d, 7, 10, DIGIT[d])         # status digits, popup digits
fr(59, 14, 14, 0x20A020); fr(70, 7, 10, 0x20A020)                    # money icon, "$"
fr(71, 30, 28, 0x9050D0); fr(72, 30, 28, 0xB070F0)                   # blender levels 0, 1
for k in range(3):
    fr(74 + k, 28, 6, hsv(0.08, 0.8, 0.5 + 0.15 * k))                # fryer fronts
    fr(77 + k, 36, 44, hsv(0.08, 0.8, 0.7 + 0.15 * k))               # fryer levels 0..2
    fr(80 + k, 36, 26, hsv(0.0, 0.7, 0.5 + 0.15 * k))                # grill levels 0..2
fr(83, 12, 10, 0x00A0FF); fr(84, 12, 10, 0x40C0FF)                   # drinks refill signs
fr(85, 30, 22, 0x2080C0); fr(86, 30, 22, 0x40A0E0)                   # drinks levels 0, 1
fr(87, 24, 24, 0x20C0A0); fr(88, 24, 24, 0x40E0C0)                   # shop: speed 2, 3
fr(89, 24, 6, 0x505050); fr(90, 22, 22, 0x303030)                    # trash lid, trash
fr(91, 26, 26, 0x80E0FF)                                             # freeze button
for k in range(4): fr(92 + k, 14, 14, hsv(0.55, 0.1 + 0.1 * k, 1))  # freeze animation
for k, (w, h) in enumerate(((4, 4), (8, 7), (12, 10), (16, 14), (18, 16), (18, 16), (18, 15))):
    fr(96 + k, w, h, 0xF0F0F0)                                       # grill bubble
for t in range(4): fr((103 + 2 * t, 104 + 2 * t), 10, 8, SAUCE[t])   # sauce in the bubble
for k, (w, h) in enumerate(((8, 6), (10, 8), (14, 12), (14, 11))):
    fr(111 + k, w, h, 0xF0E8FF)                                      # blender bubble
fr(115, 12, 12, 0xFFD700); fr(116, 8, 10, 0x40B0FF); fr(117, 24, 5, 0xE0E0E0)   # coin, drink, plate
fr(118, 8, 8, 0xFF00FF); fr(119, 14, 14, 0xFF3060); fr(121, 14, 14, 0x604050)  # queued, lives
fr(120, 8, 8, CURSOR); fr(122, 30, 20, 0xA08060); fr(123, 27, 5, 0x202020)     # arrows, storage, bar
fr(124, 20, 8, 0xF8F8F8); fr(125, 10, 10, 0xFF40FF); fr(126, 20, 20, 0xFFA000)  # plate, pointer
fr(127, 36, 31, 0x3A2A1A); fr(128, 24, 24, 0xFF4000)                 # status tile, tutorial hint
fr(129, 14, 36, 0xA0A0A0); fr(130, 100, 20, 0x8090C0)                # notebook
fr(131, 100, 90, 0xC07030); fr(132, 100, 66, 0x60A030); fr(133, 128, 98, 0x3060A0)  # chapter
fr(134, 100, 76, 0xA03060); fr(135, 40, 30, 0xE06090)                # intro headers
fr(range(136, 144), 8, 8, CURSOR)                                    # cursor corners
for c in range(10):                                                  # customers: waiting, ordering, cross
    fr(144 + 3 * c, 26, 36, hsv(c / 10, 0.6, 0.9))
    fr(145 + 3 * c, 26, 36, hsv(c / 10, 0.3, 1))
    fr(146 + 3 * c, 26, 36, hsv(c / 10, 0.8, 0.5))
fr(174, 44, 34, 0xFFFFF0); fr(175, 44, 4, 0x40D040)                  # order bubble, patience
fr(176, 62, 46, 0xFFFFFF); fr(177, 63, 5, 0x40D040)                  # the same, focused
fr(178, 12, 12, 0x808080); fr(179, 16, 16, 0x808080)                 # ready to order
fr(range(180, 189), 20, 34, 0xF0F0F0); fr(range(190, 206), 20, 34, 0xF0F0F0)   # cook
fr(189, 20, 34, 0xD0D0FF); fr(range(206, 222), 20, 34, 0xD0D0FF)     # cook holding
for f in range(222, 282):                                            # items: base, sauce, variant
    fr(f, 20, 10, item((f - 222) // 15, (f - 222) % 15 // 3 - 1))
fr(range(282, 286), 12, 12, 0x3060C0)                                # dialog corners
fr((286, 287), 12, 5, 0x3060C0); fr((288, 289), 5, 12, 0x3060C0)     # dialog edges
for k in range(4):
    fr(290 + k, 18, 14, BASE[k]); fr(294 + k, 18, 14, SAUCE[k])      # fryer, grill menus
    fr(299 + k, 8, 6, FLAVOUR[k]); fr(303 + k, 10, 8, FLAVOUR[k])    # extras
fr(298, 14, 14, 0xFF0000)                                            # cancel
fr(range(307, 310), 6, 12, 0x40E040); fr(range(310, 313), 6, 12, 0x404040)   # goal bar
fr(313, 36, 36, 0xFFFFFF)                                            # clock
fr(314, 10, 2, 0, (2,)); fr(320, 2, 10, 0, (2,))
for k, (w, h) in enumerate(((10, 4), (9, 6), (7, 7), (6, 9), (4, 10))):
    fr(315 + k, w, h, 0, (1, 2, 3))                                  # clock hand by angle
fr(321, 16, 16, 0xFFD700); fr(322, 16, 16, 0xC0C0C0); fr(323, 16, 16, 0xCD7F32)  # medals
for c in range(4): fr(324 + c, 120, 36, hsv(c / 4, 0.5, 0.8))        # chapter pictures
fr(328, 18, 10, 0x206080); fr(329, 18, 10, 0x2080A0)                 # map markers
# chapter scenes as setStage picks them, in a colour theme each (chapter 3's grey): left counter,
# grill counter, drinks and trash counter, blender counter (wide enough to leave no side strips),
# storage counter, floor tile, back counter; then the cursor corners and the fryer feet
for first, hue, sat, corners, markers in ((330, 0.08, 1, 339, 337), (386, 0.3, 1, 398, 402),
                                          (368, 0.0, 0, 380, 384), (351, 0.7, 1, 362, 366)):
    for k, (w, h, s, v) in enumerate(((30, 30, 0.5, 0.6), (150, 26, 0.5, 0.5), (44, 46, 0.5, 0.6),
                                      (52, 100, 0.4, 0.55), (40, 26, 0.5, 0.65), (26, 26, 0.25, 0.8),
                                      (117, 12, 0.5, 0.45))):
        fr(first + k, w, h, hsv(hue, s * sat, v))
    fr(range(corners, corners + 4), 8, 8, CURSOR)
    fr((markers, markers + 1), 8, 6, hsv(hue, 0.3 * sat, 0.3))
fr(343, 8, 23, 0x906040); fr(344, 50, 36, 0xA0D0F0); fr(345, 38, 40, 0xB08060); fr(346, 20, 20, 0x70A040)
fr(347, 24, 30, 0x40A040); fr(348, 16, 16, 0xE0E0A0); fr(349, 12, 12, 0xFFF0A0); fr(350, 20, 20, 0xC09060)
fr(358, 17, 40, 0x6050A0); fr(359, 11, 40, 0x7060B0); fr(360, 84, 30, 0x404080); fr(361, 84, 24, 0x303070)
fr(375, 25, 40, 0x707070); fr(376, 40, 40, 0x808080); fr(377, 26, 20, 0x505050); fr(378, 40, 20, 0xC0C0C0)
fr(379, 20, 15, 0xA0A0A0, (2, 4, 5))
fr(393, 8, 23, 0x508040); fr(394, 41, 40, 0x609050); fr(395, 35, 30, 0x70A060); fr(396, 41, 30, 0x80B070)
fr(397, 30, 12, 0xFFFFFF)
fr(404, 180, 145, 0x886644); fr(405, 180, 145, 0x446688); fr(406, 180, 145, 0x668844)   # story
assert sorted(F) == list(range(407)) and len(COL) <= 254


def rgb565(c):
    return ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x1F)


pal = sorted(COL, key=COL.get)
p_file = bytes([1, len(pal) + 1]) + b''.join(struct.pack('>H', rgb565(c)) for c in pal)

g_files, slot_of, slot = {0: b'', 7: b''}, [], 0
for i in range(407):
    w, h, ci, tf = F[i]
    slot_of.append(slot)
    g_files[7 if i >= 404 else 0] += (struct.pack('>HHB', w, h, 0) + bytes([ci]) * (w * h)
                                      + bytes([len(tf)] + list(tf)))
    slot += 1 + len(tf)
assert slot == 427
G7 = slot_of[404]

# ---------------------------------------------------------------- sounds: 0 = MIDI (title music, looped)
trk = b''
for n in (60, 64, 67, 72):
    trk += bytes([0x00, 0x90, n, 64, 0x60, 0x80, n, 0])
trk += bytes([0x00, 0xFF, 0x2F, 0x00])
mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
SOUNDS = {0: (1, mid)}                                                 # index: (type, data)
s_file, snd_off = b'', []
for n in range(12):
    snd_off.append(len(s_file))
    s_file += SOUNDS.get(n, (0, b''))[1]

# ---------------------------------------------------------------- b0
b0 = bytearray(4154)
KEYS = [' 0', '.-1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
chars = ''.join(KEYS).encode('ascii')
b0[0:len(chars)] = chars
starts = [0]
for k in KEYS:
    starts.append(starts[-1] + len(k))
b0[51:62] = bytes(starts)
levels, pairs = [], []
for lv in range(1, 49):
    c = (lv - 1) // 12                                                 # chapter
    count = 4 + 2 * c
    # time s, goal, customers at once (at most 3, so 15 stations and 3 seats fit 18 slots), count
    levels += [90 + 15 * c, 100 + 6 * (lv - 1), 2 if c == 0 else 3, count]
    pairs += [v for k in range(count) for v in (10 * c + (3 * k + lv) % 10, 3 if k == 0 else 12 - 2 * c)]
table = levels + pairs
assert len(table) <= 1516
b0[62:3094] = struct.pack('>1516h', *(table + [0] * (1516 - len(table))))
st = []
for (key, f0, price, text) in STATIONS:
    st += [key[0], key[1], f0, price, 116 + [s[0] for s in STATIONS].index(key), 0, FRAME[key]]
st += [-1] * (140 - len(st))
b0[3094:3374] = struct.pack('>140h', *st)
cust = []
for t in range(40):
    c = t // 10
    # patience units, order delay s, unit s, tip factor, drink mood, order bound, flags, frame
    cust += [5 if c < 2 else 4, 2, 10, 1 + t % 3, 1, (2, 4, 4, 6)[c], 1, 144 + 3 * (t % 10)]
b0[3374:4014] = struct.pack('>320h', *cust)
# path nodes: freeze, fryer 1, 0, 2, drinks, trash, blender 0, 1, grill 2, 0, 1, seats 0..3, as
# (x, y) of the cook's middle on the screen; stored relative to the cook's anchor (131, 161)
NODES = [(75, 133), (87, 133), (127, 133), (166, 133), (178, 133), (178, 146), (178, 159), (181, 176),
         (181, 185), (141, 185), (100, 185), (88, 185), (88, 172), (88, 159), (80, 140)]
path = [v for x, y in NODES for v in (x - 131, y - 161)] + [k % 9 for k in range(40)]
b0[4014:4154] = struct.pack('>70h', *path)

# ---------------------------------------------------------------- i: soundTypes[], resourceTable[], resourceOffsets[]
t = [0] * 639
t[0:36] = [49, 100, 48, 106, 47, 102, 46, 104,               # up, down, left, right
           45, 103, 44, 45, 45, 103,                          # confirm, fire
           49, 100, 48, 106, 45, 44, 103, 45, 0, 0,           # menu up, down, OK
           45, 44, 43, 103, 98,                               # any key
           46, 104, 47, 102, 43, 92, 42]                      # slider +, -, delete
t[36:41] = GROUPS
t[41:50] = [0] + [G7] * 7 + [427]
t[50:457] = slot_of
t[457:461] = [1, 11, 0, 1]
t[461:473] = list(range(11)) + [10]
SCREENS = [(0, [0, 47, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8]),        # main menu
           (1, [0, 11, 3, 18, 12, 13]),                       # options
           (2, [0, 0, 3, 9, 3, 10]),                          # pause
           (3, [1, 22, 1, 25]),                               # about
           (4, [0, 19, 4, 14, 15, 16, 17]),                   # chapter select
           (5, [1, 20, 2, 0]),                                # high scores
           (7, [1, 21, 1, 24])]                               # help
pos = 0
for screen, r in SCREENS:
    t[473 + pos:473 + pos + len(r)] = r
    t[535 + screen] = pos
    pos += len(r)
assert pos <= 62
t[535 + 6] = t[535 + 7]
ITEMS = {0: (3, 0, 2, 17), 1: (3, 0, 0, 16), 2: (1, 4, 2, 19), 3: (1, 1, 0, 11), 4: (1, 5, 0, 20),
         5: (1, 7, 0, 21), 6: (1, 3, 0, 22), 7: (2, 0, 0, 23), 8: (2, 1, 0, 7), 9: (2, 0, 0, 8),
         10: (3, 1, 0, 14), 11: (2, 1, 2, 15), 12: (5, 0, 0, 12), 13: (4, 4, 0, 13), 14: (3, 0, 1, 43),
         15: (3, 0, 1, 44), 16: (3, 0, 1, 45), 17: (3, 0, 1, 46), 18: (4, 0, 0, 26)}
for n, v in ITEMS.items():                                    # {type, arg, state, text}
    t[543 + 4 * n:547 + 4 * n] = v

off = [str_pos[GROUPS[n]] for n in range(4)] + snd_off + [len(SOUNDS.get(n, (0, b''))[1]) for n in range(12)]
types = bytes(SOUNDS.get(n, (0,))[0] for n in range(12))
i_file = types + struct.pack('>639h', *t) + struct.pack('>28i', *off)
assert len(i_file) == 1402

os.makedirs(OUT, exist_ok=True)
files = {'i': i_file, 'l': l_file, 'b0': bytes(b0), 'p': p_file, 's': s_file}
files.update(('g%d' % n, g_files.get(n, b'')) for n in range(8))
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
