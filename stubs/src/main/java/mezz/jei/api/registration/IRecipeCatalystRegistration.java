// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
