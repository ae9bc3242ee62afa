/*
 * Groups seven first-line house parts of different types, each built with its own name and the
 * same 225f value. The init block adds them to the group in declaration order, house1 through
 * house7, once at construction.
 */
package app.house

import yo.lib.mp.gl.landscape.core.LandscapeGroup

class HouseRow : LandscapeGroup() {
    @JvmField
    val house1 = ShopHousePart("first_line_house_1", 225f)
    @JvmField
    val house2 = ApartmentHousePart("first_line_house_2", 225f)
    @JvmField
    val house3 = CafeHousePart("first_line_house_3", 225f)
    @JvmField
    val house4 = SmokingHousePart("first_line_house_4", 225f)
    @JvmField
    val house5 = SmokingSmallHousePart("first_line_house_5", 225f)
    @JvmField
    val house6 = TwoRoomHousePart("first_line_house_6", 225f)
    @JvmField
    val house7 = SmallHousePart("first_line_house_7", 225f)

    init {
        add(house1)
        add(house2)
        add(house3)
        add(house4)
        add(house5)
        add(house6)
        add(house7)
    }

    companion object HouseRowMarker
}
