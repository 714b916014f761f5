#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks the classes of the support library AARs (target/aar/main) into target/classes and
   those that only the tests bring (target/aar/test) into target/test-classes.
2. Merges src/main/res with a generated values/public.xml that pins every resource an R class of
   the tree names to that id, so the first commit's R classes stay right.
3. Runs Debian's aapt: target/resources.ap_ and the R classes of the app, of the packages named
   on the command line and of the AARs that have resources.
4. Builds the empty stand-ins of the SDK's native libraries (stubs/native) into target/native.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.renrinix.freeflight3"


def unpack_aars():
    libs = []
    main = set()
    for kind, dest in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aar", kind, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            if kind == "test" and name in main:
                continue
            main.add(name)
            out = os.path.join(T, "aar", "unpacked", name)
            if not os.path.isdir(out):
                with zipfile.ZipFile(aar) as z:
                    z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(os.path.join(T, dest), [n for n in z.namelist() if n.endswith(".class")])
            res = os.path.join(out, "res")
            if kind == "main" and os.path.isdir(res) and os.listdir(res):
                package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
                libs.append((res, package))
    return libs


def r_ids():
    """type -> name -> id from every R class in the tree."""
    ids = {}
    for path in glob.glob(os.path.join(ROOT, "src/main/java/**/R.java"), recursive=True):
        src = open(path, encoding="utf-8").read()
        for m in re.finditer(r"public static final class (\w+)\s*\{(.*?)\n\s*\}", src, re.S):
            kind = m.group(1)
            if kind == "styleable":
                continue
            # Ids are set in the declaration or in a static block of the class.
            for n, v in re.findall(r"(?:int |^\s*)(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", m.group(2), re.M):
                ids.setdefault(kind, {}).setdefault(n, int(v, 0))
    return ids


FILE_TYPES = {"drawable", "mipmap", "layout", "anim", "animator", "menu", "raw", "xml", "color",
              "font", "interpolator", "transition"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
              "integer": "integer", "array": "array", "string-array": "array", "integer-array": "array",
              "plurals": "plurals", "attr": "attr", "fraction": "fraction"}


def defined(res):
    found = set()
    for d in os.listdir(res):
        kind = d.split("-")[0]
        for f in glob.glob(os.path.join(res, d, "*")):
            if kind in FILE_TYPES:
                found.add((kind, os.path.basename(f).split(".")[0]))
            if f.endswith(".xml"):
                text = open(f, encoding="utf-8").read()
                found.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))
                if kind == "values":
                    for el in ET.fromstring(text):
                        name = el.get("name")
                        if el.tag in VALUE_TAGS:
                            found.add((VALUE_TAGS[el.tag], name.replace(".", "_")))
                        elif el.tag == "item" and el.get("type"):
                            found.add((el.get("type"), name))
                        elif el.tag == "declare-styleable":
                            found.update(("attr", a.get("name")) for a in el.iter("attr")
                                         if not a.get("name").startswith("android:"))
    return found


def merged_res():
    src = os.path.join(ROOT, "src/main/res")
    res = os.path.join(T, "res")
    shutil.rmtree(res, ignore_errors=True)
    if os.path.isdir(src):
        shutil.copytree(src, res)
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    ids = r_ids()
    item_ids = set()
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        item_ids.update(re.findall(r'<item\s+type="id"\s+name="(\w+)"', open(f, encoding="utf-8").read()))
        item_ids.update(re.findall(r'<item\s+name="(\w+)"\s+type="id"', open(f, encoding="utf-8").read()))
    names = {}
    for kind, name in sorted(defined(res)):
        if name in ids.get(kind, {}):
            names[(kind, name)] = ids[kind][name]
    with open(os.path.join(res, "values", "public.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (kind, name), value in sorted(names.items(), key=lambda kv: kv[1]):
            real = name
            if kind == "style":
                real = find_style_name(res, name)
            out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, real, value))
        out.write("</resources>\n")
    # aapt checks public ids before it reads the @+id of layouts: declare those ids as items.
    with open(os.path.join(res, "values", "public_ids.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name in sorted(names):
            if kind == "id" and not item_ids.__contains__(name):
                out.write('    <item type="id" name="%s" />\n' % name)
        out.write("</resources>\n")
    return res


def find_style_name(res, name):
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for m in re.findall(r'<style\s+name="([^"]+)"', open(f, encoding="utf-8").read()):
            if m.replace(".", "_") == name:
                return m
    return name


def aapt(res, libs, packages):
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    assets = os.path.join(ROOT, "src/main/assets")
    os.makedirs(assets, exist_ok=True)
    extra = [p for p in packages.split(":") if p] + [p for _, p in libs]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", res]
    for r, _ in libs:
        cmd += ["-S", r]
    cmd += ["-A", assets, "-I", FRAMEWORK, "-F", os.path.join(T, "resources.ap_"), "-J", gen,
            "--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)


def natives():
    out = os.path.join(T, "native")
    os.makedirs(out, exist_ok=True)
    src = os.path.join(ROOT, "stubs/native/empty.c")
    names = set()
    for path in glob.glob(os.path.join(ROOT, "src/main/java/**/*.java"), recursive=True):
        names.update(re.findall(r'System\.loadLibrary\("(\w+)"\)', open(path, encoding="utf-8").read()))
    jdk = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    for name in sorted(names):
        lib = os.path.join(out, "lib%s.so" % name)
        # A library with native methods that the app's own code calls has a working stand-in
        # (stubs/native/<name>.c, <name> without "_android"); the others are empty.
        own = os.path.join(ROOT, "stubs/native/%s.c" % re.sub(r"_android$", "", name))
        if name.endswith("_android") and os.path.exists(own):
            if not os.path.exists(lib) or os.path.getmtime(lib) < os.path.getmtime(own):
                subprocess.run(["gcc", "-shared", "-fPIC", "-o", lib, own, "-I" + os.path.join(jdk, "include"),
                                "-I" + os.path.join(jdk, "include", "linux"), "-ljson-c"], check=True)
        elif not os.path.exists(lib):
            subprocess.run(["gcc", "-shared", "-fPIC", "-o", lib, src], check=True)


def test_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    libs = unpack_aars()
    aapt(merged_res(), libs, sys.argv[1] if len(sys.argv) > 1 else "")
    natives()
    test_config()
