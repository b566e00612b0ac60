# A stand-in for the readers' service, for running and testing this program here.
# The daily quiz. The stand-in makes up no questions: it plays the packs kept in <data>/quiz/
# (one JSON file each: {"edition", "language", "questions": [questions in the program's shape,
# with "answer"]}). Without packs it offers no quiz. Rewards are activity days.
import glob
import hashlib
import json
import os
import random
from datetime import datetime, timezone

from core import OPTIONS, S, activity, need, next_id, now, route

# Quiz sizes: questions, minutes, reward in activity days.
SIZES = [(5, 3, 0.5), (10, 6, 1.0), (20, 12, 2.0)]
DAILY_PLAYS, DAILY_REWARD, PASS_PERCENT, HINT_PASS_PERCENT, OFFLINE_DAYS = 20, 3.0, 60, 75, 14


def packs():
    folder = OPTIONS["data"]
    found = []
    for path in sorted(glob.glob(os.path.join(folder, "quiz", "*.json"))) if folder else []:
        with open(path, encoding="utf-8") as f:
            p = json.load(f)
        if p.get("edition") and p.get("language") and p.get("questions"):
            found.append(p)
    return found


def pack(edition, language):
    return next((p for p in packs() if p["edition"] == edition and p["language"] == language), None)


def today(t=None):
    return datetime.fromtimestamp(now() if t is None else t, timezone.utc).strftime("%Y-%m-%d")


def plays_of(uid):
    return [p for p in S["quizPlays"].values() if p["user"] == uid]


def rewarded(u, day):
    return u.setdefault("quizRewards", {}).get(day, 0.0)


def credit(u, day, reward):
    """Adds a reward, capped by what is left of the day's reward."""
    reward = max(0.0, min(reward, DAILY_REWARD - rewarded(u, day)))
    u["quizRewards"][day] = rewarded(u, day) + reward
    u["activityDays"] = u.get("activityDays", 0.0) + reward
    return round(reward, 4)


def open_play(uid):
    return next((p for p in plays_of(uid) if not p["finished"] and now() < p["deadline"]), None)


def public_question(q):
    return {k: v for k, v in q.items() if k != "answer"}


def play_view(p):
    qs = {q["id"]: q for q in pack(p["edition"], p["language"])["questions"]}
    return {"play": p["id"], "edition": p["edition"], "language": p["language"], "translated": False,
            "seconds": max(0, int(p["deadline"] - now())),
            "questions": [public_question(qs[i]) for i in p["questions"] if i in qs],
            "answers": p["answers"], "hinted": p["hinted"]}


@route("GET", r"v1/quiz")
def offer(call):
    u = call.user
    all_packs = packs()
    largest = max((len(p["questions"]) for p in all_packs), default=0)
    played = sum(1 for p in plays_of(u["id"]) if today(p["at"]) == today())
    o = open_play(u["id"])
    return {"sizes": [{"questions": n, "minutes": m, "reward": r} for n, m, r in SIZES if n <= largest],
            "passPercent": PASS_PERCENT, "dailyPlays": DAILY_PLAYS, "playsToday": played,
            "playsLeft": max(0, DAILY_PLAYS - played), "dailyReward": DAILY_REWARD,
            "rewardedToday": rewarded(u, today()), "questions": sum(len(p["questions"]) for p in all_packs),
            "languages": sorted({p["language"] for p in all_packs}),
            "homeLanguages": sorted({p["language"] for p in all_packs if p["edition"] == "home"}),
            "worldLanguages": sorted({p["language"] for p in all_packs if p["edition"] != "home"}),
            "open": play_view(o) if o else None, "hintPassPercent": HINT_PASS_PERCENT, "offlineDays": OFFLINE_DAYS}


@route("POST", r"v1/quiz/plays")
def start(call):
    u = call.user
    need(open_play(u["id"]) is None, 409, "quiz_open", "A quiz is open already.")
    size = next((s for s in SIZES if s[0] == call.arg("questions")), None)
    need(size is not None, 400, "bad_size", "There is no quiz of this size.")
    need(sum(1 for p in plays_of(u["id"]) if today(p["at"]) == today()) < DAILY_PLAYS, 403, "no_plays_left",
         "You have played as often as you can today.")
    p = pack(call.arg("edition"), call.arg("language"))
    need(p is not None and len(p["questions"]) >= size[0], 404, "no_quiz", "There is no quiz in this language here.")
    play = {"id": next_id("quizPlay"), "user": u["id"], "edition": p["edition"], "language": p["language"],
            "questions": [q["id"] for q in random.sample(p["questions"], size[0])], "answers": {}, "hinted": [],
            "at": now(), "deadline": now() + size[1] * 60, "finished": False, "reward": size[2]}
    S["quizPlays"][str(play["id"])] = play
    return play_view(play)


