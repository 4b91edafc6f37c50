/*
 * Keeps a per-thread stack of float damage amounts so code can read the innermost value: peek
 * returns the top entry or 0 when the stack is empty, and exceedsLimit tests that value against
 * 99999.
 */
package com.aldeto.mod.core.util;

import java.util.ArrayDeque;
import java.util.Deque;

public final class DamageAmountHolder {
    /**
     * 當前線程正在處理的原始傷害棧。
     * peek() 永遠返回最頂層（最晚進入）的傷害值。
     */
    public static final ThreadLocal<Deque<Float>> CURRENT_AMOUNT =
            ThreadLocal.withInitial(ArrayDeque::new);

    private DamageAmountHolder() {}

    /** 返回當前流程棧頂的原始傷害；棧為空返回 0。 */
    public static float peek() {
        Deque<Float> stack = CURRENT_AMOUNT.get();
        return stack.isEmpty() ? 0f : stack.peek();
    }

    /** 當前流程棧頂的原始傷害是否超過 99999。 */
    public static boolean exceedsLimit() {
        return peek() > 99999f;
    }
}
