// Stand-in for the host platform (kd.bos): a publisher to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
