package com.quavelin.licensing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;

/**
 * The key algorithms that LicenseKey uses. A key is upper-case hex fields joined by '-':
 * 20150210: CHECK[-VALIDUNTIL], 20170203: CHECK-FEATURES[-VALIDUNTIL].
 * VALIDUNTIL is the expiry moment in milliseconds since 1970, left out where the key never expires;
 * FEATURES is Feature.toByte of the enabled features;
 * CHECK is the start of a SHA-256 digest over the algorithm, the hardware identifier and the rest of the key.
 */
public final class Algorithms {

    public static final KeyAlgorithm LICENSEKEY_ALGORITHM_20150210 = new KeyAlgorithm("20150210", 1);
    public static final FeatureKeyAlgorithm LICENSEKEY_ALGORITHM_20170203 = new FeatureKeyAlgorithm();

    private static final int CHECK_LENGTH = 16;

    private Algorithms() {}

    public static class KeyAlgorithm {

        private final String name;
        private final int validUntilField;

        private KeyAlgorithm(String name, int validUntilField) {
            this.name = name;
            this.validUntilField = validUntilField;
        }

        public String createWithHardwareIdentifier(String hardwareId) {
            return create(hardwareId, null, Feature.ALL);
        }

        public String createWithHardwareIdentifierAndValidUntilDate(String hardwareId, Date validUntil) {
            return create(hardwareId, validUntil, Feature.ALL);
        }

        /**
         * @return true if the key was made for this hardware identifier and has not expired at the given moment.
         */
        public boolean isValidForHardwareIdentifierAndTimeStamp(String key, String hardwareId, long millis) {
            try {
                String upper = key.toUpperCase();
                Long validUntil = validUntil(upper);
                return sign(hardwareId, upper.substring(CHECK_LENGTH)).equals(upper)
                        && (validUntil == null || millis <= validUntil);
            } catch (RuntimeException e) {
                return false;
            }
        }

        String fieldsBeforeValidUntil(Set<Feature> features) {
            return "";
        }

        String create(String hardwareId, Date validUntil, Set<Feature> features) {
            String rest = fieldsBeforeValidUntil(features);
            if (validUntil != null) {
                rest += "-" + Long.toHexString(validUntil.getTime()).toUpperCase();
            }
            return sign(hardwareId, rest);
        }

        /**
         * @return the valid-until moment the key holds, or null if it holds none.
         */
        Long validUntil(String key) {
            String[] fields = key.split("-");
            return fields.length > validUntilField ? Long.parseUnsignedLong(fields[validUntilField], 16) : null;
        }

        private String sign(String hardwareId, String rest) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((this.name + hardwareId + rest).getBytes(StandardCharsets.UTF_8));
                StringBuilder check = new StringBuilder();
                for (int i = 0; i < CHECK_LENGTH / 2; i++) {
                    check.append(String.format("%02X", digest[i]));
                }
                return check + rest;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class FeatureKeyAlgorithm extends KeyAlgorithm {

        private FeatureKeyAlgorithm() {
            super("20170203", 2);
        }

        @Override
        String fieldsBeforeValidUntil(Set<Feature> features) {
            return String.format("-%02X", Feature.toByte(features));
        }

        public String createWithHardwareIdentifierAndFeatures(String hardwareId, Set<Feature> features) {
            return create(hardwareId, null, features);
        }

        public String createWithHardwareIdentifierAndValidUntilDateAndFeatures(String hardwareId, Date validUntil, Set<Feature> features) {
            return create(hardwareId, validUntil, features);
        }

        public long getTimeStamp(String key) {
            Long validUntil = validUntil(key);
            if (validUntil == null) {
                throw new IllegalArgumentException("The key holds no valid-until date: " + key);
            }
            return validUntil;
        }

        public Set<Feature> getFeatures(String key) {
            return Feature.fromByte((byte) Integer.parseInt(key.split("-")[1], 16));
        }
    }
}
