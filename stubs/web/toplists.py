# Stand-ins for the outside web services the program calls, for running and testing it here.
# Best-seller lists and the country trace: Cloudflare's cdn-cgi/trace (the country in the data),
# and each source the home screen reads, in the shape its parser reads: The New York Times
# overview (JSON, with an API key), The Globe and Mail (index and article tables), Apple Books'
# chart feeds, Douban's chart page, Open Library's weekly trending, Goodreads' most read, YES24,
# Hebban, LovelyBooks, Aladin, Perlentaucher, D&R, Tzomet, Kingstone, Kosmas, WeRead, National
# Book Store, Tiki, and the literary RSS feeds. The lists are in data/toplists.json; covers, where
# a source has them, are plain pictures served under ".../wstub/<name>.jpg" on its image host.
import html
import json
import re
import time
import zlib
from email.utils import formatdate
from urllib.parse import quote

from core import Refused, image_answer, json_answer, load, route, text_answer

DATA = {}
IMAGE_HOSTS = ("image.yes24.com", "image.aladin.co.kr", "www.kosmas.cz", "i.dr.com.tr", "www.booknet.co.il",
               "cdn.kingstone.com.tw", "i.gr-assets.com", "www.hebban.nl", "cdn.lovelybooks.de",
               "www.perlentaucher.de", "cdn.shopify.com", "salt.tikicdn.com", "wfqqreader-1252317822.image.myqcloud.com",
               "static01.nyt.com")


def data():
    if not DATA:
        DATA.update(load("toplists.json"))
    return DATA


def lists():
    return data()["lists"]


def slug(text):
    s = re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")
    return s or f"t{zlib.crc32(text.encode()):08x}"


def colour(name):
    """A picture colour made from the book's name, so each book keeps its own."""
    return "#%06x" % (zlib.crc32(name.encode()) & 0x7f7f7f)


def cover(host, prefix, title):
    return f"https://{host}/{prefix}/wstub/{slug(title)}.jpg"


def esc(text):
    return html.escape(text, quote=True)


