# Stand-ins for the outside web services the program calls, for running and testing it here.
# Book metadata and covers: Google Books (volumes search), Open Library (search.json, works,
# covers), Apple Books through the iTunes search and lookup (ebooks; music and audiobooks are
# answered by media.py), the Internet Archive's advancedsearch and cover service, and Douban Books
# (the ISBN address, subject pages, title suggestions and cover images). Every answer is made from
# the records in data/books.json; covers are plain pictures in each record's colour.
import html
import json
import re

from core import Refused, image_answer, json_answer, load, matches, redirect, route, text_answer

BOOKS = []


def books():
    if not BOOKS:
        BOOKS.extend(load("books.json")["books"])
    return BOOKS


def by_isbn(isbn):
    isbn = re.sub(r"[^0-9Xx]", "", isbn or "").upper()
    return [b for b in books() if isbn in (b["isbn13"], b["isbn10"])]


def full_title(b):
    return b["title"] + (": " + b["subtitle"] if b.get("subtitle") else "")


def find_books(text="", title="", author="", service=None):
    return [b for b in books() if (service is None or service in b["ids"])
            and matches(text, full_title(b), b["authors"], b["subjects"]) and matches(title, full_title(b))
            and matches(author, b["authors"])]


def plain(text):
    return html.unescape(re.sub(r"<[^>]+>", "", re.sub(r"</p>\s*<p>", "\n\n", text or ""))).strip()


def record_of(key_or_id, service):
    for b in books():
        if str(b["ids"].get(service)) == str(key_or_id) or b["key"] == key_or_id:
            return b
    return None


# ---------------------------------------------------------------- Google Books

QUALIFIERS = r"(isbn|intitle|inauthor|inpublisher|subject):"


def google_query(q):
    """Splits a volumes query into its free text and its qualifiers (isbn:, intitle:, inauthor: ...)."""
    parts = re.split(QUALIFIERS, q)
    found = {"text": parts[0].strip()}
    for name, value in zip(parts[1::2], parts[2::2]):
        found[name] = value.strip().strip('"')
    return found


def google_volume(b):
    gid = b["ids"]["google"]
    cover = f"http://books.google.com/books/content?id={gid}&printsec=frontcover&img=1&zoom={{}}&edge=curl&source=gbs_api"
    info = {"title": b["title"], "authors": b["authors"], "publisher": b["publisher"], "publishedDate": b["published"],
            "description": plain(b["description"]),
            "industryIdentifiers": [{"type": "ISBN_10", "identifier": b["isbn10"]},
                                    {"type": "ISBN_13", "identifier": b["isbn13"]}],
            "printType": "BOOK", "categories": b["subjects"][:1], "averageRating": b["rating"], "ratingsCount": 12,
            "language": b["language"], "imageLinks": {"smallThumbnail": cover.format(5), "thumbnail": cover.format(1)},
            "infoLink": f"http://books.google.com/books?id={gid}&source=gbs_api",
            "canonicalVolumeLink": f"https://books.google.com/books/about/?id={gid}"}
    if b.get("subtitle"):
        info["subtitle"] = b["subtitle"]
    return {"kind": "books#volume", "id": gid, "volumeInfo": info}


@route("www.googleapis.com", "GET", r"/books/v1/volumes")
def google_volumes(call):
    q = call.arg("q", "")
    if not q.strip():
        raise Refused(400, {"error": {"code": 400, "message": "Missing query.", "errors": [
            {"message": "Missing query.", "domain": "global", "reason": "queryRequired"}]}})
    parts = google_query(q)
    if "isbn" in parts:
        found = [b for b in by_isbn(parts["isbn"]) if "google" in b["ids"]]
    else:
        found = find_books(parts["text"], parts.get("intitle", ""), parts.get("inauthor", ""), "google")
    if call.arg("langRestrict"):
        found = [b for b in found if b["language"] == call.arg("langRestrict")]
    limit = max(1, min(40, int(call.arg("maxResults") or 10)))
    answer = {"kind": "books#volumes", "totalItems": len(found)}
    if found:
        answer["items"] = [google_volume(b) for b in found[:limit]]
    return answer


@route("books.google.com", "GET", r"/books/content")
def google_cover(call):
    b = record_of(call.arg("id"), "google")
    if b is None:
        raise Refused(404, "", "text/plain")
    return image_answer(b["cover"])


# ---------------------------------------------------------------- Open Library

LANGUAGES = {"en": "eng", "fr": "fre", "zh": "chi", "de": "ger"}


def openlibrary_doc(b):
    return {"key": f"/works/{b['ids']['openlibrary']}", "type": "work", "title": b["title"], "subtitle": b.get("subtitle"),
            "author_name": b["authors"], "first_publish_year": b["first_year"], "publisher": [b["publisher"]],
            "isbn": [b["isbn13"], b["isbn10"]], "cover_i": b["ids"]["cover_i"], "subject": b["subjects"],
            "language": [LANGUAGES.get(b["language"], b["language"])], "ratings_average": b["rating"],
            "edition_count": 1}


