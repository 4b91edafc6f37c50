/*
 * Keeps static client-side state for the clairvoyance skill. setState stores the mode with a
 * clamped multiplier and level, then forces the third-person-back camera for mode 4 or restores
 * the saved camera for any other mode. clear resets all values and restores the camera. The query
 * methods test exact mode values, so 3 means zoom plus X-ray and 4 excludes both.
 */
package com.aldeto.mod.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 透視スキルによるX-Ray効果の処理。
 * mode bit0 = Zoom, bit1 = X-Ray, 4 = Overlook。
 * スキルのX-Rayは常にスキレベに応じた範囲のみ。
 */
@OnlyIn(Dist.CLIENT)
public class ClairvoyanceXrayHandler {

    /** エンコード: bit0=Zoom, bit1=X-Ray, 4=Overlook */
    private static int mode = 0;

    /** Zoom倍率（0.1〜1.0）。modeがZoomを含む場合に有効。 */
    private static float zoomMultiplier = 1.0F;

    /** 透視スキルレベル（1以上）。X-Rayの感知範囲を決定する。 */
    private static int skillLevel = 1;

    /** 俯瞰モード開始時の CameraType（復元用） */
    private static CameraType previousCameraType = null;

    /** ズーム/X-Ray状態を設定する。 */
    public static void setState(int mode, float multiplier, int level) {
        ClairvoyanceXrayHandler.mode = mode;
        // Clamped to 0.1–1.0 only when a mode is set, so 1.5 becomes 1.0 and 0.05 becomes 0.1;
        // mode 0 forces 1.0.
        ClairvoyanceXrayHandler.zoomMultiplier = mode != 0 ? Math.max(0.1F, Math.min(1.0F, multiplier)) : 1.0F;
        ClairvoyanceXrayHandler.skillLevel = mode != 0 ? Math.max(1, level) : 1;
        updateCameraType();
    }

    public static void clear() {
        mode = 0;
        zoomMultiplier = 1.0F;
        skillLevel = 1;
        restoreCameraType();
    }

    private static void updateCameraType() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mode == 4) { // 俯瞰モード
            // Saved only once, so repeated mode-4 calls don't overwrite the original camera with
            // the forced third-person view.
            if (previousCameraType == null) {
                previousCameraType = mc.f_91066_.m_92176_();
            }
            if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        } else {
            restoreCameraType();
        }
    }

    private static void restoreCameraType() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Restores only if the camera is still the forced view; the early return above keeps
        // previousCameraType for a later attempt.
        if (previousCameraType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousCameraType);
        }
        previousCameraType = null;
    }

    public static boolean isZoomActive() { return mode == 1 || mode == 3; }

    public static boolean isXrayActive() { return mode == 2 || mode == 3; }

    public static boolean isOverlookActive() { return mode == 4; }

    public static float getZoomMultiplier() { return zoomMultiplier; }

    public static int getSkillLevel() { return skillLevel; }

    /** X-Rayの感知範囲（ブロック単位）を返す。スキレベが上がるほど広い。
     *  Lv1=10, Lv2=12, Lv3=14, Lv4=16, Lv5=18 */
    public static double getXrayRange() {
        // Level 3 gives 10 + 2*2 = 14 blocks; setState keeps the level at least 1, so the range is
        // never below 10.
        return 10 + (skillLevel - 1) * 2;
    }
}