def page(body):
    return text_answer(f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n{body}\n</body></html>\n")


@route(IMAGE_HOSTS, "GET", r"/.*?/wstub/([a-z0-9-]+)[^/]*\.(?:jpg|png)")
def top_cover(call, name):
    return image_answer(colour(name))


# ---------------------------------------------------------------- the country trace

@route("www.cloudflare.com", "GET", r"/cdn-cgi/trace")
def trace(call):
    lines = ["fl=wstub", "h=www.cloudflare.com", "ip=127.0.0.1", f"ts={time.time():.3f}", "visit_scheme=https",
             f"uag={call.headers.get('User-Agent', '')}", "colo=LOC", "sliver=none", "http=http/1.1",
             f"loc={data()['country']}", "tls=TLSv1.3", "sni=plaintext", "warp=off", "gateway=off", "rbi=off",
             "kex=X25519"]
    return text_answer("\n".join(lines) + "\n", "text/plain")


# ---------------------------------------------------------------- JSON sources

@route("api.nytimes.com", "GET", r"/svc/books/v3/lists/overview\.json")
def nyt(call):
    if call.arg("api-key") not in data()["nyt_keys"]:
        raise Refused(401, {"fault": {"faultstring": "Invalid ApiKey", "detail": {"errorcode": "oauth.v2.InvalidApiKey"}}})
    src = lists()["newYorkTimes"]
    out = []
    for i, lst in enumerate(src["lists"], 1):
        out.append({"list_id": i, "list_name": lst["name"], "list_name_encoded": slug(lst["name"]),
                    "display_name": lst["name"], "updated": "WEEKLY", "books": [
                        {"rank": r, "title": t.upper(), "author": a, "publisher": "", "description": "",
                         "book_image": cover("static01.nyt.com", "bestsellers/images", t),
                         "amazon_product_url": f"https://www.amazon.com/s?k={quote(t)}"}
                        for r, (t, a) in enumerate(lst["books"], 1)]})
    return {"status": "OK", "num_results": sum(len(x["books"]) for x in out),
            "results": {"bestsellers_date": src["published"], "published_date": src["published"], "lists": out}}


@route("itunes.apple.com", "GET", r"/([a-z]{2})/rss/(toppaidebooks|topfreeebooks)/limit=(\d+)/json")
def apple_chart(call, region, feed, limit):
    books = lists()["appleBooks"][feed][:int(limit)]
    entries = [{"im:name": {"label": t}, "im:artist": {"label": a},
                "im:image": [{"label": f"https://is1-ssl.mzstatic.com/image/thumb/Publication/wstub/top-{slug(t)}/{s}x{s}bb.png",
                              "attributes": {"height": str(s)}} for s in (53, 75, 100)],
                "link": {"attributes": {"rel": "alternate", "type": "text/html",
                                        "href": f"https://books.apple.com/{region}/book/{slug(t)}/id{9100000 + i}"}},
                "id": {"label": str(9100000 + i)}} for i, (t, a) in enumerate(books, 1)]
    return {"feed": {"title": {"label": "iTunes Store: " + ("Top Paid Books" if feed == "toppaidebooks" else "Top Free Books")},
                     "entry": entries}}


def apple_chart_colour(key):
    return colour(key) if key.startswith("top-") else None


def douban_chart_colour(sid):
    """The picture colour of a book on Douban's chart page (its subject ids follow the chart's order)."""
    n = int(sid) - 36000000
    return colour(lists()["douban"][n - 1][0]) if 1 <= n <= len(lists()["douban"]) else None


@route("openlibrary.org", "GET", r"/trending/weekly\.json")
def openlibrary_trending(call):
    import books
    limit = int(call.arg("limit") or 20)
    works = []
    for key in lists()["openLibrary"][:limit]:
        b = next(x for x in books.books() if x["key"] == key)
        works.append({"key": f"/works/{b['ids']['openlibrary']}", "title": b["title"], "author_name": b["authors"],
                      "cover_i": b["ids"]["cover_i"], "first_publish_year": b["first_year"]})
    return {"query": "/trending/weekly", "works": works, "days": 7, "hours": 0}


@route("weread.qq.com", "GET", r"/web/bookListInCategory/rising")
def weread(call):
    books = lists()["weread"]
    return {"books": [{"bookInfo": {"bookId": str(3000 + i), "title": t, "author": a,
                                    "cover": cover("wfqqreader-1252317822.image.myqcloud.com", "cover", t)},
                       "readingCount": 1000 - i} for i, (t, a) in enumerate(books, 1)], "maxIdx": len(books)}


@route("nationalbookstore.com", "GET", r"/collections/bestsellers/products\.json")
def national_book_store(call):
    limit = int(call.arg("limit") or 30)
    products = [{"id": 8800 + i, "title": f"{t} by {a} - Paperback", "handle": slug(t), "product_type": "Books",
                 "images": [{"src": cover("cdn.shopify.com", "s/files/products", t)}]}
                for i, (t, a) in enumerate(lists()["nationalBookStore"][:limit], 1)]
    return {"products": products}


@route("tiki.vn", "GET", r"/api/personalish/v1/blocks/listings")
def tiki(call):
    limit = int(call.arg("limit") or 20)
    return {"data": [{"id": 7700 + i, "name": f"{t} - NXB Trẻ", "author_name": a,
                      "thumbnail_url": cover("salt.tikicdn.com", "cache/280x280/ts/product", t),
                      "url_path": f"{slug(t)}-p{7700 + i}.html"} for i, (t, a) in enumerate(lists()["tiki"][:limit], 1)],
            "paging": {"total": len(lists()["tiki"]), "current_page": 1}}


# ---------------------------------------------------------------- HTML pages

@route("www.theglobeandmail.com", "GET", r"/culture/books/bestsellers/?")
def globe_index(call):
    src = lists()["globeAndMail"]
    return page(f'<h1>Bestsellers</h1><a href="/arts/books/bestsellers/{src["article"]}/">{esc(src["week"])}</a>')


@route("www.theglobeandmail.com", "GET", r"/arts/books/bestsellers/(article-[^/]+)/?")
def globe_article(call, article):
    src = lists()["globeAndMail"]
    if article != src["article"]:
        raise Refused(404, "Not found", "text/plain")
    parts = []
    for lst in src["lists"]:
        rows = "".join(f"<tr><td>{r}</td><td>{esc(t)}</td><td>{esc(a)}</td></tr>" for r, (t, a) in enumerate(lst["books"], 1))
        parts.append(f"<h3>{esc(lst['name'])}: {esc(src['week'])}</h3>\n<table><tr><th>Rank</th><th>Title</th>"
                     f"<th>Author</th></tr>{rows}</table>")
    return page("\n".join(parts))


@route("book.douban.com", "GET", r"/chart")
def douban_chart(call):
    items = []
    for r, (t, a) in enumerate(lists()["douban"], 1):
        sid = 36000000 + r
        items.append(f'<li class="media clearfix"><div class="media__img"><a href="https://book.douban.com/subject/{sid}/">'
                     f'<img class="subject-cover" src="https://img1.doubanio.com/view/subject/s/public/s{sid}.jpg"></a></div>'
                     f'<div class="media__body"><span class="green-num-box">{r}</span>'
                     f'<h2><a class="fleft" href="https://book.douban.com/subject/{sid}/">{esc(t)}</a></h2>'
                     f'<p class="subject-abstract color-gray">{esc(a)} / 2024-3 / 出版社</p></div></li>')
    return page('<ul class="chart-dashed-list">' + "\n".join(items) + "</ul>")


@route("www.goodreads.com", "GET", r"/book/most_read")
def goodreads(call):
    src = lists()["goodreads"]
    books = src.get((call.arg("country") or "").upper(), src["default"])
    rows = []
    for i, (t, a) in enumerate(books, 1):
        rows.append(f'<tr itemscope itemtype="http://schema.org/Book"><td><a href="/book/show/{5500 + i}.{slug(t)}">'
                    f'<img class="bookCover" itemprop="image" src="https://i.gr-assets.com/images/S/books/wstub/{slug(t)}._SX50_.jpg"></a></td>'
                    f'<td><a class="bookTitle" itemprop="url" href="/book/show/{5500 + i}.{slug(t)}">'
                    f"<span itemprop='name' role='heading' aria-level='4'>{esc(t)}</span></a><br>"
                    f'<span class="by">by</span> <span itemprop="author"><div class="authorName__container">'
                    f'<a class="authorName" itemprop="url" href="/author/show/{i}"><span itemprop="name">{esc(a)}</span></a></div></span></td></tr>')
    return page("<table class=\"tableList\">" + "\n".join(rows) + "</table>")


@route("www.yes24.com", "GET", r"/Product/Category/BestSeller")
def yes24(call):
    items = [f'<li data-goods-no="{12000000 + i}"><div class="img_bdr"><img class="lazy" data-original="'
             f'{cover("image.yes24.com", "goods", t)}"></div><a href="/product/goods/{12000000 + i}" class="gd_name">{esc(t)}</a>'
             f'<span class="authPub info_auth"><a href="#">{esc(a)}</a> 저</span></li>'
             for i, (t, a) in enumerate(lists()["yes24"], 1)]
    return page('<ul id="yesBestList">' + "\n".join(items) + "</ul>")


@route("www.hebban.nl", "GET", r"/")
def hebban(call):
    items = [f'<a href="https://www.hebban.nl/boek/{slug(t)}" class="item"><div class="cover">'
             f'<img src="{cover("www.hebban.nl", "cdn/covers", t)}" alt="{esc(t)} - {esc(a)}"></div></a>'
             for t, a in lists()["hebban"]]
    return page('<section class="popular">' + "\n".join(items) + "</section>")


@route("www.lovelybooks.de", "GET", r"/")
def lovelybooks(call):
    items = []
    for i, (t, a) in enumerate(lists()["lovelyBooks"], 1):
        url = cover("cdn.lovelybooks.de", "340x", t)
        items.append(f'<a class="book" href="/autor/{quote(a.replace(" ", "-"))}/{slug(t)}-{1400000 + i}-buch/">'
                     f'<img srcSet="{url.replace("/340x/", "/170x/")} 1x, {url} 2x" alt="Cover des Buches {esc(t)} '
                     f'(ISBN: 978300000{i:04d})"></a>')
    return page("\n".join(items))


@route("www.aladin.co.kr", "GET", r"/shop/common/wbest\.aspx")
def aladin(call):
    items = [f'<div class="ss_book_box"><div class="cover_area"><img src="https://image.aladin.co.kr/product/wstub/{slug(t)}.jpg"></div>'
             f'<a href="https://www.aladin.co.kr/shop/wproduct.aspx?ItemId={340000000 + i}" class="bo3"><b>{esc(t)}</b></a>'
             f'<a href="/search/wsearchresult.aspx?AuthorSearch=@{i}">{esc(a)}</a> (지은이)</div>'
             for i, (t, a) in enumerate(lists()["aladin"], 1)]
    return page("\n".join(items))


@route("www.perlentaucher.de", "GET", r"/beste-buecher/populaer")
def perlentaucher(call):
    items = [f'<article data-id="{i}" class="book teaser-block"><h2><a href="/buch/{slug(a)}/{slug(t)}.html">{esc(a)}: '
             f'<span>{esc(t)}</span> </a></h2> <a href="/buch/{slug(a)}/{slug(t)}.html"><img src="'
             f'{cover("www.perlentaucher.de", "cover", t)}"></a></article>'
             for i, (t, a) in enumerate(lists()["perlentaucher"], 1)]
    return page("\n".join(items))


@route("www.dr.com.tr", "GET", r"/CokSatanlar/kitap")
def dr_books(call):
    items = [f'<div class="prd" data-json=\'{{"author": "{esc(a)}"}}\'>\n"author": "{esc(a)}",\n'
             f"<a href='/kitap/{slug(t)}/urunno=0{700000 + i}'>\n<img class=\"lazyload\" data-src=\""
             f'{cover("i.dr.com.tr", "cache/154x170-0/originals", t)}" alt="{esc(t)}"></a></div>'
             for i, (t, a) in enumerate(lists()["drBooks"], 1)]
    return page("\n".join(items))


@route("www.booknet.co.il", "GET", r"/רבי-מכר")
def tzomet(call):
    items = [f'<div class="product" data-fullName="{esc(t)} / {esc(a)}"><a href="/{quote(slug(t))}-{i}">'
             f'<img class="lazy" data-original="/images/wstub/{slug(t)}.jpg"></a></div>'
             for i, (t, a) in enumerate(lists()["tzomet"], 1)]
    return page("\n".join(items))


@route("www.kingstone.com.tw", "GET", r"/bestseller/best")
def kingstone(call):
    items = [f'<div class="modProList"><img src="{cover("cdn.kingstone.com.tw", "book/images/product", t)}">'
             f'<div class="modProName"><a href="/basic/{2010000000 + i}/">{esc(t)}</a></div>'
             f'<span class="author"><a class="mProBlue" href="/search/key/{i}">{esc(a)}</a></span></div>'
             for i, (t, a) in enumerate(lists()["kingstone"], 1)]
    return page("\n".join(items))


@route("www.kosmas.cz", "GET", r"/bestsellery/?")
def kosmas(call):
    items = [f'<a href="/knihy/{500000 + i}/{slug(t)}/">\n<img class="img__cover" src="'
             f'{cover("www.kosmas.cz", "obalky", t)}" alt="{esc(t)} - {esc(a)}"></a>'
             for i, (t, a) in enumerate(lists()["kosmas"], 1)]
    return page("\n".join(items))


# ---------------------------------------------------------------- RSS feeds

def feed_answer(name):
    feed = data()["feeds"][name]
    host = re.match(r"https://([^/]+)/", feed["url"]).group(1)
    items = []
    for i, title in enumerate(feed["items"]):
        when = formatdate(1714564800 - i * 86400, usegmt=True)
        items.append(f"<item><title><![CDATA[{title}]]></title><link>https://{host}/{slug(title)}/</link>"
                     f"<pubDate>{when}</pubDate><description><![CDATA[{title}]]></description></item>")
    xml = (f'<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>{esc(feed["title"])}</title>'
           f"<link>https://{host}/</link><description>{esc(feed['title'])}</description>\n" + "\n".join(items)
           + "\n</channel></rss>\n")
    return text_answer(xml, "application/rss+xml; charset=utf-8")


def register_feeds():
    for name, feed in load("toplists.json")["feeds"].items():
        m = re.match(r"https://([^/]+)(/.*)$", feed["url"])
        route(m.group(1), "GET", re.escape(m.group(2)))(lambda call, _n=name: feed_answer(_n))


register_feeds()
