/*
 * Defines a quest task for buying a skill, matched on the skill id and an inclusive cost range. It
 * extends Task directly and has no canSubmit, so progress comes from the event forwarder calling
 * matches with the bought skill and its cost. A cost bound of -1 is disabled, and readData falls
 * back to -1 when a bound is absent from NBT. Skill, bounds and icon live in NBT and the config
 * screen, while skill and bounds are synced over the network.
 */
package com.aldeto.mod.compat.ftbquests.tasks;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SkillBuyTask extends Task {

    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "skill_buy"),
            SkillBuyTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42417_));

    private String skill = "";
    /**
     * A negative bound switches off that side of the range; -1 is the default for both bounds.
     */
    private int minCost = -1;
    private int maxCost = -1;
    private ItemStack iconStack = ItemStack.f_41583_;

    public SkillBuyTask(long id, Quest quest) {
        super(id, quest);
    }

    public String getSkillFilter() { return skill; }
    public void setSkillFilter(String s) { this.skill = s; }
    public int getMinCost() { return minCost; }
    public void setMinCost(int c) { this.minCost = c; }
    public int getMaxCost() { return maxCost; }
    public void setMaxCost(int c) { this.maxCost = c; }
    public ItemStack getIconStack() { return iconStack; }
    public void setIconStack(ItemStack s) { this.iconStack = s; }

    @Override
    public Icon getAltIcon() {
        return !iconStack.m_41619_() ? ItemIcon.getItemIcon(iconStack) : super.getAltIcon();
    }

    @Override
    public TaskType getType() { return TYPE; }

    public long getMaxProgress() { return 1L; }

    @Override
    public void writeData(CompoundTag nbt) {
        super.writeData(nbt);
        nbt.m_128359_("skill", skill == null ? "" : skill);
        nbt.m_128405_("minCost", minCost);
        nbt.m_128405_("maxCost", maxCost);
        if (!iconStack.m_41619_()) nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        skill = nbt.m_128461_("skill");
        // Missing keys default to -1, so data saved without bounds has no cost limit.
        minCost = nbt.m_128441_("minCost") ? nbt.m_128451_("minCost") : -1;
        maxCost = nbt.m_128441_("maxCost") ? nbt.m_128451_("maxCost") : -1;
        iconStack = nbt.m_128441_("icon") ? ItemStack.m_41712_(nbt.m_128469_("icon")) : ItemStack.f_41583_;
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        buffer.m_130070_(skill);
        // The order skill, min, max must match readNetData.
        buffer.writeInt(minCost);
        buffer.writeInt(maxCost);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        skill = buffer.m_130277_();
        minCost = buffer.readInt();
        maxCost = buffer.readInt();
    }

    @Override
    public void fillConfigGroup(ConfigGroup e) {
        super.fillConfigGroup(e);
        e.addString("skill", skill, this::setSkillFilter, "");
        // The config accepts -1 up to 10000, where -1 keeps the bound off.
        e.addInt("minCost", minCost, this::setMinCost, -1, -1, 10000);
        e.addInt("maxCost", maxCost, this::setMaxCost, -1, -1, 10000);
        e.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    public boolean matches(String skillId, int cost) {
        if (skill != null && !skill.isEmpty() && !skill.equals(skillId)) return false;
        // Bounds are inclusive. Example: min 5 and max 10 accept 5, 7 and 10 but not 4 or 11,
        // while min 10 and max 5 accept no cost at all.
        if (minCost >= 0 && cost < minCost) return false;
        if (maxCost >= 0 && cost > maxCost) return false;
        return true;
    }
}
