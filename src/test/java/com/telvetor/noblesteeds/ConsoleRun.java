package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import standin.console.ServerConsole;

/**
 * Starts the stand-in server on a folder with the built plugin, as the README's start command does, feeds it
 * console lines and gives back what it printed. Entity ids count from #1 in each start: players take ids too.
 */
public final class ConsoleRun {

    private ConsoleRun() {
    }

    /** The built plugin: the jar or classes folder named by -Dnoblesteeds.plugin. */
    public static File plugin() {
        return new File(System.getProperty("noblesteeds.plugin", "target/classes"));
    }

    public static String run(Path serverFolder, String... lines) {
        return run(plugin(), serverFolder, lines);
    }

    /** Runs the first lines, then the more lines. */
    public static String run(Path serverFolder, String[] first, String... more) {
        return run(serverFolder, concat(first, more));
    }

    /** Starts the server with this plugin jar or classes folder. */
    public static String run(File plugin, Path serverFolder, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        String input = String.join("\n", lines) + "\nstop\n";
        try {
            ServerConsole.run(plugin, serverFolder.toFile(),
                    new BufferedReader(new StringReader(input)), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The lines of a, then those of b. */
    public static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Edits the server's config.yml (the bundled one before the first start) as an admin would, as {@link #resource} does. */
    public static void config(Path serverFolder, String... fromTo) throws IOException {
        resource(serverFolder, "config.yml", fromTo);
    }

    /** Rewrites a file of the plugin folder (bundled where none is yet): each from text, which must occur, becomes its to text. */
    public static void resource(Path serverFolder, String name, String... fromTo) throws IOException {
        Path file = serverFolder.resolve("plugins/NobleSteeds/" + name);
        String text;
        if (Files.exists(file)) {
            text = Files.readString(file);
        } else {
            try (InputStream in = ConsoleRun.class.getResourceAsStream("/" + name)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Each part appears in the output after the one before it (other lines may come between). */
    public static void assertContainsInOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = out.indexOf(part, at);
            assertTrue(found >= 0, "missing in order: " + part + "\n" + out);
            at = found + part.length();
        }
    }

    /** The output from the first from up to the next to after it (both must occur). */
    public static String between(String out, String from, String to) {
        int start = out.indexOf(from);
        assertTrue(start >= 0 && out.indexOf(to, start) > 0, from + " .. " + to + "\n" + out);
        return out.substring(start, out.indexOf(to, start));
    }
}
