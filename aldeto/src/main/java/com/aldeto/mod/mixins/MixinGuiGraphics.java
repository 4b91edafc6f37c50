/*
 * Rewrites the tooltip component list at the start of renderTooltipInternal, but only when a
 * caller has left pending data in the thread-local slots of StatTooltipData or LineTooltipData.
 * Grid entries replace rows from their start indexes with two-column stat lines. Separator entries
 * then replace their rows with line components sized to the widest component. Both slots are
 * cleared on first use, so queued data affects exactly one tooltip render on that thread.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.LineSeparatorClientComponent;
import com.aldeto.mod.client.LineTooltipData;
import com.aldeto.mod.client.StatLineClientComponent;
import com.aldeto.mod.client.StatTooltipData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 双列ステータスTooltipのレンダリング時にComponentを差し替え.
 * StatTooltipData.PENDING または LineTooltipData.PENDING_LINES が事前にセットされている場合のみ動作.
 */
@Mixin(GuiGraphics.class)
public class MixinGuiGraphics {

   @ModifyVariable(method = "renderTooltipInternal",
                   at = @At("HEAD"), argsOnly = true, ordinal = 0)
   private List<ClientTooltipComponent> aldeto$swapTooltipComponents(List<ClientTooltipComponent> components) {
      // Both slots are thread locals; if both are null nothing was queued and the original list
      // passes through.
      StatTooltipData.PendingStats stats = StatTooltipData.PENDING.get();
      List<LineTooltipData.PendingLine> lines = LineTooltipData.PENDING_LINES.get();
      if (stats == null && lines == null) return components;

      // Both are cleared before any swapping, so a leftover request cannot leak into the next
      // tooltip even when only one slot was set.
      StatTooltipData.PENDING.remove();
      LineTooltipData.PENDING_LINES.remove();

      // Works on a copy, so the incoming list is never changed; the copy becomes the argument the
      // render call uses.
      List<ClientTooltipComponent> mutable = new ArrayList<>(components);
      // グリッド行: 差し替え.
      if (stats != null) {
         for (int i = 0; i < stats.primary().size(); i++) {
            int idx = stats.primaryStart() + i;
            // Out-of-range rows are skipped and the list never grows: primaryStart 2 with three
            // entries on a four-row list replaces rows 2 and 3 only.
            if (idx < mutable.size()) {
               StatTooltipData.StatEntry e = stats.primary().get(i);
               mutable.set(idx, new StatLineClientComponent(e.label(), e.value(), stats.columnPx(), e.color(), 0xF2F6FA));
            }
         }
         for (int i = 0; i < stats.secondary().size(); i++) {
            int idx = stats.secondaryStart() + i;
            if (idx < mutable.size()) {
               StatTooltipData.StatEntry e = stats.secondary().get(i);
               mutable.set(idx, new StatLineClientComponent(e.label(), e.value(), stats.columnPx(), e.color(), 0xF2F6FA));
            }
         }
      }
      // 区切り線行: 差し替え (LineSeparatorClientComponentに).
      if (lines != null) {
         // tooltipの横幅を推定 (全Componentのmax幅を目安に).
         int tooltipWidth = estimateTooltipWidth(mutable, null);
         for (LineTooltipData.PendingLine line : lines) {
            if (line.index() < mutable.size()) {
               mutable.set(line.index(), new LineSeparatorClientComponent(line.text(), line.color(), tooltipWidth));
            }
         }
      }
      return mutable;
   }

   /**
    * A null font falls back to the client's default font; an empty list yields width 0.
    */
   private int estimateTooltipWidth(List<ClientTooltipComponent> list, Font font) {
      if (font == null) font = Minecraft.m_91087_().f_91062_;
      int maxWidth = 0;
      for (ClientTooltipComponent comp : list) {
         maxWidth = Math.max(maxWidth, comp.m_142069_(font));
      }
      return maxWidth;
   }
}
