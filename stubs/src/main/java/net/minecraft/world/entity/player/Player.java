// Stand-in for the game's Player: profile, inventory, hands, shift state, persistent data and open menu.
package net.minecraft.world.entity.player;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import com.mojang.authlib.GameProfile;

public abstract class Player extends Entity {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final CompoundTag persistentData = new CompoundTag();
    private boolean shiftKeyDown;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? getOffhandItem() : getMainHandItem();
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * Lives only in memory with this object, where NeoForge saves an entity's persistent data with
     * it.
     */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Returns one fixed empty provider shared by every player, where the game returns the level's
     * registries.
     */
    public HolderLookup.Provider registryAccess() {
        return REGISTRIES;
    }

    /** Only the server's player opens menus; the client's does nothing, as in the game. */
    public void openMenu(MenuProvider provider) {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
