/*
 * Formats a phone number string for display according to a country code, sending it to one of
 * three private formatters: New Zealand, Australia, or the United States for any other code. Each
 * formatter first checks the raw input against a pattern of accepted shapes, allowing an optional
 * international prefix and spaces or hyphens between digits. On a match it strips every non-digit
 * and rebuilds the number from fixed character positions, choosing the layout by which prefix the
 * digits start with. Input that matches no pattern is returned exactly as given.
 */
package com.quanotra.SmartEco.Util;

import java.util.regex.Pattern;

public class PhoneNumberFormat {

    /**
     * Shortcut that applies the US rules.
     */
    public static String stringForPhoneNumber(String phoneNumber) {
        return stringForPhoneNumber(phoneNumber, "USA");
    }

    /**
     * The country must be non-null because its method is called directly. Matching ignores case,
     * so "nzl" and "Aus" are accepted, and any code other than NZL or AUS, including an unknown
     * one, falls through to the US rules.
     */
    public static String stringForPhoneNumber(String phoneNumber, String country) {
        if (country.equalsIgnoreCase("NZL")) {
            return stringForPhoneNumberNZL(phoneNumber);
        } else if(country.equalsIgnoreCase("AUS")) {
            return stringForPhoneNumberAUS(phoneNumber);
        }
        else
        {
            return stringForPhoneNumberUSA(phoneNumber);
        }
    }

    private static String stringForPhoneNumberUSA(String phoneNumber) {
        String formattedPhoneNumber = phoneNumber;
        // Accepts a seven-digit local number whose exchange starts with 2 to 9. It may be preceded
        // by a three-digit area code, bare or in parentheses and also starting with 2 to 9, and
        // only that area code may carry a leading 1 or +1.
        Pattern pattern = Pattern.compile("(((1|\\+1)(\\s|-)?)?((\\([2-9]\\d\\d\\)|[2-9]\\d\\d)(\\s|-)?))?(([2-9]\\d\\d)(\\s|-)?)(\\d\\d\\d\\d)");

        if (pattern.matcher(phoneNumber).matches()) {
            // Only digits remain, so the digit count alone picks the layout below: 7, 10, or 11
            // with a leading 1.
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]+", "");

            // Example: "555 1234" strips to "5551234" and is rebuilt as "555-1234".
            if (formattedPhoneNumber.matches("[2-9][0-9]{6}")) {
                formattedPhoneNumber = new StringBuilder()
                        .append(formattedPhoneNumber, 0, 3)
                        .append("-")
                        .append(formattedPhoneNumber, 3, 7)
                        .toString();
            } else if (formattedPhoneNumber.matches("[2-9][0-9]{2}[2-9][0-9]{6}")) {
                // Example: "212-555-1234" strips to "2125551234" and is rebuilt as "(212)
                // 555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("(")
                        .append(formattedPhoneNumber, 0, 3)
                        .append(") ")
                        .append(formattedPhoneNumber, 3, 6)
                        .append("-")
                        .append(formattedPhoneNumber, 6, 10)
                        .toString();
            } else if (formattedPhoneNumber.matches("[1][2-9][0-9]{2}[2-9][0-9]{6}")) {
                // Example: "+1 212 555 1234" strips to "12125551234". The 1 is written literally
                // and every index shifts by one, giving "1 (212) 555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("1 (")
                        .append(formattedPhoneNumber, 1, 4)
                        .append(") ")
                        .append(formattedPhoneNumber, 4, 7)
                        .append("-")
                        .append(formattedPhoneNumber, 7, 11)
                        .toString();
            }
        }

