/*
 * Static helpers that hash text to lowercase hex with MD5 or SHA-1, compare strings while allowing
 * nulls, and cut a four-character extension off a name. The String hashing overloads turn text
 * into bytes and pass them to the byte[] overloads, which run the digest and format the result.
 */
package com.meldelix.toybox.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * Various utilities customized for working with strings
 *
 */
public final class StringUtils {
    
    protected final static String TAG = "StringUtils";
    
    public static String md5HexDigest(String text) {
        // getBytes() uses the platform's default charset, so non-ASCII text hashes according to
        // that charset.
        return md5HexDigest(text.getBytes());       
    }

    public static String md5HexDigestASCII(String text){
        String result = null;
        try {
            // If the encoding step throws, the stack trace is printed and null is returned instead
            // of a hash.
            result = md5HexDigest(text.getBytes("US-ASCII"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    
    public static String md5HexDigest(byte[] data) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.update(data);
            byte[] messageDigest = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; ++i)
                hexString.append(String.format("%02x", (messageDigest[i] & 0xff)));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "Thats unpossible");
            // An empty string, not null, is returned when the algorithm is unavailable.
            return "";
        }
    }    

    public static String sha1HexDigest(String text) {
        return sha1HexDigest(text.getBytes());       
    }
    
    public static String sha1HexDigest(byte[] data) {
        MessageDigest digester;
        try {    
            digester = MessageDigest.getInstance("SHA-1");
            digester.update(data);
            byte[] messageDigest = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; ++i)
                hexString.append(String.format("%02x", (messageDigest[i] & 0xff)));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "Thats unpossible");
            return "";
        }
    }  

    /**
     * reports if two strings are equal accounting for nulls
     * @param str1 The first string to compare
     * @param str2 The second string to compare
     * @return true if the strings are equal, false if str1 != str2
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        else if (str1 == null || str2 == null) {
            return false;
        }
        else return str1.equals(str2);
    }

    public static String removeImageExtention(String name){
       // The last four characters are dropped whatever they are: "cat.png" becomes "cat", but
       // "photo.jpeg" becomes "photo.". A name of four or fewer characters gives null.
       if(name.length() > 4){
          return name.substring(0, (name.length() - 4));
       }
       return null;
    }
    
}
