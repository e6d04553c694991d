package net.melviza.nexusphone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import standin.Game;
import standin.NumismaticsHost;
import standin.VoiceChatHost;

/**
 * Starts the stand-in game with the mod once per test class (each class runs in its own JVM) and
 * drives it with console lines, as a player would.
 */
final class GameHarness {
    private static final Pattern DRAWN = Pattern.compile("^ {2}\\((-?\\d+),(-?\\d+) (\\d+)x(\\d+)\\) (.*)$");
    final Game game;
    final Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private GameHarness(Path dir, List<Game.Addon> addons) throws Exception {
        this.dir = dir;
        this.game = new Game(dir.resolve("world"), new PrintStream(output, true, StandardCharsets.UTF_8), addons);
    }

    /** Options: "voice" and "numismatics" load those mods' stand-ins. */
    static GameHarness start(String... options) throws Exception {
        return start(Files.createTempDirectory("nexusphone"), options);
    }

    static GameHarness start(Path dir, String... options) throws Exception {
        List<Game.Addon> addons = new ArrayList<>();
        for (String option : options) {
            addons.add("voice".equals(option) ? new VoiceChatHost() : new NumismaticsHost());
        }
        return new GameHarness(dir, addons);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int start = output.size();
        for (String line : lines) {
            game.command(line);
        }
        return output.toString(StandardCharsets.UTF_8).substring(start);
    }

    /** A player joins holding a phone in the selected slot; their first tick gives the phone its data. */
    void joinWithPhone(String name, int x) {
        run("join " + name + " " + x + " 0 0", "as " + name, "give nexusphone:nexus_phone", "tick 1");
    }

    /** The strings the current screen draws, with their top-left positions. */
    List<Drawn> screen() throws IOException {
        List<Drawn> drawn = new ArrayList<>();
        for (String line : run("shot " + dir.resolve("frame.png")).split("\n")) {
            Matcher matcher = DRAWN.matcher(line);
            if (matcher.matches()) {
                drawn.add(new Drawn(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), matcher.group(5)));
            }
        }
        return drawn;
    }

    boolean shows(String text) throws IOException {
        return screen().stream().anyMatch(drawn -> drawn.text().contains(text));
    }

    /** The first drawn string that equals the text, or failing that contains it. */
    Drawn find(String text) throws IOException {
        List<Drawn> drawn = screen();
        return drawn.stream().filter(candidate -> candidate.text().equals(text)).findFirst()
                .or(() -> drawn.stream().filter(candidate -> candidate.text().contains(text)).findFirst())
                .orElseThrow(() -> new AssertionError("Not on screen: " + text + " in " + drawn));
    }

    /**
     * Clicks the middle of a drawn string: a button's label is centred in it, and a home icon's
     * label (which may be wider than the icon) is centred under it.
     */
    String click(String text) throws IOException {
        return click(find(text));
    }

    String click(Drawn target) {
        return run("click " + (target.x() + target.width() / 2) + " " + (target.y() + target.height() / 2));
    }

    /** Opens the phone and waits out its 180 ms slide-in, so clicks land where the last shot showed. */
    void openPhone() {
        run("use", "wait 200");
    }

    /** Opens the phone and an app from the home screen. */
    String openApp(String label) throws IOException {
        openPhone();
        return click(label);
    }

    ServerPlayer player(String name) {
        return game.player(name);
    }

    /** The server's copy of the player's held phone (read on the server thread). */
    ItemStack serverPhone(String name) {
        ItemStack[] phone = new ItemStack[1];
        game.server().runAndWait(() -> phone[0] = player(name).getMainHandItem());
        return phone[0];
    }

    record Drawn(int x, int y, int width, int height, String text) {
    }
}
