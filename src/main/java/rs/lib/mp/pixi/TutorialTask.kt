package rs.lib.mp.pixi

/** The tutorial's pictures: the atlas among the app's assets at [path], as a task; [result] once it has succeeded. */
class TutorialTask(renderer: Renderer, path: String, scale: Int) : AtlasTask(renderer, path, scale) {
    val result: Atlas?
        get() = getAtlas()
}
