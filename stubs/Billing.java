/**
 * Stand-in for the operator's billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to setPaid can make it answer paid.
 */
public final class Billing {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean purchase(int offer) {
        return paid;
    }
}
