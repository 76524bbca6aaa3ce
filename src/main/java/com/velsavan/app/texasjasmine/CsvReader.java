package com.velsavan.app.texasjasmine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits each line on the separator; a quoted field can run over several physical lines.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CsvReader {

    private BufferedReader reader;
    private boolean headerSkipped;
    private int linesToSkip;
    private char quoteChar;
    private char separator;
    private boolean hasMoreLines = true;

    public CsvReader(Reader reader) {
        this(reader, ',', '"', 0);
    }

    public CsvReader(Reader reader, char separator, char quotechar, int linesToSkip) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quoteChar = quotechar;
        this.linesToSkip = linesToSkip;
    }

    private String readLine() throws IOException {

        // The leading lines are skipped once, before the first line is returned, and never again.
        if (!headerSkipped) {
            for (int i = 0; i < linesToSkip; ) {
                reader.readLine();
                i++;
            }
            headerSkipped = true;
        }

        String line = reader.readLine();

        if (line == null)
            hasMoreLines = false;

        // After the first end of input, every later call returns null.
        return (!hasMoreLines) ? null : line;

    }

    private String[] parseLine(String nextLine) throws IOException {

        if (nextLine == null)
            return null;

        List<String> tokensOnThisLine = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        do {
            if (inQuotes) {
                // continuing a quoted section, reappend newline
                sb.append("\n");
                // A quote left open at the end of a line pulls in the next line; if the input ends
                // there, the partial token is still kept.
                nextLine = readLine();
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++) {

                char c = nextLine.charAt(i);
                if (c == quoteChar) {
                    // this gets complex... the quote may end a quoted block, or escape another quote.
                    // do a 1-char lookahead:
                    if (inQuotes  // we are in quotes, therefore there can be escaped quotes in here.
                            && nextLine.length() > (i + 1)  // there is indeed another character to lookahead.
                            && nextLine.charAt(i + 1) == quoteChar) {  // the next character is the quote, therefore this is an escaped quote.
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                    } else {
                        // the tricky case of an embedded quote in the middle: a,bc"d"ef,g
                        inQuotes = !inQuotes;
                        // A quote with no separator on either side is kept as a literal but still
                        // toggles quoting, so a,bc"d"ef,g gives the field bc"d"ef. A quote at
                        // index 0 to 2 is never kept.
                        if (i > 2  // not on the beginning of the line
                                && nextLine.charAt(i - 1) != this.separator  // not at the beginning of an escape sequence
                                && nextLine.length() > (i + 1) &&
                                nextLine.charAt(i + 1) != this.separator  // not at the end of an escape sequence
                                ) {
                            sb.append(c);
                        }
                    }
                } else if (c == separator && !inQuotes) {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer(); // start work on next token
                } else {
                    sb.append(c);
                }
            }
        } while (inQuotes);
        // The last token is added after the loop, so an empty line gives one empty field and a
        // trailing separator gives a trailing empty field.
        tokensOnThisLine.add(sb.toString());
        return tokensOnThisLine.toArray(new String[0]);

    }

    public String[] readNext() throws IOException {
        String line = readLine();
        return hasMoreLines ? parseLine(line) : null;
    }

}
