/*
 * Builds a static, id-keyed table of mob skill executors; each entry decides whether a skill may
 * fire and then carries out its effect. Most entries pair canUse, which tests the target against
 * m_6084_ and a distance window chosen by mode, with execute, which checks the level's f_46443_
 * flag, triggers the mob's attack animation and then deals damage, applies effects, spawns
 * projectiles or passes the work to handler classes. Multi-mode skills report their highest mode
 * through getMaxMode and branch on the mode number. Held skills continue through onHoldTick and
 * end through onHoldEnd, with the dark cannon and the meteorite keeping their state in outside
 * managers. Delayed steps such as falling rocks, spear volleys and shadow-sink damage are queued
 * through runAfterTicks, and the built-in skills are registered in the static initializer so get
 * can serve them once the class is loaded.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.FaultLineHandler;
import com.aldeto.mod.core.logic.FortressShellHandler;
import com.aldeto.mod.core.logic.MeteoriteHandler;
import com.aldeto.mod.core.logic.SeismicSpearHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * {@link SkillExecutor} 的统一注册表。
 *
 * <p>通过 {@link #register} 按技能 id 注册执行器，通过 {@link #get} 取出。</p>
 */
public final class MobSkillExecutors {

    /**
     * Lookup table from skill id to its executor, filled by register during the static initializer
     * and read by get. Because it is a plain HashMap, a second registration under an existing id
     * replaces the first, and get yields null for an id that was never registered.
     */
    private static final Map<String, SkillExecutor> EXECUTORS = new HashMap<>();

