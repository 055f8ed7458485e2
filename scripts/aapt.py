#!/usr/bin/env python3
"""Runs Debian's aapt (v1) on src/main/res and on the res/ of every AAR on the class path, making R.java
(the app's package and each library package with resources) and the resource apk that Robolectric loads.
Arguments: target folder, framework-res.apk, local repository, class path."""
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target, framework, repo, classpath = sys.argv[1:5]
aars = os.path.join(target, "aar")


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([\w.]+):", out))


def clean(folder, known):
    """aapt v1 takes neither aapt2's <id name=…/> nor attributes newer than the framework it links with."""
    def unknown(m):
        return m.group(1) not in known
    for base, _, files in os.walk(folder):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(base, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            new = re.sub(r"<id name=", '<item type="id" name=', text)
            new = re.sub(r'<item name="android:([\w.]+)"[^>]*?(/>|>.*?</item>)',
                         lambda m: "" if unknown(m) else m.group(0), new, flags=re.S)
            new = re.sub(r'<attr name="android:([\w.]+)"\s*/>', lambda m: "" if unknown(m) else m.group(0), new)
            new = re.sub(r'\sandroid:([\w.]+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), new)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


def unpack(aar, known):
    dest = os.path.join(aars, os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml"):
                    z.extract(n, dest)
        if os.path.isdir(os.path.join(dest, "res")):
            clean(os.path.join(dest, "res"), known)
    rtxt = os.path.join(dest, "R.txt")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        return None
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    return os.path.join(dest, "res"), re.search(r'package="([\w.]+)"', manifest).group(1)


def main():
    os.makedirs(aars, exist_ok=True)
    known = framework_attrs()
    libs = []
    for jar in classpath.split(os.pathsep):
        aar = jar[:-4] + ".aar"
        if jar.startswith(repo) and os.path.exists(aar):
            lib = unpack(aar, known)
            if lib and os.path.isdir(lib[0]):
                libs.append(lib)
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", framework, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res, _ in libs:
        cmd += ["-S", res]
    packages = sorted({p for _, p in libs})
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)


if __name__ == "__main__":
    main()
