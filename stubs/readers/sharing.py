# A stand-in for the readers' service, for running and testing this program here.
# Loans between friends and their WebRTC signals, books sent between one reader's devices, and
# documents edited together with their signals.
import hashlib
import secrets

from core import (CHANGED, RULES, S, add_message, are_friends, drop_blob, get_blob, iso, need, next_id, notify,
                  now, person, put_blob, route, supports, user, user_or_404)

FINISHED = ("returned", "ended", "declined", "cancelled", "expired")


# ------------------------------------------------------------------ loans

def loan_or_404(call, lid):
    loan = S["loans"].get(str(lid))
    need(loan is not None and call.user["id"] in (loan["lender"], loan["borrower"]), 404, "no_loan",
         "There is no such loan.")
    if loan["status"] == "accepted" and loan.get("dueAt") and now() > loan["dueAt"]:
        loan["status"] = "ended"
    return loan


def loan_view(loan, viewer):
    lender = viewer == loan["lender"]
    return {"id": loan["id"], "role": "lender" if lender else "borrower", "status": loan["status"],
            "friend": person(loan["borrower"] if lender else loan["lender"], viewer), "key": loan["key"],
            "title": loan["title"], "authors": loan["authors"], "cover": loan.get("cover"), "days": loan.get("days"),
            "requestedAt": iso(loan["at"]), "fileName": loan.get("fileName"), "fileSize": loan.get("fileSize"),
            "deliveredAt": iso(loan.get("deliveredAt")), "dueAt": iso(loan.get("dueAt")),
            "includes": loan.get("includes"), "link": loan.get("link")}


def loan_event(loan, by, event, notice, setting):
    """Tells the other party: a loan message in their chat, and a notice pointing at it."""
    other = loan["borrower"] if by == loan["lender"] else loan["lender"]
    m = add_message(by, "", to=other, kind="loan",
                    attachment={"loan": loan["id"], "event": event, "title": loan["title"]})
    notify(other, notice, setting, f"{user(by)['name']}: “{loan['title']}”", event, friend=by, message=m["id"],
           loan=loan["id"])


def terms(call, loan):
    days = call.arg("days")
    need(days is None or (isinstance(days, int) and days > 0), 400, "bad_days", "Choose how many days.")
    loan["days"] = days
    loan["includes"] = [i for i in call.arg("includes") or [] if isinstance(i, str)]


def step(loan, ok, by_ok):
    need(by_ok, 403, "not_allowed", "The other side of this loan does this.")
    need(ok, 409, "bad_state", "This loan can't do that now.")


@route("GET", r"v1/loans")
def loans(call):
    uid = call.user["id"]
    mine = [loan_or_404(call, int(k)) for k, l in S["loans"].items() if uid in (l["lender"], l["borrower"])]
    return {"lent": [loan_view(l, uid) for l in mine if l["lender"] == uid],
            "borrowed": [loan_view(l, uid) for l in mine if l["borrower"] == uid]}


def new_loan(lender, borrower, key, title, authors, status, by):
    need(are_friends(lender, borrower), 403, "not_friends", "Books are lent between friends.")
    loan = {"id": next_id("loan"), "lender": lender, "borrower": borrower, "key": key, "title": title,
            "authors": authors, "status": status, "at": now(), "by": by, "signals": []}
    S["loans"][str(loan["id"])] = loan
    return loan


@route("POST", r"v1/loans")
def ask_loan(call):
    uid = call.user["id"]
    lender = user_or_404(call.arg("lender"))
    key = call.arg("key") or ""
    need(key, 400, "no_book", "Say which book.")
    # The title comes from the lender's own lists, where the borrower saw the book.
    book = next((b for b in lender["reading"] + lender["wants"] if b["key"] == key), {})
    loan = new_loan(lender["id"], uid, key, book.get("title", ""), book.get("authors", []), "requested", uid)
    loan["cover"] = book.get("cover")
    loan_event(loan, uid, "request", "loanRequest", "loanRequests")
    return loan_view(loan, uid)


@route("POST", r"v1/loans/offer")
def offer_loan(call):
    uid = call.user["id"]
    borrower = user_or_404(call.arg("borrower"))
    loan = new_loan(uid, borrower["id"], call.arg("key") or "", call.arg("title") or "", call.arg("authors") or [],
                    "offered", uid)
    terms(call, loan)
    loan_event(loan, uid, "offer", "loanReady", "loansReady")
    return loan_view(loan, uid)


