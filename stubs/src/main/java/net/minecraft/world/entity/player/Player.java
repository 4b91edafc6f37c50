// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's player, its attack only deals the damage attribute, with no strength scaling,
 * crits, sweeps or knockback.
 */
public abstract class Player extends LivingEntity {
    private static final EntityType<Player> PLAYER = EntityType.Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu f_36096_ = new InventoryMenu(inventory);

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) {
            this.uuid = gameProfile.getId();
        }
        // Minecraft spawns the player one block above pos; this stub uses pos's own height.
        if (pos != null) {
            this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        }
    }

    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(this.gameProfile != null ? this.gameProfile.getName() : "Player");
    }

    @Override
    public String m_6302_() {
        return this.gameProfile != null ? this.gameProfile.getName() : "Player";
    }

    public Inventory m_150109_() {
        return this.inventory;
    }

    public FoodData m_36324_() {
        return this.foodData;
    }

    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    public Abilities m_150110_() {
        return this.abilities;
    }

    public ItemCooldowns m_36335_() {
        return this.cooldowns;
    }

    public boolean m_7500_() {
        return this.abilities.f_35937_;
    }

    /**
     * Minecraft also lets an invulnerable player always eat; this stub does not.
     */
    public boolean m_36391_(boolean canAlwaysEat) {
        return canAlwaysEat || this.foodData.m_38721_();
    }

    // Each tick the player's item cooldowns count down, and on the server the player's hunger ticks too.
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.cooldowns.m_41527_();
        if (!this.m_9236_().f_46443_) {
            this.foodData.m_38710_(this);
        }
    }

    /**
     * Unlike Minecraft, jumping adds no food exhaustion.
     */
    @Override
    public void m_6135_() {
        super.m_6135_();
    }

    public boolean m_36325_() {
        return this.m_21223_() > 0.0F && this.m_21223_() < this.m_21233_();
    }

    public boolean m_7578_() {
        return false;
    }

    public void m_6885_() {
    }

    public void m_213846_(Component message) {
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    // The player's attack (a left click on an entity): a player attack for the ATTACK_DAMAGE attribute's value,
    // which holds the held weapon's modifiers.
    public void m_5706_(Entity target) {
        target.m_6469_(this.m_269291_().m_269075_(this), (float) this.m_21133_(Attributes.f_22281_));
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        return this.m_7197_(stack, false, includeThrower);
    }

    // Drops the stack as an item entity at the player's eyes.
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_() || this.m_9236_() == null) {
            return null;
        }
        // No throw motion, thrower or 40-tick pickup delay is set, unlike Minecraft.
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3, this.m_20189_(), stack);
        this.m_9236_().m_7967_(item);
        return item;
    }
}
