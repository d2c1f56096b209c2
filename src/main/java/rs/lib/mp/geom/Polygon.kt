package rs.lib.mp.geom

/** A closed outline: flat x, y pairs of its vertices, in order. */
class Polygon(val vertices: DoubleArray) {
    init {
        require(vertices.size % 2 == 0) { "x, y pairs expected, got ${vertices.size} values" }
    }
}
