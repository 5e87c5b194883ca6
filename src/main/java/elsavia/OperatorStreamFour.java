/*
 * Counts records per key from one MQTT topic and appends a line for every updated count to rolling
 * files under a path derived from the job name. Each record is split on ':' into a (key, 1) pair,
 * and the pairs are summed per key without a window. Each new sum is formatted with the job name
 * and the current time. Checkpoints every ten seconds drive the file sink's commits.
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

public class OperatorStreamFour {
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();

        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // StreamingFileSink finalizes its part files only when a checkpoint completes. Without
        // this call the output stays in in-progress or pending files.
        env.enableCheckpointing(TimeUnit.SECONDS.toMillis(10));

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // Job name "J" gives "J_source" and "J_sink". A missing jobname gives "null_source".
        String sub_client_id = jobname + "_source";
        String pub_client_id = jobname + "_sink";


        Properties mqttSourceProp = new Properties();
        // String.format reads each value as a pattern, so a missing parameter (null) throws
        // NullPointerException and a '%' is parsed as a specifier.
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

        // With no window, sum keeps a running total per key and emits the updated tuple for every
        // record. For example, "north:a", "north:b", "south:c" yield (north,1), (north,2),
        // (south,1).
        DataStream<Tuple2<String, Integer>> sumPairs =
                dataStream.flatMap(new Splitter())
                        .keyBy(0).sum(1);

        //traffic count merge service
        DataStream<String> dataStreamMerged = sumPairs.flatMap(new FlatMapFunction<Tuple2<String, Integer>, String>() {
            @Override
            public void flatMap(Tuple2<String, Integer> sst, Collector<String> collector) throws Exception {
                // The timestamp is taken when the sum reaches this operator, not from the record.
                long unixTime = System.currentTimeMillis();
                String uts = String.valueOf(unixTime);
                // Only the count is written, not the key. jobname "J" with (north, 2) gives "J, "
                // followed by the millisecond time, then ", 2".
                String msg = jobname + ", " + uts + ", " + sst.f1.toString();

                collector.collect(msg);
            }
        });


        // Job name "J" gives the relative path "Joutput". A missing jobname gives "nulloutput".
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


        // A part file rolls after one minute open, after five minutes without writes, or on
        // reaching 1024*1024*1024 = 1,073,741,824 bytes, whichever comes first. That product still
        // fits in an int.
        dataStreamMerged.addSink(sink);

        // The submitted job is named "Traffic Counter". The jobname argument only shapes client
        // IDs, message text and the output path.
        env.execute("Traffic Counter");
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> out) throws Exception {
            // "north:7" gives key "north". Text without ':' becomes the key whole. A record of
            // only colons splits to an empty array, so get(0) throws IndexOutOfBoundsException.
            List<String> items = Arrays.asList(s.split(":"));
            out.collect(new Tuple2<>(items.get(0), 1));
        }
    }
}
