# Stand-ins for the outside web services the program calls, for running and testing it here.
# Cloud drives: Dropbox, Google Drive, OneDrive (Microsoft Graph) and Box — listing, metadata,
# download, upload and delete — and their OAuth sign-in. The sign-in page signs the data's account
# in at once and redirects with a one-time code to the redirect address, which must be a loopback
# http address (the program's own listener); the token endpoints check that code, the client, the
# redirect address and the PKCE verifier (S256), and issue access and refresh tokens the drive
# calls then need. Apps, accounts and the files every drive starts with are in data/drives.json;
# uploads and deletions are kept in memory.
import base64
import hashlib
import json
import mimetypes
import re
import secrets
import time
from datetime import datetime, timezone
from urllib.parse import urlencode, urlsplit

from core import Answer, Refused, json_answer, load, redirect, route, text_answer

PROVIDERS = ("dropbox", "googleDrive", "oneDrive", "box")
FOLDER_MIME = "application/vnd.google-apps.folder"
TOKEN_SECONDS = 4 * 3600
S = {}


def state():
    if not S:
        data = load("drives.json")
        S.update(apps=data["apps"], accounts=data["accounts"], codes={}, tokens={}, refresh={}, trees={})
        for p in PROVIDERS:
            S["trees"][p] = Tree(p, data)
    return S


