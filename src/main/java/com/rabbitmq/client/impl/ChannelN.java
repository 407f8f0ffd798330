/*
 * Wraps basicPublish with tracing when rabbit tracing is on and a trace context exists. It pushes
 * a profile step, records a readable message description, rebuilds the properties with
 * trace-propagation headers and opens an HTTP-call record for the broker.
 * OriginMethod.callIOException() then performs the publish. The finally block closes the call
 * record and pops the step, adding its time to the context counters. Every tracing failure is
 * caught and counted in the shared static errorCount, which starts at 10. Because logging happens
 * only while the decremented count stays above zero, at most 9 failures are logged and tracing
 * never blocks the publish.
 */
package com.rabbitmq.client.impl;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.rabbitmq.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

@Weaving
public abstract class ChannelN extends AMQChannel implements Channel {

	// remaining number of errors that are still logged
	static int errorCount = 10;

    /**
     * Tracing setup runs in its own try, so a failure there leaves any partly set ctx, methodStep
     * or httpcCtx in place, and the publish still goes ahead.
     */
    public void basicPublish(String exchange, String routingKey, boolean mandatory, boolean immediate, AMQP.BasicProperties props, byte[] body) throws IOException {

    	TraceContext ctx = null;
		HttpcContext httpcCtx = null;
		MethodStepX methodStep = null;
		Throwable thr = null;
		// Stays 0 unless a caller step id is drawn below, and is passed to the HTTP-call record so
		// both share the id.
		long stepId = 0; // trace

    	try {
    		// A null props is replaced so that later getHeaders() and builder() calls have an
    		// object to work on.
    		if (props == null) {
    			props = MessageProperties.MINIMAL_BASIC;
    		}

    		// When the flag is off, ctx is null and every tracing step, including the finally
    		// cleanup, is skipped.
    		ctx = WeaveConf.trace_rabbit_enabled ? TraceContextManager.getLocalContext() : null;
    		if (ctx != null) {
    			methodStep = createStepMethod(ctx);
    			addStepMessage(exchange, routingKey, props, body);

    			Map<String, Object> header = new HashMap<>();

                // trace -> message header
                if (ConfMTrace.mtrace_enabled) {
                	header.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

                	if (ctx != null) {
                		if (ConfMTrace.stat_mtrace_enabled) {
                			header.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                		}

                		//trace msa
                		if (ctx.mtid == 0 && !ctx.mtid_build_checked) {
                			ctx.mtid = KeyGen.next();
                			ctx.mtid_build_checked = true;
                		}

                		// A caller header is added only when a nonzero mtid exists, and only then
                		// is stepId drawn.
                		if (ctx.mtid != 0) {
                			stepId = TraceContext.getNextCallerStepId();
                			header.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
                		}
                	}
                }

                // Properties are rebuilt only when at least one trace key was added, so untraced
                // publishes keep their props unchanged.
                if (header != null && !header.isEmpty()) {
                	//change a header of basicPublish
                	if (props.getHeaders() != null) {
                		// Existing headers are copied into a new map, and trace keys then
                		// overwrite any same-named entries, e.g. an incoming POID key is replaced.
                		HashMap<String, Object> headers = new HashMap<>(props.getHeaders());
                		headers.putAll(header);
                		props = props.builder().headers(headers).build();
                	} else {
                		props = props.builder().headers(header).build();
                	}
                }

                // trace -> http client
                httpcCtx = startHttpCall(exchange, routingKey, stepId);
    		}
    	} catch(Throwable t) {
    		errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
    	}

    	try {
			OriginMethod.callIOException();

		} catch(IOException e) {
			// Only IOException is caught here, so for other throwables thr stays null and the call
			// record ends without an error.
			if (methodStep != null) {
				methodStep.exception = e.getMessage();
			}
			thr = e;
			throw e;
		} finally {
			try {

				// A status of 0 is passed, since a publish has no response code.
				if (ctx != null && httpcCtx != null) {
					TxHttpC.endHttpCall(httpcCtx, 0, null, thr);
				}

				if (methodStep != null && ctx != null) {
					methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
					ctx.method_count++;
					ctx.method_time += methodStep.elapsed;
					// Pops the step pushed in createStepMethod, keeping the profile stack
					// balanced.
					ctx.profile.pop(methodStep);
				}

			} catch(Throwable e2) {
				 // ignore
			}
		}

    }

