// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
