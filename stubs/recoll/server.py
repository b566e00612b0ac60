#!/usr/bin/env python3
"""Stand-in for recoll-webui's JSON search, the one call core.search.RecollClient makes:
GET /json?query=...&dir=...&sort=...&ascending=...&page=N answers {"results": [...]}, each result
with url, title, author, mtype, snippet and abstract. It searches with Debian's recoll: recollq over
the index of the recoll configuration folder it is given (made with recollindex). Loopback only.

    stubs/start recoll --conf FOLDER [--port 8080] [--user NAME:PASSWORD]
"""
import argparse
import base64
import html
import json
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE = 20


def search(conf, query, folder, sort, ascending, page):
    """The results of one page, as recollq finds them: one per file, the best of its parts first."""
    if folder and folder != "<all>":
        query = '%s dir:"%s"' % (query, folder)
    command = ["recollq", "-c", conf, "-m", "-A", "-p", "3", "-n", "0-0"]
    if sort and sort != "relevancyrating":
        command += ["-S", sort] + ([] if ascending else ["-D"])
    lines = subprocess.run(command + [query], capture_output=True, text=True, timeout=120).stdout.splitlines()
    docs, doc, snippets = [], None, None
    for line in lines:
        if snippets is not None:
            if line == "/SNIPPETS":
                doc["snippet"] = " … ".join(snippets)
                snippets = None
            else:
                # "PAGE : TEXT"
                snippets.append(html.escape(line.split(" : ", 1)[-1].strip()))
        elif line == "SNIPPETS" and doc is not None:
            snippets = []
        elif "\t[" in line:
            # A result's first line: "MTYPE\t[URL]\t[TITLE]\tSIZE\tbytes"; its fields follow.
            doc = {}
            docs.append(doc)
        elif doc is not None and " = " in line:
            key, value = line.split(" = ", 1)
            doc[key.strip()] = value.strip()
    seen, results = set(), []
    for doc in docs:
        url = doc.get("url", "")
        if url in seen:
            continue
        seen.add(url)
        results.append({
            "url": url,
            "title": doc.get("title", ""),
            "author": doc.get("author", ""),
            "mtype": doc.get("mtype", ""),
            "snippet": doc.get("snippet", ""),
            "abstract": html.escape(doc.get("abstract", "")),
            "relevancyrating": doc.get("relevancyrating", ""),
        })
    return results[page * PAGE:(page + 1) * PAGE]


def main():
    parser = argparse.ArgumentParser(description="recoll-webui stand-in")
    parser.add_argument("--conf", required=True, help="recoll configuration folder holding the index")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--user", help="NAME:PASSWORD asked for with HTTP Basic")
    options = parser.parse_args()
    expected = "Basic " + base64.b64encode(options.user.encode()).decode() if options.user else None

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body, headers=()):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            for name, value in headers:
                self.send_header(name, value)
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            address = urlparse(self.path)
            if expected and self.headers.get("Authorization") != expected:
                return self.answer(401, {"error": "sign in"}, [("WWW-Authenticate", 'Basic realm="recoll"')])
            if address.path.rstrip("/").split("/")[-1] != "json":
                return self.answer(404, {"error": "not found"})
            query = parse_qs(address.query)
            words = query.get("query", [""])[0].strip()
            if not words:
                return self.answer(200, {"results": []})
            try:
                page = int(query.get("page", ["0"])[0])
            except ValueError:
                page = 0
            results = search(options.conf, words, query.get("dir", ["<all>"])[0],
                             query.get("sort", ["relevancyrating"])[0], query.get("ascending", ["0"])[0] == "1", page)
            self.answer(200, {"query": words, "page": page, "results": results})

        def log_message(self, form, *args):
            print("recoll-stub: " + form % args, flush=True)

    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("recoll-stub: listening on http://127.0.0.1:%d (index of %s)" % (server.server_address[1], options.conf), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
