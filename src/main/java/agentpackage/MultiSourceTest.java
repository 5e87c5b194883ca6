/*
 * Runs a streaming job that reads strings from one MQTT topic, appends a suffix to each, and
 * publishes them to another MQTT topic. Topics arrive as comma-separated lists in the arguments. A
 * client ID is built for every source topic, but the source is created from the first topic and
 * first ID only, and the sink from the first sink topic.
 */
package agentpackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.fusesource.mqtt.client.QoS;

import elsavia.MQTTSink;
import elsavia.MQTTSource;

public class MultiSourceTest {
    public static void main(String[] args) throws Exception{
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        ParameterTool parameters = ParameterTool.fromArgs(args);

        String jobname = parameters.get("jobname");

        String broker = parameters.get("broker");

        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");


        // "T1,T2".split(",") yields [T1, T2]. A trailing comma adds no empty entry. A missing
        // parameter leaves null here, and split throws NullPointerException.
        List<String> sourcetopicList = Arrays.asList(sourcetopic.split(",") );
        List<String> sinktopicList = Arrays.asList(sinktopic.split(",") );

        String  sub_client = jobname + "_source";

        List<String> source_client_id = new ArrayList<String>();

        for (int i = 0; i < sourcetopicList.size(); i++) {
            // With jobname "J" and topics "T1,T2" this gives "J_source_T1" and "J_source_T2". A
            // missing jobname concatenates as "null_source_T1".
            String client_id = sub_client + "_" + sourcetopicList.get(i);
            source_client_id.add(client_id);
        }


        MQTTSource mqttSource = new MQTTSource(broker, sourcetopicList.get(0),
                QoS.EXACTLY_ONCE, source_client_id.get(0), false);
        MQTTSink mqttSink = new MQTTSink(broker, sinktopicList.get(0));

        DataStream<String> dataStream = env.addSource(mqttSource);


        final DataStream<String> dataStreamEnhanced = dataStream.map(new MapFunction<String, String>() {
            @Override
            public String map(String s) throws Exception {
                // Example: "hello" is published as "hello_enhanced".
                return s + "_enhanced";
            }
        });

        dataStreamEnhanced.addSink(mqttSink);

        System.out.println(broker);
        System.out.println(sourcetopic);
        System.out.println(sourcetopicList.get(0));
        System.out.println(sinktopic);
        System.out.println(sinktopicList.get(0));

        // The source, map and sink above only describe the job. No record flows until execute
        // submits it, so the prints above appear before any data is read.
        env.execute(jobname);



    }

}
