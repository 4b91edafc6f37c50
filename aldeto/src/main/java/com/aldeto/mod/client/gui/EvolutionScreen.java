/*
 * Shows an evolution picker for the player's current form. It has a header with the current form
 * and level, a scrollable list of the forms returned by the current evolution's
 * getPossibleEvolutions, and a detail pane with a model preview and cards for description,
 * requirement and bonus points. The drawing code, the click handler and the wheel handler share
 * selectedIndex and scrollOffset, and each repeats the same row geometry. The main button only
 * raises a confirmation overlay; the overlay's confirm button sends an EvolvePacket for the
 * selected form and then calls m_7379_. When the first choice is a human class, the labels use
 * class wording instead.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceTitles;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.network.EvolvePacket;
import com.aldeto.mod.network.NetworkManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

public class EvolutionScreen extends Screen {

    private static final int WIDTH = 380;
    private static final int HEIGHT = 230;
    private static final int HEADER_HEIGHT = 32;
    private static final int FOOTER_HEIGHT = 28;
    /**
     * Vertically, header 32 + body 162 + footer 28 = 222 of the 230 HEIGHT; the body runs from
     * guiTop+32 to guiTop+194.
     */
    private static final int BODY_HEIGHT = 162;
    
    /**
     * Horizontally, 8 px left margin + 135 + 6 px gap + 225 = 374 of the 380 WIDTH, leaving 6 px
     * on the right.
     */
    private static final int LEFT_PANEL_WIDTH = 135;
    private static final int RIGHT_PANEL_WIDTH = 225;

    /**
     * Colors are ARGB, with alpha in the high byte: 0xFB is nearly opaque, while 0x50 or 0x80 lets
     * the gradient behind show through.
     */
    private static final int COLOR_BG_TOP = 0xFB171226;
    private static final int COLOR_BG_BOTTOM = 0xFB0D0B14;  
    private static final int COLOR_PANEL = 0xF0100C1A;
    private static final int COLOR_PANEL_INNER = 0x9007050E;
    private static final int COLOR_BORDER_OUTER = 0xFF5D3E7F;
    private static final int COLOR_BORDER_INNER = 0xFF2A1C3C;
    private static final int COLOR_ACCENT_PURPLE = 0xFFA552FF;
    private static final int COLOR_ACCENT_GOLD = 0xFFFFD700;
    private static final int COLOR_TEXT_DIM = 0xFF9F92B3;
    private static final int COLOR_TEXT_WHITE = 0xFFF0EBFA;
    private static final int COLOR_ITEM_NORMAL = 0x80211735;
    private static final int COLOR_ITEM_HOVER = 0xA0382859;
    private static final int COLOR_ITEM_ACTIVE = 0xDD573B8F;
    private static final int COLOR_CARD_BG = 0x50261A3D;

    /**
     * Set once in m_7856_; every draw call and hit test in the screen is offset from these two
     * values.
     */
    private int guiLeft;
    private int guiTop;
    private List<Evolution> availableEvolutions;
    /**
     * Index into availableEvolutions. It starts at 0 and only changes to a row the click handler
     * finds visible. Every get(selectedIndex) runs only when the list is non-empty, so it stays in
     * range.
     */
    private int selectedIndex = 0;
    /**
     * Index of the first visible list row. The wheel handler clamps it to [0, maxScroll], and
     * renderBody clamps it again from above.
     */
    private int scrollOffset = 0;
    private PlayerSpiderData spiderData;

    /**
     * Toggles the overlay. Through updateButtonVisibility it also decides which buttons are
     * visible, and it makes clicks bypass list hit testing.
     */
    private boolean showingConfirmModal = false;
    /**
     * Millisecond timestamp of the last marquee step; textScrollOffset counts the steps taken and
     * drives the text scrolling in renderDetailCard.
     */
    private long textScrollTime = 0;
    private int textScrollOffset = 0;
    private Button evolveButton;
    private Button modalConfirmBtn;
    private Button modalCancelBtn;
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Static, so every instance of this screen renders with the same model object.
     */
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();
    private Player dummyPlayer;

    /**
     * The choice list is computed once here, so it does not follow changes to data while the
     * screen is open.
     */
    public EvolutionScreen(PlayerSpiderData data) {
        super(Component.m_237113_("Evolution Menu"));
        this.spiderData = data;
        this.availableEvolutions = data.getCurrentEvolution().getPossibleEvolutions(data);
    }

    @Override
    protected void m_7856_() {
        // The panel is centred: if f_96543_ is 480, guiLeft = (480 - 380) / 2 = 50.
        guiLeft = (this.f_96543_ - WIDTH) / 2;
        guiTop = (this.f_96544_ - HEIGHT) / 2;

        // guiTop + 230 - 28 + 2 = guiTop + 204, so the 20 px button ends at guiTop + 224, inside
        // the 230 px panel.
        int footerY = guiTop + HEIGHT - FOOTER_HEIGHT + 2;
        int btnW = 96;
        int btnH = 20;
        // (380 - 96) / 2 = 142 px in from guiLeft, which centres the button.
        int btnX = guiLeft + (WIDTH - btnW) / 2;

        Component actionText = Component
                .m_237113_(this.isHumanClassSelection() ? "Select Class" : "Evolve");
        this.evolveButton = new CustomButton(btnX, footerY, btnW, btnH, actionText,
                (btn) -> openConfirmModal());
        this.m_142416_(this.evolveButton);
        // With no choices this flag is cleared, so CustomButton picks its dimmed palette;
        // updateButtonVisibility also hides the button in that case.
        this.evolveButton.f_93623_ = !availableEvolutions.isEmpty();

        int modalW = 270;
        int modalH = 135;
        // The overlay is centred on f_96543_ by f_96544_, not on the panel. renderConfirmModal
        // repeats this formula, and the two must match so the buttons land inside the drawn box.
        int mx = (this.f_96543_ - modalW) / 2;
        int my = (this.f_96544_ - modalH) / 2;

        // Cancel sits 18 px from the overlay's left edge, at my + 109, so its 18 px height ends at
        // my + 127.
        this.modalCancelBtn = new CustomButton(mx + 18, my + modalH - 26, 85, 18,
                Component.m_237113_("Cancel"), (btn) -> {
                    showingConfirmModal = false;
                    updateButtonVisibility();
                });

        Component confirmText = Component
                .m_237113_(this.isHumanClassSelection() ? "Confirm" : "Evolve Now");
        // mx + 270 - 103 = mx + 167; with width 85 the button ends 18 px before the right edge,
        // mirroring Cancel.
        this.modalConfirmBtn = new CustomButton(mx + modalW - 103, my + modalH - 26, 85, 18,
                confirmText, (btn) -> {
                    // Sends only the currently selected form, then closes the overlay and calls
                    // m_7379_, so one confirmation yields one packet.
                    if (!availableEvolutions.isEmpty()) {
                        NetworkManager.INSTANCE
                                .sendToServer(new EvolvePacket(availableEvolutions.get(selectedIndex)));
                        this.showingConfirmModal = false;
                        this.m_7379_();
                    }
                });

        // The overlay buttons are registered like the main button; the call that follows hides
        // them until openConfirmModal runs.
        this.m_142416_(this.modalCancelBtn);
        this.m_142416_(this.modalConfirmBtn);
        updateButtonVisibility();
    }

    private void openConfirmModal() {
        if (!availableEvolutions.isEmpty()) {
            showingConfirmModal = true;
            updateButtonVisibility();
        }
    }

    /**
     * The null checks let this run before any button is created. Otherwise the main button is
     * visible only with the overlay closed and a non-empty list, and the overlay buttons only with
     * it open.
     */
    private void updateButtonVisibility() {
        if (this.evolveButton != null)
            this.evolveButton.f_93624_ = !showingConfirmModal && !availableEvolutions.isEmpty();
        if (this.modalCancelBtn != null && this.modalConfirmBtn != null) {
            this.modalCancelBtn.f_93624_ = showingConfirmModal;
            this.modalConfirmBtn.f_93624_ = showingConfirmModal;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Drawn first, so everything after it appears on top.
        this.m_280273_(graphics);

        // The first call seeds the timestamp, so the first interval is not measured from zero.
        if (this.textScrollTime == 0) {
            this.textScrollTime = System.currentTimeMillis();
        }
        long currentTime = System.currentTimeMillis();
        // Adds at most one step per call, even when much more than 50 ms has passed, so at low
        // frame rates the marquee advances once per frame.
        if (currentTime - this.textScrollTime > 50) {
            this.textScrollOffset++;
            this.textScrollTime = currentTime;
        }

        graphics.m_280024_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG_TOP, COLOR_BG_BOTTOM);

        drawStyledBorder(graphics, guiLeft, guiTop, WIDTH, HEIGHT);

        if (availableEvolutions.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "No evolutions currently available.", guiLeft + WIDTH / 2, guiTop + HEIGHT / 2 - 4, COLOR_TEXT_DIM);
        } else {
            renderHeader(graphics);
            renderBody(graphics, mouseX, mouseY);
            
            renderFooter(graphics);
        }

        // Translating z to 200, and the overlay buttons to 300, puts the overlay above the panel
        // content, including the spider preview drawn at z 100.
        if (showingConfirmModal && !availableEvolutions.isEmpty()) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, 0, 200);
            renderConfirmModal(graphics);
            graphics.m_280168_().m_85849_();

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, 0, 300);
            if (this.modalCancelBtn != null)
                this.modalCancelBtn.m_88315_(graphics, mouseX, mouseY, partialTicks);
            if (this.modalConfirmBtn != null)
                this.modalConfirmBtn.m_88315_(graphics, mouseX, mouseY, partialTicks);
            graphics.m_280168_().m_85849_();
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Only the first entry is checked, so the whole list gets class wording whenever element 0 is
     * a class.
     */
    private boolean isHumanClassSelection() {
        // A human whose next choices are classes rather than race evolutions
        return spiderData.isHumanRace() && !availableEvolutions.isEmpty() && 
               availableEvolutions.get(0) instanceof HumanEvolution h && h.isClass();
    }

    private void renderHeader(GuiGraphics graphics) {
        int headerY = guiTop + 7;

        String titleText = isHumanClassSelection() ? "CLASS SELECTION" : "EVOLUTION CHAMBER";
        String subtitleText = isHumanClassSelection() ? "Select your targeted path" : "Transform into a higher form";

        graphics.m_280168_().m_85836_();
        // The coordinates are divided by the same 1.15 factor so the scaled title still starts
        // near guiLeft + 10; for example, guiLeft 50 gives (int)(60 / 1.15) = 52, which draws at
        // about 59.8.
        graphics.m_280168_().m_85841_(1.15f, 1.15f, 1.0f);
        graphics.m_280056_(this.f_96547_, titleText,
                (int) ((guiLeft + 10) / 1.15f), (int) (headerY / 1.15f), COLOR_ACCENT_PURPLE, true);
        graphics.m_280168_().m_85849_();

        graphics.m_280488_(this.f_96547_, subtitleText,
                guiLeft + 10, headerY + 13, COLOR_TEXT_DIM);

        int rightX = guiLeft + WIDTH - 10;
        String currentForm = spiderData.getCurrentEvolution().getName();
        String currentLevel = "Lv. " + spiderData.getLevel();
        String currentLabel = "Current: " + currentForm + " (" + currentLevel + ")";

        // Right-aligned to rightX by subtracting the label's measured width.
        graphics.m_280056_(this.f_96547_, currentLabel,
                rightX - this.f_96547_.m_92895_(currentLabel), headerY + 4, COLOR_ACCENT_PURPLE, true);

        // Masking with 0x1AFFFFFF keeps the RGB of the border color but lowers alpha from 0xFF to
        // 0x1A, so the separator line fades between its two ends.
        graphics.m_280024_(guiLeft + 8, guiTop + HEADER_HEIGHT - 3, guiLeft + WIDTH - 8,
                guiTop + HEADER_HEIGHT - 2, COLOR_BORDER_OUTER, COLOR_BORDER_OUTER & 0x1AFFFFFF);
    }

    private void renderBody(GuiGraphics graphics, int mouseX, int mouseY) {
        int bodyY = guiTop + HEADER_HEIGHT;

        int leftX = guiLeft + 8;
        int leftW = LEFT_PANEL_WIDTH;
        graphics.m_280509_(leftX, bodyY, leftX + leftW, bodyY + BODY_HEIGHT, COLOR_PANEL);
        drawInnerBorder(graphics, leftX, bodyY, leftW, BODY_HEIGHT);

        graphics.m_280488_(this.f_96547_, "Possible Forms", leftX + 8, bodyY + 6, COLOR_TEXT_DIM);
        graphics.m_280509_(leftX + 6, bodyY + 16, leftX + leftW - 6, bodyY + 17, COLOR_BORDER_INNER);

        int listStartY = bodyY + 20;
        int itemHeight = 24;
        // (162 - 4) / 24 = 6 rows. The scroll wheel handler repeats this formula with a literal
        // 24, so both must change together.
        int maxVisible = (BODY_HEIGHT - 4) / itemHeight;
        // With 9 forms and 6 visible rows, maxScroll = 3; with 6 or fewer forms it is 0.
        int maxScroll = Math.max(0, availableEvolutions.size() - maxVisible);
        // Only the upper bound is applied here; the wheel handler never lets the value go below 0.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        for (int i = 0; i < availableEvolutions.size(); i++) {
            // Rows are placed relative to scrollOffset: with scrollOffset 2, item 2 is drawn at
            // listStartY.
            int itemY = listStartY + (i - scrollOffset) * itemHeight;
            // Skips rows above the list and rows that would run past listStartY + 158. With
            // scrollOffset 0, row 5 starts at +120 and fits, while row 6 starts at +144 and its
            // bottom at +168 is past the limit.
            if (itemY < listStartY || itemY + itemHeight > listStartY + BODY_HEIGHT - 4)
                continue;

            boolean isActive = (i == selectedIndex);
            // This hover box matches the click hit box in the mouse handler, so the row that
            // lights up is the one a click selects.
            boolean isHovered = mouseX >= leftX + 4 && mouseX <= leftX + leftW - 4
                    && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;

            int itemBg = isActive ? COLOR_ITEM_ACTIVE
                    : isHovered ? COLOR_ITEM_HOVER : COLOR_ITEM_NORMAL;
            int borderCol = isActive ? COLOR_ACCENT_PURPLE
                    : isHovered ? 0xFF7A58A8 : COLOR_BORDER_INNER;

            graphics.m_280509_(leftX + 4, itemY, leftX + leftW - 4, itemY + itemHeight - 2, itemBg);
            drawRectOutline(graphics, leftX + 4, itemY, leftW - 8, itemHeight - 2, borderCol);

            String name = availableEvolutions.get(i).getName();
            int textColor = isActive ? COLOR_TEXT_WHITE : isHovered ? COLOR_TEXT_WHITE : COLOR_TEXT_DIM;
            graphics.m_280056_(this.f_96547_, name, leftX + 8, itemY + 6, textColor, isActive);
        }

        if (availableEvolutions.size() > maxVisible) {
            int scrollbarH = BODY_HEIGHT - 24;
            // The thumb is proportional, with a 12 px minimum: the track is 138 px, so 9 forms
            // give 138 * 6 / 9 = 92.
            int thumbH = Math.max(12, scrollbarH * maxVisible / availableEvolutions.size());
            // maxScroll is at least 1 in this branch. With scrollOffset 3 of 3, (138 - 92) * 3 / 3
            // = 46 puts the thumb at the track's bottom.
            int thumbY = bodyY + 20 + (scrollbarH - thumbH) * scrollOffset / maxScroll;
            graphics.m_280509_(leftX + leftW - 3, bodyY + 20, leftX + leftW - 1, bodyY + 20 + scrollbarH, 0x40FFFFFF);
            graphics.m_280509_(leftX + leftW - 3, thumbY, leftX + leftW - 1, thumbY + thumbH, COLOR_ACCENT_PURPLE);
        }

        int rightX = leftX + leftW + 6;
        int rightW = RIGHT_PANEL_WIDTH;
        graphics.m_280509_(rightX, bodyY, rightX + rightW, bodyY + BODY_HEIGHT, COLOR_PANEL);
        drawInnerBorder(graphics, rightX, bodyY, rightW, BODY_HEIGHT);

        // renderBody only runs with a non-empty list, so this lookup has an entry.
        Evolution evo = availableEvolutions.get(selectedIndex);

        int previewH = 68;
        int previewY = bodyY + 6;
        graphics.m_280024_(rightX + 6, previewY, rightX + rightW - 6, previewY + previewH, 0x8019122B, 0x400A0612);
        drawInnerBorder(graphics, rightX + 6, previewY, rightW - 12, previewH);
        
        renderModelPreview(graphics, rightX, rightW, previewY, previewH, mouseX, mouseY, evo);

        // Each card is 16 px high with a 2 px gap. They start at bodyY + 80, 98, 116 and 134, and
        // the last ends at bodyY + 150, inside the 162 px body.
        int detailY = previewY + previewH + 6;

        renderDetailCard(graphics, "Selected Form", evo.getName(), rightX + 6, rightW - 12, detailY,
                COLOR_ACCENT_GOLD);
        detailY += 18;
        
        renderDetailCard(graphics, "Description", getDescription(evo), rightX + 6, rightW - 12, detailY,
                COLOR_TEXT_WHITE);
        detailY += 18;

        String reqText = getRequirementText(evo);
        renderDetailCard(graphics, "Requirement", reqText, rightX + 6, rightW - 12, detailY, COLOR_TEXT_WHITE);
        
        // Class choices skip the bonus-points card.
        if (!(evo instanceof HumanEvolution h) || !h.isClass()) {
            detailY += 18;
            renderDetailCard(graphics, "Bonus Points", "+" + evo.getEvolutionBonusPoints() + " Evolution Points",
                    rightX + 6, rightW - 12, detailY, COLOR_ACCENT_PURPLE);
        }
    }

    private void renderDetailCard(GuiGraphics graphics, String label, String value, int x, int w, int y,
                                  int valueColor) {
        graphics.m_280509_(x, y, x + w, y + 16, COLOR_CARD_BG);
        drawRectOutline(graphics, x, y, w, 16, COLOR_BORDER_INNER);
        graphics.m_280488_(this.f_96547_, label, x + 6, y + 4, COLOR_TEXT_DIM);

        // The value area starts 12 px after the label and ends 4 px before the card's right edge.
        int clipLeft = x + this.f_96547_.m_92895_(label) + 12;
        int clipRight = x + w - 4;
        int availableWidth = clipRight - clipLeft;

        int textWidth = this.f_96547_.m_92895_(value);
        // Scrolls only when the value overflows and at least 11 px are free; otherwise the value
        // is drawn right-aligned and may overlap the label.
        if (textWidth > availableWidth && availableWidth > 10) {
            int maxScroll = textWidth - availableWidth;
            int waitTime = 60;
            // For example, an overflow of 50 px gives a 150-step cycle. Steps 0–60 hold at the
            // start, 61–110 scroll 1 to 50 px, and 111–149 hold at the end before wrapping. At 50
            // ms per step the first hold is about 3 s.
            int totalCycle = maxScroll + waitTime + 40;
            int progress = (textScrollOffset) % totalCycle;

            int scrollX = 0;
            if (progress > waitTime) {
                scrollX = Math.min(maxScroll, progress - waitTime);
            }

            // The shifted text is drawn inside the region set from clipLeft to clipRight. The
            // region is released only after the pose pop, so the text cannot spill over the label.
            graphics.m_280588_(clipLeft, y, clipRight, y + 16);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(clipLeft - scrollX, y + 4, 0);
            graphics.m_280488_(this.f_96547_, value, 0, 0, valueColor);
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        } else {
            // A value that fits is right-aligned 6 px in from the card's right edge.
            graphics.m_280488_(this.f_96547_, value, x + w - textWidth - 6, y + 4, valueColor);
        }
    }

    /**
     * The footer has nothing custom to draw; its only content is the main button, which is a
     * registered widget.
     */
    private void renderFooter(GuiGraphics graphics) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the overlay is open, clicks go straight to the superclass, so rows hidden under
        // the overlay cannot change the selection.
        if (showingConfirmModal) return super.m_6375_(mouseX, mouseY, button);
        
        if (availableEvolutions.isEmpty()) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        int bodyY = guiTop + HEADER_HEIGHT;
        int leftX = guiLeft + 8;
        int leftW = LEFT_PANEL_WIDTH;

        int listStartY = bodyY + 20;
        int itemHeight = 24;

        // Uses the same row geometry and visibility test as renderBody, so the hit boxes line up
        // with the rows on screen.
        for (int i = 0; i < availableEvolutions.size(); i++) {
            int itemY = listStartY + (i - scrollOffset) * itemHeight;
            if (itemY < listStartY || itemY + itemHeight > listStartY + BODY_HEIGHT - 4)
                continue;
                
            if (mouseX >= leftX + 4 && mouseX <= leftX + leftW - 4 && mouseY >= itemY
                    && mouseY <= itemY + itemHeight - 2) {
                // The click sound plays only when the selection changes, but a click on the
                // already selected row is still consumed by returning true.
                if (this.selectedIndex != i) {
                    this.selectedIndex = i;
                    if (f_96541_ != null) {
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    }
                }
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    private void renderConfirmModal(GuiGraphics graphics) {
        // Darkens the whole area behind the overlay with alpha 0xCC.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xCC000000);
        int modalW = 270;
        int modalH = 135;
        int mx = (this.f_96543_ - modalW) / 2;
        int my = (this.f_96544_ - modalH) / 2;
        graphics.m_280024_(mx, my, mx + modalW, my + modalH, 0xFF1C142B, 0xFF0F0B17);
        drawStyledBorder(graphics, mx, my, modalW, modalH);
        Evolution evo = availableEvolutions.get(selectedIndex);
        // Tests the selected entry, whereas isHumanClassSelection tests entry 0, so the title and
        // button labels can disagree for a mixed list.
        boolean isHumanClass = evo instanceof HumanEvolution h && h.isClass();
        
        String title = isHumanClass ? "CONFIRM CLASS" : "CONFIRM EVOLUTION";
        graphics.m_280137_(this.f_96547_, title, mx + modalW / 2, my + 8, COLOR_ACCENT_PURPLE);
        graphics.m_280509_(mx + 10, my + 20, mx + modalW - 10, my + 21, COLOR_BORDER_INNER);
        
        String question = isHumanClass 
                ? "Change current class to " + evo.getName() + "?" 
                : "Evolve into " + evo.getName() + "?";
        graphics.m_280137_(this.f_96547_, question, mx + modalW / 2, my + 28, COLOR_TEXT_WHITE);

        int warningY = my + 46;
        if (isHumanClass) {
            String classDesc = evo.getDescription();
            if (classDesc != null && !classDesc.isEmpty()) {
                graphics.m_280137_(this.f_96547_, classDesc, mx + modalW / 2, warningY, COLOR_TEXT_DIM);
            }
        } else {
            // Either skill id switches the message from red to green; this code changes only the
            // text shown.
            boolean hasNullification = spiderData.hasSkill("exhaustion_nullification")
                    || spiderData.hasSkill("status_condition_nullification");
            if (hasNullification) {
                graphics.m_280137_(this.f_96547_, "Nullification active: Prevents evolution sleep.", mx + modalW / 2,
                        warningY, 0xFF55FF55);
            } else {
                graphics.m_280137_(this.f_96547_, "WARNING: You will sleep for 1-2 mins during evolution!",
                        mx + modalW / 2, warningY, 0xFFFF5555);
                graphics.m_280137_(this.f_96547_, "Find a safe location before proceeding.", mx + modalW / 2,
                        warningY + 11, 0xFFFF5555);
            }
        }
    }

    /**
     * A 1 px outer line plus an inner outline inset by 1 px gives a two-tone border 2 px thick.
     */
    private void drawStyledBorder(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.m_280509_(x, y, x + w, y + 1, COLOR_BORDER_OUTER);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, COLOR_BORDER_OUTER);
        graphics.m_280509_(x, y, x + 1, y + h, COLOR_BORDER_OUTER);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, COLOR_BORDER_OUTER);
        drawRectOutline(graphics, x + 1, y + 1, w - 2, h - 2, COLOR_BORDER_INNER);
    }

    private void drawInnerBorder(GuiGraphics graphics, int x, int y, int w, int h) {
        drawRectOutline(graphics, x, y, w, h, COLOR_BORDER_INNER);
    }

    /**
     * Four 1 px strips along the edges of the w by h box; the corners are filled twice.
     */
    private void drawRectOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * A non-empty description from the form wins. Otherwise three specific spider forms get fixed
     * text, other spider forms a generic spider line, and all other forms a generic line.
     */
    private String getDescription(Evolution evo) {
        String desc = evo.getDescription();
        if (desc != null && !desc.isEmpty()) {
            return desc;
        }
        if (evo instanceof SpiderEvolution e) {
            return switch (e) {
                case SMALL_POISON_TARATECT -> "A poison-focused Taratect specialization.";
                case POISON_TARATECT -> "Enhanced venom capability with toxic attacks.";
                case ZOA_ELE -> "Sub-species specialized in agility and Rot attacks.";
                default -> "A powerful spider form evolution.";
            };
        }
        return "A powerful form evolution.";
    }

    private String getRequirementText(Evolution evo) {
        // Human classes just need level 10
        if (evo instanceof HumanEvolution h && h.isClass()) {
            return "Human Level >= 10";
        }
        
        Set<String> reqs = RaceTitles.getEvolutionRequirements(evo, spiderData.getCurrentEvolution());
        // ARACHNE asks for level 50; every other form asks for the current form's max level. atMax
        // is therefore true unless ARACHNE's 50 differs from that max.
        int levelReq = evo == SpiderEvolution.ARACHNE ? 50 : spiderData.getCurrentEvolution().getMaxLevel();
        boolean atMax = levelReq == spiderData.getCurrentEvolution().getMaxLevel();
        // For example, with requirements {A, B} and atMax true, the result is "Max Level + A + B";
        // the order follows the set's iteration.
        if (reqs.isEmpty())
            return atMax ? "Current form at max level" : "Level >= " + levelReq;
        StringBuilder sb = new StringBuilder(atMax ? "Max Level" : "Level >= " + levelReq);
        for (String req : reqs)
            sb.append(" + ").append(req);
        return sb.toString();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (availableEvolutions.isEmpty()) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        int bodyY = guiTop + HEADER_HEIGHT;
        int leftX = guiLeft + 8;
        int leftW = LEFT_PANEL_WIDTH;

        // The wheel only scrolls while the pointer is over the left list panel; anywhere else goes
        // to the superclass.
        if (mouseX >= leftX && mouseX <= leftX + leftW && mouseY >= bodyY && mouseY <= bodyY + BODY_HEIGHT) {
            int maxVisible = (BODY_HEIGHT - 4) / 24;
            int maxScroll = Math.max(0, availableEvolutions.size() - maxVisible);
            // A positive delta scrolls up. The int cast truncates, so a delta of 0.5 moves
            // nothing; the result is clamped to [0, maxScroll] with the same 6-row count as
            // renderBody.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) delta));
            return true;
        }
        
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void renderModelPreview(GuiGraphics g, int panelX, int panelWidth, int previewY, int previewH,
                                    int mouseX, int mouseY, Evolution evolution) {
        int centerX = panelX + panelWidth / 2;
        int renderY = previewY + previewH - 8;
        
        // Human and vampire forms are previewed as a player figure; all other forms use the spider
        // model.
        boolean isPureHuman = evolution instanceof HumanEvolution 
                            || evolution instanceof VampireEvolution;
        
        if (isPureHuman && f_96541_ != null && f_96541_.f_91074_ != null) {
            // Inventory-style human rendering with the race model temporarily disabled
            ensureDummyPlayerInitialized();
            if (dummyPlayer != null) {
                PlayerSpiderData spData = SpiderCapability.get(dummyPlayer);
                if (spData != null && spData.isInitialized()) {
                    // The flag is turned off for this one draw and then put back, so the player's
                    // own race-model setting is unchanged afterwards.
                    boolean original = spData.isRenderRaceModel();
                    spData.setRenderRaceModel(false);
                    // Size 22. The last two offsets are measured from the pointer, so the figure
                    // turns toward the cursor.
                    InventoryScreen.m_274545_(g, centerX, renderY, 22, centerX - mouseX, renderY - 22 - mouseY, dummyPlayer);
                    spData.setRenderRaceModel(original);
                }
            }
        } else {
            // Spider model
            ensureSpiderAnimatableInitialized(evolution);
            if (spiderAnimatable != null && f_96541_ != null) {
                PoseStack ps = g.m_280168_();
                ps.m_85836_();
                ps.m_252880_(centerX, renderY, 100f);
                // atan of the pointer distance divided by 40 keeps the angle within ±π/2. For
                // example, 40 px to the right gives 0.785, a body yaw of toRadians(15.7) ≈ 0.274,
                // and a head yaw offset of 31.4.
                float angleX = (float) Math.atan((mouseX - centerX) / 40.0);
                float angleY = (float) Math.atan((renderY - 20 - mouseY) / 40.0);
                float bodyYaw = (float) Math.toRadians(angleX * 20.0f);
                float bodyPitch = (float) -Math.toRadians(angleY * 20.0f);
                float headYawOffset = angleX * 40.0f;
                float headPitchOffset = -angleY * 20.0f;
                
                // The extra π turns the model half a revolution before the pointer-based yaw is
                // added.
                ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.PI + bodyYaw));
                ps.m_252781_(Axis.f_252529_.m_252961_(bodyPitch));
                
                float scale = evolution instanceof EarthDragonEvolution ? 20.0f : 
                              (evolution instanceof GoblinEvolution ? 15.0f : 12.0f);
                // The negative Y scale flips the model vertically. Earth dragons are drawn at 20,
                // goblins at 15 and other forms at 12.
                ps.m_85841_(scale, -scale, scale);
                
                MultiBufferSource.BufferSource buf = f_96541_.m_91269_().m_110104_();
                // Packs block and sky light at 15, so the preview is fully lit whatever the world
                // lighting.
                int light = LightTexture.m_109885_(15, 15);
                // Render errors are logged instead of thrown, and the finally block restores
                // lighting either way, so a bad model does not break the rest of the screen.
                try {
                    Lighting.m_166384_();
                    SpiderGeoHelper.render(
                            spiderAnimatable, SPIDER_MODEL, ps, buf, 0f, 0f, headYawOffset, 0f, 
                            light, 1f, true, headYawOffset, headPitchOffset);
                    // Flushes the buffered geometry while the preview lighting is still active.
                    buf.m_109911_();
                } catch (Throwable t) {
                    AldeToMod.LOGGER.error("[EvolutionScreen] Model render failed", t);
                } finally {
                    Lighting.m_84931_();
                }
                ps.m_85849_();
            }
        }
    }
    
    private void ensureDummyPlayerInitialized() {
        if (dummyPlayer == null && f_96541_ != null && f_96541_.f_91074_ != null) {
            dummyPlayer = f_96541_.f_91074_;
        }
    }
    
    /**
     * The animatable is built once, on the first call that has f_91074_ available. Later calls
     * only swap its evolution, so changing the selection updates the preview.
     */
    private void ensureSpiderAnimatableInitialized(Evolution evolution) {
        if (spiderAnimatable == null && f_96541_ != null && f_96541_.f_91074_ != null) {
            dummyPlayer = f_96541_.f_91074_;
            spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
            spiderAnimatable.setEvolution(evolution);
        } else if (spiderAnimatable != null) {
            spiderAnimatable.setEvolution(evolution);
        }
    }

    /**
     * Inner class, so it can reuse the outer drawRectOutline and f_96547_.
     */
    private class CustomButton extends Button {
        public CustomButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // A hidden button draws nothing; this is how updateButtonVisibility hides the overlay
            // buttons.
            if (!this.f_93624_) return;

            // Hover is tested with inclusive edges.
            boolean isHovered = mouseX >= this.m_252754_() && mouseX <= this.m_252754_() + this.f_93618_ &&
                    mouseY >= this.m_252907_() && mouseY <= this.m_252907_() + this.f_93619_;

            // The inactive palette overrides hover, so a disabled button never lights up.
            int bgTop = !this.f_93623_ ? 0xFF181222 : isHovered ? 0xFF583594 : 0xFF35205B;
            int bgBottom = !this.f_93623_ ? 0xFF0E0B14 : isHovered ? 0xFF3B2068 : 0xFF20123A;
            int borderColor = !this.f_93623_ ? 0xFF382A4A : isHovered ? 0xFF9E65FF : COLOR_ACCENT_PURPLE;
            int textColor = !this.f_93623_ ? 0xFF605470 : isHovered ? 0xFFE2C4FF : COLOR_TEXT_WHITE;
            graphics.m_280024_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgTop, bgBottom);
            EvolutionScreen.this.drawRectOutline(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, borderColor);
            // Text is centred vertically: a 20 px high button gives (20 - 8) / 2 = 6 px from the
            // top.
            graphics.m_280653_(EvolutionScreen.this.f_96547_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, textColor);
        }
    }
}
