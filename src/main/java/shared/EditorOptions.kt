package shared

/** The host's options for the photo editor ([HostSettings.options]). */
class EditorOptions {
    /** The editor closes without saving the landscape. */
    var isSaveSkipped = false
}
