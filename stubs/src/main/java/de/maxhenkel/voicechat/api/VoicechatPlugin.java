// Stand-in for Simple Voice Chat's VoicechatPlugin: a plugin names itself and registers its event listeners.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void registerEvents(EventRegistration registration);
}
