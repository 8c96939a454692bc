/*
 * Splits strings into runs of alphanumeric and other characters, using StringNormalizer.isAlphaNum
 * to classify each char. All three methods scan the input once and reset the shared tokenBuilder
 * at the start. Because they share that builder, calls on one instance must not overlap. Either
 * constructor supplies the normalizer; the no-argument one creates a new StringNormalizer, which
 * loads the native library.
 */
package com.algolia.unicode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple Tokenizer built on top of StringNormalizer's isAlphaNum.
 */
public class Tokenizer {
    private StringNormalizer normalizer;
    private StringBuilder tokenBuilder = new StringBuilder();

    public Tokenizer() throws IOException {
        this.normalizer = new StringNormalizer();
    }

    public Tokenizer(StringNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    /**
     * Keeps alphanumeric chars and turns each run of other chars into one space, but only after a
     * word, so leading separators vanish. A trailing space is trimmed at the end. Example: "
     * ab--cd." gives "ab cd": the first '-' appends a space, the second adds nothing, and the
     * space appended for '.' is removed.
     */
    public final String normalizeSep(String s) throws IOException {
        tokenBuilder.setLength(0);
        boolean lastIsAlpha = false;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean isAlpha = normalizer.isAlphaNum(c);
            if (isAlpha) {
                tokenBuilder.append(c);
            } else if (lastIsAlpha) {
                tokenBuilder.append(' ');
            }
            lastIsAlpha = isAlpha;
        }
        if (tokenBuilder.length() > 0 && !lastIsAlpha) {
            tokenBuilder.setLength(tokenBuilder.length() - 1);
        }
        return tokenBuilder.toString();
    }

    /**
     * Returns only the alphanumeric runs: a word is flushed at each alphanumeric-to-other boundary
     * and at the end. For example, "a, b" gives ["a", "b"].
     */
    public final List<String> tokenizeNoSep(String s) throws IOException {
        List<String> dstArray = new ArrayList<String>();
        tokenBuilder.setLength(0);
        boolean lastIsAlpha = true;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean isAlpha = normalizer.isAlphaNum(c);
            if (isAlpha != lastIsAlpha && lastIsAlpha && tokenBuilder.length() > 0) {
                dstArray.add(tokenBuilder.toString());
                tokenBuilder.setLength(0);
            }
            if (isAlpha) {
                tokenBuilder.append(c);
            }
            lastIsAlpha = isAlpha;
        }
        if (tokenBuilder.length() > 0 && lastIsAlpha) {
            dstArray.add(tokenBuilder.toString());
        }
        return dstArray;
    }

    /**
     * Returns every run, so joining all contents rebuilds the input. isSeparator is true for
     * non-alphanumeric runs. For example, "hi, you" gives hi(false), ", "(true), you(false).
     * Starting lastIsAlpha at true cannot emit an empty token, because the builder is still empty
     * at the first char.
     */
    public final List<Token> tokenize(String s) throws IOException {
        List<Token> dstArray = new ArrayList<Token>();
        tokenBuilder.setLength(0);
        boolean lastIsAlpha = true;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean isAlpha = normalizer.isAlphaNum(c);

            if (isAlpha != lastIsAlpha && tokenBuilder.length() > 0) {
                Token token = new Token();
                token.content = tokenBuilder.toString();
                token.isSeparator = !lastIsAlpha;
                dstArray.add(token);
                tokenBuilder.setLength(0);
            }
            tokenBuilder.append(c);
            lastIsAlpha = isAlpha;
        }
        if (tokenBuilder.length() > 0) {
            Token token = new Token();
            token.content = tokenBuilder.toString();
            token.isSeparator = !lastIsAlpha;
            dstArray.add(token);
        }
        return dstArray;
    }
}
