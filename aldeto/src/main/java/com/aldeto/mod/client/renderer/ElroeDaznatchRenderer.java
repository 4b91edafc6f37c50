/*
 * Reuses GenericAldetoMonsterRenderer with no overrides, and the constructor only sets the
 * inherited f_114477_ to 0.3 after super runs.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 埃尔罗基打纳奇的EntityRenderer。
 */
public class ElroeDaznatchRenderer extends GenericAldetoMonsterRenderer
{
	public ElroeDaznatchRenderer( EntityRendererProvider.Context context )
	{
		super( context );
		this.f_114477_ = 0.3F;
	}
}
