/*
 * Connects merchant network packets to the client's screen. The three open methods each build a
 * fresh screen from their packet or list and pass it to m_91152_ on the object returned by
 * m_91087_. Closing, result handling and partner updates act only while f_91080_ holds a
 * MerchantTradeScreen. A result or partner update that arrives after the player has left the trade
 * screen is therefore dropped with no effect, and closing never replaces an unrelated screen.
 */
package com.aldeto.mod.client.merchant;

import com.aldeto.mod.client.gui.MerchantInviteScreen;
import com.aldeto.mod.client.gui.MerchantPlayerSelectScreen;
import com.aldeto.mod.client.gui.MerchantTradeScreen;
import com.aldeto.mod.core.skill.impl.other.MerchantSkill;
import com.aldeto.mod.network.merchant.MerchantInvitePacket;
import com.aldeto.mod.network.merchant.MerchantTradeOpenPacket;
import com.aldeto.mod.network.merchant.MerchantTradeResultPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * 客户端商人辅助类——开/关交易界面、处理结果、更新伙伴状态。
 */
public class MerchantClientHelper
{
	/**
	 * Every call builds a new screen from the given list, so no earlier screen instance or its
	 * state is reused.
	 */
	public static void openPlayerSelectScreen( List< MerchantSkill.OnlinePlayerEntry > players )
	{
		Minecraft.m_91087_().m_91152_( new MerchantPlayerSelectScreen( players ) );
	}//打开玩家选择界面

	public static void openInviteScreen( MerchantInvitePacket packet )
	{
		Minecraft.m_91087_().m_91152_( new MerchantInviteScreen( packet ) );
	}//打开邀请界面

	public static void openTradeScreen( MerchantTradeOpenPacket packet )
	{
		Minecraft.m_91087_().m_91152_( new MerchantTradeScreen( packet ) );
	}//打开交易界面

	public static void closeTradeScreen()
	{
		Minecraft mc = Minecraft.m_91087_();
		if( mc.f_91080_ instanceof MerchantTradeScreen )
			mc.m_91152_( null );
	}//关闭交易界面

	public static void handleTradeResult( MerchantTradeResultPacket.ResultType result , String message )
	{
		Minecraft mc = Minecraft.m_91087_();
		if( mc.f_91080_ instanceof MerchantTradeScreen screen )
			screen.onTradeResult( result , message );
	}//处理交易结果

	/**
	 * The four values are passed through unchanged, so their lengths and how the arrays line up
	 * are left to MerchantTradeScreen.updatePartnerState.
	 */
	public static void updatePartnerState( String[] partnerSelectedSkills , int[] partnerSelectedItemSlots ,
										   ItemStack[] partnerSelectedItems , boolean partnerConfirmed )
	{
		Minecraft mc = Minecraft.m_91087_();
		if( mc.f_91080_ instanceof MerchantTradeScreen screen )
			screen.updatePartnerState( partnerSelectedSkills , partnerSelectedItemSlots ,
									   partnerSelectedItems , partnerConfirmed );
	}//更新伙伴选择状态
}
