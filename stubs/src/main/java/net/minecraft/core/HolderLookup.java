// Stand-in for the game's HolderLookup: the registry access handed to (de)serialisation.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
