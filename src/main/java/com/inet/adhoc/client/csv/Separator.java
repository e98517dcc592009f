package com.inet.adhoc.client.csv;

/**
 * The separator characters that can be detected in a CSV file.
 */
public enum Separator {
    
    tab('\t'),
    space(' '),
    comma(','),
    semicolon(';'),
    pipe('|');

    private final char symbol;

    private Separator(char symbol) {
        this.symbol = symbol;
    }

    public char getSymbol() {
        return symbol;
    }

}
