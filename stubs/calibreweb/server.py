#!/usr/bin/env python3
# A stand-in for a Calibre-Web server, for running and testing this program here.
"""A stand-in for a Calibre-Web server, for running and testing this program here.

Serves, on loopback only, the Calibre-Web pages and calls the program makes (core.client's
CalibreTransport): the sign-in form with its CSRF token, the OPDS catalogue (Basic auth), book
pages, read and archived toggles, shelves, uploads, the book edit form, deleting formats and
books, merging books, the user list and the task list. The books come from the folder it is
given (see library.py); users, sessions, shelves, read and archived marks and tasks live in
memory and are gone when it stops.

    python3 stubs/calibreweb/server.py --library FOLDER [--port 8083] [--user NAME:PASSWORD[:ROLES]]...
"""
import sys

# Keeps the project tree free of __pycache__ folders.
sys.dont_write_bytecode = True

import argparse  # noqa: E402
import base64  # noqa: E402
import html  # noqa: E402
import json  # noqa: E402
import os  # noqa: E402
import re  # noqa: E402
import secrets  # noqa: E402
import threading  # noqa: E402
import traceback  # noqa: E402
import urllib.request  # noqa: E402
from datetime import date  # noqa: E402
from email import policy  # noqa: E402
from email.parser import BytesParser  # noqa: E402
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer  # noqa: E402
from urllib.parse import parse_qsl, quote, unquote, urlsplit  # noqa: E402
from xml.sax.saxutils import escape, quoteattr  # noqa: E402

from library import BOOK_EXTENSIONS, LANGUAGES, MIME_TYPES, Book, Library, apply_epub_metadata, now, read_bytes  # noqa: E402

# Calibre-Web's role bits, as the user list reports them.
ROLE_BITS = {"admin": 1, "download": 2, "upload": 4, "edit": 8, "delete": 128}
PAGE_SIZE = 30
ACQUISITION = "application/atom+xml;profile=opds-catalog;kind=acquisition"
NAVIGATION = "application/atom+xml;profile=opds-catalog;kind=navigation"

LOCK = threading.Lock()
S = {"library": None, "users": {}, "sessions": {}, "shelves": {}, "tasks": []}
ROUTES = []


class User:
    def __init__(self, user_id, name, password, roles):
        self.id, self.name, self.password = user_id, name, password
        self.email = ""
        # "admin" may do everything.
        self.roles = set(ROLE_BITS) if "admin" in roles else set(roles)
        self.read, self.archived = set(), set()


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def route(method, pattern, auth="web"):
    """auth: "web" needs a signed-in session; "basic" also takes HTTP Basic (the catalogue); "none"."""
    def register(fn):
        ROUTES.append((method, re.compile(pattern), auth, fn))
        return fn
    return register


def esc(text):
    return html.escape(str(text), quote=True)


def books():
    return S["library"].books


