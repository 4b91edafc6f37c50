// Stand-in for CustomHitboxLib's dev.customhitboxlib.api.MultipartHelper: not the real code; only what this project uses, with plain bodies.
package dev.customhitboxlib.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.entity.PartEntity;

// Keeps the parts and main hitbox flags of each entity.
public class MultipartHelper {
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private static final class State {
        final Map<String, CustomEntityPart> parts = new LinkedHashMap<>();
        boolean collision = true;
        boolean pickable = true;
        boolean pushable = true;
    }

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, e -> new State());
    }

    public static void addPart(LivingEntity entity, String name, float width, float height, PartPositioner positioner,
                               boolean pickable, boolean pushable, boolean collision, boolean suffocate) {
        state(entity).parts.put(name, new CustomEntityPart(entity, name, width, height, positioner, pickable, pushable, collision, suffocate));
    }

    public static void removePart(LivingEntity entity, String name) {
        state(entity).parts.remove(name);
    }

    // The entity's parts, as its ICustomMultipart answers them.
    public static PartEntity<?>[] getParts(LivingEntity entity) {
        State s = STATES.get(entity);
        return s == null ? new PartEntity<?>[0] : s.parts.values().toArray(new PartEntity<?>[0]);
    }

    public static boolean hasParts(LivingEntity entity) {
        State s = STATES.get(entity);
        return s != null && !s.parts.isEmpty();
    }

    public static void setMainHitboxCollision(LivingEntity entity, boolean collision) {
        state(entity).collision = collision;
    }

    public static boolean isMainHitboxCollision(LivingEntity entity) {
        State s = STATES.get(entity);
        return s == null || s.collision;
    }

    public static void setMainHitboxPickable(LivingEntity entity, boolean pickable) {
        state(entity).pickable = pickable;
    }

    public static void setMainHitboxPushable(LivingEntity entity, boolean pushable) {
        state(entity).pushable = pushable;
    }
}
