/*
 * Passive skill that, while its stored instance is enabled, adds a fixed thinking-speed bonus of 2
 * through PlayerSpiderData on every tick and grants experience every 20th tick. When the instance
 * is disabled, the same value is passed to clearThinkingSpeedBonus instead. At level 10 it also
 * grants thought_acceleration at level 1 without removing itself. Unlike the other perception
 * skills here, onTick charges no MP, and canToggleFromSkillList always allows toggling.
 */
package com.aldeto.mod.core.skill.impl.perception;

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

public class ConcentrationSkill extends Skill {

    /**
     * The same value is passed to both the add and the clear call, so the two calls must stay
     * paired.
     */
    private static final int THINKING_SPEED_BONUS = 2; 


    public ConcentrationSkill() {
        super("concentration", "Concentration",
                new ResourceLocation("aldeto", "textures/gui/skills/concentration.png"),
                SkillType.PASSIVE, false, "Perception");
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null) return;

            if (instance.isEnabled()) {

                // Sent on every enabled tick, not only every 20th.
                data.addThinkingSpeedBonus(THINKING_SPEED_BONUS);

                if (player.m_9236_().m_46467_() % 20 == 0) {
                    float amount = getBaseGain();
                    if (data.hasTitle("Ruler of Pride")) {
                        amount *= 1.1f;
                    }
                    // Fractional experience is rounded randomly. Without the title, 2.0 always
                    // gives 2. With Ruler of Pride, 2.2 gives 2 plus a 20% chance of 1 more, which
                    // averages 2.2 per second. No level factor is applied here.
                    int gained = (int) amount;
                    if (Math.random() < amount - gained) gained++;
                    instance.addExperience(gained, player);
                }

                // The hasSkill guard makes the grant happen once. Concentration itself stays owned
                // afterwards.
                if (level >= 10 && !data.hasSkill("thought_acceleration")) {
                    deriveSkill(player, data, instance);
                }
            } else {

                data.clearThinkingSpeedBonus(THINKING_SPEED_BONUS);
            }
        });
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override public String getDescription() {
        return "Through disciplined focus, your mind transcends ordinary limits. While active, your thinking speed increases, allowing you to process information and react faster.";
    }
    @Override public int getCooldown(int level) { return 0; }
    // Only gain EXP every 20 ticks (1 second) while active
    @Override public float getBaseGain() { return 2.0f; }
    @Override public int getBaseCost() { return 50; }
    @Override public int getMpCost() { return 1; }
    @Override public float getBaseExp() { return 50.0f; }
    @Override public float getGrowthRate() { return 1.35f; }
    @Override public float getDifficultyModifier() { return 1.2f; }
    @Override public float getTypeModifier() { return 1.15f; }
    /**
     * Only called from the enabled branch, so the new instance copies an enabled state.
     */
    private void deriveSkill(Player player, PlayerSpiderData data, SkillInstance old) {
        data.addSkill("thought_acceleration", 1);

        SkillInstance newInstance = data.getSkillInstance("thought_acceleration");
        if (newInstance != null) {
            newInstance.setEnabled(old.isEnabled());
        }

        sendDeriveNotification(player);
    }

    private void sendDeriveNotification(Player player) {
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH});

            sp.m_213846_(separator);
            Component main = Component.m_237113_("<Condition satisfied. Skill [")
                    .m_7220_(Component.m_237113_("Thought Acceleration").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] has been acquired."));

            sp.m_213846_(main);
            sp.m_213846_(separator);

            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);

            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Increases thinking speed while active",
                "  • Thinking Speed Bonus: +2 (6% casting time reduction)",
                "  • Formula: castingTime × (1 - (thinkingSpeed - 1) × 0.03)",
                "  • MP Cost: 1 per second while active",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 2",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per second = baseGain × levelFactor",
                "  • Title Bonus: +10% EXP (Ruler of Pride)",
                "",
                "Special: At Lv10, automatically derives Thought Acceleration"
        );
    }
}