@route("POST", r"v1/loans/(\d+)/accept")
def accept_loan(call, lid):
    loan = loan_or_404(call, lid)
    uid = call.user["id"]
    if loan["status"] in ("requested", "later"):
        step(loan, True, uid == loan["lender"])
        if isinstance(call.body, dict) and "days" in call.body:
            terms(call, loan)
    else:
        step(loan, loan["status"] == "offered", uid == loan["borrower"])
    loan["status"] = "accepted"
    loan_event(loan, uid, "accepted", "loanReady", "loansReady")
    return loan_view(loan, uid)


@route("POST", r"v1/loans/(\d+)/later")
def later(call, lid):
    loan = loan_or_404(call, lid)
    step(loan, loan["status"] == "requested", call.user["id"] == loan["lender"])
    loan["status"] = "later"
    loan_event(loan, call.user["id"], "later", "loanLater", "loanRequests")
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/link")
def link(call, lid):
    loan = loan_or_404(call, lid)
    url = (call.arg("url") or "").strip()
    need(url, 400, "no_link", "Give the link.")
    step(loan, loan["status"] in ("requested", "later", "accepted", "linked"), call.user["id"] == loan["lender"])
    loan.update({"status": "linked", "link": url})
    loan_event(loan, call.user["id"], "link", "loanLink", "loansReady")
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/decline")
def decline_loan(call, lid):
    loan = loan_or_404(call, lid)
    step(loan, loan["status"] in ("requested", "offered", "later"), call.user["id"] != loan["by"])
    loan["status"] = "declined"
    loan_event(loan, call.user["id"], "declined", "loanDeclined", "loanRequests")
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/cancel")
def cancel_loan(call, lid):
    loan = loan_or_404(call, lid)
    step(loan, loan["status"] in ("requested", "offered", "later")
         or (loan["status"] in ("accepted", "linked") and not loan.get("deliveredAt")), True)
    loan["status"] = "cancelled"
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/return")
def return_loan(call, lid):
    loan = loan_or_404(call, lid)
    # The borrower gives the book back; the lender may take a delivered one back early.
    step(loan, loan["status"] in ("accepted", "linked"),
         call.user["id"] == loan["borrower"] or loan.get("deliveredAt") is not None)
    loan["status"] = "returned"
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/delivered")
def delivered(call, lid):
    loan = loan_or_404(call, lid)
    step(loan, loan["status"] in ("accepted", "linked"), call.user["id"] == loan["borrower"])
    if not loan.get("deliveredAt"):
        loan["deliveredAt"] = now()
        loan["dueAt"] = now() + loan["days"] * 86400 if loan.get("days") else None
        loan_event(loan, call.user["id"], "delivered", "loanDelivered", "loanRequests")
    return loan_view(loan, call.user["id"])


@route("POST", r"v1/loans/(\d+)/signal")
def loan_signal(call, lid):
    loan = loan_or_404(call, lid)
    need(loan["status"] not in FINISHED, 410, "loan_over", "This loan is over.")
    kind = call.arg("kind")
    need(isinstance(kind, str) and kind, 400, "no_kind", "A signal needs a kind.")
    sig = {"id": next_id("signal"), "from": call.user["id"], "kind": kind, "data": str(call.arg("data") or "")}
    loan["signals"] = loan["signals"][-499:] + [sig]
    return {"id": sig["id"]}


@route("GET", r"v1/loans/(\d+)/signal")
def loan_signals(call, lid):
    loan = loan_or_404(call, lid)
    after = call.q_int("after", 0)
    return {"status": loan["status"],
            "signals": [{"id": s["id"], "kind": s["kind"], "data": s["data"]} for s in loan["signals"]
                        if s["from"] != call.user["id"] and s["id"] > after]}


# ------------------------------------------------------------------ books between one reader's devices

def must_support(call):
    need(supports(call.user), 403, "device_books_need_support", "Sending books between your devices is for supporters.")


def live_books(uid):
    for k in [k for k, b in S["deviceBooks"].items() if b["expiresAt"] < now()]:
        drop_blob("deviceBook", k)
        del S["deviceBooks"][k]
    return [b for b in S["deviceBooks"].values() if b["user"] == uid]


def room(uid):
    books = live_books(uid)
    most_books, most_bytes = RULES["deviceBooks"], RULES["deviceBooksMB"] * 1024 * 1024
    used = sum(b["size"] for b in books)
    full = len(books) >= most_books or used >= most_bytes
    return {"books": len(books), "bytes": used, "mostBooks": most_books, "mostBytes": most_bytes,
            "hours": RULES["deviceBookHours"],
            "nextFreeAt": iso(min(b["expiresAt"] for b in books)) if full and books else None}


