/*
 * Publishes each command-line argument as a UTF-8 message to the valvadex-example queue, all
 * inside one transaction started through TxTrace, and prints each message as its consumer receives
 * it. The consumer is registered before anything is published and acknowledges automatically. A
 * latch sized to the argument count lets main wait up to ten seconds for the deliveries. After
 * that, try-with-resources closes the channel and the connection.
 */
package valvadex.example;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/**
 * The application's part: publishes each argument inside a transaction, as the agent would open one for an
 * incoming request, and consumes the messages. The broker's host is the system property rabbitmq.host.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("rabbitmq.host", "localhost"));
        // With automatic recovery off, a lost connection fails instead of reconnecting behind the
        // program's back.
        factory.setAutomaticRecoveryEnabled(false);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Non-durable, non-exclusive and auto-delete, so the broker drops the queue once its
            // last consumer goes away.
            String queue = channel.queueDeclare("valvadex-example", false, false, true, null).getQueue();
            CountDownLatch received = new CountDownLatch(args.length);
            channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
                    System.out.println("received: " + new String(body, StandardCharsets.UTF_8));
                    received.countDown();
                }
            });

            TraceContext ctx = TxTrace.startTx("example publish");
            for (String word : args) {
                channel.basicPublish("", queue, null, word.getBytes(StandardCharsets.UTF_8));
            }
            TxTrace.endTx(ctx, null);
            // With no arguments the latch starts at zero and this returns at once; the result of
            // the wait is not checked.
            received.await(10, TimeUnit.SECONDS);
        }
    }
}
