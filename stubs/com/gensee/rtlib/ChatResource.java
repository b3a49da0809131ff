/*
 * Stand-in for the SDK's chat resources, written for this project: nothing in this app chats, so
 * there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
