package com.meltebex.mapreduce.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.common.KafkaException;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ToolRunner;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;
import com.meltebex.example.FormatJob;

public class KafkaOutputFormatTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerCnxnFactory zk;
    static KafkaServerStartable kafka;
    static String broker;
    /**
     * Kept in sorted order because read sorts what it collects before the comparison.
     */
    static final List<String> LINES = Arrays.asList("alpha", "beta", "delta", "gamma", "omega");

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets ZooKeeper choose a free port, with at most 16 client connections.
        zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
        // The two temporary folders hold snapshots and logs, with a 500 ms tick.
        zk.startup(new ZooKeeperServer(tmp.newFolder(), tmp.newFolder(), 500));
        // Binding port 0 finds a free port; the socket is closed so the broker can listen on that
        // port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            broker = "127.0.0.1:" + s.getLocalPort();
        }
        Properties p = new Properties();
        p.put("zookeeper.connect", "127.0.0.1:" + zk.getLocalPort());
        p.put("listeners", "PLAINTEXT://" + broker);
        p.put("log.dirs", tmp.newFolder().getPath());
        // A single broker cannot meet Kafka's default replication of 3 for its internal offsets
        // topic, so this is set to 1.
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        kafka = new KafkaServerStartable(KafkaConfig.fromProps(p));
        kafka.startup();
        Properties a = new Properties();
        a.put("bootstrap.servers", broker);
        try (AdminClient admin = AdminClient.create(a)) {
            // Blocking on all().get() makes sure both topics exist before any test writes.
            admin.createTopics(Arrays.asList(new NewTopic("lines", 1, (short) 1), new NewTopic("url", 1, (short) 1)))
                    .all().get();
        }
    }

    @AfterClass
    public static void stop() {
        // The broker is stopped fully before ZooKeeper, which it still talks to while shutting
        // down.
        kafka.shutdown();
        kafka.awaitShutdown();
        zk.shutdown();
    }

    static File input() throws Exception {
        // Each call writes LINES to a new temporary file, one per line with a trailing newline.
        return TestSupport.write(tmp.newFile(), String.join("\n", LINES) + "\n");
    }

    /** The messages of the topic, sorted; polls until an empty poll after n arrived, or 10 s passed. */
    static List<String> read(String topic, int n) {
        Properties p = new Properties();
        p.put("bootstrap.servers", broker);
        // "earliest" lets the consumer see messages written before it was created.
        p.put("auto.offset.reset", "earliest");
        p.put("enable.auto.commit", "false");
        List<String> got = new ArrayList<String>();
        try (KafkaConsumer<String, String> c = new KafkaConsumer<String, String>(p, new StringDeserializer(),
                new StringDeserializer())) {
            // The partition is assigned directly, with no consumer group, because each topic has
            // only partition 0.
            c.assign(Collections.singletonList(new TopicPartition(topic, 0)));
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                ConsumerRecords<String, String> rs = c.poll(200);
                // Polling stops only on an empty poll once at least n messages have arrived. If
                // fewer arrive, the loop runs the full 10 seconds and returns what it has.
                if (rs.isEmpty() && got.size() >= n) {
                    break;
                }
                for (ConsumerRecord<String, String> r : rs) {
                    got.add(r.value());
                }
            }
        }
        Collections.sort(got);
        return got;
    }

    @Test
    public void brokerAndTopicSettings() throws Exception {
        // A small queue makes the writer send several batches.
        File out = tmp.newFolder();
        // The arguments after the -D pairs are the input format, input path, output directory and
        // output format class.
        TestSupport.runFormatJob(out, "-D", "solusi247.kafka.broker=" + broker, "-D",
                "solusi247.kafka.topic=lines", "-D", "kafka.output.queue.size=8", TextInputFormat.class.getName(),
                input().getPath(), out.getPath(), KafkaOutputFormat.class.getName());
        assertEquals(LINES, read("lines", LINES.size()));
    }

    @Test
    public void outputPathUrl() throws Exception {
        Job job = Job.getInstance(new Configuration());
        job.setInputFormatClass(TextInputFormat.class);
        FileInputFormat.setInputPaths(job, new Path(input().getPath()));
        // With no reducers, each TextInputFormat line goes straight from the map to
        // KafkaOutputFormat.
        job.setNumReduceTasks(0);
        job.setOutputFormatClass(KafkaOutputFormat.class);
        // Here the broker and topic come only from the path, with the topic "url", and no Kafka
        // settings are set.
        KafkaOutputFormat.setOutputPath(job, new Path("kafka://" + broker + "/url"));
        assertTrue(job.waitForCompletion(false));
        assertEquals(LINES, read("url", LINES.size()));
    }

    @Test
    public void noBroker() throws Exception {
        // Only a topic is set, so the job must fail with exit code 1.
        assertEquals(1, ToolRunner.run(new Configuration(), new FormatJob(), new String[] { "-D",
                "solusi247.kafka.topic=lines", TextInputFormat.class.getName(), input().getPath(),
                tmp.newFolder().getPath(), KafkaOutputFormat.class.getName() }));
        // Calling getRecordWriter on an empty configuration must throw KafkaException with this
        // exact message.
        KafkaException e = assertThrows(KafkaException.class, () -> new KafkaOutputFormat<Object, Object>()
                .getRecordWriter(new TaskAttemptContextImpl(new Configuration(), new TaskAttemptID())));
        assertEquals("no kafka broker specified", e.getMessage());
    }
}
