// Stand-in for the mod loader: finds the mods on the classpath by their META-INF/neoforge.mods.toml, scans
// their classes for @Mod and @EventBusSubscriber, constructs the mods and runs the loading steps in order.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Loader {
    /** Every creative tab's listed stacks, by tab key, vanilla's Tools & Utilities included. */
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TAB_CONTENTS = new LinkedHashMap<>();
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<Class<?>> modClasses = new ArrayList<>();

    public List<ModContainer> containers() {
        return containers;
    }

    /** The classes of the loaded mods, for hosts that look for their own annotations (as the voice host does). */
    public List<Class<?>> modClasses() {
        return modClasses;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public void load(Path gameDir, List<Game.Addon> addons) throws Exception {
        Map<String, String> versions = new LinkedHashMap<>();
        for (URL url : Collections.list(Loader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream stream = url.openStream()) {
                for (Config mod : new TomlParser().parse(stream).<List<Config>>get("mods")) {
                    versions.put(mod.get("modId"), mod.get("version"));
                    ModList.get().add(mod.get("modId"));
                }
            }
            scan(url.toURI());
        }
        addons.forEach(addon -> addon.load(this));
        for (Class<?> type : modClasses) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                ModContainer container = containers.stream().filter(existing -> existing.getModId().equals(mod.value())).findFirst()
                        .orElseGet(() -> new ModContainer(mod.value(), versions.get(mod.value())));
                if (!containers.contains(container)) {
                    containers.add(container);
                }
                construct(type, container);
            }
            if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                // Subscribers go only to the game bus and their dist is not checked, unlike
                // NeoForge, which can route them to the mod bus and skips those meant for another
                // dist.
                NeoForge.EVENT_BUS.register(type);
            }
        }
        // RegisterEvent is posted for these four registries only, where NeoForge posts it for
        // every registry.
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.ITEM, Registries.MENU, Registries.SOUND_EVENT, Registries.CREATIVE_MODE_TAB)) {
            modBus.post(new RegisterEvent(key));
        }
        loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"), "common");
        modBus.post(new RegisterPayloadHandlersEvent());
        // Tools & Utilities starts empty here, so vanilla items are missing from it.
        TAB_CONTENTS.put(CreativeModeTabs.TOOLS_AND_UTILITIES, new ArrayList<>());
        BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((id, tab) ->
                TAB_CONTENTS.put(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id), tab.getDisplayItems()));
        TAB_CONTENTS.forEach((key, entries) -> modBus.post(new BuildCreativeModeTabContentsEvent(key, entries)));
    }

    /** The client's loading steps, once the client exists. */
    public void clientSetup() {
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterMenuScreensEvent());
    }

    /** Loads each mod's configs of this type from folder/MODID-suffix.toml, writing defaults when absent. */
    public void loadConfigs(ModConfig.Type type, Path folder, String suffix) throws IOException {
        for (ModContainer container : containers) {
            ModConfigSpec spec = container.getConfigs().get(type);
            if (spec != null) {
                spec.load(folder.resolve(container.getModId() + "-" + suffix + ".toml"));
            }
        }
    }

    private void construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(parameter -> parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT)
                .toArray();
        constructor.setAccessible(true);
        constructor.newInstance(arguments);
    }

    private void scan(URI descriptor) throws IOException, ClassNotFoundException {
        String text = descriptor.toString();
        String rootText = text.substring(0, text.length() - "META-INF/neoforge.mods.toml".length());
        FileSystem jar = rootText.startsWith("jar:") ? FileSystems.newFileSystem(URI.create(rootText.substring(0, rootText.length() - 2)), Map.of()) : null;
        Path root = jar != null ? jar.getPath("/") : Path.of(URI.create(rootText));
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(path -> root.relativize(path).toString().replace('\\', '/'))
                    .filter(name -> name.endsWith(".class") && !name.contains("module-info"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                    .sorted()
                    .toList();
        }
        for (String name : names) {
            modClasses.add(Class.forName(name, false, Loader.class.getClassLoader()));
        }
        if (jar != null) {
            jar.close();
        }
    }
}
