package rs.lib.mp.gl.display

/** The photo landscape and inspector name [LayoutBox] so. */
typealias RsBox = LayoutBox
