#!/usr/bin/env python3
# Checks that every R.<type>.<name> the app's sources read exists in the generated R.java; usage: build/check-r.py [R folder]
import os, re, sys

APP = ("com.quadarix.app.mono", "com.quadarix.app")
NOISE = re.compile(r'"""(?:.|\n)*?"""|"(?:\\.|[^"\\\n])*"|\'(?:\\.|[^\'\\\n])*\'|/\*(?:.|\n)*?\*/|//[^\n]*')
QUALIFIED = re.compile(r'(?<![\w.])(com\.quadarix\.app(?:\.mono)?)\.R\.(\w+)\.(\w+)')
SIMPLE = re.compile(r'(?<![\w.])R\.(\w+)\.(\w+)')


def read_r(root, pkg):
    path = os.path.join(root, *pkg.split("."), "R.java")
    if not os.path.exists(path):
        path = os.path.join(root, *APP[0].split("."), "R.java")
    names, kind = set(), None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.match(r'\s*public static final int(?:\[\])? (\w+)\s*=', line)
            if m and kind:
                names.add((kind, m.group(1)))
    return names


def uses(path):
    keep = lambda m: m.group(0) if m.group(0)[0] in "\"'" else "\n" * m.group(0).count("\n")
    text = NOISE.sub(keep, open(path, encoding="utf-8").read())
    pkg = re.search(r'^\s*package\s+([\w.]+)', text, re.M)
    pkg = pkg.group(1) if pkg else ""
    owner = pkg if pkg in APP else None
    for m in re.finditer(r'^\s*import\s+([\w.]+)\.(R|\*)\s*;?\s*$', text, re.M):
        if m.group(2) == "R":
            owner = m.group(1) if m.group(1) in APP else ""
        elif m.group(1) in APP and owner is None:
            owner = m.group(1)
    found = [(m.group(1), m.group(2), m.group(3), m.start()) for m in QUALIFIED.finditer(text)]
    if owner != "":
        found += [(owner or APP[0], m.group(1), m.group(2), m.start()) for m in SIMPLE.finditer(text)]
    for owner, kind, name, pos in found:
        yield owner, kind, name, text.count("\n", 0, pos) + 1


def main():
    root = sys.argv[1] if len(sys.argv) > 1 else "target/generated-sources/r"
    if not os.path.exists(os.path.join(root, *APP[0].split("."), "R.java")):
        sys.exit(f"no R.java under {root}: run bash build/prepare.sh first")
    known = {pkg: read_r(root, pkg) for pkg in APP}
    missing = {}
    for top, _, files in os.walk("src/main/java"):
        for name in sorted(files):
            if name.endswith((".java", ".kt")):
                path = os.path.join(top, name)
                for owner, kind, res, line in uses(path):
                    if (kind, res) not in known[owner]:
                        missing.setdefault((owner, kind, res), f"{path}:{line}")
    for (owner, kind, res), where in sorted(missing.items()):
        print(f"missing {owner}.R.{kind}.{res} ({where})")
    print(f"{len(missing)} missing")
    return 1 if missing else 0


if __name__ == "__main__":
    sys.exit(main())
