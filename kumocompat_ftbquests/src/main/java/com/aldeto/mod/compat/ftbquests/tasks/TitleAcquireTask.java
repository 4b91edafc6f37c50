/*
 * Defines a quest task that completes once the player holds a title matching a configured filter.
 * The filter can be a short name or a full id. canSubmit reads the player's titles through the
 * SpiderCapability lookup and accepts either an exact match or a full id ending in a colon plus
 * the filter. The filter and optional icon are saved to NBT, and only the filter is synced over
 * the network. matches applies the same two rules to one given title id.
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

/**
 * 称号获取任务：当玩家拥有给定 ID 的称号时完成.
 *
 * 提交（或点击完成按钮）时会读取玩家的能力数据，判断称号是否存在.
 * 支持匹配短名或完整 ID（即配置中的任意一种格式均可）.
 */
public class TitleAcquireTask extends AbstractBooleanTask {

    /**
     * Registers the task type under the title_acquire id, with the constructor as factory and a
     * fixed item as the default icon.
     */
    public static final TaskType TYPE = TaskTypes.register(
            new ResourceLocation("kumocompat_ftbquests", "title_acquire"),
            TitleAcquireTask::new,
            () -> ItemIcon.getItemIcon(Items.f_42656_));

    /** 要追踪的称号 ID，可写短名或完整 ID */
    private String titleFilter = "";
    /** 用户自定义任务图标 */
    private ItemStack iconStack = ItemStack.f_41583_;

    public TitleAcquireTask(long id, Quest quest) {
        super(id, quest);
    }

    public String getTitleFilter() {
        return titleFilter;
    }

    public void setTitleFilter(String titleFilter) {
        this.titleFilter = titleFilter;
    }

    public ItemStack getIconStack() {
        return iconStack;
    }

    public void setIconStack(ItemStack stack) {
        this.iconStack = stack;
    }

    @Override
    public Icon getAltIcon() {
        // Uses the custom icon if set, else the parent's.
        return !iconStack.m_41619_() ? ItemIcon.getItemIcon(iconStack) : super.getAltIcon();
    }

    @Override
    public TaskType getType() {
        return TYPE;
    }

    /**
     * Single-step progress: the title is either held or not.
     */
    public long getMaxProgress() {
        return 1L;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  序列化
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void writeData(CompoundTag nbt) {
        super.writeData(nbt);
        // A null filter is saved as an empty string.
        nbt.m_128359_("titleFilter", titleFilter == null ? "" : titleFilter);
        // The icon is stored only when one is set. readData resets to an empty stack when the key
        // is absent.
        if (!iconStack.m_41619_()) {
            nbt.m_128365_("icon", iconStack.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void readData(CompoundTag nbt) {
        super.readData(nbt);
        titleFilter = nbt.m_128461_("titleFilter");
        if (nbt.m_128441_("icon")) {
            iconStack = ItemStack.m_41712_(nbt.m_128469_("icon"));
        } else {
            iconStack = ItemStack.f_41583_;
        }
    }

    @Override
    public void writeNetData(FriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        // Only the filter travels over the network; readNetData reads back this one string.
        buffer.m_130070_(titleFilter);
    }

    @Override
    public void readNetData(FriendlyByteBuf buffer) {
        super.readNetData(buffer);
        titleFilter = buffer.m_130277_();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  GUI 配置
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void fillConfigGroup(ConfigGroup group) {
        super.fillConfigGroup(group);
        // The filter defaults to empty, which leaves the task unable to complete through
        // canSubmit.
        group.addString("titleFilter", titleFilter, this::setTitleFilter, "");
        group.addItemStack("icon", iconStack, this::setIconStack, ItemStack.f_41583_, true, true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  进度检查
    // ─────────────────────────────────────────────────────────────────────────

    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        LazyOptional<PlayerSpiderData> lazy = SpiderCapability.getSpiderData(player);
        // A player without the capability cannot submit.
        if (!lazy.isPresent()) return false;
        PlayerSpiderData data = lazy.resolve().get();

        // An empty filter never completes the task, although matches accepts any title when the
        // filter is empty.
        if (titleFilter == null || titleFilter.isEmpty()) return false;

        // 先按配置值精确匹配（短名或完整 id 任意一种）
        if (data.hasTitle(titleFilter)) return true;

        // 若配置的是短名，则再尝试按完整 id 后缀匹配
        for (String title : data.getTitles()) {
            // Suffix rule: the filter "web" matches the held title "mod:web". A full-id filter
            // such as "a:b" would also match a longer id like "x:a:b".
            if (title != null && title.endsWith(":" + titleFilter)) return true;
        }
        return false;
    }

    /** 供外部调用：检查给定的称号 ID 是否匹配此任务 */
    public boolean matches(String actualTitleId) {
        // An empty filter matches every id, including null.
        if (titleFilter == null || titleFilter.isEmpty()) return true;
        if (titleFilter.equals(actualTitleId)) return true;
        // A null id fails unless the filter is empty; otherwise the suffix rule from canSubmit
        // applies.
        if (actualTitleId != null && actualTitleId.endsWith(":" + titleFilter)) return true;
        return false;
    }
}
