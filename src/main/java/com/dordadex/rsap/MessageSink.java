package com.dordadex.rsap;

/**
 * Takes SAP messages: the controller takes the client's requests, the service sends the answers.
 */
public interface MessageSink {
    /**
     * One interface serves both directions, so the message type alone does not tell a request from
     * an answer.
     */
    void send(SapMessage message);
}
