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
     * @param primaryStart index in the tooltip where the primary group starts
     * @param primary primary stat entries
     * @param secondaryStart index in the tooltip where the secondary group starts
     * @param secondary secondary stat entries
     * @param columnPx column width in pixels
     */
    public record PendingStats(
            int primaryStart, List<StatEntry> primary,
            int secondaryStart, List<StatEntry> secondary,
            int columnPx) {}
}
