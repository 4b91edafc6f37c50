package com.aldeto.mod.client;

import java.util.List;

public class StatTooltipData {

    /**
     * One slot per thread: stats stored here are only visible to code on the same thread, and
     * nothing in this class clears it.
     */
    public static final ThreadLocal<PendingStats> PENDING = new ThreadLocal<>();

    /**
     * A single stat line: label, value and colour.
     */
    public record StatEntry(String label, String value, int color) {}

    /**
     * Stat groups waiting to be drawn as tooltip components.
     * @param g1Start index in the tooltip where group 1 starts
     * @param g1 group 1 stat entries
     * @param g2Start index in the tooltip where group 2 starts
     * @param g2 group 2 stat entries
     * @param columnPx column width in pixels
     */
    public record PendingStats(
            int g1Start, List<StatEntry> g1,
            int g2Start, List<StatEntry> g2,
            int columnPx) {}
}
