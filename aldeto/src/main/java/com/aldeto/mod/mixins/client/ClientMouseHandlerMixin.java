package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.core.logic.effect.MadnessHandler;
import com.aldeto.mod.network.CycleSoulVisionTargetPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.TelekinesisThrowPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class ClientMouseHandlerMixin {

    /** Madness button scrambling + Telekinesis RMB throw (MouseHandler.onPress). */
    @ModifyVariable(method = "onPress", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int modifyMouseButton(int button) {
        Minecraft mc = Minecraft.m_91087_();
        // When f_91080_ is non-null the button passes through unchanged, so neither the
        // Telekinesis throw nor the madness scrambling applies.
        if (mc.f_91080_ != null) return button;

        // ── Telekinesis hold-to-cast RMB → throw (intercept before madness) ──
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && mc.f_91074_ != null) {
            // Either skill may be casting and either may be hold-to-cast, checked separately. So
            // telekinesis casting while only psychokinesis is hold-to-cast still counts.
            boolean tkActive = (SkillCastingManager.isCasting("telekinesis")
                    || SkillCastingManager.isCasting("psychokinesis"))
                    && (SkillCastingManager.isHoldToCast("telekinesis")
                    || SkillCastingManager.isHoldToCast("psychokinesis"));
            if (tkActive) {
                // Only the press sends a throw; the release passes through without one.
                if (GLFW.glfwGetMouseButton(GLFW.glfwGetCurrentContext(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS) {
                    NetworkManager.INSTANCE.sendToServer(new TelekinesisThrowPacket());
                }
                return button; // don't apply madness chaos to a Telekinesis command
            }
        }

        // ── Madness overrides ──
        int madness = MadnessHandler.getMadnessLevel();
        // Below 8 the button is never altered. At 8 and 9 it is scrambled with the consume chance,
        // and at 10 and above always.
        if (madness >= 8) {
            float chance = MadnessHandler.getConsumeChance(madness);
            if (madness >= 10 || Math.random() < chance) {
                // Yields 0 or 1, the GLFW left and right button codes. A scrambled click still
                // lands on the intended button about half the time.
                return (int) (Math.random() * 2);
            }
        }

        return button;
    }

    /**
     * Ordinal 1 is the second int argument of onPress, the action; ordinal 0 above is the button.
     */
    @ModifyVariable(method = "onPress", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int modifyMouseAction(int action) {
        if (Minecraft.m_91087_().f_91080_ != null) return action;

        int madness = MadnessHandler.getMadnessLevel();
        // PRESS/RELEASE flip. Only applied at the very high end of madness.
        if (madness >= 10 && Math.random() < 0.3) {
            // Any action other than PRESS becomes PRESS.
            return action == GLFW.GLFW_PRESS ? GLFW.GLFW_RELEASE : GLFW.GLFW_PRESS;
        }
        return action;
    }

    /**
     * Intercept RMB press for Industriousness (Soul's Vision target cycling).
     * We send CycleSoulVisionTargetPacket when RMB is pressed while Industriousness
     * is actively being held.
     */
    @Inject(method = "onPress", at = @At("TAIL"))
    private void aldeto$onMousePress(long window, int button, int action, int mods, CallbackInfo ci) {
        // Runs at TAIL, so button and action are the values after the HEAD rewrites above. A
        // scrambled or flipped click can trigger or suppress the cycle.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) return;
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;
        if (action != GLFW.GLFW_PRESS) return;
        if (mc.f_91074_ == null) return;

        boolean indActive = SkillCastingManager.isCasting("industriousness")
                && SkillCastingManager.isHoldToCast("industriousness");
        // Also allow cycling while Diligence is held.
        if (!indActive) {
            indActive = SkillCastingManager.isCasting("diligence")
                    && SkillCastingManager.isHoldToCast("diligence");
        }
        if (indActive) {
            NetworkManager.INSTANCE.sendToServer(new CycleSoulVisionTargetPacket());
        }
    }
}
