/*
 * Lets tests and a command-line runner evaluate a build.gradle in-process. Each call builds a root
 * project, adds child projects from settings.gradle, applies the script and passes on log events
 * while the project evaluates. The other helpers read results back: failure messages, declared
 * dependencies and task dependencies, and they can run a task's actions without Gradle's
 * scheduler.
 */
package ly.img.android.sdk

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess

import com.google.devtools.ksp.gradle.KspExtension

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.sink.OutputEventRenderer
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.api.tasks.TaskProvider
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

/**
 * Plays Gradle's part for the plugin: builds a project folder's `build.gradle` in-process with
 * ProjectBuilder, as a Gradle build would, with a child project for each one `settings.gradle`
 * includes.
 */
object GradleHost {
    /**
     * Lazy, so module registration and the temporary home happen once per JVM, on the first
     * evaluate, and all builds share that home.
     */
    private val gradleUserHome: File by lazy {
        registerGradleModules()
        Files.createTempDirectory("gradle-home").toFile()
    }

    /** Gradle's module registry looks its modules up by jar name on java.class.path. */
    private fun registerGradleModules() {
        val apiJar = File(Project::class.java.protectionDomain.codeSource.location.toURI())
        val linkDir = File("target/gradle-modules").absoluteFile.apply { mkdirs() }
        // A sorted set, so a name listed by several entries gets only one link.
        val names = sortedSetOf<String>()
        // For an entry x-classpath.properties with runtime "a.jar,,b.jar", the names added are x
        // plus the fixed suffix, a.jar and b.jar; the blank item is dropped.
        ZipFile(apiJar).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach { entry ->
                names += entry.name.removeSuffix("-classpath.properties") + "-8.5.jar"
                val properties = Properties().apply { zip.getInputStream(entry).use { load(it) } }
                names += properties.getProperty("runtime", "").split(",").filter { it.isNotBlank() }
            }
        }
        // Every name links to the same api jar. An existing entry, even a dangling link, is left
        // alone, so a later run does not fail creating it.
        val links = names.map { name ->
            File(linkDir, name).also { if (!Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(it.toPath(), apiJar.toPath()) }
        }
        // Appends the links to java.class.path. This must happen before the first ProjectBuilder
        // build, and the lazy home guarantees that order.
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + links.map { it.path }).joinToString(File.pathSeparator))
    }

    /** Builds, applies and evaluates the project in [dir]; [onLog] gets each message Gradle logs. */
    fun evaluate(dir: File, onLog: (LogEvent) -> Unit = {}): Project {
        val root = ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(gradleUserHome).build()
        // Both casts throw unless SLF4J's factory is Gradle's logging context and its listener is
        // a renderer.
        val renderer = (LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext).outputEventListener as OutputEventRenderer
        val listener = OutputEventListener { if (it is LogEvent) onLog(it) }
        renderer.addOutputEventListener(listener)
        try {
            evaluate(root, dir)
        } finally {
            // The listener is removed even when evaluation throws, so later builds' logs never
            // reach this caller.
            renderer.removeOutputEventListener(listener)
        }
        return root
    }

    /**
     * Child projects are created before the script is applied, so the script can resolve them by
     * path.
     */
    private fun evaluate(root: Project, dir: File) {
        val settings = File(dir, "settings.gradle")
        if (settings.exists()) {
            // Takes every quoted name on lines that start with include and drops one leading
            // colon: include ':a', ':b' gives children a and b.
            Regex("""['"]:?([^'"]+)['"]""").findAll(settings.readLines().filter { it.trim().startsWith("include") }.joinToString("\n"))
                .forEach { ProjectBuilder.builder().withName(it.groupValues[1]).withParent(root).build() }
        }
        // The script path resolves against the project folder; evaluate then runs the project's
        // evaluation, afterEvaluate callbacks included.
        root.apply(mapOf("from" to "build.gradle"))
        (root as ProjectInternal).evaluate()
    }

    /** The messages of a failure and its causes, outermost first. */
    fun messages(failure: Throwable) = generateSequence(failure) { it.cause }.mapNotNull { it.message }.distinct().toList()

    /** Runs the actions of [task], as Gradle does when it executes it. */
    fun run(task: Task) = task.actions.forEach { it.execute(task) }

    /** Whether [task] declares a dependency on the task [name]. */
    fun dependsOn(task: Task?, name: String) =
        task?.dependsOn?.any { (it as? Task)?.name == name || (it as? TaskProvider<*>)?.name == name } == true

    /**
     * Skips configurations whose names contain Classpath. It writes project dependencies as
     * project(path) and external ones as group:name:version, then drops other kinds and any
     * configuration left empty.
     */
    fun declaredDependencies(project: Project): Map<String, List<String>> =
        project.configurations.filter { !it.name.contains("Classpath") }.associate { configuration ->
            configuration.name to configuration.dependencies.mapNotNull {
                when (it) {
                    is ProjectDependency -> "project(${it.dependencyProject.path})"
                    is ExternalModuleDependency -> "${it.group}:${it.name}:${it.version}"
                    else -> null
                }
            }
        }.filterValues { it.isNotEmpty() }
}

/**
 * Exits with 2 for missing arguments, 1 when evaluation or a task fails, and 0 after printing
 * everything.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: example/run <project folder> [task...]")
        exitProcess(2)
    }
    try {
        val project = GradleHost.evaluate(File(args[0]).absoluteFile)
        println("== declared dependencies")
        GradleHost.declaredDependencies(project).forEach { (configuration, dependencies) ->
            dependencies.forEach { println("$configuration $it") }
        }
        println("== applied plugins")
        project.plugins.forEach { println(it.javaClass.name) }
        project.extensions.findByType(KspExtension::class.java)?.let { ksp ->
            println("== KSP arguments")
            ksp.arguments.forEach { (key, value) -> println("$key=$value") }
        }
        println("== config class tasks")
        // For each config class task, lists which Kotlin tasks of the same variant depend on it:
        // for generateIMGLYConfigClassDebug, that is compileDebugKotlin, kaptDebugKotlin and
        // kaptGenerateStubsDebugKotlin.
        project.tasks.names.filter { it.startsWith("generateIMGLYConfigClass") }.forEach { name ->
            val dependents = listOf("compile", "kapt", "kaptGenerateStubs").map { it + name.removePrefix("generateIMGLYConfigClass") + "Kotlin" }
                .filter { GradleHost.dependsOn(project.tasks.findByName(it), name) }
            println("$name (before: ${dependents.joinToString()})")
        }
        // The remaining arguments are task names, run in order; an unknown name throws and ends in
        // the failure branch.
        args.drop(1).forEach { name ->
            val task = project.tasks.getByName(name)
            println("== running $name")
            GradleHost.run(task)
            task.outputs.files.asFileTree.forEach { println("wrote ${it.relativeTo(project.projectDir)}") }
        }
        exitProcess(0)
    } catch (e: Exception) {
        System.err.println("FAILURE: " + GradleHost.messages(e).joinToString("\n  caused by: "))
        exitProcess(1)
    }
}
