# A stand-in for the readers' service, for running and testing this program here.
# This part holds what every endpoint shares: the state (in memory, or kept in a folder), the
# route table, errors in the service's shape, and the views of people and messages.
import hashlib
import json
import os
import re
import secrets
import threading
import time
from datetime import datetime, timezone

LOCK = threading.RLock()
# Notified after every change, so long polls (shared documents) wake up.
CHANGED = threading.Condition(LOCK)

# Limits this stand-in keeps; GET v1/rules hands the same values to the program.
RULES = {
    "freeDevices": 2, "supporterDevices": 5, "requestWords": 200, "recallSeconds": 120,
    "reportMinutes": 5, "loanDays": [14, 30, 60, 90, 180, 365, 0], "largestDirectLoanMB": 2048,
    "largestIconKB": 5, "sharedBooks": 15, "fullList": 100,
    "deviceBooks": 10, "deviceBooksMB": 10, "deviceBookHours": 8,
    "appSomeMinutes": 15, "appSomeDays": 0.5, "appMostMinutes": 30, "appMostDays": 1.0,
    "readSomeMinutes": 10, "readSomeDays": 1.0, "readMostMinutes": 30, "readMostDays": 1.5,
    "adminMinutes": 5, "adminDays": 0.5, "activityOfflineDays": 7,
}
SYNC_LIMIT_MB = 10
# Activity levels: one level for every LEVEL_DAYS days of activity.
LEVEL_DAYS = 10
POLL_EVERY = 60
ONLINE_SECONDS = 2 * POLL_EVERY

OPTIONS = {"data": None, "test_admin": False, "superusers": set()}


def log(text):
    """The stand-in's own log (stdout); mailed codes are written here and nowhere else."""
    print("readers-stub: " + text, flush=True)


class Refused(Exception):
    """An error answer in the service's shape: {"error": code, "message": text}."""

    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def need(cond, status, code, message):
    if not cond:
        raise Refused(status, code, message)


def now():
    return time.time()


def iso(t):
    if t is None:
        return None
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_time(text):
    """Seconds since the epoch of an ISO-8601 time, or None."""
    if not isinstance(text, str):
        return None
    try:
        return datetime.fromisoformat(text.replace("Z", "+00:00")).timestamp()
    except ValueError:
        return None


def new_state():
    return {"next": {}, "users": {}, "sessions": {}, "codes": {}, "requests": {}, "reports": [],
            "messages": {}, "clubs": {}, "polls": {}, "posts": {}, "loans": {}, "deviceBooks": {},
            "shared": {}, "sync": {}, "quizPlays": {}, "offlinePlays": [], "ratings": {},
            "reviews": {}, "notices": {}}


S = new_state()
BLOBS = {}


def next_id(kind):
    S["next"][kind] = S["next"].get(kind, 0) + 1
    return S["next"][kind]


def load(folder):
    """Takes up the state kept in [folder], if there is one."""
    OPTIONS["data"] = folder
    os.makedirs(os.path.join(folder, "blobs"), exist_ok=True)
    path = os.path.join(folder, "state.json")
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            kept = json.load(f)
        # Filled in place: the other modules hold this same dict.
        S.update({**new_state(), **kept})


def save():
    folder = OPTIONS["data"]
    if not folder:
        return
    path = os.path.join(folder, "state.json")
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(S, f)
    os.replace(path + ".tmp", path)


def _blob_path(kind, name):
    safe = hashlib.sha256(name.encode()).hexdigest()
    return os.path.join(OPTIONS["data"], "blobs", kind, safe)


