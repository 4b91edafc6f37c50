/*
 * Maps skill ids to SkillExecutor objects that a mob's AI can fetch with get, both to decide
 * whether a skill mode may be used on a target and to carry it out. Where an executor defines
 * canUse, it checks the target and a distance band or some mob state for each modeIndex; the magic
 * schools also require hasMagicPrerequisite. Each execute first returns when the level's f_46443_
 * flag is set, then plays the attack animation and applies damage, effects, projectiles, block
 * changes or delayed follow-ups. Channelled skills keep working through onHoldTick and finish in
 * onHoldEnd, with state held outside the executor: the dark cannon in DarkWorldSkillData keyed by
 * the mob's m_20148_ value, the meteorite in MeteoriteHandler, and the earth dragon form in a flag
 * on the mob. Several damage values and MP costs scale with the Magic stat through the tiered
 * helpers at the bottom, and delayed steps go through runAfterTicks.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobSkillRunner;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.others.DarkBulletEntity;
import com.aldeto.mod.core.entity.others.DarkSlashEntity;
import com.aldeto.mod.core.entity.others.EarthBallProjectileEntity;
import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.aldeto.mod.core.entity.others.FireballProjectileEntity;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.entity.others.PebbleProjectileEntity;
import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.entity.others.SpiderWebProjectile;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.logic.EarthSpikeHandler;
import com.aldeto.mod.core.logic.FaultLineHandler;
import com.aldeto.mod.core.logic.FortressShellHandler;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.core.logic.MeteoriteHandler;
import com.aldeto.mod.core.logic.MudSwampHandler;
import com.aldeto.mod.core.logic.SeismicSpearHandler;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.network.MobCastingStatePacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OtherPlayerCastingPacket;
import com.aldeto.mod.network.SkillCastingStatePacket;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of skill executors keyed by skill ID.
 * <p>
 * Magic-based skills verify that the mob has at least one of:
 * <ul>
 *   <li>{@code height_of_occultism} (level >= 1)</li>
 *   <li>{@code magic_power_perception} (level >= 1) AND
 *       {@code magic_power_operation} / {@code precise_magic_power_operation} / {@code detection}
 *       (level >= 1)</li>
 * </ul>
 */
public final class MobSkillExecutors {

    /**
     * Filled by the static block below when the class loads, and open to later additions through
     * register. The key is the skill id string, and there is one executor per id, so a second
     * register call with the same id replaces the first.
     */
    private static final Map<String, SkillExecutor> EXECUTORS = new HashMap<>();

    static {
        // Melee bite that reaches up to 3.5 blocks; the squared distance is compared with 3.5 *
        // 3.5 = 12.25. It deals 70% of the attack attribute as ordinary mob damage and then adds
        // SPIDER_POISON, whose strength grows with the Magic stat and skill level.
        register("poison_fang", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 3.5 * 3.5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("poison_fang", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                // With an attack attribute of 10, the bite hits for 7.0 before the poison is
                // applied.
                float poisonFangDamage = attackDamage * 0.7F;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), poisonFangDamage);

                float magic = mob.getStatMagic();
                // The percentage climbs linearly from 2% at skill level 1 to about 12% at level
                // 10, since (10 - 1) / 9 = 1 adds 0.099999994. Levels above 10 keep extrapolating
                // along the same line.
                float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);
                // For example, Magic 500 at level 1 gives 500 * 0.02 / 10 = 1.0 per second, which
                // becomes 0.05 per tick on the next line.
                float damagePerSecond = magic * damagePercent / 10.0F;
                float damagePerTick = damagePerSecond / 20.0F;
                // Duration runs from 3 s at level 1 to 8 s at level 10, which the next line turns
                // into 60 to 160 ticks.
                float durationSeconds = 3.0F + 5.0F * ((skillLevel - 1) / 9.0F);
                int durationTicks = Math.round(durationSeconds * 20.0F);
                // The float per-tick damage is carried in the amplifier slot as its raw bit
                // pattern, not as a normal effect level. That is why it goes through
                // applyEffectWithEncodedDamage rather than a plain MobEffectInstance.
                int amplifier = Float.floatToIntBits(damagePerTick);

