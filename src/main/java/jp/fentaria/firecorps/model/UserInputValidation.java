/*
 * Static checks for user-entered text. They combine an inclusive length check with a check for a
 * forbidden separator sequence, plus a simple structural check for email addresses. Each field
 * rule runs the length check first, and that check also rejects null.
 */
package jp.fentaria.firecorps.model;

public class UserInputValidation {

    // 共通
    public static final boolean validLength(String input, int min, int max) {
        if (input == null) return false;
        final int length = input.length();
        // Both bounds are inclusive. With min 3 and max 30, lengths 3 and 30 pass, while 2 and 31
        // fail.
        return length <= max && length >= min;
    }
    public static final boolean validKeyName(String input) {
        // Rejects any string that contains the exact sequence "-_-". A null input throws here
        // instead of returning false, so the callers run validLength first.
        return !input.contains("-_-");
    }

    // 個人情報
    public static final boolean validUserId(String input) {
        if (!validLength(input, 3, 30)) return false;
        if (!validKeyName(input)) return false;
        return true;
    }
    public static final boolean validUserName(String input) {
        if (!validLength(input, 2, 30)) return false;
        return true;
    }
    public static final boolean validUserEmail(String input) {
        if (!validLength(input, 1, 60)) return false;
        String[] splitted = input.split("@");
        if (splitted.length != 2) return false;
        String last = splitted[1];
        // The domain part must contain a dot that is neither its first nor its last character, so
        // "x.jp" passes while ".jp" and "jp." fail.
        if (!last.contains(".")) return false;
        if (last.charAt(0) == '.') return false;
        if (last.charAt(last.length()-1) == '.') return false;
        return true;
    }
    public static final boolean validUserPassword(String input) {
        // Passwords must be 4 to 8 characters inclusive, and their content is not checked.
        if (!validLength(input, 4, 8)) return false;
        return true;
    }

    // OTHER
    public static final boolean validGroupName(String input) {
        if (!validLength(input, 2, 30)) return false;
        if (!validKeyName(input)) return false;
        return true;
    }

}
