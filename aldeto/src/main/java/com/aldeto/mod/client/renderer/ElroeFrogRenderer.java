/*
 * Reuses GenericAldetoMonsterRenderer as is, only setting the inherited f_114477_ to 0.3 after
 * construction.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 埃尔罗基青蛙实体渲染器。
 */
public class ElroeFrogRenderer extends GenericAldetoMonsterRenderer
{
	public ElroeFrogRenderer( EntityRendererProvider.Context context )
	{
		super( context );
		this.f_114477_ = 0.3F;
	}
}
