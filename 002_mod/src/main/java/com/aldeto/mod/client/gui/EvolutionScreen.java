/*
 * Client screen that lists the evolutions reachable from the player's current form, shows details
 * and a model preview for the selected entry, and asks for confirmation before sending an
 * EvolvePacket to the server. The constructor computes the candidate list once. Each frame either
 * draws header, body and footer, or only the confirmation modal, depending on showingConfirmModal.
 * Clicks first select a list entry or open the modal from the footer button. While the modal is
 * open it takes every click: Cancel closes it, Evolve sends the packet and closes the screen. The
 * click handlers repeat the layout arithmetic of the render methods, so any change to sizes or
 * offsets must be made in both places.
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
import com.aldeto.mod.network.EvolvePacket;
import com.aldeto.mod.network.NetworkManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

/**
 * Layout is fixed in pixels relative to guiLeft/guiTop, except the modal, which is centred on the
 * whole screen.
 */
public class EvolutionScreen extends Screen
{
    private static final int WIDTH = 360;
    private static final int HEIGHT = 220;
    private static final int HEADER_HEIGHT = 30;
    private static final int FOOTER_HEIGHT = 20;
    /**
     * With the 18 px list header and 28 px items this leaves room for exactly (154 - 18) / 28 = 4
     * visible list entries.
     */
    private static final int BODY_HEIGHT = 154;
    private static final int LEFT_PANEL_WIDTH = 130;
    /**
     * Works out to 360 - 130 - 20 = 210 px.
     */
    private static final int RIGHT_PANEL_WIDTH = WIDTH - LEFT_PANEL_WIDTH - 20;

    /**
     * Colours are ARGB ints, with alpha in the top byte, so 0xDD.. values are slightly
     * translucent.
     */
    private static final int COLOR_BG = 0xFB141420;
    private static final int COLOR_PANEL = 0xDD0C0A12;
    private static final int COLOR_BORDER = 0xFF533C6C;
    private static final int COLOR_ACCENT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFF888888;
    private static final int COLOR_TEXT_WHITE = 0xFFFFFFFF;
    private static final int COLOR_LIST_ITEM = 0xDD503C78;
    private static final int COLOR_LIST_ITEM_ACTIVE = 0xDD888888;
    private static final int COLOR_PREVIEW = 0xDD504678;

    private int guiLeft;
    private int guiTop;
    /**
     * Filled once in the constructor and never refreshed, so the list reflects the player's data
     * at the moment the screen was opened.
     */
    private List<Evolution> availableEvolutions;
    /**
     * Index into availableEvolutions. It is changed only by a click on a visible list entry, so it
     * stays within range while the list is non-empty.
     */
    private int selectedIndex = 0;
    /**
     * Counted in list entries, not pixels: renderBody and the click handler multiply it by the 28
     * px item height.
     */
    private int scrollOffset = 0;
    private PlayerSpiderData spiderData;
    private boolean showingConfirmModal = false;
    /**
     * Wall-clock time of the last marquee step. Zero means the clock has not started yet.
     */
    private long textScrollTime = 0;
    /**
     * Marquee counter shared by every overflowing detail row. It only grows, and renderDetailRow
     * reduces it modulo each row's own cycle length.
     */
    private int textScrollOffset = 0;
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Static, so every instance of the screen shares one model.
     */
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();
    /**
     * Holds the local client player itself rather than a separate entity.
     */
    private Player dummyPlayer;

    public EvolutionScreen(PlayerSpiderData data)
    {
        super(Component.m_237113_("Evolution Menu"));
        this.spiderData = data;
        // An empty result is allowed; the render and input methods then show only a message and
        // ignore list clicks.
        this.availableEvolutions = data.getCurrentEvolution().getPossibleEvolutions(data);
    }

    @Override
    protected void m_7856_()
    {
        // Centres the panel, so a 480x270 screen gives guiLeft = 60 and guiTop = 25.
        this.guiLeft = (this.f_96543_ - WIDTH) / 2;
        this.guiTop = (this.f_96544_ - HEIGHT) / 2;
    }

