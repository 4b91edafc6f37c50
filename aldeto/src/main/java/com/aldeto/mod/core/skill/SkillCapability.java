/*
 * Attaches a skill-slot store to each Player entity through the Forge capability system, and
 * offers static helpers to read it, flag it as changed and send it to the client. Each
 * PlayerSkillData holds ten SkillSet objects plus the index of the active set. Provider owns one
 * PlayerSkillData, exposes it through a LazyOptional, and saves and loads it through the same
 * saveNBT/loadNBT pair that sync uses to build its network packet. Only markDirty sets the dirty
 * flag and only consumeDirty clears it; sync neither reads nor clears that flag.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SyncSkillDataPacket;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 玩家技能槽位 Capability 系统。
 *
 * <h3>功能概述</h3>
 * <ul>
 *   <li>为玩家实体提供技能数据的持久化存储</li>
 *   <li>管理 10 个技能配置组，每组有 5 个技能槽位（共 50 个技能槽）</li>
 *   <li>提供服务端到客户端的技能数据同步</li>
 * </ul>
 *
 * <h3>使用示例</h3>
 * <pre>{@code
 * // 获取玩家技能数据
 * SkillCapability.get(player).ifPresent(data -> {
 *     SkillSet current = data.getCurrentSkillSet();
 *     // ...
 * });
 *
 * // 标记技能数据已修改
 * SkillCapability.markDirty(player);
 * }</pre>
 *
 * @see PlayerSkillData
 * @see SkillSet
 * @see SkillSlot
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SkillCapability {

    /**
     * Capability handle resolved from the token type; get and Provider.getCapability both key on
     * it, so data attached under any other capability is never returned here.
     */
    public static final Capability<PlayerSkillData> PLAYER_SKILLS =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation ID = new ResourceLocation("aldeto", "player_skills");

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Non-player entities get no provider attached.
        if (event.getObject() instanceof Player) {
            event.addCapability(ID, new Provider());
        }
    }

    /**
     * 玩家技能数据容器。
     * <p>
     * 管理多组技能配置，支持快速切换。每组技能集包含 5 个技能槽位，
     * 总共支持 50 个技能的同时配置。
     * <p>
     * 数据支持 NBT 序列化和脏标记同步机制。
     */
    public static class PlayerSkillData {
        /** 技能配置组（共 10 组） */
        private final SkillSet[] skillSets = new SkillSet[10];
        
        /** 当前激活的技能槽位组索引（0-9） */
        private int currentSkillSetIndex = 0;
        
        /** 脏标记，标记数据是否已修改需要同步 */
        private boolean dirty = false;

        /**
         * 创建玩家技能数据实例。
         * <p>
         * 初始化所有技能槽位并将当前槽位组设为第一组。
         */
        public PlayerSkillData() {
            // Every slot is filled at construction, so getCurrentSkillSet, saveNBT and loadNBT can
            // index the array without null checks.
            for (int i = 0; i < 10; i++) {
                skillSets[i] = new SkillSet();
            }
        }

        /**
         * 获取指定索引的技能槽位组。
         *
         * @param index 槽位组索引（0-9）
         * @return 对应的技能槽位组，无效索引返回 null
         */
        public SkillSet getSkillSet(int index) {
            if (index >= 0 && index < 10) {
                return skillSets[index];
            }
            // An index outside 0–9, such as -1 or 10, yields null, so callers must check the
            // result.
            return null;
        }

        /**
         * 获取当前激活的技能槽位组。
         *
         * @return 当前技能槽位组
         */
        public SkillSet getCurrentSkillSet() {
            // Returns whichever set currentSkillSetIndex points at; no bounds check is made here.
            return skillSets[currentSkillSetIndex];
        }

        /**
         * 获取当前槽位组索引。
         *
         * @return 当前索引（0-9）
         */
        public int getCurrentSkillSetIndex() {
            return currentSkillSetIndex;
        }

        /**
         * 设置当前激活的技能槽位组。
         *
         * @param index 目标槽位组索引（0-9）
         */
        public void setCurrentSkillSet(int index) {
            // Out-of-range indices are ignored silently, and the previously active set stays
            // active.
            if (index >= 0 && index < 10) {
                currentSkillSetIndex = index;
            }
        }

        /**
         * 重置所有技能数据。
         * <p>
         * 清空所有槽位组中的技能，并将当前槽位组重置为第一组。
         */
        public void reset() {
            for (int i = 0; i < 10; i++) {
                // Swaps in new SkillSet objects instead of emptying the old ones, so a set fetched
                // earlier through getSkillSet keeps its old slots. The dirty flag is left
                // unchanged.
                skillSets[i] = new SkillSet();
            }
            currentSkillSetIndex = 0;
        }

        /**
         * 标记技能数据已修改。
         */
        public void markDirty() {
            dirty = true;
        }

        /**
         * 检查并重置脏标记。
         *
         * @return 是否需要同步
         */
        public boolean consumeDirty() {
            // Several markDirty calls before one consumeDirty collapse into a single true; the
            // next call returns false until markDirty runs again.
            if (dirty) {
                dirty = false;
                return true;
            }
            return false;
        }

        /**
         * 将技能数据保存到 NBT。
         *
         * @param nbt 目标 NBT 复合标签
         */
        public void saveNBT(CompoundTag nbt) {
            // All ten sets are written in array order, and loadNBT reads them back by position, so
            // list entry i always maps to set i.
            nbt.m_128405_("ActiveSet", currentSkillSetIndex);

            ListTag list = new ListTag();
            for (SkillSet set : skillSets) {
                list.add(set.saveNBT());
            }
            nbt.m_128365_("SkillSets", list);
        }

        /**
         * 从 NBT 加载技能数据。
         *
         * @param nbt 源 NBT 复合标签
         */
        public void loadNBT(CompoundTag nbt) {
            // A missing ActiveSet key reads as 0, which selects the first set.
            currentSkillSetIndex = nbt.m_128451_("ActiveSet");

            // 10 = 复合标签类型
            ListTag list = nbt.m_128437_("SkillSets", 10);
            // At most ten entries are read. A shorter list leaves the remaining sets with their
            // current content, and extra entries are ignored. For example, a three-entry list
            // updates only sets 0–2.
            for (int i = 0; i < 10 && i < list.size(); i++) {
                skillSets[i].loadNBT(list.m_128728_(i));
            }
        }
    }

    /**
     * Capability 序列化提供者。
     * <p>
     * 管理 PlayerSkillData 的生命周期和 NBT 序列化。
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerSkillData instance = new PlayerSkillData();
        /**
         * Both the handler and the NBT methods share this single instance, so changes made through
         * get are the ones that get saved.
         */
        private final LazyOptional<PlayerSkillData> handler = LazyOptional.of(() -> instance);

        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Returns the handler only when the requested capability is PLAYER_SKILLS; any other
            // capability gets an empty optional.
            return PLAYER_SKILLS.orEmpty(cap, handler);
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag nbt = new CompoundTag();
            // Uses the same layout as the packet built in sync, so a saved tag and a synced tag
            // look alike.
            instance.saveNBT(nbt);
            return nbt;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            instance.loadNBT(nbt);
        }
    }

    /**
     * 获取玩家的技能数据 Capability。
     * <p>
     * 这是访问技能数据的主要入口方法。
     *
     * @param player 目标玩家
     * @return {@link LazyOptional} 包裹的 PlayerSkillData
     */
    public static LazyOptional<PlayerSkillData> get(Player player) {
        // The result is empty if no provider was attached, and callers then do nothing inside
        // ifPresent.
        return player.getCapability(PLAYER_SKILLS);
    }

    /**
     * 标记玩家的技能数据已修改。
     * <p>
     * 设置脏标记。
     *
     * @param player 目标玩家
     */
    public static void markDirty(Player player) {
        get(player).ifPresent(PlayerSkillData::markDirty);
    }

    /**
     * 立即发送技能数据同步到客户端。
     *
     * @param player 目标玩家（必须是 ServerPlayer）
     */
    public static void sync(ServerPlayer player) {
        get(player).ifPresent(data -> {
            // Builds a full snapshot of all ten sets on every call, not only the changed parts.
            CompoundTag nbt = new CompoundTag();
            data.saveNBT(nbt);
            // The packet goes only to this player's connection.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncSkillDataPacket(nbt)
            );
        });
    }
}
