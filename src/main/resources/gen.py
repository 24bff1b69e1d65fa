#!/usr/bin/env python3
# Generator of the game's binary resources (Python 3, standard library only).
# Run from this folder: python3 gen.py
import os, struct, zlib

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


if __name__ == '__main__':
	pass
