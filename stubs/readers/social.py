# A stand-in for the readers' service, for running and testing this program here.
# Friends, blocks, reports, direct messages and their files, who has a book, home shelves,
# ratings, reviews and the top lists.
import os

from core import (OPTIONS, RULES, S, add_message, are_friends, blocked_between, drop_blob, find_email,
                  get_blob, iso, log, message_view, need, next_id, notify, now, person, put_blob, reader,
                  reactions_view, route, user, user_or_404)

PAGE = 50
# What each kind of file message may carry: the largest file in bytes and sends in 24 hours.
SENDS = {"book": (50 * 1024 * 1024, 10), "file": (50 * 1024 * 1024, 10), "photo": (10 * 1024 * 1024, 30)}
FILE_DAYS = 7


# ------------------------------------------------------------------ friends

def request_view(r, viewer):
    return {"id": r["id"], "from": person(r["from"], viewer), "to": person(r["to"], viewer), "at": r["at"],
            "origin": r.get("origin"), "message": r.get("message"), "book": r.get("book")}


def drop_requests(a, b):
    for rid in [k for k, r in S["requests"].items() if {r["from"], r["to"]} == {a, b}]:
        del S["requests"][rid]


def befriend(a, b):
    for x, y in ((a, b), (b, a)):
        if y not in user(x)["friends"]:
            user(x)["friends"].append(y)
    drop_requests(a, b)


def unfriend(a, b):
    for x, y in ((a, b), (b, a)):
        u = user(x)
        if u is not None:
            for key in ("friends", "starred"):
                if y in u[key]:
                    u[key].remove(y)


@route("GET", r"v1/friends")
def friends(call):
    me = call.user
    uid = me["id"]
    return {"friends": [person(f, uid) for f in me["friends"] if user(f) is not None],
            "incoming": [request_view(r, uid) for r in S["requests"].values() if r["to"] == uid],
            "outgoing": [request_view(r, uid) for r in S["requests"].values() if r["from"] == uid]}


@route("POST", r"v1/friends/requests")
def ask_friend(call):
    uid = call.user["id"]
    message = (call.arg("message") or "").strip()
    need(len(message.split()) <= RULES["requestWords"], 400, "too_long",
         f"A request says it in {RULES['requestWords']} words at most.")
    if call.arg("email") is not None:
        other = find_email(call.arg("email"))
        # By address, the answer never tells whether the address has an account.
        if other is None or other["id"] == uid or not other["verified"] or blocked_between(uid, other["id"]):
            return {"status": "requested"}
    else:
        other = user_or_404(call.arg("user"))
        need(other["id"] != uid, 400, "self", "That is you.")
        need(not blocked_between(uid, other["id"]), 403, "blocked", "You can't ask this reader.")
    oid = other["id"]
    if are_friends(uid, oid):
        return {"status": "friends"}
    if any(r["from"] == oid and r["to"] == uid for r in S["requests"].values()):
        # They asked first: asking back is accepting.
        befriend(uid, oid)
        notify(oid, "friendAccepted", "friendAccepted", f"{call.user['name']} is your friend now", "", friend=uid)
        return {"status": "friends"}
    mine = next((r for r in S["requests"].values() if r["from"] == uid and r["to"] == oid), None)
    if mine is None:
        mine = {"id": next_id("request"), "from": uid, "to": oid, "at": iso(now())}
        S["requests"][str(mine["id"])] = mine
    via = call.arg("via")
    mine.update({"message": message or None, "book": call.arg("book"),
                 "origin": via if via in ("has", "club") else None})
    notify(oid, "friendRequest", "friendRequests", f"{call.user['name']} asks to be your friend", message,
           friend=uid, request=mine["id"])
    return {"status": "requested"}


def request_or_404(rid):
    r = S["requests"].get(str(rid))
    need(r is not None, 404, "no_request", "This request is no longer there.")
    return r


@route("POST", r"v1/friends/requests/(\d+)/accept")
def accept_friend(call, rid):
    r = request_or_404(rid)
    need(r["to"] == call.user["id"], 404, "no_request", "This request is no longer there.")
    befriend(r["from"], r["to"])
    notify(r["from"], "friendAccepted", "friendAccepted", f"{call.user['name']} is your friend now", "",
           friend=r["to"])
    return {}


@route("POST", r"v1/friends/requests/(\d+)/decline")
def decline_friend(call, rid):
    r = request_or_404(rid)
    need(r["to"] == call.user["id"], 404, "no_request", "This request is no longer there.")
    del S["requests"][str(rid)]
    return {}


