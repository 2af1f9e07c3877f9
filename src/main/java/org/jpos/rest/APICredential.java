/*
 * Immutable credential of a REST request. The builder sets version, consumer id, timestamp and
 * nonce but never a hash, and withHash returns a new credential carrying one. signedText joins the
 * four fields with colons into the text the hash is computed over, ahead of the payload.
 */
package org.jpos.rest;

/** Credential a REST API request carries; the hash is the HMAC computed by {@link APIAuthentication}. */
public final class APICredential {
    private final String version;
    private final String consumerId;
    private final long timestamp;
    private final String nonce;
    private final byte[] hash;

    private APICredential(String version, String consumerId, long timestamp, String nonce, byte[] hash) {
        this.version = version;
        this.consumerId = consumerId;
        this.timestamp = timestamp;
        this.nonce = nonce;
        this.hash = hash;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field into a new credential with the given hash; this instance keeps its own
     * hash.
     */
    public APICredential withHash(byte[] hash) {
        return new APICredential(version, consumerId, timestamp, nonce, hash);
    }

    public String getVersion() {
        return version;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public byte[] getHash() {
        return hash;
    }

    /** The text the hash covers, before the payload. */
    String signedText() {
        // Example: version 1, consumer c1, timestamp 1700 and nonce n give 1:c1:1700:n; a null
        // field becomes the text null.
        return version + ":" + consumerId + ":" + timestamp + ":" + nonce;
    }

    public static class Builder {
        private String version;
        private String consumerId;
        private long timestamp;
        private String nonce;

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder consumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder nonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /**
         * Unset string fields stay null and an unset timestamp is 0.
         */
        public APICredential build() {
            return new APICredential(version, consumerId, timestamp, nonce, null);
        }
    }
}
