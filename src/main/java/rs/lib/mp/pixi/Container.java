package rs.lib.mp.pixi;

/** The concrete container the callers create and subclass. */
public class Container extends DisplayObjectContainer {
}
