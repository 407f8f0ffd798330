/*
 * Base class for the integration tests. Before each test it opens a new connection, channel and
 * server-named queue on the broker. After each test it writes the agent configuration file back if
 * that test changed it, then closes the connection. conf rewrites the file named by the
 * valvadex.config system property and blocks until a ConfObserver callback signals that it was
 * read again. await polls a condition for up to ten seconds. The fields base, revision and changed
 * are static, so they are shared by every test in the JVM.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** A channel and a fresh queue on the live broker for each test, and the agent configuration file. */
abstract class Broker {
    static final Path CONF = Paths.get(System.getProperty("valvadex.config"));
    static List<String> base;
    static int revision;
    static boolean changed;

    Connection connection;
    Channel channel;
    String queue;

    static ConnectionFactory factory() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setAutomaticRecoveryEnabled(false);
        return factory;
    }

    @BeforeEach
    void open() throws Exception {
        connection = factory().newConnection();
        channel = connection.createChannel();
        // With no arguments the broker names the queue and makes it exclusive and auto-delete, so
        // each test gets an empty queue of its own.
        queue = channel.queueDeclare().getQueue();
    }

    @AfterEach
    void close() throws Exception {
        // conf with no extra lines writes the base file back, so the next test starts from the
        // original settings.
        if (changed) {
            conf();
            changed = false;
        }
        connection.close();
    }

    /** Writes the test file with these lines added, and waits until the agent has read it again. */
    static void conf(String... lines) throws Exception {
        Configure.getInstance();
        CountDownLatch seen = new CountDownLatch(1);
        // The observer is registered before the file is moved, so a reread that happens right
        // after the move still counts the latch down.
        ConfObserver.add("test " + ++revision, seen::countDown);
        if (base == null) {
            base = Files.readAllLines(CONF);
            // Each write gets its own revision line, so it differs from the previous one even when
            // the settings are the same. Any revision line already in the original is removed, so
            // that only one is present.
            base.removeIf(line -> line.startsWith("revision="));
        }
        List<String> text = new ArrayList<>(base);
        text.add("revision=" + revision);
        text.addAll(Arrays.asList(lines));
        // moved into place whole, so that the agent never reads it half-written
        Files.move(Files.write(Paths.get(CONF + ".new"), text), CONF, StandardCopyOption.ATOMIC_MOVE);
        assertTrue(seen.await(10, TimeUnit.SECONDS), "configuration not read again");
        changed = true;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Rechecks every 20 ms and fails the test once ten seconds pass without the condition
        // holding.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }
}
