#!/usr/bin/env python3
# Generator of the game's binary resources (Python 3, standard library only).
# Run from this folder: python3 gen.py (maps are written before the radar pictures that read them).
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def varint(n):
	out = [n & 0x7F]
	n >>= 7
	while n:
		out.insert(0, 0x80 | (n & 0x7F))
		n >>= 7
	return bytes(out)


def archive(records):
	"""Engine.decodeRecords container: varint count, then varint length + bytes per record."""
	out = bytearray(varint(len(records)))
	for r in records:
		r = bytes(r)
		out += varint(len(r)) + r
	return bytes(out)


def write(name, data):
	with open(os.path.join(HERE, name), 'wb') as f:
		f.write(data)


def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def plte(colors):
	"""PLTE payload plus its CRC, as Engine.fontPalette1/2 and the .img variants hold them."""
	data = b''.join(bytes(c) for c in colors)
	return data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xFFFFFFFF)


def png(width, height, colors, pixels, transparent=None):
	"""Indexed 8-bit PNG, PLTE right after IHDR (its payload starts at offset 41).
	pixels: list of rows of palette indexes; transparent: palette index made transparent."""
	raw = b''.join(b'\0' + bytes(row) for row in pixels)
	out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
	out += chunk(b'PLTE', b''.join(bytes(c) for c in colors))
	if transparent is not None:
		out += chunk(b'tRNS', bytes(255 if i != transparent else 0 for i in range(transparent + 1)))
	return out + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


# ======================================================================
# 5x8 pixel font for ' '..'~': 5 columns a glyph, bit 0 = top row, bit 7 = descender row.

GLYPHS = '''
0000000000 00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649562050 0000070000
001C224100 0041221C00 2A1C7F1C2A 08083E0808 00A0600000 0808080808 0060600000 2010080402
3E5149453E 00427F4000 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503
3649494936 064949291E 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906
324979413E 7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941 7F09090901 3E4149497A
7F0808087F 00417F4100 2040413F01 7F08142241 7F40404040 7F020C027F 7F0408107F 3E4141413E
7F09090906 3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 3F4038403F
6314081463 0708700807 6151494543 007F414100 0204081020 0041417F00 0402010204 4040404040
0001020400 2054545478 7F48444438 3844444420 384444487F 3854545418 087E090102 18A4A4A47C
7F08040478 00447D4000 4080847D00 7F10284400 00417F4000 7C0418047C 7C08040478 3844444438
FC24242418 18242418FC 7C08040408 4854545420 043F444020 3C4040207C 1C2040201C 3C4030403C
4428102844 1CA0A0A07C 4464544C44 0008364100 00007F0000 0041360800 0804081008
'''.split()
CHARS = ''.join(chr(c) for c in range(32, 127))
SPACE = {1: 5, 2: 3}  # width of ' ' per font

# Large font (font1): bold glyphs (even rows and columns doubled), a dark outline, a shaded fill.
# Palette index 0 background (transparent), 3 outline, rows shaded 4 1 7 2 6 5 top to bottom.
FONT1_COLORS = [(0, 0, 0), (255, 255, 159), (255, 255, 0), (143, 143, 0), (255, 255, 204),
	(192, 191, 0), (240, 240, 0), (255, 255, 68), (255, 255, 255)]
FONT1_SHADE = [4, 4, 1, 1, 7, 7, 2, 2, 6, 6, 5, 5]
# Small font (font2): 11 rows, glyph rows 2..9; palette index 0 ink, 1 background (transparent).
FONT2_COLORS = [(0, 0, 0), (255, 255, 255)]


def columns(hexes):
	cols = [int(hexes[i:i + 2], 16) for i in range(0, 10, 2)]
	used = [i for i, c in enumerate(cols) if c]
	return [(i, cols[i]) for i in range(used[0], used[-1] + 1)] if used else []


