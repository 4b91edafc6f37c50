/*
 * Defines a quest task tied to the spider's level, optionally restricted to one evolution.
 * matches, which the event forwarder uses, needs the new level to equal the configured level
 * exactly. canSubmit accepts any current level at or above it. A level of zero or less disables
 * the level check in both, and an empty evolution filter acts as a wildcard. Level, filter and
 * icon are kept in NBT and the config screen, while level and filter are synced over the network.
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

public class LevelUpTask extends AbstractBooleanTask {

    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "level_up"),
            LevelUpTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42612_));

    /**
     * Target level. Values of zero or less skip the level check, though the config screen only
     * offers 1 to 10000.
     */
    private int level;
    private String evolution = "";
    private ItemStack iconStack = ItemStack.f_41583_;

    public LevelUpTask(long id, Quest quest) {
        super(id, quest);
    }

    public int getLevelFilter() { return level; }
    public void setLevelFilter(int l) { this.level = l; }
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
        nbt.m_128405_("level", level);
        nbt.m_128359_("evolution", evolution == null ? "" : evolution);
        if (!iconStack.m_41619_()) nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        level = nbt.m_128451_("level");
        evolution = nbt.m_128461_("evolution");
        iconStack = nbt.m_128441_("icon") ? ItemStack.m_41712_(nbt.m_128469_("icon")) : ItemStack.f_41583_;
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        // Written as an int, then a string; readNetData reads them back in this same order.
        buffer.writeInt(level);
        buffer.m_130070_(evolution);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        level = buffer.readInt();
        evolution = buffer.m_130277_();
    }

    @Override
    public void fillConfigGroup(ConfigGroup e) {
        super.fillConfigGroup(e);
        e.addInt("level", level, this::setLevelFilter, 1, 1, 10000);
        e.addString("evolution", evolution, this::setEvolutionFilter, "");
        e.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        LazyOptional<PlayerSpiderData> d = SpiderCapability.getSpiderData(player);
        if (!d.isPresent()) return false;
        PlayerSpiderData data = d.resolve().get();
        int currentLevel = data.getLevel();
        // Example: with level 10 and the player at 12, this check passes. A level-up event passing
        // 12 to matches is rejected, because matches needs exact equality.
        if (level > 0 && currentLevel < level) return false;
        Evolution currentEvolution = data.getCurrentEvolution();
        // When the player has no current evolution, the filter is not checked here and the task
        // can still submit. matches instead compares the filter against the empty id the forwarder
        // passes in that case, and fails.
        if (evolution != null && !evolution.isEmpty() && currentEvolution != null) {
            if (!evolution.equals(currentEvolution.getId())) return false;
        }
        return true;
    }

    public boolean matches(int newLevel, String evolutionId) {
        // Example: level 5 with filter "" accepts a new level of 5 with any evolution but rejects
        // 6; level 0 accepts every new level.
        if (level > 0 && level != newLevel) return false;
        return evolution == null || evolution.isEmpty() || evolution.equals(evolutionId);
    }
}
