#!/usr/bin/env python3
# A stand-in for the readers' service, for running and testing this program here.
"""A stand-in for the readers' service, for running and testing this program here.

Serves the JSON endpoints under /v1 that the program's ReadersClient calls, on loopback only, so
that copies of the program can sign in as different readers and reach each other through it.
Mailed codes are written to this stand-in's log (stdout). Nothing here takes payments, makes a
reader a supporter or issues unlock tokens; only --test-admin (for tests) opens a call that sets
a reader's support.

    python3 stubs/readers/server.py [--port 8099] [--data FOLDER] [--superuser EMAIL]
"""
import sys

# Keeps the project tree free of __pycache__ folders.
sys.dont_write_bytecode = True

import argparse  # noqa: E402
import json  # noqa: E402
import traceback  # noqa: E402
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

import core
from core import CHANGED, LOCK, OPTIONS, ROUTES, S, Call, Refused, log, need, now
# Each of these registers its endpoints.
import accounts  # noqa: F401
import clubs  # noqa: F401
import quiz  # noqa: F401
import sharing  # noqa: F401
import social  # noqa: F401
import syncing  # noqa: F401


def authenticate(call):
    header = call.headers.get("Authorization") or ""
    tok = header[len("Bearer "):] if header.startswith("Bearer ") else None
    session = S["sessions"].get(tok) if tok else None
    u = core.user(session["user"]) if session else None
    need(u is not None, 401, "unauthorized", "You are signed out. Sign in again.")
    session["seen"] = now()
    call.token, call.session, call.user = tok, session, u


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "readers-stub"

    def do_GET(self):
        parts = urlsplit(self.path)
        path = "/".join(unquote(p) for p in parts.path.strip("/").split("/"))
        query = dict(parse_qsl(parts.query, keep_blank_values=True))
        raw = self.read_body()
        try:
            status, payload = 200, self.dispatch(path, query, raw)
        except Refused as e:
            status, payload = e.status, {"error": e.code, "message": e.message}
        except Exception:
            traceback.print_exc()
            status, payload = 500, {"error": "stub_fault", "message": "The readers' stand-in failed on this call."}
        if isinstance(payload, (bytes, bytearray)):
            body, kind = bytes(payload), "application/octet-stream"
        else:
            body, kind = json.dumps({} if payload is None else payload).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return b"".join(chunks)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def dispatch(self, path, query, raw):
        known_path = False
        for method, pattern, numeric, fn, auth, is_raw in ROUTES:
            m = pattern.fullmatch(path)
            if m is None:
                continue
            known_path = True
            if not method.fullmatch(self.command):
                continue
            args = [int(g) if n else g for g, n in zip(m.groups(), numeric)]
            body = {}
            if not is_raw and raw.strip():
                try:
                    body = json.loads(raw)
                except ValueError:
                    raise Refused(400, "bad_request", "The body is not JSON.")
                need(isinstance(body, dict), 400, "bad_request", "The body is not a JSON object.")
            call = Call(self.command, path, query, self.headers, body, raw)
            with LOCK:
                try:
                    if auth:
                        authenticate(call)
                    return fn(call, *args)
                finally:
                    core.save()
                    CHANGED.notify_all()
        raise Refused(405 if known_path else 404, "not_found", f"{self.command} /{path} is not a call of this service.")

    def log_message(self, fmt, *args):
        sys.stderr.write("readers-stub: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="A stand-in for the readers' service, on loopback only.")
    parser.add_argument("--port", type=int, default=8099, help="port on 127.0.0.1 (0: any free port)")
    parser.add_argument("--data", help="folder to keep the state in (default: kept in memory only)")
    parser.add_argument("--superuser", action="append", default=[], metavar="EMAIL",
                        help="an address whose account may answer club requests (may repeat)")
    parser.add_argument("--test-admin", action="store_true",
                        help="TESTS ONLY: opens POST /test-only/support, which sets a reader's support")
    args = parser.parse_args()
    if args.data:
        core.load(args.data)
    OPTIONS["test_admin"] = args.test_admin
    OPTIONS["superusers"] = {e.strip().lower() for e in args.superuser}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    log(f"listening on http://127.0.0.1:{server.server_address[1]}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