@route("openlibrary.org", "GET", r"/search\.json")
def openlibrary_search(call):
    q = call.arg("q", "")
    m = re.fullmatch(r"\s*isbn:\s*([0-9Xx-]+)\s*", q)
    if m:
        found = [b for b in by_isbn(m.group(1)) if "openlibrary" in b["ids"]]
    else:
        found = find_books(q, call.arg("title", ""), call.arg("author", ""), "openlibrary")
    limit = int(call.arg("limit") or 100)
    fields = [f for f in call.arg("fields", "*").split(",") if f]
    docs = [openlibrary_doc(b) for b in found[:limit]]
    if "*" not in fields:
        docs = [{k: v for k, v in d.items() if k in fields and v is not None} for d in docs]
    return {"numFound": len(found), "start": 0, "numFoundExact": True, "docs": docs, "q": q, "offset": None}


@route("openlibrary.org", "GET", r"/works/(OL\d+W)\.json")
def openlibrary_work(call, key):
    b = record_of(key, "openlibrary")
    if b is None:
        raise Refused(404, {"error": "notfound", "key": f"/works/{key}"})
    return {"key": f"/works/{key}", "type": {"key": "/type/work"}, "title": b["title"], "subjects": b["subjects"],
            "description": {"type": "/type/text", "value": plain(b["description"])},
            "covers": [b["ids"]["cover_i"]], "first_publish_date": str(b["first_year"])}


@route("covers.openlibrary.org", "GET", r"/b/id/(\d+)-[SML]\.jpg")
def openlibrary_cover(call, cover_id):
    b = record_of(int(cover_id), "cover_i")
    if b is None:
        raise Refused(404, "", "text/plain")
    return image_answer(b["cover"])


# ---------------------------------------------------------------- Apple Books (iTunes search and lookup)

def apple_book(b):
    tid = b["ids"]["apple"]
    return {"wrapperType": "ebook", "kind": "ebook", "trackId": tid, "trackName": full_title(b),
            "artistName": " & ".join(b["authors"]), "releaseDate": b["published"] + "T07:00:00Z",
            "description": b["description"], "genres": b["subjects"][:2] + ["Books"], "averageUserRating": b["rating"],
            "userRatingCount": 12, "price": 0.0, "currency": "USD", "formattedPrice": "Free",
            "artworkUrl60": f"https://is1-ssl.mzstatic.com/image/thumb/Publication/wstub/{b['key']}/60x60bb.jpg",
            "artworkUrl100": f"https://is1-ssl.mzstatic.com/image/thumb/Publication/wstub/{b['key']}/100x100bb.jpg",
            "trackViewUrl": f"https://books.apple.com/us/book/id{tid}"}


@route("itunes.apple.com", "GET", r"/search")
def itunes_search(call):
    media_kind = call.arg("media", "all")
    limit = max(1, min(200, int(call.arg("limit") or 50)))
    if media_kind == "ebook":
        results = [apple_book(b) for b in find_books(call.arg("term", ""), service="apple")][:limit]
    else:
        import media
        results = media.itunes_search(call.arg("term", ""), media_kind, call.arg("entity"))[:limit]
    return {"resultCount": len(results), "results": results}


@route("itunes.apple.com", "GET", r"/lookup")
def itunes_lookup(call):
    if call.arg("isbn"):
        results = [apple_book(b) for b in by_isbn(call.arg("isbn")) if "apple" in b["ids"]]
    else:
        import media
        results = media.itunes_lookup(call.arg("id", ""), call.arg("entity"))
    return {"resultCount": len(results), "results": results}


@route("*.mzstatic.com", "GET", r"/image/thumb/[A-Za-z]+/wstub/([^/]+)/\d+x\d+bb\.(?:jpg|png)")
def apple_artwork(call, key):
    import media
    import toplists
    colour = (next((b["cover"] for b in books() if b["key"] == key), None) or media.cover_of(key)
              or toplists.apple_chart_colour(key))
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Internet Archive

def archive_doc(b):
    return {"identifier": b["ids"]["archive"], "title": full_title(b),
            "creator": b["authors"][0] if len(b["authors"]) == 1 else b["authors"], "publisher": b["publisher"],
            "date": f"{b['first_year']}-01-01T00:00:00Z", "subject": b["subjects"], "description": plain(b["description"]),
            "language": LANGUAGES.get(b["language"], b["language"]), "isbn": [b["isbn13"], b["isbn10"]],
            "mediatype": "texts"}


def archive_matches(b, q):
    """True when every AND-joined clause of an advancedsearch query holds for the book."""
    for clause in re.split(r"\s+AND\s+", q.strip()):
        m = re.fullmatch(r"(\w+):\(?(.*?)\)?", clause) or re.fullmatch(r"\(?(.*?)\)?", clause)
        field, value = (m.group(1), m.group(2)) if m.lastindex == 2 else (None, m.group(1))
        if field == "mediatype":
            ok = value == "texts"
        elif field == "isbn":
            ok = b in by_isbn(value)
        elif field == "title":
            ok = matches(value, full_title(b))
        elif field == "creator":
            ok = matches(value, b["authors"])
        elif field is None:
            ok = matches(value, full_title(b), b["authors"], b["subjects"], plain(b["description"]))
        else:
            ok = matches(value, str(archive_doc(b).get(field, "")))
        if not ok:
            return False
    return True


