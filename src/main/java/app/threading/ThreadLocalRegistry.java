/*
 * Exposes one static ThreadLocal of WeatherHolder through the singleton instance, so each thread
 * sees its own value.
 */
package app.threading;

import app.util.WeatherHolder;

public final class ThreadLocalRegistry {
    public static final ThreadLocalRegistry instance = new ThreadLocalRegistry();
    private static final ThreadLocal<WeatherHolder> threadLocal = new ThreadLocal<>();

    private ThreadLocalRegistry() { }

    public final ThreadLocal<WeatherHolder> getLocal() {
        return threadLocal;
    }
}
