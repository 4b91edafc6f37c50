/*
 * Attaches, removes and syncs extra hitbox parts on living entities through customhitboxlib's
 * MultipartHelper, using part definitions from BoundBoxRegistry and main-hitbox flags from
 * MultipartPartLoader. refreshParts rebuilds an entity's parts and, outside the client branch,
 * sends a MultipartSyncPacket to every player in the entity's level. addPartsFromPacket takes a
 * definition list and main flags directly rather than looking them up, and on the client it caches
 * those flags per evolution id. Each tick, tickMultipartCollision moves main-hitbox collision
 * toward the evolution's flag, reading the client cache or the loader depending on side. Players
 * keep main collision on when parts are added, and the local player waits through a delay before
 * being moved to a stored position.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.client.ClientSyncHelper;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.BoundBoxRegistry.MainHitboxDef;
import com.aldeto.mod.core.evolution.BoundBoxRegistry.MultipartPartDef;
import com.aldeto.mod.network.MultipartSyncPacket;
import com.aldeto.mod.network.NetworkManager;

import dev.customhitboxlib.api.CustomEntityPart;
import dev.customhitboxlib.api.ICustomMultipart;
import dev.customhitboxlib.api.MultipartHelper;
import dev.customhitboxlib.api.PartPositioner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class PlayerMultipartHandler {

    private PlayerMultipartHandler() {}

    /**
     * Written by cacheClientMainHitbox and addPartsFromPacket and read on the client branch of
     * getMainHitboxDefForEntity; it is never cleared here, so entries persist until overwritten.
     */
    private static final Map<String, MainHitboxDef> CLIENT_MAIN_HITBOX_CACHE = new ConcurrentHashMap<>();

    public static void cacheClientMainHitbox(String evolutionId, MainHitboxDef def) {
        CLIENT_MAIN_HITBOX_CACHE.put(evolutionId, def);
    }

    public static MainHitboxDef getClientMainHitbox(String evolutionId) {
        return CLIENT_MAIN_HITBOX_CACHE.getOrDefault(evolutionId, MainHitboxDef.DEFAULT);
    }

    /**
     * Rotates the x/z offset by the angle read into bodyYaw, adding y unrotated: x' = x·cos −
     * z·sin, z' = x·sin + z·cos. With sin = 1 and cos = 0, offset (1, 0, 2) becomes (−2, 0, 1)
     * relative to the entity. The lambda reads the angle on every call, so parts follow the
     * current rotation.
     */
    private static PartPositioner createRotatingPositioner(double offsetX, double offsetY, double offsetZ) {
        return (entity, partialTick) -> {
            float bodyYaw = ((LivingEntity) entity).f_20883_;
            float yawRad = (float) Math.toRadians(bodyYaw);
            double sin = Mth.m_14031_(yawRad);
            double cos = Mth.m_14089_(yawRad);
            return new Vec3(
                    entity.m_20185_() + offsetX * cos - offsetZ * sin,
                    entity.m_20186_() + offsetY,
                    entity.m_20189_() + offsetX * sin + offsetZ * cos
            );
        };
    }

    public static void addPartsFromPacket(LivingEntity entity,
                                           List<MultipartPartDef> defs,
                                           MainHitboxDef mainDef) {
        if (defs == null || defs.isEmpty()) return;

        // Collision is forced on before parts are added; the final value is set after the loop
        // only for non-players, so a player's main collision stays on.
        MultipartHelper.setMainHitboxCollision(entity, true);

        for (MultipartPartDef def : defs) {
            MultipartHelper.addPart(
                    entity,
                    def.name(),
                    def.width(), def.height(),
                    createRotatingPositioner(def.xOffset(), def.yOffset(), def.zOffset()),
                    def.pickable(), def.pushable(),
                    def.collision(), def.suffocate()
            );
        }

        // 玩家的主碰箱碰撞不在此处设置
        if (!(entity instanceof Player)) {
            MultipartHelper.setMainHitboxCollision(entity, mainDef.collision());
        }
        MultipartHelper.setMainHitboxPickable(entity, mainDef.pickable());
        MultipartHelper.setMainHitboxPushable(entity, mainDef.pushable());

        // 客户端：缓存主碰箱 def，供 tickMultipartCollision 使用
        if (entity.m_9236_().m_5776_()) {
            // With no current evolution, the flags are applied but not cached.
            Evolution evo = getCurrentEvolution(entity);
            if (evo != null) {
                CLIENT_MAIN_HITBOX_CACHE.put(evo.getId(), mainDef);
            }
        }
    }

    /**
     * Returns early if parts already exist, so repeated calls never duplicate them; refreshParts
     * therefore removes all parts first. An empty definition list leaves the main flags untouched.
     */
    public static void addParts(LivingEntity entity, Evolution evolution) {
        if (MultipartHelper.hasParts(entity)) return;
        if (evolution == null) return;

        List<MultipartPartDef> defs = BoundBoxRegistry.getMultipartPartDefs(evolution);
        if (defs.isEmpty()) return;

        MultipartHelper.setMainHitboxCollision(entity, true);

        for (MultipartPartDef def : defs) {
            MultipartHelper.addPart(
                    entity,
                    def.name(),
                    def.width(), def.height(),
                    createRotatingPositioner(def.xOffset(), def.yOffset(), def.zOffset()),
                    def.pickable(), def.pushable(),
                    def.collision(), def.suffocate()
            );
        }

        MainHitboxDef mainDef = MultipartPartLoader.INSTANCE.getMainHitboxDef(evolution.getId());
        if (!(entity instanceof Player)) {
            MultipartHelper.setMainHitboxCollision(entity, mainDef.collision());
        }
        MultipartHelper.setMainHitboxPickable(entity, mainDef.pickable());
        MultipartHelper.setMainHitboxPushable(entity, mainDef.pushable());
    }

    public static void applyCollision(LivingEntity entity, Evolution evolution) {
        // Unlike addParts, this sets collision for players too; evolution must be non-null because
        // its id is read directly.
        MainHitboxDef mainDef = MultipartPartLoader.INSTANCE.getMainHitboxDef(evolution.getId());
        MultipartHelper.setMainHitboxCollision(entity, mainDef.collision());
    }

    public static void removeParts(LivingEntity entity, Evolution evolution) {
        // Only parts named by this evolution's definitions are removed, but restoreMainHitbox then
        // sets all three main flags to true regardless.
        List<MultipartPartDef> defs = BoundBoxRegistry.getMultipartPartDefs(evolution);
        for (MultipartPartDef def : defs) {
            MultipartHelper.removePart(entity, def.name());
        }
        restoreMainHitbox(entity);
    }

    public static void removeAllParts(LivingEntity entity) {
        // Entities that are not ICustomMultipart only have their main flags reset; parts without a
        // name are left in place.
        if (entity instanceof ICustomMultipart multipart) {
            PartEntity<?>[] parts = multipart.getCustomParts();
            if (parts != null) {
                for (PartEntity<?> part : parts) {
                    if (part instanceof CustomEntityPart customPart && customPart.m_7770_() != null) {
                        multipart.removeCustomPart(customPart.m_7770_().getString());
                    }
                }
            }
        }
        restoreMainHitbox(entity);
    }

    /**
     * All three flags true is the state used when an entity has no parts.
     */
    private static void restoreMainHitbox(LivingEntity entity) {
        MultipartHelper.setMainHitboxPickable(entity, true);
        MultipartHelper.setMainHitboxPushable(entity, true);
        MultipartHelper.setMainHitboxCollision(entity, true);
    }

    public static boolean hasParts(LivingEntity entity) {
        return MultipartHelper.hasParts(entity);
    }

    public static void refreshParts(LivingEntity entity, Evolution evolution) {
        // Removing unconditionally first lets addParts pass its hasParts guard and rebuild from
        // current definitions.
        removeAllParts(entity);

        boolean humanForm = false;
        if (entity instanceof Player player) {
            humanForm = SpiderCapability.getSpiderData(player)
                    .map(PlayerSpiderData::isHumanForm)
                    .orElse(false);
        }

        if (!humanForm) {
            addParts(entity, evolution);
        }

        // A null evolution is synced as the empty id.
        String evoId = evolution == null ? "" : evolution.getId();

        // 人类形态：同步空 ID 与空部位列表
        if (humanForm) {
            evoId = "";
        }

        // Sending happens only outside the branch that addPartsFromPacket treats as client-side.
        // Human form sends an empty list with DEFAULT flags.
        if (!entity.m_9236_().m_5776_()) {
            List<MultipartPartDef> defs = humanForm ? List.of() :
                BoundBoxRegistry.getMultipartPartDefs(evolution);
            MainHitboxDef mainDef = humanForm ? MainHitboxDef.DEFAULT : MultipartPartLoader.INSTANCE.getMainHitboxDef(evoId);
            MultipartSyncPacket pkt = new MultipartSyncPacket(evoId, entity.m_19879_(), defs, mainDef);
            // The packet goes to every ServerPlayer in the entity's level, not only to players
            // near the entity.
            for (Player p : entity.m_9236_().m_6907_()) {
                if (p instanceof ServerPlayer serverPlayer) {
                    NetworkManager.sendToPlayer(serverPlayer, pkt);
                }
            }
        }
    }

    private static MainHitboxDef getMainHitboxDefForEntity(LivingEntity entity, Evolution evo) {
        // evo must be non-null; tickMultipartCollision returns early before calling this when it
        // is null.
        if (entity.m_9236_().m_5776_()) {
            return getClientMainHitbox(evo.getId());
        }
        return MultipartPartLoader.INSTANCE.getMainHitboxDef(evo.getId());
    }

    public static void tickMultipartCollision(LivingEntity entity) {
        Evolution evo = getCurrentEvolution(entity);
        if (evo == null) return;

        MainHitboxDef mainDef = getMainHitboxDefForEntity(entity, evo);
        // Compares the live collision state with the evolution's flag and changes it only when the
        // two differ.
        boolean current = MultipartHelper.isMainHitboxCollision(entity);
        boolean desired = mainDef.collision();

        // 本地玩家：延迟 20 tick 后恢复到 firstPos
        if (!current && !desired && entity.m_9236_().m_5776_() && entity instanceof Player
                && ClientSyncHelper.firstPos != null) {
            boolean isLocalPlayer = Minecraft.m_91087_().f_91074_ == entity;
            if (isLocalPlayer) {
                // Trace: the first waiting tick sets the counter to 20, then decrements it to 19
                // and returns. Ticks two through twenty count 19 down to 0. On tick 21 the counter
                // resets to −1, the player moves to firstPos, and firstPos is cleared, so the next
                // sequence starts fresh.
                if (ClientSyncHelper.collisionDelayTicks == -1) {
                    ClientSyncHelper.collisionDelayTicks = 20;
                }
                if (ClientSyncHelper.collisionDelayTicks > 0) {
                    ClientSyncHelper.collisionDelayTicks--;
                    return; // 等待期间不改变碰撞设置
                }
                // 延迟结束，恢复位置
                ClientSyncHelper.collisionDelayTicks = -1;
                entity.m_146884_(ClientSyncHelper.firstPos);
                ClientSyncHelper.firstPos = null;
            }
        }

        // 状态未变化，跳过
        if (current == desired) return;

        if (desired) {
            // 关闭 → 开启
            MultipartHelper.setMainHitboxCollision(entity, true);
        } else {
            // 开启 → 关闭：仅在有部位且脚下位置已加载时
            if (MultipartHelper.hasParts(entity)
                    && entity.m_9236_().m_46805_(entity.m_20183_().m_7495_())) {
                MultipartHelper.setMainHitboxCollision(entity, false);
            }
        }
    }

    /**
     * Players read the evolution from their spider data; AldetoMob instances look it up from their
     * stored id through Evolution.fromId.
     */
    private static Evolution getCurrentEvolution(LivingEntity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
            return data != null ? data.getCurrentEvolution() : null;
        }
        // Entities that are neither players nor AldetoMob get null, so the tick skips them.
        if (entity instanceof AldetoMob mob) {
            String evoId = mob.getMobEvolutionId();
            return evoId != null ? Evolution.fromId(evoId) : null;
        }
        return null;
    }
}
