package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.aldeto.mod.client.ModKeyBindings;
import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.client.gui.EvolutionScreen;
import com.aldeto.mod.client.gui.SkillListScreen;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.events.KumoPreSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SizeHandlerClient;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.EvolvePacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SelectRacePacket;
import com.aldeto.mod.network.SkillActionPacket;
import com.aldeto.mod.network.SkillActionPacket.ActionType;
import com.aldeto.mod.network.UseSkillPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// Skills bought and levelled, active skills used from the keys, evolution and size, and titles,
// run through the start as the client and the server would run them.
class SkillJobsTest {
    static Start start;
    static int players;

    @BeforeAll
    static void boot() throws Exception {
        start = Start.boot();
        clientPlayer = Minecraft.m_91087_().f_91074_;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, Event.class, e -> {
            if (recording) {
                events.add(e);
                if (cancelling != null && cancelling.isInstance(e) && e.isCancelable()) {
                    e.setCanceled(true);
                }
            }
        });
    }

    static LocalPlayer clientPlayer;

    /** The client as other tests found it: its player, no screen. */
    @AfterEach
    void restoreClient() {
        Minecraft.m_91087_().f_91074_ = clientPlayer;
        Minecraft.m_91087_().f_91080_ = null;
    }

    /** A new player who picked a race on the race selection screen (the packet that screen sends). */
    static ServerPlayer newPlayer(String race) {
        ServerPlayer player = start.join("Jb" + (++players));
        NetworkManager.INSTANCE.sendToServer(new SelectRacePacket(race));
        dropSelfActingSkills(start, player);
        return player;
    }

    /** Revokes the random reincarnation skills that act on their own: Emperor drains MP each second, Great Sage adds proficiency. */
    static void dropSelfActingSkills(Start start, ServerPlayer player) {
        start.run(player, "/aldeto skill revoke " + name(player) + " emperor");
        start.run(player, "/aldeto skill revoke " + name(player) + " great_sage");
    }

    static PlayerSpiderData data(ServerPlayer player) {
        return SpiderCapability.get(player);
    }

    static boolean said(ServerPlayer player, String text) {
        return player.getReceivedMessages().stream().map(Component::getString).anyMatch(s -> s.contains(text));
    }

    static final List<Event> events = new ArrayList<>();
    static volatile boolean recording;
    static volatile Class<? extends Event> cancelling;

    /** The events posted while the action runs; events of the type in cancelling are cancelled. */
    @SuppressWarnings("unchecked")
    static <E extends Event> List<E> posted(Class<E> type, Runnable action) {
        events.clear();
        recording = true;
        try {
            action.run();
        } finally {
            recording = false;
        }
        List<E> seen = new ArrayList<>();
        events.stream().filter(type::isInstance).forEach(e -> seen.add((E) e));
        events.clear();
        return seen;
    }

    // The skill screen's LEARN confirmation buys a skill with SP; its level-up modal spends SP on the
    // missing proficiency, which levels the skill with the pre/post level-up events and the notice.
    @Test
    void skillBoughtAndLevelledWithSkillPoints() {
        ServerPlayer player = newPlayer("small_lesser_taratect");
        PlayerSpiderData data = data(player);
        String skill = "magic_mass";
        assertFalse(data.hasSkill(skill));
        int cost = SkillManager.getCost(skill, data.getRaceId());
        data.setSkillPoints(cost + 5000);
        key(KEY_G, PRESS);
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof SkillListScreen, "the skill key opens the skill screen");

        List<KumoSkillBoughtEvent> bought = posted(KumoSkillBoughtEvent.class, () ->
                NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEARN, skill, 0, 0)));
        assertTrue(data.hasSkill(skill));
        assertEquals(5000, data.getSkillPoints());
        assertEquals(1, bought.size());
        assertEquals(cost, bought.get(0).getCost());

        SkillInstance instance = data.getSkillInstance(skill);
        int missing = instance.getRequiredExperience() - instance.getExperience();
        List<KumoSkillLevelUpEvent> ups = posted(KumoSkillLevelUpEvent.class, () ->
                NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEVEL_UP_WITH_SP, skill, 0, 0)));
        assertEquals(2, instance.getLevel());
        assertEquals(1, ups.size());
        // The missing proficiency costs one SP a point; the level-up may hand back 0..50 SP (game rule on).
        assertTrue(data.getSkillPoints() >= 5000 - missing && data.getSkillPoints() <= 5000 - missing + 50, "SP " + data.getSkillPoints());
        assertTrue(said(player, "SKILL PROFICIENCY REACHED."));
    }

    /** The client: a local player, no screen open; the key handler reads these. */
    static Minecraft client() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91080_ = null;
        if (mc.f_91074_ == null || mc.f_91074_ == clientPlayer) {
            mc.f_91074_ = new LocalPlayer(mc, null, new GameProfile(java.util.UUID.randomUUID(), "JbClient"), null, null);
        }
        return mc;
    }

    static void key(int key, int action) {
        client();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, 0));
    }

    static final int KEY_Z = 90; // ModSettings' default key of skill slot 1
    static final int PRESS = 1;
    static final int RELEASE = 0;
    static final int KEY_LSHIFT = 340;
    static final int KEY_LCTRL = 341;
    static final int KEY_2 = 50;
    static final int KEY_G = 71; // ModKeyBindings.OPEN_SKILL_MENU
    static final int KEY_H = 72; // ModKeyBindings.OPEN_EVOLUTION_MENU

    /** A spider who knows Healing Magic and what it needs, with it in slot 1 of the current set (skill screen ASSIGN). */
    static ServerPlayer healer() {
        ServerPlayer player = newPlayer("small_lesser_taratect");
        String name = player.m_7755_().getString();
        for (String skill : new String[] {"healing_magic", "magic_power_operation", "magic_power_perception"}) {
            start.run(player, "/aldeto skill add " + name + " " + skill);
        }
        NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "healing_magic", 0, 0));
        CharacterJobsTest.turnPassivesOff(player); // the MP checks measure the cast alone
        PlayerSpiderData data = data(player);
        data.setMaxMP(2000);
        data.setMP(2000);
        return player;
    }

    // The slot key is pressed (UseSkillPacket), the cast runs for its ticks, the key is released
    // (CancelSkillCastPacket) and the spell completes: MP paid, the caster healed, proficiency gained, cooldown;
    // the client's cast bar follows (SkillCastingStatePacket).
    @Test
    void activeSkillCastFromItsKey() {
        ServerPlayer player = healer();
        PlayerSpiderData data = data(player);
        SkillInstance heal = data.getSkillInstance("healing_magic");
        assertEquals("healing_magic", SkillCapability.get(player).orElseThrow(IllegalStateException::new)
                .getCurrentSkillSet().getSlot(0).getSkillId());
        player.m_21153_(2.0F);
        int mp = data.getMP();

        key(KEY_Z, PRESS);
        assertTrue(heal.isCasting());
        assertTrue(SkillCastingManager.isCasting("healing_magic"), "the client shows the cast");
        start.tick();
        start.tick();
        assertTrue(heal.isAwaitingRelease());
        key(KEY_Z, RELEASE);

        assertFalse(heal.isAwaitingRelease());
        assertFalse(SkillCastingManager.isCasting("healing_magic"));
        assertTrue(player.m_21223_() > 2.0F, "healed: " + player.m_21223_());
        assertTrue(data.getMP() < mp);
        assertTrue(heal.getExperience() > 0);
        assertTrue(heal.isOnCooldown(1));
    }

    static String name(ServerPlayer player) {
        return player.m_7755_().getString();
    }

    static void tickUntil(java.util.function.BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            start.tick();
        }
    }

    static void press(Screen screen, String label) {
        for (Renderable r : screen.f_169369_) {
            if (r instanceof Button b && b.m_6035_().getString().equals(label)) {
                b.m_5691_();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    // At its max level the spider opens the evolution screen with its key and picks its first evolution
    // (Evolve, then Evolve Now); after the evolution sleep it has the new form, and its hitbox is the new form's box.
    @Test
    void evolutionChosenOnTheScreenChangesFormAndHitbox() {
        ServerPlayer player = newPlayer("small_lesser_taratect");
        PlayerSpiderData data = data(player);
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel levelBefore = mc.f_91073_;
        try {
            // the player's client: its level holds its own player, whose copy of the data the server syncs
            mc.f_91073_ = new ClientLevel(Level.f_46428_);
            mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, player.m_36316_(), null, null);
            mc.f_91074_.setId(player.m_19879_());
            mc.f_91073_.m_7967_(mc.f_91074_);
            int max = data.getCurrentEvolution().getMaxLevel();
            start.run(player, "/aldeto player level set " + name(player) + " " + max);
            assertEquals(max, SpiderCapability.get(mc.f_91074_).getLevel(), "the client's copy is synced");
            Evolution target = data.getCurrentEvolution().getPossibleEvolutions(data).get(0);

            key(KEY_H, PRESS); // the key opens the screen on the client's copy
            EvolutionScreen screen = assertInstanceOf(EvolutionScreen.class, mc.f_91080_);
            press(screen, "Evolve");
            press(screen, "Evolve Now");
            assertNull(mc.f_91080_, "the screen closes");
            assertTrue(data.isEvolving());

            tickUntil(() -> !data.isEvolving(), 2500);
            assertEquals(target, data.getCurrentEvolution());
            assertTrue(said(player, "Evolution complete!"));
            EntityDimensions box = BoundBoxRegistry.getAABBForEvolution(target);
            assertEquals(box.f_20377_, player.m_20205_(), 1e-6);
            assertEquals(box.f_20378_, player.m_20206_(), 1e-6);
            // The drawn size follows the same scale: its renderer hook is on the client's event bus.
            assertTrue(((EventBus) MinecraftForge.EVENT_BUS).hasListenerOf(SizeHandlerClient.class));
        } finally {
            mc.f_91073_ = levelBefore;
        }
    }

    static void trueUnique(boolean on) {
        start.level.m_46469_().m_46170_(ModGameRules.TRUE_UNIQUE).m_46246_(on, start.server);
    }

    /**
     * Tenacity at its max level with its proficiency filled on the skill screen (LEVEL_UP_WITH_SP): the
     * condition on which it evolves into the unique skill Perseverance.
     */
    static ServerPlayer persevering() {
        ServerPlayer player = newPlayer("small_lesser_taratect");
        start.run(player, "/aldeto skill add " + name(player) + " tenacity");
        start.run(player, "/aldeto skill level set " + name(player) + " tenacity 10");
        data(player).setSkillPoints(1_000_000);
        NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEVEL_UP_WITH_SP, "tenacity", 0, 0));
        return player;
    }

    // Meeting the condition (Tenacity at 10 with full proficiency) evolves it into the unique skill
    // Perseverance, which earns the unique title Ruler of Perseverance with its granted skills; under true_unique
    // a second player who meets the same condition gets neither, because both belong to the first, until the
    // rule is off.
    @Test
    void uniqueSkillAndTitleEarnedOncePerServer() {
        trueUnique(true);
        try {
            ServerPlayer first = persevering();
            start.tick();
            PlayerSpiderData data = data(first);
            assertTrue(data.hasSkill("perseverance"));
            assertTrue(data.hasTitle("Ruler of Perseverance"));
            assertTrue(said(first, "The title [Ruler of Perseverance] has been obtained."));
            assertTrue(data.hasSkill("heresy_nullification"));

            ServerPlayer second = persevering();
            start.tick();
            assertFalse(data(second).hasSkill("perseverance"));
            assertFalse(data(second).hasTitle("Ruler of Perseverance"));
            assertTrue(data(second).hasSkill("tenacity"));

            // The rule holds only under true_unique: with it off, the second player evolves too.
            trueUnique(false);
            start.tick();
            assertTrue(data(second).hasSkill("perseverance"));
            assertTrue(data(second).hasTitle("Ruler of Perseverance"));
        } finally {
            trueUnique(false);
        }
    }

    @Nested
    class BuyingAndProficiency {
        @Test
        void tooFewSkillPointsBuyNothing() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            int cost = SkillManager.getCost("magic_mass", data.getRaceId());
            data.setSkillPoints(cost - 1);
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEARN, "magic_mass", 0, 0));
            assertFalse(data.hasSkill("magic_mass"));
            assertEquals(cost - 1, data.getSkillPoints());
            assertTrue(said(player, "Not enough SP to learn magic_mass."));
        }

        @Test
        void aHigherTierKnownBlocksTheLowerOne() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            start.run(player, "/aldeto skill add " + name(player) + " magic_hoard");
            data.setSkillPoints(100000);
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEARN, "magic_mass", 0, 0));
            assertFalse(data.hasSkill("magic_mass"));
            assertEquals(100000, data.getSkillPoints());
        }

        // Buying the shared Status Condition resistance absorbs the family's tier-1 resistances (here Poison at
        // level 3): they are removed and a quarter of their proficiency goes to the new skill.
        @Test
        void aSharedResistanceAbsorbsTheFamilysLowerTiers() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            start.run(player, "/aldeto skill level set " + name(player) + " poison_resistance 3");
            assertEquals(3, data.getSkillInstance("poison_resistance").getLevel());
            var poison = SkillManager.getSkill("poison_resistance").orElseThrow();
            int absorbed = (int) (poison.getExpToLevelUp(1) / 4.0f) + (int) (poison.getExpToLevelUp(2) / 4.0f);
            data.setSkillPoints(100000);

            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.LEARN, "status_condition_resistance", 0, 0));
            assertTrue(data.hasSkill("status_condition_resistance"));
            assertFalse(data.hasSkill("poison_resistance"));
            SkillInstance shared = data.getSkillInstance("status_condition_resistance");
            int gained = shared.getExperience();
            for (int l = 1; l < shared.getLevel(); l++) {
                gained += shared.getCachedSkillDef().getExpToLevelUp(l);
            }
            assertTrue(absorbed > 0);
            assertEquals(absorbed, gained);
        }

        // An addon cancelling the pre-level-up event: level and proficiency go back to what they were and the
        // level-up event and notice do not follow.
        @Test
        void aCancelledPreLevelUpRollsTheLevelBack() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            start.run(player, "/aldeto skill add " + name(player) + " magic_mass");
            SkillInstance instance = data.getSkillInstance("magic_mass");
            instance.setExperience(3);
            data.setSkillPoints(100000);
            cancelling = KumoPreSkillLevelUpEvent.class;
            List<Event> seen;
            try {
                seen = posted(Event.class, () -> NetworkManager.INSTANCE.sendToServer(
                        new SkillActionPacket(ActionType.LEVEL_UP_WITH_SP, "magic_mass", 0, 0)));
            } finally {
                cancelling = null;
            }
            assertEquals(1, instance.getLevel());
            assertEquals(3, instance.getExperience());
            assertTrue(seen.stream().anyMatch(KumoPreSkillLevelUpEvent.class::isInstance));
            assertFalse(seen.stream().anyMatch(KumoSkillLevelUpEvent.class::isInstance));
            assertFalse(said(player, "SKILL PROFICIENCY REACHED."));
        }

        // Proficiency passing several thresholds gains several levels in one step (one event from the old to the
        // new level), and stops at the skill's max level with the proficiency capped.
        @Test
        void proficiencyGainsSeveralLevelsUpToTheMax() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            start.run(player, "/aldeto skill add " + name(player) + " magic_mass");
            SkillInstance instance = data.getSkillInstance("magic_mass");
            int twoLevels = instance.getRequiredExperience() + instance.getCachedSkillDef().getExpToLevelUp(2);
            List<KumoSkillLevelUpEvent> ups = posted(KumoSkillLevelUpEvent.class, () -> instance.addExperience(twoLevels + 1, player));
            assertEquals(3, instance.getLevel());
            assertEquals(1, ups.size());
            assertEquals(1, ups.get(0).getOldLevel());
            assertEquals(3, ups.get(0).getNewLevel());

            instance.addExperience(Integer.MAX_VALUE / 2, player);
            assertEquals(instance.getMaxLevel(), instance.getLevel());
            assertEquals(instance.getRequiredExperience(), instance.getExperience());
        }
    }

    @Nested
    class Casting {
        // Released before the cast time is up: the cast is cancelled with no effect, no MP, no proficiency, no cooldown.
        @Test
        void releasingEarlyCancelsTheCast() {
            ServerPlayer player = healer();
            PlayerSpiderData data = data(player);
            start.run(player, "/aldeto skill level set " + name(player) + " healing_magic 3");
            InputConstants.HELD_KEYS.add(KEY_LSHIFT);
            try {
                key(KEY_Z, PRESS); // Shift+Z: next mode of slot 1
            } finally {
                InputConstants.HELD_KEYS.remove(KEY_LSHIFT);
            }
            assertEquals(2, SkillCapability.get(player).orElseThrow(IllegalStateException::new).getCurrentSkillSet().getSlot(0).getModeIndex());
            SkillInstance heal = data.getSkillInstance("healing_magic");
            int mp = data.getMP();

            key(KEY_Z, PRESS);
            start.tick();
            assertTrue(heal.isCasting());
            key(KEY_Z, RELEASE);

            assertFalse(heal.isCasting());
            assertFalse(heal.isAwaitingRelease());
            assertTrue(data.getMP() >= mp);
            assertEquals(0, heal.getExperience());
            assertFalse(heal.isOnCooldown(2));
        }

        // Ctrl+key picks the slot's next sub-mode on the server; the synced client copy then sends it with the
        // next use, so the cast runs on the chosen sub-mode (Target: nobody in sight, so the caster is not healed).
        @Test
        void theSubModeChosenWithCtrlReachesTheCast() {
            ServerPlayer player = healer();
            player.m_6034_(5000, 64, 5000); // away from the other players
            SkillInstance heal = data(player).getSkillInstance("healing_magic");
            InputConstants.HELD_KEYS.add(KEY_LCTRL);
            try {
                key(KEY_Z, PRESS);
            } finally {
                InputConstants.HELD_KEYS.remove(KEY_LCTRL);
            }
            assertEquals(1, SkillCapability.get(player).orElseThrow(IllegalStateException::new).getCurrentSkillSet().getSlot(0).getSubModeIndex());
            start.tick();
            player.m_21153_(2.0F);
            key(KEY_Z, PRESS);
            assertEquals(1, heal.getSubModeIndex());
            start.tick();
            start.tick();
            key(KEY_Z, RELEASE);
            assertTrue(said(player, "No target found!"));
            assertEquals(2.0F, player.m_21223_(), 1e-6);
        }

        // Modes locked at the skill's level are skipped when cycling, back to the first.
        @Test
        void modeCyclingSkipsLockedModes() {
            ServerPlayer player = healer();
            SkillCapability.PlayerSkillData skills = SkillCapability.get(player).orElseThrow(IllegalStateException::new);
            NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            assertEquals(1, skills.getCurrentSkillSet().getSlot(0).getModeIndex());
            start.run(player, "/aldeto skill level set " + name(player) + " healing_magic 5");
            NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            assertEquals(3, skills.getCurrentSkillSet().getSlot(0).getModeIndex());
            NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            assertEquals(1, skills.getCurrentSkillSet().getSlot(0).getModeIndex());
        }

        // A second press while the mode cools down casts nothing.
        @Test
        void aCoolingDownSkillDoesNotCastAgain() {
            ServerPlayer player = healer();
            SkillInstance heal = data(player).getSkillInstance("healing_magic");
            key(KEY_Z, PRESS);
            start.tick();
            start.tick();
            key(KEY_Z, RELEASE);
            assertTrue(heal.isOnCooldown(1));
            key(KEY_Z, PRESS);
            assertFalse(heal.isCasting());
        }

        // The skill-set modifier with a digit key switches the set (2 -> set index 1); the slot key then uses
        // that set, whose slot 1 is empty.
        @Test
        void modifierAndDigitSwitchTheSkillSet() {
            ServerPlayer player = healer();
            SkillCapability.PlayerSkillData skills = SkillCapability.get(player).orElseThrow(IllegalStateException::new);
            ModKeyBindings.SKILLSET_MODIFIER_X.m_7249_(true);
            try {
                key(KEY_2, PRESS);
            } finally {
                ModKeyBindings.SKILLSET_MODIFIER_X.m_7249_(false);
            }
            assertEquals(1, skills.getCurrentSkillSetIndex());
            key(KEY_Z, PRESS);
            assertFalse(data(player).getSkillInstance("healing_magic").isCasting());
        }

        // Dragon Power's toggle (mode 1) has no cooldown, so a second press switches it back; the cooldown belongs to
        // Disperse Magic (mode 2).
        @Test
        void dragonPowersToggleDoesNotCoolDown() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " dragon_power");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "dragon_power", 0, 0));
            SkillInstance power = data(player).getSkillInstance("dragon_power");
            boolean on = power.isEnabled();
            NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(0, 0));
            NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(0, 0));
            assertEquals(on, power.isEnabled(), "the second press switches it back");
            assertFalse(power.isOnCooldown(1));
        }

        /**
         * A dragon with the skill at the level, on the mode, looks ahead at a spider the given blocks away who starts
         * Healing Magic on this process's client; the dragon's own client, elsewhere, casts the mode. Whether the heal
         * ended.
         */
        boolean dragonDispersedTheHeal(String skill, int level, int mode, double ahead) {
            ServerPlayer dragon = newPlayer("small_lesser_taratect");
            start.run(dragon, "/aldeto skill add " + name(dragon) + " " + skill);
            start.run(dragon, "/aldeto skill level set " + name(dragon) + " " + skill + " " + level);
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, skill, 0, 0));
            for (int i = 1; i < mode; i++) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            }
            data(dragon).setMaxMP(2000);
            data(dragon).setMP(2000);
            ServerPlayer caster = healer();
            double x = 9000.5 + 10 * players; // away from the players of other tests
            dragon.m_6034_(x, 64, 9000.5);
            caster.m_6034_(x, 64, 9000.5 + ahead);
            dragon.m_146922_(0f); // faces +z, looking down at the middle of the spider's box
            dragon.m_146926_((float) Math.toDegrees(Math.atan2(dragon.m_20188_() - caster.m_20191_().m_82399_().f_82480_, ahead)));
            SkillInstance heal = data(caster).getSkillInstance("healing_magic");
            key(KEY_Z, PRESS);
            assertTrue(heal.isCasting());

            UseSkillPacket.handle(new UseSkillPacket(0, 0), () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, dragon));
            assertTrue(data(dragon).getSkillInstance(skill).isOnCooldown(mode), "Disperse Magic was cast");
            return !heal.isCasting() && said(caster, "Your magic was dispersed!");
        }

        // Disperse Magic of Dragon Power (mode 2, level 10) ends the cast of the player in sight.
        @Test
        void dragonPowersDisperseMagicEndsTheCastInSight() {
            assertTrue(dragonDispersedTheHeal("dragon_power", 10, 2, 2));
        }

        // Dragon Power's Disperse Magic reaches a caster 10 blocks away, within its 40 blocks.
        @Test
        void dragonPowersDisperseMagicReachesACastTenBlocksAway() {
            assertTrue(dragonDispersedTheHeal("dragon_power", 10, 2, 10));
        }

        // Disperse Magic of Earth Dragon (mode 3) ends the cast of the player in sight.
        @Test
        void earthDragonsDisperseMagicEndsTheCastInSight() {
            assertTrue(dragonDispersedTheHeal("earth_dragon", 10, 3, 2));
        }

        // Disperse Magic of Light Dragon (mode 4) ends the cast of the player in sight.
        @Test
        void lightDragonsDisperseMagicEndsTheCastInSight() {
            assertTrue(dragonDispersedTheHeal("light_dragon", 10, 4, 2));
        }

        // Disperse Magic of Fire Dragon (mode 3) ends the cast of the player in sight.
        @Test
        void fireDragonsDisperseMagicEndsTheCastInSight() {
            assertTrue(dragonDispersedTheHeal("fire_dragon", 10, 3, 2));
        }

        // With Heat Wrap turned on from the skill list, a press of Flame Wrap (Fire Wyrm's mode 4) turns Flame Wrap
        // on and leaves Heat Wrap and its speed on.
        @Test
        void flameWrapPressedWithHeatWrapOnTurnsOn() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill level set " + name(player) + " fire_wyrm 8");
            SkillInstance wyrm = data(player).getSkillInstance("fire_wyrm");
            double speed = player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22135_();
            for (int i = 0; i < 2 && !said(player, "Heat Wrap ON"); i++) { // a new instance starts enabled
                NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.TOGGLE_PASSIVE, "fire_wyrm", 0, 0));
            }
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "fire_wyrm", 0, 0));
            for (int i = 1; i < 4; i++) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            }
            NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(0, 0));
            assertTrue(data(player).isFireWyrmFlameWrapActive());
            assertTrue(wyrm.isEnabled(), "Heat Wrap stays on");
            assertTrue(player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22135_() > speed);
        }

        // Petrifying Evil Eye held for a second costs its 0.19 MP per second, not 1 MP every tick.
        @Test
        void petrifyingEvilEyeHeldASecondCostsUnderOneMpPerSecond() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " petrifying_evil_eye");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "petrifying_evil_eye", 0, 0));
            CharacterJobsTest.turnPassivesOff(player);
            PlayerSpiderData data = data(player);
            data.setMaxMP(2000);
            data.setMP(2000);
            key(KEY_Z, PRESS);
            assertTrue(data.getSkillInstance("petrifying_evil_eye").isChannelingActive());
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            assertTrue(data.getMP() >= 1999, "MP left: " + data.getMP());
            key(KEY_Z, RELEASE);
        }

        // Energy Super Attack held past its full charge of 150 ticks fires by itself, so the hold ends and
        // its MP stops draining.
        @Test
        void energySuperAttackHeldPastAFullChargeFiresByItself() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " energy_super_attack");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "energy_super_attack", 0, 0));
            CharacterJobsTest.turnPassivesOff(player);
            PlayerSpiderData data = data(player);
            data.setMaxMP(2000);
            data.setMP(2000);
            key(KEY_Z, PRESS);
            start.tick();
            SkillInstance attack = data.getSkillInstance("energy_super_attack");
            assertTrue(attack.isChannelingActive());
            for (int i = 0; i < 160; i++) {
                start.tick();
            }
            assertFalse(attack.isChannelingActive());
            assertTrue(attack.isOnCooldown());
            key(KEY_Z, RELEASE);
        }

        // Earth Pillar (mode 4) fills only the air of its three cells and, 60 ticks later (not on the next
        // tick), breaks only what it placed: a dirt ceiling that was there before stays.
        @Test
        void earthPillarLeavesTheDirtItDidNotPlace() {
            ServerPlayer player = healer();
            start.run(player, "/aldeto skill add " + name(player) + " earth_magic");
            start.run(player, "/aldeto skill level set " + name(player) + " earth_magic 7");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "earth_magic", 0, 0));
            for (int i = 1; i < 4; i++) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            }
            player.m_6021_(7000.5, 64, 7000.5);
            BlockPos ceiling = BlockPos.m_274561_(7000.5, 66, 7000.5);
            start.level.m_7731_(ceiling, Blocks.f_50493_.m_49966_(), 3);
            key(KEY_Z, PRESS);
            for (int i = 0; i < 10; i++) {
                start.tick();
            }
            key(KEY_Z, RELEASE);
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            assertTrue(start.level.m_8055_(ceiling.m_7495_()).m_60713_(Blocks.f_50493_), "the pillar still stands a second later");
            for (int i = 0; i < 50; i++) {
                start.tick();
            }
            assertTrue(start.level.m_8055_(ceiling.m_7495_()).m_60795_(), "the pillar is gone");
            assertTrue(start.level.m_8055_(ceiling).m_60713_(Blocks.f_50493_));
        }

        // A Terrain Wall (mode 1) raised in the labyrinth goes from the labyrinth when its time is up, and the same
        // spots of the overworld keep their blocks.
        @Test
        void aTerrainWallRaisedInTheLabyrinthGoesFromTheLabyrinth() {
            ServerPlayer player = healer();
            start.run(player, "/aldeto skill add " + name(player) + " terrain_magic");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "terrain_magic", 0, 0));
            net.minecraft.server.level.ServerLevel labyrinth = start.server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth")));
            player.m_8999_(labyrinth, 8000.5, 64, 8000.5, 0, 0);
            key(KEY_Z, PRESS);
            for (int i = 0; i < 65; i++) {
                start.tick();
            }
            key(KEY_Z, RELEASE);
            List<BlockPos> wall = List.copyOf(com.aldeto.mod.core.logic.TerrainWallHandler.ACTIVE_WALLS.get(0).blocks);
            assertTrue(labyrinth.m_8055_(wall.get(0)).m_60713_(Blocks.f_152550_), "the wall stands in the labyrinth");
            wall.forEach(pos -> start.level.m_7731_(pos, Blocks.f_152550_.m_49966_(), 3));
            for (int i = 0; i < 100; i++) {
                start.tick();
            }
            assertTrue(wall.stream().allMatch(pos -> labyrinth.m_8055_(pos).m_60795_()), "the wall is gone from the labyrinth");
            assertTrue(wall.stream().allMatch(pos -> start.level.m_8055_(pos).m_60713_(Blocks.f_152550_)), "the overworld keeps its blocks");
        }

        // Utility Thread's Hook & Pull (mode 4) fired and then released gains proficiency as it starts its cooldown.
        @Test
        void utilityThreadsHookFiredAndReleasedGainsProficiency() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " utility_thread");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "utility_thread", 0, 0));
            for (int i = 1; i < 4; i++) {
                NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
            }
            SkillInstance thread = data(player).getSkillInstance("utility_thread");
            key(KEY_Z, PRESS);
            tickUntil(thread::isChannelingActive, 20);
            key(KEY_Z, RELEASE);
            assertTrue(thread.isOnCooldown(4));
            assertTrue(thread.getExperience() > 0, "experience: " + thread.getExperience());
        }

        // At level 10, Wondrous Weapon Creation's weapon mode held until its charge is full reaches the top
        // tier, High Magical (6000 MP), and hands over that sword.
        @Test
        void wondrousWeaponCreationHeldToItsLevelTenCapCreatesAHighMagicalSword() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " wondrous_weapon_creation");
            start.run(player, "/aldeto skill level set " + name(player) + " wondrous_weapon_creation 10");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "wondrous_weapon_creation", 0, 0));
            data(player).setMaxMP(10000);
            data(player).setMP(10000);
            java.util.function.BooleanSupplier created = () -> player.m_150109_().f_35974_.stream()
                    .anyMatch(s -> s.m_150930_(com.aldeto.mod.data.ItemRegistry.HIGH_MAGICAL_SWORD.get()));
            key(KEY_Z, PRESS);
            tickUntil(created, 200);
            key(KEY_Z, RELEASE);
            assertTrue(created.getAsBoolean(), "inventory: " + player.m_150109_().f_35974_);
        }

        /** A new player with Vampire on slot 1 (Drink Blood), facing a villager the given blocks ahead. */
        ServerPlayer vampireFacingAVillager(double ahead) {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto skill add " + name(player) + " vampire");
            NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(ActionType.ASSIGN, "vampire", 0, 0));
            var villager = net.minecraft.world.entity.EntityType.f_20492_.m_20615_(start.level);
            player.m_6034_(9500.5, 64, 9500.5 + 10 * players); // away from the players of other tests
            villager.m_6034_(9500.5, 64, player.m_20189_() + ahead);
            start.level.m_7967_(villager);
            player.m_146922_(0f); // faces +z, looking level at the villager
            player.m_146926_(0f);
            return player;
        }

        // Vampire's Drink Blood reaches a villager 2.5 blocks away, within the player's reach of 3 (the villager may
        // dodge the bite at random, but it is reached).
        @Test
        void vampiresDrinkBloodReachesAVillagerWithinReach() {
            ServerPlayer player = vampireFacingAVillager(2.5);
            key(KEY_Z, PRESS);
            key(KEY_Z, RELEASE);
            assertTrue(said(player, "Drank Human blood") || said(player, "Target dodged your attack"));
        }

        // Vampire's Convert (mode 1, Ctrl for the sub-mode) held 20 s on a villager makes it a vampire; the same
        // villager is then no target for a second conversion.
        @Test
        void aVillagerConvertedToAVampireIsNotConvertedAgain() {
            ServerPlayer player = vampireFacingAVillager(1.2);
            InputConstants.HELD_KEYS.add(KEY_LCTRL);
            try {
                key(KEY_Z, PRESS); // Ctrl+Z: sub-mode Convert
            } finally {
                InputConstants.HELD_KEYS.remove(KEY_LCTRL);
            }
            start.tick();
            for (int round = 0; round < 2; round++) {
                key(KEY_Z, PRESS);
                for (int i = 0; i < 401; i++) {
                    start.tick();
                }
                key(KEY_Z, RELEASE);
            }
            assertEquals(1, data(player).getVampireConvertCount());
            assertTrue(said(player, "Target is not a valid human!"));
        }

        // A cast that MP and a Magic Storage weapon's stored MP together cannot pay takes nothing from the weapon.
        @Test
        void aCastTooDearForMpAndStoredMpLeavesTheStoredMp() {
            ServerPlayer player = healer();
            PlayerSpiderData data = data(player);
            net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42385_);
            net.minecraft.nbt.CompoundTag weaponData = new net.minecraft.nbt.CompoundTag();
            weaponData.m_128405_("StoredMP", 4);
            sword.m_41700_("AldetoWeaponData", weaponData);
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, sword);
            data.setMP(250); // the level 1 heal costs 255
            key(KEY_Z, PRESS);
            start.tick();
            start.tick();
            key(KEY_Z, RELEASE);
            assertTrue(said(player, "Not enough MP"));
            assertEquals(250, data.getMP());
            assertEquals(4, player.m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND).m_41783_().m_128469_("AldetoWeaponData").m_128451_("StoredMP"));
        }
    }

    @Nested
    class EvolvingAndSize {
        // A form's body parts (multipart data, here for lesser_taratect) go when the player takes another form.
        @Test
        void aFormsBodyPartsGoWithTheForm() {
            com.aldeto.mod.core.evolution.MultipartPartLoader.INSTANCE.reload(java.util.Map.of(new net.minecraft.resources.ResourceLocation("aldeto", "lesser_taratect"),
                    com.google.gson.JsonParser.parseString("{\"evolution\": \"lesser_taratect\", \"parts\": [{\"name\": \"abdomen\"}]}")), null, null);
            try {
                ServerPlayer player = newPlayer("small_lesser_taratect");
                start.run(player, "/aldeto evolution set " + player.m_6302_() + " lesser_taratect");
                assertEquals(1, ((dev.customhitboxlib.api.ICustomMultipart) player).getCustomParts().length);
                start.run(player, "/aldeto evolution set " + player.m_6302_() + " small_lesser_taratect");
                assertEquals(0, ((dev.customhitboxlib.api.ICustomMultipart) player).getCustomParts().length);
            } finally {
                com.aldeto.mod.core.evolution.MultipartPartLoader.INSTANCE.reload(java.util.Map.of(), null, null);
            }
        }

        // A form that is not open to the player yet (below the max level) is refused.
        @Test
        void anEvolutionNotOpenYetIsRefused() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            PlayerSpiderData data = data(player);
            Evolution current = data.getCurrentEvolution();
            NetworkManager.INSTANCE.sendToServer(new EvolvePacket("lesser_taratect"));
            assertFalse(data.isEvolving());
            assertEquals(current, data.getCurrentEvolution());
        }

        // Without the race model the vanilla player box is scaled by the form's factor.
        @Test
        void withoutTheRaceModelTheHitboxIsScaled() {
            GameRules.BooleanValue rule = start.level.m_46469_().m_46170_(ModGameRules.RENDER_RACE_MODEL);
            rule.m_46246_(false, start.server);
            try {
                ServerPlayer player = newPlayer("small_lesser_taratect");
                tickUntil(() -> false, 20);
                player.m_6210_();
                float scale = SizeHandler.getScaleForEvolution(data(player).getCurrentEvolution());
                assertEquals(0.2F, scale, 1e-6);
                assertEquals(0.6F * scale, player.m_20205_(), 1e-5);
                assertEquals(1.8F * scale, player.m_20206_(), 1e-5);
            } finally {
                rule.m_46246_(true, start.server);
            }
        }

        // Humans keep the vanilla size.
        @Test
        void humansAreNotResized() {
            ServerPlayer player = newPlayer("human");
            tickUntil(() -> false, 20);
            player.m_6210_();
            assertEquals(0.6F, player.m_20205_(), 1e-6);
            assertEquals(1.8F, player.m_20206_(), 1e-6);
        }

        // A player resized to twice the vanilla height steps twice as high: 0.6 above the vanilla step.
        @Test
        void aPlayerResizedTallerStepsHigher() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            tickUntil(() -> false, 20);
            try {
                start.run(player, "/bbox set small_lesser_taratect 2.0 3.6");
                assertEquals(0.6, player.m_21051_(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get()).m_22135_(), 1e-5);
            } finally {
                start.run(player, "/bbox clear all");
            }
        }

        // An Arachne is a spider body with a human torso: the player carries the chassis (2 by 1.5)
        // and the torso (0.6 by 1.5) as his parts while in that form, and none once he leaves it.
        // He reports multipart, and his parts follow him: the chassis where he stands, the torso on it.
        @Test
        void anArachneCarriesItsChassisAndTorsoOnlyInThatForm() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            tickUntil(() -> false, 20); // the race-model game rule is read once a second
            start.run(player, "/aldeto evolution set " + name(player) + " arachne");
            PartEntity<?>[] parts = player.getParts();
            assertEquals(2, parts.length);
            assertEquals(2.0F, parts[0].m_20205_(), 1e-6);
            assertEquals(1.5F, parts[0].m_20206_(), 1e-6);
            assertEquals(0.6F, parts[1].m_20205_(), 1e-6);
            assertEquals(1.5F, parts[1].m_20206_(), 1e-6);
            assertEquals(player, parts[1].getParent());
            assertTrue(player.isMultipartEntity());

            player.m_6034_(player.m_20185_() + 7, player.m_20186_(), player.m_20189_() - 5);
            start.tick();
            assertEquals(player.m_20182_(), parts[0].m_20182_());
            assertEquals(player.m_20182_().m_82520_(0, 1.5, 0), parts[1].m_20182_());

            start.run(player, "/aldeto evolution set " + name(player) + " small_lesser_taratect");
            assertNull(player.getParts());
        }

        // A form given right after the race choice, before the once-a-second poll turns the race-model flag on,
        // gets its own box (the direwolf's 1.0 by 1.5) once the flag follows the rule.
        @Test
        void aFormGivenBeforeTheRaceModelFlagGetsItsBoxOnceTheFlagFollows() {
            ServerPlayer player = newPlayer("small_lesser_taratect");
            start.run(player, "/aldeto evolution set " + name(player) + " direwolf");
            tickUntil(() -> data(player).isRenderRaceModel(), 20);
            assertTrue(data(player).isRenderRaceModel());
            assertEquals(1.0F, player.m_20205_(), 1e-6);
            assertEquals(1.5F, player.m_20206_(), 1e-6);
        }
    }
}
