#!/usr/bin/env python3
"""Stand-in for the OGR service (application.proxy.ogr.url), which this machine lacks.

Answers the three calls the program makes (and GET /actuator/health with {"status":"UP"}), converting with ogr2ogr/ogrinfo (Debian's gdal-bin):
  GET  /api/types   the formats below whose driver ogrinfo lists as writing, as [{"name", "typeName"}]
  POST /api/export  multipart params (JSON: name, bbox), type, epsg, file (gzipped GML): the file
                    in that format and EPSG (GeoJSON and KML in WGS84), zipped; KML as a KMZ,
                    XLSX as is; a shapefile per geometry family when they are mixed
  POST /api/shpfile multipart file: a zipped shapefile as GeoJSON; 400 when it is not one
Run: python3 stubs/ogrservice/ogrservice.py [port]   (default 8098)
"""
import gzip
import io
import json
import os
import re
import subprocess
import sys
import tempfile
import zipfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# name: (ogr2ogr driver, extension, layer creation options)
FORMATS = {
    "GEOJSON": ("GeoJSON", ".geojson", ["RFC7946=YES"]),
    "KML": ("KML", ".kml", []),
    "GML": ("GML", ".gml", []),
    "SHP": ("ESRI Shapefile", ".shp", ["ENCODING=UTF-8"]),
    "MIF": ("MapInfo File", ".mif", []),
    "GPKG": ("GPKG", ".gpkg", []),
    "DXF": ("DXF", ".dxf", []),
    "XLSX": ("XLSX", ".xlsx", []),
    "CSV": ("CSV", ".csv", []),
}
FAMILIES = ("POLYGON", "LINE", "POINT")


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        raise RuntimeError(result.stderr.strip() or result.stdout.strip())
    return result.stdout


def types():
    # lines "  ESRI Shapefile -vector- (rw+v): ESRI Shapefile"; w: the driver writes
    writers = {m.group(1) for m in re.finditer(r"^  (.+?) -\S+- \(([^)]*)\)", run("ogrinfo", "--formats"), re.M)
               if "w" in m.group(2)}
    return [{"name": name, "typeName": driver} for name, (driver, _, _) in FORMATS.items() if driver in writers]


def families(source):
    """The geometry type names of the features, by family (POINT and MULTIPOINT are points)."""
    found = {}
    for line in run("ogrinfo", "-ro", "-al", "-fields=NO", "-geom=SUMMARY", source).splitlines():
        if re.match(r"  [A-Z]\S* : ", line):
            name = line.split()[0]
            family = next((f for f in FAMILIES if f in name), name)
            found.setdefault(family, set()).add(name)
    return found


def export(params, kind, epsg, data, work):
    driver, ext, lcos = FORMATS[kind]
    source = os.path.join(work, "wfs.gml")
    with open(source, "wb") as out:
        out.write(gzip.decompress(data))
    name = params.get("name") or "export"
    outdir = os.path.join(work, "out")
    os.mkdir(outdir)
    args = ["-f", driver, "-dim", "XY"]
    for lco in lcos:
        args += ["-lco", lco]
    srs = "EPSG:" + epsg
    # a source without a coordinate system (a bookmark's GML) is taken to be in the asked one
    known = "(unknown)" not in run("ogrinfo", "-ro", "-so", "-al", source)
    if not known:
        args += ["-a_srs", srs]
    elif kind not in ("GEOJSON", "KML"):
        args += ["-t_srs", srs]
    if params.get("bbox"):
        args += ["-spat", *params["bbox"].split(","), "-spat_srs", srs]
    split = families(source) if kind == "SHP" else {}
    if len(split) > 1:
        for family, names in split.items():
            where = " OR ".join("OGR_GEOMETRY='%s'" % n for n in names)
            target = os.path.join(outdir, "%s-%ss%s" % (name, family.lower(), ext))
            run("ogr2ogr", *args, "-where", where, target, source)
    else:
        run("ogr2ogr", *args, os.path.join(outdir, name + ext), source)
    files = sorted(os.listdir(outdir))
    if kind == "XLSX":
        with open(os.path.join(outdir, files[0]), "rb") as result:
            return result.read()
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as zipped:
        for file in files:
            zipped.write(os.path.join(outdir, file), file)
    return buffer.getvalue()


def shapefile(data, work):
    if not zipfile.is_zipfile(io.BytesIO(data)):
        return None
    upload = os.path.join(work, "upload.zip")
    with open(upload, "wb") as out:
        out.write(data)
    shp = [n for n in zipfile.ZipFile(upload).namelist() if n.lower().endswith(".shp")]
    if not shp:
        return None
    return run("ogr2ogr", "-f", "GeoJSON", "-lco", "COORDINATE_PRECISION=6", "/vsistdout/",
               "/vsizip/%s/%s" % (upload, shp[-1])).encode()


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
                if size == 0:
                    return b"".join(chunks)
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def parts(self):
        message = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body())
        return {p.get_param("name", header="content-disposition"): p.get_payload(decode=True)
                for p in message.iter_parts()}

    def do_GET(self):
        if self.path.rstrip("/") == "/api/types":
            self.answer(200, json.dumps(types()).encode())
        elif self.path.rstrip("/") == "/actuator/health":
            self.answer(200, b'{"status":"UP"}')
        else:
            self.answer(404, b"{}")

    def do_POST(self):
        try:
            with tempfile.TemporaryDirectory() as work:
                if self.path.startswith("/api/export"):
                    parts = self.parts()
                    kind = parts["type"].decode()
                    if kind not in FORMATS:
                        return self.answer(400, b'{"error":"format"}')
                    result = export(json.loads(parts["params"]), kind, parts["epsg"].decode(), parts["file"], work)
                    self.answer(200, result, "application/octet-stream")
                elif self.path.startswith("/api/shpfile"):
                    result = shapefile(self.parts().get("file") or b"", work)
                    if result is None:
                        self.answer(400, b"Not a SHP zip", "text/plain")
                    else:
                        self.answer(200, result)
                else:
                    self.answer(404, b"{}")
        except (KeyError, ValueError, RuntimeError, OSError, EOFError) as ex:
            self.log_error("%s", ex)
            self.answer(500, json.dumps({"error": str(ex)}).encode())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8098
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
