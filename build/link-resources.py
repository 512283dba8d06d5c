#!/usr/bin/env python3
"""Unpacks the AARs on the class path, and links the app's resources with those of its AARs through Debian's aapt (v1).

Each AAR's classes.jar and libs/*.jar go into target/classes (Maven puts no AAR on a class path).
It makes the R classes (the app's and, through --extra-packages, each library's) under
target/generated-sources/r, the linked target/resources.ap_, and the test_config.properties through which
Robolectric reads them. aapt1 can't read some library files as they come; a fixed copy under target/aar-res is
linked instead: `<id name=".."/>` in values becomes `<item type="id" .../>`, layouts' `@id/` refers as `@+id/`,
and redeclared android: attributes lose their format. Beside Debian's framework-res.apk (API 29), aapt reads the
android-all 14 jar given as the second argument for the newer framework attributes (android:lStar).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
framework = '/usr/share/android-framework-res/framework-res.apk'


def unpack(classpath):
    classes = os.path.join(target, 'classes')
    for aar in classpath.split(os.pathsep):
        if not aar.endswith('.aar'):
            continue
        out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
        stamp = os.path.join(out, '.unpacked')
        if os.path.isfile(stamp):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if n == 'AndroidManifest.xml' or n.startswith('res/')
                               or n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))])
        for jar in glob.glob(os.path.join(out, 'classes.jar')) + glob.glob(os.path.join(out, 'libs', '*.jar')):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        open(stamp, 'w').close()


def fix(path, text):
    if '/values' in path:
        text = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    elif '/layout' in path:
        text = text.replace('"@id/', '"@+id/')
    return text


def main():
    unpack(sys.argv[1])
    res_dirs, packages = [os.path.join(base, 'src/main/res')], []
    for aar in sorted(glob.glob(os.path.join(target, 'aar', '*'))):
        manifest = os.path.join(aar, 'AndroidManifest.xml')
        if not os.path.isfile(manifest):
            continue
        packages.append(re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1))
        res = os.path.join(aar, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        copy = os.path.join(target, 'aar-res', os.path.basename(aar))
        shutil.rmtree(copy, ignore_errors=True)
        for root, _, files in os.walk(res):
            for name in files:
                src = os.path.join(root, name)
                dst = os.path.join(copy, os.path.relpath(src, res))
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if name.endswith('.xml'):
                    with open(src, encoding='utf-8') as f:
                        text = f.read()
                    with open(dst, 'w', encoding='utf-8') as f:
                        f.write(fix(dst, text))
                else:
                    shutil.copyfile(src, dst)
        res_dirs.append(copy)
    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-F', apk,
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', framework, '-I', sys.argv[2],
           '--extra-packages', ':'.join(sorted(set(packages) - {'valnovex.phototracker'}))]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=valnovex.phototracker\n'
                % (apk, os.path.join(base, 'src/main/AndroidManifest.xml'), assets))


if __name__ == '__main__':
    main()
