package elsavia;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

/**
 * Publishes each record as UTF-8 bytes to one MQTT topic. The keys below name the settings that
 * MQTTSource reads too.
 */
public class MQTTSink extends RichSinkFunction<String> {
    public static final String CLIENT_ID = "mqtt.client.id";
    public static final String URL = "mqtt.server.url";
    public static final String TOPIC = "mqtt.topic";
    public static final String USERNAME = "mqtt.username";
    public static final String PASSWORD = "mqtt.password";

    private final Properties properties;
    private transient BlockingConnection connection;

    public MQTTSink(Properties properties) {
        this.properties = properties;
    }

    /** Connects with no client id, so the broker assigns one. */
    public MQTTSink(String url, String topic) {
        this(properties(url, topic));
    }

    static Properties properties(String url, String topic) {
        Properties properties = new Properties();
        properties.setProperty(URL, url);
        properties.setProperty(TOPIC, topic);
        return properties;
    }

    /**
     * Connects to the broker at URL, with the user name and password where they are given. MQTT
     * 3.1.1 lets the broker assign an id to a client that has none.
     */
    static BlockingConnection connect(Properties properties, String clientId, boolean cleanSession) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost(properties.getProperty(URL));
        mqtt.setVersion("3.1.1");
        if (clientId != null) {
            mqtt.setClientId(clientId);
        }
        mqtt.setCleanSession(cleanSession);
        if (properties.getProperty(USERNAME) != null) {
            mqtt.setUserName(properties.getProperty(USERNAME));
        }
        if (properties.getProperty(PASSWORD) != null) {
            mqtt.setPassword(properties.getProperty(PASSWORD));
        }
        BlockingConnection connection = mqtt.blockingConnection();
        connection.connect();
        return connection;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        String clientId = properties.getProperty(CLIENT_ID);
        // A broker drops a client when another connects with its id, so each parallel subtask
        // adds its own index to the id.
        if (clientId != null && getRuntimeContext().getNumberOfParallelSubtasks() > 1) {
            clientId += "_" + getRuntimeContext().getIndexOfThisSubtask();
        }
        connection = connect(properties, clientId, true);
    }

    @Override
    public void invoke(String value, Context context) throws Exception {
        connection.publish(properties.getProperty(TOPIC), value.getBytes(StandardCharsets.UTF_8),
                QoS.AT_LEAST_ONCE, false);
    }

    @Override
    public void close() throws Exception {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
