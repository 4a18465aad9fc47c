/*
 * Encrypts KryoNet traffic per connection on top of NetGuard serialization. The server keeps one
 * long-lived EC pair; the client makes a fresh pair each time answer runs. Each connection's link
 * key lives in a concurrent map inside Serialization. write and read look the key up on every
 * packet: before a key exists only framework and handshake messages pass, and afterwards all other
 * traffic is sealed. An entry stays in the map until forget is called for that connection.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Canal cifrado: o servidor envia {@code Hello} com a sua chave pública EC, o cliente responde com {@code Start}
 * e ambos derivam por ECDH uma chave AES/GCM por ligação. Em claro (PLAIN) só passam mensagens de framework,
 * Hello e Start; tudo o resto segue cifrado (SEALED). O cliente pode fixar a impressão digital do servidor.
 */
public final class SealedLink {

    /** Primeiro byte do pacote: mensagem em claro. */
    static final byte PLAIN = 0x5A;
    /** Primeiro byte do pacote: mensagem cifrada com AES/GCM. */
    static final byte SEALED = (byte) 0xA5;

    /** Hello: chave pública do servidor. */
    public static class Hello {
        /** Chave pública EC (X.509). */
        public byte[] key;
    }

    /** Start: chave pública efémera do cliente. */
    public static class Start {
        public byte[] key;
    }

    private SealedLink() {
    }

