// Stand-in for the game's DataComponentType: a typed key for an ItemStack's data components.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
