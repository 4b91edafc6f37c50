// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings;

import java.util.function.BiFunction;

import earth.terrarium.heracles.api.CustomizableQuestElement;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;
import earth.terrarium.heracles.api.quests.QuestIcon;
import earth.terrarium.heracles.api.quests.defaults.ItemQuestIcon;

/** The edit form part shared by elements with a title and an icon. */
public interface CustomizableQuestElementSettings<T extends CustomizableQuestElement> extends SettingInitializer<T> {
    @Override
    default CreationData create(T object) {
        CreationData data = new CreationData();
        data.put("title", TextSetting.INSTANCE, object == null ? "" : object.title());
        return data;
    }

    /** The element the factory builds from the edited title and the element's icon. */
    default T create(T object, Data data, BiFunction<String, QuestIcon<?>, T> factory) {
        String title = data.get("title", TextSetting.INSTANCE).orElse(object == null ? "" : object.title());
        QuestIcon<?> icon = object == null ? ItemQuestIcon.AIR : object.icon();
        return factory.apply(title, icon);
    }
}
