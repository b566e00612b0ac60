# A stand-in for a Calibre-Web server, for running and testing this program here: its books.
"""The books of the Calibre-Web stand-in, for running and testing this program here.

Read once from the folder it is given: a calibre library (its metadata.db, as calibredb makes it,
opened read-only) or else a plain folder of book files, one book per file name without its
extension. Changes (uploads, edits, deleted formats and books) are kept in memory; the folder is
never written.
"""
import io
import json
import os
import re
import sqlite3
import uuid
import zipfile
from datetime import datetime, timezone
from xml.etree import ElementTree

BOOK_EXTENSIONS = {"epub", "kepub", "pdf", "mobi", "azw", "azw3", "cbz", "cbr", "cb7", "cbt", "djvu",
                   "fb2", "txt", "rtf", "docx", "odt", "html", "htm", "lit", "prc", "m4b", "mp3"}
MIME_TYPES = {"epub": "application/epub+zip", "kepub": "application/kepub+zip", "pdf": "application/pdf",
              "mobi": "application/x-mobipocket-ebook", "azw": "application/x-mobipocket-ebook",
              "prc": "application/x-mobipocket-ebook", "azw3": "application/vnd.amazon.ebook",
              "cbz": "application/x-cbz", "cbr": "application/x-cbr", "cb7": "application/x-cb7",
              "cbt": "application/x-cbt", "djvu": "image/vnd.djvu", "fb2": "application/x-fictionbook+xml",
              "txt": "text/plain", "rtf": "application/rtf", "odt": "application/vnd.oasis.opendocument.text",
              "docx": "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
              "html": "text/html", "htm": "text/html", "m4b": "audio/mp4", "mp3": "audio/mpeg"}


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S+00:00")


class Book:
    """One book. formats maps "EPUB" to a file path or to uploaded bytes; cover is either or None."""

    def __init__(self, book_id, title, authors):
        self.id, self.title, self.authors = book_id, title, authors
        self.uuid = str(uuid.uuid4())
        self.tags, self.languages, self.identifiers, self.formats = [], [], {}, {}
        self.series, self.series_index, self.publisher, self.pubdate = "", 1.0, "", ""
        self.rating, self.comments, self.cover = 0, "", None
        self.timestamp = self.last_modified = now()

    def size(self, fmt):
        source = self.formats[fmt]
        return len(source) if isinstance(source, bytes) else os.path.getsize(source)


def read_bytes(source):
    if isinstance(source, bytes):
        return source
    with open(source, "rb") as f:
        return f.read()


class Languages:
    """ISO 639 codes and English names, from Debian's iso-codes when it is installed."""

    def __init__(self):
        self.names, self.codes = {}, {}
        try:
            with open("/usr/share/iso-codes/json/iso_639-3.json", encoding="utf-8") as f:
                entries = json.load(f)["639-3"]
        except (OSError, ValueError, KeyError):
            entries = []
        # Codes come before names: "en" is English, though one language is named "En".
        for field in ("alpha_3", "alpha_2", "name"):
            for e in entries:
                self.names[e["alpha_3"]] = e["name"]
                if e.get(field):
                    self.codes.setdefault(e[field].lower(), e["alpha_3"])

    def code(self, text):
        """The three-letter code for a code or an English name, or None when it names no language."""
        key = text.strip().lower()
        if key in self.codes:
            return self.codes[key]
        # Without the iso-codes table, any two- or three-letter code is taken as it is.
        return key if not self.codes and re.fullmatch(r"[a-z]{2,3}", key) else None

    def name(self, code):
        return self.names.get(code, code)


LANGUAGES = Languages()


