/*
 * Reads a hardware identifier, an optional yyyy-MM-dd expiry and feature names from the command
 * line, then makes a key with the matching LicenseKey factory. It builds a new LicenseKey from the
 * printed string and reports whether that key is valid now, its expiry and its features, which
 * checks that the string alone carries all of them.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import com.quavelin.licensing.Feature;
import com.quavelin.licensing.LicenseKey;

/**
 * Makes a licence key, then reads it back as a user would enter it.
 * Arguments: HARDWARE_ID [yyyy-MM-dd] [FEATURE ...]
 */
public class MakeKey {

    public static void main(String[] args) throws Exception {
        String hardwareId = args[0];
        Date validUntil = null;
        int next = 1;
        // The second argument counts as a date only if it has the four-two-two digit shape, so
        // next marks where feature names begin: 1 with no date, 2 after one.
        if (args.length > 1 && args[1].matches("\\d{4}-\\d{2}-\\d{2}")) {
            validUntil = new SimpleDateFormat("yyyy-MM-dd").parse(args[1]);
            next = 2;
        }
        Set<Feature> features = EnumSet.noneOf(Feature.class);
        for (int i = next; i < args.length; i++) {
            // Feature.valueOf throws IllegalArgumentException for an unknown name, and the EnumSet
            // drops repeated names.
            features.add(Feature.valueOf(args[i]));
        }

        LicenseKey made;
        // With no feature names the featureless factories are used, so four factories cover each
        // mix of date and features.
        if (features.isEmpty()) {
            made = validUntil == null ? LicenseKey.createFromMacAddress(hardwareId)
                    : LicenseKey.createFromMacAddressAndDate(hardwareId, validUntil);
        } else {
            made = validUntil == null ? LicenseKey.createFromMacAddressAndFeatures(hardwareId, features)
                    : LicenseKey.createFromMacAddressAndDateAndFeatures(hardwareId, validUntil, features);
        }
        System.out.println("key:         " + made.toLicenseKeyString());

        LicenseKey entered = new LicenseKey(made.toLicenseKeyString());
        System.out.println("valid now:   " + entered.isValidForHardwareIDAtThisMoment(hardwareId));
        System.out.println("valid until: " + entered.getValidUntil());
        System.out.println("features:    " + entered.getEnabledFeatures());
    }
}
