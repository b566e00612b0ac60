# Stand-ins for the outside web services the program calls, for running and testing it here.
# Readwise (readwise.io/api/v2: highlights in, the export out, "Authorization: Token ...") and
# Notion (api.notion.com/v1: pages made under a shared page, block children appended and read back
# page by page, "Authorization: Bearer ..." with a Notion-Version header). Accounts, tokens and the
# starting libraries and pages are in data/notes.json; what the program sends is kept in memory.
import re
import uuid
from datetime import datetime, timezone

from core import Refused, load, route

S = {}


def state():
    if not S:
        data = load("notes.json")
        S["readwise"] = data["readwise"]
        S["rw_books"] = []
        S["rw_next"] = 1
        for book in data["readwise"]["books"]:
            for h in book["highlights"]:
                add_highlight(dict(h, title=book["title"], author=book.get("author"),
                                   category=book.get("category", "books"), source_type=book.get("source", "stand-in")))
        S["notion"] = data["notion"]
        S["blocks"] = {}
        for page in data["notion"]["pages"]:
            add_page(page["id"], page["title"], None, page.get("children", []), page.get("shared", True))
    return S


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


# ---------------------------------------------------------------- Readwise

def readwise_account(call):
    header = call.headers.get("Authorization") or ""
    token = header[len("Token "):] if header.startswith("Token ") else None
    if token not in state()["readwise"]["tokens"]:
        raise Refused(401, {"detail": "Invalid token."})


def next_id():
    S["rw_next"] += 1
    return S["rw_next"]


def add_highlight(h):
    """Files one highlight under its book (title, author, category); the same text at the same place is updated."""
    title, author = h.get("title") or "", h.get("author")
    book = next((b for b in S["rw_books"] if b["title"] == title and b["author"] == author
                 and b["category"] == h.get("category", "books")), None)
    if book is None:
        book = {"user_book_id": next_id(), "title": title, "author": author, "readable_title": title,
                "source": h.get("source_type") or "api", "category": h.get("category", "books"),
                "cover_image_url": None, "book_tags": [], "document_note": None, "source_url": h.get("source_url"),
                "highlights": []}
        book["readwise_url"] = f"https://readwise.io/bookreview/{book['user_book_id']}"
        S["rw_books"].append(book)
    old = next((x for x in book["highlights"] if x["text"] == h["text"] and x["location"] == h.get("location")), None)
    stamp = now()
    if old is None:
        old = {"id": next_id(), "text": h["text"], "created_at": stamp, "book_id": book["user_book_id"], "tags": [],
               "is_favorite": False, "is_discard": False, "color": "", "external_id": None, "end_location": None,
               "url": None}
        old["readwise_url"] = f"https://readwise.io/open/{old['id']}"
        book["highlights"].append(old)
    old.update({"location": h.get("location"), "location_type": h.get("location_type", "order"),
                "note": h.get("note") or "", "highlighted_at": h.get("highlighted_at"), "updated_at": stamp})
    book["updated"] = stamp
    return book, old


@route("readwise.io", "POST", r"/api/v2/highlights/?")
def post_highlights(call):
    readwise_account(call)
    items = call.json().get("highlights")
    if not isinstance(items, list):
        raise Refused(400, {"highlights": ["This field is required."]})
    errors = [{} if isinstance(h, dict) and isinstance(h.get("text"), str) and h["text"].strip()
              else {"text": ["This field is required."]} for h in items]
    if any(errors):
        raise Refused(400, {"highlights": errors})
    touched = {}
    for h in items:
        book, hl = add_highlight(h)
        touched.setdefault(book["user_book_id"], (book, []))[1].append(hl["id"])
    return [{"id": b["user_book_id"], "title": b["title"], "author": b["author"], "category": b["category"],
             "source": b["source"], "num_highlights": len(b["highlights"]), "updated": b["updated"],
             "highlights_url": f"https://readwise.io/bookreview/{b['user_book_id']}", "modified_highlights": ids}
            for b, ids in touched.values()]


@route("readwise.io", "GET", r"/api/v2/export/?")
def export(call):
    """Books with their highlights, a page at a time (page size from the data); pageCursor is the next book's id."""
    readwise_account(call)
    books = sorted(S["rw_books"], key=lambda b: b["user_book_id"])
    if call.arg("updatedAfter"):
        books = [b for b in books if b["updated"] > call.arg("updatedAfter")]
    cursor = call.arg("pageCursor")
    if cursor:
        if not cursor.isdigit():
            raise Refused(400, {"detail": "Invalid pageCursor."})
        books = [b for b in books if b["user_book_id"] >= int(cursor)]
    size = S["readwise"]["export_page_size"]
    page, rest = books[:size], books[size:]
    return {"count": len(page), "nextPageCursor": rest[0]["user_book_id"] if rest else None, "results": page}


# ---------------------------------------------------------------- Notion

def notion_refused(status, code, message):
    return Refused(status, {"object": "error", "status": status, "code": code, "message": message})


def notion_call(call):
    if call.bearer() not in state()["notion"]["tokens"]:
        raise notion_refused(401, "unauthorized", "API token is invalid.")
    if not call.headers.get("Notion-Version"):
        raise notion_refused(400, "missing_version", "Notion-Version header failed validation: "
                                                     "Notion-Version header should be defined, instead was `undefined`.")