@route("DELETE", r"v1/friends/requests/(\d+)")
def cancel_friend(call, rid):
    r = request_or_404(rid)
    need(r["from"] == call.user["id"], 404, "no_request", "This request is no longer there.")
    del S["requests"][str(rid)]
    return {}


@route("DELETE", r"v1/friends/(\d+)")
def remove_friend(call, fid):
    unfriend(call.user["id"], fid)
    return {}


@route("(PUT|DELETE)", r"v1/friends/(\d+)/star")
def star_friend(call, fid):
    starred = call.user["starred"]
    need(are_friends(call.user["id"], fid), 404, "not_friends", "This reader is not your friend.")
    if call.method == "PUT" and fid not in starred:
        starred.append(fid)
    if call.method == "DELETE" and fid in starred:
        starred.remove(fid)
    return {}


@route("GET", r"v1/blocks")
def blocks(call):
    return {"blocked": [person(b, call.user["id"]) for b in call.user["blocked"] if user(b) is not None]}


@route("(PUT|DELETE)", r"v1/blocks/(\d+)")
def block(call, bid):
    uid = call.user["id"]
    user_or_404(bid)
    need(bid != uid, 400, "self", "That is you.")
    blocked = call.user["blocked"]
    if call.method == "PUT" and bid not in blocked:
        blocked.append(bid)
        unfriend(uid, bid)
        drop_requests(uid, bid)
    if call.method == "DELETE" and bid in blocked:
        blocked.remove(bid)
    return {}


@route("POST", r"v1/reports")
def report(call):
    need(call.arg("message") is not None or call.arg("user") is not None, 400, "bad_report",
         "Say what you report.")
    S["reports"].append({"by": call.user["id"], "reason": call.arg("reason"), "message": call.arg("message"),
                         "user": call.arg("user"), "details": call.arg("details"), "at": iso(now())})
    log(f"report from {call.user['email']}: {call.arg('reason')} message={call.arg('message')} user={call.arg('user')}")
    return {}


# ------------------------------------------------------------------ messages

def direct_between(a, b):
    return sorted((m for m in S["messages"].values() if m.get("club") is None
                   and {m["from"], m["to"]} == {a, b}), key=lambda m: m["id"])


def message_page(call, messages, read_key):
    """A page of [messages] (all of a conversation, by id) as GET <target> answers it."""
    viewer = call.user["id"]
    shown = [m for m in messages if not m.get("deleted")]
    after, before = call.q_int("after"), call.q_int("before")
    if before is not None:
        return {"messages": [message_view(m, viewer) for m in [m for m in shown if m["id"] < before][-PAGE:]]}
    chunk = [m for m in shown if m["id"] > after] if after is not None else shown[-PAGE:]
    window = shown[-PAGE:]
    if shown:
        # Fetching a conversation is reading it.
        call.user["readUpTo"][read_key] = max(call.user["readUpTo"].get(read_key, 0), shown[-1]["id"])
    return {
        "messages": [message_view(m, viewer) for m in chunk],
        "hidden": [m["id"] for m in shown if m.get("hidden")],
        "recalled": [m["id"] for m in shown if m.get("recalled")],
        "deleted": [m["id"] for m in messages if m.get("deleted")],
        "reactions": {str(m["id"]): reactions_view(m.get("reactions", {}), viewer) for m in window
                      if not (m.get("hidden") or m.get("recalled"))},
        "reactionsFrom": window[0]["id"] if window else (after or 0) + 1,
    }


def sends(uid, kind):
    largest, count = SENDS[kind]
    recent = [m["at"] for m in S["messages"].values()
              if m["from"] == uid and m.get("sendKind") == kind and m["at"] > now() - 86400]
    left = max(0, count - len(recent))
    return {"largest": largest, "count": count, "hours": 24, "left": left, "days": FILE_DAYS,
            "nextAt": iso(min(recent) + 86400) if recent and left == 0 else None}


