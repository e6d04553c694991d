// Stand-in for Create: Numismatics' BankAccount: a balance in spurs.
package dev.ithundxr.createnumismatics.content.backend;

public final class BankAccount {
    private int balance;

    public enum Type {
        PLAYER
    }

    public int getBalance() {
        return balance;
    }

    /** Refuses, changing nothing, when the balance is short; the flag is not used by the stand-in. */
    public boolean deduct(int amount, boolean force) {
        if (balance < amount) {
            return false;
        }
        balance -= amount;
        return true;
    }

    public void deposit(int amount) {
        balance += amount;
    }
}
