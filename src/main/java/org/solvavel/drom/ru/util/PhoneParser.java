/*
 * Finds phone numbers in free text and rewrites them as "+7 (XXX) XXX-XX-XX". It also pulls phone
 * text out of a JSON reply whose "phones" field holds HTML. extractPhones matches a loose regex,
 * strips the non-digits from each match and keeps only 10- or 11-digit results.
 * extractPhonesFromJson uses org.json and jsoup, and the two methods share no state.
 */
package org.solvavel.drom.ru.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class PhoneParser {

    /**
     * Optional "+7" or word-initial "8", an optional parenthesised code, then digits, spaces and
     * hyphens. One match can span several numbers, which then fail the length check.
     */
    private static Pattern phonePattern = Pattern.compile("(\\+7|\\b8)?[ \\-]*?\\(? *?\\d+ *?\\)?[ 0-9\\-]+\\b");
    private static Pattern separatorPattern = Pattern.compile("[^0-9]+");

    public static String[] extractPhones(String phoneLine) {
        List<String> phones = new ArrayList<String>();
        String[] result = new String[0];

        for (Matcher matcher = phonePattern.matcher(phoneLine); matcher.find(); ) {
            String phone = matcher.group(0);
            String digits = "";

            Matcher cutMatcher = separatorPattern.matcher(phone);
            int startOffset = 0;

            // Concatenating the pieces between non-digit runs leaves only the digits.
            while (cutMatcher.find()) {
                digits += phone.substring(startOffset, cutMatcher.start());
                startOffset = cutMatcher.end();
            }

            // Appends digits after the last separator.
            if (startOffset < phone.length()) {
                digits += phone.substring(startOffset);
            }

            // The leading prefix digit is dropped. For example, "8 (912) 345-67-89" gives digits
            // "89123456789", which becomes "+7 (912) 345-67-89".
            if (digits.length() == 11) {
                String formatted = "+7 (" + digits.substring(1, 4) + ") "
                        + digits.substring(4, 7) + "-" + digits.substring(7, 9) + "-"
                        + digits.substring(9, 11);

                phones.add(formatted);

            } else if (digits.length() == 10) {
                // Ten digits are taken as having no prefix; any other length is silently skipped.
                String formatted = "+7 (" + digits.substring(0, 3) + ") "
                        + digits.substring(3, 6) + "-" + digits.substring(6, 8) + "-"
                        + digits.substring(8, 10);

                phones.add(formatted);
            }
        }

        return phones.toArray(result);
    }

    public static String extractPhonesFromJson(String json) {
        JSONObject jObject;
        String result = null;

        try {
            jObject = new JSONObject(json);

            // getBoolean throws JSONException for a non-boolean "error" value, which is caught
            // below.
            if (!(jObject.has("error") && jObject.getBoolean("error") == true)
                    && jObject.has("phones")) {
                String phones = jObject.getString("phones");
                // Wrapping gives the HTML fragment a single root before jsoup parses it.
                String wrappedPhone = "<contacts>" + phones + "</contacts>";

                Elements spans = Parser.parse(wrappedPhone, "").select("span");

                if (spans.size() > 0) {
                    // Joins the text of every span with spaces.
                    result = spans.text();
                }
            }
        } catch (JSONException e) {
            // failed to parse
        }

        // Null for invalid JSON, a set error flag, a missing "phones" field, or no spans.
        return result;
    }

}
