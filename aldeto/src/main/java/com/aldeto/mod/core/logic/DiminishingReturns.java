package com.aldeto.mod.core.logic;

/**
 * Diminishing returns for weapon attack against the wielder's own attack stat. The part of a
 * weapon's stat up to the wielder's attack counts in full; the part above it counts less and less,
 * so the excess can add at most as much again as the wielder's attack (a weapon at most doubles
 * it). Example: attack 100 with a weapon stat 300 gives 100 + 200 x 100 / 300 = 166.7.
 */
public final class DiminishingReturns {

    private DiminishingReturns() {}

    /**
     * @param weaponStat   the weapon's attack in stat points (attribute value x 10), or its
     *                     self-growth bonus
     * @param playerAttack the wielder's attack stat; 0 or less is treated as 1
     * @return the stat points that count, never above weaponStat; 0 for a non-positive weaponStat
     */
    public static double calculateWeaponDiminishing(int weaponStat, float playerAttack) {
        if (weaponStat <= 0) return 0.0;
        double threshold = Math.max(1.0, playerAttack);
        if (weaponStat <= threshold) return weaponStat;
        double excess = weaponStat - threshold;
        return threshold + excess * threshold / (threshold + excess);
    }
}
