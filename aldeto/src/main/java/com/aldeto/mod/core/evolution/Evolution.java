/*
 * Describes one evolution form a player can take: its identity, rank, level and point rewards,
 * flight, the forms leading to it and the forms it leads to. It also says which race the form
 * belongs to. Most behaviour comes from default methods, so an implementation needs only the
 * identity, rank, level and point values, flight, prerequisites and race id. Every race check and
 * the default model prefix come from getRaceId(), and fromId passes lookup to EvolutionRegistry.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;

import java.util.List;
import java.util.Set;

/**
 * getRank returns SpiderEvolution.MonsterRank for every race, not a rank type of its own per race.
 */
public interface Evolution
{
    // 获取进化的唯一ID
    String getId();
    
    // 获取显示名称
    String getName();
    
    // 获取评级
    SpiderEvolution.MonsterRank getRank();
    
    // 获取最大等级
    int getMaxLevel();
    
    // 获取升级时获得的技能点数量
    int getSkillPointsPerLevel();
    
    // 获取进化时获得的加点数
    int getEvolutionBonusPoints();
    
    // 是否可以飞行
    boolean canFly();
    
    // 获取所有前置进化（返回所有可以进化到此形态的前置形态）
    Set<Evolution> getPrerequisites();
    
    // 返回第一个前置进化
    default Evolution getPrerequisite()
    {
        // getPrerequisites() must not return null, or this default throws.
        Set<Evolution> prereqs = getPrerequisites();
        // Returns null rather than throwing when there are no prerequisites. With several, which
        // one comes back depends on the Set's iteration order.
        return prereqs.isEmpty() ? null : prereqs.iterator().next();
    }
    
    // 获取可进化到的形态列表
    default List<Evolution> getPossibleEvolutions()
    {
        // By default a form has no further forms; a form with successors overrides this or the
        // evolver overload.
        return List.of();
    }
    
    // 获取可进化到的形态列表（默认忽略进化者）
    default List<Evolution> getPossibleEvolutions(SpiderEvolver evolver)
    {
        // By default the evolver is ignored, so both overloads give the same list unless an
        // implementation overrides this one to filter by the evolver.
        return getPossibleEvolutions();
    }
    
    // 获取所属族系ID（如 "spider", "human" 等）
    String getRaceId();
    
    // 是否属于蜘蛛族系
    default boolean isSpiderRace()
    {
        // Each race check compares a fixed lowercase id with the constant first, so a null race id
        // gives false instead of throwing.
        return "spider".equals(getRaceId());
    }
    
    // 是否属于人类族系
    default boolean isHumanRace()
    {
        return "human".equals(getRaceId());
    }

    // 是否属于哥布林族系
    default boolean isGoblinRace()
    {
        return "goblin".equals(getRaceId());
    }

    // 是否属于青蛙族系
    default boolean isFrogRace()
    {
        return "frog".equals(getRaceId());
    }

    // 是否属于土龙族系
    default boolean isEarthDragonRace()
    {
        // Multi-word race ids use underscores and must match exactly, so "earthdragon" or
        // "Earth_Dragon" would not count as this race.
        return "earth_dragon".equals(getRaceId());
    }

    // 是否属于火龙族系
    default boolean isFireDragonRace()
    {
        return "fire_dragon".equals(getRaceId());
    }

    // 是否属于光龙族系
    default boolean isLightDragonRace()
    {
        return "light_dragon".equals(getRaceId());
    }

    // 是否属于蛊蛇族系
    default boolean isBasiliskRace()
    {
        return "basilisk".equals(getRaceId());
    }

    // 是否属于蜈蚣族系
    default boolean isCentipedeRace()
    {
        return "centipede".equals(getRaceId());
    }

    // 是否属于蜗牛族系
    default boolean isSnailRace()
    {
        return "snail".equals(getRaceId());
    }

    // 是否属于蛇族系
    default boolean isSnakeRace()
    {
        return "snake".equals(getRaceId());
    }

    // 是否属于蜜蜂族系
    default boolean isBeeRace()
    {
        return "bee".equals(getRaceId());
    }

    // 是否属于企鹅族系
    default boolean isPenguinRace()
    {
        return "penguin".equals(getRaceId());
    }

    // 是否属于家鼠族系
    default boolean isMouseRace()
    {
        return "mouse".equals(getRaceId());
    }

    // 是否属于吸血鬼族系
    default boolean isVampireRace()
    {
        return "vampire".equals(getRaceId());
    }

    // 是否属于鱼族系
    default boolean isFishRace()
    {
        return "fish".equals(getRaceId());
    }
    
    // 是否是职业
    default boolean isClass()
    {
        // Forms count as races by default; only a type that overrides this reports itself as a
        // class.
        return false;
    }
    
    // 获取描述
    default String getDescription()
    {
        // Gives an empty string, not null, when a form sets no description.
        return "";
    }
    
    // 获取模型目录前缀（默认为族系ID）
    default String getModelPrefix()
    {
        // The model folder defaults to the race id, so every form of a race shares one prefix
        // unless it overrides this; a form with race id "spider" uses "spider".
        return getRaceId();
    }
    
    // 是否可以持有物品
    default boolean canHoldItem()
    {
        // Both equipment flags, holding items and wearing armor, are off unless an implementation
        // overrides them.
        return false;
    }
    
    // 是否可以装备盔甲
    default boolean canWearArmor()
    {
        return false;
    }
    
    // 获取种族属性
    default RaceStats getStats()
    {
        // Returns null when a form defines no stats, so callers must handle null.
        return null;
    }
    
    // 获取技能实例映射
    default RaceSkillInstances getSkillInstances()
    {
        // Returns null when a form defines no skill instances, just like getStats.
        return null;
    }

    // 静态方法：根据ID获取进化
    static Evolution fromId(String id)
    {
        // The lookup lives in EvolutionRegistry, where add-ons hook in their own races.
        return EvolutionRegistry.fromId(id);
    }
}
