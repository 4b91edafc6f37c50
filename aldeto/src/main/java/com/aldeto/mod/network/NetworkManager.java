/*
 * Builds the mod's single Forge SimpleChannel and binds each message class to a numeric id,
 * together with its encode, decode and handle functions. The channel is a static field, created
 * when the class is first initialised. registerPackets fills in its codecs and must run on both
 * client and server before messages of these classes are sent or received. sendToPlayer and
 * sendToServer only forward to the channel. The channel finds the id to write from the message's
 * class, so the helpers work only for classes registered here. Ids come from a local counter
 * raised once per registration, so the wire format is fixed by the exact order of the calls below.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.network.merchant.MerchantCataloguePurchasePacket;
import com.aldeto.mod.network.merchant.MerchantDeleteListingPacket;
import com.aldeto.mod.network.merchant.MerchantInvitePacket;
import com.aldeto.mod.network.merchant.MerchantInviteResponsePacket;
import com.aldeto.mod.network.merchant.MerchantPlayerListPacket;
import com.aldeto.mod.network.merchant.MerchantStockListPacket;
import com.aldeto.mod.network.merchant.MerchantTradeClosePacket;
import com.aldeto.mod.network.merchant.MerchantTradeConfirmPacket;
import com.aldeto.mod.network.merchant.MerchantTradeOpenPacket;
import com.aldeto.mod.network.merchant.MerchantTradeRequestPacket;
import com.aldeto.mod.network.merchant.MerchantTradeResultPacket;
import com.aldeto.mod.network.merchant.MerchantTradeSelectionPacket;
import com.aldeto.mod.network.merchant.MerchantTradeUpdatePacket;
import com.aldeto.mod.network.merchant.OpenMerchantCatalogueScreenPacket;
import com.aldeto.mod.network.merchant.OpenMerchantListingsScreenPacket;
import com.aldeto.mod.network.merchant.OpenMerchantStockScreenPacket;
import com.aldeto.mod.network.spatialstorage.OpenSpatialStoragePacket;
import com.aldeto.mod.network.tactile.QuickTransferPacket;
import com.aldeto.mod.network.tactile.SortInventoryPacket;
import com.aldeto.mod.network.tactile.SwapHotbarPacket;
import com.aldeto.mod.network.tactile.TactileSyncPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络包管理器 - 管理所有网络包的注册和发送
 */
public class NetworkManager {
    /**
     * Clients and servers must report exactly this string. A peer with any other value is refused
     * by both acceptance checks below. Since ids depend on registration order, any change to the
     * packet list should change this value too.
     */
    private static final String PROTOCOL_VERSION = "1";
    
