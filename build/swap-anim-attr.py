#!/usr/bin/env python3
"""Gives the resource APK the type ids of R.java: anim 0x7f01, attr 0x7f02.

Debian's aapt insists that the first type is attr, so public.xml pins attr to 0x7f01 and anim to
0x7f02; this swaps the two type ids (and their equal-length names) in resources.arsc.
"""
import struct, sys, zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]

def swap(arsc):
    data = bytearray(arsc)
    pos = struct.unpack_from('<H', data, 2)[0]  # skip the table header
    while pos < len(data):
        ctype, hsize, size = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', data, pos + 268)[0]
            pool_end = type_strings + struct.unpack_from('<I', data, type_strings + 4)[0]
            pool = bytes(data[type_strings:pool_end])
            for a, b in ((b'attr', b'anim'), ('attr'.encode('utf-16le'), 'anim'.encode('utf-16le'))):
                if a in pool and b in pool:
                    ia, ib = pool.index(a), pool.index(b)
                    data[type_strings + ia:type_strings + ia + len(a)] = b
                    data[type_strings + ib:type_strings + ib + len(b)] = a
            sub = pos + hsize
            while sub < pos + size:
                stype, shsize, ssize = struct.unpack_from('<HHI', data, sub)
                if stype in (0x0201, 0x0202) and data[sub + 8] in (1, 2):
                    data[sub + 8] = 3 - data[sub + 8]
                sub += ssize
        pos += size
    return bytes(data)

with zipfile.ZipFile(apk, 'w') as z:
    for info, content in entries:
        z.writestr(info, swap(content) if info.filename == 'resources.arsc' else content)