def post_message(call, to=None, club=None):
    """Writes the message the body of [call] carries, to a friend or into a club."""
    text = str(call.arg("text") or "")
    attachment = call.arg("attachment")
    need(text.strip() or attachment, 400, "empty", "Write something first.")
    refs = [r for r in call.arg("refs") or [] if isinstance(r, dict)]
    files = attachment.get("files") if isinstance(attachment, dict) else None
    kind = call.arg("kind")
    send_kind = None
    if files:
        send_kind = kind if kind in SENDS else "file"
        limit = sends(call.user["id"], send_kind)
        need(limit["left"] > 0, 429, "too_many_sends", "You have sent as many of these as you can today.")
        need(all(isinstance(f, dict) and 0 <= f.get("size", -1) <= limit["largest"] for f in files), 413,
             "too_large", "This file is too large to send.")
    m = add_message(call.user["id"], text, to=to, club=club, kind=kind, attachment=attachment, refs=refs or None)
    if files:
        m.update({"sendKind": send_kind, "filesExpire": now() + FILE_DAYS * 86400,
                  "files": [{"part": i, "name": f.get("name", ""), "size": f["size"], "onServer": False}
                            for i, f in enumerate(files)]})
    return m


def can_write(uid, fid):
    user_or_404(fid)
    need(not blocked_between(uid, fid), 403, "blocked", "You can't write to this reader.")
    need(are_friends(uid, fid), 403, "not_friends", "You can write only to your friends.")


@route("GET", r"v1/messages/(\d+)")
def get_direct(call, fid):
    user_or_404(fid)
    return message_page(call, direct_between(call.user["id"], fid), f"friend-{fid}")


@route("POST", r"v1/messages/(\d+)")
def send_direct(call, fid):
    can_write(call.user["id"], fid)
    return message_view(post_message(call, to=fid), call.user["id"])


@route("GET", r"v1/direct")
def direct_since(call):
    uid = call.user["id"]
    after = call.q_int("after", 0)
    found = sorted((m for m in S["messages"].values() if m.get("club") is None and uid in (m["from"], m["to"])
                    and m["id"] > after and not m.get("deleted")), key=lambda m: m["id"])
    return {"messages": [message_view(m, uid) for m in found[:500]]}


@route("GET", r"v1/conversations")
def conversations(call):
    me = call.user
    uid = me["id"]
    others = set(me["friends"]) | {m["to"] if m["from"] == uid else m["from"] for m in S["messages"].values()
                                   if m.get("club") is None and uid in (m["from"], m["to"])}
    out = []
    for other in others:
        if user(other) is None:
            continue
        msgs = [m for m in direct_between(uid, other) if not m.get("deleted")]
        seen = me["readUpTo"].get(f"friend-{other}", 0)
        # The last message with words in it (a loan's or a file's message may have none), from either side.
        written = [m for m in msgs if m["text"]]
        out.append({"friend": person(other, uid),
                    "last": message_view(msgs[-1], uid) if msgs else None,
                    "written": message_view(written[-1], uid) if written else None,
                    "unread": sum(1 for m in msgs if m["from"] == other and m["id"] > seen)})
    out.sort(key=lambda c: -(c["last"]["id"] if c["last"] else 0))
    return {"conversations": out}


def visible_message(call, mid):
    """The message [mid] when the caller is one of its conversation."""
    m = S["messages"].get(str(mid))
    uid = call.user["id"]
    ok = m is not None and not m.get("deleted") and (
        uid in (m["from"], m["to"]) if m.get("club") is None
        else str(uid) in S["clubs"].get(str(m["club"]), {}).get("members", {}))
    need(ok, 404, "no_message", "This message is no longer there.")
    return m


@route("POST", r"v1/messages/(\d+)/recall")
def recall(call, mid):
    m = visible_message(call, mid)
    need(m["from"] == call.user["id"], 403, "not_yours", "Only its writer can recall a message.")
    need(now() - m["at"] < RULES["recallSeconds"], 403, "too_late", "It is too late to recall this message.")
    m["recalled"] = True
    for f in m.get("files") or []:
        drop_blob("message", f"{mid}/{f['part']}")
    return {}


@route("POST", r"v1/messages/(\d+)/react")
def react(call, mid):
    m = visible_message(call, mid)
    emoji = call.arg("emoji")
    need(isinstance(emoji, str) and emoji, 400, "no_emoji", "Choose an emoji.")
    who = m.setdefault("reactions", {}).setdefault(emoji, [])
    uid = call.user["id"]
    if call.arg("on") is True and uid not in who:
        who.append(uid)
    if call.arg("on") is not True and uid in who:
        who.remove(uid)
    return {"reactions": reactions_view(m["reactions"], uid)}


@route("GET", r"v1/chat-limits")
def chat_limits(call):
    uid = call.user["id"]
    return {"book": sends(uid, "book"), "file": sends(uid, "file"), "photo": sends(uid, "photo"),
            "hasRoom": True, "adds": {"limited": False}}


