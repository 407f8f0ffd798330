package org.spr;

import com.rabbitmq.client.Channel;

import valvadex.example.ConsumeIT;

/** A consumer whose class name starts with org.spr: the plug-in passes it on unwrapped. */
public class SpringConsumer extends ConsumeIT.Recorder {
    /**
     * Records deliveries just like Recorder; only its package sets it apart.
     */
    public SpringConsumer(Channel channel) {
        super(channel);
    }
}
