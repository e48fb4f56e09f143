/*
 * Collects per-flavour build settings for the SDK from a Gradle build script and turns them into
 * project dependencies, plugins and generated-code tasks. The DSL methods pesdk, vesdk, modules
 * and version fill four maps keyed by flavour name, where the empty string stands for the default
 * flavour. configure then walks every flavour's module includes, maps them to Maven coordinates or
 * local source projects, adds extra dependencies until no new one appears, and applies the Kotlin
 * and annotation-processor plugins along with their processor dependency. When configure runs with
 * preConfigure, it also passes the version and license paths to KSP as arguments, or registers one
 * config-class generation task per Android variant and orders it before that variant's Kotlin and
 * kapt tasks.
 */
package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.TestedExtension
import com.android.builder.model.Version
import com.google.devtools.ksp.gradle.KspExtension

import java.io.BufferedInputStream
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.Properties

import ly.img.android.sdk.license.License
import ly.img.android.sdk.license.Product

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskProvider
import org.gradle.internal.reflect.Instantiator

/**
 * IMGLY plugin Config
 */
abstract class IMGLYConfig(var projectRef: Project, protected var instantiator: Instantiator) {
    /**
     * Set to true by every DSL call that stores settings (pesdk, vesdk, version, modules); no
     * method here sets it back to false.
     */
    var isReady = false
    var showLicenseHint = true
    var finalModule = false
    var useInheritanceDependencies = false
    /**
     * Null lets configure decide: KSP when the KSP plugin counts as present, kapt otherwise. An
     * explicit value overrides that check.
     */
    var useKspProcessor: Boolean? = null

    /**
     * When true, missingPlugin always returns false. With useKspProcessor left null, configure
     * then picks KSP and applies no plugins itself.
     */
    var skipPluginCheck = false
        private set

    /**
     * All four maps are keyed by flavour name, and the key "" holds the default settings.
     * hasPESDK, hasVESDK and configure's version lookup fall back to that entry; the license-path
     * getters and getVersion(flavour) do not.
     */
    protected var flavourModules = hashMapOf<String, IMGLYModules>()
    protected var flavourPesdkProduct = hashMapOf<String, IMGLYProductInfo>()
    protected var flavourVesdkProduct = hashMapOf<String, IMGLYProductInfo>()
    protected var flavourVersion = hashMapOf<String, String>()

    // Application extension first, library extension as fallback
    val android: TestedExtension? by lazy {
        // Resolved once, on first access. It is null when neither extension is registered;
        // configure then skips the vector-drawable setting, and findAsset returns null.
        projectRef.extensions.let {
            it.findByType(AppExtension::class.java) ?: it.findByType(LibraryExtension::class.java)
        }
    }

    @JvmOverloads
    fun pesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        // getOrPut makes repeated pesdk calls for one flavour edit the same info object, so later
        // blocks add to or overwrite earlier values instead of replacing them. The product is
        // stamped only when the object is created.
        val info = flavourPesdkProduct.getOrPut(flavour) {
            instantiator.newInstance(IMGLYProductInfo::class.java).also {
                it.product = IMGLYProduct.PESDK
            }
        }
        action.execute(info)

