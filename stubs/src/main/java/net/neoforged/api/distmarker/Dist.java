// Stand-in for the loader's Dist: which side a class or mod entry belongs to.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
