#!/usr/bin/env python3
"""Remakes src/main/resources: sr.ini (from tools/texts.txt), res.raw and the
placeholder PNGs. Run: python3 tools/mkres.py"""
import colorsys, math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
FONT = ''.join(chr(c) for c in range(32, 127))          # text 386, image 24
DIGITS = '0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!-'  # 377, image 29


def trim(ch):                                           # data 132: advance = 8 - trim
    return 4 if ch == ' ' else 3 if ch in "!'(),.:;I[]`fijlrt|" else 0 if ch in 'MWmw@' else 1


def colour(i):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618) % 1, 0.6, 0.9)
    return bytes((int(r * 255), int(g * 255), int(b * 255)))


def png(iid, w, h, pal, pix=lambda x, y: 1, clear=True):
    """Indexed PNG; palette index 0 is transparent when clear is set."""
    raw = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(pal)) + (chunk(b'tRNS', b'\0') if clear else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, '_%X.png' % iid), 'wb').write(data)


def flat(iid, w, h):
    png(iid, w, h, [colour(iid)], lambda x, y: 0, False)


def holed(iid, w, h, holes):                            # overlays: transparent where the game shows
    png(iid, w, h, [b'\0\0\0', colour(iid)],
        lambda x, y: 0 if any(a <= x < a + c and b <= y < b + d for a, b, c, d in holes) else 1)


