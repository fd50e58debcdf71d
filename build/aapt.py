#!/usr/bin/env python3
"""Packs src/main/res, the AARs' res and the manifest into the resource apk that Robolectric loads.

Usage: aapt.py <framework-res.apk> <exploded-aar-dir> <out-dir>

The ids of the first commit's R.java files are pinned with aapt2's stable ids made from them (for
every resource that res/ or an AAR defines), so the table holds the same ids the code was compiled
with. aapt2 writes the R classes of the AAR packages that the tree lacks into <out-dir>/gen, and the apk's
place goes to <out-dir>/config/com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework, aars, out = sys.argv[1:4]
res_dirs = [os.path.join(root, 'src/main/res')]
# The framework-res.apk here is API 29: the AARs' res go through a copy without android:lStar (API 31).
for aar_res in sorted(glob.glob(os.path.join(aars, '*/res'))):
    copy = os.path.join(out, 'aar-res', os.path.basename(os.path.dirname(aar_res)))
    shutil.rmtree(copy, ignore_errors=True)
    shutil.copytree(aar_res, copy)
    for values in glob.glob(os.path.join(copy, 'values*/*.xml')):
        text = open(values, encoding='utf-8').read()
        open(values, 'w', encoding='utf-8').write(text.replace('<attr name="android:lStar"/>', ''))
    res_dirs.append(copy)
# The manifest with ${applicationId} put in, as a merged manifest has it.
source_manifest = open(os.path.join(root, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
manifest = os.path.join(out, 'AndroidManifest.xml')
os.makedirs(out, exist_ok=True)
merged = source_manifest.replace('${applicationId}', re.search(r'package="([\w.]+)"', source_manifest).group(1))
open(manifest, 'w', encoding='utf-8').write(merged)
# The framework-res.apk here is API 29, whose foregroundServiceType lacks the microphone and camera
# flags (API 30): aapt2 links a copy without that attribute; Robolectric reads the manifest whole.
linked_manifest = os.path.join(out, 'linked', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(linked_manifest), exist_ok=True)
open(linked_manifest, 'w', encoding='utf-8').write(re.sub(r'\s+android:foregroundServiceType="[^"]*"', '', merged))

# Resources the first commit's R classes name, with their ids, and the packages those classes are in.
pinned, tree_packages = {}, set()
for path in glob.glob(os.path.join(root, 'src/main/java/**/R.java'), recursive=True):
    text = open(path, encoding='utf-8').read()
    tree_packages.add(re.search(r'^package ([\w.]+);', text, re.M).group(1))
    kind = None
    for line in text.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            pinned[(kind, m.group(1))] = int(m.group(2))

# Resources that res/ and the AARs define.
defined = set()
for res in res_dirs:
    for folder in os.listdir(res):
        kind = folder.split('-')[0]
        for name in os.listdir(os.path.join(res, folder)):
            full = os.path.join(res, folder, name)
            if kind != 'values':
                defined.add((kind, name.split('.')[0]))
                if name.endswith('.xml'):
                    defined.update(('id', i) for i in re.findall(r'@\+id/(\w+)', open(full, encoding='utf-8').read()))
                continue
            for node in ET.parse(full).getroot():
                tag, name_attr = node.tag, node.get('name')
                if tag == 'declare-styleable':
                    defined.update(('attr', a.get('name')) for a in node if ':' not in a.get('name', ':'))
                    continue
                if tag == 'item':
                    tag = node.get('type')
                elif tag.endswith('-array'):
                    tag = 'array'
                if name_attr:
                    defined.add((tag, name_attr.replace('.', '_')))

styles = {}
for values in glob.glob(os.path.join(root, 'src/main/res/values*/*.xml')):
    for node in ET.parse(values).getroot():
        if node.tag == 'style':
            styles[node.get('name').replace('.', '_')] = node.get('name')
stable_ids = os.path.join(out, 'stable-ids.txt')
with open(stable_ids, 'w', encoding='utf-8') as f:
    for (kind, name), rid in sorted(pinned.items(), key=lambda e: e[1]):
        if (kind, name) in defined:
            f.write(f'com.pelronix.demo.android:{kind}/{styles.get(name, name) if kind == "style" else name} = 0x{rid:08x}\n')

packages = []
for path in glob.glob(os.path.join(aars, '*/AndroidManifest.xml')):
    package = ET.parse(path).getroot().get('package')
    if package and package not in tree_packages:
        packages.append(package)

gen = os.path.join(out, 'gen')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
compiled = []
for index, res in enumerate(res_dirs):
    flat = os.path.join(out, 'compiled', f'{index}.zip')
    os.makedirs(os.path.dirname(flat), exist_ok=True)
    subprocess.run(['aapt2', 'compile', '--dir', res, '-o', flat], check=True)
    compiled.append(flat)
apk = os.path.join(out, 'resources.ap_')
command = ['aapt2', 'link', '--auto-add-overlay', '--no-version-vectors', '--manifest', linked_manifest, '-I', framework,
           '--stable-ids', stable_ids, '--java', gen, '--extra-packages', ':'.join(sorted(set(packages))), '-o', apk,
           compiled[0]]
for flat in compiled[1:]:
    command += ['-R', flat]
subprocess.run(command, check=True)
# Every pinned resource that the table holds must carry its first-commit id.
table = {}
kind = None
for line in open(os.path.join(gen, 'androidx/core/R.java'), encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m:
        table[(kind, m.group(1))] = int(m.group(2), 16)
moved = [f'{k}/{n}' for (k, n), rid in pinned.items() if (k, n) in table and table[(k, n)] != rid]
if moved:
    sys.exit('aapt: ids moved from the first commit: ' + ', '.join(sorted(moved)))
# The app's own package R is not used by the code; the tree's R classes stand for it.
for stale in glob.glob(os.path.join(gen, 'com/pelronix/**/R.java'), recursive=True):
    os.remove(stale)

config = os.path.join(out, 'config/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
            f'android_merged_assets={os.path.join(root, "src/main/assets")}\n')
