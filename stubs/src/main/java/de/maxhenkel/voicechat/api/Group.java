// Stand-in for Simple Voice Chat's Group: a voice group, built with a Builder.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    enum Type {
        ISOLATED
    }

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setType(Type type);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Group build();
    }
}
