/*
 * Receives a demon lord selection request on the client, records whether one is pending and opens
 * DemonLordSelectionScreen. The flag stays set until clearPending is called.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.gui.DemonLordSelectionScreen;

/**
 * 魔王選択リクエスト受信ハンドラ
 */
public class DemonLordSelectionHandler {
  private static boolean hasDemonLordPending = false;
  
  /**
   * 魔王選択リクエスト受信
   */
  public static void onSelectionReceived(boolean isSelected, boolean hasPendingSelection) {
    // A request with isSelected false clears any earlier pending state.
    hasDemonLordPending = isSelected;
    if (isSelected) {
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
      // The flag is already set even when mc.f_91074_ is null and no screen opens.
      if (mc.f_91074_ != null) {
        mc.m_91152_(new DemonLordSelectionScreen());
      }
    }
  }
  
  /**
   * 魔王選択待機中かどうか
   */
  public static boolean hasDemonLordPending() {
    return hasDemonLordPending;
  }
  
  /**
   * 待機状態をクリア
   */
  public static void clearPending() {
    hasDemonLordPending = false;
  }
}
