package com.tormerio.commons.event;

import com.tormerio.commons.base.HSBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events within the app: post delivers an event at once, on the posting thread, to every
 * listener registered under its name, in the order they registered.
 */
public class EventManager
{
    private static final Map<String, List<EventListener>> listeners = new HashMap<>();

    public static void register(String name, EventListener listener)
    {
        listenersOf(name).add(listener);
    }

    public static void post(String name, HSBundle bundle)
    {
        for (EventListener listener : listenersOf(name))
        {
            listener.onReceive(name, bundle);
        }
    }

    private static synchronized List<EventListener> listenersOf(String name)
    {
        List<EventListener> list = listeners.get(name);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<>();
            listeners.put(name, list);
        }
        return list;
    }
}
