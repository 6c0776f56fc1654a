package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Static helpers that turn loosely formatted config strings into typed values, falling back to a
 * caller-supplied default instead of throwing.
 */
public class ConvertHelper {
    public static float stringToFloat(final String floatValue) {
        return stringToFloat(floatValue, 0.0f);
    }

    public static boolean isEmpty(String data) {
        return data == null || data.length() == 0;
    }

    /**
     * A null, empty or unparsable string yields floatDefault, because every exception from the
     * parse is swallowed.
     */
    public static float stringToFloat(final String floatValue, final float floatDefault) {
        float result = floatDefault;
        try {
            result = Float.valueOf(floatValue);
        } catch (final Exception ignored) {
        }
        return result;
    }

    public static double stringToDouble(final String doubleValue, final double doubleDefault) {
        double result = doubleDefault;
        try {
            result = Double.valueOf(doubleValue);
        } catch (final Exception ignored) {
        }
        return result;
    }

    /**
     * Null, blank, decimal or out-of-range text such as "2147483648" yields intDefault instead of
     * an exception.
     */
    public static int stringToInt(String intValue, int intDefault) {
        int result = intDefault;
        try {
			result = Integer.parseInt(intValue);
		} catch (Exception ignored) {
		}
        return result;
    }

    /**
     * Same rule as stringToInt, but the primitive default is boxed into the returned Integer.
     */
    public static Integer stringToInteger(String intValue, int intDefault) {
        Integer result = intDefault;
        try {
            result = Integer.parseInt(intValue);
        } catch (Exception ignored) {
        }
        return result;
    }

	public static long stringToLong(String longValue, long longDefault) {
		long result = longDefault;
		try {
			result = Long.parseLong(longValue);
		} catch (Exception ignored) {
		}
		return result;
	}


    public static int test() {
        return -256;
    }

    /**
     * The default is fully transparent white, so a missing colour draws nothing visible.
     */
    public static int hexToDecimal(String color) {
        return hexToDecimal(color, Color.argb(0, 255, 255, 255));
    }

