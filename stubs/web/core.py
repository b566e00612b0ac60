# Stand-ins for the outside web services the program calls, for running and testing it here.
# This part holds what every service shares: the route table (by host, method and path), the call
# as a handler sees it, answers and errors, the data folder, and small helpers (words matching,
# plain cover images).
import json
import os
import re
import struct
import sys
import threading
import unicodedata
import zlib
from urllib.parse import parse_qsl, unquote

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LOCK = threading.RLock()
# (host pattern, method, path pattern, handler); filled by @route in each service's file.
ROUTES = []
# Every host name (or "*.domain") some route answers for; the TLS certificate names these.
HOSTS = []
# The name loopback requests (no proxy, Host 127.0.0.1 / localhost) are routed under.
LOOPBACK = "loopback"
OPTIONS = {"port": 0}


def log(text):
    print("web-stub: " + text, flush=True)


def load(name):
    """A data file of this stand-in (JSON), as held in data/."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


class Answer:
    def __init__(self, status=200, body=b"", kind="application/json", headers=None):
        self.status, self.body, self.kind = status, body, kind
        self.headers = dict(headers or {})


class Refused(Exception):
    """An error answer: a status and a body in the service's own error shape."""

    def __init__(self, status, payload=None, kind="application/json"):
        super().__init__(status)
        self.status, self.payload, self.kind = status, payload, kind


def json_answer(obj, status=200, headers=None):
    return Answer(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8",
                  headers)


def text_answer(text, kind="text/html; charset=utf-8", status=200):
    return Answer(status, text.encode("utf-8"), kind)


def redirect(url, status=302):
    return Answer(status, b"", "text/plain", {"Location": url})


class Call:
    """One request as the handlers see it."""

    def __init__(self, method, host, target, headers, body):
        self.method, self.host, self.headers, self.body = method, host, headers, body
        raw_path, _, self.raw_query = target.partition("?")
        self.raw_path = raw_path
        self.path = unquote(raw_path)
        self.pairs = parse_qsl(self.raw_query, keep_blank_values=True)
        self.args = {}
        for k, v in self.pairs:
            self.args.setdefault(k, v)

    def arg(self, name, default=None):
        return self.args.get(name, default)

    def all(self, name):
        return [v for k, v in self.pairs if k == name]

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8")) if self.body.strip() else {}
        except ValueError:
            raise Refused(400, {"error": "bad_request", "message": "The body is not JSON."})

    def form(self):
        return dict(parse_qsl(self.body.decode("utf-8"), keep_blank_values=True))

    def bearer(self):
        header = self.headers.get("Authorization") or ""
        return header[len("Bearer "):] if header.startswith("Bearer ") else None


def route(hosts, method, path):
    """Registers a handler for a path (a regex matched whole, groups passed on) on some hosts."""
    hosts = (hosts,) if isinstance(hosts, str) else tuple(hosts)

    def add(fn):
        for h in hosts:
            if h not in HOSTS and h != LOOPBACK:
                HOSTS.append(h)
            ROUTES.append((h, method, re.compile(path), fn))
        return fn
    return add


def host_matches(pattern, host):
    if pattern.startswith("*."):
        return host.endswith(pattern[1:])
    return host == pattern


def known_host(host):
    return any(host_matches(h, host) for h, _, _, _ in ROUTES)


def dispatch(call):
    """The answer of the route that takes this call; 404 or 405 when none does."""
    known_path = False
    for h, method, pattern, fn in ROUTES:
        if not host_matches(h, call.host):
            continue
        m = pattern.fullmatch(call.path)
        if m is None:
            continue
        known_path = True
        if method != call.method and not (method == "GET" and call.method == "HEAD"):
            continue
        try:
            with LOCK:
                got = fn(call, *m.groups())
        except Refused as e:
            payload = e.payload
            if isinstance(payload, (dict, list)):
                return json_answer(payload, e.status)
            return Answer(e.status, (payload or "").encode("utf-8") if isinstance(payload, str) else (payload or b""),
                          e.kind)
        if isinstance(got, Answer):
            return got
        return json_answer(got)
    if known_path:
        return json_answer({"error": "method_not_allowed"}, 405)
    return json_answer({"error": "not_found", "message": f"{call.method} {call.path} is not served here."}, 404)


# ---------------------------------------------------------------- shared helpers

def words(text):
    """Lower-cased words of a text without accents; letters and digits of any script, CJK characters one by one."""
    folded = "".join(c for c in unicodedata.normalize("NFKD", (text or "").lower()) if not unicodedata.combining(c))
    out = []
    for w in re.findall(r"\w+", folded):
        if re.search(r"[\u2e80-\u9fff\uac00-\ud7af]", w):
            out.extend(w)
        else:
            out.append(w)
    return out


def matches(query, *fields):
    """True when every word of the query is among the words of the fields (an empty query: all)."""
    have = set()
    for f in fields:
        if isinstance(f, (list, tuple)):
            for x in f:
                have.update(words(x))
        else:
            have.update(words(f))
    return all(w in have for w in words(query))


def png(color, width=120, height=180):
    """A plain one-colour PNG of the given size: the stand-in's cover picture for a record."""
    c = color.lstrip("#")
    rgb = bytes(int(c[i:i + 2], 16) for i in (0, 2, 4))
    row = b"\x00" + rgb * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def image_answer(color):
    return Answer(200, png(color), "image/png")


def warn(text):
    sys.stderr.write("web-stub: " + text + "\n")
