// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

/**
 * Content of a message.
 */
public abstract class EMMessageBody {
}
