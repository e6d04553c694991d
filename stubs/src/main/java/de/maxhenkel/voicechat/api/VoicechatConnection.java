// Stand-in for Simple Voice Chat's VoicechatConnection: one player's voice client and the group it is in.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isConnected();

    /** Null when in no group. */
    Group getGroup();

    /** Null leaves the current group. */
    void setGroup(Group group);
}
