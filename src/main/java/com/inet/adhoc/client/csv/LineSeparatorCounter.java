package com.inet.adhoc.client.csv;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the characters of a CSV line that can separate cells. Characters in quoted text ("...", '...' or [...]) are
 * not counted, as {@link CsvRecordReader} does not split there.
 */
class LineSeparatorCounter {

    private final Map<Character, Integer> counts = new HashMap<>();

    /**
     * Counts the characters of the line.
     *
     * @param line the line, null at the end of the data
     */
    LineSeparatorCounter(String line) {
        if (line == null) {
            return;
        }
        char closingQuote = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (closingQuote != 0) {
                if (ch == closingQuote) {
                    closingQuote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                closingQuote = ch;
            } else if (ch == '[') {
                closingQuote = ']';
            } else {
                Character key = Character.valueOf(ch);
                Integer count = counts.get(key);
                counts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            }
        }
    }

    /**
     * Returns how often the separator occurs outside of quoted text.
     *
     * @param separator the separator
     * @return the count, 0 after {@link #remove(char)}
     */
    int count(char separator) {
        Integer count = counts.get(Character.valueOf(separator));
        return count == null ? 0 : count.intValue();
    }

    /**
     * Drops a separator that does not separate the cells of this file.
     *
     * @param separator the separator
     */
    void remove(char separator) {
        counts.remove(Character.valueOf(separator));
    }

}
