/*
 * Defines a quest task for gaining a skill in the spider system. The event forwarder calls matches
 * with the acquired skill id, and there an empty filter accepts any skill. canSubmit looks at the
 * skills the player already holds and requires a non-empty filter naming one of them. The skill
 * filter and optional icon are stored in NBT and exposed in the config screen, and only the filter
 * is synced over the network.
 */
package com.aldeto.mod.compat.ftbquests.tasks;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.AbstractBooleanTask;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.LazyOptional;

public class SkillAcquireTask extends AbstractBooleanTask {

    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "skill_acquire"),
            SkillAcquireTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42517_));

    /**
     * Skill id to require. Empty accepts any skill in matches but never passes canSubmit.
     */
    private String skill = "";
    private ItemStack iconStack = ItemStack.f_41583_;

    public SkillAcquireTask(long id, Quest quest) {
        super(id, quest);
    }

    public String getSkillFilter() { return skill; }
    public void setSkillFilter(String s) { this.skill = s; }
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
        // Null is saved as the empty string, so readData gets back the wildcard instead of a
        // missing value.
        nbt.m_128359_("skill", skill == null ? "" : skill);
        if (!iconStack.m_41619_()) nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        skill = nbt.m_128461_("skill");
        iconStack = nbt.m_128441_("icon") ? ItemStack.m_41712_(nbt.m_128469_("icon")) : ItemStack.f_41583_;
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        // Paired with readNetData, which must read this same single string.
        buffer.m_130070_(skill);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        skill = buffer.m_130277_();
    }

    @Override
    public void fillConfigGroup(ConfigGroup e) {
        super.fillConfigGroup(e);
        e.addString("skill", skill, this::setSkillFilter, "");
        e.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        LazyOptional<PlayerSpiderData> d = SpiderCapability.getSpiderData(player);
        if (!d.isPresent()) return false;
        PlayerSpiderData data = d.resolve().get();
        // An empty filter names no skill to look up, so submission is refused here rather than
        // treated as a wildcard.
        if (skill == null || skill.isEmpty()) return false;
        return data.hasSkill(skill);
    }

    public boolean matches(String skillId) {
        // Example: filter "" accepts any id, and filter "a" accepts only "a".
        return skill == null || skill.isEmpty() || skill.equals(skillId);
    }
}
