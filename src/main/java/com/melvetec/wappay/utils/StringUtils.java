/*
 * Gives callers a non-null string for any input, mapping null to empty.
 */
package com.melvetec.wappay.utils;

/**
 * 描述：字符串工具类
 */
public class StringUtils {

    /**
     * 返回字符串本身，null 时返回空字符串
     */
    public static String toString(String str) {
        return null == str ? "" : str;
    }
}
