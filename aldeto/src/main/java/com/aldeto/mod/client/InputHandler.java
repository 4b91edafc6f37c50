/*
 * Routes raw client input into server packets for the skill, map, teammate and hotbar-swap
 * features. Key presses and releases go through onKeyInput, and wheel movement goes through
 * onMouseScroll. Both match configured combos through isComboTriggered against ModSettings.COMBOS,
 * where for slot i index i is skill use, 5 + i is mode change and 10 + i is sub-mode change.
 * onClientTick polls held-button states once per tick and sends a packet only when a derived state
 * flips, keeping the last values in static fields. hotbarSwapRow is shared by the key and scroll
 * paths, so both step the same row counter.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.gui.AudioRadarOverlay;
import com.aldeto.mod.client.gui.EvolutionScreen;
import com.aldeto.mod.client.gui.SkillListScreen;
import com.aldeto.mod.client.gui.tactile.TactileClientState;
import com.aldeto.mod.client.map.FullMapScreen;
import com.aldeto.mod.client.map.MinimapManager;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.DebugCommanderStickItem;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.network.CancelSkillCastPacket;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.ChangeSkillSetPacket;
import com.aldeto.mod.network.ChangeSkillSubModePacket;
import com.aldeto.mod.network.DebugStickModeCyclePacket;
import com.aldeto.mod.network.MagicChargeStatePacket;
import com.aldeto.mod.network.MagicStorageStatePacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SetSpatialMagicMode1RangePacket;
import com.aldeto.mod.network.StopTeammatePacket;
import com.aldeto.mod.network.TeammateRequestPacket;
import com.aldeto.mod.network.TelekinesisScrollPacket;
import com.aldeto.mod.network.UseSkillPacket;
import com.aldeto.mod.network.tactile.SwapHotbarPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class InputHandler {

    /**
     * Row last requested for the hotbar swap, kept within 0..2 by modulo arithmetic in both
     * handlers; it starts at 0 and is never reset here.
     */
    private static int hotbarSwapRow = 0;

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();

        int pressedKey = event.getKey(); // 这里直接获取了发生变动的键

        // The center-on-player key is handled before the screen check because it only acts while
        // the full map screen is open; any press of that key ends the handler here, whether or not
        // the map is shown.
        if (event.getAction() == GLFW.GLFW_PRESS
                && pressedKey == ModKeyBindings.CENTER_MAP_ON_PLAYER.getKey().m_84873_()) {

            if (mc.f_91080_ instanceof FullMapScreen fullMap) {
                fullMap.centerOnPlayer();
            }
            return;
        }
        // 基础有效性检查
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // --- 1. 处理技能/模式触发（按下瞬间 PRESS） ---
        if (event.getAction() == GLFW.GLFW_PRESS) {

            // --- 模式切换 (COMBOS 索引 5-9) 与子模式切换 (COMBOS 索引 10-14) 识别 ---
            for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
                // Mode and sub-mode combos are tested before skill-use combos, so a key bound to
                // both a mode change and a skill use only changes the mode; within one slot, mode
                // wins over sub-mode.
                if (isComboTriggered(ModSettings.COMBOS[5 + i], pressedKey)) {
                    NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(i, true));
                    return;
                }
                if (isComboTriggered(ModSettings.COMBOS[10 + i], pressedKey)) {
                    NetworkManager.INSTANCE.sendToServer(new ChangeSkillSubModePacket(i));
                    return;
                }
            }

            // --- 技能发动识别 (COMBOS 索引 0-4) ---
            for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
                if (isComboTriggered(ModSettings.COMBOS[i], pressedKey)) {
                    // 这里的逻辑需要 pressedKey 与配置吻合
                    int slotIndex = i;
                    // The slot's current sub-mode is read locally and sent with the request; if
                    // the skill capability is absent, the sub-mode defaults to 0.
                    int subModeIndex = SkillCapability.get(mc.f_91074_).map(data -> {
                        SkillSlot slot = data.getCurrentSkillSet().getSlot(slotIndex);
                        return slot.getSubModeIndex();
                    }).orElse(0);

                    // After sending, pending hotbar clicks are drained so that a digit key bound
                    // as a skill combo does not also select a hotbar slot.
                    NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(slotIndex, subModeIndex));

                    // 技能触发后消耗掉快捷栏按键的点击
                    consumeHotbarKeys(mc);
                    return;
                }
            }


            // 以及其他功能快捷键
            if (pressedKey == ModKeyBindings.OPEN_SKILL_MENU.getKey().m_84873_()) {
                // These shortcuts do not return, so several can fire from one key if they share a
                // binding; the evolution screen opens only when spider data exists.
                mc.m_91152_(new SkillListScreen());
            }
            if (pressedKey == ModKeyBindings.OPEN_EVOLUTION_MENU.getKey().m_84873_()) {
                SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(data -> mc.m_91152_(new EvolutionScreen(data)));
            }
            if (pressedKey == ModKeyBindings.OPEN_FULL_MAP.getKey().m_84873_()) {
                MinimapManager.getInstance().openFullMap();
            }
            if (pressedKey == ModKeyBindings.CENTER_MAP_ON_PLAYER.getKey().m_84873_()) {
                if (mc.f_91080_ instanceof FullMapScreen fullMap) {
                    fullMap.centerOnPlayer();
                }
            }

            // 松开时取消集气（遍历 0-4 槽位）
        } else if (event.getAction() == GLFW.GLFW_RELEASE) {
            // On release, a two-key combo matches only if its first key is still held, because
            // isComboTriggered compares combo[1] with the released key; releasing the modifier
            // first therefore sends no cancel.
            for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
                if (isComboTriggered(ModSettings.COMBOS[i], pressedKey)) {
                    NetworkManager.INSTANCE.sendToServer(new CancelSkillCastPacket(i));
                    return; // 找到一个就够了
                }
            }
        }

        // Reached only when no combo above returned, and skipped entirely on the RELEASE path
        // after a cancel was sent.
        boolean wantSwitch = ModKeyBindings.SKILLSET_MODIFIER_X.m_90857_();
        if (wantSwitch && event.getAction() == GLFW.GLFW_PRESS) {
            int rawDigit = getDigitFromKey(pressedKey);
            if (rawDigit != -1) {
                // Digits map to skill-set indices with 1 to 0 and 0 to 9; for example, key 3 gives
                // index 2 and key 0 gives index 9.
                int targetIndex = (rawDigit == 0) ? 9 : rawDigit - 1;
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillSetPacket(targetIndex));
                consumeHotbarKeys(mc);
            }
        }

        if (TactileClientState.hasHotbarSwap() && event.getAction() == GLFW.GLFW_PRESS
                && ModKeyBindings.SWAP_HOTBAR.getKey().m_84873_() == pressedKey) {
            // Each press advances the row 0, 1, 2, then back to 0.
            hotbarSwapRow = (hotbarSwapRow + 1) % 3;
            NetworkManager.INSTANCE.sendToServer(new SwapHotbarPacket(hotbarSwapRow));
            return;
        }

        if (event.getAction() == GLFW.GLFW_PRESS) {
            if (pressedKey == ModKeyBindings.CONSIDER_TEAMMATE.getKey().m_84873_() && mc.f_91074_ != null) {
                // Teammate requests target only another player within 8 blocks along the
                // crosshair; looking at nothing or at a non-player sends nothing.
                Entity entity = getEntityAtCrosshair(mc.f_91074_, 8.0D);
                if (entity instanceof Player target && !target.equals(mc.f_91074_)) {
                    NetworkManager.INSTANCE.sendToServer(new TeammateRequestPacket(target.m_20148_()));
                }
            }
            if (pressedKey == ModKeyBindings.STOP_CONSIDER_TEAMMATE.getKey().m_84873_() && mc.f_91074_ != null) {
                Entity entity = getEntityAtCrosshair(mc.f_91074_, 8.0D);
                if (entity instanceof Player target && !target.equals(mc.f_91074_)) {
                    NetworkManager.INSTANCE.sendToServer(new StopTeammatePacket(target.m_20148_()));
                }
            }
        }
    }

    /**
     * Scroll handling is a priority chain: the debug commander stick, an active hold-to-cast
     * telekinesis or psychokinesis, the spatial magic range, scroll-bound combos, then skill-set
     * and hotbar cycling. Each of the first four returns and cancels the vanilla scroll. The last
     * two do not return, so with both modifiers held one notch changes both the skill set and the
     * hotbar row.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        double mouseY = event.getScrollDelta();
        if (mouseY == 0) return;

        if (mc.f_91074_ != null) {
            ItemStack held = mc.f_91074_.m_21205_();
            if (held.m_41720_() instanceof DebugCommanderStickItem) {
                Integer lastTargetedId = DebugCommanderStickItem.getLastTargetedEntityId(mc.f_91074_);
                // Mode cycling needs a positive remembered entity id; otherwise the scroll falls
                // through to the later handlers. Scrolling up selects the next mode.
                if (lastTargetedId != null && lastTargetedId > 0) {
                    boolean nextMode = mouseY > 0;
                    NetworkManager.INSTANCE.sendToServer(new DebugStickModeCyclePacket(lastTargetedId, nextMode));
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // 屏蔽滚轮冲突：如果正在持续释放念力，滚轮交给念力处理
        boolean tkActive = (SkillCastingManager.isCasting("telekinesis") || SkillCastingManager.isCasting("psychokinesis"))
                && (SkillCastingManager.isHoldToCast("telekinesis") || SkillCastingManager.isHoldToCast("psychokinesis"));

        if (tkActive) {
            float delta = (float) mouseY;
            // The raw scroll delta is forwarded as a float, so the server receives both magnitude
            // and direction rather than a single step.
            NetworkManager.INSTANCE.sendToServer(new TelekinesisScrollPacket(delta));
            event.setCanceled(true);
            return;
        }
        if (shouldAdjustSpatialMagicMode1Range(mc.f_91074_)) {
            int delta = mouseY > 0 ? 1 : -1;
            // The range steps by one per notch and is clamped to 0..10; without spider data the
            // current value falls back to 10. Example: at 10, scrolling up gives 11, which clamps
            // to 10, so no packet is sent but the scroll is still cancelled.
            int current = SpiderCapability.getSpiderData(mc.f_91074_)
                    .map(d -> d.getSpatialMagicMode1MaxRangeBlocks())
                    .orElse(10);
            int next = Math.max(0, Math.min(10, current + delta));
            if (next != current) {
                NetworkManager.INSTANCE.sendToServer(new SetSpatialMagicMode1RangePacket(next));
            }
            event.setCanceled(true);
            return;
        }

        // Scroll notches become pseudo key codes, -101 for up and -102 for down, so wheel
        // directions can be stored in COMBOS and matched like keys; only mode and sub-mode combos
        // are checked here, not skill use.
        int simulatedKey = (mouseY > 0) ? -101 : -102;
        for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
            if (isComboTriggered(ModSettings.COMBOS[5 + i], simulatedKey)) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(i, true));
                event.setCanceled(true);
                return;
            }
            if (isComboTriggered(ModSettings.COMBOS[10 + i], simulatedKey)) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillSubModePacket(i));
                event.setCanceled(true);
                return;
            }
        }

        if (ModKeyBindings.SKILLSET_MODIFIER_X.m_90857_()) {
            SkillCapability.get(mc.f_91074_).ifPresent(data -> {
                // The skill-set index wraps within 0..9: from 9, scrolling up gives 0, and from 0,
                // scrolling down gives 9.
                int nextSet = data.getCurrentSkillSetIndex() + (mouseY > 0 ? 1 : -1);
                if (nextSet < 0) nextSet = 9;
                if (nextSet > 9) nextSet = 0;
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillSetPacket(nextSet));
            });
            event.setCanceled(true);
        }

        if (TactileClientState.hasHotbarSwap() && ModKeyBindings.SWAP_HOTBAR.m_90857_()) {
            int delta = mouseY > 0 ? 1 : -1;
            // Adding 3 before the modulo keeps the result non-negative: row 0 scrolled down gives
            // (0 - 1 + 3) % 3 = 2.
            hotbarSwapRow = (hotbarSwapRow + delta + 3) % 3;
            NetworkManager.INSTANCE.sendToServer(new SwapHotbarPacket(hotbarSwapRow));
            event.setCanceled(true);
        }
    }

    /**
     * True only while spatial_magic is both casting and hold-to-cast, and some slot of the current
     * skill set holds spatial_magic (compared case-insensitively) with mode index 1; null slots or
     * ids are skipped, and a missing capability gives false.
     */
    private static boolean shouldAdjustSpatialMagicMode1Range(Player player) {
        if (!SkillCastingManager.isCasting("spatial_magic") || !SkillCastingManager.isHoldToCast("spatial_magic")) {
            return false;
        }
        return SkillCapability.get(player).map(data -> {
            SkillSet set = data.getCurrentSkillSet();
            for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
                SkillSlot slot = set.getSlot(i);
                if (slot == null || slot.getSkillId() == null) continue;
                if (!slot.getSkillId().equalsIgnoreCase("spatial_magic")) continue;
                if (slot.getModeIndex() == 1) return true;
            }
            return false;
        }).orElse(false);
    }

    /**
     * Key code 0 means unbound and is reported as not held; other codes are polled directly from
     * the GLFW window, so the result reflects the physical key state rather than a queued event.
     */
    private static boolean isKeyDown(int key) {
        if (key == 0) return false;
        long handle = Minecraft.m_91087_().m_91268_().m_85439_();
        return InputConstants.m_84830_(handle, key);
    }

    /**
     * Example: with combo {K, 0}, only key K fires; with {M, K}, pressing K fires only while M is
     * held, and pressing M alone does nothing.
     */
    private static boolean isComboTriggered(int[] combo, int currentInput) {
        // 如果没设置 (combo[0] 是 0)，直接退出，防止 pressedKey 0 误触发
        if (combo[0] == 0) return false;

        // 单键辅助：第二键没设置，且主键就是当前触发键
        if (combo[1] == 0) {
            return combo[0] == currentInput;
        }

        // 组合键：主键必须被按住，且当前按下的是副键
        return combo[1] == currentInput && isKeyDown(combo[0]);
    }

    /**
     * Drains the nine hotbar key mappings by calling the click-consuming check until it reports
     * none left, so a press already used by this handler does not also switch the selected slot.
     */
    private static void consumeHotbarKeys(Minecraft mc) {
        for (int i = 0; i < 9; i++) {
            while (mc.f_91066_.f_92056_[i].m_90859_()) {}
        }
    }

    /**
     * These hold the last states sent to the server; comparing against them each tick means
     * packets go out only on a change, not on every tick.
     */
    private static boolean lastMagicStorageState = false;
    private static boolean lastChargeState = false;
    private static boolean lastHadScreen = false;
    private static boolean lastPlayerNonNull = false;

    /** Client: whether right click is held with both hands empty, as last sent to the server. */
    public static boolean isChargingRightClick() {
        return lastChargeState;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each state is sampled once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean playerNonNull = mc.f_91074_ != null;
        // On the tick the player reference turns null after being present, the auditory, silence,
        // radar and sync helpers are cleared so their client-side data does not outlive the
        // player.
        if (lastPlayerNonNull && !playerNonNull) {
            AuditoryExpansionHandler.clear();
            SilenceHandler.clear();
            AudioRadarOverlay.clear();
            ClientSyncHelper.reset();
        }
        lastPlayerNonNull = playerNonNull;
        if (mc.f_91074_ == null) return;

        boolean isHoldingRightClick = mc.f_91066_.f_92095_.m_90857_();
        boolean isCrouching = mc.f_91074_.m_6047_();
        ItemStack mainHand = mc.f_91074_.m_21205_();
        boolean hasMagicStorage = ItemTooltipEventHandler.getMagicStorageCapacity(mainHand) > 0;

        // Magic storage mode requires all three conditions: crouching, right click held, and a
        // main-hand item whose magic storage capacity is above zero.
        boolean currentState = isCrouching && isHoldingRightClick && hasMagicStorage;
        if (currentState != lastMagicStorageState) {
            lastMagicStorageState = currentState;
            NetworkManager.INSTANCE.sendToServer(new MagicStorageStatePacket(currentState));
        }

        boolean hasEmptyHands = mainHand.m_41619_() && mc.f_91074_.m_21206_().m_41619_();
        // Charging requires right click with both the main and off hand empty; the packet carries
        // the empty-hands flag alongside the state.
        boolean chargeState = isHoldingRightClick && hasEmptyHands;
        if (chargeState != lastChargeState) {
            lastChargeState = chargeState;
            NetworkManager.INSTANCE.sendToServer(new MagicChargeStatePacket(chargeState, hasEmptyHands));
        }

        boolean nowHasScreen = mc.f_91080_ != null;
        // Opening any screen while a cast is active sends a cancel for every slot and clears local
        // casting, because onKeyInput returns early while a screen is open and would never see the
        // key release that normally cancels.
        if (nowHasScreen && !lastHadScreen && SkillCastingManager.hasAnyActiveCasting()) {
            for (int i = 0; i < SkillSet.SLOT_COUNT; i++) {
                NetworkManager.INSTANCE.sendToServer(new CancelSkillCastPacket(i));
            }
            SkillCastingManager.clearCasting("");
        }
        lastHadScreen = nowHasScreen;
    }

    /**
     * Returns the digit 0-9 for top-row or keypad number keys, relying on GLFW giving each group
     * consecutive codes, and -1 for any other key.
     */
    private static int getDigitFromKey(int key) {
        // 主键盘数字 0-9
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) return key - GLFW.GLFW_KEY_0;
        // 小键盘数字 0-9
        if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) return key - GLFW.GLFW_KEY_KP_0;
        return -1;
    }

    /**
     * Picks the nearest entity crossing the segment from the eyes along the look direction for
     * reachDistance blocks. Candidates come from the segment's box grown by 1 block, excluding the
     * player and filtered by the predicate; each candidate's box is grown by 0.3 and clipped
     * against the segment. Distances are squared, so for reach 8 a hit must be closer than 64;
     * null means nothing was hit.
     */
    private static Entity getEntityAtCrosshair(Player player, double reachDistance) {
        Vec3 eyePos = player.m_20299_(1.0F);
        Vec3 lookVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(reachDistance));
        AABB searchBox = new AABB(eyePos, endPos).m_82377_(1.0D, 1.0D, 1.0D);
        Entity closest = null;
        double closestDist = reachDistance * reachDistance;

        for (Entity entity : player.m_9236_().m_6249_(player, searchBox,
                e -> !e.m_5833_() && e.m_6087_())) {
            AABB aabb = entity.m_20191_().m_82400_(0.3D);
            Optional<Vec3> hit = aabb.m_82371_(eyePos, endPos);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }
        return closest;
    }
}
