package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.client.gui.merchant.MerchantStashMenu;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.MerchantStoreCatalogueItem;
import com.aldeto.mod.core.merchant.MerchantStoreData;
import com.aldeto.mod.core.merchant.MerchantStoreListing;
import com.aldeto.mod.core.merchant.MerchantStoreManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantPlayerListPacket;
import com.aldeto.mod.network.merchant.OpenMerchantListingsScreenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * Merchant skill - opens peer-to-peer trade UI, a storefront catalogue, or a personal stash.
 * <ul>
 *   <li>Mode 1 (Trade): sends a player-picker packet listing the other online players.</li>
 *   <li>Mode 2 (Stash): opens {@code MerchantStashMenu} for the current merchant level.</li>
 *   <li>Mode 3 (Storefront): two sub-modes -
 *       Stock ({@link #SUBMODE_STOCK}) sends the player's current listings to the listing screen,
 *       and Catalogue ({@link #SUBMODE_CATALOGUE}) hands the player a {@code MerchantStoreCatalogueItem}.</li>
 * </ul>
 *
 * Natural learning: must have a skill from the "Greed" evolution line AND 30+ skills learned.
 */
public class MerchantSkill extends Skill {

    /** Mode index constants; the last two are sub-mode indices for Storefront. */
    public static final int MODE_TRADE = 1;
    public static final int MODE_STASH = 2;
    public static final int MODE_STOREFRONT = 3;
    /**
     * Sub-mode indices start at 0, unlike the 1-based mode constants above. handleStorefrontMode
     * treats any sub-mode other than SUBMODE_STOCK as Catalogue.
     */
    public static final int SUBMODE_STOCK = 0;
    public static final int SUBMODE_CATALOGUE = 1;

    public MerchantSkill() {
        super("merchant", "Merchant",
                new ResourceLocation("aldeto", "textures/gui/skills/merchant.png"),
                SkillType.ACTIVE, false, "Other");
        // The switch in onActivate dispatches on MODE_TRADE, MODE_STASH and MODE_STOREFRONT, so
        // keep these registrations in step with those constants.
        addMode("Trade");
        addMode("Merchant Stash");
        addMode("Storefront");
        addSubMode(MODE_STOREFRONT, "Stock");
        addSubMode(MODE_STOREFRONT, "Catalogue");
    }

    @Override
    public void onActivate(Player player, int modeIndex) {
        // Both guards must pass before any work is done: the level flag check and the ServerPlayer
        // pattern. Only a ServerPlayer can receive the packets and menu used below.
        if (player.m_9236_().f_46443_) return;
        if (!(player instanceof ServerPlayer sp)) return;

        SkillInstance instance = getSkillInstance(sp);
        // Spider data without a "merchant" instance ends activation silently. No message is sent
        // and no cooldown starts.
        if (instance == null) return;

        switch (modeIndex) {
            case MODE_TRADE -> handleTradeMode(sp, instance);
            case MODE_STASH -> handleStashMode(sp, instance);
            case MODE_STOREFRONT -> handleStorefrontMode(sp, instance);
            // An unrecognised index only produces a status message. No cooldown or other state
            // changes.
            default -> sp.m_5661_(Component.m_237113_("Unknown mode"), true);
        }
    }

    /** Trade mode: build a list of online players and send it to the client to open the picker. */
    private void handleTradeMode(ServerPlayer player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return;

        List<OnlinePlayerEntry> entries = collectOnlinePlayers(player);
        // When every other player is filtered out, the player gets a message and no packet is
        // sent, so the client never gets an empty picker.
        if (entries.isEmpty()) {
            player.m_5661_(
                    Component.m_237113_(ChatFormatting.RED + "No other players online to trade with."), true);
            return;
        }
        NetworkManager.sendToPlayer(player, new MerchantPlayerListPacket(entries));
    }

    /** Build the visible-to-trade online player list (excludes self and spectators). */
    private static List<OnlinePlayerEntry> collectOnlinePlayers(ServerPlayer self) {
        List<OnlinePlayerEntry> out = new ArrayList<>();
        for (ServerPlayer other : self.m_20194_().m_6846_().m_11314_()) {
            // The player is matched to themselves by UUID.
            if (other.m_20148_().equals(self.m_20148_())) continue;
            if (other.m_5833_()) continue;
            out.add(new OnlinePlayerEntry(other.m_20148_(), other.m_7755_().getString()));
        }
        return out;
    }

    /** Stash mode: start the stash cooldown and open the stash menu for the current merchant level. */
    private void handleStashMode(ServerPlayer player, SkillInstance instance) {
        if (instance.isOnCooldown(MODE_STASH)) {
            int remaining = instance.getCooldownTicks(MODE_STASH);
            // Integer division truncates: 39 ticks remaining shows as 1s, and anything under 20
            // ticks shows as 0s.
            long seconds = remaining / 20;
            player.m_5661_(Component.m_237113_(ChatFormatting.RED
                    + "Merchant Stash is on cooldown. Wait " + seconds + "s."), true);
            return;
        }

        // The cooldown starts before the screen opens, so it is already running if opening the
        // screen fails.
        instance.startCooldown(getCooldown(MODE_STASH, instance.getLevel()), MODE_STASH);

        // The level is captured once, so the menu factory and the buffer writer always carry the
        // same value.
        final int merchantLevel = instance.getLevel();

        // The extra data is a single int holding the merchant level. Whatever builds the
        // client-side menu must read exactly one int.
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider(
                        (id, inv, p) -> new MerchantStashMenu(id, inv, merchantLevel),
                        Component.m_237113_("Merchant Stash")),
                buf -> buf.writeInt(merchantLevel));
    }

    /**
     * Storefront mode: Stock -> sends the seller's listings to the listing screen,
     * Catalogue -> gives the player a fresh {@code MerchantStoreCatalogueItem} they can hand out.
     */
    private void handleStorefrontMode(ServerPlayer player, SkillInstance instance) {
        int subMode = instance.getSubModeIndex();
        if (subMode == SUBMODE_STOCK) {
            // Stock mode: open the listing screen with this player's listings.
            PlayerSpiderData data =
                    SpiderCapability.getSpiderData(player).orElse(null);
            if (data == null) return;

            // Read existing listings to prefill the screen
            MerchantStoreData storeData =
                    MerchantStoreManager.getData(
                            player.m_20194_());
            // Listings are looked up by the player's UUID. An empty list still sends the packet,
            // so the screen opens with no prefilled rows.
            List<MerchantStoreListing> listings =
                    storeData.getListings(player.m_20148_());

            List<OpenMerchantListingsScreenPacket.ListingEntry> entries = new ArrayList<>();
            for (MerchantStoreListing listing : listings) {
                entries.add(new OpenMerchantListingsScreenPacket.ListingEntry(
                        listing.getListingId(),
                        listing.getItem(),
                        listing.getPriceItem()));
            }

            NetworkManager.sendToPlayer(player, new OpenMerchantListingsScreenPacket(entries));
        } else {
            // Catalogue mode: hand the player a freshly-bound catalogue item.
            UUID ownerUuid = player.m_20148_();
            // A new bound catalogue is created on every use. Earlier ones are not tracked here, so
            // a player can hold several for the same owner.
            ItemStack catalogue = new ItemStack(ItemRegistry.MERCHANT_STORE_CATALOGUE.get());
            MerchantStoreCatalogueItem.setOwnerUuid(catalogue, ownerUuid);

            if (!player.m_150109_().m_36054_(catalogue.m_41777_())) {
                player.m_36176_(catalogue, false);
            }
            // This message is sent whether the add call succeeded or the fallback call ran.
            player.m_5661_(Component.m_237113_(ChatFormatting.GREEN
                    + "Received a Merchant Store Catalogue. Use it to let others browse your store."), false);
        }
    }

    private static SkillInstance getSkillInstance(ServerPlayer player) {
        // This returns null both when spider data is absent and when it holds no "merchant"
        // instance. onActivate treats the two cases alike.
        return SpiderCapability.getSpiderData(player)
                .map(data -> data.getSkillInstance("merchant"))
                .orElse(null);
    }

    @Override
    public int getBaseCost() {
        return 800;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    /** Stash mode and the other modes all use 100 ticks. */
    @Override
    public int getCooldown(int modeIndex, int level) {
        // Every other index, including unknown ones, also gets 100 ticks. The level argument is
        // ignored.
        if (modeIndex == MODE_STASH) return 100;
        return 100;
    }

    @Override
    public float getBaseExp() {
        return 100;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.3f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public String getDescription() {
        return "The art of commerce. Opens trade negotiations with other players and a personal merchant stash. Storefront mode is coming soon.";
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Possess any skill from the Greed line (Snatch / Usurp / Greed)",
                "Have at least 30 learned skills"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Merchant (3 Modes)",
                "",
                "Mode 1 - Trade: Invite an online player to a peer-to-peer trade",
                "  • Exchange items and non-unique skills",
                "  • Skills already owned at equal/higher level grant 1/3 accumulated EXP instead",
                "  • Players with a Ruler title or Concealment hide their skills/inventory",
                "",
                "Mode 2 - Merchant Stash: Large personal storage with cooldown",
                "",
                "Mode 3 - Storefront:",
                "  • Stock: List items for sale at a chosen price",
                "  • Catalogue: Create a catalogue item others can browse (works while offline)"
        );
    }

    /** Lightweight DTO carrying everything needed to render a player row in the trade picker. */
    public static final class OnlinePlayerEntry {
        /**
         * The name is captured as a String when the list is built, so a later rename does not show
         * up in a list already sent.
         */
        private final UUID uuid;
        private final String name;

        public OnlinePlayerEntry(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }
}
