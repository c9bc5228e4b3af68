/*
 * Wraps the system ClipboardManager for copying, clearing and reading back plain text, each method
 * catching any exception and only printing its stack trace.
 */
package com.example.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardUtil {

    /** * 复制到剪贴板
     * @param content  手机号
     * @param context 上下文
     */
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        try {
            ClipboardManager cmb = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces the whole primary clip with one plain-text item; the clip label is fixed
            // whatever content holds.
            cmb.setPrimaryClip(ClipData.newPlainText("手机号", content));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearClipboard(Context context){
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboardManager!=null){
                // Clearing is done by putting in a plain-text clip whose label and text are null,
                // not by removing the clip.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null,null));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 获取剪切板的内容
     */
    public static String getClipContent(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Returns "" when there is no clipboard service, no clip, no items, a first item with
            // null or empty text, or any exception; only the first item is ever read.
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                int count = clipboard.getPrimaryClip().getItemCount();
                if (count > 0) {
                    // 返回数据
                    CharSequence addedText = clipboard.getPrimaryClip()
                            .getItemAt(0).getText();
                    String addedTextString = addedText == null ? "" : addedText.toString();
                    if (!TextUtils.isEmpty(addedTextString)) {
                        return addedTextString;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