def stamp(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Tree:
    """One account's files: nodes by id, each with its parent's id, name, and bytes for a file."""

    def __init__(self, provider, data):
        self.provider, self.nodes, self.counter = provider, {}, 0
        self.root = self.add(None, "", True, None, 0, mime=FOLDER_MIME)["id"]
        for path, text in data["files"].items():
            self.make_path(path, text.encode("utf-8"), data["modified"])
        for folder in data.get("empty_folders", []):
            self.make_folders(folder, data["modified"])
        if provider == "googleDrive":
            for path in data.get("google_docs", []):
                parent = self.make_folders(path.rpartition("/")[0], data["modified"])
                self.add(parent, path.rpartition("/")[2], False, b"", data["modified"],
                         mime="application/vnd.google-apps.document")

    def new_id(self):
        self.counter += 1
        n = self.counter
        return {"dropbox": f"id:wstub{n:06d}", "googleDrive": f"1wstub{n:06d}DriveFileId",
                "oneDrive": f"WSTUB!{n}", "box": str(100000 + n)}[self.provider]

    def add(self, parent, name, folder, data, modified, mime=None):
        node = {"id": self.new_id(), "parent": parent, "name": name, "folder": folder, "data": data,
                "modified": modified or time.time(), "version": 1, "trashed": False,
                "mime": mime or (FOLDER_MIME if folder else mimetypes.guess_type(name)[0] or "application/octet-stream")}
        self.nodes[node["id"]] = node
        return node

    def children(self, node_id):
        return sorted((n for n in self.nodes.values() if n["parent"] == node_id and not n["trashed"]),
                      key=lambda n: n["name"].lower())

    def child(self, node_id, name):
        return next((n for n in self.children(node_id) if n["name"].lower() == name.lower()), None)

    def path(self, node):
        parts = []
        while node["parent"] is not None:
            parts.append(node["name"])
            node = self.nodes[node["parent"]]
        return "/".join(reversed(parts))

    def find(self, path):
        """The node at a '/'-separated path (case ignored), or None."""
        node = self.nodes[self.root]
        for part in [p for p in path.split("/") if p]:
            node = self.child(node["id"], part)
            if node is None:
                return None
        return node

    def make_folders(self, path, modified=None):
        node_id = self.root
        for part in [p for p in path.split("/") if p]:
            found = self.child(node_id, part)
            node_id = (found or self.add(node_id, part, True, None, modified))["id"]
        return node_id

    def make_path(self, path, data, modified=None):
        parent, _, name = path.strip("/").rpartition("/")
        parent_id = self.make_folders(parent, modified)
        existing = self.child(parent_id, name)
        if existing is not None:
            return self.write(existing, data), False
        return self.add(parent_id, name, False, data, modified), True

    def write(self, node, data):
        node.update(data=data, modified=time.time(), version=node["version"] + 1)
        return node

    def remove(self, node):
        for c in self.children(node["id"]):
            self.remove(c)
        self.nodes.pop(node["id"], None)


# ---------------------------------------------------------------- sign-in

AUTHORIZE = {"dropbox": ("www.dropbox.com", r"/oauth2/authorize"),
             "googleDrive": ("accounts.google.com", r"/o/oauth2/v2/auth"),
             "oneDrive": ("login.microsoftonline.com", r"/common/oauth2/v2.0/authorize"),
             "box": ("account.box.com", r"/api/oauth2/authorize")}
TOKEN = {"dropbox": ("api.dropboxapi.com", r"/oauth2/token"),
         "googleDrive": ("oauth2.googleapis.com", r"/token"),
         "oneDrive": ("login.microsoftonline.com", r"/common/oauth2/v2.0/token"),
         "box": ("api.box.com", r"/oauth2/token")}


def loopback_redirect(uri):
    parts = urlsplit(uri or "")
    return parts.scheme == "http" and parts.hostname in ("127.0.0.1", "localhost", "::1")


def error_page(message):
    return text_answer(f"<!doctype html><title>Sign-in error</title><h1>Sign-in error</h1><p>{message}</p>",
                       status=400)


def make_authorize(provider):
    def authorize(call):
        app = state()["apps"][provider]
        if call.arg("client_id") != app["client_id"]:
            return error_page("invalid_client: this app is not known.")
        uri = call.arg("redirect_uri")
        if not loopback_redirect(uri):
            return error_page("invalid_request: the redirect address must be a loopback http address.")
        back = {"state": call.arg("state")} if call.arg("state") is not None else {}
        if call.arg("response_type") != "code":
            return redirect(uri + "?" + urlencode(dict(back, error="unsupported_response_type")))
        challenge = call.arg("code_challenge")
        if provider != "box" and (not challenge or call.arg("code_challenge_method") != "S256"):
            return redirect(uri + "?" + urlencode(dict(back, error="invalid_request",
                                                       error_description="PKCE (S256) is required.")))
        # The account signs in and agrees at once; the code works once, for ten minutes.
        code = secrets.token_urlsafe(24)
        S["codes"][code] = {"provider": provider, "client_id": app["client_id"], "redirect_uri": uri,
                            "challenge": challenge, "expires": time.time() + 600}
        return redirect(uri + "?" + urlencode(dict(code=code, **back)))
    return authorize


def grant_error(code, description, status=400):
    return Refused(status, {"error": code, "error_description": description})


def issue(provider, client_id, refresh=None):
    access = "wstub." + secrets.token_urlsafe(32)
    S["tokens"][access] = {"provider": provider, "expires": time.time() + TOKEN_SECONDS}
    answer = {"access_token": access, "token_type": "bearer", "expires_in": TOKEN_SECONDS}
    # Dropbox and Google keep the refresh token; Microsoft and Box hand out a new one each time.
    if refresh is None or provider in ("oneDrive", "box"):
        if refresh is not None:
            S["refresh"].pop(refresh, None)
        refresh = "wstub-refresh." + secrets.token_urlsafe(32)
        S["refresh"][refresh] = {"provider": provider, "client_id": client_id}
        answer["refresh_token"] = refresh
    if provider == "dropbox":
        answer.update(account_id=S["accounts"][provider]["id"], uid=S["accounts"][provider]["id"])
    return answer


def make_token(provider):
    def token(call):
        app = state()["apps"][provider]
        form = call.form()
        if form.get("client_id") != app["client_id"]:
            raise grant_error("invalid_client", "The client is not known.", 401)
        if app.get("client_secret") and form.get("client_secret") != app["client_secret"]:
            raise grant_error("invalid_client", "The client secret is wrong.", 401)
        grant = form.get("grant_type")
        if grant == "authorization_code":
            entry = S["codes"].pop(form.get("code", ""), None)
            if entry is None or entry["provider"] != provider or entry["expires"] < time.time():
                raise grant_error("invalid_grant", "The code is not valid (used, expired or unknown).")
            if entry["client_id"] != form.get("client_id") or entry["redirect_uri"] != form.get("redirect_uri"):
                raise grant_error("invalid_grant", "The code was given to another client or redirect address.")
            if provider != "box":
                verifier = form.get("code_verifier", "")
                digest = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b"=").decode()
                if digest != entry["challenge"]:
                    raise grant_error("invalid_grant", "The code verifier does not match the challenge.")
            return issue(provider, app["client_id"])
        if grant == "refresh_token":
            entry = S["refresh"].get(form.get("refresh_token", ""))
            if entry is None or entry["provider"] != provider or entry["client_id"] != form.get("client_id"):
                raise grant_error("invalid_grant", "The refresh token is not valid.")
            return issue(provider, app["client_id"], form["refresh_token"])
        raise grant_error("unsupported_grant_type", f"grant_type {grant!r} is not supported.")
    return token


