// Stand-in for the host platform (kd.bos): the message broker, in memory.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Queues what is published and, when deliverPending() is called after the publishing code has
 * returned, hands each message as the same object to the consumer that the program's queue registry
 * (mqconfig.properties, "region/queue=consumer class") names. Each outcome is logged.
 */
public class MQFactory {

    private static final Log LOGGER = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private static final AtomicLong IDS = new AtomicLong();
    private final Deque<Object[]> pending = new ArrayDeque<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                synchronized (pending) {
                    pending.add(new Object[]{region + "/" + queue, message, "msg-" + IDS.incrementAndGet()});
                }
            }

            @Override
            public void close() {
                // nothing is held open
            }
        };
    }

    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /** Delivers one queued message; false when none is left. */
    public boolean deliverNext() {
        Object[] next;
        synchronized (pending) {
            next = pending.poll();
        }
        if (next == null) {
            return false;
        }
        String queue = (String) next[0];
        String consumerClass = registry().getProperty(queue);
        if (consumerClass == null) {
            LOGGER.error("No consumer registered for queue " + queue + ": message " + next[2] + " dropped");
            return true;
        }
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                LOGGER.info("Message " + messageId + " on " + queue + ": acked");
            }

            @Override
            public void deny(String messageId) {
                LOGGER.info("Message " + messageId + " on " + queue + ": denied");
            }

            @Override
            public void discard(String messageId) {
                LOGGER.info("Message " + messageId + " on " + queue + ": discarded");
            }
        };
        try {
            MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).newInstance();
            // Each delivery passes resend as false to a new consumer instance. Here a deny, like a
            // thrown error, is only logged and the message is not queued again, whereas a broker
            // would hand a denied message back for another delivery.
            consumer.onMessage(next[1], (String) next[2], false, acker);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Message " + next[2] + " on " + queue + ": failed", e);
        }
        return true;
    }

    private static Properties registry() {
        Properties properties = new Properties();
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("mqconfig.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
