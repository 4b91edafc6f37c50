/*
 * Draws a pannable, zoomable world map in which each 512-block region texture from MapDataManager
 * is scaled around a centre point. Remembered mob dots, waypoint pins and a rotated player arrow
 * are drawn on top of the map. Every world-to-screen conversion uses the same formula, half the
 * screen extent plus (world coordinate minus pan) times zoom, so panXBlocks, panYBlocks and zoom
 * are shared by drawing, hit-testing and right-click placement. Three flags route input to the
 * active layer: waypointPopupOpen for the add/edit popup, waypointContextMenuOpen for the
 * Edit/Remove menu, and configuringMinimap for a preview box that is written to MinimapSettings
 * when configure mode is left. The popup's four EditBoxes are created during screen setup, and
 * every popup helper relies on them existing.
 */
package com.aldeto.mod.client.map;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.perception.MemorySkill;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/**
 * Full-screen map with zoom and scrolling.
 * Press Escape to close.
 * Scroll wheel to zoom in/out.
 * Drag to pan around the map.
 *
 * Renders using actual map textures from the MapDataManager.
 * Only loaded (explored) chunks are shown — unexplored areas show the screen background.
 *
 * Configure Minimap mode: lets player choose where the minimap box appears and its size.
 * Right-click to add a waypoint pin; right-click a pin to edit or remove it.
 *
 * Waypoint popup: name field, X/Y/Z fields, color picker + Add/Cancel — modal, pins are hidden behind it.
 * Context menu (Edit/Remove): also consumes all left clicks so map cannot receive accidental drags.
 */
public class FullMapScreen extends Screen {
    /**
     * Region textures are looked up here per region index in drawMapRegions; a region it has no
     * data for is simply not drawn.
     */
    private final MapDataManager mapDataManager;
    /**
     * Fixed for the life of the screen. It gates mob dots (nothing at zero or below), limits the
     * drawn area when there is no Record level, and feeds the MemorySkill lookups for mob tracking
     * limits.
     */
    private final int memoryLevel;

    // Map state (in world blocks)
    private double panXBlocks;
    /**
     * The world X and Z coordinates shown at the screen centre; despite its name, panYBlocks holds
     * world Z, because the map is a top-down view of the X/Z plane.
     */
    private double panYBlocks;
    /**
     * Screen pixels per block. At the starting value of 2.0, one block covers 2 pixels, and the
     * scroll handler keeps it between 0.125 and 16.
     */
    private float zoom = 2.0f;
    /**
     * Set on a left press over the bare map and cleared on left release; the drag handler pans
     * only while it is true.
     */
    private boolean isDragging = false;
    /**
     * The cursor position from the previous drag event, so each event pans by its own delta rather
     * than by the total distance from the press.
     */
    private double lastMouseX, lastMouseY;

    // Persistent mob tracking map (mob ID -> world pos + expiry)
    private final Map<Integer, TrackedMob> trackedMobs = new HashMap<>();

    /**
     * The last seen X/Z of a mob plus the player tick at which it is forgotten. Each sighting
     * replaces the whole entry, so the expiry moves forward while the mob stays in range.
     */
    private static class TrackedMob {
        double worldX, worldZ;
        int expiryTick;
        boolean hostile;
        TrackedMob(double x, double z, int expiry, boolean hostile) {
            // The hostile flag is captured at sighting time and later picks the red or green dot
            // colour.
            this.worldX = x; this.worldZ = z; this.expiryTick = expiry; this.hostile = hostile;
        }
    }

    /**
     * Drawn centred on the player's position and rotated by the player's yaw in drawPlayerDot.
     */
    private static final ResourceLocation PLAYER_ARROW_TEXTURE =
            new ResourceLocation("aldeto", "textures/gui/map/player_arrow.png");

    // = Waypoint Popup (name field + color picker + Add/Cancel) =
    // Layout with 3 columns for coordinate fields
    private static final int POPUP_W       = 260;
    /**
     * The popup is centred using these sizes; the ROW_* values below are offsets from its top
     * edge.
     */
    private static final int POPUP_H       = 188;
    // Row Y offsets (from popupTop)
    private static final int ROW_TITLE_Y   = 6;
    private static final int ROW_DIVIDER1  = 16;
    private static final int ROW_NAME_Y    = 20;    // name field
    private static final int ROW_COORDS_Y  = 50;    // X / Y / Z fields
    private static final int ROW_COLOR_Y   = 72;    // color swatches
    /**
     * Unlike the other rows, this is measured up from the popup's bottom edge: btnRowY = top + 188
     * - 28 = top + 160, and the 16-pixel buttons end at top + 176, which leaves 12 pixels of
     * margin.
     */
    private static final int ROW_BTNS_Y    = 28;    // relative to popup bottom -> btnRowY()
    // Button
    private static final int BTN_W         = 54;
    private static final int BTN_H         = 16;
    private static final int BTN_GAP       = 8;
    // Name field
    private static final int NAME_PAD_X    = 12;
    /**
     * The name field spans the popup width minus NAME_PAD_X on each side, giving 260 - 24 = 236
     * pixels.
     */
    private static final int NAME_H        = 14;
    // Coord fields (3 columns)
    private static final int COORD_LABEL_W = 10;      // label letters ("X", "Y", "Z")
    /**
     * Each numeric field begins COORD_LABEL_W + 2 pixels after its column start, leaving room for
     * the single-letter label.
     */
    private static final int COORD_FIELD_W = 54;      // width of each numeric field
    private static final int COORD_INNER_GAP = 8;     // gap between columns
    private static final int COORD_H       = 14;      // height of coordinate fields
    // Swatch
    private static final int SWATCH_SIZE   = 10;
    /**
     * Each swatch is drawn as an 8-pixel box inside a 10-pixel slot, so neighbouring swatches have
     * a 2-pixel gap; the click test uses the same box.
     */
    private static final int SWATCH_BOX    = 8;
    /**
     * Must equal the lengths of DYE_ARGB and COLOR_NAMES, because the swatch loop indexes both
     * arrays from 0 to SWATCH_COUNT - 1.
     */
    private static final int SWATCH_COUNT  = 16;

    /**
     * The modal flag. While it is true, pins are not drawn, left clicks go to
     * handleWaypointPopupClick, and both character and key input are swallowed by the popup.
     */
    private boolean waypointPopupOpen = false;
    /**
     * The world X/Z the popup was opened for. They are used as fallbacks when the X or Z field
     * does not parse as an int on Add.
     */
    private int waypointPopupX = 0, waypointPopupZ = 0;
    /**
     * Recreated on every setup run and repositioned on every frame by drawWaypointPopup, so its
     * constructor position of 0,0 never matters.
     */
    private EditBox waypointNameField;
    // Coordinate fields
    private EditBox waypointXField, waypointYField, waypointZField;
    /**
     * An index into DYE_ARGB and COLOR_NAMES. It is reset to 0 for a new waypoint, loaded from
     * wp.color on Edit, and changed by swatch clicks.
     */
    private int     waypointColorIndex = 0;

    // Layout helpers (screen coordinates of the popup parts)
    private int popupLeft() { return (this.f_96543_  - POPUP_W) / 2; }
    /**
     * Both helpers centre the popup; for example, with f_96543_ at 480, popupLeft = (480 - 260) /
     * 2 = 110.
     */
    private int popupTop()  { return (this.f_96544_ - POPUP_H) / 2; }
    /**
     * The inner width is 260 - 24 = 236, and after two 8-pixel gaps each column is (236 - 16) / 3
     * = 73 pixels in integer division. Column 1 therefore starts at popupLeft + 12 + 81.
     */
    private int coordColX(int col) {
        // columns laid out left-to-right: label + field per column
        int innerW = POPUP_W - NAME_PAD_X * 2;
        int colW = (innerW - COORD_INNER_GAP * 2) / 3;
        return popupLeft() + NAME_PAD_X + col * (colW + COORD_INNER_GAP);
    }
    /**
     * The field starts 12 pixels right of its column start; with COORD_FIELD_W at 54, the field
     * ends at 66, which is within the 73-pixel column.
     */
    private int coordFieldX(int col) { return coordColX(col) + COORD_LABEL_W + 2; }
    private int coordRowY() { return popupTop() + ROW_COORDS_Y; }

