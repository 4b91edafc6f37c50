/*
 * Keeps the latest appraisal result visible for five seconds. setLastResult stamps an expiry time,
 * and getActiveResult returns the result only while getRemainingTime is above zero.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.skill.AppraisalResult;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * クライアントのAppraisal結果を一定時間保持する
 */
@OnlyIn(Dist.CLIENT)
public class AppraisalManager {

    /**
     * The result stays stored after it expires; getActiveResult is what hides it.
     */
    private static AppraisalResult lastResult = null;
    private static long displayEndTime = 0;
    private static final long DURATION_MS = 5000L;

    public static void setLastResult(AppraisalResult result) {
        lastResult = result;
        if (result != null) {
            // For example, a result set at t = 1000 ms is hidden from 6000 ms on. A null result
            // ends display at once.
            displayEndTime = System.currentTimeMillis() + DURATION_MS;
        } else {
            displayEndTime = 0;
        }
    }

    public static long getRemainingTime() {
        return Math.max(0, displayEndTime - System.currentTimeMillis());
    }

    public static AppraisalResult getActiveResult() {
        if (getRemainingTime() > 0) {
            return lastResult;
        }
        return null;
    }
}