def devices(uid):
    out = {}
    for s in S["sessions"].values():
        if s["user"] == uid and (s["deviceKey"] not in out or s["seen"] > out[s["deviceKey"]]["seen"]):
            out[s["deviceKey"]] = s
    return out


def device_book_view(b, here):
    return {"id": b["id"], "title": b["title"], "authors": b["authors"], "cover": b.get("cover"), "kind": b["kind"],
            "name": b["name"], "size": b["size"], "sha256": b["sha256"], "state": b["state"],
            "from": {"device": b["from"], "thisDevice": b["from"] == here}, "sentAt": iso(b["at"]),
            "readyAt": iso(b.get("readyAt")), "expiresAt": iso(b["expiresAt"]),
            "targets": [{"device": t["device"], "state": t["state"], "answeredAt": iso(t.get("answeredAt")),
                         "thisDevice": t["device"] == here} for t in b["targets"]]}


@route("GET", r"v1/device-books/devices")
def device_list(call):
    uid = call.user["id"]
    return {"devices": [{"id": key, "name": s["device"], "model": s["facets"].get("model"),
                         "system": s["facets"].get("system"), "appVersion": s["facets"].get("appVersion"),
                         "lastSeen": iso(s["seen"]), "takesBooks": s["takesBooks"]} for key, s in devices(uid).items()],
            "room": room(uid), "allowed": supports(call.user)}


@route("GET", r"v1/device-books")
def device_books(call):
    uid = call.user["id"]
    here = call.session["deviceKey"]
    books = live_books(uid)
    return {"incoming": [device_book_view(b, here) for b in books if b["state"] == "waiting"
                         and any(t["device"] == here and t["state"] == "waiting" for t in b["targets"])],
            "outgoing": [device_book_view(b, here) for b in books if b["from"] == here],
            "room": room(uid)}


@route("POST", r"v1/device-books")
def announce_book(call):
    must_support(call)
    uid = call.user["id"]
    here = call.session["deviceKey"]
    mine = devices(uid)
    to = call.arg("to")
    targets = [k for k, s in mine.items() if k != here and s["takesBooks"]] if to == "all" else \
        [k for k in to or [] if k in mine and k != here]
    need(targets, 400, "no_devices", "Choose a device that is signed in to your account.")
    size = call.arg("size")
    need(isinstance(size, int) and size >= 0, 400, "bad_size", "Give the file's size.")
    r = room(uid)
    need(size <= r["mostBytes"], 413, "too_large", "This book is larger than the room kept for you.")
    need(r["books"] < r["mostBooks"] and r["bytes"] + size <= r["mostBytes"], 409, "room_full",
         "The room kept for you is full until your devices take what waits there.")
    book = call.arg("book") or {}
    b = {"id": secrets.token_hex(8), "user": uid, "title": book.get("title", ""), "authors": book.get("authors") or [],
         "cover": book.get("cover"), "kind": call.arg("kind") if call.arg("kind") in ("package", "file") else "package",
         "name": call.arg("name") or "book", "size": size, "sha256": (call.arg("sha256") or "").lower(),
         "state": "uploading", "from": here, "at": now(), "expiresAt": now() + RULES["deviceBookHours"] * 3600,
         "targets": [{"device": t, "state": "waiting"} for t in targets]}
    S["deviceBooks"][b["id"]] = b
    return {"book": device_book_view(b, here)}


def device_book_or_404(call, bid):
    b = S["deviceBooks"].get(bid)
    need(b is not None and b["user"] == call.user["id"] and b["expiresAt"] > now(), 404, "no_book",
         "This book is no longer waiting.")
    return b


@route("PUT", r"v1/device-books/([0-9a-f]+)/file", raw=True)
def put_device_file(call, bid):
    must_support(call)
    b = device_book_or_404(call, bid)
    need(b["from"] == call.session["deviceKey"], 403, "not_sender", "Only the sending device uploads the book.")
    need(len(call.raw) == b["size"] and hashlib.sha256(call.raw).hexdigest() == b["sha256"], 400, "bad_file",
         "The file is not the one announced.")
    put_blob("deviceBook", bid, call.raw)
    b.update({"state": "waiting", "readyAt": now()})
    notify(call.user["id"], "deviceBook", "deviceBooks", f"“{b['title']}” waits for your other devices", "", book=bid)
    return {"book": device_book_view(b, call.session["deviceKey"])}


