/*
 * Applies a player's skill request on the server: learning a skill, placing it in a skill-set
 * slot, switching the active set, toggling a skill, or buying experience with skill points. The
 * packet holds an action kind, a skill id and two indexes, which encode writes and decode reads
 * back in the same order. handle queues the work on the main thread, looks up the sender's spider
 * data and passes the fields to one handler per action. Requests with no sender or no spider data
 * are dropped. Learning and levelling edit the spider data, while assigning and switching sets
 * edit the separate skill capability; successful changes mark the matching capability dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.StatManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SkillActionPacket {
    /**
     * Client and server both resolve the requested action from these constants, so both sides need
     * the same set of constants.
     */
    public enum ActionType {
        LEARN,
        ASSIGN,
        SET_ACTIVE_SET,
        TOGGLE_PASSIVE,
        LEVEL_UP_WITH_SP  // SPを消費してスキルをレベルアップ
    }

    private final ActionType type;
    private final String skillName;
    /**
     * Used by ASSIGN and SET_ACTIVE_SET; the handlers accept only 0 to 9.
     */
    private final int setIndex;
    /**
     * Used only by ASSIGN; the handler accepts only 0 to 4.
     */
    private final int slotIndex;

    public SkillActionPacket(ActionType type, String skillName, int setIndex, int slotIndex) {
        this.type = type;
        this.skillName = skillName;
        this.setIndex = setIndex;
        this.slotIndex = slotIndex;
    }

    public static void encode(SkillActionPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130068_(msg.type);
        // A null skill name is sent as an empty string, so the decoded packet never holds null;
        // for ASSIGN, an empty name means the slot should be cleared.
        buffer.m_130070_(msg.skillName != null ? msg.skillName : "");
        buffer.writeInt(msg.setIndex);
        buffer.writeInt(msg.slotIndex);
    }

    public static SkillActionPacket decode(FriendlyByteBuf buffer) {
        // Reads the fields in the order encode wrote them: action, name, set index, slot index. A
        // change to one method must be matched in the other.
        return new SkillActionPacket(
                buffer.m_130066_(ActionType.class),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    public static void handle(SkillActionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The lambda runs later on the server's main thread, where touching player data and
        // capabilities is expected.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no data to change.
            if (player == null) return;

            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                // Cast to the concrete class because the handlers need its skill and skill-point
                // methods.
                PlayerSpiderData data = (PlayerSpiderData) spiderData;

                switch (msg.type) {
                    case LEARN -> handleLearn(player, data, msg.skillName);
                    case ASSIGN -> handleAssign(player, data, msg.setIndex, msg.slotIndex, msg.skillName);
                    case SET_ACTIVE_SET -> handleSetActiveSet(player, msg.setIndex);
                    case TOGGLE_PASSIVE -> handleTogglePassive(player, data, msg.skillName);
                    case LEVEL_UP_WITH_SP -> handleLevelUpWithSP(player, data, msg.skillName);
                }
            });
        });
        // The packet is marked handled at once; the queued work runs afterwards.
        context.setPacketHandled(true);
    }

    /**
     * A skill the player already has is ignored without a message. Otherwise checks run in this
     * order: tier rule, unique ownership when the TRUE_UNIQUE game rule is on, then skill-point
     * cost. Each refusal sends the player a chat message and stops before anything is spent.
     */
    private static void handleLearn(ServerPlayer player, PlayerSpiderData data, String skillName) {
        if (!data.hasSkill(skillName)) {
            if (!SkillManager.canLearnSkill(skillName, data)) {
                player.m_213846_(Component.m_237113_(
                        "Cannot learn " + skillName + ": a higher-tier resistance skill is already known."));
                return;
            }

            // With the game rule on, a unique skill may belong to only one player. When the
            // ownership data reports another holder, the request is refused before any points are
            // taken.
            if (SkillManager.isUniqueSkill(skillName)
                    && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                // If this lookup gives null, the request ends here with no message and no change.
                if (player.m_20194_() == null) return;
                UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(player.m_20194_());
                if (ownershipData.ensureAndCheckOwnedByAnother(player.m_20194_(), skillName, player.m_20148_())) {
                    player.m_213846_(Component.m_237113_(
                            "Cannot learn " + skillName + ": it is already possessed by another being."));
                    return;
                }
            }

            // The cost depends on the race id. For example, with 30 SP and a cost of 20 the player
            // keeps 10; with 15 SP they get the "Not enough SP" message.
            int cost = SkillManager.getCost(skillName, data.getRaceId());
            if (data.getSkillPoints() >= cost) {
                // Lower-tier resistance skills are removed before the new skill is added. The
                // experience this returns is credited to the new instance, which exists only after
                // addSkill, so these steps must stay in this order.
                int bonusExp = SkillManager.removeLowerTierResistanceSkills(data, skillName);
                data.setSkillPoints(data.getSkillPoints() - cost);
                data.addSkill(skillName);
                if (bonusExp > 0) {
                    SkillInstance instance = data.getSkillInstance(skillName);
                    if (instance != null) instance.addExperience(bonusExp, player);
                }
                // Ownership is claimed only after the skill is stored, so a refused or unpaid
                // request never reserves a unique skill.
                if (SkillManager.isUniqueSkill(skillName)
                        && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    if (player.m_20194_() == null) return;
                    UniqueSkillOwnershipData.get(player.m_20194_()).claimForPlayer(skillName, player.m_20148_());
                }
                // Family consolidation runs after the new skill is in the data, so it can take
                // that skill into account.
                SpiderCapability.markDirty(player);
                SkillManager.checkFamilyConsolidation(player, data);
            } else {
                player.m_213846_(Component.m_237113_(
                        "Not enough SP to learn " + skillName + "."));
            }
        }
    }

    /**
     * Indexes outside 10 sets by 5 slots are ignored. A non-empty name fills the slot only if the
     * player has that skill and its instance is active. An empty name resets the slot. markDirty
     * runs in both branches, even when a non-active skill left the slot unchanged.
     */
    private static void handleAssign(ServerPlayer player, PlayerSpiderData data, int setIndex, int slotIndex, String skillName) {
        if (setIndex >= 0 && setIndex < 10 && slotIndex >= 0 && slotIndex < 5) {
            SkillCapability.get(player).ifPresent(skillCapability -> {
                SkillCapability.PlayerSkillData skillData = (SkillCapability.PlayerSkillData) skillCapability;
                boolean isClearing = skillName.isEmpty();
                if (!isClearing) {
                    SkillInstance instance = data.getSkillInstance(skillName);
                    if (instance != null && instance.isActive()) {
                        SkillSlot slot = skillData.getSkillSet(setIndex).getSlot(slotIndex);
                        slot.setSkillId(skillName);
                        // The slot stores both the skill id and the display name from the skill
                        // definition, plus the instance's current level.
                        slot.setSkillName(((Skill) SkillManager.getSkill(skillName).orElseThrow()).getName());
                        slot.setLevel(instance.getLevel());
                        slot.setIconPath(SkillManager.getIcon(skillName));
                        int maxModes = RaceSkillInstances.getMaxModes(skillName);
                        // Skills with more than one mode start on mode 1, others on 0. For
                        // example, maxModes 3 gives 1 and maxModes 1 gives 0.
                        slot.setModeIndex(maxModes > 1 ? 1 : 0);
                    }
                } else {
                    SkillSlot slot = skillData.getSkillSet(setIndex).getSlot(slotIndex);
                    slot.setSkillId("");
                    slot.setSkillName("");
                    // A cleared slot is reset to level 1; its mode index is left as it was.
                    slot.setLevel(1);
                    slot.setIconPath("");
                }
                SkillCapability.markDirty(player);
            });
        }
    }

    /**
     * Switches the current skill set; indexes outside 0 to 9 are ignored and nothing is marked
     * dirty.
     */
    private static void handleSetActiveSet(ServerPlayer player, int setIndex) {
        if (setIndex >= 0 && setIndex < 10) {
            SkillCapability.get(player).ifPresent(skillCapability -> {
                SkillCapability.PlayerSkillData skillData = (SkillCapability.PlayerSkillData) skillCapability;
                skillData.setCurrentSkillSet(setIndex);
                SkillCapability.markDirty(player);
            });
        }
    }

    /**
     * Nothing happens unless the player has the skill, its definition exists and the definition
     * allows toggling from the skill list.
     */
    private static void handleTogglePassive(ServerPlayer player, PlayerSpiderData data, String skillName) {
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;

        Skill skillDef =
                (Skill) SkillManager.getSkill(skillName).orElse(null);
        if (skillDef == null) return;

        if (!skillDef.canToggleFromSkillList(player, instance)) return;

        // Passive skills keep their on/off state in the instance's enabled flag. The flag is
        // flipped first, and then the definition is told the new state.
        if (instance.isPassive()) {
            // パッシブ：有効/無効を切り替え → markDirty
            boolean newState = !instance.isEnabled();
            instance.setEnabled(newState);
            skillDef.onToggle(player, instance, newState);
            SpiderCapability.markDirty(player);
        } else {
            // アクティブ：現在のトグル状態を反転してonToggle呼び出し → markDirty
            boolean newState = !skillDef.isToggleActive(player, instance);
            skillDef.onToggle(player, instance, newState);
            SpiderCapability.markDirty(player);
        }
    }

    /**
     * 習得済みスキルが最大レベル未満、または進化可能な場合に、
     * 次のレベルまでに必要な経験値分のSPを消費して経験値を加算する。
     *
     * @param player      スキルを持つプレイヤー
     * @param data        プレイヤーの個体データ
     * @param skillName   対象スキルのID
     */
    private static void handleLevelUpWithSP(ServerPlayer player, PlayerSpiderData data, String skillName) {
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;
        // A skill at its top level is still accepted when it can evolve.
        if (instance.isMaxLevel() && !instance.canSkillEvolve()) return;  // 進化不可能なら拒否

        // Each missing experience point costs one SP. For example, with 100 required and 60 held,
        // 40 SP buys the missing 40 experience. A player with 30 SP gets no change and no message.
        int neededExp = instance.getRequiredExperience() - instance.getExperience();
        if (data.getSkillPoints() >= neededExp) {
            data.setSkillPoints(data.getSkillPoints() - neededExp);
            instance.addExperience(neededExp, player);
            SpiderCapability.markDirty(player);
            // 耐性スキルの進化条件を確認する
            StatManager.checkResistanceSkillEvolution(player, data, skillName);
        }
    }
}
