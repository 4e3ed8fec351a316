/*
 * Wraps a license key string and answers whether it is valid for a hardware identifier now, when
 * it expires and which features it enables. The algorithm field is the same for every instance, so
 * the factory methods build key strings through that scheme's Algorithms helper, and the query
 * methods dispatch on it too. Two special strings bypass the algorithm: the development key,
 * matched without regard to case, grants everything, and the unlicensed string grants nothing. A
 * separate valid flag is set by callers and is not derived from the key.
 */
package com.quavelin.licensing;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;

public class LicenseKey {

    public static @Deprecated
    File getStorageFolder() {
        // Builds the path by appending a forward-slash segment to the user's home directory.
        String homeDir = System.getProperty("user.home");
        return new File(homeDir + "/.hyve3D");
    }

    public boolean isDevelopmentKey() {
        // Upper-casing both sides makes the match ignore case; a null key string throws a
        // NullPointerException here.
        return this.completeKeyString.toUpperCase().equals(LicenseKey.DevelopmentKey.toUpperCase());
    }

    public static String DevelopmentKey = "DevelopmentKey-PLACEHOLDER";
    public static String UnlicensedKey = "Unlicensed";
    /**
     * The shared instance holds the unlicensed string, so validity and feature checks on it take
     * the early unlicensed branches.
     */
    public static LicenseKey Unlicensed = new LicenseKey(UnlicensedKey);

    private String completeKeyString;

    public LicenseKey(String completekey) {
        this.completeKeyString = completekey;
    }

    /**
     * Leaves completeKeyString null until a factory method assigns it.
     */
    private LicenseKey() {}

    private enum LicensingKeyAlgorithm {
        LICENSEKEY_ALGORITHM_20150210,
        LICENSEKEY_ALGORITHM_20170203
    }

    /**
     * Final and set here for every instance, including those from the public constructor, so
     * dispatch follows this scheme however the key string was produced.
     */
    private final LicensingKeyAlgorithm algorithm = LicensingKeyAlgorithm.LICENSEKEY_ALGORITHM_20170203;

    public static LicenseKey createFromMacAddressAndDateAndFeatures(String hardwareuuid, Date validUntil, Set<Feature> features) throws Exception {

        LicenseKey newkey = new LicenseKey();
        // With the fixed algorithm this case returns at once; the throw below runs only for
        // another algorithm value.
        switch (newkey.algorithm) {
            case LICENSEKEY_ALGORITHM_20170203:
                newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20170203.createWithHardwareIdentifierAndValidUntilDateAndFeatures(hardwareuuid, validUntil, features);
                return newkey;
        }
        throw new Exception("Features not supported for key with type " + newkey.algorithm);
    }

    public static LicenseKey createFromMacAddressAndFeatures(String hardwareuuid, Set<Feature> features) throws Exception {
        LicenseKey newkey = new LicenseKey();
        switch (newkey.algorithm) {
            case LICENSEKEY_ALGORITHM_20170203:
                newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20170203.createWithHardwareIdentifierAndFeatures(hardwareuuid, features);
                return newkey;
        }
        throw new Exception("Features not supported for key with type " + newkey.algorithm);
    }

    public static LicenseKey createFromMacAddressAndDate(String mac, Date validUntil) throws Exception {
        LicenseKey newkey = new LicenseKey();
        switch (newkey.algorithm) {
            case LICENSEKEY_ALGORITHM_20170203:
                break;
            default:
                newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20150210.createWithHardwareIdentifierAndValidUntilDate(mac, validUntil);
                break;
        }

        // Runs after the switch, so the key string always comes from the newer scheme.
        newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20170203.createWithHardwareIdentifierAndValidUntilDate(mac, validUntil);
        return newkey;
    }


    public static LicenseKey createFromMacAddress(String mac) {
        LicenseKey newkey = new LicenseKey();
        switch (newkey.algorithm) {
            case LICENSEKEY_ALGORITHM_20170203:
                break;
            default:
                newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20150210.createWithHardwareIdentifier(mac);
                break;
        }
        newkey.completeKeyString = Algorithms.LICENSEKEY_ALGORITHM_20170203.createWithHardwareIdentifier(mac);
        return newkey;
    }

