// Stand-in for Authlib's com.mojang.authlib.GameProfile: not the real code; only what this project uses, with plain bodies.
package com.mojang.authlib;

public class GameProfile {
}
