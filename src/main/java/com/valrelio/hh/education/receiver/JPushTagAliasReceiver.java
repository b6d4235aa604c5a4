/*
 * Extends JPushMessageReceiver without overriding anything, so each callback keeps its inherited
 * behaviour.
 */
package com.valrelio.hh.education.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushTagAliasReceiver extends JPushMessageReceiver {

}
