/*
 * Provides a two-mode team screen. Mode 2 lists up to five pending invitations, each with Accept
 * and Decline buttons. Any other mode shows the leader, the team members, Kick buttons when the
 * local player leads, and a Leave Team button. Data arrives after opening through
 * setInvitationData or setTeamData, called on the instance from getInstance; each call rebuilds
 * the buttons so they match the current lists. Buttons report actions through static
 * CooperationPacket calls, and drawing uses the same startY and rowHeight grid the buttons are
 * placed on. open() always replaces the static instance and closing clears it.
 */
package com.aldeto.mod.client.gui.leadership;

import com.aldeto.mod.network.CooperationPacket;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CooperationGuiScreen extends Screen {
    /**
     * Set by open() and cleared on close, so getInstance() returns null when no such screen is
     * open; callers must handle that.
     */
    private static CooperationGuiScreen INSTANCE;
    /**
     * 2 selects invitation mode; every other value selects team mode.
     */
    private final int mode;

    // Layout frame sizes
    public static final int WIDTH = 320;
    public static final int HEIGHT = 220;
    private int guiLeft;
    private int guiTop;

    // Custom Color palette - Deep Cyber-Space / Enterprise Arcane UI
    private static final int COLOR_WINDOW_BG = 0xF50A0612; // Dark space purple
    private static final int COLOR_CARD_BG = 0x401F1633;   // Glass panel layer
    private static final int COLOR_CARD_HOVER = 0x70322354; // Brighter active panel 
    private static final int COLOR_MAIN_GLOW = 0xFF7B3FE3; // Vibrant indigo-purple accent
    private static final int COLOR_INNER_FRAME = 0xFF23163D; // Soft inner structure

    private static final int BTN_NEUTRAL_BG = 0x80361C59;
    private static final int BTN_NEUTRAL_GLOW = 0xFF9D66F2;
    
    private static final int BTN_ACCEPT_BG = 0x80124D31;
    private static final int BTN_ACCEPT_GLOW = 0xFF26D980;
    
    private static final int BTN_DECLINE_BG = 0x805C1E1E;
    private static final int BTN_DECLINE_GLOW = 0xFFFF4545;

    // Invitation and team data shown on the screen
    private List<UUID> invitationList = new ArrayList<>();
    private List<String> inviterNames = new ArrayList<>();
    /**
     * Insertion order sets the row order, both for Kick button placement and for the drawn member
     * rows.
     */
    private Set<UUID> teamMembers = new LinkedHashSet<>();
    private UUID leaderId;
    /**
     * Resolved once in setTeamData and not updated afterwards.
     */
    private String leaderName = "";
    private boolean isLeader = false;

    public CooperationGuiScreen(int mode) {
        super(Component.m_237113_(mode == 2 ? "Invitations" : "Team"));
        this.mode = mode;
    }

    public static void open(int mode) {
        INSTANCE = new CooperationGuiScreen(mode);
        Minecraft.m_91087_().m_91152_(INSTANCE);
    }

    public static CooperationGuiScreen getInstance() {
        return INSTANCE;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        refreshScreenWidgets();
    }

    /**
     * Rebuilds every button from the current data and screen size. It runs on screen setup, after
     * each data setter, and after a decline. guiLeft and guiTop are computed before the size
     * check, so drawing still has an origin.
     */
    private void refreshScreenWidgets() {
        this.m_169413_();
        this.guiLeft = (this.f_96543_ - WIDTH) / 2;
        this.guiTop = (this.f_96544_ - HEIGHT) / 2;

        if (this.f_96543_ == 0 || this.f_96544_ == 0) return; // Skip widget layout until the screen has a size

        if (mode == 2) { // INVITATION MANAGEMENT MODE
            int startY = guiTop + 42;
            int rowHeight = 26;
            int btnW = 54;
            int btnH = 16;

            // Buttons are made for only the first five invitations, matching the five drawn rows;
            // later invitations are hidden and cannot be acted on until earlier ones are removed.
            for (int i = 0; i < invitationList.size() && i < 5; i++) {
                UUID inviterId = invitationList.get(i);
                int index = i;
                int currentY = startY + (i * rowHeight);

                // Accept Action Button
                int acceptX = guiLeft + WIDTH - 12 - btnW * 2 - 4;
                // Accept sits 4 px left of Decline. With WIDTH 320 and 54 px buttons, Accept
                // starts at guiLeft + 196 and Decline at guiLeft + 254.
                this.m_142416_(createStylizedButton(acceptX, currentY + 5, btnW, btnH, "Accept", 
                        BTN_ACCEPT_BG, BTN_ACCEPT_GLOW, b -> {
                    CooperationPacket.sendInvitationResponse(inviterId, true);
                    this.m_7379_();
                }));

                // Decline Action Button
                int declineX = guiLeft + WIDTH - 12 - btnW;
                this.m_142416_(createStylizedButton(declineX, currentY + 5, btnW, btnH, "Decline", 
                        BTN_DECLINE_BG, BTN_DECLINE_GLOW, b -> {
                    CooperationPacket.sendInvitationResponse(inviterId, false);
                    // Decline keeps the screen open. The captured index removes this row locally,
                    // and the rebuild moves later rows and their buttons up.
                    removeInvitationSafely(index);
                }));
            }
        } else { // TEAM DISPLAY MODE
            int startY = guiTop + 62;
            int rowHeight = 26;
            int kickW = 44;
            int kickH = 16;

            // Add kick buttons for the other members if the current player is the leader
            int i = 0;
            // If there is no local player, selfId is null, and a leader then sees a Kick button on
            // every member, including their own row.
            Player self = Minecraft.m_91087_().f_91074_;
            UUID selfId = self != null ? self.m_20148_() : null;

            for (UUID memberId : teamMembers) {
                // The counter advances for every member, not just those with a button, so Kick
                // buttons line up with the drawn rows even when the leader's own row has none.
                if (isLeader && !memberId.equals(selfId)) {
                    int currentY = startY + (i * rowHeight);
                    int kickX = guiLeft + WIDTH - 12 - kickW;
                    this.m_142416_(createStylizedButton(kickX, currentY + 5, kickW, kickH, "Kick", 
                            BTN_DECLINE_BG, BTN_DECLINE_GLOW, b -> {
                        CooperationPacket.sendKickMember(memberId);
                    }));
                }
                i++;
            }

            // Bottom main footer action button
            int leaveW = 110;
            int leaveH = 20;
            // Centres the Leave Team button: 320 / 2 - 110 / 2 = 105 px from the left, with its
            // bottom 12 px above the panel's lower edge.
            this.m_142416_(createStylizedButton(guiLeft + (WIDTH / 2) - (leaveW / 2), guiTop + HEIGHT - leaveH - 12, leaveW, leaveH, "Leave Team", 
                    BTN_NEUTRAL_BG, BTN_NEUTRAL_GLOW, b -> {
                CooperationPacket.sendLeaveTeam();
                this.m_7379_();
            }));
        }
    }

    /**
     * Creates a flat button with a tinted background, an outline and a centered label.
     */
    private Button createStylizedButton(int x, int y, int width, int height, String text, 
                                        int baseBg, int glowColor, Button.OnPress pressable) {
        // Anonymous Button subclass that replaces its own drawing; the last constructor argument
        // returns the supplier's value unchanged.
        return new Button(x, y, width, height, Component.m_237113_(text), pressable, (supplier) -> supplier.get()) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                boolean hovered = this.m_198029_();
                
                // Fill Subtle background
                int alphaBg = (hovered) ? (baseBg | 0x60000000) : baseBg;
                // On hover, OR-ing 0x60000000 raises the alpha byte: 0x80124D31 becomes
                // 0xE0124D31, a more opaque fill.
                graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, alphaBg);

                // Outer slim vector frame
                int borderCol = (hovered) ? glowColor : COLOR_INNER_FRAME;
                graphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, borderCol);

                // Clean centered text alignment
                int textCol = (hovered) ? 0xFFFFFFFF : 0xFFD5C8EE;
                // The label is centred assuming 8 px text, so a 16 px button draws it 4 px below
                // its top.
                graphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), 
                        this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, textCol);
            }
        };
    }

    /**
     * The bounds check ignores a stale index; a name is removed only if one exists at that index,
     * since the names list may be shorter.
     */
    private void removeInvitationSafely(int index) {
        if (index >= 0 && index < invitationList.size()) {
            invitationList.remove(index);
            if (index < inviterNames.size()) inviterNames.remove(index);
            refreshScreenWidgets();
        }
    }

    /**
     * Draws the frame and header, then the dashboard for the current mode, and finally the
     * widgets, so the buttons appear above the row panels.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics); // Fade out background standard vignette

        // Core structural panel layout
        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_WINDOW_BG);
        
        // Enclosed Vector Outlines
        graphics.m_280637_(guiLeft, guiTop, WIDTH, HEIGHT, COLOR_MAIN_GLOW);
        graphics.m_280637_(guiLeft + 1, guiTop + 1, WIDTH - 2, HEIGHT - 2, 0xFF000000);
        graphics.m_280637_(guiLeft + 2, guiTop + 2, WIDTH - 4, HEIGHT - 4, COLOR_INNER_FRAME);

        // Top Header Branding
        graphics.m_280024_(guiLeft + 3, guiTop + 3, guiLeft + WIDTH - 3, guiTop + 30, 0x507B3FE3, 0x101F1633);
        graphics.m_280509_(guiLeft + 3, guiTop + 30, guiLeft + WIDTH - 3, guiTop + 31, COLOR_INNER_FRAME);

        String titleText = (mode == 2) ? "PENDING INVITATIONS" : "TEAM INTERFACE";
        graphics.m_280056_(this.f_96547_, titleText, guiLeft + 14, guiTop + 11, COLOR_MAIN_GLOW, false);
        
        // Header version label
        graphics.m_280056_(this.f_96547_, "v1.2", guiLeft + WIDTH - 14 - this.f_96547_.m_92895_("v1.2"), guiTop + 11, 0x40FFFFFF, false);

        if (mode == 2) {
            renderInvitationDashboard(graphics, mouseX, mouseY);
        } else {
            renderTeamDashboard(graphics, mouseX, mouseY);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderInvitationDashboard(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = guiTop + 42;
        int rowHeight = 26;

        // With no invitations, a centred message replaces the rows; no buttons exist in that case,
        // because the rebuild loop made none.
        if (invitationList.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "No active incoming connection requests found.", 
                    guiLeft + (WIDTH / 2), guiTop + 110 - 4, 0x50BBAED4);
        } else {
            for (int i = 0; i < invitationList.size() && i < 5; i++) {
                int currentY = startY + (i * rowHeight);
                
                // A row's panel and hover area are rowHeight - 2 px tall, leaving a 2 px gap
                // between rows that belongs to neither.
                boolean isRowHovered = mouseX >= guiLeft + 10 && mouseX <= guiLeft + WIDTH - 10 && 
                                       mouseY >= currentY && mouseY < currentY + rowHeight - 2;

                // Individual row styling
                graphics.m_280509_(guiLeft + 10, currentY, guiLeft + WIDTH - 10, currentY + rowHeight - 2, 
                        isRowHovered ? COLOR_CARD_HOVER : COLOR_CARD_BG);
                graphics.m_280637_(guiLeft + 10, currentY, WIDTH - 20, rowHeight - 2, 
                        isRowHovered ? COLOR_MAIN_GLOW : COLOR_INNER_FRAME);

                // Falls back to "Unknown Entity" when there are fewer names than inviters.
                String name = (i < inviterNames.size()) ? inviterNames.get(i) : "Unknown Entity";
                graphics.m_280056_(this.f_96547_, "§7From: §f" + name, guiLeft + 18, currentY + 7, 0xFFFFFFFF, false);
            }
        }
    }

    private void renderTeamDashboard(GuiGraphics graphics, int mouseX, int mouseY) {
        // Top section showing the leader
        int leaderBoxY = guiTop + 38;
        graphics.m_280509_(guiLeft + 10, leaderBoxY, guiLeft + WIDTH - 10, leaderBoxY + 18, 0x207B3FE3);
        graphics.m_280637_(guiLeft + 10, leaderBoxY, WIDTH - 20, 18, COLOR_INNER_FRAME);
        
        // The § codes in these strings set text colours inline, so the fixed colour argument only
        // affects text before the first code.
        String headerLabel = isLeader ? "§b⚡ STATUS: §fParty Leader" : "§7⚡ LEADER: §b" + leaderName;
        graphics.m_280056_(this.f_96547_, headerLabel, guiLeft + 16, leaderBoxY + 5, 0xFFFFFFFF, false);

        int startY = guiTop + 62;
        int rowHeight = 26;

        if (teamMembers.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "§d• §7No team parameters active. Solo operations engaged.", 
                    guiLeft + 16, startY + 6, 0x80BBAED4, false);
        } else {
            int i = 0;
            for (UUID memberId : teamMembers) {
                int currentY = startY + (i * rowHeight);
                
                boolean isRowHovered = mouseX >= guiLeft + 10 && mouseX <= guiLeft + WIDTH - 10 && 
                                       mouseY >= currentY && mouseY < currentY + rowHeight - 2;

                // Base panel coloring
                graphics.m_280509_(guiLeft + 10, currentY, guiLeft + WIDTH - 10, currentY + rowHeight - 2, 
                        isRowHovered ? COLOR_CARD_HOVER : COLOR_CARD_BG);
                
                // Border color marks the leader and the hovered row
                boolean isMemberLeader = memberId.equals(leaderId);
                // The leader's border colour takes priority over the hover colour.
                int border = isMemberLeader ? 0x906233B3 : (isRowHovered ? COLOR_MAIN_GLOW : COLOR_INNER_FRAME);
                graphics.m_280637_(guiLeft + 10, currentY, WIDTH - 20, rowHeight - 2, border);

                // Name identification retrieval logic
                String name = getPlayerName(memberId);
                String namePrefix = isMemberLeader ? "§6★  §f" : "§7•  §f";
                graphics.m_280056_(this.f_96547_, namePrefix + name, guiLeft + 18, currentY + 7, 0xFFFFFFFF, false);
                
                i++;
            }
        }
    }

    /**
     * Tries the local player's own name first, then a linear scan of the client's player info
     * entries, and returns "Player" when neither matches, including for a null id.
     */
    private String getPlayerName(UUID playerId) {
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20148_().equals(playerId)) {
            return Minecraft.m_91087_().f_91074_.m_7755_().getString();
        }
        if (Minecraft.m_91087_().m_91403_() != null) {
            Collection<PlayerInfo> playerMap = Minecraft.m_91087_().m_91403_().m_105142_();
            for (PlayerInfo entry : playerMap) {
                GameProfile profile = entry.m_105312_();
                if (profile.getId().equals(playerId)) return profile.getName();
            }
        }
        return "Player";
    }

    /**
     * Keeps the given lists as they are, without copying; a later decline removes from these same
     * list objects.
     */
    public void setInvitationData(List<UUID> inviters, List<String> names) {
        this.invitationList = inviters;
        this.inviterNames = names;
        refreshScreenWidgets();
    }

    /**
     * The leader's name is looked up once here; a null leader resolves to "Player".
     */
    public void setTeamData(Set<UUID> members, UUID leader, boolean isLeader) {
        this.teamMembers = members;
        this.leaderId = leader;
        this.isLeader = isLeader;
        this.leaderName = getPlayerName(leader);
        refreshScreenWidgets();
    }

    /**
     * Clears the static instance before the normal close, so getInstance() returns null
     * afterwards.
     */
    @Override
    public void m_7379_() {
        INSTANCE = null;
        super.m_7379_();
    }
}