    /**
     * Sixteen 10-pixel slots give 160 pixels in all, so the row starts (260 - 160) / 2 = 50 pixels
     * into the popup.
     */
    private int swatchRowX() { int totalW = SWATCH_COUNT * SWATCH_SIZE; return popupLeft() + (POPUP_W - totalW) / 2; }

    // Buttons near bottom
    private int btnRowY()   { return popupTop() + POPUP_H - ROW_BTNS_Y; }
    /**
     * The Add/Cancel pair is 54 + 8 + 54 = 116 pixels wide, so Add starts (260 - 116) / 2 = 72
     * pixels into the popup and Cancel starts at 72 + 62 = 134.
     */
    private int btnAddX()   { int pairW = BTN_W * 2 + BTN_GAP; return popupLeft() + (POPUP_W - pairW) / 2; }
    private int btnCancelX(){ return btnAddX() + BTN_W + BTN_GAP; }

    // = Waypoint Right-Click Context Menu =
    private static final int CTX_W         = 120;
    /**
     * The menu is 60 pixels tall. Its buttons are 112 pixels wide (4-pixel side margins) and
     * occupy rows 18 to 33 and 37 to 52 below the menu's top.
     */
    private static final int CTX_H         = 60;
    private static final int CTX_BTN_W     = CTX_W - 8;
    private static final int CTX_BTN_H     = 15;
    private static final int CTX_BTN1_Y    = 18;
    private static final int CTX_BTN2_Y    = 37;

    /**
     * While this is true, every left click goes to handleContextMenuClick, and waypoint labels are
     * not drawn.
     */
    private boolean waypointContextMenuOpen   = false;
    /**
     * This has two roles. While the menu is open, it is the pin that was right-clicked. After
     * Edit, it holds a copy carrying the old name while the popup is open, so that Add can remove
     * the old entry. A null value means Add creates a new waypoint.
     */
    private WaypointManager.WaypointEntry contextMenuWaypoint = null;
    /**
     * The menu's top-left corner on screen, pulled left and up by openContextMenu so the menu fits
     * on screen.
     */
    private int contextMenuX = 0, contextMenuY = 0;

    // Waypoint colors: 16 dye colors + name strings
    private static final String[] COLOR_NAMES = {
        "White","Orange","Magenta","Light Blue","Yellow","Lime",
        "Pink","Gray","Light Gray","Cyan","Purple","Blue",
        "Brown","Green","Red","Black"
    };
    /**
     * These colours are matched to COLOR_NAMES by index and are picked by waypointColorIndex or a
     * stored waypoint colour index.
     */
    private static final int[] DYE_ARGB = {
        0xFFFFFFFF, 0xFFFF983F, 0xFFFF4EDC, 0xFF6B8CC8,
        0xFFFFE842, 0xFF8DD84C, 0xFFFF7CB0, 0xFF4C4C4C,
        0xFF9E9E9E, 0xFF3FCFCF, 0xFFBE55CF, 0xFF3C44AA,
        0xFF835432, 0xFF5E7C16, 0xFFB02E26, 0xFF1D1D21
    };

    // Minimap configurator state
    private boolean configuringMinimap = false;
    /**
     * At most one of these is set by a left press on the preview box; both are cleared on left
     * release.
     */
    private boolean draggingMinimapBox = false;
    private boolean resizingMinimapBox = false;
    /**
     * The grab point inside the box, so the box keeps the same spot under the cursor while it is
     * dragged.
     */
    private double  boxDragOffsetX, boxDragOffsetY;
    /**
     * Resizing is measured against the size and cursor X at the press, not from the previous
     * event.
     */
    private int     resizeStartSize;
    private double  resizeStartMouseX;

    // Preview box state (pixels)
    private int previewBoxX, previewBoxY, previewBoxSize;

    /**
     * The caller supplies the map data source and the Memory skill level; the level is not re-read
     * while the screen is open.
     */
    public FullMapScreen(MapDataManager mapDataManager, int memoryLevel) {
        // The fixed title of the screen.
        super(Component.m_237113_("Full Map"));
        this.mapDataManager = mapDataManager;
        this.memoryLevel = memoryLevel;
    }

    /**
     * Setup runs on every rebuild of the screen. It recentres on the player, adds the configure
     * button, reloads the preview box from settings, and replaces the four popup fields, carrying
     * their text over if the popup is open.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Center map on player (in world coordinates)
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            // Each run recentres the view on the player and rebuilds the popup fields, replacing
            // any earlier pan; an open popup keeps its field text.
            panXBlocks = f_96541_.f_91074_.m_20185_();
            panYBlocks = f_96541_.f_91074_.m_20189_();
        }

        // "Configure Minimap" button (top-left)
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("\u2699 Configure Minimap"),
                        btn -> toggleConfigureMinimap()
                )
                .m_252794_(8, 20)
                .m_253046_(160, 20)
                .m_253136_()
        );

        // Recomputes the preview box's pixel position from the saved settings against the current
        // f_96543_ and f_96544_.
        syncPreviewFromSettings();

        // Popup EditBoxes; positions are set in drawWaypointPopup each frame
        EditBox[] oldFields = {waypointNameField, waypointXField, waypointYField, waypointZField};
        // Name field
        int nameFieldW = POPUP_W - NAME_PAD_X * 2;
        // A new box is made on every run; the old instances are kept in oldFields only long enough
        // to copy their text.
        waypointNameField = new EditBox(this.f_96547_, 0, 0, nameFieldW, NAME_H, Component.m_237113_("Name"));
        // Waypoint names are limited to 32 characters.
        waypointNameField.m_94199_(32);
        // The field starts hidden and unfocused; openWaypointPopup or Edit shows it.
        waypointNameField.m_94194_(false);
        waypointNameField.m_93692_(false);
        // Registered as a child so the parent Screen's mouse dispatch, which runs first in the
        // click handler, can reach it.
        this.m_7787_(waypointNameField);

        // X field
        waypointXField = new EditBox(this.f_96547_, 0, 0, COORD_FIELD_W, COORD_H, Component.m_237113_("X"));
        // Eight characters allow values such as -1234567.
        waypointXField.m_94199_(8);
        // The filter accepts an optional leading minus followed by digits, so "", "-" and "-12"
        // pass and "1a" is rejected. The first two do not parse later, so Add falls back to the
        // stored coordinate.
        waypointXField.m_94153_(s -> s.matches("-?\\d*"));
        waypointXField.m_94194_(false);
        waypointXField.m_93692_(false);
        this.m_7787_(waypointXField);

        // Y field
        waypointYField = new EditBox(this.f_96547_, 0, 0, COORD_FIELD_W, COORD_H, Component.m_237113_("Y"));
        waypointYField.m_94199_(8);
        waypointYField.m_94153_(s -> s.matches("-?\\d*"));
        waypointYField.m_94194_(false);
        waypointYField.m_93692_(false);
        this.m_7787_(waypointYField);

        // Z field
        waypointZField = new EditBox(this.f_96547_, 0, 0, COORD_FIELD_W, COORD_H, Component.m_237113_("Z"));
        waypointZField.m_94199_(8);
        waypointZField.m_94153_(s -> s.matches("-?\\d*"));
        waypointZField.m_94194_(false);
        waypointZField.m_93692_(false);
        this.m_7787_(waypointZField);

        // Keep an open popup usable across a rebuild, carrying over the typed text.
        if (waypointPopupOpen) {
            // The order of fields here must match the order in oldFields, because the text is
            // copied by index.
            EditBox[] newFields = {waypointNameField, waypointXField, waypointYField, waypointZField};
            for (int i = 0; i < newFields.length; i++) {
                if (oldFields[i] != null) newFields[i].m_94144_(oldFields[i].m_94155_());
                newFields[i].m_94194_(true);
            }
            waypointNameField.m_93692_(true);
            // The name field is focused again, just as a fresh popup would be.
            this.m_7522_(waypointNameField);
        }
    }

    /**
     * Switches configure mode on and off. Leaving the mode saves the preview box, and entering it
     * reloads the box from settings.
     */
    private void toggleConfigureMinimap() {
        // The waypoint popup is modal; configure mode would take its clicks.
        if (waypointPopupOpen) return;
        configuringMinimap = !configuringMinimap;
        if (!configuringMinimap) {
            // Exiting configure mode — persist the current preview state
            MinimapSettings s = MinimapSettings.getInstance();
            // The current extents are passed with the pixel position so that MinimapSettings can
            // store it in a way it can later map back with getPixelX/getPixelY.
            s.setPixelPos(previewBoxX, previewBoxY, this.f_96543_, this.f_96544_);
            s.setSize(previewBoxSize);
            s.save();
        } else {
            // Entering configure mode — snapshot current settings into preview
            syncPreviewFromSettings();
        }
    }

