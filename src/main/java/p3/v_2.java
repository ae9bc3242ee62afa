package p3;

/**
 * Stands for Kotlin's Unit under the name the photo editor's code gives it: the result type of
 * callbacks that return nothing. It has no instance; such callbacks return null.
 */
public final class v_2 {
    private v_2() {
    }
}
