/*
 * Draws a timed appraisal readout on the HUD after the hotbar overlay has rendered, using the
 * result currently held by AppraisalManager and fading it out over its last second. The local
 * player's own "appraisal" skill level picks the layout: below 4 a small centred banner, at 4 or
 * more a larger panel drawn by renderLv4Appraisal. Inside that panel, further sections appear by
 * result.appraisalLv thresholds from 5 to 9. Skills and titles are first packed into width-limited
 * rows, and those rows size the panel and scroll inside a clipped window. Targets not present in
 * the client level are drawn from a shared static cache of LivingEntity instances built from their
 * registered type and keyed by target id.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.AppraisalManager;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.AppraisalResult;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.util.ResourceLocationCache;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class AppraisalOverlay {

    private static final int COLOR_BG = 0xCC1A1625;
    private static final int COLOR_BORDER = 0xFF4A3461;
    private static final int COLOR_ACCENT = 0xFFBB66FF;
    /**
     * Shared default-locale formatter, so numbers such as 12345 gain the locale's grouping (for
     * example "12,345"); used by the bar text and the ability strings.
     */
    private static final java.text.NumberFormat NUMBER_FORMAT = java.text.NumberFormat.getNumberInstance();
    /**
     * Keyed by result.targetId; HashMap iteration order is unspecified, so trimming in
     * cleanupDummyEntities drops whichever entries the iterator yields first.
     */
    private static final Map<String, LivingEntity> DUMMY_ENTITIES = new java.util.HashMap<>();
    private static final int MAX_DUMMY_ENTRIES = 32;

    /**
     * Empties the whole dummy cache; renderEntity rebuilds entries on demand the next time a
     * target needs one.
     */
    public static void clearDummyEntities() {
        DUMMY_ENTITIES.clear();
    }

    /**
     * Runs in two passes: it first drops entries whose value is null or for which m_6084_ returns
     * false, then, if more than 32 remain, removes the surplus in iteration order. Example: 35
     * live entries give toRemove = 3, and the first three entries the iterator returns are
     * removed.
     */
    private static void cleanupDummyEntities() {

        DUMMY_ENTITIES.entrySet().removeIf(e -> e.getValue() == null || !e.getValue().m_6084_());

        if (DUMMY_ENTITIES.size() > MAX_DUMMY_ENTRIES) {

            int toRemove = DUMMY_ENTITIES.size() - MAX_DUMMY_ENTRIES;
            java.util.Iterator<Map.Entry<String, LivingEntity>> iterator = DUMMY_ENTITIES.entrySet().iterator();

            // Removal goes through the iterator, so the map is never changed behind the loop; it
            // stops after toRemove removals or when the entries run out.
            for (int removed = 0; iterator.hasNext() && removed < toRemove; removed++) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Post events arrive once for each overlay, so the id check limits drawing to the pass that
     * follows the hotbar; every other overlay returns at once.
     */
    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        AppraisalResult result = AppraisalManager.getActiveResult();
        // With no active result nothing is drawn, and AppraisalManager is not asked for the
        // remaining time.
        if (result == null) return;
        long remaining = AppraisalManager.getRemainingTime();
        float alpha = 1.0f;
        // Alpha stays 1.0 until the last 1000 ms and then falls linearly: 400 ms left gives 0.4. A
        // negative remaining time gives a negative alpha, which the alpha checks below turn into
        // an early return.
        if (remaining < 1000) {
            alpha = (float) remaining / 1000.0f;
        }
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();

        // Defaults to 1 when there is no local player, no spider data or no "appraisal" skill
        // instance, so only a present skill at level 4 or more opens the large panel.
        int appraisalLvl = 1;
        if (mc.f_91074_ != null) {
            LazyOptional<PlayerSpiderData> dataOpt = SpiderCapability.getSpiderData(mc.f_91074_);
            if (dataOpt.isPresent()) {
                PlayerSpiderData data = dataOpt.orElse(null);
                SkillInstance skill = data != null ? data.getSkillInstance("appraisal") : null;
                if (skill != null) appraisalLvl = skill.getLevel();
            }
        }
        if (appraisalLvl >= 4) {
            renderLv4Appraisal(graphics, mc, result, alpha);
        } else {
            // A blocked result hides the target's name entirely and shows a fixed warning in red
            // instead.
            String nameText = result.isBlocked ? "◈ APPRAISAL BLOCKED ◈" : "<" + result.name + ">";
            int nameColor = result.isBlocked ? 0xFF5555 : 0xFFFFFF;
            // The banner is at least 120 wide and otherwise grows with the text plus 50 px of room
            // for the icon: text 100 px wide gives 150.
            int boxW = Math.max(120, mc.f_91062_.m_92895_(nameText) + 50);
            int boxH = 28;
            int x = (screenWidth - boxW) / 2;
            int y = 5;
            // Below text alpha 4 the font renderer draws opaque, so the banner is skipped as the panel is.
            if ((int) (alpha * 255) < 4) return;
            graphics.m_280168_().m_85836_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // The background keeps its 0xCC opacity scaled by the fade: alpha 0.5 gives
            // (int)(0.5*204) = 102, so the top byte is 0x66.
            graphics.m_280509_(x, y, x + boxW, y + boxH, ((int) (alpha * 204) << 24) | 0x1a1625);
            drawRectBorder(graphics, x, y, boxW, boxH, ((int) (alpha * 255) << 24) | 0x4A3461, alpha);
            graphics.m_280056_(mc.f_91062_, nameText, x + 8, y + 5, ((int) (alpha * 255) << 24) | nameColor, false);
            if (!result.isBlocked) {
                // The sub-line is drawn at 0.7 scale inside its own m_85836_/m_85849_ pair, so the
                // translate and scale do not carry over to the icon drawn afterwards.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x + 8, y + 16, 0);
                graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
                graphics.m_280056_(mc.f_91062_, result.modName, 0, 0, ((int) (alpha * 255) << 24) | 0xaa88ff, false);
                graphics.m_280168_().m_85849_();
            } else {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x + 8, y + 16, 0);
                graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
                graphics.m_280056_(mc.f_91062_, "Interference detected.", 0, 0, ((int) (alpha * 255) << 24) | 0xff5555, false);
                graphics.m_280168_().m_85849_();
            }
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // Block results show the block's item icon 24 px in from the right edge; every other
            // type goes to renderEntity, anchored 16 px in and 24 px down.
            if (result.type.equals("Block")) {
                // If the registry lookup returns null the icon is skipped and the rest of the
                // banner still draws.
                Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocationCache.getOrCreate(result.targetId));
                if (block != null) {
                    ItemStack stack = new ItemStack(block);
                    graphics.m_280480_(stack, x + boxW - 24, y + 6);
                }
            } else {
                renderEntity(graphics, result, x + boxW - 16, y + 24, alpha);
            }
            // Blending is turned off and the stack entry pushed before the banner was drawn is
            // popped here, after all of the banner's drawing is done.
            RenderSystem.disableBlend();
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * The panel's height is worked out from the sections that will be visible before any drawing,
     * then the panel is drawn in its own 0,0-based coordinates under the HUD translate and scale.
     * Live data from the target entity, when it is loaded, replaces the values snapshotted in the
     * result.
     */
    private void renderLv4Appraisal(GuiGraphics graphics, Minecraft mc, AppraisalResult result, float alpha) {
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        final int BAR_W = 90;
        final int SHORT_BAR_W = 68;

        // Non-block results at level 6 or more switch to thinner bars and a wider box (180 instead
        // of 155) to make room for the ability and skill sections.
        int barH = (result.appraisalLv >= 6 && !result.type.equals("Block")) ? 7 : 10;
        int thinBarH = (result.appraisalLv >= 6 && !result.type.equals("Block")) ? 4 : 5;
        int boxW = (result.appraisalLv >= 6 && !result.type.equals("Block")) ? 180 : 155;
        float contentScale = 0.75f;
        // Packing runs before the height sum because the skill and title sections add height per
        // packed row.
        java.util.List<java.util.List<java.util.Map.Entry<String, Integer>>> skillLines = packSkillLines(mc, result, boxW, contentScale);
        java.util.List<java.util.List<String>> titleLines = packTitleLines(mc, result, boxW, contentScale);

        // Base height 123, plus one amount per section. Example: a level-9 entity with 6 skill
        // rows and 2 title rows gives 123 + 19 + 54 + (1 + 4*9) + 22 + (10 + 2*9 + 9) = 292;
        // skills are capped at 4 visible rows and titles at 3.
        int boxH = 123;
        if (result.appraisalLv >= 5 && !result.type.equals("Block")) boxH += 19;
        if (result.appraisalLv >= 6 && !result.type.equals("Block")) boxH += 54;
        if (result.appraisalLv >= 7 && !result.type.equals("Block") && !skillLines.isEmpty()) {
            int visibleLines = Math.min(4, skillLines.size());
            boxH += 1 + visibleLines * 9;
        }
        if (result.appraisalLv >= 8 && !result.type.equals("Block")) {
            boxH += 22;
        }
        if (result.appraisalLv >= 9 && !result.type.equals("Block") && !titleLines.isEmpty()) {
            int visibleLines = Math.min(3, titleLines.size());
            boxH += 10 + visibleLines * 9 + 9;
        }
        int x = screenWidth - boxW - 20;
        int y = (screenHeight - boxH) / 2;

        int alpha255 = (int) (alpha * 255);
        // A panel faded below the lowest text alpha the font renderer honours (4) is skipped
        // before anything is pushed or drawn.
        if (alpha255 < 4) return;
        graphics.m_280168_().m_85836_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // A positive entityId is looked up in the client level; a null or non-living answer keeps
        // the snapshot values from the result.
        Entity target = result.entityId > 0 ? mc.f_91073_.m_6815_(result.entityId) : null;
        String species = result.species;
        String mobType = result.type;
        int level = result.level;
        float hpCur = result.hpCur, hpMax = result.hpMax;
        // Without a positive maximum, HP reads as full while MP and both SP pools read as empty;
        // for a loaded living target a zero max HP reads as empty instead.
        float hpPercent = (hpMax > 0) ? (hpCur / hpMax) : 1.0f;
        float mpCur = result.mpCur, mpMax = result.mpMax;
        float mpPercent = (mpMax > 0) ? (mpCur / mpMax) : 0.0f;
        float spCur = result.spCur, spMax = result.spMax, spYellowPercent = (spMax > 0) ? (spCur / spMax) : 0.0f;
        float spRedCur = result.spRedCur, spRedMax = result.spRedMax, spRedPercent = (spRedMax > 0) ? (spRedCur / spRedMax) : 0.0f;
        float excessHP = 0.0f, excessMP = 0.0f, excessSPYellow = 0.0f, excessSPRed = 0.0f;
        if (target instanceof LivingEntity living) {
            hpCur = living.m_21223_();
            hpMax = living.m_21233_();
            hpPercent = hpMax > 0 ? hpCur / hpMax : 0.0f;
            // A player target with initialized spider data overrides species, level, every pool's
            // current and maximum values and the excess amounts shown as "+ n" after the bar text.
            if (living instanceof Player playerTarget) {
                LazyOptional<PlayerSpiderData> spiderOpt = SpiderCapability.getSpiderData(playerTarget);
                if (spiderOpt.isPresent()) {
                    PlayerSpiderData data = spiderOpt.orElse(null);
                    if (data != null && data.isInitialized()) {
                        species = data.getEvolutionName();
                        level = data.getLevel();
                        spYellowPercent = data.getYellowSPPercent();
                        spRedPercent = data.getRedSPPercent();
                        mpPercent = data.getMPPercent();
                        mpCur = data.getMP(); mpMax = data.getMaxMP();
                        spCur = data.getSPYellow(); spMax = data.getMaxSPYellow();
                        spRedCur = data.getSPRed(); spRedMax = data.getMaxSPRed();
                        excessHP = data.getExcessHP();
                        excessMP = data.getExcessMP();
                        excessSPYellow = data.getExcessSPYellow();
                        excessSPRed = data.getExcessSPRed();
                    }
                }
            } else if (living instanceof Villager villager) {
                LazyOptional<VillagerCapability.VillagerData> villagerOpt = VillagerCapability.get(villager);
                if (villagerOpt.isPresent()) {
                    VillagerCapability.VillagerData data = villagerOpt.orElse(null);
                    if (data != null && data.isInitialized()) {
                        species = formatRaceName(data.getRaceId());
                        spYellowPercent = 1.0f; spRedPercent = 1.0f; mpPercent = 1.0f;
                        mpCur = data.getMaxMP(); mpMax = data.getMaxMP();
                        spCur = data.getSpYellow(); spMax = data.getSpYellow();
                        spRedCur = data.getSpRed(); spRedMax = data.getSpRed();
                    }
                }
            }
        }
        // Blocks keep the result's name. An entity shows its display name only if it is a player
        // or m_8077_ returns true, and a target that is not loaded is always "Nameless".
        String finalName;
        if (result.type.equals("Block")) {
            finalName = result.name;
        } else if (target != null) {
            if (target instanceof Player || target.m_8077_()) {
                finalName = target.m_7755_().getString();
            } else {
                finalName = "Nameless";
            }
        } else {
            finalName = "Nameless";
        }
        graphics.m_280168_().m_85836_();

        // A non-negative hudAppraisalW maps the box width to that many pixels: 124 over a 155 box
        // gives 0.8. Negative values fall back to 0.65, and 0 makes the scale 0.
        float scale = (ModSettings.hudAppraisalW >= 0) ? (float) ModSettings.hudAppraisalW / boxW : 0.65f;
        // The default position is 5 px from the right edge and vertically centred, using the
        // scaled size. A set position is normalized (-1..1 from the screen centre).
        int drawX = !Float.isNaN(ModSettings.hudAppraisalX) ? (int)((ModSettings.hudAppraisalX + 1.0f) * screenWidth / 2.0f) : screenWidth - (int)(boxW * scale) - 5;
        // As with X, -1 maps to the top edge and 1 to the bottom. Default example: height 300,
        // boxH 196 and scale 0.65 give (int)127.4 = 127, so drawY = (300 - 127) / 2 = 86.
        int drawY = !Float.isNaN(ModSettings.hudAppraisalY) ? (int)((ModSettings.hudAppraisalY + 1.0f) * screenHeight / 2.0f) : (screenHeight - (int)(boxH * scale)) / 2;
        graphics.m_280168_().m_252880_(drawX, drawY, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        // After the translate and scale every draw below uses box-local coordinates, so the
        // earlier x and y are reset to the origin.
        x = 0; y = 0;
        graphics.m_280509_(x, y, x + boxW, y + boxH, ((int) (alpha * 204) << 24) | 0x0f0c19);
        drawRectBorder(graphics, x, y, boxW, boxH, (alpha255 << 24) | 0x7A4BB5, alpha);
        // The accents reach 2 px outside the box, so they overhang the border at two corners.
        drawCornerAccents(graphics, x, y, boxW, boxH, (alpha255 << 24) | 0xD188FF);
        final int modelBoxW = 34, modelBoxH = 34;
        final int modelBoxX = x + boxW - modelBoxW - 8;
        final int modelBoxY = y + 10;
        // This is the room for the species text left of the model box: with boxW 155, modelBoxX =
        // 155 - 34 - 8 = 113, and 113 - 10 - 4 = 99 px.
        final int speciesMaxW = (modelBoxX - (x + 10)) - 4;

        // The species line shows the species only when result.appraisalLv is above 1, and falls
        // back to the type string otherwise.
        String finalDisplayType = (result.appraisalLv > 1) ? species : mobType;
        String speciesText = finalDisplayType.toUpperCase();
        int speciesTextW = mc.f_91062_.m_92895_(speciesText);
        // Text too wide for the space is shrunk rather than cut: 132 px against 99 px draws it at
        // 0.75 scale.
        if (speciesTextW > speciesMaxW) {
            float speciesScale = (float) speciesMaxW / speciesTextW;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 10, y + 10, 0);
            graphics.m_280168_().m_85841_(speciesScale, speciesScale, 1.0f);
            graphics.m_280056_(mc.f_91062_, speciesText, 0, 0, (alpha255 << 24) | 0x9B72CF, false);
            graphics.m_280168_().m_85849_();
        } else {
            graphics.m_280056_(mc.f_91062_, speciesText, x + 10, y + 10, (alpha255 << 24) | 0x9B72CF, false);
        }
        graphics.m_280056_(mc.f_91062_, "LV " + level, x + 10, y + 22, (alpha255 << 24) | 0xD188FF, true);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 10, y + 34, 0);
        graphics.m_280168_().m_85841_(1.2f, 1.2f, 1.0f);
        graphics.m_280056_(mc.f_91062_, finalName, 0, 0, (alpha255 << 24) | 0xFFFFFF, true);
        graphics.m_280168_().m_85849_();
        // From here currentY is the cursor each section advances. The boxH additions above are
        // sized to hold these increments, so changing a section's spacing means changing the
        // matching height term too.
        int currentY = y + 48;
        graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
        currentY += 4;
        // A blocked result replaces the model, the bars and all lower sections with two lines at
        // 0.8 scale and moves the cursor down 30.
        if (result.isBlocked) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 10, currentY + 10, 0);
            graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
            graphics.m_280056_(mc.f_91062_, "ERROR: Appraisal Blocked", 0, 0, (alpha255 << 24) | 0xFF5555, false);
            graphics.m_280056_(mc.f_91062_, "Target possesses Divine protection.", 0, 10, (alpha255 << 24) | 0xAA88FF, false);
            graphics.m_280168_().m_85849_();
            currentY += 30;
        } else {
            if (result.appraisalLv >= 5 && !result.type.equals("Block")) {
                graphics.m_280056_(mc.f_91062_, "Status: " + result.status, x + 10, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                currentY += 12;
                graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
                currentY += 6;
            } else {
                currentY += 2;
            }
            // The model frame is 34 square, so a 16 px block icon is centred with (34 - 16) / 2 =
            // 9 px on each side.
            graphics.m_280509_(modelBoxX, modelBoxY, modelBoxX + modelBoxW, modelBoxY + modelBoxH, ((int) (alpha * 128) << 24) | 0x222222);
            drawRectBorder(graphics, modelBoxX, modelBoxY, modelBoxW, modelBoxH, (alpha255 << 24) | 0x9B72CF, alpha);

            // The shader colour carries the fade alpha into the item and entity draws and is reset
            // to opaque right after, so later text and fills are not tinted by it.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
            if (result.type.equals("Block")) {
                Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocationCache.getOrCreate(result.targetId));
                if (block != null) {
                    graphics.m_280480_(new ItemStack(block), modelBoxX + (modelBoxW - 16) / 2, modelBoxY + (modelBoxH - 16) / 2);
                }
            }
            else {
                renderEntity(graphics, result, modelBoxX + modelBoxW / 2, modelBoxY + modelBoxH - 2, alpha);
            }
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (!result.type.equals("Block")) {
                // Rot and space-rot are taken as fractions of the current maximum HP, while
                // hpMaxReal prefers result.maxHP so the bar text can show a larger true maximum.
                float rotPercent = hpMax > 0.0f ? result.rottedHP / hpMax : 0.0f;
                float spaceRotPercent = hpMax > 0.0f ? result.spaceRottedHP / hpMax : 0.0f;
                float hpMaxReal = result.maxHP > 0.0f ? result.maxHP : hpMax;
                // HP and MP use the 90 px bar with a 4 px gap after each. SP uses the 68 px bar
                // with a 1 px gap, so the thin Red bar sits right under it.
                renderTargetBar(graphics, mc, result, "HP", x + 10, currentY, 20, BAR_W, barH, hpPercent, rotPercent, spaceRotPercent, 0xFF119933, 0xFF44EE66, alpha, hpCur, hpMax, hpMaxReal, excessHP); currentY += barH + 4;
                float mpMaxReal = result.maxMP > 0.0f ? result.maxMP : mpMax;
                renderTargetBar(graphics, mc, result, "MP", x + 10, currentY, 20, BAR_W, barH, mpPercent, 0.0f, 0.0f, 0xFF1155CC, 0xFF55AAFF, alpha, mpCur, mpMax, mpMaxReal, excessMP); currentY += barH + 4;
                float spMaxReal = result.maxSP > 0.0f ? result.maxSP : spMax;
                renderTargetBar(graphics, mc, result, "SP", x + 10, currentY, 20, SHORT_BAR_W, barH, spYellowPercent, 0.0f, 0.0f, 0xFFCC9900, 0xFFFFDD33, alpha, spCur, spMax, spMaxReal, excessSPYellow); currentY += barH + 1;
                float spRedMaxReal = result.maxSPRed > 0.0f ? result.maxSPRed : spRedMax;
                // renderTargetBar never draws the "Red" label, so this bar shares the SP label
                // column.
                renderTargetBar(graphics, mc, result, "Red", x + 10, currentY, 20, SHORT_BAR_W, thinBarH, spRedPercent, 0.0f, 0.0f, 0xFFCC1111, 0xFFFF5555, alpha, spRedCur, spRedMax, spRedMaxReal, excessSPRed);
                // Five ability rows follow a heading, spaced 9 px apart. This adds up to the 54 px
                // the height sum reserves at level 6.
                if (result.appraisalLv >= 6) {
                    currentY += 8;
                    graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
                    currentY += 4;
                    graphics.m_280056_(mc.f_91062_, "Average Abilities:", x + 10, currentY, (alpha255 << 24) | 0x9B72CF, false);
                    currentY += 10;
                    // Example in a comma-grouping locale: offense 1200, max 1500 and weapon bonus
                    // 30 give "1,200 (MAX 1,500) + 30".
                    String offenseText = formatAbilityWithMax(result.offense, result.maxOffense, result.weaponAttack);
                    renderAbilityCustom(graphics, mc, "Offense:", offenseText, x + 14, currentY, alpha255);
                    currentY += 9;
                    String defenseText = formatAbilityWithMax(result.defense, result.maxDefense, result.armorDefense);
                    renderAbilityCustom(graphics, mc, "Defense:", defenseText, x + 14, currentY, alpha255);
                    currentY += 9;
                    String magicText = formatStatWithMax(result.magic, result.maxMagic);
                    renderAbilityCustom(graphics, mc, "Magic:", magicText, x + 14, currentY, alpha255);
                    currentY += 9;
                    String resistanceText = formatAbilityWithMax(result.resistanceStat, result.maxResistance, result.armorResistance);
                    renderAbilityCustom(graphics, mc, "Resistance:", resistanceText, x + 14, currentY, alpha255);
                    currentY += 9;
                    String speedText = formatStatWithMax(result.speed, result.maxSpeed);
                    renderAbilityCustom(graphics, mc, "Speed:", speedText, x + 14, currentY, alpha255);
                }
                if (result.appraisalLv >= 7 && !skillLines.isEmpty()) {
                    currentY += 8;
                    graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
                    currentY += 4;
                    graphics.m_280056_(mc.f_91062_, "Skills:", x + 10, currentY, (alpha255 << 24) | 0x9B72CF, false);
                    currentY += 10;
                    int visibleLines = 4;
                    int actualLines = Math.min(visibleLines, skillLines.size());
                    int totalLines = skillLines.size();
                    float scrollOffset = 0;
                    // Auto-scroll: pause at the top, scroll down, pause at the bottom, repeat
                    if (totalLines > visibleLines) {
                        // Example: 6 rows give maxScroll 2, a scroll lasting 2 / 0.8 = 2.5 s and a
                        // 6.5 s cycle. At 3.0 s into the cycle the offset is 0.8 rows, so every
                        // row is drawn 7.2 px higher.
                        int maxScroll = totalLines - visibleLines;
                        float speed = 0.8f;
                        float scrollDuration = maxScroll / speed;
                        float pauseTime = 2.0f;
                        float totalCycle = scrollDuration + pauseTime * 2;
                        // The phase comes from the wall clock, so scrolling goes on without any
                        // stored state and restarts on every 6500 ms boundary in the example
                        // above.
                        float time = (System.currentTimeMillis() % (long)(totalCycle * 1000)) / 1000.0f;
                        if (time < pauseTime) {
                            scrollOffset = 0;
                        } else if (time < pauseTime + scrollDuration) {
                            scrollOffset = (time - pauseTime) * speed;
                        } else {
                            scrollOffset = maxScroll;
                        }
                    }
                    // Scissor works in screen space, so apply the HUD translation and scale manually
                    float finalScale = scale;
                    float screenX = drawX;
                    float screenY = drawY;
                    // Example: drawX 300, scale 0.65 and x 0 give scissorX = (int)(300 + 10*0.65)
                    // = 306. The height covers only the visible rows, for example (int)(4*9*0.65)
                    // = 23.
                    int scissorX = (int)(screenX + (x + 10) * finalScale);
                    int scissorY = (int)(screenY + currentY * finalScale);
                    int scissorW = (int)((boxW - 20) * finalScale);
                    int scissorH = (int)(actualLines * 9 * finalScale);
                    graphics.m_280588_(scissorX, scissorY, scissorX + scissorW, scissorY + scissorH);
                    graphics.m_280168_().m_85836_();
                    // Every packed row is drawn, including those scrolled out of view; only the
                    // scissor area keeps the ones outside the window hidden.
                    for (int i = 0; i < skillLines.size(); i++) {
                        float itemY = currentY + i * 9 - scrollOffset * 9;
                        int itemX = x + 14;
                        for (java.util.Map.Entry<String, Integer> entry : skillLines.get(i)) {
                            String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(entry.getKey());
                            renderSkillEntry(graphics, mc, skillName, entry.getValue(), itemX, (int)itemY, alpha255, contentScale, entry.getKey());
                            // Each entry's advance rebuilds the same text that packSkillLines
                            // measured and renderSkillEntry draws, so the drawn rows line up with
                            // the packing. The three text rules must stay the same.
                            int maxLevel = com.aldeto.mod.core.skill.SkillManager.getSkill(entry.getKey())
                                    .map(com.aldeto.mod.core.skill.Skill::getMaxLevel).orElse(10);
                            String fullText = (maxLevel <= 1) ? "◈ " + skillName : "◈ " + skillName + " Lv" + entry.getValue();
                            itemX += (int)((mc.f_91062_.m_92895_(fullText) + 12) * contentScale);
                        }
                    }
                    graphics.m_280168_().m_85849_();
                    graphics.m_280618_();
                    // The cursor moves past the visible window only, less 2 px, however many rows
                    // the list holds.
                    currentY += actualLines * 9 - 2;
                }
                if (result.appraisalLv >= 8) {
                    currentY += 8;
                    graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
                    currentY += 4;
                    graphics.m_280056_(mc.f_91062_, "Skill Points:", x + 10, currentY, (alpha255 << 24) | 0x9B72CF, false);
                    // Large totals are shortened by formatSkillPoints, for example 15400 shows as
                    // "15.4K".
                    String spText = " " + formatSkillPoints(result.skillPoints);
                    graphics.m_280056_(mc.f_91062_, spText, x + 65, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                    currentY += 10;
                }
                // Titles use the same packing, clock-driven scroll and scissor as skills, with a
                // 3-row window.
                if (result.appraisalLv >= 9 && !titleLines.isEmpty()) {
                    currentY += 6;
                    graphics.m_280509_(x + 10, currentY, x + boxW - 10, currentY + 1, ((int) (alpha * 51) << 24) | 0xD188FF);
                    currentY += 4;
                    graphics.m_280056_(mc.f_91062_, "Titles:", x + 10, currentY, (alpha255 << 24) | 0x9B72CF, false);
                    currentY += 10;
                    int visibleLines = 3;
                    int actualLines = Math.min(visibleLines, titleLines.size());
                    int totalLines = titleLines.size();
                    float scrollOffset = 0;
                    if (totalLines > visibleLines) {
                        int maxScroll = totalLines - visibleLines;
                        float speed = 0.8f;
                        float scrollDuration = maxScroll / speed;
                        float pauseTime = 2.0f;
                        float totalCycle = scrollDuration + pauseTime * 2;
                        float time = (System.currentTimeMillis() % (long)(totalCycle * 1000)) / 1000.0f;
                        if (time < pauseTime) {
                            scrollOffset = 0;
                        } else if (time < pauseTime + scrollDuration) {
                            scrollOffset = (time - pauseTime) * speed;
                        } else {
                            scrollOffset = maxScroll;
                        }
                    }
                    float finalScale = scale;
                    float screenX = drawX;
                    float screenY = drawY;
                    int scissorX = (int)(screenX + (x + 10) * finalScale);
                    int scissorY = (int)(screenY + currentY * finalScale);
                    int scissorW = (int)((boxW - 20) * finalScale);
                    int scissorH = (int)(actualLines * 9 * finalScale);
                    graphics.m_280588_(scissorX, scissorY, scissorX + scissorW, scissorY + scissorH);
                    graphics.m_280168_().m_85836_();
                    for (int i = 0; i < titleLines.size(); i++) {
                        float itemY = currentY + i * 9 - scrollOffset * 9;
                        int itemX = x + 14;
                        for (String text : titleLines.get(i)) {
                            graphics.m_280168_().m_85836_();
                            graphics.m_280168_().m_252880_(itemX, (int)itemY, 0);
                            graphics.m_280168_().m_85841_(contentScale, contentScale, 1.0f);
                            graphics.m_280056_(mc.f_91062_, text, 0, 0, (alpha255 << 24) | 0xDDDDDD, false);
                            graphics.m_280168_().m_85849_();
                            itemX += (int)((mc.f_91062_.m_92895_(text) + 12) * contentScale);
                        }
                    }
                    graphics.m_280168_().m_85849_();
                    graphics.m_280618_();
                    currentY += actualLines * 9 - 2;
                }
            }
            else if (!result.isBlocked) {
                // Block details stack in 12 px rows: tool and tier first, then hardness and blast
                // resistance once the level reaches 5.
                if (result.appraisalLv >= 4) {
                    graphics.m_280056_(mc.f_91062_, "Tool: " + result.idealTool, x + 10, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                    currentY += 12;
                    graphics.m_280056_(mc.f_91062_, "Tier: " + result.harvestTier, x + 10, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                    currentY += 12;
                }
                if (result.appraisalLv >= 5) {
                    graphics.m_280056_(mc.f_91062_, "Hard: " + result.hardness, x + 10, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                    currentY += 12;
                    graphics.m_280056_(mc.f_91062_, "Res:  " + result.resistance, x + 10, currentY, (alpha255 << 24) | 0xDDDDDD, false);
                }
            }
        }
        // The footer is placed from boxH and not from the cursor, so it always sits 12 px above
        // the bottom edge; content taller than the reserved height runs into it.
        int footerY = y + boxH - 12;
        graphics.m_280509_(x + 10, footerY - 2, x + boxW - 10, footerY - 1, ((int) (alpha * 51) << 24) | 0xD188FF);
        int textW = mc.f_91062_.m_92895_(result.modName.toUpperCase());
        graphics.m_280056_(mc.f_91062_, result.modName.toUpperCase(), x + (boxW - textW) / 2, footerY, (alpha255 << 24) | 0x9B72CF, false);
        // This pop matches the push made before the HUD translate and scale; the pop after
        // disableBlend matches the one made before blending was enabled.
        graphics.m_280168_().m_85849_();
        RenderSystem.disableBlend();
        graphics.m_280168_().m_85849_();
    }

    private void renderAbility(GuiGraphics g, Minecraft mc, String label, int value, int x, int y, int alpha) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.85f, 0.85f, 1.0f);
        g.m_280056_(mc.f_91062_, label, 0, 0, (alpha << 24) | 0xAAAAAA, false);
        g.m_280056_(mc.f_91062_, String.valueOf(value), 70, 0, (alpha << 24) | 0xFFFFFF, false);
        g.m_280168_().m_85849_();
    }
    /**
     * Draws the label in grey and the value in white at local x 70, both under a 0.85 scale, so
     * the value column starts 59.5 units from x.
     */
    private void renderAbilityCustom(GuiGraphics g, Minecraft mc, String label, String value, int x, int y, int alpha) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.85f, 0.85f, 1.0f);
        g.m_280056_(mc.f_91062_, label, 0, 0, (alpha << 24) | 0xAAAAAA, false);
        g.m_280056_(mc.f_91062_, value, 70, 0, (alpha << 24) | 0xFFFFFF, false);
        g.m_280168_().m_85849_();
    }
    /**
     * Skills whose max level is 1 or less, read from SkillManager with 10 as the fallback for
     * unknown ids, show only the name. Others get the level in grey, placed after the measured
     * width of the prefix.
     */
    private void renderSkillEntry(GuiGraphics g, Minecraft mc, String name, int level, int x, int y, int alpha, float scale, String skillId) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0f);

        int maxLevel = com.aldeto.mod.core.skill.SkillManager.getSkill(skillId)
                .map(com.aldeto.mod.core.skill.Skill::getMaxLevel).orElse(10);

        if (maxLevel <= 1) {
            String text = "◈ " + name;
            g.m_280056_(mc.f_91062_, text, 0, 0, (alpha << 24) | 0xDDDDDD, false);
        } else {
            String prefix = "◈ " + name + " ";
            g.m_280056_(mc.f_91062_, prefix, 0, 0, (alpha << 24) | 0xDDDDDD, false);
            int nameW = mc.f_91062_.m_92895_(prefix);
            g.m_280056_(mc.f_91062_, "Lv" + level, nameW, 0, (alpha << 24) | 0xAAAAAA, false);
        }
        g.m_280168_().m_85849_();
    }
    /**
     * Skills are sorted by display name ignoring case, with the key as tie-break, and the "n_i_w"
     * key is left out. They are then packed greedily into rows. Widths are measured in unscaled
     * font units: a 155 box at 0.75 allows (155 - 24) / 0.75 ≈ 174.7, so entries of 80, 70 and 40
     * put the third on a new row.
     */
    private java.util.List<java.util.List<java.util.Map.Entry<String, Integer>>> packSkillLines(Minecraft mc, AppraisalResult result, int boxW, float scale) {
        java.util.List<java.util.Map.Entry<String, Integer>> sortedSkills = result.targetSkills.entrySet().stream()
                .filter(e -> !e.getKey().equals("n_i_w"))
                .sorted((a, b) -> {
                    String aName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(a.getKey());
                    String bName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(b.getKey());
                    int nameCompare = aName.compareToIgnoreCase(bName);
                    return (nameCompare != 0) ? nameCompare : a.getKey().compareToIgnoreCase(b.getKey());
                })
                .collect(java.util.stream.Collectors.toList());

        java.util.List<java.util.List<java.util.Map.Entry<String, Integer>>> lines = new java.util.ArrayList<>();
        java.util.List<java.util.Map.Entry<String, Integer>> currentLine = new java.util.ArrayList<>();
        float currentLineWidth = 0;
        float maxLineWidth = (boxW - 24) / scale;

        for (java.util.Map.Entry<String, Integer> entry : sortedSkills) {
            String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(entry.getKey());
            int maxLevel = com.aldeto.mod.core.skill.SkillManager.getSkill(entry.getKey())
                    .map(com.aldeto.mod.core.skill.Skill::getMaxLevel).orElse(10);

            String fullText = (maxLevel <= 1) ? "◈ " + skillName : "◈ " + skillName + " Lv" + entry.getValue();
            int tw = mc.f_91062_.m_92895_(fullText) + 12;
            // The non-empty check lets a single entry wider than the limit still take a row of its
            // own instead of leaving an empty row.
            if (currentLineWidth + tw > maxLineWidth && !currentLine.isEmpty()) {
                lines.add(currentLine);
                currentLine = new java.util.ArrayList<>();
                currentLineWidth = 0;
            }

            currentLine.add(entry);
            currentLineWidth += tw;
        }
        if (!currentLine.isEmpty())
            lines.add(currentLine);
        return lines;
    }
    /**
     * Titles are sorted in natural String order, which is case-sensitive, and stored with their "◈
     * " prefix already added. They are packed with the same greedy width rule as skills.
     */
    private java.util.List<java.util.List<String>> packTitleLines(Minecraft mc, AppraisalResult result, int boxW, float scale) {
        java.util.List<String> sortedTitles = result.targetTitles.stream()
                .sorted()
                .collect(java.util.stream.Collectors.toList());

        java.util.List<java.util.List<String>> lines = new java.util.ArrayList<>();
        java.util.List<String> currentLine = new java.util.ArrayList<>();
        float currentLineWidth = 0;
        float maxLineWidth = (boxW - 24) / scale;

        for (String title : sortedTitles) {
            String text = "◈ " + title;
            int tw = mc.f_91062_.m_92895_(text) + 12;
            if (currentLineWidth + tw > maxLineWidth && !currentLine.isEmpty()) {
                lines.add(currentLine);
                currentLine = new java.util.ArrayList<>();
                currentLineWidth = 0;
            }

            currentLine.add(text);
            currentLineWidth += tw;
        }
        if (!currentLine.isEmpty())
            lines.add(currentLine);
        return lines;
    }
    /**
     * Layers are drawn in order: backdrop and border, coloured fill, rot segment, space-rot
     * segment, a white highlight, then the right-aligned text. Each later segment starts where the
     * one before it ends.
     */
    private void renderTargetBar(GuiGraphics g, Minecraft mc, AppraisalResult result, String label, int x, int y, int labelW, int barW, int barH, float percent, float rotPercent, float spaceRotPercent, int c1, int c2, float alpha, float cur, float max, float maxReal, float excess) {
        int alpha255 = (int) (alpha * 255);
        if (!label.isEmpty() && !label.equals("Red")) {
            g.m_280056_(mc.f_91062_, label, x, y + (barH - mc.f_91062_.f_92710_) / 2, (alpha255 << 24) | 0x9B72CF, false);
        }
        int barX = x + labelW + 4;

        g.m_280509_(barX, y, barX + barW, y + barH, ((int) (alpha * 153) << 24) | 0x000000);
        drawRectBorder(g, barX, y, barW, barH, ((int) (alpha * 38) << 24) | 0xFFFFFF, alpha);
        // The fill fraction is clamped to 0..1, so excess or negative values cannot draw outside
        // the bar.
        int fillW = (int) (barW * Math.max(0, Math.min(1.0f, percent)));
        if (fillW > 0) {
            // The passed colours' own alpha bytes are replaced by the faded alpha; only their RGB
            // is kept.
            int fixedC1 = (alpha255 << 24) | (c1 & 0xFFFFFF);
            int fixedC2 = (alpha255 << 24) | (c2 & 0xFFFFFF);
            g.m_280024_(barX, y, barX + fillW, y + barH, fixedC1, fixedC2);
        }
        // Rot fills only the part the main fill leaves empty. Example: barW 90, percent 0.6, rot
        // 0.5 gives fill (int)54.0 = 54 and rot min(0.4, 0.5), so 36 px; space-rot then gets
        // min(-0.1, s), which clamps to 0.
        int rotFillW = (int) (barW * Math.max(0, Math.min(1.0f - percent, rotPercent)));
        if (rotFillW > 0) {
            int rotC1 = (alpha255 << 24) | 0x3A3D40;
            int rotC2 = (alpha255 << 24) | 0x60666C;
            g.m_280024_(barX + fillW, y, barX + fillW + rotFillW, y + barH, rotC1, rotC2);
        }
        int spaceFillW = (int) (barW * Math.max(0, Math.min(1.0f - percent - rotPercent, spaceRotPercent)));
        if (spaceFillW > 0) {
            int spaceC1 = (alpha255 << 24) | 0x1A0A2E;
            int spaceC2 = (alpha255 << 24) | 0x4B0082;
            g.m_280024_(barX + fillW + rotFillW, y, barX + fillW + rotFillW + spaceFillW, y + barH, spaceC1, spaceC2);
        }
        int totalFillW = fillW + rotFillW + spaceFillW;
        if (totalFillW > 0) {
            // The highlight covers the top 40% of the bar (4 px of 10). It fades from white at
            // fade-scaled alpha 102 down to white with a zero alpha byte.
            g.m_280024_(barX, y, barX + totalFillW, y + (int)(barH * 0.4), ((int)(alpha * 102) << 24) | 0xFFFFFF, 0xFFFFFF);
        }
        String text;
        // From level 6 with a positive maximum the text is numeric, truncating each value: cur
        // 15.7, max 20, maxReal 25 and excess 3 give "15 / 20 (MAX 25) + 3". Otherwise it is a
        // truncated percentage, 0.456 giving "45%".
        if (result.appraisalLv >= 6 && max > 0) {
            text = NUMBER_FORMAT.format((int) cur) + " / " + NUMBER_FORMAT.format((int) max);
            if (maxReal > max) {
                text += " (MAX " + NUMBER_FORMAT.format((int) maxReal) + ")";
            }
            if (excess > 0) {
                text += " + " + NUMBER_FORMAT.format((int) excess);
            }
        } else {
            text = (int) (percent * 100) + "%";
        }
        int textW = mc.f_91062_.m_92895_(text);
        g.m_280168_().m_85836_();
        float textScale = (result.appraisalLv >= 6) ? 0.65f : 0.75f;

        if (label.equals("Red")) {
            textScale -= 0.1f;
        }
        g.m_280168_().m_85841_(textScale, textScale, 1.0f);

        // The text is drawn after scaling, so its screen position is divided by the scale.
        // Example: barX 34, barW 90, textW 60, scale 0.65 give (124 - 39 - 2) / 0.65 ≈ 127.7, so
        // it is drawn at 127.
        int textX = (int) ((barX + barW - (textW * textScale) - 2) / textScale);
        // The vertical position centres the scaled f_92710_ height in the bar, adds 1 px, then
        // divides by the scale for the same reason.
        int textY = (int) ((y + (barH - (mc.f_91062_.f_92710_ * textScale)) / 2 + 1) / textScale);
        g.m_280056_(mc.f_91062_, text, textX, textY, (alpha255 << 24) | 0xFFFFFF, true);
        g.m_280168_().m_85849_();
    }
    /**
     * Draws two L-shaped brackets, one at the top-left and one at the bottom-right, each 10 px
     * long and 2 px thick, lying just outside the w by h box.
     */
    private void drawCornerAccents(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x - 2, y - 2, x + 8, y, color);
        g.m_280509_(x - 2, y, x, y + 8, color);
        g.m_280509_(x + w - 8, y + h, x + w + 2, y + h + 2, color);
        g.m_280509_(x + w, y + h - 8, x + w + 2, y + h, color);
    }
    /**
     * Splits on underscores and capitalizes each non-empty part: "forest_elf" gives "Forest Elf",
     * and doubled underscores add no extra space. Null or empty input returns an empty string,
     * which leaves the species line blank.
     */
    private String formatRaceName(String raceId) {
        if (raceId == null || raceId.isEmpty()) {
            return "";
        }
        String[] words = raceId.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (word.length() > 0) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * A loaded living target is drawn directly. Otherwise a cached instance of the registered type
     * is used, created by m_20615_ on first use. The render scale follows m_20206_: above 2.0 it
     * is 5, below 0.5 it is 15, and 10 otherwise.
     */
    private void renderEntity(GuiGraphics g, AppraisalResult result, int x, int y, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        Entity target = mc.f_91073_.m_6815_(result.entityId);
        LivingEntity entityToRender = null;
        if (target instanceof LivingEntity living) {
            entityToRender = living;
        } else {
            String id = result.targetId;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocationCache.getOrCreate(id));
            if (type != null) {
                // The cache is trimmed before the lookup, so one insertion can leave it at 33
                // entries until the next call trims it again.
                cleanupDummyEntities();
                // computeIfAbsent records nothing when the factory returns null, so a non-living
                // type is never stored and is built again on each call.
                entityToRender = DUMMY_ENTITIES.computeIfAbsent(id, k -> {
                    Entity e = type.m_20615_(mc.f_91073_);
                    return (e instanceof LivingEntity) ? (LivingEntity) e : null;
                });
            }
        }
        if (entityToRender != null) {
            float scale = 10.0F;
            if (entityToRender.m_20206_() > 2.0) scale = 5.0F;
            else if (entityToRender.m_20206_() < 0.5) scale = 15.0F;
            InventoryScreen.m_274545_(g, x, y, (int) scale, 40.0F, 0.0F, entityToRender);
        }
    }
    /**
     * Draws four 1 px edges along the inside of the w by h rectangle, so the border takes no room
     * outside it.
     */
    private void drawRectBorder(GuiGraphics g, int x, int y, int w, int h, int color, float alpha) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
    /**
     * Example: 1234567 gives "1.2M", 15400 gives "15.4K" and 999 stays "999". A value of 999999
     * rounds to "1000.0K", and negative values are never shortened.
     */
    private String formatSkillPoints(int sp) {
        if (sp >= 1000000) {
            return String.format("%.1fM", sp / 1000000.0);
        } else if (sp >= 1000) {
            return String.format("%.1fK", sp / 1000.0);
        }
        return String.valueOf(sp);
    }
    /**
     * The MAX part appears only when maxValue is above value, and the bonus only when it is
     * positive; 50, 50, 0 gives just "50".
     */
    private String formatAbilityWithMax(int value, int maxValue, int bonus) {
        StringBuilder sb = new StringBuilder();
        sb.append(NUMBER_FORMAT.format(value));

        if (maxValue > value) {
            sb.append(" (MAX ").append(NUMBER_FORMAT.format(maxValue)).append(")");
        }

        if (bonus > 0) {
            sb.append(" + ").append(NUMBER_FORMAT.format(bonus));
        }

        return sb.toString();
    }
    /**
     * Same rule as formatAbilityWithMax without a bonus: 80 and 100 give "80 (MAX 100)", while 100
     * and 80 give "100".
     */
    private String formatStatWithMax(int value, int maxValue) {
        if (maxValue > value) {
            return NUMBER_FORMAT.format(value) + " (MAX " + NUMBER_FORMAT.format(maxValue) + ")";
        }
        return NUMBER_FORMAT.format(value);
    }
}
