// Stand-in for the APM agent's weaver, not the agent itself: a java agent that merges each plug-in
// class carrying @Weaving into the class of the same name as that class loads.
package valvadex.agent.weaver;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
    private static final String[] BOXES = {null, "Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long", "Double"};

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new Weaver());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null) {
            return null;
        }
        try {
            // The plug-in's class and the original stand under the same name, in either order.
            List<URL> urls = Collections.list(loader.getResources(name + ".class"));
            if (urls.size() < 2) {
                return null;
            }
            ClassNode plugin = null;
            ClassNode target = null;
            for (URL url : urls) {
                ClassNode node = read(url);
                if (hasWeaving(node.invisibleAnnotations) || hasWeaving(node.visibleAnnotations)) {
                    plugin = plugin == null ? node : plugin;
                } else {
                    target = target == null ? node : target;
                }
            }
            if (plugin == null || target == null) {
                return null;
            }
            merge(plugin, target);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            System.err.println("weaving " + name + " failed: " + t);
            return null;
        }
    }

    private static ClassNode read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
            return node;
        }
    }

    private static boolean hasWeaving(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals(WEAVING));
    }

    private static void merge(ClassNode plugin, ClassNode target) {
        for (FieldNode field : plugin.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : plugin.methods) {
            if ((method.access & ACC_ABSTRACT) != 0 || method.name.equals("<init>")) {
                continue;
            }
            MethodNode original = target.methods.stream()
                    .filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
            if (original == null) {
                target.methods.add(method);
            } else if (method.name.equals("<clinit>")) {
                // Straight-line code: it runs first, without its return.
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn.getOpcode() == RETURN) {
                        method.instructions.remove(insn);
                    }
                }
                original.instructions.insert(method.instructions);
            } else {
                method.access = original.access;
                original.name = "origin$" + method.name;
                original.access = (original.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
                callOrigin(method, target.name, original.name);
                target.methods.add(method);
            }
        }
    }

    /** Replaces each OriginMethod.call() with a call of the original with the same arguments. */
    private static void callOrigin(MethodNode method, String owner, String originName) {
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        Type returnType = Type.getReturnType(method.desc);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
                continue;
            }
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) {
                call.add(new VarInsnNode(ALOAD, slot++));
            }
            for (Type argument : Type.getArgumentTypes(method.desc)) {
                call.add(new VarInsnNode(argument.getOpcode(ILOAD), slot));
                slot += argument.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, originName, method.desc, false));
            if (returnType.getSort() == Type.VOID) {
                call.add(new InsnNode(ACONST_NULL));
            } else if (returnType.getSort() < Type.ARRAY) {
                String box = "java/lang/" + BOXES[returnType.getSort()];
                call.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + returnType + ")L" + box + ";", false));
            }
            method.instructions.insert(insn, call);
            method.instructions.remove(insn);
        }
    }
}
