package animation;

/** A listener with empty handlers, to override the ones needed. */
public abstract class AnimationAdapter implements Animation.Listener {
}
