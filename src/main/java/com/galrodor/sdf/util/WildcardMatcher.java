package com.galrodor.sdf.util;

import java.util.Vector;

/**
 * Wildcard pattern matcher. Simplified pattern matching without
 * regular expressions, not so powerful.
 */
public class WildcardMatcher {
    
    public final static char NO_WILDCARD = '/'; // placeholder character for empty patterns
    public final static char ALTERNATIVE = '|';
    public final static char MULTIPLE_CHARACTERS_WILDCARD = '*';
    public final static char SINGLE_CHARACTER_WILDCARD = '?';
    
    public final static String ALTERNATIVE_STR = String.valueOf(ALTERNATIVE);
    public final static String MULTIPLE_CHARACTERS_WILDCARD_STR = String.valueOf(MULTIPLE_CHARACTERS_WILDCARD);
    public final static String SINGLE_CHARACTERS_WILDCARD_STR = String.valueOf(SINGLE_CHARACTER_WILDCARD);
    
    /**
     * The wildcard expression used to test for matches.
     */
    protected String expression = null;
    
    /**
     * Parts of test-expression, in case of alternative patterns divided
     * to different alternatives.
     */
    protected String [][] expression_parts;
    
    /**
     * Optional criteria if match should handle case (in)sensitive
     */
    protected boolean caseSensitive;
  
    /**
     * Constructs a wildcard matcher for a particular wildcard pattern.
     * @param  expression  the wildcard pattern to be matched.
     * @param  argCaseSensitive flag if comparosins of strings must be case sensitive
     */
    public WildcardMatcher(String expression, boolean argCaseSensitive) {
        this.expression = expression;
        // The expression is split once, here. A null expression fails in the tokenizer reset with
        // a NullPointerException.
        this.expression_parts = splitExpression(expression); 
        this.caseSensitive = argCaseSensitive;
    }

    public WildcardMatcher(String expression) {
        // Case-sensitive by default.
        this(expression, true);
    }
        
    /**
     * Returns the wildcard pattern to be matched.
     * @return  Returns the wildcard pattern to be matched.
     */
    public String getExpression() {
        return expression;
    }
      
    /**
     * Checks is string pattern has wildcards
     * @param pattern String to check
     * @return flag if wildcards found
     */    
    public final static boolean hasWildcards(String pattern) {
        // Tests the same three characters as ALTERNATIVE and the two wildcard constants; pattern
        // must not be null.
        return (pattern.indexOf('|') >= 0) || (pattern.indexOf('*') >= 0) || (pattern.indexOf('?') >= 0);
    }
    
    /**
     * Checks is wildcard has wildcards
     * @return flag if wildcards found
     */ 
    public boolean hasWildcards() {
        return hasWildcards(expression);
    }
    
    /**
     * Divide a string expression to an array of expressions.
     * Divided by the alternative character '|' the singlular
     * alternatives.
     * @param expression String to split
     * @return splitted expressions
     */
    private String[][] splitExpression(String expression) {
        Vector pattern_parts = new Vector();
        
        SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
        // The alternative character is skipped, not returned, so empty alternatives from "a||b" or
        // a leading or trailing '|' are dropped. An empty expression yields no alternatives, and
        // matches is then false for every string, even "".
        tokenizer.reset(expression, ALTERNATIVE_STR);
        
        while (tokenizer.hasMoreTokens()) {
            // E.g. "a*|b?" gives {{"a","*"},{"b","?"}}.
            pattern_parts.addElement(splitWildcardPattern(tokenizer.nextToken()));
        }
        
        tokenizer.recycle();
        
        String[][] result = new String[pattern_parts.size()][];
        pattern_parts.copyInto(result);
        return result;
    }
    
    /**
     * Divide a string expression to an array of wildcard parts.
     * @param wildcard_pattern String to split
     * @return splitted expressions
     */
    private String[] splitWildcardPattern (String wildcard_pattern) {
        Vector wildcard_parts = new Vector();
        int previousIndex = 0;
        int index = 0;

        int regularExpressionLength = wildcard_pattern.length();
 
        while (index < regularExpressionLength) {
            char wildcard = wildcard_pattern.charAt(index);
        
            if ((wildcard != MULTIPLE_CHARACTERS_WILDCARD) && (wildcard != SINGLE_CHARACTER_WILDCARD)) {
                index++;
                continue;
            }

            // Only non-empty literal runs are stored, so split parts are never empty strings.
            if (previousIndex < index) {
                wildcard_parts.addElement(wildcard_pattern.substring(previousIndex, index));
            }
             
            // Each wildcard is its own part, even when adjacent: "ab**c?" gives
            // "ab","*","*","c","?".
            if (wildcard == MULTIPLE_CHARACTERS_WILDCARD) {
                wildcard_parts.addElement(MULTIPLE_CHARACTERS_WILDCARD_STR);
            } else {
                wildcard_parts.addElement(SINGLE_CHARACTERS_WILDCARD_STR);
            }
             
            index++;
            previousIndex = index;
        }
        
        if (previousIndex < index) {
            wildcard_parts.addElement(wildcard_pattern.substring(previousIndex));
        }
        
        String[] result = new String[wildcard_parts.size()];
        wildcard_parts.copyInto(result);
        return result;
    }

