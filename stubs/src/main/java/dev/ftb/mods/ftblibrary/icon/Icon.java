// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.icon.Icon: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftblibrary.icon;

public class Icon {
}