def font(iid, chars, cw, ch, per_row, tr):
    def pix(x, y):
        k = y // ch * per_row + x // cw
        if k >= len(chars) or chars[k] == ' ':
            return 0
        c, cx, cy = chars[k], x % cw, y % ch
        top = ch // 6 if c.isupper() or c.isdigit() else ch // 3 if c.isalpha() else ch * 2 // 3
        x0, x1, y1 = tr(c), cw - 2, ch - 2
        if not (x0 <= cx <= x1 and top <= cy <= y1):
            return 0
        return 2 if cx in (x0, x1) or cy in (top, y1) else 1
    png(iid, cw * per_row, ch * -(-len(chars) // per_row), [b'\0\0\0', b'\xf0\xd0\x50', b'\x70\x50\x10'], pix)


def images():
    for iid, w, h in [(0, 176, 208), (2, 176, 208), (17, 176, 208), (21, 288, 72),
                      (22, 20, 62), (23, 48, 54), (25, 144, 16), (27, 340, 62), (28, 136, 8),
                      (30, 16, 16), (31, 40, 8), (32, 96, 2), (35, 176, 20), (38, 112, 16),
                      (44, 72, 12), (47, 32, 16), (52, 48, 12), (54, 102, 192), (55, 174, 70),
                      (56, 174, 210), (57, 16, 208), (58, 96, 32), (60, 16, 5),
                      (65, 12, 12), (69, 176, 208)] + [(i, 16, 16) for i in range(6, 13)] \
            + [(i, 176, 104) for i in range(39, 43)]:
        flat(iid, w, h)
    png(16, 112, 96, [colour(100 + c) for c in range(7)], lambda x, y: x // 16, False)  # one colour a cell value
    holed(26, 32, 60, [(2, 2, 28, 56)])
    holed(71, 32, 60, [(2, 2, 28, 56)])
    png(61, 96, 48, [b'\0\0\0', colour(61)],              # rotate flash: lines beside the piece, left half
        lambda x, y: int(y in (14, 15, 32, 33) if x < 48 else x in (62, 63, 80, 81)))  # lying, right half standing
    holed(63, 176, 208, [(10, 8, 112, 192), (135, 8, 32, 60)])
    font(24, FONT, 8, 16, 26, trim)
    font(29, DIGITS, 8, 12, 10, lambda c: 0)
    for sid, (fw, fh, _, _) in SPRITES.items():
        flat(sid - 40, fw * 2, fh)                      # sprite S uses image S-40, two frames


def seq(loop, frames=(0, 1), ms=100, dx=0, dy=0):
    return (loop, [(f, dx, dy, ms) for f in frames])


def two(loop, fw, fh, centred):
    return [seq(loop, dx=-fw // 2 if centred else 0, dy=-fh // 2 if centred else 0)]


# sprite id: frame w, h, centred on its position, looping seq 0 (None: listed below)
SPRITES = {126: (8, 8, 1, 0), 127: (16, 16, 1, 0), 128: (16, 16, 1, 0), 129: (8, 8, 1, 0),
           130: (16, 16, 1, 0), 133: (16, 16, 0, None), 134: (32, 40, 0, None),
           136: (32, 48, 0, None), 137: (32, 48, 0, None), 138: (24, 48, 0, None),
           140: (48, 48, 0, 1), 141: (66, 66, 0, 1), 142: (24, 24, 0, 1), 143: (48, 56, 0, 0)}


def sprite(sid):
    fw, fh, centred, loop = SPRITES[sid]
    if sid == 133:                                      # 0 clear, 1 bonus clear: both must end
        seqs = [seq(False), seq(False, (1, 0, 1))]
    elif sid == 134:                                    # idles 0,7,10,12; 0 ends so idles start
        seqs = [seq(s in (7, 10, 12), ms=300) for s in range(13)]
    elif sid in (136, 137, 138):                        # 0 rest, 1 action, 2 left, 3 right
        seqs = [seq(True, ms=500), seq(False, (0, 1, 0), 150), seq(True, ms=150), seq(True, ms=150)]
    else:
        seqs = two(bool(loop), fw, fh, centred)
    out = struct.pack('>ihBBBBBBB', 0, 0x1000, 0, 0, 1, sid - 40, fw, fh, len(seqs))
    for lp, frames in seqs:
        out += struct.pack('>BB', lp, len(frames))
        for f, dx, dy, ms in frames:
            out += struct.pack('>BBhhhBB', 0, f, dx, dy, ms, 0, 0)
    return out


# pattern records (data 131): text id, type, width, colour (-1 any), rows (0x80 = left column)
PATTERNS = [(203, 2, 4, -1, [0xF0]), (204, 3, 1, -1, [0x80] * 4), (205, 6, 2, -1, [0xC0] * 2),
            (206, 7, 2, -1, [0x80, 0x80, 0xC0]), (207, 8, 3, -1, [0xE0, 0x40]),
            (208, 9, 3, -1, [0xC0, 0x60]), (209, 5, 3, -1, [0x40, 0xE0, 0x40]),
            (210, 4, 3, -1, [0x80, 0x40, 0x20]), (211, 11, 3, -1, [0xE0] * 3),
            (212, 6, 5, 0, [0xF8]), (213, 7, 1, 1, [0x80] * 5), (214, 1, 3, -1, [0xA0, 0xE0])]


def script(bg, text, speaker):
    """Two steps: a text step (key 5 goes on), then a step with no text that ends by itself."""
    ints = [bg, 2, 10, 0, 50, 0, 75, 0,
            text, speaker, 25, 0, 1, 50, 0, -1, 75, 0, -1,
            -1, 1, 10, 0, -1, 50, 0, 1, 75, 0, -1]
    return struct.pack('>%di' % len(ints), *ints)


def picture(v):                                         # data 159: 4x6 tiles, index v*24+row*4+col
    if v < 4:                                           # a piece falling down column 1
        cells = {(r, 1): 6 for r in range(v, v + 3)}
    else:                                               # three in a row, cleared, refilled
        k = v - 4
        cells = {(5, c): 2 for c in range(3)} if k < 2 else {(5, 3): 1} if k < 4 else {(5, 0): 3}
    return bytes(cells.get((r, c), 0) for r in range(6) for c in range(4))


def wav():                                              # 10 ms of 16-bit mono silence at 8 kHz
    data = b'\0' * 160
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16) + b'data'
            + struct.pack('<I', len(data)) + data)


def res_raw():
    e = [(5, 0, bytes(round(127 * math.sin(2 * math.pi * k / 256)) & 255 for k in range(256))),
         (125, 0, struct.pack('>8i', 135, -40, 135, 10, 151, 10, 167, 10)),
         (131, 0, b''.join(struct.pack('>HbbbB', t, ty, w, c, len(r)) + bytes(r)
                           for t, ty, w, c, r in PATTERNS)),
         (132, 0, bytes(trim(c) for c in FONT)),
         (135, 0, bytes(30 - 2 * i for i in range(10))),
         (159, 0, b''.join(picture(v) for v in range(10)))]
    e += [(144 + i, 0, script(i % 4, 250 + i, 1)) for i in range(11)]
    e += [(155 + i, 0, script(i, 261 + i, -2)) for i in range(4)]
    e += [(s, 0, sprite(s)) for s in SPRITES]
    snd = wav()
    e += [(s, 4, snd) for s in [160, 161] + list(range(163, 170)) + list(range(177, 187)) + [199]]
    table, body, seen = b'', b'', {}
    for iid, flag, data in e:
        if data not in seen:
            seen[data] = len(body)
            body += data
        table += struct.pack('>BBii', iid, flag, seen[data], len(data))
    blob = bytes([len(e)]) + table + body
    open(os.path.join(OUT, 'res.raw'), 'wb').write(struct.pack('>I', len(blob)) + blob)


def sr_ini():
    texts = {386: FONT, 377: DIGITS}
    for line in open(os.path.join(HERE, 'texts.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            iid, text = line.rstrip('\n').split('\t', 1)
            texts[int(iid)] = text
    out = struct.pack('>iHi', 1, 0, 10) + struct.pack('>ii', len(texts), 0)
    for iid in sorted(texts):
        b = texts[iid].encode('utf-8')
        out += struct.pack('>iH', iid, len(b)) + b
    open(os.path.join(OUT, 'sr.ini'), 'wb').write(out)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    sr_ini()
    res_raw()
    images()
