// Stand-in for FTB Quests's dev.ftb.mods.ftbquests.quest.Quest: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest;

public class Quest {
}
