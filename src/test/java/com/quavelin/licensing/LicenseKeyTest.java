/*
 * Tests that LicenseKey values survive a round trip through their strings. Each key is made by a
 * factory, printed and parsed again, then checked against the right and a different hardware
 * identifier, for expiry and for enabled features. Further cases cover lower-case entry, the fixed
 * keys, single-character changes, malformed strings and the older algorithm.
 */
package com.quavelin.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class LicenseKeyTest {

    private static final String ID = "AA:BB:CC:DD:EE:01";
    private static final String OTHER_ID = "AA:BB:CC:DD:EE:02";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Set thirty days after the test instance is made, so keys dated with it stay valid while the
     * tests run; JUnit makes a new instance for each test method.
     */
    private final Date nextMonth = new Date(System.currentTimeMillis() + 30 * DAY);

    /**
     * Parses the key again from its string, as a user would type it, so assertions test what the
     * string carries rather than the factory's object.
     */
    private static LicenseKey entered(LicenseKey made) {
        return new LicenseKey(made.toLicenseKeyString());
    }

    @Test
    public void keyForHardwareIdIsValidOnlyForItWithAllFeaturesAndNoExpiry() throws Exception {
        LicenseKey key = entered(LicenseKey.createFromMacAddress(ID));
        assertTrue(key.isValidForHardwareIDAtThisMoment(ID));
        assertFalse(key.isValidForHardwareIDAtThisMoment(OTHER_ID));
        assertEquals(Feature.ALL, key.getEnabledFeatures());
        assertNull(key.getValidUntil());
    }

    @Test
    public void keyWithDateGivesItBackAndExpiresAfterIt() throws Exception {
        LicenseKey key = entered(LicenseKey.createFromMacAddressAndDate(ID, nextMonth));
        assertTrue(key.isValidForHardwareIDAtThisMoment(ID));
        // The expiry must come back to the exact millisecond, not just the day.
        assertEquals(nextMonth.getTime(), key.getValidUntil().getMillis());

        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        assertFalse(entered(LicenseKey.createFromMacAddressAndDate(ID, yesterday)).isValidForHardwareIDAtThisMoment(ID));
    }

    @Test
    public void keyWithFeaturesEnablesExactlyThemAlsoWhenTypedInLowerCase() throws Exception {
        LicenseKey key = entered(LicenseKey.createFromMacAddressAndFeatures(ID, Feature.ONLY_IMMERSIVE));
        assertTrue(key.isValidForHardwareIDAtThisMoment(ID));
        assertEquals(Feature.ONLY_IMMERSIVE, key.getEnabledFeatures());
        assertNull(key.getValidUntil());

        String made = LicenseKey.createFromMacAddressAndDateAndFeatures(ID, nextMonth, Feature.ONLY_IMMERSIVE).toLicenseKeyString();
        // A key typed in lower case must still validate and decode the same features and date.
        key = new LicenseKey(made.toLowerCase());
        assertTrue(key.isValidForHardwareIDAtThisMoment(ID));
        assertEquals(Feature.ONLY_IMMERSIVE, key.getEnabledFeatures());
        assertEquals(nextMonth.getTime(), key.getValidUntil().getMillis());
    }

    @Test
    public void fixedKeysKeepTheirMeaning() throws Exception {
        LicenseKey development = new LicenseKey(LicenseKey.DevelopmentKey);
        assertTrue(development.isValidForHardwareIDAtThisMoment(ID));
        assertEquals(Feature.ALL, development.getEnabledFeatures());
        assertFalse(LicenseKey.Unlicensed.isValidForHardwareIDAtThisMoment(ID));
        assertEquals(Feature.NONE, LicenseKey.Unlicensed.getEnabledFeatures());
    }

    @Test
    public void changedOrMalformedKeyIsNotValid() throws Exception {
        String made = LicenseKey.createFromMacAddressAndDateAndFeatures(ID, nextMonth, Feature.ONLY_IMMERSIVE).toLicenseKeyString();
        for (int i = 0; i < made.length(); i++) {
            // Each position gets a different character ('1' where it is already '0', else '0'), so
            // every one-character change, whether in the check part or in the data it covers, must
            // make the key invalid.
            char changed = made.charAt(i) == '0' ? '1' : '0';
            String key = made.substring(0, i) + changed + made.substring(i + 1);
            assertFalse(key, new LicenseKey(key).isValidForHardwareIDAtThisMoment(ID));
        }
        // Empty and non-hex strings must give invalid keys rather than throw.
        assertFalse(new LicenseKey("").isValidForHardwareIDAtThisMoment(ID));
        assertFalse(new LicenseKey("garbage").isValidForHardwareIDAtThisMoment(ID));
    }

    @Test
    public void olderAlgorithmChecksIdentifierAndDateAndNotTheNewerForm() {
        Algorithms.KeyAlgorithm older = Algorithms.LICENSEKEY_ALGORITHM_20150210;
        long now = System.currentTimeMillis();
        String key = older.createWithHardwareIdentifier(ID);
        assertTrue(older.isValidForHardwareIdentifierAndTimeStamp(key, ID, now));
        assertFalse(older.isValidForHardwareIdentifierAndTimeStamp(key, OTHER_ID, now));

        String dated = older.createWithHardwareIdentifierAndValidUntilDate(ID, new Date(now));
        assertTrue(older.isValidForHardwareIdentifierAndTimeStamp(dated, ID, now));
        // A key dated at this millisecond is valid at exactly that moment and not one later, so
        // the expiry bound is inclusive.
        assertFalse(older.isValidForHardwareIdentifierAndTimeStamp(dated, ID, now + 1));

        // The newer algorithm rejects the older key because the algorithm name is part of the
        // digest input.
        assertFalse(Algorithms.LICENSEKEY_ALGORITHM_20170203.isValidForHardwareIdentifierAndTimeStamp(key, ID, now));
    }
}