    public boolean isValidForHardwareIDAtThisMoment(String mac) throws Exception {
        // The development key is checked first, then the unlicensed string, and only then the
        // algorithm; each algorithm check is given the current time in epoch milliseconds.
        if (this.completeKeyString.toUpperCase().equals(LicenseKey.DevelopmentKey.toUpperCase())) {
            return true;
        }
        if (this.completeKeyString.equalsIgnoreCase(UnlicensedKey)) {
            return false;
        }
        switch (this.algorithm) {
            case LICENSEKEY_ALGORITHM_20150210: {
                boolean isValid = Algorithms.LICENSEKEY_ALGORITHM_20150210.isValidForHardwareIdentifierAndTimeStamp(this.completeKeyString, mac, System.currentTimeMillis());
                return isValid;
            }
            case LICENSEKEY_ALGORITHM_20170203: {
                boolean isValid = Algorithms.LICENSEKEY_ALGORITHM_20170203.isValidForHardwareIdentifierAndTimeStamp(this.completeKeyString, mac, System.currentTimeMillis());
                return isValid;
            }
            default:
                return false;
        }
    }

    /**
     * Returns the date when the license expires,
     * or null if the algorithm does not support it
     * or the date cannot be read from the key.
     */
    public DateTime getValidUntil() {
        switch (this.algorithm) {
            case LICENSEKEY_ALGORITHM_20150210: {
                return null;
            }
            case LICENSEKEY_ALGORITHM_20170203: {
                try {
                    // The stored timestamp is taken as epoch milliseconds and wrapped in a Joda
                    // DateTime in the default time zone; any exception prints its trace and yields
                    // null.
                    long validUntil = Algorithms.LICENSEKEY_ALGORITHM_20170203.getTimeStamp(this.completeKeyString);
                    DateTime d = new DateTime(validUntil);
                    return d;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            default:
                return null;
        }
    }

    /**
     * Returns the raw string that the constructor or factory method stored.
     */
    public String toLicenseKeyString() {
        return completeKeyString;
    }

    @Override
    public String toString() {
        // Prints the literal "null" when no key string is set, for example an instance built with
        // a null argument.
        return String.format("LicenseKey %s", this.completeKeyString != null ? this.completeKeyString : "null");
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean hasBeenMarkedValid() {
        return this.valid;
    }

    /**
     * Changed only through setValid and false by default.
     */
    private boolean valid = false;

    /**
     * Caches decoded features; null means they have not been computed yet.
     */
    private Set<Feature> features = null;

    public Set<Feature> getEnabledFeatures() {


        // Only the algorithm's result is cached; the development, unlicensed and older-scheme
        // cases are recomputed on each call.
        if (features != null) {
            return features;
        }

        if (this.completeKeyString.toUpperCase().equals(LicenseKey.DevelopmentKey.toUpperCase())) {
            return Feature.ALL;
        }
        if (this.completeKeyString.equalsIgnoreCase(UnlicensedKey)) {
            return Feature.NONE;
        }
        
        switch (this.algorithm) {
            case LICENSEKEY_ALGORITHM_20150210:
                return Feature.ALL;
            case LICENSEKEY_ALGORITHM_20170203:
                try {

                    // A successful decode is cached; a failure caches an empty set, so later calls
                    // return empty without retrying.
                    features = Algorithms.LICENSEKEY_ALGORITHM_20170203.getFeatures(this.completeKeyString);

                } catch (Exception e) {
                    e.printStackTrace();
                    features = Collections.emptySet();
                }
                return features;
        }
        features = Collections.emptySet();
        return features;
    }

    /**
     * Lets callers plug in their own check over a raw key string.
     */
    public interface LicenceValidator {

        /**
         * Validates a license key
         *
         * @param key the key to validate
         * @return true if the key is valid.
         */
        boolean isValidKey(String key);
    }
}
