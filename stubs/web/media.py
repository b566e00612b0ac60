# Stand-ins for the outside web services the program calls, for running and testing it here.
# Music, film and series details: MusicBrainz (release search and lookup) with the Cover Art
# Archive, Deezer, Discogs, Apple's iTunes search and lookup for albums and audiobooks (routed
# through books.py), TVmaze, TMDb, OMDb, Wikidata (search and wbgetentities), Bangumi and Douban's
# mobile API. Every answer is made from data/media.json; the keyed services (TMDb, OMDb, Discogs)
# take only the keys listed there. Pictures are plain ones in each record's colour.
import re
import zlib
from datetime import date

from core import Refused, image_answer, json_answer, load, matches, route

DATA = {}
WIKIDATA_CLASS = {"album": "Q482994", "audiobook": "Q106833", "movie": "Q11424", "series": "Q5398426"}


def data():
    if not DATA:
        DATA.update(load("media.json"))
        # Every person, genre and company named in the data gets a Wikidata id of its own, in order.
        names = []
        for it in DATA["items"]:
            for n in it["creators"] + [c["name"] for c in it.get("cast", [])] + it["genres"] + [it["label"]]:
                if n not in names:
                    names.append(n)
        DATA["qids"] = {n: f"Q{900001 + i}" for i, n in enumerate(names)}
    return DATA


def items(kind=None, service=None):
    return [it for it in data()["items"] if (kind is None or it["kind"] in kind)
            and (service is None or service in it["ids"])]


def by_id(service, value):
    return next((it for it in data()["items"] if str(it["ids"].get(service)) == str(value)), None)


def hit(it, text):
    return matches(text, it["title"], it.get("original_title") or "", it["creators"])


def year(it):
    return int(it["date"][:4])


def cover_of(key):
    return next((it["cover"] for it in data()["items"] if it["key"] == key), None)


def cover_of_douban(sid):
    it = by_id("douban", sid)
    return it["cover"] if it else None


def episodes(it):
    return [(s + 1, n + 1, e) for s, season in enumerate(it.get("seasons", [])) for n, e in enumerate(season)]


def key_of(service, given):
    if given not in data()["keys"][service]:
        return False
    return True


# ---------------------------------------------------------------- MusicBrainz and the Cover Art Archive

def mb_credit(names):
    return [{"name": n, "joinphrase": " & " if i < len(names) - 1 else "",
             "artist": {"id": f"{zlib.crc32(n.encode()):08x}-0000-4000-8000-000000000000", "name": n}}
            for i, n in enumerate(names)]


def mb_release(it, full):
    tracks = it.get("tracks", [])
    rel = {"id": it["ids"]["musicbrainz"], "title": it["title"], "status": "Official", "date": it["date"],
           "country": it["country"], "artist-credit": mb_credit(it["creators"]),
           "release-group": {"id": it["ids"]["musicbrainz"][:-2] + "ff", "primary-type": "Album",
                             "secondary-types": ["Audiobook"] if it["kind"] == "audiobook" else [],
                             "first-release-date": it["date"]},
           "label-info": [{"catalog-number": None, "label": {"id": "l" + it["key"], "name": it["label"]}}],
           "track-count": len(tracks), "media": [{"position": 1, "format": "CD", "track-count": len(tracks)}],
           "cover-art-archive": {"artwork": True, "front": True, "back": False, "count": 1}}
    if full:
        rel["genres"] = [{"name": g.lower(), "count": 1} for g in it["genres"]]
        rel["media"][0]["tracks"] = [{"id": f"{it['key']}-{n}", "position": n, "number": str(n), "title": t["title"],
                                      "length": t["seconds"] * 1000, "artist-credit": mb_credit(t.get("artists", it["creators"][:1]))}
                                     for n, t in enumerate(tracks, 1)]
    else:
        rel["score"] = 100
    return rel


def lucene(query):
    """The field:"value" (or field:value) terms of a MusicBrainz query."""
    terms = {}
    for m in re.finditer(r'(\w+):(?:"((?:[^"\\]|\\.)*)"|(\S+))', query):
        terms[m.group(1).lower()] = re.sub(r"\\(.)", r"\1", m.group(2) if m.group(2) is not None else m.group(3))
    return terms


