// Stand-in for Forge's net.minecraftforge.event.RegisterCommandsEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
