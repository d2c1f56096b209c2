package yo.lib.mp.model.landscape.ui

/**
 * Where a landscape check box keeps its state.
 */
interface BooleanRepo {
    var b: Boolean
}
