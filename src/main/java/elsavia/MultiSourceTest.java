/*
 * Sets up an MQTT-to-MQTT streaming job in which the job name and topic lists are constants and
 * only the broker URLs may come from the arguments. Each configuration is a Properties object
 * holding a client ID, broker URL, topic and credentials, and is echoed to standard output as it
 * is built. Configuration index 0 on each side is wired up, so records read from T1 go to T4 and
 * are also printed.
 */
package elsavia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * Builds one source configuration per topic and one sink configuration per sink topic from fixed
 * topic lists and the brokers in the arguments, then runs a single source into a single sink.
 */
public class MultiSourceTest {
    public static void main(String[] args) throws Exception{
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        ParameterTool parameters = ParameterTool.fromArgs(args);


        String jobname = "A_Job";
        // The default holds three comma-separated broker URLs, one for each source topic. The sink
        // default is a single URL shared by every sink topic.
        String  sourcebrokers = parameters.get("sourcebrokers", "tcp://192.168.1.5:1883,tcp://192.168.1.5:1883,tcp://192.168.1.5:1883");
        String  sinkbroker = parameters.get("sinkbroker", "tcp://192.168.1.5:1883");
        String sourcetopics = "T1,T2,T3";
        String sinktopics = "T4,T5";

        // Brokers pair with topics by position, so broker i serves topic i. This list needs at
        // least as many entries as the three source topics, or get(i) in the loop below throws
        // IndexOutOfBoundsException.
        List<String> sourcebrokersList = Arrays.asList(sourcebrokers.split(",") );
        List<String> sourcetopicsList = Arrays.asList(sourcetopics.split(",") );
        List<String> sinktopicsList = Arrays.asList(sinktopics.split(",") );


        String  sub_client = jobname + "_source";
        String  pub_client = jobname + "_sink";


        List<Properties> mqttSourceProp = new ArrayList<Properties>() ;
        for (int i = 0; i < sourcetopicsList.size(); i++) {
            Properties sourceProp = new Properties();
            // The loop produces "A_Job_source_T1", "A_Job_source_T2" and "A_Job_source_T3", so
            // each source has a distinct client ID.
            String client_id = sub_client + "_" + sourcetopicsList.get(i);
            sourceProp.setProperty("mqtt.client.id", String.format(client_id));
            // A URL containing '%' would be parsed as a format specifier by String.format.
            sourceProp.setProperty("mqtt.server.url", String.format(sourcebrokersList.get(i)));
            sourceProp.setProperty("mqtt.topic", String.format(sourcetopicsList.get(i)));
            sourceProp.setProperty("mqtt.username", String.format("test"));
            sourceProp.setProperty("mqtt.password", String.format("test"));
            mqttSourceProp.add(sourceProp);

            System.out.println(client_id);
            System.out.println(String.format(sourcebrokersList.get(i)));
            System.out.println(String.format(sourcetopicsList.get(i)));
        }

        List<Properties> mqttSinkProp = new ArrayList<Properties>() ;

        for (int i = 0; i < sinktopicsList.size(); i++) {
            Properties sinkProp = new Properties();
            // The loop produces "A_Job_sink_T4" and "A_Job_sink_T5", both on the one sink broker.
            String client_id = pub_client + "_" + sinktopicsList.get(i);
            sinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(client_id));
            sinkProp.setProperty(MQTTSink.URL, String.format(sinkbroker));
            sinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopicsList.get(i)));
            sinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
            sinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
            mqttSinkProp.add(sinkProp);

            System.out.println(client_id);
            System.out.println(String.format(sinkbroker));
            System.out.println(String.format(sinktopicsList.get(i)));
        }


        // Only index 0 of each list becomes an operator: the T1 source and the T4 sink. The
        // remaining configurations are only printed above.
        MQTTSource mqttSourceOne = new MQTTSource(mqttSourceProp.get(0));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp.get(0));

        DataStream<String> sourceOne = env.addSource(mqttSourceOne);


        sourceOne.addSink(mqttSink);

        // print adds a second sink on the same stream, so each T1 record is written to standard
        // output as well as being published.
        sourceOne.print();
        // The sources and sinks connect only when execute submits the job.
        env.execute(jobname);

    }
}
