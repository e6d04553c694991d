// Stand-in for Simple Voice Chat's server side: creates the mods' @ForgeVoicechatPlugin classes, posts the
// server-started event to their listeners and keeps one connection per joined player; console `voice [NAME on|off]`.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Builds each mod class annotated as a voice chat plugin through its no-argument constructor and
 * lets it register listeners here. At server start, listeners whose type matches get the event,
 * which returns this object as the server API. Each join stores a new connection that starts
 * connected and without a group.
 */
public final class VoiceChatHost implements Game.Addon, EventRegistration, VoicechatServerApi {
    private final List<Map.Entry<Class<?>, Consumer<Object>>> listeners = new ArrayList<>();
    /** By player id; touched on the server thread only. */
    private final Map<UUID, Connection> connections = new HashMap<>();

    @Override
    public void load(Loader loader) {
        ModList.get().add("voicechat");
        for (Class<?> type : loader.modClasses()) {
            if (type.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
                try {
                    ((VoicechatPlugin) type.getDeclaredConstructor().newInstance()).registerEvents(this);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
        listeners.add(Map.entry(eventClass, (Consumer<Object>) listener));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        VoicechatServerStartedEvent event = () -> this;
        listeners.stream().filter(entry -> entry.getKey().isInstance(event)).forEach(entry -> entry.getValue().accept(event));
    }

    @Override
    public void joined(ServerPlayer player) {
        connections.put(player.getUUID(), new Connection());
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerId) {
        return connections.get(playerId);
    }

    @Override
    public Group.Builder groupBuilder() {
        return new GroupBuilder();
    }

    @Override
    public boolean command(Game game, String[] words) {
        if (!"voice".equals(words[0])) {
            return false;
        }
        game.server().runAndWait(() -> {
            if (words.length > 2) {
                ServerPlayer player = game.player(words[1]);
                connections.get(player.getUUID()).connected = "on".equals(words[2]);
                print(game, player);
            } else {
                game.server().getPlayerList().getPlayers().forEach(player -> print(game, player));
            }
        });
        return true;
    }

    private void print(Game game, ServerPlayer player) {
        Connection connection = connections.get(player.getUUID());
        game.out().println("[voice] " + player.getGameProfile().getName() + (connection.connected ? " connected " : " disconnected ")
                + (connection.group == null ? "no group" : "group " + connection.group.getName()));
    }

    private static final class Connection implements VoicechatConnection {
        private boolean connected = true;
        private Group group;

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Group getGroup() {
            return group;
        }

        @Override
        public void setGroup(Group group) {
            this.group = group;
        }
    }

    /** Only the id and name are kept: the id tells the call's group, the name is what the console shows. */
    private static final class GroupBuilder implements Group.Builder {
        private UUID id;
        private String name;

        @Override
        public Group.Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        @Override
        public Group.Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * The type, persistent and hidden settings are dropped in this stub, unlike Simple Voice
         * Chat, whose built group keeps them.
         */
        @Override
        public Group.Builder setType(Group.Type type) {
            return this;
        }

        @Override
        public Group.Builder setPersistent(boolean persistent) {
            return this;
        }

        @Override
        public Group.Builder setHidden(boolean hidden) {
            return this;
        }

        @Override
        public Group build() {
            return new BuiltGroup(id, name);
        }
    }

    private record BuiltGroup(UUID id, String name) implements Group {
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
