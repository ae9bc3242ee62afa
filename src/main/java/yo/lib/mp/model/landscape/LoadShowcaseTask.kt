package yo.lib.mp.model.landscape

/** Version codes the showcase compares with: the install's, and the first one that had the showcase introduction. */
object LoadShowcaseTask {
    @JvmField
    var ourInstallVersionCode = -1
    @JvmField
    var ourShowcaseIntroductionVersionCode = -1
}
