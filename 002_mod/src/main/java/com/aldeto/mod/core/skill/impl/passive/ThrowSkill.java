package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Throw - Passive skill that enhances throwing abilities
 * EXP Sources: Throw a throwable item (1 EXP per throw)
 * Increases projectile damage by 5% per level
 * Lv10: Derives Expel skill
 *
 * Formula:
 * - Projectile damage multiplier = 1.0 + 0.05 × level (Lv1 = 1.05x, Lv10 = 1.50x)
 */
public class ThrowSkill extends Skill {

    /**
     * Damage bonus multiplier per level.
     * level 1: 1.05x (5%), level 10: 1.50x (50%).
     */
    public static final float THROW_DAMAGE_BONUS_PER_LEVEL = 0.05f;

    public ThrowSkill() {
        super(
                "throw",
                "Throw",
                new ResourceLocation("aldeto", "textures/gui/skills/throw.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown for passive skill
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early on the client side, so Expel is only added and announced from the server
        // tick.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance throwSkill = data.getSkillInstance("throw");
            // The stored instance's enabled flag gates derivation even when a level is passed in,
            // so a disabled Throw never derives Expel.
            if (throwSkill == null || !throwSkill.isEnabled()) return;

            // Check derivation of Expel at level 10
            if (level >= 10 && !data.hasSkill("expel")) {
                // The hasSkill check makes this one-time; without it every tick at level 10 or
                // above would re-add Expel and repeat the announcement.
                deriveSkill(player, data);
            }
        });
    }

    /**
     * Derives Expel skill at level 10
     */
    private void deriveSkill(Player player, PlayerSpiderData data) {
        // Add Expel skill at level 1
        data.addSkill("expel", 1);
        // The new instance is looked up rather than assumed; if the lookup returns null, the
        // notification is still sent.
        SkillInstance expelInstance = data.getSkillInstance("expel");
        if (expelInstance != null) {
            expelInstance.setEnabled(true);
        }
        // Sent after addSkill, so the markDirty call at its end covers the newly added Expel.
        sendDeriveNotification(player);
    }

    /**
     * Sends notification when Expel is derived
     */
    private void sendDeriveNotification(Player player) {
        // Only a ServerPlayer gets the chat lines and sound, and only a ServerPlayer is marked
        // dirty.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Top separator
        Component topSeparator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        serverPlayer.m_213846_(topSeparator);

        // Main message
        Component message = Component.m_237113_("<Condition satisfied. Skill [")
                .m_7220_(Component.m_237113_("Expel").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has been acquired.>"))
                .m_130940_(ChatFormatting.WHITE);

        serverPlayer.m_213846_(message);

        // Bottom separator
        serverPlayer.m_213846_(topSeparator);

        // Play level-up sound
        serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Flags the capability data as changed after Expel was added in deriveSkill.
        SpiderCapability.markDirty(serverPlayer);
    }

    /**
     * Calculate the projectile damage multiplier for a given skill level.
     * Base = 1.0, +5% per level. level 1 = 1.05x, level 10 = 1.50x
     *
     * @param level the skill level
     * @return the damage multiplier
     */
    public static float getThrowDamageMultiplier(int level) {
        // No clamp: level 0 gives 1.0 and level 10 gives 1.0 + 0.05 × 10 = 1.5. A negative level
        // would lower damage, but applyThrowDamageBonus only passes levels above 0.
        return 1.0f + THROW_DAMAGE_BONUS_PER_LEVEL * level;
    }

    /**
     * Apply ThrowSkill damage bonus to a throwable's projectile damage.
     *
     * @param player     the throwing player
     * @param baseDamage the base damage before thrower skill bonuses
     * @return the boosted damage
     */
    public static float applyThrowDamageBonus(Player player, float baseDamage) {
        // A null thrower leaves damage unchanged, and so does a player with no spider data (the
        // orElse below).
        if (player == null) return baseDamage;

        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance inst = data.getSkillInstance("throw");
                    // A missing, disabled or level-0 Throw instance earns no bonus.
                    if (inst == null || !inst.isEnabled() || inst.getLevel() <= 0) {
                        return baseDamage;
                    }
                    return baseDamage * getThrowDamageMultiplier(inst.getLevel());
                })
                .orElse(baseDamage);
    }

    /**
     * Award EXP for throwing an item
     */
    public static void awardThrowExp(PlayerSpiderData data, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        // A flat 1 EXP whatever the level; a null or disabled instance earns nothing.
        int exp = 1; // 1 EXP per throw
        instance.addExperience(exp, data.getPlayer());
    }

    @Override
    public String getDescription() {
        return "The fundamentals of hurling — through repetition, your throws grow stronger and more precise. Each launch trains your arm, increasing the impact force of every throwable projectile. The motions become instinctive, the force behind each throw undeniable.";
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.7f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through combat:",
                "Throw 100 throwable items"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +5% throwable damage per level",
                "  Lv1 = 1.05x damage, Lv10 = 1.50x damage",
                "",
                "Affects all throwable projectile damage",
                "  (Expel, Poison Ball, etc.)",
                "",
                "Derives Expel at Lv10",
                "",
                "EXP Sources:",
                "  • Throw a throwable item: 1 EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Empty, because Expel is granted by deriveSkill in onTick rather than through an
        // evolution chain.
        return List.of();
    }
}
