#!/usr/bin/env python3
"""Regenerates the engine stand-in's hand-on methods (run from the project's root:
python3 stubs/standin/gen_shadow.py):
every `public static` method of a stubs/standin/*.java part whose name and parameter types
match a native of PapagoJNI gets an @Implementation in ShadowPapagoJNI that calls it, and
Engine.reset() calls every part's `static void reset()`."""
import re,os,glob
jni=open('src/main/java/com/pelnevan/PapagoJNI.java').read()
natives={}
for m in re.finditer(r'native\s+(?:static\s+)?([\w\[\]<>.]+)\s+(\w+)\s*\(([^)]*)\)',jni):
    ret,name,params=m.group(1),m.group(2),' '.join(m.group(3).split())
    types=tuple(p.strip().rsplit(' ',1)[0].strip() for p in params.split(',') if p.strip())
    natives.setdefault(name,[]).append((ret,types))
skip={'ShadowPapagoJNI','MapData','Engine'}
parts=[];methods=[];resets=[];seen={}
for f in sorted(glob.glob('stubs/standin/*.java')):
    cls=os.path.basename(f)[:-5]
    if cls in skip: continue
    src=open(f).read()
    if re.search(r'\bstatic\s+void\s+reset\s*\(\s*\)',src): resets.append(cls)
    for m in re.finditer(r'public\s+static\s+([\w\[\]<>.]+)\s+(\w+)\s*\(([^)]*)\)',src):
        ret,name,params=m.group(1),m.group(2),' '.join(m.group(3).split())
        if name not in natives: continue
        plist=[p.strip() for p in params.split(',') if p.strip()]
        types=tuple(p.rsplit(' ',1)[0].strip() for p in plist)
        if not any(t==types and r==ret for r,t in natives[name]):
            print('WARNING: %s.%s%s does not match a native'%(cls,name,types)); continue
        if (name,types) in seen:
            print('WARNING: %s.%s%s is answered by %s already'%(cls,name,types,seen[(name,types)])); continue
        seen[(name,types)]=cls
        args=', '.join(p.rsplit(' ',1)[1] for p in plist)
        body=('return ' if ret!='void' else '')+'%s.%s(%s);'%(cls,name,args)
        methods.append('\t@Implementation\n\tprotected static %s %s(%s) {\n\t\t%s\n\t}\n'%(ret,name,params,body))
p='stubs/standin/ShadowPapagoJNI.java'; s=open(p).read()
marker='\t// The natives below hand on to the engine\'s parts (generated from their public statics).\n'
s=s[:s.index(marker)+len(marker)]+''.join('\n'+m for m in methods)+'}\n'
imp='import tw.com.velrenia.nativeui.ppgclass.*;'
if imp not in s:
    s=s.replace('import tw.com.velrenia.nativeui.ppgclass.javaSOption;',imp)
open(p,'w').write(s)
e='''/*
 * Part of the navigation engine's stand-in: starts the engine's parts anew when the engine
 * loads its map data (generated: each part's reset).
 */
package standin;

class Engine {
	static void reset() {
%s	}
}
'''%''.join('\t\t%s.reset();\n'%c for c in resets)
open('stubs/standin/Engine.java','w').write(e)
print('%d natives handed on; parts reset: %s'%(len(methods),', '.join(resets) or '-'))
