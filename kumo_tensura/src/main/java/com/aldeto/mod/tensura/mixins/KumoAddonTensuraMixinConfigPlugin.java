/*
 * Patches the bytecode of three core evolution classes after Mixin applies to them, so that slime
 * evolutions are answered by this addon's slime classes before the core code runs. postApply
 * chooses the patch by the target's internal class name. Each patch finds the first method with a
 * given name and descriptor, builds a short instruction list and inserts it at the start of that
 * method. The inserted code either returns a slime result early or falls through to the unchanged
 * original body.
 */
package com.aldeto.mod.tensura.mixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class KumoAddonTensuraMixinConfigPlugin implements IMixinConfigPlugin {

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Returning true applies every mixin of this config, and the null from getMixins adds no extra
     * mixins.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String mixinClassName, ClassNode targetClass, String targetClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String mixinClassName, ClassNode targetClass, String targetClassName, IMixinInfo mixinInfo) {
        // ClassNode.name is in internal form, so the names compared below use slashes rather than
        // dots.
        String internalName = targetClass.name;
        if ("com/aldeto/mod/core/evolution/Evolution".equals(internalName)) {
            injectEvolutionFromId(targetClass);
        } else if ("com/aldeto/mod/core/evolution/RaceStats".equals(internalName)) {
            injectRaceStatsGetStatsForEvolution(targetClass);
        } else if ("com/aldeto/mod/core/evolution/RaceSkillInstances".equals(internalName)) {
            // Both skill methods are patched in the same pass, and each injection searches for its
            // own method independently.
            injectRaceSkillInstancesGetBaseSkills(targetClass);
            injectRaceSkillInstancesGetEvolutionBonuses(targetClass);
        }
    }

    /**
     * Makes fromId try SlimeEvolution.fromId first: a non-null result is returned at once, and a
     * null lets the original lookup run. Slot 0 is read as the String argument, which fits a
     * static method taking one String.
     */
    private void injectEvolutionFromId(ClassNode targetClass) {
        // If no method matches, the loop ends and the class stays as it was.
        for (MethodNode method : targetClass.methods) {
            if ("fromId".equals(method.name) && "(Ljava/lang/String;)Lcom/aldeto/mod/core/evolution/Evolution;".equals(method.desc)) {
                InsnList instructions = new InsnList();
                LabelNode continueLabel = new LabelNode();
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution", "fromId", "(Ljava/lang/String;)Lcom/aldeto/mod/tensura/evolution/slime/SlimeEvolution;", false));
                // DUP keeps a second reference because IFNULL consumes one. On the non-null path
                // the copy is returned, and on the null path it is still on the stack.
                instructions.add(new InsnNode(Opcodes.DUP));
                instructions.add(new JumpInsnNode(Opcodes.IFNULL, continueLabel));
                instructions.add(new InsnNode(Opcodes.ARETURN));
                instructions.add(continueLabel);
                // Popping the leftover null empties the operand stack, so the original body starts
                // as it did before patching.
                instructions.add(new InsnNode(Opcodes.POP));
                // insert without an anchor puts the list before the first existing instruction.
                // break stops after the first matching method.
                method.instructions.insert(instructions);
                break;
            }
        }
    }

    /**
     * Slot 0 holds the Evolution and slot 1 the RandomSource. The String and boolean arguments are
     * not passed on. SlimeStats implements RaceStats, so the returned value fits the method's
     * return type.
     */
    private void injectRaceStatsGetStatsForEvolution(ClassNode targetClass) {
        for (MethodNode method : targetClass.methods) {
            if ("getStatsForEvolution".equals(method.name) && "(Lcom/aldeto/mod/core/evolution/Evolution;Lnet/minecraft/util/RandomSource;Ljava/lang/String;Z)Lcom/aldeto/mod/core/evolution/RaceStats;".equals(method.desc)) {
                InsnList instructions = new InsnList();
                LabelNode continueLabel = new LabelNode();
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                // INSTANCEOF pushes 0 for a non-slime or null value, and IFEQ then jumps to the
                // original body with nothing left on the stack, so no POP is needed here.
                instructions.add(new JumpInsnNode(Opcodes.IFEQ, continueLabel));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // CHECKCAST is required because the slime method's descriptor takes
                // SlimeEvolution, while slot 0 is only known as an Evolution.
                instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/aldeto/mod/tensura/evolution/slime/SlimeStats", "getStatsForEvolution", "(Lcom/aldeto/mod/tensura/evolution/slime/SlimeEvolution;Lnet/minecraft/util/RandomSource;)Lcom/aldeto/mod/tensura/evolution/slime/SlimeStats;", false));
                instructions.add(new InsnNode(Opcodes.ARETURN));
                instructions.add(continueLabel);
                method.instructions.insert(instructions);
                break;
            }
        }
    }

    /**
     * Sends getBaseSkills for a SlimeEvolution to SlimeSkillInstances.getBaseSkills, and lets
     * other evolutions reach the original code.
     */
    private void injectRaceSkillInstancesGetBaseSkills(ClassNode targetClass) {
        for (MethodNode method : targetClass.methods) {
            if ("getBaseSkills".equals(method.name) && "(Lcom/aldeto/mod/core/evolution/Evolution;)Ljava/util/List;".equals(method.desc)) {
                InsnList instructions = new InsnList();
                LabelNode continueLabel = new LabelNode();
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                instructions.add(new JumpInsnNode(Opcodes.IFEQ, continueLabel));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/aldeto/mod/tensura/evolution/slime/SlimeSkillInstances", "getBaseSkills", "(Lcom/aldeto/mod/tensura/evolution/slime/SlimeEvolution;)Ljava/util/List;", false));
                instructions.add(new InsnNode(Opcodes.ARETURN));
                instructions.add(continueLabel);
                method.instructions.insert(instructions);
                break;
            }
        }
    }

    /**
     * Uses the same pattern as getBaseSkills, but the called slime method is
     * getEvolutionBonusSkills, so its name differs from the patched getEvolutionBonuses.
     */
    private void injectRaceSkillInstancesGetEvolutionBonuses(ClassNode targetClass) {
        for (MethodNode method : targetClass.methods) {
            if ("getEvolutionBonuses".equals(method.name) && "(Lcom/aldeto/mod/core/evolution/Evolution;)Ljava/util/List;".equals(method.desc)) {
                InsnList instructions = new InsnList();
                LabelNode continueLabel = new LabelNode();
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                instructions.add(new JumpInsnNode(Opcodes.IFEQ, continueLabel));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "com/aldeto/mod/tensura/evolution/slime/SlimeEvolution"));
                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/aldeto/mod/tensura/evolution/slime/SlimeSkillInstances", "getEvolutionBonusSkills", "(Lcom/aldeto/mod/tensura/evolution/slime/SlimeEvolution;)Ljava/util/List;", false));
                instructions.add(new InsnNode(Opcodes.ARETURN));
                instructions.add(continueLabel);
                method.instructions.insert(instructions);
                break;
            }
        }
    }
}
