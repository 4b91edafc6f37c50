// Stand-in for Forge's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent {
}
