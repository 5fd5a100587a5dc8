#!/usr/bin/env python3
"""Guide server stand-in.

Stands in for the city guide's own web server, which can't be had: the server the app's URL
strings (R.string.url_get_db_version, R.string.url_get_db, the news URL) and the file names in
its database point at. Python 3 standard library only.

At start it builds, in a temporary work dir (removed on exit):
  data.sqlite  from stubs/server/data.sql (placeholders {BASE}, {DAY+N HH:MM}, {EARLIER_TODAY})
  res/*        one solid-colour PNG per image/icon named in the DB or the news, and a
               1-second 440 Hz WAV tone per audio file named in the DB
and serves:
  GET  /db/version      the database version as a bare integer (default 1)
  GET  /db/data.sqlite  the database file (or a failure, see --fail-db)
  GET  /res/<name>      the generated resources (404 for unknown names)
  GET  /news            JSON array of news (stubs/server/news.json, placeholders filled in)
  POST /control?version=N&fail_db=off|500|garbage   change version / failure mode while running
                        (version may be any text, answered as given, e.g. "2\n" or an error page)

Usage:
  python3 stubs/server/server.py [--host 127.0.0.1] [--port 8765] [--version N]
                                 [--fail-db [500|garbage]] [--base-url URL] [--quiet]
--fail-db 500 (the default when --fail-db is given alone): /db/data.sqlite answers HTTP 500.
--fail-db garbage: /db/data.sqlite answers 200 with a body that is not an SQLite file.
--port 0 picks a free port. When listening it prints one line:
  guide-server listening on http://127.0.0.1:8765 (db version 1)
It stops on SIGTERM or Ctrl-C.
"""

import argparse
import datetime
import http.server
import json
import math
import os
import re
import shutil
import signal
import sqlite3
import struct
import sys
import tempfile
import urllib.parse
import wave
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATE_FORMAT = "%Y-%m-%dT%H:%M:%S%z"  # Java: yyyy-MM-dd'T'HH:mm:ssZ, e.g. 2015-04-28T18:00:00+0300
PLACEHOLDER = re.compile(r"\{(BASE|EARLIER_TODAY|DAY([+-]\d+) (\d\d):(\d\d))\}")
# Same tables and order as DatabaseHelper.getAllResources
RESOURCE_QUERIES = [
    "SELECT filename FROM object_images",
    "SELECT filename FROM route_images",
    "SELECT filename FROM general_text_images",
    "SELECT icon FROM categories",
    "SELECT filename FROM object_audios",
]


def fill(text, base, now, quote):
    """Replace the placeholders in text; quote() makes each value safe for the target syntax."""
    today = now.replace(hour=0, minute=0, second=0, microsecond=0)

    def value(m):
        if m.group(1) == "BASE":
            v = base
        else:
            if m.group(1) == "EARLIER_TODAY":
                t = max(today, now - datetime.timedelta(hours=2)).replace(second=0, microsecond=0)
            else:
                t = (today + datetime.timedelta(days=int(m.group(2)))).replace(hour=int(m.group(3)), minute=int(m.group(4)))
            v = t.astimezone().strftime(DATE_FORMAT)  # local time with its own UTC offset
        return quote(v)

    return PLACEHOLDER.sub(value, text)


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def write_wav(path, seconds=1.0, freq=440.0, rate=8000):
    frames = b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(int(seconds * rate)))
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)


def write_resource(path, name):
    if name.endswith(".wav"):
        write_wav(path)
        return
    c = zlib.crc32(name.encode())  # colour from the name, kept mid-bright
    rgb = (60 + c % 160, 60 + (c >> 8) % 160, 60 + (c >> 16) % 160)
    size = (48, 48) if name.startswith("cat_") else (400, 300)
    with open(path, "wb") as f:
        f.write(png(size[0], size[1], rgb))


