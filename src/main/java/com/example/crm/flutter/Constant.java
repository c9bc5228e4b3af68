/*
 * Defines the channel name that the Dart and Java sides must both use verbatim.
 */
package com.example.crm.flutter;

public class Constant {

    /**
     * 作为flutter方法通道，用于dart和java双向通信
     */
   public static final String FLUTTER_CHANNEL = "crm.vallania.flutter.io";
}
