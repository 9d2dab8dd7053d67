/*
 * Checks how ModernePlugin configures a build when applied to the root project only. The first
 * test expects every project to get an lstElements configuration and a moderneLst task that
 * depends on compileJava. It also expects a compile task to be disabled when its source directory
 * is also another source set's. The second test expects the plugin to announce itself over UDP to
 * the port in MODERNE_CLI_PORT. A compile task's first action must still send a progress message
 * after apply has returned. The receive helper reads one datagram and decodes it as UTF-8.
 */
package io.moderne.gradle;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ModernePluginTest {

    @Test
    void rootConfiguresEveryProjectAndDisablesACompileTaskWhoseDirectoryIsClaimed(@TempDir Path dir) {
        Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        Project app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(dir.resolve("app").toFile()).build();
        root.getExtensions().getExtraProperties().set("moderne.lstOutputDirectory", "build/lst");
        for (Project p : new Project[]{root, app}) {
            p.getPluginManager().apply("java");
        }
        SourceSet extra = root.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().create("extra");
        // The extra source set points at main's own Java directory, so compileExtraJava and
        // compileJava would compile the same sources; only the former is expected to end up
        // disabled.
        extra.getJava().setSrcDirs(java.util.List.of("src/main/java"));

        root.getPluginManager().apply(ModernePlugin.class);

        for (Project p : new Project[]{root, app}) {
            Task lst = p.getTasks().getByName("moderneLst");
            // The project path labels each failure so a miss can be traced to root or app.
            assertNotNull(p.getConfigurations().findByName("lstElements"), p.getPath());
            assertTrue(lst.getDependsOn().contains(p.getTasks().getByName("compileJava")), p.getPath());
        }
        assertFalse(root.getTasks().getByName("compileExtraJava").getEnabled());
        assertTrue(root.getTasks().getByName("compileJava").getEnabled());
    }

    @Test
    void compileTasksStillSendProgressAfterApplyHasReturned(@TempDir Path dir) throws Exception {
        Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        root.getExtensions().getExtraProperties().set("moderne.lstOutputDirectory", "build/lst");
        root.getPluginManager().apply("java");
        // Needs MODERNE_CLI_PORT set to a port number; the test plays the CLI's part by binding
        // that port on loopback.
        try (DatagramSocket cli = new DatagramSocket(Integer.parseInt(System.getenv("MODERNE_CLI_PORT")), InetAddress.getLoopbackAddress())) {
            // A five-second timeout makes a missing message fail the test with a timeout instead
            // of blocking forever.
            cli.setSoTimeout(5000);
            root.getPluginManager().apply(ModernePlugin.class);
            assertEquals("Gradle is connected", receive(cli));

            Task compileJava = root.getTasks().getByName("compileJava");
            // Runs the first registered action of compileJava by hand, outside any Gradle build,
            // to show the progress hook still reaches the socket.
            compileJava.getActions().get(0).execute(compileJava);
            assertTrue(receive(cli).endsWith(":compileJava"));
        }
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // One 1024-byte buffer per datagram; UDP discards any bytes of a longer datagram that do
        // not fit.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        // Only the received length is decoded, so leftover buffer bytes never reach the string.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }
}
