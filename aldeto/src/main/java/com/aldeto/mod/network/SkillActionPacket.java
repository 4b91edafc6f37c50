/*
 * Carries a skill-menu request from the client to the server and applies it to the sender's spider
 * and skill data. The packet holds one action type, a skill name and set and slot indices, and
 * each action reads only the fields it needs. handle queues the work on the server thread, drops
 * it when there is no sender or no spider data, and passes it to one private handler chosen by
 * type. Handlers that change state call markDirty on the matching capability so the change is
 * flagged.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.events.KumoPreSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.StatManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.skill.impl.passive.FiveSensesEnhancementSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

public class SkillActionPacket {

    /**
     * One value per action; handle maps each value to exactly one handler method.
     */
    public enum ActionType {
        LEARN,
        ASSIGN,
        SET_ACTIVE_SET,
        TOGGLE_PASSIVE,
        LEVEL_UP_WITH_SP
    }

    private final ActionType type;
    private final String skillName;
    /**
     * Checked against 0..9 by handleAssign and handleSetActiveSet before use.
     */
    private final int setIndex;
    /**
     * Checked against 0..4 by handleAssign before use.
     */
    private final int slotIndex;

    public SkillActionPacket(ActionType type, String skillName, int setIndex, int slotIndex) {
        this.type = type;
        this.skillName = skillName;
        this.setIndex = setIndex;
        this.slotIndex = slotIndex;
    }

    /**
     * Fields go out as type, name, set index, then slot index; decode must read them in the same
     * order or every later field is misread.
     */
    public static void encode(SkillActionPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130068_(msg.type);
        // A null skill name is written as an empty string
        buffer.m_130070_(msg.skillName != null ? msg.skillName : "");
        buffer.writeInt(msg.setIndex);
        buffer.writeInt(msg.slotIndex);
    }

    /**
     * A null name sent by encode comes back as an empty string, which handleAssign treats as a
     * request to clear the slot.
     */
    public static SkillActionPacket decode(FriendlyByteBuf buffer) {
        return new SkillActionPacket(
                buffer.m_130066_(ActionType.class),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    public static void handle(SkillActionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork runs the lambda on the main server thread, so capability data is not touched
        // from the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only a packet sent by a player has a sender; without one there is nothing to apply.
            if (player == null) return;

            // With no spider data the request is dropped silently, even SET_ACTIVE_SET, which does
            // not use that data.
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                switch (msg.type) {
                    case LEARN -> handleLearn(player, spiderData, msg.skillName);
                    case ASSIGN -> handleAssign(player, spiderData, msg.setIndex, msg.slotIndex, msg.skillName);
                    case SET_ACTIVE_SET -> handleSetActiveSet(player, msg.setIndex);
                    case TOGGLE_PASSIVE -> handleTogglePassive(player, spiderData, msg.skillName);
                    case LEVEL_UP_WITH_SP -> handleLevelUpWithSP(player, spiderData, msg.skillName);
                }
            });
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    /**
     * Checks run in a fixed order: already known (silent return), blocked by a higher tier, owned
     * by someone else under the unique rule, then SP. Points are spent and the skill is added only
     * after the pre-event is not cancelled; integration, claiming and the bought event follow.
     */
    private static void handleLearn(ServerPlayer player, PlayerSpiderData spiderData, String skillName) {
        if (spiderData.hasSkill(skillName)) return;

        if (!SkillManager.canLearnSkill(skillName, spiderData)) {
            player.m_213846_(Component.m_237113_("Cannot learn " + skillName + ": a higher-tier resistance skill is already known."));
            return;
        }

        if (SkillManager.isUniqueSkill(skillName)
                && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {

            // Ownership data is read from the server object; without a server the request ends
            // here.
            if (player.m_20194_() == null) return;
            UniqueSkillOwnershipData owners = UniqueSkillOwnershipData.get(player.m_20194_());
            // True when a different owner already holds this unique skill, which blocks the
            // purchase.
            if (owners.ensureAndCheckOwnedByAnother(player.m_20194_(), skillName, player.m_20148_())) {
                player.m_213846_(Component.m_237113_("Cannot learn " + skillName + ": it is already possessed by another being."));
                return;
            }
        }

        // Cost depends on the race id as well as the skill. For example, with 100 SP a cost of 100
        // goes ahead, while a cost of 101 reaches the not-enough-SP message.
        int cost = SkillManager.getCost(skillName, spiderData.getRaceId());
        if (spiderData.getSkillPoints() >= cost) {
            KumoPreSkillBoughtEvent preEvent = new KumoPreSkillBoughtEvent(player, skillName, cost);
            // post returns true when a listener cancels the pre-event; nothing has been spent yet,
            // so returning leaves the data unchanged.
            if (MinecraftForge.EVENT_BUS.post(preEvent)) return;

            // Lower-tier resistances are removed before the new skill is added, and the value this
            // returns becomes bonus experience for the new skill.
            int bonusExp = SkillManager.removeLowerTierResistanceSkills(spiderData, skillName);
            spiderData.consumeSkillPoints(cost);
            spiderData.addSkill(skillName);

            // The null check keeps a missing appraisal_novel advancement from failing the
            // purchase.
            if ("appraisal".equals(skillName)) {
                var advancement = player.f_8924_.m_129889_()
                        .m_136041_(new ResourceLocation("aldeto", "appraisal_novel"));
                if (advancement != null) {
                    player.m_8960_().m_135988_(advancement, "appraisal_novel");
                }
            }

            // Bonus experience goes in only after addSkill, so the new instance can be found; a
            // value of zero adds nothing.
            if (bonusExp > 0) {
                com.aldeto.mod.core.skill.SkillInstance instance = spiderData.getSkillInstance(skillName);
                if (instance != null) {
                    instance.addExperience(bonusExp, player);
                }
            }

            // Five senses enhancement and detection fold already known perception skills into
            // themselves right after being added.
            if ("five_senses_enhancement".equals(skillName)) {
                FiveSensesEnhancementSkill fs = (FiveSensesEnhancementSkill)
                        SkillManager.getSkill("five_senses_enhancement").orElse(null);
                if (fs != null) {
                    fs.integrateExistingSkills(player, spiderData);
                }
            }

            if ("detection".equals(skillName)) {
                spiderData.integratePerceptionSkills(player);
            }

            // The claim is recorded only after the skill is added, under the same rule check as
            // the earlier ownership test.
            if (SkillManager.isUniqueSkill(skillName)
                    && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                if (player.m_20194_() == null) return;
                UniqueSkillOwnershipData owners = UniqueSkillOwnershipData.get(player.m_20194_());
                owners.claimForPlayer(skillName, player.m_20148_());
            }

            SpiderCapability.markDirty(player);
            // Family consolidation runs before KumoSkillBoughtEvent is posted, so listeners see
            // the data after consolidation.
            SkillManager.checkFamilyConsolidation(player, spiderData);
            KumoSkillBoughtEvent event = new KumoSkillBoughtEvent(player, skillName, cost);
            MinecraftForge.EVENT_BUS.post(event);
        } else {
            player.m_213846_(Component.m_237113_("Not enough SP to learn " + skillName + "."));
        }
    }

    /**
     * Writes a learned active skill into one slot of one set, or clears that slot when the name is
     * empty. A non-empty name that is not learned or not active leaves the slot as it was, but
     * markDirty still runs.
     */
    private static void handleAssign(ServerPlayer player, PlayerSpiderData spiderData, int setIndex, int slotIndex, String skillName) {
        if (setIndex < 0 || setIndex >= 10) return;
        if (slotIndex < 0 || slotIndex >= 5) return;

        SkillCapability.get(player).ifPresent(skillData -> {
            boolean isClearing = skillName.isEmpty();

            if (!isClearing) {
                com.aldeto.mod.core.skill.SkillInstance instance = spiderData.getSkillInstance(skillName);
                if (instance != null && instance.isActive()) {
                    var slot = skillData.getSkillSet(setIndex).getSlot(slotIndex);
                    slot.setSkillId(skillName);
                    // orElseThrow expects every learned instance to have a registered skill
                    // definition.
                    slot.setSkillName(SkillManager.getSkill(skillName).orElseThrow().getName());
                    slot.setLevel(instance.getLevel());
                    slot.setIconPath(SkillManager.getIcon(skillName));

                    // Skills with more than one mode start on mode 1 and others on mode 0; for
                    // example, maxModes 3 gives 1 and maxModes 1 gives 0.
                    int maxModes = RaceSkillInstances.getMaxModes(skillName);
                    slot.setModeIndex(maxModes > 1 ? 1 : 0);
                }
            } else {
                // Clearing resets the id, name and icon to empty strings and the level to 1.
                var slot = skillData.getSkillSet(setIndex).getSlot(slotIndex);
                slot.setSkillId("");
                slot.setSkillName("");
                slot.setLevel(1);
                slot.setIconPath("");
            }
            SkillCapability.markDirty(player);
        });
    }

    /**
     * Switches the player's current skill set, using the same 0..9 bound as handleAssign.
     */
    private static void handleSetActiveSet(ServerPlayer player, int setIndex) {
        if (setIndex < 0 || setIndex >= 10) return;

        SkillCapability.get(player).ifPresent(skillData -> {
            skillData.setCurrentSkillSet(setIndex);
            SkillCapability.markDirty(player);
        });
    }

    /**
     * Flips a skill from the skill list once the skill's canToggleFromSkillList allows it. A
     * passive skill stores its new enabled flag on the instance before onToggle is called. For
     * other skills the new state is the inverse of what isToggleActive reports, and nothing is
     * stored here.
     */
    private static void handleTogglePassive(ServerPlayer player, PlayerSpiderData spiderData, String skillName) {
        com.aldeto.mod.core.skill.SkillInstance instance = spiderData.getSkillInstance(skillName);
        if (instance == null) return;

        // Without a cached definition there is nothing to call onToggle on, so the request is
        // ignored.
        Skill skillBase = instance.getCachedSkillDef();

        if (skillBase == null) return;

        if (!skillBase.canToggleFromSkillList(player, instance)) return;

        if (instance.isPassive()) {
            boolean newState = !instance.isEnabled();
            instance.setEnabled(newState);
            skillBase.onToggle(player, instance, newState);
            SpiderCapability.markDirty(player);
        } else {
            boolean newState = !skillBase.isToggleActive(player, instance);
            skillBase.onToggle(player, instance, newState);
            SpiderCapability.markDirty(player);
        }
    }

    /**
     * Buys the experience still missing for the next level with SP, at one point per experience
     * point. For example, with 500 required and 320 held the gap is 180; a player with 200 SP
     * spends 180, gains 180 experience and keeps 20 SP. When SP is below the gap nothing happens
     * and no message is sent.
     */
    private static void handleLevelUpWithSP(ServerPlayer player, PlayerSpiderData spiderData, String skillName) {
        com.aldeto.mod.core.skill.SkillInstance instance = spiderData.getSkillInstance(skillName);

        if (instance == null) {
            return;
        }

        // A skill at max level is still accepted if it can evolve, so SP can push it toward
        // evolution.
        if (instance.isMaxLevel() && !instance.canSkillEvolve()) {
            return;
        }

        int required = instance.getRequiredExperience() - instance.getExperience();

        if (spiderData.getSkillPoints() >= required) {
            spiderData.consumeSkillPoints(required);
            instance.addExperience(required, player);

            SpiderCapability.markDirty(player);
            // Resistance evolution is checked after the experience is added, so a level reached
            // here can trigger it.
            StatManager.checkResistanceSkillEvolution(player, spiderData, skillName);
        }
    }
}
