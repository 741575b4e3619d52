#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: flat-colour PNG sheets,
short MIDI tracks and the stage files res/mapdata.map and res/mapdata.item.bin.
Run from the repository root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

def png(path, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    write(path, data)

def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def midi(path, notes):
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 80, 0x60, 0x80, n, 0])
    track += b'\0\xff\x2f\0'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)

# Menu sheets, sized to GameMenu.spriteRects; portraits to GameMenu.mapIconRects.
for name, size, rgb in [('cursor', (8, 8), (255, 200, 0)), ('touxiang', (37, 50), (200, 160, 120)),
                        ('ui', (165, 83), (150, 120, 80)), ('zhandouiui', (117, 131), (90, 90, 130)),
                        ('BK1', (173, 159), (60, 40, 30)), ('BK2', (163, 147), (120, 30, 30)),
                        ('BK3', (176, 83), (30, 60, 90)), ('BK4', (142, 95), (40, 80, 40)),
                        ('BK5', (132, 38), (200, 180, 60))]:
    png('UIres/%s.png' % name, size[0], size[1], rgb)
# Game sheets: GameScreen.images index -> colour; 19 is stage 9's background, bg0/bg1 its two looks.
for index, size, rgb in [(0, (16, 16), (70, 140, 60)), (1, (14, 22), (220, 40, 40)), (2, (14, 22), (240, 220, 60)),
                         (3, (22, 26), (150, 50, 190)), (4, (12, 12), (255, 255, 255)), (5, (16, 16), (100, 100, 100)),
                         (6, (16, 16), (170, 220, 250)), (7, (16, 16), (140, 90, 40)), (8, (16, 16), (240, 140, 30)),
                         (9, (10, 10), (250, 180, 200))]:
    png('res/%d.png' % index, size[0], size[1], rgb)
png('res/bg0.png', 16, 16, (40, 110, 110))
png('res/bg1.png', 16, 16, (110, 40, 40))
png('res/portraits.png', 200, 170, (210, 180, 150))
for track in range(7):
    midi('music/%d.mid' % track, [60 + track, 64 + track, 67 + track, 72 + track])

# Stages. Tiles: 1 floor, 2 wall, 9 door, 43 ice, 53 block.
FLOOR, WALL, DOOR, ICE, BLOCK = 1, 2, 9, 43, 53
SIZES = {5: (44, 26), 12: (36, 20), 15: (30, 24)}

def stage(s):
    w, h = SIZES.get(s, (24, 20))
    tiles = [[FLOOR] * w for _ in range(h)]
    over = [[0] * w for _ in range(h)]
    for r in range(h):
        for c in range(w):
            if r in (0, h - 1) or c in (0, w - 1):
                tiles[r][c] = WALL
            elif s == 3:
                tiles[r][c] = 0  # the blue ground
    mid = h // 2
    if s > 0:
        over[mid][0] = -3
    if s < 20:
        over[mid][w - 1] = -2
    def put(obj, c, r):
        over[r][c] = obj
    if s == 0:
        put(-1, 3, 10); put(-4, 6, 5); put(-5, 10, 12); put(-6, 4, 8); put(-7, 4, 13); put(-8, 12, 3); put(-9, 20, 16)
        put(1, 8, 16)
    elif s == 5:
        for r in range(7, 25):
            tiles[r][19] = WALL
        for c in range(19, 43):
            tiles[7][c] = WALL
        for r in range(7, 25):
            tiles[r][42] = WALL
        over[mid][w - 1] = 0
        over[3][w - 1] = -2  # the way on runs above the ice
        for r in range(8, 25):
            for c in range(20, 42):
                tiles[r][c] = ICE
        for r in range(7, 16):
            tiles[r][39] = WALL; tiles[r][41] = WALL; tiles[r][40] = FLOOR
        tiles[14][19] = DOOR; tiles[15][40] = DOOR; tiles[14][20] = BLOCK; tiles[16][40] = BLOCK
        put(-4, 5, 5); put(-5, 10, 20)
    elif s == 15:
        for obj, c, r in [(-4, 5, 4), (-5, 8, 4), (-6, 11, 4), (-9, 5, 18), (-10, 8, 18), (-13, 11, 18), (-14, 14, 18),
                          (-11, 20, 6), (-12, 22, 16)]:
            put(obj, c, r)
    else:
        for c in range(10, 13):
            tiles[8][c] = WALL
        put(-4, 5, 5); put(-5, 15, 5); put(-7, 17, 14); put(-6, 8, 15)
        if s in (7, 10, 14):
            put(-8, 4, 11)
        if s == 12:
            for c in (5, 9, 18, 24, 29, 32):
                put(10, c, 3)
        else:
            put(s % 9 + 1, 12, 3)
    return w, h, tiles, over

stages = [stage(s) for s in range(21)]
data = bytes([len(stages)]) + b''.join(bytes([w, h]) for w, h, _, _ in stages)
for w, h, tiles, over in stages:
    data += bytes(t & 255 for row in tiles for t in row) + bytes(o & 255 for row in over for o in row)
write('res/mapdata.map', data)

# Per stage: 53 tile ids as {frame, kind}, kind 1 a wall; then 10 item layouts.
items = b''
for s in range(21):
    table = []
    for tile in range(1, 54):
        frame, kind = {WALL: (1, 1), ICE: (2, 0), BLOCK: (3, 0), DOOR: (4, 0)}.get(tile, (5 if s == 9 else 0, 0))
        table += [frame, kind]
    block = struct.pack('>h', len(table)) + b''.join(struct.pack('>h', v) for v in table)
    block += struct.pack('>h', 10) + b''.join(struct.pack('>hhhhh', 1, 3, 10, 0, 0) for _ in range(10))
    assert len(block) == 316
    items += block
write('res/mapdata.item.bin', items)
