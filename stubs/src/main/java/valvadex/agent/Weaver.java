// Stand-in for the agent's loader: started as -javaagent:<this jar>=<plug-in jar>, it makes the plug-in's classes
// loadable behind the application's class path and merges each @Weaving class into the class of the same name.
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    private final Map<String, byte[]> woven = new HashMap<>();

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        JarFile jar = new JarFile(pluginJar);
        inst.appendToSystemClassLoaderSearch(jar);
        Weaver weaver = new Weaver();
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            if (entry.getName().endsWith(".class")) {
                try (InputStream in = jar.getInputStream(entry)) {
                    byte[] bytes = in.readAllBytes();
                    ClassNode node = new ClassNode();
                    new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                    if (has(node.invisibleAnnotations)) {
                        weaver.woven.put(node.name, bytes);
                    }
                }
            }
        }
        inst.addTransformer(weaver);
    }

    private static boolean has(List<AnnotationNode> annotations) {
        if (annotations != null) {
            for (AnnotationNode a : annotations) {
                if (a.desc.equals(WEAVING)) {
                    return true;
                }
            }
        }
        return false;
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        byte[] plugin = woven.get(name);
        if (plugin == null) {
            return null;
        }
        try {
            return weave(bytes, plugin);
        } catch (Throwable t) {
            Logger.println("weaver " + name, t);
            return null;
        }
    }

    static byte[] weave(byte[] targetBytes, byte[] pluginBytes) {
        ClassNode target = new ClassNode();
        new ClassReader(targetBytes).accept(target, 0);
        ClassNode plugin = new ClassNode();
        new ClassReader(pluginBytes).accept(plugin, 0);

        for (MethodNode m : plugin.methods) {
            if (m.name.equals("<init>")) {
                continue;
            }
            MethodNode own = find(target, m.name, m.desc);
            if (m.name.equals("<clinit>")) {
                if (own != null) {
                    // the plug-in's static initializer runs first, from the start of the target's
                    m.name = "valvadex$clinit";
                    m.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;
                    own.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, target.name, m.name, m.desc, false));
                }
            } else if (own != null) {
                own.name = own.name + "$valvadex$origin";
                own.access = own.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                callOrigin(target.name, own, m);
            }
            target.methods.add(m);
        }
        for (FieldNode f : plugin.fields) {
            if (!hasField(target, f.name)) {
                target.fields.add(f);
            }
        }
        for (InnerClassNode inner : plugin.innerClasses) {
            if (!hasInner(target, inner.name)) {
                target.innerClasses.add(inner);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    // Each OriginMethod call in the woven body calls the target's own body with this and the parameters as they are.
    private static void callOrigin(String owner, MethodNode origin, MethodNode woven) {
        InsnList insns = woven.instructions;
        for (AbstractInsnNode insn : insns.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                InsnList call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(woven.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
                insns.insertBefore(insn, call);
                insns.remove(insn);
            }
        }
    }

    private static MethodNode find(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    private static boolean hasField(ClassNode c, String name) {
        for (FieldNode f : c.fields) {
            if (f.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasInner(ClassNode c, String name) {
        for (InnerClassNode i : c.innerClasses) {
            if (i.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
