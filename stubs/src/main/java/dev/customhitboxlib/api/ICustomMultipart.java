// Stand-in for CustomHitboxLib's dev.customhitboxlib.api.ICustomMultipart: not the real code; only what this project uses, with plain bodies.
package dev.customhitboxlib.api;

import net.minecraftforge.entity.PartEntity;

public interface ICustomMultipart {
    PartEntity<?>[] getCustomParts();

    void removeCustomPart(String name);
}
