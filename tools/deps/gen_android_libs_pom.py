#!/usr/bin/env python3
"""Writes android-libs/pom.xml from the flat list made by resolve.py
(REPO=... python3 tools/deps/resolve.py tools/deps/roots.json flat.json; then
python3 tools/deps/gen_android_libs_pom.py flat.json tools/deps/android-libs.pom.template android-libs/pom.xml).
Every entry is declared non-transitively (exclusions *:*): the list is
already the full closure, so Maven has no version ranges or mistyped
(jar-for-aar) transitive dependencies to trip over."""
import json, sys
flat = json.load(open(sys.argv[1]))
lines = []
for o in flat:
    if 'missing' in o or o.get('kmp_root'):
        continue
    t = '' if o['type'] == 'jar' else '<type>%s</type>' % o['type']
    lines.append('    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s'
                 '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                 % (o['g'], o['a'], o['v'], t))
tmpl = open(sys.argv[2]).read()
open(sys.argv[3], 'w').write(tmpl.replace('<!--DEPENDENCIES-->', '\n'.join(lines)))
print(len(lines), 'dependencies,', sum(1 for o in flat if o.get('type') == 'aar' and not o.get('kmp_root')), 'AARs')
