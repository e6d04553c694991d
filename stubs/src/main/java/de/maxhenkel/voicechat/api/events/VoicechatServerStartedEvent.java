// Stand-in for Simple Voice Chat's VoicechatServerStartedEvent: posted once voice chat's server runs.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent {
    VoicechatServerApi getVoicechat();
}
