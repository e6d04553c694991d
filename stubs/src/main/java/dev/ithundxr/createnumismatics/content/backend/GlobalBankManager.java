// Stand-in for Create: Numismatics' bank manager: accounts by id, held in memory.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GlobalBankManager {
    private final Map<UUID, BankAccount> accounts = new HashMap<>();

    public BankAccount getOrCreateAccount(UUID id, BankAccount.Type type) {
        return accounts.computeIfAbsent(id, key -> new BankAccount());
    }

    /** Null when no account has this id. */
    public BankAccount getAccount(UUID id) {
        return accounts.get(id);
    }

    /** Nothing is saved in the stand-in. */
    public void markBankDirty() {
    }
}
