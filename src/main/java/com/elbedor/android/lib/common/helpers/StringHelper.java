package com.elbedor.android.lib.common.helpers;

import android.net.Uri;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * String utilities of the app.
 */
public class StringHelper {

    private static final String WIKI_FILE_EXTENSION = ".html";

    private StringHelper() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String makeNullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }

    /**
     * Joins the string forms of the elements with the separator; null if the collection is null.
     */
    public static String implode(Collection<?> elements, String separator) {
        if (elements == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(element);
            first = false;
        }
        return sb.toString();
    }

    public static String implode(Object[] elements, String separator) {
        return elements == null ? null : implode(Arrays.asList(elements), separator);
    }

    /**
     * Splits the string around the matches of the regular expression; null for null, an empty list for "".
     */
    public static List<String> split(String s, String regex) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        if (s.isEmpty()) {
            return parts;
        }
        parts.addAll(Arrays.asList(s.split(regex)));
        return parts;
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    public static String formatToOneDecimalPlace(float value) {
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * The name of an offline wiki article file: spaces become underscores and the path separator is replaced.
     *
     * @param name     a wiki title (or the decoded file name of a web view request)
     * @param asUrl    true to get the url-encoded name with the article extension, as loaded by the web view;
     *                 false to get the file name inside the wiki directory or zip file
     */
    public static String getWikiFileName(String name, boolean asUrl) {
        String fileName = name.replace(' ', '_').replace('/', '_');
        if (asUrl) {
            return Uri.encode(fileName) + WIKI_FILE_EXTENSION;
        }
        return fileName;
    }

    /**
     * Decodes the url encoding of a file name requested by a web view; null if it can't be decoded.
     */
    public static String decodeWebViewUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return Uri.decode(url);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String sha1(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean verifyEmail(String email) {
        return isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Removes every part of src that the collator finds equal to toRemove.
     */
    public static String removeAllUsingCollator(String src, String toRemove, Collator collator) {
        if (isEmpty(src) || isEmpty(toRemove)) {
            return src;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < src.length()) {
            int matchEnd = -1;
            for (int j = i + 1; j <= src.length(); j++) {
                if (collator.compare(src.substring(i, j), toRemove) == 0) {
                    matchEnd = j;
                    break;
                }
            }
            if (matchEnd > 0) {
                i = matchEnd;
            } else {
                sb.append(src.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Whether the url is a web address that may be opened: http(s) or no scheme at all.
     */
    public static boolean isAllowedWebUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (lower.contains("://") && !lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        return Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * The upper-cased first letters of the words of s, at most max of them.
     */
    public static String extractCapitalFirstLetters(String s, int max) {
        StringBuilder sb = new StringBuilder();
        if (s == null) {
            return "";
        }
        for (String word : s.trim().split("\\s+")) {
            if (sb.length() >= max) {
                break;
            }
            if (!word.isEmpty()) {
                sb.append(word.substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return sb.toString();
    }

    /**
     * The number of non-overlapping occurrences of sub in s.
     */
    public static int countMatches(String s, String sub) {
        if (isEmpty(s) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int index = 0;
        while ((index = s.indexOf(sub, index)) != -1) {
            count++;
            index += sub.length();
        }
        return count;
    }
}
