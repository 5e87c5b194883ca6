/*
 * Runs a streaming job that reads strings from one MQTT topic and passes each record, as read, to
 * another MQTT topic and to standard output. Broker URLs, topics and the job name come from the
 * arguments, and both client IDs are derived from the job name. The nested flat-map classes turn a
 * ':'-separated record into a (key, 1) pair and turn a (key, count) pair into a JSON-like string.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.Collector;

public class FlowCheck {
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();   //生成环境初始化对象
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();   // 创建flink执行环境

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // Job name "J" gives the client IDs "J_source" and "J_sink". A missing jobname gives
        // "null_source" and "null_sink".
        String  sub_client_id = jobname + "_source";
        String  pub_client_id = jobname + "_sink";

        Properties mqttSourceProp = new Properties();
        // String.format reads each value as a format pattern, so a '%' in a URL or topic is parsed
        // as a specifier. A missing parameter arrives as null, and String.format then throws
        // NullPointerException.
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

        dataStream.map(new MapFunction<String, String>() {
            @Override
            public String map(String  str) throws Exception {
                // Example: with jobname "J", the record "x" maps to "x_J". The variable must stay
                // effectively final because the anonymous function captures it.
                return str + "_" + jobname;
            }
        });

        // The MQTT sink and the print sink are both attached to the source stream itself. Each
        // record is therefore published and printed in the form it was read.
        dataStream.addSink(mqttSink);
        dataStream.print();

        // Reading from the broker begins only when execute submits the graph built above.
        env.execute(jobname);
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> out) throws Exception {
            // "north:7" splits to [north, 7] and emits (north, 1). A record without ':' uses its
            // whole text as the key. A record made only of colons splits to an empty array, so
            // get(0) throws IndexOutOfBoundsException.
            List<String> items = Arrays.asList(s.split(":"));
            out.collect(new Tuple2<>(items.get(0), 1));
        }
    }

    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // The key is inserted between quotes as it is. Example: (north, 3) becomes
            // {"region":"north", "count":3}.
            String msg = "{\"region\":\"" + sit.f0 + "\", \"count\":" + sit.f1.toString() + '}';
            collector.collect(msg);
        }
    }
}
