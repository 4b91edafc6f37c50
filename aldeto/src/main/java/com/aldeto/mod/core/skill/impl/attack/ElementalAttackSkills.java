/*
 * Builds the set of per-element attack skills. A static factory creates one instance of each
 * nested ElementalAttackSkill subclass. Each subclass only supplies data to its parent: an id,
 * display name and icon through the constructor, plus a description, a DamageElement, and a pair
 * of hooks that read and write that element's own on/off flag in PlayerSpiderData. The subclasses
 * declare no fields, so the on/off state they consult is kept per player in PlayerSpiderData. A
 * few subclasses also override evolution, recoil or durability-penalty hooks to depart from the
 * parent's defaults.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.logic.DamageElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Holder for the factory and the nested skill classes. It is final and has a private constructor,
 * so it cannot be subclassed or instantiated.
 */
public final class ElementalAttackSkills {

	/**
	 * Private so no ElementalAttackSkills object can be created; only the static members are used.
	 */
	private ElementalAttackSkills() {
	}

	/**
	 * Each call returns a new ArrayList holding fourteen newly constructed skills in the fixed
	 * order below. Callers therefore get their own objects and may change the list without
	 * affecting later calls. A new element needs both a nested class and a line here, or it will
	 * not appear in the result.
	 */
	public static List<ElementalAttackSkill> createAll() {
		List<ElementalAttackSkill> skills = new ArrayList<>();
		skills.add(new HereticAttackSkill());
		skills.add(new FireAttackSkill());
		skills.add(new WaterAttackSkill());
		skills.add(new IceAttackSkill());
		skills.add(new WindAttackSkill());
		skills.add(new EarthAttackSkill());
		skills.add(new LightningAttackSkill());
		skills.add(new LightAttackSkill());
		skills.add(new DarkAttackSkill());
		skills.add(new HeavyAttackSkill());
		skills.add(new PoisonAttackSkill());
		skills.add(new ParalysisAttackSkill());
		skills.add(new RotAttackSkill());
		skills.add(new AcidAttackSkill());
		return skills;
	}

	/**
	 * The id string heresy_attack is written twice, once in the constructor and once in
	 * getSkillId, and both must change together if it is renamed. The icon path is a separate
	 * string.
	 */
	public static class HereticAttackSkill extends ElementalAttackSkill {
		public HereticAttackSkill() {
			super("heresy_attack", "Heretic Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/heretic_attack.png"));
		}

		@Override
		public String getDescription() {
			return "A forbidden art that lets one's strikes pierce the veil, striking at the very soul of the afflicted.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.HERESY;
		}

		/**
		 * Returns the same string that the constructor passes as the id. In every class here the
		 * two match, so a rename must update both places.
		 */
		@Override
		protected String getSkillId() {
			return "heresy_attack";
		}

