/*
 * Holds a body color and a stripe color; -1 means no stripe.
 */
package yo.nativeland.shared.town.cat

class ColorPair(val bodyColor: Int, val stripeColor: Int = -1)
