/*
 * Groups the runners on first, second and third base, each optional.
 */
package com.dalvilia.n5goal

data class MLBBasesData(
    val first: MLBBaseRunner? = null,
    val second: MLBBaseRunner? = null,
    val third: MLBBaseRunner? = null
)
