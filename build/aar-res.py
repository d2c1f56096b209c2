#!/usr/bin/env python3
"""Makes an AAR's res/ readable by aapt 10, in place: <id name="x"/> becomes <item type="id" name="x"/>,
the newer <macro> resources are inlined where @macro/ names them, an attr named twice in one
declare-styleable is kept once, a framework attr is not given a format again, a fraction dimen is
an item of format fraction, and @id/ references in files become @+id/ (aapt 10 wants ids declared
before use). Usage: aar-res.py <res dir>"""
import pathlib, re, sys

res = pathlib.Path(sys.argv[1])
files = list(res.rglob("*.xml"))
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
macros = {}
for f in files:
    if f.parent.name.startswith("values"):
        macros.update(dict(macro.findall(f.read_text(encoding="utf-8"))))
while any("@macro/" in v for v in macros.values()):
    macros = {k: re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], v) for k, v in macros.items()}


def once(styleable):
    """The styleable with each attr kept at its first declaration."""
    seen = set()

    def keep(m):
        if m.group(1) in seen:
            return ""
        seen.add(m.group(1))
        return m.group(0)
    return re.sub(r'\s*<attr name="([^"]+)"(?:\s*/>|[^>]*>.*?</attr>)', keep, styleable.group(0), flags=re.S)


for f in files:
    text = f.read_text(encoding="utf-8")
    new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if f.parent.name.startswith("values"):
        new = macro.sub("", new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", once, new, flags=re.S)
    else:
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        f.write_text(new, encoding="utf-8")
