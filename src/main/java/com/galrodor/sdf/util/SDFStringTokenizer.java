package com.galrodor.sdf.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Fast string tokenizer with a pool of recyclable instances
 * and no problems with unicode characters.
 */
public class SDFStringTokenizer implements Enumeration {

    /**
     * Synchronizing object for instance handling
     */
    private static Object instancesSemaphor = new Object();
    
    /**
     * Array of static instances.
     */
    private static SDFStringTokenizer[] instances = new SDFStringTokenizer[1];
    
    /**
     * Counter of static instances.
     */
    private static int instanceCount = 0;
    
    /**
     * Number of valid characters in delimiters
     */    
    private int delimitersLen;
    
    /**
     * Number of the current position in current characters
     */  
    private int currentPosition;
    
    
    /**
     * Current string, as char array
     */
    private char[] str;
    /**
     * Number of valid characters in str
     */
    private int strLen;
    
    /**
     * Current delimeter characters, as char array
     */
    private char[] delimiters;      

    /**
     * Return delimiters
     */
    private boolean retTokens;

    /**
     * Default constructor - don't reset the SDFStringTokenizer
     */
    public SDFStringTokenizer() {
        // Buffers start null so the first reset allocates them. With strLen zero, a fresh instance
        // reports no tokens until reset is called.
        currentPosition = 0;
        str = null;
        strLen = 0;
        delimiters = null;
        retTokens = false;
    }    
    
    /**
     * Constructs a string tokenizer for the specified string. The characters in the delim 
     * argument are the delimiters for separating tokens. Delimiter characters themselves 
     * will not be treated as tokens. 
     * 
     * @param  str    a string to be parsed.
     * @param  delim  the delimiters.
     */
    public SDFStringTokenizer(String str, String delim) {
        // In this form delimiters are skipped and never returned as tokens.
        reset(str, delim);
    }    
    
    /**
     * Reset this tokenizer for the specified string. The characters in the delim 
     * argument are the delimiters for separating tokens. Delimiter characters themselves 
     * will not be treated as tokens.
     * 
     * This method should be used if the SDFStringTokenizer was allocated from an recycle pool.
     * 
     * @param  argStr    a string to be parsed.
     * @param  argDelim  the delimiters.
     */    
    public final void reset(String argStr, String argDelim) {
        reset(argStr, argDelim, false);
    }
    
    /**
     * Reset this tokenizer for the specified string. The characters in the delim 
     * argument are the delimiters for separating tokens.
     * 
     * This method should be used if the SDFStringTokenizer was allocated from an recycle pool.
     * 
     * @param  argStr    a string to be parsed.
     * @param  argDelim  the delimiters.
     * @param  retTokens  flag if delimiters was returned as token, too
     */   
    public final void reset(String argStr, String argDelim, boolean retTokens) {
        this.retTokens = retTokens;

        // argStr and argDelim must not be null; length() throws a NullPointerException on null.
        strLen = argStr.length();
        // Buffers only grow, so a recycled instance may hold a longer array with old characters
        // past strLen. Every scan is bounded by strLen and delimitersLen, never by the array
        // length.
        if ((str == null) || (str.length < strLen)) {
            str = new char[strLen];
        }
        argStr.getChars(0, strLen, str, 0);

        delimitersLen = argDelim.length();
        if ((delimiters == null) || (delimiters.length < delimitersLen)) {
            delimiters = new char[delimitersLen];
        }
        
        argDelim.getChars(0, delimitersLen, delimiters, 0);
        
        // When delimiters are not returned, leading delimiters are skipped here. A string made
        // only of delimiters, e.g. ",,," with ",", then has no tokens at all.
        currentPosition = 0;
        if (!retTokens) {
            skipDelimiters();
        }
    }    
    
    /**
     * skip all next chars in the delimters array
     */
    private final void skipDelimiters() {
        // Stops at the first character not in delimiters. With an empty delimiter set nothing is
        // skipped.
        while (currentPosition < strLen) {
            char c = str[currentPosition];
            int d = 0;
            while (d < delimitersLen) {
                if (delimiters[d] == c) {
                    break;
                }
                d++;
            }
            
            if (d >= delimitersLen) {
                break;
            }
            
            currentPosition++;
        }
    }
    
