// TEMP placeholder, replaced by helper
package standin;

public final class VoiceChatHost implements Game.Addon {
}
