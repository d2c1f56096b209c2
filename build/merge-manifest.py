#!/usr/bin/env python3
"""Merges the AARs' manifests into the app's, as Android's build does: their permissions and the
components, providers and meta-data of their <application>, with ${applicationId} filled in.
Usage: merge-manifest.py <app manifest> <out> <aar manifest>..."""
import sys
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])

app_file, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
tree = ET.parse(app_file)
root = tree.getroot()
package = root.get("package")
application = root.find("application")
present = {(e.tag, e.get(A + "name")): e for e in list(root) + list(application)}


def add(parent, element):
    """Adds element to parent; one of the same name that is there already takes its new children."""
    key = (element.tag, element.get(A + "name"))
    if element.get(TOOLS + "node") == "remove":
        return
    if key in present:
        known = {(c.tag, c.get(A + "name")) for c in present[key]}
        for child in element:
            if (child.tag, child.get(A + "name")) not in known:
                fill(child)
                present[key].append(child)
        return
    present[key] = element
    fill(element)
    parent.append(element)


def fill(element):
    for e in element.iter():
        for k, v in list(e.attrib.items()):
            if k.startswith(TOOLS):
                del e.attrib[k]
            else:
                e.set(k, v.replace("${applicationId}", package))


for lib in libs:
    lib_root = ET.parse(lib).getroot()
    for e in lib_root.findall("uses-permission"):
        add(root, e)
    lib_app = lib_root.find("application")
    if lib_app is not None:
        for e in lib_app:
            add(application, e)
tree.write(out, encoding="utf-8", xml_declaration=True)