    /**
     * Every packet in the mod goes over this one channel. Both sides must run registerPackets with
     * the same list in the same order.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("aldeto", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );
    
    /**
     * 发送包到客户端（服务端调用）
     */
    public static <MSG> void sendToPlayer(ServerPlayer player, MSG message) {
        // Sends to this one player only. Call it on the server after registerPackets has run, or
        // the message class has no codec.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
    
    /**
     * 发送包到服务端（客户端调用）
     */
    public static <MSG> void sendToServer(MSG message) {
        // Call this on the client only; it sends to the connected server.
        INSTANCE.sendToServer(message);
    }
    
    /**
     * 注册所有网络包
     */
    public static void registerPackets() {
        // Ids are given out in call order, starting at 0: OpenRaceSelectionPacket gets 0,
        // SelectRacePacket 1, SyncVillagerDataPacket 2. Inserting, removing or reordering a call
        // shifts every later id, so both sides must ship the same list. Forge writes the id as a
        // single unsigned byte, so at most 256 messages fit. This list uses 117, ids 0 to 116.
        int id = 0;
        
        // 种族系统包
        INSTANCE.registerMessage(id++, 
            OpenRaceSelectionPacket.class,
            OpenRaceSelectionPacket::encode,
            OpenRaceSelectionPacket::decode,
            OpenRaceSelectionPacket::handle
        );
        
        // Id 1. The argument is id++, a post-increment, so the call receives the counter's current
        // value and the counter is raised only afterwards. The first call got 0 and left id at 1;
        // this one gets 1 and leaves 2, and so on down the list.
        INSTANCE.registerMessage(id++, 
            SelectRacePacket.class,
            SelectRacePacket::encode,
            SelectRacePacket::decode,
            SelectRacePacket::handle
        );
        
        // Id 2, closing the group under the race heading, which holds ids 0 to 2. Every call takes
        // exactly one id and none is skipped, so the numbering has no gaps: the player data sync
        // below continues at 3, and the skill entries run from 4 to 12.
        INSTANCE.registerMessage(id++, 
            SyncVillagerDataPacket.class,
            SyncVillagerDataPacket::encode,
            SyncVillagerDataPacket::decode,
            SyncVillagerDataPacket::handle
        );
        
        // 玩家数据同步包
        INSTANCE.registerMessage(id++,
            SyncPlayerDataPacket.class,
            SyncPlayerDataPacket::encode,
            SyncPlayerDataPacket::decode,
            SyncPlayerDataPacket::handle
        );
        
        // 技能数据同步包
        INSTANCE.registerMessage(id++,
            SyncSkillDataPacket.class,
            SyncSkillDataPacket::encode,
            SyncSkillDataPacket::decode,
            SyncSkillDataPacket::handle
        );
        
        // 技能系统包
        INSTANCE.registerMessage(id++,
            ChangeSkillSetPacket.class,
            ChangeSkillSetPacket::encode,
            ChangeSkillSetPacket::decode,
            ChangeSkillSetPacket::handle
        );
        
        // Id 6. Decode must read back exactly what encode writes, field by field, in the same
        // order and with the same types. If the two drift apart, every field after the first
        // mismatch is read from the wrong bytes of the buffer.
        INSTANCE.registerMessage(id++,
            UseSkillPacket.class,
            UseSkillPacket::encode,
            UseSkillPacket::decode,
            UseSkillPacket::handle
        );
        
        // Id 7. The five-argument registerMessage used for every entry here sets no
        // NetworkDirection, so the channel accepts this message arriving from either side. Which
        // side acts on it is decided only by what the handle method does with the context it is
        // given.
        INSTANCE.registerMessage(id++,
            CancelSkillCastPacket.class,
            CancelSkillCastPacket::encode,
            CancelSkillCastPacket::decode,
            CancelSkillCastPacket::handle
        );
        
        // Id 8, the last registration before OtherPlayerCastingPacket takes 9. The calls run in
        // sequence, so an exception from any call up to here would end the method before id 9 is
        // registered. sendBroadcast would then have no codec for its message class.
        INSTANCE.registerMessage(id++,
            SkillCastingStatePacket.class,
            SkillCastingStatePacket::encode,
            SkillCastingStatePacket::decode,
            SkillCastingStatePacket::handle
        );
        
        // Id 9. OtherPlayerCastingPacket.sendBroadcast also sends through INSTANCE directly, so
        // this registration must exist before any cast is broadcast.
        INSTANCE.registerMessage(id++,
            OtherPlayerCastingPacket.class,
            OtherPlayerCastingPacket::encode,
            OtherPlayerCastingPacket::decode,
            OtherPlayerCastingPacket::handle
        );
        
        // Id 10. Each handle reference must fit the consumer registerMessage expects, taking the
        // message and a supplier of the network context. Encode must take the message and a
        // buffer, and decode must take a buffer and return the message. A mismatched signature is
        // a compile error here, not a failure at runtime.
        INSTANCE.registerMessage(id++,
            ChangeSkillModePacket.class,
            ChangeSkillModePacket::encode,
            ChangeSkillModePacket::decode,
            ChangeSkillModePacket::handle
        );
        
        // Id 11. Sending an OpenSkillMenuPacket through either helper makes the channel look up
        // its class, find 11 and write that byte ahead of the encoded fields. The receiving side
        // reads the byte first and picks decode and handle by it, so both sides must map 11 to
        // this same class.
        INSTANCE.registerMessage(id++,
            OpenSkillMenuPacket.class,
            OpenSkillMenuPacket::encode,
            OpenSkillMenuPacket::decode,
            OpenSkillMenuPacket::handle
        );
        
        // Id 12, the last of the skill entries. The single entries below, starting with appraisal
        // and evolution, take 13 to 32, one id each, before the cooperation messages begin at 33.
        INSTANCE.registerMessage(id++,
            SkillActionPacket.class,
            SkillActionPacket::encode,
            SkillActionPacket::decode,
            SkillActionPacket::handle
        );
        
        // 鉴定结果同步包
        INSTANCE.registerMessage(id++,
            AppraisalResultPacket.class,
            AppraisalResultPacket::encode,
            AppraisalResultPacket::decode,
            AppraisalResultPacket::handle
        );
        
        // 进化系统包
        INSTANCE.registerMessage(id++,
            EvolvePacket.class,
            EvolvePacket::encode,
            EvolvePacket::decode,
            EvolvePacket::handle
        );
        
        // 缩放更新包
        INSTANCE.registerMessage(id++,
            UpdateScalePacket.class,
            UpdateScalePacket::encode,
            UpdateScalePacket::decode,
            UpdateScalePacket::handle
        );
        
        // 毒牙动画触发包
        INSTANCE.registerMessage(id++,
            TriggerPoisonFangAnimationPacket.class,
            TriggerPoisonFangAnimationPacket::encode,
            TriggerPoisonFangAnimationPacket::decode,
            TriggerPoisonFangAnimationPacket::handle
        );
        
        // 通用实体效果同步包
        INSTANCE.registerMessage(id++,
            SyncEntityEffectPacket.class,
            SyncEntityEffectPacket::encode,
            SyncEntityEffectPacket::decode,
            SyncEntityEffectPacket::handle
        );
        
        // 魔法储存仓库状态包
        INSTANCE.registerMessage(id++,
            MagicStorageStatePacket.class,
            MagicStorageStatePacket::encode,
            MagicStorageStatePacket::decode,
            MagicStorageStatePacket::handle
        );

        // 技能子模式切换包
        INSTANCE.registerMessage(id++,
            ChangeSkillSubModePacket.class,
            ChangeSkillSubModePacket::encode,
            ChangeSkillSubModePacket::decode,
            ChangeSkillSubModePacket::handle
        );

        // 毒素合成包
        INSTANCE.registerMessage(id++,
                PoisonSynthesisPacket.class,
                PoisonSynthesisPacket::encode,
                PoisonSynthesisPacket::decode,
                PoisonSynthesisPacket::handle
        );

        // 打开毒素合成 GUI 包
        INSTANCE.registerMessage(id++,
                OpenPoisonSynthesisGuiPacket.class,
                OpenPoisonSynthesisGuiPacket::encode,
                OpenPoisonSynthesisGuiPacket::decode,
                OpenPoisonSynthesisGuiPacket::handle
        );

        // 打开记录书包
        INSTANCE.registerMessage(id++,
                OpenRecordBookPacket.class,
                OpenRecordBookPacket::encode,
                OpenRecordBookPacket::decode,
                OpenRecordBookPacket::handle
        );

        // 生物瞄准包
        INSTANCE.registerMessage(id++,
                MobTargetingPacket.class,
                MobTargetingPacket::encode,
                MobTargetingPacket::decode,
                MobTargetingPacket::handle
        );

        // 空间魔法：设置模式1范围包
        INSTANCE.registerMessage(id++,
                SetSpatialMagicMode1RangePacket.class,
                SetSpatialMagicMode1RangePacket::encode,
                SetSpatialMagicMode1RangePacket::decode,
                SetSpatialMagicMode1RangePacket::handle
        );

        // 空间魔法：固定包
        INSTANCE.registerMessage(id++,
                SpatialMagicFixatePacket.class,
                SpatialMagicFixatePacket::encode,
                SpatialMagicFixatePacket::decode,
                SpatialMagicFixatePacket::handle
        );

        // 打开空间收纳面板包
        INSTANCE.registerMessage(id++,
                OpenSpatialStoragePacket.class,
                OpenSpatialStoragePacket::encode,
                OpenSpatialStoragePacket::decode,
                OpenSpatialStoragePacket::handle
        );

        // 长距离传送包
        INSTANCE.registerMessage(id++,
                LongDistanceTeleportPacket.class,
                LongDistanceTeleportPacket::encode,
                LongDistanceTeleportPacket::decode,
                LongDistanceTeleportPacket::handle
        );

        // 打开长距离传送 GUI 包
        INSTANCE.registerMessage(id++,
                OpenLongDistanceTeleportGuiPacket.class,
                OpenLongDistanceTeleportGuiPacket::encode,
                OpenLongDistanceTeleportGuiPacket::decode,
                OpenLongDistanceTeleportGuiPacket::handle
        );

        // 长距离传送结果包
        INSTANCE.registerMessage(id++,
                LongDistanceTeleportResultPacket.class,
                LongDistanceTeleportResultPacket::encode,
                LongDistanceTeleportResultPacket::decode,
                LongDistanceTeleportResultPacket::handle
        );

        // 打开标记列表包
        INSTANCE.registerMessage(id++,
                OpenWisdomMarkListPacket.class,
                OpenWisdomMarkListPacket::encode,
                OpenWisdomMarkListPacket::decode,
                OpenWisdomMarkListPacket::handle
        );

        // 删除标记包
        INSTANCE.registerMessage(id++,
                RemoveWisdomMarkPacket.class,
                RemoveWisdomMarkPacket::encode,
                RemoveWisdomMarkPacket::decode,
                RemoveWisdomMarkPacket::handle
        );

        // 打开系统访问 GUI 包
        INSTANCE.registerMessage(id++,
                OpenSystemAccessPacket.class,
                OpenSystemAccessPacket::encode,
                OpenSystemAccessPacket::decode,
                OpenSystemAccessPacket::handle
        );

        // 协力系统包
        INSTANCE.registerMessage(id++,
                CooperationPacket.OpenGuiRequestPacket.class,
                CooperationPacket.OpenGuiRequestPacket::encode,
                CooperationPacket.OpenGuiRequestPacket::decode,
                CooperationPacket.OpenGuiRequestPacket::handle
        );
        // Each nested CooperationPacket class is a separate message with its own id (34 here, 35
        // to 37 below). Moving one of them shifts the ids of the others.
        INSTANCE.registerMessage(id++,
                CooperationPacket.InvitationResponsePacket.class,
                CooperationPacket.InvitationResponsePacket::encode,
                CooperationPacket.InvitationResponsePacket::decode,
                CooperationPacket.InvitationResponsePacket::handle
        );
        // Id 35. The channel matches a message to its codec by its exact runtime class, so only
        // instances of CooperationPacket.LeaveTeamPacket are written under this id. The outer
        // CooperationPacket type is not registered here and has no id of its own.
        INSTANCE.registerMessage(id++,
                CooperationPacket.LeaveTeamPacket.class,
                CooperationPacket.LeaveTeamPacket::encode,
                CooperationPacket.LeaveTeamPacket::decode,
                CooperationPacket.LeaveTeamPacket::handle
        );
        // Id 36. The five cooperation entries, 33 to 37, are contiguous. Moving KickMemberPacket
        // above LeaveTeamPacket would swap ids 35 and 36. A peer built with the old order would
        // then decode a leave message with the kick codec, and the other way round.
        INSTANCE.registerMessage(id++,
                CooperationPacket.KickMemberPacket.class,
                CooperationPacket.KickMemberPacket::encode,
                CooperationPacket.KickMemberPacket::decode,
                CooperationPacket.KickMemberPacket::handle
        );
        // Last cooperation message, id 37. The next id, 38, goes to TelescopicSightPacket.
        INSTANCE.registerMessage(id++,
                CooperationPacket.TeamDataPacket.class,
                CooperationPacket.TeamDataPacket::encode,
                CooperationPacket.TeamDataPacket::decode,
                CooperationPacket.TeamDataPacket::handle
        );

        // 望远瞄准包
        INSTANCE.registerMessage(id++,
                TelescopicSightPacket.class,
                TelescopicSightPacket::encode,
                TelescopicSightPacket::decode,
                TelescopicSightPacket::handle
        );

        // 听觉强化包
        INSTANCE.registerMessage(id++,
                AuditoryEnhancementPacket.class,
                AuditoryEnhancementPacket::encode,
                AuditoryEnhancementPacket::decode,
                AuditoryEnhancementPacket::handle
        );

        // 视觉强化包
        INSTANCE.registerMessage(id++,
                VisionEnhancementPacket.class,
                VisionEnhancementPacket::encode,
                VisionEnhancementPacket::decode,
                VisionEnhancementPacket::handle
        );

        // 嗅觉强化包
        INSTANCE.registerMessage(id++,
                OlfactoryEnhancementPacket.class,
                OlfactoryEnhancementPacket::encode,
                OlfactoryEnhancementPacket::decode,
                OlfactoryEnhancementPacket::handle
        );

        // 嗅觉轨迹数据同步包
        INSTANCE.registerMessage(id++,
                OlfactoryTrailDataPacket.class,
                OlfactoryTrailDataPacket::encode,
                OlfactoryTrailDataPacket::decode,
                OlfactoryTrailDataPacket::handle
        );

        // 触觉同步包
        INSTANCE.registerMessage(id++,
                TactileSyncPacket.class,
                TactileSyncPacket::encode,
                TactileSyncPacket::decode,
                TactileSyncPacket::handle
        );

        // 库存排序包
        INSTANCE.registerMessage(id++,
                SortInventoryPacket.class,
                SortInventoryPacket::encode,
                SortInventoryPacket::decode,
                SortInventoryPacket::handle
        );

        // 快捷栏交换包
        INSTANCE.registerMessage(id++,
                SwapHotbarPacket.class,
                SwapHotbarPacket::encode,
                SwapHotbarPacket::decode,
                SwapHotbarPacket::handle
        );

        // 快速转移包
        INSTANCE.registerMessage(id++,
                QuickTransferPacket.class,
                QuickTransferPacket::encode,
                QuickTransferPacket::decode,
                QuickTransferPacket::handle
        );

        // 暗影魔法同步包
        INSTANCE.registerMessage(id++,
                ShadowMagicSyncPacket.class,
                ShadowMagicSyncPacket::encode,
                ShadowMagicSyncPacket::decode,
                ShadowMagicSyncPacket::handle
        );

        // 暗黑魔法同步包
        INSTANCE.registerMessage(id++,
                DarkMagicSyncPacket.class,
                DarkMagicSyncPacket::encode,
                DarkMagicSyncPacket::decode,
                DarkMagicSyncPacket::handle
        );

        // MOB 吟唱状态同步包
        INSTANCE.registerMessage(id++,
                MobCastingStatePacket.class,
                MobCastingStatePacket::encode,
                MobCastingStatePacket::decode,
                MobCastingStatePacket::handle
        );

        // 听觉扩充包
        INSTANCE.registerMessage(id++,
                AuditoryExpansionPacket.class,
                AuditoryExpansionPacket::encode,
                AuditoryExpansionPacket::decode,
                AuditoryExpansionPacket::handle
        );

        // 听觉雷达同步包
        INSTANCE.registerMessage(id++,
                AudioRadarSyncPacket.class,
                AudioRadarSyncPacket::encode,
                AudioRadarSyncPacket::decode,
                AudioRadarSyncPacket::handle
        );

        // 消音包
        INSTANCE.registerMessage(id++,
                SilencePacket.class,
                SilencePacket::encode,
                SilencePacket::decode,
                SilencePacket::handle
        );

        // 魔王契约系统 - 声索权包
        INSTANCE.registerMessage(id++,
                ClaimDemonLordPacket.class,
                ClaimDemonLordPacket::encode,
                ClaimDemonLordPacket::decode,
                ClaimDemonLordPacket::handle
        );

        // 魔王契约系统 - 选择包
        INSTANCE.registerMessage(id++,
                DemonLordSelectionPacket.class,
                DemonLordSelectionPacket::encode,
                DemonLordSelectionPacket::decode,
                DemonLordSelectionPacket::handle
        );

        // 魔王契约系统 - 接受契约包
        INSTANCE.registerMessage(id++,
                DemonLordAcceptPacket.class,
                DemonLordAcceptPacket::encode,
                DemonLordAcceptPacket::decode,
                DemonLordAcceptPacket::handle
        );

        // 魔王契约系统 - 拒绝契约包
        INSTANCE.registerMessage(id++,
                DemonLordRejectPacket.class,
                DemonLordRejectPacket::encode,
                DemonLordRejectPacket::decode,
                DemonLordRejectPacket::handle
        );

        // 英雄契约系统 - 声索权包
        INSTANCE.registerMessage(id++,
                ClaimHeroPacket.class,
                ClaimHeroPacket::encode,
                ClaimHeroPacket::decode,
                ClaimHeroPacket::handle
        );

        // 英雄契约系统 - 选择包
        INSTANCE.registerMessage(id++,
                HeroSelectionPacket.class,
                HeroSelectionPacket::encode,
                HeroSelectionPacket::decode,
                HeroSelectionPacket::handle
        );

        // 英雄契约系统 - 接受契约包
        INSTANCE.registerMessage(id++,
                HeroAcceptPacket.class,
                HeroAcceptPacket::encode,
                HeroAcceptPacket::decode,
                HeroAcceptPacket::handle
        );

        // 英雄契约系统 - 拒绝契约包
        INSTANCE.registerMessage(id++,
                HeroRejectPacket.class,
                HeroRejectPacket::encode,
                HeroRejectPacket::decode,
                HeroRejectPacket::handle
        );

        // 故障效果同步包
        INSTANCE.registerMessage(id++,
                GlitchEffectPacket.class,
                GlitchEffectPacket::encode,
                GlitchEffectPacket::decode,
                GlitchEffectPacket::handle
        );

        // 属性故障效果同步包
        INSTANCE.registerMessage(id++,
                StatGlitchPacket.class,
                StatGlitchPacket::encode,
                StatGlitchPacket::decode,
                StatGlitchPacket::handle
        );

        // 打开故障系统访问界面包
        INSTANCE.registerMessage(id++,
                OpenGlitchedSystemAccessPacket.class,
                OpenGlitchedSystemAccessPacket::encode,
                OpenGlitchedSystemAccessPacket::decode,
                OpenGlitchedSystemAccessPacket::handle
        );

        // ==================== 契约状态系统 ====================

        // 契约接受包
        INSTANCE.registerMessage(id++,
                ContractAcceptPacket.class,
                ContractAcceptPacket::encode,
                ContractAcceptPacket::decode,
                ContractAcceptPacket::handle
        );

        // 契约回复包
        INSTANCE.registerMessage(id++,
                ContractAcceptPacket.ContractResponsePacket.class,
                ContractAcceptPacket.ContractResponsePacket::encode,
                ContractAcceptPacket.ContractResponsePacket::decode,
                ContractAcceptPacket.ContractResponsePacket::handle
        );

        // 打开契约状态界面包
        INSTANCE.registerMessage(id++,
                OpenContractStatusPacket.class,
                OpenContractStatusPacket::encode,
                OpenContractStatusPacket::decode,
                OpenContractStatusPacket::handle
        );

        // ==================== 飞翔系统包 ====================

        // 玩家飞行状态同步包
        INSTANCE.registerMessage(id++,
                PlayerFlyingSyncPacket.class,
                PlayerFlyingSyncPacket::encode,
                PlayerFlyingSyncPacket::decode,
                PlayerFlyingSyncPacket::handle
        );

        // ==================== 多部位实体包 ====================

        // 多部位实体同步包
        INSTANCE.registerMessage(id++,
                MultipartSyncPacket.class,
                MultipartSyncPacket::encode,
                MultipartSyncPacket::decode,
                MultipartSyncPacket::handle
        );

        // ==================== 队友系统包 ====================

        // 队友申请包
        INSTANCE.registerMessage(id++,
                TeammateRequestPacket.class,
                TeammateRequestPacket::encode,
                TeammateRequestPacket::decode,
                TeammateRequestPacket::handle
        );

        // 队友请求提示包
        INSTANCE.registerMessage(id++,
                TeammateRequestPromptPacket.class,
                TeammateRequestPromptPacket::encode,
                TeammateRequestPromptPacket::decode,
                TeammateRequestPromptPacket::handle
        );

        // 队友请求回复包
        INSTANCE.registerMessage(id++,
                TeammateResponsePacket.class,
                TeammateResponsePacket::encode,
                TeammateResponsePacket::decode,
                TeammateResponsePacket::handle
        );

        // 停止队友包
        INSTANCE.registerMessage(id++,
                StopTeammatePacket.class,
                StopTeammatePacket::encode,
                StopTeammatePacket::decode,
                StopTeammatePacket::handle
        );

        // 灵魂视觉 (C→S)
        INSTANCE.registerMessage(id++,
                ActivateSoulVisionPacket.class,
                ActivateSoulVisionPacket::encode,
                ActivateSoulVisionPacket::decode,
                ActivateSoulVisionPacket::handle
        );
        // Id 74, right after ActivateSoulVisionPacket at 73; SoulVisionPacket follows at 75. The
        // direction labels in these headings are comments only. Every registration is written the
        // same way, and the direction a message travels depends on where the code that sends it
        // runs.
        INSTANCE.registerMessage(id++,
                CycleSoulVisionTargetPacket.class,
                CycleSoulVisionTargetPacket::encode,
                CycleSoulVisionTargetPacket::decode,
                CycleSoulVisionTargetPacket::handle
        );

        // 灵魂视觉 (S→C)
        INSTANCE.registerMessage(id++,
                SoulVisionPacket.class,
                SoulVisionPacket::encode,
                SoulVisionPacket::decode,
                SoulVisionPacket::handle
        );

        // 千里眼 / 全景视觉 (S→C)
        INSTANCE.registerMessage(id++,
                ClairvoyancePacket.class,
                ClairvoyancePacket::encode,
                ClairvoyancePacket::decode,
                ClairvoyancePacket::handle
        );
        // Id 77, following ClairvoyancePacket at 76. Both sit under one heading, but each has its
        // own id and codec. Either one can change its fields without affecting the other, as long
        // as its own encode and decode stay in step.
        INSTANCE.registerMessage(id++,
                PanopticVisionPacket.class,
                PanopticVisionPacket::encode,
                PanopticVisionPacket::decode,
                PanopticVisionPacket::handle
        );

        // 契约解除 (C→S)
        INSTANCE.registerMessage(id++,
                BreakContractPacket.class,
                BreakContractPacket::encode,
                BreakContractPacket::decode,
                BreakContractPacket::handle
        );

        // 调试棒模式切换 (C→S)
        INSTANCE.registerMessage(id++,
                DebugStickModeCyclePacket.class,
                DebugStickModeCyclePacket::encode,
                DebugStickModeCyclePacket::decode,
                DebugStickModeCyclePacket::handle
        );

        // 驱散魔法 (C→S)
        INSTANCE.registerMessage(id++,
                DisperseMagicPacket.class,
                DisperseMagicPacket::encode,
                DisperseMagicPacket::decode,
                DisperseMagicPacket::handle
        );

        // 远话 (S→C)
        INSTANCE.registerMessage(id++,
                FartalkPlayerSelectPacket.class,
                FartalkPlayerSelectPacket::encode,
                FartalkPlayerSelectPacket::decode,
                FartalkPlayerSelectPacket::handle
        );
        // Id 82. StartRecordingPacket sits under the server-to-client far talk heading, after
        // FartalkPlayerSelectPacket at 81. Its position, not its heading or its name, is what
        // fixes its id.
        INSTANCE.registerMessage(id++,
                StartRecordingPacket.class,
                StartRecordingPacket::encode,
                StartRecordingPacket::decode,
                StartRecordingPacket::handle
        );
        // Id 83. Start and stop recording hold neighbouring ids, 82 and 83. Moving
        // StartRecordingPacket to the end of the list, for example, would make this one 82 and
        // shift every entry in between down by one.
        INSTANCE.registerMessage(id++,
                StopRecordingPacket.class,
                StopRecordingPacket::encode,
                StopRecordingPacket::decode,
                StopRecordingPacket::handle
        );
        // Id 84, the last entry under the server-to-client far talk heading. The confirm and
        // deselect entries under the client-to-server heading follow at 85 and 86.
        INSTANCE.registerMessage(id++,
                OpenVoiceChatSettingsPacket.class,
                OpenVoiceChatSettingsPacket::encode,
                OpenVoiceChatSettingsPacket::decode,
                OpenVoiceChatSettingsPacket::handle
        );

        // 远话 (C→S)
        INSTANCE.registerMessage(id++,
                FartalkSelectConfirmPacket.class,
                FartalkSelectConfirmPacket::encode,
                FartalkSelectConfirmPacket::decode,
                FartalkSelectConfirmPacket::handle
        );
        // Id 86, after FartalkSelectConfirmPacket at 85. The precise magic charge GUI message
        // comes next at 87, then the charge config and charge state messages at 88 and 89.
        INSTANCE.registerMessage(id++,
                FartalkDeselectPacket.class,
                FartalkDeselectPacket::encode,
                FartalkDeselectPacket::decode,
                FartalkDeselectPacket::handle
        );

        // 精密魔力操作 (S→C)
        INSTANCE.registerMessage(id++,
                OpenPreciseMagicChargeGuiPacket.class,
                OpenPreciseMagicChargeGuiPacket::encode,
                OpenPreciseMagicChargeGuiPacket::decode,
                OpenPreciseMagicChargeGuiPacket::handle
        );

        // 精密魔力操作 / 蓄力 (C→S)
        INSTANCE.registerMessage(id++,
                PreciseMagicChargeConfigPacket.class,
                PreciseMagicChargeConfigPacket::encode,
                PreciseMagicChargeConfigPacket::decode,
                PreciseMagicChargeConfigPacket::handle
        );
        // Id 89. With 117 messages in use, the byte-sized id field still has room for 139 more,
        // ids 117 to 255. A 257th message would need id 256, which no longer fits in one unsigned
        // byte.
        INSTANCE.registerMessage(id++,
                MagicChargeStatePacket.class,
                MagicChargeStatePacket::encode,
                MagicChargeStatePacket::decode,
                MagicChargeStatePacket::handle
        );

        // 灵魂印记 (S→C)
        INSTANCE.registerMessage(id++,
                OpenSoulMarkListPacket.class,
                OpenSoulMarkListPacket::encode,
                OpenSoulMarkListPacket::decode,
                OpenSoulMarkListPacket::handle
        );

        // 灵魂印记 (C→S)
        INSTANCE.registerMessage(id++,
                RemoveSoulMarkPacket.class,
                RemoveSoulMarkPacket::encode,
                RemoveSoulMarkPacket::decode,
                RemoveSoulMarkPacket::handle
        );

        // 学生名册 (S→C)
        INSTANCE.registerMessage(id++,
                OpenStudentRosterPacket.class,
                OpenStudentRosterPacket::encode,
                OpenStudentRosterPacket::decode,
                OpenStudentRosterPacket::handle
        );

        // 念动力 (C→S)
        INSTANCE.registerMessage(id++,
                TelekinesisScrollPacket.class,
                TelekinesisScrollPacket::encode,
                TelekinesisScrollPacket::decode,
                TelekinesisScrollPacket::handle
        );
        // Id 94, after TelekinesisScrollPacket at 93. The two telekinesis entries are separate
        // classes with separate codecs, so each can carry different fields even though both sit
        // under one heading.
        INSTANCE.registerMessage(id++,
                TelekinesisThrowPacket.class,
                TelekinesisThrowPacket::encode,
                TelekinesisThrowPacket::decode,
                TelekinesisThrowPacket::handle
        );

        // 已访问区块 (S→C)
        INSTANCE.registerMessage(id++,
                VisitedChunkHashPacket.class,
                VisitedChunkHashPacket::encode,
                VisitedChunkHashPacket::decode,
                VisitedChunkHashPacket::handle
        );

        // 已访问区块 (C→S)
        INSTANCE.registerMessage(id++,
                VisitedChunkVerifyPacket.class,
                VisitedChunkVerifyPacket::encode,
                VisitedChunkVerifyPacket::decode,
                VisitedChunkVerifyPacket::handle
        );

        // 奇妙武器创造 (S→C)
        INSTANCE.registerMessage(id++,
                WondrousWeaponTraitGuiOpenPacket.class,
                WondrousWeaponTraitGuiOpenPacket::encode,
                WondrousWeaponTraitGuiOpenPacket::decode,
                WondrousWeaponTraitGuiOpenPacket::handle
        );

        // 奇妙武器创造 (C→S)
        INSTANCE.registerMessage(id++,
                WondrousWeaponTraitApplyPacket.class,
                WondrousWeaponTraitApplyPacket::encode,
                WondrousWeaponTraitApplyPacket::decode,
                WondrousWeaponTraitApplyPacket::handle
        );

        // 锻造砧网格 (C→S)
        INSTANCE.registerMessage(id++,
                UpdateForgingGridPacket.class,
                UpdateForgingGridPacket::encode,
                UpdateForgingGridPacket::decode,
                UpdateForgingGridPacket::handle
        );
        // Id 100, the 101st registration, ending the forging pair that starts with
        // UpdateForgingGridPacket at 99. The merchant block that follows takes ids 101 to 116.
        INSTANCE.registerMessage(id++,
                ForgemanshipRecipeFillPacket.class,
                ForgemanshipRecipeFillPacket::encode,
                ForgemanshipRecipeFillPacket::decode,
                ForgemanshipRecipeFillPacket::handle
        );

        // 商人交易 (C→S)
        INSTANCE.registerMessage(id++,
                MerchantTradeRequestPacket.class,
                MerchantTradeRequestPacket::encode,
                MerchantTradeRequestPacket::decode,
                MerchantTradeRequestPacket::handle
        );
        // Id 102. The merchant classes are imported from the merchant subpackage. Unqualified
        // names with no import, such as UseSkillPacket, resolve to this package. Moving a class
        // between packages changes only the imports here, not its id, which depends on position
        // alone.
        INSTANCE.registerMessage(id++,
                MerchantInviteResponsePacket.class,
                MerchantInviteResponsePacket::encode,
                MerchantInviteResponsePacket::decode,
                MerchantInviteResponsePacket::handle
        );
        // Id 103. Selection, confirm, stock list, delete listing and catalogue purchase follow in
        // that order from 103 to 107; the request message before them holds 101.
        INSTANCE.registerMessage(id++,
                MerchantTradeSelectionPacket.class,
                MerchantTradeSelectionPacket::encode,
                MerchantTradeSelectionPacket::decode,
                MerchantTradeSelectionPacket::handle
        );
        // Id 104. Sender and receiver agree on a codec by id alone, and the connection check
        // compares only the protocol string. Two builds whose merchant calls are in different
        // orders are told apart only if that string differs between them.
        INSTANCE.registerMessage(id++,
                MerchantTradeConfirmPacket.class,
                MerchantTradeConfirmPacket::encode,
                MerchantTradeConfirmPacket::decode,
                MerchantTradeConfirmPacket::handle
        );
        // Id 105. Each registration stores its encode, decode and handle functions under both the
        // id and the class. A message of this class is therefore written as 105, and a received
        // 105 is read back as this class.
        INSTANCE.registerMessage(id++,
                MerchantStockListPacket.class,
                MerchantStockListPacket::encode,
                MerchantStockListPacket::decode,
                MerchantStockListPacket::handle
        );
        // Id 106, between the stock list at 105 and the catalogue purchase at 107. Removing this
        // registration would pull ids 107 to 116 down by one each, so the catalogue screen message
        // would become 115.
        INSTANCE.registerMessage(id++,
                MerchantDeleteListingPacket.class,
                MerchantDeleteListingPacket::encode,
                MerchantDeleteListingPacket::decode,
                MerchantDeleteListingPacket::handle
        );
        // Id 107, the last entry under the client-to-server merchant heading. The entries under
        // the server-to-client merchant heading start right after, at 108 with
        // MerchantPlayerListPacket, and run to 116.
        INSTANCE.registerMessage(id++,
                MerchantCataloguePurchasePacket.class,
                MerchantCataloguePurchasePacket::encode,
                MerchantCataloguePurchasePacket::decode,
                MerchantCataloguePurchasePacket::handle
        );

        // 商人交易 (S→C)
        INSTANCE.registerMessage(id++,
                MerchantPlayerListPacket.class,
                MerchantPlayerListPacket::encode,
                MerchantPlayerListPacket::decode,
                MerchantPlayerListPacket::handle
        );
        // Id 109, after MerchantPlayerListPacket at 108. This invite and the invite response at
        // 102 are separate classes, each registered once, so they share no codec and no id.
        INSTANCE.registerMessage(id++,
                MerchantInvitePacket.class,
                MerchantInvitePacket::encode,
                MerchantInvitePacket::decode,
                MerchantInvitePacket::handle
        );
        // Id 110. The trade open, update, result and close messages take 110 to 113 in the order
        // they are listed here.
        INSTANCE.registerMessage(id++,
                MerchantTradeOpenPacket.class,
                MerchantTradeOpenPacket::encode,
                MerchantTradeOpenPacket::decode,
                MerchantTradeOpenPacket::handle
        );
        // Id 111. Only the receiving side calls decode and then the handle reference, after
        // reading the id byte; the sending side uses only encode.
        INSTANCE.registerMessage(id++,
                MerchantTradeUpdatePacket.class,
                MerchantTradeUpdatePacket::encode,
                MerchantTradeUpdatePacket::decode,
                MerchantTradeUpdatePacket::handle
        );
        // Id 112, between the trade update at 111 and the trade close at 113. Adding a new
        // merchant message here instead of at the end would push close and the three screen
        // messages from 113–116 up to 114–117.
        INSTANCE.registerMessage(id++,
                MerchantTradeResultPacket.class,
                MerchantTradeResultPacket::encode,
                MerchantTradeResultPacket::decode,
                MerchantTradeResultPacket::handle
        );
        // Id 113, the last of the trade-session entries. The three screen-opening messages below
        // take 114, 115 and 116.
        INSTANCE.registerMessage(id++,
                MerchantTradeClosePacket.class,
                MerchantTradeClosePacket::encode,
                MerchantTradeClosePacket::decode,
                MerchantTradeClosePacket::handle
        );
        // Id 114, the first of the three screen messages; the listings and catalogue screens
        // follow at 115 and 116.
        INSTANCE.registerMessage(id++,
                OpenMerchantStockScreenPacket.class,
                OpenMerchantStockScreenPacket::encode,
                OpenMerchantStockScreenPacket::decode,
                OpenMerchantStockScreenPacket::handle
        );
        // Id 115, between the stock screen at 114 and the catalogue screen at 116.
        INSTANCE.registerMessage(id++,
                OpenMerchantListingsScreenPacket.class,
                OpenMerchantListingsScreenPacket::encode,
                OpenMerchantListingsScreenPacket::decode,
                OpenMerchantListingsScreenPacket::handle
        );
        // Id 116, the last registration. The counter is left at 117 and then dropped, since it is
        // a local. A message appended after this call takes 117 and leaves ids 0 to 116 unchanged.
        // Calling registerPackets again would restart the counter at 0.
        INSTANCE.registerMessage(id++,
                OpenMerchantCatalogueScreenPacket.class,
                OpenMerchantCatalogueScreenPacket::encode,
                OpenMerchantCatalogueScreenPacket::decode,
                OpenMerchantCatalogueScreenPacket::handle
        );
    }
}
