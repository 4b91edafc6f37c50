package com.aldeto.mod.client;

import com.google.common.collect.Multimap;
import com.aldeto.mod.core.logic.StatManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ItemTooltipEventHandler {

    private static final int LINE_COLOR = 0x7FAED6;
    private static final int ABILITY_LINE_COLOR = 0xB08CFF;

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;

        boolean isWeapon = stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof TridentItem
                || stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof DiggerItem;
        boolean isArmor = stack.m_41720_() instanceof ArmorItem;
        if (!isWeapon && !isArmor) return;

        List<Component> tooltip = event.getToolTip();
        Font font = Minecraft.m_91087_().f_91062_;

        // 构建上半部分的核心属性行（攻击力/速度/防御/耐久）
        List<StatTooltipData.StatEntry> primaryStats = new ArrayList<>();
        List<StatTooltipData.StatEntry> secondaryStats = new ArrayList<>();

        if (isWeapon) {
            double attackDamage = 1.0;
            double attackMultiplyBase = 0.0;
            double attackMultiplyTotal = 0.0;
            double attackSpeed = 4.0;
            double speedMultiplyBase = 0.0;
            double speedMultiplyTotal = 0.0;

            Multimap<Attribute, AttributeModifier> map = stack.m_41638_(EquipmentSlot.MAINHAND);
            if (map.containsKey(Attributes.f_22281_)) {
                for (AttributeModifier mod : map.get(Attributes.f_22281_)) {
                    AttributeModifier.Operation op = mod.m_22217_();
                    if (op == AttributeModifier.Operation.ADDITION) attackDamage += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_BASE) attackMultiplyBase += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_TOTAL) attackMultiplyTotal += mod.m_22218_();
                }
            }
            attackDamage *= (1.0 + attackMultiplyBase);
            attackDamage *= (1.0 + attackMultiplyTotal);

            if (map.containsKey(Attributes.f_22283_)) {
                for (AttributeModifier mod : map.get(Attributes.f_22283_)) {
                    AttributeModifier.Operation op = mod.m_22217_();
                    if (op == AttributeModifier.Operation.ADDITION) attackSpeed += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_BASE) speedMultiplyBase += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_TOTAL) speedMultiplyTotal += mod.m_22218_();
                }
            }
            attackSpeed *= (1.0 + speedMultiplyBase);
            attackSpeed *= (1.0 + speedMultiplyTotal);

            int selfGrowthWeapon = StatManager.getSelfGrowthBonus(stack);
            int totalAttack = Math.min((int) (attackDamage * 10) + selfGrowthWeapon, 99999);

            primaryStats.add(new StatTooltipData.StatEntry(
                    "Attack", String.valueOf(totalAttack), 0xAAB4C0));
            primaryStats.add(new StatTooltipData.StatEntry(
                    "Speed", String.valueOf((int)(attackSpeed*10)), 0xAAB4C0));
        }

        if (isArmor) {
            double defense = 0.0;
            double defenseMultiplyBase = 0.0;
            double defenseMultiplyTotal = 0.0;
            EquipmentSlot slot = Mob.m_147233_(stack);
            Multimap<Attribute, AttributeModifier> map = stack.m_41638_(slot);
            if (map.containsKey(Attributes.f_22284_)) {
                for (AttributeModifier mod : map.get(Attributes.f_22284_)) {
                    AttributeModifier.Operation op = mod.m_22217_();
                    if (op == AttributeModifier.Operation.ADDITION) defense += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_BASE) defenseMultiplyBase += mod.m_22218_();
                    else if (op == AttributeModifier.Operation.MULTIPLY_TOTAL) defenseMultiplyTotal += mod.m_22218_();
                }
            }
            defense *= (1.0 + defenseMultiplyBase);
            defense *= (1.0 + defenseMultiplyTotal);

            int selfGrowthArmor = StatManager.getSelfGrowthBonus(stack);
            int totalDefense = Math.min((int) (defense * 10) + selfGrowthArmor, 99999);
            primaryStats.add(new StatTooltipData.StatEntry(
                    "Defense", String.valueOf(totalDefense), 0xAAB4C0));
        }

        if (stack.m_41763_()) {
            int max = stack.m_41776_();
            int cur = max - stack.m_41773_();
            secondaryStats.add(new StatTooltipData.StatEntry(
                    "Durability", cur + " / " + max, 0xAAB4C0));
        }

        // 计算左列宽度（用于对齐）
        int columnPx = 0;
        for (StatTooltipData.StatEntry e : primaryStats)
            columnPx = Math.max(columnPx, font.m_92895_(e.label() + ": "));
        for (StatTooltipData.StatEntry e : secondaryStats)
            columnPx = Math.max(columnPx, font.m_92895_(e.label() + ": "));
        columnPx += 10;

        // ====================== 插入属性行占位 ======================
        List<Component> statusBlock = new ArrayList<>();
        List<LineTooltipData.PendingLine> pendingLines = new ArrayList<>();

        statusBlock.add(Component.m_237119_());
        statusBlock.add(Component.m_237113_("\u0001")); // STATUS 分隔线
        int primaryStartInBlock = statusBlock.size();
        for (int i = 0; i < primaryStats.size(); i++) statusBlock.add(Component.m_237113_("\u0000"));
        statusBlock.add(Component.m_237119_());
        int secondaryStartInBlock = statusBlock.size();
        for (int i = 0; i < secondaryStats.size(); i++) statusBlock.add(Component.m_237113_("\u0000"));

        // ====================== 处理自定义数据（特质、技能等）======================
        List<Component> customBlock = new ArrayList<>();
        int currentMA = 0;
        int absorbedMA = 0;
        boolean hasSelfGrowth = false;

        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");

            // 特质部分（合并 TRAITS 分隔线）
            if (data.m_128441_("Traits")) {
                customBlock.add(Component.m_237119_());
                customBlock.add(Component.m_237113_("\u0001")); // TRAITS 分隔线

                // 8 = 字符串标签类型
                ListTag traits = data.m_128437_("Traits", 8);
                for (int i = 0; i < traits.size(); i++) {
                    customBlock.add(Component.m_237113_("• " + traits.m_128778_(i))
                            .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xAAB4C0))));
                }
            }

            // 技能/其他自定义行
            if (data.m_128441_("AbilityName") && data.m_128441_("AbilityDesc")) {
                customBlock.add(Component.m_237119_());
                customBlock.add(Component.m_237113_("\u0001")); // ABILITY 将在 PendingLine 中设置颜色

                // 添加技能名称行
                String abilityName = data.m_128461_("AbilityName");
                String abilityDesc = data.m_128461_("AbilityDesc");
                customBlock.add(Component.m_237113_(abilityName)
                        .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xF2F6FA))));

                int maxLineLength = 40;
                String[] words = abilityDesc.split(" ");
                StringBuilder line = new StringBuilder();
                for (String word : words) {
                    if (line.length() + word.length() > maxLineLength) {
                        customBlock.add(Component.m_237113_("→ " + line.toString())
                                .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xAAB4C0))));
                        line = new StringBuilder();
                    }
                    line.append(word).append(" ");
                }
                if (!line.toString().isBlank()) {
                    customBlock.add(Component.m_237113_("→ " + line.toString())
                            .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xAAB4C0))));
                }
            }

            // 记录 MA 数据
            currentMA = data.m_128451_("CurrentMA");
            absorbedMA = data.m_128451_("AbsorbedMA");
            if ((currentMA > 0 || absorbedMA > 0) && data.m_128441_("Traits")) {
                // 检查是否有 "Self Growth" 特质
                ListTag traitsForMA = data.m_128437_("Traits", 8);
                for (int i = 0; i < traitsForMA.size(); i++) {
                    if ("Self Growth".equals(traitsForMA.m_128778_(i))) {
                        hasSelfGrowth = true;
                        break;
                    }
                }
            }
        }

        // ====================== MP 分隔线（始终添加，无标签）======================
        customBlock.add(Component.m_237113_("\u0001"));

        // ==============获取 MP 数值（当前和最大容量）========================
        int storedMP = 0;
        int maxMPCapacity = 0;
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            CompoundTag wd = stack.m_41783_().m_128469_("AldetoWeaponData");
            storedMP = wd.m_128451_("StoredMP");
            // 最大容量来自 Magic Storage 特质
            maxMPCapacity = getMagicStorageCapacity(stack);
        }

        if (maxMPCapacity > 0) {
            // "MP:" 为蓝色，数值为近白色
            customBlock.add(
                    Component.m_237113_("MP:").m_130938_(s -> s.m_131148_(TextColor.m_131266_(0x5555FF)).m_131136_(false))
                            .m_7220_(Component.m_237113_(" " + storedMP + " / " + maxMPCapacity).m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xF2F6FA)).m_131136_(false)))
            );
        }

        // ====================== 插入全部内容 ======================
        List<Component> insertBlock = new ArrayList<>();
        insertBlock.addAll(statusBlock);
        insertBlock.addAll(customBlock);

        int insertIndex = 1;
        tooltip.addAll(insertIndex, insertBlock);

        // ====================== 记录数据供渲染层使用 ======================
        if (!primaryStats.isEmpty() || !secondaryStats.isEmpty()) {
            StatTooltipData.PENDING.set(new StatTooltipData.PendingStats(
                    insertIndex + primaryStartInBlock, primaryStats,
                    insertIndex + secondaryStartInBlock, secondaryStats,
                    columnPx
            ));
        }

        // ====================== 记录待处理的分隔线 ======================
        // STATUS
        pendingLines.add(new LineTooltipData.PendingLine(insertIndex + 1, "STATUS", LINE_COLOR));

        int customOffset = insertIndex + statusBlock.size();
        boolean foundTraits = false, foundAbility = false;
        int lineType = 0;

        for (int i = 0; i < customBlock.size(); i++) {
            Component c = customBlock.get(i);
            String raw = c.getString();
            if ("\u0001".equals(raw)) {
                if (!foundTraits && dataHasTraits(stack)) {
                    pendingLines.add(new LineTooltipData.PendingLine(customOffset + i, "TRAITS", LINE_COLOR));
                    foundTraits = true;
                } else if (!foundAbility && dataHasAbility(stack)) {
                    pendingLines.add(new LineTooltipData.PendingLine(customOffset + i, "ABILITY", ABILITY_LINE_COLOR));
                    foundAbility = true;
                } else {
                    pendingLines.add(new LineTooltipData.PendingLine(customOffset + i, null, LINE_COLOR));
                }
            }
        }

        LineTooltipData.PENDING_LINES.set(pendingLines);

        // ====================== 追加到提示框底部的内容 ======================
        if (currentMA > 0 || absorbedMA > 0) {
            tooltip.add(Component.m_237119_());

            // 使用 ChatFormatting 控制颜色
            MutableComponent maLine;
            if (hasSelfGrowth) {
                // 带自成长：MA: 当前值 / 总自成长值
                maLine = Component.m_237113_("MA:").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(" " + currentMA + " / " + absorbedMA).m_130940_(ChatFormatting.WHITE));
            } else {
                // 无自成长：MA: 当前值
                maLine = Component.m_237113_("MA:").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(" " + currentMA).m_130940_(ChatFormatting.WHITE));
            }
            tooltip.add(maLine);
        }
    }

    // ---------- 辅助方法 ----------
    private static boolean dataHasTraits(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            return stack.m_41783_().m_128469_("AldetoWeaponData").m_128441_("Traits");
        }
        return false;
    }

    private static boolean dataHasAbility(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            CompoundTag d = stack.m_41783_().m_128469_("AldetoWeaponData");
            return d.m_128441_("AbilityName") && d.m_128441_("AbilityDesc");
        }
        return false;
    }

    // 获取魔导器容量
    public static int getMagicStorageCapacity(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) return 0;

        net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return 0;

        ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            if (trait.startsWith("Magic Storage")) {
                String suffix = trait.substring("Magic Storage".length()).trim();
                if (suffix.isEmpty()) return 100;

                int level = parseRomanOrNumber(suffix);
                return level * 100;
            }
        }
        return 0;
    }

    private static int parseRomanOrNumber(String s) {
        if (s.isEmpty()) return 1;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return switch (s.toUpperCase()) {
                case "I" -> 1;
                case "II" -> 2;
                case "III" -> 3;
                case "IV" -> 4;
                case "V" -> 5;
                case "VI" -> 6;
                case "VII" -> 7;
                case "VIII" -> 8;
                case "IX" -> 9;
                case "X" -> 10;
                default -> 1;
            };
        }
    }
}
