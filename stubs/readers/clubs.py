# A stand-in for the readers' service, for running and testing this program here.
# Clubs: asking for one, joining, members and admins, club messages and polls, the superuser's
# club calls (superusers are named with --superuser), and reading a book together.
from core import (OPTIONS, S, add_message, blocked_between, find_email, iso, message_view, need, next_id,
                  notify, now, person, reactions_view, route, user, user_or_404)
from social import message_page, post_message


def club_or_404(cid, pending=False):
    c = S["clubs"].get(str(cid))
    need(c is not None and (pending or c["status"] is None), 404, "no_club", "There is no such club.")
    return c


def member(c, uid):
    return c["members"].get(str(uid))


def role(c, uid):
    m = member(c, uid)
    return m["role"] if m else None


def muted(m):
    return bool(m and m.get("muted") and (m.get("mutedUntil") is None or m["mutedUntil"] > now()))


def must_member(c, uid):
    need(member(c, uid) is not None, 403, "not_member", "Join the club first.")


def must_manage(c, uid):
    need(role(c, uid) in ("owner", "admin"), 403, "not_admin", "Only the club's admins can do this.")


def must_superuser(call):
    need(call.user["email"].lower() in OPTIONS["superusers"], 403, "not_superuser", "Only a superuser can do this.")


def club_messages(c):
    return sorted((m for m in S["messages"].values() if m.get("club") == c["id"]), key=lambda m: m["id"])


def member_view(c, uid, viewer):
    m = member(c, uid)
    return {"person": person(uid, viewer), "role": m["role"], "muted": muted(m), "mutedUntil": iso(m.get("mutedUntil")) if muted(m) else None}


def club_view(c, viewer, detail=False):
    mine = member(c, viewer)
    shown = [m for m in club_messages(c) if not m.get("deleted")]
    owner = next((int(u) for u, m in c["members"].items() if m["role"] == "owner"), None)
    d = {"id": c["id"], "name": c["name"], "about": c["about"], "open": c["open"], "members": len(c["members"]),
         "role": mine["role"] if mine else None, "joined": mine is not None, "standing": c["standing"],
         "status": c["status"], "readOnly": mine is None or muted(mine), "muted": muted(mine),
         "mutedUntil": iso(mine.get("mutedUntil")) if muted(mine) else None, "rules": c.get("rules", ""),
         "visiting": mine is None, "ownerName": user(owner)["name"] if owner and user(owner) else None,
         "messages": len(shown)}
    if mine and shown:
        seen = user(viewer)["readUpTo"].get(f"club-{c['id']}", 0)
        d["last"] = message_view(shown[-1], viewer)
        d["unread"] = sum(1 for m in shown if m["id"] > seen and m["from"] != viewer)
    inviter = c["invites"].get(str(viewer))
    if inviter is not None:
        d["invitedBy"] = person(inviter, viewer)
    if detail:
        d["members"] = [member_view(c, int(u), viewer) for u in c["members"] if user(int(u)) is not None]
        if role(c, viewer) in ("owner", "admin"):
            d["adminRequests"] = [{"person": person(int(u), viewer), "message": r["message"], "at": r["at"]}
                                  for u, r in c["adminRequests"].items()]
    return d


def new_club(name, about, is_open, standing, status, by):
    c = {"id": next_id("club"), "name": name, "about": about, "open": is_open, "standing": standing,
         "status": status, "rules": "", "at": iso(now()), "requestedBy": by, "members": {}, "invites": {},
         "adminRequests": {}, "reading": None}
    S["clubs"][str(c["id"])] = c
    return c


def add_member(c, uid, role_name="member"):
    c["members"][str(uid)] = {"role": role_name, "since": now()}
    c["invites"].pop(str(uid), None)


def name_free(name):
    return all(c["name"].casefold() != name.strip().casefold() for c in S["clubs"].values() if c["status"] != "declined")


# ------------------------------------------------------------------ clubs of a reader

