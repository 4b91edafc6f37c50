// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.icon.Icon: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftblibrary.icon;

// An icon shown in the quest screens; nothing is drawn here.
public class Icon {
}
