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
            ArrayList<Listener> current = listeners;
            if (current != null){
                // Size is taken once; listeners added during notification are not called
                int size = current.size();
                for (int i = 0; i < size; i++) {
                    // If a listener is removed during the loop, the list shrinks below size, get
                    // throws, and the outer catch ends the notification.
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
