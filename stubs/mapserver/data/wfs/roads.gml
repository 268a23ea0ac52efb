<?xml version="1.0" encoding="UTF-8"?>
<wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs" xmlns:gml="http://www.opengis.net/gml" xmlns:demo="http://localhost/demo" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://localhost/demo @BASE@/wfs?service=WFS&amp;version=1.1.0&amp;request=DescribeFeatureType&amp;typeName=demo:roads http://www.opengis.net/wfs @BASE@/schemas/wfs/1.1.0/wfs.xsd">
  <gml:featureMember><demo:roads gml:id="roads.1"><demo:name>Tartu maantee</demo:name><demo:geom><gml:LineString srsName="urn:ogc:def:crs:EPSG::3301"><gml:posList>6589000 542000 6589400 542600 6589900 542800</gml:posList></gml:LineString></demo:geom></demo:roads></gml:featureMember>
  <gml:featureMember><demo:roads gml:id="roads.2"><demo:name>Ristmik</demo:name><demo:geom><gml:Point srsName="urn:ogc:def:crs:EPSG::3301"><gml:pos>6589200 542300</gml:pos></gml:Point></demo:geom></demo:roads></gml:featureMember>
</wfs:FeatureCollection>