        // When the pattern did not match, the caller's string comes back untouched.
        return formattedPhoneNumber;
    }

    /**
     * Two groups are tried in order: numbers whose national digit is 2, then numbers whose
     * national digit is 3 to 9.
     */
    private static String stringForPhoneNumberNZL(String phoneNumber) {
        String formattedPhoneNumber = phoneNumber;
        //02 xxx xxxx
        Pattern pattern1 = Pattern.compile("^(((64|\\+64)(\\s|-)?)|[0])?[2][0-9]((\\s|-)?\\d){6,8}$");
        // Matches an optional 64, +64 or 0 prefix, then 2, one more digit, and six to eight
        // further digits, each optionally preceded by a space or hyphen.
        if (pattern1.matcher(phoneNumber).matches()) {
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]+", "");

            // The prefix is detected from the stripped digits, and a 64 is replaced by a leading
            // 0. For example, "+64 21 555 1234" becomes "64215551234" and then "021 555-1234". The
            // last group takes whatever digits remain, so its length varies with the input.
            if (formattedPhoneNumber.matches("^64\\d*")) {
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 2, 4)
                        .append(" ")
                        .append(formattedPhoneNumber, 4, 7)
                        .append("-")
                        .append(formattedPhoneNumber, 7, formattedPhoneNumber.length())
                        .toString();
                // Returning here keeps the result from being tested against the landline pattern
                // below.
                return formattedPhoneNumber;
            } else if (formattedPhoneNumber.matches("^0\\d*")) {
                // With a leading 0 the indices shift by one, so "0215551234" becomes "021
                // 555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 1, 3)
                        .append(" ")
                        .append(formattedPhoneNumber, 3, 6)
                        .append("-")
                        .append(formattedPhoneNumber, 6, formattedPhoneNumber.length())
                        .toString();
                return formattedPhoneNumber;
            } else if (formattedPhoneNumber.matches("^2\\d*")) {
                // With no prefix a 0 is prepended, so "215551234" becomes "021 555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 0, 2)
                        .append(" ")
                        .append(formattedPhoneNumber, 2, 5)
                        .append("-")
                        .append(formattedPhoneNumber, 5, formattedPhoneNumber.length())
                        .toString();
                return formattedPhoneNumber;
            }
        }


        //03 xxx xxxx
        Pattern pattern2 = Pattern.compile("^(((64|\\+64)(\\s|-)?)|[0])?[3-9]((\\s|-)?\\d){7}$");
        // Reached only when the first pattern failed. It takes an optional prefix, one digit from
        // 3 to 9, then exactly seven digits.
        if (pattern2.matcher(phoneNumber).matches()) {
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]+", "");

            // Example: "+64 3 555 1234" strips to "6435551234" and is rebuilt as "03-555-1234".
            if (formattedPhoneNumber.matches("^64\\d*")) {
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 2, 3)
                        .append("-")
                        .append(formattedPhoneNumber, 3, 6)
                        .append("-")
                        .append(formattedPhoneNumber, 6, formattedPhoneNumber.length())
                        .toString();
            } else if (formattedPhoneNumber.matches("^0\\d*")) {
                // Example: "035551234" becomes "03-555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 1, 2)
                        .append("-")
                        .append(formattedPhoneNumber, 2, 5)
                        .append("-")
                        .append(formattedPhoneNumber, 5, formattedPhoneNumber.length())
                        .toString();
            } else if (formattedPhoneNumber.matches("^[3-9]\\d*")) {
                // Example: "35551234" gets a 0 prepended and becomes "03-555-1234".
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 0, 1)
                        .append("-")
                        .append(formattedPhoneNumber, 1, 4)
                        .append("-")
                        .append(formattedPhoneNumber, 4, formattedPhoneNumber.length())
                        .toString();
            }
        }

        // Holds the landline result, or the original input when neither pattern matched.
        return formattedPhoneNumber;
    }

    /**
     * Tries mobile numbers first (national digit 4), then numbers whose national digit is 2, 3, 5,
     * 7 or 8. Both require exactly eight digits after that national digit, with an optional 61,
     * +61 or 0 prefix before it.
     */
    private static String stringForPhoneNumberAUS(String phoneNumber) {
        String formattedPhoneNumber = phoneNumber;

        //Mobile 4
        Pattern pattern1 = Pattern.compile("^(((61|\\+61)(\\s|-)?)|[0])?4((\\s|-)?\\d){8}$");
        if (pattern1.matcher(phoneNumber).matches()) {
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]+", "");

            // Example: "+61 412 345 678" strips to "61412345678" and becomes "0412 345678". The
            // empty string adds nothing between the last two groups.
            if (formattedPhoneNumber.matches("^61\\d*")) {
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 2, 5)
                        .append(" ")
                        .append(formattedPhoneNumber, 5, 8)
                        .append("")
                        .append(formattedPhoneNumber, 8, formattedPhoneNumber.length())
                        .toString();
                return formattedPhoneNumber;
            } else if (formattedPhoneNumber.matches("^0\\d*")) {
                // Example: "0412345678" becomes "0412 345678".
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 1, 4)
                        .append(" ")
                        .append(formattedPhoneNumber, 4, 7)
                        .append("")
                        .append(formattedPhoneNumber, 7, formattedPhoneNumber.length())
                        .toString();
                return formattedPhoneNumber;
            } else if (formattedPhoneNumber.matches("^4\\d*")) {
                // Example: "412345678" becomes "0412 345-678", because this branch puts a hyphen
                // before the last group.
                formattedPhoneNumber = new StringBuilder()
                        .append("0")
                        .append(formattedPhoneNumber, 0, 3)
                        .append(" ")
                        .append(formattedPhoneNumber, 3, 6)
                        .append("-")
                        .append(formattedPhoneNumber, 6, formattedPhoneNumber.length())
                        .toString();
                return formattedPhoneNumber;
            }
        }


        //2,3,5,7,8
        Pattern pattern2 = Pattern.compile("^(((61|\\+61)(\\s|-)?)|[0])?[23578]((\\s|-)?\\d){8}$");
        // Reached only when the mobile pattern failed. The area digit goes inside parentheses
        // after a 0.
        if (pattern2.matcher(phoneNumber).matches()) {
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]+", "");

            if (formattedPhoneNumber.matches("^61\\d*")) {
                // Example: "+61 2 9876 5432" strips to "61298765432" and becomes "(02) 9876 5432".
                formattedPhoneNumber = new StringBuilder()
                        .append("(0")
                        .append(formattedPhoneNumber, 2, 3)
                        .append(") ")
                        .append(formattedPhoneNumber, 3, 7)
                        .append(" ")
                        .append(formattedPhoneNumber, 7, formattedPhoneNumber.length())
                        .toString();
            } else if (formattedPhoneNumber.matches("^0\\d*")) {
                // Example: "0298765432" becomes "(02) 9876 5432".
                formattedPhoneNumber = new StringBuilder()
                        .append("(0")
                        .append(formattedPhoneNumber, 1, 2)
                        .append(") ")
                        .append(formattedPhoneNumber, 2, 6)
                        .append(" ")
                        .append(formattedPhoneNumber, 6, formattedPhoneNumber.length())
                        .toString();
            } else if (formattedPhoneNumber.matches("^[23578]\\d*")) {
                // Example: "298765432" becomes "(02) 9876 5432".
                formattedPhoneNumber = new StringBuilder()
                        .append("(0")
                        .append(formattedPhoneNumber, 0, 1)
                        .append(") ")
                        .append(formattedPhoneNumber, 1, 5)
                        .append(" ")
                        .append(formattedPhoneNumber, 5, formattedPhoneNumber.length())
                        .toString();
            }
        }

        // The original input comes back unchanged when neither pattern matched.
        return formattedPhoneNumber;
    }
}
