#!/usr/bin/env python3
"""Stand-in for the map servers (WMS/WFS) and module servers the proxy talks to.

GET answers come from the data folder the way such servers answer:
  ?SERVICE=WMS&REQUEST=GetCapabilities[&VERSION=1.1.1|1.3.0]  data/wms/capabilities-<version>.xml
  ?SERVICE=WFS&REQUEST=GetCapabilities                        data/wfs/capabilities-<version>.xml
  ?SERVICE=WFS&REQUEST=DescribeFeatureType&TYPENAME=ns:layer  data/wfs/<layer>.xsd
  ?SERVICE=WFS&REQUEST=GetFeature&TYPENAME(S)=ns:layer        data/wfs/<layer>.gml
  other paths (module-info.json, actuator/health)             data/<path>, or data/<path>.json
XML goes out as text/xml; "@BASE@" in a file becomes this server's address as the client called it.
An unknown layer gets an OGC ExceptionReport (status 200 as WFS 1.x servers answer, 400 for 2.0.0). A POSTed
<GetFeature> (typeName and version read from its XML) is answered like the GET one; other POST, PUT
and DELETE answer with a JSON echo of what arrived: method, path, query, headers and body.
Start: python3 stubs/mapserver/mapserver.py [port] [data folder]   (default 8099, ./data)
"""
import json
import os
import re
import sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qsl

DATA = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data"))
TYPES = {".xml": "text/xml", ".xsd": "text/xml", ".gml": "text/xml; subtype=gml/3.1.1", ".json": "application/json"}
VERSIONS = {"wms": "1.3.0", "wfs": "1.1.0"}

EXCEPTION = """<?xml version="1.0" encoding="UTF-8"?>
<ows:ExceptionReport xmlns:ows="http://www.opengis.net/ows/1.1" version="2.0.0">
  <ows:Exception exceptionCode="{code}" locator="{locator}">
    <ows:ExceptionText>{text}</ows:ExceptionText>
  </ows:Exception>
</ows:ExceptionReport>
"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        url = urlsplit(self.path)
        params = {k.lower(): v for k, v in parse_qsl(url.query)}
        service, request = params.get("service", "").lower(), params.get("request", "").lower()
        if service in VERSIONS and request:
            self.ogc(service, request, params)
        else:
            self.file(url.path.strip("/"))

    def ogc(self, service, request, params):
        layer = (params.get("typenames") or params.get("typename") or "").split(":")[-1]
        if request == "getcapabilities":
            name = "capabilities-%s.xml" % params.get("version", VERSIONS[service])
        elif service == "wfs" and request == "describefeaturetype":
            name = layer + ".xsd"
        elif service == "wfs" and request == "getfeature":
            name = layer + ".gml"
        else:
            return self.exception("OperationNotSupported", "request", "No such operation: " + request, 400)
        path = os.path.join(DATA, service, name)
        if not layer and request != "getcapabilities" or not self.inside(path) or not os.path.isfile(path):
            locator = "version" if request == "getcapabilities" else "typeName"
            return self.exception("InvalidParameterValue", locator, "Unknown %s: %s" % (locator, layer or params.get("version")),
                                  400 if params.get("version") == "2.0.0" else 200)
        self.send(200, TYPES[os.path.splitext(path)[1]], self.read(path))

    def file(self, name):
        for path in (os.path.join(DATA, name), os.path.join(DATA, name) + ".json"):
            if name and self.inside(path) and os.path.isfile(path):
                return self.send(200, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"), self.read(path))
        self.send(404, "application/json", b'{"status":404,"error":"Not Found"}')

    def echo(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else self.chunked()
        text = body.decode("utf-8", "replace")
        if self.command == "POST" and re.search(r"<(\w+:)?GetFeature[\s>]", text):
            params = dict(re.findall(r'\b(typeNames?|version)="([^"]*)"', text))
            return self.ogc("wfs", "getfeature", {k.lower(): v for k, v in params.items()})
        answer = {"method": self.command, "path": url.path, "query": url.query,
                  "headers": dict(self.headers.items()), "body": body.decode("utf-8", "replace")}
        self.send(200, "application/json", json.dumps(answer, indent=1).encode())

    do_POST = do_PUT = do_DELETE = echo

    def chunked(self):
        body = b""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if not size:
                    return body
                body += chunk
        return body

    def exception(self, code, locator, text, status):
        self.send(status, "text/xml", EXCEPTION.format(code=code, locator=locator, text=text).encode())

    def read(self, path):
        with open(path, "rb") as f:
            data = f.read()
        return data.replace(b"@BASE@", ("http://" + self.headers.get("Host", "localhost")).encode())

    @staticmethod
    def inside(path):
        return os.path.abspath(path).startswith(DATA + os.sep)

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("map server and module stand-in on http://localhost:%d serving %s" % (port, DATA), flush=True)
    ThreadingHTTPServer(("", port), Handler).serve_forever()
