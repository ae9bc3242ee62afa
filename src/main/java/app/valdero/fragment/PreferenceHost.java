package app.valdero.fragment;

/**
 * An editor activity that keeps values its screens set, by key (e.g. "param_landscape_updated").
 */
public interface PreferenceHost {
    void putBoolean(String key, boolean value);
}
