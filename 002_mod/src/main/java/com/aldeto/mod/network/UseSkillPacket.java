/*
 * Handles a client's request to use the skill in one hotkey slot of the current skill set. On the
 * server thread it looks up the sender's spider data, skill data, the slot's skill id and that
 * skill's instance, and stops quietly if any of them is missing or the skill is already casting.
 * It then applies an optional sub-mode change, checks that mode's cooldown and runs the skill.
 * What follows depends on whether execution left the instance casting and whether the mode is
 * hold-to-cast. A successful run ends by marking the spider data dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S 使用技能包。
 * <p>
 * 接收客户端发来的热键索引和子模式索引，在服务端验证冷却后执行技能效果。
 * </p>
 * <ul>
 *   <li>{@code subModeIndex < 0} 表示不切换子模式，沿用技能槽中的子模式。</li>
 *   <li>{@code subModeIndex >= 0} 表示子模式切换的目标索引。</li>
 * </ul>
 */
public class UseSkillPacket {

    /**
     * Index into the current skill set's slots, as sent by the client.
     */
    private final int slotIndex;
    /** 子模式索引，负数表示不切换子模式 */
    private final int subModeIndex;

    public UseSkillPacket(int slotIndex, int subModeIndex) {
        this.slotIndex = slotIndex;
        this.subModeIndex = subModeIndex;
    }

    // ─── 序列化 ────────────────────────────────────────────────

    public static void encode(UseSkillPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
        buf.writeInt(msg.subModeIndex);
    }

    public static UseSkillPacket decode(FriendlyByteBuf buf) {
        // Reads the two ints in the order encode wrote them: slot index first, then sub-mode.
        return new UseSkillPacket(buf.readInt(), buf.readInt());
    }

    // ─── 处理 ──────────────────────────────────────────────────

    public static void handle(UseSkillPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no server-side sending player has nothing to act on.
            if (player == null) return;

            // 获取蜘蛛数据
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                // 获取技能数据
                SkillCapability.get(player).ifPresent(skillData -> {
                    SkillSet currentSet = skillData.getCurrentSkillSet();
                    SkillSlot slot = currentSet.getSlot(msg.slotIndex);

                    // An empty slot has no skill id, so the request is dropped.
                    if (slot.isEmpty()) return;

                    String skillId = slot.getSkillId();
                    SkillInstance instance = spiderData.getSkillInstance(skillId);
                    // The player holds no instance of this skill, so it cannot be used.
                    if (instance == null) return;

                    // 若该技能正在读条中，拒绝新的使用请求
                    if (instance.isCasting()) return;

                    // 从技能槽获取当前模式索引
                    SkillManager.getSkill(skillId).ifPresent(skill -> {
                        // Mode indices start at 1, so a slot holding 0 or a negative value is
                        // treated as mode 1; for example, 0 becomes 1.
                        int modeIndex = slot.getModeIndex();
                        if (modeIndex < 1) modeIndex = 1;

                        // 更新子模式
                        int subMode = msg.subModeIndex;
                        // The new sub-mode is written to both the instance and the slot before the
                        // cooldown check. It is therefore kept even when the use is then refused
                        // because of cooldown.
                        if (subMode >= 0) {
                            instance.setSubModeIndex(subMode);
                            slot.setSubModeIndex(subMode);
                        } else {
                            // A negative index keeps the sub-mode already stored in the slot.
                            subMode = slot.getSubModeIndex();
                        }

                        // 检查按模式独立的冷却
                        if (instance.isOnCooldown(modeIndex)) return;

                        // 执行技能
                        if (skill.execute(player, instance, modeIndex)) {
                            // 检查是否进入读条状态
                            if (instance.isCasting()) {
                                // 读条技能：此处不进入冷却、不获得经验
                                // 向客户端（自己）发送读条状态
                                NetworkManager.INSTANCE.send(
                                        PacketDistributor.PLAYER.with(() -> player),
                                        new SkillCastingStatePacket(
                                                skill.getId(), 0, instance.getCastingTicks(), true,
                                                skill.isHoldToCast(modeIndex), modeIndex));
                                // 广播读条状态
                                OtherPlayerCastingPacket.sendBroadcast(
                                        player, skill.getId(), 0, instance.getCastingTicks(),
                                        true, skill.isHoldToCast(modeIndex), modeIndex);
                            } else {
                                // 非读条技能：非长按技能立即获得经验并进入冷却
                                if (!skill.isHoldToCast(modeIndex)) {
                                    // Experience and cooldown are granted only here, for a mode
                                    // that neither casts nor is held. The cooldown length comes
                                    // from the mode and the instance's level, and the level is
                                    // read after experience is added, so a level-up from this use
                                    // already counts.
                                    instance.addExperience(skill.getExpGain(), player);
                                    instance.startCooldown(skill.getCooldown(modeIndex, instance.getLevel()), modeIndex);
                                }
                                // 长按技能启动通道
                                if (skill.isHoldToCast(modeIndex)) {
                                    // A hold-to-cast mode gets neither experience nor cooldown
                                    // here and starts channeling in the chosen mode instead.
                                    instance.startChanneling(modeIndex);
                                }
                            }
                            // Reached only when execute returned true, for both the casting and
                            // the non-casting outcomes.
                            SpiderCapability.markDirty(player);
                        }
                    });
                });
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
