/*
 * Holds the nullable shortDetail text, the last step of event.status.type.shortDetail.
 */
package com.dalvilia.n5goal

data class ESPNStatusType(val shortDetail: String? = null)
