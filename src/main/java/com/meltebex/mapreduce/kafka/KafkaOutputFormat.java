package com.meltebex.mapreduce.kafka;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.common.KafkaException;
import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.log4j.Logger;

/**
 * An {@link OutputFormat} implementation that sends the data over the wire to a kafka broker. 
 *
 */
public class KafkaOutputFormat<K, V> extends OutputFormat<K, V> {
	
	private Logger log = Logger.getLogger(KafkaOutputFormat.class);
    /**
     * kafka.output.url
     *
     * Configuration property for the output URL.
     * This is should be the url to the kafka server and the topic to target,
     * e.g. kafka://host:9092/topic
     */
    public static final String KAFKA_URL = "kafka.output.url";
    /**
     * Default value for kafka.output.queue.size.
     */
    public final static int KAFKA_QUEUE_SIZE = 10 * 1024 * 1024;
    /**
     * kafka.output
     *
     * prefix for any kafka specific configuration. Properties with this prefix
     * are passed to the kafka producer with the prefix removed.
     */
    public final static String KAFKA_CONFIG_PREFIX = "kafka.output";
    /**
     * Defaults copied into every producer's properties. Matching "kafka.output." settings in the
     * job override them.
     */
    private final static Map<String, String> kafkaConfigMap;

    static {

        Map<String, String> cMap = new HashMap<String, String>();
        cMap.put("compression.codec", Integer.toString(1));
        kafkaConfigMap = Collections.unmodifiableMap(cMap);

    }

    /**
     * Defines the output url for the kafka server and targeted topic.
     */
    public static void setOutputPath(Job job, Path outputUrl) {
        job.getConfiguration().set(KAFKA_URL, outputUrl.toString());
        /*
         * Explicitly turn off Speculative Execution
         */
        job.getConfiguration().setBoolean("mapred.map.tasks.speculative.execution", false);
        job.getConfiguration().setBoolean("mapred.reduce.tasks.speculative.execution", false);
    }

    public static Path getOutputPath(final JobContext job) {
        String name = job.getConfiguration().get(KAFKA_URL);
        return name == null ? null : new Path(name);
    }

    @Override
    public void checkOutputSpecs(JobContext jobContext)
            throws IOException, InterruptedException {

    }


    /**
     * Uses a FileOutputCommitter on a temporary path named after the job id.
     */
    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext taskAttemptContext)
            throws IOException, InterruptedException {

    	// Output goes to Kafka, not files. The committer only manages a scratch directory
    	// /tmp/<job id>, shared by all tasks of one job.
    	return new FileOutputCommitter(new Path("/tmp/"+taskAttemptContext.getTaskAttemptID().getJobID().toString()), taskAttemptContext);
    }

    /**
     * Creates a writer that sends records to the topic given by
     * solusi247.kafka.broker and solusi247.kafka.topic, or else by kafka.output.url.
     */
    @Override
    public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context)
            throws IOException, InterruptedException {
        // Each setting left unset is taken from KAFKA_URL (kafka://broker/topic, as setOutputPath writes it).
        URI v_out = URI.create(context.getConfiguration().get(KAFKA_URL, "kafka:/"));
        String v_broker = context.getConfiguration().get("solusi247.kafka.broker", v_out.getAuthority());
        String v_topic	= context.getConfiguration().get("solusi247.kafka.topic", v_out.getPath().length() > 1 ? v_out.getPath().substring(1) : null);
        
        if (v_broker == null) {
        	throw new KafkaException("no kafka broker specified");
        }
        
        if (v_topic == null) {
        	throw new KafkaException("no kafka topic specified");
        }
        String v_url = "kafka://"+v_broker+"/"+v_topic;

        URI uri = URI.create(v_url);

        Configuration job = context.getConfiguration();
        Properties props = new Properties();
        props.putAll(kafkaConfigMap);
        for ( Map.Entry<String,String> m : job ) {
            // The key is cut after the prefix and its dot, so "kafka.output.acks" becomes "acks".
            // Any key starting with the prefix, even without a dot, is cut the same way.
            if ( m.getKey().startsWith(KAFKA_CONFIG_PREFIX) && !( m.getKey().equals(KAFKA_URL) )) {
                String kafkaKeyName = m.getKey().substring(KAFKA_CONFIG_PREFIX.length()+1);
                props.setProperty(kafkaKeyName, m.getValue());
            }
        }

        // The effective producer settings are written back into the task's configuration under the
        // prefix.
        for ( Map.Entry<Object,Object> m : props.entrySet() ) {
            job.set(KAFKA_CONFIG_PREFIX + "." + m.getKey().toString(), m.getValue().toString());
        }

        // The default is 10 * 1024 * 1024 = 10485760. It is passed to the writer and also recorded
        // in the configuration.
        int queueSize = job.getInt(KAFKA_CONFIG_PREFIX + ".queue.size", KAFKA_QUEUE_SIZE);
        job.setInt(KAFKA_CONFIG_PREFIX + ".queue.size", queueSize);

        if( uri.getScheme().equals("kafka") ) {
            String brokerList = uri.getAuthority();
            props.setProperty("metadata.broker.list", brokerList);
            job.set(KAFKA_CONFIG_PREFIX + "." + "metadata.broker.list", brokerList);
            // The path is "/" plus the topic. A length above 1 means the topic is non-empty.
            if ( uri.getPath() != null && uri.getPath().length() > 1 ) {
                String topic = uri.getPath().substring(1);
                job.set(KAFKA_CONFIG_PREFIX + ".topic", topic);
                log.info(String.format("using kafka broker %s (topic %s)", brokerList, topic));

                // Each call builds its own producer, which the returned writer then uses.
                Producer<Object, byte[]> producer = new Producer<Object, byte[]>(new ProducerConfig(props));
                return new KafkaRecordWriter<K, V>(producer, topic, queueSize);
            } else {
                throw new KafkaException("no topic specified in kafka uri");
            }
        } else {
            throw new KafkaException("missing scheme from kafka uri (must be kafka://)");
        }
    }
    
    /**
     * Prints the parts of a sample URL: broker list "kafka-server:9000,kafka-server2:9000" and
     * topic "foobar".
     */
    public static  void main ( String args[] ) {
    	String test = "kafka://kafka-server:9000,kafka-server2:9000/foobar";
    	URI uri = URI.create(test);
    	String brokerList = uri.getAuthority();
    	String topic = uri.getPath().substring(1);
    	
    	System.out.println("Broker :"+brokerList+" topic :"+topic);
    }
}
