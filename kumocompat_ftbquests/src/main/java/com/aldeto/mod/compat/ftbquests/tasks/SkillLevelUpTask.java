/*
 * Defines a quest task that completes once the player's chosen skill has reached a configured
 * level. The check reads the player's skill data through the SpiderCapability lookup when
 * canSubmit is called. The skill id, target level and optional custom icon are saved to NBT and
 * edited through the task config screen. Only the skill and level are sent over the network. A
 * separate matches method compares one reported skill and level pair against the same settings.
 */
package com.aldeto.mod.compat.ftbquests.tasks;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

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

/**
 * 技能等级提升任务：当玩家的某项技能等达到（或超过）目标等级时完成.
 *
 * 提交（或点击完成按钮）时会读取玩家的能力数据，判断所选技能当前等级是否 >= 目标等级.
 */
public class SkillLevelUpTask extends AbstractBooleanTask {

    /**
     * Registers the task type under the skill_level_up id, with the constructor as factory and a
     * fixed item as the default icon.
     */
    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "skill_level_up"),
            SkillLevelUpTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42690_));

    /** 要追踪的技能 ID */
    private String skill = "";
    /** 达到此等级时完成任务 */
    private int newLevel;
    /** 用户自定义任务图标 */
    private ItemStack iconStack = ItemStack.f_41583_;

    public SkillLevelUpTask(long id, Quest quest) {
        super(id, quest);
    }

    public String getSkillFilter() {
        return skill;
    }

    public void setSkillFilter(String skill) {
        this.skill = skill;
    }

    public int getNewLevelFilter() {
        return newLevel;
    }

    public void setNewLevelFilter(int newLevel) {
        this.newLevel = newLevel;
    }

    public ItemStack getIconStack() {
        return iconStack;
    }

    public void setIconStack(ItemStack stack) {
        this.iconStack = stack;
    }

    @Override
    public Icon getAltIcon() {
        // Shows the user-chosen icon when one is set, otherwise falls back to the parent's icon.
        return !iconStack.m_41619_() ? ItemIcon.getItemIcon(iconStack) : super.getAltIcon();
    }

    @Override
    public TaskType getType() {
        return TYPE;
    }

    /**
     * One unit of progress, so the task is either done or not.
     */
    public long getMaxProgress() {
        return 1L;
    }

    @Override
    public void writeData(CompoundTag nbt) {
        super.writeData(nbt);
        // A null skill is written as an empty string, so the saved tag always holds a skill entry.
        nbt.m_128359_("skill", skill == null ? "" : skill);
        nbt.m_128405_("newLevel", newLevel);
        // The icon is stored only when one is set. readData clears the current stack when the key
        // is absent.
        if (!iconStack.m_41619_()) {
            nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        skill = nbt.m_128461_("skill");
        newLevel = nbt.m_128451_("newLevel");
        if (nbt.m_128441_("icon")) {
            iconStack = ItemStack.m_41712_(nbt.m_128469_("icon"));
        } else {
            iconStack = ItemStack.f_41583_;
        }
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        // The icon is not sent; readNetData must read the skill and level in this same order.
        buffer.m_130070_(skill);
        buffer.writeInt(newLevel);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        skill = buffer.m_130277_();
        newLevel = buffer.readInt();
    }

    @Override
    public void fillConfigGroup(ConfigGroup group) {
        super.fillConfigGroup(group);
        group.addString("skill", skill, this::setSkillFilter, "");
        // The level defaults to 1 and is limited to 1 through 10000 in the editor.
        group.addInt("newLevel", newLevel, this::setNewLevelFilter, 1, 1, 10000);
        group.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        LazyOptional<PlayerSpiderData> lazy = SpiderCapability.getSpiderData(player);
        // Without the capability the task cannot be submitted.
        if (!lazy.isPresent()) return false;
        PlayerSpiderData data = lazy.resolve().get();

        // An empty skill id never completes the task here, though matches treats it as matching
        // any skill.
        if (skill == null || skill.isEmpty()) return false;

        SkillInstance skillInstance = data.getSkillInstance(skill);
        // Uses at-least: with newLevel 5, a skill at level 5 or 6 passes and level 4 fails, as
        // does a skill the player lacks.
        return skillInstance != null && skillInstance.getLevel() >= newLevel;
    }

    /**
     * 判断给定的（技能，新等级）是否匹配本任务.
     */
    public boolean matches(String actualSkill, int actualNewLevel) {
        // An empty skill and a level of 0 or less act as wildcards. The level must be exactly
        // equal, so with newLevel 5 an actualNewLevel of 6 fails here even though canSubmit would
        // pass.
        if (skill != null && !skill.isEmpty() && !skill.equals(actualSkill)) return false;
        if (newLevel > 0 && actualNewLevel != newLevel) return false;
        return true;
    }
}