def build(workdir, base):
    """Build data.sqlite, the news JSON and res/ in workdir. Returns (db path, news bytes, resources)."""
    now = datetime.datetime.now()  # naive local time
    db_path = os.path.join(workdir, "data.sqlite")
    with open(os.path.join(HERE, "data.sql"), encoding="utf-8") as f:
        sql = fill(f.read(), base, now, lambda v: v.replace("'", "''"))
    con = sqlite3.connect(db_path)
    con.executescript(sql)
    con.commit()
    names = [row[0] for q in RESOURCE_QUERIES for row in con.execute(q)]
    con.close()

    with open(os.path.join(HERE, "news.json"), encoding="utf-8") as f:
        news = json.loads(f.read())
    news = json.loads(fill(json.dumps(news), base, now, lambda v: json.dumps(v)[1:-1]))
    names += [url for item in news for url in item["images"]]

    resources = {}
    os.makedirs(os.path.join(workdir, "res"), exist_ok=True)
    prefix = base + "/res/"
    for url in names:
        if not url.startswith(prefix):
            raise SystemExit("resource outside %s: %s" % (prefix, url))
        name = url[len(prefix):]
        if name not in resources:
            resources[name] = os.path.join(workdir, "res", name)
            write_resource(resources[name], name)
    return db_path, json.dumps(news, ensure_ascii=False).encode("utf-8"), resources


class Handler(http.server.BaseHTTPRequestHandler):
    state = None  # set in main: dict with db, news, resources, version, fail_db, quiet

    def send(self, status, body, ctype="text/plain; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        s = self.state
        path = urllib.parse.urlparse(self.path).path
        if path == "/db/version":
            self.send(200, str(s["version"]).encode())
        elif path == "/db/data.sqlite":
            if s["fail_db"] == "500":
                self.send(500, b"database temporarily unavailable\n")
            elif s["fail_db"] == "garbage":
                self.send(200, b"<html><body>Service unavailable</body></html>\n" * 20, "application/octet-stream")
            else:
                with open(s["db"], "rb") as f:
                    self.send(200, f.read(), "application/x-sqlite3")
        elif path == "/news":
            self.send(200, s["news"], "application/json; charset=utf-8")
        elif path.startswith("/res/") and path[5:] in s["resources"]:
            name = path[5:]
            with open(s["resources"][name], "rb") as f:
                self.send(200, f.read(), "audio/wav" if name.endswith(".wav") else "image/png")
        else:
            self.send(404, b"not found\n")

    def do_POST(self):
        url = urllib.parse.urlparse(self.path)
        if url.path != "/control":
            return self.send(404, b"not found\n")
        query = urllib.parse.parse_qs(url.query)
        try:
            if "version" in query:
                self.state["version"] = query["version"][0]
            if "fail_db" in query:
                mode = query["fail_db"][0]
                if mode not in ("off", "500", "garbage"):
                    raise ValueError(mode)
                self.state["fail_db"] = None if mode == "off" else mode
        except ValueError:
            return self.send(400, b"fail_db=off|500|garbage\n")
        state = {"version": self.state["version"], "fail_db": self.state["fail_db"] or "off"}
        self.send(200, json.dumps(state).encode(), "application/json")

    def log_message(self, fmt, *args):
        if not self.state["quiet"]:
            super().log_message(fmt, *args)


def main():
    p = argparse.ArgumentParser(description="Guide server stand-in (see the top of this file).")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--version", type=int, default=1,
                   help="database version answered by /db/version (default 1)")
    p.add_argument("--fail-db", nargs="?", const="500", choices=["500", "garbage"],
                   help="make /db/data.sqlite fail: 500 = HTTP 500 (default), garbage = 200 with a non-SQLite body")
    p.add_argument("--base-url",
                   help="base of the resource URLs written into the DB (default http://HOST:PORT)")
    p.add_argument("--quiet", action="store_true", help="do not log requests")
    args = p.parse_args()

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, signal.default_int_handler)  # also when started in the background
    server = http.server.ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    base = (args.base_url or "http://%s:%d" % (args.host, server.server_address[1])).rstrip("/")
    workdir = tempfile.mkdtemp(prefix="guide-server-")
    try:
        db, news, resources = build(workdir, base)
        Handler.state = {"db": db, "news": news, "resources": resources, "version": args.version,
                         "fail_db": args.fail_db, "quiet": args.quiet}
        print("guide-server listening on http://%s:%d (db version %d%s)" % (
            args.host, server.server_address[1], args.version,
            ", db download fails: " + args.fail_db if args.fail_db else ""), flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(workdir, ignore_errors=True)


if __name__ == "__main__":
    main()
