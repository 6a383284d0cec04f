package com.solbenor.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: plays Unity's part. Reads `Method arg...` lines from standard input, calls PlatformTool's method of that
 * name, and prints what the game is told and what the call returns. The first program argument, if any, is the link
 * that launches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, which does not see this class's static fields.
        if (args.length > 0) System.setProperty("launchLink", args[0]);
        Result result = JUnitCore.runClasses(UnityExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        AndroidHost.start(System.getProperty("launchLink"));
        System.out.println("server: " + AndroidHost.serverURL);
        for (String line : AndroidHost.settle().stream().map(m -> String.join(" ", m)).toArray(String[]::new)) {
            System.out.println(line);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                AndroidHost.run(line).forEach(System.out::println);
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
