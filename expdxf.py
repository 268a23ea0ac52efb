#!/usr/bin/env python3
"""Writes one layer of a vector file (the GML of an export) as a DXF drawing, for ExportDxfProvider.

The geometries (polygons as outlines) go on a DXF layer named after the layer; each feature also
gets a text label of its -t fields, placed at the -x/-y field coordinates when both are given, else
at the point itself or at the mean of the vertices of a line or of a polygon's outer ring. The
conversion is done by ogr2ogr (Debian's gdal-bin); the program runs this script from its working
directory.

python3 expdxf.py -i INPUT -o OUTPUT.dxf -l LAYER -t FIELD[,FIELD...] [-x FIELD -y FIELD]
Exit codes: 0 written; 1 bad arguments; 2 input not found or unreadable; 3 output not written;
4 layer not found; 5 written, but the layer holds no features.
"""
import argparse
import json
import os
import subprocess
import sys
import tempfile


class Parser(argparse.ArgumentParser):
    def error(self, message):
        print(message, file=sys.stderr)
        sys.exit(1)


def run(*args):
    return subprocess.run(args, capture_output=True, text=True)


def label_point(geometry):
    coords, kind = geometry["coordinates"], geometry["type"]
    if kind == "Point":
        return coords[:2]
    points = {"MultiPoint": coords, "LineString": coords, "MultiLineString": coords[0],
              "Polygon": coords[0], "MultiPolygon": coords[0][0]}.get(kind)
    if not points:
        return None
    return [sum(p[0] for p in points) / len(points), sum(p[1] for p in points) / len(points)]


def main():
    parser = Parser()
    parser.add_argument("-i", required=True)
    parser.add_argument("-o", required=True)
    parser.add_argument("-l", required=True)
    parser.add_argument("-t", required=True)
    parser.add_argument("-x")
    parser.add_argument("-y")
    args = parser.parse_args()
    if not os.path.isfile(args.i):
        return 2
    info = run("ogrinfo", "-ro", "-q", args.i)
    if info.returncode != 0:
        return 2
    # "1: name (Geometry type)"; a WFS type name "ns:name" is read from GML as "name"
    layers = [line.split(": ", 1)[1].split(" (")[0] for line in info.stdout.splitlines() if ": " in line]
    layer = args.l if args.l in layers else args.l.split(":")[-1]
    if layer not in layers:
        return 4
    read = run("ogr2ogr", "-f", "GeoJSON", "/vsistdout/", args.i, layer)
    if read.returncode != 0:
        return 2
    fields = [field for field in args.t.split(",") if field]
    features = []
    for feature in json.loads(read.stdout)["features"]:
        geometry, props = feature["geometry"], feature["properties"]
        if not geometry:
            continue
        features.append({"type": "Feature", "geometry": geometry, "properties": {"Layer": layer}})
        text = " ".join(str(props[f]) for f in fields if props.get(f) not in (None, ""))
        point = label_point(geometry)
        if args.x and args.y and props.get(args.x) is not None and props.get(args.y) is not None:
            point = [float(props[args.x]), float(props[args.y])]
        if text and point:
            style = 'LABEL(f:"Arial",t:"%s")' % text.replace('"', "'")
            features.append({"type": "Feature", "geometry": {"type": "Point", "coordinates": point},
                             "properties": {"Layer": layer, "OGR_STYLE": style}})
    with tempfile.TemporaryDirectory() as work:
        source = os.path.join(work, "features.geojson")
        with open(source, "w", encoding="utf-8") as out:
            json.dump({"type": "FeatureCollection", "features": features}, out)
        if os.path.exists(args.o):
            os.remove(args.o)
        if run("ogr2ogr", "--config", "DXF_WRITE_HATCH", "FALSE", "-f", "DXF", args.o, source).returncode != 0 or not os.path.isfile(args.o):
            return 3
    return 0 if features else 5


if __name__ == "__main__":
    sys.exit(main())
