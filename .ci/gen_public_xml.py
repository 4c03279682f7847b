#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that res/ defines to its id in the given R.java.
Run after adding or removing a resource: python3 .ci/gen_public_xml.py"""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/org/britelin/epubreader/R.java")

ids, kind = {}, None
for line in open(R_JAVA):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

defined = set()
VALUE_TAGS = {"string": "string", "string-array": "array", "integer-array": "array", "array": "array",
              "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer", "style": "style",
              "attr": "attr"}
for folder in sorted(os.listdir(RES)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
            continue
        if name == "public.xml":
            continue
        text = open(path, encoding="utf-8").read()
        for tag, res_name in re.findall(r"<([\w-]+)\s[^>]*?name=\"([\w.]+)\"", text):
            if tag == "item":
                m = re.search(r"<item\s[^>]*type=\"(\w+)\"[^>]*name=\"%s\"" % re.escape(res_name), text) or \
                    re.search(r"<item\s[^>]*name=\"%s\"[^>]*type=\"(\w+)\"" % re.escape(res_name), text)
                if m:
                    defined.add((m.group(1), res_name))
            elif tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[tag], res_name))

# A resource that R.java does not name (a word only a layout uses) goes after the last id R.java gives its type,
# not into a gap that aapt would otherwise fill with it.
top = {}
for (kind, name), rid in ids.items():
    top[kind] = max(top.get(kind, rid), rid)

out = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by .ci/gen_public_xml.py: each resource at its id in R.java. -->", "<resources>"]
for kind, name in sorted(defined, key=lambda k: (ids.get((k[0], k[1].replace(".", "_")), ""), k)):
    rid = ids.get((kind, name.replace(".", "_")))
    if not rid and kind in top:
        rid = top[kind] = "0x%08x" % (int(top[kind], 16) + 1)
    if rid:
        out.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, rid))
out.append("</resources>")
with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(out) + "\n")