for _p in PROVIDERS:
    route(AUTHORIZE[_p][0], "GET", AUTHORIZE[_p][1])(make_authorize(_p))
    route(TOKEN[_p][0], "POST", TOKEN[_p][1])(make_token(_p))

UNAUTHORIZED = {
    "dropbox": {"error_summary": "invalid_access_token/", "error": {".tag": "invalid_access_token"}},
    "googleDrive": {"error": {"code": 401, "message": "Request had invalid authentication credentials.",
                              "status": "UNAUTHENTICATED"}},
    "oneDrive": {"error": {"code": "InvalidAuthenticationToken", "message": "Access token is empty or invalid."}},
    "box": {"type": "error", "status": 401, "code": "unauthorized", "message": "Unauthorized"},
}


def signed_in(call, provider):
    """The account's tree, when the call carries a live access token of this provider."""
    entry = state()["tokens"].get(call.bearer() or "")
    if entry is None or entry["provider"] != provider or entry["expires"] < time.time():
        raise Refused(401, UNAUTHORIZED[provider])
    return S["trees"][provider]


# ---------------------------------------------------------------- Dropbox

def dropbox_hash(data):
    """Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block."""
    blocks = b"".join(hashlib.sha256(data[i:i + (4 << 20)]).digest() for i in range(0, len(data), 4 << 20))
    return hashlib.sha256(blocks).hexdigest()


def dropbox_entry(tree, node):
    path = "/" + tree.path(node)
    entry = {".tag": "folder" if node["folder"] else "file", "name": node["name"], "path_lower": path.lower(),
             "path_display": path, "id": node["id"]}
    if not node["folder"]:
        entry.update(size=len(node["data"]), server_modified=stamp(node["modified"]),
                     client_modified=stamp(node["modified"]), rev=f"{node['version']:09x}",
                     content_hash=dropbox_hash(node["data"]))
    return entry


def dropbox_missing(what="path"):
    return Refused(409, {"error_summary": f"{what}/not_found/.", "error": {".tag": what, what: {".tag": "not_found"}}})


def dropbox_node(tree, path, kind=None):
    if path not in ("",) and not path.startswith("/") and not path.startswith("id:"):
        raise Refused(400, "Error in call to API function: 'path' did not match pattern '(/(.|[\\r\\n])*|id:.*)'",
                      "text/plain")
    node = tree.nodes.get(path) if path.startswith("id:") else tree.find(path)
    if node is None or (kind == "folder" and not node["folder"]):
        raise dropbox_missing()
    return node


def dropbox_page(tree, folder, offset, limit):
    kids = tree.children(folder["id"])
    page = kids[offset:offset + limit]
    more = offset + limit < len(kids)
    cursor = base64.urlsafe_b64encode(json.dumps([folder["id"], offset + limit]).encode()).decode()
    return {"entries": [dropbox_entry(tree, n) for n in page], "cursor": cursor, "has_more": more}


@route("api.dropboxapi.com", "POST", r"/2/files/list_folder")
def dropbox_list(call):
    tree = signed_in(call, "dropbox")
    arg = call.json()
    folder = dropbox_node(tree, arg.get("path", ""), "folder")
    limit = max(1, min(2000, int(arg.get("limit", 2000))))
    S.setdefault("dropbox_limits", {})[folder["id"]] = limit
    return dropbox_page(tree, folder, 0, limit)