    /** Novo par de chaves EC P-256. */
    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the standard name of the P-256 curve.
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("EC P-256 indisponivel", e);
        }
    }

    /**
     * Impressão digital SHA-256, em hexadecimal, de uma chave pública.
     */
    public static String fingerprint(byte[] publicKey) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey)) {
                // Each digest byte becomes two lowercase hex digits, so the result is always 64
                // characters. This is why the client lowercases expectedFp before comparing.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static PublicKey publicKey(byte[] encoded) throws Exception {
        // The input must be X.509 SubjectPublicKeyInfo, the same encoding that getEncoded produces
        // for the keys sent in Hello and Start.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Chave da ligação: segredo ECDH misturado por SHA-256 com um rótulo e as duas chaves públicas.
     */
    static byte[] derive(PrivateKey own, PublicKey peer, byte[] ownPublic, byte[] peerPublic)
            throws Exception {
        // Both ends compute the same shared secret from their own private key and the other side's
        // public key.
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own);
        ka.doPhase(peer, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(ka.generateSecret());
        sha.update("gwm-sealed-1".getBytes(StandardCharsets.US_ASCII));
        // The hash takes the keys in argument order. accept passes (server, client) and answer
        // passes (hello.key, own), so both sides hash the server key first and get the same 32
        // bytes.
        sha.update(ownPublic);
        sha.update(peerPublic);
        return sha.digest(); // 32 bytes: chave AES-256
    }

    /**
     * Chave AES/GCM de uma ligação. Nonce: direção(4) || sequência(8); cada sentido tem a sua direção e o seu
     * contador. A receção exige a sequência seguinte, pelo que pacotes repetidos ou fora de ordem falham.
     */
    static final class Keys {
        /**
         * Each instance belongs to one connection. sent and received are plain longs that change
         * only inside the synchronized write and read of Serialization.
         */
        final SecretKeySpec key;
        final int sendDir, recvDir;
        long sent, received;

        Keys(byte[] rawKey, boolean server) {
            this.key = new SecretKeySpec(rawKey, "AES");
            // The server sends with SERVER_DIR and expects CLIENT_DIR, and the client does the
            // reverse, so the two directions never reuse a nonce under their shared key.
            this.sendDir = server ? SERVER_DIR : CLIENT_DIR;
            this.recvDir = server ? CLIENT_DIR : SERVER_DIR;
        }

        private static byte[] nonce(int dir, long seq) {
            // 4 + 8 = 12 bytes, the standard GCM nonce length. The client's third sealed packet,
            // for example, uses CLIENT_DIR followed by sequence 2.
            return ByteBuffer.allocate(12).putInt(dir).putLong(seq).array();
        }

        byte[] seal(byte[] data, int len) throws Exception {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // sent is post-incremented: the first packet uses sequence 0, and the counter moves on
            // even if doFinal then throws.
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(sendDir, sent++)));
            return c.doFinal(data, 0, len); // cifra || tag de 16 bytes
        }

        byte[] open(byte[] data) throws Exception {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(recvDir, received)));
            byte[] plain = c.doFinal(data); // lança AEADBadTagException se o pacote foi alterado ou repetido
            // received moves on only after a successful decrypt, so a rejected packet leaves the
            // expected sequence unchanged.
            received++;
            return plain;
        }
    }

    /**
     * A 128-bit tag means 16 bytes are appended to every sealed packet.
     */
    private static final int TAG_BITS = 128;
    private static final int SERVER_DIR = 0x53525652; // "SRVR"
    private static final int CLIENT_DIR = 0x434C4E54; // "CLNT"

    /**
     * Serialização das duas pontas; guarda a chave de cada ligação.
     */
    public static final class Serialization extends NetGuard.Serialization {
        private final boolean isServer;
        private final KeyPair serverKeys; // par EC do servidor
        private final String expectedFp;  // impressão digital esperada do servidor; vazia aceita qualquer
        private final Map<Connection, Keys> keys = new ConcurrentHashMap<>();
        /**
         * This staging buffer for the plain serialized form is shared by all connections, which is
         * why write is synchronized. It holds at most 65536 bytes before encryption.
         */
        private final ByteBuffer scratch = ByteBuffer.allocate(65536);

        private Serialization(boolean isServer, KeyPair serverKeys, String expectedFp) {
            this.isServer = isServer;
            this.serverKeys = serverKeys;
            // The value is trimmed and lowercased so it can equal fingerprint's output; null
            // becomes empty.
            this.expectedFp = expectedFp == null ? "" : expectedFp.trim().toLowerCase(Locale.ROOT);
        }

        /** Lado do servidor. */
        public static Serialization server(KeyPair keys) {
            return new Serialization(true, keys, null);
        }

        /** Lado do cliente. expectedFp vazio aceita qualquer servidor. */
        public static Serialization client(String expectedFp) {
            return new Serialization(false, null, expectedFp);
        }

        /** Hello com a chave pública do servidor. */
        public Hello hello() {
            Hello hello = new Hello();
            // Only valid on a server instance; on a client serverKeys is null.
            hello.key = serverKeys.getPublic().getEncoded();
            return hello;
        }

        /** Servidor: recebe o Start e deriva a chave da ligação. Uma vez só por ligação. */
        public boolean accept(Connection connection, Start start) {
            // Refuses on the client side, on a missing key, on keys longer than 512 bytes and on a
            // second Start for the same connection, so a link key is never replaced once set.
            if (!isServer || start == null || start.key == null || start.key.length > 512 || keys.containsKey(connection)) {
                return false;
            }
            try {
                byte[] selfPublic = serverKeys.getPublic().getEncoded();
                // The server's own key goes first and the client key second, which matches the
                // order answer uses.
                byte[] k = derive(serverKeys.getPrivate(), publicKey(start.key), selfPublic, start.key);
                keys.put(connection, new Keys(k, true));
                return true; // a partir de agora tudo SEALED
            } catch (Exception e) {
                return false;
            }
        }

        /** Cliente: recebe o Hello, confere a impressão digital, deriva a chave e devolve o Start. */
        public Start answer(Connection connection, Hello hello) {
            // The same checks as accept, reversed for the client: this runs only on a client, and
            // only once per connection.
            if (isServer || hello == null || hello.key == null || hello.key.length > 512 || keys.containsKey(connection)) {
                return null;
            }
            if (!expectedFp.isEmpty() && !expectedFp.equals(fingerprint(hello.key))) {
                return null; // chave do servidor não corresponde à impressão digital esperada
            }
            try {
                KeyPair own = newKeyPair();
                byte[] selfPublic = own.getPublic().getEncoded();
                // hello.key is passed as ownPublic so that the server key is hashed first, as it
                // is in accept.
                byte[] k = derive(own.getPrivate(), publicKey(hello.key), hello.key, selfPublic);
                Keys keys = new Keys(k, false);
                Start start = new Start();
                start.key = selfPublic;
                // The key is stored before Start is sent. Start still goes out plain because open
                // exempts it, and everything after it is sealed.
                this.keys.put(connection, keys);
                return start;
            } catch (Exception e) {
                return null;
            }
        }

        /** A ligação já tem chave. */
        public boolean ready(Connection connection) {
            return connection != null && keys.containsKey(connection);
        }

        public void forget(Connection connection) {
            // Without this call the connection's Keys entry stays in the map for as long as this
            // Serialization exists.
            keys.remove(connection);
        }

        private static boolean open(Object object) {
            // Mensagens de framework e do aperto de mão passam em claro.
            return object instanceof FrameworkMessage || object instanceof Hello || object instanceof Start;
        }

        @Override
        public synchronized void write(Connection connection, ByteBuffer buffer, Object object) {
            // A null connection is treated as having no key.
            Keys k = connection == null ? null : keys.get(connection);
            if (k != null && !open(object)) {
                // The message is first serialized into scratch so it can be sealed in one piece. A
                // 40-byte message becomes 1 marker byte, then 40 bytes of ciphertext and a 16-byte
                // tag: 57 bytes in all.
                scratch.clear();
                super.write(connection, scratch, object);
                try {
                    byte[] sealed = k.seal(scratch.array(), scratch.position());
                    buffer.put(SEALED);
                    buffer.put(sealed);
                } catch (Exception e) {
                    throw new KryoException("cifra: " + e.getMessage());
                }
            } else {
                // sem chave, mensagens que não podem ir em claro são trocadas por um keepAlive
                buffer.put(PLAIN);
                // Framework, Hello and Start messages take this branch even after a key exists.
                // That is how Start reaches the server in plain although answer has already stored
                // the client's key.
                super.write(connection, buffer,
                        open(object) ? object : FrameworkMessage.keepAlive);
            }
        }

        @Override
        public synchronized Object read(Connection connection, ByteBuffer buffer) {
            // The first byte is always the marker that write put there.
            int marker = buffer.get();
            Keys k = connection == null ? null : keys.get(connection);
            if (marker == SEALED) {
                if (k == null) {
                    // A sealed packet that arrives before the handshake has finished on this side
                    // is rejected.
                    throw new KryoException("mensagem cifrada sem chave");
                }
                // Everything after the marker is ciphertext followed by its tag.
                byte[] sealed = new byte[buffer.remaining()];
                buffer.get(sealed);
                byte[] plain;
                try {
                    plain = k.open(sealed);
                } catch (Exception e) {
                    // tag inválida ou sequência repetida
                    throw new KryoException("mensagem cifrada invalida (alterada/repetida)");
                }
                // The decrypted bytes go to NetGuard's read in a new buffer, exactly as they were
                // serialized into scratch.
                return super.read(connection, ByteBuffer.wrap(plain));
            }
            if (marker != PLAIN) {
                throw new KryoException("pacote desconhecido");
            }
            Object object = super.read(connection, buffer);
            // A plain packet may only hold a framework, Hello or Start message, whether or not a
            // key exists yet.
            if (!open(object)) {
                throw new KryoException("mensagem sem cifra: " + (object == null
                        ? "null" : object.getClass().getSimpleName()));
            }
            // O servidor só aceita Start e o cliente só Hello.
            if ((isServer && object instanceof Hello) || (!isServer && object instanceof Start)) {
                throw new KryoException("aperto de mao invertido");
            }
            return object;
        }
    }
}
