/*
 * Names four load stages, declared in order from NONE to INITIALIZED.
 */
package unnamed

enum class LoadState {
    NONE,
    LOADING,
    LOADED,
    INITIALIZED
}