    /**
     * Accepts "RRGGBB" or "RRGGBBAA" with an optional "#" or "0x" prefix; the alpha byte comes
     * last, not first as in Android's own ARGB form. For example "#FF000080" gives red at alpha
     * 0x80 (128). Any other length leaves r, g and b at 0 and alpha at 255, so "abc" becomes
     * opaque black rather than colorDefault. Only a null input or a bad hex digit keeps
     * colorDefault.
     */
    public static int hexToDecimal(String color, int colorDefault) {
        int result = colorDefault;
        try {
            if (color != null) {
                // Every "0x" is removed, including one in the middle of the string, and this
                // happens before the length checks.
                color = color.replace("#", "").replace("0x", "").trim();
                int a = 255;
                int r = 0;
                int g = 0;
                int b = 0;

                if (color.length() == 6) {
                    r = Integer.parseInt(color.substring(0, 2), 16);
                    g = Integer.parseInt(color.substring(2, 4), 16);
                    b = Integer.parseInt(color.substring(4, 6), 16);
                }

                if (color.length() == 8) {
                    r = Integer.parseInt(color.substring(0, 2), 16);
                    g = Integer.parseInt(color.substring(2, 4), 16);
                    b = Integer.parseInt(color.substring(4, 6), 16);
                    a = Integer.parseInt(color.substring(6, 8), 16);
                }

                result = Color.argb(a, r, g, b);
            }
        } catch (final NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Recognises true/false, 1/0, t/f, y/n and yes/no, ignoring case. Null or empty input keeps
     * booleanDefault, but any other unrecognised text falls through to Boolean.parseBoolean and
     * returns false rather than the default.
     */
    public static boolean stringToBoolean(final String booleanString, final boolean booleanDefault) {
        boolean result = booleanDefault;
        try {
            if (booleanString != null && !"".equals(booleanString)) {
                if ("true".equalsIgnoreCase(booleanString)) {

                    result = true;
                } else if ("false".equalsIgnoreCase(booleanString)) {

                    result = false;
                } else if ("1".equalsIgnoreCase(booleanString)) {

                    result = true;
                } else if ("0".equalsIgnoreCase(booleanString)) {

                    result = false;
                } else if ("T".equalsIgnoreCase(booleanString)) {

                    result = true;
                } else if ("F".equalsIgnoreCase(booleanString)) {

                    result = false;
                } else if ("y".equalsIgnoreCase(booleanString)) {

                    result = true;
                } else if ("n".equalsIgnoreCase(booleanString)) {

                    result = false;
                } else if ("yes".equalsIgnoreCase(booleanString)) {

                    result = true;
                } else if ("no".equalsIgnoreCase(booleanString)) {

                    result = false;
                } else {
                    result = Boolean.parseBoolean(booleanString);
                }
            }
        } catch (final Exception ignored) {
        }
        return result;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dip     A value in dp (density independent pixels) unit. Which we need to
     *                convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A int value to represent Pixels equivalent to dp according to
     * device
     */
    public static int pixelsFromDip(float dip, Context context) {
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
        return value;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dip           A value in dp (density independent pixels) unit. Which we need to
     *                      convert into pixels
     * @param baseActivity Context to get resources and device specific display metrics
     * @return A int value to represent Pixels equivalent to dp according to
     * device
     */

    public static int pixelsFromDip(float dip, BaseActivity baseActivity) {

        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, baseActivity.getResources().getDisplayMetrics());

        return value;
    }


    /**
     * This method converts sp unit to equivalent pixels, depending on device
     * display metrics.
     *
     * @param sp          A value in sp (scale independent pixels) unit. Which we need to
     *                    convert into pixels
     * @param baseActivity Context to get resources and device specific display metrics
     * @return A int value to represent Pixels equivalent to sp according to
     * device
     */

    public static int pixelsFromSp(float sp, BaseActivity baseActivity) {
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, baseActivity.getResources().getDisplayMetrics());
        return value;
    }

    /**
     * This method converts pt unit to equivalent pixels, depending on device
     * display metrics.
     *
     * @param pt           A value in pt (points) unit. Which we need
     *                     to convert into pixels
     * @param baseActivity Context to get resources and device specific display metrics
     * @return A int value to represent Pixels equivalent to pt according to
     * device
     */

    public static int pixelsFromPt(float pt, BaseActivity baseActivity) {
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, baseActivity.getResources().getDisplayMetrics());
        return value;
    }

    /**
     * A null module or a type string that matches no constant gives SLModuleType.unknown. The
     * match is case-sensitive.
     */
    public static SLModuleType getModuleType(Modules module) {
        SLModuleType result = SLModuleType.unknown;
        try {
            result = SLModuleType.valueOf(module.getModuleType());
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Reads "shellType" from the generic dictionary, in any case. A missing, unmatched or
     * unknown value gives list, so unknown is never returned.
     */
    public static ShellType getShellType(Modules module) {
        ShellType shellType = ShellType.list;
        if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shellType")) {
            // matched without regard to case, so "templatelist" finds templateList
            for (ShellType type : ShellType.values()) {
                if (type.name().equalsIgnoreCase((String) module.getGenericDictionary().get("shellType"))) {
                    shellType = type;
                }
            }
        }
        if (shellType == ShellType.unknown) {
            shellType = ShellType.list;
        }
        return shellType;
    }

    /**
     * Each pair of hex digits becomes one char, so "4142" becomes "AB". If the length is odd or a
     * digit is bad, the input is returned unchanged rather than partly decoded.
     */
    public static String decodeHexString(String hex) {
        String result = hex;
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) {
                String str = hex.substring(i, i + 2);
                sb.append((char) Integer.parseInt(str, 16));
            }
            result = sb.toString();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Only the low byte of each char is kept, and single-digit values get no leading zero. A char
     * of 0x0A therefore encodes as "a", so decodeHexString cannot always reverse the result.
     */
    public static String encodeString(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            sb.append(Integer.toHexString((text.charAt(i) & 0xFF)));
        }
        return sb.toString();
    }

    /**
     * Builds a lowercase slug of ASCII letters, digits and single dashes, with no leading or
     * trailing dash. A null title gives "".
     */
    public static String slugString(String title) {

        if (title != null) {
            int maxlen = 80; // default to 80

            int len = title.length();
            Boolean prevdash = false;
            StringBuilder sb = new StringBuilder();
            char c;

            for (int i = 0; i < len; i++) {

                c = title.charAt(i);

                // Characters not in any branch below, such as "!" or "?", are dropped without
                // adding a separator.
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {

                    sb.append(c);
                    prevdash = false;

                } else if (c >= 'A' && c <= 'Z') {

                    // Setting bit 32 turns an ASCII upper-case letter into its lower-case form,
                    // for example 'A' (65) becomes 'a' (97).
                    sb.append((char) (c | 32));
                    prevdash = false;

                } else if (c == ' ' || c == ',' || c == '.' || c == '/' || c == '\\' || c == '-' || c == '_' || c == '=') {

                    // Runs of separators collapse to one dash, and nothing is added before the
                    // first kept character.
                    if (!prevdash && sb.length() > 0) {
                        sb.append('-');
                        prevdash = true;
                    }

                } else if (c >= 128) {

                    int prevlen = sb.length();
                    sb.append(remapInternationalCharToAscii(c));

                    // A char with no mapping appends nothing, so an earlier pending dash is left
                    // in place.
                    if (prevlen != sb.length()) prevdash = false;
                }

                // The loop stops after input index 80, so at most 81 input characters are read.
                // The output length is not what this limits.
                if (i == maxlen) break;
            }

            // Drops a single trailing dash.
            if (prevdash) return sb.toString().substring(0, sb.length() - 1);
            else return sb.toString();

        } else return "";

    }

    /**
     * Folds a Latin character with a diacritic to ASCII after lowercasing, so upper-case forms
     * match too. Unmapped characters give "".
     */
    public static String remapInternationalCharToAscii(char c) {
        String s = ("" + c).toLowerCase();
        if ("àåáâäãåą".contains(s)) return "a";
        else if ("èéêëę".contains(s)) return "e";
        else if ("ìíîïı".contains(s)) return "i";
        else if ("òóôõöøőð".contains(s)) return "o";
        else if ("ùúûüŭů".contains(s)) return "u";
        else if ("çćčĉ".contains(s)) return "c";
        else if ("żźž".contains(s)) return "z";
        else if ("śşšŝ".contains(s)) return "s";
        else if ("ñń".contains(s)) return "n";
        else if ("ýÿ".contains(s)) return "y";
        else if ("ğĝ".contains(s)) return "g";
        else if (c == 'ř') return "r";
        else if (c == 'ł') return "l";
        else if (c == 'đ') return "d";
        else if (c == 'ß') return "ss";
        else if (c == 'Þ') return "th";
        else if (c == 'ĥ') return "h";
        else if (c == 'ĵ') return "j";
        else return "";
    }

}
