// Stand-in for Resourceful Lib's com.teamresourceful.resourcefullib.client.scissor.ScissorBoxStack: not the real code; only what this project uses, with plain bodies.
package com.teamresourceful.resourcefullib.client.scissor;

public class ScissorBoxStack {
}
