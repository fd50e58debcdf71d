/*
 * Lists a group's join applications page by page, and approves or rejects one application. Each
 * action is sent as a named operation with a JSON parameter object.
 */
package com.pelronix.sdk

class PelroNixGroupApplications internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
  /**
   * Generates Java overloads for the defaults: page 1 and 20 per page.
   */
  @JvmOverloads
  fun list(
    groupId: String,
    callback: PelroNixCallback<List<PelroNixRecord>>,
    page: Int = 1,
    pageSize: Int = 20,
  ) = read("groupApplications.list", params(
    "groupId" to groupId,
    "page" to page,
    "pageSize" to pageSize,
  ), callback) { value -> jsonList(value, ::PelroNixRecord) }

  fun approve(
    groupId: String,
    applicantUserId: String,
    applicantName: String?,
    reason: String?,
    callback: PelroNixCallback<String>,
  ) = decision("approve", groupId, applicantUserId, applicantName, reason, callback)

  fun reject(
    groupId: String,
    applicantUserId: String,
    applicantName: String?,
    reason: String?,
    callback: PelroNixCallback<String>,
  ) = decision("reject", groupId, applicantUserId, applicantName, reason, callback)

  /**
   * The operation name is built from action, so approve sends groupApplications.approve.
   * applicantName and reason are nullable and are passed to params as given.
   */
  private fun decision(
    action: String,
    groupId: String,
    userId: String,
    name: String?,
    reason: String?,
    callback: PelroNixCallback<String>,
  ) = write("groupApplications.$action", params(
    "groupId" to groupId,
    "applicantUserId" to userId,
    "applicantName" to name,
    "reason" to reason,
  ), callback)
}
