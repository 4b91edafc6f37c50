/*
 * Backs a per-player storage menu with a grid of one to six rows of item slots and two fluid
 * tanks, each tank with an input slot and an output slot, shown above the player's inventory and
 * hotbar. The contents live in static maps keyed by player UUID and are mirrored into the player's
 * persistent NBT. The constructor loads them, and closing the menu writes them back. While a menu
 * is open where m_5776_ is false, it sits in OPEN_MENUS. The static add and take helpers first
 * flush that menu into the maps, then change the maps, then push the result back into the menu. A
 * change in a fluid slot reaches m_6199_, which converts items against the tank amounts.
 */
package com.aldeto.mod.tensura.client.gui;

import com.aldeto.mod.core.skill.impl.passive.tactile.SortableContainerMenu;
import com.aldeto.mod.tensura.KumoAddonTensura;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

/**
 * 胃袋存储容器菜单
 *
 *   左右两侧流体槽（各2个自动转换槽），中间存储格子，下方玩家背包。
 *
 * 槽位索引：
 *   [0..3]  特殊流体槽（左2: 水输入/水输出, 右2: 岩浆输入/岩浆输出）
 *   [4..4+rows*9-1]  存储格子
 *   [4+rows*9 .. 4+rows*9+26]  玩家背包
 *   [4+rows*9+27 .. 4+rows*9+35]  玩家热栏
 */
public class StomachStorageMenu extends AbstractContainerMenu implements SortableContainerMenu {

    /**
     * Key of the compound in the player's persistent data that holds the Items list and the two
     * fluid ints. An empty compound makes loadFromPersistentData leave the maps untouched.
     */
    private static final String PERSISTENT_TAG = "PredatorStomach";
    private static final String ITEMS_KEY = "Items";
    private static final String WATER_KEY = "WaterAmount";
    private static final String LAVA_KEY  = "LavaAmount";

    /**
     * Volumes share the units of waterAmount and lavaAmount. With capacity 8 * BUCKET_VOLUME =
     * 8000, a tank holds 8 buckets' worth or 40 bottles' worth.
     */
    public static final int BUCKET_VOLUME = 1000;
    public static final int BOTTLE_VOLUME = 200;

    // ========== 特殊流体槽索引 ==========
    public static final int SLOT_WATER_IN  = 0;
    public static final int SLOT_WATER_OUT = 1;
    public static final int SLOT_LAVA_IN   = 2;
    public static final int SLOT_LAVA_OUT  = 3;
    /**
     * The fluid slots are added to the menu first, so these indexes are both fluidContainer
     * indexes and menu slot indexes. isSortableSlot and m_7648_ treat every index from
     * SPECIAL_SLOTS_COUNT up as non-fluid.
     */
    public static final int SPECIAL_SLOTS_COUNT = 4;

    // ========== 静态存储 ==========
    private static final ConcurrentHashMap<UUID, List<ItemStack>> STOMACH_ITEMS = new ConcurrentHashMap<>();
    /**
     * Each value is a two-element {water, lava} array. The add and take helpers change that array
     * in place and then put it back. The STOMACH_ITEMS lists are padded with f_41583_ up to
     * STOMACH_SLOTS entries.
     */
    private static final ConcurrentHashMap<UUID, int[]> STOMACH_FLUIDS = new ConcurrentHashMap<>();
    /**
     * Holds at most one menu per UUID, and a later open replaces the earlier entry. Menus are
     * registered only when m_5776_ is false and are removed in m_6877_.
     */
    private static final ConcurrentHashMap<UUID, StomachStorageMenu> OPEN_MENUS = new ConcurrentHashMap<>();

