// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

// Posted once on the mod bus by the host: every DeferredRegister attached to that bus then creates
// its entries.
public class RegisterEvent extends Event {
}
