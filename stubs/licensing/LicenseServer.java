package licensing;

/**
 * Stand-in for the app store's licence server, which can't be had here: it answers every check
 * "not licensed" (1), always, with no signature.
 */
public class LicenseServer {
    public static final int NOT_LICENSED = 1;

    public static Answer check(String packageName, int nonce) {
        return new Answer(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName, null);
    }

    public static class Answer {
        public final int responseCode;
        public final String signedData;
        public final String signature;

        Answer(int responseCode, String signedData, String signature) {
            this.responseCode = responseCode;
            this.signedData = signedData;
            this.signature = signature;
        }
    }
}
