// Stand-in for the uni-app x host runtime (io.dcloud.uniapp), which the app that loads this plug-in supplies.
package io.dcloud.uniapp

import io.dcloud.uts.UTSObject

open class UniError : UTSObject(), IUniError {
    override var errSubject: String = ""
    override open var errCode: Number = 0
    override var errMsg: String = ""
}