@route("GET", r"v1/device-books/([0-9a-f]+)/file")
def get_device_file(call, bid):
    b = device_book_or_404(call, bid)
    need(any(t["device"] == call.session["deviceKey"] for t in b["targets"]), 403, "not_target",
         "This book was not sent to this device.")
    data = get_blob("deviceBook", bid)
    need(b["state"] == "waiting" and data is not None, 404, "no_file", "The book has not arrived on the server yet.")
    return data


def answer_book(call, bid, state):
    b = device_book_or_404(call, bid)
    target = next((t for t in b["targets"] if t["device"] == call.session["deviceKey"]), None)
    need(target is not None, 403, "not_target", "This book was not sent to this device.")
    target.update({"state": state, "answeredAt": now()})
    if all(t["state"] != "waiting" for t in b["targets"]):
        # Once every device answered, the book leaves the server.
        drop_blob("deviceBook", bid)
        del S["deviceBooks"][bid]
        return {"removed": True}
    return {"removed": False}


@route("POST", r"v1/device-books/([0-9a-f]+)/taken")
def taken(call, bid):
    b = device_book_or_404(call, bid)
    need((call.arg("sha256") or "").lower() == b["sha256"], 400, "bad_file", "The book did not arrive whole.")
    return answer_book(call, bid, "taken")


@route("POST", r"v1/device-books/([0-9a-f]+)/decline")
def decline_book(call, bid):
    return answer_book(call, bid, "declined")


@route("DELETE", r"v1/device-books/([0-9a-f]+)")
def delete_device_book(call, bid):
    device_book_or_404(call, bid)
    drop_blob("deviceBook", bid)
    del S["deviceBooks"][bid]
    return {"removed": True}


# ------------------------------------------------------------------ documents edited together

HERE_SECONDS = 30


def role_of(doc, uid):
    if doc["owner"] == uid:
        return "owner"
    if str(uid) in doc["people"]:
        return doc["people"][str(uid)]
    club = doc.get("club")
    if club:
        c = S["clubs"].get(str(club["id"]))
        if c is not None and str(uid) in c["members"]:
            return club["role"]
    return None


def doc_or_404(call, sid, live=False):
    doc = S["shared"].get(str(sid))
    need(doc is not None and role_of(doc, call.user["id"]) is not None, 404, "no_doc", "This document is not shared with you.")
    if live:
        need(doc.get("endedAt") is None, 410, "ended", "Its owner stopped sharing this document.")
    return doc


def can_edit(call, doc):
    need(role_of(doc, call.user["id"]) in ("owner", "edit"), 403, "view_only", "You can look at this document, not change it.")


def doc_view(doc, viewer):
    club = doc.get("club")
    c = S["clubs"].get(str(club["id"])) if club else None
    return {"id": doc["id"], "title": doc["title"], "kind": doc["kind"], "fingerprint": doc.get("fingerprint", ""),
            "owner": person(doc["owner"], viewer), "seq": doc["seq"], "pagesSeq": doc["pagesSeq"],
            "createdAt": iso(doc["at"]), "endedAt": iso(doc.get("endedAt")),
            "club": {"id": club["id"], "name": c["name"] if c else "", "role": club["role"]} if club else None,
            "paper": doc.get("paper"), "pageSize": doc.get("pageSize"), "pages": doc.get("pages"),
            "role": role_of(doc, viewer)}


def here_now(doc):
    return {u: h for u, h in doc["here"].items() if now() - h["at"] < HERE_SECONDS}


def people_view(doc, viewer):
    here = here_now(doc)
    everyone = [(doc["owner"], "owner")] + [(int(u), r) for u, r in doc["people"].items()]
    return [{"person": person(u, viewer), "role": r, "page": here.get(str(u), {}).get("page")}
            for u, r in everyone if user(u) is not None]


def set_people(call, doc, people):
    owner = doc["owner"]
    chosen = {}
    for p in people:
        if not isinstance(p, dict) or not isinstance(p.get("id"), int) or p["id"] == owner:
            continue
        need(are_friends(owner, p["id"]), 403, "not_friends", "Documents are shared with friends.")
        chosen[str(p["id"])] = "edit" if p.get("role") == "edit" else "view"
    for uid in chosen.keys() - doc["people"].keys():
        notify(int(uid), "sharedInvite", "sharedInvites", f"{call.user['name']} shares “{doc['title']}” with you", "",
               shared=doc["id"])
    doc["people"] = chosen


