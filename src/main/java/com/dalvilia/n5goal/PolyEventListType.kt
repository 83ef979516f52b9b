/*
 * Captures the generic type List<PolyEvent> so Gson can deserialize a JSON array into that list
 * despite type erasure.
 */
package com.dalvilia.n5goal

import com.google.gson.reflect.TypeToken

class PolyEventListType : TypeToken<List<PolyEvent>>()