    private int getListY(int index) {
        int listHeaderY = guiTop + HEADER_HEIGHT + 16;
        int listItemStartY = listHeaderY + 14;
        return listItemStartY + index * 32 - scrollOffset;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {
        // The inherited call runs first so that every fill below is drawn after it.
        this.m_280273_(graphics);
        
        // The first frame only starts the clock, so the marquee does not jump on its first step.
        if (textScrollTime == 0)
        {
            textScrollTime = System.currentTimeMillis();
        }
        long currentTime = System.currentTimeMillis();
        // Advances the marquee by at most one step per frame, once 50 ms have passed. This gives
        // about 20 steps per second whenever the frame rate is above 20; slower frame rates slow
        // the marquee down.
        if (currentTime - textScrollTime > 50)
        {
            textScrollOffset++;
            textScrollTime = currentTime;
        }
        
        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);
        drawRectBorder(graphics, guiLeft, guiTop, WIDTH, HEIGHT, COLOR_BORDER);

        if (availableEvolutions.isEmpty())
        {
            graphics.m_280488_(this.f_96547_, "No evolutions available.", guiLeft + 20, guiTop + 60, 0xFF888888);
        }
        else if (!showingConfirmModal)
        {
            // The main panel is skipped while the modal is open, so only the modal's overlay and
            // box are drawn on top of the frame.
            renderHeader(graphics);
            renderBody(graphics, mouseX, mouseY);
            renderFooter(graphics);
        }

        // The emptiness check matters because the modal reads
        // availableEvolutions.get(selectedIndex).
        if (showingConfirmModal && !availableEvolutions.isEmpty())
        {
            renderConfirmModal(graphics);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private boolean isHumanClassSelection()
    {
        // Only the first entry is checked, so class-selection wording is used when the list starts
        // with a class option, whatever the later entries are.
        return spiderData.isHumanRace() && !availableEvolutions.isEmpty() &&
               availableEvolutions.get(0) instanceof HumanEvolution he && he.isClass();
    }

    private void renderHeader(GuiGraphics graphics)
    {
        int headerY = guiTop + 6;

        String titleText = isHumanClassSelection() ? "Class Selection" : "Evolution Chamber";
        String subtitleText = isHumanClassSelection() ? "Choose your class" : "Choose your next form";
        graphics.m_280168_().m_85836_();
        // The pose is scaled by 1.2, so the coordinates are divided by 1.2 to land back near
        // guiLeft + 8. For example, (60 + 8) / 1.2 truncates to 56, which renders at 67.2, so
        // truncation can shift the text by under a pixel.
        graphics.m_280168_().m_85841_(1.2f, 1.2f, 1.0f);
        graphics.m_280488_(this.f_96547_, titleText, (int)((guiLeft + 8) / 1.2f), (int)(headerY / 1.2f), COLOR_TEXT_WHITE);
        graphics.m_280168_().m_85849_();
        graphics.m_280488_(this.f_96547_, subtitleText, guiLeft + 8, headerY + 12, COLOR_TEXT_DIM);

        int rightX = guiLeft + WIDTH - 8;
        String currentForm = spiderData.getCurrentEvolution().getName();
        String currentLevel = "Lv " + spiderData.getLevel();
        
        // Right-aligns the label by subtracting its width from the right margin.
        graphics.m_280488_(this.f_96547_, "Current Form", rightX - this.f_96547_.m_92895_("Current Form"), headerY, COLOR_TEXT_DIM);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(1.1f, 1.1f, 1.0f);
        // The text width is multiplied by 1.1 because scaled text is that much wider, and the
        // whole x is then divided by 1.1 back into scaled space. For example, rightX 412 with a
        // width of 50 gives (412 - 55) / 1.1 = 324, so the text ends near 411 on screen.
        graphics.m_280488_(this.f_96547_, currentForm + " " + currentLevel, (int)((rightX - this.f_96547_.m_92895_(currentForm + " " + currentLevel) * 1.1f) / 1.1f), (int)((headerY + 10) / 1.1f), COLOR_TEXT_WHITE);
        graphics.m_280168_().m_85849_();
    }

    private void renderBody(GuiGraphics graphics, int mouseX, int mouseY)
    {
        // The body starts 8 px below the 30 px header. The list panel sits at the left, and the
        // detail panel starts 12 px after the list panel's 130 px.
        int bodyY = guiTop + HEADER_HEIGHT + 8;
        int leftX = guiLeft + 8;
        int rightX = leftX + LEFT_PANEL_WIDTH + 12;

        int listHeaderY = bodyY;
        int leftPanelWidth = LEFT_PANEL_WIDTH;
        
        graphics.m_280509_(leftX, listHeaderY, leftX + leftPanelWidth, listHeaderY + BODY_HEIGHT, COLOR_PANEL);
        drawRectBorder(graphics, leftX, listHeaderY, leftPanelWidth, BODY_HEIGHT, COLOR_BORDER);
        
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(1.1f, 1.1f, 1.0f);
        graphics.m_280488_(this.f_96547_, "Available Evolutions", (int)((leftX + 7) / 1.1f), (int)((listHeaderY + 4) / 1.1f), COLOR_TEXT_WHITE);
        graphics.m_280168_().m_85849_();
        
        // A 1 px separator under the "Available Evolutions" heading.
        graphics.m_280509_(leftX + 4, listHeaderY + 16, leftX + leftPanelWidth - 4, listHeaderY + 17, COLOR_BORDER);

        int listStartY = listHeaderY + 18;
        int itemHeight = 28;
        // Gives 4, the same figure that the hardcoded value in the scroll handler assumes.
        int visibleItems = (BODY_HEIGHT - 18) / itemHeight;
        int maxScroll = Math.max(0, availableEvolutions.size() - visibleItems);
        // Only the upper bound is clamped here. The lower bound of 0 is kept by the scroll
        // handler, the only other writer of scrollOffset.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        for (int i = 0; i < availableEvolutions.size(); i++)
        {
            // Slot position relative to the first visible entry, so entries before scrollOffset
            // get a y above listStartY.
            int itemY = listStartY + (i - scrollOffset) * itemHeight;
            
            // Skips entries above the list or ones that would cross its bottom. With a 136 px
            // area, slot k is drawn only while 28k + 28 <= 136, which means slots 0 to 3. The
            // click handler applies the same test so hidden entries cannot be selected.
            if (itemY < listStartY || itemY + itemHeight > listStartY + BODY_HEIGHT - 18)
            {
                continue;
            }

            boolean isActive = i == selectedIndex;
            int bgColor = isActive ? COLOR_LIST_ITEM_ACTIVE : COLOR_LIST_ITEM;
            // The fill is 26 px tall, leaving a 2 px gap between entries.
            graphics.m_280509_(leftX + 4, itemY, leftX + leftPanelWidth - 4, itemY + itemHeight - 2, bgColor);
            drawRectBorder(graphics, leftX + 4, itemY, leftPanelWidth - 8, itemHeight - 2, isActive ? 0xFFB88CFF : 0xFF5F4B8C);

            String name = availableEvolutions.get(i).getName();
            graphics.m_280488_(this.f_96547_, name, leftX + 10, itemY + 8, isActive ? COLOR_ACCENT : COLOR_TEXT_DIM);
        }

        int rightPanelWidth = RIGHT_PANEL_WIDTH;
        graphics.m_280509_(rightX, bodyY, rightX + rightPanelWidth, bodyY + BODY_HEIGHT, COLOR_PANEL);
        drawRectBorder(graphics, rightX, bodyY, rightPanelWidth, BODY_HEIGHT, COLOR_BORDER);

        // Safe to index because renderBody runs only when the list is non-empty and selectedIndex
        // comes from a list click.
        Evolution evo = availableEvolutions.get(selectedIndex);
        int detailY = bodyY + 4;

        int previewH = 60;
        
        // The preview box starts 16 px below the panel's inner top and is 60 px tall.
        graphics.m_280509_(rightX + 4, detailY + 16, rightX + rightPanelWidth - 4, detailY + 16 + previewH, COLOR_PREVIEW);
        drawDashedBorder(graphics, rightX + 4, detailY + 16, rightPanelWidth - 8, previewH, 0xFF7D6CC1);

        renderModelPreview(graphics, rightX, rightPanelWidth, detailY + 16, previewH, mouseX, mouseY, evo);

        // Detail rows start 4 px below the preview and are spaced 14 px apart.
        int rowY = detailY + 16 + previewH + 4;
        renderDetailRow(graphics, "Name", evo.getName(), rightX + 4, rightPanelWidth - 8, rowY);
        rowY += 14;
        renderDetailRow(graphics, "Description", getDescription(evo), rightX + 4, rightPanelWidth - 8, rowY);
        rowY += 14;
        renderDetailRow(graphics, "Requirement", getRequirementText(evo), rightX + 4, rightPanelWidth - 8, rowY);
        rowY += 14;
        
        // Class options give no evolution bonus row. Every other evolution, including a non-class
        // HumanEvolution, shows it.
        if (!(evo instanceof HumanEvolution he) || !he.isClass())
        {
            renderDetailRow(graphics, "Evolution Bonus", "+" + evo.getEvolutionBonusPoints() + " evolution points", rightX + 4, rightPanelWidth - 8, rowY);
        }
    }

    private void renderDetailRow(GuiGraphics graphics, String label, String value, int x, int w, int y)
    {
        // The label is drawn at the left. The value is right-aligned if it fits, or else scrolled
        // inside the space between the label and the right edge.
        graphics.m_280488_(this.f_96547_, label, x + 4, y + 4, COLOR_TEXT_DIM);
        
        String displayValue = value;
        // The clip area starts 8 px after the label text and ends 4 px before the row's right
        // edge.
        int clipLeft = x + this.f_96547_.m_92895_(label) + 8;
        int clipRight = x + w - 4;
        int availableWidth = clipRight - clipLeft;
        int textWidth = this.f_96547_.m_92895_(displayValue);
        
        if (textWidth > availableWidth)
        {
            // Marquee: wait at the start, scroll to the end, then hold there before restarting
            int maxScroll = textWidth - availableWidth;
            int waitTime = 60;
            int waitTimeEnd = 40;
            int totalCycle = maxScroll + waitTime + waitTimeEnd;
            // Example: textWidth 200 and availableWidth 150 give maxScroll 50 and a cycle of 150
            // steps. Progress 0 to 60 holds at the start, 61 to 110 scrolls 1 to 50 px, and 111 to
            // 149 holds at the end. At 50 ms per step the cycle lasts about 7.5 s.
            int progress = textScrollOffset % totalCycle;
            
            int scrollX = 0;
            if (progress > waitTime)
            {
                scrollX = Math.min(maxScroll, progress - waitTime);
            }
            
            // Limits drawing to the clip box so the shifted text does not spill over the label or
            // the panel edge. The matching call after the pop ends the limit.
            graphics.m_280588_(clipLeft, y, clipRight, y + 16);
            graphics.m_280168_().m_85836_();
            // Moves the origin left by scrollX, so the text drawn at 0,0 appears scrolled inside
            // the clip box.
            graphics.m_280168_().m_252880_(clipLeft - scrollX, y + 4, 0);
            graphics.m_280488_(this.f_96547_, displayValue, 0, 0, COLOR_ACCENT);
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        }
        else
        {
            // Right-aligned with a 4 px margin.
            graphics.m_280488_(this.f_96547_, displayValue, x + w - this.f_96547_.m_92895_(displayValue) - 4, y + 4, COLOR_ACCENT);
        }
        
        // A 1 px underline just below the 16 px row text area.
        graphics.m_280509_(x + 4, y + 16, x + w - 4, y + 17, 0xFF3E2D55);
    }

    private void renderFooter(GuiGraphics graphics)
    {
        // Puts the 80x16 button at guiTop + 196, centred horizontally at guiLeft + 140.
        // mouseClicked repeats these numbers for its hit test.
        int footerY = guiTop + HEIGHT - FOOTER_HEIGHT - 8;
        int btnW = 80;
        int btnH = 16;
        int btnX = guiLeft + (WIDTH - btnW) / 2;
        int btnY = footerY + 4;

        graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, 0xFF8B47FF);
        drawRectBorder(graphics, btnX, btnY, btnW, btnH, COLOR_BORDER);

        String btnText = isHumanClassSelection() ? "Select" : "Evolve";
        graphics.m_280488_(this.f_96547_, btnText, btnX + (btnW - this.f_96547_.m_92895_(btnText)) / 2, btnY + 4, COLOR_TEXT_WHITE);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // While the modal is open, clicks never reach the list or the footer button.
        if (showingConfirmModal)
        {
            return handleModalClick(mouseX, mouseY);
        }

        if (availableEvolutions.isEmpty())
        {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Same geometry as renderBody, needed so the hit boxes line up with what is drawn.
        int bodyY = guiTop + HEADER_HEIGHT + 8;
        int leftX = guiLeft + 8;
        int leftW = LEFT_PANEL_WIDTH;

        int listStartY = bodyY + 18;
        int itemHeight = 28;
        int visibleItems = (BODY_HEIGHT - 18) / itemHeight;

        for (int i = 0; i < availableEvolutions.size(); i++)
        {
            int itemY = listStartY + (i - scrollOffset) * itemHeight;
            
            // Same visibility test as rendering, so only the four drawn slots can be clicked.
            if (itemY < listStartY || itemY + itemHeight > listStartY + BODY_HEIGHT - 18)
            {
                continue;
            }

            // Bounds are inclusive and match the 26 px drawn fill, so the 2 px gap between entries
            // selects nothing.
            if (mouseX >= leftX + 4 && mouseX <= leftX + leftW - 4 &&
                mouseY >= itemY && mouseY <= itemY + itemHeight - 2)
            {
                selectedIndex = i;
                return true;
            }
        }

        int footerY = guiTop + HEIGHT - FOOTER_HEIGHT - 8;
        int btnW = 80;
        int btnH = 16;
        int btnX = guiLeft + (WIDTH - btnW) / 2;
        int btnY = footerY + 4;

        // The footer button only opens the modal. The evolution itself is sent from
        // handleModalClick.
        if (mouseX >= btnX && mouseX <= btnX + btnW &&
            mouseY >= btnY && mouseY <= btnY + btnH)
        {
            showingConfirmModal = true;
            // The client instance can be null before the screen is initialised, so the sound is
            // skipped in that case.
            if (this.f_96541_ != null)
            {
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean handleModalClick(double mouseX, double mouseY)
    {
        // Must match renderConfirmModal. The modal is centred on the full screen, and its buttons
        // are 80x14 at my + 110: Cancel at mx + 20 and Evolve at mx + 160.
        int modalW = 260;
        int modalH = 135;
        int mx = (this.f_96543_ - modalW) / 2;
        int my = (this.f_96544_ - modalH) / 2;

        if (mouseX >= mx + 20 && mouseX <= mx + 100 &&
            mouseY >= my + 110 && mouseY <= my + 110 + 14)
        {
            showingConfirmModal = false;
            if (this.f_96541_ != null)
            {
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }
            return true;
        }

        if (mouseX >= mx + modalW - 100 && mouseX <= mx + modalW - 20 &&
            mouseY >= my + 110 && mouseY <= my + 110 + 14)
        {
            // Sends the currently selected evolution, then resets the modal flag, plays the sound
            // and calls the inherited m_7379_. Whether the evolution actually happens is left to
            // the server's handling of the packet.
            NetworkManager.INSTANCE.sendToServer(new EvolvePacket(availableEvolutions.get(selectedIndex)));
            showingConfirmModal = false;
            if (this.f_96541_ != null)
            {
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }
            this.m_7379_();
            return true;
        }

        // Returning false for other clicks keeps the modal open and leaves the click unhandled.
        return false;
    }

    private void renderConfirmModal(GuiGraphics graphics)
    {
        // A translucent full-screen overlay (alpha 0xAA) under the modal box.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA000000);

        int modalW = 260;
        int modalH = 135;
        int mx = (this.f_96543_ - modalW) / 2;
        int my = (this.f_96544_ - modalH) / 2;

        graphics.m_280509_(mx, my, mx + modalW, my + modalH, 0xFF1A1625);
        drawRectBorder(graphics, mx, my, modalW, modalH, COLOR_BORDER);

        Evolution evo = availableEvolutions.get(selectedIndex);
        // Class mode is decided from the selected entry here, unlike the header and footer, which
        // check the race and the first list entry.
        boolean isHumanClass = evo instanceof HumanEvolution he && he.isClass();
        String evoName = evo.getName();

        String title = isHumanClass ? "Choose Class" : "Confirm Evolution";
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(1.1f, 1.1f, 1.0f);
        graphics.m_280488_(this.f_96547_, title, (int)((mx + (modalW - this.f_96547_.m_92895_(title) * 1.1f) / 2) / 1.1f), (int)((my + 8) / 1.1f), COLOR_TEXT_WHITE);
        graphics.m_280168_().m_85849_();

        String line1 = isHumanClass ? "Change your class to " : "Are you sure you want to evolve into ";
        String line2 = isHumanClass ? "This will change your growth focus." : ".";

        // The question is measured as prefix + name + "?" to decide whether it fits within 240 px
        // (modal width minus 20).
        String fullLine = line1 + evoName + "?";
        int fullLineWidth = this.f_96547_.m_92895_(fullLine);
        boolean wrapped = false;

        if (fullLineWidth > modalW - 20)
        {
            String[] words = fullLine.split(" ");
            StringBuilder line1Builder = new StringBuilder();
            StringBuilder line2Builder = new StringBuilder();
            
            for (String word : words)
            {
                String testLine = line1Builder.isEmpty() ? word : line1Builder.toString() + " " + word;
                if (this.f_96547_.m_92895_(testLine) <= modalW - 20)
                {
                    if (!line1Builder.isEmpty()) line1Builder.append(" ");
                    line1Builder.append(word);
                }
                else
                {
                    if (!line2Builder.isEmpty()) line2Builder.append(" ");
                    line2Builder.append(word);
                }
            }

            line1 = line1Builder.toString();
            String wrappedLine = line2Builder.toString();
            wrapped = !wrappedLine.isEmpty();
            graphics.m_280488_(this.f_96547_, line1, mx + (modalW - this.f_96547_.m_92895_(line1)) / 2, my + 26, COLOR_ACCENT);
            if (wrapped)
            {
                graphics.m_280488_(this.f_96547_, wrappedLine, mx + (modalW - this.f_96547_.m_92895_(wrappedLine)) / 2, my + 36, COLOR_ACCENT);
            }
        }
        else
        {
            // When the question fits, it is drawn in three pieces (prefix, name at 1.1x scale,
            // "?") starting from an x that centres the full unscaled width.
            graphics.m_280488_(this.f_96547_, line1, mx + (modalW - this.f_96547_.m_92895_(line1 + evoName + "?")) / 2, my + 26, COLOR_ACCENT);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(1.1f, 1.1f, 1.0f);
            // The name's unscaled x, which is the start x plus the prefix width, is divided by 1.1
            // into the scaled coordinate space.
            int evoNameX = (int)(((mx + (modalW - this.f_96547_.m_92895_(line1 + evoName + "?")) / 2) + this.f_96547_.m_92895_(line1)) / 1.1f);
            graphics.m_280488_(this.f_96547_, evoName, evoNameX, (int)((my + 26) / 1.1f), COLOR_ACCENT);
            graphics.m_280168_().m_85849_();
            graphics.m_280488_(this.f_96547_, "?", mx + (modalW - this.f_96547_.m_92895_(line1 + evoName + "?")) / 2 + this.f_96547_.m_92895_(line1) + this.f_96547_.m_92895_(evoName), my + 26, COLOR_ACCENT);
        }
        
        int line2Width = this.f_96547_.m_92895_(line2);
        // The second line starts at my + 48 when the question wrapped onto two lines, otherwise at
        // my + 40.
        int line2Y = my + (fullLineWidth > modalW - 20 && wrapped ? 48 : 40);

        if (line2Width > modalW - 20)
        {
            // Uses the same greedy split as the question, limited to two lines.
            String[] words = line2.split(" ");
            StringBuilder line2Part1 = new StringBuilder();
            StringBuilder line2Part2 = new StringBuilder();
            
            for (String word : words)
            {
                String testLine = line2Part1.isEmpty() ? word : line2Part1.toString() + " " + word;
                if (this.f_96547_.m_92895_(testLine) <= modalW - 20)
                {
                    if (!line2Part1.isEmpty()) line2Part1.append(" ");
                    line2Part1.append(word);
                }
                else
                {
                    if (!line2Part2.isEmpty()) line2Part2.append(" ");
                    line2Part2.append(word);
                }
            }

            graphics.m_280488_(this.f_96547_, line2Part1.toString(), mx + (modalW - this.f_96547_.m_92895_(line2Part1.toString())) / 2, line2Y, COLOR_TEXT_DIM);
            if (line2Part2.length() > 0)
            {
                graphics.m_280488_(this.f_96547_, line2Part2.toString(), mx + (modalW - this.f_96547_.m_92895_(line2Part2.toString())) / 2, line2Y + 10, COLOR_TEXT_DIM);
                // Moves line2Y down so the warning or description below starts after the second
                // line.
                line2Y += 10;
            }
        }
        else
        {
            graphics.m_280488_(this.f_96547_, line2, mx + (modalW - line2Width) / 2, line2Y, COLOR_TEXT_DIM);
        }

        // The warning or class description starts 14 px below the last drawn line of line2.
        int warningY = line2Y + 14;
        if (isHumanClass)
        {
            // Show class description instead of warning for class selection
            String classDesc = evo.getDescription();
            // A missing or empty description draws nothing in this spot.
            if (classDesc != null && !classDesc.isEmpty())
            {
                // Word wrap class description
                String[] descWords = classDesc.split(" ");
                StringBuilder descLine1 = new StringBuilder();
                StringBuilder descLine2 = new StringBuilder();
                for (String word : descWords)
                {
                    String testLine = descLine1.isEmpty() ? word : descLine1.toString() + " " + word;
                    if (this.f_96547_.m_92895_(testLine) <= modalW - 20)
                    {
                        if (!descLine1.isEmpty()) descLine1.append(" ");
                        descLine1.append(word);
                    }
                    else
                    {
                        if (!descLine2.isEmpty()) descLine2.append(" ");
                        descLine2.append(word);
                    }
                }
                graphics.m_280488_(this.f_96547_, descLine1.toString(), mx + (modalW - this.f_96547_.m_92895_(descLine1.toString())) / 2, warningY, 0xFFAAAAFF);
                if (descLine2.length() > 0)
                {
                    graphics.m_280488_(this.f_96547_, descLine2.toString(), mx + (modalW - this.f_96547_.m_92895_(descLine2.toString())) / 2, warningY + 10, 0xFFAAAAFF);
                }
            }
        }
        else
        {
            // Having either skill shows the green reassurance instead of the red sleep warning.
            boolean hasNullification = spiderData.hasSkill("exhaustion_nullification") ||
                                       spiderData.hasSkill("status_condition_nullification");
            if (hasNullification)
            {
                String reassurance1 = "Your Nullification skill will prevent";
                String reassurance2 = "you from falling asleep during evolution.";
                graphics.m_280488_(this.f_96547_, reassurance1, mx + (modalW - this.f_96547_.m_92895_(reassurance1)) / 2, warningY, 0xFF55FF55);
                graphics.m_280488_(this.f_96547_, reassurance2, mx + (modalW - this.f_96547_.m_92895_(reassurance2)) / 2, warningY + 10, 0xFF55FF55);
            }
            else
            {
                String warning1 = "WARNING: You will fall asleep around 1-2";
                String warning2 = "minutes during evolution! Find a safe place.";
                graphics.m_280488_(this.f_96547_, warning1, mx + (modalW - this.f_96547_.m_92895_(warning1)) / 2, warningY, 0xFFFF5555);
                graphics.m_280488_(this.f_96547_, warning2, mx + (modalW - this.f_96547_.m_92895_(warning2)) / 2, warningY + 10, 0xFFFF5555);
            }
        }

        // Button positions must stay equal to the hit boxes in handleModalClick.
        renderModalButton(graphics, "Cancel", mx + 20, my + 110, 80, 0xFF393056, COLOR_ACCENT);
        String evolveBtnText = isHumanClass ? "Confirm" : "Evolve";
        renderModalButton(graphics, evolveBtnText, mx + modalW - 100, my + 110, 80, 0xFF8E64FF, COLOR_ACCENT);
    }

    private void renderModalButton(GuiGraphics graphics, String text, int x, int y, int w, int bgColor, int textColor)
    {
        // Buttons are 14 px tall, with text centred horizontally and placed 3 px from the top.
        graphics.m_280509_(x, y, x + w, y + 14, bgColor);
        drawRectBorder(graphics, x, y, w, 14, 0xFF6D54B8);
        int tw = this.f_96547_.m_92895_(text);
        graphics.m_280488_(this.f_96547_, text, x + (w - tw) / 2, y + 3, textColor);
    }

    private void drawRectBorder(GuiGraphics graphics, int x, int y, int w, int h, int color)
    {
        // Draws four 1 px strips inside the w x h box. The side strips cover the full height, so
        // the corners are drawn twice.
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private void drawDashedBorder(GuiGraphics graphics, int x, int y, int w, int h, int color)
    {
        int dashLength = 4;
        // Dashes are 4 px long with 4 px gaps. Math.min clips the last dash at the edge, so for w
        // = 202 the final top dash runs from 200 to 202.
        for (int i = 0; i < w; i += dashLength * 2)
        {
            graphics.m_280509_(x + i, y, x + Math.min(i + dashLength, w), y + 1, color);
            graphics.m_280509_(x + i, y + h - 1, x + Math.min(i + dashLength, w), y + h, color);
        }
        for (int i = 0; i < h; i += dashLength * 2)
        {
            graphics.m_280509_(x, y + i, x + 1, y + Math.min(i + dashLength, h), color);
            graphics.m_280509_(x + w - 1, y + i, x + w, y + Math.min(i + dashLength, h), color);
        }
    }

    private String getDescription(Evolution evo)
    {
        // An evolution's own non-empty description always wins, and the text below is used only as
        // a fallback.
        String desc = evo.getDescription();
        if (desc != null && !desc.isEmpty())
        {
            return desc;
        }

        if (evo instanceof SpiderEvolution se)
        {
            // Only three spider forms have their own fallback text. Other spider forms and all
            // non-spider evolutions get a generic sentence.
            return switch (se)
            {
                case SMALL_POISON_TARATECT -> "A poison-focused Taratect specialization.";
                case POISON_TARATECT -> "Enhanced venom capability with toxic attacks.";
                case ZOA_ELE -> "A sub-species of Taratect that specializes in agility and Rot Attacks.";
                default -> "A powerful spider form evolution.";
            };
        }

        return "A powerful form evolution.";
    }

    private String getRequirementText(Evolution evo)
    {
        // Class options always report this fixed requirement text, without looking up RaceTitles.
        if (evo instanceof HumanEvolution he && he.isClass())
        {
            return "Human level >= 10";
        }

        // With no extra requirements, only the level text is shown. Otherwise each requirement
        // is appended with " + " in the set's iteration order, for example "Current form at max
        // level + A + B".
        Set<String> reqs = RaceTitles.getEvolutionRequirements(evo, spiderData.getCurrentEvolution());
        // ARACHNE needs level 50. Every other evolution needs the current form's max level.
        int levelReq = (evo instanceof SpiderEvolution se && se == SpiderEvolution.ARACHNE) ? 50 : spiderData.getCurrentEvolution().getMaxLevel();
        // The wording depends only on whether the required level equals the current max level. So
        // ARACHNE from a form whose max level is 50 still reads "Current form at max level", and
        // from any other form it reads "Level >= 50".
        String levelText = levelReq == spiderData.getCurrentEvolution().getMaxLevel() ? "Current form at max level" : "Level >= " + levelReq;

        if (reqs.isEmpty())
        {
            return levelText;
        }

        StringBuilder sb = new StringBuilder(levelText);
        for (String req : reqs)
        {
            sb.append(" + ").append(req);
        }
        return sb.toString();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta)
    {
        if (availableEvolutions.isEmpty())
        {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        int bodyY = guiTop + HEADER_HEIGHT + 8;
        int leftX = guiLeft + 8;
        int leftW = LEFT_PANEL_WIDTH;

        // Scrolling only affects the list when the cursor is over the left panel, header included.
        if (mouseX >= leftX && mouseX <= leftX + leftW &&
            mouseY >= bodyY && mouseY <= bodyY + BODY_HEIGHT)
        {
            // Hardcoded to the 4 visible slots that renderBody works out from BODY_HEIGHT and the
            // item height.
            int visibleItems = 4;
            int maxScroll = Math.max(0, availableEvolutions.size() - visibleItems);
            // A positive delta lowers the offset, moving the list toward the top. The int cast
            // truncates, so a delta of 0.5 does not move the list, while 1.0 moves it one entry.
            // The result is clamped to 0..size - 4.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) delta));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void renderModelPreview(GuiGraphics graphics, int panelX, int panelWidth, int previewY, int previewH, int mouseX, int mouseY, Evolution evolution)
    {
        // The model is anchored at the panel's horizontal centre, 10 px above the preview box's
        // bottom.
        int centerX = panelX + panelWidth / 2;
        int renderY = previewY + previewH - 10;
        
        // Every HumanEvolution previews the player model. All other evolution types use the geo
        // spider renderer.
        boolean isPureHuman = evolution instanceof HumanEvolution;
        
        if (isPureHuman && this.f_96541_ != null && this.f_96541_.f_91074_ != null)
        {
            ensureDummyPlayerInitialized();
            if (this.dummyPlayer != null)
            {
                PlayerSpiderData spData = SpiderCapability.get(this.dummyPlayer);
                if (spData != null && spData.isInitialized())
                {
                    // The race-model flag is turned off only for this draw, so the player is drawn
                    // without the race model, and then set back to its previous value.
                    boolean original = spData.isRenderRaceModel();
                    spData.setRenderRaceModel(false);
                    
                    // Uses size 20 and cursor offsets measured from the model's anchor (x, and y
                    // 20 px above it).
                    InventoryScreen.m_274545_(
                        graphics,
                        centerX,
                        renderY,
                        20,
                        centerX - mouseX,
                        renderY - 20 - mouseY,
                        this.dummyPlayer
                    );
                    
                    spData.setRenderRaceModel(original);
                }
            }
        }
        else
        {
            ensureSpiderAnimatableInitialized(evolution);
            if (this.spiderAnimatable != null && this.f_96541_ != null)
            {
                PoseStack poseStack = graphics.m_280168_();
                poseStack.m_85836_();

                // Moves the origin to the model's anchor point, with z set to 100.
                poseStack.m_252880_(centerX, renderY, 100.0F);
                // atan of the cursor offset divided by 40 gives an angle between -π/2 and π/2
                // radians. It is then multiplied by 20 and treated as degrees, so the body turns
                // at most about ±31°. For example, the cursor 40 px right gives atan(1) = 0.785,
                // which becomes about 15.7°.
                float targetYaw = (float) Math.atan((mouseX - centerX) / 40.0D);
                float targetPitch = (float) Math.atan((renderY - 20 - mouseY) / 40.0D);
                
                float rotYaw = (float) Math.toRadians(targetYaw * 20.0f);
                float rotPitch = (float) -Math.toRadians(targetPitch * 20.0f);
                
                // Head offsets are larger than the body turn: yaw reaches about ±63 and pitch
                // about ±31 in the units the helper takes.
                float standardModelYawOffset = targetYaw * 40.0f;
                float standardModelPitchOffset = -targetPitch * 20.0f;

                // Adds a half-turn (π) to the cursor yaw before applying the pitch.
                poseStack.m_252781_(Axis.f_252436_.m_252961_((float) Math.PI + rotYaw));
                poseStack.m_252781_(Axis.f_252529_.m_252961_(rotPitch));

                // Per-family preview scale: 12 by default, 20 for earth dragon forms and 15 for
                // goblin forms.
                float scale = 12.0F;
                if (evolution instanceof EarthDragonEvolution)
                    scale = 20.0F;
                else if (evolution instanceof GoblinEvolution)
                    scale = 15.0F;
                
                // The negative Y scale flips the model vertically, because GUI y grows downward.
                poseStack.m_85841_(scale, -scale, scale);

                MultiBufferSource.BufferSource buf = this.f_96541_.m_91269_().m_110104_();
                // Packs the maximum block and sky light values, 15 and 15, so the preview is lit
                // evenly.
                int light = LightTexture.m_109885_(15, 15);

                // Render failures are logged instead of propagated, so a broken model does not
                // break the whole screen. The lighting call in finally runs either way.
                try
                {
                    Lighting.m_166384_();
                    
                    SpiderGeoHelper.render(
                        this.spiderAnimatable,
                        SPIDER_MODEL,
                        poseStack,
                        buf,
                        0f,
                        0f,
                        standardModelYawOffset,
                        0f,
                        light,
                        1.0f,
                        true,
                        standardModelYawOffset,
                        standardModelPitchOffset
                    );

                    buf.m_109911_();
                }
                catch (Throwable t)
                {
                    AldeToMod.LOGGER.error("[EvolutionScreen] Model render failed", t);
                }
                finally
                {
                    Lighting.m_84931_();
                }

                // The pop comes after the try block, so the pose stack stays balanced even when
                // rendering throws.
                poseStack.m_85849_();
            }
        }
    }

    private void ensureDummyPlayerInitialized()
    {
        // Set lazily to the local player and kept once set. It stays null while the client has no
        // player.
        if (this.dummyPlayer == null && this.f_96541_ != null && this.f_96541_.f_91074_ != null)
        {
            this.dummyPlayer = this.f_96541_.f_91074_;
        }
    }

    private void ensureSpiderAnimatableInitialized(Evolution evolution)
    {
        // The animatable is created once, from the local player, on the first non-human preview.
        // Later calls only swap its evolution, so changing the selection reuses the same object.
        if (this.spiderAnimatable == null && this.f_96541_ != null && this.f_96541_.f_91074_ != null)
        {
            this.dummyPlayer = this.f_96541_.f_91074_;
            this.spiderAnimatable = new SpiderGeoAnimatable(this.dummyPlayer);
            this.spiderAnimatable.setEvolution(evolution);
        }
        else if (this.spiderAnimatable != null)
        {
            this.spiderAnimatable.setEvolution(evolution);
        }
    }
}
