/*
 * Loads the id-to-symbol table lazily and rebuilds text from lists of token ids. ensureLoaded must
 * succeed before decode, which returns "" until then.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Zipformer token table: reads tokens.txt ("symbol id" per line) from the model directory once and
 * turns transducer token ids back into text. "▁" marks a word start; "&lt;0xNN&gt;" tokens are raw
 * UTF-8 bytes.
 */
public final class TokenDecoder {
    private final File tokensFile;
    private Map<Integer, String> symbols;

    public TokenDecoder(File modelDir) {
        this.tokensFile = new File(modelDir, "tokens.txt");
    }

    /**
     * Loads only once; a failed read leaves the table unset, so a later call tries again.
     */
    public synchronized void ensureLoaded() throws IOException {
        if (symbols != null) {
            return;
        }
        Map<Integer, String> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(tokensFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The last space splits symbol from id, so a symbol may itself hold spaces: "a b
                // 7" maps 7 to "a b". Lines with no space, or only a leading one, and lines with
                // unparsable ids are skipped.
                int split = line.lastIndexOf(' ');
                if (split <= 0) {
                    continue;
                }
                try {
                    table.put(Integer.parseInt(line.substring(split + 1).trim()), line.substring(0, split));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        symbols = table;
    }

    public synchronized String decode(List<Integer> tokens) {
        if (symbols == null || tokens == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Integer token : tokens) {
            String symbol = token == null ? null : symbols.get(token);
            // Unknown ids and angle-bracketed control symbols are dropped; byte tokens go on to
            // the next check.
            if (symbol == null || (symbol.startsWith("<") && symbol.endsWith(">") && !symbol.startsWith("<0x"))) {
                continue;
            }
            // A six-character byte token such as "<0x41>" adds the single byte 0x41, so a
            // multi-byte UTF-8 character can span several tokens.
            if (symbol.length() == 6 && symbol.startsWith("<0x")) {
                bytes.write(Integer.parseInt(symbol.substring(3, 5), 16));
                continue;
            }
            // Word-start marks become spaces; the trim at the end removes the leading one.
            byte[] encoded = symbol.replace('\u2581', ' ').getBytes(StandardCharsets.UTF_8);
            bytes.write(encoded, 0, encoded.length);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
