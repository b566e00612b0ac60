# A stand-in for the readers' service, for running and testing this program here.
# The sync registry: places, notes and words passed between one reader's devices. It is for
# readers with support; everyone else is refused with "sync_needs_unlock".
import json

from core import SYNC_LIMIT_MB, S, iso, need, now, parse_time, route, supports

LIMIT = SYNC_LIMIT_MB * 1024 * 1024
KINDS = ("place", "note", "word")


def registry(uid):
    return S["sync"].setdefault(str(uid), {"seq": 0, "items": {}, "devices": {}})


def must_unlock(call):
    need(supports(call.user), 403, "sync_needs_unlock",
         "Keeping places and notes in step between your devices is for supporters.")


def size(item):
    return len(json.dumps(item, separators=(",", ":")))


def used(reg):
    return sum(size(i) for i in reg["items"].values())


@route("GET", r"v1/sync")
def sync_state(call):
    reg = registry(call.user["id"])
    return {"unlocked": supports(call.user), "used": used(reg), "limit": LIMIT if supports(call.user) else 0,
            "limitMB": SYNC_LIMIT_MB if supports(call.user) else 0,
            "books": len({(i["library"], i["hash"]) for i in reg["items"].values() if i["kind"] != "word"}),
            "devices": [{"device": d, "name": v["name"], "seen": iso(v["seen"])} for d, v in reg["devices"].items()],
            "limitFrom": {"base": SYNC_LIMIT_MB} if supports(call.user) else None}


@route("DELETE", r"v1/sync")
def clear_sync(call):
    # The sequence stays, so the devices' cursors still hold for what comes next.
    registry(call.user["id"])["items"] = {}
    return {}


def seen(reg, device, name=None):
    d = reg["devices"].setdefault(device, {"name": "", "seen": now(), "cursor": 0})
    d["seen"] = now()
    if name:
        d["name"] = name


def prune(reg):
    """Drops what every device but its sender has taken already."""
    for key in [k for k, i in reg["items"].items()
                if all(d["cursor"] >= i["seq"] for dev, d in reg["devices"].items() if dev != i["device"])]:
        del reg["items"][key]


@route("POST", r"v1/sync/push")
def push(call):
    must_unlock(call)
    device = call.arg("device")
    need(isinstance(device, str) and device, 400, "bad_sync", "The push names no device.")
    items = call.arg("items")
    need(isinstance(items, list), 400, "bad_sync", "The push carries no items.")
    for i in items:
        need(isinstance(i, dict) and i.get("kind") in KINDS and isinstance(i.get("library"), str)
             and isinstance(i.get("hash"), str) and parse_time(i.get("changedAt")) is not None, 400, "bad_sync",
             "A change in this push can't be read.")
    reg = registry(call.user["id"])
    seen(reg, device, call.arg("name"))
    accepted, newer, full = 0, [], False
    for i in items:
        key = "|".join((i["library"], i["hash"], i["kind"], str(i.get("id", ""))))
        old = reg["items"].get(key)
        if old is not None and parse_time(old["changedAt"]) > parse_time(i["changedAt"]):
            newer.append(old)
            continue
        entry = {"library": i["library"], "hash": i["hash"], "title": i.get("title", ""), "kind": i["kind"],
                 "id": str(i.get("id", "")), "body": i.get("body"), "changedAt": i["changedAt"], "device": device}
        room = LIMIT - used(reg) + (size(old) if old else 0)
        if size(entry) + 20 > room:
            prune(reg)
            room = LIMIT - used(reg) + (size(reg["items"][key]) if key in reg["items"] else 0)
            if size(entry) + 20 > room:
                full = True
                break
        reg["seq"] += 1
        reg["items"][key] = {**entry, "seq": reg["seq"]}
        accepted += 1
    waiting = [d["name"] or dev for dev, d in reg["devices"].items() if dev != device and d["cursor"] < reg["seq"]] if full else []
    return {"accepted": accepted, "full": full, "waitingFor": waiting, "newer": newer, "used": used(reg), "limit": LIMIT}


@route("GET", r"v1/sync/changes")
def sync_changes(call):
    must_unlock(call)
    device = call.q("device")
    need(device, 400, "bad_sync", "Say which device asks.")
    since = call.q_int("since", 0)
    limit = max(1, min(call.q_int("limit", 500), 500))
    reg = registry(call.user["id"])
    seen(reg, device)
    # Asking from `since` tells that the device has taken everything up to it.
    reg["devices"][device]["cursor"] = max(reg["devices"][device]["cursor"], since)
    later = sorted((i for i in reg["items"].values() if i["seq"] > since), key=lambda i: i["seq"])
    page = later[:limit]
    return {"items": page, "next": page[-1]["seq"] if page else max(since, 0), "more": len(later) > limit}
