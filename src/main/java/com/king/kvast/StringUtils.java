/*
 * Cuts strings at the first occurrence of a delimiter, counting only matches after index 0; when
 * nothing matches, the from-variants return the whole string and the to-variant returns an empty
 * one.
 */
package com.king.kvast;

public class StringUtils {

    public static String fromFirstOccurenceOfAny(String string, String params)
    {
        int res = string.length();
        for(char p : params.toCharArray()){
            int i = string.indexOf(p);
            if(i > 0) res = Math.min(res,i);
        }
        if(res == string.length()) res = 0;
        return string.substring(res);
    }

    public static String toFirstOccurenceOfAny(String string, String params)
    {
        int res = string.length();
        for(char p : params.toCharArray()){
            int i = string.indexOf(p);
            if(i > 0) res = Math.min(res,i);
        }
        if(res == string.length()) res = 0;
        return string.substring(0,res);
    }

    public static String fromFirstOccurenceOf(String string, String ch)
    {
        int i = string.indexOf(ch);
        // For "key=value" and "=", i is 3, becomes 4, and the result is "value".
        if(i>0) i+=ch.length();
        return string.substring(Math.max(0,i));
    }
}
