/*
 * Integration tests for traced consumption. Each message delivered to a Recorder is expected to
 * run in its own transaction: named after its routing key or exchange, linked to the publishing
 * transaction through headers, and ended once the handler returns or throws. Recorder keeps the
 * transaction found on the delivering thread with each delivery, so the tests can inspect it
 * afterwards. Other tests switch settings through conf and check the recorded message step. They
 * also check that consumers in org.spr, or with tracing off, get no transaction, and that a
 * connection thread's transaction is seen on the shared executor's worker.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.spr.SpringConsumer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;

public class ConsumeIT extends Broker {
    /**
     * The method name and JVM descriptor that the second step of each consumer transaction is
     * expected to carry.
     */
    static final String DELIVERY = "com.rabbitmq.client.impl.ConsumerDispatcher.handleDelivery"
            + "(Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V";

    /** An application's consumer: keeps each delivery with the transaction it ran in. */
    public static class Recorder extends DefaultConsumer {
        /**
         * Filled on the client's delivery thread and polled on the test thread, hence a blocking
         * queue.
         */
        final BlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();
        /**
         * When set, handleDelivery throws it after recording, so the failing delivery is still
         * kept.
         */
        IOException failure;

        public Recorder(Channel channel) {
            super(channel);
        }

        @Override
        public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
            // Read inside the handler, so ctx is null when no transaction surrounds the call.
            deliveries.add(new Delivery(TraceContextManager.getLocalContext(), props, new String(body)));
            if (failure != null) {
                throw failure;
            }
        }

        Delivery next() throws InterruptedException {
            // Waits up to ten seconds; a null poll fails the test instead of being returned.
            Delivery delivery = deliveries.poll(10, TimeUnit.SECONDS);
            assertNotNull(delivery, "no delivery");
            return delivery;
        }
    }

    static class Delivery {
        final TraceContext ctx;
        final AMQP.BasicProperties props;
        final String body;

        Delivery(TraceContext ctx, AMQP.BasicProperties props, String body) {
            this.ctx = ctx;
            this.props = props;
            this.body = body;
        }
    }

    Recorder consume(Recorder consumer, String queue) throws IOException {
        channel.basicConsume(queue, true, consumer);
        return consumer;
    }

    Delivery deliver(Recorder consumer, String body) throws Exception {
        channel.basicPublish("", queue, null, body.getBytes());
        return consumer.next();
    }

    @Test
    void eachDeliveryRunsInItsOwnTransaction() throws Exception {
        // With header tracing on, the consumer's first step is expected to list the message
        // headers.
        conf("trace_rabbit_header_enabled=true");
        Recorder consumer = consume(new Recorder(channel), queue);
        TraceContext pub = TxTrace.startTx("publish test");
        channel.basicPublish("", queue, new AMQP.BasicProperties.Builder()
                .headers(Collections.singletonMap("secret", (Object) "hidden")).build(), "one".getBytes());
        channel.basicPublish("", queue, null, "two".getBytes());
        TxTrace.endTx(pub, null);

        // One queue keeps publish order, so i=0 is the message "one" and i=1 is "two", matching
        // publish steps 0 and 1.
        for (int i = 0; i < 2; i++) {
            Delivery delivery = consumer.next();
            TraceContext ctx = delivery.ctx;
            assertEquals(i == 0 ? "one" : "two", delivery.body);
            assertEquals("[RabbitMQ] routingKey:" + queue, ctx.serviceName);
            assertEquals(pub.mtid, ctx.mtid);
            assertEquals(pub.txid, ctx.callerTxid);
            // Publish step i has an outbound-call child, and its stepId is what delivery i must
            // report as callerStepId.
            assertEquals(((HttpcContext) pub.profile.steps.get(i).children.get(0)).stepId, ctx.callerStepId);
            assertEquals(TraceContext.transferPOID(), ctx.callerPOID);
            assertEquals("127.0.0.1", ctx.remoteAddr);
            assertEquals(0x7f000001, ctx.remoteIp);
            assertEquals(String.valueOf(ctx.txid), delivery.props.getHeaders().get("WTP-TXID"));

            MessageStep headers = (MessageStep) ctx.profile.steps.get(0);
            assertEquals("RabbitMQ-HEADERS", DataTextAgent.MESSAGE.get(headers.hash));
            assertTrue(headers.desc.contains(ConfMTrace._trace_mtrace_poid_key + "=" + ctx.callerPOID + "\n"));
            // Only the first message carried the secret header, and its value is expected masked
            // as '#'.
            assertEquals(i == 0, headers.desc.contains("secret=#\n"));
            assertEquals(DELIVERY, DataTextAgent.METHOD.get(ctx.profile.steps.get(1).hash));
            // The transaction ends after handleDelivery returns, so the test waits until the
            // manager no longer knows its txid.
            await(() -> TraceContextManager.getContext(ctx.txid) == null);
        }
    }

    @Test
    void exchangeNamesTheTransaction() throws Exception {
        channel.exchangeDeclare("valvadex-test", "fanout", false, true, null);
        channel.queueBind(queue, "valvadex-test", "");
        Recorder consumer = consume(new Recorder(channel), queue);
        channel.basicPublish("valvadex-test", "", null, "x".getBytes());
        // With a named exchange and an empty routing key, the exchange name is expected in the
        // service name.
        assertEquals("[RabbitMQ] exchange:valvadex-test", consumer.next().ctx.serviceName);
    }

    @Test
    void consumerErrorEndsItsTransaction() throws Exception {
        Recorder consumer = consume(new Recorder(channel), queue);
        // Set after consume but before publishing, so the first delivery throws.
        consumer.failure = new IOException("boom");
        TraceContext ctx = deliver(consumer, "x").ctx;
        await(() -> TraceContextManager.getContext(ctx.txid) == null);
        // The very same exception instance is expected as the transaction's error, and its message
        // on the first method step.
        assertSame(consumer.failure, ctx.error);
        assertEquals("boom", ((MethodStepX) ctx.profile.steps.get(0)).exception);
    }

    @Test
    void messageStepFollowsSwitches() throws Exception {
        Recorder consumer = consume(new Recorder(channel), queue);
        // conf waits for the reread, so the next delivery already sees the switch.
        conf("trace_rabbit_step_message_enabled=true");
        MessageStep beautified = (MessageStep) deliver(consumer, "b1").ctx.profile.steps.get(0).children.get(0);
        conf("trace_rabbit_step_message_enabled=true", "trace_rabbit_step_message_beautify_enabled=false",
                "trace_rabbit_consume_properties_enabled=true", "trace_rabbit_consume_body_enabled=true");
        String simple = ((MessageStep) deliver(consumer, "b2").ctx.profile.steps.get(0).children.get(0)).desc;

        assertEquals("RabbitMQ Delivery", DataTextAgent.MESSAGE.get(beautified.hash));
        // The beautified form pads labels to one width and has a channel line. The simple form
        // checked below uses single spaces and has no channel line.
        assertEquals("publisher:  " + connection + "\nchannel:    " + channel.getChannelNumber()
                + "\nroutingKey: " + queue + "\n", beautified.desc);
        assertTrue(simple.startsWith("publisher: " + connection + "\nroutingKey: " + queue + "\nproperties: "), simple);
        assertTrue(simple.endsWith("\nmessage: b2\n"), simple);
    }

    @Test
    void unwrappedConsumersGetNoTransaction() throws Exception {
        // SpringConsumer's class name starts with org.spr, so its delivery is expected to run
        // without a transaction.
        assertNull(deliver(consume(new SpringConsumer(channel), queue), "spring").ctx);

        conf("trace_rabbit_enabled=false");
        // A second queue is needed because the SpringConsumer still consumes the first, and the
        // two consumers would share its messages.
        String other = channel.queueDeclare().getQueue();
        Recorder consumer = consume(new Recorder(channel), other);
        channel.basicPublish("", other, null, "off".getBytes());
        Delivery delivery = consumer.next();
        assertEquals("off", delivery.body);
        assertNull(delivery.ctx);
    }

    @Test
    void handOverAttachesTheTransactionOnTheWorker() throws Exception {
        ConnectionFactory factory = factory();
        // Every connection thread starts a transaction named "connection thread" before running
        // its task, so work handed from it to the executor has one to carry over.
        factory.setThreadFactory(r -> new Thread(() -> {
            TxTrace.startTx("connection thread");
            r.run();
        }));
        // A separate single-thread executor dispatches to consumers, so handleConsumeOk runs on a
        // worker rather than on the connection thread.
        ExecutorService workers = Executors.newSingleThreadExecutor();
        factory.setSharedExecutor(workers);
        AtomicReference<TraceContext> seen = new AtomicReference<>();
        CountDownLatch consumeOk = new CountDownLatch(1);
        try (Connection handing = factory.newConnection()) {
            Channel ch = handing.createChannel();
            ch.basicConsume(ch.queueDeclare().getQueue(), new DefaultConsumer(ch) {
                @Override
                public void handleConsumeOk(String tag) {
                    seen.set(TraceContextManager.getLocalContext());
                    consumeOk.countDown();
                }
            });
            assertTrue(consumeOk.await(10, TimeUnit.SECONDS));
            TraceContext ctx = seen.get();
            // The worker sees the connection thread's transaction, which shows it was attached on
            // hand-over; it is then expected to end.
            assertEquals("connection thread", ctx.serviceName);
            await(() -> TraceContextManager.getContext(ctx.txid) == null);
        } finally {
            // The executor was created by the test, so the test shuts it down.
            workers.shutdown();
        }
    }
}
