/*
 * Runs each job end to end against an embedded Moquette broker that starts once on a free loopback
 * port. Each test launches a job's main class as a separate java process in a temporary working
 * directory and talks to it through one MQTT test client. An intercept handler records every topic
 * filter that any client subscribes to. start polls that record so nothing is published before the
 * job listens, because a plain publish with no subscriber reaches no one. Results come from the
 * sink topic through receive, or from part files under the working directory, and stopJob tears
 * down each test's process and client.
 */
package elsavia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

/**
 * Starts each job's main in a JVM of its own, with the arguments the README gives, against a
 * broker on a free loopback port, and checks what the job delivers.
 */
public class JobsTest {
    /** Finished part files take up to two minutes and a checkpoint to appear. */
    private static final long WAIT_MILLIS = 180_000;
    /**
     * Written by the broker's intercept handler on its own threads and read by the test thread, so
     * it is a concurrent set. Being static, its entries stay for all tests in the class, so every
     * test should use topic names of its own.
     */
    private static final Set<String> subscribedTopics = ConcurrentHashMap.newKeySet();
    private static Server broker;
    private static String url;

    @Rule
    public TemporaryFolder workingDirectory = new TemporaryFolder();
    private BlockingConnection client;
    private Process job;

    @BeforeClass
    public static void startBroker() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again before the broker binds
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "true");
        // Lets a client connect with no client id and get one from the broker, as MQTTSink does
        // when no id is set.
        config.setProperty("allow_zero_byte_client_id", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(config);
        // The handler is added after startServer, but before any job starts, so it records the
        // first subscription of each test.
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribedTopics.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        url = "tcp://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @After
    public void stopJob() throws Exception {
        if (job != null) {
            // Waits for the killed JVM to exit, up to WAIT_MILLIS, so it cannot keep talking to
            // the shared broker during the next test.
            job.destroyForcibly().waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }
        if (client != null) {
            client.disconnect();
        }
    }

    @Test
    public void flowCheckPassesRecordsOnUnchanged() throws Exception {
        startWithTopics(FlowCheck.class);
        publish("FlowCheck_in", "north:1", "south:2");
        // receive returns messages in arrival order; sorting makes the check independent of that
        // order.
        assertEquals(List.of("north:1", "south:2"), sorted(receive(2)));
    }

    @Test
    public void multiSourceTestPipesTheFirstTopicToTheFirstSinkTopic() throws Exception {
        subscribe("T4");
        // The same broker is given three times as a source broker, and the job is expected to
        // listen on T1 and write to T4.
        start(MultiSourceTest.class, "T1", "--sourcebrokers", url + "," + url + "," + url, "--sinkbroker", url);
        publish("T1", "a", "b");
        assertEquals(List.of("a", "b"), sorted(receive(2)));
    }

    @Test
    public void agentMultiSourceTestPublishesEnhancedRecords() throws Exception {
        // Subscribing before start means the output subscription already exists when the job first
        // publishes.
        subscribe("agent_out");
        start(agentpackage.MultiSourceTest.class, "agent_in", "--jobname", "agent", "--broker", url,
                "--sourcetopic", "agent_in,agent_other", "--sinktopic", "agent_out,agent_more");
        publish("agent_in", "x", "y");
        assertEquals(List.of("x_enhanced", "y_enhanced"), sorted(receive(2)));
    }

    @Test
    public void operatorThreeCountsPerRegion() throws Exception {
        assertCountsPerRegion(OperatorThree.class);
    }

    @Test
    public void operatorFourCountsPerRegion() throws Exception {
        assertCountsPerRegion(OperatorFour.class);
    }

    @Test
    public void operatorStreamThreeWritesRunningCounts() throws Exception {
        assertRunningCountLines(OperatorStreamThree.class);
    }

    @Test
    public void operatorStreamFourWritesRunningCounts() throws Exception {
        assertRunningCountLines(OperatorStreamFour.class);
    }

    /** Records can fall into two windows, so the counts are summed per region over what arrives. */
    private void assertCountsPerRegion(Class<?> main) throws Exception {
        String name = startWithTopics(main);
        publish(name + "_in", "north:1", "north:2", "south:1");
        // Matches only the exact text Merger produces, including the space after the comma, so any
        // other format fails the assertTrue below.
        Pattern json = Pattern.compile("\\{\"region\":\"(\\w+)\", \"count\":(\\d+)}");
        Map<String, Integer> counts = new TreeMap<>();
        // Each round takes one more message. If north:1 and north:2 fall into different windows,
        // two north messages of count 1 arrive, and summing gives north=2. Polling stops once the
        // counts add up to the three records sent.
        await(() -> {
            for (String message : receive(1)) {
                Matcher matcher = json.matcher(message);
                assertTrue(message, matcher.matches());
                counts.merge(matcher.group(1), Integer.valueOf(matcher.group(2)), Integer::sum);
            }
            return counts;
        }, c -> c.values().stream().mapToInt(Integer::intValue).sum() >= 3);
        assertEquals(Map.of("north", 2, "south", 1), counts);
    }

    /** Reads only finished part files, not the hidden in-progress ones. */
    private void assertRunningCountLines(Class<?> main) throws Exception {
        String name = startWithTopics(main);
        publish(name + "_in", "north:1", "north:2");
        // Relative to the temporary folder, because the job process runs with that folder as its
        // working directory.
        Path output = workingDirectory.getRoot().toPath().resolve(name + "output");
        List<String> lines = await(() -> {
            List<String> read = new ArrayList<>();
            if (Files.isDirectory(output)) {
                try (Stream<Path> files = Files.walk(output)) {
                    // Names starting with "." are skipped, so only finished part files are read.
                    // The stream is cast to Iterable so that a for-each loop can walk it.
                    for (Path file : (Iterable<Path>) files.filter(file -> !file.getFileName().toString().startsWith("."))
                            .filter(Files::isRegularFile)::iterator) {
                        read.addAll(Files.readAllLines(file));
                    }
                }
            }
            return read;
        }, read -> read.size() >= 2);
        assertEquals(2, lines.size());
        // Each line is "<job name>, <digits>, <count>"; the two north records are expected to give
        // running counts 1 and then 2.
        assertTrue(lines.get(0), lines.get(0).matches(name + ", \\d+, 1"));
        assertTrue(lines.get(1), lines.get(1).matches(name + ", \\d+, 2"));
    }

    /** Starts a job that reads --jobname, --sourcemqtt, --sinkmqtt, --sourcetopic and --sinktopic. */
    private String startWithTopics(Class<?> main) throws Exception {
        String name = main.getSimpleName();
        subscribe(name + "_out");
        // The source topic is passed separately so that start can wait for the job's subscription
        // to it.
        start(main, name + "_in", "--jobname", name, "--sourcemqtt", url, "--sinkmqtt", url,
                "--sourcetopic", name + "_in", "--sinktopic", name + "_out");
        return name;
    }

    /** Runs main as a user would and waits until the job subscribes to its source topic. */
    private void start(Class<?> main, String sourceTopic, String... args) throws Exception {
        // Uses the test's own java binary and class path. The --add-opens flags allow reflective
        // access into java.util and java.lang from code on the class path.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // Output and errors go together into job.log in the working directory, which is where to
        // look when a job fails.
        job = new ProcessBuilder(command).directory(workingDirectory.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(workingDirectory.getRoot(), "job.log")).start();
        // The wait also ends if the process dies. For example, a job that exits on bad arguments
        // makes the wait return true at once, and the isAlive check then fails the test without
        // waiting 180 s.
        assertTrue("the job subscribes to " + sourceTopic,
                await(() -> subscribedTopics.contains(sourceTopic) || !job.isAlive(), done -> done) && job.isAlive());
    }

    private void subscribe(String topic) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost(url);
        // A fixed id is used, so a test must call subscribe once. stopJob disconnects the client
        // before the next test connects with the same id.
        mqtt.setClientId("jobs_test");
        client = mqtt.blockingConnection();
        client.connect();
        client.subscribe(new Topic[]{new Topic(topic, QoS.AT_LEAST_ONCE)});
    }

    private void publish(String topic, String... records) throws Exception {
        for (String record : records) {
            // QoS 1 and not retained, so nothing is kept for a subscriber that arrives late.
            client.publish(topic, record.getBytes(UTF_8), QoS.AT_LEAST_ONCE, false);
        }
    }

    /** Receives messages until there are at least count of them or the wait ends. */
    private List<String> receive(int count) throws Exception {
        List<String> received = new ArrayList<>();
        return await(() -> {
            // A short timeout keeps each round brief. The list lives outside the lambda, so
            // messages from every round add up.
            Message message = client.receive(100, TimeUnit.MILLISECONDS);
            if (message != null) {
                received.add(new String(message.getPayload(), UTF_8));
                message.ack();
            }
            return received;
        }, r -> r.size() >= count);
    }

    /**
     * Calls read at least once. It returns the last value whether or not enough holds, so callers
     * must assert on the result themselves. Rounds run about every 100 ms plus the time read
     * takes, until the deadline set WAIT_MILLIS ahead.
     */
    private static <T> T await(Callable<T> read, Predicate<T> enough) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        T value = read.call();
        while (!enough.test(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            value = read.call();
        }
        return value;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts the given list in place and returns it.
        Collections.sort(list);
        return list;
    }
}
