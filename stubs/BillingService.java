/**
 * Stand-in for the phone operator's billing service, which is not part of this game. It answers
 * every purchase as unpaid. Only a test may set paid.
 */
final class BillingService {
    static boolean paid = false;

    static boolean buy(String item) {
        return paid;
    }
}
