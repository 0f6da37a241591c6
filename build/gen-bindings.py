#!/usr/bin/env python3
"""Writes the view binding classes that the sources import and src/main/java lacks, from the layouts,
in the form of the first commit's own *Binding.java files (what the Android build generates).
usage: gen-bindings.py <basedir> <sources in the build> <output dir>"""
import os
import re
import sys
import xml.etree.ElementTree as ET

base, src, out = sys.argv[1:4]
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
WIDGET = {'View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView'}


def camel(name, upper=False):
    parts = name.split('_')
    s = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])
    return s[:1].upper() + s[1:] if upper else s


def qualified(tag):
    if '.' in tag:
        return tag
    if tag in WIDGET:
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


layouts = {}
for f in sorted(os.listdir(os.path.join(base, 'src/main/res/layout'))):
    if f.endswith('.xml'):
        layouts[camel(f[:-4], True) + 'Binding'] = f[:-4]

# which packages ask for each binding
wanted = {}
for d, _, files in os.walk(src):
    for f in files:
        if f.endswith(('.kt', '.java')):
            text = open(os.path.join(d, f), encoding='utf-8').read()
            for pkg, name in re.findall(r'\b([a-z][\w.]*\.databinding)\.(\w+Binding)\b', text):
                wanted.setdefault(name, set()).add(pkg)
            if os.path.basename(d) == 'databinding':  # a binding names the ones of its includes bare
                pkg = re.search(r'^package ([\w.]+);', text, re.M).group(1)
                for name in re.findall(r'\b(\w+Binding)\b', text):
                    wanted.setdefault(name, set()).add(pkg)


def exists(pkg, name):
    return os.path.exists(os.path.join(base, 'src/main/java', pkg.replace('.', '/'), name + '.java'))


done = set()


def generate(pkg, name):
    if (pkg, name) in done or exists(pkg, name) or name not in layouts:
        return
    done.add((pkg, name))
    layout = layouts[name]
    root = ET.parse(os.path.join(base, 'src/main/res/layout', layout + '.xml')).getroot()
    if root.get(TOOLS + 'viewBindingIgnore') == 'true':
        return
    merge = root.tag == 'merge'
    fields = []  # (field, type, id, include binding or None, is root)

    def walk(el, is_root):
        vid = el.get(A + 'id', '')
        if vid.startswith('@+id/') or vid.startswith('@id/'):
            rid = vid.split('/', 1)[1]
            if el.tag == 'include':
                inc = camel(el.get('layout').split('/', 1)[1], True) + 'Binding'
                generate(pkg, inc)
                fields.append((camel(rid), inc, rid, inc, False))
            elif el.tag != 'merge':
                fields.append((camel(rid), qualified(el.tag), rid, None, is_root))
        if el.tag != 'include':
            for c in el:
                walk(c, False)

    walk(root, True)
    rtype = 'android.view.View' if merge else qualified(root.tag)
    lines = ['package %s;' % pkg, '',
             'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;',
             'import androidx.annotation.NonNull;', 'import androidx.annotation.Nullable;',
             'import androidx.viewbinding.ViewBinding;', 'import androidx.viewbinding.ViewBindings;',
             'import %s.R;' % pkg.rsplit('.', 1)[0], '',
             '/** View binding for R.layout.%s, made by build/gen-bindings.py. */' % layout,
             'public final class %s implements ViewBinding {' % name,
             '  @NonNull', '  private final %s rootView;' % rtype]
    for f, t, _, _, _ in fields:
        lines += ['', '  @NonNull', '  public final %s %s;' % (t, f)]
    params = ', '.join(['@NonNull %s rootView' % rtype] + ['@NonNull %s %s' % (t, f) for f, t, _, _, _ in fields])
    lines += ['', '  private %s(%s) {' % (name, params), '    this.rootView = rootView;']
    lines += ['    this.%s = %s;' % (f, f) for f, _, _, _, _ in fields]
    lines += ['  }', '', '  @Override', '  @NonNull', '  public %s getRoot() {' % rtype, '    return rootView;', '  }', '']
    if merge:
        lines += ['  @NonNull',
                  '  public static %s inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {' % name,
                  '    inflater.inflate(R.layout.%s, parent);' % layout, '    return bind(parent);', '  }', '']
    else:
        lines += ['  @NonNull', '  public static %s inflate(@NonNull LayoutInflater inflater) {' % name,
                  '    return inflate(inflater, null, false);', '  }', '',
                  '  @NonNull', '  public static %s inflate(@NonNull LayoutInflater inflater,' % name,
                  '      @Nullable ViewGroup parent, boolean attachToParent) {',
                  '    View root = inflater.inflate(R.layout.%s, parent, false);' % layout,
                  '    if (attachToParent) {', '      parent.addView(root);', '    }', '    return bind(root);', '  }', '']
    lines += ['  @NonNull', '  public static %s bind(@NonNull View rootView) {' % name, '    int id;', '    missingId: {']
    args = []
    for f, t, rid, inc, is_root in fields:
        if is_root:
            lines.append('      %s %s = (%s) rootView;' % (t, f, t))
            args.append(f)
            continue
        lines.append('      id = R.id.%s;' % rid)
        if inc:
            lines += ['      View %s = ViewBindings.findChildViewById(rootView, id);' % f,
                      '      if (%s == null) {' % f, '        break missingId;', '      }',
                      '      %s binding_%s = %s.bind(%s);' % (inc, f, inc, f), '']
            args.append('binding_' + f)
        else:
            lines += ['      %s %s = ViewBindings.findChildViewById(rootView, id);' % (t, f),
                      '      if (%s == null) {' % f, '        break missingId;', '      }', '']
            args.append(f)
    lines += ['      return new %s(%s);' % (name, ', '.join(['(%s) rootView' % rtype] + args)), '    }']
    if all(x[4] for x in fields):  # no child to look up: nothing can be missing
        lines[lines.index('    int id;'):] = ['    return new %s(%s);' % (name, ', '.join(['(%s) rootView' % rtype] + args)), '  }', '}', '']
    else:
        lines += ['    String missingId = rootView.getResources().getResourceName(id);',
                  '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));', '  }', '}', '']
    path = os.path.join(out, pkg.replace('.', '/'))
    os.makedirs(path, exist_ok=True)
    open(os.path.join(path, name + '.java'), 'w', encoding='utf-8').write('\n'.join(lines))


for name, pkgs in sorted(wanted.items()):
    for pkg in sorted(pkgs):
        generate(pkg, name)
