/*
 * Stand-in for the type inference compiler's parser, which can't be had here. It finds only
 * unbalanced brackets and string or char literals that are not closed on their line.
 */
package typeinference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class SyntaxChecker {

    /** A syntax error at a 0-based line and column. */
    public record SyntaxError(int line, int column, String message) {
    }

    private SyntaxChecker() {
    }

    /**
     * Each closing ) ] } without its opener, each opener still open at the end and each literal
     * not closed on its line. // comments and literals are skipped.
     */
    public static List<SyntaxError> check(String text) {
        List<SyntaxError> errors = new ArrayList<>();
        String code = mask(text, errors);
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            int closer = ")]}".indexOf(c);
            if ("([{".indexOf(c) >= 0) {
                open.push(i);
            } else if (closer >= 0 && !open.isEmpty() && code.charAt(open.peek()) == "([{".charAt(closer)) {
                open.pop();
            } else if (closer >= 0) {
                errors.add(error(text, i, "'" + c + "' has no opener"));
            }
        }
        for (int offset : open) {
            errors.add(error(text, offset, "'" + code.charAt(offset) + "' is not closed"));
        }
        return errors;
    }

    /**
     * The text with // comments and the contents of literals blanked, offsets and quotes kept.
     * Each literal not closed on its line goes into errors.
     */
    static String mask(String text, List<SyntaxError> errors) {
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            char quote = out[i];
            if (quote == '/' && i + 1 < out.length && out[i + 1] == '/') {
                for (; i < out.length && out[i] != '\n'; i++) {
                    out[i] = ' ';
                }
            } else if (quote == '"' || quote == '\'') {
                int start = i;
                for (i++; i < out.length && out[i] != quote && out[i] != '\n'; i++) {
                    if (out[i] == '\\' && i + 1 < out.length && out[i + 1] != '\n') {
                        out[i++] = ' ';
                    }
                    out[i] = ' ';
                }
                if (i == out.length || out[i] == '\n') {
                    errors.add(error(text, start, "literal is not closed"));
                }
            }
        }
        return new String(out);
    }

    /** The 0-based line and column of an offset. */
    static int[] position(String text, int offset) {
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        return new int[]{(int) text.substring(0, lineStart).chars().filter(c -> c == '\n').count(), offset - lineStart};
    }

    private static SyntaxError error(String text, int offset, String message) {
        int[] position = position(text, offset);
        return new SyntaxError(position[0], position[1], message);
    }
}
