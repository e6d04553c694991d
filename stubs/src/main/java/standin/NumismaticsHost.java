// Stand-in for Create: Numismatics in the game: its bank and the numismatics:bank_card item, with console
// commands for what its bank terminal does: `bank NAME`, `deposit NAME AMOUNT`, `bindcard NAME`.
package standin;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;
import dev.ithundxr.createnumismatics.content.bank.CardItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sets up the numismatics mod id, a new global bank and the bank_card item, which holds one per
 * stack, on load. The console then prints a player's balance, deposits into it or binds the held
 * card, each awaited on the server thread; any other first word returns false.
 */
public final class NumismaticsHost implements Game.Addon {
    @Override
    public void load(Loader loader) {
        ModList.get().add("numismatics");
        Numismatics.BANK = new GlobalBankManager();
        DeferredRegister.Items items = DeferredRegister.createItems("numismatics");
        items.register("bank_card", () -> new CardItem(new Item.Properties().stacksTo(1)));
        items.register(loader.modBus());
    }

    @Override
    public boolean command(Game game, String[] words) {
        switch (words[0]) {
            case "bank" -> game.server().runAndWait(() -> print(game, words[1]));
            case "deposit" -> game.server().runAndWait(() -> {
                account(game.player(words[1])).deposit(Integer.parseInt(words[2]));
                Numismatics.BANK.markBankDirty();
                print(game, words[1]);
            });
            case "bindcard" -> game.server().runAndWait(() -> {
                ServerPlayer player = game.player(words[1]);
                ItemStack card = player.getInventory().getSelected();
                if (card.getItem() instanceof CardItem) {
                    CardItem.bind(card, player.getUUID());
                    player.getInventory().setChanged();
                    game.out().println("[bank] card bound to " + words[1] + "'s account");
                } else {
                    game.out().println("[bank] " + words[1] + " holds no bank card");
                }
            });
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BankAccount account(ServerPlayer player) {
        return Numismatics.BANK.getOrCreateAccount(player.getUUID(), BankAccount.Type.PLAYER);
    }

    private static void print(Game game, String name) {
        game.out().println("[bank] " + name + " balance " + account(game.player(name)).getBalance() + " spurs");
    }
}
