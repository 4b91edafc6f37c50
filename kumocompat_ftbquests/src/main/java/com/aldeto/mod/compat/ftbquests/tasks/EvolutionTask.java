/*
 * Defines a quest task that completes when the player's spider reaches a given evolution, or any
 * evolution when the filter is empty. The event forwarder calls matches with the evolution just
 * reached. canSubmit instead checks the player's current evolution through the spider capability.
 * Both treat a null or empty filter as a wildcard. The filter and an optional display icon are
 * saved to NBT and edited through the quest config screen, but only the filter travels in network
 * data.
 */
package com.aldeto.mod.compat.ftbquests.tasks;

import com.aldeto.mod.core.evolution.Evolution;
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

public class EvolutionTask extends AbstractBooleanTask {

    /**
     * getType returns this exact instance, and the forwarder selects tasks by identity against it.
     */
    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "evolution"),
            EvolutionTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42730_));

    /**
     * Evolution id to require; empty means any evolution.
     */
    private String evolution = "";
    private ItemStack iconStack = ItemStack.f_41583_;

    public EvolutionTask(long id, Quest quest) {
        super(id, quest);
    }

    public String getEvolutionFilter() { return evolution; }
    public void setEvolutionFilter(String e) { this.evolution = e; }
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
        // A null filter is stored as the empty string, which both matches and canSubmit read as a
        // wildcard.
        nbt.m_128359_("evolution", evolution == null ? "" : evolution);
        // The icon is written only under "icon", and readData clears the field when that key is
        // absent. Both methods must use the same key.
        if (!iconStack.m_41619_()) nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        evolution = nbt.m_128461_("evolution");
        iconStack = nbt.m_128441_("icon") ? ItemStack.m_41712_(nbt.m_128469_("icon")) : ItemStack.f_41583_;
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        // Only the filter is sent, so readNetData must read exactly this one string.
        buffer.m_130070_(evolution);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        evolution = buffer.m_130277_();
    }

    @Override
    public void fillConfigGroup(ConfigGroup e) {
        super.fillConfigGroup(e);
        // The setter reference writes the edited value back into the field, and the default is the
        // empty wildcard.
        e.addString("evolution", evolution, this::setEvolutionFilter, "");
        e.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        // Fails when the player lacks the spider capability or has no current evolution, so even
        // an empty filter needs some evolution to pass. Example: filter "" with current evolution
        // null gives false, and filter "" with any current id gives true.
        LazyOptional<PlayerSpiderData> d = SpiderCapability.getSpiderData(player);
        if (!d.isPresent()) return false;
        PlayerSpiderData data = d.resolve().get();
        Evolution current = data.getCurrentEvolution();
        if (current == null) return false;
        String id = current.getId();
        return (evolution == null || evolution.isEmpty() || evolution.equals(id));
    }

    public boolean matches(String evolutionId) {
        return evolution == null || evolution.isEmpty() || evolution.equals(evolutionId);
    }
}
