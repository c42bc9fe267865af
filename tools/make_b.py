#!/usr/bin/env python3
"""Writes the /b/ resource files of game.GameScreen in their plainest working form.

Files (all big-endian), as the game reads them:
  i   24 sound types, config[0..449] (s16), offsets[0..279] (s32)
  l   204 strings (writeUTF), in four sets
  b0  name-entry characters, 60 levels, direction tables, colour ramp, world table, milestones
  p   one palette (RGB565)
  g0  every image (plain one-colour rectangles); g1..g9 empty
  s   one short WAV (menu select) and one short MIDI (title music)
Run: python3 tools/make_b.py   (writes src/main/resources/b/)
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'b')

# ---------------------------------------------------------------- strings (sets 0 | 1 | 2 | 3)
S = ['(unused)'] * 204
S[0:11] = ['Paused', 'Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On', 'Off']
S[11:17] = ['Options', 'Volume', 'Toggle', 'Shuffle', 'Quit to menu', 'Turn sound on']
S[18] = 'Loading'
S[23] = 'Reset all progress?'
S[24] = 'Delete'
S[25:30] = ['Rank %d' % r for r in range(1, 6)]
S[31], S[33], S[34] = 'OK', 'Enter your name', 'Menu'
S[35] = '%1. %2  %3\n'
S[36], S[37] = 'New high score', 'High scores'
S[38:41] = ['Grade 1', 'Grade 2', 'Grade 3']
CATS = ['Chain length', 'Kind 9 tiles', 'Multipliers', 'Chain score', 'Time left']
S[41:46] = CATS
S[46:58] = ['Tip %d' % n for n in range(1, 13)]
S[58] = 'Tips after level 10'
S[60] = 'Skip'
S[61:71] = ['New game', 'Continue', 'Placeholder art, labels and sounds.', 'High scores',
            'Achievements', 'Help', 'About', 'More games', 'Reset high scores', 'Reset progress']
S[71] = ('\u00132:How to play\u00131:\nArrows or 1 2 3 7 8 9 move the cursor. Fire starts a chain on a '
         'tile; moving onto neighbours of the same kind adds them. Fire on the last tile clears the '
         'chain, left soft or * takes back the last tile. Clear the target before time is up.\n'
         '\u001921:\nEvery 10th level is a race: chain through the wandering tile.')
S[72] = 'Hex-grid tile-chaining puzzle: 60 levels in 6 worlds.'
S[73] = 'More games page'
for c in range(5):
    for g in range(4):
        S[78 + 4 * c + g] = '\u001b3:%s: %s' % (CATS[c], 'not earned' if g == 0 else 'grade %d' % g)
S[98:103] = ['\u001b3:You are rank %d of 5.' % r for r in range(1, 6)]   # dark text on the light panel
S[103] = 'Total score: %1'
S[104:107] = ['Chain bonus 1', 'Chain bonus 2', 'Chain bonus 3']
S[107:111] = ['Select level', 'World %1', 'Stage %1', 'Final stage']
MILESTONES = [1, 2, 5, 10, 11, 20, 40, 60]
S[111:119] = ['Milestone text for level %d' % m for m in MILESTONES]
S[119:127] = ['Milestone: level %d' % m for m in MILESTONES]
S[127:136] = ['Level won', 'Time is up', 'Start', 'Race won', 'Race lost', 'Achievement',
              'Story (first play)', 'Ending text 1', 'Ending text 2']
S[136:141] = ['Level score: ', 'Longest chain: ', 'Best chain score: ', 'Time bonus: ', 'Total: ']
DESC = [['Chain of %d tiles' % n for n in (10, 20, 40)],
        ['%d kind 9 tiles in a chain' % n for n in (3, 6, 9)],
        ['%d multipliers from one chain' % n for n in (3, 5, 10)],
        ['Chain worth %d' % n for n in (35000, 100000, 150000)],
        ['Won with %s of the time left' % n for n in ('1/2', '2/3', '3/4')]]
for c in range(5):
    S[141 + 3 * c:144 + 3 * c] = DESC[c]
S[157:160] = ['Level done, %1!', 'Well done, %1!', 'Good work, %1!']
for t in range(6):
    S[160 + 5 * t:165 + 5 * t] = ['World %d: stage %d done, %%1' % (t + 1, s) for s in (3, 6, 9)] + [
        'World %d: tower nearly built' % (t + 1), 'World %d complete' % (t + 1)]
S[190:194] = ['Stage complete', 'World complete', 'The end', 'Thanks for playing']
S[194:200] = ['World %d' % w for w in range(1, 7)]
S[200:204] = ['Rank up: Rank %d' % r for r in range(2, 6)]
SETS = [0, 60, 61, 104, 204]          # set 0 always, 1 intro, 2 menus, 3 in play


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


l_file, str_pos = b'', []
for s in S:
    str_pos.append(len(l_file))
    l_file += utf(s)

# ---------------------------------------------------------------- images: frame set -> (w, h, colour, transforms)
COL = {}                               # colour -> palette index


def col(rgb):
    return COL.setdefault(rgb, len(COL) + 1)


F = {}


def fr(fs, w, h, rgb, tf=()):
    F[fs] = (w, h, col(rgb), tf)


TILE = [0xE03030, 0xF08020, 0xF0E030, 0x30C040, 0x30C0E0, 0x3050F0, 0xD040D0, 0xF0F0F0, 0xFF90B0]
DIGIT = [0xFF0000, 0xFF8000, 0xFFFF00, 0x80FF00, 0x00FF80, 0x00FFFF, 0x0080FF, 0x8000FF, 0xFF00FF, 0xFFFFFF]
fr(0, 10, 16, 0xE3DE76); fr(1, 10, 16, 0xE3DE76)                       # level/panel arrows
for i, w in enumerate((18, 33, 18)):                                   # loading bar, empty / filled
    fr(2 + i, w, 12, 0x404040); fr(5 + i, w, 12, 0x60C060)
for fs in range(8, 14): fr(fs, 8, 8, 0x808080)                         # not used
for fs in range(14, 20): fr(fs, 20, 20, 0x4080C0)                      # inline pictures 10..15
for fs, s in zip(range(20, 26), (30, 36, 36, 34, 32, 36)): fr(fs, s, s, 0x40A060)  # inline 21..26
fr(26, 8, 8, 0xB0A8E0, (1, 2, 3)); fr(27, 8, 8, 0xD0C8FF, (1, 2, 3))   # dialog box edge, corner
fr(28, 229, 253, 0x181848); fr(29, 400, 173, 0x202060); fr(30, 400, 126, 0x282878)  # backdrop
fr(31, 160, 64, 0x8040C0)                                              # logo
for fs in range(32, 52): fr(fs, 48, 48, (0x505050, 0xA06030, 0xB0B0C0, 0xE0C040)[(fs - 32) % 4])
for fs in range(52, 56): fr(fs, 24, 24, 0x4080C0)                      # inline 120..123
for t, rgb in enumerate((0x604030, 0x906040, 0xA0A0B0, 0xD0B040, 0x60E0FF)): fr(56 + t, 48, 48, rgb)  # ranks
fr(61, 120, 60, 0x40A0A0)                                              # intro picture
fr(62, 22, 22, 0x303030)                                               # board cell
for k in range(9): fr(63 + k, 20, 20, TILE[k])                         # tile kinds 2..10
for fs in range(72, 76): fr(fs, 20, 20, TILE[8])                       # kind 10 animation
for m, rgb in enumerate((0x101010, 0x80FFFF, 0x604020, 0xFFD700, 0x9000FF)): fr(76 + m, 8, 8, rgb)  # modifiers
for fs in range(81, 86): fr(fs, 20, 20, 0xC0C0C0)                      # clear animation
for fs in range(86, 92): fr(fs, 22, 22, 0xA08060)                      # unlock animation
for fs in range(92, 99): fr(fs, 20, 20, 0x705030)                      # locked tile idle
for fs in range(99, 106): fr(fs, 44, 44, 0xFFFFA0)                     # special tile burst
for fs in range(106, 110): fr(fs, 24, 24, 0xFFF0A0)                    # special tile chosen
for fs in range(110, 114): fr(fs, 24, 24, 0xFFA0A0)                    # special tile about to move
for fs in range(114, 120): fr(fs, 6, 6, 0xFFFFFF)                      # sparkle
for fs in range(120, 126): fr(fs, 4, 4, 0xFFFF80)                      # spark particles
fr(126, 8, 8, 0xFFFFFF); fr(127, 16, 16, 0xE3DE76)                     # bobbing marker, right soft icon
for fs in range(128, 135): fr(fs, 24, 24, 0x00FFC0)                    # special tile / left soft icon
for base, fill in ((135, 0x40C040), (140, 0xE0A030)):                  # progress bar, time bar
    fr(base, 14, 14, 0x8080A0); fr(base + 1, 16, 8, 0x404060, (3,)); fr(base + 2, 6, 8, 0x404060, (3,))
    fr(base + 3, 16, 6, fill, (3,)); fr(base + 4, 6, 6, fill, (3,))
fr(144, 8, 8, 0xE0A030, (3,))                                          # also the race track cap
fr(145, 16, 8, 0x406040, (3,)); fr(146, 6, 8, 0x406040, (3,)); fr(147, 14, 14, 0xFF4040)
fr(148, 120, 10, 0xE3DE76)                                             # title ornament
for d in range(10): fr(149 + d, 12, 19, DIGIT[d])                      # digits 0..9
fr(159, 4, 4, 0xFFFFFF); fr(160, 3, 6, 0xFFFFFF); fr(161, 4, 12, 0xFFFFFF)  # . , :
fr(162, 100, 40, 0x8040C0)                                             # sliding logo
fr(163, 8, 8, 0x907050, (1, 2, 3)); fr(164, 8, 8, 0xB09070, (1, 2, 3))  # side panel edge, corner
fr(165, 40, 20, 0xB09070)                                              # panel decoration
for fs, (w, h) in zip(range(166, 174), ((126, 51), (96, 76), (127, 78), (76, 51), (126, 51), (126, 62),
                                        (76, 51), (126, 51))): fr(fs, w, h, 0x5090D0)  # milestones
fr(174, 100, 12, 0x806040)                                             # tower plinth
WORLD = [0x206020, 0x606020, 0x206060, 0x602020, 0x402060, 0x505050]
SKY = [0x103010, 0x303010, 0x103030, 0x301010, 0x201030, 0x282828]
for w in range(6):                                                     # tower layers, ground strip
    b = 175 + 5 * w
    fr(b, 60, 160, 0x605040); fr(b + 1, 60, 40, 0x807050); fr(b + 2, 50, 40, 0xA09060)
    fr(b + 3, 40, 40, 0xC0B070); fr(b + 4, 40, 60, WORLD[w])
for i, rgb in enumerate((0xFF6060, 0x60FF60, 0x6060FF, 0xFFFF60, 0x60FFFF, 0xFF60FF)):
    fr(205 + i, 40, 40, rgb)                                           # ending pictures
fr(211, 114, 105, 0xFFE080); fr(212, 64, 64, 0x102030)                 # ending centre, background
assert sorted(F) == list(range(213))


def rgb565(c):
    return ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x1F)


pal = sorted(COL, key=COL.get)
p_file = bytes([1, len(pal) + 1]) + b''.join(struct.pack('>H', rgb565(c)) for c in pal)

g0, slot_of, slot = b'', [], 0
for fs in range(213):
    w, h, ci, tf = F[fs]
    slot_of.append(slot)
    g0 += struct.pack('>HHB', w, h, 0) + bytes([ci]) * (w * h) + bytes([len(tf)] + list(tf))
    slot += 1 + len(tf)
assert slot == 235

# ---------------------------------------------------------------- sounds: 1 = WAV (menu select), 3 = MIDI (title)
pcm = bytes(0xA0 if (i // 4) % 2 else 0x60 for i in range(400))      # 50 ms, 1 kHz square, 8 kHz 8-bit
wav = (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' +
       struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(pcm)) + pcm)
trk = bytes([0x00, 0x90, 72, 64, 0x30, 0x80, 72, 0, 0x81, 0x50, 0xFF, 0x2F, 0x00])  # one note, rest, end
mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
SOUNDS = {1: (3, wav, 50), 3: (1, mid, 1333)}                          # index: (type, data, ms)
s_file, snd_off = b'', []
for i in range(24):
    snd_off.append(len(s_file))
    s_file += SOUNDS.get(i, (0, b'', 0))[1]

# ---------------------------------------------------------------- b0
b0 = bytearray(6196)
KEYS = [' 0', '.-1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
chars = ''.join(KEYS).encode('ascii')
b0[0:len(chars)] = chars
starts = [0]
for k in KEYS:
    starts.append(starts[-1] + len(k))
b0[51:62] = bytes(starts)
LEVEL0 = 62
for lv in range(1, 61):
    race = lv % 10 == 0
    rec = bytes([0xFF]) + struct.pack('>H', 90) + bytes([16 if race else 10 + lv // 2, 30 if race else 0xFF])
    rec += bytes([4, 4, 4, 4, 4, 4, 4, 1, 0]) + bytes([1, 0, 0]) + b'\xFF' * 81
    b0[LEVEL0 + 98 * (lv - 1):LEVEL0 + 98 * lv] = rec
b0[5942:5948] = bytes([60] * 6)                                        # tower layer 2 y offset
b0[5948:5960] = bytes([0, 0xFF, 1, 0, 1, 1, 0, 1, 0xFF, 1, 0xFF, 0])   # hex directions (dx, dy)
b0[5960:5976] = bytes([0, 0xFF, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0xFF, 0, 0, 0])  # bar orientations


def mix(a, b, n, d):
    return sum((((a >> s & 255) * (d - n) + (b >> s & 255) * n) // d) << s for s in (16, 8, 0))


ramp = []
for k in range(7):                                                     # highlight ramp per kind 2..8
    ramp += [mix(0, TILE[k], 1, 2), TILE[k], mix(TILE[k], 0xFFFFFF, 1, 2), 0xFFFFFF, TILE[k]]
ramp += SKY + [0] * (42 - 35 - len(SKY))
b0[5976:6144] = b''.join(struct.pack('>I', c) for c in ramp)
b0[6144:6168] = b''.join(struct.pack('>I', 175 + 5 * w) for w in range(6))
b0[6188:6196] = bytes(MILESTONES)

# ---------------------------------------------------------------- i: config[] and offsets[]
cfg = [0] * 450
cfg[0:33] = [49, 100, 48, 106, 47, 102, 46, 104, 45, 45, 49, 100, 48, 106,  # page, left/right, fire, up/down
             45, 44, 103, 45, 0, 0, 45, 44, 43, 103, 92,                    # select, intro skip
             46, 104, 47, 102, 43, 92, 44, 92]                              # slider, delete, undo
cfg[33:38] = SETS
cfg[38] = 0
cfg[39:49] = [235] * 10
cfg[49:262] = slot_of
cfg[262:266] = [4, 20, 0, 4]
cfg[266:290] = list(range(24))
MENUS = [('main', [0, -1, 9, 16, 1, 17, 19, 20, 3, 21, 5, -1]),
         ('options', [0, 11, 5, 8, 6, 7, 18, 12]),
         ('pause', [0, 0, 4, 10, 22, 17, 11]),
         ('about', [1, 67, 1, 72]),
         ('scores', [1, 64, 3, 1]),
         ('more', [1, 68, 1, 73]),
         ('achievements', [2, 65]),
         ('help', [1, 66, 1, 71])]
rec, pos = {}, 0
for name, r in MENUS:
    rec[name] = pos
    cfg[290 + pos:290 + pos + len(r)] = r
    pos += len(r)
assert pos <= 57
cfg[347:358] = [rec[n] for n in ('main', 'options', 'pause', 'about', 'scores', 'help', 'more',
                                 'achievements', 'help', 'help', 'help')]
ITEMS = {1: (3, 0, 0, 61), 3: (1, 8, 0, 66), 5: (2, 1, 0, 7), 6: (4, 2, 0, 13), 7: (2, 1, 0, 69),
         8: (5, 0, 0, 12), 9: (2, 1, 2, 16), 10: (2, 0, 0, 8), 11: (3, 1, 0, 15), 12: (2, 0, 0, 5),
         13: (2, 0, 0, 1), 14: (2, 0, 0, 2), 15: (2, 0, 0, 68), 16: (3, 0, 2, 62), 17: (1, 1, 0, 11),
         18: (3, 1, 0, 70), 19: (1, 4, 0, 64), 20: (1, 7, 0, 65), 21: (1, 3, 0, 67), 22: (3, 0, 0, 14)}
for n in range(23):
    cfg[358 + 4 * n:362 + 4 * n] = ITEMS.get(n, (2, 0, 2, 59))

off = [0] * 280
off[0:4] = [str_pos[SETS[n]] for n in range(4)]
for n in range(24):
    t, data, ms = SOUNDS.get(n, (0, b'', 0))
    off[4 + n], off[28 + n], off[52 + n] = snd_off[n], ms, len(data)
for lv in range(1, 61):
    off[76 + 3 * (lv + 1):79 + 3 * (lv + 1)] = [0, LEVEL0 + 98 * (lv - 1), 98]
off[271:274] = [0, 5976, 168]
off[274:277] = [0, 6144, 24]
types = bytes(SOUNDS.get(n, (0,))[0] for n in range(24))
i_file = types + struct.pack('>450h', *cfg) + struct.pack('>280i', *off)
assert len(i_file) == 2044

os.makedirs(OUT, exist_ok=True)
files = {'i': i_file, 'l': l_file, 'b0': bytes(b0), 'p': p_file, 'g0': g0, 's': s_file}
files.update(('g%d' % n, b'') for n in range(1, 10))
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
