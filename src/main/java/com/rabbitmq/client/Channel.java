/*
 * Declares the channel number and connection accessors that ChannelN's publish tracing reads.
 */
package com.rabbitmq.client;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public interface Channel {
    int getChannelNumber();
    Connection getConnection();
}
