/*
 * Failed ad load error; errorCode defaults to -1 when none is given.
 */
package rs.lib.mp.ad

import rs.core.RsError
import rs.core.locale.LocalizedStrings

class AdLoadError(val errorCode: Int = -1): RsError("error", LocalizedStrings.translate("Error")){
}