def put_blob(kind, name, data):
    if OPTIONS["data"]:
        path = _blob_path(kind, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
    else:
        BLOBS[(kind, name)] = data


def get_blob(kind, name):
    if OPTIONS["data"]:
        path = _blob_path(kind, name)
        if not os.path.exists(path):
            return None
        with open(path, "rb") as f:
            return f.read()
    return BLOBS.get((kind, name))


def drop_blob(kind, name):
    if OPTIONS["data"]:
        path = _blob_path(kind, name)
        if os.path.exists(path):
            os.remove(path)
    else:
        BLOBS.pop((kind, name), None)


# ------------------------------------------------------------------ routes

ROUTES = []


def route(method, pattern, auth=True, raw=False):
    """Registers an endpoint. [method] is a pattern too; the path's (\\d+) groups reach the
    handler as ints, other groups as text."""
    numeric = [g == r"\d+" for g in re.findall(r"\(([^()]*)\)", pattern)]

    def register(fn):
        ROUTES.append((re.compile(method), re.compile(pattern), numeric, fn, auth, raw))
        return fn
    return register


class Call:
    """One request as the handlers see it."""

    def __init__(self, method, path, query, headers, body, raw):
        self.method, self.path, self.query, self.headers = method, path, query, headers
        self.body, self.raw = body, raw
        self.token = None
        self.session = None
        self.user = None

    def arg(self, key, default=None):
        return self.body.get(key, default) if isinstance(self.body, dict) else default

    def q(self, key, default=None):
        return self.query.get(key, default)

    def q_int(self, key, default=None):
        value = self.query.get(key)
        if value is None:
            return default
        try:
            return int(value)
        except ValueError:
            raise Refused(400, "bad_request", f"“{key}” must be a number.")


# ------------------------------------------------------------------ people

def user(uid):
    return S["users"].get(str(uid))


def user_or_404(uid):
    u = user(uid)
    need(u is not None, 404, "no_user", "There is no such reader.")
    return u


def find_email(email):
    email = (email or "").strip().lower()
    for u in S["users"].values():
        if u["email"].lower() == email:
            return u
    return None


def are_friends(a, b):
    ua = user(a)
    return ua is not None and b in ua["friends"]


def blocked_between(a, b):
    ua, ub = user(a), user(b)
    return (ua is not None and b in ua["blocked"]) or (ub is not None and a in ub["blocked"])


def supports(u):
    """Whether the reader has support; only a test can give it (see accounts.test_support)."""
    s = u.get("support") or {}
    return bool(s.get("supporter") or s.get("unlocked"))


def public_support(u):
    s = u.get("support") or {}
    return {"supporter": bool(s.get("supporter")), "badge": s.get("badge"),
            "lifetime": bool(s.get("lifetime")), "donated": s.get("donated", 0)}


def presence(u):
    p = u.get("presence")
    if not p:
        return {"online": False}
    return {"activity": p["activity"], "at": iso(p["at"]), "online": now() - p["at"] < ONLINE_SECONDS}


def person(uid, viewer=None):
    """ReadersPerson as [viewer] sees [uid]."""
    u = user(uid)
    if u is None:
        return {"id": uid, "name": ""}
    d = {"id": uid, "name": u["name"], "icon": u.get("icon"), "support": public_support(u)}
    friend = viewer is not None and are_friends(viewer, uid)
    if u.get("showEmail"):
        d["email"] = u["email"]
    if friend:
        if u.get("showActivity", True) is not False:
            d["presence"] = presence(u)
        d["starred"] = uid in user(viewer)["starred"]
    return d


def reader(uid, viewer, key="", at=None):
    """ReadersReader: someone who has a book."""
    u = user(uid)
    return {"id": uid, "name": u["name"], "icon": u.get("icon"), "key": key, "at": at,
            "city": u.get("region") if u.get("shareNearby") else None,
            "friend": are_friends(viewer, uid)}


def activity(u):
    days = round(u.get("activityDays", 0.0), 4)
    level = int(days // LEVEL_DAYS)
    return {"days": days, "level": level, "levelDays": level * LEVEL_DAYS,
            "nextLevelDays": (level + 1) * LEVEL_DAYS}


def me_view(u):
    """ReadersUser: the signed-in reader's own record."""
    s = u.get("support") or {}
    return {
        "id": u["id"], "email": u["email"], "name": u["name"], "icon": u.get("icon"),
        "tagline": u.get("tagline"), "country": u.get("chosenCountry") or u.get("country"),
        "chosenCountry": u.get("chosenCountry"), "superuser": u["email"].lower() in OPTIONS["superusers"],
        "place": u.get("region"), "shareNearby": u.get("shareNearby", False),
        "showEmail": u.get("showEmail", False), "showActivity": u.get("showActivity", True),
        "takesCalls": u.get("takesCalls", False), "region": u.get("chosenRegion") or u.get("region"),
        "chosenRegion": u.get("chosenRegion"),
        # No attestation is ever written: the program's signature check decides on its own.
        "support": {"supporter": bool(s.get("supporter")), "lifetime": bool(s.get("lifetime")),
                    "donated": s.get("donated", 0), "badge": s.get("badge"), "monthsGrey": False,
                    "unlocked": bool(s.get("unlocked")), "adFree": bool(s.get("supporter"))},
        "activity": activity(u),
    }


def notify(uid, kind, setting, title, body, **fields):
    """Leaves a notice in [uid]'s inbox when their [setting] is on (None: always)."""
    u = user(uid)
    if u is None:
        return
    if setting is not None and u["notifications"].get(setting) is False:
        return
    box = S["notices"].setdefault(str(uid), [])
    box.append({"id": next_id("notice"), "kind": kind, "title": title, "body": body,
                "at": iso(now()), **fields})
    del box[:-200]


# ------------------------------------------------------------------ messages

def reactions_view(reactions, viewer):
    return [{"emoji": e, "count": len(who), "mine": viewer in who} for e, who in reactions.items() if who]


def message_view(m, viewer):
    """ReadersMessage as [viewer] sees it."""
    d = {"id": m["id"], "mine": m["from"] == viewer, "at": iso(m["at"]), "from": person(m["from"], viewer),
         "club": m.get("club"), "text": m["text"], "kind": m.get("kind")}
    if m.get("club") is None:
        # Read once the addressee has opened the conversation up to it, for both parties.
        to = user(m["to"])
        d["read"] = to is not None and to["readUpTo"].get(f"friend-{m['from']}", 0) >= m["id"]
    else:
        u = user(viewer)
        d["read"] = u is not None and u["readUpTo"].get(f"club-{m['club']}", 0) >= m["id"]
    if m.get("hidden") or m.get("recalled"):
        d.update({"text": "", "kind": None, "hidden": True if m.get("hidden") else None,
                  "recalled": True if m.get("recalled") and not m.get("hidden") else None})
        return d
    if m.get("attachment") is not None:
        d["attachment"] = m["attachment"]
    if m.get("files"):
        expired = m.get("filesExpire") is not None and now() > m["filesExpire"]
        d.update({"hasFile": True, "files": m["files"], "filesExpire": iso(m.get("filesExpire")),
                  "filesExpired": expired})
    if m.get("refs"):
        d["refs"] = m["refs"]
    d["reactions"] = reactions_view(m.get("reactions", {}), viewer)
    return d


def add_message(sender, text, to=None, club=None, kind=None, attachment=None, refs=None):
    m = {"id": next_id("message"), "from": sender, "to": to, "club": club, "text": text, "kind": kind,
         "attachment": attachment, "refs": refs, "at": now(), "reactions": {}}
    S["messages"][str(m["id"])] = m
    return m


def token():
    return secrets.token_urlsafe(32)
