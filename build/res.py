#!/usr/bin/env python3
"""Maven build step (generate-sources), run from the project root.

Unpacks the AARs that maven-dependency-plugin copied into target/aar and target/test-aar, makes their
resources readable by Debian's aapt (v0.2, API-29 framework), links them with the app's resources into
target/resources.ap_ so that every name in the checked-in R.java files keeps the id written there,
writes each library's R class to match, and tells Robolectric where the manifest and resources are.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
CHECKED_IN_R = ['src/main/java/com/veldavia/app/R.java', 'src/main/java/androidx/cardview/R.java']
# Types that the checked-in R classes do not pin, each given a type id that they leave free.
FREE_TYPE_IDS = {'animator': 0x02, 'bool': 0x05, 'integer': 0x0a, 'interpolator': 0x0b, 'anim': 0x0d}


def read(path):
  with open(path, encoding='utf-8') as f:
    return f.read()


def write(path, text):
  os.makedirs(os.path.dirname(path), exist_ok=True)
  with open(path, 'w', encoding='utf-8') as f:
    f.write(text)


def unpack():
  """Extracts each AAR, and its classes into target/classes (test AARs into target/test-classes)."""
  libs = []
  for src, classes in (('aar', 'classes'), ('test-aar', 'test-classes')):
    for aar in sorted(glob.glob(os.path.join(T, src, '*.aar'))):
      out = os.path.join(T, 'lib', os.path.basename(aar)[:-4])
      shutil.rmtree(out, ignore_errors=True)
      with zipfile.ZipFile(aar) as z:
        z.extractall(out)
      for jar in [out + '/classes.jar'] + glob.glob(out + '/libs/*.jar'):
        if os.path.exists(jar):
          with zipfile.ZipFile(jar) as z:
            z.extractall(os.path.join(T, classes))
      if src == 'aar':
        libs.append(out)
  return libs


def fix_library_res(lib, dest):
  """Copies a library's res folder, rewritten into what aapt v0.2 reads."""
  shutil.copytree(os.path.join(lib, 'res'), dest)
  for d in glob.glob(dest + '/*'):
    # Folders for API 30+ use framework attributes that the API-29 framework lacks.
    if re.search(r'-v3\d', os.path.basename(d)):
      shutil.rmtree(d)
  files = glob.glob(dest + '/*/*.xml')
  macros = {}
  for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(f)):
      macros[name] = value.strip()
  for f in files:
    text = original = read(f)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    while '@macro/' in text:
      text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
    text = move_inline_attrs(f, text)
    if text != original:
      write(f, text)


def move_inline_attrs(path, text):
  """Moves each inline <aapt:attr> element into a file of its own and refers to it instead."""
  folder, base = os.path.split(path)
  qualifiers = os.path.basename(folder).partition('-')[2]
  count = 0
  pattern = re.compile(r'(<[\w-]+[^<>]*?)>\s*<aapt:attr name="([^"]+)">\s*'
                       r'((?:(?!<aapt:attr).)*?)\s*</aapt:attr>', re.S)
  while True:
    m = pattern.search(text)
    if not m:
      return text
    count += 1
    inner = m.group(3)
    kind = 'drawable' if re.match(r'<(vector|animated-vector|shape|selector)', inner) else 'animator'
    name = '%s_inline%d' % (base[:-4], count)
    inner = re.sub(r'^<([\w-]+)', r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"',
                   inner)
    out_dir = os.path.join(os.path.dirname(folder), kind + ('-' + qualifiers if qualifiers else ''))
    write(os.path.join(out_dir, name + '.xml'), '<?xml version="1.0" encoding="utf-8"?>\n' + inner)
    text = text[:m.start()] + '%s %s="@%s/%s">' % (m.group(1), m.group(2), kind, name) + text[m.end():]


def checked_in_ids():
  """(type, name, id) for every field of the checked-in R classes, styleables aside."""
  out = []
  for path in CHECKED_IN_R:
    for block in re.findall(r'static final class (\w+) \{(.*?)\n\s*\}', read(path), re.S):
      if block[0] == 'styleable':
        continue
      for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-f]+);', block[1]):
        out.append((block[0], name.replace('_', '.') if block[0] == 'style' else name,
                    int(value, 16)))
  return out