@route("GET", r"v1/clubs")
def my_clubs(call):
    uid = call.user["id"]
    return {"clubs": [club_view(c, uid) for c in S["clubs"].values() if c["status"] is None and member(c, uid)],
            "rules": None}


@route("GET", r"v1/clubs/discover")
def discover(call):
    uid = call.user["id"]
    q = (call.q("q") or "").casefold()
    return {"clubs": [club_view(c, uid) for c in S["clubs"].values()
                      if c["status"] is None and c["standing"] and not member(c, uid)
                      and (q in c["name"].casefold() or q in c["about"].casefold())]}


@route("GET", r"v1/clubs/invites")
def invites(call):
    uid = call.user["id"]
    return {"invites": [club_view(c, uid) for c in S["clubs"].values()
                        if c["status"] is None and str(uid) in c["invites"] and not member(c, uid)]}


def request_view(c):
    return {"id": c["id"], "name": c["name"], "about": c["about"], "open": c["open"], "status": c["status"],
            "at": c["at"]}


@route("GET", r"v1/clubs/requests")
def club_requests(call):
    return {"requests": [request_view(c) for c in S["clubs"].values()
                         if c["requestedBy"] == call.user["id"] and c["status"] in ("pending", "declined")]}


@route("DELETE", r"v1/clubs/requests/(\d+)")
def cancel_club_request(call, cid):
    c = S["clubs"].get(str(cid))
    need(c is not None and c["requestedBy"] == call.user["id"] and c["status"] in ("pending", "declined"), 404,
         "no_request", "This request is no longer there.")
    del S["clubs"][str(cid)]
    return {}


@route("GET", r"v1/clubs/name")
def club_name(call):
    return {"available": bool((call.q("name") or "").strip()) and name_free(call.q("name"))}


@route("POST", r"v1/clubs")
def ask_club(call):
    """Asks for a club; a superuser answers through v1/admin/clubs/<id>/answer."""
    name = (call.arg("name") or "").strip()
    need(name, 400, "no_name", "Name the club.")
    need(name_free(name), 409, "name_taken", "A club already has this name.")
    is_open = call.arg("open") is not False
    c = new_club(name, call.arg("about") or "", is_open, is_open, "pending", call.user["id"])
    return request_view(c)


