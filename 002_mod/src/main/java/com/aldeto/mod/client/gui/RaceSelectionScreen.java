/*
 * Shows a two-panel screen where the player steps through the starter races, sees a model and the
 * race's details, and sends the chosen race to the server. Three invisible buttons sit over the
 * background texture: the arrows move currentIndex with wrap-around, and the confirm button passes
 * the race at that index to selectRace. Each frame reads the race at currentIndex, draws a model
 * on the left that tilts toward the mouse, and prints rank, difficulty, skills and restriction
 * warnings on the right. The left model is drawn only if the setup code found both a world and a
 * local player.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.StarterRaceInfo;
import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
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

/**
 * 种族选择界面
 */
public class RaceSelectionScreen extends Screen {
    /**
     * The list order is the browsing order, and index 0 is both the first race shown and the
     * evolution the model starts with.
     */
    private static final List<StarterRaceInfo> RACES = StarterRaceInfo.STARTER_RACES;
    private static final ResourceLocation BG = new ResourceLocation("aldeto", "textures/gui/race_select_bg.png");

    /**
     * Index into RACES, kept between 0 and size minus 1 by the modulo arithmetic in the arrow
     * lambdas.
     */
    private int currentIndex = 0;
    /**
     * Null when the screen is set up without a world or local player, so the render step then
     * skips the model branch.
     */
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Holds the local player itself, set only when a world exists, and is the entity drawn for
     * human races and races without an evolution.
     */
    private Player dummyPlayer;
    /**
     * One model shared by every instance of the screen and passed to each render call.
     */
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();

    // 面板尺寸
    private static final int PANEL_W = 420;
    /**
     * The panel is centered using these sizes, while the 280-tall background is drawn starting 35
     * pixels above the panel top.
     */
    private static final int PANEL_H = 210;

    private Button leftArrowButton;
    private Button rightArrowButton;
    private Button beginLifeButton;

    /**
     * Its draw method is empty, so the button still takes clicks but only the background shows
     * where it sits.
     */
    private static class InvisibleButton extends Button {
        public InvisibleButton(Button.Builder builder) { super(builder); }
        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { /* invisible */ }
    }

