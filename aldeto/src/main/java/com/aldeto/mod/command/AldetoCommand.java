/*
 * Builds the admin command tree rooted at "aldeto" when Forge fires RegisterCommandsEvent, and
 * routes each leaf to a private static handler in this class. Handlers look up names through
 * SkillManager, TitleRegistry or Evolution, then change per-entity data: SpiderCapability and
 * SkillCapability for players, VillagerCapability for villagers, and the skill and title maps of
 * AldetoMob. Unique skills and titles are also recorded server-wide in UniqueSkillOwnershipData
 * and UniqueTitleOwnershipData, which handlers claim or clear next to the per-player change.
 * Weapon subcommands edit an "AldetoWeaponData" compound on the main-hand item instead. Handlers
 * share no fields, and each reports its result or refusal back through the command source.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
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

import java.util.ArrayList;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The annotation registers the class on the Forge event bus for the mod id "aldeto"; every member
 * is static and the class keeps no instance state.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class AldetoCommand {

    /**
     * Fixed list of weapon trait names. addWeaponTrait checks it with exact, case-sensitive
     * equality, and weapon trait add and remove offer its entries, quoted, as suggestions. It
     * holds 41 names: five standalone traits, 18 attributes, and an "Attack Addition" form of each
     * of those 18. List.of makes it immutable, so a new trait must be added to this literal. Only
     * "Magic Storage" may carry a level suffix, which isValidMagicStorageTrait accepts separately.
     */
    public static final List<String> VALID_TRAITS = List.of(
            "Self Growth",
            "Automatic Repair",
            "Divine Protection",
            "Automatic Recovery",
            "Magic Storage",
            "Destruction Attribute",
            "Cutting Attribute",
            "Piercing Attribute",
            "Impact Attribute",
            "Shock Attribute",
            "Heresy Attribute",
            "Fire Attribute",
            "Water Attribute",
            "Ice Attribute",
            "Wind Attribute",
            "Earth Attribute",
            "Lightning Attribute",
            "Light Attribute",
            "Dark Attribute",
            "Poison Attribute",
            "Space Attribute",
            "Heavy Attribute",
            "Curse Attribute",
            "Destruction Attribute Attack Addition",
            "Cutting Attribute Attack Addition",
            "Piercing Attribute Attack Addition",
            "Impact Attribute Attack Addition",
            "Shock Attribute Attack Addition",
            "Heresy Attribute Attack Addition",
            "Fire Attribute Attack Addition",
            "Water Attribute Attack Addition",
            "Ice Attribute Attack Addition",
            "Wind Attribute Attack Addition",
            "Earth Attribute Attack Addition",
            "Lightning Attribute Attack Addition",
            "Light Attribute Attack Addition",
            "Dark Attribute Attack Addition",
            "Poison Attribute Attack Addition",
            "Space Attribute Attack Addition",
            "Heavy Attribute Attack Addition",
            "Curse Attribute Attack Addition"
    );

    /**
     * Forge calls this static method through the EventBusSubscriber annotation when commands are
     * registered. The whole /aldeto tree is built in a single register call.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Brigadier checks a node's requires predicate before it lets the command reach the node's
        // children, so the predicate on this root node gates every subcommand below it. Each
        // executes lambda in the tree returns 1 even when the handler refused the input and sent
        // an error, so the numeric result never signals failure.
        dispatcher.register(
                Commands.m_82127_("aldeto")
                        .requires(source -> source.m_6761_(2))
                        // race reset
                        .then(Commands.m_82127_("race")
                                .then(Commands.m_82127_("reset")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                .executes(ctx -> {
                                                    // This target argument is resolved through
                                                    // EntityArgument.m_91474_ into the ServerPlayer that
                                                    // resetRace takes. The skill and title branches
                                                    // below use m_91449_ with m_91452_ instead and pass
                                                    // a plain Entity to handlers that branch by
                                                    // instanceof.
                                                    resetRace(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        // skill
                        .then(Commands.m_82127_("skill")
                                // add
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .then(skillArg("skill")
                                                        .executes(ctx -> {
                                                            addSkill(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                // level
                                .then(Commands.m_82127_("level")
                                        .then(Commands.m_82127_("set")
                                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                        .then(skillArg("skill")
                                                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 10))
                                                                        .executes(ctx -> {
                                                                            // The argument range of 1 to 10 is the only bound on
                                                                            // the level passed to setSkillLevel, and Brigadier
                                                                            // rejects values outside it before the handler runs.
                                                                            setSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "level"));
                                                                            return 1;
                                                                        })
                                                                )
                                                        )
                                                )
                                        )
                                        .then(Commands.m_82127_("add")
                                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                        .then(skillArg("skill")
                                                                .executes(ctx -> {
                                                                    // Neither level add nor level remove takes an amount
                                                                    // argument, so a jump of several levels has to go
                                                                    // through level set.
                                                                    addSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                        .then(Commands.m_82127_("remove")
                                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                        .then(skillArg("skill")
                                                                .executes(ctx -> {
                                                                    removeSkillLevel(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                                // revoke
                                .then(Commands.m_82127_("revoke")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .then(skillArg("skill")
                                                        .executes(ctx -> {
                                                            revokeSkill(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "skill"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                // exp
                                .then(Commands.m_82127_("exp")
                                        .then(Commands.m_82127_("add")
                                                .then(skillArg("skill")
                                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000000))
                                                                .executes(ctx -> {
                                                                    // The exp subcommands have no target argument. They
                                                                    // act on the player returned by
                                                                    // ctx.getSource().m_81375_(), which is the source
                                                                    // running the command, and each call is limited to 1
                                                                    // to 1,000,000 EXP.
                                                                    addSkillExp(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "amount"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                        .then(Commands.m_82127_("remove")
                                                .then(skillArg("skill")
                                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000000))
                                                                .executes(ctx -> {
                                                                    // The same source-player rule applies here.
                                                                    // removeSkillExp clamps the removal so that it takes
                                                                    // at most the EXP the skill currently holds.
                                                                    removeSkillExp(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "skill"), IntegerArgumentType.getInteger(ctx, "amount"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                        )
                        // title
                        .then(Commands.m_82127_("title")
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .then(titleArg("title")
                                                        .executes(ctx -> {
                                                            // titleArg is a greedy string, so everything after
                                                            // the target becomes the title text passed to
                                                            // addTitle, including spaces and any typed quote
                                                            // marks.
                                                            addTitle(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "title"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                                .then(titleArg("title")
                                                        .executes(ctx -> {
                                                            removeTitle(ctx.getSource(), EntityArgument.m_91452_(ctx, "target"), StringArgumentType.getString(ctx, "title"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                        // unique
                        .then(Commands.m_82127_("unique")
                                .then(Commands.m_82127_("list")
                                        .executes(ctx -> {
                                            // Both list commands take no arguments and only read
                                            // the ownership data.
                                            listUniqueOwners(ctx.getSource());
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82127_("title")
                                        .then(Commands.m_82127_("list")
                                                .executes(ctx -> {
                                                    listUniqueTitleOwners(ctx.getSource());
                                                    return 1;
                                                })
                                        )
                                        .then(Commands.m_82127_("clear")
                                                .then(Commands.m_82129_("title", StringArgumentType.greedyString())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                                                TitleRegistry.getAll().stream()
                                                                        .filter(TitleDefinition::isUnique)
                                                                        .map(t -> "\"" + t.getName() + "\""), b
                                                        ))
                                                        .executes(ctx -> {
                                                            // This greedy argument keeps typed quote marks, and
                                                            // its suggestions wrap each unique title name in
                                                            // quotes. clearUniqueTitleOwner therefore strips one
                                                            // surrounding pair before the lookup.
                                                            clearUniqueTitleOwner(ctx.getSource(), StringArgumentType.getString(ctx, "title"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("clear")
                                        .then(skillArg("skill")
                                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                                        SkillManager.getUniqueSkills().stream()
                                                                .map(s -> "\"" + s + "\""), b
                                                ))
                                                .executes(ctx -> {
                                                    // This suggests call replaces the provider that
                                                    // skillArg installed, so only unique skills are
                                                    // offered. Because the argument is a Brigadier
                                                    // string type, a quoted suggestion reaches
                                                    // clearUniqueOwner without its quotes.
                                                    clearUniqueOwner(ctx.getSource(), StringArgumentType.getString(ctx, "skill"));
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        // player
                        .then(Commands.m_82127_("player")
                                .then(Commands.m_82127_("level")
                                        .then(Commands.m_82127_("set")
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 99999))
                                                                .executes(ctx -> {
                                                                    // Player level set accepts 1 to 99999 and player exp
                                                                    // add accepts 1 to 999,999,999. The argument types
                                                                    // check both ranges before the handlers run.
                                                                    setPlayerLevel(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "level"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("exp")
                                        .then(Commands.m_82127_("add")
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 999999999))
                                                                .executes(ctx -> {
                                                                    addPlayerExp(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "amount"));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("all")
                                        .then(Commands.m_82127_("toggle")
                                                .then(Commands.m_82127_("on")
                                                        .executes(ctx -> {
                                                            // The on and off literals call the same handler with
                                                            // a boolean. Like exp and divinity, the toggle acts
                                                            // on the command source's own player.
                                                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true);
                                                            return 1;
                                                        })
                                                )
                                                .then(Commands.m_82127_("off")
                                                        .executes(ctx -> {
                                                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                        // divinity
                        .then(Commands.m_82127_("divinity")
                                .then(Commands.m_82127_("get")
                                        .executes(ctx -> {
                                            getDivinityField(ctx.getSource(), ctx.getSource().m_81375_());
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000000))
                                                .executes(ctx -> {
                                                    // Divinity set writes only the current value. The
                                                    // range of 0 to 100,000,000 is not compared with the
                                                    // player's maximum from getDivinityField.
                                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                    setDivinityField(ctx.getSource(), ctx.getSource().m_81375_(), amount);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        // weapon (trait, ability, clear, ma)
                        .then(Commands.m_82127_("weapon")
                                .then(Commands.m_82127_("trait")
                                        .then(Commands.m_82127_("add")
                                                .then(Commands.m_82129_("trait", StringArgumentType.string())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                                                VALID_TRAITS.stream().map(s -> "\"" + s + "\""), b
                                                        ))
                                                        .executes(ctx -> {
                                                            // Without a level argument the trait text is checked
                                                            // as typed. Brigadier's string type parses a quoted
                                                            // suggestion, so the handler receives the bare name.
                                                            addWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "trait"));
                                                            return 1;
                                                        })
                                                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(2, 1000))
                                                                .executes(ctx -> {
                                                                    // With a level, the suffix from formatTraitLevel is
                                                                    // appended after a space: "Magic Storage" with 3
                                                                    // becomes "Magic Storage III", and with 12 becomes
                                                                    // "Magic Storage 12". addWeaponTrait accepts
                                                                    // suffixed names only for Magic Storage, so "Fire
                                                                    // Attribute" with 2 produces "Fire Attribute II",
                                                                    // which is reported as an unknown trait.
                                                                    String base = StringArgumentType.getString(ctx, "trait");
                                                                    int lv = IntegerArgumentType.getInteger(ctx, "level");
                                                                    addWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), base + " " + formatTraitLevel(lv));
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                        .then(Commands.m_82127_("remove")
                                                .then(Commands.m_82129_("trait", StringArgumentType.string())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                                                VALID_TRAITS.stream().map(s -> "\"" + s + "\""), b
                                                        ))
                                                        .executes(ctx -> {
                                                            // Removal does not consult VALID_TRAITS. Any quoted
                                                            // or single-word text is matched against the list
                                                            // stored on the item.
                                                            removeWeaponTrait(ctx.getSource(), ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "trait"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("ability")
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .then(Commands.m_82129_("desc", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // The ability name is a single Brigadier string, so
                                                            // a name with spaces must be quoted. The description
                                                            // is greedy and takes the rest of the line.
                                                            setWeaponAbility(ctx.getSource(), ctx.getSource().m_81375_(),
                                                                    StringArgumentType.getString(ctx, "name"),
                                                                    StringArgumentType.getString(ctx, "desc"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("clear")
                                        .executes(ctx -> {
                                            // Clear drops the whole AldetoWeaponData compound, so
                                            // traits, ability and AbsorbedMA all go together.
                                            clearWeaponData(ctx.getSource(), ctx.getSource().m_81375_());
                                            return 1;
                                        })
                                )
                                // ma (get/set/add/remove AbsorbedMA)
                                .then(Commands.m_82127_("ma")
                                        .then(Commands.m_82127_("add")
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000000))
                                                        .executes(ctx -> {
                                                            // Add and remove both go through modifyWeaponMA.
                                                            // Remove passes the negated amount, and
                                                            // modifyWeaponMA applies the floor at zero.
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            modifyWeaponMA(ctx.getSource(), ctx.getSource().m_81375_(), amount);
                                                            return 1;
                                                        })
                                                )
                                        )
                                        .then(Commands.m_82127_("remove")
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000000))
                                                        .executes(ctx -> {
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            modifyWeaponMA(ctx.getSource(), ctx.getSource().m_81375_(), -amount);
                                                            return 1;
                                                        })
                                                )
                                        )
                                        .then(Commands.m_82127_("set")
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000000))
                                                        .executes(ctx -> {
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            // Set writes the value directly. Each add or set is
                                                            // capped at 100,000,000 by the argument, but the
                                                            // stored total is not capped, so repeated adds can
                                                            // push it beyond that.
                                                            setWeaponMA(ctx.getSource(), ctx.getSource().m_81375_(), amount);
                                                            return 1;
                                                        })
                                                )
                                        )
                                        .then(Commands.m_82127_("get")
                                                .executes(ctx -> {
                                                    getWeaponMA(ctx.getSource(), ctx.getSource().m_81375_());
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        // evolution
                        .then(Commands.m_82127_("evolution")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(getAllEvolutionIds(), builder))
                                                        .executes(ctx -> {
                                                            // Suggestions come from getAllEvolutionIds and are
                                                            // already quoted. The string argument removes the
                                                            // quotes, so setEvolution receives the bare id for
                                                            // Evolution.fromId.
                                                            setEvolution(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), StringArgumentType.getString(ctx, "evolutionId"));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
        );
    }

    /**
     * Builds a quoted-string skill argument whose suggestions cover every entry of
     * SkillManager.getAllSkillNames. Each entry is looked up with getSkill and shown as that
     * skill's display name in quotes; when the lookup finds nothing, the raw entry is quoted
     * instead. The quotes let a name containing spaces be entered as one token under Brigadier's
     * string type. A caller may chain its own suggests, which replaces this provider.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> skillArg(String name) {
        return Commands.m_82129_(name, StringArgumentType.string())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                        SkillManager.getAllSkillNames().stream()
                                .map(s -> SkillManager.getSkill(s).map(skill -> "\"" + skill.getName() + "\"").orElse("\"" + s + "\"")),
                        builder
                ));
    }

    /**
     * Builds a greedy-string title argument, so it must be the last argument of any command that
     * uses it. Suggestions are the registered title names without quotes, because greedy input is
     * taken verbatim and typed quotes would become part of the title.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> titleArg(String name) {
        return Commands.m_82129_(name, StringArgumentType.greedyString())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                        TitleRegistry.getAll().stream().map(TitleDefinition::getName),
                        builder
                ));
    }

    /**
     * Only ServerPlayer, Villager and AldetoMob are handled. Any other entity gets no change and
     * no message. The level is limited only by the argument's 1 to 10 range and is not compared
     * with the skill's getMaxLevel.
     */
    private static void setSkillLevel(CommandSourceStack source, Entity target, String skillName, int level) {
        // The skill is found by the typed name. From here on the id from getId is what gets
        // stored, and getName is used only in messages.
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        if (target instanceof ServerPlayer player) {
            // When the player has no SPIDER_DATA capability, the ifPresent body is skipped and the
            // command ends with no message.
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(data -> {
                // The id goes to addSkill before the instance is fetched, and the level is set
                // only if getSkillInstance then returns an instance; otherwise nothing changes and
                // no message follows. Unlike addSkill, this path makes no unique-ownership check
                // or claim.
                data.addSkill(skillId);
                SkillInstance skill = data.getSkillInstance(skillId);
                if (skill != null) {
                    skill.setLevel(level);
                    SpiderCapability.sync(player);
                    source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level), true);
                }
            });
        } else if (target instanceof Villager v) {
            VillagerCapability.get(v).ifPresent(c -> {
                VillagerCapability.VillagerData data = c;
                data.addSkill(skillId, level);
                // Villager changes are sent with a SyncVillagerDataPacket to every client tracking
                // the villager, keyed by the id from m_19879_, so those clients receive the
                // updated skill map.
                NetworkManager.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> v), new SyncVillagerDataPacket(v.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level + " for " + v.m_6302_()), true);
            });
        } else if (target instanceof AldetoMob mob) {
            mob.setMobSkill(skillId, level);
            // applyAttributes is called after every mob skill change in this class, so the mob's
            // attributes are reapplied right after its skill map is edited.
            AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Set " + skillOpt.get().getName() + " to level " + level + " for " + target.m_6302_()), true);
        }
    }

    /**
     * Raising a level is capped at the skill's getMaxLevel, and lowering one at 1. Players and
     * AldetoMob are handled; other targets get no message. Each call changes the level by
     * exactly one.
     */
    private static void addSkillLevel(CommandSourceStack source, Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        // maxLv comes from the skill definition, not from the instance. For example, with a
        // maximum of 10 and a current level of 9, the level rises to 10 and is reported as "now
        // 10"; a second run is refused with "already at max level (10)".
        int maxLv = skillOpt.get().getMaxLevel();
        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(data -> {
                SkillInstance skill = data.getSkillInstance(skillId);
                // A player who lacks the skill is refused, because this command only changes an
                // instance that already exists.
                if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                if (skill.getLevel() >= maxLv) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at max level (" + maxLv + ").")); return; }
                // The message reads skill.getLevel() after setLevel, so it shows the stored value.
                skill.setLevel(skill.getLevel() + 1);
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Added 1 level to " + skillOpt.get().getName() + " (now " + skill.getLevel() + ")"), true);
            });
        } else if (target instanceof AldetoMob mob) {
            // Mob levels are kept in the map from getMobSkills, keyed by id, and a null value
            // means the mob lacks the skill. The reported level, curLv + 1, is computed here
            // rather than read back from the map.
            Integer curLv = mob.getMobSkills().get(skillId);
            if (curLv == null) { source.m_81352_(Component.m_237113_(target.m_6302_() + " doesn't have " + skillOpt.get().getName())); return; }
            if (curLv >= maxLv) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at max level (" + maxLv + ").")); return; }
            mob.setMobSkill(skillId, curLv + 1);
            AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Added 1 level to " + skillOpt.get().getName() + " (now " + (curLv + 1) + ") for " + target.m_6302_()), true);
        }
    }

    /**
     * Lowers a skill's level by one for a player or an AldetoMob, stopping at 1; villagers and
     * other entities get no change and no message. For example, level 3 becomes 2 and is reported
     * as "now 2". At level 1 the call is refused, so this command never removes a skill;
     * revokeSkill does that.
     */
    private static void removeSkillLevel(CommandSourceStack source, Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(data -> {
                SkillInstance skill = data.getSkillInstance(skillId);
                if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                if (skill.getLevel() <= 1) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at level 1.")); return; }
                skill.setLevel(skill.getLevel() - 1);
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Removed 1 level from " + skillOpt.get().getName() + " (now " + skill.getLevel() + ")"), true);
            });
        } else if (target instanceof AldetoMob mob) {
            Integer curLv = mob.getMobSkills().get(skillId);
            if (curLv == null) { source.m_81352_(Component.m_237113_(target.m_6302_() + " doesn't have " + skillOpt.get().getName())); return; }
            if (curLv <= 1) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already at level 1.")); return; }
            mob.setMobSkill(skillId, curLv - 1);
            AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Removed 1 level from " + skillOpt.get().getName() + " (now " + (curLv - 1) + ") for " + target.m_6302_()), true);
        }
    }

    /**
     * Removes a skill from a player, a villager or an AldetoMob. For a player it also clears the
     * skill from every slot of the skill interface and, for a unique skill, releases the
     * server-wide ownership. Villagers and mobs are changed without checking that they had the
     * skill, and the success message is sent either way.
     */
    private static void revokeSkill(CommandSourceStack source, Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        boolean isUnique = SkillManager.isUniqueSkill(skillId);
        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(data -> {
                if (!data.hasSkill(skillId)) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
                data.removeSkill(skillId);
                // Remove from skill interface slots
                SkillCapability.get(player).ifPresent(sc -> {
                    SkillCapability.PlayerSkillData sd = sc;
                    // The loop bound of 10 sets must match the SkillSet layout in SkillCapability,
                    // or sets beyond it keep the revoked id. Id, name and icon are cleared
                    // together so no slot keeps a stale label.
                    for (int i = 0; i < 10; i++) {
                        SkillSet set = sd.getSkillSet(i);
                        for (int j = 0; j < SkillSet.SLOT_COUNT; j++) {
                            SkillSlot slot = set.getSlot(j);
                            if (skillId.equals(slot.getSkillId())) {
                                slot.setSkillId(null);
                                slot.setSkillName(null);
                                slot.setIconPath(null);
                            }
                        }
                    }
                    // Both capabilities are flagged here with markDirty, whereas the other player
                    // handlers in this class call SpiderCapability.sync.
                    SkillCapability.markDirty(player);
                });
                SpiderCapability.markDirty(player);
                // The release does not depend on the TRUE_UNIQUE game rule, whereas addSkill
                // claims ownership only while that rule is on.
                if (isUnique) {
                    UniqueSkillOwnershipData ownership = UniqueSkillOwnershipData.get(source.m_81377_());
                    // Only this skill's ownership is cleared, and only when no other player holds it.
                    if (!ownership.isOwnedByAnother(skillId, player.m_20148_())) {
                        ownership.clearSkillOwner(skillId);
                    }
                }
                source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + player.m_6302_()), true);
            });
        } else if (target instanceof Villager v) {
            VillagerCapability.get(v).ifPresent(c -> {
                VillagerCapability.VillagerData data = c;
                // The villager's skill map from getSkills is edited directly. Removing an id that
                // is not there changes nothing, but the packet and the message are still sent.
                data.getSkills().remove(skillId);
                NetworkManager.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> v), new SyncVillagerDataPacket(v.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + v.m_6302_()), true);
            });
        } else if (target instanceof AldetoMob mob) {
            // The mob map is edited the same way with no presence check, followed by the usual
            // attribute reapply.
            mob.getMobSkills().remove(skillId);
            AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Revoked " + skillOpt.get().getName() + " from " + target.m_6302_()), true);
        }
    }

    /**
     * Adds skill EXP through SkillInstance.addExperience, which also receives the player; the tree
     * passes the command source's own player as target. Level, EXP and required EXP in the message
     * are read after the call, so they show whatever the call produced. An unknown skill, or one
     * the player lacks, is refused with an error.
     */
    private static void addSkillExp(CommandSourceStack source, ServerPlayer target, String skillName, int amount) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance(skillOpt.get().getId());
            if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
            skill.addExperience(amount, target);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Added " + amount + " EXP to " + skillOpt.get().getName() + " (Lv " + skill.getLevel() + ", EXP " + skill.getExperience() + "/" + skill.getRequiredExperience() + ")"), true);
        });
    }

    /**
     * Removes at most the EXP the skill currently holds and never changes its level. For example,
     * with 30 EXP and an amount of 100, toRemove is 30, the skill is left at 0 and the message
     * reports 30. With 0 EXP nothing is written, but the data is still synced and "Removed 0 EXP"
     * is reported.
     */
    private static void removeSkillExp(CommandSourceStack source, ServerPlayer target, String skillName, int amount) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance(skillOpt.get().getId());
            if (skill == null) { source.m_81352_(Component.m_237113_("Player doesn't have " + skillOpt.get().getName())); return; }
            int toRemove = Math.min(amount, skill.getExperience());
            if (toRemove > 0) skill.setExperience(skill.getExperience() - toRemove);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Removed " + toRemove + " EXP from " + skillOpt.get().getName() + " (Lv " + skill.getLevel() + ", EXP " + skill.getExperience() + "/" + skill.getRequiredExperience() + ")"), true);
        });
    }

    /**
     * Teaches a skill at level 1 to a player, a villager or an AldetoMob, and refuses one that is
     * already known. For a player, a unique skill is also claimed server-wide, but only when the
     * check on player.m_9236_().f_46443_ passes and the TRUE_UNIQUE game rule is on. When the rule
     * is off, the skill is added with no ownership record.
     */
    private static void addSkill(CommandSourceStack source, Entity target, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) { source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found.")); return; }
        String skillId = skillOpt.get().getId();
        boolean isUnique = SkillManager.isUniqueSkill(skillId);
        if (target instanceof ServerPlayer player) {
            player.getCapability(SpiderCapability.SPIDER_DATA).ifPresent(data -> {
                if (data.hasSkill(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned.")); return; }
                // Ownership is checked and claimed before the skill is added, so when another
                // player owns it the refusal leaves this player's data untouched.
                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueSkillOwnershipData ownership = UniqueSkillOwnershipData.get(player.m_20194_());
                    if (ownership.isOwnedByAnother(skillId, player.m_20148_())) { source.m_81352_(Component.m_237113_("Unique skill '" + skillOpt.get().getName() + "' is owned by another player.")); return; }
                    ownership.claimForPlayer(skillId, player.m_20148_());
                }
                data.addSkill(skillId, 1);
                SkillInstance skill = data.getSkillInstance(skillId);
                // A newly added player skill is enabled explicitly. The null check covers the case
                // where addSkill leaves no instance to fetch.
                if (skill != null) skill.setEnabled(true);
                SpiderCapability.sync(player);
                source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + player.m_6302_()), true);
            });
        } else if (target instanceof Villager v) {
            VillagerCapability.get(v).ifPresent(c -> {
                VillagerCapability.VillagerData data = c;
                // Duplicates on a villager are detected from the keys of its skill map.
                if (data.getSkills().containsKey(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned by " + v.m_6302_())); return; }
                data.addSkill(skillId, 1);
                NetworkManager.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> v), new SyncVillagerDataPacket(v.m_19879_(), data));
                source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + v.m_6302_()), true);
            });
        } else if (target instanceof AldetoMob mob) {
            if (mob.getMobSkills().containsKey(skillId)) { source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " already learned by " + target.m_6302_())); return; }
            mob.setMobSkill(skillId, 1);
            AldetoMobGrowthHelper.applyAttributes(mob);
            source.m_288197_(() -> Component.m_237113_("Added " + skillOpt.get().getName() + " to " + target.m_6302_()), true);
        }
    }

    /**
     * Wipes a player's race and skill-interface data. In order, it calls fullReset and syncs the
     * race data, resets and syncs SkillCapability, releases every unique skill and title recorded
     * for the player's id from m_20148_, and then sends OpenRaceSelectionPacket to that player
     * alone. All of it runs inside the SpiderCapability ifPresent, so a player without that
     * capability gets no change and no message.
     */
    private static void resetRace(CommandSourceStack source, ServerPlayer target) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            data.fullReset();
            SpiderCapability.sync(target);
            SkillCapability.get(target).ifPresent(sc -> {
                SkillCapability.PlayerSkillData sd = sc;
                sd.reset();
                SkillCapability.sync(target);
            });
            UniqueSkillOwnershipData ownership = UniqueSkillOwnershipData.get(source.m_81377_());
            ownership.clearOwnersForDeadEntity(target.m_20148_());
            UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(source.m_81377_());
            titleOwnership.clearOwnersForDeadEntity(target.m_20148_());
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> target), new OpenRaceSelectionPacket());
            source.m_288197_(() -> Component.m_237113_("Reset race for " + target.m_6302_()), true);
        });
    }

    /**
     * Any text is accepted as a title. An unregistered one is stored but never treated as unique.
     * For players a duplicate is refused, and ownership is claimed once the player holds the title when
     * TRUE_UNIQUE is on. Mobs get the title with no duplicate check and no ownership.
     */
    private static void addTitle(CommandSourceStack source, Entity target, String title) {
        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(title);
        boolean isUnique = titleDefOpt.isPresent() && titleDefOpt.get().isUnique();
        if (target instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (data.hasTitle(title)) { source.m_81352_(Component.m_237113_("Player already has title '" + title + "'.")); return; }
                data.addTitle(title);
                SpiderCapability.sync(player);
                // hasTitle is checked again after addTitle, so a title the data did not store is
                // reported as an error before any ownership claim. The sync has already been sent
                // by that point.
                if (!data.hasTitle(title)) { source.m_81352_(Component.m_237113_("Title '" + title + "' was not added to " + player.m_6302_() + ".")); return; }
                // Here claimForPlayer is called without an isOwnedByAnother check, unlike the
                // ownership path in addSkill.
                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownership = UniqueTitleOwnershipData.get(player.m_20194_());
                    ownership.claimForPlayer(title, player.m_20148_());
                }
                source.m_288197_(() -> Component.m_237113_("Added title '" + title + "' to " + player.m_6302_()), true);
            });
        } else if (target instanceof AldetoMob mob) {
            // Mob titles are added straight to the collection from getMobTitles, with no duplicate
            // check, no uniqueness handling and no attribute reapply.
            mob.getMobTitles().add(title);
            source.m_288197_(() -> Component.m_237113_("Added title '" + title + "' to " + target.m_6302_()), true);
        }
    }

    /**
     * Removes a title from a player or an AldetoMob without checking that it was present, and
     * always reports success. For a registered unique title, when the f_46443_ check passes and
     * TRUE_UNIQUE is on, the ownership record is cleared unless another player owns it. Removing a
     * title from someone who does not own it therefore leaves the owner's claim in place.
     */
    private static void removeTitle(CommandSourceStack source, Entity target, String title) {
        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(title);
        boolean isUnique = titleDefOpt.isPresent() && titleDefOpt.get().isUnique();
        if (target instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                data.removeTitle(title);
                SpiderCapability.sync(player);
                if (isUnique && !player.m_9236_().f_46443_ && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownership = UniqueTitleOwnershipData.get(player.m_20194_());
                    if (!ownership.isOwnedByAnother(title, player.m_20148_())) {
                        ownership.clearTitleOwner(title);
                    }
                }
                source.m_288197_(() -> Component.m_237113_("Removed title '" + title + "' from " + player.m_6302_()), true);
            });
        } else if (target instanceof AldetoMob mob) {
            mob.getMobTitles().remove(title);
            source.m_288197_(() -> Component.m_237113_("Removed title '" + title + "' from " + target.m_6302_()), true);
        }
    }

    /**
     * Sends a header line, then one line per id from getUniqueSkills, in the collection's
     * iteration order, with owner text from getOwnerDescription. These messages pass false as the
     * second argument, while the commands that change data pass true.
     */
    private static void listUniqueOwners(CommandSourceStack source) {
        UniqueSkillOwnershipData data = UniqueSkillOwnershipData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Unique Skills:"), false);
        for (String skill : SkillManager.getUniqueSkills()) {
            source.m_288197_(() -> Component.m_237113_("- " + skill + ": " + data.getOwnerDescription(skill)), false);
        }
    }

    /**
     * Uses the same layout for titles. The registry is filtered to unique definitions, and each
     * name is looked up in UniqueTitleOwnershipData.
     */
    private static void listUniqueTitleOwners(CommandSourceStack source) {
        UniqueTitleOwnershipData titleData = UniqueTitleOwnershipData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Unique Titles:"), false);
        for (TitleDefinition title : TitleRegistry.getAll().stream().filter(TitleDefinition::isUnique).toList()) {
            source.m_288197_(() -> Component.m_237113_("- " + title.getName() + ": " + titleData.getOwnerDescription(title.getName())), false);
        }
    }

    /**
     * Clears the recorded owner of one unique title without touching any player's title list. For
     * example, typed input of  "A B"  with quotes and surrounding spaces is trimmed, one pair of
     * surrounding quotes is removed, and "A B" is used. An unknown or non-unique title is an
     * error, a title with no owner is reported through the success channel, and otherwise the
     * owner is cleared.
     */
    private static void clearUniqueTitleOwner(CommandSourceStack source, String titleName) {
        // 去除可能的引号
        String cleanName = titleName.trim();
        if (cleanName.startsWith("\"") && cleanName.endsWith("\"")) {
            cleanName = cleanName.substring(1, cleanName.length() - 1);
        }
        // cleanName is reassigned above, so the message lambdas below need this separate variable,
        // which is effectively final.
        String titleToUse = cleanName;
        
        Optional<TitleDefinition> titleDefOpt = TitleRegistry.get(titleToUse);
        if (titleDefOpt.isEmpty()) {
            source.m_81352_(Component.m_237113_("Title '" + titleToUse + "' not found."));
            return;
        }
        if (!titleDefOpt.get().isUnique()) {
            source.m_81352_(Component.m_237113_("Title '" + titleToUse + "' is not unique."));
            return;
        }
        UniqueTitleOwnershipData titleData = UniqueTitleOwnershipData.get(source.m_81377_());
        if (!titleData.hasOwner(titleToUse)) {
            source.m_288197_(() -> Component.m_237113_("No owner for title '" + titleToUse + "'."), true);
            return;
        }
        titleData.clearTitleOwner(titleToUse);
        source.m_288197_(() -> Component.m_237113_("Cleared owner for title '" + titleToUse + "'."), true);
    }

    /**
     * Clears the recorded owner of a unique skill using the text as parsed by the string argument;
     * the tree's suggestions for that text come from getUniqueSkills. Like the title version, it
     * changes only the ownership data, not any player's skills, and "no owner" is reported through
     * the success channel.
     */
    private static void clearUniqueOwner(CommandSourceStack source, String skillName) {
        if (!SkillManager.isUniqueSkill(skillName)) { source.m_81352_(Component.m_237113_("'" + skillName + "' is not unique.")); return; }
        UniqueSkillOwnershipData data = UniqueSkillOwnershipData.get(source.m_81377_());
        if (!data.hasOwner(skillName)) { source.m_288197_(() -> Component.m_237113_("No owner for '" + skillName + "'."), true); return; }
        data.clearSkillOwner(skillName);
        source.m_288197_(() -> Component.m_237113_("Cleared owner for '" + skillName + "'."), true);
    }

    /**
     * Sets the player's level directly from the command's range of 1 to 99999 and syncs; this
     * method does not touch experience.
     */
    private static void setPlayerLevel(CommandSourceStack source, ServerPlayer target, int level) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            data.setLevel(level);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Set " + target.m_6302_() + " to level " + level), true);
        });
    }

    /**
     * Adds player EXP through data.addExperience. The message shows the stored value before and
     * after the call rather than computing oldExp + amount, and the level is read after the call,
     * so the message reflects whatever addExperience did.
     */
    private static void addPlayerExp(CommandSourceStack source, ServerPlayer target, int amount) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            int oldExp = data.getExperience();
            data.addExperience(amount);
            SpiderCapability.sync(target);
            int newExp = data.getExperience();
            int currentLevel = data.getLevel();
            source.m_288197_(() -> Component.m_237113_("Added " + amount + " EXP to " + target.m_6302_() + " (Lv " + currentLevel + ", EXP " + oldExp + " -> " + newExp + ")"), true);
        });
    }

    /**
     * Reports the current divinity field over the maximum; for example, a current value of 120 and
     * a maximum of 500 print as "120 / 500". Nothing is written or synced.
     */
    private static void getDivinityField(CommandSourceStack source, ServerPlayer target) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            int max = data.getDivinityField();
            int current = data.getCurrentDivinityField();
            source.m_288197_(() -> Component.m_237113_(target.m_6302_() + " Divinity Field: " + current + " / " + max), false);
        });
    }

    /**
     * Writes only the current divinity field and then syncs. The maximum is not changed, and the
     * value is not clamped against it here.
     */
    private static void setDivinityField(CommandSourceStack source, ServerPlayer target, int amount) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            data.setCurrentDivinityField(amount);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Set " + target.m_6302_() + " current Divinity Field to " + amount), true);
        });
    }

    /** @param trait 可带级别后缀如 "Magic Storage II" */
    private static void addWeaponTrait(CommandSourceStack source, ServerPlayer player, String trait) {
        // Validation runs first, so an unknown name is refused even when no item is held. An exact
        // entry of VALID_TRAITS passes, and so does any Magic Storage name that
        // isValidMagicStorageTrait accepts, such as "Magic Storage IV".
        if (!VALID_TRAITS.contains(trait) && !isValidMagicStorageTrait(trait)) { source.m_81352_(Component.m_237113_("Unknown trait '" + trait + "'.")); return; }
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        // Traits are stored as a list of strings read with element type 8 under "Traits", inside
        // the AldetoWeaponData compound.
        ListTag traits = data.m_128437_("Traits", 8);
        // The duplicate check uses exact string comparison against the stored list, so "Magic
        // Storage II" and "Magic Storage 2" count as different traits.
        for (int i = 0; i < traits.size(); i++) if (traits.m_128778_(i).equals(trait)) { source.m_81352_(Component.m_237113_("Already has '" + trait + "'.")); return; }
        traits.add(StringTag.m_129297_(trait));
        // The list and the compound are put back under their keys, so the change lands on the
        // stack whether or not the lookups returned tags already attached to it.
        data.m_128365_("Traits", traits);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("Added trait '" + trait + "'."), true);
    }

    /**
     * Deletes the first stored trait that equals the text exactly; the name is not checked against
     * VALID_TRAITS. An empty hand, an item without a tag and a tag without AldetoWeaponData all
     * give the same "No custom traits." error, and a trait that is not found gives "Trait not
     * found.".
     */
    private static void removeWeaponTrait(CommandSourceStack source, ServerPlayer player, String trait) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) { source.m_81352_(Component.m_237113_("No custom traits.")); return; }
        CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (data.m_128441_("Traits")) {
            ListTag traits = data.m_128437_("Traits", 8);
            for (int i = 0; i < traits.size(); i++) {
                // Returning right after traits.remove(i) means the shifted indices are never
                // visited. The list is put back under "Traits" before the message is sent.
                if (traits.m_128778_(i).equals(trait)) { traits.remove(i); data.m_128365_("Traits", traits); source.m_288197_(() -> Component.m_237113_("Removed '" + trait + "'."), true); return; }
            }
        }
        source.m_81352_(Component.m_237113_("Trait not found."));
    }

    /**
     * Writes an ability name and a free-text description into AldetoWeaponData on the held item;
     * other keys in that compound, such as Traits and AbsorbedMA, are not touched. Both keys are
     * written on every call.
     */
    private static void setWeaponAbility(CommandSourceStack source, ServerPlayer player, String name, String desc) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        data.m_128359_("AbilityName", name);
        data.m_128359_("AbilityDesc", desc);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("Set ability '" + name + "'."), true);
    }

    /**
     * An empty hand, or an item without AldetoWeaponData, is refused with an error. Otherwise the
     * entry is dropped with m_128473_ and reported as cleared.
     */
    private static void clearWeaponData(CommandSourceStack source, ServerPlayer player) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            stack.m_41783_().m_128473_("AldetoWeaponData");
            source.m_288197_(() -> Component.m_237113_("Cleared weapon data."), true);
        } else source.m_81352_(Component.m_237113_("No custom data."));
    }

    /** 增加/减少 AbsorbedMA（不低于 0）。正数=增加，负数=减少 */
    private static void modifyWeaponMA(CommandSourceStack source, ServerPlayer player, int amount) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        // The stored value is read and the result is floored at zero. For example, 50 with a
        // remove of 80 gives max(0, -30) = 0, yet the message still says "changed by -80", which
        // is the requested change rather than the one applied. An add of 0 shows "+0".
        int current = data.m_128451_("AbsorbedMA");
        int newValue = Math.max(0, current + amount);
        data.m_128405_("AbsorbedMA", newValue);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("AbsorbedMA: " + newValue + " (changed by " + (amount >= 0 ? "+" : "") + amount + ")"), true);
    }

    /** 直接设置 AbsorbedMA */
    private static void setWeaponMA(CommandSourceStack source, ServerPlayer player, int amount) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        // A negative amount is refused before the item's tag is read or written.
        if (amount < 0) { source.m_81352_(Component.m_237113_("Amount must be >= 0.")); return; }
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        data.m_128405_("AbsorbedMA", amount);
        tag.m_128365_("AldetoWeaponData", data);
        source.m_288197_(() -> Component.m_237113_("AbsorbedMA set to: " + amount), true);
    }

    /** 查询 AbsorbedMA */
    private static void getWeaponMA(CommandSourceStack source, ServerPlayer player) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) { source.m_81352_(Component.m_237113_("Hold an item.")); return; }
        // This path only reads. An item without AldetoWeaponData is reported as an error rather
        // than as 0.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            int ma = stack.m_41783_().m_128469_("AldetoWeaponData").m_128451_("AbsorbedMA");
            source.m_288197_(() -> Component.m_237113_("AbsorbedMA: " + ma), true);
        } else source.m_81352_(Component.m_237113_("No weapon data."));
    }

    /**
     * Turns a trait level into the suffix used by the weapon trait add command. Levels 2 to 10
     * become Roman numerals and larger levels become their decimal digits, for example 4 becomes
     * "IV" and 25 becomes "25". A level of 1 or below gives an empty string, but the command's
     * range starts at 2, so that branch is not reached from the tree.
     */
    private static String formatTraitLevel(int level) {
        if (level <= 1) return "";
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(level);
        };
    }

    private static boolean isValidMagicStorageTrait(String trait) {
        if (!trait.startsWith("Magic Storage")) return false;
        String suffix = trait.substring("Magic Storage".length()).trim();
        if (suffix.isEmpty()) return true;
        // 支持阿拉伯数字或罗马数字
        try {
            // Text that parses as an integer is decided by the range check alone; only text that
            // fails to parse reaches the Roman numeral switch.
            int n = Integer.parseInt(suffix);
            return n >= 2 && n <= 1000;
        } catch (NumberFormatException e) {
            switch (suffix.toUpperCase()) {
                case "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X" -> { return true; }
            }
        }
        return false;
    }

    /**
     * 设置玩家进化
     * 用法: /aldeto evolution set <target> <evolutionId>
     */
    private static void setEvolution(CommandSourceStack source, ServerPlayer target, String evolutionId) {
        // A null result from fromId means the id is unknown. This is checked before the capability
        // lookup, so an unknown id is reported even for a player without SpiderCapability data.
        Evolution evolution = Evolution.fromId(evolutionId);
        if (evolution == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evolutionId));
            return;
        }

        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            // The resolved Evolution is passed to init and the result is synced. The name in the
            // message comes from the Evolution object, not from the typed id.
            data.init(evolution);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_(
                    "Set " + target.m_6302_() + " evolution to " + evolution.getName()), true);
        });
    }

    /** 获取全部进化 ID 列表（含引号），用于命令补全 */
    private static List<String> getAllEvolutionIds() {
        // The list is rebuilt on every suggestion request from the values of 18 evolution types,
        // in this fixed order and each id wrapped in quotes. An evolution type left out here is
        // not suggested, although setEvolution still accepts any id that Evolution.fromId
        // resolves.
        List<String> ids = new ArrayList<>();
        for (SpiderEvolution se : SpiderEvolution.values()) ids.add("\"" + se.getId() + "\"");
        for (HumanEvolution he : HumanEvolution.values()) ids.add("\"" + he.getId() + "\"");
        for (GoblinEvolution ge : GoblinEvolution.values()) ids.add("\"" + ge.getId() + "\"");
        for (FrogEvolution fe : FrogEvolution.values()) ids.add("\"" + fe.getId() + "\"");
        for (RandanelEvolution re : RandanelEvolution.values()) ids.add("\"" + re.getId() + "\"");
        for (SnakeEvolution se : SnakeEvolution.values()) ids.add("\"" + se.getId() + "\"");
        for (SnailEvolution se : SnailEvolution.values()) ids.add("\"" + se.getId() + "\"");
        for (EarthDragonEvolution ed : EarthDragonEvolution.values()) ids.add("\"" + ed.getId() + "\"");
        for (FireDragonEvolution fde : FireDragonEvolution.values()) ids.add("\"" + fde.getId() + "\"");
        for (LightDragonEvolution lde : LightDragonEvolution.values()) ids.add("\"" + lde.getId() + "\"");
        for (BeeEvolution be : BeeEvolution.values()) ids.add("\"" + be.getId() + "\"");
        for (BugEvolution be : BugEvolution.values()) ids.add("\"" + be.getId() + "\"");
        for (CentipedeEvolution ce : CentipedeEvolution.values()) ids.add("\"" + ce.getId() + "\"");
        for (MonkeyEvolution me : MonkeyEvolution.values()) ids.add("\"" + me.getId() + "\"");
        for (MouseEvolution me : MouseEvolution.values()) ids.add("\"" + me.getId() + "\"");
        for (FishEvolution fe : FishEvolution.values()) ids.add("\"" + fe.getId() + "\"");
        for (VampireEvolution ve : VampireEvolution.values()) ids.add("\"" + ve.getId() + "\"");
        for (BasiliskEvolution be : BasiliskEvolution.values()) ids.add("\"" + be.getId() + "\"");
        return ids;
    }

    /**
     * 一键启用/关闭所有可开关技能
     * 用法: /aldeto player all toggle on|off
     * 跳过 canToggleFromSkillList 返回 false 的技能
     *
     * @param source 命令源
     * @param target 目标玩家
     * @param enable true=启用, false=关闭
     */
    private static void toggleAllSkills(CommandSourceStack source, ServerPlayer target, boolean enable) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            // These counts drive the message. A skill whose instance is missing, or whose id
            // SkillManager cannot resolve, is skipped silently and counted in neither total. For
            // example, five ids with three toggleable, one refused by canToggleFromSkillList and
            // one unknown give "Enabled 3 toggleable skill(s) ... (1 non-toggleable skipped)".
            int toggledCount = 0;
            int skippedCount = 0;
            for (String skillId : data.getSkills()) {
                SkillInstance instance = data.getSkillInstance(skillId);
                if (instance == null) continue;
                Optional<Skill> skillDef = SkillManager.getSkill(skillId);
                if (skillDef.isEmpty()) continue;
                Skill skill = skillDef.get();
                // canToggleFromSkillList receives both the player and the instance. A skill it
                // refuses keeps its enabled flag unchanged.
                if (!skill.canToggleFromSkillList(target, instance)) {
                    skippedCount++;
                    continue;
                }
                instance.setEnabled(enable);
                toggledCount++;
            }
            // A single sync after the loop sends all flag changes together, and it runs even when
            // nothing changed.
            SpiderCapability.sync(target);
            // The message lambda cannot capture the counters because the loop reassigns them, so
            // they are copied into final locals first.
            final int finalToggledCount = toggledCount;
            final int finalSkippedCount = skippedCount;
            String actionText = enable ? "Enabled" : "Disabled";
            source.m_288197_(() -> Component.m_237113_(
                    actionText + " " + finalToggledCount + " toggleable skill(s) for " + target.m_6302_()
                    + (finalSkippedCount > 0 ? " (" + finalSkippedCount + " non-toggleable skipped)" : "")), true);
        });
    }
}
