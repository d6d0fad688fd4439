package javax.wireless.messaging;

/**
 * Stand-in for the JSR 120 (Wireless Messaging API) interface, which no registry serves: only the
 * members that RankingTask calls.
 */
public interface Message {
    void setAddress(String address);
}