@route("archive.org", "GET", r"/advancedsearch\.php")
def archive_search(call):
    q = call.arg("q", "")
    fields = call.all("fl[]") or ["identifier"]
    rows = int(call.arg("rows") or 50)
    found = [b for b in books() if "archive" in b["ids"] and archive_matches(b, q)]
    docs = [{k: v for k, v in archive_doc(b).items() if k in fields} for b in found[:rows]]
    answer = {"responseHeader": {"status": 0, "QTime": 1, "params": {"query": q, "qin": q, "fields": ",".join(fields),
                                                                      "wt": "json", "rows": str(rows), "start": 0}},
              "response": {"numFound": len(found), "start": 0, "docs": docs}}
    if call.arg("output") != "json":
        raise Refused(400, "output must be json here", "text/plain")
    return answer


@route("archive.org", "GET", r"/services/img/([^/]+)")
def archive_cover(call, identifier):
    b = record_of(identifier, "archive")
    if b is None:
        raise Refused(404, "", "text/plain")
    return image_answer(b["cover"])


# ---------------------------------------------------------------- Douban Books

def douban_cover(b, size="s"):
    return f"https://img1.doubanio.com/view/subject/{size}/public/s{b['ids']['douban']}.jpg"


def douban_page(b):
    sid = b["ids"]["douban"]
    ld = {"@context": "http://schema.org", "@type": "Book", "name": b["title"], "workExample": [],
          "author": [{"@type": "Person", "name": a} for a in b["authors"]], "url": f"https://book.douban.com/subject/{sid}/",
          "isbn": b["isbn13"], "sameAs": ""}
    info = [("作者", " / ".join(html.escape(a) for a in b["authors"])), ("出版社", html.escape(b["publisher"])),
            ("出版年", b["published"][:7].replace("-0", "-")), ("ISBN", b["isbn13"])]
    if b.get("series"):
        info.insert(2, ("丛书", html.escape(b["series"])))
    rows = "".join(f'<span class="pl"> {k}:</span> {v}<br/>\n' for k, v in info)
    paragraphs = "".join(f"<p>{html.escape(p)}</p>" for p in re.findall(r"<p>(.*?)</p>", b["description"]) or [plain(b["description"])])
    return f"""<!DOCTYPE html>
<html lang="zh-CN"><head><meta charset="utf-8"><title>{html.escape(b['title'])} (豆瓣)</title>
<meta property="og:title" content="{html.escape(b['title'])}" />
<meta property="og:image" content="{douban_cover(b, 's')}" />
<script type="application/ld+json">{json.dumps(ld, ensure_ascii=False)}</script>
</head><body>
<div id="wrapper"><h1><span property="v:itemreviewed">{html.escape(b['title'])}</span></h1>
<div id="info">
{rows}</div>
<div class="rating_wrap"><strong class="ll rating_num " property="v:average"> {b['rating'] * 2:.1f} </strong></div>
<div class="related_info"><div class="indent" id="link-report"><span class="all hidden"><div class="intro">{paragraphs}</div></span></div>
<h2><span>作者简介</span></h2></div>
</div></body></html>
"""


@route("book.douban.com", "GET", r"/isbn/([0-9Xx-]+)/?")
def douban_isbn(call, isbn):
    found = [b for b in by_isbn(isbn) if "douban" in b["ids"]]
    if not found:
        raise Refused(404, "<html><body>页面不存在</body></html>", "text/html; charset=utf-8")
    return redirect(f"https://book.douban.com/subject/{found[0]['ids']['douban']}/")


@route("book.douban.com", "GET", r"/subject/(\d+)/?")
def douban_subject(call, sid):
    b = record_of(sid, "douban")
    if b is None:
        raise Refused(404, "<html><body>页面不存在</body></html>", "text/html; charset=utf-8")
    return text_answer(douban_page(b))


@route("book.douban.com", "GET", r"/j/subject_suggest")
def douban_suggest(call):
    found = find_books(call.arg("q", ""), service="douban")
    return json_answer([{"title": b["title"], "url": f"https://book.douban.com/subject/{b['ids']['douban']}/",
                         "pic": douban_cover(b, "s"), "author_name": " ".join(b["authors"]), "year": str(b["first_year"]),
                         "type": "b", "id": b["ids"]["douban"]} for b in found])


@route("*.doubanio.com", "GET", r"/view/(?:subject|photo)/[sml]/public/[sp](\d+)\.jpg")
def douban_image(call, sid):
    import media
    import toplists
    b = record_of(sid, "douban")
    colour = b["cover"] if b else (media.cover_of_douban(sid) or toplists.douban_chart_colour(sid))
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)
