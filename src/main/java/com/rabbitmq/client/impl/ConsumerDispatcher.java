/*
 * Traces RabbitMQ message consumption by wrapping the consumer used for each delivery and the task
 * that runs it. The outer handleDelivery swaps the delegate for a WeaveConsumer, and
 * executeUnlessShuttingDown swaps the task for a WeaveRunnable, before OriginMethod.call() runs.
 * For each delivery, WeaveConsumer starts a transaction named from the exchange or routing key. It
 * then records the headers, cross-service trace values, the client address, a method step and a
 * message step, calls the real consumer, and ends the transaction. Every failure in the tracing
 * steps is caught and logged through the shared errorCount budget, so tracing problems never stop
 * the real consumer from running.
 */
package com.rabbitmq.client.impl;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.rabbitmq.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

@Weaving
public class ConsumerDispatcher {
	
	/**
	 * Read, when non-null, as the publisher text in step messages and as the source of the remote
	 * address in processClientData.
	 */
	private AMQConnection connection;
	/**
	 * Used only to print the channel number in the beautified message description.
	 */
	private Channel channel;

	/**
	 * Shared log budget for every catch block in this class, across all instances and threads:
	 * each failure decrements it and logs only while it stays above zero, so only the first nine
	 * failures are printed.
	 */
	static int errorCount = 10;

	/**
	 * Decorator that passes each callback straight to the wrapped consumer, except handleDelivery,
	 * which surrounds the call with a traced transaction.
	 */
	class WeaveConsumer implements Consumer {
		TraceContext ctx;
		Consumer org;

		WeaveConsumer(Consumer org) {			
			this.org = org;
		}

		@Override
		public void handleCancel(String consumerTag) throws IOException {
			org.handleCancel(consumerTag);
		}

		@Override
		public void handleCancelOk(String consumerTag) {
			org.handleCancelOk(consumerTag);
		}

		@Override
		public void handleConsumeOk(String consumerTag) {
			org.handleConsumeOk(consumerTag);
		}

		/**
		 * Setup runs inside one try block, so a failure in any step still lets the wrapped
		 * consumer run; a transaction that has started is ended in the finally block.
		 */
		@Override
		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
				throws IOException {
			TraceContext ctx = null;
			MethodStepX methodStep = null;
			Throwable thr = null;
			try {
				// 서비스명 설정
				String serviceName = extractServiceName(envelope);
				// A null context from a failed start skips all recording below, and the delivery
				// then runs untraced.
				ctx = startRabbitMqTransaction(serviceName);
				if (ctx != null) {

					// 트랜잭션 ID를 헤더에 추가
					injectTraceHeaders(ctx, properties);
					// 수신 헤더를 스텝으로 기록
					processDeliveryHeaders(ctx, properties);
					// MSA 추적 정보 설정
					processMultiTraceContext(ctx, properties);
					// 클라이언트주소 설정
					processClientData(ctx, properties);

					// The step pushed here is popped in the finally block below, and its elapsed
					// time is measured against the same context clock.
					methodStep = createStepMethod(ctx);
					addStepMessage(ctx, envelope, properties, body);
				}				

				// 헤더의 트랜잭션 ID로 컨텍스트 연결
				if(ctx != null && properties != null && properties.getHeaders() != null) {
					Map<String, Object> weaveHeaders = properties.getHeaders();
					Object txidObj = weaveHeaders.get("WTP-TXID");
					if (txidObj != null) {
						String txidStr = (String) txidObj;
						// A value that is not a decimal long throws NumberFormatException, which
						// the outer catch logs.
						long txid = Long.valueOf(txidStr);
						ctx = TraceContextManager.getContext(txid);
						if (ctx != null) {
							TraceContextManager.attach(ctx);
						}
					}
				}
				
			} catch (Throwable t) {
				errorCount--;
				if (errorCount > 0)
					Logger.println("rabbitmq", t);
			}
			// Only IOException is recorded as the transaction error and copied into the method
			// step. Any other exception passes through with thr still null, but the finally block
			// still runs.
			try {
				org.handleDelivery(consumerTag, envelope, properties, body);
			} catch (IOException t) {
				thr = t;
				if(methodStep != null) {
					methodStep.exception = t.getMessage();
				}
				throw t;
			} finally {
				try {
					if (ctx != null) {
						if (methodStep != null) {
							// Elapsed time is the context clock now minus the step start; for
							// example, start 40 and now 65 give 25, which is also added to the
							// context's method_time.
							methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
							ctx.method_count++;
							ctx.method_time += methodStep.elapsed;
							ctx.profile.pop(methodStep);
						}

						TxTrace.endTx(ctx, thr);
					}
				} catch (Throwable th) {
				}
			}
		}