                // The source is recorded before the effect is applied, so the poison can be
                // credited to this mob.
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                EffectHelper.applyEffectWithEncodedDamage(mob.asEntity(), target,
                        EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier);

                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0F, 1.5F);
            }
        });

        // Full attack attribute as POISON-element damage, with a recoil hit to the mob itself that
        // shrinks as the skill level rises. If the registry returns no poison source, the hit
        // falls back to ordinary mob damage.
        register("poison_attack", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 4.0 * 4.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("poison_attack", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                DamageSource poisonSource = DamageTypeRegistry.fromElement(DamageElement.POISON, mob.asEntity(), mob.asEntity());
                if (poisonSource != null) {
                    target.m_6469_(poisonSource, attackDamage);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), attackDamage);
                }

                // Recoil fraction is 0.5 at level 1 and 0.1 at level 10, then about 0.011 at level
                // 12. From level 13 it turns negative, and the check below skips recoil.
                float recoilPercent = 0.5F - (skillLevel - 1) * 0.044444446F;
                float recoilDamage = attackDamage * recoilPercent;
                if (recoilDamage > 0) {
                    // The recoil source has a null second argument. If the registry gives no
                    // source, the recoil is skipped entirely, unlike the main hit, which falls
                    // back.
                    DamageSource recoilSource = DamageTypeRegistry.fromElement(DamageElement.POISON, mob.asEntity(), null);
                    if (recoilSource != null) {
                        mob.asEntity().m_6469_(recoilSource, recoilDamage);
                    }
                }

                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0F, 1.6F);
            }
        });

        // Same poison pipeline as poison_fang, but the claw hit is 50% of the attack attribute and
        // the sound plays at a higher pitch.
        register("poison_claw", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 3.5 * 3.5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("poison_claw", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                float clawDamage = attackDamage * 0.5F;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), clawDamage);

                float magic = mob.getStatMagic();
                float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);
                float damagePerSecond = magic * damagePercent / 10.0F;
                float damagePerTick = damagePerSecond / 20.0F;
                float durationSeconds = 3.0F + 5.0F * ((skillLevel - 1) / 9.0F);
                int durationTicks = Math.round(durationSeconds * 20.0F);
                int amplifier = Float.floatToIntBits(damagePerTick);

                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                EffectHelper.applyEffectWithEncodedDamage(mob.asEntity(), target,
                        EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier);

                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0F, 1.8F);
            }
        });

        // Three-block melee hit using the full attack attribute as PARALYSIS-element damage. It
        // then applies a 20-tick PARALYSIS effect at amplifier 0; neither the duration nor the
        // amplifier depends on skill level.
        register("paralysis_attack", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 3.0 * 3.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("paralysis_attack", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                DamageSource paralysisSource = DamageTypeRegistry.fromElement(DamageElement.PARALYSIS, mob.asEntity(), mob.asEntity());
                if (paralysisSource != null) {
                    target.m_6469_(paralysisSource, attackDamage);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), attackDamage);
                }

                int durationTicks = 20;
                EffectSourceManager.setSource(target, EffectRegistry.PARALYSIS.get(), mob.asEntity());
                target.m_7292_(new MobEffectInstance(EffectRegistry.PARALYSIS.get(), durationTicks, 0));

                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0F, 1.4F);
            }
        });

        // Web skill with three modes, each with its own distance band; any other modeIndex is
        // refused by canUse.
        register("spider_thread", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                double distSq = mob.asEntity().m_20280_(target);
                switch (modeIndex) {
                    // The bands overlap. Between 10 and 12 blocks all three modes pass, so the
                    // choice among them is left to the caller.
                    case 1: return distSq > 4.0 * 4.0 && distSq <= 15.0 * 15.0;  // Shoot: 4~15 blocks
                    case 2: return distSq > 3.0 * 3.0 && distSq <= 12.0 * 12.0;  // Bind: 3~12 blocks
                    case 3: return distSq > 10.0 * 10.0 && distSq <= 20.0 * 20.0; // Grapple: 10~20 blocks
                    default: return false;
                }
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("spider_thread", modeIndex);

                // The switch has no default, so a modeIndex outside 1 to 3 only plays the
                // animation.
                switch (modeIndex) {
                    case 1 -> executeShoot(mob, target, skillLevel);
                    case 2 -> executeBind(mob, target, skillLevel);
                    case 3 -> executeGrapple(mob, target, skillLevel);
                }
            }

            // Fires a SpiderWebProjectile from the mob toward the target, aiming from the mob's
            // half-height to the target's half-height.
            private void executeShoot(AldetoMob mob, LivingEntity target, int skillLevel) {
                SpiderWebProjectile projectile = new SpiderWebProjectile(
                        mob.asEntity().m_9236_(), mob.asEntity(), skillLevel);
                double dx = target.m_20185_() - mob.asEntity().m_20185_();
                double dy = target.m_20227_(0.5) - mob.asEntity().m_20227_(0.5);
                double dz = target.m_20189_() - mob.asEntity().m_20189_();
                // Speed is 1.55 at level 1 and 2.0 at level 10; the 2.0 passed after it is the
                // spread argument of the same call.
                float speed = 1.5F + 0.05F * skillLevel;
                projectile.m_6686_(dx, dy, dz, speed, 2.0F);
                mob.asEntity().m_9236_().m_7967_(projectile);
                mob.asEntity().m_5496_(SoundEvents.f_12388_, 0.8F, 1.2F);
            }

            private void executeBind(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Bind length is (1.8 + 0.12 * level) seconds: level 1 gives 1.92 s = 38 ticks
                // after rounding, and level 10 gives exactly 60 ticks.
                int durationTicks = Math.round((1.8F + 0.12F * skillLevel) * 20.0F);
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_THREAD_BIND.get(), mob.asEntity());
                EffectHelper.applyEffect(mob.asEntity(), target,
                        EffectRegistry.SPIDER_THREAD_BIND.get(), durationTicks, 0, false, true);
                mob.asEntity().m_5496_(SoundEvents.f_12087_, 1.0F, 1.0F);
            }

            // Casts a ray from the mob's eye along the line toward the target, up to 20 blocks. If
            // the ray strikes a block, the mob is flung toward the hit point.
            private void executeGrapple(AldetoMob mob, LivingEntity target, int skillLevel) {
                double range = 20.0;
                Vec3 eyePos = mob.asEntity().m_146892_();
                // The aim vector runs from the mob's base y (m_20186_) to the target's mid-height,
                // while the ray starts at the eye. The ray therefore tilts slightly upward
                // compared with a straight eye-to-target line.
                Vec3 viewVec = new Vec3(
                        target.m_20185_() - mob.asEntity().m_20185_(),
                        target.m_20227_(0.5) - mob.asEntity().m_20186_(),
                        target.m_20189_() - mob.asEntity().m_20189_()
                ).m_82541_();
                Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

                // Uses block collision shapes and ignores fluids, so water does not stop the ray.
                BlockHitResult hitResult = mob.asEntity().m_9236_().m_45547_(new ClipContext(
                        eyePos, endPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        mob.asEntity()));

                // When the ray ends on nothing solid within 20 blocks, the mode does nothing
                // beyond the animation; no pull and no sound.
                if (hitResult != null && hitResult.m_6662_() == HitResult.Type.BLOCK) {
                    Vec3 hitPos = hitResult.m_82450_();
                    Vec3 mobPos = mob.asEntity().m_20182_();
                    Vec3 pullDir = hitPos.m_82546_(mobPos).m_82541_();
                    // Level 5 gives a pull of 1.7 along the unit vector from the mob's position to
                    // the hit point.
                    float pullSpeed = 1.2F + 0.1F * skillLevel;
                    mob.asEntity().m_20256_(pullDir.m_82490_(pullSpeed));
                    // f_19864_ is set right after the new motion is handed to the mob. Shadow
                    // manipulation does the same after changing its target's motion.
                    mob.asEntity().f_19864_ = true;
                    mob.asEntity().m_5496_(SoundEvents.f_12435_, 1.0F, 0.8F);
                }
            }
        });

        // Acid version of poison_attack: the full attack attribute as ACID-element damage, then
        // the same level-based recoil formula, reaching up to 4 blocks.
        register("acid_attack", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 4.0 * 4.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("acid_attack", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                DamageSource acidSource = DamageTypeRegistry.fromElement(DamageElement.ACID, mob.asEntity(), mob.asEntity());
                if (acidSource != null) {
                    target.m_6469_(acidSource, attackDamage);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), attackDamage);
                }

                float recoilPercent = 0.5F - (skillLevel - 1) * 0.044444446F;
                float recoilDamage = attackDamage * recoilPercent;
                if (recoilDamage > 0) {
                    DamageSource recoilSource = DamageTypeRegistry.fromElement(DamageElement.ACID, mob.asEntity(), null);
                    if (recoilSource != null) {
                        mob.asEntity().m_6469_(recoilSource, recoilDamage);
                    }
                }

                mob.asEntity().m_5496_(SoundEvents.f_12386_, 1.0F, 1.2F);
            }
        });

        // Shortest-reach hit in this group, 2.5 blocks. Damage uses DamageTypeRegistry.rot instead
        // of an element lookup, with the same fallback and recoil scheme as the poison and acid
        // attacks.
        register("rot_attack", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 2.5 * 2.5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("rot_attack", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                float rotDamage = attackDamage;
                DamageSource rotSource = DamageTypeRegistry.rot(mob.asEntity(), mob.asEntity());
                if (rotSource != null) {
                    target.m_6469_(rotSource, rotDamage);
                } else {
                    target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), rotDamage);
                }

                // rotDamage equals the attack attribute, so recoil at level 1 is half the damage
                // dealt.
                float recoilPercent = 0.5F - (skillLevel - 1) * 0.044444446F;
                float recoilDamage = rotDamage * recoilPercent;
                if (recoilDamage > 0) {
                    DamageSource recoilSource = DamageTypeRegistry.rot(mob.asEntity(), null);
                    if (recoilSource != null) {
                        mob.asEntity().m_6469_(recoilSource, recoilDamage);
                    }
                }

                mob.asEntity().m_5496_(SoundEvents.f_12421_, 1.0F, 1.2F);
            }
        });

        // Ranged poison ball usable only beyond 3 blocks and up to 16 blocks. The lower bound is
        // strict, so a target at exactly 3 blocks is refused.
        register("poison_synthesis", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                double distSq = mob.asEntity().m_20280_(target);
                return distSq > 3.0 * 3.0 && distSq <= 16.0 * 16.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                float magic = mob.getStatMagic();
                float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);
                // Unlike the melee poisons, this value is not divided by 10 or 20 before it
                // reaches the projectile. Magic 500 at level 1 gives 500 * 0.02 = 10.
                float dotDps = magic * damagePercent;
                // Same 3 to 8 second span as poison_fang, passed as 60 to 160 ticks.
                int dotDurationTicks = Math.round((3.0F + 5.0F * ((skillLevel - 1) / 9.0F)) * 20.0F);
                // Impact uses the Attack stat, not the attribute: Attack 100 gives 100 / 10 * 0.6
                // = 6.
                float impactDamage = mob.getStatAttack() / 10.0F * 0.6F;

                PoisonBallProjectile projectile = new PoisonBallProjectile(
                        mob.asEntity().m_9236_(), mob.asEntity(),
                        impactDamage,
                        true, dotDurationTicks, dotDps,
                        false, 0, 0);

                // Expel upgrade: if mob has expel skill, set straight-line travel
                boolean hasExpel = mob.getMobSkills().getOrDefault("expel", 0) > 0;
                if (hasExpel) {
                    // With any level of the expel skill, the ball gets 15 straight-line ticks; the
                    // skill's level has no further effect.
                    projectile.setStraightLineTicks(15);
                }

                double dx = target.m_20185_() - mob.asEntity().m_20185_();
                double dy = target.m_20227_(0.5) - mob.asEntity().m_20227_(0.5);
                double dz = target.m_20189_() - mob.asEntity().m_20189_();
                // Speed is 2.08 at level 1 and 2.8 at level 10, with a spread argument of 1.0.
                float speed = 2.0F + 0.08F * skillLevel;
                projectile.m_6686_(dx, dy, dz, speed, 1.0F);
                mob.asEntity().m_9236_().m_7967_(projectile);

                mob.asEntity().m_5496_(SoundEvents.f_12388_, 0.8F, 0.6F);
                // Here the animation is triggered after the projectile is spawned, whereas most
                // skills in this file trigger it first.
                mob.triggerAttackAnimation("poison_synthesis", modeIndex);
            }
        });

        // Melee sting up to 4 blocks that deals 130% of Attack / 10 as ordinary mob damage, then
        // applies a longer SPIDER_POISON than the fang or claw.
        register("poison_sting", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 4.0 * 4.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("poison_sting", modeIndex);

                float attack = mob.getStatAttack();
                // For example, Attack 100 gives a direct hit of 13.
                float directDamage = attack / 10.0F * 1.3F;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), directDamage);

                float magic = mob.getStatMagic();
                float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);
                float damagePerSecond = magic * damagePercent / 10.0F;
                float damagePerTick = damagePerSecond / 20.0F;
                // Poison lasts 6 s at level 1 and 15 s at level 10, which is 120 to 300 ticks.
                float durationSeconds = 6.0F + 9.0F * ((skillLevel - 1) / 9.0F);
                int durationTicks = Math.round(durationSeconds * 20.0F);
                int amplifier = Float.floatToIntBits(damagePerTick);

                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob.asEntity());
                EffectHelper.applyEffectWithEncodedDamage(mob.asEntity(), target,
                        EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier);

                mob.asEntity().m_5496_(SoundEvents.f_11692_, 1.0F, 1.5F);
            }
        });

        // Throws a ThrownEgg at targets 4 to 16 blocks away, paid for with MP.
        register("throw", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                // This distance is compared unsquared, and both ends of the 4 to 16 range are
                // inclusive.
                double dist = mob.asEntity().m_20270_(target);
                return dist >= 4.0 && dist <= 16.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                // The animation fires before the MP check, so a mob short on MP still animates but
                // throws nothing.
                mob.triggerAttackAnimation("throw", modeIndex);

                // Cost is 2 + skill level: 3 MP at level 1, 12 MP at level 10.
                int mpCost = 2 + skillLevel;
                if (!mob.consumeMobMP(mpCost)) return;

                double dx = target.m_20185_() - mob.asEntity().m_20185_();
                // Aims at one third of the target's height, measured from the mob's base y rather
                // than from the release point.
                double dy = target.m_20227_(0.333) - mob.asEntity().m_20186_();
                double dz = target.m_20189_() - mob.asEntity().m_20189_();
                // Power comes from the mob's level, not the skill level: a level 10 mob throws at
                // 2.0.
                float power = 1.5F + mob.getMobLevel() * 0.05F;

                ThrownEgg thrown = new ThrownEgg(mob.asEntity().m_9236_(), mob.asEntity());
                // The egg starts at the mob's x and z, 0.3 below the y given by m_20188_.
                thrown.m_6034_(
                        mob.asEntity().m_20185_(),
                        mob.asEntity().m_20188_() - 0.3,
                        mob.asEntity().m_20189_()
                );
                // A spread argument of 8.0 makes this the least accurate projectile in the file.
                thrown.m_6686_(dx, dy, dz, power, 8.0F);
                mob.asEntity().m_9236_().m_7967_(thrown);
                mob.asEntity().m_5496_(SoundEvents.f_12473_, 1.0F, 0.8F);
            }
        });

        // Plain 2.5-block strike at 110% of the attack attribute; skill level and mode are not
        // used.
        register("hit", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 2.5 * 2.5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("hit", modeIndex);
                float attackDamage = (float) mob.asEntity().m_21133_(Attributes.f_22281_);
                float biteDamage = attackDamage * 1.1F;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), biteDamage);
                mob.asEntity().m_5496_(SoundEvents.f_12621_, 1.0F, 1.2F);
            }
        });

        // Registered as a lambda, which works only because execute is SkillExecutor's single
        // abstract method; canUse and getMaxMode come from the interface. Instead of computing
        // damage, it hands the hit to the mob's own look control, navigation and attack call, and
        // it does nothing for entities that are not a Mob.
        register("melee_attack", (mob, target, skillLevel, modeIndex) -> {
            if (mob.asEntity().m_9236_().f_46443_) return;
            if (target == null || !target.m_6084_()) return;

            if (mob.asEntity() instanceof Mob mobEntity) {
                // Turns toward the target at up to 30 degrees per step on both axes before
                // attacking.
                mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                mobEntity.m_21573_().m_5624_(target, 1.2);
                mobEntity.m_7327_(target);
            }
        });

        // Drain bite, reaching up to 3 blocks, that heals the mob for a fifth of the damage it
        // estimates it dealt.
        register("vampire", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return target != null && target.m_6084_() && mob.asEntity().m_20280_(target) <= 3.0 * 3.0;
            }

            @Override
            public int getMaxMode() {
                return 1;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                mob.triggerAttackAnimation("vampire", modeIndex);

                // Uses the Attack stat: Attack 80 gives a raw hit of 8.
                float rawDamage = mob.getStatAttack() / 10.0F;
                float beforeHealth = target.m_21223_();
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), rawDamage);

                // The estimate is the raw damage capped by the health the target had before the
                // hit, not the health actually lost. A target at 5 health hit for 8 counts as 5,
                // which heals 1.0.
                float actualDamage = Math.max(0, Math.min(rawDamage, beforeHealth));
                if (actualDamage > 0) {
                    float healAmount = actualDamage * 0.2F;
                    mob.asEntity().m_5634_(healAmount);
                }

                mob.asEntity().m_5496_(SoundEvents.f_12434_, 1.0F, 1.3F);
            }
        });

        // ── Earth Dragon ──

        register("earth_dragon", new SkillExecutor() {
            // Earth dragon has two mode tables, chosen by the mob's isEarthDragonModeActive flag.
            // The same modeIndex means different moves in each form, and modes 1 and 6 switch
            // between the forms.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                boolean isDragonForm = mob.isEarthDragonModeActive();

                if (isDragonForm) {
                    // Dragon form: Revert, Dragon Roar, Disperse Magic, Humanification, Dragon Breath, Earth Slam
                    return switch (modeIndex) {
                        case 1 -> true; // Revert to wyrm form
                        case 2 -> mob.asEntity().m_20280_(target) <= 30.0 * 30.0; // Dragon Roar: range 30
                        case 3 -> mob.asEntity().m_20280_(target) <= 40.0 * 40.0; // Disperse Magic: range 40
                        // Only the mob width is squared; the target width is added unsquared. A
                        // mob 4 wide against a target 0.6 wide allows a squared distance of 36 +
                        // 0.6 = 36.6, about 6.05 blocks.
                        case 4 -> mob.asEntity().m_20280_(target) <= (1.5 * mob.asEntity().m_20205_()) * (1.5 * mob.asEntity().m_20205_()) + target.m_20205_(); // Humanification: melee
                        case 5 -> mob.asEntity().m_20280_(target) <= 20.0 * 20.0; // Dragon Breath: range 20
                        case 6 -> mob.asEntity().m_20280_(target) <= 15.0 * 15.0; // Earth Slam: range 15
                        default -> false;
                    };
                } else {
                    // Earth Wyrm form: Pebble Breath, Life Exchange, Terra Wrap, Cataclysm Breath, Dragon Transform
                    return switch (modeIndex) {
                        case 1 -> mob.asEntity().m_20280_(target) <= 25.0 * 25.0; // Pebble Breath: range 25
                        // Fires only below half health and with some yellow SP left; it does not
                        // look at the target's distance.
                        case 2 -> mob.asEntity().m_21223_() < mob.asEntity().m_21233_() * 0.5 && mob.getCurrentSPYellow() > 0; // Life Exchange: HP < 50%, has SP
                        case 3 -> false; // Unused
                        case 4 -> false; // Terra Wrap: not implemented
                        case 5 -> mob.asEntity().m_20280_(target) <= 12.0 * 12.0; // Cataclysm Breath: range 12
                        case 6 -> true; // Dragon Transform
                        default -> false;
                    };
                }
            }

            @Override
            public int getMaxMode() {
                // Six modes cover both tables, although wyrm modes 3 and 4 never pass canUse.
                return 6;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                // The form is read again here rather than carried over from canUse, so a flag
                // change between the two calls picks the other table.
                if (mob.asEntity().m_9236_().f_46443_) return;
                boolean isDragonForm = mob.isEarthDragonModeActive();

                if (isDragonForm) {
                    executeDragonForm(mob, target, skillLevel, modeIndex);
                } else {
                    executeWyrmForm(mob, target, skillLevel, modeIndex);
                }
            }

            // Plays the earth_dragon animation, then runs the dragon-form move; mode 1 reverts the
            // mob to wyrm form.
            private void executeDragonForm(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                mob.triggerAttackAnimation("earth_dragon", modeIndex);
                switch (modeIndex) {
                    case 1 -> {
                        // Clearing the flag makes the next canUse and execute calls use the wyrm
                        // table.
                        mob.setEarthDragonModeActive(false);
                        mob.asEntity().m_9236_().m_6263_(null,
                                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                                SoundEvents.f_12563_, SoundSource.HOSTILE, 0.5F, 1.5F);
                    }
                    case 2 -> executeDragonRoar(mob, target, skillLevel);
                    case 3 -> executeDisperseMagic(mob, target, skillLevel);
                    case 4 -> executeHumanification(mob, target, skillLevel);
                    case 5 -> executeDragonBreath(mob, target, skillLevel);
                    case 6 -> executeEarthSlam(mob, target, skillLevel);
                }
            }

            // Fires one breath pulse immediately; see tickDragonBreath for aiming and damage.
            private void executeDragonBreath(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Continuous channel — the first tick fires immediately,
                // further ticks come from onHoldTick every 5 ticks.
                tickDragonBreath(mob);
            }

            // Wyrm moves use the earth_wyrm animation key, even though the skill id is
            // earth_dragon.
            private void executeWyrmForm(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                mob.triggerAttackAnimation("earth_wyrm", modeIndex);
                switch (modeIndex) {
                    case 1 -> executePebbleBreath(mob, target, skillLevel);
                    case 2 -> executeLifeExchange(mob, target, skillLevel);
                    // Reaches the empty executeTerraWrap, but canUse never permits mode 4.
                    case 4 -> executeTerraWrap(mob, target, skillLevel);
                    case 5 -> executeCataclysmBreath(mob, target, skillLevel);
                    case 6 -> {
                        // Setting the flag switches both canUse and execute to the dragon table on
                        // the next call.
                        mob.setEarthDragonModeActive(true);
                        mob.asEntity().m_9236_().m_6263_(null,
                                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                                SoundEvents.f_11894_, SoundSource.HOSTILE, 0.5F, 1.2F);
                    }
                }
            }

            // ── Dragon Form Executors ──

            private void executeDragonRoar(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Roar that gives Fear and EARTH damage to every living entity in a cube around
                // the mob, then scatters particles and registers a magic trace at the mob's block.
                Vec3 pos = mob.asEntity().m_20182_();
                // Takes the larger of the box's two horizontal sizes times 3, with a floor of 5. A
                // box 3 wide gives a radius of 9.
                double radius = Math.max(5, Math.max(mob.asEntity().m_20191_().m_82362_(), mob.asEntity().m_20191_().m_82385_()) * 3);
                AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                        pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);

                // The filter excludes only the mob itself, so any other living entity inside the
                // cube is hit.
                for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, box,
                        e -> e.m_6084_() && e != mob.asEntity())) {
                    // (20 + level * 10) seconds in ticks: level 1 gives 30 s = 600 ticks, and
                    // level 5 gives 70 s = 1400 ticks.
                    int durationTicks = (20 + skillLevel * 10) * 20;
                    entity.m_7292_(new MobEffectInstance(
                            EffectRegistry.FEAR.get(), durationTicks, 9, false, true, true));
                    // Flat 20 + 8 per level, so 28 at level 1. It is not scaled by Magic and is
                    // routed through StatManagerBypass with the EARTH element.
                    float damage = 20.0F + skillLevel * 8.0F;
                    StatManagerBypass.dealDamage(entity, mob.asEntity(), damage,
                            mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity()),
                            DamageElement.EARTH);
                }

                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 0.5F);
                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    // Thirty particles are spread across the full horizontal radius and only ±1
                    // block vertically.
                    for (int i = 0; i < 30; i++) {
                        double ox = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                        double oy = (mob.asEntity().m_217043_().m_188500_() - 0.5) * 2;
                        double oz = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                        serverLevel.m_8767_(ParticleTypes.f_235902_,
                                mob.asEntity().m_20185_() + ox, mob.asEntity().m_20186_() + oy, mob.asEntity().m_20189_() + oz,
                                1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
                // Leaves or reinforces a magic trace at the mob's block position, with 20 passed
                // as the amount.
                MagicTraceManager.registerOrReinforceTrace(mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
            }

            // Cancels whatever the target is casting and resets its casting display; it deals no
            // damage, and the skill level is unused.
            private void executeDisperseMagic(AldetoMob mob, LivingEntity target, int skillLevel) {
                if (target instanceof net.minecraft.world.entity.player.Player targetPlayer) {
                    // For players this works only when SpiderCapability data is present; otherwise
                    // nothing happens.
                    SpiderCapability.getSpiderData(targetPlayer).ifPresent(targetData -> {
                        targetData.cancelMagicCasting();
                        // Both packets carry an empty skill id, zero numbers and false flags. The
                        // first goes to the target player, the second out to other players.
                        NetworkManager.sendToPlayer(
                                (net.minecraft.server.level.ServerPlayer) targetPlayer,
                                new SkillCastingStatePacket("", 0, 0, false, false, 0));
                        OtherPlayerCastingPacket.sendBroadcast(
                                (net.minecraft.server.level.ServerPlayer) targetPlayer,
                                "", 0, 0, false, false, 0);
                    });
                } else if (target instanceof AldetoMob aldetoTarget) {
                    // For AldetoMob targets, the cancel is broadcast to nearby players only when
                    // the level is a ServerLevel.
                    aldetoTarget.cancelMagicCasting();
                    if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                        MobCastingStatePacket.broadcastToNearby(serverLevel, target,
                                target.m_19879_(), "", 0, 0, false, false, 0);
                    }
                }
            }

            // Same steering-and-attack sequence as melee_attack, used as the dragon's close-range
            // move.
            private void executeHumanification(AldetoMob mob, LivingEntity target, int skillLevel) {
                if (mob.asEntity() instanceof Mob mobEntity) {
                    mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                    mobEntity.m_21573_().m_5624_(target, 1.2);
                    mobEntity.m_7327_(target);
                }
            }

            // Slam that deals EARTH damage to everything around the mob, then tears up nearby
            // ground blocks and throws them upward as falling blocks.
            private void executeEarthSlam(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                AABB boundingBox = mob.asEntity().m_20191_();
                // Four times the larger horizontal box size, with a floor of 5. A box 2 wide gives
                // 8.
                double radius = Math.max(5, Math.max(boundingBox.m_82362_(), boundingBox.m_82385_()) * 4);
                // Level 5 with Magic 1000 gives (15 + 25) * (1 + 0.5) = 60.
                float damage = (15 + skillLevel * 5) * (1.0F + magic / 2000.0F);
                DamageSource earthSource = mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity());

                // The search box is the mob's own box grown by the radius on every side, so a
                // large mob reaches further than radius from its centre.
                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        boundingBox.m_82400_(radius),
                        t -> t != mob.asEntity() && t.m_6084_());
                for (LivingEntity t : entities) {
                    StatManagerBypass.dealDamage(t, mob.asEntity(), damage, earthSource, DamageElement.EARTH);
                }

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    // Up to 15 + 3 per level blocks are launched: 30 at level 5.
                    int blockCount = 15 + skillLevel * 3;
                    List<BlockPos> candidates = new ArrayList<>();
                    int startY = mob.asEntity().m_20183_().m_123342_();
                    // Walks the square of columns around the mob's block and keeps only those
                    // inside the circle. The radius is truncated to an int for the loop bounds but
                    // compared as a double below.
                    for (int x = -((int) radius); x <= (int) radius; x++) {
                        for (int z = -((int) radius); z <= (int) radius; z++) {
                            // With a radius of 8, the column x = 6, z = 6 is skipped because 72 >
                            // 64.
                            if (x * x + z * z > radius * radius) continue;
                            // Looks at the mob's own block layer and up to 3 layers below it.
                            for (int dy = 0; dy >= -3; dy--) {
                                BlockPos check = mob.asEntity().m_20183_().m_7918_(x, dy, z);
                                BlockState state = serverLevel.m_8055_(check);
                                // The first block in a column that passes all three state checks
                                // is taken, and break stops the column, so each column gives at
                                // most one position.
                                if (!state.m_60795_() && !state.m_278721_() && state.m_60800_(serverLevel, check) >= 0) {
                                    candidates.add(check);
                                    break;
                                }
                            }
                        }
                    }

                    // Shuffling spreads the launched subset randomly over the circle instead of
                    // favouring the first columns scanned.
                    Collections.shuffle(candidates);
                    int launched = 0;

                    // The constructor is looked up once per slam. If reflection fails, fallingCtor
                    // stays null and every block takes the factory path below.
                    Constructor<FallingBlockEntity> fallingCtor = null;
                    try {
                        fallingCtor = FallingBlockEntity.class.getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                        fallingCtor.setAccessible(true);
                    } catch (Exception ignored) {}

                    for (BlockPos groundPos : candidates) {
                        if (launched >= blockCount) break;
                        BlockState blockState = serverLevel.m_8055_(groundPos);
                        // The state is read again at launch time, and positions that no longer
                        // pass the checks are skipped without counting.
                        if (blockState.m_60795_() || blockState.m_278721_() || blockState.m_60800_(serverLevel, groundPos) < 0) continue;

                        // The block is removed before the falling entity is built, with false as
                        // the second argument.
                        serverLevel.m_46961_(groundPos, false);
                        try {
                            FallingBlockEntity fallingBlock;
                            if (fallingCtor != null) {
                                fallingBlock = fallingCtor.newInstance(serverLevel,
                                        groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5, blockState);
                            } else {
                                fallingBlock = FallingBlockEntity.m_201971_(serverLevel,
                                        net.minecraft.core.BlockPos.m_274561_(groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5),
                                        blockState);
                            }
                            // Both construction paths get f_31943_ = false and f_31942_ = 1 before
                            // launch.
                            fallingBlock.f_31943_ = false;
                            fallingBlock.f_31942_ = 1;

                            // Each block gets a random upward speed between 0.3 and 0.6 and no
                            // horizontal motion.
                            double launchY = 0.3 + mob.asEntity().m_217043_().m_188500_() * 0.3;
                            fallingBlock.m_20334_(0.0, launchY, 0.0);
                            // Only the reflected instance is added with m_7967_ here; the
                            // factory-path result is not passed to it.
                            if (fallingCtor != null) {
                                serverLevel.m_7967_(fallingBlock);
                            }
                            // Counted only when no exception was thrown, so failed blocks do not
                            // use up the blockCount budget.
                            launched++;
                        } catch (Exception ignored) {}
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.6F);
            }

            // ── Earth Wyrm Form Executors ──

            private void executePebbleBreath(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Single pebble shot at the target. Damage (20 + 3 * level) * (1 + Magic / 1800):
                // level 5 with Magic 900 gives 35 * 1.5 = 52.5.
                float magic = mob.getStatMagic();
                float baseDamage = 20 + skillLevel * 3;
                float damage = baseDamage * (1.0F + magic / 1800.0F);
                double speed = 1.2 + skillLevel * 0.05;

                Vec3 eyePos = mob.asEntity().m_146892_();
                // Aims at the target's mid-height point, so tall targets are hit in the body
                // rather than at the feet.
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();

                PebbleProjectileEntity pebble = new PebbleProjectileEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 0.3F);
                // Spawned 0.1 below the eye position given by m_146892_.
                pebble.m_6034_(eyePos.f_82479_, eyePos.f_82480_ - 0.1, eyePos.f_82481_);
                // Velocity is set directly to direction * speed with no spread; speed is 1.45 at
                // level 5.
                pebble.m_20334_(direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed);
                mob.asEntity().m_9236_().m_7967_(pebble);

                mob.asEntity().m_5496_(SoundEvents.f_12447_, 0.8F, 0.6F);
            }

            // Turns a share of yellow SP into health; with no SP left, it does nothing.
            private void executeLifeExchange(AldetoMob mob, LivingEntity target, int skillLevel) {
                int maxSp = mob.getStatSPYellow();
                int currentSp = mob.getCurrentSPYellow();
                if (currentSp <= 0) return;

                // Takes level percent of max SP, at least 1 and at most what remains. Max 500 at
                // level 3 gives 15 SP, which heals 7.5; maxSp * skillLevel is multiplied as ints
                // first.
                int spToConvert = Math.min(currentSp, Math.max(1, (int) (maxSp * skillLevel / 100.0F)));
                // consumeMobSP's return value is not checked before healing.
                mob.consumeMobSP(spToConvert);
                mob.asEntity().m_5634_(spToConvert * 0.5F);
            }

            private void executeTerraWrap(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Not implemented
            }

            // Short cone breath along the mob's current look direction, hitting every living
            // entity within 8 blocks and 30 degrees of that line.
            private void executeCataclysmBreath(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Fires the earth_wyrm mode 5 animation again, after executeWyrmForm has already
                // triggered it once.
                mob.triggerAttackAnimation("earth_wyrm", 5);
                float magic = mob.getStatMagic();
                // Level 5 with Magic 1000 gives (5 + 5) * 1.5 = 15.
                float damage = (5.0F + skillLevel * 1.0F) * (1.0F + magic / 2000.0F);
                float coneRange = 8.0F;
                float coneAngleDegrees = 60.0F;

                Vec3 eyePos = mob.asEntity().m_146892_();
                // Aims along the look vector, not at the passed target, so a mob facing away
                // misses it.
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                // The cubic box is only a coarse filter; the distance and angle tests below decide
                // the actual hits.
                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        new AABB(eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange),
                        e -> e != mob.asEntity() && e.m_6084_());

                for (LivingEntity t : entities) {
                    Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());
                    // Measured from the eye to the entity's base position, so a target 7.9 blocks
                    // away counts and one at 8.1 does not.
                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        // The dot product is clamped to [-1, 1] because rounding can push it
                        // slightly outside, and acos would then return NaN, failing the angle
                        // test.
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dotProduct))));
                        if (angleDegrees <= coneAngleDegrees / 2) {
                            t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                        }
                    }
                }
                if (mob.asEntity().m_9236_() instanceof ServerLevel sl) {
                    // 15 + 3 per level particles: 30 at level 5.
                    for (int i = 0; i < 15 + skillLevel * 3; i++) {
                        // Each particle sits 1 to 8 blocks along the look line.
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        // At 8 blocks, tan(30°) * 8 is about 4.62, and the offsets below use half
                        // of that, so the particles fill the inner part of the cone.
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2.0 * Math.PI;
                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;
                        sl.m_8767_(ParticleTypes.f_123796_, px, py, pz, 0, 0.0, 0.0, 0.0, 0.01);
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 0.8F);
            }

            // ── Continuous Dragon Breath (onHoldTick) ──

            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                // Continues the dragon breath while the skill is held, but only in dragon form.
                if (mob.asEntity().m_9236_().f_46443_) return;
                boolean isDragonForm = mob.isEarthDragonModeActive();
                // A pulse fires when channelTicks is a multiple of 5, giving four pulses per 20
                // ticks.
                if (isDragonForm && channelTicks % 5 == 0) {
                    tickDragonBreath(mob);
                }
            }

            // No state is left to clear, since each breath pulse stands alone.
            @Override
            public void onHoldEnd(AldetoMob mob) {
                // No cleanup needed
            }

            // One breath pulse. It needs some live target to exist, but it aims along the mob's
            // look direction; the chosen target only decides whether to fire.
            private void tickDragonBreath(AldetoMob mob) {
                // Prefer whoever last hurt the mob
                LivingEntity target = mob.asEntity().m_21188_();
                if (target == null || !target.m_6084_()) {
                    // Fall back to the nearest player within 20 blocks
                    LivingEntity nearest = mob.asEntity().m_9236_().m_45930_(mob.asEntity(), 20.0);
                    // When neither source gives a living entity, the pulse is skipped entirely,
                    // with no damage and no fire.
                    if (nearest == null || !nearest.m_6084_()) return;
                    target = nearest;
                }

                // onHoldTick receives no skill level, so the level is read back through
                // MobSkillRunner.
                int skillLevel = MobSkillRunner.getSkillLevel(mob, "earth_dragon");
                float magic = mob.getStatMagic();

                AABB boundingBox = mob.asEntity().m_20191_();
                // Five times the larger horizontal box size, with a floor of 8. A box 3 wide gives
                // 15.
                double range = Math.max(8, Math.max(boundingBox.m_82362_(), boundingBox.m_82385_()) * 5);
                float coneAngle = 45.0F;
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();
                // The breath starts 2 blocks in front of the eye and 0.15 lower, and both the cone
                // and the fire line are measured from there.
                Vec3 mouthPos = mob.asEntity().m_146892_().m_82549_(lookVec.m_82490_(2.0)).m_82492_(0, 0.15, 0);

                // No distance test follows this cube, so the cube and the angle limit together
                // decide what the breath reaches.
                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        new AABB(mouthPos.f_82479_ - range, mouthPos.f_82480_ - range, mouthPos.f_82481_ - range,
                                mouthPos.f_82479_ + range, mouthPos.f_82480_ + range, mouthPos.f_82481_ + range),
                        t -> t != mob.asEntity() && t.m_6084_());

                for (LivingEntity t : entities) {
                    Vec3 toTarget = t.m_20182_().m_82546_(mouthPos).m_82541_();
                    double dotProduct = lookVec.m_82526_(toTarget);
                    double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                    // A 45-degree cone, so anything more than 22.5 degrees off the look line is
                    // spared.
                    if (angleDegrees <= coneAngle / 2) {
                        // Level 5 with Magic 1000 gives (3 + 5) * 1.5 = 12 per pulse, as
                        // FIRE-element damage.
                        float damage = (3 + skillLevel * 1) * (1.0F + magic / 2000.0F);
                        DamageSource fireSource = mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity());
                        StatManagerBypass.dealDamage(t, mob.asEntity(), damage, fireSource, DamageElement.FIRE);
                        // Integer division: level 5 passes 3 + 2 = 5, and level 4 passes 3 + 2 = 5
                        // as well.
                        t.m_20254_(3 + skillLevel / 2);
                    }
                }

                // Randomly set fire to empty blocks along the breath line
                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    // Steps one block at a time along the look line, up to the truncated range.
                    for (int dist = 1; dist <= (int) range; dist++) {
                        Vec3 checkPos = mouthPos.m_82549_(lookVec.m_82490_(dist));
                        BlockPos blockPos = BlockPos.m_274446_(checkPos);
                        if (mob.asEntity().m_9236_().m_46859_(blockPos)) {
                            // Each qualifying step has a 30% chance to be changed.
                            if (mob.asEntity().m_217043_().m_188501_() < 0.3F) {
                                serverLevel.m_46597_(blockPos, Blocks.f_50083_.m_49966_());
                            }
                        }
                    }
                }
            }
        });

        // ── Dark Magic ──

        register("dark_magic", new SkillExecutor() {
            // Dark magic: four modes, all needing the magic prerequisite and a live target.
            // Distances are unsquared and inclusive.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (!hasMagicPrerequisite(mob)) return false;
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 1 -> dist >= 5.0 && dist <= 30.0;
                    case 2 -> dist >= 3.0 && dist <= 10.0;
                    case 3 -> dist >= 5.0 && dist <= 30.0;
                    // The lower bound of 0.0 never excludes anything, so only the 30-block limit
                    // applies.
                    case 4 -> dist >= 0.0 && dist <= 30.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 4;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("dark_magic", modeIndex);

                switch (modeIndex) {
                    case 1 -> executeDarkBullet(mob, target, skillLevel);
                    case 2 -> executeDarkBlade(mob, target, skillLevel);
                    case 3 -> executeDarkCannonStart(mob, target, skillLevel);
                    case 4 -> executeDarkWorld(mob, target, skillLevel);
                }
            }

            // Called on every hold tick without checking the mode or channelTicks. Each call
            // drives the cannon and drains MP, or stops it.
            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                tickDarkCannon(mob);
            }

            // Ending the hold removes the cannon stored under the mob's m_20148_ value.
            @Override
            public void onHoldEnd(AldetoMob mob) {
                DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
            }

            // Dark bullet damage is scaledDamageT2(500 + 50 * level, Magic). Level 1 with Magic
            // 1500 gives 550.
            private void executeDarkBullet(AldetoMob mob, LivingEntity target, int skillLevel) {
                float damage = scaledDamageT2(500 + skillLevel * 50, mob.getStatMagic());
                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

                // The 1.5f passed to the constructor matches the launch speed passed two lines
                // below, where spread is 0.
                DarkBulletEntity bullet = new DarkBulletEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, 1.5f);
                bullet.m_146884_(eyePos);
                bullet.m_6686_(toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_, 1.5f, 0.0f);
                mob.asEntity().m_9236_().m_7967_(bullet);
            }

            // Dark blade damage is scaledDamageT2(600 + 40 * level, Magic). Level 1 with Magic
            // 1500 gives 640.
            private void executeDarkBlade(AldetoMob mob, LivingEntity target, int skillLevel) {
                float damage = scaledDamageT2(600 + skillLevel * 40, mob.getStatMagic());
                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

                // The slash receives only the unit direction to the target's eye; no position is
                // set here.
                DarkSlashEntity slash = new DarkSlashEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, toTarget);
                mob.asEntity().m_9236_().m_7967_(slash);
            }

            // Opens the cannon in DarkWorldSkillData with the eye as origin, the direction to the
            // target's eye, 120 and the damage. Later ticks come from onHoldTick.
            private void executeDarkCannonStart(AldetoMob mob, LivingEntity target, int skillLevel) {
                float damage = scaledDamageT2(800 + skillLevel * 20, mob.getStatMagic());
                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();
                DarkWorldSkillData.startCannon(mob.asEntity().m_20148_(), eyePos, toTarget, 120, damage);
            }

            // Per-tick cannon update: checks the target, pays MP, then slowly turns the beam
            // toward the target.
            private void tickDarkCannon(AldetoMob mob) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // This cast assumes the entity is a Mob.
                net.minecraft.world.entity.Mob mobEntity = (net.minecraft.world.entity.Mob) mob.asEntity();
                LivingEntity target = mobEntity.m_5448_();
                // Losing the current target, or the target no longer passing the m_6084_ check,
                // stops the cannon at once.
                if (target == null || !target.m_6084_()) {
                    DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
                    return;
                }

                int skillLevel = MobSkillRunner.getSkillLevel(mob, "dark_magic");
                int mobMagic = mob.getStatMagic();
                // Damage is recomputed every tick from the current skill level and Magic, so a
                // stat change mid-channel takes effect immediately.
                float damage = scaledDamageT2(800 + skillLevel * 20, mobMagic);
                // Cost per tick is the tier-2 cost divided by 20 with integer division, at least
                // 1. Level 1 with Magic 1500 costs 530 / 20 = 26 MP per tick.
                int mpCostPerTick = Math.max(1, scaledMpCostT2(500 + skillLevel * 30, mobMagic) / 20);

                // Running out of MP stops the cannon instead of firing a weaker beam.
                if (!mob.consumeMobMP(mpCostPerTick)) {
                    DarkWorldSkillData.stopCannon(mob.asEntity().m_20148_());
                    return;
                }

                Vec3 currentEyePos = mob.asEntity().m_146892_();
                Vec3 targetEyePos = target.m_146892_();
                Vec3 toTarget = targetEyePos.m_82546_(currentEyePos).m_82541_();

                DarkWorldSkillData.CannonState state = DarkWorldSkillData.getCannonState(mob.asEntity().m_20148_());
                // Without stored state, the beam starts pointing straight at the target.
                Vec3 currentDirection = state != null ? state.direction : toTarget;
                // Each tick blends the stored direction toward the target with factor 0.1 and
                // renormalizes, so the beam trails a moving target instead of snapping to it.
                Vec3 newDirection = currentDirection.m_165921_(toTarget, 0.1f).m_82541_();
                // The beam's origin sits 4 blocks in front of the eye along the new direction.
                Vec3 beamOrigin = currentEyePos.m_82549_(newDirection.m_82490_(4.0));

                DarkWorldSkillData.updateCannon(mob.asEntity().m_20148_(), beamOrigin, newDirection, damage);
            }

            // Places a dark field of radius 30 at the mob's position, keyed by its m_20148_ value.
            // It lasts 200 + 20 * level ticks, which is 220 ticks at level 1.
            private void executeDarkWorld(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Level 1 with Magic 1500 gives scaledDamageT2(55, 1500) = 55.
                float damage = scaledDamageT2(50 + skillLevel * 5, mob.getStatMagic());
                int radius = 30;
                int duration = 200 + skillLevel * 20;

                DarkWorldSkillData.addField(mob.asEntity().m_20148_(),
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        radius, duration, damage, mob.asEntity().m_9236_().m_46472_());
            }
        });

        // ── Seismic Magic ──

        register("seismic_magic", new SkillExecutor() {
            // Seismic magic: six modes, all needing the magic prerequisite and a live target. The
            // meteorite, mode 6, works only between 10 and 50 blocks.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (!hasMagicPrerequisite(mob)) return false;
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 1 -> dist >= 5.0 && dist <= 20.0;
                    case 2 -> dist >= 0.0 && dist <= 15.0;
                    case 3 -> dist >= 0.0 && dist <= 25.0;
                    case 4 -> dist >= 0.0 && dist <= 30.0;
                    case 5 -> dist >= 0.0 && dist <= 15.0;
                    case 6 -> dist >= 10.0 && dist <= 50.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 6;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("seismic_magic", modeIndex);

                switch (modeIndex) {
                    case 1 -> executeFaultLine(mob, skillLevel);
                    case 2 -> executeEarthquake(mob, skillLevel);
                    case 3 -> executeRockAvalanche(mob, target, skillLevel);
                    case 4 -> executeRainOfSpears(mob, target, skillLevel);
                    case 5 -> executeMudSwamp(mob, skillLevel);
                    // Mode 6 only starts the meteorite; onHoldTick grows it and onHoldEnd brings
                    // it down.
                    case 6 -> MeteoriteHandler.startMeteorite(mob.asEntity());
                }
            }

            // Ticks the meteorite on every hold tick whatever the mode, and leaves the bookkeeping
            // to MeteoriteHandler.
            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                MeteoriteHandler.tickMeteorite(mob.asEntity());
            }

            // Releasing the hold crashes the meteorite, again without a mode check.
            @Override
            public void onHoldEnd(AldetoMob mob) {
                MeteoriteHandler.crashMeteorite(mob.asEntity());
            }

            // Schedules a crack running out along the mob's horizontal facing. Its length is 15 +
            // level blocks.
            private void executeFaultLine(AldetoMob mob, int skillLevel) {
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                // The y part is dropped before normalizing, so looking up or down does not tilt
                // the crack.
                Vec3 direction = new Vec3(lookVec.f_82479_, 0.0, lookVec.f_82481_).m_82541_();
                // Level 1 with Magic 3000 gives scaledDamageT3(1920, 3000) = 1920.
                float damage = scaledDamageT3(1800 + skillLevel * 120, mob.getStatMagic());
                int crackLength = 15 + skillLevel;
                FaultLineHandler.scheduleFaultLine(mob.asEntity(), direction, damage, crackLength, skillLevel);
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.6F);
            }

            // Schedules an earthquake of radius 8 around the mob. Per-tick damage is
            // scaledDamageT3(150 + 15 * level, Magic), which is 165 at level 1 with Magic 3000.
            private void executeEarthquake(AldetoMob mob, int skillLevel) {
                float damagePerTick = scaledDamageT3(150 + skillLevel * 15, mob.getStatMagic());
                double radius = 8.0;
                FaultLineHandler.scheduleEarthquake(mob.asEntity(), damagePerTick, radius, skillLevel);
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.3F);
            }

            // Drops stone boulders from 20 blocks above a point up to 20 blocks along the mob's
            // look, not at the target itself.
            private void executeRockAvalanche(AldetoMob mob, LivingEntity target, int skillLevel) {
                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 lookVec = mob.asEntity().m_20252_(1.0f);
                double range = 20.0;
                Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
                // Uses outline shapes and ignores fluids; if the ray hits no block, the full
                // 20-block end point is used.
                HitResult hitResult = mob.asEntity().m_9236_().m_45547_(new ClipContext(
                        eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mob.asEntity()));
                Vec3 targetPos = hitResult.m_6662_() == HitResult.Type.BLOCK ? hitResult.m_82450_() : targetVec;

                // 5 + level / 2 boulders, capped at 10. Level 4 gives 7, and level 10 reaches the
                // cap.
                int boulderCount = Math.min(10, 5 + skillLevel / 2);
                float damagePerBoulder = scaledDamageT3(300 + skillLevel * 30, mob.getStatMagic());
                Level level = mob.asEntity().m_9236_();

                // Boulder i drops i * 6 ticks after the cast, so ten boulders span 54 ticks.
                for (int i = 0; i < boulderCount; i++) {
                    int index = i;
                    runAfterTicks(mob.asEntity().m_20194_(), i * 6, () -> {
                        // A boulder is skipped when the caster fails the m_6084_ check by the time
                        // it is due.
                        if (!mob.asEntity().m_6084_()) return;
                        // Each boulder lands randomly within ±2 blocks of the chosen point on x
                        // and z.
                        double bx = targetPos.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 4.0;
                        double bz = targetPos.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 4.0;
                        double by = targetPos.f_82480_ + 20.0;
                        try {
                            // The constructor is looked up again for every boulder.
                            Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class
                                    .getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                            ctor.setAccessible(true);
                            FallingBlockEntity boulder = ctor.newInstance(level, bx, by, bz, Blocks.f_152550_.m_49966_());
                            boulder.f_31943_ = false;
                            boulder.f_31942_ = 1;
                            boulder.m_20334_(0.0, 0.0, 0.0);
                            level.m_7967_(boulder);
                            // The boulder is handed to MeteoriteHandler with its damage and the
                            // caster's m_20148_ value, which takes over its impact.
                            MeteoriteHandler.trackBoulder(boulder, damagePerBoulder, mob.asEntity().m_20148_());
                        } catch (Exception ex) {
                            // A failed reflection is logged and skips only that boulder; the
                            // others are still scheduled.
                            AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", ex);
                        }
                    });
                }

                // The sound plays at the impact point at cast time, before any boulder falls.
                level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                        SoundEvents.f_12447_, SoundSource.HOSTILE, 2.0F, 0.5F);
            }

            // Spawns spears from points behind the mob and fires them one by one at the target. It
            // works only in a ServerLevel.
            private void executeRainOfSpears(AldetoMob mob, LivingEntity target, int skillLevel) {
                if (!(mob.asEntity().m_9236_() instanceof ServerLevel serverLevel)) return;

                Vec3 mobEye = mob.asEntity().m_146892_();
                Vec3 toTarget = target.m_146892_().m_82546_(mobEye).m_82541_();
                Vec3 horizontalLook = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_).m_82541_();
                // When the target is almost straight above or below, the flattened vector has no
                // usable length, so +X is used as the facing.
                if (horizontalLook.m_82556_() < 0.001) {
                    horizontalLook = new Vec3(1.0, 0.0, 0.0);
                }
                Vec3 behindDir = new Vec3(-horizontalLook.f_82479_, 0.0, -horizontalLook.f_82481_).m_82541_();
                // Taking the cross product with world up gives a horizontal vector to the side of
                // the facing, used to spread the spears sideways.
                Vec3 right = horizontalLook.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();

                // 3 + level / 2 spears, capped at 8: level 4 gives 5, and level 10 reaches the
                // cap.
                int maxSpears = Math.min(8, 3 + skillLevel / 2);
                float damagePerSpear = scaledDamageT3(250 + skillLevel * 25, mob.getStatMagic());
                // The generator is seeded from the mob's m_20148_ value, so a given mob lays out
                // its spears the same way on every cast.
                Random rng = new Random(mob.asEntity().m_20148_().getLeastSignificantBits());

                // Spacing is scaled by the mob's standing size relative to 0.6 wide and 1.8 tall,
                // so larger mobs spread their spears wider and higher.
                net.minecraft.world.entity.EntityDimensions dims = mob.asEntity().m_6972_(net.minecraft.world.entity.Pose.STANDING);
                float widthScale = dims.f_20377_ / 0.6F;
                float heightScale = dims.f_20378_ / 1.8F;
                List<Vec3> origins = new ArrayList<>();
                for (int i = 0; i < maxSpears; i++) {
                    // The angle ranges over ±0.4π; its sine shifts a spear up to 1.5 width units
                    // to either side.
                    double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8;
                    double randomDist = (1.5 + rng.nextDouble() * 1.5) * widthScale;
                    double randomHeight = (1.0 + rng.nextDouble() * 2.0) * heightScale;
                    Vec3 circlePos = mob.asEntity().m_20182_()
                            .m_82549_(behindDir.m_82490_(randomDist))
                            .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5 * widthScale))
                            .m_82520_(0, randomHeight, 0);
                    origins.add(circlePos);
                }

                // Spear i fires i * 3 ticks after the cast.
                for (int i = 0; i < origins.size(); i++) {
                    Vec3 startPos = origins.get(i);
                    runAfterTicks(mob.asEntity().m_20194_(), i * 3, () -> {
                        if (!mob.asEntity().m_6084_()) return;
                        // Each spear aims at the target's m_146892_ position when it fires, not at
                        // cast time, so it follows a moving target.
                        Vec3 dirToTarget = target.m_146892_().m_82546_(startPos).m_82541_();
                        SeismicSpearHandler.spawnSpear(serverLevel, startPos, dirToTarget, damagePerSpear, mob.asEntity(), 3.0F);
                    });
                }

                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_12447_, SoundSource.HOSTILE, 1.5F, 0.8F);
            }

            // Creates a mud swamp of radius 12 at the mob's block, lasting 80 + 8 * level ticks,
            // and applies a status effect to everyone inside at once.
            private void executeMudSwamp(AldetoMob mob, int skillLevel) {
                net.minecraft.core.BlockPos centerPos = mob.asEntity().m_20183_();
                int duration = 80 + skillLevel * 8;
                MudSwampHandler.createSwamp(mob.asEntity().m_9236_(), centerPos, 12, duration, mob.asEntity());
                if (mob.asEntity().m_9236_() instanceof ServerLevel) {
                    // The box is the centre block grown by 12 horizontally and 2 vertically, a
                    // flat slab around the swamp.
                    AABB swampAABB = new AABB(centerPos).m_82377_(12, 2, 12);
                    for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, swampAABB,
                            e -> e.m_6084_() && e != mob.asEntity())) {
                        // Effect f_19597_ at amplifier 2 for the full swamp duration, with both
                        // visibility flags false.
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        centerPos.m_123341_(), centerPos.m_123342_(), centerPos.m_123343_(),
                        SoundEvents.f_12390_, SoundSource.HOSTILE, 1.0F, 0.6F);
            }
        });

        // ── Terrain Magic ──

        register("terrain_magic", new SkillExecutor() {
            // Terrain magic: modes 2 to 4 only. getMaxMode reports 4, but mode 1 is always refused
            // here.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (!hasMagicPrerequisite(mob)) return false;
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 2 -> dist >= 0.0 && dist <= 20.0;
                    case 3 -> dist >= 0.0 && dist <= 10.0;
                    case 4 -> dist >= 0.0 && dist <= 15.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 4;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("terrain_magic", modeIndex);

                switch (modeIndex) {
                    case 2 -> executeTerrainSpear(mob, target, skillLevel);
                    case 3 -> executeFortressShell(mob, skillLevel);
                    case 4 -> executeTremorStep(mob, skillLevel);
                }
            }

            // Raises an earth spike at the target's position. Damage is scaledDamageT2(700 + 30 *
            // level, Magic), so level 1 with Magic 1500 gives 730.
            private void executeTerrainSpear(AldetoMob mob, LivingEntity target, int skillLevel) {
                float damage = scaledDamageT2(700f + skillLevel * 30f, mob.getStatMagic());
                Vec3 targetPos = target.m_20318_(1.0f);

                Vec3 lookVec = mob.asEntity().m_20252_(1.0f);
                Vec3 toTarget = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
                Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                double dot = toTarget.m_82526_(right);
                // The dot of the target direction with the look-right vector picks the curve. For
                // example 0.5 gives 1, -0.5 gives -1, and 0.1 falls in the dead zone and gives 0.
                int curvingDir = dot < -0.2 ? -1 : (dot > 0.2 ? 1 : 0);

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    EarthSpikeHandler.spawnSpike(serverLevel, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                            damage, curvingDir, mob.asEntity(), 2.0F);
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_12447_, SoundSource.HOSTILE, 1.0F, 0.6F);
            }

            // Spawns a FortressShellEntity with 200 + 50 * level health and registers it with
            // FortressShellHandler for 120 + 20 * level ticks.
            private void executeFortressShell(AldetoMob mob, int skillLevel) {
                float maxHp = 200 + skillLevel * 50;
                int duration = 120 + skillLevel * 20;

                FortressShellEntity shell = new FortressShellEntity(mob.asEntity().m_9236_(), mob.asEntity(), maxHp);
                mob.asEntity().m_9236_().m_7967_(shell);
                FortressShellHandler.addShell(mob.asEntity().m_20148_(), shell, duration);

                // The mob also gets effect f_19606_ at amplifier 2 for the same duration, with all
                // three display flags false.
                mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 2, false, false, false));

                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.5F);
            }

            // Schedules a tremor step along the mob's horizontal facing; damage and reach are left
            // to FaultLineHandler.
            private void executeTremorStep(AldetoMob mob, int skillLevel) {
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                Vec3 direction = new Vec3(lookVec.f_82479_, 0.0, lookVec.f_82481_).m_82541_();
                FaultLineHandler.scheduleTremorStep(mob.asEntity(), direction, skillLevel);
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11924_, SoundSource.HOSTILE, 1.5F, 0.3F);
            }
        });

        // ── Shadow Magic ──

        register("shadow_magic", new SkillExecutor() {
            // Shadow magic: only modes 5 and 6 are usable, although getMaxMode reports 6.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (!hasMagicPrerequisite(mob)) return false;
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 5 -> dist >= 10.0 && dist <= 25.0;
                    case 6 -> dist >= 5.0 && dist <= 20.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 6;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("shadow_magic", modeIndex);

                if (modeIndex == 5) executeShadowManipulation(mob, target, skillLevel);
                else if (modeIndex == 6) executeShadowSink(mob, target, skillLevel);
            }

            // Dark hit that randomly either shoves the target away or drags it toward the mob.
            private void executeShadowManipulation(AldetoMob mob, LivingEntity target, int skillLevel) {
                // Level 5 with Magic 300 gives scaledDamageT1(20, 300) = 20; with Magic 150 it
                // gives 10.
                float damage = scaledDamageT1(10 + skillLevel * 2, mob.getStatMagic());
                // A fair coin flip: true pushes, false pulls.
                boolean isPush = mob.asEntity().m_217043_().m_188499_();
                // Push or pull strength is 0.5 + 0.1 per level, so 1.0 at level 5.
                double strength = 0.5 + skillLevel * 0.1;

                StatManagerBypass.dealDamage(target, mob.asEntity(), damage,
                        DamageTypeRegistry.dark(mob.asEntity(), null), DamageElement.DARK);

                Vec3 direction = isPush
                        ? target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_()
                        : mob.asEntity().m_20182_().m_82546_(target.m_20182_()).m_82541_();
                // The impulse is added to the target's existing motion rather than replacing it.
                target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(strength)));
                target.f_19864_ = true;

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    Vec3 effectPos = target.m_20182_().m_82520_(0, 1, 0);
                    serverLevel.m_8767_(ParticleTypes.f_123785_,
                            effectPos.f_82479_, effectPos.f_82480_, effectPos.f_82481_,
                            20, 0.5, 0.5, 0.5, 0.05);
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.HOSTILE, 0.5f, 1.0f);
            }

            // Holds the target in place, then drops it 2 blocks and deals dark damage every 20
            // ticks for the rest of the duration.
            private void executeShadowSink(AldetoMob mob, LivingEntity target, int skillLevel) {
                int duration = 100 + skillLevel * 10;
                float tickDamage = scaledDamageT1(2.0f + skillLevel * 0.5f, mob.getStatMagic());

                // Effect f_19597_ at amplifier 255 for 30 ticks, together with the m_20242_(true)
                // flag on the next line, holds the target during the 10-tick wind-up.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 255, false, false));
                target.m_20242_(true);

                // Scheduled on the target's server; if the target fails the m_6084_ check by then,
                // the sink and the damage chain never start.
                runAfterTicks(target.m_20194_(), 10, () -> {
                    if (!target.m_6084_()) return;
                    Vec3 sinkPos = target.m_20182_().m_82492_(0, 2, 0);
                    target.m_6021_(sinkPos.f_82479_, sinkPos.f_82480_, sinkPos.f_82481_);
                    target.m_20242_(false);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false));
                    // The wind-up's 10 ticks are subtracted so the chain ends with the visible
                    // effect. Level 1 has a duration of 110, which leaves 100.
                    scheduleShadowSinkTick(target, mob.asEntity(), tickDamage, duration - 10);
                });

                mob.asEntity().m_9236_().m_6263_(null,
                        target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_215762_, SoundSource.HOSTILE, 1.0f, 0.3f);
            }

            // Recursive 20-tick chain. With remaining = 100, hits land at 20, 40, 60, 80 and 100
            // ticks, then the call with 0 stops, so 5 hits in total.
            private void scheduleShadowSinkTick(LivingEntity target, LivingEntity owner, float tickDamage, int remaining) {
                // The owner is checked only when the next tick is scheduled; a tick already queued
                // still deals damage if the owner dies in between.
                if (remaining <= 0 || !target.m_6084_() || !owner.m_6084_()) return;
                runAfterTicks(target.m_20194_(), 20, () -> {
                    if (!target.m_6084_()) return;
                    StatManagerBypass.dealDamage(target, owner, tickDamage,
                            DamageTypeRegistry.dark(owner, null), DamageElement.DARK);
                    scheduleShadowSinkTick(target, owner, tickDamage, remaining - 20);
                });
            }
        });

        // ── Terrain Attack (range 25) ──

        register("terrain_attack", new SkillExecutor() {
            // Single-mode area strike on whatever stands around the target, usable within 25
            // blocks.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                return mob.asEntity().m_20280_(target) <= 25.0 * 25.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("terrain_attack", modeIndex);

                // Flat 800 + 80 per level, not scaled by Magic: 880 at level 1.
                float damage = 800 + skillLevel * 80;
                // 3 + level / 3 targets: 3 at levels 1 and 2, and 6 at level 9.
                int numTargets = 3 + skillLevel / 3;
                Vec3 targetPos = target.m_20318_(1.0F);
                // A cube reaching 8 blocks in every direction from the target's position.
                AABB area = new AABB(targetPos, targetPos).m_82400_(8);
                int hit = 0;
                for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, area,
                        e -> e.m_6084_() && e != mob.asEntity())) {
                    // Entities are taken in the order the level returns them, and the rest of the
                    // list is ignored once the cap is reached.
                    if (hit >= numTargets) break;
                    StatManagerBypass.dealDamage(entity, mob.asEntity(), damage,
                            DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
                    hit++;
                }

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    for (int i = 0; i < 40; i++) {
                        double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                        double oy = serverLevel.f_46441_.m_188500_() * 3;
                        double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                        serverLevel.m_8767_(ParticleTypes.f_123762_,
                                targetPos.f_82479_ + ox, targetPos.f_82480_ + oy, targetPos.f_82481_ + oz,
                                1, 0.3, 0.3, 0.3, 0.02);
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.8F);
            }
        });

        // ── Energy Super Attack (range 10~30) ──

        register("energy_super_attack", new SkillExecutor() {
            // Explosive energy ball for targets 10 to 30 blocks away.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return dist >= 10.0 && dist <= 30.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("energy_super_attack", modeIndex);

                float magic = mob.getStatMagic();
                float baseDamage = 42.5f;
                // Magic 80 doubles the base: 42.5 * (1 + 80 / 80) = 85.
                float damage = baseDamage * (1.0f + magic / 80.0f);
                int lifetime = 200;
                // Speed is 0.5 at level 1 and 1.0 at level 10, rising by 1/18 per level.
                double speed = 0.5 + (skillLevel - 1) * 0.05555555555555555;

                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

                EnergyBallEntity ball = new EnergyBallEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, lifetime, true);
                ball.m_146884_(eyePos);
                ball.m_6686_(toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_, (float) speed, 0.0f);
                // The ball explodes with 3.0 and 0.5 as its explosion settings; the 200-tick
                // lifetime above limits how long it flies.
                ball.setExplosion(3.0f, 0.5f);
                mob.asEntity().m_9236_().m_7967_(ball);

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123797_,
                            eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_,
                            30, 0.5, 0.5, 0.5, 0.1);
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5F, 0.5F);
            }
        });

        // ── Magic Power Super Attack (range 15) ──

        register("magic_power_super_attack", new SkillExecutor() {
            // Burst around the mob, allowed whenever a target is within 15 blocks.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                return mob.asEntity().m_20280_(target) <= 15.0 * 15.0;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("magic_power_super_attack", modeIndex);

                float attackStat = mob.getStatAttack();
                // Attack 100 gives 100 * 0.15 * 10 = 150, as EARTH-element damage.
                float damage = attackStat * 0.15f * 10.0f;
                float radius = 2.5f;

                // The area is the mob's own box grown by 2.5, centred on the mob, so the target is
                // hit only if it is that close.
                AABB aoeBox = mob.asEntity().m_20191_().m_82400_(radius);
                for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, aoeBox,
                        e -> e.m_6084_() && e != mob.asEntity())) {
                    StatManagerBypass.dealDamage(entity, mob.asEntity(), damage,
                            DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
                }

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123813_,
                            mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                            10, 1.0, 1.0, 1.0, 0.1);
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.3F);
            }
        });

        // ── Dimensional Maneuvering ──

        register("dimensional_maneuvering", (mob, target, skillLevel, modeIndex) -> {
            if (mob.asEntity().m_9236_().f_46443_) return;
            mob.triggerAttackAnimation("dimensional_maneuvering", modeIndex);

            // The animation has already played, so a call without a live target still animates but
            // does not move the mob.
            if (target == null || !target.m_6084_()) return;
            Vec3 mobPos = mob.asEntity().m_20182_();
            Vec3 targetPos = target.m_20182_();
            Vec3 direction = targetPos.m_82546_(mobPos).m_82541_();
            double distance = mobPos.m_82554_(targetPos);
            // Half the distance, capped at 15: a target 10 blocks away gives a 5-block jump, and
            // one 40 blocks away gives 15.
            double teleportDist = Math.min(distance * 0.5, 15.0);
            Vec3 newPos = mobPos.m_82549_(direction.m_82490_(teleportDist));
            // The new position lies on the straight line to the target, so y changes with it and
            // the mob can end up above or below the ground.
            mob.asEntity().m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

            if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                        20, 0.5, 0.5, 0.5, 0.1);
            }
            mob.asEntity().m_9236_().m_6263_(null,
                    mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                    SoundEvents.f_11757_, SoundSource.HOSTILE, 0.3F, 1.2F);
        });

        // ── Magic Warfare (usable while not already active) ──

        register("magic_warfare", new SkillExecutor() {
            // Ignores target and distance, so the skill is offered whenever the warfare flag is
            // off.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                return !mob.isMagicWarfareActive();
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("magic_warfare", modeIndex);
                // The flag stays on until something outside this executor clears it; this skill
                // only ever sets it.
                mob.setMagicWarfareActive(true);
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11887_, SoundSource.HOSTILE, 0.5F, 1.5F);
                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123809_,
                            mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                            30, 0.5, 0.5, 0.5, 0.05);
                }
            }
        });

        // ── Earth Wyrm ──

        register("earth_wyrm", new SkillExecutor() {
            // Standalone earth wyrm: only mode 1 (5 to 25 blocks) and mode 5 (0 to 12 blocks) are
            // usable, out of a getMaxMode of 5.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 1 -> dist >= 5.0 && dist <= 25.0;
                    case 5 -> dist >= 0.0 && dist <= 12.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                // Turns to face the target first, which matters for mode 5 because the breath aims
                // along the look vector.
                if (mob.asEntity() instanceof net.minecraft.world.entity.Mob mobEntity) {
                    mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                }
                mob.triggerAttackAnimation("earth_wyrm", modeIndex);
                switch (modeIndex) {
                    case 1 -> executePebbleBreath(mob, target, skillLevel);
                    // This copy of the cataclysm breath does not trigger the animation a second
                    // time.
                    case 5 -> executeCataclysmBreath(mob, skillLevel);
                }
            }

            // Same pebble shot as the earth dragon's wyrm form: (20 + 3 * level) * (1 + Magic /
            // 1800) damage at speed 1.2 + 0.05 * level.
            private void executePebbleBreath(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                float baseDamage = 20 + skillLevel * 3;
                float damage = baseDamage * (1.0F + magic / 1800.0F);
                double speed = 1.2 + skillLevel * 0.05;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();

                PebbleProjectileEntity pebble = new PebbleProjectileEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 0.3F);
                pebble.m_6034_(eyePos.f_82479_, eyePos.f_82480_ - 0.1, eyePos.f_82481_);
                pebble.m_20334_(direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed);
                mob.asEntity().m_9236_().m_7967_(pebble);
                mob.asEntity().m_5496_(SoundEvents.f_12447_, 0.8F, 0.6F);
            }

            // Same 8-block, 60-degree cone breath as the earth dragon's wyrm form, with damage (5
            // + level) * (1 + Magic / 2000).
            private void executeCataclysmBreath(AldetoMob mob, int skillLevel) {
                float magic = mob.getStatMagic();
                float damage = (5.0F + skillLevel * 1.0F) * (1.0F + magic / 2000.0F);
                float coneRange = 8.0F;
                float coneAngleDegrees = 60.0F;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        new AABB(eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange),
                        e -> e != mob.asEntity() && e.m_6084_());

                for (LivingEntity t : entities) {
                    Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());
                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dotProduct))));
                        if (angleDegrees <= coneAngleDegrees / 2) {
                            t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                        }
                    }
                }
                if (mob.asEntity().m_9236_() instanceof ServerLevel sl) {
                    for (int i = 0; i < 15 + skillLevel * 3; i++) {
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2.0 * Math.PI;
                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;
                        sl.m_8767_(ParticleTypes.f_123796_, px, py, pz, 0, 0.0, 0.0, 0.0, 0.01);
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 0.8F);
            }
        });

        // ── Fire Wyrm ──

        register("fire_wyrm", new SkillExecutor() {
            // Fire wyrm: five modes, with plain distance bands except modes 2 and 4.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 1 -> dist >= 5.0 && dist <= 25.0;
                    // Self-heal mode: below half health with some yellow SP. execute has no branch
                    // for it; the healing happens in onHoldTick.
                    case 2 -> mob.asEntity().m_21223_() < mob.asEntity().m_21233_() * 0.5 && mob.getCurrentSPYellow() > 0;
                    case 3 -> dist >= 0.0 && dist <= 12.0;
                    case 4 -> true; // Flame Wrap toggle always available
                    case 5 -> dist >= 0.0 && dist <= 20.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 5;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                if (mob.asEntity() instanceof net.minecraft.world.entity.Mob mobEntity) {
                    mobEntity.m_21563_().m_24960_(target, 30.0F, 30.0F);
                }
                // The mob turns toward the target before animating, so the breath modes, which aim
                // along the look vector, point at the target.
                mob.triggerAttackAnimation("fire_wyrm", modeIndex);
                switch (modeIndex) {
                    case 1 -> executeFireball(mob, target, skillLevel);
                    case 3 -> executeFlameBreath(mob, skillLevel);
                    // Toggles the flag, so two uses in a row switch Flame Wrap on and then off
                    // again.
                    case 4 -> mob.setFlameWrapActive(!mob.isFlameWrapActive());
                    case 5 -> executeInfernoBreath(mob, skillLevel);
                }
            }

            // While channelling, converts a slice of SP to health whenever channelTicks is a
            // multiple of 20; it runs whatever mode started the hold.
            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                // Convert SP to HP every 20 ticks while channeling
                if (channelTicks % 20 == 0) {
                    // Max SP / 50 per step, at least 1 and at most what remains. Max 500 gives 10
                    // SP, which heals 6.
                    int spToConvert = Math.min(mob.getCurrentSPYellow(), Math.max(1, mob.getStatSPYellow() / 50));
                    if (spToConvert > 0 && mob.consumeMobSP(spToConvert)) {
                        mob.asEntity().m_5634_(spToConvert * 0.6f);
                    }
                }
            }

            // Fireball aimed at the target's mid-height. Damage (50 + 8 * level) * (1 + Magic /
            // 1800): level 5 with Magic 900 gives 135.
            private void executeFireball(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                float baseDamage = 50 + skillLevel * 8;
                float damage = baseDamage * (1.0F + magic / 1800.0F);
                // Speed is 1.05 at level 1, and the value becomes the projectile's velocity
                // directly, with no spread.
                double speed = 1.0 + skillLevel * 0.05;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();

                FireballProjectileEntity fireball = new FireballProjectileEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 0.4F);
                fireball.m_6034_(eyePos.f_82479_, eyePos.f_82480_ - 0.1, eyePos.f_82481_);
                fireball.m_20334_(direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed);
                mob.asEntity().m_9236_().m_7967_(fireball);
                mob.asEntity().m_5496_(SoundEvents.f_11932_, 0.8F, 0.7F);
            }

            // Cone breath reaching 10 blocks, 35 degrees either side of the look line. Damage (8 +
            // 1.5 * level) * (1 + Magic / 2000), so 15.5 at level 5 with Magic 1000.
            private void executeFlameBreath(AldetoMob mob, int skillLevel) {
                float magic = mob.getStatMagic();
                float damage = (8.0F + skillLevel * 1.5F) * (1.0F + magic / 2000.0F);
                float coneRange = 10.0F;
                float coneAngleDegrees = 70.0F;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        new AABB(eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange),
                        e -> e != mob.asEntity() && e.m_6084_());

                for (LivingEntity t : entities) {
                    Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());
                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dotProduct))));
                        if (angleDegrees <= coneAngleDegrees / 2) {
                            t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                            t.m_20254_(3);
                        }
                    }
                }
                if (mob.asEntity().m_9236_() instanceof ServerLevel sl) {
                    // 20 + 4 per level flame particles, spread through the cone like the earth
                    // breaths.
                    for (int i = 0; i < 20 + skillLevel * 4; i++) {
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2.0 * Math.PI;
                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;
                        sl.m_8767_(ParticleTypes.f_123744_, px, py, pz, 0, 0.0, 0.0, 0.0, 0.01);
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.6F);
            }

            // Widest breath in the file: 16 blocks and 50 degrees either side. Damage (15 + 3 *
            // level) * (1 + Magic / 1500), so 45 at level 5 with Magic 1500.
            private void executeInfernoBreath(AldetoMob mob, int skillLevel) {
                float magic = mob.getStatMagic();
                float damage = (15 + skillLevel * 3) * (1.0F + magic / 1500.0F);
                float coneRange = 16.0F;
                float coneAngleDegrees = 100.0F;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F).m_82541_();

                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        new AABB(eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange),
                        e -> e != mob.asEntity() && e.m_6084_());

                for (LivingEntity t : entities) {
                    Vec3 toTarget = t.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(t.m_20182_());
                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dotProduct))));
                        if (angleDegrees <= coneAngleDegrees / 2) {
                            t.m_6469_(t.m_269291_().m_269333_(mob.asEntity()), damage);
                            t.m_20254_(5);
                        }
                    }
                }
                if (mob.asEntity().m_9236_() instanceof ServerLevel sl) {
                    // 50 + 8 per level particles, and each third one, i = 0, 3, 6 and so on, adds
                    // a second particle type at the same spot.
                    for (int i = 0; i < 50 + skillLevel * 8; i++) {
                        double dist = 1.0 + sl.f_46441_.m_188500_() * (coneRange - 1.0);
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        double theta = sl.f_46441_.m_188500_() * 2.0 * Math.PI;
                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + Math.cos(theta) * maxRadius * 0.5;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist - 0.2;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + Math.sin(theta) * maxRadius * 0.5;
                        sl.m_8767_(ParticleTypes.f_123744_, px, py, pz, 0, 0.0, 0.0, 0.0, 0.02);
                        if (i % 3 == 0) {
                            sl.m_8767_(ParticleTypes.f_123755_, px, py, pz, 0, 0.0, 0.0, 0.0, 0.01);
                        }
                    }
                }
                mob.asEntity().m_9236_().m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.5F);
            }
        });

        // ── Earth Magic ──

        register("earth_magic", new SkillExecutor() {
            // Earth magic: three modes, all needing the magic prerequisite, a live target and at
            // least 3 blocks of distance.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (!hasMagicPrerequisite(mob)) return false;
                if (target == null || !target.m_6084_()) return false;
                double dist = mob.asEntity().m_20270_(target);
                return switch (modeIndex) {
                    case 1 -> dist >= 3.0 && dist <= 20.0;
                    case 2 -> dist >= 3.0 && dist <= 15.0;
                    case 3 -> dist >= 3.0 && dist <= 15.0;
                    default -> false;
                };
            }

            @Override
            public int getMaxMode() {
                return 3;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("earth_magic", modeIndex);
                switch (modeIndex) {
                    case 1 -> executeEarthBall(mob, target, skillLevel);
                    case 2 -> executeEarthSpear(mob, target, skillLevel);
                    case 3 -> executeStonePebbleRain(mob, target, skillLevel);
                }
            }

            // Earth ball fired at the target's mid-height point.
            private void executeEarthBall(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                float baseDamage = 15.0F + skillLevel * 1.5F;
                // The Magic divisor is only 300, so Magic 300 doubles the base: level 10 gives 30
                // * 2 = 60.
                float damage = baseDamage * (1.0F + magic / 300.0F);
                double speed = 1.2 + skillLevel * 0.05;

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(eyePos).m_82541_();

                EarthBallProjectileEntity ball = new EarthBallProjectileEntity(
                        mob.asEntity().m_9236_(), mob.asEntity(), damage, 1.2F, 0.3F);
                ball.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
                // Launched with no spread, at 1.25 at level 1.
                ball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, (float) speed, 0.0f);
                mob.asEntity().m_9236_().m_7967_(ball);
                mob.asEntity().m_5496_(SoundEvents.f_12447_, 0.8F, 1.2F);
            }

            // Earth spike at the target's position. Damage (30 + 3 * level) * (1 + Magic / 300),
            // so 66 at level 1 with Magic 300.
            private void executeEarthSpear(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                float baseDamage = 30.0F + skillLevel * 3.0F;
                float damage = baseDamage * (1.0F + magic / 300.0F);
                Vec3 targetPos = target.m_20318_(1.0F);

                Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
                Vec3 toTarget = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
                Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                double dot = toTarget.m_82526_(right);
                // Same left-right dead zone as the terrain spear: a dot within ±0.2 gives a
                // straight spike.
                int curvingDir = dot < -0.2 ? -1 : (dot > 0.2 ? 1 : 0);

                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    EarthSpikeHandler.spawnSpike(serverLevel, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                            damage, curvingDir, mob.asEntity(), 2.0F);
                }
                mob.asEntity().m_5496_(SoundEvents.f_12447_, 0.8F, 0.8F);
            }

            // Fires a small volley of pebbles along the look direction, each slightly jittered.
            private void executeStonePebbleRain(AldetoMob mob, LivingEntity target, int skillLevel) {
                float magic = mob.getStatMagic();
                // 3 + level / 3 pebbles, capped at 5: 3 at level 1, 4 at level 3, 5 from level 6
                // up.
                int count = Math.min(5, 3 + skillLevel / 3);

                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 lookVec = mob.asEntity().m_20252_(1.0F);

                for (int i = 0; i < count; i++) {
                    // Each offset is within ±0.14 radians, about ±8 degrees, and is drawn
                    // separately for every pebble.
                    double yawOffset = (mob.asEntity().m_9236_().f_46441_.m_188500_() - 0.5) * 0.28;
                    double pitchOffset = (mob.asEntity().m_9236_().f_46441_.m_188500_() - 0.5) * 0.28;
                    // The look vector is rotated by the two offsets and renormalized, giving a
                    // narrow random spread around where the mob faces.
                    Vec3 direction = lookVec.m_82524_((float) yawOffset).m_82496_((float) pitchOffset).m_82541_();

                    float baseDamage = 6.0F + skillLevel * 0.6F;
                    // Level 5 with Magic 300 gives (6 + 3) * 2 = 18 per pebble.
                    float damage = baseDamage * (1.0F + magic / 300.0F);

                    EarthBallProjectileEntity pebble = new EarthBallProjectileEntity(
                            mob.asEntity().m_9236_(), mob.asEntity(), damage, 1.0F, 0.1F);
                    pebble.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
                    // Velocity is set directly at length 1.0, with no separate spread argument.
                    pebble.m_20256_(direction.m_82490_(1.0));
                    mob.asEntity().m_9236_().m_7967_(pebble);
                }
                mob.asEntity().m_5496_(SoundEvents.f_12442_, 0.8F, 0.8F);
            }
        });

        // ── Petrifying Demon Eye (range 20) ──

        register("petrifying_demon_eye", new SkillExecutor() {
            // Petrifying gaze usable within 20 blocks. execute only starts the animation; all
            // damage comes from onHoldTick while the skill is held.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                return mob.asEntity().m_20270_(target) <= 20.0;
            }

            @Override
            public int getMaxMode() {
                return 1;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("petrifying_demon_eye", modeIndex);
            }

            // Each held tick pays MP and then damages every visible entity in a 70-degree cone up
            // to 20 blocks along the mob's look.
            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                int skillLevel = MobSkillRunner.getSkillLevel(mob, "petrifying_demon_eye");
                float magic = mob.getStatMagic();

                // Level 10 with Magic 300 gives 0.2 * 10 * 2 / 20 = 0.2 per tick, which is 4 per
                // second.
                float baseDamage = 0.2f * (1.0f + skillLevel * 0.9f);
                float damagePerTick = baseDamage * (1.0f + magic / 300.0f) / 20.0f;
                float mpCostPerTick = 0.1f * (1.0f + skillLevel * 0.9f) / 20.0f;
                // The raw cost stays far below 0.5 at normal levels (0.05 at level 10), so
                // rounding gives 0 and the floor makes it 1 MP per tick.
                int mpToConsume = Math.max(1, Math.round(mpCostPerTick));

                // Without MP, the tick does nothing and the hold continues.
                if (!mob.consumeMobMP(mpToConsume)) return;

                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 lookVec = mob.asEntity().m_20252_(1.0f).m_82541_();
                float range = 20.0f;
                float coneAngle = 70.0f;

                // Candidates come from the mob's box grown by 20, and each must also pass m_6087_.
                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        mob.asEntity().m_20191_().m_82400_(range),
                        t -> t != mob.asEntity() && t.m_6084_() && t.m_6087_());

                double maxAngleRadians = Math.toRadians(coneAngle / 2.0);
                for (LivingEntity t : entities) {
                    Vec3 targetPos = t.m_20299_(1.0f);
                    Vec3 toTarget = targetPos.m_82546_(eyePos);
                    double distanceSq = toTarget.m_82556_();
                    // Beyond 20 blocks, or nearly on top of the eye, the entity is skipped; the
                    // second check keeps a zero-length vector from being normalized.
                    if (distanceSq > range * range || distanceSq < 0.0001) continue;
                    Vec3 dirToTarget = toTarget.m_82541_();
                    // acos of the clamped dot product gives the angle to the look line; more than
                    // 35 degrees is outside the cone.
                    double angleToTarget = Math.acos(Math.max(-1.0, Math.min(1.0, lookVec.m_82526_(dirToTarget))));
                    if (angleToTarget > maxAngleRadians) continue;

                    net.minecraft.world.phys.BlockHitResult rayTrace = mob.asEntity().m_9236_().m_45547_(
                            new net.minecraft.world.level.ClipContext(
                                    eyePos, targetPos,
                                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                                    mob.asEntity()));
                    // A ray from eye to eye through collision shapes must reach the target without
                    // hitting a block, so walls block the gaze.
                    if (rayTrace.m_6662_() == HitResult.Type.MISS) {
                        DamageSource source = DamageTypeRegistry.fromElement(DamageElement.PETRIFICATION, mob.asEntity(), null);
                        t.m_6469_(source, damagePerTick);
                    }
                }
            }

            @Override
            public void onHoldEnd(AldetoMob mob) {
                // No cleanup needed
            }
        });

        // ── Petrifying Evil Eye (range 20) ──

        register("petrifying_evil_eye", new SkillExecutor() {
            // Identical to petrifying_demon_eye in range, cone, cost and damage, registered under
            // its own id.
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                return mob.asEntity().m_20270_(target) <= 20.0;
            }

            @Override
            public int getMaxMode() {
                return 1;
            }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;
                mob.triggerAttackAnimation("petrifying_evil_eye", modeIndex);
            }

            @Override
            public void onHoldTick(AldetoMob mob, int channelTicks) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                // Reads this skill's own level, so the two eye skills scale independently.
                int skillLevel = MobSkillRunner.getSkillLevel(mob, "petrifying_evil_eye");
                float magic = mob.getStatMagic();

                float baseDamage = 0.2f * (1.0f + skillLevel * 0.9f);
                float damagePerTick = baseDamage * (1.0f + magic / 300.0f) / 20.0f;
                float mpCostPerTick = 0.1f * (1.0f + skillLevel * 0.9f) / 20.0f;
                int mpToConsume = Math.max(1, Math.round(mpCostPerTick));

                if (!mob.consumeMobMP(mpToConsume)) return;

                Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
                Vec3 lookVec = mob.asEntity().m_20252_(1.0f).m_82541_();
                float range = 20.0f;
                float coneAngle = 70.0f;

                List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class,
                        mob.asEntity().m_20191_().m_82400_(range),
                        t -> t != mob.asEntity() && t.m_6084_() && t.m_6087_());

                double maxAngleRadians = Math.toRadians(coneAngle / 2.0);
                for (LivingEntity t : entities) {
                    Vec3 targetPos = t.m_20299_(1.0f);
                    Vec3 toTarget = targetPos.m_82546_(eyePos);
                    double distanceSq = toTarget.m_82556_();
                    if (distanceSq > range * range || distanceSq < 0.0001) continue;
                    Vec3 dirToTarget = toTarget.m_82541_();
                    double angleToTarget = Math.acos(Math.max(-1.0, Math.min(1.0, lookVec.m_82526_(dirToTarget))));
                    if (angleToTarget > maxAngleRadians) continue;

                    net.minecraft.world.phys.BlockHitResult rayTrace = mob.asEntity().m_9236_().m_45547_(
                            new net.minecraft.world.level.ClipContext(
                                    eyePos, targetPos,
                                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                                    mob.asEntity()));
                    if (rayTrace.m_6662_() == HitResult.Type.MISS) {
                        DamageSource source = DamageTypeRegistry.fromElement(DamageElement.PETRIFICATION, mob.asEntity(), null);
                        t.m_6469_(source, damagePerTick);
                    }
                }
            }

            @Override
            public void onHoldEnd(AldetoMob mob) {
                // No cleanup needed
            }
        });
    }

    /**
     * Has no instances; everything is reached through the static members.
     */
    private MobSkillExecutors() {}

    /**
     * Runs the task on the server thread once the given number of server ticks have passed.
     */
    private static void runAfterTicks(net.minecraft.server.MinecraftServer server, int ticks, Runnable task) {
        // Hands the task to ShockwaveScheduler with server.m_129783_() as the level, so the delay
        // counts that level's ticks.
        com.aldeto.mod.util.ShockwaveScheduler.schedule(server.m_129783_(), ticks, task);
    }

    public static void register(String id, SkillExecutor executor) {
        // Any id can be added or overwritten at any time, including ids that the static block
        // already filled.
        EXECUTORS.put(id, executor);
    }

    public static SkillExecutor get(String id) {
        // Returns null for an id that was never registered, so callers must handle a missing
        // executor.
        return EXECUTORS.get(id);
    }

    /**
     * Check if the mob has the prerequisite skills to use magic-based skills.
     * Returns true if the mob has {@code height_of_occultism} OR both
     * {@code magic_power_perception} AND ({@code magic_power_operation},
     * {@code precise_magic_power_operation}, or {@code detection}).
     */
    public static boolean hasMagicPrerequisite(AldetoMob mob) {
        // A mob with only magic_power_perception fails. Adding detection at any level makes it
        // pass, and height_of_occultism alone passes.
        Map<String, Integer> skills = mob.getMobSkills();
        if (skills.getOrDefault("height_of_occultism", 0) > 0) return true;
        boolean hasPerception = skills.getOrDefault("magic_power_perception", 0) > 0;
        boolean hasOperation = skills.getOrDefault("magic_power_operation", 0) > 0
            || skills.getOrDefault("precise_magic_power_operation", 0) > 0
            || skills.getOrDefault("detection", 0) > 0;
        return hasPerception && hasOperation;
    }

    /**
     * Scales a Tier 1 damage value by the mob's Magic stat (minimum 1).
     * Formula: {@code baseDamage * magic / 300}.
     */
    public static float scaledDamageT1(float baseDamage, int magic) {
        // Base 20 with Magic 150 gives 20 * 150 / 300 = 10; with Magic 0 the floor of 1 applies.
        return Math.max(1, baseDamage * magic / 300.0f);
    }

    /**
     * Scales a Tier 2 damage value by the mob's Magic stat (minimum 1).
     * Formula: {@code baseDamage * magic / 1500}.
     */
    public static float scaledDamageT2(float baseDamage, int magic) {
        // Base 550 with Magic 1500 gives 550, and with Magic 750 it gives 275.
        return Math.max(1, baseDamage * magic / 1500.0f);
    }

    /**
     * Scales a Tier 3 damage value by the mob's Magic stat (minimum 1).
     * Formula: {@code baseDamage * magic / 3000}.
     */
    public static float scaledDamageT3(float baseDamage, int magic) {
        // Base 1920 with Magic 3000 gives 1920, and with Magic 1500 it gives 960.
        return Math.max(1, baseDamage * magic / 3000.0f);
    }

    /**
     * Scales a Tier 1 MP cost by the mob's Magic stat (minimum 1).
     * Formula: {@code baseMpCost * magic / 300}.
     */
    public static int scaledMpCostT1(int baseMpCost, int magic) {
        // baseMpCost * magic is multiplied in int arithmetic before the float division. Base 30
        // with Magic 150 gives 15.
        return Math.max(1, Math.round(baseMpCost * magic / 300.0f));
    }

    /**
     * Scales a Tier 2 MP cost by magic.
     * Formula: {@code baseMpCost * magic / 1500}.
     */
    public static int scaledMpCostT2(int baseMpCost, int magic) {
        // Base 530 with Magic 1500 gives 530, which the dark cannon then divides by 20 for its
        // per-tick cost.
        return Math.max(1, Math.round(baseMpCost * magic / 1500.0f));
    }

    /**
     * Scales a Tier 3 MP cost by magic.
     * Formula: {@code baseMpCost * magic / 3000}.
     */
    public static int scaledMpCostT3(int baseMpCost, int magic) {
        // Base 300 with Magic 1000 gives 100; the result is at least 1 even with Magic 0.
        return Math.max(1, Math.round(baseMpCost * magic / 3000.0f));
    }
}
