// TEMP placeholder, replaced by helper
package standin;

public final class NumismaticsHost implements Game.Addon {
}
