// Stand-in for the uni-app x host runtime (io.dcloud.uniapp), which the app that loads this plug-in supplies.
package io.dcloud.uniapp

/** The error that a fail callback receives. */
interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}