    /**
     * Reads the saved size and converts the saved position into pixels for the current screen
     * extents.
     */
    private void syncPreviewFromSettings() {
        MinimapSettings s = MinimapSettings.getInstance();
        previewBoxSize = s.getSize();
        previewBoxX    = s.getPixelX(this.f_96543_);
        previewBoxY    = s.getPixelY(this.f_96544_);
    }

    /**
     * Layers are drawn in order: background, map tiles, pins, mobs, the player, the hint, the
     * configurator, the popup and then the context menu, so later layers cover earlier ones. super
     * runs last to draw registered widgets such as the configure button.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render background for unexplored areas
        this.m_280273_(guiGraphics);

        // Render map textures (only loaded chunks)
        drawMapRegions(guiGraphics);

        // Waypoint pins are hidden while the popup is open
        if (!waypointPopupOpen) { drawWaypointMarkers(guiGraphics); }

        drawMobDots(guiGraphics);
        drawPlayerDot(guiGraphics);

        // Hint text
        boolean hasRecord = hasRecordSkill();
        // Configure mode has priority for the hint text; otherwise players with a Record level see
        // the right-click hint and Record level, and all other players see their Memory level.
        String hint = configuringMinimap
                ? "Drag box = move minimap   Drag right edge = resize   Click '\u2699 Configure Minimap' to save"
                : hasRecord
                    ? "Scroll = Zoom   Drag = Pan   Right-Click = Add Waypoint   [M/Esc] = Close   Record Lv."
                      + getRecordLevel()
                    : "Scroll = Zoom   Drag = Pan   [M/Esc] = Close   Memory Lv." + memoryLevel;

        // The hint is centred at the top of the screen, 6 pixels down.
        guiGraphics.m_280137_(this.f_96547_, hint, this.f_96543_ / 2, 6, 0xFFCCCCCC);

        // Configurator overlay
        if (configuringMinimap) { drawMinimapConfigurator(guiGraphics, mouseX, mouseY); }

        // Waypoint add popup — modal overlay, consumes left clicks until closed
        if (waypointPopupOpen) { drawWaypointPopup(guiGraphics, mouseX, mouseY); }

        // Context menu on top of everything
        if (waypointContextMenuOpen && contextMenuWaypoint != null) {
            drawWaypointContextMenu(guiGraphics, mouseX, mouseY);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    // =======================================================================
    // Waypoint Pop-up
    // =======================================================================

    /**
     * Draw the add/edit waypoint popup with name field, coordinate fields (XYZ), and color picker.
     * When open, this is a modal overlay.
     */
    private void drawWaypointPopup(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Modal dark scrim across entire screen
        guiGraphics.m_280509_(0,0,f_96543_, f_96544_, 0x88000000);

        // All popup parts are placed relative to this corner, which is recomputed every frame so
        // the popup stays centred after a resize.
        int px = popupLeft();
        int py = popupTop();

        // Drop shadow
        guiGraphics.m_280509_(px+4, py+4, px+POPUP_W+4, py+POPUP_H+4, 0x55000000);

        // Body & border
        guiGraphics.m_280509_(px, py, px+POPUP_W, py+POPUP_H, 0xFF1A1A2E);
        // The four 1-pixel border strips are drawn over the body's edges: top, bottom, left and
        // right.
        guiGraphics.m_280509_(px,       py,        px+POPUP_W,   py+1,       0xFF555566);
        guiGraphics.m_280509_(px,       py+POPUP_H-1, px+POPUP_W, py+POPUP_H, 0xFF555566);
        guiGraphics.m_280509_(px,       py+1,       px+1,       py+POPUP_H-1,0xFF555566);
        guiGraphics.m_280509_(px+POPUP_W-1, py+1,   px+POPUP_W, py+POPUP_H-1,0xFF555566);

        // Title strip with colour tint
        guiGraphics.m_280509_(px+1, py+1, px+POPUP_W-1, py+3, 0xFF00D4AA);
        guiGraphics.m_280137_(this.f_96547_, "\u2746 Add Waypoint \u2746",
                px + POPUP_W / 2, py + ROW_TITLE_Y, 0xFF00D4AA);

        // Divider line
        guiGraphics.m_280509_(px+10, py+ROW_DIVIDER1, px+POPUP_W-10, py+ROW_DIVIDER1+1, 0xFF333355);

        // Name label
        guiGraphics.m_280056_(this.f_96547_, "§7Name", px + NAME_PAD_X, py + ROW_NAME_Y,
                0xFF888899, false);

        // Update EditBox position so it floats exactly where we want
        waypointNameField.m_252865_(px + NAME_PAD_X);
        // The box sits 9 pixels below the "Name" label, roughly one text line.
        waypointNameField.m_253211_(py + ROW_NAME_Y + 9);
        waypointNameField.m_93674_(POPUP_W - NAME_PAD_X * 2);
        waypointNameField.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);