		/**
		 * Reads this element's flag straight from the player's data. data is dereferenced without
		 * a null check, so callers must pass a non-null PlayerSpiderData.
		 */
		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isHereticAttackActive();
		}

		/**
		 * Writes the same flag that isActive reads, so a toggle made here is what isActive reports
		 * next.
		 */
		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setHereticAttackActive(active);
		}

		/**
		 * Both canSkillEvolve and canEvolve return false here. Only this class and RotAttackSkill
		 * override this pair; every other element keeps whatever the parent returns.
		 */
		@Override
		public boolean canSkillEvolve() {
			return false;
		}

		@Override
		public boolean canEvolve() {
			return false;
		}
	}

	/**
	 * Fire and most classes below follow the same plain pattern: constructor data, description,
	 * element, id and a flag pair. Evolution, recoil and durability are left to the parent.
	 */
	public static class FireAttackSkill extends ElementalAttackSkill {
		public FireAttackSkill() {
			super("fire_attack", "Fire Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/fire_attack.png"));
		}

		@Override
		public String getDescription() {
			return "The fury of an eternal inferno courses through your strikes, searing all that is touched with unrelenting heat.";
		}

		/**
		 * Ties this skill to one damage element. Each of the fourteen classes returns a different
		 * DamageElement constant, so the element alone identifies the skill.
		 */
		@Override
		public DamageElement getElement() {
			return DamageElement.FIRE;
		}

		@Override
		protected String getSkillId() {
			return "fire_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isFireAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setFireAttackActive(active);
		}
	}

	public static class WaterAttackSkill extends ElementalAttackSkill {
		public WaterAttackSkill() {
			super("water_attack", "Water Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/water_attack.png"));
		}

		@Override
		public String getDescription() {
			return "The relentless force of a thousand crashing tides flows through your blows, eroding all resistance.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.WATER;
		}

		@Override
		protected String getSkillId() {
			return "water_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isWaterAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setWaterAttackActive(active);
		}
	}

	public static class IceAttackSkill extends ElementalAttackSkill {
		public IceAttackSkill() {
			super("ice_attack", "Ice Attack", new ResourceLocation("aldeto", "textures/gui/skills/ice_attack.png"));
		}

		@Override
		public String getDescription() {
			return "A bone-chilling frost clings to your fists, sapping warmth and life from those who dare stand before you.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.ICE;
		}

		@Override
		protected String getSkillId() {
			return "ice_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isIceAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setIceAttackActive(active);
		}
	}

	public static class WindAttackSkill extends ElementalAttackSkill {
		public WindAttackSkill() {
			super("wind_attack", "Wind Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/wind_attack.png"));
		}

		@Override
		public String getDescription() {
			return "Cutting gales spiral around each strike, turning the air itself into a lethal blade.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.WIND;
		}

		@Override
		protected String getSkillId() {
			return "wind_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isWindAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setWindAttackActive(active);
		}
	}

	public static class EarthAttackSkill extends ElementalAttackSkill {
		public EarthAttackSkill() {
			super("earth_attack", "Earth Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/earth_attack.png"));
		}

		@Override
		public String getDescription() {
			return "The weight of mountains flows through your arms, grounding your blows with unstoppable, crushing force.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.EARTH;
		}

		@Override
		protected String getSkillId() {
			return "earth_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isEarthAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setEarthAttackActive(active);
		}
	}

	public static class LightningAttackSkill extends ElementalAttackSkill {
		public LightningAttackSkill() {
			super("lightning_attack", "Lightning Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/lightning_attack.png"));
		}

		@Override
		public String getDescription() {
			return "Arcs of crackling electricity dance between your fingers, unleashing the wrath of a thunderstorm upon each foe.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.LIGHTNING;
		}

		@Override
		protected String getSkillId() {
			return "lightning_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isLightningAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setLightningAttackActive(active);
		}
	}

	/**
	 * Separate from LightningAttackSkill despite the similar name. It has its own id, the LIGHT
	 * element and its own flag pair.
	 */
	public static class LightAttackSkill extends ElementalAttackSkill {
		public LightAttackSkill() {
			super("light_attack", "Light Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/light_attack.png"));
		}

		@Override
		public String getDescription() {
			return "Radiant brilliance purifies each strike, searing through darkness and shadow alike with divine fervor.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.LIGHT;
		}

		@Override
		protected String getSkillId() {
			return "light_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isLightAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setLightAttackActive(active);
		}
	}

	public static class DarkAttackSkill extends ElementalAttackSkill {
		public DarkAttackSkill() {
			super("dark_attack", "Dark Attack", new ResourceLocation("aldeto", "textures/gui/skills/dark_attack.png"));
		}

		@Override
		public String getDescription() {
			return "Shadows coil around your limbs, feeding on the life force of those struck by your darkness-wreathed blows.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.DARK;
		}

		@Override
		protected String getSkillId() {
			return "dark_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isDarkAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setDarkAttackActive(active);
		}
	}

	public static class HeavyAttackSkill extends ElementalAttackSkill {
		public HeavyAttackSkill() {
			super("heavy_attack", "Heavy Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/heavy_attack.png"));
		}

		@Override
		public String getDescription() {
			return "Your strikes carry the density of a collapsing star, warping space around the point of impact.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.HEAVY;
		}

		@Override
		protected String getSkillId() {
			return "heavy_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isHeavyAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setHeavyAttackActive(active);
		}
	}

	public static class PoisonAttackSkill extends ElementalAttackSkill {
		public PoisonAttackSkill() {
			super("poison_attack", "Poison Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/poison_attack.png"));
		}

		@Override
		public String getDescription() {
			return "A venomous aura seeps from your skin, tainting each strike with a creeping, corrosive toxin.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.POISON;
		}

		@Override
		protected String getSkillId() {
			return "poison_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isPoisonAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setPoisonAttackActive(active);
		}
	}

	/**
	 * The only class here that overrides recoil. It replaces both the recoil and the durability
	 * penalty with zero at every level.
	 */
	public static class ParalysisAttackSkill extends ElementalAttackSkill {
		public ParalysisAttackSkill() {
			super("paralysis_attack", "Paralysis Attack",
					new ResourceLocation("aldeto", "textures/gui/skills/paralysis_attack.png"));
		}

		@Override
		public String getDescription() {
			return "A numbing current flows through your touch, seizing muscles and locking the joints of your prey.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.PARALYSIS;
		}

		@Override
		protected String getSkillId() {
			return "paralysis_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isParalysisAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setParalysisAttackActive(active);
		}

		/**
		 * The level argument is ignored, so any level, including an out-of-range one, gives 0.
		 */
		@Override
		public float getRecoilPercent(int level) {
			return 0;
		}

		/**
		 * Also 0 regardless of level.
		 */
		@Override
		public int getDurabilityPenalty(int level) {
			return 0;
		}
	}

	/**
	 * Like HereticAttackSkill, rot opts out of evolution through both hooks.
	 */
	public static class RotAttackSkill extends ElementalAttackSkill {
		public RotAttackSkill() {
			super("rot_attack", "Rot Attack", new ResourceLocation("aldeto", "textures/gui/skills/rot_attack.png"));
		}

		@Override
		public String getDescription() {
			return "The stench of decay clings to your blows, causing flesh to wither and bones to splinter on contact.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.ROT;
		}

		@Override
		protected String getSkillId() {
			return "rot_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isRotAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setRotAttackActive(active);
		}

		@Override
		public boolean canSkillEvolve() {
			return false;
		}

		@Override
		public boolean canEvolve() {
			return false;
		}
	}

	/**
	 * Overrides only the durability penalty among the tuning hooks; recoil stays with the parent.
	 */
	public static class AcidAttackSkill extends ElementalAttackSkill {
		public AcidAttackSkill() {
			super("acid_attack", "Acid Attack", new ResourceLocation("aldeto", "textures/gui/skills/acid_attack.png"));
		}

		@Override
		public String getDescription() {
			return "A corrosive essence coats your strikes, eating through armor and flesh alike like water through sand.";
		}

		@Override
		public DamageElement getElement() {
			return DamageElement.ACID;
		}

		@Override
		protected String getSkillId() {
			return "acid_attack";
		}

		@Override
		protected boolean isActive(PlayerSpiderData data) {
			return data.isAcidAttackActive();
		}

		@Override
		protected void setActive(PlayerSpiderData data, boolean active) {
			data.setAcidAttackActive(active);
		}

		// Penalty starts at 20 on Lv.1 and drops by 2 per level, never below 2
		@Override
		public int getDurabilityPenalty(int level) {
			// Worked values: Lv1 gives 20, Lv5 gives 12 and Lv10 gives 2. The max only takes
			// effect from Lv11, where 20 - 20 = 0 is raised to 2. There is no upper cap, so a
			// level of 0 gives 22.
			return Math.max(2, 20 - (level - 1) * 2);
		}
	}
}
