# Stand-ins for the outside web services the program calls, for running and testing it here.
# The Google Fonts catalogue (www.googleapis.com/webfonts/v1/webfonts), its stylesheets
# (fonts.googleapis.com/css2) and its font files (fonts.gstatic.com), and the OpenDyslexic files
# (raw.githubusercontent.com). data/fonts.json names, for each family, the files of a font Debian
# ships (fonts-sil-andika, fonts-dejavu-core, fonts-liberation2, fonts-sil-charis,
# fonts-opendyslexic) that are served from where that package puts them; a family whose files are
# not on this machine is left out of the catalogue and the stylesheets.
import os
import re

from core import Answer, Refused, load, route

FONTS = {}


def fonts():
    if not FONTS:
        FONTS.update(load("fonts.json"))
    return FONTS


def slug(family):
    return re.sub(r"[^a-z0-9]", "", family.lower())


def present(family):
    return all(os.path.isfile(p) for p in family["files"].values())


def file_answer(path):
    kind = "font/otf" if path.endswith(".otf") else "font/ttf"
    with open(path, "rb") as f:
        return Answer(200, f.read(), kind)


@route("www.googleapis.com", "GET", r"/webfonts/v1/webfonts")
def catalogue(call):
    if not call.arg("key"):
        raise Refused(403, {"error": {"code": 403, "message": "The request is missing a valid API key.",
                                      "status": "PERMISSION_DENIED"}})
    items = []
    for fam in fonts()["families"]:
        if not present(fam):
            continue
        files = {variant: f"http://fonts.gstatic.com/s/{slug(fam['family'])}/v1/{os.path.basename(path)}"
                 for variant, path in fam["files"].items()}
        items.append({"kind": "webfonts#webfont", "family": fam["family"], "category": fam["category"],
                      "subsets": fam["subsets"], "variants": list(fam["files"]), "version": "v1",
                      "lastModified": fam["lastModified"], "files": files, "menu": files.get("regular")})
    # "popularity" is the order of the data file; "alpha" sorts by name.
    if call.arg("sort") == "alpha":
        items.sort(key=lambda i: i["family"])
    if call.arg("family"):
        items = [i for i in items if i["family"] == call.arg("family")]
    return {"kind": "webfonts#webfontList", "items": items}


@route("fonts.googleapis.com", "GET", r"/css2")
def stylesheet(call):
    """One @font-face a variant the family has here (all of them, whatever axes are asked), TTF
    addresses as Google gives to an old browser; an unknown family is refused as Google does."""
    name = (call.arg("family") or "").split(":")[0]
    for fam in fonts()["families"]:
        if fam["family"] == name and present(fam):
            rules = []
            for variant, path in fam["files"].items():
                weight = re.sub(r"\D", "", variant) or "400"
                style = "italic" if variant.endswith("italic") else "normal"
                url = f"http://fonts.gstatic.com/s/{slug(name)}/v1/{os.path.basename(path)}"
                rules.append(f"@font-face {{\n  font-family: '{name}';\n  font-style: {style};\n"
                             f"  font-weight: {weight};\n  src: url({url}) format('truetype');\n}}\n")
            return Answer(200, "".join(rules).encode("utf-8"), "text/css; charset=utf-8")
    raise Refused(400, f"Font family not found: {name}", "text/plain")


@route("fonts.gstatic.com", "GET", r"/s/([a-z0-9]+)/v1/([^/]+)")
def font_file(call, family_slug, name):
    for fam in fonts()["families"]:
        if slug(fam["family"]) == family_slug:
            for path in fam["files"].values():
                if os.path.basename(path) == name and os.path.isfile(path):
                    return file_answer(path)
    raise Refused(404, "Not Found", "text/plain")


@route("raw.githubusercontent.com", "GET", r"/antijingoist/opendyslexic/main/compiled/([^/]+)")
def opendyslexic(call, name):
    path = fonts()["opendyslexic"].get(name)
    if path is None or not os.path.isfile(path):
        raise Refused(404, "404: Not Found", "text/plain")
    return file_answer(path)
