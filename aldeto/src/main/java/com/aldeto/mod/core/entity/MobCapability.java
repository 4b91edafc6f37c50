/*
 * Attaches a MobData record to every non-player living entity and fills in its SHP and MA energy
 * when the entity joins a server-side level. onAttach gives each mob a MobDataProvider that holds
 * one MobData. get() reaches that record through the MOB_DATA capability. The provider writes the
 * record to NBT and reads it back, so the values survive saving. Attachment comes before the join
 * event, so the join handler can expect the record to be present for non-player mobs.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.logic.ExpManager;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobCapability {

    // ====== 能力容器 =========
    public static final Capability<MobData> MOB_DATA = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation CAP_ID = new ResourceLocation("aldeto", "mob_data");

    // ===== 给 Mob 挂能力 =====
    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<Entity> e) {
        // Players are excluded here, so get() on a player returns an empty LazyOptional.
        if (e.getObject() instanceof LivingEntity le && !(le instanceof Player)) {
            e.addCapability(CAP_ID, new MobDataProvider(le));
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // 只在服务端处理
        if (event.getLevel().f_46443_) {
            return;
        }

        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Players never carry MobData (see onAttach), so they are skipped before the lookup.
        if (living instanceof Player) return;

        // 获取capability
        get(living).ifPresent(data -> {
            // This runs on every join, but only the first call for a fresh mob sets SHP.
            data.initSHPIfNeeded((int) living.m_21233_());

            // 如果是 AldetoMob，检查威胁度并初始化 MA 能量
            if (living instanceof AldetoMob km) {
                float mobThreat = ExpManager.getThreat(living);
                float humanMaxThreat = ExpManager.getHumanMaxThreat();

                // 如果怪物威胁度大于人类上限，增加MA值
                if (humanMaxThreat > 0 && mobThreat > humanMaxThreat) {
                    // The humanMaxThreat > 0 guard avoids dividing by zero. For example, a threat
                    // of 3000 against a human cap of 1500 gives a ratio of 2.0 and an MA of 2000.
                    // Because this runs on every join, a qualifying mob's MA is reset to the
                    // scaled value even after saved data has loaded.
                    float ratio = mobThreat / humanMaxThreat;
                    int scaledMA = (int) (1000f * ratio);
                    data.setMaEnergy(Math.max(1000, scaledMA));
                }
            }
        });
    }

    public static LazyOptional<MobData> get(LivingEntity e) {
        return e.getCapability(MOB_DATA);
    }

    // =========== 数据类 ===========
    public static class MobData {
        private int maEnergy = 1000;        // 默认MA能量
        private int currentSHP = 20;        // default 等同初始HP
        private float rottedHP = 0f;        // 腐烂HP（魔法效果）
        private int rotTimer = 0;           // 腐烂计时器
        private float spaceRottedHP = 0f;   // 空间腐烂HP（魔法效果）
        /**
         * This flag is not written to NBT; deserializeNBT sets it to true instead.
         */
        private boolean shpInitialized = false; // 标记SHP是否已初始化

        public int getMaEnergy() { return maEnergy; }
        public void setMaEnergy(int value) { this.maEnergy = value; }

        public int getCurrentSHP() { return currentSHP; }
        public void setCurrentSHP(int value) { this.currentSHP = value; }

        // 初始化 SHP（仅在第一次加入世界时调用）
        public void initSHPIfNeeded(int maxHealth) {
            if (!shpInitialized) {
                this.currentSHP = maxHealth;
                this.shpInitialized = true;
            }
        }

        public float getRottedHP() { return rottedHP; }
        public void setRottedHP(float value) { this.rottedHP = value; }

        public int getRotTimer() { return rotTimer; }
        public void setRotTimer(int value) { this.rotTimer = value; }

        // 添加腐烂HP（每次添加都会重置计时器到60秒）
        public void addRottedHP(float amount, float maxTarget) {
            // Zero or negative amounts return early, so they neither lower the value nor reset the
            // timer.
            if (amount <= 0f) return;
            // The value is clamped to maxTarget: for example, rottedHP 8 plus 5 with a max of 10
            // gives 10, and the timer still resets even when the cap absorbs part of the amount.
            rottedHP = Math.min(maxTarget, rottedHP + amount);
            rotTimer = 20 * 60; // 重置为60秒
        }

        public float getSpaceRottedHP() { return spaceRottedHP; }
        public void setSpaceRottedHP(float value) { this.spaceRottedHP = value; }

        // 添加空间腐烂HP
        public void addSpaceRottedHP(float amount, float maxTarget) {
            if (amount <= 0f) return;
            // This uses the same clamping as addRottedHP but leaves rotTimer untouched.
            spaceRottedHP = Math.min(maxTarget, spaceRottedHP + amount);
        }
    }

    // =========== 挂载 Provider ===========
    public static class MobDataProvider implements ICapabilitySerializable<CompoundTag> {
        private final MobData data = new MobData();
        /**
         * This wraps the single data instance, so every lookup through this provider reads and
         * changes the same MobData.
         */
        private final LazyOptional<MobData> opt = LazyOptional.of(() -> data);

        public MobDataProvider(LivingEntity owner) {
        }

        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Any other capability gets an empty optional, whatever the side.
            return cap == MOB_DATA ? opt.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            // Key names must match those read in deserializeNBT; a value saved under a renamed key
            // would no longer be read back.
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("MAEnergy", data.getMaEnergy());
            tag.m_128405_("SHP", data.getCurrentSHP());
            tag.m_128350_("RottedHP", data.getRottedHP());
            tag.m_128405_("RotTimer", data.getRotTimer());
            tag.m_128350_("SpaceRottedHP", data.getSpaceRottedHP());
            return tag;
        }
        @Override
        public void deserializeNBT(CompoundTag nbt) {
            data.setMaEnergy(nbt.m_128451_("MAEnergy"));
            data.setCurrentSHP(nbt.m_128451_("SHP"));
            // This marks SHP as set, so the initSHPIfNeeded call on the next join keeps the loaded
            // value instead of replacing it with max health.
            data.shpInitialized = true;
            data.setRottedHP(nbt.m_128457_("RottedHP"));
            data.setRotTimer(nbt.m_128451_("RotTimer"));
            data.setSpaceRottedHP(nbt.m_128457_("SpaceRottedHP"));
        }
    }

}
