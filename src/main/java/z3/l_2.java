package z3;

import kotlin.jvm.functions.Function1;

/** A function of one argument (Kotlin's (P) -> R) under the name the photo editor's code gives it. */
public interface l_2<P, R> extends Function1<P, R> {
}
