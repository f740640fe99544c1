/*
 * Immutable value holder for a client type and Android client info, either of which may be null,
 * with equality and hashing over both fields. equals accepts any ClientInfo and compares through
 * its getters, so it can match other implementations of ClientInfo. The nested Builder collects
 * the two fields through setters, and build creates a new instance from whatever was set, leaving
 * unset fields null.
 */
package unnamed;

public final class ClientInfoValue extends ClientInfo {
    public final ClientInfo.ClientType clientType;
    public final AndroidClientInfo androidClientInfo;

    public ClientInfoValue(ClientInfo.ClientType clientType, AndroidClientInfo androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    @Override
    public AndroidClientInfo getAndroidClientInfo() {
        return this.androidClientInfo;
    }

    @Override
    public ClientInfo.ClientType getClientType() {
        return this.clientType;
    }

    /**
     * Two ClientInfo objects are equal when both fields match, and a null field matches only null.
     * Breaking out of the mismatch block leads to false once the types differ.
     */
    @Override
    public boolean equals(Object other) {
        boolean result;
        mismatch: {
            if (other == this) {
                result = true;
            } else {
                if (other instanceof ClientInfo) {
                    ClientInfo that = (ClientInfo) other;
                    ClientInfo.ClientType type = this.clientType;
                    if (type == null) {
                        if (that.getClientType() != null) {
                            break mismatch;
                        }
                    } else if (!type.equals(that.getClientType())) {
                        break mismatch;
                    }

                    // Reaching this point means the types matched, so the result now rests on the
                    // info fields alone.
                    AndroidClientInfo info = this.androidClientInfo;
                    AndroidClientInfo otherInfo = that.getAndroidClientInfo();
                    if (info == null) {
                        if (otherInfo == null) {
                            result = true;
                            return result;
                        }
                    } else if (info.equals(otherInfo)) {
                        result = true;
                        return result;
                    }
                }

                result = false;
            }

            return result;
        }

        result = false;
        return result;
    }

    /**
     * Computes (typeHash ^ 1000003) * 1000003 and then XORs in infoHash, with a null field
     * counting as 0. For example, when both fields are null the result is 1000003 * 1000003, which
     * overflows int and wraps.
     */
    @Override
    public int hashCode() {
        ClientInfo.ClientType type = this.clientType;
        int hash;
        if (type == null) {
            hash = 0;
        } else {
            hash = type.hashCode();
        }

        hash = (hash ^ 1000003) * 1000003;
        AndroidClientInfo info = this.androidClientInfo;
        int infoHash;
        if (info == null) {
            infoHash = 0;
        } else {
            infoHash = info.hashCode();
        }

        return hash ^ infoHash;
    }

    /**
     * Both fields are always printed, and an unset field appears as null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ClientInfo{clientType=");
        builder.append(this.clientType);
        builder.append(", androidClientInfo=");
        builder.append(this.androidClientInfo);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Each setter returns the same builder so calls can be chained. build can be called more than
     * once and makes a new value each time.
     */
    public static final class Builder extends ClientInfo.Builder {
        public ClientInfo.ClientType clientType;
        public AndroidClientInfo androidClientInfo;

        @Override
        public ClientInfo.Builder setClientType(ClientInfo.ClientType clientType) {
            this.clientType = clientType;
            return this;
        }

        @Override
        public ClientInfo.Builder setAndroidClientInfo(AndroidClientInfo androidClientInfo) {
            this.androidClientInfo = androidClientInfo;
            return this;
        }

        @Override
        public ClientInfo build() {
            return new ClientInfoValue(clientType, androidClientInfo);
        }
    }
}
