package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.prirarix.whistle.R;

/**
 * Message texts as the screens show them.
 */
public final class MessageTextUtils {

    private MessageTextUtils() {
    }

    /**
     * The text with its web addresses, e-mail addresses and phone numbers made into links (set
     * LinkMovementMethod on the view to follow them).
     */
    public static SpannableString formatText(String text) {
        // Null becomes "", so the SpannableString constructor never gets null.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // The links only respond to taps when the TextView uses LinkMovementMethod.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }

    /**
     * The signature line under a notice, e.g. "— 教务处"; "" when the notice is not signed.
     */
    public static String formatSignature(Context context, String signature) {
        // Null and "" both give "", so no empty signature line is shown.
        return TextUtils.isEmpty(signature) ? "" : context.getString(R.string.notice_signature, signature);
    }
}
