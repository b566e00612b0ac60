# A stand-in for the readers' service, for running and testing this program here.
# Accounts, sign-in by mailed code (the code goes to the stand-in's log), sessions, the reader's
# own record, icons, covers, reading lists, notices, presence, rules, and the billing endpoints,
# which always answer unpaid.
import hashlib
import re
import secrets

from core import (OPTIONS, POLL_EVERY, RULES, S, Refused, activity, are_friends, blocked_between, find_email,
                  get_blob, log, me_view, need, next_id, now, public_support, put_blob, route, supports, token,
                  user_or_404)

CODE_MINUTES = 30
NOTIFICATION_KEYS = ("friendRequests", "friendAccepted", "loanRequests", "loansReady", "clubMentions",
                     "clubAll", "sharedInvites", "giftCodes", "deviceBooks")


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 20000).hex()


def password_ok(u, password):
    return secrets.compare_digest(u["password"], hash_password(password or "", u["salt"]))


def check_password_rules(password):
    """The same four rules the program shows under the password field."""
    ok = (len(password) >= 6 and any(c.isdigit() for c in password)
          and any(c.isupper() for c in password) and not all(c.isalnum() for c in password))
    need(ok, 400, "weak_password",
         "The password needs 6 characters or more, a number, a capital letter and a special character.")


def set_password(u, password):
    u["salt"] = secrets.token_hex(16)
    u["password"] = hash_password(password, u["salt"])


def mail_code(purpose, email, uid):
    """Makes a six-digit code and "mails" it: it is written to the stand-in's log only."""
    code = f"{secrets.randbelow(10 ** 6):06d}"
    S["codes"][f"{purpose}:{email.lower()}"] = {"code": code, "user": uid, "expires": now() + CODE_MINUTES * 60,
                                                "tries": 0}
    log(f"mail to {email}: {purpose} code {code} (works for {CODE_MINUTES} minutes)")


def take_code(purpose, email, code):
    """The user id the code was mailed for; refuses a wrong, used or old code."""
    key = f"{purpose}:{(email or '').lower()}"
    entry = S["codes"].get(key)
    need(entry is not None and entry["expires"] > now() and entry["tries"] < 5, 400, "bad_code",
         "This code is not right or has run out. Ask for a new one.")
    if not secrets.compare_digest(entry["code"], (code or "").strip()):
        entry["tries"] += 1
        raise Refused(400, "bad_code", "This code is not right or has run out. Ask for a new one.")
    del S["codes"][key]
    return entry["user"]


def open_session(call, u, device, device_key, sign_out_others=False):
    """A new session for [u] on the device [device_key] (named [device]): {token, user}."""
    key = device_key or device or "device"
    mine = {t: s for t, s in S["sessions"].items() if s["user"] == u["id"]}
    for t, s in mine.items():
        # A device holds one session; signing out the others keeps only this device's.
        if s["deviceKey"] == key or sign_out_others:
            del S["sessions"][t]
    devices = {s["deviceKey"] for s in S["sessions"].values() if s["user"] == u["id"]}
    most = RULES["supporterDevices"] if supports(u) else RULES["freeDevices"]
    need(len(devices) < most, 403, "too_many_devices",
         f"You are signed in on {len(devices)} devices, as many as your account allows. Sign out on one of them, or sign out the others from here.")
    t = token()
    S["sessions"][t] = {"user": u["id"], "device": device or key, "deviceKey": key, "at": now(), "seen": now(),
                        "facets": {}, "takesBooks": True}
    country = call.headers.get("X-Calibre-Country")
    if country and not u.get("country"):
        u["country"] = country
    log(f"{u['email']} signed in on {device or key}")
    return {"token": t, "user": me_view(u)}


# ------------------------------------------------------------------ accounts and sessions

@route("POST", r"v1/accounts", auth=False)
def register(call):
    email = (call.arg("email") or "").strip()
    name = (call.arg("name") or "").strip()
    need(re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), 400, "bad_email", "Type a valid email address.")
    need(name, 400, "no_name", "Type your name.")
    check_password_rules(call.arg("password") or "")
    old = find_email(email)
    need(old is None or not old["verified"], 409, "email_taken",
         "This address already has an account. Sign in, or ask for a new password.")
    u = old or {"id": next_id("user"), "created": now(), "friends": [], "blocked": [], "starred": [],
                "readUpTo": {}, "notifications": {}, "reading": [], "wants": [], "support": {},
                "activityDays": 0.0, "creditedDays": {}, "verified": False}
    u.update({"email": email, "name": name})
    set_password(u, call.arg("password"))
    S["users"][str(u["id"])] = u
    mail_code("sign-up", email, u["id"])
    return {}


