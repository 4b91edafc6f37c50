// Stand-in for CustomHitboxLib's dev.customhitboxlib.api.MultipartHelper: not the real code; only what this project uses, with plain bodies.
package dev.customhitboxlib.api;

public class MultipartHelper {
}