def play_or_404(call, pid):
    p = S["quizPlays"].get(str(pid))
    need(p is not None and p["user"] == call.user["id"], 404, "no_play", "There is no such quiz.")
    need(not p["finished"] and now() < p["deadline"] + 5, 409, "quiz_over", "This quiz is over.")
    return p


def answer_of(p, qid):
    return next((q["answer"] for q in pack(p["edition"], p["language"])["questions"] if q["id"] == qid), None)


@route("POST", r"v1/quiz/plays/(\d+)/answers")
def answer(call, pid):
    p = play_or_404(call, pid)
    qid, choice = call.arg("question"), call.arg("choice")
    need(qid in p["questions"], 400, "bad_question", "This question is not in the quiz.")
    need(str(qid) not in p["answers"], 409, "answered", "This question is answered already.")
    p["answers"][str(qid)] = choice
    right = answer_of(p, qid)
    return {"correct": choice == right, "answer": right}


@route("POST", r"v1/quiz/plays/(\d+)/hints")
def hint(call, pid):
    p = play_or_404(call, pid)
    qid = call.arg("question")
    need(qid in p["questions"], 400, "bad_question", "This question is not in the quiz.")
    if qid not in p["hinted"]:
        p["hinted"].append(qid)
    return {}


def grade(questions, answers, hinted, edition, language):
    key = {q["id"]: q["answer"] for q in pack(edition, language)["questions"]}
    correct = sum(1 for q in questions if str(q) in answers and answers[str(q)] == key.get(q))
    need_percent = HINT_PASS_PERCENT if hinted else PASS_PERCENT
    passed = bool(questions) and correct / len(questions) >= need_percent / 100 - 1e-9
    return correct, passed


@route("POST", r"v1/quiz/plays/(\d+)/finish")
def finish(call, pid):
    p = play_or_404(call, pid)
    u = call.user
    for q, c in (call.arg("answers") or {}).items():
        if q.isdigit() and int(q) in p["questions"]:
            p["answers"].setdefault(q, c)
    p["hinted"] = sorted(set(p["hinted"]) | {h for h in call.arg("hinted") or [] if h in p["questions"]})
    p["finished"] = True
    correct, passed = grade(p["questions"], p["answers"], p["hinted"], p["edition"], p["language"])
    reward = credit(u, today(), p["reward"]) if passed else 0.0
    played = sum(1 for x in plays_of(u["id"]) if today(x["at"]) == today())
    a = activity(u)
    return {"correct": correct, "answered": len(p["answers"]), "questions": len(p["questions"]),
            "percent": round(correct / len(p["questions"]) * 100, 1), "passed": passed, "reward": reward,
            "rewardedToday": rewarded(u, today()), "dailyReward": DAILY_REWARD,
            "playsLeft": max(0, DAILY_PLAYS - played), "activity": {"days": a["days"], "level": a["level"]},
            "hinted": bool(p["hinted"])}


@route("GET", r"v1/quiz/pack")
def get_pack(call):
    p = pack(call.q("edition"), call.q("language"))
    need(p is not None, 404, "no_quiz", "There is no quiz in this language here.")
    version = hashlib.sha256(json.dumps(p["questions"], sort_keys=True).encode()).hexdigest()[:16]
    if call.q("have") == version:
        return {"version": version, "same": True}
    return {"version": version, "same": False, "edition": p["edition"], "language": p["language"],
            "offlineDays": OFFLINE_DAYS, "questions": p["questions"]}


@route("POST", r"v1/quiz/offline")
def offline(call):
    u = call.user
    results = []
    for play in call.arg("plays") or []:
        pid = play.get("id") if isinstance(play, dict) else None
        if pid is None:
            continue
        day = play.get("day") or ""
        key = f"{u['id']}:{pid}"
        p = pack(play.get("edition"), play.get("language"))
        size = next((s for s in SIZES if s[0] == play.get("size")), None)
        if key in S["offlinePlays"]:
            results.append({"id": pid, "status": "duplicate"})
        elif day < today(now() - OFFLINE_DAYS * 86400) or day > today():
            results.append({"id": pid, "status": "expired"})
        elif p is None or size is None or not set(play.get("questions") or []) <= {q["id"] for q in p["questions"]}:
            results.append({"id": pid, "status": "rejected"})
        else:
            S["offlinePlays"].append(key)
            correct, passed = grade(play["questions"], play.get("answers") or {}, play.get("hinted") or [],
                                    p["edition"], p["language"])
            results.append({"id": pid, "status": "accepted", "reward": credit(u, day, size[2]) if passed else 0.0})
    a = activity(u)
    return {"results": results, "activity": {"days": a["days"], "level": a["level"]}}
