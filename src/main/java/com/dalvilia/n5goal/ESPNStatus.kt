/*
 * Wraps a nullable status type, so reaching shortDetail takes two null checks.
 */
package com.dalvilia.n5goal

data class ESPNStatus(val type: ESPNStatusType? = null)
