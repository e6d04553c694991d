/*
 * Starts one game against a temporary directory whose common and server TOML files are written
 * first, then checks what loading registered and which values the config specs hold. The files
 * exist before GameHarness.start is called, and configValuesComeFromTheTomlFiles asserts the
 * values taken from them. Every test shares the static harness. The last test rewrites both files
 * and reloads them, then restores the first text in a finally block, so the values stay the same
 * whichever order the tests run in.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.melviza.nexusphone.item.NexusPhoneItem;

import standin.Loader;
import standin.Network;

/**
 * Loading through the stand-in loader, and the configs it reads from the TOML files.
 */
class LoadTest {
    /**
     * Created once in start and shared by every test, so a test that changes config files must put
     * them back.
     */
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("nexusphone");
        Files.createDirectories(dir.resolve("config"));
        // No API key entry is written, so the key keeps the spec's default, which
        // configValuesComeFromTheTomlFiles asserts.
        Files.writeString(dir.resolve("config/nexusphone-common.toml"), """
                [nexusPhone]
                geminiModel = "gemini-test"
                appIconOverrides = ["messenger=nexusphone:textures/gui/apps/generic_bank.png"]
                """);
        // The server config goes under world/serverconfig, beside the world directory that
        // GameHarness passes to the game; its price uses a comma decimal.
        Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(dir.resolve("world/serverconfig/nexusphone-server.toml"), """
                [economy]
                flatItemPrices = ["create:cogwheel=3,00"]
                enablePhysicalMoneySheetSmoothing = false
                """);
        // No options, so neither add-on host is loaded.
        harness = GameHarness.start(dir);
    }

    @Test
    void modLoadsAndRegistersEverything() {
        assertTrue(ModList.get().isLoaded(NexusPhoneMod.MODID));
        ModContainer container = harness.game.loader().containers().get(0);
        assertEquals("1.0.0", container.getVersion());
        // The key set is copied into a list, so the order COMMON then SERVER is part of the check.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.SERVER), List.copyOf(container.getConfigs().keySet()));
        assertTrue(container.getExtensionPoint(IConfigScreenFactory.class).createScreen(container, null) instanceof ConfigurationScreen);
        assertTrue(BuiltInRegistries.ITEM.get(ResourceLocation.parse("nexusphone:nexus_phone")) instanceof NexusPhoneItem);
        assertEquals(NexusPhoneMod.PHONE_WALLET_MENU.get(), BuiltInRegistries.MENU.get(ResourceLocation.parse("nexusphone:phone_wallet")));
        assertEquals(ResourceLocation.parse("nexusphone:ringtone"), NexusPhoneMod.RINGTONE_SOUND.get().getLocation());
        assertEquals("NexusPhone", NexusPhoneMod.NEXUS_PHONE_TAB.get().getDisplayName().getString());
        assertTrue(NexusPhoneMod.NEXUS_PHONE_TAB.get().getIconItem().is(NexusPhoneMod.NEXUS_PHONE.get()));
        // The phone is listed in its own tab and in the vanilla Tools & Utilities tab.
        assertTrue(Loader.TAB_CONTENTS.values().stream().allMatch(stacks -> stacks.stream().anyMatch(stack -> stack.is(NexusPhoneMod.NEXUS_PHONE.get()))));
        assertTrue(Loader.TAB_CONTENTS.containsKey(CreativeModeTabs.TOOLS_AND_UTILITIES));
        // 15 payload types registered, 12 of them flagged toServer, which leaves 3 sent to
        // clients.
        assertEquals(15, Network.registered().size());
        assertEquals(12, Network.registered().values().stream().filter(toServer -> toServer).count());
    }

    @Test
    void configValuesComeFromTheTomlFiles() {
        assertEquals("gemini-test", Config.GEMINI_MODEL.get());
        assertEquals("", Config.GEMINI_API_KEY.get());
        assertEquals(List.of("messenger=nexusphone:textures/gui/apps/generic_bank.png"), Config.APP_ICON_OVERRIDES.get());
        assertEquals(List.of("create:cogwheel=3,00"), Config.FLAT_ITEM_PRICES.get());
        assertFalse(Config.ENABLE_PHYSICAL_MONEY_SHEET_SMOOTHING.get());
    }

    @Test
    void invalidEntriesAreRefusedByTheirValidators() throws Exception {
        Path common = harness.dir.resolve("config/nexusphone-common.toml");
        Path server = harness.dir.resolve("world/serverconfig/nexusphone-server.toml");
        // The first text is kept so the finally block can restore it.
        String commonBefore = Files.readString(common);
        String serverBefore = Files.readString(server);
        try {
            // Each list holds one entry its validator should refuse, and the asserts below expect
            // both lists to come back empty.
            Files.writeString(common, "[nexusPhone]\nappIconOverrides = [\"Bad App=x.png\"]\n");
            Files.writeString(server, "[economy]\nflatItemPrices = [\"create:cogwheel=-1\"]\n");
            // The last argument is the file-name suffix, so "common" reads nexusphone-common.toml
            // from the given directory.
            harness.game.loader().loadConfigs(ModConfig.Type.COMMON, harness.dir.resolve("config"), "common");
            harness.game.loader().loadConfigs(ModConfig.Type.SERVER, harness.dir.resolve("world/serverconfig"), "server");
            assertEquals(List.of(), Config.APP_ICON_OVERRIDES.get());
            assertEquals(List.of(), Config.FLAT_ITEM_PRICES.get());
            // A blank entry and "app=texture" pass; a price with a comma decimal passes.
            Files.writeString(common, "[nexusPhone]\nappIconOverrides = [\"\", \"bank=nexusphone:textures/gui/apps/generic_chat.png\"]\n");
            // A valid price next to a malformed id still leaves the list empty, while both icon
            // entries pass and give size 2.
            Files.writeString(server, "[economy]\nflatItemPrices = [\"create:cogwheel=0,50\", \"not an id=1\"]\n");
            harness.game.loader().loadConfigs(ModConfig.Type.COMMON, harness.dir.resolve("config"), "common");
            harness.game.loader().loadConfigs(ModConfig.Type.SERVER, harness.dir.resolve("world/serverconfig"), "server");
            assertEquals(2, Config.APP_ICON_OVERRIDES.get().size());
            assertEquals(List.of(), Config.FLAT_ITEM_PRICES.get());
        } finally {
            // Restored and reloaded even when an assert fails, so tests that run later see the
            // values from start.
            Files.writeString(common, commonBefore);
            Files.writeString(server, serverBefore);
            harness.game.loader().loadConfigs(ModConfig.Type.COMMON, harness.dir.resolve("config"), "common");
            harness.game.loader().loadConfigs(ModConfig.Type.SERVER, harness.dir.resolve("world/serverconfig"), "server");
        }
    }
}
