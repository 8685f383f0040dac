/*
 * Glide cache key that combines a source key with a signature key; two instances are equal only
 * when both parts are equal, and the disk-cache digest is built from both parts.
 */
package app.engine;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class DataCacheKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    public DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    public Key getSourceKey() {
        return sourceKey;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;

            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = sourceKey.hashCode();

        // For a source hash of 3 and a signature hash of 5, this gives 31 * 3 + 5 = 98.
        result = 31 * result + signature.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{" +
                "sourceKey=" + sourceKey +
                ", signature=" + signature +
                '}';
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The source key is digested before the signature; changing this order changes every
        // resulting disk cache key.
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }
}
