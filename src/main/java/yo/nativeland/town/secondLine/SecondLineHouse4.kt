package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse4(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom("w0")
        factory.createRoom2("w1")
        // w2 alone uses createNamedRoom, unlike every other window in this house.
        factory.createNamedRoom("w2")
    }
}
