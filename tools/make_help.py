#!/usr/bin/env python3
"""Writes src/main/resources/help.dat from tools/help.txt. Run from the project root:
python3 tools/make_help.py

help.dat is what MarkupTextView.readResource reads: one unsigned byte N, then N strings each as
Java's DataOutputStream.writeUTF writes them (u16 big-endian byte length, then modified UTF-8).
The viewer joins them into one text.

help.txt is UTF-8. Lines starting with "##" are notes and are left out; every other line is
kept as it is. Before writing, the text is checked against what MarkupTextView does:
  - every '<' starts a tag whose '>' lies within the next 10 characters (the viewer reads 10
    characters past each '<', and past the end of the text if the tag is left open);
  - only tags the viewer understands are used, and <Cn> has n in 0..3 (colors has 4 entries);
  - the text ends with a newline (the word look-ahead at a space reads to the next newline);
  - at most 256 lines and 32767 characters (lineRanges is short[256][2]);
  - no ASCII space (the viewer breaks lines only at spaces; Chinese text has none);
  - each line fits the 172-pixel text area (176 minus the 4-pixel scroll bar), since Chinese
    lines are not wrapped; the estimate takes CJK_WIDTH pixels per wide character;
  - colour and bold close on the line that opens them, because the viewer carries them into a
    page only from the one line above it.
Errors stop the script; nothing is written then.
"""
import os
import re
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE = os.path.join(ROOT, "tools", "help.txt")
TARGET = os.path.join(ROOT, "src", "main", "resources", "help.dat")

TEXT_WIDTH = 176 - 4   # MarkupTextView: width = screenW - 4
CJK_WIDTH = 16         # widest likely medium-font Chinese glyph
NARROW_WIDTH = 8       # widest likely medium monospace Latin glyph
CHUNK_BYTES = 4000     # each writeUTF string stays far below 65535 bytes
TAG_SPAN = 10          # MarkupTextView.tagBuffer length

# A tag's content (between '<' and '>') and the pixels layoutText adds for it.
TAGS = [
    (r"C[0-3]", 0), (r"/C", 0), (r"/B", 0), (r"B", 0), (r"BR", 0),
    (r"SP[0-9A-F]", None), (r"HR", 0), (r"-", 16), (r"\.", 12),
    (r"@L", 13), (r"@M", 11), (r"@S", 11),
    (r"K[0-9FUDLR*#]", 12), (r"![^<>]*", 0),
]


def tag_width(body):
    for pattern, width in TAGS:
        if re.fullmatch(pattern, body):
            if width is None:   # <SPx>: x is a hex digit 0..F
                return int(body[2], 16)
            return width
    return -1


def char_width(ch):
    return CJK_WIDTH if ord(ch) > 0x2E7F else NARROW_WIDTH


def check(text):
    errors, warnings = [], []
    if not text.endswith("\n"):
        errors.append("the text must end with a newline")
    if len(text) > 32767:
        errors.append("%d characters, more than 32767" % len(text))
    lines = text.split("\n")[:-1]
    if len(lines) > 256:
        errors.append("%d lines, more than 256" % len(lines))
    for number, line in enumerate(lines, 1):
        where = "line %d: " % number
        if " " in line:
            errors.append(where + "ASCII space (the viewer would try to wrap there)")
        if "\t" in line or "\r" in line:
            errors.append(where + "tab or carriage return")
        x, colour, bold, i = 0, False, False, 0
        while i < len(line):
            ch = line[i]
            if ch == ">":
                errors.append(where + "'>' outside a tag")
            if ch != "<":
                x += char_width(ch)
                i += 1
                continue
            end = line.find(">", i + 1, i + 1 + TAG_SPAN)
            if end < 0:
                errors.append(where + "tag at column %d does not close within %d characters"
                              % (i + 1, TAG_SPAN))
                break
            body = line[i + 1:end]
            width = tag_width(body)
            if width < 0:
                errors.append(where + "unknown tag <%s>" % body)
            else:
                x += width
            if body[:1] == "C":
                colour = True
            elif body == "/C":
                colour = False
            elif body in ("B", "BR"):
                bold = True
            elif body == "/B":
                bold = False
            i = end + 1
        if x > TEXT_WIDTH:
            errors.append(where + "about %d px wide, more than %d: %s" % (x, TEXT_WIDTH, line))
        if colour or bold:
            warnings.append(where + "colour or bold left open at the end of the line")
    return lines, errors, warnings


def modified_utf8(s):
    """Java's modified UTF-8: UTF-16 code units, U+0000 as two bytes, no 4-byte forms."""
    out = bytearray()
    units = s.encode("utf-16-be", "surrogatepass")
    for k in range(0, len(units), 2):
        c = (units[k] << 8) | units[k + 1]
        if 0x0001 <= c <= 0x007F:
            out.append(c)
        elif c <= 0x07FF:
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    return bytes(out)


def read_modified_utf8(data):
    """Inverse of modified_utf8, enough to check the written file."""
    units, i = [], 0
    while i < len(data):
        b = data[i]
        if b < 0x80:
            units.append(b)
            i += 1
        elif b >> 5 == 0b110:
            units.append(((b & 0x1F) << 6) | (data[i + 1] & 0x3F))
            i += 2
        else:
            units.append(((b & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F))
            i += 3
    raw = b"".join(u.to_bytes(2, "big") for u in units)
    return raw.decode("utf-16-be", "surrogatepass")


def chunks(lines):
    """Whole lines, packed into strings of at most CHUNK_BYTES encoded bytes."""
    out, current = [], ""
    for line in lines:
        piece = line + "\n"
        if current and len(modified_utf8(current + piece)) > CHUNK_BYTES:
            out.append(current)
            current = ""
        current += piece
    if current:
        out.append(current)
    return out


def main():
    with open(SOURCE, encoding="utf-8") as f:
        source = f.read().replace("\r\n", "\n").lstrip("\ufeff")
    if source and not source.endswith("\n"):
        source += "\n"
    text = "".join(line + "\n" for line in source.split("\n")[:-1]
                   if not line.startswith("##"))

    lines, errors, warnings = check(text)
    for w in warnings:
        print("warning: " + w)
    if errors:
        for e in errors:
            print("error: " + e)
        sys.exit(1)

    parts = chunks(lines)
    if len(parts) > 255:
        sys.exit("error: more than 255 chunks")
    data = bytearray([len(parts)])
    for part in parts:
        encoded = modified_utf8(part)
        if len(encoded) > 65535:
            sys.exit("error: a chunk is longer than 65535 bytes")
        data += len(encoded).to_bytes(2, "big") + encoded

    # Read it back the way readResource does.
    count, pos, back = data[0], 1, ""
    for _ in range(count):
        length = int.from_bytes(data[pos:pos + 2], "big")
        back += read_modified_utf8(bytes(data[pos + 2:pos + 2 + length]))
        pos += 2 + length
    if back != text or pos != len(data):
        sys.exit("error: help.dat does not read back as the text")

    os.makedirs(os.path.dirname(TARGET), exist_ok=True)
    with open(TARGET, "wb") as f:
        f.write(data)
    print("%s: %d bytes, %d chunk(s), %d lines, %d characters"
          % (os.path.relpath(TARGET, ROOT), len(data), len(parts), len(lines), len(text)))


if __name__ == "__main__":
    main()
