/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMMessageBody: the content of a message carried
 * by the in-process chat hub (text, image, voice or command).
 */
package com.hyphenate.chat;

public abstract class EMMessageBody
{
}
