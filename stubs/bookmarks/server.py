#!/usr/bin/env python3
"""Stand-in for three outside servers the program calls (none of them exists on this machine):

- the bookmark service (setting application.proxy.bookmark.url = http://HOST:PORT/bookmarks), as
  ServiceBookmarkProvider calls it: POST/PUT/DELETE/GET bookmark/{key}, GET meta/{key},
  PUT title/{key}, GET user/{owner}, GET group/{group}. Bookmarks live in memory, or as one JSON
  file each in --folder.
- the authorizer API (application.authorizer.service.url = http://HOST:PORT/authorizer), as
  UserAuthorizerApiService calls it: GET authority/{userid}, GET secured-resources,
  GET organizations, POST register/{userid}. Its answers come from the --users file.
- the statistics collector (application.collect.statistics.url = http://HOST:PORT/statistics/events),
  as StatisticsCollectorService and its health indicator call it: POST of event records (bearer
  token required), GET /actuator/health. Received records are kept, and appended to
  <folder>/events.jsonl when --folder is given.

Usage: python3 stubs/bookmarks/server.py [--port 8091] [--folder DIR] [--users stubs/bookmarks/users.json]
"""
import argparse, json, os, re, threading
from datetime import datetime
from urllib.parse import unquote
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

KEY = re.compile(r"^[A-Za-z0-9_-]+$")
LOCK = threading.Lock()


class Store:
    """Bookmark records by key: key, application, title, comment, value, owner, groupid, count, timestamps."""

    def __init__(self, folder):
        self.folder, self.marks = folder, {}
        if folder:
            os.makedirs(folder, exist_ok=True)
            for name in os.listdir(folder):
                if name.endswith(".json"):
                    with open(os.path.join(folder, name), encoding="utf-8") as f:
                        self.marks[name[:-5]] = json.load(f)

    def save(self, mark):
        self.marks[mark["key"]] = mark
        if self.folder:
            with open(os.path.join(self.folder, mark["key"] + ".json"), "w", encoding="utf-8") as f:
                json.dump(mark, f)

    def delete(self, key):
        del self.marks[key]
        if self.folder:
            os.remove(os.path.join(self.folder, key + ".json"))


def now():
    return datetime.now().isoformat(timespec="seconds")


def meta(mark):
    return {k: mark[k] for k in ("key", "application", "title", "comment", "count", "lastused",
                                 "stampcre", "stampupd", "owner", "groupid")}


class Handler(BaseHTTPRequestHandler):
    store = users = events = folder = None

    def answer(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
        data = b""
        while (size := int(self.rfile.readline().split(b";")[0], 16)) > 0:
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return json.loads(data or b"null")

    def route(self, method):
        path = self.path.split("?")[0]
        m = re.search(r"/(bookmark|meta|title|user|group|authority|register)/([^/]+)$", path)
        if m:
            return self.bookmarks(method, m.group(1), unquote(m.group(2))) if m.group(1) not in (
                "authority", "register") else self.authorizer(method, m.group(1), unquote(m.group(2)))
        if path.endswith("/organizations") and method == "GET":
            return self.answer(200, self.users["organizations"])
        if path.endswith("/secured-resources") and method == "GET":
            return self.answer(200, self.users["resources"])
        if path.endswith("/actuator/health") and method == "GET":
            return self.answer(200, {"status": "UP", "components": {
                "events": {"status": "UP", "details": {"received": len(self.events)}}}})
        if path.endswith("/events") and method == "POST":
            return self.collect()
        self.answer(404, {"error": "unknown path " + path})

    def bookmarks(self, method, kind, key):
        marks = self.store.marks
        if kind in ("user", "group") and method == "GET":
            field = "owner" if kind == "user" else "groupid"
            return self.answer(200, [meta(m) for m in marks.values() if m[field] == key
                                     and (kind == "group" or m["groupid"] is None)])
        if not KEY.match(key):
            return self.answer(400, {"error": "invalid key"})
        mark = marks.get(key)
        if kind == "bookmark" and method == "POST":
            if mark is not None:
                return self.answer(409, {"error": "key exists"})
            b = self.body()
            if not b or not b.get("application") or not b.get("value"):
                return self.answer(400, {"error": "application and value required"})
            self.store.save({"key": key, "application": b["application"], "title": b.get("title"),
                             "comment": b.get("comment"), "value": b["value"], "owner": b.get("owner"),
                             "groupid": b.get("group"), "count": 0, "lastused": None,
                             "stampcre": now(), "stampupd": now()})
            return self.answer(201)
        if mark is None:
            return self.answer(404, {"error": "unknown bookmark " + key})
        if kind == "meta" and method == "GET":
            return self.answer(200, meta(mark))
        if kind == "bookmark" and method == "GET":
            mark.update(count=mark["count"] + 1, lastused=now())
            self.store.save(mark)
            return self.answer(200, {"key": key, "application": mark["application"], "bookmark": mark["value"],
                                     "title": mark["title"], "comment": mark["comment"]})
        if kind == "bookmark" and method == "PUT":
            mark.update(value=self.body()["value"], stampupd=now())
            self.store.save(mark)
            return self.answer(200)
        if kind == "title" and method == "PUT":
            b = self.body()
            mark.update(title=b.get("title"), comment=b.get("comment"), stampupd=now())
            self.store.save(mark)
            return self.answer(200)
        if kind == "bookmark" and method == "DELETE":
            self.store.delete(key)
            return self.answer(200)
        self.answer(405, {"error": method + " not allowed"})

    def authorizer(self, method, kind, userid):
        user = self.users["users"].get(userid)
        if user is None:
            return self.answer(404, {"error": "unknown user " + userid})
        if kind == "authority" and method == "GET":
            return self.answer(200, user["rights"])
        if kind == "register" and method == "POST":
            user.setdefault("sessions", []).append(self.body())
            return self.answer(202)
        self.answer(405, {"error": method + " not allowed"})

    def collect(self):
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.answer(401, {"error": "bearer token required"})
        records = self.body()
        self.events.extend(records)
        if self.folder:
            with open(os.path.join(self.folder, "events.jsonl"), "a", encoding="utf-8") as f:
                f.writelines(json.dumps(r) + "\n" for r in records)
        self.answer(202)

    def locked(self, method):
        with LOCK:
            self.route(method)

    def do_GET(self):
        self.locked("GET")

    def do_POST(self):
        self.locked("POST")

    def do_PUT(self):
        self.locked("PUT")

    def do_DELETE(self):
        self.locked("DELETE")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=8091)
    args.add_argument("--folder", help="keep bookmarks and received events here (default: in memory)")
    args.add_argument("--users", default=os.path.join(here, "users.json"))
    a = args.parse_args()
    with open(a.users, encoding="utf-8") as f:
        Handler.users = json.load(f)
    Handler.store, Handler.events, Handler.folder = Store(a.folder), [], a.folder
    print(f"bookmark service, authorizer API and statistics collector on port {a.port}", flush=True)
    ThreadingHTTPServer(("localhost", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
