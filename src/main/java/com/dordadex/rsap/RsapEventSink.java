package com.dordadex.rsap;

public interface RsapEventSink {
    void dispatchMessage(int handlerId, RsapMessage2 message, String imsi, String atr);

    int getState();

    // Converts between code characters and their numeric values
    public class CodeConverter {
        // Parses the code from the first character of the string
        public static int parseCode(String simCode) {
            int codeValue = 0;

            // Throws on an empty string. Digits and letters map in pairs: '0'/'L' 0, '1'/'N' 1,
            // '2'/'R' 2; any other character gives 2.
            switch( simCode.charAt(0) ) {
                case '0':
                case 'L':
                    break;
                case '1':
                case 'N':
                    codeValue = 1;
                    break;
                case '2':
                case 'R':
                    codeValue = 2;
                    break;
                default:
                    codeValue = 2;
                    break;
            }
            return codeValue;
        }

        // Converts code value back to a string
        public static String formatCode(int codeId) {
            // Always returns a digit form, for example 1 gives "1", never the letter form.
            return Integer.valueOf(codeId).toString();
        }
    }
}
