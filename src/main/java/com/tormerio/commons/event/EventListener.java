/*
 * The callback EventManager calls on the posting thread with the event's name and bundle.
 */
package com.tormerio.commons.event;

import com.tormerio.commons.base.HSBundle;

public interface EventListener
{
    void onReceive(String eventName, HSBundle bundle);
}
