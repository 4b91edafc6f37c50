// Stand-in for Heracles's earth.terrarium.heracles.api.CustomizableQuestElement: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api;

public interface CustomizableQuestElement {
}
