// Stand-in for the game's User: the name the client is logged in as.
package net.minecraft.client;

public record User(String getName) {
}