    /**
     * Tests if there are more tokens available from this tokenizer's string. 
     * If this method returns true, then a subsequent call to nextToken with no 
     * argument will successfully return a token. 
     * 
     * @return  true if and only if there is at least one token in the string after 
     *          the current position; false otherwise. 
     */
    public final boolean hasMoreTokens() {
        // This holds because, when delimiters are not returned, every reset and nextToken leaves
        // the position on a non-delimiter or at the end.
        return currentPosition < strLen;
    }
    
    /**
     * Returns the next token from this string tokenizer. 
     * 
     * @return  The next token from this string tokenizer. 
     * @exception  NoSuchElementException  if there are no more tokens in this tokenizer's string. 
     */
    public final String nextToken() {
        /*
         * Trivial cases: zero-length string, and already at end
         */
        if (currentPosition >= strLen) {
            throw new NoSuchElementException();
        }

        /*
         * Find next delimiter or end of string (i.e. end of token)
         */
        int start = currentPosition;
        
        // With an empty delimiter set the whole rest of the string becomes one token.
        while (currentPosition < strLen) {
            char c = str[currentPosition];
            int d = 0;
            while (d < delimitersLen) {
                if (delimiters[d] == c) {
                    break;
                }
                d++;
            }
            
            if (d < delimitersLen) {
                break;
            }
            
            currentPosition++;
        }       

        /*
         * Return including delimiters if requested
         */
        if (retTokens && (start == currentPosition)) {
            // A delimiter found at the token start becomes a one-character token. E.g. "a,b" with
            // "," and retTokens gives "a", ",", "b".
            currentPosition++;
        }
        
        int end = currentPosition;

        /*
         * Move past delimiters
         */
        if (!retTokens) {
            skipDelimiters();
        }
        
        // Each token is a new String, so callers never see the reused buffer.
        return new String(str, start, end - start);
    }
    
    /**
     * Same as hasMoreTokens()
     */
    @Override
    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }
    
    /**
     * Same as nextToken()
     */
    @Override
    public final Object nextElement() {
        return nextToken();
    }

    /**
     * count number of tokens remaining
     */
    public final int countTokens() {
        int count = 0;
        // Works on a copy of the position, so counting consumes no tokens. Without returned
        // delimiters, each run of non-delimiters counts once, e.g. "a,,b" with "," gives 2.
        int currpos = currentPosition;

        while (currpos < strLen) {
            int runStart = currpos;

            for (; currpos < strLen; currpos++) {
                char c = str[currpos];
                int d = 0;
                while (d < delimitersLen) {
                    if (delimiters[d] == c) {
                        break;
                    }
                    d++;
                }
                
                if (d >= delimitersLen) {
                    break;
                }                
            }
                
            if (retTokens) {
                count += currpos - runStart;
            }

            if (currpos >= strLen) {
                return count;
            }

            for (; currpos < strLen; currpos++) {
                char c = str[currpos];
                int d = 0;
                while (d < delimitersLen) {
                    if (delimiters[d] == c) {
                        break;
                    }
                    d++;
                }
                
                if (d < delimitersLen) {
                    break;
                }      
                
            }
                
            count++;
        }

        return count;
    }
    
    /**
    * Recycle this instance
    */
    public final void recycle() {
        // The pool is shared by all threads, but only the push and pop are guarded, not the
        // tokenizer itself. Do not use or recycle an instance again after this call, since
        // allocate may hand it to another caller.
        synchronized (instancesSemaphor) {
            if (instanceCount == instances.length) {
                // Capacity doubles from 1: 1, 2, 4, 8.
                SDFStringTokenizer[] newInstances = new SDFStringTokenizer[instanceCount * 2];
                System.arraycopy(instances, 0, newInstances, 0, instanceCount);
                instances = newInstances;
            }
            
            instances[instanceCount++] = this;
        }
    }

    /**
    * Allocate static instance
    */
    public static final SDFStringTokenizer allocate() {
        synchronized (instancesSemaphor) {
            // An empty pool creates a new instance, so the pool never limits how many exist.
            if (instanceCount <= 0) {
                return new SDFStringTokenizer();
            }
            
            instanceCount--;
            // The returned instance keeps its previous string and position. Callers must call
            // reset before reading tokens.
            SDFStringTokenizer result = instances[instanceCount];
            // Clears the slot so the pool holds no reference to an instance in use.
            instances[instanceCount] = null;
            return result;
        }
    }
}
