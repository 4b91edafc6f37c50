/*
 * Builds the permission-gated /aldeto command tree and carries out each branch against player,
 * villager and mob data held in capabilities, in server-wide ownership records, and in the held
 * item's NBT. Each executes callback pulls its typed arguments from the context and hands them to
 * one private static handler, then returns 1 whatever the handler reported. A handler resolves a
 * skill or title by name, branches on the target's runtime type, and changes the matching store.
 * It then pushes the change out through a sync call, a dirty mark or a SyncVillagerDataPacket
 * before reporting back. Unique skills and titles also consult server-wide ownership data, which
 * several handlers gate on the TRUE_UNIQUE game rule.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenRaceSelectionPacket;
import com.aldeto.mod.network.SyncVillagerDataPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the /aldeto command tree on the Forge event bus. Each branch resolves its arguments
 * and passes them to one static handler below.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class AldetoCommand {

    /**
     * Exact-match whitelist for weapon trait names. addWeaponTrait accepts a trait only if it is
     * in this list or passes isValidMagicStorageTrait. The same list, with each entry wrapped in
     * double quotes, feeds tab completion for trait add and trait remove, because the names
     * contain spaces and the trait argument is a single quotable string. removeWeaponTrait never
     * checks this list, so any trait text stored on an item can be removed by its exact string.
     */
    public static final List<String> VALID_TRAITS = List.of(
            "Self Growth", "Automatic Repair", "Divine Protection", "Automatic Recovery",
            "Magic Storage", "Destruction Attribute", "Cutting Attribute", "Piercing Attribute",
            "Impact Attribute", "Shock Attribute", "Heresy Attribute", "Fire Attribute",
            "Water Attribute", "Ice Attribute", "Wind Attribute", "Earth Attribute",
            "Lightning Attribute", "Light Attribute", "Dark Attribute", "Poison Attribute",
            "Space Attribute", "Heavy Attribute", "Curse Attribute",
            "Destruction Attribute Attack Addition", "Cutting Attribute Attack Addition",
            "Piercing Attribute Attack Addition", "Impact Attribute Attack Addition",
            "Shock Attribute Attack Addition", "Heresy Attribute Attack Addition",
            "Fire Attribute Attack Addition", "Water Attribute Attack Addition",
            "Ice Attribute Attack Addition", "Wind Attribute Attack Addition",
            "Earth Attribute Attack Addition", "Lightning Attribute Attack Addition",
            "Light Attribute Attack Addition", "Dark Attribute Attack Addition",
            "Poison Attribute Attack Addition", "Space Attribute Attack Addition",
            "Heavy Attribute Attack Addition", "Curse Attribute Attack Addition"
    );

    /**
     * Forge calls this on each RegisterCommandsEvent, found through the class-level
     * EventBusSubscriber annotation. The whole tree hangs under one root literal, so every branch
     * inherits the single requires check placed on that root. Each executes lambda returns 1 even
     * when the handler sent an error, so the command's result value never separates success from
     * failure.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Race, player-level, player-exp and evolution branches resolve the target as a
        // ServerPlayer, while skill and title branches resolve a general Entity and let the
        // handler pick a path by type. Skill exp, the all-toggle and weapon branches take no
        // target and act on the source's own player. Greedy strings (title names, ability
        // description) sit last because they consume the rest of the input. The unique list, title
        // and clear subcommands attach the title literal twice; Brigadier merges children of the
        // same name, so list and clear end up under one title node.
        dispatcher.register(Commands.m_82127_("aldeto")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("race")
                .then(Commands.m_82127_("reset")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> { resetRace(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")); return 1; }))))
            .then(Commands.m_82127_("skill")
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(skillArg("skill")
                            .executes(ctx -> { addSkill(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill")); return 1; }))))
                .then(Commands.m_82127_("level")
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                            .then(skillArg("skill")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 10))
                                    .executes(ctx -> { setSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "level")); return 1; })))))
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                            .then(skillArg("skill")
                                .executes(ctx -> { addSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill")); return 1; }))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                            .then(skillArg("skill")
                                .executes(ctx -> { removeSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill")); return 1; })))))
                .then(Commands.m_82127_("revoke")
                    .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(skillArg("skill")
                            .executes(ctx -> { revokeSkill(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill")); return 1; }))))
                .then(Commands.m_82127_("exp")
                    .then(Commands.m_82127_("add")
                        .then(skillArg("skill")
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000000))
                                .executes(ctx -> { addSkillExp(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "amount")); return 1; }))))
                    .then(Commands.m_82127_("remove")
                        .then(skillArg("skill")
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000000))
                                .executes(ctx -> { removeSkillExp(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "amount")); return 1; }))))))
            .then(Commands.m_82127_("title")
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(titleArg("title")
                            .executes(ctx -> { addTitle(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "title")); return 1; }))))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(titleArg("title")
                            .executes(ctx -> { removeTitle(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "title")); return 1; })))))
            .then(Commands.m_82127_("unique")
                .then(Commands.m_82127_("list").executes(ctx -> { listUniqueOwners(ctx.getSource()); return 1; }))
                .then(Commands.m_82127_("title").then(Commands.m_82127_("list").executes(ctx -> { listUniqueTitleOwners(ctx.getSource()); return 1; })))
                .then(Commands.m_82127_("title").then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("title", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(TitleRegistry.getAll().stream().filter(TitleDefinition::isUnique).map(t -> "\"" + t.getName() + "\""), b))
                        .executes(ctx -> { clearUniqueTitleOwner(ctx.getSource(), StringArgumentType.getString(ctx, "title")); return 1; }))))
                .then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("skill", StringArgumentType.string())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(SkillManager.getUniqueSkills().stream().map(s -> "\"" + s + "\""), b))
                        .executes(ctx -> { clearUniqueOwner(ctx.getSource(), StringArgumentType.getString(ctx, "skill")); return 1; }))))
            .then(Commands.m_82127_("player")
                .then(Commands.m_82127_("level")
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 99999))
                                .executes(ctx -> { setPlayerLevel(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "level")); return 1; })))))
                .then(Commands.m_82127_("exp")
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 999999999))
                                .executes(ctx -> { addPlayerExp(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "amount")); return 1; })))))
                .then(Commands.m_82127_("all")
                    .then(Commands.m_82127_("toggle")
                        .then(Commands.m_82127_("on")
                            .executes(ctx -> { toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true); return 1; }))
                        .then(Commands.m_82127_("off")
                            .executes(ctx -> { toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false); return 1; })))))
            .then(Commands.m_82127_("weapon")
                .then(Commands.m_82127_("trait")
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("trait", StringArgumentType.string())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(VALID_TRAITS.stream().map(s -> "\"" + s + "\""), b))
                            .executes(ctx -> { addWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "trait")); return 1; })
                            .then(Commands.m_82129_("level", IntegerArgumentType.integer(2, 1000))
                                .executes(ctx -> { int lv = IntegerArgumentType.getInteger(ctx, "level"); addWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "trait") + " " + formatTraitLevel(lv)); return 1; }))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("trait", StringArgumentType.string())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(VALID_TRAITS.stream().map(s -> "\"" + s + "\""), b))
                            .executes(ctx -> { removeWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "trait")); return 1; }))))
                .then(Commands.m_82127_("ability")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .then(Commands.m_82129_("desc", StringArgumentType.greedyString())
                            .executes(ctx -> { setWeaponAbility(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "desc")); return 1; }))))
                .then(Commands.m_82127_("clear")
                    .executes(ctx -> { clearWeaponData(ctx.getSource(), ctx.getSource().m_81375_()); return 1; })))
            .then(Commands.m_82127_("evolution")
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(getAllEvolutionIds(), b))
                            .executes(ctx -> { setEvolution(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), StringArgumentType.getString(ctx, "evolutionId")); return 1; }))))));
    }

    // Suggestions are quoted so that names containing spaces parse as a single string argument
    private static RequiredArgumentBuilder<CommandSourceStack, String> skillArg(String name) {
        // A plain string argument stops at whitespace unless the value is quoted, so a multi-word
        // skill name must be typed in quotes. The typed value reaches the handlers unchanged and
        // is resolved again there through SkillManager.getSkill.
        return Commands.m_82129_(name, StringArgumentType.string())
            .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                SkillManager.getAllSkillNames().stream().map(s -> {
                    // When the lookup fails, the raw registered string is still offered, so every
                    // entry from getAllSkillNames appears in the suggestions.
                    Optional<Skill> opt = SkillManager.getSkill(s);
                    return opt.isPresent() ? "\"" + opt.get().getName() + "\"" : "\"" + s + "\"";
                }), builder));
    }

    /**
     * A greedy string takes the rest of the line, so a title may contain spaces without quotes but
     * must be the last argument. Suggestions here are therefore unquoted, unlike skillArg. Any
     * quotes the user types are passed to the handler verbatim. Only clearUniqueTitleOwner strips
     * them.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> titleArg(String name) {
        return Commands.m_82129_(name, StringArgumentType.greedyString())
            .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                TitleRegistry.getAll().stream().map(TitleDefinition::getName), builder));
    }

    /**
     * Sets an absolute level, adding the skill first if a player or villager lacks it. Targets
     * that are not a player, villager or AldetoMob fall through with no message.
     */
    private static void setSkillLevel(CommandSourceStack source, net.minecraft.world.entity.Entity target, String skillName, int level) {
        // The typed name is resolved first; if that fails, an error goes back and no entity is
        // touched.
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        // Every store below is keyed by this id, not by the name the user typed.
        String skillId = skillOpt.get().getId();

        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                // addSkill runs before the instance is read, so a player who lacked the skill gets
                // it here and the lookup below can find it. Unlike addSkill, no unique-ownership
                // check or claim happens on this path.
                data.addSkill(skillId);
                SkillInstance skill = data.getSkillInstance(skillId);
                // If no instance exists even after addSkill, the command ends with no message at
                // all.
                if (skill != null) {
                    // The level is set directly with no getMaxLevel check; only the argument range
                    // of 1 to 10 bounds it.
                    skill.setLevel(level);
                    SpiderCapability.sync(player);
                    source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level), true);
                }
            });
        } else if (target instanceof net.minecraft.world.entity.npc.Villager villager) {
            VillagerCapability.get(villager).ifPresent(villagerCap -> {
                VillagerCapability.VillagerData data = (VillagerCapability.VillagerData) villagerCap;
                // For villagers a single addSkill call with the level both adds the skill and sets
                // its level.
                data.addSkill(skillId, level);
                // The packet goes to every client tracking this villager, so their copies of its
                // skill data follow the server's.
                NetworkManager.INSTANCE.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> villager), new SyncVillagerDataPacket(villager.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level + " for " + villager.m_6302_()), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            // put overwrites any existing entry, so the same line both adds and sets.
            // applyAttributes is rerun after every change to a mob's skill map in this class,
            // keeping its attributes in step with the map.
            mob.getMobSkills().put(skillId, level);
            com.aldeto.mod.core.entity.AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level + " for " + target.m_6302_()), true);
        }
    }

    /**
     * Raises a level by one, up to the skill's getMaxLevel. Only players and AldetoMob have a
     * branch here, so villagers get no change and no message.
     */
    private static void addSkillLevel(CommandSourceStack source, net.minecraft.world.entity.Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        // The cap comes from the skill definition and is shared by the player and mob branches.
        int maxLv = skillOpt.get().getMaxLevel();

        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                // Unlike setSkillLevel, a missing skill is an error here and nothing is added.
                SkillInstance skill = data.getSkillInstance(skillId);
                if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                // Example: with getMaxLevel 10, a skill at level 10 is refused, while one at level
                // 9 becomes 10.
                if (skill.getLevel() >= maxLv) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at max level (" + maxLv + ").")); return; }
                skill.setLevel(skill.getLevel() + 1);
                // Without the sync, the player's client would keep showing the old level.
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Added 1 level to " + skillOpt.get().getName() + " (now " + skill.getLevel() + ")"), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            // The result is null when the mob lacks the skill. The null test must come before the
            // comparison with maxLv, which unboxes the value and would throw on null.
            Integer curLv = mob.getMobSkills().get(skillId);
            if (curLv == null) { source.m_81352_(Component.m_237113_(target.m_6302_() + " doesn't have " + skillOpt.get().getName())); return; }
            if (curLv >= maxLv) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at max level (" + maxLv + ").")); return; }
            mob.getMobSkills().put(skillId, curLv + 1);
            com.aldeto.mod.core.entity.AldetoMobGrowthHelper.applyAttributes(mob);
            // curLv holds the value from before the put, so the message computes curLv + 1 instead
            // of rereading the map.
            source.m_288197_(() -> Component.m_237113_("Added 1 level to " + skillOpt.get().getName() + " (now " + (curLv + 1) + ") for " + target.m_6302_()), true);
        }
    }

    /**
     * Lowers a level by one and never below 1. As in addSkillLevel, villagers have no branch, so
     * they get no change and no message.
     */
    private static void removeSkillLevel(CommandSourceStack source, net.minecraft.world.entity.Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();

        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                SkillInstance skill = data.getSkillInstance(skillId);
                if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                // The floor is 1: a skill at level 2 drops to 1, and one already at 1 is refused.
                if (skill.getLevel() <= 1) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at level 1.")); return; }
                skill.setLevel(skill.getLevel() - 1);
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Removed 1 level from " + skillOpt.get().getName() + " (now " + skill.getLevel() + ")"), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            Integer curLv = mob.getMobSkills().get(skillId);
            if (curLv == null) { source.m_81352_(Component.m_237113_(target.m_6302_() + " doesn't have " + skillOpt.get().getName())); return; }
            // The mob branch uses the same floor as the player branch, after the same null guard.
            if (curLv <= 1) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at level 1.")); return; }
            mob.getMobSkills().put(skillId, curLv - 1);
            com.aldeto.mod.core.entity.AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Removed 1 level from " + skillOpt.get().getName() + " (now " + (curLv - 1) + ") for " + target.m_6302_()), true);
        }
    }

    /**
     * Removes a skill from a player, villager or AldetoMob. Only the player branch checks that the
     * skill is present, clears its skill-set slots and releases unique ownership.
     */
    private static void revokeSkill(CommandSourceStack source, net.minecraft.world.entity.Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        // Worked out before the type branch but read only in the player branch.
        boolean isUnique = SkillManager.isUniqueSkill(skillId);

        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                // For players, a skill they don't have is reported as an error. The villager and
                // mob branches remove without checking and always report success.
                if (!data.hasSkill(skillId)) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                data.removeSkill(skillId);

                // Unassign the revoked skill from every slot of every skill set
                SkillCapability.get(player).ifPresent(skillCap -> {
                    SkillCapability.PlayerSkillData skillData = (SkillCapability.PlayerSkillData) skillCap;
                    // The bounds cover skill sets 0 to 9 and slots 0 to 4, so getSkillSet and
                    // getSlot must accept those indices.
                    for (int i = 0; i < 10; i++) {
                        SkillSet set = skillData.getSkillSet(i);
                        for (int j = 0; j < 5; j++) {
                            SkillSlot slot = set.getSlot(j);
                            if (skillId.equals(slot.getSkillId())) {
                                // The id, name and icon path are cleared together, so a slot is
                                // never left showing the name or icon of a removed skill.
                                slot.setSkillId(null);
                                slot.setSkillName(null);
                                slot.setIconPath(null);
                            }
                        }
                    }
                    // Marked dirty once after the scan, even when no slot held the skill.
                    SkillCapability.markDirty(player);
                });

                // Here the spider data is marked dirty, whereas the other handlers in this class
                // call SpiderCapability.sync after a change.
                SpiderCapability.markDirty(player);

                if (isUnique) {
                    UniqueSkillOwnershipData skillOwnership = UniqueSkillOwnershipData.get(source.m_81377_());
                    // Only the revoked skill's ownership is released, and only when no other
                    // player owns it. It runs whether or not the TRUE_UNIQUE game rule is on.
                    if (!skillOwnership.isOwnedByAnother(skillId, player.m_20148_())) {
                        skillOwnership.clearSkillOwner(skillId);
                    }
                }

                source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + player.m_6302_()), true);
            });
        } else if (target instanceof net.minecraft.world.entity.npc.Villager villager) {
            VillagerCapability.get(villager).ifPresent(villagerCap -> {
                VillagerCapability.VillagerData data = (VillagerCapability.VillagerData) villagerCap;
                // Removing an absent key does nothing, yet the success message is still sent.
                data.getSkills().remove(skillId);
                NetworkManager.INSTANCE.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> villager), new SyncVillagerDataPacket(villager.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + villager.m_6302_()), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            // The mob branch removes without a presence check and still reruns applyAttributes and
            // reports success.
            mob.getMobSkills().remove(skillId);
            com.aldeto.mod.core.entity.AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + target.m_6302_()), true);
        }
    }

    /**
     * Acts on the source's own player, since only players carry skill experience in this class.
     * The amount argument is bounded to 1 through 1000000.
     */
    private static void addSkillExp(CommandSourceStack source, ServerPlayer target, String skillName, int amount) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }

        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            SkillInstance skill = data.getSkillInstance(skillOpt.get().getId());
            if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }

            // This call passes the player, while removeSkillExp passes only the amount. The
            // message reads level, experience and required experience after the call, so any level
            // change it caused shows up there.
            skill.addExperience(amount, target);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Added " + amount + " EXP to " + skillOpt.get().getName() + " (Lv " + skill.getLevel() + ", EXP " + skill.getExperience() + "/" + skill.getRequiredExperience() + ")"), true);
        });
    }

    private static void removeSkillExp(CommandSourceStack source, ServerPlayer target, String skillName, int amount) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }

        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            SkillInstance skill = data.getSkillInstance(skillOpt.get().getId());
            if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }

            // The amount removed is clamped to the skill's current experience. With 30 EXP and an
            // amount of 50, toRemove is 30. With 0 EXP, toRemove is 0 and addExperience is
            // skipped, but the sync and the message still run.
            int toRemove = Math.min(amount, skill.getExperience());
            if (toRemove > 0) skill.addExperience(-toRemove);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Removed " + toRemove + " EXP from " + skillOpt.get().getName() + " (Lv " + skill.getLevel() + ", EXP " + skill.getExperience() + "/" + skill.getRequiredExperience() + ")"), true);
        });
    }

    /**
     * Grants a skill at level 1 to a player, villager or AldetoMob. A skill already present is
     * refused for all three.
     */
    private static void addSkill(CommandSourceStack source, net.minecraft.world.entity.Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        boolean isUnique = SkillManager.isUniqueSkill(skillId);

        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                if (data.hasSkill(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned.")); return; }

                // Ownership is checked and claimed only when all three conditions hold: the skill
                // is unique, the level's f_46443_ flag is false, and the TRUE_UNIQUE rule is on.
                // Otherwise the skill is added with no ownership bookkeeping.
                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                    UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(player.m_20194_());
                    if (ownershipData.isOwnedByAnother(skillId, player.m_20148_())) {
                        source.m_81352_(Component.m_237113_("Unique skill '" + skillOpt.get().getName() + "' is owned by another player."));
                        return;
                    }
                    // The claim is reached only after isOwnedByAnother returned false, so the
                    // skill is recorded for this player just before it is added to their data.
                    ownershipData.claimForPlayer(skillId, player.m_20148_());
                }

                // A newly added skill is enabled at once. If no instance comes back, the enable
                // step is skipped but the sync and message still run.
                data.addSkill(skillId, 1);
                SkillInstance skill = data.getSkillInstance(skillId);
                if (skill != null) skill.setEnabled(true);
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + player.m_6302_()), true);
            });
        } else if (target instanceof net.minecraft.world.entity.npc.Villager villager) {
            VillagerCapability.get(villager).ifPresent(villagerCap -> {
                VillagerCapability.VillagerData data = (VillagerCapability.VillagerData) villagerCap;
                // Villagers and mobs get a duplicate check only; no unique-skill ownership is
                // looked at for them.
                if (data.getSkills().containsKey(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned by " + villager.m_6302_())); return; }
                data.addSkill(skillId, 1);
                NetworkManager.INSTANCE.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> villager), new SyncVillagerDataPacket(villager.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + villager.m_6302_()), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            if (mob.getMobSkills().containsKey(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned by " + target.m_6302_())); return; }
            mob.getMobSkills().put(skillId, 1);
            com.aldeto.mod.core.entity.AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + target.m_6302_()), true);
        }
    }

    /**
     * Wipes the player's race and skill-set data and releases every unique skill and title
     * recorded for the player's UUID. It then tells the client to open race selection.
     */
    private static void resetRace(CommandSourceStack source, ServerPlayer target) {
        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            // The spider data is reset and synced before anything else, and all later steps are
            // nested in this lambda. So a player without spider data gets no reset, no ownership
            // release and no message.
            data.reset();
            SpiderCapability.sync(target);

            SkillCapability.get(target).ifPresent(skillCap -> {
                SkillCapability.PlayerSkillData skillData = (SkillCapability.PlayerSkillData) skillCap;
                // The skill-set data is reset inside its own capability lambda, so a player
                // lacking that capability still has the rest of the reset carried out.
                skillData.reset();
                SkillCapability.sync(target);
            });

            UniqueSkillOwnershipData skillOwnership = UniqueSkillOwnershipData.get(source.m_81377_());
            // Ownership is released by the player's UUID through clearOwnersForDeadEntity. This
            // runs whatever the TRUE_UNIQUE rule is set to.
            skillOwnership.clearOwnersForDeadEntity(target.m_20148_());

            UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(source.m_81377_());
            titleOwnership.clearOwnersForDeadEntity(target.m_20148_());

            // Sent only to the reset player; the packet is built with no arguments.
            NetworkManager.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> target), new OpenRaceSelectionPacket());

            source.m_288197_(() -> Component.m_237113_("Reset race for " + target.m_6302_()), true);
        });
    }

    /**
     * The title string is stored exactly as typed. TitleRegistry is consulted only to decide
     * uniqueness, so an unregistered name is still added and treated as non-unique.
     */
    private static void addTitle(CommandSourceStack source, net.minecraft.world.entity.Entity target, String title) {
        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(title);
        boolean isUnique = titleDefOpt.isPresent() && titleDefOpt.get().isUnique();

        if (target instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                if (data.hasTitle(title)) { source.m_81352_(Component.m_237113_("Player already has title '" + title + "'.")); return; }
                // The && chain short-circuits, so ownership data is loaded only when the title is
                // unique, the f_46443_ flag is false and TRUE_UNIQUE is on.
                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)
                        && UniqueTitleOwnershipData.get(player.m_20194_()).isOwnedByAnother(title, player.m_20148_())) {
                    source.m_81352_(Component.m_237113_("Unique title '" + title + "' is owned by another player."));
                    return;
                }
                // The title is added and synced first; the claim below is then recorded under the
                // same three conditions that gated the check above.
                data.addTitle(title);
                SpiderCapability.sync(player);

                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(player.m_20194_());
                    titleOwnership.claimForPlayer(title, player.m_20148_());
                }

                source.m_288197_(() -> Component.m_237113_("Added title '" + title + "' to " + player.m_6302_()), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            // Mob titles get no duplicate or uniqueness check; whether a repeat is kept depends on
            // the collection getMobTitles returns.
            mob.getMobTitles().add(title);
            source.m_288197_(() -> Component.m_237113_("Added title '" + title + "' to " + target.m_6302_()), true);
        }
    }

    /**
     * Removal itself is not checked, so a player who lacks the title still gets the success
     * message.
     */
    private static void removeTitle(CommandSourceStack source, net.minecraft.world.entity.Entity target, String title) {
        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(title);
        boolean isUnique = titleDefOpt.isPresent() && titleDefOpt.get().isUnique();

        if (target instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(spiderCap -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderCap;
                data.removeTitle(title);
                SpiderCapability.sync(player);

                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(player.m_20194_());
                    // Ownership is cleared only when no other player holds it. Removing a unique
                    // title from someone who doesn't own it leaves the real owner's claim in
                    // place.
                    if (!titleOwnership.isOwnedByAnother(title, player.m_20148_())) {
                        titleOwnership.clearTitleOwner(title);
                    }
                }

                source.m_288197_(() -> Component.m_237113_("Removed title '" + title + "' from " + player.m_6302_()), true);
            });
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob mob) {
            // As with adding, mob titles are removed by exact string with no uniqueness handling.
            mob.getMobTitles().remove(title);
            source.m_288197_(() -> Component.m_237113_("Removed title '" + title + "' from " + target.m_6302_()), true);
        }
    }

    /**
     * Lists every unique skill from SkillManager, owned or not. The second argument passed with
     * each line is false here, whereas the mutating handlers pass true.
     */
    private static void listUniqueOwners(CommandSourceStack source) {
        UniqueSkillOwnershipData data = UniqueSkillOwnershipData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Unique Skills:"), false);
        for (String skill : SkillManager.getUniqueSkills()) {
            // The owner text comes entirely from getOwnerDescription, one line per skill in
            // getUniqueSkills order.
            source.m_288197_(() -> Component.m_237113_("- " + skill + ": " + data.getOwnerDescription(skill)), false);
        }
    }

    private static void listUniqueTitleOwners(CommandSourceStack source) {
        UniqueTitleOwnershipData titleData = UniqueTitleOwnershipData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Unique Titles:"), false);
        // Only titles flagged unique are listed, in registry order, each keyed by its name for the
        // ownership lookup.
        for (TitleDefinition title : TitleRegistry.getAll()) {
            if (title.isUnique()) {
                source.m_288197_(() -> Component.m_237113_("- " + title.getName() + ": " + titleData.getOwnerDescription(title.getName())), false);
            }
        }
    }

    private static void clearUniqueTitleOwner(CommandSourceStack source, String titleName) {
        // The greedy argument keeps any quotes, including those added by the quoted suggestions.
        // After trimming, one surrounding pair is stripped, so both "Some Title" and  "Some Title"
        // with outer spaces become Some Title. A lone leading quote is kept.
        String cleanName = titleName.trim();
        if (cleanName.startsWith("\"") && cleanName.endsWith("\"")) {
            cleanName = cleanName.substring(1, cleanName.length() - 1);
        }

        // cleanName is reassigned above, so it is copied into a variable that is never reassigned,
        // which the message lambdas below can capture.
        String titleToUse = cleanName;

        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(titleToUse);
        // Unlike addTitle, this handler requires the title to be registered.
        if (titleDefOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Title '" + titleToUse + "' not found.")); return; }
        if (!titleDefOpt.get().isUnique()) { source.m_81352_(Component.m_237113_("Title '" + titleToUse + "' is not unique.")); return; }
        
        UniqueTitleOwnershipData titleData = UniqueTitleOwnershipData.get(source.m_81377_());
        // A title with no owner is reported through the success path, not as an error.
        if (!titleData.hasOwner(titleToUse)) {
            source.m_288197_(() -> Component.m_237113_("No owner for title '" + titleToUse + "'."), true);
            return;
        }
        titleData.clearTitleOwner(titleToUse);
        source.m_288197_(() -> Component.m_237113_("Cleared owner for title '" + titleToUse + "'."), true);
    }

    /**
     * The parsed string goes straight to isUniqueSkill and the ownership data without
     * SkillManager.getSkill, so it must match the key those use. Brigadier's string argument
     * removes the quotes that the suggestions add.
     */
    private static void clearUniqueOwner(CommandSourceStack source, String skillName) {
        if (!SkillManager.isUniqueSkill(skillName)) { source.m_81352_(Component.m_237113_("'" + skillName + "' is not unique.")); return; }
        UniqueSkillOwnershipData data = UniqueSkillOwnershipData.get(source.m_81377_());
        // Same as for titles: a skill with no owner is reported on the success path.
        if (!data.hasOwner(skillName)) { source.m_288197_(() -> Component.m_237113_("No owner for '" + skillName + "'."), true); return; }
        data.clearSkillOwner(skillName);
        source.m_288197_(() -> Component.m_237113_("Cleared owner for '" + skillName + "'."), true);
    }

    /**
     * The level is bounded only by the argument range of 1 to 99999 and handed to setLevel as is.
     */
    private static void setPlayerLevel(CommandSourceStack source, ServerPlayer target, int level) {
        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            data.setLevel(level);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Set " + target.m_6302_() + " to level " + level), true);
        });
    }

    private static void addPlayerExp(CommandSourceStack source, ServerPlayer target, int amount) {
        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            // Experience is read before the add so the message can show the before and after
            // values. The level is read after the add, so it reflects the state addExperience left
            // behind.
            int oldExp = data.getExperience();
            data.addExperience(amount);
            SpiderCapability.sync(target);
            int newExp = data.getExperience();
            int currentLevel = data.getLevel();
            source.m_288197_(() -> Component.m_237113_("Added " + amount + " EXP to " + target.m_6302_() + " (Lv " + currentLevel + ", EXP " + oldExp + " -> " + newExp + ")"), true);
        });
    }

    private static void addWeaponTrait(CommandSourceStack source, ServerPlayer player, String trait) {
        // Validation comes before the item is touched, so an unknown trait never creates tag data
        // on the stack.
        if (!VALID_TRAITS.contains(trait) && !isValidMagicStorageTrait(trait)) { source.m_81352_(Component.m_237113_("Unknown trait '" + trait + "'.")); return; }
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }

        // The chain is read, extended and written back: the trait list is fetched under
        // AldetoWeaponData, appended to, stored into data, and data stored into tag. The new entry
        // therefore persists even when the lookups returned new, empty tags.
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        // Type 8 is the NBT string tag id, so the list is read as string entries.
        ListTag traits = data.m_128437_("Traits", 8);
        // The duplicate guard compares exact strings, so Magic Storage 4 and Magic Storage IV
        // count as different traits and can both be present.
        for (int i = 0; i < traits.size(); i++) { if (traits.m_128778_(i).equals(trait)) { source.m_81352_(Component.m_237113_("Already has '" + trait + "'.")); return; } }

        traits.add(StringTag.m_129297_(trait));
        data.m_128365_("Traits", traits);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("Added trait '" + trait + "'."), true);
    }

    private static void removeWeaponTrait(CommandSourceStack source, ServerPlayer player, String trait) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        // The conditions are checked in this order so the tag is read only once it is known to
        // contain AldetoWeaponData. A stack without that compound gets the No custom traits error.
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) { source.m_81352_(Component.m_237113_("No custom traits.")); return; }

        CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (data.m_128441_("Traits")) {
            ListTag traits = data.m_128437_("Traits", 8);
            for (int i = 0; i < traits.size(); i++) {
                // Only the first exact match is removed. The method returns right after, so the
                // index shift caused by remove never affects the loop.
                if (traits.m_128778_(i).equals(trait)) {
                    // The changed list is put back under Traits before the method returns.
                    traits.remove(i); data.m_128365_("Traits", traits);
                    source.m_288197_(() -> Component.m_237113_("Removed '" + trait + "'."), true);
                    return;
                }
            }
        }
        // Reached both when there is no Traits list and when no entry matched.
        source.m_81352_(Component.m_237113_("Trait not found."));
    }

    private static void setWeaponAbility(CommandSourceStack source, ServerPlayer player, String name, String desc) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }

        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        // Any earlier ability on the item is overwritten. The name is a single string argument,
        // and the description is the rest of the command line.
        data.m_128359_("AbilityName", name);
        data.m_128359_("AbilityDesc", desc);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("Set ability '" + name + "'."), true);
    }

    private static void clearWeaponData(CommandSourceStack source, ServerPlayer player) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        // Clearing removes the whole AldetoWeaponData compound, traits and ability together, and
        // leaves other tag keys alone. A stack with no such compound gets an error instead.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            stack.m_41783_().m_128473_("AldetoWeaponData");
            source.m_288197_(() -> Component.m_237113_("Cleared weapon data."), true);
        } else { source.m_81352_(Component.m_237113_("No custom data.")); }
    }

    /**
     * Gives Roman numerals for 2 to 10 and plain digits above that: 3 gives III and 12 gives 12.
     * Of the whitelist names, only Magic Storage passes validation with this suffix. Magic Storage
     * with 4 becomes Magic Storage IV, accepted by the numeral check, and with 50 becomes Magic
     * Storage 50, accepted by the numeric check. Any other name plus a suffix fails both checks.
     */
    private static String formatTraitLevel(int level) {
        // The level argument starts at 2, so the empty result for 1 or less is not reached from
        // the command.
        if (level <= 1) return "";
        return switch (level) { case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V"; case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII"; case 9 -> "IX"; case 10 -> "X"; default -> String.valueOf(level); };
    }

    // Accepts "Magic Storage" alone or followed by a level: a number from 2 to 1000 or a Roman numeral I to X
    private static boolean isValidMagicStorageTrait(String trait) {
        if (!trait.startsWith("Magic Storage")) return false;
        // The suffix is whatever follows the prefix, trimmed: Magic Storage IV gives IV, and Magic
        // Storage 500 gives 500.
        String suffix = trait.substring("Magic Storage".length()).trim();
        if (suffix.isEmpty()) return true;
        // Numbers outside 2 to 1000 fail, including 0 and 1. A non-number falls to the numeral
        // check, which ignores case and, unlike the numeric check, accepts I.
        try { int n = Integer.parseInt(suffix); return n >= 2 && n <= 1000; } catch (NumberFormatException e) { return switch (suffix.toUpperCase()) { case "I","II","III","IV","V","VI","VII","VIII","IX","X" -> true; default -> false; }; }
    }

    private static void setEvolution(CommandSourceStack source, ServerPlayer target, String evolutionId) {
        Evolution evolution = Evolution.fromId(evolutionId);
        // A null from fromId means the id matched no evolution, so the player's data stays
        // unchanged.
        if (evolution == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evolutionId));
            return;
        }

        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            // The player's spider data is initialised for the chosen evolution and synced straight
            // after, so the client sees the new form.
            data.init(evolution);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Set " + target.m_6302_() + " evolution to " + evolution.getName()), true);
        });
    }

    private static List<String> getAllEvolutionIds() {
        // Ids are quoted for the same reason as skill suggestions: the evolutionId argument is a
        // single quotable string, and the parser strips the quotes before Evolution.fromId sees
        // the value.
        List<String> ids = new java.util.ArrayList<>();

        // The loop order sets the suggestion order. An evolution enum that is not looped over here
        // does not appear in the suggestions.
        for (com.aldeto.mod.core.evolution.spider.SpiderEvolution e : com.aldeto.mod.core.evolution.spider.SpiderEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.human.HumanEvolution e : com.aldeto.mod.core.evolution.human.HumanEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.goblin.GoblinEvolution e : com.aldeto.mod.core.evolution.goblin.GoblinEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.frog.FrogEvolution e : com.aldeto.mod.core.evolution.frog.FrogEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution e : com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.snakes.SnakeEvolution e : com.aldeto.mod.core.evolution.snakes.SnakeEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.snail.SnailEvolution e : com.aldeto.mod.core.evolution.snail.SnailEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution e : com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution e : com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution e : com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.bee.BeeEvolution e : com.aldeto.mod.core.evolution.bee.BeeEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.bug.BugEvolution e : com.aldeto.mod.core.evolution.bug.BugEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.centipede.CentipedeEvolution e : com.aldeto.mod.core.evolution.centipede.CentipedeEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        for (com.aldeto.mod.core.evolution.monkey.MonkeyEvolution e : com.aldeto.mod.core.evolution.monkey.MonkeyEvolution.values()) {
            ids.add("\"" + e.getId() + "\"");
        }

        // A fresh list is built on every suggestion request, so no cached list is shared between
        // calls.
        return ids;
    }

    /**
     * Acts on the source's own player and sets the enabled flag on every skill whose definition
     * allows toggling from the skill list.
     */
    private static void toggleAllSkills(CommandSourceStack source, ServerPlayer target, boolean enable) {
        SpiderCapability.getSpiderData(target).ifPresent(spiderCap -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderCap;
            int toggledCount = 0;
            int skippedCount = 0;

            // Entries with no instance or no registered definition are skipped silently and
            // counted in neither total.
            for (String skillId : data.getSkills()) {
                SkillInstance instance = data.getSkillInstance(skillId);
                if (instance == null) {
                    continue;
                }

                Optional<Skill> skillDef = SkillManager.getSkill(skillId);
                if (skillDef.isEmpty()) {
                    continue;
                }

                Skill skill = skillDef.get();

                // Each skill decides through canToggleFromSkillList, given the player and the
                // instance, whether the bulk toggle may change it. Refused skills are counted as
                // skipped and left as they were.
                if (skill.canToggleFromSkillList(target, instance)) {
                    instance.setEnabled(enable);
                    toggledCount++;
                } else {
                    skippedCount++;
                }
            }

            // Synced once after the loop, even when nothing was toggled.
            SpiderCapability.sync(target);

            // The counters change inside the loop, so copies are needed for the message lambda,
            // which can capture only locals that are never reassigned.
            final int finalToggledCount = toggledCount;
            final int finalSkippedCount = skippedCount;
            String actionText = enable ? "Enabled" : "Disabled";

            // Example: 5 toggled and 2 refused prints Enabled 5 toggleable skill(s) for the
            // player's name followed by (2 non-toggleable skipped). With none refused, the
            // bracketed part is left out.
            source.m_288197_(() -> Component.m_237113_(actionText + " " + finalToggledCount + " toggleable skill(s) for " + target.m_6302_() +
                    (finalSkippedCount > 0 ? " (" + finalSkippedCount + " non-toggleable skipped)" : "")), true);
        });
    }
}