@route("POST", r"v1/accounts/verify", auth=False)
def verify(call):
    uid = take_code("sign-up", call.arg("email"), call.arg("code"))
    u = user_or_404(uid)
    u["verified"] = True
    return open_session(call, u, call.arg("device"), call.arg("deviceKey"))


@route("POST", r"v1/accounts/resend", auth=False)
def resend(call):
    u = find_email(call.arg("email"))
    if u is not None and not u["verified"]:
        mail_code("sign-up", u["email"], u["id"])
    return {}


@route("POST", r"v1/sessions", auth=False)
def sign_in(call):
    u = find_email(call.arg("email"))
    need(u is not None and password_ok(u, call.arg("password")), 401, "wrong_password",
         "This email and password don't match an account.")
    # The program offers to send the code again (v1/accounts/resend) on this answer.
    need(u["verified"], 403, "unverified", f"Type the code mailed to {u['email']} to finish opening your account.")
    return open_session(call, u, call.arg("device"), call.arg("deviceKey"), call.arg("signOutOthers") is True)


@route("DELETE", r"v1/sessions")
def sign_out(call):
    S["sessions"].pop(call.token, None)
    return {}


@route("POST", r"v1/accounts/password/forgot", auth=False)
def forgot(call):
    u = find_email(call.arg("email"))
    # The answer is the same whether or not the address has an account.
    if u is not None:
        mail_code("password", u["email"], u["id"])
    return {}


@route("POST", r"v1/accounts/password/reset", auth=False)
def reset(call):
    uid = take_code("password", call.arg("email"), call.arg("code"))
    u = user_or_404(uid)
    check_password_rules(call.arg("password") or "")
    set_password(u, call.arg("password"))
    u["verified"] = True
    # A new password signs out every other device.
    return open_session(call, u, call.arg("device"), call.arg("deviceKey"), sign_out_others=True)


# ------------------------------------------------------------------ the reader's own record

@route("GET", r"v1/me")
def get_me(call):
    return me_view(call.user)


@route("PATCH", r"v1/me")
def patch_me(call):
    u = call.user
    if "name" in call.body:
        name = str(call.body["name"]).strip()
        need(name, 400, "no_name", "Type your name.")
        u["name"] = name
    for key in ("tagline", "showEmail", "showActivity", "shareNearby", "takesCalls"):
        if key in call.body:
            u[key] = call.body[key]
    if "country" in call.body:
        u["chosenCountry"] = (call.body["country"] or "").upper() or None
    if "region" in call.body:
        u["chosenRegion"] = call.body["region"] or None
    return me_view(u)


@route("POST", r"v1/me/password")
def change_password(call):
    u = call.user
    need(password_ok(u, call.arg("current")), 403, "wrong_password", "The current password is not right.")
    check_password_rules(call.arg("password") or "")
    set_password(u, call.arg("password"))
    for t in [t for t, s in S["sessions"].items() if s["user"] == u["id"] and t != call.token]:
        del S["sessions"][t]
    return {}


@route("POST", r"v1/me/email")
def change_email(call):
    u = call.user
    email = (call.arg("email") or "").strip()
    need(password_ok(u, call.arg("password")), 403, "wrong_password", "The password is not right.")
    need(re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), 400, "bad_email", "Type a valid email address.")
    need(find_email(email) is None, 409, "email_taken", "This address already has an account.")
    u["pendingEmail"] = email
    mail_code("new-address", email, u["id"])
    return {}


@route("POST", r"v1/me/email/confirm")
def confirm_email(call):
    u = call.user
    email = u.get("pendingEmail")
    need(email, 400, "bad_code", "Ask for a code for the new address first.")
    need(take_code("new-address", email, call.arg("code")) == u["id"], 400, "bad_code", "This code is not right.")
    need(find_email(email) is None, 409, "email_taken", "This address already has an account.")
    u["email"] = email
    u.pop("pendingEmail")
    return me_view(u)


@route("POST", r"v1/me/delete")
def delete_account(call):
    u = call.user
    need(password_ok(u, call.arg("password")), 403, "wrong_password", "The password is not right.")
    uid = u["id"]
    for other in S["users"].values():
        for key in ("friends", "blocked", "starred"):
            if uid in other[key]:
                other[key].remove(uid)
    for rid in [k for k, r in S["requests"].items() if uid in (r["from"], r["to"])]:
        del S["requests"][rid]
    for t in [t for t, s in S["sessions"].items() if s["user"] == uid]:
        del S["sessions"][t]
    for club in S["clubs"].values():
        club["members"].pop(str(uid), None)
    S["sync"].pop(str(uid), None)
    S["notices"].pop(str(uid), None)
    del S["users"][str(uid)]
    log(f"account {u['email']} deleted")
    return {}