@route("musicbrainz.org", "GET", r"/ws/2/release/?")
def mb_search(call):
    if not call.headers.get("User-Agent"):
        raise Refused(403, {"error": "Requests need a User-Agent that says who is asking."})
    terms = lucene(call.arg("query", ""))
    found = [it for it in items(("album", "audiobook"), "musicbrainz")
             if matches(terms.get("release", ""), it["title"]) and matches(terms.get("artist", ""), it["creators"])
             and (terms.get("secondarytype") != "audiobook" or it["kind"] == "audiobook")]
    limit = max(1, min(100, int(call.arg("limit") or 25)))
    return {"created": date.today().isoformat() + "T00:00:00.000Z", "count": len(found), "offset": 0,
            "releases": [mb_release(it, False) for it in found[:limit]]}


@route("musicbrainz.org", "GET", r"/ws/2/release/([0-9a-f-]{36})")
def mb_lookup(call, mbid):
    it = by_id("musicbrainz", mbid)
    if it is None:
        raise Refused(404, {"error": "Not Found", "help": "For usage, please see: https://musicbrainz.org/development/mmd"})
    return mb_release(it, True)


@route("coverartarchive.org", "GET", r"/release/([0-9a-f-]{36})/front(?:-(?:250|500|1200))?")
def caa_front(call, mbid):
    it = by_id("musicbrainz", mbid)
    if it is None:
        raise Refused(404, "No cover art found for this release.", "text/plain")
    return image_answer(it["cover"])


# ---------------------------------------------------------------- Deezer

def dz_cover(it, size):
    return f"https://e-cdns-images.dzcdn.net/images/cover/{it['key']}/{size}x{size}-000000-80-0-0.jpg"


def dz_album(it, full):
    aid = it["ids"]["deezer"]
    album = {"id": aid, "title": it["title"], "link": f"https://www.deezer.com/album/{aid}",
             "cover": f"https://api.deezer.com/album/{aid}/image", "cover_big": dz_cover(it, 500),
             "cover_xl": dz_cover(it, 1000), "nb_tracks": len(it.get("tracks", [])), "record_type": "album",
             "explicit_lyrics": False, "artist": {"id": zlib.crc32(it["creators"][0].encode()) % 10 ** 6, "name": it["creators"][0]},
             "type": "album"}
    if full:
        album.update(label=it["label"], release_date=it["date"], duration=sum(t["seconds"] for t in it["tracks"]),
                     genres={"data": [{"id": i + 1, "name": g} for i, g in enumerate(it["genres"])]},
                     tracks={"data": [{"id": aid * 100 + n, "title": t["title"], "duration": t["seconds"],
                                       "track_position": n, "disk_number": 1, "artist": {"name": it["creators"][0]}}
                                      for n, t in enumerate(it["tracks"], 1)]})
    return album


@route("api.deezer.com", "GET", r"/search/album")
def dz_search(call):
    found = [it for it in items(("album",), "deezer") if hit(it, call.arg("q", ""))]
    limit = max(1, int(call.arg("limit") or 25))
    return {"data": [dz_album(it, False) for it in found[:limit]], "total": len(found)}


@route("api.deezer.com", "GET", r"/album/(\d+)")
def dz_lookup(call, aid):
    it = by_id("deezer", aid)
    if it is None:
        # Deezer answers a missing id with 200 and an error object.
        return {"error": {"type": "DataException", "message": "no data", "code": 800}}
    return dz_album(it, True)


