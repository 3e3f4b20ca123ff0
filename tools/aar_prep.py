#!/usr/bin/env python3
"""Make AAR dependencies usable by a plain Maven + Kotlin + Robolectric build.

Run by pom.xml (maven-antrun-plugin, phase generate-resources) after
maven-dependency-plugin:build-classpath has written the AAR paths to
target/aar-main.cp (scope runtime) and target/aar-all.cp (scope test).

 1. unzips classes.jar (+ libs/*.jar) of every AAR into target/classes (main scope)
    or target/test-classes (test-only scope);
 2. links the app's res/ with every AAR's res/ using aapt (aapt1) into
    target/resources.ap_ (the binary resources Robolectric loads);
 3. writes R.java for every AAR package (only the symbols of its R.txt, with the
    final ids) and, unless src has its own R.java, for the app package; compiles them
    with javac into target/classes;
 4. writes target/merged-manifest/AndroidManifest.xml (the app's manifest plus the
    <activity> entries of test-only AARs, e.g. ui-test-manifest's ComponentActivity)
    and target/test-classes/com/android/tools/test_config.properties.

usage: aar_prep.py BASEDIR APP_PACKAGE ANDROID_JAR_OR_FRAMEWORK_RES_APK [BUILD_DIR]
If the app has a checked-in src/main/{java,kotlin}/<app package path>/R.java, its R is not
generated; instead every id in it is checked against what aapt assigned (pin the
ids with <public> entries in res/values/public.xml) and the build fails on a mismatch."""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
ET.register_namespace('tools', 'http://schemas.android.com/tools')
ANDROID_NAME = '{http://schemas.android.com/apk/res/android}name'

base, app_pkg, framework = sys.argv[1], sys.argv[2], sys.argv[3]
APP_R = next((p for p in (os.path.join(base, 'src/main', d, *app_pkg.split('.'), 'R.java') for d in ('java', 'kotlin'))
              if os.path.exists(p)), None)
keep_app_r = APP_R is not None
T = sys.argv[4] if len(sys.argv) > 4 else os.path.join(base, 'target')
MAIN_RES = os.path.join(base, 'src/main/res')
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')
MAIN_ASSETS = os.path.join(base, 'src/main/assets')
AAR_DIR = os.path.join(T, 'aar')
CLASSES, TEST_CLASSES = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')

def read_cp(name):
    p = os.path.join(T, name)
    s = open(p).read().strip() if os.path.exists(p) else ''
    return [x for x in s.split(os.pathsep) if x.endswith('.aar')]

main_aars, all_aars = read_cp('aar-main.cp'), read_cp('aar-all.cp')
main_set = set(main_aars)
all_aars = main_aars + [a for a in all_aars if a not in main_set]

for d in (AAR_DIR, os.path.join(T, 'r-gen'), os.path.join(T, 'r-symbols'), os.path.join(T, 'merged-assets')):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(CLASSES, exist_ok=True)
os.makedirs(TEST_CLASSES, exist_ok=True)

def extract_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for info in z.infolist():
            n = info.filename
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or n.startswith('META-INF/') and n.endswith(('.SF', '.RSA', '.DSA')):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(info)
            if n.startswith('META-INF/services/') and os.path.exists(out):
                old = open(out, 'rb').read()
                if data not in old:
                    data = old.rstrip(b'\n') + b'\n' + data
            with open(out, 'wb') as f:
                f.write(data)

def fix_res_for_aapt1(res):
    """AARs are built with aapt2; rewrite the bits of its syntax that aapt1 rejects."""
    if not os.path.isdir(res):
        return
    for vd in os.listdir(res):
        if not vd.startswith('values'):
            continue
        for fn in os.listdir(os.path.join(res, vd)):
            p = os.path.join(res, vd, fn)
            s = open(p, encoding='utf-8').read()
            s2 = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s2 = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s2)
            if s2 != s:
                open(p, 'w', encoding='utf-8').write(s2)

libs = []   # (package, res_dir or None, R.txt path or None)
test_activities = []
for aar in all_aars:
    name = os.path.basename(aar)[:-4]
    d = os.path.join(AAR_DIR, name)
    dest = CLASSES if aar in main_set else TEST_CLASSES
    with zipfile.ZipFile(aar) as z:
        for info in z.infolist():
            n = info.filename
            if n.startswith(('res/', 'assets/', 'libs/')) or n in ('AndroidManifest.xml', 'R.txt', 'classes.jar'):
                z.extract(info, d)
    if os.path.exists(os.path.join(d, 'classes.jar')):
        extract_jar(os.path.join(d, 'classes.jar'), dest)
    if os.path.isdir(os.path.join(d, 'libs')):
        for j in sorted(os.listdir(os.path.join(d, 'libs'))):
            if j.endswith('.jar'):
                extract_jar(os.path.join(d, 'libs', j), dest)
    if os.path.isdir(os.path.join(d, 'assets')):
        shutil.copytree(os.path.join(d, 'assets'), os.path.join(T, 'merged-assets'), dirs_exist_ok=True)
    fix_res_for_aapt1(os.path.join(d, 'res'))
    manifest_text = open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()
    m = re.search(r'package\s*=\s*"([^"]+)"', manifest_text)
    if aar not in main_set:
        for act in ET.fromstring(manifest_text).iter('activity'):
            name = act.get(ANDROID_NAME, '')
            if name.startswith('.') and m:
                act.set(ANDROID_NAME, m.group(1) + name)
            test_activities.append(ET.tostring(act, encoding='unicode'))
    res = os.path.join(d, 'res')
    rtxt = os.path.join(d, 'R.txt')
    libs.append((m.group(1) if m else None,
                 res if os.path.isdir(res) and any(os.scandir(res)) else None,
                 rtxt if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 else None))