def glyph1(hexes):
	cols = [c for i, c in columns(hexes) for _ in range(2 - i % 2)]
	rows = [r for r in range(8) for _ in range(2 - r % 2 if r < 7 else 1)]
	fill = [[cols[x] >> r & 1 for x in range(len(cols))] for r in rows]
	w, h = len(cols) + 2, len(rows) + 2
	on = lambda x, y: 0 <= x - 1 < len(cols) and 0 <= y - 1 < len(rows) and fill[y - 1][x - 1]
	out = [[0] * w for _ in range(h)]
	for y in range(h):
		for x in range(w):
			if on(x, y):
				out[y][x] = FONT1_SHADE[y - 1]
			elif any(on(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
				out[y][x] = 3
	return out if cols else [[0] * SPACE[1] for _ in range(14)]


def glyph2(hexes):
	cols = [c for i, c in columns(hexes)] or [0] * SPACE[2]
	return [[1] * len(cols)] * 2 + [[0 if c >> r & 1 else 1 for c in cols] for r in range(8)] + [[1] * len(cols)]


def font(name, make, colors, background):
	glyphs = [make(h) for h in GLYPHS]
	strip = [sum((g[y] for g in glyphs), []) for y in range(len(glyphs[0]))]
	write(name + '.png', png(len(strip[0]), len(strip), colors, strip, background))
	write(name + '.txt', ('[glyphs]\n' + ''.join('%s %d\n' % (c, len(g[0])) for c, g in zip(CHARS, glyphs))).encode())


font('font1', glyph1, FONT1_COLORS, 0)
font('font2', glyph2, FONT2_COLORS, 1)


# ======================================================================
# Maps 0..3 (/m0.bin../m3.bin), the tileset image /9.png and the tile layers /t.bin.
# Map file (read by GameMap.load): archive of 5 records
#   [width, height]; tiles, 2 bytes each (big-endian), row by row; points (code, column, row)*;
#   objects (id, column, row)*; bonus spots (column, row)*.
# A tile is 10x7 px on screen; a point (c, r) is the top-left corner of tile (c, r), so on a road
# 4 tiles wide (columns 3..6) the point column 5 is its middle.
# Tile values: 0..510 tileset cell, 511 outside the map, 512+n exit to map n.
# map character: tileset cell, colour, layers of /t.bin (0 road: full grip, 1 wall, 2 rough ground)

TILES = {
	'.': (0, (70, 150, 60), ()),        # grass: drivable, slower than road
	'=': (1, (105, 105, 110), (0,)),    # road
	':': (2, (205, 175, 115), (2,)),    # rough ground (sand): slow, dusty
	'#': (3, (140, 90, 70), (1,)),      # wall: building, rock
	'~': (4, (50, 100, 200), (1,)),     # water
	'T': (5, (25, 95, 35), (1,)),       # trees
	'0': (512, (240, 200, 40), ()),     # exit to map 0
	'1': (513, (240, 200, 40), ()),     # exit to map 1
	'2': (514, (240, 200, 40), ()),     # exit to map 2
	'3': (515, (240, 200, 40), ()),     # exit to map 3
}
OUTSIDE = (511, (0, 0, 0))

# Point codes of every map:
#   0..31    LOOP: one closed road loop (4 tiles wide), in driving order, 6..8 tiles apart
#   32..63   SIDE: road tiles off the loop (side roads, dead ends, open areas), none on rough ground
#            (47 on maps 1, 2, 3: a drag race's start, on the north end of a drag strip that runs south)
#   121..125 road near the arrival point (cut-scenes)
#   0xD0|s   home of mission giver s (map 0), its giver object stands there too
#   0xDC|n   arrival from map n (facing north, next to the exit to map n); 0xDC on map 0 = new game;
#            0xDF on map 3 too: the finale's script 12 loads map 3 again after the exit did
# Objects: 0xD0..0xD6 givers; 180 oil (sprite 52, spins; none on or beside a loop, where racers drive);
#   181 ramp (sprite 53, bumps); 177..179 roadblocks (sprites 49..51, solid; gone once the level that opens
#   them is reached: 179 level 2, 177 level 3, 178 level 4), each across a road walled on both sides.

# Map 0, town (48x72): the seven givers, exits to maps 1, 2, 3 in the south. Loop clockwise from
# its south-west corner, corners at points 0, 10, 16, 26. Roadblocks: 179 (level 2) in the lane to the
# Hills exit, 177 (level 3) in the lane to the Speedway exit, 178 (level 4) at the mouth of the dead-end
# road that leaves the loop's west side eastwards at rows 14..17 (nothing a job needs lies behind it).
ART0 = """\
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT
T..............................................T
T..............................................T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====...............====...............====..T
T..====...............====.T.~~~~~~~~~~..====..T
T..====..###########..====.T.~~~~~~~~~~..====..T
T..====..###########..====.T.~~~~~~~~~~..====..T
T..====..###########..====.T.~~~~~~~~~~..====..T
T..====..###########..====...~~~~~~~~~~..====..T
T..====TTTTTTTTTTTTTTT====...............====..T
T..===============TTTT=======================..T
T..===============TTTT=======================..T
T..===============TTTT=======================..T
T..===============TTTT====...............====..T
T..====TTTTTTTTTTTTTTT====..:::::::::::..====..T
T..====..###########..====..:::::::::::..====..T
T..====..###########..====..:::::::::::..====..T
T..====..###########..====..:::::::::::..====..T
T..====...............====..:::::::::::..====..T
T..====...............====...............====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====......====.....====...............====..T
T..====......====.....====...............====..T
T..====..============.====..###########..====..T
T..====..============.====..###########..====..T
T..====..============.====..###########..====..T
T..====..============.====..###########..====..T
T..====..====####====.====...............====..T
T..====..====####====.====....===============..T
T..====..====####====.====....===============..T
T..====..====####====.====....===============..T
T..====..============.====....===============..T
T..====..============.====...............====..T
T..====..============.====..###########..====..T
T..====..============.====..###########..====..T
T..====...............====..###########..====..T
T..====...............====...............====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====...............====...............====..T
T..====.:::::::::::::.====..TTTTTTTTT.##.====..T
T..====.:::::::::::::.====............##.====..T
T..====.:::::::::::::.===============.##.====..T
T..==================================.##.====..T
T..==================================.##.====..T
T..==================================.##.====..T
T..====.:::::::::::::.====............##.====..T
T..====.:::::::::::::.====...............====..T
T..====.:::::::::::::.====..###########..====..T
T..====...............====..###########..====..T
T..====..###########..====..###########..====..T
T..====..###########..====..###########..====..T
T..====..###########..====..###########..====..T
T..====...............====...............====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
TTTTTTTTT====TTTTTTTTT====TTTTTTTTT====TTTTTTTTT
TTTTTTTTT====TTTTTTTTT====TTTTTTTTT====TTTTTTTTT
TTTTTTTTT====TTTTTTTTT====TTTTTTTTT====TTTTTTTTT
TTTTTTTTT1111TTTTTTTTT2222TTTTTTTTT3333TTTTTTTTT
TTTTTTTTT1111TTTTTTTTT2222TTTTTTTTT3333TTTTTTTTT"""

LOOP0 = [
	(5, 65), (5, 59), (5, 53), (5, 47), (5, 41), (5, 35), (5, 29), (5, 23),
	(5, 17), (5, 11), (5, 5), (11, 5), (18, 5), (24, 5), (30, 5), (37, 5),
	(43, 5), (43, 11), (43, 17), (43, 23), (43, 29), (43, 35), (43, 41), (43, 47),
	(43, 53), (43, 59), (43, 65), (37, 65), (30, 65), (24, 65), (18, 65), (11, 65),
]
SIDE0 = [
	(24, 12), (24, 18), (24, 33), (24, 39), (24, 53), (10, 25), (12, 26), (18, 26),
	(10, 27), (31, 26), (37, 26), (12, 46), (18, 46), (31, 46), (37, 46), (10, 16),
	(15, 16), (15, 29), (11, 32), (18, 32), (11, 36), (19, 36), (11, 40), (18, 40),
	(33, 37), (38, 37), (29, 53), (34, 53), (11, 53), (17, 53), (30, 16), (36, 16),
]
SPECIAL0 = {0xD0: (8, 9), 0xD1: (21, 20), 0xD2: (39, 8), 0xD3: (8, 43), 0xD4: (26, 43), 0xD5: (21, 50), 0xD6: (40, 62),
	0xDC: (5, 57), 0xDD: (11, 67), 0xDE: (24, 67), 0xDF: (37, 67), 121: (5, 51), 122: (12, 65), 123: (5, 45), 124: (19, 65), 125: (14, 53)}
OBJECTS0 = [(0xD0, 8, 9), (0xD1, 21, 20), (0xD2, 39, 8), (0xD3, 8, 43), (0xD4, 26, 43), (0xD5, 21, 50), (0xD6, 40, 62),
	(180, 34, 25), (180, 23, 56), (180, 24, 30), (181, 30, 53), (181, 24, 49), (181, 14, 46), (177, 37, 70), (178, 9, 16), (179, 24, 70)]
BONUS0 = [(16, 15), (34, 15), (15, 40), (39, 36), (19, 53), (33, 52), (24, 42)]

# Map 1, desert (48x72): exit to map 0 in the south. Loop clockwise from its south-west corner,
# corners at points 0, 10, 16, 21, 23, 28.
ART1 = """\
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT
T::::::::::::::::::::::::::::::::::::::::::::::T
T::::::::::::::::::::::::::::::::::::::::::::::T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====::::::::====:::::::::====.........====..T
T..====::::::::====:::::::::====.........====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====..######.====..T
T..====::####::====::#####::====.........====..T
T..====::####::====::#####::====.........====..T
T..====::####::====::#####::=================..T
T..====::####::====::#####::=================..T
T..====::::::::====:::::::::=================..T
T..====::::::::====:::::::::=================..T
T..====........====.........====.........====..T
T..=============================########.====..T
T..=============================########.====..T
T..=============================########.====..T
T..=============================########.====..T
T..====........====.............########.====..T
T..====........====.............########.====..T
T..====........====.............########.====..T
T..====..####..====..######..............====..T
T..====..####..====..######..............====..T
T..====..####..====..######.=================..T
T..====..####..====..######.=================..T
T..====..####..====..######.=================..T
T..====..####..====..######.=================..T
T..====..####..====..######.====:====::::::::::T
T..====..####..====..######.====:====::::::::::T
T..====..####..====..######.====:====::::::::::T
T..====..####..====..######.====:====::::::::::T
T..====........====..######.====:====::::::::::T
T..====........====..######.====:====::::::::::T
T..====........====..######.====:====::::::::::T
T..================.........====:====::::::::::T
T..================.........====:====::::::::::T
T..=============================:====::::::::::T
T..=============================:============::T
T..====........=================:============::T
T..====........=================:============::T
T..====........====.........====:============::T
T..====..####..====.........====:====::::====::T
T..====..####..====..~~~~~~.====:====::::====::T
T..====..####..====..~~~~~~.====:====::::====::T
T..====..####..====..~~~~~~.====:====::::::::::T
T..====..####..====..~~~~~~.====:====::::::::::T
T..====..####..====..~~~~~~.====:====::######::T
T..====..####..====..~~~~~~.====:====::######::T
T..====..####..====..~~~~~~.====:====::######::T
T..====........====.........====:====::######::T
T..================.........====:====::######::T
T..================.........====:::::::######::T
T..================.........====:::::::######::T
T..=============================:::::::######::T
T..=============================:::::::######::T
T..=============================:::::::######::T
T..=============================:::::::######::T
T:::::::::::::====:::::::::::::::::::::::::::::T
T:::::::::::::====:::::::::::::::::::::::::::::T
T:::::::::::::====:::::::::::::::::::::::::::::T
T:::::::::::::0000:::::::::::::::::::::::::::::T
TTTTTTTTTTTTTT0000TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"""

LOOP1 = [
	(5, 65), (5, 59), (5, 53), (5, 47), (5, 41), (5, 35), (5, 29), (5, 23),
	(5, 17), (5, 11), (5, 5), (11, 5), (18, 5), (24, 5), (30, 5), (37, 5),
	(43, 5), (43, 11), (43, 17), (43, 23), (43, 29), (43, 35), (36, 35), (30, 35),
	(30, 41), (30, 47), (30, 53), (30, 59), (30, 65), (24, 65), (18, 65), (11, 65),
]
SIDE1 = [
	(17, 10), (17, 16), (17, 21), (30, 9), (30, 13), (30, 17), (30, 21), (35, 21),
	(39, 21), (9, 26), (14, 26), (19, 26), (24, 26), (29, 26), (17, 31), (17, 36),
	(17, 41), (17, 46), (17, 51), (17, 56), (17, 61), (10, 46), (21, 48), (26, 48),
	(35, 40), (35, 44), (35, 49), (35, 54), (35, 58), (40, 49), (43, 52), (11, 61),
]
SPECIAL1 = {0xDC: (16, 67), 121: (10, 65), 122: (22, 65), 123: (5, 59), 124: (27, 65), 125: (17, 58)}
OBJECTS1 = [(180, 34, 20), (180, 22, 46), (181, 17, 40), (181, 35, 50), (180, 25, 26)]
BONUS1 = [(17, 13), (30, 18), (35, 45), (42, 52), (24, 48), (10, 45)]

# Map 2, lake (48x72): exit to map 0 in the south. Loop clockwise from its south-west corner,
# corners at points 0, 10, 16, 26. The drag strip (columns 22..25) crosses the lake from north to south.
ART2 = """\
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT
T..............................................T
T..............................................T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====...............====...............====..T
T..====...............====...............====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====..............~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..==========::::===.~====~~~~~~~~~~~~~~.====..T
T..==========::::===.~====~~~~~~~~~~~~~~.====..T
T..==========::::===.~====~~~~~~~============..T
T..==========::::===.~====~~~~~~~============..T
T..====...===::::===.~====~~~~~~~============..T
T..====...===::::===.~====~~~~~~~============..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...===::::===.~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====...==========.~====~~~~~~~~~~~~~~.====..T
T..====..............~====~~~~~~~~~~~~~~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====..~~~~~~~~~~~~~====~~~~========~~.====..T
T..====..~~~~~~~~~~~~~====~~~~========~~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.===##===.~.====..T
T..====..~~~~~~~~~~~~~====~~~.===##===.~.====..T
T..====..~~~~~~~~~~~~~====~~~.===##===.~.====..T
T..==============~~~~~====~~~.===##===.~.====..T
T..==============~~~~~====~~~.===##===.~.====..T
T..==============~~~~~====~~~.===##===.~.====..T
T..==============~~~~~===========##===.~.====..T
T..====..~~~~~~~~~~~~~===========##===.~.====..T
T..====..~~~~~~~~~~~~~===========##===.~.====..T
T..====..~~~~~~~~~~~~~===========##===.~.====..T
T..====..~~~~~~~~~~~~~====~~~.===##===.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~.========.~.====..T
T..====..~~~~~~~~~~~~~====~~~..........~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====..~~~~~~~~~~~~~====~~~~~~~~~~~~~~.====..T
T..====...............====...............====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..................................====........T
T..................................====........T
T..................................====........T
T..................................0000........T
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT0000TTTTTTTTT"""

LOOP2 = [
	(5, 65), (5, 59), (5, 53), (5, 47), (5, 41), (5, 35), (5, 29), (5, 23),
	(5, 17), (5, 11), (5, 5), (11, 5), (18, 5), (24, 5), (30, 5), (37, 5),
	(43, 5), (43, 11), (43, 17), (43, 23), (43, 29), (43, 35), (43, 41), (43, 47),
	(43, 53), (43, 59), (43, 65), (37, 65), (30, 65), (24, 65), (18, 65), (11, 65),
]
SIDE2 = [
	(10, 35), (15, 35), (19, 35), (24, 35), (29, 35), (33, 35), (38, 35), (24, 9),
	(24, 14), (24, 19), (24, 51), (24, 56), (24, 61), (12, 13), (15, 13), (24, 38),
	(18, 20), (24, 48), (15, 28), (24, 58), (12, 20), (32, 42), (36, 42), (36, 48),
	(36, 55), (32, 55), (32, 48), (28, 51), (36, 22), (39, 22), (10, 48), (15, 48),
]
SPECIAL2 = {0xDC: (37, 67), 121: (31, 65), 122: (25, 65), 123: (43, 60), 124: (19, 65), 125: (43, 54)}
OBJECTS2 = [(180, 13, 34), (181, 30, 50), (180, 34, 39), (181, 18, 24)]
BONUS2 = [(18, 16), (36, 45), (10, 48), (38, 22), (24, 12), (30, 35)]

# Map 3, speedway (48x96): the finale's map, exit to map 0 in the south. Loop clockwise from its
# south-west corner, corners at points 0, 11, 16, 27. The drag strip (columns 21..26) runs south from
# point 47 (near its north end) to row 86; points 51..63 lie on it too.
ART3 = """\
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT
T..............................................T
T..............................................T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..====..............======..............====..T
T..====..............======..............====..T
T..====..#########...======...TTTTTTTTTT.====..T
T..====..#########...======...TTTTTTTTTT.====..T
T..====..#########...======...TTTTTTTTTT.====..T
T..====..#########...======...TTTTTTTTTT.====..T
T..====..............======..............====..T
T..====..............======..............====..T
T..====..............======..............====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..========================...~~~~~~~~~~.====..T
T..========================...~~~~~~~~~~.====..T
T..========================...~~~~~~~~~~.====..T
T..========================...~~~~~~~~~~.====..T
T..====..:::::::::...======...~~~~~~~~~~.====..T
T..====..:::::::::...======..............====..T
T..====..:::::::::...======..............====..T
T..====..:::::::::...======..............====..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...======..............====..T
T..====..:::::::::...======..............====..T
T..====..:::::::::...======..............====..T
T..====..............======...##########.====..T
T..====..............======...##########.====..T
T..========================...##########.====..T
T..========================...##########.====..T
T..========================...##########.====..T
T..========================...##########.====..T
T..====..............======...##########.====..T
T..====..............======...##########.====..T
T..====..............======...##########.====..T
T..====..#########...======...##########.====..T
T..====..#########...======...##########.====..T
T..====..#########...======...##########.====..T
T..====..#########...======..............====..T
T..====..#########...======..............====..T
T..====..#########...======..............====..T
T..====..#########...========================..T
T..====..#########...========================..T
T..====..#########...========================..T
T..====..#########...========================..T
T..====..#########...======..............====..T
T..====..............======..............====..T
T..====..............======..............====..T
T..====..............======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..========================...::::::::::.====..T
T..========================...::::::::::.====..T
T..========================...::::::::::.====..T
T..========================...::::::::::.====..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...========================..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..:::::::::...======...::::::::::.====..T
T..====..............======..............====..T
T..====..............======..............====..T
T..====..............======..............====..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T..==========================================..T
T........====..................................T
T........====..................................T
T........====..................................T
T........====..................................T
T........0000..................................T
TTTTTTTTT0000TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"""

LOOP3 = [
	(5, 88), (5, 80), (5, 73), (5, 65), (5, 58), (5, 50), (5, 43), (5, 35),
	(5, 28), (5, 20), (5, 13), (5, 5), (13, 5), (20, 5), (28, 5), (35, 5),
	(43, 5), (43, 13), (43, 20), (43, 28), (43, 35), (43, 43), (43, 50), (43, 58),
	(43, 65), (43, 73), (43, 80), (43, 88), (35, 88), (28, 88), (20, 88), (13, 88),
]
SIDE3 = [
	(9, 28), (14, 28), (19, 28), (9, 45), (14, 45), (19, 45), (9, 68), (14, 68),
	(19, 68), (29, 36), (34, 36), (39, 36), (29, 58), (34, 58), (39, 58), (25, 14),
	(29, 72), (34, 72), (39, 72), (24, 9), (24, 20), (24, 26), (24, 32), (24, 37),
	(24, 43), (24, 49), (24, 55), (24, 61), (24, 67), (24, 72), (24, 78), (24, 84),
]
SPECIAL3 = {0xDC: (11, 91), 0xDF: (11, 91), 121: (17, 88), 122: (23, 88), 123: (29, 88), 124: (5, 82), 125: (35, 88)}
OBJECTS3 = [(180, 12, 44), (180, 31, 57), (181, 15, 45), (181, 35, 58)]
BONUS3 = [(12, 28), (34, 36), (12, 68), (33, 72), (16, 45), (5, 20)]

MAPS = [
	(ART0, LOOP0, SIDE0, SPECIAL0, OBJECTS0, BONUS0),
	(ART1, LOOP1, SIDE1, SPECIAL1, OBJECTS1, BONUS1),
	(ART2, LOOP2, SIDE2, SPECIAL2, OBJECTS2, BONUS2),
	(ART3, LOOP3, SIDE3, SPECIAL3, OBJECTS3, BONUS3),
]


def map_file(art, loop, side, special, objects, bonus):
	rows = art.split('\n')
	tiles = b''.join(TILES[ch][0].to_bytes(2, 'big') for row in rows for ch in row)
	points = dict(enumerate(loop + side))
	points.update(special)
	return archive([
		bytes([len(rows[0]), len(rows)]),
		tiles,
		b''.join(bytes([code, c, r]) for code, (c, r) in points.items()),
		b''.join(bytes(o) for o in objects),
		b''.join(bytes(p) for p in bonus),
	])


def tileset():
	kinds = list(TILES.values()) + [OUTSIDE]
	colors = [k[1] for k in kinds]
	pixels = [[0] * 160 for _ in range(33 * 7)]
	for i, k in enumerate(kinds):
		for y in range(7):
			for x in range(10):
				pixels[k[0] // 16 * 7 + y][k[0] % 16 * 10 + x] = i
	return png(160, 33 * 7, colors, pixels)


def layers():
	bits = [bytearray(64) for _ in range(3)]
	for cell, color, on in TILES.values():
		for layer in on:
			bits[layer][cell // 8] |= 1 << cell % 8
	return archive(bits)


for i, m in enumerate(MAPS):
	write('m%d.bin' % i, map_file(*m))
write('9.png', tileset())
write('t.bin', layers())


# ======================================================================
# Game data: frame table coords.bin, placeholder images, game_menu.bin, music.
# Palette shared by all images; index 0 is transparent.

PALETTE = [
	('clear', (0, 0, 0)), ('white', (255, 255, 255)), ('black', (0, 0, 0)),
	('grey', (150, 150, 150)), ('dark', (70, 70, 70)), ('red', (220, 30, 30)),
	('dred', (120, 10, 10)), ('orange', (255, 140, 0)), ('yellow', (255, 230, 0)),
	('gold', (230, 180, 20)), ('silver', (200, 200, 215)), ('bronze', (190, 110, 50)),
	('green', (40, 190, 40)), ('dgreen', (20, 100, 30)), ('blue', (40, 90, 230)),
	('dblue', (20, 30, 110)), ('cyan', (0, 210, 230)), ('purple', (150, 50, 200)),
	('pink', (255, 120, 190)), ('brown', (130, 80, 30)), ('tan', (200, 170, 110)),
	('olive', (110, 140, 70)), ('navy', (10, 15, 60)),
]
C = {name: i for i, (name, rgb) in enumerate(PALETTE)}
RGB = [rgb for name, rgb in PALETTE]

# 3x5 glyphs, rows top to bottom
HUD_GLYPHS = {
	'0': '111 101 101 101 111', '1': '010 110 010 010 111', '2': '111 001 111 100 111',
	'3': '111 001 111 001 111', '4': '101 101 111 001 001', '5': '111 100 111 001 111',
	'6': '111 100 111 101 111', '7': '111 001 010 010 010', '8': '111 101 111 101 111',
	'9': '111 101 111 001 111', '/': '001 001 010 100 100', ':': '000 010 000 010 000',
	'A': '010 101 111 101 101', 'C': '111 100 100 100 111', 'G': '111 100 101 101 111',
	'K': '101 101 110 101 101', 'O': '111 101 101 101 111', 'P': '111 101 111 100 100',
	'R': '110 101 110 101 101', 'S': '111 100 111 001 111', 'X': '101 101 010 101 101',
	'Y': '101 101 010 010 010', '!': '010 010 010 000 010', '-': '000 000 111 000 000',
}


def block(w, h, color):
	return [[C[color]] * w for _ in range(h)]


def text(s, color, scale=1, back='clear'):
	rows = [[] for _ in range(5)]
	for n, ch in enumerate(s):
		for r, bits in enumerate(HUD_GLYPHS[ch].split()):
			rows[r] += ([C[back]] if n else []) + [C[color] if b == '1' else C[back] for b in bits]
	return [[v for v in row for _ in range(scale)] for row in rows for _ in range(scale)]


def shadow(img):
	"""The picture with a black copy one pixel below and right of it."""
	out = [[0] * (len(img[0]) + 1) for _ in range(len(img) + 1)]
	for layer in ('shadow', 'picture'):
		for y, row in enumerate(img):
			for x, v in enumerate(row):
				if v and layer == 'shadow':
					out[y + 1][x + 1] = C['black']
				elif v:
					out[y][x] = v
	return out


def on(color, w, h, glyphs, fg):
	"""Glyphs centred on a flat block."""
	img = block(w, h, color)
	g = text(glyphs, fg)
	x0, y0 = (w - len(g[0])) // 2, (h - len(g)) // 2
	for y, row in enumerate(g):
		for x, v in enumerate(row):
			if v:
				img[y0 + y][x0 + x] = v
	return img


def tri(w, h, pointing, color):
	"""Arrow head pointing 'up', 'down', 'left' or 'right'."""
	img = block(w, h, 'clear')
	for y in range(h):
		for x in range(w):
			if pointing in ('up', 'down'):
				d = y if pointing == 'up' else h - 1 - y
				inside = abs(x - (w - 1) / 2) <= d * w / (2 * h)
			else:
				d = x if pointing == 'left' else w - 1 - x
				inside = abs(y - (h - 1) / 2) <= d * h / (2 * w)
			if inside:
				img[y][x] = C[color]
	return img


def pointer(k, n, size, color, nose):
	"""Square dot with a nose pixel towards heading k of n (0 = right, counterclockwise)."""
	img = block(size, size, color)
	m = size // 2
	a = 2 * math.pi * k / n
	img[m - round(m * math.sin(a))][m + round(m * math.cos(a))] = C[nose]
	return img


def car(k, n, body, front, length=1.2, width=0.7, flame=False):
	"""Car seen from above at heading k of n; a tile is 10x7 px. flame: only the exhaust behind it."""
	a = 2 * math.pi * k / n
	ca, sa = math.cos(a), math.sin(a)
	reach = length / 2 + (0.4 if flame else 0)
	hw = 2 * math.ceil((abs(ca) * reach + abs(sa) * width / 2) * 10)
	hh = 2 * math.ceil((abs(sa) * reach + abs(ca) * width / 2) * 7)
	img = block(hw, hh, 'clear')
	for y in range(hh):
		for x in range(hw):
			dx, dy = (x + 0.5 - hw / 2) / 10, (y + 0.5 - hh / 2) / 7
			f, s = dx * ca - dy * sa, dx * sa + dy * ca
			if flame:
				if -length / 2 - 0.4 <= f < -length / 2 and abs(s) <= width / 3:
					img[y][x] = C[body]
			elif abs(f) <= length / 2 and abs(s) <= width / 2:
				img[y][x] = C[front if f > length / 5 else body]
	return img


def records(data):
	"""Reads an archive (see gen.archive)."""
	def number():
		nonlocal pos
		n = 0
		while True:
			pos += 1
			n = n << 7 | data[pos - 1] & 0x7F
			if data[pos - 1] < 128:
				return n
	pos = 0
	out = []
	for _ in range(number()):
		size = number()
		out.append(data[pos:pos + size])
		pos += size
	return out


def minimap(m):
	"""Radar picture of map m (/m<m>.bin), the tiles coloured by their layer in /t.bin."""
	size, tiles = records(open('m%d.bin' % m, 'rb').read())[:2]
	layers = records(open('t.bin', 'rb').read())
	w, h = MINIMAPS[m]
	img = block(w, h, 'black')
	for y in range(h):
		for x in range(w):
			i = 2 * ((y * size[1] // h) * size[0] + x * size[0] // w)
			tile = tiles[i] << 8 | tiles[i + 1]
			color = 'yellow' if tile > 511 else 'olive'
			for layer, name in ((0, 'grey'), (1, 'dgreen'), (2, 'tan')):
				if tile < 511 and layers[layer][tile // 8] >> tile % 8 & 1:
					color = name
			img[y][x] = C[color] if tile != 511 else C['black']
	return img


BLANK = []
CENTRE = 'c'

# Sprite.imageIndexFor: frames below each bound live in that image
IMAGE_OF = [(21, 1), (32, 27), (58, 11), (72, 27), (80, 11), (87, 0), (264, 11), (268, 8),
	(275, 31), (284, 21), (292, 22), (293, 23), (301, 13), (309, 17), (325, 12), (357, 2),
	(373, 29), (384, 30)]

GIVERS = ['red', 'blue', 'green', 'yellow', 'purple', 'orange', 'white']
CAR_ORDER = [0, 1, 4, 3, 2, 5]
CATEGORY = ['white', 'yellow', 'red', 'green', 'blue']
MINIMAPS = [(70, 63), (89, 63), (70, 63), (68, 42)]
GEARS = ['green', 'green', 'yellow', 'orange', 'red']
NPC1 = [('blue', 'navy'), ('green', 'dgreen'), ('purple', 'navy'), ('orange', 'brown')]
NPC3 = [('yellow', 'brown'), ('cyan', 'dblue'), ('pink', 'dred'), ('grey', 'dark')]

# frame: (bitmap, anchor); anchor 'c' = centre, else (x, y) of the drawing point in the frame
F = {}


def frames(first, last, art, anchor=CENTRE):
	for i in range(first, last + 1):
		F[i] = (art(i) if callable(art) else art, anchor)


frames(0, 383, BLANK, (0, 0))
# map objects (Sprite.create id = frame + 128); the centred box is the collision box
frames(0, 20, block(8, 8, 'dgreen'))                        # trees, drawn over cars
frames(21, 31, block(20, 14, 'tan'))                        # buildings
frames(58, 71, block(10, 7, 'olive'))                       # bushes
frames(32, 48, block(4, 4, 'orange'))                       # posts
frames(56, 57, lambda i: block(4, 4, ['yellow', 'dark'][i - 56]))  # blinking light
for i in (72, 73, 76, 78, 79):
	frames(i, i, block(4, 4, 'orange'))
frames(49, 51, block(40, 28, 'red'))                        # roadblocks: 4x4 tiles, a whole road
frames(52, 52, block(10, 7, 'black'))                       # oil: spins the car
frames(53, 53, block(10, 7, 'brown'))                       # bump: throws the car back
frames(54, 55, lambda i: block(4, 4, ['white', 'grey'][i - 54]))   # gate posts
frames(74, 75, lambda i: block(4, 4, ['yellow', 'orange'][i - 74]))
frames(80, 86, lambda i: block(10, 10, GIVERS[i - 80]))     # mission givers
frames(208, 208, block(10, 7, 'cyan'))                      # mission target zone
frames(209, 209, block(8, 8, CATEGORY[0]))                  # checkpoints by category
frames(210, 217, lambda i: block(8, 8, CATEGORY[1 + (i - 210) // 2] if i % 2 == 0 else 'dark'))
frames(218, 221, lambda i: block(6, 6, ['gold', 'white', 'gold', 'orange'][i - 218]))  # bonus item
frames(222, 227, lambda i: block(8 - (i - 222), 8 - (i - 222), ['white', 'yellow', 'orange', 'red', 'dred', 'dark'][i - 222]))
# HUD, bottom left: radar, gear lights, nitro gauge
frames(77, 77, block(4, 16, 'cyan'), (-40, 18))
frames(100, 100, block(6, 18, 'dark'), (-39, 19))
for i in range(5):
	F[95 + i] = (block(4, 3, GEARS[i]), (-34, 6 + 5 * i))  # gear lights, 99 = reverse
for i in range(4):
	F[101 + i] = (block(3, 3, 'white'), (-30, 6 + 5 * i))  # gear to reach
frames(158, 165, lambda i: pointer(i - 158, 8, 5, 'white', 'black'))
frames(264, 267, lambda i: minimap(i - 264), (0, 0))
frames(143, 157, lambda i: block(3, 3, CATEGORY[(i - 143) // 3] if i < 155 else 'cyan'))
frames(89, 89, block(56, 10, 'dark'), (0, 0))               # gear timing bar
frames(90, 91, block(23, 6, 'green'), (0, -2))
frames(92, 92, block(4, 10, 'white'), (-26, 0))
# HUD, top: score, timer, counters
frames(190, 190, block(12, 10, 'gold'), (-2, -2))
frames(94, 94, block(12, 10, 'gold'), (0, 0))
frames(105, 105, shadow(text('/', 'yellow', 2)), (0, -2))
frames(106, 106, shadow(text(':', 'yellow', 2)), (0, -2))
frames(107, 116, lambda i: shadow(text(str(i - 107), 'yellow', 2)), (0, -2))
frames(117, 117, shadow(text('/', 'white', 2)), (0, -12))
frames(118, 127, lambda i: shadow(text(str(i - 118), 'white', 2)), (0, -12))
frames(128, 128, text('-', 'white', 2), (0, -4))
frames(129, 129, BLANK, (0, 10))                            # image 33 (GO), centred by the code
frames(130, 132, lambda i: shadow(text(str(i - 129), 'yellow', 4)))  # countdown 1 2 3
frames(133, 136, lambda i: on(['gold', 'silver', 'bronze', 'grey'][i - 133], 17, 12, str(i - 132), 'black'), (17, -24))  # race position, below the lap counter
frames(137, 137, block(10, 10, 'dark'), (0, -2))
frames(138, 141, lambda i: block(10, 10, CATEGORY[i - 137]), (0, -2))
frames(142, 142, block(8, 8, 'green'), (0, -3))
frames(175, 175, block(8, 8, 'yellow'), (0, -3))
frames(239, 240, lambda i: block(8, 8, ['red', 'blue'][i - 239]), (0, -3))
frames(176, 176, block(8, 8, 'red'), (0, -14))
frames(228, 230, lambda i: block(12, 10, ['white', 'yellow', 'orange'][i - 228]))
frames(166, 173, lambda i: pointer(i - 166, 8, 7, 'yellow', 'red'))  # off-screen target arrows
frames(174, 174, on('grey', 12, 9, '-', 'black'), (13, 10))  # right soft key: game menu
# on the map: sparks, dust, markers over cars and givers, gate lines
frames(177, 178, lambda i: block(5, 5, ['white', 'yellow'][i - 177]))
frames(179, 184, lambda i: block(1 + (i - 179) % 3, 1 + (i - 179) % 3, 'grey' if i < 182 else 'brown'))
for i, color in ((185, 'yellow'), (187, 'red'), (188, 'green'), (189, 'blue')):
	F[i] = (tri(5, 4, 'down', color), (2, 14))
frames(236, 236, block(10, 2, 'white'), (0, 1))
frames(237, 237, block(7, 2, 'yellow'), (0, 1))
frames(238, 238, block(2, 7, 'yellow'), (1, 0))
# boxes, arrows, soft keys, medals, menu icons
for i, (w, h, ax, ay) in {198: (10, 2, 0, 2), 194: (10, 2, 0, 0), 196: (2, 10, 2, 0), 192: (2, 10, 0, 0),
		197: (6, 2, 2, 2), 191: (6, 2, 4, 2), 193: (6, 2, 4, 0), 195: (6, 2, 2, 0)}.items():
	F[i] = (block(w, h, 'dblue'), (ax, ay))
F[199] = (tri(7, 4, 'down', 'white'), (3, 5))
F[200] = (tri(7, 4, 'up', 'white'), (3, -1))
F[201] = (tri(9, 5, 'down', 'white'), (4, -1))
F[202] = (tri(9, 5, 'up', 'white'), (4, 6))
F[203] = (tri(5, 9, 'left', 'white'), (-2, 4))
F[204] = (tri(5, 9, 'right', 'white'), (7, 4))
F[206] = (on('black', 11, 7, 'OK', 'green'), (0, 7))
F[207] = (on('black', 7, 7, 'X', 'red'), (7, 7))
F[205] = (on('black', 7, 7, 'X', 'orange'), (7, 7))
frames(231, 233, lambda i: on(['gold', 'silver', 'bronze'][i - 231], 20, 14, str(i - 230), 'black'), (10, -2))
frames(268, 273, lambda i: block(20, 20, GIVERS[CAR_ORDER[i - 268]]), (0, 0))
frames(274, 274, block(20, 20, 'dark'), (0, 0))
# cars: 8 or 16 headings from facing right, counterclockwise; frame 0's w and h give the collision box
frames(275, 282, lambda i: car(i - 275, 8, 'black', 'red'))          # kind 2, attackers
frames(283, 283, car(0, 8, 'dark', 'dark'))                          # wreck
frames(284, 291, lambda i: car(i - 284, 8, 'grey', 'dark'))          # kind 4 (image 22 is never loaded)
frames(292, 292, car(0, 8, 'brown', 'tan'))                          # kind 5
frames(293, 300, lambda i: car(i - 293, 8, *NPC3[0]))               # kind 3, colours from 13.img
frames(301, 308, lambda i: car(i - 301, 8, *NPC1[0]))               # kind 1, colours from 17.img
frames(309, 324, lambda i: car(i - 309, 16, 'red', 'white'))         # player
frames(325, 340, lambda i: car(i - 325, 16, 'orange', 'orange', flame=True))  # nitro flames
frames(341, 356, lambda i: car(i - 341, 16, 'yellow', 'yellow', flame=True))


def image_of(frame):
	for bound, image in IMAGE_OF:
		if frame < bound:
			return image


def build():
	"""Pack each image's distinct bitmaps in rows 256 px wide; return coords and the images' pixels."""
	coords = bytearray()
	images = {}
	for i in range(384):
		art, anchor = F[i]
		w, h = (len(art[0]), len(art)) if art else (0, 0)
		ax, ay = (w // 2, h // 2) if anchor == CENTRE else anchor
		x = y = 0
		if art:
			img = images.setdefault(image_of(i), {'at': {}, 'x': 0, 'y': 0, 'row': 0, 'parts': []})
			key = tuple(map(tuple, art))
			if key not in img['at']:
				if img['x'] + w > 256:
					img['x'], img['y'], img['row'] = 0, img['y'] + img['row'], 0
				img['at'][key] = (img['x'], img['y'])
				img['parts'].append((img['x'], img['y'], art))
				img['x'] += w
				img['row'] = max(img['row'], h)
			x, y = img['at'][key]
		coords += bytes([x, y, w, h, ax & 0xFF, ay & 0xFF])
	pixels = {}
	for n, img in images.items():
		width = max(x + len(a[0]) for x, y, a in img['parts'])
		height = max(y + len(a) for x, y, a in img['parts'])
		canvas = [[0] * width for _ in range(height)]
		for x, y, art in img['parts']:
			for r, row in enumerate(art):
				canvas[y + r][x:x + len(row)] = row
		pixels[n] = canvas
	return coords, pixels


def image(art, colors=RGB):
	return png(len(art[0]), len(art), colors, art, 0)


def variants(art, pairs):
	"""Sprite.loadImage archive: the PNG (drawn in pairs[0]), then the other colour pairs as PLTE payload + CRC."""
	palettes = []
	for body, front in pairs:
		colors = list(RGB)
		colors[C[pairs[0][0]]], colors[C[pairs[0][1]]] = RGB[C[body]], RGB[C[front]]
		palettes.append(colors)
	return archive([image(art, palettes[0])] + [plte(p) for p in palettes[1:]])


# Full pictures: level change (3), splash pictures for scripts (28, 32), logo (30), under the logo (34)
PICTURES = {
	3: block(160, 60, 'tan'),
	28: block(64, 40, 'dgreen'),
	30: text('CARS', 'yellow', 8),
	32: text('CARS', 'white', 8),
	34: car(0, 8, 'red', 'white', 4, 2.4),
}

# Menus (Game.readMenuData): row 0 = title [M text id], other rows = [item id, option text ids...].
# An item id is both its label (text M) and its action in Game.handleMenuKey.
MENUS = [
	('S', [[26], [27]]),                                     # startup: sound? yes = 27, back = 26 (off)
	('M', [[22], [7], [8], [9], [10], [11, 12, 13], [14], [15], [23]]),
	('G', [[38], [39], [40, 12, 13], [43], [44]]),            # in-game menu, back = resume
	('Q', [[20], [18]]),                                     # quit the job? yes = 18, back = game menu
	('V', [[36], [45]]),                                     # quit to main menu? yes = 45, back = game menu
	('Z', [[45], [46]]),                                     # new game over a save? yes = 46, back = main menu
	('F', [[37], [21], [18]]),                               # job failed: retry, quit job; back = main menu
	('H', [[24], [25]]),                                     # reset statistics? yes = 25, back = 24
	('U', [[28], [29], [30], [31], [32], [33], [34], [35]]),  # records by giver; 35 = none played
	('X', [[47]] + [[47 + i, 0] for i in range(1, 31)]),     # records of one giver: replay job i
]


def varint15(n):
	return bytes([n]) if 0 <= n < 128 else bytes([0x80 | (n >> 8) & 0x7F, n & 0xFF])


def menus():
	out = bytearray()
	for kind, rows in MENUS:
		body = varint15(len(rows)) + b''.join(varint15(len(r)) + b''.join(map(varint15, r)) for r in rows)
		out += kind.encode() + varint15(len(body)) + body
	return bytes(out)


def midi(notes, program, step):
	"""Format 0 MIDI file: one program, notes played one after another."""
	track = bytes([0, 0xC0, program])
	for note in notes:
		track += bytes([0, 0x90, note, 96]) + varint(step) + bytes([0x80, note, 0])
	track += b'\x00\xff\x2f\x00'
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


MUSIC = [
	([60, 64, 67, 72, 67, 64], 0, 96),       # 0 menu
	([55, 60, 62, 64, 62, 60], 0, 96),       # 1 free roam
	([64, 67, 64, 69, 64, 71], 81, 48),      # 2 race
	([57, 60, 64, 60, 57, 52], 33, 72),      # 3 other job
	([60, 64, 67, 72], 56, 72),              # 4 won
	([64, 60, 57, 52], 56, 96),              # 5 lost
]

coords, pixels = build()
write('coords.bin', archive([coords]))
for n, art in list(pixels.items()) + list(PICTURES.items()):
	if n == 13:
		write('13.img', variants(art, NPC3))
	elif n == 17:
		write('17.img', variants(art, NPC1))
	elif n != 22:
		write('%d.png' % n, image(art))
write('33__en.png', image(text('GO!', 'green', 4)))
write('splash.png', image(text('CARS', 'red', 6)))
write('capy.png', image(text('CAPY', 'dark', 6)))
write('game_menu.bin', menus())
for n, (notes, program, step) in enumerate(MUSIC):
	write('%d.mid' % n, midi(notes, program, step))


# ======================================================================
# Missions: /ms.bin (status, slot, map, required flags), mi (one archive per mission), cs.bin (scripts 0..51).
# Headings and checkpoint directions, in quarter turns

E, N, W, S = 0, 1, 2, 3
LOOP = list(range(32))                       # points 0..31: the road loop, in driving order
RACE_CP = {0: [(8, N), (13, E), (21, S), (29, W)], 1: [(8, N), (13, E), (19, S), (29, W)],
	2: [(8, N), (13, E), (21, S), (29, W)]}  # checkpoint lines on the loop of each map

# Actors: (kind, palette, point, heading, ai, waypoints, speeds). kind 1 racer, 2 attacker, 3 buddy, 5 leader;
# ai 1 follows waypoints at their speeds, 2 follows waypoints between speeds [min, max], 3 attacks, 4/5 waits
def racer(kind, pal, point, last=None, head=N):  # parked on a side point: joins the loop after loop point last
	last = point if last is None else last
	return (kind, pal, point, head, 2, LOOP[last + 1:] + LOOP[:last + 1], [30, 60])
def target(kind, point):
	return (kind, 0, point, N, 1, LOOP[point + 1:] + LOOP[:point + 1], [60] * 32)
def attacker(point):  # thugs wait 14+ tiles from any giver: near one, fire talks to the giver instead
	return (2, 0, point, S, 3, None, 60)          # 60: its speed when it flees
def leader(point):
	return (5, 0, point, S, 5, None, None)

# Mission sprites
def cps(m):
	return [(2, 2, d, p, 1, 0) for p, d in RACE_CP[m]]
def zone(*points):
	return [(2, 3) + points]
def visits(kind, *points):
	return [(3, kind, 2, p) for p in points]

# id: (type chunk, map, slot, start point, heading, seconds (+ count down, - count up), story, actors, sprites)
MISSIONS = {
	0: ([1, 2], 0, -1, 6, N, -240, 0, [racer(3, 0, 37, 6, W), racer(1, 0, 40, 6, W)], zone(2, 3, 4, 5, 6) + cps(0)),
	1: ([0, 3], 0, 0, 6, N, 90, 0, [], visits(0, 34, 43, 61)),
	2: ([1, 2], 1, 1, 6, N, -300, 0, [racer(1, 1, 5), racer(1, 2, 4)], cps(1)),
	3: ([2], 1, 4, 6, N, 0, 0, [target(3, 8)], []),
	4: ([5, 0, 250], 1, 0, 47, S, 60, 0, [leader(49)], zone(51)),
	5: ([0, 3], 0, 1, 6, N, 90, 0, [], visits(0, 38, 41, 56)),
	6: ([4, 1, 2], 0, 0, 6, N, 120, 0, [attacker(20)], []),
	7: ([0, 3], 1, 0, 6, N, 90, 0, [], visits(0, 33, 44, 50)),
	8: ([1, 2], 0, 3, 6, N, -300, 0, [racer(1, 1, 5)], cps(0)),
	9: ([0, 0, 1, 2, 3], 0, 2, 6, N, 120, 0, [], visits(1, 33) + visits(2, 39) + visits(3, 50)),
	10: ([1, 2], 1, 2, 6, N, -300, 0, [racer(1, 3, 5)], cps(1)),
	11: ([1, 2], 0, 3, 6, N, -300, 0, [(3, 1, 5, N, 4, None, None), racer(1, 2, 4)], cps(0)),
	12: ([5, 0, 250], 2, 1, 47, S, 60, 0, [leader(49)], zone(51)),
	13: ([0, 1], 0, 5, 1, N, 30, 1, [], visits(0, 43)),
	14: ([0, 3], 1, 4, 6, N, 90, 0, [], visits(0, 36, 48, 56)),
	15: ([3], 0, 0, 6, N, 120, 0, [attacker(42), attacker(1)], []),
	16: ([2], 2, 2, 6, N, 0, 0, [target(2, 8)], []),
	17: ([1, 9], 2, 3, 6, N, 100, 0, [racer(1, 1, 5)], cps(2)),
	18: ([4, 1, 2], 0, 2, 6, N, 120, 0, [attacker(31)], []),
	19: ([0, 1], 0, 5, 1, N, 30, 1, [], visits(0, 60)),
	20: ([1, 3], 0, 3, 6, N, -400, 0, [racer(1, 2, 5), racer(1, 3, 4)], cps(0)),
	21: ([2], 1, 4, 6, N, 0, 0, [target(3, 8)], []),
	22: ([0, 3], 0, 4, 6, N, 90, 0, [], visits(0, 35, 44, 58)),
	23: ([3], 0, 0, 6, N, 150, 0, [attacker(20), attacker(0), attacker(13)], []),
	24: ([0, 3], 2, 4, 6, N, 90, 0, [], visits(0, 42, 53, 59)),
	25: ([1, 2], 1, 3, 6, N, -300, 0, [racer(1, 1, 5), racer(1, 2, 4)], cps(1)),
	26: ([0, 1], 0, 5, 1, N, 30, 1, [], visits(0, 34)),
	27: ([1, 4], 2, 0, 6, N, 120, 0, [], cps(2)),
	28: ([0, 1], 0, 5, 1, N, 30, 1, [], visits(0, 35)),
	29: ([0, 3], 0, 4, 6, N, 90, 0, [], visits(0, 36, 57, 62)),
	30: ([0, 1], 0, 5, 1, N, 30, 1, [], visits(0, 36)),
	31: ([5, 0, 250], 3, -1, 47, S, 90, 0, [leader(54)], zone(57)),
}

def s16(v):
	return [v >> 8 & 0xFF, v & 0xFF]

def mission(kind, map_, slot, start, heading, seconds, story, actors, sprites):
	t = abs(seconds)
	timeout = -1 if story or seconds <= 0 else 0  # a count-down that ends in a loss, unless story
	tiers = s16(t // 2) + [0xFF] + s16(t // 4) + [0xFF] + s16(timeout & 0xFFFF) + [0xFF]
	lists = [a[5] for a in actors if a[5]]
	speeds = [a[6] for a in actors if a[4] != 3 and a[6]]
	recs = [kind, [0], [start, heading], [0, 0], s16(seconds & 0xFFFF), s16(8), [0], tiers]
	recs += [[len(lists)]] + lists + [[len(speeds)]] + speeds + [[len(actors)]]
	for k, pal, point, head, ai, wps, sp in actors:
		if ai == 3:
			recs.append([k, pal, point, head, ai, sp])
		else:
			recs.append([k, pal, point, head, ai, lists.index(wps) if wps else 0, speeds.index(sp) if sp else 0])
	recs += [[len(sprites)]] + [list(s) for s in sprites]
	return archive([bytes(x & 0xFF for x in r) for r in recs])

# Slots in the order their missions unlock (Engine.drawTrackInfo); 0 is the first slot's first mission
SLOTS = [[1, 4, 6, 7, 15, 23, 27], [2, 5, 12], [9, 10, 16, 18], [8, 11, 17, 20, 25], [3, 14, 21, 22, 24, 29],
	[13, 19, 26, 28, 30]]

def mission_set():
	recs = []
	for i in range(32):
		m = MISSIONS[i]
		need = 0
		for group in SLOTS:
			if i in group and group.index(i) > 0:
				need = 1 << group[group.index(i) - 1]
		recs.append([0 if need == 0 else -1, m[2], m[1]] + list(need.to_bytes(4, 'little')))
	return archive([bytes(4), bytes(x & 0xFF for r in recs for x in r)])

# Scripts: ('say', speaker, line) dialog D[1000+line] (speaker 15: none); ('map', n) go to map n;
# ('bars', n) letterbox n (0 off, 1 bars, 2 black); a script runs its end action in MissionState.endScript
def say(who, *lines):
	return [(who, b) for b in lines]
MECH, LENA, BOSS, NONE = 11, 6, 5, 15
SCRIPTS = {
	0: [('map', 0)] + say(MECH, 0, 1, 2),    # tutorial intro, then 1
	1: say(MECH, 3),                         # drive to the flag
	2: say(MECH, 4), 3: say(MECH, 5), 4: say(MECH, 6), 5: say(MECH, 7),
	6: say(MECH, 8),                         # fifth flag: the race starts
	7: say(MECH, 9), 8: say(MECH, 10), 9: say(LENA, 11), 10: say(LENA, 12),
	11: say(4, 13),                          # mission 29 won
	12: [('map', 3), ('bars', 1), ('bars', 1)] + say(BOSS, 14) + [('bars', 0)],   # the finale, on the speedway
	13: say(BOSS, 15), 14: say(LENA, 16), 15: say(NONE, 17),   # the ending
	20: say(NONE, 18),                       # mission lost, then the failure menu
	24: say(NONE, 19) + [('bars', 1)],       # bars: the briefing that follows stays up
	25: [('map', 1)], 26: [('map', 2)], 29: [('map', 2)],
	27: say(MECH, 20) + [('bars', 1)], 28: [('map', 2)] + say(NONE, 21) + [('bars', 1)],
	30: say(0, 22), 31: say(0, 23), 32: say(4, 24), 33: say(4, 25),
	36: say(0, 26), 37: say(0, 27), 38: say(0, 28), 39: say(0, 29), 40: say(0, 30), 41: say(0, 31),
	42: say(0, 32), 43: say(NONE, 33), 44: say(NONE, 34), 45: say(NONE, 35), 46: say(0, 36),
	47: say(2, 37), 48: say(2, 38), 49: say(2, 39), 50: say(3, 40), 51: say(3, 41),
}

def script(ops):
	out = []
	for op in ops:
		if op[0] == 'map':
			out.append(0x20 | op[1])
		elif op[0] == 'bars':
			out.append(0x60 | op[1])
		else:
			out += [op[0], op[1]]
	return bytes(out)

write('ms.bin', mission_set())
write('mi', archive([mission(*MISSIONS[i]) for i in range(32)]))
write('cs.bin', archive([script(SCRIPTS.get(i, [])) for i in range(52)]))
