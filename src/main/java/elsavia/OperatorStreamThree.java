/*
 * Counts records per key from one MQTT topic and writes a timestamped line for each new count into
 * rolling files under a path built from the job name. A ':'-split step makes (key, 1) pairs, an
 * unwindowed per-key sum turns them into running totals, and an inline formatter keeps the job
 * name, time and count. Ten-second checkpoints let the file sink commit its output.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.serialization.SimpleStringEncoder;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.Path;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.filesystem.StreamingFileSink;
import org.apache.flink.streaming.api.functions.sink.filesystem.rollingpolicies.DefaultRollingPolicy;
import org.apache.flink.util.Collector;

public class OperatorStreamThree {
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();

        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // The file sink moves pending part files to finished only on a completed checkpoint. The
        // ten-second interval therefore bounds how long written lines wait to become final.
        env.enableCheckpointing(TimeUnit.SECONDS.toMillis(10));

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // Job name "J" yields "J_source" and "J_sink". Without a jobname argument these become
        // "null_source" and "null_sink".
        String  sub_client_id = jobname + "_source";
        String  pub_client_id = jobname + "_sink";


        Properties mqttSourceProp = new Properties();
        // A null value from a missing parameter makes String.format throw NullPointerException. A
        // '%' in a value is treated as a format specifier.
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

        // keyBy(0) groups on the split key. sum(1) has no window, so each record emits that key's
        // updated total: two "east:..." records give (east,1) and then (east,2).
        DataStream<Tuple2<String, Integer>> sumPairs =
                dataStream.flatMap(new Splitter())
                        .keyBy(0).sum(1);

        //traffic count merge service
        DataStream<String> dataStreamMerged = sumPairs.flatMap(new FlatMapFunction<Tuple2<String, Integer>, String>() {
            @Override
            public void flatMap(Tuple2<String, Integer> sst, Collector<String> collector) throws Exception {
                // This is processing time at this operator. Two lines for the same key can carry
                // the same millisecond.
                long unixTime = System.currentTimeMillis();
                String uts = String.valueOf(unixTime);
                // The key is dropped, so lines for different keys differ only by count. jobname
                // "J" with (east, 2) gives "J, " followed by the milliseconds, then ", 2".
                String msg = jobname + ", " +  uts + ", " +sst.f1.toString();

                collector.collect(msg);
            }
        });


        // A relative path, e.g. "Joutput" for job name "J", resolved by the file system the job
        // runs on.
        String outputPath = jobname + "output";

        // add rolling policy to configure the rolling files
        final StreamingFileSink<String> sink = StreamingFileSink.
                forRowFormat(new Path(outputPath), new SimpleStringEncoder<String>("UTF-8"))
                .withRollingPolicy(
                        DefaultRollingPolicy.create()
                                .withRolloverInterval(TimeUnit.MINUTES.toMillis(1))
                                .withInactivityInterval(TimeUnit.MINUTES.toMillis(5))
                                .withMaxPartSize(1024 * 1024 * 1024)
                                .build()).build();



        // Part files roll after one minute open, after five idle minutes, or at 1,073,741,824
        // bytes (1024*1024*1024, within int range), whichever happens first.
        dataStreamMerged.addSink(sink);

        // The running job's name is fixed as "Traffic Counter", independent of the jobname
        // argument.
        env.execute("Traffic Counter");
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> out) throws Exception {
            // "east:12" gives (east, 1). A record without ':' is used whole as the key. A record
            // consisting only of colons splits to an empty array and get(0) throws
            // IndexOutOfBoundsException.
            List<String> items = Arrays.asList(s.split(":"));
            out.collect(new Tuple2<>(items.get(0), 1));
        }
    }
}
