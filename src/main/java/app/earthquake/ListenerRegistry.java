package app.earthquake;

import java.util.ArrayList;

public class ListenerRegistry {

    private static ArrayList<Listener> listeners;

    public static void addListener (Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        // Duplicates by equals are ignored, so each listener is called once per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void notifyListeners() {
        try {
            // A copy, so a listener that adds or removes listeners during the notification changes
            // only later notifications; each listener registered at the start is called once.
            ArrayList<Listener> current = listeners == null ? null : new ArrayList<Listener>(listeners);
            if (current != null){
                // Size is taken once; listeners added during notification are not called
                int size = current.size();
                for (int i = 0; i < size; i++) {
                    Listener l = current.get(i);
                    try
                    {
                        // An exception from one listener is logged and the rest are still called.
                        l.onChange();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeListener (Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        listeners.remove(listener);
    }

    public interface Listener {
        public void onChange();
    }

}
