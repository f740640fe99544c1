package unnamed;

/** Masks a mobile number for display: the middle four digits of an 11-digit number become ****. */
public abstract class PhoneFormatter {
    public static String format(String mobile) {
        if (mobile == null) {
            return "";
        }
        String number = mobile.trim();
        if (number.length() < 7) {
            return number;
        }
        int start = number.length() == 11 ? 3 : (number.length() - 4) / 2;
        return number.substring(0, start) + "****" + number.substring(start + 4);
    }
}
