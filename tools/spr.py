"""Writes the placeholder art and data files that the generators describe."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(bytes(data))


def spr(name, frames, rgb=(0, 0, 0)):
    """A blank sprite: frame count, one flat colour (0,0,0 draws nothing), then width and height per frame."""
    data = [len(frames)] + list(rgb)
    for w, h in frames:
        data += [w, h]
    write(name, data)


def palette(name, colours=16, count=1):
    """A palette file: its size in bytes at 4-5, palettes of grey levels from byte 8."""
    size = colours * 3
    write(name, [0, 0, 0, 0, size & 255, size >> 8, 0, 0] + [i * 255 // colours for i in range(colours) for _ in range(3)] * count)


def png(name, w, h, rgb=(0, 0, 0)):
    """A flat opaque PNG of the given size."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
