/*
 * Shows a picker for the player's starting race, cycling through the shared starter list with two
 * invisible arrow buttons and confirming with an invisible Begin Life button. The setup override
 * m_7856_ places the buttons relative to a centred panel and, when a world and local player exist,
 * prepares a spider animatable. The draw override m_88315_ then rebuilds everything each frame
 * from currentIndex alone. The left preview uses either the GeckoLib model or the vanilla player
 * renderer, depending on the evolution found for the race id. Confirming sends the chosen id to
 * the server and then calls m_7379_.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.StarterRaceInfo;
import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SelectRacePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public class RaceSelectionScreen extends Screen {

    // Uses shared static list from StarterRaceInfo
    private static final List<StarterRaceInfo> RACES = StarterRaceInfo.STARTER_RACES;
    /**
     * Drawn at its full 420x280 size, starting 35 px above the panel top.
     */
    private static final ResourceLocation BG =
            new ResourceLocation("aldeto", "textures/gui/race_select_bg.png");

    /**
     * The only selection state; both arrow handlers keep it inside [0, RACES.size()), and the draw
     * method and Begin Life read it when they run.
     */
    private int currentIndex = 0;
    /**
     * Stays null unless the setup method found both a world and a player; the draw method checks
     * for null and then skips the model branch.
     */
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Holds the local player itself, not a copy; it owns the animatable and is the entity drawn by
     * the vanilla preview branch.
     */
    private Player dummyPlayer;
    /**
     * One static instance, shared by every GeckoLib-rendered race and by every instance of this
     * screen.
     */
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();

    // Panel area; the background image itself is 420x280
    private static final int PANEL_W = 420;
    /**
     * Used for centring and for the bottom-anchored positions; the 280 px image runs 35 px above
     * and 35 px below it (35 + 210 + 35 = 280).
     */
    private static final int PANEL_H = 210;

    // Invisible button class for clickable areas without visual frame
    private static class InvisibleButton extends Button {
        /**
         * InvisibleButton keeps Button's click handling but overrides m_87963_ to draw nothing, so
         * only the hit area remains and its look must come from other drawing.
         */
        public InvisibleButton(Builder builder) {
            super(builder);
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // draws nothing
        }
    }

    // Navigation buttons
    private Button leftArrowButton;
    private Button rightArrowButton;
    private Button beginLifeButton;

    public RaceSelectionScreen() {
        super(Component.m_237113_("Choose Your Origin"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Centres the panel; for example, a width of 854 gives x = (854 - 420) / 2 = 217.
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;

        // Position left arrow button - TWEAK THESE VALUES
        int leftArrowX = x + 40 + 50;   // x offset + margin + adjustment
        // Both arrows sit 12 px above the panel top, inside the strip of background drawn above
        // it; left is at x + 90 and right at x + 308.
        int leftArrowY = y - 12;        // y offset + adjustment

        // Position right arrow button - TWEAK THESE VALUES
        int rightArrowX = x + 258 + 50; // x offset + margin + adjustment
        int rightArrowY = y - 12;        // same height as left arrow

        // Position Begin Life button - TWEAK THESE VALUES
        int beginLifeX = x + 148;        // x offset + margin
        // With height 20, the button spans y + 201 to y + 221, so it reaches 11 px past the panel
        // bottom into the lower background strip; horizontally it covers x + 148 to x + 268.
        int beginLifeY = y + PANEL_H - 9; // bottom + adjustment

        // Left arrow button
        leftArrowButton = new InvisibleButton(Button.m_253074_(
                Component.m_237113_("<"), b -> {
            // Adding the size before the modulo keeps the result non-negative; with six races at
            // index 0, (0 - 1 + 6) % 6 = 5. RACES must be non-empty, because a size of zero makes
            // the modulo throw ArithmeticException.
            currentIndex = (currentIndex - 1 + RACES.size()) % RACES.size();
        }).m_252987_(leftArrowX, leftArrowY, 20, 20));
        this.m_142416_(leftArrowButton);

        // Right arrow button
        rightArrowButton = new InvisibleButton(Button.m_253074_(
                Component.m_237113_(">"), b -> {
            // Wraps from the last index back to 0.
            currentIndex = (currentIndex + 1) % RACES.size();
        }).m_252987_(rightArrowX, rightArrowY, 20, 20));
        this.m_142416_(rightArrowButton);

        // Begin Life button
        beginLifeButton = new InvisibleButton(Button.m_253074_(
                Component.m_237113_("Begin Life"), b -> {
            // currentIndex is read when the click happens, not when the button is built.
            selectRace(RACES.get(currentIndex));
        }).m_252987_(beginLifeX, beginLifeY, 120, 20));
        this.m_142416_(beginLifeButton);

        // Initialize dummy player for preview
        if (Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91074_ != null) {
            // The preview entity is the live local player, so the vanilla branch shows the
            // player's own current appearance.
            dummyPlayer = Minecraft.m_91087_().f_91074_;
            // Set up spider animatable with first race's evolution
            spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
            // Only seeds the animatable; the draw method resets its evolution every frame to the
            // shown race. If the first id maps to no evolution, the animatable keeps whatever
            // state its constructor gave it.
            Evolution firstEvolution = Evolution.fromId(RACES.get(0).raceId);
            if (firstEvolution != null) {
                spiderAnimatable.setEvolution(firstEvolution);
            }
        }
    }

    /**
     * The server only ever receives a concrete race: a "random" entry is swapped for a uniformly
     * chosen entry that is not "random". At least one such entry must exist, otherwise the bound
     * passed to m_188503_ is zero.
     */
    private void selectRace(StarterRaceInfo race) {
        if ("random".equals(race.raceId)) {
            List<StarterRaceInfo> nonRandom = RACES.stream()
                    .filter(r -> !"random".equals(r.raceId))
                    .toList();
            race = nonRandom.get(RandomSource.m_216327_().m_188503_(nonRandom.size()));
        }
        NetworkManager.INSTANCE.sendToServer(new SelectRacePacket(race.raceId));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Called first so the panel and texts drawn below cover it.
        this.m_280273_(g);

        // Calculate panel position first
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;

        StarterRaceInfo race = RACES.get(currentIndex);

        // Draw background
        RenderSystem.enableBlend();
        RenderSystem.setShaderTexture(0, BG);
        // Source region and texture size are both 420x280, so the image is drawn 1:1 with no
        // scaling.
        g.m_280163_(BG, x, y - 35, 0, 0, PANEL_W, 280, PANEL_W, 280);


        // ======================
        // LEFT PANEL: ENTITY
        // ======================
        int leftPanelCenterX = x + 105 + 10;
        // The preview anchor is x + 115, y + 175, which is 35 px above the panel bottom; the look
        // offsets below are measured from this point.
        int entityRenderY = y + PANEL_H - 35;

        // fromId returns null for ids with no evolution, which sends the race to the vanilla
        // branch. The GeckoLib branch takes exactly SMALL_LESSER_TARATECT among spiders, plus any
        // goblin, earth dragon or fire dragon evolution. Any other non-null evolution that is not
        // human or vampire fits neither branch and gets no preview.
        Evolution currentEvolution = Evolution.fromId(race.raceId);

        // Render the GeckoLib model for the starting spider, goblin and dragon evolutions
        if (spiderAnimatable != null && currentEvolution != null &&
                (currentEvolution == SpiderEvolution.SMALL_LESSER_TARATECT ||
                        currentEvolution instanceof GoblinEvolution ||
                        currentEvolution instanceof EarthDragonEvolution ||
                        currentEvolution instanceof FireDragonEvolution)) {

            // Set every frame because the arrows change currentIndex without re-running setup.
            spiderAnimatable.setEvolution(currentEvolution);

            PoseStack poseStack = g.m_280168_();
            // Pairs with m_85849_ further down; because the catch does not rethrow, the pop always
            // runs and the transform does not leak into the text drawing.
            poseStack.m_85836_();

            // Position and scale the spider model
            poseStack.m_252880_(leftPanelCenterX, entityRenderY, 100);

            // Calculate look direction based on mouse position
            float horizontalOffset = (mouseX - leftPanelCenterX) / 100.0f;
            // Offsets are pixels divided by 100; a mouse 100 px right of the anchor gives 1.0,
            // which adds 0.3 rad of yaw. The vertical offset is measured from 50 px above the
            // anchor.
            float verticalOffset = (mouseY - (entityRenderY - 50)) / 100.0f;

            // Apply rotation (simple look-at effect)
            float maxYaw = 0.3f;
            float maxPitch = 0.2f;

            // Rotate to face the camera with slight tilt
            poseStack.m_252781_(Axis.f_252436_.m_252961_((float) Math.PI + horizontalOffset * maxYaw));
            // The Y rotation starts from PI, a half turn, and adds the mouse yaw; the X rotation
            // adds at most about 0.2 rad per 100 px of vertical offset.
            poseStack.m_252781_(Axis.f_252529_.m_252961_(verticalOffset * maxPitch));

            // Scale the model - different scales for each creature type
            float scale;
            if (currentEvolution instanceof GoblinEvolution) {
                // Only the instanceof checks choose the size; every other case reaching this
                // branch, which is only SMALL_LESSER_TARATECT, gets 20.
                scale = 25.0f;  // Human-sized for goblins
            } else if (currentEvolution instanceof EarthDragonEvolution) {
                scale = 45.0f;  // Large for earth dragons
            } else if (currentEvolution instanceof FireDragonEvolution) {
                scale = 30.0f;  // Medium large
            } else {
                scale = 20.0f;  // Spider scale
            }
            // The negative Y scale flips the model, because GUI y grows downward while model y
            // grows upward.
            poseStack.m_85841_(scale, -scale, scale);

            // Render the entity using proper GeckoLib rendering
            MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
            // Packs the maximum light values 15 and 15, so the preview is lit the same whatever
            // the world lighting is.
            int packedLight = LightTexture.m_109885_(15, 15);

            // Any Throwable from rendering is logged and swallowed, so the right-hand panel and
            // the buttons still draw.
            try {
                // Use proper GeckoLib rendering
                SpiderGeoHelper.render(
                        spiderAnimatable,
                        SPIDER_MODEL,
                        poseStack,
                        buffer,
                        0,      // rootYaw
                        0,      // rootPitch
                        horizontalOffset * maxYaw,  // headYaw - follow mouse
                        partialTick,
                        packedLight,
                        1.0f,   // scaleValue
                        true,   // isInventoryUI
                        horizontalOffset * maxYaw,  // headX
                        verticalOffset * maxPitch * 100  // headY
                );
                // Flushes the buffer source; this runs only when the render call returned
                // normally.
                buffer.m_109911_();
            } catch (Throwable t) {
                AldeToMod.LOGGER.error("[RaceSelectionScreen] Render failed", t);
            }

            poseStack.m_85849_();
        }
        // Use vanilla player rendering for human and vampire evolutions
        else if (dummyPlayer != null && (
                currentEvolution instanceof HumanEvolution ||
                        currentEvolution instanceof VampireEvolution ||
                        currentEvolution == null)) {  // No matching evolution
            // Draws the player at size 45; the two look arguments are the distances from the mouse
            // to the anchor and to a point 50 px above it, so the player turns toward the cursor.
            InventoryScreen.m_274545_(
                    g,
                    leftPanelCenterX,
                    entityRenderY,
                    45,
                    leftPanelCenterX - mouseX,
                    entityRenderY - 50 - mouseY,
                    dummyPlayer
            );
        }

        // ======================
        // RIGHT PANEL: INFO
        // ======================
        int rightCenterX = x + 118 * 2;

        // Race name
        g.m_280137_(f_96547_, race.displayName, rightCenterX + 30, y + 24, 0xFFFFFFFF);

        // Rank
        g.m_280056_(f_96547_, "RANK", rightCenterX - 46, y + 40, 0x99A0A0A0, false);
        // The rank label sits 64 px right of its heading on the same row; rightCenterX is x + 236.
        g.m_280056_(f_96547_, race.rankLabel, rightCenterX + 18, y + 40, 0xFFF070FF, true);

        // Difficulty
        g.m_280056_(f_96547_, "DIFFICULTY:", rightCenterX - 46, y + 70, 0x99A0A0A0, false);
        // The difficulty label is upper-cased, and its colour comes from each race's own
        // difficultyColor.
        g.m_280056_(f_96547_, race.difficultyLabel.toUpperCase(),
                rightCenterX + 18, y + 70, race.difficultyColor, true);

        // Skills
        int skillStartY = y + 90;
        g.m_280137_(f_96547_, "✦ INNATE SKILLS ✦", rightCenterX, skillStartY, 0xFFF3BFFF);

        // At most five skills are listed, however many the race has.
        for (int i = 0; i < Math.min(5, race.skills.size()); i++) {
            // Rows are 13 px apart and start 16 px below the heading; the third skill lands at y +
            // 90 + 16 + 26 = y + 132.
            int skillY = skillStartY + 16 + i * 13;
            g.m_280056_(f_96547_, "🕸 " + race.skills.get(i),
                    rightCenterX - 48, skillY, 0xFFE5D5E8, false);
        }

        // Warning messages (appended after skills)
        if (currentEvolution != null) {
            int warningColor = 0xFFFFaa00;
            // Warnings start in the row just after the last drawn skill; with three skills that is
            // skillStartY + 16 + 39.
            int warningY = skillStartY + 16 + Math.min(5, race.skills.size()) * 13;

            if (!currentEvolution.canWearArmor()) {
                g.m_280056_(f_96547_, "⚠ Cannot wear armor",
                        rightCenterX - 48, warningY, warningColor, false);
                // Advanced only after the armour line, so the item warning takes the first slot
                // when armour is allowed.
                warningY += 13;
            }
            if (!currentEvolution.canHoldItem()) {
                g.m_280056_(f_96547_, "⚠ Small chance to drop tool/weapon",
                        rightCenterX - 48, warningY, warningColor, false);
            }
        }

        // The buttons are drawn after the panel; because they draw nothing, this adds no visible
        // output.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // Escape does not close the screen while picking a race
    @Override
    public boolean m_6913_() { return false; }
}
