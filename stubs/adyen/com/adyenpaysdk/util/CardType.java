// Stand-in for the Adyen pay SDK's CardType (billing): the card brand from the number's leading
// digits (issuer number ranges); the longest matching range wins.
package adyen.com.adyenpaysdk.util;

public enum CardType {
    AMEX("34", "37"),
    DINNERS("300-305", "309", "36", "38-39"),
    DISCOVER("6011", "622126-622925", "644-649", "65"),
    ELO("401178-401179", "431274", "438935", "451416", "457393", "457631-457632", "504175",
            "506699-506778", "509000-509999", "627780", "636297", "636368", "650031-650033",
            "650035-650051", "650405-650439", "650485-650538", "650541-650598", "650700-650718",
            "650720-650727", "650901-650920", "651652-651679", "655000-655019", "655021-655058"),
    HIPERCARD("384100", "384140", "384160", "606282", "637095", "637568", "637599", "637609", "637612"),
    JCB("3528-3589"),
    VISA("4"),
    MASTERCARD("2221-2720", "51-55"),
    UNION_PAY("62"),
    UNKNOWN;

    /** "low-high" or a single prefix; both ends have the same number of digits. */
    private final String[] mRanges;

    CardType(String... ranges) {
        mRanges = ranges;
    }

    public static CardType detect(String number) {
        CardType found = UNKNOWN;
        int foundLength = 0;
        for (CardType type : values()) {
            for (String range : type.mRanges) {
                String[] ends = range.split("-");
                int length = ends[0].length();
                if (length > foundLength && number.length() >= length && number.substring(0, length).matches("[0-9]+")) {
                    int prefix = Integer.parseInt(number.substring(0, length));
                    if (prefix >= Integer.parseInt(ends[0]) && prefix <= Integer.parseInt(ends[ends.length - 1])) {
                        found = type;
                        foundLength = length;
                    }
                }
            }
        }
        return found;
    }
}
