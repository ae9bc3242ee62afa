package app.util

/** A per-thread slot for weather data (see app.threading.ThreadLocalRegistry). */
class WeatherHolder
