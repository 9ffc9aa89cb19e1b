#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (run once: python3 tools/genres.py).

Packs use GameState.loadResource's layout, sprites Font.loadData's layout (1-bit flat boxes, a
3x5 pixel font for slots 2 and 3), texts are plain labels, levels simple brick layouts, sounds
one-note MIDI files, images one-colour PNGs. Stdlib only."""
import itertools, math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def h16(*v): return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])

def pack(chunks):  # u16 entry count, u32 offsets (first 0, last = data length), data back to back
    offs = [0]
    for c in chunks: offs.append(offs[-1] + len(c))
    return h16(len(offs)) + struct.pack('<%dI' % len(offs), *offs) + b''.join(chunks)

# ---- sprites ---------------------------------------------------------------------------------
# RGB565 ink colours; palette p of a sprite = [transparent key 0xF81F, COLS[(base + p) % 12]]
COLS = [0xFFFF, 0xFFE0, 0x87F0, 0xC618, 0x07FF, 0xFD20, 0xFC18, 0x867F, 0xF800, 0x07E0, 0xFEA0, 0xA81F]

def sprite(mods, frames, anims, base, npal=12):
    """mods: [(w, h, bits)] with bits a row-major 0/1 list or None (full box);
    frames: [[(module, ox, oy)]]; anims: [[(frame, time)]]."""
    b = bytearray(b'\0') + h16(len(mods), *[m[0] for m in mods]) + h16(*[m[1] for m in mods])
    fms = [p for f in frames for p in f]
    b += h16(len(fms)) + bytes(p[0] for p in fms) + bytes(p[1] & 255 for p in fms)
    b += bytes(p[2] & 255 for p in fms) + bytes(len(fms))          # placement flags all 0
    b += h16(len(frames)) + bytes(len(f) for f in frames)
    afs = [a for an in anims for a in an]
    b += h16(len(afs)) + bytes(a[0] for a in afs) + bytes(a[1] for a in afs) + bytes(3 * len(afs))
    b += h16(len(anims)) + bytes(len(an) for an in anims)
    b += h16(0) + struct.pack('<I', 0x01000000) + h16(0x6505) + bytes([npal, 2])
    for p in range(npal): b += h16(0xF81F, COLS[(base + p) % 12])
    b += h16(0x0200)                                              # 1 bit per pixel, MSB first
    for w, h, bits in mods:
        bits = bits or [1] * (w * h)
        data = bytes(int(''.join(map(str, bits[i:i + 8])).ljust(8, '0'), 2) for i in range(0, len(bits), 8))
        b += h16(len(data)) + data
    return bytes(b)

def boxes(slot, n, w=8, h=8, anchor='c', nanim=12):
    """n frames, frame k = module k (n modules, since callers may index either), 12 one-frame anims."""
    fr = []
    for k in range(n):
        fw, fh, ox, oy = OVR.get((slot, k)) or (w, h, {'c': -(w // 2), 'p': -(w // 2), 't': 0}[anchor],
                                                    {'c': -(h // 2), 'p': 0, 't': 0}[anchor])
        fr.append((fw, fh, ox, oy))
    return sprite([(f[0], f[1], None) for f in fr], [[(k, f[2], f[3])] for k, f in enumerate(fr)],
                  [[(a % n, 3)] for a in range(nanim)], slot)

PADDLE = [18, 24, 30, 34, 38, 42, 42, 42]     # GameState.paddleWidths: paddle width per level
OVR = {(79, k): (w, 6, -(w // 2), 0) for k, w in enumerate(PADDLE)}
OVR.update({(9, 0): (240, 20, -120, -10),       # drawMenu's bar under the selected row (pitch 20, centred on panelX 120)
            (68, 0): (4, 4, -4, -4), (68, 1): (4, 4, 0, -4), (68, 2): (4, 92, 0, 0), (68, 3): (4, 92, -4, 0),
            (68, 4): (15, 4, 0, -4), (68, 5): (4, 20, 0, 0), (68, 7): (4, 20, -4, 0)})  # field walls

# slot: (pack, chunk, frames/modules, w, h, anchor); anchor c = centred, p = centred x / top y, t = top-left
ITEMBOX = (1, 14, 7, 'p')
SLOTS = {1: ('d1', 1, 9), 4: ('d1', 4, 8), 5: ('d1', 5, 8), 6: ('d1', 6, 27), 7: ('d1', 7, 37),
         9: ('d1', 9, 25), 11: ('d1', 11, 30),
         13: ('sm', 0, 8), 14: ('sm', 1, 8), 16: ('sm', 3, 51, 5, 5, 't'), 17: ('sm', 4, 51, 5, 5, 't'),
         18: ('sm', 5) + ITEMBOX, 19: ('sm', 6) + ITEMBOX, 20: ('sm', 7, 8), 22: ('sm', 9, 8),
         43: ('sm', 30, 8), 44: ('sm', 31, 20), 46: ('sm1', 1, 8), 48: ('sm1', 3, 8), 49: ('sm1', 4, 8),
         50: ('si', 0, 8), 56: ('si', 6, 8), 57: ('si', 7, 8), 58: ('si', 8, 8, 6, 6, 't'), 62: ('si', 12, 8),
         64: ('si', 14, 8), 65: ('si', 15, 8), 66: ('si', 16, 8), 67: ('si', 17, 8), 68: ('si', 18, 8),
         70: ('si1', 2, 8), 71: ('si1', 3, 8), 73: ('si1', 5, 8), 75: ('si1', 7, 8), 77: ('si1', 9, 8),
         78: ('si1', 10, 13, 7, 7, 't'), 79: ('si1', 11, 8), 82: ('si1', 14, 8), 83: ('si1', 15, 8),
         85: ('si1', 17, 8), 88: ('si1', 20, 8), 89: ('si1', 21, 8), 90: ('si1', 22, 8),
         99: ('si2', 5, 8), 100: ('si2', 6, 8), 109: ('sb', 8, 8), 110: ('sb', 9, 8)}
SLOTS.update({23 + i: ('sm', 10 + i) + ITEMBOX for i in range(20)})   # gift icons / falling gifts
# 79 and 80 share /si1 c11; /si c3, c4 repeat /sm c3, c4 (slots 16, 17)
SIZES = {'d1': 16, 'sm': 32, 'sm1': 5, 'si': 19, 'si1': 23, 'si2': 7, 'sb': 10}  # chunks per pack

# 3x5 font: glyph char, then 5 octal digits, one per row (bit 2 = left pixel)
GLYPHS = ('075557126227271747371317455711574717674757771122875757975717A25755B65656C34443D65556E74647'
          'F74644G34553H55755I72227J11152K55655L44447M57755N65555O25552P65644Q25563R65655S34216T72222'
          'U55557V55552W55775X55255Y55222Z71247.00002,00024:02020!22202?71302-00700+02720/11244\'22000'
          '(12221)42224%51245*05250=07070"55000#57575<12421>42124_00007')
GL = [(GLYPHS[i], GLYPHS[i + 1:i + 6]) for i in range(0, len(GLYPHS), 6)]

def font(scale, base):
    bits = lambda rows: [int(r) >> (2 - x // scale) & 1 for r in rows for _ in range(scale) for x in range(3 * scale)]
    mods = [(3 * scale, 7 * scale, [0] * (21 * scale * scale))] + [(3 * scale, 5 * scale, bits(r)) for _, r in GL]
    place = [(0, scale, 0)] + [(k + 1, 0, scale) for k in range(len(GL))]  # space advance = w+ox[0]
    return sprite(mods, [place], [[(0, 3)]], base)

def charmap():  # /d1 chunk 15: code point (after Font.decodeChar) -> glyph (placement of frame 0)
    idx = {c: k + 1 for k, (c, _) in enumerate(GL)}
    return bytes(0 if c == 32 else idx.get(chr(c).upper() if c < 128 else '?', idx['?']) for c in range(1232))

def sprite_packs():
    packs = {p: [boxes(-1, 8)] * n for p, n in SIZES.items()}     # unread chunks: a default sprite
    for slot, (p, c, n, *rest) in SLOTS.items(): packs[p][c] = boxes(slot, n, *rest)
    packs['si'][3], packs['si'][4] = packs['sm'][3], packs['sm'][4]   # level load refills 16, 17 from /si
    packs['d1'][2], packs['d1'][3] = font(1, 0), font(2, 0)
    packs['d1'][13] = bytes(4) + h16(*[round(4096 * math.cos(i * math.pi / 2048)) for i in range(1025)])  # GameState.sin's quadrant folds fit only a cosine table
    packs['d1'][14] = bytes(4) + bytes(min(255, round(math.atan(i / 512) * 1024 / math.pi)) for i in range(513))
    packs['d1'][15] = charmap()
    return packs

# ---- texts (/s) ------------------------------------------------------------------------------
MENU_IDS = {0: 482, 1: 485, 2: 486, 3: 481, 5: 487, 8: 610}  # extra-modes menu item per gameMode
MODES = {0: 'TWO PADDLES', 1: 'RANDOM BOARDS', 2: 'SPECIAL BOARD', 3: 'TIME ATTACK', 5: 'ENDLESS', 8: 'POWER-UP MODE'}
ITEMS = {1: 'EXTRA LIFE', 2: 'FAST BALL', 3: 'SLOW BALL', 4: 'REPAIR', 5: 'POWER UP', 6: 'MULTI BALL',
         7: 'TWIN PADDLE', 8: 'BONUS POINTS', 10: 'WEAPON UP', 12: 'SHIELD', 17: 'SPLIT BALLS',
         27: 'SLOW TIME', 29: 'MAGNET', 30: 'FREEZE', 31: 'BOOST', 32: '+10 SECONDS'}
UPGRADE_IDS = [403, 407, 411, 415, 417, 421, 425, 429, 433, 437, 441, 445, 449, 453, 457, 459, 461]
TEXTS = {0: 'BUY?', 3: '-', 4: 'QUIT TO MENU?', 7: 'SHOW INTROS?', 10: 'BACK TO MAP?',
         13: 'EXIT GAME?', 16: 'RESTART LEVEL?', 19: 'ERASE SAVED DATA?', 24: 'STAGE MAP',
         26: 'CONTINUE', 27: 'OPTIONS', 28: 'ENABLE SOUND?', 29: ': ON', 30: ': OFF', 31: 'RANDOM LEVEL',
         32: 'HELP', 33: 'ABOUT', 34: 'EXIT', 35: 'MORE GAMES', 36: 'ONLINE', 37: 'STATISTICS',
         38: 'RESTART', 39: 'RESUME', 40: 'INTROS', 41: 'HINTS', 42: 'SOUND', 43: 'SOUND FX',
         44: 'MAIN MENU', 45: 'LEVEL COMPLETE', 46: 'STAGE BONUS', 49: 'BACK', 50: 'SELECT', 51: 'OK',
         53: 'MENU', 55: 'ERASE DATA', 56: 'DATA ERASED', 57: 'NEXT', 58: 'COMBO ', 99: 'UPGRADES',
         100: 'LEVEL', 101: 'PRESS 5', 102: 'RECORD', 103: 'GAME OVER', 104: 'RETRY', 105: 'QUIT',
         106: 'LOADING', 107: 'TIME ', 109: 'ABOUT', 110: 'VERSION ', 264: 'UPGRADE SHOP',
         265: 'BEST TIME', 266: 'NOT FOR SALE', 271: 'STATISTICS', 273: 'CONGRATULATIONS',
         274: 'FULLY UPGRADED', 275: 'KEY', 326: 'LEVEL FAILED', 328: 'X PTS', 329: ',',
         331: 'UNLOCK ALL', 394: 'CHOOSE A CATEGORY', 480: 'BUY', 483: 'EXTRA MODES', 598: 'NEW GAME',
         599: 'SHOW HINTS?', 606: 'COLLECTION', 607: 'CLEARED', 609: 'COLLECT ALL FOUR', 611: 'PRICE',
         613: 'PAGE COMPLETE', 615: 'OWNED', 616: 'BUY', 626: 'TIP', 627: 'TIP', 628: 'TIP', 629: 'TIP',
         631: 'TIP', 633: 'TIME', 639: 'LEVELS CLEARED', 641: 'MOST BALLS', 642: 'POINTS SPENT',
         643: 'BONUS LEVELS', 644: 'POINTS EARNED', 645: 'BEST', 648: 'STORY COMPLETE',
         649: 'PRESS 5 FOR MORE GAMES', 650: 'CLEARED', 651: 'NO RECORD YET', 652: 'TIME BONUS'}
for y in (1, 5, 8, 11, 14, 17, 20, 22, 601): TEXTS[y], TEXTS[y + 1] = 'YES', 'NO'
TEXTS[596], TEXTS[605] = 'USE', 'IN USE'   # right soft key in play: a power-up waits / one runs
for m in range(9):                          # 578-595 (596 is taken above)
    name = MODES.get(m, 'MODE %d' % m)
    TEXTS[578 + 2 * m], TEXTS[579 + 2 * m] = name + ' INTRO', 'ABOUT ' + name
    if m in MODES: TEXTS[MENU_IDS[m]] = name
for t in range(1, 33): TEXTS[58 + t] = ITEMS.get(t, 'ITEM %d' % t)
for f in range(10): TEXTS[514 + f], TEXTS[546 + f] = TEXTS[59 + f], 'ABOUT ' + TEXTS[59 + f]
for s in range(8): TEXTS[91 + s] = 'STAGE %d' % (s + 1)
for i in range(111, 247): TEXTS[i] = '*' if i % 10 == 0 else 'ABOUT LINE %d' % (i - 110)  # '*' = page break
for i in range(16): TEXTS[248 + i] = 'HELP PAGE %d' % (i + 1)
for i in range(276, 320): TEXTS[i] = 'GIFT %d' % (i - 275)
for i in range(59): TEXTS[332 + i] = 'HINT %d' % i
for c in range(4): TEXTS[395 + c], TEXTS[399 + c] = 'CATEGORY %d' % (c + 1), 'CATEGORY %d INFO' % (c + 1)
for n in range(16):
    TEXTS[461 + n], TEXTS[UPGRADE_IDS[n]] = 'UPGRADE %d' % (n + 1), 'UPGRADE %d INFO' % (n + 1)
    for t in range(UPGRADE_IDS[n] + 1, UPGRADE_IDS[n + 1]): TEXTS[t] = 'UPGRADE %d LEVEL %d' % (n + 1, t - UPGRADE_IDS[n])
for n in range(7):
    for k in range(3): TEXTS[490 + 3 * n + k] = 'STORY %d.%d' % (n, k + 1)

def text_pack():
    s = [(TEXTS.get(i) or 'TEXT %d' % i).encode() + b'\0' for i in range(700)]
    ends = list(itertools.accumulate(map(len, s)))
    return pack([b''.join(s), h16(len(ends), *ends)])

# ---- levels (/l) -----------------------------------------------------------------------------
W, H = 22, 20                                     # 22 cells of 7 px fill the field x 37..191
SHAPES = [lambda x, y: 3 <= y <= 6 and 2 <= x <= 19,                      # band
          lambda x, y: 2 <= y <= 8 and 1 <= x <= 20 and (x + y) % 2 == 0,  # checker
          lambda x, y: 2 <= y <= 9 and abs(x - 10.5) <= (y - 1) * 1.3,    # pyramid
          lambda x, y: 2 <= y <= 9 and 2 <= x <= 19 and (y in (2, 9) or x in (2, 19)),  # frame
          lambda x, y: 2 <= y <= 8 and x % 3 != 2,                        # columns
          lambda x, y: abs(x - 10.5) / 10 + abs(y - 6) / 4 <= 1]           # diamond

def grid(w, rows, on):  # header w, h, 0, 0; byte 0x00 = brick (tile code 0x01), 0xFF = empty
    return bytes([w, rows, 0, 0]) + bytes(0 if on(x, y) else 255 for y in range(rows) for x in range(w))

def records(typ, rows):
    return b''.join(bytes([typ, len(r)]) + h16(*r) for r in rows)

def level_pack():
    brick = [0, 1, 0, 6, 0, 0, 1, 1, -1, 0, 0, 0, -1, 0, 0, 0]   # tile 1 frame 0, type 6 (Block.breakBlock pays 300; 0 pays none), 1x1 cell, no anim sprite, no hit effect (12)
    plain = [0, 0, 0, 0, 0, 0, 1, 1, -1, 0, 0, 0, -1, 0, 0, 0]   # matches no tile code; item flag 0, pose 0
    defs = [brick] + [plain] * 63                   # the same rows serve types 2, 3 and 5
    info = [[r % 7, 0, 0, r % 8, r % 8, r % 8] + [0] * 10 for r in range(57)]   # levelInfo (type 6)
    zero = [[0] * 16] * 64
    c1 = records(2, defs) + records(3, defs) + records(5, defs) + records(6, info) + records(7, zero)
    c1 += records(12, zero) + records(13, zero) + records(14, [[0] * 9] * 8)
    ch = [b''] * 83
    ch[0], ch[1] = bytes([0x01, 0x02]), c1
    for lv in range(57):                           # story levels (56 = bonus level) + 2 item drops (the last: multi-ball, shots or catch)
        shape = SHAPES[lv % 6]
        cells = [(x, y) for y in range(H) for x in range(W) if shape(x, y)]
        tail = b''.join(bytes([20, 0]) + h16(7 * x, 7 * y) + b'\0' + h16(t - 1)
                        for (x, y), t in zip((cells[0], cells[-1]), (1 + lv % 8, (6, 9, 11)[lv % 3])))
        ch[2 + lv] = grid(W, H, shape) + bytes(3) + tail   # no moving layers
    ch[59] = bytes([3, 3, 0, 0, 0] + [1] * 8)     # tile atlas: corner = brick code, rest filler
    ch[79] = grid(W, 255, lambda x, y: SHAPES[y // 3 % 6](x, 3 + y % 3))   # 85 three-row strips
    ch[80] = grid(W, 12, lambda x, y: (x + y // 3) % 3 != 0)
    ch[81] = grid(W, 12, lambda x, y: 2 <= x <= 19 and (x // 2 + y // 3) % 2 == 0)
    ch[82] = grid(W, 3, lambda x, y: True) + bytes([32] + [0] * 6) + h16(3, 512, 64, 2048, 1)  # tag 32: 3 rows; fall rate 512 + 64*cleared/1, cap 2048 (1/256 px a s)
    return pack(ch)

# ---- sounds and images -----------------------------------------------------------------------
def midi(note):  # format 0, one track, one 1/8 note
    trk = bytes([0, 0x90, note, 80, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

FIELD = (16, 24, 48)                              # /bg01 and /m share it: erased bricks blend in
IMAGES = {'g.png': (240, 320, (24, 24, 24)), 'sp': (240, 320, (0, 32, 64)), 'm': (160, 300, FIELD),
          'bg01': (240, 300, FIELD)}
IMAGES.update({'h%d' % n: (100, 100, (48, 48, 96)) for n in range(7)})

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {p: pack(c) for p, c in sprite_packs().items()}
    files.update({'s': text_pack(), 'l': level_pack(), 'snd': pack([midi(48 + i) for i in range(26)])})
    files.update({n: png(*a) for n, a in IMAGES.items()})
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f: f.write(data)
        print('%-6s %6d bytes' % (name, len(data)))

if __name__ == '__main__':
    main()
