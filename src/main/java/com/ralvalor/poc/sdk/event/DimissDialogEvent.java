/*
 * Marker event with no data of its own. Only its type tells receivers what happened.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class DimissDialogEvent extends BaseEvent {
}
