/*
 * Maps a mainland mobile number to one of four carrier codes by looking up its first three digits
 * in three prefix sets, then turns that code into either a drawable resource or a font icon tinted
 * with the theme colour. Both public methods go through getCarrier, so the prefix sets alone
 * decide which picture is shown.
 */
package com.prirarix.whistle.common.utils;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the carrier of a mainland mobile number from its first three digits and gives its icon.
 */
public final class PhoneUtils {
    /**
     * Internal codes used only to choose an icon; CARRIER_OTHER also covers numbers that fail the
     * length check.
     */
    private static final int CARRIER_OTHER = 0;
    private static final int CARRIER_CMCC = 1;
    private static final int CARRIER_UNICOM = 2;
    private static final int CARRIER_TELECOM = 3;

    /**
     * The three sets share no prefix, so the order of the checks in getCarrier does not change the
     * result.
     */
    private static final Set<String> CMCC_PREFIXES = new HashSet<>(Arrays.asList(
            "134", "135", "136", "137", "138", "139", "147", "150", "151", "152", "157", "158",
            "159", "172", "178", "182", "183", "184", "187", "188", "195", "197", "198"));
    private static final Set<String> UNICOM_PREFIXES = new HashSet<>(Arrays.asList(
            "130", "131", "132", "145", "155", "156", "166", "171", "175", "176", "185", "186",
            "196"));
    private static final Set<String> TELECOM_PREFIXES = new HashSet<>(Arrays.asList(
            "133", "149", "153", "173", "177", "180", "181", "189", "190", "191", "193", "199"));

    private PhoneUtils() {
    }

    /**
     * The picture of the number's carrier, e.g. "13800138000" gives the China Mobile one.
     */
    public static int getPhoneIconRes(String phone) {
        switch (getCarrier(phone)) {
            case CARRIER_CMCC:
                return R.drawable.icon_phone_cmcc;
            case CARRIER_UNICOM:
                return R.drawable.icon_phone_unicom;
            case CARRIER_TELECOM:
                return R.drawable.icon_phone_telecom;
            default:
                return R.drawable.icon_phone_other;
        }
    }

    /**
     * The font icon of the number's carrier in the theme colour.
     */
    public static IconicsDrawable getPhoneIcon(Context context, String phone) {
        WhistleIconFont.Icon icon;
        switch (getCarrier(phone)) {
            case CARRIER_CMCC:
                icon = WhistleIconFont.Icon.ico_contact_cmcc;
                break;
            case CARRIER_UNICOM:
                icon = WhistleIconFont.Icon.ico_contact_unicom;
                break;
            case CARRIER_TELECOM:
                icon = WhistleIconFont.Icon.ico_contact_telecom;
                break;
            default:
                icon = WhistleIconFont.Icon.ico_person_default_phone;
                break;
        }
        return new IconicsDrawable(context, icon).colorRes(R.color.app_theme_color);
    }

    private static int getCarrier(String phone) {
        // A null number becomes "", which then fails the length check and counts as another
        // carrier.
        String number = phone == null ? "" : phone.trim();
        // E.g. "+8613800138000" becomes "13800138000", whose prefix "138" is in the China Mobile
        // set; other forms such as "0086" or spaces inside the number keep the wrong length.
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        // Only the length and the prefix are checked; the characters are not checked to be digits.
        if (number.length() != 11) {
            return CARRIER_OTHER;
        }
        String prefix = number.substring(0, 3);
        if (CMCC_PREFIXES.contains(prefix)) {
            return CARRIER_CMCC;
        } else if (UNICOM_PREFIXES.contains(prefix)) {
            return CARRIER_UNICOM;
        } else if (TELECOM_PREFIXES.contains(prefix)) {
            return CARRIER_TELECOM;
        }
        return CARRIER_OTHER;
    }
}
