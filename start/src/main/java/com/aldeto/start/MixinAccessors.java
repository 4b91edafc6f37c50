package com.aldeto.start;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;

/**
 * Stand-in for the Mixin runtime that Forge's launcher runs: it applies only the {@code @Accessor} interfaces
 * of the mods' mixin configs (the target class implements the interface; each accessor reads or writes its
 * field), so that the mods' casts to them work. Injections and the other mixins are not applied.
 */
final class MixinAccessors {
    static final String[] CONFIGS = {"aldeto.mixins.json", "kumo_tensura.mixins.json"};
    private static boolean installed;

    private MixinAccessors() {
    }

    static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        installed = true;
        Map<String, List<ClassNode>> byTarget = new HashMap<>();
        for (String config : CONFIGS) {
            InputStream in = Start.class.getClassLoader().getResourceAsStream(config);
            if (in == null) {
                continue;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            for (String key : new String[] {"mixins", "client"}) {
                if (!json.has(key)) {
                    continue;
                }
                for (JsonElement name : json.getAsJsonArray(key)) {
                    ClassNode mixin = read((pkg + "." + name.getAsString()).replace('.', '/'));
                    AnnotationNode at = annotation(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
                    if (at == null) {
                        at = annotation(mixin.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
                    }
                    if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 && at != null) {
                        for (Object target : (List<?>) at.values.get(at.values.indexOf("value") + 1)) {
                            byTarget.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).add(mixin);
                        }
                    }
                }
            }
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                List<ClassNode> mixins = byTarget.get(name);
                return mixins == null ? null : apply(bytes, mixins);
            }
        });
    }

    private static byte[] apply(byte[] bytes, List<ClassNode> mixins) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (ClassNode mixin : mixins) {
            target.interfaces.add(mixin.name);
            for (MethodNode method : mixin.methods) {
                AnnotationNode accessor = annotation(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                if (accessor == null) {
                    accessor = annotation(method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                }
                if (accessor == null) {
                    continue;
                }
                String fieldName = (String) accessor.values.get(accessor.values.indexOf("value") + 1);
                FieldNode field = target.fields.stream().filter(f -> f.name.equals(fieldName)).findFirst().orElseThrow();
                boolean setter = Type.getReturnType(method.desc) == Type.VOID_TYPE;
                MethodNode body = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                InsnList code = body.instructions;
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                if (setter) {
                    field.access &= ~Opcodes.ACC_FINAL;
                    code.add(new VarInsnNode(Type.getType(field.desc).getOpcode(Opcodes.ILOAD), 1));
                    code.add(new FieldInsnNode(Opcodes.PUTFIELD, target.name, field.name, field.desc));
                    code.add(new InsnNode(Opcodes.RETURN));
                } else {
                    code.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field.name, field.desc));
                    code.add(new InsnNode(Type.getType(field.desc).getOpcode(Opcodes.IRETURN)));
                }
                target.methods.add(body);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = Start.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) {
            for (AnnotationNode a : annotations) {
                if (a.desc.equals(desc)) {
                    return a;
                }
            }
        }
        return null;
    }
}