        // Coordinate labels and fields — three columns: X | Y | Z
        int cy = coordRowY();
        // The label is drawn 2 pixels lower than the field so that it sits centred against the
        // 14-pixel box.
        guiGraphics.m_280056_(this.f_96547_, "§bX", coordColX(0), cy + 2, 0xFF88BBFF, false);
        waypointXField.m_252865_(coordFieldX(0));
        waypointXField.m_253211_(cy);
        waypointXField.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);

        guiGraphics.m_280056_(this.f_96547_, "§aY", coordColX(1), cy + 2, 0xFF88FFBB, false);
        waypointYField.m_252865_(coordFieldX(1));
        waypointYField.m_253211_(cy);
        waypointYField.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);

        guiGraphics.m_280056_(this.f_96547_, "§6Z", coordColX(2), cy + 2, 0xFFFFBB66, false);
        waypointZField.m_252865_(coordFieldX(2));
        waypointZField.m_253211_(cy);
        waypointZField.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);

        // Color swatch row
        int swx = swatchRowX();
        // Each swatch is a black 8-pixel square with its colour inset by 1 pixel, which leaves a
        // dark outline.
        int swy = py + ROW_COLOR_Y;
        for (int i = 0; i < SWATCH_COUNT; i++) {
            int cx = swx + i * SWATCH_SIZE;
            guiGraphics.m_280509_(cx,     swy,      cx+SWATCH_BOX,   swy+SWATCH_BOX, 0xFF000000);
            guiGraphics.m_280509_(cx+1,   swy+1,    cx+SWATCH_BOX-1, swy+SWATCH_BOX-1, DYE_ARGB[i]);
            if (i == waypointColorIndex) {
                // The selected swatch gets a 1-pixel frame drawn just outside its box, as four
                // strips: top, bottom, left and right.
                int HR = 0xFFFFD700;
                guiGraphics.m_280509_(cx-1,            swy-1,             cx+SWATCH_BOX+1,        swy,                   HR);
                guiGraphics.m_280509_(cx-1,            swy+SWATCH_BOX,    cx+SWATCH_BOX+1,        swy+SWATCH_BOX+1,      HR);
                guiGraphics.m_280509_(cx-1,            swy,               cx,                     swy+SWATCH_BOX,        HR);
                guiGraphics.m_280509_(cx+SWATCH_BOX,   swy,               cx+SWATCH_BOX+1,        swy+SWATCH_BOX,        HR);
            }
        }

        // The OR forces full alpha so the colour name is always drawn opaque.
        int selectedArgb = DYE_ARGB[waypointColorIndex] | 0xFF000000;
        guiGraphics.m_280137_(this.f_96547_, "\u25CF " + COLOR_NAMES[waypointColorIndex],
                px + POPUP_W / 2, swy + SWATCH_BOX + 3, selectedArgb);

        // Divider line above buttons
        int divY2 = btnRowY() - 5;
        // The divider sits 5 pixels above the buttons.
        guiGraphics.m_280509_(px+10, divY2, px+POPUP_W-10, divY2+1, 0xFF333355);

        // Add button
        int ax = btnAddX();
        int ay = btnRowY();
        // The half-open bounds here match the click test in handleWaypointPopupClick, so the
        // highlighted area is exactly the clickable area.
        boolean hoverAdd = mouseX >= ax && mouseX < ax+BTN_W && mouseY >= ay && mouseY < ay+BTN_H;
        guiGraphics.m_280509_(ax, ay, ax+BTN_W, ay+BTN_H, hoverAdd ? 0xFF00AA77 : 0xFF007755);
        guiGraphics.m_280509_(ax+1, ay+1, ax+BTN_W-1, ay+3, hoverAdd ? 0x4400FFAA : 0x2200FFAA);
        guiGraphics.m_280137_(this.f_96547_, "\u2714 Add", ax + BTN_W/2, ay+4, hoverAdd ? 0xFFFFFFFF : 0xFFCCEECC);

        // Cancel button
        int cx2 = btnCancelX();
        int cy2 = btnRowY();
        boolean hoverCancel = mouseX >= cx2 && mouseX < cx2+BTN_W && mouseY >= cy2 && mouseY < cy2+BTN_H;
        guiGraphics.m_280509_(cx2, cy2, cx2+BTN_W, cy2+BTN_H, hoverCancel ? 0xFFAA3333 : 0xFF772222);
        guiGraphics.m_280509_(cx2+1, cy2+1, cx2+BTN_W-1, cy2+3, hoverCancel ? 0x44FF4444 : 0x22FF4444);
        guiGraphics.m_280137_(this.f_96547_, "\u2718 Cancel", cx2 + BTN_W/2, cy2+4, hoverCancel ? 0xFFFFFFFF : 0xFFFFCCCC);
    }

    // = Waypoint Right-Click Context Menu =

    private void drawWaypointContextMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The layout mirrors the popup: shadow, body, 1-pixel border and tint strip, followed by
        // the title and two full-width buttons.
        int mx = contextMenuX, my = contextMenuY;

        guiGraphics.m_280509_(mx+3, my+3, mx+CTX_W+3, my+CTX_H+3, 0x55000000);
        guiGraphics.m_280509_(mx, my, mx+CTX_W, my+CTX_H, 0xFF1A1A2E);
        guiGraphics.m_280509_(mx,       my,          mx+CTX_W,   my+1,         0xFF555566);
        guiGraphics.m_280509_(mx,       my+CTX_H-1,  mx+CTX_W,   my+CTX_H,    0xFF555566);
        guiGraphics.m_280509_(mx,       my+1,        mx+1,       my+CTX_H-1,   0xFF555566);
        guiGraphics.m_280509_(mx+CTX_W-1, my+1,  mx+CTX_W,   my+CTX_H-1,      0xFF555566);
        guiGraphics.m_280509_(mx+1,     my+1,    mx+CTX_W-1, my+3,             0xFF00D4AA);

        String title = contextMenuWaypoint.name;
        // Names wider than 110 pixels are cut to 102 pixels and given an ellipsis, which keeps the
        // title inside the 120-pixel menu.
        if (f_96547_.m_92895_(title) > CTX_W - 10) title = f_96547_.m_92834_(title, CTX_W-18) + "\u2026";
        guiGraphics.m_280137_(this.f_96547_, title, mx+CTX_W/2, my+5, 0xFF00D4AA);
        guiGraphics.m_280509_(mx+6, my+15, mx+CTX_W-6, my+16, 0xFF333355);

        int bx = mx + 4;
        int by1 = my + CTX_BTN1_Y;
        // The hover bounds use the same half-open ranges as handleContextMenuClick.
        boolean editHover = mouseX >= bx && mouseX < bx+CTX_BTN_W && mouseY >= by1 && mouseY < by1+CTX_BTN_H;
        guiGraphics.m_280509_(bx, by1, bx+CTX_BTN_W, by1+CTX_BTN_H, editHover ? 0xFF2A6090 : 0xFF1A3A55);
        guiGraphics.m_280509_(bx+1, by1+1, bx+CTX_BTN_W-1, by1+3, editHover ? 0x442299CC : 0x221155AA);
        guiGraphics.m_280137_(this.f_96547_, "\u270F Edit", bx+CTX_BTN_W/2, by1+3, editHover ? 0xFFDDEEFF : 0xFFAABBCC);

        int by2 = my + CTX_BTN2_Y;
        boolean removeHover = mouseX >= bx && mouseX < bx+CTX_BTN_W && mouseY >= by2 && mouseY < by2+CTX_BTN_H;
        guiGraphics.m_280509_(bx, by2, bx+CTX_BTN_W, by2+CTX_BTN_H, removeHover ? 0xFFAA3333 : 0xFF5A1A1A);
        guiGraphics.m_280509_(bx+1, by2+1, bx+CTX_BTN_W-1, by2+3, removeHover ? 0x44FF5555 : 0x22CC2222);
        guiGraphics.m_280137_(this.f_96547_, "\u2716 Remove", bx+CTX_BTN_W/2, by2+3, removeHover ? 0xFFFFDDDD : 0xFFCCAAAA);
    }

    // =======================================================================
    // Map rendering
    // =======================================================================

    private void drawMapRegions(GuiGraphics guiGraphics) {
        // Blending is enabled so that transparent parts of region textures show the background.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        double screenCX = this.f_96543_  / 2.0;
        double screenCY = this.f_96544_ / 2.0;

        // The number of blocks visible across and down; for example, f_96543_ 480 at zoom 2 shows
        // 240 blocks, spanning panXBlocks ±120.
        double blocksWidth  = this.f_96543_  / zoom;
        double blocksHeight = this.f_96544_ / zoom;

        double minWorldX = panXBlocks - blocksWidth  / 2.0;
        double maxWorldX = panXBlocks + blocksWidth  / 2.0;
        double minWorldZ = panYBlocks - blocksHeight / 2.0;
        double maxWorldZ = panYBlocks + blocksHeight / 2.0;

        // Clamp to exploration radius
        if (memoryLevel > 0 && getRecordLevel() == 0) {
            // Without Record, a positive Memory level limits the drawn box to the player's
            // position ± this many blocks, where the MemorySkill value is multiplied by 16. The
            // clamp only narrows which regions are chosen, and any region it touches is still
            // drawn whole.
            int fullMapRadiusBlocks = MemorySkill.getFullMapRadius(memoryLevel) * 16;
            if (f_96541_ != null && f_96541_.f_91074_ != null && fullMapRadiusBlocks > 0) {
                double px = f_96541_.f_91074_.m_20185_();
                double pz = f_96541_.f_91074_.m_20189_();
                minWorldX = Math.max(minWorldX, px - fullMapRadiusBlocks);
                maxWorldX = Math.min(maxWorldX, px + fullMapRadiusBlocks);
                minWorldZ = Math.max(minWorldZ, pz - fullMapRadiusBlocks);
                maxWorldZ = Math.min(maxWorldZ, pz + fullMapRadiusBlocks);
            }
        }

        // The indices of the regions that overlap the view. Floor division handles negative
        // coordinates; for example, X = -1 gives floor(-1 / 512) = -1, the region covering -512 to
        // -1.
        int minRX = (int) Math.floor(minWorldX / 512.0);
        int maxRX = (int) Math.floor(maxWorldX / 512.0);
        int minRZ = (int) Math.floor(minWorldZ / 512.0);
        int maxRZ = (int) Math.floor(maxWorldZ / 512.0);

        PoseStack pose = guiGraphics.m_280168_();
        // Each region spans 512 blocks and its texture is 512 texels, so one texel equals one
        // block before the zoom scale is applied.
        int texSize = 512;

        for (int rx = minRX; rx <= maxRX; rx++) {
            for (int rz = minRZ; rz <= maxRZ; rz++) {
                // Regions that are missing or have no data are skipped, leaving the background
                // visible there.
                MapRegionTexture rt = mapDataManager.getRegionTexture(rx, rz);
                if (rt == null || !rt.hasData()) continue;

                ResourceLocation tex = rt.getTextureLocation();
                if (tex == null) continue;

                double regionWorldX = (double) rx * texSize;
                double regionWorldZ = (double) rz * texSize;

                // Keep fractional precision — do NOT round here to avoid sub-pixel edge gaps
                double drawX = screenCX + (regionWorldX - panXBlocks) * zoom;
                // For example, region rz = 1 starts at Z 512; with panYBlocks 400 and zoom 2, its
                // top edge lands at screenCY + 224.
                double drawY = screenCY + (regionWorldZ - panYBlocks) * zoom;

                // The push here and the pop below isolate each tile's transform so that
                // translations and scales do not build up across the loop.
                pose.m_85836_();
                // Translate to the exact fractional screen position, then scale uniformly.
                // This keeps adjacent tiles perfectly flush regardless of zoom level.
                pose.m_85837_(drawX, drawY, 0);
                pose.m_85841_(zoom, zoom, 1.0f);

                // The texture is drawn at the translated origin; the pose stack's scale turns its
                // 512 units into 512 × zoom pixels.
                guiGraphics.m_280163_(tex, 0, 0, 0.0f, 0.0f, texSize, texSize, texSize, texSize);

                pose.m_85849_();
            }
        }

        // The shader colour is reset so later layers are not tinted by state left from the tiles.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    // =======================================================================
    // Mob dots
    // =======================================================================

    private void drawMobDots(GuiGraphics guiGraphics) {
        // Mob tracking runs inside drawing, so the remembered set changes only while this screen
        // is rendered.
        if (memoryLevel <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Expiry ticks are compared against this player tick counter, so they stay comparable from
        // frame to frame.
        int currentTick = mc.f_91074_.f_19797_;
        int maxMobs = MemorySkill.getMaxTrackedMobs(memoryLevel);
        int detectionRadius = MemorySkill.getMobDetectionRadius(memoryLevel);
        int memoryTicks = MemorySkill.getMobMemoryTicks(memoryLevel);

        // The player's bounding box inflated by the detection radius; the filter excludes the
        // player and keeps only entities that pass m_6084_.
        AABB searchBox = mc.f_91074_.m_20191_().m_82400_(detectionRadius);
        List<LivingEntity> nearby = mc.f_91073_.m_6443_(
                LivingEntity.class,
                searchBox,
                e -> e != mc.f_91074_ && e.m_6084_()
        );

        // put replaces any entry with the same entity id, refreshing that mob's position and
        // pushing its expiry forward to currentTick + memoryTicks.
        for (LivingEntity entity : nearby) {
            int id = entity.m_19879_();
            boolean hostile = (entity instanceof Monster);
            trackedMobs.put(id, new TrackedMob(
                    entity.m_20185_(), entity.m_20189_(),
                    currentTick + memoryTicks,
                    hostile
            ));
        }

        Iterator<Map.Entry<Integer, TrackedMob>> it = trackedMobs.entrySet().iterator();
        // Entries expire when currentTick reaches expiryTick; remove is called through the
        // iterator because the map is modified while it is being traversed.
        while (it.hasNext()) { if (currentTick >= it.next().getValue().expiryTick) it.remove(); }

        // Above the cap, the entries with the earliest expiry are dropped; for example, with a cap
        // of 5 and 7 entries, the 2 soonest to expire go. The keys are collected into a list first
        // so the map is not modified during the stream.
        if (trackedMobs.size() > maxMobs) {
            trackedMobs.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(a.getValue().expiryTick, b.getValue().expiryTick))
                    .limit(trackedMobs.size() - maxMobs)
                    .map(Map.Entry::getKey).toList().forEach(trackedMobs::remove);
        }

        for (TrackedMob mob : trackedMobs.values()) {
            // The same world-to-screen formula as the tiles, rounded to whole pixels.
            int dotX = (int) Math.round(this.f_96543_ / 2.0 + (mob.worldX - panXBlocks) * zoom);
            int dotY = (int) Math.round(this.f_96544_ / 2.0 + (mob.worldZ - panYBlocks) * zoom);
            // Dots whose centre falls off screen are skipped.
            if (dotX < 0 || dotX >= this.f_96543_ || dotY < 0 || dotY >= this.f_96544_) continue;
            int color = mob.hostile ? 0xFFFF4444 : 0xFF44FF44; // Red for hostile, Green for passive
            // A 5×5 square centred on the dot, spanning -2 to +2 inclusive.
            guiGraphics.m_280509_(dotX - 2, dotY - 2, dotX + 3, dotY + 3, color);
        }
    }

    // =======================================================================
    // Waypoint markers
    // =======================================================================

    private void drawWaypointMarkers(GuiGraphics guiGraphics) {
        // Waypoints are read fresh every frame, so additions and removals made through
        // WaypointManager show up immediately.
        List<WaypointManager.WaypointEntry> waypoints = WaypointManager.getWaypoints();
        if (waypoints.isEmpty()) return;

        for (WaypointManager.WaypointEntry wp : waypoints) {
            int dotX = (int) Math.round(this.f_96543_ / 2.0 + (wp.x - panXBlocks) * zoom);
            int dotY = (int) Math.round(this.f_96544_ / 2.0 + (wp.z - panYBlocks) * zoom);

            // Pins up to this many pixels past an edge are still drawn, so shapes and labels near
            // the border stay partly visible. The margin is 200 with Record and 20 without.
            int buffer = getRecordLevel() > 0 ? 200 : 20;
            if (dotX < -buffer || dotX > this.f_96543_ + buffer || dotY < -buffer || dotY > this.f_96544_ + buffer) continue;

            // The stored colour's alpha is replaced with full opacity.
            int color = (wp.getColorARGB() & 0xFFFFFF) | 0xFF000000;
            // Both sizes are 5 × zoom clamped to 4..8; zoom 2 gives 10, clamped to 8, and zoom 0.5
            // gives 2, raised to 4.
            int h = Math.max(4, Math.min(8, (int)(5 * zoom)));  // vertical span
            int w = Math.max(4, Math.min(8, (int)(5 * zoom)));  // horizontal spread at base

            // Upper half: narrow at top (y = dotY - h), wide at base (y = dotY)
            for (int row = 0; row < h; row++) {
                // row=0 is the tip (narrowest), row=h-1 is closest to center (widest)
                float frac = (float) row / h;
                // With h = w = 8, the row half-width equals the row number, so the upper rows are
                // 1, 3, 5 … 15 pixels wide, widening toward dotY.
                int rowW = (int)(frac * w);
                int py = dotY - h + row;
                guiGraphics.m_280509_(dotX - rowW, py,  dotX + rowW + 1, py + 1, color);
            }

            // Lower half: wide at base (y = dotY), narrow at bottom tip (y = dotY + h)
            for (int row = 0; row < h; row++) {
                float frac = 1f - (float) row / h;
                int rowW = (int)(frac * w);
                // The lower half mirrors the upper half: with h = w = 8, rows shrink from
                // half-width 8 at dotY down to 1, forming a diamond.
                int py = dotY + row;
                guiGraphics.m_280509_(dotX - rowW, py, dotX + rowW + 1, py + 1, color);
            }

            // Label (suppress when context menu is open to prevent overlap)
            if (waypointContextMenuOpen) continue;
            // The label shows the name followed by the waypoint's Y coordinate in parentheses.
            String label = wp.name + " \u00A77(Y:" + wp.y + ")";
            int labelWidth = f_96547_.m_92895_(label);
            // The label is centred under the pin, 2 pixels below its lower tip.
            guiGraphics.m_280056_(this.f_96547_, label, dotX - labelWidth / 2, dotY + h + 2, 0xFFFFFFFF, true);
        }
    }

    // =======================================================================
    // Player dot
    // =======================================================================

    private void drawPlayerDot(GuiGraphics guiGraphics) {
        // Draws an arrow texture at the player's map position, turned to match the player's yaw.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;

        double px = f_96541_.f_91074_.m_20185_();
        double pz = f_96541_.f_91074_.m_20189_();

        // Rounded to whole pixels so the rotation pivot falls on a pixel.
        int centerX = (int) Math.round(this.f_96543_ / 2.0 + (px - panXBlocks) * zoom);
        int centerY = (int) Math.round(this.f_96544_ / 2.0 + (pz - panYBlocks) * zoom);

        float yaw = f_96541_.f_91074_.m_146908_();
        // 14 × zoom clamped to 10..24; zoom 2 gives 28, capped at 24, and zoom 0.5 gives 7, raised
        // to 10.
        float drawSize = Math.max(10f, Math.min(24f, 14f * zoom));

        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();

        // The order matters: translate to the player, rotate about Z by yaw minus 180, then shift
        // back by half the size, so the arrow turns around its own centre.
        pose.m_252880_(centerX, centerY, 0);
        pose.m_252781_(Axis.f_252403_.m_252977_(yaw - 180.0f));
        pose.m_252880_(-drawSize / 2, -drawSize / 2, 0);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // drawSize is passed both as the drawn size and as the texture size, so the whole texture
        // maps onto the square.
        guiGraphics.m_280163_(PLAYER_ARROW_TEXTURE, 0, 0, 0.0f, 0.0f,
                (int) drawSize, (int) drawSize, (int) drawSize, (int) drawSize);

        pose.m_85849_();
    }

    // =======================================================================
    // Minimap configurator overlay
    // =======================================================================

    private void drawMinimapConfigurator(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Border box
        int bx = previewBoxX, by = previewBoxY;
        // The preview is drawn in screen pixels from the previewBox fields, not from saved
        // settings, so it reflects moves and resizes that are still in progress.
        int bs = previewBoxSize;

        // Semi-transparent fill
        guiGraphics.m_280509_(bx, by, bx + bs, by + bs, 0x88000000);
        // Border
        guiGraphics.m_280509_(bx,          by,            bx + bs,     by + 2,        0xFFFFFFFF); // top
        // Each border strip is 2 pixels thick, and the side strips leave out the corners already
        // covered by the top and bottom strips.
        guiGraphics.m_280509_(bx,          by + bs - 2,   bx + bs,     by + bs,       0xFFFFFFFF); // bottom
        guiGraphics.m_280509_(bx,          by + 2,         bx + 2,      by + bs - 2,  0xFFFFFFFF); // left
        guiGraphics.m_280509_(bx + bs - 2, by + 2,         bx + bs,     by + bs - 2,  0xFFFFFFFF); // right

        // Resize handle (bottom-right corner)
        guiGraphics.m_280509_(bx + bs - 12, by + bs - 12, bx + bs, by + bs, 0xFFFFAA00);

        // The name label sits at the top-left, and the current size in pixels sits near the
        // bottom-left.
        guiGraphics.m_280056_(this.f_96547_, "Minimap", bx + 4, by + 4, 0xFFFFFFFF, false);
        guiGraphics.m_280056_(this.f_96547_, bs + "px", bx + 4, by + bs - 12, 0xFFAAAAAA, false);
    }

    // =======================================================================
    // Input handling
    // =======================================================================

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // In configure mode, scrolling resizes the preview by 5 pixels per unit of delta, clamped
        // to 50..300, and does not zoom the map.
        if (configuringMinimap) {
            previewBoxSize = Math.max(50, Math.min(300, previewBoxSize + (int)(delta * 5)));
            return true;
        }
        // Zoom is anchored on the cursor. For example, 100 pixels right of centre at zoom 2 is 50
        // blocks; after zooming to 2.5, the same pixel is 40 blocks, so pan moves 10 blocks right
        // to keep that world point under the cursor.
        float oldZoom = zoom;
        if (delta > 0) zoom = Math.min(zoom * 1.25f, 16.0f);
        else             zoom = Math.max(zoom / 1.25f, 0.125f);
        double cursorWorldX = panXBlocks + (mouseX - this.f_96543_ / 2.0) / oldZoom;
        double cursorWorldZ = panYBlocks + (mouseY - this.f_96544_ / 2.0) / oldZoom;
        panXBlocks = cursorWorldX - (mouseX - this.f_96543_ / 2.0) / zoom;
        panYBlocks = cursorWorldZ - (mouseY - this.f_96544_ / 2.0) / zoom;
        clampPanToRadius();
        return true;
    }

    /**
     * Clicks are checked in priority order: child widgets, configure mode, the context menu,
     * right-click placement, the open popup and finally the map pan. The first layer that claims a
     * click returns.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Give child widgets first shot (including EditBoxes)
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        // Configurator mode
        if (configuringMinimap) {
            // The 12-pixel resize handle lies inside the box, so it is tested first; otherwise a
            // handle press would start a move.
            if (button == 0) {
                int bx = previewBoxX, by = previewBoxY, bs = previewBoxSize;
                if (mouseX >= bx + bs - 12 && mouseX <= bx + bs && mouseY >= by + bs - 12 && mouseY <= by + bs) {
                    resizingMinimapBox = true;
                    resizeStartSize    = bs;
                    resizeStartMouseX  = mouseX;
                    return true;
                }
                if (mouseX >= bx && mouseX <= bx + bs && mouseY >= by && mouseY <= by + bs) {
                    draggingMinimapBox = true;
                    boxDragOffsetX = mouseX - bx;
                    boxDragOffsetY = mouseY - by;
                    return true;
                }
            }
            // In configure mode, clicks outside the box are not handled, so they never start a map
            // pan.
            return false;
        }

        // Context menu open -> intercept clicks for menu; swallow everything else
        if (waypointContextMenuOpen && button == 0) return handleContextMenuClick(mouseX, mouseY);

        // Right-click -> waypoint placement (not in modes, no popup open, no existing popup)
        if (button == 1 && !configuringMinimap && hasRecordSkill() && !waypointPopupOpen && !waypointContextMenuOpen) {
            // A right-click on an existing pin opens its menu instead of a new popup.
            WaypointManager.WaypointEntry clickedWp = getWaypointAtScreen(mouseX, mouseY);
            if (clickedWp != null) {
                openContextMenu(clickedWp, (int)mouseX, (int)mouseY);
                return true;
            }
            // The inverse of the drawing formula; for example, 60 pixels left of centre at zoom 2
            // with panXBlocks 100 gives world X 70.
            int worldX = (int)Math.round(panXBlocks + (mouseX - this.f_96543_/2.0) / zoom);
            int worldZ = (int)Math.round(panYBlocks + (mouseY - this.f_96544_/2.0) / zoom);
            openWaypointPopup(worldX, worldZ);
            return true;
        }

        // Open popup -> left-click consumes all interaction (background never gets drag events)
        if (waypointPopupOpen && button == 0) {
            // Left clicks never reach the pan code while the popup is open.
            return handleWaypointPopupClick(mouseX, mouseY);
        }

        // Start normal pan drag
        if (button == 0 && !configuringMinimap) {
            // The press position is stored so the first drag event measures from it.
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }

        return false;
    }

    /**
     * All three drag states are cleared on any left release, whichever one was active.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            isDragging         = false;
            draggingMinimapBox = false;
            resizingMinimapBox = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only left drags move the box, resize it or pan; other buttons go to the parent Screen.
        if (button != 0) return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        if (draggingMinimapBox) {
            // Subtracting the grab offset keeps the same point under the cursor, and the clamp
            // keeps the whole box on screen, 0 to the extent minus the size.
            previewBoxX = (int)(mouseX - boxDragOffsetX);
            previewBoxY = (int)(mouseY - boxDragOffsetY);
            previewBoxX = Math.max(0, Math.min(this.f_96543_  - previewBoxSize, previewBoxX));
            previewBoxY = Math.max(0, Math.min(this.f_96544_ - previewBoxSize, previewBoxY));
            return true;
        }
        if (resizingMinimapBox) {
            // Only horizontal movement resizes; for example, dragging 40 pixels right from a
            // 100-pixel start gives 140, within 50..300.
            int delta = (int)(mouseX - resizeStartMouseX);
            previewBoxSize = Math.max(50, Math.min(300, resizeStartSize + delta));
            return true;
        }
        if (isDragging) {
            // Dividing by zoom converts pixels into blocks; for example, a 10-pixel move right at
            // zoom 2 lowers panXBlocks by 5, so the map follows the cursor.
            panXBlocks -= (mouseX - lastMouseX) / zoom;
            panYBlocks -= (mouseY - lastMouseY) / zoom;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            clampPanToRadius();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    // =======================================================================
    // Pan helpers
    // =======================================================================

    private void clampPanToRadius() {
        /* Map is unlimited; panning unrestricted. */
    }

    /**
     * Moves the view centre onto the player without changing zoom.
     */
    public void centerOnPlayer() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            panXBlocks = f_96541_.f_91074_.m_20185_();
            panYBlocks = f_96541_.f_91074_.m_20189_();
        }
    }

    // =======================================================================
    // Waypoint popup helpers
    // =======================================================================

    /** Opens the waypoint popup pre-filled with a world-space location. */
    private void openWaypointPopup(int worldX, int worldZ) {
        // Resets the popup for a new waypoint: default colour, empty name and a focused name
        // field.
        waypointPopupOpen  = true;
        waypointPopupX     = worldX;
        waypointPopupZ     = worldZ;
        waypointColorIndex = 0;
        waypointNameField.m_94144_("");
        waypointNameField.m_94194_(true);
        waypointNameField.m_93692_(true);
        this.m_7522_(waypointNameField);

        // Pre-fill coordinate fields with world coords (Y defaults to player Y if available)
        int playerY = Minecraft.m_91087_().f_91074_ != null ? (int)Minecraft.m_91087_().f_91074_.m_20186_() : 64;
        // Y is prefilled with the player's Y truncated to an int, or 64 when there is no player; X
        // and Z come from the clicked map point.
        waypointXField.m_94144_(String.valueOf(worldX));
        waypointXField.m_94194_(true);
        waypointYField.m_94144_(String.valueOf(playerY));
        waypointYField.m_94194_(true);
        waypointZField.m_94144_(String.valueOf(worldZ));
        waypointZField.m_94194_(true);
    }

    /** Closes the waypoint popup and hides its fields. */
    private void closeWaypointPopup() {
        // Hides and unfocuses all four fields. It also clears contextMenuWaypoint, so a later
        // popup is not treated as an edit.
        waypointPopupOpen = false;
        waypointNameField.m_94194_(false);
        waypointNameField.m_93692_(false);
        waypointXField.m_94194_(false); waypointXField.m_93692_(false);
        waypointYField.m_94194_(false); waypointYField.m_93692_(false);
        waypointZField.m_94194_(false); waypointZField.m_93692_(false);
        contextMenuWaypoint = null;
    }

    /** Handles all left-clicks while the add-waypoint popup is open. Always returns true (modal). */
    private boolean handleWaypointPopupClick(double mouseX, double mouseY) {
        // Clicks are tested in order: fields, swatches, Add, Cancel and then outside the panel. A
        // click inside the panel that hits none of these is still consumed.
        int px = popupLeft();
        int py = popupTop();

        // Field click — give the clicked field focus
        EditBox[] fields = {waypointNameField, waypointXField, waypointYField, waypointZField};
        for (EditBox field : fields) {
            // The hit test uses each field's position and size as set during the last draw, so the
            // clickable area matches where the field appeared.
            if (field != null && field.m_94213_() &&
                    mouseX >= field.m_252754_() && mouseX < field.m_252754_() + field.m_5711_() &&
                    mouseY >= field.m_252907_() && mouseY < field.m_252907_() + field.m_93694_()) {
                // Only focus the clicked field, blur others
                for (EditBox other : fields)
                    if (other != null) other.m_93692_(other == field);
                return true;
            }
        }

        // Color swatch click
        int swx = swatchRowX();
        int swy = py + ROW_COLOR_Y;
        // The vertical check is done once, then each slot's 8-pixel box is tested horizontally;
        // clicks in the 2-pixel gaps select nothing.
        if (mouseY >= swy && mouseY < swy + SWATCH_BOX) {
            for (int i = 0; i < SWATCH_COUNT; i++) {
                int cx = swx + i * SWATCH_SIZE;
                if (mouseX >= cx && mouseX < cx + SWATCH_BOX) { waypointColorIndex = i; return true; }
            }
        }

        // Add button
        int ax = btnAddX();
        int ay = btnRowY();
        if (mouseX >= ax && mouseX < ax + BTN_W && mouseY >= ay && mouseY < ay + BTN_H) {
            // A blank name becomes "Waypoint N", where N is one more than the current count; with
            // 3 waypoints, that is "Waypoint 4".
            String name = waypointNameField.m_94155_().trim();
            if (name.isEmpty()) name = "Waypoint " + (WaypointManager.getWaypoints().size() + 1);

            // Unparsable X and Z fall back to the point the popup was opened for, and an
            // unparsable Y falls back to 64.
            int wx = parseIntField(waypointXField, waypointPopupX);
            int wy = parseIntField(waypointYField, 64);
            int wz = parseIntField(waypointZField, waypointPopupZ);

            // When editing, the old entry is removed by its original name before the new one is
            // added, so a rename replaces the entry instead of adding a second one.
            String oldName = (contextMenuWaypoint != null) ? contextMenuWaypoint.name : null;
            if (oldName != null && WaypointManager.getWaypoints().stream().anyMatch(w -> w.name.equals(oldName)))
                WaypointManager.removeWaypoint(oldName);

            // The waypoint is stored with the selected colour's index, not its colour value.
            WaypointManager.addWaypoint(name, wx, wy, wz, waypointColorIndex);
            closeWaypointPopup();
            return true;
        }

        // Cancel button
        int cx2 = btnCancelX();
        int cy2 = btnRowY();
        if (mouseX >= cx2 && mouseX < cx2 + BTN_W && mouseY >= cy2 && mouseY < cy2 + BTN_H) {
            closeWaypointPopup();
            return true;
        }

        // Click outside panel -> dismiss popup
        if (mouseX < px || mouseX > px + POPUP_W ||
            mouseY < py || mouseY > py + POPUP_H) {
            // The panel edges count as inside, so a click exactly on the border does not dismiss
            // the popup.
            closeWaypointPopup();
        }
        return true; // always consume
    }

    // =======================================================================
    // Keyboard input
    // =======================================================================

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go only to the focused, visible field; with the popup open, nothing
        // reaches the parent Screen.
        if (waypointPopupOpen) {
            for (EditBox f : new EditBox[]{waypointNameField, waypointXField, waypointYField, waypointZField}) {
                if (f != null && f.m_94213_() && f.m_93696_()) {
                    f.m_5534_(codePoint, modifiers);
                    return true;
                }
            }
            return true; // nothing focused but popup is open, swallow input
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the popup is open, every key is consumed, so keys handled by the parent Screen do
        // nothing until it closes.
        if (waypointPopupOpen) {
            if (keyCode == 256) { // Escape
                closeWaypointPopup();
                return true;
            }
            if (keyCode == 257) {
                // Enter -> submit (Add)
                handleWaypointPopupClick(btnAddX() + BTN_W / 2.0, btnRowY() + BTN_H / 2.0);
                return true;
            }
            // Tab cycles through fields
            if (keyCode == 258) {
                EditBox[] seq = {waypointNameField, waypointXField, waypointYField, waypointZField};
                int focused = -1;
                for (int i = 0; i < seq.length; i++) {
                    if (seq[i] != null && seq[i].m_93696_()) { focused = i; break; }
                }
                // With no field focused, focused is -1 and next is 0, the name field; from the Z
                // field (3), next wraps to 0.
                int next = (focused + 1) % seq.length;
                // Blur current
                if (focused >= 0 && seq[focused] != null) seq[focused].m_93692_(false);
                // Focus next
                if (seq[next] != null) seq[next].m_93692_(true);
                return true;
            }
            // Other keys, such as Backspace and the arrow keys, go to the focused field only.
            for (EditBox f : new EditBox[]{waypointNameField, waypointXField, waypointYField, waypointZField}) {
                if (f != null && f.m_93696_()) {
                    f.m_7933_(keyCode, scanCode, modifiers);
                    return true;
                }
            }
            return true;
        }
        // Let Screen handle default keys
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // =======================================================================
    // Utility helpers
    // =======================================================================

    /** Parse an EditBox value into int, with fallback if invalid. */
    private static int parseIntField(EditBox field, int fallback) {
        // Any parse failure, including empty text or a lone minus sign, yields the fallback.
        if (field == null) return fallback;
        try { return Integer.parseInt(field.m_94155_().trim()); }
        catch (Exception e) { return fallback; }
    }

    /** Find the waypoint entry whose dot is under the given screen position, or null. */
    private WaypointManager.WaypointEntry getWaypointAtScreen(double mouseX, double mouseY) {
        // 60 / zoom clamped to 5..12 pixels, with zoom floored at 0.5: zoom 2 gives 30, capped at
        // 12; zoom 8 gives 7.5; zoom 16 gives 3.75, raised to 5.
        double hitRadius = Math.max(5.0, Math.min(12.0, 60.0 / Math.max(zoom, 0.5)));
        for (WaypointManager.WaypointEntry wp : WaypointManager.getWaypoints()) {
            double dotX = this.f_96543_  / 2.0 + (wp.x - panXBlocks) * zoom;
            double dotY = this.f_96544_ / 2.0 + (wp.z - panYBlocks) * zoom;
            double dx = mouseX - dotX, dy = mouseY - dotY;
            // Distances are compared squared to skip a square root; with overlapping pins, the
            // first one in list order wins.
            if (dx * dx + dy * dy <= hitRadius * hitRadius) return wp;
        }
        return null;
    }

    private void openContextMenu(WaypointManager.WaypointEntry wp, int mouseX, int mouseY) {
        waypointContextMenuOpen = true;
        contextMenuWaypoint     = wp;
        // The menu opens at the cursor but is pulled left or up so it ends at least 4 pixels
        // inside the screen edges.
        contextMenuX = Math.min(mouseX, this.f_96543_  - CTX_W - 4);
        contextMenuY = Math.min(mouseY, this.f_96544_ - CTX_H - 4);
    }

    private void closeContextMenu() {
        waypointContextMenuOpen = false;
        contextMenuWaypoint     = null;
    }

    private boolean handleContextMenuClick(double mouseX, double mouseY) {
        // Returns false only when the menu state is inconsistent; every other click is consumed.
        if (!waypointContextMenuOpen || contextMenuWaypoint == null) return false;
        int mx = contextMenuX, my = contextMenuY;
        int bx = mx + 4;

        // Edit button -> open editor popup populated with waypoint data
        int by1 = my + CTX_BTN1_Y;
        if (mouseX >= bx && mouseX < bx + CTX_BTN_W && mouseY >= by1 && mouseY < by1 + CTX_BTN_H) {
            // closeContextMenu clears contextMenuWaypoint, so the entry is captured first.
            WaypointManager.WaypointEntry wp = contextMenuWaypoint; // capture before closing
            String oldWaypointName = wp.name;
            closeContextMenu();
            waypointPopupOpen  = true;
            waypointPopupX     = wp.x;
            waypointPopupZ     = wp.z;
            // The swatch selection starts at the waypoint's stored colour index.
            waypointColorIndex = wp.color;
            waypointNameField.m_94144_(wp.name);
            waypointNameField.m_94194_(true);
            waypointXField.m_94144_(String.valueOf(wp.x));
            waypointXField.m_94194_(true);
            waypointYField.m_94144_(String.valueOf(wp.y));
            waypointYField.m_94194_(true);
            waypointZField.m_94144_(String.valueOf(wp.z));
            waypointZField.m_94194_(true);
            waypointNameField.m_93692_(true);
            this.m_7522_(waypointNameField);
            // contextMenuWaypoint is set again after closing the menu, this time to a copy holding
            // the original name, which marks the popup as an edit for the Add handler.
            contextMenuWaypoint = new WaypointManager.WaypointEntry(oldWaypointName, wp.x, wp.y, wp.z, wp.color);
            return true;
        }

        // Remove button
        int by2 = my + CTX_BTN2_Y;
        if (mouseX >= bx && mouseX < bx + CTX_BTN_W && mouseY >= by2 && mouseY < by2 + CTX_BTN_H) {
            // Removal is by name, so entries sharing that name are handled however
            // WaypointManager.removeWaypoint treats duplicate names.
            WaypointManager.removeWaypoint(contextMenuWaypoint.name);
            closeContextMenu();
            return true;
        }

        // Clicks inside the menu but off both buttons keep it open; clicks outside close it.
        // Either way the click is consumed.
        if (mouseX < mx || mouseX > mx + CTX_W || mouseY < my || mouseY > my + CTX_H)
            closeContextMenu();
        return true; // always consume
    }

    /**
     * Gates right-click placement, the right-click hint and the larger pin margin.
     */
    private boolean hasRecordSkill() { return getRecordLevel() > 0; }

    /**
     * Returns 0 when there is no player or no spider data; otherwise it reads the skill levels
     * described below.
     */
    private int getRecordLevel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0;
        return SpiderCapability
                .getSpiderData(mc.f_91074_)
                .map((PlayerSpiderData data) -> {
                    // Wisdom counts as Record level 10
                    SkillInstance wisdomSi = data.getSkillInstance("wisdom");
                    // An enabled Wisdom skill at any level above 0 counts as Record level 10,
                    // whatever the Record skill's own level is.
                    if (wisdomSi != null && wisdomSi.getLevel() > 0 && wisdomSi.isEnabled()) return 10;
                    // Otherwise use the Record skill level
                    SkillInstance si = data.getSkillInstance("record");
                    if (si != null && si.getLevel() > 0 && si.isEnabled()) return si.getLevel();
                    return 0;
                }).orElse(0);
    }

    @Override public boolean m_7043_() { return false; }
}
