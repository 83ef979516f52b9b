package com.dalvilia.n5goal

// Ошибка загрузки настроек: пишем в локальный лог и снимаем флаг загрузки.
internal class M5ViewModelFetchRemoteSettingsFailure(
    private val model: M5ViewModel,
    private val e: Exception,
) {
    suspend operator fun invoke() {
        // A null message is logged as the text null; the loading flag is cleared afterwards.
        model.writeLocalLog("FAIL [config] error=${e.message}")
        model.loadingSettings = false
    }

}