    // ========== 核心字段 ==========
    private final UUID playerId;
    private final Player playerRef;
    private final SimpleContainer stomachContainer;
    private final int rows;
    /**
     * The live tank levels of this menu, copied from STOMACH_FLUIDS at load. They go back into the
     * map only through saveToStorage.
     */
    private int waterAmount = 0;
    private int lavaAmount  = 0;
    /**
     * Holds the four fluid slots. It is never written to the maps or NBT, and m_6877_ hands its
     * items back to the player through m_150411_. The override forwards every m_6596_ call to the
     * menu's m_6199_, so placing an item here runs the conversion.
     */
    private final SimpleContainer fluidContainer = new SimpleContainer(SPECIAL_SLOTS_COUNT) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            StomachStorageMenu.this.m_6199_(this);
        }
    };
    /**
     * Exposes two values, index 0 for water and index 1 for lava, and is registered with m_38884_
     * in the constructor. Values written through m_8050_ are clamped by the setters.
     */
    private final ContainerData fluidTankData = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (index == 0) return waterAmount;
            if (index == 1) return lavaAmount;
            return 0;
        }

        @Override
        public void m_8050_(int index, int value) {
            if (index == 0) {
                setWaterAmount(value);
            } else if (index == 1) {
                setLavaAmount(value);
            }
        }

        @Override
        public int m_6499_() {
            return 2;
        }
    };

    private static final int STOMACH_ROWS = 6;
    /**
     * The container always has 54 slots whatever the row count. Only the first rows * 9 get menu
     * slots, and the rest stay hidden but are still loaded and saved.
     */
    private static final int STOMACH_SLOTS = STOMACH_ROWS * 9; // 54
    /**
     * Minimum panel height so both fluid slots of a tank fit. With rows = 1, gridHeight is 18 and
     * the panel height is max(72, 36) = 72.
     */
    private static final int MIN_PANEL_GRID_HEIGHT = 72;

    // ========== 构造函数 ==========

    private StomachStorageMenu(int containerId, Inventory playerInv, int rows) {
        super(KumoAddonTensura.STOMACH_STORAGE_MENU.get(), containerId);
        this.playerId = playerInv.f_35978_.m_20148_();
        this.playerRef = playerInv.f_35978_;
        // The row count is clamped to 1..6, so a buffer byte of 0 gives 1 row and 9 gives 6.
        this.rows = Math.max(1, Math.min(rows, STOMACH_ROWS));

        if (!playerRef.m_9236_().m_5776_()) {
            OPEN_MENUS.put(playerId, this);
        }

        this.stomachContainer = new SimpleContainer(STOMACH_SLOTS);
        // ===== 流体槽：左右各2个（垂直排列） =====
        final int gridHeight = this.rows * 18;
        // Worked layout for rows = 6: gridHeight is 108, the panel height is max(72, 126) = 126,
        // bottomSlotY is 127 and startY is 18 + 9 + 1 = 28. For rows = 3: gridHeight is 54, the
        // panel height is 72 and startY is 28.
        final int totalPanelGridHeight = Math.max(MIN_PANEL_GRID_HEIGHT, gridHeight + 18);
        final int leftTankX = 9;
        final int rightTankX = 204;
        final int topSlotY = 19;
        // Reduces to totalPanelGridHeight + 1, which puts each output slot at the bottom of the
        // panel.
        final int bottomSlotY = 18 + (totalPanelGridHeight - 18) + 1;

        // 左侧 2 个：上方输入 / 下方输出
        m_38897_(createFluidSlot(fluidContainer, SLOT_WATER_IN,  leftTankX, topSlotY));
        // Water in, water out, lava in, lava out are added in this order so their menu indexes
        // match the SLOT_ constants 0..3.
        m_38897_(createFluidSlot(fluidContainer, SLOT_WATER_OUT, leftTankX, bottomSlotY));

        // 右侧 2 个：上方输入 / 下方输出
        m_38897_(createFluidSlot(fluidContainer, SLOT_LAVA_IN,  rightTankX + 1, topSlotY));
        m_38897_(createFluidSlot(fluidContainer, SLOT_LAVA_OUT, rightTankX + 1, bottomSlotY));

        // ===== 存储格子 =====
        int startX = 35;
        final int startY = 18 + (totalPanelGridHeight - gridHeight) / 2 + 1;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < 9; col++) {
                // Only container indexes below rows * 9 get a slot here.
                int idx = col + row * 9;
                m_38897_(new Slot(stomachContainer, idx, startX + col * 18, startY + row * 18));
            }
        }

        // ===== 玩家背包 =====
        int gridBottom = 18 + totalPanelGridHeight;
        int invTopY = gridBottom + 8;
        // 玩家面板从 x=27 开始，背包槽位相对 +9 偏移
        int invStartX = 27 + 9;
        int playerInvY = invTopY + 15;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main-inventory container indexes 9..35 are added before hotbar indexes 0..8.
                // That gives 36 menu slots right after storage, which m_7648_ counts as storageEnd
                // + 36.
                m_38897_(new Slot(playerInv, col + row * 9 + 9, invStartX + col * 18, playerInvY + row * 18));
            }
        }
        // 热栏
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 58 pixels below the first inventory row: three rows of 18 plus a
            // 4-pixel gap.
            m_38897_(new Slot(playerInv, col, invStartX + col * 18, playerInvY + 58));
        }

        m_38884_(fluidTankData);

        // Runs last, after stomachContainer and the slots exist, so the stored stacks fill the
        // container and the tank fields are set before the first sync.
        loadFromStorage();
    }

    public StomachStorageMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        // Reads the row count as one byte from the buffer, and a null buffer gives 3 rows.
        this(containerId, playerInv, buf != null ? buf.readByte() : 3);
    }

    /**
     * Clamps the level as the constructor does, so a level of 0 opens 1 row and 10 opens 6.
     */
    public static StomachStorageMenu createServer(int containerId, Inventory playerInv, int level) {
        int rows = Math.max(1, Math.min(level, STOMACH_ROWS));
        return new StomachStorageMenu(containerId, playerInv, rows);
    }

    /**
     * Calling m_6654_ on this slot also hands its container to m_6199_, so changes made through
     * the slot run the conversion too.
     */
    private Slot createFluidSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y) {
            @Override
            public void m_6654_() {
                super.m_6654_();
                StomachStorageMenu.this.m_6199_(f_40218_);
            }
        };
    }

    // ========== 公共访问器 ==========

    public int getRows() { return this.rows; }
    /**
     * Fixed at 8000 whatever the row count. addWaterToStomach and addLavaToStomach repeat the same
     * 8 * BUCKET_VOLUME.
     */
    public int getMaxFluidCapacity() { return 8 * BUCKET_VOLUME; }

    public int getWaterAmount() { return waterAmount; }
    public int getLavaAmount() { return lavaAmount; }

    public void setWaterAmount(int amount) {
        // Clamps to 0..8000, so 9000 becomes 8000 and -5 becomes 0.
        this.waterAmount = Math.max(0, Math.min(getMaxFluidCapacity(), amount));
    }

    public void setLavaAmount(int amount) {
        this.lavaAmount = Math.max(0, Math.min(getMaxFluidCapacity(), amount));
    }

    @Override
    public boolean isSortableSlot(int slotIndex) { return slotIndex >= SPECIAL_SLOTS_COUNT; }

    // ========== 数据持久化 ==========

    private void syncStaticStorageToContainer() {
        // If the map has a list for this UUID, the padding changes that stored list in place. Only
        // slots where m_150942_ reports a mismatch or the counts differ are replaced, each with a
        // copy.
        List<ItemStack> items = STOMACH_ITEMS.getOrDefault(playerId, new ArrayList<>());
        while (items.size() < STOMACH_SLOTS) {
            items.add(ItemStack.f_41583_);
        }
        boolean changed = false;
        int size = stomachContainer.m_6643_();
        for (int i = 0; i < size && i < STOMACH_SLOTS; i++) {
            ItemStack current = stomachContainer.m_8020_(i);
            ItemStack target = items.get(i);
            if (!ItemStack.m_150942_(current, target) || current.m_41613_() != target.m_41613_()) {
                stomachContainer.m_6836_(i, target.m_41777_());
                changed = true;
            }
        }
        if (changed) {
            // Broadcasts only when at least one slot was replaced.
            m_38946_();
        }
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (playerRef != null && !playerRef.m_9236_().m_5776_()) {
            handleFluidContainerLogic();
            m_38946_();
        }
    }

    /**
     * 流体槽自动转换逻辑
     * 水桶/水瓶 ↔ 存水量，岩浆桶 ↔ 存岩浆量
     * 玻璃瓶取水、空桶取岩浆等操作自动在输出槽生成结果
     */
    private void handleFluidContainerLogic() {
        // Each call converts at most one item per tank, and only the first matching branch runs.
        // For example, with 7900 water and an f_42447_ input, 7900 + 1000 > 8000 fails and no
        // branch matches, so the item stays.
        int maxCap = getMaxFluidCapacity();

        // ===== 处理左侧水槽 =====
        ItemStack waterIn  = fluidContainer.m_8020_(SLOT_WATER_IN);
        ItemStack waterOut = fluidContainer.m_8020_(SLOT_WATER_OUT);

        if (!waterIn.m_41619_()) {
            // Example: with 3000 water, one f_42447_ in the input and an empty output, the input
            // shrinks by one, water rises to 4000 and the output gets one f_42446_.
            if (waterIn.m_150930_(Items.f_42447_)
                    && waterAmount + BUCKET_VOLUME <= maxCap
                    && canOutput(waterOut, Items.f_42446_)) {
                // 水桶 → 桶内水
                waterIn.m_41774_(1);
                setWaterAmount(waterAmount + BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42446_));
            } else if (isWaterBottle(waterIn)
                    && waterAmount + BOTTLE_VOLUME <= maxCap
                    && canOutput(waterOut, Items.f_42590_)) {
                // 水瓶 → 桶内水
                waterIn.m_41774_(1);
                setWaterAmount(waterAmount + BOTTLE_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42590_));
            } else if (waterIn.m_150930_(Items.f_42446_)
                    && waterAmount >= BUCKET_VOLUME
                    && canOutput(waterOut, Items.f_42447_)) {
                // 空桶 + 桶内水 → 水桶
                waterIn.m_41774_(1);
                setWaterAmount(waterAmount - BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42447_));
            } else if (waterIn.m_150930_(Items.f_42590_)
                    && waterAmount >= BOTTLE_VOLUME
                    && canOutput(waterOut, Items.f_42589_)) {
                // 玻璃瓶 + 桶内水 → 水瓶
                waterIn.m_41774_(1);
                setWaterAmount(waterAmount - BOTTLE_VOLUME);
                // Builds the output with the same potion that isWaterBottle checks, so the result
                // can be poured back in through the bottle branch.
                addOrMergeFluidOutput(SLOT_WATER_OUT, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_));
            }
        }

        // ===== 处理右侧岩浆槽 =====
        ItemStack lavaIn  = fluidContainer.m_8020_(SLOT_LAVA_IN);
        ItemStack lavaOut = fluidContainer.m_8020_(SLOT_LAVA_OUT);

        if (!lavaIn.m_41619_()) {
            // The lava tank has only the two bucket-sized branches and no bottle conversion.
            if (lavaIn.m_150930_(Items.f_42448_) && lavaAmount + BUCKET_VOLUME <= maxCap
                    && canOutput(lavaOut, Items.f_42446_)) {
                // 岩浆桶 → 桶内岩浆
                lavaIn.m_41774_(1);
                setLavaAmount(lavaAmount + BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_LAVA_OUT, new ItemStack(Items.f_42446_));
            } else if (lavaIn.m_150930_(Items.f_42446_) && lavaAmount >= BUCKET_VOLUME
                    && canOutput(lavaOut, Items.f_42448_)) {
                // 空桶 + 桶内岩浆 → 岩浆桶
                lavaIn.m_41774_(1);
                setLavaAmount(lavaAmount - BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_LAVA_OUT, new ItemStack(Items.f_42448_));
            }
        }
    }

    /**
     * An empty output accepts anything. Otherwise the output must hold the expected item and be
     * below its m_41741_ limit, so a full output blocks the conversion and the input is not
     * consumed.
     */
    private boolean canOutput(ItemStack currentOut, Item expectedItem) {
        if (currentOut.m_41619_()) return true;
        return currentOut.m_150930_(expectedItem)
                && currentOut.m_41613_() < currentOut.m_41741_();
    }

    private boolean isWaterBottle(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_)
                && PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }

    /**
     * Places the result into an empty slot, or grows a matching stack by one. If the stacks do not
     * match under m_150942_, nothing is added.
     */
    private void addOrMergeFluidOutput(int slotIdx, ItemStack result) {
        ItemStack currentOut = fluidContainer.m_8020_(slotIdx);
        if (currentOut.m_41619_()) {
            fluidContainer.m_6836_(slotIdx, result);
        } else if (ItemStack.m_150942_(currentOut, result)) {
            currentOut.m_41769_(1);
        }
    }

    /**
     * When m_5776_ is false, the persistent NBT is read first and replaces the map entries, so a
     * non-empty stored tag wins over what the maps held. The fluid values are assigned without
     * clamping.
     */
    private void loadFromStorage() {
        UUID uuid = this.playerId;
        if (playerRef != null && !playerRef.m_9236_().m_5776_()) {
            loadFromPersistentData(playerRef);
        }
        List<ItemStack> stored = STOMACH_ITEMS.getOrDefault(uuid, new ArrayList<>());
        while (stored.size() < STOMACH_SLOTS) stored.add(ItemStack.f_41583_);
        for (int i = 0; i < STOMACH_SLOTS; i++) {
            stomachContainer.m_6836_(i, stored.get(i).m_41777_());
        }
        int[] fluids = STOMACH_FLUIDS.getOrDefault(uuid, new int[]{0, 0});
        this.waterAmount = fluids[0];
        this.lavaAmount = fluids[1];
    }

    /**
     * Stores copies of all 54 stacks in a new list, so later edits to the container don't change
     * the saved list.
     */
    private void saveToStorage() {
        UUID uuid = this.playerId;
        List<ItemStack> saved = new ArrayList<>(STOMACH_SLOTS);
        for (int i = 0; i < STOMACH_SLOTS; i++) {
            saved.add(stomachContainer.m_8020_(i).m_41777_());
        }
        STOMACH_ITEMS.put(uuid, saved);
        STOMACH_FLUIDS.put(uuid, new int[]{waterAmount, lavaAmount});
        if (playerRef != null && !playerRef.m_9236_().m_5776_()) {
            saveToPersistentData(playerRef, saved, waterAmount, lavaAmount);
        }
    }

    /**
     * Reads at most 54 compound entries (tag type 10) and pads the rest with f_41583_. The fluids
     * are stored as a new {water, lava} array.
     */
    static void loadFromPersistentData(Player player) {
        UUID uuid = player.m_20148_();
        CompoundTag tag = player.getPersistentData().m_128469_(PERSISTENT_TAG);
        if (tag.m_128456_()) return;
        List<ItemStack> items = new ArrayList<>(STOMACH_SLOTS);
        if (tag.m_128441_(ITEMS_KEY)) {
            ListTag list = tag.m_128437_(ITEMS_KEY, 10);
            for (int i = 0; i < list.size() && i < STOMACH_SLOTS; i++) {
                items.add(ItemStack.m_41712_(list.m_128728_(i)));
            }
        }
        while (items.size() < STOMACH_SLOTS) items.add(ItemStack.f_41583_);
        STOMACH_ITEMS.put(uuid, items);
        int[] fluids = {tag.m_128451_(WATER_KEY), tag.m_128451_(LAVA_KEY)};
        STOMACH_FLUIDS.put(uuid, fluids);
    }

    /**
     * Replaces the whole compound on each call. Every stack is written, empty ones included, so
     * list position keeps the slot position.
     */
    static void saveToPersistentData(Player player, List<ItemStack> items, int water, int lava) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            list.add(stack.m_41739_(new CompoundTag()));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(ITEMS_KEY, list);
        tag.m_128405_(WATER_KEY, water);
        tag.m_128405_(LAVA_KEY, lava);
        player.getPersistentData().m_128365_(PERSISTENT_TAG, tag);
    }

    // ========== 静态便捷方法 ==========

    public static boolean addItemToStomach(Player player, ItemStack item) {
        // Changes the passed stack. It first tops up matching stackable stacks, then puts the
        // remainder into the first empty slot, and anything left stays in item. Example: one slot
        // holds 60 of a max 64 and item has 10, so the slot reaches 64 and the 6 left go into an
        // empty slot. Returns true if any count moved.
        if (player == null || item == null || item.m_41619_()) return false;
        UUID uuid = player.m_20148_();
        // Flushing first puts the open menu's unsaved edits into the map before merging.
        // syncStaticStorageToContainer later pushes the merged list back into that menu.
        flushOpenMenu(uuid);
        List<ItemStack> items = STOMACH_ITEMS.computeIfAbsent(uuid, k -> new ArrayList<>(STOMACH_SLOTS));
        while (items.size() < STOMACH_SLOTS) items.add(ItemStack.f_41583_);
        int originalAmount = item.m_41613_();
        boolean added = false;
        for (int i = 0; i < STOMACH_SLOTS; i++) {
            ItemStack existing = items.get(i);
            if (existing.m_41619_()) continue;
            if (ItemStack.m_150942_(existing, item) && existing.m_41753_()) {
                if (existing.m_41613_() < existing.m_41741_()) {
                    int space = existing.m_41741_() - existing.m_41613_();
                    int toAdd = Math.min(space, item.m_41613_());
                    existing.m_41769_(toAdd);
                    item.m_41774_(toAdd);
                    added = true;
                    if (item.m_41619_()) break;
                }
            }
        }
        if (!item.m_41619_()) {
            for (int i = 0; i < STOMACH_SLOTS; i++) {
                if (items.get(i).m_41619_()) {
                    items.set(i, item.m_41777_());
                    item.m_41764_(0);
                    added = true;
                    break;
                }
            }
        }
        StomachStorageMenu menu = OPEN_MENUS.get(uuid);
        if (menu != null) menu.syncStaticStorageToContainer();
        // NBT is written only for a ServerPlayer. For other Player instances only the map changes.
        if (player instanceof ServerPlayer sp) {
            int[] fluids = STOMACH_FLUIDS.getOrDefault(uuid, new int[]{0, 0});
            saveToPersistentData(sp, items, fluids[0], fluids[1]);
        }
        return added;
    }

    public static int addWaterToStomach(Player player, int amount) {
        if (player == null || amount <= 0) return 0;
        UUID uuid = player.m_20148_();
        flushOpenMenu(uuid);
        int[] fluids = STOMACH_FLUIDS.computeIfAbsent(uuid, k -> new int[]{0, 0});
        // Adds at most the free space. With 7500 water and a request of 1000, 500 is added and
        // returned.
        int added = Math.min(amount, Math.max(0, 8 * BUCKET_VOLUME - fluids[0]));
        fluids[0] += added;
        STOMACH_FLUIDS.put(uuid, fluids);
        if (player instanceof ServerPlayer sp) {
            saveFluidsToPersistentData(sp, fluids[0], fluids[1]);
            // Runs after the map update so the open menu's fields, already flushed at the start,
            // take the new totals.
            syncOpenMenuFluids(uuid);
        }
        return added;
    }

    public static int addLavaToStomach(Player player, int amount) {
        if (player == null || amount <= 0) return 0;
        UUID uuid = player.m_20148_();
        flushOpenMenu(uuid);
        int[] fluids = STOMACH_FLUIDS.computeIfAbsent(uuid, k -> new int[]{0, 0});
        // Same rule as addWaterToStomach, applied to the lava element.
        int added = Math.min(amount, Math.max(0, 8 * BUCKET_VOLUME - fluids[1]));
        fluids[1] += added;
        STOMACH_FLUIDS.put(uuid, fluids);
        if (player instanceof ServerPlayer sp) {
            saveFluidsToPersistentData(sp, fluids[0], fluids[1]);
            syncOpenMenuFluids(uuid);
        }
        return added;
    }

    /**
     * Also rewrites the items list from the map, and writes an empty list when the map has no
     * entry for this UUID.
     */
    static void saveFluidsToPersistentData(ServerPlayer player, int water, int lava) {
        UUID uuid = player.m_20148_();
        List<ItemStack> items = STOMACH_ITEMS.getOrDefault(uuid, new ArrayList<>());
        saveToPersistentData(player, items, water, lava);
    }

    /**
     * Reads only the map, without flushing an open menu, so changes made in an open menu since its
     * last save are not reflected.
     */
    public static int getWaterAmountStatic(Player player) {
        if (player == null) return 0;
        UUID uuid = player.m_20148_();
        int[] fluids = STOMACH_FLUIDS.getOrDefault(uuid, new int[]{0, 0});
        return fluids[0];
    }

    public static int takeWaterFromStomach(Player player, int amount) {
        if (player == null || amount <= 0) return 0;
        UUID uuid = player.m_20148_();
        flushOpenMenu(uuid);
        int[] fluids = STOMACH_FLUIDS.computeIfAbsent(uuid, k -> new int[]{0, 0});
        // Takes no more than is stored. With 300 water and a request of 1000, 300 is removed and
        // returned.
        int taken = Math.min(amount, fluids[0]);
        fluids[0] -= taken;
        STOMACH_FLUIDS.put(uuid, fluids);
        if (player instanceof ServerPlayer sp) {
            saveFluidsToPersistentData(sp, fluids[0], fluids[1]);
            syncOpenMenuFluids(uuid);
        }
        return taken;
    }

    /**
     * Copies an open menu's live items and fluids into the maps and NBT, so a map update that
     * follows does not lose them.
     */
    private static void flushOpenMenu(UUID uuid) {
        StomachStorageMenu menu = OPEN_MENUS.get(uuid);
        if (menu != null) menu.saveToStorage();
    }

    /**
     * Goes through the clamping setters and then broadcasts, so fluidTankData carries the new
     * levels to the screen.
     */
    private static void syncOpenMenuFluids(UUID uuid) {
        StomachStorageMenu menu = OPEN_MENUS.get(uuid);
        if (menu != null) {
            int[] fluids = STOMACH_FLUIDS.getOrDefault(uuid, new int[]{0, 0});
            menu.setWaterAmount(fluids[0]);
            menu.setLavaAmount(fluids[1]);
            menu.m_38946_();
        }
    }

    // ========== AbstractContainerMenu 实现 ==========

    @Override
    public boolean m_6875_(Player player) { return stomachContainer.m_6542_(player); }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);
        if (slot == null || !slot.m_6657_()) return itemstack;
        ItemStack slotItem = slot.m_7993_();
        itemstack = slotItem.m_41777_();
        int storageEnd = SPECIAL_SLOTS_COUNT + rows * 9;
        int playerInvEnd = storageEnd + 36;

        if (slotIndex < SPECIAL_SLOTS_COUNT) {
            // 流体槽 → 移到背包
            if (!m_38903_(slotItem, storageEnd, playerInvEnd, true)) return ItemStack.f_41583_;
        } else if (slotIndex < storageEnd) {
            // 存储格子 → 移到背包
            if (!m_38903_(slotItem, storageEnd, playerInvEnd, true)) return ItemStack.f_41583_;
        } else {
            // 背包 → 移到存储格子
            if (!m_38903_(slotItem, SPECIAL_SLOTS_COUNT, storageEnd, false)) return ItemStack.f_41583_;
        }
        // An emptied slot is set to f_41583_. Otherwise m_6654_ is called, which for a fluid slot
        // also reruns the conversion.
        if (slotItem.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return itemstack;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (player != null && !player.m_9236_().m_5776_()) {
            OPEN_MENUS.remove(playerId);
            saveToStorage();
            m_150411_(player, fluidContainer);
        }
    }
}
