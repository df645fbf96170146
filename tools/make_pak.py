#!/usr/bin/env python3
"""Build assets/btfs.pak from the SQL script of the game's database.

Usage: python3 tools/make_pak.py <script.sql> <out/btfs.pak>

The script is run with the sqlite3 module into a temporary XButterfly.db, which is
written as the single (so also the last) entry of the pak.

Pak format (read by tool/XResReader), all integers big-endian:
    int32  count
    count times: uint16 nameLength, nameLength bytes of UTF-8 name, int32 offset, int32 size
    then the file bodies; offset is counted from the start of the pak file.
Every byte of every body is stored XOR 0x5A; the header is not transformed.
"""
import os
import sqlite3
import struct
import sys
import tempfile

NAME = "XButterfly.db"


def main(sql_path, pak_path):
    with open(sql_path, encoding="utf-8") as f:
        script = f.read()
    with tempfile.TemporaryDirectory() as tmp:
        db_path = os.path.join(tmp, NAME)
        db = sqlite3.connect(db_path)
        db.executescript(script)
        db.commit()
        db.close()
        with open(db_path, "rb") as f:
            body = f.read()
    name = NAME.encode("utf-8")
    offset = 4 + 2 + len(name) + 4 + 4
    header = struct.pack(">iH", 1, len(name)) + name + struct.pack(">ii", offset, len(body))
    os.makedirs(os.path.dirname(os.path.abspath(pak_path)), exist_ok=True)
    with open(pak_path, "wb") as f:
        f.write(header)
        f.write(bytes(b ^ 0x5A for b in body))


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: make_pak.py <script.sql> <out/btfs.pak>")
    main(sys.argv[1], sys.argv[2])