@route("GET", r"v1/shared")
def shared_docs(call):
    uid = call.user["id"]
    return {"docs": [doc_view(d, uid) for d in S["shared"].values() if role_of(d, uid) is not None]}


@route("POST", r"v1/shared")
def share(call):
    uid = call.user["id"]
    kind = call.arg("kind")
    need(kind in ("pdf", "notebook"), 400, "bad_kind", "Only a PDF or a notebook can be shared.")
    owned = sum(1 for d in S["shared"].values() if d["owner"] == uid and d.get("endedAt") is None)
    need(owned < RULES["sharedBooks"], 409, "too_many_shares",
         f"You share {owned} documents, as many as you can at once. Stop sharing one first.")
    doc = {"id": next_id("shared"), "kind": kind, "title": call.arg("title") or "", "owner": uid,
           "fingerprint": call.arg("fingerprint") or "", "seq": 0, "pagesSeq": 0, "at": now(), "people": {},
           "marks": {}, "here": {}, "signals": [], "club": None}
    if kind == "notebook":
        pages = [p for p in call.arg("pages") or [] if isinstance(p, str)]
        need(pages, 400, "no_pages", "A notebook has a page at least.")
        doc.update({"paper": call.arg("paper"), "pageSize": call.arg("pageSize"), "pages": pages, "pagesSeq": 1})
    club = call.arg("club")
    if isinstance(club, dict):
        c = S["clubs"].get(str(club.get("id")))
        need(c is not None and str(uid) in c["members"], 403, "not_member", "Share with a club you belong to.")
        doc["club"] = {"id": c["id"], "role": "edit" if club.get("role") == "edit" else "view"}
    set_people(call, doc, call.arg("people") or [])
    S["shared"][str(doc["id"])] = doc
    return {"doc": doc_view(doc, uid), "people": people_view(doc, uid)}


@route("GET", r"v1/shared/(\d+)")
def get_share(call, sid):
    doc = doc_or_404(call, sid)
    return {"doc": doc_view(doc, call.user["id"]), "people": people_view(doc, call.user["id"])}


@route("DELETE", r"v1/shared/(\d+)")
def end_share(call, sid):
    doc = doc_or_404(call, sid)
    need(doc["owner"] == call.user["id"], 403, "not_owner", "Only its owner stops sharing a document.")
    doc["endedAt"] = doc.get("endedAt") or now()
    return {}


@route("POST", r"v1/shared/(\d+)/pages")
def pages(call, sid):
    doc = doc_or_404(call, sid, live=True)
    can_edit(call, doc)
    need(doc["kind"] == "notebook", 400, "not_notebook", "Only a notebook has pages to add.")
    insert, delete = call.arg("insert"), call.arg("delete")
    if isinstance(insert, dict) and isinstance(insert.get("id"), str):
        if insert["id"] not in doc["pages"]:
            after = insert.get("after")
            at = doc["pages"].index(after) + 1 if after in doc["pages"] else 0
            doc["pages"].insert(at, insert["id"])
    elif isinstance(delete, str) and delete in doc["pages"]:
        need(len(doc["pages"]) > 1, 409, "last_page", "A notebook keeps one page at least.")
        doc["pages"].remove(delete)
    doc["pagesSeq"] += 1
    return {"pages": doc["pages"], "pagesSeq": doc["pagesSeq"]}


@route("POST", r"v1/shared/(\d+)/people")
def people(call, sid):
    doc = doc_or_404(call, sid, live=True)
    need(doc["owner"] == call.user["id"], 403, "not_owner", "Only its owner chooses who shares a document.")
    set_people(call, doc, call.arg("people") or [])
    return {"people": people_view(doc, call.user["id"])}


@route("PUT", r"v1/shared/(\d+)/people/(\d+)")
def person_role(call, sid, pid):
    doc = doc_or_404(call, sid, live=True)
    need(doc["owner"] == call.user["id"], 403, "not_owner", "Only its owner changes who may edit.")
    need(str(pid) in doc["people"], 404, "no_person", "This reader does not share the document.")
    doc["people"][str(pid)] = "edit" if call.arg("role") == "edit" else "view"
    return {"people": people_view(doc, call.user["id"])}


@route("DELETE", r"v1/shared/(\d+)/people/(\d+)")
def remove_person(call, sid, pid):
    doc = doc_or_404(call, sid)
    need(doc["owner"] == call.user["id"] or pid == call.user["id"], 403, "not_owner",
         "Only its owner takes others off a document.")
    doc["people"].pop(str(pid), None)
    doc["here"].pop(str(pid), None)
    return {}


