// Stand-in for Forge's net.minecraftforge.fml.event.config.ModConfigEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
}
