package fun.dalvelor.core;

/**
 * Receives a server reply on the main thread, with the key the request was started with.
 */
public interface OnSoftProtocolListener {
    void onResponse(String response, int key);
}
