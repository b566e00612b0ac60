# Stand-ins for the outside web services the program calls, for running and testing it here.
# The download mirror (the program's -Dgarrelia.r2 base URL, and the default mirror host): voice
# packs, speech and translation models and the reading helpers' model, each served as an
# uncompressed tar "<pack>.tar" holding the folder "<pack>/", made from data/mirror.json. The files
# in them are small texts this stand-in makes, not working models, so the program's own catalogue
# (whose hashes are those of the real archives) rejects them as damaged; the hashes of what is
# served here are at /SHA256SUMS, and the reading helpers' description
# (reading-helper-gemma4-e2b-q4.json) carries them as the program reads them. Ranges
# ("Range: bytes=N-") are honoured, as the program resumes downloads with them.
# It also serves Tesseract's language files as "tessdata_fast-4.1.0/<lang>.traineddata", read from
# Debian's tesseract-ocr-<lang> packages installed here (they hold those same files, whose sizes and
# hashes the program checks); a language whose package is not installed is not on the mirror.
import glob
import hashlib
import io
import json
import re
import tarfile

from core import LOOPBACK, Answer, Refused, load, route

HOSTS = (LOOPBACK, "voice-mirror.example")
HELPER = "reading-helper-gemma4-e2b-q4"
# One fixed time for every tar entry, so the same data always gives the same bytes and hashes.
MTIME = 1_700_000_000
PACKS = {}


def packs():
    if not PACKS:
        PACKS.update(load("mirror.json")["packs"])
    return PACKS


def tar_of(name):
    out = io.BytesIO()
    with tarfile.open(fileobj=out, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        folders = set()
        for rel in sorted(packs()[name]):
            parts = rel.split("/")
            for i in range(len(parts)):
                folder = "/".join([name] + parts[:i])
                if folder in folders:
                    continue
                folders.add(folder)
                info = tarfile.TarInfo(folder)
                info.type, info.mode, info.mtime = tarfile.DIRTYPE, 0o755, MTIME
                tar.addfile(info)
            data = content(name, rel)
            info = tarfile.TarInfo(f"{name}/{rel}")
            info.size, info.mode, info.mtime = len(data), 0o644, MTIME
            tar.addfile(info, io.BytesIO(data))
    return out.getvalue()


def content(name, rel):
    value = packs()[name][rel]
    if not isinstance(value, str):
        value = json.dumps(value, ensure_ascii=False, indent=2) + "\n"
    return value.encode("utf-8")


def sha(data):
    return hashlib.sha256(data).hexdigest()


def ranged(call, data, kind):
    """The whole file, or from the asked offset on (206) when a "bytes=N-" range is sent."""
    asked = re.fullmatch(r"bytes=(\d+)-", (call.headers.get("Range") or "").strip())
    if not asked:
        return Answer(200, data, kind, {"Accept-Ranges": "bytes"})
    start = int(asked.group(1))
    if start >= len(data):
        return Answer(416, b"", kind, {"Content-Range": f"bytes */{len(data)}"})
    return Answer(206, data[start:], kind, {"Content-Range": f"bytes {start}-{len(data) - 1}/{len(data)}",
                                             "Accept-Ranges": "bytes"})


@route(HOSTS, "GET", r"/([A-Za-z0-9._-]+)\.tar")
def archive(call, name):
    if name not in packs():
        raise Refused(404, "Not on this mirror.", "text/plain")
    return ranged(call, tar_of(name), "application/x-tar")


@route(HOSTS, "GET", r"/" + HELPER + r"\.json")
def helper_description(call):
    """The reading helpers' model as the program reads it: archive, size, hash and each file's hash."""
    if HELPER not in packs():
        raise Refused(404, "Not on this mirror.", "text/plain")
    data = tar_of(HELPER)
    config = packs()[HELPER].get("helper.json", {})
    return {"name": config.get("name", HELPER), "folder": HELPER, "archive": HELPER + ".tar", "bytes": len(data),
            "sha256": sha(data), "files": {rel: sha(content(HELPER, rel)) for rel in sorted(packs()[HELPER])}}


@route(HOSTS, "GET", r"/SHA256SUMS")
def sums(call):
    """One line for each archive and for each file in it: "<sha256>  <path>", as sha256sum writes."""
    lines = []
    for name in sorted(packs()):
        lines.append(f"{sha(tar_of(name))}  {name}.tar")
        for rel in sorted(packs()[name]):
            lines.append(f"{sha(content(name, rel))}  {name}/{rel}")
    return Answer(200, ("\n".join(lines) + "\n").encode("utf-8"), "text/plain; charset=utf-8")


@route(HOSTS, "GET", r"/tessdata_fast-4\.1\.0/([A-Za-z0-9_]+)\.traineddata")
def tessdata(call, lang):
    for path in sorted(glob.glob(f"/usr/share/tesseract-ocr/*/tessdata/{lang}.traineddata")):
        with open(path, "rb") as f:
            return ranged(call, f.read(), "application/octet-stream")
    raise Refused(404, "Not on this mirror.", "text/plain")
