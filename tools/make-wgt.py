#!/usr/bin/env python3
"""Writes a mini-program package (.wgt: a zip with manifest.json) for the runtime stand-in.
Usage: tools/make-wgt.py <out.wgt> <appId> <versionName> <versionCode>"""
import json, sys, zipfile
out, app_id, name, code = sys.argv[1:5]
manifest = {"id": app_id, "name": app_id, "version": {"name": name, "code": code}}
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as wgt:
    wgt.writestr(zipfile.ZipInfo("manifest.json", (1980, 1, 1, 0, 0, 0)), json.dumps(manifest))