		@Override
		public void handleRecoverOk(String consumerTag) {
			org.handleRecoverOk(consumerTag);
		}

		@Override
		public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
			org.handleShutdownSignal(consumerTag, sig);
		}
	}

	/**
	 * The delegate is wrapped only when it is non-null and RabbitMQ tracing is enabled. A class
	 * whose name starts with "org.spr" is left unwrapped. The reassigned parameter is the delegate
	 * in scope when OriginMethod.call() runs.
	 */
	public void handleDelivery(Consumer delegate, String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
			byte[] body) throws IOException {
		try {			
			if (delegate != null && WeaveConf.trace_rabbit_enabled) {				
				if(!delegate.getClass().getName().startsWith("org.spr"))
					delegate = new WeaveConsumer(delegate);
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
		OriginMethod.call();
	}

	/**
	 * Captures the submitting thread's local context so it can be attached on whichever thread
	 * later runs the task.
	 */
	private void executeUnlessShuttingDown(Runnable runnable) {
		TraceContext prev = TraceContextManager.getLocalContext();
		runnable = new WeaveRunnable(prev, runnable);
		OriginMethod.call();
	}

	class WeaveRunnable implements Runnable {

		Runnable r;
		TraceContext ctx;

		public WeaveRunnable(TraceContext ctx, Runnable r) {
			this.ctx = ctx;
			this.r = r;
		}

		/**
		 * An attach failure is only logged, and the task still runs. The captured context is ended
		 * after the task whether it returns or throws, and a thrown error is passed to endTx and
		 * then rethrown.
		 */
		public void run() {
			Throwable thr = null;
			try {
				if (ctx != null) {
					TraceContextManager.attach(ctx);
				}
			} catch (Throwable t) {
				errorCount--;
				if (errorCount > 0)
					Logger.println("rabbitmq", t);
			}
			try {
				r.run();
			} catch (Throwable t) {
				thr = t;
				throw t;
			} finally {
				if (ctx != null) {
					TxTrace.endTx(ctx, thr);
				}
			}
		}
	}

	/**
	 * 클라이언트 설정
	 * @param ctx
	 * @param properties
	 */
	private void processClientData(TraceContext ctx, AMQP.BasicProperties properties) {
		// The remote address is taken from the connection, not from the message. The host address
		// string is converted to bytes with IPUtil and read as an int from offset 0 with
		// DataInputX.
		if (ctx == null)
			return;
		
		try {
			if (connection != null && connection.getAddress() != null) {
				String remoteAddress = connection.getAddress().getHostAddress();
				if (remoteAddress != null) {
					ctx.remoteAddr = remoteAddress;
					ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
				}
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);			
		}
	}

	/**
	 * 스텝메시지 추가
	 * 컨슈머가 수신한 메시지 내용 추출하여 스텝추가
	 * @param ctx
	 * @param envelope
	 * @param properties
	 * @param body
	 */
	private void addStepMessage(TraceContext ctx, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		try {
			// Off by default only if the flag is; when it is off, no message step is added, though
			// the method step is still pushed.
			if(!WeaveConf.trace_rabbit_step_message_enabled)
				return;
			
			int start_time = ctx.getElapsedTime();
			// The fixed label is hashed and registered in the MESSAGE text table, so the step
			// stores only the hash.
			int hash = HashUtil.hash("RabbitMQ Delivery");
			DataTextAgent.MESSAGE.add(hash, "RabbitMQ Delivery");

			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			// The description can be null if building it fails, because the builder logs the error
			// and returns null.
			step.desc = buildDeliveryMessageDescription(envelope, properties, body);

			ctx.profile.add(step);
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
	}

	private String buildDeliveryMessageDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		try {
			if (WeaveConf.trace_rabbit_step_message_beautify_enabled) {
				return buildBeautifiedDeliveryDescription(envelope, properties, body);
			} else {
				return buildSimpleDeliveryDescription(envelope, properties, body);
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);			
		}
		return null;
	}

	/**
	 * Each label is padded to 12 characters, so the values in the beautified description line up
	 * in one column.
	 */
	static String bPub = "publisher:  ";
	static String bCha = "channel:    ";
	static String bExc = "exchange:   ";
	static String bRou = "routingKey: ";
	static String bPro = "properties: ";
	static String bMes = "message:    ";

	/**
	 * Rabbitmq Consumer 수행메시지 추출
	 * 
	 * @param envelope
	 * @param properties
	 * @param body
	 * @return
	 */
	private String buildBeautifiedDeliveryDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		StringBuilder builder = new StringBuilder();

		if (this.connection != null) {
			builder.append(bPub).append(this.connection).append("\n");
		}

		if (this.channel != null) {
			builder.append(bCha).append(this.channel.getChannelNumber()).append("\n");
		}

		if (envelope != null) {
			if (envelope.getExchange() != null && envelope.getExchange().length() > 0) {
				builder.append(bExc).append(envelope.getExchange()).append("\n");
			}

			if (envelope.getRoutingKey() != null && envelope.getRoutingKey().length() > 0) {
				String routingKey = envelope.getRoutingKey();
				if (routingKey.length() > 80) {
					String shortRoutingKey = routingKey.substring(0, 21);
					builder.append(bRou).append(shortRoutingKey).append("... (truncated)").append("\n");
				} else {
					builder.append(bRou).append(routingKey).append("\n");
				}
			}
		}

		if (WeaveConf.trace_rabbit_consume_properties_enabled && properties != null) {
			StringBuilder sbStr = new StringBuilder();
			properties.appendPropertyDebugStringTo(sbStr);
			builder.append(bPro).append(sbStr).append("\n");
		}

		if (WeaveConf.trace_rabbit_consume_body_enabled && body != null) {
			builder.append(bMes).append(new String(body, StandardCharsets.UTF_8)).append("\n");
		}

		return builder.toString();
	}

	/**
	 * Rabbitmq Consumer 수행메시지 추출
	 * 
	 * @param envelope
	 * @param properties
	 * @param body
	 * @return
	 */
	private String buildSimpleDeliveryDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		StringBuilder builder = new StringBuilder();

		if (this.connection != null) {
			builder.append("publisher: ").append(this.connection).append("\n");
		}

		if (envelope != null) {
			if (envelope.getExchange() != null && envelope.getExchange().length() > 0) {
				builder.append("exchange: ").append(envelope.getExchange()).append("\n");
			}

			if (envelope.getRoutingKey() != null && envelope.getRoutingKey().length() > 0) {
				String routingKey = envelope.getRoutingKey();
				if (routingKey.length() > 80) {
					String shortRoutingKey = routingKey.substring(0, 21);
					builder.append("routingKey: ").append(shortRoutingKey).append("... (truncated)").append("\n");
				} else {
					builder.append("routingKey: ").append(routingKey).append("\n");
				}
			}
		}

		if (WeaveConf.trace_rabbit_consume_properties_enabled && properties != null) {
			StringBuilder sbStr = new StringBuilder();
			properties.appendPropertyDebugStringTo(sbStr);
			builder.append("properties: ").append(sbStr).append("\n");
		}

		if (WeaveConf.trace_rabbit_consume_body_enabled && body != null) {
			builder.append("message: ").append(new String(body, StandardCharsets.UTF_8)).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Builds a label followed by a colon and padding of maxLength minus the label length plus
	 * minSpaces. For example, ("exchange", 10, 1) gives "exchange:" followed by 3 spaces. A
	 * negative total appends no spaces.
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

	/**
	 * 서비스이름 추출
	 * 
	 * @param envelope
	 * @return
	 */
	private String extractServiceName(Envelope envelope) {
		try {
			String serviceName = "[RabbitMQ]";

			if (envelope != null) {
				String exchange = envelope.getExchange();
				String routingKey = envelope.getRoutingKey();

				if (exchange != null && exchange.length() > 0) {
					serviceName += " exchange:" + exchange;
				} else if (routingKey != null && routingKey.length() > 0) {
					serviceName += " routingKey:" + routingKey;
				}
			}
			return serviceName;
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);

			return "[RabbitMQ] unknown";
		}
	}

	/**
	 * 구동 스타트 트랜젝션 시작
	 * @param serviceName
	 * @return
	 */
	private TraceContext startRabbitMqTransaction(String serviceName) {
		// Returns null on failure, which makes handleDelivery skip all recording for this
		// delivery.
		try {
			// 트랜젝션 시작
			return TxTrace.startTx(serviceName);
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);

			return null;
		}
	}
	

	/**
	 * Rabbitmq Consumer 수행 헤더 추출
	 * 
	 * @param ctx
	 * @param properties
	 */
	private void processDeliveryHeaders(TraceContext ctx, AMQP.BasicProperties properties) {
		try {
			if(!WeaveConf.trace_rabbit_header_enabled)
				return;
			
			if (properties == null || properties.getHeaders() == null)
				return;			

			Map<String, Object> weaveHeaders = properties.getHeaders();

			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("RabbitMQ-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "RabbitMQ-HEADERS");

			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder builder = new StringBuilder();
			for (String key : weaveHeaders.keySet()) {
				builder.append(key).append("=");

				if (ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					builder.append("#\n");
				} else {
					try {
						Object value = weaveHeaders.get(key);
						
						if(value != null)
							builder.append(StringUtil.limiting(value.toString(), 1024));
						builder.append("\n");
						
					} catch (Throwable t) {
						errorCount--;
						if (errorCount > 0)
							Logger.println("rabbitmq", t);
					}
				}
			}
			step.desc = builder.toString();
			ctx.profile.add(step);
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
	}
	
	/**
	 * MSA 트레이서 추출하여 트랜젝션 트레이서 설정
	 * - TraceContext 내부 속성 변경
	 * @param ctx
	 * @param properties
	 */
	private void processMultiTraceContext(TraceContext ctx, AMQP.BasicProperties properties) {
		try {
			if (ctx == null || properties == null || properties.getHeaders() == null)
				return;	
			Map<String, Object> weaveHeaders = properties.getHeaders();
			Object obj = null;
			
			// MSA TraceContext옵션 추가기능 설정
			obj = weaveHeaders.get(ConfMTrace._trace_mtrace_poid_key);
			if (obj != null) {
				try {
					String value = obj.toString();
					if (value != null && !value.isEmpty())
						ctx.setCallerPOID(value);
				} catch (Throwable t) {
					errorCount--;
					if (errorCount > 0)
						Logger.println("rabbitmq", t);
				}
			}

			obj = weaveHeaders.get(ConfMTrace._trace_mtrace_spec_key1);
			if (obj != null) {
				try {
					String value = obj.toString();
					if (value != null && !value.isEmpty())
						ctx.setTransferSPEC_URL1(value);
				} catch (Throwable t) {
					errorCount--;
					if (errorCount > 0)
						Logger.println("rabbitmq", t);				
				}
			}		

			obj = weaveHeaders.get(ConfMTrace._trace_mtrace_caller_key);
			if (obj != null) {
				try {
					String value = obj.toString();
					if (value != null && !value.isEmpty())
						ctx.setTransferMTID_CALLERTX(value);
				} catch (Throwable t) {
					errorCount--;
					if (errorCount > 0)
						Logger.println("rabbitmq", t);
				}
			}			
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}		
	}
	/**
	 * 메소드 스텝 생성
	 * 
	 * @param ctx
	 * @return
	 */
	private MethodStepX createStepMethod(TraceContext ctx) {
		// The method name is the runtime class name of this dispatcher plus a fixed JVM descriptor
		// for handleDelivery. It is hashed and registered in the METHOD text table, so the step
		// stores only the hash.
		try {
			String method_name = new StringBuilder()
					.append(getClass().getName())
					.append(".handleDelivery(Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V").toString();

			int hash = HashUtil.hash(method_name);
			DataTextAgent.METHOD.add(hash, method_name);

			MethodStepX methodStep = new MethodStepX();
			methodStep.start_time = ctx.getElapsedTime();
			methodStep.hash = hash;

			ctx.profile.push(methodStep);
			return methodStep;
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
			return null;
		}
	}

	/**
	 * 트랜잭션 ID(WTP-TXID)를 MQ 메시지 헤더에 추가
	 * 
	 */
	private void injectTraceHeaders(TraceContext ctx, AMQP.BasicProperties properties) {
		// The txid is written as a decimal string so that handleDelivery can parse it back with
		// Long.valueOf. Nothing is written when the headers map is null, and a map that rejects
		// put throws an exception, which is caught and logged here.
		try {
			if(ctx == null)
				return;
			if (properties != null && properties.getHeaders() != null) {
				properties.getHeaders().put("WTP-TXID", String.valueOf(ctx.txid));
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0)
				Logger.println("rabbitmq", t);
		}
	}
}
