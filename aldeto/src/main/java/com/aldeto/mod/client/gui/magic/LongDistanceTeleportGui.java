/*
 * A client screen for choosing a teleport target, either by typing three integer coordinates or by
 * clicking a saved waypoint from the current dimension. Every edit recomputes the straight-line
 * distance from the player's position, captured when the screen was built, and checks
 * VisitedLocationManager on the target X and Z to set the status line. Confirming repeats that
 * check and sends a LongDistanceTeleportPacket carrying the target and the largeScale flag. The
 * screen stays open until the static onTeleportResult callback, reached through the shared
 * instance field, either closes it or shows the failure message. Drawing and hit tests both derive
 * positions from the same constants and a centred panel origin, so they stay aligned.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.map.VisitedLocationManager;
import com.aldeto.mod.client.map.WaypointManager;
import com.aldeto.mod.network.LongDistanceTeleportPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LongDistanceTeleportGui extends Screen {

    /**
     * Holds the most recently constructed screen so the static result callback can reach it; it is
     * set in the constructor and cleared when the screen closes.
     */
    private static LongDistanceTeleportGui instance;

    private static final int POPUP_W = 300;
    private static final int POPUP_H = 260;

    private static final int ROW_TITLE_Y = 8;
    private static final int ROW_CURRENT_Y = 24;
    private static final int ROW_INPUTS_BOX_Y = 42;
    private static final int ROW_INPUTS_BOX_H = 40;
    private static final int ROW_DISTANCE_Y = 88;
    private static final int ROW_STATUS_Y = 100;

    private static final int WAYPOINT_AREA_Y = 118;
    private static final int WAYPOINT_AREA_H = 96;
    private static final int WAYPOINT_ENTRY_H = 11;
    private static final int MAX_VISIBLE_WAYPOINTS = 7;

    private static final int BTN_W = 90;
    private static final int BTN_H = 18;
    private static final int BTN_GAP = 12;

    private static final int FIELD_W = 64;
    private static final int FIELD_H = 14;

    private EditBox targetXField;
    private EditBox targetYField;
    private EditBox targetZField;

    private int currentX, currentY, currentZ;
    private int targetX, targetY, targetZ;

    private double distance = 0.0;
    private String statusMessage = "";
    private int statusColor = 0xFF888888;

    /**
     * Switches the title, anchor label and ready text, and is sent along in the teleport packet.
     */
    private final boolean largeScale;

    private List<WaypointManager.WaypointEntry> waypoints = new ArrayList<>();
    /**
     * Index of the first waypoint row shown; it stays between 0 and size minus
     * MAX_VISIBLE_WAYPOINTS whenever the list is longer than seven.
     */
    private int waypointScrollOffset = 0;
    /**
     * Minus one means no waypoint is highlighted; any field edit resets it to that value.
     */
    private int selectedWaypointIndex = -1;

    public LongDistanceTeleportGui() {
        this(false);
    }

    /**
     * The (int) casts truncate toward zero, so a player at x = -3.7 gets currentX = -3. If there
     * is no player, all three current coordinates stay 0.
     */
    public LongDistanceTeleportGui(boolean largeScale) {
        super(Component.m_237113_("Long-Distance Teleport"));
        instance = this;
        this.largeScale = largeScale;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            currentX = (int) mc.f_91074_.m_20185_();
            currentY = (int) mc.f_91074_.m_20186_();
            currentZ = (int) mc.f_91074_.m_20189_();
        }
    }

    /**
     * Does nothing once the screen has closed, because closing nulls instance. On success the
     * screen closes; on failure the server's message replaces the status line in red until the
     * next recalculation overwrites it.
     */
    public static void onTeleportResult(boolean success, String message) {
        if (instance != null) {
            if (success) {
                instance.m_7379_();
            } else {
                instance.statusMessage = message;
                instance.statusColor = 0xFFFF4444;
            }
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the panel, for example a 400-pixel-wide window gives px = (400 - 300) / 2 = 50.
        // The same formula is repeated in every handler so positions agree.
        int px = (this.f_96543_ - POPUP_W) / 2;
        int py = (this.f_96544_ - POPUP_H) / 2;

        // The waypoint list is rebuilt here, so it reflects the dimension at the time this runs.
        loadWaypoints();

        // Input fields
        int fieldY = py + ROW_INPUTS_BOX_Y + 20;
        // Matches the 86-pixel step between the X:, Y: and Z: labels drawn in m_88315_, which sit
        // 14 pixels left of each field.
        int spacing = 86;

        targetXField = new EditBox(this.f_96547_, px + 32, fieldY, FIELD_W, FIELD_H, Component.m_237113_("X"));
        targetXField.m_94199_(8);
        targetXField.m_94144_(String.valueOf(currentX));
        // Typing into a field recalculates and drops any waypoint highlight, since the target no
        // longer comes from that waypoint.
        targetXField.m_94151_(val -> { updateCalculation(); selectedWaypointIndex = -1; });
        // The pattern accepts an empty string and a lone minus sign, so updateCalculation must
        // cope with text that does not parse.
        targetXField.m_94153_(val -> val.matches("-?\\d*"));
        m_142416_(targetXField);

        targetYField = new EditBox(this.f_96547_, px + 32 + spacing, fieldY, FIELD_W, FIELD_H, Component.m_237113_("Y"));
        targetYField.m_94199_(8);
        targetYField.m_94144_(String.valueOf(currentY));
        targetYField.m_94151_(val -> { updateCalculation(); selectedWaypointIndex = -1; });
        targetYField.m_94153_(val -> val.matches("-?\\d*"));
        m_142416_(targetYField);

        targetZField = new EditBox(this.f_96547_, px + 32 + spacing * 2, fieldY, FIELD_W, FIELD_H, Component.m_237113_("Z"));
        targetZField.m_94199_(8);
        targetZField.m_94144_(String.valueOf(currentZ));
        targetZField.m_94151_(val -> { updateCalculation(); selectedWaypointIndex = -1; });
        targetZField.m_94153_(val -> val.matches("-?\\d*"));
        m_142416_(targetZField);

        // Buttons
        int btnY = py + POPUP_H - BTN_H - 10;
        m_142416_(
                Button.m_253074_(Component.m_237113_("\u27A4 Channel Void"), btn -> onTeleport())
                        .m_252794_(px + (POPUP_W - BTN_W * 2 - BTN_GAP) / 2, btnY)
                        .m_253046_(BTN_W, BTN_H).m_253136_()
        );
        m_142416_(
                Button.m_253074_(Component.m_237113_("\u2718 Collapse"), btn -> onCancel())
                        .m_252794_(px + (POPUP_W - BTN_W * 2 - BTN_GAP) / 2 + BTN_W + BTN_GAP, btnY)
                        .m_253046_(BTN_W, BTN_H).m_253136_()
        );

        // Fills targetX/Y/Z, distance and the status line before the first frame is drawn.
        updateCalculation();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int px = (this.f_96543_ - POPUP_W) / 2;
        int py = (this.f_96544_ - POPUP_H) / 2;

        // Overlay + panel
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA0B0B14);
        guiGraphics.m_280509_(px, py, px + POPUP_W, py + POPUP_H, 0xFF0D0D16);
        // Inputs rune-box
        guiGraphics.m_280509_(px + 8,  py + ROW_INPUTS_BOX_Y, px + POPUP_W - 8,  py + ROW_INPUTS_BOX_Y + ROW_INPUTS_BOX_H,  0x15FFFFFF);
        // Waypoint area
        guiGraphics.m_280509_(px + 8,  py + WAYPOINT_AREA_Y, px + POPUP_W - 8, py + WAYPOINT_AREA_Y + WAYPOINT_AREA_H, 0x15FFFFFF);

        // Border
        guiGraphics.m_280509_(px, py, px + POPUP_W, py + 1, 0xFF3D2554);
        guiGraphics.m_280509_(px, py + POPUP_H - 1, px + POPUP_W, py + POPUP_H, 0xFF3D2554);
        guiGraphics.m_280509_(px, py + 1, px + 1, py + POPUP_H - 1, 0xFF3D2554);
        guiGraphics.m_280509_(px + POPUP_W - 1, py + 1, px + POPUP_W, py + POPUP_H - 1, 0xFF3D2554);
        guiGraphics.m_280509_(px + 1, py + 1, px + POPUP_W - 1, py + 3, 0xFFA124FF);

        // Title
        String titleText = largeScale ? "✦ LARGE-SCALE CROSS-MATRIX CHANNELER ✦" : "✦ SPATIAL CROSS-MATRIX CHANNELER ✦";
        // px + 150 is the horizontal centre of the 300-pixel panel, used for the centred title and
        // status text.
        guiGraphics.m_280137_(this.f_96547_, titleText, px + 150, py + ROW_TITLE_Y, 0xFFD8A3FF);

        // Anchor Station
        String anchorLabel = largeScale ? "§dFormation Anchor:" : "§dAnchor Station:";
        guiGraphics.m_280488_(this.f_96547_, anchorLabel, px + 14, py + ROW_CURRENT_Y, 0xFF9F9FBF);
        guiGraphics.m_280488_(this.f_96547_,
                String.format("X: %d  Y: %d  Z: %d", currentX, currentY, currentZ),
                px + 110, py + ROW_CURRENT_Y, 0xFFEBEBFF);

        // Vector matrix
        guiGraphics.m_280488_(this.f_96547_, "§5Vector Matrix Inputs:", px + 14, py + ROW_INPUTS_BOX_Y + 5, 0xFFD8A3FF);
        int fieldTextY = py + ROW_INPUTS_BOX_Y + 23;
        guiGraphics.m_280488_(this.f_96547_, "X:", px + 18, fieldTextY, 0xFFFF5555);
        guiGraphics.m_280488_(this.f_96547_, "Y:", px + 18 + 86, fieldTextY, 0xFF55FF55);
        guiGraphics.m_280488_(this.f_96547_, "Z:", px + 18 + 172, fieldTextY, 0xFF5555FF);

        // Range and distance
        guiGraphics.m_280488_(this.f_96547_, "§dMatrix Range:", px + 14, py + ROW_DISTANCE_Y, 0xFF9F9FBF);
        guiGraphics.m_280488_(this.f_96547_, String.format("%.2f vectors", distance), px + 95, py + ROW_DISTANCE_Y, 0xFFFFFFFF);

        // Status
        if (!statusMessage.isEmpty()) {
            guiGraphics.m_280137_(this.f_96547_, statusMessage, px + 150, py + ROW_STATUS_Y, statusColor);
        }

        int wpLabelY = py + WAYPOINT_AREA_Y + 6;
        guiGraphics.m_280488_(this.f_96547_, "§5Saved Waypoints:", px + 14, wpLabelY, 0xFFD8A3FF);

        // Waypoint list
        if (!waypoints.isEmpty()) {
            // Rows start at py + 136 and seven rows of 11 pixels end at py + 213, just inside the
            // waypoint area, which ends at py + 214.
            int wpListY = wpLabelY + 12;
            int startIdx = waypointScrollOffset;
            int endIdx = Math.min(startIdx + MAX_VISIBLE_WAYPOINTS, waypoints.size());
            for (int i = startIdx; i < endIdx; i++) {
                var wp = waypoints.get(i);
                int yPos = wpListY + (i - startIdx) * WAYPOINT_ENTRY_H;
                boolean hovered = mouseX >= px + 10 && mouseX <= px + POPUP_W - 10 &&
                        mouseY >= yPos && mouseY < yPos + WAYPOINT_ENTRY_H;
                // The selected row keeps its highlight colour even while hovered; other rows
                // lighten only under the mouse.
                int color = (i == selectedWaypointIndex) ? 0xFFD8A3FF : (hovered ? 0xFF9F9FBF : 0xFF888888);
                String text = String.format("◉ %s (%d, %d, %d)", wp.name, wp.x, wp.y, wp.z);
                // Entries wider than 260 pixels are cut to 255 pixels and given an ellipsis so
                // they stay inside the panel.
                if (this.f_96547_.m_92895_(text) > 260)
                    text = this.f_96547_.m_92834_(text, 255) + "...";
                guiGraphics.m_280488_(this.f_96547_, text, px + 14, yPos, color);
            }
            // The arrows only appear when rows exist above or below the visible seven, matching
            // the conditions checked in m_6375_.
            if (waypointScrollOffset > 0)
                guiGraphics.m_280488_(this.f_96547_, "▲", px + POPUP_W - 22, wpLabelY + 12, 0xFF888888);
            if (endIdx < waypoints.size())
                guiGraphics.m_280488_(this.f_96547_, "▼", px + POPUP_W - 22, wpLabelY + WAYPOINT_AREA_H - 22, 0xFF888888);
        } else {
            guiGraphics.m_280488_(this.f_96547_, "§7No waypoints saved.", px + 14, wpLabelY + 14, 0xFF888888);
            guiGraphics.m_280488_(this.f_96547_, "§7Use Record skill to save one.", px + 14, wpLabelY + 26, 0xFF888888);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons and misses fall through to the superclass,
        // which also serves the text fields and buttons.
        if (button == 0) {
            int px = (this.f_96543_ - POPUP_W) / 2;
            int py = (this.f_96544_ - POPUP_H) / 2;
            if (!waypoints.isEmpty()) {
                int wpLabelY = py + WAYPOINT_AREA_Y + 6;
                int wpListY = wpLabelY + 12;
                int startIdx = waypointScrollOffset;
                int endIdx = Math.min(startIdx + MAX_VISIBLE_WAYPOINTS, waypoints.size());
                for (int i = startIdx; i < endIdx; i++) {
                    int yPos = wpListY + (i - startIdx) * WAYPOINT_ENTRY_H;
                    // Rows are tested before the arrows, so a click on a row's visible span
                    // selects it and returns at once.
                    if (mouseX >= px + 10 && mouseX <= px + POPUP_W - 25 &&
                            mouseY >= yPos && mouseY < yPos + WAYPOINT_ENTRY_H) {
                        selectWaypoint(i);
                        return true;
                    }
                }
                // Handle scroll arrows
                if (waypointScrollOffset > 0 && mouseX >= px + POPUP_W - 26 && mouseX <= px + POPUP_W - 10 &&
                        mouseY >= wpLabelY + 8 && mouseY < wpLabelY + 8 + 14) {
                    waypointScrollOffset = Math.max(0, waypointScrollOffset - 1);
                    return true;
                }
                if (endIdx < waypoints.size() && mouseX >= px + POPUP_W - 26 && mouseX <= px + POPUP_W - 10 &&
                        mouseY >= wpLabelY + WAYPOINT_AREA_H - 26 && mouseY < wpLabelY + WAYPOINT_AREA_H - 10) {
                    // This branch runs only when rows remain below, so the list has more than
                    // seven entries and size minus seven is positive; with 10 waypoints the offset
                    // stops at 3.
                    waypointScrollOffset = Math.min(waypoints.size() - MAX_VISIBLE_WAYPOINTS, waypointScrollOffset + 1);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int px = (this.f_96543_ - POPUP_W) / 2;
        int py = (this.f_96544_ - POPUP_H) / 2;
        int wpBoxMinY = py + WAYPOINT_AREA_Y;
        if (mouseX >= px + 8 && mouseX <= px + POPUP_W - 8 &&
                mouseY >= wpBoxMinY && mouseY < wpBoxMinY + WAYPOINT_AREA_H) {
            // The inner min can go negative for short lists, for example 3 waypoints gives 3 - 7 =
            // -4, which the outer max clamps back to 0. Scrolling over the box is consumed even
            // when nothing moves.
            if (delta < 0)
                waypointScrollOffset = Math.max(0, Math.min(waypoints.size() - MAX_VISIBLE_WAYPOINTS, waypointScrollOffset + 1));
            else if (delta > 0)
                waypointScrollOffset = Math.max(0, waypointScrollOffset - 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void selectWaypoint(int index) {
        // Out-of-range indexes are ignored, so a stale index cannot throw.
        if (index < 0 || index >= waypoints.size()) return;
        var wp = waypoints.get(index);
        // Setting the field values fires their responders, which clear the selection
        targetXField.m_94144_(String.valueOf(wp.x));
        targetYField.m_94144_(String.valueOf(wp.y));
        targetZField.m_94144_(String.valueOf(wp.z));
        selectedWaypointIndex = index;
        updateCalculation();
    }

    /**
     * Keeps only waypoints whose dimension string equals the current level's key; with no player
     * or level the list stays empty and the empty-list hint is drawn.
     */
    private void loadWaypoints() {
        waypoints.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        String currentDim = mc.f_91073_.m_46472_().m_135782_().toString();
        for (var wp : WaypointManager.getWaypoints()) {
            if (currentDim.equals(wp.dimension))
                waypoints.add(wp);
        }
    }

    /**
     * A field that does not parse, such as "" or "-", falls back to the current coordinate on that
     * axis, so an empty X field means no X offset. Example: current (0, 64, 0) and target (3, 64,
     * 4) give sqrt(9 + 0 + 16) = 5.00. The visited test looks only at X and Z, so Y never affects
     * the status.
     */
    private void updateCalculation() {
        try { targetX = Integer.parseInt(targetXField.m_94155_().trim()); } catch (NumberFormatException e) { targetX = currentX; }
        try { targetY = Integer.parseInt(targetYField.m_94155_().trim()); } catch (NumberFormatException e) { targetY = currentY; }
        try { targetZ = Integer.parseInt(targetZField.m_94155_().trim()); } catch (NumberFormatException e) { targetZ = currentZ; }
        double dx = targetX - currentX;
        double dy = targetY - currentY;
        double dz = targetZ - currentZ;
        distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        boolean visited = VisitedLocationManager.isVisited(targetX, targetZ);
        if (!visited) {
            statusMessage = "❌ Location not explored!";
            statusColor = 0xFFFF4444;
        } else {
            statusMessage = largeScale ? "✅ Location visited - ready to warp" : "✅ Location visited - ready to teleport";
            statusColor = 0xFF44FF44;
        }
    }

    /**
     * Recalculates first so the packet uses the fields' present text rather than values from an
     * earlier edit.
     */
    private void onTeleport() {
        updateCalculation();
        // The unexplored check is repeated here, so no packet is sent for an unvisited X/Z; the
        // screen is not closed here and waits for onTeleportResult.
        boolean visited = VisitedLocationManager.isVisited(targetX, targetZ);
        if (!visited) {
            statusMessage = "❌ Location not explored!";
            statusColor = 0xFFFF4444;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            NetworkManager.INSTANCE.sendToServer(new LongDistanceTeleportPacket(
                    targetX, targetY, targetZ, largeScale
            ));
        }
    }

    private void onCancel() {
        m_7379_();
    }

    /**
     * Nulls instance before the superclass close, so a result that arrives later is ignored
     * instead of touching a closed screen.
     */
    @Override
    public void m_7379_() {
        instance = null;
        super.m_7379_();
    }

    /**
     * Each field is tried in turn; the first whose check and own handler both return true consumes
     * the character, after which the target is recomputed and the waypoint highlight cleared.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (targetXField != null && targetXField.m_93696_() && targetXField.m_5534_(codePoint, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        if (targetYField != null && targetYField.m_93696_() && targetYField.m_5534_(codePoint, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        if (targetZField != null && targetZField.m_93696_() && targetZField.m_5534_(codePoint, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // These two key codes are handled before the fields see them, so they close or confirm
        // even while a field is being edited.
        if (keyCode == 256) { onCancel(); return true; }
        if (keyCode == 257) { onTeleport(); return true; }
        if (targetXField != null && targetXField.m_93696_() && targetXField.m_7933_(keyCode, scanCode, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        if (targetYField != null && targetYField.m_93696_() && targetYField.m_7933_(keyCode, scanCode, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        if (targetZField != null && targetZField.m_93696_() && targetZField.m_7933_(keyCode, scanCode, modifiers)) {
            updateCalculation();
            selectedWaypointIndex = -1;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
