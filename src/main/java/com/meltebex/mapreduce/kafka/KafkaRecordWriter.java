/*
 * Each write turns the value into bytes, queues a KeyedMessage for the topic and adds the byte
 * count to totalBytes. When that count reaches queueSize, sendMsgList hands the whole queue to the
 * producer and resets the queue and the count. close sends whatever is left and then closes the
 * producer, which this writer owns.
 */
package com.meltebex.mapreduce.kafka;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Queues each value as a message for the topic and sends the queue once its bytes reach
 * queueSize. Keys are not sent.
 */
public class KafkaRecordWriter<K, V> extends RecordWriter<K, V> {

    private final Producer<Object, byte[]> producer;
    private final String topic;
    private final int queueSize;
    private final List<KeyedMessage<Object, byte[]>> msgList = new ArrayList<KeyedMessage<Object, byte[]>>();
    /**
     * Value bytes queued since the last send; reset to 0 only by sendMsgList.
     */
    private long totalBytes = 0;

    public KafkaRecordWriter(Producer<Object, byte[]> producer, String topic, int queueSize) {
        this.producer = producer;
        this.topic = topic;
        this.queueSize = queueSize;
    }

    private void sendMsgList() {
        if (msgList.size() > 0) {
            // A copy is sent, so clearing msgList right after does not alter the list already
            // handed to the producer.
            producer.send(new ArrayList<KeyedMessage<Object, byte[]>>(msgList));
            msgList.clear();
            totalBytes = 0;
        }
    }

    @Override
    public void write(K key, V value) throws IOException, InterruptedException {
        byte[] valBytes;
        if (value instanceof Text) {
            Text t = (Text) value;
            // The backing array of a Text can be longer than its content, so only getLength()
            // bytes are copied.
            valBytes = Arrays.copyOf(t.getBytes(), t.getLength());
        } else if (value instanceof BytesWritable) {
            BytesWritable b = (BytesWritable) value;
            valBytes = Arrays.copyOf(b.getBytes(), b.getLength());
        } else if (value instanceof byte[]) {
            // A raw byte array is queued as it is, without a copy.
            valBytes = (byte[]) value;
        } else {
            valBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        }
        msgList.add(new KeyedMessage<Object, byte[]>(topic, valBytes));
        totalBytes += valBytes.length;
        // Example: with queueSize 100 and 40-byte values, the third write brings totalBytes to 120
        // and sends three messages. A queueSize of 0 or less sends on every write.
        if (totalBytes >= queueSize) {
            sendMsgList();
        }
    }

    @Override
    public void close(TaskAttemptContext context) throws IOException, InterruptedException {
        // The remaining queue must go out before the producer is closed; in the other order those
        // messages would be lost.
        sendMsgList();
        producer.close();
    }
}
