/*
 * Attaches a per-mob data record holding MA energy, SHP, and two rot values with a timer to each
 * non-player living entity, and saves it in the entity's NBT. onAttach creates one MobDataProvider
 * per entity, onEntityJoinLevel seeds SHP from max health on the server, and get is the lookup.
 * The shpInitialized flag links the two paths: the first join or a load from NBT sets it, and
 * after that SHP is not reseeded.
 */
package com.aldeto.mod.core.entity;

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
    /**
     * The capability handle is resolved from the token type, and the provider answers only
     * requests for this exact handle.
     */
    public static final Capability<MobData> MOB_DATA = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation CAP_ID = new ResourceLocation("aldeto", "mob_data");

    public static class MobData {
        private int maEnergy = 1000;
        /**
         * The default of 20 holds only until initSHPIfNeeded or deserializeNBT replaces it.
         */
        private int currentSHP = 20;
        private float rottedHP = 0; // HP受损 (被腐蚀的HP锁定值)
        private int rotTimer = 0;   // 腐蚀恢复计时器
        private float spaceRottedHP = 0; // 空间腐蚀累积值
        /**
         * This flag is not written to NBT; deserializeNBT sets it instead, so a loaded SHP
         * survives later joins.
         */
        private boolean shpInitialized = false;

        public int getMaEnergy() { return maEnergy; }
        public void setMaEnergy(int energy) { this.maEnergy = energy; }
        public int getCurrentSHP() { return currentSHP; }
        public void setCurrentSHP(int shp) { this.currentSHP = shp; }

        /**
         * Seeds SHP from max health only once; later calls, including those on later joins, leave
         * it alone.
         */
        public void initSHPIfNeeded(int maxHealth) {
            if (!shpInitialized) {
                this.currentSHP = maxHealth;
                this.shpInitialized = true;
            }
        }
        public float getRottedHP() { return rottedHP; }
        public void setRottedHP(float hp) { this.rottedHP = hp; }
        public int getRotTimer() { return rotTimer; }
        public void setRotTimer(int timer) { this.rotTimer = timer; }

        /**
         * Each positive amount raises the value and restarts the timer. For example, 15 rotted
         * plus 10 more against a max of 20 stays at 20, and the timer goes back to 1200 even when
         * the value was already at the cap.
         */
        public void addRottedHP(float amount, float maxHP) {
            if (amount <= 0) return; // 忽略非正数
            // 增加腐蚀值计算（不超过最大HP）
            this.rottedHP = Math.min(maxHP, this.rottedHP + amount);
            this.rotTimer = 1200; // 效果刷新到 60 秒
        }

        public float getSpaceRottedHP() { return spaceRottedHP; }
        public void setSpaceRottedHP(float hp) { this.spaceRottedHP = hp; }

        /**
         * Unlike addRottedHP, this leaves rotTimer untouched.
         */
        public void addSpaceRottedHP(float amount, float maxHP) {
            if (amount <= 0) return; // 忽略非正数
            // 累积空间腐蚀（不超过最大HP）
            this.spaceRottedHP = Math.min(maxHP, this.spaceRottedHP + amount);
        }
    }

    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<Entity> event) {
        // 只为非玩家的生物附加数据
        if (event.getObject() instanceof LivingEntity living && !(living instanceof Player)) {
            // Each entity gets its own provider, so no MobData is shared between mobs.
            event.addCapability(CAP_ID, new MobDataProvider(living));
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Skips the client, so SHP is seeded only on the server copy.
        if (event.getLevel().f_46443_) return;
        
        // 非玩家生物在此初始化 SHP，玩家不在此处理
        if (event.getEntity() instanceof LivingEntity living) {
            if (living instanceof Player) return;
            get(living).ifPresent(cap -> {
                // Max health is truncated to an int, so 20.5 seeds 20.
                cap.initSHPIfNeeded((int) living.m_21233_());
            });
        }
    }

    /**
     * Players never receive this provider in onAttach, so for them, and for any entity without it,
     * the optional is empty. Callers go through ifPresent for that reason.
     */
    public static LazyOptional<MobData> get(LivingEntity entity) {
        return entity.getCapability(MOB_DATA);
    }

    public static class MobDataProvider implements ICapabilitySerializable<CompoundTag> {
        /**
         * The data and its optional are created with the provider and are handed out for as long
         * as it exists.
         */
        private final MobData data = new MobData();
        private final LazyOptional<MobData> opt = LazyOptional.of(() -> data);

        public MobDataProvider(LivingEntity entity) {}

        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Any other capability gets an empty optional, and the side is ignored.
            return cap == MOB_DATA ? opt.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            // Writes every field except shpInitialized, and the keys must match those read back in
            // deserializeNBT.
            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("MAEnergy", data.getMaEnergy());
            nbt.m_128405_("SHP", data.getCurrentSHP());
            nbt.m_128350_("RottedHP", data.getRottedHP());
            nbt.m_128405_("RotTimer", data.getRotTimer());
            nbt.m_128350_("SpaceRottedHP", data.getSpaceRottedHP());
            return nbt;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            data.setMaEnergy(nbt.m_128451_("MAEnergy"));
            data.setCurrentSHP(nbt.m_128451_("SHP"));
            // Marks SHP as already set, so a later initSHPIfNeeded keeps the saved value even when
            // that value is zero.
            data.shpInitialized = true;
            data.setRottedHP(nbt.m_128457_("RottedHP"));
            data.setRotTimer(nbt.m_128451_("RotTimer"));
            data.setSpaceRottedHP(nbt.m_128457_("SpaceRottedHP"));
        }
    }
}
