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

/**
 * Counts records per key in five-second windows and publishes each count to an MQTT topic.
 */
public class OperatorFour {
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // Both ids derive from jobname, so two jobs running under one name collide at the broker.
        // A missing jobname yields "null_source" and "null_sink".
        String  sub_client_id = jobname + "_source";
        String  pub_client_id = jobname + "_sink";


        //MQTT source


        Properties mqttSourceProp = new Properties();
        // String.format reads its argument as a format pattern. A '%' in a parameter can throw,
        // and a null parameter throws.
        mqttSourceProp.setProperty("mqtt.client.id", String.format(sub_client_id));
        mqttSourceProp.setProperty("mqtt.server.url", String.format(sourcemqtt));
        mqttSourceProp.setProperty("mqtt.topic", String.format(sourcetopic));
        mqttSourceProp.setProperty("mqtt.username", String.format("test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        //MQTT sink

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format(sinkmqtt));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopic));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);


        //addSource direct to datastream
        DataStream<String> dataStream = env.addSource(mqttSource);

        // split data source pairs operator and sum within window time size
        DataStream<Tuple2<String, Integer>> sumPairs =
                dataStream.flatMap(new Splitter())
                        .keyBy(0)
                        .timeWindow(Time.seconds(5)).sum(1);

        //service operator
        // flatmap pair values and add sink to MQTT
        sumPairs.flatMap(new Merger()).addSink(mqttSink);

        // Nothing runs before this call. The pipeline above splits with the Splitter below and
        // keys by tuple field 0. It adds field 1 within each five-second window and formats with
        // the Merger below. A key with no records in a window emits nothing for that window.
        env.execute(jobname);
    }

    /**
     * Emits (text before the first ':', 1), so "north:7" gives ("north", 1). A record without ':'
     * becomes its own key.
     */
    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> collector) throws Exception {
            // A record consisting only of colons splits to an empty list, and get(0) throws.
            List<String> items = Arrays.asList(s.split(":"));
            collector.collect(new Tuple2<>(items.get(0), 1));
        }
    }


    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // ("north", 3) becomes {"region":"north", "count":3}. The key is not escaped.
            String msg = "{\"region\":\"" + sit.f0 + "\", \"count\":" + sit.f1.toString() + '}';
            collector.collect(msg);
        }
    }
}