class Library:
    def __init__(self, folder):
        self.books = {}
        if os.path.exists(os.path.join(folder, "metadata.db")):
            self.read_calibre(folder)
        else:
            self.read_folder(folder)

    def add(self, book):
        self.books[book.id] = book
        return book

    def next_id(self):
        return max(self.books, default=0) + 1

    def read_calibre(self, folder):
        path = os.path.abspath(os.path.join(folder, "metadata.db"))
        db = sqlite3.connect("file:" + path + "?mode=ro", uri=True)

        def linked(sql, book_id):
            return [r[0] for r in db.execute(sql, (book_id,))]

        rows = db.execute("SELECT id, title, timestamp, pubdate, series_index, path, uuid, has_cover, "
                          "last_modified FROM books ORDER BY id").fetchall()
        for book_id, title, stamp, pubdate, series_index, rel, book_uuid, has_cover, modified in rows:
            book = self.add(Book(book_id, title, linked(
                "SELECT a.name FROM books_authors_link l JOIN authors a ON a.id = l.author "
                "WHERE l.book = ? ORDER BY l.id", book_id)))
            book.uuid, book.series_index = book_uuid, series_index or 1.0
            book.timestamp = datetime.fromisoformat(stamp).strftime("%Y-%m-%dT%H:%M:%S+00:00")
            book.last_modified = datetime.fromisoformat(modified).strftime("%Y-%m-%dT%H:%M:%S+00:00")
            # calibre writes 0101-01-01 for "no date".
            book.pubdate = "" if not pubdate or pubdate.startswith("0101") else pubdate[:10]
            book.tags = linked("SELECT t.name FROM books_tags_link l JOIN tags t ON t.id = l.tag "
                               "WHERE l.book = ? ORDER BY t.name", book_id)
            book.languages = linked("SELECT g.lang_code FROM books_languages_link l JOIN languages g "
                                    "ON g.id = l.lang_code WHERE l.book = ? ORDER BY l.item_order", book_id)
            book.series = "".join(linked("SELECT s.name FROM books_series_link l JOIN series s "
                                         "ON s.id = l.series WHERE l.book = ?", book_id))
            book.publisher = "".join(linked("SELECT p.name FROM books_publishers_link l JOIN publishers p "
                                            "ON p.id = l.publisher WHERE l.book = ?", book_id))
            # calibre keeps ratings as 0-10; the edit page shows stars, 0-5.
            book.rating = sum(linked("SELECT r.rating FROM books_ratings_link l JOIN ratings r "
                                     "ON r.id = l.rating WHERE l.book = ?", book_id)) // 2
            book.comments = "".join(linked("SELECT text FROM comments WHERE book = ?", book_id))
            book.identifiers = dict(db.execute("SELECT type, val FROM identifiers WHERE book = ?", (book_id,)))
            book_dir = os.path.join(folder, rel)
            for fmt, name in db.execute("SELECT format, name FROM data WHERE book = ?", (book_id,)):
                file = os.path.join(book_dir, name + "." + fmt.lower())
                if os.path.exists(file):
                    book.formats[fmt.upper()] = file
            cover = os.path.join(book_dir, "cover.jpg")
            book.cover = cover if has_cover and os.path.exists(cover) else None
        db.close()

    def read_folder(self, folder):
        groups = {}
        for root, dirs, files in os.walk(folder):
            dirs.sort()
            for name in sorted(files):
                stem, _, ext = name.rpartition(".")
                if stem and ext.lower() in BOOK_EXTENSIONS:
                    groups.setdefault(os.path.join(root, stem), []).append((ext.upper(), os.path.join(root, name)))
        for stem_path, files in sorted(groups.items()):
            book = self.add(Book(self.next_id(), os.path.basename(stem_path), []))
            # The same file gives the same book on every start.
            book.uuid = str(uuid.uuid5(uuid.NAMESPACE_URL, os.path.relpath(stem_path, folder)))
            book.timestamp = book.last_modified = datetime.fromtimestamp(
                os.path.getmtime(files[0][1]), timezone.utc).strftime("%Y-%m-%dT%H:%M:%S+00:00")
            for fmt, path in files:
                book.formats[fmt] = path
            if "EPUB" in book.formats:
                apply_epub_metadata(book, read_bytes(book.formats["EPUB"]))
            book.authors = book.authors or ["Unknown"]


def apply_epub_metadata(book, data):
    """Title, authors, language, tags, publisher and description from an EPUB's package file."""
    try:
        with zipfile.ZipFile(io.BytesIO(data)) as z:
            container = ElementTree.fromstring(z.read("META-INF/container.xml"))
            rootfile = next(e for e in container.iter() if e.tag.endswith("rootfile")).get("full-path")
            package = ElementTree.fromstring(z.read(rootfile))
    except (zipfile.BadZipFile, KeyError, StopIteration, ElementTree.ParseError):
        return

    def values(name):
        return [(e.text or "").strip() for e in package.iter("{http://purl.org/dc/elements/1.1/}" + name)
                if (e.text or "").strip()]

    book.title = (values("title") or [book.title])[0]
    book.authors = values("creator") or book.authors
    book.languages = [c for c in (LANGUAGES.code(v) for v in values("language")) if c]
    book.tags = values("subject")
    book.publisher = (values("publisher") or [""])[0]
    book.comments = (values("description") or [""])[0]
