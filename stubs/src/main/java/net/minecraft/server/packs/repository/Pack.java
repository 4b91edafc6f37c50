// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A resource or data pack known to the game. */
public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Info info;
    private final PackType type;
    private final Position defaultPosition;
    private final boolean fixedPosition;
    private final PackSource packSource;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, Info info, PackType type,
                 Position defaultPosition, boolean fixedPosition, PackSource packSource) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.info = info;
        this.type = type;
        this.defaultPosition = defaultPosition;
        this.fixedPosition = fixedPosition;
        this.packSource = packSource;
    }

    /** The pack's info (plain: an empty info). */
    public static Info m_246334_(String id, ResourcesSupplier resources) {
        return new Info();
    }

    /** A pack, or null without info. */
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
                                 PackType type, Position defaultPosition, boolean fixedPosition, PackSource packSource) {
        if (info == null) return null;
        return new Pack(id, title, required, resources, info, type, defaultPosition, fixedPosition, packSource);
    }

    public String getId() {
        return id;
    }

    public PackResources open() {
        return resources.open(id);
    }

    /** Opens the files of a pack. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    /** What a pack's metadata says. */
    public static class Info {
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
