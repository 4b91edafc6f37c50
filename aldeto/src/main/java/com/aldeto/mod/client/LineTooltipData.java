/*
 * Per-thread separator placements passed from tooltip building to rendering.
 */
package com.aldeto.mod.client;

import java.util.List;

/**
 * 用于线段分隔符的共享数据
 *
 */
public class LineTooltipData {
    public record PendingLine(int index, String text, int color) {}
    /**
     * Null per thread until a list is set.
     */
    public static final ThreadLocal<List<PendingLine>> PENDING_LINES = ThreadLocal.withInitial(() -> null);
}
