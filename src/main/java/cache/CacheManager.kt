package cache

/** Owner of the app's disk caches for the life of the process. */
class CacheManager
