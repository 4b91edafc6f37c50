/*
 * Runs a three-slot kiln: slot 0 holds the item being worked, slot 1 holds fuel with a burn time
 * of at least 1600, and slot 2 holds output. The static tick method looks up a kiln recipe first
 * and then a fallback cooking recipe. It lights fuel only when something can be processed,
 * advances progress, and then either produces the recipe result or, with no recipe, raises an
 * ingot stack's stored Temperature. dataAccess exposes the burn and progress counters as five
 * indexed ints. Saving, loading and the update tag and packet all share one tag layout, so disk
 * data and synced data carry the same fields.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.BlockEntityRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public class KilnBlockEntity extends BlockEntity {

    /**
     * Fuel whose burn time is below this value is refused both when inserted into slot 1 and when
     * the kiln looks for fuel to light.
     */
    public static final int MIN_KILN_BURN_TIME = 1600;

    public static boolean isKilnFuel(ItemStack stack) {
        int burnTime = ForgeHooks.getBurnTime(stack, RecipeType.f_44108_);
        return burnTime >= MIN_KILN_BURN_TIME;
    }

    /**
     * Slot 1 accepts only kiln fuel and slot 0 accepts any stack; every other slot, including
     * output slot 2, answers false, so the item handler can never insert into the output.
     */
    private final SimpleContainer inventory = new SimpleContainer(3) {
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            if (slot == 1) {
                return isKilnFuel(stack);
            }
            return slot == 0;
        }
    };

    /**
     * One KilnItemHandler bound to this entity is created on first use, handed out for the
     * item-handler capability, and invalidated in invalidateCaps.
     */
    private final LazyOptional<IItemHandler> itemHandler = LazyOptional.of(() -> new KilnItemHandler(this));
    /**
     * Remaining burn; tick decrements it by one each pass and relights from fuel only once it
     * reaches 0.
     */
    private int litTime;
    /**
     * Burn value of the fuel most recently lit, kept alongside litTime.
     */
    private int litDuration;
    private int cookingProgress;
    /**
     * Fallback target used when no recipe matched; index 3 of dataAccess can overwrite it, and
     * neither save nor load touches it.
     */
    private int maxCookingProgress = 200;
    /**
     * Recipe matched on the latest tick, or null, so that dataAccess index 4 can report the same
     * target that tick computes.
     */
    @Nullable
    private AbstractCookingRecipe recipeCache;
    /**
     * Indices 0 to 3 read and write the four counters directly; index 4 is computed on read, and
     * writes to it are ignored.
     */
    protected final ContainerData dataAccess = new ContainerData() {
        public int m_6413_(int index) {
            return switch (index) {
                case 0 -> KilnBlockEntity.this.litTime;
                case 1 -> KilnBlockEntity.this.litDuration;
                case 2 -> KilnBlockEntity.this.cookingProgress;
                case 3 -> KilnBlockEntity.this.maxCookingProgress;
                case 4 -> {
                    // 처리 중인 아이템이 제련 대상(인고트 등)인지 확인
                    boolean isIngotHeating = (KilnBlockEntity.this.recipeCache == null) &&
                            KilnBlockEntity.this.isHeatableIngot(KilnBlockEntity.this.inventory.m_8020_(0));

                    // Example: with no recipe and 3 ingots in slot 0 at the default 200, index 4
                    // reports 600; with a recipe whose cooking time is 100, it reports 100
                    // whatever the stack size.
                    int recipeCookTime = (KilnBlockEntity.this.recipeCache != null)
                            ? KilnBlockEntity.this.recipeCache.m_43753_()
                            : KilnBlockEntity.this.maxCookingProgress;

                    // 인고트 가열 시 슬롯의 개수만큼 곱한 총 목표 시간을 동기화
                    int totalMax = isIngotHeating
                            ? recipeCookTime * KilnBlockEntity.this.inventory.m_8020_(0).m_41613_()
                            : recipeCookTime;
                    yield totalMax;
                }
                default -> 0;
            };
        }

        public void m_8050_(int index, int value) {
            switch (index) {
                case 0 -> KilnBlockEntity.this.litTime = value;
                case 1 -> KilnBlockEntity.this.litDuration = value;
                case 2 -> KilnBlockEntity.this.cookingProgress = value;
                case 3 -> KilnBlockEntity.this.maxCookingProgress = value;
            }
        }

        // The count includes the derived index 4, so five values are exposed.
        public int m_6499_() {
            return 5;
        }
    };

    public KilnBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.KILN.get(), pos, state);
    }

    public ContainerData getDataAccess() { return dataAccess; }
    public SimpleContainer getInventory() { return inventory; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) return itemHandler.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandler.invalidate();
    }

    /**
     * Order matters: burn is decremented first, the recipe is resolved before any fuel is taken so
     * fuel is only consumed when something can be processed, and the lit state captured at the
     * start is compared at the end to detect a change.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, KilnBlockEntity entity) {
        // Nothing below runs when the level's f_46443_ flag is set.
        if (level.f_46443_) return;
        boolean isLit = entity.litTime > 0;
        if (isLit) entity.litTime--;

        ItemStack rawInput = entity.inventory.m_8020_(0);
        ItemStack fuel = entity.inventory.m_8020_(1);

        // Kiln recipes take priority; the fallback type is only queried when none matches, and
        // whichever result is found, or null, is cached for dataAccess.
        AbstractCookingRecipe recipe = level.m_7465_().m_44015_(KilnRecipe.TYPE, entity.inventory, level).orElse(null);
        if (recipe == null) recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, entity.inventory, level).orElse(null);
        entity.recipeCache = recipe;

        boolean canProcess = entity.canProcess(recipe, rawInput);

        // A lit kiln never takes a second fuel early; fuel is used only once litTime is 0, the
        // item can be processed, and the fuel meets the minimum.
        if (entity.litTime <= 0 && canProcess && isKilnFuel(fuel)) {
            int time = ForgeHooks.getBurnTime(fuel, RecipeType.f_44108_);
            entity.litTime = time;
            entity.litDuration = time;
            if (entity.litTime > 0) {
                // A fuel with a crafting remainder has slot 1 replaced by that remainder instead
                // of being shrunk by one.
                if (fuel.hasCraftingRemainingItem()) {
                    entity.inventory.m_6836_(1, fuel.getCraftingRemainingItem());
                } else {
                    fuel.m_41774_(1);
                }
                entity.m_6596_();
                level.m_7731_(pos, state.m_61124_(KilnBlock.LIT, true), 3);
            }
        }

        // Progress advances only while the kiln is burning and the item can be processed; any
        // interruption resets it to 0 and loses all accumulated progress.
        if (entity.litTime > 0 && canProcess) {
            // 레시피가 없으면 인고트 가열 여부 확인
            boolean isIngotHeating = (recipe == null) && entity.isHeatableIngot(rawInput);
            // Example: with no recipe, maxCookingProgress 200 and four ingots, one heating cycle
            // needs 800 increments, and four cycles are needed to reach 1000, so 3200 in total.
            int recipeCookTime = (recipe != null) ? recipe.m_43753_() : entity.maxCookingProgress;

            // 슬롯에 있는 모든 재료 개수를 반영한 총 목표 시간 계산
            int effectiveMax = isIngotHeating ? recipeCookTime * rawInput.m_41613_() : recipeCookTime;

            entity.cookingProgress++;

            if (entity.cookingProgress >= effectiveMax) {
                // Progress is reset before processItem, so the next cycle starts from zero even if
                // the output step changes nothing.
                entity.cookingProgress = 0;
                entity.processItem(recipe, rawInput);
                entity.m_6596_();
            }
        } else {
            entity.cookingProgress = 0;
        }

        // The block state is rewritten only when the lit state flipped during this tick, not on
        // every pass.
        if (isLit != (entity.litTime > 0)) {
            level.m_7731_(pos, state.m_61124_(KilnBlock.LIT, entity.litTime > 0), 3);
            m_155232_(level, pos, state);
        }
    }

    /**
     * With a recipe, slot 2 must be empty or hold the same item below its max count. With no
     * recipe, only an ingot whose Temperature is below 1000 qualifies, and a stack with no tag
     * counts as temperature 0.
     */
    private boolean canProcess(@Nullable AbstractCookingRecipe recipe, ItemStack rawInput) {
        if (rawInput.m_41619_()) return false;
        if (recipe != null) {
            ItemStack output = recipe.m_8043_(f_58857_.m_9598_());
            ItemStack currentOutput = inventory.m_8020_(2);
            // 스택 제한을 고려하여 공간이 있는지 확인
            return currentOutput.m_41619_() || (currentOutput.m_150930_(output.m_41720_()) && currentOutput.m_41613_() < currentOutput.m_41741_());
        }
        if (isHeatableIngot(rawInput)) {
            CompoundTag tag = rawInput.m_41783_();
            return tag == null || tag.m_128451_("Temperature") < 1000;
        }
        return false;
    }

    /**
     * canProcess has already ensured that slot 2 is empty or holds the matching item, so the
     * recipe branch either fills or grows the output and then consumes one input.
     */
    private void processItem(@Nullable AbstractCookingRecipe recipe, ItemStack rawInput) {
        if (recipe != null) {
            ItemStack result = recipe.m_8043_(f_58857_.m_9598_()).m_41777_();
            ItemStack outputSlot = inventory.m_8020_(2);

            if (outputSlot.m_41619_()) {
                // 결과 슬롯이 비어 있으면 결과물을 그대로 넣음
                inventory.m_6836_(2, result);
            } else if (outputSlot.m_150930_(result.m_41720_())) {
                // 같은 아이템이 있으면 결과물 개수만큼 늘림
                outputSlot.m_41769_(result.m_41613_());
            }
            rawInput.m_41774_(1);
        } else if (isHeatableIngot(rawInput)) {
            // Temperature lives in the stack's own tag, so every item in the stack shares one
            // value; each completed cycle adds 250, capped at 1000, so a fresh ingot needs four
            // cycles (250, 500, 750, 1000).
            CompoundTag tag = rawInput.m_41784_();
            int currentTemp = tag.m_128451_("Temperature");
            tag.m_128405_("Temperature", Math.min(1000, currentTemp + 250));
            // The hot stack moves whole to slot 2 only if slot 2 is empty; otherwise it stays in
            // slot 0 at 1000, where canProcess returns false and heating stops.
            if (tag.m_128451_("Temperature") >= 1000 && inventory.m_8020_(2).m_41619_()) {
                inventory.m_6836_(2, rawInput.m_41777_());
                inventory.m_6836_(0, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Matching uses the item's string form, so any item whose toString contains "ingot" is treated
     * as heatable.
     */
    private boolean isHeatableIngot(ItemStack stack) {
        return stack.m_41720_().toString().contains("ingot");
    }

    /**
     * Writes both burn counters, progress, and each non-empty slot tagged with its index;
     * maxCookingProgress and the cached recipe are not written.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("LitTime", this.litTime);
        tag.m_128405_("LitDuration", this.litDuration);
        tag.m_128405_("CookingProgress", this.cookingProgress);
        ListTag items = new ListTag();
        for (int i = 0; i < this.inventory.m_6643_(); ++i) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128405_("Slot", i);
                stack.m_41739_(itemTag);
                items.add(itemTag);
            }
        }
        tag.m_128365_("Items", items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.litTime = tag.m_128451_("LitTime");
        this.litDuration = tag.m_128451_("LitDuration");
        this.cookingProgress = tag.m_128451_("CookingProgress");
        // Slots are cleared and refilled only when the Items entry passes this check, and entries
        // whose Slot falls outside the container size are skipped.
        if (tag.m_128425_("Items", 9)) {
            this.inventory.m_6211_();
            ListTag items = tag.m_128437_("Items", 10);
            for (int i = 0; i < items.size(); ++i) {
                CompoundTag itemTag = items.m_128728_(i);
                int slot = itemTag.m_128451_("Slot");
                if (slot >= 0 && slot < this.inventory.m_6643_()) {
                    this.inventory.m_6836_(slot, ItemStack.m_41712_(itemTag));
                }
            }
        }
    }

    /**
     * The update tag is the full save output, so a client receives the same counters and slots
     * that are written to disk.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Incoming packet data goes through the same load path as saved data, replacing counters and
     * slots together.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        this.m_142466_(pkt.m_131708_());
    }

    @Nullable
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
