/*
 * Reuses GenericAldetoMonsterRenderer with no overrides, changing only the inherited f_114477_ to
 * 0.3 once the parent constructor finishes.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 埃尔罗基地巴西利斯克的EntityRenderer。
 */
public class ElroeBasiliskRenderer extends GenericAldetoMonsterRenderer
{
	public ElroeBasiliskRenderer( EntityRendererProvider.Context context )
	{
		super( context );
		this.f_114477_ = 0.3F;
	}
}
