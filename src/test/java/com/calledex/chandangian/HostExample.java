package com.calledex.chandangian;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host example: runs the session file named by -Dsession, one call a line, and prints what
 * each call shows. Surefire runs it only when it is named with -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void session() throws Exception {
        Host host = new Host();
        System.out.println("started " + host.activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            if (!line.isEmpty()) {
                System.out.println("> " + line.replace('\t', ' '));
                System.out.print(host.run(line));
            }
        }
    }
}