def canonical(block_id):
    hexes = block_id.replace("-", "").lower()
    if not re.fullmatch(r"[0-9a-f]{32}", hexes):
        return None
    return str(uuid.UUID(hexes))


def find(block_id):
    b = S["blocks"].get(canonical(block_id) or "")
    if b is None or not b["shared"]:
        raise notion_refused(404, "object_not_found",
                             f"Could not find block with ID: {block_id}. Make sure the relevant pages and databases "
                             "are shared with your integration.")
    return b


def rich(items):
    out = []
    for rt in items or []:
        content = (rt.get("text") or {}).get("content", rt.get("plain_text", ""))
        ann = {"bold": False, "italic": False, "strikethrough": False, "underline": False, "code": False,
               "color": "default"}
        ann.update(rt.get("annotations") or {})
        out.append({"type": "text", "text": {"content": content, "link": None}, "annotations": ann,
                    "plain_text": content, "href": None})
    return out


def add_block(parent_id, raw, shared=True):
    kind = raw.get("type") or next((k for k in raw if k not in ("object", "type")), None)
    if kind is None or not isinstance(raw.get(kind), dict):
        raise notion_refused(400, "validation_error", "body failed validation: a block has no type.")
    value = dict(raw[kind])
    if "rich_text" in value:
        value["rich_text"] = rich(value["rich_text"])
    block = {"object": "block", "id": str(uuid.uuid4()), "type": kind, kind: value, "has_children": False,
             "archived": False, "created_time": now(), "last_edited_time": now(),
             "parent": {"type": "page_id", "page_id": parent_id}, "children": [], "shared": shared}
    S["blocks"][block["id"]] = block
    if parent_id:
        parent = S["blocks"][parent_id]
        parent["children"].append(block["id"])
        parent["has_children"] = True
    return block


def add_page(page_id, title, parent_id, children, shared=True):
    page = {"object": "block", "id": str(uuid.UUID(page_id.replace("-", ""))), "type": "child_page",
            "child_page": {"title": title}, "has_children": False, "archived": False, "created_time": now(),
            "last_edited_time": now(), "parent": {"type": "page_id", "page_id": parent_id} if parent_id
            else {"type": "workspace", "workspace": True}, "children": [], "shared": shared}
    S["blocks"][page["id"]] = page
    if parent_id:
        S["blocks"][parent_id]["children"].append(page["id"])
        S["blocks"][parent_id]["has_children"] = True
    for child in children:
        if child.get("type") == "child_page":
            add_page(child["id"], child["title"], page["id"], child.get("children", []), shared)
        else:
            add_block(page["id"], child, shared)
    return page


def view(block):
    return {k: v for k, v in block.items() if k not in ("children", "shared")}


def check_children(children):
    if not isinstance(children, list):
        raise notion_refused(400, "validation_error", "body failed validation: body.children should be an array.")
    if len(children) > 100:
        raise notion_refused(400, "validation_error",
                             f"body failed validation: body.children.length should be ≤ `100`, instead was `{len(children)}`.")


@route("api.notion.com", "POST", r"/v1/pages")
def create_page(call):
    notion_call(call)
    body = call.json()
    parent = find((body.get("parent") or {}).get("page_id") or "")
    title_items = (((body.get("properties") or {}).get("title") or {}).get("title")) or []
    title = "".join(rt["plain_text"] for rt in rich(title_items))
    children = body.get("children") or []
    check_children(children)
    page = add_page(str(uuid.uuid4()), title, parent["id"], [])
    for child in children:
        add_block(page["id"], child)
    slug = re.sub(r"[^A-Za-z0-9]+", "-", title).strip("-")
    return {"object": "page", "id": page["id"], "created_time": page["created_time"],
            "last_edited_time": page["last_edited_time"], "archived": False,
            "parent": {"type": "page_id", "page_id": parent["id"]},
            "properties": {"title": {"id": "title", "type": "title", "title": rich(title_items)}},
            "url": f"https://www.notion.so/{slug + '-' if slug else ''}{page['id'].replace('-', '')}"}


@route("api.notion.com", "PATCH", r"/v1/blocks/([^/]+)/children")
def append_children(call, block_id):
    notion_call(call)
    parent = find(block_id)
    children = call.json().get("children")
    check_children(children)
    added = [view(add_block(parent["id"], child)) for child in children]
    return {"object": "list", "results": added, "next_cursor": None, "has_more": False, "type": "block", "block": {}}


@route("api.notion.com", "GET", r"/v1/blocks/([^/]+)/children")
def list_children(call, block_id):
    notion_call(call)
    parent = find(block_id)
    size = max(1, min(100, int(call.arg("page_size") or 100)))
    ids = parent["children"]
    start = 0
    if call.arg("start_cursor"):
        cursor = canonical(call.arg("start_cursor"))
        if cursor not in ids:
            raise notion_refused(400, "validation_error", "start_cursor provided is invalid.")
        start = ids.index(cursor)
    page = ids[start:start + size]
    more = start + size < len(ids)
    return {"object": "list", "results": [view(S["blocks"][i]) for i in page],
            "next_cursor": ids[start + size] if more else None, "has_more": more, "type": "block", "block": {}}
