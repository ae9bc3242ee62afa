package animation;

/** An animator listener with empty handlers, to override the ones needed. */
public abstract class AnimatorListenerAdapter implements AnimatorListener {
}