@route("api.dropboxapi.com", "POST", r"/2/files/list_folder/continue")
def dropbox_continue(call):
    tree = signed_in(call, "dropbox")
    try:
        folder_id, offset = json.loads(base64.urlsafe_b64decode(call.json()["cursor"]))
    except (KeyError, ValueError, TypeError):
        raise Refused(409, {"error_summary": "reset/..", "error": {".tag": "reset"}})
    if folder_id not in tree.nodes:
        raise dropbox_missing()
    return dropbox_page(tree, tree.nodes[folder_id], offset, S.get("dropbox_limits", {}).get(folder_id, 2000))


@route("api.dropboxapi.com", "POST", r"/2/files/get_metadata")
def dropbox_metadata(call):
    tree = signed_in(call, "dropbox")
    path = call.json().get("path", "")
    if path == "":
        raise Refused(400, "Error in call to API function: request body: path: The root folder is unsupported.",
                      "text/plain")
    return dropbox_entry(tree, dropbox_node(tree, path))


@route("api.dropboxapi.com", "POST", r"/2/files/delete_v2")
def dropbox_delete(call):
    tree = signed_in(call, "dropbox")
    node = dropbox_node(tree, call.json().get("path", ""))
    if node["id"] == tree.root:
        raise Refused(409, {"error_summary": "path_write/disallowed_name/.", "error": {".tag": "path_write"}})
    entry = dropbox_entry(tree, node)
    tree.remove(node)
    return {"metadata": entry}


@route("api.dropboxapi.com", "POST", r"/2/users/get_current_account")
def dropbox_account(call):
    signed_in(call, "dropbox")
    acc = S["accounts"]["dropbox"]
    return {"account_id": acc["id"], "email": acc["email"], "email_verified": True,
            "name": {"display_name": acc["name"], "given_name": acc["name"].split()[0]}}


def dropbox_arg(call):
    try:
        return json.loads(call.headers.get("Dropbox-API-Arg") or "")
    except ValueError:
        raise Refused(400, "Error in call to API function: Dropbox-API-Arg is not JSON.", "text/plain")


@route("content.dropboxapi.com", "POST", r"/2/files/download")
def dropbox_download(call):
    tree = signed_in(call, "dropbox")
    node = dropbox_node(tree, dropbox_arg(call).get("path", ""))
    if node["folder"]:
        raise Refused(409, {"error_summary": "path/not_file/.", "error": {".tag": "path", "path": {".tag": "not_file"}}})
    return Answer(200, node["data"], "application/octet-stream",
                  {"Dropbox-API-Result": json.dumps(dropbox_entry(tree, node), ensure_ascii=True)})


@route("content.dropboxapi.com", "POST", r"/2/files/upload")
def dropbox_upload(call):
    tree = signed_in(call, "dropbox")
    arg = dropbox_arg(call)
    path = arg.get("path", "")
    if not path.startswith("/") or path.endswith("/"):
        raise Refused(409, {"error_summary": "path/malformed_path/.", "error": {".tag": "path"}})
    existing = tree.find(path)
    if existing is not None and (existing["folder"] or arg.get("mode", "add") == "add"):
        raise Refused(409, {"error_summary": "path/conflict/file/.", "error": {".tag": "path", "reason": {
            ".tag": "conflict", "conflict": {".tag": "file"}}}})
    node, _ = tree.make_path(path, call.body)
    return dropbox_entry(tree, node)


# ---------------------------------------------------------------- Google Drive

def drive_error(status, message, reason="notFound"):
    return Refused(status, {"error": {"code": status, "message": message,
                                      "errors": [{"message": message, "domain": "global", "reason": reason}]}})


def drive_node(tree, file_id):
    node = tree.nodes.get(tree.root if file_id == "root" else file_id)
    if node is None:
        raise drive_error(404, f"File not found: {file_id}.")
    return node


def drive_file(tree, node):
    entry = {"kind": "drive#file", "id": node["id"], "name": node["name"], "mimeType": node["mime"],
             "modifiedTime": stamp(node["modified"]), "version": str(node["version"]), "trashed": node["trashed"],
             "parents": [node["parent"]] if node["parent"] else []}
    if not node["folder"] and not node["mime"].startswith("application/vnd.google-apps."):
        entry.update(size=str(len(node["data"])), md5Checksum=hashlib.md5(node["data"]).hexdigest())
    return entry


