package rs.lib.mp.color

/** Hue, saturation and brightness (HSV value), each in 0..1. */
class HsvColor {
    var hue = 0f
    var saturation = 0f
    var brightness = 0f
}
