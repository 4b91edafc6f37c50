/*
 * A client-side trade panel between two players: the left column shows a copy of the local
 * inventory and skill list, and the right column shows the partner's. Clicking a slot or skill
 * toggles it in the local offer, and every toggle sends the whole selection to the server and
 * withdraws local acceptance. Server state arrives through updatePartnerState, setPartnerConfirmed
 * and onTradeResult, which only replace fields that each frame's render reads. The drawing, click,
 * scroll and drag handlers each recompute the same layout geometry, so a layout change must be
 * made in all of them.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantTradeConfirmPacket;
import com.aldeto.mod.network.merchant.MerchantTradeOpenPacket;
import com.aldeto.mod.network.merchant.MerchantTradeResultPacket;
import com.aldeto.mod.network.merchant.MerchantTradeSelectionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class MerchantTradeScreen extends Screen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 260;
    private static final int PADDING = 10;
    private static final int SLOT_SIZE = 18;
    private static final int SLOTS_PER_ROW = 9;
    /**
     * Only inventory indices 0..35 are drawn or clickable; slots beyond that in the player's
     * inventory never appear on this screen.
     */
    private static final int INVENTORY_ROWS = 4; // Total 36 slots (9x4)

    // 滚动偏移
    private float mySkillScrollY = 0;
    /**
     * Pixel offsets into each 52-px skill window, kept between 0 and that list's maxScroll
     * (rows*13 - 52).
     */
    private float partnerSkillScrollY = 0;

    // 服务器同步数据
    private UUID sessionId;
    private String partnerName;
    private boolean partnerVisible;
    /**
     * Either array may be null if the open packet carried none; every reader guards for that.
     */
    private String[] partnerSkills;
    private ItemStack[] partnerInventory;

    // 本地数据 & 选择状态
    private String[] mySkills = new String[0];
    private String[] mySkillDisplayNames = new String[0];
    private ItemStack[] myInventory = new ItemStack[0];

    /**
     * Hold inventory indices and skill ids rather than positions on screen, so the selection
     * survives scrolling and is sent as-is in the selection packet.
     */
    private final Set<Integer> selectedItemSlots = new HashSet<>();
    private final Set<String> selectedSkills = new HashSet<>();

    // 初始化为空集合，防止首次加载时的 NullPointerException
    private Set<Integer> partnerSelectedItemSlots = Collections.emptySet();
    private Set<String> partnerSelectedSkills = Collections.emptySet();
    private Map<Integer, ItemStack> partnerSelectedItemMap = Collections.emptyMap();

    private boolean partnerConfirmed = false;
    /**
     * Cleared whenever either offer changes, so an acceptance always refers to the offer currently
     * shown.
     */
    private boolean localConfirmed = false;

    private MerchantTradeResultPacket.ResultType lastResult;
    private String lastMessage;

    public MerchantTradeScreen(MerchantTradeOpenPacket data) {
        super(Component.m_237113_("Trade Panel"));
        this.sessionId = data.getSessionId();
        this.partnerName = data.getPartnerName();
        this.partnerVisible = data.isPartnerVisible();
        this.partnerSkills = data.getPartnerSkills();
        this.partnerInventory = data.getPartnerInventory();
    }

    /**
     * Replaces whatever screen is open with a new panel built from the server's open packet.
     */
    public static void open(MerchantTradeOpenPacket data) {
        Minecraft.m_91087_().m_91152_(new MerchantTradeScreen(data));
    }

    // 颜色常量
    private static final int COLOR_BG = 0xF0100E1A;
    private static final int COLOR_HEADER = 0xFF2A1C3E;
    private static final int COLOR_BORDER = 0xFF4C3666;

    @Override
    protected void m_7856_() {
        // Builds the local side from a copy of each inventory stack and the skill list read once
        // here, so later inventory changes do not show until the panel is rebuilt.
        Minecraft mc = Minecraft.m_91087_();
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;

        if (mc.f_91074_ != null) {
            Inventory inv = mc.f_91074_.m_150109_();
            myInventory = new ItemStack[inv.m_6643_()];
            for (int i = 0; i < myInventory.length; i++) {
                myInventory[i] = inv.m_8020_(i).m_41777_();
            }
        }

        PlayerSpiderData data = SpiderCapability.get(mc.f_91074_);
        if (data != null) {
            // Display names are resolved once and kept at the same index as mySkills, so rows can
            // be drawn without a lookup per frame.
            mySkills = data.getSkills().toArray(new String[0]);
            mySkillDisplayNames = new String[mySkills.length];
            for (int i = 0; i < mySkills.length; i++) {
                mySkillDisplayNames[i] = SkillManager.getDisplayName(mySkills[i]);
            }
        }

        // Both buttons sit 26 px above the bottom edge; Confirm is on the left and Cancel is flush
        // with the right padding.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Confirm"), btn -> confirm())
                .m_252987_(guiLeft + PADDING, guiTop + HEIGHT - 26, 80, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), btn -> cancel())
                .m_252987_(guiLeft + WIDTH - PADDING - 70, guiTop + HEIGHT - 26, 70, 18).m_253136_());
    }

    private void confirm() {
        // Guard keeps repeated presses from sending more confirm packets until a selection change
        // clears the flag.
        if (localConfirmed) return;
        localConfirmed = true;
        NetworkManager.sendToServer(new MerchantTradeConfirmPacket(sessionId, true));
    }

    private void cancel() {
        // Tells the server the trade is refused before closing, so the partner's session does not
        // wait on this screen.
        NetworkManager.sendToServer(new MerchantTradeConfirmPacket(sessionId, false));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;
        // Column width works out to (360 - 30) / 2 = 165 px; the skill lists start at guiTop + 32
        // + 4*18 + 16 = guiTop + 120.
        int colWidth = (WIDTH - PADDING * 3) / 2;
        int slotStartY = guiTop + 32;
        int skillListY = slotStartY + (INVENTORY_ROWS * SLOT_SIZE) + 16;
        int skillListHeight = 52;

        // 使用统一的 skillListX 计算，使滚轮区域与渲染一致
        int skillListX = guiLeft + PADDING;
        if (mouseX >= skillListX && mouseX <= skillListX + colWidth &&
                mouseY >= skillListY && mouseY <= skillListY + skillListHeight) {
            // Rows are 13 px apart, so e.g. 6 skills give 78 - 52 = 26 px of scroll; one wheel
            // notch (delta 1) moves 10 px and the result is clamped to 0..26.
            int maxScroll = Math.max(0, mySkills.length * 13 - skillListHeight);
            mySkillScrollY = (float) Math.max(0, Math.min(maxScroll, mySkillScrollY - delta * 10));
            return true;
        }

        skillListX = guiLeft + PADDING + colWidth + PADDING;
        if (mouseX >= skillListX && mouseX <= skillListX + colWidth &&
                mouseY >= skillListY && mouseY <= skillListY + skillListHeight) {
            // Null 保护
            int partnerSkillCount = partnerVisible ? (partnerSkills != null ? partnerSkills.length : 0) : partnerSelectedSkills.size();
            int maxScroll = Math.max(0, partnerSkillCount * 13 - skillListHeight);
            partnerSkillScrollY = (float) Math.max(0, Math.min(maxScroll, partnerSkillScrollY - delta * 10));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean isDraggingMyScroll = false;
    private boolean isDraggingPartnerScroll = false;

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends both scrollbar drags, so a later drag elsewhere cannot move a
        // list.
        isDraggingMyScroll = false;
        isDraggingPartnerScroll = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;
        int colWidth = (WIDTH - PADDING * 3) / 2;
        int slotStartY = guiTop + 32;
        int skillListY = slotStartY + (INVENTORY_ROWS * SLOT_SIZE) + 16;
        int skillListHeight = 52;

        // 拖拽时重新计算 maxMyScroll
        int maxMyScroll = Math.max(0, mySkills.length * 13 - skillListHeight);
        if (isDraggingMyScroll && maxMyScroll > 0) {
            float relativeY = (float) (mouseY - skillListY);
            // Maps the pointer's height in the 52-px window straight onto the scroll range: with
            // maxScroll 26, a pointer 26 px down gives 26/52*26 = 13.
            this.mySkillScrollY = Math.max(0, Math.min(maxMyScroll, (relativeY / skillListHeight) * maxMyScroll));
            return true;
        }

        // partnerSkills 可能为 null，这里做保护
        int partnerSkillCount = partnerVisible ? (partnerSkills != null ? partnerSkills.length : 0) : partnerSelectedSkills.size();
        int maxPartnerScroll = Math.max(0, partnerSkillCount * 13 - skillListHeight);
        // At most one drag flag is set per click, because the click handler returns as soon as it
        // sets one, so checking the local list first never hides a partner drag.
        if (isDraggingPartnerScroll && maxPartnerScroll > 0) {
            float relativeY = (float) (mouseY - skillListY);
            this.partnerSkillScrollY = Math.max(0, Math.min(maxPartnerScroll, (relativeY / skillListHeight) * maxPartnerScroll));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;
        int colWidth = (WIDTH - PADDING * 3) / 2;
        int slotStartY = guiTop + 32;

        // 物品点击
        for (int i = 0; i < 36; i++) {
            // The first 27 on-screen slots show indices 9..35 and the last row shows 0..8, putting
            // the hotbar at the bottom as in the vanilla inventory layout.
            int invIndex = (i < 27) ? (i + 9) : (i - 27);
            if (invIndex < myInventory.length) {
                int col = i % SLOTS_PER_ROW;
                int row = i / SLOTS_PER_ROW;
                int x = guiLeft + PADDING + col * SLOT_SIZE;
                int y = slotStartY + row * SLOT_SIZE;
                if (mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) {
                    // Clicks on empty slots are ignored and fall through to the skill and
                    // scrollbar checks.
                    if (!myInventory[invIndex].m_41619_()) {
                        if (selectedItemSlots.contains(invIndex)) selectedItemSlots.remove(invIndex);
                        else selectedItemSlots.add(invIndex);
                        sendUpdate();
                        return true;
                    }
                }
            }
        }

        // 技能拖拽/点击开始
        int mySkillListX = guiLeft + PADDING;
        int mySkillListY = slotStartY + (INVENTORY_ROWS * SLOT_SIZE) + 16;
        int skillListHeight = 52;
        // The 5-px strip at the right edge of the list is the scrollbar and is tested before the
        // rows, whose clickable area stops 8 px short of the edge.
        int myScrollX = mySkillListX + colWidth - 5;
        if (mouseX >= myScrollX && mouseX <= myScrollX + 5 && mouseY >= mySkillListY && mouseY <= mySkillListY + skillListHeight) {
            isDraggingMyScroll = true; return true;
        }

        if (mouseX >= mySkillListX && mouseX <= mySkillListX + colWidth - 8 && mouseY >= mySkillListY && mouseY < mySkillListY + skillListHeight) {
            double clickYInList = (mouseY - mySkillListY) + mySkillScrollY;
            // Scroll is added before dividing by the 13-px row pitch: a click 20 px down with 10
            // px scrolled gives 30/13 = 2, the third skill.
            int index = (int)(clickYInList / 13.0);
            if (index >= 0 && index < mySkills.length) {
                String skill = mySkills[index];
                if (selectedSkills.contains(skill)) selectedSkills.remove(skill);
                else selectedSkills.add(skill);
                sendUpdate(); return true;
            }
        }

        int partnerSkillListX = guiLeft + PADDING + colWidth + PADDING;
        int partnerScrollX = partnerSkillListX + colWidth - 5;
        // The partner list only supports scrollbar drags here; its rows are not clickable because
        // the local player cannot change the partner's offer.
        if (mouseX >= partnerScrollX && mouseX <= partnerScrollX + 5 && mouseY >= mySkillListY && mouseY <= mySkillListY + skillListHeight) {
            isDraggingPartnerScroll = true; return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void sendUpdate() {
        // Any change to the local offer drops local acceptance, and the packet always carries the
        // full current selection rather than a single toggle.
        this.localConfirmed = false;
        NetworkManager.sendToServer(new MerchantTradeSelectionPacket(sessionId,
                selectedSkills.toArray(new String[0]),
                selectedItemSlots.stream().mapToInt(Integer::intValue).toArray()));
    }

    // ==================== 渲染逻辑 ====================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;
        int colWidth = (WIDTH - PADDING * 3) / 2;
        int slotStartY = guiTop + 32;

        // 1. 背景与边框
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);
        g.m_280509_(guiLeft+1, guiTop+1, guiLeft+WIDTH-1, guiTop+18, COLOR_HEADER);
        g.m_280509_(guiLeft, guiTop, guiLeft+WIDTH, guiTop+1, COLOR_BORDER);
        g.m_280509_(guiLeft, guiTop+HEIGHT-1, guiLeft+WIDTH, guiTop+HEIGHT, COLOR_BORDER);
        g.m_280509_(guiLeft, guiTop, guiLeft+1, guiTop+HEIGHT, COLOR_BORDER);
        g.m_280509_(guiLeft+WIDTH-1, guiTop, guiLeft+WIDTH, guiTop+HEIGHT, COLOR_BORDER);

        // 2. 标题
        String title = "Trading with " + (partnerName != null ? partnerName : "Partner");
        g.m_280488_(this.f_96547_, title, guiLeft + PADDING, guiTop + 5, 0xFFE0D0FF);
        g.m_280488_(this.f_96547_, "Your Offer", guiLeft + PADDING, guiTop + 22, 0x90AAAAFF);
        g.m_280488_(this.f_96547_, (partnerName != null ? partnerName : "Partner") + "'s Offer", guiLeft + PADDING * 2 + colWidth, guiTop + 22, 0x90AAFFAA);

        // 3. Zone A: 我的背包
        ItemStack hoveredStack = ItemStack.f_41583_;
        for (int i = 0; i < 36; i++) {
            int invIndex = (i < 27) ? (i + 9) : (i - 27);
            int col = i % SLOTS_PER_ROW;
            int row = i / SLOTS_PER_ROW;
            int x = guiLeft + PADDING + col * SLOT_SIZE;
            int y = slotStartY + row * SLOT_SIZE;

            boolean sel = selectedItemSlots.contains(invIndex);
            // The purple overlay marks slots in the local offer; a zero overlay colour leaves the
            // plain slot.
            drawSlotBackground(g, x, y, sel ? 0x777C3AED : 0x00000000);

            if (invIndex < myInventory.length && !myInventory[invIndex].m_41619_()) {
                ItemStack stack = myInventory[invIndex];
                g.m_280480_(stack, x + 1, y + 1);
                g.m_280370_(this.f_96547_, stack, x + 1, y + 1);
                if (mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) {
                    hoveredStack = stack;
                }
            }
        }

        // 4. Zone B: 技能清单
        int skillListY = slotStartY + (INVENTORY_ROWS * SLOT_SIZE) + 16;
        int skillListHeight = 52;
        g.m_280488_(this.f_96547_, "Skills", guiLeft + PADDING, skillListY - 10, 0x90AAAAFF);

        g.m_280509_(guiLeft + PADDING - 1, skillListY - 1, guiLeft + PADDING + colWidth + 1, skillListY + skillListHeight + 1, 0xFF08060C);
        // Clips drawing to the list box minus the 6-px scrollbar strip, so rows scrolled outside
        // the 52-px window are cut off; the call after the loop ends the clip.
        g.m_280588_(guiLeft + PADDING, skillListY, guiLeft + PADDING + colWidth - 6, skillListY + skillListHeight);

        int myY = skillListY - (int)mySkillScrollY;
        for (int i = 0; i < mySkills.length; i++) {
            boolean sel = selectedSkills.contains(mySkills[i]);
            boolean partnerSel = partnerSelectedSkills.contains(mySkills[i]);
            // A local selection shows purple and wins over green, which marks a skill the partner
            // has also selected.
            int bg = sel ? 0x884C3666 : (partnerSel ? 0x882A4C3E : 0x11FFFFFF);
            g.m_280509_(guiLeft + PADDING, myY, guiLeft + PADDING + colWidth - 8, myY + 12, bg);
            // Falls back to the raw skill id if the display-name array is shorter than the skill
            // list.
            String displayName = i < mySkillDisplayNames.length ? mySkillDisplayNames[i] : mySkills[i];
            g.m_280488_(this.f_96547_, displayName, guiLeft + PADDING + 4, myY + 2, sel ? 0xFFFFFF : 0xAAAAAA);
            myY += 13;
        }
        g.m_280618_();

        // 绘制我的滚动条
        int maxMyScroll = Math.max(0, mySkills.length * 13 - skillListHeight);
        if (maxMyScroll > 0) {
            int scrollX = guiLeft + PADDING + colWidth - 5;
            g.m_280509_(scrollX, skillListY, scrollX + 4, skillListY + skillListHeight, 0xFF151020);
            // The thumb is as tall as the visible share of the list, at least 8 px: 6 skills give
            // 52*(52/78) ≈ 34.7 px, and at full scroll (26) it sits 52 - 34.7 ≈ 17.3 px down.
            float thumbH = Math.max(8, (float)skillListHeight * (skillListHeight / (float)(mySkills.length * 13)));
            float thumbY = skillListY + (mySkillScrollY / (float)maxMyScroll) * (skillListHeight - thumbH);
            g.m_280509_(scrollX, (int)thumbY, scrollX + 4, (int)(thumbY + thumbH), 0xFF4C3666);
        }

        // 5. Zone C: 对方区域
        for (int i = 0; i < 36; i++) {
            int invIndex = (i < 27) ? (i + 9) : (i - 27);
            int col = i % SLOTS_PER_ROW;
            int row = i / SLOTS_PER_ROW;
            int x = guiLeft + PADDING * 2 + colWidth + col * SLOT_SIZE;
            int y = slotStartY + row * SLOT_SIZE;

            boolean isSelected = partnerSelectedItemSlots.contains(invIndex);
            drawSlotBackground(g, x, y, isSelected ? 0x7722C55E : 0x00000000);

            ItemStack itemToRender = ItemStack.f_41583_;
            // With partnerVisible the whole partner inventory is drawn; otherwise only the stacks
            // the partner has put into the offer appear in their slots.
            if (partnerVisible && partnerInventory != null && invIndex < partnerInventory.length) {
                itemToRender = partnerInventory[invIndex];
            } else if (partnerSelectedItemMap.containsKey(invIndex)) {
                itemToRender = partnerSelectedItemMap.get(invIndex);
            }

            if (!itemToRender.m_41619_()) {
                g.m_280480_(itemToRender, x + 1, y + 1);
                g.m_280370_(this.f_96547_, itemToRender, x + 1, y + 1);
                if (mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) {
                    hoveredStack = itemToRender;
                }
            }
        }

        // 6. Zone D: 对方技能
        int skillListX = guiLeft + PADDING * 2 + colWidth;
        g.m_280488_(this.f_96547_, partnerVisible ? "Partner Skills" : "Requested Skills", skillListX, skillListY - 10, 0x90AAFFAA);
        g.m_280509_(skillListX - 1, skillListY - 1, skillListX + colWidth + 1, skillListY + skillListHeight + 1, 0xFF08060C);

        // Builds the same list that the scroll and drag handlers count, so the scroll limits agree
        // with what is drawn.
        List<String> skillsToRender = partnerVisible ? Arrays.asList(partnerSkills != null ? partnerSkills : new String[0]) : new ArrayList<>(partnerSelectedSkills);
        g.m_280588_(skillListX, skillListY, skillListX + colWidth - 6, skillListY + skillListHeight);
        int partnerY = skillListY - (int)partnerSkillScrollY;
        for (String skillId : skillsToRender) {
            boolean partnerSel = partnerSelectedSkills.contains(skillId);
            // 通过 SkillManager 获取技能显示名
            String displayName = SkillManager.getDisplayName(skillId);
            g.m_280509_(skillListX, partnerY, skillListX + colWidth - 6, partnerY + 12, partnerSel ? 0x882A4C3E : 0x11FFFFFF);
            g.m_280488_(this.f_96547_, displayName, skillListX + 4, partnerY + 2, partnerSel ? 0xAAFFAA : 0x888888);
            partnerY += 13;
        }
        g.m_280618_();

        int maxPartnerScroll = Math.max(0, skillsToRender.size() * 13 - skillListHeight);
        if (maxPartnerScroll > 0) {
            int scrollX = skillListX + colWidth - 5;
            g.m_280509_(scrollX, skillListY, scrollX + 4, skillListY + skillListHeight, 0xFF151020);
            float thumbH = Math.max(8, (float)skillListHeight * (skillListHeight / (float)(skillsToRender.size() * 13)));
            float thumbY = skillListY + (partnerSkillScrollY / (float)maxPartnerScroll) * (skillListHeight - thumbH);
            g.m_280509_(scrollX, (int)thumbY, scrollX + 4, (int)(thumbY + thumbH), 0xFF4C3666);
        }

        // 7. 状态栏
        int statusY = guiTop + HEIGHT - 22;
        // The local half always shows either accepted or waiting; the partner half is blank until
        // the partner accepts.
        String statusText = (localConfirmed ? "§a✓ You Accepted  " : "§7Waiting...  ") +
                (partnerConfirmed ? "§a✓ Partner Accepted" : "");
        g.m_280488_(this.f_96547_, statusText, guiLeft + 98, statusY, 0xFFFFFFFF);

        if (lastResult != null) {
            // Any result other than SUCCESS is shown in red above the buttons, using the server
            // message when there is one and the result name otherwise.
            int resultColor = lastResult == MerchantTradeResultPacket.ResultType.SUCCESS ? 0x55FF55 : 0xFF5555;
            g.m_280488_(this.f_96547_, lastMessage != null ? lastMessage : lastResult.name(), guiLeft + PADDING, guiTop + HEIGHT - 36, resultColor);
        }

        // The tooltip comes after the buttons and panels are drawn, so it appears above them;
        // hoveredStack may come from either inventory grid.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!hoveredStack.m_41619_()) {
            g.m_280153_(this.f_96547_, hoveredStack, mouseX, mouseY);
        }
    }

    private void drawSlotBackground(GuiGraphics g, int x, int y, int overlayColor) {
        // Three fills make a bevel: a dark 18-px square, a light inner square, then a dark square
        // one pixel smaller, leaving a light edge on the right and bottom.
        g.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF373737);
        g.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0xFF8B8B8B);
        g.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, 0xFF0B0812);
        // The overlay covers the whole inner area, including that light edge.
        if (overlayColor != 0x00000000) {
            g.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, overlayColor);
        }
    }

    public void onTradeResult(MerchantTradeResultPacket.ResultType result, String message) {
        this.lastResult = result;
        this.lastMessage = message;
        // Only success closes the screen; failures keep it open so the message can be read and the
        // offer adjusted.
        if (result == MerchantTradeResultPacket.ResultType.SUCCESS) {
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    public void setPartnerConfirmed(boolean confirmed) {
        this.partnerConfirmed = confirmed;
    }

    /**
     * Each call replaces the partner's selection entirely; a null array counts as an empty
     * selection.
     */
    public void updatePartnerState(String[] partnerSelectedSkills, int[] partnerSelectedItemSlots, ItemStack[] partnerSelectedItems, boolean partnerConfirmed) {
        Set<String> previousSkills = this.partnerSelectedSkills;
        Set<Integer> previousSlots = this.partnerSelectedItemSlots;
        this.partnerSelectedSkills = new HashSet<>();
        if (partnerSelectedSkills != null) {
            for (String s : partnerSelectedSkills) {
                // Null and empty skill ids are dropped, so they never count as an offered skill or
                // as a change.
                if (s != null && !s.isEmpty()) this.partnerSelectedSkills.add(s);
            }
        }
        this.partnerSelectedItemSlots = new HashSet<>();
        this.partnerSelectedItemMap = new HashMap<>();
        if (partnerSelectedItemSlots != null && partnerSelectedItems != null) {
            // Slots and items are paired by index and extras in the longer array are ignored; if a
            // slot repeats, the later item is the one kept in the map.
            for (int i = 0; i < partnerSelectedItemSlots.length && i < partnerSelectedItems.length; i++) {
                this.partnerSelectedItemSlots.add(partnerSelectedItemSlots[i]);
                partnerSelectedItemMap.put(partnerSelectedItemSlots[i], partnerSelectedItems[i]);
            }
        }
        // A changed partner offer withdraws this side's acceptance on the server too.
        if (!this.partnerSelectedSkills.equals(previousSkills) || !this.partnerSelectedItemSlots.equals(previousSlots)) {
            this.localConfirmed = false;
        }
        this.partnerConfirmed = partnerConfirmed;
    }
}
