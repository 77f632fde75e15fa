/*
 * Converts between byte arrays and spaced hex text, each the reverse of the other for upper-case
 * input, and turns density-independent pixels into pixels for the device's display.
 */
package tuba.tools.util;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

public class DisplayUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reads hex text such as "0A FF" or "0AFF". Each space-separated group is read two digits a
     * byte; a group of odd length reads its first digit alone, so "A FF" gives 0A FF. A character
     * that is no hex digit throws NumberFormatException.
     */
    public static byte[] parseBytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Trimming stops a leading space from making an empty first group; a blank text still
        // yields one empty group, which reads nothing, so the result is an empty array.
        for (String group : text.trim().split("\\s+")) {
            if (group.length() % 2 != 0) {
                group = "0" + group;
            }
            for (int i = 0; i < group.length(); i += 2) {
                int high = Character.digit(group.charAt(i), 16);
                int low = Character.digit(group.charAt(i + 1), 16);
                if (high < 0 || low < 0) {
                    throw new NumberFormatException("Not a hex byte: " + group.substring(i, i + 2));
                }
                // The high digit fills bits 4 to 7: "3C" gives 3 << 4 | 12 = 60.
                out.write(high << 4 | low);
            }
        }
        return out.toByteArray();
    }

    /**
     * Two upper-case hex digits a byte, separated by spaces: {0x0A, 0xFF} gives "0A FF".
     */
    public static String formatBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Masking after the shift drops the sign bits: (byte) 0xFF is -1, -1 >> 4 is still -1,
            // and & 0xF gives 15, so the digit is 'F'.
            builder.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return builder.toString();
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
