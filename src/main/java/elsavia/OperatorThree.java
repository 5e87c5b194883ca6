/*
 * Counts records per key over five-second windows from one MQTT topic and publishes each window's
 * count, as a JSON-like string, to another MQTT topic. Records are split on ':' into (key, 1)
 * pairs, grouped by key, summed per window and formatted. The broker URLs, topics and job name
 * come from the arguments.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.util.Collector;

public class OperatorThree {
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // Job name "J" gives "J_source" and "J_sink". A missing jobname gives "null_source" and
        // "null_sink".
        String  sub_client_id = jobname + "_source";
        String  pub_client_id = jobname + "_sink";


        Properties mqttSourceProp = new Properties();
        // String.format treats each value as a pattern, so null from a missing parameter throws
        // NullPointerException and a '%' is read as a specifier.
        mqttSourceProp.setProperty("mqtt.client.id", String.format(sub_client_id));
        mqttSourceProp.setProperty("mqtt.server.url", String.format(sourcemqtt));
        mqttSourceProp.setProperty("mqtt.topic", String.format(sourcetopic));
        mqttSourceProp.setProperty("mqtt.username", String.format("test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format(sinkmqtt));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopic));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);


        DataStream<String> dataStream = env.addSource(mqttSource);

        // This uses the Splitter and Merger below. keyBy(0) groups on tuple field 0, and
        // sum(1) adds field 1 inside each five-second window. A window with no records for a key
        // emits nothing for it.
        DataStream<Tuple2<String, Integer>> sumPairs =
                dataStream.flatMap(new Splitter())
                        .keyBy(0)
                        .timeWindow(Time.seconds(5)).sum(1);

        // Each window emits one message per key that had records. Three "north:..." records in one
        // window publish {"region":"north", "count":3}.
        sumPairs.flatMap(new Merger()).addSink(mqttSink);

        // Nothing connects to either broker until execute submits the job.
        env.execute(jobname);
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> collector) throws Exception {
            // "north:7" splits to [north, 7] and emits (north, 1). Text without ':' becomes the
            // key whole. A record made only of colons splits to an empty array, so get(0) throws
            // IndexOutOfBoundsException.
            List<String> items = Arrays.asList(s.split(":"));
            collector.collect(new Tuple2<>(items.get(0), 1));
        }
    }

    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // The key is placed between quotes as it is, and the count is written through
            // toString. (south, 12) becomes {"region":"south", "count":12}.
            String msg = "{\"region\":\"" + sit.f0 + "\", \"count\":" + sit.f1.toString() + '}';
            collector.collect(msg);
        }
    }
}
