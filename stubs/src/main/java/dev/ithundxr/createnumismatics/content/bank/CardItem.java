// Stand-in for Create: Numismatics' bank card: bound to an account by the id in its custom data.
package dev.ithundxr.createnumismatics.content.bank;

import java.util.UUID;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class CardItem extends Item {
    public static final String ACCOUNT_ID = "AccountID";

    public CardItem(Properties properties) {
        super(properties);
    }

    public static void bind(ItemStack card, UUID accountId) {
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> tag.putString(ACCOUNT_ID, accountId.toString()));
    }

    /** Null for an unbound card. */
    public BankAccount getAccount(ItemStack card) {
        String id = card.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(ACCOUNT_ID);
        return id.isEmpty() ? null : Numismatics.BANK.getAccount(UUID.fromString(id));
    }
}
