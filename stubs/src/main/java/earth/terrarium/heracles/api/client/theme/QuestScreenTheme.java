// Stand-in for Heracles's earth.terrarium.heracles.api.client.theme.QuestScreenTheme: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.theme;

/** Text colours of the quest screen. */
public class QuestScreenTheme {
    public static int getTaskTitle() {
        return 0xFFFFFFFF;
    }

    public static int getTaskDescription() {
        return 0xFFA0A0A0;
    }
}
