/*
 * Builds one client for the ORDERS pipe in SHOP.PUBLIC, with byte[] values sent as hex, and writes
 * rows to it in two ways. A named channel appends rows with offset tokens. The program blocks
 * until the committed token reaches "3", the end token of its last batch, and then prints that
 * token. The elastic channel instead reports its appends to a success handler and an error
 * handler, which both add to one list that is printed after a flush. The client is closed last.
 */
package com.evrerel.ingest.example;

import com.evrerel.ingest.streaming.SnowflakeStreamingIngestChannel;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClient;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClientFactory;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestElasticChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Streams a few rows through a named channel and through the elastic channel. */
public class IngestExample {
  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    // HEX sends byte[] values as hex strings, so the tag {1, 2} of row 1 goes out as "0102".
    properties.setProperty("binary_input_format", "HEX");
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("example", "SHOP", "PUBLIC", "ORDERS")
            .setProperties(properties)
            .build();

    SnowflakeStreamingIngestChannel channel = client.openChannel("orders-1").getChannel();
    channel.appendRow(Map.of("id", 1, "item", "apple", "tag", new byte[] {1, 2}), "1");
    // The start token is "2" and the end token is "3"; the end token becomes the committed token
    // once the batch commits.
    channel.appendRows(
        List.of(Map.of("id", 2, "item", "pear"), Map.of("id", 3, "item", "plum")), "2", "3");
    // get() blocks until the committed token equals "3", and throws if the wait fails or runs past
    // 30 seconds.
    channel.waitForCommit("3"::equals, Duration.ofSeconds(30)).get();
    System.out.println(
        "Committed offset token of "
            + channel.getFullyQualifiedChannelName()
            + ": "
            + channel.getLatestCommittedOffsetToken());

    SnowflakeStreamingIngestElasticChannel elastic = client.getElasticChannel();
    // Successes and errors go into the same list, so the printed list mixes them in the order the
    // handlers add them.
    List<Object> received = Collections.synchronizedList(new ArrayList<>());
    elastic.setSuccessHandler(received::add);
    elastic.setErrorHandler(received::add);
    elastic.appendRow(Map.of("id", 4, "item", "fig"), "batch-a");
    elastic.appendRows(List.of(Map.of("id", 5, "item", "kiwi"), Map.of("id", 6, "item", "lime")), "batch-b");
    // The list is printed only after this flush has completed or the get() has thrown.
    elastic.waitForFlush(Duration.ofSeconds(30)).get();
    System.out.println("Elastic channel handlers received: " + received);

    // Per the no-argument close contract, the client flushes its channels first and waits up to a
    // minute.
    client.close();
  }
}
