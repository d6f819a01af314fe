package com.telvetor.noblesteeds;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import standin.console.ServerConsole;

/**
 * Starts the stand-in server on a folder with the built plugin, as the README's start command does, feeds it
 * console lines and gives back what it printed. Entity ids count from #1 in each start: players take ids too.
 */
public final class ConsoleRun {

    private ConsoleRun() {
    }

    public static String run(Path serverFolder, String... lines) {
        return run(new File(System.getProperty("noblesteeds.plugin", "target/classes")), serverFolder, lines);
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
}