@route("GET", r"v1/people/(\d+)")
def profile(call, uid):
    u = user_or_404(uid)
    viewer = call.user["id"]
    friend = are_friends(viewer, uid)
    write = "friend" if friend and not blocked_between(viewer, uid) else None
    return {"id": uid, "name": u["name"], "email": u["email"] if u.get("showEmail") else None,
            "icon": u.get("icon"), "tagline": u.get("tagline"),
            "region": u.get("chosenRegion") or u.get("region") if u.get("shareNearby") else None,
            "country": u.get("chosenCountry") or u.get("country"), "friend": friend, "write": write,
            "blocked": uid in call.user["blocked"], "support": public_support(u)}


@route("PUT", r"v1/me/icon", raw=True)
def put_icon(call):
    need(call.raw, 400, "no_icon", "Send a picture.")
    need(len(call.raw) <= RULES["largestIconKB"] * 1024, 413, "icon_too_large", "That picture is too large for an icon.")
    u = call.user
    u["icon"] = hashlib.sha256(call.raw).hexdigest()[:16] + ("e" if call.q("kind") == "emoji" else "")
    put_blob("icon", str(u["id"]), call.raw)
    return me_view(u)


@route("DELETE", r"v1/me/icon")
def delete_icon(call):
    call.user["icon"] = None
    return me_view(call.user)


@route("GET", r"v1/icons/(\d+)")
def get_icon(call, uid):
    u = user_or_404(uid)
    data = get_blob("icon", str(uid)) if u.get("icon") else None
    need(data is not None, 404, "no_icon", "This reader has no icon.")
    return data


# ------------------------------------------------------------------ notifications and notices

@route("GET", r"v1/me/notifications")
def get_notifications(call):
    return notification_view(call.user)


@route("PUT", r"v1/me/notifications")
def put_notifications(call):
    for key in NOTIFICATION_KEYS:
        if isinstance(call.body.get(key), bool):
            call.user["notifications"][key] = call.body[key]
    return notification_view(call.user)


def notification_view(u):
    n = u["notifications"]
    d = {k: n.get(k, True) for k in NOTIFICATION_KEYS[:5]}
    d["clubAll"] = n.get("clubAll", False)
    for k in ("sharedInvites", "giftCodes", "deviceBooks"):
        d[k] = n.get(k)
    return d


@route("GET", r"v1/me/notices")
def get_notices(call):
    box = S["notices"].get(str(call.user["id"]), [])
    after = call.q_int("after")
    newest = box[-1]["id"] if box else 0
    if after is None:
        # First sight: only the cursor is wanted.
        return {"notices": [], "cursor": newest}
    return {"notices": [n for n in box if n["id"] > after], "cursor": max(newest, after)}


@route("POST", r"v1/me/presence")
def post_presence(call):
    call.user["presence"] = {"activity": call.arg("activity") or "in_app", "at": now()}
    return {"every": POLL_EVERY}


@route("POST", r"v1/me/heartbeat")
def heartbeat(call):
    s = call.session
    s["seen"] = now()
    s["takesBooks"] = call.arg("takesBooks") is not False
    s["facets"] = {k: v for k, v in call.body.items() if k != "takesBooks" and isinstance(v, str)}
    waiting = sum(1 for b in S["deviceBooks"].values() if b["user"] == call.user["id"] and b["state"] == "waiting"
                  and any(t["device"] == s["deviceKey"] and t["state"] == "waiting" for t in b["targets"]))
    return {"every": POLL_EVERY, "deviceBooks": waiting}


@route("PUT", r"v1/me/activity")
def put_activity(call):
    """Credits each day once, by the usage thresholds of the rules."""
    u = call.user
    r = RULES
    for day in call.arg("days") or []:
        if not isinstance(day, dict) or not isinstance(day.get("day"), str):
            continue
        app, read, admin = day.get("app", 0), day.get("read", 0), day.get("admin", 0)
        worth = ((r["appMostDays"] if app >= r["appMostMinutes"] else r["appSomeDays"] if app >= r["appSomeMinutes"] else 0)
                 + (r["readMostDays"] if read >= r["readMostMinutes"] else r["readSomeDays"] if read >= r["readSomeMinutes"] else 0)
                 + (r["adminDays"] if admin >= r["adminMinutes"] else 0))
        before = u["creditedDays"].get(day["day"], 0.0)
        if worth > before:
            u["activityDays"] = u.get("activityDays", 0.0) + worth - before
            u["creditedDays"][day["day"]] = worth
    a = activity(u)
    return {"days": a["days"], "level": a["level"]}


@route("GET", r"v1/rules", auth=False)
def rules(call):
    return RULES