        isReady = true
    }

    @JvmOverloads
    fun vesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        // Same accumulation as pesdk, but kept in the VESDK map and stamped with VESDK.
        val info = flavourVesdkProduct.getOrPut(flavour) {
            instantiator.newInstance(IMGLYProductInfo::class.java).also {
                it.product = IMGLYProduct.VESDK
            }
        }
        action.execute(info)

        isReady = true
    }

    @JvmOverloads
    fun hasPESDK(flavour: String? = null): Boolean {
        // Uses the flavour's own entry if the key exists, otherwise the "" entry, otherwise false.
        // For example, hasPESDK("free") with only a default pesdk block reads the default entry's
        // enabled flag.
        return flavourPesdkProduct.getOrDefault(flavour, flavourPesdkProduct[""])?.enabled ?: false
    }

    @JvmOverloads
    fun hasVESDK(flavour: String? = null): Boolean {
        return flavourVesdkProduct.getOrDefault(flavour, flavourVesdkProduct[""])?.enabled ?: false
    }

    @JvmOverloads
    fun version(version: String, flavour: String? = "") {
        // A null flavour is stored under "", so it sets the default version.
        flavourVersion[flavour ?: ""] = version
        isReady = true
    }

    @JvmOverloads
    fun setVersion(version: String, flavour: String? = "") {
        version(version, flavour ?: "")
    }

    fun getVersion(): String {
        return getVersion("")
    }

    fun getVersion(flavour: String?): String {
        // Falls back to "10.8.1" when unset. Unlike configure, it does not try the "" entry for a
        // named flavour.
        return flavourVersion[flavour ?: ""] ?: "10.8.1"
    }

    fun useInheritanceDependencies(enable: Boolean) {
        useInheritanceDependencies = enable
    }

    fun isFinalModule(enable: Boolean) {
        finalModule = enable
    }

    @JvmOverloads
    open fun modules(flavour: String = "", action: Action<IMGLYModules>) {
        // Each instance records its flavour. configure, however, merges every instance's
        // flavourIncludes map, so the keys of those maps decide which flavours get processed.
        val module = flavourModules.getOrPut(flavour) {
            instantiator.newInstance(IMGLYModules::class.java).apply {
                this.flavour = flavour
            }
        }
        action.execute(module)

        isReady = true
    }

    @Deprecated(message = "")
    fun modulePackage(name: String?) {
        // do nothing
    }

    @Deprecated(message = "")
    fun setModulePackage(name: String?) {
        // do nothing
    }

    @Deprecated(message = "")
    fun vesdkLicencePath(path: String?) {
        // These deprecated spellings forward to the default-flavour entry, exactly like
        // vesdkLicensePath and pesdkLicensePath.
        vesdk { it.licensePath = path }
    }

    @Deprecated(message = "")
    fun pesdkLicencePath(path: String?) {
        pesdk { it.licensePath = path }
    }

    @Deprecated(message = "")
    @JvmOverloads
    fun getPesdkLicencePath(flavour: String? = ""): String? {
        // A null flavour reads the "" entry. A named flavour without its own entry yields null
        // rather than the default path.
        return flavourPesdkProduct[flavour ?: ""]?.licensePath
    }

    @Deprecated(message = "")
    @JvmOverloads
    fun getVesdkLicencePath(flavour: String? = ""): String? {
        return flavourVesdkProduct[flavour ?: ""]?.licensePath
    }


    /**
     * Always writes to the default flavour. A flavour-specific path needs vesdk(flavour) { ... }
     * instead.
     */
    fun vesdkLicensePath(path: String?) {
        vesdk { it.licensePath = path }
    }

    fun pesdkLicensePath(path: String?) {
        pesdk { it.licensePath = path }
    }

    /**
     * Together with getPesdkLicensePath, this setter lets Groovy build scripts treat
     * pesdkLicensePath as a property.
     */
    fun setPesdkLicensePath(path: String?) {
        pesdk { it.licensePath = path }
    }

    @JvmOverloads
    fun getPesdkLicensePath(flavour: String = ""): String? {
        // Returns null when the flavour has no pesdk entry or its entry has no path.
        return flavourPesdkProduct[flavour]?.licensePath
    }

    @JvmOverloads
    fun getVesdkLicensePath(flavour: String = ""): String? {
        return flavourVesdkProduct[flavour]?.licensePath
    }


    internal fun missingPlugin(name: String): Boolean {
        // True only when the check is not skipped and hasPlugin finds no applied plugin matching
        // the id.
        return !skipPluginCheck && !hasPlugin(projectRef, name)
    }

    protected fun addAnnotationProcessor(flavour: String, dep: Any, isKsp: Boolean) {
        // Processor configurations are named after the source set: kapt, kaptFree, ksp, kspFree.
        val configurationName = (if (isKsp) "ksp" else "kapt") + flavour.capitalizeIt()
        projectRef.dependencies.add(configurationName, dep)
    }

    /**
     * Reads "buildVersion" from version.properties and uses Version.ANDROID_GRADLE_PLUGIN_VERSION
     * only if loading throws. For example, "8.1.0" gives 8001000 ≥ 7000000, so the result is true,
     * while "4.2.2" gives 4002002, so it is false.
     */
    fun isMinAgp7(): Boolean {
        val agpVersion: String? = try {
            val properties = Properties()
            // A relative resource name resolves against the package of the Version class.
            val stream = Version::class.java.getResourceAsStream("version.properties")
                ?.let { BufferedInputStream(it) }
            if (stream != null) {
                // use closes the buffered stream once the properties are loaded, even if loading
                // throws.
                stream.use { properties.load(it) }
            }
            properties.getProperty("buildVersion")
        } catch (ignored: Exception) {
            Version.ANDROID_GRADLE_PLUGIN_VERSION
        }

        return try {
            convertToVersionNumber(agpVersion) >= convertToVersionNumber("7.0.0")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With KSP, the settings reach the processor as KSP arguments; with kapt, a generation task is
     * created per variant. The KSP branch reads only default-flavour values, turns a missing
     * license path into "", and does nothing if no KspExtension is registered.
     */
    private fun registerImglyConfigGenerator(useKspProcessor: Boolean) {
        if (useKspProcessor) {
            val ext = projectRef.extensions.findByType(KspExtension::class.java)
            ext?.arg("isFinalEventProcessing", "true")
            ext?.arg("versionName", getVersion())
            val pesdkPath = flavourPesdkProduct[""]?.licensePath ?: ""
            ext?.arg("pesdkLicensePath", pesdkPath)
            val vesdkPath = flavourVesdkProduct[""]?.licensePath ?: ""
            ext?.arg("vesdkLicensePath", vesdkPath)
        } else {
            // In an application module, each application variant gets its own task, and the method
            // returns before the library branch.
            projectRef.extensions.findByType(AppExtension::class.java)?.applicationVariants?.let { applicationVariants ->
                applicationVariants.forEach { variant ->
                    val taskOutputDir = File(projectRef.buildDir.toString() + "/generated/source/imgly/" + variant.dirName)

                    // isMinAgp7 is evaluated for each variant. Newer plugins get a lazily
                    // registered TaskProvider, older ones an eagerly created Task; both go through
                    // createGenTaskOrProvider.
                    if (isMinAgp7()) {
                        val taskProvider = createGenTaskProvider(variant.name, taskOutputDir)
                        variant.registerJavaGeneratingTask(taskProvider, taskOutputDir)
                    } else {
                        val task = createGenTask(variant.name, taskOutputDir)
                        variant.registerJavaGeneratingTask(task, taskOutputDir)
                    }
                }
                // an application module never needs the library variants
                return
            }

            // A library module generates the config class only when finalModule is true; otherwise
            // allVariants is null and nothing is registered.
            projectRef.extensions.findByType(LibraryExtension::class.java)?.let { libraryExt ->
                val allVariants = if (finalModule) libraryExt.libraryVariants else null
                allVariants?.forEach { variant ->
                    val taskOutputDir = File(projectRef.buildDir.toString() + "/generated/source/imgly/" + variant.dirName)

                    if (isMinAgp7()) {
                        val taskProvider = createGenTaskProvider(variant.name, taskOutputDir)
                        variant.registerJavaGeneratingTask(taskProvider, taskOutputDir)
                    } else {
                        val task = createGenTask(variant.name, taskOutputDir)
                        variant.registerJavaGeneratingTask(task, taskOutputDir)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun createGenTaskProvider(variantName: String, taskOutputDir: File): TaskProvider<IMGLYCreateConfigClassTask> {
        // The cast holds because passing true makes createGenTaskOrProvider return the value of
        // tasks.register.
        return createGenTaskOrProvider(variantName, taskOutputDir, true) as TaskProvider<IMGLYCreateConfigClassTask>
    }

    fun createGenTask(variantName: String, taskOutputDir: File): Task {
        return createGenTaskOrProvider(variantName, taskOutputDir, false) as Task
    }

    /**
     * Builds the task name from "generateIMGLYConfigClass" plus variantName.capitalizeIt(). It
     * then looks up the compile, kapt and kaptGenerateStubs tasks by the same suffix. Any task
     * that is not found is skipped without an error.
     */
    private fun createGenTaskOrProvider(variantName: String, taskOutputDir: File, generateTaskProvider: Boolean): Any {
        val capitalizedVariantName = variantName.capitalizeIt()
        val taskName = "generateIMGLYConfigClass$capitalizedVariantName"

        // One configuration lambda serves both the lazy register path and the eager create path.
        // The task receives this config object itself, not a copy of its settings.
        val configureTask: IMGLYCreateConfigClassTask.() -> Unit = {
            outputDir = taskOutputDir
            imglyConfig = this@IMGLYConfig
            this.variantName = variantName
        }

        val genConfigTask = if (generateTaskProvider) {
            projectRef.tasks.register(taskName, IMGLYCreateConfigClassTask::class.java).also {
                it.configure(configureTask)
            }
        } else {
            projectRef.tasks.create(taskName, IMGLYCreateConfigClassTask::class.java, configureTask)
        }

        // dependsOn orders generation before Kotlin compilation, and adding taskOutputDir as a
        // source lets the compiler see the generated class. The reflective fallback calls the
        // first member named "source" with the directory wrapped in an array.
        projectRef.tasks.findByName("compile${capitalizedVariantName}Kotlin")?.let { compileKotlinTask ->
            compileKotlinTask.dependsOn(genConfigTask)

            // tasks that are no SourceTask get the output dir through their "source" member
            (compileKotlinTask as? SourceTask)?.source(taskOutputDir)
                ?: compileKotlinTask.javaClass.kotlin.members.firstOrNull { f -> f.name == "source" }
                    ?.call(compileKotlinTask, arrayOf(taskOutputDir))
        }

        // Generation is also ordered before kapt and its stub step whenever those tasks exist.
        projectRef.tasks.findByName("kapt${capitalizedVariantName}Kotlin")?.let { kaptKotlinTask ->
            kaptKotlinTask.dependsOn(genConfigTask)
        }

        projectRef.tasks.findByName("kaptGenerateStubs${capitalizedVariantName}Kotlin")?.let { kaptGenerateStubsTask ->
            kaptGenerateStubsTask.dependsOn(genConfigTask)
        }
        // This is a TaskProvider or a Task, depending on generateTaskProvider.
        return genConfigTask
    }

    fun configure(preConfigure: Boolean = false) {
        val allFlavourIncludes: HashMap<String, Iterable<String>> = HashMap()
        // putAll lets a later instance overwrite an earlier one when both list the same flavour
        // key, so only one set of includes survives per flavour.
        flavourModules.values.forEach { allFlavourIncludes.putAll(it.flavourIncludes) }
        // The plugin checks run once, before the loop. Applying the same plugin again in later
        // flavour iterations has no further effect in Gradle.
        val kspPluginIsMissing = missingPlugin(IMGLYConfig.KSP_PLUGIN)
        val kaptPluginIsMissing = missingPlugin(IMGLYConfig.KAPT_PLUGIN)
        val kotlinPluginIsMissing = missingPlugin(IMGLYConfig.KOTLIN_PLUGIN)

        // For example, null with KSP present gives KSP, and null without it gives kapt. true or
        // false is used as given.
        val useKspProcessor = this.useKspProcessor ?: !kspPluginIsMissing

        allFlavourIncludes.forEach { (currentFlavourName, currentIncludes) ->
            val flavourVersion = this.flavourVersion[currentFlavourName]
                ?: this.flavourVersion[""] ?: "10.8.1"

            // The flavour version is its own entry, else the "" entry, else "10.8.1". Bounds are
            // inclusive: "10.5.0" gives 10005000, which lies between 10002000 and 10008001 and is
            // accepted. "9.2.0" reaches the GradleException at the end. "source" converts as
            // "10.8.1" and passes.
            if (checkIsInVersionRange(flavourVersion, "10.2.0", "10.8.1")) {
                // With an empty flavour, the configuration is plain "implementation", or "api"
                // when useInheritanceDependencies is set.
                val configurationName = buildDependencyType(if (useInheritanceDependencies) "api" else "implementation", currentFlavourName)
                var updatedDependencies: HashSet<String?> = hashSetOf()

                var addAutoUIDependencies = false
                var addAutoBackendDependencies = false

                // The markers "auto:ui" and "auto:backend" match in any case and only set flags.
                // Other includes are rewritten by the first legacy entry whose prefix matches;
                // replace swaps every occurrence of that prefix text, not just the leading one.
                currentIncludes.forEach {
                    if (it.toLowerCase(Locale.US) == "auto:ui") {
                        addAutoUIDependencies = true
                        return@forEach
                    }
                    if (it.toLowerCase(Locale.US) == "auto:backend") {
                        addAutoBackendDependencies = true
                        return@forEach
                    }
                    var module: String = it
                    for (legacyMap in IMGLYConst.LEGACY_MAP_LIST) {
                        if (it.startsWith(legacyMap[0])) {
                            module = it.replace(legacyMap[0], legacyMap[1])
                            break
                        }
                    }
                    updatedDependencies.add(module)
                }

                // Licenses are loaded only when an auto marker is present. getPesdkLicensePath()
                // and getVesdkLicensePath() without arguments read the "" entry's path.
                val licenses = mutableListOf<License>()
                if (addAutoUIDependencies || addAutoBackendDependencies) {
                    if (hasPESDK(currentFlavourName)) {
                        licenses.add(getLicense(Product.PESDK, getPesdkLicensePath()))
                    }
                    if (hasVESDK(currentFlavourName)) {
                        licenses.add(getLicense(Product.VESDK, getVesdkLicensePath()))
                    }
                }

                // When both markers are present, the UI list wins.
                val autoDependencyList = when {
                    addAutoUIDependencies -> {
                        IMGLYConst.AUTO_UI_DEPENDENCY
                    }
                    addAutoBackendDependencies -> {
                        IMGLYConst.AUTO_BACKEND_DEPENDENCY
                    }
                    else -> {
                        IMGLYConst.NO_AUTO_DEPENDENCY
                    }
                }

                // Packages under the null key are added unconditionally. Those under a feature key
                // are added only if some loaded license has that feature. Without auto markers the
                // license list is empty, so only the null-key packages of the chosen list are
                // added.
                autoDependencyList[null]?.forEach { autoPackage -> updatedDependencies.add(autoPackage) }
                autoDependencyList.forEach { (feature, autoPackages) ->
                    licenses.forEach { license ->
                        if (license.hasFeature(feature)) {
                            autoPackages.forEach { autoPackage -> updatedDependencies.add(autoPackage) }
                        }
                    }
                }

                // resolve extra dependencies until no new one is added
                var nextRoundNeeded = true
                // Each round scans the current set and adds to a copy, so the set being iterated
                // is never modified. The loop stops after a round that adds nothing new.
                while (nextRoundNeeded) {
                    nextRoundNeeded = false
                    val newUpdatedDependencies: HashSet<String?> = HashSet(updatedDependencies)

                    for (updatedDependency in updatedDependencies) {
                        for (extraDep in IMGLYConst.EXTRA_DEPENDENCY) {
                            // An entry whose source (index 0) is null applies to any module; every
                            // entry needs the version range of indices 2 and 3. Index 1 is the
                            // added dependency and index 4 the product it needs. MEDIA_SDK
                            // requires both PESDK and VESDK.
                            if ((extraDep[0] == null || extraDep[0] == updatedDependency) && checkIsInVersionRange(flavourVersion, extraDep[2], extraDep[3]) &&
                                (
                                    extraDep[4] == IMGLYProduct.ANY ||
                                        (extraDep[4] == IMGLYProduct.PESDK && hasPESDK(currentFlavourName)) ||
                                        (extraDep[4] == IMGLYProduct.VESDK && hasVESDK(currentFlavourName)) ||
                                        (extraDep[4] == IMGLYProduct.MEDIA_SDK && (hasPESDK(currentFlavourName) && hasVESDK(currentFlavourName)))
                                    )
                            ) {
                                // add returns true only for a new element, but once
                                // nextRoundNeeded is true the || skips further adds in this round.
                                // Those candidates are added in a later round, and the final set
                                // is the same.
                                nextRoundNeeded = nextRoundNeeded || newUpdatedDependencies.add(extraDep[1])
                            }
                        }
                    }
                    updatedDependencies = newUpdatedDependencies
                }

                // The set can hold null, and null entries produce no dependency.
                updatedDependencies.forEach dependency@{ dependency ->
                    if (dependency == null) return@dependency

                    // With "source", each module is mapped by prefix to a local Gradle project
                    // path. A module with no matching prefix stops the build.
                    if (flavourVersion == "source") {
                        var targetProject: String? = null

                        for (sourceMap in IMGLYConst.MODULE_TO_SOURCE_MAP_LIST) {
                            try {
                                if (dependency.startsWith(sourceMap[0])) {
                                    targetProject = dependency.replace(sourceMap[0], sourceMap[1])
                                    break
                                }
                            } catch (e: Exception) {
                                throw GradleException("Exception while test " + dependency + " startWith " + sourceMap[0], e)
                            }
                        }
                        if (targetProject != null) {
                            projectRef.dependencies.add(configurationName, projectRef.project(targetProject))
                        } else {
                            throw GradleException("Unknown source package $dependency")
                        }
                    } else {

                        // Otherwise the first matching prefix gives the artifact coordinates, and
                        // the flavour's version is appended after a colon.
                        var targetPackage: String? = null

                        for (dependencyMap in IMGLYConst.MODULE_TO_DEPENDENCY_MAP_LIST) {
                            if (dependency.startsWith(dependencyMap[0])) {
                                targetPackage = dependency.replace(dependencyMap[0], dependencyMap[1])
                                break
                            }
                        }

                        if (targetPackage != null) {
                            projectRef.dependencies.add(configurationName, "$targetPackage:$flavourVersion")
                        } else {
                            throw GradleException("Unknown sdk package $dependency")
                        }
                    }
                }

                // This runs once per processed flavour, so with no module includes at all, no
                // plugins or SDK dependencies are added.
                if (kotlinPluginIsMissing) projectRef.plugins.apply("kotlin-android")
                // kotlin-kapt is applied only when kapt is the chosen processor and is missing.
                // When KSP is chosen but missing, only KSP is applied.
                if (useKspProcessor && kspPluginIsMissing) {
                    projectRef.plugins.apply(IMGLYConfig.KSP_PLUGIN)
                } else if (kaptPluginIsMissing) {
                    // kapt is applied when it is missing and the kapt processor is used.
                    if (!useKspProcessor) projectRef.plugins.apply("kotlin-kapt")
                }

                // Core and annotations come from local projects in source mode and from Maven
                // artifacts at the flavour version otherwise, each with the matching processor.
                if (flavourVersion == "source") {
                    projectRef.dependencies.add(configurationName, projectRef.project(":pesdk-backend-core"))
                    projectRef.dependencies.add(configurationName, projectRef.project(":annotations"))
                    if (useKspProcessor) {
                        addAnnotationProcessor(currentFlavourName, projectRef.project(":processor-ksp"), true)
                    } else {
                        addAnnotationProcessor(currentFlavourName, projectRef.project(":processor"), false)
                    }
                } else {
                    projectRef.dependencies.add(configurationName, "ly.img.android.sdk:build-annotations:$flavourVersion")
                    projectRef.dependencies.add(configurationName, "ly.img.android.sdk:core:$flavourVersion")
                    if (useKspProcessor) {
                        addAnnotationProcessor(
                            currentFlavourName,
                            "ly.img.android.sdk:build-ksp-plugin:$flavourVersion",
                            true
                        )
                    } else {
                        addAnnotationProcessor(
                            currentFlavourName,
                            "ly.img.android.sdk:build-processor:$flavourVersion",
                            false
                        )
                    }
                }
            } else {
                throw GradleException(
                    "The IMGLYPlugin do not support version $flavourVersion, please update the plugin version"
                )
            }
        }

        // Generator registration happens only with preConfigure and uses the same KSP-or-kapt
        // decision as the dependencies above.
        if (preConfigure) {
            registerImglyConfigGenerator(useKspProcessor)
        }

        // Skipped when no Android extension was found.
        android?.defaultConfig?.vectorDrawables?.useSupportLibrary = true
    }

    /**
     * Searches the main source set's asset directories in order, and the first existing file wins.
     * It returns null if none exists or no Android extension is present.
     */
    fun findAsset(path: String): File? {
        android?.sourceSets?.findByName("main")?.assets?.srcDirs?.let { srcDirs ->
            for (sourcePath in srcDirs) {
                val file = File(sourcePath, path)
                if (file.exists()) {
                    return file
                }
            }
        }
        return null
    }

    /**
     * A null or empty path, or an asset that cannot be found, gives License(product). Otherwise
     * the file's text is passed to License together with false.
     */
    fun getLicense(product: Product, path: String?): License {
        if (path == null || path.isEmpty()) {
            return License(product)
        }
        val file = findAsset(path)
        return file?.readText()?.let { License(it, false) } ?: License(product)
    }

    companion object {
        const val KSP_PLUGIN = "com.google.devtools.ksp"
        const val KAPT_PLUGIN = "org.jetbrains.kotlin.kapt"
        const val KOTLIN_PLUGIN = "org.jetbrains.kotlin.android"
        var SEARCH_DEPENDENCY_TYPES: Array<String> = arrayOf("Api", "Compile", "Implementation")

        /**
         * For example, ("implementation", "") gives "implementation". A non-empty flavour is put
         * in front of type.capitalizeIt().
         */
        protected fun buildDependencyType(type: String, flavour: String): String {
            return if ("" == flavour) type else flavour + type.capitalizeIt()
        }

        @JvmStatic
        fun checkIsInVersionRange(version: String?, startVersion: String?, endVersion: String?): Boolean {
            // Both bounds are inclusive. "10.8.1" checked against "10.2.0".."10.8.1" gives
            // 10002000 ≤ 10008001 ≤ 10008001, which is true.
            val checkVersion = convertToVersionNumber(version)
            return checkVersion >= convertToVersionNumber(startVersion) && checkVersion <= convertToVersionNumber(endVersion)
        }

        /**
         * Converts "major.minor.patch" into a comparable number, ignoring any "-" suffix.
         * Missing or "+" segments count as the highest possible value.
         */
        @JvmStatic
        fun convertToVersionNumber(version: String?): Int {
            // Null and "source" both count as "10.8.1".
            var v = version ?: "10.8.1"
            if (v == "source") {
                v = "10.8.1"
            }
            // Everything from the first "-" on is dropped, so "10.8.1-beta" becomes "10.8.1".
            val semSegments = v.substring(0, if (v.indexOf("-") != -1) v.indexOf("-") else v.length)
                .split(Regex("[.]")).toTypedArray()
            // For example, "10.2" gives 10000000 + 2000 + 999 = 10002999. A non-numeric segment,
            // or an empty version string, makes toInt throw NumberFormatException.
            val major = if (semSegments.isNotEmpty() && semSegments[0] != "+") semSegments[0].toInt() * 1000000 else 2146482649
            val minor = if (semSegments.size > 1 && semSegments[1] != "+") semSegments[1].toInt() * 1000 else 999000
            val patch = if (semSegments.size > 2 && semSegments[2] != "+") semSegments[2].toInt() else 999
            return major + minor + patch
        }

        private fun hasPlugin(projectRef: Project, name: String): Boolean {
            // Class.toString yields "class " followed by the qualified name, so the id is matched
            // as a class-name prefix, not as a plugin id.
            return projectRef.plugins.any { it.javaClass.toString().startsWith("class $name") }
        }
    }
}
