// Stand-in for the Adyen pay SDK's CardType (billing): the card brand from the number's leading
// digits, a prefix or two of each brand's issuer ranges (no two brands' ranges overlap).
package adyen.com.adyenpaysdk.util;

public enum CardType {
    AMEX("34", "37"),
    DINNERS("300-305", "36"),
    DISCOVER("6011", "65"),
    ELO("504175", "636368"),
    HIPERCARD("606282"),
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
        for (CardType type : values()) {
            for (String range : type.mRanges) {
                String[] ends = range.split("-");
                int length = ends[0].length();
                if (number.length() >= length && number.substring(0, length).matches("[0-9]+")) {
                    int prefix = Integer.parseInt(number.substring(0, length));
                    if (prefix >= Integer.parseInt(ends[0]) && prefix <= Integer.parseInt(ends[ends.length - 1])) {
                        return type;
                    }
                }
            }
        }
        return UNKNOWN;
    }
}
