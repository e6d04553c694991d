// Stand-in for Simple Voice Chat's VoicechatServerApi: players' voice connections and building groups.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi {
    /** Null when the player has no voice connection. */
    VoicechatConnection getConnectionOf(UUID playerId);

    Group.Builder groupBuilder();
}
