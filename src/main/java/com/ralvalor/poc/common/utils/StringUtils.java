/*
 * Null-safe string helpers for display text.
 */
package com.ralvalor.poc.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null 或长度为 0
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 显示用内容：null 及拼接出的 "null" 显示为空串
     */
    public static String generateContent(String content) {
        if (content == null || "null".equals(content)) {
            return "";
        }
        return content;
    }

    /**
     * 名称超过 maxLength 个字符时截断并加 "..."
     */
    public static String splitDisplayName(int maxLength, String name) {
        if (name == null) {
            return "";
        }
        // A negative maxLength turns truncation off; with maxLength 3, "alice" becomes "ali...".
        if (maxLength < 0 || name.length() <= maxLength) {
            return name;
        }
        return name.substring(0, maxLength) + "...";
    }
}
