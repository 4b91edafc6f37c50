// Stand-in for Heracles's earth.terrarium.heracles.api.quests.defaults.ItemQuestIcon: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests.defaults;

import com.teamresourceful.resourcefullib.client.scissor.ScissorBoxStack;

import earth.terrarium.heracles.api.quests.QuestIcon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** An icon showing an item. */
public record ItemQuestIcon(Item item) implements QuestIcon<ItemQuestIcon> {
    public static final ItemQuestIcon AIR = new ItemQuestIcon(Items.f_41852_);

    @Override
    public void render(GuiGraphics graphics, ScissorBoxStack scissor, int x, int y, int width, int height) {
    }
}
