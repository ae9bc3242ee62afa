package animation;

/** The listener of an {@link Animator}. */
public interface AnimatorListener {
    default void onAnimationStart(Animator animation) {}
    default void onAnimationEnd(Animator animation) {}
    default void onAnimationCancel(Animator animation) {}
    default void onAnimationRepeat(Animator animation) {}
}
