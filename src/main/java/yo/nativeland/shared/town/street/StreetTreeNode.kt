package yo.nativeland.shared.town.street

/**
 * A step of a route search: a road reached from the parent's road. offsetX is the position along
 * the road where it is entered (x on a street, z on an avenue), offsetY the distance walked so
 * far.
 */
class StreetTreeNode(val parent: StreetTreeNode?) {
    var element: StreetBase? = null
    var offsetX = 0f
    var offsetY = 0f
}
