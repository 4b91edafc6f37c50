/*
 * Runs a two-player trade of skills and inventory items on the server. handleTradeRequest creates
 * a pending session and invites the target, handleInviteResponse opens the trade screens,
 * handleTradeUpdate records each side's selections and rebroadcasts them, and handleTradeConfirm
 * finalizes once both sides have confirmed. All state lives in two static maps: SESSIONS holds
 * live sessions and AGREED_ITEMS holds the item copies each confirmer agreed to, and removeSession
 * clears both together. Any selection change wipes both confirmations. executeTrade re-checks the
 * offered slots against the agreed copies before moving anything, then moves skills first and
 * items second, and syncs both players.
 */
package com.aldeto.mod.core.merchant;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantInvitePacket;
import com.aldeto.mod.network.merchant.MerchantTradeClosePacket;
import com.aldeto.mod.network.merchant.MerchantTradeOpenPacket;
import com.aldeto.mod.network.merchant.MerchantTradeResultPacket;
import com.aldeto.mod.network.merchant.MerchantTradeUpdatePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MerchantTradeManager {

    /**
     * Holds both participants by UUID, the creation time used for expiry, and three per-player
     * maps keyed by UUID. The record's fields are fixed, but the maps are plain HashMaps that the
     * handlers change in place.
     */
    private record TradeSession(
            UUID initiator,
            UUID partner,
            long created,
            Map<UUID, Set<Integer>> selectedItemSlots,
            Map<UUID, Set<String>> selectedSkills,
            Map<UUID, Boolean> confirmed
    ) {}

    /**
     * Live sessions, keyed by the random id handed to clients. The key is not stored in the
     * record, which is why removal scans the values instead.
     */
    private static final Map<UUID, TradeSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), measured from creation. Expired
     * sessions are only swept when a new trade request arrives, not by the other handlers.
     */
    private static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000L;
    // Per session: confirming player -> copies of the other player's offered slots at confirm time
    private static final Map<TradeSession, Map<UUID, Map<Integer, ItemStack>>> AGREED_ITEMS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Validates the request, sweeps expired sessions, registers a new session and sends the invite
     * packet to the target. Every failure path replies to the initiator and returns before any
     * session is created.
     */
    public static void handleTradeRequest(ServerPlayer initiator, UUID targetUuid) {
        // Compares the initiator's UUID with the requested one, so a player cannot open a session
        // with themselves.
        if (initiator.m_20148_().equals(targetUuid)) {
            initiator.m_5661_(Component.m_237113_("\u00a7cYou cannot trade with yourself."), true);
            return;
        }

        // Looks the target up through the initiator's server player list; a null result means the
        // target is not connected.
        ServerPlayer target = initiator.m_20194_().m_6846_().m_11259_(targetUuid);
        if (target == null) {
            initiator.m_5661_(Component.m_237113_("\u00a7cPlayer is no longer online."), true);
            return;
        }

        PlayerSpiderData initData = SpiderCapability.get(initiator);
        PlayerSpiderData targData = SpiderCapability.get(target);
        if (initData == null || targData == null) {
            initiator.m_5661_(Component.m_237113_("\u00a7cTrade failed: capability error."), true);
            return;
        }
        // Only the initiator must hold the 'merchant' skill; the target's skills are not checked
        // here.
        if (!initData.hasSkill("merchant")) {
            initiator.m_5661_(Component.m_237113_("\u00a7cYou need the Merchant skill to trade."), true);
            return;
        }

        // Sweeps every expired session, whoever owns it. For example, a session created at t=0 is
        // removed by a request at t=300001 but kept at t=300000, because the test is strictly
        // greater.
        long now = System.currentTimeMillis();
        // The matches are collected into a list first, so removeSession, which itself scans
        // SESSIONS.values(), runs only after the stream over that map has finished.
        SESSIONS.values().stream()
                .filter(s -> now - s.created() > SESSION_TIMEOUT_MS)
                .toList()
                .forEach(MerchantTradeManager::removeSession);

        UUID sessionId = UUID.randomUUID();
        // The session starts with empty selection and confirmation maps. A player with no entry is
        // later treated as offering nothing and as not confirmed.
        SESSIONS.put(sessionId, new TradeSession(
                initiator.m_20148_(),
                targetUuid,
                System.currentTimeMillis(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>()
        ));

        // The client receives the session id and must echo it in handleInviteResponse; the
        // initiator's UUID and display name go along for the prompt.
        NetworkManager.sendToPlayer(target, new MerchantInvitePacket(
                sessionId,
                initiator.m_20148_(),
                initiator.m_7755_().getString()
        ));
        initiator.m_5661_(Component.m_237113_("\u00a7b[Merchant] \u00a7fInvitation sent to \u00a7e" + target.m_7755_().getString()), false);
    }

    /**
     * Resolves the invite for the invited player. A missing id, a wrong recipient, a decline or an
     * offline initiator all end the flow here; only an accept with both players online opens the
     * trade screens.
     */
    public static void handleInviteResponse(ServerPlayer target, UUID sessionId, boolean accept) {
        TradeSession session = SESSIONS.get(sessionId);
        if (session == null) {
            target.m_5661_(Component.m_237113_("\u00a7c[Merchant] Trade invitation expired."), true);
            return;
        }
        // Only the stored partner may answer, so another client that learns the id cannot accept
        // in their place.
        if (!session.partner().equals(target.m_20148_())) {
            target.m_5661_(Component.m_237113_("\u00a7c[Merchant] This invitation is not for you."), true);
            return;
        }
        // A decline notifies the initiator only if they are still online, and removes the id
        // directly from SESSIONS. AGREED_ITEMS needs no cleanup, since nothing can have been
        // confirmed yet.
        if (!accept) {
            ServerPlayer initiator = target.m_20194_().m_6846_().m_11259_(session.initiator());
            if (initiator != null) {
                initiator.m_5661_(Component.m_237113_("\u00a7c[Merchant] \u00a7e" + target.m_7755_().getString() + " \u00a7cdeclined the trade."), false);
            }
            target.m_5661_(Component.m_237113_("\u00a7c[Merchant] You declined the trade."), false);
            SESSIONS.remove(sessionId);
            return;
        }

        ServerPlayer initiator = target.m_20194_().m_6846_().m_11259_(session.initiator());
        if (initiator == null) {
            target.m_5661_(Component.m_237113_("\u00a7c[Merchant] Initiator is no longer online."), true);
            SESSIONS.remove(sessionId);
            return;
        }

        // The session keeps its original creation time, so the five-minute expiry still counts
        // from the invite rather than from acceptance.
        openTradeGui(initiator, target, sessionId);
    }

    /**
     * Sends each side an open packet describing the other. If either capability is missing it
     * returns without sending anything and leaves the session in place.
     */
    private static void openTradeGui(ServerPlayer initiator, ServerPlayer target, UUID sessionId) {
        PlayerSpiderData initData = SpiderCapability.get(initiator);
        PlayerSpiderData targData = SpiderCapability.get(target);
        if (initData == null || targData == null) {
            return;
        }

        // A player holding any ruler title or the 'concealment' skill is hidden from the other
        // side. The two flags are computed independently, so one side can be hidden while the
        // other is not.
        boolean p1CanSeeP2 = !targData.hasAnyRulerTitle() && !targData.hasSkill("concealment");
        boolean p2CanSeeP1 = !initData.hasAnyRulerTitle() && !initData.hasSkill("concealment");

        // The initiator's packet carries true and the target's carries false, which tells each
        // client its role in the session.
        sendTradeOpen(initiator, target, sessionId, true, p1CanSeeP2);
        sendTradeOpen(target, initiator, sessionId, false, p2CanSeeP1);

        initiator.m_5661_(Component.m_237113_("\u00a7b[Merchant] \u00a7fTrade opened with \u00a7e" + target.m_7755_().getString()), false);
        target.m_5661_(Component.m_237113_("\u00a7b[Merchant] \u00a7f\u00a7e" + initiator.m_7755_().getString() + " \u00a7fhas opened a trade with you."), false);
    }

    /**
     * Builds one open packet for receiver about partner. When the partner is hidden, the skill and
     * inventory arrays are sent empty rather than null, while the partner's UUID and name are
     * still sent.
     */
    private static void sendTradeOpen(ServerPlayer receiver, ServerPlayer partner, UUID sessionId, boolean isInitiator, boolean partnerVisible) {
        SpiderCapability.get(receiver);
        PlayerSpiderData partData = SpiderCapability.get(partner);
        String[] partnerSkills = partnerVisible ? partData.getSkills().toArray(new String[0]) : new String[0];
        ItemStack[] partnerInventory = partnerVisible ? serializeInventory(partner.m_150109_()) : new ItemStack[0];

        NetworkManager.sendToPlayer(receiver, new MerchantTradeOpenPacket(
                isInitiator,
                sessionId,
                partner.m_20148_(),
                partner.m_7755_().getString(),
                partnerVisible,
                partnerSkills,
                partnerInventory
        ));
    }

    /**
     * Returns one entry per inventory slot in slot order, so the array index equals the slot index
     * on the client. Slots that m_41619_ flags get the shared ItemStack.f_41583_ constant, and
     * every other slot is copied, so the packet does not hold the live stacks.
     */
    private static ItemStack[] serializeInventory(Inventory inv) {
        ItemStack[] arr = new ItemStack[inv.m_6643_()];
        for (int i = 0; i < arr.length; i++) {
            ItemStack stack = inv.m_8020_(i);
            arr[i] = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        }
        return arr;
    }

    /**
     * Replaces, rather than merges, the sender's whole skill and slot selection with the lists
     * from the client, then pushes the new state to both sides. Unknown session ids and
     * non-participants are ignored silently.
     */
    public static void handleTradeUpdate(ServerPlayer player, UUID sessionId, String[] selectedSkills, int[] selectedItemSlots) {
        TradeSession session = SESSIONS.get(sessionId);
        if (session == null) {
            return;
        }
        if (!session.initiator().equals(player.m_20148_()) && !session.partner().equals(player.m_20148_())) {
            return;
        }

        // Null and empty entries are dropped, and duplicates collapse in the set. Skill ids are
        // not checked against what the player owns here; executeTrade skips any skill the offerer
        // does not hold.
        Set<String> skills = new HashSet<>();
        for (String s : selectedSkills) {
            if (s != null && !s.isEmpty()) {
                skills.add(s);
            }
        }
        session.selectedSkills().put(player.m_20148_(), skills);

        // Slots outside the range 0 to the inventory size minus one are dropped, for example -1 or
        // the size itself, so later slot reads in snapshotSlots and executeTrade stay in range.
        Set<Integer> slots = new HashSet<>();
        int inventorySize = player.m_150109_().m_6643_();
        for (int slot : selectedItemSlots) {
            if (slot >= 0 && slot < inventorySize) {
                slots.add(slot);
            }
        }
        session.selectedItemSlots().put(player.m_20148_(), slots);

        // Any change clears both players' confirmations, so a confirm always refers to the latest
        // offer. Both players must then confirm again, which also refreshes their AGREED_ITEMS
        // copies.
        session.confirmed().clear();

        broadcastState(session);
    }

    /**
     * Pushes the current state to both participants, each seeing the other's offer. If either
     * player is offline or lacks a capability, nothing is sent and the session stays.
     */
    private static void broadcastState(TradeSession session) {
        // With a null reference, lookupPlayer goes straight to the global server lookup; the
        // initiator then serves as the reference for finding the partner.
        ServerPlayer initiator = lookupPlayer(null, session.initiator());
        ServerPlayer partner = lookupPlayer(initiator, session.partner());
        if (initiator == null || partner == null) {
            return;
        }

        PlayerSpiderData initiatorData = SpiderCapability.get(initiator);
        PlayerSpiderData partnerData = SpiderCapability.get(partner);
        if (initiatorData == null || partnerData == null) {
            return;
        }

        boolean initiatorCanSeePartner = !partnerData.hasAnyRulerTitle() && !partnerData.hasSkill("concealment");
        boolean partnerCanSeeInitiator = !initiatorData.hasAnyRulerTitle() && !initiatorData.hasSkill("concealment");

        sendStateUpdate(initiator, partner, session, initiatorCanSeePartner, true);
        sendStateUpdate(partner, initiator, session, partnerCanSeeInitiator, false);
    }

    /**
     * Builds the receiver's view of the partner. The partner's full skills and inventory are
     * included only when visible, but the partner's selected skills, selected slots and stacks,
     * and confirmation flag are sent regardless of visibility.
     */
    private static void sendStateUpdate(ServerPlayer receiver, ServerPlayer partner, TradeSession session, boolean partnerVisible, boolean isInitiator) {
        Set<String> partnerSkillsSet = partnerVisible ? SpiderCapability.get(partner).getSkills() : Collections.emptySet();
        String[] partnerSkills = partnerSkillsSet.toArray(new String[0]);
        ItemStack[] partnerInventory = partnerVisible ? serializeInventory(partner.m_150109_()) : new ItemStack[0];

        Set<String> partnerSelected = session.selectedSkills().getOrDefault(partner.m_20148_(), Collections.emptySet());
        Set<Integer> partnerSlots = session.selectedItemSlots().getOrDefault(partner.m_20148_(), Collections.emptySet());

        // This stream and the slot-index array below iterate the same unmodified set, so entry i
        // of the stack array belongs to entry i of the slot array.
        ItemStack[] selectedItems = partnerSlots.stream()
                .map(slot -> {
                    ItemStack stack = partner.m_150109_().m_8020_(slot);
                    return stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
                })
                .toArray(ItemStack[]::new);

        NetworkManager.sendToPlayer(receiver, new MerchantTradeUpdatePacket(
                session.initiator(),
                session.partner(),
                partner.m_7755_().getString(),
                isInitiator,
                partnerVisible,
                session.confirmed().getOrDefault(partner.m_20148_(), false),
                partnerSkills,
                partnerInventory,
                partnerSelected.toArray(new String[0]),
                partnerSlots.stream().mapToInt(Integer::intValue).toArray(),
                selectedItems
        ));
    }

    /**
     * Records one player's confirmation, or cancels when confirm is false. The second confirmation
     * triggers executeTrade; otherwise both players are told who is waiting and the state is
     * rebroadcast.
     */
    public static void handleTradeConfirm(ServerPlayer player, UUID sessionId, boolean confirm) {
        TradeSession session = SESSIONS.get(sessionId);
        if (session == null) {
            sendResult(player, sessionId, MerchantTradeResultPacket.ResultType.FAIL_ERROR, "Trade session expired.");
            return;
        }

        UUID partnerUuid = session.partner();
        // This always resolves session.partner(), so when the caller is the partner this is the
        // caller themselves; the initiator is then looked up separately below.
        ServerPlayer partner = player.m_20194_().m_6846_().m_11259_(partnerUuid);
        if (partner == null) {
            // If the partner is offline, the session is dropped and only the caller is told.
            removeSession(session);
            sendResult(player, sessionId, MerchantTradeResultPacket.ResultType.FAIL_ERROR, "Partner disconnected.");
            return;
        }

        // Callers who are neither participant are ignored without a reply.
        if (!session.initiator().equals(player.m_20148_()) && !session.partner().equals(player.m_20148_())) {
            return;
        }

        // A confirm of false cancels the whole trade rather than just withdrawing a confirmation.
        if (!confirm) {
            closeTrade(session, player);
            return;
        }

        session.confirmed().put(player.m_20148_(), true);
        // The offerer is the other participant, whose offered slots the caller is agreeing to.
        ServerPlayer offerer = session.initiator().equals(player.m_20148_())
                ? partner
                : lookupPlayer(player, session.initiator());
        if (offerer != null) {
            // Stores a copy of the offerer's currently selected slots under the caller's UUID,
            // replacing any earlier copy. If the offerer cannot be found, no copy is stored, and
            // the match check in executeTrade then fails.
            AGREED_ITEMS.computeIfAbsent(session, s -> new ConcurrentHashMap<>())
                    .put(player.m_20148_(), snapshotSlots(offerer, session));
        }

        boolean p1Confirmed = session.confirmed().getOrDefault(session.initiator(), false);
        boolean p2Confirmed = session.confirmed().getOrDefault(session.partner(), false);

        // Missing entries count as not confirmed, so this is true only once both players have
        // confirmed since the last update.
        if (p1Confirmed && p2Confirmed) {
            executeTrade(session);
        } else {
            player.m_5661_(Component.m_237113_("\u00a7b[Merchant] \u00a7fWaiting for partner confirmation..."), false);
            ServerPlayer other = session.initiator().equals(player.m_20148_())
                    ? partner
                    : lookupPlayer(player, session.initiator());
            // The rebroadcast happens only when the other player was found, letting that client
            // show the confirmed flag.
            if (other != null) {
                other.m_5661_(Component.m_237113_("\u00a7b[Merchant] \u00a7fPartner confirmed. Click Confirm to complete."), false);
                broadcastState(session);
            }
        }
    }

    /**
     * Performs the agreed exchange: it verifies both players and their offered slots, rejects
     * banned or unique skills, moves skills in both directions, moves items, then syncs both
     * players and reports success. Every path ends with removeSession.
     */
    private static void executeTrade(TradeSession session) {
        ServerPlayer p1 = lookupPlayer(null, session.initiator());
        ServerPlayer p2 = lookupPlayer(p1, session.partner());
        if (p1 == null || p2 == null) {
            removeSession(session);
            return;
        }

        PlayerSpiderData d1 = SpiderCapability.get(p1);
        PlayerSpiderData d2 = SpiderCapability.get(p2);
        if (d1 == null || d2 == null) {
            removeSession(session);
            return;
        }

        // Each player's stored copy describes the other player's offer, so p2's copy is checked
        // against p1's slots and p1's copy against p2's. A missing copy counts as a mismatch, so
        // items changed after confirming abort the trade before anything moves.
        Map<UUID, Map<Integer, ItemStack>> agreed = AGREED_ITEMS.getOrDefault(session, Collections.emptyMap());
        if (!snapshotMatches(agreed.get(p2.m_20148_()), p1, session)
                || !snapshotMatches(agreed.get(p1.m_20148_()), p2, session)) {
            sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_ERROR, "Offered items changed.");
            sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_ERROR, "Offered items changed.");
            removeSession(session);
            return;
        }

        // Selections are named by their owner: the initiator's set is what it gives, and the
        // partner's set is what the initiator receives.
        Set<String> p1Skills = session.selectedSkills().getOrDefault(p1.m_20148_(), Collections.emptySet());
        Set<String> p2Skills = session.selectedSkills().getOrDefault(p2.m_20148_(), Collections.emptySet());
        Set<Integer> p1Items = session.selectedItemSlots().getOrDefault(p1.m_20148_(), Collections.emptySet());
        Set<Integer> p2Items = session.selectedItemSlots().getOrDefault(p2.m_20148_(), Collections.emptySet());

        String[] skillsToGive = p1Skills.toArray(new String[0]);
        String[] skillsToReceive = p2Skills.toArray(new String[0]);

        // Levels are read once before any skill moves, so both transfer loops below use pre-trade
        // levels even after the first loop has moved skills. A skill without an instance is left
        // out here and later reads as level 0.
        Map<String, Integer> p1SkillLevels = new HashMap<>();
        Map<String, Integer> p2SkillLevels = new HashMap<>();
        for (String sid : d1.getSkills()) {
            SkillInstance inst = d1.getSkillInstance(sid);
            if (inst != null) {
                p1SkillLevels.put(sid, inst.getLevel());
            }
        }
        for (String sid : d2.getSkills()) {
            SkillInstance inst = d2.getSkillInstance(sid);
            if (inst != null) {
                p2SkillLevels.put(sid, inst.getLevel());
            }
        }

        // Any banned skill on either side aborts the trade before anything changes.
        Set<String> bannedOffered = new HashSet<>();
        Set<String> bannedRequested = new HashSet<>();
        for (String sk : skillsToGive) {
            if (SkillBanConfig.isSkillBanned(sk)) {
                bannedOffered.add(sk);
            }
        }
        for (String sk : skillsToReceive) {
            if (SkillBanConfig.isSkillBanned(sk)) {
                bannedRequested.add(sk);
            }
        }

        if (!bannedOffered.isEmpty() || !bannedRequested.isEmpty()) {
            sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skills in trade.");
            sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skills in trade.");
            removeSession(session);
            return;
        }

        // Unique skills are refused in either direction. These checks all run before any transfer,
        // so a rejected trade leaves both players untouched.
        for (String sk : skillsToGive) {
            if (SkillBanConfig.isSkillBanned(sk)) {
                sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skill: " + sk);
                sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skill: " + sk);
                removeSession(session);
                return;
            }
            if (SkillManager.isUniqueSkill(sk)) {
                sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_UNIQUE_OWNED, "Cannot trade unique skill: " + sk);
                sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_UNIQUE_OWNED, "Cannot trade unique skill: " + sk);
                removeSession(session);
                return;
            }
        }
        for (String sk : skillsToReceive) {
            if (SkillBanConfig.isSkillBanned(sk)) {
                sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skill: " + sk);
                sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_BANNED, "Banned skill: " + sk);
                removeSession(session);
                return;
            }
            if (SkillManager.isUniqueSkill(sk)) {
                sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_UNIQUE_OWNED, "Cannot trade unique skill: " + sk);
                sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.FAIL_UNIQUE_OWNED, "Cannot trade unique skill: " + sk);
                removeSession(session);
                return;
            }
        }

        // Moves the initiator's offered skills to the partner. A skill the initiator no longer
        // holds matches neither branch and is skipped.
        for (String skillId : skillsToGive) {
            // Both players hold the skill, so the receiver never loses it. If the partner's level
            // is at least as high, the partner gets EXP instead, and the initiator still loses the
            // skill.
            if (d1.hasSkill(skillId) && d2.hasSkill(skillId)) {
                int p1Level = p1SkillLevels.getOrDefault(skillId, 0);
                int p2Level = p2SkillLevels.getOrDefault(skillId, 0);
                if (p2Level >= p1Level) {
                    // Sums the EXP needed for levels 1 to p1Level - 1, using 100 per level when
                    // SkillManager has no definition, and grants a third of that, at least 1. For
                    // example, level 4 with no definition sums to 300 and grants 100 EXP, while
                    // level 1 or 0 sums to 0 and grants 1.
                    int cumulativeExp = 0;
                    for (int i = 1; i < p1Level; i++) {
                        int level = i;
                        cumulativeExp += SkillManager.getSkill(skillId)
                                .map(s -> s.getExpToLevelUp(level))
                                .orElse(100);
                    }
                    int fallback = Math.max(1, (int) Math.round(cumulativeExp / 3.0));
                    SkillInstance inst = d2.getSkillInstance(skillId);
                    if (inst != null) {
                        inst.addExperience(fallback, p2);
                        p2.m_213846_(Component.m_237113_(
                                ChatFormatting.GREEN + "[Merchant] Granted " + fallback + " EXP to ["
                                        + SkillManager.getDisplayName(skillId) + "] (already owned)."));
                    }
                    d1.removeSkill(skillId);
                    d1.resetNaturalLearningProgress(skillId);
                } else {
                    d1.removeSkill(skillId);
                    d2.addSkill(skillId, p1Level);
                    SkillInstance newInst = d2.getSkillInstance(skillId);
                    if (newInst != null) {
                        newInst.setEnabled(true);
                    }
                    d1.resetNaturalLearningProgress(skillId);
                }
            } else if (d1.hasSkill(skillId)) {
                String higherTier = getHigherTierSkill(skillId, d2);
                if (higherTier != null) {
                    int p1Level = p1SkillLevels.getOrDefault(skillId, 0);
                    int cumulativeExp = 0;
                    for (int i = 1; i < p1Level; i++) {
                        int level = i;
                        cumulativeExp += SkillManager.getSkill(skillId)
                                .map(s -> s.getExpToLevelUp(level))
                                .orElse(100);
                    }
                    int fallback = Math.max(1, (int) Math.round(cumulativeExp / 3.0));
                    SkillInstance inst = d2.getSkillInstance(higherTier);
                    if (inst != null) {
                        inst.addExperience(fallback, p2);
                        p2.m_213846_(Component.m_237113_(
                                ChatFormatting.GREEN + "[Merchant] Granted " + fallback + " EXP to ["
                                        + SkillManager.getDisplayName(higherTier) + "] (higher-tier)."));
                    }
                    d1.removeSkill(skillId);
                    d1.resetNaturalLearningProgress(skillId);
                } else {
                    // No higher tier is owned, so the skill moves at the initiator's level and the
                    // partner's lower-tier versions of it are revoked.
                    int p1Level = p1SkillLevels.getOrDefault(skillId, 0);
                    d1.removeSkill(skillId);
                    d2.addSkill(skillId, p1Level);
                    SkillInstance newInst = d2.getSkillInstance(skillId);
                    if (newInst != null) {
                        newInst.setEnabled(true);
                    }
                    revokeLowerTierSkills(skillId, d2);
                    d1.resetNaturalLearningProgress(skillId);
                }
            }
        }

        // Mirrors the loop above for the partner's offered skills, with the roles of d1/p1 and
        // d2/p2 swapped and levels taken from p2SkillLevels.
        for (String skillId : skillsToReceive) {
            if (d2.hasSkill(skillId) && d1.hasSkill(skillId)) {
                int p2Level = p2SkillLevels.getOrDefault(skillId, 0);
                int p1Level = p1SkillLevels.getOrDefault(skillId, 0);
                if (p1Level >= p2Level) {
                    int cumulativeExp = 0;
                    for (int i = 1; i < p2Level; i++) {
                        int level = i;
                        cumulativeExp += SkillManager.getSkill(skillId)
                                .map(s -> s.getExpToLevelUp(level))
                                .orElse(100);
                    }
                    int fallback = Math.max(1, (int) Math.round(cumulativeExp / 3.0));
                    SkillInstance inst = d1.getSkillInstance(skillId);
                    if (inst != null) {
                        inst.addExperience(fallback, p1);
                        p1.m_213846_(Component.m_237113_(
                                ChatFormatting.GREEN + "[Merchant] Granted " + fallback + " EXP to ["
                                        + SkillManager.getDisplayName(skillId) + "] (already owned)."));
                    }
                    d2.removeSkill(skillId);
                    d2.resetNaturalLearningProgress(skillId);
                } else {
                    d2.removeSkill(skillId);
                    d1.addSkill(skillId, p2Level);
                    SkillInstance newInst = d1.getSkillInstance(skillId);
                    if (newInst != null) {
                        newInst.setEnabled(true);
                    }
                    d2.resetNaturalLearningProgress(skillId);
                }
            } else if (d2.hasSkill(skillId)) {
                String higherTier = getHigherTierSkill(skillId, d1);
                if (higherTier != null) {
                    int p2Level = p2SkillLevels.getOrDefault(skillId, 0);
                    int cumulativeExp = 0;
                    for (int i = 1; i < p2Level; i++) {
                        int level = i;
                        cumulativeExp += SkillManager.getSkill(skillId)
                                .map(s -> s.getExpToLevelUp(level))
                                .orElse(100);
                    }
                    int fallback = Math.max(1, (int) Math.round(cumulativeExp / 3.0));
                    SkillInstance inst = d1.getSkillInstance(higherTier);
                    if (inst != null) {
                        inst.addExperience(fallback, p1);
                        p1.m_213846_(Component.m_237113_(
                                ChatFormatting.GREEN + "[Merchant] Granted " + fallback + " EXP to ["
                                        + SkillManager.getDisplayName(higherTier) + "] (higher-tier)."));
                    }
                    d2.removeSkill(skillId);
                    d2.resetNaturalLearningProgress(skillId);
                } else {
                    int p2Level = p2SkillLevels.getOrDefault(skillId, 0);
                    d2.removeSkill(skillId);
                    d1.addSkill(skillId, p2Level);
                    SkillInstance newInst = d1.getSkillInstance(skillId);
                    if (newInst != null) {
                        newInst.setEnabled(true);
                    }
                    revokeLowerTierSkills(skillId, d1);
                    d2.resetNaturalLearningProgress(skillId);
                }
            }
        }

        // Items are moved after skills. The partner's offered stacks are taken out first, so p1's
        // stacks inserted into p2's inventory cannot end up in slots that are read afterwards and
        // sent back. Likewise, p1's slots are emptied before the partner's stacks are inserted
        // into p1.
        List<ItemStack> fromP2 = new ArrayList<>();
        for (int slot : p2Items) {
            ItemStack stack = p2.m_150109_().m_8020_(slot);
            // Empty slots are skipped and contribute nothing to the exchange.
            if (!stack.m_41619_()) {
                ItemStack copy = stack.m_41777_();
                // The live stack in the slot is reduced by the copy's m_41613_ value, and the copy
                // is what travels to the other player.
                stack.m_41774_(copy.m_41613_());
                fromP2.add(copy);
            }
        }
        for (int slot : p1Items) {
            ItemStack stack = p1.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                ItemStack copy = stack.m_41777_();
                stack.m_41774_(copy.m_41613_());
                // When m_36054_ returns false for the copy, the copy is passed to m_36176_ as a
                // fallback.
                if (!p2.m_150109_().m_36054_(copy)) {
                    p2.m_36176_(copy, false);
                }
            }
        }
        for (ItemStack copy : fromP2) {
            if (!p1.m_150109_().m_36054_(copy)) {
                p1.m_36176_(copy, false);
            }
        }

        // Both capabilities are synced once, after all skill changes, rather than once per skill.
        SpiderCapability.sync(p1);
        SpiderCapability.sync(p2);

        p1.m_213846_(Component.m_237113_("\u00a7b[Merchant] \u00a7aTrade completed successfully!"));
        p2.m_213846_(Component.m_237113_("\u00a7b[Merchant] \u00a7aTrade completed successfully!"));

        // Chat messages and result packets both go out before the session is removed.
        sendResult(p1, session.initiator(), MerchantTradeResultPacket.ResultType.SUCCESS, "Trade completed.");
        sendResult(p2, session.initiator(), MerchantTradeResultPacket.ResultType.SUCCESS, "Trade completed.");

        removeSession(session);
    }

    /**
     * Public entry point for a client closing its screen. Unknown ids are ignored; otherwise the
     * close is handled as a cancel by this player.
     */
    public static void closeTrade(ServerPlayer player, UUID sessionId) {
        TradeSession session = SESSIONS.get(sessionId);
        if (session == null) {
            return;
        }
        closeTrade(session, player);
    }

    /**
     * The other participant is resolved before removal, and only they receive a close packet; the
     * canceller gets a chat notice only.
     */
    private static void closeTrade(TradeSession session, ServerPlayer from) {
        ServerPlayer other = session.initiator().equals(from.m_20148_())
                ? lookupPlayer(from, session.partner())
                : lookupPlayer(from, session.initiator());
        // The session is removed first, so later update or confirm packets for it find nothing.
        removeSession(session);
        if (other != null) {
            NetworkManager.sendToPlayer(other, new MerchantTradeClosePacket(session.initiator()));
        }
        from.m_5661_(Component.m_237113_("\u00a7c[Merchant] Trade cancelled."), false);
        if (other != null) {
            other.m_5661_(Component.m_237113_("\u00a7c[Merchant] Trade cancelled by partner."), false);
        }
    }

    // Sessions are keyed by their random session id, so remove by identity
    private static void removeSession(TradeSession session) {
        SESSIONS.values().removeIf(s -> s == session);
        // AGREED_ITEMS uses identity keys because a record's equals and hashCode include its maps,
        // which change as selections are made. A hash-based key would stop matching once a player
        // updates a selection.
        AGREED_ITEMS.remove(session);
    }

    /**
     * Copies the owner's currently selected slots into a map keyed by slot; a player with no
     * selection gives an empty map.
     */
    private static Map<Integer, ItemStack> snapshotSlots(ServerPlayer owner, TradeSession session) {
        Map<Integer, ItemStack> snap = new HashMap<>();
        for (int slot : session.selectedItemSlots().getOrDefault(owner.m_20148_(), Collections.emptySet())) {
            snap.put(slot, owner.m_150109_().m_8020_(slot).m_41777_());
        }
        return snap;
    }

    /**
     * Compares the stored copy with a fresh one: same size, same slot keys, and each pair accepted
     * by ItemStack.m_41728_. For example, an offer of slots {3, 7} agreed and then a change in
     * slot 7 gives false, while two empty maps give true.
     */
    private static boolean snapshotMatches(Map<Integer, ItemStack> agreed, ServerPlayer owner, TradeSession session) {
        Map<Integer, ItemStack> current = snapshotSlots(owner, session);
        return agreed != null && agreed.size() == current.size() && current.entrySet().stream()
                .allMatch(e -> agreed.containsKey(e.getKey()) && ItemStack.m_41728_(agreed.get(e.getKey()), e.getValue()));
    }

    /**
     * Prefers the reference player's own server player list, then the global server from
     * ServerLifecycleHooks. Returns null when the UUID is null or the player is found on neither.
     */
    private static ServerPlayer lookupPlayer(ServerPlayer reference, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // try the reference player's server first
        if (reference != null) {
            ServerPlayer found = reference.m_20194_().m_6846_().m_11259_(uuid);
            if (found != null) return found;
        }

        // try Forge server fallback
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer found = server.m_6846_().m_11259_(uuid);
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Returns the first skill in SkillManager's evolution chain for skillId that the player
     * already owns, or null. The chain's order decides which skill wins when several are owned.
     */
    private static String getHigherTierSkill(String skillId, PlayerSpiderData data) {
        for (String higher : SkillManager.getEvolutionChainSkills(skillId)) {
            if (data.hasSkill(higher)) {
                return higher;
            }
        }
        return null;
    }

    /**
     * Removes every lower-tier skill of skillId that the player owns and resets its natural
     * learning progress, so receiving a higher tier does not leave its predecessors behind.
     */
    private static void revokeLowerTierSkills(String skillId, PlayerSpiderData data) {
        for (String lower : SkillManager.getLowerTierSkills(skillId)) {
            if (data.hasSkill(lower)) {
                data.removeSkill(lower);
                data.resetNaturalLearningProgress(lower);
            }
        }
    }

    /**
     * Wraps one result packet for one player; callers send it to each participant separately.
     */
    private static void sendResult(ServerPlayer player, UUID tradeId, MerchantTradeResultPacket.ResultType result, String message) {
        NetworkManager.sendToPlayer(player, new MerchantTradeResultPacket(tradeId, result, message));
    }
}