if os.path.isdir(MAIN_ASSETS):
    shutil.copytree(MAIN_ASSETS, os.path.join(T, 'merged-assets'), dirs_exist_ok=True)

# ---- manifest: the app's, plus the activities of test-only AARs. Robolectric takes the
#      package's activities from the binary manifest inside resources.ap_, so aapt gets this one.
merged_manifest = os.path.join(T, 'merged-manifest', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(merged_manifest), exist_ok=True)
mtext = open(MANIFEST, encoding='utf-8').read()
if test_activities:
    i = mtext.rindex('</application>')
    mtext = mtext[:i] + '\n'.join(test_activities) + '\n' + mtext[i:]
open(merged_manifest, 'w', encoding='utf-8').write(mtext)

# ---- aapt (aapt1): link app res + all AAR res, app first (it overrides the libraries)
apk = os.path.join(T, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
       '-M', merged_manifest, '-I', framework, '-F', apk,
       '-J', os.path.join(T, 'r-gen'), '--output-text-symbols', os.path.join(T, 'r-symbols'),
       '-A', os.path.join(T, 'merged-assets')]
if os.path.isdir(MAIN_RES):
    cmd += ['-S', MAIN_RES]
for pkg, res, _ in libs:
    if res:
        cmd += ['-S', res]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit('aapt failed')

# ---- R classes: final ids from aapt's R.txt, symbols per library from its own R.txt
final = {}          # (type, name) -> (javatype, value)
for line in open(os.path.join(T, 'r-symbols', 'R.txt')):
    parts = line.strip().split(' ', 3)
    if len(parts) == 4:
        final[(parts[1], parts[2])] = (parts[0], parts[3])

def write_r(pkg, symbols):
    by_type = {}
    for t, n in symbols:
        by_type.setdefault(t, []).append(n)
    out = [f'package {pkg};', '', '@SuppressWarnings("all")', 'public final class R {']
    for t in sorted(by_type):
        out.append(f'  public static final class {t} {{')
        for n in by_type[t]:
            jt, v = final.get((t, n), ('int[]' if t == 'styleable' and '_' not in n else 'int', None))
            if v is None:
                v = '{ }' if jt == 'int[]' else '0'
            if jt == 'int[]':
                v = 'new int[] ' + v
            out.append(f'    public static {jt} {n} = {v};')
        out.append('  }')
    out.append('}')
    p = os.path.join(T, 'r-src', *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, 'w').write('\n'.join(out) + '\n')
    return p

shutil.rmtree(os.path.join(T, 'r-src'), ignore_errors=True)
lib_symbols = {}    # package -> symbols named by the R.txt of its AAR(s)
for pkg, _, rtxt in libs:
    if pkg and rtxt and pkg != app_pkg:
        syms = lib_symbols.setdefault(pkg, {})
        for line in open(rtxt):
            parts = line.split()
            if len(parts) >= 3:
                syms[(parts[1], parts[2])] = None
sources = [write_r(pkg, list(syms)) for pkg, syms in lib_symbols.items()]
if not keep_app_r:
    sources.append(write_r(app_pkg, list(final.keys())))
else:   # checked-in R.java: its ids must be the ones in the resource table Robolectric loads
    bad, cls = [], None
    for line in open(APP_R, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)', line)
        if m and m.group(1) != 'R':
            cls = m.group(1)
        for name, val in re.findall(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
            got = final.get((cls, name), (None, None))[1]
            if got is None or int(got, 16) != int(val, 16):
                bad.append(f'{cls}.{name}: R.java has {val}, aapt assigned {got}')
    if bad:
        sys.exit('checked-in R.java does not match the resource table (add <public> entries to res/values/public.xml):\n  ' + '\n  '.join(bad))
if sources:
    argfile = os.path.join(T, 'r-src', 'sources.txt')
    open(argfile, 'w').write('\n'.join(sources))
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '8', '-d', CLASSES, '@' + argfile], check=True)

# ---- Robolectric: binary resources of the app
cfg = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(merged_manifest)}\n')
    f.write(f'android_resource_apk={os.path.abspath(apk)}\n')
    f.write(f'android_merged_assets={os.path.abspath(os.path.join(T, "merged-assets"))}\n')
    f.write(f'android_custom_package={app_pkg}\n')
print(f'aar_prep: {len(all_aars)} AARs ({len(main_aars)} main), {len(sources)} R classes, {len(final)} resources')
