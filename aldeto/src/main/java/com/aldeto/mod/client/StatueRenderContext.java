package com.aldeto.mod.client;

/**
 * 雕像渲染上下文標記。
 *
 * <p>零依賴的 static state holder：在雕像渲染前後呼叫 {@link #push()} / {@link #pop()}，
 * 其他程式碼透過 {@link #isActive()} 查詢是否處於雕像渲染中。
 */
public class StatueRenderContext {

    /**
     * 雕像渲染狀態旗標；允許巢狀呼叫，以 depth counter 計數，
     * 只有最外層 pop 後才解除，避免提前解除。
     */
    private static boolean active = false;
    private static int depth = 0;

    /** 標記進入雕像渲染。 */
    public static void push() {
        active = true;
        depth++;
    }

    /** 標記離開雕像渲染。 */
    public static void pop() {
        // Extra pops clamp depth to 0 instead of going negative. active clears only when depth
        // reaches 0, so push, push, pop stays active.
        depth--;
        if (depth <= 0) {
            depth = 0;
            active = false;
        }
    }

    /** 是否處於雕像渲染內。 */
    public static boolean isActive() {
        return active;
    }
}