@route("e-cdns-images.dzcdn.net", "GET", r"/images/cover/([^/]+)/\d+x\d+-000000-80-0-0\.jpg")
def dz_image(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Discogs

def discogs_call(call):
    header = call.headers.get("Authorization") or ""
    token = header[len("Discogs token="):] if header.startswith("Discogs token=") else None
    if not call.headers.get("User-Agent"):
        raise Refused(403, {"message": "A User-Agent is needed."})
    if token is None:
        raise Refused(401, {"message": "You must authenticate to access this resource."})
    if not key_of("discogs", token):
        raise Refused(401, {"message": "Invalid consumer token. Please register an app before making requests."})


def discogs_slug(it):
    return re.sub(r"[^A-Za-z0-9]+", "-", f"{it['creators'][0]} {it['title']}").strip("-")


@route("api.discogs.com", "GET", r"/database/search")
def discogs_search(call):
    discogs_call(call)
    found = [it for it in items(("album",), "discogs") if hit(it, call.arg("q", ""))]
    if call.arg("type") not in (None, "release"):
        found = []
    per_page = max(1, min(100, int(call.arg("per_page") or 50)))
    results = [{"id": it["ids"]["discogs"], "type": "release", "title": f"{it['creators'][0]} - {it['title']}",
                "year": str(year(it)), "country": it["country"], "label": [it["label"]], "genre": it["genres"][:1],
                "style": it["genres"][1:], "cover_image": f"https://i.discogs.com/{it['key']}/cover.jpg",
                "thumb": f"https://i.discogs.com/{it['key']}/thumb.jpg",
                "uri": f"/release/{it['ids']['discogs']}-{discogs_slug(it)}",
                "resource_url": f"https://api.discogs.com/releases/{it['ids']['discogs']}"} for it in found[:per_page]]
    return {"pagination": {"page": 1, "pages": 1, "per_page": per_page, "items": len(found), "urls": {}},
            "results": results}


@route("api.discogs.com", "GET", r"/releases/(\d+)")
def discogs_release(call, rid):
    discogs_call(call)
    it = by_id("discogs", rid)
    if it is None:
        raise Refused(404, {"message": "Release not found."})
    return {"id": it["ids"]["discogs"], "title": it["title"], "year": year(it), "released": it["date"],
            "artists": [{"name": n, "anv": "", "join": ""} for n in it["creators"]],
            "labels": [{"name": it["label"], "catno": ""}], "genres": it["genres"][:1], "styles": it["genres"][1:],
            "notes": it["summary"], "country": it["country"],
            "images": [{"type": "primary", "uri": f"https://i.discogs.com/{it['key']}/cover.jpg", "width": 600, "height": 600}],
            "tracklist": [{"position": str(n), "type_": "track", "title": t["title"],
                           "duration": f"{t['seconds'] // 60}:{t['seconds'] % 60:02d}"} for n, t in enumerate(it["tracks"], 1)],
            "uri": f"https://www.discogs.com/release/{it['ids']['discogs']}-{discogs_slug(it)}"}


@route("i.discogs.com", "GET", r"/([^/]+)/(?:cover|thumb)\.jpg")
def discogs_image(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Apple (iTunes) albums and audiobooks

def apple_artwork(it):
    return f"https://is1-ssl.mzstatic.com/image/thumb/Music/wstub/{it['key']}/100x100bb.jpg"


def apple_collection(it):
    cid = it["ids"]["apple"]
    audiobook = it["kind"] == "audiobook"
    entry = {"wrapperType": "audiobook" if audiobook else "collection", "collectionId": cid,
             "collectionName": it["title"], "artistName": " & ".join(it["creators"]) if audiobook else it["creators"][0],
             "artworkUrl100": apple_artwork(it), "releaseDate": it["date"] + "T08:00:00Z",
             "primaryGenreName": it["genres"][0], "copyright": f"℗ {year(it)} {it['label']}",
             "trackCount": len(it["tracks"]), "country": "USA", "currency": "USD",
             "collectionViewUrl": f"https://music.apple.com/us/album/{it['key']}/{cid}"}
    if audiobook:
        entry["description"] = it["summary"]
    else:
        entry["collectionType"] = "Album"
    return entry


def itunes_search(term, media_kind, entity):
    kinds = {"music": ("album",), "audiobook": ("audiobook",), "all": ("album", "audiobook")}.get(media_kind, ())
    if media_kind == "music" and entity not in (None, "album"):
        kinds = ()
    return [apple_collection(it) for it in items(kinds, "apple") if hit(it, term)]


def itunes_lookup(cid, entity):
    it = by_id("apple", cid)
    if it is None:
        return []
    out = [apple_collection(it)]
    if entity == "song":
        out += [{"wrapperType": "track", "kind": "song", "collectionId": it["ids"]["apple"], "trackId": it["ids"]["apple"] * 100 + n,
                 "trackName": t["title"], "artistName": it["creators"][0], "discNumber": 1, "discCount": 1,
                 "trackNumber": n, "trackCount": len(it["tracks"]), "trackTimeMillis": t["seconds"] * 1000}
                for n, t in enumerate(it["tracks"], 1)]
    return out


# ---------------------------------------------------------------- TVmaze

def tvmaze_show(it, embed):
    sid = it["ids"]["tvmaze"]
    show = {"id": sid, "url": f"https://www.tvmaze.com/shows/{sid}/{it['key']}", "name": it["title"], "type": "Scripted",
            "language": "English", "genres": it["genres"], "status": "Ended", "runtime": it["runtime"],
            "averageRuntime": it["runtime"], "premiered": it["date"], "officialSite": None,
            "rating": {"average": it["rating"]}, "network": {"id": 1, "name": it["label"], "country": {"code": it["country"]}},
            "webChannel": None, "externals": {"tvrage": None, "thetvdb": it["ids"].get("tvdb"), "imdb": it["ids"].get("imdb")},
            "image": {"medium": f"https://static.tvmaze.com/uploads/images/medium_portrait/{it['key']}.jpg",
                      "original": f"https://static.tvmaze.com/uploads/images/original_untouched/{it['key']}.jpg"},
            "summary": it["summary"]}
    embedded = {}
    if "episodes" in embed:
        embedded["episodes"] = [{"id": sid * 1000 + s * 100 + n, "name": e["title"], "season": s, "number": n,
                                 "type": "regular", "airdate": e["date"], "runtime": e["runtime"],
                                 "summary": f"<p>{e['summary']}</p>" if e["summary"] else None}
                                for s, n, e in episodes(it)]
    if "cast" in embed:
        embedded["cast"] = [{"person": {"name": c["name"]}, "character": {"name": c["role"]}} for c in it.get("cast", [])]
    if embedded:
        show["_embedded"] = embedded
    return show


@route("api.tvmaze.com", "GET", r"/search/shows")
def tvmaze_search(call):
    found = [it for it in items(("series",), "tvmaze") if hit(it, call.arg("q", ""))]
    return json_answer([{"score": 0.9, "show": tvmaze_show(it, ())} for it in found])


@route("api.tvmaze.com", "GET", r"/shows/(\d+)")
def tvmaze_lookup(call, sid):
    it = by_id("tvmaze", sid)
    if it is None:
        raise Refused(404, {"name": "Not Found", "message": "", "code": 0, "status": 404})
    # Keys are compared trimmed, as the service reads "embed[]" however it is spaced.
    embed = [v for k, v in call.pairs if k.strip() == "embed[]"]
    return tvmaze_show(it, embed)


@route("static.tvmaze.com", "GET", r"/uploads/images/[a-z_]+/([^/]+)\.jpg")
def tvmaze_image(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- TMDb

def tmdb_call(call):
    header = call.headers.get("Authorization") or ""
    given = header[len("Bearer "):] if header.startswith("Bearer ") else call.arg("api_key")
    if not given or not key_of("tmdb", given):
        raise Refused(401, {"status_code": 7, "status_message": "Invalid API key: You must be granted a valid key.",
                            "success": False})


def tmdb_summary(it):
    movie = it["kind"] == "movie"
    return {"id": it["ids"]["tmdb"], ("title" if movie else "name"): it["title"],
            ("original_title" if movie else "original_name"): it.get("original_title") or it["title"],
            ("release_date" if movie else "first_air_date"): it["date"], "overview": re.sub(r"<[^>]+>", "", it["summary"]),
            "poster_path": f"/{it['key']}.jpg", "vote_average": it["rating"], "vote_count": 100,
            "original_language": {"US": "en", "DE": "de", "CN": "zh", "JP": "ja"}.get(it["country"], "en")}


def tmdb_search(call, kind, year_arg):
    tmdb_call(call)
    found = [it for it in items((kind,), "tmdb") if matches(call.arg("query", ""), it["title"], it.get("original_title") or "")
             and (not call.arg(year_arg) or str(year(it)) == call.arg(year_arg))]
    return {"page": 1, "results": [tmdb_summary(it) for it in found], "total_pages": 1, "total_results": len(found)}


@route("api.themoviedb.org", "GET", r"/3/search/movie")
def tmdb_search_movie(call):
    return tmdb_search(call, "movie", "year")


@route("api.themoviedb.org", "GET", r"/3/search/tv")
def tmdb_search_tv(call):
    return tmdb_search(call, "series", "first_air_date_year")


def tmdb_item(call, kind, tid):
    tmdb_call(call)
    it = by_id("tmdb", tid)
    if it is None or it["kind"] != kind:
        raise Refused(404, {"status_code": 34, "status_message": "The resource you requested could not be found.",
                            "success": False})
    return it


@route("api.themoviedb.org", "GET", r"/3/movie/(\d+)")
def tmdb_movie(call, tid):
    it = tmdb_item(call, "movie", tid)
    out = dict(tmdb_summary(it), genres=[{"id": i + 1, "name": g} for i, g in enumerate(it["genres"])],
               runtime=it["runtime"], imdb_id=it["ids"].get("imdb"), production_companies=[{"id": 1, "name": it["label"]}])
    append = call.arg("append_to_response", "").split(",")
    if "credits" in append:
        out["credits"] = {"cast": [{"name": c["name"], "character": c["role"]} for c in it["cast"]],
                          "crew": [{"name": n, "job": "Director"} for n in it["creators"]]
                          + [{"name": n, "job": "Screenplay"} for n in it.get("writers", [])]}
    if "external_ids" in append:
        out["external_ids"] = {"imdb_id": it["ids"].get("imdb"), "wikidata_id": it["ids"].get("wikidata")}
    if "release_dates" in append:
        out["release_dates"] = {"results": [{"iso_3166_1": it["country"], "release_dates": [
            {"certification": it.get("age_rating", ""), "release_date": it["date"] + "T00:00:00.000Z", "type": 3}]}]}
    return out


@route("api.themoviedb.org", "GET", r"/3/tv/(\d+)")
def tmdb_tv(call, tid):
    it = tmdb_item(call, "series", tid)
    out = dict(tmdb_summary(it), genres=[{"id": i + 1, "name": g} for i, g in enumerate(it["genres"])],
               created_by=[{"name": n} for n in it["creators"]], networks=[{"id": 1, "name": it["label"]}],
               episode_run_time=[it["runtime"]], number_of_seasons=len(it["seasons"]),
               seasons=[{"season_number": s, "episode_count": len(eps)} for s, eps in enumerate(it["seasons"], 1)])
    append = call.arg("append_to_response", "").split(",")
    if "credits" in append:
        out["credits"] = {"cast": [{"name": c["name"], "character": c["role"]} for c in it["cast"]], "crew": []}
    if "external_ids" in append:
        out["external_ids"] = {"imdb_id": it["ids"].get("imdb"), "tvdb_id": it["ids"].get("tvdb")}
    if "content_ratings" in append:
        out["content_ratings"] = {"results": [{"iso_3166_1": it["country"], "rating": it.get("age_rating", "")}]}
    return out


@route("api.themoviedb.org", "GET", r"/3/tv/(\d+)/season/(\d+)")
def tmdb_season(call, tid, season):
    it = tmdb_item(call, "series", tid)
    eps = [(n, e) for s, n, e in episodes(it) if s == int(season)]
    if not eps:
        raise Refused(404, {"status_code": 34, "status_message": "The resource you requested could not be found.",
                            "success": False})
    return {"season_number": int(season), "episodes": [{"episode_number": n, "name": e["title"], "runtime": e["runtime"],
                                                        "air_date": e["date"], "overview": e["summary"]} for n, e in eps]}


@route("image.tmdb.org", "GET", r"/t/p/\w+/([^/]+)\.jpg")
def tmdb_image(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- OMDb

def omdb_date(text):
    return date.fromisoformat(text).strftime("%d %b %Y")


def omdb_type(it):
    return "movie" if it["kind"] == "movie" else "series"


@route("www.omdbapi.com", "GET", r"/")
def omdb(call):
    if not call.arg("apikey") or not key_of("omdb", call.arg("apikey")):
        raise Refused(401, {"Response": "False", "Error": "Invalid API key!"})
    with_imdb = [it for it in items(("movie", "series"), "imdb")]
    if call.arg("s") is not None:
        found = [it for it in with_imdb if matches(call.arg("s"), it["title"], it.get("original_title") or "")
                 and call.arg("type") in (None, omdb_type(it))]
        if not found:
            return {"Response": "False", "Error": "Movie not found!"}
        return {"Search": [{"Title": it["title"], "Year": str(year(it)), "imdbID": it["ids"]["imdb"], "Type": omdb_type(it),
                            "Poster": f"https://m.media-amazon.com/images/M/{it['key']}.jpg"} for it in found],
                "totalResults": str(len(found)), "Response": "True"}
    it = next((x for x in with_imdb if x["ids"]["imdb"] == call.arg("i")), None)
    if it is None:
        return {"Response": "False", "Error": "Incorrect IMDb ID."}
    if call.arg("Season") is not None:
        s = int(call.arg("Season")) if call.arg("Season").isdigit() else 0
        eps = [(n, e) for ss, n, e in episodes(it) if ss == s]
        if not eps:
            return {"Response": "False", "Error": "Series or season not found!"}
        return {"Title": it["title"], "Season": str(s), "totalSeasons": str(len(it["seasons"])), "Response": "True",
                "Episodes": [{"Title": e["title"], "Released": e["date"], "Episode": str(n), "imdbRating": "N/A",
                              "imdbID": f"{it['ids']['imdb']}e{s}{n:02d}"} for n, e in eps]}
    out = {"Title": it["title"], "Year": str(year(it)) + ("–" if it["kind"] == "series" else ""),
           "Rated": it.get("age_rating", "N/A"), "Released": omdb_date(it["date"]), "Runtime": f"{it['runtime']} min",
           "Genre": ", ".join(it["genres"]), "Director": ", ".join(it["creators"]) if it["kind"] == "movie" else "N/A",
           "Writer": ", ".join(it.get("writers", [])) or "N/A", "Actors": ", ".join(c["name"] for c in it.get("cast", [])),
           "Plot": re.sub(r"<[^>]+>", "", it["summary"]), "Country": it["country"],
           "Poster": f"https://m.media-amazon.com/images/M/{it['key']}.jpg", "imdbRating": f"{it['rating']:.1f}",
           "imdbID": it["ids"]["imdb"], "Type": omdb_type(it), "Production": it["label"] if it["kind"] == "movie" else "N/A",
           "Response": "True"}
    if it["kind"] == "series":
        out["totalSeasons"] = str(len(it["seasons"]))
    return out


@route("m.media-amazon.com", "GET", r"/images/M/([^/]+)\.jpg")
def omdb_poster(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Wikidata

def claim(value, kind="wikibase-entityid"):
    return {"mainsnak": {"snaktype": "value", "datavalue": {"value": value, "type": kind}}, "type": "statement",
            "rank": "normal"}


def entity_ref(qid):
    return claim({"entity-type": "item", "numeric-id": int(qid[1:]), "id": qid})


def wd_class(it):
    return it.get("wikidata_class") or WIKIDATA_CLASS[it["kind"]]


def wd_entity(it, props, languages):
    q = data()["qids"]
    ids = it["ids"]
    claims = {"P31": [entity_ref(wd_class(it))],
              "P577": [claim({"time": f"+{it['date']}T00:00:00Z", "precision": 11, "calendarmodel":
                              "http://www.wikidata.org/entity/Q1985727"}, "time")],
              "P136": [entity_ref(q[g]) for g in it["genres"]]}
    people = {"movie": "P57", "series": "P170", "album": "P175", "audiobook": "P175"}[it["kind"]]
    claims[people] = [entity_ref(q[n]) for n in it["creators"]]
    claims[{"movie": "P272", "series": "P449", "album": "P264", "audiobook": "P264"}[it["kind"]]] = [entity_ref(q[it["label"]])]
    if it.get("cast"):
        claims["P161"] = [entity_ref(q[c["name"]]) for c in it["cast"]]
    if it.get("original_title"):
        claims["P1476"] = [claim({"text": it["original_title"], "language": "und"}, "monolingualtext")]
    if it.get("runtime") and it["kind"] == "movie":
        claims["P2047"] = [claim({"amount": f"+{it['runtime']}", "unit": "http://www.wikidata.org/entity/Q7727"}, "quantity")]
    if it.get("tracks") or it.get("seasons"):
        count = len(it.get("tracks") or episodes(it))
        claims["P1113"] = [claim({"amount": f"+{count}", "unit": "1"}, "quantity")]
    for prop, service in (("P345", "imdb"), ("P4947" if it["kind"] == "movie" else "P4983", "tmdb"),
                          ("P436", "musicbrainz"), ("P1954", "discogs"), ("P8600", "tvmaze"), ("P4529", "douban"),
                          ("P5732", "bangumi")):
        if service in ids:
            claims[prop] = [claim(str(ids[service]), "string")]
    claims["P18"] = [claim(f"{it['key']}.jpg", "string")]
    entity = {"type": "item", "id": ids["wikidata"]}
    if "labels" in props:
        entity["labels"] = {lang: {"language": lang, "value": it["title"]} for lang in languages[:1]}
        entity["labels"].setdefault("mul", {"language": "mul", "value": it["title"]})
    if "claims" in props:
        entity["claims"] = claims
    return entity


@route("www.wikidata.org", "GET", r"/w/api\.php")
def wikidata(call):
    action = call.arg("action")
    if action == "query" and call.arg("list") == "search":
        text = call.arg("srsearch", "")
        classes = []
        m = re.search(r"haswbstatement:(\S+)", text)
        if m:
            classes = [c.split("=", 1)[1] for c in m.group(1).split("|") if "=" in c]
            text = (text[:m.start()] + text[m.end():]).strip()
        found = [it for it in items(service="wikidata") if matches(text, it["title"], it.get("original_title") or "")
                 and (not classes or wd_class(it) in classes)]
        limit = int(call.arg("srlimit") or 10)
        return {"batchcomplete": "", "query": {"searchinfo": {"totalhits": len(found)}, "search": [
            {"ns": 0, "title": it["ids"]["wikidata"], "pageid": int(it["ids"]["wikidata"][1:]),
             "snippet": it["title"]} for it in found[:limit]]}}
    if action == "wbgetentities":
        props = call.arg("props", "info|sitelinks|aliases|labels|descriptions|claims|datatype").split("|")
        languages = call.arg("languages", "en").split("|")
        names = {v: k for k, v in data()["qids"].items()}
        entities = {}
        for qid in [i for i in call.arg("ids", "").split("|") if i]:
            it = by_id("wikidata", qid)
            if it is not None:
                entities[qid] = wd_entity(it, props, languages)
            elif qid in names:
                entities[qid] = {"type": "item", "id": qid,
                                 "labels": {"mul": {"language": "mul", "value": names[qid]}}}
            else:
                entities[qid] = {"id": qid, "missing": ""}
        return {"entities": entities, "success": 1}
    raise Refused(400, {"error": {"code": "badvalue", "info": f"Unrecognized value for parameter \"action\": {action}."}})


@route("commons.wikimedia.org", "GET", r"/wiki/Special:FilePath/([^/]+)\.jpg")
def commons_file(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Bangumi

BANGUMI_TYPE = {"album": 3, "audiobook": 3, "movie": 6, "series": 2}


def bgm_type(it):
    return it.get("bangumi_type") or BANGUMI_TYPE[it["kind"]]


def bgm_subject(it):
    sid = it["ids"]["bangumi"]
    audio = it["kind"] in ("album", "audiobook")
    infobox = [{"key": "中文名", "value": it["title"]}]
    if audio:
        infobox += [{"key": "艺术家", "value": "、".join(it["creators"])}, {"key": "厂牌", "value": it["label"]}]
    else:
        infobox += [{"key": "导演", "value": "、".join(it["creators"])},
                    {"key": "电视台" if it["kind"] == "series" else "出品", "value": it["label"]},
                    {"key": "主演", "value": [{"v": c["name"]} for c in it.get("cast", [])]}]
    images = {size: f"https://lain.bgm.tv/pic/cover/{size[0]}/{it['key']}.jpg" for size in ("large", "common", "medium", "small", "grid")}
    eps = len(it.get("tracks") or episodes(it)) or 1
    return {"id": sid, "type": bgm_type(it), "name": it.get("original_title") or it["title"], "name_cn": it["title"],
            "summary": re.sub(r"<[^>]+>", "", it["summary"]), "nsfw": False, "locked": False, "date": it["date"],
            "platform": it.get("platform", "TV"), "images": images, "infobox": infobox, "volumes": 0, "eps": eps,
            "total_episodes": eps, "rating": {"rank": 0, "total": 100, "count": {}, "score": it["rating"]},
            "tags": [{"name": g, "count": 10} for g in it["genres"]]}


@route("api.bgm.tv", "POST", r"/v0/search/subjects")
def bgm_search(call):
    if not call.headers.get("User-Agent"):
        raise Refused(403, {"title": "Forbidden", "description": "A User-Agent is needed."})
    body = call.json()
    types = ((body.get("filter") or {}).get("type")) or []
    found = [it for it in items(service="bangumi") if hit(it, body.get("keyword", "")) and (not types or bgm_type(it) in types)]
    limit = max(1, min(50, int(call.arg("limit") or 10)))
    return {"data": [bgm_subject(it) for it in found[:limit]], "total": len(found), "limit": limit, "offset": 0}


@route("api.bgm.tv", "GET", r"/v0/subjects/(\d+)")
def bgm_lookup(call, sid):
    it = by_id("bangumi", sid)
    if it is None:
        raise Refused(404, {"title": "Not Found", "description": "resource can't be found in the database or has been removed"})
    return bgm_subject(it)


@route("api.bgm.tv", "GET", r"/v0/episodes")
def bgm_episodes(call):
    it = by_id("bangumi", call.arg("subject_id", ""))
    if it is None:
        raise Refused(404, {"title": "Not Found", "description": "subject not found"})
    wanted = call.arg("type")
    if wanted not in (None, "0"):
        return {"data": [], "total": 0, "limit": 100, "offset": 0}
    eps = [{"id": it["ids"]["bangumi"] * 100 + i, "type": 0, "name": e["title"], "name_cn": e.get("title_cn", ""),
            "sort": i, "ep": i, "airdate": e["date"], "comment": 0, "duration": f"00:{e['runtime']:02d}:00",
            "desc": e["summary"], "disc": 0, "duration_seconds": e["runtime"] * 60}
           for i, (s, n, e) in enumerate(episodes(it), 1)]
    limit = int(call.arg("limit") or 100)
    return {"data": eps[:limit], "total": len(eps), "limit": limit, "offset": 0}


@route("lain.bgm.tv", "GET", r"/pic/cover/[a-z]/([^/]+)\.jpg")
def bgm_image(call, key):
    colour = cover_of(key)
    if colour is None:
        raise Refused(404, "", "text/plain")
    return image_answer(colour)


# ---------------------------------------------------------------- Douban (mobile API)

def douban_kind(it):
    return {"movie": "movie", "series": "tv", "album": "music", "audiobook": "music"}[it["kind"]]


def douban_poster(it):
    return f"https://img9.doubanio.com/view/photo/l/public/p{it['ids']['douban']}.jpg"


@route("m.douban.com", "GET", r"/rexxar/api/v2/search/(movie|music)")
def douban_search(call, what):
    if not (call.headers.get("Referer") or "").startswith("https://m.douban.com/"):
        raise Refused(400, {"msg": "invalid_request_1287", "code": 1287, "request": call.path})
    kinds = ("album",) if what == "music" else ("movie", "series")
    found = [it for it in items(kinds, "douban") if hit(it, call.arg("q", ""))]
    count = int(call.arg("count") or 20)
    out = []
    for it in found[:count]:
        if it["kind"] == "album":
            subtitle = f"{it['creators'][0]} / {it['date']} / {it['label']}"
        else:
            subtitle = " / ".join([str(year(it)), it["country"], " ".join(it["genres"]), " ".join(it["creators"]),
                                   " ".join(c["name"] for c in it.get("cast", []))])
        out.append({"layout": "subject", "target_type": douban_kind(it), "target_id": it["ids"]["douban"],
                    "target": {"id": it["ids"]["douban"], "title": it["title"], "card_subtitle": subtitle,
                               "year": str(year(it)), "cover_url": douban_poster(it),
                               "rating": {"value": it["rating"], "max": 10, "count": 100}}})
    return {"count": len(out), "start": 0, "total": len(found), "items": out}


@route("m.douban.com", "GET", r"/rexxar/api/v2/(movie|tv|music)/(\d+)")
def douban_subject(call, what, sid):
    it = by_id("douban", sid)
    if it is None or douban_kind(it) != what:
        raise Refused(404, {"msg": "subject_not_found", "code": 404, "request": call.path})
    out = {"id": sid, "title": it["title"], "original_title": it.get("original_title") or it["title"], "year": str(year(it)),
           "pubdate": [f"{it['date']}({it['country']})"], "genres": it["genres"], "intro": re.sub(r"<[^>]+>", "", it["summary"]),
           "pic": {"large": douban_poster(it), "normal": douban_poster(it).replace("/l/", "/m/")},
           "rating": {"value": it["rating"], "max": 10, "count": 100},
           "sharing_url": f"https://{'music' if what == 'music' else 'movie'}.douban.com/subject/{sid}/"}
    if what == "music":
        out.update(singer=[{"name": n} for n in it["creators"]], publisher=[it["label"]],
                   songs=[{"title": t["title"], "artist_names": it["creators"][:1], "track_number": n,
                           "duration": t["seconds"] * 1000} for n, t in enumerate(it["tracks"], 1)])
    else:
        out.update(directors=[{"name": n} for n in it["creators"]], actors=[{"name": c["name"]} for c in it.get("cast", [])],
                   durations=[f"{it['runtime']}分钟"], episodes_count=len(episodes(it)) if what == "tv" else 0)
    return out