@route("PUT", r"v1/messages/file/(\d+)", raw=True)
def put_message_file(call, mid):
    m = visible_message(call, mid)
    need(m["from"] == call.user["id"], 403, "not_yours", "Only its writer sends a message's files.")
    part = call.q_int("part", 0)
    files = m.get("files") or []
    need(0 <= part < len(files), 400, "bad_part", "The message has no such file.")
    need(len(call.raw) == files[part]["size"], 400, "bad_size", "The file is not the size the message announced.")
    put_blob("message", f"{mid}/{part}", call.raw)
    files[part]["onServer"] = True
    return message_view(m, call.user["id"])


@route("GET", r"v1/messages/file/(\d+)")
def get_message_file(call, mid):
    m = visible_message(call, mid)
    part = call.q_int("part", 0)
    need(not m.get("recalled") and not m.get("hidden"), 404, "no_file", "This file is no longer there.")
    need(m.get("filesExpire") is None or now() < m["filesExpire"], 410, "files_expired", "This file has run out.")
    data = get_blob("message", f"{mid}/{part}")
    need(data is not None, 404, "no_file", "This file is not on the server (yet).")
    return data


# ------------------------------------------------------------------ books: who has, friends' pages, home

def sees(viewer, owner, entry):
    """Whether [viewer] may see [owner]'s list [entry] anywhere."""
    if owner == viewer or blocked_between(viewer, owner):
        return False
    return not entry["hideFriends"] if are_friends(viewer, owner) else not entry["hideNearby"]


@route("POST", r"v1/who-has")
def who_has(call):
    uid = call.user["id"]
    who = {}
    for work in (call.arg("works") or [])[:200]:
        found = [reader(f, uid, e["key"], e.get("readAt")) for f in call.user["friends"] if user(f) is not None
                 for e in user(f)["reading"] if e["key"] == work and not e["hideFriends"]]
        if found:
            who[work] = found
    return {"who": who}


def review_view(r, viewer):
    return {"work": r["work"], "title": r["title"], "authors": r["authors"], "rating": r.get("rating"),
            "text": r["text"], "at": r["at"], "friend": person(r["by"], viewer)}


def visible_reviews(viewer, work=None):
    out = []
    for w, by in S["reviews"].items():
        if work is not None and w != work:
            continue
        for author, r in by.items():
            a = int(author)
            if a == viewer or user(a) is None or blocked_between(viewer, a):
                continue
            if (r["hideFriends"] if are_friends(viewer, a) else r["hideNearby"]):
                continue
            out.append(review_view(r, viewer))
    return sorted(out, key=lambda r: r["at"] or "", reverse=True)


@route("GET", r"v1/friends/(\d+)/reading")
def friend_reading(call, fid):
    f = user_or_404(fid)
    need(are_friends(call.user["id"], fid), 403, "not_friends", "This reader is not your friend.")
    from accounts import book_view
    mine = [review_view(r[str(fid)], call.user["id"]) for r in S["reviews"].values()
            if str(fid) in r and not r[str(fid)]["hideFriends"]]
    return {"books": [book_view(b) for b in f["reading"] if not b["hideFriends"]],
            "wants": [book_view(b) for b in f["wants"] if not b["hideFriends"]],
            "reviews": mine, "friend": person(fid, call.user["id"])}


SHELVES = {"friends": ("reading", "friends"), "friendsWant": ("wants", "friends"),
           "nearby": ("reading", "nearby"), "nearbyWant": ("wants", "nearby"),
           "countryRead": ("reading", "country"), "countryWant": ("wants", "country"),
           "allRead": ("reading", "all"), "allWant": ("wants", "all")}


def in_group(me, other, group):
    if group == "friends":
        return other["id"] in me["friends"]
    if group == "nearby":
        place = me.get("chosenRegion") or me.get("region")
        return (me.get("shareNearby") and other.get("shareNearby") and place is not None
                and place == (other.get("chosenRegion") or other.get("region"))
                and country(me) == country(other))
    if group == "country":
        return country(me) is not None and country(me) == country(other)
    return True


def country(u):
    return u.get("chosenCountry") or u.get("country")


