package elsavia;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * Subscribes to one MQTT topic and emits each message's payload as a UTF-8 string. It is not a
 * parallel source, so each client id holds one subscription. It reads the keys of MQTTSink.
 */
public class MQTTSource extends RichSourceFunction<String> {
    private final Properties properties;
    private final QoS qos;
    private final boolean cleanSession;
    private volatile boolean running = true;

    public MQTTSource(Properties properties) {
        this(properties, QoS.AT_LEAST_ONCE, true);
    }

    public MQTTSource(String url, String topic, QoS qos, String clientId, boolean cleanSession) {
        this(MQTTSink.properties(url, topic), qos, cleanSession);
        properties.setProperty(MQTTSink.CLIENT_ID, clientId);
    }

    private MQTTSource(Properties properties, QoS qos, boolean cleanSession) {
        this.properties = properties;
        this.qos = qos;
        this.cleanSession = cleanSession;
    }

    @Override
    public void run(SourceContext<String> ctx) throws Exception {
        BlockingConnection connection =
                MQTTSink.connect(properties, properties.getProperty(MQTTSink.CLIENT_ID), cleanSession);
        try {
            connection.subscribe(new Topic[]{new Topic(properties.getProperty(MQTTSink.TOPIC), qos)});
            while (running) {
                // The timeout lets the loop see cancel while no message comes.
                Message message = connection.receive(1, TimeUnit.SECONDS);
                if (message == null) {
                    continue;
                }
                synchronized (ctx.getCheckpointLock()) {
                    ctx.collect(new String(message.getPayload(), StandardCharsets.UTF_8));
                }
                message.ack();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void cancel() {
        running = false;
    }
}
