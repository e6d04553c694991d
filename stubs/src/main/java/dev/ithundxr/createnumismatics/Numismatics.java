// Stand-in for Create: Numismatics' mod class: only its bank, which the numismatics host creates.
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;

public final class Numismatics {
    public static GlobalBankManager BANK;

    private Numismatics() {
    }
}
