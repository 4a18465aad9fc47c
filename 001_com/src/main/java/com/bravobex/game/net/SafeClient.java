/*
 * A KryoNet client whose update catches ConcurrentModificationException, so one update that
 * collides with a concurrent change is dropped and the caller's update loop keeps running. By
 * default it uses NetGuard.Serialization; the other constructor accepts a custom one, such as
 * SealedLink.Serialization.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Serialization;

import java.io.IOException;
import java.util.ConcurrentModificationException;

/**
 * Client que não morre se a thread de update colidir com alguma modificação assíncrona.
 */
public class SafeClient extends Client {
    public SafeClient(int writeBufferSize, int objectBufferSize) {
        super(writeBufferSize, objectBufferSize, new NetGuard.Serialization());
    }

    public SafeClient(int writeBufferSize, int objectBufferSize, Serialization serialization) {
        super(writeBufferSize, objectBufferSize, serialization);
    }

    @Override
    public void update(int timeout) throws IOException {
        try {
            super.update(timeout);
        } catch (ConcurrentModificationException ignored) {
            // ignora este update
        }
    }
}
