/*
 * Collects included module names per flavour: include appends names under the flavour value that
 * is current at the call, and keeps both order and duplicates.
 */
package ly.img.android.sdk

/**
 * The `modules { include '...' }` block of one flavour.
 */
open class IMGLYModules {
    var flavour = ""

    /** Flavour to the module names included for it. */
    val flavourIncludes = hashMapOf<String, MutableList<String>>()

    fun include(vararg names: String) {
        flavourIncludes.getOrPut(flavour) { mutableListOf() }.addAll(names)
    }
}
