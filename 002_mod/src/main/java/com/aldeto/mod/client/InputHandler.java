/*
 * Turns client key presses, key releases and mouse scrolling into packets sent through
 * NetworkManager.INSTANCE, covering skill use and cancelling, mode and sub-mode changes, skill-set
 * switching, hotbar row swapping, teammate requests and map actions. Configurable bindings come
 * from ModSettings.COMBOS and are matched by isComboTriggered, with scroll directions mapped to
 * negative pseudo key codes so the same combos can bind them. A tick handler watches a few states
 * between ticks and acts only when they change. The static fields are shared by all handlers, and
 * hotbarSwapRow in particular is advanced by both the key and the scroll path.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.gui.AudioRadarOverlay;
import com.aldeto.mod.client.gui.EvolutionScreen;
import com.aldeto.mod.client.gui.SkillListScreen;
import com.aldeto.mod.client.gui.tactile.TactileClientState;
import com.aldeto.mod.client.map.FullMapScreen;
import com.aldeto.mod.client.map.MinimapManager;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.network.CancelSkillCastPacket;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.ChangeSkillSetPacket;
import com.aldeto.mod.network.ChangeSkillSubModePacket;
import com.aldeto.mod.network.MagicStorageStatePacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SetSpatialMagicMode1RangePacket;
import com.aldeto.mod.network.StopTeammatePacket;
import com.aldeto.mod.network.TeammateRequestPacket;
import com.aldeto.mod.network.UseSkillPacket;
import com.aldeto.mod.network.tactile.SwapHotbarPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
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

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class InputHandler {
    /**
     * Row index last sent in a SwapHotbarPacket, kept in 0..2 by every update, starting from row
     * 0.
     */
    private static int hotbarSwapRow = 0;
    /**
     * Value last sent in a MagicStorageStatePacket, so onClientTick sends a packet only when the
     * combined state flips.
     */
    private static boolean lastMagicStorageState = false;
    /**
     * Whether f_91080_ was non-null on the previous tick, used to catch the tick on which it first
     * becomes set.
     */
    private static boolean lastHadScreen = false;
    /**
     * Whether f_91074_ was non-null on the previous tick; a true-to-false change triggers clearing
     * of the audio handlers.
     */
    private static boolean lastPlayerNonNull = false;
    
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        int pressedKey = event.getKey();
        // Action 1 is a GLFW press; this branch runs before the f_91074_ and f_91080_ checks, so
        // the center key works while the full map screen is open.
        if (event.getAction() == 1 && pressedKey == ModKeyBindings.CENTER_MAP_ON_PLAYER.getKey().m_84873_()) {
            if (mc.f_91080_ instanceof FullMapScreen) {
                FullMapScreen fs = (FullMapScreen)mc.f_91080_;
                fs.centerOnPlayer();
            }
            
        } else if (mc.f_91074_ != null && mc.f_91080_ == null) {
            if (event.getAction() == 1) {
                // Mode and sub-mode combos (COMBOS 5..9 and 10..14) are tried before the skill-use
                // combos (0..4), and the first match returns, so a binding shared with a use combo
                // changes the mode instead of casting.
                for(int i = 0; i < 5; ++i) {
                    if (isComboTriggered(ModSettings.COMBOS[5 + i], pressedKey)) {
                        NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(i, true));
                        return;
                    }
                    
                    if (isComboTriggered(ModSettings.COMBOS[10 + i], pressedKey)) {
                        NetworkManager.INSTANCE.sendToServer(new ChangeSkillSubModePacket(i));
                        return;
                    }
                }
                
                for(int i = 0; i < 5; ++i) {
                    if (isComboTriggered(ModSettings.COMBOS[i], pressedKey)) {
                        int slotIndex = i;
                        // Falls back to sub-mode 0 when SkillCapability has no data for f_91074_.
                        int subModeIndex = (Integer)SkillCapability.get(mc.f_91074_).map((data) -> {
                            return data.getCurrentSkillSet().getSlot(slotIndex).getSubModeIndex();
                        }).orElse(0);
                        NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(slotIndex, subModeIndex));
                        consumeHotbarKeys(mc);
                        return;
                    }
                }
                
                if (pressedKey == ModKeyBindings.OPEN_SKILL_MENU.getKey().m_84873_()) {
                    mc.m_91152_(new SkillListScreen());
                }
                
                if (pressedKey == ModKeyBindings.OPEN_EVOLUTION_MENU.getKey().m_84873_()) {
                    SpiderCapability.getSpiderData(mc.f_91074_).ifPresent((data) -> {
                        mc.m_91152_(new EvolutionScreen(data));
                    });
                }
                
                if (pressedKey == ModKeyBindings.OPEN_FULL_MAP.getKey().m_84873_()) {
                    MinimapManager.getInstance().openFullMap();
                }
                
                if (pressedKey == ModKeyBindings.CENTER_MAP_ON_PLAYER.getKey().m_84873_() && mc.f_91080_ instanceof FullMapScreen) {
                    FullMapScreen fs = (FullMapScreen)mc.f_91080_;
                    fs.centerOnPlayer();
                }
            } else if (event.getAction() == 0) {
                for(int i = 0; i < 5; ++i) {
                    if (isComboTriggered(ModSettings.COMBOS[i], pressedKey)) {
                        NetworkManager.INSTANCE.sendToServer(new CancelSkillCastPacket(i));
                        return;
                    }
                }
            }
            
            boolean xDown = ModKeyBindings.SKILLSET_MODIFIER_X.m_90857_();
            if (xDown && event.getAction() == 1) {
                // This check runs after the press branch above, so a digit that also matched a
                // combo has already returned and never switches the set.
                int digit = getDigitFromKey(pressedKey);
                if (digit != -1) {
                    // Digit 1 maps to set 0 and digit 0 to set 9, following the keyboard layout;
                    // for example key 51 gives digit 3 and sends index 2.
                    int index = digit == 0 ? 9 : digit - 1;
                    NetworkManager.INSTANCE.sendToServer(new ChangeSkillSetPacket(index));
                    consumeHotbarKeys(mc);
                }
            }
            
            if (TactileClientState.hasHotbarSwap() && event.getAction() == 1 && ModKeyBindings.SWAP_HOTBAR.getKey().m_84873_() == pressedKey) {
                // Each press advances the row cyclically, e.g. 2 becomes 0.
                hotbarSwapRow = (hotbarSwapRow + 1) % 3;
                NetworkManager.INSTANCE.sendToServer(new SwapHotbarPacket(hotbarSwapRow));
                return;
            }
            
            if (event.getAction() == 1) {
                if (pressedKey == ModKeyBindings.CONSIDER_TEAMMATE.getKey().m_84873_() && mc.f_91074_ != null) {
                    // Both teammate keys look 8 blocks along the crosshair and ignore the player
                    // themself, sending the target's m_20148_ value.
                    Entity lookingAt = getEntityAtCrosshair(mc.f_91074_, 8.0D);
                    if (lookingAt instanceof Player target) {
                        if (!target.equals(mc.f_91074_)) {
                            NetworkManager.INSTANCE.sendToServer(new TeammateRequestPacket(target.m_20148_()));
                        }
                    }
                }
                
                if (pressedKey == ModKeyBindings.STOP_CONSIDER_TEAMMATE.getKey().m_84873_() && mc.f_91074_ != null) {
                    Entity lookingAt = getEntityAtCrosshair(mc.f_91074_, 8.0D);
                    if (lookingAt instanceof Player target) {
                        if (!target.equals(mc.f_91074_)) {
                            NetworkManager.INSTANCE.sendToServer(new StopTeammatePacket(target.m_20148_()));
                        }
                    }
                }
            }
        }
    }
    
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            double scroll = event.getScrollDelta();
            if (scroll != 0.0D) {
                if (shouldAdjustSpatialMagicMode1Range(mc.f_91074_)) {
                    // While holding a spatial_magic cast in mode 1, scrolling changes its range by
                    // one block instead of doing anything else.
                    int delta = scroll > 0.0D ? 1 : -1;
                    // Without spider data the current range is taken as 10, the upper bound.
                    int currentRange = (Integer)SpiderCapability.getSpiderData(mc.f_91074_).map(data -> data.getSpatialMagicMode1MaxRangeBlocks()).orElse(10);
                    // Clamped to 0..10; scrolling up at 10 gives 10 again, so no packet is sent,
                    // but the scroll is still cancelled below.
                    int nextRange = Math.max(0, Math.min(10, currentRange + delta));
                    if (nextRange != currentRange) {
                        NetworkManager.INSTANCE.sendToServer(new SetSpatialMagicMode1RangePacket(nextRange));
                    }
                    event.setCanceled(true);
                    return;
                }
                // Up maps to -101 and down to -102, values no GLFW key code uses, so only combos
                // bound to scroll can match.
                int scrollPseudoKey = scroll > 0.0D ? -101 : -102;
                
                for(int i = 0; i < 5; ++i) {
                    if (isComboTriggered(ModSettings.COMBOS[5 + i], scrollPseudoKey)) {
                        NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(i, true));
                        event.setCanceled(true);
                        return;
                    }
                    
                    if (isComboTriggered(ModSettings.COMBOS[10 + i], scrollPseudoKey)) {
                        NetworkManager.INSTANCE.sendToServer(new ChangeSkillSubModePacket(i));
                        event.setCanceled(true);
                        return;
                    }
                }
                
                if (ModKeyBindings.SKILLSET_MODIFIER_X.m_90857_()) {
                    SkillCapability.get(mc.f_91074_).ifPresent((data) -> {
                        // Ten skill sets wrap around: scrolling up from 9 sends 0 and scrolling
                        // down from 0 sends 9.
                        int nextSet = data.getCurrentSkillSetIndex() + (scroll > 0.0D ? 1 : -1);
                        if (nextSet < 0) {
                            nextSet = 9;
                        }
                        
                        if (nextSet > 9) {
                            nextSet = 0;
                        }
                        
                        NetworkManager.INSTANCE.sendToServer(new ChangeSkillSetPacket(nextSet));
                    });
                    event.setCanceled(true);
                }
                
                if (TactileClientState.hasHotbarSwap() && ModKeyBindings.SWAP_HOTBAR.m_90857_()) {
                    int delta = scroll > 0.0D ? 1 : -1;
                    // Adding 3 keeps the sum non-negative before the modulo, so scrolling down
                    // from row 0 gives (0 - 1 + 3) % 3 = 2.
                    hotbarSwapRow = (hotbarSwapRow + delta + 3) % 3;
                    NetworkManager.INSTANCE.sendToServer(new SwapHotbarPacket(hotbarSwapRow));
                    event.setCanceled(true);
                }
            }
        }
    }
    
    /**
     * True only when SkillCastingManager reports a hold-to-cast cast of spatial_magic and some
     * slot of the current skill set holds spatial_magic with mode index 1; a missing capability
     * yields false.
     */
    private static boolean shouldAdjustSpatialMagicMode1Range(Player player) {
        if (SkillCastingManager.isCasting() && SkillCastingManager.isHoldToCast()) {
            if (SkillCastingManager.getSkillName() != null && SkillCastingManager.getSkillName().equalsIgnoreCase("spatial_magic")) {
                return (Boolean)SkillCapability.get(player).map(data -> {
                    SkillSet set = data.getCurrentSkillSet();
                    for(int i = 0; i < 5; ++i) {
                        SkillSlot slot = set.getSlot(i);
                        // Skill ids are compared case-insensitively, and null slots or ids are
                        // skipped.
                        if (slot != null && slot.getSkillId() != null && slot.getSkillId().equalsIgnoreCase("spatial_magic") && slot.getModeIndex() == 1) {
                            return true;
                        }
                    }
                    return false;
                }).orElse(false);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Key 0 marks an unset combo key and is reported as not held without querying the window.
     */
    private static boolean isKeyDown(int key) {
        if (key == 0) {
            return false;
        } else {
            long window = Minecraft.m_91087_().m_91268_().m_85439_();
            return InputConstants.m_84830_(window, key);
        }
    }
    
    /**
     * A combo is a pair where element 0 equal to 0 means unbound; with one key that key is the
     * trigger, and with two the second key triggers while the first must already be held. The
     * array needs at least two elements.
     */
    private static boolean isComboTriggered(int[] combo, int currentInput) {
        if (combo[0] == 0) {
            return false;
        } else if (combo[1] == 0) {
            return combo[0] == currentInput;
        } else {
            return combo[1] == currentInput && isKeyDown(combo[0]);
        }
    }
    
    // Drains pending clicks on the hotbar keys so the key press does not also switch the selected slot
    private static void consumeHotbarKeys(Minecraft mc) {
        // Covers the nine hotbar bindings in f_92056_, repeating m_90859_ on each until it returns
        // false.
        for(int i = 0; i < 9; ++i) {
            //noinspection StatementWithEmptyBody
            while (mc.f_91066_.f_92056_[i].m_90859_()) {
            }
        }
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work is done once per tick, in the END phase.
        if (event.phase == TickEvent.Phase.END) {
            Minecraft mc = Minecraft.m_91087_();
            
            boolean playerNonNull = mc.f_91074_ != null;
            // Clearing only on the transition to a null f_91074_ runs it once per disconnect
            // rather than every tick while no player exists.
            if (lastPlayerNonNull && !playerNonNull) {
                AuditoryExpansionHandler.clear();
                SilenceHandler.clear();
                AudioRadarOverlay.clear();
            }
            lastPlayerNonNull = playerNonNull;
            
            if (mc.f_91074_ != null) {
                boolean isHoldingRightClick = mc.f_91066_.f_92095_.m_90857_();
                boolean isCrouching = mc.f_91074_.m_6047_();
                ItemStack mainHand = mc.f_91074_.m_21205_();
                boolean hasMagicStorage = ItemTooltipEventHandler.getMagicStorageCapacity(mainHand) > 0;
                // All three conditions must hold at once; the state is sent only when it differs
                // from the last sent value, so the server sees edges rather than a stream.
                boolean currentState = isCrouching && isHoldingRightClick && hasMagicStorage;
                if (currentState != lastMagicStorageState) {
                    lastMagicStorageState = currentState;
                    NetworkManager.INSTANCE.sendToServer(new MagicStorageStatePacket(currentState));
                }
            
                boolean hasScreen = mc.f_91080_ != null;
                // On the first tick a screen appears during a cast, all five slots are cancelled
                // on the server and the local cast state is cleared, since opening a screen can
                // swallow the key release that would otherwise end the cast.
                if (hasScreen && !lastHadScreen && SkillCastingManager.isCasting()) {
                    for(int i = 0; i < 5; ++i) {
                        NetworkManager.INSTANCE.sendToServer(new CancelSkillCastPacket(i));
                    }
                    SkillCastingManager.clearCasting();
                }
                lastHadScreen = hasScreen;
            }
        }
    }
    
    /**
     * Accepts the GLFW codes for the top-row digits 0..9 (48..57) and the keypad digits
     * (320..329), returning the digit or -1 for any other key.
     */
    private static int getDigitFromKey(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        } else {
            return key >= 320 && key <= 329 ? key - 320 : -1;
        }
    }
    
    /**
     * Returns the nearest candidate entity whose slightly grown box the eye-to-reach segment
     * crosses, or null when none is hit.
     */
    private static Entity getEntityAtCrosshair(Player player, double reachDistance) {
        Vec3 eyePos = player.m_20299_(1.0F);
        Vec3 lookVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(reachDistance));
        
        // The segment's bounding box is widened by one block on each side so entities near the
        // line are still gathered as candidates.
        AABB searchBox = (new AABB(eyePos, endPos)).m_82377_(1.0, 1.0, 1.0);
        List<Entity> entities = player.m_9236_().m_6249_(player, searchBox, e -> !e.m_5833_() && e.m_6087_());
        Entity closest = null;
        // Squared distances are compared to avoid square roots; starting at reach squared (64 for
        // a reach of 8) limits hits to within reach.
        double closestDist = reachDistance * reachDistance;
        
        for (Entity entity : entities) {
            // Each box is grown by 0.3 to make thin targets easier to pick, and the clip returns
            // the entry point on the segment.
            AABB aabb = entity.m_20191_().m_82400_(0.3);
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
