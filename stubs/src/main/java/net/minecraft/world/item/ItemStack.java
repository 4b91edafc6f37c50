// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** An item with a count and an optional tag (damage is kept in the tag under "Damage"). */
public final class ItemStack {
    /** The item an empty stack reports (stands for air). */
    private static final Item NO_ITEM = new Item(new Item.Properties());

    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag compound) {
        if (compound == null || !compound.m_128441_("id")) {
            return f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(compound.m_128461_("id")));
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, compound.m_128445_("Count"));
        if (compound.m_128441_("tag")) {
            stack.tag = compound.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag compound) {
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        compound.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        compound.m_128344_("Count", (byte) count);
        if (tag != null) {
            compound.m_128365_("tag", tag.m_6426_());
        }
        return compound;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public Item m_41720_() {
        // An empty stack reports NO_ITEM rather than Items.f_41852_, so comparing an empty stack
        // with the air item fails here, unlike the game, where empty stacks report air.
        return m_41619_() ? NO_ITEM : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return item == null ? 64 : item.getMaxStackSize(this);
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) {
            copy.m_41764_(count);
        }
        return copy;
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public static boolean m_41656_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_();
    }

    public static boolean m_41728_(ItemStack first, ItemStack second) {
        return first.m_41613_() == second.m_41613_() && m_150942_(first, second);
    }

    public boolean hasCraftingRemainingItem() {
        return !m_41619_() && m_41720_().m_41469_() != null;
    }

    public ItemStack getCraftingRemainingItem() {
        return hasCraftingRemainingItem() ? new ItemStack(m_41720_().m_41469_()) : f_41583_;
    }

    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return m_41656_(first, second) && Objects.equals(first.tag, second.tag);
    }

    // ---- tag ----

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128441_(key) ? tag.m_128469_(key) : null;
    }

    public void m_41700_(String key, Tag value) {
        m_41784_().m_128365_(key, value);
    }

    // ---- name ----

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128441_("Name")) {
            // Uses the stored name as literal text, whereas the game parses it as a JSON text
            // component.
            return Component.m_237113_(display.m_128461_("Name"));
        }
        return item == null ? Component.m_237113_("Air") : item.m_7626_(this);
    }

    // The stack's display name (here its name as above).
    public Component m_41611_() {
        // The game wraps this name in square brackets, colours it by rarity and shows the stack on
        // hover.
        return m_41786_();
    }

    // ---- damage ----

    public boolean m_41763_() {
        return !m_41619_() && item.isDamageable(this) && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public int m_41776_() {
        return item == null ? 0 : item.getMaxDamage(this);
    }

    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (!m_41763_()) {
            return;
        }
        // Has no Unbreaking roll and no creative-mode or client-side check, so every call adds the
        // full amount, unlike the game.
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- misc ----

    public boolean m_41793_() {
        // True for any "Enchantments" entry, even an empty one, whereas the game needs a non-empty
        // list.
        return tag != null && tag.m_128441_("Enchantments");
    }

    public boolean m_41614_() {
        return m_41720_() != null && m_41720_().m_41472_();
    }

    public boolean m_41735_(BlockState state) {
        return item != null && item.m_8096_(state);
    }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // Ignores an "AttributeModifiers" list in the tag, which in the game replaces the item's
        // own modifiers.
        return item == null ? com.google.common.collect.ImmutableMultimap.of() : item.getAttributeModifiers(slot, this);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (item == null ? "air" : item);
    }

    public enum TooltipPart {
        ENCHANTMENTS,
        MODIFIERS,
        UNBREAKABLE,
        CAN_DESTROY,
        CAN_PLACE,
        ADDITIONAL,
        DYE,
        UPGRADES;

        private final int mask = 1 << ordinal();

        public int m_41809_() {
            return mask;
        }
    }
}
