/*
 * Maps numeric error codes to pairs of Android string resource ids, a title and a message, for
 * showing errors to the user. parse searches the static table and returns the matching entry or
 * null, and toString(Context) resolves both ids to text through the given Context. It is a plain
 * value holder and does not extend Throwable.
 */
package com.galsatix.tournaments_sfs.utils;

import android.content.Context;

import com.galsatix.mahjongvillage.google.free.R;

public class CustomException {

    /**
     * code is the lookup key; title and message hold resource ids, not text.
     */
    public int code;
    public int title;
    public int message;
    /**
     * Order matters because parse stops at the first match: code 1041 appears twice, and only the
     * earlier entry, with message_change_password, can be returned.
     */
    public static CustomException[] customExceptions = {
            new CustomException(1, R.string.title_connection_error, R.string.message_connection_error),
            new CustomException(2, R.string.title_error, R.string.message_email_not_found),
            new CustomException(3, R.string.title_error, R.string.message_password_wrong),
            new CustomException(1000, R.string.title_error, R.string.message_user_already_exists),
            new CustomException(1001, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1002, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1010, R.string.title_error, R.string.message_invalid_code),
            new CustomException(1011, R.string.title_error, R.string.message_expired_code),
            new CustomException(1012, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1020, R.string.title_error, R.string.message_user_not_found),
            new CustomException(1021, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1022, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1030, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1031, R.string.title_error, R.string.message_tournament_unavailable),
            new CustomException(1040, R.string.title_error, R.string.message_invalid_old_password),
            new CustomException(1041, R.string.title_error, R.string.message_change_password),
            new CustomException(1041, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1050, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1060, R.string.title_error, R.string.message_server_error),
            new CustomException(1061, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1062, R.string.title_error, R.string.message_invalid_tournament_id),
            new CustomException(1070, R.string.title_error, R.string.message_unavailable_operation),
            new CustomException(1080, R.string.title_error, R.string.message_unavailable_operation),
    };

    public CustomException(int code, int title, int message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Linear scan over the table; an unknown code such as 999 yields null, so callers must check
     * the result before calling getTitle.
     */
    public static CustomException parse(int code) {
        for (CustomException e: customExceptions) {
            if (e.getCode()==code) return e;
        }
        return null;
    }

    @Override
    public String toString() {
        return "CustomException{" +
                "code=" + code +
                ", title=" + title +
                ", message=" + message +
                '}';
    }

    /**
     * Needs a Context because the fields are ids; context.getString throws
     * Resources.NotFoundException if an id does not resolve.
     */
    public String toString(Context context) {
        return "CustomException{" +
                "code=" + code +
                ", title=" + context.getString(title) +
                ", message=" + context.getString(message) +
                '}';
    }
}