def drive_string(text):
    return re.sub(r"\\(.)", r"\1", text)


QUOTED = r"'((?:[^'\\]|\\.)*)'"


def drive_query(tree, q):
    """The files a Drive query picks; knows the clauses the program sends (joined with 'and')."""
    tests = []
    for clause in re.split(r"\s+and\s+(?=(?:[^']*'[^']*')*[^']*$)", q.strip()):
        m = re.fullmatch(r"name\s*=\s*" + QUOTED, clause)
        if m:
            tests.append(lambda n, v=drive_string(m.group(1)): n["name"] == v)
            continue
        m = re.fullmatch(QUOTED + r"\s+in\s+parents", clause)
        if m:
            pid = drive_string(m.group(1))
            pid = tree.root if pid == "root" else pid
            tests.append(lambda n, v=pid: n["parent"] == v)
            continue
        m = re.fullmatch(r"trashed\s*=\s*(true|false)", clause)
        if m:
            tests.append(lambda n, v=m.group(1) == "true": n["trashed"] == v)
            continue
        m = re.fullmatch(r"mimeType\s*=\s*" + QUOTED, clause)
        if m:
            tests.append(lambda n, v=drive_string(m.group(1)): n["mime"] == v)
            continue
        raise drive_error(400, "Invalid Value", "invalid")
    found = [n for n in tree.nodes.values() if n["id"] != tree.root and all(t(n) for t in tests)]
    return sorted(found, key=lambda n: (n["name"].lower(), n["id"]))


@route("www.googleapis.com", "GET", r"/drive/v3/files")
def drive_list(call):
    tree = signed_in(call, "googleDrive")
    found = drive_query(tree, call.arg("q", "trashed = false"))
    size = max(1, min(1000, int(call.arg("pageSize") or 100)))
    start = int(call.arg("pageToken") or 0) if (call.arg("pageToken") or "0").isdigit() else 0
    answer = {"kind": "drive#fileList", "incompleteSearch": False,
              "files": [drive_file(tree, n) for n in found[start:start + size]]}
    if start + size < len(found):
        answer["nextPageToken"] = str(start + size)
    return answer


@route("www.googleapis.com", "GET", r"/drive/v3/files/([^/]+)")
def drive_get(call, file_id):
    tree = signed_in(call, "googleDrive")
    node = drive_node(tree, file_id)
    if call.arg("alt") == "media":
        if node["folder"] or node["mime"].startswith("application/vnd.google-apps."):
            raise drive_error(403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.",
                              "fileNotDownloadable")
        return Answer(200, node["data"], node["mime"])
    return drive_file(tree, node)


@route("www.googleapis.com", "PATCH", r"/drive/v3/files/([^/]+)")
def drive_update(call, file_id):
    tree = signed_in(call, "googleDrive")
    node = drive_node(tree, file_id)
    change = call.json()
    if "trashed" in change:
        node["trashed"] = bool(change["trashed"])
    if "name" in change:
        node["name"] = str(change["name"])
    node["version"] += 1
    return drive_file(tree, node)


def multipart(call):
    """The parts of a multipart body: a list of (headers dict, bytes)."""
    m = re.search(r'boundary="?([^";]+)"?', call.headers.get("Content-Type") or "")
    if not m:
        raise Refused(400, {"error": "bad_request", "message": "No multipart boundary."})
    parts = []
    for chunk in call.body.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk[2:].partition(b"\r\n\r\n")
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        parts.append((headers, data[:-2] if data.endswith(b"\r\n") else data))
    return parts


@route("www.googleapis.com", "POST", r"/upload/drive/v3/files")
def drive_create(call):
    tree = signed_in(call, "googleDrive")
    if call.arg("uploadType") != "multipart":
        raise drive_error(400, "Invalid upload type.", "invalid")
    parts = multipart(call)
    if len(parts) != 2:
        raise drive_error(400, "Multipart upload needs a metadata part and a media part.", "badContent")
    meta = json.loads(parts[0][1] or b"{}")
    parent = drive_node(tree, (meta.get("parents") or ["root"])[0])
    node = tree.add(parent["id"], meta.get("name") or "Untitled", False, parts[1][1], None,
                    mime=meta.get("mimeType"))
    return drive_file(tree, node)


