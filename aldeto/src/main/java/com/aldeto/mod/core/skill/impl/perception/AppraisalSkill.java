/*
 * Implements an active two-mode appraisal skill. On a server player, completeExecution asks
 * AppraisalService for a result, charges MP only once a result exists, sends the result to that
 * player in an AppraisalResultPacket, and then applies status effects that grow with rapid
 * repeated use. A static map keyed by player UUID holds each player's use count and last-use time
 * across calls, and onPlayerLeave drops that entry. From level 10 the MP cost falls to 1 and
 * overuse tracking is skipped.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.AppraisalResult;
import com.aldeto.mod.core.skill.AppraisalService;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.AppraisalResultPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class AppraisalSkill extends Skill {
    /**
     * Each value is {uses in the current streak, time of the last use in ms}. The array is changed
     * in place on every tracked use.
     */
    private static final Map<UUID, long[]> OVERUSE_TRACKER = new HashMap<>();
    /**
     * Gap in milliseconds after the previous use beyond which the streak count starts over.
     */
    private static final long RESET_WINDOW_MS = 5000;

    public AppraisalSkill() {
        super("appraisal", "Appraisal", new ResourceLocation("aldeto", "textures/gui/skills/appraisal.png"), SkillType.ACTIVE, false, "Perception");
        this.addMode("Target");
        this.addMode("Self");
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Mode index 2 selects Self. Any other index, including 1 for Target, appraises a
            // target.
            boolean isSelf = (modeIndex == 2);
            AppraisalResult result = AppraisalService.executeAppraisalLogic(serverPlayer, isSelf);

            // A null result ends with false before any MP is charged, so a failed appraisal costs
            // nothing.
            if (result == null) return false;

            // MP is taken only after the appraisal succeeded. If the charge fails, the computed
            // result is dropped and no packet is sent.
            if (!consumeResources(serverPlayer, instance)) return false;

            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new AppraisalResultPacket(result));

            // The level comes from the capability's stored "appraisal" instance rather than the
            // instance argument. It falls back to 1 when either is missing, so the penalties then
            // still apply.
            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            int skillLevel = 1;
            if (data != null) {
                SkillInstance inst = data.getSkillInstance("appraisal");
                if (inst != null) skillLevel = inst.getLevel();
            }
            applyOveruseEffects(serverPlayer, skillLevel);
            return true;
        }
        return false;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex){
        // A null instance, or a level below 10, falls back to the base cost of 5.
        if (instance != null && instance.getLevel() >= 10){
            return 1;
        }
        return getMpCost();
    }

    private static void applyOveruseEffects(ServerPlayer player, int skillLevel) {
        if (skillLevel >= 10){
            return;
        }
        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        // The default array is not stored until the put below. Its last-use time of 0 is always
        // older than the window, so a first use resets to 0 and counts as 1.
        long[] tracker = OVERUSE_TRACKER.getOrDefault(uuid, new long[]{0, 0});
        // The window is measured from the previous use, not the first one. Uses at 0 s, 4 s and 8
        // s therefore form one streak of 3, which reaches the first penalty tier.
        if (now - tracker[1] > RESET_WINDOW_MS){
            tracker[0] = 0;
        }
        tracker[0]++;
        tracker[1] = now;
        OVERUSE_TRACKER.put(uuid, tracker);
        int uses = (int) tracker[0];
        // Tiers are checked from the highest down, and uses 1 and 2 get nothing. Durations are in
        // ticks and amplifiers are zero-based. The 7th use, for example, gives f_19604_ for 160
        // ticks at amplifier 9 and f_19597_ for 120 ticks at amplifier 4.
        if (uses >= 15) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 24, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 180, 19, false, true));
        } else if (uses >= 10) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 180, 14, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 9, false, true));
        } else if (uses >= 7) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 9, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 4, false, true));
        } else if (uses >= 5) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 140, 4, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true));
        } else if (uses >= 3) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 1, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 0, false, true));
        }
    }

    @Override
    public int getCooldown(int level) { return 0; }
    @Override
    public float getBaseGain() { return 8.0f; }
    @Override
    public int getBaseCost() { return 100; }
    @Override
    public int getMpCost() { return 5; }
    @Override
    public String getDescription() {
        return "Peel back the veil of obscurity. With a penetrating gaze, you discern the hidden nature of creatures and items, revealing their strength and weaknesses. Beware — overusing this gift clouds the mind with dizziness and slows the body.";
    }
    @Override
    public float getBaseExp() { return 55.0f; }
    @Override
    public float getGrowthRate() { return 1.5f; }
    @Override
    public float getDifficultyModifier() { return 1.4f; }
    @Override
    public float getTypeModifier() { return 1.1f; }
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Effect: Scan target or self for stats/info",
                "  • Modes: Target (mode 1), Self (mode 2)",
                "  • MP Cost: 5 (Lv1-9), 1 (Lv10+), charged on execution",
                "  • Cooldown: None (overuse punished via status effects)",
                "",
                "Overuse Penalties (uses within 5-second window):",
                "  • 3+ uses: Nausea II (5s) + Slowness I (4s)",
                "  • 5+ uses: Nausea V (7s) + Slowness II (5s)",
                "  • 7+ uses: Nausea X (8s) + Slowness V (6s)",
                "  • 10+ uses: Nausea XV (9s) + Slowness X (8s)",
                "  • 15+ uses: Nausea XXV (10s) + Slowness XX (9s)",
                "  • Lv10+: No overuse penalty",
                "",
                "EXP Sources: Awarded per successful appraisal execution",
                "  • baseGain = 8 (impact scales with target complexity later)"
        );
    }
    /**
     * Removes the player's streak so that a later session starts from a count of zero.
     */
    public static void onPlayerLeave(UUID uuid) { OVERUSE_TRACKER.remove(uuid); }
}
