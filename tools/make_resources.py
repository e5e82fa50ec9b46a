#!/usr/bin/env python3
"""Writes the game's placeholder art, silent music and the generals' biographies into
src/main/resources. Run from the project root: python3 tools/make_resources.py

The art is missing, so every image is one flat colour, as large as the largest source rectangle
that the code reads from it (image.pac: entry k is image k, [s32 length][PNG bytes]).
intru.dat holds General.java's 100 biographies as writeUTF strings, first character dropped.
"""
import os, re, struct, zlib

RES = "src/main/resources"

# (name, width, height, colour)
NAMED = [
    ("splash_1_2.png", 120, 60, 0x2C1283),
    ("100logo.png", 176, 40, 0x444444),
    ("baile.png", 100, 40, 0x8C2020),
    ("img/bg_bar.png", 176, 44, 0x2C1283),
    ("img/menu/titleName.png", 160, 80, 0x8C2020),
    ("img/menu/back.png", 44, 44, 0x1E3A5A),
    ("img/menu/cursor.png", 12, 12, 0xFFD700),
    ("img/menu/cursor2.png", 24, 15, 0xFFD700),
    ("img/menu/strMenu.png", 80, 114, 0x6A4A20),
    ("img/menu/frame1.png", 3, 3, 0xC0A060),
    ("img/menu/frame2.png", 3, 3, 0xC0A060),
    ("img/menu/frame3.png", 3, 3, 0xC0A060),
    ("img/menu/frame4.png", 3, 3, 0xC0A060),
    ("img/menu/frame5.png", 30, 3, 0xC0A060),
    ("img/menu/frame6.png", 30, 3, 0xC0A060),
    ("img/menu/frame7.png", 3, 30, 0xC0A060),
    ("img/menu/frame8.png", 3, 30, 0xC0A060),
]

# image.pac entry k: (width, height, colour)
PACK = (
    [(180, 96, 0x303848)]                      # 0 duel HUD sheet
    + [(80, 48, c) for c in (0x4A6A30, 0x6A5A30, 0x305A6A)]  # 1-3 duel backdrops
    + [(80, 48, 0x5A5A5A), (80, 59, 0x7A6A40)]  # 4 pass backdrop, 5 ground
    + [(268, 58, 0xE0E0A0), (165, 156, 0x505870), (192, 96, 0x3A6A3A)]  # 6 strike FX, 7 UI, 8 tiles
    + [(64, 64, 0x906040)] * 7                 # 9-15 duel sprites
    + [(78, 42, 0x806050), (58, 53, 0x806050), (39, 48, 0x806050)]  # 16-18 troop classes
    + [(176, 24, 0x7A1010)] * 13               # 19-31 lord banners
    + [(176, 30, 0x5A0000), (176, 106, 0x202040)]  # 32 stamp, 33 endings
    + [(48, 48, 0x8A6A4A)] * 14                # 34-47 portraits
    + [(8, 8, 0x000000)] * 2                   # 48-49 never read
)

# Type 0 MIDI, one track holding only its end: a valid file with no notes.
SILENT_MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes([colour >> 16, (colour >> 8) & 255, colour & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def write(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    for name, w, h, colour in NAMED:
        write(name, png(w, h, colour))
    assert len(PACK) == 50
    write("image.pac", b"".join(struct.pack(">i", len(p)) + p for p in (png(*e) for e in PACK)))
    for track in range(9):
        write("snd/%d.mid" % track, SILENT_MIDI)
    source = open("src/main/java/General.java", encoding="utf-8").read()
    table = source[source.index("biographyTable = new String[]"):]
    bios = re.findall(r'"([^"]*)"', table[:table.index("};")])
    assert len(bios) == 100
    write("intru.dat", b"".join(utf(b[1:]) for b in bios))


if __name__ == "__main__":
    main()
