/*
 * Integration tests for traced publishing. Inside a transaction, each basicPublish is expected to
 * add a method step with an outbound-call child, and to add trace headers to the message while
 * keeping the caller's own headers. publish wraps one publish in its own transaction, and get
 * fetches the next message with basicGet and returns its headers. Together they let the tests
 * compare what was recorded with what reached the broker. Other tests cover publishing with no
 * transaction, with multi-trace or Rabbit tracing off, the message step's switches and truncation,
 * a publish on a closed channel, and a setting absent from the file.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.GetResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

class PublishIT extends Broker {
    static final String PUBLISH = "com.rabbitmq.client.impl.ChannelN.basicPublish"
            + "(Ljava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V";
    /**
     * Properties with one header of the caller's own, to check that it survives next to the added
     * trace headers.
     */
    static final AMQP.BasicProperties OWN = new AMQP.BasicProperties.Builder()
            .headers(Collections.singletonMap("own", (Object) "kept")).build();

    /** Publishes the body to the queue inside a new transaction, and returns it ended. */
    TraceContext publish(String body) throws Exception {
        TraceContext ctx = TxTrace.startTx("publish test");
        channel.basicPublish("", queue, null, body.getBytes());
        TxTrace.endTx(ctx, null);
        return ctx;
    }

    Map<String, Object> get(String body) throws Exception {
        GetResponse response = channel.basicGet(queue, true);
        assertEquals(body, new String(response.getBody()));
        return response.getProps().getHeaders();
    }

    @Test
    void publishRecordsStepsAndAddsTraceHeaders() throws Exception {
        TraceContext ctx = TxTrace.startTx("publish test");
        channel.basicPublish("", queue, OWN, "one".getBytes());
        channel.basicPublish("", queue, null, "two".getBytes());
        TxTrace.endTx(ctx, null);

        // The queue returns messages in publish order, so "one" must be fetched before "two".
        Map<String, Object> first = get("one"), second = get("two");
        assertEquals("kept", first.get("own").toString());
        List<Step> steps = ctx.profile.steps;
        assertEquals(2, steps.size());
        int i = 0;
        for (Map<String, Object> headers : Arrays.asList(first, second)) {
            assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key).toString());
            assertEquals("publish test", headers.get(ConfMTrace._trace_mtrace_spec_key1).toString());
            // The caller header holds the mtid, the txid and the publish's outbound step id,
            // comma-separated, in that order.
            String[] caller = headers.get(ConfMTrace._trace_mtrace_caller_key).toString().split(",");
            assertTrue(ctx.mtid != 0);
            assertEquals(ctx.mtid, Long.parseLong(caller[0]));
            assertEquals(ctx.txid, Long.parseLong(caller[1]));

            MethodStepX method = (MethodStepX) steps.get(i++);
            assertEquals(PUBLISH, DataTextAgent.METHOD.get(method.hash));
            HttpcContext call = (HttpcContext) method.children.get(0);
            // The outbound step names the broker through driver, host and port; 5672 is the
            // default AMQP port.
            assertEquals("RabbitMQ 127.0.0.1:5672", call.driver + " " + call.host + ":" + call.port);
            // The third caller field ties the header to this publish's own outbound step.
            assertEquals(Long.parseLong(caller[2]), call.stepId);
        }
    }

    @Test
    void headersFollowTransactionAndMultiTraceSwitch() throws Exception {
        // no transaction on the thread: the headers stay exactly as given
        channel.basicPublish("", queue, OWN, "plain".getBytes());
        channel.basicPublish("", queue, null, "none".getBytes());
        // Without a transaction the only header is the caller's own entry, and a message published
        // with null properties has no headers at all.
        assertEquals("{own=kept}", get("plain").toString());
        assertNull(get("none"));

        // Set directly on the static field rather than through conf, so it must be restored in
        // finally for later tests.
        ConfMTrace.mtrace_enabled = false;
        try {
            TraceContext ctx = publish("untraced");
            assertNull(get("untraced"));
            // With multi-trace off no headers are added, but the outbound-call step is still
            // recorded.
            assertInstanceOf(HttpcContext.class, ctx.profile.steps.get(0).children.get(0));
        } finally {
            ConfMTrace.mtrace_enabled = true;
        }
    }

    @Test
    void rabbitTracingOffRecordsNothing() throws Exception {
        conf("trace_rabbit_enabled=false");
        TraceContext ctx = publish("off");
        assertNull(get("off"));
        // With Rabbit tracing off, not even the method step is recorded.
        assertTrue(ctx.profile.steps.isEmpty());
    }

    @Test
    void messageStepFollowsSwitches() throws Exception {
        // A 100-character routing key, made by replacing the NUL characters of a fresh char array
        // with 'k'.
        String key = new String(new char[100]).replace('\0', 'k');
        conf("trace_rabbit_step_message_enabled=true");
        TraceContext ctx = TxTrace.startTx("publish test");
        // No queue has this name, so the default exchange drops the message; only the recorded
        // step matters here.
        channel.basicPublish("", key, null, "body".getBytes());
        // Changed between the two publishes of one transaction, so step 0 follows the first
        // settings and step 1 the second.
        conf("trace_rabbit_step_message_enabled=true", "trace_rabbit_step_message_beautify_enabled=false",
                "trace_rabbit_publish_properties_enabled=true", "trace_rabbit_publish_body_enabled=true");
        channel.basicPublish("", queue, null, "body".getBytes());
        TxTrace.endTx(ctx, null);

        int no = channel.getChannelNumber();
        MessageStep beautified = (MessageStep) ctx.profile.steps.get(0).children.get(0);
        assertEquals("RabbitMQ Publish", DataTextAgent.MESSAGE.get(beautified.hash));
        // Of the 100-character key, only the first 21 characters are expected, followed by "...
        // (truncated)".
        assertEquals("channel:    " + no + "\nroutingKey: " + key.substring(0, 21) + "... (truncated)\n", beautified.desc);
        String simple = ((MessageStep) ctx.profile.steps.get(1).children.get(0)).desc;
        assertTrue(simple.startsWith("channel: " + no + "\nroutingKey: " + queue + "\nproperties: "), simple);
        assertTrue(simple.endsWith("\nmessage: body\n"), simple);
    }

    @Test
    void failedPublishClosesItsStep() throws Exception {
        // Closing the channel first makes the publish throw AlreadyClosedException.
        channel.close();
        TraceContext ctx = TxTrace.startTx("publish test");
        assertThrows(AlreadyClosedException.class, () -> channel.basicPublish("", queue, null, "lost".getBytes()));
        TxMessage.trace("after", "the publish");
        TxTrace.endTx(ctx, null);

        // The TxMessage step must be a sibling of the publish step, not its child, which shows the
        // publish step was closed despite the exception.
        assertEquals(2, ctx.profile.steps.size());
        assertInstanceOf(MethodStepX.class, ctx.profile.steps.get(0));
        assertInstanceOf(MessageStep.class, ctx.profile.steps.get(1));
    }

    @Test
    void switchesFollowConfiguration() throws Exception {
        // Looked up reflectively by name, with no compile-time reference to the plug-in's class.
        Class<?> weaveConf = Class.forName("valvadex.rabbitmq.WeaveConf");
        // missing from the test file: the default of WeaveConf.config(), off as the field starts
        assertFalse(weaveConf.getField("trace_rabbit_header_enabled").getBoolean(null));

        // Without the message-step switch, the publish step's first child is expected to be the
        // outbound call rather than a message step.
        assertFalse(publish("a").profile.steps.get(0).children.get(0) instanceof MessageStep);
        conf("trace_rabbit_step_message_enabled=true");
        assertInstanceOf(MessageStep.class, publish("b").profile.steps.get(0).children.get(0));
    }
}
