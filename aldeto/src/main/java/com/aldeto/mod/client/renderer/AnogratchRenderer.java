/*
 * Reuses GenericAldetoMonsterRenderer unchanged, only setting the inherited f_114477_ to 0.5 after
 * the parent constructor runs.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Anogratch 客户端渲染器。
 */
public class AnogratchRenderer extends GenericAldetoMonsterRenderer
{
	public AnogratchRenderer( EntityRendererProvider.Context context )
	{
		super( context );
		this.f_114477_ = 0.5F;
	}
}