# ------------------------------------------------------------------ reading lists and covers

def put_list(call, field, date_key):
    books = []
    needed = []
    for b in (call.arg("books") or [])[:15]:
        if not isinstance(b, dict) or not b.get("key"):
            continue
        entry = {"key": b["key"], "title": b.get("title", ""), "authors": b.get("authors") or [],
                 "readAt": b.get(date_key), "hideFriends": bool(b.get("hideFriends")),
                 "hideNearby": bool(b.get("hideNearby")), "cover": b.get("cover")}
        if entry["cover"] and get_blob("cover", entry["cover"]) is None and entry["cover"] not in needed:
            needed.append(entry["cover"])
        books.append(entry)
    call.user[field] = books
    return {"books": [book_view(b) for b in books], "needCovers": needed}


def book_view(b, readers=None):
    return {"key": b["key"], "title": b["title"], "authors": b["authors"], "cover": b.get("cover"),
            "readAt": b.get("readAt"), "work": b["key"], **({"readers": readers, "count": len(readers)} if readers is not None else {})}


@route("PUT", r"v1/me/reading")
def put_reading(call):
    return put_list(call, "reading", "readAt")


@route("PUT", r"v1/me/wants")
def put_wants(call):
    return put_list(call, "wants", "addedAt")


@route("PUT", r"v1/covers/([0-9a-f]{64})", raw=True)
def put_cover(call, key):
    need(hashlib.sha256(call.raw).hexdigest() == key, 400, "bad_cover", "The cover does not match its key.")
    put_blob("cover", key, call.raw)
    return {}


@route("GET", r"v1/covers/([0-9a-f]{64})")
def get_cover(call, key):
    data = get_blob("cover", key)
    need(data is not None, 404, "no_cover", "There is no such cover.")
    return data


# ------------------------------------------------------------------ billing: always unpaid

NO_PAYMENTS = "This stand-in takes no payments."
# Prices, a checkout and its session, redeeming or checking a code and refund links by mail are
# asked for without an account too; the payments list, refunds and monthly tips need one.


@route("GET", r"v1/stripe/prices", auth=False)
def stripe_prices(call):
    return {"available": False, "message": NO_PAYMENTS}


@route("POST", r"v1/stripe/start", auth=False)
def stripe_start(call):
    raise Refused(503, "payments_unavailable", NO_PAYMENTS)


@route("GET", r"v1/stripe/session/([^/]+)", auth=False)
def stripe_session(call, sid):
    raise Refused(404, "no_session", "There is no such payment.")


@route("GET", r"v1/stripe/monthly")
def stripe_monthly(call):
    return {"plans": []}


@route("POST", r"v1/stripe/monthly/stop")
def stripe_monthly_stop(call):
    return {"plans": []}


@route("POST", r"v1/stripe/monthly/link")
def stripe_monthly_link(call):
    # No address pays a monthly tip here, so nothing is mailed.
    return {"status": "ok", "message": "If this address pays a monthly tip, a link to stop it was mailed to it."}


@route("GET", r"v1/stripe/payments")
def stripe_payments(call):
    return {"payments": []}


@route("POST", r"v1/stripe/refund")
def stripe_refund(call):
    raise Refused(404, "no_payment", "There is no such payment.")


@route("POST", r"v1/stripe/refund/link", auth=False)
def stripe_refund_link(call):
    return {"status": "ok", "message": "If this address has paid, a link to ask for a refund was mailed to it."}


@route("POST", r"v1/codes/cr/redeem", auth=False)
def redeem_code(call):
    raise Refused(404, "no_code", f"The code {call.arg('code')} is not known.")


@route("POST", r"v1/codes/cr/claim")
def claim_code(call):
    raise Refused(404, "no_token", "There is nothing to claim with this token.")


@route("POST", r"v1/codes/cr/check", auth=False)
def check_code(call):
    # Unlock tokens are never issued, so none is valid.
    return {"valid": False}


@route("GET", r"v1/me/codes/cr")
def my_codes(call):
    return {"codes": [], "pending": 0, "unlockCents": 799, "towardCents": 0, "codeCents": 700}


# ------------------------------------------------------------------ test only

@route("POST", r"test-only/support", auth=False)
def test_support(call):
    """Only when started with --test-admin, which only tests pass: sets a reader's support."""
    need(OPTIONS["test_admin"], 404, "not_found", "There is no such call.")
    u = find_email(call.arg("email"))
    need(u is not None, 404, "no_user", "There is no such reader.")
    u["support"] = {"supporter": call.arg("supporter") is True}
    log(f"TEST ONLY: support of {u['email']} set to {u['support']}")
    return me_view(u)