    static {
        // poison_fang
        register("poison_fang", new SkillExecutor() {
            // Accepts a non-null target that passes m_6084_ and whose squared distance is at most
            // 12.25, that is within 3.5 blocks; comparing squared values avoids a square root.
            // Level and mode play no part in this test.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 12.25;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Nearly every execute in this table starts with this f_46443_ test on the mob's
                // level, so when that flag is set the skill returns before any animation, damage,
                // effect or sound.
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("poison_fang", mode);
                float atk  = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                // The direct hit is 70% of the attribute read just above, so an attribute value of
                // 20 gives 14 damage.
                float dmg = atk * 0.7f;
                // The hit uses the default source from the target's m_269291_().m_269333_ built
                // for this mob; unlike the elemental skills below, there is no registry lookup and
                // so no null fallback.
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), dmg);
                float mag = mob.getStatMagic();
                // Poison scaling: (level - 1) / 9 runs from 0 at level 1 to 1 at level 10, so the
                // factor climbs from 0.02 to about 0.12. With magic 100 at level 10, totalDot is
                // 12, the per-second rate 1.2 and the per-tick rate 0.06.
                float dotMultiplier = 0.02f + 0.099999994f * ((level - 1) / 9.0f);
                float totalDot = mag * dotMultiplier;
                float dotPerSec = totalDot / 10.0f;
                float dotPerTick = dotPerSec / 20.0f;
                // Duration grows from 3 s at level 1 (60 ticks) to 8 s at level 10 (160 ticks).
                // Math.round turns the float seconds into whole ticks: level 4 gives 4.667 s,
                // which is 93.3 ticks and rounds to 93.
                float durationSecs = 3.0f + 5.0f * ((level - 1) / 9.0f);
                int durationTicks = Math.round(durationSecs * 20.0f);
                // The per-tick damage travels in the effect's amplifier slot as the raw bit
                // pattern of the float. The int is therefore not a small level number, and reading
                // it back as a damage value requires Float.intBitsToFloat.
                int amplifier = Float.floatToIntBits(dotPerTick);
                // The mob is registered as the SPIDER_POISON source on the target before
                // EffectHelper applies the effect. Both calls take the same effect object from
                // EffectRegistry, and the mob is passed to both.
                com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                        target, com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                com.aldeto.mod.core.logic.effect.EffectHelper.applyEffectWithEncodedDamage(
                        mob.asEntity(), target,
                        com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(),
                        durationTicks, amplifier);
                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0f, 1.5f);
            }
        });

        // poison_claw
        register("poison_claw", new SkillExecutor() {
            // Same 3.5-block squared-range test as poison_fang. The two skills differ only in the
            // direct-hit ratio and the sound pitch; the poison math that follows is identical.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 12.25;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("poison_claw", mode);
                float atk  = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                // Half of the attack attribute as direct damage, compared with 70% for
                // poison_fang; an attribute of 20 gives 10.
                float dmg = atk * 0.5f;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), dmg);
                // 毒伤：魔攻，基础2%，满级+10%，持续时间3秒，满级+5秒
                float mag = mob.getStatMagic();
                // The per-tick rate always divides the total by 10 seconds and 20 ticks, whatever
                // the 3 to 8 second duration computed below; the duration only decides how long
                // the effect lasts.
                float dotMultiplier = 0.02f + 0.099999994f * ((level - 1) / 9.0f);
                float totalDot = mag * dotMultiplier;                       // 10秒总伤害
                float dotPerSec = totalDot / 10.0f;                         // 每秒伤害
                float dotPerTick = dotPerSec / 20.0f;                       // 每tick伤害
                float durationSecs = 3.0f + 5.0f * ((level - 1) / 9.0f);
                int durationTicks = Math.round(durationSecs * 20.0f);
                // 将 float 转换为编码整数
                int amplifier = Float.floatToIntBits(dotPerTick);
                com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                        target, com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                com.aldeto.mod.core.logic.effect.EffectHelper.applyEffectWithEncodedDamage(
                        mob.asEntity(), target,
                        com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(),
                        durationTicks, amplifier);
                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0f, 1.8f);
            }
        });

        // paralysis_attack: 爪击 + 麻痹状态，麻痹持续20 tick
        register("paralysis_attack", new SkillExecutor() {
            // Paralysis needs the target within 3 blocks (squared distance 9), a tighter reach
            // than the 3.5 blocks of the poison skills.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 9.0;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("paralysis_attack", mode);
                float atk = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                // 造成麻痹伤害（使用 PARALYSIS 元素）
                net.minecraft.world.damagesource.DamageSource paralysisSrc = 
                    com.aldeto.mod.data.DamageTypeRegistry.fromElement(
                        com.aldeto.mod.core.logic.DamageElement.PARALYSIS, 
                        mob.asEntity(), mob.asEntity());
                // fromElement can yield null for the PARALYSIS element. In that case the same full
                // attack value is dealt through the default m_269333_ source instead, so damage
                // always lands and only its type changes.
                if (paralysisSrc != null) {
                    target.m_6469_(paralysisSrc, atk);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), atk);
                }
                // 应用麻痹状态，持续时间20 tick（1秒）
                int durationTicks = 20;
                // Paralysis lasts a fixed 20 ticks at amplifier 0, whatever the skill level. It is
                // added directly through m_7292_ rather than through EffectHelper, after the
                // source is registered.
                com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                        target, com.aldeto.mod.data.EffectRegistry.PARALYSIS.get(), mob.asEntity());
                target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        com.aldeto.mod.data.EffectRegistry.PARALYSIS.get(), durationTicks, 0));
                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0f, 1.4f);
            }
        });

        // spider_thread
        register("spider_thread", new SkillExecutor() {
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Null targets and targets failing m_6084_ are rejected before any distance is
                // measured, so m_20280_ never receives a null.
                if (target == null || !target.m_6084_()) return false;
                double dSq = mob.asEntity().m_20280_(target);
                // Each mode has its own band of squared distances, with the lower bound exclusive.
                // Mode 1 shoots from more than 4 up to 15 blocks, mode 2 binds from more than 3 up
                // to 12, and mode 3 grapples from more than 10 up to 20. A target at exactly 4
                // blocks fails mode 1 but passes mode 2, and any other mode is refused.
                return switch (mode) {
                    case 1 -> dSq > 16 && dSq <= 225;
                    case 2 -> dSq > 9 && dSq <= 144;
                    case 3 -> dSq > 100 && dSq <= 400;
                    default -> false;
                };
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("spider_thread", mode);
                // Modes outside 1 to 3 match no branch and do nothing here. The animation above
                // has already been triggered by then, because the switch comes after it.
                switch (mode) {
                    case 1 -> executeShoot(mob, target, level);
                    case 2 -> executeBind(mob, target, level);
                    case 3 -> executeGrapple(mob, target, level);
                }
            }
            // The web projectile is built with the skill level and aimed along the raw offset
            // between the two entities' m_20227_(0.5) heights and their X/Z positions. That offset
            // is passed unnormalised to m_6686_ with an inaccuracy of 2.0.
            private void executeShoot(AldetoMob mob, LivingEntity target, int level) {
                com.aldeto.mod.core.entity.others.SpiderWebProjectile web = 
                    new com.aldeto.mod.core.entity.others.SpiderWebProjectile(
                        mob.asEntity().m_9236_(), mob.asEntity(), level);
                double dx = target.m_20185_() - mob.asEntity().m_20185_();
                double dy = target.m_20227_(0.5) - mob.asEntity().m_20227_(0.5);
                double dz = target.m_20189_() - mob.asEntity().m_20189_();
                // Speed is 1.5 + 0.05 × level, so level 10 gives 2.0 and level 4 gives 1.7.
                float speed = 1.5f + (0.05f * level);
                web.m_6686_(dx, dy, dz, speed, 2.0f);
                mob.asEntity().m_9236_().m_7967_(web);
                mob.asEntity().m_5496_(SoundEvents.f_12388_, 0.8f, 1.2f);
            }
            private void executeBind(AldetoMob mob, LivingEntity target, int level) {
                // Bind time is (1.8 + 0.12 × level) seconds converted to ticks: level 5 gives 2.4
                // s (48 ticks) and level 10 gives 3.0 s (60 ticks). It goes through applyEffect
                // with amplifier 0 and the flags false and true, not through the float-encoded
                // path used by the poisons.
                int durationTicks = Math.round((1.8f + (0.12f * level)) * 20f);
                com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                        target, com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get(), mob.asEntity());
                com.aldeto.mod.core.logic.effect.EffectHelper.applyEffect(
                        mob.asEntity(), target,
                        com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get(),
                        durationTicks, 0, false, true);
                mob.asEntity().m_5496_(SoundEvents.f_12087_, 1.0f, 1.0f);
            }
            private void executeGrapple(AldetoMob mob, LivingEntity target, int level) {
                // Casts a 20-block ray from m_146892_ toward the target. The ray stops at COLLIDER
                // block shapes, ignores fluids, and passes the mob itself as the context entity.
                double range = 20.0;
                net.minecraft.world.phys.Vec3 start = mob.asEntity().m_146892_();
                // The vertical part of the aim mixes the target's m_20227_(0.5) with the mob's
                // m_20186_, not with a matching height on the mob. The vector is normalised before
                // being scaled to the 20-block range.
                net.minecraft.world.phys.Vec3 viewVec = new net.minecraft.world.phys.Vec3(
                        target.m_20185_() - mob.asEntity().m_20185_(),
                        target.m_20227_(0.5) - mob.asEntity().m_20186_(),
                        target.m_20189_() - mob.asEntity().m_20189_()).m_82541_();
                net.minecraft.world.phys.Vec3 end = start.m_82549_(viewVec.m_82490_(range));
                net.minecraft.world.phys.BlockHitResult hit = mob.asEntity().m_9236_().m_45547_(
                        new net.minecraft.world.level.ClipContext(start, end,
                                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                net.minecraft.world.level.ClipContext.Fluid.NONE,
                                mob.asEntity()));
                // Only a block hit moves the mob; on a miss nothing happens, not even a sound. The
                // target is neither moved nor damaged in this mode.
                if (hit != null && hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    net.minecraft.world.phys.Vec3 hitPos = hit.m_82450_();
                    net.minecraft.world.phys.Vec3 mobPos = mob.asEntity().m_20182_();
                    net.minecraft.world.phys.Vec3 dir = hitPos.m_82546_(mobPos).m_82541_();
                    float strength = 1.2f + (0.1f * level);
                    // Only the unit vector toward the hit point times 1.2 + 0.1 × level is passed
                    // to m_20256_ (level 8 gives 2.0), whereas shadow manipulation adds its push
                    // onto m_20184_(). f_19864_ is set right after.
                    mob.asEntity().m_20256_(dir.m_82490_(strength));
                    mob.asEntity().f_19864_ = true;
                    mob.asEntity().m_5496_(SoundEvents.f_12435_, 1.0f, 0.8f);
                }
            }
        });

        // acid_attack: 酸液攻击 - 近战，攻击+衰减反伤
        // 反伤计算：攻击50%的伤害反伤至自身，等级提升后减伤（50%-(level-1)*4.44%）
        register("acid_attack", new SkillExecutor() {
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Acid reaches 4 blocks, since the squared distance limit is 16.
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 16.0;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("acid_attack", mode);
                // The outgoing hit uses the full attack attribute, and the recoil below is a
                // fraction of that same value, not of the damage the target actually takes.
                float atk = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                
                // 造成攻击伤害
                net.minecraft.world.damagesource.DamageSource acidSrc = 
                    com.aldeto.mod.data.DamageTypeRegistry.fromElement(
                        com.aldeto.mod.core.logic.DamageElement.ACID,
                        mob.asEntity(), mob.asEntity());
                // When fromElement yields null for ACID, the same amount is dealt through the
                // default m_269333_ source, so the target is hit either way.
                if (acidSrc != null) {
                    target.m_6469_(acidSrc, atk);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), atk);
                }
                
                // 衰减反伤：攻击50%的伤害反伤至自身，等级提升后减伤（50%-(level-1)*4.44%）
                float baseRecoil = 0.5f;
                // The recoil fraction drops by about 0.0444 per level from 0.5 at level 1. At
                // level 5 it is 0.322, so an attack of 20 costs the mob 6.44, and at level 10 it
                // is 0.1. At level 12 a small 0.011 remains; from level 13 it turns negative.
                float reduction = (level - 1) * 0.044444446f;
                float actualRecoil = baseRecoil - reduction;
                float recoilDmg = atk * actualRecoil;
                
                // This guard stops a zero or negative fraction at high levels from turning into
                // negative damage dealt to the mob itself.
                if (recoilDmg > 0) {
                    // The self-hit uses an ACID source with null as the second entity, while the
                    // outgoing hit passes the mob twice. If this source comes back null, the
                    // recoil is skipped entirely instead of falling back to a default source.
                    net.minecraft.world.damagesource.DamageSource selfDmgSrc = 
                        com.aldeto.mod.data.DamageTypeRegistry.fromElement(
                            com.aldeto.mod.core.logic.DamageElement.ACID,
                            mob.asEntity(), null);
                    if (selfDmgSrc != null) {
                        mob.asEntity().m_6469_(selfDmgSrc, recoilDmg);
                    }
                }
                mob.asEntity().m_5496_(SoundEvents.f_12386_, 1.0f, 1.2f);
            }
        });

        // rot_attack: 腐烂攻击 - 近战，腐烂伤害+衰减反伤
        register("rot_attack", new SkillExecutor() {
            // Rot reaches only 2.5 blocks (squared 6.25), the shortest reach of the recoil skills,
            // while acid reaches 4.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 6.25; // 2.5格
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("rot_attack", mode);
                float atk = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                // The source comes from DamageTypeRegistry.rot rather than fromElement. The null
                // fallback and the level-scaled recoil follow acid_attack exactly, so at level 1
                // the mob loses half of the full-attack hit it deals.
                float rotDmg = atk; // 腐烂伤害：攻击的100%

                // 造成腐烂伤害 {[100%]atk}
                net.minecraft.world.damagesource.DamageSource rotSrc =
                    com.aldeto.mod.data.DamageTypeRegistry.rot(mob.asEntity(), mob.asEntity());
                // A null rot source falls back to the default m_269333_ source with the same
                // amount.
                if (rotSrc != null) {
                    target.m_6469_(rotSrc, rotDmg);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), rotDmg);
                }

                // 衰减反伤：攻击50%的伤害反伤至自身，等级提升后减伤（50%-(level-1)*4.44%）
                float baseRecoil = 0.5f;
                float reduction = (level - 1) * 0.044444446f;
                float actualRecoil = baseRecoil - reduction;
                // Recoil is based on rotDmg, which equals the attack attribute here. Raising
                // rotDmg above 100% would therefore raise the recoil in step.
                float recoilDmg = rotDmg * actualRecoil;

                if (recoilDmg > 0) {
                    // The self-hit again uses a rot source with null as the second entity; if that
                    // comes back null, the mob takes no recoil.
                    net.minecraft.world.damagesource.DamageSource selfDmgSrc =
                        com.aldeto.mod.data.DamageTypeRegistry.rot(mob.asEntity(), null);
                    if (selfDmgSrc != null) {
                        mob.asEntity().m_6469_(selfDmgSrc, recoilDmg);
                    }
                }
                mob.asEntity().m_5496_(SoundEvents.f_12421_, 1.0f, 1.2f);
            }
        });

        // poison_synthesis
        register("poison_synthesis", new SkillExecutor() {
            // A ranged window: 9 < d² ≤ 256 means more than 3 and at most 16 blocks, so a target
            // pressed against the mob cannot be shot.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                double dSq = mob.asEntity().m_20280_(target);
                return dSq > 9 && dSq <= 256;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                float mag = mob.getStatMagic();
                // Same level curve as the melee poisons, but the projectile receives the whole
                // totalDot and the rounded tick duration, not a per-tick rate encoded as float
                // bits. How that total is spread over time is left to PoisonBallProjectile.
                float dotMultiplier = 0.02f + 0.099999994f * ((level - 1) / 9.0f);
                float totalDot = mag * dotMultiplier;                       // 总伤害
                float durationSecs = 3.0f + 5.0f * ((level - 1) / 9.0f);
                int dotDurationTicks = Math.round(durationSecs * 20.0f);
                // Impact damage comes from getStatAttack, not from the attack attribute used by
                // the melee skills: a stat of 200 gives 200 / 10 × 0.6 = 12. The remaining
                // constructor arguments are fixed literals.
                float impactDmg = mob.getStatAttack() / 10f * 0.6f;
                com.aldeto.mod.core.entity.others.PoisonBallProjectile ball = 
                    new com.aldeto.mod.core.entity.others.PoisonBallProjectile(
                        mob.asEntity().m_9236_(), mob.asEntity(), impactDmg, true, dotDurationTicks, totalDot,
                        false, 0, 0);
                // 拥有 expel 技能时，毒球先直线飞行一段时间
                boolean hasGunUpgrade = mob.getMobSkills().getOrDefault("expel", 0) > 0;
                // Any level above zero for the separate expel skill in the mob's skill map
                // switches on 15 ticks of straight-line flight. getOrDefault counts a missing
                // entry as zero, so mobs without expel keep the default flight.
                if (hasGunUpgrade) {
                    ball.setStraightLineTicks(15);
                }
                double dx = target.m_20185_() - mob.asEntity().m_20185_();
                double dy = target.m_20227_(0.5) - mob.asEntity().m_20227_(0.5);
                double dz = target.m_20189_() - mob.asEntity().m_20189_();
                // Launch speed is 2.0 + 0.08 × level (2.4 at level 5), with an inaccuracy of 1.0,
                // half that of the web shot.
                float speed = 2.0f + (0.08f * level);
                ball.m_6686_(dx, dy, dz, speed, 1.0f);
                mob.asEntity().m_9236_().m_7967_(ball);
                // In this skill the attack animation is triggered only after the ball has been
                // added and the sound played, the reverse of the order used by the other
                // executors.
                mob.asEntity().m_5496_(SoundEvents.f_12388_, 0.8f, 0.6f);

                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("poison_synthesis", mode);
            }
        });

        // poison_sting: 毒针 - 近战直伤（攻击10%再乘1.3）+ 毒伤DOT
        register("poison_sting", new SkillExecutor() {
            // The sting reaches 4 blocks (squared 16), the same as acid.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 16.0;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("poison_sting", mode);
                // 直接伤害：攻击 * 10% * 1.3
                float totalAtk = mob.getStatAttack();
                // Direct damage scales with getStatAttack: a stat of 150 gives 150 / 10 × 1.3 =
                // 19.5.
                float damage = totalAtk / 10f * 1.3f; // 攻击的10%再乘1.3
                // The direct hit goes through the default m_269333_ source before the poison is
                // set up, so the poison is applied even when the hit itself is reduced to nothing.
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), damage);
                
                // DOT伤害：魔攻，基础2%，满级+10%
                float mag = mob.getStatMagic();
                float dotMultiplier = 0.02f + 0.099999994f * ((level - 1) / 9.0f);
                float totalDot = mag * dotMultiplier;                       // 10秒总伤害
                float dotPerSec = totalDot / 10.0f;                         // 每秒伤害
                float dotPerTick = dotPerSec / 20.0f;                       // 每tick伤害
                // 持续时间基础6秒，满级15秒
                float durationSecs = 6.0f + 9.0f * ((level - 1) / 9.0f);
                // Longer poison than fang or claw: 6 s at level 1 (120 ticks), 9 s at level 4 (180
                // ticks) and 15 s at level 10 (300 ticks). The per-tick rate is still derived from
                // a 10-second split of the total.
                int durationTicks = Math.round(durationSecs * 20.0f);
                // 将 float 转换为编码整数
                int amplifier = Float.floatToIntBits(dotPerTick);
                com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                        target, com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                com.aldeto.mod.core.logic.effect.EffectHelper.applyEffectWithEncodedDamage(
                        mob.asEntity(), target,
                        com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(),
                        durationTicks, amplifier);
                mob.asEntity().m_5496_(SoundEvents.f_11692_, 1.0f, 1.5f);
            }
        });

        // throw: 投出鸡蛋
        register("throw", new SkillExecutor() {
            // Uses the plain m_20270_ distance with inclusive bounds, so the egg is thrown from
            // exactly 4 up to exactly 16 blocks.
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return dist >= 4.0 && dist <= 16.0;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("throw", mode);
                
                // 消耗MP
                int mpCost = 2 + level;
                // MP cost is 2 + level (5 at level 3). The animation has already been triggered
                // when this check runs, so when MP is short the mob still animates but nothing is
                // thrown and no sound plays.
                if (!mob.consumeMobMP(mpCost)) {
                    return; // 魔力不足
                }
                
                // 计算投掷方向
                double d0 = target.m_20185_() - mob.asEntity().m_20185_();
                double d1 = target.m_20227_(0.333D) - mob.asEntity().m_20186_();
                double d2 = target.m_20189_() - mob.asEntity().m_20189_();
                // Throw power scales with the mob's own level from getMobLevel, not the skill
                // level: mob level 10 gives 2.0. The vertical aim runs from the mob's m_20186_ to
                // one third of the way up the target.
                float power = 1.5F + (float) mob.getMobLevel() * 0.05F; // 基于mob等级的投掷力度
                
                // 创建鸡蛋投射物
                net.minecraft.world.entity.projectile.ThrownEgg egg = 
                    new net.minecraft.world.entity.projectile.ThrownEgg(
                        mob.asEntity().m_9236_(), mob.asEntity());
                // The egg is moved to the mob's X/Z at m_20188_ minus 0.3 before m_6686_ gives it
                // direction, power and a wide inaccuracy of 8.
                egg.m_6034_(mob.asEntity().m_20185_(), mob.asEntity().m_20188_() - 0.3, mob.asEntity().m_20189_());
                egg.m_6686_(d0, d1, d2, power, 8F);
                
                // The egg is added to the mob's level only after its position and heading are set,
                // so it enters the world already in flight.
                mob.asEntity().m_9236_().m_7967_(egg);
                mob.asEntity().m_5496_(SoundEvents.f_12473_, 1.0F, 0.8F);
            }
        });

        // hit: 近距离咬击，攻击力的110%，范围2.5格
        register("hit", new SkillExecutor() {
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 6.25; // 2.5格
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("hit", mode);
                // 咬击，造成攻击力110%的伤害
                float atk = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                float damage = atk * 1.1f;
                // A single hit at 110% of the attack attribute through the default source, with no
                // effect, element or recoil; level and mode only pick the animation.
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), damage);
                mob.asEntity().m_5496_(SoundEvents.f_12621_, 1.0f, 1.2f);
            }
        });

        // melee_attack：近战默认行动，注视并朝目标移动，同时发起一次攻击
        register("melee_attack", (mob, target, level, mode) -> {
            // Written as a lambda, so only execute is supplied. canUse, getMaxMode and the hold
            // hooks come from SkillExecutor's defaults, because the language allows a lambda to
            // implement only one abstract method.
            if (mob.asEntity().m_9236_().f_46443_) return;
            // Without its own canUse, this executor checks for a null target, or one failing
            // m_6084_, inside execute.
            if (target == null || !target.m_6084_()) return;
            LivingEntity e = mob.asEntity();
            // Only entities that are Mob instances get the look, path and attack calls; any other
            // entity behind AldetoMob does nothing. m_24960_ receives 30 and 30, m_5624_ receives
            // speed 1.2, and m_7327_ is called once in the same step.
            if (e instanceof net.minecraft.world.entity.Mob mobEntity) {
                mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                mobEntity.m_21573_().m_5624_(target, 1.2D);
                // 主动发起一次攻击
                mobEntity.m_7327_(target);
            }
        });

        // earth_dragon 大地之龙
        // 模式1：普通近战攻击；模式2：龙吼
        register("earth_dragon", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Mode 2 allows up to 30 blocks. Every other mode, including 1, uses a squared
                // reach of (width × 1.5)² plus the target's width, which is not squared: a 2-wide
                // mob against a 0.6-wide target gets 9.6, about 3.1 blocks.
                if (target == null || !target.m_6084_()) return false;
                
                // 模式2：咆哮，需要目标在30格内
                if (mode == 2) {
                    return mob.asEntity().m_20280_(target) <= 900.0; // 30格
                }
                
                // 普通攻击（模式1或其他）：检查目标是否在攻击范围内
                // 距离平方小于等于自身宽度乘以1.5再乘以1.5加上目标宽度
                return mob.asEntity().m_20280_(target) <= 
                    mob.asEntity().m_20205_() * 1.5 * mob.asEntity().m_20205_() * 1.5 + target.m_20205_();
            }
            
            @Override
            public int getMaxMode() {
                // Mode numbers start at 1 in this executor, so 2 is its highest mode.
                return 2; // 模式1：普通近战攻击，模式2：咆哮攻击
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                // The animation is triggered with the mode before the branch, so the roar and the
                // melee swing each get their own animation.
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("earth_dragon", mode);
                
                // 模式2：咆哮攻击，大范围恐惧效果
                if (mode == 2) {
                    // The roar returns early so the melee branch never runs in mode 2. Any other
                    // mode falls through to the melee branch.
                    executeDragonRoar(mob, target, level);
                    return;
                }
                
                // 默认执行普通近战攻击
                if (mob.asEntity() instanceof net.minecraft.world.entity.Mob mobEntity) {
                    // Same look, path and attack sequence as melee_attack, run only when the
                    // entity is a Mob.
                    mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                    mobEntity.m_21573_().m_5624_(target, 1.2D);
                    mobEntity.m_7327_(target);
                }
            }
            
            /**
             * 执行龙吼攻击
             * @param mob 大地之龙实体
             * @param target 目标实体
             * @param level 技能等级
             */
            private void executeDragonRoar(AldetoMob mob, LivingEntity target, int level) {
                // Range is three times the larger horizontal side of the mob's bounding box, never
                // below 5: a 3-wide box gives 9, a 1-wide box gives 5. The query box is a cube
                // with that half-size, so it reaches the same distance vertically, and its corners
                // lie farther out than the range.
                net.minecraft.world.phys.Vec3 mobPos = mob.asEntity().m_20182_();
                
                // 攻击半径：碰撞箱水平最大边长的3倍，至少5格
                double attackRange = Math.max(5.0,
                    Math.max(mob.asEntity().m_20191_().m_82362_(), mob.asEntity().m_20191_().m_82385_()) * 3.0);
                
                // 创建攻击范围
                net.minecraft.world.phys.AABB roarBox = new net.minecraft.world.phys.AABB(
                    mobPos.f_82479_ - attackRange, mobPos.f_82480_ - attackRange, mobPos.f_82481_ - attackRange,
                    mobPos.f_82479_ + attackRange, mobPos.f_82480_ + attackRange, mobPos.f_82481_ + attackRange
                );
                
                // 获取范围内所有生物
                java.util.List<LivingEntity> targets = mob.asEntity().m_9236_().m_6443_(
                    LivingEntity.class, roarBox, e -> e.m_6084_() && e != mob.asEntity()
                );
                
                // Every entity in the cube that passes m_6084_, except the dragon, is affected,
                // whatever its relation to the mob. Fear lasts (20 + 10 × level) s: level 3 gives
                // 50 s, or 1000 ticks, at amplifier 9.
                for (LivingEntity entity : targets) {
                    // 施加恐惧效果 (FEAR) - 持续时间 = (等级*10+20) 秒，效果等级固定为9
                    int fearDuration = (20 + level * 10) * 20; // 转换为 tick
                    entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        com.aldeto.mod.data.EffectRegistry.FEAR.get(), fearDuration, 9, false, true, true));
                    
                    // 造成地元素伤害
                    float damage = 20.0f + level * 8.0f; // 基础伤害随等级提升
                    // Damage is 20 + 8 × level (44 at level 3), dealt through StatManagerBypass
                    // with the EARTH element and a source built from m_269104_ with the mob in
                    // both entity slots.
                    com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                        entity, mob.asEntity(), damage,
                        mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity()),
                        com.aldeto.mod.core.logic.DamageElement.EARTH); // 使用地元素
                }
                
                // 播放大吼音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12554_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.5F);
                
                // 生成范围效果粒子
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    // 30 particles land at random spots across the whole ±range square
                    // horizontally but only ±1 block vertically, one per call with no spread, and
                    // only on a ServerLevel. A magic trace with the value 20 is then registered or
                    // reinforced at the mob's block position.
                    for (int i = 0; i < 30; i++) {
                        double offsetX = (mob.asEntity().m_217043_().m_188500_() - 0.5) * attackRange * 2;
                        double offsetY = (mob.asEntity().m_217043_().m_188500_() - 0.5) * 2;
                        double offsetZ = (mob.asEntity().m_217043_().m_188500_() - 0.5) * attackRange * 2;
                        serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235902_, 
                            mob.asEntity().m_20185_() + offsetX, mob.asEntity().m_20186_() + offsetY, 
                            mob.asEntity().m_20189_() + offsetZ, 1, 0, 0, 0, 0);
                    }
                }
                
                // 在战场留下魔力痕迹
                com.aldeto.mod.core.logic.MagicTraceManager.registerOrReinforceTrace(mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
            }
        });

        // dark_magic 黑暗魔法，4个攻击模式
        // 1解放黑暗法弹 2解放黑暗之刃 3黑暗加农炮 4黑暗世界
        register("dark_magic", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Null targets and targets failing m_6084_ are refused before the mode is looked
                // at.
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                // Plain-distance windows, inclusive at both ends: bullet and cannon need 5 to 30
                // blocks, the blade 3 to 10, and the dark world anything up to 30. Any other mode
                // is refused.
                return switch (mode) {
                    case 1 -> dist >= 5 && dist <= 30; // 模式1：解放黑暗法弹
                    case 2 -> dist >= 3 && dist <= 10; // 模式2：解放黑暗之刃
                    case 3 -> dist >= 5 && dist <= 30; // 模式3：黑暗加农炮
                    case 4 -> dist >= 0 && dist <= 30; // 模式4：黑暗世界
                    default -> false;
                };
            }
            
            @Override
            public int getMaxMode() {
                return 4; // 4个模式
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("dark_magic", mode);
                
                // The four modes map one-to-one onto the helpers. The dark world only registers a
                // field centred on the mob's current coordinates with radius 30, a duration of 200
                // + 20 × level ticks and damage 50 + 5 × level, and leaves all ticking of it to
                // DarkWorldSkillData.
                switch (mode) {
                    case 1 -> executeDarkBullet(mob, target, level);
                    case 2 -> executeDarkBlade(mob, target, level);
                    case 3 -> executeDarkCannonStart(mob, target, level);
                    case 4 -> executeDarkWorld(mob, target, level);
                }
            }
            
            /**
             * 模式1: 解放黑暗法弹
             * 朝目标直线发射一发黑暗法弹，速度1.5
             * 伤害：500+等级*50
             */
            private void executeDarkBullet(AldetoMob mob, LivingEntity target, int level) {
                // 计算伤害：500+等级*50
                float damage = 500 + level * 50;
                
                // 计算到目标的向量
                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
                // Bullet damage is 500 + 50 × level (700 at level 4). The bullet starts at
                // m_20299_(1.0F) and is aimed along the normalised line to the target's m_146892_.
                net.minecraft.world.phys.Vec3 targetPos = target.m_146892_();
                net.minecraft.world.phys.Vec3 dirToTarget = targetPos.m_82546_(eyePos).m_82541_();
                
                // 发射一发黑暗法弹
                com.aldeto.mod.core.entity.others.DarkBulletEntity bullet = 
                    new com.aldeto.mod.core.entity.others.DarkBulletEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 1.5f);
                bullet.m_146884_(eyePos);
                // A speed of 1.5 is given both to the constructor and to m_6686_, with zero
                // inaccuracy, so the shot travels in a straight line toward where the target was
                // at cast time.
                bullet.m_6686_(dirToTarget.f_82479_, dirToTarget.f_82480_, dirToTarget.f_82481_, 1.5f, 0f);
                
                mob.asEntity().m_9236_().m_7967_(bullet);
            }
            
            /**
             * 模式2: 解放黑暗之刃
             * 朝目标方向释放一发黑暗之刃
             * 伤害：600+等级*40
             */
            private void executeDarkBlade(AldetoMob mob, LivingEntity target, int level) {
                // 计算伤害：600+等级*40
                float damage = 600 + level * 40;
                
                // 计算到目标的向量
                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
                net.minecraft.world.phys.Vec3 targetPos = target.m_146892_();
                // Blade damage is 600 + 40 × level (800 at level 5). The slash receives its
                // normalised direction through the constructor, and no position or velocity is set
                // here, so DarkSlashEntity decides where it appears and how it moves.
                net.minecraft.world.phys.Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();
                
                // 创建黑暗之刃实体
                com.aldeto.mod.core.entity.others.DarkSlashEntity darkSlash = 
                    new com.aldeto.mod.core.entity.others.DarkSlashEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, direction);
                
                // Adding the slash to the level is the only step after construction; unlike the
                // bullet, the blade has no m_146884_ call.
                mob.asEntity().m_9236_().m_7967_(darkSlash);
            }
            
            /**
             * 模式3: 黑暗加农炮
             * 朝目标方向启动持续的黑暗炮线，接触伤害[800+等级*20]
             */
            private void executeDarkCannonStart(AldetoMob mob, LivingEntity target, int level) {
                // 计算伤害：800+等级*20
                float damage = 800 + level * 20;
                
                // 计算到目标的向量
                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_146892_();
                // Cannon damage is 800 + 20 × level. Only a cannon state is created here, keyed by
                // the mob's m_20148_ with the eye position, the direction, the value 120 and the
                // damage; nothing is spawned, and aiming and MP drain happen in tickDarkCannon.
                net.minecraft.world.phys.Vec3 targetPos = target.m_146892_();
                net.minecraft.world.phys.Vec3 dirToTarget = targetPos.m_82546_(eyePos).m_82541_();
                
                // 启动黑暗加农炮状态
                com.aldeto.mod.core.logic.DarkWorldSkillData.startCannon(
                    mob.asEntity().m_20148_(), eyePos, dirToTarget, 120, damage);
            }
            
            // Every hold tick goes to tickDarkCannon regardless of rawTicks. That method stops the
            // cannon itself when the target is lost or MP runs out, while onHoldEnd stops it when
            // the hold ends, and both use the same m_20148_ key.
            @Override
            public void onHoldTick(AldetoMob mob, int rawTicks) {
                // 处理黑暗加农炮持续状态
                tickDarkCannon(mob);
            }
            
            // stopCannon is called even when the cannon was already stopped by tickDarkCannon, so
            // it must tolerate an id with no running cannon.
            @Override
            public void onHoldEnd(AldetoMob mob) {
                // 停止黑暗加农炮
                com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
            }
            
            /**
             * tick黑暗加农炮状态（持续消耗MP和更新追踪）
             */
            private void tickDarkCannon(AldetoMob mob) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                
                // 获取当前锁定的目标
                net.minecraft.world.entity.Mob mobEntity = (net.minecraft.world.entity.Mob) mob.asEntity();
                // The cast on the line above has no instanceof test, so this path requires
                // asEntity to be a Mob. The target is read from m_5448_ on every tick, not from
                // the one passed at start, so a change of target redirects the beam.
                LivingEntity target = mobEntity.m_5448_();
                if (target == null || !target.m_6084_()) {
                    // 目标丢失，停止加农炮
                    com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
                    return;
                }
                
                // The level is looked up by skill id through MobSkillRunner on every tick, and the
                // damage is recomputed with the same 800 + 20 × level formula used at start.
                int level = com.aldeto.mod.core.entity.MobSkillRunner.getSkillLevel(mob, "dark_magic");
                float damage = 800 + level * 20;
                
                // 每tick消耗MP，不足时停止
                int mpCostPerTick = Math.max(1, (500 + level * 30) / 60);
                // MP per tick is (500 + 30 × level) / 60 in integer division, at least 1: level 5
                // gives 650 / 60 = 10 per tick, about 200 per second at 20 ticks. A failed payment
                // stops the cannon before its direction is updated.
                if (!mob.consumeMobMP(mpCostPerTick)) {
                    com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
                    return;
                }
                
                // 计算当前到目标的方向
                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_146892_();
                net.minecraft.world.phys.Vec3 targetPos = target.m_146892_();
                net.minecraft.world.phys.Vec3 currentDir = targetPos.m_82546_(eyePos).m_82541_();
                
                // 从上一次的炮线方向向目标方向插值，缓慢转向
                com.aldeto.mod.core.logic.DarkWorldSkillData.CannonState state =
                    com.aldeto.mod.core.logic.DarkWorldSkillData.getCannonState(mob.asEntity().m_20148_());
                // With no stored state the beam snaps straight to the current direction. Otherwise
                // it moves only 10% of the way from the stored direction toward the target each
                // tick and is then renormalised, so a target that moves quickly stays ahead of the
                // beam.
                net.minecraft.world.phys.Vec3 lastDir = state != null ? state.direction : currentDir;
                net.minecraft.world.phys.Vec3 newDirection = lastDir.m_165921_(currentDir, 0.1f).m_82541_();
                
                // 更新位置（沿加农炮方向发射）
                net.minecraft.world.phys.Vec3 cannonStart = eyePos.m_82549_(newDirection.m_82490_(4.0)); // 炮管起点偏移
                // The beam's start is pushed 4 blocks out from the eye along the new direction,
                // and the state is updated with that point, the direction and the recomputed
                // damage.
                com.aldeto.mod.core.logic.DarkWorldSkillData.updateCannon(
                    mob.asEntity().m_20148_(), cannonStart, newDirection, damage);
            }
            
            /**
             * 模式4: 黑暗世界
             * 以自身为中心的持续性黑暗场地，半径30格
             */
            private void executeDarkWorld(AldetoMob mob, LivingEntity target, int level) {
                // 计算伤害：50+等级*5
                float damage = 50 + level * 5;
                
                // 黑暗领域半径：固定30格
                int radius = 30;
                
                // 持续时间：200 + 等级*20 (tick)
                int duration = 200 + level * 20;
                
                // 创建黑暗世界场域
                com.aldeto.mod.core.logic.DarkWorldSkillData.addField(
                    mob.asEntity().m_20148_(),
                    mob.asEntity().m_20185_(),
                    mob.asEntity().m_20186_(),
                    mob.asEntity().m_20189_(),
                    radius, duration, damage);
            }
        });

        // seismic_magic 地动魔法，6个攻击模式
        // 1断层 2地震 3岩崩 4石矮枪阵雨 5泥毒沼泽 6陨石
        register("seismic_magic", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                // Fault needs 5 to 20 blocks, earthquake and mud swamp up to 15, avalanche up to
                // 25, spear rain up to 30, and the meteorite 10 to 50. For fault, earthquake and
                // mud swamp the target only gates the cast, since those branches never receive it.
                return switch (mode) {
                    case 1 -> dist >= 5 && dist <= 20;    // 模式1：断层
                    case 2 -> dist >= 0 && dist <= 15;     // 模式2：地震
                    case 3 -> dist >= 0 && dist <= 25;     // 模式3：岩崩
                    case 4 -> dist >= 0 && dist <= 30;     // 模式4：石矮枪阵雨
                    case 5 -> dist >= 0 && dist <= 15;     // 模式5：泥毒沼泽
                    case 6 -> dist >= 10 && dist <= 50;    // 模式6：地动魔法（陨石）
                    default -> false;
                };
            }
            
            @Override
            public int getMaxMode() {
                return 6;
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("seismic_magic", mode);
                
                // The earthquake passes a per-tick base of 150 + 15 × level and an initial radius
                // of 8 to FaultLineHandler. Mode 6 only starts the meteorite here:
                // MeteoriteHandler tracks it through onHoldTick and crashes it in onHoldEnd, all
                // keyed to this entity.
                switch (mode) {
                    case 1 -> executeFaultLine(mob, level);      // 模式1：断层
                    case 2 -> executeEarthquake(mob, level);     // 模式2：地震
                    case 3 -> executeRockAvalanche(mob, target, level); // 模式3：岩崩
                    case 4 -> executeRainOfSpears(mob, target, level); // 模式4：石矮枪阵雨
                    case 5 -> executeMudSwamp(mob, level);     // 模式5：泥毒沼泽
                    case 6 -> MeteoriteHandler.startMeteorite(mob.asEntity()); // 模式6：地动魔法（陨石）
                }
            }
            
            // Called on every hold tick for this executor. The tracking and its timing belong to
            // MeteoriteHandler, which receives only the entity, not rawTicks.
            @Override
            public void onHoldTick(AldetoMob mob, int rawTicks) {
                // 陨石追踪逻辑
                MeteoriteHandler.tickMeteorite(mob.asEntity());
            }
            
            @Override
            public void onHoldEnd(AldetoMob mob) {
                MeteoriteHandler.crashMeteorite(mob.asEntity());
            }
            
            /**
             * 模式1: 断层 fault_line
             * 沿魔生物当前水平朝向形成一条龟裂
             * 伤害：1800+等级*120
             */
            private void executeFaultLine(AldetoMob mob, int level) {
                // 获取魔生物当前水平朝向
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                // The look vector's vertical part is zeroed and the rest renormalised, so the
                // crack runs flat along the facing even when the mob looks up or down. Damage 1800
                // + 120 × level and length 15 + level (2400 and 20 at level 5) are handed, with
                // the level, to FaultLineHandler to schedule.
                net.minecraft.world.phys.Vec3 horizontalDir = new net.minecraft.world.phys.Vec3(
                    lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
                
                // 计算伤害：1800+等级*120
                float damage = 1800 + level * 120;
                
                // 断层长度：15+等级
                int length = 15 + level;
                
                // 调度断层龟裂
                FaultLineHandler.scheduleFaultLine(mob.asEntity(), horizontalDir, damage, length, level);
                
                // 播放初始音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
            }
            
            /**
             * 模式2: 地震
             * 以自身为中心、半径8的地震范围
             */
            private void executeEarthquake(AldetoMob mob, int level) {
                // 计算伤害：150 + 等级*15
                float baseDamagePerTick = 150 + level * 15;
                
                // 地震范围为8
                double initialRadius = 8.0;
                
                // 调度地震效果
                FaultLineHandler.scheduleEarthquake(mob.asEntity(), baseDamagePerTick, initialRadius, level);
                
                // 播放初始音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.3F);
            }
            
            /**
             * 模式3: 岩崩
             * 在魔生物视线落点上空依次落下若干岩块
             * 伤害：300+等级*30
             */
            private void executeRockAvalanche(AldetoMob mob, LivingEntity target, int level) {
                // 计算视线方向
                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
                // Rocks fall where the mob looks, not on the target. A 20-block ray runs from
                // m_20299_(1.0F) along the look vector, checking OUTLINE shapes and ignoring
                // fluids.
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                
                // 计算落点位置（沿视线向前延伸，遇到方块则取命中点）
                double maxDistance = 20.0;
                net.minecraft.world.phys.Vec3 landingPos = eyePos.m_82549_(lookVec.m_82490_(maxDistance));
                net.minecraft.world.phys.BlockHitResult blockHit = mob.asEntity().m_9236_().m_45547_(
                    new net.minecraft.world.level.ClipContext(
                        eyePos, landingPos,
                        net.minecraft.world.level.ClipContext.Block.OUTLINE,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        mob.asEntity()));
                
                // The landing point moves to the first block hit; with no hit it stays at the
                // ray's far end, which can be in open air.
                if (blockHit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    landingPos = blockHit.m_82450_();
                }
                
                // 计算岩片数量：基础5 + 等级/2（上限10）
                int rockCount = Math.min(10, 5 + level / 2);
                
                // 伤害计算
                final float baseDamage = 300 + level * 30;
                // Rock count is min(10, 5 + level / 2) with integer division: level 3 gives 6, and
                // level 10 and above give 10. Each rock carries the full 300 + 30 × level damage
                // (420 at level 4); nothing divides it among the rocks.
                float damagePerRock = baseDamage;
                
                // 保存到final变量供lambda使用
                final net.minecraft.world.phys.Vec3 finalLandingPos = landingPos;
                final int finalRockCount = rockCount;
                final float finalDamagePerRock = damagePerRock;
                // The lambdas need effectively final copies of the landing point, count, damage
                // and level object, and they draw their random offsets from that level's f_46441_
                // when each task runs.
                final Level level2 = mob.asEntity().m_9236_();
                
                // 使用延迟任务生成岩片（避免在一tick内同时生成）
                for (int i = 0; i < finalRockCount; i++) {
                    final int index = i;
                    // Rock i is scheduled i × 6 ticks after the cast, so seven rocks are spread
                    // over 36 ticks. Each task first checks the caster with m_6084_ and quietly
                    // drops its rock when that fails; rocks already spawned are unaffected.
                    runAfterTicks(mob.asEntity().m_20194_(),
                        i * 6, // 每6tick生成一个
                        () -> {
                            if (!mob.asEntity().m_6084_()) return;
                            
                            // 在落点周围随机位置
                            double offsetX = (level2.f_46441_.m_188500_() - 0.5) * 4.0;
                            double offsetZ = (level2.f_46441_.m_188500_() - 0.5) * 4.0;
                            // Each rock spawns 20 blocks above the landing point, at a random X/Z
                            // offset of up to ±2 blocks.
                            double spawnX = finalLandingPos.f_82479_ + offsetX;
                            double spawnY = finalLandingPos.f_82480_ + 20.0; // 从高空下落
                            double spawnZ = finalLandingPos.f_82481_ + offsetZ;
                            
                            // FallingBlockEntity's constructor taking a level, three coordinates
                            // and a block state is looked up and opened with setAccessible. Any
                            // exception in lookup, access or construction is caught per rock.
                            try {
                                // 创建下落方块实体 - 使用反射绕过私有构造器
                                java.lang.reflect.Constructor<net.minecraft.world.entity.item.FallingBlockEntity> ctor =
                                    net.minecraft.world.entity.item.FallingBlockEntity.class.getDeclaredConstructor(
                                        Level.class, double.class, double.class, double.class, 
                                        net.minecraft.world.level.block.state.BlockState.class);
                                ctor.setAccessible(true);
                                net.minecraft.world.entity.item.FallingBlockEntity falling = 
                                    ctor.newInstance(
                                        level2, spawnX, spawnY, spawnZ,
                                        net.minecraft.world.level.block.Blocks.f_152550_.m_49966_());
                                
                                // 设置下落属性
                                falling.f_31943_ = false;
                                // The entity has f_31943_ cleared, f_31942_ set to 1 and its
                                // motion zeroed before it is added to the level.
                                falling.f_31942_ = 1;
                                falling.m_20334_(0, 0, 0);
                                
                                // The boulder is added to the world before trackBoulder registers
                                // its damage and the caster's m_20148_ with MeteoriteHandler.
                                level2.m_7967_(falling);
                                
                                // 记录追踪信息
                                MeteoriteHandler.trackBoulder(falling, finalDamagePerRock, mob.asEntity().m_20148_());
                            } catch (Exception e) {
                                // A failure is logged as a warning and costs only that one rock;
                                // the rocks scheduled after it still try.
                                AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
                            }
                        }
                    );
                }
                
                // 播放岩崩声音
                level2.m_6263_(null, finalLandingPos.f_82479_, finalLandingPos.f_82480_, finalLandingPos.f_82481_,
                    net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.5F);
            }
            
            /**
             * 模式4: 石矮枪阵雨
             * 在魔生物身后随机生成若干枪矛起点，依次朝目标发射
             * 伤害：250+等级*25
             */
            private void executeRainOfSpears(AldetoMob mob, LivingEntity target, int level) {
                // Spears need a ServerLevel for SeismicSpearHandler; on any other level the method
                // returns before anything is scheduled or any sound plays.
                if (!(mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
                
                // 计算朝向目标的水平方向
                net.minecraft.world.phys.Vec3 mobEye = mob.asEntity().m_146892_();
                net.minecraft.world.phys.Vec3 toTarget = target.m_146892_().m_82546_(mobEye).m_82541_();
                net.minecraft.world.phys.Vec3 horizontalLook = new net.minecraft.world.phys.Vec3(
                    toTarget.f_82479_, 0, toTarget.f_82481_).m_82541_();
                // If the target is almost straight above or below, the flattened vector has next
                // to no length and its m_82556_ falls under 0.001. The layout then faces +X, so
                // the back and right vectors stay usable.
                if (horizontalLook.m_82556_() < 0.001) {
                    horizontalLook = new net.minecraft.world.phys.Vec3(1, 0, 0);
                }
                
                // 计算魔生物后方方向（背向目标）
                net.minecraft.world.phys.Vec3 backDirection = new net.minecraft.world.phys.Vec3(
                    -horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
                
                // 计算右侧方向
                net.minecraft.world.phys.Vec3 rightDirection = horizontalLook.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
                
                // 枪矛数量：3 + 等级/2（上限8）
                int spearCount = Math.min(8, 3 + level / 2);
                
                // 伤害：250+等级*25
                float damagePerSpear = 250 + level * 25;
                
                // 以UUID为种子的随机数，保证同一魔生物的阵型一致
                java.util.Random rng = new java.util.Random(mob.asEntity().m_20148_().getLeastSignificantBits());
                
                // 获取魔生物碰撞箱尺寸用于调整随机性
                net.minecraft.world.entity.EntityDimensions dimensions = mob.asEntity().m_6972_(net.minecraft.world.entity.Pose.STANDING);
                // The spread scales with the mob's standing dimensions relative to a 0.6 by 1.8
                // base: a 1.2-wide, 3.6-tall mob doubles both scales, pushing the spears farther
                // back, farther out and higher.
                float entityWidth = dimensions.f_20377_;
                float entityHeight = dimensions.f_20378_;
                // 基准碰撞箱尺寸（小魔物约0.6宽，1.8高）
                final float BASE_WIDTH = 0.6f;
                final float BASE_HEIGHT = 1.8f;
                float widthScale = entityWidth / BASE_WIDTH;
                float heightScale = entityHeight / BASE_HEIGHT;
                
                // 创建起始位置列表
                java.util.List<net.minecraft.world.phys.Vec3> spearOrigins = new java.util.ArrayList<>();
                // Spear count is min(8, 3 + level / 2), so 6 at level 6. Each spear sits 1.5 to 3
                // blocks times widthScale behind the mob and up to about ±1.43 times widthScale to
                // the side (the sine of an angle within ±0.4π, times 1.5). It is placed 1 to 3
                // blocks times heightScale above the mob. Because rng is seeded from the UUID's
                // low 64 bits, a given mob gets the same layout on every cast.
                for (int i = 0; i < spearCount; i++) {
                    // 根据碰撞箱尺寸调整随机范围
                    double offsetLeftRight = (rng.nextDouble() - 0.5) * Math.PI * 0.8; // 左右偏移角度
                    double offsetForward = (1.5 + rng.nextDouble() * 1.5) * widthScale; // 后方距离，根据宽度调整
                    double offsetUp = (1.0 + rng.nextDouble() * 2.0) * heightScale; // 上方高度，根据高度调整
                    
                    // 计算具体位置
                    net.minecraft.world.phys.Vec3 spearPos = mob.asEntity().m_20182_()
                        .m_82549_(backDirection.m_82490_(offsetForward))
                        .m_82549_(rightDirection.m_82490_(Math.sin(offsetLeftRight) * 1.5 * widthScale)) // 横向偏移也根据宽度调整
                        .m_82520_(0, offsetUp, 0);
                    
                    // Origins are fixed in this list before any spear fires, so the mob moving
                    // during the volley does not shift where the later spears start.
                    spearOrigins.add(spearPos);
                }
                
                // 调度矮枪发射，每3tick发射一枚
                for (int i = 0; i < spearOrigins.size(); i++) {
                    final net.minecraft.world.phys.Vec3 origin = spearOrigins.get(i);
                    
                    // Spear i fires i × 3 ticks after the cast, and is skipped if the caster fails
                    // m_6084_. Its aim is recomputed at that moment from its fixed origin to the
                    // target's current m_146892_, so later spears follow a moving target. Each
                    // carries 250 + 25 × level damage and the value 3.0.
                    runAfterTicks(mob.asEntity().m_20194_(),
                        i * 3,
                        () -> {
                            if (!mob.asEntity().m_6084_()) return;
                            // 计算朝向目标眼睛位置的方向
                            net.minecraft.world.phys.Vec3 targetDir = target.m_146892_()
                                .m_82546_(origin).m_82541_();
                            
                            // 生成矮枪
                            SeismicSpearHandler.spawnSpear(serverLevel, origin, targetDir, 
                                damagePerSpear, mob.asEntity(), 3.0f);
                        }
                    );
                }
                
                // 播放阵雨音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.8F);
            }
            
            /**
             * 模式5: 泥毒沼泽
             * 在魔生物位置形成半径12的泥沼，并对范围内生物施加减速
             */
            private void executeMudSwamp(AldetoMob mob, int level) {
                // 在魔生物位置生成泥沼
                net.minecraft.core.BlockPos centerPos = mob.asEntity().m_20183_();
                
                // 泥沼范围：半径12格，持续时间默认4秒（80tick）+ 等级*8tick
                int radius = 12;
                // The swamp lasts 80 + 8 × level ticks (120 at level 5). MudSwampHandler creates
                // the swamp before the effect loop runs, and both use this same duration.
                int duration = 80 + level * 8;
                
                // 创建泥沼
                com.aldeto.mod.core.logic.MudSwampHandler.createSwamp(
                    mob.asEntity().m_9236_(), centerPos, radius, duration, mob.asEntity());
                
                // 给范围内的生物添加减速效果
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel) {
                    // The box extends 12 blocks horizontally but only 2 up and 2 down from the
                    // centre block, so entities well above or below the mob are not caught even
                    // inside the swamp radius.
                    net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(centerPos).m_82377_(radius, 2, radius);
                    for (net.minecraft.world.entity.LivingEntity e : mob.asEntity().m_9236_().m_6443_(
                            net.minecraft.world.entity.LivingEntity.class, box,
                            ent -> ent.m_6084_() && ent != mob.asEntity())) {
                        // Each entity in the box that passes m_6084_, except the caster, receives
                        // f_19597_ at amplifier 2 once, at creation. Entities that walk in later
                        // get nothing from this loop.
                        e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19597_,
                            duration, 2, false, false));
                    }
                }
                
                // 播放泥沼形成音效
                mob.asEntity().m_9236_().m_6263_(null, centerPos.m_123341_(), centerPos.m_123342_(), centerPos.m_123343_(),
                    net.minecraft.sounds.SoundEvents.f_12390_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
            }
        });

        // ==================== 地形魔法 ====================
        register("terrain_magic", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                
                double dist = mob.asEntity().m_20270_(target);
                // Only modes 2, 3 and 4 pass, with reaches of 20, 10 and 15 blocks; mode 1 and
                // everything else are refused. The shell and tremor modes never use the target, so
                // for them it only gates the cast.
                return switch (mode) {
                    case 2 -> dist >= 0 && dist <= 20;
                    case 3 -> dist >= 0 && dist <= 10;
                    case 4 -> dist >= 0 && dist <= 15;
                    default -> false;
                };
            }
            
            @Override
            public int getMaxMode() {
                // Reports 4, even though mode 1 is always refused by canUse and has no branch in
                // execute, so the usable modes here are 2 to 4.
                return 4;
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("terrain_magic", mode);
                
                switch (mode) {
                    case 2 -> executeTerrainSpear(mob, target, level);
                    case 3 -> executeFortressShell(mob, level);
                    case 4 -> executeTremorStep(mob, level);
                }
            }
            
            /**
             * 模式2: 地刺
             * 在目标位置召唤一根地刺，根据目标相对视线的左右位置决定地刺弯曲方向
             * 伤害：700 + 等级*30
             */
            private void executeTerrainSpear(AldetoMob mob, LivingEntity target, int level) {
                // 基础伤害：700 + 等级*30
                float baseDamage = 700 + level * 30;
                
                // 目标位置
                net.minecraft.world.phys.Vec3 targetPos = target.m_20318_(1.0F);
                
                // 计算侧向效果
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                net.minecraft.world.phys.Vec3 dirToTarget = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
                // 计算横向偏移
                net.minecraft.world.phys.Vec3 rightVec = lookVec.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
                // The spike bends according to the side of the look direction the target is on:
                // the dot product of the unit direction to the target with the mob's right vector.
                // A target about 30° off to one side gives roughly ±0.5. Because that direction
                // includes height, a target far above or below gives a smaller side value and is
                // more likely to get a straight spike.
                double sideOffset = dirToTarget.m_82526_(rightVec);
                
                // 根据侧向角度决定地刺弯曲方向
                int curveDirection = 0; // 0=直、-1=左弯、1=右弯
                // Values from -0.2 to 0.2 keep the spike straight; below -0.2 it bends left (-1),
                // above 0.2 right (1).
                if (sideOffset < -0.2) {
                    curveDirection = -1; // 左侧，左弯
                } else if (sideOffset > 0.2) {
                    curveDirection = 1; // 右侧，右弯
                }
                
                // 生成地刺
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    // The spike is placed at the target's m_20318_(1.0F) position with 700 + 30 ×
                    // level damage (850 at level 5) and the value 2.0. On a non-server level
                    // nothing spawns, but the sound below still plays.
                    com.aldeto.mod.core.logic.EarthSpikeHandler.spawnSpike(
                        serverLevel,
                        targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                        baseDamage, curveDirection, mob.asEntity(), 2.0f
                    );
                }
                
                // 播放音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
            }
            
            /**
             * 模式3: 要塞硬壳
             * 生成带血量的硬壳实体包裹自身，并在持续期间获得抗性效果
             */
            private void executeFortressShell(AldetoMob mob, int level) {
                // 基础血量：200 + 等级*50
                float baseHealth = 200 + level * 50;
                
                // 护盾持续时间：6秒 + 等级*1秒（120 + 等级*20 tick）
                int duration = 120 + level * 20;
                
                // 创建要塞硬壳实体
                com.aldeto.mod.core.entity.others.FortressShellEntity shell =
                    new com.aldeto.mod.core.entity.others.FortressShellEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), baseHealth);
                
                // Shell health is 200 + 50 × level and its duration 120 + 20 × level ticks (350
                // health for 180 ticks, or 9 s, at level 3). The shell is added to the world
                // before FortressShellHandler registers it under the mob's m_20148_. The caster
                // then gets f_19606_ at amplifier 2 for the same duration.
                mob.asEntity().m_9236_().m_7967_(shell);
                
                // 注册到护盾管理器
                FortressShellHandler.addShell(mob.asEntity().m_20148_(), shell, duration);
                
                // 给魔生物添加抗性效果（等级2）
                mob.asEntity().m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19606_,
                    duration, 2, false, false, false));
                
                // 播放音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.5F);
            }
            
            /**
             * 模式4: 重力步伐
             * 沿魔生物水平朝向调度震脚效果
             */
            private void executeTremorStep(AldetoMob mob, int level) {
                // 获取移动方向
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                // Flattens the look vector as the fault line does and hands it, with the level, to
                // FaultLineHandler. The strength and reach of the steps are decided there; only
                // the direction and the sound come from here.
                net.minecraft.world.phys.Vec3 moveDir = new net.minecraft.world.phys.Vec3(
                    lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
                
                // 创建震脚效果
                FaultLineHandler.scheduleTremorStep(mob.asEntity(), moveDir, level);
                
                // 播放音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11924_, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.3F);
            }
        });

        // ==================== 暗影魔法 ====================
        // 模式5：暗影操纵，推开或拉近目标；模式6：暗影沉没，使目标下沉并持续受到伤害
        register("shadow_magic", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                
                double dist = mob.asEntity().m_20270_(target);
                // Only modes 5 and 6 are accepted: manipulation needs 10 to 25 blocks, sinking 5
                // to 20. getMaxMode reports 6, so modes 1 to 4 are counted but always refused.
                return switch (mode) {
                    case 5 -> dist >= 10 && dist <= 25;  // 暗影操纵
                    case 6 -> dist >= 5 && dist <= 20;    // 暗影沉没
                    default -> false;
                };
            }
            
            @Override
            public int getMaxMode() {
                return 6;
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("shadow_magic", mode);
                
                if (mode == 5) {
                    executeShadowManipulation(mob, target, level);
                } else if (mode == 6) {
                    executeShadowSink(mob, target, level);
                }
            }
            
            /**
             * 模式5：暗影操纵
             * 对目标造成暗属性伤害，并随机将其推开或拉近
             * 伤害：10+等级*2，力度：0.5+等级*0.1
             */
            private void executeShadowManipulation(AldetoMob mob, LivingEntity target, int level) {
                // 伤害：10+level*2
                float damage = 10 + level * 2;
                
                // 50%概率推开或拉向目标
                boolean push = mob.asEntity().m_217043_().m_188499_();
                // Damage is 10 + 2 × level (18 at level 4), dealt through StatManagerBypass with a
                // dark source whose second entity is null. A coin flip from the mob's m_217043_
                // chooses push or pull, and the strength is 0.5 + 0.1 × level (0.9 at level 4).
                double strength = 0.5 + level * 0.1;
                
                // 对目标造成伤害
                com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                    target, mob.asEntity(), damage, 
                    com.aldeto.mod.data.DamageTypeRegistry.dark(mob.asEntity(), null),
                    com.aldeto.mod.core.logic.DamageElement.DARK);
                
                // 施加力
                net.minecraft.world.phys.Vec3 dir;
                // A push points from the mob to the target and a pull the reverse; both are unit
                // vectors taken from the two m_20182_ positions at this moment.
                if (push) {
                    // 推开：从魔生物指向目标
                    dir = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
                } else {
                    // 拉向：从目标指向魔生物
                    dir = mob.asEntity().m_20182_().m_82546_(target.m_20182_()).m_82541_();
                }
                // The impulse is added to the target's current m_20184_ rather than replacing it,
                // so a target already moving keeps part of its own motion. f_19864_ is set right
                // after.
                target.m_20256_(target.m_20184_().m_82549_(dir.m_82490_(strength)));
                target.f_19864_ = true;
                
                // 生成特效
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    net.minecraft.world.phys.Vec3 effectPos = target.m_20182_().m_82520_(0, 1, 0);
                    // Twenty particles with a 0.5 spread appear one block above the target's
                    // position, only on a ServerLevel.
                    serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123785_,
                        effectPos.f_82479_, effectPos.f_82480_, effectPos.f_82481_, 20, 0.5, 0.5, 0.5, 0.05);
                }
                
                // 音效
                mob.asEntity().m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.HOSTILE, 0.5F, 1.0F);
            }
            
            /**
             * 模式6：暗影沉没
             * 先对目标施加极端缓速，0.5秒后使其下沉2格并致盲，之后每秒造成暗属性伤害
             */
            private void executeShadowSink(AldetoMob mob, LivingEntity target, int level) {
                // 持续时间：5秒 + level*0.5秒
                int duration = 100 + level * 10; // tick
                // 每秒伤害
                float damagePerTick = 2.0f + level * 0.5f;
                
                // 第一阶段：缓速（目标施加极端缓速）
                target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_,
                    30, 255, false, false)); // 1.5秒极端缓速
                
                // 暂时取消目标重力
                target.m_20242_(true);
                
                // 0.5秒后开始沉没
                runAfterTicks(target.m_20194_(),
                    10, // 0.5秒
                    () -> {
                        // Duration is 100 + 10 × level ticks. The per-hit damage is 2 + 0.5 ×
                        // level which, despite the name damagePerTick, is applied once every 20
                        // ticks. Before this task, the target received f_19597_ at amplifier 255
                        // for 30 ticks and m_20242_(true). Ten ticks later, if it still passes
                        // m_6084_, it is moved 2 blocks straight down, and the steps below run.
                        if (target.m_6084_()) {
                            // 开始下沉
                            net.minecraft.world.phys.Vec3 sinkPos = target.m_20182_().m_82492_(0, 2, 0);
                            target.m_6021_(sinkPos.f_82479_, sinkPos.f_82480_, sinkPos.f_82481_);
                            
                            target.m_20242_(false);
                            // m_20242_ is reset to false just before this, and f_19610_ then runs
                            // for the full duration. The damage chain starts with duration minus
                            // 10 remaining, allowing for the 10 ticks already spent waiting.
                            target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_19610_,
                                duration, 0, false, false));
                            
                            // 开始伤害tick
                            scheduleShadowSinkTick(target, mob.asEntity(), damagePerTick, duration - 10);
                        }
                    }
                );
                
                // 音效
                mob.asEntity().m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_215762_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.3F);
            }
            
            // Each call queues one hit 20 ticks ahead, and the hit requeues with remainingTicks
            // minus 20. Level 1 starts at 100 and hits at 100, 80, 60, 40 and 20 remaining, five
            // hits; level 2 starts at 110 and gives six. The attacker is checked with m_6084_ only
            // when a hit is queued, the target both then and when it lands, and a remainder of
            // zero or less ends the chain.
            private void scheduleShadowSinkTick(LivingEntity target, LivingEntity attacker, float damage, int remainingTicks) {
                if (remainingTicks <= 0 || !target.m_6084_() || !attacker.m_6084_()) return;
                
                // The server is taken from the target rather than the attacker; runAfterTicks
                // passes it straight on to ShockwaveScheduler.
                runAfterTicks(target.m_20194_(),
                    20, // 1秒伤害一次
                    () -> {
                        if (target.m_6084_()) {
                            com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                                target, attacker, damage,
                                com.aldeto.mod.data.DamageTypeRegistry.dark(attacker, null),
                                com.aldeto.mod.core.logic.DamageElement.DARK);
                            scheduleShadowSinkTick(target, attacker, damage, remainingTicks - 20);
                        }
                    }
                );
            }
        });

        register("terrain_attack", new SkillExecutor() {
            @Override public boolean canUse(AldetoMob mob, LivingEntity t, int level, int mode) {
                if (t == null || !t.m_6084_()) return false;
                // Reachable up to 25 blocks (squared 625), with no minimum distance.
                return mob.asEntity().m_20280_(t) <= 625.0D;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("terrain_attack", mode);
                // AOE伤害：基础伤害800+等级*80，范围8格
                float baseDamage = 800 + level * 80;
                // 最大命中目标数：3+等级/3
                int maxTargets = 3 + level / 3;
                
                // The area is centred on the target's m_20318_(1.0F) position, not on the mob, and
                // is a cube inflated 8 blocks each way. Its corners therefore reach about 13.9
                // blocks from the centre.
                net.minecraft.world.phys.Vec3 center = target.m_20318_(1.0F);
                double radius = 8.0;
                net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(center, center).m_82400_(radius);
                
                // At most 3 + level / 3 entities take damage (5 at level 6). Each takes 800 + 80 ×
                // level EARTH damage (1280 at level 6) through an earth source with a null second
                // entity.
                int hitCount = 0;
                for (LivingEntity e : mob.asEntity().m_9236_().m_6443_(
                        LivingEntity.class, area, ent -> ent.m_6084_() && ent != mob.asEntity())) {
                    // Which entities count toward the cap follows the order in which the level
                    // returns them, not distance. The caster is excluded but the target is not, so
                    // the target normally uses up one of the slots.
                    if (hitCount >= maxTargets) break;
                    
                    // 造成伤害
                    com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                        e, mob.asEntity(), baseDamage,
                        com.aldeto.mod.data.DamageTypeRegistry.earth(mob.asEntity(), null),
                        com.aldeto.mod.core.logic.DamageElement.EARTH);
                    
                    hitCount++;
                }
                
                // 生成地刺/碎石效果
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    // 在目标位置生成地形破坏效果
                    for (int i = 0; i < 40; i++) {
                        // Forty particles are scattered ±5 blocks horizontally (8 × 1.25 / 2) and
                        // 0 to 3 blocks up around the centre, each with a spread of 0.3.
                        double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 1.25;
                        double oy = serverLevel.f_46441_.m_188500_() * 3.0;
                        double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 1.25;
                        serverLevel.m_8767_(
                            net.minecraft.core.particles.ParticleTypes.f_123762_,
                            center.f_82479_ + ox, center.f_82480_ + oy, center.f_82481_ + oz,
                            1, 0.3, 0.3, 0.3, 0.02);
                    }
                }
                
                mob.asEntity().m_9236_().m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.2F, 0.8F);
            }
        });

        register("energy_super_attack", new SkillExecutor() {
            @Override public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                
                // 检查距离：需要距离10~30格之间
                double distance = mob.asEntity().m_20270_(target);
                // Uses the plain distance, inclusive at both 10 and 30 blocks.
                return distance >= 10.0 && distance <= 30.0;
            }
            @Override public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("energy_super_attack", mode);
                // 获取魔力
                float mag = mob.getStatMagic();
                // 基础伤害：42.5 * (1 + 魔力/80)
                float baseDamage = 42.5f * (1.0f + mag / 80.0f);
                // 飞行时间：200ticks
                int lifetime = 200;
                // 速度：0.5格/tick + (等级-1) * (0.5格/tick)/9
                double speed = 0.5 + (level - 1) * (0.5 / 9.0);
                
                // 计算发射方向
                net.minecraft.world.phys.Vec3 start = mob.asEntity().m_20299_(1.0F);
                // Damage scales with magic, not level: 42.5 × (1 + magic / 80), so magic 160 gives
                // 127.5. The level only sets the speed, from 0.5 at level 1 up by 0.5 / 9 per
                // level to 1.0 at level 10. The ball starts at m_20299_(1.0F) and is aimed at the
                // target's m_146892_.
                net.minecraft.world.phys.Vec3 target_pos = target.m_146892_();
                net.minecraft.world.phys.Vec3 direction = target_pos.m_82546_(start).m_82541_();
                
                // 创建能量球实体
                com.aldeto.mod.core.entity.others.EnergyBallEntity ball = 
                    new com.aldeto.mod.core.entity.others.EnergyBallEntity(
                        mob.asEntity().m_9236_(), 
                        mob.asEntity(), 
                        baseDamage,
                        lifetime,
                        true);
                ball.m_146884_(start);
                // Given zero inaccuracy, a lifetime of 200 ticks, and explosion values 3.0 and 0.5
                // before it is added to the level.
                ball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, (float) speed, 0.0f);
                
                // 设置爆炸参数
                ball.setExplosion(3.0f, 0.5f);
                
                mob.asEntity().m_9236_().m_7967_(ball);
                
                // 播放发射特效
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_,
                        start.f_82479_, start.f_82480_, start.f_82481_, 30, 0.5, 0.5, 0.5, 0.1);
                }
                
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.5F);
            }
        });

        register("magic_power_super_attack", new SkillExecutor() {
            @Override 
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // Castable out to 15 blocks (squared 225), but the damage below only reaches
                // entities within 2.5 blocks of the mob's own box, so a distant target is not hit.
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 225.0; // 15格范围内
            }
            
            @Override 
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("magic_power_super_attack", mode);
                // 计算伤害：攻击力 * 0.15 * 10
                final float atk = mob.getStatAttack();
                // The damage equals 1.5 times getStatAttack, so a stat of 200 gives 300. Every
                // entity in the inflated box that passes m_6084_, except the caster, takes it as
                // EARTH damage, with no target cap, unlike terrain_attack.
                float damage = atk * 0.15f * 10.0f;
                // 范围：2.5格
                float aoeRange = 2.5f;
                // 对范围内所有生物造成伤害
                net.minecraft.world.phys.AABB aoeBox = mob.asEntity().m_20191_().m_82400_(aoeRange);
                for (LivingEntity e : mob.asEntity().m_9236_().m_6443_(
                        LivingEntity.class, aoeBox, ent -> ent.m_6084_() && ent != mob.asEntity())) {
                    com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                        e, mob.asEntity(), damage,
                        com.aldeto.mod.data.DamageTypeRegistry.earth(mob.asEntity(), null),
                        com.aldeto.mod.core.logic.DamageElement.EARTH);
                }
                // 生成地面特效
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    // Ten particles one block above the mob's feet, only on a ServerLevel; the
                    // sound below plays on any level.
                    serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1, mob.asEntity().m_20189_(), 
                        10, 1.0, 1.0, 1.0, 0.1);
                }
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.3F);
            }
        });

        // dimensional_maneuvering 维度机动 - 朝目标方向瞬移
        register("dimensional_maneuvering", (AldetoMob mob, LivingEntity target, int level, int mode) -> {
            // Written as a lambda, so there is no canUse of its own and the target check happens
            // inside execute, after the f_46443_ test and the animation. With no usable target the
            // animation still plays but the mob does not move.
            if (mob.asEntity().m_9236_().f_46443_) return;
            // 触发攻击动画，传入模式编号
            mob.triggerAttackAnimation("dimensional_maneuvering", mode);
            if (target == null || !target.m_6084_()) return;
            
            // 朝目标方向瞬移一半距离，最多15格
            net.minecraft.world.phys.Vec3 targetPos = target.m_20182_();
            net.minecraft.world.phys.Vec3 mobPos = mob.asEntity().m_20182_();
            net.minecraft.world.phys.Vec3 direction = targetPos.m_82546_(mobPos).m_82541_();
            double distance = mobPos.m_82554_(targetPos);
            // Moves half the straight-line distance toward the target, capped at 15 blocks: 40
            // blocks away moves 15, 10 away moves 5. The mob never lands on the target's position.
            double teleportDist = Math.min(distance * 0.5, 15.0);
            net.minecraft.world.phys.Vec3 newPos = mobPos.m_82549_(direction.m_82490_(teleportDist));
            
            // The particles and the sound read the mob's coordinates after this m_6021_ call, so
            // both appear at the arrival point rather than at the departure point.
            mob.asEntity().m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            
            // 播放传送特效和音效
            net.minecraft.world.level.Level level2 = mob.asEntity().m_9236_();
            if (level2 instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_,
                    mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1, mob.asEntity().m_20189_(),
                    20, 0.5, 0.5, 0.5, 0.1);
            }
            mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11757_, net.minecraft.sounds.SoundSource.HOSTILE, 0.3F, 1.2F);
        });

        // magic_warfare 魔战 - 开启后进入魔战状态（自锁，已激活时不可再次使用）
        register("magic_warfare", new SkillExecutor() {
            // The self-lock: canUse ignores target, level and mode and is true only while
            // isMagicWarfareActive is false. Nothing in this table clears the flag.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                // 检查是否已经激活
                return !mob.isMagicWarfareActive();
            }
            
            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                // On the f_46443_ side nothing is set, so the flag changes only where this guard
                // passes; the sound and particles follow the flag change.
                if (mob.asEntity().m_9236_().f_46443_) return;
                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("magic_warfare", mode);
                
                // 标记为激活状态（自锁）
                mob.setMagicWarfareActive(true);
                
                // 播放激活音效
                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11887_, net.minecraft.sounds.SoundSource.HOSTILE, 0.5F, 1.5F);
                
                // 生成激活特效
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1, mob.asEntity().m_20189_(),
                        30, 0.5, 0.5, 0.5, 0.05);
                }
            }
        });

        // ==================== 火龙技能 ====================
        // fire_wyrm 火龙 - 远程火球、自愈、火焰吐息、火焰缠绕、烈焰吐息
        register("fire_wyrm", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                // Mode 2 ignores distance and needs health below half of m_21233_ plus at least
                // one point of yellow SP; mode 4 is always usable once the target passes the
                // m_6084_ check. Modes 1, 3 and 5 use windows of 5 to 25, 0 to 12 and 0 to 20
                // blocks.
                return switch (mode) {
                    case 1 -> dist >= 5 && dist <= 25;   // 火球
                    case 2 -> mob.asEntity().m_21223_() < mob.asEntity().m_21233_() * 0.5f && mob.getCurrentSPYellow() > 0; // 强化自愈：HP<50% 且有SP才可使用
                    case 3 -> dist >= 0 && dist <= 12;    // 火焰吐息
                    case 4 -> true;                        // 火焰缠绕（无距离限制，可随时使用）
                    case 5 -> dist >= 0 && dist <= 20;   // 烈焰吐息
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int level, int mode) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                // 火龙始终面向目标
                if (mob.asEntity() instanceof net.minecraft.world.entity.Mob mobEntity) {
                    // The look call comes before the switch for every mode, so the flame-wrap
                    // toggle and the healing mode also turn the wyrm toward the target. Mode 2 has
                    // no branch here; its healing comes only from onHoldTick.
                    mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                }

                // 触发攻击动画，传入模式编号
                mob.triggerAttackAnimation("fire_wyrm", mode);

                switch (mode) {
                    case 1 -> executeFireball(mob, target, level);
                    case 3 -> executeFlameBreath(mob, level);
                    // Mode 4 flips the flame-wrap flag on each cast, so a second cast turns the
                    // wrap back off.
                    case 4 -> {
                        // 切换火焰缠绕状态
                        mob.setFlameWrapActive(!mob.isFlameWrapActive());
                    }
                    case 5 -> executeInfernoBreath(mob, level);
                }
            }

            /**
             * 模式2: 持续回复生命（每秒转化 SP黄条 为 HP）
             */
            @Override
            public void onHoldTick(AldetoMob mob, int rawTicks) {
                // 每20 tick（1秒）回复一次：消耗 SP 黄条，转化为 HP
                if (rawTicks % 20 != 0) return;
                
                // Heals only when rawTicks is a multiple of 20. The SP spent is one fiftieth of
                // the yellow SP maximum, at least 1 and no more than the current amount: with a
                // maximum of 500 and 30 current it spends 10 and heals 6, with 4 current it spends
                // 4 and heals 2.4.
                int currentSPYellow = mob.getCurrentSPYellow();
                if (currentSPYellow <= 0) return;
                
                // 每秒消耗 SP：SP黄条上限/50，至少1，不超过当前值
                int spToConsume = Math.max(1, mob.getStatSPYellow() / 50);
                spToConsume = Math.min(spToConsume, currentSPYellow);
                
                // If consumeMobSP refuses the amount, no health is restored on that tick; the next
                // attempt comes 20 raw ticks later.
                if (!mob.consumeMobSP(spToConsume)) return;
                
                // 转化效率：1 SP = 0.6 HP
                float hpToHeal = spToConsume * 0.6f;
                mob.asEntity().m_5634_(hpToHeal);
            }

            /**
             * 模式1: 火球
             * 向目标发射远程火球
             * 伤害：(50 + 等级 * 8) * (1 + 魔力/1800)
             */
            private void executeFireball(AldetoMob mob, LivingEntity target, int level) {
                float ether = mob.getStatMagic();
                // 伤害根据魔力倍乘
                float baseDamage = 50 + level * 8;
                // Damage is (50 + 8 × level) × (1 + magic / 1800): level 5 with magic 900 gives 90
                // × 1.5 = 135. Speed is 1.0 + 0.05 × level, so 1.25 at level 5.
                float damage = baseDamage * (1.0f + ether / 1800.0f);
                double speed = 1.0 + level * 0.05;

                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_146892_();

                // 计算目标位置（使用目标的碰撞箱中心高度）
                net.minecraft.world.phys.Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                net.minecraft.world.phys.Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();

                com.aldeto.mod.core.entity.others.FireballProjectileEntity fireball =
                    new com.aldeto.mod.core.entity.others.FireballProjectileEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 0.4f);
                
                // 设置火球高度为生物眼睛高度
                fireball.m_6034_(eyePos.f_82479_, eyePos.f_82480_ - 0.1, eyePos.f_82481_);
                // The aim runs from the mob's eye to the target's mid-body (its position plus half
                // of m_20206_), and the fireball is placed 0.1 below the eye. Its motion is set
                // directly to the unit direction times speed through m_20334_, with no inaccuracy.
                fireball.m_20334_(direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed);

                mob.asEntity().m_9236_().m_7967_(fireball);
                mob.asEntity().m_5496_(SoundEvents.f_11932_, 0.8F, 0.7F);
            }

            /**
             * 模式3: 火焰吐息（锥形范围）
             * 射程10、锥角70度，范围内的目标受到伤害并被点燃
             * 伤害：(8 + level * 1.5) * (1 + 魔力/2000)
             */
            private void executeFlameBreath(AldetoMob mob, int level) {
                float ether = mob.getStatMagic();
                // Breath damage is (8 + 1.5 × level) × (1 + magic / 2000): level 4 with magic 1000
                // gives 14 × 1.5 = 21. Candidates come from a cube reaching 10 blocks each way
                // from the eye, which the loop then trims to a sphere and a cone.
                float damage = (8 + level * 1.5f) * (1.0f + ether / 2000.0f);
                float coneRange = 10.0f;  // 10格射程
                float coneAngleDegrees = 70.0f;  // 70度锥角

                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_146892_();
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                // 检测锥形范围内的所有实体
                java.util.List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(
                    LivingEntity.class,
                    new net.minecraft.world.phys.AABB(
                        eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                        eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
                    ),
                    e -> e != mob.asEntity() && e.m_6084_()
                );

                for (LivingEntity t : entities) {
                    // Direction and distance are measured from the eye to each entity's m_20182_
                    // point, not to its centre, so a tall target's feet decide whether it is
                    // inside the cone.
                    net.minecraft.world.phys.Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());

                    // 检查是否在距离范围内
                    if (dist > coneRange) continue;

                    // 检查是否在锥角范围内，限制点积范围防止精度异常
                    double dotProduct = lookVec.m_82526_(toTarget);
                    // Clamping keeps acos defined when rounding pushes the dot product of two unit
                    // vectors slightly past ±1. An entity passes when its angle from the look
                    // direction is at most half the cone, 35°, which is a dot product of about
                    // 0.819 or more.
                    double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                    if (angleDegrees > coneAngleDegrees / 2.0f) continue;

                    t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                    // Each entity that passes takes damage from the default m_269333_ source and
                    // is set alight with the value 3. No line-of-sight test is made, so an entity
                    // behind a block inside the cone is still hit.
                    t.m_20254_(3); // 点燃3秒
                }

                // 生成锥形粒子效果
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                    // 20 + 4 × level particles are placed at random distances from 1 to 10 along
                    // the look direction. Each sits on a ring of half the cone's radius at that
                    // distance (distance × tan 35° × 0.5), 0.2 below the axis, sent with count 0
                    // and speed 0.01.
                    for (int i = 0; i < 20 + level * 4; i++) {
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2 * Math.PI;

                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;

                        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                            px, py, pz, 0, 0, 0, 0, 0.01);
                    }
                }

                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 0.6F);
            }

            /**
             * 模式5: 烈焰吐息
             * 射程16、锥角100度的更大范围锥形吐息
             * 伤害：(15 + level * 3) * (1 + 魔力/1500)
             */
            private void executeInfernoBreath(AldetoMob mob, int level) {
                float ether = mob.getStatMagic();
                // The inferno is the wider variant: (15 + 3 × level) × (1 + magic / 1500) over a
                // 16-block reach and a 100° cone, so the half-angle test is 50°, a dot product of
                // about 0.643. Level 5 with magic 1500 gives 30 × 2 = 60.
                float damage = (15 + level * 3) * (1.0f + ether / 1500.0f);
                float coneRange = 16.0f;  // 16格射程
                float coneAngleDegrees = 100.0f;  // 100度锥角

                net.minecraft.world.phys.Vec3 eyePos = mob.asEntity().m_146892_();
                net.minecraft.world.phys.Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                // 检测锥形范围内的所有实体
                java.util.List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(
                    LivingEntity.class,
                    new net.minecraft.world.phys.AABB(
                        eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                        eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
                    ),
                    e -> e != mob.asEntity() && e.m_6084_()
                );

                for (LivingEntity t : entities) {
                    net.minecraft.world.phys.Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());

                    // 检查是否在距离范围内
                    if (dist > coneRange) continue;

                    // 检查是否在锥角范围内，限制点积范围防止精度异常
                    double dotProduct = lookVec.m_82526_(toTarget);
                    double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                    // Same clamped acos test as the flame breath, now against 50°; an entity at
                    // exactly 50° still passes because the comparison is strict.
                    if (angleDegrees > coneAngleDegrees / 2.0f) continue;

                    t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                    // Sets the target alight with the value 5, against 3 for the smaller breath.
                    t.m_20254_(5); // 点燃5秒
                }

                // 生成火焰粒子效果
                if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                    // Spawns 50 + 8 × level flame particles at speed 0.02, with a second particle
                    // type on every third iteration (i = 0, 3, 6, ...), so level 5 gives 90
                    // primary particles and 30 extra.
                    for (int i = 0; i < 50 + level * 8; i++) {
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2 * Math.PI;

                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;

                        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                            px, py, pz, 0, 0, 0, 0, 0.02);
                        if (i % 3 == 0) {
                            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                                px, py, pz, 0, 0, 0, 0, 0.01);
                        }
                    }
                }

                mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.2F, 0.5F);
            }
        });
    }

    /**
     * A private constructor, since the class only exposes static members.
     */
    private MobSkillExecutors() {}

    /**
     * Runs the task on the server thread once the given number of server ticks have passed.
     */
    private static void runAfterTicks(net.minecraft.server.MinecraftServer server, int ticks, Runnable task) {
        // Hands the result of m_129783_ on the given server to ShockwaveScheduler with the delay
        // unchanged. The server argument must be non-null, because m_129783_ is called on it
        // directly.
        com.aldeto.mod.util.ShockwaveScheduler.schedule(server.m_129783_(), ticks, task);
    }

    public static void register(String id, SkillExecutor exec) {
        // put replaces any executor already stored under the same id, so a later registration
        // overrides a built-in skill of the same name without warning.
        EXECUTORS.put(id, exec);
    }

    public static SkillExecutor get(String id) {
        // Returns null for an id with no registered executor; no default executor is substituted,
        // so callers must check the result.
        return EXECUTORS.get(id);
    }
}