    public RaceSelectionScreen() {
        super(Component.m_237113_("Choose Your Origin"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Top-left corner of the centered panel, e.g. an 854x480 screen gives x = (854 - 420) / 2
        // = 217 and y = (480 - 210) / 2 = 135.
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;

        // ---------- 左右箭头按钮 ----------
        // 左箭头：位于左侧框上方
        int leftArrowX = x + 40 + 50;
        int leftArrowY = y - 12;        // 面板上方
        // Adding size before the modulo keeps the index non-negative: with 4 races, stepping left
        // from 0 gives (0 - 1 + 4) % 4 = 3.
        leftArrowButton = new InvisibleButton(
                Button.m_253074_(Component.m_237113_("<"),
                        b -> currentIndex = (currentIndex - 1 + RACES.size()) % RACES.size())
                        .m_252987_(leftArrowX, leftArrowY, 20, 20));
        this.m_142416_(leftArrowButton);

        // 右箭头：右侧面板上方
        int rightArrowX = x + 258 + 50;
        int rightArrowY = y - 12;
        // Wraps from the last race back to the first, e.g. with 4 races index 3 becomes (3 + 1) %
        // 4 = 0.
        rightArrowButton = new InvisibleButton(
                Button.m_253074_(Component.m_237113_(">"),
                        b -> currentIndex = (currentIndex + 1) % RACES.size())
                        .m_252987_(rightArrowX, rightArrowY, 20, 20));
        this.m_142416_(rightArrowButton);

        // 确认按钮：面板底部
        int beginLifeX = x + 148;
        // Set 9 pixels above the panel's bottom edge, so the 20-pixel-tall button reaches 11
        // pixels below the panel.
        int beginLifeY = y + PANEL_H - 9;
        // The lambda reads currentIndex when clicked, so it confirms whichever race is shown at
        // that moment.
        beginLifeButton = new InvisibleButton(
                Button.m_253074_(Component.m_237113_("Begin Life"),
                        b -> selectRace(RACES.get(currentIndex)))
                        .m_252987_(beginLifeX, beginLifeY, 120, 20));
        this.m_142416_(beginLifeButton);

        // ---------- 初始化实体/玩家 ----------
        if (Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91074_ != null) {
            dummyPlayer = Minecraft.m_91087_().f_91074_;
            spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
            // When fromId returns null for the first race's id, setEvolution is skipped and the
            // model keeps whatever state it was built with.
            Evolution firstEvolution = Evolution.fromId(RACES.get(0).raceId);
            if (firstEvolution != null) {
                spiderAnimatable.setEvolution(firstEvolution);
            }
        }
    }

    private void selectRace(StarterRaceInfo race) {
        StarterRaceInfo selected = race;
        // Picking the random entry draws uniformly among the other races, so the packet carries a
        // concrete race id instead of random.
        if ("random".equals(race.raceId)) {
            List<StarterRaceInfo> nonRandom = RACES.stream()
                    .filter(r -> !"random".equals(r.raceId))
                    .toList();
            selected = nonRandom.get(RandomSource.m_216327_().m_188503_(nonRandom.size()));
        }
        NetworkManager.INSTANCE.sendToServer(new SelectRacePacket(selected.raceId));
        // Closes the screen right after the packet is sent, without waiting for any reply.
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        StarterRaceInfo race = RACES.get(currentIndex);

        // ---------- 渲染背景 (420x280) ----------
        RenderSystem.enableBlend();
        RenderSystem.setShaderTexture(0, BG);
        // Draws the full 420x280 texture from y - 35 to y + 245, framing the 210-tall panel with
        // extra room above and below.
        guiGraphics.m_280163_(BG, x, y - 35, 0, 0, PANEL_W, 280, PANEL_W, 280);


        // ---------- 计算左面板中心（左边唯一面板）----------
        int leftPanelCenterX = x + 105 + 10;   // 0-210 的中点 + 10
        // The model's base sits 175 pixels below the panel top, 35 above its bottom edge.
        int entityRenderY = y + 210 - 35;

        // ---------- 左面板：模型/立绘（共用左侧框，跟随鼠标旋转）----------
        Evolution currentEvolution = Evolution.fromId(race.raceId);
        // Only the smallest spider stage, goblin and earth dragon evolutions use the spider model,
        // while human evolutions and ids without an evolution use the player preview, and any
        // other evolution gets no model.
        if (spiderAnimatable != null && currentEvolution != null
                && (currentEvolution == SpiderEvolution.SMALL_LESSER_TARATECT ||
                    currentEvolution instanceof GoblinEvolution ||
                    currentEvolution instanceof EarthDragonEvolution)) {
            // Set every frame so the shared animatable matches the race currently shown.
            spiderAnimatable.setEvolution(currentEvolution);
            PoseStack poseStack = guiGraphics.m_280168_();
            poseStack.m_85836_();

            // Moves the origin to the model position and pushes it to z 100 so it sits in front of
            // the background.
            poseStack.m_252880_(leftPanelCenterX, entityRenderY, 100.0f);
            // Mouse distance from the model scaled so 100 pixels gives 1.0, measured vertically
            // from a point 50 pixels above the base; e.g. 100 pixels to the right yields a yaw of
            // PI + 0.3 radians.
            float horizontalOffset = (mouseX - leftPanelCenterX) / 100.0f;
            float verticalOffset = (mouseY - (entityRenderY - 50)) / 100.0f;
            float maxYaw = 0.3f;
            float maxPitch = 0.2f;
            // A half turn about the Y axis plus the mouse yaw, then a pitch about the X axis from
            // the vertical offset.
            poseStack.m_252781_(Axis.f_252436_.m_252961_((float)Math.PI + horizontalOffset * maxYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(verticalOffset * maxPitch));
            float scale;
            if (currentEvolution instanceof GoblinEvolution) {
                scale = 25.0f;
            } else if (currentEvolution instanceof EarthDragonEvolution) {
                scale = 45.0f;
            } else {
                scale = 20.0f;
            }
            // The negative Y scale flips the model upright, because screen Y grows downward.
            poseStack.m_85841_(scale, -scale, scale);
            MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();

            // Full block and sky light, so the model's brightness does not depend on where the
            // player stands.
            int packedLight = LightTexture.m_109885_(15, 15);
            try {
                SpiderGeoHelper.render(spiderAnimatable, SPIDER_MODEL, poseStack, bufferSource,
                        0, 0, horizontalOffset * maxYaw, partialTick, packedLight, 1.0f, true,
                        horizontalOffset * maxYaw, verticalOffset * maxPitch * 100);
                // Flushes the buffered geometry now, so the model is drawn before the text and
                // buttons that follow.
                bufferSource.m_109911_();
            } catch (Throwable t) {
                // A failing render is only logged, and because the pop below sits outside the try,
                // the pose stack stays balanced either way.
                AldeToMod.LOGGER.error("[RaceSelectionScreen] Render failed", t);
            }
            poseStack.m_85849_();
        } else if (dummyPlayer != null && (currentEvolution instanceof HumanEvolution || currentEvolution == null)) {
            // Draws the player at size 45, turned by the mouse offset from the same point 50
            // pixels above the base as the model branch.
            InventoryScreen.m_274545_(guiGraphics, leftPanelCenterX, entityRenderY,
                    45, leftPanelCenterX - mouseX, (entityRenderY - 50) - mouseY, dummyPlayer);
        }

        // ---------- 右面板：信息 ----------
        int rightCenterX = x + 210 + 26;   // 右侧中心 236
        // 右移 30 像素
        guiGraphics.m_280137_(f_96547_, race.displayName, rightCenterX + 30, y + 24, 0xFFFFFFFF);


        // RANK
        guiGraphics.m_280056_(f_96547_, "RANK", rightCenterX - 46, y + 40, 0x99A0A0A0, false);
        guiGraphics.m_280056_(f_96547_, race.rankLabel, rightCenterX + 18, y + 40, 0xFFF070FF, true);

        // DIFFICULTY
        guiGraphics.m_280056_(f_96547_, "DIFFICULTY:", rightCenterX - 46, y + 70, 0x99A0A0A0, false);
        guiGraphics.m_280056_(f_96547_, race.difficultyLabel.toUpperCase(), rightCenterX + 18, y + 70, race.difficultyColor, true);

        // INNATE SKILLS 标题
        int skillHeaderY = y + 90;
        guiGraphics.m_280137_(f_96547_, "✦ INNATE SKILLS ✦", rightCenterX, skillHeaderY, 0xFFF3BFFF);

        // 技能列表（最多5条）
        for (int i = 0; i < Math.min(5, race.skills.size()); i++) {
            // Rows sit 13 pixels apart starting 16 below the header, and only the first five
            // skills are listed.
            int entryY = skillHeaderY + 16 + i * 13;
            guiGraphics.m_280056_(f_96547_, "🕸 " + race.skills.get(i), rightCenterX - 48, entryY, 0xFFE5D5E8, false);
        }

        // 限制项警告
        if (currentEvolution != null) {
            int warningColor = 0xFFFFAA00;
            // Warnings start in the row after the last listed skill, e.g. with 3 skills at header
            // + 16 + 3 * 13 = header + 55.
            int warningY = skillHeaderY + 16 + Math.min(5, race.skills.size()) * 13;
            if (!currentEvolution.canWearArmor()) {
                guiGraphics.m_280056_(f_96547_, "⚠ Cannot wear armor", rightCenterX - 48, warningY, warningColor, false);
                // The second warning moves down a row only when the armor warning was drawn.
                warningY += 13;
            }
            if (!currentEvolution.canHoldItem()) {
                guiGraphics.m_280056_(f_96547_, "⚠ Small chance to drop tool/weapon", rightCenterX - 48, warningY, warningColor, false);
            }
        }

        // 调用父类渲染按钮（但它们隐形）
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() { return false; }
}