    /**
     * Returns the wildcard pattern. 
     * @return String in a printable format.
     */
    @Override
    public String toString() {
        String result = new String();
        
        for (int i = 0;i < expression_parts.length; i++) {
            result += String.valueOf(i)+": ";
            
            for (int j = 0;j < expression_parts[i].length; j++) {
                result += ">"+expression_parts[i][j]+"< ";
            }
            // Alternatives are separated by "\n\r".
            result += "\n\r";
        }
        
        return result;
    }

    /**
     * Test if a given <code>String</code> is matched by the wildcard expression.
     * @param  string  the input <code>String</code> to match.
     * @return  <code>true</code> if the input <code>String</code> is matched by the wildcard pattern 
     */
    public boolean matches(String string) {
        for (int i = 0; i < expression_parts.length; i++) {
            // Alternatives are tried in order, and the first one matching the whole string wins.
            if (matchesWildcard(string, expression_parts[i], 0, 0)) return true;
        }
        
        return false;
    }

    /** 
     * Test if a given <code>String</code> is matched by an array of string expressions.
     * @param  string  the input <code>String</code> to match.
     * @return  <code>true</code> if the input <code>String</code> is matched by the wildcard pattern 
     */
    private boolean matchesWildcard(String string, String[] wildcardParts , int stringStartIndex, int expressionIndex) {
        int stringLen = string.length();
    
        // With all parts used, it is a match only if the whole string has been consumed too.
        if (expressionIndex == wildcardParts.length) {
            return stringStartIndex == stringLen;
        }

        String wildcardPart = wildcardParts[expressionIndex];
        int wildcardPartLen = wildcardPart.length();

        char firstChar;
        
        // An empty part takes the placeholder and falls through to the literal branch. There it is
        // a zero-length literal that consumes nothing.
        if (wildcardPartLen == 0) {
            firstChar = NO_WILDCARD;
        } else{
            firstChar = wildcardPart.charAt(0);
        }
            
        if (firstChar == MULTIPLE_CHARACTERS_WILDCARD) {
            // A '*' followed by exactly one last literal part: that part must be the suffix, starting at
            // or after the characters already matched. Parts "ab","*","cd" on "abxcd": start 2,
            // beginIndex 5-2=3, "cd" matches. Parts "ab","*","bcd" on "abcd": beginIndex 1 < 2, no
            // match.
            if (expressionIndex + 2 == wildcardParts.length && !hasWildcards(wildcardParts[expressionIndex + 1])) {
                String lastExpression = wildcardParts[expressionIndex + 1];
                int lastExpressionLen = lastExpression.length();
                int beginIndex = stringLen - lastExpressionLen;
                
                /* the last part must lie behind the already matched characters */
                return beginIndex >= stringStartIndex
                        && string.regionMatches(!caseSensitive, beginIndex, lastExpression, 0, lastExpressionLen);
            } else {
                /* call recursive for all remaining characters */
                for (int stringEndIndex = stringStartIndex; stringEndIndex <= stringLen; stringEndIndex++) {
                    // Tries every split point, from zero characters to the full rest, so a
                    // trailing '*' matches anything left. Each further '*' repeats this search, so
                    // the cost multiplies with the number of stars.
                    if (matchesWildcard(string, wildcardParts, stringEndIndex, expressionIndex + 1)) {
                        return true;
                    }
                }
                
                return false;
            }
        } else if (firstChar == SINGLE_CHARACTER_WILDCARD){
            // '?' needs exactly one character; with none left there is no match.
            if (stringStartIndex == stringLen) {
                return false;
            } else {
                return matchesWildcard(string, wildcardParts, stringStartIndex + 1, expressionIndex + 1);
            }
        } else {
            int expressionPartLength = wildcardPartLen;
            
            // regionMatches returns false when the part would run past the end of the string, so
            // no bounds check is needed. ignoreCase is the inverse of caseSensitive.
            return (string.regionMatches(!caseSensitive, stringStartIndex, wildcardPart, 0, expressionPartLength) && matchesWildcard(string, wildcardParts, stringStartIndex + expressionPartLength, expressionIndex + 1)); 
        }
    }
}
