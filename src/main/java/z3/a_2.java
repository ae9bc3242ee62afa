package z3;

import kotlin.jvm.functions.Function0;

/** A function of no arguments (Kotlin's () -> R) under the name the photo editor's code gives it. */
public interface a_2<R> extends Function0<R> {
}