def app_res(lib_dirs, pinned):
  """The app's res folder plus a values/public.xml that pins the checked-in ids."""
  dest = os.path.join(T, 'res', 'app')
  shutil.copytree('src/main/res', dest)
  lines = ['<public type="%s" name="%s" id="0x%08x"/>' % p for p in pinned]
  for kind, type_id in FREE_TYPE_IDS.items():
    names = sorted(n for d in lib_dirs for n in defined_names(d, kind))
    lines.append('<public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, names[0], type_id))
  # aapt reads an @id/x only after the @+id/x that defines it, so every id is declared up front.
  ids = {p[1] for p in pinned if p[0] == 'id'}
  for d in lib_dirs + [dest]:
    for f in glob.glob(d + '/*/*.xml'):
      ids.update(re.findall(r'"@(?:\+)?id/([\w.]+)"', read(f)))
  lines += ['<item type="id" name="%s"/>' % i for i in sorted(ids)]
  write(dest + '/values/public.xml', '<resources>\n%s\n</resources>\n' % '\n'.join(lines))
  return dest


def defined_names(res, kind):
  names = set()
  for f in glob.glob('%s/%s/*.xml' % (res, kind)):
    names.add(os.path.basename(f)[:-4])
  for f in glob.glob(res + '/values/*.xml'):
    names.update(re.findall(r'<%s name="([^"]+)"' % kind, read(f)))
  return names


def parse_symbols(path):
  """R.txt lines as {(type, name): value} with int[] values as Python lists."""
  symbols = {}
  for line in read(path).splitlines():
    m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line)
    if m:
      value = m.group(4).strip()
      symbols[(m.group(2), m.group(3))] = (
          [v.strip() for v in value.strip('{} ').split(',') if v.strip()]
          if m.group(1) == 'int[]' else value)
  return symbols


def library_r(libs, final):
  """Writes each library's R class from its own R.txt, with the linked ids."""
  out_dir = os.path.join(T, 'generated-sources', 'r')
  shutil.rmtree(out_dir, ignore_errors=True)
  for lib in libs:
    package = re.search(r'package="([^"]+)"', read(lib + '/AndroidManifest.xml')).group(1)
    if package == 'androidx.cardview' or not os.path.exists(lib + '/R.txt'):
      continue  # cardview's R is checked in
    symbols = parse_symbols(lib + '/R.txt')
    if not symbols:
      continue
    classes = {}
    for (kind, name), value in sorted(symbols.items()):
      if isinstance(value, list):
        field = 'int[] %s = {%s}' % (name, ', '.join(final.get((kind, name), [])))
      else:
        # Core's code reads the lStar index that the API-29 link leaves out; the plain attr
        # takes its place.
        alias = (kind, name.replace('_android_lStar', '_lStar'))
        field = 'int %s = %s' % (name, final.get((kind, name), final.get(alias, '0')))
      classes.setdefault(kind, []).append('    public static %s;' % field)
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (k, '\n'.join(v))
                   for k, v in classes.items())
    write('%s/%s/R.java' % (out_dir, package.replace('.', '/')),
          'package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
  libs = unpack()
  res_root = os.path.join(T, 'res')
  shutil.rmtree(res_root, ignore_errors=True)
  lib_dirs = []
  # The larger R.txt first: the first -S wins where two libraries define the same name.
  for lib in sorted(libs, key=lambda l: -os.path.getsize(l + '/R.txt')
                    if os.path.exists(l + '/R.txt') else 0):
    if os.path.isdir(lib + '/res'):
      lib_dirs.append(os.path.join(res_root, os.path.basename(lib)))
      fix_library_res(lib, lib_dirs[-1])
  pinned = checked_in_ids()
  app = app_res(lib_dirs, pinned)
  # aapt v0.2 does not know the API-33 manifest attribute; Robolectric reads the real manifest.
  manifest = os.path.join(T, 'AndroidManifest.xml')
  write(manifest, re.sub(r'\s*android:localeConfig="[^"]*"', '',
                         read('src/main/AndroidManifest.xml')))
  symbols_dir = os.path.join(T, 'aapt-symbols')
  os.makedirs(symbols_dir, exist_ok=True)
  cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
         '-I', FRAMEWORK, '-F', os.path.join(T, 'resources.ap_'),
         '-J', os.path.join(T, 'aapt-r'), '--output-text-symbols', symbols_dir, '-S', app]
  for d in lib_dirs:
    cmd += ['-S', d]
  if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
  os.makedirs(os.path.join(T, 'aapt-r'), exist_ok=True)
  subprocess.run(cmd, check=True)
  final = parse_symbols(os.path.join(symbols_dir, 'R.txt'))
  wrong = ['%s/%s: 0x%08x, linked as %s' % (k, n, v, final.get((k, n.replace('.', '_'))))
           for k, n, v in pinned if final.get((k, n.replace('.', '_'))) != '0x%08x' % v]
  if wrong:
    sys.exit('Checked-in R ids not kept:\n' + '\n'.join(wrong))
  library_r(libs, final)
  write(os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.veldavia.app\n'
        % (os.path.abspath('src/main/AndroidManifest.xml'), os.path.join(T, 'resources.ap_')))


if __name__ == '__main__':
  main()
