/*
 * Marker event with no fields. Its class alone is the message.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class HomeOrRecentEvent extends BaseEvent {
}
