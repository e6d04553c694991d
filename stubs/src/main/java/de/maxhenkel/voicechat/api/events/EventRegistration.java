// Stand-in for Simple Voice Chat's EventRegistration: plugins register a listener per event class.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