    /**
     * Records the description as a "RabbitMQ Publish" message step; a null description, which the
     * simple builder returns on failure, is skipped.
     */
    private void addStepMessage(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) {
        try {
            if (!WeaveConf.trace_rabbit_step_message_enabled) {
                return;
            }

            String messageDesc;
            if (WeaveConf.trace_rabbit_step_message_beautify_enabled) {
            	messageDesc = buildMessageBeautifiedDescription(exchange, routingKey, props, body);
            } else {
            	messageDesc = buildMessageSimpleDescription(exchange, routingKey, props, body);
            }

            if (messageDesc != null) {
                TxMessage.trace("RabbitMQ Publish", messageDesc);
            }
        } catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
        }
    }

    /**
     * Each label is 12 characters wide so the values line up in the beautified text.
     */
    static String bPub = "publisher:  ";
    static String bCha = "channel:    ";
    static String bExc = "exchange:   ";
    static String bRou = "routingKey: ";
    static String bPro = "properties: ";
    static String bMes = "message:    ";

    /**
     * Works like the simple builder but uses aligned labels and has no "binding: unKnown"
     * fallback, so it can return an empty string. If it throws, the simple form is built instead.
     */
    private String buildMessageBeautifiedDescription(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) {

        try {
	    	StringBuilder sb = new StringBuilder();//rabbit

	    	int no = getChannelNumber();
	    	if (no > 0) {
	    		sb.append(bCha).append(no).append("\n");
	    	}

	    	if (exchange != null && exchange.length() > 0) {
	    		sb.append(bExc).append(exchange).append("\n");
	    	}

	    	if (routingKey != null && routingKey.length() > 0) {
	    		// Keys over 80 characters are cut to their first 21, e.g. a 100-character key
	    		// becomes 21 characters plus "... (truncated)".
	    		if (routingKey.length() > 80) {
	    			String shortRoutingKey = routingKey.substring(0,21);
	    			sb.append(bRou).append(shortRoutingKey).append("... (truncated)").append("\n");
	    		} else {
	    			sb.append(bRou).append(routingKey).append("\n");
	    		}
	    	}

	    	if (WeaveConf.trace_rabbit_publish_properties_enabled && props != null) {
	    		sb.append(bPro).append(props).append("\n");
	    	}

	    	if (WeaveConf.trace_rabbit_publish_body_enabled && body != null) {
	    		// The body is decoded as UTF-8 regardless of its content type.
	    		sb.append(bMes).append(new String(body, StandardCharsets.UTF_8)).append("\n");
	    	}

	    	return sb.toString();
        } catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}

        return buildMessageSimpleDescription(exchange, routingKey, props, body);

    }

    /**
     * Returns null if anything throws, and the placeholder when nothing was appended, so a
     * non-null result is never empty.
     */
    private String buildMessageSimpleDescription(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) {
        try {
	    	StringBuilder sb = new StringBuilder();

	    	int no = getChannelNumber();
	    	if (no > 0) {
	    		sb.append("channel: ").append(no).append("\n");
	    	}

	    	if (exchange != null && exchange.length() > 0) {
	    		sb.append("exchange: ").append(exchange).append("\n");
	    	}

	    	if (routingKey != null && routingKey.length() > 0) {
	    		if (routingKey.length() > 80) {
	    			String shortRoutingKey= routingKey.substring(0,21);
	    			sb.append("routingKey: ").append(shortRoutingKey).append("... (truncated)").append("\n");
	    		} else {
	    			sb.append("routingKey: ").append(routingKey).append("\n");
	    		}
	    	}

	    	if (WeaveConf.trace_rabbit_publish_properties_enabled && props != null) {
	    		sb.append("properties: ").append(props).append("\n");
	    	}

	    	if (WeaveConf.trace_rabbit_publish_body_enabled && body != null) {
	    		sb.append("message: ").append(new String(body, StandardCharsets.UTF_8)).append("\n");
	    	}

	    	if (sb.length() == 0) {
	    		 sb.append("binding: unKnown");
	    	}

	    	return sb.toString();

        } catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
        return null;
    }

    // add for Rabbit
    private HttpcContext startHttpCall(String exchange, String routingKey, long stepId) {
    	 try {
             HttpCallSpec spec = new HttpCallSpec();
             spec.driver = "RabbitMQ";

             AMQConnection conn = getConnection();
             if (conn != null) {
                 spec.host = conn.getAddress().getHostAddress();
                 spec.port = conn.getPort();
                 spec.url = conn.toString();
             }

             spec.stepId = stepId;

             return TxHttpC.startHttpCall(spec);

         } catch (Throwable t) {
        	 errorCount--;
 			 if (errorCount > 0)
 			 	Logger.println("rabbitmq", t);
         }
         return null;
    }

    /**
     * Registers the runtime class name plus basicPublish's JVM descriptor under its hash in
     * DataTextAgent.METHOD, so the pushed step can refer to the hash alone. Returns null when
     * disabled or on failure, and callers check for null before use.
     */
    private MethodStepX createStepMethod(TraceContext ctx) {
        try {
        	if (!WeaveConf.trace_rabbit_step_method_enabled) {
        		return null;
        	}

        	String methodName = getClass().getName() + ".basicPublish(Ljava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V";
        	int hash = HashUtil.hash(methodName);

        	DataTextAgent.METHOD.add(hash, methodName);

        	MethodStepX methodStep = new MethodStepX();
        	methodStep.start_time = ctx.getElapsedTime();
        	methodStep.hash = hash;
        	ctx.profile.push(methodStep);

        	return methodStep;

        }  catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
        return null;
    }


    /**
     * Appends a colon and then maxLength - label.length() + minSpaces spaces, e.g. "exchange" with
     * 10 and 1 gives 3 spaces, "exchange:   ". A negative count adds no spaces.
     */
    private static String createPaddedLabel(String label, int maxLength, int minSpaces) {
		 StringBuilder sb = new StringBuilder();
		 sb.append(label).append(":");

		 int totalSpaces = maxLength - label.length() + minSpaces;
		 for (int i = 0; i < totalSpaces; i++) {
			 sb.append(" ");
		 }
		 return sb.toString();
	}



}
