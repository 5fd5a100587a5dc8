#!/usr/bin/env python3
"""Offline map data for the app's map (MapFragment, OfflineTiles): a stand-in for the city's real
tile cache, which can't be had. Python 3 standard library only.

Writes into src/main/assets:
  mapdata/mapcache/conf.cdi  the map's full extent (XMin, YMin, XMax, YMax)
  mapdata/mapcache/conf.xml  tile origin, tile size, DPI, WKID and the levels (LODInfos)
  mapcache.sqlite            table tiles (level, row, column, image, type, color): one plain
                             solid-colour row (type "color", no image) per tile over the extent

The grid is in L-EST97 (EPSG:3301), the reference Util projects WGS84 into: 256-pixel tiles,
level 0 at 4000 m per pixel (one tile), each level halving it, down to level 11 (about 1.95 m per
pixel, finer than MapFragment's close-up resolution of 2.7). Its origin (top left) lies one grid
height south of the Estonian grid's, so that Ivano-Frankivsk falls inside it. Rows are stored as
OfflineTiles looks them up: counted from the bottom (TMS), row = 2^level - row_from_top - 1.
The extent covers lat 48.90-48.95, lon 24.67-24.75, rounded outwards to 100 m.

Run from the project root: python3 stubs/map/make_mapcache.py
"""

import math
import os
import sqlite3

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..")
ASSETS = os.path.join(ROOT, "src", "main", "assets")

WKID = 3301
ORIGIN_X, ORIGIN_Y = 40500.0, 5993000.0
TILE = 256
DPI = 96
LEVELS = 12
RES0 = 4000.0
LAT_MIN, LAT_MAX, LON_MIN, LON_MAX = 48.90, 48.95, 24.67, 24.75
COLORS = ("ece6d6", "e2dac6")  # checkerboard of two light land colours, "#" left out as stored


def lest97(lat, lon):
    """WGS84 degrees to L-EST97 metres (Lambert conformal conic, 2 standard parallels, GRS80)."""
    a, f = 6378137.0, 1 / 298.257222101
    e = math.sqrt(2 * f - f * f)
    lat1, lat2, lat0, lon0 = 59 + 1 / 3.0, 58.0, 57.51755393055556, 24.0
    x0, y0 = 500000.0, 6375000.0

    def m(p):
        return math.cos(p) / math.sqrt(1 - (e * math.sin(p)) ** 2)

    def t(p):
        s = e * math.sin(p)
        return math.tan(math.pi / 4 - p / 2) / ((1 - s) / (1 + s)) ** (e / 2)

    p1, p2, p0, p = (math.radians(v) for v in (lat1, lat2, lat0, lat))
    n = (math.log(m(p1)) - math.log(m(p2))) / (math.log(t(p1)) - math.log(t(p2)))
    big_f = m(p1) / (n * t(p1) ** n)
    r, r0 = a * big_f * t(p) ** n, a * big_f * t(p0) ** n
    theta = n * math.radians(lon - lon0)
    return x0 + r * math.sin(theta), y0 + r0 - r * math.cos(theta)


def extent():
    corners = [lest97(lat, lon) for lat in (LAT_MIN, LAT_MAX) for lon in (LON_MIN, LON_MAX)]
    xs, ys = [c[0] for c in corners], [c[1] for c in corners]
    return (math.floor(min(xs) / 100) * 100, math.floor(min(ys) / 100) * 100,
            math.ceil(max(xs) / 100) * 100, math.ceil(max(ys) / 100) * 100)


def main():
    xmin, ymin, xmax, ymax = extent()
    conf_dir = os.path.join(ASSETS, "mapdata", "mapcache")
    os.makedirs(conf_dir, exist_ok=True)
    with open(os.path.join(conf_dir, "conf.cdi"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<EnvelopeN>\n'
                  f"  <XMin>{xmin}</XMin>\n  <YMin>{ymin}</YMin>\n"
                  f"  <XMax>{xmax}</XMax>\n  <YMax>{ymax}</YMax>\n"
                  f"  <SpatialReference><WKID>{WKID}</WKID></SpatialReference>\n</EnvelopeN>\n")
    # OfflineTiles reads the LODInfos' children, and each LODInfo's, by position: no whitespace.
    lods = "".join(f"<LODInfo><LevelID>{z}</LevelID><Scale>{RES0 / 2 ** z * DPI / 0.0254!r}</Scale>"
                   f"<Resolution>{RES0 / 2 ** z!r}</Resolution></LODInfo>" for z in range(LEVELS))
    with open(os.path.join(conf_dir, "conf.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<CacheInfo>\n  <TileCacheInfo>\n'
                  f"    <SpatialReference><WKID>{WKID}</WKID></SpatialReference>\n"
                  f"    <TileOrigin><X>{ORIGIN_X!r}</X><Y>{ORIGIN_Y!r}</Y></TileOrigin>\n"
                  f"    <TileCols>{TILE}</TileCols>\n    <TileRows>{TILE}</TileRows>\n"
                  f"    <DPI>{DPI}</DPI>\n    <LODInfos>{lods}</LODInfos>\n"
                  "  </TileCacheInfo>\n</CacheInfo>\n")

    path = os.path.join(ASSETS, "mapcache.sqlite")
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE tiles (level INTEGER, row INTEGER, column INTEGER, image BLOB, type TEXT,"
               " color TEXT, PRIMARY KEY (level, row, column))")
    for z in range(LEVELS):
        size = TILE * RES0 / 2 ** z  # metres per tile side
        for col in range(int((xmin - ORIGIN_X) // size), int((xmax - ORIGIN_X) // size) + 1):
            for top_row in range(int((ORIGIN_Y - ymax) // size), int((ORIGIN_Y - ymin) // size) + 1):
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, NULL, 'color', ?)",
                           (z, 2 ** z - top_row - 1, col, COLORS[(col + top_row) % 2]))
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
