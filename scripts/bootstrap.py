#!/usr/bin/env python3
"""Makes the androidx AARs usable by Maven: for each dependency whose .jar is missing but whose .aar
exists, installs the AAR's classes.jar as that .jar in the local repository. Run before the build."""
import os
import re
import subprocess
import sys
import tempfile
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MVN = ["mvn", "-B", "-ntp", "-Dstyle.color=never"]
DEP = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"


def mvn(args, cwd=ROOT):
    r = subprocess.run(MVN + args, cwd=cwd, capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def local_repo():
    with tempfile.TemporaryDirectory() as d:
        code, out = mvn(["help:evaluate", "-Dexpression=settings.localRepository", "-q", "-DforceStdout"], cwd=d)
    return re.sub(r"\x1b\[[0-9;]*m", "", out).strip().splitlines()[-1].strip()


def install_handler(repo):
    """The build extension of scripts/aar-handler: type aar means the jar beside the AAR."""
    folder = os.path.join(repo, "ru", "lannerel", "build", "aar-handler", "1.0")
    os.makedirs(folder, exist_ok=True)
    src = os.path.join(ROOT, "scripts", "aar-handler")
    with zipfile.ZipFile(os.path.join(folder, "aar-handler-1.0.jar"), "w") as z:
        for base, _, files in os.walk(src):
            for name in files:
                path = os.path.join(base, name)
                z.write(path, os.path.relpath(path, src))
    with open(os.path.join(folder, "aar-handler-1.0.pom"), "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>ru.lannerel.build</groupId>"
                "<artifactId>aar-handler</artifactId><version>1.0</version></project>")
    with open(os.path.join(folder, "_remote.repositories"), "w") as f:
        f.write("aar-handler-1.0.jar>=\naar-handler-1.0.pom>=\n")


def missing_jars(out):
    found = set()
    for line in out.splitlines():
        if "could not be resolved" in line or "Could not find artifact" in line or "Missing" in line:
            line = line.split("resolved:", 1)[-1].split("artifact", 1)[-1]
            for g, a, v in re.findall(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)", line):
                found.add((g, a, v))
    return found


def fetch_aars(arts):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in sorted(arts))
    pom = ("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId>"
           f"<version>1</version><dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(pom)
        code, out = mvn([f"{DEP}:resolve"], cwd=d)
        if code:
            print(out[-4000:])


def install(repo, arts):
    for g, a, v in arts:
        folder = os.path.join(repo, *g.split("."), a, v)
        aar = os.path.join(folder, f"{a}-{v}.aar")
        if not os.path.exists(aar):
            print(f"no aar for {g}:{a}:{v}")
            continue
        jar = os.path.join(folder, f"{a}-{v}.jar")
        with zipfile.ZipFile(aar) as z, open(jar, "wb") as out:
            if "classes.jar" in z.namelist():
                out.write(z.read("classes.jar"))
            else:  # an AAR of resources only: an empty jar
                with zipfile.ZipFile(out, "w"):
                    pass
        with open(os.path.join(folder, "_remote.repositories"), "a") as f:
            f.write(f"{a}-{v}.jar>=\n")


def main():
    repo = local_repo()
    install_handler(repo)
    for _ in range(10):
        code, out = mvn([f"{DEP}:resolve", f"{DEP}:resolve-plugins"] + sys.argv[1:])
        arts = missing_jars(out)
        if code == 0 and not arts:
            print("bootstrap: all dependencies resolve")
            return 0
        if not arts:
            print(out[-6000:])
            return 1
        print(f"bootstrap: installing {len(arts)} AAR classes as jars")
        fetch_aars(arts)
        install(repo, arts)
    return 1


if __name__ == "__main__":
    sys.exit(main())
