/*
 * Builds one composite task that loads the shared sky and landscape textures and atlases. Each
 * child task is kept in a field, so callers can read its result after loading. createLoadTask may
 * be called only once until dispose2 clears loadTask; a second call throws. dispose2 frees
 * textures only from tasks that succeeded, and then disposes the tasks and the composite.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.AtlasFramesLoadTask
import rs.lib.mp.pixi.AtlasFramesTask
import rs.lib.mp.pixi.AtlasTask
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.task.CompositeTask

/**
 * Stores shared core textures, like sky for example
 */
class CoreTextureRepo {

    /**
     * Non-null between createLoadTask and dispose2, and so also marks that the lateinit fields
     * below have been set.
     */
    private var loadTask: CompositeTask? = null

    //don't forget to add new tasks to the dispose method

    lateinit var skyAtlasTask: AtlasTask;
    lateinit var overcastTextureTask: BaseTexture;
    lateinit var starTextureTask: BaseTexture;
    lateinit var waveTextureTask: BaseTexture;
    lateinit var rainTextureTask: BaseTexture;
    lateinit var snowTextureTask: BaseTexture;
    lateinit var rainbowTextureTask: BaseTexture;

    lateinit var landscapeShareTask: AtlasFramesTask;
    lateinit var aircraftsTask: AtlasFramesTask;

    fun createLoadTask(renderer: Renderer): CompositeTask {
        // Building twice would overwrite the fields and lose the earlier tasks, so the second call
        // throws.
        check(this.loadTask == null) { "loadTask is not null" }
        val loadTask = CompositeTask()
        loadTask.name = "YCoreTextureRepo"


        val basePath = "landscape/sky"
        // Every child is added to the same composite, so the repo counts as loaded only when all
        // of them finish.
        val skyAtlasLoadTask = AtlasTask(renderer, "$basePath/sky", 4)
        loadTask.add(skyAtlasLoadTask)
        skyAtlasTask = skyAtlasLoadTask;

        val sharePath = "landscape/share"
        val landscapeShareLoadTask = AtlasFramesLoadTask(renderer, "$sharePath/landscape_share", 4)
        loadTask.add(landscapeShareLoadTask)
        landscapeShareTask = landscapeShareLoadTask;

        val aircraftsLoadTask = AtlasFramesLoadTask(renderer, "$sharePath/aircrafts", 4)
        loadTask.add(aircraftsLoadTask)
        aircraftsTask = aircraftsLoadTask;

        val overcastTask = TextureFactory.createTexture(renderer, "$basePath/oc1.png")
        overcastTask.filter = 34
        loadTask.add(overcastTask)
        overcastTextureTask = overcastTask;

        val starTextureTask = TextureFactory.createTexture(renderer, "$basePath/star.png")
        starTextureTask.filter = 2
        loadTask.add(starTextureTask)
        this.starTextureTask = starTextureTask;

        val waveTextureTask = TextureFactory.createTexture(renderer, "$sharePath/wave.png")
        waveTextureTask.filter = 4
        loadTask.add(waveTextureTask)
        this.waveTextureTask = waveTextureTask;


        val rainTextureTask = TextureFactory.createTexture(renderer, "$basePath/rain.png")
        rainTextureTask.filter = 2
        loadTask.add(rainTextureTask)
        this.rainTextureTask = rainTextureTask;

        val snowTextureTask = TextureFactory.createTexture(renderer, "$basePath/snow.png")
        snowTextureTask.filter = 2
        loadTask.add(snowTextureTask)
        this.snowTextureTask = snowTextureTask;

        val rainbowTextureTask = TextureFactory.createTexture(renderer, "$basePath/rainbow_gradient.png")
        rainbowTextureTask.filter = 4
        loadTask.add(rainbowTextureTask)
        this.rainbowTextureTask = rainbowTextureTask;

        // Set last, after every lateinit field has been assigned, so dispose2 can use them all.
        this.loadTask = loadTask
        return loadTask;
    }

    fun dispose2() {
        val loadTask = this.loadTask;
        // Whatever was loaded is released, also after a partly failed load. A texture is only
        // required from a BaseTexture that finished successfully.
        if (loadTask == null){
            // A null loadTask means the lateinit fields may be unset, and touching them would
            // throw.
            return;
        }
        // Atlas tasks are disposed directly, without first taking a texture from them as is done
        // for the BaseTexture fields.
        skyAtlasTask.dispose();

        // requireTexture is only called after success, because a failed or unfinished task has no
        // texture to give.
        if (overcastTextureTask.isSuccess) overcastTextureTask.requireTexture().dispose();
        overcastTextureTask.dispose();

        if (starTextureTask.isSuccess) starTextureTask.requireTexture().dispose();
        starTextureTask.dispose();

        if (waveTextureTask.isSuccess) waveTextureTask.requireTexture().dispose();
        waveTextureTask.dispose();


        if (rainTextureTask.isSuccess) rainTextureTask.requireTexture().dispose();
        rainTextureTask.dispose();

        if (snowTextureTask.isSuccess) snowTextureTask.requireTexture().dispose();
        snowTextureTask.dispose();


        landscapeShareTask.dispose();
        aircraftsTask.dispose();

        if (rainbowTextureTask.isSuccess) rainbowTextureTask.requireTexture().dispose();
        rainbowTextureTask.dispose();

        // The composite is disposed after its children and then cleared, so createLoadTask can run
        // again.
        this.loadTask?.dispose();
        this.loadTask = null;
    }

    /** The atlas of the particle symbols (the HUD's hearts): the shared landscape atlas. */
    fun getParticleAtlas(): AtlasFramesTask = landscapeShareTask
}