@route("GET", r"v1/shared/(\d+)/changes")
def changes(call, sid):
    doc = doc_or_404(call, sid, live=True)
    since = call.q_int("since", 0)
    pages_since = call.q_int("pagesSince")
    deadline = now() + min(max(call.q_int("wait", 0), 0), 25)
    # A long poll: waits for a change, at most `wait` seconds.
    while (doc["seq"] <= since and (pages_since is None or doc["pagesSeq"] <= pages_since)
           and doc.get("endedAt") is None and now() < deadline and role_of(doc, call.user["id"]) is not None):
        CHANGED.wait(deadline - now())
    doc = doc_or_404(call, sid, live=True)
    newer = sorted((m for m in doc["marks"].values() if m["seq"] > since), key=lambda m: m["seq"])
    batch = newer[:500]
    uid = str(call.user["id"])
    return {"seq": batch[-1]["seq"] if len(newer) > 500 else doc["seq"], "marks": batch, "more": len(newer) > 500,
            "pagesSeq": doc["pagesSeq"],
            "pages": doc.get("pages") if pages_since is not None and doc["pagesSeq"] > pages_since else None,
            "here": [{"user": int(u), "name": user(int(u))["name"], "page": h.get("page"), "holding": h.get("holding")}
                     for u, h in here_now(doc).items() if u != uid and user(int(u)) is not None],
            "role": role_of(doc, call.user["id"]), "ended": False}


@route("POST", r"v1/shared/(\d+)/marks")
def marks(call, sid):
    doc = doc_or_404(call, sid, live=True)
    can_edit(call, doc)
    for m in call.arg("marks") or []:
        if not isinstance(m, dict) or not isinstance(m.get("page"), str) or not isinstance(m.get("id"), str):
            continue
        doc["seq"] += 1
        deleted = m.get("deleted") is True
        doc["marks"][f"{m['page']}|{m['id']}"] = {
            "page": m["page"], "id": m["id"], "kind": m.get("kind", "stroke"),
            "body": None if deleted else m.get("body"), "deleted": deleted, "seq": doc["seq"], "by": call.user["id"]}
    return {"seq": doc["seq"]}


FILE_NAME = r"([\w.-]{1,200})"


@route("PUT", r"v1/shared/(\d+)/files/" + FILE_NAME, raw=True)
def put_shared_file(call, sid, name):
    doc = doc_or_404(call, sid, live=True)
    can_edit(call, doc)
    put_blob("shared", f"{sid}/{name}", call.raw)
    return {}


@route("GET", r"v1/shared/(\d+)/files/" + FILE_NAME)
def get_shared_file(call, sid, name):
    doc_or_404(call, sid)
    data = get_blob("shared", f"{sid}/{name}")
    need(data is not None, 404, "no_file", "There is no such file.")
    return data


@route("PUT", r"v1/shared/(\d+)/here")
def here(call, sid):
    doc = doc_or_404(call, sid, live=True)
    uid = str(call.user["id"])
    holding = call.arg("holding") if isinstance(call.arg("holding"), dict) else None
    doc["here"][uid] = {"page": call.arg("page"), "holding": holding, "at": now()}
    return {"here": [{"user": int(u), "name": user(int(u))["name"], "page": h.get("page"), "holding": h.get("holding")}
                     for u, h in here_now(doc).items() if u != uid and user(int(u)) is not None]}


@route("POST", r"v1/shared/(\d+)/signal")
def shared_signal(call, sid):
    doc = doc_or_404(call, sid, live=True)
    to = call.arg("to")
    need(isinstance(to, int) and role_of(doc, to) is not None, 404, "no_person", "This reader does not share the document.")
    sig = {"id": next_id("signal"), "from": call.user["id"], "to": to, "channel": str(call.arg("channel") or ""),
           "kind": str(call.arg("kind") or ""), "data": str(call.arg("data") or "")}
    doc["signals"] = doc["signals"][-999:] + [sig]
    return {"id": sig["id"]}


@route("GET", r"v1/shared/(\d+)/signal")
def shared_signals(call, sid):
    doc = doc_or_404(call, sid)
    after = call.q_int("after", 0)
    channel = call.q("channel")
    return {"signals": [{k: s[k] for k in ("id", "from", "channel", "kind", "data")} for s in doc["signals"]
                        if s["to"] == call.user["id"] and s["id"] > after and (channel is None or s["channel"] == channel)]}
