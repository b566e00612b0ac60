#!/usr/bin/env python3
# Stand-ins for the outside web services the program calls, for running and testing it here.
"""Stand-ins for the outside web services the program calls, for running and testing it here.

One process on loopback. It is an HTTP(S) proxy that forwards nothing: a CONNECT to a host that
one of the stand-ins answers for is answered here with TLS (a certificate of this stand-in's own
authority, see certs.py), and every other host is refused. Plain requests to the port itself
(Host 127.0.0.1 or localhost) reach the download mirror, for -Dgarrelia.r2. Start it and run the
program (or a test) with the JVM settings it prints:

    python3 stubs/web/server.py [--port 8097] [--state FOLDER]

    java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8097 -Dhttp.proxyHost=127.0.0.1
         -Dhttp.proxyPort=8097 -Djavax.net.ssl.trustStore=FOLDER/truststore.p12
         -Djavax.net.ssl.trustStorePassword=changeit -Dgarrelia.r2=http://127.0.0.1:8097/ ...

The services: books.py (book metadata and covers), media.py (music, film and series details),
toplists.py (best-seller lists and the country trace), notes.py (Readwise and Notion), fonts.py
(the Google Fonts catalogue and files, OpenDyslexic), mirror.py (voices and models), drives.py
(Dropbox, Google Drive, OneDrive and Box, with their sign-in). Their data is in data/.
"""
import argparse
import os
import socket
import ssl
import sys
import tempfile
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

# No __pycache__ beside the sources.
sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import certs  # noqa: E402
import core  # noqa: E402
from core import LOOPBACK, Call, dispatch, known_host, log  # noqa: E402
# Each of these registers its routes.
import books  # noqa: E402,F401
import drives  # noqa: E402,F401
import fonts  # noqa: E402,F401
import media  # noqa: E402,F401
import mirror  # noqa: E402,F401
import notes  # noqa: E402,F401
import toplists  # noqa: E402,F401

TLS = None
LOOPBACK_NAMES = {"127.0.0.1", "localhost", "[::1]", "::1"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "web-stub"
    # The host of the CONNECT tunnel this handler serves, or None for the plain listener.
    tunnel_host = None

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        host = host.strip("[]").lower()
        if not known_host(host) or port != "443":
            # Nothing is forwarded: a host no stand-in answers for stays unreachable.
            self.send_error(502, "No stand-in for this host")
            self.close_connection = True
            log(f"CONNECT {self.path} refused (no stand-in)")
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        try:
            tls = TLS.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log(f"TLS with the client failed for {host}: {e}")
            self.close_connection = True
            return
        inner = Handler.__new__(Handler)
        inner.tunnel_host = host
        try:
            Handler.__init__(inner, tls, self.client_address, self.server)
        except (ssl.SSLError, OSError):
            pass
        finally:
            try:
                tls.close()
            except OSError:
                pass
        self.close_connection = True

    def do_GET(self):
        target = self.path
        if self.tunnel_host:
            host, scheme = self.tunnel_host, "https"
        elif target.startswith(("http://", "https://")):
            # A plain proxy request with the whole URL.
            parts = urlsplit(target)
            host, scheme = (parts.hostname or "").lower(), parts.scheme
            target = (parts.path or "/") + ("?" + parts.query if parts.query else "")
        else:
            host, scheme = (self.headers.get("Host") or "").rsplit(":", 1)[0].lower(), "http"
        if host in LOOPBACK_NAMES:
            host = LOOPBACK
        body = self.read_body()
        call = Call(self.command, host, target, self.headers, body)
        try:
            answer = dispatch(call)
        except Exception:
            traceback.print_exc()
            answer = core.json_answer({"error": "stub_fault", "message": "The stand-in failed on this call."}, 500)
        log(f"{self.command} {scheme}://{host}{target} -> {answer.status}")
        self.send_response(answer.status)
        self.send_header("Content-Type", answer.kind)
        for k, v in answer.headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(answer.body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(answer.body)

    do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = do_GET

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

    def log_message(self, fmt, *args):
        pass


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # A client that hangs up mid-answer is not a fault of the stand-in.
        if not isinstance(sys.exc_info()[1], (ConnectionError, ssl.SSLError, socket.timeout)):
            super().handle_error(request, client_address)


def main():
    global TLS
    parser = argparse.ArgumentParser(description="Stand-ins for the outside web services, on loopback only.")
    parser.add_argument("--port", type=int, default=8097, help="port on 127.0.0.1 (0: any free port)")
    parser.add_argument("--state", default=os.path.join(tempfile.gettempdir(), "web-stub"),
                        help="folder for the certificates and trust store (default: %(default)s)")
    args = parser.parse_args()
    paths = certs.make(args.state, core.HOSTS)
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(paths["cert"], paths["key"])
    server = Server(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    core.OPTIONS["port"] = port
    settings = (f"-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort={port} -Dhttp.proxyHost=127.0.0.1 "
                f"-Dhttp.proxyPort={port} -Djavax.net.ssl.trustStore={paths['trust']} "
                f"-Djavax.net.ssl.trustStorePassword={certs.PASSWORD} -Dgarrelia.r2=http://127.0.0.1:{port}/")
    with open(os.path.join(args.state, "jvm-options.txt"), "w", encoding="utf-8") as f:
        f.write(settings + "\n")
    log(f"JVM settings: {settings}")
    log(f"ready on 127.0.0.1:{port} trustStore={paths['trust']}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