class Call:
    """One request: its path, query, body, session and signed-in user."""

    def __init__(self, handler, path, query, body):
        self.handler, self.method, self.path, self.query, self.body = handler, handler.command, path, query, body
        self.headers, self.user, self.new_cookie = handler.headers, None, None
        sid = re.search(r"(?:^|;\s*)session=([^;]+)", self.headers.get("Cookie") or "")
        self.session = S["sessions"].get(sid.group(1)) if sid else None

    def sess(self):
        """This caller's session, made when there is none yet."""
        if self.session is None:
            self.new_cookie = secrets.token_urlsafe(24)
            self.session = S["sessions"][self.new_cookie] = {"user": None, "csrf": secrets.token_hex(20), "flashes": []}
        return self.session

    def flash(self, kind, message):
        self.sess()["flashes"].append((kind, message))

    def need(self, role):
        if role not in self.user.roles:
            raise Refused(403, "You are not allowed to do this.")

    def form(self):
        """The posted fields and files: urlencoded or multipart/form-data."""
        kind = self.headers.get("Content-Type") or ""
        if kind.startswith("multipart/form-data"):
            message = BytesParser(policy=policy.HTTP).parsebytes(
                b"Content-Type: " + kind.encode() + b"\r\n\r\n" + self.body)
            fields, files = {}, {}
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                filename = part.get_filename()
                if filename is not None:
                    # A UTF-8 name arrives as surrogate escapes.
                    files[name] = (filename.encode("utf-8", "surrogateescape").decode("utf-8", "replace"), data)
                else:
                    fields[name] = data.decode("utf-8", "replace")
            return fields, files
        return dict(parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True)), {}

    def json_body(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError:
            raise Refused(400, "The body is not JSON.")


def authenticate(call, auth):
    session = call.session
    if session and session["user"] in S["users"]:
        call.user = S["users"][session["user"]]
    elif auth == "basic":
        header = call.headers.get("Authorization") or ""
        if header.startswith("Basic "):
            try:
                name, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            except ValueError:
                name, password = "", None
            user = S["users"].get(name)
            if user and secrets.compare_digest(user.password, password or ""):
                call.user = user
    if call.user is not None or auth == "none":
        return None
    if auth == "basic":
        return 401, {"WWW-Authenticate": 'Basic realm="calibre-web"'}, b"Unauthorized", "text/plain"
    return redirect("/login?next=" + quote("/" + call.path))


def check_csrf(call):
    sent = call.headers.get("X-CSRFToken")
    if sent is None and (call.headers.get("Content-Type") or "").startswith(("multipart/", "application/x-www")):
        sent = call.form()[0].get("csrf_token")
    if not sent:
        raise Refused(400, "The CSRF token is missing.")
    if not secrets.compare_digest(sent, call.sess()["csrf"]):
        raise Refused(400, "The CSRF tokens do not match.")


# ---- answers

def redirect(location):
    return 302, {"Location": location}, b"", "text/html; charset=utf-8"


def answer_json(value):
    return 200, {}, json.dumps(value, ensure_ascii=False).encode(), "application/json"


def page(call, title, body):
    """An HTML page; the session's waiting messages are shown, once, at its top."""
    flashes = "".join(f'<div id="flash_{kind}" class="alert alert-{kind}">{esc(text)}</div>\n'
                      for kind, text in call.sess()["flashes"])
    call.sess()["flashes"] = []
    nav = ""
    if call.user:
        nav = (f'<nav><a href="/">Books</a> <a href="/me">{esc(call.user.name)}</a> '
               f'<a href="/opds">Catalogue</a></nav>\n')
    text = (f'<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>{esc(title)} | Calibre-Web stand-in</title>'
            f'</head>\n<body>\n{nav}<div class="row-fluid text-center">\n{flashes}</div>\n{body}\n</body></html>\n')
    return 200, {}, text.encode(), "text/html; charset=utf-8"


def csrf_input(call):
    return f'<input type="hidden" name="csrf_token" value="{esc(call.sess()["csrf"])}">'


def book_or_index(call, book_id):
    """The book, or Refused that sends the caller back to the books with a message, as Calibre-Web does."""
    book = books().get(book_id)
    if book is None:
        call.flash("danger", "Oops! Selected book is unavailable. File does not exist or is not accessible")
        raise Refused(302, "/")
    return book


def stamp(call, message):
    S["tasks"].append({"task_id": str(len(S["tasks"]) + 1), "user": call.user.name, "taskMessage": message,
                       "status": "Finished", "progress": "100 %", "starttime": now(), "runtime": "0 s",
                       "is_cancellable": False, "error": "", "stat": 0})


def forget_book(book_id):
    del books()[book_id]
    for shelf in S["shelves"].values():
        if book_id in shelf["books"]:
            shelf["books"].remove(book_id)
    for user in S["users"].values():
        user.read.discard(book_id)
        user.archived.discard(book_id)


# ---- sign-in and pages

@route("GET", r"login", auth="none")
def login_page(call):
    if call.user:
        return redirect("/")
    return login_form(call)


def login_form(call, username=""):
    return page(call, "Login", f"""<h2>Login</h2>
<form method="POST" role="form" id="login">
  {csrf_input(call)}
  <label for="username">Username</label>
  <input type="text" class="form-control" id="username" name="username" value="{esc(username)}">
  <label for="password">Password</label>
  <input type="password" class="form-control" id="password" name="password">
  <input type="checkbox" name="remember_me" checked>
  <button type="submit" name="submit" class="btn btn-default">Login</button>
</form>""")


@route("POST", r"login", auth="none")
def login(call):
    fields = call.form()[0]
    if not secrets.compare_digest(fields.get("csrf_token", ""), call.sess()["csrf"]):
        raise Refused(400, "The CSRF token is missing or does not match.")
    user = S["users"].get(fields.get("username", "").strip())
    if user is None or not secrets.compare_digest(user.password, fields.get("password", "")):
        call.flash("danger", "Wrong Username or Password")
        return login_form(call, fields.get("username", ""))
    call.sess()["user"] = user.name
    call.user = user
    call.flash("success", f"You are now logged in as: '{user.name}'")
    target = call.query.get("next", "/")
    return redirect(target if target.startswith("/") and not target.startswith("//") else "/")


@route("GET", r"me")
def profile(call):
    u = call.user
    roles = ", ".join(sorted(u.roles))
    return page(call, f"{u.name}'s Profile", f"""<h1>{esc(u.name)}'s Profile</h1>
<form role="form" method="POST" id="user_profile">
  {csrf_input(call)}
  <label for="name">Username</label><input type="text" id="name" name="name" value="{esc(u.name)}" disabled>
  <label for="email">Email</label><input type="email" id="email" name="email" value="{esc(u.email)}">
</form>
<p>Roles: {esc(roles)}</p>""")


@route("GET", r"")
def index(call):
    rows = "\n".join(f'<li><a href="/book/{b.id}">{esc(b.title)}</a> by {esc(" & ".join(b.authors))}</li>'
                     for b in sorted(books().values(), key=lambda b: (b.timestamp, b.id), reverse=True))
    upload = ""
    if "upload" in call.user.roles:
        upload = f"""<form id="form-upload" action="/upload" method="post" enctype="multipart/form-data">
  {csrf_input(call)}
  <input id="btn-upload" name="btn-upload" type="file" multiple>
</form>"""
    return page(call, "Books", f"<h2>Books</h2>\n{upload}\n<ul>\n{rows}\n</ul>")


@route("GET", r"book/(\d+)")
def book_page(call, book_id):
    book = book_or_index(call, int(book_id))
    user = call.user

    def checkbox(name, on):
        return f'<input type="checkbox" id="{name}" name="{name}"{" checked" if on else ""}>'

    shelves = []
    for shelf in sorted(S["shelves"].values(), key=lambda s: s["name"].lower()):
        if shelf["owner"] == user.name:
            action = "remove" if book.id in shelf["books"] else "add"
            shelves.append(f'<li><a href="/shelf/{action}/{shelf["id"]}/{book.id}" data-shelf-action="{action}">'
                           f'{esc(shelf["name"])}</a></li>')
    formats = " ".join(f'<a href="/opds/download/{book.id}/{fmt.lower()}/">{fmt}</a>' for fmt in sorted(book.formats))
    return page(call, book.title, f"""<h2 id="title">{esc(book.title)}</h2>
<p class="author">{esc(" & ".join(book.authors))}</p>
<p>{formats}</p>
<label for="have_read_cb">{checkbox("have_read_cb", book.id in user.read)} Read</label>
<label for="archived_cb">{checkbox("archived_cb", book.id in user.archived)} Archived</label>
<ul id="add-to-shelves">
{"".join(shelves)}
</ul>
<div class="comments">{book.comments}</div>""")


@route("POST", r"ajax/toggleread/(\d+)")
def toggle_read(call, book_id):
    book = books().get(int(book_id)) or refuse(404, "Book not found")
    call.user.read ^= {book.id}
    return 200, {}, b"", "text/plain"


@route("POST", r"ajax/togglearchived/(\d+)")
def toggle_archived(call, book_id):
    book = books().get(int(book_id)) or refuse(404, "Book not found")
    call.user.archived ^= {book.id}
    return 200, {}, b"", "text/plain"


def refuse(status, message):
    raise Refused(status, message)


# ---- shelves

def own_shelf(call, shelf_id):
    shelf = S["shelves"].get(int(shelf_id))
    if shelf is None or shelf["owner"] != call.user.name:
        raise Refused(404, "Shelf not found")
    return shelf


@route("POST", r"shelf/create")
def create_shelf(call):
    title = call.form()[0].get("title", "").strip()
    taken = any(s["owner"] == call.user.name and s["name"] == title for s in S["shelves"].values())
    if not title or taken:
        call.flash("danger", f"A shelf with the name '{title}' already exists." if taken else "Shelf name is missing.")
        return page(call, "Create a Shelf", f"""<form method="POST" id="shelf">{csrf_input(call)}
<input type="text" name="title" value="{esc(title)}"></form>""")
    shelf_id = max(S["shelves"], default=0) + 1
    S["shelves"][shelf_id] = {"id": shelf_id, "name": title, "owner": call.user.name, "books": []}
    call.flash("success", f"Shelf {title} created")
    return redirect(f"/shelf/{shelf_id}")


@route("GET", r"shelf/(\d+)")
def shelf_page(call, shelf_id):
    shelf = own_shelf(call, shelf_id)
    rows = "\n".join(f'<li><a href="/book/{i}">{esc(books()[i].title)}</a></li>' for i in shelf["books"])
    return page(call, shelf["name"], f'<h2>{esc(shelf["name"])}</h2>\n<ul>\n{rows}\n</ul>')


@route("POST", r"shelf/(add|remove)/(\d+)/(\d+)")
def shelve(call, action, shelf_id, book_id):
    shelf = own_shelf(call, shelf_id)
    book = books().get(int(book_id)) or refuse(404, "Book not found")
    if action == "add" and book.id not in shelf["books"]:
        shelf["books"].append(book.id)
    elif action == "remove" and book.id in shelf["books"]:
        shelf["books"].remove(book.id)
    return 204, {}, b"", "text/plain"


@route("POST", r"shelf/delete/(\d+)")
def delete_shelf(call, shelf_id):
    shelf = own_shelf(call, shelf_id)
    del S["shelves"][shelf["id"]]
    call.flash("success", f"Shelf {shelf['name']} deleted")
    return redirect("/")


# ---- uploads, the edit form, deleting

@route("POST", r"upload")
def upload(call):
    call.need("upload")
    fields, files = call.form()
    if "btn-upload-format" in files:
        book = books().get(int(fields.get("book_id", "0") or 0))
        if book is None:
            call.flash("danger", "Oops! Selected book is unavailable. File does not exist or is not accessible")
            return answer_json({"location": "/"})
        call.need("edit")
        fmt = checked_file(call, *files["btn-upload-format"])
        if fmt:
            book.formats[fmt] = files["btn-upload-format"][1]
            book.last_modified = now()
            stamp(call, f"Upload format {fmt}: {book.title}")
            call.flash("success", f"File format {fmt} added to {book.title}")
        return answer_json({"location": f"/admin/book/{book.id}"})
    if "btn-upload" not in files:
        call.flash("danger", "No file was uploaded.")
        return answer_json({"location": "/"})
    filename, data = files["btn-upload"]
    fmt = checked_file(call, filename, data)
    if not fmt:
        return answer_json({"location": "/"})
    book = S["library"].add(Book(S["library"].next_id(), os.path.splitext(os.path.basename(filename))[0], ["Unknown"]))
    book.formats[fmt] = data
    if fmt == "EPUB":
        apply_epub_metadata(book, data)
    stamp(call, f"Upload: {book.title}")
    return answer_json({"location": f"/admin/book/{book.id}" if "edit" in call.user.roles else f"/book/{book.id}"})


def checked_file(call, filename, data):
    """The file's format, or None with a message when the server would not take it."""
    ext = filename.rpartition(".")[2].lower() if "." in filename else ""
    if ext not in BOOK_EXTENSIONS:
        call.flash("danger", f"File extension '{ext}' is not allowed to be uploaded to this server")
        return None
    if not data:
        call.flash("danger", f"File {filename} is empty")
        return None
    return ext.upper()


@route("GET", r"admin/book/(\d+)")
def edit_page(call, book_id):
    call.need("edit")
    book = book_or_index(call, int(book_id))
    ids = "\n".join(f'<tr><td><input type="text" class="form-control" name="identifier-type-{esc(t)}" value="{esc(t)}">'
                    f'</td><td><input type="text" class="form-control" name="identifier-val-{esc(t)}" value="{esc(v)}">'
                    f'</td></tr>' for t, v in book.identifiers.items())
    formats = "".join(f"<li>{fmt}</li>" for fmt in sorted(book.formats))
    index = f"{book.series_index:g}"
    return page(call, f"Edit metadata: {book.title}", f"""<h2>Edit metadata</h2>
<ul id="formats">{formats}</ul>
<form id="upload-format" action="/upload" method="post" enctype="multipart/form-data">
  {csrf_input(call)}
  <input type="hidden" name="book_id" value="{book.id}">
  <input id="btn-upload-format" name="btn-upload-format" type="file">
</form>
<form role="form" action="/admin/book/{book.id}" method="post" enctype="multipart/form-data" id="book_edit_frm">
  {csrf_input(call)}
  <label for="book_title">Book Title</label>
  <input type="text" class="form-control" name="book_title" id="book_title" value="{esc(book.title)}">
  <label for="author_name">Author</label>
  <input type="text" class="form-control" name="author_name" id="author_name" value="{esc(" & ".join(book.authors))}">
  <label for="description">Description</label>
  <textarea class="form-control" name="description" id="description" rows="7">{esc(book.comments)}</textarea>
  <label>Identifiers</label>
  <table id="identifier-table">
{ids}
  </table>
  <label for="tags">Tags</label>
  <input type="text" class="form-control" name="tags" id="tags" value="{esc(", ".join(book.tags))}">
  <label for="series">Series</label>
  <input type="text" class="form-control typeahead" name="series" id="series" value="{esc(book.series)}">
  <label for="series_index">Series ID</label>
  <input type="number" step="0.01" min="0" class="form-control" name="series_index" id="series_index" value="{index}">
  <label for="rating">Rating</label>
  <input type="number" name="rating" id="rating" class="rating input-lg" value="{book.rating or ""}">
  <label for="cover_url">Fetch Cover from URL (JPEG - Image will be downloaded and stored in database)</label>
  <input type="text" class="form-control" name="cover_url" id="cover_url" value="">
  <label for="btn-upload-cover">Upload Cover from Local Disk</label>
  <input id="btn-upload-cover" name="btn-upload-cover" type="file" accept=".jpg, .jpeg, .png, .webp">
  <label for="pubdate">Published Date</label>
  <input type="text" class="form-control" name="pubdate" id="pubdate" value="{esc(book.pubdate)}">
  <label for="publisher">Publisher</label>
  <input type="text" class="form-control" name="publisher" id="publisher" value="{esc(book.publisher)}">
  <label for="languages">Language</label>
  <input type="text" class="form-control" name="languages" id="languages" value="{esc(", ".join(LANGUAGES.name(c) for c in book.languages))}">
  <input name="detail_view" type="checkbox"> View Book on Save
  <button type="submit" id="submit" class="btn btn-default">Save</button>
</form>""")


@route("POST", r"admin/book/(\d+)")
def save_edit(call, book_id):
    call.need("edit")
    book = book_or_index(call, int(book_id))
    fields, files = call.form()

    def field(*names):
        return next((fields[n].strip() for n in names if n in fields), None)

    if field("book_title", "title") is not None:
        book.title = field("book_title", "title") or "Unknown"
    if field("author_name", "authors") is not None:
        book.authors = [a.strip() for a in field("author_name", "authors").split("&") if a.strip()] or ["Unknown"]
    if field("description", "comments") is not None:
        book.comments = field("description", "comments")
    if field("tags") is not None:
        book.tags = list(dict.fromkeys(t.strip() for t in field("tags").split(",") if t.strip()))
    if field("series") is not None:
        book.series = field("series")
    if field("publisher") is not None:
        book.publisher = field("publisher")
    if field("series_index"):
        try:
            book.series_index = float(field("series_index"))
        except ValueError:
            call.flash("warning", f"'{field('series_index')}' is not a valid series index")
    if field("rating") is not None:
        try:
            book.rating = min(max(round(float(field("rating") or 0)), 0), 5)
        except ValueError:
            call.flash("warning", f"'{field('rating')}' is not a valid rating")
    if field("pubdate") is not None:
        try:
            book.pubdate = date.fromisoformat(field("pubdate")[:10]).isoformat() if field("pubdate") else ""
        except ValueError:
            call.flash("warning", f"'{field('pubdate')}' is not a valid date")
    if field("languages") is not None:
        codes = []
        for name in (n for n in field("languages").split(",") if n.strip()):
            code = LANGUAGES.code(name)
            if code is None:
                call.flash("warning", f"'{name.strip()}' is not a valid language")
            elif code not in codes:
                codes.append(code)
        book.languages = codes
    if any(n.startswith("identifier-type-") for n in fields):
        book.identifiers = {fields[n].strip(): fields.get("identifier-val-" + n[16:], "").strip()
                            for n in fields if n.startswith("identifier-type-") and fields[n].strip()
                            and fields.get("identifier-val-" + n[16:], "").strip()}
    cover = files.get("btn-upload-cover", ("", b""))[1]
    if not cover and field("cover_url"):
        cover = fetch_cover(call, field("cover_url"))
    if cover:
        if cover[:3] == b"\xff\xd8\xff" or cover[:8] == b"\x89PNG\r\n\x1a\n" or cover[8:12] == b"WEBP":
            book.cover = cover
        else:
            call.flash("danger", "Only jpg/jpeg/png/webp files are supported as coverfile")
    book.last_modified = now()
    call.flash("success", "Metadata successfully updated")
    return redirect(f"/admin/book/{book.id}")


def fetch_cover(call, url):
    """A cover from a URL; this stand-in fetches from this machine only, never from outside hosts."""
    host = urlsplit(url).hostname or ""
    if urlsplit(url).scheme not in ("http", "https") or host not in ("127.0.0.1", "localhost", "::1"):
        call.flash("danger", f"Cover could not be fetched from {url}: this stand-in fetches from loopback addresses only")
        return b""
    try:
        with urllib.request.urlopen(url, timeout=10) as response:
            return response.read()
    except OSError as e:
        call.flash("danger", f"Cover could not be fetched from {url}: {e}")
        return b""


@route("POST", r"delete/(\d+)/([A-Za-z0-9]+)")
def delete_format(call, book_id, fmt):
    call.need("delete")
    book = book_or_index(call, int(book_id))
    back = f"/admin/book/{book.id}" if "edit" in call.user.roles else f"/book/{book.id}"
    if fmt.upper() not in book.formats:
        call.flash("danger", f"Book format {fmt.upper()} not found")
        return redirect(back)
    del book.formats[fmt.upper()]
    book.last_modified = now()
    call.flash("success", "Book Format Successfully Deleted")
    return redirect(back)


@route("POST", r"ajax/deletebook")
def delete_books(call):
    call.need("delete")
    messages = []
    for book_id in call.json_body().get("bookid", []):
        if not isinstance(book_id, int) or book_id not in books():
            messages.append({"type": "danger", "format": "", "message": "Book not found"})
            continue
        forget_book(book_id)
        messages.append({"type": "success", "format": "", "message": "Book Successfully Deleted"})
    return answer_json(messages)


@route("POST", r"ajax/mergebooks")
def merge_books(call):
    call.need("edit")
    call.need("delete")
    ids = call.json_body().get("Merge_books") or []
    if len(ids) < 2 or any(not isinstance(i, int) or i not in books() for i in ids):
        return answer_json({"success": False})
    target = books()[ids[0]]
    for other in ids[1:]:
        if other == target.id:
            continue
        for fmt, source in books()[other].formats.items():
            target.formats.setdefault(fmt, source)
        forget_book(other)
    target.last_modified = now()
    return answer_json({"success": True})


# ---- users and tasks

@route("GET", r"ajax/listusers")
def list_users(call):
    call.need("admin")
    rows = [{"id": u.id, "name": u.name, "email": u.email,
             "role": sum(ROLE_BITS[r] for r in u.roles)} for u in S["users"].values()]
    offset, limit = int(call.query.get("offset", 0)), int(call.query.get("limit", 10))
    return answer_json({"totalNotFiltered": len(rows), "total": len(rows), "rows": rows[offset:offset + limit]})


@route("GET", r"ajax/emailstat")
def tasks(call):
    return answer_json([t for t in S["tasks"] if "admin" in call.user.roles or t["user"] == call.user.name])


@route("POST", r"ajax/canceltask")
def cancel_task(call):
    call.need("admin")
    # Tasks here finish at once, so there is never one left to cancel.
    call.json_body()
    return answer_json({})


# ---- the catalogue (OPDS, HTTP Basic)

def feed(call, feed_id, title, entries, kind=ACQUISITION, more=None):
    next_link = f'<link rel="next" href={quoteattr(more)} type="{kind}"/>' if more else ""
    text = f"""<?xml version="1.0" encoding="UTF-8"?>
<feed xmlns="http://www.w3.org/2005/Atom" xmlns:dc="http://purl.org/dc/terms/" xmlns:opds="http://opds-spec.org/2010/catalog">
  <id>{escape(feed_id)}</id>
  <title>{escape(title)}</title>
  <updated>{now()}</updated>
  <author><name>Calibre-Web stand-in</name></author>
  <link rel="self" href={quoteattr("/" + call.path)} type="{kind}"/>
  <link rel="start" href="/opds" type="{NAVIGATION}"/>
  <link rel="search" href="/opds/search/{{searchTerms}}" type="application/atom+xml"/>
  {next_link}
{"".join(entries)}</feed>
"""
    return 200, {}, text.encode(), "application/atom+xml;charset=utf-8"


def nav_entry(title, href, text, kind=ACQUISITION):
    return f"""  <entry>
    <title>{escape(title)}</title>
    <id>{escape(href)}</id>
    <updated>{now()}</updated>
    <link rel="subsection" href={quoteattr(href)} type="{kind}"/>
    <content type="text">{escape(text)}</content>
  </entry>
"""


def book_entry(book):
    authors = "".join(f"<author><name>{escape(a)}</name></author>" for a in book.authors)
    parts = [f"<title>{escape(book.title)}</title>", f"<id>urn:uuid:{book.uuid}</id>",
             f"<updated>{book.last_modified}</updated>", authors]
    if book.pubdate:
        parts.append(f"<published>{book.pubdate}T00:00:00+00:00</published>")
    if book.publisher:
        parts.append(f"<publisher><name>{escape(book.publisher)}</name></publisher>")
    parts += [f"<dc:language>{escape(c)}</dc:language>" for c in book.languages]
    parts += [f"<category scheme=\"http://www.bisg.org/standards/bisac_subject/index.html\" term={quoteattr(t)} "
              f"label={quoteattr(t)}/>" for t in book.tags]
    if book.series:
        parts.append(f'<content type="text">SERIES: {escape(book.series)} [{book.series_index:g}]</content>')
    if book.comments:
        parts.append(f"<summary>{escape(book.comments)}</summary>")
    if book.cover is not None:
        parts.append(f'<link type="image/jpeg" href="/opds/cover/{book.id}" rel="http://opds-spec.org/image"/>')
        parts.append(f'<link type="image/jpeg" href="/opds/cover/{book.id}" rel="http://opds-spec.org/image/thumbnail"/>')
    for fmt in sorted(book.formats):
        parts.append(f'<link rel="http://opds-spec.org/acquisition" href="/opds/download/{book.id}/{fmt.lower()}/" '
                     f'length="{book.size(fmt)}" mtime="{book.last_modified}" '
                     f'type="{MIME_TYPES.get(fmt.lower(), "application/octet-stream")}"/>')
    return "  <entry>\n    " + "\n    ".join(parts) + "\n  </entry>\n"


def book_feed(call, feed_id, title, chosen):
    offset = int(call.query.get("offset", 0) or 0)
    more = f"/{call.path}?offset={offset + PAGE_SIZE}" if len(chosen) > offset + PAGE_SIZE else None
    return feed(call, feed_id, title, [book_entry(b) for b in chosen[offset:offset + PAGE_SIZE]], more=more)


def newest_first(chosen):
    return sorted(chosen, key=lambda b: (b.timestamp, b.id), reverse=True)


@route("GET", r"opds", auth="basic")
def opds_root(call):
    return feed(call, "urn:uuid:calibre-web-stand-in", "Calibre-Web stand-in", [
        nav_entry("Recently added Books", "/opds/new", "The latest Books"),
        nav_entry("Read Books", "/opds/readbooks", "Read Books"),
        nav_entry("Shelves", "/opds/shelfindex", "Books organized in shelves", NAVIGATION),
    ], kind=NAVIGATION)


@route("GET", r"opds/new", auth="basic")
def opds_new(call):
    return book_feed(call, "/opds/new", "Recently added Books",
                     newest_first(b for b in books().values() if b.id not in call.user.archived))


@route("GET", r"opds/search/(.+)", auth="basic")
def opds_search(call, query):
    words = query.lower().split()

    def matches(b):
        text = " ".join([b.title, b.series, b.publisher] + b.authors + b.tags).lower()
        return all(w in text for w in words)

    return book_feed(call, "/opds/search", f"Search: {query}",
                     newest_first(b for b in books().values() if matches(b) and b.id not in call.user.archived))


@route("GET", r"opds/readbooks", auth="basic")
def opds_read(call):
    return book_feed(call, "/opds/readbooks", "Read Books", newest_first(books()[i] for i in call.user.read))


@route("GET", r"opds/shelfindex", auth="basic")
def opds_shelves(call):
    mine = sorted((s for s in S["shelves"].values() if s["owner"] == call.user.name), key=lambda s: s["name"].lower())
    return feed(call, "/opds/shelfindex", "Shelves",
                [nav_entry(s["name"], f"/opds/shelf/{s['id']}", f"{len(s['books'])} books") for s in mine],
                kind=NAVIGATION)


@route("GET", r"opds/shelf/(\d+)", auth="basic")
def opds_shelf(call, shelf_id):
    shelf = own_shelf(call, shelf_id)
    return book_feed(call, f"/opds/shelf/{shelf['id']}", shelf["name"], [books()[i] for i in shelf["books"]])


@route("GET", r"opds/stats", auth="basic")
def opds_stats(call):
    every = books().values()
    return answer_json({"books": len(every), "authors": len({a for b in every for a in b.authors}),
                        "categories": len({t for b in every for t in b.tags}),
                        "series": len({b.series for b in every if b.series})})


@route("GET", r"opds/download/(\d+)/([A-Za-z0-9]+)", auth="basic")
def download(call, book_id, fmt):
    call.need("download")
    book = books().get(int(book_id))
    if book is None or fmt.upper() not in book.formats:
        raise Refused(404, "File not found")
    data = read_bytes(book.formats[fmt.upper()])
    name = f"{book.title} - {' & '.join(book.authors)}.{fmt.lower()}"
    headers = {"Content-Disposition": "attachment; filename*=UTF-8''" + quote(name), "Accept-Ranges": "bytes"}
    kind = MIME_TYPES.get(fmt.lower(), "application/octet-stream")
    wanted = re.fullmatch(r"bytes=(\d*)-(\d*)", call.headers.get("Range") or "")
    if not wanted or wanted.groups() == ("", ""):
        return 200, headers, data, kind
    first, last = wanted.groups()
    start = int(first) if first else max(len(data) - int(last), 0)
    end = min(int(last), len(data) - 1) if first and last else len(data) - 1
    if start >= len(data) or start > end:
        return 416, {"Content-Range": f"bytes */{len(data)}"}, b"", "text/plain"
    headers["Content-Range"] = f"bytes {start}-{end}/{len(data)}"
    return 206, headers, data[start:end + 1], kind


@route("GET", r"opds/cover/(\d+)", auth="basic")
def cover(call, book_id):
    book = books().get(int(book_id))
    if book is None or book.cover is None:
        raise Refused(404, "Cover not found")
    data = read_bytes(book.cover)
    return 200, {}, data, "image/png" if data[:4] == b"\x89PNG" else "image/jpeg"


@route("GET", r"ajax/book/([0-9a-fA-F-]+)", auth="basic")
def book_json(call, key):
    book = next((b for b in books().values() if b.uuid == key or str(b.id) == key), None)
    if book is None:
        raise Refused(404, "Book not found")
    value = {"id": book.id, "uuid": book.uuid, "title": book.title, "authors": book.authors,
             "formats": sorted(book.formats), "tags": book.tags, "series": book.series or None,
             "series_index": book.series_index, "languages": book.languages, "last_modified": book.last_modified}
    # Indented, one field a line, as the program reads the title from its own line.
    return 200, {}, json.dumps(value, indent=4, ensure_ascii=False).encode(), "application/json"


# ---- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "calibreweb-stub"

    def do_GET(self):
        parts = urlsplit(self.path)
        path = "/".join(unquote(p) for p in parts.path.strip("/").split("/"))
        query = dict(parse_qsl(parts.query, keep_blank_values=True))
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        call = Call(self, path, query, body)
        with LOCK:
            try:
                status, headers, payload, kind = self.dispatch(call)
            except Refused as e:
                if e.status == 302:
                    status, headers, payload, kind = redirect(e.message)
                else:
                    status, headers, kind = e.status, {}, "text/html; charset=utf-8"
                    payload = f"<html><body><h1>{e.status}</h1><p>{esc(e.message)}</p></body></html>".encode()
            except Exception:
                traceback.print_exc()
                status, headers, kind = 500, {}, "text/plain"
                payload = b"The Calibre-Web stand-in failed on this call."
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        if call.new_cookie:
            self.send_header("Set-Cookie", f"session={call.new_cookie}; Path=/; HttpOnly; SameSite=Lax")
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    do_POST = do_HEAD = do_GET

    def dispatch(self, call):
        known = False
        for method, pattern, auth, fn in ROUTES:
            m = pattern.fullmatch(call.path)
            if m is None:
                continue
            known = True
            if method != call.method and not (method == "GET" and call.method == "HEAD"):
                continue
            refused = authenticate(call, auth)
            if refused:
                return refused
            if call.method == "POST" and auth == "web":
                check_csrf(call)
            return fn(call, *m.groups())
        raise Refused(405 if known else 404, "Method not allowed" if known else "Page not found")

    def log_message(self, fmt, *args):
        sys.stderr.write("calibreweb-stub: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="A stand-in for a Calibre-Web server, on loopback only.")
    parser.add_argument("--library", required=True, metavar="FOLDER",
                        help="a calibre library (with metadata.db) or a folder of book files; never written")
    parser.add_argument("--port", type=int, default=8083, help="port on 127.0.0.1 (0: any free port)")
    parser.add_argument("--user", action="append", default=[], metavar="NAME:PASSWORD[:ROLES]",
                        help="an account (may repeat); ROLES: comma list of admin, download, upload, edit, "
                             "delete (default: all but admin). Without any: admin:admin123:admin")
    args = parser.parse_args()
    if not os.path.isdir(args.library):
        parser.error(f"{args.library} is not a folder")
    S["library"] = Library(args.library)
    for number, spec in enumerate(args.user or ["admin:admin123:admin"], start=1):
        name, _, rest = spec.partition(":")
        password, _, roles = rest.partition(":")
        wanted = [r.strip() for r in roles.split(",") if r.strip()] if roles else ["download", "upload", "edit", "delete"]
        unknown = set(wanted) - set(ROLE_BITS)
        if not name or not password or unknown:
            parser.error(f"--user {spec}: give NAME:PASSWORD[:ROLES], roles among {', '.join(ROLE_BITS)}")
        S["users"][name] = User(number, name, password, wanted)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"calibreweb-stub: listening on http://127.0.0.1:{server.server_address[1]} "
          f"({len(S['library'].books)} books from {args.library})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