@route("GET", r"v1/clubs/(\d+)")
def get_club(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    need(member(c, uid) or c["open"] or str(uid) in c["invites"], 403, "invite_only", "This club is by invitation.")
    return club_view(c, uid, detail=True)


@route("PATCH", r"v1/clubs/(\d+)")
def patch_club(call, cid):
    c = club_or_404(cid)
    must_manage(c, call.user["id"])
    if isinstance(call.arg("about"), str):
        c["about"] = call.arg("about")
    if isinstance(call.arg("open"), bool):
        c["open"] = call.arg("open")
    if isinstance(call.arg("standing"), bool):
        c["standing"] = call.arg("standing")
    return club_view(c, call.user["id"], detail=True)


@route("POST", r"v1/clubs/(\d+)/join")
def join(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    if not member(c, uid):
        need(c["open"] or str(uid) in c["invites"], 403, "invite_only", "This club is by invitation.")
        add_member(c, uid)
    return club_view(c, uid, detail=True)


@route("POST", r"v1/clubs/(\d+)/leave")
def leave(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    mine = c["members"].pop(str(uid), None)
    c["adminRequests"].pop(str(uid), None)
    if mine and mine["role"] == "owner" and c["members"]:
        # The club passes to its longest-standing admin, else to its longest-standing member.
        heir = min(c["members"].items(), key=lambda kv: (kv[1]["role"] != "admin", kv[1]["since"]))[0]
        c["members"][heir]["role"] = "owner"
    return {}


@route("POST", r"v1/clubs/(\d+)/decline")
def decline_invite(call, cid):
    c = club_or_404(cid)
    c["invites"].pop(str(call.user["id"]), None)
    return {}


@route("POST", r"v1/clubs/(\d+)/invite")
def invite(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_manage(c, uid)
    other = user_or_404(call.arg("user"))
    need(not blocked_between(uid, other["id"]), 403, "blocked", "You can't invite this reader.")
    if not member(c, other["id"]):
        c["invites"][str(other["id"])] = uid
    return {}


def managed_member(call, c, uid):
    """The member [uid] whom the caller may act on: owners on anyone else, admins on members."""
    must_manage(c, call.user["id"])
    target = member(c, uid)
    need(target is not None, 404, "not_member", "This reader is not in the club.")
    need(uid != call.user["id"] and target["role"] != "owner"
         and (role(c, call.user["id"]) == "owner" or target["role"] == "member"), 403, "not_allowed",
         "You can't do this to this member.")
    return target


@route("POST", r"v1/clubs/(\d+)/remove/(\d+)")
def remove_member(call, cid, uid):
    c = club_or_404(cid)
    managed_member(call, c, uid)
    del c["members"][str(uid)]
    return {}


@route("POST", r"v1/clubs/(\d+)/mute/(\d+)")
def mute(call, cid, uid):
    c = club_or_404(cid)
    target = managed_member(call, c, uid)
    hours = call.arg("hours")
    target["muted"] = hours != 0
    target["mutedUntil"] = now() + hours * 3600 if isinstance(hours, int) and hours > 0 else None
    return {}


@route("POST", r"v1/clubs/(\d+)/admins/(\d+)")
def answer_admin(call, cid, uid):
    c = club_or_404(cid)
    need(role(c, call.user["id"]) == "owner", 403, "not_owner", "Only the club's owner can do this.")
    target = member(c, uid)
    need(target is not None, 404, "not_member", "This reader is not in the club.")
    c["adminRequests"].pop(str(uid), None)
    if call.arg("approve") is True and target["role"] == "member":
        target["role"] = "admin"
    return {}


@route("DELETE", r"v1/clubs/(\d+)/admins/(\d+)")
def remove_admin(call, cid, uid):
    c = club_or_404(cid)
    need(role(c, call.user["id"]) == "owner", 403, "not_owner", "Only the club's owner can do this.")
    if role(c, uid) == "admin":
        c["members"][str(uid)]["role"] = "member"
    return {}


@route("POST", r"v1/clubs/(\d+)/admin-request")
def ask_admin(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    need(role(c, uid) == "member", 403, "not_member", "Only the club's members can ask for this.")
    c["adminRequests"][str(uid)] = {"message": call.arg("message") or "", "at": iso(now())}
    return {}


# ------------------------------------------------------------------ club messages and polls

@route("GET", r"v1/clubs/(\d+)/messages")
def get_club_messages(call, cid):
    c = club_or_404(cid)
    need(member(c, call.user["id"]) or c["open"], 403, "not_member", "Join the club first.")
    return message_page(call, club_messages(c), f"club-{cid}")


def can_post(c, uid):
    must_member(c, uid)
    need(not muted(member(c, uid)), 403, "muted", "You are muted in this club.")


def mention(call, c, m):
    """Notices for the members a message names, or for all of them when an admin writes to all."""
    uid = call.user["id"]
    everyone = call.arg("mentionsAll") is True and role(c, uid) in ("owner", "admin")
    named = {i for i in call.arg("mentions") or [] if isinstance(i, int)}
    for other in c["members"]:
        o = int(other)
        if o == uid:
            continue
        if o in named:
            notify(o, "clubMention", "clubMentions", f"{call.user['name']} in {c['name']}", m["text"][:200],
                   club=c["id"], message=m["id"])
        elif everyone:
            notify(o, "clubMention", "clubAll", f"{call.user['name']} in {c['name']}", m["text"][:200],
                   club=c["id"], message=m["id"])


@route("POST", r"v1/clubs/(\d+)/messages")
def post_club_message(call, cid):
    c = club_or_404(cid)
    can_post(c, call.user["id"])
    m = post_message(call, club=cid)
    mention(call, c, m)
    return message_view(m, call.user["id"])


@route("POST", r"v1/clubs/(\d+)/messages/(\d+)/hide")
def hide_message(call, cid, mid):
    c = club_or_404(cid)
    must_manage(c, call.user["id"])
    m = S["messages"].get(str(mid))
    need(m is not None and m.get("club") == cid, 404, "no_message", "This message is no longer there.")
    m["hidden"] = call.arg("hidden") is not False
    return {}


@route("DELETE", r"v1/admin/clubs/(\d+)/messages/(\d+)")
def delete_club_message(call, cid, mid):
    c = club_or_404(cid)
    if call.user["email"].lower() not in OPTIONS["superusers"]:
        must_manage(c, call.user["id"])
    m = S["messages"].get(str(mid))
    need(m is not None and m.get("club") == cid, 404, "no_message", "This message is no longer there.")
    m["deleted"] = True
    return {}


def poll_closed(p):
    return p["closed"] or (p["closesAt"] is not None and now() >= p["closesAt"])


def poll_view(p, viewer):
    c = S["clubs"].get(str(p["club"]))
    return {"id": p["id"], "club": p["club"], "message": p["message"], "question": p["question"],
            "options": [{"text": t, "votes": sum(1 for v in p["votes"].values() if i in v)}
                        for i, t in enumerate(p["options"])],
            "multiple": p["multiple"], "closesAt": iso(p["closesAt"]), "closed": poll_closed(p),
            "voters": len(p["votes"]), "mine": p["votes"].get(str(viewer), []),
            "canClose": not poll_closed(p) and (p["by"] == viewer or (c is not None and role(c, viewer) in ("owner", "admin")))}


def poll_or_404(cid, pid):
    p = S["polls"].get(str(pid))
    need(p is not None and p["club"] == cid, 404, "no_poll", "There is no such poll.")
    return p


@route("POST", r"v1/clubs/(\d+)/polls")
def create_poll(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    can_post(c, uid)
    question = (call.arg("question") or "").strip()
    options = [o.strip() for o in call.arg("options") or [] if isinstance(o, str) and o.strip()]
    need(question and len(options) >= 2, 400, "bad_poll", "A poll needs a question and two choices or more.")
    hours = call.arg("hours")
    closes = now() + hours * 3600 if isinstance(hours, int) and hours > 0 else None
    p = {"id": next_id("poll"), "club": cid, "question": question, "options": options,
         "multiple": call.arg("multiple") is True, "closesAt": closes, "closed": False, "votes": {}, "by": uid}
    m = add_message(uid, question, club=cid, kind="poll",
                    attachment={"poll": p["id"], "title": question, "options": options,
                                "multiple": p["multiple"], "closesAt": iso(closes)})
    p["message"] = m["id"]
    S["polls"][str(p["id"])] = p
    return {"poll": poll_view(p, uid), "message": message_view(m, uid)}


@route("GET", r"v1/clubs/(\d+)/polls/(\d+)")
def get_poll(call, cid, pid):
    c = club_or_404(cid)
    need(member(c, call.user["id"]) or c["open"], 403, "not_member", "Join the club first.")
    return poll_view(poll_or_404(cid, pid), call.user["id"])


@route("POST", r"v1/clubs/(\d+)/polls/(\d+)/vote")
def vote(call, cid, pid):
    c = club_or_404(cid)
    uid = call.user["id"]
    can_post(c, uid)
    p = poll_or_404(cid, pid)
    need(not poll_closed(p), 403, "poll_closed", "This poll is closed.")
    choices = sorted({i for i in call.arg("choices") or [] if isinstance(i, int) and 0 <= i < len(p["options"])})
    need(p["multiple"] or len(choices) <= 1, 400, "one_choice", "This poll takes one choice.")
    if choices:
        p["votes"][str(uid)] = choices
    else:
        p["votes"].pop(str(uid), None)
    return poll_view(p, uid)


@route("POST", r"v1/clubs/(\d+)/polls/(\d+)/close")
def close_poll(call, cid, pid):
    club_or_404(cid)
    p = poll_or_404(cid, pid)
    need(poll_view(p, call.user["id"])["canClose"], 403, "not_allowed", "Only its writer or an admin closes a poll.")
    p["closed"] = True
    return poll_view(p, call.user["id"])


# ------------------------------------------------------------------ superuser club calls

@route("GET", r"v1/admin/clubs")
def admin_clubs(call):
    must_superuser(call)
    q = (call.q("q") or "").casefold()
    return {"clubs": [club_view(c, call.user["id"]) for c in S["clubs"].values()
                      if q in c["name"].casefold() or q in c["about"].casefold()]}


@route("POST", r"v1/admin/clubs")
def admin_create_club(call):
    must_superuser(call)
    name = (call.arg("name") or "").strip()
    need(name, 400, "no_name", "Name the club.")
    need(name_free(name), 409, "name_taken", "A club already has this name.")
    owner = find_email(call.arg("owner")) if call.arg("owner") else call.user
    need(owner is not None, 404, "no_user", "There is no reader with this address.")
    c = new_club(name, call.arg("about") or "", call.arg("open") is not False, call.arg("standing") is True, None,
                 call.user["id"])
    add_member(c, owner["id"], "owner")
    return club_view(c, call.user["id"], detail=True)


@route("POST", r"v1/admin/clubs/(\d+)/answer")
def admin_answer(call, cid):
    must_superuser(call)
    c = club_or_404(cid, pending=True)
    need(c["status"] == "pending", 409, "answered", "This request was answered already.")
    if call.arg("approve") is True:
        c["status"] = None
        add_member(c, c["requestedBy"], "owner")
    else:
        c["status"] = "declined"
    return {}


@route("DELETE", r"v1/admin/clubs/(\d+)")
def admin_delete_club(call, cid):
    c = club_or_404(cid, pending=True)
    if call.user["email"].lower() not in OPTIONS["superusers"]:
        need(role(c, call.user["id"]) == "owner", 403, "not_owner", "Only the club's owner can do this.")
    del S["clubs"][str(cid)]
    return {}


@route("POST", r"v1/admin/clubs/(\d+)/members")
def admin_add_member(call, cid):
    must_superuser(call)
    c = club_or_404(cid)
    u = find_email(call.arg("email"))
    need(u is not None, 404, "no_user", "There is no reader with this address.")
    r = call.arg("role") if call.arg("role") in ("owner", "admin", "member") else "member"
    add_member(c, u["id"], r)
    return {}


@route("PATCH", r"v1/admin/clubs/(\d+)/members/(\d+)")
def admin_member_role(call, cid, uid):
    must_superuser(call)
    c = club_or_404(cid)
    need(member(c, uid) is not None, 404, "not_member", "This reader is not in the club.")
    need(call.arg("role") in ("owner", "admin", "member"), 400, "bad_role", "No such role.")
    c["members"][str(uid)]["role"] = call.arg("role")
    return {}


@route("DELETE", r"v1/admin/clubs/(\d+)/members/(\d+)")
def admin_remove_member(call, cid, uid):
    must_superuser(call)
    c = club_or_404(cid)
    c["members"].pop(str(uid), None)
    return {}


# ------------------------------------------------------------------ reading together

def chapter_of(book, share):
    return max([i for i, ch in enumerate(book["chapters"]) if ch["start"] <= share] or [0])


def reading_or_404(c):
    r = c.get("reading")
    need(r is not None, 404, "no_book", "The club reads no book now.")
    return r


def furthest(r, uid):
    return r["places"].get(str(uid), {}).get("furthest", 0.0)


def reached(r, uid, chapter):
    chapters = r["book"]["chapters"]
    need(0 <= chapter < len(chapters), 404, "no_chapter", "The book has no such chapter.")
    need(chapters[chapter]["start"] <= furthest(r, uid), 404, "not_reached", "Read up to this chapter first.")


def place_view(r, uid):
    p = r["places"].get(str(uid), {"share": 0.0, "furthest": 0.0})
    return {"share": p["share"], "furthest": p["furthest"], "chapter": chapter_of(r["book"], p["share"])}


def post_view(p, viewer, c):
    hidden = p.get("hidden") and role(c, viewer) not in ("owner", "admin")
    return {"id": p["id"], "chapter": p["chapter"], "text": "" if hidden else p["text"], "note": p.get("note"),
            "createdAt": iso(p["at"]), "author": person(p["author"], viewer), "hidden": p.get("hidden") or None,
            "spoiler": p.get("spoiler") or None, "reactions": reactions_view(p.get("reactions", {}), viewer)}


def book_posts(r):
    return sorted((p for p in S["posts"].values() if p["book"] == r["book"]["id"]), key=lambda p: p["id"])


@route("GET", r"v1/reading/books")
def reading_books(call):
    uid = call.user["id"]
    return {"books": [{"club": {"id": c["id"], "name": c["name"]}, "book": c["reading"]["book"]}
                      for c in S["clubs"].values() if c["status"] is None and member(c, uid) and c.get("reading")]}


@route("GET", r"v1/clubs/(\d+)/reading")
def get_reading(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    r = c.get("reading")
    if r is None:
        return {}
    posts = book_posts(r)
    chapters = [{"index": i, "title": ch["title"], "start": ch["start"],
                 "posts": sum(1 for p in posts if p["chapter"] == i),
                 "notes": sum(1 for n in r["notes"].values() if n["chapter"] == i),
                 "open": ch["start"] <= furthest(r, uid)} for i, ch in enumerate(r["book"]["chapters"])]
    members = [{"person": person(int(u), uid), "chapter": chapter_of(r["book"], p["share"]), "share": p["share"],
                "updatedAt": iso(p["at"])} for u, p in r["places"].items() if u in c["members"]]
    return {"book": r["book"], "me": place_view(r, uid), "members": members, "chapters": chapters}


@route("PUT", r"v1/clubs/(\d+)/reading")
def choose_book(call, cid):
    c = club_or_404(cid)
    must_manage(c, call.user["id"])
    title = (call.arg("title") or "").strip()
    chapters = [{"title": str(ch.get("title", "")), "start": float(ch.get("start", 0))}
                for ch in call.arg("chapters") or [] if isinstance(ch, dict)]
    need(title and chapters, 400, "bad_book", "Name the book and its chapters.")
    chapters.sort(key=lambda ch: ch["start"])
    authors = call.arg("authors") or []
    book = {"id": next_id("clubBook"), "title": title, "authors": authors,
            "workKey": work_key(title, authors), "chapters": chapters, "startedAt": iso(now()),
            "setBy": person(call.user["id"], call.user["id"])}
    c["reading"] = {"book": book, "places": {}, "notes": {}}
    return {"book": book}


def work_key(title, authors):
    """The program's book key: the title before any colon, "|", the first author's surname."""
    def keep(text):
        return "".join(ch for ch in text if ch.isalnum())
    t = title.strip().lower()
    part = keep(t.split(":", 1)[0]) or keep(t) or t
    first = (authors[0] if authors else "").strip()
    surname = first.split(",")[0] if "," in first else (first.split() or [""])[-1]
    return f"{part}|{keep(surname.lower())}"


@route("DELETE", r"v1/clubs/(\d+)/reading")
def clear_book(call, cid):
    c = club_or_404(cid)
    must_manage(c, call.user["id"])
    c["reading"] = None
    return {}


@route("PUT", r"v1/clubs/(\d+)/reading/place")
def set_place(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    r = reading_or_404(c)
    share = min(max(float(call.arg("share") or 0.0), 0.0), 1.0)
    r["places"][str(uid)] = {"share": share, "furthest": max(share, furthest(r, uid)), "at": now()}
    return place_view(r, uid)


@route("GET", r"v1/clubs/(\d+)/reading/notes")
def get_notes(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    r = reading_or_404(c)
    far = furthest(r, uid)
    return {"notes": [{**n, "author": person(n["author"], uid)} for n in r["notes"].values()
                      if n["author"] == uid or n["share"] <= far]}


@route("POST", r"v1/clubs/(\d+)/reading/notes")
def put_notes(call, cid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    r = reading_or_404(c)
    for key in call.arg("removed") or []:
        n = r["notes"].get(f"{uid}:{key}")
        if n is not None:
            del r["notes"][f"{uid}:{key}"]
    for n in call.arg("notes") or []:
        if not isinstance(n, dict) or not n.get("id"):
            continue
        share = min(max(float(n.get("share", 0.0)), 0.0), 1.0)
        r["notes"][f"{uid}:{n['id']}"] = {
            "id": n["id"], "author": uid, "chapter": chapter_of(r["book"], share), "share": share,
            "quote": n.get("quote"), "before": n.get("before"), "after": n.get("after"), "text": n.get("text"),
            "color": n.get("color"), "style": n.get("style"), "createdAt": n.get("createdAt"),
            "updatedAt": n.get("updatedAt")}
    return {}


@route("POST", r"v1/clubs/(\d+)/reading/chapters/(\d+)/posts")
def write_post(call, cid, chapter):
    c = club_or_404(cid)
    uid = call.user["id"]
    can_post(c, uid)
    r = reading_or_404(c)
    reached(r, uid, chapter)
    text = (call.arg("text") or "").strip()
    need(text, 400, "empty", "Write something first.")
    note = call.arg("note") if isinstance(call.arg("note"), dict) else None
    p = {"id": next_id("post"), "club": cid, "book": r["book"]["id"], "chapter": chapter, "text": text,
         "note": note, "at": now(), "author": uid, "reactions": {}}
    S["posts"][str(p["id"])] = p
    return {"post": post_view(p, uid, c)}


@route("GET", r"v1/clubs/(\d+)/reading/chapters/(\d+)/posts")
def read_posts(call, cid, chapter):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    r = reading_or_404(c)
    reached(r, uid, chapter)
    limit = max(1, min(call.q_int("limit", 50), 200))
    before = call.q_int("before")
    posts = [p for p in book_posts(r) if p["chapter"] == chapter and (before is None or p["id"] < before)]
    return {"posts": [post_view(p, uid, c) for p in posts[-limit:]], "more": len(posts) > limit}


def post_or_404(c, pid):
    p = S["posts"].get(str(pid))
    r = c.get("reading")
    need(p is not None and r is not None and p["book"] == r["book"]["id"], 404, "no_post", "This post is no longer there.")
    return p


@route("POST", r"v1/clubs/(\d+)/reading/posts/(\d+)/hide")
def hide_post(call, cid, pid):
    c = club_or_404(cid)
    must_manage(c, call.user["id"])
    post_or_404(c, pid)["hidden"] = call.arg("hidden") is True
    return {}


@route("POST", r"v1/clubs/(\d+)/reading/posts/(\d+)/react")
def react_post(call, cid, pid):
    c = club_or_404(cid)
    uid = call.user["id"]
    must_member(c, uid)
    p = post_or_404(c, pid)
    emoji = call.arg("emoji")
    need(isinstance(emoji, str) and emoji, 400, "no_emoji", "Choose an emoji.")
    who = p.setdefault("reactions", {}).setdefault(emoji, [])
    if call.arg("on") is True and uid not in who:
        who.append(uid)
    if call.arg("on") is not True and uid in who:
        who.remove(uid)
    return {"reactions": reactions_view(p["reactions"], uid)}


def own_or_manage(c, p, uid):
    need(p["author"] == uid or role(c, uid) in ("owner", "admin"), 403, "not_allowed",
         "Only its writer or an admin can do this.")


@route("POST", r"v1/clubs/(\d+)/reading/posts/(\d+)/spoiler")
def spoiler(call, cid, pid):
    c = club_or_404(cid)
    p = post_or_404(c, pid)
    own_or_manage(c, p, call.user["id"])
    p["spoiler"] = call.arg("spoiler") is True
    return {}


@route("DELETE", r"v1/clubs/(\d+)/reading/posts/(\d+)")
def delete_post(call, cid, pid):
    c = club_or_404(cid)
    p = post_or_404(c, pid)
    own_or_manage(c, p, call.user["id"])
    del S["posts"][str(pid)]
    return {}
