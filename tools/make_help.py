#!/usr/bin/env python3
"""Writes src/main/resources/help.dat from tools/help.txt. Run from the project root:
python3 tools/make_help.py

help.dat is what MarkupTextView reads: one unsigned byte N, then N strings as Java's writeUTF
writes them (u16 big-endian length, then the UTF-8 bytes), joined into one text. Lines of
help.txt that start with "##" are notes and are left out. The viewer reads 10 characters past
each '<', so every tag is checked to close within them before writing.
"""
import re
import struct

CHUNK_BYTES = 4000


def main():
    lines = [l for l in open("tools/help.txt", encoding="utf-8").read().split("\n")[:-1]
             if not l.startswith("##")]
    text = "\n".join(lines) + "\n"
    for m in re.finditer("<", text):
        assert ">" in text[m.start() + 1:m.start() + 11], "open tag at %r" % text[m.start():m.start() + 12]
    chunks, current = [], ""
    for line in lines:
        if current and len((current + line + "\n").encode("utf-8")) > CHUNK_BYTES:
            chunks.append(current)
            current = ""
        current += line + "\n"
    chunks.append(current)
    with open("src/main/resources/help.dat", "wb") as out:
        out.write(bytes([len(chunks)]))
        for chunk in chunks:
            data = chunk.encode("utf-8")
            out.write(struct.pack(">H", len(data)) + data)


if __name__ == "__main__":
    main()
