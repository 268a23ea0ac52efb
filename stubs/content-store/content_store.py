#!/usr/bin/env python3
"""Stand-in for the configuration content store and the dictionary store.

Serves a store folder (the layout of the file store: <folder>/store/applications/<appid>/...,
<folder>/store/layers/<layerId>.json, dictionaries as <folder>/<name>.json) over the HTTP calls of
ConfigurationContentStoreManager and DictionaryContentStoreReader:

  GET /applications              [{appid, hidden, files, timestamp}]
  GET /layers                    [{name, tags, meta, visual, hidden, timestamp}]
  GET /application/<appid>       application.json
  GET /layer/<layerId>           layers/<layerId>.json
  GET /file/<appid>/<file>       a file of the application's folder
  GET /dictionaries              [{name, timestamp}]
  GET /dictionary/<name>         <name>.json
  GET /actuator/health           {"status":"UP"}

The metadata is computed from the files on every call. Usage: content_store.py PORT FOLDER
"""
import datetime
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "sample")
STORE = os.path.join(ROOT, "store")
APPS = os.path.join(STORE, "applications")
LAYERS = os.path.join(STORE, "layers")


def stamp(*paths):
    newest = max(os.path.getmtime(p) for p in paths)
    return datetime.datetime.fromtimestamp(newest).isoformat()


def read_json(path):
    with open(path, encoding="utf-8-sig") as f:
        return json.load(f)


def is_set(value):
    return value is not None and str(value).strip() != ""


def applications():
    result = []
    for appid in sorted(os.listdir(APPS)):
        folder = os.path.join(APPS, appid)
        conf = os.path.join(folder, "application.json")
        if not os.path.isfile(conf):
            continue
        files = sorted(f for f in os.listdir(folder) if os.path.isfile(os.path.join(folder, f)))
        hidden = read_json(conf).get("hidden")
        result.append({"appid": appid, "hidden": hidden is True or hidden == "true", "files": files,
                       "timestamp": stamp(*(os.path.join(folder, f) for f in files))})
    return result


def layers():
    result = []
    for name in sorted(os.listdir(LAYERS)):
        path = os.path.join(LAYERS, name)
        if not name.endswith(".json") or not os.path.isfile(path):
            continue
        layer = read_json(path)
        result.append({"name": name[:-5], "tags": layer.get("tags"), "meta": layer.get("metainfo"),
                       "visual": bool(layer.get("map")), "hidden": is_set(layer.get("hidden")),
                       "timestamp": stamp(path)})
    return result


def dictionaries():
    return [{"name": name[:-5], "timestamp": stamp(os.path.join(ROOT, name))}
            for name in sorted(os.listdir(ROOT)) if name.endswith(".json")]


def inside(base, *parts):
    """The file named by parts under base, or None when it escapes base or does not exist."""
    path = os.path.realpath(os.path.join(base, *parts))
    return path if path.startswith(os.path.realpath(base) + os.sep) and os.path.isfile(path) else None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [unquote(p) for p in urlsplit(self.path).path.split("/") if p]
        listings = {"applications": applications, "layers": layers, "dictionaries": dictionaries}
        try:
            if parts == ["actuator", "health"]:
                return self.send(200, b'{"status":"UP"}', "application/json")
            if len(parts) == 1 and parts[0] in listings:
                return self.send(200, json.dumps(listings[parts[0]]()).encode(), "application/json")
            path = None
            if len(parts) == 2 and parts[0] == "application":
                path = inside(APPS, parts[1], "application.json")
            elif len(parts) == 2 and parts[0] == "layer":
                path = inside(LAYERS, parts[1] + ".json")
            elif len(parts) == 3 and parts[0] == "file":
                path = inside(APPS, parts[1], parts[2])
            elif len(parts) == 2 and parts[0] == "dictionary":
                path = inside(ROOT, parts[1] + ".json")
            if path is None:
                return self.send(404, b'{"error":"not found"}', "application/json")
            with open(path, "rb") as f:
                body = f.read()
            self.send(200, body, mimetypes.guess_type(path)[0] or "application/octet-stream")
        except (OSError, ValueError) as ex:
            self.send(500, json.dumps({"error": str(ex)}).encode(), "application/json")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    print(f"content store on port {port} serving {ROOT}", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