@route("www.googleapis.com", "PATCH", r"/upload/drive/v3/files/([^/]+)")
def drive_replace(call, file_id):
    tree = signed_in(call, "googleDrive")
    node = drive_node(tree, file_id)
    if node["folder"]:
        raise drive_error(400, "A folder has no content.", "invalid")
    return drive_file(tree, tree.write(node, call.body))


@route("www.googleapis.com", "GET", r"/drive/v3/about")
def drive_about(call):
    signed_in(call, "googleDrive")
    acc = S["accounts"]["googleDrive"]
    return {"user": {"kind": "drive#user", "displayName": acc["name"], "emailAddress": acc["email"]}}


# ---------------------------------------------------------------- OneDrive (Microsoft Graph)

def graph_missing():
    return Refused(404, {"error": {"code": "itemNotFound", "message": "The resource could not be found."}})


def graph_item(tree, node):
    parent = tree.nodes.get(node["parent"]) if node["parent"] else None
    item = {"id": node["id"], "name": node["name"] or "root", "lastModifiedDateTime": stamp(node["modified"]),
            "createdDateTime": stamp(node["modified"]), "eTag": f"\"{{{node['id']}}},{node['version']}\"",
            "cTag": f"\"c:{{{node['id']}}},{node['version']}\""}
    if parent is not None:
        item["parentReference"] = {"id": parent["id"], "path": "/drive/root:" + ("/" + tree.path(parent)).rstrip("/")}
    if node["folder"]:
        item.update(size=sum(len(n["data"] or b"") for n in tree.children(node["id"])),
                    folder={"childCount": len(tree.children(node["id"]))})
    else:
        item.update(size=len(node["data"]), file={"mimeType": node["mime"], "hashes": {
            "sha256Hash": hashlib.sha256(node["data"]).hexdigest().upper()}})
    return item


GRAPH_ITEM = r"/v1\.0/me/drive/root(?::/(.+?):)?"


@route("graph.microsoft.com", "GET", GRAPH_ITEM)
def graph_get(call, path):
    tree = signed_in(call, "oneDrive")
    node = tree.find(path or "")
    if node is None:
        raise graph_missing()
    return graph_item(tree, node)


@route("graph.microsoft.com", "GET", GRAPH_ITEM + r"/children")
def graph_children(call, path):
    tree = signed_in(call, "oneDrive")
    node = tree.find(path or "")
    if node is None or not node["folder"]:
        raise graph_missing()
    kids = tree.children(node["id"])
    top = max(1, min(999, int(call.arg("$top") or 200)))
    skip = int(call.arg("$skiptoken") or 0)
    answer = {"value": [graph_item(tree, n) for n in kids[skip:skip + top]]}
    if skip + top < len(kids):
        base = f"https://graph.microsoft.com{call.raw_path}"
        answer["@odata.nextLink"] = f"{base}?{urlencode({'$top': top, '$skiptoken': skip + top})}"
    return answer


@route("graph.microsoft.com", "GET", GRAPH_ITEM + r"/content")
def graph_download(call, path):
    tree = signed_in(call, "oneDrive")
    node = tree.find(path or "")
    if node is None or node["folder"]:
        raise graph_missing()
    return Answer(200, node["data"], node["mime"])


@route("graph.microsoft.com", "PUT", GRAPH_ITEM + r"/content")
def graph_upload(call, path):
    tree = signed_in(call, "oneDrive")
    existing = tree.find(path or "")
    if not path or (existing is not None and existing["folder"]):
        raise Refused(409, {"error": {"code": "nameAlreadyExists", "message": "A folder has this name."}})
    node, created = tree.make_path(path, call.body)
    return json_answer(graph_item(tree, node), 201 if created else 200)


@route("graph.microsoft.com", "DELETE", GRAPH_ITEM)
def graph_delete(call, path):
    tree = signed_in(call, "oneDrive")
    node = tree.find(path or "")
    if node is None:
        raise graph_missing()
    if node["id"] == tree.root:
        raise Refused(403, {"error": {"code": "accessDenied", "message": "The root can not be deleted."}})
    tree.remove(node)
    return Answer(204, b"", "text/plain")


