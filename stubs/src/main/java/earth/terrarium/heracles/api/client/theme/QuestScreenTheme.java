// Stand-in for Heracles's earth.terrarium.heracles.api.client.theme.QuestScreenTheme: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.theme;

public class QuestScreenTheme {
}
