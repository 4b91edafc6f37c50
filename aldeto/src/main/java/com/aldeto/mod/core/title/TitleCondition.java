package com.aldeto.mod.core.title;

import com.aldeto.mod.core.evolution.PlayerSpiderData;

/**
 * プレイヤーが称号を獲得できるかを判定するFunctionalInterface。
 */
@FunctionalInterface
public interface TitleCondition {
    /**
     * @param data プレイヤーのスパイダーデータ
     * @return 称号を獲得可能ならtrue
     */
    boolean canAcquire(PlayerSpiderData data);
}
