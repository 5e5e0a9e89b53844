package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.FilterConditionResult;
import com.vmware.vide.vlogbrowser.ws.model.FilterConditionRowResult;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates utility methods for parsing / processing filter queries that
 * are provided to the Log Browser.
 * The "-q|--query" command-line option allows user to provide a simple textual
 * query for describing the filtering conditions desired.  These filtering conditions can take
 * the form of a simple text string or of a regular expression.  Regular expressions must be
 * enclosed using the {@link #REGEX_START_CHAR} and {@link #REGEX_END_CHAR} characters.
 * Additionally, if a user wishes to include a regular expression end character in their regular
 * expression they have to escape the character with a backslash.
 *
 */
public class FilterUtils {
    /** The character that marks the start of a regular expression in a query string */
    public static final char REGEX_START_CHAR = '@';

    /** The character that marks the end of a regular expression in a query string */
    public static final char REGEX_END_CHAR = '@';

    /**
     * Strip any matching parenthesii from the given String.
     * @param s
     * @return  The stripped String.
     */
    public static String stripMatchingParens(String s) {
        // Null and empty strings are returned as given.
        if (s == null || s.length() < 1) {
            return s;
        }
        // One pair is removed per call: "((a))" becomes "(a)".
        if (s.charAt(0) == '(' && s.charAt(s.length()-1) == ')'
                && getIndexOfMatchingChar(s, 0, '(', ')', true) == s.length()-1) {
            return s.substring(1, s.length()-1);
        }
        return s;
    }

    /**
     * Get the index of the character that matches the open character in the
     * string, beginning with the specified start index.
     * In the event of two characters being the same, no attempt to use an otherwise-still-open
     * character as a "matching" character will be made.  As an example, if you
     * provide a begin and end like @@, the function will simply find the next @ sign,
     * whereas when using something like ()'s, the closest matching paren will be used.
     * a successive paren will be counted as "not a match".
     * @param str
     * @param startIndex
     * @param openChar
     * @param closeChar
     * @param handleEscape If you want to make the code smarter about dealing with escape
     *                     end characters, pass true here.  True will prevent characters
     *                     preceded by a backslash from being interpreted in any way.  This is
     *                     helpful when you're trying to find a closing character but you need
     *                     to escape the closing character inline.
     * @return  The index of the matching character.  -1 if no matching character is found.
     */
    @SuppressWarnings("boxing")
    public static int getIndexOfMatchingChar(String str, int startIndex, char openChar, char closeChar, boolean handleEscape) {
        // Nesting depth of open characters seen so far.
        int paren = 0;
        char ch = 0;
        int theIndex = 0;
        boolean openAndCloseCharsMatch = (openChar == closeChar);
        int characterCount = str.length();
        char prevChar = '\0';

        for (int i = startIndex; i < characterCount; ++i) {
            ch = str.charAt(i);

            // When open and close are the same character, an open only counts at depth 0, so the
            // next occurrence closes it: "@a@b@" from 0 returns 2.
            if (ch == openChar && (!openAndCloseCharsMatch || paren == 0)) {
                // See if we're escaping this character.
                if (handleEscape && prevChar == '\\') {
                    // Yes, we are escaping this match.
                    prevChar = ch;
                    continue;
                }
                if (paren++ == 0) {
                    theIndex = i;
                }
            } else if (ch == closeChar) {
                // See if we're escaping this character.
                if (handleEscape && prevChar == '\\') {
                    // Yes, we are escaping this match.
                    prevChar = ch;
                    continue;
                }
                // Returns the close that brings the depth back to zero: "(a(b)c)" from 0 returns
                // 6.
                if (--paren == 0) {
                    return i;
                }
            }

            prevChar = ch;
        }

        // Also reached when startIndex is at or past the end of the string.
        return -1;
    }

    /**
     * Scans the given String for filter criteria.
     * This method is called recursively for parenthesized expressions.
     * @param expr           The expression in which to parse for filter criteria.
     * @param rows           A list of simple/complex conditions which come out of this parse.  If parent,
     *                       non-recursive caller, this must not be null.
     * @param lastOperator   The operator following the last expression in 'rows'.
     * @throws IllegalArgumentException If bad input is provided.
     */
    @SuppressWarnings("boxing")
    private static void parseExpression(String expr, List<FilterConditionRowResult> rows, String lastOperator) {

        // An empty or whitespace-only expression adds no row.
        expr = expr.trim();
        if (expr.isEmpty()) {
            return;
        }

        boolean isNot = false;
        boolean isRegEx = false;
        // Holds the operator linking this expression to the last expression (i.e. the "&&" in the case of "a == b && c == d").
        String linkingOperator = lastOperator;

        // The conditions found at this level, created on the first condition.
        List<FilterConditionResult> thisRow = null;

        char lastChar = '\0';
        char currentChar = '\0';
        int i = 0;
        int characterCount = expr.length();
        while (i < characterCount) {
            currentChar = expr.charAt(i);
            String ptnToProcess = null;

            if (Character.isWhitespace(currentChar)) {
                ++i;
                // Whitespace.  Ignore.
            }
            else if (currentChar == '!') {
                isNot = true;
                ++i;
            }
            else if (currentChar == '&') {
                // A single '&' or '|' is skipped; only the second of a pair sets the operator.
                if (lastChar == '&') {
                    linkingOperator = "AND";
                }
                ++i;
            }
            else if (currentChar == '|') {
                if (lastChar == '|') {
                    linkingOperator = "OR";
                }
                ++i;
            }
            else if (currentChar == '(') {
                // We've encountered a new expression.  Make sure we match the correct paren.
                int closeParen = getIndexOfMatchingChar(expr, i, '(', ')', true);
                if (closeParen == -1) {
                    throw new IllegalArgumentException("The '(' at column " + i + " is unmatched.");
                }
                // The pending operator is passed down so the group's first condition carries it.
                // Each level starts its own row, so "a && (b || c) && d" gives rows [a, d(AND)]
                // and [b(AND), c(OR)].
                parseExpression(expr.substring(i + 1, closeParen), rows, linkingOperator);
                linkingOperator = null;
                i = closeParen + 1;
            }
            else if (currentChar == REGEX_START_CHAR) {
                // Backslash-escaped '@' characters are skipped while finding the end, so "@a\@b@"
                // gives the pattern "a@b".
                int regExEnd = getIndexOfMatchingChar(expr, i, REGEX_START_CHAR, REGEX_END_CHAR, true);
                if (regExEnd == -1) {
                    throw new IllegalArgumentException("The '" + REGEX_START_CHAR + "' at index " + i + " is unmatched.");
                }

                String regExStr = expr.substring(i + 1, regExEnd);
                // Transform escaped regEx end chars into raw characters.
                regExStr = regExStr.replace("\\" + REGEX_END_CHAR, String.valueOf(REGEX_END_CHAR));

                ptnToProcess = regExStr;
                i = regExEnd + 1;
                isRegEx = true;
            }
            else {
                // Just a bit of text.
                int j = i;
                boolean didBreak = false;
                while (j < characterCount) {
                    currentChar = expr.charAt(j);
                    char nextChar = '\0';

                    if (j != (characterCount - 1)) {
                        nextChar = expr.charAt(j + 1);
                    }

                    if ((currentChar == '&' && nextChar == '&')
                        || (currentChar == '|' && nextChar == '|')
                        || currentChar == '(') {
                        didBreak = true;
                        break;
                    }
                    ++j;
                }
                if (!didBreak) {
                    j = characterCount;
                }
                ptnToProcess = expr.substring(i, j);
                i = j;
            }

            // Add what we found to the list.
            if (ptnToProcess != null) {
                // Whitespace-only text adds nothing and leaves the pending negation, regex flag
                // and operator in place.
                ptnToProcess = ptnToProcess.trim();
                if (!ptnToProcess.isEmpty()) {
                    FilterConditionResult r = new FilterConditionResult();
                    if (isNot) {
                        r.setIsNot(true);
                    }
                    if (isRegEx) {
                        r.setIsRegEx(true);
                    }
                    r.setPattern(ptnToProcess);
                    r.setOperator(linkingOperator);

                    // The row is created on the first condition, so a level with none adds no row.
                    if (thisRow == null) {
                        thisRow = new ArrayList<FilterConditionResult>(1);
                        FilterConditionRowResult row = new FilterConditionRowResult();
                        row.setRow(thisRow);
                        rows.add(row);
                    }
                    thisRow.add(r);
                    isNot = false;
                    isRegEx = false;
                    linkingOperator = null;
                }
            }
            // After a text run this is the character that stopped the scan, e.g. the first '&' of
            // "&&", so the next pass sees the pair at once.
            lastChar = currentChar;
        }
    }


    /**
     * Parse out the given expression to build and return a FilterResult.
     * @param query
     * @return
     * @throws Exception
     */
    public static FilterResult getFilterResultForQuery(String query) throws Exception {
        // Null and whitespace-only queries are rejected before parsing.
        if (query == null) {
            throw new IllegalArgumentException("Query string cannot be null");
        }

        query = query.trim();
        if (query.isEmpty()) {
            throw new IllegalArgumentException("Query string only contained whitespace");
        }

        FilterResult fr = new FilterResult();
        List<FilterConditionRowResult> l = new ArrayList<FilterConditionRowResult>();
        // The top-level call passes no operator, so the first condition has none.
        parseExpression(query, l, null);
        fr.setConditions(l);

        // The name is the query with operators spelled out, whitespace turned into '_', and every
        // other non-ASCII-alphanumeric character removed: "a && @b.*@" becomes "a_AND_b". A query
        // of symbols only gives an empty name.
        String filterName = query;
        filterName = filterName.replaceAll("\\&\\&", "AND");
        filterName = filterName.replaceAll("\\|\\|", "OR");
        filterName = filterName.replaceAll("[\\s]", "_");
        filterName = filterName.replaceAll("[^\\p{Alnum}_]", "");
        fr.setFilterName(filterName);

        return fr;
    }
}
