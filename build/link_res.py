#!/usr/bin/env python3
"""Links the app's resources with the library AARs' for the JVM build.

Run by Maven at generate-sources: python3 build/link_res.py <project dir> <framework-res.apk>.
1. Unpacks each AAR in target/aars: its classes (classes.jar, libs/*.jar, no META-INF) into
   target/classes, its res/ into target/aar-res/<name>/res.
2. Rewrites what Debian's aapt v1 rejects in those copies: `<id name>` items, a format on a
   redeclared android: attr, core's android:lStar attr, and ids referenced before they are made.
3. Runs aapt: R.java of tech.bellevo.syncwave, R.txt and target/resources.ap_ (with src/main/assets).
4. Writes an R class for each library package, from the names in its R.txt and the app's values.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root, framework = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
aar_res = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
symbols = os.path.join(target, "r-txt")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
app_package = "tech.bellevo.syncwave"

aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
stamp = os.path.join(aar_res, "unpacked.txt")
stamp_text = "\n".join(os.path.basename(a) for a in aars)
libraries = []  # (name, package, res dir or None, R.txt text)

fresh = not (os.path.exists(stamp) and open(stamp).read() == stamp_text)
if fresh:
    shutil.rmtree(aar_res, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_res, name)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = None
        if "AndroidManifest.xml" in names:
            m = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8", "replace"))
            package = m.group(1) if m else None
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
        if fresh:
            for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with zipfile.ZipFile(z.open(jar)) as j:
                    for entry in j.namelist():
                        if entry.startswith("META-INF") or entry.endswith("/"):
                            continue
                        dest = os.path.join(classes, entry)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, "wb") as f:
                            f.write(j.read(entry))
            if has_res:
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        z.extract(n, out)
    libraries.append((name, package, os.path.join(out, "res") if has_res else None, rtxt))

if fresh:
    # aapt v1 rejects these forms in the libraries' resources; rewrite the unpacked copies.
    for path in glob.glob(os.path.join(aar_res, "*", "res", "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
        new = new.replace('name="android:lStar"', 'name="android_lStar"')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
    # Every id of the libraries, declared once before any layout refers to it.
    ids = set()
    for _, _, _, rtxt in libraries:
        ids.update(re.findall(r"^int id (\w+) ", rtxt, re.M))
    extra = os.path.join(aar_res, "_ids", "res", "values")
    os.makedirs(extra, exist_ok=True)
    with open(os.path.join(extra, "ids.xml"), "w") as f:
        f.write("<resources>\n<attr name=\"android_lStar\" format=\"float\"/>\n")
        f.write("".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
        f.write("</resources>\n")
    with open(stamp, "w") as f:
        f.write(stamp_text)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(symbols, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", framework, "-S", os.path.join(root, "src", "main", "res"),
       "-S", os.path.join(aar_res, "_ids", "res")]
for _, _, res, _ in libraries:
    if res:
        cmd += ["-S", res]
assets = os.path.join(root, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-J", gen, "--output-text-symbols", symbols, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

# The app's values for every resource, then one R class per library package.
values = {}
for line in open(os.path.join(symbols, "R.txt")):
    parts = line.split(" ", 3)
    values[(parts[1], parts[2])] = (parts[0], parts[3].strip())
by_package = {}
for _, package, _, rtxt in libraries:
    if package and package != app_package and rtxt:
        by_package.setdefault(package, set()).update(
            (l.split(" ")[1], l.split(" ")[2]) for l in rtxt.splitlines() if l.strip())
for package, entries in by_package.items():
    types = {}
    for kind, name in entries:
        if (kind, name) in values:
            types.setdefault(kind, []).append((name,) + values[(kind, name)])
    body = ["package %s;\n\npublic final class R {" % package]
    for kind in sorted(types):
        body.append("  public static final class %s {" % kind)
        for name, jtype, value in sorted(types[kind]):
            body.append("    public static final %s %s = %s;" % (jtype, name, value))
        body.append("  }")
    body.append("}\n")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(body))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, os.path.join(target, "resources.ap_"), app_package))
