/*
 * Abstract base whose getConnection gives ChannelN the host, port and text for call records.
 */
package com.rabbitmq.client.impl;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public abstract class AMQChannel {

    public abstract AMQConnection getConnection();
    
    
}
