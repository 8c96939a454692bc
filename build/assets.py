#!/usr/bin/env python3
"""Builds the app's assets and the local stand-in server's files into the build directory.

src/main/assets/**          -> <build>/assets/**            (copied as they are)
src/main/sql/<path>.sql      -> <build>/assets/<path>        (an SQLite database made from the SQL text)
stubs/localserver/data/**.sql -> <build>/localserver/**      (the same, for the files the local server serves)
"""
import os, shutil, sqlite3, sys

build = sys.argv[1] if len(sys.argv) > 1 else "target"


def make_db(sql_file, out):
    os.makedirs(os.path.dirname(out), exist_ok=True)
    if os.path.exists(out):
        os.remove(out)
    con = sqlite3.connect(out)
    with open(sql_file, encoding="utf-8") as f:
        con.executescript(f.read())
    con.commit()
    con.close()


def build_tree(src, dst):
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if name.endswith(".sql"):
                make_db(path, os.path.join(dst, rel[:-4]))


assets = os.path.join(build, "assets")
shutil.rmtree(assets, ignore_errors=True)
if os.path.isdir("src/main/assets"):
    shutil.copytree("src/main/assets", assets)
os.makedirs(assets, exist_ok=True)
build_tree("src/main/sql", assets)
build_tree("stubs/localserver/data", os.path.join(build, "localserver"))