def shelf(me, name, limit):
    viewer = me["id"]
    if name == "reviewed":
        books = {}
        for r in visible_reviews(viewer):
            b = books.setdefault(r["work"], {"key": r["work"], "title": r["title"], "authors": r["authors"],
                                             "work": r["work"], "reviews": []})
            b["reviews"].append(r)
        return [with_rating(b) for b in list(books.values())[:limit]]
    field, group = SHELVES[name]
    books = {}
    for other in S["users"].values():
        if other["id"] == viewer or not in_group(me, other, group):
            continue
        for e in other[field]:
            if not sees(viewer, other["id"], e):
                continue
            b = books.setdefault(e["key"], {"key": e["key"], "title": e["title"], "authors": e["authors"],
                                            "cover": e.get("cover"), "work": e["key"], "readers": []})
            b["readers"].append(reader(other["id"], viewer, e["key"], e.get("readAt")))
            b["readAt"] = max(b.get("readAt") or "", e.get("readAt") or "") or None
    ranked = sorted(books.values(), key=lambda b: (len(b["readers"]), b.get("readAt") or ""), reverse=True)
    for b in ranked:
        b["count"] = len(b["readers"])
    return [with_rating(b) for b in ranked[:limit]]


def with_rating(b):
    stars = list(S["ratings"].get(b["key"], {}).values())
    if stars:
        b["rating"] = round(sum(stars) / len(stars), 2)
    return b


@route("GET", r"v1/home")
def home(call):
    me = call.user
    d = {name: shelf(me, name, 20) for name in list(SHELVES) + ["reviewed"]}
    d.update({"country": country(me), "place": me.get("chosenRegion") or me.get("region"),
              "hasFriends": bool(me["friends"])})
    return d


@route("GET", r"v1/home/(\w+)")
def home_shelf(call, name):
    need(name in SHELVES or name == "reviewed", 404, "no_shelf", "There is no such shelf.")
    return {"books": shelf(call.user, name, max(1, min(call.q_int("limit", 20), RULES["fullList"])))}


# ------------------------------------------------------------------ ratings and reviews

def rating_view(work, uid):
    by = S["ratings"].get(work, {})
    stars = list(by.values())
    return {"average": round(sum(stars) / len(stars), 2) if stars else None, "count": len(stars),
            "mine": by.get(str(uid))}


@route("POST", r"v1/ratings")
def rate(call):
    work = call.arg("work")
    need(isinstance(work, str) and work, 400, "no_work", "Say which book.")
    stars = call.arg("stars")
    by = S["ratings"].setdefault(work, {})
    if stars is None:
        by.pop(str(call.user["id"]), None)
    else:
        need(isinstance(stars, (int, float)) and 0.5 <= stars <= 5, 400, "bad_stars", "Rate from ½ to 5 stars.")
        by[str(call.user["id"])] = float(stars)
    return {"ratings": {work: rating_view(work, call.user["id"])}}


@route("POST", r"v1/ratings/query")
def ratings(call):
    uid = call.user["id"]
    works = [w for w in (call.arg("works") or [])[:400] if isinstance(w, str)]
    return {"ratings": {w: rating_view(w, uid) for w in works if S["ratings"].get(w)}}


@route("PUT", r"v1/reviews")
def put_review(call):
    work = call.arg("work")
    need(isinstance(work, str) and work, 400, "no_work", "Say which book.")
    rating = call.arg("rating")
    need(rating is None or (isinstance(rating, int) and 1 <= rating <= 10), 400, "bad_rating", "The rating is out of range.")
    by = S["reviews"].setdefault(work, {})
    text = str(call.arg("text") or "").strip()
    if not text and rating is None:
        by.pop(str(call.user["id"]), None)
        return {}
    by[str(call.user["id"])] = {"work": work, "title": call.arg("title", ""), "authors": call.arg("authors") or [],
                                "rating": rating, "text": text, "hideFriends": bool(call.arg("hideFriends")),
                                "hideNearby": bool(call.arg("hideNearby")), "at": iso(now()), "by": call.user["id"]}
    return {}


@route("GET", r"v1/reviews")
def get_reviews(call):
    return {"reviews": visible_reviews(call.user["id"], call.q("work") or "")}


# ------------------------------------------------------------------ top lists

@route("GET", r"v1/lists/(\w+)")
def top_list(call, name):
    """Relays a list document kept in <data>/lists/<name>.json; the stand-in fetches none itself."""
    folder = OPTIONS["data"]
    path = os.path.join(folder, "lists", name + ".json") if folder else None
    need(path is not None and os.path.exists(path), 404, "no_list", "This list is not kept here.")
    with open(path, "rb") as f:
        return f.read()
