/*
 * Cracks the ground in a straight line ahead of the caster. On the server it steps forward block
 * by block along the horizontal look direction and removes up to two blocks in each of three
 * lanes. It records every removed block with its original state and throws a falling-block copy
 * upward that neither drops items nor places a block. At each step it damages and slows living
 * entities near the crack point, and a UUID set ensures each entity is hit only once per cast. The
 * recorded blocks go to FaultLineHandler.addCrack with a level-scaled value, and a sound and
 * particles finish the cast.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.FaultLineHandler;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 地震脈 (Fault Line) スキル - Mob向け
 * 指定方向に地面を破壊して範囲攻撃する
 */
public class FaultLineGoal extends MobMagicGoal {

    private static final int MODE = 1;

    public FaultLineGoal(AldetoMob mob) {
        // Shares the "seismic_magic" key with EarthquakeGoal, so one level value scales both
        // skills.
        super(mob,"seismic_magic", 1, 40, 360, 0,5.0,20.0);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own.
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        // The whole effect runs only when the level is a ServerLevel, which also keeps block
        // changes off the client side.
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // スキルレベル取得
            int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);

            // 向いている方向に沿って破壊
            Vec3 lookVec = mob.asEntity().m_20252_(1.0f);
            // Dropping the vertical component keeps the crack level with the caster. A look
            // straight up or down leaves a zero horizontal vector, which normalizes to zero, and
            // then every step lands on the caster's own position.
            Vec3 direction = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
            // Rotating the direction 90 degrees in the horizontal plane gives the sideways axis
            // used for the three lanes.
            Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);

            // Example: Lv1 gives damage 1920 and a crack of 16 steps, and Lv5 gives 2400 and 20
            // steps.
            float damage = 1800 + (skillLevel * 120);
            int crackLength = 15 + skillLevel;

            // ダメージを与えたエンティティを記録（重複ダメージ防止）
            Set<UUID> hitEntities = new HashSet<>();

            // 地面を割るブロックのリスト (修復用)
            List<FaultLineHandler.CrackedBlock> crackBlocks = new ArrayList<>();

            for (int i = 0; i < crackLength; i++) {
                // Step i sits i+1 blocks ahead, so the crack starts one block in front of the
                // caster rather than under it.
                Vec3 crackPos = mob.asEntity().m_20182_().m_82549_(direction.m_82490_(i + 1));

                // 地面を削る（幅3ブロック）
                for (int w = -1; w <= 1; w++) {
                    Vec3 widePos = crackPos.m_82549_(perp.m_82490_(w));
                    // The sampled block is the one just below each lane point, one block under the
                    // caster's foot level.
                    BlockPos groundPos = BlockPos.m_274561_(widePos.f_82479_, widePos.f_82480_ - 1, widePos.f_82481_);

                    // Only blocks that pass the shape test and are not the excluded block type are
                    // broken, and the same test guards the block below.
                    if (serverLevel.m_8055_(groundPos).m_60838_(serverLevel, groundPos)
                            && !serverLevel.m_8055_(groundPos).m_60713_(Blocks.f_50752_)) {

                        // 壊す前に情報を保存
                        BlockState originalState = serverLevel.m_8055_(groundPos);
                        // The state is stored before the break, so the restoration record and the
                        // falling block both carry the original block rather than air.
                        crackBlocks.add(new FaultLineHandler.CrackedBlock(groundPos, originalState));

                        // 設置されていたブロックを破壊（ドロップなし）
                        serverLevel.m_46961_(groundPos, false);

                        // さらにその下も少し削る（段差を作るため）
                        BlockPos below = groundPos.m_7495_();
                        if (serverLevel.m_8055_(below).m_60838_(serverLevel, below)
                                && !serverLevel.m_8055_(below).m_60713_(Blocks.f_50752_)) {
                            // Recorded after the upper block, so the list keeps blocks in the
                            // order they were removed.
                            crackBlocks.add(new FaultLineHandler.CrackedBlock(below, serverLevel.m_8055_(below)));
                            serverLevel.m_46961_(below, false);
                        }

                        // FallingBlockEntity を生成して吹き飛ばす
                        try {
                            // The five-argument constructor is found by reflection and made
                            // accessible. Any failure is swallowed, which leaves the block broken
                            // and recorded but with no flying copy.
                            Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class.getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                            ctor.setAccessible(true);
                            FallingBlockEntity fb = ctor.newInstance(serverLevel, groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5, originalState);

                            // 着地してもアイテムをドロップしない
                            fb.f_31943_ = false;
                            fb.f_31942_ = 1; // 生成直後から落下物としてちゃんと動くように
                            // 着地してもブロックを設置しない
                            fb.m_149650_();

                            // 持ち上がるカーブを描くようにベクトルを設定
                            fb.m_20334_(direction.f_82479_ * 0.2, 0.5 + (serverLevel.f_46441_.m_188500_() * 0.3), direction.f_82481_ * 0.2);

                            // Before the copy is added, it is given 0.2 times the crack direction
                            // horizontally and a random upward speed of 0.5 to 0.8.
                            serverLevel.m_7967_(fb);

                        } catch (Exception e) {
                            // 生成に失敗してもゲームを止めない
                        }
                    }
                }

                // クラックの範囲にいるエンティティにダメージ
                AABB crackAABB = new AABB(crackPos, crackPos).m_82377_(2.0, 2.0, 2.0);
                // Each step checks a 4 by 4 by 4 box centred on the crack point, and boxes one
                // block apart overlap, which is why hits are deduplicated.
                for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, crackAABB,
                        e -> e.m_6084_() && e != mob.asEntity())) {

                    // 重複ダメージ防止
                    if (!hitEntities.contains(entity.m_20148_())) {
                        // The UUID is recorded before damage is dealt, so an entity reached by
                        // several steps takes damage and slowness only once per cast.
                        hitEntities.add(entity.m_20148_());
                        StatManagerBypass.dealDamage(entity,
                                mob.asEntity(),
                                damage,
                                DamageTypeRegistry.earth(mob.asEntity(), null),
                                DamageElement.EARTH);
                        // Slowness lasts 40+5*level ticks (45 at Lv1) at amplifier 2.
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40 + skillLevel * 5, 2, false, false));
                    }
                }
            }

            // 地形変化を記録
            if (!crackBlocks.isEmpty()) {
                // Skipped when nothing was broken. Otherwise it passes the list, 100+10*level (110
                // at Lv1), the caster's UUID and the dimension key to FaultLineHandler.
                FaultLineHandler.addCrack(crackBlocks, 100 + skillLevel * 10, mob.asEntity().m_20148_(), serverLevel.m_46472_());
            }

            // サウンド
            serverLevel.m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 0.6f);

            // パーティクル
            for (int i = 0; i < 20; i++) {
                // Particles spread ±crackLength/2 on the world X axis, 0 to 2 blocks up and ±1.5
                // on Z around the caster.
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * crackLength;
                double oy = serverLevel.f_46441_.m_188500_() * 2;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * 3;
                serverLevel.m_8767_(ParticleTypes.f_123755_, mob.asEntity().m_20185_() + ox, mob.asEntity().m_20186_() + oy, mob.asEntity().m_20189_() + oz, 1, 0, 0, 0, 0);
            }
        }
    }


}
