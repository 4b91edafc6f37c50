/*
 * Receives a hero selection request on the client, stores it as a pending flag and opens
 * HeroSelectionScreen. The flag persists until clearPending is called, whether or not the screen
 * opened.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.gui.HeroSelectionScreen;

/**
 * ヒーロー選択リクエスト受信ハンドラ
 */
public class HeroSelectionHandler {
  private static boolean hasHeroPending = false;
  
  /**
   * ヒーロー選択リクエスト受信
   */
  public static void onSelectionReceived(boolean isSelected, boolean hasPendingSelection) {
    hasHeroPending = isSelected;  // ヒーロー選択かどうか記録
    // A request with isSelected false clears any earlier pending hero selection.
    if (isSelected) {
      // プレイヤーがいればスクリーンを開く
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
      // When mc.f_91074_ is null no screen opens, yet hasHeroPending already reports true.
      if (mc.f_91074_ != null) {
        mc.m_91152_(new HeroSelectionScreen());
      }
    }
  }
  
  /**
   * ヒーロー選択待機中かどうか
   */
  public static boolean hasHeroPending() {
    return hasHeroPending;
  }
  
  /**
   * 待機状態をクリア
   */
  public static void clearPending() {
    hasHeroPending = false;
  }
}