@route("graph.microsoft.com", "GET", r"/v1\.0/me")
def graph_me(call):
    signed_in(call, "oneDrive")
    acc = S["accounts"]["oneDrive"]
    return {"id": acc["id"], "displayName": acc["name"], "userPrincipalName": acc["email"], "mail": acc["email"]}


# ---------------------------------------------------------------- Box

def box_error(status, code, message):
    return Refused(status, {"type": "error", "status": status, "code": code, "message": message})


def box_node(tree, item_id, folder):
    node = tree.nodes.get(item_id)
    if node is None or node["folder"] != folder:
        raise box_error(404, "not_found", "Not Found")
    return node


def box_item(tree, node):
    item = {"type": "folder" if node["folder"] else "file", "id": node["id"], "name": node["name"] or "All Files",
            "etag": str(node["version"] - 1), "modified_at": stamp(node["modified"])}
    if node["folder"]:
        item["size"] = sum(len(n["data"] or b"") for n in tree.children(node["id"]))
    else:
        item.update(size=len(node["data"]), sha1=hashlib.sha1(node["data"]).hexdigest())
    return item


@route("api.box.com", "GET", r"/2\.0/folders/([0-9]+)/items")
def box_items(call, folder_id):
    tree = signed_in(call, "box")
    node = box_node(tree, tree.root if folder_id == "0" else folder_id, True)
    kids = tree.children(node["id"])
    limit = max(1, min(1000, int(call.arg("limit") or 100)))
    offset = int(call.arg("offset") or 0)
    return {"total_count": len(kids), "entries": [box_item(tree, n) for n in kids[offset:offset + limit]],
            "offset": offset, "limit": limit, "order": [{"by": "type", "direction": "ASC"},
                                                        {"by": "name", "direction": "ASC"}]}


@route("api.box.com", "GET", r"/2\.0/files/([0-9]+)/content")
def box_download(call, file_id):
    tree = signed_in(call, "box")
    node = box_node(tree, file_id, False)
    return Answer(200, node["data"], node["mime"])


@route("api.box.com", "DELETE", r"/2\.0/files/([0-9]+)")
def box_delete(call, file_id):
    tree = signed_in(call, "box")
    tree.remove(box_node(tree, file_id, False))
    return Answer(204, b"", "text/plain")


def box_upload_parts(call):
    attributes, data = {}, None
    for headers, body in multipart(call):
        disposition = headers.get("content-disposition", "")
        if 'name="attributes"' in disposition:
            attributes = json.loads(body or b"{}")
        elif 'name="file"' in disposition:
            data = body
    if data is None:
        raise box_error(400, "bad_request", "The file part is missing.")
    return attributes, data


@route("upload.box.com", "POST", r"/api/2\.0/files/content")
def box_upload(call):
    tree = signed_in(call, "box")
    attributes, data = box_upload_parts(call)
    parent_id = (attributes.get("parent") or {}).get("id")
    parent = box_node(tree, tree.root if parent_id == "0" else parent_id, True)
    name = attributes.get("name") or ""
    if not name:
        raise box_error(400, "bad_request", "The name is missing.")
    if tree.child(parent["id"], name) is not None:
        raise box_error(409, "item_name_in_use", "Item with the same name already exists")
    node = tree.add(parent["id"], name, False, data, None)
    return json_answer({"total_count": 1, "entries": [box_item(tree, node)]}, 201)


@route("upload.box.com", "POST", r"/api/2\.0/files/([0-9]+)/content")
def box_new_version(call, file_id):
    tree = signed_in(call, "box")
    node = box_node(tree, file_id, False)
    _, data = box_upload_parts(call)
    return {"total_count": 1, "entries": [box_item(tree, tree.write(node, data))]}


@route("api.box.com", "GET", r"/2\.0/users/me")
def box_me(call):
    signed_in(call, "box")
    acc = S["accounts"]["box"]
    return {"type": "user", "id": acc["id"], "name": acc["name"], "login": acc["email"]}
