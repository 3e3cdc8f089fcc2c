package voice.encoder;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the sound Wi-Fi library's encoder. It turns SSID and password into a string of tone
 * symbols '0'-'9', 'a'-'i' (indexes 0-18 into VoicePlayer's frequencies): 0-15 carry the UTF-8
 * bytes as hex digits, 16 marks start and end, 17 separates SSID from password, 18 repeats the
 * symbol before it so that equal neighbours stay apart.
 */
public class DataEncoder {

    public static String encodeSSIDWiFi(String ssid, String pwd) {
        StringBuilder s = new StringBuilder().append(symbol(16));
        append(s, ssid);
        s.append(symbol(17));
        append(s, pwd);
        return s.append(symbol(16)).toString();
    }

    private static void append(StringBuilder s, String text) {
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            for (int nibble : new int[]{(b >> 4) & 15, b & 15}) {
                char c = symbol(nibble);
                s.append(s.charAt(s.length() - 1) == c ? symbol(18) : c);
            }
        }
    }

    private static char symbol(int index) {
        return Character.forDigit(index, 19);
    }
}
