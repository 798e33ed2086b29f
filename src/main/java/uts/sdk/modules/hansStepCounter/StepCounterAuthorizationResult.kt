/*
 * Holds one authorization and capability report for the step counter: platform, support flag,
 * chosen engine and strategy, the engines on offer, and the state of both the permission and the
 * notification permission. It extends UTSObject so the report can be handed to the script side.
 */
package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Fields marked JsonNotNull always carry a value when serialized, while the nullable ones, such as
 * resolvedEngine or doNotAskAgain, stay null unless a caller sets them.
 */
open class StepCounterAuthorizationResult (
    @field:JsonNotNull var status: String,
    @field:JsonNotNull var platform: String,
    @field:JsonNotNull var isSupported: Boolean = false,
    var resolvedEngine: String? = null,
    var requestedStrategy: String? = null,
    @field:JsonNotNull var availableEngines: UTSArray<String>,
    @field:JsonNotNull var permissionRequired: Boolean = false,
    @field:JsonNotNull var permissionDeclared: Boolean = false,
    var doNotAskAgain: Boolean? = null,
    @field:JsonNotNull var notificationPermissionRequired: Boolean = false,
    @field:JsonNotNull var notificationPermissionDeclared: Boolean = false,
    @field:JsonNotNull var notificationStatus: String,
    var notificationDoNotAskAgain: Boolean? = null,
    @field:JsonNotNull var notificationsEnabled: Boolean = false,
    var notificationChannelEnabled: Boolean? = null,
) : UTSObject() {
}
